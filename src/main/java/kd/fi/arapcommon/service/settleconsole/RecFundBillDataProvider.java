/*
 * Fund-service variant of the receipt-bill provider. It inherits the selectors, defaults and
 * merging of received-bill rows, and replaces only the query filter.
 */
package kd.fi.arapcommon.service.settleconsole;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * 资金服务端单据数据提供者(收款)
 * 
 *
 */
public class RecFundBillDataProvider extends RecBillDataProvider {

    public RecFundBillDataProvider(BillDataProviderParam param) {
        super(param);
    }

    @Override
    public QFilter getQueryFilter() {
        QFilter filter = new QFilter("entry.e_settleorg", "=", param.getOrgPk());
        if (param.getGridFilter() != null) {
            filter.and(param.getGridFilter());
        }
        // A selected counterparty narrows rows only under asstandcur, and only by payer name.
        // There is no main-file handling, and unsettled amounts must be positive for every settle
        // relation.
        if (!StringUtils.isEmpty(param.getAsstactId()) && "asstandcur".equals(param.getMatchCondition())) {// 选中了右列的某一个往来单位或组织
                //范畴【基础资料角色】的名字匹配“往来对象名称”
            List<String> asstactName = getAsstact(param.getAsstactype(),param.getAsstactId());
            filter.and("payername","in",asstactName);
        }

        filter.and("billstatus", "=", "D")
                .and("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE)
                .and("entry.e_unsettledamt", ">", 0);

        return filter;
    }

}
