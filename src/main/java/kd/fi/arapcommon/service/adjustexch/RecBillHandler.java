/*
 * Gathers foreign-currency receipt bill entries for an exchange adjustment run and turns them into
 * calculation records. getBillIds queries audited receipt bills dated up to the context end date.
 * It then loads settlement records settled after that date, keeps their receipt-side amounts as
 * inverse bills, and re-queries the receipt entries those settlements touched. getBills loads full
 * rows for chosen bill and entry ids, keyed by entry id, and getProcessBills sums the inverse
 * bills per entry. getProcessBills relies on getBillIds having already called setInverseBills, and
 * every filter reads org id, end date and standard currency id from the shared context.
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
 * Description 收款单处理类
 */
public class RecBillHandler extends BillHandler {

    protected static final Log logger = LogFactory.getLog(RecBillHandler.class);

    public RecBillHandler() {
    }

    /**
     * The context supplies the end date, org id and standard currency id that every filter in this
     * class uses.
     */
    public RecBillHandler(AdjustExchangeContext context) {
        super(context);
    }

    /**
     * Merges two receipt queries into one CommonBillVO per bill, and records settlement amounts
     * posted after the end date as inverse bills for getProcessBills.
     */
    @Override
    public List<CommonBillVO> getBillIds() {
        List<CommonBillVO> resultOfCommonBillVOS = new ArrayList<>(32);
        // Keyed by bill id, so entries from both receipt queries land in the same CommonBillVO
        // instead of producing duplicates.
        Map<Object, CommonBillVO> temporaryVOMap = new HashMap<>(32);
        //将查询条件拼对
        QFilter recFilter = this.getRecFilter();
        //查询收款单
        DataSet recDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(), "id,entry.id",
                recFilter.toArray(), "bizdate");
        //查询主结算系列的收款属性的结算单
        String settleSelector = this.getSettleSelector();
        QFilter settleMainFilter = this.getSettleMainFilter();
        // Full objects are loaded rather than a flat DataSet because the settlement entry
        // collection is walked later.
        DynamicObject[] settleMainDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector,
                settleMainFilter.toArray());
        //排除主结算单后查询辅结算系列的结算单
        Set<Object> settleMainDataSetIds = this.getSettleMainDataSetIds(settleMainDatas);
        // Main record ids are excluded so a settlement matched by both filters is loaded once and
        // its amounts are not counted twice in the inverse bills.
        QFilter settleAssistFilter = this.getSettleAssistFilter(settleMainDataSetIds);
        DynamicObject[] settleAssistDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector,
                settleAssistFilter.toArray());
        //获取所有收款单分录id集合
        DynamicObject[] settleRecordArr = (DynamicObject[]) ArrayUtils.addAll(settleMainDatas, settleAssistDatas);
        // Receipt entry ids touched by settlements dated after the end date, taken from both the
        // header side and the entry side.
        Set<Object> recBillIdSet = this.getIdOrEntryIdBySettle(settleRecordArr);
        // Stored here so getProcessBills can total them later; getProcessBills sees no amounts
        // until this line has run.
        this.setInverseBills(this.convertSettleBillToVO(settleRecordArr));
        // Stays null when no settled entry ids were found, and the finally block closes it only
        // when it was set.
        DataSet unexpectedRecDataSet = null;
        if (!recBillIdSet.isEmpty()) {
            //查询结束日期后结算的收款单
            QFilter unexpectedRecFilter = this.getUnexpectedRecFilter(recBillIdSet);
            // This query drops the status and non-zero unsettled-amount checks of getRecFilter, so
            // it still returns entries that were open at the end date but have since been settled.
            unexpectedRecDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(), "id,entry.id",
                    unexpectedRecFilter.toArray(), "");
        }
        // The finally block closes both DataSets even if building the VOs throws.
        try {
            //从查询结果中拼成CommonBillVOS结果
            this.buildCommonBillVOByRec(recDataSet, temporaryVOMap);
            this.buildCommonBillVOByRec(unexpectedRecDataSet, temporaryVOMap);
        } finally {
            recDataSet.close();
            if (unexpectedRecDataSet != null) {
                unexpectedRecDataSet.close();
            }
        }
        // The map values are copied into the result list, giving one CommonBillVO per receipt bill
        // in no fixed order.
        resultOfCommonBillVOS.addAll(new ArrayList<>(temporaryVOMap.values()));
        return resultOfCommonBillVOS;
    }


    /**
     * Loads the full receipt rows for the selected bills and entries and returns them keyed by
     * entry id.
     */
    @Override
    public Map<Object, CalculateVO> getBills(List<CommonBillVO> subBillIds) {
        List<String> selector = this.getSelector();
        //将查询条件拼对
        QFilter idAndEntryIdFilter = this.getFilterByCommonBillVO(subBillIds);
        //查询分录数据
        DataSet recDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(),
                AdjustExchHelper.generateSelector(selector), idAndEntryIdFilter.toArray(), "bizdate");
        //将收款单数据转换为CalculateVOS
        try {
            // The conversion reads the whole DataSet before the finally block closes it.
            return this.convertRecBillToVO(recDataSet);
        } finally {
            recDataSet.close();
        }
    }

    /**
     * Sums the inverse settlement bills per receipt entry id. For example, two settlements on
     * entry 1001 with balances 30 and 20 give one VO with balance 50.
     */
    @Override
    public Map<Object, CalculateVO> getProcessBills() {
        //按分录id汇总结算单金额
        Map<Object, CalculateVO> processBillVOMap = new HashMap<>(64);
        List<CalculateVO> calculateVOS = this.getInverseBills();
        for (CalculateVO calculateVO : calculateVOS) {
            // Entry ids come from getLong in convertSettleBillToVO, so equal ids match as Long
            // keys.
            CalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            if (vo != null) {
                //金额调整
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
            } else {
                // The first VO for an entry is stored as it is, and later amounts are added into
                // it, so that object in the inverse-bill list itself ends up holding the total.
                processBillVOMap.put(calculateVO.getBillEntryId(), calculateVO);
            }
        }
        return processBillVOMap;
    }

    /**
     * 要查询的基础字段，子类可以额外扩展字段值
     */
    @Override
    public List<String> getOriginSelector() {
        // Each field listed here is read by name in convertRecBillToVO, so removing one breaks
        // that mapping.
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("exratetable");
        selector.add("exchangerate");
        selector.add("currency");
        selector.add("payertype");
        selector.add("payer");
        selector.add("txt_description"); // 摘要
        selector.add("quotation"); // 报价方式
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
        // Used as the query entity and also as the billentity value that settlement records are
        // matched against.
        return "cas_recbill";
    }

    /**
     * 获取收款单过滤条件
     */
    private QFilter getRecFilter() {
        // Only bills with status D are selected.
        QFilter filter = new QFilter("billstatus", "=", "D"); //收款单状态为已审核
        filter.and(new QFilter("bizdate", "<=", this.context.getEndDate())); //收款单业务日期在结束日期之前
        filter.and(new QFilter("currency", "<>", this.context.getStandardCurrencyId())); //原币币别不是本位币
        // Each entry's receiving type must have a business type in the list from
        // getBizType(false), the same list used for the settlement checks.
        filter.and(new QFilter("entry.e_receivingtype.biztype", "in", AdjustExchHelper.getBizType(false))); //收款用途的业务类型在范围内
        filter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", "1")); //允许部分收款
        filter.and(new QFilter("entry.e_settleorg", "=", this.context.getOrgId())); //结算组织属于当前组织
        // Entries already fully settled are left out here; the second query in getBillIds can
        // bring some of them back.
        filter.and(new QFilter("entry.e_unsettledamt", "<>", 0)); //未结算金额不为0
        return filter;
    }

    /**
     * 需要查询的结算属性
     */
    private String getSettleSelector(){
        // Header fields describe header-level settlement of a receipt, and the entry fields
        // describe the settled bills on each entry; the names are joined with commas for load.
        List<String> selector = new ArrayList<>(16);
        selector.add("billentity");
        selector.add("settledate");
        selector.add("totalsettleamt");
        selector.add("localtotalsettleamt");
        selector.add("mainbillid");
        selector.add("mainbillentryid");
        selector.add("settlerelation");
        selector.add("paypropertytype");
        selector.add("paypropertyfield");
        //分录
        selector.add("entry.e_billentity");
        selector.add("entry.settleamt");
        selector.add("entry.localsettleamt");
        selector.add("entry.billid");
        selector.add("entry.billentryid");
        selector.add("entry.e_paypropertytype");
        selector.add("entry.e_paypropertyfield");
        return StringUtils.join(selector.toArray(),",");
    }

    /**
     * 主结算系列：收款属性的结算单
     * 有收款属性的结算单，可以查出来，原币币别不是本位币
     */
    private QFilter getSettleMainFilter() {
        // Matches settlements whose header bill is a receipt dated on or before the end date but
        // settled after it, in a non-standard currency.
        QFilter filter = new QFilter("org", "=", this.context.getOrgId()); // 核算组织=当前组织
        filter.and(new QFilter("settledate", ">", this.context.getEndDate())); // 结算日期>结束日期
        filter.and(new QFilter("billentity", "=", getEntityKey())); // 单据实体标识=收款单
        filter.and(new QFilter("mainbizdate", "<=", this.context.getEndDate())); // 主对账业务日期<=当前结束日期
        filter.and(new QFilter("maincurrency", "<>", this.context.getStandardCurrencyId())); // 主对账币种<>本位币
        return filter;
    }

    /**
     * 获取主结算单ID集合，查询辅结算单时排除
     */
    private Set<Object> getSettleMainDataSetIds(DynamicObject[] settleMainDatas) {
        // Collects primary keys of the main settlement records; an empty or absent array gives an
        // empty set.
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
     * 辅结算系列：有收款属性的结算单
     */
    private QFilter getSettleAssistFilter(Set<Object> settleMainDataSetIds){
        // Matches the same date and currency rules as the main filter, but applied to settlement
        // entries whose bill is a receipt.
        QFilter filter = new QFilter("org", "=", this.context.getOrgId()); // 核算组织=当前组织
        filter.and(new QFilter("id", "not in", settleMainDataSetIds)); // 辅对账ID不能等于主对账ID
        filter.and(new QFilter("settledate", ">", this.context.getEndDate())); // 结算日期>结束日期
        filter.and(new QFilter("entry.e_billentity", "=", getEntityKey())); // 辅结算分录实体标识=收款单
        filter.and(new QFilter("entry.billdate", "<=", this.context.getEndDate())); // 辅结算分录业务日期<=当前结束日期
        filter.and(new QFilter("entry.currency", "<>", this.context.getStandardCurrencyId())); // 币种<>本位币
        return filter;
    }

    /**
     * 将所有的收款单分录id取出来
     */
    private Set<Object> getIdOrEntryIdBySettle(DynamicObject[] settleRecordArr) {
        Set<Object> billIdSet = new HashSet<>();
        List<String> bizType = AdjustExchHelper.getBizType(false);
        // The header side counts only when the record's bill entity is a receipt and its payment
        // property passes isReceivedBillType.
        for (DynamicObject settleRecord : settleRecordArr) {
            if ("cas_recbill".equals(settleRecord.get("billentity"))) {
                DynamicObject paypropertyfield = settleRecord.getDynamicObject("paypropertyfield");
                String paypropertyType = settleRecord.getString("paypropertytype");
                if (this.isReceivedBillType(paypropertyfield,paypropertyType,bizType)) {
                    // The header points to the receipt entry through mainbillentryid.
                    billIdSet.add(settleRecord.get("mainbillentryid"));
                }
            }
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            // Each entry whose payment property passes isReceivedBillType adds its billentryid,
            // without a check on e_billentity.
            for (DynamicObject entry : entries) {
                DynamicObject paypropertyfield = entry.getDynamicObject("e_paypropertyfield");
                String paypropertyType = entry.getString("e_paypropertytype");
                if (this.isReceivedBillType(paypropertyfield,paypropertyType,bizType)) {
                    billIdSet.add(entry.get("billentryid"));
                }
            }
        }
        return billIdSet;
    }

    /**
     * 将结算单转换为CalculateVO
     */
    private List<CalculateVO> convertSettleBillToVO(DynamicObject[] settleRecordArr) {
        // Builds one VO from a qualifying header, using the total settled amounts, and one VO from
        // each qualifying receipt entry, using the entry amounts. Bill type ap_settlerecord marks
        // the VO as coming from a settlement.
        List<CalculateVO> voList = new ArrayList<>(8);
        if (settleRecordArr != null) {
            List<String> bizType = AdjustExchHelper.getBizType(false);
            for (DynamicObject bill : settleRecordArr) {
                if ("cas_recbill".equals(bill.get("billentity"))) {
                    DynamicObject paypropertyfield = bill.getDynamicObject("paypropertyfield");
                    String paypropertyType = bill.getString("paypropertytype");
                    if (this.isReceivedBillType(paypropertyfield,paypropertyType,bizType)) {
                        CalculateVO vo = new CalculateVO();
                        vo.setBillType("ap_settlerecord");
                        // Bill and entry ids point to the receipt bill, not the settlement, so the
                        // amounts line up with the receipt VOs keyed by entry id.
                        vo.setBillId(bill.getLong("mainbillid"));
                        vo.setBillEntryId(bill.getLong("mainbillentryid"));
                        vo.setBalance(bill.getBigDecimal("totalsettleamt"));
                        vo.setLocalBalance(bill.getBigDecimal("localtotalsettleamt"));
                        voList.add(vo);
                    }
                }
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    if ("cas_recbill".equals(entry.get("e_billentity"))) {
                        DynamicObject paypropertyfield = entry.getDynamicObject("e_paypropertyfield");
                        String paypropertyType = entry.getString("e_paypropertytype");
                        if (this.isReceivedBillType(paypropertyfield,paypropertyType,bizType)) {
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
     * 按结算单中的收款单分录id查询收款单
     */
    private QFilter getUnexpectedRecFilter(Set<Object> recBillIdSet) {
        // Limits the entries to the ids collected from late settlements, and the bills to the
        // current org and the end date.
        QFilter filter = new QFilter("entry.id", "in", recBillIdSet); // 分录上的id在收款单分录id集合
        filter.and(new QFilter("bizdate", "<=", this.context.getEndDate())); //业务日期在结束日期之前
        filter.and(new QFilter("org", "=", this.context.getOrgId())); //当前组织
        return filter;
    }

    /**
     * Groups rows by bill id. For example, rows (10,101), (10,102) and (11,201) become bill 10
     * with entries 101 and 102, and bill 11 with entry 201.
     */
    private List<CommonBillVO> buildCommonBillVOByRec(DataSet recDataSet, Map<Object, CommonBillVO> temporaryVOMap) {
        if (EmptyUtils.isNotEmpty(recDataSet)) {
            for (Row row : recDataSet) {
                Object billId = row.get("id");
                Object entryId = row.get("entry.id");
                if (EmptyUtils.isEmpty(temporaryVOMap.get(billId))) {
                    // Ids are parsed from their string form, so a row with a null id or entry id
                    // would fail here.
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

    private QFilter getFilterByCommonBillVO(List<CommonBillVO> subbillids) {
        // Collects all bill ids and all entry ids from the given VOs into two sets.
        Set<Long> idSet = new HashSet<>(subbillids.size());
        Set<Long> entryIdSet = new HashSet<>(subbillids.size());
        for (CommonBillVO commonBillVO : subbillids) {
            idSet.add(commonBillVO.getId());
            entryIdSet.addAll(commonBillVO.getEntryIds());
        }
        QFilter filter = new QFilter("id", "in", idSet);
        // Both conditions must hold, so only the listed entries of the listed bills are returned.
        filter.and(new QFilter("entry.id", "in", entryIdSet));
        return filter;
    }

    /**
     * 将收款单数据转换为CalculateVOS
     */
    private Map<Object, CalculateVO> convertRecBillToVO(DataSet recDataSet) {
        // Keyed by entry id; if two rows share an entry id, the later row replaces the earlier
        // one.
        Map<Object, CalculateVO> billVOMap = new HashMap<>(64);
        if (recDataSet != null) {
            for (Row row : recDataSet) {
                CalculateVO vo = new CalculateVO();
                vo.setBillType("cas_recbill");
                vo.setBillId(row.getLong("id"));
                vo.setBillEntryId(row.getLong("entry.id"));
                vo.setBillNo(row.getString("billno"));
                vo.setAsstactType(row.getString("payertype"));
                vo.setAsstactId(row.getLong("payer"));
                vo.setRemark(row.getString("txt_description"));
                vo.setBizDate(row.getDate("bizdate"));
                vo.setCurrencyId(row.getLong("currency"));
                vo.setExrateTableId(row.getLong("exratetable"));
                vo.setMaterialId(row.getLong("entry.e_material"));
                vo.setExpenseItemId(row.getLong("entry.e_expenseitem"));
                vo.setProjectId(row.getLong("entry.project"));
                vo.setBalance(row.getBigDecimal("entry.e_unsettledamt"));
                vo.setExchangeRate(row.getBigDecimal("exchangerate"));
                vo.setLocalBalance(row.getBigDecimal("entry.e_unsettledlocalamt"));
                // The quotation is looked up from the rate table and currency, while
                // srcBillQuotation keeps the bill's own value; the rate lookup on the next line
                // depends on this quotation, so it must be set first.
                vo.setQuotation(this.getQuotation(vo.getBillNo(), row.getLong("exratetable"), row.getLong("currency")));
                vo.setSrcBillQuotation(row.getString("quotation"));
                vo.setCurExchangeRate(this.getCurExchangeRate(vo.getBillNo(), row.getLong("exratetable"), row.getLong("currency"), vo.getQuotation()));
                // Called last, after every standard field is filled, with the raw row so further
                // fields can be read from it.
                this.extendFieldVoluation(vo,row);
                billVOMap.put(vo.getBillEntryId(), vo);
            }
        }
        return billVOMap;
    }

    /**
     * 收款单属性为收款单据类型
     */
    private boolean isReceivedBillType(DynamicObject paypropertyfield, String paypropertyType, List<String> bizType) {
        // Both the property type must be the receiving bill type and its business type must be in
        // the business type list; a null field is never a match.
        if (paypropertyfield != null && "cas_receivingbilltype".equals(paypropertyType)) {
            // Matches only when the property's business type is in the same list used for the
            // receipt filter.
            if (bizType.contains(paypropertyfield.getString("biztype"))) {
                return true;
            }
        }
        return false;
    }


}
