/*
 * Drives the estimated receivable bill (ar_busbill) form through its data model and checks the
 * amounts it recomputes for each entry row. initData picks an uninitialised org, filters the list
 * view by it and opens one new bill, kept in the busBillView and model fields. Cases 1–4 fill rows
 * 0–3 under the four combinations of tax-inclusive and total-price entry. Later cases reuse that
 * same bill: they switch to amount benchmark, switch to a foreign currency, and save, submit,
 * audit and unaudit it. Expected values in later cases depend on rows left by earlier ones, so the
 * @TestMethod order matters.
 */
package kd.fi.arapcommon.unittest.scene.process.busar;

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
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.ViewInfoTestHelper;

import org.junit.Test;

public class AR001_BusArBillTest extends AbstractJUnitTestPlugIn {

    /**
     * Posts raw client-action JSON to the list and bill views, and returns the child view opened
     * by a toolbar click; it is constructed with this plug-in instance.
     */
    private SimulatorTestHelper util = new SimulatorTestHelper(this);
    /**
     * Server-side operation service, used only by the delete case to run delete on a primary key
     * without going through the form.
     */
    private OperationServiceImpl impl = new OperationServiceImpl();
    /**
     * Model and view of the bill opened in fillFieldVlaues; both stay null until initData runs,
     * and testCase13 replaces them with a second new bill.
     */
    private IDataModel model = null;
    private IFormView busBillView = null;
    /**
     * Id of the org from getUnInitOrg; it is used both as the receiving org and as the org filter
     * on the list.
     */
    private long orgId;

    @Override
    public void initData() {
        super.initData();
        // orgId must be resolved before fillFieldVlaues, because both the list filter JSON and the
        // recorg field embed it.
        orgId = BaseDataTestProvider.getUnInitOrg().getLong("id");
        fillFieldVlaues();
    }

