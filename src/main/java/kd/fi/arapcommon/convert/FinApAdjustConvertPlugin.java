/*
 * Fills in payable adjustment bills after a conversion has produced them. afterConvert first calls
 * prepareData, which stores org initialization info, the split schemes and (for full adjustment
 * only) the source payable bills in instance fields. It then makes two passes over the bills. The
 * first pass sets head fields and detail entries; the second sums the entries into head totals,
 * builds plan rows, sets the due date and re-runs allocation. Full adjustment, switched on by the
 * adjusttotalamt option variable, spreads one given total over the source bill's entries before
 * local-currency amounts are worked out. In push-and-save mode, detail entries are gathered per
 * bill id in detailEntriesCache so that later steps see every entry for that id.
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
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ApPlanSplitAndBuilder;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.ConditionServiceHelper;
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
import kd.fi.arapcommon.util.AllocationUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.QueryUtil;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 应付调整单转换插件
 * 选项变量中带有调整总金额时按全额调整处理：按源单分录比例分摊调整金额后重新计算本位币金额
 */
public class FinApAdjustConvertPlugin extends AbstractConvertPlugIn {

	private static final Log logger = LogFactory.getLog(FinApAdjustConvertPlugin.class);
	/**
	 * Set only in prepareData, when the option variables contain the key adjusttotalamt. Its value
	 * is not checked there. When true, setHeadValue, setDetailEntryValue and
	 * setAllocationEntryValue take the full-adjustment path.
	 */
	private boolean isTotalAdjust = false;
	/**
	 * Org initialization records keyed by org id, loaded once in prepareData. setHeadValue reads
	 * the record for each bill's org.
	 */
	private Map<Long, DynamicObject> orgInitMap;
	/**
	 * Split schemes for ap_finapbill, loaded once in prepareData. setPlanEntryValue matches one of
	 * them to each bill.
	 */
	private DynamicObject[] needMatchSplitSchemes;
	/**
	 * Source payable bills keyed by id. They are filled only in full adjustment, and only for
	 * targets whose source bill type is ap_finapbill and whose bill type number is
	 * ApFin_borr_BT_S. calculateDetailAmtInfoByRate reads its source bill from this map.
	 */
	Map<Long, DynamicObject> srcIdToSrcBillMap = new HashMap<>(1);
	/**
	 * Used by calculateDetailEntry to look up a material's unit conversion rate when an entry has
	 * none.
	 */
	private final QueryUtil queryUtil = new QueryUtil();
	/**
	 * 推式保存时，按单据id缓存计算好的单据体分录，
	 * 供表头金额汇总和计划行拆分使用
	 */
	private final Map<Long, List<DynamicObject>> detailEntriesCache = new HashMap<>(1);

