/*
 * Inherits rows, selectors, counts and paid bill merging from PayBillDataProvider but replaces the
 * filter. The new filter drops the payee type and main-side checks, matches payees by name for
 * asstandcur matching with a single id, and keeps only positive unsettled entries.
 */
package kd.fi.arapcommon.service.settleconsole;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

public class PayFundBillDataProvider extends PayBillDataProvider {

    public PayFundBillDataProvider(BillDataProviderParam param) {
        super(param);
    }

    /**
     * 可选单据条件：相同结算组织；按往来户名称匹配收款人（往来户+币别匹配时）；
     * 单据状态为 D/F/I、部分付款且可结算金额大于0
     */
    @Override
    public QFilter getQueryFilter() {
        QFilter filter;
        filter = new QFilter("entry.settleorg", "=", param.getOrgPk());
        if (param.getGridFilter() != null) {
            filter.and(param.getGridFilter());
        }
        // Name matching here depends neither on the settle relation nor on the main side.
        if (!StringUtils.isEmpty(param.getAsstactId()) && "asstandcur".equals(param.getMatchCondition())) {
            List<String> asstactName = this.getAsstact(param.getAsstactype(), param.getAsstactId());
            filter.and("payeename", "in", asstactName);
        }
        // 可结算金额大于0
        filter.and("billstatus", "in", new String[] {"D", "F", "I"})
                .and("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE)
                .and("entry.e_unsettledamt", ">", 0);
        return filter;
    }
}
