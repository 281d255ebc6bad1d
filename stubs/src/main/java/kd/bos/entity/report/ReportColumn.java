/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.report;

/**
 * A report column: the row field it shows (fieldKey), its type ("text", "amount", "price", "qty",
 * "date", "basedata" with the entity and the property shown...), for amounts the field holding the
 * currency, and whether it is hidden or a hyperlink.
 */
public class ReportColumn extends AbstractReportColumn {

    private String fieldType = "text";
    private String currencyField;
    private String entityId;
    private String displayProp;
    private boolean hide;
    private boolean hyperlink;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    /** The entity of a basedata column. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The property of the basedata that a basedata column shows. */
    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    /** A null value counts as no hyperlink. */
    public void setHyperlink(Boolean hyperlink) {
        this.hyperlink = Boolean.TRUE.equals(hyperlink);
    }
}
