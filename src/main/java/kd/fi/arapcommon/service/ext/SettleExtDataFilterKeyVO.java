/*
 * Value pair read from one filter config row: the bill field key and an optional filter field key
 * that it replaces. SettleExtDataLoader creates these only for rows whose filedKey is non-empty,
 * while matchFieldKey may be empty or null. toString prints both values.
 */
package kd.fi.arapcommon.service.ext;

/**
 * 手工结算的扩展过滤字段：单据字段及其对应的手工结算过滤条件字段
 */
public class SettleExtDataFilterKeyVO {

    /** 单据字段标识 */
    private String filedKey;

    /** 被替换的过滤条件字段标识，为空时不替换 */
    private String matchFieldKey;

    public SettleExtDataFilterKeyVO() {
    }

    public SettleExtDataFilterKeyVO(String filedKey, String matchFieldKey) {
        this.filedKey = filedKey;
        this.matchFieldKey = matchFieldKey;
    }

    public String getFiledKey() {
        return filedKey;
    }

    public void setFiledKey(String filedKey) {
        this.filedKey = filedKey;
    }

    public String getMatchFieldKey() {
        return matchFieldKey;
    }

    public void setMatchFieldKey(String matchFieldKey) {
        this.matchFieldKey = matchFieldKey;
    }

    @Override
    public String toString() {
        return "SettleExtDataFilterKeyVO{filedKey=" + filedKey + ", matchFieldKey=" + matchFieldKey + '}';
    }
}
