/*
 * Maps a bill entity key to a freeze-list data source, creating a fresh instance on each call.
 */
package kd.fi.arapcommon.service.freeze.selector;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 冻结列表数据源工厂：按单据实体取数据源
 */
public class FreezeListFactory {

    private FreezeListFactory() {
    }

    /**
     * 获取冻结列表数据源
     *
     * @param billEntity 单据实体：ap_finapbill 财务应付单，ap_payapply 付款申请单
     * @return 数据源
     */
    public static IFreezeListProvider getFreezeListProvider(String billEntity) {
        if ("ap_finapbill".equals(billEntity)) {
            return new FinApBillProvider();
        } else if ("ap_payapply".equals(billEntity)) {
            return new ApplyPayBillProvider();
        }
        // Any other key, null included, fails with a localized business error that names the key.
        throw new KDBizException(String.format(ResManager.loadKDString("%s没有对应的冻结数据源。", "FreezeListFactory_0",
            "fi-arapcommon"), billEntity));
    }
}
