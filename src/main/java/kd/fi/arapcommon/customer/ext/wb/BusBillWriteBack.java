/*
 * Writes the still-open write-off amounts and quantities of adjustment business bills (ar_busbill
 * or ap_busbill) back to the upstream business bills they are linked to through BOTP. It works as
 * a write-back plug-in. beforeReadSourceBill picks AR or AP and adds the fields the later steps
 * read. On Draft and Save, beforeSaveSourceBill subtracts the adjustment entries' values from the
 * linked upstream entries; on Delete, afterSaveSourceBill adds them back. Each touched upstream
 * bill then gets its header totals re-summed, its write-off status recomputed and its modifier
 * stamped, and is updated. After each save event the bills' own writeoffbusiness flag and, where
 * the entity declares it, woffstatus are rebuilt from reloaded data, with the isAr field choosing
 * the entity key throughout.
 */
package kd.fi.arapcommon.customer.ext.wb;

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
import kd.bos.dataentity.metadata.IDataEntityProperty;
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
import kd.fi.arapcommon.util.EntityMetadataUtils;

/**
 * 业务单据反写
 */
public class BusBillWriteBack extends AbstractWriteBackPlugIn {

    /** 是否应收 **/
    private boolean isAr = false;

    /**
     * Runs first in the write-back cycle, so isAr is fixed here before any save step reads it, and
     * the added keys make the source bills arrive with the fields the later methods read.
     */
    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
        // Any other source type leaves isAr as it was, so a fresh instance falls back to
        // ap_busbill in every later step; nothing here sets it back to false.
        if ("ar_busbill".equals(e.getSrcMainType().getName())) {
            isAr = true;
        }

        List<String> lst = e.getFieldKeys();

        // Bill and entry ids are needed to follow BOTP links and to reload bills by id.
        lst.add("id");

        lst.add("unwoffamt");
        lst.add("unwofflocamt");

        lst.add("unwoffnotaxamt");
        lst.add("unwoffnotaxlocamt");

        lst.add("unwofftax");
        lst.add("unwofftaxlocal");

        // Entry-level remaining quantity, amounts and taxes, which the write-back subtracts from
        // or adds to upstream entries.
        lst.add("entry.id");
        lst.add("e_unwoffqty");
        lst.add("e_unwoffamt");
        lst.add("e_unwoffnotaxamt");
        lst.add("e_unwoffnotaxlocamt");
        lst.add("e_unwofftax");
        lst.add("e_unwofftaxlocal");

        lst.add("e_unwofflocamt");
        lst.add("isselfwoff");

