/*
 * Carries a bill type id plus the business type and line type ids for it; the constructor fixes
 * all three and no setters exist.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;

/**
 * 单据类型对应的业务类型和行类型：提交时给空的业务类型、行类型赋值
 */
public class LineTypeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long billTypeId;

    private long bizTypeId;

    private long lineTypeId;

    /**
     * All three parameters are long, so passing them in a swapped order still compiles.
     */
    public LineTypeInfo(long billTypeId, long bizTypeId, long lineTypeId) {
        this.billTypeId = billTypeId;
        this.bizTypeId = bizTypeId;
        this.lineTypeId = lineTypeId;
    }

    public long getBillTypeId() {
        return billTypeId;
    }

    public long getBizTypeId() {
        return bizTypeId;
    }

    public long getLineTypeId() {
        return lineTypeId;
    }
}
