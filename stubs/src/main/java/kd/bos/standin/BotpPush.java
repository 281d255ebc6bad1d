/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.GroupByMode;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The push of the stand-in (helper "ext"): converts selected source bills to target bills by a
 * convert rule (metadata "kind": "convertrule"), raising the rule's convert plug-in events, and
 * writes into each target row the link to the source row it was made from (see BotpLinks).
 */
public final class BotpPush {

    /** Fields a push never copies by name: the target gets its own. */
    private static final Set<String> OWN_FIELDS = new HashSet<>(Arrays.asList("id", "billno", "billstatus", "auditor",
            "auditdate", "creator", "createtime", "modifier", "modifytime", "seq", "multilanguagetext"));

    /** Pushed bills not saved yet, by page id (what the host keeps in its page cache). */
    private static final Map<String, DynamicObject> PAGES = new ConcurrentHashMap<>();

    private BotpPush() {
    }

    /** The unsaved target bill a push left under the page id, or null. */
    public static DynamicObject cachedTarget(String pageId) {
        return PAGES.get(pageId);
    }

    /** Converts the selected source bills; never throws for a business failure, the result says it. */
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        ConvertRuleElement rule = findRule(args);
        if (rule == null) {
            result.fail(String.format("没有找到从%s到%s的可用转换规则。", args.getSourceEntityNumber(), args.getTargetEntityNumber()));
            return result;
        }
        if (!rule.isEnabled()) {
            result.fail(String.format("转换规则%s已禁用。", rule.getId()));
            return result;
        }
        try {
            new Run(args, rule, result).run();
        } catch (KDException e) {
            result.fail(e.getMessage());
        }
        if (!result.isSuccess()) {
            reportEachBill(args, result);
        }
        return result;
    }

    /** A push that failed as a whole pushed none of its source bills: each bill's report gets the reason. */
    private static void reportEachBill(PushArgs args, ConvertOperationResult result) {
        Set<Long> reported = new HashSet<>();
        for (SourceBillReport report : result.getBillReports()) {
            reported.add(BotpLinks.toLong(report.getBillId()));
            if (report.isSuccess()) {
                report.fail(result.getMessage());
            }
        }
        Set<Long> missing = new LinkedHashSet<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Long id = BotpLinks.toLong(row.getPrimaryKeyValue());
            if (id != null && !reported.contains(id)) {
                missing.add(id);
            }
        }
        if (missing.isEmpty() || args.getSourceEntityNumber() == null) {
            return;
        }
        Map<Long, String> billNos = new LinkedHashMap<>();
        missing.forEach(id -> billNos.put(id, null));
        for (DynamicObject bill : BusinessDataServiceHelper.load(missing.toArray(),
                EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber()))) {
            billNos.put(BotpLinks.toLong(bill.getPkValue()), bill.containsProperty("billno") ? bill.getString("billno") : null);
        }
        billNos.forEach((id, no) -> {
            SourceBillReport report = new SourceBillReport(id, no);
            report.fail(result.getMessage());
            result.getBillReports().add(report);
        });
    }

    private static ConvertRuleElement findRule(PushArgs args) {
        if (args.getRuleId() != null && !args.getRuleId().isEmpty()) {
            return BotpMeta.convertRule(args.getRuleId());
        }
        ConvertRuleElement disabled = null;
        for (ConvertRuleElement r : BotpMeta.convertRules(args.getSourceEntityNumber(), args.getTargetEntityNumber())) {
            if (r.isEnabled()) {
                return r;
            }
            disabled = r;
        }
        return disabled;
    }

    /** One push. */
    private static final class Run {
        private final PushArgs args;
        private final ConvertRuleElement rule;
        private final ConvertOperationResult result;
        private final String src;
        private final String tgt;
        private final List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        /** Target entry to source entry. */
        private final Map<String, String> entryMap = new LinkedHashMap<>();

        Run(PushArgs args, ConvertRuleElement rule, ConvertOperationResult result) {
            this.args = args;
            this.rule = rule;
            this.result = result;
            this.src = rule.getSourceEntityNumber();
            this.tgt = rule.getTargetEntityNumber();
        }

        void run() {
            OperateOption option = OperateOption.create();
            for (Map.Entry<String, String> p : args.getCustomParams().entrySet()) {
                option.setVariableValue(p.getKey(), p.getValue());
            }
            MainEntityType srcType = EntityMetadataCache.getDataEntityType(src);
            MainEntityType tgtType = EntityMetadataCache.getDataEntityType(tgt);
            for (String name : rule.getPlugins()) {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) BotpMeta.newPlugin(name);
                plugin.initialize(rule, option, asBill(srcType), asBill(tgtType));
                plugins.add(plugin);
            }
            InitVariableEventArgs init = new InitVariableEventArgs(rule, option);
            plugins.forEach(p -> p.initVariable(init));

            List<ListSelectedRow> selected = args.getSelectedRows();
            BeforeBuildRowConditionEventArgs cond = new BeforeBuildRowConditionEventArgs(selected);
            plugins.forEach(p -> p.beforeBuildRowCondition(cond));

            Set<String> srcFields = new LinkedHashSet<>();
            for (FieldMapItem item : rule.getFieldMapPolicy().getFieldMaps()) {
                if (item.getSourceFieldKey() != null) {
                    srcFields.add(item.getSourceFieldKey());
                }
            }
            AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs(srcFields);
            plugins.forEach(p -> p.afterBuildQueryParemeter(query));

            resolveEntryMap();
            String srcEntry = entryMap.isEmpty() ? null : entryMap.values().iterator().next();

            // the source bills and the rows chosen in them
            Map<Long, Set<Long>> chosenRows = new LinkedHashMap<>();
            for (ListSelectedRow row : selected) {
                Long billId = BotpLinks.toLong(row.getPrimaryKeyValue());
                Set<Long> rows = chosenRows.computeIfAbsent(billId, k -> new LinkedHashSet<>());
                Long entryId = BotpLinks.toLong(row.getEntryPrimaryKeyValue());
                if (entryId != null && entryId != 0L) {
                    rows.add(entryId);
                }
            }
            if (chosenRows.isEmpty()) {
                result.fail("没有选择要下推的源单。");
                return;
            }
            DynamicObject[] bills = BusinessDataServiceHelper.load(chosenRows.keySet().toArray(), srcType);
            Map<Long, Set<Long>> allowed = allowedRows(cond, chosenRows.keySet(), srcEntry);

            List<DynamicObject> flatRows = new ArrayList<>();
            Map<DynamicObject, List<DynamicObject>> rowsOfBill = new LinkedHashMap<>();
            for (DynamicObject bill : bills) {
                Long billId = BotpLinks.toLong(bill.getPkValue());
                SourceBillReport report = new SourceBillReport(billId, bill.getString("billno"));
                result.getBillReports().add(report);
                List<DynamicObject> rows = new ArrayList<>();
                if (allowed.containsKey(billId)) {
                    if (srcEntry == null) {
                        rows.add(flatRow(bill, null, null));
                    } else {
                        for (DynamicObject entryRow : bill.getDynamicObjectCollection(srcEntry)) {
                            Long entryId = BotpLinks.toLong(entryRow.getPkValue());
                            Set<Long> chosen = chosenRows.get(billId);
                            Set<Long> ok = allowed.get(billId);
                            if ((chosen.isEmpty() || chosen.contains(entryId)) && (ok == null || ok.contains(entryId))) {
                                rows.add(flatRow(bill, srcEntry, entryRow));
                            }
                        }
                    }
                }
                if (rows.isEmpty()) {
                    String desc = cond.getCustFilterDesc();
                    report.fail("没有满足转换规则条件的行。" + (desc == null ? "" : desc));
                    continue;
                }
                rowsOfBill.put(bill, rows);
                flatRows.addAll(rows);
            }
            Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
            for (DynamicObject row : flatRows) {
                for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                    fldProperties.computeIfAbsent(p.getName(), k -> new DynamicProperty(k, Object.class));
                }
            }
            for (String f : srcFields) {
                fldProperties.computeIfAbsent(f, k -> new DynamicProperty(k, Object.class));
            }
            AfterGetSourceDataEventArgs got = new AfterGetSourceDataEventArgs(flatRows, fldProperties);
            plugins.forEach(p -> p.afterGetSourceData(got));
            if (flatRows.isEmpty()) {
                String desc = cond.getCustFilterDesc();
                result.fail("没有满足转换规则条件的源单。" + (desc == null ? "" : desc));
                return;
            }
            BeforeCreateTargetEventArgs before = new BeforeCreateTargetEventArgs(flatRows);
            plugins.forEach(p -> p.beforeCreateTarget(before));
            if (before.isCancel()) {
                result.fail("下推已被取消。");
                return;
            }

            // the target bills: one per group of source bills
            ExtendedDataEntitySet set = new ExtendedDataEntitySet();
            List<DynamicObject> targets = new ArrayList<>();
            Map<DynamicObject, List<DynamicObject>> sourcesOfRow = new LinkedHashMap<>();
            for (List<DynamicObject> group : groupBills(rowsOfBill)) {
                DynamicObject target = BusinessDataServiceHelper.newDynamicObject(tgt);
                // the host gives a pushed bill and its rows their ids here; the save keeps them
                target.set("id", Store.newId());
                List<DynamicObject> groupRows = new ArrayList<>();
                group.forEach(b -> groupRows.addAll(rowsOfBill.get(b)));
                fillHead(target, groupRows.get(0));
                ExtendedDataEntity billEntity = new ExtendedDataEntity(target, targets.size(), 0);
                billEntity.setValue("ConvertSource", groupRows);
                set.addExtendedDataEntity(tgt, billEntity);
                if (entryMap.isEmpty()) {
                    sourcesOfRow.put(target, groupRows);
                }
                for (Map.Entry<String, String> em : entryMap.entrySet()) {
                    int index = 0;
                    // an entry mapped from another source entry takes all that entry's rows of the bills
                    List<DynamicObject> entryRows = em.getValue().equals(srcEntry) ? groupRows : new ArrayList<>();
                    if (!em.getValue().equals(srcEntry)) {
                        for (DynamicObject bill : group) {
                            for (DynamicObject r : bill.getDynamicObjectCollection(em.getValue())) {
                                entryRows.add(flatRow(bill, em.getValue(), r));
                            }
                        }
                    }
                    for (List<DynamicObject> merged : mergeRows(em.getKey(), entryRows)) {
                        DynamicObject row = target.getDynamicObjectCollection(em.getKey()).addNew();
                        row.set("id", Store.newId());
                        fillEntryRow(row, em.getKey(), em.getValue(), merged);
                        if (row.containsProperty("seq")) {
                            row.set("seq", index + 1);
                        }
                        ExtendedDataEntity rowEntity = new ExtendedDataEntity(row, targets.size(), index++);
                        rowEntity.setValue("ConvertSource", merged);
                        set.addExtendedDataEntity(em.getKey(), rowEntity);
                        sourcesOfRow.put(row, merged);
                    }
                }
                targets.add(target);
            }
            AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(set, fldProperties);
            plugins.forEach(p -> p.afterFieldMapping(mapped));

            for (Map.Entry<DynamicObject, List<DynamicObject>> e : sourcesOfRow.entrySet()) {
                DynamicObject row = e.getKey();
                String key = row.getParent() instanceof DynamicObject ? entryKeyOf(row) : null;
                String lk = key == null ? BotpLinks.HEAD_LINK : key + "_lk";
                Long sTable = BotpMeta.tableId(src, key == null ? src : entryMap.get(key));
                for (DynamicObject source : e.getValue()) {
                    DynamicObject link = row.getDynamicObjectCollection(lk).addNew();
                    Long billId = BotpLinks.toLong(source.get("id"));
                    link.set(lk + "_stableid", sTable);
                    link.set(lk + "_sbillid", billId);
                    link.set(lk + "_sid", key == null ? billId : BotpLinks.toLong(source.get(entryMap.get(key) + ".id")));
                }
            }
            AfterCreateLinkEventArgs linked = new AfterCreateLinkEventArgs(set, fldProperties);
            plugins.forEach(p -> p.afterCreateLink(linked));
            AfterConvertEventArgs converted = new AfterConvertEventArgs(set, fldProperties);
            plugins.forEach(p -> p.afterConvert(converted));

            BotpLinks.noteTarget(tgt);
            result.getTargets().addAll(targets);
            if (rule.isAutoSave()) {
                OperationResult saved = OperationServiceHelper.executeOperate("save", tgt,
                        targets.toArray(new DynamicObject[0]), OperateOption.create());
                if (!saved.isSuccess()) {
                    result.fail(saved.getMessage());
                    return;
                }
                result.getTargetBillIds().addAll(saved.getSuccessPkIds());
            } else {
                for (DynamicObject target : targets) {
                    String pageId = "botp-" + UUID.randomUUID();
                    PAGES.put(pageId, target);
                    result.getCachePageIds().add(pageId);
                }
            }
        }

        private BillEntityType asBill(MainEntityType type) {
            return type instanceof BillEntityType ? (BillEntityType) type : null;
        }

        /** The rule's entry map, else the target entries that have a same-named source entry. */
        private void resolveEntryMap() {
            entryMap.putAll(rule.getEntryMap());
            if (entryMap.isEmpty()) {
                Set<String> srcEntries = BotpMeta.entries(src).keySet();
                for (String te : BotpMeta.entries(tgt).keySet()) {
                    if (srcEntries.contains(te) && src.equals(BotpMeta.entries(src).get(te))) {
                        entryMap.put(te, te);
                    }
                }
            }
        }

        /**
         * The rows (by bill id; null = every row) that meet the plug-ins' conditions and the rule's
         * filter; every bill when there is no condition.
         */
        private Map<Long, Set<Long>> allowedRows(BeforeBuildRowConditionEventArgs cond, Set<Long> billIds, String srcEntry) {
            List<QFilter> filters = new ArrayList<>(cond.getCustQFilters());
            if (filters.isEmpty() && cond.getCustFilterExpression() != null && !cond.getCustFilterExpression().trim().isEmpty()) {
                filters.add(QFilter.of(cond.getCustFilterExpression()));
            }
            if (rule.getFilterExpression() != null && !rule.getFilterExpression().trim().isEmpty()) {
                filters.add(QFilter.of(rule.getFilterExpression()));
            }
            Map<Long, Set<Long>> allowed = new LinkedHashMap<>();
            if (filters.isEmpty()) {
                billIds.forEach(id -> allowed.put(id, null));
                return allowed;
            }
            filters.add(new QFilter("id", "in", new ArrayList<>(billIds)));
            String select = srcEntry == null ? "id" : "id," + srcEntry + ".id";
            for (DynamicObject row : QueryServiceHelper.query(src, select, filters.toArray(new QFilter[0]))) {
                Set<Long> rows = allowed.computeIfAbsent(BotpLinks.toLong(row.get("id")), k -> new HashSet<>());
                if (srcEntry != null) {
                    rows.add(BotpLinks.toLong(row.get(srcEntry + ".id")));
                }
            }
            return allowed;
        }

        /** A source row as the plug-ins see it: bill-head fields by name, entry fields as "entry.field". */
        private DynamicObject flatRow(DynamicObject bill, String entryKey, DynamicObject entryRow) {
            DynamicObject flat = new DynamicObject(new DynamicObjectType(src));
            copyFields(bill, "", flat);
            if (entryRow != null) {
                copyFields(entryRow, entryKey + ".", flat);
                flat.set(entryKey + ".id", entryRow.getPkValue());
            }
            flat.set("id", bill.getPkValue());
            return flat;
        }

        private void copyFields(DynamicObject from, String prefix, DynamicObject flat) {
            for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    flat.set(prefix + p.getName(), from.get(p.getName()));
                }
            }
        }

        /** Source bills that make one target bill: equal values of the rule's bill group-by fields. */
        private List<List<DynamicObject>> groupBills(Map<DynamicObject, List<DynamicObject>> rowsOfBill) {
            List<String> fields = rule.getGroupByPolicy().getBillGroupByFields();
            Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
            for (DynamicObject bill : rowsOfBill.keySet()) {
                List<Object> key = new ArrayList<>();
                if (fields.isEmpty()) {
                    key.add(bill.getPkValue());
                }
                for (String f : fields) {
                    key.add(comparable(bill.get(f)));
                }
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(bill);
            }
            return new ArrayList<>(groups.values());
        }

        /** The source rows that make each target row, by the rule's entry merge mode. */
        private List<List<DynamicObject>> mergeRows(String targetEntry, List<DynamicObject> rows) {
            GroupByMode mode = rule.getGroupByPolicy().getGroupByMode2();
            Map<Object, List<DynamicObject>> groups = new LinkedHashMap<>();
            int i = 0;
            for (DynamicObject row : rows) {
                Object key;
                if (mode == GroupByMode.MERGE_ALL) {
                    key = "all";
                } else if (mode == GroupByMode.BY_FIELD && rule.getGroupByPolicy().getGroupByField2() != null) {
                    key = comparable(sourceValue(rule.getGroupByPolicy().getGroupByField2(), row, entryMap.get(targetEntry)));
                } else {
                    key = i;
                }
                i++;
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
            return new ArrayList<>(groups.values());
        }

        private Object comparable(Object v) {
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }

        /** Fills the bill head of a target from the first source row: the field map, then same names. */
        private void fillHead(DynamicObject target, DynamicObject first) {
            Set<String> fields = BotpMeta.fields(tgt, tgt);
            Set<String> entries = BotpMeta.entries(tgt).keySet();
            for (FieldMapItem item : rule.getFieldMapPolicy().getFieldMaps()) {
                String key = item.getTargetFieldKey();
                if (key.contains(".") || (!containsIgnoreCase(fields, key) && inEntry(key, entries))) {
                    continue;
                }
                target.set(key, valueOf(item, first, null));
            }
            Set<String> names = fields.isEmpty() ? headNames(first) : fields;
            for (String f : names) {
                if (OWN_FIELDS.contains(f.toLowerCase()) || rule.getFieldMapPolicy().findByTarget(f) != null
                        || !first.containsProperty(f)) {
                    continue;
                }
                target.set(f, first.get(f));
            }
            if (fields.isEmpty() || containsIgnoreCase(fields, "billstatus")) {
                target.set("billstatus", "A");
            }
        }

        private Set<String> headNames(DynamicObject flat) {
            Set<String> names = new LinkedHashSet<>();
            for (IDataEntityProperty p : flat.getDataEntityType().getProperties()) {
                if (!p.getName().contains(".")) {
                    names.add(p.getName());
                }
            }
            return names;
        }

        private boolean inEntry(String field, Set<String> entries) {
            for (String e : entries) {
                if (containsIgnoreCase(BotpMeta.fields(tgt, e), field)) {
                    return true;
                }
            }
            return false;
        }

        /** Fills a target entry row from its source rows; numbers are summed when rows merge. */
        private void fillEntryRow(DynamicObject row, String targetEntry, String sourceEntry, List<DynamicObject> sources) {
            Set<String> fields = BotpMeta.fields(tgt, targetEntry);
            Set<String> headFields = BotpMeta.fields(tgt, tgt);
            Set<String> done = new HashSet<>();
            for (FieldMapItem item : rule.getFieldMapPolicy().getFieldMaps()) {
                String key = item.getTargetFieldKey();
                String field;
                if (key.toLowerCase().startsWith(targetEntry.toLowerCase() + ".")) {
                    field = key.substring(targetEntry.length() + 1);
                } else if (!key.contains(".") && containsIgnoreCase(fields, key) && !containsIgnoreCase(headFields, key)) {
                    field = key;
                } else {
                    continue;
                }
                row.set(field, merged(item, sources, sourceEntry));
                done.add(field.toLowerCase());
            }
            Set<String> names = new LinkedHashSet<>(fields);
            if (fields.isEmpty()) {
                for (IDataEntityProperty p : sources.get(0).getDataEntityType().getProperties()) {
                    if (p.getName().toLowerCase().startsWith(sourceEntry.toLowerCase() + ".")) {
                        names.add(p.getName().substring(sourceEntry.length() + 1));
                    }
                }
            }
            for (String f : names) {
                String sourceKey = sourceEntry + "." + f;
                if (OWN_FIELDS.contains(f.toLowerCase()) || done.contains(f.toLowerCase())
                        || !sources.get(0).containsProperty(sourceKey)) {
                    continue;
                }
                row.set(f, merged(new FieldMapItem(f, sourceKey), sources, sourceEntry));
            }
        }

        private Object merged(FieldMapItem item, List<DynamicObject> sources, String sourceEntry) {
            Object first = valueOf(item, sources.get(0), sourceEntry);
            if (sources.size() == 1 || !(first instanceof BigDecimal)) {
                return first;
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject s : sources) {
                Object v = valueOf(item, s, sourceEntry);
                if (v instanceof BigDecimal) {
                    sum = sum.add((BigDecimal) v);
                }
            }
            return sum;
        }

        private Object valueOf(FieldMapItem item, DynamicObject flat, String sourceEntry) {
            if (item.isCalculated()) {
                // a formula over the source row's fields
                Map<String, Object> values = new java.util.HashMap<>();
                for (String name : kd.bos.formula.FormulaEngine.extractVariables(item.getFormula())) {
                    values.put(name, sourceValue(name, flat, sourceEntry));
                }
                return kd.bos.formula.FormulaEngine.execExcelFormula(item.getFormula(), values, null);
            }
            if (!FieldMapItem.SOURCE_FIELD.equals(item.getConvertType())) {
                return item.getConstValue();
            }
            return sourceValue(item.getSourceFieldKey(), flat, sourceEntry);
        }

        /** A source field of a source row: as named, else as a field of the row's entry; "-field" negates a number. */
        private Object sourceValue(String key, DynamicObject flat, String sourceEntry) {
            if (key == null) {
                return null;
            }
            if (key.startsWith("-")) {
                Object v = sourceValue(key.substring(1), flat, sourceEntry);
                return v instanceof BigDecimal ? ((BigDecimal) v).negate() : v;
            }
            String first = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
            if (flat.containsProperty(key) || flat.containsProperty(first)) {
                return flat.get(key);
            }
            // a path below an entry field ("billentry.material.masterid"): that field's object, then the rest
            int below = key.indexOf('.', first.length() + 1);
            if (below > 0 && flat.containsProperty(key.substring(0, below))) {
                Object head = flat.get(key.substring(0, below));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(below + 1)) : null;
            }
            if (sourceEntry == null) {
                for (String e : entryMap.values()) {
                    if (flat.containsProperty(e + "." + first)) {
                        return flat.get(e + "." + key);
                    }
                }
                return null;
            }
            return flat.get(sourceEntry + "." + key);
        }

        private String entryKeyOf(DynamicObject row) {
            DynamicObject parent = (DynamicObject) row.getParent();
            for (String key : entryMap.keySet()) {
                Object rows = parent.get(key);
                if (rows instanceof DynamicObjectCollection && ((DynamicObjectCollection) rows).contains(row)) {
                    return key;
                }
            }
            return null;
        }
    }

    private static boolean containsIgnoreCase(Set<String> names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
