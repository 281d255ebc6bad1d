/*
 * Fund receipt-refund provider: its query filter matches the counterparty only by payer name and
 * keeps positive unsettled amounts whatever filterType holds. Everything else is inherited,
 * including appending received-bill rows.
 */
package kd.fi.arapcommon.service.manualsettle;

import kd.bos.orm.query.QFilter;

/**
 * 资金收款退款单信息提供者
 */
public class ManualSettleRecFundBillProvider extends ManualSettleRecBillProvider {

    public ManualSettleRecFundBillProvider(ManualProviderParam param) {
        super(param);
    }

    // 【手工核销选择单据页】设置数据过滤条件。
    @Override
    public QFilter getQueryFilter(QFilter gridFilter) {
        QFilter filter = new QFilter("entry.e_settleorg", "=", orgPk); // 结算组织
        if (gridFilter != null) {
            filter.and(gridFilter);
        }
        if (asstact != null) {
            filter.and("payername", "=", asstact.getString("name"));
        }
        // The ">" sign is fixed, so negative and zero unsettled entries never appear for this
        // provider.
        filter.and("billstatus", "=", "D") // 单据状态
              .and("entry.e_receivingtype.ispartreceivable", "=", true) // 允许部分执行
              .and("entry.e_unsettledamt", ">", 0); // 可用核销金额
        return filter;
    }

}
