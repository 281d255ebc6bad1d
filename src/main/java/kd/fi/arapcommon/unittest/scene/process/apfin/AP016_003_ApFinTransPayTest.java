/*
 * Tests transfer-payment ("转付") on finance payable bills from the list view. Each scenario creates
 * a source payable bill and selects it in the list. It then generates transfer bills, either row
 * by row or for the whole bill, and audits, unaudits and deletes them. After each step it reloads
 * the source bill and checks its settle status, locked amounts and settled amounts against fixed
 * figures. The list view and the transfer parameter are set once in initData and shared by all
 * scenarios. @TestMethod orders the scenarios 1 to 4, and the last one clears ConfigCache.
 */
package kd.fi.arapcommon.unittest.scene.process.apfin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;

import org.junit.Test;

/**
 * @Description 应付单-转付单
 */
public class AP016_003_ApFinTransPayTest extends AbstractJUnitTestPlugIn {


    /**
     * Simulator bound to this test plug-in; scenarios 2 and 3 use it to click list toolbar items
     * and to post raw client actions to the transfer dialog.
     */
    private SimulatorTestHelper util = new SimulatorTestHelper(this);

    // 列表视图
    private IListView listView = null;

    /**
     * Runs before the scenarios and prepares the list they share; every scenario searches and
     * clicks on listView, so this must have run first.
     */
    @Override
    public void initData() {
        // The base setup runs first so that getView() returns the test's view before it is cast.
        super.initData();
        // The cast requires the plug-in to run against a list view; any other view type throws
        // ClassCastException here.
        listView = (IListView) getView();
        // Selects the detail init org from the base data provider on the list, before any scenario
        // searches for bills by number.
        FinApBillTestHelper.selectInitOrg(this, BaseDataTestProvider.getDetailInitOrg().getLong("id"));
        // 转付参数 isTransferasSaved 设为 false
        ConfigCache.put("ap_stdconfig", "isTransferasSaved", "false");
    }

    /**
     * <h1>按行转付场景1: 应付单勾选物料分录单行按行转付</h1>
     * <p>
     * 审核时应将应付单单行锁定金额进行结算处理（即累计实际结算金额和累计本位币实结金额）并生成结算记录关联业务单据与转付单。
     */
    @TestMethod(1)
    @DisplayName("财务应付单-按行转付（物料行）")
    @Test
    public void ApFinUnitTest_003_1() throws InterruptedException {
        // 1-准备应付单
        DynamicObject srcBill = FinApBillTestDataProvider.createFinApBill(false, true, false, true,
                "AP016_003_apfin_1");
        // Only the id is kept, because the in-memory source bill goes stale after each operation
        // and is reloaded by id every time it is checked.
        long srcPk = srcBill.getLong("id");

        // 2-生成转付单
        FinApBillTestHelper.searchOneRowDataByBillNo(this, "AP016_003_apfin_1");

        // Transfers the selected row by row; the checks below expect one transfer bill with two
        // detail rows of 15 and 30, totalling 45.
        FinApBillTestHelper.turnPayByRow(this);

        // 3-校验生成的转付单与来源单据
        Long transBillId = validateExistTransBill(srcPk, 1).get(0);
        // 校验转付单
        DynamicObject transBill = BusinessDataServiceHelper.loadSingle(transBillId, "ap_finapbill");
        // Runs before audit: the transfer bill must exist in status "B", with all of its 45 still
        // unsettled.
        validateTransBillByRow(transBill);

        // 校验源单
        srcBill = BusinessDataServiceHelper.loadSingle(srcPk, "ap_finapbill");
        // With isAudit false the source must still be unsettled, but the 45 is already locked on
        // its rows.
        validateSrcBillByRow(srcBill, transBillId, false);

        // 4-审核转付单
        OperateOption option = OperateOption.create();
        // The audit result is not asserted here; its effect is checked through the journal data
        // and the source bill's settled amounts that follow.
        OperationServiceHelper.executeOperate("audit", "ap_finapbill",
                new Long[]{transBillId}, option);

        // Journal data is checked against the reloaded transfer bill, because audit writes to the
        // stored bill and not to the copy loaded earlier.
        FinApBillTestChecker.validateApFinJournalData(BusinessDataServiceHelper.loadSingle(transBillId,
                "ap_finapbill"));

        // 校验处理源单据：
        srcBill = BusinessDataServiceHelper.loadSingle(srcPk, "ap_finapbill");
        // 校验应付单锁定金额结算，结算金额累计
        validateSrcBillByRow(srcBill, transBillId, true);

        // The same one-second pause comes before unaudit in every scenario, so the unaudit happens
        // at a later time than the audit.
        Thread.sleep(1000);
        // 反审核转付单
        OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit",
                "ap_finapbill", new Long[]{transBillId}, option);
        // Unlike audit and delete, the unaudit result is asserted, so a failed unaudit stops the
        // scenario here.
        OperationHelper.assertResult(unauditResult);

