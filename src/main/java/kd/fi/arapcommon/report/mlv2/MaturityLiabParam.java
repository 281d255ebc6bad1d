/*
 * Carries the report filter values from the form to the data handler as a serializable holder,
 * with plain getters and setters and no validation.
 */
package kd.fi.arapcommon.report.mlv2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * <p>应付账龄分析表（新）报表过滤条件实体类
 *
 */
public class MaturityLiabParam implements Serializable {

	// 组织
	private List<Object> orgIds;
	// 往来类型
	private String asstactType;
	// 往来对象
	private List<Object> asstactIds;
	// 币种
	private List<Long> currencyIds;
	// 查询日期
	private Date queryDate;
	// 账龄计算标准
	private String standard;
	// 包含未审核单据
	private boolean containsUnaudit = false;
	
	
	/**
	 * Organisation ids as returned by DynamicObjectHelper.getIdList; the handler puts them into an
	 * in-filter on org.
	 */
	public List<Object> getOrgIds() {
		return orgIds;
	}
	public void setOrgIds(List<Object> orgIds) {
		this.orgIds = orgIds;
	}
	public String getAsstactType() {
		return asstactType;
	}
	public void setAsstactType(String asstactType) {
		this.asstactType = asstactType;
	}
	public List<Object> getAsstactIds() {
		return asstactIds;
	}
	public void setAsstactIds(List<Object> asstactIds) {
		this.asstactIds = asstactIds;
	}
	public List<Long> getCurrencyIds() {
		return currencyIds;
	}
	public void setCurrencyIds(List<Long> currencyIds) {
		this.currencyIds = currencyIds;
	}
	public Date getQueryDate() {
		return queryDate;
	}
	public void setQueryDate(Date queryDate) {
		this.queryDate = queryDate;
	}
	/**
	 * A field key such as bizdate or planduedate. The handler uses it both as a filter field and
	 * as a column mapping key.
	 */
	public String getStandard() {
		return standard;
	}
	public void setStandard(String standard) {
		this.standard = standard;
	}
	/**
	 * Defaults to false. When true, the handler accepts bill status B as well as C.
	 */
	public boolean isContainsUnaudit() {
		return containsUnaudit;
	}
	public void setContainsUnaudit(boolean containsUnaudit) {
		this.containsUnaudit = containsUnaudit;
	}
	
}
