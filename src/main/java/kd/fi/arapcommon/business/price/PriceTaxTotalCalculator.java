/*
 * Works backward from a tax-inclusive total. The constructors scale the quantity, the tax rate
 * (after dividing it by 100) and the discount rate to 10 places, and the total to currency
 * precision. calculate() splits tax and amount out of the total less the adjustment, then derives
 * gross and net unit prices for the chosen discount mode. Only the eight-argument constructor
 * takes a discount amount, and only for mode TOTAL; for PERCENT and PERUNIT calculate() computes
 * it. A zero quantity stops after tax and amount, leaving the unit prices at zero.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 按价税合计反算单价
 */
public class PriceTaxTotalCalculator extends AbstractPriceCalculator {

    public PriceTaxTotalCalculator(BigDecimal quantity, BigDecimal pricetaxtotal, BigDecimal taxrate, String discountmode, BigDecimal discountrate, int currencyPrecision){
        this.isTax = true;
        this.quantity = quantity.setScale(10,RoundingMode.HALF_UP);//数量
        this.pricetaxtotal = pricetaxtotal.setScale(currencyPrecision,RoundingMode.HALF_UP);//价税合计
        // Dividing by 100 always terminates, so divide without a scale cannot throw here; 13
        // becomes 0.13.
        taxrate = taxrate.divide(ONE_HUNDRED);
        this.taxrate = taxrate.setScale(10,RoundingMode.HALF_UP);//税率
        this.discountmode = discountmode;//折扣方式
        this.discountrate = discountrate.setScale(10,RoundingMode.HALF_UP);//折扣率
        this.currencyPrecision = currencyPrecision;
    }

    /**
     * 价税合计中已包含调整金额
     */
    public PriceTaxTotalCalculator(BigDecimal quantity, BigDecimal pricetaxtotal, BigDecimal taxrate, String discountmode, BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt){
        this(quantity, pricetaxtotal, taxrate, discountmode, discountrate, currencyPrecision);
        this.adjustamt = adjustamt;//调整金额
    }

    public PriceTaxTotalCalculator(BigDecimal quantity, BigDecimal pricetaxtotal, BigDecimal taxrate, String discountmode, BigDecimal discountrate, int currencyPrecision, BigDecimal adjustamt,BigDecimal discountamt){
        this(quantity, pricetaxtotal, taxrate, discountmode, discountrate, currencyPrecision, adjustamt);
        if("TOTAL".equals(discountmode)) {
            // For any other mode the argument is ignored: PERCENT and PERUNIT compute the
            // discount, and no mode keeps zero.
            this.discountamount = discountamt;//折扣额
        }
    }

    @Override
    public void calculate() {
        BigDecimal taxTotal = pricetaxtotal.subtract(adjustamt);//不含调整金额的价税合计
        // Tax is split out of the total without the adjustment, which is never taxed; the amount
        // takes the remainder. Example: 115 with adjustment 2 at 13% gives tax 13, amount 100.
        tax = taxTotal.multiply(taxrate).divide(ONE.add(taxrate),currencyPrecision,RoundingMode.HALF_UP);//税额=（价税合计-调整金额）*税率/（1+税率）
        amount = taxTotal.subtract(tax);//金额=价税合计-调整金额-税额
        // Zero quantity leaves the prices as they are, since they are derived by dividing by it.
        if(BigDecimal.ZERO.compareTo(quantity) == 0){//数量为0，无需反算单价
            return;
        }
        if("PERCENT".equals(discountmode)) {//折扣率(%)
            BigDecimal discountRate = discountrate.divide(ONE_HUNDRED);
            // A 100% discount would make the divisor 1 - rate zero in the next step.
            if(ONE.compareTo(discountRate) == 0){
                throw new KDBizException(ResManager.loadKDString("折扣方式为折扣率(%)时，单位折扣(率)为100，无法反算单价，请修改。","PriceTaxTotalCalculator_0","fi-arapcommon",new Object[]{}));
            }
            taxunitprice = taxTotal.divide(quantity,10,RoundingMode.HALF_UP);
            // For example, a total of 113 for quantity 10 at 10% gives 11.3 / 0.9 = 12.5555555556
            // per unit and a discount of 12.56 at precision 2.
            taxunitprice = taxunitprice.divide(ONE.subtract(discountRate),10,RoundingMode.HALF_UP);//含税单价=含税金额/数量/(1-折扣率)
            discountamount = taxunitprice.multiply(quantity).multiply(discountRate).setScale(currencyPrecision,RoundingMode.HALF_UP);//折扣额=含税单价*数量*折扣率
        }else if("PERUNIT".equals(discountmode)) {//单位折扣
            // For example, a total of 113 for quantity 10 with a unit discount of 1 gives 12.3 per
            // unit and a discount of 10.00.
            taxunitprice = taxTotal.divide(quantity,10,RoundingMode.HALF_UP).add(discountrate);//含税单价=含税金额/数量+单位折扣
            discountamount = discountrate.multiply(quantity).setScale(currencyPrecision,RoundingMode.HALF_UP);//折扣额=单位折扣*数量
        }else{
            //整单折扣：含税单价需把折扣额折回；无折扣时折扣额为0
            taxunitprice = taxTotal.add(discountamount).divide(quantity,10,RoundingMode.HALF_UP);//含税单价=（含税金额+折扣额）/数量
        }
        // For example, 11.3 at 13% gives 10.0000000000.
        unitprice = taxunitprice.divide(ONE.add(taxrate),10,RoundingMode.HALF_UP);//单价=含税单价/（1+税率）
        // Compares by value, so 0.00 also counts as no discount.
        if(BigDecimal.ZERO.compareTo(discountamount) == 0) {//无折扣，则单价不变
            actunitprice = unitprice;//折后单价
            acttaxunitprice = taxunitprice;//折后含税单价
        }else{
            // The net prices come from the split amount and total; for example, amount 100 over
            // quantity 10 gives a net unit price of 10.
            actunitprice = amount.divide(quantity,10,RoundingMode.HALF_UP);//折后单价
            acttaxunitprice = taxTotal.divide(quantity,10,RoundingMode.HALF_UP);//折后含税单价
        }
    }
}