	/**
	 * The second loop runs only after every bill has passed the first. In push-and-save mode,
	 * several converted bills with the same id can append to one cache list, so head totals and
	 * plan splitting must wait until all entries are cached. Bills without an org are left
	 * untouched by both loops and by the book-date step.
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		logger.info("FinApAdjustConvertPlugin.afterConvert start");
		// 目标单实体集合
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		// Takes only the data entities of the target main entity, so each element is a head-level
		// bill.
		ExtendedDataEntity[] extendEntites = entitySet.FindByEntityKey(this.getTgtMainType().getExtendName());
		List<DynamicObject> entities = new ArrayList<>(extendEntites.length);
		for (ExtendedDataEntity extendEntity : extendEntites) {
			entities.add(extendEntity.getDataEntity());
		}
		prepareData(entities);
		List<DynamicObject> orgBills = new ArrayList<>(entities.size());

		for (DynamicObject finApBill : entities) {
			// 目标单据
			DynamicObject org = finApBill.getDynamicObject("org");
			// A bill without an org is not added to orgBills, so it also gets no head totals, plan
			// rows, allocation or book date.
			if (ObjectUtils.isEmpty(org)) {// 组织为空时不再处理
				continue;
			}
			orgBills.add(finApBill);
			// 校验组织初始化
			InitServiceHelper.checkOrgInit(org, orgInitMap, false);
			this.setHeadValue(finApBill);
			this.setDetailEntryValue(finApBill);
		}
		for (DynamicObject finApBill : orgBills) {
			this.setHeadAmtValue(finApBill);
			this.setPlanEntryValue(finApBill);
			this.setAllocationEntryValue(finApBill);
		}
		// The book date is set in one batch, after head totals and due dates are final.
		BookDateHelper.setBookDate(orgBills.toArray(new DynamicObject[0]), false);

		logger.info("FinApAdjustConvertPlugin.afterConvert end");
	}

	/**
	 * Has to run before any per-bill work, because setHeadValue, calculateDetailAmtInfoByRate and
	 * setPlanEntryValue read the fields it fills.
	 */
	private void prepareData(List<DynamicObject> entities) {
		logger.info("FinApAdjustConvertPlugin.prepareData start");
		OperateOption option = this.getOption();
		Map<String, String> variables = option.getVariables();
		// Only the key's presence is tested. The value is parsed later with new BigDecimal,
		// together with adjusttotaltaxamt. Both must therefore be numeric strings, or that
		// constructor throws.
		if (variables.get("adjusttotalamt") != null) {
			isTotalAdjust = true;
		}
		Set<Long> orgIds = new HashSet<>(1);
		//源单id
        Set<Long> srcBillIds = new HashSet<>(1);

		for (DynamicObject entity : entities) {
			// 目标单
			long orgId = entity.getLong("org.id");
			// Org id 0 means the bill has no org; such a bill is also skipped in afterConvert.
			if (orgId != 0) {
				orgIds.add(orgId);
			}
			//源单据
			String srcBillType = entity.getString("sourcebilltype");
			String billTypeNum = entity.getString("billtypeid.number");
			// Only targets converted from ap_finapbill with bill type ApFin_borr_BT_S supply a
			// source id. For any other target in full adjustment, srcIdToSrcBillMap has no entry.
			if ("ap_finapbill".equals(srcBillType) && "ApFin_borr_BT_S".equals(billTypeNum)) {
                srcBillIds.add(entity.getLong("sourcebillid"));
			}

		}

		orgInitMap = InitServiceHelper.loadInitInfos(orgIds, false);
		// The source load happens only for full adjustment. It fetches just the fields the spread
		// needs: head price-tax total, currency, and each entry's price-tax total and unlocked
		// amount.
		if(isTotalAdjust && srcBillIds.size() > 0) {
			DynamicObject[] srcApBills = BusinessDataServiceHelper.load("ap_finapbill",
					"id,currency,e_pricetaxtotal,unlockamt,pricetaxtotal",
					new QFilter[]{new QFilter("id", "in", srcBillIds)});
			for(DynamicObject srcApBill : srcApBills) {
				srcIdToSrcBillMap.put(srcApBill.getLong("id"), srcApBill);
			}
		}
		needMatchSplitSchemes = PlanSplitSchemeServiceHelper.getMatchSchemes("ap_finapbill");

		logger.info("FinApAdjustConvertPlugin.prepareData end");
	}



	/**
	 * 设值 -- 表头字段
	 *
	 * @param finApBill
	 */
	private void setHeadValue(DynamicObject finApBill) {
		OperateOption option = this.getOption();
		Map<String, String> variables = option.getVariables();

		DynamicObject org = finApBill.getDynamicObject("org");
		// The business date and the initial values both come from the bill org's entry in
		// orgInitMap.
		InitServiceHelper.setBizDate(finApBill, orgInitMap.get(org.getLong("id")), this.getRule());

        // Tells setInitValue whether the conversion rule itself maps the exchange rate field.
        boolean isSettingForExchange = BOTPHelper.ruleIsSetting(this.getRule(), true, "exchangerate");
		InitServiceHelper.setInitValue(finApBill, orgInitMap.get(org.getLong("id")), isSettingForExchange);

		String adjustType = finApBill.getString("adjusttype");
		// The adjustment type from the option variables is used only when the conversion left the
		// field empty.
		if (StringUtils.isEmpty(adjustType)) {
			finApBill.set("adjusttype", variables.get("adjusttype"));
		}
		Date termsDate = finApBill.getDate("termsdate");
		// When no terms date was mapped, the basic date from ConditionServiceHelper is used
		// instead.
		if (termsDate == null) {
			Date basicDate =  ConditionServiceHelper.getBasicDate(finApBill);
			finApBill.set("termsdate", basicDate);
		}
		// In full adjustment, every option variable whose key names a head property is written
		// onto the head as its string value. The standard keys from adjustStandPros are excluded,
		// so the adjustment totals and currency are not copied this way.
		if (isTotalAdjust) {
			DataEntityPropertyCollection finPros = finApBill.getDataEntityType().getProperties();
			for (Map.Entry<String, String> variablesEntrySet : variables.entrySet()) {
				String key = variablesEntrySet.getKey();
				String value = variablesEntrySet.getValue();
				if (finPros.get(key) != null && !this.adjustStandPros().contains(key)) {
					finApBill.set(key, value);
				}
			}
		}
	}