        // isadjust decides whether a bill takes part in the upstream write-back at all.
        lst.add("isadjust");
        lst.add("writeoffbusiness");
    }

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);

        DynamicObject[] srcDataEntities = e.getSrcDataEntities();
        // Delete restores upstream values after the save (reverse false in executeWriteBack);
        // Draft and Save have already deducted them in beforeSaveSourceBill.
        if ("Delete".equals(getOpType())) {
            indirectSrcBusBillWriteBack(srcDataEntities);
        }
        // Runs for every operation type, so the bills' own flags always follow their saved
        // entries.
        updateBusWriteOff(srcDataEntities);
    }

    @Override
    public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
        super.beforeSaveSourceBill(e);

        // Only Draft and Save deduct before saving; every other type, Delete included, does
        // nothing here.
        if (!Arrays.asList(new String[]{"Draft", "Save"}).contains(getOpType())) {
            return;
        }

        DynamicObject[] srcDataEntities = e.getSrcDataEntities();
        indirectSrcBusBillWriteBack(srcDataEntities);
    }

    /**
     * Loads the adjustment bills, finds their upstream bills, applies the write-back and updates
     * each upstream list.
     */
    private void indirectSrcBusBillWriteBack(DynamicObject[] srcBills) {
        List<DynamicObject> woffSrcBills = listWoffSrcBills(srcBills);
        if (EmptyUtils.isEmpty(woffSrcBills)) {
            return;
        }

        Map<Long, List<DynamicObject>> srcBillIdToIndirectSrcBusBillList = listIndirectSrcBusBillEntity(woffSrcBills);
        String opType = getOpType();
        // Loaded once per call, so every upstream bill touched in this batch gets the same
        // modifier and modification time.
        final DynamicObject currentUser = BusinessDataServiceHelper.loadSingleFromCache(
                Long.valueOf(RequestContext.get().getCurrUserId()),
                "bos_user",
                "id, number, name"
        );
        final Date currentDate = new Date();
        for (DynamicObject woffSrcBill : woffSrcBills) {
            // An adjustment bill with no linked upstream bill, or whose upstream bills did not
            // load, is skipped.
            List<DynamicObject> indirectSrcBusBillList = srcBillIdToIndirectSrcBusBillList.get(woffSrcBill.getLong("id"));
            if (EmptyUtils.isEmpty(indirectSrcBusBillList)) {
                continue;
            }
            // Lists from listIndirectSrcBusBillEntity share objects, so an upstream bill linked
            // from two adjustment bills collects both write-backs on one object.
            executeWriteBack(woffSrcBill, indirectSrcBusBillList, opType, currentUser, currentDate);

            // Saved per adjustment bill, so a shared upstream bill is updated once per linked
            // adjustment bill, each time holding the running result.
            SaveServiceHelper.update(indirectSrcBusBillList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 反写核销业务单上的核销状态、核销业务
     * @param srcDataEntities 源业务单据
     */
    private void updateBusWriteOff(final DynamicObject[] srcDataEntities) {
        // Only bills of the matched business-bill entity are reloaded; other objects passed with
        // the event are ignored.
        String entityName = isAr ? "ar_busbill" : "ap_busbill";
        Set<Long> busBillIds = new HashSet<>(srcDataEntities.length);
        for (DynamicObject woffSrcBill : srcDataEntities) {
            if (!entityName.equals(woffSrcBill.getDataEntityType().getName())) {
                continue;
            }
            busBillIds.add(woffSrcBill.getLong("id"));
        }

        // The selector and the status step depend on the metadata, so woffstatus is loaded and set
        // only where the entity declares it.
        boolean hadWoffStatus = hadWoffStatus(entityName);
        String selector;
        if (hadWoffStatus) {
            selector = isAr
                ? "writeoffbusiness,isadjust,woffstatus,payproperty,entry.e_unwoffqty,entry.e_unwoffamt,entry.e_recamount,e_amount,e_quantity,e_unwoffnotaxamt"
                : "writeoffbusiness,isadjust,woffstatus,payproperty,entry.e_unwoffqty,entry.e_unwoffamt,entry.e_pricetaxtotal,e_amount,e_quantity,e_unwoffnotaxamt";
        } else {
            selector = isAr
                ? "writeoffbusiness,isadjust,payproperty,entry.e_unwoffqty,entry.e_unwoffamt,entry.e_recamount,e_amount,e_quantity,e_unwoffnotaxamt"
                : "writeoffbusiness,isadjust,payproperty,entry.e_unwoffqty,entry.e_unwoffamt,entry.e_pricetaxtotal,e_amount,e_quantity,e_unwoffnotaxamt";
        }
        // Fresh copies from the database, so the flags come from the values just saved rather than
        // from the event objects.
        DynamicObject[] woffSrcBills = BusinessDataServiceHelper.load(
                entityName,
                selector,
                new QFilter[] {
                        new QFilter("id", "in", busBillIds),
                });
        // 设置核销业务、核销状态
        for (DynamicObject woffSrcBill : woffSrcBills) {
            // unwoffQtyZero stays true when every entry's remaining quantity compares equal to
            // zero (0.00 counts) or when there are no entries.
            boolean unwoffQtyZero = true;
            boolean unwoff = true;

            DynamicObjectCollection entry = woffSrcBill.getDynamicObjectCollection("entry");
            for (DynamicObject detail : entry) {
                if (BigDecimal.ZERO.compareTo(detail.getBigDecimal("e_unwoffqty")) != 0) {
                    unwoffQtyZero = false;
                    break;
                }
            }

            // For example, an adjustment bill whose entries have remaining quantities 0 and 0 gets
            // true; a remaining 2 on either entry, or a non-adjustment bill, gets false.
            woffSrcBill.set(
                    "writeoffbusiness",
                    // 调整单 且 各分录未核销数量均为 0
                    woffSrcBill.getBoolean("isadjust") && unwoffQtyZero
            );

            if (hadWoffStatus) {
                // Same rules as headWoffStatusWrite: the first entry whose remaining value differs
                // from its full value ends the scan as partwoff, and no differing entry means
                // unwoff.
                if (!unwoffQtyZero) {
                    DynamicObject payproperty = woffSrcBill.getDynamicObject("payproperty");
                    boolean isBaseAmt = false;
                    if (payproperty != null) {
                        isBaseAmt = payproperty.getBoolean("isbasedonamt");
                    }

                    for (DynamicObject detail : entry) {
                        // Amount basis compares e_amount with e_unwoffnotaxamt: 500 against 500
                        // skips the entry, 500 against 200 stops the loop as partwoff.
                        if (isBaseAmt) {
                            if (detail.getBigDecimal("e_amount").compareTo(detail.getBigDecimal("e_unwoffnotaxamt")) == 0) {
                                // 分录金额等于未核销无税金额，表示该分录未核销
                                continue;
                            }
                            unwoff = false;
                        } else {
                            if (detail.getBigDecimal("e_quantity").compareTo(detail.getBigDecimal("e_unwoffqty")) == 0) {
                                continue;
                            }
                            unwoff = false;
                        }
                        break;
                    }

                    if (unwoff) {
                        woffSrcBill.set("woffstatus", "unwoff");
                    } else {
                        woffSrcBill.set("woffstatus", "partwoff");
                    }
                } else {
                    woffSrcBill.set("woffstatus", "woffed");
                }
            }
        }

        // Persists writeoffbusiness and, where loaded, woffstatus for all reloaded bills together.
        SaveServiceHelper.save(woffSrcBills);
    }

    /**
     * 查询需要反写的核销源单
     * @param srcBills 核销源单
     * @return List
     */
    private List<DynamicObject> listWoffSrcBills(DynamicObject[] srcBills) {
        // Keeps only adjustment bills of the matched entity, then reloads them by id with the
        // fields WriteBackBillQueryHelper gives, so the returned objects are not the event
        // objects.
        List<DynamicObject> result = new ArrayList<>(16);

        String entityName = isAr ? "ar_busbill" : "ap_busbill";
        for (DynamicObject srcBill : srcBills) {
            if (!entityName.equals(srcBill.getDataEntityType().getName())) {
                continue;
            }

            if (srcBill.getBoolean("isadjust")) {
                result.add(srcBill);
            }
        }

        DynamicObject[] dataResult = BusinessDataServiceHelper.load(
                entityName,
                WriteBackBillQueryHelper.getSelectField(entityName),
                new QFilter[] {
                        new QFilter("id", "in", result.stream().map(entity -> entity.getLong("id")).collect(Collectors.toList()))
                }
        );
        // A fixed-size list over the loaded array; an empty load gives an empty list, which the
        // caller treats as nothing to do.
        return Arrays.asList(dataResult);
    }

    /**
     * 对上游单据执行反写逻辑
     * @param targetBusBill 核销源单据 - 目标单据
     * @param indirectSrcBusBillList 源单据
     */
    private void executeWriteBack(DynamicObject targetBusBill,
                                  List<DynamicObject> indirectSrcBusBillList,
                                  String opType,
                                  final DynamicObject currentUser,
                                  final Date currentDate
    ) {
        // reverse true deducts (Draft, Save); only Delete gives false and adds the values back.
        boolean reverse = !"Delete".equals(opType);
        // Entries are written first because headAmtSummarize sums the entry values and
        // headWoffStatusWrite reads the entry quantities that this step leaves.
        for (DynamicObject indirectSrcBusBill : indirectSrcBusBillList) {
            executeEntryWriteBack(targetBusBill, indirectSrcBusBill, reverse);
            headAmtSummarize(indirectSrcBusBill);
            headWoffStatusWrite(indirectSrcBusBill);

            // 修改人
            indirectSrcBusBill.set("modifier", currentUser);
            // 修改日期
            indirectSrcBusBill.set("modifytime", currentDate);
        }
    }

    /**
     * 核销状态填充
     * @param indirectSrcBusBill 源单据
     */
    private void headWoffStatusWrite(DynamicObject indirectSrcBusBill) {
        String busEntityKey = isAr ? "ar_busbill" : "ap_busbill";
        // Metadata is checked per upstream bill; without a woffstatus field the status is left
        // untouched.
        boolean hadWoffStatus = hadWoffStatus(busEntityKey);
        if (!hadWoffStatus) {
            return;
        }

        boolean unwoffQtyZero = true;
        boolean unwoff = true;

        // Uses the upstream bill's own payproperty, while executeEntryWriteBack uses the
        // adjustment bill's.
        DynamicObject payproperty = indirectSrcBusBill.getDynamicObject("payproperty");
        boolean isBaseAmt = false;
        if (payproperty != null) {
            isBaseAmt = payproperty.getBoolean("isbasedonamt");
        }

        DynamicObjectCollection entrys = indirectSrcBusBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            if (BigDecimal.ZERO.compareTo(entry.getBigDecimal("e_unwoffqty")) != 0) {
                unwoffQtyZero = false;
                break;
            }
        }
        // No entries, or all remaining quantities zero, means fully written off.
        if (unwoffQtyZero) {
            indirectSrcBusBill.set("woffstatus", "woffed");
            return;
        }

        // Quantity example: entries (10 of 10 open) and (5 with 3 open); the first is skipped, the
        // second sets unwoff false and ends the loop, giving partwoff.
        for (DynamicObject entry : entrys) {
            if (isBaseAmt) {
                if (entry.getBigDecimal("e_amount").compareTo(entry.getBigDecimal("e_unwoffnotaxamt")) == 0) {
                    continue;
                }
                unwoff = false;
            } else {
                if (entry.getBigDecimal("e_quantity").compareTo(entry.getBigDecimal("e_unwoffqty")) == 0) {
                    continue;
                }
                unwoff = false;
            }
            break;
        }

        if (unwoff) {
            indirectSrcBusBill.set("woffstatus", "unwoff");
        } else {
            indirectSrcBusBill.set("woffstatus", "partwoff");
        }
    }

    /**
     * 单据头部金额汇总
     * @param indirectSrcBusBill 源单据
     */
    private void headAmtSummarize(DynamicObject indirectSrcBusBill) {
        // Header totals are rebuilt from scratch, so they always equal the entry sums, whatever
        // the header held before.
        BigDecimal headUnWoffAmt = BigDecimal.ZERO;
        BigDecimal headUnWoffLocalAmt = BigDecimal.ZERO;

        BigDecimal headUnWoffNoTaxAmt = BigDecimal.ZERO;
        BigDecimal headUnWoffNoTaxAmtLocal = BigDecimal.ZERO;

        BigDecimal headUnWoffTax = BigDecimal.ZERO;
        BigDecimal headUnWoffTaxLocal = BigDecimal.ZERO;

        DynamicObjectCollection entry = indirectSrcBusBill.getDynamicObjectCollection("entry");
        // 单据头未核销金额(原币)   = sum(源单分录未核销金额(原币))
        // 单据头未核销金额(本位币) = sum(源单分录未核销金额(本位币))
        for (DynamicObject indirectSrcEntry : entry) {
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
     * 逐行完成反写
     * @param targetBusBill 核销源单据 - 目标单据
     * @param indirectSrcBusBill 源单据
     */
    private void executeEntryWriteBack(DynamicObject targetBusBill, DynamicObject indirectSrcBusBill, boolean reverse) {
        // Entries are always matched under the AR or AP key chosen by isAr, for both the
        // adjustment bill and the upstream bill.
        String busEntityKey = isAr ? "ar_busbill" : "ap_busbill";

        DynamicObjectCollection detailEntryCollection = targetBusBill.getDynamicObjectCollection("entry");

        // Maps each adjustment entry id to its linked entry inside this one upstream bill, so
        // entries linked to other upstream bills find nothing here.
        Map<Long, Long> entryIdToSourceEntryIdMap = BOTPHelper.getSourceEntryIdsMap(
                busEntityKey,
                "entry",
                detailEntryCollection.stream().map(entry -> entry.getLong("id")).toArray(Long[]::new),
                indirectSrcBusBill.getLong("id")
        );

        // 源单据分录id | 源单据分录
        Map<Long, DynamicObject> indirectSrcEntryIdMap = indirectSrcBusBill.getDynamicObjectCollection("entry").stream()
                .collect(Collectors.toMap(
                        entry -> entry.getLong("id"),
                        Function.identity()
                ));

        // The adjustment bill's payment property decides amount or quantity basis for every
        // matched entry.
        DynamicObject payProperty = targetBusBill.getDynamicObject("payproperty");
        for (DynamicObject targetEntry : targetBusBill.getDynamicObjectCollection("entry")) {
            // An adjustment entry without a mapped entry of this upstream bill yields null and
            // finds no source entry below.
            Long indirectSrcEntryId = entryIdToSourceEntryIdMap.get(targetEntry.getLong("id"));
            DynamicObject indirectSrcEntry = indirectSrcEntryIdMap.get(indirectSrcEntryId);
            if (EmptyUtils.isEmpty(indirectSrcEntry)) {
                continue;
            }

            // 未核销金额（原币）
            propertyWriteBack(targetEntry, indirectSrcEntry, "e_unwoffamt", reverse);
            // 未核销金额（本位币）
            propertyWriteBack(targetEntry, indirectSrcEntry, "e_unwofflocamt", reverse);
            // 未核销无税金额（原币）
            propertyWriteBack(targetEntry, indirectSrcEntry, "e_unwoffnotaxamt", reverse);
            // 未核销无税金额（本位币）
            propertyWriteBack(targetEntry, indirectSrcEntry, "e_unwoffnotaxlocamt", reverse);
            // 未核销税额（原币）
            propertyWriteBack(targetEntry, indirectSrcEntry, "e_unwofftax", reverse);
            // 未核销税额（本位币）
            propertyWriteBack(targetEntry, indirectSrcEntry, "e_unwofftaxlocal", reverse);

            // 未核销数量
            setUnWoffQty(reverse, payProperty, targetEntry, indirectSrcEntry);

            // 设置核销开关
            setWoffSwitch(indirectSrcEntry, reverse);
        }
    }

    /**
     * 设置未核销数量
     * @param reverse true-反写 false-还原
     * @param payProperty 收付属性
     * @param targetEntry 核销源单分录
     * @param indirectSrcEntry 上游单据分录
     */
    private void setUnWoffQty(boolean reverse, DynamicObject payProperty, DynamicObject targetEntry, DynamicObject indirectSrcEntry) {
        // Full upstream quantity, used as the remaining quantity by both amount-basis cases below.
        BigDecimal quantity = indirectSrcEntry.getBigDecimal("e_quantity");

        boolean baseOnAmt = false;
        if (payProperty != null) {
            baseOnAmt = payProperty.getBoolean("isbasedonamt");
        }
        boolean present = targetEntry.getBoolean("e_ispresent");
        // Amount basis, not present: the quantity follows the e_unwoffamt already written back
        // above, so this must run after that propertyWriteBack; an empty remaining amount gives
        // zero, otherwise the full quantity.
        if (!present && baseOnAmt) {
            indirectSrcEntry.set(
                    "e_unwoffqty",
                    EmptyUtils.isEmpty(indirectSrcEntry.getBigDecimal("e_unwoffamt"))
                            ? BigDecimal.ZERO
                            : quantity
            );
        }

        // Amount basis, present: a deduction sets the full quantity, a restore sets zero.
        if (present && baseOnAmt) {
            indirectSrcEntry.set(
                    "e_unwoffqty",
                    reverse ? quantity : BigDecimal.ZERO
            );
        }

        // Quantity basis: the remaining quantity is shifted like the amounts, e.g. 10 open minus 4
        // gives 6.
        if (!baseOnAmt) {
            propertyWriteBack(targetEntry, indirectSrcEntry, "e_unwoffqty", reverse);
        }
    }

    /**
     * 设置核销开关
     * 反写时置为否,还原时由未核销金额或数量决定
     * @param targetEntry 分录
     * @param reverse true-反写 false-还原
     */
    private void setWoffSwitch(DynamicObject targetEntry, boolean reverse) {
        // Deduction always clears the flag; it receives the upstream entry, not the adjustment
        // entry.
        if (reverse) {
            targetEntry.set("e_iswriteoff", false);
            return;
        }

        boolean present = targetEntry.getBoolean("e_ispresent");
        BigDecimal unWoffAmt = targetEntry.getBigDecimal("e_unwofflocamt");
        BigDecimal unWoffQty = targetEntry.getBigDecimal("e_unwoffqty");
        Boolean writeOff = false;
        // Restore example: not present with remaining local amount 0 gives true; present with
        // remaining quantity 0 gives true; any other case gives false.
        if (!present && BigDecimal.ZERO.compareTo(unWoffAmt) == 0) {
            writeOff = true;
        }

        if (present && BigDecimal.ZERO.compareTo(unWoffQty) == 0) {
            writeOff = true;
        }
        targetEntry.set("e_iswriteoff", writeOff);
    }

    /**
     * 反写逻辑
     * 反写时从源头单据分录上扣减单据详情(核销源单)分录上的值,还原时加回
     * @param target 单据详情(核销源单)
     * @param source 源头单据
     */
    private void propertyWriteBack(DynamicObject target, DynamicObject source, String propertyName, boolean reverse) {
        BigDecimal sourceAmt = source.getBigDecimal(propertyName);
        BigDecimal targetAmt = target.getBigDecimal(propertyName);

        // Only the upstream value changes: upstream 100 and adjustment 30 give 70 when reverse and
        // 130 on restore.
        BigDecimal result = sourceAmt.add(targetAmt);
        if (reverse) {
            result = sourceAmt.subtract(targetAmt);
        }
        source.set(propertyName, result);
    }

    /**
     * 查询核销源单对应的上游业务单据
     * @param srcBusBillList 核销源单
     * @return key-核销源单id value-上游业务单据
     */
    private Map<Long, List<DynamicObject>> listIndirectSrcBusBillEntity(List<DynamicObject> srcBusBillList) {
        String busEntityKey = isAr ? "ar_busbill" : "ap_busbill";

        // Ids from all adjustment bills and entries are gathered so a single BOTP lookup serves
        // the whole batch.
        Set<Long> billIds = new HashSet<>(srcBusBillList.size());
        Set<Long> billEntryIds = new HashSet<>(srcBusBillList.size());
        for (DynamicObject srcBusBill : srcBusBillList) {
            billIds.add(srcBusBill.getLong("id"));
            DynamicObjectCollection entryColl = srcBusBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryColl) {
                billEntryIds.add(entry.getLong("id"));
            }
        }

        // key-核销源单id value-上游单据id
        Map<Long, List<Long>> busSrcBillIds = BOTPHelper.loadNearUpBillIds(
                busEntityKey,
                "entry",
                billIds.toArray(new Long[0]),
                billEntryIds.toArray(new Long[0]),
                busEntityKey
        );
        // No links means nothing to write back; the caller then skips every bill.
        if (EmptyUtils.isEmpty(busSrcBillIds)) {
            return Collections.emptyMap();
        }

        Set<Long> indirectSrcBusBillIds = new HashSet<>(16);
        busSrcBillIds.values().forEach(indirectSrcBusBillIds::addAll);
        // The selector depends only on isAr and entity metadata, so the first bill stands for all
        // of them.
        String selector = getWriteBackField(srcBusBillList.get(0), isAr);
        // One load for every upstream id, so a bill linked from several adjustment bills becomes
        // one shared object.
        DynamicObject[] indirectSrcBillList = BusinessDataServiceHelper.load(
                busEntityKey,
                selector,
                new QFilter("id", "in", indirectSrcBusBillIds).toArray()
        );
        Map<Long, DynamicObject> indirectSrcBillMap = Arrays.stream(indirectSrcBillList)
                .collect(Collectors.toMap(
                        entity -> entity.getLong("id"),
                        Function.identity()
                ));

        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        for (Map.Entry<Long, List<Long>> entry : busSrcBillIds.entrySet()) {
            // Duplicate upstream ids under one adjustment bill collapse; list order follows the
            // HashSet, not the link order.
            Set<Long> value = new HashSet<>(entry.getValue());
            List<DynamicObject> resultValues = new ArrayList<>(16);

            for (Long id : value) {
                DynamicObject resultValue = indirectSrcBillMap.get(id);
                // Ids whose bill did not load are dropped, so a list can end up empty, which the
                // caller skips.
                if (EmptyUtils.isEmpty(resultValue)) {
                    continue;
                }
                resultValues.add(resultValue);
            }
            result.put(entry.getKey(), resultValues);
        }

        return result;
    }

    private String getWriteBackField(DynamicObject bill, boolean isAr) {
        String entityName = isAr ? "ar_busbill" : "ap_busbill";
        // Four variants: AR reads e_recamount and e_reclocalamt, AP e_pricetaxtotal and
        // e_pricetaxtotalbase, and woffstatus appears only where the entity declares it; any field
        // the write-back reads or sets on upstream bills must be in all four.
        if (hadWoffStatus(entityName)) {
            if (isAr) {
                return "id,billno,sourcebillid,writeoffbusiness,sourcebilltype,srcfinbillid,invoicedamt,uninvoicedamt,invoicedlocamt,uninvoicedlocamt,payproperty,unwoffamt,"
                        + "unwofflocamt,unwoffnotaxamt,unwoffnotaxlocamt,unwofftax,unwofftaxlocal,woffstatus,modifier,modifytime,entry.id,entry.e_recamount,entry.e_reclocalamt,entry.e_invoicedqty,entry.e_invoicedamt,entry.e_invoicedlocamt,"
                        + "entry.e_quantity,entry.e_invoicedqty,entry.e_uninvoicedamt,entry.e_uninvoicedlocamt,entry.e_uninvoicedqty,entry.e_iswriteoff,entry.e_srcentryid,"
                        + "e_unwoffqty,e_unwoffamt,e_unwofflocamt,entry.e_unwoffnotaxamt,entry.e_unwoffnotaxlocamt,entry.e_unwofftax,entry.e_unwofftaxlocal,e_ispresent,"
                        + "mostsrcbusbillid,entry.e_mostsrcbusentryid,entry.e_mostsrcbusbillid,entry.e_invoicednotaxamt,entry.e_invnotaxlocalamt,entry.e_uninvnotaxamt,entry.e_uninvnotaxlocalamt,entry.e_amount,entry.e_localamt";
            }

            return "id,billno,sourcebillid,writeoffbusiness,sourcebilltype,srcfinbillid,invoicedamt,uninvoicedamt,invoicedlocamt,uninvoicedlocamt,payproperty,unwoffamt,"
                    + "unwofflocamt,unwoffnotaxamt,unwoffnotaxlocamt,unwofftax,unwofftaxlocal,woffstatus,modifier,modifytime,entry.id,entry.e_pricetaxtotal,entry.e_pricetaxtotalbase,entry.e_invoicedqty,entry.e_invoicedamt,entry.e_invoicedlocamt,"
                    + "entry.e_quantity,entry.e_invoicedqty,entry.e_uninvoicedamt,entry.e_uninvoicedlocamt,entry.e_uninvoicedqty,entry.e_iswriteoff,entry.e_srcentryid,"
                    + "e_unwoffqty,e_unwoffamt,e_unwofflocamt,entry.e_unwoffnotaxamt,entry.e_unwoffnotaxlocamt,entry.e_unwofftax,entry.e_unwofftaxlocal,e_ispresent,"
                    + "mostsrcbusbillid,entry.e_mostsrcbusentryid,entry.e_mostsrcbusbillid,entry.e_invoicednotaxamt,entry.e_invnotaxlocalamt,entry.e_uninvnotaxamt,entry.e_uninvnotaxlocalamt,entry.e_amount,entry.e_localamt";

        }

        if (isAr) {
            return "id,billno,sourcebillid,writeoffbusiness,sourcebilltype,srcfinbillid,invoicedamt,uninvoicedamt,invoicedlocamt,uninvoicedlocamt,payproperty,unwoffamt,"
                    + "unwofflocamt,unwoffnotaxamt,unwoffnotaxlocamt,unwofftax,unwofftaxlocal,modifier,modifytime,entry.id,entry.e_recamount,entry.e_reclocalamt,entry.e_invoicedqty,entry.e_invoicedamt,entry.e_invoicedlocamt,"
                    + "entry.e_quantity,entry.e_invoicedqty,entry.e_uninvoicedamt,entry.e_uninvoicedlocamt,entry.e_uninvoicedqty,entry.e_iswriteoff,entry.e_srcentryid,"
                    + "e_unwoffqty,e_unwoffamt,e_unwofflocamt,entry.e_unwoffnotaxamt,entry.e_unwoffnotaxlocamt,entry.e_unwofftax,entry.e_unwofftaxlocal,e_ispresent,"
                    + "mostsrcbusbillid,entry.e_mostsrcbusentryid,entry.e_mostsrcbusbillid,entry.e_invoicednotaxamt,entry.e_invnotaxlocalamt,entry.e_uninvnotaxamt,entry.e_uninvnotaxlocalamt,entry.e_amount,entry.e_localamt";
        }

        return "id,billno,sourcebillid,writeoffbusiness,sourcebilltype,srcfinbillid,invoicedamt,uninvoicedamt,invoicedlocamt,uninvoicedlocamt,payproperty,unwoffamt,"
                + "unwofflocamt,unwoffnotaxamt,unwoffnotaxlocamt,unwofftax,unwofftaxlocal,modifier,modifytime,entry.id,entry.e_pricetaxtotal,entry.e_pricetaxtotalbase,entry.e_invoicedqty,entry.e_invoicedamt,entry.e_invoicedlocamt,"
                + "entry.e_quantity,entry.e_invoicedqty,entry.e_uninvoicedamt,entry.e_uninvoicedlocamt,entry.e_uninvoicedqty,entry.e_iswriteoff,entry.e_srcentryid,"
                + "e_unwoffqty,e_unwoffamt,e_unwofflocamt,entry.e_unwoffnotaxamt,entry.e_unwoffnotaxlocamt,entry.e_unwofftax,entry.e_unwofftaxlocal,e_ispresent,"
                + "mostsrcbusbillid,entry.e_mostsrcbusentryid,entry.e_mostsrcbusbillid,entry.e_invoicednotaxamt,entry.e_invnotaxlocalamt,entry.e_uninvnotaxamt,entry.e_uninvnotaxlocalamt,entry.e_amount,entry.e_localamt";
    }

    /**
     * Linear scan of the entity's property names, repeated on every call; headWoffStatusWrite,
     * updateBusWriteOff and getWriteBackField all rely on it agreeing with itself.
     */
    public boolean hadWoffStatus(String entityName) {
        boolean hadWoffStatus = false;
        List<IDataEntityProperty> properties = EntityMetadataUtils.getProperties(entityName);
        for (IDataEntityProperty prop : properties) {
            if ("woffstatus".equals(prop.getName())) {
                hadWoffStatus = true;
                break;
            }
        }
        return hadWoffStatus;
    }
}
