/*
 * Loads receivable (ar) or payable (ap) plan split schemes and picks the one that applies to a
 * financial bill. Schemes are fetched by querying up to 10000 primary keys and then loading the
 * full objects. Each scheme's "d_entry" rows pair a detail key with a plan key, and its "c_entry"
 * rows hold field conditions. matchSingleScheme walks the schemes in the order given and returns
 * the first whose conditions all hold against the bill. getNeedProperties collects every field
 * name that the conditions, dimensions and plan links read.
 */
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 匹配拆分方案服务类
 */
public class PlanSplitSchemeServiceHelper {

    private static final Log logger = LogFactory.getLog(PlanSplitSchemeServiceHelper.class);

    /**
     * 根据拆分方案，获取拆分主维度（标准）
     */
    public static List<String> getDimensionsBySchemeId(long schemeId, DynamicObjectType type) {
        List<String> dimensionKeys = new ArrayList<>(8);

        String entityName = type.getName();
        // The entity name comes from the caller's type, so the caller decides whether the ar or ap
        // scheme entity is read; only "detailkey" is selected.
        DynamicObject splitScheme = BusinessDataServiceHelper.loadSingleFromCache(entityName, "detailkey", new QFilter[]{new QFilter("id", "=", schemeId)});
        DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
        for (DynamicObject dimensionEntry : dimensionEntries) {
            // Entry order is kept and duplicate detail keys stay as separate list items.
            dimensionKeys.add(dimensionEntry.getString("detailkey"));
        }

        return dimensionKeys;
    }

    /**
     * 根据拆分方案，获取拆分维度key-value map<detailkey,plankey>（标准）
     */
    public static Map<String, String> getDimensionMapBySchemeId(long schemeId, DynamicObjectType type) {
        Map<String, String> result = new HashMap<>();

        String entityName = type.getName();
        DynamicObject splitScheme = BusinessDataServiceHelper.loadSingleFromCache(entityName, "detailkey,plankey", new QFilter[]{new QFilter("id", "=", schemeId)});
        DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
        for (DynamicObject dimensionEntry : dimensionEntries) {
            // If two entries share a detailkey, the later entry's plankey overwrites the earlier
            // one.
            result.put(dimensionEntry.getString("detailkey"), dimensionEntry.getString("plankey"));
        }
        return result;
    }

    /**
     * 根据拆分方案，获取拆分维度key-value map<detailkey,plankey>（标准）
     */
    public static Map<String, String> getDimensionMapByScheme(DynamicObject splitScheme) {
        Map<String, String> result = new HashMap<>();

        // Builds the same mapping as getDimensionMapBySchemeId, but from a scheme the caller
        // already holds, so nothing is loaded here.
        DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
        for (DynamicObject dimensionEntry : dimensionEntries) {
            result.put(dimensionEntry.getString("detailkey"), dimensionEntry.getString("plankey"));
        }

        return result;
    }

    /**
     * 根据拆分方案，获取拆分主维度（标准）
     */
    public static List<String> getDimensionsByScheme(DynamicObject splitScheme) {
        List<String> dimensionKeys = new ArrayList<>(8);

        DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
        for (DynamicObject dimensionEntry : dimensionEntries) {
            dimensionKeys.add(dimensionEntry.getString("detailkey"));
        }

        return dimensionKeys;
    }

