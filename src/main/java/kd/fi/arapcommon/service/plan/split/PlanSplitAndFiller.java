/*
 * Builds a bill's plan entry rows from its detail rows and keeps them balanced after edits.
 * splitAndFill picks split dimensions from the org's plan-settle parameter, the material-split
 * switch, the split-by-core-bill switch and the head split scheme, and passes them to
 * PlanSplitService. It then resizes the plan entry to the number of returned rows, fills each row
 * from its group, writes each detail row's split dimension id and refreshes the view.
 * calAmountPlanForView handles an edit on one plan row: it gathers the rows sharing that row's
 * split dimension id and compares their rate or amount sum with the matching detail totals. It may
 * insert a balancing row, then recomputes amounts from rates or rates from amounts through the
 * private helpers.
 */
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitServiceHelper;
import kd.fi.arapcommon.util.StdConfig;

public class PlanSplitAndFiller {

	public static void splitAndFill(IFormView view) {

		IDataModel model = view.getModel();
		// All model writes up to endInit happen inside this init block, so every exit path must
		// call endInit, including the early return for a missing org.
		model.beginInit();
		DynamicObject dataEntity = model.getDataEntity(true);

		String entityName = dataEntity.getDataEntityType().getName();
		BillModel billModel = BillModelFactory.getModel(entityName);

		// 1.获取关键数据
		DynamicObject splitScheme = (DynamicObject) model.getValue(billModel.HEAD_SPLITSCHEME); // 拆分方案
		// Holds the detail-level field keys that PlanSplitService groups by; an empty list means
		// no split dimensions at all.
		List<String> dimensions = new ArrayList<String>(8); // 拆分维度
		// Maps each detail field key to the plan field key it is copied into; the fill loop below
		// reads group values through this map.
		Map<String, String> dimensionMappings = new HashMap<>(8); // 拆分维度主-关系
		DynamicObject org = (DynamicObject) model.getValue(billModel.HEAD_ORG);
		if (org == null) {
			model.endInit();
			return;
		}
		long orgId = (long) org.getPkValue();
		// The second argument is true only for the ar_finarbill entity, so the same parameter
		// check serves both bill sides.
		boolean isPlanSettle = SystemParameterHelper.isPlanSettle(orgId, "ar_finarbill".equals(entityName));
		boolean allowMaterialSplitPlanEntry = PlanSplitServiceHelper.allowMaterialSplitPlanEntry();
		// 规则：
		// 启用预算结算，或未启用但允许物料拆分计划行时：
		// 按源单拆分(如果启用)加入拆分维度，拆分方案明细维度(如果有方案)加入拆分维度
		// 否则清空拆分方案，不设拆分维度

		if (!isPlanSettle) {
			// Without plan settle, dimensions are collected only when material split of plan rows
			// is allowed; otherwise the head scheme is cleared and the list stays empty.
			if (allowMaterialSplitPlanEntry) {
				// 按源单拆分
				if (PlanSplitServiceHelper.isSplitByCoreBill()) {
					// Core bill number and id are always added together and each is mapped to its
					// plan counterpart.
					dimensions.add(billModel.E_COREBILLNO);
					dimensions.add(billModel.E_COREBILLID);
					dimensionMappings.put(billModel.E_COREBILLNO, billModel.P_COREBILLNO);
					dimensionMappings.put(billModel.E_COREBILLID, billModel.P_COREBILLID);
				}

				// 拆分方案明细维度加入
				if (splitScheme != null) {
					// The scheme's map has detail keys and plan values; its key set order decides
					// where these dimensions fall in the list, after any core bill keys.
					Map<String, String> map = PlanSplitSchemeServiceHelper.getDimensionMapBySchemeId(
							splitScheme.getLong("id"), splitScheme.getDynamicObjectType());
					dimensions.addAll(map.keySet());
					dimensionMappings.putAll(map);
				}
			} else {
				// The cleared scheme field is redrawn after endInit by the matching updateView
				// call further down.
				model.setValue(billModel.HEAD_SPLITSCHEME, null);
			}
		} else {
			// 按源单拆分
			if (PlanSplitServiceHelper.isSplitByCoreBill()) {
				dimensions.add(billModel.E_COREBILLNO);
				dimensions.add(billModel.E_COREBILLID);
				dimensionMappings.put(billModel.E_COREBILLNO, billModel.P_COREBILLNO);
				dimensionMappings.put(billModel.E_COREBILLID, billModel.P_COREBILLID);
			}

			// 拆分方案明细维度加入
			if (splitScheme != null) {
				Map<String, String> map = PlanSplitSchemeServiceHelper.getDimensionMapBySchemeId(
						splitScheme.getLong("id"), splitScheme.getDynamicObjectType());
				dimensions.addAll(map.keySet());
				dimensionMappings.putAll(map);
			}
		}

		// 2.拆分
		PlanSplitService splitService = new PlanSplitService(dataEntity, dimensions);
		// Each returned PlanRowData becomes one plan row, and list index i is used directly as the
		// plan row index below.
		List<PlanRowData> planRowDatas = splitService.execute();

		// 3.填充单据
		// 填充前，要先增减分录
		int currentPlanRowCount = model.getEntryRowCount(billModel.P_ENTRY);
		// Example: 5 existing plan rows and 3 results give -2, so rows 4 and 3 are deleted; 2 rows
		// and 3 results add one new row.
		int diffRowCount = planRowDatas.size() - currentPlanRowCount;
		if (diffRowCount > 0) {
			model.batchCreateNewEntryRow(billModel.P_ENTRY, diffRowCount);

		} else if (diffRowCount < 0) {
			int[] deleteRowIndexs = new int[Math.abs(diffRowCount)];
			for (int i = 0; i < Math.abs(diffRowCount); i++) {

				// Deletion always takes rows from the end, so the surviving rows keep indices 0 to
				// n-1 matching the result list.
				deleteRowIndexs[i] = currentPlanRowCount - i - 1;
			}
			model.deleteEntryRows(billModel.P_ENTRY, deleteRowIndexs);
		}

		// 计划行结算方式默认取单据头结算方式
		DynamicObject settlementType = (DynamicObject) model.getValue(billModel.HEAD_SETTLEMENTTYPE);
		// A missing head settlement type falls back to id 0.
		Long settleTypeId = settlementType == null ? 0 : settlementType.getLong("id");

		int size = planRowDatas.size();
		for (int i = 0; i < size; i++) {
			PlanRowData planRowData = planRowDatas.get(i);
			DetailGroupData groupData = planRowData.getGroupData();
			Map<String, Object> dimensionMap = groupData.getDimensionMap();

			// 注意，用明细层级的key--value，填充计划层级属性

			// 填充维度值
			for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
				String detailKey = dimensionMapping.getKey();
				String planKey = dimensionMapping.getValue();
				// A dimension absent from the group yields null, which clears that plan field.
				Object dimensionValue = dimensionMap.get(detailKey);
				model.setValue(planKey, dimensionValue, i);
			}

			// 填充其他属性
			BigDecimal priceTaxTotal = groupData.getPriceTaxTotal();
			model.setValue(billModel.P_PLANPRICETAX, priceTaxTotal, i);
			// The unlocked and unsettled amounts start equal to the full planned amount.
			model.setValue(billModel.P_UNPLANLOCKAMT, priceTaxTotal, i);
			model.setValue(billModel.P_UNPLANSETTLEAMT, priceTaxTotal, i);

			BigDecimal priceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
			model.setValue(billModel.P_PLANPRICETAXLOC, priceTaxTotalLocal, i);
			model.setValue(billModel.P_UNPLANSETTLELOCAMT, priceTaxTotalLocal, i);
			model.setValue(billModel.P_PLANDUEDATE, planRowData.getDueDate(), i);
			// Only empty settlement types are filled, so a kept row retains its existing value
			// while a newly created row receives the head value.
			if (model.getValue(billModel.P_PLANSETTLETYPE, i) == null) {
				model.setValue(billModel.P_PLANSETTLETYPE, settleTypeId, i);
			}

			model.setValue(billModel.P_RECORPAY_RATE, planRowData.getRate(), i);
			// 填充拆分维度Id
			model.setValue(billModel.P_SPLITDIMENSION_ID, groupData.getSplitDimensionId(), i);

		}

