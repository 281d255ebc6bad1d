/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/**
 * Builds show parameters for list forms.
 */
public class ShowFormHelper {

    /** The list form that shows the bills of an entity. */
    public static final String LIST_FORM = "bos_list";
    /** The list form that picks base data or bills (F7). */
    public static final String LIST_F7_FORM = "bos_listf7";

    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect) {
        return createShowListForm(entityNumber, isMultiSelect, 0, true);
    }

    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int f7Style) {
        return createShowListForm(entityNumber, isMultiSelect, f7Style, true);
    }

    /**
     * A list of the entity's bills: a picker (modal, look-up) when lookUp is set, else a list page.
     */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int f7Style,
            boolean lookUp) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityNumber);
        p.setFormId(lookUp ? LIST_F7_FORM : LIST_FORM);
        p.setMultiSelect(isMultiSelect);
        p.setF7Style(f7Style);
        p.setLookUp(lookUp);
        p.getOpenStyle().setShowType(lookUp ? ShowType.Modal : ShowType.MainNewTabPage);
        return p;
    }
}
