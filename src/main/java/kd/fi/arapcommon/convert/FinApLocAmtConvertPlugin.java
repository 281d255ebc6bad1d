/*
 * Fills local-currency amounts, unit conversions, header totals, installment amounts and the due
 * date on payable bills produced by a conversion rule. For premium bills it also copies project
 * and contract data from their source payable bills. initVariable runs first and refuses automatic
 * saving for one specific rule. afterConvert drops target bills without an org, then prepareData
 * batch-loads org initialization data and the source rows for premium bills into two maps that the
 * per-bill steps read. Header and detail values are set on every bill before any header totals or
 * installments are computed, because those read the detail local amounts; booking dates are set
 * last for the whole batch.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.plugin.ArApConvert.InitServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.QueryUtil;

public class FinApLocAmtConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(FinApLocAmtConvertPlugin.class);
    /**
     * Org initialization data keyed by org id. It is filled by prepareData and read by
     * checkOrgInit and setHeadValue, and stays null until prepareData runs.
     */
    private Map<Long, DynamicObject> orgInitMap;
    private final QueryUtil queryUtil = new QueryUtil();
    // 暂存源单含溢余的map，用于设置溢余行的项目、合同、合同分录、合同编号、合同内码
    // 键是生单的源单内码ID，值是此源单上第一行的数据
    private final Map<Long, DynamicObject> srcFinApContainsPremiumMap = new HashMap<>(1);

    @Override
    public void initVariable(InitVariableEventArgs e) {
        // 如果配置了自动保存，拦截校验 不允许
        boolean autoSave = getRule().isAutoSave();
        String ruleId = getRule().getId();
        // Only auto-save combined with this one rule id is refused; auto-save on any other rule
        // passes.
        if (autoSave && "520819751337865216".equals(ruleId)) {
            throw new KDBizException(ResManager.loadKDString(
                    "财务应付单冲销的转换规则不允许打开“下推自动保存”按钮。如果源单物料行分录的大小超过平台限制的20000行分录,请参考社区文档采用后台冲销的方式处理:https://community.example/knowledge/specialDetail/223800781941044992?category=433217318319929600&id=464213782940848384&productLineId=2",
                    "FinApBillSaveOp_4",
                    "fi-ap-opplugin"));
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        logger.info("FinApLocAmtConvertPlugin.afterConvert start");
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] extendEntites = entitySet.FindByEntityKey(getTgtMainType().getExtendName());
        List<DynamicObject> entities = new ArrayList<>(extendEntites.length);
        for (ExtendedDataEntity extendEntity : extendEntites) {
            entities.add(extendEntity.getDataEntity());
        }

        // Bills with an empty org are removed before any lookup, so prepareData collects nothing
        // for them and no later step touches them.
        entities.removeIf(bill -> ObjectUtils.isEmpty(bill.getDynamicObject("org")));
        prepareData(entities);
        // 单据头币别、汇率、业务日期、原币精度等字段赋值
        for (DynamicObject finApBill : entities) {
            DynamicObject org = finApBill.getDynamicObject("org");
            if (ObjectUtils.isEmpty(org)) {
                continue;
            }
            InitServiceHelper.checkOrgInit(org, orgInitMap,false);
            // 设置财务应付单币别、汇率、业务日期等单据头值
            setHeadValue(finApBill);
            // 明细行的原币||本币等值字段
            setDetailEntryValue(finApBill);
            setProjectAndContactForPremium(finApBill);
        }
        // 单据头原币||本币合计等字段赋值(需要在上面的循环执行完后执行)
        for (DynamicObject finApBill : entities) {
            // 设置单据头合计值
            setHeadAmtValue(finApBill);
            // 设置分期原币||本币等值字段
            setPlanEntryValue(finApBill);
        }
        // Booking dates are set once for the whole batch, after every amount is final.
        BookDateHelper.setBookDate(entities.toArray(new DynamicObject[0]), false);
        logger.info("FinApLocAmtConvertPlugin.afterConvert end");
    }

    private void prepareData(List<DynamicObject> entities) {
        logger.info("FinApLocAmtConvertPlugin.prepareData start");
        // 收集组织范围
        Set<Long> orgIds = new HashSet<>(1);
        // Source bill ids of premium target bills. A detail row without a source adds 0, and such
        // rows are skipped later in setProjectAndContactForPremium.
        Set<Long> srcFinApContainPremiumBillIds = new HashSet<>(1);
        for (DynamicObject entity : entities) {
            long orgId = entity.getLong("org.id");
            if (orgId != 0) {
                orgIds.add(orgId);
            }
            // 如果是溢余单据，则收集源单ID
            if (entity.getBoolean("ispremium")) {
                // 应付单明细分录
                DynamicObjectCollection entries = entity.getDynamicObjectCollection("detailentry");
                for (DynamicObject entry : entries) {
                    srcFinApContainPremiumBillIds.add(entry.getLong("e_sourcebillid"));
                }
            }
        }

        // 批量加载初始化信息
        orgInitMap = InitServiceHelper.loadInitInfos(orgIds, false);
        // The source payable bills are read only when at least one premium bill was found.
        if (srcFinApContainPremiumBillIds.size() > 0) {
            // The seq filter limits the loaded detail rows to seq 0 and 1, and the first of them
            // becomes the row used to fill premium bills.
            DynamicObject[] srcFinApBills = BusinessDataServiceHelper.load("ap_finapbill",
                    "id,detailentry.e_conbillentity,detailentry.e_conbillnumber,detailentry.e_conbillrownum," +
                            "detailentry.e_conbillid,detailentry.e_conbillentryid,detailentry.e_contract,detailentry.project",
                    new QFilter[]{
                    new QFilter("id", "in", srcFinApContainPremiumBillIds),
                    new QFilter("detailentry.seq", "in", Arrays.asList(0, 1))});
            for (DynamicObject finApBill : srcFinApBills) {
                // putIfAbsent keeps the first row stored for a source id, since this map is an
                // instance field and keeps entries from earlier calls on the same plugin.
                srcFinApContainsPremiumMap.putIfAbsent(finApBill.getLong("id"), finApBill.getDynamicObjectCollection("detailentry").get(0));
            }
        }

        logger.info("FinApLocAmtConvertPlugin.prepareData end");
    }

    /**
     * 设置财务应付单币别、汇率、业务日期等单据头值
     *
     * @param finApBill 应付单
     */
    private void setHeadValue(DynamicObject finApBill) {
        DynamicObject org = finApBill.getDynamicObject("org");

        // 设置单据日期
        InitServiceHelper.setBizDate(finApBill, orgInitMap.get(org.getLong("id")),getRule());
        // 来自转换规则是否设置了汇率 目标单依赖规则设置汇率，而非自身的业务单据日期
        boolean isSettingForExchange = BOTPHelper.ruleIsSetting(getRule(), true, "exchangerate");
        // 设置单据汇率带出币别等初始值
        InitServiceHelper.setInitValue(finApBill, orgInitMap.get(org.getLong("id")), isSettingForExchange);
    }

    /**
     * 设置分录行相关金额字段的值
     *
     * @param finApBill 财务应付单
     */
    private void setDetailEntryValue(DynamicObject finApBill) {

        int baseprecision = finApBill.getInt("basecurrency.amtprecision");
        boolean includeTax = finApBill.getBoolean("isincludetax");
        BigDecimal exchangeRate = finApBill.getBigDecimal("exchangerate");
        String quotation = finApBill.getString("quotation");
        // A zero rate under quotation 1 is handled as quotation 0 for this bill's rows, so the
        // rate is multiplied rather than divided. Only the local variable changes; the bill's
        // quotation field keeps its value.
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0 && "1".equals(quotation)) {
            quotation = "0";
        }
        DynamicObjectCollection detailEntries = finApBill.getDynamicObjectCollection("detailentry");
        boolean isWrittenOff = finApBill.getBoolean("iswrittenoff");

        for (DynamicObject entry : detailEntries) {
            BigDecimal e_tax = entry.getBigDecimal("e_tax");
            BigDecimal e_amount = entry.getBigDecimal("e_amount");
            // 折扣金额
            BigDecimal discountamount = entry.getBigDecimal("discountamount");

            BigDecimal eAdjustamount = entry.getBigDecimal("e_adjustamount");
            // Derives every local amount for one row from its original tax, amount, discount and
            // adjustment at the base-currency precision. The results are computed even for
            // written-off bills, but only stored when the bill is not written off.
            FXPriceLocalCalculator calculator = new FXPriceLocalCalculator(includeTax,e_tax,e_amount,discountamount,exchangeRate,baseprecision,eAdjustamount,quotation);
            calculator.calculate();

            // 本位币金额
            BigDecimal e_amountbase = calculator.getAmountLocal();
            // 本位币税额
            BigDecimal e_taxlocamt = calculator.getTaxLocal();
            // 本位币价税合计
            BigDecimal e_pricetaxtotalbase = calculator.getPriceTaxTotalLocal();
            BigDecimal discountamountLocal = calculator.getDiscountamountLocal();
            BigDecimal e_adjustlocalamt = calculator.getAdjustamtlocal();

            // 已冲销的单据不更新本位币字段
            if (!isWrittenOff) {
                entry.set("discountlocalamt", discountamountLocal);
                // 本位币不含税金额
                entry.set("e_amountbase", e_amountbase);
                // 本位币税额
                entry.set("e_taxlocalamt", e_taxlocamt);
                // 本位币价税合计
                entry.set("e_pricetaxtotalbase", e_pricetaxtotalbase);
                // The local unsettled amount starts equal to the local price-tax total, so the row
                // begins fully unsettled.
                entry.set("unsettleamtbase", e_pricetaxtotalbase);
                entry.set("e_adjustlocalamt",e_adjustlocalamt);
            }

            // 转换基本数量[基本数量|单位换算率|基本单位]
            // 数量
            BigDecimal quantity = entry.getBigDecimal("quantity");
            // A missing quantity counts as zero, so the derived base quantity is computed from
            // zero.
            if (quantity == null) {
                quantity = BigDecimal.ZERO;
            }
            // 换算率(基本单位数量/计价数量)
            BigDecimal covertRate = entry.getBigDecimal("e_unitconvertrate");
            // 物料
            DynamicObject material = entry.getDynamicObject("material");
            // 计价单位
            DynamicObject measureUnit = entry.getDynamicObject("measureunit");
            // 基本单位
            DynamicObject baseUnit = entry.getDynamicObject("e_baseunit");
            if (!ObjectUtils.isEmpty(material)) {
                // A row without a base unit takes the material's base unit and stores it. A
                // missing pricing unit then falls back to that base unit before the rate lookup.
                if (ObjectUtils.isEmpty(baseUnit)) {
                    baseUnit = material.getDynamicObject("baseunit");
                    entry.set("e_baseunit", baseUnit);
                }
                if (measureUnit == null) {
                    measureUnit = baseUnit;
                }
                // The rate is looked up only when the row has none or zero. Rows without a
                // material fall back to a rate of 1 instead.
                if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
                    covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                }
            } else {
                if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
                    covertRate = BigDecimal.ONE;
                }
            }

            // Each of these three fields is written only when empty. Values carried over from the
            // source row are kept, and the derived rate only fills gaps.
            if (EmptyUtils.isEmpty(entry.getBigDecimal("e_unitconvertrate")))
                entry.set("e_unitconvertrate", covertRate);
            if (EmptyUtils.isEmpty(entry.getBigDecimal("e_baseunitqty")))
                entry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
            if (EmptyUtils.isEmpty(entry.getBigDecimal("e_unverifybaseqty")))
                entry.set("e_unverifybaseqty", UnitConvertHelper.getBaseunitqty(entry.getBigDecimal("unverifyquantity"), covertRate, baseUnit));
        }
    }

    /**
     * 设置单据头合计值
     *
     * @param finApBill 财务应付单
     */
    private void setHeadAmtValue(DynamicObject finApBill) {

        BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
        BigDecimal amountBase = BigDecimal.ZERO;
        BigDecimal taxLocAmt = BigDecimal.ZERO;

        BigDecimal adjustamtlocal = BigDecimal.ZERO;

        // Header totals are plain sums of the detail local fields and must follow
        // setDetailEntryValue. For written-off bills the rows were not updated, so their existing
        // values are summed.
        List<DynamicObject> detailEntries = finApBill.getDynamicObjectCollection("detailentry");
        for (DynamicObject detailEntry : detailEntries) {
            priceTaxTotalBase = priceTaxTotalBase.add(detailEntry.getBigDecimal("e_pricetaxtotalbase"));
            amountBase = amountBase.add(detailEntry.getBigDecimal("e_amountbase"));
            taxLocAmt = taxLocAmt.add(detailEntry.getBigDecimal("e_taxlocalamt"));
            adjustamtlocal = adjustamtlocal.add(detailEntry.getBigDecimal("e_adjustlocalamt"));
        }
        finApBill.set("pricetaxtotalbase", priceTaxTotalBase);
        finApBill.set("amountbase", amountBase);
        finApBill.set("taxlocamt", taxLocAmt);
        // The local unsettled header amount starts equal to the local price-tax total.
        finApBill.set("unsettleamountbase", priceTaxTotalBase);
        finApBill.set("adjustlocalamt",adjustamtlocal);
    }

    /**
     * 设置分期原币||本币等值字段
     *
     * @param finApBill 财务应付单
     */
    private void setPlanEntryValue(DynamicObject finApBill) {
        boolean isWrittenOff = finApBill.getBoolean("iswrittenoff");
        DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");
        // With no installment rows the method returns before setHeadDueDate, so the header due
        // date is left as it is.
        if (planEntries.size() < 1) {
            return;
        }
        BigDecimal exchangeRate = finApBill.getBigDecimal("exchangerate");
        int baseprecision = finApBill.getInt("basecurrency.amtprecision");
        String quotation = finApBill.getString("quotation");
        // 汇率为0时按直接汇率处理，避免除零
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0 && "1".equals(quotation)) {
            quotation = "0";
        }
        // 财务应付单含税总金额(本币)
        BigDecimal pricetaxtotalbase = finApBill.getBigDecimal("pricetaxtotalbase");
        // Counts rows so the last one can be recognised and given the remainder.
        int count = 0;
        BigDecimal planSumAmtLoc = BigDecimal.ZERO;

        // 分期行本币金额的汇总与单据头本币价税合计相等
        for (DynamicObject plan : planEntries) {
            count++;
            BigDecimal planAmt = plan.getBigDecimal("planpricetax");
            BigDecimal planAmtLoc;
            // Quotation 0 multiplies by the rate and any other value divides by it; both round
            // HALF_UP to the base precision.
            if (quotation.equals("0")) {
                planAmtLoc = planAmt.multiply(exchangeRate).setScale(baseprecision, RoundingMode.HALF_UP);
            } else {
                planAmtLoc = planAmt.divide(exchangeRate, baseprecision, RoundingMode.HALF_UP);
            }
            // 最后一行用总金额减去之前的总金额
            if (count == planEntries.size()) {
                // The last row takes the remainder so that rounding is absorbed. For example, a
                // header of 100.00 with three rows of 33.33 at rate 1 gives 33.33, 33.33, and
                // 100.00 - 66.66 = 33.34.
                planAmtLoc = pricetaxtotalbase.subtract(planSumAmtLoc);
            }
            planSumAmtLoc = planSumAmtLoc.add(planAmtLoc);
            // 已冲销的单据不更新分期字段
            if (!isWrittenOff) {
                // 设置原币和本币
                plan.set("planpricetax", planAmt);
                plan.set("planpricetaxloc", planAmtLoc);
                // 原币未核销金额
                plan.set("unplanlockamt", planAmt);
                // 原币未结算金额
                plan.set("unplansettleamt", planAmt);
                // 本币未结算金额
                plan.set("unplansettlelocamt", planAmtLoc);
            }
        }
        // 更新下单据头上的到期日
        setHeadDueDate(finApBill);
    }

    /**
     * 更新下单据头上的到期日，取单据头与分期行中最晚的到期日
     * 如果到期日（单据头）为空 则为分录的到期日
     * @param finApBill 财务应付单
     */
    private void setHeadDueDate(DynamicObject finApBill) {
        Date planMaxDuedate = finApBill.getDate("duedate");
        DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            // With no header date, the first row's date is taken, even if it is null, and the
            // search continues from it. For example, a null header with rows due on day 5 and day
            // 20 ends with day 20.
            if (planMaxDuedate == null) {
                planMaxDuedate = planEntryDueDate;
                continue;
            }
            // Rows without a due date are ignored once a date is held, and the result never moves
            // earlier than the header date.
            if (planEntryDueDate != null) {
                planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
            }
        }
        finApBill.set("duedate", planMaxDuedate);
    }

    /**
     * 如果是溢余单据，明细行为空的项目、合同等字段从源单第一行带出
     *
     * @param finAPBill 财务应付单
     */
    private void setProjectAndContactForPremium(DynamicObject finAPBill) {
        if (!finAPBill.getBoolean("ispremium")) {
            return;
        }
        DynamicObjectCollection entries = finAPBill.getDynamicObjectCollection("detailentry");
        for (DynamicObject entry : entries) {
            long sourcebillid = entry.getLong("e_sourcebillid");
            // Rows without a source bill, or whose source bill was not loaded by prepareData, keep
            // their values.
            if (sourcebillid == 0){
                continue;
            }
            DynamicObject srcFinApRow = srcFinApContainsPremiumMap.get(sourcebillid);
            if (srcFinApRow == null) {
                continue;
            }
            // Each of the six fields is copied only when it is empty on the target row, so values
            // already set by the conversion rule take precedence.
            if (ObjectUtils.isEmpty(entry.get("project"))) {
                entry.set("project", srcFinApRow.get("project"));
            }
            if (ObjectUtils.isEmpty(entry.get("e_contract"))) {
                entry.set("e_contract", srcFinApRow.get("e_contract"));
            }
            if (ObjectUtils.isEmpty(entry.get("e_conbillentity"))) {
                entry.set("e_conbillentity", srcFinApRow.get("e_conbillentity"));
            }
            if (ObjectUtils.isEmpty(entry.get("e_conbillnumber"))) {
                entry.set("e_conbillnumber", srcFinApRow.get("e_conbillnumber"));
            }
            if (EmptyUtils.isEmpty(entry.get("e_conbillid"))) {
                entry.set("e_conbillid", srcFinApRow.get("e_conbillid"));
            }
            if (EmptyUtils.isEmpty(entry.get("e_conbillentryid"))) {
                entry.set("e_conbillentryid", srcFinApRow.get("e_conbillentryid"));
            }
        }
    }

}
