/*
 * Keeps a receivable or payable bill's plan entry (planentity) consistent with its header while
 * the form is edited. Header changes to amount, payment condition or business date regenerate the
 * plan rows through FinPlanRowService. The entry is then resized to match, amounts and due dates
 * are written back, and the header due date moves to the latest plan date. Edits to a row amount
 * or to the exchange rate recompute the local-currency and unplanned amounts, and the header due
 * date caps the plan due-date picker. Before Save, Submit or SubmitAndNew the plan total must
 * equal the header amount, after which the last row takes up any leftover local difference;
 * deleting the only remaining plan row is refused.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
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
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 收付款计划编辑界面
 */
public class ArApBillPlanEdit extends AbstractBillPlugIn {

    /**
     * 绑定监听事件
     * 
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Applies the cap once the loaded data is bound, so an opened bill limits plan dates
        // before any edit happens.
        setPlanDuedateRange();
    }

    /**
     * 按单据到期日设置计划行到期日的最大可选日期
     */
    private void setPlanDuedateRange() {
        DateEdit plandutedate = (DateEdit)getView().getControl("planduedate");
        Date maxDate = (Date)getModel().getValue("duedate");
        if(maxDate != null) {
            // With no header due date the picker keeps whatever maximum it already had.
            plandutedate.setMaxDate(maxDate);
        }
    }

    /**
     * 值改变事件
     * 
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet(); // 变更集合
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // Row index of the changed cell; for header fields it is not used, only planpricetax reads
        // it.
        int currentindex = changeData[0].getRowIndex();
        // Reference comparison: returns early only when both values are the same object, including
        // both null.
        if(newValue == oldValue)
            return;
        switch(key) {
            case "planpricetax": // 价税合计
                entryAmtChanged((BigDecimal)newValue, currentindex);
                break;
            case "pricetaxtotal": // 整单价税合计
            case "recamount":
                changedByCond(); // 按条件重新生成收付计划行
                break;
            case "paycond":
            case "bizdate":
                changedByCond();
                break;
            case "duedate":
                setPlanDuedateRange();
                if(newValue == null) {
                    // A cleared due date falls back to the business date instead of staying empty.
                    getModel().setValue("duedate", getModel().getValue("bizdate"));
                } else {
                    duedateChanged((Date)newValue);
                }
                break;
            case "exchangerate":
                exchangeRateChanged();
                break;
            default:
                break;
        }
    }

    /**
     * 汇率改变后
     */
    private void exchangeRateChanged() {
        calculateLocalAmount();
    }

    /**
     * 计算本币价税合计
     */
    private void calculateLocalAmount() {
        IDataModel m = getModel();
        // A single plan row first takes every amount straight from the header, because one row
        // must carry the whole bill.
        int count = m.getEntryRowCount("planentity");
        if(count == 1) {
            // Only the entity named exactly "ap_finapbill" reads the pricetaxtotal fields; every
            // other entity reads the receivable fields recamount, reclocalamt and the unsettled
            // amounts.
            if("ap_finapbill".equals(m.getDataEntityType().getName())) {
                m.setValue("planpricetax", m.getValue("pricetaxtotal"), 0);
                m.setValue("planpricetaxloc", m.getValue("pricetaxtotalbase"), 0);
                m.setValue("unplanlockamt", m.getValue("pricetaxtotal"), 0);
                m.setValue("unplansettleamt", m.getValue("pricetaxtotal"), 0);
                m.setValue("unplansettlelocamt", m.getValue("pricetaxtotalbase"), 0);
            } else {
                m.setValue("planpricetax", m.getValue("recamount"), 0);
                m.setValue("planpricetaxloc", m.getValue("reclocalamt"), 0);
                m.setValue("unplanlockamt", m.getValue("recamount"), 0);
                m.setValue("unplansettleamt", m.getValue("unsettleamount"), 0);
                m.setValue("unplansettlelocamt", m.getValue("unsettlelocalamt"), 0);
            }
        }

        BigDecimal exchangeRate = (BigDecimal)m.getValue("exchangerate");
        // Every row's three local fields are rebuilt as amount × exchange rate, e.g. planpricetax
        // 200 at rate 6.5 gives planpricetaxloc 1300.
        for(int rowIndex = count - 1; rowIndex >= 0; rowIndex--) {
            setEntryBase("planpricetax", "planpricetaxloc", rowIndex, exchangeRate);
            setEntryBase("unplansettleamt", "unplansettlelocamt", rowIndex, exchangeRate);
            setEntryBase("plansettledamt", "plansettledlocamt", rowIndex, exchangeRate);
        }
    }

