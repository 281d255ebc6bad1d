package kd.fi.arapcommon.service.log;

import kd.fi.arapcommon.util.StdConfig;

/**
 * 单据操作日志的辅助方法
 */
public class BillLogHelper {

    /** 配置项前缀：oplog.selector.实体标识 = 记录日志时重新加载单据的字段 */
    private static final String SELECTOR_KEY_PREFIX = "oplog.selector.";

    private BillLogHelper() {
    }

    /**
     * 记录日志时重新加载单据所用的字段
     *
     * @param entity 单据实体标识
     * @return 配置的字段（逗号分隔），未配置时为 null，表示加载全部字段
     */
    public static String getBillSelector(String entity) {
        // Example: entity ap_finapbill reads oplog.selector.ap_finapbill. A null entity reads
        // oplog.selector.null.
        return StdConfig.get(SELECTOR_KEY_PREFIX + entity);
    }
}
