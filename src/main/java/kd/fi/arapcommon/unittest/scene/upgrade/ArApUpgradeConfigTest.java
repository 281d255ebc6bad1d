/*
 * JUnit scenario in three steps numbered by TestMethod, each depending on data the earlier ones
 * leave in the database. prepare creates twenty AP finance bills, clears old upgrade configs for
 * the two demo plugins and makes sure the UpgradeConfigDataCount setting is 400000. The second
 * step registers an upgrade config for each plugin through UpgradeConfigHelper.batchExecute in
 * only-insert mode and asserts that each row exists. The third waits, then counts today's prepare
 * bills whose remark equals today's date and expects at least twenty.
 */
package kd.fi.arapcommon.unittest.scene.upgrade;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.enums.UpgradeDataRangeEnum;
import kd.fi.arapcommon.helper.UpgradeConfigHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.BatchUpdateParam;

import org.junit.Test;

public class ArApUpgradeConfigTest extends AbstractJUnitTestWithOutFormPlugIn {
	
	/**
	 * Bills created per naming pattern; with two patterns the final check expects at least
	 * COUNT*2, so 10 gives 20.
	 */
	private static final int COUNT = 10;
	
	@TestMethod(1)
	@DisplayName("prepare")
	@Test
	public void prepare() {
		// Removing earlier configs for both plugins means the existence checks in the next step
		// only pass if this run inserted the rows.
		DeleteServiceHelper.delete("arap_upgradeconfig", new QFilter[] {new QFilter("plugin","in", Arrays.asList("kd.fi.arapcommon.unittest.scene.upgrade.ArApUpgradeConfigDemoTest", "kd.fi.arapcommon.unittest.scene.upgrade.ArApUpgradeConfigDemoTest_0"))});
		for (int i = 0; i < COUNT; i++) {
			String billNo = DateUtils.formatString(new Date(), "yyyy-MM-dd")+"_prepare_"+i;
			FinApBillTestDataProvider.buildByHeadPriceTaxTotal(billNo, BigDecimal.ONE);
			String billNo_0 = DateUtils.formatString(new Date(), "yyyy-MM-dd")+"_prepare_0_"+i;
			FinApBillTestDataProvider.buildByHeadPriceTaxTotal(billNo_0, BigDecimal.ONE);
		}
		QFilter filter = new QFilter("key", "=", "UpgradeConfigDataCount");
		filter.and("value", "=", "400000");
		// The setting is rewritten only when no row has this key with value 400000. The old row
		// for the key is deleted first so the insert leaves a single row, and the cache entry is
		// dropped so an old cached value is not served.
		if(!QueryServiceHelper.exists("ap_stdconfig", new QFilter[] {filter})) {
			String deleteSql = "DELETE FROM t_ap_stdconfig WHERE FKEY = 'UpgradeConfigDataCount';";
			String insertSql = "INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (1515074390851586048,'400000','UpgradeConfigDataCount','数据升级逻辑，模拟每个月用户产生40w数据');";
			DB.execute(DBRouteConst.AP, deleteSql);
			DB.execute(DBRouteConst.AP, insertSql);
			ConfigCache.remove("ap_stdconfig", "UpgradeConfigDataCount");
		}
		assertEquals(true, true);
	}

	@TestMethod(2)
	@DisplayName("insertTaskAndAutoExecute")
	@Test
	public void onlyInsetOneConfig() {
		BatchUpdateParam batchUpdateParam = new BatchUpdateParam();
		batchUpdateParam.setBizObj("ap_finapbill");
		batchUpdateParam.setPlugin("kd.fi.arapcommon.unittest.scene.upgrade.ArApUpgradeConfigDemoTest");
		batchUpdateParam.setUpgradeDataRange(UpgradeDataRangeEnum.ALL);
		// Range ALL with only-insert set; the assertion below checks that a config row now exists
		// for this plugin.
		batchUpdateParam.setOnlyInsertConfig(true);
		UpgradeConfigHelper.batchExecute(batchUpdateParam);
		QFilter filter = new QFilter("plugin", "=", "kd.fi.arapcommon.unittest.scene.upgrade.ArApUpgradeConfigDemoTest");
		assertEquals("大数据量下数据自动分批创建后台任务失败", true, QueryServiceHelper.exists("arap_upgradeconfig", new QFilter[] {filter}));
		
		
		BatchUpdateParam batchUpdateParam1 = new BatchUpdateParam();
		batchUpdateParam1.setBizObj("ap_finapbill");
		batchUpdateParam1.setPlugin("kd.fi.arapcommon.unittest.scene.upgrade.ArApUpgradeConfigDemoTest_0");
		batchUpdateParam1.setUpgradeDataRange(UpgradeDataRangeEnum.ALL);
		batchUpdateParam1.setOnlyInsertConfig(true);
		UpgradeConfigHelper.batchExecute(batchUpdateParam1);
		QFilter filter1 = new QFilter("plugin", "=", "kd.fi.arapcommon.unittest.scene.upgrade.ArApUpgradeConfigDemoTest_0");
		assertEquals("大数据量下数据自动分批创建后台任务失败", true, QueryServiceHelper.exists("arap_upgradeconfig", new QFilter[] {filter1}));
	}

	
	@TestMethod(3)
	@DisplayName("upgrade")
	@Test
	public void upgrade() throws InterruptedException {
		String remark = DateUtils.formatString(new Date(), "yyyy-MM-dd");
		QFilter filter = new QFilter("remark", "=", remark);
		// The ilike pattern date_prepare% matches both naming patterns, since date_prepare_0_i
		// also starts with date_prepare.
		filter.and("billno","ilike",DateUtils.formatString(new Date(), "yyyy-MM-dd")+"_prepare%");
		// The fixed ten-second wait gives the upgrade time to run; if it takes longer, the count
		// falls short and the test fails.
		Thread.sleep(10000);
		DataSet dataSet = QueryServiceHelper.queryDataSet("queryfinbillcount", "ap_finapbill", "count(1)", new QFilter[] {filter}, "");
		assertEquals("数据升级失败", true, dataSet.next().getInteger("count(1)")>=COUNT*2);
	}
}
