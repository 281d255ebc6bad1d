/*
 * Keeps the unwritten-off amounts and quantities of business bills (ar_busbill or ap_busbill) in
 * step with adjusting business bills linked to them, as a BOTP write-back plugin.
 * beforeReadSourceBill picks the entity kind and widens the loaded fields. beforeSaveSourceBill
 * (Draft/Save) and afterSaveSourceBill (Delete) then take each adjusting source bill and find its
 * upstream business bills through the BOTP links. They move each linked entry's amounts and
 * quantity onto the upstream entry, sum the entries into the header and update those bills. After
 * every save the batch's business bills are reloaded so that writeoffbusiness can be recomputed.
 */
package kd.fi.arapcommon.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.WriteBackBillQueryHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class BusBillWriteBack extends AbstractWriteBackPlugIn {

    /**
     * Picks ar_busbill when true and ap_busbill otherwise in every later step. It is only set in
     * beforeReadSourceBill, so that event must run first for AR bills, and it is never reset on
     * this instance.
     */
    private boolean isAr = false;

    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
        if ("ar_busbill".equals(e.getSrcMainType().getName())) {
            isAr = true;
        }
        // These keys load the header and entry unwritten-off amounts, the ids and the
        // adjust/write-off flags on the source bills, so the save events can read them.
        List<String> lst = e.getFieldKeys();
        lst.add("id");
        lst.add("unwoffamt");
        lst.add("unwofflocamt");
        lst.add("unwoffnotaxamt");
        lst.add("unwoffnotaxlocamt");
        lst.add("unwofftax");
        lst.add("unwofftaxlocal");
        lst.add("entry.id");

        // 分录未核销字段
        lst.add("e_unwoffqty");
        lst.add("e_unwoffamt");
        lst.add("e_unwoffnotaxamt");
        lst.add("e_unwoffnotaxlocamt");
        lst.add("e_unwofftax");
        lst.add("e_unwofftaxlocal");
        lst.add("e_unwofflocamt");

        // 核销相关标识
        lst.add("isselfwoff");
        lst.add("isadjust");
        lst.add("writeoffbusiness");
    }

    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);
        DynamicObject[] srcDataEntities = e.getSrcDataEntities();
        // 删除时回写上层的来源单据
        if ("Delete".equals(getOpType())) {
            indirectSrcBusBillWriteBack(srcDataEntities);
        }
        // Runs for every operation, not only Delete, so the flag is recomputed after each
        // write-back save.
        updateBusWriteOff(srcDataEntities);
    }

    public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
        super.beforeSaveSourceBill(e);
        // Only Draft and Save reach the upstream write-back here; Delete is handled after the
        // save, where executeWriteBack adds the amounts back instead of subtracting them.
        if (!Arrays.asList("Draft", "Save").contains(getOpType())) {
            return;
        }
        // 保存时回写上层的来源单据
        indirectSrcBusBillWriteBack(e.getSrcDataEntities());
    }

    /**
     * Each adjusting bill's upstream bills are written and then updated in their own
     * SaveServiceHelper.update call before the next adjusting bill is processed.
     */
    private void indirectSrcBusBillWriteBack(DynamicObject[] srcBills) {
        // 1.获取交易调整的业务单据
        List<DynamicObject> woffSrcBills = listWoffSrcBills(srcBills);
        if (EmptyUtils.isEmpty(woffSrcBills)) {
            return;
        }
        // 2.根据调整单沿单链找到上游来源单据
        Map<Long, List<DynamicObject>> srcBillIdToIndirectSrcBusBillList = listIndirectSrcBusBillEntity(woffSrcBills);

        String opType = this.getOpType();
        DynamicObject currentUser = BusinessDataServiceHelper.loadSingleFromCache(
                RequestContext.get().getCurrUserId(), "bos_user", "id, number, name");
        // One timestamp is shared by every upstream bill touched in this call.
        Date currentDate = new Date();
        // 核销/反核销
        for (DynamicObject woffSrcBill : woffSrcBills) {
            // 3.按单据执行回写
            List<DynamicObject> indirectSrcBusBillList = srcBillIdToIndirectSrcBusBillList.get(woffSrcBill.getLong("id"));
            if (EmptyUtils.isEmpty(indirectSrcBusBillList)) {
                continue;
            }
            executeWriteBack(woffSrcBill, indirectSrcBusBillList, opType, currentUser, currentDate);
            // Upstream objects in the map are shared between adjusting bills that point to the
            // same upstream bill, so a second adjusting bill's changes land on top of the first
            // and that bill is updated again.
            SaveServiceHelper.update(indirectSrcBusBillList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Sets writeoffbusiness to true only when isadjust is set and each entry's e_unwoffqty is
     * zero; a bill with no entries counts as all zero. For example, entries of 0 and 2 give false,
     * while entries of 0 and 0 on an adjusting bill give true.
     */
    private void updateBusWriteOff(DynamicObject[] srcDataEntities) {
        List<DynamicObject> needUpdateBusBill = new ArrayList<>(64);
        String entityName = this.isAr ? "ar_busbill" : "ap_busbill";
        Set<Long> busBillIds = new HashSet<>(srcDataEntities.length);
        for (DynamicObject woffSrcBill : srcDataEntities) {
            if (entityName.equals(woffSrcBill.getDataEntityType().getName())) {
                busBillIds.add(woffSrcBill.getLong("id"));
            }
        }
        DynamicObject[] woffSrcBills = BusinessDataServiceHelper.load(entityName,
                    "writeoffbusiness,isadjust,entry.e_unwoffqty",
                    new QFilter[] { new QFilter("id", "in", busBillIds) });
        for (DynamicObject woffSrcBill : woffSrcBills) {
            // 业务核销 = 交易调整且分录未核销数量全为0
            boolean unwoffQtyZero = true;
            DynamicObjectCollection entry = woffSrcBill.getDynamicObjectCollection("entry");
            for (DynamicObject detail : entry) {
                if (BigDecimal.ZERO.compareTo(detail.getBigDecimal("e_unwoffqty")) != 0) {
                    unwoffQtyZero = false;
                    break;
                }
            }
            woffSrcBill.set("writeoffbusiness", woffSrcBill.getBoolean("isadjust") && unwoffQtyZero);
            needUpdateBusBill.add(woffSrcBill);
        }
        if (!needUpdateBusBill.isEmpty()) {
            SaveServiceHelper.save(needUpdateBusBill.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Keeps only the adjusting (isadjust) bills of the current entity kind and reloads them with
     * the fields from WriteBackBillQueryHelper.getSelectField, so later steps read full stored
     * entry data rather than the fields loaded for the write-back.
     */
    private List<DynamicObject> listWoffSrcBills(DynamicObject[] srcBills) {
        List<DynamicObject> result = new ArrayList<>(16);
        String entityName = this.isAr ? "ar_busbill" : "ap_busbill";
        for (DynamicObject srcBill : srcBills) {
            if (entityName.equals(srcBill.getDataEntityType().getName()) && srcBill.getBoolean("isadjust")) {
                result.add(srcBill);
            }
        }
        DynamicObject[] dataResult = BusinessDataServiceHelper.load(entityName,
                WriteBackBillQueryHelper.getSelectField(entityName),
                new QFilter[] { new QFilter("id", "in", result.stream().map(entity -> entity.getLong("id")).collect(Collectors.toList())) });
        return Arrays.asList(dataResult);
    }

    private void executeWriteBack(DynamicObject targetBusBill, List<DynamicObject> indirectSrcBusBillList, String opType, DynamicObject currentUser, Date currentDate) {
        // reverse is true for Draft/Save, which subtracts the adjustment's amounts from the
        // upstream entries and clears their write-off flag; Delete gives false, which adds the
        // amounts back and recomputes the flag.
        boolean reverse = !"Delete".equals(opType);
        for (DynamicObject indirectSrcBusBill : indirectSrcBusBillList) {
            // 业务单据单据体回写
            executeEntryWriteBack(targetBusBill, indirectSrcBusBill, reverse);
            // 业务单据单据头回写
            headAmtSummarize(indirectSrcBusBill);
            // 修改人/修改日期
            indirectSrcBusBill.set("modifier", currentUser);
            indirectSrcBusBill.set("modifytime", currentDate);
        }
    }

    /**
     * Rebuilds the six header totals as sums of the matching entry fields, so it must run after
     * the entry write-back; a bill with no entries gets zero totals. Example: entries with
     * e_unwoffamt 70 and 30 give unwoffamt 100.
     */
    private void headAmtSummarize(DynamicObject indirectSrcBusBill) {
        BigDecimal headUnWoffAmt = BigDecimal.ZERO;
        BigDecimal headUnWoffLocalAmt = BigDecimal.ZERO;
        BigDecimal headUnWoffNoTaxAmt = BigDecimal.ZERO;
        BigDecimal headUnWoffNoTaxAmtLocal = BigDecimal.ZERO;
        BigDecimal headUnWoffTax = BigDecimal.ZERO;
        BigDecimal headUnWoffTaxLocal = BigDecimal.ZERO;
        for (DynamicObject indirectSrcEntry : indirectSrcBusBill.getDynamicObjectCollection("entry")) {
            headUnWoffAmt = headUnWoffAmt.add(indirectSrcEntry.getBigDecimal("e_unwoffamt"));
            headUnWoffLocalAmt = headUnWoffLocalAmt.add(indirectSrcEntry.getBigDecimal("e_unwofflocamt"));
            headUnWoffNoTaxAmt = headUnWoffNoTaxAmt.add(indirectSrcEntry.getBigDecimal("e_unwoffnotaxamt"));
            headUnWoffNoTaxAmtLocal = headUnWoffNoTaxAmtLocal.add(indirectSrcEntry.getBigDecimal("e_unwoffnotaxlocamt"));
            headUnWoffTax = headUnWoffTax.add(indirectSrcEntry.getBigDecimal("e_unwofftax"));
            headUnWoffTaxLocal = headUnWoffTaxLocal.add(indirectSrcEntry.getBigDecimal("e_unwofftaxlocal"));
        }
        indirectSrcBusBill.set("unwoffamt", headUnWoffAmt);
        indirectSrcBusBill.set("unwofflocamt", headUnWoffLocalAmt);
        indirectSrcBusBill.set("unwoffnotaxamt", headUnWoffNoTaxAmt);
        indirectSrcBusBill.set("unwoffnotaxlocamt", headUnWoffNoTaxAmtLocal);
        indirectSrcBusBill.set("unwofftax", headUnWoffTax);
        indirectSrcBusBill.set("unwofftaxlocal", headUnWoffTaxLocal);
    }

    /**
     * Maps each entry of the adjusting bill to its linked entry on this one upstream bill through
     * BOTPHelper.getSourceEntryIdsMap, then writes the six amounts, the quantity and the write-off
     * flag onto that upstream entry.
     */
    private void executeEntryWriteBack(DynamicObject targetBusBill, DynamicObject indirectSrcBusBill, boolean reverse) {
        String busEntityKey = this.isAr ? "ar_busbill" : "ap_busbill";
        // 目标单据分录
        DynamicObjectCollection detailEntryCollection = targetBusBill.getDynamicObjectCollection("entry");
        // 目标单据分录关联原始来源单据分录
        Map<Long, Long> entryIdToSourceEntryIdMap = BOTPHelper.getSourceEntryIdsMap(
                busEntityKey,
                "entry",
                detailEntryCollection.stream().map(entry -> entry.getLong("id")).toArray(Long[]::new),
                indirectSrcBusBill.getLong("id")
        );
        // 来源单据分录ID与分录的映射
        Map<Long, DynamicObject> indirectSrcEntryIdMap = indirectSrcBusBill.getDynamicObjectCollection("entry")
                .stream().collect(Collectors.toMap(entry -> entry.getLong("id"), Function.identity()));
        // Read from the adjusting bill's header; setUnWoffQty uses it to decide whether the
        // quantity follows the amounts or is written back directly.
        DynamicObject payProperty = targetBusBill.getDynamicObject("payproperty");
        for (DynamicObject targetEntry : targetBusBill.getDynamicObjectCollection("entry")) {
            // A target entry without a mapped upstream entry finds no source entry and is skipped
            // below.
            Long indirectSrcEntryId = entryIdToSourceEntryIdMap.get(targetEntry.getLong("id"));
            DynamicObject indirectSrcEntry = indirectSrcEntryIdMap.get(indirectSrcEntryId);
            if (EmptyUtils.isEmpty(indirectSrcEntry)) {
                continue;
            }
            propertyWriteBack(targetEntry, indirectSrcEntry, "e_unwoffamt", reverse);
            propertyWriteBack(targetEntry, indirectSrcEntry, "e_unwofflocamt", reverse);
            propertyWriteBack(targetEntry, indirectSrcEntry, "e_unwoffnotaxamt", reverse);
            propertyWriteBack(targetEntry, indirectSrcEntry, "e_unwoffnotaxlocamt", reverse);
            propertyWriteBack(targetEntry, indirectSrcEntry, "e_unwofftax", reverse);
            propertyWriteBack(targetEntry, indirectSrcEntry, "e_unwofftaxlocal", reverse);
            // Runs after the amount write-back, so the amount-based branch reads the already
            // updated e_unwoffamt.
            setUnWoffQty(reverse, payProperty, targetEntry, indirectSrcEntry);
            // Runs after the quantity is set, because for gift entries the flag depends on
            // e_unwoffqty.
            setWoffSwitch(indirectSrcEntry, reverse);
        }
    }

    /**
     * With amount-based payment, a priced non-gift entry gets its full e_quantity when EmptyUtils
     * finds e_unwoffamt non-empty, and zero otherwise; gift or zero-price entries get the full
     * quantity on Draft/Save and zero on Delete. Example for a priced entry: e_quantity 10 and
     * e_unwoffamt 40 leave e_unwoffqty at 10.
     */
    private void setUnWoffQty(boolean reverse, DynamicObject payProperty,
                              DynamicObject targetEntry, DynamicObject indirectSrcEntry) {
        BigDecimal quantity = indirectSrcEntry.getBigDecimal("e_quantity");

        // 获取付款属性
        boolean baseOnAmt = false;
        // Without a payment property, the quantity-based branch is used.
        if (payProperty != null) {
            baseOnAmt = payProperty.getBoolean("isbasedonamt");
        }
        // 赠品
        boolean present = targetEntry.getBoolean("e_ispresent");

        // 单价
        BigDecimal unitprice = targetEntry.getBigDecimal("e_unitprice");

        if (baseOnAmt) {// 基于金额付款，赠品和单价为0的分录按整体数量处理
            if (!present && unitprice.compareTo(BigDecimal.ZERO) != 0) {
                indirectSrcEntry.set("e_unwoffqty", EmptyUtils.isEmpty(indirectSrcEntry.getBigDecimal("e_unwoffamt")) ?
                        BigDecimal.ZERO : quantity);
            } else {
                indirectSrcEntry.set("e_unwoffqty", reverse ? quantity : BigDecimal.ZERO);
            }
        } else {// 基于数量付款
            // 数量回写
            propertyWriteBack(targetEntry, indirectSrcEntry, "e_unwoffqty", reverse);
        }
    }

    /**
     * Despite the parameter name, it works on the upstream entry passed in. Draft/Save clear
     * e_iswriteoff. On Delete a non-gift entry is marked written off when e_unwofflocamt is zero,
     * a gift entry when e_unwoffqty is zero, and any other entry is unmarked.
     */
    private void setWoffSwitch(DynamicObject targetEntry, boolean reverse) {
        if (reverse) {
            targetEntry.set("e_iswriteoff", false);
            return;
        }
        boolean present = targetEntry.getBoolean("e_ispresent");
        BigDecimal unWoffAmt = targetEntry.getBigDecimal("e_unwofflocamt");
        BigDecimal unWoffQty = targetEntry.getBigDecimal("e_unwoffqty");
        Boolean writeOff = false;
        if (!present && BigDecimal.ZERO.compareTo(unWoffAmt) == 0) {
            writeOff = true;
        }
        if (present && BigDecimal.ZERO.compareTo(unWoffQty) == 0) {
            writeOff = true;
        }
        targetEntry.set("e_iswriteoff", writeOff);
    }

    /**
     * Changes only the source (upstream) value: source minus target when reverse is true, source
     * plus target otherwise. Example: source 100 and target 30 give 70 on Draft/Save and 130 on
     * Delete.
     */
    private void propertyWriteBack(DynamicObject target, DynamicObject source, String propertyName, boolean reverse) {
        BigDecimal sourceAmt = source.getBigDecimal(propertyName);
        BigDecimal targetAmt = target.getBigDecimal(propertyName);
        BigDecimal result = sourceAmt.add(targetAmt);
        if (reverse) {
            result = sourceAmt.subtract(targetAmt);
        }
        source.set(propertyName, result);
    }

    /**
     * Gathers the ids and entry ids of all adjusting bills and asks BOTPHelper.loadNearUpBillIds
     * for their nearest upstream bills of the same entity kind. It loads those bills in one query
     * and returns each key with its upstream bill objects; an empty link result gives an empty
     * map.
     */
    private Map<Long, List<DynamicObject>> listIndirectSrcBusBillEntity(List<DynamicObject> srcBusBillList) {
        String busEntityKey = this.isAr ? "ar_busbill" : "ap_busbill";
        // 1.沿单链确定上游单据ID
        Set<Long> billIds = new HashSet<>(8);
        Set<Long> billEntryIds = new HashSet<>(8);
        for (DynamicObject srcBusBill : srcBusBillList) {
            billIds.add(srcBusBill.getLong("id"));
            DynamicObjectCollection entryColl = srcBusBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                billEntryIds.add(entry.getLong("id"));
            }
        }
        Map<Long, List<Long>> busSrcBillIds =
                BOTPHelper.loadNearUpBillIds(busEntityKey, "entry", billIds.toArray(new Long[0]),
                        billEntryIds.toArray(new Long[0]), busEntityKey);
        if (EmptyUtils.isEmpty(busSrcBillIds)) {
            return Collections.emptyMap();
        }
        Set<Long> indirectSrcBusBillIds = new HashSet<>(16);
        // Merges the upstream ids across all keys, so each upstream bill is loaded once even when
        // several adjusting bills share it.
        busSrcBillIds.values().forEach(indirectSrcBusBillIds::addAll);

        // 2.批量加载上游单据数据
        DynamicObject[] indirectSrcBillList = BusinessDataServiceHelper.load(busEntityKey,
                WriteBackBillQueryHelper.getSelectField(busEntityKey),
                new QFilter("id", "in", indirectSrcBusBillIds).toArray());
        Map<Long, DynamicObject> indirectSrcBillMap = Arrays.stream(indirectSrcBillList)
                .collect(Collectors.toMap(entity -> entity.getLong("id"), Function.identity()));

        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> entry : busSrcBillIds.entrySet()) {
            // Drops duplicate upstream ids under one key, so a bill is not listed twice for the
            // same key.
            Set<Long> value = new HashSet<>(entry.getValue());
            List<DynamicObject> resultValues = new ArrayList<>(16);
            for (Long id : value) {
                DynamicObject resultValue = indirectSrcBillMap.get(id);
                // Skips ids the load did not return, which can leave an empty list; the caller
                // then skips that adjusting bill.
                if (EmptyUtils.isEmpty(resultValue)) {
                    continue;
                }
                resultValues.add(resultValue);
            }
            result.put(entry.getKey(), resultValues);
        }
        return result;
    }
}
