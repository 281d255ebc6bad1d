/*
 * Gathers payable business bills of entity "ap_busbill" for an exchange adjustment run and turns
 * them into calculation records. getBillIds chains queries over open foreign-currency bills,
 * adjustment bills and the bills they point to, and merges the hits into one CommonBillVO per bill
 * id. Along the way it stores adjustment rows as the handler's inverse bills. getProcessBills
 * reads those rows, so it sees them only after getBillIds has run; it groups them by source entry
 * and folds in the balances of linked entries. getBills reloads the chosen entries and keys one
 * CalculateVO per entry id.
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
 *
 *  应付业务单数据处理类
 */
public class BusApBillHandler  extends BillHandler {

    protected static final Log logger = LogFactory.getLog(BusApBillHandler.class);

    public BusApBillHandler() {
    }

    /**
     * Every filter below reads org, end date, period mode and standard currency from this context.
     */
    public BusApBillHandler(AdjustExchangeContext context) {
        super(context);
    }

    /**
     * Returns one CommonBillVO per bill id, with the entry ids gathered from the three result sets
     * merged at the end. As a side effect it replaces the inverse bill list, which getProcessBills
     * consumes later.
     */
    @Override
    public List<CommonBillVO> getBillIds() {
        //存放结果
        List<CommonBillVO> resultOfCommonBillVOS = new ArrayList<>(32);

        //存放一些临时的数据，用来去重
        Map<Object, CommonBillVO> temporaryVOMap = new HashMap<>(32);

        // Base set: audited, non-adjustment, foreign-currency entries that still have an
        // unwritten-off amount.
        QFilter busFilter = getBusFilter();
        DataSet busDataSet = QueryServiceHelper.queryDataSet("adjustexchange",
                getEntityKey(),
                "id,entry.id",
                busFilter.toArray(),
                StringUtils.EMPTY);

        // 取业务单调整单业务单
        String adjustBusSelector = getAdjustBusSelector();
        // Adjustment bills booked after the period end date; their source entries feed
        // busbillIdSet.
        QFilter adjustBusFilter = getAdjustBusFilter();
        DataSet adjustBusDataSet = QueryServiceHelper.queryDataSet("adjustexchange",
                getEntityKey(),
                adjustBusSelector,
                adjustBusFilter.toArray(),
                StringUtils.EMPTY);

        //adjustBusDataSet结果里取得 源业务单的entry.id
        Set<Object> busbillIdSet = new HashSet<>(16);
        // The conversion both builds the inverse list and fills busbillIdSet, so busbillIdSet is
        // empty until this line has run. Every later filter that uses it depends on this order.
        setInverseBills(convertAdjustBusBillToVO(adjustBusDataSet, busbillIdSet));

        DataSet unexpectedBusDataSet = null;
        // The reversing-bill query runs only when some source entry was found; otherwise
        // unexpectedBusDataSet stays null.
        if (EmptyUtils.isNotEmpty(busbillIdSet)) {
            QFilter unexpectedBusFilter = getUnexpectedBusFilter(busbillIdSet);
            // 取业务单的冲销业务单
            unexpectedBusDataSet = QueryServiceHelper.queryDataSet("adjustexchange",
                    getEntityKey(),
                    "id,entry.id",
                    unexpectedBusFilter.toArray(),
                    StringUtils.EMPTY);
        }

        //InverseBills 添加  本期新增的调整单
        String currentPeriodAdjustBusSelector = getCurrentPeriodAdjustBusSelector();
        // Adjustment bills booked on or before the end date whose entry id is among the collected
        // source entry ids.
        QFilter currentPeriodAdjustBusFilter = getCurrentPeriodAdjustBusFliter(busbillIdSet);

        DataSet currentPeriodAdjustBusDataSet = QueryServiceHelper.queryDataSet("adjustexchange",
                getEntityKey(),
                currentPeriodAdjustBusSelector,
                currentPeriodAdjustBusFilter.toArray(),
                "bizdate");
        // These rows carry zero balances, so adding them to the inverse list adds woff links in
        // getProcessBills without changing any sum.
        getInverseBills().addAll(convertCurrentPeriodAdjustBusBillToVO(currentPeriodAdjustBusDataSet));

        // 取特殊业务单(调整单)
        QFilter specialBusFilter = getSpecialBusFilter();
        // Special bills are adjustment bills up to the end date with an open amount; only their
        // ids and sourcebillid are needed here.
        DataSet specialWoffBusEntryPKDataSet = QueryServiceHelper.queryDataSet("adjustexchange",
                getEntityKey(),
                "id,entry.id,sourcebillid",
                specialBusFilter.toArray(),
                "bookdate");

        Set<Long> woffSourceBillIds = new HashSet<>(8);
        Set<Long> woffBillIds = new HashSet<>(8);

        // Both id sets are shared with the call further down, so they gather ids from both
        // queries.
        handleIdSet(specialWoffBusEntryPKDataSet, woffSourceBillIds, woffBillIds);

        // 取特殊业务单的冲销业务单
        QFilter unexpectedSpecialBusFilter = getUnexpectedSpecialBusFilter(busbillIdSet);
        // Unlike the other bill queries, this filter has no status, currency or adjustment
        // condition, only org, end date and membership in busbillIdSet.
        DataSet unexpectedSpecialBusDataSet = QueryServiceHelper.queryDataSet("adjustexchange",
                getEntityKey(),
                "id,entry.id,sourcebillid",
                unexpectedSpecialBusFilter.toArray(),
                StringUtils.EMPTY);

        // Adds the second query's ids into the same two sets.
        handleIdSet(unexpectedSpecialBusDataSet, woffSourceBillIds, woffBillIds);

        // 取冲销关系单据
        QFilter specialBusSourceFinBillFilter = getSpecialBusSourceFinBillFilter(woffSourceBillIds);
        // Keeps only those source bills of special bills that are non-adjustment bills booked
        // after the end date.
        DataSet specialBusEntryPKDataSet = QueryServiceHelper.queryDataSet("adjustexchange",
                getEntityKey(),
                "id",
                specialBusSourceFinBillFilter.toArray(),
                "bizdate");

        // Example: special bill 10 has sourcebillid "5", and bill 5 is a non-adjustment bill
        // booked after the end date. Then 5 is collected here, and bill 10's entries that point to
        // source bill 5 are selected next.
        Set<Object> busSourceBillIds = getBusSourceBillIds(specialBusEntryPKDataSet);

        // Combines both sets: the bill must be one of the special or reversing bills, and its
        // entry's source bill must be among the ids just collected.
        QFilter needAdjExchSpecialBusFilter = getNeedAdjExchSpecialBusFilter(woffBillIds, busSourceBillIds);
        DataSet needAdjExchSpecialBusBill = QueryServiceHelper.queryDataSet("adjustexchange",
                getEntityKey(),
                "id, entry.id",
                needAdjExchSpecialBusFilter.toArray(),
                StringUtils.EMPTY);


        // The map is keyed by bill id, so a bill returned by more than one query ends up with the
        // entry ids from each of them.
        buildCommonBillVOByBus(busDataSet, temporaryVOMap);
        buildCommonBillVOByBus(unexpectedBusDataSet, temporaryVOMap);
        buildCommonBillVOByBus(needAdjExchSpecialBusBill, temporaryVOMap);

        // map转list
        resultOfCommonBillVOS.addAll(new ArrayList(temporaryVOMap.values()));
        // The order follows HashMap iteration, not query or date order.
        return resultOfCommonBillVOS;

    }




