/*
 * Reverses the write-off records in ar_originalwfrecord that belong to a set of written-off source
 * bills, and later undoes that reversal. generateRedWfRecord works in a fixed order. It pushes
 * reversing (red) copies of the matching record entries through a conversion rule, flags the
 * originals as reversed and saves them. It then fills in and saves the red records, adjusts
 * invoiced, uninvoiced and issued figures and invoice numbers on the related ar_finarbill bills,
 * and finally hands the associated bills' amounts to a service registered through ECServiceHelper.
 * disposeUnVerify goes the other way: it registers a service over the red records it finds and
 * clears the reversed flag on the originals. The class keeps no mutable state; its fields are
 * constants only.
 */
package kd.fi.arapcommon.service.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;

/**
 * 销售原位回冲核销记录 反核销处理
 */
public class ArOriginalUnWriteOffService {

    /**
     * Used only to log an info line before and after the step that registers the associated-bill
     * service.
     */
    private static final Log logger = LogFactory.getLog(ArOriginalUnWriteOffService.class);

    /**
     * Entity key of the write-off record. It is passed as both the source and the target entity of
     * the push, so red records are the same entity type as the records they reverse.
     */
    private static final String AR_ORIGINAL_WFRECORD = "ar_originalwfrecord";

    /**
     * Conversion rule id handed to BOTPHelper.push4Result together with the selected record
     * entries.
     */
    private static final String RULEID = "1695728889583839232";

    /**
     * 金额核销
     */
    private static final Long HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE = 1678148494499522560L;
    /**
     * 数量核销
     */
    private static final Long HXLB_AR_ORIGINAL_VERIFY_QTY_CORE = 1678144407779420160L;

