/*
 * Runs an RPA settlement scheme: for every organisation entry and every rule entry it either
 * matches main bills against assistant bills through a settle template, or pushes main bills into
 * liquidation bills and saves, submits and audits them. Both paths load settleable entries grouped
 * by a dimension key through a data loader, split them into batches, and do each batch in its own
 * new transaction under a settle mutex. Progress, counts, amounts and errors go to a settle log
 * row created per organisation and rule. The whole run holds a scheme-level mutex, which must be
 * taken before the loops and released in the finally block. Subclasses supply the log entity, the
 * settle record entity and the settle template for each relation.
 */
package kd.fi.arapcommon.service.rpascheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryEntityDto;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.rpascheme.dataloader.RPABillDataLoader;
import kd.fi.arapcommon.service.rpascheme.dataloader.RPABillDataLoaderFactory;
import kd.fi.arapcommon.service.rpascheme.entity.AsstactDimensionEnum;
import kd.fi.arapcommon.service.rpascheme.entity.BillEntryInfo;
import kd.fi.arapcommon.service.rpascheme.entity.DimensionMatchInfo;
import kd.fi.arapcommon.service.rpascheme.entity.MatchParam;
import kd.fi.arapcommon.service.rpascheme.entity.MatchStrategyEnum;
import kd.fi.arapcommon.service.rpascheme.entity.RPABillDataParam;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * RPA智能结算
 */
public abstract class RPASchemeSettleService {

    protected final static Log logger = LogFactory.getLog(RPASchemeSettleService.class);

    /**
     * Default number of bills per transaction batch when the config key is absent; also used as
     * the initial capacity of the per-batch id buffers.
     */
    private final static int SETTLE_BATCH_SIZE = 10000;

    /**
     * Passed to every new settle log so the log can tell a manual run from another kind; the
     * no-argument constructor sets it to true.
     */
    private final boolean isManual;

    public RPASchemeSettleService() {
        this(true);
    }

    public RPASchemeSettleService(boolean isManual) {
        this.isManual = isManual;
    }

    /**
     * Each org entry is crossed with every rule entry, so 2 orgs and 3 rules give 6 separate runs,
     * each with its own settle log. The scheme lock is taken before the try, so the finally block
     * only releases a lock that was actually acquired.
     */
    public void execute(DynamicObject scheme) {
        // 方案执行互斥锁，互斥键：结算方案id，同一方案同一时间只能有一个线程执行
        addControl(scheme);
        try {
            // 结算规则分录、组织分录
            DynamicObjectCollection ruleEntries = scheme.getDynamicObjectCollection("ruleentry");
            DynamicObjectCollection orgEntries = scheme.getDynamicObjectCollection("orgentry");
            for (DynamicObject orgEntry : orgEntries) {
                for (DynamicObject ruleEntry : ruleEntries) {
                    long orgId = orgEntry.getLong("org.id");
                    String settleRelation = ruleEntry.getString("settlerelation");
                    // Liquidation relations only need the main bill side and produce liquidation
                    // bills, so they take a separate path from the main/assistant matching path.
                    if (isLiqSettle(settleRelation)) {
                        // 余额清零
                        doExecuteLiq(orgId, ruleEntry, scheme);
                    } else {
                        // 按组织、结算规则执行结算
                        doExecute(orgId, ruleEntry, scheme);
                    }
                }
            }
        } catch (Exception e) {
            // Failures inside one rule run are caught and written to that run's settle log, so an
            // exception that reaches this point comes from outside those runs. It is logged and
            // rethrown after the lock is released.
            logger.error("RPASchemeSettleService.execute() error", e);
            throw e;
        } finally {
            releaseControl(scheme);
        }

    }

