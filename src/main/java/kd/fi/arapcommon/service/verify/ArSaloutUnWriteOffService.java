/*
 * Reverses the sales-outbound write-off between receivable bills and sales outbound bills by
 * creating red records in ar_saloutwfrecord and passing the reversal on to the linked bills.
 * generateRedWfRecord is the main path. It selects the still-active record entries of the given
 * bills and pushes red records through a BOTP conversion. It then flags the source entries as
 * reversed, rewrites the red entries, and writes back outbound bills, ar_finarbill verify fields
 * and finally sales orders and contracts, each step consuming what the previous one produced.
 * disposeUnVerify is the opposite path: it hands red record ids to an EC service and clears the
 * reversed flag on the source entries.
 */
package kd.fi.arapcommon.service.verify;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;

/**
 * 销售出库单核销，弃核时，处理核销记录表和更新出库单和应收单核销单据体
 */
public class ArSaloutUnWriteOffService {

    private static final Log logger = LogFactory.getLog(ArSaloutUnWriteOffService.class);

    private static final String AR_SALOUT_WFRECORD = "ar_saloutwfrecord";
    private static final String RULEID = "1692181545080643584";

    /**
     * 核销类别ID
     */
    private static final Long HXLB_AR_SAL_CORE = 1679120508043735040L;

    public ArSaloutUnWriteOffService() {
    }

    /**
     * Expects write-off bills that expose org.id and sourcebillid; the sourcebillid values are
     * matched against entry.billid of the records. Returns early when there is no bill, no
     * qualifying entry, or the push yields no red record, so nothing is saved in those cases.
     * Order matters: source flags and red records are saved before any write-back, and the bills
     * returned by writeBackFinArBills feed writeBackOrderAndContract.
     */
    public void generateRedWfRecord(List<DynamicObject> writeOffBills) {
        List<Long> srcBillIds = new ArrayList(writeOffBills.size());
        List<Long> orgIds = new ArrayList(8);

        for(DynamicObject writeOffBill : writeOffBills) {
            // One org id per bill, duplicates included; the org filter limits the records to the
            // orgs of the input bills.
            orgIds.add(writeOffBill.getLong("org.id"));
            Long srcBillId = writeOffBill.getLong("sourcebillid");
            srcBillIds.add(srcBillId);
        }

        if (srcBillIds.size() < 1) {
            return;
        }

        QFilter mainBillIdFilter = new QFilter("entry.billid", "in", srcBillIds);
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        // Only entries not yet reversed (e_hadwrittenoff false) and not red themselves
        // (e_iswrittenoff false) qualify, so entries flagged by an earlier call are not pushed
        // again.
        QFilter hadWrittenOffFilter = new QFilter("entry.e_hadwrittenoff", "=", Boolean.FALSE);
        QFilter isWrittenOffFilter = new QFilter("entry.e_iswrittenoff", "=", Boolean.FALSE);
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_saloutwfrecord", "id,entry.id,entry.billid,entry.billentryid,entry.e_hadwrittenoff,entry.assbillid,entry.assbillentryid,entry.billtypeid,entry.assbilltypeid", new QFilter[]{mainBillIdFilter, orgFilter, hadWrittenOffFilter, isWrittenOffFilter});

        // Keyed by record id, not by source bill id, because the BOTP push below takes source
        // record ids with the entry ids to convert.
        Map<Long, List<Long>> srcIdAndEntryId = new HashMap(8);

        for(DynamicObject record : records) {
            Long id = record.getLong("id");
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");

            for(DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                Long finBillId = entry.getLong("billid");

                // Only entries whose billid is one of the input bills are pushed; other entries of
                // a loaded record are skipped.
                if (srcBillIds.contains(finBillId)) {
                    // First matching entry of a record creates its list, later ones append, so a
                    // record with three matching entries maps to three entry ids.
                    List<Long> entryIdList = srcIdAndEntryId.get(id);
                    if (entryIdList == null) {
                        List<Long> newEntryIdList = new ArrayList(8);
                        newEntryIdList.add(entryId);
                        srcIdAndEntryId.put(id, newEntryIdList);
                    } else {
                        entryIdList.add(entryId);
                    }
                }
            }
        }

        if (srcIdAndEntryId.size() < 1) {
            return;
        }

        // Converts the selected entries into new ar_saloutwfrecord objects through the BOTP rule
        // with this id. The returned red records drive every later step.
        List<DynamicObject> redRecords = BOTPHelper.push4Result("ar_saloutwfrecord", "entry", "ar_saloutwfrecord", "1692181545080643584", srcIdAndEntryId);
        if (redRecords.size() < 1) {
            return;
        }

        // isMain true matches on billid. Every loaded entry whose receivable bill appears in a red
        // entry gets e_hadwrittenoff true, and the records are saved.
        this.updateSrcRecordsHadWrittenOff(redRecords, records, true);
        // The returned list holds one receivable bill id per red entry. It is used to reload the
        // receivable bills.
        List<Long> redRecordsForFinArBillIds = this.updateRedRecords(redRecords, records);

        // Only red records whose writeofftypeid equals HXLB_AR_SAL_CORE take part in the outbound,
        // order and contract write-backs. The receivable bill write-back uses all red records.
        List<DynamicObject> coreRecord = redRecords.stream().filter((e) -> {
            return HXLB_AR_SAL_CORE.equals(e.getLong("writeofftypeid.id"));
        }).collect(Collectors.toList());
        this.writeBackSaloutBills(coreRecord);

        DynamicObject[] finArBills = writeBackFinArBills(redRecordsForFinArBillIds, redRecords);
        // With no receivable bill reloaded there is nothing to link to orders or contracts, so the
        // last step is skipped.
        if (finArBills.length < 1) {
            return;
        }

        this.writeBackOrderAndContract(coreRecord, finArBills);
    }

