/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.lang;

import kd.bos.context.RequestContext;

/** The languages a user can work in; the current one comes from the request context. */
public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The language of the current request. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
