package kd.fi.arapcommon.unittest.scene.process.busar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;

import org.junit.Test;

/**
 * Scenario test for group reversal of receivable business bills: six business bills are matched
 * against six finance bills by core bill and group keys, then write-off and its undo are checked
 * to move the business bill entry amounts both ways.
 */
public class AR020_020_BusArBillGroupWoffTest extends AbstractJUnitTestPlugIn {

    /**
     * Fixed wait after each asynchronous step (finance bill audit, write-off) before reloading
     * business bills; 20000 ms is 20 s, and if the platform is slower the checks below read stale
     * amounts.
     */
    private static final long sleepTime = 20000;

    DynamicObject org;

    long currencyId;

    @Override
    public void initData() {
        super.initData();

        // organization
        org = BaseDataTestProvider.getDetailInitOrg();

        // currency CNY
        currencyId = BaseDataTestProvider.getCurrencyCNY().getLong("id");

        // setting system parameter ar_004
        Map<String, Object> params = new HashMap<>(2);
        // group write off and core writeoff close.
        params.put("ar_004", "1");
        // 业务单冲回开关option
        params.put("ar_0041", true);
        // option condition
        String condition = "{\"exprTran\":\"单据编号 以……开始 AR020_020_\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"40H23JSI7GVA\",\"leftBracket\":\"\",\"compareType\":\"60\",\"fieldName\":\"billno\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"40H23JSI7HIK\",\"value\":\"AR020_020_\"}],\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"40H23JSI7GVA\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"60\\\",\\\"fieldName\\\":\\\"billno\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"40H23JSI7HIK\\\",\\\"value\\\":\\\"AR020_020_\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\",\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\"单据编号 以……开始 AR020_020_\"},\"exprDesc\":\"单据编号 以……开始 AR020_020_\"}" ;
        // The same filter (bill number starts with "AR020_020_") is used for both reversal
        // switches, so only bills created by this test are picked up; every bill number below must
        // keep that prefix.
        params.put("ar0041_condition", "单据编号 以……开始 AR020_020_");
        params.put("ar0041_conditionvalue", condition);
        // 财务单冲回开关option
        params.put("ar_0042", true);
        params.put("ar0042_condition", "单据编号 以……开始 AR020_020_");
        params.put("ar0042_conditionvalue", condition);

        // set system parameter for single organization
        SystemParameterHelper.setSystemParameter(true, org.getLong("id"), params);

        // get the system value
        List<Long> orgIds = new ArrayList<>(2);
        orgIds.add(org.getLong("id"));
        // Reads the parameters back from the store rather than trusting the map just written, so
        // the assertion checks what the organization actually holds.
        Map<Long, Map<String, Object>> orgMaps =  SystemParameterHelper.batchGetAppParameters(Boolean.TRUE, orgIds, "ar_004", "ar_0041",
                "ar0041_conditionvalue", "ar_0042", "ar0042_conditionvalue");
        // Reuses params for the read-back values; a missing organization entry here would make the
        // next line throw instead of fail the assertion.
        params = orgMaps.get(org.getLong("id"));
        // assert system parameter value
        assertTrue(org.getLocaleString("name") + " 单到冲回关闭，不符合成组和核心单据冲回",
                "1".equals(params.get("ar_004")));

        // 设置成组冲回服务过程中间表（woff新机制）的标准配置为false，统一匹配老机制
        String sql = "UPDATE t_ap_stdconfig SET fvalue = 'false' WHERE fkey = 'woffServiceV2';";
        // Forces the old reversal mechanism both in the table and in the in-process cache;
        // updating only the table would leave a cached "true" in effect for this run.
        DB.execute(DBRouteConst.AP, sql);
        ConfigCache.put("ap_stdconfig", "woffServiceV2", "false");
    }

    @TestMethod(1)
    @DisplayName("initData")
    @Test
    public void testCase1() {
        // Runs setup explicitly as the first ordered case so the parameters are in place before
        // case 2.
        this.initData();
    }

