/*
 * Checks each import scheme's "entry" rows before save, and reports problems through
 * addErrorMessage. The bill type records for the four bill entities, with their field-control
 * rows, are loaded once per call and shared by every row's required-field check. Each row then
 * goes through three checks: required fields chosen by entity object and bill type, bill type
 * against contact type, and the six numbered dimension slots. After the rows, uniqueCheck compares
 * all rows of the bill with one another. Display names for the messages come from the first row's
 * property metadata.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.LineTypeHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/*
 * 保存校验器
 */
public class GlImportSchemeSaveValidator extends AbstractValidator {
    /**
     * Numbered fields such as e_mappingfieldname, e_asstactitem and e_mappingfield carry a slot
     * suffix from 1 to 6, so these constants are prefixes joined with that index.
     */
    private static final String E_MAPPINGFIELDNAME = "e_mappingfieldname";

    private static final String E_MAPPINGFIELD = "e_mappingfield";
    private static final String E_ENTITYOBJECT = "e_entityobject";
    private static final String E_BIZTYPE = "e_biztype";
    private static final String E_LINETYPE = "e_linetype";
    private static final String E_BILLTYPE = "e_billtype";
    private static final String E_MATERIAL = "e_material";
    private static final String E_ASSTACTITEM = "e_asstactitem";
    private static final String E_EXPENSEITEM = "e_expenseitem";
    private static final String E_APPAYPROPERTY = "e_appayproperty";
    private static final String E_ARPAYPROPERTY = "e_arpayproperty";
    private static final String E_BALANCETYPE = "e_balancetype";
    private static final String E_PAYMENTTYPE = "e_paymenttype";
    private static final String E_RECTYPE = "e_rectype";


