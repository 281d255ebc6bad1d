/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The objects of a conversion by entity key: the target bills under the bill's key and their entry rows
 * under each entry's key.
 */
public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> extDataEntityMap = new LinkedHashMap<>();

    /** Adds an object under the key of its entity or entry. */
    public void addExtendedDataEntity(String entityKey, ExtendedDataEntity entity) {
        extDataEntityMap.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    /** The objects under the key (empty when there are none). */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> list = extDataEntityMap.get(entityKey);
        return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
    }

    public Map<String, List<ExtendedDataEntity>> getExtDataEntityMap() {
        return extDataEntityMap;
    }
}
