/*
 * Splits a pair of totals, original and local currency, into rows following a condition's entries,
 * and gives each row a due date. With basis A, every entry but the last takes its rate percent of
 * each total, rounded half-up to the given precision. The last row takes what remains, so the rows
 * always add up exactly to the totals. With any other basis the rows carry only due dates.
 * calculateDate works like the one in ConditionServiceHelper, but it returns the bill date
 * unchanged when that date is empty.
 */
package kd.fi.arapcommon.service.plan.split.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.arapcommon.service.plan.split.entity.SplitRowData;

/**
 * 调用条件拆分处理类
 *
 */
public class ConditonSplitServiceHelper {
    /**
     * 根据条件的分录设置获取拆分后的行信息
     *
     * @param condition
     * @param billDate
     * @param totalAmt
     * @param totalLocalAmt
     * @param precision
     * @param basePrecision
     * @return
     */
    public static List<SplitRowData> getSplitRowDatas(DynamicObject condition, Date billDate, BigDecimal totalAmt, BigDecimal totalLocalAmt, int precision, int basePrecision) {
        List<SplitRowData> result = new ArrayList<>(8);
        String basis = condition.getString("basis");
        DynamicObjectCollection entries = condition.getDynamicObjectCollection("entry");

        // BigDecimal一百
        BigDecimal hundred = new BigDecimal(100);
        // 已经分配的数量
        BigDecimal remainAmount = BigDecimal.ZERO;
        // 已经分配的本位币数量
        BigDecimal remainAmountLocal = BigDecimal.ZERO;
        int size = entries.size();

        // The 1-based counter lets the last entry be detected. Empty entries give an empty list,
        // and a single entry receives the whole totals.
        for (int i = 1; i <= size; i++) {
            DynamicObject entry = entries.get(i - 1);
            SplitRowData rowData = new SplitRowData();
            if ("A".equals(basis)) {
                //最后一行取剩余数量,其他按正常比例
                if (i == size) {
                    // The last entry's own rate is never read. Example: a total of 10.00 at
                    // precision 2 with rates 33.33, 33.33 and 33.34 gives 3.33, 3.33 and then
                    // 10.00 − 6.66 = 3.34. If the earlier rates add up to more than 100, this
                    // remainder is negative.
                    rowData.setPriceTaxTotal(totalAmt.subtract(remainAmount));
                    rowData.setPriceTaxTotalLocal(totalLocalAmt.subtract(remainAmountLocal));
                } else {
                    BigDecimal rate = entry.getBigDecimal("rate");
                    // 计算出拆分行的总金额数值
                    BigDecimal priceTaxTotal = totalAmt.multiply(rate).divide(hundred, precision, RoundingMode.HALF_UP);
                    rowData.setPriceTaxTotal(priceTaxTotal);
                    // 本体币
                    BigDecimal priceTaxTotalLocal = totalLocalAmt.multiply(rate).divide(hundred, basePrecision, RoundingMode.HALF_UP);
                    rowData.setPriceTaxTotalLocal(priceTaxTotalLocal);
                    // 累计已分配金额
                    remainAmount = remainAmount.add(priceTaxTotal);
                    // 累计已分配本位币金额
                    remainAmountLocal = remainAmountLocal.add(priceTaxTotalLocal);
                }
            }
            // Due dates are computed for every row, whatever the basis.
            Date dueDate = calculateDate(billDate, entry);
            rowData.setDueDate(dueDate);
            result.add(rowData);
        }
        return result;
    }

    /**
     * 计算到期日
     *
     * @param billDate
     * @param entry
     * @return
     */
    private static Date calculateDate(Date billDate, DynamicObject entry) {
        String confirmType = entry.getString("confirmtype");
        String confirmTypeData = entry.getString("confirmtypedata");
        Date dueDate = billDate;
        // A null or empty billDate skips parsing and returns billDate itself, so callers can get a
        // null due date.
        if (StringUtils.isNotBlank(confirmType) && StringUtils.isNotBlank(confirmTypeData) && !ObjectUtils.isEmpty(billDate)) {
            HashMap<String, Object> confirmTypeJson = (HashMap) SerializationUtils.fromJsonString(confirmTypeData, Map.class);
            Map<String, Object> detailInfo = (Map<String, Object>) confirmTypeJson.get("DETAIL");
            if (detailInfo != null) {
                Map<String, Object> data = (Map<String, Object>) detailInfo.get("DATA");
                if (data != null) {
                    switch (confirmType) {
                        // A. 单据审核当日
                        case ("A"):
                            dueDate = billDate;
                            break;
                        // B. 以单据审核当日计算当月之后后N月M日
                        case ("B"):
                            int odmonth = (Integer) data.get("odmonth");
                            // These values must come out of the JSON as Integer objects; a missing
                            // key fails when it is unboxed.
                            int odday = (Integer) data.get("odday");
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(billDate);
                            // 添加指定的月和日
                            calendar.add(Calendar.MONTH, odmonth);
                            // Calendar clamps the day when adding months, so from the 31st a
                            // 30-day target month gives the 30th, before the days are added.
                            calendar.add(Calendar.DAY_OF_MONTH, odday);
                            // 返回计算后的日期
                            dueDate = calendar.getTime();
                            break;
                        // C. 偏移N月M日后，取之后最近的月结算日
                        case ("C"):
                            // 解析地结算日
                            int settleDay = (Integer) data.get("monsettlementday");
                            // 解析偏移规则
                            int monodmonth = (Integer) data.get("monodmonth");
                            int monodday = (Integer) data.get("monodday");
                            // 计算偏移后的日期
                            Calendar settleCalendar = Calendar.getInstance();
                            settleCalendar.setTime(billDate);
                            // 应用偏移规则
                            settleCalendar.add(Calendar.MONTH, monodmonth);
                            settleCalendar.add(Calendar.DAY_OF_MONTH, monodday);
                            // 获取偏移后日期中的天数
                            int currentDay = settleCalendar.get(Calendar.DAY_OF_MONTH);
                            // 如果结算日期字段（settleDay）小于当前日期的天数，则向后移一个月
                            if (settleDay < currentDay) {
                                // An offset date on the 20th with a settlement day of 15 moves to
                                // the 15th of the next month; a settlement day of 25 stays in the
                                // same month.
                                settleCalendar.add(Calendar.MONTH, 1);
                            }
                            // 设置结算日期的天数（避免超出当前月的天数）
                            int actualMaximum = settleCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                            // A settlement day past the month's length becomes the month's last
                            // day, such as 31 becoming 28 in a 28-day month.
                            settleCalendar.set(Calendar.DAY_OF_MONTH, Math.min(settleDay, actualMaximum));
                            // 返回最终的结算日期
                            dueDate = settleCalendar.getTime();
                            break;
                        // D. 以合同终止日期计算当月之后后N月M日
                        case ("D"):
                            // Type D and unknown types return the bill date unchanged.
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return dueDate;
    }
}
