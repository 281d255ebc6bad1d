/*
 * Builds and runs data health checks over payable and receivable data. getQFilter turns a
 * HealthCheckFilter into a query filter on org, creation time and an optional JSON condition, and
 * getCheckResult hands that filter to the check plugin named on a check item row and returns the
 * plugin's result. generateNewSettleQFilter and generateNewJournalQFilter copy such a filter with
 * createtime swapped for settledate or bizdate. Two static sets, filled once when the class loads,
 * hold two groups of SettleRelationEnum values for callers to test relations against.
 */
package kd.fi.arapcommon.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.check.base.CheckResult;
import kd.fi.arapcommon.check.base.DataCheckFactory;
import kd.fi.arapcommon.check.base.DataCheckService;
import kd.fi.arapcommon.check.base.HealthCheckFilter;
import kd.fi.arapcommon.enums.SettleRelationEnum;

public class DataCheckUtils {
    /**
     * 核销（逆向核销关系值）
     */
    private static Set<String> oppositeSettleRelations = new HashSet(16);

    // 关系配置
    private static Set<String> settleRelations = new HashSet(16);

    static {
        // Both sets are filled here when the class loads, so they are complete before any caller
        // can read them.
        initOppositeSettleRelations();
        initSettleRelations();
    }
    private static void initOppositeSettleRelations() {
        oppositeSettleRelations.add(SettleRelationEnum.APSELF.getValue());
        oppositeSettleRelations.add(SettleRelationEnum.APWRITEOFF.getValue());
        oppositeSettleRelations.add(SettleRelationEnum.ARSELF.getValue());
        oppositeSettleRelations.add(SettleRelationEnum.ARWRITEOFF.getValue());
        oppositeSettleRelations.add(SettleRelationEnum.PAYSELF.getValue());
        oppositeSettleRelations.add(SettleRelationEnum.RECSELF.getValue());
        oppositeSettleRelations.add(SettleRelationEnum.ARPAYSETTLE.getValue());
        oppositeSettleRelations.add(SettleRelationEnum.APRECSETTLE.getValue());
    }

    private static void initSettleRelations(){
        settleRelations.add(SettleRelationEnum.APPAYSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.RECSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.APARSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.ARAPSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.PAYTRANS.getValue());
        settleRelations.add(SettleRelationEnum.ARTRANSFER.getValue());
        settleRelations.add(SettleRelationEnum.RECPAYSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.PAYRECSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.PREMSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.BADDEBTLOSS.getValue());
        settleRelations.add(SettleRelationEnum.BADDEBTRECOVERY.getValue());
        settleRelations.add(SettleRelationEnum.ARLIQUIDATIONSETTLE.getValue());
        settleRelations.add(SettleRelationEnum.APLIQUIDATIONSETTLE.getValue());
    }

    /**
     * Returns the shared set itself, not a copy, so anything a caller adds or removes is seen by
     * every later caller.
     */
    public static Set<String> listOppositeSettleRelation() {
        return oppositeSettleRelations;
    }

    /**
     * Same sharing as above: the static set is handed out directly.
     */
    public static Set<String> listSettleRelation() {
        return settleRelations;
    }

    /**
     * Returns null for an empty filter; otherwise org is always constrained, and each date bound
     * and the extra condition are ANDed on only when present.
     */
    public static QFilter getQFilter(HealthCheckFilter checkFilter) {
        if(EmptyUtils.isEmpty(checkFilter)){
            return null;
        }
        QFilter filter = new QFilter("org", "in", checkFilter.getOrgIds());
        // Both bounds are inclusive, so a record created exactly at the start or end time matches.
        if(EmptyUtils.isNotEmpty(checkFilter.getStartDate())) {
            filter.and(new QFilter("createtime", ">=", checkFilter.getStartDate()));
        }
        if(EmptyUtils.isNotEmpty(checkFilter.getEndDate())) {
            filter.and(new QFilter("createtime", "<=", checkFilter.getEndDate()));
        }
        String moreFilerVal = checkFilter.getMoreFilterVal();
        if(EmptyUtils.isNotEmpty(moreFilerVal)){
            // The entity number is needed because the JSON condition is resolved against that
            // entity's metadata.
            filter.and(buildQFilter(moreFilerVal, checkFilter.getEntityNumber()));
        }
        return filter;
    }

