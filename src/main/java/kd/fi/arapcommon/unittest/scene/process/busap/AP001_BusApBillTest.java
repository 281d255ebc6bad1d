/*
 * Drives the estimated payable bill form (ap_busbill) through the UI simulator and asserts the
 * amounts, prices, tax and discounts it computes for each entry row, then takes the stored bill
 * through save, submit, audit, unaudit and delete. fillFieldVlaues opens a blank bill from the
 * list view and keeps its view and model in instance fields. Later cases reuse those fields
 * without reopening anything. The cases depend on one another in @TestMethod order: rows and
 * values entered in one case are what the next case reprices, saves or checks. BusBillTestChecker
 * makes the assertions, and its entry checks take the row index as their last argument.
 */
package kd.fi.arapcommon.unittest.scene.process.busap;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.unittest.framework.check.BusBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.ViewInfoTestHelper;

import org.junit.Test;

public class AP001_BusApBillTest extends AbstractJUnitTestPlugIn {

    /**
     * Simulates user actions on the list page for this plug-in. fillFieldVlaues uses it to run the
     * search and to click the new button.
     */
    private SimulatorTestHelper util = new SimulatorTestHelper(this);
    /**
     * Used only by testCase10, which deletes the bill through the operation service directly
     * rather than through the form view.
     */
    private OperationServiceImpl impl = new OperationServiceImpl();
    /**
     * Starts as null and is assigned only in fillFieldVlaues. Cases that never call it read this
     * field, so they rely on it still holding the bill from an earlier case.
     */
    private IDataModel model = null;
    /**
     * Same lifetime as model. The lifecycle cases invoke save and refresh on it and read the bill
     * id from its model even after calling close().
     */
    private IFormView busBillView = null;
    /**
     * Read once when the test object is constructed. It drives both the list search filter and the
     * bill's payorg, so both point at the same org.
     */
    private final long orgId = BaseDataTestProvider.getUnInitOrg().getLong("id");

    /**
     * Adds nothing to the base setup. Each bill is created per case in fillFieldVlaues instead.
     */
    @Override
    public void initData() {
        super.initData();
    }

