/*
 * Runs an estimated-payable to invoice to financial-payable flow and checks its write-off effects.
 * Each numbered case calls busApStratProcess twice: first with the new write-off flag set to true
 * in ConfigCache, then set to false. A run audits two estimated payable bills of two entries each,
 * pushes both to audited invoices and pushes those to a financial payable bill. It then checks the
 * source bills' entry figures and the reversal bills created for each source, unaudits the
 * financial payable, checks again, and unaudits and deletes everything in reverse creation order.
 */
package kd.fi.arapcommon.unittest.scene.process.busap;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.ApInvoiceBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;

import org.junit.Test;

public class AP018_007_BusApBill2Invoice2FinApTest extends AbstractJUnitTestPlugIn {

	/**
	 * Pause in milliseconds (20 seconds), taken after the first round of checks and before the
	 * financial payable bill is unaudited.
	 */
	private static final long sleepTime = 20000;

	/**
	 * 暂估应付单-发票-财务应付单过程测试用例
	 *
	 * 场景： 1.新旧核销 2.数量基准单据 3.币别相同
	 */
	@TestMethod(1)
	@DisplayName("数量基准--暂估应付单--收票单--财务应付单")
	@Test
	public void testCase1() throws InterruptedException {
		// Both runs reuse the same bill numbers; the deleteBill calls at the start of each run
		// remove any leftover bills first.
		busApStratProcess(true, false , false);
		busApStratProcess(false, false, false);
	}

	/**
	 * 暂估应付单-发票-财务应付单过程测试用例
	 *
	 * 场景：1.新旧核销 2.金额基准单据 3.币别相同
	 */
	@TestMethod(2)
	@DisplayName("金额基准--暂估应付单--收票单--财务应付单")
	@Test
	public void testCase2() throws InterruptedException {
		busApStratProcess(true, true, false);
		busApStratProcess(false, true, false);
	}

	/**
	 * 暂估应付单-发票-财务应付单过程测试用例
	 *
	 * 场景：1.新旧核销 2.数量基准单据 3.币别不同
	 */
	@TestMethod(3)
	@DisplayName("异币别--暂估应付单--收票单--财务应付单")
	@Test
	public void testCase3() throws InterruptedException {
		busApStratProcess(true, false, true);
		busApStratProcess(false, false, true);
	}

	@TestMethod(4)
	@DisplayName("清除StdConfig配置信息")
	@Test
	public void testCase4(){
		// Removes the config entries that busApStratProcess puts into the cache. The assertion
		// compares a constant with itself, so this case passes whenever clear returns without
		// throwing.
		ConfigCache.clear();
		assertEquals(1,1);
	}

