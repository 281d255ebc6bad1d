/*
 * Carries one field mapping for settle records: the bill field key, where on the bill that field
 * sits, and the settle-record field key that receives its value. It is a plain holder with no
 * checks, so any of the three strings may be null.
 */
package kd.fi.arapcommon.service.ext;

/**
 * 结算记录的扩展字段：把单据字段的值带到结算记录的自定义字段
 */
public class SettleRecordExtDataListKeyVO {

    /** 单据字段标识 */
    private String billKey;

    /** 字段位置：head 单据头，其他为分录 */
    private String keyPlace;

    /** 结算记录字段标识 */
    private String settleRecordKey;

    public SettleRecordExtDataListKeyVO() {
    }

    public SettleRecordExtDataListKeyVO(String billKey, String keyPlace, String settleRecordKey) {
        this.billKey = billKey;
        this.keyPlace = keyPlace;
        this.settleRecordKey = settleRecordKey;
    }

    public String getBillKey() {
        return billKey;
    }

    public void setBillKey(String billKey) {
        this.billKey = billKey;
    }

    public String getKeyPlace() {
        return keyPlace;
    }

    public void setKeyPlace(String keyPlace) {
        this.keyPlace = keyPlace;
    }

    public String getSettleRecordKey() {
        return settleRecordKey;
    }

    public void setSettleRecordKey(String settleRecordKey) {
        this.settleRecordKey = settleRecordKey;
    }

    @Override
    public String toString() {
        // Prints all three keys, so a logged mapping shows both ends and the place.
        return "SettleRecordExtDataListKeyVO{billKey=" + billKey + ", keyPlace=" + keyPlace + ", settleRecordKey=" + settleRecordKey + '}';
    }
}
