package kd.fi.arapcommon.unittest.scene.process.busar;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.junit.Test;

/**
 * Each case builds its bills, audits the financial bills and checks the remaining amounts on the
 * business bills. It then writes the financial bills off, unaudits that write-off and finally
 * unaudits the originals, checking after every step. The checked amounts are always ten times the
 * checked quantity.
 */
public class AR020_020_BusArBillGroupWoffTest extends AbstractJUnitTestPlugIn {

    /**
     * 按记账日期依次冲回：两张暂估一张财务
     */
    @TestMethod(10)
    @Test
    @DisplayName("按记账日期依次冲回：两张暂估一张财务")
    public void testCase10() throws InterruptedException {
        // The bill numbers are fixed, so a rerun reuses them. That is why the setup deletes any
        // leftovers first.
        String busArBillNo1 = "AR020_020_Case10_busArBillNo1";
        String busArBillNo2 = "AR020_020_Case10_busArBillNo2";
        String finArBillNo = "AR020_020_Case10_finArBillNo";
        String[] busArBillNos = new String[]{busArBillNo1, busArBillNo2};

        // 准备数据
        this.deleteBill("ar_busbill", busArBillNos);
        this.deleteBill("ar_finarbill", new String[]{finArBillNo});

        String groupnumber = "woffgroup_Case10";
        String corebillno = "woffcorebill_Case10";
        // Bill 2 is created before bill 1 but keeps the current date. Bill 1 is then moved to
        // yesterday, so bill 1 has the earlier bookdate even though bill 2 was created first. This
        // checks that the bookdate, not the creation order, decides which bill is matched first.
        DynamicObject busArBill2 = this.prepareBusBill(busArBillNo2, new BigDecimal(8), corebillno, groupnumber);
        // The short pause keeps the two creation times apart, so the outcome does not rest on two
        // bills being created at the same moment.
        Thread.sleep(50L);
        DynamicObject busArBill1 = this.prepareBusBill(busArBillNo1, new BigDecimal(7), corebillno, groupnumber);
        // Changing bizdate and bookdate only counts once saved. Without the save, both bills would
        // share a date.
        Date date = DateUtils.getLastDay(new Date(), 1);
        busArBill1.set("bizdate", date);
        busArBill1.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{busArBill1});

        // The ids are listed bill 2 first. The checks below match bills by billno, so the order of
        // the loaded array does not matter.
        Object[] billIds = new Object[]{busArBill2.getLong("id"), busArBill1.getLong("id")};

        // Quantity 10 covers all 7 of bill 1 and 3 of bill 8 on bill 2. That leaves 0 on bill 1
        // and 5 (amount 50) on bill 2.
        DynamicObject finArBill = this.prepareFinBill(finArBillNo, BigDecimal.TEN, corebillno, groupnumber);
        Long[] finArBillIds = new Long[]{finArBill.getLong("id")};

