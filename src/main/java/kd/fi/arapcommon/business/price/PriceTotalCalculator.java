/*
 * Back-calculates unit prices from a tax-exclusive amount and quantity, then derives tax, the
 * tax-inclusive total and the discounted unit prices. Each constructor normalises its inputs
 * first: quantity, tax rate and discount rate are rounded to 10 decimals, the amount to the
 * currency precision, and the tax rate arrives as a percentage that is divided by 100. calculate()
 * then fills the inherited output fields. Its formula depends on the discount mode string:
 * "PERCENT", "PERUNIT", or anything else, which is treated as a whole-bill discount amount.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 按不含税金额反算单价
 */
public class PriceTotalCalculator extends AbstractPriceCalculator {

    /**
     * This overload sets neither adjustamt nor discountamount, so both keep whatever the base
     * class holds. calculate() still adds adjustamt and compares discountamount with zero.
     */
    public PriceTotalCalculator(BigDecimal quantity, BigDecimal amount, BigDecimal taxrate, String discountmode, BigDecimal discountrate, int currencyPrecision){
        this.isTax = false;
        this.quantity = quantity.setScale(10,RoundingMode.HALF_UP);//数量
        this.amount = amount.setScale(currencyPrecision,RoundingMode.HALF_UP);//不含税金额
        taxrate = taxrate.divide(ONE_HUNDRED);
        this.taxrate = taxrate.setScale(10,RoundingMode.HALF_UP);//税率
        this.discountmode = discountmode;//折扣方式
        this.discountrate = discountrate.setScale(10,RoundingMode.HALF_UP);//折扣率
        this.currencyPrecision = currencyPrecision;
    }

    public PriceTotalCalculator(BigDecimal quantity, BigDecimal amount, BigDecimal taxrate, String discountmode, BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt){
        this.isTax = false;
        this.quantity = quantity.setScale(10,RoundingMode.HALF_UP);//数量
        this.amount = amount.setScale(currencyPrecision,RoundingMode.HALF_UP);//不含税金额
        taxrate = taxrate.divide(ONE_HUNDRED);
        this.taxrate = taxrate.setScale(10,RoundingMode.HALF_UP);//税率
        this.discountmode = discountmode;//折扣方式
        this.discountrate = discountrate.setScale(10,RoundingMode.HALF_UP);//折扣率
        this.currencyPrecision = currencyPrecision;
        this.adjustamt = adjustamt;//调整金额
    }

    /**
     * The supplied discount amount is stored only when the mode is "TOTAL"; the other modes
     * compute the discount amount inside calculate().
     */
    public PriceTotalCalculator(BigDecimal quantity, BigDecimal amount, BigDecimal taxrate, String discountmode, BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt,BigDecimal discountamt){
        this.isTax = false;
        this.quantity = quantity.setScale(10,RoundingMode.HALF_UP);//数量
        this.amount = amount.setScale(currencyPrecision,RoundingMode.HALF_UP);//不含税金额
        taxrate = taxrate.divide(ONE_HUNDRED);
        this.taxrate = taxrate.setScale(10,RoundingMode.HALF_UP);//税率
        this.discountmode = discountmode;//折扣方式
        this.discountrate = discountrate.setScale(10,RoundingMode.HALF_UP);//折扣率
        this.currencyPrecision = currencyPrecision;
        this.adjustamt = adjustamt;//调整金额
        if("TOTAL".equals(discountmode)) {
            this.discountamount = discountamt;//折扣额
        }
    }

    @Override
    public void calculate() {
        // A zero quantity would make every per-unit division fail, so the method returns before
        // assigning any output.
        if(BigDecimal.ZERO.compareTo(quantity) == 0){//数量为0，无需计算
            return ;
        }else if("PERCENT".equals(discountmode)) {//折扣率(%)
            BigDecimal discountRate = discountrate.divide(ONE_HUNDRED);
            // A 100 percent discount makes 1 minus the rate zero, and the division below would
            // have no result, so it is rejected with a localized message.
            if(ONE.compareTo(discountRate) == 0){
                throw new KDBizException(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算单价，请修改。","PriceTotalCalculator_0","fi-arapcommon",new Object[]{}));
            }
            unitprice = amount.divide(quantity,10,RoundingMode.HALF_UP);
            // Example: amount 900, quantity 10 and discount rate 10 (0.1) give 90 / 0.9 = 100.
            // With tax rate 13 the tax-inclusive price is 113, and the discount amount is 113 × 10
            // × 0.1 = 113.00.
            unitprice = unitprice.divide(ONE.subtract(discountRate),10,RoundingMode.HALF_UP);//单价=不含税金额/数量/(1-折扣率)
            taxunitprice = unitprice.multiply(ONE.add(taxrate)).setScale(10,RoundingMode.HALF_UP);//含税单价=不含税单价*（1+税率）
            discountamount = taxunitprice.multiply(quantity).multiply(discountRate).setScale(currencyPrecision,RoundingMode.HALF_UP);//折扣额=含税单价*数量*折扣率
        }else if("PERUNIT".equals(discountmode)) {//单位折扣
            unitprice = amount.divide(quantity,10,RoundingMode.HALF_UP);
            unitprice = unitprice.add(discountrate);//单价=不含税金额/数量+单位折扣
            taxunitprice = unitprice.multiply(ONE.add(taxrate)).setScale(10,RoundingMode.HALF_UP);//含税单价=不含税单价*（1+税率）
            discountamount = discountrate.multiply(quantity).multiply(ONE.add(taxrate)).setScale(currencyPrecision,RoundingMode.HALF_UP);//折扣额=单位折扣*数量*（1+税率）
        }else{
            //整单折扣：单价需把折扣额折回
            unitprice = amount.add(discountamount.divide(ONE.add(taxrate),10,RoundingMode.HALF_UP)).divide(quantity,10,RoundingMode.HALF_UP);//单价=（不含税金额+折扣额/（1+税率））/数量
            // The line above adds back the tax-exclusive share of the whole-bill discount. With
            // amount 900, discount 113, tax rate 0.13 and quantity 10 it gives (900 + 113 / 1.13)
            // / 10 = 100, so this line yields 113.
            taxunitprice = unitprice.multiply(ONE.add(taxrate)).setScale(10,RoundingMode.HALF_UP);//含税单价=不含税单价*（1+税率）
        }
        tax = amount.multiply(taxrate).setScale(currencyPrecision,RoundingMode.HALF_UP);// 税额=不含税金额*税率
        // Continuing the examples, tax = 900 × 0.13 = 117, and the total is 1017 plus the
        // adjustment.
        pricetaxtotal = amount.add(tax).add(adjustamt);// 价税合计=金额+金额*税率+调整金额
        if(BigDecimal.ZERO.compareTo(discountamount) == 0) {//无折扣，则单价不变
            actunitprice = unitprice;//折后单价
            acttaxunitprice = taxunitprice;//折后含单价
        }else{
            // With a discount, the discounted prices come from the actual amounts rather than the
            // list price. The adjustment is taken back out, so the tax-inclusive example gives
            // 1017 / 10 = 101.7.
            actunitprice = amount.divide(quantity,10,RoundingMode.HALF_UP);//折后单价
            acttaxunitprice = pricetaxtotal.subtract(adjustamt).divide(quantity,10,RoundingMode.HALF_UP);//折后含税单价
        }
    }
}
