/*
 * Base class for handlers that read one kind of source bill for exchange adjustment. The
 * constructor that takes an AdjustExchangeContext stores it and calls initBillFieldMappingVOMap,
 * which uses the subclass's getEntityKey together with the context's bizsystem and material-settle
 * flag. The selector, last-period and extension-field methods all read that mapping by entity key
 * and rely on it having run. Subclasses supply the bill id list, the bills to calculate and the
 * base selectors. getLastAdjExchBills fills mappingMap as it reads last period's adjustment bills,
 * and the rate and quotation lookups cache into maps held by the shared context.
 */
package kd.fi.arapcommon.service.adjustexch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.adjexch.AdjExchBillEntryVO;
import kd.fi.arapcommon.vo.adjexch.AdjustExchangeContext;
import kd.fi.arapcommon.vo.adjexch.BillFieldMappingVO;
import kd.fi.arapcommon.vo.adjexch.CalculateVO;
import kd.fi.arapcommon.vo.adjexch.CommonBillVO;

import org.apache.commons.lang.StringUtils;

public abstract class BillHandler {

    protected static final Log logger = LogFactory.getLog(BillHandler.class);
    // 应收调汇单实体
    protected static final String AR_ADJENTITYKEY = "ar_adjustexchbill";
    // 应付调汇单实体
    protected static final String ADJENTITYKEY = "ap_adjexchbill";

    /**
     * Stays null under the no-argument constructor, yet most methods below dereference it.
     */
    protected AdjustExchangeContext context = null;
    /**
     * Starts as an empty list and is only read or replaced through the accessors in this class.
     */
    protected List<CalculateVO> inverseBills = new ArrayList<>(8);

    /**
     * 源单ID与源单分录ID的映射
     */
    protected Map<String, List<Long>> mappingMap = new HashMap<>(16);

    /**
     * Holds one entry, keyed by this handler's entity key, with the mapping set after
     * initBillFieldMappingVOMap has pruned it.
     */
    protected Map<String, Set<BillFieldMappingVO>> billFieldMappingVOMap = new HashMap<>(16);

    public BillHandler() {
    }

    public BillHandler(AdjustExchangeContext context) {
        this.context = context;
        initBillFieldMappingVOMap();
    }

    /**
     * 获取所有需要计算的单据
     * @return 所有待计算的单据
     */
    public abstract List<CommonBillVO> getBillIds();

    /**
     * 获取待处理的单据
     * @return 处理的单据
     */
    public abstract Map<Object, CalculateVO> getBills(List<CommonBillVO> billVOs);

    /**
     * 获取需处理的单据
     * @return 需处理的单据
     */
    public abstract Map<Object, CalculateVO> getProcessBills();

    /**
     * 获取SelectProperties
     * @return SelectProperties
     */
    public List<String> getSelector(){
        // getOriginSelector must return a mutable list, because mapped source fields are appended
        // to it. A field is added bare when its site is the entity itself and as site.field
        // otherwise; for example, site planentity and field x give planentity.x. distinct then
        // drops repeats while keeping first-seen order.
        List<String> selector = getOriginSelector();
        String entityKey = getEntityKey();
        for (BillFieldMappingVO vo : billFieldMappingVOMap.get(entityKey)) {
            if (entityKey.equals(vo.getSrcFieldSite())){
                selector.add(vo.getSrcField());
            } else {
                selector.add(vo.getSrcFieldSite() + "." + vo.getSrcField());
            }
        }
        return selector.stream().distinct().collect(Collectors.toList());
    }

    public abstract List<String> getOriginSelector();

    /**
     * Returns a new ArrayList on each call, so callers may append to it freely.
     */
    protected static List<String> getBaseBillSelector() {
        List<String> selector = new ArrayList<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("exratetable");
        // 单据汇率
        selector.add("exchangerate");
        selector.add("currency");
        // 往来类型
        selector.add("asstacttype");
        // 往来单位
        selector.add("asstact");
        selector.add("remark");
        selector.add("department");
        selector.add("quotation");
        return selector;
    }