    /**
     * Handles bills being un-verified. Only bills with iswrittenoff true count, and their
     * sourcebillid values locate red record entries (e_iswrittenoff true). The EC registration
     * runs before the source flags are reset and saved.
     */
    public void disposeUnVerify(DynamicObject[] dataEntities) {
        List<DynamicObject> writeOffBillList = listWriteOffBill(dataEntities);

        List<Long> srcBillIds = new ArrayList(writeOffBillList.size());

        for(DynamicObject writeOffBill : writeOffBillList) {
            Long srcBillId = writeOffBill.getLong("sourcebillid");
            srcBillIds.add(srcBillId);
        }

        if (srcBillIds.size() < 1) {
            return;
        }

        QFilter mainBillIdFilter = new QFilter("entry.billid", "in", srcBillIds);
        QFilter isRedFilter = new QFilter("entry.e_iswrittenoff", "=", Boolean.TRUE);
        DynamicObjectCollection redRecords = QueryServiceHelper.query("ar_saloutwfrecord", "id,entry.billid", new QFilter[]{mainBillIdFilter, isRedFilter});
        List<Object> recordIds = (List)redRecords.stream().map((e) -> {
            return e.getLong("id");
        }).collect(Collectors.toList());
        List<Long> writeOffFinArBillIds = (List)redRecords.stream().map((e) -> {
            return e.getLong("entry.billid");
        }).collect(Collectors.toList());
        
        // No red record means nothing was reversed, so neither the EC service nor the flag reset
        // runs.
        if(recordIds.isEmpty()) {
        	return;
        }
        CommonParam param = new CommonParam();
        // A fresh global id per call goes in as uniquekey next to the red record ids. The same ids
        // also serve as the business ids of the registration.
        long uniqueKey = DB.genGlobalLongId();
        param.put("uniquekey", uniqueKey);
        param.put("ids", recordIds);

        ECServiceHelper.beginAndRegisterWithBusInfo("ar_salout_verify", "ar_salout_unverifyimpl", "fi", "ar", "ArSaloutDisposeUnVerifyECService", param, "", recordIds);
        if (writeOffFinArBillIds.size() < 1) {
            return;
        }

        // Reloads the source records flagged as reversed for the receivable bills named by the red
        // entries.
        QFilter hadRedFilter = new QFilter("entry.e_hadwrittenoff", "=", Boolean.TRUE);
        QFilter hadRedBillIdFilter = new QFilter("entry.billid", "in", writeOffFinArBillIds);
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_saloutwfrecord", "id,entry.billid,entry.e_hadwrittenoff,entry.verifyamt", new QFilter[]{hadRedBillIdFilter, hadRedFilter});

        for(DynamicObject record : records) {
            DynamicObjectCollection recordEntry = record.getDynamicObjectCollection("entry");

            for(DynamicObject entry : recordEntry) {
                Long billId = entry.getLong("billid");
                // The flag is cleared only on entries whose billid is one of this call's source
                // bills. Those entries then match the e_hadwrittenoff false filter of
                // generateRedWfRecord again.
                if (srcBillIds.contains(billId)) {
                    entry.set("e_hadwrittenoff", Boolean.FALSE);
                }
            }
        }

        SaveServiceHelper.save(records);
    }

    /**
     * Keeps input order. An empty array gives an empty list, which makes disposeUnVerify return
     * before any query.
     */
    private static List<DynamicObject> listWriteOffBill(DynamicObject[] billList) {
        List<DynamicObject> writeOffBillList = new ArrayList(16);

        for(DynamicObject bill : billList) {
            boolean writeOff = bill.getBoolean("iswrittenoff");
            if (writeOff) {
                writeOffBillList.add(bill);
            }
        }

        return writeOffBillList;
    }

