/*
 * Tests the chain from sales-out bill to estimated receivable to financial receivable, and then
 * its reversal, in local currency and in US dollars. Each case creates two sales-out bills with
 * SalOutBillTestHelper.createSalOutBill. pushBusBill pushes both ids into an estimate, keeps the
 * first result, sets its payproperty, and submits and audits it. The estimate is then pushed to a
 * financial receivable, which is saved, submitted and audited. After a pause, the checker expects
 * each sales-out entry's joined value to equal its creation value; after the financial bill is
 * unaudited and deleted, it expects zero. Cleanup then unaudits and deletes the estimate and both
 * sales-out bills.
 */
package kd.fi.arapcommon.unittest.scene.process.salout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.SalOutBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SalOutBillTestHelper;

import org.junit.Test;

/**
 * 销售出库-暂估应收-财务应收(无收入确认)
 */
public class AR021_002_SalOutBilltoFinArTest extends AbstractJUnitTestPlugIn {

    /**
     * Local-currency case: the entries are created with the values 10/10 and 20/20 on the first
     * bill and 30/30 and 40/40 on the second. These are the values entryCheckJoinPriceQty expects
     * at each entry index after the audit.
     */
    @TestMethod(1)
    @DisplayName("销售出库-暂估应收-财务应收(无收入确认)")
    @Test
    public void testCase1() throws InterruptedException {

        // ---------- 准备(本币)销售出库单与应收单 ----------
        // 销售出库单 1
        DynamicObject salOutBill1 = SalOutBillTestHelper.createSalOutBill
                ("AR021_002_SalOutBill_01", BigDecimal.valueOf(10), BigDecimal.valueOf(10),
                        BigDecimal.valueOf(20), BigDecimal.valueOf(20), false);

        // 销售出库单 2
        DynamicObject salOutBill2 = SalOutBillTestHelper.createSalOutBill
                ("AR021_002_SalOutBill_02", BigDecimal.valueOf(30), BigDecimal.valueOf(30),
                        BigDecimal.valueOf(40), BigDecimal.valueOf(40), false);

        // The ids are kept in finals because salOutBill1 and salOutBill2 are later replaced by
        // reloaded copies, and every reload and cleanup call uses these ids.
        final long salOutBillId1 = salOutBill1.getLong("id");
        final long salOutBillId2 = salOutBill2.getLong("id");

        // 下推暂估应收
        List<Long> salOutBillIds = new ArrayList<>(2);
        salOutBillIds.add(salOutBillId1);
        salOutBillIds.add(salOutBillId2);

        // Both sales-out ids go into one push, and pushBusBill keeps only the first result. The
        // later checks on all four entries of both bills therefore rely on that single estimate
        // carrying entries from both sources.
        DynamicObject busBill = pushBusBill(salOutBillIds);

        // ---------- 校验下推逻辑 ----------
        // 下推财务应收
        List<DynamicObject> finArBills = BOTPHelper.push("ar_busbill",
                "ar_finarbill", "674365182167762944",
                Collections.singletonList(busBill.getLong("id")));

        // 保存
        OperationResult finBillSaveResult = OperationServiceHelper.executeOperate("save",
                "ar_finarbill", finArBills.toArray(new DynamicObject[0]), OperateOption.create());
        // The financial bill must save successfully before it is submitted; assertResult is
        // applied to the save result.
        OperationHelper.assertResult(finBillSaveResult);

        // ---------- 提交、审核财务应收单 ----------
        DynamicObject finArBill = finArBills.get(0);
        // setAR005 is called with the financial bill's organization id and false before submit and
        // audit, so both operations run with that setting for the org; the case does not set it
        // back.
        FinArBillTestHelper.setAR005(finArBill.getLong("org.id"), false);
        // 提交
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ar_finarbill"
                , new Object[] {finArBill.getLong("id")}, OperateOption.create());
        // Submit and audit are asserted on isSuccess, with the operation message in the failure
        // text, so a failure stops the case before any check or cleanup runs.
        assertEquals("财务应收单提交失败。原因：" + submitResult.getMessage(), true,
                submitResult.isSuccess());

