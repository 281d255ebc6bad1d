/*
 * Supplies payable bills to the settlement console. It adds the bill's columns to the inherited
 * selector, builds the query filter from the shared BillDataProviderParam, and gives the tree
 * selector, the amount column title and a default date filter. The settleEntry and totalDisplay
 * flags decide which entry the rows come from and which fields are aliased into the common
 * columns. The settlement relation and the main flag decide the bill status, the sign of open
 * amounts and how the counterparty is matched.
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

public class FinApBillDataProvider extends AbstractBillDataProvider {

    public FinApBillDataProvider(BillDataProviderParam param) {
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
        selector.add("billtypeid.number billtype");
        selector.add("asstacttype");
        selector.add("asstact");
        selector.add("currency");
        selector.add("quotation");
        selector.add("exchangerate");
        // In total display the header total is read and the line total is a constant 0; in detail
        // display the header total is 0 and the line total comes from the entry, so the two modes
        // fill opposite columns.
        if (param.isTotalDisplay()) {
            // 分录汇总显示
            selector.add("pricetaxtotal");
            selector.add("0 e_pricetaxtotal");
            if (param.getSettleEntry() == 1) {
                // Entry fields are aliased to shared names such as entryid, unsettleamt, enableamt
                // and cursettleamt, so rows from the detail entry and the plan entry have one
                // layout; enableamt and cursettleamt both start from the unlocked amount.
                selector.add("detailentry.id as entryid");
                selector.add("detailentry.unsettleamt unsettleamt");
                selector.add("detailentry.unlockamt enableamt");
                selector.add("detailentry.unlockamt cursettleamt");
            } else if (param.getSettleEntry() == 2) {
                selector.add("planentity.id as entryid");
                selector.add("planentity.unplansettleamt as unsettleamt");
                selector.add("planentity.unplanlockamt as enableamt");
                selector.add("planentity.unplanlockamt as cursettleamt");
            }
        } else {
            // A settleEntry other than 1 or 2 adds no entry columns in either mode.
            if (param.getSettleEntry() == 1) {
                selector.add("0 pricetaxtotal");
                selector.add("detailentry.id as entryid");
                selector.add("detailentry.material as material");
                selector.add("detailentry.expenseitem as expenseitem");
                selector.add("detailentry.e_pricetaxtotal as e_pricetaxtotal");
                selector.add("detailentry.unsettleamt as unsettleamt");
                selector.add("detailentry.unlockamt as enableamt");
                selector.add("detailentry.unlockamt as cursettleamt");
                selector.add("detailentry.corebillno as corebillno");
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
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(param.getSettleRelation())
                && param.isSubmitSettle()) {
            // Status B is accepted besides C only for the pay-settle relation with submit settle
            // on; every other case loads status C alone.
            filter.and("billstatus", "in", new String[]{"B", "C"});
        } else {
            filter.and("billstatus", "=", "C");
        }
        //未结算金额和未结算锁定金额条件
        String sign = "<>";
        // For the payable self relation the main side needs positive open amounts and the other
        // side negative ones. For example, with settleEntry 1 the main side gets
        // detailentry.unlockamt > 0 and the other side gets detailentry.unlockamt < 0. Other
        // relations only need a non-zero amount.
        if (SettleRelationEnum.APSELF.getValue().equals(param.getSettleRelation())) {
            if (param.isMain()) {
                sign = ">";
            } else {
                sign = "<";
            }
        }
        // The header unsettled amount is tested only in total display or outside the self
        // relation, so a self-relation detail view filters on the entry amount alone.
        if (param.isTotalDisplay() || !SettleRelationEnum.APSELF.getValue().equals(param.getSettleRelation())) {
            filter.and("unsettleamount", sign, 0);
        }
        if (param.getSettleEntry() == 1) {
            filter.and("detailentry.unlockamt", sign, 0);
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
                filter.and("asstact", "in",
                        BaseDataHelper.getBaseDataIds(param.getAsstactype(), Long.parseLong(param.getAsstactId())));
            } else {
                // On the opposite side the counterparty is limited only when matchCondition is
                // asstandcur; with any other value, bills of every counterparty pass this step.
                if ("asstandcur".equals(param.getMatchCondition())) {//往来单位及关联单位匹配
                    if ("arapsettle".equals(param.getSettleRelation())) {
                        // For the arapsettle relation the ids come from the inherited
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
            // An empty or null set adds no counterparty condition.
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
        return new LocaleString(ResManager.loadKDString("应付金额", "FinApBillDataProvider_0", "fi-arapcommon",
                new Object[0]));
    }

    @Override
    public String getEntityNumber() {
        return "ap_finapbill";
    }

    @Override
    public List<String> getTreeSelector() {
        // Built fresh rather than from the superclass, so only the id, the counterparty fields
        // and, in detail view, one row number are loaded.
        List<String> selector = new ArrayList<String>(64);
        selector.add("id");
        selector.add("asstacttype");
        selector.add("asstact");
        //非汇总显示时查询行号
        if (!param.isTotalDisplay()) {
            // Any settleEntry other than 1 uses the plan entry row number.
            if (param.getSettleEntry() == 1) {
                selector.add("detailentry.seq");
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
