/*
 * Flags financial payable bill rows whose summed base quantity is larger than the unverified base
 * quantity left on the upstream purchase or outsourced entry they came from. execute loads the
 * bills by id, keeping only the four supported source types and a pay property that is not
 * amount-based, then hands them through validate to directBillValidator. That method first sums
 * the rows of the bills being checked per source entry, then reads each source entry's bill number
 * and unverified quantity. calculateAllPurBillQtyMap then adds the quantities of other saved
 * payable rows, and finally each row is compared against its source entry. The protected members
 * let subclasses swap the entity, selectors and queries.
 */
package kd.fi.arapcommon.excecontrol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

public class FinApQtyExcessService implements IExecCtrlService<Object> {

    private static final Log logger = LogFactory.getLog(FinApQtyExcessService.class);

    /**
     * Used both to load the bills under check and, in calculateAllPurBillQtyMap, to query the
     * other payable rows of the same entity.
     */
    protected String entityName = "ap_finapbill";

    /**
     * Resolved once from entityName during field initialization; it supplies every head and entry
     * field key used below.
     */
    protected BillModel billModel = BillModelFactory.getModel(entityName);

    @Override
    public List<String> execute(Object... param) {
        // Exactly one argument, a List of bill ids, is expected; anything else returns null rather
        // than an empty list.
        if (param == null || param.length != 1) {
            return null;
        }
        logger.info("FinApQtyExcessService entityName is : "+entityName);
        List<Object> billIds = (List<Object>) param[0];
        if (ObjectUtils.isEmpty(billIds)) {
            return null;
        }
        // Ids whose bill is of another source type or is amount-based are dropped silently, so
        // they produce no message.
        QFilter filter = new QFilter("id", "in", billIds);
        filter.and(billModel.HEAD_SOURCEBILLTYPE, "in", new String[] { "im_purinbill", "im_purreceivebill",
                "im_ospurinbill", "im_mdc_omcmplinbill" });
        filter.and(new QFilter("payproperty.isbasedonamt", "=", false));
        // Only the properties from preparePropertys are loaded, so any field read later must be
        // added there.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, String.join(",", preparePropertys()), new QFilter[] { filter });
        return this.validate(bills);
    }

    public List<String> validate(DynamicObject[] apBills) {
        logger.info("FinApQtyExcessService validate size : "+apBills.length);
        List<String> errorMessages = new ArrayList<>(16); //返回的校验失败消息
        // An empty array yields the empty list without running any query.
        if (ObjectUtils.isEmpty(apBills)) {
            return errorMessages;
        }
        errorMessages = this.directBillValidator(apBills);
        return errorMessages;
    }

    /**
     * 校验直接采购的超额下推风险
     *
     * @param directPurInEntities 财务应付单
     */
    protected List<String> directBillValidator(DynamicObject[] directPurInEntities) {
        List<String> results = new ArrayList<>(16);
        // 1.组装上游单据的单据id和分录行id
        Map<String, Set<Long>> srcBillIdMap = new HashMap<>(16);
        // Both maps are keyed by source bill type, so each upstream entity is queried once with
        // all its bill and entry ids.
        Map<String, Set<Long>> srcEntryIdMap = new HashMap<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        // Ids of rows already summed in memory, so that calculateAllPurBillQtyMap does not count
        // the same row again from its saved copy.
        Set<Long> needRemoveFinApEntryIds = new HashSet<>(64);
        // Running base quantity per source entry id, shared with calculateAllPurBillQtyMap and
        // read in the final check.
        Map<Long, BigDecimal> calculatePurBillQtyMap = new HashMap<>(64);
        for (DynamicObject bill : directPurInEntities) {
            String sourceBillType = bill.getString(billModel.HEAD_SOURCEBILLTYPE);
            DynamicObject org = bill.getDynamicObject("org");
            orgIds.add(org.getLong("id"));
            DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject detailRow : detailEntry) {
                // A row carrying an expense-bill tag is skipped; later rows of the bill are still
                // counted.
                if (!ObjectUtils.isEmpty(detailRow.getString("e_expensebillids_tag"))) {
                    continue;
                }
                needRemoveFinApEntryIds.add(detailRow.getLong("id"));
                long srcBillId = detailRow.getLong(billModel.E_SOURCEBILLID);
                long srcEntryId = detailRow.getLong(billModel.E_SOURCEBILLENTRYID);
                // An unlinked row is still recorded in needRemoveFinApEntryIds but adds no
                // quantity and is never checked.
                if (srcBillId == 0 || srcEntryId == 0) {
                    continue;
                }

                Set<Long> srcBillIds = srcBillIdMap.get(sourceBillType);
                if (srcBillIds == null) {
                    srcBillIds = new HashSet<>(16);
                    srcBillIds.add(srcBillId);
                    srcBillIdMap.put(sourceBillType, srcBillIds);
                } else {
                    srcBillIds.add(srcBillId);
                }

                Set<Long> srcEntryIds = srcEntryIdMap.get(sourceBillType);
                if (srcEntryIds == null) {
                    srcEntryIds = new HashSet<>(16);
                    srcEntryIds.add(srcEntryId);
                    srcEntryIdMap.put(sourceBillType, srcEntryIds);
                } else {
                    srcEntryIds.add(srcEntryId);
                }

                // For example, two rows pointing at source entry 501 with base quantities 3 and 4
                // leave 7 under key 501.
                BigDecimal baseQty = calculatePurBillQtyMap.getOrDefault(srcEntryId, BigDecimal.ZERO);
                baseQty = baseQty.add(detailRow.getBigDecimal(billModel.E_BASEUNITQTY));
                calculatePurBillQtyMap.put(srcEntryId, baseQty);
            }
        }

