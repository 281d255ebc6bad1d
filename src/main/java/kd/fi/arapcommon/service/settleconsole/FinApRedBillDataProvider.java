/*
 * Narrows the payable provider to negative bills. It keeps the inherited columns and other members
 * and replaces only the filter, which always requires status C, negative open amounts and both
 * write-off flags false. When a counterparty id is given, it is matched through getBaseDataIds on
 * both sides whatever the match condition.
 */
package kd.fi.arapcommon.service.settleconsole;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;

/**
 * 应付负单
 *
 */
public class FinApRedBillDataProvider extends FinApBillDataProvider {
    public FinApRedBillDataProvider(BillDataProviderParam param) {
        super(param);
    }

    @Override
    public QFilter getQueryFilter() {
        QFilter filter = new QFilter("org", "=", param.getOrgPk());
        if (param.getGridFilter() != null) {
            filter.and(param.getGridFilter());
        }
        // 已审核
        filter.and("billstatus", "=", "C");
        // 未结算金额小于0
        if (param.isTotalDisplay()) {
            // In total display, both the header unsettled amount and the header total must be
            // below 0 and no entry condition is added; otherwise only the unlocked amount of the
            // chosen entry is tested.
            filter.and("unsettleamount", "<", 0);
            filter.and("pricetaxtotal", "<", 0);
        } else if (1 == param.getSettleEntry()) {
            filter.and("detailentry.unlockamt", "<", 0);
        } else if (2 == param.getSettleEntry()) {
            filter.and("planentity.unplanlockamt", "<", 0);
        }
        // 未设置核销中/已核销
        filter.and("hadwrittenoff", "=", false);
        filter.and("iswrittenoff", "=", false);
        // 往来类型
        if (param.isMain()) {
            filter.and("asstacttype", "=", param.getAsstactype());
        }
        // 往来户
        if (!StringUtils.isEmpty(param.getAsstactId())) {
            // 已选定往来户时，只加载相同往来户的单据
            filter.and("asstact", "in",
                    BaseDataHelper.getBaseDataIds(param.getAsstactype(), Long.parseLong(param.getAsstactId())));
        }else{
            // Reached only when no counterparty id is given; only the main side with a non-empty
            // master id set is narrowed, to the ids of the records loaded by masterid.
            if (!ObjectUtils.isEmpty(param.getMainAsstactIdSet()) && param.isMain()) {
                Map<Object, DynamicObject> asstactMap = BusinessDataServiceHelper.loadFromCache(param.getAsstactype(),
                        "id,name", new QFilter[] { new QFilter("masterid", "in", param.getMainAsstactIdSet()) });
                filter.and("asstact", "in", asstactMap.keySet());
            }
        }
        return filter;
    }
}
