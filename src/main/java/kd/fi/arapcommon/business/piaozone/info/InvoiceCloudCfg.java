/*
 * Serializable holder for one company's invoice-cloud settings: tax number, access credentials,
 * encryption key, five reminder switches, firm name and the organization the settings were taken
 * for. It only stores what its setters receive. The boolean switches default to false, and every
 * other field stays null until set. toString prints the tax number, client id, organization and
 * firm name, and leaves clientSecret and encryptKey out of log output.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.io.Serializable;

/**
 * 发票云配置（er_bd_kdinvoicecloudcfg 或集团配置）：企业税号、接入凭证及收票提醒开关
 */
public class InvoiceCloudCfg implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 企业税号 */
    private String taxRegnum;
    /** 接入 client_id */
    private String clientId;
    /** 接入 client_secret */
    private String clientSecret;
    /** 报文加密密钥 */
    private String encryptKey;
    /** 是否识别为已报销发票提醒 */
    private boolean reimedCi;
    /** 是否购买方名称不匹配提醒 */
    private boolean nameNotMatchCi;
    /** 是否购买方税号不匹配提醒 */
    private boolean taxNumNotMatchCi;
    /** 是否验真未通过提醒 */
    private boolean checkNotPassCi;
    /** 是否购买方名称过短提醒 */
    private boolean buyerNameLessEqual5Ci;
    /** 企业名称 */
    private String firmname;
    /** 按组织取配置时的收票组织 */
    private Long invoiceOrgId;

    public String getTaxRegnum() {
        return taxRegnum;
    }

    public void setTaxRegnum(String taxRegnum) {
        this.taxRegnum = taxRegnum;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    /**
     * The boolean getters use the get prefix, and bean tools map getReimedCi to property reimedCi
     * just as they would an is-prefixed getter.
     */
    public boolean getReimedCi() {
        return reimedCi;
    }

    public void setReimedCi(boolean reimedCi) {
        this.reimedCi = reimedCi;
    }

    public boolean getNameNotMatchCi() {
        return nameNotMatchCi;
    }

    public void setNameNotMatchCi(boolean nameNotMatchCi) {
        this.nameNotMatchCi = nameNotMatchCi;
    }

    public boolean getTaxNumNotMatchCi() {
        return taxNumNotMatchCi;
    }

    public void setTaxNumNotMatchCi(boolean taxNumNotMatchCi) {
        this.taxNumNotMatchCi = taxNumNotMatchCi;
    }

    public boolean getCheckNotPassCi() {
        return checkNotPassCi;
    }

    public void setCheckNotPassCi(boolean checkNotPassCi) {
        this.checkNotPassCi = checkNotPassCi;
    }

    public boolean getBuyerNameLessEqual5Ci() {
        return buyerNameLessEqual5Ci;
    }

    public void setBuyerNameLessEqual5Ci(boolean buyerNameLessEqual5Ci) {
        this.buyerNameLessEqual5Ci = buyerNameLessEqual5Ci;
    }

    public String getFirmname() {
        return firmname;
    }

    public void setFirmname(String firmname) {
        this.firmname = firmname;
    }

    /**
     * Boxed Long, so it stays null until set, unlike the primitive flags, which start as false.
     */
    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    /**
     * 只输出税号、client_id、组织和企业名称，不输出密钥
     */
    @Override
    public String toString() {
        // String concatenation prints null for unset fields instead of failing.
        return "InvoiceCloudCfg{taxRegnum=" + taxRegnum + ", clientId=" + clientId + ", invoiceOrgId=" + invoiceOrgId
                + ", firmname=" + firmname + "}";
    }
}