        // With no linked rows there is nothing to compare, so no upstream query is made.
        if (srcBillIdMap.isEmpty()) {
            return results;
        }
        // 2. 查询上游单据信息
        // <分录id, 单据编号>
        Map<Long, String> srcEntryIdToBillNoMap = new HashMap<>(16);
        // <源头分录id, 源头单未核销基本数量>
        Map<Long, BigDecimal> srcUnVerifyQtyMap = new HashMap<>(16);
        Set<String> srcEntryIds = new HashSet<>(16);
        for (Map.Entry<String, Set<Long>> entry : srcBillIdMap.entrySet()) {
            String srcBillType = entry.getKey();
            Set<Long> billIds = entry.getValue();
            Set<Long> entryIds = srcEntryIdMap.get(srcBillType);
            if (entryIds == null || entryIds.size() == 0) {
                continue;
            }
            QFilter filter = new QFilter("id", "in", billIds);
            filter.and(new QFilter("billentry.id", "in", entryIds));
            String selectors = getSrcBillSelector();
            // Rows come back keyed by the aliases in getSrcBillSelector; an entry missing from the
            // result gets no bill number and is skipped later.
            DataSet srcBills = QueryServiceHelper.queryDataSet("qtyexcess",
                    srcBillType, selectors, new QFilter[]{filter}, null);
            for (Row row : srcBills) {
                Long entryId = row.getLong("billentry.id");
                // Stored as strings because this set becomes the source entry filter of
                // calculateAllPurBillQtyMap.
                srcEntryIds.add(String.valueOf(entryId));
                srcEntryIdToBillNoMap.put(entryId, row.getString("billno"));
                srcUnVerifyQtyMap.put(entryId, row.getBigDecimal("qty"));
            }
        }

        // 3. 累计上游关联的所有财务应付单基本数量
        calculateAllPurBillQtyMap(srcEntryIds, calculatePurBillQtyMap, orgIds, needRemoveFinApEntryIds);
        // After the call above, each map value is the in-memory sum plus the base quantities of
        // the other saved payable rows for that source entry.
        for (DynamicObject bill : directPurInEntities) {
            String sourceBillType = bill.getString(billModel.HEAD_SOURCEBILLTYPE);
            String srcBillName;
            // The last branch covers im_mdc_omcmplinbill, the fourth type kept by the load filter.
            if ("im_purinbill".equals(sourceBillType)) {
                srcBillName = ResManager.loadKDString("采购入库单",
                        "FinApQtyExcessService_0", "fi-arapcommon");
            } else if ("im_purreceivebill".equals(sourceBillType)) {
                srcBillName = ResManager.loadKDString("采购收货单",
                        "FinApQtyExcessService_1", "fi-arapcommon");
            } else if ("im_ospurinbill".equals(sourceBillType)) {
                srcBillName = ResManager.loadKDString("委外采购入库单",
                        "FinApQtyExcessService_2", "fi-arapcommon");
            } else {
                srcBillName = ResManager.loadKDString("委外完工入库单",
                        "FinApQtyExcessService_3", "fi-arapcommon");
            }
            DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection(billModel.ENTRY);
            for (DynamicObject entry : detailEntry) {
                // Rows tagged, unlinked or not found upstream have no bill number here and are
                // skipped.
                Long srcEntryId = entry.getLong(billModel.E_SOURCEBILLENTRYID);
                String srcBillNo = srcEntryIdToBillNoMap.get(srcEntryId);
                if (srcBillNo == null) {
                    continue;
                }
                BigDecimal srcEntryQty = srcUnVerifyQtyMap.get(srcEntryId);
                if (srcEntryQty == null) {
                    continue;
                }
                BigDecimal srcSumQty = calculatePurBillQtyMap.getOrDefault(srcEntryId, BigDecimal.ZERO);
                // 累计数量不超过未核销数量且方向一致时通过
                if (srcSumQty.abs().compareTo(srcEntryQty.abs()) <= 0 && srcSumQty.multiply(srcEntryQty).signum() >= 0) {
                    continue;
                }
                // Example: unverified 10 with a summed 12 fails the size test, and a summed -3
                // against 10 fails the sign test; either case produces a message.
                String billNo = bill.getString(billModel.HEAD_BILLNO);
                int seq = entry.getInt("seq");
                // A zero upstream quantity is rescaled so the message shows 0 without trailing
                // decimal zeros.
                if (srcEntryQty.compareTo(BigDecimal.ZERO) == 0) {
                    srcEntryQty = srcEntryQty.setScale(0, RoundingMode.HALF_UP);
                }
                // The source bill name fills %3$s twice, once before the source bill number and
                // once before the unverified quantity.
                String message = String.format(
                        ResManager.loadKDString("存在超额下推风险，单据编号%1$s分录第%2$s行上游%3$s%4$s所关联的财务应付单基本数量之和%5$s超过%3$s未核销基本数量%6$s，请检查。",
                                "FinApQtyExcessService_4", "fi-arapcommon"),
                        billNo, seq, srcBillName, srcBillNo, srcSumQty, srcEntryQty);
                results.add(message);
            }
        }

