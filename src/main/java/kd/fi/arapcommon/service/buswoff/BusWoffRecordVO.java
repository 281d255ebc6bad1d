/*
 * Holds one write-off instruction for reversing a business bill against a finance bill. It carries
 * the ids of the finance entry, the source business entry and the write-off business bill, plus
 * quantity, amount, tax and invoiced figures. The four package-private constructors each fill a
 * different subset of fields. Everything they skip keeps its default: BigDecimal fields ZERO, ids,
 * dates and strings null, flags false. The public setters fill in the rest, and cloneVo copies
 * only the subset taken by the six-argument constructor.
 */
package kd.fi.arapcommon.service.buswoff;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 冲销记录的核销指令VO
 *
 */
public class BusWoffRecordVO {
    //财务单据主键
    private Long finId;
    //财务单据分录主键
    private Long finEntryId;
    //财务单据日期
    private Date finOrderDate;
    // 财务单据分录是否已全部核销
    private boolean finAllWoffed = false;
    // 是否依据金额核销
    private boolean basedonAmt = false;

    // 组核销时标识当前是否业务单据的最后一笔核销
    private boolean busLastForAll = false;

    //业务单据主键
    private Long srcBusId;
    //业务单据分录主键
    private Long srcBusEntryId;
    //业务单据单号
    private String srcBusBillNo;
    //冲销金额
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * Set together with amount only by the ten-argument constructor and its setter; cloneVo does
     * not carry it over, so a clone has ZERO here.
     */
    private BigDecimal localAmt = BigDecimal.ZERO;

    //冲销数量
    private BigDecimal quantity = BigDecimal.ZERO;
    //优惠
    private BigDecimal discountAmt = BigDecimal.ZERO;
    /**
     * No constructor sets this field, so it stays ZERO unless setDiscountLocaAmt is called.
     */
    private BigDecimal discountLocaAmt = BigDecimal.ZERO;

    //税额
    private BigDecimal tax = BigDecimal.ZERO;
    /**
     * Filled alongside tax by the ten-argument constructor; dropped by cloneVo.
     */
    private BigDecimal taxLocalAmt = BigDecimal.ZERO;

    //价税合计
    private BigDecimal priceTaxTotal = BigDecimal.ZERO;
    /**
     * Paired with priceTaxTotal in the ten-argument constructor; both reset to ZERO in a clone.
     */
    private BigDecimal priceTaxTotalBase = BigDecimal.ZERO;

    //核销业务单主键
    private Long woffBusId;
    //核销业务单分录主键
    private Long woffBusEntryId;
    //核销业务单据日期
    private Date woffBizDate;
    //核销业务单单号
    private String woffBusBillNo;
    /**
     * Only reachable through its setter; null until set, and not copied by cloneVo.
     */
    private String woffBillSrcType;
    // 业务单据的实际数量-已核销
    private BigDecimal realUnWoffQty = BigDecimal.ZERO;
    // 业务单据的实际金额-已核销
    private BigDecimal realUnWoffAmt = BigDecimal.ZERO;


    //已开票数量
    private BigDecimal invoicedQty = BigDecimal.ZERO;
    //已开票不含税金额
    private BigDecimal invoicedNoTaxAmt = BigDecimal.ZERO;
    //已开票不含税本位币金额
    private BigDecimal invNoTaxLocalAmt = BigDecimal.ZERO;

    //已开票金额
    private BigDecimal invoicedAmt = BigDecimal.ZERO;
    //已开票金额-本位币
    private BigDecimal invoicedLocAmt = BigDecimal.ZERO;

    /**
     * Builds a record of invoiced figures for one finance entry; every other field keeps its
     * default. A null argument replaces the ZERO default, so a getter can then return null.
     */
    BusWoffRecordVO(Long finEntryId, BigDecimal invoicedQty, BigDecimal invoicedNoTaxAmt) {
        this.finEntryId = finEntryId;
        this.invoicedQty = invoicedQty;
        this.invoicedNoTaxAmt = invoicedNoTaxAmt;
    }