	/**
	 * @param isNewWoff 是否新核销
	 * @param isAmtBenckMark 是否金额基准单据
	 * @param isUSD 是否异币别
	 */
	private void busApStratProcess(boolean isNewWoff, boolean isAmtBenckMark , boolean isUSD) throws InterruptedException {
		// The flag is stored as the string "true" or "false", not as a boolean.
		if(isNewWoff) {
			ConfigCache.put("ap_stdconfig", "newWoffService", "true");
		}else{
			ConfigCache.put("ap_stdconfig", "newWoffService", "false");
		}
		String busApBillNo1 = "AP018_007_Case1_BusApBillNo1";
		String busApBillNo2 = "AP018_007_Case1_BusApBillNo2";
		String finApBillNo = "AP018_007_Case1_FinApBillNo";

		// Bill numbers are checked in order, so isUSD overrides the amount-benchmark numbers if
		// both flags are true. For example, (true, true, true) would use the Case3 numbers.
		if (isAmtBenckMark) {
			busApBillNo1 = "AP018_007_Case2_BusApBillNo1";
			busApBillNo2 = "AP018_007_Case2_BusApBillNo2";
			finApBillNo = "AP018_007_Case2_FinApBillNo";
		}

		if (isUSD) {
			busApBillNo1 = "AP018_007_Case3_BusApBillNo1";
			busApBillNo2 = "AP018_007_Case3_BusApBillNo2";
			finApBillNo = "AP018_007_Case3_FinApBillNo";
		}

		// 删除单据
		deleteBill(busApBillNo1, "ap_busbill");
		deleteBill(busApBillNo2, "ap_busbill");
		deleteBill(finApBillNo, "ap_finapbill");

		// A foreign-currency run uses rate 6.5 and any other run uses 1. The rate is passed to the
		// financial payable push and multiplied into the expected local amounts.
		BigDecimal exchangeRate = isUSD ? BigDecimal.valueOf(6.5) : BigDecimal.ONE;
		// 审核暂估应付单1，保存暂估应付单id
		BigDecimal[] qtys = new BigDecimal[]{isAmtBenckMark ? BigDecimal.ONE : BigDecimal.valueOf(10), isAmtBenckMark ? BigDecimal.ONE : BigDecimal.valueOf(20)};
		BigDecimal[] prices = new BigDecimal[]{BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
		DynamicObject busApBill1 = BusBillTestHelper.getAuditBusApBill(busApBillNo1, isAmtBenckMark, isUSD, qtys, prices);
		long busApBillId1 = busApBill1.getLong("id");
		// 审核暂估应付单2，保存暂估应付单id
		qtys = new BigDecimal[]{isAmtBenckMark ? BigDecimal.ONE : BigDecimal.valueOf(30), isAmtBenckMark ? BigDecimal.ONE : BigDecimal.valueOf(40)};
		// Bill 2 in quantity mode gives 30×30=900 and 40×40=1600; in amount-benchmark mode it
		// gives 30 and 40.
		prices = new BigDecimal[]{BigDecimal.valueOf(30), BigDecimal.valueOf(40)};
		DynamicObject busApBill2 = BusBillTestHelper.getAuditBusApBill(busApBillNo2, isAmtBenckMark, isUSD, qtys, prices);
		long busApBillId2 = busApBill2.getLong("id");

		// 设置组织参数AP001
		ApInvoiceBillTestHelper.setAP001(BaseDataTestProvider.getDetailInitOrg().getLong("id"), false);

		// 下推收票，保存收票id
		List<Long> invoiceIds = ApInvoiceBillTestHelper.pushInvoiceAndAudit("ap_busbill", Arrays.asList(busApBillId1, busApBillId2));

		// 下推财务应付单，保存财务应付单id
		List<Object> finApIds = FinApBillTestHelper.pushFinApBillIds(null, "ap_invoice", invoiceIds, "C", finApBillNo, exchangeRate);

		// 校验暂估应付单核销数量和金额
		checkBusApBill(busApBillId1, busApBillId2, false, isAmtBenckMark, exchangeRate);

		// 校验冲回单：冲回标识、数量、金额、本位币金额
		checkWoffBill(busApBillId1, busApBillId2, finApIds, false, isAmtBenckMark, exchangeRate);

		// This pause lies between the checks on the audited state and the unaudit step.
		Thread.sleep(sleepTime);

		// 反审核财务应付单
		BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finApIds.toArray());
		// 校验暂估应付单核销数量和金额已退回
		checkBusApBill(busApBillId1, busApBillId2, true, isAmtBenckMark, exchangeRate);

		// 校验冲回单已删除
		checkWoffBill(busApBillId1, busApBillId2, finApIds, true, isAmtBenckMark, exchangeRate);

		// 删除财务应付单和收票单
		BusBillTestHelper.executeOperation("delete", "ap_finapbill", finApIds.toArray());
		// executeOperation takes an Object array, so the Long ids are copied into one. Each
		// invoice is unaudited before it is deleted.
		Object[] invoiceIDs = invoiceIds.toArray(new Object[] {});
		BusBillTestHelper.executeOperation("unaudit", "ap_invoice", invoiceIDs);
		BusBillTestHelper.executeOperation("delete", "ap_invoice", invoiceIDs);

		// 删除暂估应付单
		BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[] {busApBillId1, busApBillId2});
		// Source bills are removed last, after the financial payable bills and invoices built from
		// them.
		BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[] {busApBillId1, busApBillId2});
	}

	/**
	 * 检查暂估应付单核销数量、原币、本币金额是否正确
	 * 
	 * @param busApBillId1 暂估应付单1
	 * @param busApBillId2 暂估应付单2
	 * @param isReverse 是否反操作
	 * @param isAmtBenchMark 是否金额基准
	 */
	private void checkBusApBill(long busApBillId1, long busApBillId2,
			boolean isReverse, boolean isAmtBenchMark, BigDecimal exchangeRate) {
		// Bills are reloaded by id so that the checks see what was saved after the push or
		// unaudit, not the objects returned at creation.
		DynamicObject busApBill1 = BusinessDataServiceHelper.loadSingle(busApBillId1, "ap_busbill");
		DynamicObject busApBill2 = BusinessDataServiceHelper.loadSingle(busApBillId2, "ap_busbill");

		// After unaudit each entry must show its original figures again. For example, bill 1 entry
		// 0 in quantity mode expects qty 10, amount 100 and local amount 100×6.5=650 under a
		// foreign rate. In amount-benchmark mode the local amount is not scaled, so those figures
		// match only at rate 1.
		if (isReverse) {
			// 校验暂估应付单明细核销数量和金额
			BusBillTestChecker.entryCheckByWoff(busApBill1, isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(10), isAmtBenchMark ? BigDecimal.valueOf(10) : BigDecimal.valueOf(100),  isAmtBenchMark ? BigDecimal.valueOf(10) : BigDecimal.valueOf(100).multiply(exchangeRate), 0);
			BusBillTestChecker.entryCheckByWoff(busApBill1, isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(20), isAmtBenchMark ? BigDecimal.valueOf(20) : BigDecimal.valueOf(400),  isAmtBenchMark ? BigDecimal.valueOf(20) : BigDecimal.valueOf(400).multiply(exchangeRate), 1);
			BusBillTestChecker.entryCheckByWoff(busApBill2, isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(30), isAmtBenchMark ? BigDecimal.valueOf(30) : BigDecimal.valueOf(900),  isAmtBenchMark ? BigDecimal.valueOf(30) : BigDecimal.valueOf(900).multiply(exchangeRate), 0);
			BusBillTestChecker.entryCheckByWoff(busApBill2, isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(40), isAmtBenchMark ? BigDecimal.valueOf(40) : BigDecimal.valueOf(1600),  isAmtBenchMark ? BigDecimal.valueOf(40) : BigDecimal.valueOf(1600).multiply(exchangeRate), 1);
			// 校验表头核销数量和核销金额和汇总一致
			BusBillTestChecker.headCheck(busApBill1);
			BusBillTestChecker.headCheck(busApBill2);
		} else {
			// While the financial payable bill exists, every entry of both bills must show zero in
			// all three figures.
			BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
			BusBillTestChecker.entryCheckByWoff(busApBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
			BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
			BusBillTestChecker.entryCheckByWoff(busApBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
			// 校验表头核销数量和核销金额和汇总一致
			BusBillTestChecker.headCheck(busApBill1);
			BusBillTestChecker.headCheck(busApBill2);
		}
	}

	/**
	 * 检查冲回单是否正确
	 * @param busApBillId1 暂估应付单1
	 * @param busApBillId2 暂估应付单2
	 * @param finApIds 财务应付单id
	 * @param isReverse 是否反操作
	 * @param isAmtBenchMark 是否金额基准
	 */
	private void checkWoffBill(long busApBillId1, long busApBillId2,
			List<Object> finApIds, boolean isReverse, boolean isAmtBenchMark, BigDecimal exchangeRate) {
		// A reversal bill is found by org, source bill id (compared as a string) and a
		// srcfinbillid in the pushed financial payable ids. After unaudit no such bill may remain
		// for either source.
		if (isReverse) {
			boolean exists1 = QueryServiceHelper.exists("ap_busbill",
					new QFilter[] { new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
							new QFilter("sourcebillid", "=", String.valueOf(busApBillId1)),
							new QFilter("srcfinbillid", "in", finApIds) });
			assertEquals("财务应付单反审核后未自动删除冲回单。", false, exists1);

			boolean exists2 = QueryServiceHelper.exists("ap_busbill",
					new QFilter[] { new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
							new QFilter("sourcebillid", "=", String.valueOf(busApBillId2)),
							new QFilter("srcfinbillid", "in", finApIds) });
			assertEquals("财务应付单反审核后未自动删除冲回单。", false, exists2);
		} else {
			// Each lookup must match a reversal bill for its source bill; the fields below are
			// read from the result without a null check.
			DynamicObject woffBill1 = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill",
					new QFilter[] { new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
							new QFilter("sourcebillid", "=", String.valueOf(busApBillId1)),
							new QFilter("srcfinbillid", "in", finApIds) });

			DynamicObject woffBill2 = BusinessDataServiceHelper.loadSingleFromCache("ap_busbill", 
					new QFilter[] { new QFilter("org", "=", BaseDataTestProvider.getDetailInitOrg().getLong("id")),
							new QFilter("sourcebillid", "=", String.valueOf(busApBillId2)),
							new QFilter("srcfinbillid", "in", finApIds) });

			// A reversal bill must carry isadjust true and writeoffbusiness false.
			assertEquals("冲回单表头冲回单标识有误", true, woffBill1.getBoolean("isadjust"));
			assertEquals("冲回单表头冲销业务标识有误", false, woffBill1.getBoolean("writeoffbusiness"));
			// Reversal entries mirror the source entries with negative signs. For example,
			// quantity mode expects -10, -100 and -100×6.5=-650 on entry 0 when the rate is 6.5.
			BusBillTestChecker.entryCheckByWoff(woffBill1, isAmtBenchMark ? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-10), isAmtBenchMark ? BigDecimal.valueOf(-10) : BigDecimal.valueOf(-100), isAmtBenchMark ? BigDecimal.valueOf(-10) : BigDecimal.valueOf(-100).multiply(exchangeRate), 0);
			BusBillTestChecker.entryCheckByWoff(woffBill1, isAmtBenchMark ? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-20), isAmtBenchMark ? BigDecimal.valueOf(-20) : BigDecimal.valueOf(-400), isAmtBenchMark ? BigDecimal.valueOf(-20) : BigDecimal.valueOf(-400).multiply(exchangeRate), 1);
			// 校验表头核销数量和核销金额和汇总一致
			BusBillTestChecker.headCheck(woffBill1);

			assertEquals("冲回单表头冲回单标识有误", true, woffBill2.getBoolean("isadjust"));
			assertEquals("冲回单表头冲销业务标识有误", false, woffBill2.getBoolean("writeoffbusiness"));
			BusBillTestChecker.entryCheckByWoff(woffBill2, isAmtBenchMark ? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-30), isAmtBenchMark ? BigDecimal.valueOf(-30) : BigDecimal.valueOf(-900), isAmtBenchMark ? BigDecimal.valueOf(-30) : BigDecimal.valueOf(-900).multiply(exchangeRate), 0);
			BusBillTestChecker.entryCheckByWoff(woffBill2, isAmtBenchMark ? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-40), isAmtBenchMark ? BigDecimal.valueOf(-40) : BigDecimal.valueOf(-1600), isAmtBenchMark ? BigDecimal.valueOf(-40) : BigDecimal.valueOf(-1600).multiply(exchangeRate), 1);
			// 校验表头核销数量和核销金额和汇总一致
			BusBillTestChecker.headCheck(woffBill2);
		}
	}

	/**
	 * Deletes every bill of the entity with this bill number; nothing is deleted when none exists.
	 */
	private void deleteBill(String billNo, String entityKey) {
		boolean exists = QueryServiceHelper.exists(entityKey,
				new QFilter[] { new QFilter("billno", "=", billNo) });
		if (exists) {
			DeleteServiceHelper.delete(entityKey,
					new QFilter[] { new QFilter("billno", "=", billNo) });
		}
	}
}
