/*
 * Join function for paid and received bills that turns each source row's amounts negative and
 * subtracts the matched settled amount from the balance. The left row is edited in place and
 * returned, so the result layout copies the left fields. With local amounts shown, the negated
 * local balance is first converted through the row's exchange rate and rounded to the base
 * currency's amount precision before the local settled amount is taken off.
 */
package kd.fi.arapcommon.report.acctagev2.transform.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收付款单逆算
 *
 */
public class PaidReverseJoinFunc extends JoinFunction {

	private boolean isShowLocalAmt;
	private RowMeta resultRowMeta;
	/**
	 * Field indexes are looked up once by name; the local-amount fields, currency, quotation and
	 * rate are indexed only when local amounts are shown, and join reads them only then.
	 */
	private Map<String, Integer> leftIdx;
	private Map<String, Integer> rightIdx;

	public PaidReverseJoinFunc(RowMeta left, RowMeta right, boolean isShowLocalAmt) {
		this.isShowLocalAmt = isShowLocalAmt;
		this.resultRowMeta = new RowMeta(left.getFields());
		this.leftIdx = new HashMap<>(2);
		this.leftIdx.put("pricetaxtotal", left.getFieldIndex("pricetaxtotal"));
		this.leftIdx.put("balance", left.getFieldIndex("balance"));
		if (isShowLocalAmt) {
			this.leftIdx.put("pricetaxtotalloc", left.getFieldIndex("pricetaxtotalloc"));
			this.leftIdx.put("balanceloc", left.getFieldIndex("balanceloc"));

			this.leftIdx.put("basecurrency", left.getFieldIndex("basecurrency"));
			this.leftIdx.put("quotation", left.getFieldIndex("quotation"));
			this.leftIdx.put("exchangerate", left.getFieldIndex("exchangerate"));
		}

		this.rightIdx = new HashMap<>(2);
		this.rightIdx.put("totalsettleamt", right.getFieldIndex("totalsettleamt"));
		if (isShowLocalAmt) {
			this.rightIdx.put("localtotalsettleamt", right.getFieldIndex("localtotalsettleamt"));
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return resultRowMeta;
	}

	@Override
	public RowX join(RowX row1, RowX row2) {
		BigDecimal balanceResult = null;

		// 余额negated
		BigDecimal balance = row1.getBigDecimal(leftIdx.get("balance")).negate();
		// row2 is null when the left join finds no reverse row, and then the balance is only
		// negated. Example: balance 100 with totalsettleamt 30 gives -100 - 30 = -130.
		if (row2 != null) {
			BigDecimal totalsettleamt = row2.getBigDecimal(rightIdx.get("totalsettleamt"));
			if (totalsettleamt == null) {
				balanceResult = balance;
			} else {
				balanceResult = balance.add(totalsettleamt.negate());
			}
		} else {
			balanceResult = balance;
		}
		// 回写余额, 应付/应收金额取反
		row1.set(leftIdx.get("balance"), balanceResult);
		row1.set(leftIdx.get("pricetaxtotal"), row1.getBigDecimal(leftIdx.get("pricetaxtotal")).negate());

		// 是否含本位币
		if (isShowLocalAmt) {
			// 本次余额negated
			BigDecimal balanceloc = row1.getBigDecimal(leftIdx.get("balanceloc")).negate();

			// 币别换算
			String quotation = row1.getString(leftIdx.get("quotation"));
			BigDecimal exchangeRate = row1.getBigDecimal(leftIdx.get("exchangerate"));
			Long baseCurrencyId = row1.getLong(leftIdx.get("basecurrency"));
			// The base currency is loaded from cache only for its amtprecision, which sets the
			// scale of the converted amount.
			DynamicObject baseCurrency = BusinessDataServiceHelper.loadSingleFromCache(baseCurrencyId, "bd_currency",
					"amtprecision");
			int amtPrecision = baseCurrency.getInt("amtprecision");

			// "1"为间接标价法，除以
			balanceloc = "1".equals(quotation) ? balanceloc.divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP)
					: balanceloc.multiply(exchangeRate).setScale(amtPrecision, RoundingMode.HALF_UP);

			// Example with precision 2 and balanceloc 100: rate 7 with quotation other than 1
			// gives -700.00, quotation 1 gives -100 / 7 = -14.29; a local settled amount of 50
			// then takes -700.00 to -750.00.
			BigDecimal balanceLocResult;
			if (row2 != null) {
				// 结算金额
				BigDecimal localtotalsettleamt = row2.getBigDecimal(rightIdx.get("localtotalsettleamt"));

				if (localtotalsettleamt == null) {
					balanceLocResult = balanceloc;
				} else {
					balanceLocResult = balanceloc.add(localtotalsettleamt.negate());
				}
			} else {
				balanceLocResult = balanceloc;
			}
			row1.set(leftIdx.get("balanceloc"), balanceLocResult);
			row1.set(leftIdx.get("pricetaxtotalloc"),
					row1.getBigDecimal(leftIdx.get("pricetaxtotalloc")).negate());
		}

		return row1;
	}
}
