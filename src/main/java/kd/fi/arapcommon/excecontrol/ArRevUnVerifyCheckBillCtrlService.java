/*
 * Checks, after receivable-revenue records are un-verified, that the quantity and amount fields
 * written back to the bills stay consistent. The caller passes an array of verification records,
 * and execute gathers the main and asst bill ids from their entry rows. It then checks financial
 * receivable bills and revenue confirmation bills entry by entry through AmountCompareHelper. Any
 * AmountCheckExecption from those checks is rethrown as a business exception whose message carries
 * the original reason.
 */
package kd.fi.arapcommon.excecontrol;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.check.helper.AmountCompareHelper;
import kd.fi.arapcommon.exception.AmountCheckExecption;

/**
 * <h1>应收收入：反核销后，校验财务应收单与收入确认单分录的数量、金额字段
 */
public class ArRevUnVerifyCheckBillCtrlService implements IExecCtrlService<Object> {

    @Override
    public Object execute(Object... params) {
        // Exactly one argument is expected; anything else, or an empty record array, is treated as
        // nothing to check.
        if (params == null || params.length != 1) {
            return null;
        }
        DynamicObject[] redRecords = (DynamicObject[]) params[0];
        if (ObjectUtils.isEmpty(redRecords)) {
            return null;
        }
        // 收集核销记录分录中的主单据与辅助单据ID
        Set<Long> mainBillIds = new HashSet<>(redRecords.length);
        Set<Long> asstBillIds = new HashSet<>(redRecords.length);

        for (DynamicObject redRecord : redRecords) {
            DynamicObjectCollection entrys = redRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                mainBillIds.add(entry.getLong("billid"));
                asstBillIds.add(entry.getLong("assbillid"));
            }
        }

        // 校验核实
        try {
            // Main bills are checked first. An exception thrown by either check ends both, so
            // later bills go unchecked and only one reason is reported.
            checkMainBill(mainBillIds);
            checkAsstBill(asstBillIds);
        } catch (AmountCheckExecption e) {
            String message = e.getMessage();
            // The checker's message is embedded as the error reason, so the user sees the specific
            // cause of the failure.
            throw new KDBizException(ResManager.loadKDString("“应收收入”反核销失败。反核销后单据字段反写异常，错误原因：%s",
                    "ArRevUnVerifyCheckBillCtrlService_0", "fi-arapcommon", message));
        }