    /**
     * Fills four rows, one for each combination of discount mode and the include-tax and
     * price-total flags, and checks each row right after it is filled. Row 0 has no discount: 10
     * units at price 10 with tax rate id 1 (13%) give amount 100, tax 13, price-tax total 113 and
     * tax-inclusive price 11.30. The four rows stay on the form and are what testCase5 saves.
     */
    @Test
    @TestMethod(1)
    @DisplayName("暂估应付单本端全流程测试--录入含税价=false,录入总价=false")
    public void testCase1(){
        fillFieldVlaues();

        model.setValue("e_material",BaseDataTestProvider.getMaterial(),0);
        model.setValue("e_unitprice", BigDecimal.valueOf(10),0);
        model.setValue("e_quantity", BigDecimal.valueOf(10),0);
        model.setValue("taxrateid", 1L,0);

        // The row 1 checks below reuse this variable without fetching the entity again. It is next
        // fetched at row 2.
        DynamicObject busBill = model.getDataEntity(true);

        BusBillTestChecker.entryCheckByAmt(busBill,BigDecimal.valueOf(100), BigDecimal.valueOf(100),
                BigDecimal.valueOf(113),BigDecimal.valueOf(113),0);
        BusBillTestChecker.entryCheckByInvoice(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(113),
                BigDecimal.valueOf(113),0);
        BusBillTestChecker.entryCheckByWoff(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(113),
                BigDecimal.valueOf(113),0);
        BusBillTestChecker.entryCheckByPrice(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(11.30),
                BigDecimal.valueOf(10),BigDecimal.valueOf(11.30),0);
        BusBillTestChecker.entryCheckByTax(busBill,BigDecimal.valueOf(13), BigDecimal.valueOf(13),
                BigDecimal.ZERO, BigDecimal.ZERO,0);
        BusBillTestChecker.headCheck(busBill);

        //开启折扣，勾选是否含税，未勾选是否价税合计
        model.setValue("isincludetax",true);
        model.setValue("ispricetotal",false);
        model.createNewEntryRow("entry");
        model.setValue("e_material",BaseDataTestProvider.getMaterial(),1);
        model.setValue("e_quantity", BigDecimal.valueOf(10),1);
        // Row 1 enters the tax-inclusive price. 10 × 22.60 = 226 before discount, and 10% off
        // leaves a total of 203.40. Dividing by 1.13 gives amount 180 and price 20, so the checks
        // expect tax 23.40 and discount 22.60.
        model.setValue("e_taxunitprice", BigDecimal.valueOf(22.60),1);
        model.setValue("taxrateid", 1L,1);//13%
        model.setValue("e_discountmode","PERCENT",1);
        model.setValue("e_discountrate", BigDecimal.valueOf(10),1);//10%;
        BusBillTestChecker.entryCheckByAmt(busBill,BigDecimal.valueOf(180), BigDecimal.valueOf(180),
                BigDecimal.valueOf(203.40),BigDecimal.valueOf(203.40),1);
        BusBillTestChecker.entryCheckByInvoice(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(203.40),
                BigDecimal.valueOf(203.40),1);
        BusBillTestChecker.entryCheckByWoff(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(203.40),
                BigDecimal.valueOf(203.40),1);
        BusBillTestChecker.entryCheckByPrice(busBill,BigDecimal.valueOf(20), BigDecimal.valueOf(22.60),
                BigDecimal.valueOf(18),BigDecimal.valueOf(20.34),1);
        BusBillTestChecker.entryCheckByTax(busBill,BigDecimal.valueOf(23.40), BigDecimal.valueOf(23.40),
                BigDecimal.valueOf(22.60),BigDecimal.valueOf(22.60),1);
        BusBillTestChecker.headCheck(busBill);

        //开启折扣，未勾选是否含税，勾选是否价税合计
        model.setValue("isincludetax",false);
        model.setValue("ispricetotal",true);
        model.createNewEntryRow("entry");
        model.setValue("e_material",BaseDataTestProvider.getMaterial(),2);
        model.setValue("e_quantity", BigDecimal.valueOf(10),2);
        // Row 2 enters the discounted amount directly. 300 over 10 units is an actual price of 30,
        // and the per-unit discount of 10 puts the undiscounted price at 40 (45.20 with tax). The
        // discount with tax is (45.20 − 33.90) × 10 = 113.
        model.setValue("e_amount", BigDecimal.valueOf(300),2);
        model.setValue("taxrateid", 1L,2);//13%
        model.setValue("e_discountmode","PERUNIT",2);
        model.setValue("e_discountrate", BigDecimal.valueOf(10),2);//10%;
        busBill = model.getDataEntity(true);
        BusBillTestChecker.entryCheckByAmt(busBill,BigDecimal.valueOf(300), BigDecimal.valueOf(300),
                BigDecimal.valueOf(339),BigDecimal.valueOf(339),2);
        BusBillTestChecker.entryCheckByInvoice(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(339),
                BigDecimal.valueOf(339),2);
        BusBillTestChecker.entryCheckByWoff(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(339),
                BigDecimal.valueOf(339),2);
        BusBillTestChecker.entryCheckByPrice(busBill,BigDecimal.valueOf(40), BigDecimal.valueOf(45.20),
                BigDecimal.valueOf(30),BigDecimal.valueOf(33.90),2);
        BusBillTestChecker.entryCheckByTax(busBill,BigDecimal.valueOf(39), BigDecimal.valueOf(39),
                BigDecimal.valueOf(113), BigDecimal.valueOf(113),2);
        BusBillTestChecker.headCheck(busBill);

        //开启折扣，勾选是否含税，勾选是否价税合计
        model.createNewEntryRow("entry");
        // The row is created before the flags are switched, so the TOTAL discount mode lands on
        // row 3 before its material and quantity are set.
        model.setValue("isincludetax",true);
        model.setValue("ispricetotal",true);
        model.setValue("e_discountmode","TOTAL",3);
        model.setValue("e_material",BaseDataTestProvider.getMaterial(),3);
        model.setValue("e_quantity", BigDecimal.valueOf(10),3);
        model.setValue("taxrateid", 1L,3);//13%
        // Row 3 enters the discounted total and a whole-row discount. (452 + 226) / 10 = 67.80
        // tax-inclusive price, which is 60 without tax. 452 / 10 = 45.20, which is 40 after
        // removing tax. That gives amount 400 and tax 52.
        model.setValue("e_pricetaxtotal", BigDecimal.valueOf(452),3);
        model.setValue("e_discountamount", BigDecimal.valueOf(226),3);
        busBill = model.getDataEntity(true);
        BusBillTestChecker.entryCheckByAmt(busBill,BigDecimal.valueOf(400), BigDecimal.valueOf(400),
                BigDecimal.valueOf(452),BigDecimal.valueOf(452),3);
        BusBillTestChecker.entryCheckByInvoice(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(452),
                BigDecimal.valueOf(452),3);
        BusBillTestChecker.entryCheckByWoff(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(452),
                BigDecimal.valueOf(452),3);
        BusBillTestChecker.entryCheckByPrice(busBill,BigDecimal.valueOf(60), BigDecimal.valueOf(67.80),
                BigDecimal.valueOf(40),BigDecimal.valueOf(45.20),3);
        BusBillTestChecker.entryCheckByTax(busBill,BigDecimal.valueOf(52), BigDecimal.valueOf(52),
                BigDecimal.valueOf(226),BigDecimal.valueOf(226),3);
        BusBillTestChecker.headCheck(busBill);
    }


    /**
     * Saves the four-row bill left by testCase1, then runs submit, audit and unaudit as server
     * operations on its id. The header check runs after each step. The journal check runs after
     * audit, and busBillDeleteJournalCheck is called with the bill number and false after unaudit.
     */
    @Test
    @TestMethod(2)
    @DisplayName("暂估应付单本端全流程测试--数量基准保存、提交、审核测试、反审核")
    public void testCase5() {
        busBillView.invokeOperation("save");
        DynamicObject busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        busBillView.close();
        //提交、审核
        BusBillTestHelper.executeOperation("submit", "ap_busbill",  new Object[]{busBillView.getModel().getDataEntity().getLong("id")});
        // Refreshing before reading lets the checks see the bill as changed by the server-side
        // operation rather than the form's earlier copy.
        busBillView.invokeOperation("refresh");

        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        busBillView.close();
        BusBillTestHelper.executeOperation("audit", "ap_busbill",  new Object[]{busBillView.getModel().getDataEntity().getLong("id")});

        busBillView.invokeOperation("refresh");
        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        // Runs only after audit; the unaudit branch below checks with busBillDeleteJournalCheck
        // instead.
        BusBillTestChecker.busBillJournalCheck(busBill);
        //反审核
        busBillView.close();
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill",  new Object[]{busBillView.getModel().getDataEntity().getLong("id")});
        busBillView.invokeOperation("refresh");

        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        BusBillTestChecker.busBillDeleteJournalCheck(busBill.getString("billno"), false);

    }

