package kd.fi.arapcommon.api.settle;

import java.util.Date;
import java.util.Set;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * @description: 修改结算日期接口
 *
 */
@KSObject
public interface IUpdateSettleDateService {

    /**
     * 按主方单据ID查询结算记录并修改结算日期
     *
     * @param orgId 结算组织
     * @param mainBillIds 主方单据ID
     * @param settleDate 新结算日期
     */
    @KSMethod
    void updateSettleDateByBillId(long orgId, Set<Long> mainBillIds, Date settleDate);

    /**
     * 按主方单据编号查询结算记录并修改结算日期
     *
     * @param orgId 结算组织
     * @param mainBillNos 主方单据编号
     * @param settleDate 新结算日期
     */
    @KSMethod
    void updateSettleDateByBillNo(long orgId, Set<String> mainBillNos, Date settleDate);

    /**
     * 直接修改指定结算记录的结算日期
     *
     * @param orgId 结算组织
     * @param settleRecordPKs 结算记录ID
     * @param settleDate 新结算日期
     */
    @KSMethod
    void updateSettleDate(long orgId, Set<Long> settleRecordPKs, Date settleDate);
}
