/*
 * Which entry a settlement runs on, detail or plan, stored as the integers 1 and 2 that getValue
 * returns.
 */
package kd.fi.arapcommon.enums;

/**
 * description: 结算分录（结算记录的 settleentry，结算方案的结算分录参数） <br/>
 */
public enum SettleEntryEnum {

    /**
     * 按明细分录结算
     */
    DETAIL(1),

    /**
     * 按计划分录结算
     */
    PLAN(2);

    private final int value;

    SettleEntryEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