    /**
     * Loads full data for the given entries and closes the result set in the finally block, even
     * when conversion throws. Conversion walks every row before that close.
     */
    @Override
    public Map<Object, CalculateVO> getBills(List<CommonBillVO> subBillIds) {
        List<String> selector = getSelector();
        // Bill ids and entry ids are pooled into two independent in-lists, so a row matches when
        // its bill id and its entry id each appear in some VO.
        QFilter idAndEntryIdFilter = getFilterByCommonBillVO(subBillIds);
        DataSet busDataSet = QueryServiceHelper.queryDataSet("adjustexchange",
                getEntityKey(),
                AdjustExchHelper.generateSelector(selector),
                idAndEntryIdFilter.toArray(),
                "bizdate");
        try {
            return convertBusBillToVO(busDataSet);
        } finally {
            busDataSet.close();
        }
    }

    /**
     * Merges the inverse rows into one VO per source entry id. Each VO then absorbs the balances
     * of every linked entry that is itself a key.
     */
    @Override
    public Map<Object, CalculateVO> getProcessBills() {

        Map<Object, CalculateVO> processBillVOMap = new HashMap<>(64);
        List<CalculateVO> calculateVOS = getInverseBills();

        // Example: two rows for source entry 100 with balances 30 and 20 become one VO with
        // balance 50. The second row's woff entry id is added to the first row's woff set.
        for (CalculateVO calculateVO : calculateVOS) {
            CalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            if (vo != null) {
                vo.getWoffBillEntryIdSet().add(calculateVO.getWoffBillEntryId());
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
            } else {
                // The first row seen for an entry becomes its representative; its own woff id
                // joins its set later in recursionWoffBill.
                processBillVOMap.put(calculateVO.getBillEntryId(), calculateVO);
            }
        }

        // 当前的调整单的冲销单据也需要调整汇兑损益
        Map<Object, CalculateVO> accumulatedVOMap = new HashMap<>(processBillVOMap.size());
        for (Map.Entry<Object, CalculateVO> entry : processBillVOMap.entrySet()) {
            CalculateVO calculateVO = entry.getValue();
            // Each map entry is walked with a separate accumulator, so every adjustment bill
            // absorbs the original balances of all woff bills reachable from it.
            CalculateVO accumulatedVO = new CalculateVO();
            accumulatedVO.setBalance(calculateVO.getBalance());
            accumulatedVO.setLocalBalance(calculateVO.getLocalBalance());
            // Example: A (10) links to B (5), and B links to C (2). A's total is 10 + 2 + 5 = 17
            // and B's is 7, while C keeps 2.
            recursionWoffBill(processBillVOMap, calculateVO, accumulatedVO);
            accumulatedVOMap.put(entry.getKey(), accumulatedVO);
        }
        // Writes the accumulated totals back onto the VOs held in processBillVOMap.
        for (Map.Entry<Object, CalculateVO> entry : accumulatedVOMap.entrySet()) {
            CalculateVO calculateVO = processBillVOMap.get(entry.getKey());
            calculateVO.setBalance(entry.getValue().getBalance());
            calculateVO.setLocalBalance(entry.getValue().getLocalBalance());
        }

        return processBillVOMap;
    }

