/*
 * Runs verification, which matches main-side bills against assistant-side bills, and its reversal,
 * both inside one transaction. Subclasses supply the bill-to-VO conversion, the matching itself
 * and the follow-up steps, while the template fixes their order. verify and verifyByVO go through
 * begin logging, doVerify, record logging and afterVerify. unVerify turns the records into VOs and
 * may ask the cal CalCheckService to veto the reversal. It then undoes the main and assistant
 * bills and removes the records. The static callCalService flag, shared by every subclass, decides
 * whether that check runs.
 */
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.enums.VerifyRelationEnum;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.service.helper.VerifyLogHelper;
import kd.fi.arapcommon.vo.BillVerifyVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.fi.arapcommon.vo.UnVerifyParam;
import kd.fi.arapcommon.vo.VerifyRecordEntryVO;
import kd.fi.arapcommon.vo.VerifyRecordVO;

/**
 * 核销抽象模板类
 */
public abstract class AbstractVerifyTemplate {

    protected final static Log logger = LogFactory.getLog(AbstractVerifyTemplate.class);

    /**
     * Builds the main-side VOs; verify stops without matching when this yields null or an empty
     * list.
     */
    protected abstract List<BillVerifyVO> getMainListVO(DynamicObject[] mainListDyn);

    protected abstract List<BillVerifyVO> getAsstListVO(DynamicObject[] asstListDyn);

    /**
     * Produces the verify records; verify and verifyByVO log the result and pass the same list to
     * afterVerify.
     */
    protected abstract List<VerifyRecordVO> doVerify(List<BillVerifyVO> mainList, List<BillVerifyVO> asstList, SettleSchemeVO scheme, String verifyType);

    protected abstract void afterVerify(List<VerifyRecordVO> vrList, SettleSchemeVO scheme);

    /**
     * Called by unVerify once per record, in input order; the resulting VOs supply the entries
     * passed to disposeAsstBill.
     */
    protected abstract VerifyRecordVO converDyn2VO(DynamicObject verifyrecord);

    /**
     * Receives the entries of all records flattened into one list, after disposeMainBill has run.
     */
    protected abstract void disposeAsstBill(List<VerifyRecordEntryVO> entryList, SettleSchemeVO scheme);

    /**
     * Its string is logged and passed as the first argument to CalCheckService.
     */
    protected abstract String getCalPara();

    /**
     * Called during reversal with a fresh scheme whose settle flag is false.
     */
    protected abstract void disposeMainBill(List<VerifyRecordVO> vrList, SettleSchemeVO scheme);

    protected abstract String getSettleRelation();

    /**
     * Static, so one value serves every subclass; while true, unVerify asks the cal service to
     * check non-red, non-excluded reversals.
     */
    private static boolean callCalService = true;

    /**
     * Returns without opening a transaction when either array is null or empty; only the first
     * main bill's id is logged.
     */
    final public void verify(DynamicObject[] mainListDyn, DynamicObject[] asstListDyn, SettleSchemeVO scheme, String verifyType) {
        if (mainListDyn == null || mainListDyn.length <= 0 || asstListDyn == null || asstListDyn.length <= 0) {
            return;
        }
        // Any Throwable, Errors included, marks the transaction for rollback before being
        // rethrown.
        try (TXHandle tx = TX.required("verify")) {
            try {
                logger.info("----verify核销开始----");
                long first = System.currentTimeMillis();
                logger.info("AbstractVerifyTemplate主方id是" + mainListDyn[0].getLong("id"));
                List<BillVerifyVO> mainList = getMainListVO(mainListDyn);
                long second = System.currentTimeMillis();
                logger.info("getMainListVO spend " + (second - first));
                first = System.currentTimeMillis();
                List<BillVerifyVO> asstList = getAsstListVO(asstListDyn);
                second = System.currentTimeMillis();
                logger.info("getAsstListVO spend " + (second - first));
                // Checked only after both conversions, so getAsstListVO runs even when the main
                // side yields nothing.
                if (mainList == null || mainList.size() == 0) {
                    logger.info("----verify主方单据不存在符合条件的数据，终止核销----");
                    return;
                }
                if (asstList == null || asstList.size() == 0) {
                    logger.info("----verify辅方单据不存在符合条件的数据，终止核销----");
                    return;
                }
                VerifyLogHelper.logBeginVerify(mainList, asstList, getSettleRelation(), scheme, verifyType);
                // Sets settle on the caller's scheme object itself, marking a forward
                // verification; unVerify builds its own scheme with settle false.
                scheme.setSettle(true);
                List<VerifyRecordVO> vrList = doVerify(mainList, asstList, scheme, verifyType);
                VerifyLogHelper.logVerifyRecord(vrList);
                afterVerify(vrList, scheme);
                logger.info("----verify核销结束----");
            } catch (Throwable ex) {
                tx.markRollback();
                logger.error(ex);
                throw ex;
            }
        }
    }

