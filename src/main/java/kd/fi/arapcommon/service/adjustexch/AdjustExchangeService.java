/*
 * Regenerates the exchange-rate adjustment bills of one organization and business system for one
 * period. It holds the organization's mutex, checks that initialization exists and that no
 * adjustment bill of the current period has a voucher, then deletes the period's existing
 * adjustment bills. Next, each bill handler pages through its source bills, nets in-process
 * amounts, and compares each entry with the previous adjustment entry to compute gain or loss.
 * Previous entries with no current counterpart get closing write-off entries. Each batch is saved
 * and audited in its own new transaction, and the batch gain/loss totals are summed into the
 * result. The fields carry one call's inputs and context to all helper methods, so adjustExchange
 * must set them before anything else runs.
 */
package kd.fi.arapcommon.service.adjustexch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.adjexch.AdjExchBillEntryVO;
import kd.fi.arapcommon.vo.adjexch.AdjExchBillVO;
import kd.fi.arapcommon.vo.adjexch.AdjustExchangeContext;
import kd.fi.arapcommon.vo.adjexch.AdjustExchangeResult;
import kd.fi.arapcommon.vo.adjexch.CalculateVO;
import kd.fi.arapcommon.vo.adjexch.CommonBillVO;

/**
 * 调汇接口实现类
 *
 */
public class AdjustExchangeService implements IAdjustExchange {

    /**
     * The Log.
     */
    protected static final Log logger = LogFactory.getLog(AdjustExchangeService.class);
    /** The system identifier. */
    protected String bizSystem = "";
    /** The Org id. */
    protected long orgId = 0L;
    protected boolean isPeroid = false;
    /**
     * Requested adjustment period as passed in; deletion, bill headers and the returned period all
     * use context.getPeriodId() instead.
     */
    protected Long periodId = 0L;

    /**
     * Null until adjustExchange builds it after validation. Bill building, rate lookup, precision
     * and handler selection all read it, so none of those methods can run before then.
     */
    protected AdjustExchangeContext context = null;

    /**
     * 执行调汇
     * @param bizSystem 业务系统
     * @param orgId 组织
     * @param isPeroid 是否封存期间
     * @param adjExchperiodId 调汇单期间
     * @param rateMap 汇率
     * @param quotationMap 标准报价
     * @return 调汇单
     */
    @Override
    public AdjustExchangeResult adjustExchange(String bizSystem, long orgId, boolean isPeroid, Long adjExchperiodId,
                                               Map<String, BigDecimal> rateMap, Map<String, String> quotationMap) {
        // Stored first because validate() and isAr() read these fields, not the parameters.
        this.bizSystem = bizSystem;
        this.orgId = orgId;
        this.isPeroid = isPeroid;
        this.periodId = adjExchperiodId;
        // 业务互斥
        Set<Long> keySet = new HashSet<>(1);
        try {
            // The key adds orgId to the hash of a fixed string for each side, so AR and AP runs
            // for the same organization use different keys, while two runs for the same
            // organization and side share one key.
            long mutexKey = isAr() ? "arAdjustexch".hashCode() : "apAdjustexch".hashCode();
            mutexKey += orgId;
            keySet.add(mutexKey);
            // From here on, any exception, including one from taking the lock, is caught below and
            // returned as a failed result with its message. The finally block releases the key set
            // in every case.
            MutexLockHelper.requireMutex("ap_adjexchbill", keySet, "tbladjustexch",
                ResManager.loadKDString("当前组织正在执行该操作，请稍后重试。", "AdjustExchangeService_0", "fi-arapcommon"));
            AdjustExchangeResult result = new AdjustExchangeResult();
            // 校验期间是否维护了初始化，是否有有效的凭证没有删除
            String errorMsg = this.validate();
            // A validation failure returns before anything is deleted or built, so the period's
            // existing adjustment bills stay untouched.
            if (errorMsg != null) {
                result.setSuccess(false);
                result.setErrorMsg(errorMsg);
                return result;
            }
            // Built only after validation passes; getBillHandlers() reads context.isIncludeCas(),
            // so this must come first.
            context = new AdjustExchangeContext(bizSystem, orgId, isPeroid, adjExchperiodId, rateMap, quotationMap);
            // 获取处理器
            List<BillHandler> billHandlers = this.getBillHandlers();
            // The period's bills are deleted before any new ones are built, so a rerun replaces
            // the period's adjustment bills instead of adding to them.
            if (!billHandlers.isEmpty()) {
                // 删除本期调汇单
                deleteDatas(bizSystem, orgId, context.getPeriodId());
                //获取单据，组装数据
                for (BillHandler billHandler : billHandlers) {
                    // The shared context is assigned before any handler method runs in
                    // adjustExchangeByBill.
                    billHandler.context = this.context;
                    BigDecimal gainloss = adjustExchangeByBill(billHandler);
                    // Totals accumulate across handlers; for example, handlers returning 10.00 and
                    // -3.50 leave a total of 6.50.
                    result.setTotalgainloss(result.getTotalgainloss().add(gainloss));
                }
            }
            result.setPeriodId(context.getPeriodId());
            return result;
        } catch (Exception e) {
            AdjustExchangeResult result = new AdjustExchangeResult();
            result.setSuccess(false);
            result.setErrorMsg(e.getMessage());
            return result;
        } finally {
            // Runs on success, on validation failure and on exception alike.
            logger.info("--------实体名：ap_adjexchbill，释放互斥锁--------");
            MutexLockHelper.batchRelease("ap_adjexchbill", keySet, "tbladjustexch");
        }

    }

