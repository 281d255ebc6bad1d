/*
 * Deprecated holder that ties an invoice and a sequence to a price-tax total, a detail id, an AR
 * finance bill and entry, and a core bill's type, number and entry sequence. It is not
 * Serializable and has no logic beyond accessors and toString.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

/**
 * The annotation makes the compiler warn wherever the class is used, but the class still behaves
 * normally.
 */
@Deprecated
public class InvoiceMatchVo {
    private Long invoiceId;
    private int seq;
    private BigDecimal pricetaxtatol;
    private Long sdetailid;
    private Long finArEntryId;
    private Long finArBillId;
    private String corebilltype;
    private String coreBillNo;

    /**
     * The explicit 0 matches the int default that seq gets implicitly, so both read 0 when unset,
     * while the Long ids read null.
     */
    private int coreBillEntrySeq=0;

    public Long getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(Long invoiceId) {
        this.invoiceId = invoiceId;
    }

    /**
     * Accessor names keep the field spelling, so bean-style tools see a property named
     * pricetaxtatol.
     */
    public BigDecimal getPricetaxtatol() {
        return pricetaxtatol;
    }

    public void setPricetaxtatol(BigDecimal pricetaxtatol) {
        this.pricetaxtatol = pricetaxtatol;
    }

    public Long getSdetailid() {
        return sdetailid;
    }

    public void setSdetailid(Long sdetailid) {
        this.sdetailid = sdetailid;
    }

    public Long getFinArEntryId() {
        return finArEntryId;
    }

    public void setFinArEntryId(Long finArEntryId) {
        this.finArEntryId = finArEntryId;
    }

    public Long getFinArBillId() {
        return finArBillId;
    }

    public void setFinArBillId(Long finArBillId) {
        this.finArBillId = finArBillId;
    }

    public String getCoreBillNo() {
        return coreBillNo;
    }

    public void setCoreBillNo(String coreBillNo) {
        this.coreBillNo = coreBillNo;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getCorebilltype() {
        return corebilltype;
    }

    public void setCorebilltype(String corebilltype) {
        this.corebilltype = corebilltype;
    }

    public int getCoreBillEntrySeq() {
        return coreBillEntrySeq;
    }

    public void setCoreBillEntrySeq(int coreBillEntrySeq) {
        this.coreBillEntrySeq = coreBillEntrySeq;
    }

    @Override
    public String toString() {
        // Prints all nine fields, quoting the two strings; a null string prints as 'null' inside
        // the quotes.
        return "InvoiceMatchVo{" +
                "invoiceId=" + invoiceId +
                ", seq=" + seq +
                ", pricetaxtatol=" + pricetaxtatol +
                ", sdetailid=" + sdetailid +
                ", finArEntryId=" + finArEntryId +
                ", finArBillId=" + finArBillId +
                ", corebilltype='" + corebilltype + '\'' +
                ", coreBillNo='" + coreBillNo + '\'' +
                ", coreBillEntrySeq=" + coreBillEntrySeq +
                '}';
    }
}
