/*
 * Runs an end-to-end receivables scenario. Two saved sales outbound bills are pushed into one
 * ar_busbill, then into an invoice, then an ar_finarbill, then an ar_revcfmbill, whose audit and
 * unaudit are checked. The checks cover verification records, the confirmation bill's entry
 * columns and the outbound bills' row quantities. Both test methods run the same chain with the
 * same expected numbers; the second starts from outbound templates named for another currency. The
 * private helper pushBusBill builds and audits the intermediate bill, and checkRevCfmBill reloads
 * the confirmation bill to assert one entry row in audited or reversed form.
 */
package kd.fi.arapcommon.unittest.scene.process.salout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.RevCfmBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SalOutBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.VerifyRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SalOutBillTestHelper;

import org.junit.Test;

/**
 * 销售出库核销流程
 * 销售出库->暂估应收->开票单->财务应收->收入确认->反审核收入确认
 * 不考虑,收款、退款、应收退款单
 */
public class AR021_015_SalOutBilltoRevCfmTest extends AbstractJUnitTestPlugIn {

    /** ----------------------------------------- 同币别的场景------------------------------------------------------ */

    @Test
    @DisplayName(value = "销售出库->暂估应收->开票单->财务应收->收入确认")
    @TestMethod(1)
    public void testCase1() throws InterruptedException {
        // step1:创建销售出库单
        DynamicObject salOutBill1 = SalOutBillTestHelper.createSalOutBill("AR021_008_SalOutBill_01", BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.valueOf(20), BigDecimal.valueOf(20), false);
        // The two templates give four outbound rows in all, two per bill. Every expected quantity
        // later in the test (10, 20, 30, 40) comes from the values passed here, so changing them
        // means changing each assertion below.
        DynamicObject salOutBill2 = SalOutBillTestHelper.createSalOutBill("AR021_008_SalOutBill_02", BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(40), BigDecimal.valueOf(40), false);

        // Only the ids are carried through the test, and every later check reloads by these ids
        // instead of reading the in-memory objects created here.
        long salOutBillId1 = salOutBill1.getLong("id");
        long salOutBillId2 = salOutBill2.getLong("id");


        // step2:下推暂估应收单
        List<Long> salOutBillIds = new ArrayList<>(2);
        // Insertion order matters. The assertions assume bill one's rows come before bill two's in
        // the downstream entries, so confirmation rows 0 and 1 hold quantities 10 and 20 and rows
        // 2 and 3 hold 30 and 40.
        salOutBillIds.add(salOutBillId1);
        salOutBillIds.add(salOutBillId2);
        // Both outbound bills go into a single push, and pushBusBill keeps only the first bill it
        // produces. The scenario therefore needs the push to yield one bill carrying all four
        // rows; otherwise rows 2 and 3 of the confirmation bill would not exist for the checks
        // below.
        DynamicObject busBill = pushBusBill(salOutBillIds);

        // step3:下推开票单
        List<DynamicObject> invoices = BOTPHelper.push("ar_busbill","ar_invoice","678812139145673728", Collections.singletonList(busBill.getLong("id")));
        // The pushed invoices exist only in memory until this save. The save result is asserted,
        // so a failed save stops the test before any system parameter is changed.
        OperationResult invoiceSaveResult = OperationServiceHelper.executeOperate("save","ar_invoice",invoices.toArray(new DynamicObject[0]),OperateOption.create());
        OperationHelper.assertResult(invoiceSaveResult);
        DynamicObject invoice = invoices.get(0);

        // step4:针对 ar_001 参数设置 false
        Long orgId = invoice.getLong("org.id");
        // The map is built for the single ar_001 entry that is then written for the invoice's
        // organisation.
        Map<String, Object> params = new HashMap<>(2);
        params.put("ar_001", Boolean.FALSE);
        // The parameter is written for the organisation read from the saved invoice, so it applies
        // to the organisation the rest of the chain runs in.
        SystemParameterHelper.setSystemParameter(true, orgId, params);

        // step5:将开票单状态设为 B，并审核
        invoice.set("billstatus", "B");
        // The status field is written straight to storage through SaveServiceHelper.update rather
        // than through a submit operation. The audit that follows has its result ignored, so a
        // failed audit shows up only as a failure in a later push or check.
        SaveServiceHelper.update(new DynamicObject[]{invoice});
        OperationServiceHelper.executeOperate("audit","ar_invoice",new Object[]{invoice.getLong("id")},OperateOption.create());


        // step6:下推财务应收单
        List<DynamicObject> finArBills = BOTPHelper.push("ar_invoice","ar_finarbill","460543480779767808", Collections.singletonList(invoice.getLong("id")));
        // As with the invoice, the push returns objects that are saved here. Only the first
        // receivable is carried forward, so the chain expects one receivable holding all four
        // rows.
        OperationResult finBillSaveResult = OperationServiceHelper.executeOperate("save","ar_finarbill",finArBills.toArray(new DynamicObject[0]),OperateOption.create());
        OperationHelper.assertResult(finBillSaveResult);
        DynamicObject finArBill = finArBills.get(0);

        // step7:将 ar_005 参数设置为 false
        FinArBillTestHelper.setAR005(finArBill.getLong("org.id"),false);

        // step8:提交 && 审核财务应收单
        OperationServiceHelper.executeOperate("submit","ar_finarbill",new Object[]{finArBill.getLong("id")},OperateOption.create());
        // Submit runs before audit, and neither result is checked. A receivable that did not reach
        // audited state shows up only in the steps that follow.
        OperationServiceHelper.executeOperate("audit","ar_finarbill",new Object[]{finArBill.getLong("id")},OperateOption.create());

        // step9:财务应收下推收入确认单
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_finarbill", "ar_revcfmbill", "732548615414756352", Collections.singletonList(finArBill.getLong("id")));

        // step10:修改收入确认单的confirmrate为100，并保存收入确认单
        DynamicObject revCfmBill = revCfmBills.get(0);
        // The rate is set on the in-memory object before the save that stores the bill. With the
        // rate at 100, the later checks expect each row's whole quantity and amount as verified.
        revCfmBill.set("confirmrate", BigDecimal.valueOf(100));
        OperationResult saveResult = OperationServiceHelper.executeOperate("save","ar_revcfmbill",revCfmBills.toArray(new DynamicObject[0]),OperateOption.create());

        // assertEquals is the inherited test-plugin assertion. The message carries the operation's
        // own failure text so the reason appears in the test report.
        assertEquals(
                "收入确认单保存失败。原因：" + saveResult.getMessage(),
                true,
                saveResult.isSuccess()
        );

        // The id is read after the save, and the submit, audit and unaudit calls that follow, as
        // well as every reload, work by this id.
        long revCfmBillId = revCfmBill.getLong("id");

        // step11:提交收入确认单
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ar_revcfmbill", new Long[]{revCfmBillId}, OperateOption.create());
        assertEquals(
                "收入确认单提交失败。原因：" + submitResult.getMessage(),
                true,
                submitResult.isSuccess()
        );

        // step12:审核收入确认单
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_revcfmbill", new Long[]{revCfmBillId}, OperateOption.create());
        assertEquals(
                "收入确认单审核失败。原因：" + auditResult.getMessage(),
                true,
                auditResult.isSuccess()
        );

        // step13:等待2s，重新加载销售出库单和收入确认单
        Thread.sleep(2000);
        // The fixed pause comes between the audit and the reloads. The checks below read only the
        // reloaded bills, so they depend on whatever the audit produced being stored within this
        // pause.
        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");

        revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");

        // step14:校验创建的核销记录
        VerifyRecordTestChecker.verifyRecordCheck(salOutBill1, revCfmBill, true);
        // Each outbound bill is checked against the same confirmation bill, with true passed as
        // the last argument for both.
        VerifyRecordTestChecker.verifyRecordCheck(salOutBill2, revCfmBill, true);

        // Each expected amount is the row's quantity multiplied by the value paired with it at
        // creation: 10 × 10 = 100, 20 × 20 = 400, 30 × 30 = 900 and 40 × 40 = 1600. With false,
        // the first pair of columns must hold these figures and the second pair must be zero.
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(10), BigDecimal.valueOf(100), 0, false);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(20), BigDecimal.valueOf(400), 1, false);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(30), BigDecimal.valueOf(900), 2, false);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(40), BigDecimal.valueOf(1600), 3, false);

        // step15:校验销售出库单
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.valueOf(10), 0);
        // Outbound rows are indexed within each bill, so bill two's rows are 0 and 1 here, while
        // in the confirmation bill they are rows 2 and 3.
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.valueOf(20), 1);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.valueOf(30), 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.valueOf(40), 1);

        // step16:ar_005 开启时，校验财务应收单分录行的核销数量和核销金额
        finArBill = BusinessDataServiceHelper.loadSingle(finArBill.getLong("id"), "ar_finarbill");
        // The receivable is reloaded because the copy from step 6 was taken before its submit,
        // audit and the confirmation steps.
        DynamicObjectCollection entry = finArBill.getDynamicObjectCollection("entry");

        // 直接查询参数拿值
        boolean isAr005 = SystemParameterHelper.getAppBooleanParam("ar", finArBill.getLong("org.id"), "ar_005");

        // The parameter is read back from stored settings instead of being taken from the earlier
        // setAR005 call. These four row assertions run only when the value stored for that
        // organisation is true; otherwise the receivable's entries are not checked.
        if (isAr005) {
            FinArBillTestChecker.validateDetailEntryVerify(entry.get(0), BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validateDetailEntryVerify(entry.get(1), BigDecimal.valueOf(20), BigDecimal.valueOf(400), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validateDetailEntryVerify(entry.get(2), BigDecimal.valueOf(30), BigDecimal.valueOf(900), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validateDetailEntryVerify(entry.get(3), BigDecimal.valueOf(40), BigDecimal.valueOf(1600), BigDecimal.ZERO, BigDecimal.ZERO);
        }


        // step17:反审核收入确认单，并等待5s
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "ar_revcfmbill", new Object[]{revCfmBillId}, OperateOption.create());
        // The unaudit result is asserted, and the same kind of fixed pause follows before the
        // reversed checks.
        assertEquals(
                "收入确认单反审核失败。原因：" + unauditResult.getMessage(),
                true,
                unauditResult.isSuccess()
        );
        Thread.sleep(5000);

        // step18:校验【收入确认单】
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(10), BigDecimal.valueOf(100), 0, true);
        // With isReverse true, the same quantities and amounts are expected in the second pair of
        // columns and zero in the first. For example, row 1 must show 0 and 0 first, then 20 and
        // 400.
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(20), BigDecimal.valueOf(400), 1, true);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(30), BigDecimal.valueOf(900), 2, true);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(40), BigDecimal.valueOf(1600), 3, true);

        // step19:校验 【销售出库单】
        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        // After the unaudit, each outbound row is expected at zero, where before the unaudit the
        // same rows held 10, 20, 30 and 40.
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.ZERO, 1);

        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.ZERO, 1);

        // step20:重新加载财务应收单
        finArBill = BusinessDataServiceHelper.loadSingle(finArBill.getLong("id"), "ar_finarbill");

        // step21:删除收入确认单
        OperationServiceHelper.executeOperate("delete", "ar_revcfmbill", new Object[]{revCfmBillId}, OperateOption.create());

        // step20:反审核、删除财务应收单
        OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", new Object[]{finArBill.getLong("id")}, OperateOption.create());
        // Cleanup runs in reverse order of creation: the confirmation bill is deleted before the
        // receivable is unaudited and deleted. No cleanup result is checked, so a failed step here
        // does not fail the test.
        OperationServiceHelper.executeOperate("delete", "ar_finarbill", new Object[]{finArBill.getLong("id")}, OperateOption.create());

        // step21:反审核、删除暂估应收单
        OperationServiceHelper.executeOperate("unaudit", "ar_busbill", new Object[]{busBill.getLong("id")}, OperateOption.create());
        // The bus bill is removed after the receivable and before the outbound bills, continuing
        // the reverse order.
        OperationServiceHelper.executeOperate("delete", "ar_busbill", new Object[]{busBill.getLong("id")}, OperateOption.create());

        // step22:反审核、删除销售出库单
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", new Object[]{salOutBillId1}, OperateOption.create());
        // Both outbound bills are unaudited by id before either is deleted.
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", new Object[]{salOutBillId2}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Object[]{salOutBillId1}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Object[]{salOutBillId2}, OperateOption.create());

    }

    /**
     * ------------------------- 异币别的场景-----------------------------------------
     */
    @Test
    @DisplayName(value = "异币别：销售出库->暂估应收->开票单->财务应收->收入确认")
    @TestMethod(2)
    public void testCase2() throws InterruptedException {
        // step1:创建销售出库单
        DynamicObject salOutBill1 = SalOutBillTestHelper.createSalOutBill("AR021_008_SalOutBill_USD_01", BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.valueOf(20), BigDecimal.valueOf(20), false);
        // From here the flow, the push identifiers and every expected figure match the first case;
        // only the outbound templates differ. The revenue rows are therefore expected to show the
        // same quantities and amounts as in the first case.
        DynamicObject salOutBill2 = SalOutBillTestHelper.createSalOutBill("AR021_008_SalOutBill_USD_02", BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(40), BigDecimal.valueOf(40), false);

        long salOutBillId1 = salOutBill1.getLong("id");
        long salOutBillId2 = salOutBill2.getLong("id");


        // step2:下推暂估应收单
        List<Long> salOutBillIds = new ArrayList<>(2);
        salOutBillIds.add(salOutBillId1);
        salOutBillIds.add(salOutBillId2);
        DynamicObject busBill = pushBusBill(salOutBillIds);

        // step3:下推开票单
        List<DynamicObject> invoices = BOTPHelper.push("ar_busbill","ar_invoice","678812139145673728", Collections.singletonList(busBill.getLong("id")));
        OperationResult invoiceSaveResult = OperationServiceHelper.executeOperate("save","ar_invoice",invoices.toArray(new DynamicObject[0]),OperateOption.create());
        OperationHelper.assertResult(invoiceSaveResult);
        DynamicObject invoice = invoices.get(0);

        // step4:针对 ar_001 参数设置 false
        Long orgId = invoice.getLong("org.id");
        Map<String, Object> params = new HashMap<>(2);
        params.put("ar_001", Boolean.FALSE);
        SystemParameterHelper.setSystemParameter(true, orgId, params);

        // step5:将开票单状态设为 B，并审核
        invoice.set("billstatus", "B");
        SaveServiceHelper.update(new DynamicObject[]{invoice});
        OperationServiceHelper.executeOperate("audit","ar_invoice",new Object[]{invoice.getLong("id")},OperateOption.create());


        // step6:下推财务应收单
        List<DynamicObject> finArBills = BOTPHelper.push("ar_invoice","ar_finarbill","460543480779767808", Collections.singletonList(invoice.getLong("id")));
        OperationResult finBillSaveResult = OperationServiceHelper.executeOperate("save","ar_finarbill",finArBills.toArray(new DynamicObject[0]),OperateOption.create());
        OperationHelper.assertResult(finBillSaveResult);
        DynamicObject finArBill = finArBills.get(0);

        // step7:将 ar_005 参数设置为 false
        FinArBillTestHelper.setAR005(finArBill.getLong("org.id"),false);

        // step8:提交 && 审核财务应收单
        OperationServiceHelper.executeOperate("submit","ar_finarbill",new Object[]{finArBill.getLong("id")},OperateOption.create());
        OperationServiceHelper.executeOperate("audit","ar_finarbill",new Object[]{finArBill.getLong("id")},OperateOption.create());

        // step9:财务应收下推收入确认单
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_finarbill", "ar_revcfmbill", "732548615414756352", Collections.singletonList(finArBill.getLong("id")));

        // step10:修改收入确认单的confirmrate为100，并保存收入确认单
        DynamicObject revCfmBill = revCfmBills.get(0);
        // As in the first case, the full rate is set before the only save of the confirmation
        // bill.
        revCfmBill.set("confirmrate", BigDecimal.valueOf(100));
        OperationResult saveResult = OperationServiceHelper.executeOperate("save","ar_revcfmbill",revCfmBills.toArray(new DynamicObject[0]),OperateOption.create());

        assertEquals(
                "收入确认单保存失败。原因：" + saveResult.getMessage(),
                true,
                saveResult.isSuccess()
        );

        long revCfmBillId = revCfmBill.getLong("id");

        // step11:提交收入确认单
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ar_revcfmbill", new Long[]{revCfmBillId}, OperateOption.create());
        assertEquals(
                "收入确认单提交失败。原因：" + submitResult.getMessage(),
                true,
                submitResult.isSuccess()
        );

        // step12:审核收入确认单
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_revcfmbill", new Long[]{revCfmBillId}, OperateOption.create());
        assertEquals(
                "收入确认单审核失败。原因：" + auditResult.getMessage(),
                true,
                auditResult.isSuccess()
        );

        // step13:等待5s，重新加载销售出库单和收入确认单
        Thread.sleep(5000);
        // This case pauses five seconds after the audit, where the first case pauses two.
        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");

        revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");

        // step14:校验创建的核销记录
        VerifyRecordTestChecker.verifyRecordCheck(salOutBill1, revCfmBill, true);
        VerifyRecordTestChecker.verifyRecordCheck(salOutBill2, revCfmBill, true);

        // These are the same products as in the first case, 10 × 10 = 100 up to 40 × 40 = 1600,
        // checked in the first pair of columns.
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(10), BigDecimal.valueOf(100), 0, false);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(20), BigDecimal.valueOf(400), 1, false);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(30), BigDecimal.valueOf(900), 2, false);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(40), BigDecimal.valueOf(1600), 3, false);

        // step15:校验销售出库单
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.valueOf(10), 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.valueOf(20), 1);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.valueOf(30), 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.valueOf(40), 1);

        // step16:ar_005 开启时，校验财务应收单分录行的核销数量和核销金额
        finArBill = BusinessDataServiceHelper.loadSingle(finArBill.getLong("id"), "ar_finarbill");
        DynamicObjectCollection entry = finArBill.getDynamicObjectCollection("entry");

        // 直接查询参数拿值
        boolean isAr005 = SystemParameterHelper.getAppBooleanParam("ar", finArBill.getLong("org.id"), "ar_005");

        // Same rule as in the first case: the receivable rows are checked only if the stored
        // ar_005 value for its organisation is true.
        if (isAr005) {
            FinArBillTestChecker.validateDetailEntryVerify(entry.get(0), BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validateDetailEntryVerify(entry.get(1), BigDecimal.valueOf(20), BigDecimal.valueOf(400), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validateDetailEntryVerify(entry.get(2), BigDecimal.valueOf(30), BigDecimal.valueOf(900), BigDecimal.ZERO, BigDecimal.ZERO);
            FinArBillTestChecker.validateDetailEntryVerify(entry.get(3), BigDecimal.valueOf(40), BigDecimal.valueOf(1600), BigDecimal.ZERO, BigDecimal.ZERO);
        }


        // step17:反审核收入确认单，并等待5s
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "ar_revcfmbill", new Object[]{revCfmBillId}, OperateOption.create());
        assertEquals(
                "收入确认单反审核失败。原因：" + unauditResult.getMessage(),
                true,
                unauditResult.isSuccess()
        );
        Thread.sleep(5000);

        // step18:校验【收入确认单】
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(10), BigDecimal.valueOf(100), 0, true);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(20), BigDecimal.valueOf(400), 1, true);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(30), BigDecimal.valueOf(900), 2, true);
        checkRevCfmBill(revCfmBillId, BigDecimal.valueOf(40), BigDecimal.valueOf(1600), 3, true);

        // step19:校验 【销售出库单】
        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill1, BigDecimal.ZERO, 1);

        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckByQty(salOutBill2, BigDecimal.ZERO, 1);

        // step20:重新加载财务应收单
        finArBill = BusinessDataServiceHelper.loadSingle(finArBill.getLong("id"), "ar_finarbill");
        entry = finArBill.getDynamicObjectCollection("entry");

        // step21:删除收入确认单
        OperationServiceHelper.executeOperate("delete", "ar_revcfmbill", new Object[]{revCfmBillId}, OperateOption.create());

        // step20:反审核、删除财务应收单
        OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", new Object[]{finArBill.getLong("id")}, OperateOption.create());
        // This cleanup follows the same order as the first case, and its results are likewise
        // ignored.
        OperationServiceHelper.executeOperate("delete", "ar_finarbill", new Object[]{finArBill.getLong("id")}, OperateOption.create());

        // step21:反审核、删除暂估应收单
        OperationServiceHelper.executeOperate("unaudit", "ar_busbill", new Object[]{busBill.getLong("id")}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "ar_busbill", new Object[]{busBill.getLong("id")}, OperateOption.create());

        // step22:反审核、删除销售出库单
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", new Object[]{salOutBillId1}, OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill", new Object[]{salOutBillId2}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Object[]{salOutBillId1}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "im_saloutbill", new Object[]{salOutBillId2}, OperateOption.create());

    }

    /**
     * Turns the given outbound bills into an audited bus bill and returns it freshly loaded. Only
     * the first pushed bill is handled, so an empty push result throws IndexOutOfBoundsException
     * at get(0).
     */
    private DynamicObject pushBusBill(List<Long> salOutBillIds){
        List<DynamicObject> busBills = BOTPHelper.push("im_saloutbill", "ar_busbill", "727376405603593216", salOutBillIds);
        DynamicObject busBill = busBills.get(0);
        // The save result is not checked, so a failed save surfaces only in the steps that follow.
        OperationServiceHelper.executeOperate("save","ar_busbill",new DynamicObject[]{busBill},OperateOption.create());

        long busBillId = busBill.getLong("id");
        // The bill is reloaded by id after the save, so the property set next is applied to the
        // stored bill rather than to the object returned by the push.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        busBill.set("payproperty", BaseDataTestProvider.getRecProperty());
        // The property is written with a direct update before submit, so submit and audit run on a
        // bill that already carries it.
        SaveServiceHelper.update(new DynamicObject[]{busBill});

        OperationServiceHelper.executeOperate("submit", "ar_busbill", new Object[]{busBillId}, OperateOption.create());
        // Submit has to come before audit, and neither result is checked.
        OperationServiceHelper.executeOperate("audit","ar_busbill",new Object[]{busBillId},OperateOption.create());

        // The final reload gives the caller the bill as stored after the audit, rather than the
        // object from before it.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        return busBill;
    }

    /**
     * Reloads the confirmation bill on every call, so each assertion sees current data. rowIndex
     * must be below the entry count, or get throws.
     */
    private void checkRevCfmBill(long revCfmBillId, BigDecimal qty, BigDecimal price, int rowIndex, boolean isReverse) {
        DynamicObject revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId , "ar_revcfmbill");
        DynamicObjectCollection entry = revCfmBill.getDynamicObjectCollection("entry");

        // Reversed form: the first pair of columns must be zero and the given quantity and amount
        // are expected in the second pair.
        if (isReverse) {
            RevCfmBillTestChecker.validateDetailEntryVerify(entry.get(rowIndex), BigDecimal.ZERO, BigDecimal.ZERO, qty, price);
        } else {
            // Audited form: the given quantity and amount are expected in the first pair of
            // columns and zeros in the second.
            RevCfmBillTestChecker.validateDetailEntryVerify(entry.get(rowIndex), qty, price, BigDecimal.ZERO, BigDecimal.ZERO);
        }
    }

}