    /**
     * Builds loaders for both sides from the rule entry and groups each side's settleable entries
     * by dimension key. For each key present on both sides, it settles every main chunk against
     * every assistant chunk, one new transaction per pair. Errors are recorded in the settle log
     * rather than thrown, so the caller goes on to the next rule.
     */
    private void doExecute(long orgId, DynamicObject ruleEntry, DynamicObject scheme) {
        String timeOrder = ruleEntry.getString("timeorder");
        String asstactMatch = ruleEntry.getString("asstactmatch");
        String settleRelation = ruleEntry.getString("settlerelation");
        String mainBillKey = ruleEntry.getString("mainbill");
        String asstBillKey = ruleEntry.getString("asstbill");
        String mainFilter = ruleEntry.getString("mainfilter_tag");
        String asstFilter = ruleEntry.getString("asstfilter_tag");
        String mainDateSrc = ruleEntry.getString("maindatesrc");
        String asstDateSrc = ruleEntry.getString("asstdatesrc");
        String matchfieldInfo = ruleEntry.getString("matchfieldinfo");

        logger.info("RPASchemeSettleService.doExecute settleRelation:" + settleRelation);
        // 创建结算进度日志
        DynamicObject settleLog = RPASchemeSettleLogService.newSettleLog(scheme, orgId, ruleEntry, settleLogEntity(), isManual);

        // 智能匹配要素的匹配信息
        List<DimensionMatchInfo> mainDimensionMatchInfo = buildDimensionMatchInfos(asstactMatch, matchfieldInfo, mainBillKey, true);
        // Both lists are built from the same matchfieldinfo JSON in the same order, so the i-th
        // main dimension lines up with the i-th assistant dimension.
        List<DimensionMatchInfo> asstDimensionMatchInfo = buildDimensionMatchInfos(asstactMatch, matchfieldInfo, asstBillKey, false);
        // In after-match mode the match fields do not split dimensions; their values are cached
        // per entry and handed to the settle engine instead.
        boolean isAfterMatch = RPASchemeServiceHelper.isAfterMatch();

        logger.info("RPASchemeSettleService.doExecute isAfterMatch:" + isAfterMatch);
        logger.info("RPASchemeSettleService.doExecute mainDimensionMatchInfo:" + mainDimensionMatchInfo);
        logger.info("RPASchemeSettleService.doExecute asstDimensionMatchInfo:" + asstDimensionMatchInfo);

        // 如果是后匹配方案（结算之后基于某些继承属性值进行后匹配），需要缓存后匹配字段值，同时查询时需要将后匹配字段添加到查询字段中
        Set<String> mainMatchFields = new HashSet<>(8);
        Set<String> asstMatchFields = new HashSet<>(8);
        List<Map<String, Object>> fieldEntrys = new ArrayList<>(1);
        // Collects the main and assistant field names from each JSON entry so the loaders also
        // query those columns; duplicates collapse because they go into sets.
        if (isAfterMatch && StringUtils.isNotEmpty(matchfieldInfo)) {
            fieldEntrys = (List<Map<String, Object>>) SerializationUtils.fromJsonString(matchfieldInfo, List.class);
            // 后匹配字段值map初始化
            for (Map<String, Object> entry : fieldEntrys) {
                String mainField = (String)entry.get("mainfield");
                mainMatchFields.add(mainField);
                String asstField = (String)entry.get("asstfield");
                asstMatchFields.add(asstField);
            }
        }

        // The settle model decides whether settlement runs on detail entries (1) or plan entries
        // (other values). It is read per org and bill type.
        int settleModel = getSettleModel(orgId, mainBillKey);
        int asstSettleModel = settleModel;
        // The assistant side has its own model only for AR/AP cross settlement, where the two
        // bills belong to different modules; otherwise it reuses the main side's model.
        if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
            asstSettleModel = getSettleModel(orgId, asstBillKey);
        }

        // 是否需要填充往来（协同方）
        boolean isLoadPartner = isLoadPartner(asstactMatch, settleRelation);

        // 主单数据加载参数
        RPABillDataParam mainBillParam = RPABillDataParam.New().setEntityName(mainBillKey).setOrgId(orgId).setSettleModel(settleModel).setLoadPartner(isLoadPartner)
            .setFilterCondition(mainFilter).setDateSrc(mainDateSrc).setTimeOrder(timeOrder).setDimensionMatchInfos(mainDimensionMatchInfo).setMatchFields(mainMatchFields);
        // 获取实际执行的主单据数据加载器
        RPABillDataLoader mainBillDataLoader = RPABillDataLoaderFactory.createInstance(mainBillKey, mainBillParam);

        // 从单数据加载参数
        RPABillDataParam asstBillParam = RPABillDataParam.New().setEntityName(asstBillKey).setOrgId(orgId).setSettleModel(asstSettleModel).setLoadPartner(isLoadPartner)
            .setFilterCondition(asstFilter).setDateSrc(asstDateSrc).setTimeOrder(timeOrder).setDimensionMatchInfos(asstDimensionMatchInfo).setMatchFields(asstMatchFields);
        // 获取从单数据加载器
        RPABillDataLoader asstBillDataLoader = RPABillDataLoaderFactory.createInstance(asstBillKey, asstBillParam);

        // Everything from loading to the last batch sits in this try, so any failure ends the run
        // with the error text in the settle log and the progress still marked complete.
        try {
            // 按维度加载主单据可结算数据映射关系
            Map<String, List<BillEntryInfo>> mainDimensionMapping = mainBillDataLoader.loadDimensionMapping();
            // 按维度加载从单据可结算数据映射
            Map<String, List<BillEntryInfo>> asstDimensionMapping = asstBillDataLoader.loadDimensionMapping();

            // 缓存主从单据id及分录
            Set<Long> mainBillIds = getBillIdSet(mainDimensionMapping);
            Set<Long> asstBillIds = getBillIdSet(asstDimensionMapping);
            Set<Long> mainBillEntryIds = getBillEntryIdSet(mainDimensionMapping);
            Set<Long> asstBillEntryIds = getBillEntryIdSet(asstDimensionMapping);

            // 更新结算单据数、分录数
            RPASchemeSettleLogService.updateCount(settleLog, mainBillIds.size(), mainBillEntryIds.size(), asstBillIds.size(), asstBillEntryIds.size());

            // With nothing to settle on either side the run counts as successful. The counts were
            // written just before, so the log shows zero or one-sided totals.
            if (mainDimensionMapping.size() == 0 || asstDimensionMapping.size() == 0) {
                RPASchemeSettleLogService.updateSuccess(settleLog);
                return;
            }

            // 结算引擎，通过RPASettleServiceProxy代理结算服务
            AbstractSettleTemplate service = (AbstractSettleTemplate)new RPASettleServiceProxy().getInstance(getSettleService(settleRelation), settleLog);

            // One VO is reused for every batch; only the record ids and the after-match value maps
            // change per transaction.
            SettleSchemeVO schemeVO = new SettleSchemeVO();
            schemeVO.setSettle(true);
            schemeVO.setSchemeSettle(true);
            schemeVO.setRpaSchemeSettle(true);
            schemeVO.setSettleEntryParam(settleModel);
            // The assistant settle model is only set for AR/AP cross settlement, matching how
            // asstSettleModel was derived above.
            if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
                schemeVO.setAsstSettleEntryParam(asstSettleModel);
            }

