/*
 * Loads receivable and payable business and financial bills, and maps entry ids between write-off
 * or adjustment bills and the business bills they trace back to. A static table fixes which fields
 * each bill type loads, and every loader reads its field list from that table. The mapping methods
 * first ask isSameSourceBill whether the bill shares its source with the target. If it does not,
 * they take the entry link to the target bill directly. If it does, they join both bills' links to
 * the common source on the shared source entry id.
 */
package kd.fi.arapcommon.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 回写单据查询帮助类：<br/>
 * 用于查询回写单据相关的数据，如相同源头单据。 <br/>
 */
public class WriteBackBillQueryHelper {
    /**
     * Maps a bill entity name to the comma-separated field list passed to
     * BusinessDataServiceHelper.load. It is filled once in the static block and only read
     * afterwards.
     */
    private static Map<String, String> billNameToSelectFieldMap = new HashMap<String, String>(16);

    static {
        //业务单据
        billNameToSelectFieldMap.put("ar_busbill", "id,billno,sourcebillid,writeoffbusiness,sourcebilltype,"
                + "srcfinbillid,invoicedamt,uninvoicedamt,invoicedlocamt,uninvoicedlocamt,payproperty,"
                + "unwoffamt,unwofflocamt,unwoffnotaxamt,unwoffnotaxlocamt,unwofftax,unwofftaxlocal,"
                + "modifier,modifytime,"
                + "entry.id,entry.e_recamount,entry.e_reclocalamt,entry.e_invoicedqty,entry.e_invoicedamt,"
                + "entry.e_invoicedlocamt,entry.e_quantity,entry.e_invoicedqty,entry.e_uninvoicedamt,"
                + "entry.e_uninvoicedlocamt,entry.e_uninvoicedqty,entry.e_iswriteoff,entry.e_srcentryid,"
                + "e_unwoffqty,e_unwoffamt,e_unwofflocamt,entry.e_unwoffnotaxamt,entry.e_unwoffnotaxlocamt,"
                + "entry.e_unwofftax,entry.e_unwofftaxlocal,entry.e_unitprice,"
                + "e_ispresent,"
                + "mostsrcbusbillid,entry.e_mostsrcbusentryid,entry.e_mostsrcbusbillid,"
                + "entry.e_invoicednotaxamt,entry.e_invnotaxlocalamt,"
                + "entry.e_uninvnotaxamt,entry.e_uninvnotaxlocalamt,"
                + "entry.e_amount,entry.e_localamt,"
                + "entry.e_corebilltype,entry.e_corebillno,entry.e_corebillentryseq");
        // Unlike the receivable list, the payable business bill uses e_pricetaxtotal and
        // e_pricetaxtotalbase for amounts and loads no core-bill fields, so entries of this type
        // never carry e_corebilltype, e_corebillno or e_corebillentryseq.
        billNameToSelectFieldMap.put("ap_busbill", "id,billno,sourcebillid,writeoffbusiness,sourcebilltype,"
                + "srcfinbillid,invoicedamt,uninvoicedamt,invoicedlocamt,uninvoicedlocamt,payproperty,"
                + "unwoffamt,unwofflocamt,unwoffnotaxamt,unwoffnotaxlocamt,unwofftax,unwofftaxlocal,"
                + "modifier,modifytime,"
                + "entry.id,entry.e_pricetaxtotal,entry.e_pricetaxtotalbase,entry.e_invoicedqty,"
                + "entry.e_invoicedamt,entry.e_invoicedlocamt,entry.e_quantity,entry.e_invoicedqty,"
                + "entry.e_uninvoicedamt,entry.e_uninvoicedlocamt,"
                + "entry.e_uninvoicedqty,entry.e_iswriteoff,entry.e_srcentryid,"
                + "e_unwoffqty,e_unwoffamt,e_unwofflocamt,entry.e_unwoffnotaxamt,entry.e_unwoffnotaxlocamt,"
                + "entry.e_unwofftax,entry.e_unwofftaxlocal,entry.e_unitprice,"
                + "e_ispresent,"
                + "mostsrcbusbillid,entry.e_mostsrcbusentryid,entry.e_mostsrcbusbillid,"
                + "entry.e_invoicednotaxamt,entry.e_invnotaxlocalamt,"
                + "entry.e_uninvnotaxamt,entry.e_uninvnotaxlocalamt,"
                + "entry.e_amount,entry.e_localamt");
        //财务单据
        billNameToSelectFieldMap.put("ar_finarbill", "id,sourcebillid,entry.id,entry.e_srcentryid,"
                + "entry.e_recamount,entry.e_quantity,entry.e_reclocalamt,"
                + "entry.e_corebilltype,entry.e_corebillno,entry.e_corebillentryseq");
        // The payable financial bill keeps its rows in detailentry with e_sourcebillentryid, while
        // the receivable one uses entry with e_srcentryid.
        billNameToSelectFieldMap.put("ap_finapbill", "id,sourcebillid,detailentry.id,detailentry.e_sourcebillentryid,detailentry.e_pricetaxtotal,detailentry.quantity,detailentry.e_pricetaxtotalbase");
    }

