/*
 * Computes a line's amounts forward from a unit price, the reverse of the back-calculation from an
 * amount. The constructors round inputs to 10 decimals and turn the percentage tax rate into a
 * fraction. calculate() first sets the tax-inclusive price, then the discounted price and discount
 * amount by mode, then the tax-exclusive amount, tax and total with adjustment. It finishes with
 * the discounted tax-inclusive price.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 按单价计算金额
 */
public class UnitPriceCalculator extends AbstractPriceCalculator {

    public UnitPriceCalculator(BigDecimal quantity, BigDecimal unitprice, BigDecimal taxrate, String discountmode, BigDecimal discountrate, int currencyPrecision){
        this.isTax = false;
        this.quantity = quantity.setScale(10,RoundingMode.HALF_UP);//数量
        this.unitprice = unitprice.setScale(10,RoundingMode.HALF_UP);//单价
        taxrate = taxrate.divide(ONE_HUNDRED);
        this.taxrate = taxrate.setScale(10,RoundingMode.HALF_UP);//税率
        this.discountmode = discountmode;//折扣方式
        this.discountrate = discountrate.setScale(10,RoundingMode.HALF_UP);//折扣率
        this.currencyPrecision = currencyPrecision;
    }

    public UnitPriceCalculator(BigDecimal quantity, BigDecimal unitprice, BigDecimal taxrate, String discountmode, BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt){
        this.isTax = false;
        this.quantity = quantity.setScale(10,RoundingMode.HALF_UP);//数量
        this.unitprice = unitprice.setScale(10,RoundingMode.HALF_UP);//单价
        taxrate = taxrate.divide(ONE_HUNDRED);
        this.taxrate = taxrate.setScale(10,RoundingMode.HALF_UP);//税率
        this.discountmode = discountmode;//折扣方式
        this.discountrate = discountrate.setScale(10,RoundingMode.HALF_UP);//折扣率
        this.currencyPrecision = currencyPrecision;
        this.adjustamt = adjustamt;//调整金额
    }

    /**
     * The given discount amount is kept only for the "TOTAL" mode; "PERCENT" and "PERUNIT"
     * recompute it inside calculate().
     */
    public UnitPriceCalculator(BigDecimal quantity, BigDecimal unitprice, BigDecimal taxrate, String discountmode, BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt,BigDecimal discountamount){
        this.isTax = false;
        this.quantity = quantity.setScale(10,RoundingMode.HALF_UP);//数量
        this.unitprice = unitprice.setScale(10,RoundingMode.HALF_UP);//单价
        taxrate = taxrate.divide(ONE_HUNDRED);
        this.taxrate = taxrate.setScale(10,RoundingMode.HALF_UP);//税率
        this.discountmode = discountmode;//折扣方式
        this.discountrate = discountrate.setScale(10,RoundingMode.HALF_UP);//折扣率
        this.currencyPrecision = currencyPrecision;
        this.adjustamt = adjustamt;//调整金额
        if("TOTAL".equals(discountmode)) {
            this.discountamount = discountamount;//折扣额
        }
    }

    @Override
    public void calculate() {
        //含税单价=单价*（1+税率）
        taxunitprice = unitprice.multiply(ONE.add(taxrate)).setScale(10,RoundingMode.HALF_UP);
        if("PERCENT".equals(discountmode)){//折扣(率)%
            // Example: unit price 100, tax rate 0.13 and discount rate 10 give a discounted price
            // of 90. For quantity 10 the discount amount is 113 × 10 × 0.1 = 113.00.
            actunitprice = unitprice.multiply(ONE.subtract(discountrate.divide(ONE_HUNDRED))).setScale(10,RoundingMode.HALF_UP);//折后单价=单价*（1-折扣率）
            discountamount = taxunitprice.multiply(quantity).multiply(discountrate.divide(ONE_HUNDRED)).setScale(currencyPrecision,RoundingMode.HALF_UP);//折扣额=含税单价*数量*折扣率
        }else if("PERUNIT".equals(discountmode)){//单位折扣(率)
            actunitprice = unitprice.subtract(discountrate).setScale(10,RoundingMode.HALF_UP);//折后单价=单价-单位折扣
            // The discount amount is tax-inclusive: a unit discount of 5 on 10 units at 0.13 gives
            // 56.50.
            discountamount = discountrate.multiply(quantity).multiply(ONE.add(taxrate)).setScale(currencyPrecision,RoundingMode.HALF_UP);//折扣额=单位折扣*数量*（1+税率）
        }else if("NULL".equals(discountmode)){
            actunitprice = unitprice;
        }
        // The whole-bill discount is tax-inclusive, so only its tax-exclusive part is subtracted:
        // 100 × 10 − 113 / 1.13 = 900, and the discounted price becomes 900 / 10 = 90. The
        // quantity test keeps that division from failing.
        if("TOTAL".equals(discountmode) && quantity.compareTo(BigDecimal.ZERO) != 0){//整单折扣
            //单价一开始是不含整单折扣的
            amount = unitprice.multiply(quantity).subtract(discountamount.divide(ONE.add(taxrate),10,RoundingMode.HALF_UP)).setScale(currencyPrecision,RoundingMode.HALF_UP);//金额=单价*数量-折扣额/（1+税率）
            actunitprice = amount.divide(quantity,10,RoundingMode.HALF_UP);
        }else{
            amount = actunitprice.multiply(quantity).setScale(currencyPrecision,RoundingMode.HALF_UP);//总金额=折后单价*数量
        }
        tax = amount.multiply(taxrate).setScale(currencyPrecision,RoundingMode.HALF_UP);
        pricetaxtotal = amount.add(tax).add(adjustamt);//价税合计
        // With zero quantity there is no per-unit value, so the whole total stands in for the
        // price.
        if(BigDecimal.ZERO.compareTo(quantity) == 0){//数量为0情况
            acttaxunitprice = pricetaxtotal;//折后含税单价=含税金额
        }else if(discountamount.compareTo(BigDecimal.ZERO) == 0) {//无折扣，则含税单价不变
            acttaxunitprice = taxunitprice;//折后含单价
        }else{
            // This price includes the adjustment amount because it divides the full total: (900 +
            // 117 + adjustment) / 10.
            acttaxunitprice = pricetaxtotal.divide(quantity,10,RoundingMode.HALF_UP);//折后含税单价
        }
    }

}
