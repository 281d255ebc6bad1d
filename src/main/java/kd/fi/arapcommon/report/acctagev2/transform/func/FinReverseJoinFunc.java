/*
 * Restores the balance from before settlement by adding each joined right row's summed settle
 * amounts to the left row's balance, and to balanceloc too when isShowLocalAmt is set. Column
 * positions are found once in the constructor. join then mutates the left row and returns it, so
 * the output keeps the left layout.
 */
package kd.fi.arapcommon.report.acctagev2.transform.func;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

/**
 * 财务应收、应付单逆算：查询日期之后的结算金额（及调汇）加回余额
 *
 */
public class FinReverseJoinFunc extends JoinFunction {

	/**
	 * Decides both whether the local columns are indexed in the constructor and whether join
	 * updates them.
	 */
	private boolean isShowLocalAmt;
	private RowMeta resultRowMeta;
	private Map<String, Integer> leftIdx;
	private Map<String, Integer> rightIdx;

	/**
	 * The result keeps the left row shape; the right side holds the summed settle amounts.
	 */
	public FinReverseJoinFunc(RowMeta left, RowMeta right, boolean isShowLocalAmt) {
		this.isShowLocalAmt = isShowLocalAmt;
		this.resultRowMeta = new RowMeta(left.getFields());
		this.leftIdx = new HashMap<>(2);
		this.leftIdx.put("balance", left.getFieldIndex("balance"));
		if (isShowLocalAmt) {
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
		// 没有查询日期之后的结算时余额不变
		if (row2 == null) {
			// A left row with no matching right row arrives with a null row2 and passes through
			// with its balance unchanged.
			return row1;
		}
		// 余额加回结算金额
		row1.set(leftIdx.get("balance"), addAmount(row1.getBigDecimal(leftIdx.get("balance")),
				row2.getBigDecimal(rightIdx.get("totalsettleamt"))));
		// 是否含本位币
		if (isShowLocalAmt) {
			row1.set(leftIdx.get("balanceloc"), addAmount(row1.getBigDecimal(leftIdx.get("balanceloc")),
					row2.getBigDecimal(rightIdx.get("localtotalsettleamt"))));
		}
		return row1;
	}

	/**
	 * Either operand may be null. For example, balance 200 plus settle 50 gives 250, a null
	 * balance plus 50 gives 50, and a null settle amount returns the balance even if that balance
	 * is null.
	 */
	private static BigDecimal addAmount(BigDecimal balance, BigDecimal settleAmt) {
		if (settleAmt == null) {
			return balance;
		}
		return balance == null ? settleAmt : balance.add(settleAmt);
	}
}