    /**
     * Runs one handler in a fixed order: field mappings first, then ids, in-process bills and
     * previous adjustment entries. The same in-process map and previous-entry map are passed to
     * every page. batchAdjustExchange removes each previous entry once it is matched or written
     * off, so whatever is left when the last page runs is written off as closed. The return value
     * is the sum of the page results.
     */
    public BigDecimal adjustExchangeByBill(BillHandler billHandler) {

        // 获取单据字段映射关系，ID映射关系
        billHandler.initBillFieldMappingVOMap();

        // 获取分页数据；
        List<CommonBillVO> billIds = billHandler.getBillIds();
        // Loaded once for all pages; correctAllBillVO applies each in-process bill only to the
        // page whose data holds the same key.
        Map<Object, CalculateVO> processBillData = billHandler.getProcessBills();
        // Looked up both by the key of the current bill data and by the entry ids listed in the
        // handler's mapping map.
        Map<Object, AdjExchBillEntryVO> lastAdjExchBillData = billHandler.getLastAdjExchBills(billHandler.getEntityKey());
        BigDecimal gainLoss = BigDecimal.ZERO;
        //无单据ID的汇兑处理（直接处理）
        if (billIds.isEmpty()) {
            // With no ids, the loop below never runs, so this single call with an empty page and
            // lastTime=true is what writes off every previous entry.
            gainLoss = gainLoss.add(this.batchAdjustExchange(billHandler.getMappingMap(), new HashMap<>(8), processBillData, lastAdjExchBillData, true));
        }
        // Bills are processed in pages of context.getBillCount() ids; for example 250 ids with a
        // count of 100 give pages 0-99, 100-199 and 200-249, and only the page where i + count
        // reaches or exceeds the size is flagged as the last one.
        for (int i = 0; i < billIds.size(); i += context.getBillCount()) {
            // 是否最后一次，除了最后一次，都不能处理；
            boolean lastTime = i + context.getBillCount() >= billIds.size();
            // context.getBillCount() must be positive; at zero, i would never advance. The slice
            // is a view of billIds covering one page.
            List<CommonBillVO> subBillIds = billIds.subList(i, lastTime ? billIds.size() : i + context.getBillCount());
            // 获取单据数据
            Map<Object, CalculateVO> BillData = billHandler.getBills(subBillIds);
            // 按单据 + 客户 + 基础资料 汇总
            gainLoss = gainLoss.add(this.batchAdjustExchange(billHandler.getMappingMap(), BillData, processBillData, lastAdjExchBillData, lastTime));
        }
        // Zero when there are no ids and nothing to write off.
        return gainLoss;
    }

    /**
     * Returns a localized message for the first failed check, or null when all pass. The voucher
     * check uses the initialization's current period, not the period passed to adjustExchange.
     */
    private String validate() {
        // 期间是否有有效维护的有效的初始化信息
        InitHelper init = new InitHelper(orgId, "AR".equals(bizSystem) ? "ar_init" : "ap_init");
        // Only the exact value "AR" selects the receivable initialization; any other bizSystem is
        // checked against the payable one.
        if (init.getInitId() == null) {
            return ResManager.loadKDString("请先对组织进行初始化设置。", "AdjustExchangeService_1", "fi-arapcommon");
        }
        if (init.getCurperiodId() == null) {
            return ResManager.loadKDString("请维护当前组织的期间。", "AdjustExchangeService_2", "fi-arapcommon");
        }
        // 是否有有效的凭证没有删除
        // 期间，组织，业务系统，凭证存在
        QFilter exitFilter = new QFilter("period.id", "=", init.getCurperiodId());
        exitFilter.and(new QFilter("org.id", "=", orgId));
        exitFilter.and(new QFilter("bizsystem", "=", bizSystem));
        QFilter isVoucherFilter = new QFilter("isvoucher", "=", Boolean.TRUE);
        // The entity queried depends on the side; a match on period, organization, business system
        // and isvoucher=true blocks the whole run.
        boolean isVoucher = QueryServiceHelper.exists(this.isAr() ? "ar_adjustexchbill" : "ap_adjexchbill", new QFilter[] {exitFilter,isVoucherFilter});
        if (isVoucher) {
            return ResManager.loadKDString("本期存在已生成凭证的调汇单，请删除凭证后重试。", "AdjustExchangeService_3", "fi-arapcommon");
        }
        return null;
    }

