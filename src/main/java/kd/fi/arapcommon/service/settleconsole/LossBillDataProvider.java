/*
 * Supplies the settlement console with rows from the bad-debt loss bill entity ar_baddebtlossbill.
 * getSelector maps its header, entry or plan-entry fields onto shared column aliases such as
 * asstact, entryid, unsettleamt, enableamt and cursettleamt. getQueryFilter limits rows to the
 * param's organization, asstact type and asstact, keeping only bills with a nonzero unsettled
 * amount. Which columns are read depends on the param: total display, settle entry 1 or settle
 * entry 2.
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
import kd.fi.arapcommon.helper.BaseDataHelper;

public class LossBillDataProvider extends AbstractBillDataProvider {

    public LossBillDataProvider(BillDataProviderParam param) {
        super(param);
    }

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        // This bill has no payment type, so a null literal fills the paymenttype column under the
        // alias the paid and payment bill providers also select.
        selector.add("null paymenttype");
        selector.add("billtype.number billtype");
        selector.add("asstacttype");
        selector.add("asstact");
        selector.add("currency");
        selector.add("quotation");
        selector.add("exchangerate");

        // 合计行只取合计行数据
        if (param.isTotalDisplay()) {
            selector.add("recamt pricetaxtotal");
            selector.add("entry.id entryid");
            selector.add("0 e_pricetaxtotal");
            selector.add("entry.e_unsettleamt unsettleamt");
            // 交易可用
            selector.add("entry.e_unsettleamt enableamt");
            selector.add("entry.e_unsettleamt cursettleamt");
        } else if (1 == param.getSettleEntry()) {  // 分录行只取分录数据
            selector.add("0 pricetaxtotal");
            selector.add("entry.id entryid");
            selector.add("entry.e_material material");
            selector.add("entry.e_expenseitem expenseitem");
            selector.add("entry.e_baddebtamt e_pricetaxtotal");
            selector.add("entry.e_unsettleamt unsettleamt");
            // 交易可用
            selector.add("entry.e_unsettleamt enableamt");
            selector.add("entry.e_unsettleamt cursettleamt");
        } else if (2 == param.getSettleEntry()) { // 计划行只取计划数据
            selector.add("0 pricetaxtotal");
            selector.add("planentry.id as entryid");
            selector.add("planentry.p_baddebtamt as e_pricetaxtotal");
            selector.add("planentry.p_duedate as planduedate");
            selector.add("planentry.p_unsettleamt as unsettleamt");
            // 交易可用
            selector.add("planentry.p_unsettleamt as enableamt");
            selector.add("planentry.p_unsettleamt as cursettleamt");
        }
        return selector;
    }

    @Override
    public QFilter getQueryFilter() {
        QFilter filter = new QFilter("org", "=", param.getOrgPk());
        if(param.getGridFilter() != null){
            filter.and(param.getGridFilter());
        }
        filter.and("asstacttype", "=", param.getAsstactype());
        //asstact
        if (!StringUtils.isEmpty(param.getAsstactId())) {
            // A single asstact id takes precedence over the set of master ids, and a non-numeric
            // id makes Long.parseLong throw NumberFormatException. With neither, rows are limited
            // only by asstact type.
            filter.and("asstact", "in", BaseDataHelper.getBaseDataIds(param.getAsstactype(), Long.parseLong(param.getAsstactId())));
        } else if (!ObjectUtils.isEmpty(param.getMainAsstactIdSet()) && param.isMain()) {
            // Master ids become asstact ids by loading records whose masterid is in the set and
            // taking the map keys. This path runs only on the main side.
            Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache(param.getAsstactype(), "id,name",
                new QFilter[] {new QFilter("masterid", "in", param.getMainAsstactIdSet())});
            filter.and("asstact", "in", asstactMap.keySet());
        }
        filter.and("billstatus", "=", "C");
        // Fully settled bills, with unsettleamt exactly 0, drop out; negative balances still pass.
        filter.and("unsettleamt", "<>", 0);

        return filter;
    }

    @Override
    public FilterCondition getDefaultFilter() {
        FilterCondition fc = new FilterCondition();
        List<SimpleFilterRow> rows = new ArrayList<>();
        // 单据日期默认全部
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

    @Override
    public List<String> getTreeSelector() {
        List<String> selector = new ArrayList<>(64);
        selector.add("id");
        selector.add("asstacttype");
        selector.add("asstact");
        // Total display reads only header fields. In detail mode any settle entry other than 1,
        // not only 2, takes the plan-entry sequence.
        if (!param.isTotalDisplay()) {
            // 明细
            if (param.getSettleEntry() == 1) {
                selector.add("entry.seq");
            } else {
                selector.add("planentry.seq");
            }
        }
        return selector;
    }

    @Override
    public LocaleString getAmtColumnName() {
        return new LocaleString(ResManager.loadKDString("坏账金额", "LossBillDataProvider_0", "fi-arapcommon", new Object[0]));
    }

    @Override
    protected String getAsstactKey() {
        return "asstact";
    }

    @Override
    public String getEntityNumber() {
        return "ar_baddebtlossbill";
    }
}
