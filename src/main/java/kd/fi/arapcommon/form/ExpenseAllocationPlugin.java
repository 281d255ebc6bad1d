/*
 * Recalculates the expense allocation entries of a bill form when their inputs change, unless the
 * bill status service says the bill can no longer be changed. Allocation switches, row amounts or
 * percentages, and header amount, rate or tax fields each start a different recalculation, and the
 * local-currency detail is refreshed after all of them. The autobalance toolbar item first checks
 * that percentages total 100 or that amounts total the header amount, and only then hands the
 * model to AllocationUtils. isAutoBalance carries that check's result and also makes the next
 * whole-bill recalculation a no-op. Rows added under whole-bill allocation get a default
 * percentage or amount.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.arapcommon.service.BillStatusCtrlService;
import kd.fi.arapcommon.util.AllocationUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * @Description 费用分配插件
 */
public class ExpenseAllocationPlugin extends ArApBaseAllocationPlugin {

    /**
     * Set by an autobalance click and cleared by a failed check or by the first
     * calculateWholeRowEntry call that sees it, which then skips its recalculation.
     */
    private boolean isAutoBalance = false;
    private BillStatusCtrlService billStatusCtrlService = new BillStatusCtrlService();

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is read, so a batch change is handled by its first new
        // value.
        Object newValue = e.getChangeSet()[0].getNewValue();

        String billStatus = (String) getModel().getValue("billstatus");
        // Returning here also skips super.propertyChanged, so the base class sees no change on a
        // locked bill.
        if(!billStatusCtrlService.isCanChange(billStatus)){
            return;
        }

        switch (propertyName) {
            case "isexpensealloc":  // 启用费用分配
                // Going through String.valueOf accepts both a Boolean and the text "true"; a null
                // value becomes "null" and reads as false.
                boolean allocSwitch = Boolean.parseBoolean(String.valueOf(newValue));
                if(allocSwitch){
                    calculateDefaultRow();
                }else{
                    clearExpenseAlloc();
                }
                break;
            case "iswholealloc":    // 整单分配
                boolean wholeAllocSwitch = Boolean.parseBoolean(String.valueOf(newValue));
                // The default row is recalculated whether the switch turns on or off; only the
                // cleanup that follows differs.
                calculateDefaultRow();
                if(wholeAllocSwitch){
                    clearExpenseAllocDetail();
                }else{
                    clearExpenseAlloc();
                }
                break;
            case "a_allocationamt":   // 分配金额
            case "a_allocationper":   // 分配比例
                // 重新计算整单分配
                calculateWholeRowEntry();
                break;
            case "amount":  // 表头金额(不含税)
            case "pricetaxtotal":   // 表头金额(含税)
            case "exchangerate":    // 汇率
            case "isintax":         // 含税标记
                // 重新计算分摊明细
                calculateAllocationDetail();
                break;
            default:
                break;
        }

        // 重新计算分摊明细(本位币)
        calculateAllocationLocDetail();

