/*
 * Runs an end-to-end scenario for reversing prepaid (advance) estimates. An estimated payable bill
 * with two prepaid rows is pushed to an estimated receivable, fully pushed to a financial payable,
 * and then pushed on to a financial receivable. The financial receivable is audited and written
 * off. After each step the estimated receivable's row figures are reloaded and asserted. At the
 * end each case either unaudits the write-off and the receivable, expecting the quota to be
 * released and taken again, or saves a manual reversal first and expects the unaudit to be
 * rejected. The org and currencyId fields are filled only by initData, which testCase1 calls
 * explicitly, so the later cases need it to have run first.
 */
package kd.fi.arapcommon.unittest.scene.process.busar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.BusApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.BusApBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;

import org.junit.Test;

public class AR020_022_BusArBillPrepaidWoffTest extends AbstractJUnitTestPlugIn {

    /**
     * 延时时间
     */
    private final static long sleepTime = 20000L;
    /**
     * Organisation used for the system parameter and as the org of every bill built here. It stays
     * null until initData runs.
     */
    DynamicObject org;
    /**
     * Id of the CNY currency, used when building the estimated payable.
     */
    long currencyId;


    /**
     * Sets parameter ar_004 to "1" for the org and reads it back through a separate batch call.
     * This confirms the value that is actually stored rather than trusting the write. It then
     * turns the woffServiceV2 config off, so the write-off path exercised below depends on this
     * having run.
     */
    @Override
    public void initData() {
        super.initData();
        this.org = BaseDataTestProvider.getDetailInitOrg();
        this.currencyId = BaseDataTestProvider.getCurrencyCNY().getLong("id");

        Map<String, Object> params = new HashMap(2);
        params.put("ar_004", "1");
        SystemParameterHelper.setSystemParameter(true, org.getLong("id"), params);
        List<Long> orgIds = new ArrayList<>(2);
        orgIds.add(org.getLong("id"));
        Map<Long, Map<String, Object>> orgMaps = SystemParameterHelper.batchGetAppParameters(true, orgIds, "ar_004");
        params = orgMaps.get(org.getLong("id"));
        // The test stops here unless the stored ar_004 value is exactly the string "1". A missing
        // org entry in orgMaps would make params null and fail on the get.
        assertTrue(org.getLocaleString("name") + " 单到冲回关闭，不符合成组和核心单据冲回", "1".equals(params.get("ar_004")));
        //关闭woff-service2.0通道，使用老通道
        String sql = "UPDATE t_ap_stdconfig SET fvalue = 'false' WHERE fkey = 'woffServiceV2';";
        // The database row and the ConfigCache entry are both set to "false" so the stored setting
        // and the cached copy agree.
        DB.execute(DBRouteConst.AP, sql);
        ConfigCache.put("ap_stdconfig", "woffServiceV2", "false");


    }

    @TestMethod(1)
    @DisplayName("initData")
    @Test
    public void testCase1() {
        // Runs initData as its own ordered case so that the fields and settings exist before cases
        // 2 to 5.
        this.initData();
    }


    @TestMethod(2)
    @DisplayName("代垫冲回：数量基准")
    @Test
    public void testCase2() throws InterruptedException {
        String busApBillNo = "AR020_022_Case2_busApBillNo";
        String finApBillNo = "AR020_022_Case2_finApBillNo";
        String busArBillNo = "AR020_022_Case2_busArBillNo";
        String finArBillNo = "AR020_022_Case2_finArBillNo";

        // Each case uses fixed bill numbers, so bills left by an earlier run are deleted first.
        // Bills whose source number matches and ar_journal rows with those numbers are deleted
        // too.
        deleteBill("ap_busbill", new String[]{busApBillNo});
        deleteBill("ap_finapbill", new String[]{finApBillNo});
        deleteBill("ar_busbill", new String[]{busArBillNo});
        deleteBill("ar_finarbill", new String[]{finArBillNo});

        // Flags (false, false): quantity benchmark, no manual reversal. Case 3 uses (true, false)
        // for the amount benchmark, and cases 4 and 5 repeat both benchmarks with the
        // manual-reversal branch.
        testPrepaidWoff(false, false, busApBillNo, finApBillNo, busArBillNo, finArBillNo);
    }

