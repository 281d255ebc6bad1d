/*
 * Gathers the foreign-currency payment bill entries of an org for exchange-rate adjustment at a
 * period end and turns them into calculation records. getBillIds queries the qualifying payment
 * bills and loads the settlement records settled after the end date that involve payment bills. It
 * keeps those settlements as inverse bills, adds the payment bill entries they point to, and
 * merges all rows per bill id. getBills reloads the chosen ids with the full field list and builds
 * one CalculateVO per entry, while getProcessBills sums the inverse bills per entry. In this class
 * only getBillIds calls setInverseBills, so getProcessBills depends on it having run first.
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
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.adjexch.AdjustExchangeContext;
import kd.fi.arapcommon.vo.adjexch.CalculateVO;
import kd.fi.arapcommon.vo.adjexch.CommonBillVO;

import org.apache.commons.lang.StringUtils;

/**
 * 付款单处理handle
 */
public class PaymentBillHandler extends BillHandler {

    protected static final Log logger = LogFactory.getLog(PaymentBillHandler.class);

    public PaymentBillHandler() {
        super();
    }

    /**
     * The filters read the org id, end date and standard currency from the inherited context, so a
     * handler that runs queries needs one.
     */
    public PaymentBillHandler(AdjustExchangeContext context) {
        super(context);
    }

    @Override
    public List<CommonBillVO> getBillIds() {
        // The map is keyed by bill id, so a bill returned by both payment queries ends up as one
        // CommonBillVO holding the entry ids from both.
        List<CommonBillVO> resultOfCommonBillVOS = new ArrayList(32);
        Map<Object, CommonBillVO> temporaryVOMap = new HashMap(32);

        //查询付款单单据
        QFilter paymentFilter = getPaymentFilter();
        // Only ids are read here; getBills reloads the full columns for the selected bills later.
        DataSet paymentDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(), "id,entry.id", paymentFilter.toArray(), "bizdate");