    @Override
    public void validate() {
        // Cached bos_billtype rows are keyed by id and carry fieldcontrolentry.fieldkey and
        // mustinput, which getFieldMustInput reads. Only bill types of the four entities in
        // getBillEntitySet are loaded.
        Map<Object, DynamicObject> billTypeEntities = BusinessDataServiceHelper.loadFromCache("bos_billtype",
                "id,number,fieldcontrolentry.fieldkey,fieldcontrolentry.mustinput",
                new QFilter[]{new QFilter("billformid", "in", getBillEntitySet())});


        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entry");
            // 必填项校验
            Map<String, String> fieldNameMapping = getfieldNameMapping(entries);
            String appid = data.getString("appid");
            long orgId = data.getLong("useorg.id");
            // When this parameter is true, mustInputCheck also requires business type and line
            // type. The second argument is true only when appid is "ar".
            boolean isLineType = LineTypeHelper.getParam(orgId, "ar".equals(appid));
            for (DynamicObject entry : entries) {
                // seq is the row number placed at the start of each row-level message.
                String seq = entry.getString("seq");
                // 转换必填项校验
                mustInputCheck(dataEntity, fieldNameMapping, isLineType, billTypeEntities, entry, seq);

                // 单据类型与往来类型校验
                asstactTypeCheck(dataEntity, entry, seq);

                // 明细信息中物料/明细费用项目重复校验
                billInfoDuplicateCheck(dataEntity, entry, seq);
            }

            // 唯一组合项校验
            uniqueCheck(dataEntity, entries);

        }
    }

    /**
     * Only properties that have a display name are mapped. A key missing from the map formats as
     * "null" in the message text. An empty collection yields an empty map.
     */
    private Map<String, String> getfieldNameMapping(DynamicObjectCollection entries) {
        // 分录字段名到字段显示名称的映射
        Map<String, String> fieldNameMapping = new HashMap<>();
        if (entries.size() > 0) {
            DataEntityPropertyCollection properties = entries.get(0).getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                if (EmptyUtils.isNotEmpty(property.getDisplayName())) {
                    String localeValue = property.getDisplayName().getLocaleValue();
                    fieldNameMapping.put(property.getName(), localeValue);
                }
            }
        }
        return fieldNameMapping;
    }

    /**
     * A slot is examined only when both its dimension item and its mapping field name are set. One
     * slot can add several messages.
     */
    private void billInfoDuplicateCheck(ExtendedDataEntity dataEntity, DynamicObject entry, String seq) {
        for (int i = 1; i <= 6; i++) {
            DynamicObject asstactitem = entry.getDynamicObject(E_ASSTACTITEM + i);
            String e_mappingfieldname = entry.getString(E_MAPPINGFIELDNAME + i);
            if (EmptyUtils.isNotEmpty(asstactitem) && "bd_material".equals(asstactitem.getString("valuesource.number"))
                    && EmptyUtils.isNotEmpty(e_mappingfieldname)) {
                addErrorMessage(dataEntity, ResManager.loadKDString(
                        "第%s行:明细行物料应在单据信息中维护，请修改。",
                        "GlImportSchemeSaveValidator_2", "fi-arapcommon", new Object[]{seq}));
            }
            if (EmptyUtils.isNotEmpty(asstactitem)
                    && "er_expenseitemedit".equals(asstactitem.getString("valuesource.number"))
                    && EmptyUtils.isNotEmpty(e_mappingfieldname)) {
                addErrorMessage(dataEntity, ResManager.loadKDString(
                        "第%s行:明细行费用项目应在单据信息中维护，请修改。",
                        "GlImportSchemeSaveValidator_3", "fi-arapcommon", new Object[]{seq}));
            }

            // 核算维度为结算组织时，无需在“科目核算维度映射字段”中维护
            if (EmptyUtils.isNotEmpty(asstactitem) && EmptyUtils.isNotEmpty(e_mappingfieldname)) {
                // Reads the slot's own e_mappingfield value, which is separate from the display
                // name in e_mappingfieldname.
                if ("org".equals(entry.getString(E_MAPPINGFIELD + i))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString(
                            "第%s行:结算组织无需在“科目核算维度映射字段”中维护，请修改。",
                            "GlImportSchemeSaveValidator_7", "fi-arapcommon", new Object[]{seq}));
                }
                if ("asstact".equals(entry.getString(E_MAPPINGFIELD + i))
                        || "payee".equals(entry.getString(E_MAPPINGFIELD + i))) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "第%1$s行:%2$s无需在“科目核算维度映射字段”中维护，请修改。",
                            "GlImportSchemeSaveValidator_8", "fi-arapcommon", new Object[0]),
                            seq, e_mappingfieldname.substring(e_mappingfieldname.indexOf('.') + 1)));
                }
            }
        }

    }

    private void asstactTypeCheck(ExtendedDataEntity dataEntity, DynamicObject entry, String seq) {
        String billType = entry.getString(E_BILLTYPE + ".number");
        String asstacttype = entry.getString("e_asstacttype");
        // && binds tighter than ||. An AP bill type therefore needs bd_supplier and an AR bill
        // type needs bd_customer. A bill type in neither set, or with no number, passes.
        if (getApBillTypeSet().contains(billType) && !"bd_supplier".equals(asstacttype)
                || getArBillTypeSet().contains(billType) && !"bd_customer".equals(asstacttype)) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                    "第%s行:单据类型与往来类型不匹配，请修改。",
                    "GlImportSchemeSaveValidator_4", "fi-arapcommon", new Object[0]), seq));
        }
    }

    /**
     * 转换必填项校验
     */
    private void mustInputCheck(ExtendedDataEntity dataEntity, Map<String, String> fieldNameMapping, boolean isLineType,
                                Map<Object, DynamicObject> billTypeEntities, DynamicObject entry, String seq) {

        // appid "ap" selects e_appayproperty; any other value, null included, selects
        // e_arpayproperty.
        String appid = dataEntity.getDataEntity().getString("appid");
        String entityobject = entry.getString(E_ENTITYOBJECT);
        Long billTypeId = entry.getLong(E_BILLTYPE + ".id");
        // If the bill type is absent or not among the cached rows, billTypeEntity is null.
        // getFieldMustInput then returns false, so material and expense item are not required.
        DynamicObject billTypeEntity = billTypeEntities.get(billTypeId);
        // Bill type and pay property are required for the four bill entities. Business type and
        // line type are also required there, but only when isLineType is true. ap_paidbill and
        // ar_receivedbill are outside this set and get only the checks further down.
        if (getBillEntitySet().contains(entityobject)) {
            // 单据类型
            DynamicObject billType = entry.getDynamicObject(E_BILLTYPE);
            if (EmptyUtils.isEmpty(billType)) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%1$s行：请填写%2$s字段。",
                                "GlImportSchemeSaveValidator_1", "fi-arapcommon", new Object[0]),
                        seq, fieldNameMapping.get(E_BILLTYPE)));
            }
            // 业务类型
            DynamicObject bizType = entry.getDynamicObject(E_BIZTYPE);
            if (isLineType && EmptyUtils.isEmpty(bizType)) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%1$s行：请填写%2$s字段。",
                                "GlImportSchemeSaveValidator_1", "fi-arapcommon", new Object[0]),
                        seq, fieldNameMapping.get(E_BIZTYPE)));
            }

            // 应付/应收性质
            String payPropertyKey = "ap".equals(appid) ? E_APPAYPROPERTY : E_ARPAYPROPERTY;
            DynamicObject payProperty = entry.getDynamicObject(payPropertyKey);
            if (EmptyUtils.isEmpty(payProperty)) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%1$s行：请填写%2$s字段。",
                                "GlImportSchemeSaveValidator_1", "fi-arapcommon", new Object[0]),
                        seq, fieldNameMapping.get(payPropertyKey)));
            }
            // 分录类型
            DynamicObject lineType = entry.getDynamicObject(E_LINETYPE);
            if (isLineType && EmptyUtils.isEmpty(lineType)) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%1$s行：请填写%2$s字段。",
                                "GlImportSchemeSaveValidator_1", "fi-arapcommon", new Object[0]),
                        seq, fieldNameMapping.get(E_LINETYPE)));
            }
            // 物料
            String materialKey = "ap_finapbill".equals(entityobject) ? "material" : E_MATERIAL;
            boolean materialIsMustInput = getFieldMustInput(billTypeEntity, materialKey);
            DynamicObject material = entry.getDynamicObject(E_MATERIAL);
            if (materialIsMustInput && EmptyUtils.isEmpty(material)) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%1$s行：请填写%2$s字段。",
                                "GlImportSchemeSaveValidator_1", "fi-arapcommon", new Object[0]),
                        seq, fieldNameMapping.get(E_MATERIAL)));
            }
            // 费用项目
            String expenseitemKey = "ap_finapbill".equals(entityobject) ? "expenseitem" : E_EXPENSEITEM;
            // The lookup key follows the same rule as material: "expenseitem" for ap_finapbill,
            // otherwise "e_expenseitem".
            boolean expenseitemIsMustInput = getFieldMustInput(billTypeEntity, expenseitemKey);
            DynamicObject expenseitem = entry.getDynamicObject(E_EXPENSEITEM);
            if (expenseitemIsMustInput && EmptyUtils.isEmpty(expenseitem)) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%1$s行：请填写%2$s字段。",
                                "GlImportSchemeSaveValidator_1", "fi-arapcommon", new Object[0]),
                        seq, fieldNameMapping.get(E_EXPENSEITEM)));
            }
        }

        // Rows for ap_paidbill must have a payment type.
        if ("ap_paidbill".equals(entityobject)) {
            // 付款方式
            DynamicObject paymentType = entry.getDynamicObject(E_PAYMENTTYPE);
            if (EmptyUtils.isEmpty(paymentType)) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%1$s行：请填写%2$s字段。",
                                "GlImportSchemeSaveValidator_1", "fi-arapcommon", new Object[0]),
                        seq, fieldNameMapping.get(E_PAYMENTTYPE)));
            }
        }

        // 款项类型
        if ("ar_receivedbill".equals(entityobject)) {
            DynamicObject recType = entry.getDynamicObject(E_RECTYPE);
            if (EmptyUtils.isEmpty(recType)) {
                addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("第%1$s行：请填写%2$s字段。",
                                "GlImportSchemeSaveValidator_1", "fi-arapcommon", new Object[0]),
                        seq, fieldNameMapping.get(E_RECTYPE)));
            }
        }
    }

    /**
     * 获取单据类型维护字段列表中某字段是否必填
     */
    private boolean getFieldMustInput(DynamicObject billTypeEntity, String fieldKey) {
        // Returns true at the first field-control row whose fieldkey matches and whose mustinput
        // is set. A matching row with mustinput false does not stop the scan. A null entity or no
        // match returns false.
        if (EmptyUtils.isNotEmpty(billTypeEntity)) {
            DynamicObjectCollection fieldcontrolentry = billTypeEntity.getDynamicObjectCollection("fieldcontrolentry");
            for (DynamicObject fieldcontrol : fieldcontrolentry) {
                if (fieldKey.equals(fieldcontrol.getString("fieldkey"))) {
                    if (fieldcontrol.getBoolean("mustinput")) {
                        return true;
                    }

                }
            }
        }
        return false;
    }

    /**
     * 唯一组合项校验
     */
    private void uniqueCheck(ExtendedDataEntity dataEntity, DynamicObjectCollection entries) {
        // 唯一组合项校验：唯一项为：科目+核算维度+余额取值
        Set<String> uniquePKs = new HashSet<>(8);
        for (DynamicObject entry : entries) {
            // 拼接每条唯一组合项的value，用于排序
            List<String> matchList = new ArrayList<>(8);
            String accountId = entry.getString("e_account.id");
            String asstactitemId = entry.getString("e_asstactitem.id");
            String balancetype = entry.getString(E_BALANCETYPE);
            // Account and main dimension ids join the key only as a pair. A row with just one of
            // them adds neither.
            if (EmptyUtils.isNotEmpty(accountId) && EmptyUtils.isNotEmpty(asstactitemId)) {
                matchList.add(accountId);
                matchList.add(asstactitemId);
            }
            for (int i = 1; i <= 6; i++) {
                String mappingfieldname = entry.getString(E_MAPPINGFIELDNAME + i);
                if (EmptyUtils.isNotEmpty(mappingfieldname)) {
                    DynamicObject asstactitem = entry.getDynamicObject(E_ASSTACTITEM + i);
                    matchList.add(asstactitem.getString("id"));
                }
            }
            // The sort is on strings, so "100" comes before "20". For balance type "2" with ids
            // "20" and "10", the key is "2" + "10,20" = "210,20".
            Collections.sort(matchList);
            String matchString = String.join(",", matchList);

            String uniquePK = balancetype + matchString;
            // 同一组合中余额取值1不能与余额取值2、3同时存在
            if ("1".equals(balancetype)) {
                if (uniquePKs.contains("2" + matchString) || uniquePKs.contains("3" + matchString)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString(
                            "相同科目+核算维度组合中，余额取值设置可能造成重复取值，请修改。",
                            "GlImportSchemeSaveValidator_5", "fi-arapcommon", new Object[0]));
                }
                uniquePKs.add(uniquePK);
            }
            // Only balance types "1", "2" and "3" add a key. A row with any other or empty balance
            // type adds nothing to the set.
            if ("2".equals(balancetype) || "3".equals(balancetype)) {
                if (uniquePKs.contains("1" + matchString)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString(
                            "相同科目+核算维度组合中，余额取值设置可能造成重复取值，请修改。",
                            "GlImportSchemeSaveValidator_5", "fi-arapcommon", new Object[0]));
                }
                uniquePKs.add(uniquePK);
            }

        }

        // Any duplicate key, or any row that added no key, leaves the set smaller than the row
        // count. For example, three rows where two share "1" + "10,20" give a set of 2 against 3
        // rows.
        if (entries.size() != uniquePKs.size()) {
            addErrorMessage(dataEntity, ResManager.loadKDString(
                    "存在相同的科目+核算维度+余额取值的组合，请修改。",
                    "GlImportSchemeSaveValidator_6", "fi-arapcommon", new Object[0]));
        }
    }

    /**
     * Twelve AP bill type numbers, six for financial bills and six for business bills. Rows with
     * these bill types must use bd_supplier as the contact type.
     */
    private Set<String> getApBillTypeSet() {
        Set<String> apBillTypeSet = new HashSet<>();
        apBillTypeSet.add("ap_finapbill_asset_BT_S");
        apBillTypeSet.add("ApFin_fee_BT_S");
        apBillTypeSet.add("ApFin_product_BT_S");
        apBillTypeSet.add("ApFin_pur_BT_S");
        apBillTypeSet.add("ApFin_purfee_BT_S");
        apBillTypeSet.add("ApFin_service_BT_S");
        // 应付应收业务单单据类型
        apBillTypeSet.add("ap_busbill_stadpur_BT_S");
        apBillTypeSet.add("ap_busbill_asset_BT_S");
        apBillTypeSet.add("ap_busbill_feepur_BT_S");
        apBillTypeSet.add("ap_busbill_om_BT_S");
        apBillTypeSet.add("ap_busbill_purfee_BT_S");
        apBillTypeSet.add("ap_busbill_serpur_BT_S");
        return apBillTypeSet;
    }

    /**
     * Six AR bill type numbers. Rows with these bill types must use bd_customer as the contact
     * type.
     */
    private Set<String> getArBillTypeSet() {
        Set<String> arBillTypeSet = new HashSet<>();
        arBillTypeSet.add("arfin_salefee_BT_S");
        arBillTypeSet.add("arfin_sersal_BT_S");
        arBillTypeSet.add("arfin_standard_BT_S");
        // 应付应收业务单单据类型
        arBillTypeSet.add("ar_busbill_salefee_BT_S");
        arBillTypeSet.add("ar_busbill_sersal_BT_S");
        arBillTypeSet.add("ar_busbill_standard_BT_S");
        return arBillTypeSet;
    }

    /**
     * Four entity keys. They drive both the bill type cache filter and the main block of
     * required-field checks.
     */
    private Set<String> getBillEntitySet() {
        Set<String> billEntitySet = new HashSet<>();
        billEntitySet.add("ap_finapbill");
        billEntitySet.add("ap_busbill");
        billEntitySet.add("ar_finarbill");
        billEntitySet.add("ar_busbill");
        return billEntitySet;
    }
}
