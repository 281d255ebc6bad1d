/*
 * Stand-in for the AP application (see README.md): its pay settle service, the template that settles
 * finance payables (main) against payment bills (asst). It builds the settle VOs with the project's
 * helpers, pairs the open amounts into settle records, saves them and writes the amounts back (a prepayment
 * payable's through the project's prepayment write-back). The
 * templates of the other settle relations are this one with their own relation (its bill entities are
 * those SettleSides.entities gives for it).
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.writeback.settle.PreSettleWBService;

public class ApPaySettleService extends AbstractSettleTemplate {

    /** The main bill entity of the relation. */
    protected String getMainEntity() {
        return SettleSides.entities(getSettleRelation()).get(0);
    }

    /** The asst bill entity of the relation. */
    protected String getAsstEntity() {
        return SettleSides.entities(getSettleRelation()).get(1);
    }

    @Override
    protected List<BillSettleVO> getMainListVO(DynamicObject[] mainBills) {
        return SettleSides.getListVO(getMainEntity(), mainBills, scheme, true);
    }

    @Override
    protected List<BillSettleVO> getAsstListVO(DynamicObject[] asstBills) {
        return SettleSides.getListVO(getAsstEntity(), asstBills, scheme, false);
    }

    @Override
    protected List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
                                            SettleSchemeVO settleScheme, String settleType) {
        List<SettleRecordVO> resultList = CommonSettleServiceHelper.settle(mainList, asstList, settleScheme, settleType);
        for (SettleRecordVO vo : resultList) {
            vo.setSettleRela(getSettleRelation());
        }
        if (!resultList.isEmpty()) {
            boolean isAr = SettleSides.isAr(getSettleRelation());
            DynamicObject[] records = CommonSettleServiceHelper.converVO2Dyn(resultList, isAr);
            settleScheme.setRecordPks(CommonSettleServiceHelper.saveSettleRecord(records, isAr));
        }
        return resultList;
    }

    @Override
    protected void afterSettle(List<SettleRecordVO> resultList, SettleSchemeVO settleScheme) {
        if (resultList.isEmpty()) {
            return;
        }
        batchDisposeMainBill(resultList, settleScheme);
        if (isPrepay(resultList)) {
            return;
        }
        List<SettleRecordEntryVO> entryList = new ArrayList<>();
        resultList.forEach(vo -> entryList.addAll(vo.getEntrys()));
        disposeAsstBill(entryList, settleScheme);
    }

    /**
     * A prepayment payable (bill type ApFin_prepay_BT_S) settled by payment: the prepayment write-back writes its
     * amounts, and the payment is left as it is, as the template's unsettle leaves it.
     */
    private boolean isPrepay(List<SettleRecordVO> voList) {
        return SettleRelationEnum.APPAYSETTLE.getValue().equals(getSettleRelation())
                && "ApFin_prepay_BT_S".equals(voList.get(0).getBillType());
    }

    @Override
    protected SettleRecordVO getSettleRecordVO(DynamicObject result) {
        return CommonSettleServiceHelper.converDyn2VO(result);
    }

    @Override
    public void disposeMainBill(SettleRecordVO settleRecord, SettleSchemeVO scheme) {
        batchDisposeMainBill(Collections.singletonList(settleRecord), scheme);
    }

    @Override
    protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {
        if (isPrepay(voList)) {
            BeanFactory.getBean(PreSettleWBService.class).writeBack(voList, scheme);
            return;
        }
        SettleSides.disposeMain(getMainEntity(), voList, scheme);
    }

    @Override
    public void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme) {
        SettleSides.disposeAsst(getAsstEntity(), entryList, scheme);
    }

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.APPAYSETTLE.getValue();
    }
}