    //循环遍历每一笔调整单的冲销单据，都添加到这一笔调整单里面去
    private void recursionWoffBill(Map<Object, CalculateVO> calculateVOMap, CalculateVO recursionVO, CalculateVO calculateVO) {
        Set<Long> woffBillEntryIdSet = recursionVO.getWoffBillEntryIdSet();
        // The VO's own woff entry id is added to its set, so the loop covers it together with the
        // ids merged in the first phase. This changes the set on the VO stored in the map.
        woffBillEntryIdSet.add(recursionVO.getWoffBillEntryId());
        for (Long woffBillEntryId : woffBillEntryIdSet) {

            // A woff entry can itself be a key in the map, so its own balance and those of its
            // woff entries are folded into the top-level VO; the
            // recursion ends only if no chain of woff ids leads back to an entry already on the
            // path.
            CalculateVO woffVO = calculateVOMap.get(woffBillEntryId);
            if (woffVO != null) {
                recursionWoffBill(calculateVOMap, woffVO, calculateVO);
                // The balance is added after the recursive call, so deeper entries are counted
                // before this one. Each reachable key adds its balance once per path that reaches
                // it.
                calculateVO.setBalance(calculateVO.getBalance().add(woffVO.getBalance()));
                calculateVO.setLocalBalance(calculateVO.getLocalBalance().add(woffVO.getLocalBalance()));
            }
        }
    }



