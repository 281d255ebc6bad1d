/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.data.idi.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The form plug-in of an intelligent side panel of a bill; plug-ins extend it as any form plug-in.
 */
public class SmartPanelPlugin extends AbstractFormPlugin {

    /** The key of the panel: the id of the panel's form. */
    protected String getSmartPanelKey() {
        return getView().getFormShowParameter().getFormId();
    }
}
