/*
 * Converts quantities between a material's units. getUnitRateConv derives a rate from the
 * material's unit conversion records; getBaseunitqty multiplies a quantity by that rate into the
 * base unit and getUnitQty divides by it to convert back, each rounding to the given unit's
 * precision and rounding mode. getPrecision and getPrecisionType read the same two unit fields
 * through the constants, mapping precisionaccount "1", "2" and "3" to half up, down and up.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 数量类字段单位换算
 */
public class UnitConvertHelper {

    /**
     * Field names on a unit object, read by getPrecision and getPrecisionType.
     */
    public final static String UNIT_PRECISION = "precision";
    public final static String UNIT_PRECISIONTYPE = "precisionaccount";
    /**
     * 获取单位换算率：
     * 1. 在物料基本单位和物料换算单位之间进行换算
     * 2. 先计算正向换算率, 分子除以 分母
     * 3. 再计算反向换算率, 分母除以分子
     * 4. 未设置物料单位默认换算率为1
     * @param materialId
     * @param srcUnitId
     * @param desUnitId
     * @return convert rate
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {

        BigDecimal unitRate = BigDecimal.ONE;
        // Equal units give 1 without a lookup. srcUnitId must not be null, since equals is called
        // on it.
        if (srcUnitId.equals(desUnitId)) {
            return unitRate;
        }

        DynamicObject forwardConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
        // A forward record with a non-zero numerator gives numerator / denominator to 10 decimals,
        // e.g. 12 / 1 = 12.0000000000. Otherwise a usable reverse record gives its denominator /
        // numerator, e.g. 1 / 4 = 0.2500000000. When neither record can be used, the rate stays 1.
        if (ObjectUtils.isEmpty(forwardConv) || forwardConv.getInt("numerator") == 0) {
            DynamicObject reverseConv = BaseDataServiceHelper.getMUConv(materialId, desUnitId, srcUnitId);
            if (!ObjectUtils.isEmpty(reverseConv)
                    && reverseConv.getInt("numerator") != 0) {
                unitRate = reverseConv.getBigDecimal("denominator")
                        .divide(reverseConv.getBigDecimal("numerator"), 10, RoundingMode.HALF_UP);
            }
        } else {
            unitRate = forwardConv.getBigDecimal("numerator")
                    .divide(forwardConv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
        }
        if (unitRate == null) {
            unitRate = BigDecimal.ONE;
        }
        return unitRate;
    }

    /**
     * 把交易数量转换成基本数量，并取值
     * @param quantity 交易数量
     * @param covertRate 转换率
     * @param baseUnit 基本单位
     * @return BigDecimal baseunitqty 基本数量
     */
    public static BigDecimal getBaseunitqty(BigDecimal quantity, BigDecimal covertRate, DynamicObject baseUnit) {
        BigDecimal baseunitqty = BigDecimal.ZERO;

        // A null or zero rate counts as 1, so the quantity is only rounded.
        if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
            covertRate = BigDecimal.ONE;
        }

        int precisionaccount = 4;
        int precision = 10;
        if (baseUnit == null) { //未设置单位
            // With no unit, 4 is passed as the legacy rounding constant ROUND_HALF_UP, so the
            // result has 10 decimals rounded half up.
            baseunitqty = quantity.multiply(covertRate).setScale(precision, precisionaccount);
            return baseunitqty;
        }

        precisionaccount = baseUnit.getInt("precisionaccount");
        precision = baseUnit.getInt("precision");
        // Mode 2 truncates, 3 rounds away from zero and any other value rounds half up. Example:
        // 2.5 × 1.333 = 3.3325 at precision 2 gives 3.33, 3.34 and 3.33.
        if (precisionaccount == 2) {
            baseunitqty = quantity.multiply(covertRate).setScale(precision, RoundingMode.DOWN);
        } else if (precisionaccount == 3) {
            baseunitqty = quantity.multiply(covertRate).setScale(precision, RoundingMode.UP);
        } else {
            baseunitqty = quantity.multiply(covertRate).setScale(precision, RoundingMode.HALF_UP);
        }
        return baseunitqty;
    }

    /**
     * 把基本数量转换成交易数量
     * @param baseQuantity 基本数量
     * @param covertRate 转换率
     * @param unit 单位
     * @return BigDecimal unitQty
     */
    public static BigDecimal getUnitQty(BigDecimal baseQuantity, BigDecimal covertRate, DynamicObject unit) {
        BigDecimal unitQty = BigDecimal.ZERO;

        // Replacing a zero rate with 1 also keeps the divisions below from dividing by zero.
        if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
            covertRate = BigDecimal.ONE;
        }

        if (!ObjectUtils.isEmpty(unit)) {
            int precisionaccount = unit.getInt("precisionaccount");
            int precision = unit.getInt("precision");
            if (precisionaccount == 2) {
                // Example: 10 / 3 at precision 2 gives 3.33 here, 3.34 rounding up and 3.33 half
                // up.
                unitQty = baseQuantity.divide(covertRate, precision, RoundingMode.DOWN);
            } else if (precisionaccount == 3) {
                unitQty = baseQuantity.divide(covertRate, precision, RoundingMode.UP);
            } else {
                unitQty = baseQuantity.divide(covertRate, precision, RoundingMode.HALF_UP);
            }
        } else {
            // With no unit, the division is rounded half up to 10 decimals.
            unitQty = baseQuantity.divide(covertRate, 10, RoundingMode.HALF_UP);
        }

        return unitQty;
    }

    /**
     * Without a unit the precision is 10.
     */
    public static int getPrecision(DynamicObject unit) {
        int precision = 10;
        if (unit != null) {
            precision = unit.getInt(UnitConvertHelper.UNIT_PRECISION);
        }
        return precision;
    }

    public static int getPrecisionType(DynamicObject unit) {
        // The result is a legacy BigDecimal rounding constant, not a RoundingMode. A blank or
        // unrecognised precisionaccount keeps half up.
        int precisionType = BigDecimal.ROUND_HALF_UP;
        if (unit != null && StringUtils.isNotBlank(unit.get(UnitConvertHelper.UNIT_PRECISIONTYPE))) {
            String precisionAccount = unit.getString(UnitConvertHelper.UNIT_PRECISIONTYPE);
            switch (precisionAccount) {
                case "1": {
                    precisionType = BigDecimal.ROUND_HALF_UP;
                    break;
                }
                case "2": {
                    precisionType = BigDecimal.ROUND_DOWN;
                    break;
                }
                case "3": {
                    precisionType = BigDecimal.ROUND_UP;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return precisionType;
    }
}
