package kd.fi.arapcommon.api.settle;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.api.param.SettleResult;

/**
 * @description: 结算接口：不指定金额结算与指定金额结算
 * 主方、辅方单据标识为空时使用实现类的默认单据
 *
 */
@KSObject
public interface ISettleService {

    /**
     * 单张主方单据与单张辅方单据结算
     */
    @KSMethod
    SettleResult settle(long orgId, long mainBillId, long asstBillId);

    /**
     * 单张主方单据与指定标识的单张辅方单据结算
     */
    @KSMethod
    SettleResult settle(long orgId, long mainBillId, String asstEntity, long asstBillId);

    /**
     * 指定主方、辅方单据标识的单张单据结算
     */
    @KSMethod
    SettleResult settle(long orgId, String mainEntity, long mainBillId, String asstEntity, long asstBillId);

    /**
     * 多张主方单据与多张辅方单据结算
     */
    @KSMethod
    SettleResult settle(long orgId, Set<Long> mainBillIdSet, Set<Long> asstBillIdSet);

    /**
     * 多张主方单据与指定标识的多张辅方单据结算
     */
    @KSMethod
    SettleResult settle(long orgId, Set<Long> mainBillIdSet, String asstEntity, Set<Long> asstBillIdSet);

    /**
     * 指定主方、辅方单据标识的多张单据结算
     */
    @KSMethod
    SettleResult settle(long orgId, String mainEntity, Set<Long> mainBillIdSet, String asstEntity, Set<Long> asstBillIdSet);

    /**
     * 按不指定金额结算参数结算
     */
    @KSMethod
    SettleResult settle(NoAssignSettleParam param);

    /**
     * 按表头指定金额结算
     */
    @KSMethod
    SettleResult assignSettle(long orgId, long mainBillId, BigDecimal mainSettleAmt,
                              long asstBillId, BigDecimal asstSettleAmt);

    /**
     * 按表头指定金额结算，指定辅方单据标识
     */
    @KSMethod
    SettleResult assignSettle(long orgId, long mainBillId, BigDecimal mainSettleAmt,
                              String asstEntity, long asstBillId, BigDecimal asstSettleAmt);

    /**
     * 按表头指定金额结算，指定主方、辅方单据标识
     */
    @KSMethod
    SettleResult assignSettle(long orgId, String mainEntity, long mainBillId, BigDecimal mainSettleAmt,
                              String asstEntity, long asstBillId, BigDecimal asstSettleAmt);

    /**
     * 按分录指定金额结算
     */
    @KSMethod
    SettleResult assignSettle(long orgId, long mainBillId, long mainBillEntryId, BigDecimal mainSettleAmt,
                              long asstBillId, long asstBillEntryId, BigDecimal asstSettleAmt);

    /**
     * 按分录指定金额结算，指定辅方单据标识
     */
    @KSMethod
    SettleResult assignSettle(long orgId, long mainBillId, long mainBillEntryId, BigDecimal mainSettleAmt,
                              String asstEntity, long asstBillId, long asstBillEntryId, BigDecimal asstSettleAmt);

    /**
     * 按分录指定金额结算，指定主方、辅方单据标识
     */
    @KSMethod
    SettleResult assignSettle(long orgId, String mainEntity, long mainBillId, long mainBillEntryId, BigDecimal mainSettleAmt,
                              String asstEntity, long asstBillId, long asstBillEntryId, BigDecimal asstSettleAmt);

    /**
     * 按指定金额结算参数结算
     */
    @KSMethod
    SettleResult assignSettle(AssignSettleParam param);
}
