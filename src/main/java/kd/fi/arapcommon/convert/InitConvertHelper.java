/*
 * Fills currency and exchange-rate fields on bills produced by a conversion rule, using each
 * organization's initialization settings record. Both constructors load that record (standard
 * currency, rate table, start date, finish flag) into the shared `init` field. They reject an
 * organization whose record has no start date, then run setExchangeRateInfo on each target bill.
 * The instance getters read `init` afterwards; after the bulk constructor it holds the record of
 * the last organization iterated. The static helpers work without an instance: rate lookup,
 * day-boundary normalisation, rate reset checks, unit conversion ratios and rounding of base-unit
 * quantities.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldMapPolicy;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.QuotationHelper;

public class InitConvertHelper {

    /**
     * Settings record currently in use; it stays null when nothing was loaded, and then every
     * getter returns null or false.
     */
    private DynamicObject init = null;
    /**
     * Used only by setExchangeRateInfo, which needs the quotation mode and the rate from one
     * lookup.
     */
    private final QuotationHelper quotationHelper = new QuotationHelper();

    /**
     * Loads the settings of all target organizations in one query keyed by the map's org ids; an
     * empty map returns at once and leaves `init` null.
     */
    public InitConvertHelper(String initEntity, ConvertRuleElement rule, Map<Long, List<DynamicObject>> targetBillByOrgId) {
        // 组织与初始化设置缓存
        if (targetBillByOrgId.isEmpty()) {
            return;
        }
        // Maps each org id to the single settings record chosen for it.
        HashMap<Long, DynamicObject> initmap = new HashMap<>(2);
        QFilter qFilter = new QFilter("org", "in", targetBillByOrgId.keySet());
        // ar_init holds one record per policy type for an org, so one record per org must be
        // picked here.
        if ("ar_init".equals(initEntity)) {
            // 查出的初始化设置中，包含同一组织下的所有策略类型设置，需要先根据策略类型过滤一次
            DynamicObject[] inits = BusinessDataServiceHelper.load(initEntity, getSelectors() + ", policytype.type", new QFilter[]{qFilter});
            for (DynamicObject initInfo : inits) {
                Long orgId = initInfo.getLong("org.id");
                String policytype = initInfo.getString("policytype.type");
                // A master record always overwrites and other types only fill an empty slot, so
                // load order does not matter: for [other1, master, other2] the master wins, and
                // for [other1, other2] other1 is kept.
                if ("master".equals(policytype)) {
                    initmap.put(orgId, initInfo);
                } else {
                    // 如果已找到主策略，这里不再覆盖
                    initmap.putIfAbsent(orgId, initInfo);
                }
            }
        } else {
            DynamicObject[] inits = BusinessDataServiceHelper.load(initEntity, getSelectors(), new QFilter[]{qFilter});
            for (DynamicObject initInfo : inits) {
                initmap.put(initInfo.getLong("org.id"), initInfo);
            }
        }
        // Evaluated once for the rule and reused for every bill of every org.
        boolean ruleIsSettingRate = BOTPHelper.ruleIsSetting(rule, true, "exchangerate");
        for (Map.Entry<Long, List<DynamicObject>> mapEntry : targetBillByOrgId.entrySet()) {
            Long orgId = mapEntry.getKey();
            // `init` is switched per org before the bills are processed, because getStartDate and
            // getStandardCurrency inside setExchangeRateInfo read it; an org with no loaded record
            // yields null here and fails the start-date check.
            init = initmap.get(orgId);
            if (ObjectUtils.isEmpty(getStartDate())) {
                ErrorCode ConvertOrgNotInit = new ErrorCode("ConvertOrgNotInit",
                        ResManager.loadKDString("组织“%1$s”没有进行初始设置，无法新增单据。", "InitConvertHelper_0", "fi-arapcommon"));
                String orgName = "";
                List<DynamicObject> targetBillList = mapEntry.getValue();
                // The org name for the message comes from the first bill's org field; an empty
                // bill list leaves it blank.
                if (!ObjectUtils.isEmpty(targetBillList)) {
                    DynamicObject org = targetBillList.get(0).getDynamicObject("org");
                    orgName = org.getLocaleString("name").getLocaleValue();
                }
                throw new KDBizException(ConvertOrgNotInit, orgName);
            }
            for (DynamicObject targetBill : mapEntry.getValue()) {
                setExchangeRateInfo(targetBill, ruleIsSettingRate);
            }
        }
    }

    /**
     * Copies the base currency from the settings, defaults only blank rate-table and rate-date
     * fields so values mapped by the rule survive, then decides whether quotation and rate must be
     * refreshed.
     */
    private void setExchangeRateInfo(DynamicObject targetBill, boolean botpSetRate) {
        long srcCurrencyId = targetBill.getLong("currency.id");
        DynamicObject basecurrency = getStandardCurrency();
        if (ObjectUtils.isEmpty(srcCurrencyId) || basecurrency == null) {
            ErrorCode ConvertCurrencyIsNull = new ErrorCode("ConvertCurrencyIsNull",
                    ResManager.loadKDString("结算币或本位币为空，请检查。", "InitConvertHelper_1", "fi-arapcommon"));
            throw new KDBizException(ConvertCurrencyIsNull);
        }
        targetBill.set("basecurrency", basecurrency);
        if (ObjectUtils.isEmpty(targetBill.get("exratetable"))) {
            targetBill.set("exratetable", getExrateTable());
        }
        if (ObjectUtils.isEmpty(targetBill.get("exratedate"))) {
            targetBill.set("exratedate", new Date());
        }
        String quotation = targetBill.getString("quotation");
        BigDecimal exchangerate = targetBill.getBigDecimal("exchangerate");

        // 不启用推单设置汇率，或推单后汇率为空、为0、报价是空、为0，则需要更新汇率。启用且推单后已设置了非空非0 的汇率，则无需获取
        if (!botpSetRate || ObjectUtils.isEmpty(exchangerate) || BigDecimal.ZERO.compareTo(exchangerate) == 0
                || ObjectUtils.isEmpty(quotation) || quotation.equals("0")) {
            // The refresh happens when the rule does not set the rate, or the mapped rate or
            // quotation is blank or zero.
            long destCurrencyId = basecurrency.getLong("id");
            // When the settlement currency equals the base currency, quotation becomes "0" and the
            // rate 1, whatever the rule mapped.
            if (srcCurrencyId == destCurrencyId) {
                targetBill.set("quotation", "0");
                targetBill.set("exchangerate", BigDecimal.valueOf(1));
            } else {
                // item1 is the quotation and item2 the rate, taken from the bill's rate table for
                // its rate date.
                Tuple<String, BigDecimal> tuple = quotationHelper.getExchangeRateMap(targetBill.getLong("exratetable.id"), srcCurrencyId, destCurrencyId,
                        targetBill.getDate("exratedate"));
                // Quotation and rate are replaced independently: with botpSetRate true, a mapped
                // rate of 6.5 and an empty quotation, only the quotation is filled and 6.5 is
                // kept.
                if (ObjectUtils.isEmpty(quotation) || quotation.equals("0")) {
                    targetBill.set("quotation", tuple.item1);
                }
                // 不启用推单设置汇率，或推单后未设置汇率、汇率为0，则更新汇率为汇率表汇率
                if (!botpSetRate || ObjectUtils.isEmpty(exchangerate) || BigDecimal.ZERO.compareTo(exchangerate) == 0) {
                    targetBill.set("exchangerate", tuple.item2);
                }
            }
        }
    }

    /**
     * Single-bill constructor; it always passes true for botpSetRate, so a nonzero rate and
     * quotation already on the bill are kept.
     */
    public InitConvertHelper(DynamicObject org, String entity, DynamicObject tarabebtObject, String srcMainTypeName) {
        QFilter qFilter = new QFilter("org", "=", org.getPkValue());
        if ("ar_init".equals(entity)) {
            DynamicObject[] inits = BusinessDataServiceHelper.load(entity, getSelectors() + ", policytype.type", new QFilter[]{qFilter});
            // An empty result leaves `init` null, which the start-date check below turns into the
            // "not initialised" error.
            if (!ObjectUtils.isEmpty(inits)) {
                // 存在多个策略类型时优先取主策略
                if (inits.length == 1) {
                    init = inits[0];
                } else {
                    // No break, so if several records are master the last one in the array is
                    // used.
                    for (DynamicObject obj : inits) {
                        DynamicObject policytype = obj.getDynamicObject("policytype");
                        if (policytype != null && "master".equals(policytype.getString("type"))) {
                            init = obj;
                        }
                    }
                    // 都不是主体的话，默认取第一个。
                    if (init == null) {
                        init = inits[0];
                    }
                }
            }
        } else {
            // Other settings entities are expected to have one record per org.
            init = BusinessDataServiceHelper.loadSingle(entity, getSelectors(), new QFilter[]{qFilter});
        }
        if (ObjectUtils.isEmpty(getStartDate())) {
            ErrorCode ConvertOrgNotInit = new ErrorCode("ConvertOrgNotInit",
                    ResManager.loadKDString("组织“%1$s”没有进行初始设置，无法新增单据。", "InitConvertHelper_0", "fi-arapcommon"));
            throw new KDBizException(ConvertOrgNotInit, org.getLocaleString("name").getLocaleValue());
        }
        setExchangeRateInfo(tarabebtObject, true);
    }

    /**
     * 根据汇率表、源币种、目标币种、汇率日期获取汇率
     * 
     * @deprecated 使用 {@link #getConvertExchangeRate(Long, Long, Long, Date)}
     * @param exratetableId
     *            汇率表ID
     * @param srcCurrencyId
     *            源币种ID
     * @param destCurrencyId
     *            目标币种ID（本位币ID）
     * @param exrateDate
     *            汇率日期
     *
     * @return 汇率
     */
    @Deprecated
    public static BigDecimal getExchangeRate(Long exratetableId, Long srcCurrencyId, Long destCurrencyId, Date exrateDate) {
        return getConvertExchangeRate(exratetableId, srcCurrencyId, destCurrencyId, exrateDate);
    }

    /**
     * Returns zero, not one, when either currency is missing or both are equal, and also when the
     * lookup gives no map or no "exchangeRate" entry; callers must read zero as "no rate". A null
     * date means today.
     */
    public static BigDecimal getConvertExchangeRate(Long exratetableId, Long srcCurrencyId, Long destCurrencyId, Date exrateDate) {
        BigDecimal exchangeRate = BigDecimal.ZERO;
        // 汇率日期为空的，默认取今天
        if (exrateDate == null) {
            exrateDate = new Date();
        }
        // 币种为空或相同时，不查汇率，返回0
        if (srcCurrencyId == null || srcCurrencyId == 0 || destCurrencyId == null || destCurrencyId == 0 || srcCurrencyId.compareTo(destCurrencyId) == 0) {
            return exchangeRate;
        }
        Map<String, Object> exrateMap = BaseDataHelper.getExchangeRateMap(exratetableId, srcCurrencyId, destCurrencyId, exrateDate);

        if (exrateMap != null) {
            Object rate = exrateMap.get("exchangeRate");
            if (rate != null) {
                exchangeRate = (BigDecimal)rate;
            }
        }

        return exchangeRate;
    }

    /**
     * Field list shared by both constructors; the ar_init loads add policytype.type to it.
     */
    private String getSelectors() {
        List<String> selectors = new ArrayList<>();
        selectors.add("id");
        selectors.add("org");
        selectors.add("standardcurrency");
        selectors.add("exratetable");
        selectors.add("isfinishinit");
        selectors.add("startdate");
        return String.join(",", selectors);
    }

    /**
     * Normalised to the start of its day, so a stored time of 15:30 comes back as 00:00:00 of the
     * same date.
     */
    public final Date getStartDate() {
        if (init == null) {
            return null;
        }
        Date startDate = init.getDate("startdate");
        return startDate == null ? null : getDataFormat(startDate, true);
    }

    // 将日期的时分秒规整为当天开始（00:00:00）或结束（23:59:59）
    public static Date getDataFormat(Date date, boolean isStart) {
        // Formatting and parsing both use the default time zone, so only the time of day changes:
        // 15:30 becomes 00:00:00, or 23:59:59 when isStart is false.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
        String suffix = " 00:00:00";
        if (!isStart) {
            suffix = " 23:59:59";
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr + suffix);
        } catch (ParseException e) {
            // The string is built with the matching pattern, so parsing is expected to succeed;
            // any failure is rethrown as a system-error KDException.
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    /**
     * Base currency that setExchangeRateInfo writes to every bill; null when no record is loaded.
     */
    public final DynamicObject getStandardCurrency() {
        if (init == null) {
            return null;
        }
        return init.getDynamicObject("standardcurrency");
    }

    public final DynamicObject getExrateTable() {
        if (init == null) {
            return null;
        }
        return init.getDynamicObject("exratetable");
    }

    public final boolean isFinishInit() {
        if (init == null) {
            return false;
        }
        return init.getBoolean("isfinishinit");
    }

    /**
     * Unlike isFinishInit, which reads the isfinishinit flag, this tests only that a start date
     * exists.
     */
    public final boolean isFinishSetting() {
        if (init == null) {
            return false;
        }
        return init.getDate("startdate") != null;
    }

    /**
     * A rate of exactly one (1.00 also matches, since compareTo ignores scale) is reset to zero
     * when the rule maps exchangerate with no source field; zero is what setExchangeRateInfo
     * treats as an unset rate.
     */
    public static void checkExRate(ConvertRuleElement cre, DynamicObject targetObj) {
        BigDecimal targetExRate = (BigDecimal)targetObj.get("exchangerate");
        // 目标单的汇率是 1 的话，判断是否设置了汇率平移，没有就改为 0
        if (!ObjectUtils.isEmpty(targetExRate) && BigDecimal.ONE.compareTo(targetExRate) == 0) {
            FieldMapPolicy fmp = cre.getFieldMapPolicy();
            List<FieldMapItem> fmis = fmp.getFieldMaps();
            for (FieldMapItem fmi : fmis) {
                if ("exchangerate".equals(fmi.getTargetFieldKey())) {
                    String sourceFieldKey = fmi.getSourceFieldKey();
                    if (StringUtils.isEmpty(sourceFieldKey)) {
                        targetObj.set("exchangerate", BigDecimal.ZERO);
                    }
                }
            }
        }
    }

    /**
     * 获取单位折算比率（源基本单位与 目标基本单位的 换算关系）
     * 
     * @param materialId
     * @param srcUnitId
     * @param desUnitId
     * @return 比率
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
        // Defaults to one, and equal unit ids return one without a lookup.
        BigDecimal unitRate = BigDecimal.ONE;
        if (srcUnitId.equals(desUnitId)) {
            return unitRate;
        } else {
            // 获取源基本单位与 目标基本单位的 换算关系
            DynamicObject muConv1 = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
            // The forward conversion gives numerator/denominator to 10 places, half-up: numerator
            // 1000 over denominator 1 gives 1000.
            if (!ObjectUtils.isEmpty(muConv1) && muConv1.getInt("numerator") != 0) {
                unitRate = muConv1.getBigDecimal("numerator").divide(muConv1.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
            } else {
                // 不成功的情况，反之获取目标基本单位与 源基本单位的 换算关系
                DynamicObject muConv2 = BaseDataServiceHelper.getMUConv(materialId, desUnitId, srcUnitId);
                // The reverse conversion is inverted: numerator 1000 over denominator 1 gives
                // 1/1000 = 0.0010000000; if neither direction has a usable record the ratio stays
                // one.
                if (!ObjectUtils.isEmpty(muConv2) && muConv2.getInt("numerator") != 0) {
                    unitRate = muConv2.getBigDecimal("denominator").divide(muConv2.getBigDecimal("numerator"), 10, RoundingMode.HALF_UP);
                }
            }
        }
        if (unitRate == null) {
            unitRate = BigDecimal.ONE;
        }
        return unitRate;
    }

    /**
     * 获取基本单位数量（根据单位精度来获取）
     * 
     * @param quantity
     * @param covertRate
     * @param baseUnit
     * @return basunitqty
     */
    public static BigDecimal getBaseunitqty(BigDecimal quantity, BigDecimal covertRate, DynamicObject baseUnit) {
        // A null or zero ratio counts as one, so the quantity passes through and is only rounded.
        if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
            covertRate = BigDecimal.ONE;
        }

        BigDecimal baseunitqty;
        int precisionaccount = 4;// 设置精度计算方式 4 四舍五入
        int precision = 10;// 设置精度位数
        // Without a unit, the product keeps 10 decimal places with half-up rounding.
        if (baseUnit == null) {
            baseunitqty = quantity.multiply(covertRate).setScale(precision, precisionaccount);// 设置精度
            return baseunitqty;
        }
        precisionaccount = baseUnit.getInt("precisionaccount");
        precision = baseUnit.getInt("precision");
        // precisionaccount 2 truncates, 3 rounds away from zero, and any other value rounds
        // half-up; at precision 2, 2.345 becomes 2.34, 2.35 and 2.35.
        if (precisionaccount == 2) {
            baseunitqty = quantity.multiply(covertRate).setScale(precision, BigDecimal.ROUND_DOWN);// 设置精度
        } else if (precisionaccount == 3) {
            baseunitqty = quantity.multiply(covertRate).setScale(precision, BigDecimal.ROUND_UP);// 设置精度
        } else {
            baseunitqty = quantity.multiply(covertRate).setScale(precision, BigDecimal.ROUND_HALF_UP);// 设置精度
        }
        return baseunitqty;
    }

}
