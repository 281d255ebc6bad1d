/*
 * Stand-in for the AR application (see README.md): its receive settle service, the template that settles
 * finance receivables (main) against receipts (asst), as the AP pay settle service does on the AP side:
 * VOs from the project's helpers, records paired, saved (ar_settlerecord) and the amounts written back.
 */
package kd.fi.ar.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ArReceiveSettleService extends AbstractSettleTemplate {

    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mainBills) {
        return FinArBillHandleHelper.getMainListVO(mainBills, scheme);
    }

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] asstBills) {
        return RecBillHandlerHelper.getAsstListVO(asstBills);
    }

    @Override
    protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
                                            SettleSchemeVO settleScheme, String settleType) {
        List<SettleRecordVO> resultList = CommonSettleServiceHelper.settle(mainList, asstList, settleScheme, settleType);
        for (SettleRecordVO vo : resultList) {
            vo.setSettleRela(getSettleRelation());
        }
        if (!resultList.isEmpty()) {
            DynamicObject[] records = CommonSettleServiceHelper.converVO2Dyn(resultList, true);
            settleScheme.setRecordPks(CommonSettleServiceHelper.saveSettleRecord(records, true));
        }
        return resultList;
    }

    @Override
    protected void afterSettle(List<SettleRecordVO> resultList, SettleSchemeVO settleScheme) {
        if (resultList.isEmpty()) {
            return;
        }
        batchDisposeMainBill(resultList, settleScheme);
        List<SettleRecordEntryVO> entryList = new ArrayList<>();
        resultList.forEach(vo -> entryList.addAll(vo.getEntrys()));
        disposeAsstBill(entryList, settleScheme);
    }

    @Override
    protected SettleRecordVO getSettleRecordVO(DynamicObject result) {
        return CommonSettleServiceHelper.converDyn2VO(result);
    }

    @Override
    public void disposeMainBill(SettleRecordVO settleRecord, SettleSchemeVO scheme) {
        FinArBillHandleHelper.disposeByMainBill(settleRecord, scheme);
    }

    @Override
    protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        FinArBillHandleHelper.batchDisposeByMainBill(voList, scheme);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        RecBillHandlerHelper.disposeByAsstBill(entryList, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.RECSETTLE.getValue();
    }
}
