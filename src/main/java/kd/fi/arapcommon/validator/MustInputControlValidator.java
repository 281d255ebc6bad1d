/*
 * Checks that required header fields and detail-row fields on accounts payable and receivable
 * bills are filled, adding one localized error per missing value instead of stopping at the first.
 * validate first asks getValidatorMap for the header fields that are required for the current
 * entity key, mapped to their display labels, and checks every data entity against that map. Then,
 * for the five entity keys that have their own branch, it walks the bill's detail collection and
 * checks unit, base-quantity or contact fields row by row. Beyond the inherited entity key and
 * data entities, the two methods share no state.
 */
package kd.fi.arapcommon.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 必录性校验
 *
 */
public class MustInputControlValidator extends AbstractExecControlValidator {
    /**
     * Returns an empty, mutable set; the initial capacity of 2 does not affect its contents.
     */
    @Override
    public Set<String> preparePropertys() {

        return new HashSet<String>(2);
    }

    public void validate() {
        // The map is built once per call and reused for every bill in the batch, because it
        // depends only on the entity key, not on bill data.
        Map<String, String> validatorMap = getValidatorMap();
        if (ObjectUtils.isEmpty(validatorMap)) {
            return;
        }
        // One variable is reused for each bill; both the header loop and the row loops below read
        // from it.
        DynamicObject bill;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            bill = dataEntity.getDataEntity();
            for (Map.Entry<String, String> entry : validatorMap.entrySet()) {
                // Each missing header field adds its own error, so a bill missing both the rate
                // table and the rate gets two messages; HashMap iteration does not fix the order
                // in which they appear.
                Object fieldValue = bill.get(entry.getKey());
                if (EmptyUtils.isEmpty(fieldValue))
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("请填写“%s”。", "MustInputControlValidator_0", "fi-arapcommon", new Object[0]),
                                    entry.getValue()));
            }

            // The entity-key branches test distinct strings, so at most one row-level block runs
            // per bill, and only after its header checks.
            if ("ap_busbill".equals(getEntityKey())) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                DynamicObject busRow;
                // Row numbers in messages are 1-based: the third row, i = 2, is reported as row 3.
                for (int i = 0; i < entry.size(); i++) {
                    busRow = entry.get(i);
                    // Unit checks apply only to rows that have a material; a row without one is
                    // never flagged here.
                    if (busRow.getDynamicObject("e_material") != null
                            && busRow.getDynamicObject("e_measureunit") == null) {
                        addErrorMessage(dataEntity,
                                String.format(
                                        ResManager.loadKDString("“明细”第%1$s行，请填写“计量单位”。",
                                                "MustInputControlValidator_1", "fi-arapcommon", new Object[0]),
                                        i + 1));
                    }
                    if (busRow.getDynamicObject("e_material") != null
                            && busRow.getDynamicObject("e_baseunit") == null) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("“明细”第%1$s行，请填写“基本单位”。",
                                        "MustInputControlValidator_2", "fi-arapcommon", new Object[0]), i + 1));
                    }
                    // Base quantity is required only when material is set and quantity is
                    // non-zero; for example, quantity 5 with base quantity 0 is an error, while
                    // quantity 0 with base quantity 0 passes.
                    if (busRow.getDynamicObject("e_material") != null
                            && busRow.getBigDecimal("e_quantity").signum() != 0
                            && busRow.getBigDecimal("e_baseunitqty").signum() == 0) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("“明细”第%1$s行，请填写“基本数量”。",
                                        "MustInputControlValidator_3", "fi-arapcommon", new Object[0]), i + 1));
                    }
                }
            }

            // Same checks as the payable business bill except that the measurement unit is not
            // required; only base unit and base quantity are checked.
            if ("ar_busbill".equals(getEntityKey())) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                DynamicObject busRow;
                for (int i = 0; i < entry.size(); i++) {
                    busRow = entry.get(i);
                    if (busRow.getDynamicObject("e_material") != null
                            && busRow.getDynamicObject("e_baseunit") == null) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("“明细”第%1$s行，请填写“基本单位”。",
                                        "MustInputControlValidator_2", "fi-arapcommon", new Object[0]), i + 1));
                    }
                    if (busRow.getDynamicObject("e_material") != null
                            && busRow.getBigDecimal("e_quantity").signum() != 0
                            && busRow.getBigDecimal("e_baseunitqty").signum() == 0) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("“明细”第%1$s行，请填写“基本数量”。",
                                        "MustInputControlValidator_3", "fi-arapcommon", new Object[0]), i + 1));
                    }
                }
            }

            // Unlike the other branches, these checks do not depend on material: every row must
            // carry both the contact type and the contact account, so an empty value yields one
            // error per field per row.
            if ("ap_payapply".equals(getEntityKey())) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                DynamicObject row;
                for (int i = 0; i < entry.size(); i++) {
                    row = entry.get(i);
                    if (EmptyUtils.isEmpty(row.get("e_asstacttype"))) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("“明细”第%1$s行，请填写“往来类型”。",
                                        "MustInputControlValidator_4", "fi-arapcommon", new Object[0]), i + 1));
                    }
                    if (EmptyUtils.isEmpty(row.get("e_asstact"))) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("“明细”第%1$s行，请填写“往来户”。",
                                        "MustInputControlValidator_5", "fi-arapcommon", new Object[0]), i + 1));
                    }
                }
            }
            // This bill reads the detailentry collection, and its material and quantity keys have
            // no e_ prefix, while its base unit and base quantity keys keep it.
            if ("ap_finapbill".equals(getEntityKey())) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
                DynamicObject row;
                for (int i = 0; i < entry.size(); i++) {
                    row = entry.get(i);
                    // Presence is tested with EmptyUtils.isNotEmpty on the raw value rather than a
                    // null check on a DynamicObject, as the business-bill branches do.
                    if (EmptyUtils.isNotEmpty(row.get("material"))
                            && EmptyUtils.isEmpty(row.get("e_baseunit"))) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("“明细”第%1$s行，请填写“基本单位”。",
                                        "MustInputControlValidator_2", "fi-arapcommon", new Object[0]), i + 1));
                    }
                    if (EmptyUtils.isNotEmpty(row.get("material"))
                            && row.getBigDecimal("quantity").signum() != 0
                            && row.getBigDecimal("e_baseunitqty").signum() == 0) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("“明细”第%1$s行，请填写“基本数量”。",
                                        "MustInputControlValidator_3", "fi-arapcommon", new Object[0]), i + 1));
                    }
                }
            }
            // Same rules as the payable finance bill, but it reads the entry collection with
            // e_-prefixed keys throughout.
            if ("ar_finarbill".equals(getEntityKey())) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                DynamicObject row;
                for (int i = 0; i < entry.size(); i++) {
                    row = entry.get(i);
                    if (EmptyUtils.isNotEmpty(row.get("e_material"))
                            && EmptyUtils.isEmpty(row.get("e_baseunit"))) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("“明细”第%1$s行，请填写“基本单位”。",
                                        "MustInputControlValidator_2", "fi-arapcommon", new Object[0]), i + 1));
                    }
                    if (EmptyUtils.isNotEmpty(row.get("e_material"))
                            && row.getBigDecimal("e_quantity").signum() != 0
                            && row.getBigDecimal("e_baseunitqty").signum() == 0) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("“明细”第%1$s行，请填写“基本数量”。",
                                        "MustInputControlValidator_3", "fi-arapcommon", new Object[0]), i + 1));
                    }
                }
            }
            if ("ar_revcfmbill".equals(getEntityKey())) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                DynamicObject row;
                for (int i = 0; i < entry.size(); i++) {
                    row = entry.get(i);
                    // Here the base unit is read from e_baseunitid rather than e_baseunit.
                    if (EmptyUtils.isNotEmpty(row.get("e_material"))
                            && EmptyUtils.isEmpty(row.get("e_baseunitid"))) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("“明细”第%1$s行，请填写“基本单位”。",
                                        "MustInputControlValidator_2", "fi-arapcommon", new Object[0]), i + 1));
                    }
                    if (EmptyUtils.isNotEmpty(row.get("e_material"))
                            && row.getBigDecimal("e_quantity").signum() != 0
                            && row.getBigDecimal("e_baseunitqty").signum() == 0) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("“明细”第%1$s行，请填写“基本数量”。",
                                        "MustInputControlValidator_3", "fi-arapcommon", new Object[0]), i + 1));
                    }
                }
            }

        }
    }

    /**
     * Builds the header map of property key to localized label for the current entity; a later put
     * with the same key would replace an earlier label, so key choice and order matter.
     */
    private Map<String, String> getValidatorMap() {
        Map<String, String> validatorMap = new HashMap<String, String>(8);
        String entityKey = getEntityKey();

        // The exchange rate table is required for every entity key, so the map always holds at
        // least this entry.
        validatorMap.put("exratetable", ResManager.loadKDString("汇率表", "MustInputControlValidator_6", "fi-arapcommon", new Object[0]));

        // The exchange rate itself is required for every entity key except the payable invoice.
        if (!"ap_invoice".equals(entityKey)) {
            validatorMap.put("exchangerate", ResManager.loadKDString("汇率", "MustInputControlValidator_7", "fi-arapcommon", new Object[0]));
        }
        // Payment property is required only for the five bill types that also get row-level unit
        // checks in validate.
        if ("ap_finapbill".equals(entityKey) || "ap_busbill".equals(entityKey) || "ar_finarbill".equals(entityKey)
                || "ar_busbill".equals(entityKey) || "ar_revcfmbill".equals(entityKey)) {
            validatorMap.put("payproperty", ResManager.loadKDString("款项性质", "MustInputControlValidator_8", "fi-arapcommon", new Object[0]));
        }
        // Contact type and contact account are required for the five bills above plus the
        // receivable invoice, both liquidation bills and the bad-debt loss bill.
        if ("ap_finapbill".equals(entityKey) || "ap_busbill".equals(entityKey) || "ar_finarbill".equals(entityKey)
                || "ar_busbill".equals(entityKey) || "ar_revcfmbill".equals(entityKey) || "ar_invoice".equals(entityKey)
                || "ap_liquidation".equals(entityKey) || "ar_liquidation".equals(entityKey)
                || "ar_baddebtlossbill".equals(entityKey)) {
            validatorMap.put("asstacttype", ResManager.loadKDString("往来类型", "MustInputControlValidator_9", "fi-arapcommon", new Object[0]));
            validatorMap.put("asstact", ResManager.loadKDString("往来户", "MustInputControlValidator_10", "fi-arapcommon", new Object[0]));
        }
        // The payable invoice requires its contact account under receivablessupp instead of
        // asstact, still labelled as the contact account; with the rate table and contact type, it
        // ends with three entries.
        if ("ap_invoice".equals(entityKey)) {
            validatorMap.put("asstacttype", ResManager.loadKDString("往来类型", "MustInputControlValidator_9", "fi-arapcommon", new Object[0]));
            validatorMap.put("receivablessupp", ResManager.loadKDString("往来户", "MustInputControlValidator_10", "fi-arapcommon", new Object[0]));
        }

        // Confirmation method is required only for the revenue confirmation bill, which also gets
        // payment property and the contact fields from the checks above.
        if ("ar_revcfmbill".equals(entityKey)) {
            validatorMap.put("confirmway", ResManager.loadKDString("确认方式", "MustInputControlValidator_11", "fi-arapcommon", new Object[0]));
        }

        // The paid bill requires payment type, payee and payee type; it falls in none of the lists
        // above, so with the rate table and rate it ends with five entries.
        if ("ap_paidbill".equals(entityKey)) {
            validatorMap.put("paymenttype", ResManager.loadKDString("付款类型", "MustInputControlValidator_12", "fi-arapcommon", new Object[0]));
            validatorMap.put("payee", ResManager.loadKDString("收款方", "MustInputControlValidator_13", "fi-arapcommon", new Object[0]));
            validatorMap.put("payeetype", ResManager.loadKDString("收款方类型", "MustInputControlValidator_14", "fi-arapcommon", new Object[0]));
        }
        // The received bill reuses the asstact and asstacttype keys but labels them as payer and
        // payer type; since it is in neither earlier list, those keys appear only here, giving
        // five entries in total.
        if ("ar_receivedbill".equals(entityKey)) {
            validatorMap.put("rectype", ResManager.loadKDString("收款类型", "MustInputControlValidator_15", "fi-arapcommon", new Object[0]));
            validatorMap.put("asstact", ResManager.loadKDString("付款方", "MustInputControlValidator_16", "fi-arapcommon", new Object[0]));
            validatorMap.put("asstacttype", ResManager.loadKDString("付款方类型", "MustInputControlValidator_17", "fi-arapcommon", new Object[0]));
        }
        // The returned map is new on each call, so changes made by the caller do not carry over to
        // later calls.
        return validatorMap;
    }

}