    private void setEntryBase(String fieldName, String localFieldName, int rowIndex, BigDecimal exchangeRate) {
        IDataModel model = getModel();
        // 获取金额
        BigDecimal amount = (BigDecimal)model.getValue(fieldName, rowIndex);
        // An empty amount counts as zero, so the local field becomes zero rather than being left
        // stale.
        amount = amount == null ? BigDecimal.ZERO : amount;
        // 计算本币金额
        BigDecimal localAmount = amount.multiply(exchangeRate);
        // 设置本币金额值
        model.setValue(localFieldName, localAmount, rowIndex);
    }

    /**
     * 按条件重新生成收付计划行
     */
    private void changedByCond() {
        Boolean isWrittenOff = (Boolean)getModel().getValue("iswrittenoff");
        // Plan rows of a written-off bill are never regenerated.
        if(isWrittenOff)
            return;
        List<PlanRow> planRows = calculatePlanRow();
        int currentRowCount = getModel().getEntryRowCount("planentity");
        // Adds or removes rows only at the end so that existing rows keep their index, e.g. 5 rows
        // and 3 plans deletes indexes 4 and 3, while 2 rows and 3 plans appends one row.
        int diffRowCount = planRows.size() - currentRowCount;
        if(diffRowCount > 0) {
            getModel().batchCreateNewEntryRow("planentity",diffRowCount);
        } else if(diffRowCount < 0) {
            int[] deleteRowIndexs = new int[Math.abs(diffRowCount)];
            for(int i = 0; i < Math.abs(diffRowCount); i++)
                deleteRowIndexs[i] = currentRowCount - i - 1;
            getModel().deleteEntryRows("planentity",deleteRowIndexs);
        }
        // Runs only after the resize, because it writes to row i for every plan index and needs
        // exactly planRows.size() rows.
        updateByPlanList(planRows);
    }

    private void updateByPlanList(List<PlanRow> planRows) {
        IDataModel model = getModel();
        Date planMaxDuedate = null;
        Object settlementType = model.getValue("settlementtype");
        if(settlementType instanceof DynamicObject) {
            DynamicObject settlementTypeObj = (DynamicObject)settlementType;
            // The header value is a base-data object while the row field is set from its primary
            // key.
            settlementType = settlementTypeObj.getPkValue();
        }
        BigDecimal amt = BigDecimal.ZERO;
        // Defaults to two decimals when the bill has no currency.
        int amtprecision = 2;
        DynamicObject currency = (DynamicObject)getModel().getValue("currency");
        if(!ObjectUtils.isEmpty(currency)) {
            amtprecision = currency.getInt("amtprecision");
        }
        for(int i = 0;i < planRows.size();i++) {
            PlanRow planRow = planRows.get(i);
            Date palnDuedate = planRow.getDueDate();
            BigDecimal planAmt = planRow.getPlanAmt();
            // Rounds each plan amount to the currency precision (rounding mode 4 is ROUND_HALF_UP)
            // and keeps a running total used to balance the last row.
            amt = amt.add(planAmt.setScale(amtprecision,4));
            // 最后一条计划行金额需要特殊处理一下
            if(i == planRows.size() - 1) {
                BigDecimal pricetaxtotal = (BigDecimal)getModel().getValue(getAmountKey());
                // The last row takes up the rounding difference, e.g. plans 33.33, 33.33, 33.33
                // against a header of 100 sum to 99.99, so the last row becomes 33.34.
                if(amt.compareTo(pricetaxtotal) > 0) {
                    BigDecimal price = amt.subtract(pricetaxtotal);
                    planAmt = planAmt.subtract(price);
                } else if(amt.compareTo(pricetaxtotal) < 0) {
                    BigDecimal price = pricetaxtotal.subtract(amt);
                    planAmt = planAmt.add(price);
                }
            }
            getModel().setValue("planpricetax",planAmt,i);
            getModel().setValue("unplanlockamt",planAmt,i);
            getModel().setValue("unplansettleamt",planAmt,i);
            getModel().setValue("planduedate",palnDuedate,i);
            // An existing row settlement type is kept, and only empty rows get the header one.
            if(EmptyUtils.isEmpty(getModel().getValue("plansettletype",i))) {
                getModel().setValue("plansettletype",settlementType,i);
            }
            // 寻找最大的计划到期日
            if(planMaxDuedate == null) {
                planMaxDuedate = palnDuedate;
            } else if(palnDuedate != null) {
                planMaxDuedate = palnDuedate.after(planMaxDuedate) ? palnDuedate : planMaxDuedate;
            }
        }
        // 重设单据到期日
        if(planMaxDuedate != null) {
            // The header due date follows the latest plan date; this change comes back through
            // propertyChanged as a duedate change.
            model.setValue("duedate",planMaxDuedate);
        }
    }

