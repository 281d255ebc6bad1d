/*
 * Drives the write-back of settle amounts to core bills, as the main side (settle records) or as
 * the assistant side (settle record entries converted to records). writeBack loads the bills,
 * groups the records, and calls the before, main and after hooks. It then saves the bills, runs
 * the after-save hook and clears its state. Grouping fills two maps that subclasses read during
 * the hooks: head amounts summed per bill id, and records listed per main entry id. The isAsMain
 * flag and the scheme's assistant bill id and entity are also set as part of a write-back.
 * isWBLock decides whether a write-back needs a lock, using the scheme's settle, adjust, relation
 * and unsettle flags.
 */
package kd.fi.arapcommon.service.settle.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 抽象的反写核心
 *
 * @see ISettleWriteBacker 对应接口说明
 */
public abstract class AbstractSettleWriteBacker implements ISettleWriteBacker {

    protected static final Log logger = LogFactory.getLog(AbstractSettleWriteBacker.class);

    /**
     * 结算方案
     */
    protected SettleSchemeVO scheme;

    /**
     * 反写实体
     */
    protected String entityName;
    /**
     * 核心账单表头需要反写的金额映射(billId -> 反写金额)
     */
    protected Map<Long, WBAmtInfo> headNeedWBAmtMap = new HashMap<>(8);
    /**
     * 核心账单分录id对应的结算记录映射
     */
    protected Map<Long, List<SettleRecordVO>> entryIdToSettleRecordMap = new HashMap<>(8);

    /**
     * 表示是否作为主数据反写;
     * 1. true  作为主数据
     * 2. false 作为辅助数据
     */
    protected boolean isAsMain;

    /**
     * Must run before either write-back method; without a scheme, writeBack returns at once and
     * does nothing.
     */
    @Override
    public void initParam(SettleWriteBackerParam param) {
        this.scheme = param.getScheme();
        this.entityName = param.getEntityName();
    }

    /**
     * Sets isAsMain before writeBack so the hooks can tell which side they are writing.
     */
    @Override
    public void writeBackAsMain(List<SettleRecordVO> settleRecordVOList) {
        logger.info("settle writeback as main start:" + getClass().getSimpleName());
        this.isAsMain = true;
        writeBack(settleRecordVOList);
        logger.info("settle writeback as main end");
    }

    /**
     * Assistant entries are first turned into records, one per entry and in the same order, so the
     * shared writeBack pipeline can process them.
     */
    @Override
    public void writeBackAsAsst(List<SettleRecordEntryVO> entryVOList) {
        logger.info("settle writeback as asst start:" + getClass().getSimpleName());
        this.isAsMain = false;
        List<SettleRecordVO> settleRecordVOS = convert2SRList(entryVOList);
        writeBack(settleRecordVOS);
        // Runs after writeBack so the local amounts, as left on the records by the hooks, are
        // copied back to the matching entries.
        repairSettleRecord(entryVOList, settleRecordVOS);
        logger.info("settle writeback as asst end");
    }

    private void writeBack(List<SettleRecordVO> settleRecordVOList) {
        // An empty list or a missing scheme returns before any bill is loaded or saved, and before
        // the maps are touched.
        if (ObjectUtils.isEmpty(settleRecordVOList) || scheme == null) {
            return;
        }
        //核心账单数据
        DynamicObject[] bills = loadNeedWriteBackBills(settleRecordVOList);

        // 分组数据[头级别和分录级别]
        groupSettleRecordVO(settleRecordVOList);

        // 1.前置反写
        logger.info("settle writeback beforeDoWriteBack start");
        // The hooks run in a fixed order on the same bills array, and the bills are saved only
        // after the after-hook has run.
        beforeDoWriteBack(bills, settleRecordVOList);
        logger.info("settle writeback beforeDoWriteBack end");

        // 2.主体反写
        logger.info("settle writeback doWriteBack start");
        doWriteBack(settleRecordVOList);
        logger.info("settle writeback doWriteBack end");

        // 3.后置反写
        logger.info("settle writeback afterDoWriteBack start");
        afterDoWriteBack(bills, settleRecordVOList);
        logger.info("settle writeback afterDoWriteBack end");

        // 4.保存核心单据
        saveBills(bills);

        // 5.后续处理
        afterSaveBills(bills);

        // 6.资源释放
        release();
    }

    /**
     * 保存bills后调用
     */
    protected void afterSaveBills(DynamicObject[] bills) {

    }

