/*
 * Checks whether the local-currency amounts on one bill entry row stay within a tolerance scheme
 * for either an edit made on the form or a row brought in by import. It loads the scheme lazily
 * and sets three flags saying which of tax local, amount local and price-tax-total local have an
 * enabled tolerance type. It then recomputes the expected local amounts from the original-currency
 * values and the header exchange rate and pairs each with the row's actual or newly derived value.
 * ToleranceMatchService compares each pair, and any row it reports makes the check return true.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.business.price.AbstractPriceCalculator;
import kd.fi.arapcommon.business.price.FxLocalCalculator;
import kd.fi.arapcommon.business.price.PriceTaxTotalCalculator;
import kd.fi.arapcommon.business.price.PriceTotalCalculator;
import kd.fi.arapcommon.business.price.TaxUnitPriceCalculator;
import kd.fi.arapcommon.business.price.UnitPriceCalculator;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.model.FinBillModel;
import kd.fi.arapcommon.service.ToleranceMatchService;
import kd.fi.arapcommon.util.EntityMetadataUtils;

/**
 * Holds per-instance state across checks: the cached scheme, the three enable flags and a
 * material-to-group cache, so one instance is meant for one bill type.
 */
public class FxLocalAmtHandler {

	/**
	 * Null until getToleranceScheme first runs; once loaded it is reused for every later check on
	 * this instance.
	 */
	private DynamicObject toleranceScheme;
	private String entityKey;
	private FinBillModel billModel;
	/**
	 * Recomputed on every check by isToToleranceValidator, so they reflect the scheme held at that
	 * moment.
	 */
	private boolean isTaxLocal;
	private boolean isAmtLocal;
	private boolean isPriceTaxLocal;

	/**
	 * The bill model returned for this entity key supplies every header and entry field name used
	 * below, so the handler works for any bill type the factory knows.
	 */
	public FxLocalAmtHandler(String entityKey) {
		this.entityKey = entityKey;
		this.billModel = (FinBillModel) BillModelFactory.getModel(entityKey);
	}

	/**
	 * Lazy loader: queries the cache only while the field is null, so a scheme that is not found
	 * is looked up again on the next call.
	 */
	public DynamicObject getToleranceScheme() {
		if (toleranceScheme == null) {
			// The scheme number in the filter depends only on whether the entity is ap_finapbill;
			// every other entity key gets the second number.
			boolean isAp = "ap_finapbill".equals(this.entityKey);

			toleranceScheme = BusinessDataServiceHelper.loadSingleFromCache("ap_tolerancescheme",
					new QFilter[] { new QFilter("number", "=", isAp ? "RC079" : "RC080"),
							new QFilter("enable", "=", Boolean.TRUE) });// 取沿用原币金额容差方案
		}
		return toleranceScheme;
	}