	/**
	 * 设值 -- 单据体分录
	 *
	 * @param finApBill
	 */
	private void setDetailEntryValue(DynamicObject finApBill) {
		// Order matters here. The spread replaces e_amount and e_pricetaxtotal before
		// calculateDetailEntry derives local-currency and open amounts from them. Reversing the
		// two calls would compute local amounts from the unspread values.
		if (isTotalAdjust) {
			this.calculateDetailAmtInfoByRate(finApBill);
			this.setDetailEntryExtProps(finApBill);
		}
		this.calculateDetailEntry(finApBill);
		// The first bill with a given id starts a new list, and later bills with the same id
		// append to it. setHeadAmtValue and calculatePlanEntryByPushAndSave then work on the
		// combined list.
		if(isPushAndSave(finApBill)) {
			List<DynamicObject> detailEntries = detailEntriesCache.get(finApBill.getLong("id"));
			if(detailEntries == null) {
				List<DynamicObject> finArDetailEntries = new ArrayList<>(8);
				finArDetailEntries.addAll(finApBill.getDynamicObjectCollection("detailentry"));
				detailEntriesCache.put(finApBill.getLong("id"), finArDetailEntries);
			}else {
				detailEntries.addAll(finApBill.getDynamicObjectCollection("detailentry"));
			}

		}
	}


	/**
	 * 汇总分录金额到表头
	 *
	 * @param finApBill
	 */
	private void setHeadAmtValue(DynamicObject finApBill) {
		// Each head total is the plain sum of the matching entry field. In push-and-save mode the
		// sum runs over the cached entries for the bill id, not only this object's own entries.
		BigDecimal priceTaxTotal = BigDecimal.ZERO;
		BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal amountBase = BigDecimal.ZERO;
		BigDecimal tax = BigDecimal.ZERO;
		BigDecimal taxLocAmt = BigDecimal.ZERO;
		BigDecimal adjustamt = BigDecimal.ZERO;
		BigDecimal adjustamtlocal = BigDecimal.ZERO;
		List<DynamicObject> detailEntries;
		if(isPushAndSave(finApBill)) {
			detailEntries = detailEntriesCache.get(finApBill.getLong("id"));
		}else {
			detailEntries = finApBill.getDynamicObjectCollection("detailentry");
		}

		for (DynamicObject detailEntry : detailEntries) {
			priceTaxTotal = priceTaxTotal.add(detailEntry.getBigDecimal("e_pricetaxtotal"));
			priceTaxTotalBase = priceTaxTotalBase.add(detailEntry.getBigDecimal("e_pricetaxtotalbase"));
			amount = amount.add(detailEntry.getBigDecimal("e_amount"));
			amountBase = amountBase.add(detailEntry.getBigDecimal("e_amountbase"));
			tax = tax.add(detailEntry.getBigDecimal("e_tax"));
			taxLocAmt = taxLocAmt.add(detailEntry.getBigDecimal("e_taxlocalamt"));
			adjustamt = adjustamt.add(detailEntry.getBigDecimal("e_adjustamount"));
			adjustamtlocal = adjustamtlocal.add(detailEntry.getBigDecimal("e_adjustlocalamt"));
		}

		finApBill.set("pricetaxtotal", priceTaxTotal);
		finApBill.set("pricetaxtotalbase", priceTaxTotalBase);
		finApBill.set("amount", amount);
		finApBill.set("amountbase", amountBase);
		finApBill.set("tax", tax);
		finApBill.set("taxlocamt", taxLocAmt);
		// The open uninvoiced and unsettled amounts start at the price-tax total, and the
		// unverified amount starts at the net amount. This matches how calculateDetailEntry
		// initializes each entry.
		finApBill.set("uninvoicedamt", priceTaxTotal);
		finApBill.set("unverifyamount", amount);
		finApBill.set("unsettleamount", priceTaxTotal);
		finApBill.set("unsettleamountbase", priceTaxTotalBase);
		finApBill.set("adjustamount", adjustamt);
		finApBill.set("adjustlocalamt", adjustamtlocal);
	}

	/**
	 * 匹配拆分方案并生成计划行
	 *
	 * @param finApBill
	 */
	private void setPlanEntryValue(DynamicObject finApBill) {
		// The matched scheme is stored on the bill and also drives plan row building in both
		// branches below.
		DynamicObject matchSplitScheme = PlanSplitSchemeServiceHelper.matchSingleScheme(finApBill, needMatchSplitSchemes);
		finApBill.set("splitscheme", matchSplitScheme);
		if(isPushAndSave(finApBill)) {
			this.calculatePlanEntryByPushAndSave(finApBill, matchSplitScheme);
		}else {
			ApPlanSplitAndBuilder.splitAndBuild(finApBill, matchSplitScheme);
		}
		//重新计算表头到期日
		this.setHeadDueDate(finApBill);
	}

