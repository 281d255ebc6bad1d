/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

/**
 * A field a filter can use: its property, its name on its level, its full name (path from the entity) and
 * its caption.
 */
public class FilterField {

    private IDataEntityProperty fieldProp;
    private String fieldName;
    private String fullFieldName;
    private LocaleString caption;

    public FilterField() {
    }

    public FilterField(IDataEntityProperty fieldProp, String fieldName, String fullFieldName, LocaleString caption) {
        this.fieldProp = fieldProp;
        this.fieldName = fieldName;
        this.fullFieldName = fullFieldName;
        this.caption = caption;
    }

    /**
     * The filter field of a field of the entity named by its full name (a path "entry.field" for an entry
     * field), or null when the entity has no such field.
     */
    public static FilterField create(EntityType entityType, String fullFieldName) {
        IDataEntityProperty p = entityType.findProperty(fullFieldName);
        if (p == null) {
            return null;
        }
        return new FilterField(p, p.getName(), fullFieldName, p.getDisplayName());
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public void setFieldProp(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName == null ? fieldName : fullFieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public String toString() {
        return "FilterField[" + getFullFieldName() + "]";
    }
}
