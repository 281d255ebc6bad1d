/*
 * Validates a batch of bills sent through an open API call and saves the ones that pass, returning
 * one result per submitted bill in the order they came in. doCustomService reads the form id and
 * the list of bill maps, then checks each bill's settlement org, bill type and any subclass check
 * in turn, recording a result for each. Bills with no message get a default source type and go to
 * doProcess, which runs the form's save operation on all of them in one call. When only some bills
 * pass, mergeResult puts the save results back at each bill's original position, alongside the
 * validation messages. Subclasses choose receivable or payable through the constructor and can add
 * checks with bizCheck, checkNull, checkEntryNull and isMaterial.
 */
package kd.fi.arapcommon.openapi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.openapi.info.SingleBillResult;
import kd.fi.arapcommon.util.StringUtils;

/**
 * @Description OpenApi保存单据
 *
 */
public abstract class BillSaveApi implements IBillWebApiPlugin
{
    private static final Log logger = LogFactory.getLog(BillSaveApi.class);

    // 单据类型缓存
    private final Map<String, Object> materialCache = new HashMap<>();

    // 实体标识
    protected String entityKey;

    // 标识应收
    private boolean isAr = false;

    /**
     * isAr picks "ar" or "ap" as the app for the permitted-org lookup, and "ar_init" or "ap_init"
     * for the initialization check in checkMainOrg.
     */
    public BillSaveApi(boolean isAr) {
        this.isAr = isAr;
    }

