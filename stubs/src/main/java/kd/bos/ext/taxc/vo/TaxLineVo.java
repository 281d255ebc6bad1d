/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.taxc.vo;

import java.math.BigDecimal;

/**
 * One tax line the tax service gives for a material: tax code, category, rate and its percent, priority, whether it
 * offsets, whether it is the default line.
 */
public class TaxLineVo {

    private Long taxCode;
    private Long taxType;
    private Long taxRate;
    private BigDecimal taxRatePercent;
    private Integer order;
    private boolean offsetLogo;
    private Integer defaultTaxCode;

    public Long getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(Long taxCode) {
        this.taxCode = taxCode;
    }

    public Long getTaxType() {
        return taxType;
    }

    public void setTaxType(Long taxType) {
        this.taxType = taxType;
    }

    public Long getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Long taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxRatePercent() {
        return taxRatePercent;
    }

    public void setTaxRatePercent(BigDecimal taxRatePercent) {
        this.taxRatePercent = taxRatePercent;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public boolean getOffsetLogo() {
        return offsetLogo;
    }

    public void setOffsetLogo(boolean offsetLogo) {
        this.offsetLogo = offsetLogo;
    }

    public Integer getDefaultTaxCode() {
        return defaultTaxCode;
    }

    public void setDefaultTaxCode(Integer defaultTaxCode) {
        this.defaultTaxCode = defaultTaxCode;
    }
}
