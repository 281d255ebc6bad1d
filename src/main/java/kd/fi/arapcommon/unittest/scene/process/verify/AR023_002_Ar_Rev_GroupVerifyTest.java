/*
 * Runs automatic verification between a receivable bill (ar_finarbill) and a revenue confirmation
 * bill (ar_revcfmbill), once on a quantity basis and once on an amount basis. The entries of the
 * two bills share a core bill number and a group number. initData turns off parameter ar_005 for
 * the test org and enables two rows of t_msmod_schemeset; it must run before the cases, because
 * they use the org it loads. testCase clears earlier data with deleteBill, then builds and audits
 * each bill, pausing 20 seconds after each audit. It then reads the ar_revcrm_verifyrecord rows
 * that link the two bills and checks the per-entry figures on both bills with the shared checkers.
 * Bill numbers are fixed for each case, so reruns depend on that cleanup step.
 */
package kd.fi.arapcommon.unittest.scene.process.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.RevCfmBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.RecCfmBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.RecCfmBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.RecCfmBillDataVO;

import org.junit.Test;

public class AR023_002_Ar_Rev_GroupVerifyTest extends AbstractJUnitTestPlugIn {

    /**
     * Milliseconds waited after each audit (20 000 = 20 s), so every testCase run takes at least
     * 40 seconds.
     */
    private static final long sleepTime = 20 * 1000;
    /**
     * Test org loaded by initData and null until then; testCase sets it as the org of both bills.
     */
    DynamicObject org;

    @Override
    public void initData() {
        super.initData();

        org = BaseDataTestProvider.getDetailInitOrg();

        // 关闭参数 ar_005 并校验其已关闭
        Map<String, Object> params = new HashMap<>(16);
        params.put("ar_005", false);
        // Writes the parameter for the org's id and reads it back straight away, so the assertion
        // below checks the stored value rather than the map; the Boolean cast fails if the read
        // returns null.
        SystemParameterHelper.setSystemParameter(true, org.getLong("id"), params);
        Object ar_005 = SystemParameterHelper.getARAppParameter(org.getLong("id"), "ar_005");
        assertTrue(org.getLocaleString("name") + " 应收收入同时确认开启，不符合成组和核心单据核销方案",
                !((Boolean) ar_005));

        // Each Object[] in the list is one execution of this statement, so both rows with these
        // fid values get fenable = 1 in one batch on the "scm" route; running it again leaves them
        // enabled.
        String sql = "update t_msmod_schemeset set fenable =1 where fid=?;";
        List<Object[]> paramsList = new ArrayList<>(2);
        paramsList.add((new Object[]{1566728852539979776L}));
        paramsList.add((new Object[]{1569657529678431232L}));
        DB.executeBatch(DBRoute.of("scm"), sql, paramsList);
    }

    /**
     * Runs the same setup as a case of its own, so org and the scheme settings are in place for
     * the cases that call testCase.
     */
    @TestMethod(1)
    @DisplayName("initData")
    @Test
    public void testCase1() {
        initData();
    }

    @TestMethod(2)
    @DisplayName("应收收入核销（数量基准-按成组）")
    @Test
    public void testCase2() throws InterruptedException {

        // Quantity basis: passing false gives every entry the same price and a quantity that grows
        // with its position, and turns on the adjustment-bill check in step 5.
        testCase("AR023_002_Ar_Rev_GroupVerify_Case2_finAr", "AR023_002_Ar_Rev_GroupVerify_Case2_revCfm",
                "Ar_Rev_Corebill2", "Ar_Rev_Group2", false);
    }

    @TestMethod(3)
    @DisplayName("应收收入核销（金额基准-按成组）")
    @Test
    public void testCase3() throws InterruptedException {

        // Amount basis: passing true gives every entry quantity 1 and a price that grows with its
        // position, and gives both bills the amount-benchmark property.
        testCase("AR023_002_Ar_Rev_GroupVerify_Case3_finAr", "AR023_002_Ar_Rev_GroupVerify_Case3_revCfm",
                "Ar_Rev_Corebill3", "Ar_Rev_Group3", true);
    }