	/**
	 * Form path: key is the field being edited and newValue its proposed value; both go into the
	 * recomputation so the check sees the row as it would be after the edit.
	 */
	public boolean getFormToleranceServiceResult(int index, String key, BigDecimal newValue, IDataModel model) {
		getToleranceScheme();
		if (ObjectUtils.isEmpty(this.toleranceScheme)) {
			return false;
		}
		// Also sets isTaxLocal, isAmtLocal and isPriceTaxLocal, which the rest of this method
		// reads, so it must run before any parameters are built.
		if (isToToleranceValidator()) {// 没有启用的容差类型
			return false;
		}

		// Adds the current row's material group to the shared cache and returns that same map,
		// which buildParam reads afterwards.
		materialIdToMaterialgroup = buildMaterialGroupMap(model, index);
		// Expected local amounts derived from original currency; they become the contrast side of
		// every comparison.
		Map<String, BigDecimal> amountLocalMap = buildOldAmountLocalMap(model, index);
		List<Map<String, Object>> taxLocalToleranceParams = new ArrayList<>(8), amtLocalToleranceParams = new ArrayList<>(
				8), priceTaxLocalToleranceParams = new ArrayList<>(8);

		if (isTaxLocal) {
			taxLocalToleranceParams = buildFormToleranceCompareParam(model, index, amountLocalMap, billModel.E_TAXLOCALAMT,
					key, newValue);
		}
		if (isAmtLocal) {
			amtLocalToleranceParams = buildFormToleranceCompareParam(model, index, amountLocalMap, billModel.E_LOCALAMT, key,
					newValue);
		}
		if (isPriceTaxLocal) {
			priceTaxLocalToleranceParams = buildFormToleranceCompareParam(model, index, amountLocalMap,
					billModel.E_PRICETAXTOTALLOC, key, newValue);
		}

		List<Map<String, Object>> taxLocalToleranceResult = new ArrayList<>(16),
				amtLocalToleranceResult = new ArrayList<>(16), priceTaxLocalToleranceResult = new ArrayList<>(16);
		ToleranceMatchService service = new ToleranceMatchService();

		// When a flag is set the parameter list holds exactly one map, the one for this row.
		if (taxLocalToleranceParams.size() > 0 && isTaxLocal) {
			taxLocalToleranceResult = service.matchAndCompareComm(this.toleranceScheme, billModel.E_TAXLOCALAMT,
					billModel.E_TAXLOCALAMT, taxLocalToleranceParams);
		}
		if (amtLocalToleranceParams.size() > 0 && isAmtLocal) {
			amtLocalToleranceResult = service.matchAndCompareComm(this.toleranceScheme, billModel.E_LOCALAMT,
					billModel.E_LOCALAMT, amtLocalToleranceParams);
		}
		if (priceTaxLocalToleranceParams.size() > 0 && isPriceTaxLocal) {
			priceTaxLocalToleranceResult = service.matchAndCompareComm(this.toleranceScheme, billModel.E_PRICETAXTOTALLOC,
					billModel.E_PRICETAXTOTALLOC, priceTaxLocalToleranceParams);
		}
		// Results carry the entry sequence stored under pk by buildParam; a set keeps one entry
		// when several fields exceed on the same row.
		Set<Integer> overSeqSet = new HashSet<>(2);// 超出的行号

		for (Map<String, Object> map : taxLocalToleranceResult) {
			overSeqSet.add((Integer) map.get("pk"));
		}
		for (Map<String, Object> map : amtLocalToleranceResult) {
			overSeqSet.add((Integer) map.get("pk"));
		}
		for (Map<String, Object> map : priceTaxLocalToleranceResult) {
			overSeqSet.add((Integer) map.get("pk"));
		}

		return !ObjectUtils.isEmpty(overSeqSet);
	}

