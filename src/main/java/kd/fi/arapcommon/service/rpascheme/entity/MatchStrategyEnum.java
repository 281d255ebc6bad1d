/*
 * Maps the three match relation codes "0", "1" and "2" to constants and tells whether a code needs
 * its value split by a separator.
 */
package kd.fi.arapcommon.service.rpascheme.entity;

/**
 * RPA智能结算匹配要素的匹配关系（方案分录 matchrelation 的取值）
 */
public enum MatchStrategyEnum {

    /**
     * 等于：按字段值整体匹配
     */
    EQUAL("0"),

    /**
     * 包含：字段值按拆分符拆分后逐个匹配
     */
    CONTAIN("1"),

    /**
     * 被包含：字段值按拆分符拆分后逐个匹配
     */
    CONTAINED("2");

    private final String matchMode;

    MatchStrategyEnum(String matchMode) {
        this.matchMode = matchMode;
    }

    public String getMatchMode() {
        return matchMode;
    }

    /**
     * 匹配关系是否需要按拆分符拆分字段值
     *
     * @param matchMode 匹配关系
     * @return 包含、被包含时为 true
     */
    public static boolean isNeedSplit(String matchMode) {
        // The constants' codes are the receivers of equals, so "0" (equal), null and any unknown
        // code all give false.
        return CONTAIN.matchMode.equals(matchMode) || CONTAINED.matchMode.equals(matchMode);
    }
}
