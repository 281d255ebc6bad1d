/*
 * Checks settlement amounts on cas_recbill entries. The set overload loads the bills for the given
 * ids and runs the per-bill overload on each, which checks every entry row in turn. Per row, the
 * unsettled and settled amounts must each follow the receivable's sign and not exceed it beyond
 * the 0.1 tolerance. Both must then sum to the receivable exactly, and the first failure throws.
 */
package kd.fi.arapcommon.check.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RecBillCheckHelper {
    public static void checkLockAndSettleField(Set<Long> ids){
        // Null or empty ids, or no matching bills, end without error.
        if(ObjectUtils.isEmpty(ids)){
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("cas_recbill", "billno,e_receivableamt,e_settledamt,e_unsettledamt"
                , new QFilter[]{new QFilter("id", "in", ids)});
        if (ObjectUtils.isEmpty(bills)) {
            return;
        }
        for (DynamicObject bill : bills) {
            // 校验明细金额字段
            checkLockAndSettleField(bill);
        }
    }

    public static void checkLockAndSettleField(DynamicObject bill){
        String billno = bill.getString("billno");
        DynamicObjectCollection detailEntrys = bill.getDynamicObjectCollection("entry");
        for (DynamicObject detailEntry : detailEntrys) {
            // 明细分录，未结算金额须同应收金额方向一致且不能大于应收金额。
            AmountCompareHelper.compare(billno, detailEntry,
                    "e_receivableamt", "e_unsettledamt",
                    ResManager.loadKDString("明细分录未结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_2", "fi-arapcommon"));
            //已结算金额须同应收金额方向一致且不能大于应收金额
            AmountCompareHelper.compare(billno, detailEntry,
                    "e_receivableamt", "e_settledamt",
                    ResManager.loadKDString("明细分录已结算金额须同应收金额方向一致且不能大于应收金额。", "FinArBillCheckHelper_3", "fi-arapcommon"));
            // 明细分录，未结算金额与已结算金额之和应该等于应收金额
            AmountCompareHelper.compare(billno, detailEntry,
                    "e_receivableamt", "e_unsettledamt", "e_settledamt",
                    ResManager.loadKDString("明细分录的“未结算金额”与“已结算金额”之和不等于表头的“应收金额”。", "FinArBillCheckHelper_4", "fi-arapcommon"));
        }
    }

}
