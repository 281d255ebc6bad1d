/*
 * Runs the shared flow for settling bills against each other and for reversing that settlement,
 * leaving bill conversion, matching, amount updates and record building to subclasses. Both settle
 * and settleByVO run in one transaction: they store the scheme, stamp the subclass's relation on
 * it, log, run the SZJK-PRE-0003 control service with TRUE, call doSettle, apply a manual date,
 * then call afterSettle, extension callbacks and the same control service with FALSE. unSettle
 * rebuilds record VOs, locks the bills, builds a reverse scheme from the first record, updates
 * main and pending bills through subclass hooks, then deletes records. The scheme field is shared
 * state: processResultList reads whatever the latest settle call stored.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.SettleLogHelper;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.UnSettleParam;

/**
 * <p>核销模板抽象类，核销业务通过逻辑，提取到这个类中</p>
 * 
 */
public abstract class AbstractSettleTemplate {
    protected static final Log logger = LogFactory.getLog(AbstractSettleTemplate.class);
    /**
     * Set by settle, settleByVO or setScheme; processResultList dereferences it, so it must be set
     * before that method runs.
     */
    protected SettleSchemeVO scheme;

    /**
     * 结算
     * 
     * @param mainBills 主单据
     * @param asstBills 待结算单据
     * @param settleScheme 结算方案
     * @param settleType 结算方式
     */
    public final void settle(DynamicObject[] mainBills, DynamicObject[] asstBills, SettleSchemeVO settleScheme, String settleType) {
        // Null or empty input returns before any transaction is opened or anything is logged.
        if (mainBills == null || mainBills.length <= 0 || asstBills == null || asstBills.length <= 0) {
            return;
        }
        // 结算在事务中执行，异常时回滚
        try (TXHandle tx = TX.required("settle")) {
            // Any Throwable marks the handle for rollback before it is rethrown, so closing the
            // handle does not keep partial amount changes and the caller still sees the original
            // error.
            try {
                logger.info("----settle结算开始----");
                long start = System.currentTimeMillis();
                // 组装vo
                this.scheme = settleScheme;
                // The caller's scheme object is changed in place: its relation is overwritten with
                // this subclass's value, and below its settle flag is forced to true.
                scheme.setSettleRelation(this.getSettleRelation());
                // Conversion can return empty lists even for non-empty arrays; the size check
                // below then skips all settle work, though the transaction and begin log still
                // happen.
                List<BillSettleVO> mainList = this.getMainListVO(mainBills);
                List<BillSettleVO> asstList = this.getAsstListVO(asstBills);
                // 标记为正向结算
                settleScheme.setSettle(true);
                // 记录结算开始日志
                SettleLogHelper.logBeginSettle(mainList, asstList, this.getSettleRelation(), this.scheme, settleType);
                // 主单据集合和待结算单据集合都不为空才调用执行服务
                if (mainList.size() != 0 && asstList.size() != 0) {
                    // 单据校验
                    ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0003", null, mainList, asstList, Boolean.TRUE);
                    // 执行结算操作
                    List<SettleRecordVO> resultList = this.doSettle(mainList, asstList, scheme, settleType);
                    // Here the manual date is applied before the records are logged; settleByVO
                    // logs first and applies the date afterwards.
                    this.processResultList(resultList);
                    // 记录核销日志
                    SettleLogHelper.logSettleRecord(resultList);
                    // 执行结算后操作
                    this.afterSettle(resultList, scheme);
                    // 执行其他业务结算后动作
                    BizExtendHelper.invokeAfterSettleCallback(resultList, scheme);
                    // 核销后校验
                    afterSettleValidator(mainList, asstList, scheme);
                    // Timing is logged only when the settle work actually ran.
                    long end = System.currentTimeMillis();
                    logger.info("----settle结算结束----耗时(ms):" + (end - start));
                }
            } catch (Throwable e) {
                tx.markRollback();
                logger.error(e);
                throw e;
            }
        }
    }

    /**
     * 对结算记录处理【仅作界面走正向结算做手工结算日期使用】
     */
    protected void processResultList(List<SettleRecordVO> resultList) {
        // A null or empty result list leaves nothing to change.
        if (ObjectUtils.isEmpty(resultList)) {
            return;
        }
        // 手工结算且指定了结算日期时，统一设置结算日期
        if (scheme.isManual() && scheme.getSettleDate() != null) {
            // Example: a manual scheme with a settle date and three records from doSettle gives
            // all three that one date, replacing whatever doSettle set.
            for (SettleRecordVO vo : resultList) {
                vo.setSettleDate(scheme.getSettleDate());
            }
        }
    }

