/*
 * Turns a payment condition into instalment maps: it reloads the full condition, asks
 * ConditionServiceHelper for per-row rates and due dates, and then prorates the bill amount. Each
 * non-final row gets amount × rate / 100, rounded half-up to precision, and the last row takes
 * what is left, so the rows sum exactly to the amount.
 */
package kd.fi.arapcommon.service.plan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.plan.split.entity.ConditionInfo;
import kd.fi.arapcommon.service.plan.split.helper.ConditionServiceHelper;

/**
 * 按收付款条件计算结算计划数据：条件每行一期，金额按该行比例（%）计算并按精度舍入，尾差计入最后一期；
 * 到期日按条件行的确认方式从账期基准日推算（见 {@link ConditionServiceHelper#loadConditionInfo}）。
 */
public class PlanRowDataCalculator {

	private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

	/**
	 * 计算结算计划数据
	 *
	 * @param condition 收付款条件
	 * @param basicDate 账期基准日
	 * @param totalAmount 单据金额
	 * @param precision 金额精度
	 * @return 每期一个 Map：amount 计划金额，date 到期日；条件没有按比例的分期时为空集合
	 */
	public List<Map<String, Object>> getPayPlanData(DynamicObject condition, Date basicDate, BigDecimal totalAmount, int precision) {
		List<Map<String, Object>> planData = new ArrayList<>(4);
		// A null condition, or a condition no longer found by id, gives an empty list rather than
		// null.
		if (condition == null) {
			return planData;
		}
		// The bill may hold only a partial reference, so the full condition is reloaded by id.
		DynamicObject fullCondition = BusinessDataServiceHelper.loadSingleFromCache(condition.getPkValue(),
				condition.getDataEntityType().getName());
		if (fullCondition == null) {
			return planData;
		}
		List<ConditionInfo> conditionInfos = ConditionServiceHelper.loadConditionInfo(fullCondition, basicDate);
		// A null total is treated as zero, which makes every row amount zero.
		BigDecimal amount = totalAmount == null ? BigDecimal.ZERO : totalAmount;
		BigDecimal remain = amount;
		for (int i = 0; i < conditionInfos.size(); i++) {
			ConditionInfo conditionInfo = conditionInfos.get(i);
			BigDecimal rowAmount;
			// The last row ignores its own rate: 100 split at 33.33/33.33/33.34 with precision 2
			// gives 33.33, 33.33 and 100 − 66.66 = 33.34, and 10 at 33/33/34 with precision 0
			// gives 3, 3 and 4.
			if (i == conditionInfos.size() - 1) {
				rowAmount = remain;
			} else {
				rowAmount = amount.multiply(conditionInfo.getRate()).divide(ONE_HUNDRED, precision, RoundingMode.HALF_UP);
				remain = remain.subtract(rowAmount);
			}
			Map<String, Object> rowData = new HashMap<>(2);
			rowData.put("amount", rowAmount);
			rowData.put("date", conditionInfo.getDueDate());
			planData.add(rowData);
		}
		return planData;
	}
}
