/*
 * Picks out receivable receipt bills (entity "ar_receivedbill") whose currency differs from the
 * context's standard currency and that are dated no later than the context end date, and turns
 * them into values for exchange adjustment. getBillIds runs two id queries: bills with a nonzero
 * unsettled amount, and bill entries named by "ap_settlerecord" records settled after the end
 * date. It merges both into one CommonBillVO per bill. It also passes each of those settled
 * amounts to setInverseBills, and getProcessBills sums what getInverseBills returns per entry id.
 * getBills then loads full rows for chosen bill ids and entry ids into CalculateVOs, keyed by
 * entry id, with a local balance worked out from the stored rate.
 */
package kd.fi.arapcommon.service.adjustexch;

import java.math.BigDecimal;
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
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.adjexch.AdjustExchangeContext;
import kd.fi.arapcommon.vo.adjexch.CalculateVO;
import kd.fi.arapcommon.vo.adjexch.CommonBillVO;

import org.apache.commons.lang.StringUtils;

/**
 * Handles the "ar_receivedbill" entity. Every filter here scopes by the inherited context's org,
 * end date and standard currency.
 */
public class ReceivedBillHandler extends BillHandler {

    protected final static Log logger = LogFactory.getLog(ReceivedBillHandler.class);

    public ReceivedBillHandler() {
    }

    /**
     * The context given here supplies the org id, end date, standard currency id and precision
     * that every query and rounding step in this class reads.
     */
    public ReceivedBillHandler(AdjustExchangeContext _context) {
        super(_context);

    }

    @Override
    public List<CommonBillVO> getBillIds()
    {
        /** 存放最终返回的集和 */
        List<CommonBillVO> resultOfCommonBillVOS = new ArrayList<CommonBillVO>(32);
        // Keyed by bill id, so a bill found by both the balance query and the settlement-driven
        // query ends up as one CommonBillVO carrying the entry ids of both.
        Map<Object, CommonBillVO> temporaryVOMap = new HashMap<Object, CommonBillVO>(32);

        // 查询币别为非综本位币并且非期末的所有有余额的收款单
        QFilter receivedFilter = getReceivedFilter();
        // Only ids are fetched here, one row per entry; full fields are loaded later by getBills
        // for the ids chosen.
        DataSet receivedDataSet = QueryServiceHelper
                .queryDataSet("adjustexchange", this.getEntityKey(), "id,entry.id", receivedFilter.toArray(), "bizdate");

        // 查询在期间内的收款单的核销单(非期末)
        String settleSelector = getSettleSelector();
        // Main side: settlement records whose header bill is of this entity, settled after the end
        // date for a bill dated on or before it.
        QFilter settleMainFilter = getSettleMainFilter();

        // 主列
        DynamicObject[] settleMainDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector, settleMainFilter.toArray());
        // 若有主单据是本次受理的单据，则本次核销涉及的同单据的核销记录从辅列中获取
        Set<Object> settleMainDataSetIds = getSettleMainDataSetIds(settleMainDatas);

