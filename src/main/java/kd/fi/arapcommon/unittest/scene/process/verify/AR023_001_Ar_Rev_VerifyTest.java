/*
 * Integration tests for receivable-to-revenue verification, run against live bills. Each case gets
 * a financial receivable bill and a revenue confirmation bill into the audited state. After
 * waiting, it checks that one verification record in ar_revcrm_verifyrecord links the two bills by
 * id, and that each bill's verified and unverified quantities and amounts moved as expected. Cases
 * 1 and 2 push both bills from one business receivable bill, then reverse the pairing by
 * unauditing one side. Cases 3 and 4 build the two bills directly with the same core bill number
 * and entry sequence, then reverse one side with a write-off push and check the reversal records
 * and restored balances. The framework calls initData before the cases; each case calls deleteBill
 * first, so reruns start from the same fixed bill numbers.
 */
package kd.fi.arapcommon.unittest.scene.process.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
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
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;

import org.junit.Test;

/**
 * 应收收入核销记录
 */
public class AR023_001_Ar_Rev_VerifyTest extends AbstractJUnitTestPlugIn {

    /**
     * Pause in milliseconds (15 seconds) used after every state change before results are read
     * back. Case 1 pauses three times, about 45 seconds, and cases 3 and 4 pause four times each,
     * about 60 seconds. Lowering it shortens the run, but the checks then read whatever state
     * exists when the pause ends.
     */
    private static final long sleepTime = 15000L;

    /**
     * 设置应收系统参数 ar_005 并启用 scm 库中的两条方案配置
     */
    @Override
    public void initData() {
        // The base plug-in setup runs first, so the parameter and scheme changes below are applied
        // on top of it rather than overwritten by it.
        super.initData();
        // The same initial org is used by cases 3 and 4 to build their bills, so the parameter set
        // here is set for the org those bills belong to.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        Map<String, Object> params = new HashMap<>(16);
        params.put("ar_005", 0);
        // The map holds only ar_005, passed with the org's id; the meaning of the value 0 is
        // defined where the parameter is read, not in this class.
        SystemParameterHelper.setSystemParameter(true, org.getLong("id"), params);

        // Both updates only set fenable to 1 on two fixed rows, so running initData again leaves
        // the same state.
        String sql1 = "update t_msmod_schemeset set fenable =1 where fid=1566728852539979776";
        String sql2 = "update t_msmod_schemeset set fenable =1 where fid=1569657529678431232";
        // The statements go through the scm route, not the default one, because the scheme table
        // is updated on the scm route.
        DB.execute(DBRoute.of("scm"), sql1);
        DB.execute(DBRoute.of("scm"), sql2);
    }


    /**
     * 用例1：应收收入核销-数量基准-同源核销
     */
    @TestMethod(1)
    @DisplayName("应收收入核销-数量基准-同源核销")
    @Test
    public void testCase1() throws InterruptedException {
        // A fixed bill number lets deleteBill remove the previous run's business bill before a new
        // one with the same number is created.
        String busArBillNo1 = "Ar_Rev_Verify_Case1_busAr";
        this.deleteBill(busArBillNo1, "ar_busbill");
        //生成一条单价100，数量10的业务应收单，并下推一条财务应收单，审核
        BigDecimal[] qtys = {BigDecimal.valueOf(10)};
        BigDecimal[] prices = {BigDecimal.valueOf(100)};
        // Builds and audits a business receivable bill with one line, quantity 10 at price 100
        // (amount 1000). Case 2 differs here only by passing true as the first flag and using
        // quantity 1.
        DynamicObject busArBill = BusBillTestHelper.getAuditBusArBill(busArBillNo1, false, false, qtys, prices);
        long busArBillId1 = busArBill.getLong("id");
        // Converts the audited business bill into a financial receivable bill. get(0) assumes the
        // push returns at least one bill.
        List<DynamicObject> finArBills = BOTPHelper.push("ar_busbill", "ar_finarbill", Collections.singletonList(busArBillId1));
        DynamicObject finArBill = finArBills.get(0);
        long finArBillId = finArBill.getLong("id");
        // The pushed bill is saved as an object, then submitted and audited by id. Each step's
        // result is asserted, so a failed step stops the case before any verification check runs.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "ar_finarbill", new DynamicObject[]{finArBill}, OperateOption.create());
        OperationHelper.assertResult(operationResult);
        operationResult = OperationServiceHelper.executeOperate("submit", "ar_finarbill", new Object[]{finArBillId}, OperateOption.create());
        OperationHelper.assertResult(operationResult);
        operationResult = OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Object[]{finArBillId}, OperateOption.create());
        OperationHelper.assertResult(operationResult);
        // Waits after auditing the financial bill and before the revenue bill is pushed from the
        // same business bill.
        Thread.sleep(AR023_001_Ar_Rev_VerifyTest.sleepTime);

