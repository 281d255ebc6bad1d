/*
 * Fills in local-currency amounts, organisation defaults, unit quantities, plan amounts and due
 * dates on receivable bills produced by a conversion, and rejects one specific rule when auto-save
 * is on. afterConvert drops bills without an org, then prepareData loads org init records and
 * source-bill entries into the two map fields. It then runs two passes over the bills. The first
 * sets header defaults, entry local amounts and premium links. The second sums entries into the
 * header and splits the header total across the plan rows. Book dates are set last for the whole
 * batch.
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
import kd.fi.arapcommon.util.StringUtils;

/**
 * 应收单下推后本位币金额和企业初始化默认币别for应收单保存(table:ar_finarbill)<br>
 */
public class FinArLocAmtConvertPlugin extends AbstractConvertPlugIn {
	private static final Log logger = LogFactory.getLog(FinArLocAmtConvertPlugin.class);

	/**
	 * Org id to org init record, loaded in one batch by prepareData; setHeadValue and checkOrgInit
	 * read it, so prepareData must run before the per-bill loop.
	 */
	private Map<Long, DynamicObject> orgInitMap;
	private final QueryUtil queryUtil = new QueryUtil();
	/**
	 * Source receivable bill id to one entry of that source bill; filled only when a target bill
	 * is a premium bill, and read by setProjectAndContactForPremium.
	 */
	private final Map<Long, DynamicObject> srcFinArContainsPremiumMap = new HashMap<>(1);