        //查询关联到付款单未跟踪业务的结算数据
        String settleSelector = getSettleSelector();
        QFilter settleMainFilter = getSettleMainFilter();
        // Settlement records are loaded twice: once where the payment bill is the header bill and
        // once where it is an entry bill, and the two arrays are then joined.
        DynamicObject[] settleMainDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector, settleMainFilter.toArray());

        Set<Object> settleMainDataSetIds = getSettleMainDataSetIds(settleMainDatas);
        QFilter settleAssistFilter = getSettleAssistFilter(settleMainDataSetIds);
        DynamicObject[] settleAssistDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector, settleAssistFilter.toArray());

        //两部分结算数据 合并后 取出分录id
        DynamicObject[] settleRecordArr = (DynamicObject[]) ArrayUtils.addAll(settleMainDatas, settleAssistDatas);
        // The set holds payment bill entry ids (mainbillentryid or billentryid), not bill ids,
        // which is why getUnexpectedPaymentFilter matches it against entry.id.
        Set<Object> paymentBillIdSet = getIdOrEntryIdBySettle(settleRecordArr);

        //结算数据转为CalculateVO，作为反向单据
        setInverseBills(convertSettleBillToVO(settleRecordArr));

        //查询结算数据关联到的付款单
        DataSet unexpectedPaymentDataSet = null;
        // With no settled entries the second query is skipped and its dataset stays null, which
        // the finally block checks before closing.
        if (!paymentBillIdSet.isEmpty()) {
            QFilter unexpectedPaymentFilter = getUnexpectedPaymentFilter(paymentBillIdSet);
            unexpectedPaymentDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(), "id,entry.id", unexpectedPaymentFilter.toArray(), "");
        }

        //将数据塞入map 用于去重
        try {
            // Both calls write into the same map, so their order only decides which query first
            // creates a bill's CommonBillVO.
            buildCommonBillVOByPayment(paymentDataSet, temporaryVOMap);
            buildCommonBillVOByPayment(unexpectedPaymentDataSet, temporaryVOMap);
        } finally {
            paymentDataSet.close();
            if (unexpectedPaymentDataSet != null) {
                unexpectedPaymentDataSet.close();
            }
        }

        // The result follows HashMap iteration order, so the bizdate ordering of the first query
        // is not kept.
        resultOfCommonBillVOS.addAll(new ArrayList(temporaryVOMap.values()));
        return resultOfCommonBillVOS;
    }

    @Override
    public Map<Object, CalculateVO> getBills(List<CommonBillVO> subBillIds) {
        List<String> selector = getSelector();
        // The filter limits both ids and entry ids, so only entries that were chosen in getBillIds
        // come back.
        QFilter idAndEntryIdFilter = getFilterByCommonBillVO(subBillIds);
        DataSet paymentDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(), AdjustExchHelper.generateSelector(selector), idAndEntryIdFilter.toArray(), "bizdate");
        try {
            return convertPaymentBillToVO(paymentDataSet);
        } finally {
            paymentDataSet.close();
        }
    }

    @Override
    public Map<Object, CalculateVO> getProcessBills() {
        Map<Object, CalculateVO> processBillVOMap = new HashMap(64);
        List<CalculateVO> calculateVOS = getInverseBills();
        for (CalculateVO calculateVO : calculateVOS) {
            // Inverse bills for the same entry are merged by adding their amounts; for example,
            // settlements of 30 and 20 on entry 101 give one record with balance 50. The first
            // record seen for an entry is the one stored and updated, so that object from the
            // inverse-bill list has its balances changed in place.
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
        // Lists each header and entry column that convertPaymentBillToVO reads from a row.
        List<String> selector = new ArrayList(16);
        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("exratetable");
        selector.add("exchangerate");
        selector.add("currency");
        selector.add("payeetype");
        selector.add("payee");
        selector.add("description");
        selector.add("payquotation");
        selector.add("entry.id");
        selector.add("entry.e_material");
        selector.add("entry.e_expenseitem");
        selector.add("entry.e_unsettledamt");
        selector.add("entry.e_unsettledlocalamt");
        selector.add("entry.project");
        return selector;
    }

    @Override
    public String getEntityKey() {
        // The same literal is written directly in the settlement checks below, so changing this
        // key means changing those comparisons too.
        return "cas_paybill";
    }

    /**
     * 可处理的付款单
     * 要求 已审核、业务日期不晚于期末、币别不为本位币、未结算金额不为0
     */
    private QFilter getPaymentFilter(){
        // Beyond the conditions in the comment above, an entry also needs a partial-payment type
        // whose business type is in getBizType(true), the same list that isPaidBillType checks. It
        // also needs the context org as its entry settlement org.
        QFilter filter = new QFilter("billstatus", "=", "D");
        filter.and(new QFilter("bizdate", "<=", context.getEndDate()));
        filter.and(new QFilter("currency", "<>", context.getStandardCurrencyId()));
        filter.and(new QFilter("entry.e_paymenttype.biztype", "in", AdjustExchHelper.getBizType(true)));
        filter.and(new QFilter("entry.e_paymenttype.ispartpayment","=","1"));
        filter.and(new QFilter("entry.settleorg", "=", context.getOrgId()));
        filter.and(new QFilter("entry.e_unsettledamt", "<>", 0));
        return filter;
    }

    /**
     * 结算记录的查询字段，包含表头和分录
     */
    private String getSettleSelector() {
        List<String> selector = new ArrayList(16);
        selector.add("billentity");
        selector.add("settledate");
        selector.add("totalsettleamt");
        selector.add("localtotalsettleamt");
        selector.add("mainbillid");
        selector.add("mainbillentryid");
        selector.add("settlerelation");
        selector.add("paypropertytype");
        selector.add("paypropertyfield");
        selector.add("entry.e_billentity");
        selector.add("entry.settleamt");
        selector.add("entry.localsettleamt");
        selector.add("entry.billid");
        selector.add("entry.billentryid");
        selector.add("entry.e_paypropertytype");
        selector.add("entry.e_paypropertyfield");
        // Returned as one comma-separated string because BusinessDataServiceHelper.load takes the
        // selector in that form.
        return StringUtils.join(selector.toArray(), ",");
    }

    /**
     * 主表单据 要求 结算日期晚于期末 且单据日期不晚于期末 且主表币别不为本位币
     */
    private QFilter getSettleMainFilter() {
        // Selects settlement records whose header bill is a payment bill dated in the period but
        // settled after the end date.
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("settledate", ">", context.getEndDate()));
        filter.and(new QFilter("billentity", "=", getEntityKey()));
        filter.and(new QFilter("mainbizdate", "<=", context.getEndDate()));
        filter.and(new QFilter("maincurrency", "<>", context.getStandardCurrencyId()));
        return filter;
    }

    private Set<Object> getSettleMainDataSetIds(DynamicObject[] settleMainDatas) {
        Set<Object> set = new HashSet(16);
        // An empty or missing array gives an empty id set, so the later query excludes nothing.
        if (EmptyUtils.isNotEmpty(settleMainDatas)) {
            for (DynamicObject data : settleMainDatas) {
                Object billId = data.getPkValue();
                set.add(billId);
            }
        }
        return set;
    }

    /**
     * 分录单据 要求 结算日期晚于期末 且分录单据日期不晚于期末 且分录单据币别不为本位币
     * 排除主表查询已取到的结算记录，避免重叠
     */
    private QFilter getSettleAssistFilter(Set<Object> settleMainDataSetIds) {
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        // Leaving out records already found by the header query keeps a settlement that matches
        // both filters from being counted twice among the inverse bills.
        filter.and(new QFilter("id", "not in", settleMainDataSetIds));
        filter.and(new QFilter("settledate", ">", context.getEndDate()));
        filter.and(new QFilter("entry.e_billentity", "=", getEntityKey()));
        filter.and(new QFilter("entry.billdate", "<=", context.getEndDate()));
        filter.and(new QFilter("entry.currency", "<>", context.getStandardCurrencyId()));
        return filter;
    }

    private Set<Object> getIdOrEntryIdBySettle(DynamicObject[] settleRecordArr) {
        Set<Object> billIdSet = new HashSet();
        List<String> bizType = AdjustExchHelper.getBizType(true);
        // One settlement record can add both its header entry id and several of its entry ids when
        // the payment bill appears in both places.
        for (DynamicObject settleRecord : settleRecordArr) {
            //如果主表单据是自己 就取主表分录id
            if ("cas_paybill".equals(settleRecord.get("billentity"))) {
                DynamicObject paypropertyfield = settleRecord.getDynamicObject("paypropertyfield");
                String paypropertyType = settleRecord.getString("paypropertytype");
                if (isPaidBillType(paypropertyfield, paypropertyType, bizType)) {
                    billIdSet.add(settleRecord.get("mainbillentryid"));
                }
            }
            //如果分录单据是自己 就取分录id
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                if ("cas_paybill".equals(entry.get("e_billentity"))) {
                    DynamicObject paypropertyfield = entry.getDynamicObject("e_paypropertyfield");
                    String paypropertyType = entry.getString("e_paypropertytype");
                    if (isPaidBillType(paypropertyfield, paypropertyType, bizType)) {
                        billIdSet.add(entry.get("billentryid"));
                    }
                }
            }
        }
        return billIdSet;
    }

    /**
     * 结算数据的单条数据转为CalculateVO
     */
    private List<CalculateVO> convertSettleBillToVO(DynamicObject[] settleRecordArr) {
        List<CalculateVO> voList = new ArrayList(8);
        // The rules for picking a header or an entry match getIdOrEntryIdBySettle, so each settled
        // entry id found there has an inverse record here.
        if (settleRecordArr != null) {
            List<String> bizType = AdjustExchHelper.getBizType(true);
            for (DynamicObject bill : settleRecordArr) {
                //如果主表单据是我 就取主表数据
                if ("cas_paybill".equals(bill.get("billentity"))) {
                    DynamicObject paypropertyfield = bill.getDynamicObject("paypropertyfield");
                    String paypropertyType = bill.getString("paypropertytype");
                    if (isPaidBillType(paypropertyfield, paypropertyType, bizType)) {
                        CalculateVO vo = new CalculateVO();
                        // A header record takes the total settled amounts, while an entry record
                        // below takes that entry's own settled amounts.
                        vo.setBillType("ap_settlerecord");
                        //单据id、单据分录id
                        vo.setBillId(bill.getLong("mainbillid"));
                        vo.setBillEntryId(bill.getLong("mainbillentryid"));
                        vo.setBalance(bill.getBigDecimal("totalsettleamt"));
                        vo.setLocalBalance(bill.getBigDecimal("localtotalsettleamt"));
                        voList.add(vo);
                    }
                }
                //如果分录单据是我 就取分录数据
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    if ("cas_paybill".equals(entry.get("e_billentity"))) {
                        DynamicObject paypropertyfield = entry.getDynamicObject("e_paypropertyfield");
                        String paypropertyType = entry.getString("e_paypropertytype");
                        if (isPaidBillType(paypropertyfield, paypropertyType, bizType)) {
                            CalculateVO vo = new CalculateVO();
                            vo.setBillType("ap_settlerecord");
                            //单据id、单据分录id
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

    private QFilter getUnexpectedPaymentFilter(Set<Object> paymentBillIdSet) {
        // This has fewer conditions than getPaymentFilter: it does not check billstatus, currency
        // or unsettled amount. So an entry with no unsettled amount left today, because it was
        // settled after the end date, is still returned.
        QFilter filter = new QFilter("entry.id", "in", paymentBillIdSet);
        filter.and(new QFilter("bizdate", "<=", context.getEndDate()));
        filter.and(new QFilter("org", "=", context.getOrgId()));
        return filter;
    }

    /**
     * 将付款单数据塞入map 且去重
     */
    private List<CommonBillVO> buildCommonBillVOByPayment(DataSet paymentDataSet, Map<Object, CommonBillVO> temporaryVOMap) {
        // This also receives the second dataset, which is null when no settled entries were found,
        // and only loops when the emptiness check passes.
        if (EmptyUtils.isNotEmpty(paymentDataSet)){
            for (Row row : paymentDataSet) {
                Object billId = row.get("id");
                Object entryId = row.get("entry.id");

                if (EmptyUtils.isEmpty(temporaryVOMap.get(billId))) {
                    // A bill's first row creates its CommonBillVO; later rows only add their entry
                    // id to it.
                    CommonBillVO commonBillVO = new CommonBillVO(Long.parseLong(billId.toString()));
                    commonBillVO.getEntryIds().add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId, commonBillVO);
                } else {
                    temporaryVOMap.get(billId).getEntryIds().add(Long.parseLong(entryId.toString()));
                }
            }
        }
        // Both callers in this class ignore the returned list and use the map they passed in.
        return new ArrayList(temporaryVOMap.values());
    }

    /**
     * 按单据id和分录id过滤
     */
    private QFilter getFilterByCommonBillVO(List<CommonBillVO> subbillids) {
        // The ids and entry ids are gathered into two separate sets, so the filter matches any
        // listed entry that belongs to any listed bill rather than exact pairs.
        Set<Long> idSet = new HashSet(subbillids.size());
        Set<Long> entryIdSet = new HashSet(subbillids.size());
        for (CommonBillVO commonBillVO : subbillids) {
            idSet.add(commonBillVO.getId());
            entryIdSet.addAll(commonBillVO.getEntryIds());
        }
        QFilter filter = new QFilter("id", "in", idSet);
        filter.and(new QFilter("entry.id", "in", entryIdSet));
        return filter;
    }

    private Map<Object, CalculateVO> convertPaymentBillToVO(DataSet paymentDataSet) {
        Map<Object, CalculateVO> billVOMap = new HashMap(64);
        // Each row is one bill entry. The map is keyed by entry id, so a bill with three entries
        // gives three records.
        if (paymentDataSet != null) {
            for (Row row : paymentDataSet) {
                CalculateVO vo = new CalculateVO();
                vo.setBillType("cas_paybill");
                vo.setBillId(row.getLong("id"));
                vo.setBillEntryId(row.getLong("entry.id"));
                vo.setBillNo(row.getString("billno"));
                vo.setAsstactType(row.getString("payeetype"));
                vo.setAsstactId(row.getLong("payee"));
                vo.setRemark(row.getString("description"));
                vo.setBizDate(row.getDate("bizdate"));
                vo.setCurrencyId(row.getLong("currency"));
                vo.setExrateTableId(row.getLong("exratetable"));
                vo.setMaterialId(row.getLong("entry.e_material"));
                vo.setExpenseItemId(row.getLong("entry.e_expenseitem"));
                vo.setProjectId(row.getLong("entry.project"));
                vo.setBalance(row.getBigDecimal("entry.e_unsettledamt"));
                vo.setExchangeRate(row.getBigDecimal("exchangerate"));
                vo.setLocalBalance(row.getBigDecimal("entry.e_unsettledlocalamt"));
                // The quotation is worked out before the current exchange rate because
                // getCurExchangeRate takes it as an argument.
                vo.setQuotation(getQuotation(vo.getBillNo(), row.getLong("exratetable"), row.getLong("currency")));
                vo.setSrcBillQuotation(row.getString("payquotation"));
                vo.setCurExchangeRate(getCurExchangeRate(vo.getBillNo(), row.getLong("exratetable"), row.getLong("currency"), vo.getQuotation()));
                // Called after all standard fields are set, so extra field values from the row are
                // added on top of them.
                extendFieldVoluation(vo, row);
                billVOMap.put(vo.getBillEntryId(), vo);
            }
        }
        return billVOMap;
    }

    /**
     * 付款单未跟踪实际业务的判断
     * 属性类型-付款类型 且业务类型在给定范围内
     */
    private boolean isPaidBillType(DynamicObject paypropertyfield, String paypropertyType, List<String> bizType) {
        // A null pay property field, another property type, or a business type outside bizType all
        // yield false.
        if (paypropertyfield != null && "cas_paymentbilltype".equals(paypropertyType) && bizType.contains(paypropertyfield.getString("biztype")))
            return true;
        return false;
    }

}
