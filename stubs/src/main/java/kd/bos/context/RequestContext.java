/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

/**
 * Who is working and where: the current user, the org they work in, the account (data centre) and
 * tenant, the language, and ids of the request. Each thread has its own; a thread that has none
 * gets a copy of the default context (which the runner and tests fill with {@link #setDefault} or
 * replace per thread with {@link #set}). Thread pools hand the submitting thread's context on.
 */
public class RequestContext {

    private static volatile RequestContext defaultContext = new RequestContext();

    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private long currUserId;
    private String userName = "";
    private long orgId;
    private String accountId = "standin";
    private String tenantId = "standin";
    private Lang lang = Lang.zh_CN;
    private String loginIP = "127.0.0.1";
    private String requestId = UUID.randomUUID().toString();
    private String traceId = UUID.randomUUID().toString().replace("-", "");

    /** The current thread's context (a copy of the default when it has none yet). */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = defaultContext.copy();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Makes the given context the current thread's; null drops it. */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    /** Makes the given context the default of threads that have none, and the current one. */
    public static void setDefault(RequestContext ctx) {
        defaultContext = ctx == null ? new RequestContext() : ctx;
        CURRENT.set(defaultContext.copy());
    }

    /** A copy with a new request id (same trace id, user, org, account, language). */
    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.userName = userName;
        c.orgId = orgId;
        c.accountId = accountId;
        c.tenantId = tenantId;
        c.lang = lang;
        c.loginIP = loginIP;
        c.traceId = traceId;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
