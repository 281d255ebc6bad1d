/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/**
 * A tab: its pages are its items; the current page and the select listeners.
 */
public class Tab extends Container {

    private String currentTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** The key of the current page: the one activated or selected last, else the first. */
    public String getCurrentTab() {
        if (currentTab == null && !getItemKeys().isEmpty()) {
            return getItemKeys().get(0);
        }
        return currentTab;
    }

    /** Makes the page current (no event, as on the host). */
    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    /** A user's selection of a page: it becomes current and the listeners hear it. */
    public void selectTab(String tabKey) {
        this.currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(evt);
        }
    }
}
