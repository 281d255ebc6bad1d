/*
 * Receipt-bill provider for the servlet flow. Its query filter leaves out the parent's
 * counterparty, settle-relation and filterType checks, and requires nonzero unsettled and unlock
 * amounts. When param asks for it, the filter also keeps only entries whose receiving type biztype
 * is 101. Its servlet filter fills three rows from the given bill: payer type, counterparty name
 * and currency name. Columns, default filter and row loading, including the appended received-bill
 * rows, are inherited.
 */
package kd.fi.arapcommon.service.manualsettle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;

/**
 * 收款核销单信息提供者
 */
public class ManualSettleRecBillServletProvider extends ManualSettleRecBillProvider {

    public ManualSettleRecBillServletProvider(ManualProviderParam param) {
        super(param);
    }

    // 【手工核销选择单据页】设置数据过滤条件。
    @Override
    public QFilter getQueryFilter(QFilter gridFilter) {
        // The grid filter is ANDed onto the entry settle org condition, as in the parent.
        QFilter filter = new QFilter("entry.e_settleorg", "=", orgPk); // 结算组织
        if (gridFilter != null) {
            filter.and(gridFilter);
        }
        // The amount sign is fixed to nonzero here whatever filterType holds. Entries with a zero
        // unlock amount are also dropped.
        filter.and("billstatus", "=", "D") // 单据状态
              .and("entry.e_receivingtype.ispartreceivable", "=", true) // 允许部分执行
              .and("entry.e_unsettledamt", "<>", 0) // 可用核销金额
              .and("entry.e_unlockamt", "<>", 0);
        // Set through param.isOnlyShowPre; it narrows rows to one receiving-type business
        // category.
        if (param.isOnlyShowPre()) { // 只显示预收
            filter.and(new QFilter("entry.e_receivingtype.biztype", "=", "101"));
        }
        return filter;
    }

    @Override
    public FilterCondition getServletFilter(DynamicObject finarbill) {
        // Unlike the parent's default filter, every row here gets a value, taken from finarbill,
        // so finarbill must not be null.
        FilterCondition fc = new FilterCondition();
        List<SimpleFilterRow> rows = new ArrayList<>();
        fc.setFilterRow(rows);

        SimpleFilterRow payertypeRow = new SimpleFilterRow(); // 往来类型
        payertypeRow.setCompareType("105");
        payertypeRow.setFieldName("itempayertype");
        payertypeRow.setLogic("0");
        List<FilterValue> asstActTypeValues = new ArrayList<>();
        FilterValue asstActTypeValue = new FilterValue();
        // The payer type comes from the bill's asstacttype, so the counterparty type matches the
        // bill.
        asstActTypeValue.setValue(finarbill.getString("asstacttype"));
        asstActTypeValues.add(asstActTypeValue);
        payertypeRow.setValue(asstActTypeValues);
        rows.add(payertypeRow);

        SimpleFilterRow asstActRow = new SimpleFilterRow(); // 业务往来
        asstActRow.setCompareType("800");
        asstActRow.setFieldName("itempayer.name");
        asstActRow.setLogic("0");
        List<FilterValue> asstactValues = new ArrayList<>();
        FilterValue asstactValue = new FilterValue();
        // Counterparty and currency are matched by name, read through the bill's asstact and
        // currency references.
        asstactValue.setValue(finarbill.getString("asstact.name"));
        asstactValues.add(asstactValue);
        asstActRow.setValue(asstactValues);
        rows.add(asstActRow);

        SimpleFilterRow currencyRow = new SimpleFilterRow(); // 币别
        currencyRow.setCompareType("67");
        currencyRow.setFieldName("currency.name");
        currencyRow.setLogic("0");
        List<FilterValue> currencyValues = new ArrayList<>();
        FilterValue currencyValue = new FilterValue();
        currencyValue.setValue(finarbill.getString("currency.name"));
        currencyValues.add(currencyValue);
        currencyRow.setValue(currencyValues);
        rows.add(currencyRow);
        return fc;
    }

}