    protected List<String> getAdjustExchangeSelector() {
        List<String> selector = getBaseBillSelector();
        selector.add("sourcebilldate");
        selector.add("sourcebilltype");
        selector.add("isincludeentry");
        selector.add("lastexchangerate");
        selector.add("srcbillquotation");

        // Fields from here on are read from the adjustment bill, not the source bill;
        // getLastAdjExchBills reads them back under these exact names.
        selector.add("entry.e_curgainloss");
        selector.add("entry.e_material");
        selector.add("entry.e_expenseitem");
        selector.add("entry.project");
        selector.add("entry.e_srcbillid");
        selector.add("entry.e_srcentryid");
        String entityKey = getEntityKey();
        boolean isAr = "AR".equals(context.getBizSystem());
        for (BillFieldMappingVO billFieldMappingVO : billFieldMappingVOMap.get(entityKey)) {
            // Mapped target fields on the adjustment header are added bare, and those on any other
            // site are added as site.field.
            if ((isAr ? AR_ADJENTITYKEY : ADJENTITYKEY).equals(billFieldMappingVO.getTargetFieldSite())) {
                selector.add(billFieldMappingVO.getTargetField());
            } else {
                selector.add(billFieldMappingVO.getTargetFieldSite() + "." + billFieldMappingVO.getTargetField());
            }
        }
        // 去重
        return selector.stream().distinct().collect(Collectors.toList());
    }

    /**
     * 获取该单据处理器处理的单据实体
     * @return 单据实体
     */
    public abstract String getEntityKey();

    public Map<String, List<Long>> getMappingMap() {
        return mappingMap;
    }

    public void setMappingMap(Map<String, List<Long>> mappingMap) {
        this.mappingMap = mappingMap;
    }

    /**
     * 根据源单实体获取上期已调汇单据并存放源单与分录id映射
     * @param entityKey 源单实体
     * @return 上期已调汇单据
     */
    public Map<Object, AdjExchBillEntryVO> getLastAdjExchBills(String entityKey) {
        Map<Object, AdjExchBillEntryVO> billVOMap = new HashMap<>(64);
        // Without a last period, returns an empty map and leaves mappingMap untouched.
        if (context.getLastPeriodId() == null) {
            return billVOMap;
        }
        QFilter filter = new QFilter("org.id", "=", context.getOrgId());
        filter.and(new QFilter("period.id", "=", context.getLastPeriodId()));
        filter.and(new QFilter("bizsystem", "=", context.getBizSystem()));
        filter.and(new QFilter("sourcebilltype", "=", entityKey));
        // 调汇金额不为0的才需要反向
        filter.and(new QFilter("entry.e_curgainloss", "!=", BigDecimal.ZERO));

        String selector = StringUtils.join(getAdjustExchangeSelector().toArray(), ",");

        // Rows come sorted by bizdate with one row per adjustment entry, so header values repeat
        // across the entries of the same bill.
        DataSet dataSet = QueryServiceHelper.queryDataSet("adjustexchange", "AR".equals(context.getBizSystem()) ? AR_ADJENTITYKEY : ADJENTITYKEY, selector, filter.toArray(), "bizdate");

        // The dataset is closed in the finally block, whether or not it is empty.
        try {
        if (!dataSet.isEmpty()) {
            for (Row dataSetRow : dataSet) {
                AdjExchBillEntryVO adjExchBillEntryVO = new AdjExchBillEntryVO();
                adjExchBillEntryVO.setSourceBillType(dataSetRow.getString("sourcebilltype"));
                adjExchBillEntryVO.setMaterialId(dataSetRow.getLong("entry.e_material"));
                adjExchBillEntryVO.setExpenseItemId(dataSetRow.getLong("entry.e_expenseitem"));
                adjExchBillEntryVO.setProjectId(dataSetRow.getLong("entry.project"));
                adjExchBillEntryVO.setAsstactId(dataSetRow.getLong("asstact"));
                adjExchBillEntryVO.setAsstactType(dataSetRow.getString("asstacttype"));
                adjExchBillEntryVO.setDepartmentId(dataSetRow.getLong("department"));
                adjExchBillEntryVO.setExrateTableId(dataSetRow.getLong("exratetable"));
                adjExchBillEntryVO.setRemark(dataSetRow.getString("remark"));
                adjExchBillEntryVO.setIncludeEntry(dataSetRow.getBoolean("isincludeentry"));
                adjExchBillEntryVO.setBillNo(dataSetRow.getString("billno"));
                adjExchBillEntryVO.setSourceBillDate(dataSetRow.getDate("sourcebilldate"));
                adjExchBillEntryVO.setCurrencyId(dataSetRow.getLong("currency"));
                adjExchBillEntryVO.setCurGainLoss(dataSetRow.getBigDecimal("entry.e_curgainloss"));
                adjExchBillEntryVO.setLastExchangeRate(dataSetRow.getBigDecimal("lastexchangerate"));
                adjExchBillEntryVO.setQuotation(dataSetRow.getString("quotation"));
                adjExchBillEntryVO.setSrcBillQuotation(dataSetRow.getString("srcbillquotation"));

                Long srcentryid = dataSetRow.getLong("entry.e_srcentryid");
                adjExchBillEntryVO.setSrcEntryId(srcentryid);
                Long srcbillid = dataSetRow.getLong("entry.e_srcbillid");
                adjExchBillEntryVO.setSrcBillId(srcbillid);
                String srcbillidStr = srcbillid.toString();
                // mappingMap accumulates across rows and across calls: a source bill id seen again
                // appends its entry id to the existing list, so the list can hold repeats.
                List<Long> entryIdList = mappingMap.get(srcbillidStr);
                if (EmptyUtils.isNotEmpty(entryIdList)) {
                    entryIdList.add(srcentryid);
                } else {
                    entryIdList = new ArrayList<>(1);
                    entryIdList.add(srcentryid);
                    mappingMap.put(srcbillidStr, entryIdList);
                }

                boolean isAr = "AR".equals(context.getBizSystem());
                for (BillFieldMappingVO billFieldMappingVO : billFieldMappingVOMap.get(entityKey)) {
                    if ((isAr ? AR_ADJENTITYKEY : ADJENTITYKEY).equals(billFieldMappingVO.getTargetFieldSite())){
                        // Header targets are read by bare name and entry targets by site.field,
                        // mirroring getAdjustExchangeSelector.
                        adjExchBillEntryVO.getBillMap()
                                .put(billFieldMappingVO.getTargetField(), dataSetRow.get(billFieldMappingVO.getTargetField()));
                    } else {
                        adjExchBillEntryVO.getEntryMap()
                                .put(billFieldMappingVO.getTargetField(), dataSetRow.get(billFieldMappingVO.getTargetFieldSite() + "." + billFieldMappingVO.getTargetField()));
                    }
                }
                // Keyed by source entry id, so a later row in bizdate order with the same source
                // entry id replaces the earlier one.
                billVOMap.put(srcentryid, adjExchBillEntryVO);
            }

        }
        } finally {
            dataSet.close();
        }

        return billVOMap;
    }