            // 是否后匹配
            if (isAfterMatch) {
                schemeVO.setMatchFieldMap(fieldEntrys);
            }

            // 取出每次事务结算的数据
            // 按维度循环结算
            int settleBatchSize = getSettleBatchSize();

            // Main ids and entry ids live for a whole main chunk and are reused across all its
            // assistant chunks; assistant buffers are emptied after each transaction.
            Set<Long> mainIds = new HashSet<>(SETTLE_BATCH_SIZE);
            List<Long> mainEntryIds = new ArrayList<>(SETTLE_BATCH_SIZE);
            Set<Long> asstIds = new HashSet<>(SETTLE_BATCH_SIZE);
            List<Long> asstEntryIds = new ArrayList<>(SETTLE_BATCH_SIZE);
            // 缓存成功主从单据id，用于粗略统计成功单据数
            Set<Long> mainIdCounts = new HashSet<>(SETTLE_BATCH_SIZE);
            // Ids of bills that went through a committed transaction, counted across the whole
            // run; bills settled in several batches count once.
            Set<Long> asstIdCounts = new HashSet<>(SETTLE_BATCH_SIZE);
            // 每次从一个维度主单据结构中取settleBatchSize个单据id看看从单有无对应的可结算数据
            for (Map.Entry<String, List<BillEntryInfo>> mainDimension : mainDimensionMapping.entrySet()) {
                // 按维度获取主单数据并按结算批次
                String dimensionId = mainDimension.getKey(); 
                List<BillEntryInfo> mainBillEntryInfos = mainDimension.getValue();
                // 获取对应维度可结算从单数据，没有可结算从单数据跳过
                List<BillEntryInfo> asstBillEntryInfos = asstDimensionMapping.get(dimensionId);
                // A dimension with no assistant entries under the same key has no counterpart, so
                // its main entries are skipped.
                if (asstBillEntryInfos == null || asstBillEntryInfos.size() <= 0) {
                    continue;
                }
                int batchSize = mainBillEntryInfos.size();
                // Example with batch size 10000, 25000 main entries and 12000 assistant entries:
                // main chunks are 10000, 10000 and 5000, assistant chunks are 10000 and 2000,
                // giving 6 transactions.
                for (int i = 0; i < batchSize; i += settleBatchSize) {
                    List<BillEntryInfo> mainBillInfos = mainBillEntryInfos.subList(i, Math.min(batchSize, i + settleBatchSize));
                    // 收集本批主单id及分录id
                    for (BillEntryInfo entryInfo : mainBillInfos) {
                        mainIds.add(entryInfo.getId());
                        mainEntryIds.add(entryInfo.getEntryId());
                    }
                    // 结算操作记录的成功结算记录数
                    int remainSettleRecordCount = 0;
                    // 结算操作记录的结算总金额
                    BigDecimal remainMainSettleAmt = BigDecimal.ZERO;
                    // These three totals restart for each main chunk. Bill counts passed to
                    // updateProgress are cumulative, while record count and amounts cover only the
                    // chunk just finished.
                    BigDecimal remainAsstSettleAmt = BigDecimal.ZERO;
                    // 切分从单数据，每次从一个维度从单结构中取settleBatchSize个单据id往上结算
                    int asstBatchSize = asstBillEntryInfos.size();
                    // Every assistant chunk is settled against the same main chunk, so a main
                    // entry can be matched against any assistant entry of its dimension.
                    for (int j = 0; j < asstBatchSize; j += settleBatchSize) {
                        List<BillEntryInfo> asstBillInfos = asstBillEntryInfos.subList(j, Math.min(asstBatchSize, j + settleBatchSize));
                        // 收集本批从单id及分录id
                        for (BillEntryInfo entryInfo : asstBillInfos) {
                            asstIds.add(entryInfo.getId());
                            asstEntryIds.add(entryInfo.getEntryId());
                        }
                        // 开启事务
                        try (TXHandle tx = TX.requiresNew("rpabatchsettle")) {
                            // A failure marks this pair's transaction for rollback and rethrows.
                            // Earlier pairs were committed in their own transactions and stay
                            // settled.
                            try {
                                // 添加结算互斥锁
                                CommonSettleServiceHelper.settleAddMutexCtrlInTX(mainIds, mainBillKey, asstIds, asstBillKey, false);
                                // 加载主从单数据
                                DynamicObject[] mainBills = mainBillDataLoader.loadBillsByIdAndEntryId(mainIds, mainEntryIds);
                                // Bills are loaded inside the transaction after the mutex is held,
                                // so the amounts read cannot be changed by another settlement
                                // between loading and settling.
                                DynamicObject[] asstBills = asstBillDataLoader.loadBillsByIdAndEntryId(asstIds, asstEntryIds);

                                // 主从单后匹配值映射
                                if (isAfterMatch) {
                                    // The maps are rebuilt from the freshly loaded bills each
                                    // batch, keyed by entry id.
                                    schemeVO.setMainFieldValueMap(getMatchFieldMap(mainBills, mainMatchFields, schemeVO, true));
                                    schemeVO.setAsstFieldValueMap(getMatchFieldMap(asstBills, asstMatchFields, schemeVO, false));
                                }
                                // 处理结算金额
                                processBillSettleAmt(mainBills, settleModel);
                                // Locked amounts replace settled and unsettled amounts before
                                // settling. The method reads the entity name from the first bill,
                                // so each array is expected to hold at least one bill of a single
                                // type.
                                processBillSettleAmt(asstBills, asstSettleModel);

                                // 开始结算
                                service.settle(mainBills, asstBills, schemeVO, SettleTypeEnum.RPAMATCH.getValue());

                                // 更新结算记录数、更新结算往来金额
                                List<Object> settleRecordIds = schemeVO.getRecordPks();
                                // The settle engine leaves the ids of records it created on the
                                // VO. Their count and amounts feed the progress log.
                                remainSettleRecordCount += settleRecordIds != null ? settleRecordIds.size() : 0;
                                // The main side total comes from the record header; the assistant
                                // side total is summed over the record's entry rows.
                                DynamicObject[] settleRecords = BusinessDataServiceHelper.load(settleRecordEntity(), "totalsettleamt,entry.settleamt", new QFilter[] {
                                    new QFilter("id", "in", settleRecordIds)});
                                for (DynamicObject settleRecord : settleRecords) {
                                    remainMainSettleAmt = remainMainSettleAmt.add(settleRecord.getBigDecimal("totalsettleamt"));
                                    DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
                                    for (DynamicObject entry : entries) {
                                        remainAsstSettleAmt = remainAsstSettleAmt.add(entry.getBigDecimal("settleamt"));
                                    }
                                }
                                // Cleared so the next transaction's record ids are not added to
                                // this batch's.
                                schemeVO.setRecordPks(null);
                            } catch (Throwable ex) {
                                // Rethrown after marking rollback, so the outer catch records the
                                // error and no later batches run.
                                tx.markRollback();
                                throw ex;
                            }
                        }
                        // 缓存成功从单id，粗略统计成功单据
                        asstIdCounts.addAll(asstIds);
                        // 清空已提交从单数据
                        asstIds.clear();
                        // Reached only after a commit, so asstIdCounts holds only ids from
                        // committed pairs.
                        asstEntryIds.clear();
                    }
                    // 缓存成功主单据id，粗略统计成功单据
                    mainIdCounts.addAll(mainIds);
                    // 子事务后更新结算进度
                    RPASchemeSettleLogService.updateProgress(settleLog, mainIdCounts.size(), asstIdCounts.size(), remainSettleRecordCount, remainMainSettleAmt, remainAsstSettleAmt);
                    // 清空已提交主单数据
                    mainIds.clear();
                    // Main buffers are cleared only after all assistant chunks for this main chunk
                    // are done, because every inner transaction needs them.
                    mainEntryIds.clear();

                    // 判断是否已终止结算
                    if (RPASchemeSettleLogService.isStop(settleLog)) {
                        // Checked after each main chunk. Stopping skips updateSuccess, but the
                        // finally block still marks progress complete.
                        return;
                    }
                }

            }
            // Reached only when every dimension and chunk finished without a stop request or
            // error.
            RPASchemeSettleLogService.updateSuccess(settleLog);
        } catch (Throwable e) {
            // The full stack trace is stored, since a non-business failure may carry no useful
            // message.
            String message = ArApHelper.getStackTraceMessage(e);
            RPASchemeSettleLogService.catchException(settleLog, message);
        } finally {
            // Runs on success, stop, early return and error alike, so the log never stays in
            // progress.
            RPASchemeSettleLogService.updateProgressComplete(settleLog);
        }
    }

    /**
     * Liquidation path: loads only main bills, removes duplicate bill ids per dimension, and
     * pushes each chunk of bill ids into liquidation bills in its own transaction.
     */
    private void doExecuteLiq(long orgId, DynamicObject ruleEntry, DynamicObject scheme) {
        String timeOrder = ruleEntry.getString("timeorder");
        String mainBillKey = ruleEntry.getString("mainbill");
        String mainFilter = ruleEntry.getString("mainfilter_tag");
        String mainDateSrc = ruleEntry.getString("maindatesrc");

        // No assistant side exists here, so only the main settle model and loader are built.
        int settleModel = getSettleModel(orgId, mainBillKey);
        // 主单数据加载参数
        RPABillDataParam mainBillParam = RPABillDataParam.New().setEntityName(mainBillKey).setOrgId(orgId).setSettleModel(settleModel).setFilterCondition(mainFilter).setDateSrc(mainDateSrc)
            .setTimeOrder(timeOrder);
        // 获取实际执行的主单据数据加载器
        RPABillDataLoader mainBillDataLoader = RPABillDataLoaderFactory.createInstance(mainBillKey, mainBillParam);

        // 创建结算进度日志
        DynamicObject settleLog = RPASchemeSettleLogService.newSettleLog(scheme, orgId, ruleEntry, settleLogEntity(), isManual);
        try {
            // 按维度加载主单据可结算数据映射关系
            Map<String, List<BillEntryInfo>> mainDimensionMapping = mainBillDataLoader.loadDimensionMapping();

            // An empty mapping is a successful run with nothing to liquidate.
            if (mainDimensionMapping.isEmpty()) {
                RPASchemeSettleLogService.updateSuccess(settleLog);
                return;
            }

            // Holds bill ids, not entry ids, because liquidation bills are pushed from whole
            // source bills.
            List<Long> mainIds = new ArrayList<>(SETTLE_BATCH_SIZE);
            int settleBatchSize = getSettleBatchSize();
            for (Map.Entry<String, List<BillEntryInfo>> entry : mainDimensionMapping.entrySet()) {
                // 按维度获取主单数据，按单据id去重
                List<BillEntryInfo> mainBillEntryInfos = entry.getValue();
                // The TreeSet compares by bill id only, so entries of the same bill collapse to
                // one and the result is sorted by id; entries with ids 5, 3, 5 give [3, 5].
                List<BillEntryInfo> idInfoList = mainBillEntryInfos.stream().collect(
                    Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(BillEntryInfo::getId))), ArrayList::new));

                // Called per dimension with that dimension's distinct bill count and raw entry
                // count; the assistant counts are zero because this path has no assistant bills.
                RPASchemeSettleLogService.updateCount(settleLog, idInfoList.size(), mainBillEntryInfos.size(), 0, 0);
                int batchSize = idInfoList.size();
                for (int i = 0; i < batchSize; i += settleBatchSize) {
                    List<BillEntryInfo> mainBillInfos = idInfoList.subList(i, Math.min(batchSize, i + settleBatchSize));
                    for (BillEntryInfo entryInfo : mainBillInfos) {
                        mainIds.add(entryInfo.getId());
                    }
                    // 开启事务
                    try (TXHandle tx = TX.requiresNew("rpabatchsettle")) {
                        // The mutex covers only main bills; a set copy is passed because the
                        // helper takes a set.
                        try {
                            // 添加结算互斥锁
                            CommonSettleServiceHelper.settleAddMutexCtrlInTX(new HashSet<>(mainIds), mainBillKey, false);
                            // 开始生成余额清零单
                            liqSettle(mainBillKey, mainIds, settleLog, orgId);

                        } catch (Exception ex) {
                            // Only Exception is caught here, unlike the matching path; the outer
                            // catch still records any Throwable.
                            tx.markRollback();
                            throw ex;
                        }
                    }
                    // Cleared after the transaction closes so the next chunk starts empty.
                    mainIds.clear();
                    // 判断是否已终止结算
                    if (RPASchemeSettleLogService.isStop(settleLog)) {
                        return;
                    }
                }
            }

            RPASchemeSettleLogService.updateSuccess(settleLog);

        } catch (KDBizException e) {
            // Business exceptions carry a readable message, so that is stored instead of the stack
            // trace.
            String message = e.getMessage();
            RPASchemeSettleLogService.catchException(settleLog, message);
        } catch (Throwable e) {
            String message = ArApHelper.getStackTraceMessage(e);
            RPASchemeSettleLogService.catchException(settleLog, message);
        } finally {
            RPASchemeSettleLogService.updateProgressComplete(settleLog);
        }

    }

    /**
     * 余额清零：生成余额清零单
     * 
     * @param mainBillKey
     * @param mainIds
     * @param settleLog
     * @param orgId 结算组织id
     */
    protected void liqSettle(String mainBillKey, List<Long> mainIds, DynamicObject settleLog, long orgId) {
        // Pushes the given bills into liquidation bills, then saves, submits and audits them. Each
        // step works only on the ids the previous step reported as successful. A failed assertion
        // is recorded in the log but does not stop the chain. An empty id list records zero
        // progress and returns.
        if (ObjectUtils.isEmpty(mainIds)) {
            RPASchemeSettleLogService.updateProgress(settleLog, 0, 0, 0, BigDecimal.ZERO, BigDecimal.ZERO);
            return;
        }
        String liquidateBillKey;
        // The three payable-side bill types map to the payable liquidation bill; every other key,
        // including receivable bills, maps to the receivable one.
        if ("ap_finapbill".equals(mainBillKey) || "cas_paybill".equals(mainBillKey) || "ap_paidbill".equals(mainBillKey)) {
            liquidateBillKey = "ap_liquidation";
        } else {
            liquidateBillKey = "ar_liquidation";
        }

        Map<String, String> customParam = new HashMap<>(1);
        customParam.put("orgId", String.valueOf(orgId));
        // The org id is passed as a string custom parameter to the conversion.
        Map<String, Object> resultMap = BOTPHelper.push4Result(mainBillKey, liquidateBillKey, null, mainIds, customParam);

        Object target = resultMap.get("convertResult");
        // When a conversion result comes back, its report (or its message if the report is empty)
        // is logged and written to the settle log.
        if (target != null) {
            ConvertOperationResult convertResult = (ConvertOperationResult)target;
            // 获取转换过程信息记录
            String convertReport = BOTPHelper.getConvertReport(convertResult);
            if (StringUtils.isEmpty(convertReport)) {
                convertReport = convertResult.getMessage();
            }
            logger.info("------botp.ConvertReport------" + convertReport);
            RPASchemeSettleLogService.catchException(settleLog, convertReport);
        }

        // No target bills means nothing to save; zero progress is recorded so the batch still
        // shows in the log.
        List<DynamicObject> liquidationBills = (List<DynamicObject>)resultMap.get("trgBills");
        if (ObjectUtils.isEmpty(liquidationBills)) {
            RPASchemeSettleLogService.updateProgress(settleLog, 0, 0, 0, BigDecimal.ZERO, BigDecimal.ZERO);
            return;
        }

        // 保存
        DynamicObject[] liquidationBillArr = liquidationBills.toArray(new DynamicObject[0]);
        // The same options are used for save, submit and audit.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("WF", "false");
        operateOption.setVariableValue("mutex_writeback", "false");// 运行时不回写互斥锁
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", liquidateBillKey, liquidationBillArr, operateOption);
        try {
            // A failed assertion only records the message; successful ids in a partly successful
            // result still go on to submit.
            OperationHelper.assertResult(liquidateBillKey, saveResult);
        } catch (KDBizException e) {
            String message = e.getMessage();
            RPASchemeSettleLogService.catchException(settleLog, message);
        }
        List<Object> saveIds = saveResult.getSuccessPkIds();
        // If save produced no ids there is nothing to submit or audit.
        if (saveIds.size() == 0) {
            RPASchemeSettleLogService.updateProgress(settleLog, 0, 0, 0, BigDecimal.ZERO, BigDecimal.ZERO);
            return;
        }

        // 提交
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", liquidateBillKey, saveIds.toArray(new Long[0]), operateOption);
        // Submit runs on saved ids only; its failures are recorded and the successful ids move on
        // to audit.
        try {
            OperationHelper.assertResult(liquidateBillKey, submitResult);
        } catch (KDBizException e) {
            String message = e.getMessage();
            RPASchemeSettleLogService.catchException(settleLog, message);
        }

        // 审核
        int successCount = 0;
        int settleRecordCount = 0;
        BigDecimal sumAmt = BigDecimal.ZERO;
        // Counters stay at zero unless audit succeeds for at least one bill, and are reported in a
        // single updateProgress call at the end.
        List<Object> ids = submitResult.getSuccessPkIds();
        if (ids.size() > 0) {
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", liquidateBillKey, ids.toArray(new Long[0]), operateOption);
            try {
                OperationHelper.assertResult(liquidateBillKey, auditResult);
            } catch (KDBizException e) {
                String message = e.getMessage();
                RPASchemeSettleLogService.catchException(settleLog, message);
            }
            List<Object> resultIds = auditResult.getSuccessPkIds();
            if (resultIds.size() > 0) {
                // Records are found through their main bill id and the four liquidation relations,
                // so those created by auditing the liquidation bills of this batch are picked up.
                QFilter filter = new QFilter("mainbillid", "in", mainIds);
                filter.and(new QFilter("settlerelation", "in", new String[] {SettleRelationEnum.APLIQUIDATIONSETTLE.getValue(), SettleRelationEnum.ARLIQUIDATIONSETTLE.getValue(),
                    SettleRelationEnum.RECCLEARINGSETTLE.getValue(), SettleRelationEnum.PAYCLEARINGSETTLE.getValue()}));
                DynamicObject[] settleRecords =
                    BusinessDataServiceHelper.load(settleRecordEntity(), "mainbillid,settlelogentryid,settletype,totalsettleamt", filter.toArray());
                Object logPK = settleLog.getPkValue();
                Set<Object> mainIdSet = new HashSet<>(settleRecords.length);
                for (DynamicObject settleRecord : settleRecords) {
                    // A null or zero log entry id marks a record not yet tied to any log. Only
                    // such records get this log's key and the RPA match type, and only they are
                    // counted.
                    Long settlelogentryid = settleRecord.getLong("settlelogentryid");
                    // 没有关联日志，补充日志id、结算类型
                    if (settlelogentryid == null || settlelogentryid == 0L) {
                        settleRecord.set("settlelogentryid", logPK);
                        settleRecord.set("settletype", SettleTypeEnum.RPAMATCH.getValue());

                        // 累计金额，用于更新进度日志
                        BigDecimal totalsettleamt = settleRecord.getBigDecimal("totalsettleamt");
                        // Example: records A (bill 1, 100), B (bill 1, 50) and C (bill 2, already
                        // linked) give a sum of 150, a record count of 2 and, below, a success
                        // count of 1.
                        sumAmt = sumAmt.add(totalsettleamt);
                        settleRecordCount++;

                        mainIdSet.add(settleRecord.get("mainbillid"));
                    }
                }
                // Every loaded record is written back, including already linked ones, which are
                // saved with their values unchanged.
                SaveServiceHelper.update(settleRecords);

                // Success is counted as distinct main bills among the newly linked records, not as
                // records.
                successCount = mainIdSet.size();
            }

        }

        // Liquidation has no assistant side, so assistant counts and amounts are reported as zero.
        RPASchemeSettleLogService.updateProgress(settleLog, successCount, 0, settleRecordCount, sumAmt, BigDecimal.ZERO);

    }

    /**
     * 余额清零：生成余额清零单
     * 
     * @param mainBillKey
     * @param mainIds
     * @param settleLog
     */
    @Deprecated
    protected void liqSettle(String mainBillKey, List<Long> mainIds, DynamicObject settleLog) {

    }

    /**
     * The list starts with an equal-match on the bill's counterparty field when counterparty
     * matching is selected. In after-match mode it stops there; otherwise it adds one dimension
     * per JSON entry, taking the main or assistant field name by isMain and the same match
     * relation and split sign for both sides.
     */
    private List<DimensionMatchInfo> buildDimensionMatchInfos(String asstactMatch, String matchInfo, String billKey, boolean isMain) {
        List<DimensionMatchInfo> dimensionKeys = new ArrayList<>(64);
        // 勾选与往来核算项一致时，将往来核算项加入匹配字段中
        if (isAsstactSame(asstactMatch)) {
            DimensionMatchInfo asstactMatchInfo = DimensionMatchInfo.New().setDimensionKey(AsstactDimensionEnum.getAsstactKey(billKey)).setMatchMode(MatchStrategyEnum.EQUAL.getMatchMode())
                .setMatchParam(new MatchParam());
            dimensionKeys.add(asstactMatchInfo);
        }
        // 后匹配不按匹配字段划分维度
        if (RPASchemeServiceHelper.isAfterMatch()) {
            // After-match settles only on the counterparty dimension; the match fields are
            // compared later through cached values.
            return dimensionKeys;
        }

        if (StringUtils.isNotEmpty(matchInfo)) {
            List<Map<String, Object>> fieldEntrys = (List<Map<String, Object>>)SerializationUtils.fromJsonString(matchInfo, List.class);
            for (Map<String, Object> entry : fieldEntrys) {
                String mainMatchMode = (String)entry.get("matchrelation");
                String splitSign = (String)entry.get("splitsign");
                if (isMain) {
                    String mainField = (String)entry.get("mainfield");
                    dimensionKeys.add(DimensionMatchInfo.New().setDimensionKey(mainField).setMatchMode(mainMatchMode).setMatchParam(new MatchParam(splitSign)));
                } else {
                    String asstField = (String)entry.get("asstfield");
                    dimensionKeys.add(DimensionMatchInfo.New().setDimensionKey(asstField).setMatchMode(mainMatchMode).setMatchParam(new MatchParam(splitSign)));
                }
            }
        }
        return dimensionKeys;
    }

    /**
     * Builds a map from entry id to the values of the match fields for that entry. A field whose
     * name starts with the chosen entry key is read from the entry without that prefix and the
     * following separator; any other field is read from the bill header. Returns null when there
     * are no match fields.
     */
    private Map<Long, Map<String, Object>> getMatchFieldMap(DynamicObject[] bills, Set<String> matchFields, SettleSchemeVO schemeVO, boolean isMain) {
        Map<Long, Map<String, Object>> map = null;
        if (matchFields != null && matchFields.size() > 0) {
            map = new HashMap<>(64);
            // 结算分录生成，即计划分录表生成结算分录
            boolean isPlanSettle = schemeVO.getSettleEntryParam() == 2;
            String settleRelation = schemeVO.getSettleRelation();
            // 应收应付互相结算时，从单取从单的结算分录参数
            if (!isMain && (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation))) {
                // For AR/AP cross settlement the assistant side uses its own settle entry
                // parameter, as in doExecute.
                isPlanSettle = schemeVO.getAsstSettleEntryParam() == 2;
            }

            for (DynamicObject bill : bills) {
                // 缓存字段值时，若匹配字段在分录下，取对应分录信息；否则取单据头信息
                EntityType dataEntityType = (EntityType)bill.getDataEntityType();
                List<EntryEntityDto> entryEntities = EntityTypeUtil.getEntryEntities(dataEntityType);
                // The entry entity at position 1 of the entity's entry list is the default source;
                // in plan mode the first entry whose key contains "plan" replaces it.
                String entryKey = entryEntities.get(1).getKey();
                // 若为计划结算分录，匹配字段也应从计划分录获取
                if (isPlanSettle) {
                    for (EntryEntityDto entryDto : entryEntities) {
                        if (entryDto.getKey().contains("plan")) {
                            entryKey = entryDto.getKey();
                            break;
                        }
                    }
                }

                DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryKey);
                for (DynamicObject entry : entries) {
                    Map<String, Object> dataMap = new HashMap<>(8);
                    for (String fieldName : matchFields) {
                        // Example: with entry key "planentity" a field "planentity.x" is read as
                        // "x" from each plan entry, because the prefix plus one separator
                        // character is cut off.
                        if (fieldName.startsWith(entryKey)) {
                            dataMap.put(fieldName, entry.get(fieldName.substring(entryKey.length() + 1)));
                        } else {
                            dataMap.put(fieldName, bill.get(fieldName));
                        }
                    }
                    // Each entry of every bill gets its own value map; the engine looks values up
                    // by entry id.
                    map.put(entry.getLong("id"), dataMap);
                }
            }
        }

        return map;
    }

    /**
     * Only payable and receivable finance bills are adjusted; for any other entity type the
     * amounts are left as loaded.
     */
    protected void processBillSettleAmt(DynamicObject[] bills, int settleModel) {
        // 获取实体标识
        String entityName = bills[0].getDataEntityType().getName();
        // 以锁定金额覆盖已结算、未结算金额
        if ("ap_finapbill".equals(entityName)) {
            processApBillAmt(bills, settleModel);
        } else if ("ar_finarbill".equals(entityName)) {
            processArBillAmt(bills, settleModel);
        }
    }

    /**
     * Copies locked amounts into the settled fields and unlocked amounts into the unsettled
     * fields, on detail entries when the model is 1 and on plan entries otherwise, so the settle
     * engine works from amounts already reserved for this batch.
     */
    private void processApBillAmt(DynamicObject[] objs, int settleModel) {
        for (DynamicObject obj : objs) {
            // 单据结算方式，1：关联明细分录，其他：关联计划分录
            if (settleModel == 1) {
                // Payable detail entry fields have no prefix, while the receivable fields below
                // use an "e_" prefix.
                DynamicObjectCollection entrys = obj.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entrys) {
                    entry.set("settledamt", entry.get("lockedamt"));
                    entry.set("unsettleamt", entry.get("unlockamt"));
                }
            } else {
                DynamicObjectCollection planEntrys = obj.getDynamicObjectCollection("planentity");
                for (DynamicObject entry : planEntrys) {
                    entry.set("plansettledamt", entry.get("planlockedamt"));
                    entry.set("unplansettleamt", entry.get("unplanlockamt"));
                }
            }
        }
    }

    /**
     * Same copy as the payable version, using the receivable entry collection and its prefixed
     * field names; plan entry fields are the same on both sides.
     */
    private void processArBillAmt(DynamicObject[] objs, int settleModel) {
        for (DynamicObject obj : objs) {
            // 单据结算方式，1：关联明细分录，其他：关联计划分录
            if (settleModel == 1) {
                DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    entry.set("e_settledamt", entry.get("e_lockedamt"));
                    entry.set("e_unsettleamt", entry.get("e_unlockamt"));
                }
            } else {
                DynamicObjectCollection planEntrys = obj.getDynamicObjectCollection("planentity");
                for (DynamicObject entry : planEntrys) {
                    entry.set("plansettledamt", entry.get("planlockedamt"));
                    entry.set("unplansettleamt", entry.get("unplanlockamt"));
                }
            }
        }
    }

    /**
     * Receivable finance and receipt bills read the receivable org parameter, payable finance and
     * payment bills read the payable one, and any other key keeps 1 (detail entry settlement).
     */
    private int getSettleModel(long orgId, String mainBillKey) {
        // 默认按明细结算
        int settleParam = 1;
        if ("ar_finarbill".equals(mainBillKey) || "cas_recbill".equals(mainBillKey)) {
            settleParam = ArApHelper.getArSettleParam(orgId);
        } else if ("ap_finapbill".equals(mainBillKey) || "cas_paybill".equals(mainBillKey)) {
            settleParam = ArApHelper.getApSettleParam(orgId);
        }
        return settleParam;
    }

    /**
     * Partner data is loaded only when counterparty matching is selected and the relation crosses
     * receivable and payable sides, where the counterparty must be matched through the partner.
     */
    private boolean isLoadPartner(String asstactMatch, String settleRelation) {
        boolean result = false;
        if (isAsstactSame(asstactMatch)
            && (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)
                || SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.RECPAYSETTLE.getValue().equals(settleRelation))) {
            result = true;
        }
        return result;
    }

    /**
     * The value "0" in the rule entry means counterparty fields must be equal on both sides.
     */
    private boolean isAsstactSame(String asstactMatch) {
        return "0".equals(asstactMatch);
    }

    /**
     * Reads the batch size from configuration and falls back to SETTLE_BATCH_SIZE when the key is
     * absent; a value that is not an integer makes parseInt throw.
     */
    private int getSettleBatchSize() {
        String settleBatchSize = StdConfig.get("rpasettle.batchsize");
        return settleBatchSize == null ? SETTLE_BATCH_SIZE : Integer.parseInt(settleBatchSize);
    }

    /**
     * Locks the scheme by its entity name and id under the "rpasettle" group, with a localized
     * message telling the user the scheme is already running.
     */
    private void addControl(DynamicObject scheme) {
        Set<Long> idSet = new HashSet<>(1);
        idSet.add(scheme.getLong("id"));
        String errorInfo = ResManager.loadKDString("当前方案正在执行RPA智能结算，请稍后重试。", "RPASchemeSettleService_0", "fi-arapcommon");
        MutexLockHelper.requireMutex(scheme.getDataEntityType().getName(), idSet, "rpasettle", errorInfo);
    }

    /**
     * Releases the same entity, id and group that addControl locked; the arguments must match for
     * the lock to be freed.
     */
    private void releaseControl(DynamicObject scheme) {
        Set<Long> idSet = new HashSet<>(1);
        idSet.add(scheme.getLong("id"));
        MutexLockHelper.batchRelease(scheme.getDataEntityType().getName(), idSet, "rpasettle");
    }

    /**
     * Delegates to the non-transactional settle mutex helper for both bill id sets.
     */
    private void addSettleControl(String mainNumber, Set<Long> mainIds, String asstNumber, Set<Long> asstIds) {
        CommonSettleServiceHelper.settleAddMutexCtrl(mainIds, mainNumber, asstIds, asstNumber, false);
    }

    /**
     * Releases the settle mutexes held through the common settle helper.
     */
    private void releaseSettleControl() {
        CommonSettleServiceHelper.settleReleaseMutexCtrl();
    }

    /**
     * Collects distinct bill ids across all dimensions, so a bill whose entries fall into several
     * dimensions is counted once.
     */
    private Set<Long> getBillIdSet(Map<String, List<BillEntryInfo>> dimensionMapping) {
        Set<Long> billIdSet = new HashSet<>(8);
        dimensionMapping.forEach((k, v) -> {
            for (BillEntryInfo billEntryInfo : v) {
                billIdSet.add(billEntryInfo.getId());
            }
        });
        return billIdSet;
    }

    /**
     * Collects distinct entry ids across all dimensions; the result feeds the entry counts in the
     * settle log.
     */
    private Set<Long> getBillEntryIdSet(Map<String, List<BillEntryInfo>> dimensionMapping) {
        Set<Long> billEntryIdSet = new HashSet<>(8);
        dimensionMapping.forEach((k, v) -> {
            for (BillEntryInfo billEntryInfo : v) {
                billEntryIdSet.add(billEntryInfo.getEntryId());
            }
        });
        return billEntryIdSet;
    }

    /**
     * The two liquidation relations and the two clearing relations take the liquidation path;
     * every other relation goes through matched settlement.
     */
    private boolean isLiqSettle(String settleRelation) {
        return SettleRelationEnum.APLIQUIDATIONSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.ARLIQUIDATIONSETTLE.getValue().equals(settleRelation)
            || SettleRelationEnum.PAYCLEARINGSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.RECCLEARINGSETTLE.getValue().equals(settleRelation);
    }

    /**
     * Entity name used when creating the settle progress log.
     */
    protected abstract String settleLogEntity();

    /**
     * Entity name for settle records, loaded after each batch for amounts and in liquidation for
     * linking to the log.
     */
    protected abstract String settleRecordEntity();

    /**
     * Returns the settle template for a relation; doExecute wraps it in a proxy bound to the
     * settle log before use.
     */
    protected abstract AbstractSettleTemplate getSettleService(String settleRelation);
}
