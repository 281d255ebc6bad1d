/*
 * Applies a settlement write-back to a bill's plan entries and keeps their base-currency settled
 * and unsettled amounts in step. The constructor sets up an ordinal entry write-backer with the
 * plan price-tax total, unsettled and settled amount keys and the header currency. Every public
 * overload passes the bill, the entries, the amount and a new SettleWriteBackCallBack to that
 * inner write-backer. The callback fills the base-currency fields using the bill's exchange rate,
 * quotation mode and base currency precision.
 */
package kd.fi.arapcommon.service.writeback.decorate;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.writeback.base.EntryWriteBackParam;
import kd.fi.arapcommon.service.writeback.base.IEntryWriteBacker;
import kd.fi.arapcommon.service.writeback.base.OrdinalEntryWriteBacker;
import kd.fi.arapcommon.service.writeback.base.WriteBackCallBack;

/**
 * 计划结算金额及本位币金额回写装饰类，依据:计划分录价税合计-回写值。回写装饰默认操作计划分录，若要操作其他分录请重载方法
 */
public class PlanEntrySettleWriteBacker implements IFinEntryWriteBacker {
    /**
     * Configured once in the constructor and shared by every later call on this instance, so all
     * write-backs use the same plan entry keys.
     */
    private final IEntryWriteBacker writeBacker;
    private final BillModel billModel;

    /**
     * The entity number picks the BillModel whose field keys are used here and in the callback.
     * init runs before the constructor returns, so the inner write-backer is configured before any
     * write-back call.
     */
    public PlanEntrySettleWriteBacker(final String entityNumber) {
        this.billModel = BillModelFactory.getModel(entityNumber);
        this.writeBacker = new OrdinalEntryWriteBacker();
        EntryWriteBackParam param = new EntryWriteBackParam();
        param.setEntryPriceTaxTotalKey(billModel.P_PLANPRICETAX);
        param.setEntryUnWriteBackKey(billModel.P_UNPLANSETTLEAMT);
        param.setEntryWriteBackKey(billModel.P_PLANSETTLEDAMT);
        param.setCurrencyKey(billModel.HEAD_CURRENCY);
        writeBacker.init(param);
    }

    @Override
    public void directWriteBack(DynamicObject finBill, BigDecimal writeBackAmt) {
        // Without an explicit collection, the bill's whole plan entry collection is the write-back
        // target.
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection(this.billModel.P_ENTRY);
        this.directWriteBack(finBill, planEntries, writeBackAmt);

    }

    @Override
    public void directWriteBack(DynamicObject finBill, DynamicObjectCollection planEntries, BigDecimal writeBackAmt) {
        // The callback keeps no fields of its own and reads billModel from the enclosing instance,
        // so a fresh one per call carries no state between calls.
        writeBacker.directWriteBack(finBill, planEntries, writeBackAmt, new SettleWriteBackCallBack());
    }

    @Override
    public void inverseWriteBack(DynamicObject finBill, BigDecimal writeBackAmt) {
        // Same plan entry lookup as the direct path, so both directions work on the same
        // collection by default.
        DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection(this.billModel.P_ENTRY);
        this.inverseWriteBack(finBill, planEntries, writeBackAmt);
    }

    @Override
    public void inverseWriteBack(DynamicObject finBill, DynamicObjectCollection planEntries, BigDecimal writeBackAmt) {
        writeBacker.inverseWriteBack(finBill, planEntries, writeBackAmt, new SettleWriteBackCallBack());
    }

    /**
     * 回写回调
     */
    class SettleWriteBackCallBack implements WriteBackCallBack {
        /**
         * 初始化回写本位币(使用分录价税合计本位币初始化未结算值)
         *
         * @param writeBackEntry 回写分录
         */
        @Override
        public void writeBackInitial(DynamicObject writeBackEntry) {
            // Puts the entry back in the fully unsettled state: the whole base price-tax total
            // counts as unsettled.
            writeBackEntry.set(billModel.P_UNPLANSETTLELOCAMT, writeBackEntry.getBigDecimal(billModel.P_PLANPRICETAXLOC));
            // 已结算本位币置零
            writeBackEntry.set(billModel.P_PLANSETTLEDLOCAMT, BigDecimal.ZERO);
        }

        /**
         * 回写完成时设置本位币(已结算为价税合计本位币，未结算置零)
         *
         * @param writeBackEntry 回写分录
         */
        @Override
        public void writeBackFinish(DynamicObject writeBackEntry) {
            // The settled base amount is copied from the stored base total rather than converted,
            // so a fully settled entry matches that total exactly and leaves zero unsettled.
            writeBackEntry.set(billModel.P_PLANSETTLEDLOCAMT, writeBackEntry.getBigDecimal(billModel.P_PLANPRICETAXLOC));
            writeBackEntry.set(billModel.P_UNPLANSETTLELOCAMT, BigDecimal.ZERO);
        }

        /**
         * 回写实例方法，根据分录已结算金额回写该值的本位币金额
         *
         * @param finBill        源单据
         * @param writeBackEntry 回写分录
         */
        @Override
        public void writeBacking(DynamicObject finBill, DynamicObject writeBackEntry) {
            // This converts the entry's whole settled amount and sets it as the base settled total;
            // the unsettled base amount is the base price-tax total less that value.
            BigDecimal localAmt = this.getLocalAmt(finBill, writeBackEntry.getBigDecimal(billModel.P_PLANSETTLEDAMT));
            // For example, with a base total of 700.00 and a converted settled amount of 350.00,
            // settled base becomes 350.00 and unsettled base becomes 350.00.
            writeBackEntry.set(billModel.P_PLANSETTLEDLOCAMT, localAmt);
            writeBackEntry.set(billModel.P_UNPLANSETTLELOCAMT, writeBackEntry.getBigDecimal(billModel.P_PLANPRICETAXLOC).subtract(localAmt));
        }

        /**
         * 该方法用于计算原币金额对应的本位币金额
         * @param finBill 源单据
         * @param srcAmt 原币
         * @return 本位币金额
         */
        private BigDecimal getLocalAmt(DynamicObject finBill, BigDecimal srcAmt) {
            // The base currency precision sets the scale of the result in both branches below.
            int basePrecision = this.getPrecision(finBill);
            BigDecimal exchange = finBill.getBigDecimal(billModel.HEAD_EXCHANGERATE);
            // 换算方式为"1"时按汇率相除，否则相乘
            if ("1".equals(finBill.getString(billModel.HEAD_QUOTATION))) {
                // For example, 100 at rate 6.5 with precision 2 gives 15.38 (HALF_UP). A zero rate
                // makes BigDecimal.divide throw ArithmeticException.
                return srcAmt.divide(exchange, basePrecision, RoundingMode.HALF_UP);
            } else {
                // For example, 100 × 6.5 = 650.0, which is then scaled to 650.00. Rounding happens
                // only after the full-precision product.
                return srcAmt.multiply(exchange).setScale(basePrecision, RoundingMode.HALF_UP);
            }
        }

        private int getPrecision(DynamicObject finBill) {
            DynamicObject baseCurrency = finBill.getDynamicObject(billModel.HEAD_BASECURRENCY);
            // With no base currency on the bill, amounts round to 2 decimal places; otherwise the
            // currency's amtprecision is used.
            return baseCurrency == null ? 2 : baseCurrency.getInt("amtprecision");
        }
    }
}
