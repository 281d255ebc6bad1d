/*
 * Builds, saves and removes woff bills that reverse business bills of the busEntityKey entity on
 * behalf of receivable or payable financial bills. On the generate path, wholeWoffBill calls
 * initWoffDetailInfo, which makes one WoffDetailInfo per financial entry, groups them by org and
 * matches each to a source business entry by its mode. It then locks the matched source bills and
 * calls genWoffBill, which pushes bills through BOTP per org, rewrites their entries from the
 * details, saves, submits and audits them, and updates invoiced figures on same-source and
 * core-bill sources. On the delete path, wholeDelWoffBill calls initUnWoffDetailInfo to find the
 * woff bills by srcfinbillid, then delWoffBill gives invoiced amounts back to the sources before
 * unauditing and deleting them. Instance fields carry state from each init method to its second
 * step and are never cleared, so the init method must run first and an instance keeps whatever
 * earlier calls put in it.
 */
package kd.fi.arapcommon.service.bus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.exception.OperationException;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.woff.info.BusEntryInfo;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.ErrorInfo;
import kd.fi.arapcommon.vo.Result;

/**
 * 应收应付核销服务抽象类
 */
public abstract class AbstractWoffService implements IWoffService {

    private static final Log logger = LogFactory.getLog(AbstractWoffService.class);
    /**
     * Field and entity keys used to read financial bills and write woff bills. Nothing in this
     * class assigns them except woffRuleId in wholeWoffBill, so all must be set before any method
     * here runs. priceTaxTotalKey and priceTaxTotalLocalKey are set on the woff bill header, while
     * the e_ keys are read from financial entries and set on woff bill entries.
     */
    protected String finBillKey;
    protected String finEntryKey;
    protected String finQuantityKey;
    protected String finSrcIdKey;
    protected String finSrcEntryIdKey;
    protected String busEntityKey;
    /**
     * Convert rule passed to the BOTP push; wholeWoffBill replaces it only when it is given a
     * non-empty id.
     */
    protected String woffRuleId;
    protected String priceTaxTotalKey;
    protected String amountKey;
    protected String localAmtKey;
    protected String e_amountKey;
    protected String e_localAmtKey;
    protected String priceTaxTotalLocalKey;
    protected String e_priceTaxTotalKey;
    protected String e_priceTaxTotalLocalKey;

    /**
     * Financial-entry details keyed by org id. initWoffDetailInfo fills it and drops orgs left
     * with no matched details; genWoffBill walks it one org at a time.
     */
    protected HashMap<Long, List<WoffDetailInfo>> woffDetailInfoMap = new HashMap<>(64);
    /**
     * Maps a woff bill id to the financial bill id in its srcfinbillid and is filled by
     * initUnWoffDetailInfo. Its keys are the bills delWoffBill unaudits and deletes, and
     * setErrorMsgList uses it to report each failure against its financial bill.
     */
    protected Map<Long, Long> woffIdMap = new HashMap<>(64);
    /**
     * Holds one detail per woff bill row found for a financial bill that has a same-source or
     * core-bill entry, carrying the woff bill id, source business bill and entry, and financial
     * bill id. returnSrcBusEntry reads it to decide which source entries get amounts back.
     */
    protected List<WoffDetailInfo> sameSourceWoffDetailInfos = new ArrayList<>(64);
    /**
     * Source entry ids of non-adjusting ar_busbill entries whose e_srcentryid matches a receivable
     * financial entry's e_srcentryid; initSrcModel replaces the whole set on each call.
     */
    protected Set<Long> srcEntryIds = new HashSet<>(64);
    /**
     * Entry ids of receivable financial bills that BOTPHelper links to an upstream ar_busbill.
     * isCoreBill refuses these entries, so initSrcModel must fill this set before isCoreBill is
     * called.
     */
    protected Set<Long> srcBusFinIds = new HashSet<>(64);

    /**
     * Only logs; every key field above is still null after construction.
     */
    public AbstractWoffService() {
        logger.info("WoffService-请初始化全局参数。");
    }

