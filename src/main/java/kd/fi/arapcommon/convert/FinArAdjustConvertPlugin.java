/*
 * Completes receivable adjustment bills after a bill conversion. afterConvert drops bills without
 * an org, then prepareData loads the org init info, the fresh source receivable bills used in
 * whole-bill adjustment, and the candidate plan split schemes into shared fields. A first pass
 * sets each bill's header defaults, detail amounts, local-currency and open amounts, and its
 * related-party flag. A second pass sums the detail entries into header totals, builds plan
 * entries and the due date, and booking dates are set last. Whole-bill mode, switched on by the
 * "adjusttotalamt" option variable, spreads the requested adjustment over the source bill's rows;
 * push-and-save mode reads detail entries through a cache keyed by bill id.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.ext.fi.plugin.ArApConvert.InitServiceHelper;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ArPlanSplitAndBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.writeback.base.EntryCalculateParam;
import kd.fi.arapcommon.service.writeback.base.IProportionCalculator;
import kd.fi.arapcommon.service.writeback.base.ProportionCalculator;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.QueryUtil;
import kd.fi.arapcommon.util.StringUtils;

/**
 * @description 应收调整转单插件
 */
public class FinArAdjustConvertPlugin extends AbstractConvertPlugIn {
    private static final Log logger = LogFactory.getLog(FinArAdjustConvertPlugin.class);
    /**
     * 是否为整单调整
     */
    private boolean isTotalAdjust = false;
    /**
     * 组织应收应付系统初始化信息
     */
    private Map<Long, DynamicObject> orgInitMap;

    /**
     * Candidate split schemes for "ar_finarbill", loaded once in prepareData; setPlanEntryValue
     * picks one of them for each bill.
     */
    private DynamicObject[] needMatchSplitSchemes;
    /**
     * 源单据id与源应收单的映射 整单调整时取源单最新数据
     */
    Map<Long, DynamicObject> srcIdToSrcBillMap = new HashMap<>(1);
    /**
     * Used only to look up a material's unit conversion rate in calculateDetailEntry.
     */
    private final QueryUtil queryUtil = new QueryUtil();
    /**
     * Bill id to detail entries, filled in setDetailEntryValue only under push-and-save and read
     * by setHeadAmtValue and calculatePlanEntryByPushAndSave; a repeated id appends its entries to
     * the existing list instead of replacing it.
     */
    private final Map<Long, List<DynamicObject>> detailEntriesCache = new HashMap<>(1);

    /**
     * Runs two separate passes over the bills. Every bill's detail values, and so the
     * push-and-save cache, must be complete before any header total or plan grouping reads them.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        logger.info("FinArAdjustConvertPlugin.afterConvert start");
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // The converted target bills are found in the event's entity set by the target main type's
        // extend name.
        ExtendedDataEntity[] extendEntites = entitySet.FindByEntityKey(getTgtMainType().getExtendName());
        //应收调整单集合
        List<DynamicObject> entities = new ArrayList<>(extendEntites.length);
        for (ExtendedDataEntity extendEntity : extendEntites) {
            entities.add(extendEntity.getDataEntity());
        }
        // Bills without an org are removed before prepareData, so only bills that will be
        // processed contribute org ids and source bill ids.
        entities.removeIf(bill -> ObjectUtils.isEmpty(bill.getDynamicObject("org")));
        //准备数据  其中包括组织的系统初始化信息
        prepareData(entities);
        // Caches the related-party result per counterparty id for this call, so each counterparty
        // is loaded at most once however many bills share it.
        Map<Long, Boolean> relationPayMap = new HashMap<>(8);
        for (DynamicObject finArBill : entities) {
            DynamicObject org = finArBill.getDynamicObject("org");
            if (ObjectUtils.isEmpty(org)) {
                //如果核算组织为空 跳过该单据
                continue;
            }
            // Runs before any field of the bill is set, using the init info that prepareData
            // loaded for the bill's org.
            InitServiceHelper.checkOrgInit(org, orgInitMap, true);
            //设置单据头的基础数据信息
            setHeadValue(finArBill);
            setDetailEntryValue(finArBill);

            DynamicObject asstact = finArBill.getDynamicObject("asstact");
            // relationpay is true only when the counterparty is a supplier or customer whose
            // internal_company is filled in.
            finArBill.set("relationpay", isBizPartner(asstact, relationPayMap));
        }
        //设置单据头金额数据
        for (DynamicObject finArBill : entities) {
            //设置单据头金额 计划金额数据
            setHeadAmtValue(finArBill);
            setPlanEntryValue(finArBill);
        }
        // Booking dates are set for all bills together, after amounts and due dates are final.
        BookDateHelper.setBookDate(entities.toArray(new DynamicObject[0]), true);
        logger.info("FinArAdjustConvertPlugin.afterConvert end");
    }


    /**
     * 关联数据处理
     */
    private void prepareData(List<DynamicObject> entities) {
        // Must run before the per-bill steps: it sets isTotalAdjust, orgInitMap, srcIdToSrcBillMap
        // and needMatchSplitSchemes, which those steps read without loading anything themselves.
        logger.info("FinArAdjustConvertPlugin.prepareData start");
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        //是否存在整单调整金额变量 存在即整单调整
        if (variables.get("adjusttotalamt") != null) {
            isTotalAdjust = true;
        }

        Set<Long> orgIds = new HashSet<>(1);
        Set<Long> srcBillIds = new HashSet<>(1);
        for (DynamicObject entity : entities) {
            long orgId = entity.getLong("org.id");
            if (orgId != 0) {
                orgIds.add(orgId);
            }
            String srcBillType = entity.getString("sourcebilltype");
            String billTypeNum = entity.getString("billtype.number");
            // Only bills converted from ar_finarbill with bill type "arfin_borrowar_BT_S" register
            // a source id. In whole-bill mode calculateDetailAmtInfoByRate expects every bill's
            // source to be in srcIdToSrcBillMap.
            if ("ar_finarbill".equals(srcBillType) && "arfin_borrowar_BT_S".equals(billTypeNum)) {
                srcBillIds.add(entity.getLong("sourcebillid"));
            }
        }
        orgInitMap = InitServiceHelper.loadInitInfos(orgIds, true);
        // Source bills are reloaded from storage, and only in whole-bill mode, with just the
        // currency, the header price-tax total and the row amounts the proportion split reads.
        if (isTotalAdjust && srcBillIds.size() > 0) {
            DynamicObject[] srcArBills = BusinessDataServiceHelper.load("ar_finarbill", "id,currency,e_recamount,e_unlockamt,recamount",
                    new QFilter[]{new QFilter("id", "in", srcBillIds)});
            for (DynamicObject srcArBill : srcArBills) {
                srcIdToSrcBillMap.put(srcArBill.getLong("id"), srcArBill);
            }
        }
        needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes("ar_finarbill");
        logger.info("FinArAdjustConvertPlugin.prepareData end");
    }