	/**
	 * 根据下游保存的单据重新拆解并构建计划行
	 * @param finApBill
	 * @param matchSplitScheme
	 */
	private void calculatePlanEntryByPushAndSave(DynamicObject finApBill, DynamicObject matchSplitScheme) {
		//加载已保存的下游应付单
		DynamicObject[] dbFinApBills = BusinessDataServiceHelper.load("ap_finapbill",
				"e_splitdimensionid,planentity.id",
				new QFilter[]{new QFilter("id", "=", finApBill.getLong("id"))});
		// If nothing with this id is saved yet, the plan is built the usual way from this bill's
		// own entries.
		if (dbFinApBills == null || dbFinApBills.length == 0) {
			ApPlanSplitAndBuilder.splitAndBuild(finApBill, matchSplitScheme);
		} else {
			DynamicObject dbFinApBill = dbFinApBills[0];
			List<DynamicObject> detailEntries = this.detailEntriesCache.get(finApBill.getLong("id"));

			// The returned map is keyed by position in the cached entry list. Positions 0 to n-1
			// are given to the n saved entries, and the current entries follow from n. For
			// example, with 3 saved and 2 current entries, the current ones read positions 3 and
			// 4.
			Map<Integer, Integer> detailEntryIndexToSplitDimensionId =
					ApPlanSplitAndBuilder.splitAndBuildByPushAndSave(finApBill, detailEntries, matchSplitScheme);
			//强制更新单据体拆解维度的维度id关系
			DynamicObjectCollection dbDetailEntries = dbFinApBill.getDynamicObjectCollection("detailentry");
			DynamicObjectCollection curDetailEntries = finApBill.getDynamicObjectCollection("detailentry");
			int dbDetailEntrySize = dbDetailEntries.size();
			for (int i = 0; i < dbDetailEntrySize; i++) {
				DynamicObject dbDetailEntry = dbDetailEntries.get(i);
				dbDetailEntry.set("e_splitdimensionid", detailEntryIndexToSplitDimensionId.get(i));
			}
			int curDetailEntrySize = curDetailEntries.size();
			for (int i = 0; i < curDetailEntrySize; i++) {
				DynamicObject curDetailEntry = curDetailEntries.get(i);
				curDetailEntry.set("e_splitdimensionid", detailEntryIndexToSplitDimensionId.get(i + dbDetailEntrySize));
			}
			//清空已保存单据的计划行
			DynamicObjectCollection dbPlanEntries = dbFinApBill.getDynamicObjectCollection("planentity");
			// The saved bill's plan rows are cleared. It is then saved at once with the new
			// dimension ids, outside the conversion's own save.
			dbPlanEntries.clear();
			//强制保存更新
			SaveServiceHelper.save(new DynamicObject[]{dbFinApBill});
		}
	}

	/**
	 * Keeps the latest of the existing head due date and all plan due dates, and ignores null plan
	 * dates. For example, with a null head date and plan dates D1 before D2, the result is D2.
	 */
	private void setHeadDueDate(DynamicObject finApBill) {
		Date planMaxDuedate = finApBill.getDate("duedate");
		DynamicObjectCollection planEntries = finApBill.getDynamicObjectCollection("planentity");
		for (DynamicObject planEntry : planEntries) {
			Date planEntryDueDate = planEntry.getDate("planduedate");
			if (planMaxDuedate == null) {
				planMaxDuedate = planEntryDueDate;
			} else if (planEntryDueDate != null){
				planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
			}
		}
		finApBill.set("duedate", planMaxDuedate);
	}