    /**
     * Switches the same bill to an amount-benchmark pay property and sets quantity −1 on each row
     * in turn before re-checking it. Under this property the checks expect a pricing quantity of 1
     * even though 10 is entered. Row 0 keeps amount 100 and total 113 while its prices become 100
     * / −1 = −100 and 113 / −1 = −113.
     */
    @Test
    @TestMethod(3)
    @DisplayName("暂估应付单本端全流程测试--金额基准")
    public void testCase6() {
        // 暂估应付单-金额基准
        DynamicObject payPro = BaseDataTestProvider.getPayPropertyByAmtBenchmark();
        // The provider's record is matched by number in ap_payproperty and only the id is loaded.
        // The value set on the bill is therefore the ap_payproperty record carrying that number.
        DynamicObject apPro = BusinessDataServiceHelper.loadSingle("ap_payproperty", "id",
                new QFilter[]{new QFilter("number", "=", payPro.getString("number"))});
        model.setValue("payproperty", apPro);
        model.setValue("e_quantity", BigDecimal.valueOf(10),0);
        DynamicObject busBill = model.getDataEntity(true);
        busBill.get("payproperty");
        //计价数量 = 1
        BusBillTestChecker.entryCheckByQty(busBill,BigDecimal.ONE,0);

        //开启折扣，勾选是否含税，勾选是否价税合计
        model.setValue("isincludetax",true);
        model.setValue("ispricetotal",true);
        model.setValue("e_quantity", BigDecimal.valueOf(-1),0);

        busBill = model.getDataEntity(true);
        BusBillTestChecker.entryCheckByAmt(busBill,BigDecimal.valueOf(100), BigDecimal.valueOf(100),
                BigDecimal.valueOf(113),BigDecimal.valueOf(113),0);
        BusBillTestChecker.entryCheckByInvoice(busBill,BigDecimal.valueOf(-1), BigDecimal.valueOf(113),
                BigDecimal.valueOf(113),0);
        BusBillTestChecker.entryCheckByWoff(busBill,BigDecimal.valueOf(-1), BigDecimal.valueOf(113),
                BigDecimal.valueOf(113),0);
        BusBillTestChecker.entryCheckByPrice(busBill,BigDecimal.valueOf(-100), BigDecimal.valueOf(-113),
                BigDecimal.valueOf(-100),BigDecimal.valueOf(-113),0);
        BusBillTestChecker.entryCheckByTax(busBill,BigDecimal.valueOf(13), BigDecimal.valueOf(13),
                BigDecimal.ZERO, BigDecimal.ZERO,0);

        //开启折扣，勾选是否含税，未勾选是否价税合计
        model.setValue("isincludetax",true);
        model.setValue("ispricetotal",false);
        model.setValue("e_quantity", BigDecimal.valueOf(-1),1);//金额基准单据的数量=-1
        // Row 1 now expects negative amounts (−180, −203.40) and negative tax and discount. Its
        // unit prices stay positive at 200 and 226, and 180 and 203.40 after discount. The tax
        // −23.4 is still 203.40 − 180 with the sign carried over.
        busBill = model.getDataEntity(true);

        BusBillTestChecker.entryCheckByAmt(busBill,BigDecimal.valueOf(-180), BigDecimal.valueOf(-180),
                BigDecimal.valueOf(-203.40),BigDecimal.valueOf(-203.40),1);
        BusBillTestChecker.entryCheckByInvoice(busBill,BigDecimal.valueOf(-1), BigDecimal.valueOf(-203.40),
                BigDecimal.valueOf(-203.40),1);
        BusBillTestChecker.entryCheckByWoff(busBill,BigDecimal.valueOf(-1), BigDecimal.valueOf(-203.40),
                BigDecimal.valueOf(-203.40),1);
        BusBillTestChecker.entryCheckByPrice(busBill,BigDecimal.valueOf(200), BigDecimal.valueOf(226),
                BigDecimal.valueOf(180),BigDecimal.valueOf(203.40),1);
        BusBillTestChecker.entryCheckByTax(busBill,BigDecimal.valueOf(-23.4), BigDecimal.valueOf(-23.4),
                BigDecimal.valueOf(-22.60),BigDecimal.valueOf(-22.60),1);

        //开启折扣，未勾选是否含税，勾选是否价税合计
        model.setValue("isincludetax",false);
        model.setValue("ispricetotal",true);
        model.setValue("e_quantity", BigDecimal.valueOf(-1),2);//金额基准单据的数量=-1
        // Row 2 keeps amount 300 and total 339 positive while its prices turn negative. The price
        // −290 is the actual price −300 plus the per-unit discount of 10, and the discount −11.30
        // is that 10 with 13% tax.
        busBill = model.getDataEntity(true);
        BusBillTestChecker.entryCheckByAmt(busBill,BigDecimal.valueOf(300), BigDecimal.valueOf(300),
                BigDecimal.valueOf(339),BigDecimal.valueOf(339),2);
        BusBillTestChecker.entryCheckByInvoice(busBill,BigDecimal.valueOf(-1), BigDecimal.valueOf(339),
                BigDecimal.valueOf(339),2);
        BusBillTestChecker.entryCheckByWoff(busBill,BigDecimal.valueOf(-1), BigDecimal.valueOf(339),
                BigDecimal.valueOf(339),2);
        BusBillTestChecker.entryCheckByPrice(busBill,BigDecimal.valueOf(-290), BigDecimal.valueOf(-327.70),
                BigDecimal.valueOf(-300),BigDecimal.valueOf(-339),2);
        BusBillTestChecker.entryCheckByTax(busBill,BigDecimal.valueOf(39), BigDecimal.valueOf(39),
                BigDecimal.valueOf(-11.30), BigDecimal.valueOf(-11.30),2);

        //开启折扣，未勾选是否含税，未勾选是否价税合计
        model.setValue("isincludetax",false);
        model.setValue("ispricetotal",false);
        model.setValue("e_quantity", BigDecimal.valueOf(-1),3);//金额基准单据的数量=-1
        busBill = model.getDataEntity(true);

        // The save runs between fetching busBill and the row 3 checks; those checks read the
        // object fetched on the line above.
        busBillView.invokeOperation("save");
        // Row 3's figures keep the 13% ratio: 397.4 × 1.13 = 449.062. The tax is 449.062 − 397.4 =
        // 51.662 and the discount is 474.60 − 449.062 = 25.538, all carried with a negative sign
        // in amounts and tax.
        BusBillTestChecker.entryCheckByAmt(busBill,BigDecimal.valueOf(-397.4), BigDecimal.valueOf(-397.4),
                BigDecimal.valueOf(-449.062),BigDecimal.valueOf(-449.062),3);
        BusBillTestChecker.entryCheckByInvoice(busBill,BigDecimal.valueOf(-1), BigDecimal.valueOf(-449.062),
                BigDecimal.valueOf(-449.062),3);
        BusBillTestChecker.entryCheckByWoff(busBill,BigDecimal.valueOf(-1), BigDecimal.valueOf(-449.062),
                BigDecimal.valueOf(-449.062),3);
        BusBillTestChecker.entryCheckByPrice(busBill,BigDecimal.valueOf(420), BigDecimal.valueOf(474.60),
                BigDecimal.valueOf(397.4),BigDecimal.valueOf(449.062),3);
        BusBillTestChecker.entryCheckByTax(busBill,BigDecimal.valueOf(-51.662), BigDecimal.valueOf(-51.662),
                BigDecimal.valueOf(-25.538), BigDecimal.valueOf(-25.538),3);
        BusBillTestChecker.headCheck(busBill);
    }

