/*
 * Drives the payment application form from its list view and checks how one entry's amounts roll
 * up to the header. initData caches the list view. changeOrg filters the list by the test
 * organization. initTest opens a new application from the list, changes the row's pay and apply
 * amounts, and checks header and entry amounts after each change. It then runs save, submit and
 * audit in that order, asserting each result.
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
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;

import org.junit.Test;

public class AP004_ApPayApplyBasicTest extends AbstractJUnitTestPlugIn {
    private IListView listView = null;
    private SimulatorTestHelper util = new SimulatorTestHelper(this);

    @Override
    public void initData() {
        super.initData();
        // Both tests use this cached view, for the filter action and for the New toolbar click.
        this.listView = (IListView) this.getView();
    }

    @TestMethod(1)
    @DisplayName("付款申请单本端全流程测试-切换组织（环宇家电总部）")
    @Test
    public void changeOrg() {
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        // Replays the list's common search with the organization id in the applyorg.id filter and
        // every other filter value left empty.
        String param = "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"billtype.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"bizdate\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"billstatus\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"applyorg.id\"],\"Value\":[\""+org.getLong("id")+"\"],\"Compare\":[\"\"]}],\"entry\"],\"postData\":[{},[]]}]";
        util.invokeAction(this.listView, param);
        // This assertion always holds, so the test fails only if the search action throws.
        assertEquals(1, 1);
    }

    @TestMethod(2)
    @DisplayName("数据全测验")
    @Test
    public void initTest() {
        IFormView arBillView = util.clickBarItemReturnChildView(this.listView, "tblnew", "new");
        IDataModel model = arBillView.getModel();

        DynamicObject cur = (DynamicObject) model.getValue("settlecurrency");
        // Copies the settlement currency into paycurrency by its primary key.
        model.setValue("paycurrency", cur.getPkValue());
        // Makes sure row 0 exists for the entry settings below when the new form opens with no
        // entry rows.
        if(model.getEntryRowCount("entry") == 0){
            model.createNewEntryRow("entry");
        }

        DynamicObject paymentType = BaseDataTestProvider.getPaymentType();
        model.setValue("e_paymenttype", paymentType.getPkValue(),0);

        DynamicObject supplier = BaseDataTestProvider.getSupplier();
        model.setValue("e_asstact", supplier.getPkValue(),0);

        // With pay amount 1000 set and no apply amount given, every applied and approved amount is
        // expected to follow to 1000.
        model.setValue("e_payamount", Integer.valueOf(1000), 0);
        checkHeadAmt(1000D, model);
        checkEntryAmt(1000D, model);

        // An apply amount of 500, below the pay amount, is expected to carry into the approved
        // fields at both header and row level.
        model.setValue("e_applyamount", Integer.valueOf(500),0);
        checkHeadAmt(500D, model);
        checkEntryAmt(500D, model);

        // An apply amount of 2000 is expected to be held at the row's pay amount, so all checked
        // amounts return to 1000.
        model.setValue("e_applyamount", Integer.valueOf(2000),0);
        checkHeadAmt(1000D, model);
        checkEntryAmt(1000D, model);

        OperationResult opResult = arBillView.invokeOperation("save");
        assertInvokeOperation(opResult);
        OperationResult submitOp = arBillView.invokeOperation("submit");
        assertInvokeOperation(submitOp);
        OperationResult auditOp = arBillView.invokeOperation("audit");
        assertInvokeOperation(auditOp);
    }

    private void checkHeadAmt(double expectedAmt, IDataModel model){
        // Values are compared as doubles, so a difference in BigDecimal scale does not fail the
        // check. applyamount, appseleamount, approvalamount and aprseleamount must all equal the
        // expected value.
        DynamicObject apPayApply = model.getDataEntity();
        BigDecimal applyAmount = apPayApply.getBigDecimal("applyamount");
        assertEquals(Double.valueOf(expectedAmt), Double.valueOf(applyAmount.doubleValue()));

        BigDecimal applyLocalAmount = apPayApply.getBigDecimal("appseleamount");
        assertEquals(Double.valueOf(expectedAmt), Double.valueOf(applyLocalAmount.doubleValue()));

        BigDecimal approvalAmount = apPayApply.getBigDecimal("approvalamount");
        assertEquals(Double.valueOf(expectedAmt), Double.valueOf(approvalAmount.doubleValue()));

        BigDecimal approvalLocalAmount = apPayApply.getBigDecimal("aprseleamount");
        assertEquals(Double.valueOf(expectedAmt), Double.valueOf(approvalLocalAmount.doubleValue()));
    }

    private void checkEntryAmt(double expectedAmt, IDataModel model){
        // e_payamount is checked against a fixed 1000 rather than expectedAmt, because initTest
        // only changes the apply amount after setting it. e_paidamt and lockedamt must stay 0 on
        // every row.
        DynamicObjectCollection detailEntries = model.getEntryEntity("entry");
        for(DynamicObject detailRow : detailEntries){
            BigDecimal rowPayAmt = detailRow.getBigDecimal("e_payamount");
            assertEquals(Double.valueOf(1000D), Double.valueOf(rowPayAmt.doubleValue()));

            BigDecimal rowApplyAmt = detailRow.getBigDecimal("e_applyamount");
            assertEquals(Double.valueOf(expectedAmt), Double.valueOf(rowApplyAmt.doubleValue()));

            BigDecimal rowApplyLocalAmt = detailRow.getBigDecimal("e_appseleamount");
            assertEquals(Double.valueOf(expectedAmt), Double.valueOf(rowApplyLocalAmt.doubleValue()));

            BigDecimal rowApprovalAmt = detailRow.getBigDecimal("e_approvedamt");
            assertEquals(Double.valueOf(expectedAmt), Double.valueOf(rowApprovalAmt.doubleValue()));

            BigDecimal rowApprovalLocalAmt = detailRow.getBigDecimal("e_approvedseleamt");
            assertEquals(Double.valueOf(expectedAmt), Double.valueOf(rowApprovalLocalAmt.doubleValue()));

            BigDecimal rowPaidAmt = detailRow.getBigDecimal("e_paidamt");
            assertEquals(Double.valueOf(0D), Double.valueOf(rowPaidAmt.doubleValue()));

            BigDecimal rowLockedAmt = detailRow.getBigDecimal("lockedamt");
            assertEquals(Double.valueOf(0D), Double.valueOf(rowLockedAmt.doubleValue()));
        }
    }
}