    public static String getSelectField(String sourceBillEntityName) {
        // An entity name not in the table loads only id, so objects loaded that way carry no other
        // fields.
        return billNameToSelectFieldMap.getOrDefault(sourceBillEntityName, "id");
    }

    /**
     * 获取相同源头回写单据集合
     *
     * @param finBillList    财务单据集合
     * @param isArBillNumber 是否应收
     * @return 业务单据集合
     */
    public static List<DynamicObject> listSameSourceAdjustBusBill(List<DynamicObject> finBillList, boolean isArBillNumber) {
        // Picks the business bill type by direction. Both the filter field and the field list
        // depend on this choice.
        String busBillName = isArBillNumber ? "ar_busbill" : "ap_busbill";
        // Collects each given bill's sourcebillid, one per bill, duplicates included.
        List<Long> finBillIds = finBillList.stream().map(entity -> entity.getLong("sourcebillid")).collect(Collectors.toList());

        String selectField = getSelectField(busBillName);
        // Loads every business bill whose srcfinbillid is among the collected ids. An empty id
        // list is passed to the filter unchanged.
        DynamicObject[] results = BusinessDataServiceHelper.load(busBillName, selectField, new QFilter("srcfinbillid", "in", finBillIds).toArray());

        // Arrays.asList returns a fixed-size view of the array, so callers cannot add or remove
        // elements.
        return Arrays.asList(results);
    }

    /**
     * 获取源头单据ID-单据map集合
     * 去掉自回写单据
     * @param sameSourceAdjustBusBillList 相同源头业务单据集合
     * @param isArBillNumber              是否应收
     * @return 源头单据ID-单据map集合
     */
    public static Map<Long, DynamicObject> getSourceBusBillIdMap(List<DynamicObject> sameSourceAdjustBusBillList, boolean isArBillNumber) {
        String busBillName = isArBillNumber ? "ar_busbill" : "ap_busbill";
        List<Long> sourceBillIds = sameSourceAdjustBusBillList.stream().map(entity -> entity.getLong("sourcebillid")).collect(Collectors.toList());

        String selectField = getSelectField(busBillName);
        // Loads the bills the given ones point to through sourcebillid, leaving out bills flagged
        // isselfwoff.
        DynamicObject[] results = BusinessDataServiceHelper.load(busBillName, selectField, new QFilter("id", "in", sourceBillIds)
                .and(new QFilter("isselfwoff", "=", Boolean.FALSE)).toArray());

        // Keys the loaded bills by their own id. Because the ids come from distinct loaded
        // records, Collectors.toMap meets no duplicate keys here.
        return Arrays.stream(results).collect(Collectors.toMap(entity -> entity.getLong("id"), Function.identity()));
    }