    /**
     * 全额调整：按源单分录比例分摊调整金额和调整价税合计到目标单分录
     * 调减且不超过源单未锁定合计时，按未锁定金额分摊；
     * 超过源单价税合计或源单价税合计不大于0时，按分录价税合计比例直接分摊，尾差计入最后一行
     * @param finApBill
     */
    private void calculateDetailAmtInfoByRate(DynamicObject finApBill) {

        // The source bill comes from srcIdToSrcBillMap. prepareData fills that map only for
        // ApFin_borr_BT_S targets converted from ap_finapbill.
        Long sourceBillId = finApBill.getLong("sourcebillid");
        DynamicObject sourceBill = srcIdToSrcBillMap.get(sourceBillId);
        BigDecimal sourcePriceTaxTotal = sourceBill.getBigDecimal("pricetaxtotal");
        DynamicObjectCollection sourceBillDetailEntries = sourceBill.getDynamicObjectCollection("detailentry");
        BigDecimal sourceBillUnLockAmtTotal = BigDecimal.ZERO;
        // Only positive unlocked amounts count toward the unlocked total.
        for (DynamicObject sourceBillDetailEntry : sourceBillDetailEntries) {
            BigDecimal srcUnlockAmt = sourceBillDetailEntry.getBigDecimal("unlockamt");
            if (srcUnlockAmt.compareTo(BigDecimal.ZERO) > 0) {
                sourceBillUnLockAmtTotal = sourceBillUnLockAmtTotal.add(srcUnlockAmt);
            }
        }
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        // The full adjustment is the net amount plus the tax. For example, adjusttotalamt -100
        // with adjusttotaltaxamt -13 gives -113.
        BigDecimal adjustAmt = new BigDecimal(variables.get("adjusttotalamt"));
        BigDecimal adjustTaxAmt = new BigDecimal(variables.get("adjusttotaltaxamt"));
        BigDecimal adjustTotalAmt = adjustAmt.add(adjustTaxAmt);
        boolean isByUnLock = false;
        boolean isOverPriceTaxTotal = false;
        // The unlocked-amount ratio is used only for a decrease whose absolute value fits within
        // both the positive unlocked total and the source price-tax total. For example, -113
        // against an unlocked total of 500 and a source total of 1000 qualifies. An increase, or a
        // decrease that fits in the source total but not in the unlocked total, falls through to
        // ratio splitting by price-tax total.
        if (adjustTotalAmt.compareTo(BigDecimal.ZERO) < 0
                && adjustTotalAmt.abs().compareTo(sourceBillUnLockAmtTotal.abs()) <= 0
                && sourceBillUnLockAmtTotal.compareTo(BigDecimal.ZERO) > 0 && adjustTotalAmt.abs().compareTo(sourcePriceTaxTotal) <= 0) {
            isByUnLock = true;
        } else if (sourcePriceTaxTotal.compareTo(BigDecimal.ZERO) > 0) {
            if (adjustTotalAmt.abs().compareTo(sourcePriceTaxTotal) > 0) {
                isOverPriceTaxTotal = true;
            }
        } else {
            //源单价税合计不大于0，使用简单算法，确保总额正确
            logger.info("srcBill pricetaxtotal < 0, use simple");
            isOverPriceTaxTotal = true;
        }
        logger.info("isOverPriceTaxTotal:" + isOverPriceTaxTotal + ",isByUnLock:" + isByUnLock);
        Map<Long, BigDecimal> entryIdToAdjustTotalAmt = new HashMap<>(sourceBillDetailEntries.size());
        Map<Long, BigDecimal> entryIdToAdjustAmt = new HashMap<>(sourceBillDetailEntries.size());
        // Entries with a zero price-tax total get no share in the manual splits below.
        List<DynamicObject> noZeroSourceBillDetailEntries = new ArrayList<>(sourceBillDetailEntries.size());
        for (DynamicObject entry : sourceBillDetailEntries) {
            if (entry.getBigDecimal("e_pricetaxtotal").compareTo(BigDecimal.ZERO) != 0) {
                noZeroSourceBillDetailEntries.add(entry);
            }
        }
        // Direct split example, with source total 1000, entries of 300 and 700, and scale 2. The
        // first entry's proportion is 0.3, so it gets 33.90 of 113 and 30.00 of 100. The last
        // entry gets the remainders, 79.10 and 70.00, so each sum equals the requested absolute
        // value exactly.
        if (isOverPriceTaxTotal) {
            //按分录价税合计比例直接分摊，尾差计入最后一行
            int count = 0;
            int scale = this.getPrecision(sourceBill);
            BigDecimal remainAdjustTotalAmt = BigDecimal.ZERO;
            BigDecimal remainAdjustAmt = BigDecimal.ZERO;
            for (DynamicObject sourceBillDetailEntry : noZeroSourceBillDetailEntries) {
                count++;
                if (count == noZeroSourceBillDetailEntries.size()) {
                    entryIdToAdjustTotalAmt.put(sourceBillDetailEntry.getLong("id"), adjustTotalAmt.abs().subtract(remainAdjustTotalAmt));
                    entryIdToAdjustAmt.put(sourceBillDetailEntry.getLong("id"), adjustAmt.abs().subtract(remainAdjustAmt));
                } else {
                    BigDecimal entryPriceTaxAmt = sourceBillDetailEntry.getBigDecimal("e_pricetaxtotal");
                    // The proportion is truncated to 10 places and each share is truncated to the
                    // currency scale. All of the rounding loss lands on the last entry.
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
            // The calculator weights entries by unlockamt or by e_pricetaxtotal. It returns a map
            // from source entry id to a share of the absolute amount passed in.
            IProportionCalculator proportionCalculator = new ProportionCalculator();
            EntryCalculateParam param = new EntryCalculateParam();
            param.setEntryPriceTaxTotalKey(isByUnLock ? "unlockamt" : "e_pricetaxtotal");
            param.setCurrencyKey("currency");
            proportionCalculator.init(param);
            if (isByUnLock) {
                // 只取未锁定金额大于0的分录，按未锁定金额计算比例
                DynamicObjectCollection directSourceBillDetailEntries = new DynamicObjectCollection();
                for(DynamicObject sourceBillDetailEntry : sourceBillDetailEntries){
                    BigDecimal srcUnlockAmt = sourceBillDetailEntry.getBigDecimal("unlockamt");
                    if(srcUnlockAmt.compareTo(BigDecimal.ZERO) > 0){
                        directSourceBillDetailEntries.add(sourceBillDetailEntry);
                    }
                }
                entryIdToAdjustTotalAmt = proportionCalculator.loadEntryWriteBackAmtMap(
                        sourceBill, directSourceBillDetailEntries, adjustTotalAmt.abs());

                // When the net amount alone exceeds the unlocked total, the net shares are split
                // by hand. The ratio is each entry's unlocked amount over the source price-tax
                // total, and the remainder goes to the last entry.
                if(adjustAmt.abs().compareTo(sourceBillUnLockAmtTotal) > 0){
                    int count = 0;
                    int scale = this.getPrecision(sourceBill);
                    BigDecimal remainAdjustAmt = BigDecimal.ZERO;
                    for (DynamicObject sourceBillDetailEntry : directSourceBillDetailEntries) {
                        count++;
                        if (count == directSourceBillDetailEntries.size()) {
                            entryIdToAdjustAmt.put(sourceBillDetailEntry.getLong("id"), adjustAmt.abs().subtract(remainAdjustAmt));
                        } else {
                            BigDecimal entryPriceTaxAmt = sourceBillDetailEntry.getBigDecimal("unlockamt");
                            BigDecimal proportion = entryPriceTaxAmt.divide(sourcePriceTaxTotal, 10, RoundingMode.DOWN);
                            BigDecimal curAdjustAmt = adjustAmt.abs().multiply(proportion).setScale(scale, RoundingMode.DOWN);
                            entryIdToAdjustAmt.put(sourceBillDetailEntry.getLong("id"), curAdjustAmt);
                            remainAdjustAmt = remainAdjustAmt.add(curAdjustAmt);
                        }
                    }
                }else{
                    entryIdToAdjustAmt = proportionCalculator.loadEntryWriteBackAmtMap(sourceBill, directSourceBillDetailEntries, adjustAmt.abs());
                }

            }else{
                entryIdToAdjustTotalAmt = proportionCalculator.loadEntryWriteBackAmtMap(sourceBill, sourceBillDetailEntries, adjustTotalAmt.abs());
                // The same hand split is used when the net amount exceeds the source price-tax
                // total, this time weighted by each entry's price-tax total.
                if(adjustAmt.abs().compareTo(sourcePriceTaxTotal) > 0){
                    int count = 0;
                    int scale = this.getPrecision(sourceBill);
                    BigDecimal remainAdjustAmt = BigDecimal.ZERO;
                    for (DynamicObject sourceBillDetailEntry : noZeroSourceBillDetailEntries) {
                        count++;
                        if (count == noZeroSourceBillDetailEntries.size()) {
                            entryIdToAdjustAmt.put(sourceBillDetailEntry.getLong("id"), adjustAmt.abs().subtract(remainAdjustAmt));
                        } else {
                            BigDecimal entryPriceTaxAmt = sourceBillDetailEntry.getBigDecimal("e_pricetaxtotal");
                            BigDecimal proportion = entryPriceTaxAmt.divide(sourcePriceTaxTotal, 10, RoundingMode.DOWN);
                            BigDecimal curAdjustAmt = adjustAmt.abs().multiply(proportion).setScale(scale, RoundingMode.DOWN);
                            entryIdToAdjustAmt.put(sourceBillDetailEntry.getLong("id"), curAdjustAmt);
                            remainAdjustAmt = remainAdjustAmt.add(curAdjustAmt);
                        }
                    }
                }else{
                    entryIdToAdjustAmt = proportionCalculator.loadEntryWriteBackAmtMap(sourceBill, sourceBillDetailEntries, adjustAmt.abs());
                }
            }

        }


        // The maps hold absolute values, and the signs restore the direction. For example, a total
        // of -113 has sign -1, so a share of 33.90 becomes -33.90.
        BigDecimal adjustTotalAmtSign = new BigDecimal(adjustTotalAmt.signum());
        BigDecimal adjustAmtSign = new BigDecimal(adjustAmt.signum());
        DynamicObjectCollection detailEntries = finApBill.getDynamicObjectCollection("detailentry");
        for (DynamicObject detailEntry : detailEntries) {
            // Each target entry finds its share through its source entry id. Entries with no
            // share, or a zero share, get 0.
            long entryId = detailEntry.getLong("e_sourcebillentryid");
            BigDecimal entryAdjustTotalAmt = entryIdToAdjustTotalAmt.get(entryId);
            if (entryAdjustTotalAmt != null && entryAdjustTotalAmt.compareTo(BigDecimal.ZERO) != 0) {
                detailEntry.set("e_pricetaxtotal", entryAdjustTotalAmt.multiply(adjustTotalAmtSign));
            } else {
                detailEntry.set("e_pricetaxtotal", BigDecimal.ZERO);
            }
            BigDecimal entryAdjustAmt = entryIdToAdjustAmt.get(entryId);
            if (entryAdjustAmt != null && entryAdjustAmt.compareTo(BigDecimal.ZERO) != 0) {
                detailEntry.set("e_amount", entryAdjustAmt.multiply(adjustAmtSign));
            } else {
                detailEntry.set("e_amount", BigDecimal.ZERO);
            }
            // Tax is whatever remains of the price-tax total after the net amount. Deductible and
            // inter-cost amounts are reset to zero.
            detailEntry.set("e_tax", detailEntry.getBigDecimal("e_pricetaxtotal").subtract(detailEntry.getBigDecimal("e_amount")));
            detailEntry.set("curdeductibleamt", BigDecimal.ZERO);
			detailEntry.set("intercostamt", BigDecimal.ZERO);
        }
    }

	/**
	 * 将选项变量中与单据体分录属性同名的键值赋给分录
	 *
	 * @param currFinApBill
	 */
	private void setDetailEntryExtProps(DynamicObject currFinApBill) {
		// The first loop only checks whether any variable key names an entry property, so bills
		// with no match skip the per-entry work.
		OperateOption option = this.getOption();
		Map<String, String> variables = option.getVariables();

		// 单据体额外属性值设值
		DynamicObjectCollection detailEntries = currFinApBill.getDynamicObjectCollection("detailentry");
		DataEntityPropertyCollection entryProps = detailEntries.getDynamicObjectType().getProperties();
		boolean isExistEntryExtProp = false;
		for (Map.Entry<String, String> variableEntrySet : variables.entrySet()) {
			String key = variableEntrySet.getKey();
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
					// Unlike the head copy, no standard keys are excluded here. Every variable
					// whose key matches an entry property is written to every entry.
					if (entryProps.get(key) != null) {
						detailEntry.set(key, value);
					}
				}
			}
		}
	}


