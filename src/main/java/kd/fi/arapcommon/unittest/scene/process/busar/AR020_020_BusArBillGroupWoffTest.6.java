package kd.fi.arapcommon.unittest.scene.process.busar;

import java.math.BigDecimal;
import java.util.Date;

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
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.junit.Test;

/**
 * Scenario test for group reversal of issued receivable bills ("ar_busbill") against receivable
 * bills ("ar_finarbill") that share one core bill number and group number. The reversal runs in
 * book-date order, and write-off is measured by amount. Each stage reloads the issued bills and
 * checks every entry row through BusBillTestChecker.
 */
public class AR020_020_BusArBillGroupWoffTest extends AbstractJUnitTestPlugIn {

    /**
     * The value passed to TestMethod only sets where this case runs among the framework's test
     * methods. Changing it reorders cases and does not change what is checked.
     */
    @TestMethod(14)
    @DisplayName("按记账日期依次成组冲回：金额基准完全核销")
    @Test
    public void testCase14() throws InterruptedException {
        // Every bill in the case uses this core bill number and the group number below, so they
        // all fall into one group. A bill created with other values would drop out of the group
        // reversal, and the checks below would no longer hold.
        String corebillno = "woffcorebill_Case14";
        String groupnumber = "woffgroup_Case14";
        // 下发单单据编号
        String busBillNo1 = "AR020_020_Case14_busArBillNo1", busBillNo2 = "AR020_020_Case14_busArBillNo2",
                busBillNo3 = "AR020_020_Case14_busArBillNo3", busBillNo4 = "AR020_020_Case14_busArBillNo4";
        // 应收单单据编号
        String finBillNo1 = "AR020_020_Case14_finArBillNo1", finBillNo2 = "AR020_020_Case14_finArBillNo2";
        // 删除单据以防已存在
        String[] busBillNos = new String[] {busBillNo1, busBillNo2, busBillNo3};
        // Cleanup runs before creation so that bills left over from an earlier run cannot join the
        // group.
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[] {finBillNo1, finBillNo2});

        // 记账日期
        Date bookDateCur = DateUtils.getLastDay(new Date(), 1);
        // 下发单1：金额 20，使用另一记账日期
        DynamicObject busBill1 = prepareBusBill(busBillNo1, new BigDecimal(20), corebillno, groupnumber, true);
        // Issued bill 1 is the only bill given the earlier date from DateUtils.getLastDay(..., 2).
        // This gives the book-date ordering something to act on.
        Date lastmonth = DateUtils.getLastDay(new Date(), 2);
        busBill1.set("bizdate", lastmonth);
        busBill1.set("bookdate", lastmonth);
        // The bill is saved again because the date fields are changed after prepareBusBill has
        // returned it.
        SaveServiceHelper.save(new DynamicObject[] {busBill1});
        // 下发单3：金额 30
        DynamicObject busBill3 = prepareBusBill(busBillNo3, new BigDecimal(30), corebillno, groupnumber, true);
        // 休眠0.05s，保证修改时间不一致
        Thread.sleep(50);
        // 下发单2：金额 50
        DynamicObject busBill2 = prepareBusBill(busBillNo2, new BigDecimal(50), corebillno, groupnumber, true);
        // Issued bill 2 shares bookDateCur with receivable bill 1. The remaining bills keep
        // whatever dates prepareBusBill assigns.
        busBill2.set("bizdate", bookDateCur);
        busBill2.set("bookdate", bookDateCur);
        SaveServiceHelper.save(new DynamicObject[] {busBill2});
        // 下发单4：金额 40
        DynamicObject busBill4 = prepareBusBill(busBillNo4, new BigDecimal(40), corebillno, groupnumber, true);
        // The ids are listed in the order 4, 3, 2, 1. Every check loop matches a bill by "billno",
        // not by its position, so the order in which load returns the bills does not matter.
        Object[] busBillIds = new Object[] {busBill4.getLong("id"), busBill3.getLong("id"), busBill2.getLong("id"),
                busBill1.getLong("id")};

