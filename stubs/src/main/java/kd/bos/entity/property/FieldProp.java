/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

/**
 * A field of an entity: a simple property with a typed default value (text "", numbers 0, flags false).
 */
public class FieldProp extends DynamicProperty implements IFieldHandle {

    private Object defaultValue;
    private boolean mustInput;

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
        this.defaultValue = defaultValue;
    }

    /** The default value of a new object; mutable defaults (texts in several languages, dates) are copied. */
    @Override
    public Object getDefaultValue() {
        if (defaultValue instanceof LocaleString) {
            LocaleString copy = new LocaleString();
            copy.putAll((LocaleString) defaultValue);
            return copy;
        }
        if (defaultValue instanceof Date) {
            return new Date(((Date) defaultValue).getTime());
        }
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** A filter field of this property, named by the given key within the entity. */
    @Override
    public FilterField createFilterField(MainEntityType entityType, String fieldName) {
        return FilterField.create(entityType, fieldName);
    }

    /** The typed default of a property type: text "", numbers zero, flags false, others null. */
    public static Object typedDefault(Class<?> type) {
        if (type == String.class) {
            return "";
        }
        if (type == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (type == Long.class) {
            return 0L;
        }
        if (type == Integer.class) {
            return 0;
        }
        if (type == Boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }
}
