/*
 * Exercises the receivable bill list and its edit form through simulated user actions, checking
 * the figures the form derives. initData takes the list view that every test shares with the
 * SimulatorTestHelper. Each case clicks the list's new button to open a child edit view and
 * deletes any bill with its number so reruns start clean. It then writes fields through the data
 * model, checks the derived amounts with FinArBillTestChecker, saves and asserts success. The
 * TestMethod numbers set the run order, so the organisation filter in changeOrg applies before the
 * bill cases run.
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.ViewInfoTestHelper;

import org.junit.Test;

/**
 * <p>【ar】财务应收单本端测试</p>
 */
public class AR003_FinArBillTest extends AbstractJUnitTestPlugIn {

    /**
     * The list view obtained in initData; every case opens its edit form from this same view, so
     * it must be set before any test method runs.
     */
    private IListView listView = null;
    /**
     * Helper bound to this plug-in that replays client actions (toolbar clicks, filter searches)
     * against a view and returns any child view those actions open.
     */
    private SimulatorTestHelper util = new SimulatorTestHelper(this);

    /**
     * 初始化列表视图
     */
    @Override
    public void initData() {
        // The base class must finish its set-up first so that getView returns the loaded list form
        // used by all later steps.
        super.initData();
        listView = (IListView) getView();
    }

    /**
     * 按初始化组织过滤列表
     */
    @TestMethod(1)
    @DisplayName("财务应收单本端全流程测试-切换组织（环宇家电总部）")
    @Test
    public void changeOrg() {
        // The initial organisation supplies the id placed into the org.id filter clause below.
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // Replays a commonSearch on the filter container. The bill type, business date and status
        // clauses carry empty values, so only the org.id clause restricts the list to the initial
        // organisation's bills.
        String param = "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"billtype.id\"],"
                        + "\"Value\":[\"\"],\"Compare\":[\"\"]},"
                        + "{\"FieldName\":[\"bizdate\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"billstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},"
                        + "{\"FieldName\":[\"org.id\"],\"Value\":[\"" + org.getLong("id") + "\"],"
                        + "\"Compare\":[\"\"]}],\"entry\"],\"postData\":[{},[]]}]";
        // The filter is applied to the shared list view and stays in effect for the cases that
        // follow, each of which creates bills from this list.
        util.invokeAction(listView, param);

