/*
 * Tests same-source reversal of AR business bills (ar_busbill) by AR financial bills
 * (ar_finarbill) whose entries point at a source type outside the supply chain, under both
 * quantity and amount benchmarks. Each case first deletes leftovers by bill number. It then builds
 * one business bill and one or two financial bills whose entries share a source bill id and source
 * entry ids, and audits the financial bills. After audit, write-off and unaudit steps it reloads
 * the business bill and checks each entry through BusBillTestChecker. initData must run first: it
 * enables org parameter ar_004, turns off the woffServiceV2 standard config, and fills the org and
 * currencyId fields that both bill builders read.
 */
package kd.fi.arapcommon.unittest.scene.process.busar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.BusArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.BusArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.BusArBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.junit.Test;

public class AR020_021_BusArBillSameSrcWoffTest extends AbstractJUnitTestPlugIn {

	/**
	 * Pause in milliseconds taken after each financial audit and each write-off, before the
	 * business bill is reloaded and checked. The checks that follow an unaudit run with no pause.
	 */
	private static final long sleepTime = 5000;
	/**
	 * Organization used for every bill and for the ar_004 parameter. It is null until initData
	 * runs.
	 */
	DynamicObject org;
	/**
	 * CNY currency id, read in initData and stamped on every business and financial bill.
	 */
	long currencyId;

	/**
	 * Sets up shared state for all cases: it loads the org and currency, enables the org's ar_004
	 * parameter, and forces the woffServiceV2 standard config to false.
	 */
	@Override
	public void initData() {
		super.initData();
		org = BaseDataTestProvider.getDetailInitOrg();
		currencyId = BaseDataTestProvider.getCurrencyCNY().getLong("id");
		//开启单到冲回参数
		Map<String, Object> params = new HashMap<>(2);
		// Parameter value "1" is what the assertion below accepts as switched on. Any other stored
		// value fails setup.
		params.put("ar_004", "1");
		SystemParameterHelper.setSystemParameter(true, org.getLong("id"), params);
		Object ar_004 = SystemParameterHelper.getARAppParameter(org.getLong("id"), "ar_004");
		// Reads the parameter back after writing it, so setup fails at once if the org does not
		// keep it, instead of the reversal checks failing later.
		assertTrue(org.getLocaleString("name") +  " 单到冲回关闭，不符合成组和核心单据冲回", "1".equals(ar_004));
		//关闭woffServiceV2标准配置
		String sql = "UPDATE t_ap_stdconfig SET fvalue = 'false' WHERE fkey = 'woffServiceV2';";
		// Writes directly to the AP database route. It updates only the row whose fkey is
		// woffServiceV2, and inserts nothing if that row is absent.
		DB.execute(DBRouteConst.AP, sql);
		// Puts the same key and value into ConfigCache, so code that reads the cache sees false
		// just as the table does.
		ConfigCache.put("ap_stdconfig", "woffServiceV2", "false");
	}

	@TestMethod(1)
	@DisplayName("initData")
	@Test
	public void testCase1() {
		// Runs setup as ordered case 1, so the later cases find the org, currency and parameters
		// ready.
		this.initData();
	}