    /**
     * 获取源头单据ID-单据map集合
     *
     * @param ids        id集合
     * @param isArBillNumber 是否应收
     * @return 源头单据ID-单据map集合
     */
    public static Map<Long, DynamicObject> getSourceFinBillIdMap(List<Long> ids, boolean isArBillNumber) {
        String finBillName = isArBillNumber ? "ar_finarbill" : "ap_finapbill";

        String selectField = getSelectField(finBillName);
        // Uses the financial-bill field list, whose entry collection is entry for receivables and
        // detailentry for payables.
        DynamicObject[] results = BusinessDataServiceHelper.load(finBillName, selectField, new QFilter("id", "in", ids).toArray());
        // Fills the map by hand, keyed by id. Ids not found by the load are simply absent.
        Map<Long, DynamicObject> sourceFinBillIdMap = new HashMap<Long, DynamicObject>(16);
        for (DynamicObject result : results) {
            sourceFinBillIdMap.put(result.getLong("id"), result);
        }

        return sourceFinBillIdMap;
    }

    /**
     * 获取业务单据分录ID到财务单据分录ID的映射
     * 为兼容生单是否为一对一生单，业务单据此处加了参数targetBill，
     * 如果源头单据相同，需要通过财务单据分录获取业务单据分录的方式去进行一次关联以获取对应关系。
     * @param finBill    财务单据
     * @param targetBill 业务单据
     * @return 业务单据分录ID与财务单据分录ID的映射
     */
    public static Map<Long, Long> getBusBillToFinBillDetailEntryIdMap(DynamicObject finBill, DynamicObject targetBill) {
        // The entity name of the runtime bill decides which property map and which link lookup are
        // used, so any financial bill type known to getFinBillPropertyMap can be passed.
        String entityNumber = finBill.getDataEntityType().getName();
        String targetEntityName = targetBill.getDataEntityType().getName();
        Map<String, String> finBillPropertyMap = WriteOffBillWriteBackHelper.getFinBillPropertyMap(entityNumber);
        // Resolves the name of the detail entry collection, such as entry or detailentry, from the
        // property map rather than hard-coding it.
        String finDetailEntryName = finBillPropertyMap.get("detailEntry");

        DynamicObjectCollection collection = finBill.getDynamicObjectCollection(finDetailEntryName);
        List<Long> entryIds = (List)collection.stream().map((entry) -> {
            return entry.getLong("id");
        }).collect(Collectors.toList());

        // 源头业务单是否相同
        boolean sameSourceBill = isSameSourceBill(finBill,targetEntityName);
        // Different sources: the fin entries are linked straight to targetBill's id.
        if (!sameSourceBill){
            Map<Long, Long> result = BOTPHelper.getSourceEntryIdsMap(entityNumber, finDetailEntryName,
                    entryIds.toArray(new Long[0]), targetBill.getLong("id"));
            // Inverts the returned map so that its values become keys. If two fin entries yield
            // the same value, the later one in iteration order overwrites the earlier.
            Map<Long, Long> sourceEntryIdsToFinBillMap = new HashMap<>(16);
            result.keySet().forEach(key -> {
                Long l = sourceEntryIdsToFinBillMap.put(result.get(key), key);
            });
            return sourceEntryIdsToFinBillMap;
        }

        // 同源头
        // 业务单据分录
        DynamicObjectCollection busCollection = targetBill.getDynamicObjectCollection("entry");
        // Here the link target is the business bill's own sourcebillid, the shared upstream bill,
        // rather than the business bill itself.
        long targetBillId = targetBill.getLong("sourcebillid");
        Map<Long, Long> busBillToSourceEntryIdsMap = BOTPHelper.getSourceEntryIdsMap(targetEntityName,"entry",
                busCollection.stream().map(entry->entry.getLong("id")).toArray(Long[]::new), targetBillId);

        // 反转键值
        Map<Long, Long> sourceEntryIdsToBusBillMap = new HashMap<>(16);
        // Inverts bus-entry to source-entry into source-entry to bus-entry for the join below. For
        // example, {B1→S1, B2→S2} becomes {S1→B1, S2→B2}.
        busBillToSourceEntryIdsMap.keySet().forEach(key -> {
            Long l = sourceEntryIdsToBusBillMap.put(busBillToSourceEntryIdsMap.get(key), key);
        });

        // 财务单据分录ID与源头业务单据的分录ID的映射
        Map<Long, Long> finBillToSourceEntryIdsMap = BOTPHelper.getSourceEntryIdsMap(entityNumber, finDetailEntryName
                ,entryIds.toArray(new Long[0]), targetBillId);
        // 保存业务单据分录ID与财务单据分录ID的映射
        Map<Long, Long> result = new HashMap<>(16);

        // Joins on the shared source entry. With fin links {F1→S2} and the inverted map above, S2
        // resolves to B2 and the result gets B2→F1. Fin entries whose source entry has no business
        // entry are dropped.
        finBillToSourceEntryIdsMap.keySet().forEach(key -> {
            // Unboxes the linked source entry id into a long before boxing it again for the
            // lookup.
            long sourceBillId = finBillToSourceEntryIdsMap.get(key);
            Long busBillEntryId = sourceEntryIdsToBusBillMap.get(sourceBillId);
            if (busBillEntryId != null) {
                result.put(busBillEntryId, key);
            }
        });

        return result;
    }

