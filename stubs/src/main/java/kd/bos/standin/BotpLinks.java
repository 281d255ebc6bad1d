/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The links between bills (helper "ext"). A link lives where the host keeps it: in the target
 * bill, as a row of the link subentry of the target row that was made from the source row —
 * "&lt;entry&gt;_lk" under an entry row (fields &lt;entry&gt;_lk_stableid, _sbillid, _sid) or "billhead_lk"
 * under the bill for a bill-head conversion. So links are saved, loaded and deleted with their
 * target bills; this class reads them from the stored bills.
 */
public final class BotpLinks {

    /** The link subentry of the bill head. */
    public static final String HEAD_LINK = "billhead_lk";

    /** Entities that received pushed bills or were saved with links, besides the rules' targets. */
    private static final Set<String> TARGETS = ConcurrentHashMap.newKeySet();

    private BotpLinks() {
    }

    /** One link: the target row and the source row it was made from. */
    public static final class Link {
        public final String tEntity;
        public final String tKey;
        public final Long tBillId;
        public final Long tEntryId;
        public final Long sTableId;
        public final Long sBillId;
        public final Long sEntryId;

        Link(String tEntity, String tKey, Long tBillId, Long tEntryId, Long sTableId, Long sBillId, Long sEntryId) {
            this.tEntity = tEntity;
            this.tKey = tKey;
            this.tBillId = tBillId;
            this.tEntryId = tEntryId;
            this.sTableId = sTableId;
            this.sBillId = sBillId;
            this.sEntryId = sEntryId;
        }

        /** The source entity number (null when the source table is unknown). */
        public String sEntity() {
            TableDefine t = BotpMeta.tableDefine(sTableId);
            return t == null ? null : t.getEntityNumber();
        }

        /** The target row as a BFRowId. */
        public BFRowId targetRow() {
            return new BFRowId(BotpMeta.tableId(tEntity, tKey), BotpMeta.tableId(tEntity, tEntity), tBillId, tEntryId);
        }

        /** The source row as a BFRowId. */
        public BFRowId sourceRow() {
            String entity = sEntity();
            Long main = entity == null ? sTableId : BotpMeta.tableId(entity, entity);
            return new BFRowId(sTableId, main, sBillId, sEntryId);
        }

        public BFRow toBFRow() {
            return new BFRow(targetRow(), sourceRow());
        }

        /** The link at bill level: target bill from source bill. */
        public BFRow toBillBFRow() {
            Long tMain = BotpMeta.tableId(tEntity, tEntity);
            BFRowId s = sourceRow();
            return new BFRow(new BFRowId(tMain, tMain, tBillId, tBillId),
                    new BFRowId(s.getMainTableId(), s.getMainTableId(), sBillId, sBillId));
        }

        @Override
        public String toString() {
            return sEntity() + "#" + sBillId + "/" + sEntryId + " -> " + tEntity + "." + tKey + "#" + tBillId + "/" + tEntryId;
        }
    }

    /** Remembers that an entity holds link targets (a pushed target, a saved bill with links). */
    public static void noteTarget(String entity) {
        if (entity != null) {
            TARGETS.add(entity);
        }
    }

    /** The entities whose bills may hold links from bills of the entity. */
    public static Set<String> targetEntitiesOf(String sourceEntity) {
        Set<String> result = new LinkedHashSet<>();
        for (ConvertRuleElement rule : BotpMeta.convertRules(sourceEntity, null)) {
            result.add(rule.getTargetEntityNumber());
        }
        for (com.alibaba.fastjson.JSONObject j : BotpMeta.all()) {
            if ("writebackrule".equals(j.getString("kind")) && sourceEntity.equals(j.getString("source"))) {
                result.add(j.getString("target"));
            }
        }
        result.addAll(TARGETS);
        return result;
    }

    /** The links held by stored bills of the entity (all bills when billIds is null). */
    public static List<Link> linksOf(String entity, Collection<Long> billIds) {
        BotpMeta.syncEntityInfo();
        List<Link> links = new ArrayList<>();
        for (DynamicObject bill : loadBills(entity, billIds)) {
            links.addAll(linksIn(entity, bill));
        }
        return links;
    }

    /** The links a bill object holds (stored or not). */
    public static List<Link> linksIn(String entity, DynamicObject bill) {
        List<Link> links = new ArrayList<>();
        Long billId = toLong(bill.getPkValue());
        readLinks(bill, HEAD_LINK, entity, entity, billId, billId, links);
        collectEntryLinks(bill, entity, billId, links);
        return links;
    }

    private static void collectEntryLinks(DynamicObject owner, String entity, Long billId, List<Link> links) {
        for (IDataEntityProperty p : owner.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (!(p instanceof DynamicCollectionProperty) || name.toLowerCase().endsWith("_lk")) {
                continue;
            }
            Object value = owner.get(name);
            if (!(value instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) value) {
                readLinks(row, name + "_lk", entity, name, billId, toLong(row.getPkValue()), links);
                collectEntryLinks(row, entity, billId, links);
            }
        }
    }

    private static void readLinks(DynamicObject row, String lkKey, String entity, String key, Long billId, Long entryId,
            List<Link> links) {
        if (!row.containsProperty(lkKey)) {
            return;
        }
        Object value = row.get(lkKey);
        if (!(value instanceof DynamicObjectCollection)) {
            return;
        }
        for (DynamicObject lk : (DynamicObjectCollection) value) {
            Long sTable = toLong(lk.get(lkKey + "_stableid"));
            Long sBill = toLong(lk.get(lkKey + "_sbillid"));
            Long sId = toLong(lk.get(lkKey + "_sid"));
            if (sBill == null || sBill == 0L) {
                continue;
            }
            links.add(new Link(entity, key, billId, entryId, sTable, sBill, sId == null || sId == 0L ? sBill : sId));
        }
    }

    /** The direct links whose source bills are among the ids (all targets of the entity). */
    public static List<Link> linksFromBills(String sourceEntity, Collection<Long> sourceBillIds) {
        Long sMain = BotpMeta.tableId(sourceEntity, sourceEntity);
        List<Link> result = new ArrayList<>();
        for (String target : targetEntitiesOf(sourceEntity)) {
            for (Link l : linksOf(target, null)) {
                if (sourceBillIds.contains(l.sBillId) && Objects.equals(sMain, l.sourceRow().getMainTableId())) {
                    result.add(l);
                }
            }
        }
        return result;
    }

    /** The direct links whose source rows are among the rows (table id and row ids). */
    public static List<Link> linksFromRows(String sourceEntity, Long sTableId, Collection<Long> rowIds) {
        List<Link> result = new ArrayList<>();
        for (String target : targetEntitiesOf(sourceEntity)) {
            for (Link l : linksOf(target, null)) {
                if (Objects.equals(sTableId, l.sTableId) && rowIds.contains(l.sEntryId)) {
                    result.add(l);
                }
            }
        }
        return result;
    }

    /** Loads stored bills of an entity (all when ids is null); none when the entity is unknown. */
    public static List<DynamicObject> loadBills(String entity, Collection<Long> ids) {
        List<DynamicObject> bills = new ArrayList<>();
        QFilter[] filters = ids == null ? new QFilter[0] : new QFilter[] {new QFilter("id", "in", new ArrayList<>(ids))};
        if (ids != null && ids.isEmpty()) {
            return bills;
        }
        bills.addAll(Arrays.asList(BusinessDataServiceHelper.load(entity, "id", filters)));
        return bills;
    }

    static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }
}
