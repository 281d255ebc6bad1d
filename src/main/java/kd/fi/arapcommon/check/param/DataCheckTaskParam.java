/*
 * Parameter for running one check item. resultId and entryId say which header and row to write
 * back to, serviceClass names the service to create, and entity, org and the business-date range
 * scope the bill query. convertTaskParam fills it from a header and one of its rows. batchExecTask
 * groups parameters by resultId and finds the row by entryId, and
 * AbstractDataCheckService.getFilter reads the organisation and dates.
 */
package kd.fi.arapcommon.check.param;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据检查任务参数：一条检查结果明细行（检查项）对应一个参数，以 JSON 传给后台任务
 */
public class DataCheckTaskParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 数据检查结果ID
     */
    private long resultId;

    /**
     * 检查结果明细行ID
     */
    private long entryId;

    /**
     * 检查项ID
     */
    private long checkItemId;

    /**
     * 检查服务类全名
     */
    private String serviceClass;

    /**
     * 检查的业务对象（实体标识）
     */
    private String entity;

    /**
     * 组织ID
     */
    private long orgId;

    /**
     * 业务开始日期
     */
    private Date beginDate;

    /**
     * 业务截止日期
     */
    private Date endDate;

    public long getResultId() {
        return resultId;
    }

    public void setResultId(long resultId) {
        this.resultId = resultId;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public long getCheckItemId() {
        return checkItemId;
    }

    public void setCheckItemId(long checkItemId) {
        this.checkItemId = checkItemId;
    }

    public String getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(String serviceClass) {
        this.serviceClass = serviceClass;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /**
     * A null begin or end date drops that bound from the bill filter in
     * AbstractDataCheckService.getFilter.
     */
    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
