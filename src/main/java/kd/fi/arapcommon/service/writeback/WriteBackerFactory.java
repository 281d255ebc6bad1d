/*
 * Static factory that hands out IFinEntryWriteBacker implementations. Each method builds a new
 * instance of one concrete class on every call and passes writeBackFormId through unchanged, so no
 * instance is cached or shared between callers. The first four methods cover the 会计明细 and 计划明细
 * tabs in lock and settle variants. The last two cover the 计价 tabs with proportion-based lock
 * handlers.
 */
package kd.fi.arapcommon.service.writeback;

import kd.fi.arapcommon.service.writeback.decorate.DetailEntryLockWriteBacker;
import kd.fi.arapcommon.service.writeback.decorate.DetailEntrySettleWriteBacker;
import kd.fi.arapcommon.service.writeback.decorate.IFinEntryWriteBacker;
import kd.fi.arapcommon.service.writeback.decorate.PlanEntryLockWriteBacker;
import kd.fi.arapcommon.service.writeback.decorate.PlanEntrySettleWriteBacker;
import kd.fi.arapcommon.service.writeback.decorate.PremiumPlanEntryProportionLockWriteBacker;
import kd.fi.arapcommon.service.writeback.decorate.PremiumProportionLockWriteBacker;

/**
 * 回写处理器工厂
 *
 */
public class WriteBackerFactory {

    /*===============================会计明细页签 start ===============================*/

    /**
     * 获取会计引用单据【会计明细】页签回写处理器
     *
     * @param writeBackFormId 回写单据
     * @return 回写处理器
     */
    public static IFinEntryWriteBacker getDetailEntryLockWriteBacker(String writeBackFormId) {
        // Returns a fresh DetailEntryLockWriteBacker, so a caller that needs state kept across
        // calls must hold on to the returned object itself.
        return new DetailEntryLockWriteBacker(writeBackFormId);
    }

    /**
     * 获取会计引用单据【计划明细】页签回写处理器
     *
     * @param writeBackFormId 回写单据
     * @return 回写处理器
     */
    public static IFinEntryWriteBacker getPlanEntryLockWriteBacker(String writeBackFormId) {
        return new PlanEntryLockWriteBacker(writeBackFormId);
    }

    /**
     * 获取会计引用单据【会计明细】页签核销处理器
     *
     * @param writeBackFormId 回写单据
     * @return 核销回写处理器
     */
    public static IFinEntryWriteBacker getDetailEntrySettleWriteBacker(String writeBackFormId) {
        // Settle variant of the detail-tab handler, built from the same single constructor
        // argument as the lock variant.
        return new DetailEntrySettleWriteBacker(writeBackFormId);
    }

    /**
     * 获取会计引用单据【计划明细】页签核销处理器
     *
     * @param writeBackFormId 回写单据
     * @return 核销回写处理器
     */
    public static IFinEntryWriteBacker getPlanEntrySettleWriteBacker(String writeBackFormId) {
        return new PlanEntrySettleWriteBacker(writeBackFormId);
    }

    /*===============================会计明细页签 end ===============================*/


    /*===============================计价明细页签 start ===============================*/

    /**
     * 获取计价引用单据【会计服务费用明细】页签回写处理器
     *
     * @param writeBackFormId 回写单据
     * @return 回写处理器
     */
    public static IFinEntryWriteBacker getPremiumLockWriteBacker(String writeBackFormId) {
        // Both 计价 methods return proportion lock handlers, one for each tab.
        return new PremiumProportionLockWriteBacker(writeBackFormId);
    }

    /**
     * 获取【会计服务费用明细】页签回写处理器
     *
     * @param writeBackFormId 回写单据
     * @return 回写处理器
     */
    public static IFinEntryWriteBacker getPremiumPlanEntryLockWriteBacker(String writeBackFormId) {
        return new PremiumPlanEntryProportionLockWriteBacker(writeBackFormId);
    }

    /*===============================计价明细页签 end ===============================*/
}
