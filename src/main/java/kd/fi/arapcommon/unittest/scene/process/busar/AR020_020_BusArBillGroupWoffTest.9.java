package kd.fi.arapcommon.unittest.scene.process.busar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.BOTPHelper;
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

import org.junit.Test;

/**
 * Unit test for bus-AR bill group write-off: write-off reversal and
 * re-occupation, plus helpers that prepare bus and fin bills and delete
 * leftover test data.
 */
public class AR020_020_BusArBillGroupWoffTest extends AbstractJUnitTestPlugIn {
    long currencyId;
    DynamicObject org;

    @TestMethod(30)
    @DisplayName("\u5386\u53f2\u6838\u5fc3\u5355\u636e\u51b2\u56de\u51b2\u9500")
    @Test
    public void testCase30() throws InterruptedException {

        //1.前置准备
        String sql = "UPDATE t_ap_stdconfig SET fvalue = 'true' WHERE fkey = 'woffServiceV2';";
        // The parameter is written both to the table and to ConfigCache. Updating only one of them
        // would leave the cached value and the stored value disagreeing for the rest of the run.
        DB.execute(DBRouteConst.AP, sql);
        //更新系统参数-开启关联性冲销
        ConfigCache.put("ap_stdconfig", "woffServiceV2", "true");
        String busBillNo1 = "AR020_020_Case30_busArBillNo1";
        String busBillNo2 = "AR020_020_Case30_busArBillNo2";
        String finBillNo1 = "AR020_020_Case30_finArBillNo1";
        String finBillNo2 = "AR020_020_Case30_finArBillNo2";
        String[] busBillNos = {busBillNo1, busBillNo2};
        // Earlier runs may have left bills with these numbers, so they are removed before new ones
        // are built. deleteBill also clears bills that carry these numbers as their source bill
        // number.
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[]{finBillNo1, finBillNo2});
        //构造业财单据
        DynamicObject busBill1 = prepareBusBill(busBillNo1, BigDecimal.TEN, "woffcorebill_Case30", "", false);
        //构造金额基准收款属性的业财单据
        DynamicObject busBill2 = prepareBusBill(busBillNo2, BigDecimal.TEN, "woffcorebill_Case300", "", true);
        Object[] busBillIds = new Object[]{busBill1.getLong("id"), busBill2.getLong("id")};
        //构造财务应收单
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(20), "woffcorebill_Case30", "", false);
        //构造金额基准收款属性的财务应收单
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(20), "woffcorebill_Case300", "", true);
        Long[] finBillIds = new Long[]{finBill1.getLong("id"), finBill2.getLong("id")};
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        //2.财务应收单审核后, 校验开票\冲销情况
        Thread.sleep(20000);
        //业财单据关联的财务应收单已审核, 业财单据的冲销数量和金额应为0
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill2.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            // Entry 1 carries amount 10, so after the fin bill is audited its invoice figures are
            // expected at -10. Entry 0 stays at 0 because its price is 0.
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, new BigDecimal(-10), new BigDecimal(-10), 1);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, new BigDecimal(-20), new BigDecimal(-20), 2);
        }

        // 3.历史核心单据冲回冲销, 并校验结果
        {
            //3.1更新系统参数-关闭关联性冲销
            sql = "UPDATE t_ap_stdconfig SET fvalue = 'false' WHERE fkey = 'woffServiceV2';";
            DB.execute(DBRouteConst.AP, sql);
            ConfigCache.put("ap_stdconfig", "woffServiceV2", "false");
            //3.2执行冲销
            List<Long> finWriteBillIds = new ArrayList<>(2);
            for (Long finBillId : finBillIds) {
                FinArBillTestHelper.executeWriteOff(finBillId);
                // The write-off bill id is collected per fin bill so that step 3.4 can unaudit
                // exactly those bills later.
                finWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finBillId));
            }
            //业财单据的数量和金额应反写, 并被净额开票
            //3.3校验冲销单冲销情况
            Thread.sleep(20000);
            busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
            for (DynamicObject busBill : busBills) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // After the write-off, each bus bill entry is expected at quantity 1 with its own
                // amount: 0, 10 and 20 for entries 0, 1 and 2.
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 2);
            }
            //3.4财务冲销单反审核后,业财单据的冲销额度应重新占用
            BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finWriteBillIds.toArray());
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
            // Fin bills are deleted before the bus bills are unaudited and deleted. The bus bills
            // are first unaudited because they were built in status C.
            BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);
            BusBillTestHelper.executeOperation("unaudit", "ar_busbill", busBillIds);
            BusBillTestHelper.executeOperation("delete", "ar_busbill", busBillIds);
        }
    }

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
        long busBillId = busBill.getLong("id");
        //构造财务应收单
        DynamicObject finBill = prepareFinBill(finBillNo, BigDecimal.TEN, "woffcorebill_Case31", "woffgroup_Case31");
        Long[] finBillIds = new Long[]{finBill.getLong("id")};
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);

        // 2.业财单据应只能被开票8个数量
        Thread.sleep(20000);
        List<Long> finWriteBillIds = new ArrayList<>(2);
        {
            busBill = BusinessDataServiceHelper.loadSingle(busBillId, busBill.getDynamicObjectType());
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            //校验冲回单
            DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill", "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE), new QFilter("sourcebillno", "in", busBillNos)});
            // Exactly one adjusting bus bill must exist with this bus bill number as its source
            // bill number.
            KDAssert.assertEquals("\u51b2\u56de\u5355\u6570\u91cf\u9519\u8bef", 1, woffBills.length);
            //财务单冲销
            for (Long finBillId : finBillIds) {
                FinArBillTestHelper.executeWriteOff(finBillId);
                finWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finBillId));
            }
        }

        //3.推单
        Thread.sleep(20000);
        {
            //确认原暂估单-数量8, 金额80
            busBill = BusinessDataServiceHelper.loadSingle(busBillId, busBill.getDynamicObjectType());
            // After the fin write-off, the first entry is expected to be written off and invoiced
            // at quantity 8 and amount 80, which is 8 × 10.
            BusBillTestChecker.entryCheckByWoff(busBill, new BigDecimal(8), new BigDecimal(80), new BigDecimal(80), 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(8), new BigDecimal(80), new BigDecimal(80), 0);
            //手工冲回下推
            Map<String, Object> busResult = BOTPHelper.push4Result("ar_busbill", "ar_busbill", "697561685841434624", Collections.singletonList(busBillId));
            Object convertBusArResult = busResult.get("convertResult");
            if (null != convertBusArResult) {
                ConvertOperationResult result = (ConvertOperationResult) convertBusArResult;
                assertTrue("\u6682\u4f30\u624b\u5de5\u51b2\u56de\u9519\u8bef\uff1a" + BOTPHelper.getConvertReport(result), null != convertBusArResult);
            }
            List<DynamicObject> busBills = (List<DynamicObject>) busResult.get("trgBills");
            // Saving the pushed bills is what releases the write-off on the original entry, which
            // the next check expects to read 0. The invoice figures stay at 8 and 80.
            BusBillTestHelper.executeOperation("save", "ar_busbill", busBills.toArray(new DynamicObject[0]));
            //3.2重新校验原暂估单-冲销数量0, 开票数量8, 金额80
            busBill = BusinessDataServiceHelper.loadSingle(busBillId, busBill.getDynamicObjectType());
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, new BigDecimal(8), new BigDecimal(80), new BigDecimal(80), 0);
        }

        //4.财务冲销反审核并校验反审核提示
        {
            try {
                // Unauditing the write-off bill at this point would re-occupy a quota that the
                // manual push has already used. The catch below only accepts an error whose
                // message starts with the expected prefix.
                BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finWriteBillIds.toArray());
            } catch (Exception e) {
                assertTrue("\u8d22\u52a1\u51b2\u9500\u5355\u53cd\u5ba1\u6838\u91cd\u65b0\u5360\u7528\u6682\u4f30\u5355\u51b2\u56de\u989d\u5ea6\u6821\u9a8c\u5931\u8d25", e.getMessage().startsWith("\u53cd\u5ba1\u6838\u4f1a\u91cd\u65b0\u5360\u7528\u6682\u4f30"));
            }
        }
    }

    /**
     * Builds a three-entry bus bill in status C that links to the given core bill, with core entry
     * seq 2, 3 and 4 and group seq "4", "6" and "8". When isAmtBenchMark is true, the
     * amount-benchmark receive property is attached.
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
        for (int i = 0; i < entryList.size(); i++) {
            BusArBillDataDetailVO detailVO = entryList.get(i);
            // Entry prices scale with the zero-based index: with price 10 the three entries cost
            // 0, 10 and 20 at quantity 1. With price 20 the fin bill entries cost 0, 20 and 40.
            // The checks on entries 1 and 2 in testCase30 depend on this index-based scaling, so
            // changing the loop start or the multiplier changes every expected amount.
            detailVO.setPrice(price.multiply(BigDecimal.valueOf(i))).setQuantity(BigDecimal.ONE);
        }
        BusArBillDataVO billInfo = BusArBillDataVO.New().setOrg(org).setBillNo(billNo).setCurrency(currencyId).setExchangerate(BigDecimal.ONE).setBillStatus("C");
        // busBill2设置金额基准收款属性
        if (isAmtBenchMark) {
            billInfo.setPayProperty(payproperty);
        }
        return BusArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
    }

    /**
     * Fin bill counterpart of prepareBusBill, built in status B, which is then audited by the
     * test. Its entries share the same core entry seq and group seq values so that they line up
     * with the bus bill entries.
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
            // Same index scaling as the bus bill, so a fin bill built with price 20 has entry
            // amounts 0, 20 and 40 at quantity 1 each.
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
     * Two-entry bus bill where both entries have the given quantity at price 10. Only entry 1
     * carries the group number and group seq "2"; entry 2 has only the core bill link.
     */
    private DynamicObject prepareBusBill(String billNo, BigDecimal quantity, String corebillno, String groupnumber) {
        List<BusArBillDataDetailVO> entryList = new ArrayList<>(4);
        BusArBillDataDetailVO detailVO = BusArBillDataDetailVO.New().setSeq(1).setQuantity(quantity).setPrice(BigDecimal.TEN)
                .setCorebillno(corebillno).setCorebillentryseq(1L).setGroupnumber(groupnumber).setGroupseq("2");
        entryList.add(detailVO);
        BusArBillDataDetailVO detailVO2 = BusArBillDataDetailVO.New().setSeq(2).setQuantity(quantity).setPrice(BigDecimal.TEN)
                .setCorebillno(corebillno).setCorebillentryseq(2L);
        entryList.add(detailVO2);
        BusArBillDataVO billInfo = BusArBillDataVO.New().setOrg(org).setBillNo(billNo).setCurrency(currencyId).setExchangerate(BigDecimal.ONE);
        billInfo.setBillStatus("C");
        return BusArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryList);
    }

    /**
     * Fin bill counterpart of the two-entry bus bill, built in status B with the same core bill
     * and group layout.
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
        // Removes bills with these numbers first. The next line then removes bills whose source
        // bill number matches them, such as adjusting bills pushed from them.
        DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("billno", "in", billNos)});
        DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("sourcebillno", "in", billNos)});
        // Journal rows are matched on the same bill numbers. An empty billNos array matches
        // nothing.
        DeleteServiceHelper.delete("ar_journal", new QFilter[]{new QFilter("billno", "in", billNos)});
    }
}
