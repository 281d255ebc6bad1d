/*
 * Supplies the settlement console with receipt-bill rows from the "cas_recbill" entity: the fields
 * to select, the query filter, the tree fields and a default business-date filter. The selector
 * renames bill fields such as payer, payertype and the entry amounts to shared aliases such as
 * asstact and unsettleamt, so these rows line up with rows from other providers. getBillDataRows
 * and getAsstactCount first take the base-class result. Unless the settle relation is APRECSETTLE,
 * they then add the results of a RecedBillDataProvider built from the same param. Every branch is
 * driven by that shared param: total or detail display, main-file matching, the selected
 * counterparty and the settle relation.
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
 * 收款单
 *
 */
public class RecBillDataProvider extends AbstractBillDataProvider {

    public RecBillDataProvider(BillDataProviderParam param) {
        super(param);
    }

    @Override
    public List<String> getSelector() {
        // Fields are appended to the list returned by the base class, so the base fields come
        // first.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        // The entity number is written as a quoted literal with the alias billtype, so each row
        // carries its source entity, for example 'cas_recbill' billtype.
        selector.add("'" + getEntityNumber() + "' billtype");
        selector.add("payertype asstacttype");
        selector.add("payer asstact");
        selector.add("payertype asstacttypeenum");
        selector.add("payername asstactname");
        selector.add("currency");
        selector.add("quotation");
        selector.add("exchangerate");

        // In total display, the entry's actual amount fills pricetaxtotal and e_pricetaxtotal is
        // the constant 0. Detail display swaps the two and adds material, expense item and core
        // bill number. In both modes the unsettled amount fills unsettleamt, enableamt and
        // cursettleamt, so the current settle amount starts at the full unsettled value.
        if (param.isTotalDisplay()) {//合计显示
            selector.add("receivingtype receivetype");
            selector.add("entry.e_actamt pricetaxtotal");
            selector.add("entry.id entryid");
            selector.add("0 e_pricetaxtotal");
            selector.add("entry.e_unsettledamt unsettleamt");
            selector.add("entry.e_unsettledamt enableamt");
            selector.add("entry.e_unsettledamt cursettleamt");
        } else {
            selector.add("0 pricetaxtotal");
            selector.add("entry.e_receivingtype receivetype");
            selector.add("entry.id entryid");
            selector.add("entry.e_material material");
            selector.add("entry.e_expenseitem expenseitem");
            selector.add("entry.e_actamt e_pricetaxtotal");
            selector.add("entry.e_unsettledamt unsettleamt");
            selector.add("entry.e_unsettledamt enableamt");
            selector.add("entry.e_unsettledamt cursettleamt");
            selector.add("entry.e_corebillno corebillno");
        }

        return selector;
    }

