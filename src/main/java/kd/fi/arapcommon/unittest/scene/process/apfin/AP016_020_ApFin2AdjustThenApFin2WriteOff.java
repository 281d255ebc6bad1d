/*
 * Runs a payable-bill scenario end to end: each test creates a financial payable bill, adjusts it
 * through the form view, writes it off, checks settlement state and records, then unaudits the
 * write-off bill. adjustBill selects the source bill, opens the adjust child view from its
 * toolbar, fills rows 0 and 1, submits, renames the bill to a fixed number and audits it.
 * validateData runs the checks shared by all three tests after each write-off. initData removes
 * adjust bills with those fixed numbers before the tests run.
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

public class AP016_020_ApFin2AdjustThenApFin2WriteOff extends AbstractJUnitTestPlugIn {

	/**
	 * Simulates toolbar clicks against this plug-in's view; adjustBill uses it to reach the adjust
	 * child view.
	 */
	SimulatorTestHelper util = new SimulatorTestHelper(this);

	@Override
	public void initData() {
		super.initData();
		// These are the numbers adjustBill gives the adjust bills in the three tests, so a rerun
		// starts without adjust bills of those numbers left from a previous run.
		List<String> deleteFinAps = Arrays.asList("AP016_020_adjust_1", "AP016_020_adjust_2", "AP016_020_adjust_3");
		DeleteServiceHelper.delete("ap_finapbill",
				new QFilter[] { new QFilter("billno", "in", deleteFinAps) });
	}

	/**
	 * 1、测试步骤： AP016_001 （物料分录，美元数据）
	 ① 选中一条原始单据----进入调整单界面（美元数据）---新增，调整类型为：调整物料分录---提交---审核
	 ② 进入原始单确认数据，执行冲销。（执行1次）
	 ③ 进入红冲单确认数据。（执行1次）
	 ④ 取消审核红冲单（执行1次）
	 */
	@TestMethod(1)
	@DisplayName("财务应付-调整 Then 财务应付-冲销（物料行,美元数据）")
	@Test
	public void ApFinUnitTest_001() {
		// The four flags go straight to createFinApBill; this test passes isForeign false and
		// isUseExchangeRate true.
		boolean isForeign = false; // 是否外币数据
		boolean isUseExchangeRate = true; // 是否关联汇率表
		boolean isNotify = true; // 是否预置通知信息
		boolean isMateriel = true; // 是否物料行(计划行,物料行)
		String apfinBillName = "AP016_020_apfin_1";
		// 1、创建一张财务应付单
		DynamicObject finBill = FinApBillTestDataProvider.createFinApBill(isForeign, isUseExchangeRate, isNotify, isMateriel, apfinBillName);
		// The source bill id feeds the write-off call and every check in validateData.
		long finBillId = finBill.getLong("id");
		// 2、创建一张调整单
		String adjustBillName = "AP016_020_adjust_1";
		// The adjustment must exist before the write-off, because validateData expects settlement
		// records between the source bill and this adjust bill.
		long adjustBillId = adjustBill(apfinBillName, adjustBillName);
		// 3、执行冲销操作
		DynamicObject writeOffBill = FinApBillTestHelper.executeAndGetWriteOffBill(finBillId);
		long writeOffBillId = writeOffBill.getLong("id");
		// 4、验证数据：a.财务应付单红蓝冲结算；b.查询原调整单结算记录是否存在,若存在,需要带入调整单原币结算金额
		boolean isRedWriteOff = false;// 是否红冲操作(true 红冲,false 蓝冲)
		validateData(finBillId, adjustBillId, writeOffBillId, isRedWriteOff);

		// 撤销冲销
		OperationServiceHelper.executeOperate("unaudit", "ap_finapbill",
				new Long[] { writeOffBill.getLong("id") }, OperateOption.create());
		// This assertion always passes, so the test outcome rests on the checks before it.
		assertEquals(true, true);
	}

	/**
	 * 2、测试步骤： AP016_002（物料分录，人民币数据）
	 ① 选中一条原始单据----进入调整单界面（人民币数据）---新增，调整类型为：调整物料分录---提交---审核
	 ② 进入原始单确认数据，执行冲销。（执行1次）
	 ③ 进入红冲单确认数据。（执行1次）
	 ④ 取消审核红冲单（执行1次）
	 */
	@TestMethod(2)
	@DisplayName("财务应付-调整 Then 财务应付-冲销（物料行,人民币数据）")
	@Test
	public void ApFinUnitTest_002() {
		// Same as the first test except that isForeign is true and isUseExchangeRate is false.
		boolean isForeign = true; // 是否外币数据
		boolean isUseExchangeRate = false; // 是否关联汇率表
		boolean isNotify = true; // 是否预置通知信息
		boolean isMateriel = true; // 是否物料行(计划行,物料行)
		String apfinBillName = "AP016_020_apfin_2";
		// 1、创建一张财务应付单
		DynamicObject finBill = FinApBillTestDataProvider.createFinApBill(isForeign, isUseExchangeRate, isNotify, isMateriel, apfinBillName);
		long finBillId = finBill.getLong("id");
		// 2、创建一张调整单
		String adjustBillName = "AP016_020_adjust_2";
		long adjustBillId = adjustBill(apfinBillName, adjustBillName);
		// 3、执行冲销操作
		DynamicObject writeOffBill = FinApBillTestHelper.executeAndGetWriteOffBill(finBillId);
		long writeOffBillId = writeOffBill.getLong("id");
		// 4、验证数据：a.财务应付单红蓝冲结算；b.查询原调整单结算记录是否存在,若存在,需要带入调整单原币结算金额
		boolean isRedWriteOff = false;// 是否红冲操作(true 红冲,false 蓝冲)
		validateData(finBillId, adjustBillId, writeOffBillId, isRedWriteOff);

		// 撤销冲销
		OperationServiceHelper.executeOperate("unaudit", "ap_finapbill",
				new Long[] { writeOffBill.getLong("id") }, OperateOption.create());
		assertEquals(true, true);
	}

	/**
	 * 3、测试步骤： AP016_003（计划行,人民币数据,生成凭证）
	 ① 选中一条原始单据----进入调整单界面（人民币数据）---新增，调整类型为：调整非说明信息---提交---审核
	 ② 模拟调整单结算记录已生成凭证
	 ③ 进入原始单确认数据，执行冲销。（执行1次）
	 ④ 进入红冲单确认数据。（执行1次）
	 ⑤ 取消审核红冲单（执行1次）
	 */
	@TestMethod(3)
	@DisplayName("财务应付-调整 Then 财务应付-冲销（计划行,人民币数据,生成凭证）")
	@Test
	public void ApFinUnitTest_003() {
		boolean isForeign = false; // 是否外币数据
		boolean isUseExchangeRate = true; // 是否关联汇率表
		boolean isNotify = true; // 是否预置通知信息
		boolean isMateriel = true; // 是否物料行(计划行,物料行)
		String apfinBillName = "AP016_020_apfin_3";
		// 1、创建一张财务应付单
		DynamicObject finBill = FinApBillTestDataProvider.createFinApBill(isForeign, isUseExchangeRate, isNotify, isMateriel, apfinBillName);
		long finBillId = finBill.getLong("id");
		// 2、创建一张调整单
		String adjustBillName = "AP016_020_adjust_3";
		long adjustBillId = adjustBill(apfinBillName, adjustBillName);
		// 3、模拟调整单下游生成凭证
		DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(new Long[] { finBillId },
				new Long[] { adjustBillId }, false);
		SettleRecordTestHelper.setIsVoucherToTrue(settleRecords);
		// 4、执行冲销操作
		DynamicObject writeOffBill = FinApBillTestHelper.executeAndGetWriteOffBill(finBillId);
		long writeOffBillId = writeOffBill.getLong("id");
		// 5、验证数据：a.财务应付单红蓝冲结算；b.查询原调整单结算记录是否存在,若存在,需要带入调整单原币结算金额
		boolean isRedWriteOff = false;// 是否红冲操作(true 红冲,false 蓝冲)
		validateData(finBillId, adjustBillId, writeOffBillId, isRedWriteOff);
		// 6、校验调整单结算记录
		boolean isExists = SettleRecordTestHelper.existsWriteOff(new Long[] { finBillId }, new Long[] { adjustBillId }, isRedWriteOff);
		assertEquals("已生成凭证的结算记录反结算未生成红冲结算记录。", true, isExists);
		// 7、撤销冲销
		OperationServiceHelper.executeOperate("unaudit", "ap_finapbill",
				new Long[] { writeOffBill.getLong("id") }, OperateOption.create());

		assertEquals(true, true);
	}

	/**
	 * 验证数据：
	 1. 验证财务应付单-冲销单 结算信息（状态、已结算金额、生成红冲结算记录）;
	 2. 原调整单结算信息（状态、已结算金额、未生成蓝冲结算记录）;
	 3. 验证财务应付单核销记账记录
	 * @param finBillId       原单单据ID（蓝冲）
	 * @param adjustBillId    调整单单据ID
	 * @param writeOffBillId  红单单据ID
	 * @param isRedWriteOff   是否为红冲单(true 红冲,false 蓝冲)
	 */
	private void validateData(long finBillId, long adjustBillId, long writeOffBillId, boolean isRedWriteOff) {
		// 验证财务应付单-冲销单 结算信息（状态、已结算金额、生成红冲结算记录）
		FinApBillTestChecker.validateFinishApFin(finBillId, true, true);
		// 原调整单结算信息（初始化、未结算、未生成蓝冲结算记录）
		FinApBillTestChecker.validateInitialApFin(adjustBillId);
		// 验证红冲单结算信息（状态、已结算金额、生成红冲结算记录）
		FinApBillTestChecker.validateFinishApFin(writeOffBillId, true, true);
		// 验证结算记录金额是否等于原币结算金额,并且生成分录一侧收款核销调整一侧付款核销
		SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[] { finBillId }, new Long[] { writeOffBillId },
				isRedWriteOff);
		// 验证财务应付单核销记账记录验证：原数据,红冲数据
		FinApBillTestChecker.validateApFinVerifyRecordData(finBillId, writeOffBillId);

		// 验证原单与调整单的结算记录条数及结算金额
		DynamicObject[] settleRecords = SettleRecordTestHelper.loadData(new Long[] { finBillId },
				new Long[] { adjustBillId }, isRedWriteOff);
		// Every caller expects exactly four settle records between the source bill and the adjust
		// bill after the write-off, including the vouchered case in the third test.
		boolean settleRecordsLength = settleRecords.length == 4;
		assertEquals("财务应付单与调整单结算记录为4条", true, settleRecordsLength);

		// The same amount-and-journal check used for the write-off pair, now between the source
		// bill and the adjust bill.
		SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[] { finBillId }, new Long[] { adjustBillId },
				isRedWriteOff);
	}

	/**
	 * 选中一条原始单据----进入调整单界面----调整
	 * 此方法会直接返回调整单ID且提交、审核
	 * @param sourceBillno 原始财务应付单单据编号
	 * @param adjustBillno 调整单单据编号
	 */
	private long adjustBill(String sourceBillno, String adjustBillno) {
		// Selects the source bill row in this plug-in's view; the toolbar click below acts on that
		// selection.
		FinApBillTestHelper.searchOneRowDataByBillNo(this, sourceBillno);
		// Clicks tbladjust in toolbarap with operation billmodify and receives the opened child
		// view.
		IFormView adjustView = util.clickBarItemReturnChildView(this.getView(), "toolbarap", "tbladjust", "billmodify");
		IDataModel model = adjustView.getModel();

		// setValue on row 1 needs the adjust bill to have at least two entry rows.
		model.setValue("expenseitem", BaseDataTestProvider.getExpenseItem(), 0);
		model.setValue("expenseitem", BaseDataTestProvider.getExpenseItem(), 1);

		// The adjust type is set before submit so that the submitted bill carries it.
		model.setValue("adjusttype", "adjustinv");
		adjustView.invokeOperation("submit");
		// The primary key is read only after submit, once the bill has been saved.
		long adjustBillId = (long) model.getDataEntity().getPkValue();

		// Reloads the saved bill and overwrites its number with the fixed one, which initData
		// deletes by on a later run.
		DynamicObject adjustBill = BusinessDataServiceHelper.loadSingle(adjustBillId, "ap_finapbill");
		adjustBill.set("billno", adjustBillno);
		SaveServiceHelper.save(new DynamicObject[] { adjustBill });

		// The view is closed before auditing because audit goes through the operation service by
		// id, not through the view.
		adjustView.close();
		OperationServiceHelper.executeOperate("audit", "ap_finapbill", new Object[] { adjustBillId },
				OperateOption.create());

		return adjustBillId;
	}
}