    /**
     * 需要参与拆分匹配的字段
     * 包括方案条件字段、拆分维度字段及计划关联字段
     */
    public static Set<String> getNeedProperties(boolean isAr) {
        Set<String> properties = new HashSet<>(8);
        // Only enabled schemes add condition and dimension fields; a disabled scheme's fields are
        // left out.
        DynamicObject[] allEnableSchemes = PlanSplitSchemeServiceHelper.getAllEnableSchemes(isAr);
        for (DynamicObject splitScheme : allEnableSchemes) {
            // 查询方案条件字段
            DynamicObjectCollection conditionEntries = splitScheme.getDynamicObjectCollection("c_entry");
            for (DynamicObject conditionEntry : conditionEntries) {
                properties.add(conditionEntry.getString("field"));
            }
            // 查询方案拆分维度字段
            DynamicObjectCollection dimensionEntries = splitScheme.getDynamicObjectCollection("d_entry");
            for (DynamicObject dimensionEntry : dimensionEntries) {
                properties.add(dimensionEntry.getString("detailkey"));
                properties.add(dimensionEntry.getString("plankey"));
            }
        }

        // The plan-link fields are added whatever the schemes hold, and the set drops duplicates.
        // Five names are shared; ar adds "e_corebillno" and "p_recrate", while ap adds
        // "corebillno" and "p_payrate".
        if (isAr) {
            // 应收
            properties.add("e_corebillno");
            properties.add("corebillid");
            properties.add("plancorebillno");
            properties.add("plancorebillid");
            properties.add("e_splitdimensionid");
            properties.add("p_recrate");
            properties.add("p_splitdimensionid");
        } else {
            // 应付
            properties.add("corebillno");
            properties.add("corebillid");
            properties.add("plancorebillno");
            properties.add("plancorebillid");
            properties.add("e_splitdimensionid");
            properties.add("p_payrate");
            properties.add("p_splitdimensionid");
        }

        return properties;
    }

    /**
     * 获取所有拆分方案
     */
    public static DynamicObject[] getAllSchemes(boolean isAr) {
        String entityName = isAr ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
        // A null filter returns every scheme whether enabled or not. The order string is empty and
        // at most 10000 keys are read.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, null,
                "", 10000);
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * 获取所有可用的拆分方案，enable=1
     */
    public static DynamicObject[] getAllEnableSchemes(boolean isAr) {
        String entityName = isAr ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
        // The query matches only schemes whose enable value is "1", with no ordering and at most
        // 10000 keys.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{new QFilter("enable", "=", "1")},
                "", 10000);
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * 筛选出所有方案Id的数据实体
     */
    public static DynamicObject[] getSchemesBySchemeIds(String finBillName, List<Long> schemeIds) {
        // Any bill name other than "ar_finarbill" resolves to the ap scheme entity. The ids are
        // loaded as given, with no enable check.
        String schemeName = "ar_finarbill".equals(finBillName) ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
        return BusinessDataServiceHelper.load(schemeIds.toArray(), EntityMetadataCache.getDataEntityType(schemeName));
    }

    /**
     * 筛选可供匹配的拆分方案：方案可用状态为1，按创建时间排序
     */
    public static DynamicObject[] getMatchSchemes(DynamicObject finBill) {
        String finName = finBill.getDynamicObjectType().getName();
        String schemeName = "ar_finarbill".equals(finName) ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
        // Ordering by createtime means that when matchSingleScheme returns the first match, the
        // earliest-created enabled scheme wins among those that fit.
        List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys(schemeName, new QFilter[]{new QFilter("enable", "=", "1")},
                "createtime", 10000);
        return BusinessDataServiceHelper.load(schemeIds.toArray(), EntityMetadataCache.getDataEntityType(schemeName));
    }

    /**
     * 筛选可供匹配的拆分方案：方案可用状态为1，按创建时间排序
     */
    public static DynamicObject[] getMatchSchemes(String finBillName) {
        String schemeName = "ar_finarbill".equals(finBillName) ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
        List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys(schemeName, new QFilter[]{new QFilter("enable", "=", "1")},
                "createtime", 10000);
        return BusinessDataServiceHelper.load(schemeIds.toArray(), EntityMetadataCache.getDataEntityType(schemeName));
    }

    /**
     * 筛选可供匹配的拆分方案：方案可用状态为1，按创建时间排序
     * 组织参数暂未参与筛选
     */
    public static DynamicObject[] getMatchSchemes(String finBillName, long orgId) {
        String schemeName = "ar_finarbill".equals(finBillName) ? "ar_plansplit_scheme" : "ap_plansplit_scheme";
        // orgId takes no part in the query, so the result equals getMatchSchemes(String) for the
        // same bill name.
        List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys(schemeName, new QFilter[]{new QFilter("enable", "=", "1")},
                "createtime", 10000);
        return BusinessDataServiceHelper.load(schemeIds.toArray(), EntityMetadataCache.getDataEntityType(schemeName));
    }