        // 辅列
        QFilter settleAssistFilter = getSettleAssistFilter(settleMainDataSetIds);
        // Assist side: records where this entity appears among the entries. Records already loaded
        // as main are excluded by id, so no record is counted twice when it matches both sides.
        DynamicObject[] settleAssistDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector, settleAssistFilter.toArray());

        DynamicObject[] settleRecordArr = (DynamicObject[]) ArrayUtils.addAll(settleMainDatas, settleAssistDatas);
        // 获取收款单分录id
        Set<Object> receivedBillIdSet = getIdOrEntryIdBySettle(settleRecordArr);

        // Each settled amount, from a header or an entry, becomes a CalculateVO that
        // getProcessBills later sums per entry.
        setInverseBills(convertSettleBillToVO(settleRecordArr));

        DataSet unexpectedReceivedDataSet = null;
        // The second query has no status, currency or balance condition, so entries whose
        // unsettled amount is now zero still come back. Their balance at the end date is restored
        // from settlements made after it. It runs only when the settlement records named at least
        // one entry.
        if (!receivedBillIdSet.isEmpty()) {
            // 收款单中 有余额的收款单
            QFilter unexpectedReceivedFilter = getUnexpectedReceivedFilter(receivedBillIdSet);
            unexpectedReceivedDataSet = QueryServiceHelper
                    .queryDataSet("adjustexchange", this.getEntityKey(), "id,entry.id", unexpectedReceivedFilter.toArray(),"");
        }

        // Both data sets are closed even when building fails; the second may be null when no
        // settlement named a receipt entry.
        try {
            buildCommonBillVOByReceived(receivedDataSet, temporaryVOMap);
            buildCommonBillVOByReceived(unexpectedReceivedDataSet, temporaryVOMap);
        } finally {
            receivedDataSet.close();
            if (unexpectedReceivedDataSet != null) {
                unexpectedReceivedDataSet.close();
            }
        }

        // The order comes from the HashMap values, so callers should not rely on the order of
        // bills.
        resultOfCommonBillVOS.addAll(new ArrayList<CommonBillVO>(temporaryVOMap.values()));

        return resultOfCommonBillVOS;
    }

    @Override
    public Map<Object, CalculateVO> getBills(List<CommonBillVO> subBillIds) {
        List<String> selector = getSelector();
        QFilter idAndEntryIdFilter = getFilterByCommonBillVO(subBillIds);
        // Ordered by business date; the selector is built from getSelector through
        // AdjustExchHelper.
        DataSet receivedDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(), AdjustExchHelper.generateSelector(selector), idAndEntryIdFilter.toArray(),
                "bizdate");
        // The data set is fully read into the map before the finally block closes it.
        try {
            return convertReceivedBillToVO(receivedDataSet);
        } finally {
            receivedDataSet.close();
        }
    }

    @Override
    public Map<Object, CalculateVO> getProcessBills() {
        // Sums the inverse values per entry id. For example, two settlements on entry 5 of 100 and
        // 30 give one value with balance 130. The first CalculateVO seen for an entry is changed
        // in place rather than copied.
        Map<Object, CalculateVO> processBillVOMap = new HashMap<Object, CalculateVO>(64);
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
        // Sixteen columns, covering every field convertReceivedBillToVO reads, including
        // quotation, which picks multiply or divide for the local balance.
        List<String> selector = new ArrayList<String>(17);
        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("exratetable");
        selector.add("exchangerate");
        selector.add("currency");
        selector.add("asstacttype");
        selector.add("asstact");
        selector.add("department");
        selector.add("description");
        selector.add("quotation");
        selector.add("entry.id");
        selector.add("entry.e_material");
        selector.add("entry.e_expenseitem");
        selector.add("entry.e_unsettledamt");
        selector.add("entry.project");


        return selector;
    }

    @Override
    public String getEntityKey() {
        return "ar_receivedbill";
    }

    private QFilter getReceivedFilter() {
        // Status "C", a foreign currency, this org, dated up to the end date, and an entry
        // unsettled amount other than zero. Negative balances therefore pass too.
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and(new QFilter("currency", "<>", context.getStandardCurrencyId()));
        filter.and(new QFilter("org", "=", context.getOrgId()));
        filter.and(new QFilter("bizdate", "<=", context.getEndDate()));
        filter.and(new QFilter("entry.e_unsettledamt", "<>", 0));

        return filter;
    }

    private String getSettleSelector() {
        // Header fields describe a settlement whose main bill is the receipt; entry fields
        // describe receipts settled as the other party. The list is joined with commas, the form
        // load expects.
        List<String> selector = new ArrayList<String>(16);
        // 核销类型
        selector.add("billentity");
        // 核销日期
        selector.add("settledate");
        // 本位币核销金额
        selector.add("totalsettleamt");
        // 综合本位币核销金额
        selector.add("localtotalsettleamt");
        // 收款单id
        selector.add("mainbillid");
        // 收款单分录id
        selector.add("mainbillentryid");
        // 国际化核销类型
        selector.add("settlerelation");

        // 分录单据类型
        selector.add("entry.e_billentity");
        // 核销金额
        selector.add("entry.settleamt");
        // 综合本位币核销金额
        selector.add("entry.localsettleamt");
        // 收款单id
        selector.add("entry.billid");
        // 收款单分录id
        selector.add("entry.billentryid");

        return StringUtils.join(selector.toArray(), ",");
    }

    /**
     * 获取主列核销记录
     * @return
     */
    private QFilter getSettleMainFilter() {
        // Settled after the end date on a main bill dated on or before it. Such amounts were still
        // open at the end date, which is why they are added back.
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("settledate", ">", context.getEndDate()));
        filter.and(new QFilter("billentity", "=", this.getEntityKey()));
        filter.and(new QFilter("mainbizdate", "<=", context.getEndDate()));
        filter.and(new QFilter("maincurrency", "<>", context.getStandardCurrencyId()));

        return filter;
    }

    /**
     * Collects primary keys of the main records; a null or empty array gives an empty set.
     */
    private Set<Object> getSettleMainDataSetIds(DynamicObject[] settleMainDatas) {
        Set<Object> set = new HashSet<Object>(16);
        if (EmptyUtils.isNotEmpty(settleMainDatas)) {
            for (DynamicObject data : settleMainDatas) {
                Object billId = data.getPkValue();
                set.add(billId);
            }
        }
        return set;
    }

    private QFilter getSettleAssistFilter(Set<Object> settleMainDataSetIds) {
        // Same date and currency rules as the main filter, but checked on entry fields, since here
        // the receipt is an entry rather than the header.
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("id", "not in", settleMainDataSetIds));
        filter.and(new QFilter("settledate", ">", context.getEndDate()));
        filter.and(new QFilter("entry.e_billentity", "=", this.getEntityKey()));
        filter.and(new QFilter("entry.billdate", "<=", context.getEndDate()));
        filter.and(new QFilter("entry.currency", "<>", context.getStandardCurrencyId()));
        return filter;
    }

    /**
     * Collects entry ids, not bill ids, from both the header and the entries.
     * getUnexpectedReceivedFilter then matches these against "entry.id".
     */
    private Set<Object> getIdOrEntryIdBySettle(DynamicObject[] settleRecordArr) {

        Set<Object> billIdSet = new HashSet<Object>();

        for (DynamicObject settleRecord : settleRecordArr) {
            if ("ar_receivedbill".equals(settleRecord.get("billentity"))) {
                billIdSet.add(settleRecord.get("mainbillentryid"));
            }

            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {

                // Entry-side ids are gathered for ar_receivedbill, matching the entries that
                // convertSettleBillToVO reads.
                if ("ar_receivedbill".equals(entry.get("e_billentity"))) {
                    billIdSet.add(entry.get("billentryid"));
                }
            }
        }

        return billIdSet;
    }

    /**
     * The same header and entry tests as getIdOrEntryIdBySettle, so every entry id gathered there
     * has matching settled amounts here. A null array yields an empty list.
     */
    private List<CalculateVO> convertSettleBillToVO(DynamicObject[] settleRecordArr) {
        List<CalculateVO> voList = new ArrayList<CalculateVO>(8);
        if (settleRecordArr != null) {
            for (DynamicObject bill : settleRecordArr) {
                if ("ar_receivedbill".equals(bill.get("billentity"))) {
                    CalculateVO vo = new CalculateVO();
                    vo.setBillType("ap_settlerecord");
                    vo.setBillId(bill.getLong("mainbillid"));
                    vo.setBillEntryId(bill.getLong("mainbillentryid"));
                    vo.setBalance(bill.getBigDecimal("totalsettleamt"));
                    vo.setLocalBalance(bill.getBigDecimal("localtotalsettleamt"));
                    voList.add(vo);

                }

                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    if ("ar_receivedbill".equals(entry.get("e_billentity"))) {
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
        return voList;
    }

    /**
     * 获取有余额的收款单
     * @param receivedBillIdSet
     * @return
     */
    private QFilter getUnexpectedReceivedFilter(Set<Object> receivedBillIdSet) {
        // 分录id
        QFilter filter = new QFilter("entry.id", "in", receivedBillIdSet);
        // No balance condition, so entries fully settled after the end date are still returned.
        filter.and(new QFilter("bizdate", "<=", context.getEndDate()));
        filter.and(new QFilter("org", "=", context.getOrgId()));
        return filter;
    }

    /**
     * A null or empty data set adds nothing; the caller uses only the side effect on the map.
     */
    private List<CommonBillVO> buildCommonBillVOByReceived(DataSet receivedDataSet, Map<Object, CommonBillVO> temporaryVOMap) {
        if (EmptyUtils.isNotEmpty(receivedDataSet))
            for (Row row : receivedDataSet) {

                Object billId = row.get("id");

                Object entryId = row.get("entry.id");

                // The first row for a bill creates its value object; later rows for the same bill
                // only add their entry id.
                if (EmptyUtils.isEmpty(temporaryVOMap.get(billId))) {

                    // Ids are parsed from their string form into long, so a non-numeric id would
                    // throw NumberFormatException.
                    CommonBillVO commonBillVO = new CommonBillVO(Long.parseLong(billId.toString()));
                    commonBillVO.getEntryIds().add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId, commonBillVO);

                } else {
                    temporaryVOMap.get(billId).getEntryIds().add(Long.parseLong(entryId.toString()));
                }
            }

        return new ArrayList<CommonBillVO>(temporaryVOMap.values());
    }

    private QFilter getFilterByCommonBillVO(List<CommonBillVO> subbillids) {
        // Gathers every bill id and every entry id across the batch into two flat sets.
        Set<Long> idSet = new HashSet<Long>(subbillids.size());
        Set<Long> entryIdSet = new HashSet<Long>(subbillids.size());
        for (CommonBillVO commonBillVO : subbillids) {
            idSet.add(commonBillVO.getId());
            entryIdSet.addAll(commonBillVO.getEntryIds());
        }

        // 单据id
        QFilter filter = new QFilter("id", "in", idSet);

        // 分录id
        filter.and(new QFilter("entry.id", "in", entryIdSet));
        return filter;
    }

    /**
     * Keyed by entry id; a second row with the same entry id would replace the first.
     */
    private Map<Object, CalculateVO> convertReceivedBillToVO(DataSet receivedDataSet) {
        Map<Object, CalculateVO> billVOMap = new HashMap<Object, CalculateVO>(64);

        if (receivedDataSet != null) {
            for (Row row : receivedDataSet) {
                CalculateVO vo = new CalculateVO();
                vo.setBillType("ar_receivedbill");
                vo.setBillId(row.getLong("id"));
                vo.setBillEntryId(row.getLong("entry.id"));
                vo.setBillNo(row.getString("billno"));
                vo.setAsstactType(row.getString("asstacttype"));
                vo.setAsstactId(row.getLong("asstact"));
                vo.setDepartmentId(row.getLong("department"));
                vo.setRemark(row.getString("description"));
                vo.setBizDate(row.getDate("bizdate"));
                vo.setCurrencyId(row.getLong("currency"));
                vo.setExrateTableId(row.getLong("exratetable"));
                vo.setMaterialId(row.getLong("entry.e_material"));
                vo.setExpenseItemId(row.getLong("entry.e_expenseitem"));
                vo.setProjectId(row.getLong("entry.project"));
                // The balance is the entry's current unsettled amount in the bill currency.
                vo.setBalance(row.getBigDecimal("entry.e_unsettledamt"));

                // 汇率
                vo.setExchangeRate(row.getBigDecimal("exchangerate"));
                // 综合本位币余额
                // 判断本位币是间接还是直接
                if ("0".equals(row.getString("quotation"))) {
                    // Quotation "0" multiplies, otherwise the amount is divided by the rate, both
                    // rounded half-up to the context precision. With precision 2 and balance 100,
                    // rate 7.1 gives 710.00, while rate 0.14 gives 100 / 0.14 = 714.2857, stored
                    // as 714.29. A zero rate makes the division throw ArithmeticException.
                    vo.setLocalBalance(vo.getBalance().multiply(vo.getExchangeRate()).setScale(this.context.getPrecision(), BigDecimal.ROUND_HALF_UP));
                } else {
                    vo.setLocalBalance(vo.getBalance().divide(vo.getExchangeRate(), this.context.getPrecision(), BigDecimal.ROUND_HALF_UP));
                }
                // 重新获取本位币报价方式
                vo.setQuotation(getQuotation(vo.getBillNo(), row.getLong("exratetable"), row.getLong("currency")));
                vo.setSrcBillQuotation(row.getString("quotation"));
                // 取当前的汇率
                vo.setCurExchangeRate(getCurExchangeRate(vo.getBillNo(), row.getLong("exratetable"), row.getLong("currency"), vo.getQuotation()));
                // 扩展字段核算值处理
                extendFieldVoluation(vo, row);
                // Extension fields are filled in from the same row before the value is stored.
                billVOMap.put(vo.getBillEntryId(), vo);

            }

        }
        return billVOMap;
    }

}
