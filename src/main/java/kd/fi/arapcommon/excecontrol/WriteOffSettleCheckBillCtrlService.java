/*
 * Rejects a write-off when a linked bill still has an unsettled amount on any detail row. execute
 * takes a set of bill ids and a settle-relation value. The relation decides whether the ids are
 * looked up among payable finance bills (ap_finapbill) or receivable finance bills (ar_finarbill).
 * Each queried row is checked, and the first nonzero remainder aborts the call with a localized
 * KDBizException naming that bill number.
 */
package kd.fi.arapcommon.excecontrol;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * @description 校验冲销单据与上游是否已完全结算
 */
public class WriteOffSettleCheckBillCtrlService implements IExecCtrlService<Object> {
    /**
     * Always returns null: the check passes by returning normally and fails only by throwing, so
     * callers read success from the absence of an exception.
     */
    @Override
    public <T> T execute(Object... param) {
        // A null array or any argument count other than two skips the check entirely instead of
        // failing.
        if (param == null || param.length != 2) {
            return null;
        }
        // param[0] must be a Set and param[1] a String, or a ClassCastException is thrown; the
        // element type of the Set is not checked here.
        Set<Long> asstIdSet = (Set<Long>) param[0];
        String settleRelation = (String) param[1];
        //财务应付单
        if(SettleRelationEnum.APWRITEOFF.getValue().equals(settleRelation)){
            // The query selects entry-level fields, so it returns one row per detail entry. A bill
            // with three entries is checked three times and fails on the first entry that has a
            // remainder.
            DynamicObjectCollection finApBillColl = QueryServiceHelper.query("ap_finapbill",
                    "billno,detailentry.id,detailentry.unsettleamt",new QFilter[]{new QFilter("id", "in", asstIdSet)});
            for (DynamicObject finApBill : finApBillColl) {
                BigDecimal unSettleAmt = finApBill.getBigDecimal("detailentry.unsettleamt");
                String billNo = finApBill.getString("billno");
                // compareTo ignores scale, so 0.00 counts as settled, while 5 and -5 both throw. A
                // null amount makes compareTo throw NullPointerException.
                if (BigDecimal.ZERO.compareTo(unSettleAmt) != 0 ){
                    throw new KDBizException(String.format(ResManager.loadKDString("财务应付单冲销单据%s与上游没有完全结算，请检查。",
                            "WriteOffSettleCheckBillCtrlService_0", "fi-arapcommon"),billNo));
                }
            }
        } else if(SettleRelationEnum.ARWRITEOFF.getValue().equals(settleRelation)){
            // Same check for receivables, using entry.e_unsettleamt instead of
            // detailentry.unsettleamt.
            DynamicObjectCollection finArBillColl = QueryServiceHelper.query("ar_finarbill",
                    "billno,entry.id,entry.e_unsettleamt",new QFilter[]{new QFilter("id", "in", asstIdSet)});
            for (DynamicObject finArBill : finArBillColl) {
                BigDecimal unSettleAmt = finArBill.getBigDecimal("entry.e_unsettleamt");
                String billNo = finArBill.getString("billno");
                if (BigDecimal.ZERO.compareTo(unSettleAmt) != 0 ){
                    throw new KDBizException(String.format(ResManager.loadKDString("财务应收单冲销单据%s与上游没有完全结算，请检查。",
                            "WriteOffSettleCheckBillCtrlService_1", "fi-arapcommon"),billNo));
                }
            }
        }
        // Reached when every row has a zero remainder, when no bill matches the ids, or when the
        // relation is neither of the two write-off values.
        return null;
    }
}
