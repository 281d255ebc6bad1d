/*
 * Fills in the settlement currency, exchange-rate table, rate date and exchange rate on each bill
 * produced by a conversion, using the setup record of the bill's settlement organisation.
 * initVariable records the target entity name. afterConvert then handles each target bill that has
 * a settlement org in two steps. checkExRate first turns a default rate of 1 into 0 when the rule
 * does not map the rate field. initExRate then loads the setup record into the shared init field
 * and derives the remaining values from it. The getters for start date, standard currency and rate
 * table read that field, so they give results only after initExRate has loaded it.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldMapPolicy;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 *
 * 调整汇率和币别信息
 * 主要逻辑：
 * 结算汇率=0或者NULL时，收付款币别/本位币=组织单据转化规则的结算币别，使用BOS的汇率表直接查询结算汇率，如果不存在汇率，还是为NULL
 * 结算汇率>0时，收付款币别/本位币=组织单据转化规则的结算币别，使用结算汇率
 */

public class BillToPayApplyConvertPlugin extends AbstractConvertPlugIn {

    /**
     * 期初单
     */
    protected DynamicObject init = null;

    /**
     * Name of the target main entity, set in initVariable. afterConvert uses it to find the target
     * bills and isAp tests it.
     */
    private String targetEntityNumber;

    @Override
    public void initVariable(InitVariableEventArgs e) {
        targetEntityNumber = getTgtMainType().getName();
    }

    /**
     * Bills without a settlement org are left as converted, because the setup record is looked up
     * by organisation. checkExRate must run before initExRate, since a rate it resets to 0 is what
     * makes initExRate look the rate up.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        BillEntityType billEntityType = this.getSrcMainType();
        String srcMainType = billEntityType.getExtendName();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] bizDataEntities = entitySet.FindByEntityKey(this.targetEntityNumber);
        for (ExtendedDataEntity entity : bizDataEntities) {
            DynamicObject bills = entity.getDataEntity();
            DynamicObject org = bills.getDynamicObject("settleorg");
            if (ObjectUtils.isEmpty(org)) {
                continue;
            }
            ConvertRuleElement cre = this.getRule();
            checkExRate(cre, bills);
            initExRate(org, "ap_init", bills, srcMainType);
        }
    }

    /**
     * A rate of exactly 1 counts as a default unless the conversion rule maps some field onto
     * exchangerate, in which case it stays. Otherwise it is reset to 0 so initExRate queries the
     * rate table. compareTo ignores scale, so 1.0000 with no such mapping also becomes 0. A null
     * rate or any other value is left alone.
     */
    public void checkExRate(ConvertRuleElement cre, DynamicObject targetObj) {
        BigDecimal targetExRate = (BigDecimal) targetObj.get("exchangerate");
        if (!ObjectUtils.isEmpty(targetExRate) && BigDecimal.ONE.compareTo(targetExRate) == 0) {
            FieldMapPolicy fmp = cre.getFieldMapPolicy();
            List<FieldMapItem> fmis = fmp.getFieldMaps();
            boolean exchangerateExist = false;
            for (FieldMapItem fmi : fmis) {
                if ("exchangerate".equals(fmi.getTargetFieldKey())) {
                    exchangerateExist = true;
                    break;
                }
            }
            if (!exchangerateExist) {
                targetObj.set("exchangerate", BigDecimal.ZERO);
            }
        }
    }

