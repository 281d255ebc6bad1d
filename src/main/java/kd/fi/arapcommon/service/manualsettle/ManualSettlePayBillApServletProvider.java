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
public class ManualSettlePayBillApServletProvider extends ManualSettlePayBillProvider {

	public ManualSettlePayBillApServletProvider(ManualProviderParam param) {
		super(param);
	}

	@Override
	public QFilter getQueryFilter(QFilter gridFilter) {
		QFilter filter = new QFilter("entry.settleorg", "=", orgPk);
		if (gridFilter != null) {
			filter.and(gridFilter);
		}

		// Both amounts must be non-zero here, unlike the base class, which tests only the
		// unsettled amount with the filterType sign.
		filter.and("billstatus", "in", new String[]{"D", "F", "I"})
				.and("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE)
				.and("entry.e_unsettledamt", "<>", 0)
				.and("entry.e_unlockamt", "<>", 0);

		if (param.isOnlyShowPre()) {
			//只显示预付款
			filter.and(new QFilter("entry.e_paymenttype.biztype", "=", "202"));
		}

		return filter;
	}

	@Override
	public FilterCondition getServletFilter(DynamicObject finapbill) {
		//构造并返回过滤条件
		FilterCondition fc = new FilterCondition();
		List<SimpleFilterRow> rows = new ArrayList<>();

		// Three rows, each with logic 0, copy the given bill's settlement-object type,
		// settlement-object name and currency name into the payee type, payee name and currency
		// columns.
		SimpleFilterRow asstacttypeRow = new SimpleFilterRow();
		asstacttypeRow.setCompareType("105");
		asstacttypeRow.setFieldName("itempayeetype");
		asstacttypeRow.setLogic("0");
		List<FilterValue> asstacttypeValues = new ArrayList<>();
		FilterValue asstacttypeValue = new FilterValue();
		asstacttypeValue.setValue(finapbill.getString("asstacttype"));
		asstacttypeValues.add(asstacttypeValue);
		asstacttypeRow.setValue(asstacttypeValues);
		rows.add(asstacttypeRow);

		SimpleFilterRow asstActRow = new SimpleFilterRow();
		asstActRow.setCompareType("800");
		asstActRow.setFieldName("itempayee.name");
		asstActRow.setLogic("0");
		List<FilterValue> asstActTypeValues = new ArrayList<>();
		FilterValue asstActTypeValue = new FilterValue();
		asstActTypeValue.setValue(finapbill.getString("asstact.name"));
		asstActTypeValues.add(asstActTypeValue);
		asstActRow.setValue(asstActTypeValues);
		rows.add(asstActRow);

		SimpleFilterRow currencyRow = new SimpleFilterRow();
		currencyRow.setCompareType("67");
		currencyRow.setFieldName("currency.name");
		currencyRow.setLogic("0");
		List<FilterValue> currencyValues = new ArrayList<>();
		FilterValue currencyValue = new FilterValue();
		currencyValue.setValue(finapbill.getString("currency.name"));
		currencyValues.add(currencyValue);
		currencyRow.setValue(currencyValues);
		rows.add(currencyRow);

		fc.setFilterRow(rows);
		return fc;
	}

}
