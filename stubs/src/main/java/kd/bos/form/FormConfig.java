/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The settings of a form from its metadata: its entity, caption and the way it opens by default.
 */
public class FormConfig {

    private String formId;
    private String entityTypeId;
    private LocaleString caption;
    private ShowType showType = ShowType.MainNewTabPage;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
