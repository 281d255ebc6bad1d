/*
 * Narrows the receivable provider to red receivable bills by overriding only getQueryFilter; the
 * default filter, selector and entity number are inherited. It always requires status C, ignores
 * filterType and submit settlement, and tests amounts with a fixed '< 0'. In total display the
 * tests are on the header unsettleamount and recamount; otherwise they are on entry.e_unlockamt or
 * planentity.unplanlockamt, depending on settleEntryParam. The counterparty is always matched
 * through the masterid-based id list.
 */
package kd.fi.arapcommon.service.manualsettle;

import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.helper.BaseDataHelper;

public class ManualSettleFinArRedBillProvider extends ManualSettleFinArBillProvider {
    
    public ManualSettleFinArRedBillProvider(ManualProviderParam param) {
        super(param);
    }
    
    /**
     * 获取红字应收单默认查询条件
         * 组织等于列表选择组织
         * 按条件进行过滤（单据状态，已核销金额等条件）
     */
    @Override
    public QFilter getQueryFilter(QFilter gridFilter) {
        QFilter filter = new QFilter("org", "=", orgPk);
        if (gridFilter != null) {
            filter.and(gridFilter);
        }
        // 查询状态为C
        filter.and("billstatus", "=", "C");
        
        if (this.param.isTotalDisplay()) {
            // 待核销金额
            filter.and("unsettleamount", "<", 0);
            // 红字
            filter.and("recamount", "<", 0);
        } else if (1 == this.settleEntryParam) {
            filter.and("entry.e_unlockamt", "<", 0);
        } else if (2 == this.settleEntryParam) {
            filter.and("planentity.unplanlockamt", "<", 0);
        }
        
        // 往来单位
        if (asstact != null) {
            filter.and("asstact", "in",
                    BaseDataHelper.getBaseDataIds(asstact.getDataEntityType().getName(), asstact.getLong("masterid")));
        }
        // 是否冲销过
        filter.and("hadwrittenoff", "=", Boolean.FALSE);
        // 是否被冲销过
        filter.and("iswrittenoff", "=", Boolean.FALSE);
        
        return filter;
    }
}