    /**
     * 生成收付计划行信息
     * 
     * @return
     */
    protected List<PlanRow> calculatePlanRow() {
        FinPlanRowService planRowService = BeanFactory.getBean(FinPlanRowService.class);
        // Plan rows are computed from the whole current bill entity, so header values must be set
        // before this is called.
        return planRowService.calculatePlanRows(getModel().getDataEntity());
    }

    private void entryAmtChanged(BigDecimal newValue, int currententry) {

        BigDecimal exchangeRate = (BigDecimal)getModel().getValue("exchangerate");
        exchangeRate = exchangeRate == null ? BigDecimal.ZERO : exchangeRate;
        BigDecimal localamount = null;

        // An empty amount or exchange rate counts as zero.
        localamount = (newValue == null ? BigDecimal.ZERO : newValue).multiply(exchangeRate);

        getModel().setValue("planpricetaxloc", localamount, currententry);
        getModel().setValue("unplansettlelocamt", localamount, currententry);
        getModel().setValue("unplansettleamt", newValue, currententry);
        getModel().setValue("unplanlockamt", newValue, currententry);
    }

    /**
     * 获取表中价税合计字段
     * 
     * @return
     */
    private String getAmountKey() {
        if(isAp()) {
            return "pricetaxtotal";
        }
        return "recamount";
    }

