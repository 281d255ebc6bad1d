/*
 * Turns ledger balance rows into import data maps for receivable and payable bills: convert builds
 * one bill map per balance row, each holding exactly one entry map. buildBill fills the shared
 * header fields, then calls the subclass hooks billProperty and billEntryProperty for
 * bill-specific fields. After that, setMappingField places up to six mapped assistant-item values
 * on the header or the entry, depending on where the target field sits. Base data references are
 * maps holding only an "id" key.
 */
package kd.fi.arapcommon.init;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

public abstract class AbstractSchemeImport implements ISchemeImport {

    //单据标识
    protected String entityKey;
    //组织
    protected Long orgPk;
    protected DynamicObject init;

    /**
     * Subclasses need a public constructor with this same (String, Long, DynamicObject) signature,
     * because GlImportFactory looks it up by reflection.
     */
    public AbstractSchemeImport(String entityKey, Long orgPk, DynamicObject init) {
        this.entityKey = entityKey;
        this.orgPk = orgPk;
        this.init = init;
    }

    @Override
    public List<Map<String, Object>> convert(List<Map<String, Object>> balanceList, DynamicObject entry) {
        // The output keeps the input's size and order, and an empty balance list gives an empty
        // result.
        List<Map<String, Object>> impDatas = new ArrayList<>(balanceList.size());
        for (Map<String, Object> balance : balanceList) {
            Map<String, Object> dataMap = buildBill(balance, entry);
            impDatas.add(dataMap);
        }
        return impDatas;
    }

    private Map<String, Object> buildBill(Map<String, Object> balance, DynamicObject entry) {
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("org", basedata(orgPk));
        dataMap.put("billsrctype", BillSrcTypeEnum.GLIMPT.getValue());


        // Both bizdate and exratedate use this date, derived from the init object's startdate, so
        // init must carry a startdate.
        Date bizDate = DateUtils.getLastDay(init.getDate("startdate"), 1);
        dataMap.put("bizdate", bizDate);
        // Each balance row must hold a currency value whose text parses as a long.
        dataMap.put("currency", basedata(Long.valueOf(balance.get("currency").toString())));
        dataMap.put("exratedate", bizDate);
        //bill 字段赋值
        billProperty(dataMap, balance, entry);

        //entry 字段赋值
        List<Map<String, Object>> entries = new ArrayList<>(1);
        // The entry is built before setMappingField so that mapped entry-level fields can be added
        // to it; mapped header values are put after billProperty and so replace any value it set
        // under the same key.
        Map<String, Object> entryMap = setEntry(balance, entry);
        setMappingField(dataMap, entryMap, balance, entry);
        entries.add(entryMap);

        // ap_finapbill keeps its lines under "detailentry"; every other entity key uses "entry".
        if ("ap_finapbill".equals(entityKey))
            dataMap.put("detailentry", entries);
        else
            dataMap.put("entry", entries);
        return dataMap;
    }

