/*
 * Static helpers for report queries; the class cannot be instantiated.
 */
package kd.fi.arapcommon.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 报表工具类
 */
public class ReportHelper {

    private ReportHelper() {
    }

    /**
     * 过滤条件中所选基础资料的主键：多选基础资料行取其 fbasedataid 的主键，否则取数据包自身的主键
     *
     * @param basedatas 过滤条件的值
     * @return 主键，没有所选资料时为空列表
     */
    public static List<Object> getBasedataIds(DynamicObjectCollection basedatas) {
        List<Object> ids = new ArrayList<>(basedatas == null ? 0 : basedatas.size());
        if (basedatas == null) {
            return ids;
        }
        for (DynamicObject basedata : basedatas) {
            // Null rows are skipped, so the result can be shorter than the collection.
            if (basedata == null) {
                continue;
            }
            // The property is checked first so that a row whose type lacks fbasedataid is not
            // asked for it.
            Object value = basedata.getDynamicObjectType().getProperty("fbasedataid") == null ? null
                    : basedata.get("fbasedataid");
            // fbasedataid may hold the loaded object or just its id. When it is absent or null,
            // the row's own primary key is used.
            if (value instanceof DynamicObject) {
                ids.add(((DynamicObject) value).getPkValue());
            } else if (value != null) {
                ids.add(value);
            } else {
                ids.add(basedata.getPkValue());
            }
        }
        return ids;
    }
}
