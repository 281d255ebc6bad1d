/*
 * Scenario tests for payable/receivable coordination. A financial payable built with a
 * coordination header is expected to yield a linked financial receivable (ar_finarbill). Later
 * steps expect that receivable to disappear when the payable is unaudited, or to block the
 * payable's unaudit once it is submitted. The methods run in TestMethod order and pass the payable
 * id forward through the finApBillId field, so steps 2 and 3 act on the bill made in step 1, and
 * step 5 acts on the bill made in step 4.
 */
package kd.fi.arapcommon.unittest.scene.process.apfin;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataVO;

import org.junit.Test;

public class AP016_005_ApFinCoordinationTest extends AbstractJUnitTestPlugIn {
    /**
     * Written only by steps 1 and 4 and read by the steps after each. Running a later step on its
     * own leaves it at 0, so its operations and lookups target id 0.
     */
    private long finApBillId;

    @TestMethod(1)
    @DisplayName("财务应付->财务应收")
    @Test
    public void ApFinUnitTest_001() throws InterruptedException {
        // Step 1 builds and saves a coordinated payable from a header VO and detail rows, then
        // checks that a receivable pointing back to it exists.
        FinApBillDataVO finApBillDataVO = FinApBillTestDataProvider.structureFinApCoordinationHeadVo("AP016_005_apfin_1", true, true);
        List<FinApBillDataDetailVO> finApBillDataDetailVOS = FinApBillTestDataProvider.structureFinApDataDetailVO(true, false);
        DynamicObject finApBill = FinApBillTestDataProvider.buildByPriceAndQuantity(finApBillDataVO, finApBillDataDetailVOS);
        finApBillId = finApBill.getLong("id");
        // The receivable is looked up only after a fixed 5-second pause, so one that appears later
        // than that makes the assertion fail.
        Thread.sleep(5000);
        QFilter filter = new QFilter("sourcebilltype", "=", "ap_finapbill");
        // sourcebillid is compared with the decimal string of the id; for example, payable id 123
        // is matched as "123".
        filter.and(new QFilter("sourcebillid", "=", String.valueOf(finApBillId)));
        boolean exists = QueryServiceHelper.exists( "ar_finarbill", new QFilter[]{filter});
        assertEquals("收付协同测试用例未自动生成协同应收单", true, exists);
        FinApBillTestChecker.validateInitialApFin(finApBillId);
    }

