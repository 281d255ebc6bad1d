/*
 * Validates settlement-scheme rows before the batch import plugin saves them. save walks the rows
 * and checks the scheme code and name, each settlement organization, the executor and each
 * settlement rule. A failing row is logged and taken out of the list, so super.save receives only
 * rows that passed. Organizations and users found in the database are kept in maps for the whole
 * batch, so a code that repeats is queried once. Rule checks use getSettleTypes to limit relations
 * to the receivable or payable side, and buildQFilter to prove that stored filter conditions build
 * against the bill metadata.
 */
package kd.fi.arapcommon.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

public class ArApSettleSchemeImport extends BatchImportPlugin {

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // Rows are dropped while rowdatas is being walked, so removal has to go through this
        // iterator.
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        Map<String, DynamicObject> orgMap = new HashMap<>();
        Map<String, DynamicObject> userMap = new HashMap<>();
        while (iterator.hasNext()) {
            ImportBillData importBillData = iterator.next();
            JSONObject data = importBillData.getData();
            // Each row keeps only one message: every later check that fails overwrites it, so the
            // log shows the last problem found, not the first.
            String message = null;
            // A missing code is reported ahead of a missing name, because the name check sits in
            // the else branch.
            if (data.get("number") == null) {
                message = ResManager.loadKDString("请输入【方案编码】字段。", "ArApSettleSchemeImport_0", "fi-arapcommon",
                    new Object[0]);
            } else if (data.get("name") == null) {
                message = ResManager.loadKDString("请输入【方案名称】字段。", "ArApSettleSchemeImport_1", "fi-arapcommon",
                    new Object[0]);
            }
            Object orgEntry = data.get("orgentry");
            if (orgEntry != null) {
                for (Object row : (JSONArray)orgEntry) {
                    Object orgRow = ((JSONObject)row).get("org");
                    if (orgRow != null) {
                        // String.valueOf turns a missing value into the text "null", which
                        // isNotEmpty treats as empty.
                        String orgNum = String.valueOf(((JSONObject)orgRow).get("number"));
                        String orgName = String.valueOf(((JSONObject)orgRow).get("name"));
                        QFilter qFilter = null;
                        if (isNotEmpty(orgNum)) {
                            // A code already resolved in this batch skips the query. A row that
                            // gives only a name has no key to look up here, so it is queried every
                            // time.
                            if (orgMap.get(orgNum) != null) {
                                continue;
                            } else {
                                qFilter = new QFilter("number", "=", orgNum);
                            }
                        } else if (isNotEmpty(orgName)) {
                            qFilter = new QFilter("name", "=", orgName);
                        } else {
                            message = ResManager.loadKDString("请输出结算组织编码或名称。", "ArApSettleSchemeImport_2",
                                "fi-arapcommon", new Object[0]);
                            // The row already has an error, so the remaining organizations of this
                            // row are not checked.
                            break;
                        }
                        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id, number, name",
                            new QFilter[] {qFilter});
                        if (ObjectUtils.isEmpty(org)) {
                            message = String.format(ResManager.loadKDString("“结算组织”数据不存在：编码“%1$s”，名称“%2$s”。",
                                "ArApSettleSchemeImport_3", "fi-arapcommon", new Object[0]), orgNum, orgName);
                            break;
                        }
                        // The map is keyed by the code read from the record. For example, an
                        // organization found by the name "Head Office" with code "100" also serves
                        // later rows that give "100".
                        orgMap.put(org.getString("number"), org);
                    }
                }
            } else {
                // A missing orgentry is an error, but checking continues, so the executor and
                // rules are still examined.
                message = ResManager.loadKDString("请输入【使用组织】字段。", "ArApSettleSchemeImport_4", "fi-arapcommon",
                    new Object[0]);
            }
            JSONObject executer = (JSONObject)data.get("executer");
            if (executer == null) {
                message = ResManager.loadKDString("请输入【执行人】字段。", "ArApSettleSchemeImport_5", "fi-arapcommon",
                    new Object[0]);
            } else {
                String userNumber = String.valueOf(executer.get("number"));
                // A present executer must be a JSON object; a code that is blank or "null" passes
                // without a lookup.
                if (isNotEmpty(userNumber)) {
                    DynamicObject user = userMap.get(userNumber);
                    if (user == null) {
                        QFilter qFilter = new QFilter("number", "=", userNumber);
                        // Users are resolved by code only, never by name.
                        user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id, number",
                            new QFilter[] {qFilter});
                        if (ObjectUtils.isEmpty(user)) {
                            message = String.format(ResManager.loadKDString("“执行人”数据不存在：工号“%s”。",
                                "ArApSettleSchemeImport_6", "fi-arapcommon", new Object[0]), userNumber);
                        } else {
                            userMap.put(userNumber, user);
                        }
                    }
                }
            }
            Object ruleEntry = data.get("ruleentry");
            if (ruleEntry != null) {
                // The allowed relations depend on the form: a form id that does not start with
                // "ar_" gets the five payable relations, so "recsettle" is rejected there.
                Set<String> settleTypes = getSettleTypes();
                for (Object rule : (JSONArray)ruleEntry) {
                    JSONObject ruleJson = (JSONObject)rule;
                    // A missing relation becomes the text "null" and fails the membership check.
                    String settleRelation = String.valueOf(ruleJson.get("settlerelation"));
                    if (!settleTypes.contains(settleRelation)) {
                        message = String.format(ResManager.loadKDString("【结算关系】不存在：“%s”。",
                            "ArApSettleSchemeImport_7", "fi-arapcommon", new Object[0]), settleRelation);
                        break;
                    } else {
                        if ("appaysettle".equals(settleRelation) || "recsettle".equals(settleRelation)) {
                            if (ruleJson.get("asstbill") == null) {
                                message = ResManager.loadKDString("结算关系是应付付款结算/应收收款结算时，请输入辅方单据。",
                                    "ArApSettleSchemeImport_8", "fi-arapcommon", new Object[0]);
                                break;
                            }
                        }
                        // As used here, the relation's entity list holds the main bill at index 0
                        // and the auxiliary bill at index 1.
                        List<String> entityByRelation = SettleRelationEnum.getEntityByRelation(settleRelation);
                        String mainBillEntity = entityByRelation.get(0);
                        String asstBillEntity = entityByRelation.get(1);
                        // 校验匹配字段、日期来源字段及过滤条件
                        DynamicObject mainBill = BusinessDataServiceHelper.newDynamicObject(mainBillEntity);
                        // These blank objects exist only to test which properties each bill type
                        // defines; neither is passed on to be saved.
                        DynamicObject assBill = BusinessDataServiceHelper.newDynamicObject(asstBillEntity);
                        String matchFieldInfo = String.valueOf(ruleJson.get("matchfieldinfo"));
                        if (isNotEmpty(matchFieldInfo)) {
                            // matchfieldinfo is a JSON list of maps with mainfield and asstfield
                            // entries; pairs missing either side are skipped.
                            List<Map<String, Object>> fieldEntrys =
                                SerializationUtils.fromJsonString(matchFieldInfo, List.class);
                            for (Map<String, Object> fieldEntry : fieldEntrys) {
                                // 校验字段
                                if (ObjectUtils.isEmpty(fieldEntry.get("asstfield"))
                                    || ObjectUtils.isEmpty(fieldEntry.get("mainfield"))) {
                                    continue;
                                }
                                String asstField = String.valueOf(fieldEntry.get("asstfield"));
                                String mainField = String.valueOf(fieldEntry.get("mainfield"));
                                // Only the part before the first dot is checked; for example
                                // "customer.number" checks the property customer.
                                mainField = mainField.split("\\.")[0];
                                asstField = asstField.split("\\.")[0];
                                if (!mainBill.containsProperty(mainField) || !assBill.containsProperty(asstField)) {
                                    message = String.format(ResManager.loadKDString(
                                        "匹配字段信息字段配置错误，字段【%1$s】或【%2$s】不存在。", "ArApSettleSchemeImport_9",
                                        "fi-arapcommon", new Object[0]), mainField, asstField);
                                    break;
                                }
                            }
                        }
                        String mainDateSrc = String.valueOf(ruleJson.get("maindatesrc"));
                        if (isNotEmpty(mainDateSrc)) {
                            // Date sources are checked as whole property names, without the dot
                            // stripping used for match fields.
                            if (!mainBill.containsProperty(mainDateSrc)) {
                                message = String.format(
                                    ResManager.loadKDString("主方单据日期来源字段【%1$s】不存在。", "ArApSettleSchemeImport_10",
                                        "fi-arapcommon", new Object[0]),
                                    mainDateSrc);
                                break;
                            }
                        }
                        String asstDateSrc = String.valueOf(ruleJson.get("asstdatesrc"));
                        if (isNotEmpty(asstDateSrc)) {
                            if (!assBill.containsProperty(asstDateSrc)) {
                                message = String.format(
                                    ResManager.loadKDString("辅方单据日期来源字段【%1$s】不存在。", "ArApSettleSchemeImport_11",
                                        "fi-arapcommon", new Object[0]),
                                    asstDateSrc);
                                break;
                            }
                        }
                        String mainFilter = String.valueOf(ruleJson.get("mainfilter_tag"));
                        String asstFilter = String.valueOf(ruleJson.get("asstfilter_tag"));
                        // Each filter is built only to prove that it is valid. Any exception's
                        // message becomes the row error, and the built QFilter is discarded.
                        if (isNotEmpty(mainFilter)) {
                            try {
                                buildQFilter(mainFilter, mainBillEntity);
                            } catch (Exception e) {
                                message = e.getMessage();
                                break;
                            }
                        }
                        if (isNotEmpty(asstFilter)) {
                            try {
                                buildQFilter(asstFilter, asstBillEntity);
                            } catch (Exception e) {
                                message = e.getMessage();
                                break;
                            }
                        }
                    }
                }
            }
            // The failing row is logged at its start index and removed from rowdatas, so it never
            // reaches super.save.
            if (message != null) {
                logger.log(importBillData.getStartIndex(), message).fail();
                iterator.remove();
            }
        }
        return super.save(rowdatas, logger);
    }

    private QFilter buildQFilter(String conditionVal, String billEntityName) {
        // Any exception raised while parsing the JSON or building the filter propagates to save,
        // which reports its message.
        CRCondition condition = SerializationUtils.fromJsonString(conditionVal, CRCondition.class);
        FilterCondition filterCondition = condition.getFilterCondition();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntityName);
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
        filterBuilder.buildFilter(false);
        QFilter qfilter = filterBuilder.getQFilter();
        // With both parts present the result is their AND; when the structured filter is empty,
        // the expression is used alone.
        if (StringUtils.isNotEmpty(condition.getExpression())) {
            QFilter of = QFilter.of(condition.getExpression());
            qfilter = EmptyUtils.isEmpty(qfilter) ? of : qfilter.and(of);
        }
        return qfilter;
    }

    private Set<String> getSettleTypes() {
        Set<String> settleTypes = new HashSet<>(8);
        // The "ar_" prefix selects the receivable relations; any other form id gets the payable
        // ones.
        if (getBillFormId().startsWith("ar_")) {
            settleTypes.add("recsettle");
            settleTypes.add("arself");
            settleTypes.add("recself");
            settleTypes.add("arapsettle");
            settleTypes.add("recpaysettle");
        } else {
            settleTypes.add("appaysettle");
            settleTypes.add("apself");
            settleTypes.add("payself");
            settleTypes.add("aparsettle");
            settleTypes.add("payrecsettle");
        }
        return settleTypes;
    }

    private boolean isNotEmpty(String str) {
        // Values produced by String.valueOf(null) arrive as the text "null" and count as empty
        // here.
        return StringUtils.isNotEmpty(str) && !"null".equals(str);
    }

}
