/*
 * Runs six ordered UI-simulation tests against one bill, a revenue confirmation with two detail
 * rows. changeOrg filters the list by a test organisation. initTest opens a new bill from that
 * list and fills both rows with quantity 10 and unit price 100. Later methods edit discounts, the
 * confirmation rate and then the confirmation amounts, and the last one saves, submits and audits.
 * The fields arBillView and model are set only in initTest and reused by every later method, so
 * the @TestMethod order must hold. checkHeadAmt and checkEntryAmt compare header and row figures
 * against expected numbers.
 */
package kd.fi.arapcommon.unittest.scene.basic;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.list.IListView;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.RevCfmBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;

import org.junit.Test;

/**
 *
 * 确认收入单本端全流程<br>
 * 填写内容：1比例确认 2按金额确认<br>
 */
public class AR004_ArRevCfmBasicTest extends AbstractJUnitTestPlugIn {
    /**
     * Set in initData from the test's own view; it is the list from which the filter is applied
     * and the new bill is opened.
     */
    private IListView listView = null;
    private SimulatorTestHelper util = new SimulatorTestHelper(this);
    /**
     * Null until initTest runs; discountTest, rateTest, amtTest and operationTest all dereference
     * model and arBillView and throw NullPointerException if run without it.
     */
    private IFormView arBillView = null;
    private IDataModel model = null;


    private static final String CONFIRM_LOCAL_AMT = "confirmlocamt";
    private static final String ENTRY = "entry";
    private static final String ENTRY_CONFIRM_RATE = "e_confirmrate";


    /**
     * The cast to IListView throws ClassCastException unless the test is started on a list page.
     */
    @Override
    public void initData() {
        super.initData();
        listView = (IListView) this.getView();
    }

    @TestMethod(value = 1)
    @DisplayName(value = "付款申请单本端全流程测试-切换组织（环宇家电总部）")
    @Test
    public void changeOrg() {
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // Builds a commonSearch action for the filter container in which only the org.id condition
        // carries a value, the test organisation's id; the other three conditions are left empty.
        String param =
            "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"billtype.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"bizdate\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"billstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"org.id\"],\"Value\":[\""
                + org.getLong("id") + "\"],\"Compare\":[\"\"]}],\"entry\"],\"postData\":[{},[]]}]";
        util.invokeAction(listView, param);

        // This assertion always passes, so the method fails only if building the filter or
        // invokeAction throws.
        assertEquals(1, 1);
    }

    @TestMethod(value = 2)
    @DisplayName(value = "初始化数据校验测试")
    @Test
    public void initTest() {

        // Clicks the "new" item of the "tblnew" toolbar and keeps the child bill form that opens;
        // its model is what every later step edits.
        arBillView = util.clickBarItemReturnChildView(listView, "tblnew", "new");
        model = arBillView.getModel();

        // 添加明细
        model.createNewEntryRow("entry");
        DynamicObject asst = BaseDataTestProvider.getCustomer();
        model.setValue("asstact", asst);
        DynamicObject payProperty = BaseDataTestProvider.getRecProperty();
        model.setValue("payproperty", payProperty);
        model.setValue("remark", "AR004_ArRevCfmBasicTest");
        //获取物料
        DynamicObject material=BaseDataTestProvider.getMaterial();

        // Row 0 takes the material object, while row 1 below takes only its primary key value.
        model.setValue("e_material",material,0);
        model.setValue("e_quantity",10,0);
        model.setValue("e_unitprice",100,0);
        model.setValue("e_material",material.getPkValue(),1);
        model.setValue("e_quantity",10,1);
        model.setValue("e_unitprice",100,1);

        DynamicObject revCfmBill = model.getDataEntity();
        //比例确认
        String confirmWay = revCfmBill.getString("confirmway");
        assertEquals("RATE",confirmWay);
        // Amounts are compared as Double so that BigDecimal scale does not matter:
        // BigDecimal.equals treats 100 and 100.00 as different.
        BigDecimal confirmRate = revCfmBill.getBigDecimal("confirmrate");
        //确认比例默认100
        assertEquals(Double.valueOf(100),Double.valueOf(confirmRate.doubleValue()));
        getView().updateView("entry");
        //校验金额
        checkHeadAmt(2000);
        // Each row is 10 × 100 = 1000, so the header is 2000; at the default 100% rate everything
        // is confirmed, so each row expects confirm quantity 10, rate 100 and amount 1000.
        checkEntryAmt(10,100,1000);
    }