    /**
     * Sets the business date and init values from the org's init info, takes adjusttype from the
     * option variables only when conversion left it empty, and cuts imageno to its first 50
     * characters (a 60-character value keeps 50). In whole-bill mode every variable whose key is a
     * header property is written onto the header as its string value, except the standard
     * adjustment keys.
     */
    private void setHeadValue(DynamicObject finArBill) {
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        DynamicObject org = finArBill.getDynamicObject("org");
        InitServiceHelper.setBizDate(finArBill, orgInitMap.get(org.getLong("id")), getRule());
        // Whether the conversion rule sets exchangerate; the flag is handed to setInitValue.
        boolean isSettingForExchange = BOTPHelper.ruleIsSetting(this.getRule(), true, "exchangerate");
        InitServiceHelper.setInitValue(finArBill, orgInitMap.get(org.getLong("id")), isSettingForExchange);//系统初始化基础信息
        //调整类型赋值
        String adjustType = finArBill.getString("adjusttype");
        if (StringUtils.isEmpty(adjustType)) {
            finArBill.set("adjusttype", variables.get("adjusttype"));
        }
        String imageno = finArBill.getString("imageno");
        if (StringUtils.isNotEmpty(imageno) && imageno.length() > 50) {
            finArBill.set("imageno", imageno.substring(0, 50));
        }
        if (this.isTotalAdjust) {
            DataEntityPropertyCollection finPros = finArBill.getDataEntityType().getProperties();
            for (Map.Entry<String, String> variablesEntrySet : variables.entrySet()) {
                String key = variablesEntrySet.getKey();
                String value = variablesEntrySet.getValue();
                //字段是否存在于单据上
                if (finPros.get(key) == null) {
                    continue;
                }
                // adjustStandPros builds a new set on each call; adjusttype, the adjustment amount
                // keys and the currency keys are never copied onto the header here.
                if (this.adjustStandPros().contains(key)) {
                    continue;
                }
                finArBill.set(key, value);
            }
        }
    }

    /**
     * A null counterparty gives FALSE without touching the cache. A supplier or customer is loaded
     * from cache with only internal_company and is TRUE when that field is set; any other type is
     * cached as FALSE.
     */
    private Boolean isBizPartner(DynamicObject custsupper, Map<Long, Boolean> relationPayMap) {
        if (custsupper == null) {
            return Boolean.FALSE;
        }

        Long asstactId = custsupper.getLong("id");
        Boolean relationPay = relationPayMap.get(asstactId);
        if (relationPay == null) {
            relationPay = Boolean.FALSE;
            if (custsupper.getDataEntityType().getName().equals("bd_supplier")
                    || custsupper.getDataEntityType().getName().equals("bd_customer")) {
                DynamicObject asstact = BusinessDataServiceHelper.loadSingleFromCache(custsupper.getPkValue(),
                        custsupper.getDynamicObjectType().getName(), "internal_company");
                DynamicObject intercompany = asstact.getDynamicObject("internal_company");
                if (intercompany != null) {
                    relationPay = Boolean.TRUE;
                }
            }
            relationPayMap.put(asstactId, relationPay);
        }
        return relationPay;

    }