    /**
     * Builds one parameter map per receivable entry that is referenced by a record entry and
     * resolved to a sales order line. It works in three passes: totals per entry from the records,
     * source-line keys from finArBills, then lookups of sm_salorder and conm_salcontract by bill
     * number to turn number and row keys into ids.
     */
    private List<Map<String, Object>> buildArToSalParam(List<DynamicObject> records, DynamicObject[] finArBills) {
        List<Map<String, Object>> params = new ArrayList(8);
        Map<Long, Boolean> assactInterMap = this.isExistInternalBusinessUnit(records);
        Map<Long, BigDecimal> entryIdQAndQty = new HashMap(8);
        Map<Long, BigDecimal> entryIdQAndAmt = new HashMap(8);
        Set<Long> updateFinArEntryIdSet = new HashSet(8);

        // Quantities (verifybaseqty) and amounts (verifypricetotal) are summed per receivable
        // entry id (billentryid). Two record entries on the same receivable entry with 3 and 2
        // give a base qty of 5.
        for(DynamicObject record : records) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");

            for(DynamicObject entry : entries) {
                Long billEntryId = entry.getLong("billentryid");
                updateFinArEntryIdSet.add(billEntryId);
                entryIdQAndQty.merge(billEntryId, entry.getBigDecimal("verifybaseqty"), BigDecimal::add);
                entryIdQAndAmt.merge(billEntryId, entry.getBigDecimal("verifypricetotal"), BigDecimal::add);
            }
        }

        Set<String> coreBillNos = new HashSet(8);
        Set<String> conBillNos = new HashSet(8);
        Map<String, Set<Integer>> coreNoAndSeqs = new HashMap(8);
        Map<String, Set<String>> conNoAndSeqs = new HashMap(8);
        Map<String, Long> coreNoSeqMapAndFinArEntryId = new HashMap(8);
        Map<String, Long> conNoSeqMapAndFinArEntryId = new HashMap(8);

        for(DynamicObject finArBill : finArBills) {
            DynamicObjectCollection entries = finArBill.getDynamicObjectCollection("entry");

            for(DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                // Only receivable entries touched by the records are examined; the others keep no
                // key and produce no map.
                if (updateFinArEntryIdSet.contains(entryId)) {
                    String coreBillType = entry.getString("e_corebilltype");
                    String coreBillNo = entry.getString("e_corebillno");
                    int coreBillEntrySeq = entry.getInt("e_corebillentryseq");
                    // A core line is used only when type, number and a non-zero seq are all
                    // present. The lookup key is bill number concatenated with seq: SO-001 with
                    // seq 3 gives SO-0013.
                    if (!StringUtils.isEmpty(coreBillType) && !StringUtils.isEmpty(coreBillNo) && coreBillEntrySeq != 0) {
                        coreNoSeqMapAndFinArEntryId.put(coreBillNo + coreBillEntrySeq, entryId);
                        coreBillNos.add(coreBillNo);
                        Set<Integer> seqTemp = coreNoAndSeqs.get(coreBillNo);
                        if (seqTemp == null) {
                            Set<Integer> seqList = new HashSet(8);
                            seqList.add(coreBillEntrySeq);
                            coreNoAndSeqs.put(coreBillNo, seqList);
                        } else {
                            seqTemp.add(coreBillEntrySeq);
                        }
                    }

                    String conBillType = entry.getString("e_conbillentity.number");
                    String conBillNo = entry.getString("e_conbillnumber");
                    String conBillEntrySeq = entry.getString("e_conbillrownum");
                    // Contract row numbers are strings and must be digits only. 10 passes, 1A is
                    // dropped, and an empty value was already excluded.
                    if (!StringUtils.isEmpty(conBillType) && !StringUtils.isEmpty(conBillNo) && !StringUtils.isEmpty(conBillEntrySeq) && conBillEntrySeq.matches("^[0-9]*$")) {
                        conNoSeqMapAndFinArEntryId.put(conBillNo + conBillEntrySeq, entryId);
                        conBillNos.add(conBillNo);
                        Set<String> seqTemp = conNoAndSeqs.get(conBillNo);
                        if (seqTemp == null) {
                            Set<String> seqList = new HashSet(8);
                            seqList.add(conBillEntrySeq);
                            conNoAndSeqs.put(conBillNo, seqList);
                        } else {
                            seqTemp.add(conBillEntrySeq);
                        }
                    }
                }
            }
        }

        Map<Long, Map<String, Long>> finArEntryIdAndCoreIdEntryId = new HashMap(8);
        Map<Long, Map<String, Long>> finArEntryIdAndConIdEntryId = new HashMap(8);
        if (coreBillNos.size() > 0) {
            // Each result row is one sales order line (billentry.id and billentry.seq), so an
            // order with four lines returns four rows.
            DynamicObjectCollection salOrderBills = QueryServiceHelper.query("sm_salorder", "id,billno,billentry.id,billentry.seq", new QFilter[]{new QFilter("billno", "in", coreBillNos)});

            for(DynamicObject salOrderBill : salOrderBills) {
                long salOrderId = salOrderBill.getLong("id");
                long salOrderEntryId = salOrderBill.getLong("billentry.id");
                int salOrderEntrySeq = salOrderBill.getInt("billentry.seq");
                String salOrderNo = salOrderBill.getString("billno");
                Set<Integer> seqTemp = coreNoAndSeqs.get(salOrderNo);
                // A line is kept only if its seq was requested for that bill number. The first
                // line mapped to a receivable entry wins, and later ones are ignored.
                if (seqTemp != null && seqTemp.contains(salOrderEntrySeq)) {
                    Long finArEntryId = coreNoSeqMapAndFinArEntryId.get(salOrderNo + salOrderEntrySeq);
                    if (finArEntryId != null && finArEntryId != 0L && finArEntryIdAndCoreIdEntryId.get(finArEntryId) == null) {
                        Map<String, Long> coreIdAndEntryId = new HashMap(8);
                        coreIdAndEntryId.put("coreid", salOrderId);
                        coreIdAndEntryId.put("coreentryid", salOrderEntryId);
                        finArEntryIdAndCoreIdEntryId.put(finArEntryId, coreIdAndEntryId);
                    }
                }
            }
        }