        // 核销
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finArBillIds);

        // 校验结果
        Thread.sleep(20 * 1000);
        // The bills are reloaded so the checks see the stored values, not the objects held in
        // memory.
        DynamicObject[] busArBills = BusinessDataServiceHelper.load(billIds, busArBill1.getDynamicObjectType());
        for (DynamicObject billobj : busArBills) {
            if (busArBillNo1.equals(billobj.getString("billno"))) {
                // In these checks the first three values are the remaining quantity and two
                // remaining amounts. The last argument is the entry index, 0 here.
                BusBillTestChecker.entryCheckByWoff(billobj, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            }
            if (busArBillNo2.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
                BusBillTestChecker.entryCheckByInvoice(billobj, new BigDecimal(5), new BigDecimal(50), new BigDecimal(50), 0);
            }
        }
        // Each business bill that the financial bill consumed gets one adjusting bill whose
        // sourcebillno points back to it. Two bills were touched, so two are expected.
        DynamicObject[] negBusArBills = BusinessDataServiceHelper.load("ar_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busArBillNos)});
        KDAssert.assertEquals("冲回单数量错误", 2, negBusArBills.length);

        List<Long> finArBillIds2 = new ArrayList<>(2);
        for (Long finArBillId : finArBillIds) {
            // 冲回
            FinArBillTestHelper.executeWriteOff(finArBillId);
            Long writeOffBillId = FinArBillTestHelper.getWriteOffBillId(finArBillId);
            // The ids of the write-off bills are collected so they can be unaudited next.
            finArBillIds2.add(writeOffBillId);
        }

        // 校验结果
        Thread.sleep(20 * 1000);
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
        // The business bills are unaudited before they are deleted.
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
        // Dates used: bill 1 is two days back, bill 2 and financial bill 1 are one day back, and
        // bill 3 and financial bill 2 stay on today. The matching order by bookdate is therefore
        // bill 1, bill 2, bill 3.
        Date date = DateUtils.getLastDay(new Date(), 1);
        DynamicObject busArBill1 = this.prepareBusBill(busArBillNo1, new BigDecimal(2), corebillno, groupnumber);
        Date date2 = DateUtils.getLastDay(new Date(), 2);
        busArBill1.set("bizdate", date2);
        busArBill1.set("bookdate", date2);
        SaveServiceHelper.save(new DynamicObject[]{busArBill1});
        // Bill 3 keeps today's date even though it is created before bill 2. This makes creation
        // order disagree with bookdate order.
        DynamicObject busArBill3 = this.prepareBusBill(busArBillNo3, new BigDecimal(3), corebillno, groupnumber);
        Thread.sleep(50L);
        DynamicObject busArBill2 = this.prepareBusBill(busArBillNo2, new BigDecimal(5), corebillno, groupnumber);
        busArBill2.set("bizdate", date);
        busArBill2.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{busArBill2});
        Object[] busArBillIds = new Object[]{busArBill3.getLong("id"), busArBill2.getLong("id"), busArBill1.getLong("id")};

        // Financial bill 2 is created first but keeps today's date. Financial bill 1 (quantity 6)
        // is set to yesterday and is matched first.
        DynamicObject finArBill2 = this.prepareFinBill(finArBillNo2, new BigDecimal(3), corebillno, groupnumber);
        Thread.sleep(50L);
        DynamicObject finArBill1 = this.prepareFinBill(finArBillNo1, new BigDecimal(6), corebillno, groupnumber);
        finArBill1.set("bizdate", date);
        finArBill1.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{finArBill1});

        // Worked matching, entry 0 only. Financial bill 1 (6) takes 2 from bill 1 and 4 from bill
        // 2. Financial bill 2 (3) then takes the last 1 of bill 2 and 2 of bill 3. The remainders
        // are 0, 0 and 1.
        Long[] finArBillIds = new Long[]{finArBill2.getLong("id"), finArBill1.getLong("id")};

        // 核销
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finArBillIds);

        // 校验结果
        Thread.sleep(20 * 1000);
        DynamicObject[] busArBills = BusinessDataServiceHelper.load(busArBillIds, busArBill1.getDynamicObjectType());
        for (DynamicObject billobj : busArBills) {
            if (busArBillNo1.equals(billobj.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(billobj, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // Entry 1 is checked at its full quantity in every step. Only entry 0 is expected
                // to take part in the matching.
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
        DynamicObject[] negBusArBills = BusinessDataServiceHelper.load("ar_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[]{new QFilter("isadjust", "=", Boolean.TRUE),
                        new QFilter("sourcebillno", "in", busArBillNos)});
        // There are four consumed pairs: financial bill 1 with bills 1 and 2, and financial bill 2
        // with bills 2 and 3. Each pair adds one adjusting bill.
        KDAssert.assertEquals("冲回单数量错误", 4, negBusArBills.length);

        Long finArBillId1 = finArBill1.getLong("id");

        // 冲回
        FinArBillTestHelper.executeWriteOff(finArBillId1);
        Long writeOffBillId1 = FinArBillTestHelper.getWriteOffBillId(finArBillId1);

        // 校验结果
        Thread.sleep(20 * 1000);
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
        // The business bills are unaudited before they are deleted.
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", busArBillIds);
        BusBillTestHelper.executeOperation("delete", "ar_busbill", busArBillIds);
    }
}
