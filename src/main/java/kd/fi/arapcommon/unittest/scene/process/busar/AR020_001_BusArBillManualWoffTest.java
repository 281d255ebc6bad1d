/*
 * Tests manual write-back of ar_busbill bills against live services. Each test clears earlier
 * bills by number, gets an audited source bill from BusBillTestHelper, and pushes write-back bills
 * from it. It then checks both bills, unaudits the newest bill and checks again. Each caseNCheck
 * method takes a flag: in the audited state the pushed bill must exist with isadjust set and
 * signed entry values; in the unaudited state it must be gone with its ar_journal rows, and the
 * source entries must be back at their earlier values. Each test ends by unauditing and deleting
 * the source bill, and deleteBill lets a rerun reuse the same fixed bill numbers.
 */
package kd.fi.arapcommon.unittest.scene.process.busar;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;

import org.junit.Test;

/**
 *
 * @desc 暂估应收单手工冲回测试
 *
 * 全额或者部分冲回后撤销各种情况测试
 * 部分冲回后再次冲回
 * 业务金额基准和数量基准的不同生成冲回单的金额是否一致
 *
 **/
public class AR020_001_BusArBillManualWoffTest extends AbstractJUnitTestPlugIn {

    /**
     * 暂估应收单全额冲回测试
     */
    @TestMethod(1)
    @DisplayName("暂估应收单全额冲回测试")
    @Test
    public void testCase1() {

        // 删除同编号单据
        deleteBill("AP020_001_Case1_busArBillNo");
        // Both numbers are cleared first, so bills left by an earlier failed run cannot clash with
        // the fixed bill numbers used below.
        deleteBill("AP020_001_Case1_AllWoffBillNo");

        // 参数定义
        String busArBillNo = "AP020_001_Case1_busArBillNo";
        String busArAllWoffBillNo = "AP020_001_Case1_AllWoffBillNo";
        // Entry 0 is 10 at 10 and entry 1 is 20 at 20, giving amounts 100 and 400; case1Check
        // expects exactly these figures on the source bill once the write-back is removed.
        BigDecimal[] qtys = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        BigDecimal[] prices = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};

        // 暂估应收单获取&全额冲回单生成
        DynamicObject busArBill = BusBillTestHelper.getAuditBusArBill(busArBillNo, false, false, qtys, prices);
        long busArBillId = busArBill.getLong("id");
        // A null first argument pushes a full write-back of the single source id, and only the
        // first returned bill is used; the bill type, the "C" code and the last string are the
        // same in every push in this class.
        DynamicObject woffBill = BusBillTestHelper.pushBusArBill(null, "ar_busbill", Collections.singletonList(busArBillId), "C", busArAllWoffBillNo, "697561685841434624")[0];
        long woffBillId = woffBill.getLong("id");

        // 首次校验
        case1Check(busArBillId, woffBillId, false);

