/*
 * Saves generated AR or AP settle records and audits some of them, and routes main bills to the
 * settle-record builders. It also computes exchange gain or loss (swap PL) on settle records,
 * locks and releases the bills under settlement, and looks up settle numbers and list-view
 * parameters. A typical flow is settle or diffCurrencySettle, then converVO2Dyn, then
 * saveSettleRecord, which gives the whole batch one code-rule number and then audits the records
 * the org parameter filter keeps. Locks taken by settleAddMutexCtrl are stored in the
 * thread-scoped SettleLockCtrlContext and freed by settleReleaseMutexCtrl. The InTX variants
 * register that release to run when the current transaction ends.
 */
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.concurrency.IBillConcurrencyCtrlStrategy;
import kd.fi.arapcommon.service.concurrency.SettleLockCtrlContext;
import kd.fi.arapcommon.service.settle.SettleRecordManager;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.settle.convert.SettleRecordConverter;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * All members are static; the only state shared between calls is the logger and the lock
 * strategies kept in SettleLockCtrlContext.
 */
public class CommonSettleServiceHelper {

    private static final Log logger = LogFactory.getLog(CommonSettleServiceHelper.class);

    /**
     *用于保存算法生成的结算记录
     *@param results 结算记录动态对象
     * @param isAr 是否应收
     *@return java.util.List<java.lang.Object> 保存成功单据内码
     */
    public static List<Object> saveSettleRecord(DynamicObject[] results, boolean isAr) {
        // The org, the settle number, the init record and the settle relation are all taken from
        // the first record, so callers pass a non-empty array whose records belong to one org.
        DynamicObject org = results[0].getDynamicObject("org");

        String settleRecordEntity = isAr ? "ar_settlerecord" : "ap_settlerecord";

        // 结算编号
        String settleSeq = CodeRuleServiceHelper.getNumber(settleRecordEntity, results[0],
                org.getPkValue().toString());
        // An empty number means no code rule is enabled for the entity, so the batch is stopped
        // before anything is written.
        if (ObjectUtils.isEmpty(settleSeq)) {
            throw new KDBizException(ResManager.loadKDString("结算记录没有启用的编码规则。", "SettleServiceHelper_0", "fi-ap-mservice", new Object[0]));
        }

        String initEntity = isAr ? "ar_init" : "ap_init";
        // The org's init record supplies the standard currency, which is copied into basecurrency
        // on each record.
        DynamicObject init = BusinessDataServiceHelper.loadSingle(initEntity, "id,standardcurrency,settleseq",
                new QFilter[] {new QFilter("org", "=", org.getPkValue())});
        // settleseq is stored as an Integer, so a code rule producing a non-numeric number makes
        // Integer.valueOf throw, and errorMsg turns that into a business error before the save.
        try {
            for (DynamicObject result : results) {
                result.set("settleseq", Integer.valueOf(settleSeq));
                result.set("basecurrency", init.getDynamicObject("standardcurrency"));
            }
        } catch (NumberFormatException e) {
            errorMsg();
        }

        OperateOption option = OperateOption.create();
        // The save runs with the option variable mutex_writeback set to "false"; the option is
        // read by the save operation, not by this method.
        option.setVariableValue("mutex_writeback", "false");
        OperationResult saveResult =
                OperationServiceHelper.executeOperate("save", settleRecordEntity, results, option);
        // The result is checked before the parameter lookup and the audit, which only work on the
        // ids the save reports as successful.
        OperationHelper.assertResult(saveResult);

        // The org-level boolean parameter, ar_016 or ap_016 to match isAr, becomes isSubmitSettle
        // for the filter below.
        boolean isSubmitSettle = isAr
                ? SystemParameterHelper.getARBooleanParam(org.getLong("id"), "ar_016")
                : SystemParameterHelper.getAPBooleanParam(org.getLong("id"), "ap_016");

        // 获取保存成功的结算记录，按系统参数过滤掉主单据已审核的结算记录，其余结算记录直接审核
        String settleRelation = results[0].getString("settlerelation");
        List<DynamicObject> resultList = filterSubmitSettleRecord(saveResult.getSuccessPkIds(), isAr, isSubmitSettle, settleRelation);

        // When the filter removes every record, the audit is skipped; the returned ids still list
        // all saved records, whether audited or not.
        if (resultList.size() > 0) {
            SettleRecordOpHelper.auditSettleRecord(resultList, settleRecordEntity);
        }
        return saveResult.getSuccessPkIds();
    }

