/*
 * Runs one end-to-end scenario for purchase-in bills linked to payables. Two blue purchase-in
 * bills are created and pushed together to one estimated payable. They are then returned through
 * red purchase-in bills that get audited, and finally invoiced through a payable pushed from that
 * estimated payable. initData clears bills and verify records left by earlier runs, keyed by the
 * fixed bill numbers the test reuses. Each stage acts through service helpers, pauses 30 seconds,
 * reloads bills by id and checks quantities, verify records or payable status, so the stages only
 * make sense in this order.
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
 * @Description：采购入库单参与应付环节
 */
public class AP020_018_PurIn2Red2FinTest extends AbstractJUnitTestPlugIn {
	/**
	 * 测试数据初始化
	 */
	@Override
	public void initData() {
		super.initData();
		// 删除暂估应付单
		List<String> deleteBusAps = Collections.singletonList("AP020_018_busApBill_1");
		// Clearing by fixed bill number lets the scenario run again, since the same numbers are
		// passed when the bills are recreated below.
		DeleteServiceHelper.delete("ap_busbill", new QFilter[]{new QFilter("billno", "in", deleteBusAps)});
		// 删除应付单
		List<String> deleteFinAps = Collections.singletonList("AP020_018_finApBill_1");
		DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinAps)});
		// 删除核销记录
		DeleteServiceHelper.delete("ap_verifyrecord", new QFilter[]{new QFilter("billno", "in", Arrays.asList("AP020_018_purInBill_1", "AP020_018_purInBill_2"))});
	}

	/**
	 * Declared to throw InterruptedException only because of the Thread.sleep pauses between
	 * stages.
	 */
	@Test
	@TestMethod(1)
	@DisplayName("\uff08\u7ea2\u84dd\u6838\u9500=\u662f\uff09\u5f53\u6708\u5230\u8d27\u3001\u6b21\u6708\u9000\u8d27\u3001\u6700\u540e\u5f00\u7968")
	public void PruIn2Red2FinTest_1() throws InterruptedException {
		// 1，采购入库参与应付环节（红蓝核销=是）
		DynamicObject purInBillOne = PurInBillDataTestProvider.createPurInBill(true, false, "AP020_018_purInBill_1");
		// The second bill differs from the first only in the first flag passed (false instead of
		// true), yet every later assertion expects identical values for both.
		DynamicObject purInBillTwo = PurInBillDataTestProvider.createPurInBill(false, false, "AP020_018_purInBill_2");
		long purInBillOneId = purInBillOne.getLong("id");
		long purInBillTwoId = purInBillTwo.getLong("id");
		// 采购入库单下推暂估应付单
		DynamicObject[] busApBills = BusBillTestHelper.fullPushBusApBill("im_purinbill", Arrays.asList(purInBillOneId, purInBillTwoId), "AP020_018_busApBill_1");
		// Pauses 30 seconds before the reloads below; every later stage repeats this pause between
		// acting and reloading.
		Thread.sleep(30 * 1000L);
		// Reloaded by id so the header flag checked next is read from storage rather than from the
		// object returned at creation.
		purInBillOne = BusinessDataServiceHelper.loadSingle(purInBillOneId, "im_purinbill");
		purInBillTwo = BusinessDataServiceHelper.loadSingle(purInBillTwoId, "im_purinbill");
		assertEquals("\u91c7\u8d2d\u5165\u5e93\u5355\u8868\u5934\u672a\u751f\u6210\u6682\u4f30\u5e94\u4ed8\u5355\u5b57\u6bb5", Boolean.TRUE, purInBillOne.get("hasapbusbill"));
		assertEquals("\u91c7\u8d2d\u5165\u5e93\u5355\u8868\u5934\u672a\u751f\u6210\u6682\u4f30\u5e94\u4ed8\u5355\u5b57\u6bb5", Boolean.TRUE, purInBillTwo.get("hasapbusbill"));
		// 2，次月退货 (下推红字采购入库单)
		DynamicObject[] redPurInBills = PurInBillTestHelper.pushPruInBill("im_purinbill", Arrays.asList(purInBillOneId, purInBillTwoId), "AP020_018_purInBill_3", true, "A");
		Thread.sleep(30 * 1000L);
		// 按源单id查询下推生成的红字采购入库单
		long purInRedBillOneId = QueryServiceHelper.queryOne("im_purinbill", "id", new QFilter[]{new QFilter("billentry.srcbillid", "=", purInBillOneId)}).getLong("id");
		long purInRedBillTwoId = QueryServiceHelper.queryOne("im_purinbill", "id", new QFilter[]{new QFilter("billentry.srcbillid", "=", purInBillTwoId)}).getLong("id");
		DynamicObject purInRedBillOne = BusinessDataServiceHelper.loadSingle(purInRedBillOneId, "im_purinbill");
		DynamicObject purInRedBillTwo = BusinessDataServiceHelper.loadSingle(purInRedBillTwoId, "im_purinbill");
		purInBillOne = BusinessDataServiceHelper.loadSingle(purInBillOneId, "im_purinbill");
		purInBillTwo = BusinessDataServiceHelper.loadSingle(purInBillTwoId, "im_purinbill");
		// 3，校验下推后数据关联数量,0，0
		DynamicObjectCollection entrys = purInBillOne.getDynamicObjectCollection("billentry");
		// Before the red bills are audited, rows 0 and 1 of all four bills still show zero for
		// both return quantities.
		PurInBillTestChecker.validateReturnqtyAndReturnbaseqty(entrys.get(0), BigDecimal.ZERO, BigDecimal.ZERO);
		PurInBillTestChecker.validateReturnqtyAndReturnbaseqty(entrys.get(1), BigDecimal.ZERO, BigDecimal.ZERO);
		entrys = purInBillTwo.getDynamicObjectCollection("billentry");
		PurInBillTestChecker.validateReturnqtyAndReturnbaseqty(entrys.get(0), BigDecimal.ZERO, BigDecimal.ZERO);
		PurInBillTestChecker.validateReturnqtyAndReturnbaseqty(entrys.get(1), BigDecimal.ZERO, BigDecimal.ZERO);
		entrys = purInRedBillOne.getDynamicObjectCollection("billentry");
		PurInBillTestChecker.validateReturnqtyAndReturnbaseqty(entrys.get(0), BigDecimal.ZERO, BigDecimal.ZERO);
		PurInBillTestChecker.validateReturnqtyAndReturnbaseqty(entrys.get(1), BigDecimal.ZERO, BigDecimal.ZERO);
		entrys = purInRedBillTwo.getDynamicObjectCollection("billentry");
		PurInBillTestChecker.validateReturnqtyAndReturnbaseqty(entrys.get(0), BigDecimal.ZERO, BigDecimal.ZERO);
		PurInBillTestChecker.validateReturnqtyAndReturnbaseqty(entrys.get(1), BigDecimal.ZERO, BigDecimal.ZERO);
		// 4，红蓝核销参与核销操作
		Arrays.stream(redPurInBills).forEach(purBill -> purBill.set("billstatus", "B"));
		SaveServiceHelper.save(redPurInBills);
		OperationResult audit = OperationServiceHelper.executeOperate("audit", "im_purinbill", redPurInBills, OperateOption.create());
		OperationHelper.assertResult(audit);
		Thread.sleep(30 * 1000L);
		// 5，校验数据：
		//所有行的可结算数量= 1 - 0.5 =0.5，
		//可结算基本数量= 1 - 0.5 =0.5
		//核销数量-0.5，核销基本数量-0.5
		purInBillOne = BusinessDataServiceHelper.loadSingle(purInBillOneId, "im_purinbill");
		purInBillTwo = BusinessDataServiceHelper.loadSingle(purInBillTwoId, "im_purinbill");
		entrys = purInBillOne.getDynamicObjectCollection("billentry");
		// The same four 0.5 values are expected on rows 0 and 1 of both blue bills, so the return
		// is spread evenly over every row.
		PurInBillTestChecker.validateRetrunreQty(entrys.get(0), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"));
		PurInBillTestChecker.validateRetrunreQty(entrys.get(1), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"));
		entrys = purInBillTwo.getDynamicObjectCollection("billentry");
		PurInBillTestChecker.validateRetrunreQty(entrys.get(0), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"));
		PurInBillTestChecker.validateRetrunreQty(entrys.get(1), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"));
		purInRedBillOne = BusinessDataServiceHelper.loadSingle(purInRedBillOneId, "im_purinbill");
		purInRedBillTwo = BusinessDataServiceHelper.loadSingle(purInRedBillTwoId, "im_purinbill");
		entrys = purInRedBillOne.getDynamicObjectCollection("billentry");
		// 0，0，-0.5，-0.5
		PurInBillTestChecker.validateRetrunreQty(entrys.get(0), BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("-0.5"), new BigDecimal("-0.5"));
		PurInBillTestChecker.validateRetrunreQty(entrys.get(1), BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("-0.5"), new BigDecimal("-0.5"));
		entrys = purInRedBillTwo.getDynamicObjectCollection("billentry");
		PurInBillTestChecker.validateRetrunreQty(entrys.get(0), BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("-0.5"), new BigDecimal("-0.5"));
		PurInBillTestChecker.validateRetrunreQty(entrys.get(1), BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("-0.5"), new BigDecimal("-0.5"));
		// 6，核销记录表未生成核销资料
		VerifyRecordTestChecker.checkVerifyRecordExists(purInBillOneId, (Long) purInRedBillOne.getPkValue(), false, true);
		VerifyRecordTestChecker.checkVerifyRecordExists(purInBillTwoId, (Long) purInRedBillTwo.getPkValue(), false, true);
		// 7，暂估应付单下推应付单 (金额：999999)
		DynamicObject[] finApBills = FinApBillTestHelper.pushFinApBill(new BigDecimal("999999"), "ap_busbill", Collections.singletonList(busApBills[0].getLong("id")), "AP020_018_finApBill_1");
		Thread.sleep(30 * 1000L);
		long finApBillId = finApBills[0].getLong("id");
		DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
		// 8，校验数据：核销数量-1，开票数量-1，可结算数量-0.5，可结算基本数量-0.5，是否参与红蓝核销-是
		purInBillOne = BusinessDataServiceHelper.loadSingle(purInBillOneId, "im_purinbill");
		purInBillTwo = BusinessDataServiceHelper.loadSingle(purInBillTwoId, "im_purinbill");
		// Compared with step 5, the first two expected values rise from 0.5 to 1, the next two are
		// 0, and the last two stay 0.5; the final argument is 0 or 1, the same row indexes used in
		// the earlier entry checks.
		PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillOne, BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("0.5"), new BigDecimal("0.5"), 0);
		PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillOne, BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("0.5"), new BigDecimal("0.5"), 1);
		PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillTwo, BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("0.5"), new BigDecimal("0.5"), 0);
		PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillTwo, BigDecimal.ONE, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("0.5"), new BigDecimal("0.5"), 1);
		// 9，核销记录表未生成核销资料
		VerifyRecordTestChecker.checkVerifyRecordExists(purInBillOneId, finApBillId, false, true);
		VerifyRecordTestChecker.checkVerifyRecordExists(purInBillTwoId, finApBillId, false, true);
		// 10 应付单的核销完结标志为否
		FinApBillTestChecker.validateFinishApFin(finApBill, false, true);
		/* =======红蓝断言=======*/
		// 11 应付单反审核
		Thread.sleep(30 * 1000L);

		// Unaudit receives only the payable's primary key in an Object array, unlike the audit in
		// step 4, which passed loaded bills; its result is checked with assertInvokeOperation
		// rather than OperationHelper.
		OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill",
				new Object[]{finApBillId}, OperateOption.create());
		assertInvokeOperation(unaudit);

		Thread.sleep(30 * 1000L);
		// 12 校验应付单表头核销数据及结算状态（未结算）
		finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
		// Header expectations are fixed values, "10" and 100, not derived from the 999999 push
		// amount; the settle status is expected to read unsettle after the unaudit.
		FinApBillTestChecker.validateApFinHeadVerifyData(finApBill, "10", new BigDecimal("100"));
		FinApBillTestChecker.validateApFinHeadSettleStatus(finApBill, "unsettle");
		// 13 采购入库表头 校验数据：核销数量0.5，开票数量0.5，可结算数量0.5，可结算基本数量0.5，是否参与红蓝核销-是
		purInBillOne = BusinessDataServiceHelper.loadSingle(purInBillOneId, "im_purinbill");
		purInBillTwo = BusinessDataServiceHelper.loadSingle(purInBillTwoId, "im_purinbill");
		// Unauditing rolls back only the invoiced half: verified and invoiced quantities drop from
		// 1 to 0.5, the red-blue 0.5 stays, and 0.5 remains settleable for both the unit and
		// base quantities.
		PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillOne, new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), 0);
		// Row 1 of each bill expects the same six values as row 0; the method ends without
		// deleting anything, so cleanup happens only in initData on the next run.
		PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillOne, new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), 1);
		PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillTwo, new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), 0);
		PurInBillTestChecker.validateVerifyQtyAndJoinPriceQty(purInBillTwo, new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), new BigDecimal("0.5"), 1);
	}
}