    /**
     * 调汇处理
     *
     * @param mappingMap         上次调汇单与本次调汇单映射关系
     * @param BillData           参与调汇单据集合
     * @param processBillData    流程单据集合
     * @param lastAdjExchBillData 上次调汇后单据集合
     * @param lastTime           是否最后一次处理
     */
    protected BigDecimal batchAdjustExchange(Map<String, List<Long>> mappingMap, Map<Object, CalculateVO> BillData, Map<Object, CalculateVO> processBillData, Map<Object, AdjExchBillEntryVO> lastAdjExchBillData, boolean lastTime) {

        // 矫正流程中单据
        this.correctAllBillVO(BillData, processBillData);
        // 本次调汇结果；
        Map<Object, AdjExchBillVO> adjExchBillVOMap = new HashMap<>(BillData.size());
        // 按单据 + 客户 + 基础资料 汇总
        for (Map.Entry<Object, CalculateVO> allBillVOEntry : BillData.entrySet()) {
            // This key links the page's bill data to the previous adjustment entries and to the
            // in-process bills corrected just above.
            Object key = allBillVOEntry.getKey();
            CalculateVO billVO = allBillVOEntry.getValue();
            // Each CalculateVO starts as a one-entry bill; mergeAdjExchBillVOMap later folds
            // entries with the same source bill id into one bill.
            AdjExchBillVO adjExchBillVO = buildAdjExchBillVO(billVO);
            AdjExchBillEntryVO adjExchBillEntryVO = this.buildAdjExchBillEntryVO(billVO);

            AdjExchBillEntryVO lastAdjExchBillVO = lastAdjExchBillData.get(key);
            // 上次最终本位币金额
            if (lastAdjExchBillVO != null) {
                // The previous entry's current gain/loss becomes this entry's last gain/loss. It
                // is removed from the shared map, across pages too, so the final write-off does
                // not close it a second time.
                adjExchBillEntryVO.setLastGainLoss(lastAdjExchBillVO.getCurGainLoss());
                //清理无用数据
                lastAdjExchBillData.remove(key);
            }

            // 计算汇兑损益、本次汇兑损益金额
            adjExchBillEntryVO.calculateGainloss();
            this.sumAdjExchEntry(adjExchBillVO, adjExchBillEntryVO);
            // At this point the new bill holds exactly one entry, which is the only one the merge
            // reads when the source bill id is already in the map.
            adjExchBillVO.getEntries().add(adjExchBillEntryVO);
            this.mergeAdjExchBillVOMap(adjExchBillVOMap, adjExchBillVO);
        }
        // Previous entries tied to this page's source bills through mappingMap are closed now, not
        // left for the last page.
        handleUnexpectEntry(adjExchBillVOMap, mappingMap, lastAdjExchBillData);

        // 最后一次调汇，把所有流程中单据进行核销
        if (lastTime) {
            // On the last page, every previous entry still unmatched gets a write-off entry, and
            // the mapping map passed in is emptied.
            this.writeOffLastGainLossBill(adjExchBillVOMap, lastAdjExchBillData);
            mappingMap.clear();
        }
        List<AdjExchBillVO> gainLossVOs = new ArrayList(adjExchBillVOMap.values());
        // When there is nothing to save, the page contributes zero and no transaction is opened.
        List<DynamicObject> gainLossBills = AdjustExchHelper.gainLossVO2Dyn(gainLossVOs);
        // 保存调汇单
        if (EmptyUtils.isEmpty(gainLossBills)) {
            return BigDecimal.ZERO;
        }
        // 保存汇兑损益
        saveAdjExchBill(gainLossBills);
        // Sums bill-level gain/loss, which includes any write-off entries merged into these bills.
        return countGainloss(gainLossVOs);
    }