	@Override
	public void initVariable(InitVariableEventArgs e) {
		// Auto-save is refused only for the one rule id compared below; the message comes from
		// resource key FinArSaveOp_5, and any other rule, or this rule without auto-save, passes.
		boolean autoSave = this.getRule().isAutoSave();
		String ruleId = this.getRule().getId();
		if (autoSave && "516550166468103168".equals(ruleId)) {
			throw new KDBizException(
					ResManager.loadKDString(
							"财务应收单冲销的转换规则不允许打开“下推自动保存”按钮。如果源单物料行分录的大小超过平台限制的20000行分录,请参考社区文档采用后台冲销的方式处理:https://docs.example/knowledge/specialDetail/223800781941044992?category=433217318319929600&id=464213782940848384&productLineId=2",
							"FinArSaveOp_5", "fi-ar-opplugin"));
		}
	}

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		logger.info("FinArLocAmtConvertPlugin.afterConvert start");
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] extendEntites = entitySet.FindByEntityKey(getTgtMainType().getExtendName());
		List<DynamicObject> entities = new ArrayList<>(extendEntites.length);
		for (ExtendedDataEntity extendEntity : extendEntites) {
			entities.add(extendEntity.getDataEntity());
		}
		// Bills without an org are removed here, so prepareData, both passes and the book-date
		// call never see them.
		entities.removeIf(bill -> ObjectUtils.isEmpty(bill.getDynamicObject("org")));
		prepareData(entities);
		for (DynamicObject finArBill : entities) {
			DynamicObject org = finArBill.getDynamicObject("org");
			if (ObjectUtils.isEmpty(org)) {
				// Bills with an empty org are left out of the batch and get no header, detail,
				// plan or book-date values; the other bills are still processed.
				continue;
			}
			// Checks the org against the init records loaded in prepareData before any values are
			// written to the bill.
			InitServiceHelper.checkOrgInit(org, orgInitMap, true);
			setHeadValue(finArBill);
			setDetailEntryValue(finArBill);
			setProjectAndContactForPremium(finArBill);
		}
		// A separate pass is needed because setHeadAmtValue sums the entry local amounts written
		// in the first pass, and setPlanEntryValue then reads the header reclocalamt set by
		// setHeadAmtValue.
		for (DynamicObject finArBill : entities) {
			setHeadAmtValue(finArBill);
			setPlanEntryValue(finArBill);
		}
		// Book dates are set once for all remaining bills together rather than per bill.
		BookDateHelper.setBookDate(entities.toArray(new DynamicObject[] {}), true);
		logger.info("FinArLocAmtConvertPlugin.afterConvert end");
	}

	private void prepareData(List<DynamicObject> entities) {
		logger.info("FinArLocAmtConvertPlugin.prepareData start");
		Set<Long> orgIds = new HashSet<>(1);
		Set<Long> srcFinArContainPremiumBillIds = new HashSet<>(1);
		for (DynamicObject entity : entities) {
			// An org id of 0 is not added, so no init record is requested for it.
			long orgId = entity.getLong("org.id");
			if (orgId != 0) {
				orgIds.add(orgId);
			}
			// Only premium bills contribute source ids; each entry's e_srcid is collected,
			// duplicates collapsing in the set.
			if (entity.getBoolean("ispremium")) {
				DynamicObjectCollection entries = entity.getDynamicObjectCollection("entry");
				for (DynamicObject entry : entries) {
					srcFinArContainPremiumBillIds.add(entry.getLong("e_srcid"));
				}
			}
		}
		orgInitMap = InitServiceHelper.loadInitInfos(orgIds, true);
		if (srcFinArContainPremiumBillIds.size() > 0) {
			// Only the contract, contract-bill and project entry fields are loaded, as these are
			// all that setProjectAndContactForPremium copies.
			DynamicObject[] srcFinArBills = BusinessDataServiceHelper.load("ar_finarbill",
					"id,entry.e_conbillentity,entry.e_conbillnumber,entry.e_conbillrownum,entry.e_conbillid,entry.e_conbillentryid,entry.e_contract,entry.project",
					new QFilter[] { new QFilter("id", "in", srcFinArContainPremiumBillIds),
							new QFilter("entry.seq", "in", Arrays.asList(0, 1)) });
			for (DynamicObject finArBill : srcFinArBills) {
				// Keeps the first entry of each loaded source bill; putIfAbsent leaves an id
				// already in the map unchanged.
				srcFinArContainsPremiumMap.putIfAbsent(finArBill.getLong("id"),
						finArBill.getDynamicObjectCollection("entry").get(0));
			}
		}
		logger.info("FinArLocAmtConvertPlugin.prepareData end");
	}

	private void setHeadValue(DynamicObject finArBill) {
		DynamicObject org = finArBill.getDynamicObject("org");
		InitServiceHelper.setBizDate(finArBill, orgInitMap.get(org.getLong("id")), this.getRule());
		// Whether the rule sets the exchangerate field is passed on, so setInitValue can respect a
		// rate that the conversion already mapped.
		boolean isSettingForExchange = BOTPHelper.ruleIsSetting(getRule(), true, "exchangerate");
		InitServiceHelper.setInitValue(finArBill, orgInitMap.get(org.getLong("id")), isSettingForExchange);
		// 图片号超过50个字符时自动截取前50个字符
		String imageno;
		// Values up to 50 characters are left as they are; a 60-character image number keeps only
		// its first 50.
		if (StringUtils.isNotEmpty(imageno = finArBill.getString("imageno"))) {
			if (imageno.length() > 50) {
				finArBill.set("imageno", imageno.substring(0, 50));
			}
		}
	}

	/** 为明细确定本币金额值 */
	private void setDetailEntryValue(DynamicObject finArBill) {
		int basePrecision = finArBill.getInt("basecurrency.amtprecision");
		boolean includeTax = finArBill.getBoolean("isincludetax");
		String sourceBillType = finArBill.getString("sourcebilltype");
		String quotation = finArBill.getString("quotation");
		BigDecimal exchangeRate = finArBill.getBigDecimal("exchangerate");
		// A quotation of 1 with a zero rate is switched to 0, the same as in setPlanEntryValue,
		// where quotation 1 divides by the rate; the calculator then gets the multiply mode, which
		// yields 0.
		if (exchangeRate.compareTo(BigDecimal.ZERO) == 0 && "1".equals(quotation)) {
			quotation = "0";
		}
		// 是否已核销
		boolean isWrittenOff = finArBill.getBoolean("iswrittenoff");
		DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
		for (DynamicObject detailEntry : detailEntries) {
			BigDecimal e_tax = detailEntry.getBigDecimal("e_tax");
			BigDecimal e_amount = detailEntry.getBigDecimal("e_amount");
			BigDecimal discountamount = detailEntry.getBigDecimal("e_discountamount");
			BigDecimal eAdjustamount = detailEntry.getBigDecimal("e_adjustamount");
			// One calculator per entry, built from the entry's tax, amount, discount and
			// adjustment plus the bill-level rate, quotation and base-currency precision.
			FXPriceLocalCalculator calculator = new FXPriceLocalCalculator(includeTax, e_tax, e_amount, discountamount,
					exchangeRate, basePrecision, eAdjustamount, quotation);
			calculator.calculate();

			BigDecimal e_amountbase = calculator.getAmountLocal(); // 本币金额
			BigDecimal e_taxlocamt = calculator.getTaxLocal(); // 本币税额
			BigDecimal e_pricetaxtotalbase = calculator.getPriceTaxTotalLocal(); // 本币含税总价
			BigDecimal discountamountLocal = calculator.getDiscountamountLocal(); // 本币折扣额
			BigDecimal e_adjustlocalamt = calculator.getAdjustamtlocal(); // 本币调整额

			// Written-off bills keep their existing entry local amounts, but the unit and
			// base-quantity fields below are still filled.
			if (!isWrittenOff) { // 未核销
				detailEntry.set("e_discountlocalamt", discountamountLocal); // 本币折扣额
				detailEntry.set("e_localamt", e_amountbase); // 本币金额
				detailEntry.set("e_taxlocalamt", e_taxlocamt); // 折算本位币税额
				detailEntry.set("e_reclocalamt", e_pricetaxtotalbase); // 本币含税总价
				detailEntry.set("e_unsettlelocalamt", e_pricetaxtotalbase); // 本币未结算金额=本币含税总价
				detailEntry.set("e_adjustlocalamt", e_adjustlocalamt); // 本币调整费用额
				// 本币未开票金额：源单为发票时为0，否则为本币含税总价
				if ("ar_invoice".equals(sourceBillType)) {
					detailEntry.set("e_uninvoicedlocalamt", BigDecimal.ZERO);
				} else {
					detailEntry.set("e_uninvoicedlocalamt", e_pricetaxtotalbase);
				}
			}

			BigDecimal quantity = detailEntry.getBigDecimal("e_quantity");
			if (quantity == null) {
				quantity = BigDecimal.ZERO;
			}
			BigDecimal covertRate = detailEntry.getBigDecimal("e_unitcoefficient");
			DynamicObject material = detailEntry.getDynamicObject("e_material");
			DynamicObject measureUnit = detailEntry.getDynamicObject("e_measureunit");
			DynamicObject baseUnit = detailEntry.getDynamicObject("e_baseunit");

			// With a material, a missing base unit is taken from the material, a missing measure
			// unit falls back to the base unit, and a null or zero rate is looked up for that
			// material and pair of units.
			if (!ObjectUtils.isEmpty(material)) {
				if (ObjectUtils.isEmpty(baseUnit)) {
					baseUnit = material.getDynamicObject("baseunit");
					detailEntry.set("e_baseunit", baseUnit);
				}
				if (measureUnit == null) {
					measureUnit = baseUnit;
				}
				if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
					covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"),
							baseUnit.getLong("id"));
				}
			} else if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
				covertRate = BigDecimal.ONE;
			}

			// Each of these three fields is written only when empty, so values mapped by the
			// conversion rule are kept.
			if (EmptyUtils.isEmpty(detailEntry.getBigDecimal("e_unitcoefficient"))) {
				detailEntry.set("e_unitcoefficient", covertRate);
			}
			if (EmptyUtils.isEmpty(detailEntry.getBigDecimal("e_baseunitqty"))) {
				detailEntry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
			}
			if (EmptyUtils.isEmpty(detailEntry.getBigDecimal("e_unverifybaseqty"))) {
				detailEntry.set("e_unverifybaseqty", UnitConvertHelper
						.getBaseunitqty(detailEntry.getBigDecimal("e_unverifyqty"), covertRate, baseUnit));
			}

		}
	}

	/** 汇总表体本币金额给表头本币金额字段赋值 */
	private void setHeadAmtValue(DynamicObject finArBill) {
		// Each total starts at zero, so a bill with no entries gets zero header amounts.
		BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
		BigDecimal amountBase = BigDecimal.ZERO;
		BigDecimal taxLocAmt = BigDecimal.ZERO;
		BigDecimal adjustamtlocal = BigDecimal.ZERO;
		BigDecimal unInvoicedLocalAmt = BigDecimal.ZERO;

		List<DynamicObject> detailEntries = finArBill.getDynamicObjectCollection("entry");
		for (DynamicObject detailEntry : detailEntries) {
			priceTaxTotalBase = priceTaxTotalBase.add(detailEntry.getBigDecimal("e_reclocalamt"));
			unInvoicedLocalAmt = unInvoicedLocalAmt.add(detailEntry.getBigDecimal("e_uninvoicedlocalamt"));
			amountBase = amountBase.add(detailEntry.getBigDecimal("e_localamt"));
			taxLocAmt = taxLocAmt.add(detailEntry.getBigDecimal("e_taxlocalamt"));
			adjustamtlocal = adjustamtlocal.add(detailEntry.getBigDecimal("e_adjustlocalamt"));
		}
		finArBill.set("reclocalamt", priceTaxTotalBase);
		finArBill.set("localamt", amountBase);
		finArBill.set("taxlocamt", taxLocAmt);
		// The header unsettled local amount is set to the same total as reclocalamt.
		finArBill.set("unsettlelocalamt", priceTaxTotalBase);
		finArBill.set("adjustlocalamt", adjustamtlocal);
		finArBill.set("uninvoicedlocalamt", unInvoicedLocalAmt);
	}

	/**
	 * 应收款计划的本币金额
	 * 
	 * @param finArBill
	 */
	private void setPlanEntryValue(DynamicObject finArBill) {
		// 是否已核销
		boolean isWrittenOff = finArBill.getBoolean("iswrittenoff");
		DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
		// Without plan rows the method returns here, so setHeadDueDate is not run and the header
		// due date stays as converted.
		if (planEntries.size() < 1) {
			return;
		}
		// 汇率，整单计算
		BigDecimal exchangeRate = finArBill.getBigDecimal("exchangerate");
		// 报价方式，整单计算
		String quotation = finArBill.getString("quotation");
		// Keeps the divide branch below from dividing by a zero rate.
		if (exchangeRate.compareTo(BigDecimal.ZERO) == 0 && "1".equals(quotation)) {
			quotation = "0";
		}
		// 本位币
		DynamicObject bascur = finArBill.getDynamicObject("basecurrency");
		int baseprecision = bascur.getInt("amtprecision");
		// 整单的本币含税总价
		BigDecimal reclocalamt = finArBill.getBigDecimal("reclocalamt");

		int count = 0;
		BigDecimal planSumAmtLoc = BigDecimal.ZERO;

		// 收款计划表体
		for (DynamicObject plan : planEntries) {
			count++;
			BigDecimal planAmtLoc; // 本币计划应收金额
			BigDecimal planAmt = plan.getBigDecimal("planpricetax"); // 计划应收金额

			// As in the detail pass, quotation "1" with rate 0 is calculated as a direct quote.
			if (quotation.equals("0")) // 直接报价
				planAmtLoc = planAmt.multiply(exchangeRate).setScale(baseprecision, RoundingMode.HALF_UP); // 本币计划应收金额=计划应收金额*汇率
			else
				planAmtLoc = planAmt.divide(exchangeRate, baseprecision, RoundingMode.HALF_UP); // 本币计划应收金额=计划应收金额/汇率

			// The last row takes the remainder of the header total. For example, with reclocalamt
			// 100.00 and three rows rounded to 33.33 each, the sum so far is 66.66 and the last
			// row gets 34. With a single row, it gets reclocalamt unchanged.
			if (count == planEntries.size()) { // 最后一行，采用减法而不是乘法，避免产生精度尾差
				planAmtLoc = reclocalamt.subtract(planSumAmtLoc);
			} else {
				planSumAmtLoc = planSumAmtLoc.add(planAmtLoc);
			}
			// For written-off bills, plan amounts are calculated but none of these plan fields is
			// written.
			if (!isWrittenOff) {
				plan.set("planpricetax", planAmt);
				plan.set("planpricetaxloc", planAmtLoc);
				plan.set("unplansettleamt", planAmt);
				plan.set("unplansettlelocamt", planAmtLoc);
				plan.set("unplanlockamt", planAmt);
			}
		}
		// 设置表头到期日
		setHeadDueDate(finArBill);
	}

	/**
	 * 设置表头到期日，取收款计划中最晚的到期日
	 * 
	 * @param finArBill
	 */
	private void setHeadDueDate(DynamicObject finArBill) {
		// Starts from the header due date and keeps the latest of it and every non-null plan due
		// date; if the header date is null, the first plan row's date is taken.
		Date planMaxDuedate = finArBill.getDate("duedate");
		DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
		for (DynamicObject planEntry : planEntries) {
			Date planEntryDueDate = planEntry.getDate("planduedate");
			if (planMaxDuedate == null) {
				planMaxDuedate = planEntryDueDate;
			} else if (planEntryDueDate != null) {
				planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
			}
		}
		finArBill.set("duedate", planMaxDuedate);
	}

	/**
	 * 从源应收单补充溢价单据的项目和合同信息
	 * 
	 * @param finArBill
	 */
	private void setProjectAndContactForPremium(DynamicObject finArBill) {
		// Non-premium bills are left unchanged.
		if (!finArBill.getBoolean("ispremium")) {
			return;
		}
		DynamicObjectCollection entries = finArBill.getDynamicObjectCollection("entry");
		for (DynamicObject entry : entries) {
			long sourcebillid = entry.getLong("e_srcid");
			if (sourcebillid == 0) {
				continue;
			}
			DynamicObject srcFinArRow = srcFinArContainsPremiumMap.get(sourcebillid);
			// Entries whose source bill was not loaded in prepareData get nothing copied.
			if (srcFinArRow == null) {
				continue;
			}
			// Each field is copied only when the entry's own value is empty, so values mapped by
			// the conversion are not overwritten.
			if (ObjectUtils.isEmpty(entry.get("project"))) {
				entry.set("project", srcFinArRow.get("project"));
			}

			if (ObjectUtils.isEmpty(entry.get("e_contract"))) {
				entry.set("e_contract", srcFinArRow.get("e_contract"));
			}
			if (ObjectUtils.isEmpty(entry.get("e_conbillentity"))) {
				entry.set("e_conbillentity", srcFinArRow.get("e_conbillentity"));
			}
			if (ObjectUtils.isEmpty(entry.get("e_conbillnumber"))) {
				entry.set("e_conbillnumber", srcFinArRow.get("e_conbillnumber"));
			}
			if (EmptyUtils.isEmpty(entry.get("e_conbillid"))) {
				entry.set("e_conbillid", srcFinArRow.get("e_conbillid"));
			}
			if (EmptyUtils.isEmpty(entry.get("e_conbillentryid"))) {
				entry.set("e_conbillentryid", srcFinArRow.get("e_conbillentryid"));
			}
		}
	}

}
