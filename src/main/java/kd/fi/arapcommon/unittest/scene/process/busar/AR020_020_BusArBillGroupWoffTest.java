/*
 * Runs scenario cases on how financial receivable bills ("ar_finarbill") reverse issued business
 * receivable bills ("ar_busbill"), and how write-off and unaudit move those reversals back and
 * forth. initData switches on ar_004, ar_0041 and ar_0042 for one organization, gives both
 * switches a billno condition with the value "AR020_020_", and sets the woffServiceV2 standard
 * config to 'false'. The org and currencyId fields that initData fills are read by all four bill
 * builders. Cases 2 onward each clear their bill numbers with deleteBill, build bills, audit the
 * financial bills, sleep, then reload the business bills by id and compare entry rows through
 * BusBillTestChecker. The builders that take a boolean make three price-stepped rows of quantity 1
 * for amount-basis cases, and the four-argument ones make two rows of a given quantity at price
 * 10.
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
import kd.fi.arapcommon.consts.BillTypeConsts;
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

/**
 * Scenario test for group reversal of receivable business bills: six business bills are matched
 * against six finance bills by core bill and group keys, then write-off and its undo are checked
 * to move the business bill entry amounts both ways.
 * <p>
 * Each case builds its bills, audits the financial bills and checks the remaining amounts on the
 * business bills. It then writes the financial bills off, unaudits that write-off and finally
 * unaudits the originals, checking after every step. The checked amounts are always ten times the
 * checked quantity.
 * <p>
 * Exercises grouped write-off of receivable business bills against financial bills that share the
 * same core-bill and group keys. It then checks each bill's entries after audit, after reversing
 * one financial bill, after unauditing that reversal, and after unauditing the financial bills.
 * <p>
 * Scenario test for group reversal of issued receivable bills ("ar_busbill") against receivable
 * bills ("ar_finarbill") that share one core bill number and group number. The reversal runs in
 * book-date order, and write-off is measured by amount. Each stage reloads the issued bills and
 * checks every entry row through BusBillTestChecker.
 * <p>
 * Exercises reversal of business receivables against financial receivables in bookdate order,
 * many-to-many on amount. Each step reloads the business bills and checks their write-off and
 * invoice quantities with BusBillTestChecker.
 * <p>
 * Unit test for bus-AR bill group write-off: write-off reversal and
 * re-occupation, plus helpers that prepare bus and fin bills and delete
 * leftover test data.
 */
public class AR020_020_BusArBillGroupWoffTest extends AbstractJUnitTestPlugIn {

    /**
     * Pause in milliseconds (20 s) between auditing or writing off financial bills and reloading
     * the business bills. The cases read once after the pause and do not poll, so the checks
     * assume the background reversal has finished by then. The literal waits 10 * 1000 * 2 and 20
     * * 1000 used in some cases are the same length.
     */
    private static final long sleepTime = 20000;

    /**
     * Organization loaded in initData. Its id keys the system parameters written there, and every
     * bill builder passes it to setOrg, so it has to be set before any bill is built.
     */
    DynamicObject org;

    /**
     * Id of the CNY currency from BaseDataTestProvider, set in initData. Every bill builder passes
     * it to setCurrency together with an exchange rate of 1.
     */
    long currencyId;

    /**
     * Sets up the shared state: loads org and currencyId, writes the reversal parameters for that
     * one organization, reads them back to assert ar_004, and pins woffServiceV2 to 'false' in
     * both the t_ap_stdconfig table and ConfigCache. testCase1 also calls it directly.
     */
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
        // The short text goes into ar0041_condition and the full filter JSON into
        // ar0041_conditionvalue. That JSON holds a single filterRow on field billno with the value
        // "AR020_020_", which is the prefix of every bill number built in this class.
        params.put("ar0041_condition", "单据编号 以……开始 AR020_020_");
        params.put("ar0041_conditionvalue", condition);
        // 财务单冲回开关option
        params.put("ar_0042", true);
        // ar_0042 gets the same text and the same filter JSON as ar_0041, so both switches carry
        // an identical billno condition.
        params.put("ar0042_condition", "单据编号 以……开始 AR020_020_");
        params.put("ar0042_conditionvalue", condition);

        // set system parameter for single organization
        SystemParameterHelper.setSystemParameter(true, org.getLong("id"), params);

        // get the system value
        List<Long> orgIds = new ArrayList<>(2);
        // The map read below is keyed by organization id, so this single id is used again to pick
        // this organization's values out of the result.
        orgIds.add(org.getLong("id"));
        Map<Long, Map<String, Object>> orgMaps =  SystemParameterHelper.batchGetAppParameters(Boolean.TRUE, orgIds, "ar_004", "ar_0041",
                "ar0041_conditionvalue", "ar_0042", "ar0042_conditionvalue");
        // params now holds the stored values rather than the ones written above, so the assertion
        // that follows checks what was actually saved. If ar_004 does not come back as "1", setup
        // fails before any case builds bills.
        params = orgMaps.get(org.getLong("id"));
        // assert system parameter value
        assertTrue(org.getLocaleString("name") + " 单到冲回关闭，不符合成组和核心单据冲回",
                "1".equals(params.get("ar_004")));