    public List<CalculateVO> getInverseBills() {
        return inverseBills;
    }

    public void setInverseBills(List<CalculateVO> inverseBills) {
        this.inverseBills = inverseBills;
    }

    public BigDecimal getCurExchangeRate(String billNo, Long exratetableId, Long currencyId, String quotation){
        StringBuilder exchangeRateMapKey = new StringBuilder();
        // 目前获取期末汇率, 获取期末汇率时不用区分汇率表，直接按照币种
        exchangeRateMapKey.append(currencyId);
        //获取期末汇率
        BigDecimal exchangeRate = context.getExchangeRateMap().get(exchangeRateMapKey.toString());
        // The cache key is the currency id alone, so exratetableId and quotation only shape the
        // first lookup for a currency; later calls reuse that rate.
        if (exchangeRate != null) {
            return exchangeRate;
        } else {
            // 期末汇率
            exchangeRate = BaseDataHelper.getExchangeRate(exratetableId, currencyId, context.getStandardCurrencyId(), quotation, context.getEndDate());
            if (exchangeRate == null) {
                logger.info(String.format("AdjustExchService -- getCurExchangeRate(exratetableId -- %s): %s (currencyId -- %s)",
                        exratetableId, billNo, currencyId));
                throw new KDBizException(String.format(ResManager.loadKDString("\u5b58\u5728\u6ca1\u6709\u7ef4\u62a4\u6c47\u7387\u7684\u7ed3\u7b97\u5e01\uff1a%s\u3002", "AbsAdjustExchService_1",
                        "fi-arapcommon", new Object[0]), billNo));

            } else {
                this.context.getExchangeRateMap().put(exchangeRateMapKey.toString(), exchangeRate);
                return exchangeRate;
            }
        }
    }