    @TestMethod(value = 3)
    @DisplayName(value = "修改折扣方式")
    @Test
    public void discountTest() {
        // The collection is read once, and row 0 is checked again after later edits, so the checks
        // rely on it showing the model's current values.
        DynamicObjectCollection detailEntries = model.getEntryEntity(ENTRY);
        //修改为整单
        model.setValue("e_discountmode", "TOTAL",0);
        // The expected figures fit this trace: a 10 discount on 10 × 100 brings the unit price to
        // 99, and cutting the quantity to 5 gives 5 × 99 = 495 with the discount scaled to 5.
        model.setValue("e_discountamount", 10,0);
        model.setValue("e_quantity", 5,0);
        RevCfmBillTestChecker.validateDetailEntryAmt(detailEntries.get(0), BigDecimal.valueOf(5),
            BigDecimal.valueOf(99),BigDecimal.valueOf(99),
            BigDecimal.valueOf(495),BigDecimal.valueOf(495),BigDecimal.valueOf(495));
        //第一行改为百分比，第二行改为单位折扣
        model.setValue("e_discountmode", "PERCENT",0);
        model.setValue("e_discountrate", BigDecimal.valueOf(10),0);
        // With PERUNIT, the value set in e_discountrate is taken off each unit, so row 1 becomes
        // 80 × 10.
        model.setValue("e_discountmode", "PERUNIT",1);
        model.setValue("e_discountrate", BigDecimal.valueOf(20),1);
        // Setting quantity 10 after the 10 percent discount gives a unit price of 90, a total
        // discount of 100 and an amount of 900, which are the expected values below.
        model.setValue("e_quantity", 10,0);
        RevCfmBillTestChecker.validateDetailEntryAmt(detailEntries.get(0), BigDecimal.valueOf(100),
            BigDecimal.valueOf(90),BigDecimal.valueOf(90),
            BigDecimal.valueOf(900),BigDecimal.valueOf(900),BigDecimal.valueOf(900));

        //第一行 (100-10)*10=900  第二行 (100-20)*10=800  合计1700
        DynamicObject revCfmBill = model.getDataEntity();
        // All five header values are expected to equal the same 1700 total.
        RevCfmBillTestChecker.validateHeadAmt(revCfmBill,BigDecimal.valueOf(1700),BigDecimal.valueOf(1700),BigDecimal.valueOf(1700),BigDecimal.valueOf(1700),BigDecimal.valueOf(1700));
        //第一行改为整单折扣
        model.setEntryCurrentRowIndex(ENTRY,0);
        // The current row is set to 0 before row 0 is edited. A whole-bill discount of 50 on 1000
        // gives an amount of 950 and an actual unit price of 950 / 10 = 95.
        model.setValue("e_discountmode", "TOTAL",0);
        model.setValue("e_discountamount", BigDecimal.valueOf(50),0);
        RevCfmBillTestChecker.validateDetailEntryAmt(detailEntries.get(0), BigDecimal.valueOf(50),
            BigDecimal.valueOf(95),BigDecimal.valueOf(95),
            BigDecimal.valueOf(950),BigDecimal.valueOf(950),BigDecimal.valueOf(950));
        // 100*10-50=950  +（100-20）*10=800  =1750
        RevCfmBillTestChecker.validateHeadAmt(revCfmBill,BigDecimal.valueOf(1750),BigDecimal.valueOf(1750),BigDecimal.valueOf(1750),BigDecimal.valueOf(1750),BigDecimal.valueOf(1750));

    }
    @TestMethod(value = 4)
    @DisplayName(value = "按比例确认-修改表头比例校验测试")
    @Test
    public void rateTest() {
        //取消折扣
        model.setValue("e_discountmode", "NULL",0);
        // Clearing both discount modes puts each row back to 1000 and the header to 2000, which
        // the fixed values in checkHeadAmt and checkEntryAmt require.
        model.setValue("e_discountmode", "NULL",1);
        //修改确认比例
        model.setValue("confirmrate", 50);
        // At a header rate of 50, half of 2000 is confirmed, 1000. Each row expects confirm
        // quantity 10 × 50% = 5, rate 50 and amount 500.
        checkHeadAmt(1000);
        checkEntryAmt(5,50,500);
    }

