/*
 * Supplies the bad-debt loss bill list for manual settlement: a default filter on bill date, the
 * query columns and the query condition. All of these depend on fields inherited from
 * AbstractSettleBillProvider (settleEntryParam, filterType, orgPk, asstact). settleEntryParam
 * decides whether rows come from entry lines (1) or plan lines (2), and filterType decides which
 * sign of unsettled amount qualifies. getSelector and getQueryFilter read the same
 * settleEntryParam, so the columns and the filter work at the same line level.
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
import kd.fi.arapcommon.helper.BaseDataHelper;

/**
 * 手工结算坏账损失单（ar_baddebtlossbill）提供类：坏账收回时作为主方
 */
public class ManualSettleLossBillProvider extends AbstractSettleBillProvider {

    public ManualSettleLossBillProvider(ManualProviderParam param) {
        super(param);
    }

    @Override
    public FilterCondition getDefaultFilter() {
        // 单据日期默认全部
        FilterCondition fc = new FilterCondition();
        // Builds one bizdate row with a single empty value; the compare-type and logic codes are
        // passed as given.
        List<SimpleFilterRow> rows = new ArrayList<SimpleFilterRow>();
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
        return fc;
    }

    @Override
    public List<String> getSelector(boolean totalDisplay) {
        // The parent's selector list is extended in place, so the parent must return a mutable
        // list.
        List<String> selector = super.getSelector(totalDisplay);
        selector.add("id");
        // 单据编号
        selector.add("billno");
        // 单据日期
        selector.add("bizdate");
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
        // Each of the three branches gives the amount and id columns the same aliases, and the
        // line's unsettled amount fills unsettleamt, enableamt and cursettleamt, so the available
        // and current settle amounts start equal to it.
        if (totalDisplay) {
            // 坏账金额
            selector.add("recamt pricetaxtotal");
            // In total mode the bill-level recamt becomes pricetaxtotal and e_pricetaxtotal is a
            // constant 0; the detail branches below reverse this.
            selector.add("0 e_pricetaxtotal");
            // Any settleEntryParam other than 1 takes the plan-line columns here, for example 2 or
            // 0.
            if (1 == this.settleEntryParam) {
                selector.add("entry.id entryid");
                selector.add("entry.e_unsettleamt unsettleamt");
                selector.add("entry.e_unsettleamt enableamt");
                selector.add("entry.e_unsettleamt cursettleamt");
            } else {
                selector.add("planentry.id as entryid");
                selector.add("planentry.p_unsettleamt as unsettleamt");
                selector.add("planentry.p_unsettleamt as enableamt");
                selector.add("planentry.p_unsettleamt as cursettleamt");
            }
        } else if (1 == this.settleEntryParam) {
            // Entry mode also brings material and expense item, while plan mode brings the plan
            // due date instead.
            selector.add("0 pricetaxtotal");
            selector.add("entry.id entryid");
            selector.add("entry.e_material material");
            selector.add("entry.e_expenseitem expenseitem");
            selector.add("entry.e_baddebtamt e_pricetaxtotal");
            selector.add("entry.e_unsettleamt unsettleamt");
            selector.add("entry.e_unsettleamt enableamt");
            selector.add("entry.e_unsettleamt cursettleamt");
        } else if (2 == this.settleEntryParam) {
            selector.add("0 pricetaxtotal");
            selector.add("planentry.id as entryid");
            selector.add("planentry.p_duedate as planduedate");
            selector.add("planentry.p_baddebtamt as e_pricetaxtotal");
            selector.add("planentry.p_unsettleamt as unsettleamt");
            selector.add("planentry.p_unsettleamt as enableamt");
            selector.add("planentry.p_unsettleamt as cursettleamt");
        }
        // When totalDisplay is false and settleEntryParam is neither 1 nor 2, the list returns
        // without any line id or amount columns.
        return selector;
    }

    /**
     * 组织等于选择的组织，已审核且待结算金额不为 0 的坏账损失单
     */
    @Override
    public QFilter getQueryFilter(QFilter gridFilter) {
        // Rows are limited to the inherited orgPk; a null gridFilter adds nothing.
        QFilter filter = new QFilter("org", "=", orgPk);
        if (gridFilter != null) {
            filter.and(gridFilter);
        }
        filter.and("billstatus", "=", "C");
        // filterType 0 gives "<>", 1 gives ">", anything else "<"
        String sign = this.filterType == 0 ? "<>" : (this.filterType == 1 ? ">" : "<");
        // The same sign applies to the bill's unsettleamt here and to the line amount below, so
        // with filterType 1 a bill qualifies only when both are positive, for example unsettled
        // 500 with a line at 200.
        filter.and("unsettleamt", sign, 0);
        // 往来单位：同一主数据的往来单位
        if (asstact != null) {
            filter.and("asstact", "in",
                    BaseDataHelper.getBaseDataIds(asstact.getDataEntityType().getName(), asstact.getLong("masterid")));
        }
        // For other settleEntryParam values the unsettled amount is checked on the header alone.
        if (1 == this.settleEntryParam) {
            filter.and("entry.e_unsettleamt", sign, 0);
        } else if (2 == this.settleEntryParam) {
            filter.and("planentry.p_unsettleamt", sign, 0);
        }
        return filter;
    }

    @Override
    public LocaleString getAmtColumnName() {
        return new LocaleString(
                ResManager.loadKDString("坏账金额", "ManualSettleLossBillProvider_0", "fi-arapcommon", new Object[] {}));
    }

    @Override
    public String getEntityNumber() {
        return "ar_baddebtlossbill";
    }

    @Override
    public FilterCondition getServletFilter(DynamicObject bill) {
        // Supplies no servlet condition for this bill type.
        return null;
    }
}
