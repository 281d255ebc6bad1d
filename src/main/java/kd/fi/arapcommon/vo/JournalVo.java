/*
 * Plain, non-Serializable holder for one journal record: its id, org, business date, the source
 * bill's id, type and entry id, a business type, bill number, description and entity name. Every
 * field is an object reference, so each reads null until set. It has no logic beyond accessors and
 * toString.
 */
package kd.fi.arapcommon.vo;

import java.util.Date;

public class JournalVo {
    private Long id;
    private Long orgId;
    private Date bizDate;
    private Long sourceBillId;
    private String sourceBillType;
    private Long sourceEntryId;
    private String biztype;
    private String billNo;
    private String bizDescription;
    private String entityName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getBizDate() {
        return bizDate;
    }

    /**
     * Keeps the Date reference it is given, and getBizDate returns that same object, so changing
     * the Date afterwards also changes this record.
     */
    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceEntryId() {
        return sourceEntryId;
    }

    public void setSourceEntryId(Long sourceEntryId) {
        this.sourceEntryId = sourceEntryId;
    }

    public String getBiztype() {
        return biztype;
    }

    public void setBiztype(String biztype) {
        this.biztype = biztype;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBizDescription() {
        return bizDescription;
    }

    public void setBizDescription(String bizDescription) {
        this.bizDescription = bizDescription;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public String toString() {
        // Prints all ten fields, wrapping the five strings in single quotes; a null string shows
        // as 'null' and a null id as null.
        return "JournalVo{" +
                "id=" + id +
                ", orgId=" + orgId +
                ", bizDate=" + bizDate +
                ", sourceBillId=" + sourceBillId +
                ", sourceBillType='" + sourceBillType + '\'' +
                ", sourceEntryId=" + sourceEntryId +
                ", biztype='" + biztype + '\'' +
                ", billNo='" + billNo + '\'' +
                ", bizDescription='" + bizDescription + '\'' +
                ", entityName='" + entityName + '\'' +
                '}';
    }
}
