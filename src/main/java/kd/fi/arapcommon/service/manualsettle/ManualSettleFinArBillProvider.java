/*
 * Supplies the receivable bill list (entity ar_finarbill) for manual settlement: the default
 * filter panel rows, the fields to query and the query filter. It mirrors the payable provider,
 * but uses the entry table's e_-prefixed fields and maps recamount to pricetaxtotal. Detail-entry
 * columns come from entry and plan columns from planentity, under the same aliases the payable
 * provider uses. getQueryFilter keeps bills of the selected org with the allowed statuses, open
 * amounts of the sign chosen by filterType, and no write-off. orgPk, asstact, param,
 * settleEntryParam and filterType come from AbstractSettleBillProvider.
 */
package kd.fi.arapcommon.service.manualsettle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.BaseDataHelper;

public class ManualSettleFinArBillProvider extends AbstractSettleBillProvider {

    public ManualSettleFinArBillProvider(ManualProviderParam param) {
        super(param);
    }

    @Override
    public FilterCondition getDefaultFilter() {
        // 1.构造过滤条件
        FilterCondition fc = new FilterCondition();
        // Same four rows as the payable provider, with bd_customer and ar_init in place of
        // bd_supplier and ap_init.
        List<SimpleFilterRow> rows = new ArrayList<SimpleFilterRow>();
        // 1.1单据日期
        SimpleFilterRow bizDateRow = new SimpleFilterRow();
        bizDateRow.setCompareType("63");
        bizDateRow.setFieldName("bizdate");
        bizDateRow.setLogic("0");
        List<FilterValue> dateValues = new ArrayList<FilterValue>();
        FilterValue dateValue = new FilterValue();
        dateValue.setValue("");
        dateValues.add(dateValue);
        bizDateRow.setValue(dateValues);
        rows.add(bizDateRow);
        fc.setFilterRow(rows);
        // 1.2往来类型
        SimpleFilterRow asstActTypeRow = new SimpleFilterRow();
        asstActTypeRow.setCompareType("105");
        asstActTypeRow.setFieldName("asstacttype");
        asstActTypeRow.setLogic("0");
        List<FilterValue> asstActTypeValues = new ArrayList<FilterValue>();
        FilterValue asstActTypeValue = new FilterValue();
        // Presets the asstacttype row to bd_customer.
        asstActTypeValue.setValue("bd_customer");
        asstActTypeValues.add(asstActTypeValue);
        asstActTypeRow.setValue(asstActTypeValues);
        rows.add(asstActTypeRow);
        // 1.3往来单位
        SimpleFilterRow asstActRow = new SimpleFilterRow();
        asstActRow.setCompareType("800");
        asstActRow.setFieldName("asstact.name");
        asstActRow.setLogic("0");
        rows.add(asstActRow);

        // 1.4当前组织下的本位币
        if (orgPk != null) {
            // The currency row is added only when orgPk is set and a standard currency is found
            // for ar_init; otherwise the condition has three rows.
            DynamicObject currency = getStandardCurrency("ar_init");
            if (currency != null) {
                SimpleFilterRow currencyRow = new SimpleFilterRow();
                currencyRow.setCompareType("67");
                currencyRow.setFieldName("currency.name");
                currencyRow.setLogic("0");
                List<FilterValue> currencyValues = new ArrayList<FilterValue>();
                FilterValue currencyValue = new FilterValue();
                currencyValue.setValue(currency.getString("name"));
                currencyValues.add(currencyValue);
                currencyRow.setValue(currencyValues);
                rows.add(currencyRow);
            }
        }
        return fc;
    }