	/**
	 * Import path: no value is being edited, so the local amounts already stored on the row are
	 * compared against the recomputed ones.
	 */
	public boolean getImportToleranceServiceResult(int index, IDataModel model) {
		getToleranceScheme();
		if (ObjectUtils.isEmpty(this.toleranceScheme)) {
			return false;
		}
		if (isToToleranceValidator()) {// 没有启用的容差类型
			return false;
		}

		materialIdToMaterialgroup = buildMaterialGroupMap(model, index);

		Map<String, BigDecimal> amountLocalMap = buildOldAmountLocalMap(model, index);
		List<Map<String, Object>> taxLocalToleranceParams = new ArrayList<>(8), amtLocalToleranceParams = new ArrayList<>(
				8), priceTaxLocalToleranceParams = new ArrayList<>(8);
		if (isTaxLocal) {
			taxLocalToleranceParams = buildImportToleranceCompareParam(model, index, amountLocalMap, billModel.E_TAXLOCALAMT);
		}

		if (isAmtLocal) {
			amtLocalToleranceParams = buildImportToleranceCompareParam(model, index, amountLocalMap, billModel.E_LOCALAMT);
		}
		if (isPriceTaxLocal) {
			priceTaxLocalToleranceParams = buildImportToleranceCompareParam(model, index, amountLocalMap,
					billModel.E_PRICETAXTOTALLOC);
		}

		List<Map<String, Object>> taxLocalToleranceResult = new ArrayList<>(16),
				amtLocalToleranceResult = new ArrayList<>(16), priceTaxLocalToleranceResult = new ArrayList<>(16);
		ToleranceMatchService service = new ToleranceMatchService();

		if (taxLocalToleranceParams.size() > 0 && isTaxLocal) {
			taxLocalToleranceResult = service.matchAndCompareComm(this.toleranceScheme, billModel.E_TAXLOCALAMT,
					billModel.E_TAXLOCALAMT, taxLocalToleranceParams);
		}
		if (amtLocalToleranceParams.size() > 0 && isAmtLocal) {
			amtLocalToleranceResult = service.matchAndCompareComm(this.toleranceScheme, billModel.E_LOCALAMT,
					billModel.E_LOCALAMT, amtLocalToleranceParams);
		}
		if (priceTaxLocalToleranceParams.size() > 0 && isPriceTaxLocal) {
			priceTaxLocalToleranceResult = service.matchAndCompareComm(this.toleranceScheme, billModel.E_PRICETAXTOTALLOC,
					billModel.E_PRICETAXTOTALLOC, priceTaxLocalToleranceParams);
		}
		Set<Integer> overSeqSet = new HashSet<>(2);// 超出的行号

		for (Map<String, Object> map : taxLocalToleranceResult) {
			overSeqSet.add((Integer) map.get("pk"));
		}
		for (Map<String, Object> map : amtLocalToleranceResult) {
			overSeqSet.add((Integer) map.get("pk"));
		}
		for (Map<String, Object> map : priceTaxLocalToleranceResult) {
			overSeqSet.add((Integer) map.get("pk"));
		}

		return !ObjectUtils.isEmpty(overSeqSet);
	}

