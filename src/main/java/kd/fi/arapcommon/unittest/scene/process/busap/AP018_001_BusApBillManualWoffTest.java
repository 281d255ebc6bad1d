/*
 * Runs end-to-end scenarios on the ap_busbill entity: an audited bill with two entry rows is
 * pushed into a reversing bill, and both bills are checked before and after the reversing bill is
 * unaudited. Each test first removes bills left by an earlier run through deleteBill. It then
 * builds the source bill with BusBillTestHelper.getAuditBusApBill, pushes it with pushBusApBill,
 * and passes the ids to a matching caseNCheck method. A flag picks what is checked: false checks
 * the just-pushed state, true checks that unauditing deleted the reversing bill and restored the
 * source figures. Every test ends by unauditing and deleting the source bill.
 */
package kd.fi.arapcommon.unittest.scene.process.busap;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;

import org.junit.Test;

/**
 * <p> 场景介绍：暂估应付单发起冲回配单(手动冲销配单)
 * - 外部依赖条件：无
 * - 测试简介：包含暂估应付单与暂估应付冲回单的配单，反配单等流程
 * </p>
 */
public class AP018_001_BusApBillManualWoffTest extends AbstractJUnitTestPlugIn
{
	/**
	 * Pause in milliseconds, so ten seconds; only testCase3 uses it, just before unauditing its
	 * reversing bill.
	 */
	private static final long sleepTime = 10000;

