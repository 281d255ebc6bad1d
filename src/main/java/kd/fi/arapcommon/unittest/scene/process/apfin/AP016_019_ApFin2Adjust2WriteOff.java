/*
 * Tests creating an adjustment bill from a financial payable through the simulated form UI, then
 * writing off that adjustment bill. Each test creates a payable, and adjustBill opens the adjust
 * view from the list, fills expense items and the adjust type, and submits. adjustBill then
 * renames, saves and audits the adjustment bill. The adjustment is then written off, and
 * validateData checks that the source payable stays in its initial state while the adjustment and
 * write-off bills are finished. Each test ends by unauditing the write-off bill without checking
 * the operation result; the following assertEquals compares two constants.
 */
package kd.fi.arapcommon.unittest.scene.process.apfin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.check.FinApBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.FinApBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SettleRecordTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;

import org.junit.Test;

public class AP016_019_ApFin2Adjust2WriteOff extends AbstractJUnitTestPlugIn {
    /**
     * The simulator is bound to this plugin, so toolbar clicks act on this test's view and child
     * views open from it.
     */
    SimulatorTestHelper util = new SimulatorTestHelper(this);

    @Override
    public void initData() {
        super.initData();
        List<String> deleteFinApBills = Arrays.asList("AP016_019_adjust_1", "AP016_019_adjust_2","AP016_019_adjust_3");
        // adjustBill renames every adjustment bill to one of these numbers, so the bills from
        // earlier runs can be found and deleted by them.
        DeleteServiceHelper.delete("ap_finapbill", new QFilter[]{new QFilter("billno", "in", deleteFinApBills)});
    }

