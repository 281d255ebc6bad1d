/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;

/**
 * The workflow service. There is no workflow engine: where bills stand in their approval
 * processes is read from the store, rows of the entity "standin_wfstatus": billid, nodename,
 * participant, status.
 */
public class WorkflowServiceHelper {

    /** The entity of the process status rows. */
    public static final String ENTITY = "standin_wfstatus";

    private WorkflowServiceHelper() {
    }

    /** Per bill id, the statuses of its running process; bills not in a process are left out. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] billIds) {
        Set<String> wanted = new HashSet<>();
        for (String id : billIds) {
            wanted.add(id);
        }
        Map<String, List<BizProcessStatus>> result = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, null, null)) {
            String billId = row.getString("billid");
            if (billId != null && wanted.contains(billId)) {
                result.computeIfAbsent(billId, k -> new ArrayList<>()).add(new BizProcessStatus(
                        row.getString("nodename"), row.getString("participant"), row.getString("status")));
            }
        }
        return result;
    }
}
