/*
 * Exercises a full payment round trip for two receivable bills merged into one payment. Both bills
 * are pushed through a conversion rule into a single payment application, which is saved, marked
 * status C and pushed on to one payment bill, then paid. Three ordered test methods share the bill
 * ids held in the fields. The first pays and checks that both receivables are fully settled with
 * settlement records, the second cancels the payment and checks that the records are gone, and the
 * third deletes the payment bill and application and checks that the receivables are back to their
 * starting amounts. The second and third methods read ids the first one stored, so they depend on
 * running after it.
 */
package kd.fi.arapcommon.unittest.scene.process.arfin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.framework.KDAssert;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.SettleRecordTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.PayApplyBillTestHelper;

import org.junit.Test;

/**
 * 应收单计划行合并下推付款申请单及付款单测试
 */
public class AR018_010_PayBillFinArTest extends FinBillBaseTest {
	// 应收单1
	private long cacheFinArBillId1;
	// 应收单2
	private long cacheFinArBillId2;
	// 付款单id
	private long payBillId;
	// 付款申请单id
	private long payApplyId;

	/**
	 * Builds two receivable bills with identical CNY headers at exchange rate 1 in the plan-init
	 * org, differing only in bill number, and keeps their ids for pushing and for the checks. The
	 * later assertions expect each bill to carry two detail rows and two plan rows of -1000 each,
	 * with a -2000 header.
	 */
	@Override
	public void initData() {
		super.initData();
		// 创建应收单1
		FinArBillDataVO header = new FinArBillDataVO();
		header.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"));
		header.setExchangerate(BigDecimal.valueOf(1));
		header.setOrg(BaseDataTestProvider.getPlanInitOrg());
		header.setBillNo("AR_018_010-TEST-1");
		// Each array has two values, matching the two rows the checks expect on each bill; the
		// second bill below is built from the same values.
		DynamicObject finArBill1 = FinArBillTestDataProvider.createAR018FinBill(header,
				new BigDecimal[]{ BigDecimal.valueOf(-10), BigDecimal.valueOf(-10) },
				new BigDecimal[]{ BigDecimal.valueOf(100), BigDecimal.valueOf(100) });
		this.cacheFinArBillId1 = finArBill1.getLong("id");

		// 创建应收单2
		FinArBillDataVO header1 = new FinArBillDataVO();
		header1.setCurrency(BaseDataTestProvider.getCurrencyCNY().getLong("id"));
		header1.setExchangerate(BigDecimal.valueOf(1));
		header1.setOrg(BaseDataTestProvider.getPlanInitOrg());
		header1.setBillNo("AR_018_010-TEST-2");
		DynamicObject finArBill2 = FinArBillTestDataProvider.createAR018FinBill(header1,
				new BigDecimal[]{ BigDecimal.valueOf(-10), BigDecimal.valueOf(-10) },
				new BigDecimal[]{ BigDecimal.valueOf(100), BigDecimal.valueOf(100) });
		this.cacheFinArBillId2 = finArBill2.getLong("id");
	}

	/**
	 * Step 1 of the ordered sequence; it sets payApplyId and payBillId, which the later steps use.
	 */
	@DisplayName("计划行合并下推-全部付款处理1校验")
	@TestMethod(1)
	@Test
	public void fullPushPayTest1() {
		// Four amounts of 1000 total 4000, the size of the two bills' -2000 totals together; the
		// checks after payment expect both bills fully settled.
		this.payApplyId = pushAndAuditApply(new BigDecimal[]{ BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000), BigDecimal.valueOf(1000)});
		this.payBillId = pushAndAuditPay(this.payApplyId);
		pay(this.payBillId);
		// Waits five seconds before reading the bills back. Any exception from the wait, including
		// an interrupt, is swallowed and the checks still run.
		try {
			Thread.sleep(5000);
		} catch (Exception ignore) {
		}