    /**
     * 保存调汇单
     * @param gainLossBills 调汇单据
     */
    private void saveAdjExchBill(List<DynamicObject> gainLossBills) {
        //事务开启
        try (TXHandle tx = TX.requiresNew("AdjustExch")) {
            // Save, audit and journal push share one new transaction; a failure in any of them
            // rolls back all three for this batch.
            try {
                DynamicObject[] gainLossBillArr = gainLossBills.toArray(new DynamicObject[0]);
                Object[] saveResultArr = SaveServiceHelper.save(gainLossBillArr);
                Object[] pkArr = new Object[saveResultArr.length];
                for(int i = 0;i< saveResultArr.length;i++){
                    // Primary keys of the saved objects are what the audit operation below runs
                    // on.
                    pkArr[i] = ((DynamicObject)saveResultArr[i]).getPkValue();
                }
                // The audit runs with these operation variables set; the names are passed as they
                // stand.
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                option.setVariableValue("WF", "false");
                option.setVariableValue("mutex_writeback", "false");
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_adjexchbill", pkArr,
                        option);
                // assertResult is called only on a failed audit; anything it throws reaches the
                // catch below and rolls back the save.
                if(!auditResult.isSuccess()){
                    OperationHelper.assertResult(auditResult);
                }

                //推送日志
                pushJournal(gainLossBillArr);
            } catch (Exception e) {
                // Rollback is marked before rethrowing. The wrapped exception reaches
                // adjustExchange, which returns its message as a failed result.
                tx.markRollback();
                throw new KDException(e,
                        new ErrorCode("AdjustExchangeService", String.format(ResManager.loadKDString("调汇单保存失败%s。", "AdjustExchangeService_4", "fi-arapcommon"), e.getMessage())));
            }
        }
    }

    /**
     * Adds each bill's gain/loss; an empty list gives 0, and 12.30 plus -4.30 gives 8.00.
     */
    private BigDecimal countGainloss(List<AdjExchBillVO> gainLossVOs) {
        BigDecimal result = new BigDecimal(0);
        for (AdjExchBillVO gainLossData : gainLossVOs) {
            result = result.add(gainLossData.getGainLoss());
        }
        return result;
    }

    /**
     * 推送日志
     * @param gainLossBillArr 调汇单据数组
     */
    protected void pushJournal(DynamicObject[] gainLossBillArr) {
        // Protected so a subclass can change how saved bills are journaled; it runs inside the
        // save transaction.
        JournalService journalService = new JournalService();
        journalService.pushAndSaveJournals(gainLossBillArr);
    }

    /**
     * 组装调汇分录最小调汇单元，单一币别
     *
     * @param billVO 汇率单元
     * @return 调汇分录
     */
    private AdjExchBillEntryVO buildAdjExchBillEntryVO(CalculateVO billVO) {
        // Copies the source entry's ids and balances. The current local balance is then revalued
        // with the current rate and rounded half-up to context precision.
        AdjExchBillEntryVO adjExchBillEntryVO = new AdjExchBillEntryVO();
        adjExchBillEntryVO.setSrcEntryId(billVO.getBillEntryId());
        adjExchBillEntryVO.setSrcBillId(billVO.getBillId());
        adjExchBillEntryVO.setExpenseItemId(billVO.getExpenseItemId());
        adjExchBillEntryVO.setProjectId(billVO.getProjectId());
        adjExchBillEntryVO.setMaterialId(billVO.getMaterialId());
        adjExchBillEntryVO.setBalance(billVO.getBalance());
        adjExchBillEntryVO.setLocalBalance(billVO.getLocalBalance());
        // Quotation "0" multiplies, and any other value divides. With balance 100, rate 7.1234 and
        // precision 2, the first gives 712.34 and the second gives 14.04. A zero rate in the
        // divide branch throws ArithmeticException, which ends as a failed result.
        if ("0".equals(billVO.getQuotation())) {
            adjExchBillEntryVO.setCurLocalBalance(billVO.getBalance().multiply(billVO.getCurExchangeRate()).setScale(context.getPrecision(), BigDecimal.ROUND_HALF_UP));
        } else {
            adjExchBillEntryVO.setCurLocalBalance(billVO.getBalance().divide((billVO.getCurExchangeRate()), context.getPrecision(), BigDecimal.ROUND_HALF_UP));
        }
        adjExchBillEntryVO.setEntryMap(billVO.getEntryMap());
        return adjExchBillEntryVO;
    }

    /**
     * 组织调汇单核心字段
     *
     * @param billVO 汇率单元
     * @return 调汇单数据
     */
    private AdjExchBillVO buildAdjExchBillVO(CalculateVO billVO) {
        // Header fields come from the context; source fields come from the bill. Balance totals
        // are filled in later by sumAdjExchEntry, one entry at a time.
        AdjExchBillVO adjExchBillVO = new AdjExchBillVO();
        adjExchBillVO.setBizSystem(context.getBizSystem());
        adjExchBillVO.setBizDate(context.getEndDate());
        adjExchBillVO.setOrgId(context.getOrgId());
        adjExchBillVO.setPeriodId(context.getPeriodId());
        adjExchBillVO.setBaseCurrencyId(context.getStandardCurrencyId());
        adjExchBillVO.setIncludeEntry(Boolean.TRUE);
        adjExchBillVO.setSourceBillType(billVO.getBillType());
        adjExchBillVO.setSourceBillDate(billVO.getBizDate());
        // The source id is stored as a string because it is the key mergeAdjExchBillVOMap groups
        // bills by.
        adjExchBillVO.setSourceBillId(String.valueOf(billVO.getBillId()));
        adjExchBillVO.setBillNo(billVO.getBillNo());
        adjExchBillVO.setAsstactType(billVO.getAsstactType());
        adjExchBillVO.setAsstactId(billVO.getAsstactId());
        adjExchBillVO.setExrateTableId(billVO.getExrateTableId());
        adjExchBillVO.setCurrencyId(billVO.getCurrencyId());
        adjExchBillVO.setDepartmentId(billVO.getDepartmentId());
        adjExchBillVO.setRemark(billVO.getRemark());
        // 本次调汇汇率；
        adjExchBillVO.setExchangeRate(billVO.getCurExchangeRate());
        adjExchBillVO.setLastExchangeRate(billVO.getExchangeRate());
        adjExchBillVO.setQuotation(billVO.getQuotation());
        adjExchBillVO.setSrcBillQuotation(billVO.getSrcBillQuotation());
        adjExchBillVO.setBillMap(billVO.getBillMap());
        return adjExchBillVO;
    }

    /**
     * 流程中单据需要核销操作
     *
     * @param lastAdjExchBillEntryVO 上次调汇单据分录 单一币别
     */
    protected AdjExchBillVO writeOffGainLossBill(AdjExchBillEntryVO lastAdjExchBillEntryVO) {
        // Builds a one-entry bill that closes a previous adjustment entry with no current balance.
        // Header fields are copied from the previous entry, and the current rate is looked up
        // afresh.
        AdjExchBillVO adjExchBillVO = new AdjExchBillVO();
        adjExchBillVO.setBizSystem(context.getBizSystem());
        adjExchBillVO.setBizDate(context.getEndDate());
        adjExchBillVO.setOrgId(context.getOrgId());
        adjExchBillVO.setPeriodId(context.getPeriodId());
        adjExchBillVO.setBaseCurrencyId(context.getStandardCurrencyId());
        adjExchBillVO.setIncludeEntry(lastAdjExchBillEntryVO.getIncludeEntry());
        adjExchBillVO.setSourceBillType(lastAdjExchBillEntryVO.getSourceBillType());
        adjExchBillVO.setSourceBillId(String.valueOf(lastAdjExchBillEntryVO.getSrcBillId()));
        adjExchBillVO.setBillNo(lastAdjExchBillEntryVO.getBillNo());
        adjExchBillVO.setAsstactType(lastAdjExchBillEntryVO.getAsstactType());
        adjExchBillVO.setAsstactId(lastAdjExchBillEntryVO.getAsstactId());
        adjExchBillVO.setSourceBillDate(lastAdjExchBillEntryVO.getSourceBillDate());
        adjExchBillVO.setExrateTableId(lastAdjExchBillEntryVO.getExrateTableId());
        adjExchBillVO.setCurrencyId(lastAdjExchBillEntryVO.getCurrencyId());
        adjExchBillVO.setDepartmentId(lastAdjExchBillEntryVO.getDepartmentId());
        adjExchBillVO.setRemark(lastAdjExchBillEntryVO.getRemark());
        adjExchBillVO.setQuotation(lastAdjExchBillEntryVO.getQuotation());
        adjExchBillVO.setSrcBillQuotation(lastAdjExchBillEntryVO.getSrcBillQuotation());
        // Uses the per-currency cache in getCurExchangeRate, which throws when no rate can be
        // found for the currency.
        adjExchBillVO.setExchangeRate(getCurExchangeRate(adjExchBillVO.getBillNo(), lastAdjExchBillEntryVO.getExrateTableId(), lastAdjExchBillEntryVO.getCurrencyId(), lastAdjExchBillEntryVO.getQuotation()));
        adjExchBillVO.setLastExchangeRate(lastAdjExchBillEntryVO.getLastExchangeRate());
        adjExchBillVO.setBillMap(lastAdjExchBillEntryVO.getBillMap());
        AdjExchBillEntryVO adjExchBillEntryVO = new AdjExchBillEntryVO();
        // 流程中单据上次调汇本位币金额
        adjExchBillEntryVO.setLastGainLoss(lastAdjExchBillEntryVO.getCurGainLoss());
        adjExchBillEntryVO.setSrcEntryId(lastAdjExchBillEntryVO.getSrcEntryId());
        adjExchBillEntryVO.setSrcBillId(lastAdjExchBillEntryVO.getSrcBillId());
        adjExchBillEntryVO.setExpenseItemId(lastAdjExchBillEntryVO.getExpenseItemId());
        adjExchBillEntryVO.setProjectId(lastAdjExchBillEntryVO.getProjectId());
        adjExchBillEntryVO.setMaterialId(lastAdjExchBillEntryVO.getMaterialId());
        adjExchBillEntryVO.setBalance(BigDecimal.ZERO);
        adjExchBillEntryVO.setLocalBalance(BigDecimal.ZERO);
        adjExchBillEntryVO.setCurLocalBalance(BigDecimal.ZERO);
        adjExchBillEntryVO.setEntryMap(lastAdjExchBillEntryVO.getEntryMap());
        // 设置汇兑损益，本次汇兑本位币损益
        adjExchBillEntryVO.calculateGainloss();
        this.sumAdjExchEntry(adjExchBillVO, adjExchBillEntryVO);
        // 创建核销 汇兑损益
        adjExchBillVO.getEntries().add(adjExchBillEntryVO);
        return adjExchBillVO;
    }

    /**
     * 处理未被处理的调汇分录
     *
     * @param adjExchBillVOMap   已处理数据
     * @param mappingMap         单据映射关系
     * @param lastAdjExchBillData 上次调汇后单据
     */
    private void handleUnexpectEntry(Map<Object, AdjExchBillVO> adjExchBillVOMap, Map<String, List<Long>> mappingMap, Map<Object, AdjExchBillEntryVO> lastAdjExchBillData) {
        // For each bill built from this page, previous entries that mappingMap lists under its
        // source bill id are turned into write-off entries and merged by their own source bill id.
        for (Map.Entry<Object, AdjExchBillVO> adjExchBillVOEntry : adjExchBillVOMap.entrySet()) {
            AdjExchBillVO adjExchBillVO = adjExchBillVOEntry.getValue();
            String sourceBillId = adjExchBillVO.getSourceBillId();
            // Keys are source bill ids as strings; values are entry ids used as keys into
            // lastAdjExchBillData.
            List<Long> entryIds = mappingMap.get(sourceBillId);
            if (EmptyUtils.isNotEmpty(entryIds)) {
                for (Long entryId : entryIds) {
                    AdjExchBillEntryVO adjExchBillEntryVO = lastAdjExchBillData.get(entryId);
                    if (EmptyUtils.isNotEmpty(adjExchBillEntryVO)) {
                        AdjExchBillVO billVO = writeOffGainLossBill(adjExchBillEntryVO);
                        mergeAdjExchBillVOMap(adjExchBillVOMap, billVO);
                        // Removing the entry keeps the last-page write-off from closing it again.
                        lastAdjExchBillData.remove(entryId);
                    }
                }
            }
        }
    }

    /**
     * 核销上次流程中汇兑损益
     *
     * @param adjExchBillVOMap   调后单据
     * @param lastGainLossVOMap 上次流程$参与调汇单据分录
     * @return 调汇后单据
     */
    protected Map<Object, AdjExchBillVO> writeOffLastGainLossBill(Map<Object, AdjExchBillVO> adjExchBillVOMap, Map<Object, AdjExchBillEntryVO> lastGainLossVOMap) {
        // Every entry left in the map becomes a write-off bill; entries with the same source bill
        // id end up as entries of one bill. The same map instance is returned.
        for (Map.Entry<Object, AdjExchBillEntryVO> exchBillVOEntry : lastGainLossVOMap.entrySet()) {
            AdjExchBillEntryVO lastAdjExchBillEntryVO = exchBillVOEntry.getValue();
            mergeAdjExchBillVOMap(adjExchBillVOMap, writeOffGainLossBill(lastAdjExchBillEntryVO));
        }
        return adjExchBillVOMap;
    }

    /**
     * 删除组织、业务系统、期间下的调汇单
     *
     * @param bizSystem 系统
     * @param orgId     组织
     * @param periodId     期间
     */
    private void deleteDatas(String bizSystem, long orgId, Long periodId) {
        // Selects adjustment bills by organization, business system and period on the payable
        // adjustment entity; only ids are loaded.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bizFilter = new QFilter("bizsystem", "=", bizSystem);
        QFilter dateFilter = new QFilter("period", "=", periodId);
        DynamicObject[] adjExchBill = BusinessDataServiceHelper.load("ap_adjexchbill", "id", new QFilter[]{orgFilter, bizFilter, dateFilter});
        if (EmptyUtils.isNotEmpty(adjExchBill)) {
            Long[] adjExchBillIds = Arrays.stream(adjExchBill).map(bill -> bill.getLong("id")).toArray(Long[]::new);
            JournalService journalService = new JournalService();
            // Journals are deleted before the bills themselves; the journal entity name depends on
            // the side.
            journalService.deleteJournals(this.isAr() ? "ar_adjustexchbill" : "ap_adjexchbill", adjExchBillIds);
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "ap_adjexchbill", adjExchBillIds, option);
            logger.info("----- 删除调汇单：组织：%s，期间：%s，业务：%s ------ ", orgId, periodId, bizSystem);
            if (!deleteResult.isSuccess()) {
                logger.info("------adjexchbill:operationResult.Message------" + deleteResult.getMessage());
                // The failure message is logged before assertResult is called on the failed
                // result.
                OperationHelper.assertResult(deleteResult);
            }
        }
    }

    /**
     * 矫正allBillVOMap单据 by ： 流程中单据；
     *
     * @param allBillVOMap     allBillVOMap 合同对方单据每个币别维度的金额
     * @param processBillVOMap processBillVOMap 以流程中汇兑损益分录为维度的金额
     */
    protected void correctAllBillVO(Map<Object, CalculateVO> allBillVOMap, Map<Object, CalculateVO> processBillVOMap) {
        // Mutates the page's CalculateVOs in place. In-process bills whose key is not in the page
        // are ignored, and the in-process map itself is left unchanged.
        for (Map.Entry<Object, CalculateVO> processBillVOEntry : processBillVOMap.entrySet()) {
            CalculateVO processBillVO = processBillVOEntry.getValue();
            Object processBillVOEntryKey = processBillVOEntry.getKey();
            CalculateVO billVO = allBillVOMap.get(processBillVOEntryKey);
            if (billVO != null) {
                // 结算类流程单据加回，其余流程单据扣减
                if (processBillVO.getBillType().contains("settle")) {
                    billVO.setBalance(billVO.getBalance().add(processBillVO.getBalance()));
                    billVO.setLocalBalance(billVO.getLocalBalance().add(processBillVO.getLocalBalance()));
                } else {
                    billVO.setBalance(billVO.getBalance().subtract(processBillVO.getBalance()));
                    billVO.setLocalBalance(billVO.getLocalBalance().subtract(processBillVO.getLocalBalance()));
                }
                // For these two types, the local balance is recomputed from the corrected balance
                // at the bill's own rate, replacing the adjusted value above. For example, balance
                // 500 at rate 6.5 with source quotation "0" gives 3250.00.
                if ("ap_paidbill".equals(billVO.getBillType()) || "ar_receivedbill".equals(billVO.getBillType())) {
                    if ("0".equals(billVO.getSrcBillQuotation())) {
                        billVO.setLocalBalance(billVO.getBalance().multiply(billVO.getExchangeRate()).setScale(context.getPrecision(), BigDecimal.ROUND_HALF_UP));
                    } else {
                        billVO.setLocalBalance(billVO.getBalance().divide(billVO.getExchangeRate(), context.getPrecision(), BigDecimal.ROUND_HALF_UP));
                    }
                }
            }
        }
    }

    /**
     * 累加分录行数据到单据
     *
     * @param billVO  单据VO
     * @param entryVO 分录VO
     */
    private void sumAdjExchEntry(AdjExchBillVO billVO, AdjExchBillEntryVO entryVO) {
        // Adds all six amounts of the entry to the bill totals; it runs once per entry added to a
        // bill.
        billVO.setBalance(billVO.getBalance().add(entryVO.getBalance()));
        billVO.setLocalBalance(billVO.getLocalBalance().add(entryVO.getLocalBalance()));
        billVO.setCurLocalBalance(billVO.getCurLocalBalance().add(entryVO.getCurLocalBalance()));
        billVO.setGainLoss(billVO.getGainLoss().add(entryVO.getGainLoss()));
        billVO.setCurGainLoss(billVO.getCurGainLoss().add(entryVO.getCurGainLoss()));
        billVO.setLastGainLoss(billVO.getLastGainLoss().add(entryVO.getLastGainLoss()));
    }

    /**
     * 每组对方  合成 合并为 一个单据的多个分录行
     *
     * @param adjExchBillVOMap 本次调汇结果
     * @param gainLossVO       每组对方单据 的汇兑损益
     */
    private void mergeAdjExchBillVOMap(Map<Object, AdjExchBillVO> adjExchBillVOMap, AdjExchBillVO gainLossVO) {
        // Groups by source bill id. For example, two entries of bill "1001" end up as one bill
        // with both entries and summed totals.
        AdjExchBillVO adjExchBillVO = adjExchBillVOMap.get(gainLossVO.getSourceBillId());
        if (adjExchBillVO != null) {
            // Only the first entry is moved, because every VO passed here carries a single entry.
            AdjExchBillEntryVO adjExchBillEntryVO = gainLossVO.getEntries().get(0);
            adjExchBillVO.getEntries().add(adjExchBillEntryVO);
            this.sumAdjExchEntry(adjExchBillVO, adjExchBillEntryVO);
        } else {
            adjExchBillVOMap.put(gainLossVO.getSourceBillId(), gainLossVO);
        }
    }

    /**
     * 根据币别取汇率
     *
     * @param currencyId     币别
     * @return 汇率
     */
    protected BigDecimal getCurExchangeRate(String billNo, Long exratetableId, Long currencyId, String quotation) {
        // The cache key is the currency id alone, so within one run the first rate found for a
        // currency is reused, whatever rate table or quotation later calls pass.
        StringBuilder exchangeRateMapKey = new StringBuilder();
        exchangeRateMapKey.append(currencyId);

        BigDecimal exchangeRate = context.getExchangeRateMap().get(exchangeRateMapKey.toString());
        if (exchangeRate != null) {
            return exchangeRate;
        }
        exchangeRate = BaseDataHelper.getExchangeRate(exratetableId, currencyId, context.getStandardCurrencyId(), quotation,
                context.getEndDate());
        // A missing rate aborts the whole run; the message shows the bill number of the entry
        // being written off.
        if (exchangeRate == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("存在没有维护汇率的币种：%s。", "AdjustExchangeService_5", "fi-arapcommon"), billNo));
        }
        context.getExchangeRateMap().put(exchangeRateMapKey.toString(), exchangeRate);
        return exchangeRate;
    }

    /** 判断是否是应收 */
    private boolean isAr() {
        // Only the exact string "AR" counts as receivable; any other value, null included, is
        // treated as payable.
        return "AR".equals(bizSystem);
    }

    /** 获取单据处理器. */
    private List<BillHandler> getBillHandlers() {
        // Order fixes the processing order. Financial and business bills come first, then the two
        // settlement-side handlers when the context includes them, then extension handlers for the
        // side.
        List<BillHandler> billHandlers = new ArrayList<>(8);
        boolean isAr = this.isAr();
        AdjExchBillHandlerFactory adjExchBillHandlerFactory = new AdjExchBillHandlerFactory();
        if (isAr) {
            billHandlers.add(adjExchBillHandlerFactory.getHandler("ar_finarbill"));
            billHandlers.add(adjExchBillHandlerFactory.getHandler("ar_busbill"));
            if (context.isIncludeCas()) {
                billHandlers.add(adjExchBillHandlerFactory.getHandler("ar_receivedbill"));
                billHandlers.add(adjExchBillHandlerFactory.getHandler("cas_recbill"));
            }
        } else {
            billHandlers.add(adjExchBillHandlerFactory.getHandler("ap_finapbill"));
            billHandlers.add(adjExchBillHandlerFactory.getHandler("ap_busbill"));
            if (context.isIncludeCas()) {
                billHandlers.add(adjExchBillHandlerFactory.getHandler("ap_paidbill"));
                billHandlers.add(adjExchBillHandlerFactory.getHandler("cas_paybill"));
            }
        }
        billHandlers.addAll(AdjExchBillHandlerFactory.getExtBillHandler(AdjustExchHelper.getExtBillEntity(isAr)));
        return billHandlers;
    }

}
