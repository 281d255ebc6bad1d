/*
 * Drives one receivable chain end to end and checks each stage. Two business receivable bills are
 * created, pushed to invoices and audited, then pushed to financial receivable bills, which are
 * written off. The test then checks the values written back to the source bills, the offset bills
 * generated for them and the reversal bills. After the write-off bills are unaudited it checks all
 * three again and deletes everything it made. Each scenario runs once with the `newWoffService`
 * config entry set to "true" and once with it set to "false"; `listView` and `orgId` come from
 * `initData`, and `ConfigCache` keeps its entry until `testCase4` clears it.
 */
package kd.fi.arapcommon.unittest.scene.process.busar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.ArInvoiceBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;

import org.junit.Test;

public class AR020_011_BusArBill2Invoice2WriteTest extends AbstractJUnitTestPlugIn {

	/**
	 * Pause in milliseconds (10 000) between the write-off checks and the unaudit of the write-off
	 * bills.
	 */
	private static final long sleepTime = 10000L;

	/**
	 * Passed into every business bill creation so the bills are built through this test's view.
	 */
	private final SimulatorTestHelper util = new SimulatorTestHelper(this);
	/**
	 * Set in `initData` and used only when creating the business bills.
	 */
	private IListView listView;

	/**
	 * Every lookup in the check methods filters on this org, so bills left by other orgs are not
	 * matched.
	 */
	private long orgId;

	@Override
	public void initData() {
		super.initData();
		// The cast assumes the test runs against a list view.
		this.listView = (IListView) this.getView();
		// Takes the org from the detail init org so that all bills and queries share one org.
		orgId = BaseDataTestProvider.getDetailInitOrg().getLong("id");
	}

	@TestMethod(1)
	@DisplayName("数量基准--暂估应收单--开票单--财务应收单-冲销")
	@Test
	public void testCase1() throws InterruptedException {
		// New write-off service first, then the old one, each run on freshly recreated bills.
		busArStratProcess(true, false, false);
		busArStratProcess(false, false, false);
	}

	@TestMethod(2)
	@DisplayName("金额基准--暂估应收单--开票单--财务应收单-冲销")
	@Test
	public void testCase2() throws InterruptedException {
		busArStratProcess(true, true, false);
		busArStratProcess(false, true, false);
	}

	@TestMethod(3)
	@DisplayName("异币别--暂估应收单--开票单--财务应收单--冲销")
	@Test
	public void testCase3() throws InterruptedException {
		busArStratProcess(true, false, true);
		busArStratProcess(false, false, true);
	}

	@TestMethod(4)
	@DisplayName("清除StdConfig配置信息")
	@Test
	public void testCase4() {
		ConfigCache.clear();
		assertEquals(1, 1);
	}

