/*
 * Scenario tests that take a coordinated payable through liquidation. The payable yields a
 * receivable, which is submitted and audited, and the payable is then fully pushed into a
 * liquidation bill (ap_liquidation). The tests check the settlement records, plus the liquidation
 * bill's settled flag and status, across unaudit and invalidation. Each method keeps its bill ids
 * in local variables, so no method depends on data left by another.
 * validateLiquidateBillIssettledAndBillstatus reloads the liquidation bill on every call, so each
 * check sees the state after the latest operation.
 */
package kd.fi.arapcommon.unittest.scene.process.apfin;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.bos.unittest.rules.KDTimeout;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.LiquidateBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;

import org.junit.Test;

public class AP016_006_ApFinCoordination2LiquidateTest extends AbstractJUnitTestWithOutFormPlugIn {

    @TestMethod(1)
    @DisplayName("财务应付->财务应收->清理")
    @Test
    public void ApFinUnitTest_001() throws InterruptedException {
        // Only this method replaces the inherited timeout, setting a KDTimeout of 500_000 before
        // its 10-second wait and long chain of operations.
        timeout = new KDTimeout(500_000);
        //创建收付协同--财务应付
        FinApBillDataVO finApBillDataVO = FinApBillTestDataProvider.structureFinApCoordinationHeadVo("AP016_006_apfin_1", true, false);
        List<FinApBillDataDetailVO> finApBillDataDetailVOS = FinApBillTestDataProvider.structureFinApDataDetailVO(true, false);
        DynamicObject finApBill = FinApBillTestDataProvider.buildByPriceAndQuantity(finApBillDataVO, finApBillDataDetailVOS);
        long finApBillId = finApBill.getLong("id");
        // The receivable is queried only after a fixed 10-second pause; one produced later than
        // that leaves the query empty.
        Thread.sleep(10000);
        //获取生成的应收单
        QFilter filter = new QFilter("sourcebilltype", "=", "ap_finapbill");
        filter.and(new QFilter("sourcebillid", "=", String.valueOf(finApBillId)));
        DynamicObject finArBill = QueryServiceHelper.queryOne( "ar_finarbill", "id", new QFilter[]{filter});
        long finArBillId = finArBill.getLong("id");

        //应收单 提交->审核
        OperateOption option = OperateOption.create();
        // The receivable is submitted and audited before the payable is pushed into liquidation.
        // Neither result is asserted in this method.
        OperationServiceHelper.executeOperate("submit", "ar_finarbill", new Long[]{finArBillId}, option);
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Long[]{finArBillId}, option);
        //应付单推送清理单
        DynamicObject[] liquidateBills = LiquidateBillTestHelper.fullPushLiquidateBill("ap_finapbill", Collections.singletonList(finApBillId), "C", false);
        long liquidateBillId = liquidateBills[0].getLong("id");
        // After the push, the payable is validated as finished (true) and the settlement record's
        // amounts and journal are checked.
        FinApBillTestChecker.validateFinishApFin(finApBillId, true,false);
        //校验结算记录
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{finApBillId}, new Long[]{liquidateBillId}, false);
        // The expected liquidation states in this flow are: settled TRUE with status C after the
        // push, FALSE with B after unaudit, and FALSE with D after invalidation.
        validateLiquidateBillIssettledAndBillstatus(liquidateBillId, true, "C");

        //清理单反审核
        option = OperateOption.create();
        OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", "ap_liquidation", new Long[]{liquidateBillId}, option);
        assertInvokeOperation(unaudit);

        validateLiquidateBillIssettledAndBillstatus(liquidateBillId, false, "B");
        // Unaudit must also remove the settlement record linking the payable and the liquidation
        // bill.
        SettleRecordTestChecker.checkNotExist(new Long[]{finApBillId}, new Long[]{liquidateBillId}, false);

        //清理单作废
        OperationServiceHelper.executeOperate("invalid", "ap_liquidation", new Long[]{liquidateBillId}, option);

        // The invalidation result is not asserted directly; the status D check here is what
        // confirms it.
        validateLiquidateBillIssettledAndBillstatus(liquidateBillId, false, "D");
        // Once the liquidation bill is invalidated, the payable must validate as not finished
        // (false).
        FinApBillTestChecker.validateFinishApFin(finApBillId, false,false);

    }

    @TestMethod(2)
    @DisplayName("财务应付->财务应收->清理（结算记录生成凭证后反审核）")
    @Test
    public void ApFinUnitTest_002() throws InterruptedException {
        //创建收付协同--财务应付
        FinApBillDataVO finApBillDataVO = FinApBillTestDataProvider.structureFinApCoordinationHeadVo("AP016_006_apfin_2", true, false);
        List<FinApBillDataDetailVO> finApBillDataDetailVOS = FinApBillTestDataProvider.structureFinApDataDetailVO(true, false);
        DynamicObject finApBill = FinApBillTestDataProvider.buildByPriceAndQuantity(finApBillDataVO, finApBillDataDetailVOS);
        long finApBillId = finApBill.getLong("id");
        Thread.sleep(10000);
        //获取生成的应收单
        QFilter filter = new QFilter("sourcebilltype", "=", "ap_finapbill");
        filter.and(new QFilter("sourcebillid", "=", String.valueOf(finApBillId)));
        DynamicObject finArBill = QueryServiceHelper.queryOne( "ar_finarbill", "id", new QFilter[]{filter});
        long finArBillId = finArBill.getLong("id");
        //应收单 提交->审核
        OperateOption option = OperateOption.create();
        OperationServiceHelper.executeOperate("submit", "ar_finarbill", new Long[]{finArBillId}, option);
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Long[]{finArBillId}, option);
        //应付单推送清理单
        DynamicObject[] liquidateBills = LiquidateBillTestHelper.fullPushLiquidateBill("ap_finapbill", Collections.singletonList(finApBillId), "C", false);
        long liquidateBillId = liquidateBills[0].getLong("id");
        
        //结算记录生成凭证
        DynamicObject[] records = SettleRecordTestHelper.loadData(new Long[]{finApBillId}, new Long[]{liquidateBillId}, false);
        // Flags the settlement records as already carrying a voucher, which is the condition under
        // which the liquidation unaudit below must be refused.
        SettleRecordTestHelper.setIsVoucherToTrue(records);

        // 清理单反审核
        option = OperateOption.create();
        OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", "ap_liquidation", new Long[]{liquidateBillId}, option);
        // The rejected unaudit must leave everything as it was after the push, so the three checks
        // that follow repeat those made right after pushing in step 1.
        assertEquals("反审核自动失败", false, unaudit.isSuccess());

        FinApBillTestChecker.validateFinishApFin(finApBillId, true,false);
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{finApBillId}, new Long[]{liquidateBillId}, false);
        validateLiquidateBillIssettledAndBillstatus(liquidateBillId, true, "C");

    }

    /**
     * Reloads the liquidation bill and asserts its issettled header flag and billstatus. The flag
     * is compared with Boolean.TRUE or Boolean.FALSE by equals, so a null flag fails in both
     * branches.
     */
    private void validateLiquidateBillIssettledAndBillstatus(long liquidateBillId, boolean isSettled, String billstatus) {
        DynamicObject liquidateBill = BusinessDataServiceHelper.loadSingle(liquidateBillId, "ap_liquidation");
        if (isSettled) {
            assertEquals("清理单表头<是否已结算>应为TRUE", Boolean.TRUE, liquidateBill.get("issettled"));
        } else {
            assertEquals("清理单表头<是否已结算>应为FALSE", Boolean.FALSE, liquidateBill.get("issettled"));
        }
        assertEquals("清理单单据状态异常", billstatus, liquidateBill.getString("billstatus"));
    }

    @TestMethod(3)
    @DisplayName("费用财务应付->财务应收->清理")
    @Test
    public void ApFinUnitTest_003() throws InterruptedException {
        //创建收付协同--财务应付
        FinApBillDataVO finApBillDataVO = FinApBillTestDataProvider.structureFinApCoordinationHeadVo("AP016_007_apfin_2", true, true);
        List<FinApBillDataDetailVO> finApBillDataDetailVOS = FinApBillTestDataProvider.structureFinApDataDetailVO(true, false);
        DynamicObject finApBill = FinApBillTestDataProvider.buildBySaleFeePriceAndQuantity(finApBillDataVO, finApBillDataDetailVOS);
        long finApBillId = finApBill.getLong("id");
        Thread.sleep(10000);
        //获取生成的应收单
        QFilter filter = new QFilter("sourcebilltype", "=", "ap_finapbill");
        filter.and(new QFilter("sourcebillid", "=", String.valueOf(finApBillId)));
        // The sale-fee payable yields two receivables, so the filter is narrowed to the
        // arfin_salefee_BT_S type to pick the one that gets submitted and liquidated.
        filter.and(new QFilter("billtype.number", "=", "arfin_salefee_BT_S"));

        DynamicObject finArBill = QueryServiceHelper.queryOne( "ar_finarbill", "id", new QFilter[]{filter});
        long finArBillId = finArBill.getLong("id");
        //费用代垫流程
        QFilter feeFilter = new QFilter("sourcebilltype", "=", "ap_finapbill");
        feeFilter.and(new QFilter("sourcebillid", "=", String.valueOf(finApBillId)));
        feeFilter.and(new QFilter("billtype.number", "=", "arfin_other_BT_S"));
        boolean exists = QueryServiceHelper.exists( "ar_finarbill", new QFilter[]{feeFilter});
        assertEquals("收付代垫自动生成其他应收单", true, exists);

        //应收单 提交->审核
        OperateOption option = OperateOption.create();
        // Unlike steps 1 and 2, this step asserts each operation result through
        // OperationHelper.assertResult, so a refused submit or audit stops the test here.
        OperationResult arSubResult = OperationServiceHelper.executeOperate("submit", "ar_finarbill", new Long[]{finArBillId}, option);
        OperationHelper.assertResult(arSubResult);
        OperationResult arAuditResult = OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Long[]{finArBillId}, option);
        OperationHelper.assertResult(arAuditResult);

        //应付单推送清理单
        DynamicObject[] liquidateBills = LiquidateBillTestHelper.fullPushLiquidateBill("ap_finapbill", Collections.singletonList(finApBillId), "C",false);
        long liquidateBillId = liquidateBills[0].getLong("id");
        FinApBillTestChecker.validateFinishApFin(finApBillId, true,false);
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{finApBillId}, new Long[]{liquidateBillId}, false);
        validateLiquidateBillIssettledAndBillstatus(liquidateBillId, true, "C");

        //清理单反审核
        option = OperateOption.create();
        OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", "ap_liquidation", new Long[]{liquidateBillId}, option);
        assertInvokeOperation(unaudit);

        validateLiquidateBillIssettledAndBillstatus(liquidateBillId, false, "B");
        SettleRecordTestChecker.checkNotExist(new Long[]{finApBillId}, new Long[]{liquidateBillId}, false);

        //清理单作废
        OperationServiceHelper.executeOperate("invalid", "ap_liquidation", new Long[]{liquidateBillId}, option);

        validateLiquidateBillIssettledAndBillstatus(liquidateBillId, false, "D");
        FinApBillTestChecker.validateFinishApFin(finApBillId, false,false);

        // Finds the receivable's own liquidation bill through its entry's sourcebillid and
        // invalidates it before the receivable is unaudited.
        DynamicObject arLi = QueryServiceHelper.queryOne( "ar_liquidation", "id", new QFilter[]{new QFilter("entryentity.sourcebillid","=",finArBillId)});
        OperationServiceHelper.executeOperate("invalid", "ar_liquidation", new Long[]{arLi.getLong("id")}, option);

        //反审核
        OperationResult arUnAudit = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", new Long[]{finArBillId}, option);
        OperationHelper.assertResult(arUnAudit);

        OperationResult apUnAudit = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{finApBillId}, option);
        OperationHelper.assertResult(apUnAudit);

        // Deleting the payable ends the flow; its success is asserted like the operations above.
        OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "ap_finapbill", new Long[]{finApBillId}, option);
        OperationHelper.assertResult(deleteResult);
        assertEquals(true, true);
    }


}
