/*
 * Selects receivable business bills (entity ar_busbill) whose foreign-currency balances need
 * exchange-rate adjustment and turns their rows into calculation objects. getBillIds runs a chain
 * of queries. It picks open non-adjustment entries in a foreign currency. It also reads adjustment
 * entries booked after the period end into the inherited inverse-bill list, and uses their source
 * entry ids to pull in earlier entries and special adjustment bills whose source bill was booked
 * after the end date. getBills then loads full rows for a batch of the returned bill and entry
 * ids. getProcessBills folds the inverse bills into per-entry totals along write-off chains, so it
 * reads the inverse-bill list that getBillIds left behind.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.adjexch.AdjustExchangeContext;
import kd.fi.arapcommon.vo.adjexch.CalculateVO;
import kd.fi.arapcommon.vo.adjexch.CommonBillVO;

import org.apache.commons.lang.StringUtils;

/**
 * 外币汇率调整.
 * 应收业务单
 *
 */
public class BusArBillHandler extends BillHandler {
    protected static final Log logger = LogFactory.getLog(BusArBillHandler.class);

    public BusArBillHandler() {
    }

    /**
     * Passes the context to the parent; the filters below read the org, period flag, end date and
     * standard currency from the inherited context field.
     */
    public BusArBillHandler(AdjustExchangeContext context) {
        super(context);
    }

    /**
     * Returns one CommonBillVO per bill id, built from three datasets: open entries, earlier
     * entries named as sources by adjustment entries booked after the end date, and special
     * adjustment entries chosen through their source bills. Entries of the same bill found by
     * different datasets are merged under one VO.
     */
    @Override
    public List<CommonBillVO> getBillIds() {

        List<CommonBillVO> resultOfCommonBillVOS = new ArrayList<CommonBillVO>(32);

        // Keyed by the raw bill id, so entries of one bill found by several queries land in one
        // CommonBillVO; being a HashMap, it keeps no insertion order in the result.
        Map<Object, CommonBillVO>temporaryVOMap = new HashMap<Object, CommonBillVO>(32);

        //获取业务单
        QFilter busFilter = getBusFilter();
        // No sort order is given; only the bill id and entry id are read from this dataset.
        DataSet busDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(), "id,entry.id", busFilter.toArray(), "");


        //调整业务单
        String adjustBusSelector = getAdjustBusSelector();
        QFilter adjustBusFilter = getAdjustBusFilter();
        // Adjustment bills booked after the end date; each of their entries names the entry it
        // adjusts through e_srcentryid.
        DataSet adjustBusDataSet = QueryServiceHelper.queryDataSet("adjustexchange",getEntityKey(), adjustBusSelector, adjustBusFilter.toArray(), "");

        //获取调整业务单的原业务单分录单据集合
        Set<Object> busbillIdSet = new HashSet<Object>(16);
        // Replaces the inherited inverse-bill list and, as a side effect, fills busbillIdSet with
        // source entry ids. The queries below depend on that set, so this step must come first.
        setInverseBills(convertAdjustBusBillToVO(adjustBusDataSet, busbillIdSet));


