/*
 * Builds the working context for one exchange-gain/loss adjustment run in the AR or AP system for
 * a single org. The constructor does all the work. It reads the org's init record for the start
 * period and standard currency, and derives the period id, date window and previous period id for
 * either an opening or a period-end run. It then loads the currency's amount precision and reads
 * the material-settle parameter and two settings for excluded apps and batch size. The getters
 * expose the results, and the setters let callers override them.
 */
package kd.fi.arapcommon.vo.adjexch;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.helper.SettingMapperHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

public class AdjustExchangeContext {
    private Long orgId;
    private Long periodId;
    private Date startDate;
    private Date endDate;
    private Long lastPeriodId;
    private Long standardCurrencyId;
    private int precision;
    private boolean isPeriod = false;    //标识是否期初
    private String bizSystem;
    private boolean isMaterialSettle;    //标识是否启用物料核算
    /**
     * Batch size used when the batchcount setting is missing or not all digits.
     */
    private int billCount = 1000;
    /**
     * Stays true unless the removeapps setting is exactly "cas".
     */
    private boolean includeCas = true;
    //调整汇兑损益日汇率表
    private Map<String, BigDecimal> exchangeRateMap = new HashMap<>(16);
    private Map<String, String> quotationMap = new HashMap<>(16);


    protected final static Log logger = LogFactory.getLog(AdjustExchangeContext.class);