    /**
     * Extends the base selector with the adjustment flag and the entry fields that
     * convertBusBillToVO reads: material, expense item, project and the two unwritten-off amounts.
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

    @Override
    public String getEntityKey() {
        return "ap_busbill";
    }



    /**
     * 应付业务单过滤
     */
    private QFilter getBusFilter() {
        // Both branches need org, audited status, foreign currency, a non-adjustment bill and an
        // open amount. Period mode drops the end-date limit and requires isperiod to be true
        // instead.
        QFilter filter;
        if (context.isPeriod()) { // 分期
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
     * 调整单中的源单
     */
    private String getAdjustBusSelector() {
        // Joins to "id,entry.id,entry.e_srcbillid,..."; the columns match those read in
        // convertAdjustBusBillToVO.
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("entry.id");
        selector.add("entry.e_srcbillid");
        selector.add("entry.e_srcentryid");
        selector.add("entry.e_pricetaxtotal");
        selector.add("entry.e_pricetaxtotalbase");
        return StringUtils.join(selector.toArray(), ",");
    }

    /**
     * 调整单 过滤条件
     */
    private QFilter getAdjustBusFilter() {
        // Only adjustments booked strictly after the end date, which is the reverse of the date
        // check in getBusFilter.
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("isadjust", "=", Boolean.TRUE));
        filter.and(new QFilter("bookdate", ">", context.getEndDate()));
        filter.and(new QFilter("currency", "<>", context.getStandardCurrencyId()));
        //已审核状态
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        return filter;
    }

    private QFilter getUnexpectedBusFilter(Set<Object> busbillIdSet) {
        // There is no currency or open-amount condition, so source entries that are already
        // written off can also be returned.
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filter.and(new QFilter("bookdate", "<=", context.getEndDate()));
        filter.and(new QFilter("isadjust", "=", Boolean.FALSE));
        filter.and(new QFilter("entry.id", "in", busbillIdSet));
        return filter;
    }

    /**
     * 调整单中的 源单 给取回来
     */
    private List<CalculateVO> convertAdjustBusBillToVO(DataSet adjustBusDataSet, Set<Object> busbillIdSet) {
        // Each VO points at the source bill and source entry, and its woff entry id is the
        // adjustment entry. Its balances are the adjustment's price-tax totals. A null data set
        // gives an empty list.
        List<CalculateVO> voList = new ArrayList<>(8);
        if (adjustBusDataSet != null) {
            for (Row row : adjustBusDataSet) {

                CalculateVO vo = new CalculateVO();
                vo.setBillType("ap_busbill");
                vo.setWoffBillEntryId(row.getLong("entry.id"));
                vo.setBillId(row.getLong("entry.e_srcbillid"));
                vo.setBillEntryId(row.getLong("entry.e_srcentryid"));
                vo.setBalance(row.getBigDecimal("entry.e_pricetaxtotal"));
                vo.setLocalBalance(row.getBigDecimal("entry.e_pricetaxtotalbase"));

                voList.add(vo);
                //拿到源单分录id
                busbillIdSet.add(row.get("entry.e_srcentryid"));

            }
        }
        return voList;
    }

    private String getCurrentPeriodAdjustBusSelector() {
        // Holds the same columns as getAdjustBusSelector, although
        // convertCurrentPeriodAdjustBusBillToVO does not read the two amount columns.
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("entry.id");
        selector.add("entry.e_srcbillid");
        selector.add("entry.e_srcentryid");
        selector.add("entry.e_pricetaxtotal");
        selector.add("entry.e_pricetaxtotalbase");
        return StringUtils.join(selector.toArray(), ",");
    }

    private QFilter getCurrentPeriodAdjustBusFliter(Set<Object> busbillIdSet) {
        // Matches on the adjustment bill's own entry id, not on e_srcentryid.
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("entry.id", "in", busbillIdSet));
        filter.and(new QFilter("bookdate", "<=", context.getEndDate()));
        filter.and(new QFilter("isadjust", "=", Boolean.TRUE));
        //已审核状态
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        return filter;


    }