    /**
     * 按汇率计算分录本位币金额，并补全单位换算数量
     * @param finApBill
     */
    private void calculateDetailEntry(DynamicObject finApBill) {
		// Local amounts are rounded to the base currency's amount precision.
		int baseprecision = finApBill.getInt("basecurrency.amtprecision");
		boolean includeTax = finApBill.getBoolean("isincludetax");
		BigDecimal exchangeRate = finApBill.getBigDecimal("exchangerate");
		String quotation = finApBill.getString("quotation");
		if (exchangeRate.compareTo(BigDecimal.ZERO)==0 && "1".equals(quotation)) {//汇率为0时改用直接汇率
			quotation = "0";
		}
		DynamicObjectCollection detailEntries = finApBill.getDynamicObjectCollection("detailentry");
		for(DynamicObject entry: detailEntries) {
			BigDecimal e_tax = entry.getBigDecimal("e_tax");
			BigDecimal e_pricetaxtotal = entry.getBigDecimal("e_pricetaxtotal");
			BigDecimal e_amount = entry.getBigDecimal("e_amount");
			BigDecimal discountamount = entry.getBigDecimal("discountamount");
			BigDecimal eAdjustamount = entry.getBigDecimal("e_adjustamount");

			// Only the tax, amount, discount and adjustment are passed in. The local price-tax
			// total is produced by the calculator rather than read from e_pricetaxtotal.
			FXPriceLocalCalculator calculator = new FXPriceLocalCalculator(includeTax, e_tax, e_amount, discountamount, exchangeRate, baseprecision, eAdjustamount, quotation);
			calculator.calculate();
			BigDecimal e_amountbase = calculator.getAmountLocal();
			BigDecimal e_taxlocamt = calculator.getTaxLocal();
			BigDecimal e_pricetaxtotalbase = calculator.getPriceTaxTotalLocal();
			BigDecimal discountamountLocal = calculator.getDiscountamountLocal();
			BigDecimal e_adjustlocalamt = calculator.getAdjustamtlocal();

			entry.set("discountlocalamt",discountamountLocal);
			entry.set("e_amountbase", e_amountbase);
			entry.set("e_taxlocalamt", e_taxlocamt);
			entry.set("e_pricetaxtotalbase",e_pricetaxtotalbase);
			entry.set("unsettleamtbase", e_pricetaxtotalbase);
			entry.set("e_adjustlocalamt", e_adjustlocalamt);

			// 用价税合计初始化未锁定、未结算、未开票金额，用金额初始化未核销金额
			entry.set("unlockamt", e_pricetaxtotal);
			entry.set("unsettleamt", e_pricetaxtotal);
			entry.set("e_uninvoicedamt", e_pricetaxtotal);
			entry.set("e_unverifyamount", e_amount);
			entry.set("e_pricetaxtotalbase",e_pricetaxtotalbase);
			entry.set("unsettleamtbase", e_pricetaxtotalbase);

			// A null quantity is treated as zero when base quantities are derived below.
			BigDecimal quantity = entry.getBigDecimal("quantity");
			if(quantity == null) {
			    quantity = BigDecimal.ZERO;
            }
			BigDecimal covertRate = entry.getBigDecimal("e_unitconvertrate");
			DynamicObject material = entry.getDynamicObject("material");
			DynamicObject measureUnit = entry.getDynamicObject("measureunit");
			DynamicObject baseUnit = entry.getDynamicObject("e_baseunit");
			// With a material, a missing base unit is taken from the material, and a missing
			// measure unit defaults to the base unit. A missing or zero rate is then looked up for
			// that material and unit pair. Without a material, a missing or zero rate becomes 1.
			if(!ObjectUtils.isEmpty(material)) {
                if (ObjectUtils.isEmpty(baseUnit)) {
                    baseUnit = material.getDynamicObject("baseunit");
					entry.set("e_baseunit", baseUnit);
                }
                if (measureUnit == null) {
                    measureUnit = baseUnit;
                }
                if(covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
					covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
				}
            }else {
                if(covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
                    covertRate = BigDecimal.ONE;
                }
            }
			// Each of these fields is filled only when it is empty, so values that came through
			// the conversion are kept.
			if(EmptyUtils.isEmpty(entry.getBigDecimal("e_unitconvertrate"))) {
			    entry.set("e_unitconvertrate", covertRate);
            }
			if(EmptyUtils.isEmpty(entry.getBigDecimal("e_baseunitqty"))) {
				entry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
            }
            if(EmptyUtils.isEmpty(entry.getBigDecimal("e_unverifybaseqty"))) {
				entry.set("e_unverifybaseqty", UnitConvertHelper.getBaseunitqty(entry.getBigDecimal("unverifyquantity"), covertRate, baseUnit));
            }

		}
    }