    /**
     * Loads the organisation's setup record from the given entity into init and fails when it has
     * no start date. It then overwrites settlecurrency with the setup's standard currency and
     * fills the rate table and rate date only when they are empty. The rate is looked up only when
     * it is null or zero.
     */
    public void initExRate(DynamicObject org, String entity, DynamicObject bills, String srcMainType) {
        QFilter qFilter = new QFilter("org", "=", org.getPkValue());
        // For ar_init an organisation may have several setup records. A single record is taken as
        // is. Otherwise a record whose policy type is master is preferred, the last one if there
        // are several, falling back to the first when init is still null after the scan.
        if ("ar_init".equals(entity)) {
            DynamicObject[] inits = BusinessDataServiceHelper.load(entity, getSelectors() + ", policytype.type", new QFilter[]{qFilter});
            if (!ObjectUtils.isEmpty(inits)) {
                if (inits.length == 1) {
                    this.init = inits[0];
                } else {
                    for (DynamicObject obj : inits) {
                        DynamicObject policytype = obj.getDynamicObject("policytype");
                        if (policytype != null && "master".equals(policytype.getString("type"))) {
                            this.init = obj;
                        }
                    }
                    if (this.init == null) {
                        this.init = inits[0];
                    }
                }
            }
        } else {
            // For any other setup entity, init becomes whatever loadSingle returns for the
            // organisation.
            this.init = BusinessDataServiceHelper.loadSingle(entity, getSelectors(), new QFilter[]{qFilter});
        }
        // A missing setup record also ends here, because getStartDate returns null when init is
        // null; the error message names the organisation.
        if (ObjectUtils.isEmpty(getStartDate())) {
            ErrorCode ConvertOrgNotInit = new ErrorCode("ConvertOrgNotInit",
                    ResManager.loadKDString("组织“%1$s”没有进行初始设置，无法新增单据。", "BillToPayApplyConvertPlugin_0", "fi-arapcommon", new Object[0]));
            throw new KDBizException(ConvertOrgNotInit, new Object[]{org.getLocaleString("name").getLocaleValue()});
        }
        // settlecurrency is replaced unconditionally, so whatever the conversion mapped into it
        // gives way to the setup's standard currency.
        DynamicObject bascurrency = getStandardCurrency();
        //本位币
        bills.set("settlecurrency", bascurrency);
        DynamicObject exeatetable = null;
        //汇率表
        if (ObjectUtils.isEmpty(bills.get("exratetable"))) {
            //汇率表
            bills.set("exratetable", getExrateTable());
        }
        exeatetable = bills.getDynamicObject("exratetable");
        // When no rate date was mapped, the current time is used, and it is the date later passed
        // to the rate lookup.
        if (ObjectUtils.isEmpty(bills.get("exratedate"))) {
            //汇率时间
            bills.set("exratedate", new Date());
        }
        BigDecimal exchangerate = bills.getBigDecimal("exchangerate");
        // Only a null or zero rate is derived here. Any other rate, including a 1 that checkExRate
        // kept because it was mapped, stays as is.
        if (ObjectUtils.isEmpty(exchangerate) || BigDecimal.ZERO.compareTo(exchangerate) == 0) {
            DynamicObject currency = bills.getDynamicObject("paycurrency");
            DynamicObject basecurrency = bills.getDynamicObject("settlecurrency");
            // Both currencies are needed before comparing, so a setup without a standard currency
            // also fails here.
            if (currency == null || basecurrency == null) {
                ErrorCode ConvertCurrencyIsNull = new ErrorCode("ConvertCurrencyIsNull",
                        ResManager.loadKDString("结算币或本位币为空，请检查。", "BillToPayApplyConvertPlugin_1", "fi-arapcommon", new Object[0]));
                throw new KDBizException(ConvertCurrencyIsNull, new Object[0]);
            }
            // Equal currency ids give a rate of 1 without consulting the rate table.
            if (currency.getLong("id") == basecurrency.getLong("id")) {
                //汇率
                bills.set("exchangerate", BigDecimal.valueOf(1L));
            } else if (bascurrency != null && currency != null && exeatetable != null) {
                BigDecimal exchangeRate = getExchangeRate(
                        exeatetable.getLong("id"),
                        currency.getLong("id"),
                        bascurrency.getLong("id"),
                        bills.getDate("exratedate"));
                // When the table yields no rate, the bill keeps its null or zero rate instead of
                // failing.
                if (ObjectUtils.isEmpty(exchangeRate)) {
                    return;
                }
                // Looked-up rates are stored with 10 decimal places, rounding half up.
                exchangeRate = exchangeRate.setScale(10, RoundingMode.HALF_UP);
                bills.set("exchangerate", exchangeRate);
            }
        }
    }

    /**
     * Fields of the setup record that the getters read. The ar_init load appends policytype.type
     * to this list so it can choose the master record.
     */
    private String getSelectors() {
        List<String> selectors = new ArrayList<>();
        selectors.add("id");
        selectors.add("standardcurrency");
        selectors.add("exratetable");
        selectors.add("isfinishinit");
        selectors.add("startdate");
        return String.join(",", selectors);
    }

    /**
     * 获取初始设置上启用日期
     *
     * @return 启用日期
     */
    public Date getStartDate() {
        // The start date is cut to midnight of its day through getDataFormat.
        if (this.init == null) {
            return null;
        }
        Date startDate = this.init.getDate("startdate");
        return startDate == null ? null : getDataFormat(startDate, true);
    }

    /**
     * 处理时间
     *
     * @param date    日期
     * @param isStart 是否开始时间
     * @return 结果
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        // Drops the time by formatting only the day, then parses that day back with a fixed time
        // appended. A time of 14:30 therefore yields 00:00:00 of the same day when isStart is true
        // and 23:59:59 otherwise.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        String DateStr = sf.format(date);
        String midStr = " 00:00:00";
        if (!isStart) {
            midStr = " 23:59:59";
        }
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return dateTimeFormat.parse(DateStr + midStr);
        } catch (ParseException e) {
            throw new KDException(e, BosErrorCode.systemError, new Object[0]);
        }
    }

    /**
     * 获取初始设置上本位币
     *
     * @return 本位币
     */
    public DynamicObject getStandardCurrency() {
        if (this.init == null) {
            return null;
        }
        return this.init.getDynamicObject("standardcurrency");
    }

    /**
     * 获取初始设置上汇率表
     *
     * @return 汇率表
     */
    public DynamicObject getExrateTable() {
        if (this.init == null) {
            return null;
        }
        return this.init.getDynamicObject("exratetable");
    }

    /**
     * 获取汇率
     *
     * @param exratetableId  汇率表Id
     * @param srcCurrencyId  币别Id
     * @param destCurrencyId 本位币Id
     * @param exrateDate     汇率日期
     * @return 汇率
     */
    public static BigDecimal getExchangeRate(Long exratetableId, Long srcCurrencyId, Long destCurrencyId, Date exrateDate) {
        // Returns 1 without a lookup when either currency id is null or 0, or when both ids are
        // equal. Otherwise it queries the rate table for the given date, defaulting to now, and
        // returns the result unchanged, which may be empty.
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (exrateDate == null) {
            exrateDate = new Date();
        }
        if (srcCurrencyId == null || srcCurrencyId.equals(0L) || destCurrencyId == null || destCurrencyId.equals(0L))
            return exchangeRate;
        if (srcCurrencyId.equals(destCurrencyId))
            return exchangeRate;
        exchangeRate = BaseDataServiceHelper.getExchangeRate(exratetableId, srcCurrencyId, destCurrencyId, exrateDate);
        return exchangeRate;
    }

    public boolean isAp() {
        // True for a target entity name containing ap_ anywhere in it, not only as a prefix.
        if (this.targetEntityNumber.contains("ap_")) {
            return true;
        }
        return false;
    }

}
