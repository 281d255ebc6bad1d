/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.standin.BotpPush;

/**
 * Pushes source bills to a target entity by a convert rule (see kd.bos.standin.BotpPush).
 */
public class ConvertServiceHelper {

    /**
     * Converts the selected source rows by the rule (args' rule id, else the first enabled rule from
     * the source to the target); a business failure is reported in the result.
     */
    public static ConvertOperationResult push(PushArgs args) {
        return BotpPush.push(args);
    }
}