    /**
     * 加载需要反写的核心账单[需要实现需要反写的账单]
     */
    protected abstract DynamicObject[] loadNeedWriteBackBills(List<SettleRecordVO> settleRecordVOList);

    /**
     * 前置处理
     */
    protected abstract void beforeDoWriteBack(DynamicObject[] bills, List<SettleRecordVO> settleRecordVOList);

    /**
     * 主体处理
     */
    protected abstract void doWriteBack(List<SettleRecordVO> settleRecordVOList);

    /**
     * 后置处理
     */
    protected abstract void afterDoWriteBack(DynamicObject[] bills, List<SettleRecordVO> settleRecordVOList);

    /**
     * 保存账单数据, 子类可重写
     */
    protected void saveBills(DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
    }

    /**
     * 释放资源, 防止私有map累积
     */
    protected void release() {
        // The maps are instance fields filled on every call; clearing them here stops a reused
        // write-backer from adding amounts from an earlier run.
        headNeedWBAmtMap.clear();
        entryIdToSettleRecordMap.clear();
    }

    /**
     * 按账单id分组计算各自需要反写的金额, 并按分录id分组结算记录, 方便后续计算
     *
     * @param settleRecordVOList 结算记录VO
     */
    private void groupSettleRecordVO(List<SettleRecordVO> settleRecordVOList) {
        // Each record with entries sets the scheme's assistant bill id and entity from its first
        // entry, so the last such record in the list wins; isBotpSettleRecord later reads these
        // values.
        for (SettleRecordVO result : settleRecordVOList) {
            if (!result.getEntrys().isEmpty()) {
                scheme.setAsstBillId(result.getEntrys().get(0).getBillId());
                scheme.setAsstEntity(result.getEntrys().get(0).getBillEntity());
            }
            long billId = result.getMainBillId();
            long billEntryId = result.getMainBillEntryId();
            BigDecimal curNeedWBAmt = result.getTotalSettleAmt();
            BigDecimal curNeedWBLocalAmt = result.getLocalTotalSettleamt();

            // 填充头的反写金额信息
            WBAmtInfo headWBAmtInfo = headNeedWBAmtMap.get(billId);
            // Amounts add up per bill id; for example, two records for bill 100 with settle
            // amounts 30 and 20 leave a head amount of 50.
            if (headWBAmtInfo == null) { // 首次, 直接put
                headNeedWBAmtMap.put(billId, new WBAmtInfo(curNeedWBAmt, curNeedWBLocalAmt));
            } else { // 非首次, 在原来基础上增加反写金额
                headWBAmtInfo.wbAmt = headWBAmtInfo.wbAmt.add(curNeedWBAmt);
                headWBAmtInfo.wbLocalAmt = headWBAmtInfo.wbLocalAmt.add(curNeedWBLocalAmt);
            }

            // 填充分录级别的结算记录
            List<SettleRecordVO> settleRecordVOS = entryIdToSettleRecordMap.get(billEntryId);
            // Records are kept in input order under their main entry id, so one entry can collect
            // several records.
            if (settleRecordVOS == null) {
                settleRecordVOS = new ArrayList<>(1);
                settleRecordVOS.add(result);

                entryIdToSettleRecordMap.put(billEntryId, settleRecordVOS);
            } else {
                settleRecordVOS.add(result);
            }
        }
    }

    /**
     * 反写的实体是否需要加锁
     *
     * @param result          结算记录VO
     * @param possibleSources 可能的来源
     * @return true-需要加锁 false-不需要加锁
     */
    protected boolean isWBLock(SettleRecordVO result, String... possibleSources) {
        // Locking depends on the scheme first. When settling, BOTP-only schemes lock just for
        // adjustment or AP/AR write-off. Other schemes lock unless they are transfer-pay,
        // liquidate or claim.
        boolean isWBLock = false;
        // 结算
        if (scheme.isSettle()) {
            // 仅通过单据转换结算时, 汇兑调整或核销需要加锁
            if (scheme.isOnlyByBotp()) {
                if (scheme.isAdjust()) {
                    isWBLock = true;
                }
                // 应付核销或应收核销
                else if (SettleRelationEnum.APWRITEOFF.getValue().equals(scheme.getSettleRelation())
                        || SettleRelationEnum.ARWRITEOFF.getValue().equals(scheme.getSettleRelation())) {
                    isWBLock = true;
                }
            }
            // 非转付、清算、认领结算, 需要加锁
            else if (!scheme.isTransferPay() && !scheme.isLiquidateSettle() && !scheme.isClaim()) {
                // This branch is reached only when the scheme is not BOTP-only.
                isWBLock = true;
            }
        }
        // 反结算
        else {
            //手工或匹配结算、列表反结算, 或非单据转换结算记录, 需要加锁
            if (SettleTypeEnum.MANUAL.getValue().equals(result.getSettleType()) ||
                    SettleTypeEnum.MATCH.getValue().equals(result.getSettleType()) ||
                    scheme.isUnSettleByListOP() ||
                    !isBotpSettleRecord(result, possibleSources)) {
                // For unsettle, manual or match records, list unsettle, and records not judged as
                // BOTP all lock.
                isWBLock = true;
            }

            // ARPREMSETTLE、PREMSETTLE结算关系不加锁(列表反结算除外)
            if ((SettleRelationEnum.ARPREMSETTLE.getValue().equals(scheme.getSettleRelation())
                    || SettleRelationEnum.PREMSETTLE.getValue().equals(scheme.getSettleRelation())) && !scheme.isUnSettleByListOP()) {
                // This override runs last, so a PREMSETTLE or ARPREMSETTLE relation clears the
                // lock even for a manual record; for example, a manual PREMSETTLE unsettle that is
                // not a list operation returns false.
                isWBLock = false;
            }
        }
        return isWBLock;
    }

