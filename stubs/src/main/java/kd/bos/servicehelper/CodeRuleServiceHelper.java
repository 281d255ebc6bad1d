/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

/** The older entry to the code rules (see kd.bos.servicehelper.coderule.CodeRuleServiceHelper). */
public class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    /** The next number by the entity's rule for the org; null when it has no rule. */
    public static String getNumber(String entityKey, DynamicObject dataEntity, String orgId) {
        return kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(entityKey, dataEntity, orgId);
    }
}