        // 设置成组冲回服务过程中间表（woff新机制）的标准配置为false，统一匹配老机制
        String sql = "UPDATE t_ap_stdconfig SET fvalue = 'false' WHERE fkey = 'woffServiceV2';";
        // The update runs on the AP database route, and the cache entry below receives the same
        // 'false', so reading the table and reading ConfigCache give the same answer. testCase30
        // sets both to 'true' and then back to 'false', which leaves this same state for the cases
        // after it.
        DB.execute(DBRouteConst.AP, sql);
        ConfigCache.put("ap_stdconfig", "woffServiceV2", "false");
    }

    /**
     * Exposes initData as the case numbered 1, so the parameter setup and its ar_004 assertion
     * also report a result of their own.
     */
    @TestMethod(1)
    @DisplayName("initData")
    @Test
    public void testCase1() {
        this.initData();
    }

    /**
     * Expected pattern for all six business bills: rows 0 to 2 read zero after the audit, return
     * to quantity 1 with amounts 0, 10 and 20 after write-off, read zero again after the write-off
     * bills are unaudited, and return to 1 / 0 / 10 / 20 after the financial bills are unaudited.
     * The srcfinbillid checks then pin down which financial bill reversed which business bill.
     */
    @TestMethod(2)
    @DisplayName("成组冲回")
    @Test
    public void testCase2() throws InterruptedException {
        // 清理所有数据
        String busBillNo1 = "AR020_020_Case2_busArBillNo1";
        // Each number carries the "AR020_020_" prefix that the ar0041/ar0042 billno condition
        // names, plus a case-specific part, so reruns and the other cases use different numbers.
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
        // Kept as an array because it feeds both deleteBill and the sourcebillno "in" filter that
        // later finds the reversal bills.
        String[] busBillNos = new String[]{busBillNo1, busBillNo2, busBillNo3, busBillNo4, busBillNo5, busBillNo6};
        // Clearing happens before building. Bills, or reversal bills pointing at these numbers,
        // left by an earlier run therefore cannot add to the amounts and matches checked below.
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[]{finBillNo1, finBillNo2, finBillNo3, finBillNo4, finBillNo5, finBillNo6});
        // 准备数据 金额基准
        DynamicObject busBill1 = prepareBusBill(busBillNo1, BigDecimal.TEN, "woffcorebill1", "woffgroup1", false);
        // Pair keys, business side then financial side. Pair 1 shares core and group, quantity
        // basis on both sides. Pair 2 is the same on amount basis. Pairs 3 and 4 all share
        // woffcorebill3/woffgroup3, with 3 on quantity basis and 4 on amount basis on both sides.
        // In pair 5 the business bill has no group and the financial bill has woffgroup5. Pair 6
        // has the group only on the business side, amount basis on both.
        DynamicObject busBill2 = prepareBusBill(busBillNo2, BigDecimal.TEN, "woffcorebill2", "woffgroup2", true);
        DynamicObject busBill3 = prepareBusBill(busBillNo3, BigDecimal.TEN, "woffcorebill3", "woffgroup3", false);
        DynamicObject busBill4 = prepareBusBill(busBillNo4, BigDecimal.TEN, "woffcorebill3", "woffgroup3", true);
        DynamicObject busBill5 = prepareBusBill(busBillNo5, BigDecimal.TEN, "woffcorebill5", "", false);
        DynamicObject busBill6 = prepareBusBill(busBillNo6, BigDecimal.TEN, "woffcorebill6", "woffgroup6", true);
        // The ids are read straight off the built objects, so the builders' results are expected
        // to be stored already. The reloads below fetch by these ids to see what the reversal
        // wrote.
        Object[] busBillIds = new Object[]{busBill1.getLong("id"), busBill2.getLong("id"), busBill3.getLong("id"), busBill4.getLong("id"), busBill5.getLong("id"), busBill6.getLong("id")};
        // Financial bills are built from 6 down to 1, so pairing by creation order would put
        // finBill6 against busBill1. The srcfinbillid checks below expect pairing by the shared
        // keys instead.
        DynamicObject finBill6 = prepareFinBill(finBillNo6, BigDecimal.TEN, "woffcorebill6", "", true);
        DynamicObject finBill5 = prepareFinBill(finBillNo5, BigDecimal.TEN, "woffcorebill5", "woffgroup5", false);
        DynamicObject finBill4 = prepareFinBill(finBillNo4, BigDecimal.TEN, "woffcorebill3", "woffgroup3", true);
        DynamicObject finBill3 = prepareFinBill(finBillNo3, BigDecimal.TEN, "woffcorebill3", "woffgroup3", false);
        DynamicObject finBill2 = prepareFinBill(finBillNo2, BigDecimal.TEN, "woffcorebill2", "woffgroup2", true);
        DynamicObject finBill1 = prepareFinBill(finBillNo1, BigDecimal.TEN, "woffcorebill1", "woffgroup1", false);
        // The audit and the write-off loop both receive the ids in this reversed order, 6 to 1.
        Long[] finBillIds = new Long[]{finBill6.getLong("id"), finBill5.getLong("id"), finBill4.getLong("id"), finBill3.getLong("id"), finBill2.getLong("id"), finBill1.getLong("id")};

        // 进行业务单与财务单的匹配
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        // wait 20s, wait for woff bill
        Thread.sleep(sleepTime);
        // The whole array is loaded with busBill1's type, which works because all six ids are
        // ar_busbill records. Zero on every row means each business bill was fully reversed by an
        // equal financial bill: quantity 1 and amounts 0 / 10 / 20 on both sides.
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            // The last argument is the entry row index. Rows 0, 1 and 2 come from prepareBusBill
            // with prices 10 × 0, 10 × 1 and 10 × 2, so a restored bill is expected at 0, 10 and
            // 20.
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
        }
        // Reversal bills are ar_busbill records with isadjust true that name the original business
        // bill in sourcebillno, and srcfinbillid records the financial bill that produced each
        // one. Only these fields are loaded because nothing else is read.
        DynamicObject[] woffBills = BusinessDataServiceHelper.load(
                "ar_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid",
                new QFilter[]{
                        new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busBillNos)
                }
        );
        // Each reversal bill returned is matched to its business bill by sourcebillno and must
        // point at the financial bill with the same suffix. This case asserts no count, so the
        // checks cover whatever reversal bills the query returned.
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
            // busBill5 has an empty group number while finBill5 has woffgroup5, so this pair
            // shares only the core bill number. The case still expects finBill5 as the source.
            if (busBillNo5.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo5 + " 匹配财务单错误", true, finBill5.getLong("id") == woffBill.getLong("srcfinbillid"));
            }
            // Mirror of pair 5: busBill6 has woffgroup6 and finBill6 has an empty group, and
            // pairing on the core bill is again expected.
            if (busBillNo6.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo6 + " 匹配财务单错误", true, finBill6.getLong("id") == woffBill.getLong("srcfinbillid"));
            }
        }

        // 核销财务单
        List<Long> finWriteBillIds = new ArrayList<>(2);
        // getWriteOffBillId is read right after executeWriteOff for the same financial bill. The
        // collected ids are later unaudited under "ar_finarbill", so the write-off bills are
        // themselves financial receivable records.
        for (Long finBillId : finBillIds) {
            FinArBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finBillId));
        }
        // wait 20s, wait for woff bill
        Thread.sleep(sleepTime);
        // After write-off every checked row is expected back at quantity 1 with amounts 0, 10 and
        // 20, meaning the reversal was released on the business bills.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
        }
        // 进行核销单的反写
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finWriteBillIds.toArray());
        // No sleep comes between this unaudit and the reload, so the case expects the reversal to
        // be taken back by the time the operation returns. All rows read zero again.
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
        // Unauditing the original financial bills is expected to release the reversal, giving the
        // same 1 / 0 / 10 / 20 values as after write-off. This reload also follows without a
        // sleep.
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

    /**
     * 按记账日期依次冲回：一张暂估，两张财务
     */
    @Test
    @TestMethod(3)
    @DisplayName("按记账日期依次冲回：一张暂估两张财务")
    public void testCase3() throws InterruptedException {
        // One business bill of quantity 10 faces two financial bills of 8 and 7 on the same core
        // bill and group. The 7 bill gets the earlier book date and is expected to reverse first,
        // leaving 10 − 7 = 3 for the 8 bill.
        String busBillNo = "AR020_020_Case3_busArBillNo";
        String finBillNo1 = "AR020_020_Case3_finArBillNo1";
        String finBillNo2 = "AR020_020_Case3_finArBillNo2";
        String[] busBillNos = new String[] {busBillNo};
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[] {finBillNo1, finBillNo2});

        // The four-argument builder makes two rows of quantity 10 at price 10, so each row holds
        // 100. Only row 0 carries the group number.
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, "woffcorebill31", "woffgroup31");
        long busBillId = busBill.getLong("id");
        // finBill2 is built first and keeps the builder's dates; the expected split still takes
        // finBill1 first because of its book date.
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(8), "woffcorebill31", "woffgroup31");
        // Puts at least 50 ms between the saves of finBill2 and finBill1.
        Thread.sleep(50);
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(7), "woffcorebill31", "woffgroup31");
        // DateUtils.getLastDay with offset 1 gives the earlier date that finBill1 is moved to; the
        // assertion text below calls it yesterday's bill. Both bizdate and bookdate receive it.
        Date date = DateUtils.getLastDay(new Date(), 1);
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        // The date change is saved before the audit, so the audited bill carries the earlier book
        // date that the ordering check depends on.
        SaveServiceHelper.save(new DynamicObject[] {finBill1});
        // finBill2 is listed first, so the expected 7-then-3 split has to come from book dates and
        // not from the order of ids handed to the audit.
        Long[] finBillIds = new Long[] {finBill2.getLong("id"), finBill1.getLong("id")};
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        // 等待后台处理
        Thread.sleep(10 * 1000 * 2);
        //校验业务单数据
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        //目前未参与
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        // Row 0 reads zero because 7 + 3 = 10 was reversed. Row 1 has no group number and keeps
        // its full 10 / 100 / 100.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        // Entry quantities are loaded as well this time, so the split per financial bill can be
        // checked on each reversal entry.
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill",
            "id,sourcebillid,sourcebillno,srcfinbillid,entry.seq,entry.e_quantity,entry.e_pricetaxtotal",
            new QFilter[] {new QFilter("isadjust", "=", Boolean.TRUE),
                new QFilter("sourcebillno", "in", busBillNos)});
        for (DynamicObject woffBill : woffBills) {
            DynamicObjectCollection entrys = woffBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                // The reversal bill from finBill1 must carry −7, the whole of finBill1's quantity.
                if (finBill1.getLong("id") == woffBill.getLong("srcfinbillid")) {
                    KDAssert.assertEquals(finBillNo1 + "昨天财务单未先冲回",
                        new BigDecimal(-7).compareTo(entry.getBigDecimal("e_quantity")), 0);
                }
                // The reversal bill from finBill2 must carry −3. finBill2 holds 8, but only 10 − 7
                // = 3 is left on the business bill after finBill1.
                if (finBill2.getLong("id") == woffBill.getLong("srcfinbillid")) {
                    KDAssert.assertEquals(finBillNo2 + "今天财务单未正确冲回",
                        new BigDecimal(-3).compareTo(entry.getBigDecimal("e_quantity")), 0);
                }
            }
        }

        // 执行核销
        List<Long> finWriteBillIds = new ArrayList<>(2);
        // Both financial bills are written off, so both reversals, 7 and 3, are expected to be
        // released.
        for (Long finBillId : finBillIds) {
            FinArBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finBillId));
        }
        // 等待后台处理
        Thread.sleep(10 * 1000 * 2);

        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        //已参与核销
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        // After write-off row 0 is back at 10 / 100 / 100, the same as row 1, which never moved.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        // 反核销、校验
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finWriteBillIds.toArray());
        // Unauditing both write-off bills takes row 0 to zero again, while row 1 stays at 10 / 100
        // / 100.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        // 反审核
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
        // Unauditing the financial bills releases the reversal, so both rows read 10 / 100 / 100.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        // 删除
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);
        // 清理
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[] {busBillId});
        BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[] {busBillId});
    }

    /**
     * 成组冲回：其他应收，往来单位为供应商
     */
    @Test
    @TestMethod(4)
    @DisplayName("成组冲回：其他应收")
    public void testCase4() throws InterruptedException {
        // Follows testCase3 with one business bill of 10 and one financial bill of 10, after both
        // have been switched to a supplier counterparty and non-default bill types. Reversal is
        // confirmed only by the presence of a reversal bill.
        String busBillNo = "AR020_020_Case4_busArBillNo";
        String finBillNo = "AR020_020_Case4_finArBillNo";
        String[] busBillNos = new String[] {busBillNo};
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[] {finBillNo});

        // The same supplier object goes into asstact on both bills, with asstacttype
        // "bd_supplier", so both bills name the same counterparty.
        DynamicObject supplier = BaseDataTestProvider.getSupplier();
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, "woffcorebill41", "woffgroup41");
        // The business bill type is a fixed id given as a long; the financial bill uses
        // BillTypeConsts.ARFIN_OTR further down.
        busBill.set("billtype", 665765867887304704L);
        busBill.set("asstacttype", "bd_supplier");
        busBill.set("asstact", supplier);
        // prepareBusBill has already built the bill, so this save stores the changed bill type and
        // counterparty before any financial bill is audited.
        SaveServiceHelper.save(new DynamicObject[] {busBill});

        long busBillId = busBill.getLong("id");
        DynamicObject finBill = prepareFinBill(finBillNo, BigDecimal.TEN, "woffcorebill41", "woffgroup41");
        finBill.set("billtype", BillTypeConsts.ARFIN_OTR);
        finBill.set("asstacttype", "bd_supplier");
        finBill.set("asstact", supplier);
        // Same for the financial bill: its bill type and counterparty are saved before the audit
        // below.
        SaveServiceHelper.save(new DynamicObject[] {finBill});

        Long[] finBillIds = new Long[] {finBill.getLong("id")};
        // With one financial bill of 10 against 10, row 0 of the business bill is expected to be
        // fully reversed.
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        // 等待后台处理
        Thread.sleep(10 * 1000 * 2);
        //校验业务单数据
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        //目前未参与
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        // Row 1 has no group number and keeps 10 / 100 / 100, as in testCase3.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        // 校验生成冲回单
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill",
            "id,sourcebillid,sourcebillno,srcfinbillid,entry.seq,entry.e_quantity,entry.e_pricetaxtotal",
            new QFilter[] {new QFilter("isadjust", "=", Boolean.TRUE),
                new QFilter("sourcebillno", "in", busBillNos)});
        // Only the existence of at least one reversal bill is asserted. The srcfinbillid and entry
        // fields are loaded but not checked here.
        KDAssert.assertEquals(busBillNo + "未冲回", true, woffBills.length > 0);
        // 执行核销
        List<Long> finWriteBillIds = new ArrayList<>(2);
        for (Long finBillId : finBillIds) {
            FinArBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finBillId));
        }
        // 等待后台处理
        Thread.sleep(10 * 1000 * 2);

        // After write-off both rows are expected at 10 / 100 / 100.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        //已参与核销
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        // 反核销、校验
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finWriteBillIds.toArray());
        // Unauditing the write-off bill is expected to take row 0 back to zero; row 1 is
        // unchanged.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        // 反审核
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
        // Unauditing the financial bill releases row 0 again, so both rows read 10 / 100 / 100.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        // 删除
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);
        // 清理
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[] {busBillId});
        BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[] {busBillId});
    }

    /**
     * 成组冲回：红字，正负数业务单与财务单各自成对冲回
     */
    @Test
    @TestMethod(5)
    @DisplayName("成组冲回：红字")
    public void testCase5() throws InterruptedException {
        // Four business bills of quantity 1 or −1 at price 10, so amounts of 10 or −10, face four
        // financial bills with the same signs. Bill 2 and bill 4 on each side use the
        // amount-benchmark receipt property. The expected pairing is bill N with bill N, that is,
        // matching sign and matching property.
        String busBillNo1 = "AR020_020_Case5_busArBillNo1";
        String busBillNo2 = "AR020_020_Case5_busArBillNo2";
        String busBillNo3 = "AR020_020_Case5_busArBillNo3";
        String busBillNo4 = "AR020_020_Case5_busArBillNo4";
        String finBillNo1 = "AR020_020_Case5_finArBillNo1";
        String finBillNo2 = "AR020_020_Case5_finArBillNo2";
        String finBillNo3 = "AR020_020_Case5_finArBillNo3";
        String finBillNo4 = "AR020_020_Case5_finArBillNo4";

        String[] busBillNos = new String[] {busBillNo1, busBillNo2, busBillNo3, busBillNo4};
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[] {finBillNo1, finBillNo2, finBillNo3, finBillNo4});

        // One amount-benchmark receipt property object is shared by busBill2, busBill4, finBill2
        // and finBill4.
        DynamicObject payproperty = BaseDataTestProvider.getRecPropertyAmtBenchmark();
        DynamicObject busBill1 = prepareBusBill(busBillNo1, BigDecimal.ONE, "woffcorebill5", "woffgroup5");
        DynamicObject busBill2 = prepareBusBill(busBillNo2, BigDecimal.ONE, "woffcorebill5", "woffgroup5");
        // The four-argument builder takes no property, so the property is set afterwards and saved
        // below together with busBill4.
        busBill2.set("payproperty", payproperty);
        DynamicObject busBill3 = prepareBusBill(busBillNo3, new BigDecimal(-1), "woffcorebill5", "woffgroup5");
        DynamicObject busBill4 = prepareBusBill(busBillNo4, new BigDecimal(-1), "woffcorebill5", "woffgroup5");
        busBill4.set("payproperty", payproperty);

        // Only busBill2 and busBill4 changed after building, so only they are saved again;
        // busBill1 and busBill3 stay as built.
        SaveServiceHelper.save(new DynamicObject[] {busBill2, busBill4});
        // The later checks find bills by billno, so the order of these ids does not affect which
        // expectations apply.
        Object[] busBillIds = {busBill1.getLong("id"), busBill2.getLong("id"), busBill3.getLong("id"),
            busBill4.getLong("id")};

        // The financial bills put the core bill string "woffcorebill5" into the group number too.
        // Their group therefore differs from the business bills' "woffgroup5", and the pairs share
        // only the core bill number.
        DynamicObject finBill4 = prepareFinBill(finBillNo4, new BigDecimal(-1), "woffcorebill5", "woffcorebill5");
        finBill4.set("payproperty", payproperty);
        DynamicObject finBill3 = prepareFinBill(finBillNo3, new BigDecimal(-1), "woffcorebill5", "woffcorebill5");

        DynamicObject finBill2 = prepareFinBill(finBillNo2, BigDecimal.ONE, "woffcorebill5", "woffcorebill5");
        finBill2.set("payproperty", payproperty);
        // finBill4 and finBill2 are saved with their property. finBill3 stays as prepareFinBill
        // built it, and finBill1 is built after this save.
        SaveServiceHelper.save(new DynamicObject[] {finBill4, finBill2});
        DynamicObject finBill1 = prepareFinBill(finBillNo1, BigDecimal.ONE, "woffcorebill5", "woffcorebill5");
        Long[] finBillIds =
            new Long[] {finBill4.getLong("id"), finBill3.getLong("id"), finBill2.getLong("id"), finBill1.getLong("id")};
        // The audit receives the ids in the order 4, 3, 2, 1.
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        // 等待后台处理
        Thread.sleep(10 * 1000 * 2);
        //校验业务单数据， 未参与冲回，都是0
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        // Only row 0 is checked in this case.
        for (DynamicObject busBill : busBills) {
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        }

        // 校验生成冲回单
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill",
            "id,sourcebillid,sourcebillno,srcfinbillid",
            new QFilter[] {new QFilter("isadjust", "=", Boolean.TRUE),
                new QFilter("sourcebillno", "in", busBillNos)});
        for (DynamicObject woffBill : woffBills) {
            // finBill1 - busBill1 / finBill2 - busBill2 / finBill3 - busBill3 / finBill4 - busBill4 各自成对冲回
            if (busBillNo1.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo1 + " 匹配财务单错误", true,
                    finBill1.getLong("id") == woffBill.getLong("srcfinbillid"));
            }
            if (busBillNo2.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo2 + " 匹配财务单错误", true,
                    finBill2.getLong("id") == woffBill.getLong("srcfinbillid"));
            }
            if (busBillNo3.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo3 + " 匹配财务单错误", true,
                    finBill3.getLong("id") == woffBill.getLong("srcfinbillid"));
            }
            if (busBillNo4.equals(woffBill.getString("sourcebillno"))) {
                KDAssert.assertEquals("编号为：" + busBillNo4 + " 匹配财务单错误", true,
                    finBill4.getLong("id") == woffBill.getLong("srcfinbillid"));
            }
        }

        // 执行核销
        List<Long> finWriteBillIds = new ArrayList<>(2);
        // Each financial bill is written off, and its write-off bill id is kept for the unaudit
        // that follows.
        for (Long finBillId : finBillIds) {
            FinArBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finBillId));
        }
        // 等待后台处理
        Thread.sleep(10 * 1000 * 2);
        // 核销后校验业务单
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            // This dispatch reads "billno" from the bus bills themselves. Only bus bills whose
            // loaded value equals one of these numbers get the positive or negative checks.
            if (busBillNo1.equals(busBill.getString("billno"))
                || busBillNo2.equals(busBill.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 0);
            }
            if (busBillNo3.equals(busBill.getString("billno"))
                || busBillNo4.equals(busBill.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(-10), new BigDecimal(-10),
                    0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(-10),
                    new BigDecimal(-10), 0);
            }
        }

        // 执行反核销
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finWriteBillIds.toArray());
        // 已反核销，都应该校验为0
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        // Unauditing the write-off bills takes row 0 of all four business bills back to zero,
        // whatever the sign.
        for (DynamicObject busBill : busBills) {
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        }

        // 反审核
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
        // 反审核后校验业务单
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        // After the financial bills are unaudited the values match the write-off step: 1 / 10 / 10
        // on the positive bills and 1 / −10 / −10 on the negative ones. The first expected value
        // stays 1 for the negative bills too.
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))
                || busBillNo2.equals(busBill.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 0);
            }
            if (busBillNo3.equals(busBill.getString("billno"))
                || busBillNo4.equals(busBill.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(-10), new BigDecimal(-10),
                    0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(-10),
                    new BigDecimal(-10), 0);
            }
        }
        // 删除
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);

        // 清理
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete", "ar_busbill", busBillIds);
    }

    /**
     * 按记账日期依次冲回：两张暂估一张财务
     */
    @TestMethod(10)
    @Test
    @DisplayName("按记账日期依次冲回：两张暂估一张财务")
    public void testCase10() throws InterruptedException {
        // Two business bills of 8 and 7 face one financial bill of 10. busArBill1, with 7, gets
        // the earlier book date and is expected to be fully reversed first. The remaining 10 − 7 =
        // 3 comes off busArBill2, which keeps 8 − 3 = 5.
        String busArBillNo1 = "AR020_020_Case10_busArBillNo1";
        String busArBillNo2 = "AR020_020_Case10_busArBillNo2";
        String finArBillNo = "AR020_020_Case10_finArBillNo";
        String[] busArBillNos = new String[]{busArBillNo1, busArBillNo2};

        // 准备数据
        this.deleteBill("ar_busbill", busArBillNos);
        this.deleteBill("ar_finarbill", new String[]{finArBillNo});

        String groupnumber = "woffgroup_Case10";
        String corebillno = "woffcorebill_Case10";
        // busArBill2 is built first and keeps the builder's dates.
        DynamicObject busArBill2 = this.prepareBusBill(busArBillNo2, new BigDecimal(8), corebillno, groupnumber);
        // Puts at least 50 ms between the saves of the two business bills.
        Thread.sleep(50L);
        DynamicObject busArBill1 = this.prepareBusBill(busArBillNo1, new BigDecimal(7), corebillno, groupnumber);
        // Offset 1 from DateUtils.getLastDay becomes busArBill1's bizdate and bookdate, saved
        // before the financial bill is audited.
        Date date = DateUtils.getLastDay(new Date(), 1);
        busArBill1.set("bizdate", date);
        busArBill1.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{busArBill1});

        // The checks find bills by billno, so the order of these ids does not matter.
        Object[] billIds = new Object[]{busArBill2.getLong("id"), busArBill1.getLong("id")};

        // The single financial bill keeps the builder's dates.
        DynamicObject finArBill = this.prepareFinBill(finArBillNo, BigDecimal.TEN, corebillno, groupnumber);
        Long[] finArBillIds = new Long[]{finArBill.getLong("id")};

        // 核销
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finArBillIds);

        // 校验结果
        Thread.sleep(20 * 1000);
        DynamicObject[] busArBills = BusinessDataServiceHelper.load(billIds, busArBill1.getDynamicObjectType());
        for (DynamicObject billobj : busArBills) {
            if (busArBillNo1.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            }
            if (busArBillNo2.equals(billobj.getString("billno"))) {
                // Row 0 of busArBill2 keeps 5 of its 8, which at price 10 is 5 / 50 / 50.
                // busArBill1's row 0 reads zero.
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
            }
        }
        DynamicObject[] negBusArBills = BusinessDataServiceHelper.load("ar_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busArBillNos)});
        // Two reversal bills are expected, one per business bill touched: 7 from busArBill1 and 3
        // from busArBill2.
        KDAssert.assertEquals("冲回单数量错误", 2, negBusArBills.length);

        List<Long> finArBillIds2 = new ArrayList<>(2);
        // The loop runs once and keeps the write-off bill id in finArBillIds2 for the unaudit
        // below.
        for (Long finArBillId : finArBillIds) {
            // 冲回
            FinArBillTestHelper.executeWriteOff(finArBillId);
            Long writeOffBillId = FinArBillTestHelper.getWriteOffBillId(finArBillId);
            finArBillIds2.add(writeOffBillId);
        }

        // 校验结果
        Thread.sleep(20 * 1000);
        // After write-off both business bills are back in full: 7 / 70 / 70 and 8 / 80 / 80.
        busArBills = BusinessDataServiceHelper.load(billIds, busArBill1.getDynamicObjectType());
        for (DynamicObject billobj : busArBills) {
            if (busArBillNo1.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(7), new BigDecimal(70), new BigDecimal(70), 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(7), new BigDecimal(70), new BigDecimal(70), 0);
            }
            if (busArBillNo2.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(8), new BigDecimal(80), new BigDecimal(80), 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(8), new BigDecimal(80), new BigDecimal(80), 0);
            }
        }

        // 反核销
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finArBillIds2.toArray());
        // Unauditing the write-off bill returns to the post-audit state: zero on busArBill1 and 5
        // / 50 / 50 on busArBill2.
        busArBills = BusinessDataServiceHelper.load(billIds, busArBill1.getDynamicObjectType());
        for (DynamicObject billobj : busArBills) {
            if (busArBillNo1.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            }
            if (busArBillNo2.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
            }
        }

        // 反核销，恢复数据
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finArBillIds);
        // This time the original financial bill (finArBillIds) is unaudited, not the write-off
        // bill, and both business bills return to full.
        busArBills = BusinessDataServiceHelper.load(billIds, busArBill1.getDynamicObjectType());
        for (DynamicObject billobj : busArBills) {
            if (busArBillNo1.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(7), new BigDecimal(70), new BigDecimal(70), 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(7), new BigDecimal(70), new BigDecimal(70), 0);
            }
            if (busArBillNo2.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(8), new BigDecimal(80), new BigDecimal(80), 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(8), new BigDecimal(80), new BigDecimal(80), 0);
            }
        }

        // 删除相关单据
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finArBillIds);
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", billIds);
        BusBillTestHelper.executeOperation("delete", "ar_busbill", billIds);
    }

    /**
     * 按记账日期依次成组冲回：数量基准多对多
     */
    @TestMethod(11)
    @Test
    @DisplayName("按记账日期依次成组冲回：数量基准多对多")
    public void testCase11() throws InterruptedException {
        // Three business bills (2, 3 and 5) and two financial bills (3 and 6) share one core bill
        // and group. The expected numbers take busArBill1 (offset 2) first, then busArBill2
        // (offset 1), then busArBill3 (builder's date), with finArBill1 (offset 1) ahead of
        // finArBill2. finArBill1's 6 takes 2 + 4, and finArBill2's 3 takes the last 1 of
        // busArBill2 plus 2 of busArBill3, leaving 1.
        String busArBillNo1 = "AR020_020_Case11_busArBillNo1";
        String busArBillNo2 = "AR020_020_Case11_busArBillNo2";
        String busArBillNo3 = "AR020_020_Case11_busArBillNo3";
        String finArBillNo1 = "AR020_020_Case11_finArBillNo1";
        String finArBillNo2 = "AR020_020_Case11_finArBillNo2";
        String[] busArBillNos = new String[]{busArBillNo1, busArBillNo2, busArBillNo3};

        // 准备数据
        this.deleteBill("ar_busbill", busArBillNos);
        this.deleteBill("ar_finarbill", new String[]{finArBillNo1, finArBillNo2});
        String groupnumber = "woffgroup_Case11";
        String corebillno = "woffcorebill_Case11";
        // date (offset 1) goes to busArBill2 and finArBill1; date2 (offset 2) goes only to
        // busArBill1.
        Date date = DateUtils.getLastDay(new Date(), 1);
        DynamicObject busArBill1 = this.prepareBusBill(busArBillNo1, new BigDecimal(2), corebillno, groupnumber);
        Date date2 = DateUtils.getLastDay(new Date(), 2);
        busArBill1.set("bizdate", date2);
        busArBill1.set("bookdate", date2);
        SaveServiceHelper.save(new DynamicObject[]{busArBill1});
        // busArBill3 keeps the builder's dates, which places it last in the expected order.
        DynamicObject busArBill3 = this.prepareBusBill(busArBillNo3, new BigDecimal(3), corebillno, groupnumber);
        Thread.sleep(50L);
        // busArBill2 is built after the pause and then moved to date.
        DynamicObject busArBill2 = this.prepareBusBill(busArBillNo2, new BigDecimal(5), corebillno, groupnumber);
        busArBill2.set("bizdate", date);
        busArBill2.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{busArBill2});
        // This array is used only to reload the business bills, and the checks look each bill up
        // by billno.
        Object[] busArBillIds = new Object[]{busArBill3.getLong("id"), busArBill2.getLong("id"), busArBill1.getLong("id")};

        // finArBill2 (3) keeps the builder's dates. finArBill1 (6) is built after the pause and
        // moved to date, so it reverses first.
        DynamicObject finArBill2 = this.prepareFinBill(finArBillNo2, new BigDecimal(3), corebillno, groupnumber);
        Thread.sleep(50L);
        DynamicObject finArBill1 = this.prepareFinBill(finArBillNo1, new BigDecimal(6), corebillno, groupnumber);
        finArBill1.set("bizdate", date);
        finArBill1.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{finArBill1});

        Long[] finArBillIds = new Long[]{finArBill2.getLong("id"), finArBill1.getLong("id")};

        // 核销
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finArBillIds);

        // 校验结果
        Thread.sleep(20 * 1000);
        DynamicObject[] busArBills = BusinessDataServiceHelper.load(busArBillIds, busArBill1.getDynamicObjectType());
        for (DynamicObject billobj : busArBills) {
            if (busArBillNo1.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByInvoice(billobj, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
            }
            if (busArBillNo2.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByInvoice(billobj, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);
            }
            if (busArBillNo3.equals(billobj.getString("billno"))) {
                // busArBill3's row 0 keeps 3 − 2 = 1, shown as 1 / 10 / 10. Row 1 of every
                // business bill keeps its full quantity because that row has no group number.
                BusBillTestChecker.entryCheckByWoff(billobj, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByInvoice(billobj, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
            }
        }
        DynamicObject[] negBusArBills = BusinessDataServiceHelper.load("ar_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busArBillNos)});
        // Four reversal bills match the split: finArBill1 to busArBill1 (2) and busArBill2 (4),
        // and finArBill2 to busArBill2 (1) and busArBill3 (2).
        KDAssert.assertEquals("冲回单数量错误", 4, negBusArBills.length);

        // Only finArBill1 is written off, so only its reversals, 2 on busArBill1 and 4 on
        // busArBill2, should come back.
        Long finArBillId1 = finArBill1.getLong("id");

        // 冲回
        FinArBillTestHelper.executeWriteOff(finArBillId1);
        Long writeOffBillId1 = FinArBillTestHelper.getWriteOffBillId(finArBillId1);

        // 校验结果
        Thread.sleep(20 * 1000);
        // Expected after write-off: busArBill1 at 2 / 20 / 20 (full), busArBill2 at 4 / 40 / 40 (1
        // is still held by finArBill2), and busArBill3 unchanged at 1 / 10 / 10.
        busArBills = BusinessDataServiceHelper.load(busArBillIds, busArBill1.getDynamicObjectType());
        for (DynamicObject billobj : busArBills) {
            if (busArBillNo1.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
            }
            if (busArBillNo2.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(4), new BigDecimal(40), new BigDecimal(40), 0);
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(4), new BigDecimal(40), new BigDecimal(40), 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);
            }
            if (busArBillNo3.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByInvoice(billobj, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
            }
        }

        // 反核销
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", new Object[]{writeOffBillId1});
        // Unauditing that one write-off bill returns every business bill to its post-audit
        // numbers.
        busArBills = BusinessDataServiceHelper.load(busArBillIds, busArBill1.getDynamicObjectType());
        for (DynamicObject billobj : busArBills) {
            if (busArBillNo1.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByInvoice(billobj, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
            }
            if (busArBillNo2.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByInvoice(billobj, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);
            }
            if (busArBillNo3.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByInvoice(billobj, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
            }
        }

        // 反核销，恢复数据
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finArBillIds);
        // Unauditing both financial bills releases everything: row 0 goes back to 2, 5 and 3, with
        // amounts 20, 50 and 30.
        busArBills = BusinessDataServiceHelper.load(busArBillIds, busArBill1.getDynamicObjectType());
        for (DynamicObject billobj : busArBills) {
            if (busArBillNo1.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
            }
            if (busArBillNo2.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);
            }
            if (busArBillNo3.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 0);
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
            }
        }

        // 删除相关单据
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finArBillIds);
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", busArBillIds);
        BusBillTestHelper.executeOperation("delete", "ar_busbill", busArBillIds);
    }

    /**
     * Amount-basis version of testCase11. Business bases 20, 50 and 30 give rows 0 / 20 / 40, 0 /
     * 50 / 100 and 0 / 30 / 60. Financial bases 60 and 30 give 0 / 60 / 120 and 0 / 30 / 60. On
     * row 1, 100 on the business side meets 90, so busBill3 keeps 10 on row 1 and 20 on row 2.
     */
    @Test
    @TestMethod(12)
    @DisplayName("按记账日期依次成组冲回：金额基准多对多")
    public void testCase12() throws InterruptedException {
        // 清理原有数据
        String busBillNo1 = "AR020_020_Case12_busArBillNo1";
        String busBillNo2 = "AR020_020_Case12_busArBillNo2";
        String busBillNo3 = "AR020_020_Case12_busArBillNo3";
        String finBillNo1 = "AR020_020_Case12_finArBillNo1";
        String finBillNo2 = "AR020_020_Case12_finArBillNo2";
        String[] busBillNos = {busBillNo1,busBillNo2,busBillNo3};
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[]{finBillNo1,finBillNo2});
        // 单据
        Date date = DateUtils.getLastDay(new Date(), 1);
        // The trailing true sets the amount-benchmark receipt property, so these bills are
        // reversed by amount while quantity stays 1 per row.
        DynamicObject busBill1 = prepareBusBill(busBillNo1, new BigDecimal(20), "woffcorebill_Case12", "woffgroup_Case12", true);
        Date date2 = DateUtils.getLastDay(new Date(), 2);
        busBill1.set("bizdate", date2);
        busBill1.set("bookdate", date2);
        SaveServiceHelper.save(new DynamicObject[]{busBill1});
        // busBill3 keeps the builder's dates; busBill2 is built after the pause and moved to date,
        // and busBill1 was moved to date2 above.
        DynamicObject busBill3 = prepareBusBill(busBillNo3, new BigDecimal(30), "woffcorebill_Case12", "woffgroup_Case12", true);
        Thread.sleep(50);
        DynamicObject busBill2 = prepareBusBill(busBillNo2, new BigDecimal(50), "woffcorebill_Case12", "woffgroup_Case12", true);
        busBill2.set("bizdate", date);
        busBill2.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{busBill2});
        Object[] busBillIds = {busBill3.getLong("id"),busBill2.getLong("id"),busBill1.getLong("id")};
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(30), "woffcorebill_Case12", "woffgroup_Case12", true);
        Thread.sleep(50);
        // finBill1 (base 60) is built after the pause and moved to date, so it reverses before
        // finBill2 (base 30).
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(60), "woffcorebill_Case12", "woffgroup_Case12", true);
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{finBill1});
        Long[] finBillIds = {finBill2.getLong("id"),finBill1.getLong("id")};

        // 审核
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        Thread.sleep(20 * 1000);
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            if(busBillNo1.equals(busBill.getString("billno")) || busBillNo2.equals(busBill.getString("billno"))){
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }
            if(busBillNo3.equals(busBill.getString("billno"))){
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // busBill3 keeps 100 − 90 = 10 on row 1 and 200 − 180 = 20 on row 2. Its quantity
                // stays 1 because this reversal is by amount.
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            }
        }

        // 校验冲回单数量
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{
                        new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busBillNos)});
        // Four reversal bills are expected, the same count as in the quantity version.
        KDAssert.assertEquals("冲回单数量错误", 4, woffBills.length);
        Long finBillId1 = finBill1.getLong("id");
        // 执行冲回
        FinArBillTestHelper.executeWriteOff(finBillId1);
        // Only finBill1 is written off. Its write-off bill id is kept for the single-bill unaudit
        // below.
        Long finWriteBillId1 = FinArBillTestHelper.getWriteOffBillId(finBillId1);
        Thread.sleep(20 * 1000);
        // After write-off busBill1 is back at 20 / 40 and busBill2 at 40 / 80 of its 50 / 100.
        // finBill1's row 1 amount of 60 is 20 + 40 and its row 2 amount of 120 is 40 + 80, while
        // busBill3 is unchanged.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            if(busBillNo1.equals(busBill.getString("billno"))){
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);
            }
            if(busBillNo2.equals(busBill.getString("billno"))){
                // busBill2 is still partly reversed, and its row-0 first value is expected as 0
                // here, whereas busBill1 and busBill3 expect 1.
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(80), new BigDecimal(80), 2);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(80), new BigDecimal(80), 2);
            }
            if(busBillNo3.equals(busBill.getString("billno"))){
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            }
        }

        // 反审核冲回单
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", new Object[]{finWriteBillId1});
        // Unauditing the write-off bill brings back the post-audit state: busBill1 and busBill2 at
        // zero, and busBill3 holding 10 and 20.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            if(busBillNo1.equals(busBill.getString("billno")) || busBillNo2.equals(busBill.getString("billno"))){
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }
            if(busBillNo3.equals(busBill.getString("billno"))){
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            }
        }

        // 反审核
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
        // Unauditing both financial bills restores every row: busBill1 at 20 / 40, busBill2 at 50
        // / 100, busBill3 at 30 / 60.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            if(busBillNo1.equals(busBill.getString("billno"))){
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);
            }
            if(busBillNo2.equals(busBill.getString("billno"))){
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(100), new BigDecimal(100), 2);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(100), new BigDecimal(100), 2);
            }
            if(busBillNo3.equals(busBill.getString("billno"))){
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(60), new BigDecimal(60), 2);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(60), new BigDecimal(60), 2);
            }
        }

        // 删除单据
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);
        BusBillTestHelper.executeOperation("unaudit","ar_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete","ar_busbill", busBillIds);
    }

	/**
	 * 按记账日期依次成组冲回，数量基准完全核销
	 */
	@TestMethod(13)
	@DisplayName("按记账日期依次成组冲回：数量基准完全核销")
	@Test
	public void testCase13() throws InterruptedException {
		// Quantity case with four business bills (2, 5, 3, 4) against financial bills of 8 and 9.
		// Every entry of finBill1 (9) is flagged e_isallverify before saving. The business side
		// holds 2 + 5 + 3 + 4 = 14 on row 0 and the financial side 9 + 8 = 17.
		String busBillNo1 = "AR020_020_Case13_busArBillNo1";
		String busBillNo2 = "AR020_020_Case13_busArBillNo2";
		String busBillNo3 = "AR020_020_Case13_busArBillNo3";
		String busBillNo4 = "AR020_020_Case13_busArBillNo4";
		String finBillNo1 = "AR020_020_Case13_finArBillNo1";
		String finBillNo2 = "AR020_020_Case13_finArBillNo2";
		String[] busBillNos = new String[]{ busBillNo1, busBillNo2, busBillNo3, busBillNo4 };
		deleteBill("ar_busbill", busBillNos);
		deleteBill("ar_finarbill", new String[]{ finBillNo1, finBillNo2 });
		// 准备业务单
		Date date = DateUtils.getLastDay(new Date(), 1);
		// 业务单1：数量 2
		DynamicObject busBill1 = prepareBusBill(busBillNo1, BigDecimal.valueOf(2), "woffcorebill_Case13", "woffgroup_Case13");
		// busBill1 moves to date2 (offset 2), busBill2 below to date (offset 1); busBill3 and
		// busBill4 keep the builder's dates.
		Date date2 = DateUtils.getLastDay(new Date(), 2);
		busBill1.set("bizdate", date2);
		busBill1.set("bookdate", date2);
		SaveServiceHelper.save(new DynamicObject[] { busBill1 });
		// 业务单3：数量 3
		DynamicObject busBill3 = prepareBusBill(busBillNo3, BigDecimal.valueOf(3), "woffcorebill_Case13", "woffgroup_Case13");
		// Puts at least 50 ms between the saves of busBill3 and busBill2.
		Thread.sleep(50);
		// 业务单2：记账日期：date，数量 5
		DynamicObject busBill2 = prepareBusBill(busBillNo2, BigDecimal.valueOf(5), "woffcorebill_Case13", "woffgroup_Case13");
		busBill2.set("bizdate", date);
		busBill2.set("bookdate", date);
		SaveServiceHelper.save(new DynamicObject[] { busBill2 });
		// 业务单4：数量 4
		DynamicObject busBill4 = prepareBusBill(busBillNo4, BigDecimal.valueOf(4), "woffcorebill_Case13", "woffgroup_Case13");
		// busBill4 is built last and not re-dated. The id order does not matter because the checks
		// go by billno.
		Object[] busBillIds = new Object[]{ busBill4.getLong("id"), busBill3.getLong("id"), busBill2.getLong("id"), busBill1.getLong("id") };
		// 准备财务单
		// 财务单2：数量 8
		DynamicObject finBill2 = prepareFinBill(finBillNo2, BigDecimal.valueOf(8), "woffcorebill_Case13", "woffgroup_Case13");
		Thread.sleep(50);
		// 财务单1：记账日期：date，数量 9
		DynamicObject finBill1 = prepareFinBill(finBillNo1, BigDecimal.valueOf(9), "woffcorebill_Case13", "woffgroup_Case13");
		finBill1.set("bizdate", date);
		finBill1.set("bookdate", date);
		// The flag is set on every entry of finBill1 and saved together with its new dates, so the
		// audit below sees the stored flags.
		for (DynamicObject entry : finBill1.getDynamicObjectCollection("entry")) {
			entry.set("e_isallverify", Boolean.TRUE);
		}
		SaveServiceHelper.save(new DynamicObject[] { finBill1 });
		Long[] finBillIds = new Long[]{ finBill2.getLong("id"), finBill1.getLong("id") };
		BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
		// 等待冲回开始
		Thread.sleep(sleepTime);//20 秒
		// 校验业务单冲回情况，不判断冲回单及相关状态
		DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
		// The else branch covers busBill1, busBill2 and busBill4, and checks row 0 only.
		for (DynamicObject busBill : busBills) {
			if (busBillNo3.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30), BigDecimal.valueOf(30), 1);
				// For busBill3 the two checkers expect different row-0 values after the audit:
				// zero from the write-off check but 1 / 10 / 10 from the invoice check. Row 1
				// keeps 3 / 30 / 30 in both.
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.valueOf(10), BigDecimal.valueOf(10), 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30), BigDecimal.valueOf(30), 1);
			} else {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
			}
		}
		// 查询生成的冲回单
		DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill",
				"id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal", new QFilter[] {
						new QFilter("isadjust", "=", Boolean.TRUE), new QFilter("sourcebillno", "in", busBillNos) });
		// Four reversal bills are expected from the two financial bills.
		KDAssert.assertEquals("冲回单数量错误", 4, woffBills.length);
		Long finBillId1 = finBill1.getLong("id");
		// Only finBill1, the bill whose entries carry e_isallverify, is written off.
		FinArBillTestHelper.executeWriteOff(finBillId1);
		// 核销后的核销单
		Long finWriteBillId1 = FinArBillTestHelper.getWriteOffBillId(finBillId1);
		// 等待冲回开始
		Thread.sleep(sleepTime);//20 秒
		// 校验核销后业务单冲回情况
		busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
		// After write-off busBill1 and busBill2 read full on rows 0 and 1, at 2 / 20 / 20 and 5 /
		// 50 / 50, which accounts for 7 of finBill1's 9.
		for (DynamicObject busBill : busBills) {
			if (busBillNo1.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(2), BigDecimal.valueOf(20),
						BigDecimal.valueOf(20), 0);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(2), BigDecimal.valueOf(20),
						BigDecimal.valueOf(20), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(2), BigDecimal.valueOf(20),
						BigDecimal.valueOf(20), 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(2), BigDecimal.valueOf(20),
						BigDecimal.valueOf(20), 1);
			}
			if (busBillNo2.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
						BigDecimal.valueOf(50), 0);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
						BigDecimal.valueOf(50), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
						BigDecimal.valueOf(50), 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
						BigDecimal.valueOf(50), 1);
			}
			if (busBillNo3.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 1);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 1);
			}
		}
		// 核销单反审核后校验业务单
		BusBillTestHelper.executeOperation("unaudit", "ar_finarbill",
				new Object[] { finWriteBillId1 });
		// Unauditing the write-off bill returns to the post-audit expectations, including the
		// split between the two checkers on busBill3's row 0.
		busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
		for (DynamicObject busBill : busBills) {
			if (busBillNo3.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, 0);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.valueOf(10),
						BigDecimal.valueOf(10), 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 1);
			} else {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO,
						BigDecimal.ZERO, 0);
			}
		}
		// 财务单反审核后校验业务单
		BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
		// After the financial bills are unaudited every business bill reads full on rows 0 and 1:
		// 2, 5, 3 and 4, at 10 per unit.
		busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
		for (DynamicObject busBill : busBills) {
			if (busBillNo1.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(2), BigDecimal.valueOf(20),
						BigDecimal.valueOf(20), 0);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(2), BigDecimal.valueOf(20),
						BigDecimal.valueOf(20), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(2), BigDecimal.valueOf(20),
						BigDecimal.valueOf(20), 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(2), BigDecimal.valueOf(20),
						BigDecimal.valueOf(20), 1);
			}
			if (busBillNo2.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
						BigDecimal.valueOf(50), 0);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
						BigDecimal.valueOf(50), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
						BigDecimal.valueOf(50), 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50),
						BigDecimal.valueOf(50), 1);
			}
			if (busBillNo3.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 0);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(3), BigDecimal.valueOf(30),
						BigDecimal.valueOf(30), 1);
			}
			if (busBillNo4.equals(busBill.getString("billno"))) {
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(4), BigDecimal.valueOf(40),
						BigDecimal.valueOf(40), 0);
				BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(4), BigDecimal.valueOf(40),
						BigDecimal.valueOf(40), 1);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(4), BigDecimal.valueOf(40),
						BigDecimal.valueOf(40), 0);
				BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(4), BigDecimal.valueOf(40),
						BigDecimal.valueOf(40), 1);
			}
		}
		// 删除财务单
		BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);
		// 删除业务单
		BusBillTestHelper.executeOperation("unaudit", "ar_busbill", busBillIds);
		BusBillTestHelper.executeOperation("delete", "ar_busbill", busBillIds);
	}

    /**
     * Amount version of testCase13. Business bases 20, 30, 50 and 40 give a row-1 sum of 140;
     * financial bases 90, with e_isallverify on every entry, and 80 give 170. After the audit
     * busBill1 and busBill2 read zero on all rows, and busBill3 and busBill4 read zero on rows 1
     * and 2 by the write-off check.
     */
    @TestMethod(14)
    @DisplayName("按记账日期依次成组冲回：金额基准完全核销")
    @Test
    public void testCase14() throws InterruptedException {
        String corebillno = "woffcorebill_Case14";
        String groupnumber = "woffgroup_Case14";
        // 下发单单据编号
        String busBillNo1 = "AR020_020_Case14_busArBillNo1", busBillNo2 = "AR020_020_Case14_busArBillNo2",
                busBillNo3 = "AR020_020_Case14_busArBillNo3", busBillNo4 = "AR020_020_Case14_busArBillNo4";
        // 应收单单据编号
        String finBillNo1 = "AR020_020_Case14_finArBillNo1", finBillNo2 = "AR020_020_Case14_finArBillNo2";
        // 删除单据以防已存在
        String[] busBillNos = new String[] {busBillNo1, busBillNo2, busBillNo3};
        // Only three of the numbers go into busBillNos; the same array later scopes the
        // reversal-bill query.
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[] {finBillNo1, finBillNo2});

        // 记账日期
        Date bookDateCur = DateUtils.getLastDay(new Date(), 1);
        // 下发单1：金额 20，使用另一记账日期
        DynamicObject busBill1 = prepareBusBill(busBillNo1, new BigDecimal(20), corebillno, groupnumber, true);
        // The offset-2 date goes to busBill1 and the offset-1 date to busBill2 and finBill1;
        // busBill3, busBill4 and finBill2 keep the builder's dates.
        Date lastmonth = DateUtils.getLastDay(new Date(), 2);
        busBill1.set("bizdate", lastmonth);
        busBill1.set("bookdate", lastmonth);
        SaveServiceHelper.save(new DynamicObject[] {busBill1});
        // 下发单3：金额 30
        DynamicObject busBill3 = prepareBusBill(busBillNo3, new BigDecimal(30), corebillno, groupnumber, true);
        // 休眠0.05s，保证修改时间不一致
        Thread.sleep(50);
        // 下发单2：金额 50
        DynamicObject busBill2 = prepareBusBill(busBillNo2, new BigDecimal(50), corebillno, groupnumber, true);
        busBill2.set("bizdate", bookDateCur);
        busBill2.set("bookdate", bookDateCur);
        SaveServiceHelper.save(new DynamicObject[] {busBill2});
        // 下发单4：金额 40
        DynamicObject busBill4 = prepareBusBill(busBillNo4, new BigDecimal(40), corebillno, groupnumber, true);
        Object[] busBillIds = new Object[] {busBill4.getLong("id"), busBill3.getLong("id"), busBill2.getLong("id"),
                busBill1.getLong("id")};

        // 应收单2：金额 80
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(80), corebillno, groupnumber, true);
        // 休眠0.05s，保证修改时间不一致
        Thread.sleep(50);
        // 应收单1：金额 90，整单核销
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(90), corebillno, groupnumber, true);
        finBill1.set("bizdate", bookDateCur);
        finBill1.set("bookdate", bookDateCur);
        // Every entry of finBill1 is flagged e_isallverify, and the flags are saved together with
        // its new dates before the audit.
        DynamicObjectCollection entryColl = finBill1.getDynamicObjectCollection("entry");
        for (DynamicObject entryRow : entryColl) {
            entryRow.set("e_isallverify", Boolean.TRUE);
        }
        SaveServiceHelper.save(new DynamicObject[] {finBill1});
        Long[] finBillIds = new Long[] {finBill2.getLong("id"), finBill1.getLong("id")};

        // 审核应收单
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        // 等待服务队列执行
        Thread.sleep(sleepTime);

        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            // 下发单1
            if (busBillNo1.equals(busBill.getString("billno"))) {
                // 成组核销
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
                // 累计开票
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }
            // 下发单2
            if (busBillNo2.equals(busBill.getString("billno"))) {
                // 成组核销
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
                // 累计开票
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }
            // 下发单3
            if (busBillNo3.equals(busBill.getString("billno"))) {
                // 成组核销
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
                // 累计开票
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // busBill3's invoice check expects 10 and 20 on rows 1 and 2 while its write-off
                // check expects zero there. busBill4 expects zero on those rows in both checks.
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            }
            // 下发单4
            if (busBillNo4.equals(busBill.getString("billno"))) {
                // 成组核销
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
                // 累计开票
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }
        }

        QFilter fltSrcFin = new QFilter("isadjust", "=", Boolean.TRUE);
        QFilter fltSrcBillNo = new QFilter("sourcebillno", "in", busBillNos);
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[] {fltSrcFin, fltSrcBillNo});
        // 应生成4张冲回单
        KDAssert.assertEquals("冲回单数量错误", 4, woffBills.length);

        // finBillIds[1] is finBill1, so only the 90 bill with e_isallverify is written off.
        FinArBillTestHelper.executeWriteOff(finBillIds[1]);
        // 应收单1的核销单
        Long woffId1 = FinArBillTestHelper.getWriteOffBillId(finBillIds[1]);
        // 等待服务队列执行
        Thread.sleep(sleepTime);

        // Expected after write-off: busBill1 at 20 / 40, busBill2 at 50 / 100 with a row-0 first
        // value of 0, busBill3 at 30 / 60, and busBill4 still at zero on rows 1 and 2.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            // 下发单1
            if (busBillNo1.equals(busBill.getString("billno"))) {
                // 成组核销
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);
                // 累计开票
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20),
                        1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40),
                        2);
            }
            // 下发单2
            if (busBillNo2.equals(busBill.getString("billno"))) {
                // 成组核销
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(100), new BigDecimal(100), 2);
                // 累计开票
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(50), new BigDecimal(50),
                        1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(100),
                        new BigDecimal(100), 2);
            }
            // 下发单3
            if (busBillNo3.equals(busBill.getString("billno"))) {
                // 成组核销
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(60), new BigDecimal(60), 2);
                // 累计开票
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(30), new BigDecimal(30),
                        1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(60), new BigDecimal(60),
                        2);
            }
            // 下发单4
            if (busBillNo4.equals(busBill.getString("billno"))) {
                // 成组核销
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
                // 累计开票
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }
        }

        // 反审核核销单
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", new Object[] {woffId1});
        // Unauditing the write-off bill returns to the post-audit expectations for all four bills.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            // 下发单1
            if (busBillNo1.equals(busBill.getString("billno"))) {
                // 成组核销
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
                // 累计开票
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }
            // 下发单2
            if (busBillNo2.equals(busBill.getString("billno"))) {
                // 成组核销
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
                // 累计开票
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }
            // 下发单3
            if (busBillNo3.equals(busBill.getString("billno"))) {
                // 成组核销
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
                // 累计开票
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            }
            // 下发单4
            if (busBillNo4.equals(busBill.getString("billno"))) {
                // 成组核销
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
                // 累计开票
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }
        }

        // 反审核应收单
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
        // After the financial bills are unaudited all four bills read full, including busBill4 at
        // 40 / 80.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            // 下发单1
            if (busBillNo1.equals(busBill.getString("billno"))) {
                // 成组核销
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);
                // 累计开票
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);
            }
            // 下发单2
            if (busBillNo2.equals(busBill.getString("billno"))) {
                // 成组核销
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(100), new BigDecimal(100), 2);
                // 累计开票
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(100), new BigDecimal(100), 2);
            }
            // 下发单3
            if (busBillNo3.equals(busBill.getString("billno"))) {
                // 成组核销
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(60), new BigDecimal(60), 2);
                // 累计开票
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(60), new BigDecimal(60), 2);
            }
            // 下发单4
            if (busBillNo4.equals(busBill.getString("billno"))) {
                // 成组核销
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(80), new BigDecimal(80), 2);
                // 累计开票
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(80), new BigDecimal(80), 2);
            }
        }

        // 删除应收单
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);

        // 反审核并删除下发单
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete", "ar_busbill", busBillIds);
    }

    /**
     * Core-bill version of testCase11, with the same quantities (2, 3, 5 against 3 and 6) and the
     * same dates, but every group number is empty. The expected reversal therefore covers row 1 as
     * well as row 0 of each business bill.
     */
    @TestMethod(21)
    @DisplayName("按记账日期依次核心单据冲回：数量基准多对多")
    @Test
    public void testCase21() throws InterruptedException {

        // 准备数据
        String busBillNo1 = "AR020_020_Case21_busArBillNo1";
        String busBillNo2 = "AR020_020_Case21_busArBillNo2";
        String busBillNo3 = "AR020_020_Case21_busArBillNo3";

        String finBillNo1 = "AR020_020_Case21_finArBillNo1";
        String finBillNo2 = "AR020_020_Case21_finArBillNo2";

        String[] busBillNos = new String[] { busBillNo1, busBillNo2, busBillNo3 };

        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[] { finBillNo1, finBillNo2 });

        // 准备营收单，各单据记账日期不同
        Date date = DateUtils.getLastDay(new Date(), 1);
        // An empty group number is passed, so row 0 gets "" and row 1 gets none. Neither row
        // differs from the other on group.
        DynamicObject busBill1 = this.prepareBusBill(busBillNo1, new BigDecimal(2), "woffcorebill_Case21", "");
        // 修改业务日期和记账日期
        Date date2 = DateUtils.getLastDay(new Date(), 2);
        busBill1.set("bizdate", date2);
        busBill1.set("bookdate", date2);
        SaveServiceHelper.save(new DynamicObject[] { busBill1 });

        // busBill3 keeps the builder's dates and so comes last in the expected order.
        DynamicObject busBill3 = this.prepareBusBill(busBillNo3, new BigDecimal(3), "woffcorebill_Case21", "");

        Thread.sleep(50);
        // 第二次准备单据要确保单据id在第一次准备单据后
        DynamicObject busBill2 = this.prepareBusBill(busBillNo2, new BigDecimal(5), "woffcorebill_Case21", "");
        busBill2.set("bizdate", date);
        busBill2.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[] { busBill2 });

        Object[] busBillIds = new Object[] { busBill3.getLong("id"), busBill2.getLong("id"), busBill1.getLong("id") };

        // 准备财务应收单
        DynamicObject finBill2 = this.prepareFinBill(finBillNo2, new BigDecimal(3), "woffcorebill_Case21", "");
        Thread.sleep(50);
        // finBill1 (6) is built after the pause and moved to date, so it reverses before finBill2
        // (3).
        DynamicObject finBill1 = this.prepareFinBill(finBillNo1, new BigDecimal(6), "woffcorebill_Case21", "");
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[] { finBill1 });

        Long[] finBillIds = new Long[] { finBill2.getLong("id"), finBill1.getLong("id") };

        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);

        // 等待冲回完成
        Thread.sleep(sleepTime);

        // After the audit busBill1 and busBill2 read zero on both rows, and busBill3 keeps 1 / 10
        // / 10 on both rows, the same split as testCase11 now applied to two rows.
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        // 营收单1、2全部冲回，营收单3部分冲回
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno")) || busBillNo2.equals(busBill.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            }
            if (busBillNo3.equals(busBill.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 1);
            }
        }
        // 验证红字单
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[] { new QFilter("isadjust", "=", true), new QFilter("sourcebillno", "in", busBillNos) });
        // Four reversal bills are expected, the same count as testCase11, even though two rows per
        // bill move here.
        KDAssert.assertEquals("冲回单数量错误", 4, woffBills.length);

        Long finBillId1 = finBill1.getLong("id");
        // Only finBill1 is written off. Its 6 should come back as 2 on busBill1 and 4 on busBill2,
        // on both rows.
        FinArBillTestHelper.executeWriteOff(finBillId1);

        Long finWriteBillId1 = FinArBillTestHelper.getWriteOffBillId(finBillId1);
        Thread.sleep(sleepTime);
        // 核销后检查营收单
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        // Expected after write-off: busBill1 at 2 / 20 / 20 and busBill2 at 4 / 40 / 40 on both
        // rows, with busBill3 unchanged.
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
            }
            if (busBillNo2.equals(busBill.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(4), new BigDecimal(40), new BigDecimal(40), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(4), new BigDecimal(40), new BigDecimal(40), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(4), new BigDecimal(40), new BigDecimal(40), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(4), new BigDecimal(40), new BigDecimal(40), 1);
            }
            if (busBillNo3.equals(busBill.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 1);
            }
        }
        // 反审核核销单
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", new Object[] { finWriteBillId1 });
        // 退回后全部清回
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno")) || busBillNo2.equals(busBill.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            }
            if (busBillNo3.equals(busBill.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 1);
            }
        }
        // Unauditing both financial bills restores 2, 5 and 3 on both rows of the three business
        // bills.
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
        // 退回后全部清回
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
            }
            if (busBillNo2.equals(busBill.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);
            }
            if (busBillNo3.equals(busBill.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
            }
        }

        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete", "ar_busbill", busBillIds);
    }

    /**
     * Core-bill version of testCase12, with the same amounts and dates but empty group numbers.
     * The expected values on rows 1 and 2 match testCase12 at every step.
     */
    @TestMethod(22)
    @DisplayName("按记账日期依次核心单据冲回：金额基准多对多")
    @Test
    public void testCase22() throws InterruptedException {
        String busBillNo1 = "AR020_020_Case22_busArBillNo1", busBillNo2 = "AR020_020_Case22_busArBillNo2", busBillNo3 = "AR020_020_Case22_busArBillNo3";
        String finBillNo1 = "AR020_020_Case22_finArBillNo1", finBillNo2 = "AR020_020_Case22_finArBillNo2";
        String[] busBillNos = new String[] {busBillNo1, busBillNo2, busBillNo3};
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[] {finBillNo1, finBillNo2});
        Date date = DateUtils.getLastDay(new Date(), 1);
        // Amount-basis bill with base 20 (rows 0 / 20 / 40), moved to date2 and saved before any
        // financial bill exists.
        DynamicObject busBill1 = this.prepareBusBill(busBillNo1, new BigDecimal(20), "woffcorebill_Case22", "", true);
        Date date2 = DateUtils.getLastDay(new Date(), 2);
        busBill1.set("bizdate", date2);
        busBill1.set("bookdate", date2);
        SaveServiceHelper.save(new DynamicObject[] {busBill1});
        DynamicObject busBill3 = this.prepareBusBill(busBillNo3, new BigDecimal(30), "woffcorebill_Case22", "", true);
        Thread.sleep(50);
        DynamicObject busBill2 = this.prepareBusBill(busBillNo2, new BigDecimal(50), "woffcorebill_Case22", "", true);
        busBill2.set("bizdate", date);
        busBill2.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[] {busBill2});
        Object[] busBillIds = new Object[] {busBill3.getLong("id"), busBill2.getLong("id"), busBill1.getLong("id")};

        // finBill2 (base 30) keeps the builder's dates; finBill1 (base 60) is built after the
        // pause and moved to date.
        DynamicObject finBill2 = this.prepareFinBill(finBillNo2, new BigDecimal(30), "woffcorebill_Case22", "", true);
        Thread.sleep(50);
        DynamicObject finBill1 = this.prepareFinBill(finBillNo1, new BigDecimal(60), "woffcorebill_Case22", "", true);
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[] {finBill1});
        Long[] finBillIds = new Long[] {finBill2.getLong("id"), finBill1.getLong("id")};
        // Both financial bills are audited together; their book dates decide which one reverses
        // first.
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        Thread.sleep(sleepTime);
        // 结果前检查
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno")) || busBillNo2.equals(busBill.getString("billno"))) {
                // 冲销、开票、核销数量对比及核销单关联关系检查
                // 预付：可冲销数量0，已冲销数量0，剩余可冲销数量0
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应付：可冲销数量0，已冲销数量0，剩余可冲销数量0
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                // 应收：可冲销数量0，已冲销数量0，剩余可冲销数量0
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
                // 预结算、应收核销、预收核销数量对比检查
                // 预结算：可核销数量0，已核销数量0，剩余可核销数量0
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应收核销：可核销数量0，已核销数量0，剩余可核销数量0
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                // 预收核销：可核销数量0，已核销数量0，剩余可核销数量0
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                // 冲销、开票、核销数量对比及核销单关联关系检查
                // 预付：可冲销数量1，已冲销数量0，剩余可冲销数量0
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应付：可冲销数量1，已冲销数量10，剩余可冲销数量10
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 1);
                // 应收：可冲销数量1，已冲销数量20，剩余可冲销数量20
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
                // 预结算、应收核销、预收核销数量对比检查
                // 预结算：可核销数量1，已核销数量0，剩余可核销数量0
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应收：可核销数量1，已核销数量10，剩余可核销数量10
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10),
                    1);
                // 应收：可核销数量1，已核销数量20，剩余可核销数量20
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20),
                    2);
            }
        }
        // 核销日志：核销结果检查
        DynamicObject[] woffBills =
            BusinessDataServiceHelper.load("ar_busbill", "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[] {new QFilter("isadjust", "=", Boolean.TRUE),
                    new QFilter("sourcebillno", "in", busBillNos)});
        // Four reversal bills are expected, as in testCase12.
        KDAssert.assertEquals("冲回单数量错误", 4, woffBills.length);

        // 核心单据执行核销
        Long finBillId1 = finBill1.getLong("id");
        // Only finBill1 (60 / 120) is written off, so 20 + 40 on row 1 and 40 + 80 on row 2 should
        // come back to busBill1 and busBill2.
        FinArBillTestHelper.executeWriteOff(finBillId1);
        Long finWriteBillId1 = FinArBillTestHelper.getWriteOffBillId(finBillId1);
        Thread.sleep(sleepTime);
        // 核心单据执行核销结果检查
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                // 冲销、开票、核销数量对比及核销单关联关系检查
                // 预付：可冲销数量1，已冲销数量0，剩余可冲销数量0
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应付：可冲销数量1，已冲销数量20，剩余可冲销数量20
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                // 应收：可冲销数量1，已冲销数量40，剩余可冲销数量40
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);
                // 预结算、应收核销、预收核销数量对比检查
                // 预结算：可核销数量1，已核销数量0，剩余可核销数量0
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应收：可核销数量1，已核销数量20，剩余可核销数量20
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20),
                    1);
                // 应收：可核销数量1，已核销数量40，剩余可核销数量40
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40),
                    2);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                // 冲销、开票、核销数量对比及核销单关联关系检查
                // 预付：可冲销数量0，已冲销数量0，剩余可冲销数量0
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应付：可冲销数量1，已冲销数量40，剩余可冲销数量40
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 1);
                // 应收：可冲销数量1，已冲销数量80，剩余可冲销数量80
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(80), new BigDecimal(80), 2);
                // 预结算、应收核销、预收核销数量对比检查
                // 预结算：可核销数量0，已核销数量0，剩余可核销数量0
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应收：可核销数量1，已核销数量40，剩余可核销数量40
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40),
                    1);
                // 应收：可核销数量1，已核销数量80，剩余可核销数量80
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(80), new BigDecimal(80),
                    2);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                // 冲销、开票、核销数量对比及核销单关联关系检查
                // 预付：可冲销数量1，已冲销数量0，剩余可冲销数量0
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应付：可冲销数量1，已冲销数量10，剩余可冲销数量10
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 1);
                // 应收：可冲销数量1，已冲销数量20，剩余可冲销数量20
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
                // 预结算、应收核销、预收核销数量对比检查
                // 预结算：可核销数量1，已核销数量0，剩余可核销数量0
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应收：可核销数量1，已核销数量10，剩余可核销数量10
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10),
                    1);
                // 应收：可核销数量1，已核销数量20，剩余可核销数量20
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20),
                    2);
            }
        }
        // Unauditing the write-off bill returns to the post-audit state: busBill1 and busBill2 at
        // zero, and busBill3 holding 10 and 20.
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", new Object[] {finWriteBillId1});
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno")) || busBillNo2.equals(busBill.getString("billno"))) {
                // 冲销、开票、核销数量对比及核销单关联关系检查
                // 预付：可冲销数量0，已冲销数量0，剩余可冲销数量0
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应付：可冲销数量0，已冲销数量0，剩余可冲销数量0
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                // 应收：可冲销数量0，已冲销数量0，剩余可冲销数量0
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
                // 预结算、应收核销、预收核销数量对比检查
                // 预结算：可核销数量0，已核销数量0，剩余可核销数量0
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应收核销：可核销数量0，已核销数量0，剩余可核销数量0
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                // 预收核销：可核销数量0，已核销数量0，剩余可核销数量0
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                // 冲销、开票、核销数量对比及核销单关联关系检查
                // 预付：可冲销数量1，已冲销数量0，剩余可冲销数量0
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应付：可冲销数量1，已冲销数量10，剩余可冲销数量10
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 1);
                // 应收：可冲销数量1，已冲销数量20，剩余可冲销数量20
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
                // 预结算、应收核销、预收核销数量对比检查
                // 预结算：可核销数量1，已核销数量0，剩余可核销数量0
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应收：可核销数量1，已核销数量10，剩余可核销数量10
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10),
                    1);
                // 应收：可核销数量1，已核销数量20，剩余可核销数量20
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20),
                    2);
            }
        }
        // Unauditing the financial bills restores every business bill to its full amounts on rows
        // 1 and 2.
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                // 冲销、开票、核销数量对比及核销单关联关系检查
                // 预付：可冲销数量1，已冲销数量0，剩余可冲销数量0
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应付：可冲销数量1，已冲销数量20，剩余可冲销数量20
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                // 应收：可冲销数量1，已冲销数量40，剩余可冲销数量40
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);
                // 预结算、应收核销、预收核销数量对比检查
                // 预结算：可核销数量1，已核销数量0，剩余可核销数量0
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应收：可核销数量1，已核销数量20，剩余可核销数量20
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20),
                    1);
                // 应收：可核销数量1，已核销数量40，剩余可核销数量40
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40),
                    2);
            }
            if (busBillNo2.equals(busBill.getString("billno"))) {
                // 冲销、开票、核销数量对比及核销单关联关系检查
                // 预付：可冲销数量1，已冲销数量0，剩余可冲销数量0
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应付：可冲销数量1，已冲销数量50，剩余可冲销数量50
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(50), new BigDecimal(50), 1);
                // 应收：可冲销数量1，已冲销数量100，剩余可冲销数量100
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(100), new BigDecimal(100), 2);
                // 预结算、应收核销、预收核销数量对比检查
                // 预结算：可核销数量1，已核销数量0，剩余可核销数量0
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应收：可核销数量1，已核销数量50，剩余可核销数量50
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(50), new BigDecimal(50),
                    1);
                // 应收：可核销数量1，已核销数量100，剩余可核销数量100
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(100), new BigDecimal(100),
                    2);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                // 冲销、开票、核销数量对比及核销单关联关系检查
                // 预付：可冲销数量1，已冲销数量0，剩余可冲销数量0
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应付：可冲销数量1，已冲销数量30，剩余可冲销数量30
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(30), new BigDecimal(30), 1);
                // 应收：可冲销数量1，已冲销数量60，剩余可冲销数量60
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(60), new BigDecimal(60), 2);
                // 预结算、应收核销、预收核销数量对比检查
                // 预结算：可核销数量1，已核销数量0，剩余可核销数量0
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // 应收：可核销数量1，已核销数量30，剩余可核销数量30
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(30), new BigDecimal(30),
                    1);
                // 应收：可核销数量1，已核销数量60，剩余可核销数量60
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(60), new BigDecimal(60),
                    2);
            }
        }
        // 删除财务应收单，反审核并删除业务应收单
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete", "ar_busbill", busBillIds);
    }

    /**
     * Runs the audit with woffServiceV2 set to 'true' and the write-off with it set to 'false'.
     * Each business bill (base 10, rows 0 / 10 / 20) faces one financial bill at base 20 (rows 0 /
     * 20 / 40) on its own core bill. busBill2 and finBill2 use the amount-benchmark property.
     */
    @TestMethod(30)
    @DisplayName("\u5386\u53f2\u6838\u5fc3\u5355\u636e\u51b2\u56de\u51b2\u9500")
    @Test
    public void testCase30() throws InterruptedException {

        //1.前置准备
        String sql = "UPDATE t_ap_stdconfig SET fvalue = 'true' WHERE fkey = 'woffServiceV2';";
        // The table row and ConfigCache are both set to 'true' before any bill of this case is
        // built.
        DB.execute(DBRouteConst.AP, sql);
        //更新系统参数-开启关联性冲销
        ConfigCache.put("ap_stdconfig", "woffServiceV2", "true");
        String busBillNo1 = "AR020_020_Case30_busArBillNo1";
        String busBillNo2 = "AR020_020_Case30_busArBillNo2";
        String finBillNo1 = "AR020_020_Case30_finArBillNo1";
        String finBillNo2 = "AR020_020_Case30_finArBillNo2";
        String[] busBillNos = {busBillNo1, busBillNo2};
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[]{finBillNo1, finBillNo2});
        //构造业财单据
        DynamicObject busBill1 = prepareBusBill(busBillNo1, BigDecimal.TEN, "woffcorebill_Case30", "", false);
        //构造金额基准收款属性的业财单据
        DynamicObject busBill2 = prepareBusBill(busBillNo2, BigDecimal.TEN, "woffcorebill_Case300", "", true);
        // The two business bills use different core bill numbers, woffcorebill_Case30 and
        // woffcorebill_Case300, so each can only meet the financial bill with the same core
        // number.
        Object[] busBillIds = new Object[]{busBill1.getLong("id"), busBill2.getLong("id")};
        //构造财务应收单
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(20), "woffcorebill_Case30", "", false);
        //构造金额基准收款属性的财务应收单
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(20), "woffcorebill_Case300", "", true);
        Long[] finBillIds = new Long[]{finBill1.getLong("id"), finBill2.getLong("id")};
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        //2.财务应收单审核后, 校验开票\冲销情况
        Thread.sleep(sleepTime);
        //业财单据关联的财务应收单已审核, 业财单据的冲销数量和金额应为0
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill2.getDynamicObjectType());
        // Expected after the audit: the write-off check reads zero on every row, while the invoice
        // check reads 0 / −10 / −10 on row 1 and 0 / −20 / −20 on row 2. These are the business
        // amounts minus the financial ones: 10 − 20 and 20 − 40.
        for (DynamicObject busBill : busBills) {
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, new BigDecimal(-10), new BigDecimal(-10), 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, new BigDecimal(-20), new BigDecimal(-20), 2);
        }

        // 3.历史核心单据冲回冲销, 并校验结果
        {
            //3.1更新系统参数-关闭关联性冲销
            sql = "UPDATE t_ap_stdconfig SET fvalue = 'false' WHERE fkey = 'woffServiceV2';";
            // The config goes back to 'false' before the write-off, and stays that way for the
            // cases run after this one.
            DB.execute(DBRouteConst.AP, sql);
            ConfigCache.put("ap_stdconfig", "woffServiceV2", "false");
            //3.2执行冲销
            List<Long> finWriteBillIds = new ArrayList<>(2);
            // Both financial bills are written off, and their write-off bill ids are kept for step
            // 3.4.
            for (Long finBillId : finBillIds) {
                FinArBillTestHelper.executeWriteOff(finBillId);
                finWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finBillId));
            }
            //业财单据的数量和金额应反写, 并被净额开票
            //3.3校验冲销单冲销情况
            Thread.sleep(sleepTime);
            // After write-off both checks read quantity 1 with amounts 0, 10 and 20, the business
            // bills' own values.
            busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
            for (DynamicObject busBill : busBills) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            }
            //3.4财务冲销单反审核后,业财单据的冲销额度应重新占用
            BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finWriteBillIds.toArray());
            // Unauditing the write-off bills brings back the post-audit values, including the
            // negative invoice amounts.
            busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
            for (DynamicObject busBill : busBills) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, new BigDecimal(-10), new BigDecimal(-10), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, new BigDecimal(-20), new BigDecimal(-20), 2);
            }
            //反审核财务应收单
            BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
            // Unauditing the financial bills restores 1 / 0 / 10 / 20 on both checks.
            busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
            for (DynamicObject busBill : busBills) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            }
        }

        // 4.测试后置清理
        {
            // Financial bills are deleted first, then the business bills are unaudited and
            // deleted.
            BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);
            BusBillTestHelper.executeOperation("unaudit", "ar_busbill", busBillIds);
            BusBillTestHelper.executeOperation("delete", "ar_busbill", busBillIds);
        }
    }

    /**
     * One business bill of 8 faces one financial bill of 10 on the same core bill and group. After
     * the audit and write-off, the business bill is pushed to a new business bill through a fixed
     * conversion rule id and saved. Unauditing the write-off bill is then expected to be refused
     * with a message that starts with a fixed prefix.
     */
    @TestMethod(31)
    @DisplayName("\u8d22\u52a1\u51b2\u9500\u5355\u53cd\u5ba1\u6838\u91cd\u65b0\u5360\u7528\u6682\u4f30\u5355\u51b2\u56de\u989d\u5ea6\u6821\u9a8c")
    @Test
    public void testCase31() throws InterruptedException {

        //1.前置准备
        String busBillNo = "AR020_020_Case31_busArBillNo";
        String finBillNo = "AR020_020_Case31_finArBillNo";
        String[] busBillNos = {busBillNo};
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[]{finBillNo});
        //构造业财单据
        DynamicObject busBill = prepareBusBill(busBillNo, new BigDecimal(8), "woffcorebill_Case31", "woffgroup_Case31");
        // The id is kept apart because busBill is reassigned by every reload below.
        long busBillId = busBill.getLong("id");
        //构造财务应收单
        DynamicObject finBill = prepareFinBill(finBillNo, BigDecimal.TEN, "woffcorebill_Case31", "woffgroup_Case31");
        // With 10 against 8, row 0 of the business bill is expected to be fully reversed by this
        // one financial bill.
        Long[] finBillIds = new Long[]{finBill.getLong("id")};
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);

        // 2.业财单据应只能被开票8个数量
        Thread.sleep(sleepTime);
        // Declared outside the block because step 4 unaudits the write-off bill ids collected
        // here.
        List<Long> finWriteBillIds = new ArrayList<>(2);
        {
            busBill = BusinessDataServiceHelper.loadSingle(busBillId, busBill.getDynamicObjectType());
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            //校验冲回单
            DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill", "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE), new QFilter("sourcebillno", "in", busBillNos)});
            // Exactly one reversal bill is expected, from the single financial bill.
            KDAssert.assertEquals("\u51b2\u56de\u5355\u6570\u91cf\u9519\u8bef", 1, woffBills.length);
            //财务单冲销
            for (Long finBillId : finBillIds) {
                FinArBillTestHelper.executeWriteOff(finBillId);
                finWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finBillId));
            }
        }

        //3.推单
        Thread.sleep(sleepTime);
        {
            //确认原暂估单-数量8, 金额80
            busBill = BusinessDataServiceHelper.loadSingle(busBillId, busBill.getDynamicObjectType());
            // After write-off row 0 is back at 8 / 80 / 80 in both checks.
            BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(8), new BigDecimal(80), new BigDecimal(80), 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(8), new BigDecimal(80), new BigDecimal(80), 0);
            //手工冲回下推
            Map<String, Object> busResult = BOTPHelper.push4Result("ar_busbill", "ar_busbill", "697561685841434624", Collections.singletonList(busBillId));
            // push4Result converts the business bill into ar_busbill target bills under the given
            // rule id; the returned map holds the conversion result under "convertResult" and the
            // target bills under "trgBills".
            Object convertBusArResult = busResult.get("convertResult");
            // The assertion runs only when a conversion result is present, and its message carries
            // the report from BOTPHelper.getConvertReport.
            if (null != convertBusArResult) {
                ConvertOperationResult result = (ConvertOperationResult) convertBusArResult;
                assertTrue("\u6682\u4f30\u624b\u5de5\u51b2\u56de\u9519\u8bef\uff1a" + BOTPHelper.getConvertReport(result), null != convertBusArResult);
            }
            // The target bills come back untyped from the map and are cast to a list of
            // DynamicObject.
            List<DynamicObject> busBills = (List<DynamicObject>) busResult.get("trgBills");
            // The pushed bills are stored through the save operation on ar_busbill, which is what
            // changes the original bill's values checked next.
            BusBillTestHelper.executeOperation("save", "ar_busbill", busBills.toArray(new DynamicObject[0]));
            //3.2重新校验原暂估单-冲销数量0, 开票数量8, 金额80
            busBill = BusinessDataServiceHelper.loadSingle(busBillId, busBill.getDynamicObjectType());
            // After the pushed bill is saved, the write-off check reads zero on row 0 while the
            // invoice check still reads 8 / 80 / 80.
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(8), new BigDecimal(80), new BigDecimal(80), 0);
        }

        //4.财务冲销反审核并校验反审核提示
        {
            // The case expects unaudit to throw. The assertTrue(false) just after it is reached
            // only when no exception occurs, and the catch then requires the exception message to
            // start with a fixed escaped prefix.
            try {
                BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finWriteBillIds.toArray());
                assertTrue("\u8d22\u52a1\u51b2\u9500\u5355\u53cd\u5ba1\u6838\u91cd\u65b0\u5360\u7528\u6682\u4f30\u5355\u51b2\u56de\u989d\u5ea6\u6821\u9a8c\u5931\u8d25", false);
            } catch (Exception e) {
                // getMessage() is called directly, so an exception without a message would fail
                // here on its own.
                assertTrue("\u8d22\u52a1\u51b2\u9500\u5355\u53cd\u5ba1\u6838\u91cd\u65b0\u5360\u7528\u6682\u4f30\u5355\u51b2\u56de\u989d\u5ea6\u6821\u9a8c\u5931\u8d25", e.getMessage().startsWith("\u53cd\u5ba1\u6838\u4f1a\u91cd\u65b0\u5360\u7528\u6682\u4f30"));
            }
        }
    }

    /**
     * Builds a business bill with three rows of quantity 1 priced at price × row index, so a base
     * of 20 gives prices 0, 20 and 40. The rows share the core bill and group, with core-bill
     * entry seq 2, 3 and 4 and group seq "4", "6" and "8". With isAmtBenchMark the
     * amount-benchmark receipt property is set on the header.
     */
    private DynamicObject prepareBusBill(String billNo, BigDecimal price, String corebillno, String groupnumber, boolean isAmtBenchMark) {
        // 金额基准收款属性
        DynamicObject payproperty = BaseDataTestProvider.getRecPropertyAmtBenchmark();
        List<BusArBillDataDetailVO> entryList = new ArrayList<>(4);
        BusArBillDataDetailVO detailVO1 = BusArBillDataDetailVO.New().setSeq(1).setCorebillno(corebillno).setCorebillentryseq(2L).setGroupnumber(groupnumber).setGroupseq("4");
        entryList.add(detailVO1);
        BusArBillDataDetailVO detailVO2 = BusArBillDataDetailVO.New().setSeq(2).setCorebillno(corebillno).setCorebillentryseq(3L).setGroupnumber(groupnumber).setGroupseq("6");
        entryList.add(detailVO2);
        BusArBillDataDetailVO detailVO3 = BusArBillDataDetailVO.New().setSeq(3).setCorebillno(corebillno).setCorebillentryseq(4L).setGroupnumber(groupnumber).setGroupseq("8");
        entryList.add(detailVO3);
        // The index i starts at 0, so row 0 gets price 0 whatever the base. That is why the cases
        // using this builder expect amounts of 0 on row 0 at every step.
        for (int i = 0; i < entryList.size(); i++) {
            BusArBillDataDetailVO detailVO = entryList.get(i);
            detailVO.setPrice(price.multiply(BigDecimal.valueOf(i))).setQuantity(BigDecimal.ONE);
        }
        // The header is built with status "C"; the financial counterpart uses "B".
        BusArBillDataVO billInfo = BusArBillDataVO.New().setOrg(org).setBillNo(billNo).setCurrency(currencyId).setExchangerate(BigDecimal.ONE).setBillStatus("C");
        // busBill2设置金额基准收款属性
        if (isAmtBenchMark) {
            billInfo.setPayProperty(payproperty);
        }
        // Returns the built bill; callers read its id at once and reload it by that id later.
        return BusArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
    }

    /**
     * Financial counterpart of the builder above: the same three rows, price steps and key
     * sequences, with status "B" and setPayproperty for the amount-benchmark property.
     */
    private DynamicObject prepareFinBill(String billNo, BigDecimal price, String corebillno, String groupnumber, boolean isAmtBenchMark) {
        // 金额基准收款属性
        DynamicObject payproperty = BaseDataTestProvider.getRecPropertyAmtBenchmark();
        List<FinArBillDataDetailVO> entryList = new ArrayList<>(4);
        FinArBillDataDetailVO detailVO1 = FinArBillDataDetailVO.New().setSeq(1).setCorebillno(corebillno).setCorebillentryseq(2L).setGroupnumber(groupnumber).setGroupseq("4");
        entryList.add(detailVO1);
        FinArBillDataDetailVO detailVO2 = FinArBillDataDetailVO.New().setSeq(2).setCorebillno(corebillno).setCorebillentryseq(3L).setGroupnumber(groupnumber).setGroupseq("6");
        entryList.add(detailVO2);
        FinArBillDataDetailVO detailVO3 = FinArBillDataDetailVO.New().setSeq(3).setCorebillno(corebillno).setCorebillentryseq(4L).setGroupnumber(groupnumber).setGroupseq("8");
        entryList.add(detailVO3);
        for (int i = 0; i < entryList.size(); i++) {
            FinArBillDataDetailVO detailVO = entryList.get(i);
            detailVO.setPrice(price.multiply(BigDecimal.valueOf(i))).setQuantity(BigDecimal.ONE);
        }
        FinArBillDataVO billInfo = FinArBillDataVO.New().setOrg(org).setBillNo(billNo).setCurrency(currencyId).setExchangerate(BigDecimal.ONE).setBillStatus("B");
        // finBill2设置金额基准收款属性
        if (isAmtBenchMark) {
            billInfo.setPayproperty(payproperty);
        }
        return FinArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
    }

    /**
     * Builds a business bill with two rows of the given quantity at price 10. The cases expect
     * amount = quantity × 10, for example 7 gives 70, and −1 gives −10 in testCase5. Row 0 carries
     * core-bill entry seq 1 plus the group number with group seq "2"; row 1 carries core-bill
     * entry seq 2.
     */
    private DynamicObject prepareBusBill(String billNo, BigDecimal quantity, String corebillno, String groupnumber) {
        List<BusArBillDataDetailVO> entryList = new ArrayList<>(4);
        BusArBillDataDetailVO detailVO = BusArBillDataDetailVO.New().setSeq(1).setQuantity(quantity).setPrice(BigDecimal.TEN)
                .setCorebillno(corebillno).setCorebillentryseq(1L).setGroupnumber(groupnumber).setGroupseq("2");
        entryList.add(detailVO);
        // Row 1 gets no group number. The group cases (testCase3, testCase11) expect it untouched,
        // while testCase21, where row 0's group is also empty, expects it reversed.
        BusArBillDataDetailVO detailVO2 = BusArBillDataDetailVO.New().setSeq(2).setQuantity(quantity).setPrice(BigDecimal.TEN)
                .setCorebillno(corebillno).setCorebillentryseq(2L);
        entryList.add(detailVO2);
        // This overload sets no receipt property; testCase5 sets one on the returned bill and
        // saves it again.
        BusArBillDataVO billInfo = BusArBillDataVO.New().setOrg(org).setBillNo(billNo).setCurrency(currencyId).setExchangerate(BigDecimal.ONE);
        billInfo.setBillStatus("C");
        return BusArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
    }

    /**
     * Financial counterpart of the four-argument business builder, with the same two rows and
     * header status "B".
     */
    private DynamicObject prepareFinBill(String billNo, BigDecimal quantity, String corebillno, String groupnumber) {
        List<FinArBillDataDetailVO> entryList = new ArrayList<>(4);
        FinArBillDataDetailVO detailVO = FinArBillDataDetailVO.New().setSeq(1).setQuantity(quantity).setPrice(BigDecimal.TEN)
                .setCorebillno(corebillno).setCorebillentryseq(1L).setGroupnumber(groupnumber).setGroupseq("2");
        entryList.add(detailVO);
        FinArBillDataDetailVO detailVO2 = FinArBillDataDetailVO.New().setSeq(2).setQuantity(quantity).setPrice(BigDecimal.TEN)
                .setCorebillno(corebillno).setCorebillentryseq(2L);
        entryList.add(detailVO2);
        FinArBillDataVO billInfo = FinArBillDataVO.New().setOrg(org).setBillNo(billNo).setCurrency(currencyId).setExchangerate(BigDecimal.ONE).setBillStatus("B");
        return FinArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
    }

    /**
     * 清理单据、下游单据和对应的日志
     */
    private void deleteBill(String entityKey, String[] billNos) {
        // Removes bills of this entity whose own number is in the list.
        DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("billno", "in", billNos)});
        // Also removes bills of the same entity whose sourcebillno is in the list, such as the
        // isadjust reversal bills that the cases count by sourcebillno.
        DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("sourcebillno", "in", billNos)});
        // Journal rows in ar_journal stored under the same numbers are removed as well. This
        // delete ignores entityKey, so both the ar_busbill call and the ar_finarbill call clear
        // journal rows for their own numbers.
        DeleteServiceHelper.delete("ar_journal", new QFilter[]{new QFilter("billno", "in", billNos)});
    }
}
