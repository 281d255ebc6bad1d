/*
 * Request bean for the detail query. It holds the organization id as a string, the matching
 * company list, and the serial numbers as separate list entries rather than the comma-joined text
 * used by QueryInvoiceDetailInfo.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.io.Serializable;
import java.util.List;

/**
 * 发票云查询发票详情（queryVerify）请求参数：组织、公司信息及发票流水号
 */
public class QueryInvoiceDetailParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 组织ID */
    private String orgId;
    /** 组织对应的公司信息（税号、名称） */
    private List<CompanyInfo> companyInfo;
    /** 发票流水号 */
    private List<String> serialNos;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public List<CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(List<CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    /**
     * The list is stored as passed, so later changes to it show in this object.
     */
    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }
}