	/**
	 * 暂估应付单全额冲回测试
	 */
	@TestMethod(1)
	@DisplayName("暂估应付单全额冲回测试")
	@Test
	public void testCase1() {
		// 幂等处理，删除上一次测试的单据
		deleteBill("AP018_001_Case1_BusApBillNo");
		// These numbers must equal the billno strings assigned below, because deleteBill matches
		// on billno; otherwise bills from the previous run stay in place.
		deleteBill("AP018_001_Case1_AllWoffBillNo");
		// 生成暂估应付单，数量10+20，单价10+20
		String busApBillNo = "AP018_001_Case1_BusApBillNo";
		String busApAllWoffBillNo = "AP018_001_Case1_AllWoffBillNo";
		// Two entry rows: row 0 has quantity 10 at price 10 and row 1 has quantity 20 at price 20,
		// so the checks expect 100 and 400 as the second figure (10 x 10, 20 x 20).
		BigDecimal[] qtys = new BigDecimal[] {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
		BigDecimal[] prices = new BigDecimal[] {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
		// Both flags are false here; testCase3 sets the first one and testCase4 the second, and
		// only the id of the returned bill is used afterwards.
		DynamicObject busApBill = BusBillTestHelper.getAuditBusApBill(busApBillNo, false, false, qtys, prices);
		long busApBillId = busApBill.getLong("id");
		// 暂估应付单冲回操作
		DynamicObject woffBill = BusBillTestHelper.pushBusApBill(null, "ap_busbill", Collections.singletonList(busApBillId),
				"C", busApAllWoffBillNo, "712748085842822144")[0];
		// pushBusApBill returns an array and only its first element is used, so each push here is
		// expected to yield one reversing bill.
		long woffBillId = woffBill.getLong("id");
		// assert冲回情况
		case1Check(busApBillId, woffBillId, false);
		// 暂估应付冲回单反审核
		BusBillTestHelper.executeOperation("unaudit","ap_busbill", new Object[] {woffBillId});
		// assert反审核情况
		case1Check(busApBillId,woffBillId, true);
		// 暂估应付单反审核
		BusBillTestHelper.executeOperation("unaudit","ap_busbill", new Object[] {busApBillId});
		// 暂估应付单删除
		BusBillTestHelper.executeOperation("delete","ap_busbill", new Object[] {busApBillId});
	}

	/**
	 * 暂估应付单部分冲回后冲回单再次全额冲回测试
	 */
	@TestMethod(2)
	@DisplayName("暂估应付单部分冲回后冲回单再次全额冲回测试")
	@Test
	public void testCase2() {
		// 幂等处理，删除上一次测试的单据
		deleteBill("AP018_001_Case2_BusApBillNo");
		deleteBill("AP018_002_Case2_PartWoffBillNo");
		deleteBill("AP018_002_Case2_WriteWoffBillNo");
		// 生成暂估应付单，数量10+20，单价10+20
		String busApBillNo = "AP018_001_Case2_BusApBillNo";
		// Despite its name, this variable holds the partial reversing bill's number. The AP018_002
		// prefix is repeated in the deleteBill calls above and in case2Check's messages, so all
		// three must change together.
		String busApAllWoffBillNo = "AP018_002_Case2_PartWoffBillNo";
		String writeWoffBillNo = "AP018_002_Case2_WriteWoffBillNo";
		BigDecimal[] qtys = new BigDecimal[] {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
		BigDecimal[] prices = new BigDecimal[] {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
		DynamicObject busApBill = BusBillTestHelper.getAuditBusApBill(busApBillNo, false, false, qtys, prices);
		long busApBillId = busApBill.getLong("id");
		// 暂估应付单部分冲回操作
		DynamicObject woffBill = BusBillTestHelper.pushBusApBill(BigDecimal.valueOf(999999), "ap_busbill", Collections.singletonList(busApBillId),
				"C", busApAllWoffBillNo, "712748085842822144")[0];
		// Unlike testCase1, the first argument to pushBusApBill is non-null here. case2Check
		// expects this push to cover half of each row: quantities 5 of 10 and 10 of 20, with
		// amounts -50 and -200 on the reversing bill.
		long woffBillId = woffBill.getLong("id");
		// 暂估应付冲回单重新全额冲回
		DynamicObject writeWoffBill = BusBillTestHelper.pushBusApBill(null, "ap_busbill", Collections.singletonList(woffBillId),
				"C", writeWoffBillNo, "712748085842822144")[0];
		// The second push starts from the partial reversing bill rather than the source bill, and
		// its result is the third bill that case2Check inspects.
		long writeWoffBillId = writeWoffBill.getLong("id");
		// assert冲回情况
		case2Check(busApBillId, woffBillId, writeWoffBillId, false);
		// 重新冲回单反审核
		BusBillTestHelper.executeOperation("unaudit","ap_busbill", new Object[] {writeWoffBillId});
		// assert反审核情况
		case2Check(busApBillId, woffBillId, writeWoffBillId,true);
		// 部分冲回单反审核
		BusBillTestHelper.executeOperation("unaudit","ap_busbill", new Object[] {woffBillId});
		// 暂估应付单反审核
		BusBillTestHelper.executeOperation("unaudit","ap_busbill", new Object[] {busApBillId});
		// 暂估应付单删除
		BusBillTestHelper.executeOperation("delete","ap_busbill", new Object[] {busApBillId});
	}

	/**
	 * 暂估应付单金额基准全额冲回测试
	 */
	@TestMethod(3)
	@DisplayName("暂估应付单金额基准冲回测试")
	@Test
	public void testCase3() throws InterruptedException {
		// 幂等处理，删除上一次测试的单据
		deleteBill("AP018_001_Case3_BusApBillNo");
		deleteBill("AP018_001_Case3_WoffBillNo");
		// 生成暂估应付单，数量1+1，单价10+20
		String busApBillNo = "AP018_001_Case3_BusApBillNo";
		String busApWoffBillNo = "AP018_001_Case3_WoffBillNo";
		// Quantities of 1 make the second and third expected figures equal the prices: 1 x 10 = 10
		// and 1 x 20 = 20.
		BigDecimal[] qtys = new BigDecimal[] {BigDecimal.valueOf(1), BigDecimal.valueOf(1)};
		BigDecimal[] prices = new BigDecimal[] {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
		// Only this case passes true as the first flag; case3Check then expects the rows to read
		// 1/10/10 and 1/20/20.
		DynamicObject busApBill = BusBillTestHelper.getAuditBusApBill(busApBillNo, true, false, qtys, prices);
		long busApBillId = busApBill.getLong("id");
		// 暂估应付单冲回操作
		DynamicObject woffBill = BusBillTestHelper.pushBusApBill(null, "ap_busbill", Collections.singletonList(busApBillId),
				"C", busApWoffBillNo, "712748085842822144")[0];
		// Between the two checks the test sleeps for sleepTime, which is why this method declares
		// InterruptedException.
		long woffBillId = woffBill.getLong("id");
		// assert冲回情况
		case3Check(busApBillId, woffBillId, false);
		// 等待一段时间
		Thread.sleep(sleepTime);
		// 暂估应付冲回单反审核
		BusBillTestHelper.executeOperation("unaudit","ap_busbill", new Object[] {woffBillId});
		// assert反审核后情况
		case3Check(busApBillId, woffBillId, true);
		// 暂估应付单反审核
		BusBillTestHelper.executeOperation("unaudit","ap_busbill", new Object[] {busApBillId});
		// 暂估应付单删除
		BusBillTestHelper.executeOperation("delete","ap_busbill", new Object[] {busApBillId});
	}

	/**
	 * 暂估应付单金额基准冲回测试
	 */
	@TestMethod(4)
	@DisplayName("暂估应付单金额基准冲回测试")
	@Test
	public void testCase4() {
		// 幂等处理，删除上一次测试的单据
		deleteBill("AP018_001_Case4_BusApBillNo");
		deleteBill("AP018_001_Case4_WoffBillNo");
		// 生成暂估应付单，数量10+20，单价10+20
		String busApBillNo = "AP018_001_Case4_BusApBillNo";
		String busApWoffBillNo = "AP018_001_Case4_WoffBillNo";
		BigDecimal[] qtys = new BigDecimal[] {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
		BigDecimal[] prices = new BigDecimal[] {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
		// This case passes true as the second flag. Its quantities and prices match testCase1, yet
		// case4Check expects the third figure to be 650 and 2600 instead of 100 and 400, the same
		// 6.5 ratio to the second figure on both rows.
		DynamicObject busApBill = BusBillTestHelper.getAuditBusApBill(busApBillNo, false, true, qtys, prices);
		long busApBillId = busApBill.getLong("id");
		// 暂估应付单冲回操作
		DynamicObject woffBill = BusBillTestHelper.pushBusApBill(null, "ap_busbill", Collections.singletonList(busApBillId),
				"C", busApWoffBillNo, "712748085842822144")[0];
		long woffBillId = woffBill.getLong("id");
		// assert冲回情况
		case4Check(busApBillId, woffBillId, false);
		// 暂估应付冲回单反审核
		BusBillTestHelper.executeOperation("unaudit","ap_busbill", new Object[] {woffBillId});
		// assert反审核后情况
		case4Check(busApBillId, woffBillId, true);
		// 暂估应付单反审核
		BusBillTestHelper.executeOperation("unaudit","ap_busbill", new Object[] {busApBillId});
		// 暂估应付单删除
		BusBillTestHelper.executeOperation("delete","ap_busbill", new Object[] {busApBillId});
	}

	/**
	 * Loads the source bill by id on each call, so it sees the state left by the preceding
	 * operation. With the flag true, it asserts that the reversing bill is gone, that
	 * busBillDeleteJournalCheck finds the deletion under the hard-coded
	 * AP018_001_Case4_WoffBillNo, and that the source rows are back to their created figures. With
	 * the flag false, it asserts zeroed source rows and negated rows on the reversing bill.
	 */
	private void case4Check(long busApBillId, long woffBillId, boolean isWoffBillUnAudit) {
		// 加载已审核暂估应付单
		DynamicObject busApBill = BusinessDataServiceHelper.loadSingle(busApBillId, "ap_busbill");
		if (isWoffBillUnAudit) {
			// 保证已自动删除
			boolean exists = QueryServiceHelper.exists("ap_busbill", new QFilter[] {new QFilter("id", "=", woffBillId)});
			assertEquals("编号为：AP018_001_Case4_WoffBillNo 暂估应付单反审核自动删除失败", false, exists);
			BusBillTestChecker.busBillDeleteJournalCheck("AP018_001_Case4_WoffBillNo", false);
			// 状态已回退为已审核的暂估应付单
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100),
					BigDecimal.valueOf(650), 0);
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.valueOf(20), BigDecimal.valueOf(400),
					BigDecimal.valueOf(2600), 1);
		} else {
			// 原暂估应付单标识检查
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.ZERO, BigDecimal.ZERO,BigDecimal.ZERO, 0);
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.ZERO, BigDecimal.ZERO,BigDecimal.ZERO, 1);
			BusBillTestChecker.headCheck(busApBill);
			// 暂估应付冲回单标识检查
			DynamicObject woffBill = BusinessDataServiceHelper.loadSingle(woffBillId, "ap_busbill");
			// A reversing bill pushed straight from the source must have isadjust true and
			// writeoffbusiness false. In case2, writeoffbusiness turns true once a reversing bill
			// is itself pushed again.
			assertEquals("编号为：AP018_001_Case4_WoffBillNo的暂估应付单冲回单标识有误", true, woffBill.getBoolean("isadjust"));
			assertEquals("编号为：AP018_001_Case4_WoffBillNo的暂估应付单冲销业务标识有误", false, woffBill.getBoolean("writeoffbusiness"));
			// Each reversing row is the exact negation of the created source row: -10/-100/-650
			// against 10/100/650.
			BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100),
					BigDecimal.valueOf(-650), 0);
			BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-20), BigDecimal.valueOf(-400),
					BigDecimal.valueOf(-2600), 1);
			BusBillTestChecker.headCheck(woffBill);
			// In the pushed state only the reversing bill gets a journal check; the source bill is
			// checked by rows and header alone.
			BusBillTestChecker.busBillJournalCheck(woffBill);
		}
	}

	/**
	 * Same structure as case4Check, with figures from quantities of 1. After the push, the source
	 * rows read zero and the reversing rows -1/-10/-10 and -1/-20/-20; after unaudit, the source
	 * rows return to 1/10/10 and 1/20/20.
	 */
	private void case3Check(long busApBillId, long woffBillId, boolean isWoffBillUnAudit) {
		// 加载已审核暂估应付单
		DynamicObject busApBill = BusinessDataServiceHelper.loadSingle(busApBillId, "ap_busbill");
		if (isWoffBillUnAudit) {
			// 保证已自动删除
			boolean exists = QueryServiceHelper.exists("ap_busbill", new QFilter[] {new QFilter("id", "=", woffBillId)});
			assertEquals("编号为：AP018_001_Case3_WoffBillNo 暂估应付单反审核自动删除失败", false, exists);
			// The bill number here is hard-coded, so it must match busApWoffBillNo in testCase3.
			BusBillTestChecker.busBillDeleteJournalCheck("AP018_001_Case3_WoffBillNo", false);
			// 状态已回退为已审核的暂估应付单
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.valueOf(1), BigDecimal.valueOf(10),
					BigDecimal.valueOf(10), 0);
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.valueOf(1), BigDecimal.valueOf(20),
					BigDecimal.valueOf(20), 1);
		} else {
			// 原暂估应付单标识检查
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.ZERO, BigDecimal.ZERO,BigDecimal.ZERO, 0);
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.ZERO, BigDecimal.ZERO,BigDecimal.ZERO, 1);
			BusBillTestChecker.headCheck(busApBill);
			// 暂估应付冲回单标识检查
			DynamicObject woffBill = BusinessDataServiceHelper.loadSingle(woffBillId, "ap_busbill");
			assertEquals("编号为：AP018_001_Case3_WoffBillNo的暂估应付单冲回单标识有误", true, woffBill.getBoolean("isadjust"));
			assertEquals("编号为：AP018_001_Case3_WoffBillNo的暂估应付单冲销业务标识有误", false, woffBill.getBoolean("writeoffbusiness"));
			BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10),
					BigDecimal.valueOf(-10), 0);
			BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-20),
					BigDecimal.valueOf(-20), 1);
			BusBillTestChecker.headCheck(woffBill);
			BusBillTestChecker.busBillJournalCheck(woffBill);
		}
	}

	/**
	 * Checks three bills. With the flag false, after both pushes: the source rows read their full
	 * created figures 10/100/100 and 20/400/400, the partial reversing bill reads zero with
	 * writeoffbusiness true, and the second reversing bill holds 5/50/50 and 10/200/200 with both
	 * flags true. With the flag true, after the second bill is unaudited: it no longer exists, the
	 * source rows read 5/50/50 and 10/200/200, and the partial bill reads negated figures with
	 * writeoffbusiness back to false.
	 */
	private void case2Check(long busApBillId, long woffBillId, long writeWoffBillId,
							boolean isWriteWoffBillUnAudit) {
		// 加载已审核暂估应付单
		DynamicObject busApBill = BusinessDataServiceHelper.loadSingle(busApBillId, "ap_busbill");
		// 加载已审核冲回单
		DynamicObject woffBill = BusinessDataServiceHelper.loadSingle(woffBillId, "ap_busbill");
		if (isWriteWoffBillUnAudit) {
			// 原部分冲回单标识检查
			assertEquals("编号为：AP018_002_Case2_PartWoffBillNo的暂估应付单冲回单标识有误", true, woffBill.getBoolean("isadjust"));
			assertEquals("编号为：AP018_002_Case2_PartWoffBillNo的暂估应付单冲销业务标识有误", false, woffBill.getBoolean("writeoffbusiness"));
			// 冲回单反审核保证被删除
			boolean exists = QueryServiceHelper.exists("ap_busbill", new QFilter[] {new QFilter("id", "=", writeWoffBillId)});
			assertEquals("编号为：AP018_002_Case2_WriteWoffBillNo 暂估应付单反审核自动删除失败", false, exists);
			// 退回的明细与原暂估应付单匹配
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
					BigDecimal.valueOf(50), 0);
			// Each source row holds half its created figures: quantity 5 of 10 and amount 50 of
			// 100 on row 0, and quantity 10 of 20 and amount 200 of 400 on row 1.
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200),
					BigDecimal.valueOf(200), 1);
			BusBillTestChecker.headCheck(busApBill);
			// 原部分冲回单明细标识检查
			BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-5), BigDecimal.valueOf(-50),
					BigDecimal.valueOf(-50), 0);
			BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-200),
					BigDecimal.valueOf(-200), 1);
			BusBillTestChecker.headCheck(woffBill);
		} else {
			// 原部分冲回单标识检查
			assertEquals("编号为：AP018_002_Case2_PartWoffBillNo的暂估应付单冲回单标识有误", true, woffBill.getBoolean("isadjust"));
			assertEquals("编号为：AP018_002_Case2_PartWoffBillNo的暂估应付单冲销业务标识有误", true, woffBill.getBoolean("writeoffbusiness"));
			// 加载已审核冲回单
			DynamicObject writeWoffBill = BusinessDataServiceHelper.loadSingle(writeWoffBillId, "ap_busbill");
			// 原暂估应付单的标识检查
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100),
					BigDecimal.valueOf(100), 0);
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.valueOf(20), BigDecimal.valueOf(400),
					BigDecimal.valueOf(400), 1);
			BusBillTestChecker.headCheck(busApBill);
			// 原部分冲回单标识检查
			BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.ZERO, BigDecimal.ZERO,BigDecimal.ZERO, 0);
			BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.ZERO, BigDecimal.ZERO,BigDecimal.ZERO, 1);
			BusBillTestChecker.headCheck(woffBill);
			// 重新冲回单标识检查
			assertEquals("编号为：AP018_002_Case2_WriteWoffBillNo的暂估应付单冲回单标识有误", true, writeWoffBill.getBoolean("isadjust"));
			assertEquals("编号为：AP018_002_Case2_WriteWoffBillNo的暂估应付单冲销业务标识有误", true, writeWoffBill.getBoolean("writeoffbusiness"));
			BusBillTestChecker.entryCheckByWoff(writeWoffBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
					BigDecimal.valueOf(50), 0);
			BusBillTestChecker.entryCheckByWoff(writeWoffBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200),
					BigDecimal.valueOf(200), 1);
			BusBillTestChecker.headCheck(writeWoffBill);
			// Only the second reversing bill gets busBillJournalCheck here. Unlike the other three
			// checks, this method makes no deletion-journal check in its unaudit branch.
			BusBillTestChecker.busBillJournalCheck(writeWoffBill);
		}
	}

	/**
	 * Baseline check for a full reversal, where the third figure equals the amount. In the pushed
	 * state, it expects zeroed source rows and reversing rows of -10/-100/-100 and -20/-400/-400,
	 * with isadjust true and writeoffbusiness false. After unaudit, it expects the reversing bill
	 * gone, its deletion journalled under AP018_001_Case1_AllWoffBillNo, and the source rows back
	 * to 10/100/100 and 20/400/400.
	 */
	private void case1Check(long busApBillId, long woffBillId, boolean isWoffBillUnAudit){
		// 加载已审核暂估应付单
		DynamicObject busApBill = BusinessDataServiceHelper.loadSingle(busApBillId, "ap_busbill");
		if (isWoffBillUnAudit) {
			// 保证已自动删除
			boolean exists = QueryServiceHelper.exists("ap_busbill", new QFilter[] {new QFilter("id", "=", woffBillId)});
			assertEquals("编号为：AP018_001_Case1_AllWoffBillNo 暂估应付单反审核自动删除失败", false, exists);
			BusBillTestChecker.busBillDeleteJournalCheck("AP018_001_Case1_AllWoffBillNo", false);
			// 状态已回退为已审核的暂估应付单
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100),
					BigDecimal.valueOf(100), 0);
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.valueOf(20), BigDecimal.valueOf(400),
					BigDecimal.valueOf(400), 1);
		} else {
			// 原暂估应付单标识检查
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.ZERO, BigDecimal.ZERO,BigDecimal.ZERO, 0);
			BusBillTestChecker.entryCheckByWoff(busApBill, BigDecimal.ZERO, BigDecimal.ZERO,BigDecimal.ZERO, 1);
			BusBillTestChecker.headCheck(busApBill);
			// 暂估应付冲回单标识检查
			DynamicObject woffBill = BusinessDataServiceHelper.loadSingle(woffBillId, "ap_busbill");
			assertEquals("编号为：AP018_001_Case1_AllWoffBillNo的暂估应付单冲回单标识有误", true, woffBill.getBoolean("isadjust"));
			assertEquals("编号为：AP018_001_Case1_AllWoffBillNo的暂估应付单冲销业务标识有误", false, woffBill.getBoolean("writeoffbusiness"));
			BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100),
					BigDecimal.valueOf(-100), 0);
			BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-20), BigDecimal.valueOf(-400),
					BigDecimal.valueOf(-400), 1);
			BusBillTestChecker.headCheck(woffBill);
			BusBillTestChecker.busBillJournalCheck(woffBill);
		}
	}

	/**
	 * 删除指定编号的单据
	 */
	private void deleteBill(String billNo){
		// Looks bills up by billno rather than id, since no ids are kept between runs. Delete is
		// called only when a match exists, so on a first run with no such bill this does nothing.
		boolean exists = QueryServiceHelper.exists("ap_busbill", new QFilter[] {new QFilter("billno", "=", billNo)});
		if (exists){
			DeleteServiceHelper.delete("ap_busbill", new QFilter[] {new QFilter("billno", "=", billNo)});
		}
	}
}
