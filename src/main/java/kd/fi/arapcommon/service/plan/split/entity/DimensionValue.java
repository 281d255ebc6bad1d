/*
 * Immutable pairing of a dimension field key with the value one line holds for it; toString shows
 * both for logging.
 */
package kd.fi.arapcommon.service.plan.split.entity;

/**
 * 计划拆分维度的取值：维度字段及该分录在此维度上的值
 */
public class DimensionValue {

    /** 维度字段 */
    private final String dimensionKey;

    /** 维度值 */
    private final Object dimensionValue;

    /**
     * Both arguments are stored as given, null included, with no copying or checks.
     */
    public DimensionValue(String dimensionKey, Object dimensionValue) {
        this.dimensionKey = dimensionKey;
        this.dimensionValue = dimensionValue;
    }

    public String getDimensionKey() {
        return dimensionKey;
    }

    public Object getDimensionValue() {
        return dimensionValue;
    }

    @Override
    public String toString() {
        return "DimensionValue{dimensionKey=" + dimensionKey + ", dimensionValue=" + dimensionValue + '}';
    }
}
