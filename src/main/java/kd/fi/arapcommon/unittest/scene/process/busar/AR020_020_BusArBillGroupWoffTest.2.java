package kd.fi.arapcommon.unittest.scene.process.busar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.junit.Test;

public class AR020_020_BusArBillGroupWoffTest extends AbstractJUnitTestPlugIn {

    /**
     * 按记账日期依次冲回：一张暂估，两张财务
     */
    @Test
    @TestMethod(3)
    @DisplayName("按记账日期依次冲回：一张暂估两张财务")
    public void testCase3() throws InterruptedException {
        String busBillNo = "AR020_020_Case3_busArBillNo";
        String finBillNo1 = "AR020_020_Case3_finArBillNo1";
        String finBillNo2 = "AR020_020_Case3_finArBillNo2";
        String[] busBillNos = new String[] {busBillNo};
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[] {finBillNo1, finBillNo2});

        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, "woffcorebill31", "woffgroup31");
        long busBillId = busBill.getLong("id");
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(8), "woffcorebill31", "woffgroup31");
        // This pause keeps the two financial bills' creation times apart, so that ordering by the
        // back-dated book date, not by creation order, is what the assertions below prove.
        Thread.sleep(50);
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(7), "woffcorebill31", "woffgroup31");
        // Both bizdate and bookdate are set to the previous day. The expected reversal order
        // follows from this date alone.
        Date date = DateUtils.getLastDay(new Date(), 1);
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        // The date change must be saved before audit. Otherwise audit reads the original dates.
        SaveServiceHelper.save(new DynamicObject[] {finBill1});
        // finBill2 is listed before finBill1 in the audit batch. If reversal followed array order
        // instead of book date, the -7 / -3 split would come out swapped.
        Long[] finBillIds = new Long[] {finBill2.getLong("id"), finBill1.getLong("id")};
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        // 等待后台处理
        Thread.sleep(10 * 1000 * 2);
        //校验业务单数据
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        //目前未参与
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        // Only the second argument's entry row is expected to stay at 10 / 100 / 100 after audit,
        // and row 0 is expected to be zero. That row-by-row split holds in every stage of this
        // test and the next one.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill",
            "id,sourcebillid,sourcebillno,srcfinbillid,entry.seq,entry.e_quantity,entry.e_pricetaxtotal",
            new QFilter[] {new QFilter("isadjust", "=", Boolean.TRUE),
                new QFilter("sourcebillno", "in", busBillNos)});
        for (DynamicObject woffBill : woffBills) {
            DynamicObjectCollection entrys = woffBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                // finBill1 is back-dated one day, so it should be consumed first. Its full 7 is
                // reversed against the bus bill's 10, which leaves 3 for finBill2 even though
                // finBill2 was created earlier: 10 - 7 = 3, so the expected quantities are -7 and
                // -3.
                if (finBill1.getLong("id") == woffBill.getLong("srcfinbillid")) {
                    KDAssert.assertEquals(finBillNo1 + "昨天财务单未先冲回",
                        new BigDecimal(-7).compareTo(entry.getBigDecimal("e_quantity")), 0);
                }
                if (finBill2.getLong("id") == woffBill.getLong("srcfinbillid")) {
                    KDAssert.assertEquals(finBillNo2 + "今天财务单未正确冲回",
                        new BigDecimal(-3).compareTo(entry.getBigDecimal("e_quantity")), 0);
                }
            }
        }

        // 执行核销
        List<Long> finWriteBillIds = new ArrayList<>(2);
        for (Long finBillId : finBillIds) {
            FinArBillTestHelper.executeWriteOff(finBillId);
            // The write-off bill id is captured per financial bill so that exactly those write-off
            // bills can be unaudited later. Unauditing them is what undoes the write-off.
            finWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finBillId));
        }
        // 等待后台处理
        Thread.sleep(10 * 1000 * 2);

        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        //已参与核销
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        // 反核销、校验
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finWriteBillIds.toArray());
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        // Unauditing the write-off bills is expected to reset row 0 to zero, while row 1 keeps its
        // values.
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        // 反审核
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        // After unauditing the financial bills themselves, row 0 is expected to show 10 / 100 /
        // 100 again, matching row 1, rather than returning to zero.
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
        String busBillNo = "AR020_020_Case4_busArBillNo";
        String finBillNo = "AR020_020_Case4_finArBillNo";
        String[] busBillNos = new String[] {busBillNo};
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[] {finBillNo});

        DynamicObject supplier = BaseDataTestProvider.getSupplier();
        DynamicObject busBill = prepareBusBill(busBillNo, BigDecimal.TEN, "woffcorebill41", "woffgroup41");
        // Bill type, counterpart type and counterpart are overridden and saved again, so that a
        // bus bill and a financial bill of this kind, both with a supplier as counterpart, still
        // match by core bill and group.
        busBill.set("billtype", 665765867887304704L);
        busBill.set("asstacttype", "bd_supplier");
        busBill.set("asstact", supplier);
        SaveServiceHelper.save(new DynamicObject[] {busBill});

        long busBillId = busBill.getLong("id");
        DynamicObject finBill = prepareFinBill(finBillNo, BigDecimal.TEN, "woffcorebill41", "woffgroup41");
        finBill.set("billtype", 580984824236356608L);
        finBill.set("asstacttype", "bd_supplier");
        finBill.set("asstact", supplier);
        SaveServiceHelper.save(new DynamicObject[] {finBill});

        Long[] finBillIds = new Long[] {finBill.getLong("id")};
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        // 等待后台处理
        Thread.sleep(10 * 1000 * 2);
        //校验业务单数据
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        //目前未参与
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        // 校验生成冲回单
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill",
            "id,sourcebillid,sourcebillno,srcfinbillid,entry.seq,entry.e_quantity,entry.e_pricetaxtotal",
            new QFilter[] {new QFilter("isadjust", "=", Boolean.TRUE),
                new QFilter("sourcebillno", "in", busBillNos)});
        // This case only asserts that at least one reversal bill exists. It does not check which
        // financial bill produced it or what quantity it carries.
        KDAssert.assertEquals(busBillNo + "未冲回", true, woffBills.length > 0);
        // 执行核销
        List<Long> finWriteBillIds = new ArrayList<>(2);
        for (Long finBillId : finBillIds) {
            FinArBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finBillId));
        }
        // 等待后台处理
        Thread.sleep(10 * 1000 * 2);

        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        //已参与核销
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        // 反核销、校验
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finWriteBillIds.toArray());
        busBill = BusinessDataServiceHelper.loadSingle(busBillId, "ar_busbill");
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.TEN, new BigDecimal(100), new BigDecimal(100), 1);

        // 反审核
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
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

        // The receipt-property object is applied to exactly one positive bill and one negative
        // bill on each side. This gives four distinct combinations of sign and property, and each
        // bus bill must pair only with the financial bill that has the same combination.
        DynamicObject payproperty = BaseDataTestProvider.getRecPropertyAmtBenchmark();
        DynamicObject busBill1 = prepareBusBill(busBillNo1, BigDecimal.ONE, "woffcorebill5", "woffgroup5");
        DynamicObject busBill2 = prepareBusBill(busBillNo2, BigDecimal.ONE, "woffcorebill5", "woffgroup5");
        busBill2.set("payproperty", payproperty);
        DynamicObject busBill3 = prepareBusBill(busBillNo3, new BigDecimal(-1), "woffcorebill5", "woffgroup5");
        DynamicObject busBill4 = prepareBusBill(busBillNo4, new BigDecimal(-1), "woffcorebill5", "woffgroup5");
        busBill4.set("payproperty", payproperty);

        SaveServiceHelper.save(new DynamicObject[] {busBill2, busBill4});
        Object[] busBillIds = {busBill1.getLong("id"), busBill2.getLong("id"), busBill3.getLong("id"),
            busBill4.getLong("id")};

        // The financial bills pass "woffcorebill5" as both core bill and group, while the bus
        // bills use "woffgroup5" as the group. The pairing checked below relies on these arguments
        // exactly as written.
        DynamicObject finBill4 = prepareFinBill(finBillNo4, new BigDecimal(-1), "woffcorebill5", "woffcorebill5");
        finBill4.set("payproperty", payproperty);
        DynamicObject finBill3 = prepareFinBill(finBillNo3, new BigDecimal(-1), "woffcorebill5", "woffcorebill5");

        DynamicObject finBill2 = prepareFinBill(finBillNo2, BigDecimal.ONE, "woffcorebill5", "woffcorebill5");
        finBill2.set("payproperty", payproperty);
        // Only the bills whose receipt property was changed are saved again. The other bills keep
        // what prepareFinBill stored.
        SaveServiceHelper.save(new DynamicObject[] {finBill4, finBill2});
        DynamicObject finBill1 = prepareFinBill(finBillNo1, BigDecimal.ONE, "woffcorebill5", "woffcorebill5");
        Long[] finBillIds =
            new Long[] {finBill4.getLong("id"), finBill3.getLong("id"), finBill2.getLong("id"), finBill1.getLong("id")};
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        // 等待后台处理
        Thread.sleep(10 * 1000 * 2);
        //校验业务单数据， 未参与冲回，都是0
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            // Immediately after audit, row 0 of every bus bill is expected to be zero, for both
            // the write-off and invoice checks.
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
        for (Long finBillId : finBillIds) {
            FinArBillTestHelper.executeWriteOff(finBillId);
            finWriteBillIds.add(FinArBillTestHelper.getWriteOffBillId(finBillId));
        }
        // 等待后台处理
        Thread.sleep(10 * 1000 * 2);
        // 核销后校验业务单
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            // This dispatch reads "sourcebillno" from the bus bills themselves. Only bus bills
            // whose loaded value equals one of these numbers get the positive or negative checks.
            if (busBillNo1.equals(busBill.getString("sourcebillno"))
                || busBillNo2.equals(busBill.getString("sourcebillno"))) {
                // A positive bus bill of quantity 1 is expected to show 1 / 10 / 10.
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 0);
            }
            if (busBillNo3.equals(busBill.getString("sourcebillno"))
                || busBillNo4.equals(busBill.getString("sourcebillno"))) {
                // A negative bus bill is expected to show the amount fields as -10 while quantity
                // is still checked as 1, as the arguments show.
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
        for (DynamicObject busBill : busBills) {
            BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
        }

        // 反审核
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
        // 反审核后校验业务单
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            if (busBillNo1.equals(busBill.getString("sourcebillno"))
                || busBillNo2.equals(busBill.getString("sourcebillno"))) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN, 0);
            }
            if (busBillNo3.equals(busBill.getString("sourcebillno"))
                || busBillNo4.equals(busBill.getString("sourcebillno"))) {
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
}
