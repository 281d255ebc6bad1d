/*
 * Works out a bill's quotation mode and exchange rate from its currency, base currency, rate table
 * and rate date, and converts amounts with them. The instance methods keep results in
 * exchangeCache, keyed by source currency, target currency, table id and the rate date as a day
 * string. So a helper reused across many rows queries each combination only once. The static
 * methods read the model and query base data on every call.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 汇率工具类
 */
public class QuotationHelper {

    /**
     * Entries are never removed, so the cache lives as long as the helper object.
     */
    private final Map<String, Tuple<String, BigDecimal>> exchangeCache = new HashMap<>(8);

    public QuotationHelper(){
    }

    /**
     * Currency, base currency, rate table, rate date and rate must all be set in the model, since
     * they are used directly. On a cache miss the rate is queried and the quotation and rate are
     * written to the model; an empty result writes and caches nothing. A rate entered on the row,
     * other than 0 or 1, then overrides the looked-up rate, while the looked-up quotation is kept.
     */
    public void getExchangeRate4Import(IDataModel model) {
        DynamicObject srcCurrency = (DynamicObject) model.getValue("currency");
        DynamicObject destCurrency = (DynamicObject) model.getValue("basecurrency");
        DynamicObject exrateTable = (DynamicObject) model.getValue("exratetable");
        BigDecimal srcExchangeRate = (BigDecimal) model.getValue("exchangerate");

        srcExchangeRate = converExchange(srcExchangeRate);
        boolean noSrcExchange = srcExchangeRate.compareTo(BigDecimal.ZERO) == 0;

        // 组装缓存key，用于判断是否从缓存中获取汇率折算方式和汇率值
        long srcCurrencyId = srcCurrency.getLong("id");
        long destCurrencyId = destCurrency.getLong("id");
        long exrateTableId = exrateTable.getLong("id");
        Date exrateDate = (Date) model.getValue("exratedate");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String strExrateDate = formatter.format(exrateDate);
        // Example: currency ids 1 and 2 with table 3 give "1_2_3_" followed by the day as
        // yyyy-MM-dd, so times on the same day share one entry.
        String exchangeId = srcCurrencyId + "_" + destCurrencyId + "_" + exrateTableId + "_" + strExrateDate;

        Tuple<String, BigDecimal> tuple = exchangeCache.get(exchangeId);
        if(tuple==null){
            Map<String, Object> exrateMap = BaseDataHelper.getExchangeRateMap(exrateTableId,srcCurrencyId,destCurrencyId,exrateDate);
            if(exrateMap!=null){
                boolean quoteType = (boolean) exrateMap.get("quoteType");   //方向(是否间接汇率)
                String quotation = quoteType ? "1" : "0";
                model.setValue("quotation",quotation);
                BigDecimal exchangeRate = (BigDecimal) exrateMap.get("exchangeRate");
                model.setValue("exchangerate",exchangeRate);

                tuple =  Tuple.create(quotation,exchangeRate);
                exchangeCache.put(exchangeId,tuple);
            }
        }else{
            model.setValue("quotation", tuple.item1);
            model.setValue("exchangerate",tuple.item2);
        }

        if(!noSrcExchange) {
            model.setValue("exchangerate", srcExchangeRate);
        }
    }

    /**
     * A rate equal to 1 at any scale, since compareTo ignores scale, becomes 0 and so counts as
     * not entered.
     */
    private BigDecimal converExchange(BigDecimal srcExchangeRate) {
        // 汇率为1时视为未录入汇率
        if(srcExchangeRate.compareTo(BigDecimal.ONE) == 0) {
            srcExchangeRate = BigDecimal.ZERO;
        }
        return srcExchangeRate;
    }

