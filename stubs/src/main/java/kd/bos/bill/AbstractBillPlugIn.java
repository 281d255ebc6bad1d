/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The base of bill form plug-ins.
 */
public class AbstractBillPlugIn extends AbstractFormPlugin {

    /** A bill plug-in hears the item clicks of the bill's main toolbar (tbmain). */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }

    /** Raised for the values a new bill gets while it is filled (the host's initial changes). */
    public void initPropertyChanged(PropertyChangedArgs e) {
    }
}
