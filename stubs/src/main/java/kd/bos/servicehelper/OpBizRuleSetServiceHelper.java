/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Business rules registered on the operations of an entity: per entity, per rule key, the
 * operations the rule runs on. Kept in memory for the life of the process.
 */
public class OpBizRuleSetServiceHelper {

    private static final Map<String, Map<String, List<String>>> RULES = new HashMap<>();

    private OpBizRuleSetServiceHelper() {
    }

    /** Registers the rule on the operations of the entity (replacing an earlier registration). */
    public static synchronized void saveOpBizRuleSet(String entityNumber, String ruleKey, List<String> operations) {
        RULES.computeIfAbsent(entityNumber, k -> new LinkedHashMap<>()).put(ruleKey, new ArrayList<>(operations));
    }

    /** Removes the rule from the entity. */
    public static synchronized void deleteOpBizRuleSet(String entityNumber, String ruleKey) {
        Map<String, List<String>> rules = RULES.get(entityNumber);
        if (rules != null) {
            rules.remove(ruleKey);
        }
    }

    /** The rule keys registered on the operation of the entity. */
    public static synchronized List<String> getRuleKeys(String entityNumber, String operationKey) {
        List<String> keys = new ArrayList<>();
        Map<String, List<String>> rules = RULES.get(entityNumber);
        if (rules != null) {
            rules.forEach((key, ops) -> {
                if (ops.contains(operationKey)) {
                    keys.add(key);
                }
            });
        }
        return keys;
    }
}