    /**
     * Repeats the save, submit, audit and unaudit sequence of testCase5 on the amount-benchmark
     * bill left by testCase6.
     */
    @Test
    @TestMethod(7)
    @DisplayName("暂估应付单本端全流程测试--金额基准保存、提交、审核测试、反审核")
    public void testCase7() {
        busBillView.invokeOperation("save");
        DynamicObject busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        busBillView.invokeOperation("refresh");
        busBillView.invokeOperation("close");
        //提交、审核
        BusBillTestHelper.executeOperation("submit", "ap_busbill",  new Object[]{busBillView.getModel().getDataEntity().getLong("id")});
        busBillView.invokeOperation("refresh");

        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        busBillView.close();
        BusBillTestHelper.executeOperation("audit", "ap_busbill",  new Object[]{busBillView.getModel().getDataEntity().getLong("id")});
        busBillView.invokeOperation("refresh");
        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        BusBillTestChecker.busBillJournalCheck(busBill);
        //反审核
        busBillView.close();
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busBillView.getModel().getDataEntity().getLong("id")});
        busBillView.invokeOperation("refresh");
        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        BusBillTestChecker.busBillDeleteJournalCheck(busBill.getString("billno"), false);
    }

    /**
     * Puts the bill in currency id 6 at exchange rate 6 and reprices all four rows from unit
     * prices 10, 20, 30 and 40 at quantity 10, with both flags off. Only row 1 is asserted here.
     * Its amount 180, total 203.40, tax 23.40 and discount 22.60 become 1080, 1220.4, 140.40 and
     * 135.60 in local currency, each six times the original.
     */
    @Test
    @TestMethod(8)
    @DisplayName("暂估应付单本端全流程测试--异币别")
    public void testCase8() {

        model.setValue("isincludetax",false);
        model.setValue("ispricetotal",false);
        model.setValue("currency",6L);
        // Replaces the amount-benchmark pay property that testCase6 set with the provider's
        // standard one.
        model.setValue("payproperty", BaseDataTestProvider.getPayProperty());
        model.setValue("exchangerate",6);

        model.setValue("e_quantity", BigDecimal.valueOf(10),0);
        model.setValue("e_quantity", BigDecimal.valueOf(10),1);
        model.setValue("e_quantity", BigDecimal.valueOf(10),2);
        model.setValue("e_quantity", BigDecimal.valueOf(10),3);

        model.setValue("e_unitprice", BigDecimal.valueOf(10),0);
        model.setValue("e_unitprice", BigDecimal.valueOf(20),1);
        model.setValue("e_unitprice", BigDecimal.valueOf(30),2);
        model.setValue("e_unitprice", BigDecimal.valueOf(40),3);

        DynamicObject busBill = model.getDataEntity(true);
        BusBillTestChecker.entryCheckByAmt(busBill,BigDecimal.valueOf(180), BigDecimal.valueOf(1080),
                BigDecimal.valueOf(203.40),BigDecimal.valueOf(1220.4),1);
        BusBillTestChecker.entryCheckByInvoice(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(203.40),
                BigDecimal.valueOf(1220.4),1);
        BusBillTestChecker.entryCheckByWoff(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(203.40),
                BigDecimal.valueOf(1220.4),1);
        BusBillTestChecker.entryCheckByPrice(busBill,BigDecimal.valueOf(20), BigDecimal.valueOf(22.60),
                BigDecimal.valueOf(18),BigDecimal.valueOf(20.34),1);
        BusBillTestChecker.entryCheckByTax(busBill,BigDecimal.valueOf(23.40), BigDecimal.valueOf(140.40),
                BigDecimal.valueOf(22.60),BigDecimal.valueOf(135.60),1);
        BusBillTestChecker.headCheck(busBill);
    }

    /**
     * Saves the foreign-currency bill from testCase8 and calls operationCheck after save, submit,
     * audit and unaudit. Each stored state must still carry all four rows' original and local
     * values.
     */
    @Test
    @TestMethod(9)
    @DisplayName("暂估应付单本端全流程测试--异币别保存、提交、审核测试、反审核")
    public void testCase9() {
        busBillView.invokeOperation("save");
        DynamicObject busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        operationCheck();

        busBillView.close();
        //提交、审核
        BusBillTestHelper.executeOperation("submit", "ap_busbill",  new Object[]{busBillView.getModel().getDataEntity().getLong("id")});
        busBillView.invokeOperation("refresh");
        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        operationCheck();

        busBillView.close();
        BusBillTestHelper.executeOperation("audit", "ap_busbill",  new Object[]{busBillView.getModel().getDataEntity().getLong("id")});
        busBillView.invokeOperation("refresh");
        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        BusBillTestChecker.busBillJournalCheck(busBill);
        operationCheck();

        //反审核
        busBillView.close();
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill",  new Object[]{busBillView.getModel().getDataEntity().getLong("id")});
        busBillView.invokeOperation("refresh");

        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        BusBillTestChecker.busBillDeleteJournalCheck(busBill.getString("billno"), false);
        operationCheck();
    }

    /**
     * Deletes the saved bill through OperationServiceImpl, then looks it up by bill number. The
     * string returned by the operation is appended to the failure message, so a failed run shows
     * what the operation returned.
     */
    @Test
    @TestMethod(10)
    @DisplayName("暂估应付单本端全流程测试--删除")
    public void testCase10() {
        busBillView.close();
        String resMeg = impl.invokeOperation("delete", model.getDataEntityType().getName(), new Object[]{model.getDataEntity(true).getPkValue()}, null);
        DynamicObject busBill = QueryServiceHelper.queryOne("ap_busbill",
                "billstatus", new QFilter[]{new QFilter("billno", "=", this.model.getValue("billno"))});
        // Passes only when queryOne found no ap_busbill row with that bill number.
        assertEquals("暂估应付单删除失败"+resMeg, busBill != null, false);
    }

    /**
     * Builds a new bill of type APBUS_SALEFEE with an expense item on each of its three rows. It
     * checks that rows 0 to 2 give the same price, tax and discount figures as in testCase1.
     */
    @Test
    @TestMethod(11)
    @DisplayName("暂估应付单代垫单据测试")
    public void testCase11(){
        fillFieldVlaues();
        model.setValue("billtype",BillTypeConsts.APBUS_SALEFEE);
        model.setValue("asstact", BaseDataTestProvider.getSupplier());
        model.setValue("payproperty", BaseDataTestProvider.getPayProperty());

        model.setValue("e_material",BaseDataTestProvider.getMaterial(),0);
        model.setValue("e_unitprice", BigDecimal.valueOf(10),0);
        model.setValue("e_quantity", BigDecimal.valueOf(10),0);
        model.setValue("taxrateid", 1L,0);
        // Loads the id of one er_expenseitemedit record with isleaf true; any matching record may
        // be returned.
        model.setValue("e_expenseitem", BusinessDataServiceHelper.loadSingle("er_expenseitemedit", "id",
                new QFilter[]{new QFilter("isleaf", "=", true)}),0);

        DynamicObject busBill = model.getDataEntity(true);

        BusBillTestChecker.entryCheckByAmt(busBill,BigDecimal.valueOf(100), BigDecimal.valueOf(100),
                BigDecimal.valueOf(113),BigDecimal.valueOf(113),0);
        BusBillTestChecker.entryCheckByInvoice(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(113),
                BigDecimal.valueOf(113),0);
        BusBillTestChecker.entryCheckByWoff(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(113),
                BigDecimal.valueOf(113),0);
        BusBillTestChecker.entryCheckByPrice(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(11.30),
                BigDecimal.valueOf(10),BigDecimal.valueOf(11.30),0);
        BusBillTestChecker.entryCheckByTax(busBill,BigDecimal.valueOf(13), BigDecimal.valueOf(13),
                BigDecimal.ZERO, BigDecimal.ZERO,0);
        BusBillTestChecker.headCheck(busBill);

        //开启折扣，勾选是否含税，未勾选是否价税合计
        model.setValue("isincludetax",true);
        model.setValue("ispricetotal",false);
        model.createNewEntryRow("entry");
        model.setValue("e_material",BaseDataTestProvider.getMaterial(),1);
        model.setValue("e_quantity", BigDecimal.valueOf(10),1);
        model.setValue("e_taxunitprice", BigDecimal.valueOf(22.60),1);
        model.setValue("e_expenseitem", BusinessDataServiceHelper.loadSingle("er_expenseitemedit", "id",
                new QFilter[]{new QFilter("isleaf", "=", true)}),1);

        model.setValue("taxrateid", 1L,1);//13%
        model.setValue("e_discountmode","PERCENT",1);
        model.setValue("e_discountrate", BigDecimal.valueOf(10),1);//10%;
        BusBillTestChecker.entryCheckByAmt(busBill,BigDecimal.valueOf(180), BigDecimal.valueOf(180),
                BigDecimal.valueOf(203.40),BigDecimal.valueOf(203.40),1);
        BusBillTestChecker.entryCheckByInvoice(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(203.40),
                BigDecimal.valueOf(203.40),1);
        BusBillTestChecker.entryCheckByWoff(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(203.40),
                BigDecimal.valueOf(203.40),1);
        BusBillTestChecker.entryCheckByPrice(busBill,BigDecimal.valueOf(20), BigDecimal.valueOf(22.60),
                BigDecimal.valueOf(18),BigDecimal.valueOf(20.34),1);
        BusBillTestChecker.entryCheckByTax(busBill,BigDecimal.valueOf(23.40), BigDecimal.valueOf(23.40),
                BigDecimal.valueOf(22.60),BigDecimal.valueOf(22.60),1);
        BusBillTestChecker.headCheck(busBill);

        //开启折扣，未勾选是否含税，勾选是否价税合计
        model.setValue("isincludetax",false);
        model.setValue("ispricetotal",true);
        model.createNewEntryRow("entry");
        model.setValue("e_material",BaseDataTestProvider.getMaterial(),2);
        model.setValue("e_quantity", BigDecimal.valueOf(10),2);
        model.setValue("e_amount", BigDecimal.valueOf(300),2);
        model.setValue("taxrateid", 1L,2);//13%
        model.setValue("e_discountmode","PERUNIT",2);
        model.setValue("e_discountrate", BigDecimal.valueOf(10),2);//10%;
        // Only row 2 sets e_prepaid. testCase12 saves this bill and, after audit, expects an
        // ar_busbill whose source is it.
        model.setValue("e_prepaid",Boolean.TRUE,2);
        model.setValue("e_expenseitem", BusinessDataServiceHelper.loadSingle("er_expenseitemedit", "id",
                new QFilter[]{new QFilter("isleaf", "=", true)}),2);
        busBill = model.getDataEntity(true);
        BusBillTestChecker.entryCheckByAmt(busBill,BigDecimal.valueOf(300), BigDecimal.valueOf(300),
                BigDecimal.valueOf(339),BigDecimal.valueOf(339),2);
        BusBillTestChecker.entryCheckByInvoice(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(339),
                BigDecimal.valueOf(339),2);
        BusBillTestChecker.entryCheckByWoff(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(339),
                BigDecimal.valueOf(339),2);
        BusBillTestChecker.entryCheckByPrice(busBill,BigDecimal.valueOf(40), BigDecimal.valueOf(45.20),
                BigDecimal.valueOf(30),BigDecimal.valueOf(33.90),2);
        BusBillTestChecker.entryCheckByTax(busBill,BigDecimal.valueOf(39), BigDecimal.valueOf(39),
                BigDecimal.valueOf(113), BigDecimal.valueOf(113),2);
        BusBillTestChecker.headCheck(busBill);
    }

    /**
     * Runs save, submit, audit and unaudit on the bill from testCase11. After audit it asserts
     * that an ar_busbill exists with sourcebilltype ap_busbill and sourcebillid equal to this
     * bill's id.
     */
    @Test
    @TestMethod(12)
    @DisplayName("暂估应付代垫本端全流程测试--保存、提交、审核测试、反审核")
    public void testCase12() throws InterruptedException {
        busBillView.invokeOperation("save");
        DynamicObject busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        busBillView.close();
        //提交、审核
        BusBillTestHelper.executeOperation("submit", "ap_busbill",  new Object[]{busBillView.getModel().getDataEntity().getLong("id")});
        busBillView.invokeOperation("refresh");

        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        busBillView.close();
        BusBillTestHelper.executeOperation("audit", "ap_busbill",  new Object[]{busBillView.getModel().getDataEntity().getLong("id")});

        // Pauses 20 seconds between audit and the refresh and query. If the expected ar_busbill
        // row appears later than that, the existence assertion below fails.
        Thread.sleep(20000);
        busBillView.invokeOperation("refresh");
        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        BusBillTestChecker.busBillJournalCheck(busBill);

        // The id is compared as a string taken from the refreshed bill, so the filter refers to
        // the same stored record that was audited.
        QFilter filter = new QFilter("sourcebilltype", "=", "ap_busbill");
        filter.and(new QFilter("sourcebillid", "=",busBill.getString("id")));
        boolean exists = QueryServiceHelper.exists("ar_busbill", new QFilter[]{filter});
        assertEquals("代垫暂估未自动生成暂估应收单", true, exists);
        //反审核
        busBillView.close();
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill",  new Object[]{busBillView.getModel().getDataEntity().getLong("id")});
        busBillView.invokeOperation("refresh");

        busBill = busBillView.getModel().getDataEntity(true);
        BusBillTestChecker.headCheck(busBill);
        BusBillTestChecker.busBillDeleteJournalCheck(busBill.getString("billno"), false);
    }


    /**
     * Opens a new bill with five rows at unit price 100 and quantities 1, −1, 1, 1 and 1, saves
     * it, and applies a whole-bill discount of 299.99 through the discount dialog. It then checks
     * how the discount is split and how row 0's discount follows later changes to its quantity and
     * tax rate.
     */
    @Test
    @TestMethod(13)
    @DisplayName("暂估应付整单折扣，输入折扣额，数量，查看字段变化")
    public void testCase13() throws InterruptedException{
        fillFieldVlaues();
        model.setValue("asstact", BaseDataTestProvider.getSupplier());
        model.setValue("payproperty", BaseDataTestProvider.getPayProperty());
        model.setValue("e_material",BaseDataTestProvider.getMaterial(),0);
        model.setValue("e_unitprice", BigDecimal.valueOf(100),0);
        model.setValue("e_quantity", BigDecimal.valueOf(1),0);

        model.createNewEntryRow("entry");
        model.setValue("e_material",BaseDataTestProvider.getMaterial(),1);
        model.setValue("e_quantity", BigDecimal.valueOf(-1),1);
        model.setValue("e_unitprice", BigDecimal.valueOf(100),1);

        model.createNewEntryRow("entry");
        model.setValue("e_material",BaseDataTestProvider.getMaterial(),2);
        model.setValue("e_quantity", BigDecimal.valueOf(1),2);
        model.setValue("e_unitprice", BigDecimal.valueOf(100),2);

        model.createNewEntryRow("entry");
        model.setValue("e_material",BaseDataTestProvider.getMaterial(),3);
        model.setValue("e_quantity", BigDecimal.valueOf(1),3);
        model.setValue("e_unitprice", BigDecimal.valueOf(100),3);

        model.createNewEntryRow("entry");
        model.setValue("e_material",BaseDataTestProvider.getMaterial(),4);
        model.setValue("e_quantity", BigDecimal.valueOf(1),4);
        model.setValue("e_unitprice", BigDecimal.valueOf(100),4);

        OperationResult opResult = busBillView.invokeOperation("save");
        // The bill must save before the discount button is clicked; assertInvokeOperation fails
        // the case otherwise.
        assertInvokeOperation(opResult);

        // Posts an itemClick for item totaldiscount on toolbar advcontoolbarap, as a user click
        // would. The helper returns the id of the page this opens.
        String param = "[{\"key\":\"advcontoolbarap\",\"methodName\":\"itemClick\",\"args\":[\"totaldiscount\",\"\"],\"postData\":[{},[]]}]";
        // 点击整单折扣，获取打开的子页面ID
        String childPageId = ViewInfoTestHelper.getChildPageId(busBillView, param, this);
        loadData(childPageId);
        // 核心页面调用整单折扣功能，参数：整单折扣子页面路径
        IFormView discountView = getView(childPageId);
        IDataModel discountModel = discountView.getModel();
        // 录入折扣金额、确定
        discountModel.setValue("discountamount", new BigDecimal("299.99"));
        // Confirms the dialog. The loop below reads the discount the dialog spread over the bill's
        // rows.
        discountView.invokeOperation("btnok");
        IDataModel apModel = busBillView.getModel();
        // 折扣金额累加
        DynamicObjectCollection entrys = apModel.getEntryEntity("entry");
        BigDecimal sumDiscountAmt = BigDecimal.ZERO;
        for (DynamicObject entry : entrys) {
            //价税合计和折扣额方向
            BigDecimal totalAmt = entry.getBigDecimal("e_pricetaxtotal");
            BigDecimal discountAmt = entry.getBigDecimal("e_discountamount");
            // Signs must match, so the row at quantity −1 (100 × −1) must carry a negative
            // discount. A zero discount on a row with a non-zero total also fails, since signum 0
            // differs from ±1.
            KDAssert.assertEquals("折扣后方向有误", false, totalAmt.signum()!=discountAmt.signum());
            // 折扣金额累加
            sumDiscountAmt = sumDiscountAmt.add(discountAmt);
        }
        // Uses compareTo rather than equals, so 299.99 and 299.990 count as the same sum.
        KDAssert.assertEquals("整单折扣后界面金额有误", false, sumDiscountAmt.compareTo(new BigDecimal("299.99")) != 0);
        // 改数量
        apModel.setValue("e_quantity", 1, 0); //数量改为1
        // Row 0 stays at quantity 1, and the assertion below expects its discount amount to equal
        // its discount rate. The rate therefore acts as an amount per unit.
        BigDecimal disAmt = (BigDecimal) apModel.getValue("e_discountamount", 0);
        BigDecimal disRate = (BigDecimal) apModel.getValue("e_discountrate", 0);
        disRate = disRate.multiply(BigDecimal.ONE);
        // 折扣金额分摊后相等
        KDAssert.assertEquals("折扣额计算有误", false, disAmt.compareTo(disRate) != 0);

        // Applies tax rate id 1 to row 0 and reads its percentage for the final formula. The
        // assertion after it compares the values read before this change.
        apModel.setValue("taxrateid", 1L, 0);
        BigDecimal taxrate = (BigDecimal) apModel.getValue("e_taxrate", 0);
        // 折扣金额分摊后相等
        KDAssert.assertEquals("折扣额计算有误", false, disAmt.compareTo(disRate) != 0);

        // 改为不含税整单折扣
        apModel.setValue("isincludetax", false);

        // 改数量
        apModel.setValue("e_quantity", 0.5, 0);
        // Sets the scale of the expected value. For example, a rate of 60 and tax rate 13 at
        // precision 2 give 0.5 × 60 × (1 + 13/100) = 33.9, scaled to 33.90.
        DynamicObject currency = (DynamicObject) apModel.getValue("currency");
        int amtPrecision = currency.getInt("amtprecision");
        // Re-read after the quantity change. disRate is still the value read at quantity 1.
        disAmt = (BigDecimal) apModel.getValue("e_discountamount", 0);
        // 折扣金额为数量 * 折扣比例 * （1 + 税率）,原币金额精度圆整
        KDAssert.assertEquals("折扣额计算有误", false,
                disAmt.compareTo(BigDecimal.valueOf(0.5).multiply(disRate.multiply(BigDecimal.ONE.add(taxrate.divide(new BigDecimal(100)))))
                        .setScale(amtPrecision, RoundingMode.HALF_UP)) != 0);
    }


    /**
     * Asserts all four rows of the foreign-currency bill from testCase8 at exchange rate 6,
     * reading the shared model, so it passes only on that bill. Every local value is six times the
     * original. For example, row 0 has amount 100 → 600, total 113 → 678 and tax 13 → 78.
     */
    private void operationCheck() {
        DynamicObject busBill = model.getDataEntity(true);
        BusBillTestChecker.entryCheckByAmt(busBill,BigDecimal.valueOf(100), BigDecimal.valueOf(600),
                BigDecimal.valueOf(113),BigDecimal.valueOf(678),0);
        BusBillTestChecker.entryCheckByInvoice(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(113),
                BigDecimal.valueOf(678),0);
        BusBillTestChecker.entryCheckByWoff(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(113),
               BigDecimal.valueOf(678),0);
        BusBillTestChecker.entryCheckByPrice(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(11.30),
                BigDecimal.valueOf(10),BigDecimal.valueOf(11.30),0);
        BusBillTestChecker.entryCheckByTax(busBill,BigDecimal.valueOf(13), BigDecimal.valueOf(78),
                BigDecimal.ZERO, BigDecimal.ZERO,0);
        //勾选是否含税，未勾选价税合计-开启折扣
        BusBillTestChecker.entryCheckByAmt(busBill,BigDecimal.valueOf(180), BigDecimal.valueOf(1080),
                BigDecimal.valueOf(203.40),BigDecimal.valueOf(1220.4),1);
        BusBillTestChecker.entryCheckByInvoice(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(203.40),
                BigDecimal.valueOf(1220.4),1);
        BusBillTestChecker.entryCheckByWoff(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(203.40),
                BigDecimal.valueOf(1220.4),1);
        BusBillTestChecker.entryCheckByPrice(busBill,BigDecimal.valueOf(20), BigDecimal.valueOf(22.60),
                BigDecimal.valueOf(18),BigDecimal.valueOf(20.34),1);
        BusBillTestChecker.entryCheckByTax(busBill,BigDecimal.valueOf(23.40), BigDecimal.valueOf(140.40),
                BigDecimal.valueOf(22.60),BigDecimal.valueOf(135.60),1);
        //未勾选是否含税，勾选是否价税合计
        BusBillTestChecker.entryCheckByAmt(busBill,BigDecimal.valueOf(200), BigDecimal.valueOf(1200),
                BigDecimal.valueOf(226),BigDecimal.valueOf(1356),2);
        // Row 2 comes from unit price 30 with its per-unit discount of 10. That gives actual price
        // 20, amount 200, total 226 and discount 113 (678 in local currency).
        BusBillTestChecker.entryCheckByInvoice(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(226),
                BigDecimal.valueOf(1356),2);
        BusBillTestChecker.entryCheckByWoff(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(226),
                BigDecimal.valueOf(1356),2);
        BusBillTestChecker.entryCheckByPrice(busBill,BigDecimal.valueOf(30), BigDecimal.valueOf(33.90),
                BigDecimal.valueOf(20),BigDecimal.valueOf(22.60),2);
        BusBillTestChecker.entryCheckByTax(busBill,BigDecimal.valueOf(26), BigDecimal.valueOf(156),
                BigDecimal.valueOf(113), BigDecimal.valueOf(678),2);
        //未勾选是否含税，未勾选是否价税合计
        BusBillTestChecker.entryCheckByAmt(busBill,BigDecimal.valueOf(200), BigDecimal.valueOf(1200),
                BigDecimal.valueOf(226),BigDecimal.valueOf(1356),3);
        // Row 3 comes from unit price 40 with its whole-row discount of 226. That leaves actual
        // price 20, amount 200 and total 226 (1356 in local currency).
        BusBillTestChecker.entryCheckByInvoice(busBill,BigDecimal.valueOf(10), BigDecimal.valueOf(226),
                BigDecimal.valueOf(1356),3);
        BusBillTestChecker.entryCheckByWoff(busBill,BigDecimal.valueOf(10),BigDecimal.valueOf(226),
                BigDecimal.valueOf(1356),3);
        BusBillTestChecker.entryCheckByPrice(busBill,BigDecimal.valueOf(40), BigDecimal.valueOf(45.20),
                BigDecimal.valueOf(20),BigDecimal.valueOf(22.60),3);
        BusBillTestChecker.entryCheckByTax(busBill,BigDecimal.valueOf(26), BigDecimal.valueOf(156),
                BigDecimal.valueOf(226), BigDecimal.valueOf(1356),3);
        BusBillTestChecker.headCheck(busBill);
    }



    /**
     * Searches the list view for bills of orgId, leaving the bill type, date and status filters
     * empty, and clicks the new button to open a blank bill as a child view. It stores that view
     * and its model in the shared fields before filling in supplier, pay org, pay property and CNY
     * currency. Every case that builds a bill from scratch starts here, and the other cases reuse
     * what the last call stored.
     */
    private void fillFieldVlaues() {
        // The cast throws ClassCastException if the page under test is not a list view.
        IListView listView  = (IListView) getView();
        String param = "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"billtype.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"bizdate\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"billstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"org.id\"],\"Value\":[\"" + orgId + "\"],\"Compare\":[\"\"]}],\"entry\"],\"postData\":[{},[]]}]";
        util.invokeAction(listView, param);
        busBillView = util.clickBarItemReturnChildView(listView,"tblnew","new");
        model = busBillView.getModel();
        model.setValue("asstact", BaseDataTestProvider.getSupplier());
        // Uses the same org id as the search filter above, so the new bill belongs to the org the
        // list was filtered on.
        model.setValue("payorg", orgId);
        model.setValue("payproperty", BaseDataTestProvider.getPayProperty());
        model.setValue("currency", BaseDataTestProvider.getCurrencyCNY());
    }
}
