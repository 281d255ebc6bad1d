/*
 * Join function for payment and receipt bills that negates each source row's total and balance and
 * subtracts the matched settled amount from the balance, editing the left row in place and
 * returning it. Local amounts, when shown, follow the same rule on the local fields, with no
 * currency conversion.
 */
package kd.fi.arapcommon.report.acctagev2.transform.func;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

/**
 * 付款单、收款单逆算
 *
 */
public class PayReverseJoinFunc extends JoinFunction {

	private boolean isShowLocalAmt;
	private RowMeta resultRowMeta;
	/**
	 * Local-amount indexes exist only when local amounts are shown, matching the only branch of
	 * join that reads them.
	 */
	private Map<String, Integer> leftIdx;
	private Map<String, Integer> rightIdx;

	public PayReverseJoinFunc(RowMeta left, RowMeta right, boolean isShowLocalAmt) {
		this.isShowLocalAmt = isShowLocalAmt;
		this.resultRowMeta = new RowMeta(left.getFields());
		this.leftIdx = new HashMap<>(2);
		this.leftIdx.put("pricetaxtotal", left.getFieldIndex("pricetaxtotal"));
		this.leftIdx.put("balance", left.getFieldIndex("balance"));
		if (isShowLocalAmt) {
			this.leftIdx.put("pricetaxtotalloc", left.getFieldIndex("pricetaxtotalloc"));
			this.leftIdx.put("balanceloc", left.getFieldIndex("balanceloc"));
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
		// row2 is null when no reverse row matched, and a missing settled amount is treated the
		// same way. Example: balance 100 with totalsettleamt 30 gives -130, and pricetaxtotal 100
		// becomes -100.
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
			BigDecimal balanceLocResult = null;
			// 本次余额negated
			BigDecimal balanceloc = row1.getBigDecimal(leftIdx.get("balanceloc")).negate();
			// Example: balanceloc 200 with localtotalsettleamt 50 gives -200 - 50 = -250.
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
			// 本次金额negated
			row1.set(leftIdx.get("pricetaxtotalloc"),
					row1.getBigDecimal(leftIdx.get("pricetaxtotalloc")).negate());
		}
		return row1;
	}
}
