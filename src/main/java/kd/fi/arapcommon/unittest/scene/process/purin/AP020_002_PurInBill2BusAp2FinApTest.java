/*
 * Runs end-to-end scenarios that turn audited purchase bills into one audited ap_busbill and then
 * push it once or twice to ap_finapbill, checking what flows back at each step. Each test builds
 * im_purinbill data through PurInBillTestHelper and merges it with pushBusApBill. It then edits,
 * submits and audits the fin bills, and reloads bills to assert quantities, verify data, verify
 * records, header and journal data. The private checks take a flag of 1 or -1, so one set of
 * expected numbers serves both inbound and return bills. Each test unaudits its fin bills, asserts
 * the quantities roll back, and deletes every bill it created.
 */
package kd.fi.arapcommon.unittest.scene.process.purin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.PurInBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.entity.PurInBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.PurInBillTestHelper;

import org.junit.Test;

/**
 * The class has no fields; each test creates and removes its own bills, so no state carries
 * between tests. The fixed sleeps make one run of testCase1 or testCase2 take about three minutes.
 */
public class AP020_002_PurInBill2BusAp2FinApTest extends AbstractJUnitTestPlugIn {

    /**
     * 采购入库单合并下推暂估应付，分两次下推财务应付并审核，再逐个反审核
     */
    @TestMethod(1)
    @DisplayName("采购入库单-暂估应付-财务应付")
    @Test
    public void testCase1() throws InterruptedException {
        // The first purchase bill has two rows, quantity × price 10 × 10 and 20 × 20.
        BigDecimal[] qtys = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        BigDecimal[] prices = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};

