/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * The editor of a field: its property in the model, the entry that holds it, its caption and whether it
 * must be filled.
 */
public class FieldEdit extends Control {

    private boolean mustInput;
    private LocaleString caption;

    /** The field's property in the form's model (the field key is the control key). */
    public IDataEntityProperty getProperty() {
        IDataModel model = getModel();
        return model == null ? null : model.getProperty(getKey());
    }

    public String getFieldKey() {
        return getKey();
    }

    /** The key of the entry that holds the field, or "" for a head field. */
    public String getEntryKey() {
        IDataEntityProperty p = getProperty();
        IDataModel model = getModel();
        if (p == null || model == null) {
            return "";
        }
        IDataEntityType parent = p.getParent();
        Object mainType = model.getDataEntityType();
        return parent == null || parent == mainType ? "" : parent.getName();
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
