/*
 * Validates and fills in the tax sub-entries of one imported document row. checkTaxentry walks the
 * row's "subentryentity" array, parses each entered rate to two decimals, looks up the tax code by
 * number in gte_tax_rate and rejects the row when a rate record from TaxService differs; it
 * returns that same array. computationTax takes the array, copies tax attributes from the same
 * lookup into each sub-row, derives the taxable base, tax, control amount and deductible split,
 * and returns the summed control amounts. Row numbers are read through getEntryBigDecimal, which
 * treats a missing key as zero.
 */
package kd.fi.arapcommon.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.intertax.TaxService;

public class TaxentryImportHelper {

    /**
     * Only throws or returns the row's "subentryentity" array as it was, or null when it is
     * absent. Sub-rows without s_taxrateid are skipped. Messages show seq + 1, so seq counts from
     * zero. Example: an entered "13.005" becomes 13.00 under HALF_DOWN, so a looked-up rate of 13
     * passes and 9 throws.
     */
    public static JSONArray checkTaxentry(Map<String,Object> data, JSONObject row, int seq, String customerType){
        JSONObject material = (JSONObject) row.get("e_material");
        JSONArray taxRowColls = null;
        BigDecimal taxrate = new BigDecimal(0);

        if(material == null) {
            material = (JSONObject) row.get("material");
        }

        taxRowColls = (JSONArray) row.get("subentryentity");
        if(taxRowColls != null && taxRowColls.size() > 0) {
            for(int subseq = 0; subseq < taxRowColls.size(); subseq++){
                JSONObject subrow = (JSONObject) taxRowColls.get(subseq);
                JSONObject tax = (JSONObject) subrow.get("s_taxrateid");
                if(tax != null){
                    String taxNum = tax.getString("number");
                    String s_taxrate = subrow.getString("s_taxrate");
                    try {
                        // A null or non-numeric s_taxrate makes the constructor throw, and the
                        // catch turns that into the row-numbered rate error.
                        taxrate = new BigDecimal(s_taxrate).setScale(2,RoundingMode.HALF_DOWN);
                    }catch (Exception e){
                        throw new KDBizException(String.format(ResManager.loadKDString("第%s行单据体中税率信息填写错误。", "TaxentryImportHelper_0", "fi-arapcommon", new Object[0]), seq + 1));
                    }
                    QFilter[] filters = new QFilter[] { new QFilter("number", "=", taxNum) };
                    DynamicObject taxRate = BusinessDataServiceHelper.loadSingleFromCache("gte_tax_rate", "id,number,name", filters);
                    long pkValue = (Long)taxRate.getPkValue();

                    List<Map<String,Object>> rate = TaxService.query("rate", pkValue) ;
                    // When the tax code has no rate records, this sub-row is not checked.
                    if(rate == null || rate.size() <= 0) continue;
                    // Every returned rate must equal the entered one at two decimals, and one
                    // mismatch rejects the whole row.
                    for (Map<String,Object> map: rate){
                        BigDecimal gte_taxrate = (BigDecimal)map.get("taxrate");
                        if(gte_taxrate.setScale(2,RoundingMode.HALF_DOWN).compareTo(taxrate) != 0){
                            throw new KDBizException(String.format(ResManager.loadKDString("第%s行单据体中税码税率信息填写错误。", "TaxentryImportHelper_1", "fi-arapcommon", new Object[0]), seq + 1));
                        }
                    }
                }
            }
        }
        return taxRowColls;
    }

