/*
 * Pushes a payable bill into a payment application and a payment bill, closes the application's
 * second row, and then refunds 20 of the payment against a newly created receipt bill. It then
 * checks all four bills and their settle records. initData removes bills and settle records left
 * under the fixed bill numbers. The test keeps the id of each bill it creates and passes them to
 * validateData, which reloads each one by id and hands the payable-bill checks to validateApFin.
 * The expected figures include the effect of the row close, which runs before the refund.
 */
package kd.fi.arapcommon.unittest.scene.process.apfin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PayApplyBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasRecBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PayApplyBillTestHelper;

import org.junit.Test;

/**
 * 关联数据：
 * 财务应付-》付款申请-》付款单-》退款
 */
public class AP016_009_ApFin2Apply2ReturnMoneyTest extends AbstractJUnitTestPlugIn {

    @Override
    public void initData() {
        super.initData();
        // 删除数据
        List<String> deleteApplys = Collections.singletonList("AP016_009_payapply_1");
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "in", deleteApplys)});
        List<String> deletePayBills = Collections.singletonList("AP016_009_payBill_1");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
        List<String> deleteRecBills = Collections.singletonList("AP016_009_recBill_1");
        DeleteServiceHelper.delete("cas_recbill", new QFilter[]{new QFilter("billno", "in", deleteRecBills)});

        // Settle records are deleted by billno too, with both the payment bill's and the payable
        // bill's numbers in the filter.
        List<String> deleteRecords = Arrays.asList("AP016_009_payBill_1", "AP016_009_apfin_1");
        DeleteServiceHelper.delete("ap_settlerecord",new QFilter[]{new QFilter("billno", "in", deleteRecords)});
    }

    @TestMethod(1)
    @DisplayName("财务应付->付款申请(金额减半)->付款单(金额减半)->付款申请（第二行分录进行行关闭）->退款")
    @Test
    public void ApFinUnitTest_010_1() {
        // 创建财务应付单
        DynamicObject finBill = FinApBillTestDataProvider
                .createFinApBill(false, false, false, true, "AP016_009_apfin_1");
        long finpk = finBill.getLong("id");
        DynamicObject[] applyBills = PayApplyBillTestHelper
                .pushPayApplyBill("ap_finapbill", Collections.singletonList(finpk), "AP016_009_payapply_1");
        long payApplyId = applyBills[0].getLong("id");
        // The second application row id is read before the payment push so it can be closed later;
        // get(1) needs the application to have at least two rows.
        Long secondEntryId = applyBills[0].getDynamicObjectCollection("entry").get(1).getLong("id");
        // 下推付款单
        DynamicObject[] payBills = CasPayBillTestHelper
                .pushPayBill(BigDecimal.valueOf(999), "ap_payapply", Collections.singletonList(payApplyId), "D",
                        "AP016_009_payBill_1", null);
        // The push is given an amount of 999, a "D" argument and a null last argument; the payment
        // bill id drives both the refund and the later checks.
        long payBillId = payBills[0].getLong("id");
        // 关闭付款申请单第二行分录
        List<Long> selectRows = new ArrayList<>(1);
        // Only this one row id goes into the list, so the close covers just the second application
        // row.
        selectRows.add(secondEntryId);
        OperateOption option = OperateOption.create();
        // Both settings are passed as strings, and selectrows carries the id list serialized to
        // JSON.
        option.setVariableValue("mutex_writeback", "false");
        option.setVariableValue("selectrows", SerializationUtils.toJsonString(selectRows));
        // closepay gets the application id in an Object array together with the row-limited
        // option.
        OperationServiceHelper.executeOperate("closepay", "ap_payapply", new Object[]{payApplyId}, option);
        // 创建收款单数据
        DynamicObject casRecBill = CasRecBillTestDataProvider
                .createCasRecBillByReturnMoney("AP016_009_recBill_1", BigDecimal.valueOf(20), false, false);
        // The receipt bill is created with an amount of 20, which the refund below settles against
        // the payment bill.
        long recBillId = casRecBill.getLong("id");
        // 退款
        CasPayBillTestHelper.executeReturnMoney(this, payBillId, recBillId);
        // 校验数据
        validateData(finpk, payApplyId, payBillId, recBillId);
    }

    /**
     * Every bill is reloaded from its id, so the assertions see the state the operations left
     * behind rather than objects the test still holds.
     */
    private void validateData(long finpk, long payApplyId, long payBillId, long casRecBillId) {
        // 1. 应付单
        DynamicObject finBill = BusinessDataServiceHelper.loadSingle(finpk, "ap_finapbill");
        validateApFin(finBill, payBillId);
        // 2.付款申请单
        DynamicObject applyBill = BusinessDataServiceHelper.loadSingle(payApplyId, "ap_payapply");
        // The application is expected in Inpayment with figures 5, 5, 0, 0 and with billstatus E.
        PayApplyBillTestChecker
                .validatorPayApply(applyBill, "Inpayment", BigDecimal.valueOf(5), BigDecimal.valueOf(5),
                        BigDecimal.ZERO, BigDecimal.ZERO);
        KDAssert.assertEquals("付款申请单单据状态与期待值不一致", "E", applyBill.getString("billstatus"));
        // 3. 收款单
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(casRecBillId, "cas_recbill");
        BigDecimal eSettledAmt = recBill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_settledamt");
        // compareTo is used so that a stored 20.00 still matches 20; BigDecimal.equals would also
        // compare scale and fail.
        assertEquals(String
                .format("收款单[%s]退款失败,分录结算金额与期待值不一致", recBill.getString("billno")), 0, BigDecimal.valueOf(20).compareTo(eSettledAmt));
        // 4.付款单
        DynamicObject casPayBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        assertEquals("付款单表头状态应为退款状态", true, "I".equals(casPayBill.getString("billstatus")));
        DynamicObjectCollection entry = casPayBill.getDynamicObjectCollection("entry");
        // Each payment row asserts 10 as its first figure, and 10 + 10 = 20, the amount on the
        // receipt bill.
        CasPayBillTestChecker
                .validateCasPayBillRefundAndLockAndSettleAmt(entry.get(0), BigDecimal.valueOf(10), BigDecimal.valueOf(15), BigDecimal.ZERO, BigDecimal.valueOf(15), BigDecimal.valueOf(15), BigDecimal.ZERO, BigDecimal.ZERO);
        CasPayBillTestChecker
                .validateCasPayBillRefundAndLockAndSettleAmt(entry.get(1), BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.ZERO, BigDecimal.valueOf(10), BigDecimal.valueOf(10), BigDecimal.ZERO, BigDecimal.ZERO);
        // 5. 结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{payBillId}, new Long[]{casRecBillId}, false);
    }

    /**
     * assBillId is the payment bill id passed in by validateData.
     */
    private void validateApFin(DynamicObject finBill, long assBillId) {
        // Rows are read by index, so two detail rows and two plan rows must exist.
        DynamicObjectCollection detailEntry = finBill.getDynamicObjectCollection("detailentry");
        DynamicObject detailOne = detailEntry.get(0);
        DynamicObject detailTwo = detailEntry.get(1);
        DynamicObjectCollection planEntity = finBill.getDynamicObjectCollection("planentity");
        DynamicObject planOne = planEntity.get(0);
        DynamicObject planTwo = planEntity.get(1);
        // 校验结算情况
        assertEquals("财务应付单应为部分结算", "partsettle", finBill.getString("settlestatus"));
        // 校验表头金额
        FinApBillTestChecker
                .validateApFinHeadSettleAmt(finBill, BigDecimal.valueOf(95.00), BigDecimal.valueOf(95.00), BigDecimal.valueOf(5), BigDecimal.valueOf(5));
        // 校验明细分录锁定及结算金额
        FinApBillTestChecker
                .validateApFinDetailLockAndSettleAmt(detailOne, BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(5), BigDecimal.valueOf(5), BigDecimal.valueOf(55), BigDecimal.valueOf(55));
        // Detail two asserts 0 and 40 with no settled figures; detail one's 55 plus detail two's
        // 40 give the header's 95, and detail one's 5 gives the header's 5.
        FinApBillTestChecker
                .validateApFinDetailLockAndSettleAmt(detailTwo, BigDecimal.valueOf(0), BigDecimal.valueOf(40), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(40), BigDecimal.valueOf(40));
        // 校验付款计划锁定及结算金额
        FinApBillTestChecker.validateApFinPlanLockAmt(planOne, BigDecimal.valueOf(30), BigDecimal.valueOf(30));
        FinApBillTestChecker.validateApFinPlanLockAmt(planTwo, BigDecimal.ZERO, BigDecimal.valueOf(40));
        // The plan figures match the detail rows: plan one 5 and 55, plan two 0 and 40, so 5 + 0
        // and 55 + 40 again equal the header's 5 and 95.
        FinApBillTestChecker
                .validateApFinPlanSettleAmt(planOne, BigDecimal.valueOf(5), BigDecimal.valueOf(5), BigDecimal.valueOf(55), BigDecimal.valueOf(55));
        FinApBillTestChecker.validateApFinPlanSettleAmt(planTwo, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(40), BigDecimal.valueOf(40));
        // These are the settle records between the payable bill and the payment bill, apart from
        // the payment-to-receipt records checked in validateData.
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{finBill.getLong("id")}, new Long[]{assBillId}, false);
    }
}