        if (conBillNos.size() > 0) {
            // Same matching for contracts, comparing billentry.lineno as a string with the
            // requested row numbers.
            DynamicObjectCollection salContractBills = QueryServiceHelper.query("conm_salcontract", "id,billno,billentry.id,billentry.lineno", new QFilter[]{new QFilter("billno", "in", conBillNos)});

            for(DynamicObject salContractBill : salContractBills) {
                long salConId = salContractBill.getLong("id");
                long salConEntryId = salContractBill.getLong("billentry.id");
                String salConEntrySeq = salContractBill.getString("billentry.lineno");
                String salConNo = salContractBill.getString("billno");
                Set<String> seqTemp = conNoAndSeqs.get(salConNo);
                if (seqTemp != null && seqTemp.contains(salConEntrySeq)) {
                    Long finArEntryId = conNoSeqMapAndFinArEntryId.get(salConNo + salConEntrySeq);
                    if (finArEntryId != null && finArEntryId != 0L && finArEntryIdAndConIdEntryId.get(finArEntryId) == null) {
                        Map<String, Long> conIdAndEntryId = new HashMap(8);
                        conIdAndEntryId.put("conid", salConId);
                        conIdAndEntryId.put("conentryid", salConEntryId);
                        finArEntryIdAndConIdEntryId.put(finArEntryId, conIdAndEntryId);
                    }
                }
            }
        }

        for(DynamicObject finArBill : finArBills) {
            Long billId = finArBill.getLong("id");
            String sourceBillType = finArBill.getString("sourcebilltype");
            Long settleOrgId = finArBill.getLong("org.id");
            Long asstactId = finArBill.getLong("asstact.id");
            int amtPrecision = finArBill.getInt("currency.amtprecision");
            // Counterparties missing from the internal check default to not internal.
            Boolean isExistInternal = assactInterMap.getOrDefault(asstactId, Boolean.FALSE);
            DynamicObjectCollection entries = finArBill.getDynamicObjectCollection("entry");

            for(DynamicObject entry : entries) {
                Long entryId = entry.getLong("id");
                if (updateFinArEntryIdSet.contains(entryId)) {
                    String coreBillType = entry.getString("e_corebilltype");
                    Map<String, Long> coreIdAndEntryId = finArEntryIdAndCoreIdEntryId.get(entryId);
                    // Entries without a resolved sales order line produce no map. A missing
                    // contract link leaves conbillid and conbillentryid at 0.
                    if (coreIdAndEntryId != null && coreIdAndEntryId.size() >= 1) {
                        Long coreBillId = coreIdAndEntryId.get("coreid");
                        Long coreBillEntryId = coreIdAndEntryId.get("coreentryid");
                        BigDecimal baseQty = entryIdQAndQty.get(entryId);
                        BigDecimal amount = entryIdQAndAmt.get(entryId);
                        Map<String, Long> conIdAndEntryId = finArEntryIdAndConIdEntryId.get(entryId);
                        Long conbillid = 0L;
                        Long conbillentryid = 0L;
                        if (conIdAndEntryId != null && conIdAndEntryId.size() > 0) {
                            conbillid = conIdAndEntryId.get("conid");
                            conbillentryid = conIdAndEntryId.get("conentryid");
                        }

                        String conbillentity = entry.getString("e_conbillentity.number");
                        // Only core types sm_salorder and conm_salcontract with non-zero resolved
                        // ids produce a map. The derived wbtype, salorder or salcontract, later
                        // decides which service receives it.
                        if (coreBillId != 0L && coreBillEntryId != 0L && ("sm_salorder".equals(coreBillType) || "conm_salcontract".equals(coreBillType))) {
                            String wbType = "sm_salorder".equals(coreBillType) ? "salorder" : "salcontract";
                            Map<String, Object> map = new HashMap(8);
                            map.put("arinternalasst", isExistInternal);
                            map.put("arasstactid", asstactId);
                            map.put("arsettleorgid", settleOrgId);
                            map.put("arMainBillEntity", coreBillType);
                            map.put("soid", coreBillId);
                            map.put("soentryid", coreBillEntryId);
                            map.put("baseqty", baseQty);
                            // The summed amount is rounded half-up to the currency's amount
                            // precision: 12.345 at precision 2 becomes 12.35. The base quantity is
                            // passed unrounded.
                            map.put("amount", amount.setScale(amtPrecision, RoundingMode.HALF_UP));
                            map.put("conbillentity", conbillentity);
                            map.put("conbillid", conbillid);
                            map.put("conbillentryid", conbillentryid);
                            map.put("wbtype", wbType);
                            map.put("ArApBillId", billId);
                            // The marker is set only when the receivable bill's own source is a
                            // sales order. writeBackOrderAndContract uses its presence to keep the
                            // row out of the sales order service.
                            if ("sm_salorder".equals(sourceBillType)) {
                                map.put("sourcebilltype", "sm_salorder");
                            }

                            params.add(map);
                        }
                    }
                }
            }
        }