    /**
     * In whole-bill mode the proportional amounts are written first, because calculateDetailEntry
     * derives the local and open amounts from e_recamount, e_amount and e_tax. Under push-and-save
     * the finished entries are then added to the cache under the bill id.
     */
    private void setDetailEntryValue(DynamicObject finArBill) {
        if (isTotalAdjust) {
            //整单调整的分录金额计算 根据比例计算 需要优先计算
            calculateDetailAmtInfoByRate(finArBill);
            //设置明细分录额外属性值
            setDetailEntryExtProps(finArBill);
        }
        //计算明细分录信息
        calculateDetailEntry(finArBill);
        if (isPushAndSave(finArBill)) {
            //调单并保存将明细分录缓存起来
            List<DynamicObject> detailEntries = detailEntriesCache.get(finArBill.getLong("id"));
            if (detailEntries == null) {
                List<DynamicObject> finArDetailEntries = new ArrayList<>(8);
                finArDetailEntries.addAll(finArBill.getDynamicObjectCollection("entry"));
                detailEntriesCache.put(finArBill.getLong("id"), finArDetailEntries);
            } else {
                detailEntries.addAll(finArBill.getDynamicObjectCollection("entry"));
            }
        }
    }

    /**
     * @description: 将分录的金额累加到单据头上
     */
    private void setHeadAmtValue(DynamicObject finArBill) {
        // Sums eight row amounts into the header. Open header amounts copy these sums:
        // unverifyamount takes the amount excluding tax, while the unsettled and uninvoiced
        // amounts take the price-tax totals. Example: rows with e_recamount 100 and -30 and
        // e_amount 90 and -27 give recamount 70, amount 63 and unverifyamount 63.
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amountBase = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxLocAmt = BigDecimal.ZERO;
        BigDecimal adjustamt = BigDecimal.ZERO;
        BigDecimal adjustamtlocal = BigDecimal.ZERO;//分录累加
        List<DynamicObject> detailEntries;
        // Under push-and-save the sums come from the cached list for the bill id, which can hold
        // more entries than the bill's own collection.
        if (isPushAndSave(finArBill)) {
            //调单并保存时取缓存的明细分录
            detailEntries = detailEntriesCache.get(finArBill.getLong("id"));
        } else {
            detailEntries = finArBill.getDynamicObjectCollection("entry");
        }
        for (DynamicObject detailEntry : detailEntries) {
            priceTaxTotal = priceTaxTotal.add(detailEntry.getBigDecimal("e_recamount"));//原币价税合计
            priceTaxTotalBase = priceTaxTotalBase.add(detailEntry.getBigDecimal("e_reclocalamt"));//本位币
            amount = amount.add(detailEntry.getBigDecimal("e_amount"));//原币
            amountBase = amountBase.add(detailEntry.getBigDecimal("e_localamt"));//本位币
            tax = tax.add(detailEntry.getBigDecimal("e_tax"));//税额
            taxLocAmt = taxLocAmt.add(detailEntry.getBigDecimal("e_taxlocalamt"));//本位币税额
            adjustamt = adjustamt.add(detailEntry.getBigDecimal("e_adjustamount"));//增减差异金额
            adjustamtlocal = adjustamtlocal.add(detailEntry.getBigDecimal("e_adjustlocalamt"));//增减差异本位币
        }
        finArBill.set("recamount", priceTaxTotal);
        finArBill.set("reclocalamt", priceTaxTotalBase);
        finArBill.set("amount", amount);
        finArBill.set("localamt", amountBase);
        finArBill.set("tax", tax);
        finArBill.set("taxlocamt", taxLocAmt);//累加明细分录金额
        finArBill.set("unverifyamount", amount);//累加明细分录金额
        finArBill.set("unsettleamount", priceTaxTotal);//累加明细分录金额
        finArBill.set("unsettlelocalamt", priceTaxTotalBase);//累加明细分录金额
        finArBill.set("adjustamount", adjustamt);//累加明细分录金额
        finArBill.set("adjustlocalamt", adjustamtlocal);//累加明细分录金额
        finArBill.set("uninvoicedamt", priceTaxTotal);//累加明细分录金额
        finArBill.set("uninvoicedlocalamt", priceTaxTotalBase);//累加明细分录金额
    }