    @TestMethod(3)
    @DisplayName("代垫冲回：金额基准")
    @Test
    public void testCase3() throws InterruptedException {
        String busApBillNo = "AR020_022_Case3_busApBillNo";
        String finApBillNo = "AR020_022_Case3_finApBillNo";
        String busArBillNo = "AR020_022_Case3_busArBillNo";
        String finArBillNo = "AR020_022_Case3_finArBillNo";

        deleteBill("ap_busbill", new String[]{busApBillNo});
        deleteBill("ap_finapbill", new String[]{finApBillNo});
        deleteBill("ar_busbill", new String[]{busArBillNo});
        deleteBill("ar_finarbill", new String[]{finArBillNo});

        testPrepaidWoff(true, false, busApBillNo, finApBillNo, busArBillNo, finArBillNo);
    }

    @TestMethod(4)
    @DisplayName("代垫冲回：数量基准-财务冲销单反审核重新占用暂估单冲回额度校验")
    @Test
    public void testCase4() throws InterruptedException {
        String busApBillNo = "AR020_022_Case4_busApBillNo";
        String finApBillNo = "AR020_022_Case4_finApBillNo";
        String busArBillNo = "AR020_022_Case4_busArBillNo";
        String finArBillNo = "AR020_022_Case4_finArBillNo";

        deleteBill("ap_busbill", new String[]{busApBillNo});
        deleteBill("ap_finapbill", new String[]{finApBillNo});
        deleteBill("ar_busbill", new String[]{busArBillNo});
        deleteBill("ar_finarbill", new String[]{finArBillNo});

        testPrepaidWoff(false, true, busApBillNo, finApBillNo, busArBillNo, finArBillNo);
    }

    @TestMethod(5)
    @DisplayName("代垫冲回：金额基准-财务冲销单反审核重新占用暂估单冲回额度校验")
    @Test
    public void testCase5() throws InterruptedException {
        String busApBillNo = "AR020_022_Case5_busApBillNo";
        String finApBillNo = "AR020_022_Case5_finApBillNo";
        String busArBillNo = "AR020_022_Case5_busArBillNo";
        String finArBillNo = "AR020_022_Case5_finArBillNo";

        deleteBill("ap_busbill", new String[]{busApBillNo});
        deleteBill("ap_finapbill", new String[]{finApBillNo});
        deleteBill("ar_busbill", new String[]{busArBillNo});
        deleteBill("ar_finarbill", new String[]{finArBillNo});

        testPrepaidWoff(true, true, busApBillNo, finApBillNo, busArBillNo, finArBillNo);
    }