	/**
	 * Returns local tax, amount and price-tax total keyed taxlocal, amtlocal and
	 * pricetaxtotallocal, computed from the row's original-currency values at the base currency's
	 * amount precision.
	 */
	private Map<String, BigDecimal> buildOldAmountLocalMap(IDataModel model, int index) {
		boolean includeTax = (boolean) model.getValue(billModel.HEAD_ISINCLUDETAX);
		BigDecimal exchangeRate = (BigDecimal) model.getValue(billModel.HEAD_EXCHANGERATE);
		String quotation = (String) model.getValue(billModel.HEAD_QUOTATION);
		DynamicObject baseCurrency = (DynamicObject) model.getValue(billModel.HEAD_BASECURRENCY);
		BigDecimal adjustamount = (BigDecimal) model.getValue(billModel.E_ADJUSTAMOUNT, index);

		// Quotation 1 divides by the rate; with a zero rate it falls back to the multiply branch,
		// which yields zero instead of throwing on division by zero.
		if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
			quotation = "0";
		}
		// Two decimals are used when the header has no base currency.
		int localPrecision = 2;
		if (!ObjectUtils.isEmpty(baseCurrency)) {
			localPrecision = baseCurrency.getInt("amtprecision");
		}
		BigDecimal tax = (BigDecimal) model.getValue(billModel.E_TAX, index);// 原币
		BigDecimal amount = (BigDecimal) model.getValue(billModel.E_AMOUNT, index);
		BigDecimal priceTaxTotal = (BigDecimal) model.getValue(billModel.E_PRICETAXTOTAL, index);
		BigDecimal priceTaxTotalLocal, taxLocal, amountLocal;
		Map<String, BigDecimal> amountLocalMap = new HashMap<>(4);
		// Tax-inclusive: the total and tax are converted and amount is derived, e.g. rate 6.5,
		// quotation 0, total 113, tax 13, adjust 0 gives 734.50, 84.50 and 650.00.
		if (includeTax) {
			priceTaxTotalLocal = priceTaxTotal;
			taxLocal = tax;
			BigDecimal adjustAmtLocal;
			if ("1".equals(quotation)) {
				// Quotation 1 example: total 113 at rate 6.5 gives 17.3846…, rounded half up to
				// 17.38.
				priceTaxTotalLocal = priceTaxTotalLocal.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
				taxLocal = taxLocal.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
				adjustAmtLocal = adjustamount.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
			} else {
				priceTaxTotalLocal = priceTaxTotalLocal.multiply(exchangeRate).setScale(localPrecision,
						RoundingMode.HALF_UP);
				taxLocal = taxLocal.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
				adjustAmtLocal = adjustamount.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
			}
			// Deriving amount by subtraction keeps total equal to amount plus tax plus adjustment
			// after rounding, rather than rounding each conversion on its own.
			amountLocal = priceTaxTotalLocal.subtract(taxLocal).subtract(adjustAmtLocal).setScale(localPrecision,
					RoundingMode.HALF_UP);
		} else {
			// Tax-exclusive: amount and tax are converted and the total is built by adding the
			// adjustment back.
			amountLocal = amount;
			taxLocal = tax;
			BigDecimal adjustAmtLocal;
			if ("1".equals(quotation)) {
				taxLocal = taxLocal.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
				amountLocal = amountLocal.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
				adjustAmtLocal = adjustamount.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
			} else {
				taxLocal = taxLocal.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
				amountLocal = amountLocal.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
				adjustAmtLocal = adjustamount.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
			}
			priceTaxTotalLocal = amountLocal.add(taxLocal).add(adjustAmtLocal)
					.setScale(localPrecision, RoundingMode.HALF_UP);
		}
		amountLocalMap.put("taxlocal", taxLocal);
		amountLocalMap.put("amtlocal", amountLocal);
		amountLocalMap.put("pricetaxtotallocal", priceTaxTotalLocal);
		return amountLocalMap;
	}

	/**
	 * Builds the dimension map the tolerance service matches scheme entries against; the row
	 * sequence under pk is how exceeded rows are reported back.
	 */
	private Map<String, Object> buildParam(IDataModel model, int index) {
		Object materialValue = model.getValue(billModel.E_MATERIAL, index);
		// Each header reference becomes null when unset, so matching sees an empty dimension
		// instead of failing.
		Long orgId = model.getValue(billModel.HEAD_ORG) == null ? null
				: Long.valueOf(((DynamicObject) model.getValue(billModel.HEAD_ORG)).getLong("id"));

		String asstactType = model.getValue(billModel.HEAD_ASSTACTTYPE) == null ? null
				: (String) model.getValue(billModel.HEAD_ASSTACTTYPE);
		Long asstactId = model.getValue(billModel.HEAD_ASSTACT) == null ? null
				: Long.valueOf(((DynamicObject) model.getValue(billModel.HEAD_ASSTACT)).getLong("id"));
		Long currencyId = model.getValue(billModel.HEAD_CURRENCY) == null ? null
				: Long.valueOf(((DynamicObject) model.getValue(billModel.HEAD_CURRENCY)).getLong("id"));
		// Precision here comes from the header currency, while buildOldAmountLocalMap rounds with
		// the base currency's precision.
		Integer amtPrecision = model.getValue(billModel.HEAD_CURRENCY) == null ? null
				: Integer.valueOf(((DynamicObject) model.getValue(billModel.HEAD_CURRENCY)).getInt("amtprecision"));
		Integer entrySeq = (Integer) model.getValue(billModel.E_SEQ, index);

		Map<String, Object> paramMap = new HashMap<>(16);
		// Stays 0 when the row has no material; 0 is never cached, so the group lookup below then
		// yields null.
		long materialId = 0;
		if (materialValue != null) {
			DynamicObject material = (DynamicObject) materialValue;
			materialId = material.getLong("id");

		}
		// Both partner keys are always present; only the one named by the partner type holds the
		// id and the other is null.
		if (asstactType != null) {// 往来类型
			if ("bd_supplier".equals(asstactType)) {
				paramMap.put("bd_supplier", asstactId);
				paramMap.put("bd_customer", null);
			} else {
				paramMap.put("bd_customer", asstactId);
				paramMap.put("bd_supplier", null);
			}
		} else {
			paramMap.put("bd_customer", null);
			paramMap.put("bd_supplier", null);
		}
		// 币种 单据头
		paramMap.put("bd_currency", currencyId);
		// 物料
		paramMap.put("bd_material", materialId);
		// 物料分组
		paramMap.put("bd_materialgroup", materialIdToMaterialgroup.get(materialId));
		// 财务组织 单据头
		paramMap.put("bos_org", orgId);
		// 金额精度 根据币种获取
		paramMap.put("precision", amtPrecision);
		// 行号
		paramMap.put("pk", entrySeq);
		return paramMap;
	}

	/**
	 * The control value comes from FxLocalCalculator applied to the edited row; the contrast value
	 * is the expected local amount for the same field.
	 */
	private List<Map<String, Object>> buildFormToleranceCompareParam(IDataModel model, int index,
			Map<String, BigDecimal> amountLocalMap, String compareKey, String key, BigDecimal newValue) {
		FxLocalCalculator fxLocalCalculator = buildNewAmountLocalCalcutor(model, key, index, newValue);
		fxLocalCalculator.calculate();
		Map<String, Object> paramMap = buildParam(model, index);
		List<Map<String, Object>> compareParams = new ArrayList<>(8);
		BigDecimal controlValue, contrastValue;
		// Any compareKey other than tax local or amount local falls to the price-tax-total branch.
		if (billModel.E_TAXLOCALAMT.equals(compareKey)) {
			controlValue = fxLocalCalculator.getTaxLocal();
			contrastValue = amountLocalMap.get("taxlocal");
		} else if (billModel.E_LOCALAMT.equals(compareKey)) {
			controlValue = fxLocalCalculator.getAmountLocal();
			contrastValue = amountLocalMap.get("amtlocal");
		} else {
			controlValue = fxLocalCalculator.getPriceTaxTotalLocal();
			contrastValue = amountLocalMap.get("pricetaxtotallocal");
		}

		paramMap.put("controlvalue", controlValue);
		paramMap.put("contrastvalue", contrastValue);
		compareParams.add(paramMap);
		return compareParams;
	}

	/**
	 * Same pairing as the form path, but the control value is the local amount already stored on
	 * the row.
	 */
	private List<Map<String, Object>> buildImportToleranceCompareParam(IDataModel model, int index,
			Map<String, BigDecimal> amountLocalMap, String compareKey) {
		BigDecimal oldTaxLocal = (BigDecimal) model.getValue(billModel.E_TAXLOCALAMT, index);
		BigDecimal oldAmountLocal = (BigDecimal) model.getValue(billModel.E_LOCALAMT, index);
		BigDecimal oldPriceTaxLocal = (BigDecimal) model.getValue(billModel.E_PRICETAXTOTALLOC, index);
		List<Map<String, Object>> compareParams = new ArrayList<>(8);
		Map<String, Object> paramMap = buildParam(model, index);
		BigDecimal controlValue, contrastValue;
		if (billModel.E_TAXLOCALAMT.equals(compareKey)) {
			controlValue = oldTaxLocal;
			contrastValue = amountLocalMap.get("taxlocal");
		} else if (billModel.E_LOCALAMT.equals(compareKey)) {
			controlValue = oldAmountLocal;
			contrastValue = amountLocalMap.get("amtlocal");
		} else {
			controlValue = oldPriceTaxLocal;
			contrastValue = amountLocalMap.get("pricetaxtotallocal");
		}

		paramMap.put("controlvalue", controlValue);
		paramMap.put("contrastvalue", contrastValue);
		compareParams.add(paramMap);
		return compareParams;
	}

	/**
	 * Only an edited tax-local or amount-local key replaces the stored value with newValue;
	 * price-tax-total local and adjustment local always come from the row.
	 */
	private FxLocalCalculator buildNewAmountLocalCalcutor(IDataModel model, String key, int index,
			BigDecimal newValue) {
		boolean isFX = (boolean) model.getValue(billModel.HEAD_ISFX);
		boolean isFXLocal = (boolean) model.getValue(billModel.HEAD_ISFXLOCAL);
		boolean isFXPriceTaxTotal = (boolean) model.getValue(billModel.HEAD_ISFXPRICETAXTOTAL);
		boolean inputTax = billModel.E_TAXLOCALAMT.equals(key), inputAmount = billModel.E_LOCALAMT.equals(key);
		BigDecimal oldTaxLocal = (BigDecimal) model.getValue(billModel.E_TAXLOCALAMT, index);
		BigDecimal oldAmountLocal = (BigDecimal) model.getValue(billModel.E_LOCALAMT, index);
		BigDecimal entryTaxLocal = inputTax ? newValue : oldTaxLocal;
		BigDecimal entryAmountLocal = inputAmount ? newValue : oldAmountLocal;
		BigDecimal entryPriceTaxLocal = (BigDecimal) model.getValue(billModel.E_PRICETAXTOTALLOC, index);
		BigDecimal entryAdjustlocalamt = (BigDecimal) model.getValue(billModel.E_ADJUSTLOCALAMT, index);
		return new FxLocalCalculator(entryTaxLocal, entryAmountLocal, entryPriceTaxLocal, entryAdjustlocalamt, isFX,
				isFXPriceTaxTotal, isFXLocal, inputTax, inputAmount);
	}

	/**
	 * Picks one of four price calculators: tax-inclusive or not, then total-driven when
	 * isPriceTotal is set and the row is not a present line, otherwise unit-price-driven.
	 */
	private AbstractPriceCalculator buildAmountCalcutor(IDataModel model, DynamicObject currency, boolean includeTax,
			boolean isPriceTotal, int index, String key, BigDecimal newValue) {
		boolean isPresent = (boolean) model.getValue(billModel.E_ISPRESENT, index);
		// 数量
		BigDecimal qty = (BigDecimal) model.getValue(billModel.E_QUANTITY, index);
		// 税率
		BigDecimal taxRate = (BigDecimal) model.getValue(billModel.E_TAXRATE, index);
		// 折扣方式
		String discountMode = (String) model.getValue(billModel.E_DISCOUNTMODE, index);
		// 折扣率
		BigDecimal discountRate = (BigDecimal) model.getValue(billModel.E_DISCOUNTRATE, index);
		// 折扣额
		BigDecimal discountAmt = (BigDecimal) model.getValue(billModel.E_DISCOUNTAMOUNT, index);
		// Reads the first entry row to test whether the adjustment field exists, so at least one
		// entry row must be present; without the field the adjustment stays zero.
		DynamicObject entry = model.getEntryEntity(billModel.ENTRY).get(0);
		boolean existProperty = EntityMetadataUtils.isExistProperty(entry, billModel.E_ADJUSTAMOUNT);
		BigDecimal adjustamount = BigDecimal.ZERO;// 调差金额
		if (existProperty) {
			adjustamount = (BigDecimal) model.getValue(billModel.E_ADJUSTAMOUNT, index);
		}
		// Two decimals when no currency is passed.
		int precision = 2;
		if (currency != null) {
			precision = currency.getInt("amtprecision");
		}
		AbstractPriceCalculator calculator;
		if (includeTax) {
			// 含税金额计算
			if (isPriceTotal && !isPresent) {
				BigDecimal priceTaxTotal = (BigDecimal) model.getValue(billModel.E_PRICETAXTOTAL, index);
				calculator = new PriceTaxTotalCalculator(qty, priceTaxTotal, taxRate, discountMode, discountRate,
						precision, adjustamount, discountAmt);
			} else {
				BigDecimal taxUnitPrice = (BigDecimal) model.getValue(billModel.E_TAXUNITPRICE, index);
				calculator = new TaxUnitPriceCalculator(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision,
						adjustamount, discountAmt);
			}
		} else {
			// 不含税金额计算
			if (isPriceTotal && !isPresent) {
				// Only the non-tax total path substitutes newValue, and only when the edited key
				// is the amount field.
				BigDecimal amount = billModel.E_AMOUNT.equals(key) ? newValue : (BigDecimal) model.getValue(billModel.E_AMOUNT, index);
				calculator = new PriceTotalCalculator(qty, amount, taxRate, discountMode, discountRate, precision,
						adjustamount, discountAmt);
			} else {
				BigDecimal unitPrice = (BigDecimal) model.getValue(billModel.E_UNITPRICE, index);
				calculator = new UnitPriceCalculator(qty, unitPrice, taxRate, discountMode, discountRate, precision,
						adjustamount, discountAmt);
			}
		}
		return calculator;
	}

	/**
	 * Cache of material id to group ids kept for the life of the handler, so each material is
	 * queried at most once while it stays cached.
	 */
	private Map<Long, List<Long>> materialIdToMaterialgroup = new HashMap<>(16);

	private Map<Long, List<Long>> buildMaterialGroupMap(IDataModel model, int index) {

		Object value = model.getValue(billModel.E_MATERIAL, index);
		if (value != null) {
			DynamicObject material = (DynamicObject) value;
			long materialId = material.getLong("id");
			// Material id 0 and already cached ids skip the query.
			if (!materialIdToMaterialgroup.containsKey(materialId) && materialId != 0) {

				// queryOne returns a single detail row, so one group is recorded per lookup even
				// if the material belongs to several groups.
				DynamicObject materialGroup = QueryServiceHelper.queryOne("bd_materialgroupdetail",
						"material,group", new QFilter[] { new QFilter("material", "=", materialId) });

				// A material with no group detail is not cached, so it is queried again on the
				// next check.
				if (!ObjectUtils.isEmpty(materialGroup)) {
					Long queryMaterialId = materialGroup.getLong("material");
					List<Long> materialGroupIds = materialIdToMaterialgroup.get(queryMaterialId);
					if (materialGroupIds == null) {
						materialGroupIds = new ArrayList<>(16);
						materialGroupIds.add(materialGroup.getLong("group"));
						materialIdToMaterialgroup.put(queryMaterialId, materialGroupIds);
					} else {
						materialGroupIds.add(materialGroup.getLong("group"));
					}
				}
			}
		}

		return materialIdToMaterialgroup;
	}

	/**
	 * Returns true when none of the three local fields has an enabled tolerance type, which lets
	 * callers skip the comparison entirely.
	 */
	private boolean isToToleranceValidator() {
		isTaxLocal = isToToleranceTypeValidator(billModel.E_TAXLOCALAMT, billModel.E_TAXLOCALAMT);
		isAmtLocal = isToToleranceTypeValidator(billModel.E_LOCALAMT, billModel.E_LOCALAMT);
		isPriceTaxLocal = isToToleranceTypeValidator(billModel.E_PRICETAXTOTALLOC, billModel.E_PRICETAXTOTALLOC);
		return !isTaxLocal && !isAmtLocal && !isPriceTaxLocal;
	}

	/**
	 * Uses the first scheme entry whose tolerance type matches both the control and contrast
	 * field; its enable flag decides the result, and no match means disabled.
	 */
	private boolean isToToleranceTypeValidator(String controlitem, String contrastitem) {
		DynamicObjectCollection entryColl = toleranceScheme.getDynamicObjectCollection("entry");
		boolean enable = false;
		for (DynamicObject entry : entryColl) {
			DynamicObject toleranceType = entry.getDynamicObject("e_tolerancetypeid");
			String queryControlitem = toleranceType.getString("controlitem");
			String queryContrastitem = toleranceType.getString("contrastitem");

			if (contrastitem.equals(queryContrastitem) && controlitem.equals(queryControlitem)) {
				enable = toleranceType.getBoolean("enable");
				break;
			}
		}
		return enable;
	}

}