    private void setPlanEntryValue(DynamicObject finArBill) {
        // The matched scheme is stored on the header even if the match returns null, and it is
        // then passed to the plan builder.
        DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finArBill, needMatchSplitSchemes);
        finArBill.set("splitscheme", matchSplitScheme);
        if (isPushAndSave(finArBill)) {
            //调单并保存将原单据计划分组带到新单据上
            calculatePlanEntryByPushAndSave(finArBill, matchSplitScheme);
        } else {
            //计算计划分录数据
            ArPlanSplitAndBuilder.splitAndBuild(finArBill, matchSplitScheme);
        }
        // The due date is taken from the plan entries, so it must follow the plan build.
        setHeadDueDate(finArBill);
    }


    /**
     * 调单保存时重新计算计划分组 并回写已保存的单据
     */
    private void calculatePlanEntryByPushAndSave(DynamicObject finArBill, DynamicObject matchSplitScheme) {
        //查询数据库中已保存的单据
        DynamicObject[] dbFinArBills = BusinessDataServiceHelper.load("ar_finarbill", "e_splitdimensionid,planentity.id", new QFilter[]{new QFilter("id", "=", finArBill.getLong("id"))});
        // When no stored bill has this id, the bill is split as a fresh one and nothing is saved.
        if (dbFinArBills == null || dbFinArBills.length == 0) {
            //源单据没有直接重新拆分计算
            ArPlanSplitAndBuilder.splitAndBuild(finArBill, matchSplitScheme);
            return;
        }
        DynamicObject dbFinArBill = dbFinArBills[0];
        List<DynamicObject> detailEntries = detailEntriesCache.get(finArBill.getLong("id"));
        //以明细分录序号为key 计划分组标识为value
        Map<Integer,Integer> detailEntryIndexToSplitDimensionId = ArPlanSplitAndBuilder.splitAndBuildByPushAndSave(finArBill, detailEntries, matchSplitScheme);
        //将计划分组标识回填到已保存单据与当前单据的明细分录
        DynamicObjectCollection dbDetailEntries = dbFinArBill.getDynamicObjectCollection("entry");
        DynamicObjectCollection curDetailEntries = finArBill.getDynamicObjectCollection("entry");
        int dbDetailEntrySize = dbDetailEntries.size();
        // Stored entry i takes the group at position i, and current entry i takes position i plus
        // the stored count. With 3 stored and 2 current entries, the current ones take positions 3
        // and 4.
        for (int i = 0; i < dbDetailEntrySize; i++) {
            DynamicObject dbDetailEntry = dbDetailEntries.get(i);
            //已保存的单据
            dbDetailEntry.set("e_splitdimensionid", detailEntryIndexToSplitDimensionId.get(i));
        }
        int curDetailEntrySize = curDetailEntries.size();
        for (int i = 0; i < curDetailEntrySize; i++) {
            DynamicObject curDetailEntry = curDetailEntries.get(i);
            //新产生的单据
            curDetailEntry.set("e_splitdimensionid", detailEntryIndexToSplitDimensionId.get(i + dbDetailEntrySize));
        }
        //源单据计划已被重新分组
        DynamicObjectCollection dbPlanEntries = dbFinArBill.getDynamicObjectCollection("planentity");
        // The stored bill is saved with an empty plan entry collection and with its detail entries
        // carrying the new group ids.
        dbPlanEntries.clear();
        //直接保存已存在的单据
        SaveServiceHelper.save(new DynamicObject[]{dbFinArBill});
    }


    /**
     * The header due date becomes the latest of its own value and all plan due dates. When the
     * header value is null the first plan date is taken as it is, null included, and null plan
     * dates are skipped after that. Example: a null header with plans due on day A and a later day
     * B ends as B.
     */
    private void setHeadDueDate(DynamicObject finArBill) {
        Date planMaxDuedate = finArBill.getDate("duedate");
        DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
        for (DynamicObject planEntry : planEntries) {
            Date planEntryDueDate = planEntry.getDate("planduedate");
            if (planMaxDuedate == null) {
                planMaxDuedate = planEntryDueDate;
                continue;
            }
            if (planEntryDueDate != null) {
                planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
            }
        }
        finArBill.set("duedate", planMaxDuedate);
    }


    /**
     * 整单调整分录金额计算
     * 此处取应收单最新数据
     */
    private void calculateDetailAmtInfoByRate(DynamicObject finArBill) {
        //根据源单据分录金额比例分摊调整金额 明细分录通过e_srcentryid关联源单据分录
        Long sourceBillId = finArBill.getLong("sourcebillid");
        // The lookup has no null handling, so the source bill must have been loaded in
        // prepareData.
        DynamicObject sourceBill = srcIdToSrcBillMap.get(sourceBillId);
        BigDecimal sourcePriceTaxTotal = sourceBill.getBigDecimal("recamount");
        DynamicObjectCollection sourceBillDetailEntries = sourceBill.getDynamicObjectCollection("entry");
        //源单据解锁金额
        BigDecimal sourceBillUnLockAmtTotal = BigDecimal.ZERO;
        // Only positive e_unlockamt values count toward the unlock total; zero and negative rows
        // add nothing.
        for (DynamicObject sourceBillDetailEntry : sourceBillDetailEntries) {
            BigDecimal srcUnlockAmt = sourceBillDetailEntry.getBigDecimal("e_unlockamt");
            if (srcUnlockAmt.compareTo(BigDecimal.ZERO) > 0) {
                sourceBillUnLockAmtTotal = sourceBillUnLockAmtTotal.add(srcUnlockAmt);
            }
        }
        OperateOption option = getOption();
        Map<String, String> variables = option.getVariables();
        // Both variables are parsed with new BigDecimal, so each must be present and numeric,
        // otherwise the constructor throws.
        BigDecimal adjustAmt = new BigDecimal(variables.get("adjusttotalamt"));
        BigDecimal adjustTaxAmt = new BigDecimal(variables.get("adjusttotaltaxamt"));
        BigDecimal adjustTotalAmt = adjustAmt.add(adjustTaxAmt);
        //调整为负数且未超出源单解锁金额时按解锁金额比例分摊
        boolean isByUnLock = false;
        boolean isOverPriceTaxTotal = false;
        // Picks the split basis. Example with source total 200 and unlock total 80: an adjustment
        // of -50 (-45 plus -5 tax) splits by unlock amount; -100 exceeds the unlock total and, at
        // or under 200, splits by price-tax total through the calculator; 300 exceeds 200 and uses
        // the simple split. A source total of zero or below always uses the simple split.
        if (adjustTotalAmt.compareTo(BigDecimal.ZERO) < 0 &&
                adjustTotalAmt.abs().compareTo(sourceBillUnLockAmtTotal.abs()) <= 0 &&
                sourceBillUnLockAmtTotal.compareTo(BigDecimal.ZERO) > 0
                && adjustTotalAmt.abs().compareTo(sourcePriceTaxTotal) <= 0) {
            //调整金额为负数 且不超过解锁金额
            isByUnLock = true;
        } else if (sourcePriceTaxTotal.compareTo(BigDecimal.ZERO) > 0) {
            if (adjustTotalAmt.abs().compareTo(sourcePriceTaxTotal) > 0) {
                isOverPriceTaxTotal = true;
            }
        } else {
            logger.info("srcBill pricetaxtotal < 0, use simple");
            isOverPriceTaxTotal = true;
        }
        logger.info("isOverPriceTaxTotal:" + isOverPriceTaxTotal + ",isByUnLock:" + isByUnLock);
        //金额溢出时按价税合计比例简单分摊 最后一行取尾差


        //<源单据分录id,差异总额>
        Map<Long, BigDecimal> entryIdToAdjustTotalAmt = new HashMap<>(sourceBillDetailEntries.size());
        //源单据分录id不包含税额(表头差异金额不包含税额),差异金额
        Map<Long, BigDecimal> entryIdToAdjustAmt = new HashMap<>(sourceBillDetailEntries.size());
        // Rows with a zero price-tax total are left out of the simple splits, so they get no share
        // and the remainder falls on a non-zero row.
        List<DynamicObject> noZeroSourceBillDetailEntries = new ArrayList<>(sourceBillDetailEntries.size());
        for (DynamicObject entry : sourceBillDetailEntries) {
            //剔除价税合计为0的分录
            if (entry.getBigDecimal("e_recamount").compareTo(BigDecimal.ZERO) != 0) {
                noZeroSourceBillDetailEntries.add(entry);
            }
        }
        // Each row except the last gets |amount| × (row e_recamount / source total), with the
        // ratio cut to 10 decimals and the result cut to the currency precision; the last row
        // takes the remainder. Example: rows 1 and 2 of total 3 with an adjustment of 10 at scale
        // 2 give 3.33, then 10 − 3.33 = 6.67.
        if (isOverPriceTaxTotal) {
            int count = 0;
            // getPrecision falls back to 2 when the source bill has no currency.
            int scale = getPrecision(sourceBill);
            BigDecimal remainAdjustTotalAmt = BigDecimal.ZERO;
            BigDecimal remainAdjustAmt = BigDecimal.ZERO;
            for (DynamicObject sourceBillDetailEntry : noZeroSourceBillDetailEntries) {
                count++;
                if (count == noZeroSourceBillDetailEntries.size()) {
                    entryIdToAdjustTotalAmt.put(sourceBillDetailEntry.getLong("id"), adjustTotalAmt.abs().subtract(remainAdjustTotalAmt));
                    entryIdToAdjustAmt.put(sourceBillDetailEntry.getLong("id"), adjustAmt.abs().subtract(remainAdjustAmt));
                } else {
                    BigDecimal entryPriceTaxAmt = sourceBillDetailEntry.getBigDecimal("e_recamount");
                    BigDecimal proportion = entryPriceTaxAmt.divide(sourcePriceTaxTotal, 10, RoundingMode.DOWN);
                    BigDecimal curAdjustTotalAmt = adjustTotalAmt.abs().multiply(proportion).setScale(scale, RoundingMode.DOWN);
                    entryIdToAdjustTotalAmt.put(sourceBillDetailEntry.getLong("id"), curAdjustTotalAmt);
                    remainAdjustTotalAmt = remainAdjustTotalAmt.add(curAdjustTotalAmt);

                    BigDecimal curAdjustAmt = adjustAmt.abs().multiply(proportion).setScale(scale, RoundingMode.DOWN);
                    entryIdToAdjustAmt.put(sourceBillDetailEntry.getLong("id"), curAdjustAmt);
                    remainAdjustAmt = remainAdjustAmt.add(curAdjustAmt);
                }
            }
        } else {
            // The calculator splits by the e_unlockamt or the e_recamount field and reads the
            // currency through the "currency" key. loadEntryWriteBackAmtMap returns source entry
            // id to amount.
            IProportionCalculator proportionCalculator = new ProportionCalculator();
            EntryCalculateParam param = new EntryCalculateParam();
            param.setEntryPriceTaxTotalKey(isByUnLock ? "e_unlockamt" : "e_recamount");
            param.setCurrencyKey("currency");
            proportionCalculator.init(param);
            if (isByUnLock) {
                //仅保留解锁金额大于0的分录
                DynamicObjectCollection directSourceBillDetailEntries = new DynamicObjectCollection();
                for (DynamicObject sourceBillDetailEntry : sourceBillDetailEntries) {
                    BigDecimal srcUnlockAmt = sourceBillDetailEntry.getBigDecimal("e_unlockamt");
                    if (srcUnlockAmt.compareTo(BigDecimal.ZERO) > 0) {
                        directSourceBillDetailEntries.add(sourceBillDetailEntry);
                    }
                }
                entryIdToAdjustTotalAmt = proportionCalculator.loadEntryWriteBackAmtMap(sourceBill, directSourceBillDetailEntries, adjustTotalAmt.abs());
                //不含税差异金额超出解锁金额合计时 按解锁金额占价税合计比例分摊
                if (adjustAmt.abs().compareTo(sourceBillUnLockAmtTotal) > 0) {
                    int count = 0;
                    int scale = getPrecision(sourceBill);
                    BigDecimal remainAdjustAmt = BigDecimal.ZERO;
                    for (DynamicObject sourceBillDetailEntry : directSourceBillDetailEntries) {
                        count++;
                        if (count == directSourceBillDetailEntries.size()) {
                            entryIdToAdjustAmt.put(sourceBillDetailEntry.getLong("id"), adjustAmt.abs().subtract(remainAdjustAmt));
                        } else {
                            BigDecimal entryPriceTaxAmt = sourceBillDetailEntry.getBigDecimal("e_unlockamt");
                            BigDecimal proportion = entryPriceTaxAmt.divide(sourcePriceTaxTotal, 10, RoundingMode.DOWN);
                            BigDecimal curAdjustAmt = adjustAmt.abs().multiply(proportion).setScale(scale, RoundingMode.DOWN);
                            entryIdToAdjustAmt.put(sourceBillDetailEntry.getLong("id"), curAdjustAmt);
                            remainAdjustAmt = remainAdjustAmt.add(curAdjustAmt);
                        }
                    }
                } else {
                    entryIdToAdjustAmt = proportionCalculator.loadEntryWriteBackAmtMap(sourceBill, directSourceBillDetailEntries, adjustAmt.abs());
                }
            } else {
                entryIdToAdjustTotalAmt = proportionCalculator.loadEntryWriteBackAmtMap(sourceBill, sourceBillDetailEntries, adjustTotalAmt.abs());
                // When the amount excluding tax exceeds the source total even though the total
                // with tax did not, it uses the same hand split as the simple mode, over the
                // non-zero rows.
                if (adjustAmt.abs().compareTo(sourcePriceTaxTotal) > 0) {
                    //按照价税合计金额算的不含税差异金额如果溢出
                    int count = 0;
                    int scale = getPrecision(sourceBill);
                    BigDecimal remainAdjustAmt = BigDecimal.ZERO;
                    for (DynamicObject sourceBillDetailEntry : noZeroSourceBillDetailEntries) {
                        count++;
                        if (count == noZeroSourceBillDetailEntries.size()) {
                            entryIdToAdjustAmt.put(sourceBillDetailEntry.getLong("id"), adjustAmt.abs().subtract(remainAdjustAmt));
                        } else {
                            BigDecimal entryPriceTaxAmt = sourceBillDetailEntry.getBigDecimal("e_recamount");
                            BigDecimal proportion = entryPriceTaxAmt.divide(sourcePriceTaxTotal, 10, RoundingMode.DOWN);
                            BigDecimal curAdjustAmt = adjustAmt.abs().multiply(proportion).setScale(scale, RoundingMode.DOWN);
                            entryIdToAdjustAmt.put(sourceBillDetailEntry.getLong("id"), curAdjustAmt);
                            remainAdjustAmt = remainAdjustAmt.add(curAdjustAmt);
                        }
                    }
                } else {
                    entryIdToAdjustAmt = proportionCalculator.loadEntryWriteBackAmtMap(sourceBill, sourceBillDetailEntries, adjustAmt.abs());
                }
            }
        }
        // signum gives -1, 0 or 1, and multiplying by it restores the direction. An adjustment
        // amount of zero leaves every e_amount at zero.
        BigDecimal adjustTotalAmtSign = new BigDecimal(adjustTotalAmt.signum());
        BigDecimal adjustAmtSign = new BigDecimal(adjustAmt.signum());
        DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
        for (DynamicObject detailEntry : detailEntries) {
            // Target rows are matched to source rows through e_srcentryid. A row with no entry in
            // the maps gets zero.
            long entryId = detailEntry.getLong("e_srcentryid");//根据e_srcentryid分录赋值
            BigDecimal entryAdjustTotalAmt = entryIdToAdjustTotalAmt.get(entryId);
            if (entryAdjustTotalAmt == null || entryAdjustTotalAmt.compareTo(BigDecimal.ZERO) == 0) {
                detailEntry.set("e_recamount", BigDecimal.ZERO);
            } else {
                detailEntry.set("e_recamount", entryAdjustTotalAmt.multiply(adjustTotalAmtSign));
            }
            BigDecimal entryAdjustAmt = entryIdToAdjustAmt.get(entryId);
            if (entryAdjustAmt == null || entryAdjustAmt.compareTo(BigDecimal.ZERO) == 0) {
                detailEntry.set("e_amount", BigDecimal.ZERO);
            } else {
                detailEntry.set("e_amount", entryAdjustAmt.multiply(adjustAmtSign));
            }
            // Tax is derived per row as total minus amount, not split on its own: e_recamount -50
            // with e_amount -45 gives e_tax -5.
            detailEntry.set("e_tax", detailEntry.getBigDecimal("e_recamount").subtract(detailEntry.getBigDecimal("e_amount")));
        }

    }

    /**
     * 设置分录变量额外属性
     */
    private void setDetailEntryExtProps(DynamicObject finArBill) {
        // Copies every variable whose key is an entry property onto every detail entry as its
        // string value. Unlike the header copy, no keys are excluded; the first loop only checks
        // whether at least one such key exists.
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();

        DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
        DataEntityPropertyCollection entryProps = detailEntries.getDynamicObjectType().getProperties();

        boolean isExistEntryExtProp = false;
        for (Map.Entry<String, String> variableEntrySet : variables.entrySet()) {
            String key = variableEntrySet.getKey();
            //字段是否存在于分录上
            if (entryProps.get(key) != null) {
                isExistEntryExtProp = true;
                break;
            }
        }

        if (isExistEntryExtProp) {
            for (DynamicObject detailEntry : detailEntries) {
                for (Map.Entry<String, String> variableEntrySet : variables.entrySet()) {
                    String key = variableEntrySet.getKey();
                    String value = variableEntrySet.getValue();
                    //字段是否存在于分录上
                    if (entryProps.get(key) != null) {
                        detailEntry.set(key, value);
                    }
                }
            }
        }
    }


    /**
     * For each entry, the local amounts come from FXPriceLocalCalculator using the bill's
     * tax-included flag, exchange rate, base-currency precision and quotation. The open amounts
     * are then reset from the row amounts, and unit fields are filled where empty.
     */
    private void calculateDetailEntry(DynamicObject finArBill) {
        int basePrecision = finArBill.getInt("basecurrency.amtprecision");
        boolean includeTax = finArBill.getBoolean("isincludetax");
        String quotation = finArBill.getString("quotation");
        BigDecimal exchangeRate = finArBill.getBigDecimal("exchangerate");
        //汇率为0 且 报价主币 的 则处理为报价非主币
        if (exchangeRate.compareTo(BigDecimal.ZERO) == 0 && "1".equals(quotation)) {
            quotation = "0";
        }
        DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
        for (DynamicObject detailEntry : detailEntries) {
            BigDecimal e_tax = detailEntry.getBigDecimal("e_tax");
            BigDecimal e_pricetaxtotal = detailEntry.getBigDecimal("e_recamount");
            BigDecimal e_amount = detailEntry.getBigDecimal("e_amount");//获取金额
            BigDecimal discountamount = detailEntry.getBigDecimal("e_discountamount");
            BigDecimal eAdjustamount = detailEntry.getBigDecimal("e_adjustamount");//获取调整金额 原币
            // e_recamount is not an input to the calculator; the local price-tax total comes from
            // the calculator's own result.
            FXPriceLocalCalculator calculator = new FXPriceLocalCalculator(includeTax, e_tax, e_amount, discountamount, exchangeRate, basePrecision, eAdjustamount, quotation);
            calculator.calculate();
            BigDecimal e_amountbase = calculator.getAmountLocal();
            BigDecimal e_taxlocamt = calculator.getTaxLocal();
            BigDecimal e_pricetaxtotalbase = calculator.getPriceTaxTotalLocal();
            BigDecimal discountamountLocal = calculator.getDiscountamountLocal();
            BigDecimal e_adjustlocalamt = calculator.getAdjustamtlocal();
            //明细行的折扣折算金额（本位币）
            //明细行的金额（本位币）
            //明细行的税额（本位币）
            //明细行的价税合计（本位币）
            //明细行的未结算金额（本位币）
            //明细行的差异金额（本位币）
            //明细行的未开票金额（本位币）
            detailEntry.set("e_discountlocalamt", discountamountLocal);
            detailEntry.set("e_localamt", e_amountbase);
            detailEntry.set("e_taxlocalamt", e_taxlocamt);
            detailEntry.set("e_reclocalamt", e_pricetaxtotalbase);
            detailEntry.set("e_unsettlelocalamt", e_pricetaxtotalbase);
            detailEntry.set("e_adjustlocalamt", e_adjustlocalamt);
            detailEntry.set("e_uninvoicedlocalamt", e_pricetaxtotalbase);
            //明细行的未锁定金额
            //分录的未结算金额
            //分录的未收票金额
            //明细行的未核销金额
            detailEntry.set("e_unlockamt", e_pricetaxtotal);
            detailEntry.set("e_unsettleamt", e_pricetaxtotal);
            detailEntry.set("e_uninvoicedamt", e_pricetaxtotal);
            detailEntry.set("e_unverifyamt", e_amount);
            detailEntry.set("e_reclocalamt", e_pricetaxtotalbase);
            detailEntry.set("e_unsettlelocalamt", e_pricetaxtotalbase);
            detailEntry.set("e_unconfirmamt", e_amount);//分录默认未确认

            // A null quantity counts as zero when the base quantity is derived.
            BigDecimal quantity = detailEntry.getBigDecimal("e_quantity");
            if (quantity == null) {
                quantity = BigDecimal.ZERO;
            }
            BigDecimal covertRate = detailEntry.getBigDecimal("e_unitcoefficient");
            DynamicObject material = detailEntry.getDynamicObject("e_material");
            DynamicObject measureUnit = detailEntry.getDynamicObject("e_measureunit");
            DynamicObject baseUnit = detailEntry.getDynamicObject("e_baseunit");
            // With a material, an empty base unit is taken from the material's baseunit, a null
            // measure unit falls back to the base unit, and a missing or zero rate is looked up
            // through queryUtil. Without a material, a missing or zero rate becomes 1.
            if (!ObjectUtils.isEmpty(material)) {
                if (ObjectUtils.isEmpty(baseUnit)) {
                    baseUnit = material.getDynamicObject("baseunit");
                    detailEntry.set("e_baseunit", baseUnit);
                }
                if (measureUnit == null) {
                    measureUnit = baseUnit;
                }
                if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
                    covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                }
            } else {
                if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
                    covertRate = BigDecimal.ONE;
                }
            }

            //主计量与基本计量换算率
            if (EmptyUtils.isEmpty(detailEntry.getBigDecimal("e_unitcoefficient"))) {
                detailEntry.set("e_unitcoefficient", covertRate);
            }
            //基本计量数量
            if (EmptyUtils.isEmpty(detailEntry.getBigDecimal("e_baseunitqty"))) {
                detailEntry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
            }
            //基本计量未核销数量
            if (EmptyUtils.isEmpty(detailEntry.getBigDecimal("e_unverifybaseqty"))) {
                // Uses e_unverifyqty as carried on the entry; this method does not set that field.
                detailEntry.set("e_unverifybaseqty", UnitConvertHelper.getBaseunitqty(detailEntry.getBigDecimal("e_unverifyqty"), covertRate, baseUnit));
            }

        }
    }

    /**
     * Every push-and-save decision for a bill goes through this check on the current rule, so the
     * caching, summing and plan steps all take the same branch for that bill.
     */
    private boolean isPushAndSave(DynamicObject finArBill) {
        return BOTPHelper.isPushAndSave(getRule(), finArBill);
    }

    /**
     * Example: a bill without a currency gives 2; otherwise the currency's amtprecision is used.
     */
    private int getPrecision(DynamicObject finBill) {
        DynamicObject currency = finBill.getDynamicObject("currency");
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    /**
     * 标准的调整变量 不写入单据头
     */
    private Set<String> adjustStandPros() {
        // Option variables with these six keys are skipped when copying variables onto the header
        // in whole-bill mode.
        Set<String> standProSet = new HashSet<>(6);
        standProSet.add("adjusttype");
        standProSet.add("adjusttotalamt");
        standProSet.add("adjusttotaltaxamt");
        standProSet.add("adjustallamt");
        standProSet.add("currency");
        standProSet.add("currency_id");
        return standProSet;
    }


}