    /**
     * 是否为AP
     * 
     * @return
     */
    private boolean isAp() {
        String entityName = getModel().getDataEntity().getDataEntityType().getName();
        // Any entity name containing "ap_" counts as payable and uses pricetaxtotal; all others
        // use recamount.
        return entityName.contains("ap_");
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        // Only rows added to the plan entry receive defaults.
        if("planentity".equals(entryProp.getName())) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for(RowDataEntity row : rowDataEntities) {
                createPlanRow(row.getRowIndex());
            }
        }
    }

    /**
     * 创建计划行
     * 
     * @param i
     */
    private void createPlanRow(int i) {
        Date dutedate = (Date)getModel().getValue("duedate");
        Date bizdate = (Date)getModel().getValue("bizdate");
        // An empty row due date defaults to the header due date, and a value already set is kept.
        if(getModel().getValue("planduedate", i) == null) {
            getModel().setValue("planduedate", dutedate, i);
        }
        Object settlementType = getModel().getValue("settlementtype"); // 单据上结算方式
        // A header settlement type is replaced by its primary key; when it is absent the row field
        // is set to null, so the header always overrides the row here.
        if(settlementType != null) {
            DynamicObject settlementTypeObj = (DynamicObject)settlementType;
            settlementType = settlementTypeObj.getPkValue();
        }
        getModel().setValue("plansettletype", settlementType, i);

        DateEdit plandutedate = (DateEdit)getView().getControl("planduedate");
        // The picker cap is only reset when both header dates are present.
        if(dutedate != null && bizdate != null) {
            plandutedate.setMaxDate(DateUtils.getDataFormat(dutedate, true));
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IBillModel model = (IBillModel)getModel();
        BigDecimal exchangerate = (BigDecimal)model.getValue("exchangerate");
        int count = model.getEntryRowCount("planentity");
        // Copied rows restart with nothing settled: unplanned amounts equal the plan amount, local
        // = amount × rate, and each due date becomes the current date.
        for(int i = 0; i < count; i++) {

            BigDecimal entryTotalPriceTax = (BigDecimal)model.getValue("planpricetax", i);

            model.setValue("unplansettlelocamt", entryTotalPriceTax.multiply(exchangerate), i);
            model.setValue("unplansettleamt", entryTotalPriceTax, i);
            model.setValue("unplanlockamt", entryTotalPriceTax, i);

            model.setValue("planduedate", new Date(), i);

        }
        // Re-applies the plan due-date cap from the copied header due date.
        duedateChanged((Date)getModel().getValue("bizdate"));
    }

    /**
     * 编辑单据到期日后，更新计划行到期日的可选范围
     * 
     * @param duedate
     */
    private void duedateChanged(Date duedate) {
        // Reads the header due date from the model again rather than the passed date, so the model
        // must already hold the new value.
        setPlanDuedateRange();
    }

    /**
     * 处理单据操作事件
     * 
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // 校验应收/应付金额与付款计划金额是否相等
        if(source instanceof Save || source instanceof Submit || source instanceof SubmitAndNew) {
            // Amounts are checked only for save and submit operations; other operations pass
            // through.
            checkAmount(args);
        }
        // 控制最后一行不可删除
        if(source instanceof DeleteEntry && Objects.equals("deleteplanentry", ((DeleteEntry)source).getOperateKey())) {
            int planRowCount = getModel().getEntryRowCount("planentity");
            // Cancels the plan-row delete when exactly one row remains, so the entry is never
            // emptied by this operation.
            args.setCancel(planRowCount == 1);
        }
    }

    private void checkAmount(BeforeDoOperationEventArgs args) {
        BigDecimal sumpricetax = (BigDecimal)getModel().getValue(getAmountKey());
        int count = getModel().getEntryRowCount("planentity");
        BigDecimal pricetax = BigDecimal.ZERO;
        String operte = null;
        Object source = args.getSource();
        // The message names "submit" for Submit and SubmitAndNew and "save" for Save.
        operte = ResManager.loadKDString("提交", "ArApBillPlanEdit_0", "fi-arapcommon");
        if(source instanceof Save) {
            operte = ResManager.loadKDString("保存", "ArApBillPlanEdit_1", "fi-arapcommon");
        }
        for(int i = 0; i < count; i++) {
            pricetax = pricetax.add((BigDecimal)getModel().getValue("planpricetax", i));
        }
        // compareTo ignores scale, so 100 and 100.00 count as equal.
        if(sumpricetax.compareTo(pricetax) != 0) {
            if("ap_finapbill".equals(getModel().getDataEntityType().getName())) {
                getView().showErrorNotification(
                    String.format(ResManager.loadKDString("付款计划中“应付金额”合计与整单“应付金额”一致才能%s，请修改后重试。", "ArApBillPlanEdit_2", "fi-arapcommon"), operte));
            } else {
                getView().showErrorNotification(
                    String.format(ResManager.loadKDString("收款计划中“应收金额”合计与整单“应收金额”一致才能执行“%s”操作，请修改后重试。", "ArApBillPlanEdit_3", "fi-arapcommon"), operte));
            }
            // A cancelled operation does not reach reCalcPlanAmt, so the rows stay as the user
            // left them.
            args.setCancel(true);
        } else {
            // 合计和单据上相等，则再次确认单据最后一条计划行的金额
            reCalcPlanAmt();
        }
    }

    /**
     * 收付计划金额/本位币金额特殊处理
     */
    public void reCalcPlanAmt() {
        String billstatus = (String)getModel().getValue("billstatus");
        // 只有创建态才处理
        if(!"A".equals(billstatus))
            return;
        int planentityRowCount = getModel().getEntryRowCount("planentity");
        // One row needs no balancing; with several, the last row becomes the header total minus
        // all other rows.
        if(planentityRowCount > 1) {
            BigDecimal headPricetax = (BigDecimal)getModel().getValue(getAmountKey());
            BigDecimal headPricetaxloc = (BigDecimal)getModel().getValue(getAmountLocKey());
            BigDecimal planPricetax = BigDecimal.ZERO;
            BigDecimal planPricetaxloc = BigDecimal.ZERO;
            int endRowNumber = planentityRowCount - 1;
            // 计算计划行最后一行除外的计划金额
            for(int i = 0; i < endRowNumber; i++) {
                planPricetax = planPricetax.add((BigDecimal)getModel().getValue("planpricetax", i));
                planPricetaxloc = planPricetaxloc.add((BigDecimal)getModel().getValue("planpricetaxloc", i));
            }
            // 最后一行的计划金额
            BigDecimal endRowPlanPricetax = headPricetax.subtract(planPricetax);
            // Local amounts are balanced the same way, e.g. a header local total of 100.00 with
            // other rows 33.33 and 33.33 gives the last row 33.34, absorbing exchange-rate
            // rounding.
            BigDecimal endRowPlanPricetaxloc = headPricetaxloc.subtract(planPricetaxloc);

            getModel().setValue("planpricetax", endRowPlanPricetax, endRowNumber);
            getModel().setValue("planpricetaxloc", endRowPlanPricetaxloc, endRowNumber);
            // The unplanned lock and settle amounts are reset to the balanced last-row values.
            getModel().setValue("unplanlockamt", endRowPlanPricetax, endRowNumber);
            getModel().setValue("unplansettleamt", endRowPlanPricetax, endRowNumber);
            getModel().setValue("unplansettlelocamt", endRowPlanPricetaxloc, endRowNumber);
        }
    }

    /**
     * 获取表中应收/应付本位币金额字段名称
     * 
     * @return String
     */
    private String getAmountLocKey() {
        String Entityname = getModel().getDataEntity().getDataEntityType().getName();
        // Any entity name containing "ar_" uses the receivable local field; all others use
        // "pricetaxtotalbase".
        if(Entityname.contains("ar_")) {
            return "reclocalamt";
        } else {
            return "pricetaxtotalbase";
        }
    }
}
