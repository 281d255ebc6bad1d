/*
 * Stand-in for the AP application (see README.md): the plug-in of its check condition dialog.
 */
package kd.fi.ap.formplugin;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The check condition dialog (ap_helathcondition): OK returns the orgs, the date range and the more-filter
 * condition (with its entity) to the list that opened it, and closes.
 */
public class HealthConditionPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            HashMap<String, Object> condition = new HashMap<>();
            for (String field : new String[] {"orgs", "startdate", "enddate", "morefilterval_tag", "entitynumber"}) {
                condition.put(field, getModel().getValue(field));
            }
            getView().returnDataToParent(condition);
            getView().close();
        }
    }
}