    /**
     * Same flow for already-built VOs, but the scheme's settle flag is left as the caller set it,
     * and only Exceptions trigger markRollback.
     */
    final public void verifyByVO(List<BillVerifyVO> mainList, List<BillVerifyVO> asstList, SettleSchemeVO scheme, String verifyType) {
        if (mainList == null || asstList == null || mainList.size() <= 0 || asstList.size() <= 0) {
            return;
        }
        try (TXHandle tx = TX.required("verify")) {
            try {
                logger.info("----verifyByVO核销开始----");
                VerifyLogHelper.logBeginVerify(mainList, asstList, getSettleRelation(), scheme, verifyType);
                List<VerifyRecordVO> vrList = doVerify(mainList, asstList, scheme, verifyType);
                VerifyLogHelper.logVerifyRecord(vrList);
                afterVerify(vrList, scheme);
                logger.info("----verifyByVO核销结束----");
            } catch (Exception ex) {
                tx.markRollback();
                logger.error(ex);
                throw ex;
            }
        }
    }

    /**
     * Uses a param whose red-record flag is false, so the reversed records are also removed.
     */
    public final void unVerify(DynamicObject[] verifyRecordDyns) {
        UnVerifyParam unVerifyParam = new UnVerifyParam();
        unVerifyParam.setRedVerifyRecord(false);
        unVerify(verifyRecordDyns, unVerifyParam);
    }


    public final void unVerify(DynamicObject[] verifyRecordDyns, UnVerifyParam unVerifyParam) {
        if (verifyRecordDyns == null || verifyRecordDyns.length <= 0) return;
        long start = System.currentTimeMillis();
        try (TXHandle tx = TX.required("unverify")) {
            try {
                logger.info("----unVerify反核销开始----");
                boolean isRedVerifyRecord = unVerifyParam.isRedVerifyRecord();
                List<VerifyRecordVO> vrList = new ArrayList<>(64);
                for (DynamicObject verifyRecordDyn : verifyRecordDyns) {
                    VerifyRecordVO vo = converDyn2VO(verifyRecordDyn);
                    vrList.add(vo);
                }
                VerifyLogHelper.logUnVerify(vrList);
                List<VerifyRecordEntryVO> vrEntryList = new ArrayList<>();
                for (VerifyRecordVO vo : vrList) {
                    vrEntryList.addAll(vo.getVrEntrys());
                }
                SettleSchemeVO scheme = new SettleSchemeVO();
                scheme.setSettle(false);
                scheme.setRedVerifyRecord(isRedVerifyRecord);
                // The relation is read from the first record only and applied to the whole batch.
                String verifyRelation = verifyRecordDyns[0].getString("verifyrelation");
                // 如果不反核销负数核销记录 && 开启了调用检查反核销接口 && 不是自核销 && 不是采购关联的应付核销
                if (!isRedVerifyRecord && callCalService && !VerifyRelationEnum.ARFINSELF.getValue().equals(verifyRelation)
                        && !VerifyRelationEnum.APFINSELF.getValue().equals(verifyRelation)
                        && !VerifyRelationEnum.APPURRECED.getValue().equals(verifyRelation)) {
                    try {
                        logger.info(getCalPara());
                        long first = System.currentTimeMillis();
                        // A non-empty result map counts as a veto: its values are joined with CRLF
                        // into a KDBizException, which rolls the reversal back.
                        Map<Object, Object> resultMap = (Map) DispatchServiceHelper.invokeBizService("fi", "cal", "CalCheckService", "doService", new Object[]{getCalPara(), null, verifyRecordDyns});
                        if (resultMap != null && resultMap.size() > 0) {
                            logger.info(resultMap.toString());
                            StringBuilder sb = new StringBuilder();
                            for (Map.Entry me : resultMap.entrySet()) {
                                sb.append(me.getValue()).append("\r\n");
                            }
                            throw new KDBizException(sb.toString());
                        }

                        long second = System.currentTimeMillis();
                        logger.info("unverify invoke CalBizService spends " + (second - first));
                    } catch (KDBizException ex) {
                        logger.error(ex);
                        throw ex;
                    } catch (Exception ex) {
                        logger.error(ex);
                        throw ex;
                    }
                }

                // Main bills are undone before assistant bills, each with the same settle-false
                // scheme.
                disposeMainBill(vrList, scheme);

                disposeAsstBill(vrEntryList, scheme);

                List<Long> billIds = new ArrayList<>(verifyRecordDyns.length);
                for (DynamicObject verifyRecordDyn : verifyRecordDyns) {
                    billIds.add((Long) verifyRecordDyn.getLong("id"));
                }
                // Red verify records are only reversed, never removed.
                if (!isRedVerifyRecord) {
                    // The entity type of the first record names the remove operation for every id,
                    // and a failed result is raised by assertResult.
                    OperationResult result = OperationServiceHelper.executeOperate("remove", verifyRecordDyns[0].getDataEntityType().getName(), billIds.toArray(new Long[billIds.size()]), OperateOption.create());
                    OperationHelper.assertResult(result);
                }
            } catch (Exception ex) {
                logger.error(ex);
                tx.markRollback();
                throw ex;
            }
            // Reached only on success, because every failure is rethrown before this point.
            long end = System.currentTimeMillis();
            logger.info("unverify spends " + (end - start));
            logger.info("----unVerify反核销结束----");
        }
    }
}
