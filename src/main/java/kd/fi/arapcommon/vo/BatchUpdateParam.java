/*
 * Serializable settings for a batch data upgrade: which bill and plugin to target, how far back
 * data is taken, and whether the SQL, config-only and plugin steps apply. Every field has a
 * default set per instance, so a new object can be used without calling any setter.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;
import java.util.Date;

import kd.fi.arapcommon.enums.UpgradeDataRangeEnum;
import kd.fi.arapcommon.util.DateUtils;

public class BatchUpdateParam implements Serializable {

	private static final long serialVersionUID = -1657759173426622785L;

	/**
	 * Defaults to a single space rather than null or empty, as does plugin below, so reading an
	 * unset target never yields null.
	 */
	private String bizObj = " "; // 单据标识

	private String plugin = " "; // 单据插件

	private UpgradeDataRangeEnum upgradeDataRange = UpgradeDataRangeEnum.HALFYEAR; // 升级数据范围

	/**
	 * Evaluated when each instance is created, from the current time passed through
	 * DateUtils.getDataFormat, so objects built at different moments can hold different end dates.
	 */
	private Date dateEndTime = DateUtils.getDataFormat(new Date(), false); // 升级单据至某一个时间

	private boolean isExecuteAfterSql = true; // 是否需要执行sql补丁

	private boolean isOnlyInsertConfig = false; // 是否仅仅执行配置

	private boolean isUpgradePlugin = false; // 是否升级标准操作插件

	public UpgradeDataRangeEnum getUpgradeDataRange() {
		return upgradeDataRange;
	}

	@Deprecated
	public void setUpgradeDataRange(UpgradeDataRangeEnum upgradeDataRange) {
		this.upgradeDataRange = upgradeDataRange;
	}

	public boolean isExecuteAfterSql() {
		return isExecuteAfterSql;
	}

	public void setExecuteAfterSql(boolean executeAfterSql) {
		isExecuteAfterSql = executeAfterSql;
	}

	public Date getDateEndTime() {
		return dateEndTime;
	}

	public void setDateEndTime(Date dateEndTime) {
		this.dateEndTime = dateEndTime;
	}

	public String getBizObj() {
		return bizObj;
	}

	public void setBizObj(String bizObj) {
		this.bizObj = bizObj;
	}

	public String getPlugin() {
		return plugin;
	}

	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}

	public boolean isOnlyInsertConfig() {
		return isOnlyInsertConfig;
	}

	public void setOnlyInsertConfig(boolean onlyInsertConfig) {
		isOnlyInsertConfig = onlyInsertConfig;
	}

	public boolean isUpgradePlugin() {
		return isUpgradePlugin;
	}

	public void setUpgradePlugin(boolean upgradePlugin) {
		isUpgradePlugin = upgradePlugin;
	}
}
