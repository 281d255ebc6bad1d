/*
 * Carries the settle scheme and settle type that a settle record builder needs; both fields can be
 * replaced through setters after construction.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * @see ISettleRecordBuilder
 */
public class SettleRecordBuildParam {
    /**
     * 结算方案
     */
    private SettleSchemeVO scheme;
    /**
     * 结算类型
     */
    private String settleType;

    /**
     * The arguments are stored as given, with no null checks.
     */
    public SettleRecordBuildParam(SettleSchemeVO scheme, String settleType) {
        this.scheme = scheme;
        this.settleType = settleType;
    }

    public SettleSchemeVO getScheme() {
        return scheme;
    }

    public void setScheme(SettleSchemeVO scheme) {
        this.scheme = scheme;
    }

    public String getSettleType() {
        return settleType;
    }

    public void setSettleType(String settleType) {
        this.settleType = settleType;
    }
}
