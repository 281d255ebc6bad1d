/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A list column showing a field (its key, the field it shows, caption and position).
 */
public class ListColumn implements IListColumn {

    private String key;
    private String fieldName;
    private LocaleString caption;
    private int seq;

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The field the column shows (a path such as "creator.name"). */
    public String getFieldKey() {
        return fieldName == null ? key : fieldName;
    }

    public String getFieldName() {
        return getFieldKey();
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getFieldKey() + "]";
    }
}
