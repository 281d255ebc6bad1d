/*
 * Static helpers that write an amount back from a bill to its budget-related entries, through
 * write-back services taken from BeanFactory. Each call builds one EntryWBParam with the PUSH
 * write-back type, the given amount and the forward flag, then hands the bill and that param to
 * one or two services.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.enums.EntryWBTypeEnum;
import kd.fi.arapcommon.writeback.entry.ApMaterialEntryWBService;
import kd.fi.arapcommon.writeback.entry.ApPlanEntryWBService;
import kd.fi.arapcommon.writeback.entry.EntryWBParam;
import kd.fi.arapcommon.writeback.entry.PrePlanWBService;

@Deprecated
public class EntryWBServiceHelper {

    /**
     * 预付预算回写ap应付回写预算领料金额或者金额
     * @param bill
     * @param wbAmt
     * @param forward
     */
    @Deprecated
    public static void wbApLockAmt4Pre(DynamicObject bill, BigDecimal wbAmt, boolean forward) {
        // 预付预算回写ap应付回写预算领料金额或者金额
        PrePlanWBService planWBService = BeanFactory.getBean(PrePlanWBService.class);
        // The material service runs before the plan service, and both get the same param object,
        // so each sees the same amount and direction.
        ApMaterialEntryWBService materialWBService = BeanFactory.getBean(ApMaterialEntryWBService.class);
        EntryWBParam param = new EntryWBParam();
        param.setWbType(EntryWBTypeEnum.PUSH.getValue());
        // The forward flag is passed through unchanged; the services decide what each value means.
        param.setForward(forward);
        param.setWbAmt(wbAmt);
        // 回写预算领料金额
        materialWBService.execute(bill, param);
        // 回写预算
        planWBService.execute(bill, param);
    }

    /**
     * ap物料回写/回退预算领料
     * @param bill
     * @param wbAmt
     * @param forward
     */
    @Deprecated
    public static void wbApMaterialLockAmt(DynamicObject bill, BigDecimal wbAmt, boolean forward) {
        // Same as wbApLockAmt4Pre, but runs only the material write-back.
        ApMaterialEntryWBService materialWBService = BeanFactory.getBean(ApMaterialEntryWBService.class);
        EntryWBParam param = new EntryWBParam();
        param.setWbType(EntryWBTypeEnum.PUSH.getValue());
        param.setForward(forward);
        param.setWbAmt(wbAmt);
        // 回写预算领料金额
        materialWBService.execute(bill, param);
    }

    /**
     * ap计划回写/回退预算
     * @param bill
     * @param wbAmt
     * @param forward
     */
    @Deprecated
    public static void wbApPlanLockAmt(DynamicObject bill, BigDecimal wbAmt, boolean forward) {
        // Runs only the plan write-back, using ApPlanEntryWBService rather than the
        // PrePlanWBService that wbApLockAmt4Pre uses.
        ApPlanEntryWBService planWBService = BeanFactory.getBean(ApPlanEntryWBService.class);
        EntryWBParam param = new EntryWBParam();
        param.setWbType(EntryWBTypeEnum.PUSH.getValue());
        param.setForward(forward);
        param.setWbAmt(wbAmt);
        // 回写预算
        planWBService.execute(bill, param);
    }
}
