/*
 * Gathers foreign-currency payment bills (ap_paidbill) for an exchange-rate adjustment run and
 * turns their entries into calculation records. getBillIds combines two sources: audited bills in
 * the organisation with unsettled entries dated up to the period end, and bills named by
 * settlement records (ap_settlerecord) settled after that end date. It merges both into one
 * CommonBillVO per bill id. Along the way it stores the settlement amounts through
 * setInverseBills, which getProcessBills later sums per entry, so getBillIds must run first.
 * getBills reloads the full fields for the chosen ids and entries and maps each row to a
 * CalculateVO keyed by entry id.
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

public class PaidBillHandler extends BillHandler{

    protected static final Log logger = LogFactory.getLog(PaidBillHandler.class);

    public PaidBillHandler() {
    }

    /**
     * The context supplies the organisation, period end date, standard currency and precision read
     * by every filter and conversion below.
     */
    public PaidBillHandler(AdjustExchangeContext context) {
        super(context);
    }

    /**
     * 查找符合条件的付款单
     * 先筛选出范围内未核销完成的付款单，再查找期末日之后的核销记录，
     * 据此找出期末日前业务日期的付款单分录，最后按付款单id合并分录
     */
    @Override
    public List<CommonBillVO> getBillIds() {
        List<CommonBillVO> resultOfCommonBillVOS = new ArrayList<>(32);
        // Keyed by bill id and shared by both buildCommonBillVOByPaid calls, so entries found by
        // either query end up under a single CommonBillVO per bill.
        final Map<Object,CommonBillVO> temporaryVOMap = new HashMap<>(32);

        //1、根据条件查找出当前符合条件的付款单数据
        QFilter paidFilter = this.getPaidFilter();

        // Returns one row per bill entry, ordered by business date.
        DataSet paidDataSet = QueryServiceHelper.queryDataSet(
                "adjustexchange",
                this.getEntityKey(),
                "id,entry.id",
                paidFilter.toArray(),
                "bizdate"
        );
        
        //2、查找参与核销的数据
        String settleSelector = getSettleSelector();
        // Main records are those whose main side is a payment bill. The assist query below finds
        // records where payment bills appear only among the entry lines.
        QFilter settleMainFilter = getSettleMainFilter();
        DynamicObject[] settleMainDatas = BusinessDataServiceHelper.load("ap_settlerecord",settleSelector,settleMainFilter.toArray());
        Set<Object> settleMainDataSetIds = this.getSettleMainDataSetIds(settleMainDatas);
        // The main record ids are passed in so the assist query excludes records already loaded by
        // the main query.
        QFilter settleAssistFilter = this.getSettleAssistFilter(settleMainDataSetIds);
        DynamicObject[] settleAssistDatas = BusinessDataServiceHelper.load("ap_settlerecord",settleSelector,settleAssistFilter.toArray());
        // Main and assist records are merged so both the id collection and the VO conversion see
        // every relevant settlement record.
        DynamicObject[] settleRecordArr = (DynamicObject[]) ArrayUtils.addAll(settleMainDatas,settleAssistDatas);

        //将核销数据中的付款单分录id放入到paidBillIdSet中
        Set<Object> paidBillIdSet = this.getIdOrEntryIdBySettle(settleRecordArr);

        //将核销数据中的核销记录转换成分录级别，并转换成CalculateVO的结构
        this.setInverseBills(this.convertSettleBillToVO(settleRecordArr));
        DataSet unexpectedPaidDataSet = null;
        // The second query runs only when settlement records name payment bill entries; otherwise
        // unexpectedPaidDataSet stays null.
        if(false == paidBillIdSet.isEmpty()){

            //核销数据中有付款单时，查找这些付款单分录中业务日期不晚于期末日的数据
            QFilter unexpectedPaidFilter = this.getUnexpectedPaidFilter(paidBillIdSet);
            // This query has no status or unsettled-amount condition, so entries fully settled
            // after the period end still come back, as long as they are dated on or before it.
            unexpectedPaidDataSet = QueryServiceHelper.queryDataSet(
                    "adjustexchange",
                    this.getEntityKey(),
                    "id,entry.id",
                    unexpectedPaidFilter.toArray(),
                    "bizdate"
            );
        }
        
        // The finally block closes both data sets even if grouping throws; the second is checked
        // for null because its query may have been skipped.
        try {
            //3、根据付款单的区间逻辑数据，转换成CommonBillVO的结构
            this.buildCommonBillVOByPaid(paidDataSet,temporaryVOMap);

            //4、将核销记录涉及的付款单合在一起后转换CommonBillVO的结构
            this.buildCommonBillVOByPaid(unexpectedPaidDataSet,temporaryVOMap);
        } finally {
            paidDataSet.close();
            if (unexpectedPaidDataSet != null) {
                unexpectedPaidDataSet.close();
            }
        }

        //5、将Map结构内的CommonBillVO放入到一个List中
        resultOfCommonBillVOS.addAll(new ArrayList<>(temporaryVOMap.values()));
        return resultOfCommonBillVOS;
    }

    /**
     * 通过之前获取到的单据id和分录id，获取付款单信息
     */
    @Override
    public Map<Object, CalculateVO> getBills(List<CommonBillVO> subBillIds) {
        List<String> selector = this.getSelector();
        // The ids and entry ids are flattened across all VOs, so a row is returned when its bill
        // id and its entry id each appear somewhere in the input.
        QFilter idAndEntryIdFilter = this.getFilterByCommonBillVO(subBillIds);
        DataSet paidDataSet = QueryServiceHelper.queryDataSet(
                "adjustexchange",
                this.getEntityKey(),
                AdjustExchHelper.generateSelector(selector),
                idAndEntryIdFilter.toArray(),
                "bizdate"
        );
        try {
            // Conversion happens inside the try because the rows are read from the open data set,
            // which is closed only afterwards.
            return this.convertPaidBillToVO(paidDataSet);
        } finally {
            paidDataSet.close();
        }
    }
    
    //按分录id汇总核销记录的金额
    @Override
    public Map<Object, CalculateVO> getProcessBills() {
        // Keyed by entry id. The first VO for an entry is stored as is, and later ones are added
        // into it, so that stored object is itself changed.
        final Map<Object,CalculateVO> processBillVOMap = new HashMap<>(64);
        List<CalculateVO> calculateVOS = this.getInverseBills();
        for (CalculateVO calculateVO : calculateVOS) {
            CalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            if (vo != null) {
                // Example: two settlement VOs for entry 7 with balances 100 and 50 leave one VO
                // for entry 7 with balance 150; local balances add the same way.
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
            } else {
                processBillVOMap.put(calculateVO.getBillEntryId(),calculateVO);
            }
        }
        return processBillVOMap;
    }

    @Override
    public List<String> getOriginSelector() {
        // These are the header and entry fields that convertPaidBillToVO reads from each row.
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("exratetable");
        selector.add("exchangerate");
        selector.add("currency");

        selector.add("payeetype");
        selector.add("payee");
        selector.add("usage");
        selector.add("department");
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
        return "ap_paidbill";
    }

    /**
     * 获取付款单的筛选条件
     * 单据状态为已审核
     * 币种为外币
     * 当前组织
     * 单据未被核销完成
     */
    private QFilter getPaidFilter() {
        QFilter filter = new QFilter("billstatus","=","C");
        filter.and(new QFilter("currency","<>",context.getStandardCurrencyId()));
        filter.and(new QFilter("org","=",context.getOrgId()));
        filter.and(new QFilter("bizdate","<=",context.getEndDate()));
        // Entry-level condition: only rows for entries with a nonzero unsettled amount are
        // returned.
        filter.and(new QFilter("entry.e_unsettledamt","<>",0));
        return filter;
    }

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

        // The fields are joined into one comma-separated string because load takes the selector in
        // that form.
        return StringUtils.join(selector.toArray(),",");
    }

    private QFilter getSettleMainFilter() {
        QFilter filter = new QFilter("org","=",context.getOrgId());
        // Only records settled after the period end are wanted. The main bill must be a
        // foreign-currency payment bill dated on or before that end.
        filter.and(new QFilter("settledate",">",context.getEndDate()));
        filter.and(new QFilter("billentity","=",this.getEntityKey()));
        filter.and(new QFilter("mainbizdate","<=",context.getEndDate()));
        filter.and(new QFilter("maincurrency","<>",context.getStandardCurrencyId()));
        return filter;
    }

    /**
     * Collects the primary keys of the main records for the "not in" condition of the assist
     * filter.
     */
    private Set<Object> getSettleMainDataSetIds(DynamicObject[] settleMainDatas) {
        Set<Object> set = new HashSet<>(16);
        if(EmptyUtils.isNotEmpty(settleMainDatas)){
            for (DynamicObject data : settleMainDatas) {
                Object billId = data.getPkValue();
                set.add(billId);
            }
        }
        return set;
    }

    private QFilter getSettleAssistFilter(Set<Object> settleMainDataSetIds) {
        QFilter filter = new QFilter("org","=",context.getOrgId());
        // Excludes records already returned by the main query, so a record with payment bills on
        // both its main side and its entry lines is loaded only once.
        filter.and(new QFilter("id","not in",settleMainDataSetIds));
        filter.and(new QFilter("settledate",">",context.getEndDate()));
        filter.and(new QFilter("entry.e_billentity","=",this.getEntityKey()));
        // Here the date and currency conditions apply to the entry lines, not to the record's main
        // side.
        filter.and(new QFilter("entry.billdate","<=",context.getEndDate()));
        filter.and(new QFilter("entry.currency", "<>",context.getStandardCurrencyId()));
        return filter;
    }

    /**
     * Collects entry ids, not bill ids: the main entry id when the main side is a payment bill,
     * plus the entry id of every payment-bill entry line.
     */
    private Set<Object> getIdOrEntryIdBySettle(DynamicObject[] settleRecordArr) {
        Set<Object> billIdSet = new HashSet<>();
        for (DynamicObject settleRecord : settleRecordArr) {
            if("ap_paidbill".equals(settleRecord.get("billentity"))){
                billIdSet.add(settleRecord.get("mainbillentryid"));
            }
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                if("ap_paidbill".equals(entry.get("e_billentity"))){
                    billIdSet.add(entry.get("billentryid"));
                }
            }
        }
        return billIdSet;
    }

    /**
     * 将核销记录转换成分录级别，并转换成CalculateVO的结构
     */
    private List<CalculateVO> convertSettleBillToVO(DynamicObject[] settleRecordArr) {
        List<CalculateVO> voList = new ArrayList<>(8);
        if(null==settleRecordArr){
            return voList;
        }
        for (DynamicObject bill : settleRecordArr) {
            if("ap_paidbill".equals(bill.get("billentity"))){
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
                if("ap_paidbill".equals(entry.get("e_billentity"))){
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
        return voList;
    }

    private QFilter getUnexpectedPaidFilter(Set<Object> paidBillIdSet) {
        QFilter filter = new QFilter("entry.id", "in",paidBillIdSet);
        filter.and(new QFilter("bizdate", "<=",context.getEndDate()));
        filter.and(new QFilter("org","=",context.getOrgId()));
        return filter;
    }

    /**
     * 根据付款单的区间逻辑数据，转换成CommonBillVO的结构，并放到Map中
     */
    private List<CommonBillVO> buildCommonBillVOByPaid(DataSet paidDataSet,Map<Object,CommonBillVO> temporaryVOMap) {
        if(EmptyUtils.isNotEmpty(paidDataSet)){
            for (Row row : paidDataSet) {
                Object billId = row.get("id");
                Object entryId = row.get("entry.id");
                // When the map has no VO for this bill yet, a new one is created with this row's
                // entry; later rows for the same bill append to it.
                if(EmptyUtils.isEmpty(temporaryVOMap.get(billId))){
                    CommonBillVO commonBillVO = new CommonBillVO(Long.parseLong(billId.toString()));
                    commonBillVO.getEntryIds().add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId,commonBillVO);
                }else{
                    temporaryVOMap.get(billId).getEntryIds().add(Long.parseLong(entryId.toString()));
                }
            }
        }
        return new ArrayList<>(temporaryVOMap.values());
    }

    private QFilter getFilterByCommonBillVO(List<CommonBillVO> subbillids) {
        // The set sizes start at the number of VOs; the entry set simply grows past that as entry
        // ids are added.
        Set<Long> idSet = new HashSet<>(subbillids.size());
        Set<Long> entryIdSet = new HashSet<>(subbillids.size());
        for (CommonBillVO commonBillVO : subbillids) {
            idSet.add(commonBillVO.getId());
            entryIdSet.addAll(commonBillVO.getEntryIds());
        }
        QFilter filter = new QFilter("id", "in",idSet);
        filter.and(new QFilter("entry.id", "in",entryIdSet));
        return filter;
    }

    private Map<Object,CalculateVO> convertPaidBillToVO(DataSet paidDataSet) {
        Map<Object,CalculateVO> billVOMap = new HashMap<>(64);
        if(paidDataSet != null){
            for (Row row : paidDataSet) {
                CalculateVO vo = new CalculateVO();
                vo.setBillType("ap_paidbill");
                vo.setBillId(row.getLong("id"));
                vo.setBillEntryId(row.getLong("entry.id"));
                vo.setBillNo(row.getString("billno"));
                vo.setAsstactType(row.getString("payeetype"));
                vo.setAsstactId(row.getLong("payee"));
                vo.setDepartmentId(row.getLong("department"));
                vo.setRemark(row.getString("usage"));
                vo.setBizDate(row.getDate("bizdate"));
                vo.setCurrencyId(row.getLong("currency"));
                vo.setExrateTableId(row.getLong("exratetable"));
                vo.setMaterialId(row.getLong("entry.e_material"));
                vo.setExpenseItemId(row.getLong("entry.e_expenseitem"));
                vo.setProjectId(row.getLong("entry.project"));

                // The balance is the entry's unsettled amount in the bill currency, and the local
                // balance is derived from it below.
                vo.setBalance(row.getBigDecimal("entry.e_unsettledamt"));
                vo.setExchangeRate(row.getBigDecimal("exchangerate"));
                // Quotation "0" multiplies by the rate, and any other value divides by it.
                // Example: balance 100, rate 7.1, precision 2 gives 710.00 or 14.08. On the
                // dividing branch, a zero rate makes divide throw ArithmeticException.
                if("0".equals(row.getString("quotation"))){
                    vo.setLocalBalance(vo.getBalance().multiply(vo.getExchangeRate()).setScale(context.getPrecision(),BigDecimal.ROUND_HALF_UP));
                }else{
                    vo.setLocalBalance(vo.getBalance().divide(vo.getExchangeRate(),context.getPrecision(),BigDecimal.ROUND_HALF_UP));
                }
                // The quotation used for the current rate comes from getQuotation for the bill's
                // rate table and currency, while srcBillQuotation keeps the bill's own quotation
                // value.
                vo.setQuotation(this.getQuotation(vo.getBillNo(),row.getLong("exratetable"),row.getLong("currency")));
                vo.setSrcBillQuotation(row.getString("quotation"));
                // The current exchange rate is looked up with the quotation set just above, so
                // these two calls must stay in this order.
                vo.setCurExchangeRate(this.getCurExchangeRate(vo.getBillNo(),vo.getExrateTableId(),vo.getCurrencyId(),vo.getQuotation()));
                // Lets subclasses copy further fields from the same row onto the VO before it is
                // stored.
                this.extendFieldVoluation(vo,row);
                // Keyed by entry id, so a repeated entry id overwrites the earlier VO.
                billVOMap.put(vo.getBillEntryId(),vo);
            }
        }
        return billVOMap;
    }
}
