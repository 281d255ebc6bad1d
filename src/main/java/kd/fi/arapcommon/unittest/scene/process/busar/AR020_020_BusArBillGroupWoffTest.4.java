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

/**
 * Exercises grouped write-off of receivable business bills against financial bills that share the
 * same core-bill and group keys. It then checks each bill's entries after audit, after reversing
 * one financial bill, after unauditing that reversal, and after unauditing the financial bills.
 */
public class AR020_020_BusArBillGroupWoffTest extends AbstractJUnitTestPlugIn{

    @Test
    @TestMethod(12)
    @DisplayName("按记账日期依次成组冲回：金额基准多对多")
    public void testCase12() throws InterruptedException {
        // 清理原有数据
        String busBillNo1 = "AR020_020_Case12_busArBillNo1";
        // Each bill number is fixed, so the deletes below clear rows left by an earlier or aborted
        // run. Without them, the numbers and the adjustment-bill count would collide with stale
        // data.
        String busBillNo2 = "AR020_020_Case12_busArBillNo2";
        String busBillNo3 = "AR020_020_Case12_busArBillNo3";
        String finBillNo1 = "AR020_020_Case12_finArBillNo1";
        String finBillNo2 = "AR020_020_Case12_finArBillNo2";
        String[] busBillNos = {busBillNo1,busBillNo2,busBillNo3};
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[]{finBillNo1,finBillNo2});
        // 单据
        Date date = DateUtils.getLastDay(new Date(), 1);
        // The business bills total 20 + 50 + 30 = 100 and the financial bills total 30 + 60 = 90.
        // Every bill uses the same core-bill and group values, so all five fall into one write-off
        // group: many-to-many matching on amount.
        DynamicObject busBill1 = prepareBusBill(busBillNo1, new BigDecimal(20), "woffcorebill_Case12", "woffgroup_Case12", true);
        Date date2 = DateUtils.getLastDay(new Date(), 2);
        // busBill1 is dated two days back and busBill2 one day back, while busBill3 keeps the date
        // set at creation. This spreads the three bills over distinct book dates, so the order of
        // write-off by book date can be seen in the assertions.
        busBill1.set("bizdate", date2);
        busBill1.set("bookdate", date2);
        SaveServiceHelper.save(new DynamicObject[]{busBill1});
        DynamicObject busBill3 = prepareBusBill(busBillNo3, new BigDecimal(30), "woffcorebill_Case12", "woffgroup_Case12", true);
        // The pause keeps busBill3 and busBill2 from being created at the same instant.
        Thread.sleep(50);
        DynamicObject busBill2 = prepareBusBill(busBillNo2, new BigDecimal(50), "woffcorebill_Case12", "woffgroup_Case12", true);
        busBill2.set("bizdate", date);
        busBill2.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{busBill2});
        // The load order of these ids does not matter, because every check below selects a bill by
        // its bill number rather than by position.
        Object[] busBillIds = {busBill3.getLong("id"),busBill2.getLong("id"),busBill1.getLong("id")};
        DynamicObject finBill2 = prepareFinBill(finBillNo2, new BigDecimal(30), "woffcorebill_Case12", "woffgroup_Case12", true);
        // As with the business bills, this separates the creation times of the two financial
        // bills. finBill1 is then moved to one day back.
        Thread.sleep(50);
        DynamicObject finBill1 = prepareFinBill(finBillNo1, new BigDecimal(60), "woffcorebill_Case12", "woffgroup_Case12", true);
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[]{finBill1});
        Long[] finBillIds = {finBill2.getLong("id"),finBill1.getLong("id")};

        // 审核
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        // The waits assume write-off runs asynchronously after the operation returns and finishes
        // within 20 seconds. If it is slower, the checks read state from before the write-off and
        // fail.
        Thread.sleep(20 * 1000);
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            // After the audit, only busBill3 shows written-off amounts. busBill1 and busBill2 stay
            // at zero on every entry.
            if(busBillNo1.equals(busBill.getString("billno")) || busBillNo2.equals(busBill.getString("billno"))){
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 2);
            }
            if(busBillNo3.equals(busBill.getString("billno"))){
                // The last argument is the entry index. Entry 0 stays at zero, while entries 1 and
                // 2 carry 10 and 20 on both the write-off and invoice sides.
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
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
        // Four adjustment bills must trace back to the three business bill numbers. The test reads
        // them only to count them.
        KDAssert.assertEquals("冲回单数量错误", 4, woffBills.length);
        Long finBillId1 = finBill1.getLong("id");
        // 执行冲回
        FinArBillTestHelper.executeWriteOff(finBillId1);
        // This id is captured right after the reversal so the reversal bill can be unaudited on
        // its own later.
        Long finWriteBillId1 = FinArBillTestHelper.getWriteOffBillId(finBillId1);
        Thread.sleep(20 * 1000);
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        for (DynamicObject busBill : busBills) {
            // After finBill1 is reversed, busBill1 and busBill2 also show written-off amounts.
            // busBill1 shows 20 and 40, and busBill2 shows 40 and 80 on entries 1 and 2. busBill3
            // keeps the values it had after the audit.
            if(busBillNo1.equals(busBill.getString("billno"))){
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, 0);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(20), new BigDecimal(20), 1);
                BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.ONE, new BigDecimal(40), new BigDecimal(40), 2);
            }
            // busBill2's entry 0 stays at zero on both sides, unlike busBill1's entry 0.
            if(busBillNo2.equals(busBill.getString("billno"))){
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
        // No wait precedes this load, so the checks assume the unaudit takes effect synchronously.
        // The state after it matches the state after the first audit.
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
        // After the financial bills themselves are unaudited, each business bill shows amounts
        // twice its original value on entry 2 and equal to it on entry 1. busBill1 is the
        // exception, staying at 20 and 40. busBill2 shows 50 and 100, and busBill3 shows 30 and
        // 60.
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
        // The business bills are unaudited before they are deleted, so the delete runs on
        // unaudited bills. The financial bills are deleted first.
        BusBillTestHelper.executeOperation("unaudit","ar_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete","ar_busbill", busBillIds);
    }

}