		// 其次填充单据行与计划行映射的拆分维度id
		Map<Integer, Boolean> isUpdateSplitDimensionId = new HashMap<>(8);
		// Detail row indices here must line up with the indices
		// PlanRowData.convertDetailSplitDimension produces.
		int detailEntrySize = model.getEntryRowCount(billModel.ENTRY);
		// With no dimensions every detail row is pointed at split dimension id 0.
		if (dimensions.size() == 0) { // 没有拆分维度
			for (int i = 0; i < detailEntrySize; i++) {
				Object oldValue = model.getValue(billModel.E_SPLITDIMENSION_ID, i);
				Integer newValue = 0;
				// A null old value is left alone; only rows whose value changes are recorded, so
				// only those are refreshed after endInit.
				if (oldValue != null && !oldValue.equals(newValue)) {
					// 由于前端数值没有变化不更新，必须加此标记并更新。
					model.setValue(billModel.E_SPLITDIMENSION_ID, newValue, i);
					isUpdateSplitDimensionId.put(i, true);

				}
			}
		} else {
			// Detail rows missing from this map get a null new value.
			Map<Integer, Integer> detailEntryToSplitDimensionId = PlanRowData.convertDetailSplitDimension(planRowDatas);
			for (int i = 0; i < detailEntrySize; i++) {
				Object oldValue = model.getValue(billModel.E_SPLITDIMENSION_ID, i);
				Integer newValue = detailEntryToSplitDimensionId.get(i);
				if (oldValue != null && !oldValue.equals(newValue)) {
					// 由于前端数值没有变化不更新，必须加此标记并更新。
					model.setValue(billModel.E_SPLITDIMENSION_ID, newValue, i);
					isUpdateSplitDimensionId.put(i, true);

				}

			}
		}

