/*
 * Provides payment-bill rows for manual settlement from cas_paybill. getDefaultFilter seeds the
 * grid's filter panel, getSelector names the columns, and getQueryFilter combines the grid filter
 * with the inherited org, settlement object and filterType. getBillDataRows runs the inherited
 * query and, for every settle relation except ARPAYSETTLE, appends the rows of a
 * ManualSettlePaidBillProvider built from the same param. Subclasses mostly replace getQueryFilter
 * and getServletFilter and keep this merging.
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
 * <p>手工核销付款单Provider</p>
 *
 **/
public class ManualSettlePayBillProvider extends AbstractSettleBillProvider {

	/**
	 * Created on first need in getBillDataRows and reused afterwards; it stays null while only
	 * ARPAYSETTLE is used.
	 */
	protected ManualSettlePaidBillProvider paidProvider;

	public ManualSettlePayBillProvider(ManualProviderParam param) {
		super(param);
	}

	@Override
	public FilterCondition getDefaultFilter() {
		FilterCondition fc = new FilterCondition();
		List<SimpleFilterRow> rows = new ArrayList<>();
		// The business-date row is given an empty value and the payee-name row gets no value list
		// at all. Only the payee type (bd_supplier) and, when found, the currency are preset.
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
		SimpleFilterRow asstActTypeRow = new SimpleFilterRow();
		asstActTypeRow.setCompareType("105");
		asstActTypeRow.setFieldName("itempayeetype");
		asstActTypeRow.setLogic("0");
		List<FilterValue> asstActTypeValues = new ArrayList<>();
		FilterValue asstActTypeValue = new FilterValue();
		asstActTypeValue.setValue("bd_supplier");
		asstActTypeValues.add(asstActTypeValue);
		asstActTypeRow.setValue(asstActTypeValues);
		rows.add(asstActTypeRow);
		SimpleFilterRow asstActRow = new SimpleFilterRow();
		asstActRow.setCompareType("800");
		asstActRow.setFieldName("itempayee.name");
		asstActRow.setLogic("0");
		rows.add(asstActRow);
		// The currency row is added only when an org is set and getStandardCurrency returns a
		// currency for cas_cashmgtinit; that currency's name becomes the preset value.
		if (orgPk != null) {
			DynamicObject currency = this.getStandardCurrency("cas_cashmgtinit");
			if (currency != null) {
				SimpleFilterRow currencyRow = new SimpleFilterRow();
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

	@Override
	public List<String> getSelector(boolean totalDisplay) {
		List<String> selector = super.getSelector(totalDisplay);
		selector.add("id");
		selector.add("billno");
		selector.add("bizdate");
		selector.add("'" + this.getEntityNumber() + "' billtype");
		selector.add("itempayeetype asstacttype");
		selector.add("itempayee asstact");
		selector.add("payeetype asstacttypeenum");
		selector.add("payeename asstactname");
		selector.add("currency");
		selector.add("payquotation quotation");
		selector.add("exchangerate");
		// In total mode the payment type comes from the header, and the amount sits in the
		// bill-level column with e_pricetaxtotal fixed at 0. In detail mode the payment type is
		// the entry's e_paymenttype and the amount moves to e_pricetaxtotal. paymenttype and
		// paymentbilltype always carry the same field.
		if (totalDisplay) {
			selector.add("paymenttype paymenttype");
			selector.add("paymenttype paymentbilltype");

			selector.add("entry.e_actamt pricetaxtotal");
			selector.add("entry.id entryid");
			selector.add("0 e_pricetaxtotal");
			selector.add("entry.e_unsettledamt unsettleamt");
			selector.add("entry.e_unsettledamt enableamt");
			selector.add("entry.e_unsettledamt cursettleamt");
		} else {
			selector.add("entry.e_paymenttype paymenttype");
			selector.add("entry.e_paymenttype paymentbilltype");

			selector.add("0 pricetaxtotal");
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
	public QFilter getQueryFilter(QFilter gridFilter) {
		QFilter filter = new QFilter("entry.settleorg", "=", orgPk);
		if (gridFilter != null) {
			filter.and(gridFilter);
		}

		// 该核销关系下，排除收款人类型为组织、其他的单据
		if (SettleRelationEnum.PAYCLEARINGSETTLE.getValue().equals(param.getSettleRelation())) {
			List<String> asstTypeList = Arrays.asList("bos_org", "other");
			filter.and(new QFilter("payeetype", "not in", asstTypeList));
		}

		// 收付互核时按结算对象名称过滤，其余按结算对象的基础资料ID过滤
		if (asstact != null) {
			if ("payrecsettle".equals(param.getSettleRelation()) || "recpaysettle".equals(param.getSettleRelation())) {
				filter.and("payeename", "=", asstact.getString("name"));
			} else {
				filter.and("itempayee", "in", BaseDataHelper.getBaseDataIds(asstact.getDataEntityType().getName(), asstact.getLong("masterid")));
			}
		}

		// filterType 0 gives <> 0, 1 gives > 0 and anything else gives < 0. For example,
		// filterType 2 keeps only entries with a negative unsettled amount.
		String sign = filterType == 0 ? "<>" : filterType == 1 ? ">" : "<";
		filter.and("billstatus", "in", new String[]{"D", "F", "I"})
				.and("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE)
				.and("entry.e_unsettledamt", sign, 0);
		return filter;
	}

	@Override
	public List<Object[]> getBillDataRows(boolean totalDisplay, QFilter gridFilter) {
		List<Object[]> payRows = super.getBillDataRows(totalDisplay, gridFilter);
		// Paid rows are appended after the payment rows, so payment rows come first in the
		// returned list. The paid provider applies its own getQueryFilter to the same gridFilter.
		if (!SettleRelationEnum.ARPAYSETTLE.getValue().equals(param.getSettleRelation())) {
			if (paidProvider == null) {
				paidProvider = new ManualSettlePaidBillProvider(param);
			}
			List<Object[]> paidRows = paidProvider.getBillDataRows(totalDisplay, gridFilter);
			payRows.addAll(paidRows);
		}
		return payRows;
	}

	@Override
	public LocaleString getAmtColumnName() {
		return new LocaleString(ResManager.loadKDString("付款金额", "ManualSettlePayBillProvider_0", "fi-arapcommon", new Object[0]));
	}

	@Override
	public String getEntityNumber() {
		return "cas_paybill";
	}

	@Override
	public FilterCondition getServletFilter(DynamicObject finarbill) {
		return null;
	}

}