    /**
     * Returns a fail result with code 1001 when formid is blank. Otherwise it returns the save
     * result unchanged when every bill passes validation, or a combined per-bill list with success
     * false when any bill fails.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params)
    {
        ApiResult result = null;
        // entityKey is overwritten on each call and later read by doProcess, so doProcess depends
        // on this assignment having run first in the same call.
        entityKey = (String)params.get("formid");
        if (StringUtils.isEmpty(entityKey)) {
            // 1001
            result = ApiResult.fail(ResManager.loadKDString("formid参数不能为空","BillSaveApi_0","fi-arapcommon",new Object[0]), "1001");
            return result;
        }
        logger.info("---param formid = " + entityKey);
        // 开始数据校验流程
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
        String entityName = entityType.getDisplayName().getLocaleValue();
        // Each entry is one bill as a map of field key to value; reference fields such as org are
        // nested maps holding "number" and/or "name".
        List<LinkedHashMap<String,Object>> datas = (ArrayList<LinkedHashMap<String, Object>>)params.get("datas");

        // 单据类型
        IDataEntityProperty billTypeProp = entityType.findProperty(((BillEntityType)((Object)entityType)).getBillType());
        // billTypes stays null when the entity has no bill type property, and the bill type check
        // at the check step is then skipped for every bill.
        DynamicObject[] billTypes = null;
        if (billTypeProp != null) {
            QFilter qFilter = new QFilter("billformid", "=", entityKey);
            Map<Object, DynamicObject> billTypeMap = BusinessDataServiceHelper.loadFromCache("bos_billtype", "id, number, name", new QFilter[] { qFilter });
            billTypes = billTypeMap.values().toArray(new DynamicObject[] {});
        }
        Map<String, String> orgMap = new HashMap<>();
        // checkMainOrg rejects any org whose id is not in this list, so it is fetched once for the
        // whole batch rather than per bill.
        List<Long> permOrgs = OrgHelper.getAuthorizedBankOrgIds(isAr ? "ar" : "ap", entityKey, "47156aff000000ac");
        // 所有校验结果
        List<SingleBillResult> allResults = new ArrayList<>(datas.size());
        // 校验通过的单据数据
        List<Map<String,Object>> impDatas = new ArrayList<>();
        // 校验通过的单据 原始索引 -> 提交索引
        Map<Integer, Integer> mapping = new TreeMap<>();
        // 真正校验通过的单据索引
        int dIndex = 0;
        for (int i = 0; i < datas.size(); i++) {
            LinkedHashMap<String,Object> data = datas.get(i);
            LinkedHashMap<String,Object> orgData = (LinkedHashMap<String,Object>)data.get("org");
            String message = null;
            String orgNum = null;
            String orgName = null;
            if (!ObjectUtils.isEmpty(orgData)) {
                orgNum = (String)orgData.get("number");
                orgName = (String)orgData.get("name");
            }

            boolean isAuth = false;
            if (StringUtils.isEmpty(orgNum) && StringUtils.isEmpty(orgName)) {
                // 请补充“结算组织”。
                message = ResManager.loadKDString("请补充“结算组织”。","BillSaveApi_1","fi-arapcommon",new Object[0]);
            } else {
                DynamicObject org = null;
                // When both number and name are given, the number is used and the name is ignored;
                // a lookup by name happens only when the number is blank.
                if (StringUtils.isEmpty(orgNum)) {
                    QFilter qFilter = new QFilter("name", "=", orgName);
                    org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id, number, name", new QFilter[] { qFilter });
                    if (ObjectUtils.isEmpty(org)) {
                        // “结算组织”数据不存在：名称“%s”。
                        message = String.format(ResManager.loadKDString("“结算组织”数据不存在：名称“%s”。","BillSaveApi_2","fi-arapcommon",new Object[0]), orgName);
                    } else {
                        // Replacing the name with the number makes the per-call org cache below
                        // keyed by number, whichever way the caller identified the org.
                        orgNum = org.getString("number");
                    }
                }
                // Org checks are cached per org number for this call. Bills sharing an org run
                // checkMainOrg once, and they reuse the stored result. A later bill with a failing
                // org gets the same stored message, so it is left out of the save with that
                // message in its result.
                if (message == null) {
                    if (!orgMap.containsKey(orgNum)) {
                        // For an org found by name, the loaded object is passed in so checkMainOrg
                        // does not query it again; when the caller gave a number, org is null and
                        // checkMainOrg loads it by that number.
                        message = this.checkMainOrg(orgNum, permOrgs, entityName, org);
                        isAuth = (message == null);
                        orgMap.put(orgNum, message);
                    } else {
                        message = orgMap.get(orgNum);
                        isAuth = (message == null);
                    }
                }
            }
            // Runs only after the org check passed. The bill's value is read under the bill type
            // property's key and must be a map carrying "number".
            if (message == null && !ObjectUtils.isEmpty(billTypes)) {
                message = this.checkBillType(data.get(billTypeProp.getName()), billTypeProp.getDisplayName().getLocaleValue(), entityName, billTypes);
            }
            if (message == null) {
                // The subclass hook runs last, so it only sees bills whose org and bill type are
                // already valid.
                message = this.bizCheck(data);
            }
            SingleBillResult billResult = new SingleBillResult();
            // dindex holds the bill's position in the submitted list; mergeResult uses it to place
            // save results back.
            billResult.setDIndex(i);
            billResult.setMessage(message);
            allResults.add(billResult);
            if (isAuth && message == null) {
                // A caller-supplied billsrctype is kept; only bills without one get the import
                // source type.
                if (!data.containsKey("billsrctype")) {
                    data.put("billsrctype", BillSrcTypeEnum.IMPORT.getValue());
                }
                impDatas.add(data);
                // Example: with four bills where bills 0 and 2 fail, impDatas holds bills 1 and 3
                // and mapping becomes {1→0, 3→1}.
                mapping.put(i, dIndex);
                ++dIndex;
            }
        }

        if (!impDatas.isEmpty()) {
            ApiResult exeResult = this.doProcess(impDatas, "save");
            // When every bill passed, the save result's indexes already match the submitted order,
            // so no merge is needed.
            if (datas.size() == impDatas.size()) {
                result = exeResult;
            } else {
                // 合并结果
                result = this.mergeResult(allResults, mapping, exeResult);
            }
        } else {
            // With no bill passing, no save runs and each entry is just the validation result
            // converted to a map.
            List<Map<String,Object>> sDatas = new ArrayList<>(allResults.size());
            for (int i = 0; i < allResults.size(); ++i) {
                SingleBillResult billResult = allResults.get(i);
                sDatas.add(SingleBillResult.toMap(billResult));
            }
            result = new ApiResult();
            result.setData(sDatas);
            result.setSuccess(false);
            result.setMessage("");
            result.setErrorCode("");
        }
        return result;
    }

    /**
     * Returns null when the org exists, is in permOrgs and has an initialization record for the ar
     * or ap app; otherwise it returns the first failing message in that order.
     */
    protected String checkMainOrg(String orgNum, List<Long> permOrgs, String entityName, DynamicObject org) {
        String message = null;
        if (org == null) {
            org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id, number, name", new QFilter("number", "=", orgNum).toArray());
        }
        if (ObjectUtils.isEmpty(org)) {
            // “结算组织”数据不存在：编码“%s”。
            message = String.format(ResManager.loadKDString("“结算组织”数据不存在：编码“%s”。","BillSaveApi_3","fi-arapcommon",new Object[0]), orgNum);
        } else {
            long orgPk = org.getLong("id");
            String orgName = org.getLocaleString("name").getLocaleValue();
            if (!permOrgs.contains(orgPk)) {
                // 组织“%1$s(%2$s)”没有“%3$s”的新增权限
                message = String.format(ResManager.loadKDString("组织“%1$s(%2$s)”没有“%3$s”的新增权限。","BillSaveApi_4","fi-arapcommon",new Object[0]), orgName, orgNum, entityName);
            } else {
                // An empty init id means the org has no ar or ap initialization record, which
                // blocks saving for it.
                InitHelper init = new InitHelper(orgPk, isAr ? "ar_init" : "ap_init");
                if (ObjectUtils.isEmpty(init.getInitId())) {
                    // 组织“%1$s(%2$s)”，没有进行初始化设置。
                    message = String.format(ResManager.loadKDString("组织“%1$s(%2$s)”，没有进行初始化设置。","BillSaveApi_5","fi-arapcommon",new Object[0]), orgName, orgNum);
                }
            }
        }
        return message;
    }

