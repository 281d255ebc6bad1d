/*
 * A serializable value holder for one AppCache lock. It records the locked bill id, a trace id,
 * the lock time and the instance id of the machine that took the lock.
 */
package kd.fi.arapcommon.service.concurrency;

import java.io.Serializable;
import java.util.Date;

/**
 * @ClassName AppCacheLockParam
 * @Description AppCache锁的参数
 */
public class AppCacheLockParam implements Serializable {

    /**
     * 单据ID
     */
    private long id;
    /**
     * 追踪ID
     */
    private String traceId;
    /**
     * 加锁时间
     */
    private Date lockTime;
    /**
     * 加锁的机器实例ID
     */
    private String instanceId;

    /**
     * With this constructor, id stays 0 and the other fields stay null until the setters are
     * called.
     */
    public AppCacheLockParam() {
    }

    /**
     * @param id 单据ID
     * @param traceId 追踪ID
     * @param lockTime 加锁时间
     * @Deprecated 使用{@link #AppCacheLockParam(long, java.lang.String, java.util.Date, java.lang.String)}
     */
    @Deprecated
    public AppCacheLockParam(long id, String traceId, Date lockTime) {
        // The deprecated constructor leaves instanceId null, so the lock does not record which
        // machine instance holds it.
        this.id = id;
        this.traceId = traceId;
        this.lockTime = lockTime;
    }

    public AppCacheLockParam(long id, String traceId, Date lockTime, String instanceId) {
        this.id = id;
        this.traceId = traceId;
        this.lockTime = lockTime;
        this.instanceId = instanceId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Date getLockTime() {
        return lockTime;
    }

    public void setLockTime(Date lockTime) {
        this.lockTime = lockTime;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, and a null shows as 'null'. The id and the
        // date are printed raw.
        return "AppCacheLockParam{" +
                "id=" + id +
                ", traceId='" + traceId + '\'' +
                ", lockTime=" + lockTime +
                ", instanceId='" + instanceId + '\'' +
                '}';
    }
}
