package kd.fi.arapcommon.unittest.framework.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * 动态对象工具类
 */
public class DynamicObjectUtils {

    /**
     * 将源对象的属性值复制到目标对象，忽略指定的属性。
     * Entry collections are copied row by row into new rows of the target's collection; the rows
     * never take the source row ids, so saving the target gives them their own. Reference and
     * plain values are copied as they are.
     *
     * @param source 源对象
     * @param target 目标对象
     * @param ignoreKeys 不复制的属性名（按属性名精确匹配）
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (ignoreKeys.contains(name)) {
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                // Existing target rows are dropped, so the target ends with exactly the source's
                // rows.
                targetRows.clear();
                // A fresh set leaves the caller's set unchanged. The header's own id is still
                // copied unless ignored; only row ids are skipped.
                Set<String> rowIgnoreKeys = new HashSet<>(ignoreKeys);
                rowIgnoreKeys.add("id");
                for (DynamicObject sourceRow : source.getDynamicObjectCollection(name)) {
                    // Rows reuse the header's ignore list, so a name ignored on the header is also
                    // ignored in every nested row.
                    copy(sourceRow, targetRows.addNew(), rowIgnoreKeys);
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}
