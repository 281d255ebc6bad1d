/*
 * Integration test for a purchase inbound flow: two blue inbound bills are created, pushed down to
 * red inbound bills, and the red bills are audited. The blue bills are then pushed to a business
 * payable, and on to a financial payable that is later unaudited. After each step the test sleeps
 * 30 seconds and reloads bills from the database before checking, so every assertion reads stored
 * state rather than the objects a helper returned. initData deletes the payables and verification
 * records carrying this test's bill numbers, but not the inbound bills. Checker calls take either
 * an entry row, or a bill plus a row index as the last argument.
 */
package kd.fi.arapcommon.unittest.scene.process.purin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PurInBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.VerifyRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurInBillDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;

import org.junit.Test;

/**
 * 采购入库生成红字入库单，并财务核销
 *
 */
public class AP020_019_PurIn2Red2FinTest extends AbstractJUnitTestPlugIn {

    /**
     * Runs before the test method and deletes by bill number through an "in" filter, so each list
     * may hold several numbers and any number with no matching bill is just not matched.
     */
    @Override
    public void initData() {
        super.initData();

        // 删除业务应付单
        List<String> deleteBusAps = Collections.singletonList("AP020_019_busApBill_1");
        // The business payable number here is the one passed to fullPushBusApBill in the test
        // below.
        DeleteServiceHelper.delete("ap_busbill", new QFilter[]{new QFilter("billno", "in", deleteBusAps)});

        // 删除财务应付单
        List<String> deleteFinAps = Collections.singletonList("AP020_019_finApBill_1");
        // The financial payable number matches the one passed to fullPushFinApBill below.
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});

        // 删除核销记录
        DeleteServiceHelper.delete("ap_verifyrecord", new QFilter[]{new QFilter("billno", "in", Arrays.asList("AP020_019_purInBill_1", "AP020_019_purInBill_2"))});
    }

    /**
     * 功能点：
     * 1. 生成红字入库单
     * 1.1 当月到货、当月退货、最后开票
     * 2. 红字入库单审核
     * 3. 下推生成业务应付单
     * 4. 生成财务应付单，进行核销和反核销
     */
    @TestMethod(1)
    @DisplayName("（红蓝核销=是）当月到货、当月退货、最后开票")
    @Test
    public void PruIn2Red2FinTest_1() throws InterruptedException {
        // 1. 生成采购入库单，并生成红字入库单
        DynamicObject purInBillOne = PurInBillDataTestProvider.createPurInBill(true, false, "AP020_019_purInBill_1");
        // The two blue bills differ only in the first flag passed to the provider; each gets its
        // own fixed bill number.
        DynamicObject purInBillTwo = PurInBillDataTestProvider.createPurInBill(false, false, "AP020_019_purInBill_2");

        long purInBillOneId = purInBillOne.getLong("id");
        long purInBillTwoId = purInBillTwo.getLong("id");

        // Both blue ids go into one push, and the red bills come back as an array that stays
        // unaudited until the status change and audit further down.
        DynamicObject[] redPurInBills = PurInBillTestHelper.pushPruInBill("im_purinbill", Arrays.asList(purInBillOneId, purInBillTwoId), "AP020_019_purInBill_3", Boolean.TRUE, "A");

        // Gives background processing from the push 30 seconds, because the lookups that follow
        // read the database rather than the returned array.
        Thread.sleep(30000);

        // 2. 按源单查询下推生成的红字入库单
        long purInRedBillOneId = QueryServiceHelper.queryOne("im_purinbill", "id",
                new QFilter[]{new QFilter("billentry.srcbillid", "=", purInBillOneId)}).getLong("id");
        // Each red bill is found through billentry.srcbillid, so red bill one is the one whose
        // entries point to blue bill one; queryOne reads a single row per blue bill.
        long purInRedBillTwoId = QueryServiceHelper.queryOne("im_purinbill", "id",
                new QFilter[]{new QFilter("billentry.srcbillid", "=", purInBillTwoId)}).getLong("id");

        DynamicObject purInRedBillOne = BusinessDataServiceHelper.loadSingle(purInRedBillOneId, "im_purinbill");
        DynamicObject purInRedBillTwo = BusinessDataServiceHelper.loadSingle(purInRedBillTwoId, "im_purinbill");
        // The blue bills are reloaded because the objects from the provider were read before the
        // push.
        purInBillOne = BusinessDataServiceHelper.loadSingle(purInBillOneId, "im_purinbill");
        purInBillTwo = BusinessDataServiceHelper.loadSingle(purInBillTwoId, "im_purinbill");

        // 校验蓝色采购入库单的退货数量、退货基本数量
        DynamicObjectCollection entrys = purInBillOne.getDynamicObjectCollection("billentry");
        // Before the red bills are audited, every returned quantity is expected to be zero on both
        // rows of both blue and red bills; the 0.5 values only appear after the audit below.
        PurInBillTestChecker.validateReturnqtyAndReturnbaseqty(entrys.get(0), BigDecimal.ZERO, BigDecimal.ZERO);
        PurInBillTestChecker.validateReturnqtyAndReturnbaseqty(entrys.get(1), BigDecimal.ZERO, BigDecimal.ZERO);

        entrys = purInBillTwo.getDynamicObjectCollection("billentry");
        PurInBillTestChecker.validateReturnqtyAndReturnbaseqty(entrys.get(0), BigDecimal.ZERO, BigDecimal.ZERO);
        PurInBillTestChecker.validateReturnqtyAndReturnbaseqty(entrys.get(1), BigDecimal.ZERO, BigDecimal.ZERO);

        // 校验红色入库单的退货数量、退货基本数量
        entrys = purInRedBillOne.getDynamicObjectCollection("billentry");
        PurInBillTestChecker.validateReturnqtyAndReturnbaseqty(entrys.get(0), BigDecimal.ZERO, BigDecimal.ZERO);
        PurInBillTestChecker.validateReturnqtyAndReturnbaseqty(entrys.get(1), BigDecimal.ZERO, BigDecimal.ZERO);

        entrys = purInRedBillTwo.getDynamicObjectCollection("billentry");
        PurInBillTestChecker.validateReturnqtyAndReturnbaseqty(entrys.get(0), BigDecimal.ZERO, BigDecimal.ZERO);
        PurInBillTestChecker.validateReturnqtyAndReturnbaseqty(entrys.get(1), BigDecimal.ZERO, BigDecimal.ZERO);

        // 红字入库单提交审核
        Arrays.stream(redPurInBills).forEach(purBill -> {
            // The status is set on the in-memory red bills and saved first, so the audit operation
            // then runs on saved bills that carry the new status.
            purBill.set("billstatus", "B");
        });
        SaveServiceHelper.save(redPurInBills);
        OperationResult operationResult = OperationServiceHelper.executeOperate("audit", "im_purinbill", redPurInBills, OperateOption.create());
        OperationHelper.assertResult(operationResult);
        // 等待后台处理完成
        Thread.sleep(30000);

        // 校验采购入库单的退货数量、退货基本数量
        purInBillOne = BusinessDataServiceHelper.loadSingle(purInBillOneId, "im_purinbill");
        // Both bills are read again after the audit wait, because the return quantities checked
        // next are expected to have changed in storage.
        purInBillTwo = BusinessDataServiceHelper.loadSingle(purInBillTwoId, "im_purinbill");

        entrys = purInBillOne.getDynamicObjectCollection("billentry");
        // After the audit each blue row expects 0.5 returned and 0.5 linked unreturned, while each
        // red row below expects 0 returned and -0.5 linked unreturned: the same half quantity with
        // opposite sign.
        PurInBillTestChecker.validateRetrunreQty(entrys.get(0), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5));
        PurInBillTestChecker.validateRetrunreQty(entrys.get(1), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5));

        entrys = purInBillTwo.getDynamicObjectCollection("billentry");
        PurInBillTestChecker.validateRetrunreQty(entrys.get(0), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5));
        PurInBillTestChecker.validateRetrunreQty(entrys.get(1), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5));

        // 校验红色入库单的退货数量、退货基本数量
        purInRedBillOne = BusinessDataServiceHelper.loadSingle(purInRedBillOneId, "im_purinbill");
        purInRedBillTwo = BusinessDataServiceHelper.loadSingle(purInRedBillTwoId, "im_purinbill");

        entrys = purInRedBillOne.getDynamicObjectCollection("billentry");
        PurInBillTestChecker.validateRetrunreQty(entrys.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-0.5), BigDecimal.valueOf(-0.5));
        PurInBillTestChecker.validateRetrunreQty(entrys.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-0.5), BigDecimal.valueOf(-0.5));

        entrys = purInRedBillTwo.getDynamicObjectCollection("billentry");
        PurInBillTestChecker.validateRetrunreQty(entrys.get(0), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-0.5), BigDecimal.valueOf(-0.5));
        PurInBillTestChecker.validateRetrunreQty(entrys.get(1), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(-0.5), BigDecimal.valueOf(-0.5));

        // 采购入库单-红字入库单核销关系校验
        VerifyRecordTestChecker.checkVerifyRecordExists(purInBillOneId, purInRedBillOneId, false, true);
        // The pairs come from the srcbillid lookups, so each blue bill is checked only against the
        // red bill made from it.
        VerifyRecordTestChecker.checkVerifyRecordExists(purInBillTwoId, purInRedBillTwoId, false, true);

        // 2. 生成业务应付单、财务应付单
        DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill("im_purinbill", Arrays.asList(purInBillOneId, purInBillTwoId), "AP020_019_busApBill_1");
        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("ap_busbill", Collections.singletonList(busApBills[0].getLong("id")), "AP020_019_finApBill_1");

        Thread.sleep(30000);

        // 3.核销记录校验<起始单据：采购入库单>
        long finApBillId = finApBills[0].getLong("id");

        purInBillOne = BusinessDataServiceHelper.loadSingle(purInBillOneId, "im_purinbill");
        purInBillTwo = BusinessDataServiceHelper.loadSingle(purInBillTwoId, "im_purinbill");

        // 1. 核销已核销数量= 1
        // 2. 核销未核销数量= 1
        // 3. 关联未核销数量= 0
        // 4. 关联生效数量= 0
        // 5. 已联价格核销-已核销数量= 0.5
        // 6. 已联价格核销-未核销数量= 0.5
        PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillOne,
            BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO,
            BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), 0);
        // The int argument selects the entry row, so rows 0 and 1 of both blue bills are held to
        // the same six expected values.
        PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillOne,
            BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO,
            BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), 1);
        PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillTwo,
            BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO,
            BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), 0);
        PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillTwo,
            BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO,
            BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), 1);

        // 采购入库单-财务应付单核销关系校验
        VerifyRecordTestChecker.checkVerifyRecordExists(purInBillOneId, finApBillId, false, true);
        // Both blue bills are expected to have a verification record with the single financial
        // payable.
        VerifyRecordTestChecker.checkVerifyRecordExists(purInBillTwoId, finApBillId, false, true);

        // 校验财务应付单的核销标识
        FinApBillTestChecker.validateFinishApFin(finApBillId, false, true);

        // 财务应付单反审核
        Thread.sleep(30000);
        // The financial payable is unaudited by id after a further wait, and a second wait follows
        // before the bill is reloaded for the header checks.
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Object[]{finApBillId}, OperateOption.create());
        assertInvokeOperation(result);
        Thread.sleep(30000);

        // 校验财务应付单表头核销数据
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        // Header values are read from the reloaded bill rather than finApBills[0], since the
        // unaudit changed the stored record.
        FinApBillTestChecker.validateApFinHeadVerifyData(finApBill, "10", BigDecimal.valueOf(100));
        // 结算状态：未结算
        FinApBillTestChecker.validateApFinHeadSettleStatus(finApBill, "unsettle");

        // 核销已核销数量= 0.5
        // 核销未核销数量= 0.5
        // 关联未核销数量= 0.5
        // 关联生效数量= 0.5
        // 5. 已联价格核销-已核销数量= 0
        // 6. 已联价格核销-未核销数量= 0
        purInBillOne = BusinessDataServiceHelper.loadSingle(purInBillOneId, "im_purinbill");
        purInBillTwo = BusinessDataServiceHelper.loadSingle(purInBillTwoId, "im_purinbill");

        // Unauditing moves each row from 1, 1, 0, 0, 0.5, 0.5 to 0.5 for the four verify and
        // linked quantities and 0 for both linked-price quantities, on both rows of both blue
        // bills.
        PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillOne,
            BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5),
            BigDecimal.ZERO, BigDecimal.ZERO, 0);
        PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillOne,
            BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5),
            BigDecimal.ZERO, BigDecimal.ZERO, 1);
        PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillTwo,
            BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5),
            BigDecimal.ZERO, BigDecimal.ZERO, 0);
        PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillTwo,
            BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5),
            BigDecimal.ZERO, BigDecimal.ZERO, 1);
    }
}
