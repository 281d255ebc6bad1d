/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.fi.plugin.ArApConvert.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;

/**
 * Conversion helpers of the AR/AP convert module.
 */
public class BOTPHelper {

    /** Whether a converted bill is saved by the push itself: the rule saves, or the bill has an id. */
    public static boolean isPushAndSave(ConvertRuleElement rule, DynamicObject bill) {
        return rule != null && rule.isAutoSave() || bill.getLong("id") != 0L;
    }
}