        // 暂估应收单冲回单反审核操作并校验
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{woffBillId});
        // Unauditing the write-back is expected to delete it, so the flag switches case1Check from
        // loading that bill to proving it no longer exists.
        case1Check(busArBillId, woffBillId, true);

        // 反审核并删除暂估应收单
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busArBillId});
        // The source bill is unaudited before the delete operation runs on it, so no bill from
        // this test is left behind.
        BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busArBillId});
    }

    /**
     * 暂估应收单部分冲回后冲回单再次全额冲回测试
     */
    @TestMethod(2)
    @DisplayName("暂估应收单部分冲回后冲回单再次全额冲回测试")
    @Test
    public void testCase2() {

        // 参数定义
        String busArBillNo = "AP020_001_Case2_busArBillNo";
        String busArAllWoffBillNo = "AP020_002_Case2_PartWoffBillNo";
        String writeWoffBillNo = "AP020_002_Case2_WriWoffBillNo";

        // 删除同编号单据
        deleteBill(busArBillNo);
        deleteBill(busArAllWoffBillNo);
        deleteBill(writeWoffBillNo);

        // 参数定义
        BigDecimal[] qtys = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        BigDecimal[] prices = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};

        // 暂估应收单获取&部分冲回单生成
        DynamicObject busArBill = BusBillTestHelper.getAuditBusArBill(busArBillNo, false, false, qtys, prices);
        long busArBillId = busArBill.getLong("id");
        // Unlike the null in testCase1, a value is passed as the first argument here, and
        // case2Check expects the resulting bill to hold half of each entry: -5 of 10 and -50 of
        // 100 on entry 0, -10 of 20 and -200 of 400 on entry 1.
        DynamicObject woffBill = BusBillTestHelper.pushBusArBill(BigDecimal.valueOf(999999), "ar_busbill", Collections.singletonList(busArBillId), "C", busArAllWoffBillNo, "697561685841434624")[0];
        long woffBillId = woffBill.getLong("id");

        // 根据部分冲回单全额冲回生成冲回单写入单据
        DynamicObject writeWoffBill = BusBillTestHelper.pushBusArBill(null, "ar_busbill", Collections.singletonList(woffBillId), "C", writeWoffBillNo, "697561685841434624")[0];
        // The second push uses the partial bill, not the source, as its source and passes null
        // again, so it writes back all that the partial bill holds: 5 and 10 with positive sign.
        long writeWoffBillId = writeWoffBill.getLong("id");

        // 首次校验
        case2Check(busArBillId, woffBillId, writeWoffBillId, false);

        // 单据反审核并校验
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{writeWoffBillId});
        // Only the second write-back is unaudited, so the partial bill must survive while its
        // writeoffbusiness flag goes back to false.
        case2Check(busArBillId, woffBillId, writeWoffBillId, true);

        // 反审核、删除暂估应收单
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{woffBillId});
        // Bills are unaudited in reverse order of creation: the partial bill before the source
        // bill it was pushed from.
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busArBillId});
        BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busArBillId});
    }

    /**
     * 暂估应收单业务金额基准冲回测试
     */
    @TestMethod(3)
    @DisplayName("暂估应收单金额基准冲回测试")
    @Test
    public void testCase3() {

        // 删除同编号单据
        deleteBill("AP020_001_Case3_busArBillNo");
        deleteBill("AP020_001_Case3_WoffBillNo");

        // 参数定义
        String busArBillNo = "AP020_001_Case3_busArBillNo";
        String busArWoffBillNo = "AP020_001_Case3_WoffBillNo";
        BigDecimal[] qtys = {BigDecimal.valueOf(1), BigDecimal.valueOf(1)};
        // Quantities of 1 make each entry amount equal its price, 10 and 20, which is what
        // case3Check expects on both bills.
        BigDecimal[] prices = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};

        // 暂估应收单获取&冲回单生成写入
        DynamicObject busArBill = BusBillTestHelper.getAuditBusArBill(busArBillNo, true, false, qtys, prices);
        // Here the first boolean passed to getAuditBusArBill is true; testCase4 sets the second
        // one instead, and testCase1 sets neither.
        long busArBillId = busArBill.getLong("id");
        DynamicObject woffBill = BusBillTestHelper.pushBusArBill(null, "ar_busbill", Collections.singletonList(busArBillId), "C", busArWoffBillNo, "697561685841434624")[0];
        long woffBillId = woffBill.getLong("id");

        // 首次校验
        case3Check(busArBillId, woffBillId, false);

        // 反审核并校验
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{woffBillId});
        // After unaudit, the write-back must be gone and the source entries back at 1, 10, 10 and
        // 1, 20, 20.
        case3Check(busArBillId, woffBillId, true);

        // 反审核并删除暂估应收单
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busArBillId});
        BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busArBillId});
    }

    /**
     * 暂估应收单金额基准冲回测试
     */
    @TestMethod(4)
    @DisplayName("暂估应收单金额基准冲回测试")
    @Test
    public void testCase4() {

        // 删除同编号单据
        deleteBill("AP020_001_Case4_busArBillNo");
        deleteBill("AP020_001_Case4_WoffBillNo");

        // 参数定义
        String busArBillNo = "AP020_001_Case4_busArBillNo";
        String busArWoffBillNo = "AP020_001_Case4_WoffBillNo";
        BigDecimal[] qtys = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        BigDecimal[] prices = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};

        // 暂估应收单获取&冲回单生成写入
        DynamicObject busArBill = BusBillTestHelper.getAuditBusArBill(busArBillNo, false, true, qtys, prices);
        // Quantities and prices are the same as in testCase1, but the second boolean is set;
        // case4Check then expects a third value per entry of 650 instead of 100 and 2600 instead
        // of 400.
        long busArBillId = busArBill.getLong("id");
        DynamicObject woffBill = BusBillTestHelper.pushBusArBill(null, "ar_busbill", Collections.singletonList(busArBillId), "C", busArWoffBillNo, "697561685841434624")[0];
        long woffBillId = woffBill.getLong("id");

        // 首次校验
        case4Check(busArBillId, woffBillId, false);

        // 反审核并校验
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{woffBillId});
        case4Check(busArBillId, woffBillId, true);

        // 反审核并删除暂估应收单
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busArBillId});
        BusBillTestHelper.executeOperation("delete", "ar_busbill", new Object[]{busArBillId});
    }

    /**
     * 金额基准冲回单校验
     * @param busArBillId       暂估应收单id
     * @param woffBillId        冲回单id
     * @param isWoffBillUnAudit 冲回单已反审核
     */
    private void case4Check(long busArBillId, long woffBillId, boolean isWoffBillUnAudit) {

        // 暂估应收单校验
        DynamicObject busArBill = BusinessDataServiceHelper.loadSingle(busArBillId, "ar_busbill");
        // The source bill is loaded before the branch because both states check its entries; the
        // write-back is loaded only in the audited branch, the only one where it still exists.
        if (isWoffBillUnAudit) {
            // 冲回单不存在校验
            boolean exists = QueryServiceHelper.exists("ar_busbill", new QFilter[]{new QFilter("id", "=", woffBillId)});
            // exists with an id filter confirms the deletion without loading the bill.
            assertEquals("编号为：AP020_001_Case4_WoffBillNo 暂估应收单反审核自动删除失败", false, exists);

            // ar_journal冲回项删除校验
            BusBillTestChecker.busBillDeleteJournalCheck("AP020_001_Case4_WoffBillNo", false);

            // 暂估应收单冲回金额、冲回税额、冲回价税合计校验
            BusBillTestChecker.entryCheckByWoff(busArBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(650), 0);
            // Entry index 1 expects 20 and 400, as in testCase1, with 2600 as the larger third
            // value this case produces.
            BusBillTestChecker.entryCheckByWoff(busArBill, BigDecimal.valueOf(20), BigDecimal.valueOf(400), BigDecimal.valueOf(2600), 1);
        } else {
            // 暂估应收单冲回信息校验
            BusBillTestChecker.entryCheckByWoff(busArBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busArBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            // While the write-back stands, both source entries are expected at zero; after unaudit
            // they return to 10, 100, 650 and 20, 400, 2600.
            BusBillTestChecker.headCheck(busArBill);

            // 冲回单校验
            DynamicObject woffBill = BusinessDataServiceHelper.loadSingle(woffBillId, "ar_busbill");

            // 冲回单上的是否冲回标识true校验
            assertEquals("编号为：AP020_001_Case4_WoffBillNo的暂估应收单冲回单标识有误", true, woffBill.getBoolean("isadjust"));

            // 冲销业务标识false校验
            assertEquals("编号为：AP020_001_Case4_WoffBillNo的暂估应收单冲销业务标识有误", false, woffBill.getBoolean("writeoffbusiness"));

            // 冲回金额、冲回税额、冲回价税合计校验
            BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-650), 0);
            // The write-back carries the source values negated: -10, -100, -650 on entry 0 and
            // -20, -400, -2600 on entry 1.
            BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-20), BigDecimal.valueOf(-400), BigDecimal.valueOf(-2600), 1);
            BusBillTestChecker.headCheck(woffBill);
            // busBillJournalCheck is called only for a write-back that still exists; the other
            // branch checks by bill number that its ar_journal rows are gone.
            BusBillTestChecker.busBillJournalCheck(woffBill);
        }
    }

    /**
     * 金额基准冲回单校验
     * @param busArBillId       暂估应收单id
     * @param woffBillId        冲回单id
     * @param isWoffBillUnAudit 冲回单已反审核
     */
    private void case3Check(long busArBillId, long woffBillId, boolean isWoffBillUnAudit) {

        // 暂估应收单校验
        DynamicObject busArBill = BusinessDataServiceHelper.loadSingle(busArBillId, "ar_busbill");
        // Same structure as case4Check; only the bill number and the expected values differ.
        if (isWoffBillUnAudit) {
            // 冲回单不存在校验
            boolean exists = QueryServiceHelper.exists("ar_busbill", new QFilter[]{new QFilter("id", "=", woffBillId)});
            assertEquals("编号为：AP020_001_Case3_WoffBillNo 暂估应收单反审核自动删除失败", false, exists);

            // ar_journal冲回项删除校验
            BusBillTestChecker.busBillDeleteJournalCheck("AP020_001_Case3_WoffBillNo", false);

            // 暂估应收单冲回金额、冲回税额、冲回价税合计校验
            BusBillTestChecker.entryCheckByWoff(busArBill, BigDecimal.valueOf(1), BigDecimal.valueOf(10), BigDecimal.valueOf(10), 0);
            // Each quantity of 1 times its price gives both the amount and the third value: 10 for
            // entry 0 and 20 for entry 1.
            BusBillTestChecker.entryCheckByWoff(busArBill, BigDecimal.valueOf(1), BigDecimal.valueOf(20), BigDecimal.valueOf(20), 1);
        } else {

            // 暂估应收单冲回信息校验
            BusBillTestChecker.entryCheckByWoff(busArBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busArBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.headCheck(busArBill);

            // 冲回单校验
            DynamicObject woffBill = BusinessDataServiceHelper.loadSingle(woffBillId, "ar_busbill");

            // 冲回单上的是否冲回标识true校验
            assertEquals("编号为：AP020_001_Case3_WoffBillNo的暂估应收单冲回单标识有误", true, woffBill.getBoolean("isadjust"));

            // 冲销业务标识false校验
            assertEquals("编号为：AP020_001_Case3_WoffBillNo的暂估应收单冲销业务标识有误", false, woffBill.getBoolean("writeoffbusiness"));

            // 冲回金额、冲回税额、冲回价税合计校验
            BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-10), BigDecimal.valueOf(-10), 0);
            // The values are negated per entry: -1, -10, -10 and -1, -20, -20.
            BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-20), BigDecimal.valueOf(-20), 1);
            BusBillTestChecker.headCheck(woffBill);
            BusBillTestChecker.busBillJournalCheck(woffBill);
        }
    }

    /**
     * 部分冲回单再次全额冲回校验
     * @param busArBillId           暂估应收单id
     * @param woffBillId            部分冲回单id
     * @param writeWoffBillId       二次全额冲回暂估应收单id
     * @param isWriteWoffBillUnAudit 二次全额冲回暂估应收单已反审核
     */
    private void case2Check(long busArBillId, long woffBillId, long writeWoffBillId, boolean isWriteWoffBillUnAudit) {

        // 暂估应收单&部分冲回单校验
        DynamicObject busArBill = BusinessDataServiceHelper.loadSingle(busArBillId, "ar_busbill");
        // The source and the partial bill are both loaded up front because they survive in either
        // state; only the second write-back gets deleted.
        DynamicObject woffBill = BusinessDataServiceHelper.loadSingle(woffBillId, "ar_busbill");
        // The flag refers to the second write-back, not to the partial bill, which the test leaves
        // audited until its cleanup.
        if (isWriteWoffBillUnAudit) {

            // 部分冲回单数据校验
            assertEquals("编号为：AP020_002_Case2_PartWoffBillNo的暂估应收单冲回单标识有误", true, woffBill.getBoolean("isadjust"));
            assertEquals("编号为：AP020_002_Case2_PartWoffBillNo的暂估应收单冲销业务标识有误", false, woffBill.getBoolean("writeoffbusiness"));

            // 冲回单删除校验
            boolean exists = QueryServiceHelper.exists("ar_busbill", new QFilter[]{new QFilter("id", "=", writeWoffBillId)});
            assertEquals("编号为：AP020_002_Case2_WriteWoffBillNo 暂估应收单反审核自动删除失败", false, exists);

            // 暂估应收单部分冲回信息校验
            BusBillTestChecker.entryCheckByWoff(busArBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50), BigDecimal.valueOf(50), 0);
            // With only the partial write-back left, the source shows the half not yet written
            // back: 5 of 10 and 50 of 100, then 10 of 20 and 200 of 400.
            BusBillTestChecker.entryCheckByWoff(busArBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200), 1);
            BusBillTestChecker.headCheck(busArBill);

            // 部分冲回单冲回信息校验
            BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-5), BigDecimal.valueOf(-50), BigDecimal.valueOf(-50), 0);
            BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-200), BigDecimal.valueOf(-200), 1);
            // The partial bill keeps its own -5 and -10 entries once the second write-back is
            // removed.
            BusBillTestChecker.headCheck(woffBill);
        } else {
            // 部分冲回单数据校验
            assertEquals("编号为：AP020_002_Case2_PartWoffBillNo的暂估应收单冲回单标识有误", true, woffBill.getBoolean("isadjust"));
            // writeoffbusiness on the partial bill is expected true only while the second
            // write-back exists; the other branch expects false.
            assertEquals("编号为：AP020_002_Case2_PartWoffBillNo的暂估应收单冲销业务标识有误", true, woffBill.getBoolean("writeoffbusiness"));

            // 二次冲回单数据校验
            DynamicObject writeWoffBill = BusinessDataServiceHelper.loadSingle(writeWoffBillId, "ar_busbill");

            // 数据校验
            BusBillTestChecker.entryCheckByWoff(busArBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100), 0);
            // With both write-backs audited, the source entries show the full 10, 100, 100 and 20,
            // 400, 400, the same values case1Check expects after its write-back is removed.
            BusBillTestChecker.entryCheckByWoff(busArBill, BigDecimal.valueOf(20), BigDecimal.valueOf(400), BigDecimal.valueOf(400), 1);
            BusBillTestChecker.headCheck(busArBill);
            // The partial bill's own entries read zero once the second bill has written back all
            // that it held.
            BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            BusBillTestChecker.headCheck(woffBill);

            // 二次冲回单数据校验
            assertEquals("编号为：AP020_002_Case2_WriteWoffBillNo的暂估应收单冲回单标识有误", true, writeWoffBill.getBoolean("isadjust"));
            // The single-level write-backs in the other checks expect writeoffbusiness false, but
            // this bill, pushed from another write-back, expects true.
            assertEquals("编号为：AP020_002_Case2_WriteWoffBillNo的暂估应收单冲销业务标识有误", true, writeWoffBill.getBoolean("writeoffbusiness"));
            // Its values are positive, the opposite sign of the partial bill it reverses: 5, 50,
            // 50 and 10, 200, 200.
            BusBillTestChecker.entryCheckByWoff(writeWoffBill, BigDecimal.valueOf(5), BigDecimal.valueOf(50), BigDecimal.valueOf(50), 0);
            BusBillTestChecker.entryCheckByWoff(writeWoffBill, BigDecimal.valueOf(10), BigDecimal.valueOf(200), BigDecimal.valueOf(200), 1);
            BusBillTestChecker.headCheck(writeWoffBill);
            // Only this second write-back gets an ar_journal check in the audited branch; the
            // partial bill's journal is not checked here.
            BusBillTestChecker.busBillJournalCheck(writeWoffBill);
        }
    }

    /**
     * 全额冲回单校验
     *
     * @param busArBillId       暂估应收单id
     * @param woffBillId        冲回单id
     * @param isWoffBillUnAudit 冲回单已反审核
     */
    private void case1Check(long busArBillId, long woffBillId, boolean isWoffBillUnAudit) {

        // 全额冲回暂估应收单校验
        DynamicObject busArBill = BusinessDataServiceHelper.loadSingle(busArBillId, "ar_busbill");
        if (isWoffBillUnAudit) {

            // 冲回单不存在校验
            boolean exists = QueryServiceHelper.exists("ar_busbill", new QFilter[]{new QFilter("id", "=", woffBillId)});
            // The number in the message is the one testCase1 passed to pushBusArBill, and
            // busBillDeleteJournalCheck below looks up ar_journal by that same number.
            assertEquals("编号为：AP020_001_Case1_AllWoffBillNo 暂估应收单反审核自动删除失败", false, exists);

            // ar_journal冲回项删除校验
            BusBillTestChecker.busBillDeleteJournalCheck("AP020_001_Case1_AllWoffBillNo", false);

            // 暂估应收单冲回信息校验
            BusBillTestChecker.entryCheckByWoff(busArBill, BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(100), 0);
            // Entry values are back to quantity times price on the source: 10 at 10 gives 100 and
            // 20 at 20 gives 400.
            BusBillTestChecker.entryCheckByWoff(busArBill, BigDecimal.valueOf(20), BigDecimal.valueOf(400), BigDecimal.valueOf(400), 1);
        } else {
            // 暂估应收单冲回信息校验
            BusBillTestChecker.entryCheckByWoff(busArBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            BusBillTestChecker.entryCheckByWoff(busArBill, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 1);

            // 暂估应收单表头信息校验
            BusBillTestChecker.headCheck(busArBill);

            // 冲回单数据校验
            DynamicObject woffBill = BusinessDataServiceHelper.loadSingle(woffBillId, "ar_busbill");

            // 冲回单上的是否冲回标识true
            assertEquals("编号为：AP020_001_Case1_AllWoffBillNo的暂估应收单冲回单标识有误", true, woffBill.getBoolean("isadjust"));

            // 冲销业务标识false
            assertEquals("编号为：AP020_001_Case1_AllWoffBillNo的暂估应收单冲销业务标识有误", false, woffBill.getBoolean("writeoffbusiness"));

            // 冲回金额、冲回税额、冲回价税合计校验
            BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-10), BigDecimal.valueOf(-100), BigDecimal.valueOf(-100), 0);
            // Each entry of the full write-back is the negated source: -10, -100, -100 and -20,
            // -400, -400.
            BusBillTestChecker.entryCheckByWoff(woffBill, BigDecimal.valueOf(-20), BigDecimal.valueOf(-400), BigDecimal.valueOf(-400), 1);

            // 冲回单表头信息校验
            BusBillTestChecker.headCheck(woffBill);

            // ar_journal冲回项校验
            BusBillTestChecker.busBillJournalCheck(woffBill);
        }
    }

    /**
     * 删除单据
     */
    private void deleteBill( String billNo) {
        // Removes any bill with this number from ar_busbill, plus its rows in ar_journal; a number
        // that matches nothing changes neither.
        boolean exists = QueryServiceHelper.exists("ar_busbill",  new QFilter[]{new QFilter("billno", "=", billNo)});
        if(exists){
            // The delete uses DeleteServiceHelper with a bill-number filter, not the
            // executeOperation route the tests use at their end.
            DeleteServiceHelper.delete("ar_busbill", new QFilter[]{new QFilter("billno", "=", billNo)});
        }
        // ar_journal rows are removed whether or not a bill was found, so journal rows left
        // without a bill are also cleared.
        DeleteServiceHelper.delete("ar_journal", new QFilter[]{new QFilter("billno", "=", billNo)});
    }
}
