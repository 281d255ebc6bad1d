/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

/** Parts of cache keys that keep data of different accounts apart. */
public class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    /** The current account (data centre) id. */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
