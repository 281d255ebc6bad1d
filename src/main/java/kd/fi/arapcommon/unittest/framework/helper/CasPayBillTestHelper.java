/*
 * Test helpers for payment bills ("cas_paybill"): they push bills from source documents,
 * optionally rewrite them for an exchange rate or a partial amount, save them and optionally pay
 * them. They also cancel, reverse or refund bills. pushPayBill holds the core flow, and its
 * overloads only supply defaults for the amount to drop, the status and the rate. Most operations
 * run through OperationServiceHelper.executeOperate, and each result goes to
 * OperationHelper.assertResult. Pushed bills are reloaded by id between stages, so each stage
 * works on stored data.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;

public class CasPayBillTestHelper{
    /**
     * 删除付款单
     *
     * @param casPayBills
     */
    public static void casPayBillToDelete(DynamicObject[] casPayBills, boolean isPay) {
        // The steps act on one id array with one shared option, and each result is asserted before
        // the next step runs. With isPay false, cancel-pay is skipped and the sequence starts at
        // unaudit.
        Long[] payBillIds = Arrays.stream(casPayBills).map(payBill -> payBill.getLong("id")).toArray(Long[]::new);
        OperateOption option = OperateOption.create();
        // 已支付的单据先取消支付，再反审核、删除
        if (isPay) {
            OperationResult cancelPay = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", payBillIds,option);
            OperationHelper.assertResult(cancelPay);
        }

        OperationResult unAudit = OperationServiceHelper.executeOperate("unaudit", "cas_paybill", payBillIds,option);
        OperationHelper.assertResult(unAudit);
        OperationResult delete  = OperationServiceHelper.executeOperate("delete",  "cas_paybill", payBillIds,option);
        OperationHelper.assertResult(delete);
    }

    /**
     * 付款单退款
     *
     * @param  plugIn junit插件
     * @param  payBillId 付款单Id
     * @param  casRecBillId 收款单Id
     */
    public static void executeReturnMoney(AbstractJUnitTestPlugIn plugIn, long payBillId,long casRecBillId) {
        // 构建退款重收参数
        DynamicObject casRefundAndRenoteBill = BusinessDataServiceHelper
                .newDynamicObject("cas_refund_renote");
        // Builds one cas_refund_renote object for "cas_paybill". One revlist row points at the
        // receipt bill, and relebilllist rows point at the payment bill. The object then runs the
        // "refundrenote" operation with the option variable operateKey set to "refund".
        casRefundAndRenoteBill.set("relebilltype", "cas_paybill");
        casRefundAndRenoteBill.set("relewithinfo", false);
        DynamicObjectType casRefundRenoteType = casRefundAndRenoteBill.getDataEntityType();

        // 设置重收关联单据
        //补录的收款单
        DynamicObjectType revListType = ((DynamicCollectionProperty)casRefundRenoteType
                .getProperty("revlist")).getDynamicCollectionItemPropertyType();
        // Row types come from the collection properties' metadata, so new rows follow the entity's
        // own row schema.
        DynamicObjectCollection revList = casRefundAndRenoteBill.getDynamicObjectCollection("revlist");
        DynamicObject revInfo = new DynamicObject(revListType);
        revInfo.set("revid", casRecBillId);
        revList.add(revInfo);

        // 设置退款关联单据实体，收款的退款单
        DynamicObjectType releBillListType = ((DynamicCollectionProperty)casRefundRenoteType
                .getProperty("relebilllist")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection releBillList = casRefundAndRenoteBill.getDynamicObjectCollection("relebilllist");
        QFilter filter = new QFilter("id", "=", casRecBillId);
        // One relebilllist row is added per matching receipt. Each row references the payment bill
        // and refunds the receipt's actrecamt. If no receipt matches, the list stays empty.
        DynamicObjectCollection revBills = QueryServiceHelper
                .query("cas_recbill", "id,actrecamt", filter.toArray());
        for (DynamicObject revBill : revBills) {
            DynamicObject releBill = new DynamicObject(releBillListType);
            releBill.set("id", payBillId);
            releBill.set("currentrefundamt", revBill.get("actrecamt"));
            releBillList.add(releBill);
        }
        casRefundAndRenoteBill.set("relebilllist", releBillList);

        OperateOption option = OperateOption.create();
        option.setVariableValue("operateKey", "refund");

        OperationResult recResult = OperationServiceHelper.executeOperate("refundrenote", "cas_refund_renote",
                new DynamicObject[]{casRefundAndRenoteBill}, option);
        OperationHelper.assertResult(recResult);
    }

    /**
     * 付款单冲销
     * @param casPayBillArray 付款单
     */
    public static void executeChargeback(DynamicObject[] casPayBillArray) {
        // 冲销处理状态
        long orgId = casPayBillArray[0].getLong("org.id");
        // The org comes from the first bill, so an empty array throws
        // ArrayIndexOutOfBoundsException, and every bill uses that org's "cs110" parameter. "B" is
        // checked before "C", so a value containing both sets B, and a value with neither leaves
        // statuses unchanged. A null value throws NullPointerException at contains.
        String chargebackStatus = (String)SystemParameterHelper.getCasParam(orgId, "cs110");
        // 按冲销处理状态设置单据状态
        if (chargebackStatus.contains("B")) {
            for (DynamicObject casPayBill : casPayBillArray) {
                casPayBill.set("billstatus", "B");
            }
        }
        else if (chargebackStatus.contains("C")) {
            for (DynamicObject casPayBill : casPayBillArray) {
                casPayBill.set("billstatus", "C");
            }
        }
        // Status changes are saved directly. "chargeback" and then "chargebackwrite" run on the
        // same in-memory array.
        SaveServiceHelper.save(casPayBillArray);
        OperateOption optionDel = OperateOption.create();
        // 这里强制传入true ，避免走校验逻辑
        optionDel.setVariableValue("ishasright", "true");
        // 冲销单据
        OperationResult chargeback = OperationServiceHelper.executeOperate("chargeback", "cas_paybill",
                casPayBillArray, optionDel);
        OperationHelper.assertResult(chargeback);
        OperationResult chargeBackWrite = OperationServiceHelper.executeOperate("chargebackwrite", "cas_paybill",
                casPayBillArray, optionDel);
        OperationHelper.assertResult(chargeBackWrite);
    }

    /**
     * Partial push: the first bill drops rows equal to deleteAmt and halves the rest; status "D"
     * leads to payment; there is no rate rewrite.
     */
    public static DynamicObject[] pushPayBill(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds,
                                              String payBillNo) {
        return pushPayBill(deleteAmt, sourceEntity, srcIds, "D", payBillNo, null);
    }

    public static DynamicObject[] pushPayBill(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds,
                                              String payBillNo,
                                              BigDecimal exchangeRate) {
        return pushPayBill(deleteAmt, sourceEntity, srcIds, "D", payBillNo, exchangeRate);
    }

    /**
     * Full push: a null deleteAmt keeps every row unchanged.
     */
    public static DynamicObject[] fullPushPayBill(String sourceEntity, List<Long> srcIds,
                                                  String payBillNo) {
        return pushPayBill(null, sourceEntity, srcIds, "D", payBillNo, null);
    }

    public static DynamicObject[] fullPushPayBill(String sourceEntity, List<Long> srcIds,
                                                  String payStatus,
                                                  String payBillNo) {
        return pushPayBill(null, sourceEntity, srcIds, payStatus, payBillNo, null);
    }

    public static DynamicObject[] fullPushPayBill(String sourceEntity, List<Long> srcIds,
                                                  String payBillNo,
                                                  BigDecimal exchangeRate) {
        return pushPayBill(null, sourceEntity, srcIds, "D", payBillNo, exchangeRate);
    }

    /**
     * Flow: push, save, reload by id, optionally rewrite for the rate and trim by deleteAmt, then
     * save again. The bills are then reloaded, given a number and a status, and saved directly;
     * payStatus "D" also runs "pay". A non-null payBillNo is written to every pushed bill, so
     * several bills share it. Any other payStatus is stored as given and no payment runs.
     */
    public static DynamicObject[] pushPayBill(BigDecimal deleteAmt, String sourceEntity, List<Long> srcIds,
                                              String payStatus,
                                              String payBillNo,
                                              BigDecimal exchangeRate) {
        List<DynamicObject> casPayBills = BOTPHelper.push(sourceEntity, "cas_paybill", srcIds);
        DynamicObject[] casPayBillArray = casPayBills.toArray(new DynamicObject[0]);
        OperateOption option = OperateOption.create();
        // 这里强制传入true ，避免走校验逻辑
        option.setVariableValue("ishasright", "true");
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "cas_paybill",
                casPayBillArray, option);
        OperationHelper.assertResult(saveResult);
        Long[] payBillIds = Arrays.stream(casPayBillArray).map(bill -> bill.getLong("id"))
                .toArray(Long[]::new);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_paybill");
        // Later edits act on the saved form of each bill rather than on the pushed objects.
        casPayBillArray = BusinessDataServiceHelper.load(payBillIds, entityType);

        // 非同币种收付款
        if (exchangeRate != null && BigDecimal.ZERO.compareTo(exchangeRate) != 0) {
            casPayBillArray = remedyNoSameRateCasPayBillData(casPayBillArray, exchangeRate);
        }

        if (deleteAmt != null && BigDecimal.ZERO.compareTo(deleteAmt) != 0) {
            // 改主单拉单时的值
            DynamicObject casPayBill = casPayBillArray[0];
            DynamicObjectCollection casPayEntry = casPayBill.getDynamicObjectCollection("entry");
            BigDecimal actPayAmt = BigDecimal.ZERO;
            BigDecimal localAmt = BigDecimal.ZERO;
            int precision = casPayBill.getInt("basecurrency.amtprecision");
            // Rows are walked from last to first, so removing one by index does not shift rows not
            // yet visited. A row equal to deleteAmt by compareTo (100 matches 100.00) is removed,
            // and every other row is halved. Local amounts use the bill's exchange rate and are
            // rounded half-up to base-currency precision. For example, with rows 100 and 60,
            // deleteAmt 100, rate 6.5 and precision 2, the 100 row goes and the 60 row becomes 30
            // with local 195.00.
            for (int i = casPayEntry.size() - 1; i >= 0; i--) {
                DynamicObject casPayRow = casPayEntry.get(i);
                if (deleteAmt.compareTo(casPayRow.getBigDecimal("e_payableamt")) == 0) {
                    casPayEntry.remove(i);
                }
                else {
                    BigDecimal changeAmt = casPayRow.getBigDecimal("e_payableamt").divide(BigDecimal.valueOf(2));
                    BigDecimal changeLocalAmt = changeAmt.multiply(casPayBill.getBigDecimal("exchangerate"))
                            .setScale(precision, RoundingMode.HALF_UP);
                    casPayRow.set("e_payableamt", changeAmt);
                    casPayRow.set("e_payablelocamt", changeLocalAmt);
                    casPayRow.set("e_actamt", changeAmt);
                    casPayRow.set("e_localamt", changeLocalAmt);
                    casPayRow.set("e_unlockamt", changeAmt);
                    casPayRow.set("e_unsettledamt", changeAmt);
                    casPayRow.set("e_unsettledlocalamt", changeLocalAmt);
                    actPayAmt = actPayAmt.add(changeAmt);
                    localAmt = localAmt.add(casPayRow.getBigDecimal("e_localamt"));
                }

            }
            // The header totals count only the halved rows; if every row matched, both become
            // zero.
            casPayBill.set("actpayamt", actPayAmt);
            casPayBill.set("localamt", localAmt);
        }
        saveResult = OperationServiceHelper.executeOperate("save", "cas_paybill",
                casPayBillArray, option);
        OperationHelper.assertResult(saveResult);
        casPayBillArray = BusinessDataServiceHelper.load(payBillIds, entityType);
        for (DynamicObject payBill : casPayBillArray) {
            if (payBillNo != null) {
                payBill.set("billno", payBillNo);
            }
            // Status "D" itself is not stored; the bill is set to "C" and the "pay" operation
            // below follows.
            if ("D".equals(payStatus)) {
                payBill.set("billstatus", "C");
            }
            else {
                payBill.set("billstatus", payStatus);
            }
        }
        SaveServiceHelper.save(casPayBillArray);
        if ("D".equals(payStatus)) {
            // 执行确认付款
            OperationResult payResult = OperationServiceHelper.executeOperate("pay", "cas_paybill",
                    payBillIds, option);
            OperationHelper.assertResult(payResult);
            // 测试点 断言结果，查看付款单确认付款是否成功
            KDAssert.assertEquals("付款单确认付款失败", true, payResult.isSuccess());
            // Waits ten seconds before reloading. Any exception during the wait is ignored and the
            // flow continues.
            try {
                Thread.sleep(10000);
            }
            catch (Exception e) {

            }
            // Only the "D" path returns this reloaded array; other statuses return the array saved
            // above.
            casPayBillArray = BusinessDataServiceHelper.load(payBillIds, entityType);
            Arrays.stream(casPayBillArray).forEach(
                    casPayBill -> CasPayBillTestChecker.validateCasPayBillJournalData(casPayBill));
        }

        return casPayBillArray;
    }

    /*****
     * 非同币种数据补录
     *
     * @param casPayBills
     * @param exchangeRate
     * @return
     */
    protected static DynamicObject[] remedyNoSameRateCasPayBillData(DynamicObject[] casPayBills,
                                                                    BigDecimal exchangeRate) {
        // 构造非同币种单据，汇率不为1
        for (DynamicObject casPayBill : casPayBills) {
            // 补汇率
            casPayBill.set("exchangerate", exchangeRate);
            // localAmt is declared inside the loop, so it restarts at zero for each bill, and each
            // header sums only its own rows.
            BigDecimal ePayableLocAmt, eDiscountLocAmt, eLocalAmt, localAmt = BigDecimal.ZERO;
            // 取表体
            DynamicObjectCollection detailEntry = casPayBill.getDynamicObjectCollection("entry");
            int precision = casPayBill.getInt("basecurrency.amtprecision");
            // Each converted value is the original times the rate, rounded half-up to
            // base-currency precision; e_payableamt 10.01 at rate 6.5 gives 65.065, stored as
            // 65.07. The unsettled local amount copies the payable local amount. The header
            // localamt and dplocalamt both sum the rows' e_localamt. The same array comes back
            // with its bills changed in place.
            for (DynamicObject detail : detailEntry) {
                // 计算并设置本位币-应付金额
                ePayableLocAmt = detail.getBigDecimal("e_payableamt").multiply(exchangeRate);
                ePayableLocAmt = ePayableLocAmt.setScale(precision, RoundingMode.HALF_UP);
                detail.set("e_payablelocamt", ePayableLocAmt);
                // 计算并设置本位币-折扣金额
                eDiscountLocAmt = detail.getBigDecimal("e_discountamt").multiply(exchangeRate);
                eDiscountLocAmt = eDiscountLocAmt.setScale(precision, RoundingMode.HALF_UP);
                detail.set("e_discountlocamt", eDiscountLocAmt);
                // 计算并设置本位币-结算金额
                eLocalAmt = detail.getBigDecimal("e_actamt").multiply(exchangeRate);
                eLocalAmt = eLocalAmt.setScale(precision, RoundingMode.HALF_UP);
                detail.set("e_localamt", eLocalAmt);
                localAmt = localAmt.add(eLocalAmt);
                // 设置单据分录-本位币-未结算金额
                detail.set("e_unsettledlocalamt", ePayableLocAmt);
            }
            // 设置单据头-结算金额
            casPayBill.set("localamt", localAmt);
            // 设置单据头-待结算金额
            casPayBill.set("dplocalamt", localAmt);
        }
        return casPayBills;
    }

    /**
     * Writes payAmt into all seven payable, actual, unlock and unsettled fields, with no
     * exchange-rate conversion. The local-currency fields therefore equal the original ones, as at
     * rate one.
     */
    public static void setPayEntryAmt(DynamicObject entryIfno, BigDecimal payAmt){
        entryIfno.set("e_payableamt",payAmt);
        entryIfno.set("e_payablelocamt",payAmt);

        entryIfno.set("e_actamt",payAmt);
        entryIfno.set("e_localamt",payAmt);

        entryIfno.set("e_unlockamt",payAmt);
        entryIfno.set("e_unsettledamt",payAmt);
        entryIfno.set("e_unsettledlocalamt",payAmt);
    }
}