	/**
	 * Each call leaves `ConfigCache` holding the last flag it wrote.
	 */
	private void busArStratProcess(boolean isNewWoff, boolean isAmtBenckMark, boolean isUSD)
			throws InterruptedException {
		// 新老冲销流程配置
		if (isNewWoff) {
			ConfigCache.put("ap_stdconfig", "newWoffService", "true");
		} else {
			ConfigCache.put("ap_stdconfig", "newWoffService", "false");
		}

		// 1、初始化参数
		// 单据编码后缀分别：busArBillNo1,busArBillNo2,finArBillNo
		String busArBillNo1 = "AR020_011_Case1_busArBillNo1";
		// The Case1 numbers apply unless one of the flags below replaces them.
		String busArBillNo2 = "AR020_011_Case1_busArBillNo2";
		String finArBillNo = "AR020_011_Case1_finArBillNo";
		// 金额基准时修改上述编码
		if (isAmtBenckMark) {
			busArBillNo1 = "AR020_011_Case2_busArBillNo1";
			busArBillNo2 = "AR020_011_Case2_busArBillNo2";
			finArBillNo = "AR020_011_Case2_finArBillNo";
		}
		// 外币时修改上述编码
		if (isUSD) {
			// When both flags are true these Case3 numbers win because this branch runs last, and
			// every stale bill with these numbers is removed just before the bills are rebuilt.
			busArBillNo1 = "AR020_011_Case3_busArBillNo1";
			busArBillNo2 = "AR020_011_Case3_busArBillNo2";
			finArBillNo = "AR020_011_Case3_finArBillNo";
		}

		// 2、初始化数据：清除
		deleteBill(new String[] { busArBillNo1, busArBillNo2, finArBillNo });

		// 3、初始化参数：汇率设置（原币币别：RMB法定币别/美元外币币别）
		BigDecimal exchangeRate = isUSD ? BigDecimal.valueOf(6.5) : BigDecimal.ONE;

		// 4、参数设置（单据1参数&单据2参数）
		BigDecimal[] qtys = new BigDecimal[] { isAmtBenckMark ? BigDecimal.ONE : BigDecimal.valueOf(10),
				isAmtBenckMark ? BigDecimal.ONE : BigDecimal.valueOf(20) };
		// Quantity benchmark uses quantities 10 and 20 with prices 10 and 20, giving line amounts
		// 100 and 400. The checks expect 113 and 452, which is 1.13 times each. Amount benchmark
		// uses quantity 1, so 10 becomes 11.3.
		BigDecimal[] prices = new BigDecimal[] { BigDecimal.valueOf(10), BigDecimal.valueOf(20) };
		// Both entries use the same tax rate id, so every expected total in the checks is the same
		// 1.13 multiple.
		long[] taxrateIds = new long[] { 1L, 1L };
		// The checks later expect entry 0 to hold the first quantity/price pair and entry 1 the
		// second.
		long busArBillId1 = BusBillTestHelper.getBusArBillView(listView, util, orgId, busArBillNo1, isAmtBenckMark,
				isUSD, qtys, prices, taxrateIds);

		// New arrays for bill 2, quantities 30 and 40 with prices 30 and 40. Quantity benchmark
		// then expects 1017 (900 × 1.13) and 1808 (1600 × 1.13).
		qtys = new BigDecimal[] { isAmtBenckMark ? BigDecimal.ONE : BigDecimal.valueOf(30),
				isAmtBenckMark ? BigDecimal.ONE : BigDecimal.valueOf(40) };
		prices = new BigDecimal[] { BigDecimal.valueOf(30), BigDecimal.valueOf(40) };
		// Both bills use the same org and flags, so one invoice push can take both ids.
		long busArBillId2 = BusBillTestHelper.getBusArBillView(listView, util, orgId, busArBillNo2, isAmtBenckMark,
				isUSD, qtys, prices, taxrateIds);

		// 5、设置开票参数AR001
		ArInvoiceBillTestHelper.setAR001(orgId, false);

		// 6、由业务应收单下推开票单并审核
		List<Long> invoiceIds = ArInvoiceBillTestHelper.pushInvoiceAndAudit("ar_busbill",
				Arrays.asList(busArBillId1, busArBillId2), null);

		// 7、由开票单下推财务应收单
		Long[] finArIds = FinArBillTestHelper.pushFinArBillIds(null, "ar_invoice", invoiceIds, "C", finArBillNo,
				exchangeRate);

		// 8、执行财务应收单冲销操作
		List<Long> finArWriteBillIds = new ArrayList<>(2);
		// Each financial bill is written off one at a time, and the id of the write-off bill it
		// produced is collected. The list's initial size of 2 only sets its capacity.
		for (Long finArBillId : finArIds) {
			FinArBillTestHelper.executeWriteOff(finArBillId);
			finArWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finArBillId));
		}

		// 8.1、校验业务单据回写
		WriteCheckbusArBill(busArBillId1, busArBillId2, false, isAmtBenckMark, exchangeRate);
		// 8.2、校验自动生成的暂估对冲单
		checkWoffBill(busArBillId1, busArBillId2, finArIds, false, isAmtBenckMark, exchangeRate);
		// 8.3、校验生成的冲销冲回单
		checkWriteWoffBill(busArBillId1, busArBillId2, finArWriteBillIds, false, isAmtBenckMark, exchangeRate);

		// Waits 10 seconds before the unaudit step.
		Thread.sleep(sleepTime);
		// 9、执行反审核并删除
		// 9.1、反审核财务应收单的冲销单
		BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finArWriteBillIds.toArray());

		// 9.2、校验业务单据回写
		WriteCheckbusArBill(busArBillId1, busArBillId2, true, isAmtBenckMark, exchangeRate);
		// 9.3、校验暂估对冲单
		checkWoffBill(busArBillId1, busArBillId2, finArIds, true, isAmtBenckMark, exchangeRate);
		// 9.4、校验冲销冲回单
		checkWriteWoffBill(busArBillId1, busArBillId2, finArWriteBillIds, true, isAmtBenckMark, exchangeRate);

		// 9.5、反审核&删除财务应收单
		BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", Arrays.stream(finArIds).toArray());
		// Teardown runs against the push order: financial bills, then invoices, then business
		// bills, each unaudited before it is deleted.
		BusBillTestHelper.executeOperation("delete", "ar_finarbill", Arrays.stream(finArIds).toArray());
		// 9.6、反审核&删除开票单
		BusBillTestHelper.executeOperation("unaudit", "ar_invoice", invoiceIds.toArray());
		BusBillTestHelper.executeOperation("delete", "ar_invoice", invoiceIds.toArray());
		// 9.7、反审核&删除业务单据
		BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[] { busArBillId1, busArBillId2 });
		// The business bills go last because the invoices and financial bills were pushed from
		// them.
		BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[] { busArBillId1, busArBillId2 });
	}

	/**
	 * 校验业务单据金额&暂估金额回写
	 * 
	 * @param busArBillId1
	 *            业务单据id1
	 * @param busArBillId2
	 *            业务单据id2
	 */
	private void WriteCheckbusArBill(long busArBillId1, long busArBillId2, boolean isReverse, boolean isAmtBenchMark,
			BigDecimal exchangeRate) {
		// 根据业务单据ID查询业务单据
		DynamicObject busArBill1 = BusinessDataServiceHelper.loadSingle(busArBillId1, "ar_busbill");
		// Bills are reloaded from storage, so the checks see the values written back by the
		// write-off or the unaudit.
		DynamicObject busArBill2 = BusinessDataServiceHelper.loadSingle(busArBillId2, "ar_busbill");

		// After the unaudit, every written-back quantity, amount and local amount on both entries
		// must be back to zero.
		if (isReverse) {
			BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
			BusBillTestChecker.entryCheckByWoff(busArBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
			BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
			BusBillTestChecker.entryCheckByWoff(busArBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
		} else {
			// Each entry must carry its full quantity, amount and local amount. With the USD rate
			// of 6.5, entry 0 expects local amount 113 × 6.5 = 734.5. The amount-benchmark branch
			// passes 11.3 for both amounts and does not multiply by the rate.
			BusBillTestChecker.entryCheckByWoff(busArBill1, isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(10),
					isAmtBenchMark ? BigDecimal.valueOf(11.3) : BigDecimal.valueOf(113),
					isAmtBenchMark ? BigDecimal.valueOf(11.3)
							: BigDecimal.valueOf(113).multiply(exchangeRate),
					0);
			BusBillTestChecker.entryCheckByWoff(busArBill1, isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(20),
					isAmtBenchMark ? BigDecimal.valueOf(22.6) : BigDecimal.valueOf(452),
					isAmtBenchMark ? BigDecimal.valueOf(22.6)
							: BigDecimal.valueOf(452).multiply(exchangeRate),
					1);
			BusBillTestChecker.entryCheckByWoff(busArBill2, isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(30),
					isAmtBenchMark ? BigDecimal.valueOf(33.9) : BigDecimal.valueOf(1017),
					isAmtBenchMark ? BigDecimal.valueOf(33.9)
							: BigDecimal.valueOf(1017).multiply(exchangeRate),
					0);
			BusBillTestChecker.entryCheckByWoff(busArBill2, isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(40),
					isAmtBenchMark ? BigDecimal.valueOf(45.2) : BigDecimal.valueOf(1808),
					isAmtBenchMark ? BigDecimal.valueOf(45.2)
							: BigDecimal.valueOf(1808).multiply(exchangeRate),
					1);
		}

		// 校验表头
		BusBillTestChecker.headCheck(busArBill1);
		// The header of each bill is checked in both branches, after the entry checks.
		BusBillTestChecker.headCheck(busArBill2);
	}

	/**
	 * 校验自动生成的暂估对冲单
	 * 
	 * @param busArBillId1
	 *            业务单据id1
	 * @param busArBillId2
	 *            业务单据id2
	 * @param finArIds
	 *            财务应收单单据ID数组
	 * @param isReverse
	 *            是否反向
	 */
	private void checkWoffBill(long busArBillId1, long busArBillId2, Long[] finArIds, boolean isReverse,
			boolean isAmtBenchMark, BigDecimal exchangeRate) {
		// 根据源单ID，查询自动生成的暂估对冲单
		DynamicObject woffBill1 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill",
				new QFilter[] { new QFilter("org", "=", orgId),
						new QFilter("sourcebillid", "=", String.valueOf(busArBillId1)),
						new QFilter("srcfinbillid", "in", finArIds) });
		// Offset bills are matched by their source bill id, passed as a string, and by a source
		// financial bill among `finArIds`.
		DynamicObject woffBill2 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill",
				new QFilter[] { new QFilter("org", "=", orgId),
						new QFilter("sourcebillid", "=", String.valueOf(busArBillId2)),
						new QFilter("srcfinbillid", "in", finArIds) });
		// After the unaudit, both offset bills are expected to keep the adjust flag, clear the
		// write-off flag and hold negative entries, for example -113 and -452 for bill 1 under the
		// quantity benchmark.
		if (isReverse) {
			// 1冲回单标识
			assertEquals("冲回单表头冲回单标识有误", true, woffBill1.getBoolean("isadjust"));
			// 2冲销业务标识
			assertEquals("冲回单表头冲销业务标识有误", false, woffBill1.getBoolean("writeoffbusiness"));
			// 3单据分录
			BusBillTestChecker.entryCheckByWoff(woffBill1,
					isAmtBenchMark ? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-10),
					isAmtBenchMark ? BigDecimal.valueOf(-11.3) : BigDecimal.valueOf(-113),
					isAmtBenchMark ? BigDecimal.valueOf(-11.3)
							: BigDecimal.valueOf(-113).multiply(exchangeRate),
					0);
			// Entry 1 of bill 1's offset mirrors source entry 1 with the sign flipped: -20, -452
			// and -452 × rate.
			BusBillTestChecker.entryCheckByWoff(woffBill1,
					isAmtBenchMark ? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-20),
					isAmtBenchMark ? BigDecimal.valueOf(-22.6) : BigDecimal.valueOf(-452),
					isAmtBenchMark ? BigDecimal.valueOf(-22.6)
							: BigDecimal.valueOf(-452).multiply(exchangeRate),
					1);
			// The header is checked only after both entries.
			BusBillTestChecker.headCheck(woffBill1);
			// 4冲回单标识
			assertEquals("冲回单表头冲回单标识有误", true, woffBill2.getBoolean("isadjust"));
			// 5冲销业务标识
			assertEquals("冲回单表头冲销业务标识有误", false, woffBill2.getBoolean("writeoffbusiness"));
			// 6单据分录
			BusBillTestChecker.entryCheckByWoff(woffBill2,
					isAmtBenchMark ? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-30),
					isAmtBenchMark ? BigDecimal.valueOf(-33.9) : BigDecimal.valueOf(-1017),
					isAmtBenchMark ? BigDecimal.valueOf(-33.9)
							: BigDecimal.valueOf(-1017).multiply(exchangeRate),
					0);
			// Bill 2's second entry mirrors 40 × 40 × 1.13 = 1808 as -1808.
			BusBillTestChecker.entryCheckByWoff(woffBill2,
					isAmtBenchMark ? BigDecimal.valueOf(-1) : BigDecimal.valueOf(-40),
					isAmtBenchMark ? BigDecimal.valueOf(-45.2) : BigDecimal.valueOf(-1808),
					isAmtBenchMark ? BigDecimal.valueOf(-45.2)
							: BigDecimal.valueOf(-1808).multiply(exchangeRate),
					1);
			// 7表头
			BusBillTestChecker.headCheck(woffBill2);

		} else {
			// 1冲回单标识
			assertEquals("冲回单表头冲回单标识有误", true, woffBill1.getBoolean("isadjust"));
			// 2冲销业务标识
			assertEquals("冲回单表头冲销业务标识有误", true, woffBill1.getBoolean("writeoffbusiness"));
			// 3单据分录
			BusBillTestChecker.entryCheckByWoff(woffBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
			// Before the unaudit, both entries of the offset bill must be zero in quantity, amount
			// and local amount, with both flags true.
			BusBillTestChecker.entryCheckByWoff(woffBill1, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
			// The header is checked after both zeroed entries.
			BusBillTestChecker.headCheck(woffBill1);

			// 4冲回单标识
			assertEquals("冲回单表头冲回单标识有误", true, woffBill2.getBoolean("isadjust"));
			// 5冲销业务标识
			assertEquals("冲回单表头冲销业务标识有误", true, woffBill2.getBoolean("writeoffbusiness"));
			// 6单据分录
			BusBillTestChecker.entryCheckByWoff(woffBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
			BusBillTestChecker.entryCheckByWoff(woffBill2, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
			// Same zero expectation for bill 2's offset.
			BusBillTestChecker.headCheck(woffBill2);
		}

	}

	/**
	 * 校验生成的冲销冲回单
	 * 
	 * @param busArBillId1
	 *            业务单据id1
	 * @param busArBillId2
	 *            业务单据id2
	 * @param writeOffBillIds
	 *            财务应收单的冲销单单据IDs
	 * @param isReverse
	 *            是否反向
	 */
	private void checkWriteWoffBill(long busArBillId1, long busArBillId2, List<Long> writeOffBillIds,
			boolean isReverse, boolean isAmtBenchMark, BigDecimal exchangeRate) {
		// Reversal bills are found through the first source business bill and a source financial
		// bill among the write-off bill ids.
		if (isReverse) {
			// 校验反审核冲销单后：冲销冲回单不存在
			boolean exists1 = QueryServiceHelper.exists("ar_busbill",
					new QFilter[] { new QFilter("org", "=", orgId),
							new QFilter("mostsrcbusbillid", "=", busArBillId1),
							new QFilter("srcfinbillid", "in", writeOffBillIds) });
			// Once the write-off bill is unaudited, no reversal bill may remain for bill 1.
			assertEquals("财务应收单的冲销单反审核后未自动删除冲销冲回单。", false, exists1);

			// Same existence query for bill 2.
			boolean exists2 = QueryServiceHelper.exists("ar_busbill",
					new QFilter[] { new QFilter("org", "=", orgId),
							new QFilter("mostsrcbusbillid", "=", busArBillId2),
							new QFilter("srcfinbillid", "in", writeOffBillIds) });
			// Fails if a reversal bill for bill 2 is still present.
			assertEquals("财务应收单的冲销单反审核后未自动删除冲销冲回单。", false, exists2);
		} else {
			// 根据源单ID，查询生成的业务单据。
			DynamicObject writeWoffBill1 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill",
					new QFilter[] { new QFilter("org", "=", orgId),
							new QFilter("mostsrcbusbillid", "=", busArBillId1),
							new QFilter("srcfinbillid", "in", writeOffBillIds) });
			// The reversal bill must have both the adjust flag and the write-off flag set.
			assertEquals("冲销冲回单表头冲回单标识有误", true, writeWoffBill1.getBoolean("isadjust"));
			assertEquals("冲销冲回单表头冲销业务标识有误", true, writeWoffBill1.getBoolean("writeoffbusiness"));
			// Its entries repeat the source values with a positive sign, for example 10 and 113
			// for entry 0 under the quantity benchmark.
			BusBillTestChecker.entryCheckByWoff(writeWoffBill1,
					isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(10),
					isAmtBenchMark ? BigDecimal.valueOf(11.3) : BigDecimal.valueOf(113),
					isAmtBenchMark ? BigDecimal.valueOf(11.3)
							: BigDecimal.valueOf(113).multiply(exchangeRate),
					0);
			BusBillTestChecker.entryCheckByWoff(writeWoffBill1,
					isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(20),
					isAmtBenchMark ? BigDecimal.valueOf(22.6) : BigDecimal.valueOf(452),
					isAmtBenchMark ? BigDecimal.valueOf(22.6)
							: BigDecimal.valueOf(452).multiply(exchangeRate),
					1);
			// The header is checked before the journal, and each reversal bill is journal-checked
			// on its own.
			BusBillTestChecker.headCheck(writeWoffBill1);

			// 校验业务单据日志数据
			BusBillTestChecker.busBillJournalCheck(writeWoffBill1);

			// 根据源单ID，查询生成的业务单据。
			DynamicObject writeWoffBill2 = BusinessDataServiceHelper.loadSingleFromCache("ar_busbill",
					new QFilter[] { new QFilter("org", "=", orgId),
							new QFilter("mostsrcbusbillid", "=", busArBillId2),
							new QFilter("srcfinbillid", "in", writeOffBillIds) });
			// Same two flags are required on bill 2's reversal bill.
			assertEquals("冲销冲回单表头冲回单标识有误", true, writeWoffBill2.getBoolean("isadjust"));
			assertEquals("冲销冲回单表头冲销业务标识有误", true, writeWoffBill2.getBoolean("writeoffbusiness"));
			// Entries are expected to be 30/1017 and 40/1808 under the quantity benchmark, or
			// 1/33.9 and 1/45.2 under the amount benchmark.
			BusBillTestChecker.entryCheckByWoff(writeWoffBill2,
					isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(30),
					isAmtBenchMark ? BigDecimal.valueOf(33.9) : BigDecimal.valueOf(1017),
					isAmtBenchMark ? BigDecimal.valueOf(33.9)
							: BigDecimal.valueOf(1017).multiply(exchangeRate),
					0);
			BusBillTestChecker.entryCheckByWoff(writeWoffBill2,
					isAmtBenchMark ? BigDecimal.ONE : BigDecimal.valueOf(40),
					isAmtBenchMark ? BigDecimal.valueOf(45.2) : BigDecimal.valueOf(1808),
					isAmtBenchMark ? BigDecimal.valueOf(45.2)
							: BigDecimal.valueOf(1808).multiply(exchangeRate),
					1);
			// The journal check follows right after this header check.
			BusBillTestChecker.headCheck(writeWoffBill2);

			// 校验业务单据日志数据
			BusBillTestChecker.busBillJournalCheck(writeWoffBill2);
		}

	}

	/**
	 * 按编码删除数据（业务单据，日志表的业务单据）
	 * 
	 * @param billNos
	 *            编码数组
	 */
	private void deleteBill(String[] billNos) {
		// 按编码查询删除（ar_busbill）
		boolean exists = QueryServiceHelper.exists("ar_busbill",
				new QFilter[] { new QFilter("billno", "in", billNos) });
		// Business bills are deleted only when a match exists; the journal rows below are deleted
		// whether or not any match.
		if (exists) {
			DeleteServiceHelper.delete("ar_busbill",
					new QFilter[] { new QFilter("billno", "in", billNos) });
		}
		// 删除日志表对应单据（ar_journal）
		DeleteServiceHelper.delete("ar_journal", new QFilter[] { new QFilter("billno", "in", billNos) });
	}
}