        //本期核销的期初业务单
        DataSet unexpectedBusDataSet = null;
        // Skipped when no adjustment entry was found after the end date, leaving
        // unexpectedBusDataSet null when it reaches buildCommonBillVOByBus.
        if (EmptyUtils.isNotEmpty(busbillIdSet)){
            QFilter unexpectedBusFilter = getUnexpectedBusFilter(busbillIdSet);
            unexpectedBusDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(), "id,entry.id", unexpectedBusFilter.toArray(), "");
        }


        //上期已调整，本期核销的业务单
        String currentPeriodAdjustBusSelector = getCurrentPeriodAdjustBusSelector();
        // Finds adjustment entries booked up to the end date whose own entry id is the source of a
        // later adjustment. They join the inverse list with zero balances, so they add write-off
        // links but no amounts.
        QFilter currentPeriodAdjustBusFilter = getCurrentPeriodAdjustBusFliter(busbillIdSet);
        DataSet currentPeriodAdjustBusDataSet = QueryServiceHelper.queryDataSet("adjustexchange",getEntityKey(),currentPeriodAdjustBusSelector,currentPeriodAdjustBusFilter.toArray(),"bizdate");
        // Appends to the list installed by setInverseBills above, so these two steps cannot swap
        // order.
        getInverseBills().addAll(convertCurrentPeriodAdjustBusBillToVO(currentPeriodAdjustBusDataSet));

        //查询本期核销非期初特殊业务单
        QFilter specialBusFilter = getSpecialBusFilter();
        //id,entry.id,sourcebillid，用来获取源头业务单
        DataSet specialWoffBusEntryPKDataSet=QueryServiceHelper.queryDataSet("adjustexchange",getEntityKey(),"id,entry.id,sourcebillid",specialBusFilter.toArray(),"bookdate");
        // 存放源头业务单ID
        Set<Long> woffSourceBillIds=new HashSet<>(8);
        //存放核销业务单ID
        Set<Long> woffBillIds=new HashSet<>(8);
        //转化成id集合
        handleIdSet(specialWoffBusEntryPKDataSet,woffSourceBillIds,woffBillIds);
        //获取调整金额为期初的特殊（非期初调整）业务单分录
        QFilter unexpectedSpecialBusFilter = getUnexpectedSpecialBusFilter(busbillIdSet);
        // Entries listed as sources of post-period adjustments, booked up to the end date. Their
        // bill ids and source bill ids go into the same two sets as the special bills above.
        DataSet unexpectedSpecialBusDataSet = QueryServiceHelper.queryDataSet("adjustexchange",getEntityKey(),"id,entry.id,sourcebillid"
                ,unexpectedSpecialBusFilter.toArray(),"");
        handleIdSet(unexpectedSpecialBusDataSet,woffSourceBillIds,woffBillIds);
        //查询期末之后记账的非调整源头业务单
        QFilter specialBusSourceFinBillFilter = getSpecialBusSourceFinBillFilter(woffSourceBillIds);
        // Keeps only those source bills that are booked after the end date and are not adjustment
        // bills.
        DataSet specialBusEntryPKDataSet = QueryServiceHelper.queryDataSet("adjustexchange"
                ,getEntityKey(),"id",specialBusSourceFinBillFilter.toArray(),"bizdate");
        Set<Object> busSourceBillIds =getBusSourceBillIds(specialBusEntryPKDataSet);
        // 根据业务单源头ID获取相应的需要按照明细行进行调整的业务单. 两部分组成：
        // ①本期需要按照明细调整汇率的组合
        // ②本期核销的期初特殊（非期初调整）业务单
        QFilter needAdjExchSpecialBusFilter=getNeedAdjExchSpecialBusFilter(woffBillIds,busSourceBillIds);
        // Picks entries of the collected bills whose e_srcbillid is one of those late source
        // bills. Example: bill 7 with sourcebillid 3, where bill 3 is booked after the end date,
        // contributes its entries whose e_srcbillid is 3.
        DataSet needAdjExchSpecialBusBill= QueryServiceHelper.queryDataSet("adjustexchange",getEntityKey(),"id, entry.id",needAdjExchSpecialBusFilter.toArray(),"");

        // Merge order only decides which dataset creates a bill's VO; entry ids from later
        // datasets are appended to that same VO.
        buildCommonBillVOByBus(busDataSet,temporaryVOMap);
        buildCommonBillVOByBus(unexpectedBusDataSet,temporaryVOMap);
        buildCommonBillVOByBus(needAdjExchSpecialBusBill,temporaryVOMap);
        resultOfCommonBillVOS.addAll(new ArrayList<>(temporaryVOMap.values()));

        return resultOfCommonBillVOS;
    }

    /**
     * Loads the columns from getSelector for just the given bill and entry ids, sorted by bizdate,
     * and returns one CalculateVO per entry id. The dataset is closed in finally, also when
     * conversion throws.
     */
    @Override
    public Map<Object, CalculateVO> getBills(List<CommonBillVO> subBillIds) {
        List<String> selector = getSelector();
        //获取业务单
        QFilter idAndEntryIdFilter = getFilterByCommonBillVO(subBillIds);
        DataSet busDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(), AdjustExchHelper.generateSelector(selector), idAndEntryIdFilter.toArray(), "bizdate");
        try {
            return convertBusBillToVO(busDataSet);
        } finally {
            busDataSet.close();
        }
    }

    /**
     * Builds one CalculateVO per source entry from the inverse bills. Its balances are summed over
     * every adjustment entry written against it, plus everything reached through chains of
     * write-offs. Example: A(source 10, woff 20, balance 5), B(source 10, woff 21, balance 3) and
     * C(source 20, woff 30, balance 2) group into 10→A with set {21} and balance 8, and 20→C with
     * balance 2. Walking 10 adds 20 to A's set, finds C and totals 2, so 10 ends at 10 and 20
     * stays at 2.
     */
    @Override
    public Map<Object, CalculateVO> getProcessBills() {

        //汇总&核销
        Map<Object, CalculateVO> processBillVOMap = new HashMap<Object, CalculateVO>(64);

        List<CalculateVO> calculateVOS = getInverseBills();
        for (CalculateVO calculateVO : calculateVOS) {
            // The first VO seen for a source entry becomes the group holder and is changed in
            // place; later ones only give their woff entry id and balances. The holder's own woff
            // entry id is not in its set yet; recursionWoffBill adds it.
            CalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            if (vo != null) {
                vo.getWoffBillEntryIdSet().add(calculateVO.getWoffBillEntryId());
                // A null balance on either VO makes BigDecimal.add throw a NullPointerException
                // here.
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
            } else {
                processBillVOMap.put(calculateVO.getBillEntryId(), calculateVO);
            }
        }

        //递归核销
        Map<Object, CalculateVO> totalVOMap = new HashMap<Object, CalculateVO>(64);
        for (Map.Entry<Object, CalculateVO> entry : processBillVOMap.entrySet()) {
            CalculateVO calculateVO = entry.getValue();
            // Balances found deeper in the chain are summed into a separate total, so every walk
            // reads the grouped balances before any chain sums are applied.
            CalculateVO totalVO = new CalculateVO();
            totalVO.setBalance(BigDecimal.ZERO);
            totalVO.setLocalBalance(BigDecimal.ZERO);
            // Each visited VO's woff set is changed in place, because its own woff entry id is
            // added to it during the walk.
            recursionWoffBill(processBillVOMap, calculateVO, totalVO);
            totalVOMap.put(entry.getKey(), totalVO);
        }
        // totalVOMap was filled from the same keys, so every lookup here finds a total.
        for (Map.Entry<Object, CalculateVO> entry : processBillVOMap.entrySet()) {
            CalculateVO calculateVO = entry.getValue();
            CalculateVO totalVO = totalVOMap.get(entry.getKey());
            calculateVO.setBalance(calculateVO.getBalance().add(totalVO.getBalance()));
            calculateVO.setLocalBalance(calculateVO.getLocalBalance().add(totalVO.getLocalBalance()));
        }

        // Keyed by the source entry id (billEntryId) of the inverse bills.
        return processBillVOMap;
    }


    /**
     * Walks the write-off chain from recursionVO and adds the balance of every entry reached in
     * the map into calculateVO, the total for the walk. The set being iterated belongs to
     * recursionVO, and its own woff entry id is added to it before the loop. A cycle of entries
     * that write each other off would recurse without end. An entry reached by two paths is
     * counted twice.
     */
    private void recursionWoffBill(Map<Object, CalculateVO> calculateVOMap, CalculateVO recursionVO, CalculateVO calculateVO) {
        Set<Long> woffBillEntryIdSet = recursionVO.getWoffBillEntryIdSet();
        woffBillEntryIdSet.add(recursionVO.getWoffBillEntryId());
        for (Long woffBillEntryId : woffBillEntryIdSet) {
            // The map is keyed by source entry id, so a hit means this adjusting entry was itself
            // adjusted by a later entry.
            CalculateVO woffVO = calculateVOMap.get(woffBillEntryId);
            if (woffVO != null) {
                recursionWoffBill(calculateVOMap, woffVO, calculateVO);
                calculateVO.setBalance(calculateVO.getBalance().add(woffVO.getBalance()));
                calculateVO.setLocalBalance(calculateVO.getLocalBalance().add(woffVO.getLocalBalance()));
            }
        }
    }

    /**
     * Extends the base bill selector with the entry-level fields that convertBusBillToVO reads,
     * including the open amounts used as balances and the isadjust flag.
     */
    @Override
    public List<String> getOriginSelector() {
        List<String> selector = getBaseBillSelector();
        selector.add("isadjust");
        selector.add("entry.id");
        selector.add("entry.e_material");
        selector.add("entry.e_expenseitem");
        selector.add("entry.project");
        selector.add("entry.e_unwoffamt");
        selector.add("entry.e_unwofflocamt");
        return selector;
    }

    /**
     * Entity used by every query in this handler; it matches the bill type literal set on each
     * CalculateVO.
     */
    @Override
    public String getEntityKey() {
        return "ar_busbill";
    }

    /**
     * @return QFilter: org + billstatus + currency/bookdate(根据本位币、期间) + isadjust + entry.e_unwoffamt
     * @Description 获取当前业务单主调整外币币别与公司本位币币别不等的业务单
     **/
    private QFilter getBusFilter() {
        QFilter filter;
        // Period mode relies on the isperiod flag with no book-date bound, while the other branch
        // keeps bills booked up to the end date. Both keep only audited non-adjustment bills in a
        // foreign currency with a nonzero open entry amount.
        if (context.isPeriod()) {
            filter = new QFilter("org", "=", context.getOrgId());
            filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            filter.and(new QFilter("currency", "<>", context.getStandardCurrencyId()));
            filter.and(new QFilter("isperiod", "=", Boolean.TRUE));
            filter.and(new QFilter("isadjust", "=", Boolean.FALSE));
            filter.and(new QFilter("entry.e_unwoffamt", "<>", 0));
        } else {
            filter = new QFilter("org", "=", context.getOrgId());
            filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            filter.and(new QFilter("bookdate", "<=", context.getEndDate()));
            filter.and(new QFilter("currency", "<>", context.getStandardCurrencyId()));
            filter.and(new QFilter("isadjust", "=", Boolean.FALSE));
            filter.and(new QFilter("entry.e_unwoffamt", "<>", 0));
        }
        return filter;
    }

    /**
     * convertAdjustBusBillToVO reads exactly these columns; the list is identical to
     * getCurrentPeriodAdjustBusSelector.
     */
    private String getAdjustBusSelector() {
        List<String> selector = new ArrayList<String>(16);
        selector.add("id");
        selector.add("entry.id");
        selector.add("entry.e_srcbillid");
        selector.add("entry.e_srcentryid");
        selector.add("entry.e_recamount");
        selector.add("entry.e_reclocalamt");
        return StringUtils.join(selector.toArray(), ",");
    }

    private QFilter getAdjustBusFilter() {
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("isadjust", "=", Boolean.TRUE));
        filter.and(new QFilter("bookdate", ">", context.getEndDate()));
        filter.and(new QFilter("currency", "<>", context.getStandardCurrencyId()));
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        return filter;
    }

    private Set<Object> getSourceEntryId(DataSet adjustBusDataSet) {
        Set<Object> busbillIdSet = new HashSet<Object>(16);
        if(adjustBusDataSet != null) {
            for (Row row : adjustBusDataSet) {
                busbillIdSet.add(row.get("entry.e_srcentryid"));
            }
        }
        return busbillIdSet;
    }

    /**
     * @return QFilter: org + billstatus + bookdate + isadjust + entry.id
     * @Description 获取业务单核销金额为期初的单据
     **/
    private QFilter getUnexpectedBusFilter(Set<Object> busbillIdSet) {
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filter.and(new QFilter("bookdate", "<=", context.getEndDate()));
        filter.and(new QFilter("isadjust", "=", Boolean.FALSE));
        // busbillIdSet holds source entry ids, so this returns the original entries adjusted after
        // the end date. There is no currency or open-amount condition, so fully written-off
        // entries also match.
        filter.and(new QFilter("entry.id", "in", busbillIdSet));
        return filter;
    }

    /**
     * Each row becomes an inverse bill pointing from the adjusted source entry (billEntryId) to
     * the adjusting entry (woffBillEntryId), with the received amounts as balances. The set
     * argument is filled as a side effect with the source entry ids.
     */
    private List<CalculateVO> convertAdjustBusBillToVO(DataSet adjustBusDataSet, Set<Object> busbillIdSet) {

        List<CalculateVO> voList = new ArrayList<CalculateVO>(8);
        if (adjustBusDataSet != null) {
            for (Row row : adjustBusDataSet) {
                CalculateVO vo = new CalculateVO();
                vo.setBillType("ar_busbill");
                vo.setWoffBillEntryId(row.getLong("entry.id"));//核销分录ID
                vo.setBillId(row.getLong("entry.e_srcbillid"));
                vo.setBillEntryId(row.getLong("entry.e_srcentryid"));
                vo.setBalance(row.getBigDecimal("entry.e_recamount"));
                vo.setLocalBalance(row.getBigDecimal("entry.e_reclocalamt"));
                voList.add(vo);
                // Added as the raw row value rather than the Long read above; the later in-filters
                // receive these values.
                busbillIdSet.add(row.get("entry.e_srcentryid"));
            }
        }
        return voList;
    }
    private String getCurrentPeriodAdjustBusSelector() {
        List<String> selector = new ArrayList<String>(16);
        selector.add("id");
        selector.add("entry.id");
        selector.add("entry.e_srcbillid");
        selector.add("entry.e_srcentryid");
        selector.add("entry.e_recamount");
        selector.add("entry.e_reclocalamt");
        return StringUtils.join(selector.toArray(), ",");
    }

    /**
     * Uses the same busbillIdSet as getUnexpectedBusFilter, but keeps adjustment bills booked up
     * to the end date instead of non-adjustment ones.
     */
    private QFilter getCurrentPeriodAdjustBusFliter(Set<Object> busbillIdSet) {
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("entry.id", "in", busbillIdSet));
        filter.and(new QFilter("bookdate", "<=", context.getEndDate()));
        filter.and(new QFilter("isadjust", "=", Boolean.TRUE));
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        return filter;
    }

    /**
     * Zero balances let these entries join write-off chains in getProcessBills without adding
     * amounts. Being a HashSet, the result loses row order.
     */
    private Set<CalculateVO> convertCurrentPeriodAdjustBusBillToVO(DataSet currentPeriodAdjustBusDataSet) {
        Set<CalculateVO> voList = new HashSet<CalculateVO>(64);
        if (currentPeriodAdjustBusDataSet != null) {
            for (Row row : currentPeriodAdjustBusDataSet) {
                CalculateVO vo = new CalculateVO();
                vo.setBillType("ar_busbill");
                vo.setWoffBillEntryId(row.getLong("entry.id"));//核销分录ID
                vo.setBillId(row.getLong("entry.e_srcbillid"));
                vo.setBillEntryId(row.getLong("entry.e_srcentryid"));
                vo.setBalance(BigDecimal.ZERO);
                vo.setLocalBalance(BigDecimal.ZERO);
                voList.add(vo);
            }
        }
        return voList;
    }
     /**
      * Same conditions as the non-period branch of getBusFilter except that isadjust is TRUE, so
      * it picks open adjustment bills booked up to the end date.
      */
     private QFilter getSpecialBusFilter(){
         QFilter filter = new QFilter("org", "=", context.getOrgId());
         filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
         filter.and(new QFilter("bookdate", "<=", context.getEndDate()));
         filter.and(new QFilter("currency", "<>", context.getStandardCurrencyId()));
         filter.and(new QFilter("isadjust","=",Boolean.TRUE));
         filter.and(new QFilter("entry.e_unwoffamt", "<>", 0));
         return filter;
     }

    /**
     * @Description 获取核销业务单ID以及核销源单ID
     * @Param [DataSet, Set<Long>, Set<Long>]
     **/
    private void handleIdSet(DataSet dataSet,Set<Long> woffSourceBillIds ,Set<Long> woffBillIds){
        // Every row adds its bill id. The source bill id is stored as text and is parsed only when
        // present; text that is not a number makes Long.parseLong throw NumberFormatException.
        if(EmptyUtils.isNotEmpty(dataSet)){
            for (Row row : dataSet) {
                Long woffBillId = row.getLong("id");
                woffBillIds.add(woffBillId);
                String sourcebillid = row.getString("sourcebillid");
                if(EmptyUtils.isNotEmpty(sourcebillid)){
                    Long woffSourceBillId = Long.parseLong(sourcebillid);
                    woffSourceBillIds.add(woffSourceBillId);
                }
            }
        }
    }

    /**
     * @Description 核销调整金额为期初的调整业务单
     * @Param [Set<Object>]
     * @return QFilter
     **/
    private QFilter getUnexpectedSpecialBusFilter(Set<Object> busbillIdSet){
        // Only entry id, org and book date are checked, so adjustment and non-adjustment entries
        // of any status and currency match.
        QFilter filter = new QFilter("entry.id", "in", busbillIdSet);
        filter.and(new QFilter("org","=",context.getOrgId()));
        filter.and(new QFilter("bookdate", "<=", context.getEndDate()));
        return filter;
    }

    /**
     * @Description 获取期末之后记账的非调整源头业务单
     * @Param [Set<Long>]
     * @return QFilter
     **/
    private QFilter getSpecialBusSourceFinBillFilter(Set<Long> woffSourceBillIds){
        QFilter filter = new QFilter("id", "in",woffSourceBillIds);
        filter.and(new QFilter("bookdate",">",context.getEndDate()));
        filter.and(new QFilter("isadjust","=",Boolean.FALSE));
        return filter;
    }
    /**
     * @Description 获取源头业务单ID集合
     * @Param [DataSet]
     * @return Set<Object>
     **/
    private Set<Object> getBusSourceBillIds(DataSet specialBusEntryPKDataSet){
        // Stays empty when the dataset is empty, and is then passed as is to the next in-filter.
        Set<Object> busSourceBillIds = new HashSet<>(16);
        if(EmptyUtils.isNotEmpty(specialBusEntryPKDataSet)){
            for (Row row : specialBusEntryPKDataSet) {
                busSourceBillIds.add(row.get("id"));
            }
        }
        return busSourceBillIds;
    }

    /**
     * @Description 根据核销业务单ID及源头业务单ID获取需要调整的业务单分录
     * @Param [Set<Long>, Set<Object>]
     * @return QFilter
     **/
    private QFilter getNeedAdjExchSpecialBusFilter(Set<Long> woffBillIds,Set<Object> busSourceBillIds){
        // Both conditions must hold: the entry belongs to a collected bill, and its e_srcbillid is
        // a source bill booked after the end date.
        QFilter filter = new QFilter("id","in",woffBillIds);
        filter.and("entry.e_srcbillid","in",busSourceBillIds);
        return filter;
    }
    /**
     * 通过DataSet给VO对象赋值
     * @param busDataSet
     * @param temporaryVOMap
     */
    private List<CommonBillVO> buildCommonBillVOByBus(DataSet busDataSet, Map<Object, CommonBillVO> temporaryVOMap) {
        // Rows with the same bill id extend one VO's entry ids; both ids are read as objects and
        // parsed through their string form.
        if (EmptyUtils.isNotEmpty(busDataSet)){
            for (Row row : busDataSet) {
                Object billId = row.get("id");
                Object entryId = row.get("entry.id");
                // An empty lookup result here means no VO exists yet for this bill id.
                if (EmptyUtils.isEmpty(temporaryVOMap.get(billId))){
                    CommonBillVO commonBillVO = new CommonBillVO(Long.parseLong(billId.toString()));
                    commonBillVO.getEntryIds().add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId,commonBillVO);
                }else {
                    temporaryVOMap.get(billId).getEntryIds().add(Long.parseLong(entryId.toString()));
                }
            }
        }
        return new ArrayList<>(temporaryVOMap.values());
    }
    /**
     * 通过VO对象设置过滤条件
     * @param subBillIds
     * @return
     */
    private QFilter getFilterByCommonBillVO(List<CommonBillVO> subBillIds) {
        // Bill ids and entry ids go into two flat sets, so the filter checks each condition on its
        // own rather than each bill-and-entry pair.
        Set<Long> idSet = new HashSet<>(subBillIds.size());
        Set<Long> entryIdSet = new HashSet<>(subBillIds.size());
        for (CommonBillVO commonBillVO : subBillIds) {
            idSet.add(commonBillVO.getId());
            entryIdSet.addAll(commonBillVO.getEntryIds());
        }
        QFilter filter = new QFilter("id","in",idSet);
        filter.and(new QFilter("entry.id","in",entryIdSet));
        return filter;
    }

    /**
     * One VO per entry, keyed by entry id; a repeated entry id keeps the last row.
     */
    private Map<Object, CalculateVO> convertBusBillToVO(DataSet busDataSet) {

        Map<Object, CalculateVO> billVOMap = new HashMap<Object, CalculateVO>(64);
        if (busDataSet != null) {
            for (Row row : busDataSet) {
                CalculateVO vo = new CalculateVO();
                vo.setBillType("ar_busbill");

                vo.setBillId(row.getLong("id"));
                vo.setBillEntryId(row.getLong("entry.id"));
                vo.setBillNo(row.getString("billno"));
                vo.setAsstactType(row.getString("asstacttype"));
                vo.setAsstactId(row.getLong("asstact"));
                vo.setDepartmentId(row.getLong("department"));
                vo.setRemark(row.getString("remark"));//备注
                vo.setBizDate(row.getDate("bizdate"));
                vo.setCurrencyId(row.getLong("currency"));
                vo.setExrateTableId(row.getLong("exratetable"));

                // The open local and foreign amounts of the entry become the balances that are
                // revalued.
                vo.setLocalBalance(row.getBigDecimal("entry.e_unwofflocamt"));
                vo.setMaterialId(row.getLong("entry.e_material"));
                vo.setExpenseItemId(row.getLong("entry.e_expenseitem"));
                vo.setProjectId(row.getLong("entry.project"));
                vo.setBalance(row.getBigDecimal("entry.e_unwoffamt"));
                vo.setExchangeRate(row.getBigDecimal("exchangerate"));
                // getQuotation must run before getCurExchangeRate, which reads the quotation back
                // from the VO. The bill's own quotation text is kept separately as
                // srcBillQuotation.
                vo.setQuotation(getQuotation(vo.getBillNo(), row.getLong("exratetable"), row.getLong("currency")));
                vo.setSrcBillQuotation(row.getString("quotation"));
                vo.setCurExchangeRate(getCurExchangeRate(vo.getBillNo(), vo.getExrateTableId(), vo.getCurrencyId(), vo.getQuotation()));

                // Receives the fully filled VO together with its row before the VO is stored.
                extendFieldVoluation(vo, row);

                billVOMap.put(vo.getBillEntryId(), vo);
            }
        }

        return billVOMap;
    }

}
