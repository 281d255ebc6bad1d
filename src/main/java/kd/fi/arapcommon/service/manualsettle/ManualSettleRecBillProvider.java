/*
 * Supplies the receipt-bill (cas_recbill) side of the manual settlement bill-selection page: a
 * default filter panel, the grid column list for summary or detail loading, and the query filter
 * for the rows. The inherited fields orgPk, asstact, filterType and param decide which conditions
 * are added. When grid rows are loaded, rows from a ManualSettleRecedBillProvider built from the
 * same param are appended unless the settle relation is APRECSETTLE. Both kinds of row can then
 * share one grid and are told apart by the literal billtype column.
 */
package kd.fi.arapcommon.service.manualsettle;

import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * 收款核销单信息提供者
 */
public class ManualSettleRecBillProvider extends AbstractSettleBillProvider {

    public ManualSettleRecBillProvider(ManualProviderParam param) {
        super(param);
    }

    // 【手工核销选择单据页】默认过滤， 过滤条件: 业务日期、业务往来类型、业务往来、币别。
    @Override
    public FilterCondition getDefaultFilter() {
        // Builds up to four rows: business date with an empty value, payer type preset to
        // customer, payer name with no value, and currency when one can be resolved.
        FilterCondition fc = new FilterCondition();
        List<SimpleFilterRow> rows = new ArrayList<>();

        SimpleFilterRow bizDateRow = new SimpleFilterRow(); // 业务日期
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

        SimpleFilterRow asstActTypeRow = new SimpleFilterRow(); // 业务往来类型
        asstActTypeRow.setCompareType("105");
        asstActTypeRow.setFieldName("itempayertype");
        asstActTypeRow.setLogic("0");
        List<FilterValue> asstActTypeValues = new ArrayList<>();
        FilterValue asstActTypeValue = new FilterValue();
        // The payer type row defaults to customer base data, so the page opens filtered to
        // customer payers.
        asstActTypeValue.setValue("bd_customer");
        asstActTypeValues.add(asstActTypeValue);
        asstActTypeRow.setValue(asstActTypeValues);
        rows.add(asstActTypeRow);

        SimpleFilterRow asstActRow = new SimpleFilterRow(); // 业务往来
        // No value is set on the payer row, so it only puts the field on the panel for the user to
        // fill.
        asstActRow.setCompareType("800");
        asstActRow.setFieldName("itempayer.name");
        asstActRow.setLogic("0");
        rows.add(asstActRow);

        // The currency row is added only when an org is set and getStandardCurrency returns a
        // currency, and it matches on that currency's name; otherwise the panel has three rows.
        if (orgPk != null) {
            DynamicObject currency = getStandardCurrency("cas_cashmgtinit");
            if (currency != null) {
                SimpleFilterRow currencyRow = new SimpleFilterRow(); // 币别
                currencyRow.setCompareType("67");
                currencyRow.setFieldName("currency.name");
                currencyRow.setLogic("0");
                List<FilterValue> currencyValues = new ArrayList<>();
                FilterValue currencyValue = new FilterValue();
                currencyValue.setValue(currency.getString("name"));
                currencyValues.add(currencyValue);
                currencyRow.setValue(currencyValues);
                rows.add(currencyRow);
            }
        }
        return fc;
    }

    // 【手工核销选择单据页】明细Grid数据加载列字段。
    @Override
    public List<String> getSelector(boolean totalDisplay) {
        // Starts from the superclass columns and appends more; the word after the space in each
        // entry is the alias the grid reads.
        List<String> selector = super.getSelector(totalDisplay);
        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        // Puts the entity number in as a constant column, here "'cas_recbill' billtype", so rows
        // merged from the received-bill provider keep their own type.
        selector.add("'" + getEntityNumber() + "' billtype");
        selector.add("payertype asstacttype");
        selector.add("itempayer asstact");
        // payertype is selected twice, as asstacttype and asstacttypeenum, so both the value and
        // its enum column are filled from one field.
        selector.add("payertype asstacttypeenum");
        selector.add("payername asstactname");
        selector.add("currency");
        selector.add("quotation");
        selector.add("exchangerate");
        // In summary mode pricetaxtotal carries entry e_actamt and e_pricetaxtotal is zero; detail
        // mode swaps them and adds material, expense item and core bill number.
        if (totalDisplay) {
            selector.add("receivingtype receivetype");
            selector.add("receivingtype paymenttype");
            selector.add("entry.e_actamt pricetaxtotal");
            selector.add("entry.id entryid");

            selector.add("0 e_pricetaxtotal"); // 汇总模式下置零
            // The same unsettled amount fills unsettleamt, enableamt and cursettleamt, so the
            // available and current settle amounts start equal to what is unsettled.
            selector.add("entry.e_unsettledamt unsettleamt"); // 待核销金额
            selector.add("entry.e_unsettledamt enableamt"); // 待核销金额
            selector.add("entry.e_unsettledamt cursettleamt"); // 待核销金额
        } else {
            selector.add("0 pricetaxtotal");
            selector.add("entry.e_receivingtype receivetype");
            selector.add("entry.e_receivingtype paymenttype");
            selector.add("entry.id entryid");
            selector.add("entry.e_material material");
            selector.add("entry.e_expenseitem expenseitem");
            selector.add("entry.e_actamt e_pricetaxtotal");
            selector.add("entry.e_unsettledamt unsettleamt"); // 待核销金额
            selector.add("entry.e_unsettledamt enableamt"); // 待核销金额
            selector.add("entry.e_unsettledamt cursettleamt"); // 待核销金额
            selector.add("entry.e_corebillno corebillno"); // 核心单据编号
        }
        return selector;
    }