    /**
     * 返回核销单据分录ID与源头业务单据分录ID的映射关系
     * <p>
     * 情况一：反冲业务单为同一源头
     * 1.取反冲单据分录的业务单分录ID与业务单分录的ID关系
     * 2.取反冲单据分录的业务单分录ID与核销分录ID的关系
     * 3.取核销分录ID与业务单据分录ID的关系
     * <p>
     * 情况二：反冲业务单为非同一源单据，核销单据分录与业务单上的分录为一一对应关系
     *
     * @param writeOffBill 核销单据
     * @param srcBusBill   源头业务单据
     */
    public static Map<Long, Long> getWriteOffEntryIdToSrcBusEntryIdMap(DynamicObject writeOffBill, DynamicObject srcBusBill, boolean isArBillNumber) {
        // True when the write-off bill has no nearest upstream business bill of the chosen type.
        boolean sameSourceBill = isSameSourceBill(writeOffBill, isArBillNumber);
        // 保存核销单据分录ID与源头业务单分录ID的映射
        String writeOffBillEntityName = isArBillNumber ? "ar_finarbill" : "ap_finapbill";
        String busBillEntityName = isArBillNumber ? "ar_busbill" : "ap_busbill";

        Map<String, String> finBillPropertyMap = WriteOffBillWriteBackHelper.getFinBillPropertyMap(writeOffBillEntityName);
        Map<Long, Long> result = new HashMap<>(16);
        // Returns the link map as-is, keyed by write-off entry id, so the core-bill fallback at
        // the end is not reached on this path.
        if (!sameSourceBill) {
            long srcBusBillId = srcBusBill.getLong("id");
            // 源单不同，取到核销单据与业务单据的关系映射（通过ID获取）
            return BOTPHelper.getSourceEntryIdsMap(writeOffBillEntityName, finBillPropertyMap.get("detailEntry"),
                    writeOffBill.getDynamicObjectCollection(finBillPropertyMap.get("detailEntry")).stream()
                            .map((entry) -> entry.getLong("id")).toArray(Long[]::new), srcBusBillId);

        } else {
            // The source bill type stored on the business bill names the upstream entity through
            // which both bills are linked.
            String srcBillEntityName = srcBusBill.getString("sourcebilltype");
            //1.获取当前仍需核销业务单与源头的关系
            Map<Long, Long> srcBusEntryIdToSourceEntryIdsMap = getBillEntryIdToSrcBillEntryIdMap(busBillEntityName,
                    "entry",
                    srcBusBill.getDynamicObjectCollection("entry").stream().map((entry) -> entry.getLong("id")).toArray(Long[]::new), srcBillEntityName);
            //2.取到核销单据与源头的关系
            Map<Long, Long> writeOffEntryIdToSourceEntryIdsMap = getBillEntryIdToSrcBillEntryIdMap(writeOffBillEntityName, finBillPropertyMap.get("detailEntry"),
                    writeOffBill.getDynamicObjectCollection(finBillPropertyMap.get("detailEntry")).stream()
                            .map((entry) -> entry.getLong("id")).toArray(Long[]::new), srcBillEntityName);
            // Reverses the business-entry links so that write-off entries can find business
            // entries by shared source entry. Business entries sharing one source entry collapse
            // to the last one put.
            Map<Long, Long> sourceEntryIdsToSrcBusEntryIdMap = new HashMap<Long, Long>(16);
            srcBusEntryIdToSourceEntryIdsMap.keySet().forEach(key -> {
                Long l = sourceEntryIdsToSrcBusEntryIdMap.put(srcBusEntryIdToSourceEntryIdsMap.get(key), key);
            });

            writeOffEntryIdToSourceEntryIdsMap.keySet().forEach(key -> {
                // A write-off entry with no matching business entry is left out of the result, not
                // mapped to null.
                Object srcEntryId = writeOffEntryIdToSourceEntryIdsMap.get(key);
                Object srcBusEntryId = sourceEntryIdsToSrcBusEntryIdMap.get(srcEntryId);
                if (srcBusEntryId != null) {
                    result.put(key, (Long) srcBusEntryId);
                }
            });
        }
        // Only receivable bills fall back to core-bill matching, and only when the same-source
        // join found nothing. Payable business bills load no core-bill fields.
        if (isArBillNumber && result.size() == 0) {
                getWriteOffEntryIdToSrcBillEntryIdMap(writeOffBill, srcBusBill, finBillPropertyMap, result);
            }
        return result;
    }
    /**
     * 兼容应收单据生单模式为：一对一生单时，
     * 通过核心单据类型、单据编号、核心单据分录顺序来判断是否生成同一单据分录。
     * @param writeOffBill  核销单据
     * @param srcBusBill    源头业务单据
     * @param finBillPropertyMap    单据分录字段属性
     * @param result    分录对应关系Map
     */
    private static void getWriteOffEntryIdToSrcBillEntryIdMap(DynamicObject writeOffBill, DynamicObject srcBusBill,
                                                        Map<String, String> finBillPropertyMap, Map<Long, Long> result) {
    // 兼容生单是否为一对一生单，此处对应关系是基于核心单据类型、单据编号、核心单据分录顺序来得到
        DynamicObjectCollection entryCol = writeOffBill.getDynamicObjectCollection(finBillPropertyMap.get("detailEntry"));
        // Compares every write-off entry with every business entry, so the cost grows with the
        // product of the two entry counts.
        for (DynamicObject entryInfo : entryCol) {
            String coreBillType = entryInfo.getString("e_corebilltype");
            String coreBillNo = entryInfo.getString("e_corebillno");
            int coreBillEntrySeq = entryInfo.getInt("e_corebillentryseq");

            DynamicObjectCollection srcBusEntryCol = srcBusBill.getDynamicObjectCollection("entry");
            for (DynamicObject srcBusEntryInfo : srcBusEntryCol){
                String s_coreBillType = srcBusEntryInfo.getString("e_corebilltype");
                String s_coreBillNo = srcBusEntryInfo.getString("e_corebillno");
                int s_coreBillEntrySeq = srcBusEntryInfo.getInt("e_corebillentryseq");
                // An entry matches only when core bill type, number and entry sequence are all
                // equal. If several business entries match one write-off entry, the last match in
                // the loop stays in the result.
                if (coreBillEntrySeq == s_coreBillEntrySeq && coreBillType.equals(s_coreBillType) && coreBillNo.equals(s_coreBillNo)){
                    result.put(entryInfo.getLong("id"), srcBusEntryInfo.getLong("id"));
                }
            }
        }

    }

