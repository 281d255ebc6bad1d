/*
 * Reads the settle extension config of a bill entity and turns its entry rows into value objects
 * or a filter. Every public method goes through loadConfig, which queries the enabled config for
 * the entity on each call with no caching, so each call triggers its own load. Rows missing a
 * required key are skipped. A missing or empty entity name is treated the same as a missing
 * config.
 */
package kd.fi.arapcommon.service.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 结算扩展数据加载：按单据实体读取结算扩展配置（arap_settleextdata）。
 * <p>
 * 每个单据实体一条启用的配置（billentity、enable），包含：
 * <ul>
 * <li>listentry：手工结算列表扩展字段（billkey、billkeyplace、settlebillkeyname）</li>
 * <li>filterentry：手工结算扩展过滤字段（filedkey、matchfieldkey）</li>
 * <li>recordentry：结算记录扩展字段（billkey、keyplace、settlerecordkey）</li>
 * <li>defaultfilter：方案结算的默认过滤条件（QFilter 序列化文本）</li>
 * </ul>
 * 没有配置时返回空集合或 null。
 */
public class SettleExtDataLoader {

    /** 结算扩展配置实体 */
    private static final String EXT_DATA_ENTITY = "arap_settleextdata";

    /**
     * Private constructor, since the class exposes static methods only.
     */
    private SettleExtDataLoader() {
    }

    /**
     * 手工结算列表扩展字段
     *
     * @param entityName 单据实体标识
     * @return 扩展字段，按配置顺序
     */
    public static List<SettleExtDataListKeyVO> loadManualSettleListKeys(String entityName) {
        List<SettleExtDataListKeyVO> keys = new ArrayList<>(4);
        DynamicObject config = loadConfig(entityName);
        if (config == null) {
            return keys;
        }
        // Order follows the loaded collection. Rows with an empty billkey are dropped, while place
        // and title are copied even when empty.
        for (DynamicObject row : config.getDynamicObjectCollection("listentry")) {
            String billKey = row.getString("billkey");
            if (StringUtils.isNotEmpty(billKey)) {
                keys.add(new SettleExtDataListKeyVO(billKey, row.getString("billkeyplace"), row.getString("settlebillkeyname")));
            }
        }
        return keys;
    }

    /**
     * 手工结算扩展过滤字段信息
     *
     * @param entityName 单据实体标识
     * @return 过滤字段信息
     */
    public static List<SettleExtDataFilterKeyVO> loadManualSettleFilterInfo(String entityName) {
        List<SettleExtDataFilterKeyVO> keys = new ArrayList<>(4);
        DynamicObject config = loadConfig(entityName);
        if (config == null) {
            return keys;
        }
        for (DynamicObject row : config.getDynamicObjectCollection("filterentry")) {
            String filedKey = row.getString("filedkey");
            // Only filedkey decides whether a row is kept; matchfieldkey is copied as it is, even
            // when empty.
            if (StringUtils.isNotEmpty(filedKey)) {
                keys.add(new SettleExtDataFilterKeyVO(filedKey, row.getString("matchfieldkey")));
            }
        }
        return keys;
    }

    /**
     * 手工结算扩展过滤字段标识
     *
     * @param entityName 单据实体标识
     * @return 过滤字段标识
     */
    public static List<String> loadManualSettleFilterKeys(String entityName) {
        // Built on loadManualSettleFilterInfo, so it keeps the same order and the same skipped
        // rows, and it returns an empty list rather than null.
        List<SettleExtDataFilterKeyVO> infos = loadManualSettleFilterInfo(entityName);
        List<String> keys = new ArrayList<>(infos.size());
        for (SettleExtDataFilterKeyVO info : infos) {
            keys.add(info.getFiledKey());
        }
        return keys;
    }

    /**
     * 结算记录扩展字段
     *
     * @param entityName 单据实体标识
     * @return 扩展字段
     */
    public static List<SettleRecordExtDataListKeyVO> loadSettleRecordExtListKeys(String entityName) {
        List<SettleRecordExtDataListKeyVO> keys = new ArrayList<>(4);
        DynamicObject config = loadConfig(entityName);
        if (config == null) {
            return keys;
        }
        for (DynamicObject row : config.getDynamicObjectCollection("recordentry")) {
            String billKey = row.getString("billkey");
            String settleRecordKey = row.getString("settlerecordkey");
            // Both billkey and settlerecordkey are required for a row to be kept; keyplace is
            // optional.
            if (StringUtils.isNotEmpty(billKey) && StringUtils.isNotEmpty(settleRecordKey)) {
                keys.add(new SettleRecordExtDataListKeyVO(billKey, row.getString("keyplace"), settleRecordKey));
            }
        }
        return keys;
    }

    /**
     * 方案结算的默认过滤条件
     *
     * @param entityName 单据实体标识
     * @return 默认过滤条件（每次调用新建，调用方可修改），没有配置时为 null
     */
    public static QFilter loadSchemeSettleDefaultFilterKeys(String entityName) {
        DynamicObject config = loadConfig(entityName);
        if (config == null) {
            return null;
        }
        String defaultFilter = config.getString("defaultfilter");
        // An empty stored text is treated like a missing config and yields null rather than an
        // empty filter.
        if (StringUtils.isEmpty(defaultFilter)) {
            return null;
        }
        return QFilter.fromSerializedString(defaultFilter);
    }

    private static DynamicObject loadConfig(String entityName) {
        // Returns before any query when no entity name is given, so every caller gets its empty
        // result.
        if (StringUtils.isEmpty(entityName)) {
            return null;
        }
        QFilter filter = new QFilter("billentity", "=", entityName);
        // Disabled configs are excluded, so switching enable off makes every public method behave
        // as if no config existed.
        filter.and("enable", "=", Boolean.TRUE);
        // Selects only the header and entry fields that the public methods read; any newly read
        // field must be added to this list.
        DynamicObject[] configs = BusinessDataServiceHelper.load(EXT_DATA_ENTITY,
            "billentity,enable,defaultfilter,listentry.billkey,listentry.billkeyplace,listentry.settlebillkeyname,"
                + "filterentry.filedkey,filterentry.matchfieldkey,recordentry.billkey,recordentry.keyplace,recordentry.settlerecordkey",
            new QFilter[]{filter});
        // If several enabled configs match, only the first element of the loaded array is used.
        return configs.length == 0 ? null : configs[0];
    }
}
