/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

/**
 * The outcome of a push: the target bills, saved (their ids in getTargetBillIds) when the rule
 * saves them, else kept under page ids (getCachePageIds); a report per source bill.
 */
public class ConvertOperationResult {

    private boolean success = true;
    private String message = "";
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<String> cachePageIds = new ArrayList<>();
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** Marks the push as failed with the reason. */
    public void fail(String message) {
        this.success = false;
        this.message = message == null ? "" : message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** Page ids of the pushed bills that were not saved. */
    public List<String> getCachePageIds() {
        return cachePageIds;
    }

    /** Ids of the pushed bills that the rule saved. */
    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    /** The pushed bills. */
    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** The pushed bills, their references filled by the provider (when one is given). */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType mainType) {
        List<DynamicObject> result = new ArrayList<>(targets);
        if (provider != null && !result.isEmpty()) {
            provider.fillReferenceData(result.toArray(new DynamicObject[0]), mainType);
        }
        return result;
    }

    @Override
    public String toString() {
        return "ConvertOperationResult[success=" + success + ", targets=" + targets.size() + ", message=" + message + "]";
    }
}