    @Override
    public List<String> getSelector(boolean totalDisplay) {
        // Appends to the superclass list. The bill type comes from billtype.number here, where the
        // payable provider reads billtypeid.number, but both use the alias billtype.
        List<String> selector = super.getSelector(totalDisplay);
        selector.add("id");
        // 单据编号
        selector.add("billno");
        // 单据日期
        selector.add("bizdate");
        // 记账日期
        selector.add("bookdate");
        // 单据类型
        selector.add("billtype.number billtype");
        // 往来类型
        selector.add("asstacttype");
        // 往来单位
        selector.add("asstact");
        // 币种
        selector.add("currency");
        // 标准汇率类型
        selector.add("quotation");
        // 组织本位币汇率
        selector.add("exchangerate");
        // In total display the header recamount is exposed as pricetaxtotal and e_pricetaxtotal is
        // the constant 0, so the grid columns match the payable provider.
        if (totalDisplay) {
            // 价税合计
            selector.add("recamount pricetaxtotal");
            // 明细价税合计
            selector.add("0 e_pricetaxtotal");
            // 待结算金额
            if (1 == this.settleEntryParam) {
                // The entry table's fields carry an e_ prefix, so e_unsettleamt and e_unlockamt
                // are renamed to the shared aliases unsettleamt, enableamt and cursettleamt.
                selector.add("entry.id entryid");
                selector.add("entry.e_unsettleamt unsettleamt");
                selector.add("entry.e_unlockamt enableamt");
                selector.add("entry.e_unlockamt cursettleamt");
            } else {
                selector.add("planentity.id as entryid");
                selector.add("planentity.unplansettleamt as unsettleamt");
                selector.add("planentity.unplanlockamt as enableamt");
                selector.add("planentity.unplanlockamt as cursettleamt");
            }
        } else {
            // In entry display only settleEntryParam 1 or 2 adds columns, and the entry amount
            // e_recamount is exposed as e_pricetaxtotal.
            if (1 == this.settleEntryParam) {
                selector.add("0 pricetaxtotal");
                selector.add("entry.id entryid");
                selector.add("entry.e_material material");
                selector.add("entry.e_expenseitem expenseitem");
                selector.add("entry.e_recamount e_pricetaxtotal");
                selector.add("entry.e_unsettleamt unsettleamt");
                selector.add("entry.e_unlockamt enableamt");
                selector.add("entry.e_unlockamt cursettleamt");
                selector.add("entry.e_corebillno corebillno");
            } else if (2 == this.settleEntryParam) {
                selector.add("0 pricetaxtotal");
                selector.add("planentity.id as entryid");
                selector.add("planentity.planduedate as planduedate");
                selector.add("planentity.planpricetax as e_pricetaxtotal");
                selector.add("planentity.unplansettleamt as unsettleamt");
                selector.add("planentity.unplanlockamt as enableamt");
                selector.add("planentity.unplanlockamt as cursettleamt");
                selector.add("planentity.plancorebillno as corebillno");
            }
        }
        return selector;
    }

    /**
     * 获取应收单默认查询条件 组织等于列表选择组织 按条件进行过滤（单据状态，已核销金额等条件）
     */
    @Override
    public QFilter getQueryFilter(QFilter gridFilter) {
        // Every query starts from orgPk; the grid filter and the fixed conditions are ANDed onto
        // it.
        QFilter filter = new QFilter("org", "=", orgPk);
        if (gridFilter != null) {
            filter.and(gridFilter);
        }
        // 查询状态
        if (SettleRelationEnum.RECSETTLE.getValue().equals(this.param.getSettleRelation()) && this.param.isSubmitSettle()) {
            // 应收收款结算且勾选提交态结算时，同时可以搜索状态为BC
            filter.and("billstatus", "in", new String[] {"B", "C"});
        } else {
            // 否则只查询状态为C
            filter.and("billstatus", "=", "C");
        }
        // filterType 0 keeps any non-zero amount, 1 keeps positive amounts and any other value
        // keeps negative ones. For example, with 1 and settleEntryParam 2 the tests become
        // 'unsettleamount > 0' and 'planentity.unplanlockamt > 0'.
        String sign = this.filterType == 0 ? "<>" : (this.filterType == 1 ? ">" : "<");
        // For arself in entry display the header unsettleamount test is skipped, so only the
        // entry-level unlocked test decides the sign.
        if (this.param.isTotalDisplay() || !"arself".equals(this.param.getSettleRelation())) {
            // 待核销金额
            filter.and("unsettleamount", sign, 0);
        }
        // 往来单位
        if (asstact != null) {
            // For aparsettle and arapsettle the counterparty is matched by name. Otherwise any id
            // that BaseDataHelper.getBaseDataIds returns for the asstact entity type and its
            // masterid qualifies.
            if ("aparsettle".equals(param.getSettleRelation()) || "arapsettle".equals(param.getSettleRelation())) {
                filter.and("asstact.name", "=", asstact.getString("name"));
            } else {
                filter.and("asstact", "in",
                        BaseDataHelper.getBaseDataIds(asstact.getDataEntityType().getName(), asstact.getLong("masterid")));
            }
        }
        // 未锁定金额
        if (1 == this.settleEntryParam) {
            // Only settleEntryParam 1 or 2 adds an unlocked-amount test, on the entry table that
            // getSelector reads.
            filter.and("entry.e_unlockamt", sign, 0);
        } else if (2 == this.settleEntryParam) {
            filter.and("planentity.unplanlockamt", sign, 0);
        }
        // 是否冲销过
        filter.and("hadwrittenoff", "=", Boolean.FALSE);
        // 是否被冲销过
        filter.and("iswrittenoff", "=", Boolean.FALSE);

        return filter;
    }

    @Override
    public LocaleString getAmtColumnName() {
        // Column label, loaded from the fi-arapcommon resources with the Chinese text as its
        // default.
        return new LocaleString(
                ResManager.loadKDString("应收金额", "ManualSettleFinArBillProvider_0", "fi-arapcommon", new Object[] {}));
    }

    @Override
    public String getEntityNumber() {
        return "ar_finarbill";
    }

    @Override
    public FilterCondition getServletFilter(DynamicObject finarbill) {
        // Receivable bills add no servlet filter, so callers get null.
        return null;
    }

}