		// endInit comes before any updateView so that the refreshed controls show the values
		// written above.
		model.endInit();

		// 未启用预算结算且不允许物料拆分计划行时，拆分方案已清空，需刷新该字段
		if (!isPlanSettle && !allowMaterialSplitPlanEntry) {
			view.updateView(billModel.HEAD_SPLITSCHEME);

		}
		// 先刷新计划分录，再刷新明细拆分维度
		view.updateView(billModel.P_ENTRY);

		// Refreshes each detail row flagged in isUpdateSplitDimensionId, one at a time.
		for (int i = 0; i < detailEntrySize; i++) {
			if (isUpdateSplitDimensionId.get(i) != null && isUpdateSplitDimensionId.get(i)) {
				view.updateView(billModel.E_SPLITDIMENSION_ID, i);
			}
		}

	}

	/**
	 * 计划行修改比例或金额后，重新计算同一拆分维度的计划行
	 */
	public static void calAmountPlanForView(IFormView view, int rowIndex) {
		// Setting this configuration value to the text false turns the recalculation off entirely.
		String isAutoCreatePlanEntry = StdConfig.get("isAutoCreatePlanEntry");
		if ("false".equals(isAutoCreatePlanEntry)) {
			return;
		}
		IDataModel model = view.getModel();

		DynamicObject finBill = view.getModel().getDataEntity(true);
		BigDecimal hundred = new BigDecimal(100);
		String entityName = finBill.getDataEntityType().getName();
		BillModel billModel = BillModelFactory.getModel(entityName);

		// 获取当前拆分维度id
		// 获取该维度entry
		DynamicObjectCollection firstPlanEntry = finBill.getDynamicObjectCollection(billModel.P_ENTRY);
		// 明细分录
		DynamicObjectCollection detailEntrys = finBill.getDynamicObjectCollection(billModel.ENTRY);

		// rowIndex must be a valid plan row index; the edited row decides which split dimension
		// group is recalculated.
		DynamicObject currnetPlanEntry = firstPlanEntry.get(rowIndex);
		// The split dimension id is read through literal field names here, not through the bill
		// model constants.
		int p_splitdimensionid = currnetPlanEntry.getInt("p_splitdimensionid");
		DynamicObjectCollection firstDimePlanEntry = getPlanEntrysBySplitdimensionid(firstPlanEntry,
				p_splitdimensionid);
		if (firstDimePlanEntry.isEmpty()) {
			return;
		}
		// 获取明细entry对应的总金额
		BigDecimal totalAllAmount = BigDecimal.ZERO;
		BigDecimal totalAllAmountloc = BigDecimal.ZERO;
		// Only detail rows whose id equals the edited row's id contribute to the totals the plan
		// rows are measured against.
		for (DynamicObject detailEntry : detailEntrys) {
			int e_splitdimensionid = detailEntry.getInt("e_splitdimensionid");
			if (e_splitdimensionid == p_splitdimensionid) {
				totalAllAmount = totalAllAmount.add(detailEntry.getBigDecimal(billModel.E_PRICETAXTOTAL));
				totalAllAmountloc = totalAllAmountloc.add(detailEntry.getBigDecimal(billModel.E_PRICETAXTOTALLOC));
			}
		}

		/**
		 * 1.判断如果开启了付款比例，按比例触发金额重新计算，可插入单据行。
		 * 2.判断如果未开启付款比例，需要按金额触发计算，可插入单据行。
		 */
		boolean isPayRate = finBill.getBoolean(billModel.HEAD_ISBYRECORPAY_RATE);
		if (isPayRate) {
			BigDecimal rateTotal = BigDecimal.ZERO;
			for (DynamicObject entry : firstDimePlanEntry) {
				BigDecimal rate = entry.getBigDecimal(billModel.P_RECORPAY_RATE);
				rateTotal = rateTotal.add(rate);
			}
			// 获取当前修改行的付款比列
			BigDecimal currentRowIndexRate = (BigDecimal) model.getValue(billModel.P_RECORPAY_RATE, rowIndex);
			// Example: group rates 30 and 20 total 50 and the edited rate is 20, so a row with
			// rate 50 is inserted after it and rateTotal becomes 100.
			if (rateTotal.compareTo(hundred) < 0 && currentRowIndexRate.compareTo(BigDecimal.ZERO) > 0) {
				// 比例小于100%新增单据行，计算新差额行比例（100%-付款比例）。
				int i = model.insertEntryRow(billModel.P_ENTRY, rowIndex + 1);
				MainEntityType entityType = model.getDataEntityType();
				EntityType type = entityType.getAllEntities().get(billModel.P_ENTRY);
				Set<String> planEntryFields = type.getFields().keySet();
				model.beginInit();

				// 复制源数据行的字段
				for (String field : planEntryFields) {
					model.setValue(field, model.getValue(field, rowIndex), i);
				}
				// 计算新差额行比例（100%-付款比例）
				model.setValue(billModel.P_RECORPAY_RATE, hundred.subtract(rateTotal), i);
				model.endInit();
				rateTotal = hundred;
			} else if (rateTotal.compareTo(hundred) > 0) {
				String fieldName = model.getProperty(billModel.P_RECORPAY_RATE).getDisplayName().getLocaleValue();
				String entryName = model.getProperty(billModel.P_ENTRY).getDisplayName().getLocaleValue();
				view.showTipNotification(
						ResManager.loadKDString("相同拆分维度的%1$s行%2$s之和不允许大于100%%。", "PlanSplitAndFiller_0",
								"fi-arapcommon", new Object[] { entryName, fieldName }),
						5000);
			}
			// The collection is read again so that a freshly inserted row is part of the group.
			DynamicObjectCollection secondPlanEntry = finBill.getDynamicObjectCollection(billModel.P_ENTRY);
			DynamicObjectCollection secondDimePlanEntry = getPlanEntrysBySplitdimensionid(secondPlanEntry,
					p_splitdimensionid);
			reCaculatePayPlanEntryByRate(secondDimePlanEntry, rateTotal, totalAllAmount, totalAllAmountloc, finBill);
		} else {
			BigDecimal currentDimeTotalAmount = BigDecimal.ZERO;
			BigDecimal currentDimeTotalAmountLoc = BigDecimal.ZERO;
			for (DynamicObject entry : firstDimePlanEntry) {
				currentDimeTotalAmount = currentDimeTotalAmount.add(entry.getBigDecimal(billModel.P_PLANPRICETAX));
				currentDimeTotalAmountLoc = currentDimeTotalAmountLoc
						.add(entry.getBigDecimal(billModel.P_PLANPRICETAXLOC));
			}
			// Absolute values are compared so negative totals take the same path. Example: detail
			// total 1000 and plan rows summing 600 insert a row of 400.
			if (currentDimeTotalAmount.abs().compareTo(totalAllAmount.abs()) < 0) {
				// 差额，新增单据行，并计算新差额行计提金额（明细行总额-计划行计提总额）。并计提金额
				int i = model.insertEntryRow(billModel.P_ENTRY, rowIndex + 1);
				MainEntityType entityType = model.getDataEntityType();
				EntityType type = entityType.getAllEntities().get(billModel.P_ENTRY);
				Set<String> planEntryFields = type.getFields().keySet();
				model.beginInit();

				// 复制源数据行的字段
				for (String field : planEntryFields) {
					model.setValue(field, model.getValue(field, rowIndex), i);
				}
				// 计算新差额行计提金额（明细行总额-计划行计提总额）
				model.setValue(billModel.P_PLANPRICETAX, totalAllAmount.subtract(currentDimeTotalAmount), i);
				model.setValue(billModel.P_UNPLANLOCKAMT, totalAllAmount.subtract(currentDimeTotalAmount), i);
				model.setValue(billModel.P_UNPLANSETTLEAMT, totalAllAmount.subtract(currentDimeTotalAmount), i);

				// When this local difference has the same sign as the local total it becomes the
				// new row's local amount; otherwise the new row gets 0 and the difference is
				// folded into the row above.
				BigDecimal diffLocPriceTaxToatalAmt = totalAllAmountloc.subtract(currentDimeTotalAmountLoc);
				// 本位币计提金额为明细行本位币总额-计划行本位币计提总额。
				if (diffLocPriceTaxToatalAmt.multiply(totalAllAmountloc).compareTo(BigDecimal.ZERO) > 0) {
					// 本位币差额与明细行本位币计提总金额同符号
					model.setValue(billModel.P_PLANPRICETAXLOC, diffLocPriceTaxToatalAmt, i);
					model.setValue(billModel.P_UNPLANSETTLELOCAMT, diffLocPriceTaxToatalAmt, i);
				} else {

					// 异常时候强制填写0
					model.setValue(billModel.P_PLANPRICETAXLOC, BigDecimal.ZERO, i);
					model.setValue(billModel.P_UNPLANSETTLELOCAMT, BigDecimal.ZERO, i);
					// 作为新增的前一行，扣减新增行的差额本位币计提金额。
					BigDecimal upRowLocAmt = (BigDecimal) model.getValue(billModel.P_PLANPRICETAXLOC, i - 1);
					model.setValue(billModel.P_PLANPRICETAXLOC, upRowLocAmt.add(diffLocPriceTaxToatalAmt), i - 1);
					model.setValue(billModel.P_UNPLANSETTLELOCAMT, upRowLocAmt.add(diffLocPriceTaxToatalAmt), i - 1);

				}
				model.endInit();
			} else if (currentDimeTotalAmount.abs().compareTo(totalAllAmount.abs()) > 0) {
				// 超额，提示超额
				// “相同拆分维度的%s行%s之和不允许大于对应拆分维度的明细行%s之和。”
				String fieldName = model.getProperty(billModel.P_PLANPRICETAX).getDisplayName().getLocaleValue();
				String entryName = model.getProperty(billModel.P_ENTRY).getDisplayName().getLocaleValue();
				view.showTipNotification(
						String.format(ResManager.loadKDString(
								"相同拆分维度的%1$s行%2$s之和不允许大于对应拆分维度的明细行%3$s之和。", "PlanSplitAndFiller_1",
								"fi-arapcommon", new Object[] {}), entryName, fieldName, fieldName),
								5000);
				// 无超额无差额时，当前行本位币计提金额补足本位币差额
			} else {
				// 此处为修改金额的情况，本位币通过按照金额重新计算单据金额
				BigDecimal currentPriceTaxLoc = (BigDecimal) model.getValue(billModel.P_PLANPRICETAXLOC, rowIndex);
				model.setValue(billModel.P_PLANPRICETAXLOC,
						totalAllAmountloc.subtract(currentDimeTotalAmountLoc.subtract(currentPriceTaxLoc)), rowIndex);
				model.setValue(billModel.P_UNPLANSETTLELOCAMT,
						totalAllAmountloc.subtract(currentDimeTotalAmountLoc.subtract(currentPriceTaxLoc)), rowIndex);
			}

			DynamicObjectCollection secondPlanEntry = finBill.getDynamicObjectCollection(billModel.P_ENTRY);
			DynamicObjectCollection secondDimePlanEntry = getPlanEntrysBySplitdimensionid(secondPlanEntry,
					p_splitdimensionid);
			// Amounts are now final for the group, so only the rates are derived from them.
			reCaculatePlanEntryByAmount(secondDimePlanEntry, totalAllAmount, finBill);
		}
		view.updateView(billModel.P_ENTRY);
	}

	/**
	 * 根据拆分维度id获取所有的单据行
	 */
	private static DynamicObjectCollection getPlanEntrysBySplitdimensionid(DynamicObjectCollection planEntry,
			int p_splitdimensionid) {
		// The new collection holds the same row objects, so values set on it change the bill's own
		// plan rows.
		DynamicObjectCollection dimePlanEntry = new DynamicObjectCollection();
		for (DynamicObject entry : planEntry) {
			if (p_splitdimensionid == entry.getInt("p_splitdimensionid")) {
				dimePlanEntry.add(entry);
			}
		}
		return dimePlanEntry;
	}

	/**
	 * 分组里面的单据行与头的明细金额比例按照金额重新计算
	 */
	private static void reCaculatePlanEntryByAmount(DynamicObjectCollection dimePlanEntry, BigDecimal totalAllAmount,
			DynamicObject finBill) {
		// Rates are each row's amount times 100 divided by the detail total, rounded half up to 2
		// decimals.
		BigDecimal hundred = new BigDecimal(100);
		int precision = getPrecision(finBill);
		String entityName = finBill.getDataEntityType().getName();
		BillModel billModel = BillModelFactory.getModel(entityName);
		BigDecimal amountTotal = BigDecimal.ZERO;
		for (DynamicObject entry : dimePlanEntry) {
			BigDecimal amount = entry.getBigDecimal(billModel.P_PLANPRICETAX);
			// Amounts are rounded to the currency precision before summing, so the exact-match
			// test below compares rounded values.
			if (amount == null)
				continue;
			amount = amount.setScale(precision, RoundingMode.HALF_UP);
			amountTotal = amountTotal.add(amount);
		}
		BigDecimal rateTotal = BigDecimal.ZERO;
		for (int i = 0; i < dimePlanEntry.size(); i++) {
			DynamicObject entry = dimePlanEntry.get(i);
			BigDecimal amount = entry.getBigDecimal(billModel.P_PLANPRICETAX);
			BigDecimal rate;
			// 金额已分完时，最后一行比例取剩余比例
			if (amountTotal.compareTo(totalAllAmount) == 0 && i == dimePlanEntry.size() - 1) {
				rate = hundred.subtract(rateTotal);
			} else {
				amount = amount.setScale(precision, RoundingMode.HALF_UP);
				// A zero detail total gives a zero rate instead of dividing by zero.
				if (totalAllAmount.compareTo(BigDecimal.ZERO) == 0) {
					rate = BigDecimal.ZERO;
				} else {
					rate = amount.multiply(hundred).divide(totalAllAmount, 2, RoundingMode.HALF_UP);
				}
			}
			rateTotal = rateTotal.add(rate);
			entry.set(billModel.P_RECORPAY_RATE, rate);
		}

	}

	/**
	 * 分组里面的单据行与头行的明细比例按照比例重新计算
	 */
	private static void reCaculatePayPlanEntryByRate(DynamicObjectCollection dimePlanEntry, BigDecimal rateTotal,
			BigDecimal totalAllAmount, BigDecimal totalAllAmountLoc, DynamicObject finBill) {
		// Amounts are the detail total times rate over 100 at the currency precision, local
		// amounts go through getLocalAmt, and running sums let the last row take the remainder.
		BigDecimal hundred = new BigDecimal(100);
		BigDecimal amountTotal = BigDecimal.ZERO;
		BigDecimal amountTotalLocal = BigDecimal.ZERO;
		int precision = getPrecision(finBill);
		int basePrecision = getBasePrecision(finBill);
		String entityName = finBill.getDataEntityType().getName();
		BillModel billModel = BillModelFactory.getModel(entityName);
		String quotation = finBill.getString(billModel.HEAD_QUOTATION);
		BigDecimal exchange = finBill.getBigDecimal(billModel.HEAD_EXCHANGERATE);

		for (int i = 0; i < dimePlanEntry.size(); i++) {
			DynamicObject entry = dimePlanEntry.get(i);
			BigDecimal rate = entry.getBigDecimal(billModel.P_RECORPAY_RATE);
			BigDecimal priceTaxTotal;
			BigDecimal priceTaxTotalLocal;
			// Rows with a null or zero rate get zero amounts and add nothing to the running sums.
			if (rate == null || BigDecimal.ZERO.compareTo(rate) == 0) {
				priceTaxTotal = BigDecimal.ZERO;
				priceTaxTotalLocal = BigDecimal.ZERO;
			} else {
				// Example: total 100 with rates 33.33, 33.33 and 33.34 gives 33.33 and 33.33, and
				// the last row gets 100 - 66.66 = 33.34.
				if (rateTotal.compareTo(hundred) == 0 && i == dimePlanEntry.size() - 1) {
					priceTaxTotal = totalAllAmount.subtract(amountTotal);
					BigDecimal diffPriceTaxTotalLocal = totalAllAmountLoc.subtract(amountTotalLocal);

					// The local remainder is used only when it has the same sign as the local
					// total; otherwise the last row's local amount is 0.
					if (diffPriceTaxTotalLocal.multiply(totalAllAmountLoc).compareTo(BigDecimal.ZERO) > 0) {
						// 本位币差额与明细行本位币计提总金额同符号
						priceTaxTotalLocal = diffPriceTaxTotalLocal;
					} else {

						priceTaxTotalLocal = BigDecimal.ZERO;
						// i=0的没有上一行
						if (i >= 1) {
							DynamicObject upRowEntry = dimePlanEntry.get(i - 1);

							BigDecimal upRowPriceTaxLocal = upRowEntry.getBigDecimal(billModel.P_PLANPRICETAXLOC);

							upRowEntry.set(billModel.P_PLANPRICETAXLOC, upRowPriceTaxLocal);
							upRowEntry.set(billModel.P_UNPLANSETTLELOCAMT, upRowPriceTaxLocal);
						}

					}
				} else {

					// Example: total 1000 at rate 25 with precision 2 gives 250.00.
					priceTaxTotal = totalAllAmount.multiply(rate).divide(hundred, precision, RoundingMode.HALF_UP);
					priceTaxTotalLocal = getLocalAmt(priceTaxTotal, quotation, exchange, basePrecision);
					BigDecimal diffPriceTaxTotalLocal = totalAllAmountLoc.subtract(amountTotalLocal);
					// Once no local amount is left in the total's direction, this row's local
					// amount becomes 0.
					if (diffPriceTaxTotalLocal.multiply(totalAllAmountLoc).compareTo(BigDecimal.ZERO) <= 0) {

						priceTaxTotalLocal = BigDecimal.ZERO;
						// i=0的不用修改上一行的（最次循环的上一行）
						if (i >= 1) {
							DynamicObject upRowEntry = dimePlanEntry.get(i - 1);
							BigDecimal upRowPriceTaxLocal = upRowEntry.getBigDecimal(billModel.P_PLANPRICETAXLOC);

							upRowEntry.set(billModel.P_PLANPRICETAXLOC, upRowPriceTaxLocal);
							upRowEntry.set(billModel.P_UNPLANSETTLELOCAMT, upRowPriceTaxLocal);
						}

					} else {
						// A converted local amount at or above the local remainder is cut to the
						// remainder, so the running local sum does not pass the local total.
						if (priceTaxTotalLocal.abs().compareTo(diffPriceTaxTotalLocal.abs()) >= 0) {
							priceTaxTotalLocal = diffPriceTaxTotalLocal;
						}
					}
				}
			}
			// Running totals include this row before the values are written, so later rows see the
			// amount already allocated.
			amountTotal = amountTotal.add(priceTaxTotal);
			amountTotalLocal = amountTotalLocal.add(priceTaxTotalLocal);
			entry.set(billModel.P_PLANPRICETAX, priceTaxTotal);
			entry.set(billModel.P_UNPLANLOCKAMT, priceTaxTotal);
			entry.set(billModel.P_UNPLANSETTLEAMT, priceTaxTotal);
			entry.set(billModel.P_PLANPRICETAXLOC, priceTaxTotalLocal);
			entry.set(billModel.P_UNPLANSETTLELOCAMT, priceTaxTotalLocal);
		}

	}

	/**
	 * Uses the head currency's amount precision, or 2 when no currency is set.
	 */
	private static int getPrecision(DynamicObject finBill) {
		int precision = 2;
		DynamicObject currency = finBill.getDynamicObject("currency");
		if (!ObjectUtils.isEmpty(currency)) {
			precision = currency.getInt("amtprecision");
		}
		return precision;
	}

	/**
	 * Uses the base currency's amount precision, or 2 when no base currency is set.
	 */
	private static int getBasePrecision(DynamicObject finBill) {
		int basePrecision = 2;
		DynamicObject basecurrency = finBill.getDynamicObject("basecurrency");
		if (!ObjectUtils.isEmpty(basecurrency)) {
			basePrecision = basecurrency.getInt("amtprecision");
		}
		return basePrecision;
	}

	/**
	 * A zero exchange rate gives zero at the given precision; quotation 1 divides by the rate and
	 * any other value multiplies. Example: 100 at rate 7 gives 14.29 by dividing or 700.00 by
	 * multiplying.
	 */
	private static BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision) {
		if (BigDecimal.ZERO.compareTo(exchange) == 0) {
			return amount.multiply(BigDecimal.ZERO).setScale(precision, RoundingMode.HALF_UP);
		}
		if ("1".equals(quotation)) {
			return amount.divide(exchange, precision, RoundingMode.HALF_UP);
		} else {
			return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);

		}

	}

}
