/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.standin.BotpLinks;
import kd.bos.standin.BotpLinks.Link;
import kd.bos.standin.BotpMeta;

/**
 * Follows the links that pushes recorded (see kd.bos.standin.BotpLinks): up to the source bills
 * and rows, down to the target bills and rows, one level or all levels. A row is named by its
 * entity and entry key; an empty entry key or the entity number names the bill head (the row id is
 * then the bill id). A BFRow is one link: getId() the target row, getSId() the source row.
 */
public class BFTrackerServiceHelper {

    /** Option variable: "true" keeps only the direct links. */
    private static final String ONLY_DIRT = "botp_track_only_dirt_link";

    // ---------------------------------------------------------------- bills

    /** Whether any bill was pushed from the bill. */
    public static boolean isPush(String entityNumber, Long billId) {
        return !BotpLinks.linksFromBills(entityNumber, Arrays.asList(billId)).isEmpty();
    }

    /** Whether any row was pushed from the entry row (from the bill when the entry key names the head). */
    public static boolean isPush(String entityNumber, String entryKey, Long entryId) {
        if (isHead(entityNumber, entryKey)) {
            return isPush(entityNumber, entryId);
        }
        return !BotpLinks.linksFromRows(entityNumber, BotpMeta.tableId(entityNumber, entryKey), Arrays.asList(entryId)).isEmpty();
    }

