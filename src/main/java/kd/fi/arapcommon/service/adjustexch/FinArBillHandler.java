/*
 * Finds foreign-currency receivable finance bills (ar_finarbill) for one org that need an
 * exchange-rate adjustment at a period end, and turns them into calculation objects. getBillIds
 * merges two sources into one CommonBillVO per bill id with its entry ids: bills that still hold
 * an unsettled amount, and bills whose entries were settled after the end date according to
 * settlement records (ap_settlerecord). The same settlement records go to setInverseBills, and
 * getProcessBills sums what getInverseBills returns per entry id. getBills reloads full rows for
 * chosen ids and keys them by entry id. context.isMaterialSettle() picks detail entries ("entry")
 * or plan entries ("planentity") in every selector, filter and row read.
 */
package kd.fi.arapcommon.service.adjustexch;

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
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.adjexch.AdjustExchangeContext;
import kd.fi.arapcommon.vo.adjexch.CalculateVO;
import kd.fi.arapcommon.vo.adjexch.CommonBillVO;

import org.apache.commons.lang.StringUtils;

/**
 * 财务应收单处理类
 */
public class FinArBillHandler extends BillHandler {
    protected static final Log logger = LogFactory.getLog(FinArBillHandler.class);

    public FinArBillHandler() {
    }

    /**
     * The context supplies the org, end date, standard currency and the period and material-settle
     * flags read by every filter below.
     */
    public FinArBillHandler(AdjustExchangeContext context) {
        super(context);
    }

    @Override
    public List<CommonBillVO> getBillIds() {
        List<CommonBillVO> resultOfCommonBillVOS = new ArrayList<>(32);
        /*
         * 应收单数据
         */
        Map<Object, CommonBillVO> temporaryVOMap = new HashMap<>(32);
        // Only the id and entry-id columns are queried here; full rows are loaded later by
        // getBills for the ids chosen.
        QFilter finFilter = getFinFilter();
        DataSet finDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(), getFinIdSelector(), finFilter.toArray(), "");

