/*
 * Serializable invoice detail line holding text descriptions of the goods and five amounts. The
 * amounts start at zero, so an unset line reads as zero rather than null. The class does no
 * arithmetic or checks, so detailAmount and taxAmount are not tied to num, unitPrice or taxRate
 * here.
 */
package kd.fi.arapcommon.invoice.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 开票明细行：商品（物料或费用项目）、规格、数量、单价、税率、金额和税额
 */
public class RecEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 明细行ID
     */
    private String itemID;

    /**
     * 物料名称
     */
    private String material;

    /**
     * 费用项目名称，物料为空时作商品名称
     */
    private String expenseItem;

    /**
     * 商品编码
     */
    private String goodsCode;

    /**
     * 规格型号
     */
    private String specModel;

    /**
     * 数量
     */
    private BigDecimal num = BigDecimal.ZERO;

    /**
     * 单价
     */
    private BigDecimal unitPrice = BigDecimal.ZERO;

    /**
     * 税率
     */
    private BigDecimal taxRate = BigDecimal.ZERO;

    /**
     * 不含税金额
     */
    private BigDecimal detailAmount = BigDecimal.ZERO;

    /**
     * 税额
     */
    private BigDecimal taxAmount = BigDecimal.ZERO;

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    /**
     * Returned as stored; the class does not fall back from material to expense item itself.
     */
    public String getExpenseItem() {
        return expenseItem;
    }

    public void setExpenseItem(String expenseItem) {
        this.expenseItem = expenseItem;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public BigDecimal getNum() {
        return num;
    }

    /**
     * Setting null replaces the zero default, after which getNum returns null; the same holds for
     * every amount setter.
     */
    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    /**
     * Stored as given; nothing here fixes whether it is a percentage or a fraction.
     */
    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    /**
     * Not derived from num and unitPrice, so a caller that changes either must set this too.
     */
    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    /**
     * Likewise, not computed from detailAmount and taxRate.
     */
    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }
}