        // 应收单2：金额 80
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(80), corebillno, groupnumber, true);
        // 休眠0.05s，保证修改时间不一致
        Thread.sleep(50);
        // 应收单1：金额 90，整单核销
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(90), corebillno, groupnumber, true);
        // Receivable bill 1 (amount 90) gets bookDateCur and is marked for full write-off on every
        // entry row. Only this bill is later written off through finBillIds[1].
        finBill1.set("bizdate", bookDateCur);
        finBill1.set("bookdate", bookDateCur);
        DynamicObjectCollection entryColl = finBill1.getDynamicObjectCollection("entry");
        for (DynamicObject entryRow : entryColl) {
            entryRow.set("e_isallverify", Boolean.TRUE);
        }
        // Saving persists both the new dates and the e_isallverify flags. Without this save, the
        // audit would run against the values prepareFinBill stored.
        SaveServiceHelper.save(new DynamicObject[] {finBill1});
        // Index 0 holds receivable bill 2 (80) and index 1 holds receivable bill 1 (90). The
        // write-off step and the write-off bill lookup both depend on index 1.
        Long[] finBillIds = new Long[] {finBill2.getLong("id"), finBill1.getLong("id")};

        // 审核应收单
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        // 等待服务队列执行
        Thread.sleep(20000);

        // This is the state after auditing the receivable bills. All rows of issued bills 1 and 2
        // read zero. Issued bill 3 keeps invoice values 1/0/0, 1/10/10 and 1/20/20 on rows 0–2.
        // Issued bill 4 keeps a quantity of 1 on row 0 only.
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

        // Reversal bills are themselves "ar_busbill" records. They are marked with isadjust = true
        // and point back to their issued bill through sourcebillno.
        QFilter fltSrcFin = new QFilter("isadjust", "=", Boolean.TRUE);
        QFilter fltSrcBillNo = new QFilter("sourcebillno", "in", busBillNos);
        // The four-bill assertion is the only check on this query, so the selected fields serve
        // just to load the records.
        DynamicObject[] woffBills = BusinessDataServiceHelper.load("ar_busbill",
                "id,sourcebillid,sourcebillno,srcfinbillid,entry.e_quantity,entry.e_pricetaxtotal",
                new QFilter[] {fltSrcFin, fltSrcBillNo});
        // 应生成4张冲回单
        KDAssert.assertEquals("冲回单数量错误", 4, woffBills.length);

        // Only receivable bill 1 is written off. Receivable bill 2 stays unwritten, and that
        // difference shows up in the next checks.
        FinArBillTestHelper.executeWriteOff(finBillIds[1]);
        // 应收单1的核销单
        Long woffId1 = FinArBillTestHelper.getWriteOffBillId(finBillIds[1]);
        // 等待服务队列执行
        Thread.sleep(20000);

        // This is the state after the write-off. Issued bills 1, 2 and 3 read 1/20/20 and 1/40/40,
        // 1/50/50 and 1/100/100, and 1/30/30 and 1/60/60 on rows 1–2. Issued bill 4 is unchanged
        // from before the write-off.
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            // 下发单1
            if (busBillNo1.equals(busBill.getString("billno"))) {
                // 成组核销
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                // For issued bills 1 to 3, the write-off values and the invoice values on each row
                // are expected to match.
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
        // The reload happens with no wait after unauditing the write-off bill. The expected values
        // are exactly the post-audit state from the first loop, so undoing the write-off restores
        // every row.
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
        // This is the state after unauditing both receivable bills. All four issued bills show
        // their full values: bill 4 reads 1/40/40 and 1/80/80, and bill 2 now also has 1/0/0 on
        // row 0. No wait is used before this reload either.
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
        // An issued bill must be unaudited before it can be deleted, so this call stays after the
        // unaudit.
        BusBillTestHelper.executeOperation("delete", "ar_busbill", busBillIds);
    }

}