	@TestMethod(2)
	@DisplayName("非供应链源单同源冲回：数量基准")
	@Test
	public void testCase2() throws InterruptedException{
		String busBillNo = "AR020_021_Case2_busArBillNo";
		String finBillNo = "AR020_021_Case2_finArBillNo";
		// Clears bills left by earlier runs under the same numbers, including bills that carry
		// these numbers as their source, so each run starts from a fixed state.
		deleteBill("ar_busbill", new String[]{busBillNo});
		deleteBill("ar_finarbill", new String[]{finBillNo});

		// Both bills get source id 12345602, so their entries match on source entry ids 12345603
		// and 12345604 (source id plus seq).
		DynamicObject busBill = this.prepareBusBill(busBillNo, BigDecimal.TEN, 12345602L,false);
		DynamicObject finBill = this.prepareFinBill(finBillNo, BigDecimal.TEN, 12345602L,false);

		Long finBillId = finBill.getLong("id");
		// Auditing the financial bill is the step that triggers reversal of the matching business
		// bill entries.
		BusBillTestHelper.executeOperation("audit", "ar_finarbill", new Object[]{finBillId});
		Thread.sleep(sleepTime);

		// Reloads by primary key, because the in-memory object does not reflect changes saved by
		// the audit.
		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		// Expects all figures on entry 0 and entry 1 to be zero after the audit, for both the woff
		// and the invoice check. The full 10 and -10 are reversed by the financial bill's equal
		// quantities.
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

		// Write-off runs against the audited financial bill. The id of the resulting write-off
		// bill is needed later to unaudit it.
		FinArBillTestHelper.executeWriteOff(finBillId);
		long finWriteBillId = FinArBillTestHelper.getWriteOffBillId(finBillId);
		Thread.sleep(sleepTime);

		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		// The expected figures equal the business bill's own entries again (10 × 20 = 200, -10 ×
		// 10 = -100), showing that the write-off returned what the audit had taken.
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200), 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200), 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 1);

		// Unauditing the write-off bill takes the returned amount away again, so the expected
		// figures drop back to zero with no pause.
		BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", new Object[]{finWriteBillId});
		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

		// Unauditing the original financial bill, after its write-off bill has been unaudited, is
		// expected to restore the full figures.
		BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", new Object[]{finBillId});
		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200), 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200), 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 1);

		// Teardown order: financial bill first, then the business bill is unaudited before it is
		// deleted.
		BusBillTestHelper.executeOperation("delete", "ar_finarbill", new Object[]{finBillId});
		BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busBill.getLong("id")});
		BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busBill.getLong("id")});
	}

	@TestMethod(3)
	@DisplayName("按记账日期依次冲回：数量基准一张暂估两张财务")
	@Test
	public void testCase3() throws InterruptedException{
		String busBillNo = "AR020_021_Case3_busArBillNo";
		String finBillNo1 = "AR020_021_Case3_finArBillNo1";
		String finBillNo2 = "AR020_021_Case3_finArBillNo2";
		String[] busBillNos = new String[]{busBillNo};
		deleteBill("ar_busbill", busBillNos);
		deleteBill("ar_finarbill", new String[]{finBillNo1, finBillNo2});

		// All three bills share source id 123456703, giving source entry ids 123456704 and
		// 123456705.
		DynamicObject busBill = this.prepareBusBill(busBillNo, BigDecimal.TEN, 123456703L,false);
		//填制今天的财务
		DynamicObject finBill2 = this.prepareFinBill(finBillNo2, new BigDecimal(8), 123456703L,false);
		Thread.sleep(50L);
		//昨天的财务
		DynamicObject finBill1 = this.prepareFinBill(finBillNo1, new BigDecimal(7), 123456703L,false);
		//将业务日期和记账日期提前
		Date date=DateUtils.getLastDay(new Date(),1);
		// Moves both the business date and the book date of the second-built financial bill back
		// one day, then saves it, so that it sorts earlier than the bill built first.
		finBill1.set("bizdate",date);
		finBill1.set("bookdate",date);
		SaveServiceHelper.save(new DynamicObject[]{finBill1});

		// Today's bill comes first in the array on purpose, so an implementation that followed
		// array order would reverse 8 and then 2, and fail the checks below.
		Long[] finBillIds = new Long[]{finBill2.getLong("id"), finBill1.getLong("id")};
		BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
		Thread.sleep(sleepTime);

		// 7 + 3 = 10 uses up the business bill, so all figures are expected to be zero.
		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

		// Loads the adjustment business bills (isadjust true) whose source bill number is this
		// business bill. Each one's srcfinbillid ties it to the financial bill that produced it.
		DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill","id,sourcebillid,sourcebillno,srcfinbillid,entry.seq,entry.e_quantity,entry.e_recamount",
				new QFilter[]{new QFilter("isadjust", "=", true), new QFilter("sourcebillno", "in", busBillNos)});
		for (DynamicObject woffBill : woffBills){
			DynamicObjectCollection entrys = woffBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys){
				// On the seq 1 entry (original qty 10), the reversal row from yesterday's bill
				// must hold -7, the full quantity of that bill with opposite sign.
				if (finBill1.getLong("id") == woffBill.getLong("srcfinbillid") && entry.getInt("seq") == 1){
					KDAssert.assertEquals(finBillNo1 + "昨天财务单未先冲回",  new BigDecimal(-7).compareTo(entry.getBigDecimal("e_quantity")), 0);
				}
				// Today's bill gets only the remaining -3, not its full -8. Adjustment bills from
				// any other financial bill are ignored by both conditions.
				if (finBill2.getLong("id") == woffBill.getLong("srcfinbillid") && entry.getInt("seq") == 1){
					KDAssert.assertEquals(finBillNo2 + "今天财务单未正确冲回",  new BigDecimal(-3).compareTo(entry.getBigDecimal("e_quantity")), 0);
				}
			}
		}

		// Writes off each financial bill and collects the write-off bill ids in the same order, so
		// they can be unaudited together.
		List<Long> finWriteBillIds = new ArrayList<>(2);
		for (Long finBillId : finBillIds){
			FinArBillTestHelper.executeWriteOff(finBillId);
			finWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finBillId));
		}
		Thread.sleep(sleepTime);

		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200), 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200), 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 1);

		// Unaudits both write-off bills in one operation. The figures are expected back at zero at
		// once.
		BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finWriteBillIds.toArray());
		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

		// Unauditing both original financial bills releases their reversals, so the full 10/200
		// and -10/-100 figures are expected.
		BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200), 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200), 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 1);

		BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);
		BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busBill.getLong("id")});
		BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busBill.getLong("id")});
	}

	@TestMethod(4)
	@DisplayName("非供应链源单同源冲回：金额基准")
	@Test
	public void testCase4() throws InterruptedException{
		String busBillNo = "AR020_021_Case4_busArBillNo";
		String finBillNo = "AR020_021_Case4_finArBillNo";
		deleteBill("ar_busbill", new String[]{busBillNo});
		deleteBill("ar_finarbill", new String[]{finBillNo});

		// The final true selects the amount-benchmark layout in both builders and sets the
		// receivable property.
		DynamicObject busBill = this.prepareBusBill(busBillNo, BigDecimal.TEN, 12345604L,true);
		DynamicObject finBill = this.prepareFinBill(finBillNo, BigDecimal.TEN, 12345604L,true);

		Long finBillId = finBill.getLong("id");
		BusBillTestHelper.executeOperation("audit", "ar_finarbill", new Object[]{finBillId});
		Thread.sleep(sleepTime);

		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

		FinArBillTestHelper.executeWriteOff(finBillId);
		long finWriteBillId = FinArBillTestHelper.getWriteOffBillId(finBillId);
		Thread.sleep(sleepTime);

		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		// Entry 0 keeps quantity 1 but amount 0 (1 × 0), and entry 1 holds -1 × 10 = -10.
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);

		BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", new Object[]{finWriteBillId});
		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

		BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", new Object[]{finBillId});
		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);

		BusBillTestHelper.executeOperation("delete", "ar_finarbill", new Object[]{finBillId});
		BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busBill.getLong("id")});
		BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busBill.getLong("id")});
	}

	@TestMethod(5)
	@DisplayName("按记账日期依次冲回：金额基准一张暂估两张财务")
	@Test
	public void testCase5() throws InterruptedException{
		String busBillNo = "AR020_021_Case5_busArBillNo";
		String finBillNo1 = "AR020_021_Case5_finArBillNo1";
		String finBillNo2 = "AR020_021_Case5_finArBillNo2";
		String[] busBillNos = new String[]{busBillNo};
		deleteBill("ar_busbill", busBillNos);
		deleteBill("ar_finarbill", new String[]{finBillNo1, finBillNo2});

		DynamicObject busBill = this.prepareBusBill(busBillNo, BigDecimal.TEN, 123456705L,true);
		// With the amount layout, the number passed becomes the price of the qty -1 entry, so this
		// bill's seq 2 amount is -8.
		DynamicObject finBill2 = this.prepareFinBill(finBillNo2, new BigDecimal(8), 123456705L,true);
		Thread.sleep(50L);
		DynamicObject finBill1 = this.prepareFinBill(finBillNo1, new BigDecimal(7), 123456705L,true);
		Date date=DateUtils.getLastDay(new Date(),1);
		finBill1.set("bizdate",date);
		finBill1.set("bookdate",date);
		SaveServiceHelper.save(new DynamicObject[]{finBill1});

		Long[] finBillIds = new Long[]{finBill2.getLong("id"), finBill1.getLong("id")};
		BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
		Thread.sleep(sleepTime);

		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

		// Same adjustment-bill query as in case 3. Here the amount on seq 2 is checked instead of
		// the quantity on seq 1.
		DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill","id,sourcebillid,sourcebillno,srcfinbillid,entry.seq,entry.e_quantity,entry.e_recamount",
				new QFilter[]{new QFilter("isadjust", "=", true), new QFilter("sourcebillno", "in", busBillNos)});
		for (DynamicObject woffBill : woffBills){
			DynamicObjectCollection entrys = woffBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys){
				// The reversal on seq 2 is +7, opposite in sign to the business bill's -10 entry.
				if (finBill1.getLong("id") == woffBill.getLong("srcfinbillid") && entry.getInt("seq") == 2){
					KDAssert.assertEquals(finBillNo1 + "昨天财务单未先冲回",  new BigDecimal(7).compareTo(entry.getBigDecimal("e_recamount")), 0);
				}
				// 10 - 7 leaves 3 for today's bill, although it carries 8.
				if (finBill2.getLong("id") == woffBill.getLong("srcfinbillid") && entry.getInt("seq") == 2){
					KDAssert.assertEquals(finBillNo2 + "今天财务单未正确冲回",  new BigDecimal(3).compareTo(entry.getBigDecimal("e_recamount")), 0);
				}
			}
		}

		List<Long> finWriteBillIds = new ArrayList<>(2);
		for (Long finBillId : finBillIds){
			FinArBillTestHelper.executeWriteOff(finBillId);
			finWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finBillId));
		}
		Thread.sleep(sleepTime);

		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);

		BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finWriteBillIds.toArray());
		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

		BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);

		BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);
		BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busBill.getLong("id")});
		BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busBill.getLong("id")});
	}

	@TestMethod(6)
	@DisplayName("数量基准同源冲回：财务冲销单反审核重新占用暂估单冲回额度校验")
	@Test
	public void testCase6() throws InterruptedException{
		String busBillNo = "AR020_021_Case6_busArBillNo";
		String finBillNo = "AR020_021_Case6_finArBillNo";
		deleteBill("ar_busbill", new String[]{busBillNo});
		deleteBill("ar_finarbill", new String[]{finBillNo});

		DynamicObject busBill = this.prepareBusBill(busBillNo, BigDecimal.TEN, 12345606L,false);
		DynamicObject finBill = this.prepareFinBill(finBillNo, BigDecimal.TEN, 12345606L,false);

		Long finBillId = finBill.getLong("id");
		BusBillTestHelper.executeOperation("audit", "ar_finarbill", new Object[]{finBillId});
		Thread.sleep(sleepTime);

		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

		FinArBillTestHelper.executeWriteOff(finBillId);
		long finWriteBillId = FinArBillTestHelper.getWriteOffBillId(finBillId);
		Thread.sleep(sleepTime);

		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200), 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200), 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 1);

		// Converts the business bill into a business bill through the given conversion rule id,
		// producing the manual reversal bill. The map returns the conversion result under
		// convertResult and the target bills under trgBills.
		Map<String, Object> busResult = BOTPHelper.push4Result("ar_busbill", "ar_busbill", "697561685841434624",
				Collections.singletonList(busBill.getLong("id")));
		Object convertBusArResult = busResult.get("convertResult");
		if (convertBusArResult != null){
			ConvertOperationResult result = (ConvertOperationResult) convertBusArResult;
			assertTrue("暂估手工冲回错误：" + BOTPHelper.getConvertReport(result), convertBusArResult != null);
		}
		// trgBills is cast without checking. If the push produced no target bills, the lines below
		// would fail here.
		List<DynamicObject> busBills = (List<DynamicObject>) busResult.get("trgBills");
		// Saves the pushed reversal bills through the save operation, so the reversal is applied
		// before the reload.
		BusBillTestHelper.executeOperation("save", "ar_busbill", busBills.toArray(new DynamicObject[]{}));

		// Reloads using the loaded object's own type, not the entity name, so every field of that
		// type is read.
		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), busBill.getDynamicObjectType());
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
		// After the manual reversal, the woff figures are zero but the invoice figures keep 10/200
		// and -10/-100. The manual reversal uses up the woff quota only.
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200), 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 1);

		// Unauditing the write-off bill is expected to throw an exception whose message starts
		// with the refusal text. If the call returns normally, the assertion in the try fails the
		// case.
		try{
			BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", new Object[]{finWriteBillId});
			assertTrue("财务冲销单反审核重新占用暂估单冲回额度校验失败", false);
		}catch (Exception e){
			assertTrue("财务冲销单反审核重新占用暂估单冲回额度校验失败", e.getMessage().startsWith("反审核会重新占用暂估"));
		}
	}

	@TestMethod(7)
	@DisplayName("金额基准同源冲回：财务冲销单反审核重新占用暂估单冲回额度校验")
	@Test
	public void testCase7() throws InterruptedException{
		String busBillNo = "AR020_021_Case7_busArBillNo";
		String finBillNo = "AR020_021_Case7_finArBillNo";
		deleteBill("ar_busbill", new String[]{busBillNo});
		deleteBill("ar_finarbill", new String[]{finBillNo});

		DynamicObject busBill = this.prepareBusBill(busBillNo, BigDecimal.TEN, 12345607L,true);
		DynamicObject finBill = this.prepareFinBill(finBillNo, BigDecimal.TEN, 12345607L,true);

		Long finBillId = finBill.getLong("id");
		BusBillTestHelper.executeOperation("audit", "ar_finarbill", new Object[]{finBillId});
		Thread.sleep(sleepTime);

		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

		FinArBillTestHelper.executeWriteOff(finBillId);
		long finWriteBillId = FinArBillTestHelper.getWriteOffBillId(finBillId);
		Thread.sleep(sleepTime);

		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ar_busbill");
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);

		// Uses the same conversion rule id as case 6 to push the manual reversal.
		Map<String, Object> busResult = BOTPHelper.push4Result("ar_busbill", "ar_busbill", "697561685841434624",
				Collections.singletonList(busBill.getLong("id")));
		Object convertBusArResult = busResult.get("convertResult");
		if (convertBusArResult != null){
			ConvertOperationResult result = (ConvertOperationResult) convertBusArResult;
			assertTrue("暂估手工冲回错误：" + BOTPHelper.getConvertReport(result), convertBusArResult != null);
		}
		List<DynamicObject> busBills = (List<DynamicObject>) busResult.get("trgBills");
		BusBillTestHelper.executeOperation("save", "ar_busbill", busBills.toArray(new DynamicObject[]{}));

		busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), busBill.getDynamicObjectType());
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
		// The invoice figures keep the amount-benchmark shape: quantity 1 with amount 0 on entry
		// 0, and -1 with -10 on entry 1.
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
		BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);

		try{
			BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", new Object[]{finWriteBillId});
			assertTrue("财务冲销单反审核重新占用暂估单冲回额度校验失败", false);
		}catch (Exception e){
			assertTrue("财务冲销单反审核重新占用暂估单冲回额度校验失败", e.getMessage().startsWith("反审核会重新占用暂估"));
		}
	}

	/**
	 * Builds and saves a two-entry business bill in the org and CNY currency with exchange rate 1
	 * and status "C". Each entry is tagged with srcbillid so that financial bills built with the
	 * same id match it entry by entry. With isAmtBenchMark false, the entries are number at 20 and
	 * -number at 10. With it true, they are 1 at 0 and -1 at number.
	 */
	private DynamicObject prepareBusBill(String billNo, BigDecimal number, Long srcbillid, boolean isAmtBenchMark){
		//创建单据
		List<BusArBillDataDetailVO> busEntryList = new ArrayList<>(2);
		BusArBillDataDetailVO busDetailVO1 = BusArBillDataDetailVO.New()
				.setSeq(1);
		BusArBillDataDetailVO busDetailVO2 = BusArBillDataDetailVO.New()
				.setSeq(2);
		// The amount layout puts the whole amount on seq 2. For example, number 10 gives 1 × 0 = 0
		// and -1 × 10 = -10.
		if (isAmtBenchMark){
			busDetailVO1 = busDetailVO1.setQuantity(BigDecimal.ONE).setPrice(BigDecimal.ZERO);
			busDetailVO2 = busDetailVO2.setQuantity(BigDecimal.valueOf(-1)).setPrice(number);
		} else {
			// The quantity layout mirrors the quantity. For number 10 it gives 10 × 20 = 200 and
			// -10 × 10 = -100.
			busDetailVO1 = busDetailVO1.setQuantity(number).setPrice(BigDecimal.valueOf(20));
			busDetailVO2 = busDetailVO2.setQuantity(number.negate()).setPrice(BigDecimal.TEN);
		}

		busEntryList.add(busDetailVO1);
		busEntryList.add(busDetailVO2);

		BusArBillDataVO busBillInfo = BusArBillDataVO.New()
				.setOrg(org)
				.setBillNo(billNo)
				.setCurrency(currencyId)
				.setExchangerate(BigDecimal.ONE)
				.setBillStatus("C");

		// Fetched on every call but applied only for the amount benchmark. In the quantity case
		// the bill keeps the builder's default property.
		DynamicObject recproperty = BaseDataTestProvider.getRecPropertyAmtBenchmark();
		if (isAmtBenchMark){
			busBillInfo.setPayProperty(recproperty);
		}
		// Amounts are derived from the price and quantity of each entry.
		DynamicObject busBill = BusArBillTestDataProvider.buildByPriceAndQuantity(busBillInfo, busEntryList);
		//模拟其他cloud单据生成（非供应链同源）
		busBill.set("sourcebilltype", "erkai_test");
		// Each entry's source entry id is srcbillid + seq. For example, 12345602 gives 12345603
		// and 12345604. This id is what pairs business and financial entries.
		for (DynamicObject entry : busBill.getDynamicObjectCollection("entry")){
			entry.set("e_srcbillid", srcbillid);
			entry.set("e_srcentryid", srcbillid + entry.getInt("seq"));
		}
		SaveServiceHelper.save(new DynamicObject[]{busBill});
		return busBill;
	}

	/**
	 * Builds and saves the financial counterpart with status "B", leaving the audit to the caller.
	 * Its entries use the same quantity and price layouts as prepareBusBill, so equal arguments
	 * give identical entries.
	 */
	private DynamicObject prepareFinBill(String billNo, BigDecimal number, Long srcbillid, boolean isAmtBenchMark){
		List<FinArBillDataDetailVO> entryList = new ArrayList<>(2);
		FinArBillDataDetailVO detailVO1 = FinArBillDataDetailVO.New()
				.setSeq(1).setQuantity(number).setPrice(BigDecimal.valueOf(20));
		FinArBillDataDetailVO detailVO2 = FinArBillDataDetailVO.New()
				.setSeq(2).setQuantity(number.negate()).setPrice(BigDecimal.TEN);

		// The defaults set above are overwritten in both branches, so only this choice decides the
		// entries.
		if (isAmtBenchMark){
			detailVO1 = detailVO1.setQuantity(BigDecimal.ONE).setPrice(BigDecimal.ZERO);
			detailVO2 = detailVO2.setQuantity(BigDecimal.valueOf(-1)).setPrice(number);
		} else {
			detailVO1 = detailVO1.setQuantity(number).setPrice(BigDecimal.valueOf(20));
			detailVO2 = detailVO2.setQuantity(number.negate()).setPrice(BigDecimal.TEN);
		}

		entryList.add(detailVO1);
		entryList.add(detailVO2);
		FinArBillDataVO billInfo = FinArBillDataVO.New()
				.setOrg(org)
				.setBillNo(billNo)
				.setCurrency(currencyId)
				.setExchangerate(BigDecimal.ONE)
				.setBillStatus("B");

		// As in prepareBusBill, the amount-benchmark property is set only for the amount layout.
		DynamicObject recproperty = BaseDataTestProvider.getRecPropertyAmtBenchmark();
		if (isAmtBenchMark){
			billInfo.setPayproperty(recproperty);
		}
		DynamicObject finBill = FinArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
		finBill.set("sourcebilltype", "erkai_test");
		for (DynamicObject entry : finBill.getDynamicObjectCollection("entry")){
			// The financial bill stores the source bill id in e_srcid, while the business bill
			// uses e_srcbillid. The source entry id is built the same way on both.
			entry.set("e_srcid", srcbillid);
			entry.set("e_srcentryid", srcbillid + entry.getInt("seq"));
		}
		SaveServiceHelper.save(new DynamicObject[]{finBill});
		return finBill;
	}

	/**
	 * Deletes bills of the given entity by bill number, then bills whose source bill number is in
	 * the list, then ar_journal rows with those bill numbers. This removes earlier runs' bills and
	 * what was derived from them.
	 */
	private void deleteBill(String entityKey, String[] billNos){
		DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("billno", "in", billNos)});
		// Deleting by source bill number also reaches derived bills that carry these numbers as
		// their source, such as the adjustment bills queried in cases 3 and 5.
		DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("sourcebillno", "in", billNos)});
		// Journal rows are matched on bill number only, and they are deleted on every call
		// whatever entityKey is.
		DeleteServiceHelper.delete("ar_journal", new QFilter[]{new QFilter("billno", "in", billNos)});
	}

}
