/*
 * Integration test for a return and re-invoice flow on one blue purchase inbound bill. The bill is
 * pushed to a financial payable and then fully pushed to a red inbound bill; the red bill is
 * pushed to a red financial payable, and finally both payables are unaudited in one call. Between
 * steps the test waits 30 seconds and reloads bills from the database before running the checkers,
 * so assertions read stored state. initData deletes the two payables and the verification records
 * carrying this test's numbers, but not the inbound bills. Checker calls take either an entry row,
 * or a bill plus a row index as the last argument.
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PurInBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.VerifyRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.PurInBillDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;

import org.junit.Test;

/**
 * 采购入库开票中的退货重新开票场景用例
 */
public class AP020_020_PurIn2Red2FinTest extends AbstractJUnitTestPlugIn {

    /**
     * Runs before the test method; both payable numbers are deleted with one "in" filter, and
     * verification records are deleted by the blue bill's number.
     */
    @Override
    public void initData() {
        super.initData();

        // 删除财务应付单
        List<String> deleteFinAps = Arrays.asList("AP020_020_finApBill_1", "AP020_020_finApBill_2");
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});

        // 删除核销记录
        DeleteServiceHelper.delete("ap_verifyrecord", new QFilter[]{new QFilter("billno", "in", Collections.singletonList("AP020_020_purInBill_1"))});
    }

    /**
     * 功能点：
     * 1. 当月到货、当月开票，生成财务应付单并审核
     * 2. 下推生成红字采购入库单
     * 3. 红字采购入库单下推生成红字应付单并审核
     * 4. 财务应付单整单退回
     */
    @TestMethod(1)
    @DisplayName("（红蓝核销=是）当月到货、当月开票、次月退库、退库再开票")
    @Test
    public void PruIn2Red2FinTest_1() throws InterruptedException {
        // 1. 当月到货、当月开票
        DynamicObject purInBillOne = PurInBillDataTestProvider.createPurInBill(true, true, "AP020_020_purInBill_1");
        // The blue bill's id is the source for both the financial payable push and the red inbound
        // push.
        long purInBillOneId = purInBillOne.getLong("id");

        // 2. 生成财务应付单
        DynamicObject[] finApBills = FinApBillTestHelper.pushFinApBill(BigDecimal.valueOf(999999), "im_purinbill", Collections.singletonList(purInBillOneId), "AP020_020_finApBill_1");
        // Waits for background processing from the payable push before the verification checks
        // read the stored bills.
        Thread.sleep(30000);

        // Only the first payable from the push is tracked; its id is reused for the later
        // verification check and the final unaudit.
        long finApBillId = finApBills[0].getLong("id");

        // 3.核销记录校验
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        FinApBillTestChecker.validateFinishApFin(finApBillId, false, true);

        // 第一行分录
        DynamicObjectCollection entrys = finApBill.getDynamicObjectCollection("detailentry");
        // Row 0 expects 30 and row 1 expects 20 in the third value; their sum, 50, reappears as
        // the header value checked after the unaudit.
        FinApBillTestChecker.validateApFinDetailVerifyData(entrys.get(0), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0), BigDecimal.valueOf(30), BigDecimal.valueOf(0));

        // 第二行分录
        FinApBillTestChecker.validateApFinDetailVerifyData(entrys.get(1), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0), BigDecimal.valueOf(20), BigDecimal.valueOf(0));

        // 4. 校验采购入库单-核销状态
        // 1. 核销已核销数量= 0.5
        // 2. 核销未核销数量= 0.5
        // 3. 关联未核销数量= 0.5
        // 4. 关联生效数量= 0.5
        // 5. 已联价格核销-已核销数量= 0.5
        // 6. 已联价格核销-未核销数量= 0.5
        purInBillOne = BusinessDataServiceHelper.loadSingle(purInBillOneId, "im_purinbill");
        PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillOne, BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), 0);
        // 第二行分录
        PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillOne, BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), 1);

        // 5. 下推生成红字入库单
        DynamicObject[] redPurInBills = PurInBillTestHelper.fullPushPruInBill("im_purinbill", Collections.singletonList(purInBillOneId), "AP020_020_purInBill_2");
        Thread.sleep(30000);

        // The red bill's id is taken straight from the push result; the full push is expected to
        // leave each blue row with 1 returned and 0 still linked for return.
        long redPurInBillId = redPurInBills[0].getLong("id");
        // 6. 校验采购入库单-退货状态
        // 1. 已退货数量= 1
        // 2. 已退货基本数量= 1
        // 3. 关联未退退货数量= 0
        // 4. 关联未退基本退货数量= 0
        purInBillOne = BusinessDataServiceHelper.loadSingle(purInBillOneId, "im_purinbill");
        entrys = purInBillOne.getDynamicObjectCollection("billentry");
        PurInBillTestChecker.validateRetrunreQty(entrys.get(0), BigDecimal.ONE, BigDecimal.ONE, BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        PurInBillTestChecker.validateRetrunreQty(entrys.get(1), BigDecimal.ONE, BigDecimal.ONE, BigDecimal.valueOf(0), BigDecimal.valueOf(0));

        // 采购入库单-红字入库单核销关系校验
        VerifyRecordTestChecker.checkVerifyRecordExists(purInBillOneId, redPurInBillId, false, true);

        // 7. 红字入库单生成红字财务应付单
        DynamicObject[] redFinApBills = FinApBillTestHelper.pushFinApBill(BigDecimal.valueOf(999999), "im_purinbill", Collections.singletonList(redPurInBills[0].getLong("id")), "AP020_020_finApBill_2");
        Thread.sleep(30000);

        // The red payable comes from the red inbound bill through the same source type,
        // im_purinbill, as the blue payable; its id is unaudited together with the blue one
        // further down.
        long redFinApBillId = redFinApBills[0].getLong("id");

        // 8. 校验原始应付单核销信息
        FinApBillTestChecker.validateFinishApFin(finApBillId, false, true);

        // 校验红字采购入库单-核销状态
        // 第一行分录
        // 1. 核销已核销数量= -0.75
        // 2. 核销未核销数量= -0.75
        // 3. 关联未核销数量= -0.25
        // 4. 关联生效数量= -0.25
        // 5. 已联价格核销-已核销数量= -0.25
        // 6. 已联价格核销-未核销数量= -0.25
        DynamicObject purInRedBill = BusinessDataServiceHelper.loadSingle(redPurInBillId, "im_purinbill");
        // With the red payable in place, each red row is expected at -0.75 for both verify
        // quantities and -0.25 for the two linked quantities and the two linked-price quantities.
        PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInRedBill, BigDecimal.valueOf(-0.75), BigDecimal.valueOf(-0.75), BigDecimal.valueOf(-0.25), BigDecimal.valueOf(-0.25), BigDecimal.valueOf(-0.25), BigDecimal.valueOf(-0.25), 0);

        // 第二行分录，数量同上
        PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInRedBill, BigDecimal.valueOf(-0.75), BigDecimal.valueOf(-0.75), BigDecimal.valueOf(-0.25), BigDecimal.valueOf(-0.25), BigDecimal.valueOf(-0.25), BigDecimal.valueOf(-0.25), 1);

        // 9. 财务应付单整单退回（原始单+红字单）
        Thread.sleep(30000);
        // Both payables are unaudited in one operation call; the waits before and after give
        // background processing time before the reloads.
        OperationResult result = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Object[]{finApBillId, redFinApBillId}, OperateOption.create());
        assertInvokeOperation(result);
        Thread.sleep(30000);

        // 校验原始应付单核销信息
        // 结算状态：未结算
        finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        // The header value of 50 equals the 30 and 20 detail values checked on the two rows at the
        // start.
        FinApBillTestChecker.validateApFinHeadVerifyData(finApBill, "10", BigDecimal.valueOf(50));
        FinApBillTestChecker.validateApFinHeadSettleStatus(finApBill, "unsettle");

        // 校验采购入库单、核销状态
        // 第一行分录
        // 1. 核销已核销数量=核销未核销数量=关联未核销数量=关联生效数量=0.5
        // 2. 已联价格核销-已核销数量=已联价格核销-未核销数量= 0
        purInBillOne = BusinessDataServiceHelper.loadSingle(purInBillOneId, "im_purinbill");
        // Unauditing leaves the blue rows at 0.5 in the four verify and linked quantities but
        // drops both linked-price quantities from 0.5 to 0.
        PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillOne, BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0), BigDecimal.valueOf(0), 0);

        // 第二行分录
        //	1. 核销已核销数量=核销未核销数量=关联未核销数量=关联生效数量= 0.5
        //	2. 已联价格核销-已核销数量=已联价格核销-未核销数量= 0
        PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillOne, BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0.5), BigDecimal.valueOf(0), BigDecimal.valueOf(0), 1);

        // 校验红字采购入库单、核销状态
        // 第一行分录
        // 1. 核销已核销数量= -0.5
        // 2. 核销未核销数量= -0.5
        // 3. 关联未核销数量= -0.5
        // 4. 关联生效数量= -0.5
        // 5. 已联价格核销-已核销数量= 0
        // 6. 已联价格核销-未核销数量= 0
        purInRedBill = BusinessDataServiceHelper.loadSingle(redPurInBillId, "im_purinbill");
        // Red rows move from -0.75 and -0.25 to -0.5 in all four verify and linked quantities, and
        // both linked-price quantities return to 0.
        PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInRedBill, BigDecimal.valueOf(-0.5), BigDecimal.valueOf(-0.5), BigDecimal.valueOf(-0.5), BigDecimal.valueOf(-0.5), BigDecimal.valueOf(0), BigDecimal.valueOf(0), 0);

        // 第二行分录
        //	1. 核销已核销数量= -0.5
        //	2. 核销未核销数量= -0.5
        //	3. 关联未核销数量= -0.5
        //	4. 关联生效数量= -0.5
        //	5. 已联价格核销-已核销数量= 0
        //	6. 已联价格核销-未核销数量= 0
        PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInRedBill, BigDecimal.valueOf(-0.5), BigDecimal.valueOf(-0.5), BigDecimal.valueOf(-0.5), BigDecimal.valueOf(-0.5), BigDecimal.valueOf(0), BigDecimal.valueOf(0), 1);

        // 校验红字应付单核销信息
        // 结算状态：未结算
        DynamicObject redFinApBill = BusinessDataServiceHelper.loadSingle(redFinApBillId, "ap_finapbill");
        // The red payable's header value is expected at -25, half of the blue payable's 50 with
        // the opposite sign, and it must also be unsettled.
        FinApBillTestChecker.validateApFinHeadVerifyData(redFinApBill, "10", BigDecimal.valueOf(-25));
        FinApBillTestChecker.validateApFinHeadSettleStatus(redFinApBill, "unsettle");
    }

}
