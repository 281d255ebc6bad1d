/*
 * A serializable aging bucket whose fields are public and mutable, so they can be set directly as
 * well as through the constructor.
 */
package kd.fi.arapcommon.report.acctage;

import java.io.Serializable;

/**
 * 账龄分组：名称及起止天数（含两端）。起始天数为空表示不限下限，截止天数为空表示不限上限。
 */
public class AcctageGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 分组名称
     */
    public String displayName;

    /**
     * 起始天数
     */
    public Integer beginDay;

    /**
     * 截止天数
     */
    public Integer endDay;

    /**
     * 备注
     */
    public String remark;

    /**
     * Leaves every field null, which by the class rule is a bucket with no lower and no upper
     * bound.
     */
    public AcctageGroup() {
    }

    public AcctageGroup(String displayName, Integer beginDay, Integer endDay) {
        this.displayName = displayName;
        this.beginDay = beginDay;
        this.endDay = endDay;
    }

    public String getDisplayName() {
        return displayName;
    }
}
