/*
 * Collects and converts payable bill (ap_finapbill) data for foreign-currency exchange adjustment
 * at a cut-off date. getBillIds runs first. It finds audited foreign-currency bill entries with
 * unsettled amounts and loads settlement records dated after the cut-off that touch these bills.
 * It turns those records into inverse VOs stored through setInverseBills, and it adds back bills
 * whose entries were settled after the cut-off. getBills then loads full rows for a batch of those
 * ids as CalculateVOs keyed by entry id, and getProcessBills sums the stored inverse VOs per entry
 * id. The context's material-settle flag picks detail entries or payment plan entries throughout,
 * and its period flag picks opening-balance or daily filters.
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
 * 应付单单据处理
 */
public class FinApBillHandler extends BillHandler {

    protected final static Log logger = LogFactory.getLog(FinApBillHandler.class);

    public FinApBillHandler() {
        super();
    }

    /**
     * The context supplies the org, the end date, the standard currency and the period and
     * material-settle flags that every filter and selector below reads.
     */
    public FinApBillHandler(AdjustExchangeContext context) {
        super(context);
    }


    /**
     * Returns one CommonBillVO per bill id, each holding the entry ids to adjust. It merges two
     * sources into one map so that a bill found by both keeps a single VO. It also has a side
     * effect that later calls rely on: the settlement records after the cut-off are converted and
     * stored as inverse bills, which getProcessBills reads. So this method must run before
     * getProcessBills.
     */
    @Override
    public List<CommonBillVO> getBillIds() {
        // 查询应付单的主键id和分录id
        List<CommonBillVO> resultOfCommonBillVOS = new ArrayList<>(32);
        // Keyed by the bill id as read from the row, so entries of the same bill from either query
        // collect under one VO.
        Map<Object, CommonBillVO> temporaryVOMap = new HashMap<>(32);
        // 期末单据
        QFilter finFilter = getFinFilter();
        DataSet finDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(),
                getFinIdSelector(), finFilter.toArray(), "");
        // 结算记录
        String settleSelector = getSettleSelector();
        // 结算记录主表
        QFilter settleMainFilter = getSettleMainFilter();
        // This query loads the records where the payable bill is the originating (main) bill of
        // the settlement.
        DynamicObject[] settleMainDatas = BusinessDataServiceHelper.load("ap_settlerecord",
                settleSelector, settleMainFilter.toArray());
        // 结算记录主表的id集合
        Set<Object> settleMainDataSetIds = getSettleMainDataSetIds(settleMainDatas);
        // 结算记录辅表，排除主表已选中的记录
        QFilter settleAssistFilter = getSettleAssistFilter(settleMainDataSetIds);
        // This query loads the records where the payable bill appears only as a settled entry. The
        // main ids are excluded so that a record found by both filters is not counted twice.
        DynamicObject[] settleAssistDatas = BusinessDataServiceHelper.load("ap_settlerecord",
                settleSelector, settleAssistFilter.toArray());
        // 截止日后的结算记录
        DynamicObject[] settleRecordArr = (DynamicObject[]) ArrayUtils.addAll(settleMainDatas, settleAssistDatas);
        // 截止日后结算中涉及的分录id，这些单据也需要作为期末内单据处理
        Set<Object> finBillIdSet = getIdOrEntryIdBySettle(settleRecordArr);
        // 结算记录转到反向单据集合
        setInverseBills(convertSettleBillToVO(settleRecordArr));