    /**
     * Always throws, so the numbering loop in saveSettleRecord stops at the first failure and
     * nothing is saved.
     */
    private static void errorMsg() {
        throw new KDBizException(
                ResManager.loadKDString("结算记录编码规则已被修改，无法结算。", "SettleServiceHelper_1", "fi-arapcommon", new Object[0]));
    }


    /**
     * 过滤提交的结算单
     * @param resultIds 保存后的结算单内码集合
     * @param isAr 是否应收
     * @param isSubmitSettle 是否系统参数提交直接结算
     * @param settleRelation 结算关联关系
     * @return 需要审核的结算记录
     */
    private static List<DynamicObject> filterSubmitSettleRecord(List<Object> resultIds, boolean isAr, boolean isSubmitSettle, String settleRelation) {
        String settleRecordEntity = isAr ? "ar_settlerecord" : "ap_settlerecord";
        // The saved records are reloaded by id with only id and mainbillid selected, and these
        // loaded objects are what gets handed to the audit.
        DynamicObject[] results = BusinessDataServiceHelper.load(settleRecordEntity, "id,mainbillid",
                new QFilter[] {new QFilter("id", "in", resultIds)});
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and the
        // iterator removal below would fail on it.
        List<DynamicObject> resultList = new ArrayList<>(Arrays.asList(results));
        // 参数为提交直接结算且为付应付结算或收预收结算时，移除主单据已审核的结算记录
        if (isSubmitSettle && (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)
                || SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation))) {
            // Duplicate main bill ids collapse in the set, so each main bill is queried once.
            Set<Long> billIdSet = new HashSet<>(64);
            for (DynamicObject result : results) {
                Long mainBillId = result.getLong("mainbillid");
                billIdSet.add(mainBillId);
            }
            String mainEntity = isAr ? "ar_finarbill" : "ap_finapbill";
            // Collects the ids of the main bills (ar_finarbill or ap_finapbill) among these whose
            // billstatus is "B".
            List<Object> mainIds = QueryServiceHelper.queryPrimaryKeys(mainEntity,
                    new QFilter[] {new QFilter("id", "in", billIdSet.toArray()),
                        new QFilter("billstatus", "=", "B")},
                    "", -1);
            Iterator<DynamicObject> iterator = resultList.iterator();
            while (iterator.hasNext()) {
                DynamicObject result = iterator.next();
                Long mainBillId = result.getLong("mainbillid");
                // A record is dropped when its main bill id is among the returned ids; for
                // example, records for main bills 1 and 2 with only bill 2 returned leave just the
                // record for bill 1 to be audited.
                if (mainIds.contains(mainBillId)) {
                    iterator.remove();
                }
            }
        }
        return resultList;
    }


    /**
     * 生成结算记录vo
     *
     * @param mainList 结算业务对象核心单据DO，不包含单据体
     * @param asstList 结算业务对象非核心单据DO，不包含单据体
     * @param scheme 结算方案
     * @return 结算记录
     */
    public static List<SettleRecordVO> settle(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
                                              SettleSchemeVO scheme, String settleType) {
        // Each main bill lands in exactly one of oldList or newList, and both groups are built
        // against the same asstList, scheme and settleType.
        List<SettleRecordVO> resultList = new ArrayList<SettleRecordVO>(mainList.size());
        List<BillSettleVO> oldList = new ArrayList<BillSettleVO>(mainList.size());
        List<BillSettleVO> newList = new ArrayList<BillSettleVO>(mainList.size());
        // The org switch is read from the first main bill only, so mainList is expected to be
        // non-empty and to belong to one org.
        boolean allowNewSettleByOrg = SettleVersionServiceHelper
                .isAllowNewSettleByOrg(mainList.get(0).getOrgId());
        // 新客户使用新结算算法
        boolean newCustomerUseNewSettle = SettleVersionServiceHelper.isNewCustomerUseNewSettle();
        logger.info("CommonSettleServiceHelper.settle newCustomerUseNewSettle:" + newCustomerUseNewSettle);
        for (BillSettleVO billSettleVO : mainList) {
            // With the global switch on, every bill goes to newList. Otherwise a bill whose settle
            // version is neither "0" nor "" goes to newList only if the org allows it, and all
            // others go to oldList. A null version passes both checks and is treated as a set
            // version.
            if (newCustomerUseNewSettle) {
                newList.add(billSettleVO);
                continue;
            } else if (!"0".equals(billSettleVO.getSettleVersion())
                    && !"".equals(billSettleVO.getSettleVersion())) {
                if (allowNewSettleByOrg) {
                    newList.add(billSettleVO);
                } else {
                    oldList.add(billSettleVO);
                }
            } else {
                oldList.add(billSettleVO);
            }
        }
        // Both groups go through the same buildSettleRecord call, made separately per group, and
        // the records from old-version bills come first in the result.
        if (oldList.size() > 0) {
            List<SettleRecordVO> oldSettleRecords =
                    SettleRecordManager.buildSettleRecord(oldList, asstList, scheme, settleType);
            resultList.addAll(oldSettleRecords);
        }
        if (newList.size() > 0) {
            List<SettleRecordVO> newSettleRecords =
                    SettleRecordManager.buildSettleRecord(newList, asstList, scheme, settleType);
            resultList.addAll(newSettleRecords);
        }
        return resultList;
    }


    /**
     * 自身结算生成结算记录VO
     *
     * @param mainList 主单据列表
     * @param asstList 辅单据列表
     * @param scheme 结算方案
     * @param settleType 结算类型
     * @return 结算记录列表
     */
    public static List<SettleRecordVO> settleSelf(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
                                                  SettleSchemeVO scheme, String settleType) {
        // Delegates unchanged to settle, so self settlement uses the same version routing.
        return settle(mainList, asstList, scheme, settleType);
    }

    /**
     * 跨币种结算生成结算记录
     *
     * @param mainList 结算业务对象核心单据DO，不包含单据体
     * @param asstList 结算业务对象非核心单据DO，不包含单据体
     * @param scheme 结算方案
     * @return 结算记录
     */
    public static List<SettleRecordVO> diffCurrencySettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
                                                          SettleSchemeVO scheme, String settleType) {
        // No version routing here: all main bills go to the cross-currency builder in one call.
        return SettleRecordManager.buildDiffCurrencySettleRecord(mainList, asstList, scheme, settleType);
    }

    /**
     * 将结算记录vo转成dyn
     *
     * @param resultList 结算记录
     */
    public static DynamicObject[] converVO2Dyn(List<SettleRecordVO> resultList, boolean isAr) {
        return SettleRecordConverter.convertVO2Dyn(resultList, isAr);
    }


    /**
     * Single-record counterpart of converVO2Dyn in the other direction, delegating to
     * SettleRecordConverter.
     */
    public static SettleRecordVO converDyn2VO(DynamicObject result) {
        return SettleRecordConverter.convertDyn2VO(result);
    }

    /**
     * 计算汇兑损益
     *
     * @param settleRecord 核销记录，已经计算好汇率
     * @param scheme 核销方案
     */
    public static void resolveSwapPL(SettleRecordVO settleRecord, SettleSchemeVO scheme) {

        // 自身结算及收应付、付预收结算为逆向，其余为同向
        boolean sameDirection = true;
        // Same rule as isSameDirection: self settlement, or the ARPAYSETTLE and APRECSETTLE
        // relations, make the settlement reverse; everything else is same direction.
        if (scheme.isSettleSelf()) {
            sameDirection = false;
        } else {
            String settleRelation = settleRecord.getSettleRela();
            if (SettleRelationEnum.ARPAYSETTLE.getValue().equals(settleRelation)
                    || SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation)) {
                sameDirection = false;
            }
        }

        // 主单据汇兑损益
        BigDecimal mainLocalTotalSettleamt = settleRecord.getLocalTotalSettleamt();
        BigDecimal asstTotalLocSettleAmt = BigDecimal.ZERO;// 辅单据总的本位币金额

        List<SettleRecordEntryVO> entrys = settleRecord.getEntrys();
        // Every entry's local settled amount is summed; this sum sets the main gain or loss but
        // not how it is split across entries.
        for (SettleRecordEntryVO entry : entrys) {
            BigDecimal localSettleAmt = entry.getLocalSettleAmt();
            asstTotalLocSettleAmt = asstTotalLocSettleAmt.add(localSettleAmt);// 汇总非核心数据单据本位币核销金额
        }

        BigDecimal mainSwapPL;
        // Example: same direction, main local 1000 and entry local sum 1020 give a main swapPL of
        // 20. Reverse, with main local -1000 and entry sum 1020, gives 1000 - 1020 = -20.
        if (sameDirection) {
            mainSwapPL = asstTotalLocSettleAmt.subtract(mainLocalTotalSettleamt);
        } else {
            mainSwapPL = mainLocalTotalSettleamt.negate().subtract(asstTotalLocSettleAmt);
        }
        settleRecord.setSwapPL(mainSwapPL);

        // 核销方汇兑损益总额，按分录分摊
        BigDecimal asstTotalSwapPL = mainSwapPL.negate();

        BigDecimal remainAsstTotalSwapPL = BigDecimal.ZERO;// 已分摊的汇兑损益
        String mainQuotation = settleRecord.getQuotation();
        BigDecimal mainExchangeRate = settleRecord.getExchangeRate();

        // Base precision defaults to 2 decimals when unset, for the main record here and for each
        // entry below.
        int mainPrecision =
                settleRecord.getBasePrecision() == null ? 2 : settleRecord.getBasePrecision().intValue();
        int entryCount = 0;
        for (SettleRecordEntryVO entry : entrys) {
            entryCount++;
            // The last entry takes the remainder: for example, a total of 20 with earlier rows
            // summing 12.34 leaves 7.66. A single entry therefore gets the whole total, and no
            // rate conversion is done for it.
            if (entryCount == entrys.size()) {
                // 最后一条的汇兑损益 = 整体汇兑损益 - 已分摊的汇兑损益（防止折算造成的金额小数误差）
                entry.setSwapPL(asstTotalSwapPL.subtract(remainAsstTotalSwapPL));
                continue;
            }

            // 公式 = （原币结算金额*主单据汇率）- （原币结算金额*核销汇率）
            BigDecimal asstSettleAmt = entry.getSettleAmt();
            // The entry's original-currency amount is converted at the main rate (main precision)
            // and at its own rate (its own precision). Example: amount 100, main rate 7.10, entry
            // rate 7.00, quotation not "1" gives 710.00 - 700.00 = 10.00.
            BigDecimal asstSettleAmtByMainExchange = getLocamtByQuotation(mainQuotation, asstSettleAmt, mainExchangeRate,
                    mainPrecision);

            BigDecimal asstSettleAmtByAsstExchange = getLocamtByQuotation(entry.getQuotation(), asstSettleAmt,
                    entry.getExchangeRate(), entry.getBasePrecision() == null ? 2 : entry.getBasePrecision().intValue());

            BigDecimal asstSwapPL = asstSettleAmtByMainExchange.subtract(asstSettleAmtByAsstExchange);

            entry.setSwapPL(asstSwapPL);
            // Only non-last entries are accumulated, which gives the remainder the last entry
            // takes.
            remainAsstTotalSwapPL = remainAsstTotalSwapPL.add(asstSwapPL);
        }

    }

    /**
     * 计算跨币种结算记录汇兑损益
     * 主单汇兑损益按同向或逆向由本位币核销金额计算，
     * 核销方汇兑损益按分录本位币核销金额比例分摊，最后一行取差额
     * @param settleRecord 结算记录
     * @param scheme 结算方案
     */
    public static void resolveSwapPLForDiffCurrencySettle(SettleRecordVO settleRecord, SettleSchemeVO scheme) {
        // Differs from resolveSwapPL only in how non-last entries are split: by their share of the
        // local settled total rather than by a rate difference.
        List<SettleRecordEntryVO> entrys = settleRecord.getEntrys();

        // 核销币种本位币总核销金额,非核心侧的本位币核销金额之和
        BigDecimal asstTotalLocalSettleAmt = BigDecimal.ZERO;
        for (SettleRecordEntryVO entry : entrys) {
            BigDecimal localSettleAmt = entry.getLocalSettleAmt();
            // 汇总非核心数据单据本位币核销金额
            asstTotalLocalSettleAmt = asstTotalLocalSettleAmt.add(localSettleAmt);
        }
        // 主单本位币核销总金额
        BigDecimal mainTotalLocalSettleAmt = settleRecord.getLocalTotalSettleamt();

        // 判断同向还是逆向单据
        boolean sameDirection = isSameDirection(settleRecord, scheme);

        // 主 - 总汇兑损益
        BigDecimal mainCurrentTotalSwapPL;
        if (sameDirection) {
            // 汇兑损益[主] = 本位币核销金额[辅] - 本位币核销金额[主]
            mainCurrentTotalSwapPL = asstTotalLocalSettleAmt.subtract(mainTotalLocalSettleAmt);
        } else {
            // 汇兑损益[主] = - 本位币核销金额[主] - 本位币核销金额[辅]
            mainCurrentTotalSwapPL = mainTotalLocalSettleAmt.negate().subtract(asstTotalLocalSettleAmt);
        }
        // 主单汇兑损益总和
        settleRecord.setSwapPL(mainCurrentTotalSwapPL);
        // 核销方汇兑损益总和
        BigDecimal asstCurrentTotalSwapPL = mainCurrentTotalSwapPL.negate();

        // 核销侧明细汇兑损益累计金额
        BigDecimal asstRemainSwapPL = BigDecimal.ZERO;
        // The counter runs from 1 to entrySize so that i == entrySize marks the last entry, which
        // absorbs the rounding.
        int entrySize = entrys.size();
        int i = 1;
        BigDecimal asstCurrnetSwapPL;
        for (i = 1; i <= entrySize; i++) {
            SettleRecordEntryVO entry = entrys.get(i - 1);
            BigDecimal entryLocalSettleAmt = entry.getLocalSettleAmt();
            // Each share is computed to 12 decimals with half-up rounding; when the local total is
            // zero, every share is zero, so earlier rows get 0 and the last row takes the whole
            // total.
            BigDecimal proportionEntry = asstTotalLocalSettleAmt.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    : entryLocalSettleAmt.divide(asstTotalLocalSettleAmt, 12, RoundingMode.HALF_UP);
            if (i == entrySize) {
                // 汇兑损益[最后一行]= 核销方汇兑损益总和 - 已分摊汇兑损益
                entry.setSwapPL(asstCurrentTotalSwapPL.subtract(asstRemainSwapPL));
            } else {
                // 汇兑损益[行]= 核销方汇兑损益总和 * （行本位币金额/总本位币金额）
                asstCurrnetSwapPL = asstCurrentTotalSwapPL.multiply(proportionEntry)
                        .setScale(entry.getBasePrecision().intValue(), RoundingMode.HALF_UP);
                entry.setSwapPL(asstCurrnetSwapPL);
                // 累计行汇兑损益
                asstRemainSwapPL = asstRemainSwapPL.add(asstCurrnetSwapPL);
            }
        }
    }

    /**
     * 计算核销方向
     * @param settleRecord 结算记录
     * @param scheme 结算方案
     * @return 是否同向
     */
    public static boolean isSameDirection(SettleRecordVO settleRecord, SettleSchemeVO scheme) {
        // A null settle relation matches neither reverse value, so it counts as same direction
        // unless the scheme is self settlement.
        boolean sameDirection = true;
        if (scheme.isSettleSelf()) {
            sameDirection = false;
        } else {
            String settleRelation = settleRecord.getSettleRela();
            if (SettleRelationEnum.ARPAYSETTLE.getValue().equals(settleRelation)
                    || SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation)) {
                sameDirection = false;
            }
        }
        return sameDirection;
    }

    /**
     * 结算互斥控制
     * @param billIds 单据ids
     * @param billEntity 单据实体
     */
    public static void settleAddMutexCtrl(Set<Long> billIds, String billEntity, boolean needWait) {
        // Null or empty ids or a blank entity make this a no-op: no lock is taken and nothing is
        // stored in the context.
        if (billIds == null || billIds.isEmpty() || StringUtils.isEmpty(billEntity)) {
            return;
        }
        // Copied so that removing already-held ids leaves the caller's set untouched.
        Set<Long> lockBillIds = new HashSet<>(billIds);
        // 过滤重入互斥
        Set<Long> currentLockIds = SettleLockCtrlContext.currentLockIds();
        if (!currentLockIds.isEmpty()) {
            lockBillIds.removeAll(currentLockIds);
        }
        if (lockBillIds.isEmpty()) {
            return;
        }
        // 加锁
        IBillConcurrencyCtrlStrategy mainCtrl = ConcurrencyCtrlUtil.addCtrl(billEntity, "settle", lockBillIds, needWait);
        SettleLockCtrlContext.setSettleLockCtrl(mainCtrl);
    }

    /**
     * 结算互斥控制
     * @param mainIds 主单ids
     * @param mainEntity 主单实体
     * @param asstIds 辅单ids
     * @param asstEntity 辅单实体
     */
    public static void settleAddMutexCtrl(Set<Long> mainIds, String mainEntity, Set<Long> asstIds, String asstEntity, boolean needWait) {
        // Null sets or blank entities return without locking; an empty set is allowed as long as
        // the other side has ids.
        if (mainIds == null || StringUtils.isEmpty(mainEntity) || asstIds == null || StringUtils.isEmpty(asstEntity)) {
            return;
        }
        if (mainIds.isEmpty() && asstIds.isEmpty()) {
            return;
        }
        Set<Long> lockMainIds = new HashSet<>(mainIds);
        Set<Long> lockAsstIds = new HashSet<>(asstIds);
        // With one entity on both sides, ids already in the main set are dropped from the
        // assistant set. For example, main {1,2} and asst {2,3} lock main {1,2} and asst {3}.
        if (mainEntity.equals(asstEntity)) {
            lockAsstIds.removeAll(lockMainIds);
        }
        // 过滤重入互斥
        lockMainIds.removeAll(SettleLockCtrlContext.currentLockIds(mainEntity));
        lockAsstIds.removeAll(SettleLockCtrlContext.currentLockIds(asstEntity));
        if (lockMainIds.isEmpty() && lockAsstIds.isEmpty()) {
            return;
        }
        // 加锁
        IBillConcurrencyCtrlStrategy ctrlStrategy = ConcurrencyCtrlUtil.addCtrl("settle", mainEntity, asstEntity, lockMainIds, lockAsstIds, needWait);
        SettleLockCtrlContext.setSettleLockCtrl(ctrlStrategy);
    }

    /**
     * 结算释放互斥控制
     */
    public static void settleReleaseMutexCtrl() {
        // 按账套加锁，串行释放
        String lockKey = RequestContext.get().getAccountId() + "-settleReleaseMutexCtrl";
        DLock lock = DLock.createReentrant(lockKey);
        lock.fastMode();
        try {
            lock.lock();
            // Every stored strategy is released, skipping null entries, and then the context is
            // cleared so the same strategies are not released again by a later call.
            List<IBillConcurrencyCtrlStrategy> settleLockCtrlList = SettleLockCtrlContext.getSettleLockCtrl();
            if (!ObjectUtils.isEmpty(settleLockCtrlList)) {
                for (IBillConcurrencyCtrlStrategy ctrl : settleLockCtrlList) {
                    if (ctrl != null) {
                        ctrl.releaseCtrl();
                    }
                }
            }
            SettleLockCtrlContext.remove();
        }finally {
            // Unlocking in finally frees the account-wide lock even if a release throws.
            lock.unlock();
        }

    }

    /**
     * 结算互斥控制 事务模式
     * @param mainIds 主单ids
     * @param mainEntity 主单实体
     * @param asstIds 辅单ids
     * @param asstEntity 辅单实体
     */
    public static void settleAddMutexCtrlInTX(Set<Long> mainIds, String mainEntity, Set<Long> asstIds, String asstEntity, boolean needWait) {
        // Outside a transaction nothing is locked and nothing is registered; only an info line is
        // logged.
        if(!TX.inTX()) {
            logger.info("本地事务没有开启");
            return;
        }
        // The listener is registered before locking, so the release runs when the transaction
        // ends, whether committed or rolled back, since the rollbacked flag is ignored.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                settleReleaseMutexCtrl();
            }
        });
        settleAddMutexCtrl(mainIds, mainEntity, asstIds, asstEntity, needWait);
    }

    /**
     * Single-entity counterpart with the same transaction-bound release and the same
     * no-transaction early return.
     */
    public static void settleAddMutexCtrlInTX(Set<Long> billIds, String billEntity, boolean needWait) {
        if(!TX.inTX()) {
            logger.info("本地事务没有开启");
            return;
        }
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                settleReleaseMutexCtrl();
            }
        });
        settleAddMutexCtrl(billIds, billEntity, needWait);
    }

    /**
     * 按照主单据ID和创建时间获取结算记录结算编号
     *
     * @param mainBillIds 主单据id
     * @param createTime 源单据新增时间
     * @return 结算编号
     */
    @Deprecated
    public static String getSettleSeq(Set<Long> mainBillIds, Date createTime) {
        // Only ap_settlerecord is searched; the result is the settleseq of the loaded record as a
        // string, or null when none is found.
        String settleSeq = null;
        // 查找创建时间不早于源单创建时间的结算记录
        QFilter mainBillIdFilter = new QFilter("mainbillid", "in", mainBillIds);
        // createtime >= createTime keeps records created at or after the given source bill time.
        QFilter createTimeFilter = new QFilter("createtime", ">=", createTime);

        DynamicObject settleRecord = BusinessDataServiceHelper.loadSingle("ap_settlerecord", "id,settleseq",
                new QFilter[] {mainBillIdFilter, createTimeFilter});

        if (EmptyUtils.isNotEmpty(settleRecord)) {
            settleSeq = settleRecord.getString("settleseq");
        }

        return settleSeq;
    }

    /**
     * 按照主单据ID和创建时间获取结算记录结算编号集合
     *
     * @param mainBillIds 主单据id
     * @param createTime 源单据新增时间
     * @return Set<Long> 结算编号集合
     */
    public static Set<Long> getSettleSeqs(Set<Long> mainBillIds, Date createTime) {
        // Defaults the search to the AP settle record entity.
        return getSettleSeqs("ap_settlerecord", mainBillIds, createTime);
    }

    /**
     * 按照主单据ID和创建时间获取结算记录（应收或应付）结算编号集合
     */
    public static Set<Long> getSettleSeqs(String settleRecordEntity, Set<Long> mainBillIds, Date createTime) {
        // The set removes duplicates, so a batch saved with one shared number, as saveSettleRecord
        // produces, yields a single entry; the set is empty when nothing matches.
        Set<Long> settleSeqs = new HashSet<>(1);
        // 查找创建时间不早于源单创建时间的结算记录
        QFilter mainBillIdFilter = new QFilter("mainbillid", "in", mainBillIds);
        QFilter createTimeFilter = new QFilter("createtime", ">=", createTime);

        DynamicObject[] settleRecords = BusinessDataServiceHelper.load(settleRecordEntity, "id,settleseq",
                new QFilter[] {mainBillIdFilter, createTimeFilter});

        for (DynamicObject settleRecord : settleRecords) {
            settleSeqs.add(settleRecord.getLong("settleseq"));
        }

        return settleSeqs;
    }

    /**
     * 返回查看当前结算记录参数
     *
     * @param entity 实体
     * @param orgId 组织id
     * @param settleSeqJson 结算编号json串
     * @return 查看当前结算记录list界面参数
     */
    public static ListShowParameter getViewCurrentSettleRecordParam(String entity, String orgId,
                                                                    String settleSeqJson) {
        // Returns null when settleSeqJson is empty, so callers check before showing the list.
        ListShowParameter listShowParameter = null;
        if (EmptyUtils.isNotEmpty(settleSeqJson)) {
            listShowParameter = new ListShowParameter();
            listShowParameter.setCustomParam("org", orgId);
            listShowParameter.setBillFormId(entity);
            // 设置为打开新页签
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 传入自定义参数，过滤结算记录结算编号
            listShowParameter.setCustomParam("settleseq", settleSeqJson);
        }

        return listShowParameter;
    }

    /**
     * 返回查看历史结算记录参数
     *
     * @param entity 实体
     * @param orgId 组织id
     * @return 查看历史结算记录list界面参数
     */
    public static ListShowParameter getViewHistorySettleRecordParam(String entity, String orgId) {
        // Unlike the current-record variant, this never returns null and passes only the org
        // custom parameter, with no settleseq filter.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(entity);
        // 传入自定义参数，过滤组织
        listShowParameter.setCustomParam("org", orgId);
        // 设置为打开新页签
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        return listShowParameter;
    }

    /**
     * 根据报价方式折算金额
     */
    public static BigDecimal getLocamtByQuotation(String quotation, BigDecimal srcAmt, BigDecimal exchangeRate,
        int amtprecision) {
        // Example: 100 at rate 7 with precision 2 gives 14.29 under quotation "1", and 700.00
        // otherwise. A zero rate under quotation "1" makes divide throw ArithmeticException.
        if ("1".equals(quotation)) {// 报价方式为"1"：金额 = 原币金额/汇率
            return srcAmt.divide(exchangeRate, amtprecision, RoundingMode.HALF_UP);
        } else {// 其他报价方式：金额 = 原币金额*汇率
            return srcAmt.multiply(exchangeRate).setScale(amtprecision, RoundingMode.HALF_UP);
        }
    }

    /**
     * 获取结算记录selector
     * 
     * @return selector
     */
    public static String getSettleRecordSelector() {
        // Header fields come first, then entry fields prefixed "entry."; the list is joined into
        // one comma-separated selector such as "id,billno,org,...".
        List<String> selector = new ArrayList<>(50);
        selector.add("id");
        selector.add("billno");
        selector.add("org");
        selector.add("billstatus");
        selector.add("settleseq");
        selector.add("isvoucher");
        selector.add("settletype");
        selector.add("settledate");
        selector.add("mainbillid");
        selector.add("mainbilltype");
        selector.add("maincurrency");
        selector.add("mainbillentryid");
        selector.add("totalsettleamt");
        selector.add("localtotalsettleamt");
        selector.add("exchangerate");
        selector.add("quotation");
        selector.add("swappl");
        selector.add("corebillid");
        selector.add("autosettletype");
        selector.add("corebillentryid");
        selector.add("settleentry");
        selector.add("billentity");
        selector.add("mainpayableamt");
        selector.add("settlerelation");
        selector.add("iswrittenoff");
        selector.add("hadwrittenoff");
        selector.add("basecurrency");
        // 分录字段
        selector.add("entry.billtype");
        selector.add("entry.currency");
        selector.add("entry.settleamt");
        selector.add("entry.e_billentity");
        selector.add("entry.billid");
        selector.add("entry.billentryid");
        selector.add("entry.e_swappl");
        selector.add("entry.e_exchangerate");
        selector.add("entry.e_settleentry");
        selector.add("entry.e_quotation");
        selector.add("entry.billnum");
        selector.add("entry.e_hadwrittenoff");
        selector.add("entry.payableamt");
        selector.add("entry.localsettleamt");
        return String.join(",", selector);
    }

    /**
     * 是否开启了全部生成红蓝结算记录
     * @return 配置项isRedAllSettleRecord是否为true
     */
    public static boolean isRedAllSettleRecord(){
        // Any value other than the exact lowercase "true", including a missing setting, gives
        // false.
        String isRedAllSettleRecord = StdConfig.get("isRedAllSettleRecord");
        return "true".equals(isRedAllSettleRecord);
    }

}