    /**
     * 匹配时，遍历所有方案
     * 将单据字段下的所有条件，与方案的条件做匹配。
     * 方案的所有条件均满足时才匹配，返回第一个匹配的方案
     */
    public static DynamicObject matchSingleScheme(DynamicObject finBill, DynamicObject[] schemes) {
        // Stays null when no scheme matches or the array is empty. A scheme with no condition rows
        // matches at once.
        DynamicObject result = null;
        for (DynamicObject scheme : schemes) {
            // 要求当所有if条件均成立时，使用当前方案
            boolean match = true;
            // 条件匹配
            DynamicObjectCollection conditionEntries = scheme.getDynamicObjectCollection("c_entry");
            for (DynamicObject conditionEntry : conditionEntries) {
                String field = conditionEntry.getString("field");
                String condition = conditionEntry.getString("condition");
                String conditionValue = conditionEntry.getString("clargevalue_tag");

                // 取单据对应字段值,若不包含该字段，则不匹配
                Object finBillValue = finBill.get(field);
                if (finBillValue == null) {
                    match = false;
                    break;
                }
                String fieldValueId;
                // 基础资料字段需要取id
                if (finBillValue instanceof DynamicObject) {
                    // Reference values are compared by id as text; for example, a referenced
                    // object with id 1001 is compared as "1001".
                    fieldValueId = String.valueOf(((DynamicObject) finBillValue).getLong("id"));
                } else {
                    fieldValueId = finBillValue.toString();
                }

                // 包含判断
                if ("in".equals(condition) && !containsValue(conditionValue, fieldValueId)) {
                    match = false;
                    break;
                }
                if ("notin".equals(condition) && containsValue(conditionValue, fieldValueId)) {
                    match = false;
                    break;
                }
                // 等于判断
                if ("=".equals(condition) && !fieldValueId.equals(conditionValue)) {
                    match = false;
                    break;
                }
                if ("!=".equals(condition) && fieldValueId.equals(conditionValue)) {
                    match = false;
                    break;
                }
            }

            // 有一个方案规则匹配时，即使用当前方案
            if (match) {
                // Returns on the first match, so later schemes are never checked.
                logger.info("match a splitscheme:" + scheme.getString("name"));
                result = scheme;
                return result;
            }
        }

        return result;
    }

    // 按单据类型加载可用方案后进行匹配
    public static DynamicObject matchSingleScheme(DynamicObject finBill) {
        // Loads the enabled schemes for the bill's own entity type in creation order, then matches
        // against them.
        DynamicObject[] schemes = PlanSplitSchemeServiceHelper.getMatchSchemes(finBill);
        return PlanSplitSchemeServiceHelper.matchSingleScheme(finBill, schemes);
    }

    // 判断值列表中是否包含完整的值（前后不能紧邻字母或数字）
    private static boolean containsValue(String values, String value) {
        // An empty value always counts as contained, so an empty field passes "in" and fails
        // "notin".
        if (value.isEmpty()) {
            return true;
        }
        // Example: for values "1001,10012" and value "1001", the first hit is at 0 with end 4. The
        // character there is ',', so the result is true. For value "100", the hit at 0 ends before
        // the digit '1', so that hit is rejected.
        int from = values.indexOf(value);
        while (from >= 0) {
            int end = from + value.length();
            boolean startOk = from == 0 || !Character.isLetterOrDigit(values.charAt(from - 1));
            boolean endOk = end == values.length() || !Character.isLetterOrDigit(values.charAt(end));
            if (startOk && endOk) {
                return true;
            }
            // The search restarts one past the last hit, not past its end, so overlapping
            // occurrences are also tried.
            from = values.indexOf(value, from + 1);
        }
        return false;
    }

}