        return params;
    }

    /**
     * Reads asstacttype and asstact.id from each record and splits counterparties into suppliers
     * and customers; other types are ignored. Both lookups write into one map keyed by
     * counterparty id. Customer results are put last, so they replace a supplier result with the
     * same id.
     */
    private Map<Long, Boolean> isExistInternalBusinessUnit(List<DynamicObject> records) {
        Set<Long> supplierIds = new HashSet(8);
        Set<Long> customerIds = new HashSet(8);

        for(DynamicObject adjust : records) {
            String asstactType = adjust.getString("asstacttype");
            if ("bd_supplier".equals(asstactType)) {
                supplierIds.add(adjust.getLong("asstact.id"));
            }

            if ("bd_customer".equals(asstactType)) {
                customerIds.add(adjust.getLong("asstact.id"));
            }
        }

        Map<Long, Boolean> result = new HashMap(records.size());
        Map<Long, Boolean> tempAssactMap;
        if (!supplierIds.isEmpty()) {
            tempAssactMap = this.checkInternalBusinessUnit("bd_supplier", supplierIds);
            if (!tempAssactMap.isEmpty()) {
                result.putAll(tempAssactMap);
            }
        }

        if (!customerIds.isEmpty()) {
            tempAssactMap = this.checkInternalBusinessUnit("bd_customer", customerIds);
            if (!tempAssactMap.isEmpty()) {
                result.putAll(tempAssactMap);
            }
        }

        return result;
    }

    /**
     * A counterparty is internal only when internal_company is set and its primary key is a
     * non-zero Long. A null reference or a zero key gives false. Ids that loadFromCache does not
     * return get no entry, and callers treat them as false.
     */
    private Map<Long, Boolean> checkInternalBusinessUnit(String entityName, Set<Long> assIds) {
        Map<Long, Boolean> result = new HashMap(assIds.size());
        Map<Object, DynamicObject> assactMap = BusinessDataServiceHelper.loadFromCache(entityName, "id,internal_company", new QFilter[]{new QFilter("id", "in", assIds)});

        for(Map.Entry<Object, DynamicObject> entry : assactMap.entrySet()) {
            DynamicObject asstact = entry.getValue();
            DynamicObject internalCompany = asstact.getDynamicObject("internal_company");
            if (internalCompany == null) {
                result.put(asstact.getLong("id"), Boolean.FALSE);
            } else if (internalCompany.getPkValue() != null && (Long)internalCompany.getPkValue() != 0L) {
                result.put(asstact.getLong("id"), Boolean.TRUE);
            } else {
                result.put(asstact.getLong("id"), Boolean.FALSE);
            }
        }

        return result;
    }

    /**
     * Stamps every row with one shared uniquekey and wraps the list with method wbSOAr. The
     * parameter is registered for SalWbService of app scmc, sm. The distinct non-null ArApBillId
     * values become the business ids; an empty list is still registered, with no ids.
     */
    private void disposeSalOrderService(List<Map<String, Object>> params) {
        long uniqueKey = DB.genGlobalLongId();

        for(Map<String, Object> dispose : params) {
            // Rows are changed in place. When the same map objects are later passed to
            // disposeSalContractService, their uniquekey is replaced there.
            dispose.put("uniquekey", uniqueKey);
        }

        CommonParam param = new CommonParam();
        param.put("list", params);
        param.put("method", "wbSOAr");
        logger.info("ArSaloutUnWriteOffService.disposeSalOrderService.params:" + params);
        List<Object> arApBillIds = params.stream().filter((row) -> {
            return row.get("ArApBillId") != null;
        }).map((row) -> {
            return row.get("ArApBillId");
        }).distinct().collect(Collectors.toList());
        logger.info("ArSaloutUnWriteOffService.disposeSalOrderService.billid: " + arApBillIds);
        ECServiceHelper.beginAndRegisterWithBusInfo("ar_salout_verify", "ar_salout_verify_wborder", "scmc", "sm", "SalWbService", param, "", arApBillIds);
    }

    /**
     * Same as the sales order call but with method wbSalContAr and SalConmService of app scmc,
     * conm. A fresh uniquekey is generated for this batch.
     */
    private void disposeSalContractService(List<Map<String, Object>> params) {
        long uniqueKey = DB.genGlobalLongId();

        for(Map<String, Object> dispose : params) {
            dispose.put("uniquekey", uniqueKey);
        }

        CommonParam param = new CommonParam();
        param.put("list", params);
        param.put("method", "wbSalContAr");
        logger.info("ArSaloutUnWriteOffService.disposeSalContractService.params:" + params);
        List<Object> arApBillIds = params.stream().filter((row) -> {
            return row.get("ArApBillId") != null;
        }).map((row) -> {
            return row.get("ArApBillId");
        }).distinct().collect(Collectors.toList());
        logger.info("ArSaloutUnWriteOffService.disposeSalContractService.billid:" + arApBillIds);
        ECServiceHelper.beginAndRegisterWithBusInfo("ar_salout_verify", "ar_salout_verify_wbcontract", "scmc", "conm", "SalConmService", param, "", arApBillIds);
    }

    /**
     * Skips when there is no parameter or no outbound bill id. The business id list holds a single
     * element, the whole saloutIds list.
     */
    private void disposeWriteOffSalout(CommonParam param, List<Long> saloutIds) {
        if (param == null || saloutIds == null || saloutIds.size() < 1) {
            return;
        }

        logger.info("ArSaloutUnWriteOffService.disposeWriteOffSalout.pararms: " + param);
        List<Object> idList = Collections.singletonList(saloutIds);
        ECServiceHelper.beginAndRegisterWithBusInfo("ar_salout_verify", "ar_salout_verify_wbsalout", "fi", "ar", "ArSaloutVerifyUpdateSaloutECService", param, "", idList);
    }

    /**
     * isMain chooses the matching field: billid on the receivable side, assbillid on the outbound
     * side. Every entry of records whose chosen id appears in any red entry is flagged, whether or
     * not that entry was among those pushed. The records are saved even when nothing changed.
     */
    public void updateSrcRecordsHadWrittenOff(List<DynamicObject> redRecords, DynamicObject[] records, boolean isMain) {
        List<Long> redRecordSrcBillIds = new ArrayList(8);
        String idKey = isMain ? "billid" : "assbillid";

        for(DynamicObject record : redRecords) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");

            for(DynamicObject entry : entries) {
                redRecordSrcBillIds.add(entry.getLong(idKey));
            }
        }

        for(DynamicObject record : records) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");

            for(DynamicObject entry : entries) {
                Long billId = entry.getLong(idKey);
                if (redRecordSrcBillIds.contains(billId)) {
                    entry.set("e_hadwrittenoff", Boolean.TRUE);
                }
            }
        }

        SaveServiceHelper.save(records);
    }

    /**
     * Prepares the pushed red records before saving. It sets their verify date through
     * BookDateHelper, copies billtypeid and assbilltypeid from the source entry with the same
     * billentryid and assbillentryid pair, and swaps writeBackType in both write-back tags.
     * Returns one receivable bill id per red entry, duplicates included.
     */
    public List<Long> updateRedRecords(List<DynamicObject> redRecords, DynamicObject[] records) {
        BookDateHelper.setVerifyDate(redRecords, true);
        List<Long> redRecordsForFinArBillIds = new ArrayList(8);

        for(DynamicObject redRecord : redRecords) {
            DynamicObjectCollection redEntries = redRecord.getDynamicObjectCollection("entry");

            for(DynamicObject redEntry : redEntries) {
                Long billId = redEntry.getLong("billid");
                redRecordsForFinArBillIds.add(billId);
                Long billEntryId = redEntry.getLong("billentryid");
                Long assBillEntryId = redEntry.getLong("assbillentryid");

                // Each red entry scans every source entry. When several match the same pair, the
                // last one sets the types.
                for(DynamicObject record : records) {
                    DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");

                    for(DynamicObject entry : entries) {
                        Long finArBillEntryId = entry.getLong("billentryid");
                        Long saloutEntryId = entry.getLong("assbillentryid");
                        if (billEntryId.equals(finArBillEntryId) && assBillEntryId.equals(saloutEntryId)) {
                            redEntry.set("billtypeid", entry.get("billtypeid"));
                            redEntry.set("assbilltypeid", entry.get("assbilltypeid"));
                        }
                    }
                }

                String mainWfInfo_tag = redEntry.getString("mainwfinfo_tag");
                String assWfInfo_tag = redEntry.getString("asswfinfo_tag");
                String mainInfoStr = null;
                String assInfoStr = null;
                // 反转回写类型：1 与 0 互换
                if (StringUtils.isNotEmpty(mainWfInfo_tag)) {
                    // The tag is JSON whose backWriteDetailList items carry writeBackType. The
                    // local writeBackType keeps the old value, so the second check cannot undo the
                    // first: 1 becomes 0, 0 becomes 1, and anything else stays.
                    Map<String, Object> mainInfoMap = SerializationUtils.fromJsonString(mainWfInfo_tag, Map.class);
                    Object backWriteDetailListTemp = mainInfoMap.get("backWriteDetailList");
                    if (backWriteDetailListTemp != null) {
                        List<Map<String, Object>> backWriteDetailList = (List)backWriteDetailListTemp;

                        for(Map<String, Object> infoMap : backWriteDetailList) {
                            Object writeBackTypeTemp = infoMap.get("writeBackType");
                            if (writeBackTypeTemp != null) {
                                String writeBackType = (String)writeBackTypeTemp;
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

                        // mainwfinfo_tag is rewritten only when backWriteDetailList exists;
                        // otherwise the stored tag is left untouched.
                        mainInfoStr = SerializationUtils.toJsonString(mainInfoMap);
                    }
                }

                if (StringUtils.isNotEmpty(assWfInfo_tag)) {
                    Map<String, Object> assInfoMap = SerializationUtils.fromJsonString(assWfInfo_tag, Map.class);
                    Object backWriteDetailListTemp = assInfoMap.get("backWriteDetailList");
                    if (backWriteDetailListTemp != null) {
                        List<Map<String, Object>> backWriteDetailList = (List)backWriteDetailListTemp;

                        for(Map<String, Object> infoMap : backWriteDetailList) {
                            Object writeBackTypeTemp = infoMap.get("writeBackType");
                            if (writeBackTypeTemp != null) {
                                String writeBackType = (String)writeBackTypeTemp;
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

                    // Unlike the main tag, the ass tag is serialized again whenever it is
                    // non-empty, even without backWriteDetailList.
                    assInfoStr = SerializationUtils.toJsonString(assInfoMap);
                }

                if (StringUtils.isNotEmpty(mainInfoStr)) {
                    redEntry.set("mainwfinfo_tag", mainInfoStr);
                }

                if (StringUtils.isNotEmpty(assInfoStr)) {
                    redEntry.set("asswfinfo_tag", assInfoStr);
                }
            }
        }

        SaveServiceHelper.save(redRecords.toArray(new DynamicObject[0]));
        return redRecordsForFinArBillIds;
    }

    /**
     * Gathers from the core red records each outbound bill (assbillid) with its entry ids, and
     * sums assverifyqty and assverifybaseqty per outbound entry. These go to disposeWriteOffSalout
     * under ids, qty and baseqty with a fresh uniquekey. saloutIds holds one id per entry,
     * duplicates included; with no core record it is empty and nothing is registered.
     */
    public void writeBackSaloutBills(List<DynamicObject> coreRecord) {
        List<Long> saloutIds = new ArrayList(8);
        CommonParam commonParam = new CommonParam();
        Map<Long, Set<Long>> assIdAndAssEntries = new HashMap(8);
        Map<Long, BigDecimal> entryIdAndAssVerifyQty = new HashMap(8);
        Map<Long, BigDecimal> entryIdAndAssVerifyBaseQty = new HashMap(8);

        for(DynamicObject record : coreRecord) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");

            for(DynamicObject entry : entries) {
                Long assBillId = entry.getLong("assbillid");
                Long assBillEntryId = entry.getLong("assbillentryid");
                saloutIds.add(assBillId);
                // The set is created on the first entry of a bill and reused after, so two entries
                // of bill 7 leave one set with both entry ids.
                Set<Long> entryIds = assIdAndAssEntries.get(assBillId);
                if (entryIds == null) {
                    entryIds = new HashSet(8);
                }

                entryIds.add(assBillEntryId);
                assIdAndAssEntries.put(assBillId, entryIds);
                entryIdAndAssVerifyQty.merge(assBillEntryId, entry.getBigDecimal("assverifyqty"), BigDecimal::add);
                entryIdAndAssVerifyBaseQty.merge(assBillEntryId, entry.getBigDecimal("assverifybaseqty"), BigDecimal::add);
            }
        }

        long uniqueKey = DB.genGlobalLongId();
        commonParam.put("uniquekey", uniqueKey);
        commonParam.put("ids", assIdAndAssEntries);
        commonParam.put("qty", entryIdAndAssVerifyQty);
        commonParam.put("baseqty", entryIdAndAssVerifyBaseQty);
        this.disposeWriteOffSalout(commonParam, saloutIds);
    }

    /**
     * Reloads the receivable bills named by the red entries, including the fields
     * buildArToSalParam needs later. Each red entry whose billentryid equals a receivable entry id
     * moves that entry's values: verifybaseqty, verifyqty and verifyamt are subtracted from the
     * unverified fields and added to the verified ones. The header unverifyamount drops by
     * verifyamt for each such match.
     */
    public DynamicObject[] writeBackFinArBills(List<Long> redRecordsForFinArBillIds, List<DynamicObject> redRecords) {
        DynamicObject[] finArBills = BusinessDataServiceHelper.load("ar_finarbill", "id,amount,unverifyamount,verifystatus,entry.id,entry.e_unverifybaseqty,entry.e_verifybaseqty,entry.e_verifiedqty,entry.e_unverifyqty,entry.e_verifiedamt,entry.e_unverifyamt,sourcebilltype,org.id,asstact.id,currency.amtprecision,entry.e_corebilltype,entry.e_corebillno,entry.e_corebillentryseq,entry.e_conbillentity,entry.e_conbillnumber,entry.e_conbillrownum", new QFilter[]{new QFilter("id", "in", redRecordsForFinArBillIds)});

        for(DynamicObject finArBill : finArBills) {
            BigDecimal amount = finArBill.getBigDecimal("amount");
            BigDecimal unVerifyAmount = finArBill.getBigDecimal("unverifyamount");
            DynamicObjectCollection finArEntries = finArBill.getDynamicObjectCollection("entry");

            for(DynamicObject finArEntry : finArEntries) {
                Long entryId = finArEntry.getLong("id");
                BigDecimal unverifyBaseQty = finArEntry.getBigDecimal("e_unverifybaseqty");
                BigDecimal verifyBaseQty = finArEntry.getBigDecimal("e_verifybaseqty");
                BigDecimal unverifyQty = finArEntry.getBigDecimal("e_unverifyqty");
                BigDecimal verifyQty = finArEntry.getBigDecimal("e_verifiedqty");
                BigDecimal unverifyAmt = finArEntry.getBigDecimal("e_unverifyamt");
                BigDecimal verifyAmt = finArEntry.getBigDecimal("e_verifiedamt");

                // Every receivable entry scans all red entries, so several red entries on one
                // receivable entry are all applied in turn.
                for(DynamicObject redRecord : redRecords) {
                    DynamicObjectCollection entries = redRecord.getDynamicObjectCollection("entry");

                    for(DynamicObject entry : entries) {
                        Long billEntryId = entry.getLong("billentryid");
                        if (entryId.equals(billEntryId)) {
                            unverifyBaseQty = unverifyBaseQty.subtract(entry.getBigDecimal("verifybaseqty"));
                            verifyBaseQty = verifyBaseQty.add(entry.getBigDecimal("verifybaseqty"));
                            unverifyQty = unverifyQty.subtract(entry.getBigDecimal("verifyqty"));
                            verifyQty = verifyQty.add(entry.getBigDecimal("verifyqty"));
                            unverifyAmt = unverifyAmt.subtract(entry.getBigDecimal("verifyamt"));
                            verifyAmt = verifyAmt.add(entry.getBigDecimal("verifyamt"));
                            unVerifyAmount = unVerifyAmount.subtract(entry.getBigDecimal("verifyamt"));
                        }
                    }
                }

                finArEntry.set("e_unverifybaseqty", unverifyBaseQty);
                finArEntry.set("e_verifybaseqty", verifyBaseQty);
                finArEntry.set("e_unverifyqty", unverifyQty);
                finArEntry.set("e_verifiedqty", verifyQty);
                finArEntry.set("e_unverifyamt", unverifyAmt);
                finArEntry.set("e_verifiedamt", verifyAmt);
            }

            finArBill.set("unverifyamount", unVerifyAmount);
            // Status follows the header remainder. With amount 100, unverifyamount 40 and one
            // matched red entry of verifyamt -60, the remainder becomes 100 and equals amount,
            // giving unverify. A remainder of 0 gives verified; anything else gives partverify.
            if (amount.compareTo(unVerifyAmount) == 0) {
                finArBill.set("verifystatus", "unverify");
            } else if (BigDecimal.ZERO.compareTo(unVerifyAmount) == 0) {
                finArBill.set("verifystatus", "verified");
            } else {
                finArBill.set("verifystatus", "partverify");
            }
        }

        // Saved only after every bill is recalculated. The saved objects are returned so the
        // caller can build the order and contract parameters without loading again.
        SaveServiceHelper.save(finArBills);
        return finArBills;
    }

    /**
     * Splits the parameters by wbtype. Sales order rows carrying sourcebilltype lose that key and
     * are left out of the sales order call; rows without it go to disposeSalOrderService. The
     * whole sales order list, including the marked rows, is then passed to
     * disposeSalContractService. Any salcontract rows go there in a separate call after that.
     */
    public void writeBackOrderAndContract(List<DynamicObject> coreRecord, DynamicObject[] finArBills) {
        try {
            List<Map<String, Object>> paramList = this.buildArToSalParam(coreRecord, finArBills);
            List<Map<String, Object>> salOrderParamList = paramList.stream().filter((map) -> {
                return "salorder".equals(map.get("wbtype"));
            }).collect(Collectors.toList());
            List<Map<String, Object>> salContractParamList = paramList.stream().filter((map) -> {
                return "salcontract".equals(map.get("wbtype"));
            }).collect(Collectors.toList());
            if (salOrderParamList.size() > 0) {
                List<Map<String, Object>> salOrderParamHasSourceList = new ArrayList(8);

                for(Map<String, Object> param : salOrderParamList) {
                    if (param.get("sourcebilltype") != null) {
                        param.remove("sourcebilltype");
                    } else {
                        salOrderParamHasSourceList.add(param);
                    }
                }

                this.disposeSalOrderService(salOrderParamHasSourceList);
                this.disposeSalContractService(salOrderParamList);
            }

            if (salContractParamList.size() > 0) {
                this.disposeSalContractService(salContractParamList);
            }

        } catch (RuntimeException e) {
            // Any runtime failure, whether from building the parameters or from a registration, is
            // rethrown as KDBizException carrying only the message text.
            throw new KDBizException(e.getMessage());
        }
    }
}
