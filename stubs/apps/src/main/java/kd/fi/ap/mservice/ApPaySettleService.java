/*
 * Stand-in for the AP application (see README.md): its pay settle service, the template that settles
 * finance payables (main) against payment bills (asst). It builds the settle VOs with the project's
 * helpers, pairs the open amounts into settle records, saves them and writes the amounts back.
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinApBillHandleHelper;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ApPaySettleService extends AbstractSettleTemplate {

    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mainBills) {
        return FinApBillHandleHelper.getMainListVO(mainBills, scheme);
    }

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] asstBills) {
        return PayBillHandleHelper.getAsstListVO(asstBills);
    }

    @Override
    protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
                                            SettleSchemeVO settleScheme, String settleType) {
        List<SettleRecordVO> resultList = CommonSettleServiceHelper.settle(mainList, asstList, settleScheme, settleType);
        for (SettleRecordVO vo : resultList) {
            vo.setSettleRela(getSettleRelation());
        }
        if (!resultList.isEmpty()) {
            DynamicObject[] records = CommonSettleServiceHelper.converVO2Dyn(resultList, false);
            settleScheme.setRecordPks(CommonSettleServiceHelper.saveSettleRecord(records, false));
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
        FinApBillHandleHelper.disposeByMainBill(settleRecord, scheme);
    }

    @Override
    protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        FinApBillHandleHelper.batchDisposeByMainBill(voList, scheme);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        PayBillHandleHelper.disposeByAsstBill(entryList, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APPAYSETTLE.getValue();
    }
}
