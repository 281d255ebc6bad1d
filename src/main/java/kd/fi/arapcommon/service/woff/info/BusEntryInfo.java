/*
 * Value holder for one bill entry taking part in write-off. It holds the entry's own keys, its
 * source keys, and the quantity and amounts used in the calculation. Every BigDecimal field starts
 * at zero and each BigDecimal setter turns null into zero, so the quantity and amount getters
 * never return null and their results can be added without checks. Both flags default to false.
 */
package kd.fi.arapcommon.service.woff.info;

import java.math.BigDecimal;

/**
 * 业务单据分录的冲回信息：分录及其源单分录的主键，以及参与冲回计算的数量与金额
 */
public class BusEntryInfo {

    /** 单据id */
    private Long pk;

    /** 分录id */
    private Long entryPk;

    /** 源单id */
    private Long srcPk;

    /** 源单分录id */
    private Long srcEntryPk;

    /** 最终开票时上游库存单据分录id */
    private Long srcImEntryPk;

    /** 数量 */
    private BigDecimal quantity = BigDecimal.ZERO;

    /** 税额 */
    private BigDecimal tax = BigDecimal.ZERO;

    /** 税额本位币 */
    private BigDecimal taxLocAmt = BigDecimal.ZERO;

    /** 金额 */
    private BigDecimal amount = BigDecimal.ZERO;

    /** 金额本位币 */
    private BigDecimal localAmt = BigDecimal.ZERO;

    /** 应收（应付）金额，即价税合计 */
    private BigDecimal recAmount = BigDecimal.ZERO;

    /** 应收（应付）金额本位币 */
    private BigDecimal recLocAmt = BigDecimal.ZERO;

    /** 是否已冲回 */
    private boolean isWoff;

    /** 是否按金额冲回（否则按数量） */
    private boolean isAmt;

    /**
     * The keys are boxed Longs with no default, so unlike the amounts they stay null until set.
     */
    public Long getPk() {
        return pk;
    }

    public void setPk(Long pk) {
        this.pk = pk;
    }

    public Long getEntryPk() {
        return entryPk;
    }

    public void setEntryPk(Long entryPk) {
        this.entryPk = entryPk;
    }

    public Long getSrcPk() {
        return srcPk;
    }

    public void setSrcPk(Long srcPk) {
        this.srcPk = srcPk;
    }

    public Long getSrcEntryPk() {
        return srcEntryPk;
    }

    public void setSrcEntryPk(Long srcEntryPk) {
        this.srcEntryPk = srcEntryPk;
    }

    public Long getSrcImEntryPk() {
        return srcImEntryPk;
    }

    public void setSrcImEntryPk(Long srcImEntryPk) {
        this.srcImEntryPk = srcImEntryPk;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        // Null becomes ZERO here, so a sum such as getAmount().add(getTax()) cannot hit a
        // NullPointerException. Every amount setter below follows the same rule.
        this.quantity = quantity == null ? BigDecimal.ZERO : quantity;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax == null ? BigDecimal.ZERO : tax;
    }

    public BigDecimal getTaxLocAmt() {
        return taxLocAmt;
    }

    public void setTaxLocAmt(BigDecimal taxLocAmt) {
        this.taxLocAmt = taxLocAmt == null ? BigDecimal.ZERO : taxLocAmt;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount == null ? BigDecimal.ZERO : amount;
    }

    public BigDecimal getLocalAmt() {
        return localAmt;
    }

    public void setLocalAmt(BigDecimal localAmt) {
        this.localAmt = localAmt == null ? BigDecimal.ZERO : localAmt;
    }

    public BigDecimal getRecAmount() {
        return recAmount;
    }

    public void setRecAmount(BigDecimal recAmount) {
        this.recAmount = recAmount == null ? BigDecimal.ZERO : recAmount;
    }

    public BigDecimal getRecLocAmt() {
        return recLocAmt;
    }

    public void setRecLocAmt(BigDecimal recLocAmt) {
        this.recLocAmt = recLocAmt == null ? BigDecimal.ZERO : recLocAmt;
    }

    public boolean isWoff() {
        return isWoff;
    }

    /**
     * The setter is named setIsWoff for the field isWoff. The flag stays false until it is set.
     */
    public void setIsWoff(boolean isWoff) {
        this.isWoff = isWoff;
    }

    public boolean isAmt() {
        return isAmt;
    }

    /**
     * Defaults to false, which the field's comment describes as write-off by quantity.
     */
    public void setIsAmt(boolean isAmt) {
        this.isAmt = isAmt;
    }

    @Override
    public String toString() {
        // Only part of the state is printed: srcImEntryPk, tax, taxLocAmt, localAmt, recLocAmt and
        // isAmt do not appear in the text.
        return "BusEntryInfo{pk=" + pk + ", entryPk=" + entryPk + ", srcPk=" + srcPk + ", srcEntryPk=" + srcEntryPk
            + ", quantity=" + quantity + ", amount=" + amount + ", recAmount=" + recAmount + ", isWoff=" + isWoff + '}';
    }
}