    // 计算税额
    public static BigDecimal computationTax(JSONArray taxRowColls, int priceprecision, JSONObject row, BigDecimal actunitprice, BigDecimal discountamount, int amtprecision) throws Exception{
        // For each sub-row with a tax code, every rate record rewrites the sub-row's tax fields,
        // so with several records the last one's values remain, while each record's control amount
        // is added to the returned total. priceprecision rounds prices, the base and the raw tax,
        // and amtprecision only rounds the final tax. Example: quantity 2, net price 100, rate 13,
        // both precisions 2: gross 113.00, base 200.00, tax 26.00, return 26.00.
        final BigDecimal ONE_HUNDRED = new BigDecimal("100");
        BigDecimal one = new BigDecimal(1);
        BigDecimal includetax = new BigDecimal(0);
        BigDecimal noincludetax = new BigDecimal(0);
        BigDecimal s_taxbase = new BigDecimal(0);
        BigDecimal tax = new BigDecimal(0);
        BigDecimal unitprice = new BigDecimal(0);
        BigDecimal s_taxctrlamt = new BigDecimal(0);
        // A missing e_quantity reads as zero, so it takes the fallback below, as a zero or
        // negative one does.
        BigDecimal quantity = getEntryBigDecimal(row, "e_quantity");
        int compare = quantity.compareTo(BigDecimal.ZERO);
        if (compare == 0 || compare < 0){ // 商品的导入模板没有值，调商品的
            quantity = getEntryBigDecimal(row, "quantity");
        }
        if(taxRowColls != null && taxRowColls.size() > 0){
            for(int subseq = 0; subseq < taxRowColls.size(); subseq++){
                JSONObject subrow = (JSONObject) taxRowColls.get(subseq);
                JSONObject taxrateid = (JSONObject) subrow.get("s_taxrateid");
                if(taxrateid != null){
                    BigDecimal taxrate =subrow.getBigDecimal("s_taxrate");
                    String taxNum = taxrateid.getString("number");
                    // The rate is entered as a percentage: 13 becomes 0.13. This value is
                    // used only for the unit price conversion.
                    BigDecimal taxr = taxrate.divide(ONE_HUNDRED);
                    // Without the flag the line discount is not taken off the base.
                    Boolean includediscountFlag = subrow.getBoolean("s_includediscount");// 含折扣、不含折扣
                    if(includediscountFlag == null){
                        includediscountFlag = false;
                    }

                    // An entered taxable amount overrides the computed base. Once it has been
                    // filled from the first rate record's base, later records of the same sub-row
                    // keep that value.
                    BigDecimal taxassessamt = subrow.getBigDecimal("s_taxassessamt");// 计税金额

                    QFilter[] filters = new QFilter[] { new QFilter("number", "=", taxNum) };
                    DynamicObject taxRate = BusinessDataServiceHelper.loadSingleFromCache("gte_tax_rate", "id,number,name", filters);

                    long taxratePk = (Long)taxRate.getPkValue();
                    List<Map<String,Object>> rate = TaxService.query("rate",taxratePk);

                    // A tax code with no rate records leaves the sub-row untouched and adds
                    // nothing to the total.
                    if(rate == null || rate.size() <= 0) continue;

                    for (Map<String,Object> map: rate){
                        String taxclassname = (String)map.get("taxclassname"); // 税类
                        Map<String,Object> taxcategoryMap = new HashMap<>();
                        taxcategoryMap.put("importprop", "name");
                        taxcategoryMap.put("name", taxclassname);
                        subrow.put("s_taxcategory", new JSONObject(taxcategoryMap));

                        String taxTime = (String)map.get("dkssd");
                        subrow.put("s_taxtime", taxTime);// 抵扣时点

                        Boolean includingvat = (Boolean)map.get("includingvat");
                        subrow.put("s_includevat", includingvat);

                        Boolean includetaxFlag = (Boolean)map.get("includetax");// 价内税、价外税
                        subrow.put("s_isinpricetax", includetaxFlag);

                        Boolean allowdeduct = (Boolean)map.get("allowdeduct");// 可抵扣
                        subrow.put("s_candeductible", allowdeduct);

                        String taxbasetype = (String)map.get("taxbasetype");// 不含税金额、含税金额
                        subrow.put("s_taxbasetype", taxbasetype);

                        // 单价取整
                        unitprice = getEntryBigDecimal(row, "e_unitprice").setScale(priceprecision, RoundingMode.HALF_DOWN);
                        int compareTo = unitprice.compareTo(BigDecimal.ZERO);
                        if (compareTo == 0 || compareTo < 0){// 商品的导入模板没有值，取商品的
                            unitprice = getEntryBigDecimal(row, "price").setScale(priceprecision, RoundingMode.HALF_DOWN);
                        }

                        // taxTemp is one plus the rate fraction, e.g. 1.13 for 13.
                        BigDecimal taxTemp = one.add(taxr);
                        // In-price tax: with a price of 113 and a rate of 13%, the net price is
                        // 113 / 1.13 = 100.00. The net price is kept to priceprecision decimals.
                        if(includetaxFlag) {
                            noincludetax = unitprice.divide(taxTemp, priceprecision, RoundingMode.HALF_DOWN);
                            includetax = unitprice;
                        } else {
                            // Out-of-price tax: a price of 100 at 13% gives a gross price of
                            // 113.00.
                            includetax =unitprice.multiply(taxTemp).setScale(priceprecision,RoundingMode.HALF_DOWN);// 含税单价 =单价*(1+税率)
                            noincludetax = unitprice;
                        }

                        // Type "1" bases the tax on the gross price, and any other value, null
                        // included, on the net price. Example: quantity 2 at net 100 gives 200.00.
                        if ("1".equals(taxbasetype)) {
                            s_taxbase = quantity.multiply(includetax).setScale(priceprecision,RoundingMode.HALF_DOWN);
                        } else {
                            s_taxbase = quantity.multiply(noincludetax).setScale(priceprecision,RoundingMode.HALF_DOWN);
                        }

                        //行折扣金额
                        if (includediscountFlag) {
                            // The discount is subtracted as passed in, without further rounding.
                            s_taxbase = s_taxbase.subtract(discountamount);
                        }

                        subrow.put("s_taxbase", s_taxbase);// 计税金额

                        if(null == taxassessamt){
                            taxassessamt = s_taxbase;
                        }

                        BigDecimal taxrateSub = taxrate.divide(ONE_HUNDRED);
                        // The tax is rounded twice, first to priceprecision and then to
                        // amtprecision. Example: 200.00 × 0.13 = 26.0000, which gives 26.00 and
                        // then 26.00.
                        BigDecimal multiply = taxassessamt.multiply(taxrateSub).setScale(priceprecision,RoundingMode.HALF_DOWN);
                        BigDecimal s_tax = multiply.setScale(amtprecision,RoundingMode.HALF_DOWN);
                        String taxcalsstype = (String)map.get("taxcalsstype"); // 蓝字税额、红字税额
                        // Type "2" negates the tax, so that record yields a negative amount.
                        if("2".equals(taxcalsstype)){
                            s_tax = s_tax.negate();
                        }
                        subrow.put("s_tax", s_tax);// 税额
                        // An entered control amount wins over the computed tax, and it is this
                        // amount, not s_tax, that goes into the returned total.
                        s_taxctrlamt = subrow.getBigDecimal("s_taxctrlamt");// 计控金额为空取税额
                        if(s_taxctrlamt == null){
                            s_taxctrlamt = s_tax;
                        }
                        subrow.put("s_taxctrlamt", s_taxctrlamt);// 计控金额
                        tax = tax.add(s_taxctrlamt);

                        BigDecimal deductrate = (BigDecimal)map.get("deductrate"); // 默认抵扣比例
                        subrow.put("s_deductionrate", deductrate);
                        // The deduction rate is a percentage: control 26.00 at 60 gives deductible
                        // 15.60 and nondeductible 10.40. With no rate, s_deductionrate is written
                        // as null and the split is not written.
                        if(deductrate != null){
                            BigDecimal deductrateHundred = deductrate.divide(ONE_HUNDRED);
                            BigDecimal deductible = s_taxctrlamt.multiply(deductrateHundred).setScale(priceprecision,RoundingMode.HALF_DOWN);
                            subrow.put("s_deductible", deductible);// 可抵扣
                            BigDecimal nondeductible = s_taxctrlamt.subtract(deductible).setScale(priceprecision,RoundingMode.HALF_DOWN);
                            subrow.put("s_nondeductible", nondeductible);// 不可抵扣
                        }
                    }
                }
            }
        }
        return tax;
    }

    /**
     * Null gives zero, and a BigDecimal is returned as it is. Anything else is parsed from its
     * text, so a non-numeric value throws NumberFormatException.
     */
    protected static BigDecimal getEntryBigDecimal(JSONObject row, String key) {
        Object value = row.get(key);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal)value;
        }
        return new BigDecimal(value.toString());
    }

}
