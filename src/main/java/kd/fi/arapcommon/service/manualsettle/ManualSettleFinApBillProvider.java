/*
 * Supplies the payable bill list (entity ap_finapbill) for manual settlement in three parts: the
 * default filter panel rows, the fields to query and the query filter. getSelector appends header
 * fields to the base list. Depending on totalDisplay and settleEntryParam, it then adds amount
 * columns from the header, the detail entries (1) or the plan entries (2), all under shared
 * aliases such as unsettleamt, enableamt and cursettleamt. getQueryFilter limits bills to the
 * selected org, the allowed statuses, open amounts of the wanted sign and bills that were not
 * written off. orgPk, asstact, param, settleEntryParam and filterType are not declared here and
 * come from AbstractSettleBillProvider.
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

public class ManualSettleFinApBillProvider extends AbstractSettleBillProvider {

    public ManualSettleFinApBillProvider(ManualProviderParam param) {
        super(param);
    }

    
    /**
     * 应付单默认过滤
     */
    @Override
    public FilterCondition getDefaultFilter() {
        // 1.构造过滤条件
        FilterCondition fc = new FilterCondition();
        // Rows are added in panel order: bizdate, asstacttype preset to bd_supplier, asstact.name,
        // then the org's standard currency when one is found.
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
        // Presets the asstacttype row to bd_supplier; the receivable provider uses bd_customer
        // here.
        asstActTypeValue.setValue("bd_supplier");
        asstActTypeValues.add(asstActTypeValue);
        asstActTypeRow.setValue(asstActTypeValues);
        rows.add(asstActTypeRow);
        // 1.3往来单位
        SimpleFilterRow asstActRow = new SimpleFilterRow();
        asstActRow.setCompareType("800");
        asstActRow.setFieldName("asstact.name");
        asstActRow.setLogic("0");
        // Unlike the other rows, this row is added without any value list.
        rows.add(asstActRow);

        // 1.4当前组织下的本位币
        if (orgPk != null) {
            // The currency row is added only when orgPk is set and getStandardCurrency finds a
            // currency for ap_init; otherwise the condition has three rows.
            DynamicObject currency = getStandardCurrency("ap_init");
            if (currency != null) {
                SimpleFilterRow currencyRow = new SimpleFilterRow();
                currencyRow.setCompareType("67");
                currencyRow.setFieldName("currency.name");
                currencyRow.setLogic("0");
                List<FilterValue> currencyValues = new ArrayList<FilterValue>();
                FilterValue currencyValue = new FilterValue();
                // Uses the currency's name because the row compares on currency.name.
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
        // Appends to the superclass list, so the base columns come first. The aliases used below
        // match those in ManualSettleFinArBillProvider, so both providers return the same column
        // names.
        List<String> selector = super.getSelector(totalDisplay);
        selector.add("id");
        // 单据编号
        selector.add("billno");
        // 单据日期
        selector.add("bizdate");
        // 记账日期
        selector.add("bookdate");
        // 单据类型
        selector.add("billtypeid.number billtype");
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
        // In total display pricetaxtotal comes from the header and e_pricetaxtotal is the constant
        // 0. In entry display the reverse holds, and material, expense item and core bill number
        // are added.
        if (totalDisplay) {
            // 价税合计
            selector.add("pricetaxtotal");
            // 明细价税合计
            selector.add("0 e_pricetaxtotal");
            // 待结算金额
            if (1 == this.settleEntryParam) {
                // enableamt and cursettleamt both read the unlocked amount, so the amount to
                // settle starts at the full unlocked amount.
                selector.add("detailentry.id as entryid");
                selector.add("detailentry.unsettleamt unsettleamt");
                selector.add("detailentry.unlockamt enableamt");
                selector.add("detailentry.unlockamt cursettleamt");
            } else {
                // In total display any settleEntryParam other than 1 reads the plan entries. In
                // entry display only 2 does, and any other value adds no amount columns.
                selector.add("planentity.id as entryid");
                selector.add("planentity.unplansettleamt as unsettleamt");
                selector.add("planentity.unplanlockamt as enableamt");
                selector.add("planentity.unplanlockamt as cursettleamt");
            }
        } else {
            if (1 == this.settleEntryParam) {
                selector.add("0 pricetaxtotal");
                selector.add("detailentry.id as entryid");
                selector.add("detailentry.material as material");
                selector.add("detailentry.expenseitem as expenseitem");
                selector.add("detailentry.e_pricetaxtotal as e_pricetaxtotal");
                selector.add("detailentry.unsettleamt as unsettleamt");
                selector.add("detailentry.unlockamt as enableamt");
                selector.add("detailentry.unlockamt as cursettleamt");
                selector.add("detailentry.corebillno as corebillno");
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
     * 获取应付单默认查询条件
     * 组织等于列表选择组织
     * 按条件进行过滤（单据状态，已核销金额等条件）
     */
    @Override
    public QFilter getQueryFilter(QFilter gridFilter) {
        // Every query is limited to orgPk first; the grid filter and the fixed conditions are then
        // ANDed onto it.
        QFilter filter = new QFilter("org", "=", orgPk);
        if (gridFilter != null) {
            filter.and(gridFilter);
        }
        // 查询状态
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(this.param.getSettleRelation())
                && this.param.isSubmitSettle()) {
            // 如果勾选了应付表单-付款，则同时可以搜索状态为BC
            filter.and("billstatus", "in", new String[] {"B", "C"});
        } else {
            // 否则只查询状态为C的应付单
            filter.and("billstatus", "=", "C");
        }
        // filterType 0 keeps any non-zero amount, 1 keeps positive amounts and any other value
        // keeps negative ones. For example, with -1 and settleEntryParam 1 the tests become
        // 'unsettleamount < 0' and 'detailentry.unlockamt < 0'.
        String sign = this.filterType == 0 ? "<>" : (this.filterType == 1 ? ">" : "<");
        // For apself in entry display the header unsettleamount test is skipped, so only the
        // entry-level unlocked test below decides the sign.
        if (this.param.isTotalDisplay() || !"apself".equals(this.param.getSettleRelation())) {
            // 待核销金额
            filter.and("unsettleamount", sign, 0);
        }
        // 往来单位
        if (asstact != null) {
            // For aparsettle and arapsettle the counterparty is matched by name. Other relations
            // match any id that BaseDataHelper.getBaseDataIds returns for the asstact entity type
            // and its masterid.
            if ("aparsettle".equals(param.getSettleRelation()) || "arapsettle".equals(param.getSettleRelation())) {
                filter.and("asstact.name", "=", asstact.getString("name"));
            } else {
                filter.and("asstact", "in",
                        BaseDataHelper.getBaseDataIds(asstact.getDataEntityType().getName(), asstact.getLong("masterid")));
            }
        }
        // 未锁定金额
        if (1 == this.settleEntryParam) {
            // Only settleEntryParam 1 or 2 adds an unlocked-amount test, and it uses the same
            // entry table that getSelector reads.
            filter.and("detailentry.unlockamt", sign, 0);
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
                ResManager.loadKDString("应付金额", "ManualSettleFinApBillProvider_0", "fi-arapcommon", new Object[] {}));
    }

    @Override
    public String getEntityNumber() {
        // Entity that the selector and the query filter are run against.
        return "ap_finapbill";
    }

    @Override
    public FilterCondition getServletFilter(DynamicObject finarbill) {
        // Payable bills add no servlet filter, so callers get null.
        return null;
    }

}