        // 校验处理源单据
        srcBill = BusinessDataServiceHelper.loadSingle(srcPk, "ap_finapbill");
        // After unaudit the transfer bill still exists, so the source returns to its pre-audit
        // state: unsettled, with the 45 still locked.
        validateSrcBillByRow(srcBill, transBillId, false);

        // 删除转付单
        OperationServiceHelper.executeOperate("delete", "ap_finapbill",
                new Long[]{transBillId}, option);
        // 校验删除后的源单
        srcBill = BusinessDataServiceHelper.loadSingle(srcPk, "ap_finapbill");
        // 校验恢复到为转付操作的初始状态
        FinApBillTestChecker.validateInitialApFin(srcBill);
    }


    /**
     * <h1>整单转付场景2：应付单整单转付（一对一）</h1>
     * <p>
     * 审核时应将应付单总账锁定金额进行结算处理（即累计实际结算金额和累计本位币实结金额）并生成结算记录关联业务单据与转付单。
     */
    @TestMethod(2)
    @DisplayName("财务应付单-整单转付(一对一，物料行)")
    @Test
    public void ApFinUnitTest_003_2() throws InterruptedException {
        // Uses the three-argument overload with flags (false, true); scenario 3 passes (true,
        // false). The bill number is the key later used to find the bill in the list.
        DynamicObject srcBill = FinApBillTestDataProvider.createFinApBill(false, true,
                "AP016_003_apfin_2");
        long srcPk = srcBill.getLong("id");
        // Exactly one row must be selected before the toolbar click, because the transfer dialog
        // is built from the list selection.
        FinApBillTestHelper.searchOneRowDataByBillNo(this, "AP016_003_apfin_2");
        // Clicking "transferall" opens the transfer dialog as a child view; later values are typed
        // into its model, not into the list.
        IFormView turnPayView = util.clickBarItemReturnChildView(listView,
                "transferall", "transferall");

        // Row index 0 is the dialog's first transfer line, which exists without adding an entry.
        IDataModel turnPayModel = turnPayView.getModel();
        // 汇率设为5
        turnPayModel.setValue("head_exchangerate", BigDecimal.valueOf(5));
        // Each transfer line needs its own counterparty and pay property, set by row index.
        turnPayModel.setValue("t_asstact", BaseDataTestProvider.getSupplier(), 0);
        turnPayModel.setValue("t_payproperty", BaseDataTestProvider.getPayProperty(), 0);
        // 90 plus tax 10 must give a price-tax total of 100, the full source amount, as the
        // assertion below checks. With the rate of 5, the transfer bill's local figures become 450
        // and 500.
        turnPayModel.setValue("transamount", BigDecimal.valueOf(90), 0);
        turnPayModel.setValue("transtax", BigDecimal.valueOf(10), 0);

        // 校验转付分摊结果
        assertEquals("第一行转付应付金额不等于转付金额+转付税额", 0, BigDecimal.valueOf(100).compareTo(
                (BigDecimal) turnPayModel.getValue("transpricetaxtotal")));

        // 生成转付单
        turnPayView.invokeOperation("transferall");
        // 1-校验生成的转付单
        Long transBillId = validateExistTransBill(srcPk, 1).get(0);
        // 校验转付单
        DynamicObject transBill = BusinessDataServiceHelper.loadSingle(transBillId, "ap_finapbill");
        // Checks the one-to-one result: head, detail and plan amounts of 100 (500 in local
        // currency at rate 5), with nothing settled yet.
        validateTransBillByBill(transBill);

        // 校验源单据是否更新总账结算金额
        srcBill = BusinessDataServiceHelper.loadSingle(srcPk, "ap_finapbill");
        // The source keeps its own local amount of 604.5; the rate of 5 typed into the dialog
        // applies only to the transfer bill.
        validateSrcBillByBill(srcBill, transBillId, false);

        // 2-审核转付单
        OperationServiceHelper.executeOperate("audit", "ap_finapbill",
                new Long[]{transBillId}, OperateOption.create());

        // Once audited, the transfer bill must carry journal data; the checker reads it from the
        // freshly loaded bill.
        FinApBillTestChecker.validateApFinJournalData(BusinessDataServiceHelper.loadSingle(transBillId,
                "ap_finapbill"));

        // 校验处理源单据(校验应付单总账锁定金额结算，结算金额累计)
        srcBill = BusinessDataServiceHelper.loadSingle(srcPk, "ap_finapbill");
        // A one-to-one whole-bill transfer settles the whole 100, so the source must be fully
        // settled, with a settle record linking it to the transfer bill.
        validateSrcBillByBill(srcBill, transBillId, true);

        // Same pause as in scenario 1, before unaudit.
        Thread.sleep(1000);
        // 3-反审核转付单
        OperationServiceHelper.executeOperate("unaudit", "ap_finapbill",
                new Long[]{transBillId}, OperateOption.create());

        // 校验处理源单据
        srcBill = BusinessDataServiceHelper.loadSingle(srcPk, "ap_finapbill");
        // After unaudit the source is unsettled again, with its 100 still locked by the transfer
        // bill that still exists.
        validateSrcBillByBill(srcBill, transBillId, false);

        // 4-删除转付单
        OperationServiceHelper.executeOperate("delete", "ap_finapbill",
                new Long[]{transBillId}, OperateOption.create());

        // 校验删除后的源单
        srcBill = BusinessDataServiceHelper.loadSingle(srcPk, "ap_finapbill");
        // 校验恢复到为转付操作的初始状态
        FinApBillTestChecker.validateInitialApFin(srcBill);
    }


    /**
     * <h1>整单转付场景3：应付单整单转付（一对多）</h1>
     * <p>
     * 生成2笔转付单，分别审核后校验源单部分结算、完全结算的状态。
     */
    @TestMethod(3)
    @DisplayName("财务应付单-整单转付(一对多,计划行)")
    @Test
    public void ApFinUnitTest_003_3() throws InterruptedException {
        // Flags (true, false) build the source that this scenario labels as a plan-row bill; its
        // total is again 100.
        DynamicObject srcBill = FinApBillTestDataProvider.createFinApBill(true, false,
                "AP016_003_apfin_3");
        long srcPk = srcBill.getLong("id");
        FinApBillTestHelper.searchOneRowDataByBillNo(this, "AP016_003_apfin_3");
        IFormView turnPayView = util.clickBarItemReturnChildView(listView,
                "transferall", "transferall");
        // No exchange currency or rate is entered here, unlike scenario 2.
        IDataModel turnPayModel = turnPayView.getModel();
        // 不录入兑换币别&汇率
        turnPayModel.setValue("t_asstact", BaseDataTestProvider.getSupplier(), 0);
        turnPayModel.setValue("t_payproperty", BaseDataTestProvider.getPayProperty(), 0);
        // The first line is 40 plus tax 10, so 50; together with the second line's 50, the two
        // lines cover the source's 100.
        turnPayModel.setValue("transamount", BigDecimal.valueOf(40), 0);
        turnPayModel.setValue("transtax", BigDecimal.valueOf(10), 0);

        // 新增一行
        util.invokeAction(turnPayView,
                "[{\"key\":\"advcontoolbarap\",\"methodName\":\"itemClick\",\"args\":[\"newentry\",\"newentry\"],\"postData\":[{},[]]}]");
        // Row index 1 only exists after the "newentry" action above; setting it earlier would
        // address a missing row.
        turnPayModel.setValue("t_asstact", BaseDataTestProvider.getSupplier(), 1);
        turnPayModel.setValue("t_payproperty", BaseDataTestProvider.getPayProperty(), 1);
        turnPayModel.setValue("transamount", BigDecimal.valueOf(50), 1);
        // The second line has no tax, so its price-tax total of 50 is set directly instead of
        // amount plus tax.
        turnPayModel.setValue("transpricetaxtotal", BigDecimal.valueOf(50), 1);

        // 生成转付单
        turnPayView.invokeOperation("transferall");

        // 应付单关联2笔转付单
        // 1-查生成的转付单
        List<Long> transBillIds = validateExistTransBill(srcPk, 2);

        // The query order of the two ids is not fixed, so the bill with non-zero tax (the first
        // line, tax 10) is picked out as "one".
        long transBillOnePk = getTransBillOne(transBillIds);
        // Whatever id is not "one" is "two". Long unboxes to long here, so the comparison is by
        // value; get() throws if both ids were equal.
        long transBillTwoPk = transBillIds.stream().filter(billId -> billId != transBillOnePk).findFirst().get();
        // 校验关联源单未结算
        srcBill = BusinessDataServiceHelper.loadSingle(srcPk, "ap_finapbill");
        // Before any audit both transfer bills only lock amounts, so the source is checked as
        // unsettled ("30").
        validateSrcByBillOne2More(srcBill, transBillOnePk, "30");
        // 2-审核一笔转付单
        OperationServiceHelper.executeOperate("audit", "ap_finapbill",
                new Long[]{transBillOnePk}, OperateOption.create());

        // 校验前后继关系状态
        srcBill = BusinessDataServiceHelper.loadSingle(srcPk, "ap_finapbill");
        // Auditing one bill settles 50 of 100, so the source must be partly settled ("10"), with
        // 50 on each head, detail and plan settle figure.
        validateSrcByBillOne2More(srcBill, transBillOnePk, "10");

        // 校验transBillOnePk的流水数据
        FinApBillTestChecker.validateApFinJournalData(BusinessDataServiceHelper.loadSingle(transBillOnePk,
                "ap_finapbill"));

        // 3-审核另一笔转付单
        OperationServiceHelper.executeOperate("audit", "ap_finapbill",
                new Long[]{transBillTwoPk}, OperateOption.create());
        // Reloaded after the second audit, because the status check that follows reads this copy.
        srcBill = BusinessDataServiceHelper.loadSingle(srcPk, "ap_finapbill");
        // 校验transBillTwoPk的流水数据
        FinApBillTestChecker.validateApFinJournalData(BusinessDataServiceHelper.loadSingle(transBillTwoPk,
                "ap_finapbill"));
        // 校验关联的源单结算状态=完全结算
        validateSrcByBillOne2More(srcBill, transBillOnePk, "20");

        // Same pause before unaudit as in the other scenarios.
        Thread.sleep(1000);

        // 4-反审核两笔转付单
        OperationServiceHelper.executeOperate("unaudit",
                "ap_finapbill", new Long[]{transBillOnePk, transBillTwoPk}, OperateOption.create());
        // 校验关联的源单状态=未结算
        srcBill = BusinessDataServiceHelper.loadSingle(srcPk, "ap_finapbill");
        // Both bills are unaudited in one call; afterwards the source is back to unsettled ("30"),
        // still fully locked.
        validateSrcByBillOne2More(srcBill, transBillOnePk, "30");

        // 5-删除两笔转付单
        OperationServiceHelper.executeOperate("delete", "ap_finapbill",
                new Long[]{transBillOnePk, transBillTwoPk}, OperateOption.create());

        // 校验删除后的源单
        srcBill = BusinessDataServiceHelper.loadSingle(srcPk, "ap_finapbill");
        // 校验恢复到为转付操作的初始状态
        FinApBillTestChecker.validateInitialApFin(srcBill);
    }


    /**
     * Ordered last so that it runs after all three scenarios; it empties ConfigCache, including
     * the transfer parameter put in initData.
     */
    @TestMethod(4)
    @DisplayName("清空参数")
    @Test
    public void clear_args_4() {
        // clear() empties the whole cache, not only the key set in initData.
        ConfigCache.clear();
        // A constant assertion; the method has nothing to verify beyond the clear call running.
        assertEquals(true, true);
    }

    /**
     * Checks the one-to-many source bill by status code: "10" is partly settled, "20" fully
     * settled and "30" unsettled. Any other string asserts nothing. Only detail row 0 and plan row
     * 0 are read. For the head figures, the first pair falls as the second pair rises, always
     * summing to 100: 100/0 before audit and 50/50 after one audit.
     */
    private void validateSrcByBillOne2More(DynamicObject srcBill, long transBillId, String args) {
        DynamicObjectCollection detailEntry = srcBill.getDynamicObjectCollection("detailentry");
        DynamicObjectCollection planEntity = srcBill.getDynamicObjectCollection("planentity");

        // These codes are local to this test; they are not bill field values.
        if ("10".equals(args)) {
            // 部分结算
            assertEquals("源单应为部分结算", "partsettle",
                    srcBill.getString("settlestatus"));
            FinApBillTestChecker.validateApFinHeadSettleAmt(srcBill, BigDecimal.valueOf(50), BigDecimal.valueOf(50),
                    BigDecimal.valueOf(50), BigDecimal.valueOf(50));
            FinApBillTestChecker.validateApFinDetailSettleAmt(detailEntry.get(0), BigDecimal.valueOf(50),
                    BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
            FinApBillTestChecker.validateApFinPlanSettleAmt(planEntity.get(0),
                    BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50), BigDecimal.valueOf(50));
            // Only the settle record between the source and the first transfer bill is checked, in
            // both the "10" case and the "20" case.
            SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{srcBill.getLong("id")},
                    new Long[]{transBillId}, false);

        } else if ("20".equals(args)) {
            // 完全结算
            FinApBillTestChecker.validateFinishApFin(srcBill, true, false);
            // Even when fully settled, the id passed is the one the caller gives, which in
            // scenario 3 is always transBillOnePk.
            SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{srcBill.getLong("id")},
                    new Long[]{transBillId}, false);

        } else if ("30".equals(args)) {
            // 未结算
            assertEquals("源单应为未结算", "unsettle",
                    srcBill.getString("settlestatus"));
            // Unsettled: head 100/100 still open with nothing settled; the detail and plan lock
            // checks expect the full 100 locked.
            FinApBillTestChecker.validateApFinHeadSettleAmt(srcBill, BigDecimal.valueOf(100), BigDecimal.valueOf(100),
                    BigDecimal.ZERO, BigDecimal.ZERO);
            FinApBillTestChecker.validateApFinDetailSettleAmt(detailEntry.get(0), BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.valueOf(100), BigDecimal.valueOf(100));
            // 校验分录行锁定金额
            FinApBillTestChecker.validateApFinDetailLockAmt(detailEntry.get(0),
                    BigDecimal.valueOf(100), BigDecimal.ZERO);

            FinApBillTestChecker.validateApFinPlanSettleAmt(planEntity.get(0), BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.valueOf(100), BigDecimal.valueOf(100));
            // 校验计划行锁定金额
            FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(0),
                    BigDecimal.valueOf(100), BigDecimal.ZERO);
        }
    }


    /**
     * Expected shape of the one-to-one transfer bill at rate 5: amount 90→450, tax 10, total
     * 100→500. It is submitted ("B") and fully unsettled.
     */
    private void validateTransBillByBill(DynamicObject transBill) {
        assertEquals("转付单非提交态", "B", transBill.getString("billstatus"));

        // 校验单据头金额
        FinApBillTestChecker.validateApFinHeadAmt(transBill, BigDecimal.valueOf(90), BigDecimal.valueOf(450.0),
                BigDecimal.valueOf(10), BigDecimal.valueOf(100), BigDecimal.valueOf(500.0));
        // 校验单据头锁定&结算金额
        FinApBillTestChecker.validateApFinHeadSettleAmt(transBill, BigDecimal.valueOf(100), BigDecimal.valueOf(500.0),
                BigDecimal.ZERO, BigDecimal.ZERO);
        // 校验分录行金额
        DynamicObjectCollection detailEntry = transBill.getDynamicObjectCollection("detailentry");
        // One detail row with quantity 1, carrying the whole 90 + 10 = 100 (500 local).
        FinApBillTestChecker.validateApFinDetailData(detailEntry.get(0), BigDecimal.ONE,
                BigDecimal.valueOf(90), BigDecimal.valueOf(10), BigDecimal.valueOf(90), BigDecimal.valueOf(450.0),
                BigDecimal.valueOf(100), BigDecimal.valueOf(500));
        // 校验分录行锁定&结算金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(0), BigDecimal.ZERO,
                BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(100),
                BigDecimal.valueOf(500));
        // 校验计划行金额、结算、锁定金额
        DynamicObjectCollection planEntity = transBill.getDynamicObjectCollection("planentity");
        // One plan row holding the whole 100 (500 local), with nothing settled.
        FinApBillTestChecker.validateApFinPlanEntry(planEntity.get(0), BigDecimal.valueOf(100),
                BigDecimal.valueOf(500), BigDecimal.ZERO, BigDecimal.valueOf(100), BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.valueOf(100), BigDecimal.valueOf(500));
    }

    /**
     * For the one-to-one source, isAudit true expects full settlement plus a settle record. False
     * expects unsettled with the full 100 (604.5 local) locked on detail row 0 and plan row 0.
     */
    private void validateSrcBillByBill(DynamicObject srcBill, long transBillId, boolean isAudit) {
        if (isAudit) {
            // 全额结算
            FinApBillTestChecker.validateFinishApFin(srcBill, true, false);

            SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{srcBill.getLong("id")},
                    new Long[]{transBillId}, false);

        } else {
            assertEquals("源单应为未结算", "unsettle",
                    srcBill.getString("settlestatus"));
            // 金额校验，未结算
            FinApBillTestChecker.validateApFinHeadSettleAmt(srcBill, BigDecimal.valueOf(100), BigDecimal.valueOf(604.5),
                    BigDecimal.ZERO, BigDecimal.ZERO);
            // 校验分录行锁定&结算金额
            DynamicObjectCollection detailEntry = srcBill.getDynamicObjectCollection("detailentry");
            // The detail amounts are quantity 1, amount 100 and tax 0; the local amount of 604.5
            // differs from the transfer bill's 500.
            FinApBillTestChecker.validateApFinDetailData(detailEntry.get(0), BigDecimal.ONE,
                    BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.valueOf(100), BigDecimal.valueOf(604.5),
                    BigDecimal.valueOf(100), BigDecimal.valueOf(604.5));
            FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(0),
                    BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.valueOf(100), BigDecimal.valueOf(604.5));
            // 计划行金额
            DynamicObjectCollection planEntity = srcBill.getDynamicObjectCollection("planentity");
            FinApBillTestChecker.validateApFinPlanEntry(planEntity.get(0), BigDecimal.valueOf(100),
                    BigDecimal.valueOf(604.5), BigDecimal.valueOf(100), BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(100), BigDecimal.valueOf(604.5));
        }
    }

    /**
     * Expected by-row transfer bill: two detail rows whose totals 15 + 30 give the head total 45.
     * The amounts 10 + 30 give 40 and the taxes 5 + 0 give 5.0; the local figures equal the
     * original ones.
     */
    private void validateTransBillByRow(DynamicObject transBill) {
        assertEquals("转付单非提交态", "B", transBill.getString("billstatus"));
        // 校验单据头金额
        FinApBillTestChecker.validateApFinHeadAmt(transBill, BigDecimal.valueOf(40), BigDecimal.valueOf(40),
                BigDecimal.valueOf(5.0), BigDecimal.valueOf(45), BigDecimal.valueOf(45));

        // 校验单据头锁定&结算金额
        FinApBillTestChecker.validateApFinHeadSettleAmt(transBill, BigDecimal.valueOf(45), BigDecimal.valueOf(45),
                BigDecimal.ZERO, BigDecimal.ZERO);

        // 校验分录行(数据行1)
        DynamicObjectCollection detailEntry = transBill.getDynamicObjectCollection("detailentry");
        // Row one: quantity 2, amount 10, tax 5, total 15.
        FinApBillTestChecker.validateApFinDetailData(detailEntry.get(0), BigDecimal.valueOf(2),
                BigDecimal.valueOf(5), BigDecimal.valueOf(5), BigDecimal.valueOf(10), BigDecimal.valueOf(10),
                BigDecimal.valueOf(15), BigDecimal.valueOf(15));
        // 校验分录行锁定&结算金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(0), BigDecimal.ZERO,
                BigDecimal.valueOf(15), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(15),
                BigDecimal.valueOf(15));

        // 校验分录行(数据行2)
        FinApBillTestChecker.validateApFinDetailData(detailEntry.get(1), BigDecimal.ONE,
                BigDecimal.valueOf(30), BigDecimal.ZERO, BigDecimal.valueOf(30), BigDecimal.valueOf(30),
                BigDecimal.valueOf(30), BigDecimal.valueOf(30));
        // 校验分录行锁定&结算金额
        FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(1), BigDecimal.ZERO,
                BigDecimal.valueOf(30), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.valueOf(30),
                BigDecimal.valueOf(30));

        // 校验计划行金额、结算、锁定金额
        DynamicObjectCollection planEntity = transBill.getDynamicObjectCollection("planentity");
        // A single plan row holds the whole 45, unsettled.
        FinApBillTestChecker.validateApFinPlanEntry(planEntity.get(0), BigDecimal.valueOf(45),
                BigDecimal.valueOf(45), BigDecimal.ZERO, BigDecimal.valueOf(45), BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.valueOf(45), BigDecimal.valueOf(45));
    }

    /**
     * Checks the source of the by-row transfer of 45 out of 100. The lock is spread differently on
     * the two entries. On detail rows it is 15 of 70 plus 30 of 30; on plan rows it is all 45 on
     * the first row (25 left) and none on the second (30 left). isAudit selects the settled or the
     * unsettled figures.
     */
    private void validateSrcBillByRow(DynamicObject srcBill, long transBillId, boolean isAudit) {
        if (isAudit) {
            // 部分结算：结算状态变化、总账锁定/结算金额
            assertEquals("源单应为部分结算", "partsettle",
                    srcBill.getString("settlestatus"));

            // Auditing settles the locked 45, so 100 − 45 = 55 stays open and 45 is settled, in
            // both original and local currency.
            FinApBillTestChecker.validateApFinHeadSettleAmt(srcBill, BigDecimal.valueOf(55),
                    BigDecimal.valueOf(55), BigDecimal.valueOf(45), BigDecimal.valueOf(45));

        } else {
            assertEquals("源单应为未结算", "unsettle",
                    srcBill.getString("settlestatus"));

            // Unaudited: the whole 100 is still open and nothing is settled.
            FinApBillTestChecker.validateApFinHeadSettleAmt(srcBill, BigDecimal.valueOf(100),
                    BigDecimal.valueOf(100), BigDecimal.ZERO, BigDecimal.ZERO);
        }

        // 校验分录行(数据行1)
        DynamicObjectCollection detailEntry = srcBill.getDynamicObjectCollection("detailentry");
        // Detail row one locks 15 of its 70. After audit 15 is settled and 70 − 15 = 55 stays
        // open.
        if (isAudit) {
            FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(0),
                    BigDecimal.valueOf(15), BigDecimal.valueOf(55), BigDecimal.valueOf(15.0), BigDecimal.valueOf(15.0),
                    BigDecimal.valueOf(55), BigDecimal.valueOf(55));
            // 校验分录行(数据行2)
            FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(1),
                    BigDecimal.valueOf(30), BigDecimal.ZERO, BigDecimal.valueOf(30), BigDecimal.valueOf(30),
                    BigDecimal.ZERO, BigDecimal.ZERO);

        } else {
            // Before audit the lock figures are the same, but nothing is settled and all 70 stays
            // open.
            FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(0),
                    BigDecimal.valueOf(15), BigDecimal.valueOf(55), BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.valueOf(70), BigDecimal.valueOf(70));
            // 校验分录行(数据行2)
            FinApBillTestChecker.validateApFinDetailLockAndSettleAmt(detailEntry.get(1),
                    BigDecimal.valueOf(30), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.valueOf(30), BigDecimal.valueOf(30));
        }

        // 校验计划行锁定金额、结算金额
        DynamicObjectCollection planEntity = srcBill.getDynamicObjectCollection("planentity");
        // These lock figures are the same whether or not the bill is audited: plan row one has 45
        // locked and 25 free (70 in all).
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(0), BigDecimal.valueOf(45),
                BigDecimal.valueOf(25));

        // Plan row two takes none of the lock; its 30 stays free even though detail row two is
        // fully locked.
        FinApBillTestChecker.validateApFinPlanLockAmt(planEntity.get(1),
                BigDecimal.ZERO, BigDecimal.valueOf(30));


        // After audit, plan row one has 45 settled and 25 open; plan row two has 30 open.
        if (isAudit) {
            FinApBillTestChecker.validateApFinPlanSettleAmt(planEntity.get(0), BigDecimal.valueOf(45),
                    BigDecimal.valueOf(45), BigDecimal.valueOf(25), BigDecimal.valueOf(25));

            FinApBillTestChecker.validateApFinPlanSettleAmt(planEntity.get(1), BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.valueOf(30), BigDecimal.valueOf(30));

        } else {
            // Before audit, plan row one has all 70 open and plan row two has all 30 open.
            FinApBillTestChecker.validateApFinPlanSettleAmt(planEntity.get(0), BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.valueOf(70), BigDecimal.valueOf(70));

            FinApBillTestChecker.validateApFinPlanSettleAmt(planEntity.get(1), BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.valueOf(30), BigDecimal.valueOf(30));
        }

        // A settle record between the source and the transfer bill is only expected once the
        // transfer bill is audited.
        if (isAudit) {
            // 校验生成结算记录
            SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{srcBill.getLong("id")},
                    new Long[]{transBillId}, false);
        }
    }


    /**
     * Finds transfer bills by source id and the istanspay flag, asserts that there are exactly
     * `quantity` of them, and returns their ids in query order. For any quantity other than 1 it
     * returns the first two ids as a fixed-size list.
     */
    private List<Long> validateExistTransBill(Long srcBillId, int quantity) {
        QFilter filter = new QFilter("sourcebillid", "=", srcBillId);
        filter.and("istanspay", "=", Boolean.TRUE);
        DynamicObjectCollection transBills = QueryServiceHelper.query(
                "ap_finapbill", "id", new QFilter[]{filter});
        // The check is written as assertEquals(true, size == quantity), so a failure reports the
        // message rather than the two counts.
        assertEquals("未生成转付单或生成转付单数量不对", true, transBills.size() == quantity);

        if (quantity == 1) {
            return Collections.singletonList(transBills.get(0).getLong("id"));
        } else {
            return Arrays.asList(transBills.get(0).getLong("id"), transBills.get(1).getLong("id"));
        }
    }


    /**
     * Picks, among the given ids, the transfer bill whose tax is not zero. In scenario 3 only the
     * first line (tax 10) produces such a bill, so exactly one matches.
     */
    private long getTransBillOne(List<Long> transBillIds) {
        DynamicObject queryOne = QueryServiceHelper.queryOne("ap_finapbill", "id", new QFilter[]{
                new QFilter("id", "in", transBillIds),
                new QFilter("tax", "!=", BigDecimal.ZERO)});
        return queryOne.getLong("id");
    }

}
