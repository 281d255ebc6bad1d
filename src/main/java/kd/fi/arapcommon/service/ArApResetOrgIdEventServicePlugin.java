/*
 * Handles a business event that resets base-data root organisations after an org change.
 * handleEvent reads the synced views from the event variables, and handlePreData works out which
 * entities in each database need a new root org. To do this, handlePreData pairs helper-supplied
 * view-to-entity data with the view-to-new-root map from getViewAndRootOrgIdMap. It then calls the
 * helper reset once per database key. The event id is returned whether or not any work is done.
 */
package kd.fi.arapcommon.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.helper.ArApResetOrgIdEventHelper;

public class ArApResetOrgIdEventServicePlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(ArApResetOrgIdEventServicePlugin.class);
    @Override
    public Object handleEvent(KDBizEvent evt) {
        String variableStr = evt.getVariables();
        logger.info("ArApResetOrgIdEventServicePlugin.variableStr:" + variableStr);
        // The variables must contain a base_orgchange_resetroot object. When synviews is missing
        // or empty, nothing is reset.
        JSONObject variables = SerializationUtils.fromJsonString(variableStr, JSONObject.class);
        JSONObject operationParams = variables.getJSONObject("base_orgchange_resetroot");
        JSONArray viewArray = operationParams.getJSONArray("synviews");
        if (viewArray == null || viewArray.isEmpty()) {
            return evt.getEventId();
        }
        handlePreData(viewArray);

        return evt.getEventId();
    }

    private void handlePreData(JSONArray viewArray) {
        // The helper's sets are changed in place by removeAll below, so the entity lists passed to
        // the reset are the trimmed ones.
        Map<String, Set<String>> baseDataNameAndDBRoot = ArApResetOrgIdEventHelper.getBaseDataNameAndDBRoot(true);
        Set<String> baseDataNameSet = baseDataNameAndDBRoot.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        Map<Long, Set<String>> baseDataViewMap = ArApResetOrgIdEventHelper.getBaseDataView(baseDataNameSet);

        Map<Long, Long> rootOrgIdMap = getViewAndRootOrgIdMap(viewArray, baseDataViewMap.keySet());

        Map<String, Long> entityAndRootId = new HashMap<>(8);
        Set<String> noChangeEntitySet = new HashSet<>(8);
        for (Map.Entry<Long, Set<String>> baseDataView : baseDataViewMap.entrySet()) {
            Long viewId = baseDataView.getKey();
            Long rootOrgId = rootOrgIdMap.get(viewId);
            Set<String> entitySet = baseDataView.getValue();
            // A view with no new root, or a root of 0, marks its entities as unchanged. Removal
            // happens after the loop, so an entity listed under both a changing view and an
            // unchanged view is still dropped.
            if (rootOrgId == null || rootOrgId == 0) {
                noChangeEntitySet.addAll(entitySet);
                continue;
            }

            for (String entityName : entitySet) {
                entityAndRootId.put(entityName, rootOrgId);
            }
        }
        for (Set<String> value : baseDataNameAndDBRoot.values()) {
            value.removeAll(noChangeEntitySet);
        }

        for (Map.Entry<String, Set<String>> entry : baseDataNameAndDBRoot.entrySet()) {
            String dbKey = entry.getKey();
            Set<String> entities = entry.getValue();
            ArApResetOrgIdEventHelper.excuteResetOrgId(dbKey, entities, entityAndRootId, true);
        }
    }

    /**
     * Keeps only views known to the helper. Each entry must hold numeric viewid and newrootid
     * strings, or parseLong throws NumberFormatException. A repeated viewid keeps the last root.
     */
    private Map<Long, Long> getViewAndRootOrgIdMap(JSONArray viewArray, Set<Long> baseDataViewSet) {
        Map<Long, Long> rootOrgIdMap = new HashMap<>(8);
        for (Object viewMap : viewArray) {
            JSONObject viewObj = (JSONObject)viewMap;
            Long newRootId = Long.parseLong(viewObj.getString("newrootid"));
            Long viewId = Long.parseLong(viewObj.getString("viewid"));
            if (baseDataViewSet.contains(viewId)) {
                rootOrgIdMap.put(viewId, newRootId);
            }
        }
        return rootOrgIdMap;
    }
}
