/*
 * Adds each joined right row's summed adjustment amounts onto the left row's balance column, and
 * onto balanceloc as well when isShowLocalAmt is set. The constructor looks up column positions
 * once and stores them in leftIdx and rightIdx. join then writes into the left row and returns
 * that same row, so the result meta is simply the left layout.
 */
package kd.fi.arapcommon.report.acctagev2.transform.func;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

/**
 * 业务应收、应付单逆算：查询日期之前的冲回（调整）金额及调汇计入余额
 *
 */
public class BusReverseJoinFunc extends JoinFunction {

	/**
	 * When false, the local-currency columns are neither looked up nor updated, so the input metas
	 * need not contain them.
	 */
	private boolean isShowLocalAmt;
	private RowMeta resultRowMeta;
	private Map<String, Integer> leftIdx;
	private Map<String, Integer> rightIdx;

	/**
	 * The result keeps the left row shape; the right side holds the summed adjustment amounts per
	 * source entry.
	 */
	public BusReverseJoinFunc(RowMeta left, RowMeta right, boolean isShowLocalAmt) {
		this.isShowLocalAmt = isShowLocalAmt;
		// Built from the left fields only, because join always hands back the left row object.
		this.resultRowMeta = new RowMeta(left.getFields());
		this.leftIdx = new HashMap<>(2);
		this.leftIdx.put("balance", left.getFieldIndex("balance"));
		if (isShowLocalAmt) {
			this.leftIdx.put("balanceloc", left.getFieldIndex("balanceloc"));
		}

		this.rightIdx = new HashMap<>(2);
		this.rightIdx.put("e_pricetaxtotal", right.getFieldIndex("e_pricetaxtotal"));
		if (isShowLocalAmt) {
			this.rightIdx.put("e_pricetaxtotalbase", right.getFieldIndex("e_pricetaxtotalbase"));
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return resultRowMeta;
	}

	@Override
	public RowX join(RowX row1, RowX row2) {
		// 没有调整时余额不变
		if (row2 == null) {
			// row2 is null for a left row that has no match; returning row1 untouched keeps that
			// row in the output.
			return row1;
		}
		// 余额加上调整金额（冲回为负数）
		row1.set(leftIdx.get("balance"), addAmount(row1.getBigDecimal(leftIdx.get("balance")),
				row2.getBigDecimal(rightIdx.get("e_pricetaxtotal"))));
		// 是否含本位币
		if (isShowLocalAmt) {
			row1.set(leftIdx.get("balanceloc"), addAmount(row1.getBigDecimal(leftIdx.get("balanceloc")),
					row2.getBigDecimal(rightIdx.get("e_pricetaxtotalbase"))));
		}
		return row1;
	}

	/**
	 * Null-tolerant addition. For example, balance 100 with adjustment -30 gives 70, a null
	 * balance with -30 gives -30, and a null adjustment returns the balance as it is, even when
	 * that balance is null.
	 */
	private static BigDecimal addAmount(BigDecimal balance, BigDecimal adjustAmt) {
		if (adjustAmt == null) {
			return balance;
		}
		return balance == null ? adjustAmt : balance.add(adjustAmt);
	}
}
