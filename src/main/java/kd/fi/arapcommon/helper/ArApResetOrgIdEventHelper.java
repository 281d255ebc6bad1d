/*
 * Resets the organization columns of a fixed set of preset rows so that they point to a root
 * organization id. getBaseDataNameAndDBRoot groups entity names by database key ("fi",
 * "basedata"), and getBaseDataView groups names by control view id. excuteResetOrgId takes one
 * key, its entity set and a map from entity name to root id, and dispatches inside a new
 * transaction to the updater for that route. Each updater builds its update SQL with the root id
 * concatenated in and passes it through filterAndExcuteSql. The exception is wf_resource, which
 * instead rewrites stored workflow content produced by getWFContent.
 */
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.util.StringUtils;

/**
 * @title: ArApResetOrgIdEventHelper
 * @description: ResetOrgIdHelper
 */
public class ArApResetOrgIdEventHelper {

    /**
     * Used only to log the entity-to-root-id map at the start of each reset.
     */
    private static final Log logger = LogFactory.getLog(ArApResetOrgIdEventHelper.class);

    /**
     * 获取数据源
     */
    public static Map<String, Set<String>> getBaseDataNameAndDBRoot(boolean isForEvent) {
        // key : DBKey      value : Set<替换组织的BaseData的名称>
        Map<String, Set<String>> result = new HashMap<>(8);

        // FI数据源
        Set<String> fiData = new HashSet<>(8);
        // Every name in this set is tested under the same string by updateFi.
        fiData.add("fcm_checkitem");
        fiData.add("ai_recdatarule");
        fiData.add("ap_payproperty");
        fiData.add("ap_healthcheck");
        fiData.add("ap_accrualaging");
        fiData.add("ar_payproperty");
        fiData.add("ar_accrualaging");
        fiData.add("ar_baddebtaccrualplan");
        fiData.add("ar_rpa_settlescheme");
        result.put("fi", fiData);

        // 基础数据数据源
        Set<String> baseData = new HashSet<>(8);
        // Every name here is tested by updateBase; the names updateWF tests (wf_model,
        // wf_resource) are not put in this map.
        baseData.add("bos_print_meta");
        baseData.add("sch_job");
        baseData.add("bos_assistantdatagroup");
        result.put("basedata", baseData);

        // The keys "fi" and "basedata" match the switch cases in excuteResetOrgId, so each key and
        // its set can be passed straight through.
        return result;
    }

    /**
     * 获取基础资料所属视图信息
     */
    public static Map<Long, Set<String>> getBaseDataView(Set<String> entityIds) {
        // Maps a control view id to the entity names under it; null or empty input returns an
        // empty map without querying.
        Map<Long, Set<String>> result = new HashMap<>(8);
        if (entityIds == null || entityIds.isEmpty()) {
            return result;
        }
        // fi默认视图
        Long fiDefaultViewId = 0L;

        // Tracks the names not yet assigned a view; removals go to this copy, so the caller's set
        // is left untouched.
        Set<String> copyEntityIds = new HashSet<>(entityIds);
        QFilter[] baseDataFilters = {new QFilter("basedata", "in", entityIds)};
        // First source: explicit base-data view records whose basedata is one of the requested
        // names.
        Map<Object, DynamicObject> baseDataViews = BusinessDataServiceHelper.loadFromCache("bd_basedataview", "ctrlview.treetype, basedata", baseDataFilters);
        if (baseDataViews != null && !baseDataViews.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> baseData: baseDataViews.entrySet()) {
                DynamicObject value = baseData.getValue();
                if (value == null) {
                    continue;
                }
                DynamicObject baseDataDo = value.getDynamicObject("basedata");
                if (baseDataDo == null) {
                    continue;
                }
                String entityName = baseDataDo.getPkValue().toString();
                Long viewId = value.getLong("ctrlview.id");
                // The first view seen for ap_payproperty becomes the fallback view for names still
                // unmatched at the end; 0 means none has been found yet.
                if (fiDefaultViewId == 0L && "ap_payproperty".equals(entityName)) {
                    fiDefaultViewId = viewId;
                }
                // getOrDefault followed by put either extends the existing set for this view or
                // starts a new one, so entities that share a view share one set.
                Set<String> entities = result.getOrDefault(viewId, new HashSet<>(8));
                entities.add(entityName);
                result.put(viewId, entities);
                // Removing matched names here means the second query asks only for names that have
                // no explicit view.
                copyEntityIds.remove(entityName);
            }
        }

        // If the first query placed every name, the default-strategy lookup is skipped.
        if (copyEntityIds.isEmpty()) {
            return  result;
        }

