/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterField;

/**
 * Helpers over entity types.
 */
public class EntityTypeUtil {

    /** The filter fields of all fields of the entity (head and entries). */
    public List<FilterField> getFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        for (EntityType level : entityType.getAllEntities().values()) {
            for (String name : level.getFields().keySet()) {
                FilterField field = FilterField.create(entityType, level == entityType ? name : level.getName() + "." + name);
                if (field != null) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** The levels of the type: the head first, then its entries and sub-entries in order. */
    public static List<EntryEntityDto> getEntryEntities(EntityType type) {
        List<EntryEntityDto> list = new ArrayList<>();
        for (EntityType level : type.getAllEntities().values()) {
            list.add(new EntryEntityDto(level.getName()));
        }
        return list;
    }
}
