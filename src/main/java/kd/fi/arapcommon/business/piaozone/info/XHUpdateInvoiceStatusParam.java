/*
 * Request bean for an invoice status update that is turned into JSON by property name, so each
 * getter name becomes a key in the sent message. Every field is a String or a List and starts as
 * null. Nothing is defaulted or validated here, so callers must set every value the receiving
 * service needs.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.io.Serializable;
import java.util.List;

/**
 * 星瀚发票云更新发票状态（FpzsService.save）请求参数，转为 JSON 后发送
 */
public class XHUpdateInvoiceStatusParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 应用号 */
    private String appId;

    /** 单据ID */
    private String billId;

    /** 单据编号 */
    private String billNo;

    /** 业务类别 */
    private String billType;

    /** 登录用户ID */
    private String billUser;

    /** 实体标识 */
    private String entityId;

    /** 组织ID */
    private String orgId;

    /** 发票云参数对应的公司信息 */
    private List<CompanyInfo> companyInfo;

    /** 更新的发票 */
    private List<InvoiceData> invoiceData;

    /** 来源 */
    private String resource;

    /** 发票状态 */
    private String status;

    /** 查验标识 */
    private String verifyFlag;

    /** 发票列表页面标识 */
    private String viewPage;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * The bill id is kept as a string, so a numeric id must be converted by the caller before
     * setting.
     */
    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillUser() {
        return billUser;
    }

    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * Kept as a string here, unlike the Long orgId in QueryInvoiceDetailInfo.
     */
    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /**
     * Holds the same CompanyInfo tax-number and name pairs used by QueryInvoiceDetailParam.
     */
    public List<CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(List<CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    public List<InvoiceData> getInvoiceData() {
        return invoiceData;
    }

    /**
     * Stored as passed, with no copy, so later edits to the list change what gets serialized.
     */
    public void setInvoiceData(List<InvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVerifyFlag() {
        return verifyFlag;
    }

    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    public String getViewPage() {
        return viewPage;
    }

    public void setViewPage(String viewPage) {
        this.viewPage = viewPage;
    }
}
