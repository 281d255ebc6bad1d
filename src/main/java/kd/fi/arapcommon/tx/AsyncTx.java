/*
 * Plain record of one async transaction row. AsyncTxService fills it from the stored record, runs
 * the named execute class with the params, then raises executeTimes, sets state and saves the row
 * back through txObj. Keeping the loaded record itself is what lets the same row be saved after
 * execution.
 */
package kd.fi.arapcommon.tx;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 异步事务记录：记录要补偿执行的业务逻辑（执行类及其参数）和执行状态
 */
@Deprecated
public class AsyncTx {

    /** 异步事务记录单据 */
    private DynamicObject txObj;
    /**
     * Typed as Object because it is copied straight from the record's primary key value.
     */
    private Object id;
    private String group;
    private String action;
    private String task;
    private String xid;
    /** 执行类：含公共方法 execute(String params) 的类名 */
    private String executeClass;
    /** 执行参数 */
    private String params;
    private Date createTime;
    /** 已执行次数 */
    private int executeTimes;
    /** 状态：err 执行失败，success 执行成功 */
    private String state;

    public DynamicObject getTxObj() {
        return txObj;
    }

    public void setTxObj(DynamicObject txObj) {
        this.txObj = txObj;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getExecuteClass() {
        return executeClass;
    }

    public void setExecuteClass(String executeClass) {
        this.executeClass = executeClass;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public int getExecuteTimes() {
        return executeTimes;
    }

    /**
     * Plain setter. The service adds one per attempt, whether it succeeds or fails, so the count
     * includes failed runs.
     */
    public void setExecuteTimes(int executeTimes) {
        this.executeTimes = executeTimes;
    }

    public String getState() {
        return state;
    }

    /**
     * Accepts any string. handleSuccess and handleException write "success" or "err", and parsing
     * copies whatever the record holds.
     */
    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // txObj, params and createTime are not printed. The service logs this text before each run
        // and again on failure.
        return "AsyncTx{id=" + id + ", group=" + group + ", action=" + action + ", task=" + task + ", xid=" + xid + ", executeClass="
            + executeClass + ", executeTimes=" + executeTimes + ", state=" + state + '}';
    }
}