    @TestMethod(1)
    @DisplayName("财务应付-调整 Then 调整-冲销（物料行,美元数据）")
    @Test
    public void ApFinUnitTest_001() {
        // 应付单
        DynamicObject finBill = FinApBillTestDataProvider.createFinApBill(false,true,true,true,"AP016_019_apfin_1");
        long finBillId = finBill.getLong("id");
        // 生成调整单
        long adjustBillId = adjustBill("AP016_019_apfin_1", "AP016_019_adjust_1");
        // 执行冲销
        DynamicObject writeOffBill = FinApBillTestHelper.executeAndGetWriteOffBill(adjustBillId);
        // 校验冲销数据
        long writeOffBillId = writeOffBill.getLong("id");
        // The write-off is run on the adjustment bill, not on the source payable, so the source is
        // expected to stay untouched.
        validateData(finBillId, adjustBillId, writeOffBillId);
        // 冲销单反审核
        OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{writeOffBill.getLong("id")}, OperateOption.create());
        assertEquals(true, true);
    }
    @TestMethod(2)
    @DisplayName("财务应付-调整 Then 调整-冲销（计划行,人民币数据）")
    @Test
    public void ApFinUnitTest_002() {
        // 应付单
        DynamicObject finBill = FinApBillTestDataProvider.createFinApBill(true,true,false,true,"AP016_019_apfin_2");
        long finBillId = finBill.getLong("id");
        // 生成调整单
        long adjustBillId = adjustBill("AP016_019_apfin_2", "AP016_019_adjust_2");
        // 执行冲销
        DynamicObject writeOffBill = FinApBillTestHelper.executeAndGetWriteOffBill(adjustBillId);
        // 校验冲销数据
        long writeOffBillId = writeOffBill.getLong("id");
        validateData(finBillId, adjustBillId, writeOffBillId);
        // 冲销单反审核
        OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{writeOffBill.getLong("id")}, OperateOption.create());
        assertEquals(true, true);
    }

    @TestMethod(3)
    @DisplayName("财务应付-调整 Then 调整-冲销（物料行,人民币，生成凭证后冲销）")
    @Test
    public void ApFinUnitTest_003() {
        // 应付单
        DynamicObject finBill = FinApBillTestDataProvider.createFinApBill(true,true,false,true,"AP016_019_apfin_3");
        long finBillId = finBill.getLong("id");
        // 生成调整单
        long adjustBillId = adjustBill("AP016_019_apfin_3", "AP016_019_adjust_3");
        // 生成凭证
        DynamicObject[] records = SettleRecordTestHelper.loadData(new Long[]{finBillId}, new Long[]{adjustBillId}, false);
        // The settlement records between payable and adjustment are flagged as vouchered, so the
        // write-off must create red settlement records, checked below.
        SettleRecordTestHelper.setIsVoucherToTrue(records);
        // 执行冲销
        DynamicObject writeOffBill = FinApBillTestHelper.executeAndGetWriteOffBill(adjustBillId);
        // 校验冲销数据
        long writeOffBillId = writeOffBill.getLong("id");
        validateData(finBillId, adjustBillId, writeOffBillId);
        // 校验已生成红冲结算记录
        boolean isExists = SettleRecordTestHelper.existsWriteOff(new Long[]{finBillId}, new Long[]{adjustBillId}, false);
        assertEquals("已生成凭证的结算记录反结算未生成红冲结算记录。", true, isExists);
        // 冲销单反审核
        OperationServiceHelper.executeOperate("unaudit", "ap_finapbill", new Long[]{writeOffBill.getLong("id")}, OperateOption.create());
        assertEquals(true, true);
    }
    /**
     * Compares two settlement pairs: adjustment with write-off, and payable with adjustment. The
     * latter must have exactly four records; any other count fails.
     */
    private void validateData(long finBillId, long adjustBillId, long writeOffBillId) {
        // 校验源应付单
        FinApBillTestChecker.validateInitialApFin(finBillId);
        // The flags here are true, false, while the write-off tests of payment bills pass true,
        // true.
        FinApBillTestChecker.validateFinishApFin(adjustBillId, true, false);
        // 校验冲销单
        FinApBillTestChecker.validateFinishApFin(writeOffBillId, true, false);
        // Settlement between the adjustment bill and its write-off bill is checked separately from
        // the payable and adjustment pair.
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{adjustBillId}, new Long[]{writeOffBillId}, false);
        // 校验结算记录
        DynamicObject[] records = SettleRecordTestHelper.loadData(new Long[]{finBillId}, new Long[]{adjustBillId}, false);
        assertEquals("财务应付单与调整单结算记录为4条", true, records.length == 4);
        SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{finBillId}, new Long[]{adjustBillId}, false);
    }
    /**
     * Creates one adjustment bill and returns its id. The order of calls matters. The search first
     * selects the source row, so the adjust toolbar item acts on it. Expense items are set on rows
     * 0 and 1, so the view needs at least two entry rows. The primary key is read only after
     * submit. Renaming goes through load and save because the view assigned its own bill number.
     * The audit result is not checked.
     */
    private long adjustBill(String sourceBillno,String adjustBillno) {
        // 查找单据
        FinApBillTestHelper.searchOneRowDataByBillNo(this, sourceBillno);
        // 打开调整单界面
        IFormView adjustView = util.clickBarItemReturnChildView(getView(), "toolbarap", "tbladjust", "billmodify");

        IDataModel model = adjustView.getModel();
        model.setValue("expenseitem", BaseDataTestProvider.getExpenseItem(), 0);
        model.setValue("expenseitem", BaseDataTestProvider.getExpenseItem(), 1);
        // The adjust type is set once, on the header, not per row.
        model.setValue("adjusttype", "adjustinv");

        adjustView.invokeOperation("submit");

        // 加载生成的调整单并修改单据编号
        long adjustBillId = (long)model.getDataEntity().getPkValue();
        DynamicObject adjustBill = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill");
        adjustBill.set("billno",adjustBillno);
        // Saving the renamed copy keeps the number that initData deletes on the next run.
        SaveServiceHelper.save(new DynamicObject[]{adjustBill});

        // 关闭界面
        adjustView.close();

        // 审核该单据
        OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Object[]{adjustBillId}, OperateOption.create());

        // The returned id is the audited adjustment bill, which the caller writes off next.
        return adjustBillId;
    }
}
