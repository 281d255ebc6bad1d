/*
 * Recomputes and reconciles the expense allocation rows ("allocationentry") of a bill so that
 * their amounts, local amounts and percentages add up to the bill header. Rows are first filled
 * from their percentage and rounded to the header or base currency precision. The rounding
 * residue, which getPropertyDifference gives as the header target minus the current row sum, is
 * then put into the last row, or walked backwards to the nearest row that can take it without its
 * sign disagreeing with the header. The isNeedRecalculate checks tell callers whether that pass is
 * needed. The static maps are filled once in the static block and only read afterwards.
 */
package kd.fi.arapcommon.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class AllocationUtils {

	/**
	 * Bill entity name to the key of that bill's detail entry; read by getBillDetailPropertyName.
	 */
	private static Map<String, String> billDetailEntryProperties = new HashMap<String, String>(16);

	/**
	 * Logical keys (entry, percent, amount, localAmt) to the field names of the whole-bill
	 * allocation entry; the next map holds the same keys for the per-detail allocation entry.
	 */
	private static Map<String, String> expenseAllocProperties = new HashMap<String, String>(8);

	private static Map<String, String> expenseAllocDetailProperties = new HashMap<String, String>(8);

	/**
	 * Decimal places kept when a percentage is divided by 100 and when a corrected percentage is
	 * stored.
	 */
	public static final int PERCENT_SCALE = 10;

	static {

		expenseAllocProperties.put("entry", "allocationentry");
		expenseAllocProperties.put("percent", "a_allocationper");
		expenseAllocProperties.put("amount", "a_allocationamt");
		expenseAllocProperties.put("localAmt", "a_localamt");

		expenseAllocDetailProperties.put("entry", "detailallocentry");
		expenseAllocDetailProperties.put("percent", "a_detailallocationper");
		expenseAllocDetailProperties.put("amount", "a_detailallocationamt");
		expenseAllocDetailProperties.put("localAmt", "a_detaillocalamt");

		billDetailEntryProperties.put("ap_finapbill", "detailentry");
		billDetailEntryProperties.put("ap_busbill", "entry");

	}

	/**
	 * 
	 * @param wholeAlloc true-整单费用分摊 false-明细费用分摊
	 */
	public static Map<String, String> getAllocProperties(boolean wholeAlloc) {
		// Returns the shared static map itself, so a caller that changes it changes it for every
		// later caller.
		if (wholeAlloc) {
			return expenseAllocProperties;
		}

		return expenseAllocDetailProperties;

	}

	public static String getBillDetailPropertyName(String billName) {

		String propertyName = billDetailEntryProperties.get(billName);

		// Any bill name without a mapping falls back to the generic detail entry key.
		if (EmptyUtils.isEmpty(propertyName)) {
			return "entry";
		}

		return propertyName;
	}

	/**
	 * 计算分摊会带来金额差异，需要修正
	 * 
	 * 判断分摊金额合计与单据金额是否不一致
	 */
	public static boolean isNeedRecalculate(BigDecimal billAmt, DynamicObject billEntity) {

		// Bills without expense allocation never need a recalculation.
		boolean expenseAlloc = billEntity.getBoolean("isexpensealloc");

		if (!expenseAlloc) {
			return false;
		}

		DynamicObjectCollection allocEntries = billEntity.getDynamicObjectCollection("allocationentry");

		// The sum is rounded to the bill amount's scale before comparing, and compareTo ignores
		// scale. For example, a sum of 100.004 against 100.00 becomes 100.00 and counts as equal.
		BigDecimal totalAllocAmt = allocEntries.stream().map(entry -> entry.getBigDecimal("a_allocationamt")).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(billAmt.scale(), RoundingMode.HALF_UP);

		if (totalAllocAmt.compareTo(billAmt) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * 计算分摊会带来金额差异，需要修正
	 * 
	 * 判断本位币分摊金额合计与单据本位币金额是否不一致
	 */
	public static boolean isNeedRecalculateLocAmt(BigDecimal billAmt, DynamicObject billEntity) {

		boolean expenseAlloc = billEntity.getBoolean("isexpensealloc");

		if (!expenseAlloc) {
			return false;
		}

		DynamicObjectCollection allocEntries = billEntity.getDynamicObjectCollection("allocationentry");

		BigDecimal totalAllocAmt = allocEntries.stream().map(entry -> entry.getBigDecimal("a_localamt")).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(billAmt.scale(), RoundingMode.HALF_UP);

		if (totalAllocAmt.compareTo(billAmt) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Fills every allocation row from its percentage and the exchange rate, then gives the whole
	 * residue to the last row. Example: 100.00 split over three rows of 33.3333333333 percent
	 * gives 33.33 each (99.99), so the last row becomes 33.34. Needs at least one allocation row.
	 */
	public static void executeCalculation(BigDecimal billAmt, DynamicObject targetBill) {
		BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
		DynamicObjectCollection allocEntries = targetBill.getDynamicObjectCollection("allocationentry");

		int headCurrencyPrecision = getHeadCurrencyPercision(targetBill);

		int baseCurrencyPrecision = getBaseCurrencyPrecision(targetBill);

		for (int i = 0; i < allocEntries.size(); i++) {
			DynamicObject allocRow = allocEntries.get(i);
			BigDecimal allocRowPer = allocRow.getBigDecimal("a_allocationper");

			// 使用类定义的统一精度计算百分比
			BigDecimal allocRowAmt = billAmt.multiply(allocRowPer.divide(BigDecimal.valueOf(100), PERCENT_SCALE, RoundingMode.HALF_UP)).setScale(headCurrencyPrecision, RoundingMode.HALF_UP);
			// Local amount comes from the already rounded row amount times the rate, not from a
			// header local amount.
			BigDecimal allocRowLocalAmt = allocRowAmt.multiply(exchangeRate).setScale(baseCurrencyPrecision, RoundingMode.HALF_UP);

			allocRow.set("a_allocationamt", allocRowAmt);
			allocRow.set("a_localamt", allocRowLocalAmt);
		}

		// The local target is left unrounded; only the corrected last row is rounded to base
		// precision.
		BigDecimal headLocalAmt = billAmt.multiply(exchangeRate);

		DynamicObject lastRow = allocEntries.get(allocEntries.size() - 1);
		BigDecimal allocAmt = lastRow.getBigDecimal("a_allocationamt");
		BigDecimal localAmt = lastRow.getBigDecimal("a_localamt");

		// Both differences are taken from the rows just written and before the last row changes,
		// so each holds the full residue.
		BigDecimal allocAmtDifference = getPropertyDifference(targetBill, billAmt, "allocationentry", "a_allocationamt");
		BigDecimal localAmtDifference = getPropertyDifference(targetBill, headLocalAmt, "allocationentry", "a_localamt");

		lastRow.set("a_allocationamt", allocAmt.add(allocAmtDifference).setScale(headCurrencyPrecision, RoundingMode.HALF_UP));
		lastRow.set("a_localamt", localAmt.add(localAmtDifference).setScale(baseCurrencyPrecision, RoundingMode.HALF_UP));

	}

	/**
	 * 
	 * 按原币和本位币金额重算分摊金额，差额从最后一行起修正到首个与单据金额同号的分录
	 */
	public static void executeCalculation(BigDecimal billAmt, BigDecimal billAmtLoc, DynamicObject targetBill) {

		DynamicObjectCollection allocEntries = targetBill.getDynamicObjectCollection("allocationentry");

		int headCurrencyPrecision = getHeadCurrencyPercision(targetBill);

		int baseCurrencyPrecision = getBaseCurrencyPrecision(targetBill);

		for (DynamicObject allocRow : allocEntries) {
			BigDecimal allocRowPer = allocRow.getBigDecimal("a_allocationper");

			// 使用类定义的统一精度计算百分比
			BigDecimal allocRowAmt = billAmt.multiply(allocRowPer.divide(BigDecimal.valueOf(100), PERCENT_SCALE, RoundingMode.HALF_UP)).setScale(headCurrencyPrecision, RoundingMode.HALF_UP);
			// The local amount is taken from the local bill total and the same percentage,
			// independently of the row's original-currency amount.
			BigDecimal allocRowLocalAmt = billAmtLoc.multiply(allocRowPer.divide(BigDecimal.valueOf(100), PERCENT_SCALE, RoundingMode.HALF_UP)).setScale(baseCurrencyPrecision, RoundingMode.HALF_UP);

			allocRow.set("a_allocationamt", allocRowAmt);
			allocRow.set("a_localamt", allocRowLocalAmt);
		}

		// Walks back from the last row. Example: a bill of 10.00 with rows 10.02 and -0.01 has a
		// difference of -0.01. The last row would become -0.02, which has the wrong sign, so it is
		// set to zero. The difference is then -0.02, and the first row becomes 10.00.
		for (int i = allocEntries.size() - 1; i >= 0; i--) {
			DynamicObject lastRow = allocEntries.get(i);
			BigDecimal allocAmt = lastRow.getBigDecimal("a_allocationamt");
			// The difference is recomputed on each pass because zeroing a row changes the row sum.
			BigDecimal allocAmtDifference = getPropertyDifference(targetBill, billAmt, "allocationentry", "a_allocationamt");
			BigDecimal afterAllocAmt = allocAmt.add(allocAmtDifference);

			if (afterAllocAmt.multiply(billAmt).signum() > 0) {
				lastRow.set("a_allocationamt", afterAllocAmt.setScale(headCurrencyPrecision, RoundingMode.HALF_UP));
				break;
			} else {
				lastRow.set("a_allocationamt", BigDecimal.ZERO);
			}
		}

		// Same backward walk for local amounts against billAmtLoc.
		for (int i = allocEntries.size() - 1; i >= 0; i--) {
			DynamicObject tempLastRow = allocEntries.get(i);
			BigDecimal localAmt = tempLastRow.getBigDecimal("a_localamt");
			BigDecimal localAmtDifference = getPropertyDifference(targetBill, billAmtLoc, "allocationentry", "a_localamt");
			BigDecimal afterAllocLocAmt = localAmt.add(localAmtDifference);

			if (afterAllocLocAmt.multiply(billAmtLoc).signum() > 0) {
				tempLastRow.set("a_localamt", afterAllocLocAmt.setScale(baseCurrencyPrecision, RoundingMode.HALF_UP));
				break;
			} else {
				tempLastRow.set("a_localamt", BigDecimal.ZERO);
			}
		}

	}

	/**
	 * Returns target minus the sum of propertyName over the named entry, or ZERO when they compare
	 * equal. An empty entry sums to ZERO, so the whole target is returned.
	 */
	public static BigDecimal getPropertyDifference(DynamicObject billEntity, BigDecimal target, String entryName, String propertyName) {
		DynamicObjectCollection allocEntries = billEntity.getDynamicObjectCollection(entryName);
		BigDecimal totalAmt = allocEntries.stream().map(entry -> entry.getBigDecimal(propertyName)).reduce(BigDecimal.ZERO, BigDecimal::add);
		if (totalAmt.compareTo(target) == 0) {
			return BigDecimal.ZERO;
		}

		return target.subtract(totalAmt);

	}

	public static BigDecimal getEntryTotalAllocPer(DynamicObject billEntity) {

		// Sum of all row percentages; ZERO when there are no rows.
		return billEntity.getDynamicObjectCollection("allocationentry").stream().map(entry -> entry.getBigDecimal("a_allocationper")).reduce(BigDecimal.ZERO, BigDecimal::add);

	}

	public static boolean isAllocationByPercent(String billName, DynamicObject billEntity) {

		// Only ap_finapbill has a choice; every other bill is treated as allocated by percent.
		if (!"ap_finapbill".equals(billName)) {
			return true;
		}

		boolean allocaByPer = billEntity.getBoolean("allocatebyper");

		return allocaByPer;

	}

	/**
	 * Uses the base currency's amount precision, or the scale of the header "amount" when no base
	 * currency is set.
	 */
	public static int getBaseCurrencyPrecision(DynamicObject billEntity) {
		DynamicObject baseCurrency = billEntity.getDynamicObject("basecurrency");
		if (baseCurrency == null) {
			BigDecimal headAmt = billEntity.getBigDecimal("amount");
			return headAmt.scale();
		}

		return baseCurrency.getInt("amtprecision");
	}

	public static int getHeadCurrencyPercision(DynamicObject billEntity) {
		DynamicObject headCurrency = billEntity.getDynamicObject("currency");

		// Without a header currency, falls back to base currency precision (and from there to the
		// header amount's scale).
		if (headCurrency == null) {
			return getBaseCurrencyPrecision(billEntity);
		}

		return headCurrency.getInt("amtprecision");
	}

	/**
	 * Applies residue correction to each bill that uses expense allocation. By-percent bills get
	 * the amount residue in the last row, and by-amount bills get the percentage residue toward
	 * 100. Local amounts are then walked backwards against the header local total.
	 */
	public static void calculateAndSetAllocDifference(DynamicObject[] entities) {
		// The entity type is read from the first bill only and applies to the whole array, so the
		// array must not be empty and should hold one bill type.
		String entityName = entities[0].getDataEntityType().getName();
		String headLocalAmtName = null;
		for (DynamicObject bill : entities) {
			boolean expenseAlloc = bill.getBoolean("isexpensealloc");
			if (!expenseAlloc) {
				continue;
			}
			boolean allocByPer = bill.getBoolean("allocatebyper");

			// Stays false for bills other than ap_finapbill, so their header amount is always
			// "amount" and their local total "localamt".
			boolean isInTax = false;

			if ("ap_finapbill".equals(entityName)) {
				isInTax = bill.getBoolean("isintax");
				headLocalAmtName = isInTax ? "pricetaxtotalbase" : "amountbase";

			} else {
				headLocalAmtName = "localamt";
			}

			DynamicObjectCollection allocEntries = bill.getDynamicObjectCollection("allocationentry");
			// Each allocating bill needs at least one allocation row.
			DynamicObject lastRow = allocEntries.get(allocEntries.size() - 1);

			BigDecimal headAmt = isInTax ? bill.getBigDecimal("pricetaxtotal") : bill.getBigDecimal("amount");
			int headCurrencyPrecision = getHeadCurrencyPercision(bill);
			int baseCurrencyPrecision = getBaseCurrencyPrecision(bill);
			if (allocByPer) {
				BigDecimal allocAmt = lastRow.getBigDecimal("a_allocationamt");
				BigDecimal allocAmtDifference = getPropertyDifference(bill, headAmt, "allocationentry", "a_allocationamt");

				lastRow.set("a_allocationamt", allocAmt.add(allocAmtDifference).setScale(headCurrencyPrecision, RoundingMode.HALF_UP));
			} else {
				BigDecimal allocPer = lastRow.getBigDecimal("a_allocationper");
				BigDecimal allocPerDifference = getPropertyDifference(bill, BigDecimal.valueOf(100), "allocationentry", "a_allocationper");

				// The corrected percentage is kept at PERCENT_SCALE, not currency precision.
				lastRow.set("a_allocationper", allocPer.add(allocPerDifference).setScale(PERCENT_SCALE, RoundingMode.HALF_UP));

			}

			for (int i = allocEntries.size() - 1; i >= 0; i--) {
				DynamicObject tempLastRow = allocEntries.get(i);
				BigDecimal localAmt = tempLastRow.getBigDecimal("a_localamt");
				// The header local total does not change inside the loop; it is read again on each
				// pass.
				BigDecimal headLocalAmt = bill.getBigDecimal(headLocalAmtName);

				BigDecimal localAmtDifference = getPropertyDifference(bill, headLocalAmt, "allocationentry", "a_localamt");
				BigDecimal afterAllocLocAmt = localAmt.add(localAmtDifference);

				// Stops at the first row, from the end, whose corrected value has the same sign as
				// the header local total; rows passed over are set to zero.
				if (afterAllocLocAmt.multiply(headLocalAmt).signum() > 0) {
					tempLastRow.set("a_localamt", afterAllocLocAmt.setScale(baseCurrencyPrecision, RoundingMode.HALF_UP));
					break;
				} else {
					tempLastRow.set("a_localamt", BigDecimal.ZERO);
				}
			}

		}

	}

	/**
	 * Same correction as the array version, but for the bill open in a data model; values are
	 * written through model.setValue with the row index.
	 */
	public static void calculateAndSetAllocDifference(IDataModel model) {
		DynamicObject bill = model.getDataEntity();
		String entityName = bill.getDataEntityType().getName();
		String headLocalAmtName = null;
		boolean expenseAlloc = (boolean) model.getValue("isexpensealloc");
		if (!expenseAlloc) {
			return;
		}
		boolean allocByPer = (boolean) model.getValue("allocatebyper");

		// Unlike the array version, isintax is read for every entity type, so it also chooses
		// between "pricetaxtotal" and "amount" for bills other than ap_finapbill.
		boolean isInTax = (boolean) model.getValue("isintax");

		if ("ap_finapbill".equals(entityName)) {
			headLocalAmtName = isInTax ? "pricetaxtotalbase" : "amountbase";

		} else {
			headLocalAmtName = "localamt";
		}

		DynamicObjectCollection allocEntries = model.getEntryEntity("allocationentry");
		DynamicObject lastRow = allocEntries.get(allocEntries.size() - 1);

		BigDecimal headAmt = isInTax ? (BigDecimal) model.getValue("pricetaxtotal") : (BigDecimal) model.getValue("amount");
		// Corrects only when the driving field already balances: percents summing exactly to 100,
		// or amounts summing to the header amount. Otherwise nothing is changed.
		if (allocByPer) {
			BigDecimal allocationper = BigDecimal.ZERO;
			for (DynamicObject allocEntry : allocEntries) {
				allocationper = allocationper.add(allocEntry.getBigDecimal("a_allocationper"));
			}
			if (allocationper.compareTo(BigDecimal.valueOf(100)) != 0)
				return;

		} else {
			BigDecimal allocationamt = BigDecimal.ZERO;
			for (DynamicObject allocEntry : allocEntries) {
				allocationamt = allocationamt.add(allocEntry.getBigDecimal("a_allocationamt"));
			}
			if (allocationamt.compareTo(headAmt) != 0)
				return;
		}
		int headCurrencyPrecision = getHeadCurrencyPercision(bill);
		int baseCurrencyPrecision = getBaseCurrencyPrecision(bill);
		if (allocByPer) {
			BigDecimal allocAmt = lastRow.getBigDecimal("a_allocationamt");
			BigDecimal allocAmtDifference = getPropertyDifference(bill, headAmt, "allocationentry", "a_allocationamt");
			// The last row's index is allocEntries.size() - 1, matching lastRow.
			model.setValue("a_allocationamt", allocAmt.add(allocAmtDifference).setScale(headCurrencyPrecision, RoundingMode.HALF_UP), allocEntries.size() - 1);
		} else {
			BigDecimal allocPer = lastRow.getBigDecimal("a_allocationper");
			BigDecimal allocPerDifference = getPropertyDifference(bill, BigDecimal.valueOf(100), "allocationentry", "a_allocationper");

			model.setValue("a_allocationper", allocPer.add(allocPerDifference).setScale(PERCENT_SCALE, RoundingMode.HALF_UP), allocEntries.size() - 1);

		}

		for (int i = allocEntries.size() - 1; i >= 0; i--) {
			DynamicObject tempLastRow = allocEntries.get(i);
			BigDecimal localAmt = tempLastRow.getBigDecimal("a_localamt");
			BigDecimal headLocalAmt = bill.getBigDecimal(headLocalAmtName);

			BigDecimal localAmtDifference = getPropertyDifference(bill, headLocalAmt, "allocationentry", "a_localamt");
			BigDecimal afterAllocLocAmt = localAmt.add(localAmtDifference);

			// A product of zero or below means the corrected value would be zero or have the wrong
			// sign, so the row is zeroed and the previous row is tried.
			if (afterAllocLocAmt.multiply(headLocalAmt).signum() > 0) {
				model.setValue("a_localamt", afterAllocLocAmt.setScale(baseCurrencyPrecision, RoundingMode.HALF_UP), i);
				break;
			} else {
				model.setValue("a_localamt", BigDecimal.ZERO, i);
			}
		}

	}

}
