/*
 * Tests automatic group and core-bill reversal of estimated payables (ap_busbill) when finance
 * payables (ap_finapbill) are audited, and how that reversal is undone. initData turns the
 * reversal parameters on for one org and fills the org and currencyId fields that every prepare
 * helper reads, so it must run before any case builds bills. Each case removes leftovers through
 * deleteBill, builds bills, audits the finance bills, sleeps, then checks the estimates and their
 * isadjust reversal bills. It then writes off, unaudits the write-off bills and then the finance
 * bills, checking figures after each step, and deletes its data at the end.
 */
package kd.fi.arapcommon.unittest.scene.process.busap;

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
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.BusApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.junit.Test;

/**
 * 应付成组冲回标识开启-财务单据核销，自动反核销测试
 */
public class AP018_020_BusApBillGroupWoffTest extends AbstractJUnitTestPlugIn {

    /**
     * Twenty seconds (20 × 1000 ms), slept after each audit and after each write-off batch. The
     * reloads that follow read the estimates at once and expect the reversal or write-off effects
     * to be stored by then, so a shorter wait can make the checks see figures from before
     * processing. Unaudit operations are not followed by this sleep; their effects are checked
     * straight away.
     */
    private static final long sleepTime = 20 * 1000L;//等待核销时间

    /**
     * Legal-entity org loaded in initData. The prepare helpers pass it to setOrg, and initData
     * writes the reversal parameters under its id, so bills and parameters share one org. It is
     * null until initData runs.
     */
    DynamicObject org;//法人组织
    /**
     * Id of the CNY currency, also set in initData. Every prepare helper passes it to setCurrency
     * together with exchange rate 1. As a primitive long it is 0 until initData runs.
     */
    long currencyId;//币别

    /**
     * Writes five reversal parameters for the org through SystemParameterHelper and reads them
     * back. Setup fails unless ap_004 reads "1"; after that the woffServiceV2 row of
     * t_ap_stdconfig is switched off. Both the parameter write and the SQL change are stored in
     * the database, and nothing in this class restores them, so they stay in effect after the
     * tests. Every test case relies on org and currencyId being filled here.
     */
    @Override
    public void initData() {
        super.initData();
        //初始化测试数据
        org = BaseDataTestProvider.getDetailInitOrg();
        // Only the numeric id of CNY is kept; the prepare helpers need no other currency data.
        currencyId = BaseDataTestProvider.getCurrencyCNY().getLong("id");

        //启用成组冲回标识-单到冲回
        Map<String, Object> params = new HashMap<>(2);
        // ap_004 is stored as the string "1", the same form that the read-back assertion compares
        // with "1".equals.
        params.put("ap_004", "1");

        // Serialized filter whose readable text, repeated in exprTran, localeExprTran and
        // exprDesc, limits a rule to bills whose billno starts with AP018_020_. Every bill number
        // built in this class carries that prefix, so the reversal switches reach exactly these
        // test bills. The filterString member holds the same filterRow again, escaped once more as
        // a string nested in the JSON. The id fields inside are passed through as they stand.
        String condition = "{\"exprTran\":\"单据编号 以……开始 AP018_020_\",\"description\""
                + ":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"41/Q46WAN9I5\",\"leftBracket\":\"\",\"compareType\":\"60\",\"fieldName\":\"billno\","
                + "\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"41/Q46WAN8UX\",\"value\":\"AP018_020_\"}],"
                + "\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\""
                + "{\\\"filterRow\\\":[{\\\"id\\\":\\\"41/Q46WAN9I5\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"60\\\",\\\"fieldName\\\":\\\"billno\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"41/Q46WAN8UX\\\",\\\"value\\\":\\\"AP018_020_\\\"}]"
                + ",\\\"baseDataIds\\\":[]}],"
                + "\\\"forList\\\":false}\""
                + ",\"initialized\":false,"
                + "\"localeExprTran\":{\"zh_CN\":\"单据编号 以……开始 AP018_020_\"},"
                + "\"exprDesc\":\"单据编号 以……开始 AP018_020_\"}";
        // ap_0041 and ap_0042 each get the flag true, the same readable condition text and the
        // same serialized condition, so both switches apply to the same bill-number filter.
        params.put("ap_0041", true);
        params.put("ap0041_condition", "单据编号 以……开始 AP018_020_");
        params.put("ap0041_conditionvalue", condition);

        params.put("ap_0042", true);
        params.put("ap0042_condition", "单据编号 以……开始 AP018_020_");
        params.put("ap0042_conditionvalue", condition);
        //启用成组冲回标识
        SystemParameterHelper.setSystemParameter(false, org.getLong("id"), params);
        // A new list holding only this org's id feeds the batch read below, which returns a map
        // keyed by org id.
        List<Long> orgIds = new ArrayList<>(2);
        orgIds.add(org.getLong("id"));
        Map<Long, Map<String, Object>> orgMaps = SystemParameterHelper.batchGetAppParameters(Boolean.FALSE, orgIds,
                "ap_004", "ap_0041", "ap0041_conditionvalue", "ap_0042", "ap0042_conditionvalue");
        // params now refers to the values read back for this org, not to the map just written, so
        // the assertion below tests what was stored.
        params = orgMaps.get(org.getLong("id"));

        // Stops setup, with the org name in the message, when ap_004 did not come back as "1". The
        // other four keys read back are fetched but not checked.
        assertTrue((org.getLocaleString("name") + " 单到冲回关闭，不符合成组和核心单据冲回"), "1".equals(params.get("ap_004")));

        //关闭 woffServiceV2 标准配置
        String sql = "UPDATE t_ap_stdconfig SET fvalue = 'false' WHERE fkey = 'woffServiceV2';";
        // Raw SQL on the AP route sets fvalue to 'false' for the woffServiceV2 key. It writes the
        // table directly, and no code in this class sets it back.
        DB.execute(DBRouteConst.AP, sql);
    }

    @TestMethod(1)
    @DisplayName("initData")
    @Test
    public void testCase1() {
        this.initData();
    }

    /**
     * Six estimates and six finance bills, each with three rows priced 0, 10 and 20 (base 10 × row
     * index) at quantity 1, are paired by core bill and group. Pairs 3 and 4 share core bill and
     * group and differ only in whether the amount-benchmark pay property is set. Pair 5 has an
     * empty group on the estimate, and pair 6 an empty group on the finance bill. Each estimate's
     * reversal bill must name the same-numbered finance bill in srcfinbillid.
     */
    @TestMethod(2)
    @DisplayName("成组冲回")
    @Test
    public void testCase2() throws InterruptedException {
        //应付单据编号准备
        String busBillNo1 = "AP018_020_Case2_busApBillNo1";
        String busBillNo2 = "AP018_020_Case2_busApBillNo2";
        String busBillNo3 = "AP018_020_Case2_busApBillNo3";
        String busBillNo4 = "AP018_020_Case2_busApBillNo4";
        String busBillNo5 = "AP018_020_Case2_busApBillNo5";
        String busBillNo6 = "AP018_020_Case2_busApBillNo6";
        String finBillNo1 = "AP018_020_Case2_finApBillNo1";
        String finBillNo2 = "AP018_020_Case2_finApBillNo2";
        String finBillNo3 = "AP018_020_Case2_finApBillNo3";
        String finBillNo4 = "AP018_020_Case2_finApBillNo4";
        String finBillNo5 = "AP018_020_Case2_finApBillNo5";
        String finBillNo6 = "AP018_020_Case2_finApBillNo6";
        // busBillNos serves both for cleanup and as the sourcebillno filter that finds the
        // reversal bills after the audit.
        String[] busBillNos = new String[]{busBillNo1, busBillNo2, busBillNo3, busBillNo4, busBillNo5, busBillNo6};

        //清理历史测试数据
        deleteBill("ap_busbill", busBillNos);
        // Both deleteBill calls run before any bill is built, so bills left behind by an earlier
        // run with these numbers cannot join the matching or inflate the reversal-bill query.
        deleteBill("ap_finapbill", new String[]{finBillNo1, finBillNo2, finBillNo3, finBillNo4, finBillNo5, finBillNo6});

        //-----------------------------------------成组冲回回测试明细------------------------------------------------
        //6张暂估单与6张财务单按核心单据及组号匹配——检查冲回
        //应付单据准备
        DynamicObject busBill1 = prepareBusBill(busBillNo1, BigDecimal.TEN, "woffcorebill1", "woffgroup1", false);

        // The last argument alternates: odd pairs are built without the amount-benchmark pay
        // property and even pairs with it, on both sides. A match across that difference would
        // show up as a wrong srcfinbillid in the loop below.
        DynamicObject busBill2 = prepareBusBill(busBillNo2, BigDecimal.TEN, "woffcorebill2", "woffgroup2", true);

        DynamicObject busBill3 = prepareBusBill(busBillNo3, BigDecimal.TEN, "woffcorebill3", "woffgroup3", false);

        // busBill4 has the same core bill and group as busBill3, and only the pay property tells
        // them apart. The same holds for finBill4 and finBill3, so this pair tests that the pay
        // property takes part in matching.
        DynamicObject busBill4 = prepareBusBill(busBillNo4, BigDecimal.TEN, "woffcorebill3", "woffgroup3", true);

        // Empty group number on this estimate, while finBill5 carries woffgroup5; its reversal
        // bill is still expected to point at finBill5.
        DynamicObject busBill5 = prepareBusBill(busBillNo5, BigDecimal.TEN, "woffcorebill5", "", false);

        // busBill6 has a group, but finBill6 below has an empty one, the mirror image of pair 5.
        DynamicObject busBill6 = prepareBusBill(busBillNo6, BigDecimal.TEN, "woffcorebill6", "woffgroup6", true);

        Object[] busBillIds = new Object[]{busBill1.getLong("id"), busBill2.getLong("id"), busBill3.getLong("id"),
                busBill4.getLong("id"), busBill5.getLong("id"), busBill6.getLong("id")};

        //财务单据准备
        DynamicObject finBill6 = prepareFinBill(finBillNo6, BigDecimal.TEN, "woffcorebill6", "", true);

        DynamicObject finBill5 = prepareFinBill(finBillNo5, BigDecimal.TEN, "woffcorebill5", "woffgroup5", false);

        DynamicObject finBill4 = prepareFinBill(finBillNo4, BigDecimal.TEN, "woffcorebill3", "woffgroup3", true);

        DynamicObject finBill3 = prepareFinBill(finBillNo3, BigDecimal.TEN, "woffcorebill3", "woffgroup3", false);

        DynamicObject finBill2 = prepareFinBill(finBillNo2, BigDecimal.TEN, "woffcorebill2", "woffgroup2", true);

        DynamicObject finBill1 = prepareFinBill(finBillNo1, BigDecimal.TEN, "woffcorebill1", "woffgroup1", false);

        // finBillIds keeps that reverse order. The same array drives the audit, the write-off
        // loop, the finance unaudit and the final delete.
        Long[] finBillIds = new Long[]{finBill6.getLong("id"), finBill5.getLong("id"), finBill4.getLong("id"),
                finBill3.getLong("id"), finBill2.getLong("id"), finBill1.getLong("id")};

        //审核财务单据
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);