		// Both receivables must show full settlement: the header has -2000 in the first two
		// amounts and zero in the last two, and every row is locked and settled at -1000.
		assetFinishedStatus(this.cacheFinArBillId1);
		assetFinishedStatus(this.cacheFinArBillId2);
		// 校验结算记录表
		SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{ this.cacheFinArBillId1 }, new Long[]{ this.payBillId }, true);
		// Each receivable is checked separately against the same payment bill, since both were
		// merged into it.
		SettleRecordTestChecker.checkSettleAmtAndJournal(new Long[]{ this.cacheFinArBillId2 }, new Long[]{ this.payBillId }, true);
	}

	/**
	 * Step 2; relies on payBillId from step 1 still being in the paid state.
	 */
	@DisplayName("计划行合并下推-全部取消付款处理1校验")
	@TestMethod(2)
	@Test
	public void fullPushCancelPayTest1() {
		// Reverses the payment made in step 1, then waits the same five seconds before checking.
		cancel(this.payBillId);
		try {
			Thread.sleep(5000);
		} catch (Exception ignore) {
		}
		//校验应收单1
		DynamicObject finBill = getFinBill(this.cacheFinArBillId1);
		// Settlement amounts return to the starting values (zero first, -2000 last), the same
		// values assetInitStatus checks.
		FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.ZERO, BigDecimal.ZERO,
				BigDecimal.valueOf(-2000), BigDecimal.valueOf(-2000));
		DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
		// Lock amounts stay as they were after payment (-1000 first, zero second) rather than the
		// starting (zero, -1000). The payment bill and application still exist at this point, and
		// assetInitStatus expects the starting lock values only after step 3 deletes them.
		FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(-1000), BigDecimal.ZERO);
		FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(-1000), BigDecimal.ZERO);
		FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.valueOf(-1000), BigDecimal.valueOf(-1000));
		FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.valueOf(-1000), BigDecimal.valueOf(-1000));
		DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
		FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(-1000), BigDecimal.ZERO);
		FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.valueOf(-1000), BigDecimal.ZERO);
		FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.valueOf(-1000), BigDecimal.valueOf(-1000));
		FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.valueOf(-1000), BigDecimal.valueOf(-1000));

		//校验应收单2
		DynamicObject finBill2 = getFinBill(this.cacheFinArBillId2);
		FinArBillTestChecker.validateHeadSettleAmt(finBill2, BigDecimal.ZERO, BigDecimal.ZERO,
				BigDecimal.valueOf(-2000), BigDecimal.valueOf(-2000));
		DynamicObjectCollection detailEntries2 = finBill2.getDynamicObjectCollection("entry");
		FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(0), BigDecimal.valueOf(-1000), BigDecimal.ZERO);
		FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries2.get(1), BigDecimal.valueOf(-1000), BigDecimal.ZERO);
		FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries2.get(0), BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.valueOf(-1000), BigDecimal.valueOf(-1000));
		FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries2.get(1), BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.valueOf(-1000), BigDecimal.valueOf(-1000));
		DynamicObjectCollection planEntries2 = finBill2.getDynamicObjectCollection("planentity");
		FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(0), BigDecimal.valueOf(-1000), BigDecimal.ZERO);
		FinArBillTestChecker.validatePlanEntryLockAmt(planEntries2.get(1), BigDecimal.valueOf(-1000), BigDecimal.ZERO);
		FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries2.get(0), BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.valueOf(-1000), BigDecimal.valueOf(-1000));
		FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries2.get(1), BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.valueOf(-1000), BigDecimal.valueOf(-1000));

		// 校验结算记录表
		SettleRecordTestChecker.checkNotExist(new Long[]{ this.cacheFinArBillId1 }, new Long[]{ this.payBillId }, true);
		// Cancelling must leave no settlement record between either receivable and the payment
		// bill.
		SettleRecordTestChecker.checkNotExist(new Long[]{ this.cacheFinArBillId2 }, new Long[]{ this.payBillId }, true);
	}

	/**
	 * Step 3; deletes the documents created in step 1 and expects both receivables to be fully
	 * back at their starting amounts and locks.
	 */
	@DisplayName("计划行合并下推-全部付款处理1删除校验")
	@TestMethod(3)
	@Test
	public void fullPushDeletePayTest1() {
		// The payment bill pushed from the application is deleted before the application itself.
		deleteBill("cas_paybill", this.payBillId);
		deleteBill("ap_payapply", this.payApplyId);

		assetInitStatus(this.cacheFinArBillId1);
		assetInitStatus(this.cacheFinArBillId2);
	}

	/**
	 * Pushes the saved application into a payment bill with the given conversion rule and returns
	 * its id. Exactly one bill must result. It is saved through the save operation and reloaded by
	 * the first saved key, so the persisted version is the one edited. It is then given status C
	 * and stored with a plain save rather than through an operation.
	 */
	private long pushAndAuditPay(long payApplyId) {
		List<DynamicObject> payBillList = BOTPHelper.push("ap_payapply", "cas_paybill", "670682874575363072",
				Collections.singletonList(payApplyId));
		KDAssert.assertTrue(payBillList.size() == 1);

		DynamicObject payBill = payBillList.get(0);
		OperationResult result = OperationServiceHelper.executeOperate("save", "cas_paybill",
				new DynamicObject[] { payBill }, OperateOption.create());
		OperationHelper.assertResult(result);

		payBill = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "cas_paybill");
		payBill.set("billstatus", "C");
		SaveServiceHelper.save(new DynamicObject[]{ payBill });
		return payBill.getLong("id");
	}

	/**
	 * Runs the pay operation on the payment bill by id; a failed result fails the test through
	 * assertResult.
	 */
	private void pay(long payBillId) {
		OperationResult result = OperationServiceHelper.executeOperate("pay", "cas_paybill",
				new Object[]{ payBillId }, OperateOption.create());
		OperationHelper.assertResult(result);
	}

	/**
	 * Runs the cancelpay operation, the reverse of pay; a failure fails the test the same way.
	 */
	private void cancel(long payBillId) {
		OperationResult result = OperationServiceHelper.executeOperate("cancelpay", "cas_paybill",
				new Object[]{ payBillId }, OperateOption.create());
		OperationHelper.assertResult(result);
	}

	/**
	 * Pushes both receivables together with one conversion rule and expects them merged into a
	 * single application. Each entry gets an amount from the array, in order, plus the same
	 * payment type. The bill is saved by operation, reloaded, set to status C and saved directly,
	 * and its id is returned.
	 */
	private long pushAndAuditApply(BigDecimal[] entryAmtArray) {
		List<DynamicObject> payApplyList = BOTPHelper.push("ar_finarbill", "ap_payapply", "753390670084846592",
				Arrays.asList(this.cacheFinArBillId1, this.cacheFinArBillId2));
		KDAssert.assertTrue(payApplyList.size() == 1);

		DynamicObject payApplyBill = payApplyList.get(0);
		//设置明细行金额
		PayApplyBillTestHelper.setEntryAmt(payApplyBill, entryAmtArray);
		//设置支付方式
		DynamicObject payType = BaseDataTestProvider.getPaymentType();
		// Every entry gets the payment type, not only the first.
		for (DynamicObject payEntryRow: payApplyBill.getDynamicObjectCollection("entry")) {
			payEntryRow.set("e_paymenttype", payType);
		}
		OperationResult result = OperationServiceHelper.executeOperate("save", "ap_payapply",
				new DynamicObject[] { payApplyBill }, OperateOption.create());
		OperationHelper.assertResult(result);

		// Reloading by the id from the save result makes the status change apply to the stored
		// bill rather than to the pushed, unsaved object.
		payApplyBill = BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0), "ap_payapply");
		payApplyBill.set("billstatus", "C");
		SaveServiceHelper.save(new DynamicObject[] { payApplyBill });
		return payApplyBill.getLong("id");
	}

	/**
	 * Starting state of a receivable: the header has zero in the first two amounts and -2000 in
	 * the last two. Each detail and plan row is locked at (zero, -1000) and settled at (zero,
	 * zero, -1000, -1000). Step 3 expects this state again after deletion.
	 */
	@Override
	protected void assetInitStatus(long finArBillId) {
		DynamicObject finBill = getFinBill(finArBillId);
		FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.ZERO, BigDecimal.ZERO,
				BigDecimal.valueOf(-2000), BigDecimal.valueOf(-2000));
		DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
		FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.ZERO, BigDecimal.valueOf(-1000));
		FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.ZERO, BigDecimal.valueOf(-1000));
		FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.valueOf(-1000), BigDecimal.valueOf(-1000));
		FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.valueOf(-1000), BigDecimal.valueOf(-1000));
		DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
		FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.ZERO, BigDecimal.valueOf(-1000));
		FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.ZERO, BigDecimal.valueOf(-1000));
		FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.valueOf(-1000), BigDecimal.valueOf(-1000));
		FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.valueOf(-1000), BigDecimal.valueOf(-1000));
	}

	/**
	 * Fully paid state, the mirror of assetInitStatus: the -2000 and -1000 values move to the
	 * first positions and zero to the last, and each row's lock amounts are (-1000, zero).
	 */
	@Override
	protected void assetFinishedStatus(long finArBillId) {
		DynamicObject finBill = getFinBill(finArBillId);
		// 校验金额
		FinArBillTestChecker.validateHeadSettleAmt(finBill, BigDecimal.valueOf(-2000), BigDecimal.valueOf(-2000),
				BigDecimal.ZERO, BigDecimal.ZERO);
		// 校验明细行锁定金额和结算金额
		DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection("entry");
		FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(0), BigDecimal.valueOf(-1000), BigDecimal.ZERO);
		FinArBillTestChecker.validateDetailEntryLockAmt(detailEntries.get(1), BigDecimal.valueOf(-1000), BigDecimal.ZERO);
		FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(0), BigDecimal.valueOf(-1000),
				BigDecimal.valueOf(-1000), BigDecimal.ZERO, BigDecimal.ZERO);
		FinArBillTestChecker.validateDetailEntrySettleAmt(detailEntries.get(1), BigDecimal.valueOf(-1000),
				BigDecimal.valueOf(-1000), BigDecimal.ZERO, BigDecimal.ZERO);
		// 校验计划行锁定金额和结算金额
		DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");
		FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(0), BigDecimal.valueOf(-1000), BigDecimal.ZERO);
		FinArBillTestChecker.validatePlanEntryLockAmt(planEntries.get(1), BigDecimal.valueOf(-1000), BigDecimal.ZERO);
		FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(0), BigDecimal.valueOf(-1000),
				BigDecimal.valueOf(-1000), BigDecimal.ZERO, BigDecimal.ZERO);
		FinArBillTestChecker.validatePlanEntrySettleAmt(planEntries.get(1), BigDecimal.valueOf(-1000),
				BigDecimal.valueOf(-1000), BigDecimal.ZERO, BigDecimal.ZERO);
	}
}