        //并根据业务应收单生成一条收入确认单，单价100，数量10，审核
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_busbill", "ar_revcfmbill", Collections.singletonList(busArBillId1));
        // Pushing from the same business bill gives both target bills a shared source, which is
        // the same-source pairing this case tests.
        DynamicObject revCfmBill = revCfmBills.get(0);
        long revCfmBillId = revCfmBill.getLong("id");
        operationResult = OperationServiceHelper.executeOperate("save", "ar_revcfmbill", new DynamicObject[]{revCfmBill}, OperateOption.create());
        OperationHelper.assertResult(operationResult);
        operationResult = OperationServiceHelper.executeOperate("submit", "ar_revcfmbill", new Object[]{revCfmBillId}, OperateOption.create());
        OperationHelper.assertResult(operationResult);
        operationResult = OperationServiceHelper.executeOperate("audit", "ar_revcfmbill", new Object[]{revCfmBillId}, OperateOption.create());
        OperationHelper.assertResult(operationResult);
        // Waits after the second audit so the verification record and the updated bill fields can
        // be read.
        Thread.sleep(AR023_001_Ar_Rev_VerifyTest.sleepTime);

        //校验结果
        //1.存在同源的应收核销收入记录
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord", "id"
                , new QFilter[]{new QFilter("entry.billid", "=", finArBillId), new QFilter("entry.assbillid", "=", revCfmBillId)});
        // The record is found by both ids inside its entries, and exactly one must exist; a
        // duplicate record fails the check as surely as a missing one.
        assertEquals("未生成应收收入核销记录", true, records.length == 1);

        //2.财务应收单已核销数量10.00、未核销数量0.00、已核销金额1000.00、未核销金额0.00
        finArBill = BusinessDataServiceHelper.loadSingle(finArBillId, "ar_finarbill");
        // The expected amounts follow from price times quantity: 10 × 100 = 1000 fully verified
        // and 0 left open. The trailing 0 is the same in every checker call in this class.
        FinArBillTestChecker.entryCheckByArRevVerify(finArBill, BigDecimal.valueOf(10), BigDecimal.valueOf(0),
                BigDecimal.valueOf(10), BigDecimal.valueOf(0),
                BigDecimal.valueOf(1000), BigDecimal.valueOf(0), 0);

        //3.审核后：业务核销数量10.00、已核销数量10.00、未核销数量0.00、已核销金额1000.00、未核销金额0.00
        revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");
        // The revenue bill is expected to carry the same figures as the financial bill because
        // both were pushed from the same 10 × 100 business line.
        RevCfmBillTestChecker.entryCheckByArRevVerify(revCfmBill, BigDecimal.valueOf(10), BigDecimal.valueOf(0),
                BigDecimal.valueOf(10), BigDecimal.valueOf(0),
                BigDecimal.valueOf(1000), BigDecimal.valueOf(0), 0);


        //反审核财务应收单，校验结果
        operationResult = OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", new Object[]{finArBillId}, OperateOption.create());
        OperationHelper.assertResult(operationResult);
        Thread.sleep(AR023_001_Ar_Rev_VerifyTest.sleepTime);
        //财务应收单已核销数量0.00、未核销数量10.00、已核销金额0.00、未核销金额1000.00
        finArBill = BusinessDataServiceHelper.loadSingle(finArBillId, "ar_finarbill");
        // After the reversal, 10 units and 1000 in amount are back in the unverified columns, and
        // the verified columns are 0.
        FinArBillTestChecker.entryCheckByArRevVerify(finArBill, BigDecimal.valueOf(0), BigDecimal.valueOf(10),
                BigDecimal.valueOf(0), BigDecimal.valueOf(10),
                BigDecimal.valueOf(0), BigDecimal.valueOf(1000), 0);

        //已核销数量0.00、未核销数量10.00、已核销金额0.00、未核销金额1000.00
        revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");
        // The revenue bill is reloaded rather than reused, because its verification fields change
        // on the stored bill, not on the object loaded earlier.
        RevCfmBillTestChecker.entryCheckByArRevVerify(revCfmBill, BigDecimal.valueOf(0), BigDecimal.valueOf(10),
                BigDecimal.valueOf(0), BigDecimal.valueOf(10),
                BigDecimal.valueOf(0), BigDecimal.valueOf(1000), 0);
    }

    /**
     * 用例2：应收收入核销-金额基准-同源核销
     */
    @TestMethod(2)
    @DisplayName("应收收入核销-金额基准-同源核销")
    @Test
    public void testCase2() throws InterruptedException {
        // Bill number differs from case 1, so the two cases can run in either order without
        // deleting each other's data.
        String busArBillNo1 = "Ar_Rev_Verify_Case2_busAr";
        this.deleteBill(busArBillNo1, "ar_busbill");
        //生成一条单价100，数量1的业务应收单，并下推一条财务应收单，审核
        BigDecimal[] qtys = {BigDecimal.valueOf(1)};
        BigDecimal[] prices = {BigDecimal.valueOf(100)};
        // One line at quantity 1 and price 100 gives an amount of 100, the figure checked in every
        // amount comparison below.
        DynamicObject busArBill = BusBillTestHelper.getAuditBusArBill(busArBillNo1, true, false, qtys, prices);
        long busArBillId1 = busArBill.getLong("id");
        List<DynamicObject> finArBills = BOTPHelper.push("ar_busbill", "ar_finarbill", Collections.singletonList(busArBillId1));
        DynamicObject finArBill = finArBills.get(0);
        long finArBillId = finArBill.getLong("id");
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "ar_finarbill", new DynamicObject[]{finArBill}, OperateOption.create());
        OperationHelper.assertResult(operationResult);
        operationResult = OperationServiceHelper.executeOperate("submit", "ar_finarbill", new Object[]{finArBillId}, OperateOption.create());
        OperationHelper.assertResult(operationResult);
        operationResult = OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Object[]{finArBillId}, OperateOption.create());
        OperationHelper.assertResult(operationResult);
        Thread.sleep(AR023_001_Ar_Rev_VerifyTest.sleepTime);

        //并根据业务应收单生成一条收入确认单，单价100，数量1，审核
        List<DynamicObject> revCfmBills = BOTPHelper.push("ar_busbill", "ar_revcfmbill", Collections.singletonList(busArBillId1));
        DynamicObject revCfmBill = revCfmBills.get(0);
        long revCfmBillId = revCfmBill.getLong("id");
        operationResult = OperationServiceHelper.executeOperate("save", "ar_revcfmbill", new DynamicObject[]{revCfmBill}, OperateOption.create());
        OperationHelper.assertResult(operationResult);
        operationResult = OperationServiceHelper.executeOperate("submit", "ar_revcfmbill", new Object[]{revCfmBillId}, OperateOption.create());
        OperationHelper.assertResult(operationResult);
        operationResult = OperationServiceHelper.executeOperate("audit", "ar_revcfmbill", new Object[]{revCfmBillId}, OperateOption.create());
        OperationHelper.assertResult(operationResult);
        Thread.sleep(AR023_001_Ar_Rev_VerifyTest.sleepTime);

        //校验结果
        //1.存在同源的应收核销收入记录
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord", "id"
                , new QFilter[]{new QFilter("entry.billid", "=", finArBillId), new QFilter("entry.assbillid", "=", revCfmBillId)});
        assertEquals("未生成应收收入核销记录", true, records.length == 1);

        //2.财务应收单已核销数量1.00、未核销数量0.00、已核销金额100.00、未核销金额0.00
        finArBill = BusinessDataServiceHelper.loadSingle(finArBillId, "ar_finarbill");
        // Expected values: 1 unit and 100 in amount verified, 0 open, on the financial bill.
        FinArBillTestChecker.entryCheckByArRevVerify(finArBill, BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                BigDecimal.valueOf(100), BigDecimal.valueOf(0), 0);

        //3.审核后：业务核销数量1.00、已核销数量1.00、未核销数量0.00、已核销金额100.00、未核销金额0.00
        revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");
        // The revenue bill mirrors the financial bill at 1 × 100 = 100, since both come from the
        // same business line.
        RevCfmBillTestChecker.entryCheckByArRevVerify(revCfmBill, BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                BigDecimal.valueOf(100), BigDecimal.valueOf(0), 0);

        //反审核收入确认单，校验结果
        operationResult = OperationServiceHelper.executeOperate("unaudit", "ar_revcfmbill", new Object[]{revCfmBillId}, OperateOption.create());
        OperationHelper.assertResult(operationResult);
        Thread.sleep(AR023_001_Ar_Rev_VerifyTest.sleepTime);
        //财务应收单已核销数量0.00、未核销数量1.00、已核销金额0.00、未核销金额100.00
        finArBill = BusinessDataServiceHelper.loadSingle(finArBillId, "ar_finarbill");
        // After the reversal, the financial bill shows 1 unit and 100 in amount unverified again.
        FinArBillTestChecker.entryCheckByArRevVerify(finArBill, BigDecimal.valueOf(0), BigDecimal.valueOf(1),
                BigDecimal.valueOf(0), BigDecimal.valueOf(1),
                BigDecimal.valueOf(0), BigDecimal.valueOf(100), 0);

        //已核销数量0.00、未核销数量1.00、已核销金额0.00、未核销金额100.00
        revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");
        // Same restored figures on the revenue bill: 0 verified, 1 unit and 100 open.
        RevCfmBillTestChecker.entryCheckByArRevVerify(revCfmBill, BigDecimal.valueOf(0), BigDecimal.valueOf(1),
                BigDecimal.valueOf(0), BigDecimal.valueOf(1),
                BigDecimal.valueOf(0), BigDecimal.valueOf(100), 0);
    }


    /**
     * 用例3：应收收入核销-数量基准-同核心单据号核销-财务应收单冲销
     */
    @TestMethod(3)
    @DisplayName("应收收入核销-数量基准-同核心单据号核销-财务应收单冲销")
    @Test
    public void testCase3() throws InterruptedException {
        // Both bills are built directly rather than pushed, so each is deleted by its own number.
        // deleteBill also removes verification records that mention these numbers.
        this.deleteBill("Ar_Rev_Verify_Case3_finAr", "ar_finarbill");
        this.deleteBill("Ar_Rev_Verify_Case3_revCfm", "ar_revcfmbill");
        // Both bills are built under this org and use CNY at exchange rate 1, so the amounts
        // compared below equal price times quantity.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        //生成一条单价90，数量10，核心单据号：case3-1的财务应收单，审核
        List<FinArBillDataDetailVO> entryInfoArList = new ArrayList<>(1);
        // The financial line has price 90 and quantity 10 (amount 900). Only core bill number
        // case3 with entry sequence 1 is shared with the revenue line built below.
        entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(90))
                .setQuantity(BigDecimal.valueOf(10)).setCorebillno("case3").setCorebillentryseq(1L));
        FinArBillDataVO billInfo = FinArBillDataVO.New()
                .setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangerate(BigDecimal.ONE)
                .setBillNo("Ar_Rev_Verify_Case3_finAr")
                .setOrg(org).setBillStatus("B");
        // The provider builds the bill in status B; the audit call that follows is what moves it
        // to audited.
        DynamicObject finArBill = FinArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryInfoArList);
        long finArBillId = finArBill.getLong("id");
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Object[]{finArBillId}, OperateOption.create());
        // Waits after the financial audit before the revenue bill is built.
        Thread.sleep(AR023_001_Ar_Rev_VerifyTest.sleepTime);

        //生成一条收入确认单，单价100，数量10,核心单据号：case3-1，审核
        List<RecCfmBillDataDetailVO> asstEntryList = new ArrayList<>(1);
        // The revenue line has the same quantity 10 but price 100 (amount 1000). The two bills
        // therefore match on quantity and core bill keys and differ by 1000 − 900 = 100 in amount.
        asstEntryList.add(RecCfmBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100))
                .setQuantity(BigDecimal.valueOf(10)).setCorebillno("case3").setCorebillentryseq(1L));
        RecCfmBillDataVO billInfo1 = RecCfmBillDataVO.New()
                .setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangerate(BigDecimal.ONE).setBillNo("Ar_Rev_Verify_Case3_revCfm")
                .setOrg(org).setBillStatus("B");
        // The revenue bill is built with no source link to the financial bill, so the shared core
        // bill number and sequence are the only common keys between them.
        DynamicObject revCfmBill = RecCfmBillTestDataProvider.buildByPriceAndQuantity(billInfo1, asstEntryList);
        long revCfmBillId = revCfmBill.getLong("id");
        OperationServiceHelper.executeOperate("audit", "ar_revcfmbill", new Object[]{revCfmBillId}, OperateOption.create());
        Thread.sleep(AR023_001_Ar_Rev_VerifyTest.sleepTime);

        //校验结果
        //1.存在应收收入核销记录
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord", "id,revbillid"
                , new QFilter[]{new QFilter("entry.billid", "=", finArBillId), new QFilter("entry.assbillid", "=", revCfmBillId)});
        // Besides the ids, this load also reads revbillid from the entries, which is used below to
        // find the adjustment bill.
        assertEquals("未生成应收收入核销记录", true, records.length == 1);
        // An extra pause before the adjustment bill is looked up by id.
        Thread.sleep(AR023_001_Ar_Rev_VerifyTest.sleepTime);

        //2.若核心单据号相同且财务应收单与收入确认单同时审核时，生成收入调整单，校验收入调整单已生成
        Set<Long> revAdjustBillIds = Arrays.stream(records).map(record -> record.getDynamicObjectCollection("entry")).flatMap(Collection::stream)
                .map(entry -> entry.getLong("revbillid")).collect(Collectors.toSet());
        // Every entry's revbillid is collected into a set, so duplicate ids across entries count
        // once. The adjustment is itself an ar_revcfmbill, and exactly one must be found.
        DynamicObject[] revAdjustBills = BusinessDataServiceHelper.load("ar_revcfmbill", "fbillno,billstatus",
                new QFilter[]{new QFilter("id", "in", revAdjustBillIds)});
        assertEquals("未生成收入确认调整单,请检查", true, revAdjustBills.length == 1);

        //3.财务应收单已核销数量10.00、未核销数量0.00、已核销金额900.00、未核销金额0.00
        // 收入确认单核销数量10.00、已核销数量10.00、未核销数量0.00、已核销金额1000.00、未核销金额0.00
        finArBill = BusinessDataServiceHelper.loadSingle(finArBillId, "ar_finarbill");
        // Each side is verified at its own price. The financial bill shows 10 × 90 = 900 verified,
        // while the revenue bill below shows 10 × 100 = 1000.
        FinArBillTestChecker.entryCheckByArRevVerify(finArBill, BigDecimal.valueOf(10), BigDecimal.valueOf(0),
                BigDecimal.valueOf(10), BigDecimal.valueOf(0),
                BigDecimal.valueOf(900), BigDecimal.valueOf(0), 0);
        revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");
        RevCfmBillTestChecker.entryCheckByArRevVerify(revCfmBill, BigDecimal.valueOf(10), BigDecimal.valueOf(0),
                BigDecimal.valueOf(10), BigDecimal.valueOf(0),
                BigDecimal.valueOf(1000), BigDecimal.valueOf(0), 0);

        //4.对已审核的财务应收单执行单据转换，生成冲销单并保存，存在已被红冲的原核销记录，产生相对应的红冲核销记录
        DynamicObject[] writeOffBills = BOTPHelper.push("ar_finarbill",
                "ar_finarbill", "516550166468103168", finArBill);
        // The push converts the audited financial bill into a write-off bill of the same type,
        // using a fixed conversion rule id. It uses the freshly reloaded bill, and only the first
        // result is used.
        DynamicObject writeOffBill = writeOffBills[0];
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ar_finarbill",
                new DynamicObject[]{writeOffBill}, OperateOption.create());
        // Only save is run on the write-off bill. The reversal checks after the pause expect their
        // records after saving alone, with no submit or audit.
        assertEquals("财务应收单冲销，冲销单保存失败。原因：" + saveResult.getMessage(), true, saveResult.isSuccess());
        Thread.sleep(AR023_001_Ar_Rev_VerifyTest.sleepTime);

        // The original record is still found by the same two ids, but its entries now have
        // hadwrittenoff true and iswrittenoff false, which marks it as reversed.
        DynamicObject[] hadRedRecords = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord", "id,revbillid"
                , new QFilter[]{new QFilter("entry.billid", "=", finArBillId),
                        new QFilter("entry.assbillid", "=", revCfmBillId),
                        new QFilter("entry.e_hadwrittenoff", "=", true),
                        new QFilter("entry.e_iswrittenoff", "=", false)});
        assertEquals("不存在已被红冲的应收收入核销记录", true, hadRedRecords.length == 1);

        //2.5、被冲销和冲销字段正确体现核销关系
        DynamicObject[] redRecords = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord", "id,revbillid"
                , new QFilter[]{new QFilter("entry.billid", "=", finArBillId),
                        new QFilter("entry.assbillid", "=", revCfmBillId),
                        new QFilter("entry.e_hadwrittenoff", "=", false),
                        new QFilter("entry.e_iswrittenoff", "=", true)});
        // The opposite flag pair finds the reversal record itself. Both filters still use the
        // original bill ids, so the reversal entries must point at the original pair.
        assertEquals("不存在红冲生成的应收收入核销记录", true, redRecords.length == 1);

        //3.5 核销数量和核销金额恢复
        // 财务应收单已核销数量0.00、未核销数量10.00、已核销金额0.00、未核销金额900.00
        // 收入确认单已核销数量0.00、未核销数量10.00、已核销金额0.00、未核销金额1000.00
        finArBill = BusinessDataServiceHelper.loadSingle(finArBillId, "ar_finarbill");
        // After the write-off, the balances return to open: financial 10 units and 900 unverified,
        // revenue 10 units and 1000 unverified.
        FinArBillTestChecker.entryCheckByArRevVerify(finArBill, BigDecimal.valueOf(0), BigDecimal.valueOf(10),
                BigDecimal.valueOf(0), BigDecimal.valueOf(10),
                BigDecimal.valueOf(0), BigDecimal.valueOf(900), 0);
        revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");
        RevCfmBillTestChecker.entryCheckByArRevVerify(revCfmBill, BigDecimal.valueOf(0), BigDecimal.valueOf(10),
                BigDecimal.valueOf(0), BigDecimal.valueOf(10),
                BigDecimal.valueOf(0), BigDecimal.valueOf(1000), 0);

    }

    /**
     * 用例4：应收收入核销-金额基准-同核心单据号核销(完全核销)-收入确认单冲销
     */
    @TestMethod(4)
    @DisplayName("应收收入核销-金额基准-同核心单据号核销(完全核销)-收入确认单冲销")
    @Test
    public void testCase4() throws InterruptedException {
        // Case-specific bill numbers keep this case's data apart from case 3, which builds bills
        // of the same two types.
        this.deleteBill("Ar_Rev_Verify_Case4_finAr", "ar_finarbill");
        this.deleteBill("Ar_Rev_Verify_Case4_revCfm", "ar_revcfmbill");
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        //生成一条单价90，数量1，核心单据号：case4-1的财务应收单，审核
        DynamicObject payproperty = BaseDataTestProvider.getRecPropertyAmtBenchmark();
        List<FinArBillDataDetailVO> entryInfoArList = new ArrayList<>(1);
        // The financial line has price 90 and quantity 1 (amount 90), core bill number case4,
        // sequence 1, with the all-verify flag set.
        entryInfoArList.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(90))
                .setQuantity(BigDecimal.valueOf(1)).setCorebillno("case4").setCorebillentryseq(1L).setIsallverify(true));
        FinArBillDataVO billInfo = FinArBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangerate(BigDecimal.ONE).setBillNo("Ar_Rev_Verify_Case4_finAr")
                .setOrg(org).setBillStatus("B").setPayproperty(payproperty);
        DynamicObject finArBill = FinArBillTestDataProvider.buildByPriceAndQuantity(billInfo, entryInfoArList);
        long finArBillId = finArBill.getLong("id");
        // Audits the directly built financial bill, which the provider left in status B.
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Object[]{finArBillId}, OperateOption.create());
        Thread.sleep(AR023_001_Ar_Rev_VerifyTest.sleepTime);

        //生成一条收入确认单，单价100，数量1,核心单据号：case4-1，审核
        List<RecCfmBillDataDetailVO> asstEntryList = new ArrayList<>(1);
        // The revenue line has price 100 and quantity 1 (amount 100), with the same core bill keys
        // and flag as the financial line.
        asstEntryList.add(RecCfmBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100))
                .setQuantity(BigDecimal.valueOf(1)).setCorebillno("case4").setCorebillentryseq(1L).setIsallverify(true));
        RecCfmBillDataVO billInfo1 = RecCfmBillDataVO.New().setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"))
                .setExchangerate(BigDecimal.ONE).setBillNo("Ar_Rev_Verify_Case4_revCfm").setOrg(org)
                .setBillStatus("B").setPayproperty(payproperty);
        DynamicObject revCfmBill = RecCfmBillTestDataProvider.buildByPriceAndQuantity(billInfo1, asstEntryList);
        long revCfmBillId = revCfmBill.getLong("id");
        // Audits the revenue bill after the financial bill has been audited and the pause has run.
        OperationServiceHelper.executeOperate("audit", "ar_revcfmbill", new Object[]{revCfmBillId}, OperateOption.create());
        Thread.sleep(AR023_001_Ar_Rev_VerifyTest.sleepTime);

        //校验结果
        //1.存在应收收入核销记录
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord", "id,revbillid"
                , new QFilter[]{new QFilter("entry.billid", "=", finArBillId), new QFilter("entry.assbillid", "=", revCfmBillId)});
        // Exactly one verification record must link the two ids; its revbillid is read for the
        // adjustment lookup.
        assertEquals("未生成应收收入核销记录", true, records.length == 1);
        Thread.sleep(AR023_001_Ar_Rev_VerifyTest.sleepTime);

        //2.若核心单据号相同且财务应收单与收入确认单同时审核时，生成收入调整单，校验收入调整单已生成
        Set<Long> revAdjustBillIds = Arrays.stream(records).map(record -> record.getDynamicObjectCollection("entry")).flatMap(Collection::stream)
                .map(entry -> entry.getLong("revbillid")).collect(Collectors.toSet());
        // As in case 3, the distinct revbillid values must resolve to exactly one ar_revcfmbill,
        // the adjustment bill.
        DynamicObject[] revAdjustBills = BusinessDataServiceHelper.load("ar_revcfmbill", "fbillno,billstatus",
                new QFilter[]{new QFilter("id", "in", revAdjustBillIds)});
        assertEquals("未生成收入确认调整单,请检查", true, revAdjustBills.length == 1);

        //3.财务应收单流水核销数量1.00、流水未核销数量0.00、流水已核销金额90.00、流水未核销金额0.00
        // 收入确认单流水核销数量1.00、流水已核销数量1.00、流水未核销数量0.00、流水已核销金额100.00、流水未核销金额0.00
        finArBill = BusinessDataServiceHelper.loadSingle(finArBillId, "ar_finarbill");
        // Financial side: 1 × 90 = 90 verified and 0 open.
        FinArBillTestChecker.entryCheckByArRevVerify(finArBill, BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                BigDecimal.valueOf(90), BigDecimal.valueOf(0), 0);
        revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");
        // Revenue side: 1 × 100 = 100 verified and 0 open.
        RevCfmBillTestChecker.entryCheckByArRevVerify(revCfmBill, BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                BigDecimal.valueOf(1), BigDecimal.valueOf(0),
                BigDecimal.valueOf(100), BigDecimal.valueOf(0), 0);

        //4.对收入确认单执行冲销，生成冲销单并保存
        DynamicObject[] writeOffBills = BOTPHelper.push("ar_revcfmbill",
                "ar_revcfmbill", "1281716490650811392", revCfmBill);
        // This time the write-off is pushed from the revenue bill into a new revenue bill, using a
        // different fixed rule id from case 3. Again only the first result is used.
        DynamicObject writeOffBill = writeOffBills[0];
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ar_revcfmbill",
                new DynamicObject[]{writeOffBill}, OperateOption.create());
        // Only save is asserted; the message includes the operation's own message so a failure
        // shows its cause.
        assertEquals("收入确认单冲销，冲销单保存失败。原因：" + saveResult.getMessage(), true, saveResult.isSuccess());
        Thread.sleep(AR023_001_Ar_Rev_VerifyTest.sleepTime);

        //4.5、a.存在已被红冲的原核销记录：产生相对应的红冲核销记录，依据源单找到冲销后的源核销记录，需要有1条
        DynamicObject[] hadRedRecords = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord", "id,revbillid"
                , new QFilter[]{new QFilter("entry.billid", "=", finArBillId),
                        new QFilter("entry.assbillid", "=", revCfmBillId),
                        new QFilter("entry.e_hadwrittenoff", "=", true),
                        new QFilter("entry.e_iswrittenoff", "=", false)});
        // Same flag pair as case 3. The original record must now be marked as reversed, and
        // exactly one such record must exist.
        assertEquals("不存在已被红冲的应收收入核销记录", true, hadRedRecords.length == 1);

        //4.5、b.被冲销和冲销字段正确体现核销关系
        DynamicObject[] redRecords = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord", "id,revbillid"
                , new QFilter[]{new QFilter("entry.billid", "=", finArBillId),
                        new QFilter("entry.assbillid", "=", revCfmBillId),
                        new QFilter("entry.e_hadwrittenoff", "=", false),
                        new QFilter("entry.e_iswrittenoff", "=", true)});
        // Exactly one new reversal record must exist, still keyed by the original financial and
        // revenue bill ids.
        assertEquals("不存在红冲生成的应收收入核销记录", true, redRecords.length == 1);

        //5、核销数量和核销金额恢复
        //财务应收单流水已核销数量0.00、流水未核销数量1.00、流水已核销金额0.00、流水未核销金额90.00
        //收入确认单流水已核销数量0.00、流水未核销数量1.00、流水已核销金额0.00、流水未核销金额100.00
        finArBill = BusinessDataServiceHelper.loadSingle(finArBillId, "ar_finarbill");
        // Balances are restored: financial 1 unit and 90 open, revenue 1 unit and 100 open, all
        // verified figures 0.
        FinArBillTestChecker.entryCheckByArRevVerify(finArBill, BigDecimal.valueOf(0), BigDecimal.valueOf(1),
                BigDecimal.valueOf(0), BigDecimal.valueOf(1),
                BigDecimal.valueOf(0), BigDecimal.valueOf(90), 0);
        revCfmBill = BusinessDataServiceHelper.loadSingle(revCfmBillId, "ar_revcfmbill");
        RevCfmBillTestChecker.entryCheckByArRevVerify(revCfmBill, BigDecimal.valueOf(0), BigDecimal.valueOf(1),
                BigDecimal.valueOf(0), BigDecimal.valueOf(1),
                BigDecimal.valueOf(0), BigDecimal.valueOf(100), 0);
    }

    /**
     * 删除单据及对应的核销记录
     */
    private void deleteBill(String billNo, String entityKey) {
        // The existence check means a missing bill is skipped without a delete call.
        boolean exists = QueryServiceHelper.exists(entityKey, new QFilter[]{new QFilter("billno", "=", billNo)});
        if (exists) {
            DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("billno", "=", billNo)});
        }
        // Verification records are deleted whether or not the bill existed, so records left over
        // from a run that died midway are still cleared. Financial bills match on entry.billno.
        if ("ar_finarbill".equals(entityKey)) {
            DeleteServiceHelper.delete("ar_revcrm_verifyrecord", new QFilter[]{new QFilter("entry.billno", "=", billNo)});
        }
        // Revenue bills match on entry.assbillno. Any other entity key, such as ar_busbill in
        // cases 1 and 2, deletes only the bill and leaves verification records in place.
        if ("ar_revcfmbill".equals(entityKey)) {
            DeleteServiceHelper.delete("ar_revcrm_verifyrecord", new QFilter[]{new QFilter("entry.assbillno", "=", billNo)});
        }
    }
}
