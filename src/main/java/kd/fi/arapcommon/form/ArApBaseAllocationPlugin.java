/*
 * Expense allocation rows on a payable or receivable bill are built and recalculated here, either
 * as one whole-bill allocation entry or as allocations per detail row. Import runs in two steps:
 * an operation opens a modal import form, and its close callback checks every column before it
 * creates any row and fills the fields. The calculators work on the model's current entry row, so
 * callers set the current row index before calling them. Percent and amount are derived from each
 * other against a base amount. Local-currency amounts use the head exchange rate and quotation,
 * and rounding leftovers are pushed onto one row.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.arapcommon.util.AllocationUtils;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * Each calculation reads and writes the bound data model. Entry rows are found through the
 * current-row index or an explicit index, and field names for the whole and per-detail cases come
 * from AllocationUtils.
 */
public class ArApBaseAllocationPlugin extends AbstractBillPlugIn {

    /**
     * The four constants are keys in each imported row map, not model field names; the dotted ones
     * carry base-data numbers resolved with setItemValueByNumber.
     */
    private static final String IMPORT_EXPENSE_ITEM_NUMBER = "a_expenseitem.number";
    private static final String IMPORT_COSTCENTER_NUMBER = "a_costcenter.number";
    private static final String IMPORT_ALLOC_PER = "a_allocationper";
    private static final String IMPORT_ALLOC_AMT = "a_allocationamt";

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only the import operation is handled here; every other key falls through to the
        // superclass call below, which runs in all cases.
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if ("allocentryimport".equals(opKey)) {
            // The caller's entity type id is passed as BillFormId so the import form knows which
            // bill it is loading rows for.
            String entityNumber = this.getView().getFormShowParameter().getFormConfig().getEntityTypeId();
            final FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ap_allocentry_import");
            showParameter.setCustomParam("BillFormId", entityNumber);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id given here must match the check in closedCallBack, or the returned
            // rows are ignored.
            showParameter.setCloseCallBack(new CloseCallBack(this, "allocentryimport"));
            this.getView().showForm(showParameter);
        }
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Other close callbacks on this form share this method, so anything that is not the import
        // action returns early after the superclass has run.
        String opKey = closedCallBackEvent.getActionId();

        if (!"allocentryimport".equals(opKey)) {
            return;
        }

        if (EmptyUtils.isEmpty(closedCallBackEvent.getReturnData())) {
            return;
        }
        // The import form is expected to return a map whose "rowDatas" entry is a list of
        // column-to-value maps, one per row to create.
        final Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        final List<Map<String, Object>> importDatas = (List<Map<String, Object>>) returnData.get("rowDatas");

        // The mode and base are read once before any rows are added. Later per-row switches of
        // allocatebyper therefore do not change this value, and it is restored after each row.
        final boolean allocateByPer = this.isAllocationByPercent();
        final boolean isInTax = this.isInTax();

        // In-tax allocation is based on the price-tax total, otherwise on the net amount; isInTax
        // is only true for ap_finapbill.
        final BigDecimal headAmount = isInTax ? (BigDecimal) this.getModel().getValue("pricetaxtotal")
                : (BigDecimal) this.getModel().getValue("amount");

        EntityType allocEntryMeta = this.getModel().getDataEntityType().getAllEntities()
                .get("allocationentry");

        // The first pass only validates. Any unknown column throws before a single row is created,
        // so a bad file leaves the entry unchanged.
        for (final Map<String, Object> newRow : importDatas) {
            String[] columns = newRow.keySet().toArray(new String[0]);
            for (String column : columns) {
                // Columns handled explicitly in the second pass are skipped. The test is a
                // substring search on the joined list, so any name contained in that string counts
                // as handled.
                if (("a_expenseitem.number;a_expenseitem.name;a_costcenter.number;a_costcenter.name;a_allocationper;a_allocationamt;rowIndex;")
                        .indexOf(column) >= 0) {
                    continue;
                }
                String propertyName = column;
                // For a dotted column only the ".number" form is checked, against the part before
                // the first dot; for example "a_project.number" checks property a_project, and
                // "a_project.name" is skipped.
                if (column.indexOf('.') > 0) {
                    if (!column.endsWith(".number")) {
                        continue;
                    }
                    propertyName = column.substring(0, column.indexOf('.'));
                }
                DynamicProperty property = allocEntryMeta.getProperty(propertyName);
                if (property != null)
                    continue;
                throw new KDBizException(
                        ResManager.loadKDString("不存在的字段：%s。", "ArApBaseAllocationPlugin_0", "fi-arapcommon",
                                new Object[]{propertyName}));
            }
        }