        // Stays null when no settlement touches a payable entry, and the close in the finally
        // block checks for that.
        DataSet unexpectedFinDataSet = null;
        // Bills settled after the cut-off may now show a zero unsettled amount and so miss
        // getFinFilter. This second query brings them back. For example, a bill booked before the
        // end date and fully settled after it has unsettled amount 0 now, yet it was open at the
        // cut-off.
        if (!finBillIdSet.isEmpty()) {
            QFilter unexpectedFinFilter = getUnexpectedFinFilter(finBillIdSet);
            unexpectedFinDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(), getFinIdSelector(),
                    unexpectedFinFilter.toArray(), "");
        }

        // Both data sets are closed in finally even if building the VOs throws, since a DataSet
        // holds query resources until it is closed.
        try {
            buildCommonBillVOByFin(finDataSet, temporaryVOMap);
            buildCommonBillVOByFin(unexpectedFinDataSet, temporaryVOMap);
        } finally {
            finDataSet.close();
            if (unexpectedFinDataSet != null) {
                unexpectedFinDataSet.close();
            }
        }
        // The order of the result follows HashMap iteration, not the query order.
        resultOfCommonBillVOS.addAll(new ArrayList<>(temporaryVOMap.values()));
        return resultOfCommonBillVOS;
    }

    /**
     * The filter pairs an IN on the bill ids with an IN on the entry ids, so it loads only the
     * entries gathered by getBillIds. The rows come ordered by bizdate.
     */
    @Override
    public Map<Object, CalculateVO> getBills(List<CommonBillVO> subBillIds) {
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

    /**
     * 获得按分录id汇总后的结算反向单据数据。
     *
     * @return Map<Object, CalculateVO>，结算反向单据
     */
    @Override
    public Map<Object, CalculateVO> getProcessBills() {
        // Sums the after-cut-off settlement amounts per entry id. The first VO seen for an entry
        // id is stored itself, and later ones add their balance and local balance into it. For
        // example, two records for entry 1001 with 100 and 50 leave one VO with a balance of 150.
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

    /**
     * The field set depends on the material-settle flag. Detail entries give the material, expense
     * item, project and unsettled amounts. Payment plan entries give only the unsettled plan
     * amounts. These must match the field names that convertFinBillToVO reads.
     */
    @Override
    public List<String> getOriginSelector() {
        List<String> selector = getBaseBillSelector();
        if (context.isMaterialSettle()) {
            selector.add("detailentry.id");
            selector.add("detailentry.material");
            selector.add("detailentry.expenseitem");
            selector.add("detailentry.project");
            selector.add("detailentry.unsettleamt");
            selector.add("detailentry.unsettleamtbase");
        } else {
            selector.add("planentity.id");
            selector.add("planentity.unplansettleamt");
            selector.add("planentity.unplansettlelocamt");
        }
        return selector;
    }
    /**
     * 获取实体标识。
     *
     * @return String， 实体标识
     */
    @Override
    public String getEntityKey() {
        return "ap_finapbill";
    }

    /*******************************************************私有方法*******************************************************/

    /**
     * 应付单期末单据查询条件。
     * 期初：org，billstatus=已审核，currency<>本位币，isperiod=是，未结算金额<>0。
     * 日常：org，billstatus=已审核，bookdate<=截止日，currency<>本位币，未结算金额<>0。
     *
     * @return QFilter, 期末单据查询条件
     */
    private QFilter getFinFilter() {
        // The two branches differ only in the date rule. Opening-balance bills are picked by
        // isperiod with no date bound, while daily bills need a book date on or before the end
        // date. The unsettled-amount test is applied to whichever entry collection the
        // material-settle flag selects.
        QFilter filter;
        if (context.isPeriod()) {
            // 期初
            filter = new QFilter("org", "=", context.getOrgId());
            filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            // 外币
            filter.and(new QFilter("currency", "<>", context.getStandardCurrencyId()));
            // 期初
            filter.and(new QFilter("isperiod","=",Boolean.TRUE));
            // 未结算金额或未计划结算金额不为0
            if (context.isMaterialSettle()) {
                filter.and(new QFilter("detailentry.unsettleamt", "<>", 0));
            } else {
                filter.and(new QFilter("planentity.unplansettleamt", "<>", 0));
            }

        } else {
            // 日常情况
            filter = new QFilter("org", "=", context.getOrgId());
            filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            // 截止日，采用入账日期
            filter.and(new QFilter("bookdate", "<=", context.getEndDate()));
            // 非本位币
            filter.and(new QFilter("currency", "<>", context.getStandardCurrencyId()));
            // 未结算金额或未计划结算金额不为0
            if (context.isMaterialSettle()) {
                filter.and(new QFilter("detailentry.unsettleamt", "<>", 0));
            } else {
                filter.and(new QFilter("planentity.unplansettleamt", "<>", 0));
            }
        }
        return filter;
    }

    /**
     * The single switch between detail entries and payment plan entries. Every selector, filter
     * and row read that uses an entry id goes through it, so they stay consistent.
     */
    private String getEntryIdKey() {
        return context.isMaterialSettle()?"detailentry.id":"planentity.id";
    }

    /**
     * 应付单期末数据查询字段。
     * 单据id和分录id
     *
     * @return String, 查询字段
     */
    private String getFinIdSelector() {
        // A set is used, so the order of the joined fields is not fixed. Rows are read by field
        // name, so the order does not matter.
        Set<String> selectors = new HashSet<>(8);
        selectors.add("id");
        selectors.add(getEntryIdKey());

        return StringUtils.join(selectors, ",");
    }

    /**
     * 应付单作为起结单据时，截止日后结算的结算记录主表查询条件。
     * 结算日期>截止日，起结单据业务日期<=截止日，maincurrency<>本位币
     *
     * @return QFilter, 结算记录主表查询条件
     */
    private QFilter getSettleMainFilter() {
        // This filter picks records after the cut-off whose main bill is a payable bill. The
        // bill's own business date must be on or before the end date, and its currency must be
        // foreign.
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        // 结算日期
        filter.and(new QFilter("settledate", ">", context.getEndDate()));
        filter.and(new QFilter("billentity", "=", getEntityKey()));
        // 应付日期
        filter.and(new QFilter("mainbizdate", "<=", context.getEndDate()));
        // 起结币为非本位币
        filter.and(new QFilter("maincurrency", "<>", context.getStandardCurrencyId()));
        return filter;
    }

    /**
     * 结算记录主表数据的id集合。
     */
    private Set<Object> getSettleMainDataSetIds(DynamicObject[] settleMainDatas) {
        // Uses the primary key of each loaded record. It returns an empty set when no main records
        // were loaded.
        Set<Object> set = new HashSet<>(16);
        if (EmptyUtils.isNotEmpty(settleMainDatas)){
            for (DynamicObject data : settleMainDatas) {
                Object billId = data.getPkValue();
                set.add(billId);
            }
        }
        return set;
    }

    /**
     * 应付单作为分录结算单据时，截止日后结算的结算记录查询条件。
     * 结算日期>截止日，单据日期<=截止日，分录币别<>本位币
     *
     * @return QFilter, 结算记录辅表查询条件
     */
    private QFilter getSettleAssistFilter(Set<Object> settleMainDataSetIds) {
        // These conditions apply to entry fields. A record qualifies when one of its entries is a
        // payable bill dated on or before the end date in a foreign currency.
        QFilter filter = new QFilter("org", "=", context.getOrgId());
        // 排除主表已选中的记录，防重复
        filter.and(new QFilter("id","not in",settleMainDataSetIds));
        // 结算日期
        filter.and(new QFilter("settledate", ">", context.getEndDate()));
        filter.and(new QFilter("entry.e_billentity", "=", getEntityKey()));
        // 单据日期
        filter.and(new QFilter("entry.billdate", "<=", context.getEndDate()));
        // 币别不为本位币
        filter.and(new QFilter("entry.currency", "<>", context.getStandardCurrencyId()));
        return filter;
    }

    /**
     * 截止日后结算记录中涉及的应付单分录id集合
     */
    private Set<Object> getIdOrEntryIdBySettle(DynamicObject[] settleRecordArr) {
        // Despite its name, it collects entry ids only: mainbillentryid for records whose main
        // bill is payable, and billentryid for payable entries. Only entries of records whose
        // relation is not one of the three excluded ones are taken, while the main entry is added
        // whatever the relation.
        Set<Object> billIdSet = new HashSet<>(8);
        for (DynamicObject settleRecord : settleRecordArr) {
            if ("ap_finapbill".equals(settleRecord.get("billentity"))) {
                billIdSet.add(settleRecord.get("mainbillentryid"));
            }
            // 结算关系不参与计算
            List<String> notParticipateSettleRelation = new ArrayList<>(3);
            notParticipateSettleRelation.add(SettleRelationEnum.PAYTRANS.getValue());
            notParticipateSettleRelation.add(SettleRelationEnum.ARTRANSFER.getValue());
            notParticipateSettleRelation.add(SettleRelationEnum.PREMSETTLE.getValue());
            if (!notParticipateSettleRelation.contains(settleRecord.getString("settlerelation"))) {
                DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    if ("ap_finapbill".equals(entry.get("e_billentity"))) {
                        billIdSet.add(entry.get("billentryid"));
                    }
                }
            }
        }
        return billIdSet;
    }

    /**
     * 按结算记录涉及的分录id查询应付单的条件。
     * 分录id、入账日期<=截止日、组织
     *
     * @return QFilter, 查询条件
     */
    private QFilter getUnexpectedFinFilter(Set<Object> finBillIdSet) {
        // No status, currency or unsettled-amount rule is applied here. Entries found through
        // settlement are taken on entry id, book date and org alone, and this holds in the
        // opening-balance mode as well.
        QFilter filter = new QFilter(getEntryIdKey(), "in", finBillIdSet);
        filter.and(new QFilter("bookdate", "<=", context.getEndDate()));
        filter.and(new QFilter("org", "=", context.getOrgId()));
        return filter;
    }

    /**
     * 期末单据和截止日后结算涉及的单据转换为CommonBillVO
     */
    private List<CommonBillVO> buildCommonBillVOByFin(DataSet finDataSet, Map<Object, CommonBillVO> temporaryVOMap) {
        // Each row adds its entry id to its bill's VO, creating the VO on the first row of that
        // bill. The map is filled in place. getBillIds ignores the returned list.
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
     * 组织根据CommonBillVO里，查询具体单据数据的筛选条件。
     * 单据id、单据分录id封装
     *
     * @return QFilter 组织根据CommonBillVO里，查询具体单据数据的筛选条件
     */
    private QFilter getFilterByCommonBillVO(List<CommonBillVO> subbillids) {
        // The sets remove duplicate ids across VOs before the two IN conditions are built.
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
    /**************************************************期末单据和结算记录数据转为CalculateVo*************************************************************/
    /**
     * 结算记录selecter
     */
    private String getSettleSelector() {
        // 单据实体编号
        List<String> selector = new ArrayList<>(16);
        // These fields are exactly those read by getIdOrEntryIdBySettle and convertSettleBillToVO,
        // at record level and from the entry collection.
        selector.add("billentity");
        // 结算日期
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

    /**
     * 截止日后结算记录转化并封装为CalculateVo
     * 结算金额，结算本位币金额，单据Id，分录Id
     *
     * @param settleRecordArr 结算单记录
     * @return List<CalculateVO> 反向Vo集合
     */
    private List<CalculateVO> convertSettleBillToVO(DynamicObject[] settleRecordArr) {
        // One record can yield several VOs: one for its main bill if that bill is payable, and one
        // for each payable entry unless the relation is excluded. Each VO carries the amount
        // settled after the cut-off, and the bill type marks it as coming from a settlement
        // record.
        List<CalculateVO> voList = new ArrayList<>(8);
        if (settleRecordArr != null) {
            for (DynamicObject bill : settleRecordArr) {
                // 起结单据，起结金额，起结本币记录
                if ("ap_finapbill".equals(bill.get("billentity"))) {
                    CalculateVO vo = new CalculateVO();
                    vo.setBillType("ap_settlerecord");
                    vo.setBillId(bill.getLong("mainbillid"));
                    vo.setBillEntryId(bill.getLong("mainbillentryid"));
                    vo.setBalance(bill.getBigDecimal("totalsettleamt"));
                    vo.setLocalBalance(bill.getBigDecimal("localtotalsettleamt"));
                    voList.add(vo);
                }
                // 结算关系不参与计算
                List<String> notParticipateSettleRelation = new ArrayList<>(3);
                notParticipateSettleRelation.add(SettleRelationEnum.PAYTRANS.getValue());
                notParticipateSettleRelation.add(SettleRelationEnum.ARTRANSFER.getValue());
                notParticipateSettleRelation.add(SettleRelationEnum.PREMSETTLE.getValue());

                if (!notParticipateSettleRelation.contains(bill.getString("settlerelation"))) {
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entries) {
                        // 两种情况可能都会有
                        if ("ap_finapbill".equals(entry.get("e_billentity"))) {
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
     * 应付单数据转化为CalculateVO，按分录id存放
     *
     * @param finDataSet 财务单据数据
     */
    private Map<Object, CalculateVO> convertFinBillToVO(DataSet finDataSet) {
        // Builds one VO per row with the bill's currency, rates and unsettled balances. The
        // quotation and current exchange rate come from the inherited helpers, which take the
        // bill's rate table and currency. The balance fields follow the material-settle flag,
        // matching getOriginSelector. extendFieldVoluation lets the base class fill extra fields
        // from the same row.
        Map<Object, CalculateVO> billVOMap = new HashMap<>(64);
        if (finDataSet != null) {
            for (Row row : finDataSet) {
                CalculateVO vo = new CalculateVO();
                vo.setBillType("ap_finapbill");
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
                vo.setQuotation(getQuotation(vo.getBillNo(), row.getLong("exratetable"), row.getLong("currency")));
                vo.setSrcBillQuotation(row.getString("quotation"));
                vo.setCurExchangeRate(getCurExchangeRate(vo.getBillNo(), vo.getExrateTableId(), vo.getCurrencyId(), vo.getQuotation()));
                if (context.isMaterialSettle()) {
                    vo.setLocalBalance(row.getBigDecimal("detailentry.unsettleamtbase"));
                    vo.setMaterialId(row.getLong("detailentry.material"));
                    vo.setExpenseItemId(row.getLong("detailentry.expenseitem"));
                    vo.setProjectId(row.getLong("detailentry.project"));
                    vo.setBalance(row.getBigDecimal("detailentry.unsettleamt"));
                } else {
                    vo.setLocalBalance(row.getBigDecimal("planentity.unplansettlelocamt"));
                    vo.setBalance(row.getBigDecimal("planentity.unplansettleamt"));
                }
                extendFieldVoluation(vo, row);
                // Keyed by entry id, so if two rows share an entry id the later row replaces the
                // earlier one.
                billVOMap.put(vo.getBillEntryId(), vo);
            }
        }
        return billVOMap;
    }

}
