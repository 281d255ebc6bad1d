/*
 * Works out which material type values count as physical goods. It reads the combo items of
 * bd_material's materialtype field from metadata and drops types 7, 8 and 9. When metadata yields
 * nothing usable, it falls back to the goods type alone.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

/**
 * 物料过滤：按物料类型（bd_material.materialtype）区分实物物料和费用、资产、服务类物料
 */
public class MaterialFilterHelper {

    /**
     * 物料类型：物资
     */
    public static final String MATERIALTYPE_GOODS = "1";

    /**
     * 非实物的物料类型：7 费用，8 资产，9 服务
     */
    private static final List<String> NOT_GOODS_TYPES = Arrays.asList("7", "8", "9");

    private MaterialFilterHelper() {
    }

    /**
     * 实物物料的类型：物料类型下拉项中除费用、资产、服务以外的值；取不到下拉项时只有物资
     *
     * @return 物料类型值
     */
    public static List<String> getMaterialTypes() {
        List<String> types = new ArrayList<>(4);
        MainEntityType materialType = EntityMetadataCache.getDataEntityType("bd_material");
        // A missing entity type, or a property that is not a combo field, leaves the list empty,
        // and the fallback below then applies.
        IDataEntityProperty property = materialType == null ? null : materialType.getProperty("materialtype");
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                if (!NOT_GOODS_TYPES.contains(item.getValue())) {
                    types.add(item.getValue());
                }
            }
        }
        // The fallback also covers a combo whose only items are 7, 8 and 9, so the returned list
        // is never empty.
        if (types.isEmpty()) {
            types.add(MATERIALTYPE_GOODS);
        }
        return types;
    }
}
