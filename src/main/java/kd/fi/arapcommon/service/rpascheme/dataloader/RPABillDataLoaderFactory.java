/*
 * Maps a bill entity key to the RPA bill data loader for that bill and passes the load parameters
 * on to the loader's constructor. Any other key fails with a business exception.
 */
package kd.fi.arapcommon.service.rpascheme.dataloader;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.service.rpascheme.entity.RPABillDataParam;

/**
 * RPA单据数据加载器工厂：按单据标识创建加载器
 */
public class RPABillDataLoaderFactory {

    /**
     * Private constructor, so the class is used only through its static method.
     */
    private RPABillDataLoaderFactory() {
    }

    /**
     * 创建单据数据加载器
     *
     * @param entityKey 单据标识：ap_finapbill、ar_finarbill、cas_paybill、cas_recbill
     * @param param 加载参数
     * @return 加载器
     */
    public static RPABillDataLoader createInstance(String entityKey, RPABillDataParam param) {
        // Each literal is the receiver of equals, so a null entityKey falls through to the
        // exception rather than throwing a NullPointerException.
        if ("ap_finapbill".equals(entityKey)) {
            return new FinApRPABillDataLoader(param);
        } else if ("ar_finarbill".equals(entityKey)) {
            return new FinArRPABillDataLoader(param);
        } else if ("cas_paybill".equals(entityKey)) {
            return new CasPayRPABillDataLoader(param);
        } else if ("cas_recbill".equals(entityKey)) {
            return new CasRecRPABillDataLoader(param);
        }
        // The message is a localized resource with the unmatched key filled into its %s
        // placeholder, so passing ap_busbill gives an exception that names ap_busbill.
        throw new KDBizException(String.format(ResManager.loadKDString("%s没有对应的单据数据加载器。", "RPABillDataLoaderFactory_0",
            "fi-arapcommon"), entityKey));
    }
}
