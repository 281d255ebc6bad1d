/*
 * Holds one operation's key, bill entity and a text buffer that callers append to; BizLogger
 * creates these and hands them out per thread.
 */
package kd.fi.arapcommon.service.log;

/**
 * 业务日志：一次操作过程中在当前线程累积的日志文本
 */
public class BizLog {

    /** 操作标识 */
    private final String opKey;

    /** 单据实体标识 */
    private final String billEntity;

    private final StringBuilder sb = new StringBuilder();

    public BizLog(String opKey, String billEntity) {
        this.opKey = opKey;
        this.billEntity = billEntity;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getBillEntity() {
        return billEntity;
    }

    /**
     * Returns the live buffer, not a copy, so text appended through it is what isEmpty checks.
     */
    public StringBuilder getSb() {
        return sb;
    }

    /**
     * 是否没有日志内容
     */
    public boolean isEmpty() {
        return sb.length() == 0;
    }
}