    /**
     * The corebillno and groupnumber arguments link the entries of the two bills, and
     * isAmtBenchMark chooses the prices, quantities, payproperty and expected values. The AR bill
     * is built and audited before the revenue bill, and all assertions run only after both audits.
     */
    private void testCase(String finArNo, String recCfmNo, String corebillno, String groupnumber,
        boolean isAmtBenchMark) throws InterruptedException {

        // 0. 删除已有的测试数据
        deleteBill("ar_finarbill", new String[]{finArNo});
        // Both numbers are passed here, so a revenue confirmation bill numbered like either test
        // bill is removed. Verification records whose assbillno matches either number go with it.
        deleteBill("ar_revcfmbill", new String[]{finArNo, recCfmNo});

        long currencyId = BaseDataTestProvider.getCurrencyUSD().getLong("id");
        // Loaded on every run but used only when isAmtBenchMark is true.
        DynamicObject payproperty = BaseDataTestProvider.getRecPropertyAmtBenchmark();

        // 1. 创建应收单
        List<FinArBillDataDetailVO> mainEntryList = new ArrayList<>(8);
        // Entries 1–4 carry the core bill number and entries 3–5 the group number. Entry 1 has no
        // core entry seq, entries 4 and 5 add group seq "8" and "10", and entry 5 has no core bill
        // number. The revenue bill below repeats this layout exactly.
        FinArBillDataDetailVO detailVO1 = FinArBillDataDetailVO.New()
                .setSeq(1)
                .setCorebillno(corebillno);
        mainEntryList.add(detailVO1);

        FinArBillDataDetailVO detailVO2 = FinArBillDataDetailVO.New()
                .setSeq(2)
                .setCorebillno(corebillno)
                .setCorebillentryseq(2L);
        mainEntryList.add(detailVO2);

        FinArBillDataDetailVO detailVO3 = FinArBillDataDetailVO.New()
                .setSeq(3)
                .setCorebillno(corebillno)
                .setCorebillentryseq(3L)
                .setGroupnumber(groupnumber);
        mainEntryList.add(detailVO3);

        FinArBillDataDetailVO detailVO4 = FinArBillDataDetailVO.New()
                .setSeq(4)
                .setCorebillno(corebillno)
                .setCorebillentryseq(4L)
                .setGroupnumber(groupnumber)
                .setGroupseq("8");
        mainEntryList.add(detailVO4);

        FinArBillDataDetailVO detailVO5 = FinArBillDataDetailVO.New()
                .setSeq(5)
                .setGroupnumber(groupnumber)
                .setGroupseq("10");
        mainEntryList.add(detailVO5);

        // 设置分录单价和数量
        for (int i = 0; i < mainEntryList.size(); i++) {
            FinArBillDataDetailVO detailVO = mainEntryList.get(i);
            BigDecimal seq = BigDecimal.valueOf(i + 1);
            if (isAmtBenchMark) {
                detailVO.setPrice(BigDecimal.valueOf(1000).multiply(seq)).setQuantity(BigDecimal.ONE);
            } else {
                detailVO.setPrice(BigDecimal.valueOf(90)).setQuantity(BigDecimal.valueOf(10).multiply(seq));
            }
        }

        FinArBillDataVO finInfo = FinArBillDataVO.New()
                .setCurrency(currencyId)
                .setExchangerate(new BigDecimal(2))
                .setBillNo(finArNo)
                .setOrg(org)
                .setBillStatus("B");
        // Only the amount-basis case sets the receivable property; the quantity case leaves the
        // builder's default.
        if (isAmtBenchMark) {
            finInfo.setPayproperty(payproperty);
        }
        DynamicObject finArBill = FinArBillTestDataProvider.buildByPriceAndQuantity(finInfo, mainEntryList);

        // Only the id is kept, because step 6 reloads the bill after audit and verification have
        // changed it.
        long finArBillId = finArBill.getLong("id");

        // 2. 审核应收单
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Object[]{finArBillId},
                OperateOption.create());

        // The pause gives work started by the audit time to finish before the next bill is
        // created; shortening it can let later steps run before the AR bill is ready.
        Thread.sleep(sleepTime);

        // 3. 创建收入确认单
        List<RecCfmBillDataDetailVO> asstEntryList = new ArrayList<>(8);
        RecCfmBillDataDetailVO recDetailVO1 = RecCfmBillDataDetailVO.New()
                .setSeq(1)
                .setCorebillno(corebillno);
        asstEntryList.add(recDetailVO1);

        RecCfmBillDataDetailVO recDetailVO2 = RecCfmBillDataDetailVO.New()
                .setSeq(2)
                .setCorebillno(corebillno)
                .setCorebillentryseq(2L);
        asstEntryList.add(recDetailVO2);