    private Set<CalculateVO> convertCurrentPeriodAdjustBusBillToVO(DataSet currentPeriodAdjustBusDataSet) {
        // Same mapping as convertAdjustBusBillToVO, except that both balances are set to zero.
        Set<CalculateVO> voList = new HashSet<>(64);
        if (currentPeriodAdjustBusDataSet != null) {
            for (Row row : currentPeriodAdjustBusDataSet) {
                CalculateVO vo = new CalculateVO();
                vo.setBillType("ap_busbill");
                vo.setWoffBillEntryId(row.getLong("entry.id"));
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
     * 查找  [ 调整单 + 已审核 + 未核销金额不为0 ]
     */
    private QFilter getSpecialBusFilter() {
        // Mirrors the non-period branch of getBusFilter, but requires isadjust to be true.
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filter.and(new QFilter("bookdate", "<=", context.getEndDate()));
        filter.and(new QFilter("currency", "<>", context.getStandardCurrencyId()));
        filter.and(new QFilter("isadjust", "=", Boolean.TRUE));
        filter.and(new QFilter("entry.e_unwoffamt", "<>", 0));

        return filter;
    }

    /**
     * 处理单据id及源单id,整理成set集合
     */
    private void handleIdSet(DataSet dataSet, Set<Long> woffSourceBillIds, Set<Long> woffBillIds) {

        // Each row's bill id is always kept, while the source id is kept only when sourcebillid is
        // not empty. Long.parseLong throws NumberFormatException on a non-numeric value.
        if (EmptyUtils.isNotEmpty(dataSet)) {

            for (Row row : dataSet) {
                Long woffBillId = row.getLong("id");
                woffBillIds.add(woffBillId);

                String sourcebillid = row.getString("sourcebillid");
                if (EmptyUtils.isNotEmpty(sourcebillid)) {
                    Long woffSourceBillId = Long.parseLong(sourcebillid);
                    woffSourceBillIds.add(woffSourceBillId);
                }
            }
        }

    }


    private QFilter getUnexpectedSpecialBusFilter(Set<Object> busbillIdSet) {
        // Matches bills with any entry among the collected source entry ids, with only org and end
        // date as further limits.
        QFilter filter = new QFilter("entry.id", "in", busbillIdSet);
        filter.and(new QFilter("org", "=", context.getOrgId()));
        filter.and(new QFilter("bookdate", "<=", context.getEndDate()));
        return filter;
    }


    private QFilter getSpecialBusSourceFinBillFilter(Set<Long> woffSourceBillIds) {
        // An empty woffSourceBillIds is still passed into the "in" condition unchanged.
        QFilter filter = new QFilter("id", "in", woffSourceBillIds);
        filter.and(new QFilter("bookdate", ">", context.getEndDate()));
        filter.and(new QFilter("isadjust", "=", Boolean.FALSE));
        return filter;
    }

    private Set<Object> getBusSourceBillIds(DataSet specialBusEntryPKDataSet) {
        // Stores the raw "id" values, so the set holds whatever type the row returns.
        Set<Object> busSourceBillIds = new HashSet<>(16);
        if (EmptyUtils.isNotEmpty(specialBusEntryPKDataSet)) {
            for (Row row : specialBusEntryPKDataSet) {
                busSourceBillIds.add(row.get("id"));
            }
        }
        return busSourceBillIds;
    }

    //需要调整汇兑损益的调整单据
    private QFilter getNeedAdjExchSpecialBusFilter(Set<Long> woffBillIds, Set<Object> busSourceBillIds) {
        // Uses the shorthand and(field, op, value) form instead of wrapping a new QFilter.
        QFilter filter = new QFilter("id", "in", woffBillIds);
        filter.and("entry.e_srcbillid", "in", busSourceBillIds);
        return filter;
    }


    private List<CommonBillVO> buildCommonBillVOByBus(DataSet busDataSet, Map<Object, CommonBillVO> temporaryVOMap) {
        // Ids are read as raw objects and converted through toString and Long.parseLong, so a null
        // id would throw. The returned list is a copy of the map values at that moment.
        if (EmptyUtils.isNotEmpty(busDataSet)) {
            for (Row row : busDataSet) {
                Object billId = row.get("id");
                Object entryId = row.get("entry.id");
                // map 无此数据，新建
                if (EmptyUtils.isEmpty(temporaryVOMap.get(billId))) {
                    CommonBillVO commonBillVO = new CommonBillVO(Long.parseLong(billId.toString()));
                    commonBillVO.getEntryIds().add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId, commonBillVO);
                } else {
                    //单据已存在就添加entry的行ID
                    temporaryVOMap.get(billId).getEntryIds().add(Long.parseLong(entryId.toString()));
                }
            }
        }
        return new ArrayList<>(temporaryVOMap.values());
    }


    private QFilter getFilterByCommonBillVO(List<CommonBillVO> subbillids) {
        // Gathers every bill id and every entry id from the given VOs into the two sets that feed
        // the filter.
        Set<Long> idSet = new HashSet<>(subbillids.size());
        Set<Long> entryIdSet = new HashSet<>(subbillids.size());
        for (CommonBillVO commonBillVO : subbillids) {
            idSet.add(commonBillVO.getId());
            entryIdSet.addAll(commonBillVO.getEntryIds());
        }
        QFilter filter = new QFilter("id", "in", idSet);
        filter.and(new QFilter("entry.id", "in", entryIdSet));
        return filter;
    }

    private Map<Object, CalculateVO> convertBusBillToVO(DataSet busDataSet) {
        // Keyed by entry id, so a later row with the same entry id replaces the earlier one.
        Map<Object, CalculateVO> billVOMap = new HashMap<>(64);
        if (busDataSet != null) {
            for (Row row : busDataSet) {
                CalculateVO vo = new CalculateVO();
                vo.setBillType("ap_busbill");
                vo.setBillId(row.getLong("id"));
                vo.setBillEntryId(row.getLong("entry.id"));
                vo.setBillNo(row.getString("billno"));
                vo.setAsstactType(row.getString("asstacttype"));
                vo.setAsstactId(row.getLong("asstact"));
                vo.setDepartmentId(row.getLong("department"));
                vo.setRemark(row.getString("remark"));
                vo.setBizDate(row.getDate("bizdate"));
                vo.setCurrencyId(row.getLong("currency"));
                vo.setExrateTableId(row.getLong("exratetable"));
                // The unwritten-off amounts, not the bill totals, become the balances adjusted
                // later.
                vo.setLocalBalance(row.getBigDecimal("entry.e_unwofflocamt"));
                vo.setMaterialId(row.getLong("entry.e_material"));
                vo.setExpenseItemId(row.getLong("entry.e_expenseitem"));
                vo.setProjectId(row.getLong("entry.project"));
                vo.setBalance(row.getBigDecimal("entry.e_unwoffamt"));
                vo.setExchangeRate(row.getBigDecimal("exchangerate"));
                vo.setQuotation(getQuotation(vo.getBillNo(), row.getLong("exratetable"), row.getLong("currency")));
                vo.setSrcBillQuotation(row.getString("quotation"));
                vo.setCurExchangeRate(getCurExchangeRate(vo.getBillNo(), vo.getExrateTableId(), vo.getCurrencyId(), vo.getQuotation()));

                // Runs after all standard fields are set and before the VO is stored, so it sees
                // the complete VO.
                extendFieldVoluation(vo, row);
                billVOMap.put(vo.getBillEntryId(), vo);
            }
        }
        return billVOMap;
    }




}