    private void setMappingField(Map<String, Object> dataMap, Map<String, Object> entryMap, Map<String, Object> balance, DynamicObject entry) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);
        // Checks six slots: for i = 0 it reads e_mappingfield1 and e_asstactitem1, and so on up to
        // 6, skipping slots with no mapping field.
        for (int i = 0; i < 6; i++) {
            String fieldKey = entry.getString("e_mappingfield" + (i + 1));
            if (ObjectUtils.isEmpty(fieldKey)) continue;
            DynamicObject m_asstactitem = entry.getDynamicObject("e_asstactitem" + (i + 1));
            // The assistant item's flexfield names the balance key whose value is the record id,
            // so a filled slot needs both the item and that balance value.
            Object pk = balance.get(m_asstactitem.getString("flexfield"));
            Object value = basedata(Long.valueOf(Long.parseLong(pk.toString())));
            IDataEntityProperty prop = mainType.findProperty(fieldKey);
            // A field missing from the entity metadata stops the import with a message naming the
            // entity and the field's display name.
            if (ObjectUtils.isEmpty(prop)) {
                String mappingfieldname = entry.getString("e_mappingfieldname" + (i + 1));
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s上不存在%2$s字段。", "AbstractSchemeImport_0", "fi-arapcommon", new Object[0]), entityKey, mappingfieldname));
            }
            // A property whose parent is neither the main type nor an entry type is not written
            // anywhere.
            if (prop.getParent() instanceof MainEntityType) {
                dataMap.put(fieldKey, value);
            } else if (prop.getParent() instanceof EntryType) {
                entryMap.put(fieldKey, value);
            }
        }
    }

    /**
     * billEntryProperty runs last, so a subclass can overwrite the material and expense item set
     * here.
     */
    protected Map<String, Object> setEntry(Map<String, Object> balance, DynamicObject entry) {
        Map<String, Object> entryMap = new HashMap<>(0);
        if ("ap_finapbill".equals(entityKey)) {
            entryMap.put("material", basedata(entry.getDynamicObject("e_material")));
            entryMap.put("expenseitem", basedata(entry.getDynamicObject("e_expenseitem")));
        }else {
            entryMap.put("e_material", basedata(entry.getDynamicObject("e_material")));
            entryMap.put("e_expenseitem", basedata(entry.getDynamicObject("e_expenseitem")));
        }
        billEntryProperty(entryMap, balance, entry);
        return entryMap;
    }

    /**
     * Returns null for an empty object; otherwise its primary key, cast to Long, becomes the
     * reference.
     */
    protected Map<String, Object> basedata(DynamicObject obj) {
        Map<String, Object> basedate = null;
        if (!ObjectUtils.isEmpty(obj)) {
            basedate = basedata((Long) obj.getPkValue());
        }
        return basedate;
    }

    /**
     * Gives {"id": pk}, or null when EmptyUtils finds pk empty.
     */
    protected Map<String, Object> basedata(Long pk) {
        Map<String, Object> basedate = null;
        if (EmptyUtils.isNotEmpty(pk)) {
            basedate = new HashMap<>(1);
            basedate.put("id", pk);
        }
        return basedate;
    }

    /**
     * 单据字段赋值
     *
     * @param dataMap
     * @param balance
     * @param entry
     */
    protected abstract void billProperty(Map<String, Object> dataMap, Map<String, Object> balance, DynamicObject entry);

    /**
     * 单据分录字段赋值
     *
     * @param entryMap
     * @param balance
     * @param entry
     */
    protected abstract void billEntryProperty(Map<String, Object> entryMap, Map<String, Object> balance, DynamicObject entry);

    /**
     * Zero is returned at once; if no asstacttype record has this id, the record whose
     * internal_company equals it is used instead. Example: id 100 with no such record, but one
     * with internal_company 100 and id 200, returns 200; with neither, 100 comes back.
     */
    protected long getAsstactitemPk(String asstacttype, long asstactitemPk) {
        if (asstactitemPk == 0) {
            return asstactitemPk;
        }
        DynamicObject asstact = BusinessDataServiceHelper.loadSingleFromCache(asstactitemPk, asstacttype, "id");
        if (EmptyUtils.isEmpty(asstact)) {
            asstact = BusinessDataServiceHelper.loadSingleFromCache(asstacttype,
                    "id", new QFilter[]{new QFilter("internal_company", "=", asstactitemPk)});
            if (EmptyUtils.isNotEmpty(asstact)) {
                asstactitemPk = asstact.getLong("id");
            }
        }
        return asstactitemPk;
    }

    /**
     * Climbs the org's first structure row to view parents until an org with fisbankroll true is
     * reached and returns its id. Example: org 10 without the flag whose parent 5 has it returns
     * 5.
     */
    protected Long getFisbankroll(Long orgid) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org", "id, fisbankroll, structure, structure.viewparent");
        if (!EmptyUtils.isEmpty(org) && !org.getBoolean("fisbankroll")) {
            DynamicObjectCollection structure = org.getDynamicObjectCollection("structure");
            if (structure != null && structure.size() > 0) {
                DynamicObject structureRow = structure.get(0);
                DynamicObject viewparent = structureRow.getDynamicObject("viewparent");
                // A parent equal to the org itself ends the climb, so a root without the flag
                // yields 0; an org missing from the cache, or with no structure rows, is returned
                // unchanged.
                if (viewparent != null && viewparent.getLong("id") != orgid.longValue()) {
                    Long parentId = viewparent.getLong("id");
                    return getFisbankroll(parentId);
                }
                orgid = 0L;
            }
        }
        return orgid;
    }
}
