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
 * Exercises reversal of business receivables against financial receivables in bookdate order,
 * many-to-many on amount. Each step reloads the business bills and checks their write-off and
 * invoice quantities with BusBillTestChecker.
 */
public class AR020_020_BusArBillGroupWoffTest extends AbstractJUnitTestPlugIn {

    @TestMethod(22)
    @DisplayName("按记账日期依次核心单据冲回：金额基准多对多")
    @Test
    public void testCase22() throws InterruptedException {
        String busBillNo1 = "AR020_020_Case22_busArBillNo1", busBillNo2 = "AR020_020_Case22_busArBillNo2", busBillNo3 = "AR020_020_Case22_busArBillNo3";
        String finBillNo1 = "AR020_020_Case22_finArBillNo1", finBillNo2 = "AR020_020_Case22_finArBillNo2";
        String[] busBillNos = new String[] {busBillNo1, busBillNo2, busBillNo3};
        // Earlier runs may have left bills with these fixed numbers behind, and those would add to
        // the reversal count asserted below. Financial bills are removed here as well.
        deleteBill("ar_busbill", busBillNos);
        deleteBill("ar_finarbill", new String[] {finBillNo1, finBillNo2});
        Date date = DateUtils.getLastDay(new Date(), 1);
        // Business bill amounts are 20, 50 and 30, for 100 in total. The financial bills total 90,
        // so exactly 10 cannot be reversed. Every fixture shares the group key
        // "woffcorebill_Case22", so all five bills take part in the same match.
        DynamicObject busBill1 = this.prepareBusBill(busBillNo1, new BigDecimal(20), "woffcorebill_Case22", "", true);
        Date date2 = DateUtils.getLastDay(new Date(), 2);
        // Bill 1 gets the oldest bookdate, two days back, so it is reversed first. Bill 2 is one
        // day back and bill 3 keeps today's date, so bill 3 is last in line and is the one left
        // partly open. Changing these dates changes which bill carries the remaining 10 in every
        // check below.
        busBill1.set("bizdate", date2);
        busBill1.set("bookdate", date2);
        SaveServiceHelper.save(new DynamicObject[] {busBill1});
        DynamicObject busBill3 = this.prepareBusBill(busBillNo3, new BigDecimal(30), "woffcorebill_Case22", "", true);
        // The short pause makes bill 3 and bill 2 differ in creation time. The ordering then does
        // not rest on records created within the same instant.
        Thread.sleep(50);
        DynamicObject busBill2 = this.prepareBusBill(busBillNo2, new BigDecimal(50), "woffcorebill_Case22", "", true);
        busBill2.set("bizdate", date);
        busBill2.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[] {busBill2});
        // The id order here does not matter. Every check below picks its bill by billno, not by
        // position in the loaded array.
        Object[] busBillIds = new Object[] {busBill3.getLong("id"), busBill2.getLong("id"), busBill1.getLong("id")};

        DynamicObject finBill2 = this.prepareFinBill(finBillNo2, new BigDecimal(30), "woffcorebill_Case22", "", true);
        Thread.sleep(50);
        DynamicObject finBill1 = this.prepareFinBill(finBillNo1, new BigDecimal(60), "woffcorebill_Case22", "", true);
        // Financial bill 1 (60) is dated one day back and bill 2 (30) keeps today. This gives the
        // financial side the same bookdate ordering as the business side.
        finBill1.set("bizdate", date);
        finBill1.set("bookdate", date);
        SaveServiceHelper.save(new DynamicObject[] {finBill1});
        Long[] finBillIds = new Long[] {finBill2.getLong("id"), finBill1.getLong("id")};
        // Auditing the financial bills is what triggers the reversal against the business bills.
        // The checks after the pause expect it to have happened.
        BusBillTestHelper.executeOperation("audit", "ar_finarbill", finBillIds);
        // The long pause lets the reversal results be written before the bills are reloaded. A
        // shorter wait can make the first round of checks read stale quantities.
        Thread.sleep(20000);
        // 结果前检查
        DynamicObject[] busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        // After audit, bills 1 and 2 are fully reversed and show zero everywhere. Bill 3 has 10 of
        // its 30 open, and the second and third columns read 10 and 20, which is twice the amount.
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
        // Four reversal bills are expected for the three business bills: 20 + 50 + 30 = 100 is
        // matched against 30 + 60 = 90. Bills 1 and 2 are fully covered, and bill 3 is split so
        // that 10 of its 30 stays open. The count also depends on the cleanup at the top having
        // removed bills left from earlier runs.
        KDAssert.assertEquals("冲回单数量错误", 4, woffBills.length);

        // 核心单据执行核销
        Long finBillId1 = finBill1.getLong("id");
        // Write-off runs against financial bill 1 only. Its write-off bill id is captured so that
        // this one step can be undone later on its own.
        FinArBillTestHelper.executeWriteOff(finBillId1);
        Long finWriteBillId1 = FinArBillTestHelper.getWriteOffBillId(finBillId1);
        Thread.sleep(20000);
        // 核心单据执行核销结果检查
        busBills = BusinessDataServiceHelper.load(busBillIds, busBill1.getDynamicObjectType());
        // After write-off, bills 1 and 2 show open amounts again: 20 (40) for bill 1 and 40 (80)
        // for bill 2. Bill 3 keeps 10 (20), so the write-off restores the reversed amounts of the
        // bills it covered. Bill 2 shows 40 rather than 50, leaving its first column zero.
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
        // Unauditing only the write-off bill must bring the bills back to the state after the
        // first audit. That is why the checks in this loop repeat the first round exactly.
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
        // Unauditing the financial bills undoes the reversal entirely. Each business bill should
        // then report its full amount open: 20, 50 and 30, with 40, 100 and 60 in the doubled
        // column.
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
        // Business bills must be unaudited before they can be deleted. This step comes after the
        // financial bills are removed so that no reversal remains linked to them.
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", busBillIds);
        BusBillTestHelper.executeOperation("delete", "ar_busbill", busBillIds);
    }
}
