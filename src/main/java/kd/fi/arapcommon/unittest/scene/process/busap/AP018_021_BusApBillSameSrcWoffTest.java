/*
 * Tests how estimated payable bills (ap_busbill) are written back by financial payable bills
 * (ap_finapbill) that carry the same source bill and entry ids. initData sets up the system first:
 * it turns on parameter ap_004 for the detail-init org and sets woffServiceV2 to false in both the
 * database and ConfigCache. The numbered TestMethod order runs it before every other case. Each
 * case builds bills with prepareBusBill and prepareFinBill, audits the financial bills, writes
 * them off and unaudits them, and reloads the estimated bill after each step to check its two
 * entries through BusBillTestChecker. Cases 2 to 5 step forward and back and then delete their
 * bills; cases 6 and 7 use up the quota with a manual push and expect the unaudit of the reversing
 * bill to be refused.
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
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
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

import org.junit.Assert;
import org.junit.Test;

/**
 * desc: 单到冲回二开_单据同源实例单元测试类
 */
public class AP018_021_BusApBillSameSrcWoffTest extends AbstractJUnitTestPlugIn {

    /**
     * Milliseconds each case waits after an audit or a write-off before it reloads the estimated
     * bill, so the write-back set off by that operation has finished when the figures are read;
     * the 50 ms pauses in cases 3 and 5 only separate two saves and do not use this value.
     */
    private final static long sleepTime = 5000;
    /**
     * Set by initData and read by both prepare methods, so initData must run before any case
     * builds a bill; every bill in the class is created under this org.
     */
    DynamicObject org;
    /**
     * Id of the CNY currency, set by initData; both prepare methods pair it with an exchange rate
     * of one.
     */
    long currencyId;

    /**
     * Fills org and currencyId, which stay null and zero until it runs, and makes sure the org's
     * parameters force the grouped and core write-back paths that every later case depends on.
     */
    @Override
    public void initData() {
        super.initData();
        // 准备场景：明细初始化完成状态启用
        org = BaseDataTestProvider.getDetailInitOrg();
        currencyId = BaseDataTestProvider.getCurrencyCNY().getLong("id");
        // Holds the single parameter written for the org; the map is keyed by parameter code and
        // the value is passed as the string "1".
        Map<String, Object> params = new HashMap<>(2);
        params.put("ap_004", "1");// 开启单到冲回
        SystemParameterHelper.setSystemParameter(false, org.getLong("id"), params);
        // Reading the parameter back and asserting it equals "1" stops the run at setup if the
        // write did not take effect, instead of letting later cases fail with misleading zero
        // figures.
        Object ap_004 = SystemParameterHelper.getAPAppParameter(org.getLong("id"), "ap_004");
        assertTrue(org.getLocaleString("name") + " 单到冲回关闭，不符合成组和核心单据冲回", "1".equals(ap_004));
        // 强制关闭woffServiceV2，保证使用成组和核心两种路子
        String sql = "UPDATE t_ap_stdconfig SET fvalue = 'false' WHERE fkey = 'woffServiceV2';";
        // The SQL runs through the AP database route, so it changes the stored config row for
        // every org that reads this table, not only the test org.
        DB.execute(DBRouteConst.AP, sql);
        // The cached value is set as well as the table row, so the flag read during the run is
        // false whichever of the two is consulted.
        ConfigCache.put("ap_stdconfig", "woffServiceV2", "false");
    }

    /**
     * Runs setup as an ordered case, TestMethod(1), so org, currency and parameters are in place
     * before cases 2 to 7 run.
     */
    @Test
    @TestMethod(1)
    @DisplayName("initData")
    public void testCase1(){
        initData();
    }