        // 基础数据默认控制视图
        QFilter[] qFilters = {new QFilter("basedataid", "in", copyEntityIds)};
        // Second source: the default control strategy of each remaining base-data name.
        Map<Object, DynamicObject> defaultCtrlStrategies = BusinessDataServiceHelper.loadFromCache("bd_bddefctrlstrtgy", "ctrlview.treetype, basedataid", qFilters);
        if (defaultCtrlStrategies != null && !defaultCtrlStrategies.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> defaultCtrlStrategy : defaultCtrlStrategies.entrySet()) {
                DynamicObject value = defaultCtrlStrategy.getValue();
                if (value == null) {
                    continue;
                }
                DynamicObject baseDataDo = value.getDynamicObject("basedataid");
                if (baseDataDo == null) {
                    continue;
                }
                String entityName = baseDataDo.getPkValue().toString();
                Long viewId = value.getLong("ctrlview.id");
                if (fiDefaultViewId == 0L && "ap_payproperty".equals(entityName)) {
                    fiDefaultViewId = viewId;
                }
                Set<String> entities = result.getOrDefault(viewId, new HashSet<>(8));
                entities.add(entityName);
                result.put(viewId, entities);
                copyEntityIds.remove(entityName);
            }
        }
        // 剩余未匹配到视图的基础资料归入fi默认视图
        if (copyEntityIds.isEmpty() || fiDefaultViewId == 0L) {
            return  result;
        }
        result.get(fiDefaultViewId).addAll(copyEntityIds);
        return result;
    }

    /**
     * 执行更新
     */
    public static void excuteResetOrgId(String dbKey, Set<String> entities, Map<String, Long> entityAndRootId, boolean isForEvent) {
        // requiresNew opens a transaction of its own for this key, so all updates for one key
        // commit or roll back together, apart from any caller transaction.
        try(TXHandle tx = TX.requiresNew("ArApResetOrgIdEventHelper." + dbKey)) {
            logger.info("ArApResetOrgIdEventHelper.excuteResetOrgId.entityAndRootId:" + entityAndRootId);
            try {
                // Only "fi", "basedata" and "wf" do anything; any other key opens and closes an empty
                // transaction.
                switch (dbKey) {
                    case "fi":
                        updateFi(entities, entityAndRootId, isForEvent);
                        break;
                    case "basedata":
                        updateBase(entities, entityAndRootId, isForEvent);
                        break;
                    case "wf":
                        updateWF(entities, entityAndRootId, isForEvent);
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                // The transaction is marked for rollback before the rethrow, so closing the handle
                // in try-with-resources undoes the updates already run.
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * For each FI entity present in the set, moves the fixed rows of that entity to its root id; a
     * name missing from the map yields a null id, which filterAndExcuteSql skips.
     */
    private static void updateFi(Set<String> entities, Map<String, Long> entityAndRootId, boolean isForEvent) {
        if (entities.contains("ar_payproperty")) {
            Long rootOrgId = entityAndRootId.get("ar_payproperty");
            // The root id goes into the SQL as a numeric literal; the FID list alone decides which
            // rows change.
            String sql = "update t_ar_payproperty set fcreateorgid = " + rootOrgId + ", forgid = " + rootOrgId + " where FID in (503272215320499200,503272964926511104,503273213631960064,503273589181552640,1855010514183143424)";
            filterAndExcuteSql(DBRouteConst.FI, rootOrgId, isForEvent, sql);
        }
        if (entities.contains("ar_accrualaging")) {
            Long rootOrgId = entityAndRootId.get("ar_accrualaging");
            String sql = "update t_ar_accrualaging set fcreateorgid = " + rootOrgId + ", forgid = " + rootOrgId + " where FID in (1513190301324293120,1530657671860979712)";
            filterAndExcuteSql(DBRouteConst.FI, rootOrgId, isForEvent, sql);
        }
        // 坏账准备计划
        if (entities.contains("ar_baddebtaccrualplan")) {
            Long rootOrgId = entityAndRootId.get("ar_baddebtaccrualplan");
            String sql = "update t_ar_baddebtaccrualplan set fcreateorgid = " + rootOrgId + ", forgid = " + rootOrgId + " where FID = 1544107390520048640";
            filterAndExcuteSql(DBRouteConst.FI, rootOrgId, isForEvent, sql);
        }
        // 应收多维度结算单反冲方案
        if (entities.contains("ar_rpa_settlescheme")) {
            Long rootOrgId = entityAndRootId.get("ar_rpa_settlescheme");
            // Changes only the org column of a single entry row in the scheme's org entry table,
            // not a header row.
            String sql = "update t_ar_rpaschemeorgentry set forgid = " + rootOrgId + " where FENTRYID = 1743569978138826754";
            filterAndExcuteSql(DBRouteConst.FI, rootOrgId, isForEvent, sql);
        }
        // 发票识别-规则配置
        if (entities.contains("ai_recdatarule")) {
            Long rootOrgId = entityAndRootId.get("ai_recdatarule");
            // This table also gets FUSEORG set to the root id.
            String sql = "update T_AI_RECDATARULE set FCREATEORGID = "+rootOrgId+", FORGID = "+rootOrgId+", FUSEORG = "+rootOrgId+" WHERE FID = 874515865658216448";
            filterAndExcuteSql(DBRouteConst.FI, rootOrgId, isForEvent, sql);
        }
        // ap-检查项维护
        if (entities.contains("fcm_checkitem")) {
            Long rootOrgId = entityAndRootId.get("fcm_checkitem");
            String sql = "update t_fcm_checkitem set FCREATEORGID = "+rootOrgId+", FORGID = "+rootOrgId+" WHERE FID in (1072964685428456448,1072995342728853504,1072998682418247680,1072999881737533440,1073005516617186304,1073096384560789504,1073096737092040704,1073097127783070720,1073097499683617792)";
            filterAndExcuteSql(DBRouteConst.FI, rootOrgId, isForEvent, sql);
        }
        // ap-付款特性
        if (entities.contains("ap_payproperty")) {
            Long rootOrgId = entityAndRootId.get("ap_payproperty");
            String sql = "update t_ap_payproperty set fcreateorgid = " + rootOrgId + ", forgid = " + rootOrgId + " where FID in (503318221366006784,503319431607260160,503319710780135424,503320404845171712,503321651635591168,503321910306706432,503322248392775680,503322667848340480,612769728418586624,503318643782752256,748989939932240896,754280801553625088,1783255780082862080)";
            filterAndExcuteSql(DBRouteConst.FI, rootOrgId, isForEvent, sql);
        }
        // 发票识别-规则配置
        if (entities.contains("ai_recdatarule")) {
            Long rootOrgId = entityAndRootId.get("ai_recdatarule");
            String sql = "update T_AI_RECDATARULE set FCREATEORGID = "+rootOrgId+", FORGID = "+rootOrgId+", FUSEORG = "+rootOrgId+" WHERE FID in (872230884571376640,1834114279414971392)";
            filterAndExcuteSql(DBRouteConst.FI, rootOrgId, isForEvent, sql);
        }
        if (entities.contains("ap_healthcheck")) {
            Long rootOrgId = entityAndRootId.get("ap_healthcheck");
            // Only forgid is changed here; the table is t_ap_healthchecks.
            String sql = "update t_ap_healthchecks set forgid = " + rootOrgId + " WHERE FID in (1212281587136225280,1212281364200579072,1212281160768446464,1212280956992380928,1212280745465241600,1212280520893816832,1212280247794294784,1212280018038710272,1212279832667250688,1212279641977413632,1212279448368340992,1212279256436989952,1212278847039365120,1212278596857520128,1212278317927915520,1212277828477804544,1212277500021858304,1212200383238135808,1212276733336642560,1212276344449164288,1212275907696288768,1212275496318952448,1212275209780880384,1212274909560988672)";
            filterAndExcuteSql(DBRouteConst.FI, rootOrgId, isForEvent, sql);
        }
        if (entities.contains("ap_accrualaging")) {
            Long rootOrgId = entityAndRootId.get("ap_accrualaging");
            String sql = "update t_ap_accrualaging set FCREATEORGID = " + rootOrgId + ", FORGID = " + rootOrgId + " WHERE FID = 1513190836777530368";
            filterAndExcuteSql(DBRouteConst.FI, rootOrgId, isForEvent, sql);
        }
    }

    /**
     * Same pattern on the basedata route, except that the row keys are string values and are
     * quoted.
     */
    private static void updateBase(Set<String> entities, Map<String, Long> entityAndRootId, boolean isForEvent) {
        if (entities.contains("bos_print_meta")) {
            Long rootOrgId = entityAndRootId.get("bos_print_meta");
            String sql = "update t_svc_printmeta set FORGID = " + rootOrgId + " WHERE FID in ('2P53L48BGDJE','2P53L3LLYYMR','2P53L51PAVXM','2P53L5KAEH82','2P53L1Z6374C','2P53L6+3V1A/','2P53L2R4KG=4')";
            filterAndExcuteSql(DBRouteConst.BASEDATA, rootOrgId, isForEvent, sql);
        }
        if (entities.contains("bos_assistantdatagroup")) {
            Long rootOrgId = entityAndRootId.get("bos_assistantdatagroup");
            String sql = "update t_bas_assistantdata set FCREATEORGID = " + rootOrgId + " WHERE FID = '829631011070476288'";
            filterAndExcuteSql(DBRouteConst.BASEDATA, rootOrgId, isForEvent, sql);
        }
        if (entities.contains("bos_print_meta")) {
            Long rootOrgId = entityAndRootId.get("bos_print_meta");
            String sql = "update t_svc_printmeta set FORGID = " + rootOrgId + " WHERE FID in ('2P8HDTE8V8T3','2P8HDUB83YBK','2P8HDRXH6V1/','2P8HDVZ2ALK8','2P8HDV2B1XAB','2P8HDX+1I4DR','2P8HDXQXGE8C')";
            filterAndExcuteSql(DBRouteConst.BASEDATA, rootOrgId, isForEvent, sql);
        }
        if (entities.contains("sch_job")) {
            Long rootOrgId = entityAndRootId.get("sch_job");
            // For scheduled jobs the column changed is FRUNBYORGID rather than an org or
            // create-org column.
            String sql = "update T_SCH_JOB set FRUNBYORGID = " + rootOrgId + " WHERE FID in ('104CGO9KJNK5','1LVIUEXV8AB3','1LVQJL7FK1IR','0U4KE8V+ZOH+','18J+X1SVCM4S','0U4KE8V+ZOH+','1V/IOABE1G/E')";
            filterAndExcuteSql(DBRouteConst.BASEDATA, rootOrgId, isForEvent, sql);
        }
    }

    private static void updateWF(Set<String> entities, Map<String, Long> entityAndRootId, boolean isForEvent) {
        if (entities.contains("wf_model")) {
            Long rootOrgId = entityAndRootId.get("wf_model");
            // The root id is written as a quoted string literal, unlike the numeric literals used
            // on the other routes.
            String sql = "update t_wf_model set FORGUNITID = '" + rootOrgId + "' WHERE fid in ('1497787062223408128','1495714846451330048','1497840483228087296')";
            filterAndExcuteSql(DBRouteConst.WF, rootOrgId, isForEvent, sql);
        }
        if (entities.contains("wf_resource")) {
            Long rootOrgId = entityAndRootId.get("wf_resource");
            // wf_resource does not go through filterAndExcuteSql, so the isForEvent / 100000 check
            // does not apply to it; this return also ends updateWF.
            if (rootOrgId == null || rootOrgId == 0L) {
                return;
            }
            Map<String, String> wfResourceContent = getWFContent(rootOrgId);
            for (Map.Entry<String, String> entry : wfResourceContent.entrySet()) {
                String id = entry.getKey();
                String value = entry.getValue();
                // The rewritten content goes in as a bind parameter, so quotes inside the text
                // need no escaping; the row id is concatenated.
                String sql = "update t_wf_gebytearray set FCONTENT = ? WHERE fid = " + id;
                DB.execute(DBRouteConst.WF, sql, new Object[]{value});
            }
        }
    }

    /**
     * Central guard for every statement-based update: a null or zero root id, or an empty
     * statement, means nothing runs.
     */
    private static void filterAndExcuteSql(DBRoute key, Long rootOrgId, boolean isForEvent, String sql) {
        if ((rootOrgId == null) || (rootOrgId == 0L) || (StringUtils.isEmpty(sql))) {
            return;
        }
        // Outside event use, root id 100000 is skipped; when isForEvent is true the same id is
        // written.
        if (!isForEvent && rootOrgId == 100000L) {
            return;
        }
        DB.execute(key, sql);
    }

    /**
     * Reads three fixed workflow content rows and returns a map from row id to rewritten content,
     * only for rows in which orgUnitId is followed by a comma.
     */
    public static Map<String, String> getWFContent(Long rootOrgId) {
        Map<String, String> result = new HashMap<>(8);
        try (DataSet getWFContent = DB.queryDataSet("getWFContent", DBRouteConst.WF, "select fid,fcontent from t_wf_gebytearray where fid in (1497787063565584384,1495714846812163072,1497840483546977280)")) {
            for (Row row : getWFContent) {
                String id = row.getString("fid");
                String content = row.getString("fcontent");
                // The replaced span runs from the first "orgUnitId" to the next comma, so only the
                // first occurrence changes. Example with root 9: {"orgUnitId":123,"x":1} becomes
                // {"orgUnitId":9,"x":1}.
                int orgUnitIdIndex = content.indexOf("orgUnitId");
                int valueIndex = content.indexOf(",", orgUnitIdIndex);
                // Rows without the key, or with no comma after it, are left out of the map, and
                // updateWF therefore does not touch them.
                if ("".equals(content) || orgUnitIdIndex == -1 || valueIndex == -1) {
                    continue;
                }
                // 替换 orgUnitId 的取值为根组织
                String updateValue = content.substring(0, orgUnitIdIndex) + "orgUnitId\":" + rootOrgId + content.substring(valueIndex);
                result.put(id, updateValue);
            }
        }
        return result;
    }
}
