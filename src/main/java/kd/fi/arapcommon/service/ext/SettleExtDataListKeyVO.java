/*
 * Describes one extension column of the manual settle list: the bill field key, where on the bill
 * that field sits, and the column title. SettleExtDataLoader builds one for each config row with a
 * non-empty billKey and copies place and title without checking, so either may be null or empty.
 * The no-argument constructor and setters allow filling it field by field.
 */
package kd.fi.arapcommon.service.ext;

/**
 * 手工结算列表的扩展字段：单据字段、所在位置及列标题
 */
public class SettleExtDataListKeyVO {

    /** 单据字段标识（分录字段含分录前缀，如 entry.e_xxx） */
    private String billKey;

    /** 字段位置：head 单据头，detailentry、planentry 等为分录标识 */
    private String billKeyPlace;

    /** 列标题 */
    private String settleBillKeyName;

    public SettleExtDataListKeyVO() {
    }

    public SettleExtDataListKeyVO(String billKey, String billKeyPlace, String settleBillKeyName) {
        this.billKey = billKey;
        this.billKeyPlace = billKeyPlace;
        this.settleBillKeyName = settleBillKeyName;
    }

    public String getBillKey() {
        return billKey;
    }

    public void setBillKey(String billKey) {
        this.billKey = billKey;
    }

    public String getBillKeyPlace() {
        return billKeyPlace;
    }

    public void setBillKeyPlace(String billKeyPlace) {
        this.billKeyPlace = billKeyPlace;
    }

    public String getSettleBillKeyName() {
        return settleBillKeyName;
    }

    public void setSettleBillKeyName(String settleBillKeyName) {
        this.settleBillKeyName = settleBillKeyName;
    }

    @Override
    public String toString() {
        return "SettleExtDataListKeyVO{billKey=" + billKey + ", billKeyPlace=" + billKeyPlace + ", settleBillKeyName=" + settleBillKeyName + '}';
    }
}
