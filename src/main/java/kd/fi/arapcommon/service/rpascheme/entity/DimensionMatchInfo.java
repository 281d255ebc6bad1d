/*
 * Mutable holder for one match element: the query field, the match mode code and the match
 * parameters. Each setter returns this, so an instance can be built in one chain starting from
 * New().
 */
package kd.fi.arapcommon.service.rpascheme.entity;

/**
 * 维度匹配信息：维度字段、匹配关系及匹配参数；setter 返回自身便于链式调用
 */
public class DimensionMatchInfo {

    /** 维度字段（查询字段） */
    private String dimensionKey;

    /** 匹配关系，见 {@link MatchStrategyEnum} */
    private String matchMode;

    /** 匹配参数 */
    private MatchParam matchParam;

    /**
     * Static factory that does the same as the no-arg constructor and gives chained building a
     * starting call.
     */
    public static DimensionMatchInfo New() {
        return new DimensionMatchInfo();
    }

    public String getDimensionKey() {
        return dimensionKey;
    }

    /**
     * Returns this instead of void so calls can chain. No checks are made, so null overwrites the
     * field like any other value.
     */
    public DimensionMatchInfo setDimensionKey(String dimensionKey) {
        this.dimensionKey = dimensionKey;
        return this;
    }

    public String getMatchMode() {
        return matchMode;
    }

    public DimensionMatchInfo setMatchMode(String matchMode) {
        this.matchMode = matchMode;
        return this;
    }

    public MatchParam getMatchParam() {
        return matchParam;
    }

    public DimensionMatchInfo setMatchParam(MatchParam matchParam) {
        this.matchParam = matchParam;
        return this;
    }

    @Override
    public String toString() {
        return "DimensionMatchInfo{dimensionKey=" + dimensionKey + ", matchMode=" + matchMode + ", matchParam=" + matchParam + '}';
    }
}
