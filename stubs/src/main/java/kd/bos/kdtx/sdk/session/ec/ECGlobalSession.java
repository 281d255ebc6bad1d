/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.constant.Propagation;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.standin.MetadataFiles;

/**
 * Global eventual-consistency sessions, run in this process. {@code begin} opens a session (or,
 * REENTRANT / REQUIRED, joins the open one); {@code register} adds a service call to it. Begun
 * inside a database transaction, the session runs its services when that transaction commits (and
 * drops them on rollback); begun outside one, each service runs as it is registered.
 * <p>
 * A service is found by {@code metadata/<cloudId>.<appId>.<serviceName>.json}
 * ({"kind": "service", "class": class name}) or {@link #bindService}; it must extend
 * {@link BaseECService}. An idempotent service whose call key already ran is not run again. A
 * service that throws or answers unsuccessfully leaves the session unfinished (its business ids stay
 * locked, see {@code TxCheckUtil}); a service that no metadata binds is recorded as SKIPPED (no
 * provider in this process) and does not lock.
 */
public final class ECGlobalSession {

    private static final List<ECSession> SESSIONS = new CopyOnWriteArrayList<>();
    private static final Map<String, Class<? extends BaseECService>> BOUND = new ConcurrentHashMap<>();
    private static final Set<String> DONE_KEYS = ConcurrentHashMap.newKeySet();

    private ECGlobalSession() {
    }

    public static void begin(String scenesCode, DBRoute route, GlobalSessionType type) {
        open(scenesCode, route, type == GlobalSessionType.REENTRANT);
    }

    public static void begin(String scenesCode, DBRoute route, Propagation propagation) {
        open(scenesCode, route, propagation != Propagation.REQUIRES_NEW);
    }

    private static void open(String scenesCode, DBRoute route, boolean join) {
        ECSession current = DtxContext.getDtxSession();
        boolean inTx = TX.inTX();
        if (join && current != null && (current.getState() == ECSession.State.OPEN
                || current.isImmediate() && !inTx && current.getState() == ECSession.State.FINISHED)) {
            return;
        }
        ECSession session = new ECSession(scenesCode, route == null ? null : route.getRouteKey(), current, !inTx);
        if (!inTx) {
            session.setState(ECSession.State.FINISHED);
        }
        SESSIONS.add(session);
        DtxContext.setDtxSession(session);
        if (inTx) {
            TX.addCommitListener(rollbacked -> end(session, rollbacked));
        }
    }

    /** Registers a service call (bizId: the business id it is about). */
    public static void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode,
            String bizId) {
        add(new ECSession.Branch(cloudId, appId, serviceName, param, branchScenesCode, bizId, null));
    }

    /** Registers a service call about several business ids. */
    public static void register(String cloudId, String appId, String serviceName, Param param, String branchScenesCode,
            List<String> businessInfo) {
        add(new ECSession.Branch(cloudId, appId, serviceName, param, branchScenesCode, null, businessInfo));
    }

    /** Registers a service call. */
    public static void register(String cloudId, String appId, String serviceName, Param param,
            String branchScenesCode) {
        add(new ECSession.Branch(cloudId, appId, serviceName, param, branchScenesCode, null, null));
    }

    private static ECSession current() {
        ECSession s = DtxContext.getDtxSession();
        if (s == null || s.getState() == ECSession.State.ROLLED_BACK) {
            throw new IllegalStateException("No open global session: call ECGlobalSession.begin first");
        }
        return s;
    }

    private static void add(ECSession.Branch branch) {
        ECSession s = current();
        s.addBranch(branch);
        if (s.isImmediate()) {
            run(branch);
        }
    }

    public static void setAsync(boolean async) {
        current().setAsync(async);
    }

    public static void setBusinessType(String businessType) {
        current().setBusinessType(businessType);
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        current().setBusinessInfo(businessInfo);
    }

    /** Binds a service class to its name (instead of a metadata file). */
    public static void bindService(String cloudId, String appId, String serviceName,
            Class<? extends BaseECService> serviceClass) {
        BOUND.put(cloudId + "." + appId + "." + serviceName, serviceClass);
    }

    /** Every session begun so far (for checks and tests). */
    public static List<ECSession> getSessions() {
        return Collections.unmodifiableList(new ArrayList<>(SESSIONS));
    }

    /** Forgets all sessions and run keys (for tests). */
    public static void clear() {
        SESSIONS.clear();
        DONE_KEYS.clear();
        DtxContext.setDtxSession(null);
    }

    /** Runs the failed branches of unfinished sessions again; returns how many now succeeded. */
    public static int retryFailed() {
        int n = 0;
        for (ECSession s : SESSIONS) {
            if (s.getState() != ECSession.State.FINISHED) {
                continue;
            }
            for (ECSession.Branch b : s.getBranches()) {
                if (b.getState() == ECSession.BranchState.FAILED) {
                    run(b);
                    if (b.getState() == ECSession.BranchState.DONE) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    private static void end(ECSession session, boolean rollbacked) {
        if (DtxContext.getDtxSession() == session) {
            DtxContext.setDtxSession(session.getPrevious());
        }
        if (rollbacked) {
            session.setState(ECSession.State.ROLLED_BACK);
            return;
        }
        session.setState(ECSession.State.FINISHED);
        // the host runs the services apart from the caller's work: a transaction still open around the one that
        // began the session ends first
        if (TX.inTX()) {
            TX.addCommitListener(outerRolledBack -> runPending(session));
            return;
        }
        runPending(session);
    }

    private static void runPending(ECSession session) {
        for (ECSession.Branch b : session.getBranches()) {
            if (b.getState() == ECSession.BranchState.PENDING) {
                run(b);
            }
        }
    }

    private static Class<?> serviceClass(ECSession.Branch b) {
        String key = b.getCloudId() + "." + b.getAppId() + "." + b.getServiceName();
        Class<?> c = BOUND.get(key);
        if (c != null) {
            return c;
        }
        JSONObject meta = MetadataFiles.get(key);
        String className = meta == null ? null : meta.getString("class");
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Service class " + className + " of " + key + " not found", e);
        }
    }

    private static void run(ECSession.Branch b) {
        Class<?> c = serviceClass(b);
        if (c == null) {
            b.setState(ECSession.BranchState.SKIPPED);
            b.setError("No provider of " + b.getCloudId() + "." + b.getAppId() + "." + b.getServiceName()
                    + " in this process");
            return;
        }
        try {
            BaseECService service = (BaseECService) c.getDeclaredConstructor().newInstance();
            String key = null;
            if (service instanceof IdempotentService) {
                IdempotentProperties p = ((IdempotentService) service).getIdempotentProperties(b.getParam(), null);
                key = p == null ? null : p.getIdempotentKey();
                if (key != null && DONE_KEYS.contains(key)) {
                    b.setState(ECSession.BranchState.DONE);
                    return;
                }
            }
            DtxResponse r = service.execute(b.getParam(), null);
            if (r != null && !r.isSuccess()) {
                b.setState(ECSession.BranchState.FAILED);
                b.setError(r.getMessage());
                return;
            }
            if (key != null) {
                DONE_KEYS.add(key);
            }
            b.setState(ECSession.BranchState.DONE);
            b.setError(null);
        } catch (Exception e) {
            b.setState(ECSession.BranchState.FAILED);
            b.setError(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }
}
