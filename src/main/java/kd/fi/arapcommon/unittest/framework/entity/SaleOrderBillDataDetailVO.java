package kd.fi.arapcommon.unittest.framework.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Value object for one row of a sales-order (sm_salorder) test bill. Setters return this for
 * chaining; the discount defaults to none.
 */
public class SaleOrderBillDataDetailVO {

    /**
     * 数量
     */
    private BigDecimal quantity;

    /**
     * 单价（不含税）
     */
    private BigDecimal price;

    /**
     * 税率
     */
    private DynamicObject taxRate;

    /**
     * 折扣方式
     */
    private String discountType = "NULL";

    /**
     * 折扣率（%）
     */
    private BigDecimal discountRate = BigDecimal.ZERO;

    public BigDecimal getQuantity() {
        return this.quantity;
    }

    public SaleOrderBillDataDetailVO setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
        return this;
    }

    public BigDecimal getPrice() {
        return this.price;
    }

    /**
     * The price is per row and excludes tax. Quantity, price and tax rate stay null until set.
     */
    public SaleOrderBillDataDetailVO setPrice(BigDecimal price) {
        this.price = price;
        return this;
    }

    public DynamicObject getTaxRate() {
        return this.taxRate;
    }

    public SaleOrderBillDataDetailVO setTaxRate(DynamicObject taxRate) {
        this.taxRate = taxRate;
        return this;
    }

    /**
     * This is always the text "NULL", not a null reference. This class has no setter for it, which
     * keeps every row undiscounted.
     */
    public String getDiscountType() {
        return this.discountType;
    }

    /**
     * Always zero, since nothing in this class changes it.
     */
    public BigDecimal getDiscountRate() {
        return this.discountRate;
    }
}