        /*
         * 期末调汇单后，期间发生的核销数据
         * 关联的未期末调汇的源单
         */
        // 1.核销单捞数
        String settleSelector = getSettleSelector();
        // Main-side settlement records: settled after the end date, with this bill type as the
        // main bill, a main business date on or before the end date and a foreign main currency,
        // so the bill existed at period end but was settled later.
        QFilter settleMainFilter = getSettleMainFilter();
        DynamicObject[] settleMainDatas = BusinessDataServiceHelper.load("ap_settlerecord",
                settleSelector, settleMainFilter.toArray());
        Set<Object> settleMainDataSetIds = getSettleMainDataSetIds(settleMainDatas);
        // Records already loaded as main-side are excluded by id, so the combined array below does
        // not hold the same record twice.
        QFilter settleAssistFilter = getSettleAssistFilter(settleMainDataSetIds);
        DynamicObject[] settleAssistDatas = BusinessDataServiceHelper.load("ap_settlerecord",
                settleSelector, settleAssistFilter.toArray());
        // One combined array feeds both the entry-id lookup and the inverse bills, so both are
        // built from the same settlement records.
        DynamicObject[] settleRecordArr = (DynamicObject[]) ArrayUtils.addAll(settleMainDatas, settleAssistDatas);
        Set<Object> finBillIdSet = getIdOrEntryIdBySettle(settleRecordArr);
        setInverseBills(convertSettleBillToVO(settleRecordArr));
        // 2.根据核销单的分录id，捞应收单
        DataSet unexpectedFinDataSet = null;
        // With no settled entries the second query is skipped and unexpectedFinDataSet stays null,
        // which the finally block checks before closing.
        if (!finBillIdSet.isEmpty()) {
            QFilter unexpectedFinFilter = getUnexpectedFinFilter(finBillIdSet);
            unexpectedFinDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(), getFinIdSelector(), unexpectedFinFilter.toArray(), "");
        }

        // 组装数据，将相同id的分录组装起来（不期末调汇的，期间期末调汇的）
        try {
            // Both data sets fill the same map, so a bill found by both queries still yields a
            // single CommonBillVO that collects entry ids from each.
            buildCommonBillVOByFin(finDataSet, temporaryVOMap);
            buildCommonBillVOByFin(unexpectedFinDataSet, temporaryVOMap);
        } finally {
            finDataSet.close();
            if (unexpectedFinDataSet != null) {
                unexpectedFinDataSet.close();
            }
        }
        // The result order follows HashMap iteration, not query order.
        resultOfCommonBillVOS.addAll(new ArrayList(temporaryVOMap.values()));
        return resultOfCommonBillVOS;
    }

    @Override
    public Map<Object, CalculateVO> getBills(List<CommonBillVO> subBillIds) {
        // Rows are matched by getFilterByCommonBillVO, read in bizdate order and converted by
        // convertFinBillToVO; the data set is closed whether or not conversion succeeds.
        List<String> selector = getSelector();
        QFilter idAndEntryIdFilter = getFilterByCommonBillVO(subBillIds);
        DataSet finDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(),
                AdjustExchHelper.generateSelector(selector), idAndEntryIdFilter.toArray(), "bizdate");
        try {
            return convertFinBillToVO(finDataSet);
        } finally {
            finDataSet.close();
        }
    }

    @Override
    public Map<Object, CalculateVO> getProcessBills() {
        // Merges settlement VOs by entry id. Example: two VOs for entry 7 with balances 100 and 30
        // give one VO with balance 130, and local balances add the same way. The first VO for an
        // entry is changed in place, so it is the same object held in the inverse-bill list; a
        // null balance on either side throws.
        Map<Object, CalculateVO> processBillVOMap = new HashMap<>(64);
        List<CalculateVO> calculateVOS = getInverseBills();
        for (CalculateVO calculateVO : calculateVOS) {
            CalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            if (vo != null) {
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
            } else {
                processBillVOMap.put(calculateVO.getBillEntryId(), calculateVO);
            }
        }
        return processBillVOMap;
    }

    @Override
    public List<String> getOriginSelector() {
        // Adds the entry-level columns (id, unsettled amount and local amount, plus material,
        // expense item and project in material mode) to the base selector list that getBillIds and
        // getBills do not use.
        List<String> selector = getBaseBillSelector();
        if (context.isMaterialSettle()) {
            selector.add("entry.id");
            selector.add("entry.e_material");
            selector.add("entry.e_expenseitem");
            selector.add("entry.project");
            selector.add("entry.e_unsettleamt");
            selector.add("entry.e_unsettlelocalamt");
        } else {
            selector.add("planentity.id");
            selector.add("planentity.unplansettleamt");
            selector.add("planentity.unplansettlelocamt");
        }
        return selector;
    }

    @Override
    public String getEntityKey() {
        return "ar_finarbill";
    }

    /**
     * Every query and row read takes its entry id from this key, so selectors and filters stay on
     * the same entry collection.
     */
    private String getEntryIdKey() {
        return context.isMaterialSettle() ? "entry.id" : "planentity.id";
    }

    private String getFinIdSelector() {
        // Joined as a comma-separated select string such as "id,entry.id"; the order may vary
        // since a HashSet is used, which is harmless because rows are read by name.
        Set<String> selectors = new HashSet<>(8);
        selectors.add("id");
        selectors.add(getEntryIdKey());
        return StringUtils.join(selectors, ",");
    }

    /**
     * Both branches require org, audited status, a non-standard currency and a non-zero unsettled
     * amount; period mode adds isperiod = true where the other branch adds bookdate on or before
     * the end date.
     */
    private QFilter getFinFilter() {
        QFilter filter;
        if (context.isPeriod()) {
            filter = new QFilter("org", "=", context.getOrgId());
            filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            filter.and(new QFilter("currency", "<>", context.getStandardCurrencyId()));
            filter.and(new QFilter("isperiod", "=", Boolean.TRUE));
            if (context.isMaterialSettle()) {
                filter.and(new QFilter("entry.e_unsettleamt", "<>", 0));
            } else {
                filter.and(new QFilter("planentity.unplansettleamt", "<>", 0));
            }
        } else {
            filter = new QFilter("org", "=", context.getOrgId());
            filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            filter.and(new QFilter("bookdate", "<=", context.getEndDate()));
            filter.and(new QFilter("currency", "<>", context.getStandardCurrencyId()));
            if (context.isMaterialSettle()) {
                filter.and(new QFilter("entry.e_unsettleamt", "<>", 0));
            } else {
                filter.and(new QFilter("planentity.unplansettleamt", "<>", 0));
            }
        }
        return filter;
    }

    /**
     * Header fields describe the main-side bill of a settlement record, and entry fields describe
     * each counter-side bill.
     */
    private String getSettleSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("billentity");
        selector.add("settledate");
        selector.add("totalsettleamt");
        selector.add("localtotalsettleamt");
        selector.add("mainbillid");
        selector.add("mainbillentryid");
        selector.add("settlerelation");
        selector.add("entry.e_billentity");
        selector.add("entry.settleamt");
        selector.add("entry.localsettleamt");
        selector.add("entry.billid");
        selector.add("entry.billentryid");
        return StringUtils.join(selector.toArray(), ",");
    }

    private QFilter getSettleMainFilter() {
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("settledate", ">", context.getEndDate()));
        filter.and(new QFilter("billentity", "=", getEntityKey()));
        filter.and(new QFilter("mainbizdate", "<=", context.getEndDate()));
        filter.and(new QFilter("maincurrency", "<>", context.getStandardCurrencyId()));
        return filter;
    }

    /**
     * Returns the primary keys of the main-side records, or an empty set for a null or empty
     * array.
     */
    private Set<Object> getSettleMainDataSetIds(DynamicObject[] settleMainDatas) {
        Set<Object> set = new HashSet<>(16);
        if (EmptyUtils.isNotEmpty(settleMainDatas)) {
            for (DynamicObject data : settleMainDatas) {
                Object billId = data.getPkValue();
                set.add(billId);
            }
        }
        return set;
    }

    /**
     * Same idea as the main filter but applied to the entry side: the counter bill is this type,
     * dated on or before the end date and in a foreign currency.
     */
    private QFilter getSettleAssistFilter(Set<Object> settleMainDataSetIds) {
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("id", "not in", settleMainDataSetIds));
        filter.and(new QFilter("settledate", ">", context.getEndDate()));
        filter.and(new QFilter("entry.e_billentity", "=", getEntityKey()));
        filter.and(new QFilter("entry.billdate", "<=", context.getEndDate()));
        filter.and(new QFilter("entry.currency", "<>", context.getStandardCurrencyId()));
        return filter;
    }

    /**
     * Collects entry ids, not bill ids: mainbillentryid when the main side is this bill type, and
     * billentryid of each matching entry. Entry sides are skipped for the PAYTRANS, ARTRANSFER and
     * PREMSETTLE relations while the main side still counts; convertSettleBillToVO applies the
     * same rules, so both must change together.
     */
    private Set<Object> getIdOrEntryIdBySettle(DynamicObject[] settleRecordArr) {
        Set<Object> billIdSet = new HashSet<>();
        for (DynamicObject settleRecord : settleRecordArr) {
            if ("ar_finarbill".equals(settleRecord.get("billentity"))) {
                billIdSet.add(settleRecord.get("mainbillentryid"));
            }

            List<String> notParticipateSettleRelation = new ArrayList<>(3);
            notParticipateSettleRelation.add(SettleRelationEnum.PAYTRANS.getValue());
            notParticipateSettleRelation.add(SettleRelationEnum.ARTRANSFER.getValue());
            notParticipateSettleRelation.add(SettleRelationEnum.PREMSETTLE.getValue());
            if (!notParticipateSettleRelation.contains(settleRecord.getString("settlerelation"))) {
                DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    if ("ar_finarbill".equals(entry.get("e_billentity"))) {
                        billIdSet.add(entry.get("billentryid"));
                    }
                }
            }
        }
        return billIdSet;
    }

    /**
     * 核销流水数据封装
     *
     * @param settleRecordArr 核销流水
     */
    private List<CalculateVO> convertSettleBillToVO(DynamicObject[] settleRecordArr) {
        // Each matching side yields one VO typed ap_settlerecord whose balances are the settled
        // amounts. Example: a record with main entry 50 settled 100 and a counter entry 60 of the
        // same bill type settled 100 gives two VOs. A null array gives an empty list.
        List<CalculateVO> voList = new ArrayList<>();
        if (settleRecordArr != null) {
            for (DynamicObject bill : settleRecordArr) {
                if ("ar_finarbill".equals(bill.get("billentity"))) {
                    CalculateVO vo = new CalculateVO();
                    vo.setBillType("ap_settlerecord");
                    vo.setBillId(bill.getLong("mainbillid"));
                    vo.setBillEntryId(bill.getLong("mainbillentryid"));
                    vo.setBalance(bill.getBigDecimal("totalsettleamt"));
                    vo.setLocalBalance(bill.getBigDecimal("localtotalsettleamt"));
                    voList.add(vo);
                }
                List<String> notParticipateSettleRelation = new ArrayList<>(3);
                notParticipateSettleRelation.add(SettleRelationEnum.PAYTRANS.getValue());
                notParticipateSettleRelation.add(SettleRelationEnum.ARTRANSFER.getValue());
                notParticipateSettleRelation.add(SettleRelationEnum.PREMSETTLE.getValue());
                if (!notParticipateSettleRelation.contains(bill.getString("settlerelation"))) {
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entries) {
                        if ("ar_finarbill".equals(entry.get("e_billentity"))) {
                            CalculateVO vo = new CalculateVO();
                            vo.setBillType("ap_settlerecord");
                            vo.setBillId(entry.getLong("billid"));
                            vo.setBillEntryId(entry.getLong("billentryid"));
                            vo.setBalance(entry.getBigDecimal("settleamt"));
                            vo.setLocalBalance(entry.getBigDecimal("localsettleamt"));
                            voList.add(vo);
                        }
                    }
                }
            }
        }
        return voList;
    }

    /**
     * Unlike getFinFilter there is no status, currency or unsettled-amount condition, so entries
     * that are fully settled now but were settled after the end date are still found.
     */
    private QFilter getUnexpectedFinFilter(Set<Object> finBillIdSet) {
        QFilter filter = new QFilter(getEntryIdKey(), "in", finBillIdSet);
        filter.and(new QFilter("bookdate", "<=", context.getEndDate()));
        filter.and(new QFilter("org", "=", context.getOrgId()));
        return filter;
    }

    /**
     * Groups rows by bill id. Example: rows (1,11), (1,12), (2,21) give VO 1 with entries [11,12]
     * and VO 2 with [21]. Ids are parsed from their string form, so a null entry id throws.
     */
    private List<CommonBillVO> buildCommonBillVOByFin(DataSet finDataSet, Map<Object, CommonBillVO> temporaryVOMap) {
        if (EmptyUtils.isNotEmpty(finDataSet)) {
            String idKey = getEntryIdKey();
            for (Row row : finDataSet) {
                Object billId = row.get("id");
                Object entryId = row.get(idKey);
                if (EmptyUtils.isEmpty(temporaryVOMap.get(billId))) {
                    CommonBillVO commonBillVO = new CommonBillVO(Long.parseLong(billId.toString()));
                    commonBillVO.getEntryIds().add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId, commonBillVO);
                } else {
                    temporaryVOMap.get(billId).getEntryIds().add(Long.parseLong(entryId.toString()));
                }
            }
        }
        return new ArrayList<>(temporaryVOMap.values());
    }

    /**
     * The two sets are matched separately, so a row is selected when its bill id is in one set and
     * its entry id in the other.
     */
    private QFilter getFilterByCommonBillVO(List<CommonBillVO> subbillids) {
        Set<Long> idSet = new HashSet<>(subbillids.size());
        Set<Long> entryIdSet = new HashSet<>(subbillids.size());
        for (CommonBillVO commonBillVO : subbillids) {
            idSet.add(commonBillVO.getId());
            entryIdSet.addAll(commonBillVO.getEntryIds());
        }
        QFilter filter = new QFilter("id", "in", idSet);
        filter.and(new QFilter(getEntryIdKey(), "in", entryIdSet));
        return filter;
    }

    /**
     * Builds one VO per row keyed by entry id, so a later row with the same entry id replaces an
     * earlier one. A null data set gives an empty map.
     */
    private Map<Object, CalculateVO> convertFinBillToVO(DataSet finDataSet) {
        Map<Object, CalculateVO> billVOMap = new HashMap<>(64);
        if (finDataSet != null) {
            for (Row row : finDataSet) {
                CalculateVO vo = new CalculateVO();
                vo.setBillType("ar_finarbill");
                vo.setBillId(row.getLong("id"));
                vo.setBillEntryId(row.getLong(getEntryIdKey()));
                vo.setBillNo(row.getString("billno"));
                vo.setAsstactType(row.getString("asstacttype"));
                vo.setAsstactId(row.getLong("asstact"));
                vo.setDepartmentId(row.getLong("department"));
                vo.setRemark(row.getString("remark"));
                vo.setBizDate(row.getDate("bizdate"));
                vo.setCurrencyId(row.getLong("currency"));
                vo.setExrateTableId(row.getLong("exratetable"));
                vo.setExchangeRate(row.getBigDecimal("exchangerate"));
                // The quotation must be set before the current rate is read, because
                // getCurExchangeRate takes vo.getQuotation(); the bill's own quotation is kept
                // apart in srcBillQuotation.
                vo.setQuotation(getQuotation(vo.getBillNo(), row.getLong("exratetable"), row.getLong("currency")));
                vo.setSrcBillQuotation(row.getString("quotation"));
                vo.setCurExchangeRate(getCurExchangeRate(vo.getBillNo(), vo.getExrateTableId(), vo.getCurrencyId(), vo.getQuotation()));
                if (context.isMaterialSettle()) {
                    vo.setLocalBalance(row.getBigDecimal("entry.e_unsettlelocalamt"));
                    vo.setMaterialId(row.getLong("entry.e_material"));
                    vo.setExpenseItemId(row.getLong("entry.e_expenseitem"));
                    vo.setProjectId(row.getLong("entry.project"));
                    vo.setBalance(row.getBigDecimal("entry.e_unsettleamt"));
                } else {
                    vo.setLocalBalance(row.getBigDecimal("planentity.unplansettlelocamt"));
                    vo.setBalance(row.getBigDecimal("planentity.unplansettleamt"));
                }
                // Runs after all standard fields are set, so it can read or override them.
                extendFieldVoluation(vo, row);
                billVOMap.put(vo.getBillEntryId(), vo);
            }
        }
        return billVOMap;
    }

}