    /**
     * 生成销售原位回冲反核销红字记录
     * @param writeOffBills 满足条件的源单
     */
    public void generateRedWfRecord(List<DynamicObject> writeOffBills) {
        // 获取主核销单ID
        Map<Long, Date> srcBillIdAndDate = new HashMap<>(8);
        // The list keeps one id per input bill while the map keeps one date per id, so if two
        // bills share a sourcebillid the later bill's bookdate is the one used for createtime
        // below.
        List<Long> srcBillIds = new ArrayList<>(writeOffBills.size());
        for (DynamicObject writeOffBill : writeOffBills) {
            Long srcBillId = writeOffBill.getLong("sourcebillid");
            Date bookDate = writeOffBill.getDate("bookdate");
            srcBillIdAndDate.put(srcBillId, bookDate);
            srcBillIds.add(srcBillId);
        }
        // An empty input, or input with no written-off bills, ends here before any query is made.
        if (ObjectUtils.isEmpty(srcBillIds)) {
            return;
        }
        String nodeKey = AR_ORIGINAL_WFRECORD;
        // Selects records with an entry whose billid is one of the source bills; the per-entry
        // billid check below limits which entries are actually pushed.
        QFilter mainBillIdFilter = new QFilter("entry.billid", "in", srcBillIds);
        String selectProperties =
            "id,writeofftypeid,entry.id,entry.billid,entry.billentryid,entry.e_hadwrittenoff,entry.assbillid,"
                + "entry" + ".assbillentryid,entry.billtypeid,entry.assbillsourcetype";
        DynamicObject[] records =
            BusinessDataServiceHelper.load(nodeKey, selectProperties, new QFilter[] {mainBillIdFilter});
        if (ObjectUtils.isEmpty(records)) {
            return;
        }
        // Builds record id to entry ids, keeping only entries tied to a source bill; this map is
        // the push selection. Example: record 10 with entries 101 (billid 5) and 102 (billid 7)
        // and srcBillIds [5] gives {10: [101]}.
        Map<Long, List<Long>> srcIdAndEntryId = new HashMap<>(8);
        for (DynamicObject record : records) {
            Long id = record.getLong("id");
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                Long finBillId = entry.getLong("billid");
                if (srcBillIds.contains(finBillId)) {
                    List<Long> entryIdList = srcIdAndEntryId.get(id);
                    if (entryIdList == null) {
                        List<Long> newEntryIdList = new ArrayList<>(8);
                        newEntryIdList.add(entryId);
                        srcIdAndEntryId.put(id, newEntryIdList);
                    } else {
                        entryIdList.add(entryId);
                    }
                }
            }
        }
        // If no entry matched, nothing is pushed and no record is changed.
        if (srcIdAndEntryId.size() < 1) {
            return;
        }
        // The push returns the newly built red records. If it yields none, the method stops before
        // any flag is set, so the originals stay unmarked.
        List<DynamicObject> redRecords =
            BOTPHelper.push4Result(nodeKey, "entry", nodeKey, RULEID, srcIdAndEntryId);
        if (ObjectUtils.isEmpty(redRecords)) {
            return;
        }
        // Gathers the bill ids that really received a red entry, so only original entries with
        // those bill ids are marked as reversed.
        List<Long> redRecordSrcFinIds = new ArrayList<>(8);
        for (DynamicObject record : redRecords) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                redRecordSrcFinIds.add(entry.getLong("billid"));
            }
        }
        // 设置主核销记录对应分录已红冲标志
        for (DynamicObject record : records) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long finArBillId = entry.getLong("billid");
                if (redRecordSrcFinIds.contains(finArBillId)) {
                    entry.set("e_hadwrittenoff", Boolean.TRUE);
                }
            }
        }
        // The original records are saved with their flags before the red records themselves are
        // saved below.
        SaveServiceHelper.save(records);

        // Both sets are filled only from red records of the amount or quantity write-off type. If
        // either set ends up empty, the invoice and associated-bill steps at the end are skipped.
        Set<Long> redRecordsForFinArBillIds = new HashSet<>(8);
        Set<Long> redRecordsForOriginalBillIds = new HashSet<>(8);
        for (DynamicObject redRecord : redRecords) {
            DynamicObjectCollection redEntries = redRecord.getDynamicObjectCollection("entry");
            Long writeOffTypeId = redRecord.getLong("writeofftypeid.id");
            for (DynamicObject redEntry : redEntries) {
                Long billId = redEntry.getLong("billid");
                Long assBillId = redEntry.getLong("assbillid");
                // 针对数量核销和金额核销 在原位回冲分录中处理发票信息
                if (HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE.equals(writeOffTypeId)
                    || HXLB_AR_ORIGINAL_VERIFY_QTY_CORE.equals(writeOffTypeId)) {
                    redRecordsForFinArBillIds.add(billId);
                    redRecordsForOriginalBillIds.add(assBillId);
                }
                //处理源单类型id + 来源业务类型
                Long billEntryId = redEntry.getLong("billentryid");
                Long assBillEntryId = redEntry.getLong("assbillentryid");
                // The red record's createtime becomes the bookdate of the source bill of its
                // entry. With several entries, the last entry whose bill has a date decides it.
                Date date = srcBillIdAndDate.get(billId);
                if (date != null) {
                    redRecord.set("createtime", date);
                }
                // Copies billtypeid and assbillsourcetype from the original entry that matches
                // both billentryid and assbillentryid. Every loaded record is scanned for each red
                // entry, and if several entries match, the last one wins.
                for (DynamicObject record : records) {
                    DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entries) {
                        Long finArBillEntryId = entry.getLong("billentryid");
                        Long saloutEntryId = entry.getLong("assbillentryid");
                        if (billEntryId.equals(finArBillEntryId) && assBillEntryId.equals(saloutEntryId)) {
                            redEntry.set("billtypeid", entry.get("billtypeid"));
                            redEntry.set("assbillsourcetype", entry.get("assbillsourcetype"));
                        }
                    }
                }

                //处理核销方案信息加载 反向写回信息条目
                String mainwfinfoTag = "mainwfinfo_tag";
                String mainWfInfo_tag = redEntry.getString(mainwfinfoTag);
                String assWfInfo_tag = redEntry.getString("asswfinfo_tag");
                String mainInfoStr = null;
                String assInfoStr = null;

                // In backWriteDetailList each writeBackType of "1" becomes "0" and "0" becomes
                // "1". Both tests read the local copy, not the map, so a "1" turned into "0" is
                // not flipped back by the second test. Other values are left as they are. The main
                // tag is reserialized only when the list exists.
                if (StringUtils.isNotEmpty(mainWfInfo_tag)) {
                    Map<String, Object> mainInfoMap = SerializationUtils.fromJsonString(mainWfInfo_tag, Map.class);
                    Object backWriteDetailListTemp = mainInfoMap.get("backWriteDetailList");
                    if (backWriteDetailListTemp != null) {
                        List<Map<String, Object>> backWriteDetailList = (List<Map<String, Object>>) backWriteDetailListTemp;
                        for (Map<String, Object> infoMap : backWriteDetailList) {
                            Object writeBackTypeTemp = infoMap.get("writeBackType");
                            if (writeBackTypeTemp != null) {
                                String writeBackType = (String) writeBackTypeTemp;
                                if (StringUtils.isNotEmpty(writeBackType)) {
                                    if ("1".equals(writeBackType)) {
                                        infoMap.put("writeBackType", "0");
                                    }
                                    if ("0".equals(writeBackType)) {
                                        infoMap.put("writeBackType", "1");
                                    }
                                }
                            }
                        }
                        mainInfoStr = SerializationUtils.toJsonString(mainInfoMap);
                    }
                }

                // Unlike the main tag, the associated tag is reserialized whenever it is
                // non-empty, even when it has no backWriteDetailList.
                if (StringUtils.isNotEmpty(assWfInfo_tag)) {
                    Map<String, Object> assInfoMap = SerializationUtils.fromJsonString(assWfInfo_tag, Map.class);
                    Object backWriteDetailListTemp = assInfoMap.get("backWriteDetailList");
                    // 核销方案反写序列化
                    if (backWriteDetailListTemp != null) {
                        List<Map<String, Object>> backWriteDetailList = (List<Map<String, Object>>) backWriteDetailListTemp;
                        // 反写类型 "0" 与 "1" 互换
                        for (Map<String, Object> infoMap : backWriteDetailList) {
                            Object writeBackTypeTemp = infoMap.get("writeBackType");
                            if (writeBackTypeTemp != null) {
                                String writeBackType = (String) writeBackTypeTemp;
                                if (StringUtils.isNotEmpty(writeBackType)) {
                                    if ("1".equals(writeBackType)) {
                                        infoMap.put("writeBackType", "0");
                                    }
                                    if ("0".equals(writeBackType)) {
                                        infoMap.put("writeBackType", "1");
                                    }
                                }
                            }
                        }
                    }
                    assInfoStr = SerializationUtils.toJsonString(assInfoMap);
                }

                // Only a non-empty result overwrites a tag; otherwise the red entry keeps the tag
                // value that came from the push.
                if (StringUtils.isNotEmpty(mainInfoStr)) {
                    redEntry.set(mainwfinfoTag, mainInfoStr);
                }
                if (StringUtils.isNotEmpty(assInfoStr)) {
                    redEntry.set("asswfinfo_tag", assInfoStr);
                }
            }
        }
        // Persists the red records with their createtime, the copied type fields and the flipped
        // write-back tags.
        SaveServiceHelper.save(redRecords.toArray(new DynamicObject[0]));
        if (ObjectUtils.isEmpty(redRecordsForFinArBillIds) || ObjectUtils.isEmpty(redRecordsForOriginalBillIds)) {
            return;
        }
        // 处理收入侧 公共字段
        DynamicObject[] finArBills = BusinessDataServiceHelper.load("ar_finarbill",
            "id,"
                + "invoicecode,invoiceno,"
                + "invoicedamt,invoicedlocalamt,"
                + "uninvoicedamt,uninvoicedlocalamt,"
                + "issueinvrecamt,issueinvreclocalamt,"
                + "entry.id,"
                + "entry.e_invoicedqty,entry.e_uninvoicedqty,"
                + "entry.e_invoicedamt,entry.e_invoicedlocalamt,entry.e_uninvoicedamt,entry.e_uninvoicedlocalamt,"
                + "entry" + ".e_invoicecode,entry.e_invoiceno,"
                + "entry.e_issueinvqty,entry.e_issueinvamt,entry.e_issueinvlocalamt,entry.e_issueinvtax,"
                + "entry" + ".e_issueinvlocaltax,entry.e_issueinvrecamt,entry.e_issueinvreclocalamt,"
                + "entry.e_invoicecode,entry.e_invoiceno",
            new QFilter[] {new QFilter("id", "in", redRecordsForFinArBillIds)});
        // 处理收入侧 数量核销金额核销特殊字段
        disposeFinBill(finArBills, redRecords);
        logger.info("ArOriginalUnWriteOffService disposeOriginalService begin ");
        //处理原单
        disposeOriginalService(redRecordsForOriginalBillIds, redRecords);
        logger.info("ArOriginalUnWriteOffService disposeOriginalService end ");
    }

    /**
     * 处理收入侧 金额核销数量核销特殊字段
     */
    private void disposeFinBill(DynamicObject[] finArBills, List<DynamicObject> redRecords) {
        // Groups red entries by billentryid, the bill entry each one reverses. The type map keeps
        // the type of the last red record seen for each entry, so an entry reached by records of
        // both types uses a single type for all its red entries.
        Map<Long, List<DynamicObject>> entryIdRecordMap = new HashMap<>(redRecords.size());
        Map<Long, Long> entryIdVerifyTypeId = new HashMap<>(redRecords.size());
        for (DynamicObject redRecord : redRecords) {
            Long writeOffTypeId = redRecord.getLong("writeofftypeid.id");
            DynamicObjectCollection entrys = redRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                Long billentryid = entry.getLong("billentryid");
                List<DynamicObject> redRecordList = entryIdRecordMap.get(billentryid);
                if (ObjectUtils.isEmpty(redRecordList)) {
                    redRecordList = new ArrayList<>(entrys.size());
                    redRecordList.add(entry);
                } else {
                    redRecordList.add(entry);
                }
                entryIdRecordMap.put(billentryid, redRecordList);
                entryIdVerifyTypeId.put(billentryid, writeOffTypeId);
            }
        }
        for (DynamicObject finArBill : finArBills) {
            // Header totals start from the stored values, add up across every entry of the bill,
            // and are written once after the entry loop.
            BigDecimal headInvoicedamt = finArBill.getBigDecimal("invoicedamt");
            BigDecimal headInvoicedlocalamt = finArBill.getBigDecimal("invoicedlocalamt");
            BigDecimal headUnInvoicedamt = finArBill.getBigDecimal("uninvoicedamt");
            BigDecimal headUnInvoicedlocalamt = finArBill.getBigDecimal("uninvoicedlocalamt");
            BigDecimal headIssueinvrecamt = finArBill.getBigDecimal("issueinvrecamt");
            BigDecimal headIssueinvreclocalamt = finArBill.getBigDecimal("issueinvreclocalamt");
            DynamicObjectCollection finArEntries = finArBill.getDynamicObjectCollection("entry");
            for (DynamicObject finArEntry : finArEntries) {
                Long entryId = finArEntry.getLong("id");
                BigDecimal invoicedqty = finArEntry.getBigDecimal("e_invoicedqty");
                BigDecimal unInvoicedQty = finArEntry.getBigDecimal("e_uninvoicedqty");
                BigDecimal invoicedAmt = finArEntry.getBigDecimal("e_invoicedamt");
                BigDecimal invoiceLocalAmt = finArEntry.getBigDecimal("e_invoicedlocalamt");
                BigDecimal unInvoicedAmt = finArEntry.getBigDecimal("e_uninvoicedamt");
                BigDecimal unInvoicedLocalAmt = finArEntry.getBigDecimal("e_uninvoicedlocalamt");
                BigDecimal issueInvQty = finArEntry.getBigDecimal("e_issueinvqty");
                BigDecimal issueInvAmt = finArEntry.getBigDecimal("e_issueinvamt");
                BigDecimal issueInvLocalAmt = finArEntry.getBigDecimal("e_issueinvlocalamt");
                BigDecimal issueInvTax = finArEntry.getBigDecimal("e_issueinvtax");
                BigDecimal issueInvLocalTax = finArEntry.getBigDecimal("e_issueinvlocaltax");
                BigDecimal issueInvRecAmt = finArEntry.getBigDecimal("e_issueinvrecamt");
                BigDecimal issueInvRecLocalAmt = finArEntry.getBigDecimal("e_issueinvreclocalamt");
                String invoiceCode = finArEntry.getString("e_invoicecode");
                String invoiceNo = finArEntry.getString("e_invoiceno");
                // Splitting on ", " matches the separator String.join uses when writing back. An
                // empty stored value splits to one "" element, which the removals below drop.
                List<String> inNosList = new ArrayList<>(Arrays.asList(invoiceNo.split(", ")));
                List<String> inCodesList = new ArrayList<>(Arrays.asList(invoiceCode.split(", ")));
                List<DynamicObject> redRecordEntryList = entryIdRecordMap.get(entryId);
                // Entries with no red entries keep their values; the header is still rewritten
                // with the totals from the other entries.
                if (ObjectUtils.isEmpty(redRecordEntryList)) {
                    continue;
                }
                for (DynamicObject entry : redRecordEntryList) {
                    // 表头金额
                    headInvoicedamt = headInvoicedamt.add(entry.getBigDecimal("verifypricetax"));
                    headInvoicedlocalamt = headInvoicedlocalamt.add(entry.getBigDecimal("verifylocpricetax"));
                    headUnInvoicedamt = headUnInvoicedamt.subtract(entry.getBigDecimal("verifypricetax"));
                    headUnInvoicedlocalamt = headUnInvoicedlocalamt.subtract(entry.getBigDecimal("verifylocpricetax"));
                    headIssueinvrecamt = headIssueinvrecamt.add(entry.getBigDecimal("assverifypricetax"));
                    headIssueinvreclocalamt =
                        headIssueinvreclocalamt.add(entry.getBigDecimal("assverifylocpricetax"));
                    // 分录金额及数量
                    invoicedqty = invoicedqty.add(entry.getBigDecimal("verifyqty"));
                    unInvoicedQty = unInvoicedQty.subtract(entry.getBigDecimal("verifyqty"));
                    invoicedAmt = invoicedAmt.add(entry.getBigDecimal("verifypricetax"));
                    invoiceLocalAmt = invoiceLocalAmt.add(entry.getBigDecimal("verifylocpricetax"));
                    unInvoicedAmt = unInvoicedAmt.subtract(entry.getBigDecimal("verifypricetax"));
                    unInvoicedLocalAmt = unInvoicedLocalAmt.subtract(entry.getBigDecimal("verifylocpricetax"));
                    Long writeOffTypeId = entryIdVerifyTypeId.get(entryId);
                    // 开票数量按核销类别取值
                    if (HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE.equals(writeOffTypeId)) {
                        issueInvQty = issueInvQty.add(entry.getBigDecimal("verifyqty"));
                    } else if (HXLB_AR_ORIGINAL_VERIFY_QTY_CORE.equals(writeOffTypeId)) {
                        issueInvQty = issueInvQty.add(entry.getBigDecimal("assverifyqty"));
                    }
                    issueInvAmt = issueInvAmt.add(entry.getBigDecimal("assverifyamt"));
                    issueInvLocalAmt = issueInvLocalAmt.add(entry.getBigDecimal("assverifylocamt"));
                    issueInvTax = issueInvTax.add(entry.getBigDecimal("assverifytax"));
                    issueInvLocalTax = issueInvLocalTax.add(entry.getBigDecimal("assverifyloctax"));
                    issueInvRecAmt = issueInvRecAmt.add(entry.getBigDecimal("assverifypricetax"));
                    issueInvRecLocalAmt = issueInvRecLocalAmt.add(entry.getBigDecimal("assverifylocpricetax"));
                    // 已开发票号 已开发票代码
                    inCodesList.remove("");
                    inNosList.remove("");
                    String assinvoiceno = entry.getString("assinvoiceno");
                    String assinvoicecode = entry.getString("assinvoicecode");
                    // Walks backwards so that removing index i does not shift positions still to
                    // be visited. A code is removed only when the code at the same position
                    // matches, which keeps codes and numbers aligned by position. Example: numbers
                    // [A, B], codes [c1, c2], assinvoiceno B and assinvoicecode c2 leave [A] and
                    // [c1].
                    for (int i = inNosList.size() - 1; i >= 0; i--) {
                        if (!ObjectUtils.isEmpty(assinvoiceno) && assinvoiceno.equals(inNosList.get(i))) {
                            if (!ObjectUtils.isEmpty(assinvoicecode) && i < inCodesList.size()
                                && assinvoicecode.equals(inCodesList.get(i))) {
                                inCodesList.remove(i);
                            }
                            inNosList.remove(i);
                        }
                    }
                }
                // These values change only the loaded objects; they reach storage through the save
                // in doArHeadInvNoCode.
                finArEntry.set("e_invoicedqty", invoicedqty);
                finArEntry.set("e_uninvoicedqty", unInvoicedQty);
                finArEntry.set("e_invoicedamt", invoicedAmt);
                finArEntry.set("e_invoicedlocalamt", invoiceLocalAmt);
                finArEntry.set("e_uninvoicedamt", unInvoicedAmt);
                finArEntry.set("e_uninvoicedlocalamt", unInvoicedLocalAmt);
                finArEntry.set("e_issueinvqty", issueInvQty);
                finArEntry.set("e_issueinvamt", issueInvAmt);
                finArEntry.set("e_issueinvlocalamt", issueInvLocalAmt);
                finArEntry.set("e_issueinvtax", issueInvTax);
                finArEntry.set("e_issueinvlocaltax", issueInvLocalTax);
                finArEntry.set("e_issueinvrecamt", issueInvRecAmt);
                finArEntry.set("e_issueinvreclocalamt", issueInvRecLocalAmt);
                finArEntry.set("e_issueinvreclocalamt", issueInvRecLocalAmt);
                finArEntry.set("e_issueinvreclocalamt", issueInvRecLocalAmt);
                finArEntry.set("e_invoicecode", String.join(", ", inCodesList));
                finArEntry.set("e_invoiceno", String.join(", ", inNosList));
            }
            //更新表头 已开/未开金额
            finArBill.set("invoicedamt", headInvoicedamt);
            finArBill.set("invoicedlocalamt", headInvoicedlocalamt);
            finArBill.set("uninvoicedamt", headUnInvoicedamt);
            finArBill.set("uninvoicedlocalamt", headUnInvoicedlocalamt);
            finArBill.set("issueinvrecamt", headIssueinvrecamt);
            finArBill.set("issueinvreclocalamt", headIssueinvreclocalamt);
        }
        doArHeadInvNoCode(finArBills);
    }

    /**
     * Rebuilds each header's invoice code and number from the union of its entries' lists, then
     * saves the bills, which also persists everything disposeFinBill set. Because HashSet is used,
     * duplicates collapse, order follows hash iteration rather than entry order, and header codes
     * and numbers no longer correspond by position.
     */
    private void doArHeadInvNoCode(DynamicObject[] arBills) {
        for (DynamicObject arBill : arBills) {
            DynamicObjectCollection entrys = arBill.getDynamicObjectCollection("entry");
            Set<String> headNosSet = new HashSet<>(entrys.size());
            Set<String> headCodesSet = new HashSet<>(entrys.size());
            for (DynamicObject entry : entrys) {
                String invCode = entry.getString("e_invoicecode");
                String invNo = entry.getString("e_invoiceno");
                List<String> inNosList = new ArrayList<>(Arrays.asList(invNo.split(", ")));
                List<String> inCodesList = new ArrayList<>(Arrays.asList(invCode.split(", ")));
                inCodesList.remove("");
                inNosList.remove("");
                if (!ObjectUtils.isEmpty(inCodesList)) {
                    headCodesSet.addAll(inCodesList);
                }
                if (!ObjectUtils.isEmpty(inNosList)) {
                    headNosSet.addAll(inNosList);
                }
            }
            arBill.set("invoicecode", String.join(", ", headCodesSet));
            arBill.set("invoiceno", String.join(", ", headNosSet));
        }
        SaveServiceHelper.save(arBills);
    }

    /**
     * Groups red entries by assbillentryid. Each red entry adds one map holding its
     * assverifypricetax, assverifylocpricetax and assverifyqty under the keys verifypricetax,
     * verifylocpricetax and verifyqty. Example: two red entries on associated entry 9 give {9:
     * [map1, map2]}.
     */
    private void disposeOriginalService(Set<Long> idSet, List<DynamicObject> redRecords) {
        Map<Long, List<Map<String, BigDecimal>>> disposeMap = new HashMap<>(redRecords.size());
        for (DynamicObject redRecord : redRecords) {
            DynamicObjectCollection entrys = redRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                long entryId = entry.getLong("assbillentryid");
                // Both branches build the same map; they differ only in whether the list is new.
                List<Map<String, BigDecimal>> mapList = disposeMap.get(entryId);
                if (ObjectUtils.isEmpty(mapList)) {
                    mapList = new ArrayList<>(redRecords.size());
                    Map<String, BigDecimal> entryDisposeMap = new HashMap<>(redRecords.size());
                    BigDecimal verifypricetax = entry.getBigDecimal("assverifypricetax");
                    BigDecimal verifylocpricetax = entry.getBigDecimal("assverifylocpricetax");
                    BigDecimal verifyqty = entry.getBigDecimal("assverifyqty");
                    entryDisposeMap.put("verifypricetax", verifypricetax);
                    entryDisposeMap.put("verifylocpricetax", verifylocpricetax);
                    entryDisposeMap.put("verifyqty", verifyqty);
                    mapList.add(entryDisposeMap);
                } else {
                    Map<String, BigDecimal> entryDisposeMap = new HashMap<>(redRecords.size());
                    BigDecimal verifypricetax = entry.getBigDecimal("assverifypricetax");
                    BigDecimal verifylocpricetax = entry.getBigDecimal("assverifylocpricetax");
                    BigDecimal verifyqty = entry.getBigDecimal("assverifyqty");
                    entryDisposeMap.put("verifypricetax", verifypricetax);
                    entryDisposeMap.put("verifylocpricetax", verifylocpricetax);
                    entryDisposeMap.put("verifyqty", verifyqty);
                    mapList.add(entryDisposeMap);
                }
                disposeMap.put(entryId, mapList);
            }
        }
        // The parameters carry the grouped amounts, the associated bill ids, a red-record marker
        // and a fresh global id per call as uniquekey. The same ids are also passed as the
        // business id list when the service is registered.
        CommonParam commonParam = new CommonParam();
        commonParam.put("disposemap", disposeMap);
        commonParam.put("ids", idSet);
        commonParam.put("isredrecord", Boolean.TRUE);
        commonParam.put("uniquekey", DB.genGlobalLongId());
        //原单修改
        ECServiceHelper.beginAndRegisterWithBusInfo("ar_original_verify", "ar_original_verify_wboriginal", "fi", "ar",
            "ArOriginalWBOriginalECService", commonParam, "", new ArrayList<>(idSet));
    }

    /**
     * Only input bills whose iswrittenoff is true are used, and their sourcebillid values select
     * the records. Red records are found by the entry flag e_iswrittenoff, and the originals by
     * e_hadwrittenoff, the flag set in generateRedWfRecord.
     */
    public void disposeUnVerify(DynamicObject[] dataEntities) {
        List<DynamicObject> writeOffBillList = listWriteOffBill(dataEntities);
        // 获取主核销单ID
        List<Long> srcBillIds = new ArrayList<>(writeOffBillList.size());
        for (DynamicObject writeOffBill : writeOffBillList) {
            Long srcBillId = writeOffBill.getLong("sourcebillid");
            srcBillIds.add(srcBillId);
        }
        //1.处理红字记录
        String nodeKey = AR_ORIGINAL_WFRECORD;
        QFilter mainBillIdFilter = new QFilter("entry.billid", "in", srcBillIds);
        QFilter isRedFilter = new QFilter("entry.e_iswrittenoff", "=", Boolean.TRUE);
        // 已红冲的核销记录
        DynamicObject[] redRecords =
            BusinessDataServiceHelper.load(nodeKey, "id", new QFilter[] {mainBillIdFilter, isRedFilter});
        List<Object> recordIds =
            Arrays.stream(redRecords).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // With no red record found, the method returns before the flag reset below, so the
        // originals stay marked as reversed.
        if (recordIds.isEmpty()) {
            return;
        }
        // Registers the service with the red records' primary key values, both in its parameters
        // and as the business id list.
        CommonParam param = new CommonParam();
        param.put("ids", recordIds);
        //原核销记录反核销
        ECServiceHelper.beginAndRegisterWithBusInfo("ar_original_verify", "ar_original_unverifyimpl", "fi", "ar",
            "ArOriginalDisposeUnVerifyECService", param, "", new ArrayList<>(recordIds));
        //2.还原核销记录
        QFilter hadRedFilter = new QFilter("entry.e_hadwrittenoff", "=", Boolean.TRUE);
        // Loads the originals that carry the reversed flag; only entries whose billid is one of
        // the source bills are reset, and other entries in the same record keep their flag.
        DynamicObject[] records = BusinessDataServiceHelper.load(nodeKey, "id,entry.billid,entry.e_hadwrittenoff",
            new QFilter[] {mainBillIdFilter, hadRedFilter});
        for (DynamicObject record : records) {
            DynamicObjectCollection recordEntry = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : recordEntry) {
                if (srcBillIds.contains(entry.getLong("billid"))) {
                    entry.set("e_hadwrittenoff", Boolean.FALSE);
                }
            }
        }
        SaveServiceHelper.save(records);
    }

    /**
     * Returns the bills whose iswrittenoff is true, or an empty list when none are; it never
     * returns null.
     */
    private static List<DynamicObject> listWriteOffBill(DynamicObject[] billList) {
        List<DynamicObject> writeOffBillList = new ArrayList<>(16);
        for (DynamicObject bill : billList) {
            boolean writeOff = bill.getBoolean("iswrittenoff");
            if (writeOff) {
                writeOffBillList.add(bill);
            }
        }
        return writeOffBillList;
    }

}
