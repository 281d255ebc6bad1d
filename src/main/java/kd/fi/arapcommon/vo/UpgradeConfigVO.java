/*
 * Serializable holder for the settings and progress of one data-upgrade run. It pairs a bill and
 * entry id with the plugin, table, date window, interval, run count, trace id and status flags,
 * and only stores and returns them. No method checks or links the fields, so callers decide which
 * combinations are valid. Two accessor pairs share the run-count field, and toString renders the
 * values for logs.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.Date;

public class UpgradeConfigVO implements Serializable {

    /**
     * A fixed serial id keeps serialized instances readable across builds as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = -1657759173426622785L;
    /**
     * These primitive ids default to 0 when never set, so a reader cannot tell "unset" from an
     * explicit 0.
     */
    private long billId;
    private long entryId;
    private String billNo;
    //执行状态
    private String executeStatus;
    //插件名称
    private String plugin;
    //数据升级区间
    private int intervalDays = -1;
    //升级次数
    private int executeTimes = 1;
    //需要额外拼装数据的业务实体
    private String bizObj;
    //数据开始时间
    private Date dataStartDate;
    //数据结束时间
    private Date dataEndTime;
    //数据停止时间
    private Date stopDate;
    //是否创建升级任务
    private boolean isCreateUpgradeTask = true;
    //traceId
    private String traceId;
    //数据升级的表
    private String tableName;
    //是否升级线上插件
    private boolean isUpgradePlugin = false;
    //是否升级往期的数据
    @Deprecated
    private boolean isUpgradePeriodData;
    //是否是第一次执行当前版本
    private boolean isFirst = false;



    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(String executeStatus) {
        this.executeStatus = executeStatus;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public int getIntervalDays() {
        // Returns -1 until setIntervalDays is called; nothing in this class reads or checks the
        // value.
        return intervalDays;
    }

    public void setIntervalDays(int intervalDays) {
        this.intervalDays = intervalDays;
    }

    public int getUpgradeCount() {
        // Alias of getExecuteTimes: both return executeTimes, which starts at 1, so a value set
        // through either setter is seen by both getters.
        return executeTimes;
    }

    public void setUpgradeCount(int executeTimes) {
        this.executeTimes = executeTimes;
    }

    public String getBizObj() {
        return bizObj;
    }

    public void setBizObj(String bizObj) {
        this.bizObj = bizObj;
    }

    public Date getDataStartDate() {
        return dataStartDate;
    }

    public void setDataStartDate(Date dataStartDate) {
        this.dataStartDate = dataStartDate;
    }

    public Date getDataEndTime() {
        return dataEndTime;
    }

    public void setDataEndTime(Date dataEndTime) {
        this.dataEndTime = dataEndTime;
    }

    public Date getStopDate() {
        return stopDate;
    }

    public void setStopDate(Date stopDate) {
        this.stopDate = stopDate;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public boolean isCreateUpgradeTask() {
        // True for a fresh instance until setCreateUpgradeTask(false) is called.
        return isCreateUpgradeTask;
    }

    /**
     * The setter drops the "is" prefix, so JavaBean tools see the property as createUpgradeTask,
     * paired with the isCreateUpgradeTask getter.
     */
    public void setCreateUpgradeTask(boolean createUpgradeTask) {
        isCreateUpgradeTask = createUpgradeTask;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    @Deprecated
    public boolean isUpgradePeriodData() {
        // Still stored, serialized and printed by toString even though marked deprecated.
        return isUpgradePeriodData;
    }

    @Deprecated
    public void setUpgradePeriodData(boolean upgradePeriodData) {
        isUpgradePeriodData = upgradePeriodData;
    }

    public boolean isFirst() {
        // False for a fresh instance, like isUpgradePlugin, until the matching setter is called.
        return isFirst;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    public int getExecuteTimes() {
        return executeTimes;
    }

    public void setExecuteTimes(int executeTimes) {
        this.executeTimes = executeTimes;
    }

    public String getTableName() {
        return this.tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isUpgradePlugin() {
        return isUpgradePlugin;
    }

    public void setUpgradePlugin(boolean upgradePlugin) {
        isUpgradePlugin = upgradePlugin;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and print as 'null' when unset, and Dates
        // print through Date.toString.
        return "UpgradeConfigVO{" +
                "billId=" + billId +
                ", entryId=" + entryId +
                ", billNo='" + billNo + '\'' +
                ", executeStatus='" + executeStatus + '\'' +
                ", plugin='" + plugin + '\'' +
                ", intervalDays=" + intervalDays +
                ", executeTimes=" + executeTimes +
                ", bizObj='" + bizObj + '\'' +
                ", dataStartDate=" + dataStartDate +
                ", dataEndTime=" + dataEndTime +
                ", stopDate=" + stopDate +
                ", isCreateUpgradeTask=" + isCreateUpgradeTask +
                ", traceId='" + traceId + '\'' +
                ", isUpgradePeriodData=" + isUpgradePeriodData +
                ", isFirst=" + isFirst +
                '}';
    }
}