    /**
     * 获取汇率折算方式和汇率值
     */
    public static void getExchangeRate(IDataModel model) {
        // Nothing is cached here. The conversion direction is queried for the currency pair and
        // date, and a rate is fetched only when the current rate equals 1; if none exists, a
        // business exception is thrown. Any other rate is kept, but quotation is always rewritten.
        DynamicObject srcCurrency = (DynamicObject) model.getValue("currency");
        DynamicObject destCurrency = (DynamicObject) model.getValue("basecurrency");
        DynamicObject exrateTable = (DynamicObject) model.getValue("exratetable");
        BigDecimal srcExchangeRate = (BigDecimal) model.getValue("exchangerate");

        long srcCurrencyId = srcCurrency.getLong("id");
        long destCurrencyId = destCurrency.getLong("id");
        long exrateTableId = exrateTable.getLong("id");
        Date exrateDate = (Date) model.getValue("exratedate");

        boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrencyId, exrateDate);
        String quotation = isIndirect ? "1" : "0";    // 汇率折算方式
        // The same direction is passed to the rate lookup as "2" for indirect and "1" for direct,
        // a different coding from quotation.
        String srcquotation = isIndirect ? "2" : "1";    // 原始直间接汇率类型

        // 设置汇率折算方式和汇率值
        if (srcExchangeRate.compareTo(BigDecimal.ONE) == 0) {
            BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, srcCurrencyId, destCurrencyId, srcquotation, exrateDate);
            if(exchangeRate==null){
                throw new KDBizException(ResManager.loadKDString("该币种汇率为空。","QuotationHelper_0", "fi-arapcommon", new Object[0]));
            }
            model.setValue("exchangerate",exchangeRate);
        }
        // 设置汇率折算方式
        model.setValue("quotation", quotation);

    }


    /**
     * Quotation "1" divides and any other value multiplies, both rounded half-up to amtprecision.
     * Example: amount 100, rate 8 and precision 2 give 12.50 for "1" and 800.00 otherwise. A zero
     * rate with "1" throws ArithmeticException.
     */
    public static BigDecimal getLocamtByQuotation(String quotation,BigDecimal srcAmt,BigDecimal exchangeRate,int amtprecision){
        if("1".equals(quotation)){
            //间接汇率 本位币=原币 / 汇率
            return srcAmt.divide(exchangeRate,amtprecision, RoundingMode.HALF_UP);
        }else{
            //直接 本位币=原币 * 汇率
            return srcAmt.multiply(exchangeRate).setScale(amtprecision,RoundingMode.HALF_UP);
        }
    }

    /**
     * Returns ("0", 1) without a query when either currency id is null or 0, or when the two are
     * equal. A null date means the current date. Unlike getExchangeRate4Import, a lookup that
     * finds nothing caches this default, so later calls with the same key skip the query.
     */
    public Tuple<String, BigDecimal> getExchangeRateMap(Long exrateTableId,Long srcCurrencyId,Long destCurrencyId, Date exrateDate){
        //如果原币币种或目标币种为空 或结算币种和本位币相等，直接返回默认汇率
        Tuple<String, BigDecimal> tupleDefault = Tuple.create("0", BigDecimal.ONE);
        if(srcCurrencyId==null||srcCurrencyId==0||destCurrencyId==null||destCurrencyId==0||srcCurrencyId.equals(destCurrencyId))
            return tupleDefault;

        if(exrateDate==null)
            exrateDate = new Date();

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String exchangeId = srcCurrencyId + "_" + destCurrencyId + "_" + exrateTableId + "_" + formatter.format(exrateDate);
        Tuple<String, BigDecimal> tuple = exchangeCache.get(exchangeId);
        if(tuple==null){
            Map<String, Object> exrateMap = BaseDataHelper.getExchangeRateMap(exrateTableId,srcCurrencyId,destCurrencyId,exrateDate);
            if(exrateMap!=null){
                boolean quoteType = (boolean) exrateMap.get("quoteType");
                String quotation = quoteType ? "1" : "0";
                BigDecimal exchangeRate = (BigDecimal) exrateMap.get("exchangeRate");

                tuple =  Tuple.create(quotation,exchangeRate);
            }else{
                tuple = tupleDefault;
            }
            exchangeCache.put(exchangeId,tuple);
        }
        return tuple;

    }

}
