/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.org.model;

/**
 * The views (business functions) of the org structure, by view type number; each has its flag
 * field on bos_org.
 */
public enum OrgViewTypeEnum {
    IS_SALE("02", "fissale"),
    IS_PURCHASE("03", "fispurchase"),
    IS_INVENTORY("04", "fisinventory"),
    IS_BANKROLL("09", "fisbankroll"),
    IS_ACCOUNTING("10", "fisaccounting");

    private final String viewType;
    private final String orgField;

    OrgViewTypeEnum(String viewType, String orgField) {
        this.viewType = viewType;
        this.orgField = orgField;
    }

    public String getViewType() {
        return viewType;
    }

    /** The boolean field of bos_org that marks an org of this view. */
    public String getOrgField() {
        return orgField;
    }

    /** The view of the type number; null when none. */
    public static OrgViewTypeEnum of(String viewType) {
        for (OrgViewTypeEnum v : values()) {
            if (v.viewType.equals(viewType)) {
                return v;
            }
        }
        return null;
    }
}
