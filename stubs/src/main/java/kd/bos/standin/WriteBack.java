/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Write-back of the stand-in (helper "ext"). The operation runner calls
 * {@link #afterOperation(String, String, DynamicObject[])} after an operation on bills; for every
 * write-back rule ("kind": "writebackrule") whose "target" is the entity and whose "operations"
 * (default: save, submit, audit, unaudit, delete) name the operation, it follows the links of the
 * bills to their source bills of the rule's "source", commits the rule's "writeback" items
 * ({"source": source field, "target": target field, "mode": "add"}: the source field takes the
 * change of the target field, a source head field the change of every linked row; "subtract" takes it
 * negated (an AR bill's negative amounts); "flag" sets the boolean source field to whether a stored
 * bill of the target entity still links to the source bill; without "mode" only
 * the events run) and raises the rule's write-back
 * plug-in events. The operations "rollbackrule" and "disposerule" run every write-back rule of the entity:
 * the first takes back what the bills' links wrote (as a delete does), the second writes it again.
 */
public final class WriteBack {

    private static final List<String> DEFAULT_OPERATIONS = Arrays.asList("save", "submit", "audit", "unaudit", "delete");

    /** The operations on the write-back rules themselves: roll back, then execute again. */
    private static final List<String> RULE_OPERATIONS = Arrays.asList("rollbackrule", "disposerule");

    /** What each link has committed so far, by rule, item and link. */
    private static final Map<String, BigDecimal> COMMITTED = new ConcurrentHashMap<>();

    private WriteBack() {
    }

    /** Forgets what the links committed (a run starts with an empty store). */
    public static void clear() {
        COMMITTED.clear();
    }

    /**
     * Runs the write-back rules of the entity for an operation that has just run on the bills
     * (for delete: the bills as they were before they were removed).
     */
    public static void afterOperation(String operation, String entityKey, DynamicObject[] objects) {
        if (operation == null || entityKey == null || objects == null || objects.length == 0) {
            return;
        }
        String op = operation.toLowerCase(Locale.ROOT);
        for (DynamicObject bill : objects) {
            if (!BotpLinks.linksIn(entityKey, bill).isEmpty()) {
                BotpLinks.noteTarget(entityKey);
                break;
            }
        }
        for (JSONObject rule : BotpMeta.writeBackRules(entityKey)) {
            JSONArray ops = rule.getJSONArray("operations");
            List<String> operations = new ArrayList<>();
            if (ops == null) {
                operations.addAll(DEFAULT_OPERATIONS);
            } else {
                ops.forEach(o -> operations.add(String.valueOf(o).toLowerCase(Locale.ROOT)));
            }
            if (operations.contains(op) || RULE_OPERATIONS.contains(op)) {
                run(rule, opType(op), entityKey, objects);
            }
        }
    }

    /** The operation name as write-back plug-ins compare it: Save, Submit, Audit, UnAudit, Delete... */
    static String opType(String op) {
        switch (op) {
            case "unaudit":
                return "UnAudit";
            case "unsubmit":
                return "UnSubmit";
            case "uncancel":
                return "UnCancel";
            default:
                return op.isEmpty() ? op : Character.toUpperCase(op.charAt(0)) + op.substring(1);
        }
    }

    private static void run(JSONObject rule, String opType, String entityKey, DynamicObject[] targets) {
        String ruleKey = rule.getString("key");
        String source = rule.getString("source");
        List<AbstractWriteBackPlugIn> plugins = new ArrayList<>();
        JSONArray names = rule.getJSONArray("plugins");
        if (names != null) {
            for (Object name : names) {
                AbstractWriteBackPlugIn plugin = (AbstractWriteBackPlugIn) BotpMeta.newPlugin(String.valueOf(name));
                plugin.setOpType(opType);
                plugins.add(plugin);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs(new ArrayList<>());
        plugins.forEach(p -> p.preparePropertys(prepare));

        List<DynamicObject> tracked = new ArrayList<>();
        List<BotpLinks.Link> links = new ArrayList<>();
        for (DynamicObject target : targets) {
            BeforeTrackEventArgs track = new BeforeTrackEventArgs(target);
            plugins.forEach(p -> p.beforeTrack(track));
            if (track.isCancel()) {
                continue;
            }
            for (BotpLinks.Link l : BotpLinks.linksIn(entityKey, target)) {
                if (source.equals(l.sEntity())) {
                    links.add(l);
                    if (!tracked.contains(target)) {
                        tracked.add(target);
                    }
                }
            }
        }
        if (links.isEmpty()) {
            return;
        }
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(source);
        BeforeReadSourceBillEventArgs beforeRead = new BeforeReadSourceBillEventArgs(srcType, new ArrayList<>());
        plugins.forEach(p -> p.beforeReadSourceBill(beforeRead));
        Set<Long> srcIds = new LinkedHashSet<>();
        links.forEach(l -> srcIds.add(l.sBillId));
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(srcIds.toArray(), srcType);
        AfterReadSourceBillEventArgs afterRead = new AfterReadSourceBillEventArgs(srcBills);
        plugins.forEach(p -> p.afterReadSourceBill(afterRead));

        Map<Long, DynamicObject> srcById = new HashMap<>();
        for (DynamicObject b : srcBills) {
            srcById.put(BotpLinks.toLong(b.getPkValue()), b);
        }
        Map<Long, DynamicObject> targetById = new LinkedHashMap<>();
        for (DynamicObject t : tracked) {
            targetById.put(BotpLinks.toLong(t.getPkValue()), t);
        }
        JSONArray items = rule.getJSONArray("writeback");
        boolean delete = "Delete".equals(opType) || "Rollbackrule".equals(opType);
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            String srcField = item.getString("source");
            String tgtField = item.getString("target");
            boolean add = "add".equalsIgnoreCase(item.getString("mode"));
            boolean subtract = "subtract".equalsIgnoreCase(item.getString("mode"));
            boolean flag = "flag".equalsIgnoreCase(item.getString("mode"));
            for (BotpLinks.Link l : links) {
                DynamicObject srcBill = srcById.get(l.sBillId);
                if (srcBill == null) {
                    continue;
                }
                DynamicObject srcRow = row(srcBill, BotpMeta.tableDefine(l.sTableId), source, l.sEntryId);
                DynamicObject tgtRow = row(targetById.get(l.tBillId), l.tKey, entityKey, l.tEntryId);
                if (srcRow == null) {
                    continue;
                }
                if (!srcRow.containsProperty(srcField) && srcBill.containsProperty(srcField)) {
                    srcRow = srcBill;
                }
                if (flag) {
                    srcRow.set(srcField, linked(entityKey, source, l.sBillId));
                    continue;
                }
                // the change of the target value since the link's last write-back (on delete: minus it)
                String key = ruleKey + "|" + i + "|" + l;
                BigDecimal before = COMMITTED.getOrDefault(key, BigDecimal.ZERO);
                BigDecimal now = delete || tgtRow == null ? BigDecimal.ZERO : tgtRow.getBigDecimal(tgtField);
                if (delete) {
                    COMMITTED.remove(key);
                } else {
                    COMMITTED.put(key, now);
                }
                BigDecimal currVal = now.subtract(before);
                if (add || subtract) {
                    srcRow.set(srcField, srcRow.getBigDecimal(srcField).add(subtract ? currVal.negate() : currVal));
                }
                AfterCommitAmountEventArgs committed = new AfterCommitAmountEventArgs(srcType, srcField, srcRow,
                        l.targetRow(), tgtRow, currVal);
                plugins.forEach(p -> p.afterCommitAmount(committed));
            }
        }
        BeforeSaveSourceBillEventArgs beforeSave = new BeforeSaveSourceBillEventArgs(srcBills);
        plugins.forEach(p -> p.beforeSaveSourceBill(beforeSave));
        SaveServiceHelper.save(srcBills);
        AfterSaveSourceBillEventArgs afterSave = new AfterSaveSourceBillEventArgs(srcBills);
        plugins.forEach(p -> p.afterSaveSourceBill(afterSave));
        FinishWriteBackEventArgs finish = new FinishWriteBackEventArgs(tracked.toArray(new DynamicObject[0]), srcBills);
        plugins.forEach(p -> p.finishWriteBack(finish));
    }

    /** Whether a stored bill of the target entity links to the source bill. */
    private static boolean linked(String targetEntity, String source, Long sourceBillId) {
        Long sMain = BotpMeta.tableId(source, source);
        for (BotpLinks.Link l : BotpLinks.linksOf(targetEntity, null)) {
            if (Objects.equals(sourceBillId, l.sBillId) && Objects.equals(sMain, l.sourceRow().getMainTableId())) {
                return true;
            }
        }
        return false;
    }

    private static DynamicObject row(DynamicObject bill, TableDefine table, String entity, Long rowId) {
        return row(bill, table == null ? entity : table.getEntityKey(), entity, rowId);
    }

    /** The bill itself for the bill head, else its entry row (at any depth) with the id. */
    private static DynamicObject row(DynamicObject bill, String key, String entity, Long rowId) {
        if (bill == null) {
            return null;
        }
        if (key == null || key.equalsIgnoreCase(entity)) {
            return bill;
        }
        return findRow(bill, key, rowId);
    }

    private static DynamicObject findRow(DynamicObject owner, String key, Long rowId) {
        if (owner.containsProperty(key) && owner.get(key) instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) owner.get(key)) {
                if (Objects.equals(BotpLinks.toLong(r.getPkValue()), rowId)) {
                    return r;
                }
            }
            return null;
        }
        for (String entry : BotpMeta.entries(owner.getDataEntityType().getName()).keySet()) {
            if (owner.containsProperty(entry) && owner.get(entry) instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) owner.get(entry)) {
                    DynamicObject found = findRow(r, key, rowId);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }
}
