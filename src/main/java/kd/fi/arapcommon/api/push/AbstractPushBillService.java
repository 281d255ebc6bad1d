/*
 * Turns source bills, or chosen entries of source bills, into downstream bills through a
 * conversion rule. It then applies caller-supplied overrides to allowed head and entry fields,
 * recomputes entry and head amounts, and saves the new bills in one batch. Both public entry
 * points run the same ordered pipeline: checkParam, a BOTPHelper push, the field overrides,
 * recalculation through the price calculators, the afterPush hook and the save. The bill-level
 * path recalculates only when an exchange rate is passed, while the entry path always
 * recalculates. Subclasses name the target entity, and the billModel built from it supplies every
 * field key used. Each AssignBillPushParam is matched to generated entries by source bill id or
 * source entry id, and its field map is read and, in places, changed during the run.
 */
package kd.fi.arapcommon.api.push;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.api.param.AssignBillPushParam;
import kd.fi.arapcommon.api.param.BillHeadAmtParam;
import kd.fi.arapcommon.api.param.CalculatorParam;
import kd.fi.arapcommon.business.price.AbstractPriceCalculator;
import kd.fi.arapcommon.business.price.PriceLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.helper.SettleLogHelper;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 根据源单生成下游单据抽象实现
 *
 * <p>过程：
 * 1.根据源单ID调用转换服务生成下游单据;2.重新计算金额相关字段;3.保存
 */
@KSObject
public abstract class AbstractPushBillService implements IPushBillService {

    /**
     * Used only by the two public push methods, which log the full stack trace of any failure
     * before rethrowing it.
     */
    private static final Log logger = LogFactory.getLog(AbstractPushBillService.class);
    /**
     * Field-key model for the target entity, shared by every method here. Every head and entry key
     * (amounts, tax, currency, source ids) is read from it, so it must be set before any pipeline
     * step runs.
     */
    protected BillModel billModel;

    /**
     * getBillModel calls the abstract getTargetEntity from this constructor, before any subclass
     * field initializers have run. An override must therefore return a value that does not depend
     * on subclass instance fields.
     */
    public AbstractPushBillService() {
        this.billModel = getBillModel();
    }

