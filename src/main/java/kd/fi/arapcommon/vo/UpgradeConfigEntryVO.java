/*
 * Mutable record for one date-bounded slice of an upgrade configuration, carrying its target
 * entity and table, run flags, and the resulting status and error text. Values go through plain
 * setters with no checks, and nothing here enforces an order of status changes.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * 升级任务分录：升级配置按数据日期拆出的一段升级任务及其执行结果
 */
public class UpgradeConfigEntryVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 升级配置 id
     */
    private long billId;

    /**
     * 分录 id，新建前为 0
     */
    private long entryId;

    /**
     * 序号
     */
    private int seq;

    /**
     * 升级的业务对象（实体）
     */
    private String bizObj;

    /**
     * 升级的单据表
     */
    private String tableName;

    /**
     * 数据开始日期
     */
    private Date dataStartDate;

    /**
     * 数据结束日期
     */
    private Date dataEndTime;

    /**
     * 是否新建的升级任务
     */
    private boolean createUpgradeTask;

    /**
     * 是否首次执行
     */
    private boolean first;

    /**
     * 是否按升级插件执行（不加单据并发控制）
     */
    private boolean upgradePlugin;

    /**
     * 执行状态，见 UpgradeExecuteStatusEnum
     */
    private String executeStatus;

    /**
     * 异常信息摘要
     */
    private String exceptionInfo;

    /**
     * 异常堆栈
     */
    private String exceptionInfoTag;

    public long getBillId() {
        return billId;
    }

    /**
     * billId and entryId are primitive longs, so an unset id reads as 0, not null.
     */
    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * seq is an int with a default of 0; nothing here checks that it is unique or in order.
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getBizObj() {
        return bizObj;
    }

    /**
     * bizObj and tableName are set independently; nothing here checks that the table belongs to
     * the entity.
     */
    public void setBizObj(String bizObj) {
        this.bizObj = bizObj;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Date getDataStartDate() {
        return dataStartDate;
    }

    /**
     * dataStartDate and dataEndTime are independent Dates, both null until set, and nothing checks
     * that the start comes before the end.
     */
    public void setDataStartDate(Date dataStartDate) {
        this.dataStartDate = dataStartDate;
    }

    public Date getDataEndTime() {
        return dataEndTime;
    }

    public void setDataEndTime(Date dataEndTime) {
        this.dataEndTime = dataEndTime;
    }

    public boolean isCreateUpgradeTask() {
        return createUpgradeTask;
    }

    /**
     * createUpgradeTask, first and upgradePlugin all default to false.
     */
    public void setCreateUpgradeTask(boolean createUpgradeTask) {
        this.createUpgradeTask = createUpgradeTask;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public boolean isUpgradePlugin() {
        return upgradePlugin;
    }

    public void setUpgradePlugin(boolean upgradePlugin) {
        this.upgradePlugin = upgradePlugin;
    }

    public String getExecuteStatus() {
        return executeStatus;
    }

    /**
     * executeStatus is a plain string; the UpgradeExecuteStatusEnum values are not enforced here.
     */
    public void setExecuteStatus(String executeStatus) {
        this.executeStatus = executeStatus;
    }

    public String getExceptionInfo() {
        return exceptionInfo;
    }

    /**
     * exceptionInfo and exceptionInfoTag are both null until set, and no length limit is applied
     * here.
     */
    public void setExceptionInfo(String exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
    }

    public String getExceptionInfoTag() {
        return exceptionInfoTag;
    }

    public void setExceptionInfoTag(String exceptionInfoTag) {
        this.exceptionInfoTag = exceptionInfoTag;
    }
}
