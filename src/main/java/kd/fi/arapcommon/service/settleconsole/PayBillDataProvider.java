/*
 * Supplies the settlement console with payment bill rows from cas_paybill, filtered by the
 * settlement organization on the entries. Except under the ARPAYSETTLE relation, it also adds the
 * rows and asstact counts of a PaidBillDataProvider built from the same param. Payee matching uses
 * itempayee ids, or payee names on the non-main side of recpaysettle. As in the paid bill
 * provider, the settle relation picks the sign test on the entry unsettled amount.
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

public class PayBillDataProvider extends AbstractBillDataProvider {

    public PayBillDataProvider(BillDataProviderParam param) {
        super(param);
    }

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        // The bill type is the quoted entity number, and asstactname comes from the payeename
        // field on the bill rather than from payee.name.
        selector.add("'" + getEntityNumber() + "' billtype");
        selector.add("payeetype asstacttype");
        selector.add("payee asstact");
        selector.add("payeetype asstacttypeenum");
        selector.add("payeename asstactname");
        selector.add("currency");
        selector.add("payquotation quotation");
        selector.add("exchangerate");

        // 合计行只取合计行数据
        if (param.isTotalDisplay()) {
            // Payment type is read from the header in total mode but from entry.e_paymenttype in
            // detail mode, so detail rows can carry a different type per entry.
            selector.add("paymenttype");
            selector.add("entry.e_actamt pricetaxtotal");
            selector.add("entry.id entryid");
            selector.add("0 e_pricetaxtotal");
            selector.add("entry.e_unsettledamt unsettleamt");
            // 交易可用
            selector.add("entry.e_unsettledamt enableamt");
            selector.add("entry.e_unsettledamt cursettleamt");
        } else {  // 分录行只取分录数据
            selector.add("0 pricetaxtotal");
            selector.add("entry.e_paymenttype paymenttype");
            selector.add("entry.id entryid");
            selector.add("entry.e_material material");
            selector.add("entry.e_expenseitem expenseitem");
            selector.add("entry.e_actamt e_pricetaxtotal");
            selector.add("entry.e_unsettledamt unsettleamt");
            // 交易可用
            selector.add("entry.e_unsettledamt enableamt");
            selector.add("entry.e_unsettledamt cursettleamt");
            selector.add("entry.e_corebillno corebillno");
        }

        return selector;
    }

    @Override
    public QFilter getQueryFilter() {
        // The organization is matched against the entry settlement organization, not a header org
        // field.
        QFilter filter = new QFilter("entry.settleorg", "=", param.getOrgPk());
        if (param.getGridFilter() != null) {
            filter.and(param.getGridFilter());
        }
        if (param.isOnlyShowPre()) {
            filter.and(new QFilter("entry.e_paymenttype.biztype", "=", "202"));
        }
        if (param.isMain()) {
            filter.and("payeetype", "=", param.getAsstactype());
        }
        // A single asstact id is used on the main side, and on the non-main side only for
        // asstandcur matching; other non-main cases add no payee condition. A non-numeric id makes
        // Long.parseLong throw NumberFormatException.
        if (!StringUtils.isEmpty(param.getAsstactId())) {
            if (param.isMain()) {
                filter.and("itempayee", "in", BaseDataHelper.getBaseDataIds(param.getAsstactype(), Long.parseLong(param.getAsstactId())));
            } else if ("asstandcur".equals(param.getMatchCondition())) {
                if ("recpaysettle".equals(param.getSettleRelation())) {
                    // Under recpaysettle the non-main side matches payee names returned by
                    // getAsstact rather than ids.
                    List<String> asstactName = this.getAsstact(param.getAsstactype(), param.getAsstactId());
                    filter.and("payeename", "in", asstactName);
                } else {
                    filter.and("itempayee", "in", BaseDataHelper.getBaseDataIds(param.getAsstactype(), Long.parseLong(param.getAsstactId())));
                }
            }
        } else if (!ObjectUtils.isEmpty(param.getMainAsstactIdSet()) && param.isMain()) {
            // With no single id, the main side turns master ids into asstact ids by loading
            // records with those masterid values and taking the map keys.
            Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache(param.getAsstactype(), "id,name",
                    new QFilter[] {new QFilter("masterid", "in", param.getMainAsstactIdSet())});
            filter.and("itempayee", "in", asstactMap.keySet());
        }
        // The sign is chosen as in the paid bill provider: nonzero by default, positive for the
        // main side and negative for the other under PAYSELF, and positive under
        // PAYCLEARINGSETTLE.
        String sign = "<>";
        if (SettleRelationEnum.PAYSELF.getValue().equals(param.getSettleRelation())) {
            if (param.isMain()) {//付款结算主动态
                sign = ">";
            } else {//付款结算被动态
                sign = "<";
            }
        }
        if (SettleRelationEnum.PAYCLEARINGSETTLE.getValue().equals(param.getSettleRelation())) {
            sign = ">";
        }
        // Status must be D, F or I, and the partial-payment flag is checked on the entry payment
        // type rather than the header.
        filter.and("billstatus", "in", new String[] {"D", "F", "I"})
                .and("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE)
                .and("entry.e_unsettledamt", sign, 0);
        return filter;
    }

    /**
     * 结算关系不是 ARPAYSETTLE 时，追加已付款单（ap_paidbill）的数据行
     */
    @Override
    public List<Object[]> getBillDataRows() {
        // Paid rows are appended after the payment rows, so the list returned by the base class
        // must accept addAll.
        List<Object[]> payRows = super.getBillDataRows();
        if (!SettleRelationEnum.ARPAYSETTLE.getValue().equals(param.getSettleRelation())) {
            IBillDataProvider paidProvider = new PaidBillDataProvider(param);
            List<Object[]> paidRows = paidProvider.getBillDataRows();
            payRows.addAll(paidRows);
        }
        return payRows;
    }

    @Override
    public Map<Long, AsstactCount> getAsstactCount() {
        Map<Long, AsstactCount> payAsstactCount = super.getAsstactCount();
        if (!SettleRelationEnum.ARPAYSETTLE.getValue().equals(param.getSettleRelation())) {
            IBillDataProvider paidProvider = new PaidBillDataProvider(param);
            Map<Long, AsstactCount> paidAsstactCount = paidProvider.getAsstactCount();
            // Counts are merged per asstact key. A key with 3 payment bills and 2 paid bills has
            // its payment entry changed in place to 5. A key found only on the paid side is added
            // using the paid object itself.
            paidAsstactCount.forEach((k, v) -> {
                        AsstactCount payValue = payAsstactCount.get(k);
                        if (payValue != null) {
                            payValue.setCount(payValue.getCount() + v.getCount());
                        } else {
                            payAsstactCount.put(k, v);
                        }
                    }
            );
        }
        return payAsstactCount;
    }

    @Override
    public LocaleString getAmtColumnName() {
        // The caption comes from resource key PayBillDataProvider_0 in fi-arapcommon.
        return new LocaleString(ResManager.loadKDString("付款金额", "PayBillDataProvider_0", "fi-arapcommon", new Object[0]));
    }

    @Override
    public String getEntityNumber() {
        return "cas_paybill";
    }

    @Override
    public List<String> getTreeSelector() {
        List<String> selector = new ArrayList<>(64);
        selector.add("id");
        selector.add("payeetype");
        selector.add("payee");
        if (!param.isTotalDisplay()) {
            // 明细
            selector.add("entry.seq");
        }
        return selector;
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
    protected String getAsstactKey() {
        return "payee";
    }

}