        super.propertyChanged(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks are listened to on this toolbar only, so autobalance and deleteallocentry
        // must live on it.
        String[] toolBarApIds = {"advcontoolbarap3"};
        this.addItemClickListeners(toolBarApIds);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if("autobalance".equals(key)){    // 自动调平
            this.isAutoBalance = true;

            IDataModel model = this.getModel();

            // 校验
            checkAutoBalance(model);
            // checkAutoBalance sets the flag back to false when the totals don't match, and it has
            // already shown the reason.
            if(!this.isAutoBalance){
                return;
            }

            AllocationUtils.calculateAndSetAllocDifference(model);

        }else if("deleteallocentry".equals(key)){
            // Rows are already gone at this point, so the local-currency detail is rebuilt from
            // the remaining rows.
            calculateAllocationLocDetail();
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {

        super.afterAddRow(e);

        String entryName = e.getEntryProp().getName();
        if("allocationentry".equals(entryName)){
            // 设置分配比例、分配金额
            checkAndSetAddRow(entryName, e.getRowDataEntities().length);

            // The cached model is refreshed after the defaults are written to the new rows.
            this.getModel().updateCache();
        }
    }

    // 校验自动调平
    private void checkAutoBalance(IDataModel model) {
        // Values are compared with compareTo, which ignores scale, so 100.00 counts as 100; empty
        // cells are skipped. Percentages 30, 50 and 20 pass, while 30 and 50 fail with a tip and
        // no balancing.
        boolean isInTax = isInTax();
        // 是否依照分配比例
        boolean allocByPer = (Boolean)model.getValue("allocatebyper");
        // 费用分摊分录行数
        int entryRowCount = this.getModel().getEntryRowCount("allocationentry");

        if(allocByPer){
            // 分配比例之和
            BigDecimal alloCationPer = BigDecimal.ZERO;
            for(int i=0;i<entryRowCount;i++){
                Object alloCationPerVal = this.getModel().getValue("a_allocationper", i);
                if(EmptyUtils.isEmpty(alloCationPerVal)){
                    continue;
                }
                alloCationPer = alloCationPer.add((BigDecimal)alloCationPerVal);
            }

            if(alloCationPer.compareTo(BigDecimal.valueOf(100L))!=0){
                this.getView().showTipNotification(ResManager.loadKDString("分配比例之和需等于100，才可自动调平分配金额。", "ExpenseAllocationPlugin_0", "fi-arapcommon", new Object[0]));
                this.isAutoBalance = false;
                return;
            }
        }else{
            // 表头金额
            BigDecimal headAmt = isInTax ? (BigDecimal)model.getValue("pricetaxtotal") : (BigDecimal)model.getValue("amount");
            // 分配金额之和
            BigDecimal allocationamt = BigDecimal.ZERO;
            for(int i=0;i<entryRowCount;i++){
                Object alloCationAmtVal = this.getModel().getValue("a_allocationamt", i);
                if(EmptyUtils.isEmpty(alloCationAmtVal)){
                    continue;
                }
                allocationamt = allocationamt.add((BigDecimal)alloCationAmtVal);
            }

            if(allocationamt.compareTo(headAmt)!=0){
                if(isInTax){
                    this.getView().showTipNotification(ResManager.loadKDString("分配金额之和需等于表头应付金额，才可自动调平分配比例。", "ExpenseAllocationPlugin_1", "fi-arapcommon", new Object[0]));
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("分配金额之和需等于表头金额，才可自动调平分配比例。", "ExpenseAllocationPlugin_2", "fi-arapcommon", new Object[0]));
                }
                this.isAutoBalance = false;
                return;
            }
        }
    }

    // 计算整单分录（整单）
    private void calculateWholeRowEntry() {
        // While an autobalance is pending, this call only clears the flag; otherwise the whole
        // bill is recalculated by percentage or by amount against the header total.
        boolean allocationByPercent = isAllocationByPercent();
        boolean isInTax = isInTax();
        BigDecimal headAmount = isInTax ? (BigDecimal)this.getModel().getValue("pricetaxtotal") : (BigDecimal)this.getModel().getValue("amount");
        if(isAutoBalance){
            isAutoBalance = false;
        }else if(allocationByPercent){
            calculateByAllocationPercent(headAmount,true);
        }else{
            calculateByAllocationAmt(headAmount, true);
        }
    }

    // 新增行时，校验并设置分配比例与分配金额
    private void checkAndSetAddRow(String entryName, int newRowCount) {
        // afterAddRow calls this only for allocationentry, but the detail entry name is accepted
        // too.
        if(!Arrays.asList(new String[]{"allocationentry", "detailallocentry"}).contains(entryName)){
            return;
        }

        boolean wholeAlloc = (Boolean)this.getModel().getValue("iswholealloc");
        if(!wholeAlloc){
            // 非整单分配不设置分配比例与分配金额
            return;
        }

        int rowCount = this.getModel().getEntryRowCount("allocationentry");
        // 分录为空时不处理
        if(rowCount == 0){
            return;
        }

        // New rows are assumed to sit at the end: with 5 rows and 2 added, indices 4 and then 3
        // become the current row in turn before their values are set.
        for(int i=1;i<= newRowCount; i++){
            this.getModel().setEntryCurrentRowIndex("allocationentry", rowCount-i);
            // 设置分配比例与分配金额
            boolean allocByPer = isAllocationByPercent();
            boolean isInTax = isInTax();
            BigDecimal headAmount = isInTax ? (BigDecimal)this.getModel().getValue("pricetaxtotal") : (BigDecimal)this.getModel().getValue("amount");
            if(allocByPer){
                calculateByAllocationPercent(headAmount,true);
            }else{
                // 按照分配金额分摊，若分配金额不大于0，默认填入表头金额
                BigDecimal rowAmt = (BigDecimal)this.getModel().getValue("a_allocationamt", rowCount-i);
                // An existing positive amount is kept; zero or negative is replaced by the whole
                // header amount.
                if(rowAmt.compareTo(BigDecimal.ZERO)<=0){
                    this.getModel().setValue("a_allocationamt",headAmount,rowCount-i);
                }
            }
        }
    }

    // 清空费用分配数据
    private void clearExpenseAlloc() {
        // Every allocation row is removed and allocation by percentage becomes the default again.
        int[] rowArray = getRowByte("allocationentry");
        this.getModel().deleteEntryRows("allocationentry",rowArray);
        this.getModel().setValue("allocatebyper",true);
    }

    /**
     * The detail entry name comes from the bill's entity name; each detail row is made current in
     * turn, and every detailallocentry row counted at that point is deleted.
     */
    private void clearExpenseAllocDetail() {
        String entityName = this.getModel().getDataEntityType().getName();
        String detailEntryName = AllocationUtils.getBillDetailPropertyName(entityName);
        int detailRowCount = this.getModel().getEntryRowCount(detailEntryName);
        for(int i=0;i<detailRowCount;i++){
            this.getModel().setEntryCurrentRowIndex(detailEntryName, i);
            int[] rowArray = getRowByte("detailallocentry");
            this.getModel().deleteEntryRows("detailallocentry" , rowArray);
        }
    }

    /**
     * Returns the indices 0 to n-1 of every row in the entry, or an empty array when it has none.
     */
    private int[] getRowByte(String propertyName) {
        int rowCount = this.getModel().getEntryRowCount(propertyName);
        int[] rowArray = new int[rowCount];
        for(int i=0;i<rowCount;i++){
            rowArray[i] = i;
        }
        return rowArray;
    }

    /**
     * With an empty body, the base class gets no handling for this event or for closedCallBack
     * below.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

}