    public String getQuotation(String billNo, Long exratetableId, Long currencyId) {
        StringBuilder exchangeRateMapKey = new StringBuilder();
        // 目前获取期末换算方式, 获取期末汇率时不用区分汇率表，直接按照币种
        exchangeRateMapKey.append(currencyId);
        // Like the rate cache, this is keyed by currency id only and lives in the shared context.
        String quotation = context.getQuotationMap().get(exchangeRateMapKey.toString());
        if (quotation != null) {
            return quotation;
        } else {
            Map<String, Object> exchangeRateMap = BaseDataHelper.getExchangeRateMap(exratetableId, currencyId, context.getStandardCurrencyId(), context.getEndDate());
            // A quoteType of true becomes "1" and false becomes "0"; a missing map or missing
            // quoteType leaves quotation null, which throws below.
            if (EmptyUtils.isNotEmpty(exchangeRateMap) && EmptyUtils.isNotEmpty(exchangeRateMap.get("quoteType"))) {
                quotation = ((Boolean)exchangeRateMap.get("quoteType")) ? "1" : "0";
            }

            if (EmptyUtils.isEmpty(quotation)) {
                logger.info(String.format("AdjustExchService -- getQuotation(exratetableId -- %s),(billNo -- %s),(currencyId -- %s)",
                        exratetableId, billNo, currencyId));
                throw new KDBizException(String.format(ResManager.loadKDString("\u5b58\u5728\u6ca1\u6709\u7ef4\u62a4\u6362\u7b97\u65b9\u5f0f\u7684\u7ed3\u7b97\u5e01\uff1a%s", "AbsAdjustExchService_2",
                        "fi-arapcommon", new Object[0]), billNo));
            } else {
                this.context.getQuotationMap().put(exchangeRateMapKey.toString(), quotation);
                return quotation;
            }
        }
    }

    /**
     * Declared final and called from the constructor, so getEntityKey runs before subclass field
     * initializers and must not depend on them.
     */
    public final void initBillFieldMappingVOMap() {
        String entityKey = getEntityKey();
        if ("AR".equals(context.getBizSystem())) {
            billFieldMappingVOMap.put(entityKey, AdjustExchHelper.getBillFieldMapping(entityKey, AR_ADJENTITYKEY));
        } else {
            billFieldMappingVOMap.put(entityKey, AdjustExchHelper.getBillFieldMapping(entityKey, ADJENTITYKEY));
        }
        boolean materialSettle = context.isMaterialSettle();
        // For the two finance workbench entities, material settlement drops mappings sourced from
        // planentity, and otherwise drops those from entry and detailentry. For example, with
        // materialSettle false a mapping on site entry is removed while one on planentity stays.
        // Removal goes through the iterator on the set stored in the map.
        if ("ap_finapbill".equals(entityKey) || "ar_finarbill".equals(entityKey)) {
            // 财务工作台是根据是否物料结算来确定取哪个分录
            Set<BillFieldMappingVO> billFieldMappingVOS = billFieldMappingVOMap.get(entityKey);
            if (billFieldMappingVOS != null && !billFieldMappingVOS.isEmpty()) {
                Iterator<BillFieldMappingVO> iterator = billFieldMappingVOS.iterator();
                BillFieldMappingVO next;
                while (iterator.hasNext()) {
                    next = iterator.next();
                    String srcFieldSite = next.getSrcFieldSite();
                    if (materialSettle && "planentity".equals(srcFieldSite)) {
                        iterator.remove();
                    } else if (!materialSettle && ("entry".equals(srcFieldSite) || "detailentry".equals(srcFieldSite))) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public void extendFieldVoluation(CalculateVO vo, Row row) {
        boolean isAr = "AR".equals(context.getBizSystem());
        // Copies mapped values from a source row onto the calculation VO, keyed by target field
        // name: header targets go into billMap and all others into entryMap. The row must have
        // been queried with the names produced by getSelector.
        for (BillFieldMappingVO billFieldMappingVO : billFieldMappingVOMap.get(getEntityKey())) {
            if ((isAr ? AR_ADJENTITYKEY : ADJENTITYKEY).equals(billFieldMappingVO.getTargetFieldSite())){
                // Header targets read the source field by plain name when it lives on the header and
                // by site.field when it lives on an entry; entry targets read site.field.
                vo.getBillMap().put(billFieldMappingVO.getTargetField(), row.get(getEntityKey().equals(billFieldMappingVO.getSrcFieldSite()) ? billFieldMappingVO.getSrcField() : billFieldMappingVO.getSrcFieldSite() + "." + billFieldMappingVO.getSrcField()));
            } else {
                vo.getEntryMap().put(billFieldMappingVO.getTargetField(), row.get(billFieldMappingVO.getSrcFieldSite() + "."  + billFieldMappingVO.getSrcField()));
            }
        }
    }
}