        // 审核
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_finarbill"
                , new Object[] {finArBill.getLong("id")}, OperateOption.create());
        assertEquals("财务应收单审核失败。原因：" + auditResult.getMessage(), true,
                auditResult.isSuccess());

        // Ten-second pause before the sales-out bills are read back; the join values must be
        // written by then, or the checks below fail.
        Thread.sleep(10000);

        // 校验销售出库单 已暂估数量、暂估单价
        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        // Entries 0 and 1 of the first bill are expected at 10 and 20, the values each entry was
        // created with.
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, BigDecimal.valueOf(10), 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, BigDecimal.valueOf(20), 1);
        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, BigDecimal.valueOf(30), 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, BigDecimal.valueOf(40), 1);

        // ---------- 反审核财务应收单 ----------
        // 反审核财务应收单
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill",
                new Object[] {finArBill.getLong("id")}, OperateOption.create());
        // Here the failure text uses getAllErrorOrValidateInfo instead of the message, so
        // validation errors show up when the unaudit fails.
        assertEquals("财务应收单反审核失败。原因：" + unauditResult.getAllErrorOrValidateInfo().toString(), true,
                unauditResult.isSuccess());
        // 等待反审核业务处理完成
        Thread.sleep(10000);

        // 删除财务应收单
        OperationServiceHelper.executeOperate("delete", "ar_finarbill",
                new Object[] {finArBill.getLong("id")}, OperateOption.create());

        // ---------- 校验 销售出库单 已暂估数量、暂估单价 ----------
        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        // After the financial bill is unaudited and deleted, every entry on both sales-out bills
        // is expected back at zero, so the reversal must clear the values the audit wrote.
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, BigDecimal.ZERO, 1);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, BigDecimal.ZERO, 1);

        // ---------- 数据清理 ----------
        //  暂估应收单反审核、删除
        OperationServiceHelper.executeOperate("unaudit", "ar_busbill",
                new Object[]{busBill.getLong("id")}, OperateOption.create());
        // The estimate is unaudited and deleted only after the financial bill pushed from it is
        // gone; cleanup runs from the last bill created back to the first.
        OperationServiceHelper.executeOperate("delete", "ar_busbill",
                new Object[]{busBill.getLong("id")}, OperateOption.create());

        // Both sales-out bills are unaudited before either is deleted, each by its saved id.
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill",
                new Object[]{salOutBillId1}, OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill",
                new Object[]{salOutBillId2}, OperateOption.create());
        // 删除销售出库单
        OperationServiceHelper.executeOperate("delete", "im_saloutbill",
                new Object[]{salOutBillId1}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "im_saloutbill",
                new Object[]{salOutBillId2}, OperateOption.create());
    }

    /**
     * Same flow as testCase1, with US-dollar bills (last createSalOutBill argument true) and the
     * same entry values. It waits 5 seconds instead of 10 after the audit and after the unaudit,
     * and reports unaudit failures with getMessage.
     */
    @TestMethod(2)
    @DisplayName("异币别：销售出库-暂估应收-财务应收(无收入确认)")
    @Test
    public void testCase2() throws InterruptedException {

        // ---------- 准备 美元销售出库单与应收单 ----------
        // 销售出库单 1
        DynamicObject salOutBill1 = SalOutBillTestHelper.createSalOutBill
                ("AR021_002_SalOutBill_USD_01", BigDecimal.valueOf(10), BigDecimal.valueOf(10),
                        BigDecimal.valueOf(20), BigDecimal.valueOf(20), true);

        // 销售出库单 2
        DynamicObject salOutBill2 = SalOutBillTestHelper.createSalOutBill
                ("AR021_002_SalOutBill_USD_02", BigDecimal.valueOf(30), BigDecimal.valueOf(30),
                        BigDecimal.valueOf(40), BigDecimal.valueOf(40), true);

        final long salOutBillId1 = salOutBill1.getLong("id");
        final long salOutBillId2 = salOutBill2.getLong("id");

        // 下推暂估应收
        List<Long> salOutBillIds = new ArrayList<>(2);
        salOutBillIds.add(salOutBillId1);
        salOutBillIds.add(salOutBillId2);

        DynamicObject busBill = pushBusBill(salOutBillIds);

        // ---------- 校验下推逻辑 ----------
        // 下推财务应收
        List<DynamicObject> finArBills = BOTPHelper.push("ar_busbill",
                "ar_finarbill", "674365182167762944",
                Collections.singletonList(busBill.getLong("id")));

        // 保存
        OperationResult finBillSaveResult = OperationServiceHelper.executeOperate("save",
                "ar_finarbill", finArBills.toArray(new DynamicObject[0]), OperateOption.create());
        OperationHelper.assertResult(finBillSaveResult);

        // ---------- 提交、审核财务应收单 ----------
        DynamicObject finArBill = finArBills.get(0);
        FinArBillTestHelper.setAR005(finArBill.getLong("org.id"), false);
        // 提交
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ar_finarbill"
                , new Object[] {finArBill.getLong("id")}, OperateOption.create());
        assertEquals("财务应收单提交失败。原因：" + submitResult.getMessage(), true,
                submitResult.isSuccess());

        // 审核
        OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ar_finarbill"
                , new Object[] {finArBill.getLong("id")}, OperateOption.create());
        assertEquals("财务应收单审核失败。原因：" + auditResult.getMessage(), true,
                auditResult.isSuccess());

        // A five-second pause, shorter than in the local-currency case, before the join values are
        // read.
        Thread.sleep(5000);

        // 校验销售出库单 已暂估数量、暂估单价
        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, BigDecimal.valueOf(10), 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, BigDecimal.valueOf(20), 1);
        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, BigDecimal.valueOf(30), 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, BigDecimal.valueOf(40), 1);

        // ---------- 反审核财务应收单 ----------
        // 反审核财务应收单
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill",
                new Object[] {finArBill.getLong("id")}, OperateOption.create());
        assertEquals("财务应收单反审核失败。原因：" + unauditResult.getMessage(), true,
                unauditResult.isSuccess());
        // 等待反审核业务处理完成
        Thread.sleep(5000);

        // 删除财务应收单
        OperationServiceHelper.executeOperate("delete", "ar_finarbill",
                new Object[] {finArBill.getLong("id")}, OperateOption.create());

        // ---------- 校验 销售出库单 已暂估数量、暂估单价 ----------
        salOutBill1 = BusinessDataServiceHelper.loadSingle(salOutBillId1, "im_saloutbill");
        // Zero is expected again for every entry, as in the local-currency case.
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill1, BigDecimal.ZERO, 1);

        salOutBill2 = BusinessDataServiceHelper.loadSingle(salOutBillId2, "im_saloutbill");
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, BigDecimal.ZERO, 0);
        SalOutBillTestChecker.entryCheckJoinPriceQty(salOutBill2, BigDecimal.ZERO, 1);

        // ---------- 数据清理 ----------
        //  暂估应收单反审核、删除
        OperationServiceHelper.executeOperate("unaudit", "ar_busbill",
                new Object[]{busBill.getLong("id")}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "ar_busbill",
                new Object[]{busBill.getLong("id")}, OperateOption.create());

        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill",
                new Object[]{salOutBillId1}, OperateOption.create());
        OperationServiceHelper.executeOperate("unaudit", "im_saloutbill",
                new Object[]{salOutBillId2}, OperateOption.create());
        // 删除销售出库单
        OperationServiceHelper.executeOperate("delete", "im_saloutbill",
                new Object[]{salOutBillId1}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "im_saloutbill",
                new Object[]{salOutBillId2}, OperateOption.create());
    }

    /**
     * Pushes the given sales-out ids to ar_busbill and returns the first estimate, reloaded after
     * save, the payproperty update, submit and audit. An empty push result would throw at get(0).
     */
    private DynamicObject pushBusBill(List<Long> salOutBillIds) {
        // ---------- 销售出库单下推暂估应收 ----------
        List<DynamicObject> busBills = BOTPHelper.push("im_saloutbill",
                "ar_busbill", "727376405603593216", salOutBillIds);

        // 保存暂估应收单
        DynamicObject busBill = busBills.get(0);
        OperationServiceHelper.executeOperate("save", "ar_busbill",
                new DynamicObject[] {busBill}, OperateOption.create());

        // 更新收支属性
        final long busBillId = busBill.getLong("id");
        // The bill is reloaded after the save so that payproperty is set on the stored record.
        // SaveServiceHelper.update then writes it directly, without running an operation, before
        // the bill is submitted.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        busBill.set("payproperty", BaseDataTestProvider.getRecProperty());
        SaveServiceHelper.update(new DynamicObject[] {busBill});

        // 提交、审核暂估应收单
        OperationServiceHelper.executeOperate("submit", "ar_busbill",
                new Object[]{busBillId}, OperateOption.create());
        // The submit and audit results are not checked here, so callers only learn of a failure
        // through the later push or checks.
        OperationServiceHelper.executeOperate("audit", "ar_busbill",
                new Object[]{busBillId}, OperateOption.create());

        // The bill is reloaded once more so the returned object holds the audited state and the id
        // the caller pushes from.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");

        return busBill;
    }

}
