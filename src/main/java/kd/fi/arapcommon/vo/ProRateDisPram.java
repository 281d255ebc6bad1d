/*
 * Carries the inputs for prorating a discount: the discount total, the bill total, an amount
 * scale, an entry amount field name and the entry collection. It holds no logic, is not
 * Serializable and checks nothing that is set.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ProRateDisPram {
    private BigDecimal discountTotalAmt;
    private BigDecimal billTotalAmt;
    /**
     * The scale is 4 unless setAmtScale is called; every other field starts null.
     */
    private int amtScale = 4;
    private String entryTotalAmtFiled;
    private DynamicObjectCollection entrys;

    public BigDecimal getDiscountTotalAmt() {
        return discountTotalAmt;
    }

    public void setDiscountTotalAmt(BigDecimal discountTotalAmt) {
        this.discountTotalAmt = discountTotalAmt;
    }

    public int getAmtScale() {
        return amtScale;
    }

    public void setAmtScale(int amtScale) {
        this.amtScale = amtScale;
    }

    public BigDecimal getBillTotalAmt() {
        return billTotalAmt;
    }

    public void setBillTotalAmt(BigDecimal billTotalAmt) {
        this.billTotalAmt = billTotalAmt;
    }

    public String getEntryTotalAmtFiled() {
        return entryTotalAmtFiled;
    }

    public void setEntryTotalAmtFiled(String entryTotalAmtFiled) {
        this.entryTotalAmtFiled = entryTotalAmtFiled;
    }

    public DynamicObjectCollection getEntrys() {
        return entrys;
    }

    public void setEntrys(DynamicObjectCollection entrys) {
        this.entrys = entrys;
    }
}