        RecCfmBillDataDetailVO recDetailVO3 = RecCfmBillDataDetailVO.New()
                .setSeq(3)
                .setCorebillno(corebillno)
                .setCorebillentryseq(3L)
                .setGroupnumber(groupnumber);
        asstEntryList.add(recDetailVO3);

        RecCfmBillDataDetailVO recDetailVO4 = RecCfmBillDataDetailVO.New()
                .setSeq(4)
                .setCorebillno(corebillno)
                .setCorebillentryseq(4L)
                .setGroupnumber(groupnumber)
                .setGroupseq("8");
        asstEntryList.add(recDetailVO4);

        RecCfmBillDataDetailVO recDetailVO5 = RecCfmBillDataDetailVO.New()
                .setSeq(5)
                .setGroupnumber(groupnumber)
                .setGroupseq("10");
        asstEntryList.add(recDetailVO5);

        // 设置分录单价和数量
        for (int i = 0; i < asstEntryList.size(); i++) {
            RecCfmBillDataDetailVO recDetailVO = asstEntryList.get(i);
            BigDecimal seq = BigDecimal.valueOf(i + 1);
            if (isAmtBenchMark) {
                recDetailVO.setPrice(BigDecimal.valueOf(1000).multiply(seq)).setQuantity(BigDecimal.ONE);
            } else {
                // The price here is 100 against 90 on the AR bill, so in the quantity case
                // quantities match entry for entry but amounts differ. For example, entry 2 is 20
                // × 100 = 2000 here and 20 × 90 = 1800 on the AR bill. In the amount case both
                // bills use the same prices.
                recDetailVO.setPrice(BigDecimal.valueOf(10 * 10)).setQuantity(BigDecimal.valueOf(10).multiply(seq));
            }
        }

        RecCfmBillDataVO recInfo = RecCfmBillDataVO.New()
                .setCurrency(currencyId)
                .setExchangerate(new BigDecimal(2))
                .setBillNo(recCfmNo)
                .setOrg(org)
                .setBillStatus("B");
        if (isAmtBenchMark) {
            recInfo.setPayproperty(payproperty);
        }
        DynamicObject revCfmBill = RecCfmBillTestDataProvider.buildByPriceAndQuantity(recInfo, asstEntryList);
        long revCfmBillId = revCfmBill.getLong("id");

        // 4. 审核收入确认单
        OperationServiceHelper.executeOperate("audit", "ar_revcfmbill", new Object[]{revCfmBillId},
                OperateOption.create());

        // Waits again so the verification records exist before step 5 queries them.
        Thread.sleep(sleepTime);

