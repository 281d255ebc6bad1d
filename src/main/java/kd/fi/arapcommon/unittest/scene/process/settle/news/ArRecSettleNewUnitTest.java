/*
 * Runs receivable-bill and receipt settlement end to end against stored data, in three ways:
 * receipts pushed down from a receivable bill, receipts matched by core bill number and core row
 * sequence when they are confirmed, and manual settlement through the "recsettle" service followed
 * by "unsettle" on the settle records. Each test builds its own receivable bill with two rows,
 * priced 100 and 60 with the second quantity either 1 or -1. It builds the bill in an organisation
 * taken from BaseDataTestProvider, runs operations on it, and passes the bill ids to a private
 * check method. The check methods reload the bills by id, read element 0 of each array, and
 * compare the header, the "entry" rows and the "planentity" rows through the checker classes.
 * Within a test the checks must run in the order written, because each one expects the amounts
 * left behind by every earlier operation on the same stored bills.
 */
package kd.fi.arapcommon.unittest.scene.process.settle.news;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.factory.SettleServiceFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.unittest.framework.check.CasRecBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.CasRecBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.CasRecBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.CasRecBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.helper.CasRecTestHelper;
import kd.fi.arapcommon.unittest.scene.process.settle.ManualSettleUnitTestHelper;
import kd.fi.arapcommon.vo.ManualSettleParam;

import org.junit.Test;

/**
 * Tests run in the order of their TestMethod value, and each creates bills under its own bill
 * numbers. Every check method loads only the ids it is given, so a test's assertions never look at
 * another test's bills. The settle-record checker is the exception, since it queries by the ids it
 * receives.
 */
public class ArRecSettleNewUnitTest extends AbstractJUnitTestWithOutFormPlugIn {


    /**
     * 应收和收款单的BOTP自动结算-按物料行结算模型的结算正确性（正数分录行）
     * case 1:由应收单下推金额为50的收款单，校验结算结果；
     * case 2:由应收单全额下推收款单，校验结算结果；
     * case 3:分别把两张收款单进行反确认和反审核后进行删除，校验应收单恢复；
     */
    @TestMethod(value = 1)
    @DisplayName("应收收款->BOTP自动结算->物料行结算模型->正数分录行")
    @Test
    public void testBOTPDeail_1() {
        // getDetailInitOrg supplies the organisation used for the material-row settle model that
        // the display name refers to. The two rows built next come to 100×1 + 60×1 = 160.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinArBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
        // The returned bill's id is the only handle used afterwards. Every push, operation and
        // reload goes through it, so the bill object itself is not read again.
        DynamicObject arBill = FinArBillTestDataProvider.buildNewByPriceAndQuantity("ArRec_New_AR_001", org, details);
        Long arBillId = arBill.getLong("id");

        //用例一校验
        DynamicObject[] recBills = CasRecTestHelper.pushRecBill(BigDecimal.valueOf(50), "ar_finarbill", Collections.singletonList(arBillId), "ArRec_New_Rec_001");
        // mainIds holds receivable bill ids and asstIds holds receipt ids. Every check method
        // reads only element 0 of what it loads, so each array carries a single id here.
        Long[] mainIds = new Long[]{arBillId};
        Long[] asstIds = new Long[]{recBills[0].getLong("id")};
        // Expected after this push: the header is partly settled at 80, the detail rows are at 50
        // of 100 and 30 of 60, and the whole 80 sits on the first plan row, leaving it 20.
        checkForTestBOTPDetail_1_001(mainIds, asstIds);

        //用例二校验
        DynamicObject[] twoRecBills = CasRecTestHelper.fullPushRecBill("ar_finarbill", Collections.singletonList(arBillId), "ArRec_New_Rec_002");
        // asstIds now points at the second receipt, so this check covers the bill and the
        // full-push receipt only.
        asstIds = new Long[]{twoRecBills[0].getLong("id")};
        checkForTestBOTPDetail_1_002(mainIds, asstIds);

        //用例三校验
        OperateOption option = OperateOption.create();
        // Cancels the confirmation of the first receipt only. The bill and that receipt are
        // checked before the unaudit, because the next check expects the state that lies between
        // these two steps.
        OperationServiceHelper.executeOperate("cancelrec", "cas_recbill", new Long[]{recBills[0].getLong("id")}, option);
        // asstIds is switched back to the first receipt so that its entry rows can be inspected
        // after cancellation.
        asstIds = new Long[]{recBills[0].getLong("id")};
        checkForTestBOTPDetail_1_003(mainIds, asstIds);
        // Unaudit and delete follow the cancellation in this order. Once the delete has run, only
        // the full-push receipt's settlement should remain on the bill.
        OperationServiceHelper.executeOperate("unaudit", "cas_recbill", new Long[]{recBills[0].getLong("id")}, option);
        OperationServiceHelper.executeOperate("delete", "cas_recbill", new Long[]{recBills[0].getLong("id")}, option);
        // Expects the same figures as the first check. The full-push receipt settled the other 80
        // of 160, so 80 is still settled once the first receipt is gone.
        checkForTestBOTPDetail_1_004(mainIds);

        // Removes the second receipt with the same cancel, unaudit and delete sequence. After this
        // no receipt settlement should remain on the bill.
        OperationServiceHelper.executeOperate("cancelrec", "cas_recbill", new Long[]{twoRecBills[0].getLong("id")}, option);
        OperationServiceHelper.executeOperate("unaudit", "cas_recbill", new Long[]{twoRecBills[0].getLong("id")}, option);
        OperationServiceHelper.executeOperate("delete", "cas_recbill", new Long[]{twoRecBills[0].getLong("id")}, option);
        // Closes the test by checking the bill, by id, against the state it had when it was built.
        FinArBillTestChecker.validateInitialArFin(mainIds[0]);
    }

