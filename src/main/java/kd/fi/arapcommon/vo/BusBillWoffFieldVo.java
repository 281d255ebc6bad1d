/*
 * Mutable per-entry accumulator. All six amounts start at BigDecimal.ZERO so they can be added to
 * without null checks; entryId starts null.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

/**
 * 暂估单分录的冲回累计：未冲回金额、税额和开票金额
 */
public class BusBillWoffFieldVo {

    /**
     * 暂估单分录
     */
    private Long entryId;

    /**
     * 未冲回金额
     */
    private BigDecimal unWoffAmt = BigDecimal.ZERO;

    /**
     * 未冲回本位币金额
     */
    private BigDecimal unWoffLocAmt = BigDecimal.ZERO;

    /**
     * 未冲回税额
     */
    private BigDecimal unWoffTax = BigDecimal.ZERO;

    /**
     * 未冲回本位币税额
     */
    private BigDecimal unWoffLocTax = BigDecimal.ZERO;

    /**
     * 开票金额
     */
    private BigDecimal invAmt = BigDecimal.ZERO;

    /**
     * 开票本位币金额
     */
    private BigDecimal invLocAmt = BigDecimal.ZERO;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getUnWoffAmt() {
        return unWoffAmt;
    }

    /**
     * BigDecimal is immutable and setters replace the value, so accumulate with set(get().add(x)).
     */
    public void setUnWoffAmt(BigDecimal unWoffAmt) {
        this.unWoffAmt = unWoffAmt;
    }

    /**
     * Nothing here converts between transaction and base currency, so each pair of amounts is set
     * separately.
     */
    public BigDecimal getUnWoffLocAmt() {
        return unWoffLocAmt;
    }

    public void setUnWoffLocAmt(BigDecimal unWoffLocAmt) {
        this.unWoffLocAmt = unWoffLocAmt;
    }

    public BigDecimal getUnWoffTax() {
        return unWoffTax;
    }

    public void setUnWoffTax(BigDecimal unWoffTax) {
        this.unWoffTax = unWoffTax;
    }

    public BigDecimal getUnWoffLocTax() {
        return unWoffLocTax;
    }

    public void setUnWoffLocTax(BigDecimal unWoffLocTax) {
        this.unWoffLocTax = unWoffLocTax;
    }

    /**
     * The invoiced amounts sit beside the unreversed ones, and this class computes nothing from
     * either.
     */
    public BigDecimal getInvAmt() {
        return invAmt;
    }

    public void setInvAmt(BigDecimal invAmt) {
        this.invAmt = invAmt;
    }

    public BigDecimal getInvLocAmt() {
        return invLocAmt;
    }

    public void setInvLocAmt(BigDecimal invLocAmt) {
        this.invLocAmt = invLocAmt;
    }
}
