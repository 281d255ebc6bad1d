/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp;

import kd.bos.standin.BotpMeta;

/**
 * Convert rules by id, read from their metadata files.
 */
public class ConvertRuleCache {

    /** The rule of an id (the rule file's key or its "id"), or null when there is none. */
    public static ConvertRuleElement loadRule(String ruleId) {
        return BotpMeta.convertRule(ruleId);
    }
}