        // 5. 检查 - 核销记录信息
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord",
                "id,revbillid",
                new QFilter[] {new QFilter("entry.billid", "=", finArBillId),
                        new QFilter("entry.assbillid", "=", revCfmBillId)});

        // Asserts the array is not empty by comparing the boolean "no records" with false.
        assertEquals("未生成应收收入核销记录",
                records.length == 0, false);
        // Only the quantity case checks adjustment bills. Every entry's revbillid across all
        // records is gathered into a set, which drops duplicates, and at least one ar_revcfmbill
        // with one of those ids must exist.
        if(!isAmtBenchMark) {
            Set<Long> revAdjustBillIds = Arrays.stream(records).map(record -> record.getDynamicObjectCollection("entry"))
                    .flatMap(Collection::stream).map(entry -> entry.getLong("revbillid"))
                    .collect(Collectors.toSet());
            DynamicObject[] revAdjustBills = BusinessDataServiceHelper.load("ar_revcfmbill",
                    "fbillno,billstatus", new QFilter[]{new QFilter("id", "in", revAdjustBillIds)});
            assertEquals("未生成收入确认调整单,请检查", revAdjustBills.length == 0, false);
        }

        // 6. 检查 - 应收单
        finArBill = BusinessDataServiceHelper.loadSingle(finArBillId, "ar_finarbill");
        if (isAmtBenchMark) {
            // The expected amounts show that the last argument is a zero-based entry index: index
            // 1 is entry seq 2, whose amount is 2 × 1000 = 2000. Indexes 1–3 expect the entry
            // fully verified with nothing open. Index 4 (entry 5, group seq "10", no core bill
            // number) expects quantity 1 and 5000 still open. Entry seq 1 is not checked.
            FinArBillTestChecker.entryCheckByArRevVerify(finArBill,
                    BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(2000), BigDecimal.valueOf(0), 1);
            FinArBillTestChecker.entryCheckByArRevVerify(finArBill,
                    BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(3000), BigDecimal.valueOf(0), 2);
            FinArBillTestChecker.entryCheckByArRevVerify(finArBill,
                    BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(4000), BigDecimal.valueOf(0), 3);
            FinArBillTestChecker.entryCheckByArRevVerify(finArBill,
                    BigDecimal.valueOf(0), BigDecimal.valueOf(1),
                    BigDecimal.valueOf(0), BigDecimal.valueOf(1),
                    BigDecimal.valueOf(0), BigDecimal.valueOf(5000), 4);
        } else {
            // Quantity case on the AR bill at price 90: index 1 is 20 × 90 = 1800, index 2 is 30 ×
            // 90 = 2700 and index 3 is 40 × 90 = 3600, all verified; index 4 keeps 50 and 4500
            // open.
            FinArBillTestChecker.entryCheckByArRevVerify(finArBill,
                    BigDecimal.valueOf(20), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(20), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(1800), BigDecimal.valueOf(0), 1);
            FinArBillTestChecker.entryCheckByArRevVerify(finArBill,
                    BigDecimal.valueOf(30), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(30), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(2700), BigDecimal.valueOf(0), 2);
            FinArBillTestChecker.entryCheckByArRevVerify(finArBill,
                    BigDecimal.valueOf(40), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(40), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(3600), BigDecimal.valueOf(0), 3);
            FinArBillTestChecker.entryCheckByArRevVerify(finArBill,
                    BigDecimal.valueOf(0), BigDecimal.valueOf(50),
                    BigDecimal.valueOf(0), BigDecimal.valueOf(50),
                    BigDecimal.valueOf(0), BigDecimal.valueOf(4500), 4);
        }

        // 7. 检查 - 收入确认单
        revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId,
                "ar_revcfmbill");
        if (isAmtBenchMark) {
            // Same pattern as the AR bill with identical figures, because both bills use the same
            // prices in the amount case.
            RevCfmBillTestChecker.entryCheckByArRevVerify(revCfmBill,
                    BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(2000), BigDecimal.valueOf(0), 1);
            RevCfmBillTestChecker.entryCheckByArRevVerify(revCfmBill,
                    BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(3000), BigDecimal.valueOf(0), 2);
            RevCfmBillTestChecker.entryCheckByArRevVerify(revCfmBill,
                    BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(4000), BigDecimal.valueOf(0), 3);
            RevCfmBillTestChecker.entryCheckByArRevVerify(revCfmBill,
                    BigDecimal.valueOf(0), BigDecimal.valueOf(1),
                    BigDecimal.valueOf(0), BigDecimal.valueOf(1),
                    BigDecimal.valueOf(0), BigDecimal.valueOf(5000), 4);
        } else {
            // At price 100 the verified amounts are 2000, 3000 and 4000, against 1800, 2700 and
            // 3600 on the AR bill, while the quantities match; entry 5 keeps 50 and 5000 open.
            RevCfmBillTestChecker.entryCheckByArRevVerify(revCfmBill,
                    BigDecimal.valueOf(20), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(20), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(2000), BigDecimal.valueOf(0), 1);
            RevCfmBillTestChecker.entryCheckByArRevVerify(revCfmBill,
                    BigDecimal.valueOf(30), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(30), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(3000), BigDecimal.valueOf(0), 2);
            RevCfmBillTestChecker.entryCheckByArRevVerify(revCfmBill,
                    BigDecimal.valueOf(40), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(40), BigDecimal.valueOf(0),
                    BigDecimal.valueOf(4000), BigDecimal.valueOf(0), 3);
            RevCfmBillTestChecker.entryCheckByArRevVerify(revCfmBill,
                    BigDecimal.valueOf(0), BigDecimal.valueOf(50),
                    BigDecimal.valueOf(0), BigDecimal.valueOf(50),
                    BigDecimal.valueOf(0), BigDecimal.valueOf(5000), 4);
        }
    }

    /**
     * Deletes the bills of entityKey whose billno is in billNos, then the verification records
     * that point at those numbers, so a rerun starts without earlier links.
     */
    private void deleteBill(String entityKey, String[] billNos) {
        DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("billno", "in", billNos)});

        // AR bills appear in verification record entries as billno and any other entity as
        // assbillno, so the entity key decides which column is filtered.
        String verifyrecordKey = "ar_finarbill".equals(entityKey) ? "entry.billno" : "entry.assbillno";
        DeleteServiceHelper.delete("ar_revcrm_verifyrecord",
                new QFilter[]{new QFilter(verifyrecordKey, "in", billNos)});
    }
}
