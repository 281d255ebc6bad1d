/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/**
 * A panel holding other controls (their keys come from the form's metadata).
 */
public class Container extends Control {

    private final List<String> itemKeys = new ArrayList<>();
    private boolean collapse;

    /** Sets the keys of the controls inside (the view does this from the metadata). */
    public void setItemKeys(List<String> keys) {
        itemKeys.clear();
        itemKeys.addAll(keys);
    }

    public List<String> getItemKeys() {
        return itemKeys;
    }

    /** The controls inside, in order. */
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (String k : itemKeys) {
            Control c = getView() == null ? null : getView().getControl(k);
            if (c != null) {
                items.add(c);
            }
        }
        return items;
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