    /**
     * 供其他结算服务，直接借用结算模版
     * 
     * @param mainList 直接传主结算单
     * @param asstList 待结算单
     * @param scheme 方案实例
     * @param settleType 结算方式
     */
    public final void settleByVO(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO scheme, String settleType) {
        // Same emptiness guard as settle; since the lists are used as given, no later size check
        // is needed.
        if (mainList == null || asstList == null || mainList.size() <= 0 || asstList.size() <= 0) {
            return;
        }
        // 结算在事务中执行，异常时回滚
        try (TXHandle tx = TX.required("settleByVO")) {
            try {
                logger.info("----settleByVO结算开始----");
                long start = System.currentTimeMillis();
                // No conversion step: the caller's VOs go straight to logging, checks and
                // doSettle.
                this.scheme = scheme;
                scheme.setSettleRelation(this.getSettleRelation());
                // 记录结算开始日志
                SettleLogHelper.logBeginSettle(mainList, asstList, this.getSettleRelation(), this.scheme, settleType);
                // 单据校验
                ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0003", null, mainList, asstList,
                    Boolean.TRUE);
                // 执行结算操作
                List<SettleRecordVO> resultList = this.doSettle(mainList, asstList, scheme, settleType);
                // 记录核销日志
                SettleLogHelper.logSettleRecord(resultList);
                // 处理结算日期
                this.processResultList(resultList);
                // 执行结算后操作
                this.afterSettle(resultList, scheme);
                // 执行其他业务结算后动作
                BizExtendHelper.invokeAfterSettleCallback(resultList, scheme);
                // 结算后校验
                ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0003", null, mainList, asstList,
                    Boolean.FALSE);
                long end = System.currentTimeMillis();
                logger.info("----settle结算结束----耗时(ms):" + (end - start));
            } catch (Throwable e) {
                tx.markRollback();
                logger.error(e);
                throw e;
            }
        }
    }

    /**
     * 主单据转化为VO
     */
    protected abstract List<BillSettleVO> getMainListVO(DynamicObject[] mainBills);

    /**
     * 待结算单据转化为VO
     */
    protected abstract List<BillSettleVO> getAsstListVO(DynamicObject[] asstBills);

    /**
     * 获取结算方案VO
     */
    protected SettleSchemeVO getSettleSchemeVO(Object settleScheme) {
        // Any argument that is not a SettleSchemeVO, null included, yields a new default scheme.
        SettleSchemeVO scheme = new SettleSchemeVO();
        if (settleScheme instanceof SettleSchemeVO) {
            scheme = (SettleSchemeVO)settleScheme;
        }
        // The settle flag is forced to true on both paths, so a passed-in scheme is changed in
        // place.
        scheme.setSettle(true);
        return scheme;
    }

    /**
     * 处理结算的相关业务（比如根据不同的业务对数据的组装）
     */
    protected abstract List<SettleRecordVO> doSettle(List<BillSettleVO> mainList, List<BillSettleVO> asstList,
        SettleSchemeVO settleScheme, String settleType);

    /**
     * 结算后操作（处理结算后业务动作）
     */
    protected abstract void afterSettle(List<SettleRecordVO> resultList, SettleSchemeVO settleScheme);

    /**
     * 反结算
     * 
     * @param results 需要反结算的单据
     * @param unSettleByListOP 是否是从列表点击按钮触发反结算删除结算记录
     */
    public final void unSettle(DynamicObject[] results, boolean unSettleByListOP) {
        // Only the list-operation flag is set; every other UnSettleParam flag keeps its default.
        UnSettleParam param = new UnSettleParam();
        param.setUnSettleByListOP(unSettleByListOP);
        this.unSettle(results, param);
    }

    /**
     * 反结算
     *
     * @param results 需要反结算的单据
     * @param param 反结算所需的参数
     */
    public void unSettle(DynamicObject[] results, UnSettleParam param) {
        // Only null returns early; the code later reads the first record, so an empty array throws
        // inside the transaction and is rolled back.
        if (results == null) {
            return;
        }
        try (TXHandle tx = TX.required("unsettle")) {
            try {
                logger.info("----unSettle反结算开始----");
                List<SettleRecordVO> srList = new ArrayList<>(64);
                for (DynamicObject result : results) {
                    // One record with this settle type aborts the whole batch, and the rollback
                    // below undoes anything already done.
                    if ("fromeas".equals(result.getString("settletype"))) {
                        throw new KDBizException(ResManager.loadKDString("结算记录为EAS集成的数据，为保证数据一致性，不允许反结算。",
                            "AbstractSettleTemplate_0", "fi-arapcommon", new Object[0]));
                    }
                    SettleRecordVO vo = getSettleRecordVO(result);
                    srList.add(vo);
                }
                // Entries from all records are flattened into one list, used for locking and for
                // updating the pending bills.
                List<SettleRecordEntryVO> srEntryList = new ArrayList<>();
                for (SettleRecordVO vo : srList) {
                    srEntryList.addAll(vo.getEntrys());
                }

                // The locks are taken before any amount changes; the lock step is skipped when
                // either list is empty.
                unsettleAddLock(srList, srEntryList);

                // A fresh scheme is built rather than reusing the scheme field; settle=false marks
                // a reversal by default.
                SettleSchemeVO scheme = new SettleSchemeVO();
                scheme.setSettle(false);
                // The first record alone decides sign handling, relation and auto-settle mode for
                // the whole batch.
                SettleRecordVO srVO = srList.get(0);
                // Example: main payable 100 and total settled -30 give a product of -3000, which
                // is below zero, so the scheme is flipped to forward and -30 becomes 30 before the
                // subclass hooks run.
                if (srVO.getMainPayableAmt().multiply(srVO.getTotalSettleAmt()).compareTo(BigDecimal.ZERO) < 0) {
                    // 负向核销发起反结算，改scheme为正
                    scheme.setSettle(true);
                    // 金额取负数
                    for (SettleRecordVO settleRecordVO : srList) {
                        // Totals of every record and amounts of every entry are negated, not just
                        // those of the first record.
                        settleRecordVO.setTotalSettleAmt(settleRecordVO.getTotalSettleAmt().negate());
                        settleRecordVO.setLocalTotalSettleamt(settleRecordVO.getLocalTotalSettleamt().negate());
                    }
                    for (SettleRecordEntryVO settleRecordEntryVO : srEntryList) {
                        settleRecordEntryVO.setSettleAmt(settleRecordEntryVO.getSettleAmt().negate());
                    }
                }
                // The relation comes from the stored record, not from getSettleRelation; the
                // scheme is flagged as BOTP-only when the record's auto-settle type is "1".
                scheme.setSettleRelation(srVO.getSettleRela());
                scheme.setOnlyByBotp("1".equals(srVO.getAutoSettleType()));
                scheme.setUnSettleByListOP(param.isUnSettleByListOP());
                scheme.setUnSettleByReturn(param.isUnSettleByReturn());
                scheme.setUnSettleByWriteOff(param.isUnSettleByWriteOff());
                // 反结算日志打印
                SettleLogHelper.logUnSettle(srList, scheme);
                // 主单据核销金额修改
                batchDisposeMainBill(srList, scheme);
                // 付款结算且单据类型为预付时，不处理待结算单据
                if (!SettleRelationEnum.APPAYSETTLE.getValue().equals(this.getSettleRelation())
                    || !"ApFin_prepay_BT_S".equals(srList.get(0).getBillType())) {
                    // 处理结算分录单据核销金额
                    disposeAsstBill(srEntryList, scheme);
                }
                // Red settle records keep their settle records; only the other cases delete them.
                if (!param.isRedSettleRecord()) {
                    // 删除结算记录
                    SettleRecordOpHelper.deleteSettleRecord(results);
                }
                // Runs after deletion, so the reload below finds only records that still exist.
                this.updateAutoSettleType(results, param);
                // 执行其他业务反结算后动作
                BizExtendHelper.invokeAfterSettleCallback(srList, scheme);
                // 反结算后控制服务
                ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0004", null, srList);
                logger.info("----unSettle反结算结束----");
            } catch (Exception e) {
                tx.markRollback();
                logger.error(e);
                throw e;
            }
        }
    }

    /**
     * Only for list-triggered reversal, this collects main and entry bill ids from records whose
     * auto-settle type is "1", loads the matching ap_settlerecord rows and sets their type to "4".
     */
    private void updateAutoSettleType(DynamicObject[] results, UnSettleParam param) {
        if (param.isUnSettleByListOP()) {
            Set<Long> mainbillids = new HashSet<>(8);
            Set<Long> asstBillIds = new HashSet<>(8);
            Set<DynamicObject> recordSet = Arrays.stream(results).filter(e -> "1".equals(e.getString("autosettletype")))
                .collect(Collectors.toSet());
            for (DynamicObject record : recordSet) {
                mainbillids.add(record.getLong("mainbillid"));
                asstBillIds.addAll(record.getDynamicObjectCollection("entry").stream()
                    .map(e -> e.getLong("billid")).collect(Collectors.toSet()));
            }
            // Both filters are passed together, and loading always targets ap_settlerecord,
            // whatever the subclass's relation.
            DynamicObject[] records =
                BusinessDataServiceHelper.load("ap_settlerecord", "autosettletype", new QFilter[] {
                    new QFilter("mainbillid", "in", mainbillids), new QFilter("entry.billid", "in", asstBillIds)});
            for (DynamicObject record : records) {
                record.set("autosettletype", "4");
            }
            // The changed type is saved inside the caller's unSettle transaction.
            SaveServiceHelper.update(records);
        }

    }

    /**
     * 获取结算记录的VO
     */
    protected abstract SettleRecordVO getSettleRecordVO(DynamicObject result);

    /**
     * 主单据核销金额的修改
     */
    public abstract void disposeMainBill(SettleRecordVO settleRecord, SettleSchemeVO scheme);

    /**
     * 待结算单点核销金额的修改
     */
    public abstract void disposeAsstBill(List<SettleRecordEntryVO> entryList, SettleSchemeVO scheme);

    /**
     * 获取和谁核销 （具体参考SettleRelationEnum）
     */
    protected abstract String getSettleRelation();

    /**
     * 对主单批量处理，供子类实现，子类核销需要对主单据批量处理的，可以重写方法实现调用
     */
    protected void batchDisposeMainBill(List<SettleRecordVO> voList, SettleSchemeVO scheme) {

    }

    /**
     * Lets code that skips settle and settleByVO supply the scheme that processResultList reads.
     */
    protected void setScheme(SettleSchemeVO scheme) {
        this.scheme = scheme;
    }

    private void unsettleAddLock(List<SettleRecordVO> srList, List<SettleRecordEntryVO> srEntryList) {
        if (ObjectUtils.isEmpty(srList) || ObjectUtils.isEmpty(srEntryList)) {
            return;
        }
        // Entity names are taken from the first record and first entry, so all records are
        // expected to share one main entity and all entries one pending entity.
        String mainBillEntity = srList.get(0).getBillEntity();
        Set<Long> mainBillIds = srList.stream().map(SettleRecordVO::getMainBillId).collect(Collectors.toSet());
        String asstBillEntity = srEntryList.get(0).getBillEntity();
        Set<Long> asstBillIds = srEntryList.stream().map(SettleRecordEntryVO::getBillId).collect(Collectors.toSet());
        // 加锁
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(mainBillIds, mainBillEntity, asstBillIds, asstBillEntity,
            false);
    }

    /**
     * Runs at most one extra BOTP-specific control service, chosen by the scheme flags and
     * relation, on the pending bill ids, then always runs the SZJK-PRE-0003 post-check with FALSE,
     * as settleByVO does inline.
     */
    private void afterSettleValidator(List<BillSettleVO> mainList, List<BillSettleVO> asstList, SettleSchemeVO settleScheme) {
        boolean premAutoSettle = settleScheme.isPremAutoSettle();
        boolean onlyByBotp = settleScheme.isOnlyByBotp();
        String settleRelation = settleScheme.getSettleRelation();
        Set<Long> asstIdSet = asstList.stream().map(BillSettleVO::getId).collect(Collectors.toSet());
        // When the scheme is not BOTP-only, only the closing SZJK-PRE-0003 call runs.
        if (onlyByBotp) {
            if (premAutoSettle) {
                // The AR flag is true only when the relation is exactly "artranswar".
                boolean isAr = "artranswar".equals(settleRelation);
                ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0072", null, asstIdSet, isAr);
            } else if (SettleRelationEnum.ARWRITEOFF.getValue().equals(settleRelation)
                || SettleRelationEnum.APWRITEOFF.getValue().equals(settleRelation)) {
                // Both write-off relations share this service, with the relation passed along to
                // it.
                ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0073", null, asstIdSet, settleRelation);
            } else if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)
                || SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
                // Any relation not matched in these branches gets no extra service.
                ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0074", null, asstIdSet, settleRelation);
            }
        }
        ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0003", null, mainList, asstList,
            Boolean.FALSE);
    }
}