    // 【手工核销选择单据页】设置数据过滤条件。
    @Override
    public QFilter getQueryFilter(QFilter gridFilter) {
        // Settle org is matched at entry level, and any grid filter from the page is ANDed onto
        // it.
        QFilter filter = new QFilter("entry.e_settleorg", "=", orgPk); // 结算组织
        if (gridFilter != null) {
            filter.and(gridFilter);
        }
        // For the receivable clearing settle relation, bills whose payer type is an organisation
        // or "other" are excluded.
        if (SettleRelationEnum.RECCLEARINGSETTLE.getValue().equals(param.getSettleRelation())) {
            List<String> asstTypeList = Arrays.asList("bos_org", "other");
            filter.and(new QFilter("payertype", "not in", asstTypeList)); // 业务往来类型不为“组织”和“其他”
        }
        // For most relations the counterparty is matched through every base-data id sharing its
        // masterid. For payrecsettle and recpaysettle it is matched on the payer name text
        // instead.
        if (asstact != null) {
            if (!"payrecsettle".equals(param.getSettleRelation())
                    && !"recpaysettle".equals(param.getSettleRelation())) {
                // 过滤往来单位
                filter.and("itempayer", "in", BaseDataHelper.getBaseDataIds(asstact.getDataEntityType().getName(), asstact.getLong("masterid")));
            } else {
                // 按往来名称过滤
                filter.and("payername", "=", asstact.getString("name"));
            }
        }
        // filterType picks the amount sign: 0 gives "<>" (any nonzero), 1 gives ">" (positive
        // only), any other value gives "<" (negative only).
        String sign = filterType == 0 ? "<>" : (filterType == 1 ? ">" : "<");
        // Only bills in status D whose entry receiving type allows partial receipt are kept.
        filter.and("billstatus", "=", "D") // 单据状态
              .and("entry.e_receivingtype.ispartreceivable", "=", true) // 允许部分执行
              .and("entry.e_unsettledamt", sign, 0); // 可用核销金额
        return filter;
    }

    @Override
    public LocaleString getAmtColumnName() {
        // Header label for the amount column, loaded as a localised resource.
        return new LocaleString(ResManager.loadKDString("收款金额", "ManualSettleRecBillProvider_0", "fi-arapcommon"
                ));
    }

    @Override
    public String getEntityNumber() {
        return "cas_recbill";
    }

    /**
     * This provider adds no servlet filter; ManualSettleRecBillServletProvider overrides this.
     */
    @Override
    public FilterCondition getServletFilter(DynamicObject finarbill) {
        return null;
    }

    /**
     * Created on the first getBillDataRows call that needs it and reused after that.
     */
    protected ManualSettleRecedBillProvider recedProvider;

    // 【手工核销收款核销单】非应付应收核销时，同时加载 ar_receivedbill 的单据数据。
    @Override
    public List<Object[]> getBillDataRows(boolean totalDisplay, QFilter gridFilter) {
        // Receipt rows come first, and received-bill rows are appended after them. The same
        // gridFilter is passed on, and the received-bill provider renames the receipt-bill field
        // keys in it to its own.
        List<Object[]> recRows = super.getBillDataRows(totalDisplay, gridFilter);
        if (!SettleRelationEnum.APRECSETTLE.getValue().equals(param.getSettleRelation())) {
            if (recedProvider == null) {
                recedProvider = new ManualSettleRecedBillProvider(param);
            }
            List<Object[]> recedRows = recedProvider.getBillDataRows(totalDisplay, gridFilter);
            recRows.addAll(recedRows);
        }
        return recRows;
    }

}