    /**
     * Builds a record of the figures of one source business entry, including the real
     * unwritten-off quantity and amount. All ids other than srcBusEntryId stay null.
     */
    BusWoffRecordVO(Long srcBusEntryId, BigDecimal quantity, BigDecimal tax, BigDecimal taxLocalAmt, BigDecimal amount,
            BigDecimal localAmt, BigDecimal priceTaxTotal, BigDecimal priceTaxTotalBase, BigDecimal realUnWoffQty,
            BigDecimal realUnWoffAmt) {
        this.srcBusEntryId = srcBusEntryId;
        this.quantity = quantity;
        this.tax = tax;
        this.taxLocalAmt = taxLocalAmt;
        this.amount = amount;
        this.localAmt = localAmt;
        this.priceTaxTotal = priceTaxTotal;
        this.priceTaxTotalBase = priceTaxTotalBase;
        this.realUnWoffQty = realUnWoffQty;
        this.realUnWoffAmt = realUnWoffAmt;
    }

    /**
     * Builds a pure link record tying a finance bill and entry to a source business bill and
     * entry; every amount stays ZERO.
     */
    BusWoffRecordVO(Long finId, Long finEntryId, Long srcBusId, Long srcBusEntryId) {
        this.finId = finId;
        this.finEntryId = finEntryId;
        this.srcBusId = srcBusId;
        this.srcBusEntryId = srcBusEntryId;
    }

    /**
     * The only constructor used by cloneVo. It sets bill-level ids, not entry ids, apart from
     * srcBusEntryId.
     */
    BusWoffRecordVO(Long finId, Long srcBusId, Long srcBusEntryId, Long woffBusId, BigDecimal quantity,
            BigDecimal amount) {
        this.finId = finId;
        this.srcBusId = srcBusId;
        this.srcBusEntryId = srcBusEntryId;
        this.woffBusId = woffBusId;
        this.quantity = quantity;
        this.amount = amount;
    }

    /**
     * Makes a partial copy through the six-argument constructor, so every other field falls back
     * to its default. Example: a record with finEntryId 5, quantity 3, tax 0.39 and busLastForAll
     * true clones to quantity 3, finEntryId null, tax 0 and busLastForAll false. The BigDecimal
     * values are shared, which is harmless because BigDecimal is immutable.
     */
    public BusWoffRecordVO cloneVo() {
        return new BusWoffRecordVO(finId, srcBusId, srcBusEntryId, woffBusId, quantity, amount);
    }

    /**
     * 财务单Id
     */
    public Long getFinId() {
        return finId;
    }

    public void setFinId(Long finId) {
        this.finId = finId;
    }

    /**
     * 财务分录
     */
    public Long getFinEntryId() {
        return finEntryId;
    }

    public void setFinEntryId(Long finEntryId) {
        this.finEntryId = finEntryId;
    }

    public Date getFinOrderDate() {
        return finOrderDate;
    }

    public void setFinOrderDate(Date finOrderDate) {
        this.finOrderDate = finOrderDate;
    }

    /**
     * Defaults to false; it becomes true only through setFinAllWoffed, since no constructor sets
     * it.
     */
    public boolean isFinAllWoffed() {
        return finAllWoffed;
    }

    public void setFinAllWoffed(boolean finAllWoffed) {
        this.finAllWoffed = finAllWoffed;
    }

    /**
     * Defaults to false and is not copied by cloneVo, so a clone always reports false here.
     */
    public boolean isBasedonAmt() {
        return basedonAmt;
    }

    public void setBasedonAmt(boolean basedonAmt) {
        this.basedonAmt = basedonAmt;
    }

    /**
     * 业务单据Id
     */
    public Long getSrcBusId() {
        return srcBusId;
    }

    public void setSrcBusId(Long srcBusId) {
        this.srcBusId = srcBusId;
    }

    /**
     * 业务单据分录
     */
    public Long getSrcBusEntryId() {
        return srcBusEntryId;
    }

    public void setSrcBusEntryId(Long srcBusEntryId) {
        this.srcBusEntryId = srcBusEntryId;
    }

    public String getSrcBusBillNo() {
        return srcBusBillNo;
    }

    public void setSrcBusBillNo(String srcBusBillNo) {
        this.srcBusBillNo = srcBusBillNo;
    }

    public Long getWoffBusId() {
        return woffBusId;
    }

    public void setWoffBusId(Long woffBusId) {
        this.woffBusId = woffBusId;
    }

    public Long getWoffBusEntryId() {
        return woffBusEntryId;
    }