    @TestMethod(2)
    @DisplayName("成组冲回")
    @Test
    public void testCase2() throws InterruptedException {
        // 清理所有数据
        String busBillNo1 = "AR020_020_Case2_busArBillNo1";
        String busBillNo2 = "AR020_020_Case2_busArBillNo2";
        String busBillNo3 = "AR020_020_Case2_busArBillNo3";
        String busBillNo4 = "AR020_020_Case2_busArBillNo4";
        String busBillNo5 = "AR020_020_Case2_busArBillNo5";
        String busBillNo6 = "AR020_020_Case2_busArBillNo6";
        String finBillNo1 = "AR020_020_Case2_finArBillNo1";
        String finBillNo2 = "AR020_020_Case2_finArBillNo2";
        String finBillNo3 = "AR020_020_Case2_finArBillNo3";
        String finBillNo4 = "AR020_020_Case2_finArBillNo4";
        String finBillNo5 = "AR020_020_Case2_finArBillNo5";
        String finBillNo6 = "AR020_020_Case2_finArBillNo6";
        String[] busBillNos = new String[]{busBillNo1, busBillNo2, busBillNo3, busBillNo4, busBillNo5, busBillNo6};
        // Deletes leftovers from earlier runs by bill number first, since the bills are created
        // with fixed numbers and duplicates would break matching.
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[]{finBillNo1, finBillNo2, finBillNo3, finBillNo4, finBillNo5, finBillNo6});
        // 准备数据 金额基准
        DynamicObject busBill1 = prepareBusBill(busBillNo1, BigDecimal.TEN, "woffcorebill1", "woffgroup1", false);
        // Pairs share core bill and group keys with finance bills of the same index; bills 3 and 4
        // share both keys, bill 5 has an empty group on the business side and bill 6 an empty
        // group on the finance side, so matching must still pick the finance bill with the same
        // number suffix.
        DynamicObject busBill2 = prepareBusBill(busBillNo2, BigDecimal.TEN, "woffcorebill2", "woffgroup2", true);
        DynamicObject busBill3 = prepareBusBill(busBillNo3, BigDecimal.TEN, "woffcorebill3", "woffgroup3", false);
        DynamicObject busBill4 = prepareBusBill(busBillNo4, BigDecimal.TEN, "woffcorebill3", "woffgroup3", true);
        DynamicObject busBill5 = prepareBusBill(busBillNo5, BigDecimal.TEN, "woffcorebill5", "", false);
        DynamicObject busBill6 = prepareBusBill(busBillNo6, BigDecimal.TEN, "woffcorebill6", "woffgroup6", true);
        Object[] busBillIds = new Object[]{busBill1.getLong("id"), busBill2.getLong("id"), busBill3.getLong("id"), busBill4.getLong("id"), busBill5.getLong("id"), busBill6.getLong("id")};
        // Finance bills are created in reverse order so matching cannot rely on creation order
        // lining up with business bills.
        DynamicObject finBill6 = prepareFinBill(finBillNo6, BigDecimal.TEN, "woffcorebill6", "", true);
        DynamicObject finBill5 = prepareFinBill(finBillNo5, BigDecimal.TEN, "woffcorebill5", "woffgroup5", false);
        DynamicObject finBill4 = prepareFinBill(finBillNo4, BigDecimal.TEN, "woffcorebill3", "woffgroup3", true);
        DynamicObject finBill3 = prepareFinBill(finBillNo3, BigDecimal.TEN, "woffcorebill3", "woffgroup3", false);
        DynamicObject finBill2 = prepareFinBill(finBillNo2, BigDecimal.TEN, "woffcorebill2", "woffgroup2", true);
        DynamicObject finBill1 = prepareFinBill(finBillNo1, BigDecimal.TEN, "woffcorebill1", "woffgroup1", false);
        Long[] finBillIds = new Long[]{finBill6.getLong("id"), finBill5.getLong("id"), finBill4.getLong("id"), finBill3.getLong("id"), finBill2.getLong("id"), finBill1.getLong("id")};

        // 进行业务单与财务单的匹配
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        // wait 20s, wait for woff bill
        Thread.sleep(sleepTime);
        // After auditing finance bills only, every entry of every business bill is expected to
        // stay at zero for both the write-off and invoice figures.
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
        }
        // Reversal bills are business bills flagged isadjust whose source bill number points at
        // one of the test bills; each must reference the finance bill with the same suffix.
        DynamicObject[] woffBills = BusinessDataServiceHelper.load(
                "ar_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid",
                new QFilter[]{
                        new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busBillNos)
                }
        );
        // A business bill with no reversal bill is not asserted here, so a missing match passes
        // silently.
        for (DynamicObject woffBill : woffBills) {
            if (busBillNo1.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo1 + " 匹配财务单错误", true, finBill1.getLong("id") == woffBill.getLong("srcfinbillid"));
            }
            if (busBillNo2.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo2 + " 匹配财务单错误", true, finBill2.getLong("id") == woffBill.getLong("srcfinbillid"));
            }
            if (busBillNo3.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo3 + " 匹配财务单错误", true, finBill3.getLong("id") == woffBill.getLong("srcfinbillid"));
            }
            if (busBillNo4.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo4 + " 匹配财务单错误", true, finBill4.getLong("id") == woffBill.getLong("srcfinbillid"));
            }
            if (busBillNo5.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo5 + " 匹配财务单错误", true, finBill5.getLong("id") == woffBill.getLong("srcfinbillid"));
            }
            if (busBillNo6.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo6 + " 匹配财务单错误", true, finBill6.getLong("id") == woffBill.getLong("srcfinbillid"));
            }
        }

        // 核销财务单
        List<Long> finWriteBillIds = new ArrayList<>(2);
        // Each write-off bill id is collected right after its write-off so they can all be
        // unaudited together later.
        for (Long finBillId : finBillIds) {
            FinArBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finBillId));
        }
        // wait 20s, wait for woff bill
        Thread.sleep(sleepTime);
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            // Expected figures after write-off, per entry row index: row 0 gets 0, row 1 gets 10
            // and row 2 gets 20 for both amounts, with the flag argument 1.
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
        }
        // 进行核销单的反写
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finWriteBillIds.toArray());
        // Unauditing the write-off bills is checked right away without waiting, so this step is
        // expected to take effect synchronously and return every figure to zero.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
        }
        // 反审所有的财务单
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
        // Unauditing the finance bills themselves brings back the same non-zero figures seen after
        // write-off (0, 10, 20 per row).
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
        }

        // 删除所有的财务单
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);
        // 反审所有的业务单
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", busBillIds);
        // 删除所有的业务单
        BusBillTestHelper.executeOperation("delete", "ar_busbill", busBillIds);
    }
}