        // The second pass builds one allocation row per imported map, in file order.
        for (final Map<String, Object> newRow : importDatas) {
            // The mode flag is reset on each row because the branches below may flip it for a
            // single row.
            this.getModel().setValue("allocatebyper", allocateByPer);
            final int rowIndex = this.getModel().createNewEntryRow("allocationentry");
            // The row is made current because calculateByAllocationPercent and
            // calculateByAllocationAmt work on the current row index.
            this.getModel().setEntryCurrentRowIndex("allocationentry", rowIndex);
            if (!EmptyUtils.isEmpty(newRow.get(IMPORT_EXPENSE_ITEM_NUMBER))) {
                this.getModel().setItemValueByNumber("a_expenseitem", newRow.get(IMPORT_EXPENSE_ITEM_NUMBER).toString(),
                        rowIndex);
            }
            if (!EmptyUtils.isEmpty(newRow.get(IMPORT_COSTCENTER_NUMBER))) {
                this.getModel().setItemValueByNumber("a_costcenter", newRow.get(IMPORT_COSTCENTER_NUMBER).toString(),
                        rowIndex);
            }
            // Each row may supply a percent or an amount. When the bill's mode value is missing
            // from a row, the other value is used and the mode flips for that row only, so its
            // missing field is derived from the one given.
            if (allocateByPer) {// 按百分比分摊
                if (EmptyUtils.isEmpty(newRow.get(IMPORT_ALLOC_PER))) {// 如果导入的数据是按金额分摊的
                    this.getModel().setValue("allocatebyper", Boolean.FALSE);
                    if (!EmptyUtils.isEmpty(newRow.get(IMPORT_ALLOC_AMT))) {
                        this.getModel().setValue("a_allocationamt", newRow.get(IMPORT_ALLOC_AMT), rowIndex);
                    }
                    // The row amount is turned into a percent against the head amount; a zero row
                    // amount first defaults to the full head amount.
                    this.calculateByAllocationAmt(headAmount, true);
                } else {
                    // 百分比这里的字段标识为a_allocationper
                    if (!EmptyUtils.isEmpty(newRow.get(IMPORT_ALLOC_PER))) {
                        this.getModel().setValue("a_allocationper", newRow.get(IMPORT_ALLOC_PER), rowIndex);
                    }
                    // 计算分摊金额
                    this.calculateByAllocationPercent(headAmount, true);
                }
            } else {// 按金额分摊
                // Amount mode with no imported amount: the row switches to percent mode, and the
                // amount is derived from the imported percent.
                if (EmptyUtils.isEmpty(newRow.get(IMPORT_ALLOC_AMT))) {// 如果导入的是按百分比分摊的
                    this.getModel().setValue("allocatebyper", Boolean.TRUE);
                    if (!EmptyUtils.isEmpty(newRow.get(IMPORT_ALLOC_PER))) {
                        this.getModel().setValue("a_allocationper", newRow.get(IMPORT_ALLOC_PER), rowIndex);
                    }
                    this.calculateByAllocationPercent(headAmount, true);
                } else {
                    if (!EmptyUtils.isEmpty(newRow.get(IMPORT_ALLOC_AMT))) {
                        this.getModel().setValue("a_allocationamt", newRow.get(IMPORT_ALLOC_AMT), rowIndex);
                    }
                    this.calculateByAllocationAmt(headAmount, true);
                }
            }
            // Extra columns are written after the allocation values, so they can overwrite fields
            // set by the calculation above if they name the same property.
            String[] columns = newRow.keySet().toArray(new String[0]);
            for (String column : columns) {
                if (("a_expenseitem.number;a_expenseitem.name;a_costcenter.number;a_costcenter.name;a_allocationper;a_allocationamt;rowIndex;")
                        .indexOf(column) >= 0) {
                    continue;
                }
                String propertyName = column;
                if (column.indexOf('.') > 0) {
                    if (!column.endsWith(".number")) {
                        continue;
                    }
                    propertyName = column.substring(0, column.indexOf('.'));
                }
                DynamicProperty property = allocEntryMeta.getProperty(propertyName);
                // Dotted columns (already limited to ".number") are resolved as base data by
                // number onto the property before the dot.
                if (column.indexOf('.') > 0) {
                    this.getModel().setItemValueByNumber(propertyName, newRow.get(column).toString(), rowIndex);
                } else if (property instanceof BooleanProp) {
                    Object value = newRow.get(column);
                    if (ResManager.loadKDString("是", "ArApBaseAllocationPlugin_1", "fi-arapcommon", new Object[0])
                            .equals(value)) {
                        value = Boolean.TRUE;
                        this.getModel().setValue(propertyName, value, rowIndex);
                    } else if (ResManager.loadKDString("否", "ArApBaseAllocationPlugin_2", "fi-arapcommon", new Object[0]).equals(value)) {
                        value = Boolean.FALSE;
                        this.getModel().setValue(propertyName, value, rowIndex);
                    }
                } else {
                    this.getModel().setValue(propertyName, newRow.get(column), rowIndex);
                }
            }
        }
        // Restores the bill's original mode after the per-row switches above.
        this.getModel().setValue("allocatebyper", allocateByPer);
    }

    /**
     * 计算分摊明细，分摊明细有：整单分摊，单行分摊
     */
    protected void calculateAllocationDetail() {
        // Runs only for expense-allocated bills; whole-bill mode recalculates the single
        // allocation entry, otherwise each detail row is handled against its own amount.
        IDataModel model = getModel();
        // The cast unboxes, so the field must hold a non-null Boolean.
        boolean expenseAlloc = (boolean) model.getValue("isexpensealloc");
        if (!expenseAlloc) {
            return;
        }
        boolean wholeAlloc = (boolean) model.getValue("iswholealloc");
        if (wholeAlloc) {
            this.calculateWholeAllocation();
            return;
        }

        String entityName = this.getModel().getDataEntityType().getName();
        String detailEntryName = AllocationUtils.getBillDetailPropertyName(entityName);

        int rowCount = this.getModel().getEntryRowCount(detailEntryName);
        for (int i = 0; i < rowCount; i++) {
            // Each detail row is made current so getDetailRowAmt and the per-detail calculators
            // read and write that row.
            this.getModel().setEntryCurrentRowIndex(detailEntryName, i);
            this.calculateDetailAllocation();
        }
    }

    /**
     * 整单分摊
     */
    protected void calculateWholeAllocation() {
        // Every row of the whole-bill entry is recomputed against the same head base. In percent
        // mode amounts are overwritten from percents; in amount mode percents are rebuilt from
        // amounts.
        boolean allocateByPer = this.isAllocationByPercent();
        boolean isInTax = this.isInTax();
        BigDecimal headAmount = isInTax ? (BigDecimal) this.getModel().getValue("pricetaxtotal")
                : (BigDecimal) this.getModel().getValue("amount");
        int rowCount = this.getModel().getEntryRowCount("allocationentry");
        for (int i = 0; i < rowCount; i++) {
            // 计算每一行
            this.getModel().setEntryCurrentRowIndex("allocationentry", i);
            if (allocateByPer) {
                // 按百分比分摊
                this.calculateByAllocationPercent(headAmount, true);
            } else {
                // 按金额分摊
                this.calculateByAllocationAmt(headAmount, true);
            }
        }
    }

    /**
     * 单行分摊
     */
    protected void calculateDetailAllocation() {
        // The base is the e_amount of the current detail row, and false selects the per-detail
        // allocation field names.
        boolean allocateByPer = this.isAllocationByPercent();
        BigDecimal detailAmt = this.getDetailRowAmt();
        if (allocateByPer) {
            this.calculateByAllocationPercent(detailAmt, false);
        } else {
            this.calculateByAllocationAmt(detailAmt, false);
        }
    }

    /**
     * 剩余分摊百分比
     */
    protected BigDecimal getRemainPercentAmt() {
        // Whole-bill mode sums the percents of allocationentry; otherwise it sums those of
        // detailallocentry.
        boolean wholeAlloc = (boolean) this.getModel().getValue("iswholealloc");
        if (wholeAlloc) {
            // 整单
            return this.getRemainPercentAmt("allocationentry", "a_allocationper");
        } else {
            // 单行
            return this.getRemainPercentAmt("detailallocentry", "a_detailallocationper");
        }
    }

    /**
     * 剩余分摊百分比：100 - 各行分摊百分比合计
     *
     * @param entryName    分录标识
     * @param propertyName 属性名称
     */
    protected BigDecimal getRemainPercentAmt(String entryName, String propertyName) {
        // Returns 100 minus the sum of row percents; for example rows of 30 and 45.5 give 24.5.
        // The result goes negative once the rows exceed 100, and each row's percent must be
        // non-null for the add.
        int rowCount = this.getModel().getEntryRowCount(entryName);
        BigDecimal totalPercent = BigDecimal.ZERO;
        for (int i = 0; i < rowCount; i++) {
            BigDecimal rowPercent = (BigDecimal) this.getModel().getValue(propertyName, i);
            totalPercent = totalPercent.add(rowPercent);
        }
        return BigDecimal.valueOf(100L).subtract(totalPercent);
    }

    /**
     * 默认分摊行，创建一条默认的分摊行，为头金额的100%行
     */
    protected void calculateDefaultRow() {
        IDataModel model = this.getModel();

        // Skips bills without expense allocation. Whole-bill mode bases the default row on the
        // head "amount"; otherwise there is one default row per detail line, based on that line's
        // e_amount.
        boolean expenseAlloc = (boolean) model.getValue("isexpensealloc");
        if (!expenseAlloc) {
            return;
        }
        boolean wholeAlloc = (boolean) model.getValue("iswholealloc");
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        if (wholeAlloc) {
            this.calculateDefaultRow(amount, wholeAlloc);
            return;
        }
        String entityName = this.getModel().getDataEntityType().getName();
        String detailEntryName = AllocationUtils.getBillDetailPropertyName(entityName);
        int detailRowCount = this.getModel().getEntryRowCount(detailEntryName);
        for (int i = 0; i < detailRowCount; i++) {
            // The detail row is made current before each call, so the row work in the helper
            // applies while that line is current.
            this.getModel().setEntryCurrentRowIndex(detailEntryName, i);
            amount = (BigDecimal) this.getModel().getValue("e_amount", i);
            this.calculateDefaultRow(amount, wholeAlloc);
        }
    }

    /**
     * With exactly one row, that row is replaced; with two or more, the new 100% row is inserted
     * at the top and the existing rows stay.
     */
    private void calculateDefaultRow(BigDecimal amount, boolean wholeAlloc) {
        Map<String, String> allocProperties = AllocationUtils.getAllocProperties(wholeAlloc);
        String entryName = allocProperties.get("entry");
        int rowCount = this.getModel().getEntryRowCount(entryName);
        if (rowCount == 1) {
            this.getModel().deleteEntryRow(entryName, 0);
        }
        this.getModel().insertEntryRow(entryName, 0);
        String allocPer = allocProperties.get("percent");
        String allocAmt = allocProperties.get("amount");
        String localAmt = allocProperties.get("localAmt");
        // A null base is treated as zero, so the default row gets amount 0 at 100%.
        BigDecimal headAmt = EmptyUtils.isEmpty(amount) ? BigDecimal.ZERO : amount;
        BigDecimal exchangerate = (BigDecimal) this.getModel().getValue("exchangerate");// exchangerate汇率
        this.getModel().setValue(allocPer, BigDecimal.valueOf(100L), 0);
        this.getModel().setValue(allocAmt, headAmt, 0);
        // 换算本位币金额
        BigDecimal locAmt;
        String quotation = (String) this.getModel().getValue("quotation");
        // Quotation "1" divides by the rate, any other value multiplies. For example, 100 at rate
        // 6.5 gives 650.00 when multiplied, or 15.38 when divided at precision 2; a zero rate
        // makes the division throw.
        if ("1".equals(quotation)) {
            locAmt = headAmt.divide(exchangerate, getBaseCurrencyPrecision(), RoundingMode.HALF_UP);
        } else {
            locAmt = headAmt.multiply(exchangerate).setScale(getBaseCurrencyPrecision(), RoundingMode.HALF_UP);
        }
        this.getModel().setValue(localAmt, locAmt, 0);
        this.getModel().updateCache();
    }

    /**
     * 分摊类型是不是按照百分比分摊，包括整单，单行的分摊类型支持两种，即按照百分比分摊、按照金额分摊
     */
    protected boolean isAllocationByPercent() {
        // Any entity other than ap_finapbill always allocates by percent, but iswholealloc is
        // still read and unboxed first. For ap_finapbill the whole-bill or per-detail mode flag
        // decides.
        String entityName = this.getModel().getDataEntityType().getName();
        boolean wholeAlloc = (boolean) this.getModel().getValue("iswholealloc");
        if (!"ap_finapbill".equals(entityName)) {
            return true;
        }
        if (wholeAlloc) {
            return (boolean) this.getModel().getValue("allocatebyper");
        } else {
            return (boolean) this.getModel().getValue("detailallocatebyper");
        }
    }

    /**
     * 应付单是否按含税金额分摊
     */
    protected boolean isInTax() {
        // Only ap_finapbill can allocate on the tax-inclusive base; every other entity returns
        // false without reading isintax.
        String entityName = this.getModel().getDataEntityType().getName();
        if (!"ap_finapbill".equals(entityName)) {
            return false;
        }
        return (boolean) this.getModel().getValue("isintax");
    }

    /**
     * 按比例分摊：分摊金额=分摊基数*分摊比例，使用头金额与分摊百分比计算分摊金额
     *
     * @param amount  头金额
     * @param wholeAlloc true：整单分摊，false：单行分摊
     */
    protected void calculateByAllocationPercent(BigDecimal amount, boolean wholeAlloc) {
        // The whole-bill and per-detail cases share this code; getAllocProperties maps the flag to
        // the entry and field names.
        Map<String, String> allocProperties = AllocationUtils.getAllocProperties(wholeAlloc);
        String entryName = allocProperties.get("entry");
        String allocPerName = allocProperties.get("percent");
        String allocAmtName = allocProperties.get("amount");

        int currentIndex = this.getModel().getEntryCurrentRowIndex(entryName);
        // Only the amount of the current row is written; its percent is left as entered.
        BigDecimal rowAllocAmt = calculateEntryRowAllocAmt(amount, allocPerName, currentIndex);
        this.getModel().setValue(allocAmtName, rowAllocAmt, currentIndex);
    }

    /**
     * 按金额分摊
     *
     * @param amount  头金额
     * @param wholeAlloc true：整单分摊，false：单行分摊
     */
    protected void calculateByAllocationAmt(BigDecimal amount, boolean wholeAlloc) {
        Map<String, String> allocProperties = AllocationUtils.getAllocProperties(wholeAlloc);
        String entryName = allocProperties.get("entry");
        String allocPerName = allocProperties.get("percent");
        String allocAmtName = allocProperties.get("amount");
        // A zero base returns before any change, which avoids dividing by zero when the percent is
        // derived.
        int currentIndex = this.getModel().getEntryCurrentRowIndex(entryName);

        if (BigDecimal.ZERO.compareTo(amount) == 0) {
            return;
        }

        // 没有填写金额，默认取头金额
        BigDecimal rowAllocAmt = (BigDecimal) this.getModel().getValue(allocAmtName, currentIndex);
        // For example, with base 500, a zero row amount becomes 500 and its percent becomes 100.
        if (BigDecimal.ZERO.compareTo(rowAllocAmt) == 0) {
            this.getModel().setValue(allocAmtName, amount, currentIndex);
        }
        // 如果填写的的金额和头金额的符号不一致，默认填取负号
        BigDecimal currentRowAllocAmt = (BigDecimal) this.getModel().getValue(allocAmtName, currentIndex);
        // A negative product means the signs differ, so the row amount is negated; for example,
        // base -500 with row 200 becomes -200, giving 40%.
        if (BigDecimal.ZERO.compareTo(currentRowAllocAmt.multiply(amount)) > 0) {
            this.getModel().setValue(allocAmtName, currentRowAllocAmt.negate(), currentIndex);
        }

        // 分摊百分比 = 分摊金额/分摊基数
        BigDecimal rowAllocPer = calculateEntryRowAllocPer(amount, allocAmtName, currentIndex);
        this.getModel().setValue(allocPerName, rowAllocPer, currentIndex);
    }

    private BigDecimal calculateEntryRowAllocPer(final BigDecimal amount, final String propertyName, int rowIndex) {
        // The quotient is rounded to 10 places before multiplying by 100, so the result keeps
        // scale 10; for example, 1 over 3 gives 33.3333333300.
        BigDecimal rowAllocAmt = (BigDecimal) this.getModel().getValue(propertyName, rowIndex);
        return rowAllocAmt.divide(amount, 10, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100L));
    }

    private BigDecimal calculateEntryRowAllocAmt(final BigDecimal amount, final String propertyName, int rowIndex) {
        // The percent is turned into a fraction at PERCENT_SCALE, multiplied by the base and
        // rounded to the head currency precision; for example, 1000 at 33.33% gives 333.30 with
        // precision 2.
        BigDecimal rowAllocPer = (BigDecimal) this.getModel().getValue(propertyName, rowIndex);
        int precision = this.getHeadCurrencyPrecision();
        return amount.multiply(rowAllocPer.divide(BigDecimal.valueOf(100L), AllocationUtils.PERCENT_SCALE, RoundingMode.HALF_UP))
                .setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * Converts the amount in the given row field to base currency with the same quotation rule as
     * the default row: "1" divides by the rate, otherwise it multiplies, rounded to the base
     * currency precision.
     */
    private BigDecimal calculateEntryRowLocalAmt(final String propertyName, int rowIndex) {
        BigDecimal exchangerate = (BigDecimal) this.getModel().getValue("exchangerate");
        BigDecimal rowAllocAmt = (BigDecimal) this.getModel().getValue(propertyName, rowIndex);
        int precision = this.getBaseCurrencyPrecision();
        String quotation = (String) this.getModel().getValue("quotation");
        BigDecimal entryRowLocalAmt;
        if ("1".equals(quotation)) {
            entryRowLocalAmt = rowAllocAmt.divide(exchangerate, precision, RoundingMode.HALF_UP);
        } else {
            entryRowLocalAmt = rowAllocAmt.multiply(exchangerate).setScale(precision, RoundingMode.HALF_UP);
        }
        return entryRowLocalAmt;
    }

    /**
     * 获取单行分摊行金额
     */
    protected BigDecimal getDetailRowAmt() {
        // Reads e_amount of whichever detail row is current, so the caller must set the current
        // detail row first.
        String entityName = this.getModel().getDataEntityType().getName();
        String detailEntryName = AllocationUtils.getBillDetailPropertyName(entityName);
        int currentDetailRowIndex = this.getModel().getEntryCurrentRowIndex(detailEntryName);
        return (BigDecimal) this.getModel().getValue("e_amount", currentDetailRowIndex);
    }

    private int getBaseCurrencyPrecision() {
        // If no base currency is set, the scale of the head amount is used instead; that amount
        // must then be non-null.
        DynamicObject baseCurrency = (DynamicObject) this.getModel().getValue("basecurrency");
        // 没有本位币时取头金额的精度
        if (baseCurrency == null) {
            BigDecimal headAmount = (BigDecimal) this.getModel().getValue("amount");
            return headAmount.scale();
        }
        return baseCurrency.getInt("amtprecision");
    }

    private int getHeadCurrencyPrecision() {
        // If no transaction currency is set, the precision falls back to the base currency
        // precision.
        DynamicObject headCurrency = (DynamicObject) this.getModel().getValue("currency");
        if (headCurrency == null) {
            return this.getBaseCurrencyPrecision();
        }
        return headCurrency.getInt("amtprecision");
    }

    /**
     * 计算分摊本位币明细，本位币按比例分摊换算，分摊比例合计为100%时，需要把本位币金额差异补到从后往前第一条与头金额同号的行
     */
    protected void calculateAllocationLocDetail() {
        // The local base is amountbase for ap_finapbill, otherwise localamt, or pricetaxtotalbase
        // when allocating on the tax-inclusive amount.
        IDataModel model = this.getModel();
        String entityName = model.getDataEntityType().getName();
        // 本位币金额
        BigDecimal billHeadAmtLoc = "ap_finapbill".equals(entityName) ? (BigDecimal) model.getValue("amountbase")
                : (BigDecimal) model.getValue("localamt");
        // 含税本位币
        BigDecimal billHeadPriceTaxLoc = (BigDecimal) model.getValue("pricetaxtotalbase");
        // 是否含税
        BigDecimal allocLocAmt = this.isInTax() ? billHeadPriceTaxLoc : billHeadAmtLoc;
        // Row values are read from the bill data entity, and the results are written back through
        // the model at the same row indexes.
        DynamicObject bill = model.getDataEntity(true);
        boolean expenseAlloc = bill.getBoolean("isexpensealloc");
        if (expenseAlloc) {
            DynamicObjectCollection allocationEntryColl = bill.getDynamicObjectCollection("allocationentry");
            int baseCurrencyPrecision = AllocationUtils.getBaseCurrencyPrecision(bill);
            // 各分摊行的本位币分摊金额
            Map<Integer, BigDecimal> rowIndexAndLocAmtMap = new HashMap<>(allocationEntryColl.size());
            // 累计本位币分摊百分比
            BigDecimal allRowPer = BigDecimal.ZERO;
            // 遍历分摊行
            for (int i = 0; i < allocationEntryColl.size(); i++) {
                DynamicObject allocRow = allocationEntryColl.get(i);
                // Each row gets local base times its percent, rounded to base precision. For
                // example, three rows at 33.33% of 100.00 each give 33.33, which totals 99.99 and
                // leaves 0.01 to place.
                BigDecimal currentRowPer = allocRow.getBigDecimal("a_allocationper");
                // 分摊本位币金额= 本位币金额 * 本行分摊百分比
                BigDecimal allocRowLocalAmt = allocLocAmt.multiply(currentRowPer.divide(BigDecimal.valueOf(100L), AllocationUtils.PERCENT_SCALE,
                        RoundingMode.HALF_UP)).setScale(baseCurrencyPrecision, RoundingMode.HALF_UP);
                rowIndexAndLocAmtMap.put(i, allocRowLocalAmt);
                allRowPer = allRowPer.add(currentRowPer);
            }
            // The compareTo check treats 100 and 100.00 as equal; any other total leaves the
            // rounded row amounts as they are.
            if (allRowPer.compareTo(new BigDecimal("100")) == 0) {// 分摊比例是100%时，才进行计算
                // 差异补到从后往前第一条与头金额同号的行
                for (int i = allocationEntryColl.size() - 1; i >= 0; i--) {
                    // 从最后一行开始遍历
                    BigDecimal localAmt = rowIndexAndLocAmtMap.get(i);
                    // 累加各行的本位币分摊金额
                    BigDecimal totalLocalAmt = BigDecimal.ZERO;
                    // The total is recomputed on every step because a rejected row was set to
                    // zero, so its amount joins the difference that is carried to the next row up.
                    for (Map.Entry<Integer, BigDecimal> entry : rowIndexAndLocAmtMap.entrySet()) {
                        totalLocalAmt = totalLocalAmt.add(entry.getValue());
                    }
                    // 本位币分摊金额 差异 = 本位币金额头金额 - 累计已经本位币分摊金额
                    BigDecimal localAmtDifference = allocLocAmt.subtract(totalLocalAmt);
                    BigDecimal afterLocalAllocAmt = localAmt.add(localAmtDifference);
                    // With head 100 and rows at 120% and -20%, the last row's -20 fails the sign
                    // test and is set to zero. The first row then takes the difference: 120 +
                    // (-20) = 100.
                    if (afterLocalAllocAmt.multiply(allocLocAmt).signum() > 0) {
                        // 分摊本位币金额与头金额是同号，说明是可以放到此行分摊金额上
                        rowIndexAndLocAmtMap.put(i, afterLocalAllocAmt.setScale(baseCurrencyPrecision,
                                RoundingMode.HALF_UP));
                        break;
                    }
                    // A row whose adjusted amount does not share the head's sign is zeroed. If no
                    // row qualifies, for example when the local base is zero, every row ends at
                    // zero.
                    rowIndexAndLocAmtMap.put(i, BigDecimal.ZERO);
                }
            }

            // The results are written to a_localamt of the whole-bill allocation entry, one value
            // for each row index in the map.
            for (int i = 0; i < allocationEntryColl.size(); i++) {
                BigDecimal rowLocAmt = rowIndexAndLocAmtMap.get(i);
                model.setValue("a_localamt", rowLocAmt, i);
            }

        }
    }

}