        return results;
    }

    protected String getSrcBillSelector() {
        // Overrides must keep the names billno, billentry.id and qty, since directBillValidator
        // reads the rows by those names.
        return "billno,billentry.id,billentry.unverifybaseqty qty";
    }

    protected void calculateAllPurBillQtyMap(Set<String> srcEntryIds, Map<Long, BigDecimal> calculatePurBillQtyMap,
                                             Set<Long> orgIds, Set<Long> needRemoveFinApEntryIds) {
        // Adds into the caller's map in place rather than returning a new one.
        List<String> selectors = new ArrayList<>(8);
        selectors.add(billModel.ENTRY_PK);
        selectors.add(
                billModel.ENTRY + "." + billModel.E_SOURCEBILLENTRYID + " " + billModel.E_SOURCEBILLENTRYID);
        selectors.add(billModel.ENTRY + "." + billModel.E_BASEUNITQTY + " " + billModel.E_BASEUNITQTY);
        selectors.add("detailentry.e_expensebillids_tag e_expensebillids_tag");
        // Only rows in the same organizations as the checked bills, linked to the found source
        // entries and in bill status A or B are counted.
        QFilter filter = new QFilter(billModel.HEAD_ORG, "in", orgIds);
        filter.and(new QFilter(billModel.ENTRY + "." + billModel.E_SOURCEBILLENTRYID, "in", srcEntryIds));
        filter.and(new QFilter(billModel.HEAD_BILLSTATUS, "in", new String[]{"A", "B"}));
        DataSet finApDataSet = QueryServiceHelper.queryDataSet("queryBill", entityName, String.join(",", selectors),
                new QFilter[]{filter}, "");
        for (Row finApBill : finApDataSet) {
            // Expense-tagged rows are left out here too, matching the first pass in
            // directBillValidator.
            if (!ObjectUtils.isEmpty(finApBill.getString("e_expensebillids_tag"))) {
                continue;
            }
            Long finEntryId = finApBill.getLong(billModel.ENTRY_PK);
            // Rows of the bills under check were already summed from memory; adding them again
            // would double their quantity.
            if (needRemoveFinApEntryIds.contains(finEntryId)) {
                continue;
            }
            Long srcBillEntryId = finApBill.getLong(billModel.E_SOURCEBILLENTRYID);
            BigDecimal finApQty = finApBill.getBigDecimal(billModel.E_BASEUNITQTY);
            BigDecimal srcSumQty = calculatePurBillQtyMap.getOrDefault(srcBillEntryId, BigDecimal.ZERO);
            calculatePurBillQtyMap.put(srcBillEntryId, srcSumQty.add(finApQty));
        }
    }

    /**
     * Returned as a set and joined with commas by execute into the load's property list.
     */
    protected Set<String> preparePropertys() {
        Set<String> selectors = new HashSet<>(8);
        selectors.add(billModel.HEAD_ORG);
        selectors.add(billModel.HEAD_BILLNO);
        selectors.add(billModel.HEAD_SOURCEBILLTYPE);
        selectors.add(billModel.E_SEQ);
        selectors.add(billModel.E_SOURCEBILLID);
        selectors.add(billModel.E_SOURCEBILLENTRYID);
        selectors.add(billModel.E_BASEUNITQTY);
        selectors.add("e_expensebillids_tag");
        return selectors;
    }
}