    /**
     * isAmtBenchMark only changes how the estimated payable is built. isOverValidator picks
     * between the rejected-unaudit branch and the release-and-reoccupy branch after the write-off.
     * The bill numbers are stamped on the generated bills so deleteBill can find them on later
     * runs.
     */
    private void testPrepaidWoff(boolean isAmtBenchMark, boolean isOverValidator, String busApBillNo, String finApBillNo, String busArBillNo, String finArBillNo) throws InterruptedException {
        //准备暂估应付单（代垫）
        Long busApBillId = prepareBusApBill(busApBillNo, BigDecimal.TEN, isAmtBenchMark);
        List<Long> busApBillIds = new ArrayList<>(2);
        busApBillIds.add(busApBillId);
        //暂估应付下推生成暂估应收单
        Map<String, Object> busArResult = BOTPHelper.push4Result("ap_busbill", "ar_busbill", "1736283407375140864", busApBillIds);
        // push4Result returns a map in which "convertResult" holds the conversion report and
        // "trgBills" holds the generated target bills.
        Object convertBusArResult = busArResult.get("convertResult");
        if (convertBusArResult != null) {
            ConvertOperationResult result = (ConvertOperationResult) convertBusArResult;
            assertTrue("代垫暂估应付下推暂估应收错误：" + BOTPHelper.getConvertReport(result), convertBusArResult != null);
        }
        // The target list is cast without a check, and a missing "trgBills" entry would fail at
        // the loop below.
        List<DynamicObject> busArBills = (List<DynamicObject>) busArResult.get("trgBills");
        List<Long> busArBillIds = new ArrayList<>(2);
        // One supplier is loaded once and set as the counterparty on both the estimated and the
        // financial receivables.
        DynamicObject supplier = BaseDataTestProvider.getSupplier();
        // Ids are read from the pushed objects before submit, so they must already be assigned by
        // the push.
        for (DynamicObject busArBill : busArBills) {
            busArBillIds.add(busArBill.getLong("id"));
            busArBill.set("billno", busArBillNo);
            busArBill.set("asstact", supplier);
        }
        // Submit works on the in-memory objects, which carry the new number and supplier. Audit
        // then works by id, so it must run after submit.
        BusBillTestHelper.executeOperation("submit", "ar_busbill", busArBills.toArray(new DynamicObject[]{}));
        BusBillTestHelper.executeOperation("audit", "ar_busbill", busArBillIds.toArray());

        //全额下推暂估应付生成财务应付单
        DynamicObject[] finApBills = FinApBillTestHelper.fullPushFinApBill("ap_busbill", busApBillIds, finApBillNo);
        // Ids of the financial payables are kept as the source for the next push.
        List<Long> finApBillIds = new ArrayList<>(2);
        for (DynamicObject finApBill : finApBills) {
            finApBillIds.add(finApBill.getLong("id"));
        }
        // Pauses for twenty seconds so that background work started by the full push can finish
        // before the payable is pushed on.
        Thread.sleep(sleepTime);

        //应付单下推财务应收单
        Map<String, Object> finArResult = BOTPHelper.push4Result("ap_finapbill", "ar_finarbill", "1732651344373769216", finApBillIds);
        // The same convertResult and trgBills handling as the first push, applied to the
        // payable-to-receivable conversion.
        Object convertfinArResult = finArResult.get("convertResult");
        if (convertfinArResult != null) {
            ConvertOperationResult result = (ConvertOperationResult) convertfinArResult;
            assertTrue("代垫财务应付下推财务应收错误：" + BOTPHelper.getConvertReport(result), convertfinArResult != null);
        }
        // Fixed number and supplier again, so the financial receivable can be cleaned up by number
        // and matches the estimated receivable's counterparty.
        List<DynamicObject> finArBills = (List<DynamicObject>) finArResult.get("trgBills");
        List<Long> finArBillIds = new ArrayList<>(2);
        for (DynamicObject finArBill : finArBills) {
            finArBillIds.add(finArBill.getLong("id"));
            finArBill.set("billno", finArBillNo);
            finArBill.set("asstact", supplier);
        }
        // Submit then audit, in that order. Only audited receivables are written off below.
        BusBillTestHelper.executeOperation("submit", "ar_finarbill", finArBills.toArray(new DynamicObject[]{}));
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finArBillIds.toArray());

