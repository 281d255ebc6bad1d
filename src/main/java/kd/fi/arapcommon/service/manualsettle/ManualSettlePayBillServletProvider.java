/*
 * A payment-bill provider whose getQueryFilter keeps only status-D bills with non-zero unsettled
 * and unlocked partial-payment entries, ignoring the settlement object and filterType.
 * getServletFilter presets the payee name and currency from the bill passed to it.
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
 * <p>手工核销付款单Provider</p>
 *
 **/
public class ManualSettlePayBillServletProvider extends ManualSettlePayBillProvider {

	public ManualSettlePayBillServletProvider(ManualProviderParam param) {
		super(param);
	}

	@Override
	public QFilter getQueryFilter(QFilter gridFilter) {
		QFilter filter = new QFilter("entry.settleorg", "=", orgPk);
		if (gridFilter != null) {
			filter.and(gridFilter);
		}
		filter.and("billstatus", "=", "D")
				.and("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE)
				.and("entry.e_unsettledamt", "<>", 0)
				.and("entry.e_unlockamt", "<>", 0);
		return filter;
	}

	@Override
	public FilterCondition getServletFilter(DynamicObject finarbill) {
		FilterCondition fc = new FilterCondition();
		List<SimpleFilterRow> rows = new ArrayList<>();
		fc.setFilterRow(rows);
		// The settlement object is matched on payeename, the name field of cas_paybill, with the
		// same compare type 67 as the currency row.
		SimpleFilterRow asstActRow = new SimpleFilterRow();
		asstActRow.setCompareType("67");
		asstActRow.setFieldName("payeename");//cas_paybill
		asstActRow.setLogic("0");
		List<FilterValue> asstactValues = new ArrayList<>();
		FilterValue asstactValue = new FilterValue();
		asstactValue.setValue(finarbill.getString("asstact.name"));
		asstactValues.add(asstactValue);
		asstActRow.setValue(asstactValues);
		rows.add(asstActRow);

		SimpleFilterRow currencyRow = new SimpleFilterRow();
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