        assertEquals(1, 1);
    }

    /**
     * case1:录入含税价=是、录入总价=否
     */
    @TestMethod(2)
    @DisplayName("case1:录入含税价=是、录入总价=否")
    @Test
    public void case1() {
        // Clicking the new item on tblnew opens the bill edit form as a child view, which the fill
        // helper then populates.
        IFormView arBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        fillCase1FieldVlaues(arBillView, "AR003_FinArBillTest_01");
        // Saving goes through the form's own save operation, so the form's validations run on the
        // values the helper entered and may reject the bill.
        OperationResult opResult = arBillView.invokeOperation("save");
        assertInvokeOperation(opResult);
        // Closing the child view releases it before the next case opens another one from the same
        // list.
        arBillView.close();
    }

    /**
     * case2:录入含税价=是、录入总价=是
     */
    @TestMethod(3)
    @DisplayName("case2:录入含税价=是、录入总价=是")
    @Test
    public void case2() {
        IFormView arBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        // Same open, fill, save and close sequence as case1, with price-total entry driving the
        // line from the receivable amount.
        fillCase2FieldVlaues(arBillView, "AR003_FinArBillTest_02");
        OperationResult opResult = arBillView.invokeOperation("save");
        assertInvokeOperation(opResult);
        arBillView.close();
    }

    /**
     * case3:录入含税价=否、录入总价=否
     */
    @TestMethod(4)
    @DisplayName("case3:录入含税价=否、录入总价=否")
    @Test
    public void case3() {
        IFormView arBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        // Tax-exclusive price entry, where unit price times quantity gives the line amount.
        fillCase3FieldVlaues(arBillView, "AR003_FinArBillTest_03");
        OperationResult opResult = arBillView.invokeOperation("save");
        assertInvokeOperation(opResult);
        arBillView.close();
    }

    /**
     * case4:录入含税价=否、录入总价=是
     */
    @TestMethod(5)
    @DisplayName("case4:录入含税价=否、录入总价=是")
    @Test
    public void case4() {
        IFormView arBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        // Tax-exclusive total entry, where the line amount is fixed and the unit price is derived
        // from it.
        fillCase4FieldVlaues(arBillView, "AR003_FinArBillTest_04");
        OperationResult opResult = arBillView.invokeOperation("save");
        assertInvokeOperation(opResult);
        arBillView.close();
    }

    /**
     * case5:录入数量=2、单价=100、税率=V13
     */
    @TestMethod(6)
    @DisplayName("case5:录入数量=2、单价=100、税率=V13")
    @Test
    public void case5() {
        IFormView arBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        // Adds a tax rate to a tax-exclusive line to check the tax and tax-inclusive figures.
        fillCase5FieldVlaues(arBillView, "AR003_FinArBillTest_05");
        OperationResult opResult = arBillView.invokeOperation("save");
        assertInvokeOperation(opResult);
        arBillView.close();
    }

    /**
     * case6:微调金额
     */
    @TestMethod(7)
    @DisplayName("case6:微调金额")
    @Test
    public void case6() {
        IFormView arBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        // Checks that after the line amount is adjusted by hand, amount plus tax still equals the
        // receivable amount.
        fillCase6FieldVlaues(arBillView, "AR003_FinArBillTest_06");
        OperationResult opResult = arBillView.invokeOperation("save");
        assertInvokeOperation(opResult);
        arBillView.close();
    }

    /**
     * case7:微调应收金额
     */
    @TestMethod(8)
    @DisplayName("case7:微调应收金额")
    @Test
    public void case7() {
        IFormView arBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        // Like case6, but the receivable (tax-inclusive) amount is adjusted instead of the line
        // amount.
        fillCase7FieldVlaues(arBillView, "AR003_FinArBillTest_07");
        OperationResult opResult = arBillView.invokeOperation("save");
        assertInvokeOperation(opResult);
        arBillView.close();
    }

    @TestMethod(9)
    @DisplayName("case8:修改币别，重新校验折本币")
    @Test
    public void case8() {
        // Removes any bill saved by an earlier run under this number, so the save below does not
        // clash with an existing bill.
        DeleteServiceHelper.delete("ar_finarbill", new QFilter[]{new QFilter("billno", "=", "AR003_FinArBillTest_08")});
        IFormView arBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        IDataModel model = arBillView.getModel();
        model.setValue("billno", "AR003_FinArBillTest_08");
        model.setValue("asstact", BaseDataTestProvider.getCustomer());
        model.setValue("payproperty", BaseDataTestProvider.getRecProperty());
        // A foreign currency with a rate of 6 makes the form convert every line into local
        // currency, which checkAmt verifies at the end.
        model.setValue("currency", BaseDataTestProvider.getCurrencyUSD());
        model.setValue("exchangerate", 6);

        // Simulated click on the entry toolbar's newentry item. Four clicks add rows 1 to 4, so
        // the steps below rely on the new bill already holding row 0.
        String param = "[{\"key\":\"advcontoolbarap\",\"methodName\":\"itemClick\",\"args\":[\"newentry\",\"newentry\"],\"postData\":[{},[]]}]";
        util.invokeAction(arBillView, param);
        util.invokeAction(arBillView, param);
        util.invokeAction(arBillView, param);
        util.invokeAction(arBillView, param);

        // The header flags are switched before each row's values are entered, so each row is
        // calculated under a different pricing mode.
        model.setValue("isincludetax", Boolean.TRUE);
        model.setValue("ispricetotal", Boolean.FALSE);
        model.setValue("e_quantity", 4, 0);
        model.setValue("e_taxunitprice", 100, 0);
        // Tax-inclusive price entry on row 0: 4 × 100 gives 400.
        FinArBillTestChecker.checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("400"), model);

        model.setValue("isincludetax", Boolean.TRUE);
        model.setValue("ispricetotal", Boolean.TRUE);
        model.setValue("e_quantity", 4, 1);
        model.setValue("e_recamount", 100, 1);
        // Tax-inclusive total entry on row 1: a total of 100 over quantity 4 gives a unit price of
        // 25.
        FinArBillTestChecker.checkEntryAmt(1, new BigDecimal("25"), new BigDecimal("100"), model);

        model.setValue("isincludetax", Boolean.FALSE);
        model.setValue("ispricetotal", Boolean.FALSE);
        model.setValue("e_quantity", 4, 2);
        model.setValue("e_unitprice", 100, 2);
        // Tax-exclusive price entry on row 2: 4 × 100 gives 400 again.
        FinArBillTestChecker.checkEntryAmt(2, new BigDecimal("100"), new BigDecimal("400"), model);

        model.setValue("isincludetax", Boolean.FALSE);
        model.setValue("ispricetotal", Boolean.TRUE);
        model.setValue("e_quantity", 4, 3);
        model.setValue("e_amount", 100, 3);
        // Tax-exclusive total entry on row 3: 100 / 4 gives 25.
        FinArBillTestChecker.checkEntryAmt(3, new BigDecimal("25"), new BigDecimal("100"), model);

        model.setValue("isincludetax", Boolean.FALSE);
        model.setValue("ispricetotal", Boolean.FALSE);
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 4);
        model.setValue("e_quantity", 2, 4);
        model.setValue("e_unitprice", 100, 4);
        // The expected figures imply tax rate id 1 carries 13%: price 100 becomes 113, amount 2 ×
        // 100 = 200 becomes 226, and the tax is 26.
        model.setValue("taxrateid", 1l, 4);
        FinArBillTestChecker.checkTaxEntryAmt(4, new BigDecimal("100"), new BigDecimal("113"),
                        new BigDecimal("200"), new BigDecimal("226"),
                        new BigDecimal("26"), model);

        // After all five rows are filled, checks the header totals and the converted amounts for
        // the whole bill.
        FinArBillTestChecker.checkAmt(model);

        OperationResult opResult = arBillView.invokeOperation("save");
        assertInvokeOperation(opResult);
        arBillView.close();
    }

    /**
     * case9:①提交校验已结算、未结算、已锁定、未锁定等金额 ②审核校验是否生成流水、应收金额、往来户等 ③反审核校验流水是否删除
     */
    @TestMethod(10)
    @DisplayName("①提交校验已结算、未结算、已锁定、未锁定等金额 ②审核校验是否生成流水、应收金额、往来户等 ③反审核校验流水是否删除")
    @Test
    public void case9() {
        // Clears any bill under this number before the new one is filled.
        DeleteServiceHelper.delete("ar_finarbill", new QFilter[]{new QFilter("billno", "=", "AR003_FinArBill_009")});
        IFormView arBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        IDataModel model = arBillView.getModel();
        model.setValue("billno", "AR003_FinArBill_009");
        model.setValue("asstact", BaseDataTestProvider.getCustomer());
        model.setValue("payproperty", BaseDataTestProvider.getRecProperty());
        // fillCase1FieldVlaues sets its own bill number, deletes any bill under it and refills the
        // customer and receivable property. The bill that is saved therefore carries the number
        // passed here.
        fillCase1FieldVlaues(arBillView, "AR003_FinArBillTest_09");
        OperationResult opResult = arBillView.invokeOperation("save");
        assertInvokeOperation(opResult);
        // Submit must follow a successful save. The settled, unsettled, locked and unlocked
        // amounts are then rechecked on the submitted model.
        OperationResult submitOp = arBillView.invokeOperation("submit");
        assertInvokeOperation(submitOp);
        FinArBillTestChecker.checkAmt(model);
        // Audit must follow submit. After it, checkArJournal with true expects a journal record
        // for the bill.
        OperationResult auditOp = arBillView.invokeOperation("audit");
        assertInvokeOperation(auditOp);
        FinArBillTestChecker.checkArJournal(model.getDataEntity(), true);
        // Unaudit reverses the audit, and checkArJournal with false expects the journal record to
        // be gone.
        OperationResult unauditOp = arBillView.invokeOperation("unaudit");
        assertInvokeOperation(unauditOp);
        FinArBillTestChecker.checkArJournal(model.getDataEntity(), false);
    }

    /**
     * case11:财务应收整单折扣，输入折扣额，数量，查看字段变化
     */
    @TestMethod(11)
    @DisplayName("财务应收整单折扣，输入折扣额，数量，查看字段变化")
    @Test
    public void case11() {
        IFormView arBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        // Reuses the bill number case1 saved, so this delete clears case1's bill before the new
        // one is saved under the same number.
        DeleteServiceHelper.delete("ar_finarbill", new QFilter[]{new QFilter("billno", "=", "AR003_FinArBillTest_01")});
        IDataModel model = arBillView.getModel();
        model.setValue("billno", "AR003_FinArBillTest_01");
        model.setValue("asstact", BaseDataTestProvider.getCustomer());
        model.setValue("payproperty", BaseDataTestProvider.getRecProperty());
        // Five rows at price 100 give the whole-bill discount lines to spread across. Only row 0
        // also sets the uninvoiced, unconfirmed and unverified quantities.
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 0);
        model.setValue("e_quantity", 1, 0);
        model.setValue("e_uninvoicedqty", 1, 0);
        model.setValue("e_unconfirmqty", 1, 0);
        model.setValue("e_unverifyqty", 1, 0);
        model.setValue("e_unitprice", 100, 0);
        model.createNewEntryRow("entry");
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 1);
        // Row 1 has quantity −1, which makes its amount negative and tests that the spread
        // discount follows each row's sign.
        model.setValue("e_quantity", -1, 1);
        model.setValue("e_unitprice", 100, 1);
        model.createNewEntryRow("entry");
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 2);
        model.setValue("e_quantity", 1, 2);
        model.setValue("e_unitprice", 100, 2);
        model.createNewEntryRow("entry");
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 3);
        model.setValue("e_quantity", 1, 3);
        model.setValue("e_unitprice", 100, 3);
        model.createNewEntryRow("entry");
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 4);
        model.setValue("e_quantity", 1, 4);
        model.setValue("e_unitprice", 100, 4);
        // The bill must be saved before the whole-bill discount dialog is opened from the entry
        // toolbar.
        OperationResult opResult = arBillView.invokeOperation("save");
        assertInvokeOperation(opResult);
        String param = "[{\"key\":\"advcontoolbarap\",\"methodName\":\"itemClick\","
                        + "\"args\":[\"totaldiscount\",\"\"],\"postData\":[{},[]]}]";
        // The totaldiscount click opens a child form whose page id is captured so that it can be
        // loaded and driven directly.
        String childPageId = ViewInfoTestHelper.getChildPageId(arBillView, param, this);
        loadData(childPageId);
        IFormView discountView = getView(childPageId);
        IDataModel discountModel = discountView.getModel();
        // Enters a whole-bill discount of 299.99, which does not divide evenly over the rows and
        // so tests how the form spreads the remainder.
        discountModel.setValue("discountamount", new BigDecimal("299.99"));
        // Confirming the dialog writes the spread discounts back into the bill's entry rows.
        discountView.invokeOperation("btnok");
        IDataModel apModel = arBillView.getModel();
        DynamicObjectCollection entrys = apModel.getEntryEntity("entry");
        BigDecimal sumDiscountAmt = BigDecimal.ZERO;
        // For each row, the discount amount must have the same sign as the receivable amount, so
        // the negative row 1 must carry a negative discount.
        for (DynamicObject entry : entrys) {
            BigDecimal totalAmt = entry.getBigDecimal("e_recamount");
            BigDecimal discountAmt = entry.getBigDecimal("e_discountamount");
            KDAssert.assertEquals("折扣后方向有误", false,
                            totalAmt.signum() != discountAmt.signum());
            // The row discounts are summed so that the total can be compared with the amount
            // entered in the dialog.
            sumDiscountAmt = sumDiscountAmt.add(discountAmt);
        }
        // The spread must lose nothing to rounding: the row discounts must add up to exactly
        // 299.99.
        KDAssert.assertEquals("整单折扣后界面金额有误", false,
                        sumDiscountAmt.compareTo(new BigDecimal("299.99")) != 0);
        // Re-entering quantity 1 on row 0 makes the form recalculate that row's discount. With
        // quantity 1, the discount amount is expected to equal the discount rate field.
        apModel.setValue("e_quantity", 1, 0);
        BigDecimal disAmt = (BigDecimal) apModel.getValue("e_discountamount", 0);
        BigDecimal disRate = (BigDecimal) apModel.getValue("e_discountrate", 0);
        disRate = disRate.multiply(BigDecimal.ONE);
        KDAssert.assertEquals("折扣额计算有误", false,
                        disAmt.compareTo(disRate) != 0);
        // Adding a tax rate to row 0 must leave the discount relation unchanged. The rate is read
        // here for the tax-exclusive check below.
        apModel.setValue("taxrateid", 1L, 0);
        BigDecimal taxrate = (BigDecimal) apModel.getValue("e_taxrate", 0);
        KDAssert.assertEquals("折扣额计算有误", false,
                        disAmt.compareTo(disRate) != 0);
        // Switching to tax-exclusive entry and halving the quantity moves the discount onto a
        // tax-exclusive base that must be grossed up by the tax rate.
        apModel.setValue("isincludetax", false);
        apModel.setValue("e_quantity", 0.5d, 0);
        DynamicObject currency = (DynamicObject) apModel.getValue("currency");
        // The currency's amount precision sets the scale to which the expected discount is
        // rounded, matching the form's own rounding.
        int amtPrecision = currency.getInt("amtprecision");
        disAmt = (BigDecimal) apModel.getValue("e_discountamount", 0);
        // Expected discount = 0.5 × rate × (1 + taxrate / 100), rounded half-up. For example, a
        // rate of 60 and a tax rate of 13 gives 0.5 × 60 × 1.13 = 33.9.
        KDAssert.assertEquals("折扣额计算有误", false,
                        disAmt.compareTo(BigDecimal.valueOf(0.5d).multiply(disRate.multiply(BigDecimal.ONE.add(taxrate.divide((new BigDecimal(100))))))
                                        .setScale(amtPrecision, RoundingMode.HALF_UP)) != 0);
    }

    /**
     * Fills row 0 of a tax-inclusive, price-entry bill and checks the amounts after each change,
     * leaving the bill ready for the caller to save. It runs against whatever bill the view
     * already holds.
     */
    public void fillCase1FieldVlaues(IFormView arBillView, String billNo) {
        DeleteServiceHelper.delete("ar_finarbill", new QFilter[]{new QFilter("billno", "=", billNo)});
        IDataModel model = arBillView.getModel();
        model.setValue("billno", billNo);
        model.setValue("asstact", BaseDataTestProvider.getCustomer());
        model.setValue("payproperty", BaseDataTestProvider.getRecProperty());
        model.setValue("isincludetax", Boolean.TRUE);
        model.setValue("ispricetotal", Boolean.FALSE);
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 0);
        model.setValue("e_quantity", 2, 0);
        // The uninvoiced, unconfirmed and unverified quantities are kept equal to the quantity
        // each time it changes.
        model.setValue("e_uninvoicedqty", 2, 0);
        model.setValue("e_unconfirmqty", 2, 0);
        model.setValue("e_unverifyqty", 2, 0);
        model.setValue("e_taxunitprice", 100, 0);
        // With a tax-inclusive price of 100, quantity 2 gives 200.
        FinArBillTestChecker.checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("200"), model);

        // Raising the quantity to 4 must recalculate the line to 400 while the price stays at 100.
        model.setValue("e_quantity", 4, 0);
        model.setValue("e_uninvoicedqty", 4, 0);
        model.setValue("e_unconfirmqty", 4, 0);
        model.setValue("e_unverifyqty", 4, 0);
        FinArBillTestChecker.checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("400"), model);

        // Checks the bill-level totals before any discount is applied.
        FinArBillTestChecker.checkAmt(model);

        model.setValue("e_discountmode", "PERCENT", 0);
        model.setValue("e_discountrate", 17, 0);
        // A 17% discount on 400 leaves 332, which is 83 per unit, and the discount is 68.
        FinArBillTestChecker.checkDiscountEntryAmt(0, new BigDecimal("100"), new BigDecimal("332"),
                        new BigDecimal("83"), new BigDecimal("68"), model);
        model.setValue("e_discountmode", "PERUNIT", 0);
        model.setValue("e_discountrate", 17, 0);
        // A discount of 17 per unit over 4 units is also 68, so the expected figures are the same
        // as in percent mode.
        FinArBillTestChecker.checkDiscountEntryAmt(0, new BigDecimal("100"), new BigDecimal("332"),
                        new BigDecimal("83"), new BigDecimal("68"), model);
        model.setValue("e_discountmode", "TOTAL", 0);
        // In TOTAL mode the discount is entered as an amount rather than a rate: 400 − 17 = 383,
        // or 95.75 per unit.
        model.setValue("e_discountamount", 17, 0);
        FinArBillTestChecker.checkDiscountEntryAmt(0, new BigDecimal("100"), new BigDecimal("383"),
                        new BigDecimal("95.75"), new BigDecimal("17"), model);
        // Sets the discount mode to the value "NULL" before returning, so the caller saves the
        // bill with that mode rather than TOTAL.
        model.setValue("e_discountmode", "NULL", 0);
    }

    public void fillCase2FieldVlaues(IFormView arBillView, String billNo) {
        DeleteServiceHelper.delete("ar_finarbill", new QFilter[]{new QFilter("billno", "=", billNo)});
        IDataModel model = arBillView.getModel();
        model.setValue("billno", billNo);
        model.setValue("asstact", BaseDataTestProvider.getCustomer());
        model.setValue("payproperty", BaseDataTestProvider.getRecProperty());
        model.setValue("isincludetax", Boolean.TRUE);
        model.setValue("ispricetotal", Boolean.TRUE);
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 0);
        model.setValue("e_quantity", 2, 0);
        model.setValue("e_recamount", 100, 0);
        // In total-entry mode, a receivable of 100 over quantity 2 gives a unit price of 50. At
        // quantity 4 the total stays at 100 and the price falls to 25.
        FinArBillTestChecker.checkEntryAmt(0, new BigDecimal("50"), new BigDecimal("100"), model);

        model.setValue("e_quantity", 4, 0);
        FinArBillTestChecker.checkEntryAmt(0, new BigDecimal("25"), new BigDecimal("100"), model);

        FinArBillTestChecker.checkAmt(model);

        model.setValue("e_discountmode", "PERCENT", 0);
        model.setValue("e_discountrate", 7, 0);
        // The total stays at 100, so the price before discount is grossed up: 100 / 0.93 ≈ 107.53.
        // That gives 26.88 per unit and a discount of 7.53.
        FinArBillTestChecker.checkDiscountEntryAmt(0, new BigDecimal("26.88"), new BigDecimal("100"),
                        new BigDecimal("25"), new BigDecimal("7.53"), model);
        model.setValue("e_discountmode", "PERUNIT", 0);
        model.setValue("e_discountrate", 7, 0);
        // A discount of 7 per unit on top of the net price of 25 gives 32, and over 4 units the
        // discount is 28.
        FinArBillTestChecker.checkDiscountEntryAmt(0, new BigDecimal("32"), new BigDecimal("100"),
                        new BigDecimal("25"), new BigDecimal("28"), model);
        model.setValue("e_discountmode", "TOTAL", 0);
        model.setValue("e_discountamount", 7, 0);
        // The fixed discount of 7 is added back to the total of 100: 107 / 4 gives 26.75 per unit.
        FinArBillTestChecker.checkDiscountEntryAmt(0, new BigDecimal("26.75"), new BigDecimal("100"),
                        new BigDecimal("25"), new BigDecimal("7"), model);
        model.setValue("e_discountmode", "NULL", 0);
    }

    public void fillCase3FieldVlaues(IFormView arBillView, String billNo) {
        DeleteServiceHelper.delete("ar_finarbill", new QFilter[]{new QFilter("billno", "=", billNo)});
        IDataModel model = arBillView.getModel();
        model.setValue("billno", billNo);
        model.setValue("asstact", BaseDataTestProvider.getCustomer());
        model.setValue("payproperty", BaseDataTestProvider.getRecProperty());
        model.setValue("isincludetax", Boolean.FALSE);
        model.setValue("ispricetotal", Boolean.FALSE);
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 0);
        model.setValue("e_quantity", 2, 0);
        model.setValue("e_unitprice", 100, 0);
        // With tax-exclusive price entry the results match the tax-inclusive case: 2 × 100 = 200,
        // then 400 at quantity 4.
        FinArBillTestChecker.checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("200"), model);

        model.setValue("e_quantity", 4, 0);
        FinArBillTestChecker.checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("400"), model);

        FinArBillTestChecker.checkAmt(model);

        model.setValue("e_discountmode", "PERCENT", 0);
        model.setValue("e_discountrate", 17, 0);
        FinArBillTestChecker.checkDiscountEntryAmt(0, new BigDecimal("100"), new BigDecimal("332"),
                        new BigDecimal("83"), new BigDecimal("68"), model);
        model.setValue("e_discountmode", "PERUNIT", 0);
        model.setValue("e_discountrate", 17, 0);
        FinArBillTestChecker.checkDiscountEntryAmt(0, new BigDecimal("100"), new BigDecimal("332"),
                        new BigDecimal("83"), new BigDecimal("68"), model);
        model.setValue("e_discountmode", "TOTAL", 0);
        model.setValue("e_discountamount", 17, 0);
        // As in case1, a fixed discount of 17 on 400 gives 383, or 95.75 per unit.
        FinArBillTestChecker.checkDiscountEntryAmt(0, new BigDecimal("100"), new BigDecimal("383"),
                        new BigDecimal("95.75"), new BigDecimal("17"), model);
        model.setValue("e_discountmode", "NULL", 0);
    }

    public void fillCase4FieldVlaues(IFormView arBillView, String billNo) {
        DeleteServiceHelper.delete("ar_finarbill", new QFilter[]{new QFilter("billno", "=", billNo)});
        IDataModel model = arBillView.getModel();
        model.setValue("billno", billNo);
        model.setValue("asstact", BaseDataTestProvider.getCustomer());
        model.setValue("payproperty", BaseDataTestProvider.getRecProperty());
        model.setValue("isincludetax", Boolean.FALSE);
        model.setValue("ispricetotal", Boolean.TRUE);
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 0);
        model.setValue("e_quantity", 2, 0);
        model.setValue("e_amount", 100, 0);
        // The line amount of 100 is held and the unit price derived: 50 at quantity 2, 25 at
        // quantity 4. The discount figures below are the same as in the tax-inclusive total case.
        FinArBillTestChecker.checkEntryAmt(0, new BigDecimal("50"), new BigDecimal("100"), model);

        model.setValue("e_quantity", 4, 0);
        FinArBillTestChecker.checkEntryAmt(0, new BigDecimal("25"), new BigDecimal("100"), model);

        FinArBillTestChecker.checkAmt(model);

        model.setValue("e_discountmode", "PERCENT", 0);
        model.setValue("e_discountrate", 7, 0);
        FinArBillTestChecker.checkDiscountEntryAmt(0, new BigDecimal("26.88"), new BigDecimal("100"),
                        new BigDecimal("25"), new BigDecimal("7.53"), model);
        model.setValue("e_discountmode", "PERUNIT", 0);
        model.setValue("e_discountrate", 7, 0);
        FinArBillTestChecker.checkDiscountEntryAmt(0, new BigDecimal("32"), new BigDecimal("100"),
                        new BigDecimal("25"), new BigDecimal("28"), model);
        model.setValue("e_discountmode", "TOTAL", 0);
        model.setValue("e_discountamount", 7, 0);
        FinArBillTestChecker.checkDiscountEntryAmt(0, new BigDecimal("26.75"), new BigDecimal("100"),
                        new BigDecimal("25"), new BigDecimal("7"), model);
        model.setValue("e_discountmode", "NULL", 0);
    }

    public void fillCase5FieldVlaues(IFormView arBillView, String billNo) {
        DeleteServiceHelper.delete("ar_finarbill", new QFilter[]{new QFilter("billno", "=", billNo)});
        IDataModel model = arBillView.getModel();
        model.setValue("billno", billNo);
        model.setValue("asstact", BaseDataTestProvider.getCustomer());
        model.setValue("payproperty", BaseDataTestProvider.getRecProperty());
        model.setValue("isincludetax", Boolean.FALSE);
        model.setValue("ispricetotal", Boolean.FALSE);
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 0);
        model.setValue("e_quantity", 2, 0);
        model.setValue("e_unitprice", 100, 0);
        // Tax rate id 1 is applied to a tax-exclusive line of 2 × 100. The expected figures are
        // price 113, amount 200, total 226 and tax 26.
        model.setValue("taxrateid", 1l, 0);
        FinArBillTestChecker.checkTaxEntryAmt(0, new BigDecimal("100"), new BigDecimal("113"),
                        new BigDecimal("200"), new BigDecimal("226"),
                        new BigDecimal("26"), model);

        FinArBillTestChecker.checkAmt(model);
    }

    public void fillCase6FieldVlaues(IFormView arBillView, String billNo) {
        DeleteServiceHelper.delete("ar_finarbill", new QFilter[]{new QFilter("billno", "=", billNo)});
        IDataModel model = arBillView.getModel();
        model.setValue("billno", billNo);
        model.setValue("asstact", BaseDataTestProvider.getCustomer());
        model.setValue("payproperty", BaseDataTestProvider.getRecProperty());
        model.setValue("isincludetax", Boolean.FALSE);
        model.setValue("ispricetotal", Boolean.FALSE);
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 0);
        model.setValue("e_quantity", 2, 0);
        model.setValue("e_unitprice", 100, 0);
        // Before any adjustment, 2 × 100 gives a line amount of 200.
        FinArBillTestChecker.checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("200"), model);

        // With isfx set, the form accepts a hand-entered line amount (100 here, down from 200) and
        // recalculates around it.
        model.setValue("isfx", Boolean.TRUE);
        model.setValue("e_amount", 100, 0);
        BigDecimal e_amount = (BigDecimal) model.getValue("e_amount", 0);
        BigDecimal e_tax = (BigDecimal) model.getValue("e_tax", 0);
        BigDecimal e_recamount = (BigDecimal) model.getValue("e_recamount", 0);
        // After the adjustment, amount plus tax must still equal the receivable amount on row 0.
        assertEquals("调整金额后，金额 + 税额 != 应收金额", true, e_amount.add(e_tax).compareTo(e_recamount) == 0);
        FinArBillTestChecker.checkAmt(model);
    }

    public void fillCase7FieldVlaues(IFormView arBillView, String billNo) {
        DeleteServiceHelper.delete("ar_finarbill", new QFilter[]{new QFilter("billno", "=", billNo)});
        IDataModel model = arBillView.getModel();
        model.setValue("billno", billNo);
        model.setValue("asstact", BaseDataTestProvider.getCustomer());
        model.setValue("payproperty", BaseDataTestProvider.getRecProperty());
        // Neither pricing flag is set, so row 0 is calculated under the form's default modes. The
        // first check still expects 2 × 100 = 200.
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 0);
        model.setValue("e_quantity", 2, 0);
        model.setValue("e_unitprice", 100, 0);
        FinArBillTestChecker.checkEntryAmt(0, new BigDecimal("100"), new BigDecimal("200"), model);

        // With isfxpricetaxtotal set, the receivable amount can be overwritten (300 here), and the
        // amount and tax are recalculated from it.
        model.setValue("isfxpricetaxtotal", Boolean.TRUE);
        model.setValue("e_recamount", 300, 0);
        BigDecimal e_amount = (BigDecimal) model.getValue("e_amount", 0);
        BigDecimal e_tax = (BigDecimal) model.getValue("e_tax", 0);
        BigDecimal e_recamount = (BigDecimal) model.getValue("e_recamount", 0);
        // After the adjustment to 300, amount plus tax must still equal the receivable amount, and
        // checkAmt then verifies the header totals.
        assertEquals("调整应收金额后，金额 + 税额 != 应收金额", true, e_amount.add(e_tax).compareTo(e_recamount) == 0);
        FinArBillTestChecker.checkAmt(model);
    }

}
