/*
 * A payment-bill query that matches the settlement object by payee name for every relation.
 * Whatever filterType is, it keeps only entries with a positive unsettled amount; columns and row
 * merging follow the base class.
 */
package kd.fi.arapcommon.service.manualsettle;

import kd.bos.orm.query.QFilter;

/**
 * <p>手工核销付款单Provider</p>
 *
 **/
public class ManualSettlePayFundBillProvider extends ManualSettlePayBillProvider {

	public ManualSettlePayFundBillProvider(ManualProviderParam param) {
		super(param);
	}

	@Override
	public QFilter getQueryFilter(QFilter gridFilter) {
		QFilter filter = new QFilter("entry.settleorg", "=", orgPk);
		if (gridFilter != null) {
			filter.and(gridFilter);
		}

		if (asstact != null) {
			filter.and("payeename", "=", asstact.getString("name"));
		}

		filter.and("billstatus", "in", new String[]{"D", "F", "I"})
				.and("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE)
				.and("entry.e_unsettledamt", ">", 0);
		return filter;
	}
}
