/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.kdtx.common.Param;

/**
 * A global eventual-consistency session: its scene, the services registered in it (branches) and
 * the business ids it holds until all branches have run. It is unfinished while it is open or when
 * a branch failed.
 */
public class ECSession {

    /** Session states. */
    public enum State { OPEN, FINISHED, ROLLED_BACK }

    /** Branch states. */
    public enum BranchState { PENDING, DONE, FAILED, SKIPPED }

    private final String xid = UUID.randomUUID().toString();
    private final String scenesCode;
    private final String routeKey;
    private final ECSession previous;
    private volatile State state = State.OPEN;
    private boolean async;
    private String businessType;
    private List<String> businessInfo = new ArrayList<>();
    private final List<Branch> branches = new ArrayList<>();
    /** True when the session was begun outside a database transaction: branches then run at once. */
    private final boolean immediate;

    ECSession(String scenesCode, String routeKey, ECSession previous, boolean immediate) {
        this.scenesCode = scenesCode;
        this.routeKey = routeKey;
        this.previous = previous;
        this.immediate = immediate;
    }

    public String getXid() {
        return xid;
    }

    public String getScenesCode() {
        return scenesCode;
    }

    public String getRouteKey() {
        return routeKey;
    }

    ECSession getPrevious() {
        return previous;
    }

    boolean isImmediate() {
        return immediate;
    }

    public State getState() {
        return state;
    }

    void setState(State state) {
        this.state = state;
    }

    public boolean isAsync() {
        return async;
    }

    void setAsync(boolean async) {
        this.async = async;
    }

    public String getBusinessType() {
        return businessType;
    }

    void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public List<String> getBusinessInfo() {
        return Collections.unmodifiableList(businessInfo);
    }

    void setBusinessInfo(List<String> businessInfo) {
        this.businessInfo = businessInfo == null ? new ArrayList<>() : new ArrayList<>(businessInfo);
    }

    public synchronized List<Branch> getBranches() {
        return new ArrayList<>(branches);
    }

    /** The scene and each branch's service, state and parameter, as a run prints it. */
    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder(scenesCode).append(' ').append(getState());
        for (Branch b : branches) {
            sb.append(" [").append(b.cloudId).append('.').append(b.appId).append('.').append(b.serviceName)
                    .append(' ').append(b.state).append(' ').append(b.param).append(']');
        }
        return sb.toString();
    }

    synchronized void addBranch(Branch branch) {
        branches.add(branch);
    }

    /** Open, or finished with a failed branch. */
    public boolean isUnfinished() {
        if (state == State.ROLLED_BACK) {
            return false;
        }
        if (state == State.OPEN) {
            return true;
        }
        for (Branch b : getBranches()) {
            if (b.getState() == BranchState.FAILED || b.getState() == BranchState.PENDING) {
                return true;
            }
        }
        return false;
    }

    /** The business ids the session holds: its business info and its branches' ids. */
    public Set<String> getBusinessIds() {
        Set<String> ids = new LinkedHashSet<>(businessInfo);
        for (Branch b : getBranches()) {
            ids.addAll(b.getBusinessInfo());
            if (b.getBizId() != null && !b.getBizId().isEmpty()) {
                ids.add(b.getBizId());
            }
        }
        return ids;
    }

    /** A service registered in the session. */
    public static class Branch {
        private final String cloudId;
        private final String appId;
        private final String serviceName;
        private final Param param;
        private final String branchScenesCode;
        private final String bizId;
        private final List<String> businessInfo;
        private volatile BranchState state = BranchState.PENDING;
        private volatile String error;

        Branch(String cloudId, String appId, String serviceName, Param param, String branchScenesCode, String bizId,
                List<String> businessInfo) {
            this.cloudId = cloudId;
            this.appId = appId;
            this.serviceName = serviceName;
            this.param = param;
            this.branchScenesCode = branchScenesCode;
            this.bizId = bizId;
            this.businessInfo = businessInfo == null ? Collections.emptyList() : new ArrayList<>(businessInfo);
        }

        public String getCloudId() {
            return cloudId;
        }

        public String getAppId() {
            return appId;
        }

        public String getServiceName() {
            return serviceName;
        }

        public Param getParam() {
            return param;
        }

        public String getBranchScenesCode() {
            return branchScenesCode;
        }

        public String getBizId() {
            return bizId;
        }

        public List<String> getBusinessInfo() {
            return businessInfo;
        }

        public BranchState getState() {
            return state;
        }

        void setState(BranchState state) {
            this.state = state;
        }

        /** Why the branch failed or was skipped. */
        public String getError() {
            return error;
        }

        void setError(String error) {
            this.error = error;
        }
    }
}
