/*
 * Groups four independent switches for a reverse-settlement run; all start false and are only set
 * and read, with no checks linking them. Unlike SettleSchemeVO, this class does not implement
 * Serializable.
 */
package kd.fi.arapcommon.vo;

/**
 * 功能描述：定义反核销参数
 */
public class UnSettleParam {

    //核销管理单据的反核销参数
    private boolean unSettleByListOP;

    //应收应付单、采购入库单反核销后把需要把退款金额冲掉
    private boolean unSettleByReturn;

    //反核销产生红冲记录
    private boolean redSettleRecord;

    /**
     * Like the other flags, this one stays false until setUnSettleByWriteOff(true) is called.
     */
    private boolean unSettleByWriteOff;

    public boolean isUnSettleByListOP() {
        return unSettleByListOP;
    }

    public void setUnSettleByListOP(boolean unSettleByListOP) {
        this.unSettleByListOP = unSettleByListOP;
    }

    public boolean isUnSettleByReturn() {
        return unSettleByReturn;
    }

    public void setUnSettleByReturn(boolean unSettleByReturn) {
        this.unSettleByReturn = unSettleByReturn;
    }

    public boolean isRedSettleRecord() {
        return redSettleRecord;
    }

    public void setRedSettleRecord(boolean redSettleRecord) {
        this.redSettleRecord = redSettleRecord;
    }

    public boolean isUnSettleByWriteOff() {
        return unSettleByWriteOff;
    }

    public void setUnSettleByWriteOff(boolean unSettleByWriteOff) {
        this.unSettleByWriteOff = unSettleByWriteOff;
    }
}
