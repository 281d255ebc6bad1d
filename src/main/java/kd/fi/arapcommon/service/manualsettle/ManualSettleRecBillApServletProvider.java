/*
 * A receipt-bill provider whose getQueryFilter keeps status-D bills of the settle org with
 * partial-receivable entries that have non-zero unsettled and unlocked amounts, without using the
 * settlement object or filterType. getServletFilter presets the payer name and currency from the
 * bill passed in.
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
 * <p>手工核销收款单Provider</p>
 *
 **/
public class ManualSettleRecBillApServletProvider extends ManualSettleRecBillProvider {

	public ManualSettleRecBillApServletProvider(ManualProviderParam param) {
		super(param);
	}

	@Override
	public QFilter getQueryFilter(QFilter gridFilter) {
		// 限制单据状态和收款类型，且需存在未结算、未锁定金额
		QFilter filter = new QFilter("entry.e_settleorg", "=", orgPk);
		if (gridFilter != null) {
			filter.and(gridFilter);
		}
		filter.and("billstatus", "=", "D")
				.and("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE)
				.and("entry.e_unsettledamt", "<>", 0)
				.and("entry.e_unlockamt", "<>", 0);

		return filter;
	}

	@Override
	public FilterCondition getServletFilter(DynamicObject finapbill) {
		//构造并返回过滤条件
		FilterCondition fc = new FilterCondition();
		List<SimpleFilterRow> rows = new ArrayList<>();
		fc.setFilterRow(rows);
		// Two rows, each with logic 0 and compare type 67: the bill's settlement-object name is
		// matched against payername and its currency name against currency.name.
		SimpleFilterRow asstActRow = new SimpleFilterRow();
		asstActRow.setCompareType("67");
		asstActRow.setFieldName("payername");
		asstActRow.setLogic("0");
		List<FilterValue> asstactValues = new ArrayList<>();
		FilterValue asstactValue = new FilterValue();
		asstactValue.setValue(finapbill.getString("asstact.name"));
		asstactValues.add(asstactValue);
		asstActRow.setValue(asstactValues);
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
		return fc;
	}

}