        // Returning null signals success; failures surface only as exceptions.
        return null;
    }

    /**
     * Loads only the bill number and the six entry fields the comparisons read. Confirmed base
     * quantity and confirmed amount serve as the reference values for each revenue confirmation
     * entry.
     */
    private void checkAsstBill(Set<Long> asstBillIds) {
        // 校验收入确认单分录的数量、金额
        DynamicObject[] revBills = BusinessDataServiceHelper.load("ar_revcfmbill",
                "billno," +
                        "entry.e_confirmbaseqty,entry.e_recbaseqty,entry.e_unrecbaseqty," +
                        "entry.e_confirmamt,entry.e_recamt,entry.e_unrecamt",
                new QFilter[]{new QFilter("id", "in", asstBillIds)});
        for (DynamicObject bill : revBills) {
            String billno = bill.getString("billno");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                // Going by their messages, the two-field comparisons require the second field to
                // share the first's direction and not exceed it. For example, a confirmed base
                // quantity of 10 with a received quantity of 12 fails.
                AmountCompareHelper.compare(billno, entry, "e_confirmbaseqty", "e_recbaseqty",
                        ResManager.loadKDString("明细分录已应收基本数量须同确认基本数量方向一致且不能大于确认基本数量。",
                                "ArRevUnVerifyCheckBillCtrlService_1", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, entry, "e_confirmbaseqty", "e_unrecbaseqty",
                        ResManager.loadKDString("明细分录未应收基本数量须同确认基本数量方向一致且不能大于确认基本数量。",
                                "ArRevUnVerifyCheckBillCtrlService_2", "fi-arapcommon"));
                // Going by its message, the three-field form requires the last two fields to add
                // up to the first. With a confirmed quantity of 10, received 6 and unreceived 4
                // pass, while 6 and 5 fail.
                AmountCompareHelper.compare(billno, entry, "e_confirmbaseqty", "e_recbaseqty", "e_unrecbaseqty",
                        ResManager.loadKDString("明细分录的“已应收基本数量”与“未应收基本数量”之和不等于“确认基本数量”。",
                                "ArRevUnVerifyCheckBillCtrlService_3", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, entry, "e_confirmamt", "e_recamt",
                        ResManager.loadKDString("明细分录已应收金额须同确认金额方向一致且不能大于确认金额。",
                                "ArRevUnVerifyCheckBillCtrlService_4", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, entry, "e_confirmamt", "e_unrecamt",
                        ResManager.loadKDString("明细分录未应收金额须同确认金额方向一致且不能大于确认金额。",
                                "ArRevUnVerifyCheckBillCtrlService_5", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, entry, "e_confirmamt", "e_recamt", "e_unrecamt",
                        ResManager.loadKDString("明细分录的“已应收金额”与“未应收金额”之和不等于“确认金额”。",
                                "ArRevUnVerifyCheckBillCtrlService_6", "fi-arapcommon"));
            }
        }
    }

    /**
     * Follows the same pattern for financial receivable bills. Here base quantity and amount are
     * the references, and the confirmed and unconfirmed portions are checked against them.
     */
    private void checkMainBill(Set<Long> mainBillIds) {
        // 校验财务应收单分录的数量、金额
        DynamicObject[] finArBills = BusinessDataServiceHelper.load("ar_finarbill",
                "billno," +
                        "entry.e_baseunitqty,entry.e_confirmedbaseqty,entry.e_unconfirmbaseqty," +
                        "entry.e_amount,entry.e_confirmedamt,entry.e_unconfirmamt",
                new QFilter[]{new QFilter("id", "in", mainBillIds)});
        for (DynamicObject bill : finArBills) {
            String billno = bill.getString("billno");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                AmountCompareHelper.compare(billno, entry, "e_baseunitqty", "e_confirmedbaseqty",
                        ResManager.loadKDString("明细分录已确认基本数量须同基本数量方向一致且不能大于基本数量。",
                                "ArRevUnVerifyCheckBillCtrlService_7", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, entry, "e_baseunitqty", "e_unconfirmbaseqty",
                        ResManager.loadKDString("明细分录未确认基本数量须同基本数量方向一致且不能大于基本数量。",
                                "ArRevUnVerifyCheckBillCtrlService_8", "fi-arapcommon"));
                // Example: a base quantity of 8 with 3 confirmed requires 5 unconfirmed.
                AmountCompareHelper.compare(billno, entry, "e_baseunitqty", "e_confirmedbaseqty", "e_unconfirmbaseqty",
                        ResManager.loadKDString("明细分录的“已确认基本数量”与“未确认基本数量”之和不等于“基本数量”。",
                                "ArRevUnVerifyCheckBillCtrlService_9", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, entry, "e_amount", "e_confirmedamt",
                        ResManager.loadKDString("明细分录已确认金额须同金额方向一致且不能大于金额。",
                                "ArRevUnVerifyCheckBillCtrlService_10", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, entry, "e_amount", "e_unconfirmamt",
                        ResManager.loadKDString("明细分录未确认金额须同金额方向一致且不能大于金额。",
                                "ArRevUnVerifyCheckBillCtrlService_11", "fi-arapcommon"));
                AmountCompareHelper.compare(billno, entry, "e_amount", "e_confirmedamt", "e_unconfirmamt",
                        ResManager.loadKDString("明细分录的“已确认金额”与“未确认金额”之和不等于“金额”。",
                                "ArRevUnVerifyCheckBillCtrlService_12", "fi-arapcommon"));
            }
        }
    }

}