    /**
     * Builds the details for the generate path and returns the ids of the source business bills
     * they matched, which wholeWoffBill locks before genWoffBill. Details whose source bill or
     * source entry was not found are dropped here, so genWoffBill only sees matched details.
     */
    public Set<Long> initWoffDetailInfo(DynamicObject[] finBills) throws KDBizException {

        long begin = System.currentTimeMillis();
        logger.info("---WoffService.begin---" + begin + "ms");

        // Must run before the loop, because getWoffDetailInfoByFin calls isCoreBill, which reads
        // the srcBusFinIds this fills.
        initSrcModel(finBills);

        // 初始化核销明细信息
        for (DynamicObject finBill : finBills) {
            // 按原核销逻辑过滤
            if (matchConditions(finBill) == false) {
                // A bill rejected by matchConditions adds no details and creates no org entry.
                continue;
            }

            Long orgId = finBill.getLong("org.id");
            // Read once per bill and copied into each of its details; resetWoffBill later reads
            // the same flag from the pushed woff bill instead.
            boolean isbasedonamt = finBill.getBoolean("payproperty.isbasedonamt");
            DynamicObjectCollection entrys = finBill.getDynamicObjectCollection(finEntryKey);

            // Details from several bills of one org share one list, whose starting capacity comes
            // from the entry count of the first bill seen for that org.
            List<WoffDetailInfo> woffDetailInfos = woffDetailInfoMap.get(orgId);
            if (woffDetailInfos == null) {
                woffDetailInfos = new ArrayList<>(entrys.size());
                woffDetailInfoMap.put(orgId, woffDetailInfos);
            }

            // Every entry of an accepted bill becomes a detail here, even one that later finds no
            // source entry.
            for (DynamicObject entry : entrys) {
                WoffDetailInfo woffDetailInfo = getWoffDetailInfoByFin(finBill, entry, isbasedonamt);
                woffDetailInfos.add(woffDetailInfo);
            }
        }
        logger.info("---WoffService.finBill---" + (System.currentTimeMillis() - begin) + "ms");
        begin = System.currentTimeMillis();

        // 查找源单分录ID并设置
        Set<Long> srcBusIdSet = new HashSet<>(64);
        // An explicit iterator lets orgs left without details be removed while walking the map;
        // the put on an existing key below only replaces a value and does not change the map's
        // structure.
        Iterator<Map.Entry<Long, List<WoffDetailInfo>>> iterator = woffDetailInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<WoffDetailInfo>> woffDetailInfoEntry = iterator.next();
            Long orgId = woffDetailInfoEntry.getKey();
            List<WoffDetailInfo> woffDetailInfos = woffDetailInfoEntry.getValue();

            // Sets srcBusId and srcBusEntryId on the org's details according to each detail's
            // mode; details it cannot match keep them empty and are removed just after.
            fillSrcBusInfoByMode(orgId, woffDetailInfos);

            // 过滤未找到源单分录的对象，并收集源单ID
            woffDetailInfos.removeIf(woffDetailInfo -> ObjectUtils.isEmpty(woffDetailInfo.getSrcBusId()) || ObjectUtils.isEmpty(woffDetailInfo.getSrcBusEntryId()));

            // An org left without details is removed, so genWoffBill never sees it.
            if (woffDetailInfos.size() == 0) {
                iterator.remove();
            } else {
                woffDetailInfoMap.put(orgId, woffDetailInfos);

                // Duplicates collapse, e.g. three entries all matched to business bill 500 add 500
                // to the result once.
                Set<Long> srcBusIds = woffDetailInfos.stream().map(WoffDetailInfo::getSrcBusId).collect(Collectors.toSet());
                logger.info("---WoffService.orgId:" + orgId + ",srcBusIds:" + srcBusIds);
                srcBusIdSet.addAll(srcBusIds);
            }
            logger.info("---WoffService.srcBusBill---" + (System.currentTimeMillis() - begin) + "ms");
            begin = System.currentTimeMillis();
        }
        logger.info("WoffService-需要加锁控制并发的被冲回的源暂估单ID集合：" + srcBusIdSet);
        return srcBusIdSet;
    }


    /**
     * For receivable financial bills only, prepares srcEntryIds and srcBusFinIds; for any other
     * entity it does nothing. Only the first bill's entity type is checked, so the array must be
     * non-empty and all bills are taken to be of that type.
     */
    public void initSrcModel(DynamicObject[] finBills) {
        String entityName = finBills[0].getDataEntityType().getName();
        boolean isAr = "ar_finarbill".equals(entityName);
        if (isAr) {
            Set<Long> sourceEntryIds = new HashSet<>(8);
            Set<Long> finIds = new HashSet<>(8);
            Set<Long> finEntryIds = new HashSet<>(8);
            for (DynamicObject finBill : finBills) {
                finIds.add(finBill.getLong("id"));
                DynamicObjectCollection entryCol = finBill.getDynamicObjectCollection(finEntryKey);
                for (DynamicObject entryInfo : entryCol) {
                    finEntryIds.add(entryInfo.getLong("id"));
                    // Zero and null source entry ids are kept out of the query below.
                    Long srcEntryId = entryInfo.getLong("e_srcentryid");//应收单为源单来源
                    if (srcEntryId != null && srcEntryId != 0) {
                        sourceEntryIds.add(srcEntryId);
                    }
                }
            }
            // Only non-adjusting ar_busbill entries count, and the result keeps just their
            // e_srcentryid values.
            DynamicObjectCollection arBusCol = QueryServiceHelper.query("ar_busbill", "id,entry.e_srcentryid", new QFilter[]{new QFilter("entry.e_srcentryid", "in", sourceEntryIds), new QFilter("isadjust", "=", Boolean.FALSE)});
            srcEntryIds = arBusCol.stream().map(arBusBill -> arBusBill.getLong("entry.e_srcentryid")).collect(Collectors.toSet());
            // Only the keys of the returned map are used: a key equal to a financial bill id marks
            // every entry of that bill in srcBusFinIds, not just the entries that carry a link.
            Map<Long, List<Long>> map = BOTPHelper.loadNearUpBillIds("ar_finarbill", "entry", finIds.toArray(new Long[0]), finEntryIds.toArray(new Long[0]), "ar_busbill");
            for (Map.Entry<Long, List<Long>> entry : map.entrySet()) {
                Long key = entry.getKey();
                for (DynamicObject finBill : finBills) {
                    Long finId = finBill.getLong("id");
                    if (key.equals(finId)) {
                        DynamicObjectCollection entryCol = finBill.getDynamicObjectCollection(finEntryKey);
                        srcBusFinIds.addAll(entryCol.stream().map(entryInfo -> entryInfo.getLong("id")).collect(Collectors.toSet()));
                    }
                }
            }
        }
    }

    /**
     * Copies the financial bill header and one entry into a new WoffDetailInfo and decides how it
     * will be matched. Same-source takes priority: an entry is checked as a core-bill entry only
     * when isScmcBill says no, the bill is receivable and its sourcebilltype is not ar_busbill.
     * initWoffMode runs last, after every flag above has been set.
     */
    private WoffDetailInfo getWoffDetailInfoByFin(DynamicObject finBill, DynamicObject entry, boolean isbasedonamt) {
        String entityName = finBill.getDataEntityType().getName();
        boolean isAr = "ar_finarbill".equals(entityName);
        // Receivable and payable entries keep the expense item under differently named fields.
        String expenseId = isAr ? "e_expenseitem.id" : "expenseitem.id";
        WoffDetailInfo woffDetailInfo = new WoffDetailInfo();

        woffDetailInfo.setFinId(finBill.getLong("id"));
        woffDetailInfo.setFinEntryId(entry.getLong("id"));
        woffDetailInfo.setBasedonamt(isbasedonamt);
        woffDetailInfo.setFinWrittenoff(finBill.getBoolean("iswrittenoff"));
        String sourcebilltype = finBill.getString("sourcebilltype");
        woffDetailInfo.setFinSrcBillType(sourcebilltype);
        woffDetailInfo.setFinSrcId(entry.getLong(finSrcIdKey));
        woffDetailInfo.setFinSrcEntryId(entry.getLong(finSrcEntryIdKey));
        woffDetailInfo.setAllverify(entry.getBoolean("e_isallverify"));
        woffDetailInfo.setFinQuantity(entry.getBigDecimal(finQuantityKey));
        woffDetailInfo.setFinAmount(entry.getBigDecimal(e_amountKey));
        woffDetailInfo.setFinLocAmt(entry.getBigDecimal(e_localAmtKey));
        woffDetailInfo.setFinPriceTaxTotal(entry.getBigDecimal(e_priceTaxTotalKey));
        woffDetailInfo.setFinPriceTaxTotalLocal(entry.getBigDecimal(e_priceTaxTotalLocalKey));
        // The financial bill's bizdate later becomes the woff bill's bizdate in resetWoffBill.
        woffDetailInfo.setWoffBizDate(finBill.getDate("bizdate"));

        woffDetailInfo.setLineType(entry.getLong("linetype.id"));
        woffDetailInfo.setExpenseItem(entry.getLong(expenseId));

        // isScmcBill is false for every receivable bill, so receivable entries can only reach the
        // core-bill branch.
        boolean scmcBill = isScmcBill(isAr, sourcebilltype, entry);
        if (scmcBill) {
            woffDetailInfo.setScmcBill(scmcBill);
            woffDetailInfo.setWoffMode(WoffModeEnum.SAMESOURCE);
        } else if (isAr) {
            boolean isCoreBill = !"ar_busbill".equals(sourcebilltype) && isCoreBill(isAr, entry);
            if (isCoreBill) {
                woffDetailInfo.setCoreBill(isCoreBill);

                String coreBillType = entry.getString("e_corebilltype");
                String coreBillNo = entry.getString("e_corebillno");
                int coreBillEntrySeq = entry.getInt("e_corebillentryseq");
                // Joins type, number and sequence with underscores, e.g. type T, number N1 and
                // sequence 2 give T_N1_2. fillSrcBusInfo4CoreBill and returnSrcBusEntry build keys
                // in the same form, so the three must change together.
                String coreBillKey = coreBillType + "_" + coreBillNo + "_"
                        + coreBillEntrySeq;
                woffDetailInfo.setCoreBillType(coreBillType);
                woffDetailInfo.setCoreBillNo(coreBillNo);
                woffDetailInfo.setCoreBillEntrySeq(coreBillEntrySeq);
                woffDetailInfo.setCoreBillKey(coreBillKey);
            }
        }
        woffDetailInfo.initWoffMode();

        return woffDetailInfo;
    }

    //根据不同的冲回模式填充来源单的分录信息
    private void fillSrcBusInfoByMode(Long orgId, List<WoffDetailInfo> woffDetailInfos) {
        // Groups by mode and fills each group with one lookup; groupingBy rejects a null key, so
        // every detail must have a mode by now. Details of a mode not listed below get no source
        // ids and are dropped by the caller.
        Map<WoffModeEnum, List<WoffDetailInfo>> woffModeInfosMap = woffDetailInfos.stream().collect(Collectors.groupingBy(WoffDetailInfo::getWoffMode));
        woffModeInfosMap.forEach((woffMode, infoGroups) -> {
            logger.info("WoffService-getSrcBusQfilter Mode:" + woffMode.getName());
            // Dispatch uses the mode's string value, so these case labels must equal the values
            // WoffModeEnum returns from getValue.
            switch (woffMode.getValue()) {
                // direct: the financial entry's source entry id is compared with the business
                // entry's own id.
                case "direct":
                    Map<Long, List<WoffDetailInfo>> finSrcBusEntryIdMap = infoGroups.stream().collect(Collectors.groupingBy(WoffDetailInfo::getFinSrcEntryId));
                    WoffHelper.fillSrcBusInfo(busEntityKey, orgId, "entry.id", finSrcBusEntryIdMap);
                    break;

                case "samesource":
                    // samesource: the same financial source entry id is compared with e_srcentryid
                    // on the business entries.
                    fillSrcBusInfo4SameSource(orgId, infoGroups);
                    break;

                case "corebill":
                    // corebill: matched by type, number and sequence of the core bill rather than
                    // by any id.
                    fillSrcBusInfo4CoreBill(orgId, infoGroups);
                    break;

                // writtenoff: matched by financial source bill id against the business bill's
                // srcfinbillid, with null passed where the other modes pass the org id.
                case "writtenoff":
                    Map<Long, List<WoffDetailInfo>> finWoffSrcIdMap = infoGroups.stream().collect(Collectors.groupingBy(WoffDetailInfo::getFinSrcId));
                    WoffHelper.fillSrcBusInfo(busEntityKey, null, "srcfinbillid", finWoffSrcIdMap);
                    break;

                case "indirect":
                    // indirect: the business entry is found through BOTP link rows from the
                    // financial entry.
                    fillSrcBusInfo4Indirect(orgId, infoGroups);
                    break;

                default:
                    break;
            }
        });
    }

    /**
     * 填充多级下推模式的源单分录信息
     * 逻辑:根据财务单据分录标识,关联关系表取出源单分录ID,再按源单分录ID,填充核销明细信息的源单信息
     * @param orgId
     * @param infoGroups
     */
    private void fillSrcBusInfo4Indirect(Long orgId, List<WoffDetailInfo> infoGroups) {
        // Grouped by financial entry id so each BOTP link result can be mapped back to its detail.
        Map<Long, List<WoffDetailInfo>> tempFinEntryMap = infoGroups.stream().collect(Collectors.groupingBy(WoffDetailInfo::getFinEntryId));
        Map<Long, Set<Long>> srcBusBFRowIdMap = BOTPHelper.loadSourceRowIdsMap(finBillKey, finEntryKey, tempFinEntryMap.keySet().toArray(new Long[0]), busEntityKey);
        for (Map.Entry<Long, Set<Long>> entry : srcBusBFRowIdMap.entrySet()) {
            Set<Long> srcBusEntryIds = entry.getValue();
            if (srcBusEntryIds != null && srcBusEntryIds.size() > 0) {
                // Only the first detail of the entry's group and the first id the set yields are
                // used, so an entry linked to several business entries is matched to just one of
                // them.
                WoffDetailInfo info = tempFinEntryMap.get(entry.getKey()).get(0);
                info.setSrcBusEntryId(srcBusEntryIds.toArray(new Long[0])[0]);
            }
        }
        // Details still without a business entry id are filtered out before grouping, since
        // groupingBy cannot take a null key; they stay unmatched for the caller to drop.
        Map<Long, List<WoffDetailInfo>> finSrcBusEntryIdMap = infoGroups.stream().filter(woffDetailInfo -> !ObjectUtils.isEmpty(woffDetailInfo.getSrcBusEntryId())).collect(Collectors.groupingBy(WoffDetailInfo::getSrcBusEntryId));
        WoffHelper.fillSrcBusInfo(busEntityKey, orgId, "entry.id", finSrcBusEntryIdMap);
    }

    /**
     * 执行核销的主逻辑
     *
     * @return
     * @throws KDBizException
     */
    public Map<String, Object> genWoffBill() throws KDBizException {

        // Only the message key is ever put; wholeWoffBill treats any message as a failure.
        Map<String, Object> returnData = new HashMap<>(8);

        // All orgs are processed in one transaction: any exception marks it for rollback and is
        // rethrown, which covers work already done for earlier orgs as well.
        try (TXHandle tx = TX.required("genWoffBill")) {
            try {
                for (Map.Entry<Long, List<WoffDetailInfo>> woffDetailInfoEntry : woffDetailInfoMap.entrySet()) {
                    long begin = System.currentTimeMillis();
                    Long orgId = woffDetailInfoEntry.getKey();
                    List<WoffDetailInfo> woffDetailInfos = woffDetailInfoEntry.getValue();
                    // An org with no details ends the whole loop with a message instead of moving
                    // to the next org.
                    if (ObjectUtils.isEmpty(woffDetailInfos)) {
                        String message = String
                                .format(ResManager.loadKDString("WoffService-组织Id:%s没有满足冲回条件需要处理的数据。",
                                        "AbstractWoffService_2",
                                        "fi-arapcommon", new Object[0]), orgId);
                        logger.info(message);
                        returnData.put("message", message + '\n' + returnData.get("message"));
                        break;
                    }

                    logger.info("---WoffService.genWoffBill.orgId---" + orgId);

                    // 填充当前核销单的已核销金额
                    fillCurBusWoffInfo(orgId, woffDetailInfos);

                    // Details whose quantity is zero after fillCurBusWoffInfo are dropped, and an
                    // org with none left is skipped without any message.
                    woffDetailInfos.removeIf(info -> info.getQuantity().compareTo(BigDecimal.ZERO) == 0);
                    if (ObjectUtils.isEmpty(woffDetailInfos)) {
                        continue;
                    }

                    logger.info("---WoffService.fillCurBusWoffInfo---" + (System.currentTimeMillis() - begin) + "ms");
                    begin = System.currentTimeMillis();

                    // 调用BOTP下推核销API
                    Map<Long, List<WoffDetailInfo>> finIdMap = woffDetailInfos.stream().collect(Collectors.groupingBy(WoffDetailInfo::getFinId));
                    List<DynamicObject> woffList = new ArrayList<>(64);
                    List<Long> srcBusIds = new ArrayList<>(64);
                    // Source bill ids are collected across all financial bills of the org, so a
                    // bill matched by two financial bills is added to this list twice before
                    // splitList groups the ids into sets.
                    for (Map.Entry<Long, List<WoffDetailInfo>> finInfos : finIdMap.entrySet()) {
                        Set<Long> srcBusIdTemp = finInfos.getValue().stream().map(WoffDetailInfo::getSrcBusId).collect(Collectors.toSet());
                        srcBusIds.addAll(srcBusIdTemp);
                    }

                    // 拆分源单ID，分批次下推
                    List<Set<Long>> groupList = WoffHelper.splitList(srcBusIds);
                    // Each batch is pushed on its own and all pushed bills are gathered before any
                    // of them is rebuilt.
                    for (Set<Long> group : groupList) {
                        List<Long> tempSrcBusIds = group.stream().collect(Collectors.toList());
                        List<DynamicObject> tempWoffList = pushWoffBill(tempSrcBusIds);
                        woffList.addAll(tempWoffList);
                        logger.info("---WoffService.pushSrcBusIds:" + tempSrcBusIds);
                        logger.info("---WoffService.pushWoffBill---" + (System.currentTimeMillis() - begin) + "ms");
                        begin = System.currentTimeMillis();
                    }
                    // If no batch produced a bill, the method returns at once with a message,
                    // leaving later orgs unprocessed; wholeWoffBill then turns the message into an
                    // exception.
                    if (woffList.size() < 1) {
                        String message = ResManager.loadKDString("WoffService-没有获得下推生成的冲回单。",
                                "AbstractWoffService_4",
                                "fi-arapcommon", new Object[0]);
                        logger.info(message);
                        returnData.put("message", message + '\n' + returnData.get("message"));
                        return returnData;
                    }

                    // 重新构建冲回信息
                    buildWoffBill(woffDetailInfos, woffList);
                    logger.info("---WoffService.buildWoffBill---" + (System.currentTimeMillis() - begin) + "ms");
                    begin = System.currentTimeMillis();

                    // 冲回单 保存、提交、审核
                    doOperation(woffDetailInfos, woffList);
                    logger.info("---WoffService.doOperation---" + (System.currentTimeMillis() - begin) + "ms");
                }
            } catch (Exception e) {
                tx.markRollback();
                logger.error(e);
                throw e;
            }
        }
        return returnData;
    }

    /**
     * 填充当前核销单的已核销金额
     *
     * @param orgId
     * @param woffDetailInfos
     */
    private void fillCurBusWoffInfo(Long orgId, List<WoffDetailInfo> woffDetailInfos) {

        // Looks up, per source business entry, what earlier woff bills have already taken from it.
        Set<Long> srcBusEntryIds = woffDetailInfos.stream().map(WoffDetailInfo::getSrcBusEntryId).collect(Collectors.toSet());
        logger.info("WoffService-查询历史已存在冲回金额信息（与源单方向相反），源暂估单分录ID集合：" + srcBusEntryIds);
        Map<Long, BusEntryInfo> woffMap = WoffHelper.getWoffInfoMap(busEntityKey, orgId, srcBusEntryIds);

        for (WoffDetailInfo woffDetailInfo : woffDetailInfos) {
            Long srcBusEntryId = woffDetailInfo.getSrcBusEntryId();
            BusEntryInfo busWoffInfo = woffMap.get(srcBusEntryId);
            // A missing entry gets an empty BusEntryInfo that is put back into the map, so later
            // details on the same source entry receive the same object.
            if (busWoffInfo == null) {
                busWoffInfo = new BusEntryInfo();
                woffMap.put(srcBusEntryId, busWoffInfo);
            }

            // 已经核销的不计
            if (busWoffInfo.isWoff()) {
                // A source entry already fully taken leaves the detail's own figures as they are.
                continue;
            }

            // fillWoffInfo receives the entry field names of the price-tax totals together with
            // the shared BusEntryInfo.
            woffDetailInfo.fillWoffInfo(busWoffInfo, e_priceTaxTotalKey, e_priceTaxTotalLocalKey);
        }
    }

    /**
     * 调用BOTP下推核销API
     *
     * @param srcBusIds
     * @return
     */
    private List<DynamicObject> pushWoffBill(List<Long> srcBusIds) {
        // Pushes from the business entity to itself with woffRuleId, so the woff bills are new
        // bills of busEntityKey.
        Map<String, Object> map = BOTPHelper.push4Result(busEntityKey, busEntityKey, woffRuleId, srcBusIds);
        Object convertResult = map.get("convertResult");
        // A present convertResult is treated as a failed push: its report becomes the message of a
        // KDBizException and no bills are returned.
        if (convertResult != null) {
            ConvertOperationResult result = (ConvertOperationResult) convertResult;
            String convertReport = BOTPHelper.getConvertReport(result);
            logger.info("------WoffService-botp.ConvertReport------" + convertReport);
            ErrorCode ec = new ErrorCode("botp", convertReport);
            throw new KDBizException(ec, new Object[0]);
        }
        return (List<DynamicObject>) map.get("trgBills");
    }

    /**
     * Pairs each pushed bill with the details of one financial bill. A working copy of the details
     * is used up as bills are paired, so if two financial bills matched source bill 700 and two
     * bills came from 700, the first takes one financial bill's details and the second takes the
     * other's. A bill with no details left is kept as pushed.
     */
    private void buildWoffBill(List<WoffDetailInfo> woffDetailInfos, List<DynamicObject> woffList) {

        List<WoffDetailInfo> woffDetailInfoTemps = new ArrayList<>(woffDetailInfos.size());
        woffDetailInfoTemps.addAll(woffDetailInfos);
        for (DynamicObject woffBill : woffList) {

            String sourcebillid = woffBill.getString("sourcebillid");
            if (ObjectUtils.isEmpty(sourcebillid)) {
                // A pushed bill must carry its source bill id, which the convert rule has to map.
                throw new KDBizException(ResManager.loadKDString("请维护暂估冲回转换规则的字段映射中【单据头.源单ID】。",
                        "AbstractWoffService_0", "fi-arapcommon",
                        new Object[0]));
            }

            // Only the first id of a comma-separated value is used, e.g. 700,701 gives 700.
            Long srcBusId = Long.parseLong(sourcebillid.split(",")[0]);
            Map<Long, List<WoffDetailInfo>> infoGroupMap = woffDetailInfoTemps.stream().filter(woffDetailInfo -> srcBusId.equals(woffDetailInfo.getSrcBusId())).collect(Collectors.groupingBy(WoffDetailInfo::getFinId));
            Long[] FinIds = infoGroupMap.keySet().toArray(new Long[0]);
            if (FinIds.length > 0) {
                // Which financial bill comes first follows HashMap key order, not input order.
                List<WoffDetailInfo> infoGroups = infoGroupMap.get(FinIds[0]);
                resetWoffBill(woffBill, infoGroups);
                // Removing the paired details makes the next bill pushed from the same source take
                // a different financial bill.
                woffDetailInfoTemps.removeAll(infoGroups);
            }
        }
    }

    /**
     * 重新构建冲回信息
     */
    private void resetWoffBill(DynamicObject woffBill, List<WoffDetailInfo> infoGroups) {

        // Groups the details by source business entry so each pushed entry can be summed from the
        // details that point at it.
        Map<Long, List<WoffDetailInfo>> infoGroupMap = infoGroups.stream().collect(Collectors.groupingBy(WoffDetailInfo::getSrcBusEntryId));

        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxLocAmt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localAmt = BigDecimal.ZERO;
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;
        // The amount-based flag is read from the pushed woff bill here, not from the financial
        // bill.
        boolean isBasedonAmt = woffBill.getBoolean("payproperty.isbasedonamt");

        DynamicObjectCollection entrys = woffBill.getDynamicObjectCollection("entry");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            // The pushed entry's e_srcentryid is compared with the details' srcBusEntryId, the
            // grouping key above.
            Long srcBusEntryId = entry.getLong("e_srcentryid");

            BigDecimal e_quantity = BigDecimal.ZERO;
            BigDecimal e_discountAmt = BigDecimal.ZERO;
            BigDecimal e_tax = BigDecimal.ZERO;
            BigDecimal e_taxLocAmt = BigDecimal.ZERO;
            BigDecimal e_amount = BigDecimal.ZERO;
            BigDecimal e_localAmt = BigDecimal.ZERO;
            BigDecimal e_priceTaxTotal = BigDecimal.ZERO;
            BigDecimal e_priceTaxTotalLocal = BigDecimal.ZERO;

            // 汇总核销金额到源单金额
            List<WoffDetailInfo> infos = infoGroupMap.get(srcBusEntryId);
            if (infos == null) {
                // Pushed entries that no detail points at are removed; decrementing i keeps the
                // next entry from being skipped after the removal shifts the list.
                entrys.remove(i);
                i--;
            } else {
                for (WoffDetailInfo info : infos) {
                    // All details passed in by buildWoffBill come from one financial bill, so
                    // srcfinbillid and bizdate end up the same whichever detail sets them last.
                    woffBill.set("srcfinbillid", info.getFinId()); //取任意核销明细的单据信息
                    woffBill.set("bizdate", info.getWoffBizDate());

                    e_quantity = e_quantity.add(info.getQuantity());
                    e_discountAmt = e_discountAmt.add(info.getDiscountAmt());
                    e_tax = e_tax.add(info.getTax());
                    e_taxLocAmt = e_taxLocAmt.add(info.getTaxLocAmt());
                    e_amount = e_amount.add(info.getAmount());
                    e_localAmt = e_localAmt.add(info.getLocalAmt());
                    e_priceTaxTotal = e_priceTaxTotal.add(info.getPriceTaxTotal());
                    e_priceTaxTotalLocal = e_priceTaxTotalLocal.add(info.getPriceTaxTotalLocal());
                }

                // Amount-based bills rewrite the price fields so that quantity times unit price
                // matches the summed totals.
                if (isBasedonAmt) {
                    boolean isPresent = entry.getBoolean("e_ispresent");
                    if (!isPresent && infos.size() > 1) {
                        //多条费用，单价与数量不准确，按整单处理，数量置为1或者-1
                        e_quantity = new BigDecimal(e_priceTaxTotal.compareTo(BigDecimal.ZERO));

                    }
                    // The discount is cleared on every entry of an amount-based bill, present or
                    // not.
                    entry.set("e_discountmode", "NULL");
                    entry.set("e_discountrate", BigDecimal.ZERO);
                    if (!isPresent) {
                        // Unit prices take absolute totals, so with quantity -1 and a price-tax
                        // total of -300 the tax unit price is 300.
                        entry.set("e_unitprice", e_amount.abs());
                        entry.set("e_taxunitprice", e_priceTaxTotal.abs());
                        entry.set("e_actunitprice", e_amount.abs());
                        entry.set("e_acttaxunitprice", e_priceTaxTotal.abs());
                    }
                }

                //填充单位用量换算率、基本单位用量
                fillUnitRateConv(entry, e_quantity);

                // The entry's quantity and amounts are replaced by the sums, overwriting what the
                // push set.
                entry.set("e_discountamount", e_discountAmt);
                entry.set("e_quantity", e_quantity);
                entry.set("e_tax", e_tax);
                entry.set("e_taxlocalamt", e_taxLocAmt);
                entry.set("e_amount", e_amount);
                entry.set("e_localamt", e_localAmt);
                entry.set(e_priceTaxTotalKey, e_priceTaxTotal);
                entry.set(e_priceTaxTotalLocalKey, e_priceTaxTotalLocal);

                // The open balances, both uninvoiced and unwoff, start equal to the full figures,
                // so the new entry has nothing invoiced or written off.
                entry.set("e_uninvoicedqty", e_quantity);
                entry.set("e_uninvoicedamt", e_priceTaxTotal);
                entry.set("e_uninvoicedlocamt", e_priceTaxTotalLocal);
                entry.set("e_unwoffqty", e_quantity);
                entry.set("e_unwoffamt", e_priceTaxTotal);
                entry.set("e_unwofflocamt", e_priceTaxTotalLocal);

                entry.set("e_unwoffnotaxamt", e_amount);
                entry.set("e_unwoffnotaxlocamt", e_localAmt);
                entry.set("e_unwofftax", e_tax);
                entry.set("e_unwofftaxlocal", e_taxLocAmt);

                entry.set("e_uninvnotaxamt", e_amount);
                entry.set("e_uninvnotaxlocalamt", e_localAmt);

                // Header totals add up only the entries that were kept.
                tax = tax.add(e_tax);
                taxLocAmt = taxLocAmt.add(e_taxLocAmt);
                amount = amount.add(e_amount);
                localAmt = localAmt.add(e_localAmt);
                priceTaxTotal = priceTaxTotal.add(e_priceTaxTotal);
                priceTaxTotalLocal = priceTaxTotalLocal.add(e_priceTaxTotalLocal);
            }
        }

        // Header totals and open balances are replaced by the sums of the kept entries.
        woffBill.set("tax", tax);
        woffBill.set("taxlocamt", taxLocAmt);
        woffBill.set("amount", amount);
        woffBill.set("localamt", localAmt);
        woffBill.set(priceTaxTotalKey, priceTaxTotal);
        woffBill.set(priceTaxTotalLocalKey, priceTaxTotalLocal);

        woffBill.set("uninvoicedamt", priceTaxTotal);
        woffBill.set("uninvoicedlocamt", priceTaxTotalLocal);
        woffBill.set("unwoffamt", priceTaxTotal);
        woffBill.set("unwofflocamt", priceTaxTotalLocal);

        woffBill.set("unwoffnotaxamt", amount);
        woffBill.set("unwoffnotaxlocamt", localAmt);
        woffBill.set("unwofftax", tax);
        woffBill.set("unwofftaxlocal", taxLocAmt);
    }

    /**
     * Per-instance cache of conversion rates keyed material_measureUnit_baseUnit, e.g. 11_22_33,
     * so each material and unit pair reaches UnitConvertHelper only once.
     */
    private Map<String, BigDecimal> unitRateConvCache = new HashMap<>(8);

    /**
     * Fills e_unitcoefficient only when EmptyUtils reports it empty, then always recomputes
     * e_baseunitqty from the given quantity.
     */
    private void fillUnitRateConv(DynamicObject entry, BigDecimal e_quantity) {
        DynamicObject material = entry.getDynamicObject("e_material");

        DynamicObject measureUnit = entry.getDynamicObject("e_measureunit");
        DynamicObject baseUnit = entry.getDynamicObject("e_baseunit");

        BigDecimal unitRateConv = entry.getBigDecimal("e_unitcoefficient");
        if (EmptyUtils.isEmpty(unitRateConv)) {
            if (!ObjectUtils.isEmpty(material)) {
                if (ObjectUtils.isEmpty(baseUnit)) {
                    // A missing base unit is taken from the material and written back to the
                    // entry, and a missing measure unit falls back to the base unit, which gives a
                    // rate between equal units.
                    baseUnit = material.getDynamicObject("baseunit");
                    entry.set("e_baseunit", baseUnit);
                }
                if (measureUnit == null) {
                    measureUnit = baseUnit;
                }

                String convKey = material.getLong("id") + "_" + measureUnit.getLong("id") + "_"
                        + baseUnit.getLong("id");
                unitRateConv = unitRateConvCache.get(convKey);
                if (unitRateConv == null) {
                    unitRateConv = UnitConvertHelper.getUnitRateConv(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                    unitRateConvCache.put(convKey, unitRateConv);
                }
            } else {
                // Entries without a material use a coefficient of 1.
                unitRateConv = BigDecimal.ONE;
            }

            entry.set("e_unitcoefficient", unitRateConv);
        }
        entry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(e_quantity, unitRateConv, baseUnit));
    }

    /**
     * Runs save, nocontrolsubmit and audit in turn, each on the ids the previous step reported as
     * successful. operationResult ends as the result of the last step run, so if save succeeds
     * with no ids the save result is kept and updateSrcBusEntry still runs. The result of a failed
     * step goes to OperationHelper.assertResult.
     */
    protected void doOperation(List<WoffDetailInfo> woffDetailInfos, List<DynamicObject> woffList) {
        // 保存
        OperateOption option = OperateOption.create();
        // The same option object carries these variables into save, submit and audit alike.
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("iswoff", "true");
        option.setVariableValue("WF", "false");
        option.setVariableValue("mutex_writeback", "false");

        OperationResult operationResult = OperationServiceHelper
                .executeOperate("save", busEntityKey, woffList.toArray(new DynamicObject[0]), option);
        if (operationResult.isSuccess()) {
            // 提交
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (!successPkIds.isEmpty()) {
                operationResult = OperationServiceHelper.executeOperate("nocontrolsubmit", busEntityKey, successPkIds.toArray(), option);

                if (operationResult.isSuccess()) {
                    // 审核
                    successPkIds = operationResult.getSuccessPkIds();
                    if (!successPkIds.isEmpty()) {
                        logger.info("------WoffService-operationResult.successPkIds------" + successPkIds);

                        operationResult = OperationServiceHelper.executeOperate("audit", busEntityKey, successPkIds.toArray(), option);

                    }
                }
            }
        }

        if (operationResult.isSuccess()) {
            // Source business entries are updated only after every step run has succeeded.
            updateSrcBusEntry(woffDetailInfos);
        } else {
            logger.info("------WoffService-operationResult.Message------" + operationResult.getMessage());

            OperationHelper.assertResult(busEntityKey, operationResult);
        }
    }

    @Override
    public Result wholeWoffBill(DynamicObject[] finBills, String woffRuleId) throws KDBizException {
        // An empty rule id keeps the field's current value.
        if (!ObjectUtils.isEmpty(woffRuleId)) {
            this.woffRuleId = woffRuleId;
        }
        try (TXHandle tx = TX.required("wholeWoffBill")) {
            try {
                // The whole generate path shares one transaction, and when no source bill was
                // matched nothing is locked or generated.
                Set<Long> srcBusIds = initWoffDetailInfo(finBills);
                if (!ObjectUtils.isEmpty(srcBusIds)) {
                    // Locks the matched source bills under the woff key before any bill is pushed
                    // from them.
                    ConcurrencyCtrlUtil.addCtrlInTX(busEntityKey, "woff", srcBusIds);
                    Map<String, Object> returnData = genWoffBill();
                    String message = (String) returnData.get("message");
                    if (!ObjectUtils.isEmpty(message)) {
                        // Any message from genWoffBill, such as an org with no data or no pushed
                        // bill, is turned into an exception, so the catch below marks the
                        // transaction for rollback.
                        throw new KDBizException(message);
                    }
                }
            } catch (Exception e) {
                tx.markRollback();
                logger.error(e);
                throw e;
            }
        }
        // Returns null both when nothing matched and on success.
        return null;
    }

    /**
     * 是否满足冲回条件
     * 原核销逻辑过滤
     *
     * @param finBill
     * @return
     */
    protected boolean matchConditions(DynamicObject finBill) {
        // Filters a financial bill before any detail is built; only the first entry is checked, so
        // its source and core fields stand for the whole bill.
        String entityName = finBill.getDataEntityType().getName();
        boolean isAr = entityName.equals("ar_finarbill");
        String sourceBillType = finBill.getString("sourcebilltype");
        // A payable bill without sourcebilltype is rejected at once; a receivable one can still
        // pass on its core-bill number.
        if (!isAr && EmptyUtils.isEmpty(sourceBillType)) {
            logger.info("WoffService-" + finBill.getString("billno") + "财务单没有源单，不满足冲回条件。");
            return false;
        }

        // Entry and field names come from the bill model of the entity, so receivable and payable
        // bills are each read with their own names.
        BillModel model = BillModelFactory.getModel(entityName);
        DynamicObjectCollection entries = finBill.getDynamicObjectCollection(model.ENTRY);
        // A bill with no entries passes.
        if (!ObjectUtils.isEmpty(entries)) {
            DynamicObject entry = entries.get(0);//财务分录第一条的源单类型相同
            String srcEntryId = entry.getString(model.E_SOURCEBILLENTRYID);
            String coreBillNo = entry.getString(model.E_COREBILLNO);
            if (isAr) {
                // A receivable bill passes with both a source type and a source entry id, or with
                // a core-bill number alone; e.g. an empty source entry id together with a
                // core-bill number still passes.
                if ((EmptyUtils.isEmpty(sourceBillType) || EmptyUtils.isEmpty(srcEntryId)) && EmptyUtils.isEmpty(coreBillNo)) {
                    logger.info("WoffService-" + finBill.getString("billno") + "财务单没有源单分录id和核心单据号，不满足冲回条件。");
                    return false;
                }
            } else {
                // A payable bill needs a source entry id on its first entry.
                if (EmptyUtils.isEmpty(srcEntryId)) {
                    logger.info("WoffService-" + finBill.getString("billno") + "财务单没有源单分录id，不满足冲回条件。");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 是否是同源单核销
     * 通用逻辑过滤
     *
     * @param isAr
     * @param sourceBillType
     * @param entryInfo
     * @return
     */
    protected boolean isScmcBill(boolean isAr, String sourceBillType, DynamicObject entryInfo) {
        // Receivable bills always give false.
        boolean isScmc = false;
        // Payable bills whose source type starts with one of these prefixes are handled as
        // same-source. A null sourceBillType is never same-source.
        if (!isAr && sourceBillType != null && (sourceBillType.startsWith("im_") || sourceBillType.startsWith("pm_") || sourceBillType.startsWith("sm_") || sourceBillType.startsWith("conm_"))) {
            isScmc = true;
        }
        return isScmc;
    }

    /**
     * 判断是否是核心单据核销
     * 应收核销逻辑过滤
     *
     * @param isAr
     * @param entryInfo
     * @return
     */
    protected boolean isCoreBill(boolean isAr, DynamicObject entryInfo) {
        // Only receivable entries can qualify: type, number and a non-zero sequence must all be
        // set, and the entry must not be in srcBusFinIds, so initSrcModel has to have run for
        // these bills first.
        if (isAr) {
            Long entryId = entryInfo.getLong("id");
            String coreBillType = entryInfo.getString("e_corebilltype");
            String coreBillNo = entryInfo.getString("e_corebillno");
            int coreBillEntrySeq = entryInfo.getInt("e_corebillentryseq");
            // 核心单据关联的应收核销业务单在 历史核销流程 已被核销则不取
            if (!StringUtils.isEmpty(coreBillType) && !StringUtils.isEmpty(coreBillNo) && coreBillEntrySeq != 0 && !srcBusFinIds.contains(entryId)) {
                return true;
            }
        }
        return false;
    }

    // 找同源单来源方式生成的应收/应付暂估单
    protected void fillSrcBusInfo4SameSource(Long orgId, List<WoffDetailInfo> infoGroups) {
        // Same-source details match business entries whose e_srcentryid equals the financial
        // entry's source entry id; the direct mode compares that id with the business entry's own
        // id instead.
        Map<Long, List<WoffDetailInfo>> finScmcSrcEntryIdMap = infoGroups.stream().collect(Collectors.groupingBy(WoffDetailInfo::getFinSrcEntryId));
        WoffHelper.fillSrcBusInfo(busEntityKey, orgId, "entry.e_srcentryid", finScmcSrcEntryIdMap);
    }

    /**
     * Collects distinct types, numbers and non-zero sequences as three separate sets for the
     * lookup, and groups details under the type_no_seq key that getWoffDetailInfoByFin also
     * builds.
     */
    protected void fillSrcBusInfo4CoreBill(Long orgId, List<WoffDetailInfo> infoGroups) {
        Map<String, List<WoffDetailInfo>> coreBillMap = new HashMap<>(8);
        Set<String> coreBillTypes = new HashSet<>(8);
        Set<String> coreBillNos = new HashSet<>(8);
        Set<Integer> coreBillEntrySeqs = new HashSet<>(8);

        for (WoffDetailInfo woffDetailInfo : infoGroups) {
            String coreBillType = woffDetailInfo.getCoreBillType();
            if (!StringUtils.isEmpty(coreBillType)) {
                coreBillTypes.add(coreBillType);
            }
            String coreBillNo = woffDetailInfo.getCoreBillNo();
            if (!StringUtils.isEmpty(coreBillNo)) {
                coreBillNos.add(coreBillNo);
            }
            int coreBillEntrySeq = woffDetailInfo.getCoreBillEntrySeq();
            // A zero sequence is left out of the sequence set but still forms part of the grouping
            // key, e.g. T_N1_0.
            if (coreBillEntrySeq != 0) {
                coreBillEntrySeqs.add(coreBillEntrySeq);
            }
            String key = coreBillType + "_" + coreBillNo + "_" + coreBillEntrySeq;
            List<WoffDetailInfo> woffDetailInfos = coreBillMap.get(key);
            if (woffDetailInfos != null) {
                woffDetailInfos.add(woffDetailInfo);
            } else {
                List<WoffDetailInfo> tmp_woffDetailInfos = new ArrayList<>(8);
                tmp_woffDetailInfos.add(woffDetailInfo);
                coreBillMap.put(key, tmp_woffDetailInfos);
            }
        }
        // The actual matching against business bills is done by WoffHelper, which receives the
        // three sets and the keyed groups.
        WoffHelper.fillSrcBusInfoByCoreBill(busEntityKey, orgId, coreBillTypes, coreBillNos, coreBillEntrySeqs, coreBillMap);
    }

    /**
     * 更新同源单核销场景的暂估业务单的已开票金额、未开票金额等信息
     *
     * @param woffDetailInfos
     */
    protected void updateSrcBusEntry(List<WoffDetailInfo> woffDetailInfos) {

        // Only same-source and core-bill details change the source business entries; details of
        // other modes leave them as they are.
        Map<Long, List<WoffDetailInfo>> srcBusEntryIdMap = woffDetailInfos.stream()
                .filter(woffDetailInfo1 -> WoffModeEnum.SAMESOURCE == woffDetailInfo1.getWoffMode() || WoffModeEnum.COREBILL == woffDetailInfo1.getWoffMode())
                .collect(Collectors.groupingBy(WoffDetailInfo::getSrcBusEntryId));
        Set<Long> srcBusEntryIdSet = srcBusEntryIdMap.keySet();

        logger.info("WoffService-同源冲回场景需要更新源暂估单开票信息：" + srcBusEntryIdSet);

        // Bills are loaded by any matching entry id, which brings in their other entries too;
        // those are skipped below.
        DynamicObject[] srcBusBills = BusinessDataServiceHelper.load(busEntityKey,
                "billno"
                        + ",invoicedamt,uninvoicedamt"
                        + ",invoicedlocamt,uninvoicedlocamt"
                        + ",payproperty.isbasedonamt"
                        + ",entry.id"
                        + ",entry.e_ispresent"
                        + ",entry.e_invoicedqty"
                        + ",entry.e_uninvoicedqty"
                        + ",entry.e_quantity"
                        + ",entry.e_invoicedamt"
                        + ",entry.e_uninvoicedamt"
                        + ",entry.e_invoicedlocamt"
                        + ",entry.e_uninvoicedlocamt"
                        + ",e_invoicednotaxamt"
                        + ",e_invnotaxlocalamt"
                        + ",e_uninvnotaxamt"
                        + ",e_uninvnotaxlocalamt"
                        + ",entry.linetype"
                , new QFilter[]{new QFilter("entry.id", "in", srcBusEntryIdSet)});

        for (DynamicObject srcBill : srcBusBills) {
            DynamicObjectCollection srcEntries = srcBill.getDynamicObjectCollection("entry");
            for (DynamicObject srcEntry : srcEntries) {

                Long entryId = srcEntry.getLong("id");
                // Entries of a loaded bill that no detail points at are left untouched.
                if (!srcBusEntryIdSet.contains(entryId)) {
                    continue;
                }

                List<WoffDetailInfo> woffDetailInfoList = srcBusEntryIdMap.get(entryId);
                BigDecimal finQuantity = BigDecimal.ZERO;
                BigDecimal finAmount = BigDecimal.ZERO;
                BigDecimal finLocalAmt = BigDecimal.ZERO;
                BigDecimal finPriceTaxTotal = BigDecimal.ZERO;
                BigDecimal finPriceTaxTotalLocal = BigDecimal.ZERO;
                // 判断本次分录全额核销没有
                boolean isAllWoff = false;
                for (WoffDetailInfo woffDetailInfo : woffDetailInfoList) {
                    finQuantity = finQuantity.add(woffDetailInfo.getFinQuantity());
                    finAmount = finAmount.add(woffDetailInfo.getFinAmount());
                    finLocalAmt = finLocalAmt.add(woffDetailInfo.getFinLocAmt());
                    finPriceTaxTotal = finPriceTaxTotal.add(woffDetailInfo.getFinPriceTaxTotal());
                    finPriceTaxTotalLocal = finPriceTaxTotalLocal.add(woffDetailInfo.getFinPriceTaxTotalLocal());
                    // isAllWoff becomes true once any detail of the entry has its allverify flag
                    // set and then stays true.
                    if (!isAllWoff) {
                        isAllWoff = woffDetailInfo.isAllverify();
                    }
                }
                // The summed financial figures of the entry go to retifyImBusData in one call,
                // e.g. two financial entries of 40 and 60 reach it as 100.
                WoffHelper
                        .retifyImBusData(srcBill, srcEntry, finPriceTaxTotal, finPriceTaxTotalLocal, finQuantity, finAmount, finLocalAmt, isAllWoff);
            }
        }
        // All loaded bills are saved together after every entry has been processed.
        SaveServiceHelper.update(srcBusBills);
    }

    /**
     * 财务单删除时，同源单核销业务单删除时，归还源单金额
     *
     * @param finBills
     * @param srcBusIdSet
     */
    protected void returnSrcBusEntry(DynamicObject[] finBills, Set<Long> srcBusIdSet) {
        // Gives back, on the source business bills, the invoiced amounts and quantities that the
        // given financial bills had taken, for same-source and core-bill entries only. It reads
        // sameSourceWoffDetailInfos, so initUnWoffDetailInfo must run first.
        long begin = System.currentTimeMillis();
        List<WoffDetailInfo> sameSourceFinDetailInfos = new ArrayList<>(64);

        for (DynamicObject finBill : finBills) {
            String sourceBillType = finBill.getString("sourcebilltype");
            // Receivable is decided per bill here, unlike initSrcModel, which checks only the
            // first bill.
            boolean isAr = "ar_finarbill".equals(finBill.getDynamicObjectType().getName());

            boolean isbasedonamt = false;
            // A bill with no payproperty counts as not amount-based.
            DynamicObject payproperty = finBill.getDynamicObject("payproperty");
            if (payproperty != null) {
                isbasedonamt = payproperty.getBoolean("isbasedonamt");
            }

            DynamicObjectCollection entrys = finBill.getDynamicObjectCollection(finEntryKey);
            for (DynamicObject entry : entrys) {
                // Same-source and core-bill entries are the only ones whose amounts can be given
                // back.
                if (isScmcBill(isAr, sourceBillType, entry) || isCoreBill(isAr, entry)) {
                    WoffDetailInfo finDetailInfo = getWoffDetailInfoByFin(finBill, entry, isbasedonamt);
                    sameSourceFinDetailInfos.add(finDetailInfo);
                }
            }
        }
        logger.info("---WoffService.returnSrcBusEntry.finBill---" + (System.currentTimeMillis() - begin) + "ms");
        begin = System.currentTimeMillis();

        // Financial details are indexed twice, by source entry id with null and zero left out and
        // by core-bill key with empty keys left out, so a business entry can be found either way.
        Map<Long, List<WoffDetailInfo>> sameSourceFinEntryMap = sameSourceFinDetailInfos.stream().filter(info -> info.getFinSrcEntryId() != null && info.getFinSrcEntryId() != 0).collect(Collectors.groupingBy(WoffDetailInfo::getFinSrcEntryId));
        Map<String, List<WoffDetailInfo>> sameCoreBillEntryMap = sameSourceFinDetailInfos.stream().filter(info -> !StringUtils.isEmpty(info.getCoreBillKey())).collect(Collectors.groupingBy(WoffDetailInfo::getCoreBillKey));
        Map<String, WoffDetailInfo> woffEntryMap = new HashMap<>(sameSourceWoffDetailInfos.size());
        for (WoffDetailInfo sameSourceWoffDetailInfo : sameSourceWoffDetailInfos) {
            // The key joins financial bill id and source business entry id with a hyphen, e.g.
            // 9-55; the lookup below builds the same key from the loaded entry.
            String key = sameSourceWoffDetailInfo.getFinId() + "-" + sameSourceWoffDetailInfo.getSrcBusEntryId();
            woffEntryMap.put(key, sameSourceWoffDetailInfo);
        }

        // Source bills are loaded by the ids wholeDelWoffBill locked.
        DynamicObject[] srcBusBills = BusinessDataServiceHelper.load(busEntityKey,
                "payproperty.isbasedonamt"
                        + ",invoicedamt,uninvoicedamt"
                        + ",invoicedlocamt,uninvoicedlocamt"
                        + ",entry.id"
                        + ",entry.e_srcentryid"
                        + ",entry.e_ispresent"
                        + ",entry.e_invoicedqty"
                        + ",entry.e_uninvoicedqty"
                        + ",entry.e_invoicedamt"
                        + ",entry.e_uninvoicedamt"
                        + ",entry.e_invoicedlocamt"
                        + ",entry.e_uninvoicedlocamt"
                        + ",entry.e_invoicednotaxamt"
                        + ",entry.e_invnotaxlocalamt"
                        + ",entry.e_uninvnotaxamt"
                        + ",entry.e_uninvnotaxlocalamt"
                        + ",entry.e_corebilltype"
                        + ",entry.e_corebillno"
                        + ",entry.e_corebillentryseq"
                        + ",entry.e_quantity"
                , new QFilter[]{new QFilter("id", "in", srcBusIdSet)});
        logger.info("---WoffService.returnSrcBusEntry.loadSrcBusBills---" + (System.currentTimeMillis() - begin) + "ms");
        begin = System.currentTimeMillis();
        // Per bill, the header invoiced totals move by the sum of the entry amounts given back.
        for (DynamicObject srcBusBill : srcBusBills) {
            boolean isAmt = srcBusBill.getBoolean("payproperty.isbasedonamt");
            DynamicObjectCollection srcBusEntrys = srcBusBill.getDynamicObjectCollection("entry");
            BigDecimal invoicedAmt = BigDecimal.ZERO;
            BigDecimal invoicedLocAmt = BigDecimal.ZERO;
            for (DynamicObject srcBusEntry : srcBusEntrys) {
                Long sameSourceEntryId = srcBusEntry.getLong("e_srcentryid");
                List<WoffDetailInfo> finEntryInfos = sameSourceFinEntryMap.get(sameSourceEntryId);
                // When no detail matches by source entry id, the core-bill key is tried in the
                // same type_no_seq form; an entry matching neither is skipped.
                if (EmptyUtils.isEmpty(finEntryInfos)) {
                    String coreBillType = srcBusEntry.getString("e_corebilltype");
                    String coreBillNo = srcBusEntry.getString("e_corebillno");
                    int coreBillEntrySeq = srcBusEntry.getInt("e_corebillentryseq");
                    String coreBillKey = coreBillType + "_" + coreBillNo + "_"
                            + coreBillEntrySeq;
                    finEntryInfos = sameCoreBillEntryMap.get(coreBillKey);
                    if (EmptyUtils.isEmpty(finEntryInfos)) {
                        continue;
                    }
                }
                for (WoffDetailInfo finEntryInfo : finEntryInfos) {
                    // The key uses this business entry's own id, matching the source entry ids
                    // recorded from the woff bill rows.
                    String key = finEntryInfo.getFinId() + "-" + srcBusEntry.getLong("id");
                    WoffDetailInfo sameSourceWoffDetailInfo = woffEntryMap.get(key);
                    // Only a financial bill that has a woff bill on this source entry gives its
                    // amounts back.
                    if (!ObjectUtils.isEmpty(sameSourceWoffDetailInfo)) {
                        //财务单分录金额全部退回至源单
                        BigDecimal e_invoicedAmt = finEntryInfo.getFinPriceTaxTotal();
                        BigDecimal e_invoicedLocAmt = finEntryInfo.getFinPriceTaxTotalLocal();
                        BigDecimal e_invoiceNoTaxAmt = finEntryInfo.getFinAmount();
                        BigDecimal e_invoiceNoTaxLocAmt = finEntryInfo.getFinLocAmt();
                        //设置分录表体计算字段
                        srcBusEntry.set("e_invoicedamt",
                                srcBusEntry.getBigDecimal("e_invoicedamt").subtract(e_invoicedAmt));
                        srcBusEntry.set("e_invoicedlocamt",
                                srcBusEntry.getBigDecimal("e_invoicedlocamt").subtract(e_invoicedLocAmt));
                        srcBusEntry.set("e_uninvoicedamt",
                                srcBusEntry.getBigDecimal("e_uninvoicedamt").add(e_invoicedAmt));
                        srcBusEntry.set("e_uninvoicedlocamt",
                                srcBusEntry.getBigDecimal("e_uninvoicedlocamt").add(e_invoicedLocAmt));
                        srcBusEntry.set("e_invoicednotaxamt",
                                srcBusEntry.getBigDecimal("e_invoicednotaxamt").subtract(e_invoiceNoTaxAmt));
                        srcBusEntry.set("e_invnotaxlocalamt",
                                srcBusEntry.getBigDecimal("e_invnotaxlocalamt").subtract(e_invoiceNoTaxLocAmt));
                        srcBusEntry.set("e_uninvnotaxamt",
                                srcBusEntry.getBigDecimal("e_uninvnotaxamt").add(e_invoiceNoTaxAmt));
                        srcBusEntry.set("e_uninvnotaxlocalamt",
                                srcBusEntry.getBigDecimal("e_uninvnotaxlocalamt").add(e_invoiceNoTaxLocAmt));

                        // Quantities are recomputed after the amounts above, because for
                        // amount-based bills the new amounts decide them.
                        returnSrcBusEntryQty(isAmt, srcBusEntry, finEntryInfo.getFinQuantity());
                        invoicedAmt = invoicedAmt.add(e_invoicedAmt);
                        invoicedLocAmt = invoicedLocAmt.add(e_invoicedLocAmt);
                        // The loop stops at the first matching financial detail, so one business
                        // entry is given back at most once per call.
                        break;

                    }
                }
            }
            // Header invoiced totals are updated once per bill with the summed entry returns.
            srcBusBill.set("invoicedamt", srcBusBill.getBigDecimal("invoicedamt").subtract(invoicedAmt));
            srcBusBill.set("invoicedlocamt", srcBusBill.getBigDecimal("invoicedlocamt").subtract(invoicedLocAmt));
            srcBusBill.set("uninvoicedamt", srcBusBill.getBigDecimal("uninvoicedamt").add(invoicedAmt));
            srcBusBill.set("uninvoicedlocamt", srcBusBill.getBigDecimal("uninvoicedlocamt").add(invoicedLocAmt));
        }

        // All loaded source bills are saved, including any whose entries did not change.
        SaveServiceHelper.update(srcBusBills);
        logger.info(
                "---WoffService.returnSrcBusEntry.updateSrcBusBills---" + (System.currentTimeMillis() - begin) + "ms");
    }

    /**
     * 按照应收应付暂估逻辑，转换分录对应的数量字段
     * @param isAmt
     * @param srcBusEntry
     * @param finQuantity
     */
    private void returnSrcBusEntryQty(boolean isAmt, DynamicObject srcBusEntry, BigDecimal finQuantity) {
        // Recomputes the invoiced and uninvoiced quantities after the amounts were given back. For
        // amount-based bills the quantity follows the signs of the amounts rather than
        // finQuantity; only bills not based on amount subtract finQuantity.
        boolean isPresent = srcBusEntry.getBoolean("e_ispresent");
        if (isAmt && !isPresent) {
            BigDecimal uninvoicedAmt = srcBusEntry.getBigDecimal("e_uninvoicedamt");
            int compareTo = uninvoicedAmt.compareTo(BigDecimal.ZERO);
            // A zero uninvoiced amount means the entry is fully invoiced: the invoiced quantity
            // becomes 1 for a positive invoiced amount and -1 for a negative one, and when both
            // are zero the whole e_quantity returns to uninvoiced.
            if (compareTo == 0) {
                if (srcBusEntry.getBigDecimal("e_invoicedamt").compareTo(BigDecimal.ZERO) > 0) {
                    srcBusEntry.set("e_invoicedqty", 1);
                    srcBusEntry.set("e_uninvoicedqty", 0);
                } else if (srcBusEntry.getBigDecimal("e_invoicedamt").compareTo(BigDecimal.ZERO) == 0) {
                    srcBusEntry.set("e_invoicedqty", 0);
                    srcBusEntry.set("e_uninvoicedqty", srcBusEntry.getBigDecimal("e_quantity"));
                } else {
                    srcBusEntry.set("e_invoicedqty", -1);
                    srcBusEntry.set("e_uninvoicedqty", 0);
                }
            } else {
                BigDecimal quantity = srcBusEntry.getBigDecimal("e_quantity");
                // Uninvoiced amount and quantity with the same sign put the whole quantity back to
                // uninvoiced, e.g. uninvoiced 200 with quantity 1; opposite signs count it all as
                // invoiced.
                boolean isDirection = uninvoicedAmt.multiply(quantity).compareTo(BigDecimal.ZERO) > 0;
                if (isDirection) {
                    srcBusEntry.set("e_invoicedqty", 0);
                    srcBusEntry.set("e_uninvoicedqty", srcBusEntry.getBigDecimal("e_quantity"));
                } else {
                    srcBusEntry.set("e_invoicedqty", srcBusEntry.getBigDecimal("e_quantity"));
                    srcBusEntry.set("e_uninvoicedqty", 0);
                }
            }
        } else if (isAmt && isPresent) {
            // BigDecimal compareTo returns only -1, 0 or 1, so the default branch is never taken.
            int compareTo = srcBusEntry.getBigDecimal("e_uninvoicedqty").compareTo(BigDecimal.ZERO);
            switch (compareTo) {
                case -1:
                    srcBusEntry.set("e_invoicedqty", -1);
                    srcBusEntry.set("e_uninvoicedqty", 0);
                    break;
                case 0:
                    // With nothing uninvoiced, a positive invoiced quantity turns into 1
                    // uninvoiced, and any other invoiced quantity into -1.
                    if (srcBusEntry.getBigDecimal("e_invoicedqty").compareTo(BigDecimal.ZERO) > 0) {
                        srcBusEntry.set("e_invoicedqty", 0);
                        srcBusEntry.set("e_uninvoicedqty", 1);
                    } else {
                        srcBusEntry.set("e_invoicedqty", 0);
                        srcBusEntry.set("e_uninvoicedqty", -1);
                    }
                    break;
                case 1:
                    srcBusEntry.set("e_invoicedqty", 1);
                    srcBusEntry.set("e_uninvoicedqty", 0);
                    break;
                default:
                    break;
            }
        } else {
            // Quantity-based bills move finQuantity back, e.g. invoiced 10 and uninvoiced 0 with 4
            // given back become 6 and 4.
            srcBusEntry.set("e_invoicedqty", srcBusEntry.getBigDecimal("e_invoicedqty").subtract(finQuantity));
            srcBusEntry.set("e_uninvoicedqty", srcBusEntry.getBigDecimal("e_uninvoicedqty").add(finQuantity));
        }
    }

    /**
     * 删除冲回单需要加锁控制并发
     * @param finBills
     * @return
     * @throws KDBizException
     */
    public Set<Long> initUnWoffDetailInfo(DynamicObject[] finBills) throws KDBizException {
        // Collects the woff bills of the given financial bills into woffIdMap and, for financial
        // bills with a same-source or core-bill entry, their source entries into
        // sameSourceWoffDetailInfos. Returns the source business bill ids of the latter for
        // locking.
        long begin = System.currentTimeMillis();
        // Must come before isCoreBill below, which reads the srcBusFinIds this fills.
        initSrcModel(finBills);

        int size = finBills.length;
        Set<Long> finIds = new HashSet<>(size);
        Set<Long> sameSourceFinId = new HashSet<>(size);

        // 收集财务单ID及同源财务单ID
        for (DynamicObject finBill : finBills) {
            boolean isAr = "ar_finarbill".equals(finBill.getDynamicObjectType().getName());
            finIds.add(finBill.getLong("id"));

            String sourceBillType = finBill.getString("sourcebilltype");
            DynamicObjectCollection entryCol = finBill.getDynamicObjectCollection(finEntryKey);
            for (DynamicObject entryInfo : entryCol) {
                if (isScmcBill(isAr, sourceBillType, entryInfo) || isCoreBill(isAr, entryInfo)) {
                    // A financial bill counts as same-source once any one of its entries
                    // qualifies.
                    sameSourceFinId.add(finBill.getLong("id"));
                }
            }
        }
        logger.info("---WoffService.finIds---" + (System.currentTimeMillis() - begin) + "ms");
        begin = System.currentTimeMillis();

        try (DataSet woffDataSet = QueryServiceHelper
                .queryDataSet("woffBillSet", busEntityKey, "id"
                                + ", srcfinbillid"
                                + ", sourcebillid"
                                + ", entry.e_srcbillid"
                                + ", entry.e_srcentryid"
                                + ", entry.e_corebillno"
                                + ", entry.e_corebillentryseq"
                        , new QFilter[]{new QFilter("srcfinbillid", "in", finIds)}, "")) {
            for (Row woffRow : woffDataSet) {
                Long srcFinBillId = woffRow.getLong("srcfinbillid");
                // Rows also carry entry fields, so one woff bill can appear in several rows; each
                // such row holds the same srcfinbillid, so the map keeps one mapping per woff
                // bill.
                woffIdMap.put(woffRow.getLong("id"), srcFinBillId);

                // 记录同源单信息，用于更新源单数据
                if (sameSourceFinId.contains(srcFinBillId)) {
                    WoffDetailInfo info = new WoffDetailInfo();
                    info.setWoffBusId(woffRow.getLong("id"));

                    Long srcBusId = woffRow.getLong("entry.e_srcbillid");
                    // The entry's source bill id is preferred; when it is empty, the first id of
                    // the header sourcebillid is used, e.g. 700,701 gives 700, and with both empty
                    // the method throws.
                    if (ObjectUtils.isEmpty(srcBusId)) {
                        String sourceBillId = woffRow.getString("sourcebillid");
                        if (ObjectUtils.isEmpty(sourceBillId)) {
                            throw new KDBizException(ResManager.loadKDString("请维护暂估冲回转换规则的字段映射中【单据头.源单ID】。",
                                    "AbstractWoffService_0", "fi-arapcommon",
                                    new Object[0]));
                        }
                        srcBusId = Long.parseLong(sourceBillId.split(",")[0]);
                    }
                    info.setSrcBusId(srcBusId);

                    info.setSrcBusEntryId(woffRow.getLong("entry.e_srcentryid"));
                    info.setFinId(srcFinBillId);
                    sameSourceWoffDetailInfos.add(info);
                }
            }
        }
        // Only same-source and core-bill woff bills contribute ids to lock; other woff bills in
        // woffIdMap are deleted without a source lock.
        Set<Long> srcBusIdSet = sameSourceWoffDetailInfos.stream().map(WoffDetailInfo::getSrcBusId).collect(Collectors.toSet());
        logger.info("WoffService-需要加锁控制并发的被冲回的源暂估单ID集合：" + srcBusIdSet);
        logger.info("---WoffService.srcBusIdSet---" + (System.currentTimeMillis() - begin) + "ms");
        return srcBusIdSet;
    }

    /**
     * 删除冲回单
     * @param finBills
     * @param srcBusIdSet
     * @return
     * @throws KDBizException
     */
    public List<ErrorInfo> delWoffBill(DynamicObject[] finBills, Set<Long> srcBusIdSet) throws KDBizException {
        // Returns null when nothing was found or every step succeeded, returns a list of errors
        // when the unaudit failed but assertResult did not throw, and throws in every other
        // failure.
        List<ErrorInfo> errList = null;
        try (TXHandle tx = TX.required("delWoffBill")) {
            try {
                // With no woff bills found there is nothing to give back or delete.
                if (ObjectUtils.isEmpty(woffIdMap)) {
                    return errList;
                }
                long begin = System.currentTimeMillis();
                // Amounts go back to the sources before the woff bills are unaudited and deleted,
                // inside the same transaction, so a failure in any later step marks the whole of
                // it for rollback.
                returnSrcBusEntry(finBills, srcBusIdSet);
                logger.info("---WoffService.returnSrcBusEntry---" + (System.currentTimeMillis() - begin) + "ms");
                begin = System.currentTimeMillis();

                // 根据冲回单id删除冲回单
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                option.setVariableValue("mutex_writeback", "false");

                Set<Long> delWoffIds = woffIdMap.keySet();
                logger.info("WoffService-所有要删除的冲回单ID集合：" + delWoffIds);
                // Every woff bill is unaudited first, and only the ids that succeeded are then
                // deleted, with isStrict and ignoreValidation added to the shared option for the
                // delete alone.
                OperationResult unauditResult = OperationServiceHelper.executeOperate("noprotocolunaudit", busEntityKey, delWoffIds.toArray(), option);
                logger.info("---WoffService.noprotocolunaudit---" + (System.currentTimeMillis() - begin) + "ms");
                begin = System.currentTimeMillis();
                if (unauditResult.isSuccess()) {
                    List<Object> successPkIds = unauditResult.getSuccessPkIds();
                    if (successPkIds.size() > 0) {
                        option.setVariableValue("isStrict", "false");
                        option.setVariableValue("ignoreValidation", "true");
                        OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", busEntityKey, successPkIds.toArray(), option);
                        // A failed delete goes to assertResult; no error list is built for it.
                        OperationHelper.assertResult(deleteResult);
                        logger.info("---WoffService.delete---" + (System.currentTimeMillis() - begin) + "ms");
                    }
                } else {
                    // When assertResult returns normally, the validation errors become the
                    // returned list; when it throws, every error or validation message, or the
                    // result message if there are none, is joined into one OperationException.
                    try {
                        OperationHelper.assertResult(unauditResult);
                        logger.info("------unauditResult.Message------" + unauditResult.getMessage());
                        errList = setErrorMsgList(unauditResult);
                    } catch (Exception DE_e) {
                        List<IOperateInfo> validateInfos = unauditResult.getAllErrorOrValidateInfo();
                        StringBuilder sb = new StringBuilder();
                        if (validateInfos.isEmpty()) {
                            sb.append(unauditResult.getMessage());
                        } else {
                            for (IOperateInfo err : validateInfos) {
                                sb.append(err.getMessage()).append('\n');
                            }
                        }
                        ErrorCode errorCode = new ErrorCode("noprotocolunaudit_err", sb.toString());
                        logger.info("---WoffService.noprotocolunaudit_err---" + sb);
                        throw new OperationException(errorCode);
                    }
                }
            } catch (Exception e) {
                tx.markRollback();
                logger.error(e);
                throw e;
            }
        }
        return errList;
    }

    /**
     * Turns each validation error into an ErrorInfo whose pk is the financial bill id that
     * woffIdMap holds for the failing woff bill's pk, and logs all of them on one line.
     */
    private List<ErrorInfo> setErrorMsgList(OperationResult opResult) {
        List<ErrorInfo> errList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();

        List<ValidateResult> validateErrors = opResult.getValidateResult().getValidateErrors();
        for (ValidateResult vr : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = vr.getAllErrorInfo();
            for (OperateErrorInfo errInfo : allErrorInfo) {
                sb.append(errInfo.getPkValue()).append(" -- ").append(errInfo.getMessage()).append(',');

                ErrorInfo error = new ErrorInfo();
                error.setPk(woffIdMap.get(errInfo.getPkValue()));
                error.setMsg(errInfo.getMessage());
                errList.add(error);
            }
        }
        logger.info(sb.append("------opResult.OperateErrors------").toString());
        return errList;
    }

    @Override
    public Result wholeDelWoffBill(DynamicObject[] finBills) throws KDBizException {
        // Returns null on success and a failed Result with code 6 carrying the error list when
        // unaudit reported errors.
        Result result = null;
        try (TXHandle tx = TX.required("wholeDelWoffBill")) {
            try {
                // Fills woffIdMap and sameSourceWoffDetailInfos for delWoffBill.
                Set<Long> srcBusIds = initUnWoffDetailInfo(finBills);
                if (!ObjectUtils.isEmpty(srcBusIds)) {
                    ConcurrencyCtrlUtil.addCtrlInTX(busEntityKey, "woff", srcBusIds);
                }

                // Unlike wholeWoffBill, delWoffBill runs even when no source bill needs a lock,
                // since woffIdMap can hold woff bills of other modes.
                List<ErrorInfo> errList = delWoffBill(finBills, srcBusIds);
                if (!ObjectUtils.isEmpty(errList)) {
                    result = Result.fail("6", ResManager.loadKDString("删除冲回单失败。",
                            "AbstractWoffService_3", "fi-arapcommon",
                            new Object[0]));
                    result.setData(errList);
                }
            } catch (Exception e) {
                tx.markRollback();
                logger.error(e);
                throw e;
            }
        }
        return result;
    }

}
