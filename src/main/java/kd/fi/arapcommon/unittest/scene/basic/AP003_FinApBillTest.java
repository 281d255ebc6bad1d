/*
 * Drives the payable bill form as a scripted UI test through its list view. Each numbered step
 * opens a new bill from the list toolbar, fills header and detail-row fields through the data
 * model, and checks the amounts the form recomputes. It then runs save and, in later steps,
 * submit, audit and unaudit. Every step uses the list view captured in initData. Each fill helper
 * first deletes any stored bill with its target bill number, then calls checkEntryAmt,
 * checkDiscountEntryAmt and checkEntryandHeadPriceTaxTotal. These read row and header fields and
 * fail on any mismatch with hand-computed expectations.
 */
package kd.fi.arapcommon.unittest.scene.basic;

import java.math.BigDecimal;
import java.math.RoundingMode;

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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.ViewInfoTestHelper;

import org.junit.Test;

/**
 * getView, loadData, initData, assertInvokeOperation and assertEquals are not declared here, so
 * they come from the base test plug-in class.
 */
public class AP003_FinApBillTest extends AbstractJUnitTestPlugIn {
    /**
     * Pause in milliseconds (10 seconds) that case9 waits between audit and unaudit.
     */
    private static final long sleepTime = 10000;
    /**
     * Null until initData casts the plug-in's view into it; every step opens its new bill from
     * this list, so all steps depend on initData having run first.
     */
    private IListView listView = null;
    /**
     * Simulator helper bound to this plug-in; it clicks toolbar items, returns the child form a
     * click opens, and replays JSON client actions against a view.
     */
    private SimulatorTestHelper util = new SimulatorTestHelper(this);

    /**
     * 初始化操作，自动的
     */
    @Override
    public void initData() {
        // Base setup runs first, so getView below returns the form the plug-in was started on.
        super.initData();
        // The cast holds only when the plug-in runs on a list form; any other view type throws
        // ClassCastException here.
        listView = (IListView) this.getView();
    }

    /**
     * 测试步骤1 应付对象应用组织切换
     */
    @TestMethod(1)
    @DisplayName("财务应付单本端全流程测试-切换组织")
    @Test
    public void changeOrg() {
        // Org record from the data provider; only its id is used, spliced into the filter JSON
        // below.
        DynamicObject initOrg = BaseDataTestProvider.getDetailInitOrg();
        //1.切换组织
        String param = "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"billtype.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"bizdate\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"billstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"org.id\"],\"Value\":[\"" + initOrg.getLong("id") + "\"],\"Compare\":[\"\"]}],\"entry\"],\"postData\":[{},[]]}]";
        // Replays a commonSearch on the list's filter container: billtype.id, bizdate and
        // billstatus are sent with empty values and org.id with the provider's org id, so the list
        // is filtered to that org.
        util.invokeAction(listView, param);
        // The assertion itself cannot fail; this step fails only if a call above throws.
        assertEquals(true, true);
    }

    /**
     * 测试步骤2 本端全流程
     */
    @TestMethod(2)
    @DisplayName("case1:录入含税价=是、录入总价=否")
    @Test
    public void case1() {
        //新增应付单据
        IFormView apBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        //录入字段值
        fillCase1FieldValues(apBillView, "AP003_FinApBill_01");
        //点保存
        OperationResult opResult = apBillView.invokeOperation("save");
        // Case 1 lets fillCase1FieldValues delete any bill numbered AP003_FinApBill_01 and then
        // fill and check row 0 in tax-inclusive unit-price mode with discounts; save must then
        // succeed, and the form is closed without saving again.
        assertInvokeOperation(opResult);
        //关闭且不保存界面
        apBillView.close();
    }

    /**
     * 测试步骤3 本端全流程
     */
    @TestMethod(3)
    @DisplayName("case2:录入含税价=是、录入总价=是")
    @Test
    public void case2() {
        //新增应付单据
        IFormView apBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        //录入字段值
        fillCase2FieldValues(apBillView, "AP003_FinApBill_02");
        //点保存
        OperationResult opResult = apBillView.invokeOperation("save");
        // Case 2 fills AP003_FinApBill_02 in tax-inclusive total-entry mode, where unit prices
        // derive from the entered total; save must succeed.
        assertInvokeOperation(opResult);
        //关闭且不保存界面
        apBillView.close();
    }

    /**
     * 测试步骤4 本端全流程
     */
    @TestMethod(4)
    @DisplayName("case3:录入含税价=否、录入总价=否")
    @Test
    public void case3() {
        //新增应付单据
        IFormView apBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        //录入字段值
        fillCase3FieldValues(apBillView, "AP003_FinApBill_03");
        //点保存
        OperationResult opResult = apBillView.invokeOperation("save");
        // Case 3 fills AP003_FinApBill_03 by entering the tax-exclusive unit price; save must
        // succeed.
        assertInvokeOperation(opResult);
        //关闭且不保存界面
        apBillView.close();
    }

    /**
     * 测试步骤5 本端全流程
     */
    @TestMethod(5)
    @DisplayName("case4:录入含税价=否、录入总价=是")
    @Test
    public void case4() {
        //新增应付单据
        IFormView apBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        //录入字段值
        fillCase4FieldValues(apBillView, "AP003_FinApBill_04");
        //点保存
        OperationResult opResult = apBillView.invokeOperation("save");
        // Case 4 fills AP003_FinApBill_04 by entering the tax-exclusive row amount, from which
        // prices derive; save must succeed.
        assertInvokeOperation(opResult);
        //关闭且不保存界面
        apBillView.close();
    }

    /**
     * 测试步骤6 本端全流程
     */
    @TestMethod(6)
    @DisplayName("case5:录入数量=2、单价=100、税率=V13")
    @Test
    public void case5() {
        //新增应付单据
        IFormView apBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        //录入字段值
        fillCase5FieldValues(apBillView, "AP003_FinApBill_05");
        //点保存
        OperationResult opResult = apBillView.invokeOperation("save");
        // Case 5 is the only single-row case that sets a tax rate, so its checks expect a non-zero
        // tax; save must succeed.
        assertInvokeOperation(opResult);
        //关闭且不保存界面
        apBillView.close();
    }

    /**
     * 测试步骤7 本端全流程
     */
    @TestMethod(7)
    @DisplayName("case6:微调金额")
    @Test
    public void case6() {
        //新增应付单据
        IFormView apBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        //录入字段值
        fillCase6FieldValues(apBillView, "AP003_FinApBill_06");
        //点保存
        OperationResult opResult = apBillView.invokeOperation("save");
        // Case 6 overrides the computed amount after the isfx flag is set and asserts only that
        // amount plus tax still equals the total.
        assertInvokeOperation(opResult);
        //关闭且不保存界面
        apBillView.close();
    }

