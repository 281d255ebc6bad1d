/*
 * Builds an outsourcing order and pushes it through outsourcing receipt, financial payable,
 * payment application and payment bill. It then marks the settlement records as having vouchers
 * and checks that cancelling payment fails, leaving order amounts and payment bill status
 * unchanged. Reversing the settlement records directly must then succeed, zero the order amounts,
 * return the payment bill to its initial state and leave write-off records. initData deletes prior
 * bills by number and puts two ap_stdconfig values into ConfigCache, which the second test clears.
 */
package kd.fi.arapcommon.unittest.scene.process.purorder;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.unittest.framework.check.CasPayBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PurOrderBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.OmOrderBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.CasPayBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.OmInBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PayApplyBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

import org.junit.Test;

/**
 * 委外订单->委外入库单->财务应付->付款申请->付款单
 */
public class AP026_017_OmOrder2OmIn2Fin2Apply2PayTest extends AbstractJUnitTestPlugIn {


    @Override
    public void initData() {
        super.initData();
        List<String> deletePurIns = Arrays.asList("AP026_017_omIn_1", "AP026_017_omIn_2");
        // Outsourcing receipts, financial payables, applications and payment bills are each
        // removed by an "in" filter on their two fixed bill numbers.
        DeleteServiceHelper.delete("im_mdc_ominbill", new QFilter[]{new QFilter("billno", "in", deletePurIns)});
        List<String> deleteFinAps = Arrays.asList("AP026_017_finApBill_1", "AP026_017_finApBill_2");
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
        List<String> deleteApplys = Arrays.asList("AP026_017_payapply_1", "AP026_017_payapply_2");
        DeleteServiceHelper.delete("ap_payapply", new QFilter[]{new QFilter("billno", "in", deleteApplys)});
        List<String> deletePayBills = Arrays.asList("AP026_017_payBill_1", "AP026_017_payBill_2");
        DeleteServiceHelper.delete("cas_paybill", new QFilter[]{new QFilter("billno", "in", deletePayBills)});
        // Two values are stored in ConfigCache under ap_stdconfig; omOrderUnitTest_002 calls
        // ConfigCache.clear() to drop them.
        ConfigCache.put("ap_stdconfig", "mdcinbillkey", "AP026_017_unittest");
        ConfigCache.put("ap_stdconfig", "oldominbillverify", "true");
    }

    @Test
    @TestMethod(value = 1)
    @DisplayName("简单委外订单->简单委外入库单->财务应付->付款申请->付款单(物料行)")
    public void omOrderUnitTest_001() {
        //委外订单(物料行)
        DynamicObject omOrderBill = OmOrderBillTestDataProvider.createOmOrderBill("AP026_017_omOrder_1", true, false, false, true);
        //委外订单->委外入库单
        DynamicObject[] omInBills = OmInBillTestHelper.fullPushOmInBill("pm_om_purorderbill", Collections.singletonList(omOrderBill.getLong("id")), "AP026_017_omIn_1");
        //委外入库单->财务应付
        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("im_mdc_ominbill", Collections.singletonList(omInBills[0].getLong("id")), "AP026_017_finApBill_1");
        // Payable id kept for the completion check and for the settlement record lookups that pair
        // it with the payment bill.
        long finApBillId = finApBills[0].getLong("id");
        //财务应付->付款申请
        DynamicObject[] payApplyBills = PayApplyBillTestHelper.fullPushPayApply("ap_finapbill", Collections.singletonList(finApBills[0].getLong("id")), "AP026_017_payapply_1");
        //付款申请->付款单
        DynamicObject[] payBills = CasPayBillTestHelper.fullPushPayBill("ap_payapply", Collections.singletonList(payApplyBills[0].getLong("id")), "AP026_017_payBill_1");
        // Payment bill id kept for the cancel, the status checks and the settlement record
        // lookups.
        long payBillId = payBills[0].getLong("id");
        //校验委外订单表头金额
        omOrderBill = BusinessDataServiceHelper.loadSingle(omOrderBill.getLong("id"), "pm_om_purorderbill");
        // After the full chain, the estimated payable remaining is 0 and the payment remaining is
        // 100.
        PurOrderBillTestChecker.validatePurOrderHeadAmt(omOrderBill, BigDecimal.ZERO, BigDecimal.valueOf(100));
        //校验财务应付是否走完
        FinApBillTestChecker.validateFinishApFin(finApBillId, true, true);
        // Loads the settlement records linking this payable to this payment bill; the same array
        // is later passed to the unsettle operation.
        DynamicObject[] records = SettleRecordTestHelper.loadData(new Long[]{finApBillId}, new Long[]{payBillId}, false);
        // Marking the records as vouchered sets up the case the rest of the test checks: cancel
        // must fail and unsettle must leave write-off records.
        SettleRecordTestHelper.setIsVoucherToTrue(records);
        //取消付款自动反结算
        OperationResult cancelpay = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill", new Object[]{payBillId}, OperateOption.create());
        // The assertion passes only when isSuccess() is false.
        assertEquals("取消付款自动失败", false, cancelpay.isSuccess());
        //校验委外订单表头金额
        omOrderBill = BusinessDataServiceHelper.loadSingle(omOrderBill.getLong("id"), "pm_om_purorderbill");
        // Amounts still at 0 and 100 show the failed cancel wrote nothing back.
        PurOrderBillTestChecker.validatePurOrderHeadAmt(omOrderBill, BigDecimal.ZERO, BigDecimal.valueOf(100));
        //校验付款单单据状态
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        CasPayBillTestChecker.validateFinishCasPayBill(payBill);
        // The payment bill must still be in status "D" after the refused cancel.
        assertEquals("付款单单据状态异常", "D", payBill.getString("billstatus"));
        //结算记录反结算
        OperationResult unsettle = OperationServiceHelper.executeOperate("unsettle", "ap_settlerecord", records, OperateOption.create());
        // Unlike cancel, this operation must succeed, as assertInvokeOperation checks.
        assertInvokeOperation(unsettle);
        //校验委外订单表头金额
        omOrderBill = BusinessDataServiceHelper.loadSingle(omOrderBill.getLong("id"), "pm_om_purorderbill");
        // After the reversal, both the estimated payable remaining and the payment remaining read
        // 0.
        PurOrderBillTestChecker.validatePurOrderHeadAmt(omOrderBill, BigDecimal.ZERO, BigDecimal.ZERO);
        //校验付款单单据状态
        payBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
        CasPayBillTestChecker.validateInitialCasPayBill(payBill);
        //校验结算金额
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{finApBillId}, new Long[]{payBillId}, false);
        //校验凭证红冲字段
        boolean isExists = SettleRecordTestHelper.existsWriteOff(new Long[]{finApBillId}, new Long[]{payBillId}, false);
        // Passes only when a write-off settlement record exists for the pair.
        assertEquals("已生成凭证的结算记录反结算未生成红冲结算记录。", true, isExists);
    }

    @Test
    @TestMethod(value = 2)
    @DisplayName("清空stdConfig配置缓存")
    public void omOrderUnitTest_002() {
        // Clears ConfigCache so the values put in initData do not stay behind; the assertion
        // itself is constant.
        ConfigCache.clear();
        assertEquals(true, true);
    }
}
