/*
 * Base class for settlement write-back. Subclasses supply writeBack over settlement records.
 * Auxiliary-dimension entries are first turned into records by convert2SRList and then sent
 * through that same writeBack. repairSettleRecord copies the local amounts computed during
 * write-back back onto the entries, and needWBLock decides whether lock write-back applies.
 */
package kd.fi.arapcommon.writeback.settle;

import java.util.ArrayList;
import java.util.List;

import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public abstract class AbstractSettleWBService implements ISettleWBService{

    @Override
    public abstract void writeBack(List<SettleRecordVO> recordVOList, SettleSchemeVO scheme);

    /**
     * The converted list is not kept here, so a caller that needs repairSettleRecord must build
     * its own list with convert2SRList and pass that list to writeBack.
     */
    @Override
    public void writeBackAsst(List<SettleRecordEntryVO> entryVOList, SettleSchemeVO scheme) {
        // 转换格式，调用写回方法
        writeBack(convert2SRList(entryVOList), scheme);
    }

    /**
     * 辅助核销记录的回写信息格式转换
     *
     * @param entryVOList 辅助核销记录VO列表
     * @return 核销记录VO列表
     */
    protected List<SettleRecordVO> convert2SRList(List<SettleRecordEntryVO> entryVOList) {
        // 转换
        List<SettleRecordVO> srList = new ArrayList<>(entryVOList.size());
        SettleRecordVO sr = null;
        for (SettleRecordEntryVO entry : entryVOList) {
            // One new record per entry, so the output list has the same size and order as the
            // input; repairSettleRecord relies on that index match.
            sr = new SettleRecordVO();
            // 主单标识
            sr.setMainBillId(entry.getBillId());
            sr.setMainBillEntryId(entry.getBillEntryId());
            // 核销数据
            sr.setTotalSettleAmt(entry.getSettleAmt());
            sr.setLocalTotalSettleamt(entry.getLocalSettleAmt());
            sr.setExchangeRate(entry.getExchangeRate());
            sr.setSettleType(entry.getSettleType());
            sr.setSettleEntry(entry.getSettleEntry());
            sr.setAutoSettleType(entry.getAutoSettleType());
            // 是否主单核销记录
            sr.setMainVo(false);
            // 核销单
            sr.setBillEntity(entry.getBillEntity());

            srList.add(sr);
        }
        return srList;
    }

    /**
     * 修复辅助维度上的核销记录
     *
     * @param entryVOList     辅助维度上核销记录
     * @param settleRecordVOS 回写的核销记录，取回写之后的计算好的本位币金额
     */
    protected void repairSettleRecord(List<SettleRecordEntryVO> entryVOList, List<SettleRecordVO> settleRecordVOS) {
        // Pairs the two lists by index, so settleRecordVOS must be at least as long as entryVOList
        // and in the same order. A shorter list throws IndexOutOfBoundsException.
        int length = entryVOList.size();
        for (int i = 0; i < length; i++) {
            // 只更新本币核销金额
            entryVOList.get(i).setLocalSettleAmt(settleRecordVOS.get(i).getLocalTotalSettleamt());
        }
    }

    /**
     * 是否需要写回锁定
     *
     * @param result          回写信息
     * @param scheme          核销信息
     * @param possibleSources 可能的来源实体，可变参数，可选
     * @return 是否需要写回锁定
     */
    protected boolean needWBLock(SettleRecordVO result, SettleSchemeVO scheme, String... possibleSources) {
        // Each later check can only set the flag to true and never clears it. For example, a
        // settle scheme that is only by BOTP still needs a lock when it is an adjustment or has a
        // writeoff settle relation.
        boolean needWBLock = false;
        if (scheme.isSettle()) {// 核销
            if (!scheme.isOnlyByBotp() && !scheme.isTransferPay()
                    && !scheme.isLiquidateSettle() && !scheme.isClaim()) {
                needWBLock = true;
            }
            // 调整单核销也需要写回锁定
            if (scheme.isAdjust()) {
                needWBLock = true;
            }
            // 预提核销需要锁定预提单
            if (SettleRelationEnum.APWRITEOFF.getValue().equals(scheme.getSettleRelation()) ||
                    SettleRelationEnum.ARWRITEOFF.getValue().equals(scheme.getSettleRelation())) {
                needWBLock = true;
            }
        } else {// 反核销
            // The conditions short-circuit, so isBotpSettleRecord and its core-bill lookup run
            // only for settle types other than manual and match, outside list unsettle.
            if (SettleTypeEnum.MANUAL.getValue().equals(result.getSettleType()) // 手工核销
                    || SettleTypeEnum.MATCH.getValue().equals(result.getSettleType())
                    || scheme.isUnSettleByListOP()//列表反核销
                    || !isBotpSettleRecord(result, scheme, possibleSources)) {// 非上游 核销
                needWBLock = true;
            }
        }
        return needWBLock;
    }

    /**
     * 判断目标单是否上游单核销的
     *
     * @param result          回写信息
     * @param scheme          核销信息
     * @param possibleSources 可能的来源实体，可变参数，可选
     * @return 是否上游单核销
     */
    private boolean isBotpSettleRecord(SettleRecordVO result, SettleSchemeVO scheme, String... possibleSources) {
        // autoSettleType "1" or "5" counts as upstream. "0" defers to ArApHelper.verifyByCoreBill
        // and inverts its result. Any other value, including null, counts as not upstream, which
        // makes needWBLock return true.
        boolean isBotpSettle = false;
        String autoSettleType = result.getAutoSettleType();
        if ("1".equals(autoSettleType)
                || "5".equals(autoSettleType)) {
            // 上游单核销
            isBotpSettle = true;
        } else if ("0".equals(autoSettleType)) {
            // 按核心单据判断
            isBotpSettle = !ArApHelper.verifyByCoreBill(result.getSettleType(), scheme.getAsstBillId(), scheme.getAsstEntity(), possibleSources);
        }
        return isBotpSettle;
    }
}