    /**
     * 应收和收款单的BOTP自动结算-按物料行结算模型的结算正确性（正负分录行）
     * 这个测试方法解释同【testBOTPDeail_1】
     */
    @TestMethod(value = 2)
    @DisplayName("应收收款->BOTP自动结算->物料行结算模型->正负行分录")
    @Test
    public void testBOTPDetail_2() {
        // Same flow as the all-positive test, but here the second row is a negative line.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinArBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        // Quantity -1 makes the second row -60, so the bill nets to 100 − 60 = 40 and the
        // settlement must handle one negative row.
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60)).setQuantity(BigDecimal.valueOf(-1)).setSeq(2));
        DynamicObject arBill = FinArBillTestDataProvider.buildNewByPriceAndQuantity("ArRec_New_AR_002", org, details);
        Long arBillId = arBill.getLong("id");

        //用例一校验
        DynamicObject[] recBills = CasRecTestHelper.pushRecBill(BigDecimal.valueOf(20), "ar_finarbill", Collections.singletonList(arBillId), "ArRec_New_Rec_003");
        Long[] mainIds = new Long[]{arBillId};
        Long[] asstIds = new Long[]{recBills[0].getLong("id")};
        // Expected: the header is at 20 of 40, the rows are at 50 and -30, and the first plan row
        // is at 20.
        checkForTestBOTPDetail_2_001(mainIds, asstIds);

        //用例二校验
        DynamicObject[] twoRecBills = CasRecTestHelper.fullPushRecBill("ar_finarbill", Collections.singletonList(arBillId), "ArRec_New_Rec_004");
        asstIds = new Long[]{twoRecBills[0].getLong("id")};
        checkForTestBOTPDetail_2_002(mainIds, asstIds);

        //用例三校验
        OperateOption option = OperateOption.create();
        // Cancels the first receipt before the next check, which reads the state between
        // cancellation and unaudit.
        OperationServiceHelper.executeOperate("cancelrec", "cas_recbill", new Long[]{recBills[0].getLong("id")}, option);
        asstIds = new Long[]{recBills[0].getLong("id")};
        // The first two row amounts return to 100 and -60 and the plan row to 40, while the
        // receipt entries keep 50 and -30 in their last two amounts.
        checkForTestBOTPDetail_2_003(mainIds, asstIds);
        OperationServiceHelper.executeOperate("unaudit", "cas_recbill", new Long[]{recBills[0].getLong("id")}, option);
        OperationServiceHelper.executeOperate("delete", "cas_recbill", new Long[]{recBills[0].getLong("id")}, option);
        // Expects the first check's figures again, because the full-push receipt settled the other
        // 20 of 40.
        checkForTestBOTPDetail_2_004(mainIds);

        // Removes the full-push receipt with the same sequence, which should return the bill to
        // its initial state.
        OperationServiceHelper.executeOperate("cancelrec", "cas_recbill", new Long[]{twoRecBills[0].getLong("id")}, option);
        OperationServiceHelper.executeOperate("unaudit", "cas_recbill", new Long[]{twoRecBills[0].getLong("id")}, option);
        OperationServiceHelper.executeOperate("delete", "cas_recbill", new Long[]{twoRecBills[0].getLong("id")}, option);
        FinArBillTestChecker.validateInitialArFin(mainIds[0]);
    }

    /**
     * 应收和收款单的BOTP自动结算-按计划行结算模型的结算正确性（正数分录行）
     * 这个测试方法解释同【testBOTPDeail_1】
     */
    @TestMethod(value = 3)
    @DisplayName("应收收款->BOTP自动结算->计划行结算模型->正数分录行")
    @Test
    public void testBOTPPlan_1() {
        // getPlanInitOrg supplies the organisation for the plan-row settle model. The bill rows
        // are again 100 and 60.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        List<FinArBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
        DynamicObject arBill = FinArBillTestDataProvider.buildNewByPriceAndQuantity("ArRec_New_AR_003", org, details);
        Long arBillId = arBill.getLong("id");

        //用例一校验
        DynamicObject[] recBills = CasRecTestHelper.pushRecBill(BigDecimal.valueOf(50), "ar_finarbill", Collections.singletonList(arBillId), "ArRec_New_Rec_004");
        Long[] mainIds = new Long[]{arBillId};
        Long[] asstIds = new Long[]{recBills[0].getLong("id")};
        // Expected: header 80, detail rows 50 and 30, and plan rows 50 and 30. The settled amount
        // is spread over the plan rows in line with the detail rows.
        checkForTestBOTPPlan_1_001(mainIds, asstIds);

        //用例二校验
        DynamicObject[] twoRecBills = CasRecTestHelper.fullPushRecBill("ar_finarbill", Collections.singletonList(arBillId), "ArRec_New_Rec_006");
        // asstIds now refers to the full-push receipt, which should settle the remaining 80.
        asstIds = new Long[]{twoRecBills[0].getLong("id")};
        checkForTestBOTPPlan_1_002(mainIds, asstIds);

        //用例三校验
        OperateOption option = OperateOption.create();
        // Cancels the first receipt, then checks the state before unaudit and delete.
        OperationServiceHelper.executeOperate("cancelrec", "cas_recbill", new Long[]{recBills[0].getLong("id")}, option);
        asstIds = new Long[]{recBills[0].getLong("id")};
        checkForTestBOTPPlan_1_003(mainIds, asstIds);
        OperationServiceHelper.executeOperate("unaudit", "cas_recbill", new Long[]{recBills[0].getLong("id")}, option);
        OperationServiceHelper.executeOperate("delete", "cas_recbill", new Long[]{recBills[0].getLong("id")}, option);
        // Expects the first check's plan figures again, 50 and 30, now carried by the full-push
        // receipt.
        checkForTESTBOTPPlan_1_004(mainIds);

        // Cancel, unaudit and delete on the second receipt should leave the bill unsettled.
        OperationServiceHelper.executeOperate("cancelrec", "cas_recbill", new Long[]{twoRecBills[0].getLong("id")}, option);
        OperationServiceHelper.executeOperate("unaudit", "cas_recbill", new Long[]{twoRecBills[0].getLong("id")}, option);
        OperationServiceHelper.executeOperate("delete", "cas_recbill", new Long[]{twoRecBills[0].getLong("id")}, option);
        FinArBillTestChecker.validateInitialArFin(mainIds[0]);
    }

    /**
     * 应收和收款单的BOTP自动结算-按计划行结算模型的结算正确性（正负分录行）
     * 这个测试方法解释同【testBOTPDeail_1】
     */
    @TestMethod(value = 4)
    @DisplayName("应付付款->BOTP自动结算->计划行结算模型->正负分录行")
    @Test
    public void testBOTPPlan_2() {
        // Plan-row organisation with rows of 100 and -60, so the bill nets to 40.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        List<FinArBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60)).setQuantity(BigDecimal.valueOf(-1)).setSeq(2));
        DynamicObject arBill = FinArBillTestDataProvider.buildNewByPriceAndQuantity("ArRec_New_AR_004", org, details);
        Long arBillId = arBill.getLong("id");

        //用例一校验
        DynamicObject[] recBills = CasRecTestHelper.pushRecBill(BigDecimal.valueOf(20), "ar_finarbill", Collections.singletonList(arBillId), "ArRec_New_Rec_007");
        Long[] mainIds = new Long[]{arBillId};
        Long[] asstIds = new Long[]{recBills[0].getLong("id")};
        // Expected: header 20, detail rows 50 and -30, and the first plan row at 20 of 40.
        checkForTestBOTPPlan_2_001(mainIds, asstIds);

        //用例二校验
        DynamicObject[] twoRecBills = CasRecTestHelper.fullPushRecBill("ar_finarbill", Collections.singletonList(arBillId), "ArRec_New_Rec_008");
        asstIds = new Long[]{twoRecBills[0].getLong("id")};
        checkForTestBOTPPlan_2_002(mainIds, asstIds);

        //用例三校验
        OperateOption option = OperateOption.create();
        // Cancels the first receipt. The check after it expects the plan row's first amount back
        // at 40 and the receipt entry at 20 in its last two amounts.
        OperationServiceHelper.executeOperate("cancelrec", "cas_recbill", new Long[]{recBills[0].getLong("id")}, option);
        asstIds = new Long[]{recBills[0].getLong("id")};
        checkForTestBOTPPlan_2_003(mainIds, asstIds);
        OperationServiceHelper.executeOperate("unaudit", "cas_recbill", new Long[]{recBills[0].getLong("id")}, option);
        OperationServiceHelper.executeOperate("delete", "cas_recbill", new Long[]{recBills[0].getLong("id")}, option);
        // Expects the first check's figures, since the full-push receipt settled the other 20.
        checkForTestBOTPPlan_2_004(mainIds);

        // Removing the second receipt should restore the initial bill.
        OperationServiceHelper.executeOperate("cancelrec", "cas_recbill", new Long[]{twoRecBills[0].getLong("id")}, option);
        OperationServiceHelper.executeOperate("unaudit", "cas_recbill", new Long[]{twoRecBills[0].getLong("id")}, option);
        OperationServiceHelper.executeOperate("delete", "cas_recbill", new Long[]{twoRecBills[0].getLong("id")}, option);
        FinArBillTestChecker.validateInitialArFin(mainIds[0]);
    }

    /**
     * 应收和收款单的核心单据号自动结算-按物料行结算模型的结算正确性（正数分录行）
     * Step 1： 创建带核心单据号和核心单据行号的应收单与收款单，收款单确认收款后自动结算并校验；
     * Step 2： 反审核应收单，校验应收单与收款单恢复为初始状态；
     * Step 3： 重新提交、审核应收单，校验重新生成的结算结果；
     */
    @TestMethod(value = 5)
    @DisplayName("应收收款->核心单据号自动结算->物料行结算模型->正数分录行")
    @Test
    public void testCoreDetail_1() {
        // The same core bill number is written on both bills, so the settlement can pair rows by
        // number and core row sequence without a push link.
        String coreBillNo = "ArRec_New_AR_Core_1";
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinArBillDataDetailVO> details = new ArrayList<>(2);
        // Receivable rows of 100 and 60 carry core row sequences 1 and 2. The receipt entries
        // built below use the same sequences.
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1)
            .setCorebillno(coreBillNo).setCorebillentryseq(1L));
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60)).setQuantity(BigDecimal.valueOf(1)).setSeq(2)
            .setCorebillno(coreBillNo).setCorebillentryseq(2L));
        DynamicObject arBill = FinArBillTestDataProvider.buildNewByPriceAndQuantity("ArRec_New_AR_005", org, details);

        // The receipt is built directly rather than pushed, with status "C", CNY currency and
        // exchange rate one. Its only tie to the receivable bill is the core fields on its
        // entries.
        CasRecBillDataVO billInfo = CasRecBillDataVO.New().setBillNo("ArRec_New_Rec_009").setOrg(org).setStatus("C")
                .setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE);
        List<CasRecBillDataDetailVO> recEntries = new ArrayList<>(2);
        // Receipt entries of 50 and 30 match core rows 1 and 2, the rows priced 100 and 60, and
        // total 80.
        recEntries.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(1).setCorebillno(coreBillNo).setCorebillentryseq(1L));
        recEntries.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(30)).setSeq(2).setCorebillno(coreBillNo).setCorebillentryseq(2L));
        DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal(billInfo, recEntries);
        OperateOption option = OperateOption.create();
        // The "receivingrec" operation confirms the receipt. The checks then expect settlement to
        // have been made against the receivable bill by core number.
        OperationResult recResult = OperationServiceHelper.executeOperate("receivingrec", "cas_recbill",
                new Long[]{recBill.getLong("id")}, option);
        // assertResult checks the operation result through OperationHelper, and the assertion
        // after it also requires the success flag, with a message naming the confirmation.
        OperationHelper.assertResult(recResult);
        KDAssert.assertEquals("收款单确认付款失败", true, recResult.isSuccess());

        //应收单+收款单
        Long[] mainIds = new Long[]{arBill.getLong("id")};
        Long[] asstIds = new Long[]{recBill.getLong("id")};
        // Expected: header 80 of 160, detail rows 50 and 30, and the first plan row at 80 with 20
        // left over.
        checkForTestCoreDetail_1_001(mainIds, asstIds);

        // Unauditing the receivable bill should undo the settlement. The next check expects both
        // the bill and the receipt back in their initial state.
        OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", new Long[]{arBill.getLong("id")}, option);
        checkForTestCoreDetail_1_002(mainIds, asstIds);

        // Submit runs before audit. After re-audit the first check is reused, so re-auditing must
        // rebuild exactly the original 80 settlement against the still-confirmed receipt.
        OperationServiceHelper.executeOperate("submit", "ar_finarbill", new Long[]{arBill.getLong("id")}, option);
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Long[]{arBill.getLong("id")}, option);
        checkForTestCoreDetail_1_001(mainIds, asstIds);
    }

    /**
     * 应收和收款单的核心单据号自动结算-按物料行结算模型的结算正确性（正负分录行）
     * 这个测试方法解释同【testCoreDetail_1】
     */
    @TestMethod(value = 6)
    @DisplayName("应收收款->核心单据号自动结算->物料行结算模型->正负分录行")
    @Test
    public void testCoreDetail_2() {
        // Core number for the negative-row case. The receivable rows are 100 and -60, netting to
        // 40.
        String coreBillNo = "ArRec_New_AR_Core_2";
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinArBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1))
                .setSeq(1).setCorebillno(coreBillNo).setCorebillentryseq(1L));
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60)).setQuantity(BigDecimal.valueOf(-1))
                .setSeq(2).setCorebillno(coreBillNo).setCorebillentryseq(2L));
        DynamicObject arBill = FinArBillTestDataProvider.buildNewByPriceAndQuantity("ArRec_New_AR_006", org, details);

        CasRecBillDataVO billInfo = CasRecBillDataVO.New().setBillNo("ArRec_New_Rec_010").setOrg(org).setStatus("C")
                .setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE);
        List<CasRecBillDataDetailVO> recEntries = new ArrayList<>(2);
        recEntries.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(1).setCorebillno(coreBillNo).setCorebillentryseq(1L));
        // A receipt entry of -30 pairs with the -60 core row, so the receipt nets 50 − 30 = 20.
        recEntries.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-30)).setSeq(2).setCorebillno(coreBillNo).setCorebillentryseq(2L));
        DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal(billInfo, recEntries);
        OperateOption option = OperateOption.create();
        OperationResult recResult = OperationServiceHelper.executeOperate("receivingrec", "cas_recbill",
                new Long[]{recBill.getLong("id")}, option);
        OperationHelper.assertResult(recResult);
        KDAssert.assertEquals("收款单确认收款失败", true, recResult.isSuccess());

        //应收单+收款单
        Long[] mainIds = new Long[]{arBill.getLong("id")};
        Long[] asstIds = new Long[]{recBill.getLong("id")};
        // Expected: header 20, detail rows 50 and -30, and the first plan row at 20.
        checkForTestCoreDetail_2_001(mainIds, asstIds);

        // Unaudit of the receivable bill should return both bills to their initial state.
        OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", new Long[]{arBill.getLong("id")}, option);
        checkForTestCoreDetail_2_002(mainIds, asstIds);

        // Submit and audit again. The reused first check expects the same 20 settlement to be
        // rebuilt.
        OperationServiceHelper.executeOperate("submit", "ar_finarbill", new Long[]{arBill.getLong("id")}, option);
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Long[]{arBill.getLong("id")}, option);
        checkForTestCoreDetail_2_001(mainIds, asstIds);
    }

    /**
     * 应收和收款单的核心单据号自动结算-按计划行结算模型的结算正确性（正数分录行）
     * 这个测试方法解释同【testCoreDetail_1】
     */
    @TestMethod(value = 7)
    @DisplayName("应收收款->核心单据号自动结算->计划行结算模型->正数分录行")
    @Test
    public void testCorePlan_1() {
        // Core-number flow again with rows of 100 and 60 and receipt entries of 50 and 30.
        String coreBillNo = "ArRec_New_AR_Core_3";
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinArBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1))
                .setSeq(1).setCorebillno(coreBillNo).setCorebillentryseq(1L));
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60)).setQuantity(BigDecimal.valueOf(1))
                .setSeq(2).setCorebillno(coreBillNo).setCorebillentryseq(2L));
        DynamicObject arBill = FinArBillTestDataProvider.buildNewByPriceAndQuantity("ArRec_New_AR_007", org, details);

        CasRecBillDataVO billInfo = CasRecBillDataVO.New().setBillNo("ArRec_New_Rec_011").setOrg(org).setStatus("C")
                .setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE);
        List<CasRecBillDataDetailVO> recEntries = new ArrayList<>(2);
        recEntries.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(1).setCorebillno(coreBillNo).setCorebillentryseq(1L));
        recEntries.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(30)).setSeq(2).setCorebillno(coreBillNo).setCorebillentryseq(2L));
        DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal(billInfo, recEntries);
        OperateOption option = OperateOption.create();
        // Confirming the receipt triggers the core-number settlement checked below.
        OperationResult recResult = OperationServiceHelper.executeOperate("receivingrec", "cas_recbill",
                new Long[]{recBill.getLong("id")}, option);
        OperationHelper.assertResult(recResult);
        KDAssert.assertEquals("收款单确认收款失败", true, recResult.isSuccess());

        //应收单+收款单
        Long[] mainIds = new Long[]{arBill.getLong("id")};
        Long[] asstIds = new Long[]{recBill.getLong("id")};
        // Expected: header 80, detail rows 50 and 30, and the first plan row at 80 with 20 left.
        // These are the figures of the core material-row test.
        checkForTestCorePlan_1_001(mainIds, asstIds);

        // Unaudit should restore the initial state of both bills before they are re-submitted.
        OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", new Long[]{arBill.getLong("id")}, option);
        checkForTestCorePlan_1_002(mainIds, asstIds);

        // Re-submit and re-audit, then the same expectations as the first check.
        OperationServiceHelper.executeOperate("submit", "ar_finarbill", new Long[]{arBill.getLong("id")}, option);
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Long[]{arBill.getLong("id")}, option);
        checkForTestCorePlan_1_001(mainIds, asstIds);
    }

    /**
     * 应收和收款单的核心单据号自动结算-按计划行结算模型的结算正确性（正负分录行）
     * 这个测试方法解释同【testCoreDetail_1】
     */
    @TestMethod(value = 8)
    @DisplayName("应收收款->核心单据号自动结算->计划行结算模型->正负分录行")
    @Test
    public void testCorePlan_2() {
        // Negative-row core case: rows of 100 and -60 against receipt entries of 50 and -30.
        String coreBillNo = "ArRec_New_AR_Core_4";
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinArBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1))
                .setSeq(1).setCorebillno(coreBillNo).setCorebillentryseq(1L));
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60)).setQuantity(BigDecimal.valueOf(-1))
                .setSeq(2).setCorebillno(coreBillNo).setCorebillentryseq(2L));
        DynamicObject arBill = FinArBillTestDataProvider.buildNewByPriceAndQuantity("ArRec_New_AR_008", org, details);

        CasRecBillDataVO billInfo = CasRecBillDataVO.New().setBillNo("ArRec_New_Rec_012").setOrg(org).setStatus("C")
                .setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id")).setExchangerate(BigDecimal.ONE);
        List<CasRecBillDataDetailVO> recEntries = new ArrayList<>(2);
        recEntries.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(1).setCorebillno(coreBillNo).setCorebillentryseq(1L));
        recEntries.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(-30)).setSeq(2).setCorebillno(coreBillNo).setCorebillentryseq(2L));
        DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal(billInfo, recEntries);
        OperateOption option = OperateOption.create();
        OperationResult recResult = OperationServiceHelper.executeOperate("receivingrec", "cas_recbill",
                new Long[]{recBill.getLong("id")}, option);
        OperationHelper.assertResult(recResult);
        KDAssert.assertEquals("收款单确认收款失败", true, recResult.isSuccess());

        //应收单+收款单
        Long[] mainIds = new Long[]{arBill.getLong("id")};
        Long[] asstIds = new Long[]{recBill.getLong("id")};
        // Expected: header 20, detail rows 50 and -30, and the first plan row at 20.
        checkForTestCorePlan_2_001(mainIds, asstIds);

        // Unaudit should reset both bills. Submit and audit then rebuild the same settlement.
        OperationServiceHelper.executeOperate("unaudit", "ar_finarbill", new Long[]{arBill.getLong("id")}, option);
        checkForTestCorePlan_2_002(mainIds, asstIds);

        OperationServiceHelper.executeOperate("submit", "ar_finarbill", new Long[]{arBill.getLong("id")}, option);
        OperationServiceHelper.executeOperate("audit", "ar_finarbill", new Long[]{arBill.getLong("id")}, option);
        checkForTestCorePlan_2_001(mainIds, asstIds);
    }

    /**
     * 应收和收款单的手工结算-按物料行结算模型的结算正确性（正数分录行）
     * Step 1： 按合计金额70手工结算应收单与收款单，生成结算关系；
     * Step 2： 反结算该结算关系
     */
    @TestMethod(value = 9)
    @DisplayName("应收收款->手工结算->物料行结算模型->正数分录行")
    @Test
    public void testManualDetail_1() {
        // Manual settlement in the material-row organisation with rows of 100 and 60, 160 in
        // total.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinArBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
        DynamicObject arBill = FinArBillTestDataProvider.buildNewByPriceAndQuantity("ArRec_New_AR_009", org, details);

        List<CasRecBillDataDetailVO> recEntries = new ArrayList<>(2);
        // Receipt entries of 50 and 30 come to 80, more than the 70 settled below, so part of the
        // receipt stays open.
        recEntries.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(50)).setSeq(1));
        recEntries.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(30)).setSeq(2));
        // This overload builds the receipt from a bill number and organisation, rather than from a
        // CasRecBillDataVO header as in the core tests.
        DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal("ArRec_New_Rec_013", org, recEntries);
        //拿到要结算单据集合
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(arBill, BigDecimal.valueOf(70), true);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(recBill, BigDecimal.valueOf(70), true);

        // "recsettle" selects the manual settle service for receivables and receipts.
        IManualSettleService service = SettleServiceFactory.getManualService("recsettle");
        ManualSettleParam param = new ManualSettleParam();
        // setTotal(true) goes with the total-based rows built above. The org id and that org's
        // settle entry parameters come from ArApHelper.getArSettleParam.
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getArSettleParam(orgId));
        // Settles directly on the stored bills. The check expects 70 taken from the first
        // receivable row and 50 + 20 from the two receipt entries.
        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = new Long[]{arBill.getLong("id")};
        Long[] asstIds = new Long[]{recBill.getLong("id")};
        checkForTestManualDetail_1_001(mainIds, asstIds);

        // Collects the settle record ids linking this pair. Unsettle on "ar_settlerecord" then
        // reverses that settlement.
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds,asstIds,true);
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ar_settlerecord",
                settleRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unSettleResult);
        // After unsettle, both bills should be back in their initial state.
        checkForTestManualDetail_1_002(mainIds, asstIds);
    }

    /**
     * 应收和收款单的手工结算-按物料行结算模型的结算正确性（正负分录行）
     * 这个测试方法解释同【testManualDetail_1】
     */
    @TestMethod(value = 10)
    @DisplayName("应收收款->手工结算->物料行结算模型->正负分录行")
    @Test
    public void testManualDetail_2() {
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinArBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60)).setQuantity(BigDecimal.valueOf(-1)).setSeq(2));
        DynamicObject arBill = FinArBillTestDataProvider.buildNewByPriceAndQuantity("ArRec_New_AR_010", org, details);

        List<CasRecBillDataDetailVO> recEntries = new ArrayList<>(2);
        // Receipt entries of 10 and 30 total 40, equal to the bill's net 100 − 60. Settling 40
        // should therefore clear both bills completely.
        recEntries.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(10)).setSeq(1));
        recEntries.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(30)).setSeq(2));
        DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal("ArRec_New_Rec_014", org, recEntries);
        //拿到要结算单据集合
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(arBill, BigDecimal.valueOf(40), true);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(recBill, BigDecimal.valueOf(40), true);

        IManualSettleService service = SettleServiceFactory.getManualService("recsettle");
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getArSettleParam(orgId));
        // Expected result: the header reads "settled", and both rows, including the -60 row, are
        // fully used.
        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = new Long[]{arBill.getLong("id")};
        Long[] asstIds = new Long[]{recBill.getLong("id")};
        checkForTestManualDetail_2_001(mainIds, asstIds);

        // Settle records are found by querying "ar_settlerecord" on mainbillid alone, instead of
        // through the helper used by the other manual tests.
        QFilter filter = new QFilter("mainbillid", "in", mainIds);
        DynamicObject[] settleRecords = BusinessDataServiceHelper.load("ar_settlerecord", "id", filter.toArray());
        // distinct drops repeated ids before the unsettle runs on every record returned for this
        // bill.
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ar_settlerecord",
                Arrays.stream(settleRecords).map(settleRecord -> settleRecord.getLong("id")).distinct().toArray(), OperateOption.create());
        OperationHelper.assertResult(unSettleResult);
        // Unsettle should return both bills to their initial state.
        checkForTestManualDetail_2_002(mainIds, asstIds);
    }

    /**
     * 应收和收款单的手工结算-按计划行结算模型的结算正确性（正数分录行）
     * 这个测试方法解释同【testManualDetail_1】
     */
    @TestMethod(value = 11)
    @DisplayName("应收收款->手工结算->计划行结算模型->正数分录行")
    @Test
    public void testManualPlan_1() {
        // Plan-row organisation, rows of 100 and 60, and receipt entries of 10 and 30.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        List<FinArBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
        DynamicObject arBill = FinArBillTestDataProvider.buildNewByPriceAndQuantity("ArRec_New_AR_011", org, details);

        List<CasRecBillDataDetailVO> recEntries = new ArrayList<>(2);
        recEntries.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(10)).setSeq(1));
        recEntries.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(30)).setSeq(2));
        DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal("ArRec_New_Ar_015", org, recEntries);
        //拿到要结算单据集合
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(arBill, BigDecimal.valueOf(40), true);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(recBill, BigDecimal.valueOf(40), true);

        IManualSettleService service = SettleServiceFactory.getManualService("recsettle");
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getArSettleParam(orgId));
        // The same service and parameters as the material-row test. Only the organisation, and
        // with it the settle model, differs.
        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = new Long[]{arBill.getLong("id")};
        Long[] asstIds = new Long[]{recBill.getLong("id")};
        checkForTestManualPlan_1_001(mainIds, asstIds);

        // Settle record ids come from the helper, and unsettle should restore both bills.
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds,asstIds,true);
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ar_settlerecord",
                settleRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unSettleResult);
        checkForTestManualPlan_1_002(mainIds, asstIds);
    }

    /**
     * 应收和收款单的手工结算-按计划行结算模型的结算正确性（正负分录行）
     * 这个测试方法解释同【testManualDetail_1】
     */
    @TestMethod(value = 12)
    @DisplayName("应收收款->手工结算->计划行结算模型->正负分录行")
    @Test
    public void testManualPlan_2() {
        // Plan-row organisation with rows of 100 and -60 against receipt entries of 10 and 30,
        // netting exactly to 40.
        DynamicObject org = BaseDataTestProvider.getPlanInitOrg();
        List<FinArBillDataDetailVO> details = new ArrayList<>(2);
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        details.add(FinArBillDataDetailVO.New().setPrice(BigDecimal.valueOf(60)).setQuantity(BigDecimal.valueOf(-1)).setSeq(2));
        DynamicObject arBill = FinArBillTestDataProvider.buildNewByPriceAndQuantity("ArRec_New_AR_012", org, details);

        List<CasRecBillDataDetailVO> recEntries = new ArrayList<>(2);
        recEntries.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(10)).setSeq(1));
        recEntries.add(CasRecBillDataDetailVO.New().setPriceTaxTotal(BigDecimal.valueOf(30)).setSeq(2));
        DynamicObject recBill = CasRecBillTestDataProvider.buildByEntryPriceTaxTotal("ArRec_New_Rec_016", org, recEntries);
        //拿到要结算单据集合
        DynamicObject[] mainRows = ManualSettleUnitTestHelper.buildMainRowsByTotal(arBill, BigDecimal.valueOf(40), true);
        DynamicObject[] asstRows = ManualSettleUnitTestHelper.buildAsstRowsByTotal(recBill, BigDecimal.valueOf(40), true);

        IManualSettleService service = SettleServiceFactory.getManualService("recsettle");
        ManualSettleParam param = new ManualSettleParam();
        param.setTotal(true);
        Long orgId = org.getLong("id");
        param.setOrgPk(orgId);
        param.setSettleEntryParam(ArApHelper.getArSettleParam(orgId));
        // Settling 40 should clear the bill and the receipt, giving the same figures as the
        // material-row negative case.
        service.manualSettle(mainRows, asstRows, param);

        Long[] mainIds = new Long[]{arBill.getLong("id")};
        Long[] asstIds = new Long[]{recBill.getLong("id")};
        checkForTestManualPlan_2_001(mainIds, asstIds);

        // Unsettle through the helper's record ids, then expect the initial state.
        Set<Long> settleRecordIds = ManualSettleUnitTestHelper.getSettleRecordIds(mainIds,asstIds,true);
        OperationResult unSettleResult = OperationServiceHelper.executeOperate("unsettle", "ar_settlerecord",
                settleRecordIds.toArray(), OperateOption.create());
        OperationHelper.assertResult(unSettleResult);
        checkForTestManualPlan_2_002(mainIds, asstIds);
    }

    /**
     * Checks the state after the 50 push under the material-row model: half of each detail row is
     * settled, and the 80 lands on the first plan row.
     */
    private void checkForTestBOTPDetail_1_001(Long[] mainIds, Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // "partsettle" is expected because only 80 of the bill's 160 is settled.
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        // All four header amounts are expected at 80, the receipt's 50 + 30.
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(80));
        //应收单分录（物料行）
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // All six amounts of the first detail row are 50, half of its 100.
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50), BigDecimal.valueOf(50),  BigDecimal.valueOf(50),  BigDecimal.valueOf(50),  BigDecimal.valueOf(50),  BigDecimal.valueOf(50));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // All six amounts of the second detail row are 30, half of its 60.
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(30), BigDecimal.valueOf(30),  BigDecimal.valueOf(30),  BigDecimal.valueOf(30),  BigDecimal.valueOf(30),  BigDecimal.valueOf(30));
        //应收单分录（计划行）
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // The first plan row expects 80 and 20 in each pair. They add up to that row's 100, so the
        // whole 80 went onto it.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        DynamicObject planEntry1 = planEntries.get(1);
        // The second plan row expects 0 and 60, so it is untouched by the push.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(0), BigDecimal.valueOf(60), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(60), BigDecimal.valueOf(60));

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // The pushed receipt is expected to be fully used.
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);

        // Checks the settle records between these bill ids for their amounts and journal, with the
        // flag set to true.
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, true);
    }

    /**
     * After the full push, the bill and the second receipt are both expected to be finished.
     */
    private void checkForTestBOTPDetail_1_002(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // The two flags passed to validateFinishBill are used unchanged in every BOTP full-push
        // check.
        FinArBillTestChecker.validateFinishBill(needCheckMainBill, true, false);

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, true);
    }

    /**
     * Checks the state after the first receipt's confirmation is cancelled but before it is
     * unaudited.
     */
    private void checkForTestBOTPDetail_1_003(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        // The header still expects 80, which is what the full-push receipt alone now accounts for.
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(80));
        //应收单分录（物料行）
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // The first two amounts change to the row's full 100 and 0, while the last four keep 50.
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // Same pattern for the 60 row: 60 and 0 first, then 30 in the last four.
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(60), BigDecimal.valueOf(0), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30));
        //应收单分录（计划行）
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // The first plan row's first two amounts are expected at 100 and 0, and the rest keep 80,
        // 80, 20, 20.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        DynamicObject planEntry1 = planEntries.get(1);
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(60), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(60), BigDecimal.valueOf(60));

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
        DynamicObject entry0 = entries.get(0);
        // The cancelled receipt's first entry expects 50, three zeros, then 50 and 50.
        CasRecBillTestChecker.validateBillLockAndSettleAmt(entry0, BigDecimal.valueOf(50), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject entry1 = entries.get(1);
        // Its second entry follows the same pattern with 30.
        CasRecBillTestChecker.validateBillLockAndSettleAmt(entry1, BigDecimal.valueOf(30), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(30), BigDecimal.valueOf(30));
    }

    /**
     * Checks the bill after the first receipt is deleted. The figures equal the first check,
     * because the full-push receipt settled the other 80.
     */
    private void checkForTestBOTPDetail_1_004(Long[] mainIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(80));
        //应收单分录（物料行）
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject detailEntry1 = detailEntries.get(1);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30));
        //应收单分录（计划行）
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        DynamicObject planEntry1 = planEntries.get(1);
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(0), BigDecimal.valueOf(60), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(60), BigDecimal.valueOf(60));
    }

    /**
     * Checks the 20 push against rows of 100 and -60: each row is halved, and the first plan row
     * holds half of the net 40.
     */
    private void checkForTestBOTPDetail_2_001(Long[] mainIds, Long[] asstIds) {
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        // 20 of the net 40 is settled, so all four header amounts are 20 and the status stays
        // partial.
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // The negative row expects -30 in every amount, half of its -60.
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30));
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // The first plan row expects 20 in every amount, the settled half of its 40.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20));

        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, true);
    }

    /**
     * After the full push of the remaining 20, the bill and the receipt are both expected to be
     * finished.
     */
    private void checkForTestBOTPDetail_2_002(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateFinishBill(needCheckMainBill, true, false);

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, true);
    }

    /**
     * State after cancelling the 20 receipt's confirmation, before it is unaudited.
     */
    private void checkForTestBOTPDetail_2_003(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        //应收单分录（物料行）
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // The negative row's first two amounts return to -60 and 0, and the other four stay at
        // -30.
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-60), BigDecimal.valueOf(0), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30));
        //应收单分录（计划行）
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // The first plan row reads 40 and 0 first, then 20 in the remaining four amounts.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(40), BigDecimal.valueOf(0), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20));

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
        DynamicObject entry0 = entries.get(0);
        // The receipt entries keep 50 and -30 only in their last two amounts. The middle three are
        // zero.
        CasRecBillTestChecker.validateBillLockAndSettleAmt(entry0, BigDecimal.valueOf(50), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject entry1 = entries.get(1);
        CasRecBillTestChecker.validateBillLockAndSettleAmt(entry1, BigDecimal.valueOf(-30), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30));
    }

    /**
     * After deleting the 20 receipt, the figures match the first check because the full-push
     * receipt covers the other 20.
     */
    private void checkForTestBOTPDetail_2_004(Long[] mainIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        //应收单分录（物料行）
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject detailEntry1 = detailEntries.get(1);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30));
        //应收单分录（计划行）
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
    }

    /**
     * Checks the 50 push under the plan-row model. The plan rows mirror the detail rows at 50 and
     * 30, instead of 80 going on the first plan row.
     */
    private void checkForTestBOTPPlan_1_001(Long[] mainIds, Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(80));
        //应收单分录（物料行）
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject detailEntry1 = detailEntries.get(1);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30));
        //应收单分录（计划行）
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // The first plan row expects 50 throughout, matching the first detail row.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject planEntry1 = planEntries.get(1);
        // The second plan row expects 30 throughout. Under the material-row model it stays at 0
        // and 60.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30));

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, true);
    }

    /**
     * After the full push in the plan-row organisation, both bills are expected to be finished.
     */
    private void checkForTestBOTPPlan_1_002(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateFinishBill(needCheckMainBill, true, false);

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, true);
    }

    /**
     * State after cancelling the first receipt under the plan-row model.
     */
    private void checkForTestBOTPPlan_1_003(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(80));
        //应收单分录（物料行）
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject detailEntry1 = detailEntries.get(1);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(60), BigDecimal.valueOf(0), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30));
        //应收单分录（计划行）
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // The first plan row reads 100 and 0 first, then 50 in the other four amounts.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject planEntry1 = planEntries.get(1);
        // The second plan row reads 60 and 0 first, then 30 in the other four amounts.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(60), BigDecimal.valueOf(0), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30));

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
        DynamicObject entry0 = entries.get(0);
        // The receipt entries keep 50 and 30 in their last two amounts only.
        CasRecBillTestChecker.validateBillLockAndSettleAmt(entry0, BigDecimal.valueOf(50), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject entry1 = entries.get(1);
        CasRecBillTestChecker.validateBillLockAndSettleAmt(entry1, BigDecimal.valueOf(30), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(30), BigDecimal.valueOf(30));
    }

    /**
     * After the first receipt is deleted, the plan rows are again 50 and 30, now carried by the
     * full-push receipt.
     */
    private void checkForTESTBOTPPlan_1_004(Long[] mainIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(80));
        //应收单分录（物料行）
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject detailEntry1 = detailEntries.get(1);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30));
        //应收单分录（计划行）
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject planEntry1 = planEntries.get(1);
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30));
    }

    /**
     * Checks the 20 push in the plan-row organisation against rows of 100 and -60. Detail and plan
     * figures match the material-row negative case.
     */
    private void checkForTestBOTPPlan_2_001(Long[] mainIds, Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject detailEntry1 = detailEntries.get(1);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30));
        //应收单分录（计划行）
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // The first plan row expects 20 throughout, half of its 40.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20));

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, true);
    }

    /**
     * After the full push, the bill and the receipt should both be finished.
     */
    private void checkForTestBOTPPlan_2_002(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateFinishBill(needCheckMainBill, true, false);

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, true);
    }

    /**
     * State after cancelling the 20 receipt under the plan-row model.
     */
    private void checkForTestBOTPPlan_2_003(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        //应收单分录（物料行）
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject detailEntry1 = detailEntries.get(1);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-60), BigDecimal.valueOf(0), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30));
        //应收单分录（计划行）
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // The first plan row reads 40 and 0 first, then 20 in the other four amounts.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(40), BigDecimal.valueOf(0), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20));

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
        DynamicObject entry0 = entries.get(0);
        // Only one receipt entry is checked here, holding 20 in its first and last two amounts.
        CasRecBillTestChecker.validateBillLockAndSettleAmt(entry0, BigDecimal.valueOf(20), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
    }

    /**
     * After the first receipt is deleted, the figures return to those of the first check for this
     * test.
     */
    private void checkForTestBOTPPlan_2_004(Long[] mainIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        //应收单分录（物料行）
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject detailEntry1 = detailEntries.get(1);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30));
        //应收单分录（计划行）
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
    }

    /**
     * Checks the settlement made by core number when the receipt is confirmed. The figures are
     * those of the material-row push: 80 in total, all of it on the first plan row.
     */
    private void checkForTestCoreDetail_1_001(Long[] mainIds, Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill,BigDecimal.valueOf(80),BigDecimal.valueOf(80),BigDecimal.valueOf(80),BigDecimal.valueOf(80));
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject detailEntry1 = detailEntries.get(1);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30));
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        DynamicObject planEntry1 = planEntries.get(1);
        // The second plan row stays at 0 and 60, because the whole 80 fits on the first plan row
        // of 100.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(0), BigDecimal.valueOf(60), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(60), BigDecimal.valueOf(60));

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
        // Settle records between the core-matched bills are checked the same way as for pushed
        // receipts.
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, true);
    }

    /**
     * After the receivable bill is unaudited, both bills are expected in their initial state, with
     * no settlement left.
     */
    private void checkForTestCoreDetail_1_002(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateInitialBill(needCheckMainBill);
        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);
    }

    /**
     * Checks the core-number settlement for the negative rows: 50 and -30 settled, which nets to
     * 20 of 40.
     */
    private void checkForTestCoreDetail_2_001(Long[] mainIds, Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill,BigDecimal.valueOf(20),BigDecimal.valueOf(20),BigDecimal.valueOf(20),BigDecimal.valueOf(20));
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject detailEntry1 = detailEntries.get(1);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30));
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // The first plan row expects 20 throughout.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20));

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, true);
    }

    /**
     * Unaudit of the receivable bill should leave both bills as built.
     */
    private void checkForTestCoreDetail_2_002(Long[] mainIds, Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateInitialBill(needCheckMainBill);
        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);
    }

    /**
     * Core-number settlement with rows of 100 and 60. It expects 80 on the first plan row, leaving
     * 20, and 0 on the second.
     */
    private void checkForTestCorePlan_1_001(Long[] mainIds, Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(80));
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject detailEntry1 = detailEntries.get(1);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30), BigDecimal.valueOf(30));
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(80), BigDecimal.valueOf(80), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        DynamicObject planEntry1 = planEntries.get(1);
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(0), BigDecimal.valueOf(60), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(60), BigDecimal.valueOf(60));

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, true);
    }

    /**
     * After unaudit of the receivable bill, both bills should show their initial state.
     */
    private void checkForTestCorePlan_1_002(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateInitialBill(needCheckMainBill);
        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);
    }

    /**
     * Core-number settlement with rows of 100 and -60. It expects 20 on the header and on the
     * first plan row.
     */
    private void checkForTestCorePlan_2_001(Long[] mainIds, Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill, "partsettle");
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20));
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
        DynamicObject detailEntry1 = detailEntries.get(1);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30), BigDecimal.valueOf(-30));
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(20));

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, true);
    }

    /**
     * Unaudit of the receivable bill should reset both bills.
     */
    private void checkForTestCorePlan_2_002(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateInitialBill(needCheckMainBill);
        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);
    }

    /**
     * Checks the manual settlement of 70 under the material-row model. The first receivable row
     * absorbs all 70, and the receipt gives 50 from its first entry and 20 from its second.
     */
    private void checkForTestManualDetail_1_001(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill,"partsettle");
        // 70 settled and 160 − 70 = 90 still open on the header.
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill, BigDecimal.valueOf(70),BigDecimal.valueOf(70), BigDecimal.valueOf(90), BigDecimal.valueOf(90));
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // The first row expects 70 settled and 30 left of its 100 in each pair.
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(70), BigDecimal.valueOf(30), BigDecimal.valueOf(70), BigDecimal.valueOf(70), BigDecimal.valueOf(30), BigDecimal.valueOf(30));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // The second row stays at 0 settled and 60 open, because the first row covered the whole
        // 70.
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(0), BigDecimal.valueOf(60), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(60), BigDecimal.valueOf(60));
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // The first plan row matches the first detail row, at 70 and 30.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(70), BigDecimal.valueOf(30), BigDecimal.valueOf(70), BigDecimal.valueOf(70),
                BigDecimal.valueOf(30), BigDecimal.valueOf(30));
        DynamicObject planEntry1 = planEntries.get(1);
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(0), BigDecimal.valueOf(60), BigDecimal.valueOf(0), BigDecimal.valueOf(0),
                BigDecimal.valueOf(60), BigDecimal.valueOf(60));

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        DynamicObjectCollection entries = needCheckAsstBill.getDynamicObjectCollection("entry");
        DynamicObject entry0 = entries.get(0);
        // The first receipt entry is fully used: 50 and 0 in each pair.
        CasRecBillTestChecker.validateBillLockAndSettleAmt(entry0, BigDecimal.valueOf(50), BigDecimal.valueOf(0), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        DynamicObject entry1 = entries.get(1);
        // The second receipt entry gives 20 of its 30, leaving 10. With the first entry that makes
        // 50 + 20 = 70.
        CasRecBillTestChecker.validateBillLockAndSettleAmt(entry1, BigDecimal.valueOf(20), BigDecimal.valueOf(10), BigDecimal.valueOf(20), BigDecimal.valueOf(20), BigDecimal.valueOf(10), BigDecimal.valueOf(10));

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, true);
    }

    /**
     * After unsettle, both bills should be back to how they were built.
     */
    private void checkForTestManualDetail_1_002(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateInitialBill(needCheckMainBill);
        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);
    }

    /**
     * Checks the manual settlement of 40 against rows of 100 and -60. Net 40 meets a receipt of 10
     * + 30, so everything is cleared.
     */
    private void checkForTestManualDetail_2_001(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // "settled" rather than "partsettle", because the net amount is fully used.
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill,"settled");
        // 40 settled and 0 left in both remaining amounts.
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill,BigDecimal.valueOf(40),BigDecimal.valueOf(40),BigDecimal.valueOf(0),BigDecimal.valueOf(0));
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // The positive row is fully used: 100, 0, 100, 100, 0, 0.
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // The negative row is fully used too, with -60 in place of 100.
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-60), BigDecimal.valueOf(0), BigDecimal.valueOf(-60), BigDecimal.valueOf(-60), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // The first plan row holds the net 40 and has nothing left.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(40), BigDecimal.valueOf(0), BigDecimal.valueOf(40), BigDecimal.valueOf(40),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0));

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // The receipt's 40 is fully used, so it is expected to be finished.
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, true);
    }

    /**
     * After unsettle, both bills should be in their initial state.
     */
    private void checkForTestManualDetail_2_002(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateInitialBill(needCheckMainBill);
        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);
    }

    /**
     * Checks the manual settlement of 40 under the plan-row model. All of it goes to the first
     * plan row, and the detail rows share it 25 and 15.
     */
    private void checkForTestManualPlan_1_001(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill,"partsettle");
        // 40 settled and 160 − 40 = 120 still open on the header.
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill,BigDecimal.valueOf(40),BigDecimal.valueOf(40), BigDecimal.valueOf(120), BigDecimal.valueOf(120));
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        // The first row expects 25 and 75. Its share is 40 × 100 / 160 = 25, leaving 75 of 100.
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(25), BigDecimal.valueOf(75), BigDecimal.valueOf(25), BigDecimal.valueOf(25), BigDecimal.valueOf(75),
                BigDecimal.valueOf(75));
        DynamicObject detailEntry1 = detailEntries.get(1);
        // The second row expects 15 and 45. Its share is 40 × 60 / 160 = 15, leaving 45 of 60.
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(15), BigDecimal.valueOf(45), BigDecimal.valueOf(15), BigDecimal.valueOf(15), BigDecimal.valueOf(45),
                BigDecimal.valueOf(45));
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // The first plan row takes all 40 and keeps 60 of its 100.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(40), BigDecimal.valueOf(60), BigDecimal.valueOf(40), BigDecimal.valueOf(40), BigDecimal.valueOf(60), BigDecimal.valueOf(60));
        DynamicObject planEntry1 = planEntries.get(1);
        // The second plan row is untouched at 0 and 60.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry1, BigDecimal.valueOf(0), BigDecimal.valueOf(60), BigDecimal.valueOf(0), BigDecimal.valueOf(0), BigDecimal.valueOf(60), BigDecimal.valueOf(60));

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        // The receipt's 10 + 30 is fully used, so it should be finished.
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);

        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, true);
    }

    /**
     * After unsettle, both bills should be back to their initial state.
     */
    private void checkForTestManualPlan_1_002(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateInitialBill(needCheckMainBill);
        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);
    }

    /**
     * Manual settlement of 40 under the plan-row model with rows of 100 and -60. The figures are
     * identical to the material-row negative case.
     */
    private void checkForTestManualPlan_2_001(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        // The net 40 is fully settled, so the header status is "settled".
        FinArBillTestChecker.validateHeadSettleStatus(needCheckMainBill,"settled");
        FinArBillTestChecker.validateHeadSettleAmt(needCheckMainBill,BigDecimal.valueOf(40),BigDecimal.valueOf(40),BigDecimal.valueOf(0),BigDecimal.valueOf(0));
        DynamicObjectCollection detailEntries = needCheckMainBill.getDynamicObjectCollection("entry");
        DynamicObject detailEntry0 = detailEntries.get(0);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry0, BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        DynamicObject detailEntry1 = detailEntries.get(1);
        FinArBillTestChecker.validateDetailLockAndSettleAmt(detailEntry1, BigDecimal.valueOf(-60), BigDecimal.valueOf(0), BigDecimal.valueOf(-60), BigDecimal.valueOf(-60), BigDecimal.valueOf(0), BigDecimal.valueOf(0));
        DynamicObjectCollection planEntries = needCheckMainBill.getDynamicObjectCollection("planentity");
        DynamicObject planEntry0 = planEntries.get(0);
        // The first plan row holds 40, with 0 left in both remaining amounts.
        FinArBillTestChecker.validatePlanLockAndSettleAmt(planEntry0, BigDecimal.valueOf(40), BigDecimal.valueOf(0), BigDecimal.valueOf(40), BigDecimal.valueOf(40),
                BigDecimal.valueOf(0), BigDecimal.valueOf(0));

        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateFinishBill(needCheckAsstBill);
        SettleRecordTestChecker.checkSettleAmtAndJournal(mainIds, asstIds, true);
    }

    /**
     * After unsettle, both bills should show their initial state.
     */
    private void checkForTestManualPlan_2_002(Long[] mainIds,  Long[] asstIds) {
        //应收单
        DynamicObject[] needCheckMainBills = FinArBillTestDataProvider.loadData(mainIds);
        DynamicObject needCheckMainBill = needCheckMainBills[0];
        FinArBillTestChecker.validateInitialBill(needCheckMainBill);
        //收款单
        DynamicObject[] needCheckAsstBills = CasRecBillTestDataProvider.loadData(asstIds);
        DynamicObject needCheckAsstBill = needCheckAsstBills[0];
        CasRecBillTestChecker.validateInitialBill(needCheckAsstBill);
    }

}
