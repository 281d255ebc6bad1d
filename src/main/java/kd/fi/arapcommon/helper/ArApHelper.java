/*
 * Static helpers for payable and receivable bills covering several unrelated needs. They read
 * number rules and organization-level app parameters, write field values where a data object
 * stands for its primary key, sort plan entries by due date, and correct base-unit quantities.
 * Other helpers check push relations and initialization data, convert values to BigDecimal and
 * merge write-back records per target row. Integer parameter readers default to 1 when no value is
 * stored. The methods keep no state of their own, apart from the two application ids that pick the
 * receivable or payable parameter set.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.writeback.bill.DisposerInfo;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

public class ArApHelper {

    /**
     * Application ids passed to AppParam by getParameter, the receivable one when isAr is true and
     * the payable one otherwise.
     */
    public static final String AP_APPID = "+HKZHSKFXOX";
    public static final String AR_APPID = "/BBRH+122=39";
    /**
     * 判断单据当前记账组织是否存在编码规则
     */
    public static boolean isExistNumberRule(DynamicObject obj, String orgID) {
        // 判断当前操作组织是否存在编码规则
        return CodeRuleServiceHelper.isExist(obj.getDataEntityType().getName(), obj, orgID);
    }

    /**
     * Loads the full bill by id first, because the code-rule check needs the bill object and not
     * only its entity name.
     */
    public static boolean isExistNumberRule(String entityId, Long billId, String orgID) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityId);
        return CodeRuleServiceHelper.isExist(entityId, bill, orgID);
    }

    /**
     * 根据组织对应的编码规则获取单据编号
     */
    public static String getNumberRule(DynamicObject obj, String orgID) {
        return CodeRuleServiceHelper.getNumber(obj.getDataEntityType().getName(), obj, orgID);
    }

    /**
     * 给单据设值，若fieldValue为基础资料，则给基础资料的pkValue
     */
    public static void setValue(IDataModel model, String fieldKey, Object fieldValue) {
        // A data object is written as its primary key, so base-data fields receive an id rather
        // than the object. Any other value is written as given.
        if (fieldValue instanceof DynamicObject) {
            model.setValue(fieldKey, ((DynamicObject) fieldValue).getPkValue());
        } else {
            model.setValue(fieldKey, fieldValue);
        }
    }

    /**
     * 给单据设值，若fieldValue为基础资料，则给基础资料的pkValue
     */
    public static void setValue(IDataModel model, String fieldKey, Object fieldValue, int index) {
        if (fieldValue instanceof DynamicObject) {
            model.setValue(fieldKey, ((DynamicObject) fieldValue).getPkValue(), index);
        } else {
            model.setValue(fieldKey, fieldValue, index);
        }
    }

    /**
     * 给单据设值，若fieldValue为基础资料，则给基础资料的pkValue
     */
    @Deprecated
    public static void setFieldValue(DynamicObject obj, String fieldKey, Object fieldValue) {
        if (fieldValue instanceof DynamicObject) {
            obj.set(fieldKey, ((DynamicObject) fieldValue).getPkValue());
        } else {
            obj.set(fieldKey, fieldValue);
        }
    }

    /**
     * 获取多选基础资料的单据体基础资料id集合
     */
    public static List<Object> getIdList4MultiBase(DynamicObjectCollection objs) {
        // Each row of a multi-select base-data collection holds the selected record under
        // "fbasedataid". A null or empty collection gives an empty list.
        List<Object> pks = new ArrayList<>();
        if (objs != null && objs.size() > 0) {
            for (DynamicObject obj : objs) {
                pks.add(obj.getDynamicObject("fbasedataid").getPkValue());
            }
        }
        return pks;
    }

    public static Map<Long, Integer> batchGetApSettleParam(Set<Long> orgIds) {
        return batchGetSettleParam(false, orgIds);
    }

    public static Map<Long, Integer> batchGetArSettleParam(Set<Long> orgIds) {
        return batchGetSettleParam(true, orgIds);
    }

    /**
     * Reads parameter ar_003 or ap_003 for all organizations in one call. An organization whose
     * value is null gets 1, and any other value is parsed as an integer, which throws
     * NumberFormatException for non-numeric text. Only organizations present in the returned map
     * appear in the result.
     */
    public static Map<Long, Integer> batchGetSettleParam(boolean isAr, Set<Long> orgIds) {
        String paramKey = isAr ? "ar_003" : "ap_003";
        Map<Long, Object> settleParamMap = SystemParameterHelper.batchGetAppParameter(isAr, new ArrayList<>(orgIds), paramKey);
        Map<Long, Integer> resultMap = new HashMap<>(settleParamMap.size());
        for (Map.Entry<Long, Object> entry : settleParamMap.entrySet()) {
            Object value = entry.getValue();
            int result = 1;
            if (value != null) {
                result = Integer.parseInt(value.toString());
            }
            resultMap.put(entry.getKey(), result);
        }
        return resultMap;
    }

    public static int getApSettleParam(Object orgPk) {
        return getApParam(orgPk, "ap_003");
    }

    /**
     * Returns 1 when the payable parameter is not set, and otherwise parses its text as an
     * integer.
     */
    public static int getApParam(Object orgPk, String param) {
        int result = 1;
        Object settleParam = ArApHelper.getParameter(orgPk, param, false);
        if (settleParam != null) {
            result = Integer.parseInt(settleParam.toString());
        }
        return result;
    }

    public static int getArSettleParam(Object orgPk) {
        return getArParam(orgPk, "ar_003");
    }

    /**
     * Same defaulting as getApParam, but reads from the receivable application.
     */
    public static int getArParam(Object orgPk, String param) {
        int result = 1;
        Object settleParam = ArApHelper.getParameter(orgPk, param, true);
        if (settleParam != null) {
            result = Integer.parseInt(settleParam.toString());
        }
        return result;
    }

    public static Object getParameter(Object orgPk, String param, boolean isAr) {
        // The organization key may be any object whose text is a long. The parameter is read under
        // the accounting organization view and served from the cache.
        AppParam appParam = new AppParam(isAr ? AR_APPID : AP_APPID, Long.parseLong(orgPk.toString()));
        appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, param);
    }

    /**
     * Collects the "id" of every bill from either an array or a collection. Any other type,
     * including null, gives an empty list.
     */
    public static List<Long> getPks(Object bills) {
        List<Long> pks = new ArrayList<>();
        if (bills instanceof DynamicObject[]) {
            for (DynamicObject bill : (DynamicObject[]) bills) {
                pks.add(bill.getLong("id"));
            }
        } else if (bills instanceof DynamicObjectCollection) {
            for (DynamicObject bill : (DynamicObjectCollection) bills) {
                pks.add(bill.getLong("id"));
            }
        }
        return pks;
    }

    /**
     * 根据计划到期日排序计划明细分录
     */
    public static void sortPlanDueDate(DynamicObject[] datas) {
        // Sorting is skipped only when the config value is exactly "false", so a missing value
        // still sorts.
        String isSortPlanEntry = StdConfig.get("isSortPlanEntry");
        if ("false".equals(isSortPlanEntry)) {
            return;
        }

        // A bill is left as it is when any plan row lacks a due date. Otherwise its rows are
        // sorted by due date, ties are broken by p_splitdimensionid, and seq is renumbered from 1.
        // For example, rows due 10 March and 1 March become seq 1 for 1 March and seq 2 for 10
        // March.
        for (DynamicObject bill : datas) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("planentity");

            // isSort 判断是否账期一到期日都不为空
            boolean isSort = true;
            for (DynamicObject entry : entrys) {
                Date dueDate = entry.getDate("planduedate");
                if (ObjectUtils.isEmpty(dueDate)) {
                    isSort = false;
                    break;
                }
            }
            if (entrys.size() > 1 && isSort) {
                // 仅多行才排序，否则只有一行没必要排序
                entrys.sort(Comparator.comparing((DynamicObject e) -> e.getDate("planduedate")).thenComparing(e -> e.getInt("p_splitdimensionid")));
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entry = entrys.get(i);
                    entry.set("seq", i + 1);
                }
            }

        }
    }

    /**
     * 校验下游单据是否通过核心单据生成
     * @param settleType 结算类型
     * @param entity 下游单据实体
     * @param asstBillId 下游单据id
     * @param possibleSources 可能的上游单据
     * @return true 自动结算且下游单据不是由可能的上游单据下推生成
     */
    public static boolean verifyByCoreBill(String settleType, long asstBillId,String entity, String... possibleSources){
        // Returns false without a push lookup when the entity or the source list is empty.
        // Otherwise it is true only for the auto settle type when the bill was not pushed from any
        // of the given sources.
        if(ObjectUtils.isEmpty(entity) || ObjectUtils.isEmpty(possibleSources)){
            return false;
        }
        // 只有自动结算才能通过核心单据校验
        return SettleTypeEnum.AUTO.getValue().equals(settleType) && !BOTPHelper.isPushedBy(asstBillId, entity, possibleSources);
    }

    /**
     * 维护Exception（获取exception中的栈信息及信息）,返回一个字符串
     *
     * @param e
     * @return 返回异常栈信息字符串
     */
    public static String getStackTraceMessage(Throwable e) {
        // Writes the class name, the message (or "null") and one stack frame per line. Causes are
        // not included.
        StringBuilder sb = new StringBuilder();
        sb.append(e.getClass().getName()).append(':');
        sb.append(e.getMessage()).append('\n');
        StackTraceElement[] stackArray = e.getStackTrace();
        for (int i = 0; i < stackArray.length; i++) {
            StackTraceElement element = stackArray[i];
            sb.append(element).append('\n');
        }
        return sb.toString();
    }

    /**
     * Only the first loaded initialization record with a start date is used, whichever
     * organization it belongs to. stopDate is that start date and startDate is the date getLastDay
     * derives from it with 180, both as yyyy-MM-dd. The map is empty when no record is found.
     */
    public static Map<String, Object> getQueryDateByInit(List<Object> ids, boolean isAr) {
        Map<String, Object> map = new HashMap<>(2);
        String entityNumber = isAr ? "ar_init" : "ap_init";
        QFilter filter = new QFilter("org", "in", ids.toArray());
        filter.and(new QFilter("startdate", "is not null", null));

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityNumber, "id,startdate", new QFilter[]{filter});//获取期初日期
        if (dynamicObjects.length > 0) {
            DynamicObject dynamicObject = dynamicObjects[0];
            Date initDate = dynamicObject.getDate("startdate");
            Date lastDay = DateUtils.getLastDay(initDate, 180);
            map.put("startDate", DateUtils.formatString(lastDay, "yyyy-MM-dd"));
            map.put("stopDate", DateUtils.formatString(initDate, "yyyy-MM-dd"));
        }
        return map;
    }

    /**
     * Field keys come from the bill model of the given entity. Rows without a material, or whose
     * unit differs from the material's base unit, are left unchanged.
     */
    public static void baseUnitQtyCorrection(DynamicObject[] entities, String entityKey) {
        BillModel m = BillModelFactory.getModel(entityKey);
        for (DynamicObject bill : entities) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(m.ENTRY)) {
                DynamicObject material = entry.getDynamicObject(m.E_MATERIAL);
                if (EmptyUtils.isNotEmpty(material)) {
                    long measureUnitId = entry.getLong(m.E_MEASUREUNIT + ".id");
                    long baseUnitId = material.getLong("baseunit.id");

                    // 判断分录行单位与物料基本单位是否相同
                    if (measureUnitId == baseUnitId) {
                        // 换算系数=1 主数量=基本单位数量
                        entry.set(m.E_UNITCOEFFICIENT, BigDecimal.ONE);
                        entry.set(m.E_BASEUNITQTY, entry.getBigDecimal(m.E_QUANTITY));
                    }
                }
            }
        }
    }

    public static String getMaxPushRows(){
        String maxRows = StdConfig.get("bos_max_push_rows");
        // Falls back to "20000" when the config value is empty.
        return EmptyUtils.isEmpty(maxRows)?"20000":maxRows;
    }

    /**
     * 查询是否有应收初始化
     * @return
     */
    public static boolean queryArIsNotInit() {
        // Returns true when t_ar_init has no rows at all, regardless of organization.
        boolean isNotInit = false;
        String sql = "select count(1) as count from t_ar_init";
        Integer count = DB.query(DBRoute.of("fi"), sql, e -> {
            if (e.next()) {
                return e.getInt("count");
            }
            return 0;
        });
        if(count < 1){
            isNotInit = true;
        }
        return isNotInit;
    }

    /**
     * 查询是否有应付初始化
     * @return
     */
    public static boolean queryApIsNotInit() {
        // Returns true when t_ap_init has no rows at all, regardless of organization.
        boolean isNotInit = false;
        String sql = "select count(1) as count from t_ap_init";
        Integer count = DB.query(DBRoute.of("fi"), sql, e -> {
            if (e.next()) {
                return e.getInt("count");
            }
            return 0;
        });
        if(count < 1){
            isNotInit = true;
        }
        return isNotInit;
    }


    /**
     * Returns null for null input. Strings are trimmed before parsing, so " 12.50 " gives 12.50,
     * while non-numeric text throws NumberFormatException. Other numbers go through their double
     * value, so Integer 3 gives 3.0 and Float 0.1f gives 0.10000000149011612. Any other type
     * raises a KDBizException that names the value and its class.
     */
    public static BigDecimal getBigDecimal(Object value){
        BigDecimal ret = null;
        if (value != null)
        {
            if (value instanceof BigDecimal){
                ret = (BigDecimal) value;
            }
            else if (value instanceof String) {
                ret = new java.math.BigDecimal(((String) value).trim());
            } else if (value instanceof BigInteger) {
                ret = new java.math.BigDecimal((BigInteger) value);
            } else if (value instanceof Number) {
                ret = java.math.BigDecimal.valueOf(((Number)value).doubleValue());
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("无法将[%1$s]从类型%2$s转为BigDecimal。"
                        , "ArApHelper_0", "fi-arapcommon", new Object[0]), value, value.getClass()));
            }
        }
        return ret;
    }
    /**
     * 根据源单据行id和目标单据判断目标单据是否有根据该源单据行创建的单据，有则记录下来
     */
    public static Map<Long, Boolean> isHasSameTarBill(String srcEntityName, Long[] srcIds, String tarEntityName) {
        // Returns an empty map when no source row has any target. Otherwise every given source id
        // gets an entry: TRUE when its targets include the target entity and FALSE otherwise,
        // including when it has no targets.
        Map<Long, Boolean> isSameBillMap = new HashMap<>(8);
        Map<Long, Set<String>> targetBills = BOTPHelper.findAllTargetBillEntityNum(srcEntityName, srcIds);
        if (targetBills.size() > 0) {
            // 源单行id在所有目标单据中查询是否有目标单据类型为tarEntityName并记录属性
            for (Long srcId : srcIds) {
                Set<String> entityNumberSet = targetBills.get(srcId);
                if (entityNumberSet != null && entityNumberSet.size() > 0) {
                    if (entityNumberSet.contains(tarEntityName)) {
                        isSameBillMap.put(srcId, Boolean.TRUE);
                    }else {
                        isSameBillMap.put(srcId, Boolean.FALSE);
                    }
                }else {
                    isSameBillMap.put(srcId, Boolean.FALSE);
                }
            }
        }
        return isSameBillMap;
    }

    /**
     * 判断回写原子是否需要合并，若合并后某行的回写金额为0，则不进行回写
     * @param notMergeWriteBackMap 回写信息，key为目标单据行id，value为回写原子信息
     * @return 回写信息，key为目标单据行id，value为回写原子信息
     */
    public static Map<Long, DisposerInfo> processWriteBackMap(Map<Long, List<DisposerInfo>> notMergeWriteBackMap) {
        // A single record for a target row is kept as it is. Several records are summed into one
        // new record that takes its source ids from the first, and the row is dropped when the sum
        // is zero. For example, 100 and -100 leave no write-back, while 100 and -30 give one
        // record of 70.
        Map<Long, DisposerInfo> disposerInfoMap = new HashMap<>(64);
        if (ObjectUtils.isEmpty(notMergeWriteBackMap)) {
            return disposerInfoMap;
        }
        for (Map.Entry<Long, List<DisposerInfo>> entry : notMergeWriteBackMap.entrySet()) {
            List<DisposerInfo> disposerInfos = entry.getValue();
            Long tarRowId = entry.getKey();
            Long sourceId = disposerInfos.get(0).getSourceId();
            Long sourceEntryId = disposerInfos.get(0).getSourceEntryId();
            // 若该行处理方式只有一条，则不更改
            if (disposerInfos.size() == 1) {
                disposerInfoMap.put(tarRowId, disposerInfos.get(0));
            }else {
                // 若该行处理方式存在多条，则对修改量进行合并汇总
                BigDecimal disposeAmt = BigDecimal.ZERO;
                for (DisposerInfo disposerInfo : disposerInfos) {
                    disposeAmt = disposeAmt.add(disposerInfo.getDisposeAmt());
                }
                // 汇总后修改量不为0，才回写单据
                if(BigDecimal.ZERO.compareTo(disposeAmt) != 0) {
                    disposerInfoMap.put(tarRowId, new DisposerInfo(sourceId, sourceEntryId, disposeAmt));
                }
            }
        }
        return disposerInfoMap;
    }
}
