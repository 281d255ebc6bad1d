/*
 * Serializable pair of tax number and company name. It is built empty and filled through setters,
 * or built directly through the two-argument constructor.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.io.Serializable;

/**
 * 发票云请求中的公司信息：税号与公司名称
 */
public class CompanyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 税号 */
    private String taxNo;
    /** 公司名称 */
    private String companyName;

    public CompanyInfo() {
    }

    /**
     * Neither argument is checked, so either may be null.
     */
    public CompanyInfo(String taxNo, String companyName) {
        this.taxNo = taxNo;
        this.companyName = companyName;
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
}
