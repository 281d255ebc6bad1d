/*
 * Computes, for one of three transfer bill types, the names of fields that the transfer bill
 * shares with its payable or receivable finance bill but that are absent from hard-coded exclusion
 * lists. The method loads both bills' metadata from EntityMetadataCache. In each branch it then
 * walks every transfer entity's field names and keeps those that pass two tests: the name is not
 * excluded, and it exists on the finance bill. The results are grouped in one map keyed by finance
 * entity name, and the method is stateless.
 */
package kd.fi.arapcommon.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class ArApTransferHelper {

    /**
     * Collects the fields of the transfer bill that also exist on the matching finance bill
     * and are not already mapped by the standard transfer logic, grouped by target entity.
     */
    public static Map<String, Set<String>> getTransferExtendFields(String bizName) {
        // Result keys differ by bill type: transferpaybill fills head, detailentry and planentity;
        // ap_transferall fills head and detailentry; ar_transferofcredit fills head, entry and
        // planentity. Any other bizName gives an empty map, although both metadata lookups still
        // run.
        Map<String, Set<String>> extendFieldNameMap = new HashMap<>(4);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(bizName);
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        // Both payable transfer types compare against the payable finance bill ap_finapbill; every
        // other name, including ar_transferofcredit, uses the receivable ar_finarbill.
        MainEntityType finEntityType = EntityMetadataCache.getDataEntityType(!"transferpaybill".equals(bizName) && !"ap_transferall".equals(bizName) ? "ar_finarbill" : "ap_finapbill");
        if("transferpaybill".equals(bizName)){
            Set<String> finApHeadFields = finEntityType.getAllEntities().get("ap_finapbill").getFields().keySet();
            // The entry sets are new HashSets, so adding the head fields to them leaves the
            // metadata key sets untouched. The union lets a transfer entry field count when it
            // matches a field on either the finance detail entry or the finance head.
            Set<String> finApDetailEntryFields = new HashSet<>(finEntityType.getAllEntities().get("detailentry").getFields().keySet());
            finApDetailEntryFields.addAll(finApHeadFields);
            Set<String> finApPlanEntryFields = new HashSet<>(finEntityType.getAllEntities().get("planentity").getFields().keySet());
            finApPlanEntryFields.addAll(finApHeadFields);

            // head fields already mapped by the standard transfer
            List<String> hasHeadSupportFields = Arrays.asList("methodtype", "isdfcurrency", "org", "transdate", "duedate",
                    "asstacttype", "asstact", "payeebanknum", "bebank", "paycond", "settlementtype", "purorg", "purchaser",
                    "purdept", "remark", "fincurrency", "exratetable", "exratedate", "quotation", "head_exchangerate", "basecurrency");
            // The transfer bill's own head is the entity keyed by bizName itself.
            EntityType headFieldType = allEntities.get(bizName);
            Map<String, IDataEntityProperty> allHeadField = headFieldType.getFields();
            Set<String> headExtendFields = new HashSet<>(64);
            for (String headField : allHeadField.keySet()) {
                // A field passes only when it is missing from the exclusion list and present on
                // the finance head. For example, a head field that exists on both bills and is not
                // listed is returned, while org is dropped even though it exists on both.
                if(!hasHeadSupportFields.contains(headField) && finApHeadFields.contains(headField)){
                    headExtendFields.add(headField);
                }
            }
            extendFieldNameMap.put("head", headExtendFields);

            // entry fields already mapped by the standard transfer
            List<String> hasMaterialSupportFields = Arrays.asList("asstactname", "billnumber", "bizdate", "entrycurrency",
                    "exchangerate", "material", "materialname", "spectype", "e_assistantattr", "taxrateid", "expenseitem",
                    "e_pricetaxtotal", "unsettleamt", "measureunit", "transqty", "transamount", "transtax",
                    "transpricetaxtotal", "translocalamount", "finbillid", "finentryid", "e_splitdimensionid");
            // Fields of the transfer entity entry are published under the finance key detailentry,
            // so the returned key names the finance entity, not the transfer one.
            EntityType materialFieldType = allEntities.get("entry");
            Map<String, IDataEntityProperty> allMaterialField = materialFieldType.getFields();
            Set<String> materialExtendFields = new HashSet<>(64);
            for (String materialField : allMaterialField.keySet()) {
                if(!hasMaterialSupportFields.contains(materialField) && finApDetailEntryFields.contains(materialField)){
                    materialExtendFields.add(materialField);
                }
            }
            extendFieldNameMap.put("detailentry", materialExtendFields);

            // plan entry fields already mapped by the standard transfer
            List<String> hasPlanSupportFields = Arrays.asList("p_billno", "p_entryid", "p_billid", "p_transpricetaxtotal",
                    "p_splitdimensionid", "p_payrate");
            // The transfer plan entity is read as planentry here, while the finance side and the
            // result key use planentity.
            EntityType planFieldType = allEntities.get("planentry");
            Map<String, IDataEntityProperty> allPlanField = planFieldType.getFields();
            Set<String> planExtendFields = new HashSet<>(64);
            for (String planField : allPlanField.keySet()) {
                if(!hasPlanSupportFields.contains(planField) && finApPlanEntryFields.contains(planField)){
                    planExtendFields.add(planField);
                }
            }
            extendFieldNameMap.put("planentity", planExtendFields);

        }else if("ap_transferall".equals(bizName)){
            // Here the full field map is kept and tested with containsKey. No union sets are built
            // because both the head and tagentry are matched against the finance head only.
            Map<String, IDataEntityProperty> finApHeadFields = finEntityType.getAllEntities().get("ap_finapbill").getFields();

            List<String> hasHeadSupportFields = Arrays.asList("head_asstacttype", "transdate", "duedate",
                    "fincurrency", "exratetable", "exratedate", "quotation", "head_exchangerate", "org", "basecurrency", "transferamount");
            EntityType headFieldType = allEntities.get(bizName);
            Map<String, IDataEntityProperty> allHeadField = headFieldType.getFields();
            Set<String> headExtendFields = new HashSet<>(64);
            for (String headField : allHeadField.keySet()) {
                if(!hasHeadSupportFields.contains(headField) && finApHeadFields.containsKey(headField)){
                    headExtendFields.add(headField);
                }
            }
            extendFieldNameMap.put("head", headExtendFields);

            // target entry fields are matched against the finance bill head
            List<String> hasMaterialSupportFields = Arrays.asList("t_asstacttype", "t_asstact", "t_payeebanknum", "t_bebank",
                    "paycond", "settlementtype", "t_payproperty", "transamount", "transtax", "transpricetaxtotal", "remark",
                    "purorg", "purchaser", "purdept");
            EntityType materialFieldType = allEntities.get("tagentry");
            Map<String, IDataEntityProperty> allMaterialField = materialFieldType.getFields();
            Set<String> materialExtendFields = new HashSet<>(64);
            for (String materialField : allMaterialField.keySet()) {
                if(!hasMaterialSupportFields.contains(materialField) && finApHeadFields.containsKey(materialField)){
                    materialExtendFields.add(materialField);
                }
            }
            // The tagentry result goes under detailentry, the same key the transferpaybill branch
            // uses for its entry fields.
            extendFieldNameMap.put("detailentry", materialExtendFields);

        }else if("ar_transferofcredit".equals(bizName)){
            // Same pattern as the payable branch with receivable names: the finance detail entry
            // here is called entry, and its fields are again merged with the finance head fields.
            Set<String> finArHeadFields = finEntityType.getAllEntities().get("ar_finarbill").getFields().keySet();
            Set<String> finArDetailEntryFields = new HashSet<>(finEntityType.getAllEntities().get("entry").getFields().keySet());
            finArDetailEntryFields.addAll(finArHeadFields);
            Set<String> finArPlanEntryFields = new HashSet<>(finEntityType.getAllEntities().get("planentity").getFields().keySet());
            finArPlanEntryFields.addAll(finArHeadFields);

            // Matching is by exact field name, so a field stored under a different key on the
            // finance bill is never returned, whatever this list holds.
            List<String> hasHeadSupportFields = Arrays.asList("transfertype", "asstacttype", "asstact", "bizdate", "duedate",
                    "paycond", "org", "settlementtype", "salesorg", "salesman", "recorg", "salesgroup", "salesgroup", "remark",
                    "currency", "billtype", "exratetable", "exratedate", "quotation", "head_exchangerate", "basecurrency");
            EntityType headFieldType = allEntities.get(bizName);
            Map<String, IDataEntityProperty> allHeadField = headFieldType.getFields();
            Set<String> headExtendFields = new HashSet<>(64);
            for (String headField : allHeadField.keySet()) {
                if(!hasHeadSupportFields.contains(headField) && finArHeadFields.contains(headField)){
                    headExtendFields.add(headField);
                }
            }
            extendFieldNameMap.put("head", headExtendFields);

            List<String> hasMaterialSupportFields = Arrays.asList("e_srcfinbillid", "e_asstacttype", "e_asstact", "e_billno",
                    "e_bizdate", "e_currency", "e_trate", "e_srcentryid", "e_material", "e_materialname", "e_spectype", "e_assistantattr",
                    "e_expenseitem", "e_pricetaxtotal", "e_recamount", "e_measureunit", "e_maxquantity", "e_quantity",
                    "e_taxrate", "taxrateid", "e_transamount", "e_transtax", "e_transrecamount", "e_localamount", "e_splitdimensionid");
            // The transfer entry entryentity is published under the finance key entry.
            EntityType materialFieldType = allEntities.get("entryentity");
            Map<String, IDataEntityProperty> allMaterialField = materialFieldType.getFields();
            Set<String> materialExtendFields = new HashSet<>(64);
            for (String materialField : allMaterialField.keySet()) {
                if(!hasMaterialSupportFields.contains(materialField) && finArDetailEntryFields.contains(materialField)){
                    materialExtendFields.add(materialField);
                }
            }
            extendFieldNameMap.put("entry", materialExtendFields);

            List<String> hasPlanSupportFields = Arrays.asList("p_billno", "p_entryid", "p_billid", "p_transpricetaxtotal",
                    "p_splitdimensionid", "p_recrate");
            // Unlike the transferpaybill branch, the transfer plan entity is looked up under the
            // same name planentity as the finance side.
            EntityType planFieldType = allEntities.get("planentity");
            Map<String, IDataEntityProperty> allPlanField = planFieldType.getFields();
            Set<String> planExtendFields = new HashSet<>(64);
            for (String planField : allPlanField.keySet()) {
                if(!hasPlanSupportFields.contains(planField) && finArPlanEntryFields.contains(planField)){
                    planExtendFields.add(planField);
                }
            }
            extendFieldNameMap.put("planentity", planExtendFields);
        }
        // A branch that ran always puts its keys, possibly with empty sets, so callers see an
        // empty set rather than a missing key for that bill type.
        return extendFieldNameMap;
    }
}
