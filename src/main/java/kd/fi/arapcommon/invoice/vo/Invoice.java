/*
 * Serializable request object grouping a split-or-merge flag with a BaseInfo and an AmtInfo. It
 * only holds them, with no defaults or validation.
 */
package kd.fi.arapcommon.invoice.vo;

import java.io.Serializable;

/**
 * 开票请求：拆分/合并标识、基础信息和金额信息
 */
public class Invoice implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 拆分或合并标识（2 为合并）
     */
    private String splitOrMergeFlag;

    /**
     * 基础信息
     */
    private BaseInfo baseInfo;

    /**
     * 金额信息
     */
    private AmtInfo amtInfo;

    public String getSplitOrMergeFlag() {
        return splitOrMergeFlag;
    }

    public void setSplitOrMergeFlag(String splitOrMergeFlag) {
        this.splitOrMergeFlag = splitOrMergeFlag;
    }

    public BaseInfo getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(BaseInfo baseInfo) {
        // Both parts start as null, so getBaseInfo and getAmtInfo return null until they are set.
        this.baseInfo = baseInfo;
    }

    public AmtInfo getAmtInfo() {
        return amtInfo;
    }

    public void setAmtInfo(AmtInfo amtInfo) {
        this.amtInfo = amtInfo;
    }
}