    @TestMethod(1)
    @DisplayName("暂估应收单本端全流程测试--录入含税价=false,录入总价=false")
    @Test
    public void testCase1() {
        // Row 0 under the default flags: unit price 10 × quantity 10 gives 100 before tax. The
        // expected 113 and tax 13 imply a 13% rate for tax rate id 1, so the tax-inclusive price
        // is 11.3. With no discount, the actual prices equal the list prices and the discount
        // checks expect 0.
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 0);
        model.setValue("e_unitprice", BigDecimal.valueOf(10), 0);
        model.setValue("e_quantity", BigDecimal.valueOf(10), 0);
        model.setValue("taxrateid", 1L, 0);
        DynamicObject busBill = model.getDataEntity(true);
        BusBillTestChecker.entryCheckByAmt(busBill, BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(113), BigDecimal.valueOf(113), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(113), BigDecimal.valueOf(113), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(113), BigDecimal.valueOf(113), 0);
        BusBillTestChecker.entryCheckByPrice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(11.3), BigDecimal.valueOf(10), BigDecimal.valueOf(11.3), 0);
        BusBillTestChecker.entryCheckByTax(busBill, BigDecimal.valueOf(13), BigDecimal.valueOf(13), BigDecimal.valueOf(0), BigDecimal.valueOf(0), 0);
        BusBillTestChecker.headCheck(busBill);

    }

    @TestMethod(2)
    @DisplayName("暂估应收单本端全流程测试--录入含税价=true,录入总价=false")
    @Test
    public void testCase2() {
        // These header flags decide which row field counts as entered, so they are set before the
        // row values that trigger recomputation.
        model.setValue("isincludetax", Boolean.TRUE);
        model.setValue("ispricetotal", Boolean.FALSE);

        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 1);
        model.setValue("e_quantity", BigDecimal.valueOf(10), 1);
        model.setValue("e_taxunitprice", BigDecimal.valueOf(22.6), 1);
        model.setValue("taxrateid", 1L, 1);
        model.setValue("e_discountmode", "PERCENT", 1);
        model.setValue("e_discountrate", BigDecimal.valueOf(10), 1);
        DynamicObject busBill = model.getDataEntity(true);
        // Row 1 enters a tax-inclusive price of 22.6 with a 10% PERCENT discount. 22.6 / 1.13
        // gives a price of 20, and the discount leaves an actual price of 18 (20.34 with tax). Ten
        // units therefore give 180 before tax, 203.4 with tax and tax of 23.4, and the discount
        // amount is 226 − 203.4 = 22.6.
        BusBillTestChecker.entryCheckByAmt(busBill, BigDecimal.valueOf(180), BigDecimal.valueOf(180), BigDecimal.valueOf(203.4), BigDecimal.valueOf(203.4), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(203.4), BigDecimal.valueOf(203.4), 1);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(203.4), BigDecimal.valueOf(203.4), 1);
        BusBillTestChecker.entryCheckByPrice(busBill, BigDecimal.valueOf(20), BigDecimal.valueOf(22.6), BigDecimal.valueOf(18), BigDecimal.valueOf(20.34), 1);
        BusBillTestChecker.entryCheckByTax(busBill, BigDecimal.valueOf(23.4), BigDecimal.valueOf(23.4), BigDecimal.valueOf(22.6), BigDecimal.valueOf(22.6), 1);
        BusBillTestChecker.headCheck(busBill);

    }

    @TestMethod(3)
    @DisplayName("暂估应收单本端全流程测试--录入含税价=false,录入总价=true")
    @Test
    public void testCase3() {
        model.setValue("isincludetax", Boolean.FALSE);
        model.setValue("ispricetotal", Boolean.TRUE);

        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 2);
        model.setValue("e_quantity", BigDecimal.valueOf(10), 2);
        model.setValue("e_amount", BigDecimal.valueOf(300), 2);
        model.setValue("taxrateid", 1L, 2);
        model.setValue("e_discountmode", "PERUNIT", 2);
        model.setValue("e_discountrate", BigDecimal.valueOf(10), 2);
        DynamicObject busBill = model.getDataEntity(true);
        // Row 2 enters the total. 300 over 10 units gives an actual price of 30, and the PERUNIT
        // discount of 10 is added back to give a list price of 40 (45.2 with tax). The
        // tax-inclusive total is 339 with tax of 39, and the discount amount is 10 × 10 × 1.13 =
        // 113.
        BusBillTestChecker.entryCheckByAmt(busBill, BigDecimal.valueOf(300), BigDecimal.valueOf(300), BigDecimal.valueOf(339), BigDecimal.valueOf(339), 2);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(339), BigDecimal.valueOf(339), 2);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(339), BigDecimal.valueOf(339), 2);
        BusBillTestChecker.entryCheckByPrice(busBill, BigDecimal.valueOf(40), BigDecimal.valueOf(45.2), BigDecimal.valueOf(30), BigDecimal.valueOf(33.9), 2);
        BusBillTestChecker.entryCheckByTax(busBill, BigDecimal.valueOf(39), BigDecimal.valueOf(39), BigDecimal.valueOf(113), BigDecimal.valueOf(113), 2);
        BusBillTestChecker.headCheck(busBill);

    }

    @TestMethod(4)
    @DisplayName("暂估应收单本端全流程测试--录入含税价=true,录入总价=true")
    @Test
    public void testCase4() {
        model.setValue("isincludetax", Boolean.TRUE);
        model.setValue("ispricetotal", Boolean.TRUE);
        // Unlike cases 2 and 3, the discount is set before quantity and the tax-inclusive total
        // 452, so the TOTAL discount of 226 is already in place when the prices are derived.
        model.setValue("e_discountmode", "TOTAL", 3);
        model.setValue("e_discountamount", BigDecimal.valueOf(226), 3);
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 3);
        model.setValue("e_quantity", BigDecimal.valueOf(10), 3);
        model.setValue("taxrateid", 1L, 3);
        model.setValue("e_recamount", BigDecimal.valueOf(452), 3);
        DynamicObject busBill = model.getDataEntity(true);
        // 452 with tax over 10 units is an actual tax price of 45.2, which is 40 before tax, 400
        // in total and tax of 52. Adding the 226 discount back gives (452 + 226) / 10 = 67.8 with
        // tax, or 60 before tax.
        BusBillTestChecker.entryCheckByAmt(busBill, BigDecimal.valueOf(400), BigDecimal.valueOf(400), BigDecimal.valueOf(452), BigDecimal.valueOf(452), 3);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(452), BigDecimal.valueOf(452), 3);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(452), BigDecimal.valueOf(452), 3);
        BusBillTestChecker.entryCheckByPrice(busBill, BigDecimal.valueOf(60), BigDecimal.valueOf(67.8), BigDecimal.valueOf(40), BigDecimal.valueOf(45.2), 3);
        BusBillTestChecker.entryCheckByTax(busBill, BigDecimal.valueOf(52), BigDecimal.valueOf(52), BigDecimal.valueOf(226), BigDecimal.valueOf(226), 3);
        BusBillTestChecker.headCheck(busBill);

    }

    @TestMethod(5)
    @DisplayName("暂估应收单本端全流程测试--数量基准保存、提交、审核测试、反审核")
    @Test
    public void testCase5() {
        // Saves the bill built by cases 1–4 from the open view. Each later status change runs
        // through BusBillTestHelper with the bill id, and the view is then refreshed so its model
        // shows the stored status before headCheck.
        busBillView.invokeOperation("save");//点击保存按钮
        // 表头验证
        DynamicObject busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);

        // The view is closed before each back-end operation, but its model is still read
        // afterwards for the id and for the refreshed values.
        busBillView.close();
        BusBillTestHelper.executeOperation("submit", "ar_busbill", new Object[]{busBillView.getModel().getDataEntity().getLong("id")});

        //提交验证
        busBillView.invokeOperation("refresh");
        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);

        busBillView.close();

        BusBillTestHelper.executeOperation("audit", "ar_busbill", new Object[]{busBillView.getModel().getDataEntity().getLong("id")});

        //审核验证
        busBillView.invokeOperation("refresh");
        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);

        //审核后生成会计平台流水
        BusBillTestChecker.busBillJournalCheck(busBill);

        busBillView.close();

        // Unaudit follows audit, so the journal created at audit is checked first and its removal
        // is checked last by bill number.
        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busBillView.getModel().getDataEntity().getLong("id")});

        //反审核验证
        busBillView.invokeOperation("refresh");
        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);

        BusBillTestChecker.busBillDeleteJournalCheck(busBill.getString("billno"), true);
    }

    @TestMethod(6)
    @DisplayName("暂估应收单本端全流程测试--金额基准")
    @Test
    public void testCase6() {
        // Switching to the amount-benchmark receipt property makes quantity follow the amount:
        // entering 10 on row 0 is expected to leave a quantity of 1.
        model.setValue("payproperty", BaseDataTestProvider.getRecPropertyAmtBenchmark());
        model.setValue("e_quantity", BigDecimal.valueOf(10), 0);
        DynamicObject busBill = model.getDataEntity(true);
        BusBillTestChecker.entryCheckByQty(busBill, BigDecimal.ONE, 0);

        // The flag pair is changed before each row's quantity edit, so every row is recomputed
        // under a different combination. Row 0 goes to −1 and keeps its 100 / 113 amounts, while
        // its prices become 100 / −1 = −100 and −113.
        model.setValue("isincludetax", Boolean.TRUE);
        model.setValue("ispricetotal", Boolean.TRUE);
        model.setValue("e_quantity", BigDecimal.valueOf(-1), 0);
        busBill = model.getDataEntity(true);
        BusBillTestChecker.entryCheckByAmt(busBill, BigDecimal.valueOf(100), BigDecimal.valueOf(100), BigDecimal.valueOf(113), BigDecimal.valueOf(113), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(113), BigDecimal.valueOf(113), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(113), BigDecimal.valueOf(113), 0);
        BusBillTestChecker.entryCheckByPrice(busBill, BigDecimal.valueOf(-100), BigDecimal.valueOf(-113), BigDecimal.valueOf(-100), BigDecimal.valueOf(-113), 0);
        BusBillTestChecker.entryCheckByTax(busBill, BigDecimal.valueOf(13), BigDecimal.valueOf(13), BigDecimal.valueOf(0), BigDecimal.valueOf(0), 0);


        model.setValue("isincludetax", Boolean.TRUE);
        model.setValue("ispricetotal", Boolean.FALSE);
        model.setValue("e_quantity", BigDecimal.valueOf(-1), 1);
        busBill = model.getDataEntity(true);
        // Row 1, under tax-inclusive unit-price entry, behaves the other way: the amount takes the
        // quantity's sign, −1 × 180 = −180 (−203.4 with tax, tax −23.4). The list prices become
        // 200 and 226, and the 10% discount gives the 180 actual price.
        BusBillTestChecker.entryCheckByAmt(busBill, BigDecimal.valueOf(-180), BigDecimal.valueOf(-180), BigDecimal.valueOf(-203.4), BigDecimal.valueOf(-203.4), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-203.4), BigDecimal.valueOf(-203.4), 1);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-203.4), BigDecimal.valueOf(-203.4), 1);
        BusBillTestChecker.entryCheckByPrice(busBill, BigDecimal.valueOf(200), BigDecimal.valueOf(226), BigDecimal.valueOf(180), BigDecimal.valueOf(203.4), 1);
        BusBillTestChecker.entryCheckByTax(busBill, BigDecimal.valueOf(-23.4), BigDecimal.valueOf(-23.4), BigDecimal.valueOf(-22.6), BigDecimal.valueOf(-22.6), 1);


        model.setValue("isincludetax", Boolean.FALSE);
        model.setValue("ispricetotal", Boolean.TRUE);
        model.setValue("e_quantity", BigDecimal.valueOf(-1), 2);
        busBill = model.getDataEntity(true);
        // Row 2 keeps its entered totals of 300 / 339, so the actual prices become −300 / −339.
        // The PERUNIT discount of 10 makes the list price −300 + 10 = −290 (−327.7 with tax), and
        // the discount amount is −1 × 10 × 1.13 = −11.3.
        BusBillTestChecker.entryCheckByAmt(busBill, BigDecimal.valueOf(300), BigDecimal.valueOf(300), BigDecimal.valueOf(339), BigDecimal.valueOf(339), 2);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(339), BigDecimal.valueOf(339), 2);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(339), BigDecimal.valueOf(339), 2);
        BusBillTestChecker.entryCheckByPrice(busBill, BigDecimal.valueOf(-290), BigDecimal.valueOf(-327.7), BigDecimal.valueOf(-300), BigDecimal.valueOf(-339), 2);
        BusBillTestChecker.entryCheckByTax(busBill, BigDecimal.valueOf(39), BigDecimal.valueOf(39), BigDecimal.valueOf(-11.3), BigDecimal.valueOf(-11.3), 2);

        model.setValue("isincludetax", Boolean.FALSE);
        model.setValue("ispricetotal", Boolean.FALSE);
        model.setValue("e_quantity", BigDecimal.valueOf(-1), 3);
        busBill = model.getDataEntity(true);
        // Row 3, with both flags off: an actual price of 800 × −1 gives −800 (−904 with tax, tax
        // −104). The list price of 600 is 800 less the 200 pre-tax share of the 226 total discount
        // (226 / 1.13), which is 678 with tax.
        BusBillTestChecker.entryCheckByAmt(busBill, BigDecimal.valueOf(-800), BigDecimal.valueOf(-800), BigDecimal.valueOf(-904), BigDecimal.valueOf(-904), 3);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-904), BigDecimal.valueOf(-904), 3);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(-1), BigDecimal.valueOf(-904), BigDecimal.valueOf(-904), 3);
        BusBillTestChecker.entryCheckByPrice(busBill, BigDecimal.valueOf(600), BigDecimal.valueOf(678), BigDecimal.valueOf(800), BigDecimal.valueOf(904), 3);
        BusBillTestChecker.entryCheckByTax(busBill, BigDecimal.valueOf(-104), BigDecimal.valueOf(-104), BigDecimal.valueOf(226), BigDecimal.valueOf(226), 3);
        BusBillTestChecker.headCheck(busBill);
    }

    @TestMethod(7)
    @DisplayName("暂估应收单本端全流程测试--金额基准保存、提交、审核测试、反审核")
    @Test
    public void testCase7() {

        // Runs the same save, submit, audit and unaudit cycle as testCase5, but on the bill as
        // testCase6 left it. Here the refresh and the close operation are both invoked before
        // submitting.
        busBillView.invokeOperation("save");//点击保存按钮
        // 表头验证
        DynamicObject busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);

        busBillView.invokeOperation("refresh");
        busBillView.invokeOperation("close");
        BusBillTestHelper.executeOperation("submit", "ar_busbill", new Object[]{busBillView.getModel().getDataEntity().getLong("id")});

        //提交验证
        busBillView.invokeOperation("refresh");
        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);

        busBillView.close();

        BusBillTestHelper.executeOperation("audit", "ar_busbill", new Object[]{busBillView.getModel().getDataEntity().getLong("id")});

        //审核验证
        busBillView.invokeOperation("refresh");
        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);

        //审核后生成会计平台流水
        BusBillTestChecker.busBillJournalCheck(busBill);

        busBillView.close();

        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busBillView.getModel().getDataEntity().getLong("id")});

        //反审核验证
        busBillView.invokeOperation("refresh");
        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);

        BusBillTestChecker.busBillDeleteJournalCheck(busBill.getString("billno"), true);
    }

    @TestMethod(8)
    @DisplayName("暂估应收单本端全流程测试--异币别")
    @Test
    public void testCase8() {
        // Returns to the quantity-benchmark property and tax-exclusive unit-price entry, and sets
        // currency id 6 with an exchange rate of 6. It then re-enters 10 units on rows 0–3 at
        // prices 10, 20, 30 and 40, so the discounts set in cases 2–4 apply to fresh figures.
        model.setValue("isincludetax", Boolean.FALSE);
        model.setValue("ispricetotal", Boolean.FALSE);
        model.setValue("currency", 6L);
        model.setValue("payproperty", BaseDataTestProvider.getRecProperty());
        model.setValue("exchangerate", 6);

        model.setValue("e_quantity", BigDecimal.valueOf(10), 0);
        model.setValue("e_quantity", BigDecimal.valueOf(10), 1);
        model.setValue("e_quantity", BigDecimal.valueOf(10), 2);
        model.setValue("e_quantity", BigDecimal.valueOf(10), 3);
        model.setValue("e_unitprice", BigDecimal.valueOf(10), 0);
        model.setValue("e_unitprice", BigDecimal.valueOf(20), 1);
        model.setValue("e_unitprice", BigDecimal.valueOf(30), 2);
        model.setValue("e_unitprice", BigDecimal.valueOf(40), 3);

        DynamicObject busBill = model.getDataEntity(true);
        // Row 1: a price of 20 less 10% gives 18, so 180 before tax. Local amounts are six times
        // the bill amounts: 180 × 6 = 1080, 203.4 × 6 = 1220.4, tax 23.4 × 6 = 140.4, and discount
        // 22.6 × 6 = 135.6.
        BusBillTestChecker.entryCheckByAmt(busBill, BigDecimal.valueOf(180), BigDecimal.valueOf(1080), BigDecimal.valueOf(203.4), BigDecimal.valueOf(1220.4), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(203.4), BigDecimal.valueOf(1220.4), 1);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(203.4), BigDecimal.valueOf(1220.4), 1);
        BusBillTestChecker.entryCheckByPrice(busBill, BigDecimal.valueOf(20), BigDecimal.valueOf(22.6), BigDecimal.valueOf(18), BigDecimal.valueOf(20.34), 1);
        BusBillTestChecker.entryCheckByTax(busBill, BigDecimal.valueOf(23.4), BigDecimal.valueOf(140.4), BigDecimal.valueOf(22.6), BigDecimal.valueOf(135.6), 1);
        BusBillTestChecker.headCheck(busBill);
    }

    @TestMethod(9)
    @DisplayName("暂估应收单本端全流程测试--异币别保存、提交、审核测试、反审核")
    @Test
    public void testCase9() {
        // Runs the lifecycle for the foreign-currency bill, repeating operationCheck after save,
        // submit, audit and unaudit to confirm that no status change alters the row figures.
        busBillView.invokeOperation("save");//点击保存按钮
        // 表头验证
        DynamicObject busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        //勾稽验证
        operationCheck();

        busBillView.close();

        BusBillTestHelper.executeOperation("submit", "ar_busbill", new Object[]{busBillView.getModel().getDataEntity().getLong("id")});

        //提交验证
        busBillView.invokeOperation("refresh");
        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        //勾稽验证
        operationCheck();

        busBillView.close();
        //审核验证
        BusBillTestHelper.executeOperation("audit", "ar_busbill", new Object[]{busBillView.getModel().getDataEntity().getLong("id")});

        busBillView.invokeOperation("refresh");
        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);

        //审核后生成会计平台流水
        BusBillTestChecker.busBillJournalCheck(busBill);
        //勾稽验证
        operationCheck();

        busBillView.close();

        BusBillTestHelper.executeOperation("unaudit", "ar_busbill", new Object[]{busBillView.getModel().getDataEntity().getLong("id")});

        //反审核验证
        busBillView.invokeOperation("refresh");
        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        //会计平台流水删除
        BusBillTestChecker.busBillDeleteJournalCheck(busBill.getString("billno"), true);

        //勾稽验证
        operationCheck();

    }

    //后端接口执行删除
    @TestMethod(10)
    @DisplayName("暂估应收单本端全流程测试--删除")
    @Test
    public void testCase12() {
        // The view is closed and the delete runs through OperationServiceImpl on the bill's
        // primary key; the returned string appears only in the failure message.
        busBillView.close();
        String resMeg = impl.invokeOperation("delete", model.getDataEntityType().getName(), new Object[]{model.getDataEntity(true).getPkValue()}, null);

        // Deletion is confirmed by querying ar_busbill for the bill number still held in the
        // model; finding any record fails the assertion.
        DynamicObject busBill = QueryServiceHelper.queryOne("ar_busbill", "billstatus", new QFilter[]{new QFilter("billno", "=", model.getValue("billno"))});
        assertEquals("暂估应收单删除失败" + resMeg, busBill != null, false);
    }

    @TestMethod(13)
    @DisplayName("暂估应收整单折扣，输入折扣额，数量，查看字段变化")
    @Test
    public void testCase13() {
        // Opens a fresh bill the same way fillFieldVlaues does and rebinds busBillView and model
        // to it, so this case does not rely on the bill deleted just before.
        IListView listView = (IListView) getView();
        String params = "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"billtype.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"bizdate\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"billstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},"
                + "{\"FieldName\":[\"org.id\"],\"Value\":[\"" + orgId + "\"],\"Compare\":[\"\"]}],\"entry\"],\"postData\":[{},[]]}]";
        util.invokeAction(listView, params);
        busBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        model = busBillView.getModel();
        model.setValue("asstact", BaseDataTestProvider.getCustomer());
        model.setValue("recorg", orgId);
        model.setValue("payproperty", BaseDataTestProvider.getRecProperty());
        model.setValue("currency", BaseDataTestProvider.getCurrencyCNY());
        // Five rows of one unit at 100, with row 1 at −1, produce a mixed-sign bill, so the total
        // discount must be split over both positive and negative rows. Each row is created before
        // its values are set.
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 0);
        model.setValue("e_unitprice", BigDecimal.valueOf(100), 0);
        model.setValue("e_quantity", BigDecimal.valueOf(1), 0);
        model.createNewEntryRow("entry");
        model.setValue("e_material", BaseDataTestProvider.getMaterial(), 1);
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
        //先保存界面
        OperationResult opResult = busBillView.invokeOperation("save");

        // assertInvokeOperation stops the case if the save fails, before the total discount dialog
        // is opened on the saved bill.
        assertInvokeOperation(opResult);
        //打开  整单折扣 界面
        String param2 = "[{\"key\":\"advcontoolbarap\",\"methodName\":\"itemClick\",\"args\":[\"totaldiscount\",\"\"],\"postData\":[{},[]]}]";
        // Clicking totaldiscount opens a child form identified by its page id. loadData is called
        // for that page before its view and model are used.
        String childPageId = ViewInfoTestHelper.getChildPageId(busBillView, param2, this);
        loadData(childPageId);//手动加载数据
        IFormView discountView = getView(childPageId);
        IDataModel discountModel = discountView.getModel();
        // Confirming with btnok spreads 299.99 across the rows. The loop then requires each row's
        // discount to have the same sign as its tax-inclusive amount, and the row discounts to sum
        // to 299.99.
        discountModel.setValue("discountamount", new BigDecimal("299.99"));
        discountView.invokeOperation("btnok");

        IDataModel apModel = busBillView.getModel();
        DynamicObjectCollection entrys = apModel.getEntryEntity("entry");
        BigDecimal sumDiscountAmt = BigDecimal.ZERO;
        for (DynamicObject entry : entrys) {
            BigDecimal totalAmt = entry.getBigDecimal("e_recamount");
            BigDecimal discountAmt = entry.getBigDecimal("e_discountamount");
            // A differing signum means the share went the wrong way; a row with a zero amount
            // passes only if its discount is also zero.
            KDAssert.assertEquals("折扣后方向有误", false, totalAmt.signum() != discountAmt.signum());
            sumDiscountAmt = sumDiscountAmt.add(discountAmt);
        }
        // compareTo ignores scale, so a sum of 299.990 passes as well as 299.99.
        KDAssert.assertEquals("整单折扣后界面金额有误", false, sumDiscountAmt.compareTo(new BigDecimal("299.99")) != 0);
        // With row 0 reset to quantity 1, its discount amount must equal its discount rate, which
        // matches the per-unit reading used in the formula below: one unit times the rate.
        apModel.setValue("e_quantity", 1, 0);
        BigDecimal disAmt = (BigDecimal) apModel.getValue("e_discountamount", 0);
        BigDecimal disRate = (BigDecimal) apModel.getValue("e_discountrate", 0);
        disRate = disRate.multiply(BigDecimal.ONE);
        KDAssert.assertEquals("折扣额计算有误", false, disAmt.compareTo(disRate) != 0);
        apModel.setValue("taxrateid", 1L, 0);
        // The row's tax rate is read after taxrateid is set, because the final expected value
        // needs it.
        BigDecimal taxrate = (BigDecimal) apModel.getValue("e_taxrate", 0);
        KDAssert.assertEquals("折扣额计算有误", false, disAmt.compareTo(disRate) != 0);
        apModel.setValue("isincludetax", false);
        apModel.setValue("e_quantity", 0.5, 0);
        DynamicObject currency = (DynamicObject) apModel.getValue("currency");
        // The expected value is rounded to the bill currency's amount precision, so it can be
        // compared with the model's discount amount.
        int amtPrecision = currency.getInt("amtprecision");
        disAmt = (BigDecimal) apModel.getValue("e_discountamount", 0);
        // 期望折扣额 = 数量 * 折扣率 * ( 1 + 税率/100 )
        BigDecimal disAmt1 = BigDecimal.valueOf(0.5).multiply(disRate.multiply(BigDecimal.ONE.add(taxrate.divide(new BigDecimal(100))))).setScale(amtPrecision, RoundingMode.HALF_UP);
        KDAssert.assertEquals("折扣额计算有误", false, disAmt.compareTo(disAmt1) != 0);
    }

    //操作勾稽检查
    private void operationCheck() {
        // Expected figures for the four rows of the foreign-currency bill from testCase8, where
        // each local amount is six times the bill amount. Row 0 has no discount: 10 × 10 = 100,
        // 113 with tax, tax 13, or 600 / 678 / 78 in local currency.
        DynamicObject busBill = model.getDataEntity(true);
        BusBillTestChecker.entryCheckByAmt(busBill, BigDecimal.valueOf(100), BigDecimal.valueOf(600), BigDecimal.valueOf(113), BigDecimal.valueOf(678), 0);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(113), BigDecimal.valueOf(678), 0);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(113), BigDecimal.valueOf(678), 0);
        BusBillTestChecker.entryCheckByPrice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(11.3), BigDecimal.valueOf(10), BigDecimal.valueOf(11.3), 0);
        BusBillTestChecker.entryCheckByTax(busBill, BigDecimal.valueOf(13), BigDecimal.valueOf(78), BigDecimal.valueOf(0), BigDecimal.valueOf(0), 0);
        BusBillTestChecker.entryCheckByAmt(busBill, BigDecimal.valueOf(180), BigDecimal.valueOf(1080), BigDecimal.valueOf(203.4), BigDecimal.valueOf(1220.4), 1);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(203.4), BigDecimal.valueOf(1220.4), 1);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(203.4), BigDecimal.valueOf(1220.4), 1);
        BusBillTestChecker.entryCheckByPrice(busBill, BigDecimal.valueOf(20), BigDecimal.valueOf(22.6), BigDecimal.valueOf(18), BigDecimal.valueOf(20.34), 1);
        BusBillTestChecker.entryCheckByTax(busBill, BigDecimal.valueOf(23.4), BigDecimal.valueOf(140.4), BigDecimal.valueOf(22.6), BigDecimal.valueOf(135.6), 1);
        // Row 2 keeps its PERUNIT discount of 10: 30 − 10 = 20, times 10 units is 200, 226 with
        // tax. The discount is 10 × 10 × 1.13 = 113, or 678 in local currency.
        BusBillTestChecker.entryCheckByAmt(busBill, BigDecimal.valueOf(200), BigDecimal.valueOf(1200), BigDecimal.valueOf(226), BigDecimal.valueOf(1356), 2);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(226), BigDecimal.valueOf(1356), 2);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(226), BigDecimal.valueOf(1356), 2);
        BusBillTestChecker.entryCheckByPrice(busBill, BigDecimal.valueOf(30), BigDecimal.valueOf(33.9), BigDecimal.valueOf(20), BigDecimal.valueOf(22.6), 2);
        BusBillTestChecker.entryCheckByTax(busBill, BigDecimal.valueOf(26), BigDecimal.valueOf(156), BigDecimal.valueOf(113), BigDecimal.valueOf(678), 2);
        // Row 3 keeps its TOTAL discount of 226 with tax, which is 200 before tax or 20 per unit.
        // So 40 − 20 = 20 per unit, giving 200 / 226 again and 1200 / 1356 locally.
        BusBillTestChecker.entryCheckByAmt(busBill, BigDecimal.valueOf(200), BigDecimal.valueOf(1200), BigDecimal.valueOf(226), BigDecimal.valueOf(1356), 3);
        BusBillTestChecker.entryCheckByInvoice(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(226), BigDecimal.valueOf(1356), 3);
        BusBillTestChecker.entryCheckByWoff(busBill, BigDecimal.valueOf(10), BigDecimal.valueOf(226), BigDecimal.valueOf(1356), 3);
        BusBillTestChecker.entryCheckByPrice(busBill, BigDecimal.valueOf(40), BigDecimal.valueOf(45.2), BigDecimal.valueOf(20), BigDecimal.valueOf(22.6), 3);
        BusBillTestChecker.entryCheckByTax(busBill, BigDecimal.valueOf(26), BigDecimal.valueOf(156), BigDecimal.valueOf(226), BigDecimal.valueOf(1356), 3);

        BusBillTestChecker.headCheck(busBill);


    }
    //---------------------------- 字段赋值 ----------------------------

    //填各字段值

    private void fillFieldVlaues() {
        // The JSON mirrors the list filter's commonSearch call with bill type, date and status
        // left blank and only the org id filled. This scopes the list to orgId before tblnew opens
        // the new bill as a child view.
        IListView listView = (IListView) getView();
        String param = "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"billtype.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"bizdate\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"billstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},"
                + "{\"FieldName\":[\"org.id\"],\"Value\":[\"" + orgId + "\"],\"Compare\":[\"\"]}],\"entry\"],\"postData\":[{},[]]}]";
        util.invokeAction(listView, param);//过滤项目
        busBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        model = busBillView.getModel();
        // Header values are set before any row is added; the view and model stored in the fields
        // are the ones every following case edits.
        model.setValue("asstact", BaseDataTestProvider.getCustomer());//客户
        model.setValue("recorg", orgId);//收款组织
        model.setValue("payproperty", BaseDataTestProvider.getRecProperty());//单据类型,数量基准
        model.setValue("currency", BaseDataTestProvider.getCurrencyCNY());//币别
        //点击行新增行
        param = "[{\"key\":\"advcontoolbarap\",\"methodName\":\"itemClick\",\"args\":[\"newentry\",\"newentry\"],\"postData\":[{},[]]}]";
        // The newentry toolbar click is sent three times, and the test cases write entry rows 0 to
        // 3.
        util.invokeAction(busBillView, param);
        util.invokeAction(busBillView, param);
        util.invokeAction(busBillView, param);
    }

}