    /**
     * Matches only the "number" entry of the value against the numbers of the loaded bill types; a
     * bill type given only by name is reported as missing.
     */
    protected String checkBillType(Object value, String name, String entityName,DynamicObject[] objs) {
        String message = null;
        LinkedHashMap<String, Object> vData = (LinkedHashMap)value;
        String vNum = vData == null ? null : (String)vData.get("number");
        if (StringUtils.isEmpty(vNum)) {
            // 请补充“%s”。
            message = String.format(ResManager.loadKDString("请补充“%s”。","BillSaveApi_6","fi-arapcommon",new Object[0]), name);
        } else {
            List<String> billTypes = Stream.of(objs).map(b -> b.getString("number")).collect(Collectors.toList());
            if (!billTypes.contains(vNum)) {
                // “%1$s”不存在%2$s的%3$s。
                message = String.format(ResManager.loadKDString("“%1$s”不存在%2$s的%3$s。","BillSaveApi_10","fi-arapcommon",new Object[0]), entityName, vNum, name);
            }
        }
        return message;
    }

    /**
     * Wraps the bills under "datas", the same shape the open API receives, then resolves the save
     * operation for this form's entity type and runs it in one call for the whole list.
     */
    protected ApiResult doProcess(List<Map<String, Object>> impDatas, String opName) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("datas", impDatas);
        String entityTypeId = FormMetadataCache.getFormConfig(entityKey).getEntityTypeId();
        final AbstractOperateWebApi webApi = FormMetadataCache.getFormOperationApi(entityTypeId, opName);
        webApi.initialize(entityKey, dataMap);
        return webApi.execute();
    }

    /**
     * 根据原批量导入顺序合并结果
     *
     * @param allResults 所有结果
     * @param mapping    成功的索引映射
     * @param exeResult  保存执行结果
     * @return 合并结果
     */
    private ApiResult mergeResult(List<SingleBillResult> allResults, Map<Integer, Integer> mapping, ApiResult exeResult) {
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> exeDatas = (ArrayList<Map<String, Object>>)exeResult.getData();
        Map<Integer, Map<String, Object>> mappingResult = new TreeMap<>();
        for (int i = 0; i < exeDatas.size(); ++i) {
            Map<String, Object> saveData = (HashMap)exeDatas.get(i);
            // Scans mapping for the entry whose submission index equals i; with the earlier
            // example, exeDatas[1] matches 3→1 and is placed at original index 3.
            for (Map.Entry<Integer, Integer> entry : mapping.entrySet()) {
                if (i != entry.getValue().intValue()) {
                    continue;
                }
                int actIndex = entry.getKey().intValue();
                // Works on a copy so the save result's own maps keep their submission indexes when
                // dindex is rewritten.
                Map<String, Object> actRet = (Map) org.apache.commons.lang3.ObjectUtils.clone(saveData);
                // replace changes dindex only if the save result already has that key; it does not
                // add it.
                actRet.replace("dindex", actIndex);
                mappingResult.put(actIndex, actRet);
                break;
            }
        }
        List<Map<String,Object>> datas = new ArrayList<>(allResults.size());
        // Walks bills in submitted order, taking the save result where one exists and the
        // validation result otherwise; the example yields [fail 0, save 1, fail 2, save 3].
        for (int i = 0; i < allResults.size(); i++) {
            SingleBillResult billResult = allResults.get(i);
            int actIndex = billResult.getDIndex();
            Map<String, Object> actRet = mappingResult.get(actIndex);
            if (actRet != null) {
                datas.add(actRet);
                continue;
            }
            datas.add(SingleBillResult.toMap(billResult));
        }
        ApiResult merge = new ApiResult();
        merge.setData(datas);
        // The merged result reports success false because at least one bill was rejected before
        // the save.
        merge.setSuccess(false);
        merge.setMessage("");
        merge.setErrorCode("");
        return merge;
    }

    /**
     * 扩展业务校验方法
     *
     * @param data 数据
     * @return 校验结果
     */
    protected String bizCheck(LinkedHashMap<String,Object> data) {
        // Returning a non-null message rejects the bill with that message; the default accepts
        // every bill.
        return null;
    }

    /**
     * 校验非空信息
     *
     * @param value 数据的值
     * @param name  数据的名称
     */
    protected void checkNull(Object value, String name) {
        // isNull returns true when the value is filled, so the exception fires only for a missing
        // value.
        if (!this.isNull(value, name)) {
            throw new KDBizException(String.format(ResManager.loadKDString("请补充“%s”。","BillSaveApi_6","fi-arapcommon",new Object[0]), name));
        }
    }

    /**
     * 校验非空信息
     *
     * @param value 数据的值
     * @param name  数据的名称
     * @param seq   单据体行号
     */
    protected void checkEntryNull(Object value, String name, int seq) {
        // Same rule as checkNull, with seq placed in the message to name the entry row.
        if (!this.isNull(value, name)) {
            throw new KDBizException(String.format(ResManager.loadKDString("“单据体”第%1$s行：请补充%2$s。","BillSaveApi_7","fi-arapcommon",new Object[0]), seq, name));
        }
    }

    /**
     * Despite its name, returns true when a value is present: a map with a non-empty number or
     * name, or a non-empty String, BigDecimal, Integer or Double. Any other type, such as Long or
     * Boolean, counts as not filled.
     */
    private boolean isNull(Object value, String name) {
        boolean notNull = false;
        if (!ObjectUtils.isEmpty(value)) {
            if (value instanceof Map) {
                LinkedHashMap<String, Object> vData = (LinkedHashMap)value;
                String vNum = (String)vData.get("number");
                String vName = (String)vData.get("name");
                if (!StringUtils.isEmpty(vNum) || !StringUtils.isEmpty(vName)) {
                    notNull = true;
                }
            }
            if (value instanceof String) {
                notNull = true;
            }
            if (value instanceof BigDecimal) {
                notNull = true;
            }
            if (value instanceof Integer) {
                notNull = true;
            }
            if (value instanceof Double) {
                notNull = true;
            }
        }
        return notNull;
    }

    /**
     * 校验物料属性录入必填
     *
     * @param sData 数据的值
     * @return true: 物料属性必填 false: 物料属性非必填
     */
    protected boolean isMaterial(Object sData, String materialProp) {
        // sData must be a map holding the bill type's number or name. Returns true only when that
        // bill type has a field control row for materialProp marked must-input, and throws when no
        // bill type matches.
        boolean isMaterial = false;
        LinkedHashMap<String, Object> btData = (LinkedHashMap)sData;
        String btNum = (String)btData.get("number");
        String btName = (String)btData.get("name");
        String searchKey = null;
        QFilter qFilter = null;
        // The number is preferred; the name is searched only when the number is blank.
        if (!StringUtils.isEmpty(btNum)) {
            searchKey = "number";
        } else {
            searchKey = "name";
        }
        DynamicObject billType = this.getBillTypeObj(searchKey, "number".equals(searchKey) ? btNum : btName);
        if (billType != null) {
            DynamicObjectCollection fieldcontrolentry = billType.getDynamicObjectCollection("fieldcontrolentry");
            for (DynamicObject fieldcontrol : fieldcontrolentry) {
                // The first row for materialProp marked must-input ends the scan; rows for other
                // fields are skipped.
                if (materialProp.equals(fieldcontrol.getString("fieldkey")) && fieldcontrol.getBoolean("mustinput")) {
                    isMaterial = true;
                    break;
                }
            }
            return isMaterial;
        }
    // 如果没有数据，抛出业务异常
    String message = null;
    // The message names whichever key was searched, number or name.
    if ("number".equals(searchKey)) {
        // “单据类型”数据不存在：编码“%s”。
        message = String.format(ResManager.loadKDString("“单据类型”数据不存在：编码“%s”。","BillSaveApi_8","fi-arapcommon",new Object[0]), btNum);
    } else {
        // “单据类型”数据不存在：名称“%s”。
        message = String.format(ResManager.loadKDString("“单据类型”数据不存在：名称“%s”。","BillSaveApi_9","fi-arapcommon",new Object[0]), btName);
    }
        throw new KDBizException(message);
    }

    /**
     * Results are cached per instance in materialCache under a key such as "number_" plus the
     * value, so repeated rows with the same bill type query once. A lookup that finds nothing
     * stores null, which reads back as a miss, so that key is queried again on the next call.
     */
    private DynamicObject getBillTypeObj(String property, String btNum) {
        String key = property + '_' + btNum;
        Object billTypeObj = this.materialCache.get(key);
        if (billTypeObj == null) {
            QFilter qFilter = new QFilter(property, "=", btNum);
            billTypeObj = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype",
                    "id,number,fieldcontrolentry.fieldkey,fieldcontrolentry.mustinput", new QFilter[] { qFilter });
            this.materialCache.put(key, billTypeObj);
        }
        return (DynamicObject)billTypeObj;
    }

}