    public void setWoffBusEntryId(Long woffBusEntryId) {
        this.woffBusEntryId = woffBusEntryId;
    }

    public String getWoffBusBillNo() {
        return woffBusBillNo;
    }

    public void setWoffBusBillNo(String woffBusBillNo) {
        this.woffBusBillNo = woffBusBillNo;
    }

    public String getWoffBillSrcType() {
        return woffBillSrcType;
    }

    public void setWoffBillSrcType(String woffBillSrcType) {
        this.woffBillSrcType = woffBillSrcType;
    }

    /**
     * 冲销业务单日期
     */
    public Date getWoffBizDate() {
        return woffBizDate;
    }

    public void setWoffBizDate(Date woffBizDate) {
        this.woffBizDate = woffBizDate;
    }

    /**
     * Returns the field as-is; it can be null if a constructor was given null, although the
     * default is ZERO.
     */
    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public BigDecimal getDiscountAmt() {
        return discountAmt;
    }

    public void setDiscountAmt(BigDecimal discountAmt) {
        this.discountAmt = discountAmt;
    }

    public BigDecimal getDiscountLocaAmt() {
        return discountLocaAmt;
    }

    public void setDiscountLocaAmt(BigDecimal discountLocaAmt) {
        this.discountLocaAmt = discountLocaAmt;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getTaxLocalAmt() {
        return taxLocalAmt;
    }

    public void setTaxLocalAmt(BigDecimal taxLocalAmt) {
        this.taxLocalAmt = taxLocalAmt;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getLocalAmt() {
        return localAmt;
    }

    public void setLocalAmt(BigDecimal localAmt) {
        this.localAmt = localAmt;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public void setPriceTaxTotal(BigDecimal priceTaxTotal) {
        this.priceTaxTotal = priceTaxTotal;
    }

    public BigDecimal getPriceTaxTotalBase() {
        return priceTaxTotalBase;
    }

    public void setPriceTaxTotalBase(BigDecimal priceTaxTotalBase) {
        this.priceTaxTotalBase = priceTaxTotalBase;
    }

    /**
     * False by default, and only setBusLastForAll changes it; a clone always starts as false.
     */
    public boolean isBusLastForAll() {
        return busLastForAll;
    }

    public void setBusLastForAll(boolean busLastForAll) {
        this.busLastForAll = busLastForAll;
    }

    /**
     * Set by the three-argument constructor; ZERO for records built any other way.
     */
    public BigDecimal getInvoicedQty() {
        return invoicedQty;
    }

    public void setInvoicedQty(BigDecimal invoicedQty) {
        this.invoicedQty = invoicedQty;
    }

    public BigDecimal getInvoicedNoTaxAmt() {
        return invoicedNoTaxAmt;
    }

    public void setInvoicedNoTaxAmt(BigDecimal invoicedNoTaxAmt) {
        this.invoicedNoTaxAmt = invoicedNoTaxAmt;
    }

    public BigDecimal getInvNoTaxLocalAmt() {
        return invNoTaxLocalAmt;
    }

    public void setInvNoTaxLocalAmt(BigDecimal invNoTaxLocalAmt) {
        this.invNoTaxLocalAmt = invNoTaxLocalAmt;
    }

    public BigDecimal getInvoicedAmt() {
        return invoicedAmt;
    }

    public void setInvoicedAmt(BigDecimal invoicedAmt) {
        this.invoicedAmt = invoicedAmt;
    }

    public BigDecimal getInvoicedLocAmt() {
        return invoicedLocAmt;
    }

    public void setInvoicedLocAmt(BigDecimal invoicedLocAmt) {
        this.invoicedLocAmt = invoicedLocAmt;
    }

    /**
     * Set only by the ten-argument constructor or its setter; ZERO otherwise.
     */
    public BigDecimal getRealUnWoffQty() {
        return realUnWoffQty;
    }

    public void setRealUnWoffQty(BigDecimal realUnWoffQty) {
        this.realUnWoffQty = realUnWoffQty;
    }

    public BigDecimal getRealUnWoffAmt() {
        return realUnWoffAmt;
    }

    public void setRealUnWoffAmt(BigDecimal realUnWoffAmt) {
        this.realUnWoffAmt = realUnWoffAmt;
    }
}