        //等待核销完成
        Thread.sleep(sleepTime);

        //加载应付单据预期是未核销
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        // Right after the audit, every estimate is expected at zero on all three rows for both
        // checks. The last argument, 0 to 2, covers each row that the three-row helper builds.
        for (DynamicObject busBill : busBills) {
            //暂估匹配金额(原币)
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            //发票匹配金额(原币)
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
        }

        //加载冲回单据
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busBillNos)});

        // Reversal bills are found by isadjust = true and a sourcebillno among this case's
        // numbers. Each one is tied back to its estimate by sourcebillno, and its srcfinbillid
        // must equal the id of the finance bill with the same number. When the query returns no
        // bills, the loop runs no assertion.
        for (DynamicObject woffBill : woffBills) {
            if (busBillNo1.equals(woffBill.getString("sourcebillno"))) {
                // The id comparison is done inside the argument, and its boolean result is what
                // assertEquals checks against true.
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

        //核销对应的财务单据
        List<Long> finWriteBillIds = new ArrayList<>(2);
        // Each finance bill is written off in its own call, and the id of the write-off bill it
        // produced is collected right after, so that all write-off bills can be unaudited together
        // later.
        for (Long finBillId : finBillIds) {
            FinApBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinApBillTestHelper.getWriteOffBillId(finBillId));
        }
        // Waits again, because the effect of the write-offs on the estimates is read directly
        // after this.
        Thread.sleep(sleepTime);

        //检查对应的应付单据成组核销正确
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        // After the write-off, each estimate is expected to show its built figures again: quantity
        // 1 with 0, 10 and 20 on rows priced 0, 10 and 20.
        for (DynamicObject busBill : busBills) {
            //暂估匹配金额(原币)
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);

            //发票匹配金额(原币)
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
        }

        //反核销财务核销单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finWriteBillIds.toArray());
        // Unauditing the write-off bills is expected to return every estimate to the all-zero
        // state seen after the audit. No sleep comes before this reload, so the effect must be
        // stored when the operation returns.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            //暂估匹配金额(原币)
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);

            //发票匹配金额(原币)
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
        }

        //反核销财务单据
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finBillIds);
        // Unauditing the finance bills brings the estimates back to their built figures, the same
        // values as after the write-off.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);

            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
        }

        //删除临时财务单据数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finBillIds);

        //删除临时暂估单据数据
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", busBillIds);
        // Estimates were built with bill status C. They are unaudited and then deleted in that
        // order, while the finance bills are deleted right after their own unaudit above.
        BusBillTestHelper.executeOperation("delete", "ap_busbill", busBillIds);
    }

    /**
     * One estimate of quantity 10 (two rows at price 10) is matched against finance bills of 8
     * booked today and 7 booked a day earlier. The earlier-booked finBill1 is consumed first and
     * reverses 7. finBill2 then reverses only the remaining 10 − 7 = 3, so the reversal lines
     * carry −7 and −3 even though finBill2 alone could cover 8.
     */
    @TestMethod(3)
    @DisplayName("按记账日期依次冲回：一张暂估两张财务")
    @Test
    public void testCase3() throws InterruptedException {
        //应付单据编号准备
        String busBillNo = "AP018_020_Case3_busApBillNo";
        String finBillNo1 = "AP018_020_Case3_finApBillNo1";
        String finBillNo2 = "AP018_020_Case3_finApBillNo2";
        String[] busBillNos = new String[]{busBillNo};
        //清理历史测试数据
        deleteBill("ap_busbill", busBillNos);
        deleteBill("ap_finapbill", new String[]{finBillNo1, finBillNo2});
        //-----------------------------------------成组冲回回测试明细------------------------------------------------
        //应付单按记账日期顺序依次进行匹配
        //1张暂估2张财务，2张财务按记账日，依次冲减暂估——检查冲回
        //暂估单据准备
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, "woffcorebill31", "woffgroup31");
        // The id is kept because busBill is replaced by a fresh load at every check below.
        long busBillId = busBill.getLong("id");
        //先启的财务
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(8), "woffcorebill31", "woffgroup31");
        // The 50 ms pause keeps the two finance bills' creation times apart. finBill2 is created
        // first, yet the expected split consumes finBill1 first, which shows that book date
        // decides the order.
        Thread.sleep(50);
        //晚启的财务
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(7), "woffcorebill31", "woffgroup31");
        // Date from DateUtils.getLastDay(new Date(), 1), which the assertion messages treat as
        // yesterday. Both bizdate and bookdate move, so finBill1 counts as booked before finBill2.
        Date date = DateUtils.getLastDay(new Date(), 1);
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        // The date change exists only on the in-memory bill until this save, so it must be stored
        // before the audit reads it.
        SaveServiceHelper.save(new DynamicObject[]{finBill1});

        // finBill2 leads the id array. The expected −7 for finBill1 shows the order comes from
        // book date and not from this list.
        Long[] finBillIds = new Long[]{finBill2.getLong("id"), finBill1.getLong("id")};

        //审核财务单据
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);

        //等待核销完成
        Thread.sleep(sleepTime);

        //加载应付单据预期是未核销
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
        //暂估匹配金额(原币)
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        // Row 0, which carries group woffgroup31, is expected fully reversed to zero. Row 1 has
        // the core bill but no group number, and keeps its built quantity 10 and 10 × 10 = 100.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        //发票匹配金额(原币)
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        //加载冲回单据
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.seq,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busBillNos)});

        // Each reversal bill's lines are checked against the finance bill they came from: −7 for
        // finBill1 and −3 for finBill2. compareTo is used so that a scale difference such as −7.00
        // against −7 still counts as equal.
        for (DynamicObject woffBill : woffBills) {
            DynamicObjectCollection entrys = woffBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                //晚记账的财务，比先记账的财务后匹配；应先匹配昨天，再冲回今天
                if (finBill1.getLong("id") == woffBill.getLong("srcfinbillid")) {
                    KDAssert.assertEquals(finBillNo1 + "昨天财务单未先冲回", new BigDecimal(-7).compareTo(entry.getBigDecimal("e_quantity")), 0);
                }
                //晚记账的财务，比先记账的财务后匹配；冲回今天的财务
                if (finBill2.getLong("id") == woffBill.getLong("srcfinbillid")) {
                    KDAssert.assertEquals(finBillNo2 + "今天财务单未正确冲回", new BigDecimal(-3).compareTo(entry.getBigDecimal("e_quantity")), 0);
                }
            }
        }

        //核销对应的财务单据
        List<Long> finWriteBillIds = new ArrayList<>(2);
        // Both finance bills are written off one at a time, and the id of each write-off bill is
        // kept for the unaudit below.
        for (Long finBillId : finBillIds) {
            FinApBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinApBillTestHelper.getWriteOffBillId(finBillId));
        }
        // After this wait, row 0 is expected back at 10 and 100, the same figures as the untouched
        // row 1.
        Thread.sleep(sleepTime);

        //检查对应的应付单据成组核销正确
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
        //暂估匹配金额(原币)
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        //发票匹配金额(原币)
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        //反核销财务核销单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finWriteBillIds.toArray());
        // Unauditing the write-off bills puts row 0 back to zero, while row 1 stays at 10 and 100.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
        //暂估匹配金额(原币)
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        //发票匹配金额(原币)
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        //反核销财务单据
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finBillIds);
        // Unauditing both finance bills restores row 0 to its built 10 and 100.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
        //暂估匹配金额(原币)
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        //发票匹配金额(原币)
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        //删除临时财务单据数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finBillIds);

        //删除临时暂估单据数据
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busBillId});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busBillId});
    }

    /**
     * One-to-one reversal with a customer as counterparty on both bills. The estimate gets a fixed
     * bill type id and asstacttype bd_customer, and the finance bill gets
     * BillTypeConsts.APFIN_OTR, the type the display name calls other payables. At least one
     * reversal bill must still appear.
     */
    @TestMethod(4)
    @DisplayName("成组冲回：其他应付")
    @Test
    public void testCase4() throws InterruptedException {
        //应付单据编号准备
        String busBillNo = "AP018_020_Case4_busApBillNo";
        String finBillNo = "AP018_020_Case4_finApBillNo";
        String[] busBillNos = new String[]{busBillNo};
        //清理历史测试数据
        deleteBill("ap_busbill", busBillNos);
        deleteBill("ap_finapbill", new String[]{finBillNo});
        //-----------------------------------------成组冲回回测试明细------------------------------------------------
        //往来户为客户的暂估单与财务单——检查冲回
        DynamicObject customer = BaseDataTestProvider.getCustomer();
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, "woffcorebill41", "woffgroup41");
        // The bill type id is set as given; it is stored together with the counterparty change by
        // the save below.
        busBill.set("billtype", 676548715204327424L);
        busBill.set("asstacttype", "bd_customer");
        busBill.set("asstact", customer);
        // billtype, asstacttype and asstact were changed after the helper built the bill, so this
        // save is needed before the audit reads the estimate.
        SaveServiceHelper.save(new DynamicObject[]{busBill});
        long busBillId = busBill.getLong("id");

        //财务单据准备
        DynamicObject finBill = prepareFinBill(finBillNo, BigDecimal.TEN, "woffcorebill41", "woffgroup41");
        // The finance bill gets the same customer and type of counterparty as the estimate, so the
        // two sides agree on counterparty.
        finBill.set("billtypeid", BillTypeConsts.APFIN_OTR);
        finBill.set("asstacttype", "bd_customer");
        finBill.set("asstact", customer);
        // Stores the finance bill's new bill type and counterparty before the audit.
        SaveServiceHelper.save(new DynamicObject[]{finBill});

        Long[] finBillIds = new Long[]{finBill.getLong("id")};

        //审核财务单据
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);

        //等待核销完成
        Thread.sleep(sleepTime);

        //加载应付单据预期是未核销
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
        //暂估匹配金额(原币)
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        // Row 0, the grouped row, is expected reversed to zero. Row 1 has no group number and
        // keeps quantity 10 and 10 × 10 = 100.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        //发票匹配金额(原币)
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        //加载冲回单据
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.seq,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busBillNos)});

        // Only presence is checked here: at least one isadjust bill with this sourcebillno. Which
        // finance bill it points to is not checked.
        KDAssert.assertEquals(busBillNo + "未冲回", true, woffBills.length > 0);

        //核销对应的财务单据
        List<Long> finWriteBillIds = new ArrayList<>(2);
        // Write-off of the single finance bill, keeping the write-off bill id for the unaudit
        // below.
        for (Long finBillId : finBillIds) {
            FinApBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinApBillTestHelper.getWriteOffBillId(finBillId));
        }
        Thread.sleep(sleepTime);

        //检查对应的应付单据成组核销正确
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
        //暂估匹配金额(原币)
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        // After the write-off, both rows are expected at the built 10 and 100.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        //发票匹配金额(原币)
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        //反核销财务核销单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finWriteBillIds.toArray());
        // Unauditing the write-off bill puts row 0 back to zero while row 1 keeps 10 and 100.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
        //暂估匹配金额(原币)
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        //发票匹配金额(原币)
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        //反核销财务单据
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finBillIds);
        // Unauditing the finance bill brings row 0 back to 10 and 100.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ap_busbill");
        //暂估匹配金额(原币)
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        //发票匹配金额(原币)
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        //删除临时财务单据数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finBillIds);

        //删除临时暂估单据数据
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busBillId});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busBillId});
    }

    /**
     * Two blue estimates (quantity 1) and two red ones (quantity −1), one of each with the
     * amount-benchmark pay property, are matched against four finance bills built the same way.
     * The pairing loop expects sign and pay property to decide each match: bus1 to fin1 (blue,
     * none), bus2 to fin2 (blue, set), bus3 to fin3 (red, none) and bus4 to fin4 (red, set).
     */
    @TestMethod(5)
    @DisplayName("成组冲回：红字")
    @Test
    public void testCase5() throws InterruptedException {
        //应付单据编号准备
        String busBillNo1 = "AP018_020_Case5_busApBillNo1";
        String busBillNo2 = "AP018_020_Case5_busApBillNo2";
        String busBillNo3 = "AP018_020_Case5_busApBillNo3";
        String busBillNo4 = "AP018_020_Case5_busApBillNo4";
        String finBillNo1 = "AP018_020_Case5_finApBillNo1";
        String finBillNo2 = "AP018_020_Case5_finApBillNo2";
        String finBillNo3 = "AP018_020_Case5_finApBillNo3";
        String finBillNo4 = "AP018_020_Case5_finApBillNo4";
        String[] busBillNos = new String[]{busBillNo1, busBillNo2, busBillNo3, busBillNo4};
        //清理历史测试数据
        deleteBill("ap_busbill", busBillNos);
        deleteBill("ap_finapbill", new String[]{finBillNo1, finBillNo2, finBillNo3, finBillNo4});
        //-----------------------------------------成组冲回回测试明细------------------------------------------------
        //2张蓝字单据，2张红字单据——检查冲回
        DynamicObject payproperty = BaseDataTestProvider.getPayPropertyByAmtBenchmark();
        //应付单据准备
        DynamicObject busBill1 = prepareBusBill(busBillNo1, BigDecimal.ONE, "woffcorebill5", "woffgroup5");
        DynamicObject busBill2 = prepareBusBill(busBillNo2, BigDecimal.ONE, "woffcorebill5", "woffgroup5");
        // The four-argument prepareBusBill sets no pay property, so it is added afterwards on bus2
        // and bus4, and these two are saved again below. bus1 and bus3 are left as built.
        busBill2.set("payproperty", payproperty);
        // Quantity −1 at price 10 gives the red estimates a row amount of −1 × 10 = −10, the
        // figure the later checks expect.
        DynamicObject busBill3 = prepareBusBill(busBillNo3, new BigDecimal(-1), "woffcorebill5", "woffgroup5");
        DynamicObject busBill4 = prepareBusBill(busBillNo4, new BigDecimal(-1), "woffcorebill5", "woffgroup5");
        busBill4.set("payproperty", payproperty);
        // Saves only the two changed estimates, so that their pay property is stored before the
        // finance bills are audited.
        SaveServiceHelper.save(new DynamicObject[]{busBill2, busBill4});

        Object[] busBillIds = new Object[]{busBill1.getLong("id"), busBill2.getLong("id"), busBill3.getLong("id"),
                busBill4.getLong("id")};

        //财务单据准备
        DynamicObject finBill4 = prepareFinBill(finBillNo4, new BigDecimal(-1), "woffcorebill5", "woffcorebill5");
        // The finance bills are built with woffcorebill5 as both core bill and group number,
        // unlike the estimates' group woffgroup5. fin4 and fin2 also get the pay property here.
        finBill4.set("payproperty", payproperty);

        DynamicObject finBill3 = prepareFinBill(finBillNo3, new BigDecimal(-1), "woffcorebill5", "woffcorebill5");

        DynamicObject finBill2 = prepareFinBill(finBillNo2, BigDecimal.ONE, "woffcorebill5", "woffcorebill5");
        finBill2.set("payproperty", payproperty);
        // fin4 and fin2 are saved again for the same reason as bus2 and bus4.
        SaveServiceHelper.save(new DynamicObject[]{finBill4, finBill2});

        DynamicObject finBill1 = prepareFinBill(finBillNo1, BigDecimal.ONE, "woffcorebill5", "woffcorebill5");

        // Finance ids run from 4 down to 1, against the numbering, as in testCase2.
        Long[] finBillIds = new Long[]{finBill4.getLong("id"), finBill3.getLong("id"), finBill2.getLong("id"),
                finBill1.getLong("id")};

        //审核财务单据
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);

        //等待核销完成
        Thread.sleep(sleepTime);

        //加载应付单据预期是未核销
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        // Only row 0 is checked in this case; row 1 of these two-row bills is not inspected.
        for (DynamicObject busBill : busBills) {
            //暂估匹配金额(原币)
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            //发票匹配金额(原币)
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        }

        //加载冲回单据
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busBillNos)});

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
        }

        //核销对应的财务单据
        List<Long> finWriteBillIds = new ArrayList<>(2);
        // Each finance bill is written off in turn, and its write-off bill id is collected for the
        // batch unaudit.
        for (Long finBillId : finBillIds) {
            FinApBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinApBillTestHelper.getWriteOffBillId(finBillId));
        }
        // After this wait, blue estimates are expected at 1, 10, 10 on row 0, and red ones at 1,
        // −10, −10; the amounts keep the sign of the built quantity ±1 × 10.
        Thread.sleep(sleepTime);

        //检查对应的应付单据未匹配的正确
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            // Each original bus bill is told apart by its own billno.
            if (busBillNo1.equals(busBill.getString("billno")) || busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 0);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 0);
            }

            // Red estimates: −10 comes from quantity −1 × price 10, while the first expected value
            // stays 1.
            if (busBillNo3.equals(busBill.getString("billno")) || busBillNo4.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(-10), new BigDecimal(-10), 0);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(-10), new BigDecimal(-10), 0);
            }
        }

        //反核销财务核销单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finWriteBillIds.toArray());
        // Unauditing the write-off bills is expected to bring all four estimates back to zero on
        // row 0.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            //暂估匹配金额(原币)
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            //发票匹配金额(原币)
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        }

        //反核销财务单据
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finBillIds);
        // Unauditing the finance bills is expected to restore the same blue and red figures seen
        // after the write-off.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno")) || busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 0);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 0);
            }

            if (busBillNo3.equals(busBill.getString("billno")) || busBillNo4.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(-10), new BigDecimal(-10), 0);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(-10), new BigDecimal(-10), 0);
            }
        }

        //删除临时财务单据数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finBillIds);

        //删除临时暂估单据数据
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete", "ap_busbill", busBillIds);
    }

    /**
     * Two estimates, quantity 8 booked today and 7 booked a day earlier, are matched against one
     * finance bill of 10. The earlier bus1 is consumed fully first, and bus2 gets the remaining 10
     * − 7 = 3, which leaves 8 − 3 = 5 and 5 × 10 = 50 on row 0. That makes two reversal bills, one
     * per estimate touched.
     */
    @TestMethod(10)
    @DisplayName("按记账日期依次冲回：两张暂估一张财务")
    @Test
    public void testCase10() throws InterruptedException {
        //应付单据编号准备
        String busBillNo1 = "AP018_020_Case10_busApBillNo1";
        String busBillNo2 = "AP018_020_Case10_busApBillNo2";
        String finBillNo = "AP018_020_Case10_finApBillNo";
        String[] busBillNos = new String[]{busBillNo1, busBillNo2};
        //清理历史测试数据
        deleteBill("ap_busbill", busBillNos);
        deleteBill("ap_finapbill", new String[]{finBillNo});
        //-----------------------------------------成组冲回回测试明细------------------------------------------------
        //应付单按记账日期顺序依次进行匹配
        //2张暂估1张财务（晚记账的暂估，最后匹配）——检查冲回
        //先启的暂估单据
        DynamicObject busBill2 = prepareBusBill(busBillNo2, new BigDecimal(8), "woffcorebill_Case10", "woffgroup_Case10");
        // Keeps the creation times of bus2 and bus1 apart. bus2 is created first, yet bus1's
        // earlier book date makes it the first one consumed.
        Thread.sleep(50);
        //晚启的暂估单据
        DynamicObject busBill1 = prepareBusBill(busBillNo1, new BigDecimal(7), "woffcorebill_Case10", "woffgroup_Case10");
        // One day back, as the case description says, for both dates of bus1.
        Date date = DateUtils.getLastDay(new Date(), 1);
        busBill1.set("bizdate", date);
        busBill1.set("bookdate", date);
        // Stores bus1's earlier dates before the finance bill is audited.
        SaveServiceHelper.save(new DynamicObject[]{busBill1});

        Object[] busBillIds = new Object[]{busBill2.getLong("id"), busBill1.getLong("id")};

        //财务单据准备
        DynamicObject finBill = prepareFinBill(finBillNo, BigDecimal.TEN, "woffcorebill_Case10", "woffgroup_Case10");

        Long[] finBillIds = new Long[]{finBill.getLong("id")};

        //审核财务单据
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);

        //等待核销完成
        Thread.sleep(sleepTime);

        //加载应付单据预期是未核销
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            // bus1 is expected fully reversed, so zero on row 0 for both checks.
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            }

            // bus2 keeps 5 and 50, the remainder after 3 of its 8 were taken.
            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
            }

        }

        //加载冲回单据
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busBillNos)});

        // Exactly two reversal bills, one for each estimate the finance bill reached.
        KDAssert.assertEquals("冲回单数量错误", 2, woffBills.length);

        //核销对应的财务单据
        List<Long> finWriteBillIds = new ArrayList<>(2);
        // The single finance bill is written off, and its write-off bill id is kept for the
        // unaudit.
        for (Long finBillId : finBillIds) {
            FinApBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinApBillTestHelper.getWriteOffBillId(finBillId));
        }
        Thread.sleep(sleepTime);

        //检查对应的应付单据成组核销正确
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        // After the write-off, both estimates are expected at their built figures, 7/70 and 8/80.
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(7), new BigDecimal(70), new BigDecimal(70), 0);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(7), new BigDecimal(70), new BigDecimal(70), 0);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(8), new BigDecimal(80), new BigDecimal(80), 0);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(8), new BigDecimal(80), new BigDecimal(80), 0);
            }
        }

        //反核销财务核销单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finWriteBillIds.toArray());

        // Unauditing the write-off bill is expected to restore the post-audit state: bus1 at zero
        // and bus2 at 5 and 50.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
            }
        }

        //反核销财务单据
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finBillIds);

        // Unauditing the finance bill is expected to return both estimates to 7/70 and 8/80.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(7), new BigDecimal(70), new BigDecimal(70), 0);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(7), new BigDecimal(70), new BigDecimal(70), 0);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(8), new BigDecimal(80), new BigDecimal(80), 0);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(8), new BigDecimal(80), new BigDecimal(80), 0);
            }

        }

        //删除临时财务单据数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finBillIds);

        //删除临时暂估单据数据
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete", "ap_busbill", busBillIds);
    }

    /**
     * Three estimates, quantity 2 (two days back), 5 (one day back) and 3 (today), are filled in
     * book-date order on the grouped row 0 by finance bills of 6 (one day back) and 3 (today).
     * finBill1's 6 takes bus1's 2 and 4 of bus2's 5. finBill2's 3 then takes bus2's last 1 and 2
     * of bus3's 3, which leaves bus3 at 1 and 10. That gives four reversal bills: finBill1 with
     * bus1 and bus2, and finBill2 with bus2 and bus3.
     */
    @TestMethod(11)
    @DisplayName("按记账日期依次成组冲回：数量基准多对多")
    @Test
    public void testCase11() throws InterruptedException {
        //应付单据编号准备
        String busBillNo1 = "AP018_020_Case11_busApBillNo1";
        String busBillNo2 = "AP018_020_Case11_busApBillNo2";
        String busBillNo3 = "AP018_020_Case11_busApBillNo3";
        String finBillNo1 = "AP018_020_Case11_finApBillNo1";
        String finBillNo2 = "AP018_020_Case11_finApBillNo2";
        String[] busBillNos = new String[]{busBillNo1, busBillNo2, busBillNo3};
        //清理历史测试数据
        deleteBill("ap_busbill", busBillNos);
        deleteBill("ap_finapbill", new String[]{finBillNo1, finBillNo2});
        //-----------------------------------------成组冲回回测试明细------------------------------------------------
        //3张暂估单、2张财务单，按记账日期依次匹配——检查冲回
        Date date = DateUtils.getLastDay(new Date(), 1);
        DynamicObject busBill1 = prepareBusBill(busBillNo1, new BigDecimal(2), "woffcorebill_Case11", "woffgroup_Case11");
        // date2 is two days back, so bus1 has the earliest book date of the three estimates.
        Date date2 = DateUtils.getLastDay(new Date(), 2);
        busBill1.set("bizdate", date2);
        busBill1.set("bookdate", date2);
        // Stores bus1's two-days-back dates before any audit.
        SaveServiceHelper.save(new DynamicObject[]{busBill1});

        // bus3 keeps today's date. It is built before bus2, but bus2 is moved a day back below and
        // so comes ahead of it.
        DynamicObject busBill3 = prepareBusBill(busBillNo3, new BigDecimal(3), "woffcorebill_Case11", "woffgroup_Case11");
        Thread.sleep(50);
        DynamicObject busBill2 = prepareBusBill(busBillNo2, new BigDecimal(5), "woffcorebill_Case11", "woffgroup_Case11");
        busBill2.set("bizdate", date);
        busBill2.set("bookdate", date);
        // Stores bus2's one-day-back dates.
        SaveServiceHelper.save(new DynamicObject[]{busBill2});

        Object[] busBillIds = new Object[]{busBill3.getLong("id"), busBill2.getLong("id"), busBill1.getLong("id")};

        //财务单据准备
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(3), "woffcorebill_Case11", "woffgroup_Case11");

        // finBill2 is created first. finBill1 is created after the pause and then moved a day
        // back, so finBill1 is consumed first.
        Thread.sleep(50);
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(6), "woffcorebill_Case11", "woffgroup_Case11");
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        // Stores finBill1's earlier dates before the audit.
        SaveServiceHelper.save(new DynamicObject[]{finBill1});

        Long[] finBillIds = new Long[]{finBill2.getLong("id"), finBill1.getLong("id")};

        //审核财务单据
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);

        //等待核销完成
        Thread.sleep(sleepTime);

        //加载应付单据预期是未核销
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        // Post-audit state per the fill traced above: bus1 and bus2 at zero on row 0, and bus3 at
        // 1 and 10.
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // Row 1 has no group number and keeps its built quantity and amount on every
                // estimate in this case.
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);
            }

            // bus3 row 0 keeps 1 and 10, the part of its 3 left after finBill2's 2.
            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
            }
        }

        //加载冲回单据
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busBillNos)});

        // Four reversal bills, as traced: two from finBill1 and two from finBill2.
        KDAssert.assertEquals("冲回单数量错误", 4, woffBills.length);

        //核销对应的财务单据
        Long finBillId1 = finBill1.getLong("id");
        // Only finBill1 is written off, so only the share it took is expected to come back.
        FinApBillTestHelper.executeWriteOff(finBillId1);

        // The write-off bill id is fetched after the write-off has run, for the single unaudit
        // later.
        Long finWriteBillId1 = FinApBillTestHelper.getWriteOffBillId(finBillId1);
        Thread.sleep(sleepTime);

        //检查对应的应付单据成组核销正确
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        // bus1 regains its full 2 and 20, and bus2 shows 4 and 40, its 5 minus the 1 still held by
        // finBill2. bus3 stays at 1 and 10 because finBill2 was not written off.
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(4), new BigDecimal(40), new BigDecimal(40), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(4), new BigDecimal(40), new BigDecimal(40), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
            }
        }

        //反核销财务核销单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finWriteBillId1});

        // Unauditing finBill1's write-off bill returns all three estimates to their post-audit
        // figures.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
            }
        }

        //反核销财务单据
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finBillIds);

        // Unauditing both finance bills, including finBill2, which was never written off, restores
        // 2, 5 and 3 on both rows.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
            }

        }

        //删除临时财务单据数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finBillIds);

        //删除临时暂估单据数据
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete", "ap_busbill", busBillIds);
    }

    /**
     * Amount-benchmark version of testCase11. Every bill has three rows priced base × row index.
     * Estimate bases are 20 (two days back), 50 (one day back) and 30 (today), and finance bases
     * are 60 (one day back) and 30 (today). On row 1, finBill1's 60 takes bus1's 20 and 40 of
     * bus2's 50, then finBill2's 30 takes bus2's last 10 and 20 of bus3's 30, leaving bus3 at 10.
     * Row 2 doubles every figure, so bus3 is left at 20.
     */
    @TestMethod(12)
    @DisplayName("按记账日期依次成组冲回：金额基准多对多")
    @Test
    public void testCase12() throws InterruptedException {
        //应付单据编号准备
        String busBillNo1 = "AP018_020_Case12_busApBillNo1";
        String busBillNo2 = "AP018_020_Case12_busApBillNo2";
        String busBillNo3 = "AP018_020_Case12_busApBillNo3";
        String finBillNo1 = "AP018_020_Case12_finApBillNo1";
        String finBillNo2 = "AP018_020_Case12_finApBillNo2";
        String[] busBillNos = new String[]{busBillNo1, busBillNo2, busBillNo3};
        //清理历史测试数据
        deleteBill("ap_busbill", busBillNos);
        deleteBill("ap_finapbill", new String[]{finBillNo1, finBillNo2});
        //-----------------------------------------成组冲回回测试明细------------------------------------------------
        //3张暂估单、2张财务单，按记账日期依次匹配——检查冲回
        Date date = DateUtils.getLastDay(new Date(), 1);
        // The trailing true attaches the amount-benchmark pay property; every bill in this case is
        // built that way.
        DynamicObject busBill1 = prepareBusBill(busBillNo1, new BigDecimal(20), "woffcorebill_Case12", "woffgroup_Case12", true);
        Date date2 = DateUtils.getLastDay(new Date(), 2);
        // Two days back, so bus1 is the earliest-booked estimate.
        busBill1.set("bizdate", date2);
        busBill1.set("bookdate", date2);
        SaveServiceHelper.save(new DynamicObject[]{busBill1});

        DynamicObject busBill3 = prepareBusBill(busBillNo3, new BigDecimal(30), "woffcorebill_Case12", "woffgroup_Case12", true);
        // Separates the creation times of bus3 and bus2, though bus2 is then moved a day earlier
        // than bus3.
        Thread.sleep(50);
        DynamicObject busBill2 = prepareBusBill(busBillNo2, new BigDecimal(50), "woffcorebill_Case12", "woffgroup_Case12", true);
        busBill2.set("bizdate", date);
        busBill2.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{busBill2});

        Object[] busBillIds = new Object[]{busBill3.getLong("id"), busBill2.getLong("id"), busBill1.getLong("id")};

        //财务单据准备
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(30), "woffcorebill_Case12", "woffgroup_Case12", true);
        Thread.sleep(50);
        // finBill1 is created after finBill2 but moved a day back below, so its 60 is applied
        // first.
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(60), "woffcorebill_Case12", "woffgroup_Case12", true);
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{finBill1});

        Long[] finBillIds = new Long[]{finBill2.getLong("id"), finBill1.getLong("id")};

        //审核财务单据
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);

        //等待核销完成
        Thread.sleep(sleepTime);

        //加载应付单据预期是未核销
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        // bus1 and bus2 are expected fully reversed on all three rows.
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno")) || busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }

            // bus3 keeps 10 on row 1 and 20 on row 2. Row 0 is priced 0, so its amounts are 0 in
            // every state.
            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            }
        }

        //加载冲回单据
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busBillNos)});

        // Four reversal bills, the same pairs as in the quantity-benchmark case.
        KDAssert.assertEquals("冲回单数量错误", 4, woffBills.length);

        //核销对应的财务单据
        Long finBillId1 = finBill1.getLong("id");
        // Only finBill1 is written off.
        FinApBillTestHelper.executeWriteOff(finBillId1);

        Long finWriteBillId1 = FinApBillTestHelper.getWriteOffBillId(finBillId1);
        Thread.sleep(sleepTime);

        //检查对应的应付单据成组核销正确
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        // bus1 regains 20 and 40. bus2 shows 40 and 80, the share finBill1 took, while finBill2's
        // 10 and 20 stay reversed. bus3 is unchanged at 10 and 20.
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(80), new BigDecimal(80), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(80), new BigDecimal(80), 2);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            }
        }

        //反核销财务核销单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finWriteBillId1});

        // Unauditing the write-off bill is expected to give back the post-audit figures.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno")) || busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            }
        }

        //反核销财务单据
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finBillIds);

        // Unauditing both finance bills restores the built figures on rows 1 and 2: 20/40, 50/100
        // and 30/60.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {

            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(100), new BigDecimal(100), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(100), new BigDecimal(100), 2);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(60), new BigDecimal(60), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(60), new BigDecimal(60), 2);
            }
        }

        //删除临时财务单据数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finBillIds);

        //删除临时暂估单据数据
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete", "ap_busbill", busBillIds);
    }

    /**
     * Four quantity-benchmark estimates: 2 (two days back), 5 (one day back), and 3 and 4 (today,
     * bus3 built before bus4). They meet finance bills of 8 (today) and 9 (one day back), and
     * every detail row of the latter is marked e_isallverify. Only finBill1 is written off and
     * then unaudited again, and the checks follow each estimate through those steps.
     */
    @TestMethod(13)
    @DisplayName("按记账日期依次成组冲回：数量基准完全核销")
    @Test
    public void testCase13() throws InterruptedException {
        //应付单据编号准备
        String busBillNo1 = "AP018_020_Case13_busApBillNo1";
        String busBillNo2 = "AP018_020_Case13_busApBillNo2";
        String busBillNo3 = "AP018_020_Case13_busApBillNo3";
        String busBillNo4 = "AP018_020_Case13_busApBillNo4";
        String finBillNo1 = "AP018_020_Case13_finApBillNo1";
        String finBillNo2 = "AP018_020_Case13_finApBillNo2";
        String[] busBillNos = new String[]{busBillNo1, busBillNo2, busBillNo3, busBillNo4};
        //清理历史测试数据
        deleteBill("ap_busbill", busBillNos);
        deleteBill("ap_finapbill", new String[]{finBillNo1, finBillNo2});
        //-----------------------------------------成组冲回回测试明细------------------------------------------------
        //4张暂估单、2张财务单（其一全部核销），按记账日期依次匹配——检查冲回
        Date date = DateUtils.getLastDay(new Date(), 1);
        DynamicObject busBill1 = prepareBusBill(busBillNo1, new BigDecimal(2), "woffcorebill_Case13", "woffgroup_Case13");
        // Two days back, giving bus1 the earliest book date.
        Date date2 = DateUtils.getLastDay(new Date(), 2);
        busBill1.set("bizdate", date2);
        busBill1.set("bookdate", date2);
        SaveServiceHelper.save(new DynamicObject[]{busBill1});

        DynamicObject busBill3 = prepareBusBill(busBillNo3, new BigDecimal(3), "woffcorebill_Case13", "woffgroup_Case13");
        // Keeps bus3's creation time ahead of bus2's; bus2 is then moved a day back.
        Thread.sleep(50);
        DynamicObject busBill2 = prepareBusBill(busBillNo2, new BigDecimal(5), "woffcorebill_Case13", "woffgroup_Case13");
        busBill2.set("bizdate", date);
        busBill2.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{busBill2});

        // bus4 is built last, with today's date, after bus3.
        DynamicObject busBill4 = prepareBusBill(busBillNo4, new BigDecimal(4), "woffcorebill_Case13", "woffgroup_Case13");

        Object[] busBillIds = new Object[]{busBill4.getLong("id"), busBill3.getLong("id"), busBill2.getLong("id"), busBill1.getLong("id")};

        //财务单据准备
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(8), "woffcorebill_Case13", "woffgroup_Case13");

        // Separates the finance bills' creation times; finBill1 comes second but is moved a day
        // back.
        Thread.sleep(50);
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(9), "woffcorebill_Case13", "woffgroup_Case13");
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        // Every detail row of finBill1 is set to e_isallverify true before saving, which is the
        // difference from testCase11.
        for (DynamicObject entry : finBill1.getDynamicObjectCollection("detailentry")) {
            entry.set("e_isallverify", Boolean.TRUE);
        }
        // Stores the earlier dates and the e_isallverify flags in one save.
        SaveServiceHelper.save(new DynamicObject[]{finBill1});
        Long[] finBillIds = new Long[]{finBill2.getLong("id"), finBill1.getLong("id")};
        //审核财务单据
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);

        //等待核销完成
        Thread.sleep(sleepTime);

        //加载应付单据
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        // bus3 is expected at zero on the first check for row 0, at 1 and 10 on the invoice check,
        // and at its built 3 and 30 on row 1. The other three estimates are expected at zero on
        // row 0.
        for (DynamicObject busBill : busBills) {
            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
            } else {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            }
        }

        //加载冲回单据
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busBillNos)});

        // Four reversal bills expected for this set of estimates.
        KDAssert.assertEquals("冲回单数量错误", 4, woffBills.length);

        //核销对应的财务单据
        Long finBillId1 = finBill1.getLong("id");
        // Only finBill1, the bill marked e_isallverify, is written off.
        FinApBillTestHelper.executeWriteOff(finBillId1);

        Long finWriteBillId1 = FinApBillTestHelper.getWriteOffBillId(finBillId1);
        Thread.sleep(sleepTime);

        //检查对应的应付单据
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        // After finBill1's write-off, bus1 and bus2 are expected back at 2/20 and 5/50 on both
        // rows.
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
            }
        }

        //反核销财务核销单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finWriteBillId1});
        // Unauditing the write-off bill is expected to bring back the post-audit pattern: bus3 at
        // zero on its first row-0 check but 1 and 10 on the invoice check, and the rest at zero on
        // row 0.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
            } else {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            }
        }

        //反核销财务单据
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finBillIds);

        // Unauditing both finance bills restores every estimate, bus4 included, to its built
        // figures on both rows: 2/20, 5/50, 3/30 and 4/40.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
            }

            if (busBillNo4.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(4), new BigDecimal(40), new BigDecimal(40), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(4), new BigDecimal(40), new BigDecimal(40), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(4), new BigDecimal(40), new BigDecimal(40), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(4), new BigDecimal(40), new BigDecimal(40), 1);
            }
        }

        //删除临时财务单据数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finBillIds);

        //删除临时暂估单据数据
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete", "ap_busbill", busBillIds);
    }

    /**
     * Amount-benchmark counterpart of testCase13. Estimates have price bases 20 (two days back),
     * 50 (one day back), and 30 and 40 (today). Finance bills have bases 80 (today) and 90 (one
     * day back, every detail row e_isallverify). All bills have three rows priced base × row
     * index, so row 0 always carries amount 0.
     */
    @TestMethod(14)
    @DisplayName("按记账日期依次成组冲回：金额基准完全核销")
    @Test
    public void testCase14() throws InterruptedException {
        //应付单据编号准备
        String busBillNo1 = "AP018_020_Case14_busApBillNo1";
        String busBillNo2 = "AP018_020_Case14_busApBillNo2";
        String busBillNo3 = "AP018_020_Case14_busApBillNo3";
        String busBillNo4 = "AP018_020_Case14_busApBillNo4";
        String finBillNo1 = "AP018_020_Case14_finApBillNo1";
        String finBillNo2 = "AP018_020_Case14_finApBillNo2";
        String[] busBillNos = new String[]{busBillNo1, busBillNo2, busBillNo3};
        //清理历史测试数据
        deleteBill("ap_busbill", busBillNos);
        deleteBill("ap_finapbill", new String[]{finBillNo1, finBillNo2});
        //-----------------------------------------成组冲回回测试明细------------------------------------------------
        //4张暂估单、2张财务单（其一全部核销），按记账日期依次匹配——检查冲回
        Date date = DateUtils.getLastDay(new Date(), 1);
        DynamicObject busBill1 = prepareBusBill(busBillNo1, new BigDecimal(20), "woffcorebill_Case14", "woffgroup_Case14", true);
        // Two days back, giving bus1 the earliest book date.
        Date date2 = DateUtils.getLastDay(new Date(), 2);
        busBill1.set("bizdate", date2);
        busBill1.set("bookdate", date2);
        SaveServiceHelper.save(new DynamicObject[]{busBill1});

        DynamicObject busBill3 = prepareBusBill(busBillNo3, new BigDecimal(30), "woffcorebill_Case14", "woffgroup_Case14", true);
        // Keeps bus3's creation ahead of bus2, which is then moved a day back.
        Thread.sleep(50);
        DynamicObject busBill2 = prepareBusBill(busBillNo2, new BigDecimal(50), "woffcorebill_Case14", "woffgroup_Case14", true);
        busBill2.set("bizdate", date);
        busBill2.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{busBill2});

        // bus4 is built last, with today's date.
        DynamicObject busBill4 = prepareBusBill(busBillNo4, new BigDecimal(40), "woffcorebill_Case14", "woffgroup_Case14", true);

        Object[] busBillIds = new Object[]{busBill4.getLong("id"), busBill3.getLong("id"), busBill2.getLong("id"), busBill1.getLong("id")};

        //财务单据准备
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(80), "woffcorebill_Case14", "woffgroup_Case14", true);

        // finBill1 is created after finBill2 and then moved a day back.
        Thread.sleep(50);
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(90), "woffcorebill_Case14", "woffgroup_Case14", true);
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        // Marks every detail row of finBill1 with e_isallverify true before saving, as in
        // testCase13.
        for (DynamicObject entry : finBill1.getDynamicObjectCollection("detailentry")) {
            entry.set("e_isallverify", Boolean.TRUE);
        }
        SaveServiceHelper.save(new DynamicObject[]{finBill1});

        Long[] finBillIds = new Long[]{finBill2.getLong("id"), finBill1.getLong("id")};

        //审核财务单据
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);

        //等待核销完成
        Thread.sleep(sleepTime);

        //加载应付单据预期是未核销
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        // After the audit, bus1 and bus2 are expected at zero on all rows. bus3 and bus4 are at
        // zero on the first check for rows 1 and 2, while bus3 still shows 10 and 20 on the
        // invoice check.
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            }

            if (busBillNo4.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }
        }

        //加载冲回单据
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busBillNos)});

        // Four reversal bills expected for the numbers in busBillNos.
        KDAssert.assertEquals("冲回单数量错误", 4, woffBills.length);

        //核销对应的财务单据
        Long finBillId1 = finBill1.getLong("id");
        // Only finBill1 is written off.
        FinApBillTestHelper.executeWriteOff(finBillId1);

        Long finWriteBillId1 = FinApBillTestHelper.getWriteOffBillId(finBillId1);
        Thread.sleep(sleepTime);

        //检查对应的应付单据成组核销正确
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        // After finBill1's write-off, bus1 is back at 20/40 and bus2 at 40/80 on rows 1 and 2.
        // bus3 is at its built 30/60, and bus4 keeps its post-audit figures.
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(100), new BigDecimal(100), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(100), new BigDecimal(100), 2);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(60), new BigDecimal(60), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(60), new BigDecimal(60), 2);
            }

            if (busBillNo4.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }


        }

        //反核销财务核销单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finWriteBillId1});

        // Unauditing the write-off bill is expected to return all four estimates to their
        // post-audit figures.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            }

            if (busBillNo4.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }
        }

        //反核销财务单据
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finBillIds);

        // Unauditing the finance bills restores the built figures on rows 1 and 2: 20/40, 50/100,
        // 30/60 and 40/80.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(100), new BigDecimal(100), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(100), new BigDecimal(100), 2);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(60), new BigDecimal(60), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(60), new BigDecimal(60), 2);
            }

            if (busBillNo4.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(80), new BigDecimal(80), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(80), new BigDecimal(80), 2);
            }
        }

        //删除临时财务单据数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finBillIds);

        //删除临时暂估单据数据
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete", "ap_busbill", busBillIds);
    }

    /**
     * Same bills and dates as testCase11, but with an empty group number, so only the core bill
     * woffcorebill_Case21 links estimates and finance bills. Row 0 follows the testCase11 fill:
     * bus1 and bus2 reversed to zero, bus3 left at 1 and 10. The later checks show row 1 taking
     * part as well, unlike in testCase11.
     */
    @TestMethod(21)
    @DisplayName("按记账日期依次核心单据冲回：数量基准多对多")
    @Test
    public void testCase21() throws InterruptedException {
        //应付单据编号准备
        String busBillNo1 = "AP018_020_Case21_busApBillNo1";
        String busBillNo2 = "AP018_020_Case21_busApBillNo2";
        String busBillNo3 = "AP018_020_Case21_busApBillNo3";
        String finBillNo1 = "AP018_020_Case21_finApBillNo1";
        String finBillNo2 = "AP018_020_Case21_finApBillNo2";
        String[] busBillNos = new String[]{busBillNo1, busBillNo2, busBillNo3};
        //清理历史测试数据
        deleteBill("ap_busbill", busBillNos);
        deleteBill("ap_finapbill", new String[]{finBillNo1, finBillNo2});
        //-----------------------------------------成组冲回回测试明细------------------------------------------------
        //3张暂估单、2张财务单仅按核心单据匹配——检查冲回
        Date date = DateUtils.getLastDay(new Date(), 1);
        // The group number is passed as an empty string; the helper's second row gets no group
        // number in any case.
        DynamicObject busBill1 = prepareBusBill(busBillNo1, new BigDecimal(2), "woffcorebill_Case21", "");
        Date date2 = DateUtils.getLastDay(new Date(), 2);
        busBill1.set("bizdate", date2);
        busBill1.set("bookdate", date2);
        // Stores bus1's two-days-back dates.
        SaveServiceHelper.save(new DynamicObject[]{busBill1});

        DynamicObject busBill3 = prepareBusBill(busBillNo3, new BigDecimal(3), "woffcorebill_Case21", "");
        Thread.sleep(50);
        DynamicObject busBill2 = prepareBusBill(busBillNo2, new BigDecimal(5), "woffcorebill_Case21", "");
        busBill2.set("bizdate", date);
        busBill2.set("bookdate", date);
        // Stores bus2's one-day-back dates.
        SaveServiceHelper.save(new DynamicObject[]{busBill2});

        Object[] busBillIds = new Object[]{busBill3.getLong("id"), busBill2.getLong("id"), busBill1.getLong("id")};

        //财务单据准备
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(3), "woffcorebill_Case21", "");

        Thread.sleep(50);
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(6), "woffcorebill_Case21", "");
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        // Stores finBill1's one-day-back dates before the audit.
        SaveServiceHelper.save(new DynamicObject[]{finBill1});

        Long[] finBillIds = new Long[]{finBill2.getLong("id"), finBill1.getLong("id")};

        //审核财务单据
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);

        //等待核销完成
        Thread.sleep(sleepTime);

        //加载应付单据预期是未核销
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno")) || busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            }
            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
            }
        }

        //加载冲回单据
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busBillNos)});

        // Four reversal bills, the same pairs as in testCase11.
        KDAssert.assertEquals("冲回单数量错误", 4, woffBills.length);

        //核销对应的财务单据
        Long finBillId1 = finBill1.getLong("id");
        // Only finBill1 is written off.
        FinApBillTestHelper.executeWriteOff(finBillId1);

        Long finWriteBillId1 = FinApBillTestHelper.getWriteOffBillId(finBillId1);
        Thread.sleep(sleepTime);

        //检查对应的应付单据成组核销正确
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        // After finBill1's write-off, each estimate shows the same figures on both rows: bus1
        // 2/20, bus2 4/40 (5 minus the 1 held by finBill2) and bus3 1/10.
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(4), new BigDecimal(40), new BigDecimal(40), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(4), new BigDecimal(40), new BigDecimal(40), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(4), new BigDecimal(40), new BigDecimal(40), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(4), new BigDecimal(40), new BigDecimal(40), 1);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 1);
            }
        }

        //反核销财务核销单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finWriteBillId1});

        // Unauditing the write-off bill leaves bus1 and bus2 at zero on both rows and bus3 at 1/10
        // on both, so here row 1 was reversed together with row 0.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno")) || busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 1);
            }
        }

        //反核销财务单据
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finBillIds);

        // Unauditing both finance bills restores 2/20, 5/50 and 3/30 on both rows.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(2), new BigDecimal(20), new BigDecimal(20), 1);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 1);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 0);
                BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(3), new BigDecimal(30), new BigDecimal(30), 1);
            }
        }

        //删除临时财务单据数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finBillIds);

        //删除临时暂估单据数据
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete", "ap_busbill", busBillIds);
    }

    /**
     * Amount-benchmark counterpart of testCase21. It uses testCase12's price bases and dates with
     * an empty group number, so only the core bill woffcorebill_Case22 links the bills. The
     * expected figures match testCase12's.
     */
    @TestMethod(22)
    @DisplayName("按记账日期依次核心单据冲回：金额基准多对多")
    @Test
    public void testCase22() throws InterruptedException {
        //应付单据编号准备
        String busBillNo1 = "AP018_020_Case22_busApBillNo1";
        String busBillNo2 = "AP018_020_Case22_busApBillNo2";
        String busBillNo3 = "AP018_020_Case22_busApBillNo3";
        String finBillNo1 = "AP018_020_Case22_finApBillNo1";
        String finBillNo2 = "AP018_020_Case22_finApBillNo2";
        String[] busBillNos = new String[]{busBillNo1, busBillNo2, busBillNo3};
        //清理历史测试数据
        deleteBill("ap_busbill", busBillNos);
        deleteBill("ap_finapbill", new String[]{finBillNo1, finBillNo2});
        //-----------------------------------------成组冲回回测试明细------------------------------------------------
        Date date = DateUtils.getLastDay(new Date(), 1);
        //3张暂估单、2张财务单仅按核心单据匹配——检查冲回
        DynamicObject busBill1 = prepareBusBill(busBillNo1, new BigDecimal(20), "woffcorebill_Case22", "", true);
        // Two days back, giving bus1 the earliest book date.
        Date date2 = DateUtils.getLastDay(new Date(), 2);
        busBill1.set("bizdate", date2);
        busBill1.set("bookdate", date2);
        SaveServiceHelper.save(new DynamicObject[]{busBill1});

        DynamicObject busBill3 = prepareBusBill(busBillNo3, new BigDecimal(30), "woffcorebill_Case22", "", true);
        // Separates the creation times of bus3 and bus2; bus2 is then moved a day back.
        Thread.sleep(50);
        DynamicObject busBill2 = prepareBusBill(busBillNo2, new BigDecimal(50), "woffcorebill_Case22", "", true);
        busBill2.set("bizdate", date);
        busBill2.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{busBill2});

        Object[] busBillIds = new Object[]{busBill3.getLong("id"), busBill2.getLong("id"), busBill1.getLong("id")};

        //财务单据准备
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(30), "woffcorebill_Case22", "", true);
        // finBill1 is created after finBill2 but moved a day back, so its 60 per unit of base is
        // applied first.
        Thread.sleep(50);
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(60), "woffcorebill_Case22", "", true);
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{finBill1});

        Long[] finBillIds = new Long[]{finBill2.getLong("id"), finBill1.getLong("id")};

        //审核财务单据
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);

        //等待核销完成
        Thread.sleep(sleepTime);

        //加载应付单据预期是未核销
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        // The post-audit checks here cover rows 0 and 2: bus1 and bus2 at zero, and bus3 keeping
        // 20 on row 2 as in testCase12.
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno")) || busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }
            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            }
        }

        //加载冲回单据
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busBillNos)});

        // Four reversal bills expected.
        KDAssert.assertEquals("冲回单数量错误", 4, woffBills.length);

        //核销对应的财务单据
        Long finBillId1 = finBill1.getLong("id");
        // Only finBill1 is written off.
        FinApBillTestHelper.executeWriteOff(finBillId1);

        Long finWriteBillId1 = FinApBillTestHelper.getWriteOffBillId(finBillId1);
        Thread.sleep(sleepTime);

        //检查对应的应付单据成组核销正确
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        // After finBill1's write-off, the figures match testCase12: bus1 20/40, bus2 40/80 and
        // bus3 10/20 on rows 1 and 2.
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(80), new BigDecimal(80), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(80), new BigDecimal(80), 2);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            }
        }

        //反核销财务核销单
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finWriteBillId1});

        // Unauditing the write-off bill restores the post-audit figures.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno")) || busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(10), new BigDecimal(10), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            }
        }

        //反核销财务单据
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finBillIds);

        // Unauditing both finance bills restores the built figures on rows 1 and 2: 20/40, 50/100
        // and 30/60.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);
            }

            if (busBillNo2.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(100), new BigDecimal(100), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(50), new BigDecimal(50), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(100), new BigDecimal(100), 2);
            }

            if (busBillNo3.equals(busBill.getString("billno"))) {
                //暂估匹配金额(原币)
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(60), new BigDecimal(60), 2);

                //发票匹配金额(原币)
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(30), new BigDecimal(30), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(60), new BigDecimal(60), 2);
            }
        }

        //删除临时财务单据数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finBillIds);

        //删除临时暂估单据数据
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete", "ap_busbill", busBillIds);
    }

    /**
     * An estimate of quantity 8 is reversed by a finance bill of 10, and the finance bill is
     * written off. The estimate is then reversed by hand through a BOTP push from ap_busbill to
     * ap_busbill, and the pushed bills are saved. Unauditing the write-off bill afterwards is
     * expected to be refused with an exception whose message starts with the prefix tested in the
     * catch block.
     */
    @TestMethod(31)
    @DisplayName("财务冲销单反审核重新占用暂估单冲回额度校验")
    @Test
    public void testCase31() throws InterruptedException {
        String busBillNo = "AP018_020_Case31_busApBillNo";
        String finBillNo = "AP018_020_Case31_finApBillNo";
        String[] busBillNos = new String[]{busBillNo};
        // 清理历史测试数据
        deleteBill("ap_busbill", busBillNos);
        deleteBill("ap_finapbill", new String[]{finBillNo});

        // Quantity 8 against the finance bill's 10, so the finance side can cover the whole
        // estimate row.
        DynamicObject busBill = prepareBusBill(busBillNo, new BigDecimal(8), "woffcorebill_Case31", "woffgroup_Case31");
        long busBillId = busBill.getLong("id");

        DynamicObject finBill = prepareFinBill(finBillNo, BigDecimal.TEN, "woffcorebill_Case31", "woffgroup_Case31");
        Long[] finBillIds = new Long[]{finBill.getLong("id")};

        // 审核财务单据
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);
        // Waits for the audit's reversal before reloading the estimate.
        Thread.sleep(sleepTime);

        busBill = BusinessDataServiceHelper.loadSingle(busBillId, busBill.getDynamicObjectType());
        // 暂估匹配金额
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        // 发票匹配金额
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);

        // 加载冲回单据
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busBillNos)});

        // Exactly one reversal bill for the single estimate.
        KDAssert.assertEquals("冲回单数量错误", 1, woffBills.length);

        // 核销对应的财务单据
        List<Long> finWriteBillIds = new ArrayList<>(2);
        // Write-off of the finance bill; its write-off bill id is kept for the refused unaudit at
        // the end.
        for (Long finBillId : finBillIds) {
            FinApBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinApBillTestHelper.getWriteOffBillId(finBillId));
        }
        Thread.sleep(sleepTime);

        // After the write-off, row 0 shows 8 and 8 × 10 = 80 on both checks.
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, busBill.getDynamicObjectType());
        // 暂估匹配金额
        BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(8), new BigDecimal(80), new BigDecimal(80), 0);
        // 发票匹配金额
        BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(8), new BigDecimal(80), new BigDecimal(80), 0);

        // 下推暂估单
        Map<String, Object> busResult = BOTPHelper.push4Result("ap_busbill", "ap_busbill",
                "712748085842822144", Collections.singletonList(busBillId));
        // push4Result returns a map, and convertResult and trgBills are the two entries read from
        // it. When convertResult is present, it is cast only to build the assertion message
        // through BOTPHelper.getConvertReport.
        Object convertBusArResult = busResult.get("convertResult");
        if (convertBusArResult != null) {
            ConvertOperationResult result = (ConvertOperationResult) convertBusArResult;
            assertTrue("暂估手工冲回错误：" + BOTPHelper.getConvertReport(result), convertBusArResult != null);
        }
        // 保存应付单据
        List<DynamicObject> busBills = (List<DynamicObject>) busResult.get("trgBills");
        // The pushed target bills exist only in memory until the save operation below stores them.
        DynamicObject[] bills = busBills.toArray(new DynamicObject[0]);
        // Once the pushed bills are saved, row 0's first check is expected at zero, while the
        // invoice check keeps 8 and 80.
        BusBillTestHelper.executeOperation("save", "ap_busbill", bills);
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, busBill.getDynamicObjectType());
        // 暂估匹配金额
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        // 发票匹配金额
        BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(8), new BigDecimal(80), new BigDecimal(80), 0);

        // 反核销财务核销单会重新占用暂估单冲回额度，应该校验失败
        try {
            // Expected to throw. If the unaudit goes through, execution reaches the next statement
            // and its assertion fails the test.
            BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finWriteBillIds.toArray());
            assertTrue("财务冲销单反审核重新占用暂估单冲回额度校验失败", false);
        } catch (Exception e) {
            // The catch accepts only a non-null message with the expected prefix, so an exception
            // for any other reason does not count as this refusal.
            assertTrue("财务冲销单反审核重新占用暂估单冲回额度校验失败", e.getMessage() != null && e.getMessage().startsWith("反审核会重新占用暂估"));
        }
    }


    /**
     * 准备暂估应付单据，三行分录，单价按行递增
     *
     * @param billNo          单据编号
     * @param price           单价基数
     * @param corebillno      核心单据号
     * @param groupnumber     组号
     * @param isAmtBenchMark  是否设置金额基准付款属性
     * @return 应付单据数据
     */
    private DynamicObject prepareBusBill(String billNo, BigDecimal price, String corebillno, String groupnumber,
                                         boolean isAmtBenchMark) {
        // The amount-benchmark pay property is looked up here and attached only when
        // isAmtBenchMark is true.
        DynamicObject payproperty = BaseDataTestProvider.getPayPropertyByAmtBenchmark();
        List<BusApBillDataDetailVO> entryList = new ArrayList<>(4);
        // All three rows share the core bill number and group number. Their core-bill row numbers
        // are 2, 3 and 4, and their group sequences 4, 6 and 8.
        BusApBillDataDetailVO detailVO = BusApBillDataDetailVO.New().setSeq(1).setCorebillno(corebillno)
                .setCorebillentryseq(2L).setGroupnumber(groupnumber).setGroupseq("4");
        entryList.add(detailVO);

        BusApBillDataDetailVO detailVO2 = BusApBillDataDetailVO.New().setSeq(2).setCorebillno(corebillno)
                .setCorebillentryseq(3L).setGroupnumber(groupnumber).setGroupseq("6");
        entryList.add(detailVO2);

        BusApBillDataDetailVO detailVO3 = BusApBillDataDetailVO.New().setSeq(3).setCorebillno(corebillno)
                .setCorebillentryseq(4L).setGroupnumber(groupnumber).setGroupseq("8");
        entryList.add(detailVO3);

        // Every row gets quantity 1 and price base × row index. Base 10 gives prices and amounts
        // 0, 10 and 20, and base 50 gives 0, 50 and 100, so row 0 is priced 0 for any base.
        for (int i = 0; i < entryList.size(); i++) {
            BusApBillDataDetailVO detailVO4 = entryList.get(i);
            detailVO4.setPrice(price.multiply(BigDecimal.valueOf(i))).setQuantity(BigDecimal.ONE);
        }
        // Org and currency come from the fields set in initData, with exchange rate 1.
        BusApBillDataVO billInfo = BusApBillDataVO.New().setOrg(org).setBillNo(billNo).setCurrency(currencyId)
                .setExchangerate(BigDecimal.ONE);
        // Estimates are built in status C; finance bills are built in status B and then audited by
        // the test cases themselves.
        billInfo.setBillStatus("C");
        if (isAmtBenchMark) {
            billInfo.setPayProperty(payproperty);
        }
        // The tests read the id from the returned bill at once and later reload the bill by that
        // id.
        return BusApBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
    }

    /**
     * 准备财务应付单据，三行分录，单价按行递增
     *
     * @param billNo          单据编号
     * @param price           单价基数
     * @param corebillno      核心单据号
     * @param groupnumber     组号
     * @param isAmtBenchMark  是否设置金额基准付款属性
     * @return 财务应付单据数据
     */
    private DynamicObject prepareFinBill(String billNo, BigDecimal price, String corebillno, String groupnumber,
                                         boolean isAmtBenchMark) {
        // Looked up on every call and attached only when isAmtBenchMark is true.
        DynamicObject payproperty = BaseDataTestProvider.getPayPropertyByAmtBenchmark();
        List<FinApBillDataDetailVO> entryList = new ArrayList<>(4);
        // Same row layout as the estimate helper: core-bill row numbers 2, 3 and 4, and group
        // sequences 4, 6 and 8, so the rows of estimate and finance bill line up one to one.
        FinApBillDataDetailVO detailVO = FinApBillDataDetailVO.New().setSeq(1).setCorebillno(corebillno)
                .setCorebillentryseq(2L).setGroupnumber(groupnumber).setGroupseq("4");
        entryList.add(detailVO);

        FinApBillDataDetailVO detailVO2 = FinApBillDataDetailVO.New().setSeq(2).setCorebillno(corebillno)
                .setCorebillentryseq(3L).setGroupnumber(groupnumber).setGroupseq("6");
        entryList.add(detailVO2);

        FinApBillDataDetailVO detailVO3 = FinApBillDataDetailVO.New().setSeq(3).setCorebillno(corebillno)
                .setCorebillentryseq(4L).setGroupnumber(groupnumber).setGroupseq("8");
        entryList.add(detailVO3);

        // Same pricing as the estimate helper, quantity 1 and price base × row index; base 60
        // gives 0, 60 and 120.
        for (int i = 0; i < entryList.size(); i++) {
            FinApBillDataDetailVO detailVO4 = entryList.get(i);
            detailVO4.setPrice(price.multiply(BigDecimal.valueOf(i))).setQuantity(BigDecimal.ONE);
        }
        FinApBillDataVO billInfo = FinApBillDataVO.New().setOrg(org).setBillNo(billNo).setCurrency(currencyId)
                .setExchangerate(BigDecimal.ONE).setBillStatus("B");
        if (isAmtBenchMark) {
            billInfo.setPayproperty(payproperty);
        }
        return FinApBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
    }

    /**
     * 准备暂估应付单据
     * 数量基准
     *
     * @param billNo      单据编号
     * @param quantity    数量
     * @param corebillno  核心单据号
     * @param groupnumber 组号
     * @return 应付单据数据
     */
    private DynamicObject prepareBusBill(String billNo, BigDecimal quantity, String corebillno, String groupnumber) {
        // Two rows at price 10 with the given quantity, so quantity 8 gives an amount of 80 on
        // each row and −1 gives −10. Only row 0 gets the group number and group sequence 2. Row 1
        // carries the core bill with row number 2 but no group.
        List<BusApBillDataDetailVO> entryList = new ArrayList<>(4);
        BusApBillDataDetailVO detailVO = BusApBillDataDetailVO.New().setSeq(1).setQuantity(quantity).setPrice(BigDecimal.TEN)
                .setCorebillno(corebillno).setCorebillentryseq(1L).setGroupnumber(groupnumber).setGroupseq("2");
        entryList.add(detailVO);

        BusApBillDataDetailVO detailVO2 = BusApBillDataDetailVO.New().setSeq(2).setQuantity(quantity).setPrice(BigDecimal.TEN)
                .setCorebillno(corebillno).setCorebillentryseq(2L);
        entryList.add(detailVO2);

        BusApBillDataVO billInfo = BusApBillDataVO.New().setOrg(org).setBillNo(billNo).setCurrency(currencyId)
                .setExchangerate(BigDecimal.ONE);
        // Status C and no pay property; the callers that need one set it and save again.
        billInfo.setBillStatus("C");
        return BusApBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
    }

    /**
     * 准备财务应付单据
     * 数量基准
     *
     * @param billNo      单据编号
     * @param quantity    数量
     * @param corebillno  核心单据号
     * @param groupnumber 组号
     * @return 财务应付单据数据
     */
    private DynamicObject prepareFinBill(String billNo, BigDecimal quantity, String corebillno, String groupnumber) {
        // Mirror of the estimate helper: two rows at price 10 with the given quantity, the group
        // only on row 0, and status B.
        List<FinApBillDataDetailVO> entryList = new ArrayList<>(4);
        FinApBillDataDetailVO detailVO = FinApBillDataDetailVO.New().setSeq(1).setQuantity(quantity).setPrice(BigDecimal.TEN)
                .setCorebillno(corebillno).setCorebillentryseq(1L).setGroupnumber(groupnumber).setGroupseq("2");
        entryList.add(detailVO);

        FinApBillDataDetailVO detailVO2 = FinApBillDataDetailVO.New().setSeq(2).setQuantity(quantity).setPrice(BigDecimal.TEN)
                .setCorebillno(corebillno).setCorebillentryseq(2L);
        entryList.add(detailVO2);

        FinApBillDataVO billInfo = FinApBillDataVO.New().setOrg(org).setBillNo(billNo).setCurrency(currencyId)
                .setExchangerate(BigDecimal.ONE).setBillStatus("B");
        return FinApBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
    }

    /**
     * Removes bills with the given numbers, then bills whose sourcebillno is one of them, which
     * covers the isadjust reversal bills the tests query by sourcebillno, then ap_journal rows
     * with those numbers. Numbers with no matching rows simply leave nothing to delete.
     */
    private void deleteBill(String entityKey, String[] billNos) {
        DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("billno", "in", billNos)});
        // Runs after the direct delete, and also for finance numbers, so bills sourced from either
        // kind of test bill are removed.
        DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("sourcebillno", "in", billNos)});
        // ap_journal is cleared by billno whatever entityKey is passed, so each call also clears
        // journal rows for those numbers.
        DeleteServiceHelper.delete("ap_journal", new QFilter[]{new QFilter("billno", "in", billNos)});
    }
}