    /**
     * 判断该结算记录是否是以单据转换方式结算的
     *
     * @param result 结算记录VO
     * @return true-单据转换结算 false-非单据转换结算
     */
    private boolean isBotpSettleRecord(SettleRecordVO result, String... possibleSources) {
        // Auto settle type "1" or "5" counts as BOTP, and any other value, including null, counts
        // as not BOTP.
        boolean isBotpSettle = false;
        String autoSettleType = result.getAutoSettleType();
        // 自动结算类型为1或5
        if ("1".equals(autoSettleType)
                || "5".equals(autoSettleType)) {
            isBotpSettle = true;
        }
        // 自动结算类型为0时, 按核心单据校验
        else if ("0".equals(autoSettleType)) {
            // For type "0" the answer is the negation of ArApHelper.verifyByCoreBill, using the
            // assistant bill id and entity that groupSettleRecordVO stored on the scheme.
            isBotpSettle = !ArApHelper.verifyByCoreBill(result.getSettleType(), scheme.getAsstBillId(), scheme.getAsstEntity(), possibleSources);
        }
        return isBotpSettle;
    }

    /**
     * 结算记录分录vo集合转化为结算记录vo集合
     *
     * @param entryVOList 结算记录分录vo集合
     * @return 结算记录vo集合
     */
    private List<SettleRecordVO> convert2SRList(List<SettleRecordEntryVO> entryVOList) {
        // Each record takes the entry's bill and entry ids as its main ids, so the grouping treats
        // the assistant bill as the core bill.
        List<SettleRecordVO> srList = new ArrayList<>(entryVOList.size());
        SettleRecordVO sr;
        for (SettleRecordEntryVO entry : entryVOList) {
            sr = new SettleRecordVO();
            sr.setMainBillId(entry.getBillId());
            sr.setMainBillEntryId(entry.getBillEntryId());
            sr.setTotalSettleAmt(entry.getSettleAmt());
            sr.setLocalTotalSettleamt(entry.getLocalSettleAmt());
            sr.setExchangeRate(entry.getExchangeRate());
            sr.setSettleType(entry.getSettleType());
            sr.setSettleEntry(entry.getSettleEntry());
            sr.setAutoSettleType(entry.getAutoSettleType());
            sr.setBillEntity(entry.getBillEntity());
            // These records are marked as not main, and no entrys are copied onto them.
            sr.setMainVo(false);
            srList.add(sr);
        }

        return srList;
    }

    private void repairSettleRecord(List<SettleRecordEntryVO> entryVOList, List<SettleRecordVO> settleRecordVOS) {
        // Pairs the lists by index, which depends on convert2SRList keeping the same size and
        // order.
        int length = entryVOList.size();
        for (int i = 0; i < length; i++) {
            entryVOList.get(i).setLocalSettleAmt(settleRecordVOS.get(i).getLocalTotalSettleamt());
        }
    }

    /**
     * A mutable holder, so later records for the same bill can add to its amounts in place without
     * putting a new value into the map.
     */
    static class WBAmtInfo {
        BigDecimal wbAmt;
        BigDecimal wbLocalAmt;

        WBAmtInfo(BigDecimal wbAmt, BigDecimal wbLocalAmt) {
            this.wbAmt = wbAmt;
            this.wbLocalAmt = wbLocalAmt;
        }
    }
}