    /**
     * 返回单据分录和源头单据分录的对应关系
     *
     * @param targetBillName      单据标识
     * @param targetBillEntryName 单据分录标识
     * @param entryIds            分录ID集合
     * @param sourceBillName      源头单据标识
     * @return 单据分录ID与源头单据分录ID的映射
     */
    private static Map<Long, Long> getBillEntryIdToSrcBillEntryIdMap(String targetBillName, String targetBillEntryName, Long[] entryIds, String sourceBillName) {
        // Each entry may link to a set of source rows, keyed by entry id.
        Map<Long, Set<Long>> relation = BOTPHelper.loadSourceRowIdsMap(targetBillName, targetBillEntryName, entryIds, sourceBillName);
        Map<Long, Long> result = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> entry : relation.entrySet()) {
            // Keeps just the first id the set's iterator yields, so an entry linked to several
            // source rows maps to only one of them.
            result.put(entry.getKey(), entry.getValue().iterator().next());
        }
        return result;
    }

    /**
     * 根据反写的财务单据源头单据是否相同
     *
     * @param finBill 反冲/差异处理单
     * @return true 单据相同 false 单据不相同
     */
    public static boolean isSameSourceBill(DynamicObject finBill, String targetEntityName) {
        // Looks up source bills of the target type through the link rules for this bill.
        List<DynamicObject> sourceBusBillList = getSourceBillByFinBill(finBill, targetEntityName);
        // Finding any source bill of that type counts as different sources. Only an empty lookup
        // returns true.
        if (EmptyUtils.isNotEmpty(sourceBusBillList)){
            return false;
        }
        return true;
    }
    /**
     * 根据核销单据是否存在上游业务单据判断源头单据是否相同
     *
     * @param writeOffFinBill 核销单据
     * @return true 单据相同 false 单据不相同
     */
    public static boolean isSameSourceBill(DynamicObject writeOffFinBill, boolean isArBillNumber) {
        String busBillEntityName = isArBillNumber ? "ar_busbill" : "ap_busbill";
        String entityNumber = writeOffFinBill.getDataEntityType().getName();
        // Asks only for the nearest upstream bills of the business type, not for bills further up
        // the chain.
        List<Long> billIds = BOTPHelper.loadNearUpBillIds(entityNumber, busBillEntityName, Long.valueOf(writeOffFinBill.getLong("id")));
        if (EmptyUtils.isEmpty(billIds)) {
            return true;
        }
        return false;
    }

    /**
     * 根据反冲/差异处理单返回相应的源头单据
     *
     * @param finBill              反冲/差异处理单
     * @param sourceBillEntityName 源头单据标识
     * @return 源头单据集合
     */
    public static List<DynamicObject> getSourceBillByFinBill(DynamicObject finBill, String sourceBillEntityName) {
        // 财务单据标识
        String entityNumber = finBill.getDataEntityType().getName();
        // 根据规则查找财务单据的源单据
        Set<Long> billIds = BOTPHelper.findSouBillIds(entityNumber, finBill.getLong("id"), sourceBillEntityName);
        // Returns before loading when no source bill id is found, so an empty link set costs no
        // query.
        if (EmptyUtils.isEmpty(billIds)) {
            return Collections.emptyList();
        }
        String selectFields = getSelectField(sourceBillEntityName);
        // Loads the found bills with the field list for that entity, or just id when the entity is
        // not in the table.
        DynamicObject[] busBillList = BusinessDataServiceHelper.load(sourceBillEntityName, selectFields, new QFilter("id", "in", billIds).toArray());
        return Arrays.asList(busBillList);
    }
}