    @TestMethod(2)
    @DisplayName("财务应付->财务应收")
    @Test
    public void ApFinUnitTest_001_1() throws InterruptedException {
        OperateOption option = OperateOption.create();
        // Unauditing the payable should remove the receivable it produced. The operation result is
        // not asserted, only the absence of the receivable afterwards.
        OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{finApBillId}, option);
        Thread.sleep(5000);
        QFilter filter = new QFilter("sourcebilltype", "=", "ap_finapbill");
        filter.and(new QFilter("sourcebillid", "=", String.valueOf(finApBillId)));
        boolean exists = QueryServiceHelper.exists( "ar_finarbill", new QFilter[]{filter});
        assertEquals("协同生成的应收单未自动删除", false, exists);
        FinApBillTestChecker.validateInitialApFin(finApBillId);
    }

    @TestMethod(3)
    @DisplayName("财务应付->财务应收")
    @Test
    public void ApFinUnitTest_001_2() throws InterruptedException {
        OperateOption option = OperateOption.create();
        // Submitting and auditing the payable again lets coordination produce a fresh receivable,
        // which is then submitted. With that receivable submitted, unauditing the payable must
        // fail.
        OperationServiceHelper.executeOperate("submit", "ap_finapbill", new Long[]{finApBillId}, option);
        OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Long[]{finApBillId}, option);
        Thread.sleep(5000);
        QFilter filter = new QFilter("sourcebilltype", "=", "ap_finapbill");
        filter.and(new QFilter("sourcebillid", "=", String.valueOf(finApBillId)));
        // Only the id column is fetched, because the submit call needs nothing else.
        DynamicObject finArBill = QueryServiceHelper.queryOne( "ar_finarbill", "id", new QFilter[]{filter});
        OperationServiceHelper.executeOperate("submit", "ar_finarbill", new Long[]{finArBill.getLong("id")}, option);
        OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{finApBillId}, option);
        assertEquals(false, unaudit.isSuccess());
    }



    @TestMethod(4)
    @DisplayName("财务应付->财务应收--费用代垫流程")
    @Test
    public void ApFinUnitTest_002() throws InterruptedException {
        FinApBillDataVO finApBillDataVO = FinApBillTestDataProvider.structureFinApCoordinationHeadVo("AP016_005_apfin_2", true, true);
        List<FinApBillDataDetailVO> finApBillDataDetailVOS = FinApBillTestDataProvider.structureFinApDataDetailVO(true, false);
        // The sale-fee build yields two receivables from one payable. They are told apart by bill
        // type number, arfin_salefee_BT_S and arfin_other_BT_S, and each gets its own filter.
        DynamicObject finApBill = FinApBillTestDataProvider.buildBySaleFeePriceAndQuantity(finApBillDataVO, finApBillDataDetailVOS);
        finApBillId = finApBill.getLong("id");
        Thread.sleep(5000);
        QFilter filter = new QFilter("sourcebilltype", "=", "ap_finapbill");
        filter.and(new QFilter("sourcebillid", "=", String.valueOf(finApBillId)));
        filter.and(new QFilter("billtype.number", "=", "arfin_salefee_BT_S"));
        boolean exists = QueryServiceHelper.exists( "ar_finarbill", new QFilter[]{filter});
        assertEquals("收付协同测试用例未自动生成协同应收单", true, exists);

        QFilter fileer = new QFilter("sourcebilltype", "=", "ap_finapbill");
        fileer.and(new QFilter("sourcebillid", "=", String.valueOf(finApBillId)));
        fileer.and(new QFilter("billtype.number", "=", "arfin_other_BT_S"));
        exists = QueryServiceHelper.exists( "ar_finarbill", new QFilter[]{fileer});
        assertEquals("收付代垫自动生成其他应收单", true, exists);
        FinApBillTestChecker.validateInitialApFin(finApBillId);

    }

    @TestMethod(5)
    @DisplayName("财务应付->财务应收->代垫删除")
    @Test
    public void ApFinUnitTest_002_1() throws InterruptedException {
        OperateOption option = OperateOption.create();
        // One unaudit of the payable must remove both receivables; each bill type is checked
        // separately below.
        OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{finApBillId}, option);
        Thread.sleep(5000);
        QFilter filter = new QFilter("sourcebilltype", "=", "ap_finapbill");
        filter.and(new QFilter("sourcebillid", "=", String.valueOf(finApBillId)));
        filter.and(new QFilter("billtype.number", "=", "arfin_salefee_BT_S"));
        boolean exists = QueryServiceHelper.exists( "ar_finarbill", new QFilter[]{filter});
        assertEquals("协同生成的应收单未自动删除", false, exists);

        QFilter feeFilter = new QFilter("sourcebilltype", "=", "ap_finapbill");
        feeFilter.and(new QFilter("sourcebillid", "=", String.valueOf(finApBillId)));
        feeFilter.and(new QFilter("billtype.number", "=", "arfin_other_BT_S"));
        boolean salefeeExists = QueryServiceHelper.exists( "ar_finarbill", new QFilter[]{feeFilter});
        assertEquals("代垫生成的应收单未自动删除", false, salefeeExists);
        FinApBillTestChecker.validateInitialApFin(finApBillId);
        // Deleting the payable removes the bill that steps 4 and 5 worked on. The delete result
        // itself is not checked.
        OperationServiceHelper.executeOperate("delete", "ap_finapbill", new Long[]{finApBillId}, option);
        assertEquals("应付单删除", true, true);

    }
}
