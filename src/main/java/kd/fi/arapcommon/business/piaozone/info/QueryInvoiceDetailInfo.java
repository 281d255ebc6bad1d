/*
 * Serializable query input for one organization. It packs several serial numbers into one
 * comma-separated string, and tax numbers and company names into strings separated by '='. It
 * neither splits nor checks these strings, so readers must split serialNo, taxNo and companyName
 * by those separators.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.io.Serializable;

/**
 * 查询发票详情的业务参数：一个组织的发票流水号（逗号分隔）及其发票云税号、企业名称（多个以“=”分隔）
 */
public class QueryInvoiceDetailInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 组织ID */
    private Long orgId;
    /** 发票流水号，多个以逗号分隔 */
    private String serialNo;
    /** 税号，多个以“=”分隔 */
    private String taxNo;
    /** 企业名称，多个以“=”分隔 */
    private String companyName;
    /** 报销单key */
    private String bxdKey;

    /**
     * Boxed Long, so it stays null until set.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getBxdKey() {
        return bxdKey;
    }

    public void setBxdKey(String bxdKey) {
        this.bxdKey = bxdKey;
    }
}
