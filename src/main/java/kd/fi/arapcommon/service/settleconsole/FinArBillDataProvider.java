/*
 * Supplies receivable bills to the settlement console. It appends the bill's columns to the
 * inherited selector, builds the query filter from the shared BillDataProviderParam, and gives the
 * tree selector, the amount column title and a default date filter. totalDisplay and settleEntry
 * choose between header totals and line amounts, and between the detail entry and the plan entry.
 * The settlement relation and the main flag set the bill status, the sign of open amounts and how
 * the counterparty is matched.
 */
package kd.fi.arapcommon.service.settleconsole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.BaseDataHelper;

/**
 * 财务应收单数据提供
 *
 */
public class FinArBillDataProvider extends AbstractBillDataProvider {
    public FinArBillDataProvider(BillDataProviderParam param) {
        super(param);
    }
    @Override
    public List<String> getSelector() {
        // Appends to the list the superclass returns, so any columns the superclass adds come
        // first.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("billtype.number billtype");
        selector.add("asstacttype");
        selector.add("asstact");
        selector.add("currency");
        selector.add("quotation");
        selector.add("exchangerate");
        // In total display the header receivable amount fills pricetaxtotal and the line total is
        // 0; in detail display it is the other way round.
        if (param.isTotalDisplay()) {
            // 分录汇总显示
            selector.add("recamount pricetaxtotal");
            selector.add("0 e_pricetaxtotal");
            // In total display any settleEntry other than 1 reads the plan entry columns.
            if (param.getSettleEntry() == 1) {
                selector.add("entry.id entryid");
                selector.add("entry.e_unsettleamt unsettleamt");
                selector.add("entry.e_unlockamt enableamt");
                selector.add("entry.e_unlockamt cursettleamt");
            } else {
                // Plan fields are aliased to the same names as the detail fields, so rows from
                // either entry share one layout.
                selector.add("planentity.id as entryid");
                selector.add("planentity.unplansettleamt as unsettleamt");
                selector.add("planentity.unplanlockamt as enableamt");
                selector.add("planentity.unplanlockamt as cursettleamt");
            }
        } else {
            if (param.getSettleEntry() == 1) {
                selector.add("0 pricetaxtotal");
                // Detail fields carry the e_ prefix and are aliased to the common names; enableamt
                // and cursettleamt both start from the unlocked amount.
                selector.add("entry.id entryid");
                selector.add("entry.e_material material");
                selector.add("entry.e_expenseitem expenseitem");
                selector.add("entry.e_recamount e_pricetaxtotal");
                selector.add("entry.e_unsettleamt unsettleamt");
                selector.add("entry.e_unlockamt enableamt");
                selector.add("entry.e_unlockamt cursettleamt");
                selector.add("entry.e_corebillno corebillno");
            } else if (param.getSettleEntry() == 2) {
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

    @Override
    public QFilter getQueryFilter() {
        // Every later condition is ANDed onto this organization condition, so rows always belong
        // to the given org.
        QFilter filter = new QFilter("org", "=", param.getOrgPk());
        if (param.getGridFilter() != null) {
            filter.and(param.getGridFilter());
        }
        //判断收付款已提交核销
        if (SettleRelationEnum.RECSETTLE.getValue().equals(param.getSettleRelation())
                && param.isSubmitSettle()) {
            // Status B is accepted besides C only for the receipt-settle relation with submit
            // settle on; every other case loads status C alone.
            filter.and("billstatus", "in", new String[]{"B", "C"});
        } else {
            filter.and("billstatus", "=", "C");
        }
        //未结算金额和未结算锁定金额条件
        String sign = "<>";
        // For the receivable self relation the main side needs positive open amounts and the other
        // side negative ones. For example, with settleEntry 1 the main side gets entry.e_unlockamt
        // > 0 and the other side gets entry.e_unlockamt < 0. Other relations only need a non-zero
        // amount.
        if (SettleRelationEnum.ARSELF.getValue().equals(param.getSettleRelation())) {
            if (param.isMain()) {
                sign = ">";
            } else {
                sign = "<";
            }
        }
        // The header unsettled amount is tested only in total display or outside the self
        // relation, so a self-relation detail view filters on the entry amount alone.
        if (param.isTotalDisplay() || !SettleRelationEnum.ARSELF.getValue().equals(param.getSettleRelation())) {
            filter.and("unsettleamount", sign, 0);
        }
        // A settleEntry other than 1 or 2 adds no entry amount condition.
        if (param.getSettleEntry() == 1) {
            filter.and("entry.e_unlockamt", sign, 0);
        } else if (param.getSettleEntry() == 2) {
            filter.and("planentity.unplanlockamt", sign, 0);
        }
        filter.and("hadwrittenoff", "=", false);
        filter.and("iswrittenoff", "=", false);
        // 往来类型
        if (param.isMain()) {
            filter.and("asstacttype", "=", param.getAsstactype());
        }
        // 往来户
        if (!StringUtils.isEmpty(param.getAsstactId())) {
            // 已选定往来户时，只加载相同往来户的单据
            if (param.isMain()) {
                // The main side matches the ids getBaseDataIds returns for the parsed counterparty
                // id.
                filter.and("asstact", "in",
                        BaseDataHelper.getBaseDataIds(param.getAsstactype(), Long.parseLong(param.getAsstactId())));
            } else {
                // On the opposite side the counterparty is limited only when matchCondition is
                // asstandcur; with any other value, bills of every counterparty pass this step.
                if ("asstandcur".equals(param.getMatchCondition())) {//往来单位及关联单位匹配
                    if ("aparsettle".equals(param.getSettleRelation())) {
                        // For the aparsettle relation the ids come from the inherited
                        // getAsstactIds instead of getBaseDataIds.
                        List<Long> asstactIdList = getAsstactIds(param.getAsstactype(), param.getAsstactId());
                        filter.and("asstact", "in", asstactIdList);
                    } else {
                        filter.and("asstact", "in",
                                BaseDataHelper.getBaseDataIds(param.getAsstactype(), Long.parseLong(param.getAsstactId())));
                    }
                }
            }
        } else {
            // With no counterparty chosen, the main side is limited to records whose masterid is
            // in the main id set, and the keys of the loaded map become the allowed asstact ids.
            if (!ObjectUtils.isEmpty(param.getMainAsstactIdSet()) && param.isMain()) {
                Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache(param.getAsstactype(),
                        "id,name", new QFilter[]{new QFilter("masterid", "in", param.getMainAsstactIdSet())});
                filter.and("asstact", "in", asstactMap.keySet());
            }
        }
        return filter;
    }

    @Override
    public LocaleString getAmtColumnName() {
        return new LocaleString(ResManager.loadKDString("应收金额", "FinArBillDataProvider_0", "fi-arapcommon",
                new Object[0]));
    }

    @Override
    public String getEntityNumber() {
        return "ar_finarbill";
    }

    @Override
    public List<String> getTreeSelector() {
        // Built fresh rather than from the superclass; in detail view any settleEntry other than 1
        // adds the plan entry row number.
        List<String> selector = new ArrayList<String>(64);
        selector.add("id");
        selector.add("asstacttype");
        selector.add("asstact");
        //非汇总显示时查询行号
        if (!param.isTotalDisplay()) {
            if (param.getSettleEntry() == 1) {
                selector.add("entry.seq");
            } else {
                selector.add("planentity.seq");
            }
        }
        return selector;
    }

    @Override
    protected String getAsstactKey() {
        return "asstact";
    }

    @Override
    public FilterCondition getDefaultFilter() {
        // Builds a new condition on each call, holding one bizdate row with a single empty value.
        FilterCondition fc = new FilterCondition();
        List<SimpleFilterRow> rows = new ArrayList<>();

        SimpleFilterRow bizDateRow = new SimpleFilterRow();
        bizDateRow.setCompareType("63");
        bizDateRow.setFieldName("bizdate");
        bizDateRow.setLogic("0");

        List<FilterValue> dateValues = new ArrayList<>();
        FilterValue dateValue = new FilterValue();
        dateValue.setValue("");
        dateValues.add(dateValue);
        bizDateRow.setValue(dateValues);
        rows.add(bizDateRow);
        fc.setFilterRow(rows);
        return fc;
    }



}