    /**
     * Quantity-benchmark case with one estimated bill and one financial bill that share source id
     * 12345602. Each bill gets entries of quantity 10 at price 10 and quantity -10 at price 20, so
     * the full figures are 10, 100, 100 on the first entry and -10, -200, -200 on the second
     * (10×10=100, -10×20=-200). The expected states are: after the audit, zeros; after the
     * write-off, full; after the reversing bill is unaudited, zeros; after the original is
     * unaudited, full again.
     */
    @TestMethod(2)
    @DisplayName("非供应链源单同源冲回：数量基准")
    @Test
    public void testCase2() throws InterruptedException {
        // Each case uses its own bill numbers, so the deleteBill calls that follow clear only what
        // an earlier run of this same case left behind.
        String busBillNo = "AP018_021_Case2_busApBillNo";
        String finBillNo = "AP018_021_Case2_finApBillNo";
        deleteBill("ap_busbill", new String[]{busBillNo});
        deleteBill("ap_finapbill", new String[]{finBillNo});

        // 1. 暂估新增
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, 12345602L, false);
        // 2. 财务新增 - 审核
        DynamicObject finBill = prepareFinBill(finBillNo, BigDecimal.TEN, 12345602L, false);
        // Kept because the original bill is unaudited in step 7 and deleted at the end, apart from
        // the reversing bill made by the write-off.
        Long finBillId = finBill.getLong("id");
        // The audit is what starts the automatic write-back, and the sleep that follows gives it
        // time before the estimated bill is reloaded.
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[]{finBillId});
        Thread.sleep(sleepTime);
        // 3. 暂估手工冲回 - 上游同源正字单据为空 - 暂无冲回、暂无红字单据
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // 暂估单未占用
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        // The last argument picks the entry: 0 is checked against the seq-1 figures and 1 against
        // the seq-2 figures, as the expected values in later steps show.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        // 4. 财务单冲销
        FinApBillTestHelper.executeWriteOff(finBillId);
        // Looks up the reversing bill created by the write-off; its id is needed because step 6
        // unaudits that bill and not the original.
        long finWriteBillId = FinApBillTestHelper.getWriteOffBillId(finBillId);
        Thread.sleep(sleepTime);
        // 5. 暂估手工冲回 - 上游同源正字单据不为空 - 有冲回金额、有红字单据
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // 查询未占用暂估金额（排除冲回）
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100), 0);
        // The second entry's figures are negative because prepareBusBill gives it quantity -10 at
        // price 20, which is -200.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200), 1);
        // 6. 财务冲销单反审核 - 回滚占用
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finWriteBillId});
        // Reloaded straight after the unaudit with no sleep, so these checks expect the rollback
        // to be visible at once.
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // 暂估单未占用
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        // 7. 财务核销单反审核
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finBillId});
        // Unauditing the original financial bill gives the full figures again, the same values
        // that were seen after the write-off.
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200), 1);
        // 清理测试数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[]{finBillId});
        // The estimated bill was saved in status C, and it is unaudited here before its delete.
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busBill.getLong("id")});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busBill.getLong("id")});
    }

    /**
     * One estimated bill of quantity 10 and two financial bills with the same source id 123456703:
     * finBill2 with quantity 8 dated today and finBill1 with quantity 7 moved one day back. The
     * write-back must take the earlier-dated bill first: finBill1 gives -7 and finBill2 gives only
     * the 3 that remains (10 - 7 = 3), even though its own quantity is 8. The write-off and
     * unaudit steps are then checked as in case 2.
     */
    @TestMethod(3)
    @DisplayName("按记账日期依次冲回：数量基准一张暂估两张财务")
    @Test
    public void testCase3() throws InterruptedException {
        String busBillNo = "AP018_021_Case3_busApBillNo";
        String finBillNo1 = "AP018_021_Case3_finApBillNo1";
        String finBillNo2 = "AP018_021_Case3_finApBillNo2";
        // Kept in a variable because it is used twice, once for the cleanup delete and again as
        // the sourcebillno filter when the generated write-back bills are queried.
        String[] busBillNos =  {busBillNo};
        deleteBill("ap_busbill", busBillNos);
        deleteBill("ap_finapbill", new String[]{finBillNo1, finBillNo2});

        // 1. 暂估新增
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, 123456703L, false);
        // 2. 财务新增 - 先发生一张财务单
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(8), 123456703L, false);
        // 3. 发生今天
        Thread.sleep(50);
        // 4. 财务新增 - 后发生一张财务单
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(7), 123456703L, false);
        // The result of getLastDay with an offset of 1 is written to both bizdate and bookdate, so
        // the date ordering holds whichever of the two dates the write-back sorts by; the
        // assertion messages call it yesterday.
        Date date = DateUtils.getLastDay(new Date(), 1);
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        // The bill is saved again because prepareFinBill had already saved it with the current
        // date; without this save the audit would see both bills dated today.
        SaveServiceHelper.save(new DynamicObject[]{finBill1});
        // 5. 先审核后发生的单据；待自动冲回暂估
        Long[] finBillIds = {finBill2.getLong("id"), finBill1.getLong("id")};
        // The ids are in creation order, finBill2 first, so a write-back that went by id or list
        // order would take finBill2 first and the seq-1 assertions below would fail.
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);
        Thread.sleep(sleepTime);
        // 5. 暂估手工冲回 - 上游同源正字单据不为空 - 按发生时间先冲回昨天的财务单 - 当前总共冲回10，几张红字单据+一张蓝字：-7、-3、10
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // 暂估单未占用
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        // 查冲回生成的暂估单
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.seq,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", true),
                        new QFilter("sourcebillno", "in", busBillNos)});
        // Walks each generated bill and picks out its seq-1 entry, using srcfinbillid to tell
        // which financial bill produced it.
        for (DynamicObject woffBill : woffBills) {
            DynamicObjectCollection entrys = woffBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                if(finBill1.getLong("id") == woffBill.getLong("srcfinbillid") && entry.getInt("seq") == 1){
                    // compareTo is used instead of equals so that -7 and a stored -7.00 count as
                    // equal whatever the scale; the assertion then checks that the result is 0.
                    KDAssert.assertEquals(finBillNo1 + "昨天财务单未先冲回", new BigDecimal(-7).compareTo(entry.getBigDecimal("e_quantity")), 0);
                }
                if(finBill2.getLong("id") == woffBill.getLong("srcfinbillid") && entry.getInt("seq") == 1){
                    // 3 is what is left of the estimated quantity of 10 after finBill1's 7, not
                    // finBill2's full 8.
                    KDAssert.assertEquals(finBillNo2 + "今天财务单未正确冲回", new BigDecimal(-3).compareTo(entry.getBigDecimal("e_quantity")), 0);
                }
            }
        }
        // 6. 财务单冲销
        List<Long> finWriteBillIds = new ArrayList<>(2);
        // Writes off each financial bill in turn and collects its reversing bill's id, in the same
        // order as finBillIds, for the unaudit in step 8.
        for (Long finBillId : finBillIds){
            FinApBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinApBillTestHelper.getWriteOffBillId(finBillId));
        }
        Thread.sleep(sleepTime);
        // 7. 暂估手工冲回 - 上游同源正字单据不为空 - 检查冲回金额、红字单据
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // After both write-offs the figures are the full 10, 100, 100 and -10, -200, -200, the
        // same as case 2 after its single write-off.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200), 1);
        // 8. 财务冲销单反审核 - 回滚占用
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finWriteBillIds.toArray());
        // Both reversing bills are unaudited in one operation, and the reload happens at once with
        // no sleep.
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // 暂估单未占用
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        // 9. 财务核销单反审核
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finBillIds);
        // The two originals are unaudited together, and the figures return to full as in case 2.
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200), 1);
        // 清理测试数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finBillIds);
        // Only the estimated bill needs an unaudit; the financial bills were already unaudited in
        // step 9, which leaves them in a state where the delete above is made.
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busBill.getLong("id")});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busBill.getLong("id")});
    }

    /**
     * Same flow as case 2 on the amount benchmark, with source id 12345604. prepareBusBill and
     * prepareFinBill give each bill entries of quantity 1 at price 0 and quantity -1 at price 10,
     * so the full figures are 1, 0, 0 on the first entry and -1, -10, -10 on the second; the
     * amount sits only on seq 2.
     */
    @TestMethod(4)
    @DisplayName("非供应链源单同源冲回：金额基准")
    @Test
    public void testCase4() throws InterruptedException {
        String busBillNo = "AP018_021_Case4_busApBillNo";
        String finBillNo = "AP018_021_Case4_finApBillNo";
        deleteBill("ap_busbill", new String[]{busBillNo});
        deleteBill("ap_finapbill", new String[]{finBillNo});

        // 1. 暂估新增
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, 12345604L, true);
        // 2. 财务新增 - 审核
        DynamicObject finBill = prepareFinBill(finBillNo, BigDecimal.TEN, 12345604L, true);
        Long finBillId = finBill.getLong("id");
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[]{finBillId});
        Thread.sleep(sleepTime);
        // 3. 暂估手工冲回 - 上游同源正字单据为空 - 暂无冲回、暂无红字单据
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // 暂估单未占用
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        // 4. 财务单冲销
        FinApBillTestHelper.executeWriteOff(finBillId);
        long finWriteBillId = FinApBillTestHelper.getWriteOffBillId(finBillId);
        Thread.sleep(sleepTime);
        // 5. 暂估手工冲回 - 上游同源正字单据不为空 - 有冲回金额、有红字单据
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // 查询未占用暂估金额（排除冲回）
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        // -1 × 10 = -10, the amount set on seq 2 when isAmtBenchMark is true.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);
        // 6. 财务冲销单反审核 - 回滚占用
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finWriteBillId});
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // 暂估单未占用
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        // 7. 财务核销单反审核
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finBillId});
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // Unauditing the original bill gives back the same figures as after the write-off, 1, 0, 0
        // and -1, -10, -10.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);
        // 清理测试数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[]{finBillId});
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busBill.getLong("id")});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busBill.getLong("id")});
    }

    /**
     * The amount-benchmark version of case 3, with source id 123456705. The financial bills carry
     * amounts of 8 (today) and 7 (moved one day back) on seq 2. The write-back must produce 7 from
     * finBill1 and the remaining 3 (10 - 7) from finBill2, and the generated entries carry
     * positive e_pricetaxtotal values.
     */
    @TestMethod(5)
    @DisplayName("按记账日期依次冲回：金额基准一张暂估两张财务")
    @Test
    public void testCase5() throws InterruptedException {
        String busBillNo = "AP018_021_Case5_busApBillNo";
        String finBillNo1 = "AP018_021_Case5_finApBillNo1";
        String finBillNo2 = "AP018_021_Case5_finApBillNo2";
        String[] busBillNos =  {busBillNo};
        deleteBill("ap_busbill", busBillNos);
        deleteBill("ap_finapbill", new String[]{finBillNo1, finBillNo2});

        // 1. 暂估新增
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, 123456705L, true);
        // 2. 财务新增 - 先发生一张财务单
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(8), 123456705L, true);
        // 3. 发生今天
        Thread.sleep(50);
        // 4. 财务新增 - 后发生一张财务单
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(7), 123456705L, true);
        Date date = DateUtils.getLastDay(new Date(), 1);
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        // This save is needed for the same reason as in case 3: without it the audit would see
        // both bills with the dates prepareFinBill gave them.
        SaveServiceHelper.save(new DynamicObject[]{finBill1});
        // 5. 先审核后发生的单据；待自动冲回暂估
        Long[] finBillIds = {finBill2.getLong("id"), finBill1.getLong("id")};
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", finBillIds);
        Thread.sleep(sleepTime);
        // 5. 暂估手工冲回 - 上游同源正字单据不为空 - 按发生时间先冲回昨天的财务单 - 当前总共冲回10，几张红字单据+一张蓝字：-7、-3、10
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // 暂估单未占用
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        // 查冲回生成的暂估单
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ap_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.seq,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", true),
                        new QFilter("sourcebillno", "in", busBillNos)});
        // Checks seq 2 rather than seq 1, because under the amount benchmark seq 1 has price 0 and
        // only seq 2 carries an amount.
        for (DynamicObject woffBill : woffBills) {
            DynamicObjectCollection entrys = woffBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                if(finBill1.getLong("id") == woffBill.getLong("srcfinbillid") && entry.getInt("seq") == 2){
                    // The expected value is +7, the opposite sign of the -7 on finBill1's seq 2,
                    // which the generated write-back entry reverses.
                    KDAssert.assertEquals(finBillNo1 + "昨天财务单未先冲回", new BigDecimal(7).compareTo(entry.getBigDecimal("e_pricetaxtotal")), 0);
                }
                if(finBill2.getLong("id") == woffBill.getLong("srcfinbillid") && entry.getInt("seq") == 2){
                    // 3 is what remains of the estimated amount of 10 after finBill1's 7.
                    KDAssert.assertEquals(finBillNo2 + "今天财务单未正确冲回", new BigDecimal(3).compareTo(entry.getBigDecimal("e_pricetaxtotal")), 0);
                }
            }
        }
        // 6. 财务单冲销
        List<Long> finWriteBillIds = new ArrayList<>(2);
        // Same collection of reversing-bill ids as in case 3, in the same order as finBillIds.
        for (Long finBillId : finBillIds){
            FinApBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinApBillTestHelper.getWriteOffBillId(finBillId));
        }
        Thread.sleep(sleepTime);
        // 7. 暂估手工冲回 - 上游同源正字单据不为空 - 检查冲回金额、红字单据
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // Full amount-benchmark figures after both write-offs, matching case 4.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);
        // 8. 财务冲销单反审核 - 回滚占用
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finWriteBillIds.toArray());
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // 暂估单未占用
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        // 9. 财务核销单反审核
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", finBillIds);
        // Reloaded after both originals are unaudited, and the checks expect the full figures
        // again.
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);
        // 清理测试数据
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", finBillIds);
        // The estimated bill in status C is unaudited before it is deleted, the same as in the
        // other cases.
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busBill.getLong("id")});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busBill.getLong("id")});
    }

    /**
     * Quantity benchmark, source id 12345606. After the write-off makes the quota available again,
     * a manual push of the estimated bill to itself uses it up. The unaudit of the reversing bill
     * would then claim that quota a second time, so the case expects the unaudit to be refused
     * with a message that starts with the fixed prefix. This case does not delete its bills at the
     * end.
     */
    @TestMethod(6)
    @DisplayName("数量基准同源冲回：财务冲销单反审核重新占用暂估单冲回额度校验")
    @Test
    public void testCase6() throws InterruptedException {
        String busBillNo = "AP018_021_Case6_busApBillNo";
        String finBillNo = "AP018_021_Case6_finApBillNo";
        deleteBill("ap_busbill", new String[]{busBillNo});
        deleteBill("ap_finapbill", new String[]{finBillNo});

        // 1. 暂估新增
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, 12345606L, false);
        // 2. 财务新增 - 审核
        DynamicObject finBill = prepareFinBill(finBillNo, BigDecimal.TEN, 12345606L, false);
        Long finBillId = finBill.getLong("id");
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[]{finBillId});
        Thread.sleep(sleepTime);
        // 3. 暂估手工冲回 - 上游同源正字单据为空 - 暂无冲回、暂无红字单据
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // 暂估单未占用
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        // 4. 财务单冲销
        FinApBillTestHelper.executeWriteOff(finBillId);
        long finWriteBillId = FinApBillTestHelper.getWriteOffBillId(finBillId);
        Thread.sleep(sleepTime);
        // 5. 暂估手工冲回 - 上游同源正字单据不为空 - 有冲回金额、有红字单据
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200), 1);
        // 6. 调整暂估手工冲回
        Map<String, Object> busResult = BOTPHelper.push4Result("ap_busbill", "ap_busbill", "712748085842822144",
                Collections.singletonList(busBill.getLong("id")));
        Object convertBusArResult = busResult.get("convertResult");
        if(convertBusArResult!=null){
            ConvertOperationResult result = (ConvertOperationResult) convertBusArResult;
            assertTrue("暂估手工冲回错误：" + BOTPHelper.getConvertReport(result), convertBusArResult != null);
        }
        // The trgBills value is cast without a check to a list of target bills; they are only
        // built by the push, and the save below is what stores them.
        List<DynamicObject> busBills = (List<DynamicObject>) busResult.get("trgBills");
        // 保存，关联上原单
        BusBillTestHelper.executeOperation("save", "ap_busbill", busBills.toArray(new DynamicObject[0]));
        // Reloaded with the bill's own dynamic type so that all its fields and entries come back,
        // not a reduced field list.
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), busBill.getDynamicObjectType());
        // 检查较准后金额：源单同金额
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        // The woff figures drop to zero while the invoice figures stay full: the manual write-back
        // used up the quota, and this state is what the unaudit below must protect.
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200), 1);
        // 7. 反审核财务冲销单，校验冲回额度占用
        try {
            // This unaudit is expected to throw; if it returns normally, the next line fails the
            // case.
            BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finWriteBillId});
            // Assert.fail throws AssertionError, which is an Error and not an Exception, so the
            // catch below does not swallow it and the case fails as intended.
            Assert.fail("财务冲销单反审核未校验暂估单冲回额度占用");
        }catch (Exception e){
            // Checks both that the message is not null and that it starts with the prefix, so an
            // exception thrown for any other reason still fails the case.
            assertTrue("财务冲销单反审核重新占用暂估单冲回额度校验失败", e.getMessage() != null && e.getMessage().startsWith("反审核会重新占用暂估"));
        }
    }

    /**
     * The amount-benchmark version of case 6, with source id 12345607. After the manual push the
     * woff figures are zero and the invoice figures keep 1, 0, 0 and -1, -10, -10, and then the
     * unaudit of the reversing bill must be refused with the same message prefix.
     */
    @TestMethod(7)
    @DisplayName("金额基准同源冲回：财务冲销单反审核重新占用暂估单冲回额度校验")
    @Test
    public void testCase7() throws InterruptedException {
        String busBillNo = "AP018_021_Case7_busApBillNo";
        String finBillNo = "AP018_021_Case7_finApBillNo";
        deleteBill("ap_busbill", new String[]{busBillNo});
        deleteBill("ap_finapbill", new String[]{finBillNo});

        // 1. 暂估新增
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, 12345607L, true);
        // 2. 财务新增 - 审核
        DynamicObject finBill = prepareFinBill(finBillNo, BigDecimal.TEN, 12345607L, true);
        Long finBillId = finBill.getLong("id");
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[]{finBillId});
        Thread.sleep(sleepTime);
        // 3. 暂估手工冲回 - 上游同源正字单据为空 - 暂无冲回、暂无红字单据
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        // 暂估单未占用
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        // 4. 财务单冲销
        FinApBillTestHelper.executeWriteOff(finBillId);
        long finWriteBillId = FinApBillTestHelper.getWriteOffBillId(finBillId);
        Thread.sleep(sleepTime);
        // 5. 暂估手工冲回 - 上游同源正字单据不为空 - 有冲回金额、有红字单据
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), "ap_busbill");
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);
        // 6. 调整暂估手工冲回
        Map<String, Object> busResult = BOTPHelper.push4Result("ap_busbill", "ap_busbill", "712748085842822144",
                Collections.singletonList(busBill.getLong("id")));
        Object convertBusArResult = busResult.get("convertResult");
        if(convertBusArResult!=null){
            ConvertOperationResult result = (ConvertOperationResult) convertBusArResult;
            assertTrue("暂估手工冲回错误：" + BOTPHelper.getConvertReport(result), convertBusArResult != null);
        }
        List<DynamicObject> busBills = (List<DynamicObject>) busResult.get("trgBills");
        // 保存，关联上原单
        BusBillTestHelper.executeOperation("save", "ap_busbill", busBills.toArray(new DynamicObject[0]));
        busBill = BusinessDataServiceHelper.loadSingle(busBill.getPkValue(), busBill.getDynamicObjectType());
        // 检查较准后金额：源单同金额
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 1);
        // 7. 反审核财务冲销单，校验冲回额度占用
        try {
            BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[]{finWriteBillId});
            Assert.fail("财务冲销单反审核未校验暂估单冲回额度占用");
        }catch (Exception e){
            // Unlike case 6, the message is not checked for null before startsWith is called.
            assertTrue("财务冲销单反审核重新占用暂估单冲回额度校验失败", e.getMessage().startsWith("反审核会重新占用暂估"));
        }
    }

    /**
     * Builds and saves an estimated bill with two entries whose source ids are shared with the
     * matching financial bill. Callers read its id and pk value after the save.
     */
    private DynamicObject prepareBusBill(String billNo, BigDecimal number, Long srcbillid, boolean isAmtBenchMark) {
        List<BusApBillDataDetailVO> busEntryList = new ArrayList<>(2);
        BusApBillDataDetailVO busDetailVO1 = BusApBillDataDetailVO.New().setSeq(1);
        BusApBillDataDetailVO busDetailVO2 = BusApBillDataDetailVO.New().setSeq(2);
        // With the amount benchmark, seq 1 is quantity 1 at price 0 and seq 2 is quantity -1 at
        // price number; otherwise seq 1 is number at price 10 and seq 2 is -number at price 20.
        // For number = 10 these give 0 and -10, or 100 and -200.
        if (isAmtBenchMark) {
            busDetailVO1 = busDetailVO1.setQuantity(BigDecimal.ONE).setPrice(BigDecimal.ZERO);
            busDetailVO2 = busDetailVO2.setQuantity(BigDecimal.valueOf(-1)).setPrice(number);
        } else {
            busDetailVO1 = busDetailVO1.setQuantity(number).setPrice(BigDecimal.TEN);
            busDetailVO2 = busDetailVO2.setQuantity(number.negate()).setPrice(BigDecimal.valueOf(20));
        }
        busEntryList.add(busDetailVO1);
        busEntryList.add(busDetailVO2);
        BusApBillDataVO busBillInfo = BusApBillDataVO.New()
                .setOrg(org).setBillNo(billNo).setCurrency(currencyId).setExchangerate(BigDecimal.ONE);
        busBillInfo.setBillStatus("C");
        // The pay property is fetched in both modes, but it is attached only for the amount
        // benchmark, and it is what switches the bill to that basis.
        DynamicObject payproperty = BaseDataTestProvider.getPayPropertyByAmtBenchmark();
        if (isAmtBenchMark) busBillInfo.setPayProperty(payproperty);
        DynamicObject busBill = BusApBillTestDataProvider.buildByPriceAndQuantity(busBillInfo, busEntryList);
        // Both prepare methods set the same sourcebilltype, so estimated and financial bills are
        // linked only through the source ids written below.
        busBill.set("sourcebilltype", "erkai_test");
        // Each entry gets e_srcbillid = srcbillid and e_srcentryid = srcbillid + seq; for 12345602
        // that is entry ids 12345603 and 12345604, the same ids prepareFinBill writes, which is
        // what makes the two bills share a source.
        for (DynamicObject entry : busBill.getDynamicObjectCollection("entry")) {
            entry.set("e_srcbillid", srcbillid);
            entry.set("e_srcentryid", srcbillid + entry.getInt("seq"));
        }
        SaveServiceHelper.save(new DynamicObject[]{busBill});
        return busBill;
    }

    /**
     * Mirrors prepareBusBill for a financial bill, using the same entry pattern, benchmark switch
     * and source id pairing. It saves the bill in status B so the cases can audit it themselves.
     */
    private DynamicObject prepareFinBill(String billNo, BigDecimal number, Long srcbillid, boolean isAmtBenchMark) {
        List<FinApBillDataDetailVO> entryList = new ArrayList<>(2);
        FinApBillDataDetailVO detailVO1 = FinApBillDataDetailVO.New().setSeq(1);
        FinApBillDataDetailVO detailVO2 = FinApBillDataDetailVO.New().setSeq(2);
        if (isAmtBenchMark) {
            detailVO1 = detailVO1.setQuantity(BigDecimal.ONE).setPrice(BigDecimal.ZERO);
            detailVO2 = detailVO2.setQuantity(BigDecimal.valueOf(-1)).setPrice(number);
        } else {
            detailVO1 = detailVO1.setQuantity(number).setPrice(BigDecimal.TEN);
            detailVO2 = detailVO2.setQuantity(number.negate()).setPrice(BigDecimal.valueOf(20));
        }
        entryList.add(detailVO1);
        entryList.add(detailVO2);
        FinApBillDataVO billInfo = FinApBillDataVO.New()
                .setOrg(org).setBillNo(billNo).setCurrency(currencyId).setExchangerate(BigDecimal.ONE).setBillStatus("B");
        DynamicObject payproperty = BaseDataTestProvider.getPayPropertyByAmtBenchmark();
        // The property is attached through setPayproperty, whose spelling differs from the
        // estimated builder's setPayProperty.
        if (isAmtBenchMark) billInfo.setPayproperty(payproperty);
        DynamicObject finBill = FinApBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
        finBill.set("sourcebilltype", "erkai_test");
        // Financial bill entries live in detailentry and use e_sourcebillid and
        // e_sourcebillentryid, where estimated bills use entry, e_srcbillid and e_srcentryid.
        for (DynamicObject entry : finBill.getDynamicObjectCollection("detailentry")) {
            entry.set("e_sourcebillid", srcbillid);
            entry.set("e_sourcebillentryid", srcbillid + entry.getInt("seq"));
        }
        SaveServiceHelper.save(new DynamicObject[]{finBill});
        return finBill;
    }

    /**
     * 删除测试数据
     */
    private void deleteBill(String entityKey, String[] billNos) {
        // Deletes bills whose billno is in the list, without running audit state through an
        // operation.
        DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("billno", "in", billNos)});
        // Also deletes bills whose sourcebillno is in the list, which covers the adjustment bills
        // that write-back generates from the estimated bill.
        DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("sourcebillno", "in", billNos)});
        // Journal rows are removed by the same bill numbers, whatever entityKey is passed, so
        // calling this for both entities deletes the journal rows twice with no harm.
        DeleteServiceHelper.delete("ap_journal", new QFilter[]{new QFilter("billno", "in", billNos)});
    }

}