    /**
     * 通过源单生成下游单据
     *
     * @param sourEntity 源单标识
     * @param paramList 传入参数
     * @return 生成的单据ID
     */
    @Override
    @KSMethod
    public List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList) {
        // Passing a null rule id leaves the choice of conversion rule to BOTPHelper.push4Result.
        return assignBillPush(sourEntity, paramList, null);
    }

    /**
     * 通过源单生成下游单据
     *
     * @param sourEntity 源单标识
     * @param assignBillPushParam 下推参数
     * @param ruleId 转换规则ID
     * @return 生成的单据ID
     */
    @Override
    @KSMethod
    public List<Object> assignBillPush(
            String sourEntity, List<AssignBillPushParam> assignBillPushParam, String ruleId) {
        // Any Throwable from the steps below is logged and then rethrown unchanged, so callers
        // still see the original exception type.
        try {
            logger.info("assignBillPush:begin");
            // An empty sourEntryEntity with assignEntry false means only the bill-level checks
            // run: source entity, non-empty list, non-zero bill ids and whitelisted keys.
            checkParam(sourEntity, "", assignBillPushParam, false);
            // 1.转换规则下推
            List<DynamicObject> targetBills =
                    pushTargetBillsBySourBill(sourEntity, assignBillPushParam, ruleId);
            // 设置表头字段
            setHeadFieldByParam(targetBills, assignBillPushParam);
            // Recalculation here is all-or-nothing. If any one parameter carries an exchange rate,
            // every generated bill has its entry and head amounts recomputed; otherwise the
            // amounts produced by the conversion rule are saved as they are.
            if (billPushRecalculate(assignBillPushParam)) {
                // 2.根据币别重新计算分录金额及表头金额
                List<BillHeadAmtParam> billHeadAmtParams =
                        reCalculateEntryField(targetBills, assignBillPushParam);
                // 3.重新设置表头金额
                resetHeadAmtField(targetBills, billHeadAmtParams);
            }
            // 4.下推后扩展处理
            afterPush(sourEntity, "", assignBillPushParam, ruleId, targetBills);
            // 5.批量保存
            return saveTargetBills(
                    sourEntity, "", assignBillPushParam, ruleId, targetBills);
        } catch (Throwable e) {
            // Logged at info level with the full stack trace; the throw below keeps the exception
            // flowing to the caller.
            logger.info("assignBillPush:"+ SettleLogHelper.getStackTraceMessage(e));
            throw e;
        }
    }

    /**
     * 通过源单分录生成下游单据
     *
     * @param sourEntity 源单标识
     * @param sourEntryEntity 源单分录标识
     * @param assignBillPushParamList 传入参数
     * @return 生成的单据ID
     */
    @Override
    @KSMethod
    public List<Object> assignBillEntryPush(
            String sourEntity,
            String sourEntryEntity,
            List<AssignBillPushParam> assignBillPushParamList) {
        return assignBillEntryPush(
                sourEntity, sourEntryEntity, assignBillPushParamList, null);
    }

    /**
     * 通过源单分录生成下游单据
     *
     * @param sourEntity 源单标识
     * @param sourEntryEntity 源单分录标识
     * @param assignBillPushParamList 分录下推参数
     * @param ruleId 转换规则ID
     * @return 生成的单据ID
     */
    @Override
    @KSMethod
    public List<Object> assignBillEntryPush(
            String sourEntity,
            String sourEntryEntity,
            List<AssignBillPushParam> assignBillPushParamList,
            String ruleId) {
        // Unlike the bill-level path, this path always recalculates amounts and also applies
        // entry-level overrides. setEntryFieldByParam must run before reCalculateEntryField,
        // because the calculators read the quantity, prices and discounts that the overrides have
        // just written.
        try {
            // 0.校验传入参数
            checkParam(sourEntity, sourEntryEntity, assignBillPushParamList, true);
            // 1.转换规则下推
            List<DynamicObject> targetBills =
                    pushTargetBillsBySourEntry(
                            sourEntity, sourEntryEntity, assignBillPushParamList, ruleId);
            // 2.单据下推解析后自检查
            checkAfterPush(assignBillPushParamList, targetBills);
            // 3.设置表头字段
            setHeadFieldByParam(targetBills, new ArrayList<>(assignBillPushParamList));
            // 4.设置分录字段
            setEntryFieldByParam(targetBills, assignBillPushParamList);
            // 5.根据币别重新计算分录金额及表头金额
            List<BillHeadAmtParam> billHeadAmtParams =
                    reCalculateEntryField(targetBills, assignBillPushParamList);
            // 6.重新设置表头金额
            resetHeadAmtField(targetBills, billHeadAmtParams);
            // 7.下推后扩展处理
            afterPush(
                    sourEntity,
                    sourEntryEntity,
                    assignBillPushParamList,
                    ruleId,
                    targetBills);
            // 8.批量保存
            return saveTargetBills(
                    sourEntity,
                    sourEntryEntity,
                    assignBillPushParamList,
                    ruleId,
                    targetBills);
        } catch (Throwable e) {
            logger.info("assignBillEntryPush:"+ SettleLogHelper.getStackTraceMessage(e));
            throw e;
        }
    }

    /**
     * 单据下推解析后自检查
     *
     * @param paramList 下推参数列表
     * @param targetBills 生成的单据
     */
    protected void checkAfterPush(
            List<AssignBillPushParam> paramList, List<DynamicObject> targetBills) {}

    /**
     * 校验传入参数
     *
     * @param sourEntity 源单标识
     * @param sourEntryEntity 源单分录标识
     * @param paramList 传入参数
     * @param assignEntry 是否按分录下推
     */
    protected void checkParam(
            String sourEntity,
            String sourEntryEntity,
            List<AssignBillPushParam> paramList,
            boolean assignEntry) {
        // 0.1校验源单标识
        if (StringUtils.isEmpty(sourEntity)) {
            // Checks run in a fixed order and stop at the first failure, so a call with several
            // problems reports only the earliest one.
            throw new KDBizException(
                    ResManager.loadKDString(
                            "源单标识(sourEntity)参数不能为空。",
                            "AbstractPushBillService_0",
                            "fi-arapcommon",
                            new Object[0]));
        }
        // 0.2校验转入明细是否为空
        if (ObjectUtils.isEmpty(paramList)) {
            // ObjectUtils.isEmpty is used here to reject a missing parameter list as well as an
            // empty one.
            throw new KDBizException(
                    ResManager.loadKDString(
                            "转入明细不允许为空，请修改。",
                            "AbstractPushBillService_1",
                            "fi-arapcommon",
                            new Object[0]));
        }
        // 0.3校验源单ID不能为空
        List<AssignBillPushParam> billIdList =
                paramList.stream()
                        .filter(param -> param.getSourBillId() == 0L)
                        .collect(Collectors.toList());
        // A sourBillId of 0 is treated as missing. Any single such parameter rejects the whole
        // call.
        if (!ObjectUtils.isEmpty(billIdList)) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "参数列表中源单ID属性(sourBillId)不能为空。",
                            "AbstractPushBillService_2",
                            "fi-arapcommon",
                            new Object[0]));
        }
        // Entry-level checks apply only when pushing by entry, because only that path groups
        // source entry ids by bill.
        if (assignEntry) {
            // 0.4校验源单分录标识
            if (StringUtils.isEmpty(sourEntryEntity)) {
                throw new KDBizException(
                        ResManager.loadKDString(
                                "源单分录标识(sourEntryEntity)参数不能为空。",
                                "AbstractPushBillService_3",
                                "fi-arapcommon",
                                new Object[0]));
            }
            // As with bill ids, a sourBillEntryId of 0 counts as absent.
            List<AssignBillPushParam> entryIdList =
                    paramList.stream()
                            .filter(param -> param.getSourBillEntryId() == 0L)
                            .collect(Collectors.toList());
            if (!ObjectUtils.isEmpty(entryIdList)) {
                throw new KDBizException(
                        ResManager.loadKDString(
                                "参数列表中源单分录ID属性(sourBillEntryId)不能为空。",
                                "AbstractPushBillService_4",
                                "fi-arapcommon",
                                new Object[0]));
            }
        }
        // 0.5校验要修改的字段是否在可修改范围内
        List<String> canModifyFields = canModifyFields();
        // Every key in every parameter's map must be on the whitelist, whether the key is a head
        // field or an entry field. canModifyFields is built once above and reused for all
        // parameters.
        for (AssignBillPushParam param : paramList) {
            Map<String, Object> tarFieldValueMap = param.getTarFieldValueMap();
            // getTarFieldValueMap is dereferenced without a null check, so each parameter must
            // carry a map, even an empty one.
            if (!tarFieldValueMap.isEmpty()) {
                for (Map.Entry<String, Object> entry : tarFieldValueMap.entrySet()) {
                    String key = entry.getKey();
                    // The first key not on the whitelist stops validation, and its name is placed
                    // into the error message.
                    if (!canModifyFields.contains(key)) {
                        throw new KDBizException(
                                ResManager.loadKDString(
                                        "字段%s不在可修改的字段范围内。",
                                        "AbstractPushBillService_5",
                                        "fi-arapcommon",
                                        new Object[] {key}));
                    }
                }
            }
        }
    }

    /**
     * 通过自定义参数转换成下游单据
     *
     * @param sourEntity 源单标识
     * @param paramList 参数列表
     * @param ruleId 转换规则
     */
    protected List<DynamicObject> pushTargetBillsBySourBill(
            String sourEntity, List<AssignBillPushParam> paramList, String ruleId) {
        // 按照指定转换规则将源单生成下游单
        // 按源单ID下推
        Set<Long> billIdSet =
                paramList.stream()
                        .map(assignBillPushParam -> assignBillPushParam.getSourBillId())
                        .collect(Collectors.toSet());
        // Bill ids pass through a Set first, so several parameters for the same source bill push
        // that bill only once. For example, params for bills 5, 5 and 7 push [5, 7] in no
        // guaranteed order.
        Map<String, Object> pushMap =
                BOTPHelper.push4Result(
                        sourEntity,
                        getTargetEntity(),
                        ruleId,
                        new ArrayList<>(billIdSet),
                        getPushArgsMap());
        List<DynamicObject> targetBills = null;
        // 返回了转换结果时，按转换报告报错
        ConvertOperationResult result = (ConvertOperationResult) pushMap.get("convertResult");
        // A non-null convertResult is treated as failure. Its conversion report becomes the
        // message of a KDBizException with the "botp" error code, so no bills are returned in that
        // case.
        if (result != null) {
            String convertReport = BOTPHelper.getConvertReport(result);
            ErrorCode ec = new ErrorCode("botp", convertReport);
            throw new KDBizException(ec);
        }
        // The generated bills are still unsaved here. Every later step edits these same objects in
        // memory before saveTargetBills persists them.
        targetBills = (List<DynamicObject>) pushMap.get("trgBills");

        return targetBills;
    }

    /**
     * 通过自定义参数转换成下游单据
     *
     * @param sourEntity 源单标识
     * @param sourEntryEntity 源单分录标识
     * @param paramList 参数列表
     * @param ruleId 转换规则
     */
    protected List<DynamicObject> pushTargetBillsBySourEntry(
            String sourEntity,
            String sourEntryEntity,
            List<AssignBillPushParam> paramList,
            String ruleId) {
        // 按照指定转换规则将源单分录生成下游单
        Map<Long, List<Long>> billIdMap = new HashMap<>(8);
        // Groups entry ids under their bill id. For example, params (1,11), (1,12) and (2,21) give
        // {1:[11,12], 2:[21]}. A repeated entry id within the same bill is kept twice in its list.
        for (AssignBillPushParam entryPushParam : paramList) {
            long sourBillId = entryPushParam.getSourBillId();
            long sourBillEntryId = entryPushParam.getSourBillEntryId();
            // The first time a bill id is seen there is no list yet, so a new one is created.
            List<Long> sourBillEntryIds = billIdMap.get(sourBillId);
            if (sourBillEntryIds == null) {
                sourBillEntryIds = new ArrayList<>(2);
            }
            sourBillEntryIds.add(sourBillEntryId);
            // put runs on every iteration, which stores a newly created list. For a bill id
            // already present it re-stores the same list.
            billIdMap.put(sourBillId, sourBillEntryIds);
        }
        // This overload takes the entity of the source entries plus the grouped ids and returns
        // the generated bills directly.
        return BOTPHelper.push4Result(
                sourEntity,
                sourEntryEntity,
                getTargetEntity(),
                ruleId,
                billIdMap,
                getPushArgsMap());
    }

    /**
     * 根据币别及调整金额重新计算分录金额
     *
     * @param targetBills 目标单据
     * @param paramList 下推参数
     * @return 表头金额参数
     */
    protected List<BillHeadAmtParam> reCalculateEntryField(
            List<DynamicObject> targetBills, List<AssignBillPushParam> paramList) {
        // Builds one BillHeadAmtParam per target bill, keyed by the bill's id, and adds each
        // entry's six amount figures to it. resetHeadAmtField later finds each bill's totals by
        // that id.
        List<BillHeadAmtParam> billHeadAmtParamList = new ArrayList<>(targetBills.size());
        // Parameters whose isReCalculate is false mark entries that keep the amounts produced by
        // the conversion rule. Those entries only contribute their existing values to the head
        // totals.
        List<AssignBillPushParam> noReCalculateParamList =
                paramList.stream()
                        .filter(param -> !param.isReCalculate())
                        .collect(Collectors.toList());
        // Both totals and calculators work per bill, so one bill's entries never affect another
        // bill's head amounts.
        for (DynamicObject targetBill : targetBills) {
            BillHeadAmtParam billHeadAmtParam = new BillHeadAmtParam(targetBill.getLong("id"));
            DynamicObjectCollection targetBillEntries =
                    targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            for (DynamicObject targetBillEntry : targetBillEntries) {
                Object sourEntryIdObj = targetBillEntry.get(getTargetSourEntryIdKey());
                // The source entry id is parsed from its string form. This assumes each entry
                // carries one, which setEntryFieldByParam checks on the entry path before this
                // method runs.
                long sourEntryId = Long.parseLong(sourEntryIdObj.toString());
                Optional<AssignBillPushParam> entryNoReCalculate =
                        noReCalculateParamList.stream()
                                .filter(param -> param.getSourBillEntryId() == sourEntryId)
                                .findAny();
                // A match means the entry is left as generated. Its amount, local amount,
                // price-tax total (both currencies) and tax (both currencies) are simply added to
                // the bill's totals, and continue skips the calculator.
                if (entryNoReCalculate.isPresent()) {
                    billHeadAmtParam.setAmount(
                            billHeadAmtParam
                                    .getAmount()
                                    .add(targetBillEntry.getBigDecimal(billModel.E_AMOUNT)));
                    billHeadAmtParam.setAmountLocal(
                            billHeadAmtParam
                                    .getAmountLocal()
                                    .add(targetBillEntry.getBigDecimal(billModel.E_LOCALAMT)));
                    billHeadAmtParam.setPriceTaxTotal(
                            billHeadAmtParam
                                    .getPriceTaxTotal()
                                    .add(
                                            targetBillEntry.getBigDecimal(
                                                    billModel.E_PRICETAXTOTAL)));
                    billHeadAmtParam.setPriceTaxTotalLocal(
                            billHeadAmtParam
                                    .getPriceTaxTotalLocal()
                                    .add(
                                            targetBillEntry.getBigDecimal(
                                                    billModel.E_PRICETAXTOTALLOC)));
                    billHeadAmtParam.setTaxAmt(
                            billHeadAmtParam
                                    .getTaxAmt()
                                    .add(targetBillEntry.getBigDecimal(billModel.E_TAX)));
                    billHeadAmtParam.setTaxAmtLocal(
                            billHeadAmtParam
                                    .getTaxAmtLocal()
                                    .add(targetBillEntry.getBigDecimal(billModel.E_TAXLOCALAMT)));
                    // Skips recalculation and resetEntryAmtField for this entry, so any amount,
                    // tax or price-tax total passed for it is not applied through the calculator.
                    continue;
                }
                // 2.1 重新计算金额
                CalculatorParam calParam = genCalculatorParam(targetBill, targetBillEntry);
                AbstractPriceCalculator calculator = null;
                // The four branches cover every combination of the two head flags, so exactly one
                // calculator is always chosen. Tax-inclusive unit price uses the tax unit price;
                // tax-exclusive unit price uses the unit price; price-total mode starts from the
                // amount or the price-tax total.
                if (calParam.isIncludeTax() && !calParam.isPriceTotal()) {
                    BigDecimal taxUnitPrice = calParam.getTaxUnitPrice();
                    calculator =
                            new TaxUnitPriceCalculator(
                                    calParam.getQty(),
                                    taxUnitPrice,
                                    calParam.getTaxRate(),
                                    calParam.getDiscountMode(),
                                    calParam.getDiscountRate(),
                                    calParam.getCurrencyPrecision(),
                                    calParam.getAdjustAmt(),
                                    calParam.getDiscountAmt());
                } else if (!calParam.isIncludeTax() && !calParam.isPriceTotal()) {
                    BigDecimal unitPrice = calParam.getUnitPrice();
                    calculator =
                            new UnitPriceCalculator(
                                    calParam.getQty(),
                                    unitPrice,
                                    calParam.getTaxRate(),
                                    calParam.getDiscountMode(),
                                    calParam.getDiscountRate(),
                                    calParam.getCurrencyPrecision(),
                                    calParam.getAdjustAmt(),
                                    calParam.getDiscountAmt());
                } else if (!calParam.isIncludeTax() && calParam.isPriceTotal()) {
                    BigDecimal amount = calParam.getAmount();
                    calculator =
                            new PriceTotalCalculator(
                                    calParam.getQty(),
                                    amount,
                                    calParam.getTaxRate(),
                                    calParam.getDiscountMode(),
                                    calParam.getDiscountRate(),
                                    calParam.getCurrencyPrecision(),
                                    calParam.getAdjustAmt(),
                                    calParam.getDiscountAmt());
                } else if (calParam.isIncludeTax() && calParam.isPriceTotal()) {
                    BigDecimal priceTaxTotal = calParam.getPriceTaxTotal();
                    calculator =
                            new PriceTaxTotalCalculator(
                                    calParam.getQty(),
                                    priceTaxTotal,
                                    calParam.getTaxRate(),
                                    calParam.getDiscountMode(),
                                    calParam.getDiscountRate(),
                                    calParam.getCurrencyPrecision(),
                                    calParam.getAdjustAmt(),
                                    calParam.getDiscountAmt());
                }
                // Wraps the chosen calculator to derive local-currency figures using the head
                // exchange rate, the base currency's amount precision and the quotation mode.
                PriceLocalCalculator localCalculator =
                        new PriceLocalCalculator(
                                calculator,
                                calParam.getExchangeRate(),
                                calParam.getBaseCurrencyPrecision(),
                                calParam.getQuotation());
                // This first pass gives the baseline results. resetEntryAmtField may override some
                // of them and run the calculation again before the entry fields are written.
                localCalculator.calculate();
                // 2.2 设置金额相关字段
                resetEntryAmtField(localCalculator, targetBillEntry, paramList);
                // 2.3 设置表头相关字段
                billHeadAmtParam.setAmount(
                        billHeadAmtParam.getAmount().add(localCalculator.getAmount()));
                billHeadAmtParam.setAmountLocal(
                        billHeadAmtParam.getAmountLocal().add(localCalculator.getAmountlocal()));
                billHeadAmtParam.setPriceTaxTotal(
                        billHeadAmtParam
                                .getPriceTaxTotal()
                                .add(localCalculator.getPricetaxtotal()));
                billHeadAmtParam.setPriceTaxTotalLocal(
                        billHeadAmtParam
                                .getPriceTaxTotalLocal()
                                .add(localCalculator.getPricetaxtotallocal()));
                billHeadAmtParam.setTaxAmt(billHeadAmtParam.getTaxAmt().add(localCalculator.getTax()));
                billHeadAmtParam.setTaxAmtLocal(
                        billHeadAmtParam.getTaxAmtLocal().add(localCalculator.getTaxlocal()));
                billHeadAmtParam.setAdjustAmt(
                        billHeadAmtParam.getAdjustAmt().add(localCalculator.getAdjustamt()));
                billHeadAmtParam.setAdjustAmtLocal(
                        billHeadAmtParam
                                .getAdjustAmtLocal()
                                .add(localCalculator.getAdjustamtlocal()));
            }
            // Unlike the kept-as-generated branch above, the recalculated branch also adds the
            // adjust amounts. The list therefore has one element per target bill, even for a bill
            // with no entries.
            billHeadAmtParamList.add(billHeadAmtParam);
        }
        return billHeadAmtParamList;
    }

    /**
     * 生成金额计算参数
     *
     * @param targetBill 目标单据
     * @param targetBillEntry 目标单据分录
     * @return 金额计算参数
     */
    protected CalculatorParam genCalculatorParam(
            DynamicObject targetBill, DynamicObject targetBillEntry) {
        // Head-level values (tax-inclusive flag, price-total flag, exchange rate, quotation and
        // both currency precisions) come from the bill. Prices, quantity, tax rate and discount
        // values come from the entry, so entry overrides applied earlier are already visible here.
        CalculatorParam calculatorParam = new CalculatorParam();
        calculatorParam.setIncludeTax(targetBill.getBoolean(billModel.HEAD_ISINCLUDETAX));
        calculatorParam.setPriceTotal(targetBill.getBoolean(billModel.HEAD_ISPRICETOTAL));
        calculatorParam.setExchangeRate(targetBill.getBigDecimal(billModel.HEAD_EXCHANGERATE));
        calculatorParam.setQuotation(targetBill.getString(billModel.HEAD_QUOTATION));
        calculatorParam.setAmount(targetBillEntry.getBigDecimal(billModel.E_AMOUNT));
        calculatorParam.setPriceTaxTotal(targetBillEntry.getBigDecimal(billModel.E_PRICETAXTOTAL));
        // The dotted path reads the amtprecision property of the currency referenced on the head.
        // Base currency precision is read the same way below and is used for local-currency
        // rounding.
        calculatorParam.setCurrencyPrecision(
                targetBill.getInt(billModel.HEAD_CURRENCY + ".amtprecision"));
        calculatorParam.setBaseCurrencyPrecision(
                targetBill.getInt(billModel.HEAD_BASECURRENCY + ".amtprecision"));
        calculatorParam.setTaxUnitPrice(targetBillEntry.getBigDecimal(billModel.E_TAXUNITPRICE));
        calculatorParam.setUnitPrice(targetBillEntry.getBigDecimal(billModel.E_UNITPRICE));
        calculatorParam.setQty(targetBillEntry.getBigDecimal(billModel.E_QUANTITY));
        calculatorParam.setTaxRate(targetBillEntry.getBigDecimal(billModel.E_TAXRATE));
        calculatorParam.setDiscountMode(targetBillEntry.getString(billModel.E_DISCOUNTMODE));
        calculatorParam.setDiscountRate(targetBillEntry.getBigDecimal(billModel.E_DISCOUNTRATE));
        calculatorParam.setDiscountAmt(targetBillEntry.getBigDecimal(billModel.E_DISCOUNTAMOUNT));
        return calculatorParam;
    }

    /**
     * 设置下推单据的分录字段
     *
     * @param targetBills 目标单据
     * @param paramList 转入参数
     */
    protected void setEntryFieldByParam(
            List<DynamicObject> targetBills, List<AssignBillPushParam> paramList) {
        // 暂估应收应付单、财务应收应付单：付款属性按金额时不修改数量
        boolean isBusAndFin = false;
        // The entity name is taken from the first bill only and applied to all bills. This is
        // consistent because every bill comes from the same getTargetEntity.
        if (!ObjectUtils.isEmpty(targetBills)) {
            String entityName = targetBills.get(0).getDataEntityType().getName();
            isBusAndFin =
                    "ap_busbill".equals(entityName)
                            || "ar_busbill".equals(entityName)
                            || "ap_finapbill".equals(entityName)
                            || "ar_finarbill".equals(entityName);
        }

        // For each entry, the parameter is found by source entry id and its field map is written
        // onto the entry. Entries with no matching parameter keep the values the conversion rule
        // gave them.
        for (DynamicObject targetBill : targetBills) {
            DynamicObjectCollection targetBillEntries =
                    targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            for (DynamicObject targetBillEntry : targetBillEntries) {
                Object sourEntryIdObj = targetBillEntry.get(getTargetSourEntryIdKey());
                // A null, empty or "0" source entry id means the conversion rule did not map that
                // field, so the push fails rather than leaving entries that cannot be matched.
                if (sourEntryIdObj == null
                        || StringUtils.isEmpty(sourEntryIdObj.toString())
                        || "0".equals(sourEntryIdObj.toString())) {
                    throw new KDBizException(
                            ResManager.loadKDString(
                                    "生成的下游单据分录的源单分录ID属性存在空值，请检查转换规则是否配置。",
                                    "AbstractPushBillService_6",
                                    "fi-arapcommon",
                                    new Object[0]));
                }
                // findFirst means that if several parameters share one source entry id, only the
                // first one in the list is applied.
                long sourEntryId = Long.parseLong(sourEntryIdObj.toString());
                Optional<AssignBillPushParam> entryParamOptional =
                        paramList.stream()
                                .filter(
                                        entryPushParam ->
                                                sourEntryId == entryPushParam.getSourBillEntryId())
                                .findFirst();
                // The quantity is read before any override is written, so the islast check below
                // compares the caller's quantity against the quantity the conversion produced.
                BigDecimal qty = targetBillEntry.getBigDecimal(billModel.E_QUANTITY);
                if (entryParamOptional.isPresent()) {
                    AssignBillPushParam entryPushParam = entryParamOptional.get();
                    Map<String, Object> tarFieldValueMap = entryPushParam.getTarFieldValueMap();
                    // On these four bill types, when the head payment property is based on amount,
                    // quantity is removed from the map returned by the parameter. It is therefore
                    // neither written nor checked for islast.
                    if (isBusAndFin) {
                        if (targetBill.getBoolean(billModel.HEAD_PAYPROPERTY + ".isbasedonamt")) {
                            tarFieldValueMap.remove(billModel.E_QUANTITY);
                        }
                    }
                    // Head keys in the same map are skipped below on the entry if isExistProperty
                    // reports they are not present there.
                    for (Map.Entry<String, Object> mapEntry : tarFieldValueMap.entrySet()) {
                        // 根据参数设置的字段及含义进行校验
                        String fieldKey = mapEntry.getKey();
                        // Keys that the helper reports absent on the entry are ignored, not
                        // rejected, because one map mixes head and entry keys.
                        if (!EntityMetadataUtils.isExistProperty(targetBillEntry, fieldKey)) {
                            continue;
                        }
                        Object fieldValue = mapEntry.getValue();
                        // Only BigDecimal values get the sign check; other types are written as
                        // given.
                        if (fieldValue instanceof BigDecimal) {
                            BigDecimal srcFieldValue = targetBillEntry.getBigDecimal(fieldKey);
                            BigDecimal targetFieldValue = (BigDecimal) fieldValue;
                            // A negative product means the new value has the opposite sign to the
                            // generated one. For example, 100 replaced by -50 gives -5000 and is
                            // rejected, while a zero on either side gives 0 and is accepted.
                            if (srcFieldValue.multiply(targetFieldValue).compareTo(BigDecimal.ZERO)
                                    < 0) {
                                throw new KDBizException(
                                        ResManager.loadKDString(
                                                "修改的字段值须与目标单的初始值方向相同，请检查。",
                                                "AbstractPushBillService_7",
                                                "fi-arapcommon",
                                                new Object[0]));
                            }
                        }
                        // 设置参数传入的值
                        targetBillEntry.set(fieldKey, fieldValue);
                    }
                    // The cast assumes any quantity passed in the map is a BigDecimal.
                    if (tarFieldValueMap.get(billModel.E_QUANTITY) != null) {
                        BigDecimal qtyParam = (BigDecimal) tarFieldValueMap.get(billModel.E_QUANTITY);
                        // 传入数量与下推生成的数量绝对值相等时，标记islast为true
                        if (qty.abs().compareTo(qtyParam.abs()) == 0) {
                            // When the absolute values are equal (for example, pushed quantity -10
                            // and passed 10), "islast" is put into the parameter's own map. It is
                            // not set on the entry here.
                            tarFieldValueMap.put("islast", "true");
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置下推单据的表头字段
     *
     * @param targetBills 目标单据
     * @param paramList 转入参数
     */
    protected void setHeadFieldByParam(
            List<DynamicObject> targetBills, List<AssignBillPushParam> paramList) {
        // For each bill, only the first entry whose source bill id matches a parameter is used;
        // that parameter's map is applied to the head and the loop breaks. A bill built from
        // several source bills therefore takes its head overrides from just one of them.
        for (DynamicObject targetBill : targetBills) {
            DynamicObjectCollection targetBillEntries =
                    targetBill.getDynamicObjectCollection(getTargetEntryEntity());
            // Source bill ids are stored on entries, not on the head, so the entries are scanned
            // to find which source bill this head belongs to.
            for (DynamicObject targetBillEntry : targetBillEntries) {
                Object sourIdObj = targetBillEntry.get(getTargetSourIdKey());
                // An empty or "0" source bill id fails the push, because the head could not be
                // tied to any parameter.
                if (sourIdObj == null
                        || StringUtils.isEmpty(sourIdObj.toString())
                        || "0".equals(sourIdObj.toString())) {
                    throw new KDBizException(
                            ResManager.loadKDString(
                                    "生成的下游单据分录的源单ID属性存在空值，请检查转换规则是否配置。",
                                    "AbstractPushBillService_8",
                                    "fi-arapcommon",
                                    new Object[0]));
                }
                long sourId = Long.parseLong(sourIdObj.toString());
                // With duplicate parameters for the same source bill, findFirst applies only the
                // earliest one's head values.
                Optional<AssignBillPushParam> pushBillParamOptional =
                        paramList.stream()
                                .filter(
                                        assignBillPushParam ->
                                                sourId == assignBillPushParam.getSourBillId())
                                .findFirst();
                if (pushBillParamOptional.isPresent()) {
                    AssignBillPushParam assignBillPushParam = pushBillParamOptional.get();
                    Map<String, Object> tarFieldValueMap =
                            assignBillPushParam.getTarFieldValueMap();
                    for (Map.Entry<String, Object> mapEntry : tarFieldValueMap.entrySet()) {
                        String fieldKey = mapEntry.getKey();
                        // 原币与本位币相同时不修改汇率
                        if (billModel.HEAD_EXCHANGERATE.equals(fieldKey)) {
                            // When the transaction currency and base currency are the same record,
                            // a passed exchange rate is ignored. For example, both ids equal 1
                            // means the rate stays as generated.
                            long currencyId =
                                    targetBill.getLong(billModel.HEAD_CURRENCY + ".id");
                            long baseCurrencyId =
                                    targetBill.getLong(billModel.HEAD_BASECURRENCY + ".id");
                            if (currencyId == baseCurrencyId) {
                                continue;
                            }
                        }
                        // Entry-only keys in the same map are skipped here on the head if the
                        // helper reports them absent on the bill.
                        if (!EntityMetadataUtils.isExistProperty(targetBill, fieldKey)) {
                            continue;
                        }
                        Object fieldValue = mapEntry.getValue();
                        // 空值不覆盖
                        if (ObjectUtils.isEmpty(fieldValue)) {
                            continue;
                        }
                        // Null or empty values were skipped above, so a caller cannot clear a head
                        // field through this map.
                        targetBill.set(fieldKey, fieldValue);
                    }
                    // Stops after the first matching entry, so later entries of this bill cannot
                    // apply a second set of head values.
                    break;
                }
            }
        }
    }

    /**
     * 重新设置表头金额
     *
     * @param targetBills 目标单据
     * @param billHeadAmtParams 表头金额字段
     */
    protected void resetHeadAmtField(
            List<DynamicObject> targetBills, List<BillHeadAmtParam> billHeadAmtParams) {
        // The bill-level path skips recalculation when no exchange rate is passed and never calls
        // this, but an empty list still leaves every head unchanged.
        if (ObjectUtils.isEmpty(billHeadAmtParams)) {
            return;
        }
        for (DynamicObject targetBill : targetBills) {
            // Bills are matched to totals by id. A bill with no matching totals keeps its
            // generated head amounts.
            Optional<BillHeadAmtParam> billHeadAmtParamOptional =
                    billHeadAmtParams.stream()
                            .filter(
                                    billHeadAmtParam ->
                                            targetBill.getLong("id")
                                                    == billHeadAmtParam.getId())
                            .findFirst();
            if (billHeadAmtParamOptional.isPresent()) {
                BillHeadAmtParam billHeadAmtParam = billHeadAmtParamOptional.get();
                resetHeadAmtField(targetBill, billHeadAmtParam);
            }
        }
    }

    /**
     * 判断下推时是否需要重新计算
     *
     * <p>汇率字段是否传入，传入则为true，否则为false
     *
     * @return 是否重新计算
     */
    protected boolean billPushRecalculate(List<AssignBillPushParam> paramList) {
        // The literal key "exchangerate" is checked here instead of billModel.HEAD_EXCHANGERATE,
        // so a subclass whose model uses a different key must override this method.
        boolean billPushRecalculate = false;
        for (AssignBillPushParam assignBillPushParam : paramList) {
            Map<String, Object> tarFieldValueMap = assignBillPushParam.getTarFieldValueMap();
            // The first parameter with that key decides the result, regardless of the value it
            // holds.
            if (tarFieldValueMap.containsKey("exchangerate")) {
                billPushRecalculate = true;
                break;
            }
        }
        return billPushRecalculate;
    }

    /**
     * 单据保存
     *
     * @param targetBills 目标单据
     * @return 生成的下游单IDs
     */
    protected List<Object> saveTargetBills(
            String sourEntity,
            String sourEntryEntity,
            List<AssignBillPushParam> paramList,
            String ruleId,
            List<DynamicObject> targetBills) {
        // All bills are saved in one "save" operation with default options, so a single call
        // covers the whole batch.
        OperationResult saveResult =
                OperationServiceHelper.executeOperate(
                        "save",
                        getTargetEntity(),
                        targetBills.toArray(new DynamicObject[0]),
                        OperateOption.create());
        // Only after the result passes OperationHelper.assertResult are the primary keys of the
        // successfully saved bills returned to the caller.
        OperationHelper.assertResult(saveResult);
        return saveResult.getSuccessPkIds();
    }

    /**
     * final so that the model always matches getTargetEntity; subclasses change the key set only
     * through the entity they return.
     */
    protected final BillModel getBillModel() {
        return BillModelFactory.getModel(getTargetEntity());
    }

    /**
     * 下推后、保存前的扩展处理，默认不处理
     *
     * @param targetBills 目标单据
     */
    protected void afterPush(
            String sourEntity,
            String sourEntryEntity,
            List<AssignBillPushParam> paramList,
            String ruleId,
            List<DynamicObject> targetBills) {}

    /**
     * Identifies the downstream entity for the push, the save and the bill model, so it must be
     * the same value on every call.
     */
    protected abstract String getTargetEntity();

    /**
     * Name of the entry collection scanned in the override, recalculation and head-matching steps;
     * defaults to the model's entry key.
     */
    protected String getTargetEntryEntity() {
        return billModel.ENTRY;
    }

    /**
     * Entry property that holds the source bill id, used to tie heads to parameters.
     */
    protected String getTargetSourIdKey() {
        return billModel.E_SOURCEBILLID;
    }

    /**
     * Entry property that holds the source entry id, used to tie entries to parameters in the
     * override, recalculation and amount-reset steps.
     */
    protected String getTargetSourEntryIdKey() {
        return billModel.E_SOURCEBILLENTRYID;
    }

    /**
     * 单据分录重新计算金额
     *
     * @param localCalculator 计算中间类
     * @param targetBillEntry 目标单据分录
     */
    protected void resetEntryAmtField(
            PriceLocalCalculator localCalculator,
            DynamicObject targetBillEntry,
            List<AssignBillPushParam> paramList) {
        // Works directly on the calculator inside localCalculator, so values set here feed its
        // second calculate() call.
        AbstractPriceCalculator calculator = localCalculator.getCalculator();
        // 1.1 如果传入了金额，则按照传入的金额重新计算
        Object sourEntryIdObj = targetBillEntry.get(getTargetSourEntryIdKey());
        // Matched by source entry id with findFirst, the same way as setEntryFieldByParam, so both
        // steps pick the same parameter for a given entry.
        long sourEntryId = Long.parseLong(sourEntryIdObj.toString());
        Optional<AssignBillPushParam> entryParamOptional =
                paramList.stream()
                        .filter(entryPushParam -> sourEntryId == entryPushParam.getSourBillEntryId())
                        .findFirst();
        // Without a matching parameter, the first-pass results are written unchanged. With one,
        // the passed amount, tax and price-tax total are applied by whichever of the seven
        // combinations below fits, and the calculation runs again.
        if (entryParamOptional.isPresent()) {
            AssignBillPushParam entryPushParam = entryParamOptional.get();
            Map<String, Object> tarFieldValueMap = entryPushParam.getTarFieldValueMap();
            Object amount = tarFieldValueMap.get(billModel.E_AMOUNT);
            Object tax = tarFieldValueMap.get(billModel.E_TAX);
            Object pricetaxtotal = tarFieldValueMap.get(billModel.E_PRICETAXTOTAL);
            // 同时传入金额、税额、价税合计：校验后按传入值设置
            if (amount != null && tax != null && pricetaxtotal != null) {
                // When all three are passed, they must satisfy amount + tax = price-tax total
                // exactly by value, ignoring scale. For example, 100 + 13 = 113.00 passes and 112
                // is rejected; the adjust amount is not part of this check.
                if (new BigDecimal(amount.toString())
                        .add(new BigDecimal(tax.toString()))
                        .compareTo(new BigDecimal(pricetaxtotal.toString()))
                        != 0) {
                    throw new KDBizException(
                            ResManager.loadKDString(
                                    "传入金额、税额、价税合计需满足公式：金额+税额=价税合计，请检查。",
                                    "AbstractPushBillService_9",
                                    "fi-arapcommon",
                                    new Object[0]));
                }
                calculator.setAmount(new BigDecimal(amount.toString()));
                calculator.setTax(new BigDecimal(tax.toString()));
                calculator.setPricetaxtotal(new BigDecimal(pricetaxtotal.toString()));
            }
            // 传入金额、税额：根据 金额+税额=价税合计 重新计算
            if (amount != null && tax != null && pricetaxtotal == null) {
                // The missing total is derived as amount + tax + adjust amount. For example, 100 +
                // 13 + 2 gives 115.
                calculator.setAmount(new BigDecimal(amount.toString()));
                calculator.setTax(new BigDecimal(tax.toString()));
                calculator.setPricetaxtotal(
                        calculator.getAmount().add(calculator.getTax()).add(calculator.getAdjustamt()));
            }
            // 传入金额、价税合计：根据 金额+税额=价税合计 重新计算
            if (amount != null && tax == null && pricetaxtotal != null) {
                // Tax is derived as price-tax total - amount - adjust amount. For example, 113 -
                // 100 - 0 gives 13.
                calculator.setAmount(new BigDecimal(amount.toString()));
                calculator.setPricetaxtotal(new BigDecimal(pricetaxtotal.toString()));
                calculator.setTax(
                        calculator
                                .getPricetaxtotal()
                                .subtract(calculator.getAmount())
                                .subtract(calculator.getAdjustamt()));
            }
            // 传入税额、价税合计：根据 金额+税额=价税合计 重新计算
            if (amount == null && tax != null && pricetaxtotal != null) {
                // The amount is derived as price-tax total - tax - adjust amount. For example, 113
                // - 13 - 0 gives 100.
                calculator.setTax(new BigDecimal(tax.toString()));
                calculator.setPricetaxtotal(new BigDecimal(pricetaxtotal.toString()));
                calculator.setAmount(
                        calculator
                                .getPricetaxtotal()
                                .subtract(calculator.getTax())
                                .subtract(calculator.getAdjustamt()));
            }
            // 传入金额：根据 金额+税额=价税合计 重新计算
            if (amount != null && tax == null && pricetaxtotal == null) {
                // Only the amount is passed; the tax from the first pass is kept and the total is
                // recomputed from it.
                calculator.setAmount(new BigDecimal(amount.toString()));
                calculator.setPricetaxtotal(
                        calculator.getAmount().add(calculator.getTax()).add(calculator.getAdjustamt()));
            }
            // 传入税额：根据 金额+税额=价税合计 重新计算
            if (amount == null && tax != null && pricetaxtotal == null) {
                // Only the tax is passed; the first-pass amount is kept and the total follows from
                // amount + tax + adjust amount.
                calculator.setTax(new BigDecimal(tax.toString()));
                calculator.setPricetaxtotal(
                        calculator.getAmount().add(calculator.getTax()).add(calculator.getAdjustamt()));
            }
            // 传入价税合计：根据 金额+税额=价税合计 重新计算
            if (amount == null && tax == null && pricetaxtotal != null) {
                // Only the total is passed; the first-pass tax is kept and the amount absorbs the
                // difference.
                calculator.setPricetaxtotal(new BigDecimal(pricetaxtotal.toString()));
                calculator.setAmount(
                        calculator
                                .getPricetaxtotal()
                                .subtract(calculator.getTax())
                                .subtract(calculator.getAdjustamt()));
            }
            // 按调整后的金额重新计算
            localCalculator.setCalculate(false);
            // setCalculate(false) is called before this second calculate(). The getters used below
            // are read only after this pass, so they reflect the values set above.
            localCalculator.calculate();
        }

        // All twelve amount and price fields are written in both currencies from localCalculator,
        // for both the matched and the unmatched case.
        targetBillEntry.set(billModel.E_UNITPRICE, localCalculator.getUnitprice());
        targetBillEntry.set(billModel.E_TAXUNITPRICE, localCalculator.getTaxunitprice());
        targetBillEntry.set(billModel.E_TAX, localCalculator.getTax());
        targetBillEntry.set(billModel.E_TAXLOCALAMT, localCalculator.getTaxlocal());
        targetBillEntry.set(billModel.E_DISCOUNTAMOUNT, localCalculator.getDiscountamount());
        targetBillEntry.set(billModel.E_ACTUNITPRICE, localCalculator.getActunitprice());
        targetBillEntry.set(billModel.E_ACTTAXUNITPRICE, localCalculator.getActtaxunitprice());
        targetBillEntry.set(billModel.E_DISCOUNTLOCALAMT, localCalculator.getDiscountamountlocal());
        targetBillEntry.set(billModel.E_AMOUNT, localCalculator.getAmount());
        targetBillEntry.set(billModel.E_LOCALAMT, localCalculator.getAmountlocal());
        targetBillEntry.set(billModel.E_PRICETAXTOTAL, localCalculator.getPricetaxtotal());
        targetBillEntry.set(billModel.E_PRICETAXTOTALLOC, localCalculator.getPricetaxtotallocal());
    }

    /**
     * 修改表头金额字段
     *
     * @param targetBill 目标单据
     * @param billHeadAmtParam 表头金额
     */
    protected void resetHeadAmtField(DynamicObject targetBill, BillHeadAmtParam billHeadAmtParam) {
        // Writes the six totals gathered in reCalculateEntryField. The adjust totals held in the
        // same parameter are not written by this method.
        targetBill.set(billModel.HEAD_AMOUNT, billHeadAmtParam.getAmount());
        targetBill.set(billModel.HEAD_LOCALAMT, billHeadAmtParam.getAmountLocal());
        targetBill.set(billModel.HEAD_TAX, billHeadAmtParam.getTaxAmt());
        targetBill.set(billModel.HEAD_TAXLOCAMT, billHeadAmtParam.getTaxAmtLocal());
        targetBill.set(billModel.HEAD_PRICETAXTOTAL, billHeadAmtParam.getPriceTaxTotal());
        targetBill.set(billModel.HEAD_PRICETAXTOTALLOC, billHeadAmtParam.getPriceTaxTotalLocal());
    }

    /**
     * 定义可以修改的字段
     *
     * @return 可以修改的字段
     */
    protected List<String> canModifyFields() {
        // These model keys cover document type, dates, the counterparty, exchange rate, payment
        // property, prices, quantity, tax, amounts and discounts. checkParam rejects any other key
        // unless an extension adds it.
        List<String> canModifyFields = new ArrayList<>();
        canModifyFields.add(billModel.HEAD_BILLTYPE);
        canModifyFields.add(billModel.HEAD_BIZDATE);
        canModifyFields.add(billModel.HEAD_DUEDATE);
        canModifyFields.add(billModel.HEAD_ASSTACTTYPE);
        canModifyFields.add(billModel.HEAD_ASSTACT);

        canModifyFields.add(billModel.HEAD_EXCHANGERATE);
        canModifyFields.add(billModel.HEAD_PAYPROPERTY);

        canModifyFields.add(billModel.E_UNITPRICE);
        canModifyFields.add(billModel.E_TAXUNITPRICE);

        canModifyFields.add(billModel.E_QUANTITY);

        canModifyFields.add(billModel.E_TAX);
        canModifyFields.add(billModel.E_AMOUNT);
        canModifyFields.add(billModel.E_PRICETAXTOTAL);
        canModifyFields.add(billModel.E_DISCOUNTMODE);
        canModifyFields.add(billModel.E_DISCOUNTRATE);
        canModifyFields.add(billModel.E_DISCOUNTAMOUNT);

        // 扩展可修改字段
        Map<String, List<String>> sdkExtendFieldMap =
                BizExtendHelper.invoicePushAssignFieldCallback();
        // Extension fields are looked up by getServiceName. When no entry exists for this service,
        // getOrDefault yields an empty list and only the built-in fields are allowed.
        List<String> extendFieldList =
                sdkExtendFieldMap.getOrDefault(getServiceName(), new ArrayList<>(2));
        canModifyFields.addAll(extendFieldList);
        return canModifyFields;
    }

    // 下推时传给转换服务的参数，默认为空
    protected Map<String, String> getPushArgsMap() {
        // A new empty map is returned on each call, so each push gets its own arguments.
        // Subclasses override this to pass arguments to the conversion service.
        return new HashMap<>(2);
    }
}