    /**
     * 测试步骤8 本端全流程
     */
    @TestMethod(8)
    @DisplayName("case7:微调应付金额")
    @Test
    public void case7() {
        //新增应付单据
        IFormView apBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        //录入字段值
        fillCase7FieldValues(apBillView, "AP003_FinApBill_07");
        //点保存
        OperationResult opResult = apBillView.invokeOperation("save");
        // Case 7 overrides the row total after the isfxpricetaxtotal flag is set, with the same
        // amount-plus-tax identity checked.
        assertInvokeOperation(opResult);
        //关闭且不保存界面
        apBillView.close();
    }

    /**
     * 测试步骤9 本端全流程
     */
    @TestMethod(9)
    @DisplayName("case8:修改币别，重新校验折本币")
    @Test
    public void case8() {
        //清数据
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "=", "AP003_FinApBill_08")});

        //新增应付单据
        IFormView apBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        // This bill is in US dollars at rate 6. Every base-currency expectation in checkEntryAmt
        // therefore becomes the foreign figure times 6, e.g. row 0's 400 × 6 = 2400.
        IDataModel model = apBillView.getModel();

        //录入字段值
        model.setValue("billno", "AP003_FinApBill_08");//应付单号
        //供应商
        model.setValue("asstact", BaseDataTestProvider.getSupplier());
        //款项类型
        model.setValue("payproperty", BaseDataTestProvider.getPayProperty());
        //币别
        model.setValue("currency", BaseDataTestProvider.getCurrencyUSD());
        //汇率
        model.setValue("exchangerate", 6);

        //添加4行数据到物料行
        String param = "[{\"key\":\"advcontoolbarap\",\"methodName\":\"itemClick\",\"args\":[\"newentry\",\"newdetailentry\"],\"postData\":[{},[]]}]";
        // Each replay clicks the add-row item on the detail toolbar once; rows 0 to 4 are filled
        // below, so the bill must hold five detail rows after these four clicks.
        util.invokeAction(apBillView, param);
        util.invokeAction(apBillView, param);
        util.invokeAction(apBillView, param);
        util.invokeAction(apBillView, param);

        // isincludetax and ispricetotal are set without a row index. Each pair set here therefore
        // only governs how the row filled next is recomputed. That row is checked at once, before
        // the next pair changes the mode.
        model.setValue("isincludetax", true);//含税
        model.setValue("ispricetotal", false);//总价
        model.setValue("quantity", 4, 0);//数量
        // Tax-inclusive price 100 at quantity 4 with no tax rate: amount and total both 400, tax
        // 0.
        model.setValue("pricetax", 100, 0);//含税单价
        checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("400"), new BigDecimal("400"), BigDecimal.ZERO, model);

        model.setValue("isincludetax", true);//含税
        // Total-entry mode: the entered total drives the unit prices instead of the other way
        // round.
        model.setValue("ispricetotal", true);//总价
        model.setValue("quantity", 4, 1);//数量
        // The total of 100 entered on row 1 is spread over quantity 4, giving unit prices of 100 /
        // 4 = 25.
        model.setValue("e_pricetaxtotal", 100, 1);//应付金额
        checkEntryAmt(1, new BigDecimal("25"), new BigDecimal("25"), new BigDecimal("100"), new BigDecimal("100"), BigDecimal.ZERO, model);

        model.setValue("isincludetax", false);//含税
        model.setValue("ispricetotal", false);//总价
        model.setValue("quantity", 4, 2);//数量
        // Tax-exclusive price 100 at quantity 4 yields amount and total 400 on row 2.
        model.setValue("price", 100, 2);//无税单价
        checkEntryAmt(2, new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("400"), new BigDecimal("400"), BigDecimal.ZERO, model);

        model.setValue("isincludetax", false);//含税
        model.setValue("ispricetotal", true);//总价
        model.setValue("quantity", 4, 3);//数量
        // Tax-exclusive amount 100 over quantity 4 gives unit price 25 on row 3.
        model.setValue("e_amount", 100, 3);//金额
        checkEntryAmt(3, new BigDecimal("25"), new BigDecimal("25"), new BigDecimal("100"), new BigDecimal("100"), BigDecimal.ZERO, model);

        model.setValue("isincludetax", false);//含税
        model.setValue("ispricetotal", false);//总价
        // Only row 4 gets a material and a tax rate id, so it alone is expected to carry tax: 2 ×
        // 100 = 200 before tax, tax 26, total 226, and 113 per unit.
        model.setValue("material", BaseDataTestProvider.getMaterial(), 4);//物料
        model.setValue("quantity", 2, 4);//数量
        model.setValue("price", 100, 4);//无税单价
        model.setValue("taxrateid", 1L, 4);//税率id
        checkEntryAmt(4, new BigDecimal("100"), new BigDecimal("113"), new BigDecimal("200"), new BigDecimal("226"), new BigDecimal("26"), model);

        // Row totals are 400 + 100 + 400 + 100 + 226 = 1226. The header total and the payment-plan
        // rows must both sum to that, and their base-currency versions to the rows' base sum.
        checkEntryandHeadPriceTaxTotal(model);

        //点保存
        OperationResult opResult = apBillView.invokeOperation("save");
        // Save must succeed with all five rows before the form is closed.
        assertInvokeOperation(opResult);
        //关闭且不保存界面
        apBillView.close();
    }

    /**
     * 测试步骤10 本端全流程
     */
    @Test
    @DisplayName("①提交校验已结算、未结算、已锁定、未锁定等金额 ②审核校验是否生成流水、应收金额、往来户等 ③反审核校验流水是否删除")
    @TestMethod(10)
    public void case9() throws InterruptedException {
        //清数据
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "=", "AP003_FinApBill_09")});

        //新增应付单据
        IFormView apBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        // One bill goes through save, submit, audit and unaudit in that order, each asserted
        // before the next runs.
        IDataModel model = apBillView.getModel();

        //录入字段值
        model.setValue("billno", "AP003_FinApBill_09");//应付单号
        //供应商
        model.setValue("asstact", BaseDataTestProvider.getSupplier());
        //款项类型
        model.setValue("payproperty", BaseDataTestProvider.getPayProperty());

        // fillCase1FieldValues deletes any stored bill numbered AP003_FinApBill_09 and sets bill
        // number, supplier and payment property again. It then fills row 0 with the case 1
        // quantities and discount steps.
        fillCase1FieldValues(apBillView, "AP003_FinApBill_09");

        //1.点保存
        OperationResult opResult = apBillView.invokeOperation("save");
        assertInvokeOperation(opResult);

        //2.点提交
        OperationResult submitOp = apBillView.invokeOperation("submit");
        // Submit runs on the saved bill and must succeed before totals are rechecked and audit is
        // attempted.
        assertInvokeOperation(submitOp);

        // Totals are rechecked on the model as it stands after submit has run.
        checkEntryandHeadPriceTaxTotal(model);//校验单据行金额合计和单据头金额合计

        //审核
        OperationResult auditOp = apBillView.invokeOperation("audit");
        // Audit must succeed; the bill's data entity is then handed to the journal checker, whose
        // comparisons are defined in FinApBillTestChecker.
        assertInvokeOperation(auditOp);
        //校验财务流水汇总表
        FinApBillTestChecker.validateApFinJournalData(model.getDataEntity());

        //审核后等待10秒
        Thread.sleep(sleepTime);
        //反审核
        OperationResult unauditOp = apBillView.invokeOperation("unaudit");
        // Unaudit runs only after the 10-second wait; the same data entity is then passed to the
        // checker to examine this bill's journal entries.
        assertInvokeOperation(unauditOp);
        //校验反审核后的财务流水
        FinApBillTestChecker.validateApFinJournalExist(model.getDataEntity());
    }

    /**
     * 测试步骤11 本端全流程
     */
    @TestMethod(11)
    @DisplayName("①财务应付费用代垫本单检查--审核生成应收")
    @Test
    public void case11() throws InterruptedException {
        //新增应付单据
        IFormView apBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        //录入代垫费用，触发联动逻辑,触发服务的校验
        fillSaleFeeCaseFieldValues(apBillView, "AP0011_FinApBill_01");
        //1点保存
        OperationResult opResult = apBillView.invokeOperation("save");
        // Bill AP0011_FinApBill_01 has the APFIN_SALEFEE bill type and a prepaid expense row.
        // After save, submit and audit, a linked receivable must exist, and after unaudit it must
        // be gone.
        assertInvokeOperation(opResult);

        //2点提交，触发检查服务
        OperationResult submitResult = apBillView.invokeOperation("submit");
        assertInvokeOperation(submitResult);

        //审核
        OperationResult auditResult = apBillView.invokeOperation("audit");
        // Five-second pause after audit, before the audit result is asserted and the receivable is
        // looked up.
        Thread.sleep(5000);
        assertInvokeOperation(auditResult);

        //核对自动生成应收单
        QFilter feeFilter = new QFilter("sourcebilltype", "=", "ap_finapbill");
        // Matches receivables whose source bill type is the payable bill and whose source id
        // equals this bill's id, compared as a string.
        feeFilter.and(new QFilter("sourcebillid", "=", String.valueOf(apBillView.getModel().getValue("id"))));
        // Narrows further to receivables whose bill type number is arfin_other_BT_S.
        feeFilter.and(new QFilter("billtype.number", "=", "arfin_other_BT_S"));
        boolean exists = QueryServiceHelper.exists("ar_finarbill", new QFilter[]{feeFilter});
        // The linked receivable must exist after audit.
        assertEquals("收付代垫自动生成其他应收单", true, exists);

        //反审核
        OperationResult unAuditResult = apBillView.invokeOperation("unaudit");
        assertInvokeOperation(unAuditResult);

        //核对自动删除应收单
        exists = QueryServiceHelper.exists("ar_finarbill", new QFilter[]{feeFilter});
        // The filter built above is reused, so this now requires that no matching receivable
        // remains after unaudit.
        assertEquals("收付代垫自动删除其他应收单", false, exists);

        apBillView.close();

    }

    /**
     * 测试步骤12 本端全流程
     */
    @TestMethod(12)
    @DisplayName("①财务应付整单折扣，输入折扣额，数量，查看字段变化")
    @Test
    public void case12() throws InterruptedException {
        //新增应付单据
        IFormView apBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        //录入字段值
        fillCase12FieldValues(apBillView, "AP0012_FinApBill_01");
        //点保存
        OperationResult opResult = apBillView.invokeOperation("save");
        // The five-row bill from fillCase12FieldValues, with row totals 100, -100, 100, 100 and
        // 100, is saved before the whole-bill discount is applied.
        assertInvokeOperation(opResult);

        // Clicks the totaldiscount item on the detail toolbar with an empty second argument.
        String param = "[{\"key\":\"advcontoolbarap\",\"methodName\":\"itemClick\",\"args\":[\"totaldiscount\",\"\"],\"postData\":[{},[]]}]";
        // Returns the page id of the dialog the click opens.
        String childPageId = ViewInfoTestHelper.getChildPageId(apBillView, param, this);
        // The dialog page is loaded by that id before its view is fetched with the same id.
        loadData(childPageId);

        IFormView discountView = getView(childPageId);
        IDataModel discountModel = discountView.getModel();
        // A discount of 299.99 is entered in the dialog; btnok then applies it across the bill's
        // detail rows.
        discountModel.setValue("discountamount", new BigDecimal("299.99"));
        //确定
        discountView.invokeOperation("btnok");

        IDataModel apModel = apBillView.getModel();
        // Rows are read from the bill's own model after the dialog has written the split back.
        DynamicObjectCollection entrys = apModel.getEntryEntity("detailentry");

        BigDecimal sumDiscountAmt = BigDecimal.ZERO;
        //校验折扣后方向有误
        for (DynamicObject entry : entrys) {
            BigDecimal totalAmt = entry.getBigDecimal("e_pricetaxtotal");
            BigDecimal discountAmt = entry.getBigDecimal("discountamount");
            // Each row's discount must have the same sign as its total, so row 1 with total -100
            // must take a negative share. A zero discount passes only on a zero total.
            KDAssert.assertEquals("折扣后方向有误", false, totalAmt.signum() != discountAmt.signum());
            // The summed shares must equal the entered 299.99 exactly, compared with compareTo
            // after the loop.
            sumDiscountAmt = sumDiscountAmt.add(discountAmt);
        }

        //校验整单折扣后界面金额有误
        KDAssert.assertEquals("整单折扣后界面金额有误", false, sumDiscountAmt.compareTo(new BigDecimal("299.99")) != 0);

        //变更第一行的数量
        apModel.setValue("quantity", 1, 0);
        //查询当前折扣额
        BigDecimal disAmt = (BigDecimal) apModel.getValue("discountamount", 0);
        // Row 0's quantity was just set to 1; its discount amount and discount rate are read back
        // and must be equal.
        BigDecimal disRate = (BigDecimal) apModel.getValue("discountrate", 0);
        // Multiplying by one leaves the value unchanged, so disRate still holds row 0's discount
        // rate.
        disRate = disRate.multiply(BigDecimal.ONE);
        //校验折扣额计算有误
        KDAssert.assertEquals("折扣额计算有误", false, disAmt.compareTo(disRate) != 0);

        // Tax rate id 1 is set on row 0, and the resulting percentage is read back for the formula
        // below.
        apModel.setValue("taxrateid", 1l, 0);
        BigDecimal taxrate = (BigDecimal) apModel.getValue("taxrate", 0);

        //校验折扣额计算有误
        KDAssert.assertEquals("折扣额计算有误", false, disAmt.compareTo(disRate) != 0);

        //修改 含税、数量，重新校验折扣额
        apModel.setValue("isincludetax", false);
        // Tax-exclusive entry and quantity 0.5 on row 0 change how the discount amount is derived
        // before the bill is saved.
        apModel.setValue("quantity", 0.5, 0);
        apBillView.invokeOperation("save");

        DynamicObject currency = (DynamicObject) apModel.getValue("currency");
        // Decimal places for amounts come from the bill currency's amtprecision.
        int amtPrecision = currency.getInt("amtprecision");
        // Expected discount is 0.5 × rate × (1 + taxrate / 100), rounded half-up to that
        // precision. For example, rate 10, tax 13 and precision 2 give 0.5 × 10 × 1.13 = 5.65.
        // Division by 100 is exact, so it cannot throw.
        disAmt = (BigDecimal) apModel.getValue("discountamount", 0);
        //校验折扣额计算有误
        KDAssert.assertEquals("折扣额计算有误", false, disAmt.compareTo((BigDecimal.valueOf(0.5).multiply(disRate.multiply(BigDecimal.ONE.add(taxrate.divide(new BigDecimal(100))))).setScale(amtPrecision, RoundingMode.HALF_UP))) != 0);

    }

    //本端全流程,case1:录入含税价=是、录入总价=否
    public void fillCase1FieldValues(IFormView apBillView, String billNo) {
        //清数据
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "=", billNo)});

        // Fills row 0 in tax-inclusive unit-price mode, then steps through three discount modes on
        // the same row. No tax rate is set, so tax stays 0 and tax-inclusive and tax-exclusive
        // prices match.
        IDataModel model = apBillView.getModel();
        model.setValue("billno", billNo);//应付单号
        //供应商
        model.setValue("asstact", BaseDataTestProvider.getSupplier());
        //款项类型
        model.setValue("payproperty", BaseDataTestProvider.getPayProperty());

        model.setValue("isincludetax", true);//含税
        model.setValue("ispricetotal", false);//总价
        model.setValue("material", BaseDataTestProvider.getMaterial(), 0);//物料
        model.setValue("quantity", 2, 0);//数量
        model.setValue("pricetax", 100, 0);//含税单价
        // Quantity 2 at tax-inclusive price 100 gives amount and total 200.
        checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("200"), new BigDecimal("200"), BigDecimal.ZERO, model);//校验单据行金额相关字段

        // Raising the quantity to 4 must recompute amount and total to 400 while both prices stay
        // 100.
        model.setValue("quantity", 4, 0);//数量
        checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("400"), new BigDecimal("400"), BigDecimal.ZERO, model);

        checkEntryandHeadPriceTaxTotal(model);

        //数量 = 4
        model.setValue("discountmode", "PERCENT", 0);//折扣方式
        // Percent mode at rate 17: actual price 100 × (1 − 0.17) = 83, amount 4 × 83 = 332,
        // discount 4 × 17 = 68.
        model.setValue("discountrate", 17, 0);//折扣率
        checkDiscountEntryAmt(0, new BigDecimal("100"), new BigDecimal("332"), new BigDecimal("83"), new BigDecimal("68"), model);

        model.setValue("discountmode", "PERUNIT", 0);//折扣方式
        // Per-unit mode takes 17 off each unit. It lands on the same 83, 332 and 68 as 17 percent
        // only because the list price is 100.
        model.setValue("discountrate", 17, 0);//单位折扣
        checkDiscountEntryAmt(0, new BigDecimal("100"), new BigDecimal("332"), new BigDecimal("83"), new BigDecimal("68"), model);

        model.setValue("discountmode", "TOTAL", 0);//折扣方式
        // Total mode takes 17 off the row: amount 400 − 17 = 383, actual price 383 / 4 = 95.75.
        model.setValue("discountamount", 17, 0);//折扣额
        checkDiscountEntryAmt(0, new BigDecimal("100"), new BigDecimal("383"), new BigDecimal("95.75"), new BigDecimal("17"), model);

        // The bill leaves this helper with discount mode NULL on row 0.
        model.setValue("discountmode", "NULL", 0);//折扣方式
    }

    //本端全流程,case2:录入含税价=是、录入总价=是
    public void fillCase2FieldValues(IFormView apBillView, String billNo) {
        //清数据
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "=", billNo)});

        // Fills row 0 in tax-inclusive total-entry mode, so the entered total stays fixed and the
        // prices move.
        IDataModel model = apBillView.getModel();
        model.setValue("billno", billNo);//应付单号
        //供应商
        model.setValue("asstact", BaseDataTestProvider.getSupplier());
        //款项类型
        model.setValue("payproperty", BaseDataTestProvider.getPayProperty());

        model.setValue("isincludetax", true);//含税
        model.setValue("ispricetotal", true);//总价
        model.setValue("material", BaseDataTestProvider.getMaterial(), 0);//物料
        model.setValue("quantity", 2, 0);//数量
        model.setValue("e_pricetaxtotal", 100, 0);//应付金额
        // Total 100 over quantity 2 gives unit price 50.
        checkEntryAmt(0, new BigDecimal("50"), new BigDecimal("50"), new BigDecimal("100"), new BigDecimal("100"), BigDecimal.ZERO, model);//校验单据行金额相关字段

        // Quantity 4 keeps the entered total of 100 and halves the price to 25.
        model.setValue("quantity", 4, 0);//数量
        checkEntryAmt(0, new BigDecimal("25"), new BigDecimal("25"), new BigDecimal("100"), new BigDecimal("100"), BigDecimal.ZERO, model);

        checkEntryandHeadPriceTaxTotal(model);//校验单据行金额合计和单据头金额合计

        //数量 = 4
        model.setValue("discountmode", "PERCENT", 0);//折扣方式
        model.setValue("discountrate", 7, 0);//折扣率
        // Percent 7 with the total held at 100: actual price stays 25 and list price becomes 25 /
        // 0.93 = 26.8817, shown as 26.88. Discount is 4 × 26.8817 − 100 = 7.527, rounded to 7.53.
        checkDiscountEntryAmt(0, new BigDecimal("26.88"), new BigDecimal("100"), new BigDecimal("25"), new BigDecimal("7.53"), model);

        model.setValue("discountmode", "PERUNIT", 0);//折扣方式
        model.setValue("discountrate", 7, 0);//单位折扣
        // Per-unit 7 with the total fixed: list price 25 + 7 = 32, discount 4 × 7 = 28.
        checkDiscountEntryAmt(0, new BigDecimal("32"), new BigDecimal("100"), new BigDecimal("25"), new BigDecimal("28"), model);

        model.setValue("discountmode", "TOTAL", 0);//折扣方式
        model.setValue("discountamount", 7, 0);//折扣额
        // Total mode 7: list price (100 + 7) / 4 = 26.75, discount 7.
        checkDiscountEntryAmt(0, new BigDecimal("26.75"), new BigDecimal("100"), new BigDecimal("25"), new BigDecimal("7"), model);

        model.setValue("discountmode", "NULL", 0);//折扣方式
    }

    //本端全流程,case3:录入含税价=否、录入总价=否
    public void fillCase3FieldValues(IFormView apBillView, String billNo) {
        //清数据
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "=", billNo)});

        // Uses the same quantities and discount steps as case 1 but enters the tax-exclusive
        // price. Without a tax rate, every expected figure matches case 1.
        IDataModel model = apBillView.getModel();
        model.setValue("billno", billNo);//应付单号
        //供应商
        model.setValue("asstact", BaseDataTestProvider.getSupplier());
        //款项类型
        model.setValue("payproperty", BaseDataTestProvider.getPayProperty());

        model.setValue("isincludetax", false);//含税
        model.setValue("ispricetotal", false);//总价
        model.setValue("material", BaseDataTestProvider.getMaterial(), 0);//物料
        model.setValue("quantity", 2, 0);//数量
        // Tax-exclusive price 100; with zero tax the tax-inclusive price must also read 100.
        model.setValue("price", 100, 0);//无税单价
        checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("200"), new BigDecimal("200"), BigDecimal.ZERO, model);//校验单据行金额相关字段

        model.setValue("quantity", 4, 0);//数量
        checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("400"), new BigDecimal("400"), BigDecimal.ZERO, model);

        checkEntryandHeadPriceTaxTotal(model);

        //数量 = 4
        model.setValue("discountmode", "PERCENT", 0);//折扣方式
        model.setValue("discountrate", 17, 0);//折扣率
        checkDiscountEntryAmt(0, new BigDecimal("100"), new BigDecimal("332"), new BigDecimal("83"), new BigDecimal("68"), model);

        model.setValue("discountmode", "PERUNIT", 0);//折扣方式
        model.setValue("discountrate", 17, 0);//单位折扣
        checkDiscountEntryAmt(0, new BigDecimal("100"), new BigDecimal("332"), new BigDecimal("83"), new BigDecimal("68"), model);

        model.setValue("discountmode", "TOTAL", 0);//折扣方式
        model.setValue("discountamount", 17, 0);//折扣额
        checkDiscountEntryAmt(0, new BigDecimal("100"), new BigDecimal("383"), new BigDecimal("95.75"), new BigDecimal("17"), model);

        model.setValue("discountmode", "NULL", 0);//折扣方式
    }

    //本端全流程,case4:录入含税价=否、录入总价=是
    public void fillCase4FieldValues(IFormView apBillView, String billNo) {
        //清数据
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "=", billNo)});

        // Mirrors case 2 but enters the tax-exclusive amount instead of the total. With zero tax,
        // the same expected figures apply.
        IDataModel model = apBillView.getModel();
        model.setValue("billno", billNo);//应付单号
        //供应商
        model.setValue("asstact", BaseDataTestProvider.getSupplier());
        //款项类型
        model.setValue("payproperty", BaseDataTestProvider.getPayProperty());

        model.setValue("isincludetax", false);//含税
        model.setValue("ispricetotal", true);//总价
        model.setValue("material", BaseDataTestProvider.getMaterial(), 0);//物料
        model.setValue("quantity", 2, 0);//数量
        // Amount 100 over quantity 2 gives unit price 50 and total 100.
        model.setValue("e_amount", 100, 0);//金额
        checkEntryAmt(0, new BigDecimal("50"), new BigDecimal("50"), new BigDecimal("100"), new BigDecimal("100"), BigDecimal.ZERO, model);//校验单据行金额相关字段

        model.setValue("quantity", 4, 0);//数量
        checkEntryAmt(0, new BigDecimal("25"), new BigDecimal("25"), new BigDecimal("100"), new BigDecimal("100"), BigDecimal.ZERO, model);

        checkEntryandHeadPriceTaxTotal(model);

        //数量 = 4
        model.setValue("discountmode", "PERCENT", 0);//折扣方式
        model.setValue("discountrate", 7, 0);//折扣率
        checkDiscountEntryAmt(0, new BigDecimal("26.88"), new BigDecimal("100"), new BigDecimal("25"), new BigDecimal("7.53"), model);

        model.setValue("discountmode", "PERUNIT", 0);//折扣方式
        model.setValue("discountrate", 7, 0);//单位折扣
        checkDiscountEntryAmt(0, new BigDecimal("32"), new BigDecimal("100"), new BigDecimal("25"), new BigDecimal("28"), model);

        model.setValue("discountmode", "TOTAL", 0);//折扣方式
        model.setValue("discountamount", 7, 0);//折扣额
        checkDiscountEntryAmt(0, new BigDecimal("26.75"), new BigDecimal("100"), new BigDecimal("25"), new BigDecimal("7"), model);

        model.setValue("discountmode", "NULL", 0);//折扣方式
    }

    //本端全流程,case5:录入数量=2、单价=100、税率=V13
    public void fillCase5FieldValues(IFormView apBillView, String billNo) {
        //清数据
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "=", billNo)});

        // Fills row 0 in tax-exclusive unit-price mode with a tax rate chosen by id.
        IDataModel model = apBillView.getModel();
        model.setValue("billno", billNo);//应付单号
        //供应商
        model.setValue("asstact", BaseDataTestProvider.getSupplier());
        //款项类型
        model.setValue("payproperty", BaseDataTestProvider.getPayProperty());

        model.setValue("isincludetax", false);//含税
        model.setValue("ispricetotal", false);//总价
        model.setValue("material", BaseDataTestProvider.getMaterial(), 0);//物料
        model.setValue("quantity", 2, 0);//数量
        model.setValue("price", 100, 0);//无税单价
        model.setValue("taxrateid", 1L, 0);//税率id
        // Tax-exclusive 2 × 100 = 200 and expected tax 26 give total 226, i.e. 13 percent, and 100
        // × 1.13 = 113 per unit.
        checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("113"), new BigDecimal("200"), new BigDecimal("226"), new BigDecimal("26"), model);//校验单据行金额相关字段
        checkEntryandHeadPriceTaxTotal(model);//校验单据行金额合计和单据头金额合计
    }

    //本端全流程,case6:微调金额
    public void fillCase6FieldValues(IFormView apBillView, String billNo) {
        //清数据
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "=", billNo)});

        // Builds a plain 2 × 100 row, then overrides its amount after setting isfx.
        IDataModel model = apBillView.getModel();
        model.setValue("billno", billNo);//应付单号
        //供应商
        model.setValue("asstact", BaseDataTestProvider.getSupplier());
        //款项类型
        model.setValue("payproperty", BaseDataTestProvider.getPayProperty());

        model.setValue("isincludetax", false);//含税
        model.setValue("ispricetotal", false);//总价
        model.setValue("material", BaseDataTestProvider.getMaterial(), 0);//物料
        model.setValue("quantity", 2, 0);//数量
        model.setValue("price", 100, 0);//无税单价
        checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("200"), new BigDecimal("200"), BigDecimal.ZERO, model);//校验单据行金额相关字段

        // isfx is set on the header before the amount is overwritten; the row's computed 200 is
        // then replaced by 100.
        model.setValue("isfx", true);//是否变调
        model.setValue("e_amount", 100, 0);//金额
        BigDecimal e_amount = (BigDecimal) model.getValue("e_amount", 0);
        BigDecimal e_tax = (BigDecimal) model.getValue("e_tax", 0);
        BigDecimal e_pricetaxtotal = (BigDecimal) model.getValue("e_pricetaxtotal", 0);
        // Only the identity amount + tax = total is asserted. Any tax split the form chooses
        // passes as long as the three values add up.
        assertEquals("调整金额后，金额 + 税额 != 应付金额", true, e_amount.add(e_tax).compareTo(e_pricetaxtotal) == 0);
        checkEntryandHeadPriceTaxTotal(model);//校验单据行金额合计和单据头金额合计
    }

    //本端全流程,case7:微调应付金额
    public void fillCase7FieldValues(IFormView apBillView, String billNo) {
        //清数据
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "=", billNo)});

        // Does not set isincludetax or ispricetotal. The first check relies on the new form's
        // initial values producing 2 × 100 = 200 with no tax.
        IDataModel model = apBillView.getModel();
        model.setValue("billno", billNo);//应付单号
        //供应商
        model.setValue("asstact", BaseDataTestProvider.getSupplier());
        //款项类型
        model.setValue("payproperty", BaseDataTestProvider.getPayProperty());

        model.setValue("material", BaseDataTestProvider.getMaterial(), 0);//物料
        model.setValue("quantity", 2, 0);//数量
        model.setValue("price", 100, 0);//无税单价
        checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("200"), new BigDecimal("200"), BigDecimal.ZERO, model);//校验单据行金额相关字段

        // With isfxpricetaxtotal on, the row total is forced to 300 instead of the computed 200.
        model.setValue("isfxpricetaxtotal", true);//是否变总
        model.setValue("e_pricetaxtotal", 300, 0);//应付金额
        BigDecimal e_amount = (BigDecimal) model.getValue("e_amount", 0);
        BigDecimal e_tax = (BigDecimal) model.getValue("e_tax", 0);
        BigDecimal e_pricetaxtotal = (BigDecimal) model.getValue("e_pricetaxtotal", 0);
        // The row must still satisfy amount + tax = total after the override.
        assertEquals("调整应付金额后，金额 + 税额 != 应付金额", true, e_amount.add(e_tax).compareTo(e_pricetaxtotal) == 0);
        // The header and plan totals must follow the overridden 300.
        checkEntryandHeadPriceTaxTotal(model);//校验单据行金额合计和单据头金额合计
    }

    //校验物料行金额字段
    private void checkEntryAmt(int currentIndex, BigDecimal comparePrice, BigDecimal compareTaxPrice, BigDecimal compareAmt, BigDecimal comparePriceTaxTotal,
                               BigDecimal tax, IDataModel model) {
        // Checks one detail row against expected prices and amounts using compareTo, so 100 and
        // 100.00 count as equal. Actual prices must equal list prices, settled and locked amounts
        // must be 0, and unsettled and unlocked amounts must equal the total.
        BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate");

        // A null value in any field read here makes compareTo throw a NullPointerException and
        // fails the step.
        BigDecimal e_price = (BigDecimal) model.getValue("price", currentIndex);
        BigDecimal e_pricetax = (BigDecimal) model.getValue("pricetax", currentIndex);
        BigDecimal e_actprice = (BigDecimal) model.getValue("actprice", currentIndex);
        BigDecimal e_actpricetax = (BigDecimal) model.getValue("actpricetax", currentIndex);

        BigDecimal e_amount = (BigDecimal) model.getValue("e_amount", currentIndex);
        BigDecimal e_amountbase = (BigDecimal) model.getValue("e_amountbase", currentIndex);
        BigDecimal e_pricetaxtotal = (BigDecimal) model.getValue("e_pricetaxtotal", currentIndex);
        BigDecimal e_pricetaxtotalbase = (BigDecimal) model.getValue("e_pricetaxtotalbase", currentIndex);
        BigDecimal e_tax = (BigDecimal) model.getValue("e_tax", currentIndex);

        BigDecimal e_settledamt = (BigDecimal) model.getValue("settledamt", currentIndex);
        BigDecimal e_settledamtbase = (BigDecimal) model.getValue("settledamtbase", currentIndex);
        BigDecimal e_unsettleamt = (BigDecimal) model.getValue("unsettleamt", currentIndex);
        BigDecimal e_unsettleamtbase = (BigDecimal) model.getValue("unsettleamtbase", currentIndex);

        BigDecimal e_lockedamt = (BigDecimal) model.getValue("lockedamt", currentIndex);
        BigDecimal e_unlockamt = (BigDecimal) model.getValue("unlockamt", currentIndex);

        // Tax is checked first; each failure message carries both the bill value and the expected
        // value.
        KDAssert.assertEquals(String.format("物料行税额有误，单据值[%s]，比对值[%s]", e_tax, tax), false, e_tax.compareTo(tax) != 0);

        KDAssert.assertEquals(String.format("物料行单价有误，单据值[%s]，比对值[%s]", e_price, comparePrice), false, e_price.compareTo(comparePrice) != 0);
        KDAssert.assertEquals(String.format("物料行含税单价有误，单据值[%s]，比对值[%s]", e_pricetax, compareTaxPrice), false, e_pricetax.compareTo(compareTaxPrice) != 0);
        KDAssert.assertEquals(String.format("物料行实际单价有误，单据值[%s]，比对值[%s]", e_actprice, comparePrice), false, e_actprice.compareTo(comparePrice) != 0);
        KDAssert.assertEquals(String.format("物料行实际含税单价有误，单据值[%s]，比对值[%s]", e_actpricetax, compareTaxPrice), false, e_actpricetax.compareTo(compareTaxPrice) != 0);

        KDAssert.assertEquals(String.format("物料行金额有误，单据值[%s]，比对值[%s]", e_amount, compareAmt), false, e_amount.compareTo(compareAmt) != 0);
        // Base amount is expected as the foreign amount × header exchange rate, unrounded; at rate
        // 6, 400 gives 2400.
        KDAssert.assertEquals(String.format("物料行金额折本币有误，单据值[%s]，比对值[%s]", e_amountbase, compareAmt.multiply(exchangerate)), false, e_amountbase.compareTo(compareAmt.multiply(exchangerate)) != 0);
        KDAssert.assertEquals(String.format("物料行应付金额有误，单据值[%s]，比对值[%s]", e_pricetaxtotal, comparePriceTaxTotal), false, e_pricetaxtotal.compareTo(comparePriceTaxTotal) != 0);
        KDAssert.assertEquals(String.format("物料行应付金额折本币有误，单据值[%s]，比对值[%s]", e_pricetaxtotalbase, comparePriceTaxTotal.multiply(exchangerate)), false, e_pricetaxtotalbase.compareTo(comparePriceTaxTotal.multiply(exchangerate)) != 0);

        KDAssert.assertEquals(String.format("物料行已结算金额有误，单据值[%s]，比对值[%s]", e_settledamt, BigDecimal.ZERO), false, e_settledamt.compareTo(BigDecimal.ZERO) != 0);
        KDAssert.assertEquals(String.format("物料行已结算金额折本币有误，单据值[%s]，比对值[%s]", e_settledamtbase, BigDecimal.ZERO), false, e_settledamtbase.compareTo(BigDecimal.ZERO.multiply(exchangerate)) != 0);
        // Unsettled amount must equal the full total on an unsettled row.
        KDAssert.assertEquals(String.format("物料行未结算金额有误，单据值[%s]，比对值[%s]", e_unsettleamt, comparePriceTaxTotal), false, e_unsettleamt.compareTo(comparePriceTaxTotal) != 0);
        KDAssert.assertEquals(String.format("物料行未结算金额折本币有误，单据值[%s]，比对值[%s]", e_unsettleamtbase, comparePriceTaxTotal.multiply(exchangerate)), false,
                e_unsettleamtbase.compareTo(comparePriceTaxTotal.multiply(exchangerate)) != 0);

        KDAssert.assertEquals(String.format("物料行已锁定金额有误，单据值[%s]，比对值[%s]", e_lockedamt, BigDecimal.ZERO), false, e_lockedamt.compareTo(BigDecimal.ZERO) != 0);
        // Unlocked amount must also equal the full total, with locked at 0.
        KDAssert.assertEquals(String.format("物料行未锁定金额有误，单据值[%s]，比对值[%s]", e_unlockamt, comparePriceTaxTotal), false, e_unlockamt.compareTo(comparePriceTaxTotal) != 0);
    }

    //校验单据行折扣字段
    private void checkDiscountEntryAmt(int currentIndex, BigDecimal comparePrice, BigDecimal compareAmt, BigDecimal compareActPrice, BigDecimal compareDiscountAmt, IDataModel model) {
        // Rounds every field to 2 decimals half-up before comparing, so derived prices such as
        // 26.8817 match an expected 26.88.
        BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate");

        BigDecimal e_price = ((BigDecimal) model.getValue("price", currentIndex)).setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal e_pricetax = ((BigDecimal) model.getValue("pricetax", currentIndex)).setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal e_actprice = ((BigDecimal) model.getValue("actprice", currentIndex)).setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal e_actpricetax = ((BigDecimal) model.getValue("actpricetax", currentIndex)).setScale(2, BigDecimal.ROUND_HALF_UP);

        BigDecimal e_amount = ((BigDecimal) model.getValue("e_amount", currentIndex)).setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal e_amountbase = ((BigDecimal) model.getValue("e_amountbase", currentIndex)).setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal e_pricetaxtotal = ((BigDecimal) model.getValue("e_pricetaxtotal", currentIndex)).setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal e_pricetaxtotalbase = ((BigDecimal) model.getValue("e_pricetaxtotalbase", currentIndex)).setScale(2, BigDecimal.ROUND_HALF_UP);
        // Discount amount is rounded like the rest, so 7.527 compares equal to 7.53.
        BigDecimal e_discountamount = ((BigDecimal) model.getValue("discountamount", currentIndex)).setScale(2, BigDecimal.ROUND_HALF_UP);

        BigDecimal e_settledamt = ((BigDecimal) model.getValue("settledamt", currentIndex)).setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal e_settledamtbase = ((BigDecimal) model.getValue("settledamtbase", currentIndex)).setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal e_unsettleamt = ((BigDecimal) model.getValue("unsettleamt", currentIndex)).setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal e_unsettleamtbase = ((BigDecimal) model.getValue("unsettleamtbase", currentIndex)).setScale(2, BigDecimal.ROUND_HALF_UP);

        BigDecimal e_lockedamt = ((BigDecimal) model.getValue("lockedamt", currentIndex)).setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal e_unlockamt = ((BigDecimal) model.getValue("unlockamt", currentIndex)).setScale(2, BigDecimal.ROUND_HALF_UP);

        KDAssert.assertEquals("物料行单价有误", false, e_price.compareTo(comparePrice) != 0);
        // List price and tax-inclusive list price are both held to comparePrice, which matches
        // only when the row carries no tax.
        KDAssert.assertEquals("物料行含税单价有误", false, e_pricetax.compareTo(comparePrice) != 0);

        // compareAmt serves as the expected amount, total, unsettled and unlocked value at once;
        // this holds when tax is 0.
        KDAssert.assertEquals("物料行金额有误", false, e_amount.compareTo(compareAmt) != 0);
        KDAssert.assertEquals("物料行金额折本币有误", false, e_amountbase.compareTo(compareAmt.multiply(exchangerate)) != 0);
        KDAssert.assertEquals("物料行应付金额有误", false, e_pricetaxtotal.compareTo(compareAmt) != 0);
        KDAssert.assertEquals("物料行应付金额折本币有误", false, e_pricetaxtotalbase.compareTo(compareAmt.multiply(exchangerate)) != 0);

        // Actual price and actual tax-inclusive price are both compared with compareActPrice.
        KDAssert.assertEquals("物料行实际单价有误", false, e_actprice.compareTo(compareActPrice) != 0);
        KDAssert.assertEquals("物料行实际含税单价有误", false, e_actpricetax.compareTo(compareActPrice) != 0);
        KDAssert.assertEquals("物料行折扣额有误", false, e_discountamount.compareTo(compareDiscountAmt) != 0);

        KDAssert.assertEquals("物料行已结算金额有误", false, e_settledamt.compareTo(BigDecimal.ZERO) != 0);
        KDAssert.assertEquals("物料行已结算金额折本币有误", false, e_settledamtbase.compareTo(BigDecimal.ZERO.multiply(exchangerate)) != 0);
        KDAssert.assertEquals("物料行未结算金额有误", false, e_unsettleamt.compareTo(compareAmt) != 0);
        KDAssert.assertEquals("物料行未结算金额折本币有误", false, e_unsettleamtbase.compareTo(compareAmt.multiply(exchangerate)) != 0);

        KDAssert.assertEquals("物料行已锁定金额有误", false, e_lockedamt.compareTo(BigDecimal.ZERO) != 0);
        KDAssert.assertEquals("物料行未锁定金额有误", false, e_unlockamt.compareTo(compareAmt) != 0);
    }

    //校验物料行金额合计和单据头金额字段
    private void checkEntryandHeadPriceTaxTotal(IDataModel model) {
        // Reads header totals once, then compares them with the sums over detail rows and over
        // payment-plan rows.
        BigDecimal pricetaxtotal = (BigDecimal) model.getValue("pricetaxtotal");
        BigDecimal pricetaxtotalbase = (BigDecimal) model.getValue("pricetaxtotalbase");

        BigDecimal e_pricetaxtotalSum = BigDecimal.ZERO;
        BigDecimal e_pricetaxtotalbaseSum = BigDecimal.ZERO;
        BigDecimal p_pricetaxtotalSum = BigDecimal.ZERO;
        BigDecimal p_pricetaxtotalbaseSum = BigDecimal.ZERO;

        // Row counts bound the loops; with no rows a sum stays 0, and the header must then be 0 as
        // well.
        int entryRowCount = model.getEntryRowCount("detailentry");
        int planRowCount = model.getEntryRowCount("planentity");

        for (int i = 0; i < entryRowCount; i++) {
            // A null total on any row makes add throw and fails the step.
            e_pricetaxtotalSum = e_pricetaxtotalSum.add((BigDecimal) model.getValue("e_pricetaxtotal", i));
            e_pricetaxtotalbaseSum = e_pricetaxtotalbaseSum.add((BigDecimal) model.getValue("e_pricetaxtotalbase", i));
        }

        for (int i = 0; i < planRowCount; i++) {
            // Plan rows hold their totals in planpricetax and planpricetaxloc rather than the
            // detail-row field names.
            p_pricetaxtotalSum = p_pricetaxtotalSum.add((BigDecimal) model.getValue("planpricetax", i));
            p_pricetaxtotalbaseSum = p_pricetaxtotalbaseSum.add((BigDecimal) model.getValue("planpricetaxloc", i));
        }

        KDAssert.assertEquals("物料行应付金额合计和表头应付金额不一致", false, e_pricetaxtotalSum.compareTo(pricetaxtotal) != 0);
        // Plan rows must split the header total exactly; a header of 1226 needs plan rows summing
        // to 1226.
        KDAssert.assertEquals("计划行应付金额合计和表头应付金额不一致", false, p_pricetaxtotalSum.compareTo(pricetaxtotal) != 0);

        KDAssert.assertEquals("物料行应付金额折本币合计和表头应付金额折本币不一致", false, e_pricetaxtotalbaseSum.compareTo(pricetaxtotalbase) != 0);
        KDAssert.assertEquals("计划行应付金额折本币合计和表头应付金额折本币不一致", false, p_pricetaxtotalbaseSum.compareTo(pricetaxtotalbase) != 0);

    }

    //财务应付费用代垫本单检查--审核生成应收
    public void fillSaleFeeCaseFieldValues(IFormView apBillView, String billNo) {
        //清数据
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "=", billNo)});

        IDataModel model = apBillView.getModel();
        model.setValue("billno", billNo);//应付单号
        // Bill type is set to the APFIN_SALEFEE constant; no other fill helper changes the bill
        // type.
        model.setValue("billtypeid", BillTypeConsts.APFIN_SALEFEE);

        //供应商
        model.setValue("asstact", BaseDataTestProvider.getSupplier());
        //款项类型
        model.setValue("payproperty", BaseDataTestProvider.getPayProperty());

        model.setValue("isincludetax", true);//含税
        model.setValue("ispricetotal", false);//总价
        model.setValue("material", BaseDataTestProvider.getMaterial(), 0);//物料
        model.setValue("quantity", 2, 0);//数量
        // Row 0 is flagged with e_prepaid before its price is entered; case11 expects audit of
        // this bill to generate a receivable.
        model.setValue("e_prepaid", true, 0);
        model.setValue("pricetax", 100, 0);//含税单价
        // Expense item comes from loadSingle on er_expenseitemedit, filtered to leaf items, with
        // only the id field loaded.
        model.setValue("expenseitem", BusinessDataServiceHelper.loadSingle("er_expenseitemedit", "id",
                new QFilter[]{new QFilter("isleaf", "=", true)}), 0);

        // Same 2 × 100 = 200 figures as case 1; the prepaid flag and expense item must not change
        // the amounts.
        checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("200"), new BigDecimal("200"), BigDecimal.ZERO, model);//校验单据行金额相关字段

        model.setValue("quantity", 4, 0);//数量
        checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("400"), new BigDecimal("400"), BigDecimal.ZERO, model);

        checkEntryandHeadPriceTaxTotal(model);

        //数量 = 4
        model.setValue("discountmode", "PERCENT", 0);//折扣方式
        model.setValue("discountrate", 17, 0);//折扣率
        // Discount steps and expected values repeat case 1: 83, 332 and 68 for 17 percent or 17
        // per unit, and 383 and 95.75 for 17 in total.
        checkDiscountEntryAmt(0, new BigDecimal("100"), new BigDecimal("332"), new BigDecimal("83"), new BigDecimal("68"), model);

        model.setValue("discountmode", "PERUNIT", 0);//折扣方式
        model.setValue("discountrate", 17, 0);//单位折扣
        checkDiscountEntryAmt(0, new BigDecimal("100"), new BigDecimal("332"), new BigDecimal("83"), new BigDecimal("68"), model);

        model.setValue("discountmode", "TOTAL", 0);//折扣方式
        model.setValue("discountamount", 17, 0);//折扣额
        checkDiscountEntryAmt(0, new BigDecimal("100"), new BigDecimal("383"), new BigDecimal("95.75"), new BigDecimal("17"), model);

        model.setValue("discountmode", "NULL", 0);//折扣方式
    }

    //本端全流程,case12,财务应付整单折扣，输入折扣额，数量
    public void fillCase12FieldValues(IFormView apBillView, String billNo) {
        //清数据
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "=", billNo)});

        IDataModel model = apBillView.getModel();
        model.setValue("billno", billNo);//应付单号
        //供应商
        model.setValue("asstact", BaseDataTestProvider.getSupplier());
        //款项类型
        model.setValue("payproperty", BaseDataTestProvider.getPayProperty());

        model.setValue("isincludetax", true);//含税
        model.setValue("ispricetotal", false);//总价
        model.setValue("material", BaseDataTestProvider.getMaterial(), 0);//物料
        //数量 = 1
        model.setValue("quantity", 1, 0);//数量
        model.setValue("pricetax", 100, 0);//含税单价
        // Row 0 is 1 × 100 at tax-inclusive price 100.
        checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("100"), BigDecimal.ZERO, model);//校验单据行金额相关字段

        // createNewEntryRow appends a detail row, which the following setValue calls address by
        // index 1.
        model.createNewEntryRow("detailentry");

        model.setValue("material", BaseDataTestProvider.getMaterial(), 1);//物料
        //数量 = -1
        model.setValue("quantity", -1, 1);//数量
        model.setValue("pricetax", 100, 1);//含税单价
        // Quantity -1 yields amount and total -100 while both prices stay at a positive 100.
        checkEntryAmt(1, new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("-100"), new BigDecimal("-100"), BigDecimal.ZERO, model);//校验单据行金额相关字段

        model.createNewEntryRow("detailentry");
        model.setValue("material", BaseDataTestProvider.getMaterial(), 2);//物料
        //数量 = 1
        model.setValue("quantity", 1, 2);//数量
        model.setValue("pricetax", 100, 2);//含税单价
        // Row 2 repeats 1 × 100 on a newly appended row.
        checkEntryAmt(2, new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("100"), BigDecimal.ZERO, model);//校验单据行金额相关字段

        model.createNewEntryRow("detailentry");
        model.setValue("material", BaseDataTestProvider.getMaterial(), 3);//物料
        //数量 = 1
        model.setValue("quantity", 1, 3);//数量
        model.setValue("pricetax", 100, 3);//含税单价
        checkEntryAmt(3, new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("100"), BigDecimal.ZERO, model);//校验单据行金额相关字段

        model.createNewEntryRow("detailentry");
        model.setValue("material", BaseDataTestProvider.getMaterial(), 4);//物料
        //数量 = 1
        model.setValue("quantity", 1, 4);//数量
        model.setValue("pricetax", 100, 4);//含税单价
        // Row 4 completes the bill total of 100 − 100 + 100 + 100 + 100 = 300, over which case12
        // spreads its 299.99 discount.
        checkEntryAmt(4, new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("100"), new BigDecimal("100"), BigDecimal.ZERO, model);//校验单据行金额相关字段
    }
}