    /** All upstream bills (every level) by entity number. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        Map<String, Set<Long>> level = new LinkedHashMap<>();
        level.put(entityNumber, new LinkedHashSet<>(Arrays.asList(billIds)));
        Set<String> seen = new HashSet<>();
        while (!level.isEmpty()) {
            Map<String, Set<Long>> next = new LinkedHashMap<>();
            for (Map.Entry<String, Set<Long>> e : level.entrySet()) {
                for (Link l : BotpLinks.linksOf(e.getKey(), e.getValue())) {
                    String src = l.sEntity();
                    if (src != null && seen.add(src + "#" + l.sBillId)) {
                        result.computeIfAbsent(src, k -> new HashSet<>()).add(l.sBillId);
                        next.computeIfAbsent(src, k -> new LinkedHashSet<>()).add(l.sBillId);
                    }
                }
            }
            level = next;
        }
        return result;
    }

    /** All downstream bills (every level) by entity number. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        Map<String, Set<Long>> level = new LinkedHashMap<>();
        level.put(entityNumber, new LinkedHashSet<>(Arrays.asList(billIds)));
        Set<String> seen = new HashSet<>();
        while (!level.isEmpty()) {
            Map<String, Set<Long>> next = new LinkedHashMap<>();
            for (Map.Entry<String, Set<Long>> e : level.entrySet()) {
                for (Link l : BotpLinks.linksFromBills(e.getKey(), e.getValue())) {
                    if (seen.add(l.tEntity + "#" + l.tBillId)) {
                        result.computeIfAbsent(l.tEntity, k -> new HashSet<>()).add(l.tBillId);
                        next.computeIfAbsent(l.tEntity, k -> new LinkedHashSet<>()).add(l.tBillId);
                    }
                }
            }
            level = next;
        }
        return result;
    }

    /** The direct upstream links of the bills, by target bill id. */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entityNumber, Long[] billIds) {
        Map<Long, List<BFRow>> result = new LinkedHashMap<>();
        for (Link l : BotpLinks.linksOf(entityNumber, Arrays.asList(billIds))) {
            result.computeIfAbsent(l.tBillId, k -> new ArrayList<>()).add(l.toBFRow());
        }
        return result;
    }

    /** The direct downstream links of the bills, by source bill id. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] billIds) {
        Map<Long, List<BFRow>> result = new LinkedHashMap<>();
        for (Link l : BotpLinks.linksFromBills(entityNumber, Arrays.asList(billIds))) {
            result.computeIfAbsent(l.sBillId, k -> new ArrayList<>()).add(l.toBFRow());
        }
        return result;
    }

    /** The downstream links of the bills: the direct ones, or every level below. */
    public static List<BFRow> loadBillLinkDown(String entityNumber, Long[] billIds, boolean onlyDirtLink) {
        List<BFRow> rows = new ArrayList<>();
        if (billIds == null || billIds.length == 0) {
            return rows;
        }
        walkDown(entityNumber, new LinkedHashSet<>(Arrays.asList(billIds)), onlyDirtLink, rows, new HashSet<>());
        return rows;
    }

    private static void walkDown(String entity, Set<Long> billIds, boolean onlyDirt, List<BFRow> rows, Set<String> seen) {
        Map<String, Set<Long>> next = new LinkedHashMap<>();
        for (Link l : BotpLinks.linksFromBills(entity, billIds)) {
            if (seen.add(l.toString())) {
                rows.add(l.toBFRow());
                next.computeIfAbsent(l.tEntity, k -> new LinkedHashSet<>()).add(l.tBillId);
            }
        }
        if (!onlyDirt) {
            for (Map.Entry<String, Set<Long>> e : next.entrySet()) {
                walkDown(e.getKey(), e.getValue(), false, rows, seen);
            }
        }
    }

    /** A bill-level tree per bill: each node's targets are the bills pushed from it. */
    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds, boolean onlyDirtLink) {
        Map<Long, BFRowLinkDownNode> result = new LinkedHashMap<>();
        Long main = BotpMeta.tableId(entityNumber, entityNumber);
        for (Long billId : billIds) {
            BFRowLinkDownNode node = new BFRowLinkDownNode(new BFRowId(main, main, billId, billId));
            fillBillDown(node, entityNumber, onlyDirtLink, new HashSet<>());
            result.put(billId, node);
        }
        return result;
    }

    private static void fillBillDown(BFRowLinkDownNode node, String entity, boolean onlyDirt, Set<BFRowId> path) {
        if (!path.add(node.getRowId())) {
            return;
        }
        for (Link l : BotpLinks.linksFromBills(entity, Arrays.asList(node.getRowId().getBillId()))) {
            BFRowId t = l.toBillBFRow().getId();
            if (!node.getTNodes().containsKey(t)) {
                BFRowLinkDownNode child = new BFRowLinkDownNode(t);
                node.getTNodes().put(t, child);
                if (!onlyDirt) {
                    fillBillDown(child, l.tEntity, false, path);
                }
            }
        }
        path.remove(node.getRowId());
    }

    // ---------------------------------------------------------------- rows

    /** The direct upstream links of the rows (entry rows, or bills when the key names the head). */
    public static List<BFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] entryIds) {
        return upLinks(entityNumber, entryKey, null, Arrays.asList(entryIds), true);
    }

    /**
     * The upstream links of the rows of the bills: the direct ones with the option variable
     * botp_track_only_dirt_link = "true", else every level above.
     */
    public static List<BFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds,
            OperateOption option) {
        List<Long> bills = billIds == null ? null : Arrays.asList(billIds);
        List<Long> rows = entryIds == null ? null : Arrays.asList(entryIds);
        return upLinks(entityNumber, entryKey, bills, rows, onlyDirt(option));
    }

    /** The direct downstream links of the rows (entry rows, or bills when the key names the head). */
    public static List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] entryIds) {
        return downLinks(entityNumber, entryKey, Arrays.asList(entryIds), true);
    }

    /** The downstream links of the rows (direct only with botp_track_only_dirt_link = "true"). */
    public static List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds,
            OperateOption option) {
        if (entryIds == null || entryIds.length == 0 || isHead(entityNumber, entryKey)) {
            return loadBillLinkDown(entityNumber, billIds, onlyDirt(option));
        }
        return downLinks(entityNumber, entryKey, Arrays.asList(entryIds), onlyDirt(option));
    }

    /** The downstream links of the bills, any of their rows (direct only with botp_track_only_dirt_link). */
    public static List<BFRow> loadTargetRowIds(String entityNumber, Long[] billIds, OperateOption option) {
        return loadBillLinkDown(entityNumber, billIds, onlyDirt(option));
    }

    /** For each row a tree of its upstream rows, all levels. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] entryIds) {
        return upNodes(entityNumber, entryKey, null, entryIds, false);
    }

    /**
     * For each row (all rows of the bills when no row ids are given) a tree of its upstream rows:
     * one level with botp_track_only_dirt_link = "true", else all levels.
     */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds,
            OperateOption option) {
        return upNodes(entityNumber, entryKey, billIds, entryIds, onlyDirt(option));
    }

    /**
     * For each bill (head level) a tree of its upstream rows: one level with
     * botp_track_only_dirt_link = "true", else all levels.
     */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, Long[] billIds, OperateOption option) {
        return upNodes(entityNumber, "", billIds, null, onlyDirt(option));
    }

    /** For each row a tree of its downstream rows, all levels. */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryKey, Long[] entryIds) {
        return downNodes(entityNumber, entryKey, null, entryIds, false);
    }

    /**
     * For each row (all rows of the bills when no row ids are given) a tree of its downstream rows:
     * one level with botp_track_only_dirt_link = "true", else all levels.
     */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryKey, Long[] billIds,
            Long[] entryIds, OperateOption option) {
        return downNodes(entityNumber, entryKey, billIds, entryIds, onlyDirt(option));
    }

    private static List<BFRowLinkUpNode> upNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds,
            boolean onlyDirt) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        boolean head = isHead(entity, entryKey);
        for (BFRowId row : rows(entity, entryKey, billIds, entryIds)) {
            BFRowLinkUpNode node = new BFRowLinkUpNode(row);
            fillUp(node, entity, head, onlyDirt, new HashSet<>());
            nodes.add(node);
        }
        return nodes;
    }

    private static List<BFRowLinkDownNode> downNodes(String entity, String entryKey, Long[] billIds, Long[] entryIds,
            boolean onlyDirt) {
        List<BFRowLinkDownNode> nodes = new ArrayList<>();
        boolean head = isHead(entity, entryKey);
        for (BFRowId row : rows(entity, entryKey, billIds, entryIds)) {
            BFRowLinkDownNode node = new BFRowLinkDownNode(row);
            fillDown(node, entity, head, onlyDirt, new HashSet<>());
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * The rows named: the entry rows (or bills, for the head) with the ids, else every row of the
     * bills; each with its bill id.
     */
    private static List<BFRowId> rows(String entity, String entryKey, Long[] billIds, Long[] entryIds) {
        boolean head = isHead(entity, entryKey);
        String key = head ? entity : entryKey;
        Long table = BotpMeta.tableId(entity, key);
        Long main = BotpMeta.tableId(entity, entity);
        List<BFRowId> rows = new ArrayList<>();
        boolean byIds = entryIds != null && entryIds.length > 0;
        if (head) {
            for (Long id : byIds ? entryIds : billIds == null ? new Long[0] : billIds) {
                rows.add(new BFRowId(table, main, id, id));
            }
            return rows;
        }
        Set<Long> wanted = byIds ? new HashSet<>(Arrays.asList(entryIds)) : null;
        List<Long> bills = billIds == null || billIds.length == 0 ? null : Arrays.asList(billIds);
        for (DynamicObject bill : BotpLinks.loadBills(entity, bills)) {
            Long billId = ((Number) bill.getPkValue()).longValue();
            for (DynamicObject row : entryRows(bill, key)) {
                Long id = row.getPkValue() instanceof Number ? ((Number) row.getPkValue()).longValue() : null;
                if (id != null && (wanted == null || wanted.contains(id))) {
                    rows.add(new BFRowId(table, main, billId, id));
                }
            }
        }
        if (wanted != null) {
            List<BFRowId> ordered = new ArrayList<>();
            for (Long id : entryIds) {
                for (BFRowId r : rows) {
                    if (id.equals(r.getEntryId())) {
                        ordered.add(r);
                    }
                }
            }
            return ordered;
        }
        return rows;
    }

    private static List<DynamicObject> entryRows(DynamicObject owner, String key) {
        List<DynamicObject> result = new ArrayList<>();
        for (IDataEntityProperty p : owner.getDataEntityType().getProperties()) {
            Object v = p instanceof DynamicCollectionProperty ? owner.get(p.getName()) : null;
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (p.getName().equalsIgnoreCase(key)) {
                        result.add(row);
                    } else if (!p.getName().toLowerCase().endsWith("_lk")) {
                        result.addAll(entryRows(row, key));
                    }
                }
            }
        }
        return result;
    }

    private static void fillUp(BFRowLinkUpNode node, String entity, boolean billLevel, boolean onlyDirt, Set<BFRowId> path) {
        BFRowId row = node.getRowId();
        if (!path.add(row)) {
            return;
        }
        for (Link l : BotpLinks.linksOf(entity, Arrays.asList(row.getBillId()))) {
            BFRow link = billLevel ? l.toBillBFRow() : l.toBFRow();
            if (!billLevel && !(Objects.equals(link.getId().getTableId(), row.getTableId())
                    && Objects.equals(link.getId().getEntryId(), row.getEntryId()))) {
                continue;
            }
            BFRowId s = link.getSId();
            if (!node.getSNodes().containsKey(s) && l.sEntity() != null) {
                BFRowLinkUpNode child = new BFRowLinkUpNode(s);
                node.getSNodes().put(s, child);
                if (!onlyDirt) {
                    fillUp(child, l.sEntity(), billLevel || isHeadTable(s), false, path);
                }
            }
        }
        path.remove(row);
    }

    private static void fillDown(BFRowLinkDownNode node, String entity, boolean billLevel, boolean onlyDirt,
            Set<BFRowId> path) {
        BFRowId row = node.getRowId();
        if (!path.add(row)) {
            return;
        }
        List<Link> links = billLevel ? BotpLinks.linksFromBills(entity, Arrays.asList(row.getBillId()))
                : BotpLinks.linksFromRows(entity, row.getTableId(), Arrays.asList(row.getEntryId()));
        for (Link l : links) {
            BFRowId t = billLevel ? l.toBillBFRow().getId() : l.targetRow();
            if (!node.getTNodes().containsKey(t)) {
                BFRowLinkDownNode child = new BFRowLinkDownNode(t);
                node.getTNodes().put(t, child);
                if (!onlyDirt) {
                    fillDown(child, l.tEntity, billLevel, false, path);
                }
            }
        }
        path.remove(row);
    }

    // ---------------------------------------------------------------- helpers

    private static List<BFRow> upLinks(String entity, String entryKey, Collection<Long> billIds, Collection<Long> rowIds,
            boolean onlyDirt) {
        List<BFRow> rows = new ArrayList<>();
        boolean head = isHead(entity, entryKey);
        Long table = BotpMeta.tableId(entity, head ? entity : entryKey);
        Set<String> seen = new HashSet<>();
        for (Link l : BotpLinks.linksOf(entity, billIds)) {
            boolean match = head ? rowIds == null || rowIds.contains(l.tBillId)
                    : Objects.equals(table, l.targetRow().getTableId()) && (rowIds == null || rowIds.contains(l.tEntryId));
            if (match && seen.add(l.toString())) {
                rows.add(l.toBFRow());
                if (!onlyDirt) {
                    addUpper(l, rows, seen);
                }
            }
        }
        return rows;
    }

    private static void addUpper(Link from, List<BFRow> rows, Set<String> seen) {
        String src = from.sEntity();
        if (src == null) {
            return;
        }
        TableDefine t = BotpMeta.tableDefine(from.sTableId);
        boolean head = t == null || src.equals(t.getEntityKey());
        for (Link l : BotpLinks.linksOf(src, Arrays.asList(from.sBillId))) {
            boolean match = head || Objects.equals(from.sTableId, l.targetRow().getTableId())
                    && Objects.equals(from.sEntryId, l.tEntryId);
            if (match && seen.add(l.toString())) {
                rows.add(l.toBFRow());
                addUpper(l, rows, seen);
            }
        }
    }

    private static List<BFRow> downLinks(String entity, String entryKey, Collection<Long> rowIds, boolean onlyDirt) {
        List<BFRow> rows = new ArrayList<>();
        if (isHead(entity, entryKey)) {
            walkDown(entity, new LinkedHashSet<>(rowIds), onlyDirt, rows, new HashSet<>());
            return rows;
        }
        addLower(entity, BotpMeta.tableId(entity, entryKey), rowIds, onlyDirt, rows, new HashSet<>());
        return rows;
    }

    private static void addLower(String entity, Long table, Collection<Long> rowIds, boolean onlyDirt, List<BFRow> rows,
            Set<String> seen) {
        for (Link l : BotpLinks.linksFromRows(entity, table, rowIds)) {
            if (seen.add(l.toString())) {
                rows.add(l.toBFRow());
                if (!onlyDirt) {
                    BFRowId t = l.targetRow();
                    addLower(l.tEntity, t.getTableId(), Arrays.asList(t.getEntryId()), false, rows, seen);
                }
            }
        }
    }

    private static boolean onlyDirt(OperateOption option) {
        return option != null && option.containsVariable(ONLY_DIRT) && "true".equalsIgnoreCase(option.getVariableValue(ONLY_DIRT));
    }

    private static boolean isHead(String entity, String entryKey) {
        return entryKey == null || entryKey.isEmpty() || entryKey.equalsIgnoreCase(entity);
    }

    private static boolean isHeadTable(BFRowId row) {
        return Objects.equals(row.getTableId(), row.getMainTableId());
    }
}