        //断言校验已入账金额和可核销金额-全额下推金额和数量为0
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busArBillIds.toArray(), busArBills.get(0).getDynamicObjectType());
        // Right after the full push, every figure on both rows (the last argument is 0 or 1) is
        // expected to be zero.
        for (DynamicObject busBill : busBills) {
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        }


        //财务应收执行产品核销
        List<Long> finWriteBillIds = new ArrayList<>(2);
        // Each receivable is written off, and the id of the resulting write-off bill is captured
        // because the unaudit steps below act on it.
        for (Long finBillId : finArBillIds) {
            FinArBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finBillId));
        }


        //等后台任务处理完成
        Thread.sleep(sleepTime);

        //断言校验已入账金额和可核销金额
        busBills = BusinessDataServiceHelper.load(busArBillIds.toArray(), busArBills.get(0).getDynamicObjectType());
        // After the write-off, the TEN expected on row 1 matches quantity 1 at price 10 from
        // prepareBusApBill. Row 0, priced at zero, keeps zeros in the money positions.
        for (DynamicObject busBill : busBills) {
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
        }


        // Cases 4 and 5 take this branch, and cases 2 and 3 take the else branch.
        if (isOverValidator) {
            //暂估应收参与手工冲回
            Map<String, Object> busResult = BOTPHelper.push4Result("ar_busbill", "ar_busbill", "697561685841434624", busArBillIds);
            // The first push's result variable is reused for the manual reversal's report.
            convertBusArResult = busResult.get("convertResult");
            if (convertBusArResult != null) {
                ConvertOperationResult result = (ConvertOperationResult) convertBusArResult;
                assertTrue("暂估手工冲回错误：" + BOTPHelper.getConvertReport(result), convertBusArResult != null);
            }
            List<DynamicObject> selfBusBills = (List<DynamicObject>) busResult.get("trgBills");
            // The reversal bills are only saved, not submitted or audited. The checks below show
            // that saving alone clears the write-off figures while the invoice figures keep their
            // post-write-off values.
            BusBillTestHelper.executeOperation("save", "ar_busbill", selfBusBills.toArray(new DynamicObject[]{}));
            //断言校验已入账金额和可核销金额,校验额度是否被占用
            busBills = BusinessDataServiceHelper.load(busArBillIds.toArray(), busArBills.get(0).getDynamicObjectType());
            for (DynamicObject busBill : busBills) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
            }

            // Unauditing the write-off bill here must throw. The assertion inside the try throws
            // an AssertionError, which this Exception catch does not intercept.
            try {
                //反审核财务冲销单，再次校验已冲销额度
                BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finWriteBillIds.toArray());
                assertTrue("财务冲销单反审核重新占用暂估单冲回额度校验失败", false);
            } catch (Exception e) {
                // This branch expects unaudit to be rejected, because the manual reversal has
                // already taken the quota that the write-off bill would take back. Only the
                // message prefix is checked. If unaudit succeeds, the assertion after the call fails.
                assertTrue("财务冲销单反审核重新占用暂估单冲回额度校验失败", e.getMessage().startsWith("反审核会重新占用暂估"));
            }

        } else {
            //反审核财务冲销单，再次校验已冲销额度
            BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finWriteBillIds.toArray());
            //断言校验已入账金额和可核销金额,校验额度是否释放
            busBills = BusinessDataServiceHelper.load(busArBillIds.toArray(), busArBills.get(0).getDynamicObjectType());
            // Once the write-off bill is unaudited, every figure on both rows returns to zero, as
            // it was before the write-off.
            for (DynamicObject busBill : busBills) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            }

            //反审核财务应收单，再次校验核销额度
            BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finArBillIds.toArray());
            //断言校验已入账金额和可核销金额
            busBills = BusinessDataServiceHelper.load(busArBillIds.toArray(), busArBills.get(0).getDynamicObjectType());
            // After the financial receivable is also unaudited, the expected values are the same
            // ONE and TEN figures checked right after the write-off.
            for (DynamicObject busBill : busBills) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
            }
        }
    }

    /**
     * Builds and saves an estimated payable with two rows of quantity 1. The first row is priced
     * at zero and the second at the given price, and callers pass TEN. The bill status is set to
     * "C" before building. With the amount benchmark, the pay property is replaced by the
     * amount-benchmark one.
     */
    private Long prepareBusApBill(String billNo, BigDecimal price, boolean isAmtBenchMark) {
        List<BusApBillDataDetailVO> entryList = new ArrayList<>(4);
        BusApBillDataDetailVO detailVO1 = BusApBillDataDetailVO.New().setSeq(1).setQuantity(BigDecimal.ONE).setPrice(BigDecimal.ZERO);
        entryList.add(detailVO1);
        BusApBillDataDetailVO detailVO2 = BusApBillDataDetailVO.New().setSeq(2).setQuantity(BigDecimal.ONE).setPrice(price);
        entryList.add(detailVO2);
        BusApBillDataVO billInfo = BusApBillDataVO.New().setOrg(org).setBillNo(billNo).setCurrency(currencyId).setExchangerate(BigDecimal.ONE);
        billInfo.setBillStatus("C");
        if (isAmtBenchMark) {
            DynamicObject payproperty = BaseDataTestProvider.getPayPropertyByAmtBenchmark();
            billInfo.setPayProperty(payproperty);
        }
        // The bill type is set after building to a fixed id, overriding whatever the provider
        // chose.
        DynamicObject busApBill = BusApBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
        busApBill.set("billtype", 688833926805888000L);
        DynamicObject expenseItem = BaseDataTestProvider.getExpenseItem();
        // Every row is marked prepaid and given the same expense item. The prepaid flag is what
        // makes the payable follow the prepaid push route above.
        for (DynamicObject entry : busApBill.getDynamicObjectCollection("entry")) {
            entry.set("e_expenseitem", expenseItem);
            entry.set("e_prepaid", true);
        }
        // The id is read after the save, so the caller gets the saved bill's id for the pushes.
        SaveServiceHelper.save(new DynamicObject[]{busApBill});
        return busApBill.getLong("id");
    }

    /**
     * Deletes from entityKey the bills with the given numbers and any bills whose source number
     * matches. It then deletes ar_journal rows with those numbers whatever entityKey is, so each
     * of the four calls per case repeats that journal cleanup.
     */
    private void deleteBill(String entityKey, String[] billNos) {
        DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("billno", "in", billNos)});
        DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("sourcebillno", "in", billNos)});
        DeleteServiceHelper.delete("ar_journal", new QFilter[]{new QFilter("billno", "in", billNos)});
    }
}