    /**
     * Parses a serialized CRCondition, turns its field conditions into a QFilter for the given
     * entity, then ANDs on its free-text expression if it has one.
     */
    private static QFilter buildQFilter(String conditionVal, String billEntityName) {
        CRCondition condition = SerializationUtils.fromJsonString(conditionVal, CRCondition.class);
        FilterCondition filterCondition = condition.getFilterCondition();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntityName);
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
        // The filter has to be built before getQFilter can return it.
        filterBuilder.buildFilter(false);
        QFilter qfilter = filterBuilder.getQFilter();
        if (EmptyUtils.isNotEmpty(condition.getExpression())) {
            // The expression is parsed with no parameters, so it must carry its values inline.
            QFilter of = QFilter.of(condition.getExpression(), new Object[0]);
            // If the field conditions produced no filter, the expression alone becomes the result
            // instead of being ANDed onto nothing.
            qfilter = EmptyUtils.isEmpty(qfilter) ? of : qfilter.and(of);
        }
        return qfilter;
    }

    /**
     * The plugin class path comes from the check item's plugin field on the given row, and the
     * factory creates the check service for it.
     */
    public static CheckResult getCheckResult(DynamicObject entity, QFilter filter){
        String classPath = entity.getString("checkitem.plugin");
        DataCheckService dataCheck = DataCheckFactory.getDataCheckInstance(classPath);
        CheckResult checkResult = new CheckResult();
        // With no plugin found, the result carries only a "plugin not found" message and the check
        // is not run.
        if(dataCheck == null){
            checkResult.setMessage(ResManager.loadKDString("未找到巡查插件。", "DataCheckUtils_0", "fi-arapcommon", new Object[0]));
            return checkResult;
        }else{
            // The filter must be set before getCheckResult, because the plugin reads it while
            // running the check.
            dataCheck.setQFilter(filter);
            checkResult = dataCheck.getCheckResult();
        }
        return checkResult;
    }

    /**
     * Copies the filter with createtime renamed to settledate, for settlement records that are
     * filtered by settle date. The root condition and all nests are copied, and every nest keeps
     * its AND or OR join.
     */
    public static QFilter generateNewSettleQFilter(QFilter filter) {
        // The root condition keeps its own property unchanged; only nested conditions named
        // createtime are renamed. A filter from getQFilter has org at the root and the dates in
        // nests, so its dates are renamed.
        QFilter result = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue());
        for(QFilter.QFilterNest nest : filter.getNests(false)) {
            String property = nest.getFilter().getProperty();
            QFilter sub;
            if("createtime".equals(property)) {
                sub = new QFilter("settledate", nest.getFilter().getCP(), nest.getFilter().getValue());
            }else {
                sub = new QFilter(nest.getFilter().getProperty(), nest.getFilter().getCP(), nest.getFilter().getValue());
            }
            // Recursing on the nested filter copies any deeper nests with the same renaming, and
            // each is reattached with its original AND or OR.
            for(QFilter.QFilterNest subNest : generateNewSettleQFilter(nest.getFilter()).getNests(false)) {
                appendNest(sub, subNest.getOp(), subNest.getFilter());
            }
            appendNest(result, nest.getOp(), sub);
        }
        return result;
    }

    /**
     * The op is trimmed and compared ignoring case; only "OR" joins with or, and anything else,
     * null included, joins with and.
     */
    private static void appendNest(QFilter target, String op, QFilter sub) {
        if("OR".equalsIgnoreCase(op == null ? null : op.trim())) {
            target.or(sub);
        }else {
            target.and(sub);
        }
    }

    /**
     * Works like generateNewSettleQFilter but renames createtime to bizdate; the root is kept as
     * is and nests are copied recursively with their joins.
     */
    public static QFilter generateNewJournalQFilter(QFilter filter) {
        QFilter result = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue());
        for(QFilter.QFilterNest nest : filter.getNests(false)) {
            String property = nest.getFilter().getProperty();
            QFilter sub;
            if("createtime".equals(property)) {
                sub = new QFilter("bizdate", nest.getFilter().getCP(), nest.getFilter().getValue());
            }else {
                sub = new QFilter(nest.getFilter().getProperty(), nest.getFilter().getCP(), nest.getFilter().getValue());
            }
            for(QFilter.QFilterNest subNest : generateNewJournalQFilter(nest.getFilter()).getNests(false)) {
                appendNest(sub, subNest.getOp(), subNest.getFilter());
            }
            appendNest(result, nest.getOp(), sub);
        }
        return result;
    }
}
