/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A column of a report list: a plain column or a group of columns, with a caption and a key.
 */
public abstract class AbstractReportColumn {

    private LocaleString caption;
    private String fieldKey;

    public LocaleString getCaption() {
        return caption == null ? new LocaleString(fieldKey == null ? "" : fieldKey) : caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + fieldKey + ": " + getCaption() + "]";
    }
}