    @Override
    public QFilter getQueryFilter() {
        QFilter filter = new QFilter("entry.e_settleorg", "=", param.getOrgPk());
        if (param.getGridFilter() != null) {
            filter.and(param.getGridFilter());
        }

        // 如果是主档左列
        if (param.isMain()) {
            // In main-file mode only bills whose payer type equals the chosen counterparty type
            // are kept.
            filter.and("payertype", "=", param.getAsstactype());
        }
        if (param.isOnlyShowPre()) {
            filter.and(new QFilter("entry.e_receivingtype.biztype", "=", "101"));
        }

        // With a counterparty selected, main mode and non-payrecsettle asstandcur match itempayer
        // against ids from BaseDataHelper. Payrecsettle matches by payer name instead. Any other
        // match condition adds no counterparty condition. Long.parseLong throws
        // NumberFormatException on a non-numeric id.
        if (!StringUtils.isEmpty(param.getAsstactId())) {// 选中了右列的某一个往来单位或组织
            if (param.isMain()) {// 主档匹配
                filter.and("itempayer", "in", BaseDataHelper.getBaseDataIds(param.getAsstactype(), Long.parseLong(param.getAsstactId())));
            } else if ("asstandcur".equals(param.getMatchCondition())) {//往来会计及以上
                if ("payrecsettle".equals(param.getSettleRelation())) {
                    // 范畴【基础资料角色】的名字匹配“往来对象名称”
                    List<String> asstactName = getAsstact(param.getAsstactype(), param.getAsstactId());
                    filter.and("payername", "in", asstactName);
                } else {
                    filter.and("itempayer", "in", BaseDataHelper.getBaseDataIds(param.getAsstactype(), Long.parseLong(param.getAsstactId())));
                }
            }
        } else if (!ObjectUtils.isEmpty(param.getMainAsstactIdSet())) {// 没有选中往来单位或组织,只过滤主档[不用拿具体值,不关心]
            if (param.isMain()) {
                // Without a single selection, the main-file set is turned into base-data ids by
                // loading records whose masterid is in the set; the map keys become the itempayer
                // values. Outside main mode the set is ignored.
                Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache(param.getAsstactype(), "id,name", new QFilter[]{new QFilter("masterid", "in", param.getMainAsstactIdSet())});
                filter.and("itempayer", "in", asstactMap.keySet());
            }
        }

        // The default <> keeps any nonzero unsettled amount. RECSELF narrows this to positive
        // amounts in main mode and negative ones otherwise. RECCLEARINGSETTLE always forces
        // positive. For example, RECSELF in non-main mode with entries at 50 and -20 keeps only
        // the -20 entry.
        String sign = "<>";
        if (SettleRelationEnum.RECSELF.getValue().equals(param.getSettleRelation())) {
            if (param.isMain()) {//主档匹配
                sign = ">";
            } else {//往来会计
                sign = "<";
            }
        }

        if (SettleRelationEnum.RECCLEARINGSETTLE.getValue().equals(param.getSettleRelation())) {//清算收款单
            sign = ">";
        }

        // These conditions are added last, after every optional condition above.
        filter.and("billstatus", "=", "D")
                .and("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE)
                .and("entry.e_unsettledamt", sign, 0);

        return filter;
    }

    /**
     * 包括预收单 收款单
     * @return
     */
    @Override
    public List<Object[]> getBillDataRows() {
        // Received-bill rows are appended to the same list after the receipt-bill rows. Under
        // APRECSETTLE the list holds receipt-bill rows only.
        List<Object[]> recRows = super.getBillDataRows();
        // 非应付应收结算时补充预收单数据
        if (!SettleRelationEnum.APRECSETTLE.getValue().equals(param.getSettleRelation())) {
            // 构造预收单数据提供者
            IBillDataProvider recedProvider = new RecedBillDataProvider(param);
            // 查询预收单行数据
            List<Object[]> paidRows = recedProvider.getBillDataRows();
            //将预收单行数据补充插入recRows
            recRows.addAll(paidRows);
        }
        return recRows;
    }

    @Override
    public Map<Long, AsstactCount> getAsstactCount() {
        Map<Long, AsstactCount> recAsstactCount = super.getAsstactCount();
        // 非应付应收结算时补充预收单数据
        if (!SettleRelationEnum.APRECSETTLE.getValue().equals(param.getSettleRelation())) {
            // 构造预收单数据提供者
            IBillDataProvider recedProvider = new RecedBillDataProvider(param);
            // The second provider is built from the same param, so it sees the same org,
            // counterparty and settle relation.
            Map<Long, AsstactCount> recedAsstactCount = recedProvider.getAsstactCount();
            //将预收单往来对象中与收款单重复的往来对象的数量合并
            recedAsstactCount.forEach((k, v) -> {
                // Counts for a counterparty present in both maps are summed in the receipt-bill
                // entry. For example, 3 receipt bills and 2 received bills give 5. Keys found only
                // among received bills are inserted with that provider's object.
                AsstactCount recValue = recAsstactCount.get(k);
                if (recValue != null) {
                    recValue.setCount(recValue.getCount() + v.getCount());
                } else {
                    recAsstactCount.put(k, v);
                }
            });
        }
        return recAsstactCount;
    }

    @Override
    public LocaleString getAmtColumnName() {
        // Title for the amount column, loaded as a localized resource string.
        return new LocaleString(ResManager.loadKDString("收款金额", "RecBillDataProvider_0",
                "fi-arapcommon", new Object[0]));
    }

    @Override
    public String getEntityNumber() {
        return "cas_recbill";
    }

    @Override
    public List<String> getTreeSelector() {
        // The tree query reads only id and the payer fields. entry.seq is added only in detail
        // display, where rows are per entry.
        List<String> selector = new ArrayList<>(64);
        selector.add("id");
        selector.add("payertype");
        selector.add("payer");
        if (!param.isTotalDisplay()) {//非合计显示
            selector.add("entry.seq");
        }
        return selector;
    }

    @Override
    public FilterCondition getDefaultFilter() {
        // A single filter row on bizdate with an empty value. The compare type "63" and logic "0"
        // are passed through as they stand.
        FilterCondition fc = new FilterCondition();
        List<SimpleFilterRow> rows = new ArrayList<>();
        SimpleFilterRow bizDateRow = new SimpleFilterRow();
        // 日期区间查询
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
    protected String getAsstactKey() {
        // Payer is the field the base class uses as the counterparty key for this entity.
        return "payer";
    }
}
