/*
 * Keeps the "planentity" payment or collection plan entry of an AR/AP bill in step with the header
 * amounts, dates and exchange rate. When amounts or the bill date change, the plan rows are
 * rebuilt from FinPlanRowService. The last row absorbs rounding, and local-currency amounts are
 * then recomputed. Editing one row's plan amount converts only that row. Save and submit are
 * blocked unless the plan amounts add up to the header amount, and deleting the last remaining
 * plan row is cancelled. Copying a bill recomputes the unsettled amounts and resets plan dates,
 * and the header due date caps the plan date picker.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.service.BillStatusCtrlService;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

@Deprecated
public class ArApPlanPlugin extends AbstractBillPlugIn {

    /**
     * Decides from billstatus whether field edits may trigger recalculation; propertyChanged
     * consults it before any other work.
     */
    private BillStatusCtrlService billStatusCtrlService = new BillStatusCtrlService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //单据下推新单据，付款条件可以编辑
        if (isBotpNew()) {
            // isBotpNew needs a source bill type and no primary key, so only unsaved bills
            // generated from another bill get paycond unlocked.
            getView().setEnable(Boolean.TRUE, new String[]{"paycond"});
        }
        // 处理计划表收款计划日期界面初始化的问题
        setPlanDuedateRange();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Only the first entry of the change set is examined, so for multi-row changes the row
        // index and values come from the first change alone.
        String key = e.getProperty().getName();

        // 修改的数据集合
        ChangeData[] changeData = e.getChangeSet();
        // 修改后的值
        Object newValue = changeData[0].getNewValue();
        // 修改前的值
        Object oldValue = changeData[0].getOldValue();
        // 当前行
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String billStatus = (String) this.getModel().getValue("billstatus");
        //单据有操作中状态
        if (!this.billStatusCtrlService.isCanChange(billStatus)) {
            return;
        }

        // This is a reference comparison: it skips only when both values are the same object or
        // both null, so equal BigDecimal instances still fall through.
        if (newValue == oldValue) {
            return;
        }
        switch (key) {
            //计划金额
            case "planpricetax":
                // A plan amount edit converts only that row to local currency; other rows and the
                // header are left as they are.
                entryAmtChanged((BigDecimal) newValue, rowIndex);
                break;
            //价税合计 实收/实付 金额
            case "pricetaxtotal":
            case "recamount":
            case "bizdate":
                // Any of these three header fields regenerates the whole plan, discarding manual
                // per-row amounts and due dates.
                rebuildPlanEntry();
                break;
            case "duedate":
                // 修改到期时间重新设置下日期控件的最大日期
                setPlanDuedateRange();
                // A cleared due date is replaced with the bill date rather than left empty.
                if (newValue == null) {
                    this.getModel().setValue("duedate", this.getModel().getValue("bizdate"));
                } else {
                    this.duedateChanged((Date) newValue);
                }
                break;
            case "exchangerate":
                exchangeRateChanged();
                break;
            default:
                // Only unhandled keys reach the base class; the cases above never call super.
                super.propertyChanged(e);
        }
    }

    /**
     * 根据含税金额、单据日期等重置明细中的计划金额与收款表
     */
    protected void rebuildPlanEntry() {
        // Written-off bills keep their plan exactly as stored.
        if ((Boolean) this.getModel().getValue("iswrittenoff")) {
            return;
        }


        // The calculated rows decide the entry size: extra rows are created or trailing rows
        // deleted before values are written by index.
        List<PlanRow> planRows = calculatePlanRow();
        Object settlementType = this.getModel().getValue("settlementtype");
        if (settlementType instanceof DynamicObject) {
            DynamicObject settlementTypeObj = (DynamicObject) settlementType;
            settlementType = settlementTypeObj.getPkValue();
        }
        int currentRowCount = this.getModel().getEntryRowCount("planentity");

        // Example: 3 calculated rows and 5 existing rows give -2, so indexes 4 and 3 are deleted
        // and rows 0–2 are overwritten below.
        int diffRowCount = planRows.size() - currentRowCount;
        if (diffRowCount > 0) {
            this.getModel().batchCreateNewEntryRow("planentity", diffRowCount);
        } else if (diffRowCount < 0) {
            int[] deleteRowIndexs = new int[Math.abs(diffRowCount)];
            for (int i = 0; i < Math.abs(diffRowCount); i++) {
                deleteRowIndexs[i] = currentRowCount - i - 1;
            }

            this.getModel().deleteEntryRows("planentity", deleteRowIndexs);
        }

        IDataModel model = getModel();

        Date planMaxDuedate = null;
        BigDecimal amt = BigDecimal.ZERO;
        // Without a currency, plan amounts are rounded to 2 decimals for the running total.
        int amtprecision = 2;
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            amtprecision = currency.getInt("amtprecision");
        }
        for (int i = 0; i < planRows.size(); i++) {
            PlanRow planRow = planRows.get(i);
            Date palnDuedate = planRow.getDueDate();
            BigDecimal planAmt = planRow.getPlanAmt();
            // The running total uses rounded amounts, but the unrounded planAmt is what gets
            // written for every row except the adjustment on the last one.
            amt = amt.add(planAmt.setScale(amtprecision, BigDecimal.ROUND_HALF_UP));
            // 如果是最后一行，需要判断计划金额是否与总数相同
            if (i == planRows.size() - 1) {
                // The last row absorbs the gap between the rounded total and the header amount.
                // Example: header 100.00 with three rows of 33.333 gives a total of 99.99, so the
                // last row becomes 33.333 + 0.01 = 33.343.
                BigDecimal pricetaxtotal = (BigDecimal) this.getModel().getValue(getAmountKey());
                if (amt.compareTo(pricetaxtotal) > 0) {
                    BigDecimal price = amt.subtract(pricetaxtotal);
                    planAmt = planAmt.subtract(price);
                } else if (amt.compareTo(pricetaxtotal) < 0) {
                    BigDecimal price = pricetaxtotal.subtract(amt);
                    planAmt = planAmt.add(price);
                }
            }
            // The same amount seeds the plan amount, the unplanned-lock base and the unsettled
            // original amount of the row.
            this.getModel().setValue("planpricetax", planAmt, i);
            this.getModel().setValue("unplanlockamt", planAmt, i);
            this.getModel().setValue("unplansettleamt", planAmt, i);
            this.getModel().setValue("planduedate", palnDuedate, i);

            // 如果计划行没有结算方式，则带入表头结算方式
            if (EmptyUtils.isEmpty(this.getModel().getValue("plansettletype", i))) {
                this.getModel().setValue("plansettletype", settlementType, i);
            }
            // Tracks the latest non-null plan date; a null first date is replaced by the first
            // later non-null one.
            if (planMaxDuedate == null) {
                planMaxDuedate = palnDuedate;
            } else if (palnDuedate != null) {
                planMaxDuedate = palnDuedate.after(planMaxDuedate) ? palnDuedate : planMaxDuedate;
            }
        }
        if (planMaxDuedate != null) {
            // The header due date follows the latest plan date; if all plan dates are null the
            // header keeps its value.
            model.setValue("duedate", planMaxDuedate);
        }
        // Runs after every row is filled so the local amounts match the new original amounts.
        calculateLocalAmount();
    }

    protected List<PlanRow> calculatePlanRow() {
        FinPlanRowService planRowService = BeanFactory.getBean(FinPlanRowService.class);
        // The whole bill data entity is passed to the service bean; subclasses can override this
        // to supply rows differently.
        return planRowService.calculatePlanRows(this.getModel().getDataEntity());
    }

    private void exchangeRateChanged() {
        calculateLocalAmount();
    }

    /**
     * 计算本位币金额
     */
    private void calculateLocalAmount() {
        IDataModel m = getModel();

        int count = m.getEntryRowCount("planentity");
        if(count ==1){
            // With exactly one row, that row is copied straight from the header: ap_finapbill uses
            // pricetaxtotal and pricetaxtotalbase, every other type uses recamount, reclocalamt
            // and the unsettled header amounts. This happens even when the rate check below
            // returns early.
            if("ap_finapbill".equals(m.getDataEntityType().toString())){
                //应付
                m.setValue("planpricetax", m.getValue("pricetaxtotal"), 0);//当前行付款计划金额
                m.setValue("planpricetaxloc", m.getValue("pricetaxtotalbase"), 0);//当前行付款计划本位币金额

                m.setValue("unplanlockamt", m.getValue("pricetaxtotal"), 0);//当前行待计划基础金额
                m.setValue("unplansettleamt", m.getValue("pricetaxtotal"), 0);//当前行待结算原币金额
                m.setValue("unplansettlelocamt", m.getValue("pricetaxtotalbase"), 0);//当前行待结算本位币金额
            }else {
                //应收
                m.setValue("planpricetax", m.getValue("recamount"), 0);//当前行收款计划金额
                m.setValue("planpricetaxloc", m.getValue("reclocalamt"), 0);//当前行收款计划本位币金额

                m.setValue("unplanlockamt", m.getValue("recamount"), 0);//当前行待计划基础金额
                m.setValue("unplansettleamt", m.getValue("unsettleamount"), 0);//当前行待结算原币金额
                m.setValue("unplansettlelocamt", m.getValue("unsettlelocalamt"), 0);//当前行待结算本位币金额
            }
        }
        BigDecimal exchangeRate = (BigDecimal) m.getValue("exchangerate");
        // A null or zero rate stops here, so no conversion below divides by zero. The single-row
        // header copy above then stays as written.
        if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }


        // Defaults to "0" (multiply by rate) when the form has no quotation property; any other
        // value divides.
        String quotation = "0";
        if (m.getProperty("quotation") != null) {
            quotation = (String) m.getValue("quotation");
        }

        DynamicObject baseCurrency = (DynamicObject) m.getValue("basecurrency");
        int localPrecision = baseCurrency == null ? 2 : baseCurrency.getInt("amtprecision");

        // Converts three amount pairs per row. With a valid rate, this overwrites the local values
        // copied from the header in the single-row case.
        for (int rowIndex = count - 1; rowIndex >= 0; rowIndex--) {
            setEntryBase("planpricetax", "planpricetaxloc", rowIndex, exchangeRate, localPrecision, quotation);

            setEntryBase("unplansettleamt", "unplansettlelocamt", rowIndex, exchangeRate, localPrecision, quotation);
            setEntryBase("plansettledamt", "plansettledlocamt", rowIndex, exchangeRate, localPrecision, quotation);
        }
    }


    /**
     * 根据原币金额和汇率获取本位币金额
     */
    private void setEntryBase(String fieldName, String localFieldName, int rowIndex, BigDecimal exchangeRate,
                              int localPrecision, String quotation) {
        IDataModel model = this.getModel();
        BigDecimal amount = (BigDecimal) model.getValue(fieldName, rowIndex);
        // A null amount converts as zero. Example at precision 2: 100 at rate 7.1 gives 710.00
        // under "0", and 100 / 7.1 = 14.08 otherwise.
        amount = amount == null ? BigDecimal.ZERO : amount;
        BigDecimal localAmount = BigDecimal.ZERO;
        if ("0".equals(quotation)) {
            localAmount = amount.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
        } else {
            localAmount = amount.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
        }
        model.setValue(localFieldName, localAmount, rowIndex);
    }


    private String getAmountKey() {
        // AP bills are recognised by "ap_" anywhere in the entity name; everything else is treated
        // as receivable.
        if (this.isAp()) {
            return "pricetaxtotal";
        }
        return "recamount";
    }

    /**
     * 处理收付款计划日期到期时间
     */
    private void duedateChanged(Date duedate) {

        // Only the plan date picker bound is refreshed; the passed date is not read.
        setPlanDuedateRange();
    }


    private boolean isAp() {
        String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
        return entityName.contains("ap_");
    }

    private void setPlanDuedateRange() {
        DateEdit plandutedate = (DateEdit) this.getView().getControl("planduedate");
        Date maxDate = (Date) this.getModel().getValue("duedate");
        // A null header due date leaves whatever maximum the picker already had.
        if (maxDate != null) {
            plandutedate.setMaxDate(maxDate);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The operation source is read before the base class runs; the checks below inspect its
        // type.
        Object source = args.getSource();
        super.beforeDoOperation(args);

        // Only save, submit and submit-and-new enforce the amount total; other operations skip it.
        if (source instanceof Save || source instanceof Submit || source instanceof SubmitAndNew) {
            this.checkAmount(args);
        }
        //收款计划最少保留一条
        if (source instanceof DeleteEntry && Objects.equals("deleteplanentry", ((DeleteEntry) source).getOperateKey())) {
            int planRowCount = getModel().getEntryRowCount("planentity");

            // Cancelled only when exactly one plan row remains, so the entry can never be emptied
            // through deleteplanentry.
            args.setCancel(planRowCount == 1);
        }

    }

    /**
     * 保存/提交校验表头收款/付款金额与计划金额合计
     */
    private void checkAmount(BeforeDoOperationEventArgs args) {

        // Header amount is pricetaxtotal for AP entities and recamount otherwise, the same key
        // rebuildPlanEntry balances against.
        BigDecimal sumpricetax = (BigDecimal) this.getModel().getValue(getAmountKey());
        int count = this.getModel().getEntryRowCount("planentity");
        BigDecimal pricetax = BigDecimal.ZERO;

        Object source = args.getSource();


        // The verb inserted into the error message defaults to submit and is switched to save only
        // for Save.
        String operte = ResManager.loadKDString("提交", "ArApPlanPlugin_0",
                "fi-arapcommon", new Object[0]);
        if (source instanceof Save) {
            operte = ResManager.loadKDString("保存", "ArApPlanPlugin_1",
                    "fi-arapcommon", new Object[0]);
        }

        for (int i = 0; i < count; i++) {
            pricetax = pricetax.add((BigDecimal) this.getModel().getValue("planpricetax", i));
        }
        // compareTo ignores scale, so 100.0 and 100.00 count as equal.
        if (sumpricetax.compareTo(pricetax) != 0) {
            if ("ap_finapbill".equals(this.getModel().getDataEntityType().toString())) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString(
                                "付款计划的“应付金额”合计与整单“应付金额”一致才能%s，请修改后重试。",
                                "ArApPlanPlugin_2", "fi-arapcommon", new Object[0]),
                                operte));
            } else {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString(
                                "收款计划的“应收金额”合计与整单“应收金额”一致才能%s，请修改后重试。",
                                "ArApPlanPlugin_3", "fi-arapcommon", new Object[0]),
                                operte));
            }
            // The operation is cancelled and reCalcPlanAmt is skipped; it runs only after the
            // totals match.
            args.setCancel(true);
            return;
        }
        reCalcPlanAmt();
    }

    public void reCalcPlanAmt() {
        // 只在单据状态为A时重算最后一行
        String billstatus = (String) getModel().getValue("billstatus");
        if (!"A".equals(billstatus)) {
            return;
        }
        int planentityRowCount = getModel().getEntryRowCount("planentity");
        // A single-row plan is not adjusted here.
        if (planentityRowCount > 1) {
            BigDecimal headPricetax = (BigDecimal) getModel().getValue(getAmountKey());
            BigDecimal headPricetaxloc = (BigDecimal) getModel().getValue(getAmountLocKey());
            BigDecimal planPricetax = BigDecimal.ZERO;
            BigDecimal planPricetaxloc = BigDecimal.ZERO;
            int endRowNumber = planentityRowCount - 1;
            for (int i = 0; i < endRowNumber; i++) {
                planPricetax = planPricetax.add((BigDecimal) getModel().getValue("planpricetax", i));
                planPricetaxloc = planPricetaxloc.add((BigDecimal) getModel().getValue("planpricetaxloc", i));
            }
            // The last row takes header minus the sum of the other rows, for both original and
            // local amounts. Example: local header 710.00 with earlier rows 236.67 and 236.67
            // leaves 236.66 for the last row.
            BigDecimal endRowPlanPricetax = headPricetax.subtract(planPricetax);
            BigDecimal endRowPlanPricetaxloc = headPricetaxloc.subtract(planPricetaxloc);
            getModel().setValue("planpricetax", endRowPlanPricetax, endRowNumber);
            getModel().setValue("planpricetaxloc", endRowPlanPricetaxloc, endRowNumber);
            getModel().setValue("unplanlockamt", endRowPlanPricetax, endRowNumber);
            getModel().setValue("unplansettleamt", endRowPlanPricetax, endRowNumber);
            getModel().setValue("unplansettlelocamt", endRowPlanPricetaxloc, endRowNumber);
        }
    }


    private String getAmountLocKey() {
        // Entity names containing "ar_" use "reclocalamt"; every other entity falls back to
        // "pricetaxtotalbase".
        String Entityname = this.getModel().getDataEntity().getDataEntityType().toString();
        if (Entityname.contains("ar_")) {
            return "reclocalamt";
        }
        return "pricetaxtotalbase";
    }



    /**
     * 当前行计划原币金额修改后 修改对应的本位币
     */
    private void entryAmtChanged(BigDecimal newValue, int currententry) {
        IDataModel m = getModel();
        BigDecimal exchangeRate = (BigDecimal) m.getValue("exchangerate");
        // A missing rate converts as zero.
        exchangeRate = exchangeRate == null ? BigDecimal.ZERO : exchangeRate;
        // 汇率是直接标价法是 0  间接标价法是 1
        String quotation = "0";
        if (m.getProperty("quotation") != null) {
            quotation = (String) m.getValue("quotation");
        }

        //如果汇率为间接标价时汇率是0的情况，需要把汇率重置为直接标价
        if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            // With the rate at zero, switching to multiplication avoids dividing by zero and
            // yields a local amount of zero.
            quotation = "0";
        }


        int localPrecision = 2;
        DynamicObject baseCurrency = (DynamicObject) m.getValue("basecurrency");
        if (baseCurrency != null) {
            localPrecision = baseCurrency.getInt("amtprecision");
        }
        BigDecimal localamount = null;
        // A null new value converts as zero, but the raw, possibly null, value is still written to
        // the unsettled and lock amounts below.
        BigDecimal amount = newValue == null ? BigDecimal.ZERO : newValue;
        if ("1".equals(quotation)) {
            localamount = amount.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
        } else {
            localamount = amount.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
        }

        //设置本位币
        m.setValue("planpricetaxloc", localamount, currententry);
        //待结算本位币
        m.setValue("unplansettlelocamt", localamount, currententry);
        //待结算原币
        m.setValue("unplansettleamt", newValue, currententry);

        //待锁定金额
        m.setValue("unplanlockamt", newValue, currententry);


    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        // Only rows added to the plan entry get defaults; other entries are ignored.
        if ("planentity".equals(entryProp.getName())) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity row : rowDataEntities) {
                createPlanRow(row.getRowIndex());
            }
        }
    }

    private void createPlanRow(int i) {
        Date dutedate = (Date) this.getModel().getValue("duedate");
        Date bizdate = (Date) this.getModel().getValue("bizdate");
        //计划到期时间
        if (this.getModel().getValue("planduedate", i) == null) {
            this.getModel().setValue("planduedate", dutedate, i);
        }

        Object settlementType = this.getModel().getValue("settlementtype");
        if (settlementType != null) {
            DynamicObject settlementTypeObj = (DynamicObject) settlementType;
            settlementType = settlementTypeObj.getPkValue();
        }
        // Unlike rebuildPlanEntry, this writes the header settlement type's primary key, or null
        // when there is none, even over an existing value.
        this.getModel().setValue("plansettletype", settlementType, i);

        // 处理计划表收款计划日期界面初始化的问题
        DateEdit plandutedate = (DateEdit) this.getView().getControl("planduedate");
        // The picker cap is set only when both header dates are present, even though only the due
        // date is used.
        if (dutedate != null && bizdate != null) {
            plandutedate.setMaxDate(DateUtils.getDataFormat(dutedate, true));
        }

    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IBillModel model = (IBillModel) this.getModel();

        int count = model.getEntryRowCount("planentity");

        String quotation = "0";
        if (model.getProperty("quotation") != null) {
            quotation = (String) model.getValue("quotation");
        }
        // The rate comes from FormServiceHelper rather than the exchangerate field. An empty rate
        // shows an error and leaves the copied rows untouched.
        BigDecimal exchangerate = FormServiceHelper.getExchangeRate(model);
        if (EmptyUtils.isEmpty(exchangerate)) {
            this.getView().showErrorNotification(ResManager.loadKDString("该币种汇率为空。", "ArApPlanPlugin_4",
                    "fi-arapcommon", new Object[0]));
            return;
        }
        DynamicObject baseCurrency = (DynamicObject) model.getValue("basecurrency");
        int localPrecision = baseCurrency.getInt("amtprecision");
        for (int i = 0; i < count; i++) {
            BigDecimal entryTotalPriceTax = (BigDecimal) model.getValue("planpricetax", i);
            BigDecimal planpricetaxloc = null;
            if ("0".equals(quotation)) {
                // Uses the same quotation rule as setEntryBase. The result is written as the
                // unsettled local amount only.
                planpricetaxloc = entryTotalPriceTax.multiply(exchangerate).setScale(localPrecision, RoundingMode.HALF_UP);
            } else {
                planpricetaxloc = entryTotalPriceTax.divide(exchangerate, localPrecision, RoundingMode.HALF_UP);
            }
            // 待结算本位币
            model.setValue("unplansettlelocamt", planpricetaxloc, i);
            // 待结算原币
            model.setValue("unplansettleamt", entryTotalPriceTax, i);

            // 待锁定金额
            model.setValue("unplanlockamt", entryTotalPriceTax, i);

            // 处理计划收/付款日期
            model.setValue("planduedate", new Date(), i);
        }
        this.duedateChanged((Date) this.getModel().getValue("bizdate"));
    }


    protected boolean isBotpNew() {
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // Both conditions must hold: a source bill type is set and the form has no primary key
        // yet.
        return this.isBotpCreate() && ObjectUtils.isEmpty(billShowParameter.getPkId());
    }

    protected boolean isBotpCreate() {
        // A non-empty sourcebilltype marks a bill created from another bill.
        String sourceBillType = (String) this.getModel().getValue("sourcebilltype");
        return !ObjectUtils.isEmpty(sourceBillType);
    }
}
