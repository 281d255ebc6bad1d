/*
 * Keeps a bill's plan entry "planentity" in line with its header while the bill is edited.
 * Lifecycle hooks (new, bind, copy, import, add and delete row) seed rows with the header due date
 * and settlement type and fill their amounts. propertyChanged derives each row's local and open
 * amounts when planpricetax changes. Before save or submit, checkAmount cancels the operation
 * unless the row amounts sum to the header total, and then reCalcPlanAmt lets the last row absorb
 * any local difference on draft bills. A receivable bill is told from a payable one by whether its
 * entity type name contains "ar_", which picks the header amount fields.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 收付计划编辑页面插件
 */
@Deprecated
public class ArApPlanEdit extends AbstractBillPlugIn {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Seeds row 0 from the header, so it relies on the new bill already holding one plan row.
		initEntry(0);
	}
	
	/**
	 * 初始化明细字段值
	 * 
	 * @param i
	 */
	private void initEntry(int i) {
		// 根据到期日期设置收付计划日期及其最大可选日期
		Date bizdate = (Date) getModel().getValue("bizdate");
		Date duedate = (Date) getModel().getValue("duedate");
		// A plan due date already on the row is kept, but the settlement type is written whenever
		// the header has one.
		if (getModel().getValue("planduedate",i) == null) {
			getModel().setValue("planduedate", duedate, i);
		}
		DynamicObject settlementType = (DynamicObject) getModel().getValue("settlementtype");
		if (!ObjectUtils.isEmpty(settlementType)) {
			getModel().setValue("plansettletype", settlementType.getPkValue(), i);
		}
		
		// The max date is set on the column control, not on the row, so the latest seeding call
		// decides it for every row; it is capped at the header due date only when both header
		// dates are set.
		DateEdit plandutedate = (DateEdit) getView().getControl("planduedate");
		if (duedate != null && bizdate != null) {
			plandutedate.setMaxDate(DateUtils.getDataFormat(duedate, false));
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs only for a bill pushed down from a source bill and not yet saved.
		if (isBotpNew()) {
			String entityId = this.getView().getEntityId();
			// On ar_busbill the payment condition is always cleared; on other bills it is cleared
			// only when the condition's paybill flag is false.
			if ("ar_busbill".equals(entityId)) {
				getModel().setValue("paycond", null);
			} else {
				DynamicObject payCondition = (DynamicObject) getModel().getValue("paycond");
				if (payCondition != null && !payCondition.getBoolean("paybill")) {
					getModel().setValue("paycond", null);
				}
			}
			getView().setEnable(Boolean.TRUE, new String[] { "paycond" });
			// A pushed plan with any rows is kept as it is; only an empty entry gets a new seeded
			// row that carries the whole bill amount.
			int count = getModel().getEntryRowCount("planentity");
			if (count > 1) {
				return;
			}
			if (count == 0) {
				getModel().insertEntryRow("planentity", 0);
				initEntry(0);
				setOneRowAmount();
			}
		}
		
		
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Every change in the set is used, so a batch change of planpricetax recalculates
		// each changed row.
		// 关联属性变更时，处理金额                  
		switch (key) {

			case "planpricetax":
				BigDecimal exchangeRate = (BigDecimal) getModel().getValue("exchangerate");
				for (ChangeData change : changeData) {
					entryAmtChanged(exchangeRate, change.getRowIndex());
				}
				break;
		}
	}

	/**
	 * 金额变更事件，需要全额反写相关金额字段
	 * @param exchangeRate
	 * @param index
	 */
	private void entryAmtChanged(BigDecimal exchangeRate, int index) {
		// Example: a row amount of 100 with exchange rate 6.5 gives planpricetaxloc 650.
		BigDecimal planpricetax = (BigDecimal) getModel().getValue("planpricetax", index);
		BigDecimal localamount = null;
		// An empty row amount or rate counts as zero, as initPlanDisposeAmount does for the rate.
		localamount = (planpricetax == null ? BigDecimal.ZERO : planpricetax).multiply(exchangeRate == null ? BigDecimal.ZERO : exchangeRate);
		getModel().setValue("planpricetaxloc", localamount, index);
		// Business bills reset their uninvoiced amounts, and other bills reset their unlocked and
		// unsettled amounts, to the full row amount, so any earlier partial values are replaced.
		if (isBusBill()) {
			getModel().setValue("p_uninvoicedamt", planpricetax, index);
			getModel().setValue("p_uninvoicedlocamt", localamount, index);
		} else {
			getModel().setValue("unplanlockamt", planpricetax, index);
			getModel().setValue("unplansettleamt", planpricetax, index);
			getModel().setValue("unplansettlelocamt", localamount, index);
		}
	}


	/**
	 * 只有一行计划时，金额等于整单金额
	 */
	private void setOneRowAmount() {
		int rowcount = getModel().getEntryRowCount("planentity");
		// Only when exactly one row remains is row 0 forced to the header total (recamount or
		// pricetaxtotal); with several rows the user's split is left alone.
		if (rowcount == 1) {
			BigDecimal sumpricetax = (BigDecimal) getModel().getValue(getAmountKey());
			getModel().setValue("planpricetax", sumpricetax, 0);
		}
	}
	
	private boolean isBusBill() {
		String entityId = this.getView().getEntityId();
		boolean isBusBill = false;
		// Compares the view's entity ID exactly, whereas getAmountKey tests whether the data
		// entity type name contains "ar_".
		switch (entityId) {
			case "ar_busbill":
			case "ap_busbill":
				isBusBill = true;
				break;
		}
		return isBusBill;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if (source instanceof Save || source instanceof Submit || (source instanceof SubmitAndNew)) {
			checkAmount(args);
		}
		// 只剩一行收付计划时不允许删除，但还可以修改
		if (source instanceof DeleteEntry && Objects.equals("deleteplanentry", ((DeleteEntry) source).getOperateKey())) {
			int planRowCount = getModel().getEntryRowCount("planentity");
			args.setCancel(planRowCount == 1);
		}
		
	}

	private void checkAmount(BeforeDoOperationEventArgs args) {
		String Entityname = this.getModel().getDataEntity().getDataEntityType().toString();
		BigDecimal sumpricetax = (BigDecimal) getModel().getValue(getAmountKey());
		Object source = args.getSource();
		// The operation word defaults to submit and becomes save only for Save, so SubmitAndNew is
		// reported as submit.
		String operte = ResManager.loadKDString("提交","ArApPlanEdit_0", "fi-arapcommon");
		if (source instanceof Save)
			operte = ResManager.loadKDString("保存","ArApPlanEdit_1", "fi-arapcommon");
		BigDecimal pricetax = BigDecimal.ZERO;
		int count = getModel().getEntryRowCount("planentity");
		// compareTo is used for the check, so totals of 100 and 100.00 count as equal.
		for (int i = 0; i < count; i++) {
			pricetax = pricetax.add((BigDecimal) getModel().getValue("planpricetax", i));
		}
		if (sumpricetax.compareTo(pricetax) != 0) {
			if (Entityname.contains("ar_")) {
				this.getView()
						.showTipNotification(String.format(ResManager.loadKDString(
								"收款计划“应收金额”合计与整单“应收金额”一致才能%s，请修改后重试。","ArApPlanEdit_2", "fi-arapcommon"),operte));
			} else {
				this.getView()
						.showTipNotification(String.format(ResManager.loadKDString(
								"付款计划中“应付金额”合计与整单“应付金额”一致才能%s，请修改后重试。","ArApPlanEdit_3", "fi-arapcommon"),operte));
			}
			// On a mismatch the operation is cancelled and reCalcPlanAmt does not run.
			args.setCancel(true);
			return;
		}
		reCalcPlanAmt();
	}

	/*
	 * 重算计划金额：暂存状态且有多行计划时，按整单金额反写最后一行计划的取值
	 */
	public void reCalcPlanAmt() {
		// Only bills in status "A" are reworked; other statuses keep their plan amounts as they
		// are.
		String billstatus = (String) getModel().getValue("billstatus");
		//只处理暂存状态单据
		if (!"A".equals(billstatus)) {
			return;
		}

		int planentityRowCount = getModel().getEntryRowCount("planentity");
		// Example: header 100 with rows 33.33 and 33.33 gives a last row of 100 - 66.66 = 33.34.
		// The last row's local amount is likewise taken as the header local total minus the other
		// rows, not as amount times rate, so the local total matches the header exactly.
		if (planentityRowCount > 1) {
			//计算非最后一行的金额总值
			BigDecimal headPricetax = (BigDecimal) getModel().getValue(getAmountKey());
			BigDecimal headPricetaxloc = (BigDecimal) getModel().getValue(getAmountLocKey());
			BigDecimal planPricetax = BigDecimal.ZERO;
			BigDecimal planPricetaxloc = BigDecimal.ZERO;
			// 由最后一行对齐金额误差
			int endRowNumber = planentityRowCount-1;
			for (int i = 0; i < endRowNumber; i++) {
				planPricetax = planPricetax.add((BigDecimal) getModel().getValue("planpricetax", i));
				planPricetaxloc = planPricetaxloc.add((BigDecimal) getModel().getValue("planpricetaxloc", i));
			}
			//最后一行计划金额=整单金额-前几行计划金额的合计值
			BigDecimal endRowPlanPricetax = headPricetax.subtract(planPricetax);
			BigDecimal endRowPlanPricetaxloc = headPricetaxloc.subtract(planPricetaxloc);
			getModel().setValue("planpricetax", endRowPlanPricetax, endRowNumber);
			getModel().setValue("planpricetaxloc", endRowPlanPricetaxloc, endRowNumber);
			getModel().setValue("p_uninvoicedamt", endRowPlanPricetax, endRowNumber);
			getModel().setValue("p_uninvoicedlocamt", endRowPlanPricetaxloc, endRowNumber);
		} 
	}

	/**
	 * Pairs with getAmountKey: an "ar_" type name gives reclocalamt, any other gives
	 * pricetaxtotalbase.
	 */
	private String getAmountLocKey() {
		String Entityname = this.getModel().getDataEntity().getDataEntityType().toString();
		if (Entityname.contains("ar_"))
			return "reclocalamt";
		else
			return "pricetaxtotalbase";
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		// Only plan entry rows are seeded, and each added row gets its own initEntry call, so a
		// batch insert seeds every new row.
		if ("planentity".equals(e.getEntryProp().getName())) {
			for (RowDataEntity row : e.getRowDataEntities()) {
				initEntry(row.getRowIndex());
			}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		// Runs after a delete in any entry, so a plan left with one row is set back to the header
		// total.
		setOneRowAmount();
	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		switch (afterDoOperationEventArgs.getOperateKey()) {
			case "newplanentry":
				// Uses the entry's current row index after the operation and writes the header due
				// date there even if the row already has one.
				int rowIndex = this.getModel().getEntryCurrentRowIndex("planentity");
				this.getModel().setValue("planduedate", this.getModel().getValue("duedate"), rowIndex);
				break;
		}
	}

	@Override
	public void afterCopyData(java.util.EventObject e) {
		super.afterCopyData(e);
		// 重新初始化收付计划明细
		int rowcount = getModel().getEntryRowCount("planentity");
		// A copied bill keeps at least one plan row, but only row 0 is reseeded from the header;
		// the derived amounts of all rows are then rebuilt from planpricetax.
		if (rowcount < 1) {
			getModel().batchCreateNewEntryRow("planentity", 1);
		}
		initEntry(0);
		//初始化收付计划明细金额字段
		initPlanDisposeAmount();
	}

	/**
	 * 重新初始化收付计划明细金额字段
	 */
	private void initPlanDisposeAmount() {
		BigDecimal exchangeRate = (BigDecimal) getModel().getValue("exchangerate");
		// A missing rate counts as zero, so every local amount becomes zero.
		if(exchangeRate == null ) {
			exchangeRate = BigDecimal.ZERO;
		}
		int count = getModel().getEntryRowCount("planentity");
		for (int index = 0; index < count; index++) {
			entryAmtChanged(exchangeRate, index);
		}
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		// 收付计划金额全为0时，重新计算收付计划
		DynamicObjectCollection planEntry = this.getModel().getEntryEntity("planentity");
		// Imported plan rows are rebuilt only when there are none or every planpricetax is null or
		// zero; a single non-zero row keeps the imported plan.
		if (isPlanEntryEmpty(planEntry)) {
			rebuildPlanEntry();
		}
	}
    
	/**
	 * 判断计划金额是否为空，用于控制重新启用收取计划算法
	 * @param planEntry
	 * @return boolean
	 */
	private boolean isPlanEntryEmpty(DynamicObjectCollection planEntry) {
		if (planEntry == null || planEntry.isEmpty()) {
			return true;
		}
		for (DynamicObject planRow : planEntry) {
			BigDecimal planAmt = planRow.getBigDecimal("planpricetax");
			if (planAmt != null && planAmt.compareTo(BigDecimal.ZERO) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 执行收付款计划，所有行明细全部重算，并以最晚的计划到期日回写整单到期日。
	 */
	private void rebuildPlanEntry() {
		FinPlanRowService planRowService = BeanFactory.getBean(FinPlanRowService.class);
		// The plan rows are computed from the whole bill data entity, and each row's amount and
		// due date are copied onto the entry row with the same index.
		List<PlanRow> planRows = planRowService.calculatePlanRows(this.getModel().getDataEntity());
		Object settlementType = getModel().getValue("settlementtype");
		// The settlement type is written to the rows as its primary key.
		if (settlementType instanceof DynamicObject) {
			DynamicObject settlementTypeObj = (DynamicObject) settlementType;
			settlementType = settlementTypeObj.getPkValue();
		}
		// 保持行的同步
		int currentRowCount = getModel().getEntryRowCount("planentity");
		// Example: 5 current rows and 3 planned rows give -2, so indexes 4 and 3 are deleted.
		// Trimming from the end keeps rows 0 to 2 aligned with planRows.
		int diffRowCount = planRows.size() - currentRowCount;
		if (diffRowCount > 0) {
			getModel().batchCreateNewEntryRow("planentity", diffRowCount);
		} else if (diffRowCount < 0) {
			int[] deleteRowIndexs = new int[Math.abs(diffRowCount)];
			for (int i = 0; i < Math.abs(diffRowCount); i++) {
				deleteRowIndexs[i] = currentRowCount - i - 1;
			}
			getModel().deleteEntryRows("planentity", deleteRowIndexs);
		}
		IDataModel model = getModel();
		
		Date planMaxDuedate = null;//预计到期日期最后一天
		// 计划行回写
		for (int i = 0; i < planRows.size(); i++) {
			PlanRow planRow = planRows.get(i);
			Date palnDuedate = planRow.getDueDate();
			BigDecimal planAmt = planRow.getPlanAmt();
			getModel().setValue("planpricetax", planAmt, i);
			getModel().setValue("p_uninvoicedamt", planAmt, i);
			getModel().setValue("planduedate", palnDuedate, i);
			getModel().setValue("plansettletype", settlementType, i);
			
			// Tracks the latest non-null due date; a null first date is replaced by the first
			// non-null date that follows.
			if (planMaxDuedate == null) {
				planMaxDuedate = palnDuedate;
			} else if (palnDuedate != null) {
				planMaxDuedate = palnDuedate.after(planMaxDuedate) ? palnDuedate : planMaxDuedate;	
			}
			
		}
		// 本位币重算
		calculateLocalAmount();
		//整单预计到期日回写
		if (planMaxDuedate != null) {
			model.setValue("duedate", planMaxDuedate);
		}

	}
	
	/** 更新本位币金额 */
	private void calculateLocalAmount() {
		BigDecimal exchanegRate = (BigDecimal) getModel().getValue("exchangerate");
		int count = getModel().getEntryRowCount("planentity");
		// Walks the rows from last to first and sets both local fields of each row to its amount
		// times the header exchange rate.
		for (int rowIndex = count - 1; rowIndex >= 0; rowIndex--) {
			setEntryBase("planpricetax", "planpricetaxloc", rowIndex, exchanegRate);
			setEntryBase("p_uninvoicedamt", "p_uninvoicedlocamt", rowIndex, exchanegRate);
		}
	}

	/**
	 * @param fieldName 原币字段
	 * @param localFieldName 本位币字段
	 * @param rowIndex 行号
	 * @param exchangeRate 汇率
	 */
	private void setEntryBase(String fieldName, String localFieldName, int rowIndex, BigDecimal exchangeRate) {
		IDataModel model = getModel();
		BigDecimal amount = (BigDecimal)  model.getValue(fieldName, rowIndex);
		// An empty amount counts as zero, so its local amount becomes zero.
		amount = amount == null ? BigDecimal.ZERO : amount;
		BigDecimal localAmount = amount.multiply(exchangeRate);
		model.setValue(localFieldName, localAmount, rowIndex);
	}
	
    /**
     * 获取整单合计金额的key
     * @return String
     */
	private String getAmountKey() {
		String Entityname = this.getModel().getDataEntity().getDataEntityType().toString();
		if (Entityname.contains("ar_"))
			return "recamount";
		else
			return "pricetaxtotal";
	}
	
	/**
	 * 是否是botp下推新增
	 */
	protected boolean isBotpNew() {
		BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();

		// True only when the bill has a source bill type and the show parameter carries no primary
		// key, meaning it was pushed down and not yet saved.
		return isBotpCreate() && ObjectUtils.isEmpty(billShowParameter.getPkId());
	}

	/**
	 * 是否是botp下推生成
	 */
	protected boolean isBotpCreate() {
		String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
		// Any non-empty sourcebilltype counts as pushed down, whatever its value.
		if (!ObjectUtils.isEmpty(sourceBillType)) {
			return true;
		}
		return false;
	}
	

}
