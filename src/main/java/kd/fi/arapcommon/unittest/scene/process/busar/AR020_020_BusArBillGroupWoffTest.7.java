package kd.fi.arapcommon.unittest.scene.process.busar;

import java.math.BigDecimal;
import java.util.Date;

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

public class AR020_020_BusArBillGroupWoffTest extends AbstractJUnitTestPlugIn {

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

        // Clear out leftovers from earlier runs with the same bill numbers. Otherwise the
        // adjustment bill count and the checks keyed on billno could pick up stale rows.
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[] { finBillNo1, finBillNo2 });

        // 准备营收单，各单据记账日期不同
        Date date = DateUtils.getLastDay(new Date(), 1);
        // busBill1 is saved a second time with its book date two days back, so it is the earliest
        // bill. busBill2 gets one day back and busBill3 keeps its prepared date. That gives the
        // reversal order bill1, bill2, bill3.
        DynamicObject busBill1 = this.prepareBusBill(busBillNo1, new BigDecimal(2), "woffcorebill_Case21", "");
        // 修改业务日期和记账日期
        Date date2 = DateUtils.getLastDay(new Date(), 2);
        busBill1.set("bizdate", date2);
        busBill1.set("bookdate", date2);
        SaveServiceHelper.save(new DynamicObject[] { busBill1 });

        DynamicObject busBill3 = this.prepareBusBill(busBillNo3, new BigDecimal(3), "woffcorebill_Case21", "");

        // Because the existing comment says ids follow creation order, a short pause keeps
        // busBill2's id after busBill3's even though its book date is earlier.
        Thread.sleep(50);
        // 第二次准备单据要确保单据id在第一次准备单据后
        DynamicObject busBill2 = this.prepareBusBill(busBillNo2, new BigDecimal(5), "woffcorebill_Case21", "");
        busBill2.set("bizdate", date);
        busBill2.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[] { busBill2 });

        // The ids are listed out of creation order on purpose. The checks below match each loaded
        // bill by billno, so load order does not matter.
        Object[] busBillIds = new Object[] { busBill3.getLong("id"), busBill2.getLong("id"), busBill1.getLong("id") };

        // 准备财务应收单
        DynamicObject finBill2 = this.prepareFinBill(finBillNo2, new BigDecimal(3), "woffcorebill_Case21", "");
        // This keeps finBill1's id after finBill2's, so any tie-break on id is deterministic.
        Thread.sleep(50);
        DynamicObject finBill1 = this.prepareFinBill(finBillNo1, new BigDecimal(6), "woffcorebill_Case21", "");
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[] { finBill1 });

        Long[] finBillIds = new Long[] { finBill2.getLong("id"), finBill1.getLong("id") };

        // Auditing the two financial bills starts the reversal asynchronously. Their quantities
        // are 3 + 6 = 9, against bus bills of 2 + 5 + 3 = 10.
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);

        // 等待冲回完成
        Thread.sleep(20000);

        // Reload the bills after the wait, because the loaded copies still hold the values from
        // before the reversal.
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());

        // 营收单1、2全部冲回，营收单3部分冲回
        for (DynamicObject busBill : busBills) {
            // Each check runs on entry rows 0 and 1, so every bus bill must be prepared with at
            // least two entries carrying the same values.
            if (busBillNo1.equals(busBill.getString("billno")) || busBillNo2.equals(busBill.getString("billno"))) {
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            }
            // In book-date order, 9 units clear bill1 (2) and bill2 (5), and the remaining 2 of
            // bill3's 3 units. That leaves 1 unit on bill3, shown as 10 on both amount columns,
            // which implies 10 per unit.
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
        // This is the expected number of adjustment bills generated from the three bus bills by
        // this reversal. Changing quantities or dates changes the count.
        KDAssert.assertEquals("冲回单数量错误", 4, woffBills.length);

        Long finBillId1 = finBill1.getLong("id");
        // Writing off finBill1 (quantity 6) gives back part of what was reversed. The id of the
        // resulting write-off bill is read afterwards so it can be unaudited.
        FinArBillTestHelper.executeWriteOff(finBillId1);

        Long finWriteBillId1 = FinArBillTestHelper.getWriteOffBillId(finBillId1);
        Thread.sleep(20000);
        // 核销后检查营收单
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            // After the write-off, bill1 is fully restored to 2 and bill2 is partly restored to 4.
            // Together that is 6 units, matching finBill1. Bill3 stays at 1.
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
            // Bill3 is unchanged, so the write-off restores the bills in the same book-date order.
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
        // Unauditing both financial bills cancels the reversal entirely.
        BusBillTestHelper.executeOperation("unaudit", "ar_finarbill", finBillIds);
        // 退回后全部清回
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            // Every bus bill is back to its prepared quantity, bill1 2, bill2 5 and bill3 3, with
            // amounts of 10 per unit.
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

        // The financial bills are removed first, while the bus bills are still referenced. The bus
        // bills must be unaudited before they can be deleted.
        BusBillTestHelper.executeOperation("delete", "ar_finarbill", finBillIds);
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete", "ar_busbill", busBillIds);
    }

}