    @TestMethod(value = 5)
    @DisplayName(value = "按金额确认-修改分录比例校验测试")
    @Test
    public void amtTest() {
        //修改按金额确认
        model.setValue("confirmway", "AMOUNT");
        // In AMOUNT mode each row's rate and quantity are derived from its amount: 200 / 1000
        // gives rate 20 and quantity 10 × 20% = 2. Two rows of 200 make a header total of 400.
        model.setValue("e_confirmamt", 200,0);
        model.setValue("e_confirmamt", 200,1);
        checkHeadAmt(400);
        checkEntryAmt(2,20,200);
        getView().updateView();
    }
    @TestMethod(value = 6)
    @DisplayName(value = "执行单据页保存-提交-审核测试")
    @Test
    public void operationTest() {

        // Save, submit and audit run in that order on the bill form, and each result is asserted
        // before the next operation starts.
        OperationResult opResult = arBillView.invokeOperation("save");
        assertInvokeOperation(opResult);
        OperationResult submitOp = arBillView.invokeOperation("submit");
        assertInvokeOperation(submitOp);
        OperationResult auditOp = arBillView.invokeOperation("audit");
        assertInvokeOperation(auditOp);
        // After audit the status is expected to be "C".
        assertEquals("C",model.getValue("billstatus"));
        //最终还是按金额确认后的值
        checkHeadAmt(400);
        // The figures left by amtTest must survive the three operations unchanged.
        checkEntryAmt(2,20,200);
    }

    /**
     * amount and localamt are fixed at 2000 whatever the argument, so this check only fits states
     * where both rows are undiscounted 10 × 100. The argument is the value expected for the
     * confirmed amount, the confirmed local amount and the unverified amount.
     */
    private void checkHeadAmt(double expectedAmt){
        DynamicObject arRevCfm = model.getDataEntity();
        BigDecimal totalAmt = arRevCfm.getBigDecimal("amount");
        assertEquals(Double.valueOf(2000),
            Double.valueOf(totalAmt.doubleValue()));
        BigDecimal totalLocalAmt = arRevCfm.getBigDecimal("localamt");
        assertEquals(Double.valueOf(2000),
            Double.valueOf(totalLocalAmt.doubleValue()));
        BigDecimal totalConfirmAmt = arRevCfm.getBigDecimal("confirmamt");
        assertEquals(
            Double.valueOf(expectedAmt),
            Double.valueOf(totalConfirmAmt.doubleValue()));
        BigDecimal totalConfirmLocalAmt = arRevCfm.getBigDecimal(CONFIRM_LOCAL_AMT);
        assertEquals(
            Double.valueOf(expectedAmt),
            Double.valueOf(totalConfirmLocalAmt.doubleValue()));
        BigDecimal totalUnVeryAmt = arRevCfm.getBigDecimal("unverifyamt");
        assertEquals(
            Double.valueOf(expectedAmt),
            Double.valueOf(totalUnVeryAmt.doubleValue()));

    }
    /**
     * Each row must have an actual unit price of 100 and an amount of 1000. The unverified
     * quantity and amount must equal the confirm quantity and amount. An empty entry collection
     * passes without any assertion.
     */
    private void checkEntryAmt(double qty,double rate,double confirmAmt){
        DynamicObjectCollection detailEntries = model.getEntryEntity(ENTRY);
        for (DynamicObject detailRow : detailEntries) {
            BigDecimal actualUnitPrice = detailRow.getBigDecimal("e_actunitprice");
            assertEquals(Double.valueOf(100),
                Double.valueOf(actualUnitPrice.doubleValue()));
            BigDecimal amount = detailRow.getBigDecimal("e_amount");
            assertEquals(Double.valueOf(1000),
                Double.valueOf(amount.doubleValue()));
            BigDecimal unVeryQty = detailRow.getBigDecimal("e_unverifyqty");
           assertEquals(Double.valueOf(qty),
               Double.valueOf(unVeryQty.doubleValue()));
            BigDecimal unVeryAmt = detailRow.getBigDecimal("e_unverifyamt");
           assertEquals(Double.valueOf(confirmAmt),
               Double.valueOf(unVeryAmt.doubleValue()));

           BigDecimal rowConfirmRate = detailRow.getBigDecimal(ENTRY_CONFIRM_RATE);
           assertEquals(Double.valueOf(rate),
               Double.valueOf(rowConfirmRate.doubleValue()));
           BigDecimal rowConfirmAmt = detailRow.getBigDecimal("e_confirmamt");
           assertEquals(Double.valueOf(confirmAmt),
               Double.valueOf(rowConfirmAmt.doubleValue()));
           BigDecimal rowConfirmQty = detailRow.getBigDecimal("e_confirmqty");
           assertEquals(Double.valueOf(qty),
               Double.valueOf(rowConfirmQty.doubleValue()));
        }

    }



}