	/**
	 * 分配表
	 * 全额调整时按调整后的表头金额重新分配
	 *
	 * @param targetBill
	 */
	private void setAllocationEntryValue(DynamicObject targetBill) {
		// Allocation is redone only in full adjustment. The head totals set by setHeadAmtValue
		// give the amounts to allocate.
		if (isTotalAdjust) {
			// 单据总金额
			BigDecimal billTotalAmt = this.getTargetBillHeadAmt(targetBill);
			BigDecimal billTotalLocAmt = this.getTargetBillHeadLocAmt(targetBill);
			// 判断是否需要进行重新分配
			boolean needRecalculate = AllocationUtils.isNeedRecalculate(billTotalAmt, targetBill);
			if (!needRecalculate) {
				return;
			}
			// 重新分配
			AllocationUtils.executeCalculation(billTotalAmt, billTotalLocAmt, targetBill);
		}
	}

	/**
	 * 表头金额：含税取价税合计，否则取金额
	 * @param finApBill
	 */
	private BigDecimal getTargetBillHeadAmt(DynamicObject finApBill) {
		//是否含税
		boolean isTax = finApBill.getBoolean("isintax");
		return isTax ? finApBill.getBigDecimal("pricetaxtotal") : finApBill.getBigDecimal("amount");
	}

	private BigDecimal getTargetBillHeadLocAmt(DynamicObject finApBill) {
		//是否含税
		boolean isTax = finApBill.getBoolean("isintax");
		return isTax ? finApBill.getBigDecimal("pricetaxtotalbase") : finApBill.getBigDecimal("amountbase");
	}

	/**
	 * Delegates to BOTPHelper using the current conversion rule.
	 */
	private boolean isPushAndSave(DynamicObject finArBill){
		return BOTPHelper.isPushAndSave(getRule(), finArBill);
	}

	/**
	 * 获取币别金额精度，无币别时默认2
	 *
	 * @param finBill
	 */
	private int getPrecision(DynamicObject finBill) {
		// Falls back to 2 decimal places when the bill has no currency.
		DynamicObject currency = finBill.getDynamicObject("currency");
		return currency == null ? 2 : currency.getInt("amtprecision");
	}


	/**
	 * These are the option keys that setHeadValue must not copy onto the head. A new set is built
	 * on every call.
	 */
	private Set<String> adjustStandPros() {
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
