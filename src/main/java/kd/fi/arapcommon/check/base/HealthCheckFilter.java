/*
 * Serializable holder of a health-check scope: organisation IDs, a creation-date range, and a
 * "more conditions" JSON string with the entity it belongs to. It only stores values. Nothing here
 * builds a QFilter from them or checks that startDate comes before endDate.
 */
package kd.fi.arapcommon.check.base;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 健康巡查条件：组织、创建日期范围和更多条件（序列化的 CRCondition 及其所属实体）
 */
public class HealthCheckFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 组织ID
     */
    private List<Long> orgIds;

    /**
     * 开始日期
     */
    private Date startDate;

    /**
     * 截止日期
     */
    private Date endDate;

    /**
     * 更多条件（CRCondition 的 JSON）
     */
    private String moreFilterVal;

    /**
     * 更多条件所属的实体标识
     */
    private String entityNumber;

    /**
     * Returns the stored list itself, so any change the caller makes also shows up in this object.
     */
    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getMoreFilterVal() {
        return moreFilterVal;
    }

    public void setMoreFilterVal(String moreFilterVal) {
        this.moreFilterVal = moreFilterVal;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
