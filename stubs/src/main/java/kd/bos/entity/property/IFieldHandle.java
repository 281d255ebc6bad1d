/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.property;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

/**
 * A field that can be offered as a filter field.
 */
public interface IFieldHandle {

    FilterField createFilterField(MainEntityType entityType, String fieldName);
}
