package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 按含税单价计算金额
 */
public class TaxUnitPriceCalculator extends AbstractPriceCalculator {

    /**
     * Every input is rescaled to 10 decimal places, so none may be null, including discountrate
     * when no discount mode applies.
     */
    public TaxUnitPriceCalculator(BigDecimal quantity, BigDecimal taxunitprice, BigDecimal taxrate, String discountmode, BigDecimal discountrate, int currencyPrecision){
        this.isTax = true;
        this.quantity = quantity.setScale(10,RoundingMode.HALF_UP);//数量
        this.taxunitprice = taxunitprice.setScale(10,RoundingMode.HALF_UP);//含税单价
        // The tax rate arrives as a percentage: 13 becomes 0.13. Dividing by 100 always ends, so
        // an exact divide is enough here.
        taxrate = taxrate.divide(ONE_HUNDRED);
        this.taxrate = taxrate.setScale(10,RoundingMode.HALF_UP);//税率
        this.discountmode = discountmode;//折扣方式
        this.discountrate = discountrate.setScale(10,RoundingMode.HALF_UP);//折扣率
        this.currencyPrecision = currencyPrecision;
    }

    public TaxUnitPriceCalculator(BigDecimal quantity, BigDecimal taxunitprice, BigDecimal taxrate, String discountmode, BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt,BigDecimal discountamount){
        this(quantity, taxunitprice, taxrate, discountmode, discountrate, currencyPrecision);
        this.adjustamt = adjustamt;//调整金额
        // Only a whole-bill discount takes the given amount; the other modes derive it.
        if("TOTAL".equals(discountmode)) {
            this.discountamount = discountamount;//折扣额
        }
    }

    @Override
    public void calculate() {
        //单价=含税单价/（1+税率）
        unitprice = taxunitprice.divide(ONE.add(taxrate),10,RoundingMode.HALF_UP);
        if("PERCENT".equals(discountmode)){//折扣(率)%
            // Example: tax price 11.3 at 10% gives 10.17 per unit.
            acttaxunitprice = taxunitprice.multiply(ONE.subtract(discountrate.divide(ONE_HUNDRED))).setScale(10,RoundingMode.HALF_UP);//折后含税单价=含税单价*（1-折扣率）
            discountamount = taxunitprice.multiply(quantity).multiply(discountrate.divide(ONE_HUNDRED)).setScale(currencyPrecision,RoundingMode.HALF_UP);//折扣额=含税单价*数量*折扣率
        }else if("PERUNIT".equals(discountmode)){//单位折扣
            // The unit discount is taken off the tax-inclusive price, so the discount amount
            // needs no tax gross-up here.
            acttaxunitprice = taxunitprice.subtract(discountrate).setScale(10,RoundingMode.HALF_UP);//折后含税单价=含税单价-单位折扣
            discountamount = discountrate.multiply(quantity).setScale(currencyPrecision,RoundingMode.HALF_UP);//折扣额=单位折扣*数量
        }else{
            acttaxunitprice = taxunitprice;
        }
        // The adjustment amount is left out here and added only to the final price-tax total.
        BigDecimal taxTotal;//不含调整金额的价税合计
        // Zero quantity skips the whole-bill branch because it divides by quantity.
        if("TOTAL".equals(discountmode) && quantity.compareTo(BigDecimal.ZERO) != 0){//整单折扣
            // The unit price is derived back from the rounded total. Example: 100 x 3 - 10 = 290,
            // so 290 / 3 gives 96.6666666667.
            taxTotal = taxunitprice.multiply(quantity).subtract(discountamount).setScale(currencyPrecision,RoundingMode.HALF_UP);//含税金额=含税单价*数量-折扣额
            acttaxunitprice = taxTotal.divide(quantity,10,RoundingMode.HALF_UP);
        }else{
            taxTotal = acttaxunitprice.multiply(quantity).setScale(currencyPrecision,RoundingMode.HALF_UP);//含税金额=折后含税单价*数量
        }
        // Tax is split out of the tax-inclusive amount; the amount takes the remainder so that
        // amount + tax equals it exactly. Example: 113 at 13% gives tax 13 and amount 100.
        tax = taxTotal.multiply(taxrate).divide(ONE.add(taxrate),currencyPrecision,RoundingMode.HALF_UP);//税额=含税金额*税率/（1+税率）
        amount = taxTotal.subtract(tax);//金额=含税金额-税额
        pricetaxtotal = taxTotal.add(adjustamt);//价税合计=含税金额+调整金额
        // Zero quantity cannot be divided by, so the amount itself stands as the unit price.
        if(BigDecimal.ZERO.compareTo(quantity) == 0){//数量为0情况
            actunitprice = amount;//折后单价=金额
        }else if(discountamount.compareTo(BigDecimal.ZERO) == 0) {//无折扣，则单价不变
            actunitprice = unitprice;//折后单价
        }else{
            actunitprice = amount.divide(quantity,10,RoundingMode.HALF_UP);//折后单价=金额/数量
        }
    }

}
