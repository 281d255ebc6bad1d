/*
 * Static entry points onto BOTPConditionService, built per call for an entity name, which
 * evaluates a condition named by condition_tag against a bill or lists the fields its formula
 * uses.
 */
package kd.fi.arapcommon.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.service.BOTPConditionService;

public class BOTPConditionHelper {
    public BOTPConditionHelper() {
    }

    /**
     * Defaults isAllRowMatch to true.
     */
    public static boolean isMatch(DynamicObject bill, String condition_tag) {
        return isMatch(bill, condition_tag, true);
    }

    public static boolean isMatch(DynamicObject bill, String condition_tag, boolean isAllRowMatch) {
        // An empty bill or tag counts as a match, so no condition is evaluated and the caller is
        // not blocked.
        if (ObjectUtils.isEmpty(bill) || ObjectUtils.isEmpty(condition_tag)) {
            return true;
        }
        String entityName = bill.getDataEntityType().getName();
        BOTPConditionService conditionService = new BOTPConditionService(entityName, isAllRowMatch);
        return conditionService.isMatch(bill, condition_tag);
    }

    public static Set<String> getFormulaFieldsName(String entityName, String condition_tag) {
        if (ObjectUtils.isEmpty(entityName) || ObjectUtils.isEmpty(condition_tag)) {
            // Empty inputs return a new empty set rather than null.
            return new HashSet(8);
        }
        BOTPConditionService conditionService = new BOTPConditionService(entityName, true);
        return conditionService.getFormulaFieldsName(condition_tag);
    }
}