    /**
     * Precondition: an init record must exist for the org, with a start period and a standard
     * currency, because all three are dereferenced without checks. In the period-end case,
     * adjExchPeriodId must also name a loadable period. Any bizSystem other than "AR" is handled
     * as AP, both for the init entity and for the material parameter.
     */
    public AdjustExchangeContext(String bizSystem, long org, boolean isPeriod, Long adjExchPeriodId, Map<String, BigDecimal> rateMap, Map<String, String> quottationMap){

        //------------------------获取期间信息----------------------------------
        //获取初始化信息
        DynamicObject init = BusinessDataServiceHelper.loadSingle("AR".equals(bizSystem) ? "ar_init":"ap_init",
                "startperiod,standardcurrency",
                new QFilter[]{new QFilter("org", "=", Long.valueOf(org))});
        // Logs the init id, or "0" when none was found, before init is used below.
        logger.info("AdjustExchangeContext:init:%s", EmptyUtils.isNotEmpty(init)? init.get("id"):"0");
        this.bizSystem = bizSystem;
        this.orgId = org;
        // The caller's maps replace the empty defaults as given, so the getters return whatever
        // was passed, null included.
        this.exchangeRateMap = rateMap;
        this.quotationMap = quottationMap;
        DynamicObject startPeriod = init.getDynamicObject("startperiod");
        logger.info("AdjustExchangeContext:startPeriod:%s", EmptyUtils.isNotEmpty(startPeriod)? startPeriod.get("name"):"0");
        if (isPeriod) {             //如果当期是期初，则记录是期初，期间id为0 (适用于期初初始化)
            // For an opening run, periodId is fixed at 0, lastPeriodId is null, and
            // adjExchPeriodId is ignored.
            this.periodId = 0L;
            this.isPeriod = isPeriod;
            //如果是期初，开始时间取初始期间的上一个月，结束时间取该月最后一天
            Date startPeriodFirstDate = startPeriod.getDate("begindate");
            startDate = DateUtils.getLastMonthDate(startPeriodFirstDate);
            endDate = DateUtils.getMaxMonthDate(startDate);
            this.lastPeriodId = null;
            standardCurrencyId = init.getDynamicObject("standardcurrency").getLong("id");
            // Precision is the amtprecision of the standard currency, read from the cache; the
            // period-end branch loads it the same way.
            precision = BusinessDataServiceHelper.loadSingleFromCache(standardCurrencyId,
                    "bd_currency").getInt("amtprecision");
            logger.info("AdjustExchangeContext:precision1:%s", precision);
        }else{
            //-----------------------期末----------------------------------
            //调整汇兑损益的期间
            this.periodId = adjExchPeriodId;
            this.isPeriod = isPeriod;
            //根据期间id获取期间信息
            DynamicObject dyPeriod = BusinessDataServiceHelper.loadSingleFromCache(this.periodId, "bd_period");
            logger.info("AdjustExchangeContext:period:%s", EmptyUtils.isNotEmpty(dyPeriod)? dyPeriod.get("name"):"0");
            // The period-end window comes directly from the period's begin and end dates.
            this.startDate = dyPeriod.getDate("begindate");
            this.endDate = dyPeriod.getDate("enddate");
            logger.info("AdjustExchangeContext:startDate:%s,endDate:%s", startDate,endDate);
            //如果调整汇兑损益的期间id == 系统初始的期间id则说明是初始期初的下一期间，则上一期间id记为0
            if (startPeriod.getPkValue().equals(adjExchPeriodId)) {
                this.lastPeriodId = 0L;
            } else {
                // lastPeriodId therefore has three states: null for an opening run, 0 when the
                // start period itself is adjusted, and otherwise the id PeriodHelper returns for
                // the preceding period.
                this.lastPeriodId = PeriodHelper.getPrevPeriod(this.periodId.longValue()).getLong("id");
            }

            this.standardCurrencyId = init.getDynamicObject("standardcurrency").getLong("id");

            precision = BusinessDataServiceHelper.loadSingleFromCache(standardCurrencyId, "bd_currency").getInt("amtprecision");
            logger.info("AdjustExchangeContext:precision2:%s", precision);
        }

        //物料核算系统参数AR_003/AP_003
        if ("AR".equals(bizSystem)){
            // Only the exact string "1" enables material settlement; any other value, including
            // null, leaves it false.
            this.isMaterialSettle = "1".equals(SystemParameterHelper.getARAppParameter(org, "ar_003"));
        }else{
            this.isMaterialSettle = "1".equals(SystemParameterHelper.getAPAppParameter(org, "ap_003"));
        }

        //取配置项中排除的应用
        String removeapps = SettingMapperHelper.getValueFromCache("adjustexchange", "removeapps");
        // The whole trimmed value must equal "cas": for example, "cas" turns includeCas off, while
        // "cas,x" leaves it true.
        if(!ObjectUtils.isEmpty(removeapps) && "cas".equals(removeapps.trim())){
            this.includeCas = false;
        }
        //取配置项批次大小
        String batchCount = SettingMapperHelper.getValueFromCache("adjustexchange", "batchcount");
        // Only all-digit values replace the default: "500" sets billCount to 500, while "-5" or
        // "50a" keep 1000.
        if(!ObjectUtils.isEmpty(batchCount) && batchCount.trim().matches("^[0-9]*$")){
            this.billCount = Integer.parseInt(batchCount.trim());
        }
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getLastPeriodId() {
        return lastPeriodId;
    }

    public void setLastPeriodId(Long lastPeriodId) {
        this.lastPeriodId = lastPeriodId;
    }

    public Long getStandardCurrencyId() {
        return standardCurrencyId;
    }

    public void setStandardCurrencyId(Long standardCurrencyId) {
        this.standardCurrencyId = standardCurrencyId;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public boolean isPeriod() {
        return isPeriod;
    }

    public void setPeriod(boolean period) {
        isPeriod = period;
    }

    public String getBizSystem() {
        return bizSystem;
    }

    public void setBizSystem(String bizSystem) {
        this.bizSystem = bizSystem;
    }

    public boolean isMaterialSettle() {
        return isMaterialSettle;
    }

    public void setMaterialSettle(boolean materialSettle) {
        isMaterialSettle = materialSettle;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public boolean isIncludeCas() {
        return includeCas;
    }

    public void setIncludeCas(boolean includeCas) {
        this.includeCas = includeCas;
    }

    public Map<String, BigDecimal> getExchangeRateMap() {
        // Returns the same map instance passed to the constructor or setter, not a copy.
        return exchangeRateMap;
    }

    public void setExchangeRateMap(Map<String, BigDecimal> exchangeRateMap) {
        this.exchangeRateMap = exchangeRateMap;
    }

    public Map<String, String> getQuotationMap() {
        return quotationMap;
    }

    public void setQuotationMap(Map<String, String> quotationMap) {
        this.quotationMap = quotationMap;
    }
}