        DynamicObject purInBill1 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, new PurInBillDataVO());
        long purInBill1Id = purInBill1.getLong("id");

        // The second bill has rows 15 × 15 and 30 × 30, so its full amounts are 225 and 900,
        // halved later to 112.5 and 450.
        qtys = new BigDecimal[] {BigDecimal.valueOf(15), BigDecimal.valueOf(30)};
        prices = new BigDecimal[] {BigDecimal.valueOf(15), BigDecimal.valueOf(30)};
        DynamicObject purInBill2 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, new PurInBillDataVO());
        long purInBill2Id = purInBill2.getLong("id");

        List<Long> purinBills = new ArrayList<>(2);
        purinBills.add(purInBill1.getLong("id"));
        purinBills.add(purInBill2.getLong("id"));
        // Both ids go to pushBusApBill in this order; the row checks later assume the merged bill
        // lists bill 1's two rows and then bill 2's two.
        DynamicObject busApBill = pushBusApBill(purinBills);

        //下推财务应付
        DynamicObject[] finApBills =
            BOTPHelper.push("ap_busbill", "ap_finapbill", "764222085420581888", busApBill);
        // Only the first pushed fin bill is used; the checks expect it to carry all four rows.
        DynamicObject finApBill1 = finApBills[0];
        long finApBill1Id = finApBill1.getLong("id");

        DynamicObjectCollection detailEntry = finApBill1.getDynamicObjectCollection("detailentry");
        List<BigDecimal> qtyList = new ArrayList<>(4);
        // Halves each row so the first fin bill takes half of everything: 10→5, 20→10, 15→7.5,
        // 30→15. Division by 2 always terminates, so BigDecimal.divide without a scale cannot
        // throw here.
        detailEntry.forEach(row -> qtyList.add(row.getBigDecimal("quantity").divide(BigDecimal.valueOf(2))));
        // The array is built in detail-row order, so each halved value goes back to the row it
        // came from.
        FinApBillTestHelper.modifyQty(finApBill1, qtyList.toArray(new BigDecimal[0]));

        //提交、审核财务应付
        BusBillTestHelper.executeOperation("submit", "ap_finapbill", new DynamicObject[] {finApBill1});
        // Submit passes the in-memory bill holding the edited quantities; audit then goes by id.
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[] {finApBill1Id});
        // Waits 30 seconds before the checks reload the bills, because they read the stored state
        // that the audit should have changed.
        Thread.sleep(30000L);

        // true selects the half-consumed expectations: 5 and 10 on bill 1, 7.5 and 15 on bill 2,
        // times 1 for inbound bills.
        finApBillAuditCheckByPur(purInBill1.getLong("id"), purInBill2.getLong("id"), true, BigDecimal.ONE);
        finApBillAuditCheckByFinAp(finApBill1Id, purInBill1Id, purInBill2Id, BigDecimal.ONE);

        //下推财务应付
        finApBills = BOTPHelper.push("ap_busbill", "ap_finapbill", "764222085420581888", busApBill);
        DynamicObject finApBill2 = finApBills[0];
        long finApBill2Id = finApBill2.getLong("id");

        BusBillTestHelper.executeOperation("submit", "ap_finapbill", new DynamicObject[] {finApBill2});
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[] {finApBill2Id});
        Thread.sleep(30000L);

        // false selects full consumption: 10, 20, 15 and 30 on the purchase rows once both fin
        // bills are audited.
        finApBillAuditCheckByPur(purInBill1.getLong("id"), purInBill2.getLong("id"), false, BigDecimal.ONE);
        finApBillAuditCheckByFinAp(finApBill2Id, purInBill1Id, purInBill2Id, BigDecimal.ONE);

        // An extra 60-second pause before the first unaudit, on top of the 30 seconds after the
        // second audit.
        Thread.sleep(60000L);
        //反审核财务应付
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[] {finApBill1Id});
        Thread.sleep(30000L);
        // Only the first fin bill is undone, so the purchase rows fall back to the half still held
        // by the second.
        finApBillUnAuditCheckByPur(purInBill1Id, purInBill2Id, true, BigDecimal.ONE);
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[] {finApBill2Id});
        Thread.sleep(30000L);
        // With both fin bills unaudited every purchase row is expected back at zero.
        finApBillUnAuditCheckByPur(purInBill1Id, purInBill2Id, false, BigDecimal.ONE);

        //删除财务应付暂估相关单据、采购入库单
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[] {finApBill1Id});
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[] {finApBill2Id});

        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[] {busApBill.getLong("id")});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[] {busApBill.getLong("id")});
        // Each audited bill is unaudited before its delete.
        BusBillTestHelper.executeOperation("unaudit", "im_purinbill", new Object[] {purInBill1Id});
        BusBillTestHelper.executeOperation("delete", "im_purinbill", new Object[] {purInBill1Id});
        BusBillTestHelper.executeOperation("unaudit", "im_purinbill", new Object[] {purInBill2Id});
        BusBillTestHelper.executeOperation("delete", "im_purinbill", new Object[] {purInBill2Id});
    }

    @TestMethod(2)
    @DisplayName("采购退库单-暂估应付-财务应付")
    @Test
    public void testCase2() throws InterruptedException {
        // One VO is shared by both return bills, so both get the same business type and inventory
        // scheme numbers.
        PurInBillDataVO purInBillDataVO = new PurInBillDataVO();
        purInBillDataVO.setBizTypeNumber("1101");
        purInBillDataVO.setInvSchemeNumber("1101");

        // Negative quantities with positive prices; the checks use flag -1, so halving -10 gives
        // -5 = 5 × -1.
        BigDecimal[] qtys = {BigDecimal.valueOf(-10), BigDecimal.valueOf(-20)};
        BigDecimal[] prices = {BigDecimal.valueOf(10), BigDecimal.valueOf(20)};
        DynamicObject purInBill1 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, purInBillDataVO);
        long purInBill1Id = purInBill1.getLong("id");

        qtys = new BigDecimal[] {BigDecimal.valueOf(-15), BigDecimal.valueOf(-30)};
        prices = new BigDecimal[] {BigDecimal.valueOf(15), BigDecimal.valueOf(30)};
        DynamicObject purInBill2 = PurInBillTestHelper.getAuditStatusPurinBill(qtys, prices, purInBillDataVO);
        long purInBill2Id = purInBill2.getLong("id");

        List<Long> purinBills = new ArrayList<>(2);
        purinBills.add(purInBill1.getLong("id"));
        purinBills.add(purInBill2.getLong("id"));
        DynamicObject busApBill = pushBusApBill(purinBills);

        //下推财务应付
        DynamicObject[] finApBills =
            BOTPHelper.push("ap_busbill", "ap_finapbill", "764222085420581888", busApBill);
        DynamicObject finApBill1 = finApBills[0];
        long finApBill1Id = finApBill1.getLong("id");

        DynamicObjectCollection detailEntry = finApBill1.getDynamicObjectCollection("detailentry");
        List<BigDecimal> qtyList = new ArrayList<>(4);
        detailEntry.forEach(row -> qtyList.add(row.getBigDecimal("quantity").divide(BigDecimal.valueOf(2))));
        FinApBillTestHelper.modifyQty(finApBill1, qtyList.toArray(new BigDecimal[0]));
        // Unlike testCase1, payproperty is set on the fin bill and the bill is saved before
        // submit, so the halved quantities and payproperty are stored first; submit and audit then
        // go by id.
        finApBill1.set("payproperty", BaseDataTestProvider.getPayProperty());

        //保存、提交、审核财务应付
        BusBillTestHelper.executeOperation("save", "ap_finapbill", new DynamicObject[] {finApBill1});
        BusBillTestHelper.executeOperation("submit", "ap_finapbill", new Object[] {finApBill1Id});
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[] {finApBill1Id});
        Thread.sleep(30000L);

        // Same expectations as the inbound case, mirrored by -1: -5 and -10 on bill 1, -7.5 and
        // -15 on bill 2.
        finApBillAuditCheckByPur(purInBill1.getLong("id"), purInBill2.getLong("id"), true, BigDecimal.valueOf(-1));
        finApBillAuditCheckByFinAp(finApBill1Id, purInBill1Id, purInBill2Id, BigDecimal.valueOf(-1));

        //下推财务应付
        finApBills = BOTPHelper.push("ap_busbill", "ap_finapbill", "764222085420581888", busApBill);
        DynamicObject finApBill2 = finApBills[0];
        long finApBill2Id = finApBill2.getLong("id");
        // The second fin bill also gets payproperty and a save before submit; its quantities are
        // left as pushed.
        finApBill2.set("payproperty", BaseDataTestProvider.getPayProperty());

        BusBillTestHelper.executeOperation("save", "ap_finapbill", new DynamicObject[] {finApBill2});
        BusBillTestHelper.executeOperation("submit", "ap_finapbill", new Object[] {finApBill2Id});
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[] {finApBill2Id});
        Thread.sleep(30000L);

        // After the second audit the full negative quantities -10, -20, -15 and -30 are expected
        // as consumed.
        finApBillAuditCheckByPur(purInBill1.getLong("id"), purInBill2.getLong("id"), false, BigDecimal.valueOf(-1));
        finApBillAuditCheckByFinAp(finApBill2Id, purInBill1Id, purInBill2Id, BigDecimal.valueOf(-1));

        Thread.sleep(60000L);
        //反审核财务应付
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[] {finApBill1Id});
        Thread.sleep(30000L);
        // The first unaudit leaves the second fin bill's negative halves in place; the second
        // unaudit below returns all rows to zero.
        finApBillUnAuditCheckByPur(purInBill1Id, purInBill2Id, true, BigDecimal.valueOf(-1));
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[] {finApBill2Id});
        Thread.sleep(30000L);
        finApBillUnAuditCheckByPur(purInBill1Id, purInBill2Id, false, BigDecimal.valueOf(-1));

        //删除财务应付暂估相关单据、采购入库单
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[] {finApBill1Id});
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[] {finApBill2Id});

        // The ap_busbill is unaudited and deleted only after both fin bills pushed from it are
        // gone.
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[] {busApBill.getLong("id")});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[] {busApBill.getLong("id")});
        BusBillTestHelper.executeOperation("unaudit", "im_purinbill", new Object[] {purInBill1Id});
        BusBillTestHelper.executeOperation("delete", "im_purinbill", new Object[] {purInBill1Id});
        BusBillTestHelper.executeOperation("unaudit", "im_purinbill", new Object[] {purInBill2Id});
        BusBillTestHelper.executeOperation("delete", "im_purinbill", new Object[] {purInBill2Id});
    }

    @TestMethod(3)
    @DisplayName("采购入库单-暂估应付-财务应付-异币别")
    @Test
    public void testCase3() throws InterruptedException {
        // Settles in USD at an exchange rate of 6.5 to exercise the differing-currency path.
        PurInBillDataVO purInBillDataVO = new PurInBillDataVO();
        purInBillDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
        purInBillDataVO.setExchangeRate(BigDecimal.valueOf(6.5));

        // A single row of quantity 10 at price 10, so the full amount is 100.
        DynamicObject purInBill =
            PurInBillTestHelper.getAuditStatusPurinBill(new BigDecimal[] {BigDecimal.valueOf(10)},
                new BigDecimal[] {BigDecimal.valueOf(10)}, purInBillDataVO);

        List<Long> purinBills = new ArrayList<>(1);
        purinBills.add(purInBill.getLong("id"));
        // pushBusApBill works the same with one id; the result is a one-row ap_busbill.
        DynamicObject busApBill = pushBusApBill(purinBills);

        //下推财务应付
        DynamicObject[] finApBills =
            BOTPHelper.push("ap_busbill", "ap_finapbill", "764222085420581888", busApBill);
        DynamicObject finApBill = finApBills[0];
        long finApBillId = finApBill.getLong("id");

        // With no quantity edit the fin bill takes the whole row, so this test needs only one
        // push.
        BusBillTestHelper.executeOperation("submit", "ap_finapbill", new DynamicObject[] {finApBill});
        BusBillTestHelper.executeOperation("audit", "ap_finapbill", new Object[] {finApBillId});
        Thread.sleep(30000L);

        // Reloads the purchase bill because the object created earlier does not show changes made
        // by the audit.
        purInBill = BusinessDataServiceHelper.loadSingle(purInBill.getLong("id"), "im_purinbill");
        // Expects the whole 10 consumed on row 0.
        PurInBillTestChecker.entryCheckByQty(purInBill, BigDecimal.valueOf(10), BigDecimal.valueOf(10), 0);

        //应付单核算对象以及金额单据行取值检查
        finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        DynamicObjectCollection rows = finApBill.getDynamicObjectCollection("detailentry");
        FinApBillTestChecker.validateApFinHead(finApBill);
        // Expects 10 and 100 (10 × 10) in the first and third value positions, zero in the others.
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(0), BigDecimal.valueOf(10), BigDecimal.ZERO,
            BigDecimal.valueOf(100), BigDecimal.ZERO);
        //校验应付单表头字段
        FinApBillTestChecker.validateApFinHead(finApBill);
        //校验应付单凭证分录数据
        FinApBillTestChecker.validateApFinJournalData(finApBill);

        Thread.sleep(60000L);
        //反审核财务应付
        BusBillTestHelper.executeOperation("unaudit", "ap_finapbill", new Object[] {finApBillId});
        Thread.sleep(30000L);
        purInBill = BusinessDataServiceHelper.loadSingle(purInBill.getLong("id"), "im_purinbill");
        // After unaudit the single purchase row must return to zero.
        PurInBillTestChecker.entryCheckByQty(purInBill, BigDecimal.ZERO, BigDecimal.ZERO, 0);

        //删除财务应付暂估相关单据、采购入库单
        BusBillTestHelper.executeOperation("delete", "ap_finapbill", new Object[] {finApBillId});

        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[] {busApBill.getLong("id")});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[] {busApBill.getLong("id")});
        // Uses the id from the reloaded purchase bill, which is the same bill created at the
        // start.
        BusBillTestHelper.executeOperation("unaudit", "im_purinbill", new Object[] {purInBill.getLong("id")});
        BusBillTestHelper.executeOperation("delete", "im_purinbill", new Object[] {purInBill.getLong("id")});
    }

    /**
     * 反审核后采购入库单可用数量等字段的检查
     */
    private void finApBillUnAuditCheckByPur(long purInBill1Id, long purInBillId2, boolean isFirstUnAudit,
        BigDecimal flag) {
        // Reloads both bills so the checks see the state stored after the unaudit, not objects
        // held by the caller.
        DynamicObject purInBill1 = BusinessDataServiceHelper.loadSingle(purInBill1Id, "im_purinbill");
        DynamicObject purInBill2 = BusinessDataServiceHelper.loadSingle(purInBillId2, "im_purinbill");

        // true means only the first fin bill is undone while the second still holds its half, so
        // the rows read 5, 10, 7.5, 15 times flag. false means both are undone, and every row is
        // zero whatever the flag.
        if (isFirstUnAudit) {
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(5).multiply(flag),
                BigDecimal.valueOf(5).multiply(flag), 0);
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(10).multiply(flag),
                BigDecimal.valueOf(10).multiply(flag), 1);
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(7.5).multiply(flag),
                BigDecimal.valueOf(7.5).multiply(flag), 0);
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(15).multiply(flag),
                BigDecimal.valueOf(15).multiply(flag), 1);
        } else {
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.ZERO, BigDecimal.ZERO, 1);
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 0);
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.ZERO, BigDecimal.ZERO, 1);
        }
    }

    /**
     * 审核时采购入库单可用数量等字段的检查
     */
    private void finApBillAuditCheckByPur(long purInBill1Id, long purInBillId2, boolean isFirstPush,
        BigDecimal flag) {
        // Each call reloads both purchase bills so it sees the latest stored quantities.
        DynamicObject purInBill1 = BusinessDataServiceHelper.loadSingle(purInBill1Id, "im_purinbill");
        DynamicObject purInBill2 = BusinessDataServiceHelper.loadSingle(purInBillId2, "im_purinbill");

        // true follows the first audit, where half of each row is consumed. false follows the
        // second, with full quantities 10, 20, 15 and 30, each multiplied by flag (1 or -1).
        if (isFirstPush) {
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(5).multiply(flag),
                BigDecimal.valueOf(5).multiply(flag), 0);
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(10).multiply(flag),
                BigDecimal.valueOf(10).multiply(flag), 1);
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(7.5).multiply(flag),
                BigDecimal.valueOf(7.5).multiply(flag), 0);
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(15).multiply(flag),
                BigDecimal.valueOf(15).multiply(flag), 1);
        } else {
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(10).multiply(flag),
                BigDecimal.valueOf(10).multiply(flag), 0);
            PurInBillTestChecker.entryCheckByQty(purInBill1, BigDecimal.valueOf(20).multiply(flag),
                BigDecimal.valueOf(20).multiply(flag), 1);
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(15).multiply(flag),
                BigDecimal.valueOf(15).multiply(flag), 0);
            PurInBillTestChecker.entryCheckByQty(purInBill2, BigDecimal.valueOf(30).multiply(flag),
                BigDecimal.valueOf(30).multiply(flag), 1);
        }

    }

    /**
     * 检查财务应付单各分录的核销数据、核销记录、表头及凭证分录数据
     */
    private void finApBillAuditCheckByFinAp(long finApBillId, long purInBill1Id, long purInBill2Id, BigDecimal flag) {
        //应付单核算对象以及金额单据行取值检查
        DynamicObject finApBill = BusinessDataServiceHelper.loadSingle(finApBillId, "ap_finapbill");
        // The row indexes assume four detail rows in bill 1, bill 2 order; fewer rows would make
        // rows.get throw.
        DynamicObjectCollection rows = finApBill.getDynamicObjectCollection("detailentry");
        // Amounts are quantity × price: 5×10=50, 10×20=200, 7.5×15=112.5, 15×30=450. Flag -1 turns
        // them into the return values, e.g. -5 × 10 = -50.
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(0), BigDecimal.valueOf(5).multiply(flag),
            BigDecimal.ZERO, BigDecimal.valueOf(50).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(1), BigDecimal.valueOf(10).multiply(flag),
            BigDecimal.ZERO, BigDecimal.valueOf(200).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(2), BigDecimal.valueOf(7.5).multiply(flag),
            BigDecimal.ZERO, BigDecimal.valueOf(112.5).multiply(flag), BigDecimal.ZERO);
        FinApBillTestChecker.validateApFinDetailVerifyData(rows.get(3), BigDecimal.valueOf(15).multiply(flag),
            BigDecimal.ZERO, BigDecimal.valueOf(450).multiply(flag), BigDecimal.ZERO);

        //应付核销记录数据检查
        FinApBillTestChecker.validateApFinVerifyRecordData(purInBill1Id, finApBillId);
        FinApBillTestChecker.validateApFinVerifyRecordData(purInBill2Id, finApBillId);

        //校验应付单表头字段
        FinApBillTestChecker.validateApFinHead(finApBill);
        //校验应付单凭证分录数据
        FinApBillTestChecker.validateApFinJournalData(finApBill);
    }

    /**
     * 下推暂估应付单
     */
    private DynamicObject pushBusApBill(List<Long> purinBills) {
        // Pushes all ids in one call and keeps only the first result, so the listed purchase bills
        // are expected to merge into a single ap_busbill.
        List<DynamicObject> busApBills =
            BOTPHelper.push("im_purinbill", "ap_busbill", "727233134134847488", purinBills);

        DynamicObject busApBill = busApBills.get(0);
        // Saves first so the bill is stored under an id that can be reloaded.
        BusBillTestHelper.executeOperation("save", "ap_busbill", new DynamicObject[] {busApBill});

        busApBill = BusinessDataServiceHelper.loadSingle(busApBill.getLong("id"), "ap_busbill");
        // payproperty is written straight to storage with SaveServiceHelper.update rather than
        // through a save operation, and it must be in place before submit.
        busApBill.set("payproperty", BaseDataTestProvider.getPayProperty());
        SaveServiceHelper.update(new DynamicObject[] {busApBill});

        BusBillTestHelper.executeOperation("submit", "ap_busbill", new Object[] {busApBill.getLong("id")});
        BusBillTestHelper.executeOperation("audit", "ap_busbill", new Object[] {busApBill.getLong("id")});

        // Reloads after audit so callers get the audited, stored state; the later pushes to
        // ap_finapbill use this object.
        busApBill = BusinessDataServiceHelper.loadSingle(busApBill.getLong("id"), "ap_busbill");
        return busApBill;
    }

}
