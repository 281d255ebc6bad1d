/*
 * Mutable name and count pair for one counterparty. The count is a boxed Integer, so it may be
 * null, and both fields can be replaced after construction.
 */
package kd.fi.arapcommon.service.settleconsole;

/**
 * 往来单位的可结算单据数：结算控制台左侧树节点的名称与计数
 */
public class AsstactCount {

    /** 往来单位名称 */
    private String name;

    /** 单据（合计显示）或分录（明细显示）数量 */
    private Integer count;

    public AsstactCount(String name, Integer count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
