/*
 * Computes, without saving, one organization's balance rows for an interval ending on a close
 * date. Balance fields are split by calculate type; the latest close before the start supplies
 * previous amounts and the interval's journals supply sums, both filling one shared map of
 * dimension combinations keyed by the combination's string form. For each combination, missing
 * sums become zero, formulas are evaluated over current sums and previous amounts, and
 * combinations whose amount fields are all zero are dropped. Each row is stamped with the close
 * record on the end date and with the end date.
 */
package kd.fi.arapcommon.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 按余额-流水映射计算一个区间的余额：维度字段分组，合计字段为区间内流水之和，
 * 公式字段由其他余额字段计算（previous(x) 取上一次关账余额的 x）。
 * 余额行记下区间截止日的关账记录（closeid）和截止日期（stopdate）。
 */
public class BalanceBuilder {

    /**
     * A term that starts with this and ends with ')' reads the named field from the previous
     * balance instead of the current values.
     */
    private static final String PREVIOUS_PREFIX = "previous(";

    private final BalJouMapper mapper;

    private final String closeRecordEntity;

    /**
     * The flag picks the payable or receivable mapper and close-record entity, both fixed for the
     * builder's life.
     */
    public BalanceBuilder(boolean isAp) {
        this.mapper = BalJouMapper.getMapper(isAp);
        this.closeRecordEntity = isAp ? "ap_closerecord" : "ar_closerecord";
    }

    /**
     * 计算区间余额（未保存）
     *
     * @param orgId     组织ID
     * @param startDate 区间开始日期，为空表示不限（没有上一期余额）
     * @param endDate   区间截止日期（关账日）
     * @return 余额，各金额均为 0 的维度组合不生成
     */
    public List<DynamicObject> buildBalance(Long orgId, Date startDate, Date endDate) {
        // A field whose calculate type is null falls into none of the three lists and gets no
        // column in the result.
        List<String> dimensions = new ArrayList<>(8);
        List<String> sumFields = new ArrayList<>(16);
        List<String> formulaFields = new ArrayList<>(16);
        for (String balanceField : mapper.getBalanceFields()) {
            BalJouMappingInfo.CalculateType type = mapper.getCalculateType(balanceField);
            if (type == BalJouMappingInfo.CalculateType.DIMENSION) {
                dimensions.add(balanceField);
            } else if (type == BalJouMappingInfo.CalculateType.SUM) {
                sumFields.add(balanceField);
            } else if (type == BalJouMappingInfo.CalculateType.FORMULA) {
                formulaFields.add(balanceField);
            }
        }
        // Amount fields are the sums followed by the formulas; these are the columns read from the
        // previous balance and written to each row.
        List<String> amountFields = new ArrayList<>(sumFields);
        amountFields.addAll(formulaFields);

        // Insertion-ordered, so combinations from the previous balance come first, then new ones
        // from the journals, and the result rows keep that order.
        Map<String, Map<String, Object>> dimensionValues = new LinkedHashMap<>(64);
        // Runs before the journal sums so both fill the same map; a combination seen only in the
        // previous balance still yields a row, with all sums zero.
        Map<String, Map<String, BigDecimal>> previousAmounts = loadPreviousBalance(orgId, startDate, dimensions,
                amountFields, dimensionValues);
        Map<String, Map<String, BigDecimal>> sums = sumJournals(orgId, startDate, endDate, dimensions, sumFields,
                dimensionValues);

        // 0 when the end date has no close record.
        Long closeId = queryCloseId(orgId, endDate);
        String balanceEntity = mapper.getBalanceEntityKey();
        List<DynamicObject> balances = new ArrayList<>(dimensionValues.size());
        for (Map.Entry<String, Map<String, Object>> entry : dimensionValues.entrySet()) {
            // Keys are the dimension map's string form, such as {dim1=100, dim2=7}; both loaders
            // build the map in the same dimension order, so the same combination matches.
            Map<String, BigDecimal> previous = previousAmounts.getOrDefault(entry.getKey(), new HashMap<>(0));
            // Copied so that formula results put into values do not change the sums map.
            Map<String, BigDecimal> values = new HashMap<>(sums.getOrDefault(entry.getKey(), new HashMap<>(0)));
            for (String sumField : sumFields) {
                // Fills sums that had no journals with zero, so a formula sees 0 instead of a
                // missing value.
                values.putIfAbsent(sumField, BigDecimal.ZERO);
            }
            for (String formulaField : formulaFields) {
                // A fresh chain list per formula; results are cached in values, so a formula
                // already computed as a dependency of another is not computed again.
                evaluate(formulaField, values, previous, new ArrayList<>(4));
            }
            // Example: sums of 0 and a formula previous(x) with previous x of 0 give no row; a
            // previous x of 50 keeps the row.
            if (isAllZero(values, amountFields)) {
                continue;
            }
            DynamicObject balance = BusinessDataServiceHelper.newDynamicObject(balanceEntity);
            // Dimension values are written as collected: primary keys for base data, raw values
            // otherwise.
            entry.getValue().forEach(balance::set);
            for (String amountField : amountFields) {
                balance.set(amountField, values.get(amountField));
            }
            balance.set("closeid", closeId);
            // stopdate uses the false-flag form of the end date, the same form used as the
            // journals' upper bound.
            balance.set("stopdate", DateUtils.getDataFormat(endDate, false));
            balances.add(balance);
        }
        return balances;
    }

    /**
     * 上一次关账（开始日期之前最近的关账）的余额，按维度
     */
    private Map<String, Map<String, BigDecimal>> loadPreviousBalance(Long orgId, Date startDate, List<String> dimensions,
                                                                     List<String> amountFields,
                                                                     Map<String, Map<String, Object>> dimensionValues) {
        // Without a start date there is no previous interval, so every previous(x) in a formula
        // counts as zero.
        Map<String, Map<String, BigDecimal>> previousAmounts = new HashMap<>(64);
        if (startDate == null) {
            return previousAmounts;
        }
        // Sorted by close date descending and limited to one, so only the latest close before the
        // start date is used.
        DynamicObject[] closeRecords = BusinessDataServiceHelper.load(closeRecordEntity, "id,closedate",
                new QFilter[]{new QFilter("org", "=", orgId),
                        new QFilter("closedate", "<", DateUtils.getDataFormat(startDate, true))},
                "closedate desc", 1);
        if (closeRecords.length == 0) {
            return previousAmounts;
        }
        // Read under balance-field names, since this queries the balance entity itself.
        List<String> selectors = new ArrayList<>(dimensions);
        selectors.addAll(amountFields);
        DynamicObjectCollection rows = QueryServiceHelper.query(mapper.getBalanceEntityKey(), String.join(",", selectors),
                new QFilter[]{new QFilter("closeid", "=", closeRecords[0].getLong("id")), new QFilter("org", "=", orgId)});
        for (DynamicObject row : rows) {
            Map<String, Object> values = new LinkedHashMap<>(dimensions.size());
            for (String dimension : dimensions) {
                values.put(dimension, toValue(row.get(dimension)));
            }
            String key = values.toString();
            dimensionValues.putIfAbsent(key, values);
            Map<String, BigDecimal> amounts = previousAmounts.computeIfAbsent(key, k -> new HashMap<>(16));
            for (String amountField : amountFields) {
                // Rows landing on the same key are added, e.g. 30 and 20 become 50.
                amounts.merge(amountField, row.getBigDecimal(amountField), BigDecimal::add);
            }
        }
        return previousAmounts;
    }

    /**
     * 区间内流水按维度求和，结果以余额字段为键
     */
    private Map<String, Map<String, BigDecimal>> sumJournals(Long orgId, Date startDate, Date endDate, List<String> dimensions,
                                                             List<String> sumFields,
                                                             Map<String, Map<String, Object>> dimensionValues) {
        // Journal fields are selected through the mapping, but results are stored under the
        // balance-field names so they line up with the previous balance.
        List<String> selectors = new ArrayList<>(dimensions.size() + sumFields.size());
        for (String dimension : dimensions) {
            selectors.add(mapper.getJournalField(dimension));
        }
        for (String sumField : sumFields) {
            selectors.add(mapper.getJournalField(sumField));
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("org", "=", orgId));
        // Without a start date every journal up to the end date is summed.
        if (startDate != null) {
            filters.add(new QFilter("bizdate", ">=", DateUtils.getDataFormat(startDate, true)));
        }
        // Upper bound uses the false-flag form of the end date, the lower bound the true-flag form
        // of the start date.
        filters.add(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate, false)));
        DynamicObjectCollection journals = QueryServiceHelper.query(mapper.getJournalEntityKey(),
                String.join(",", selectors), filters.toArray(new QFilter[0]));
        Map<String, Map<String, BigDecimal>> sums = new HashMap<>(64);
        for (DynamicObject journal : journals) {
            Map<String, Object> values = new LinkedHashMap<>(dimensions.size());
            for (String dimension : dimensions) {
                values.put(dimension, toValue(journal.get(mapper.getJournalField(dimension))));
            }
            String key = values.toString();
            dimensionValues.putIfAbsent(key, values);
            Map<String, BigDecimal> amounts = sums.computeIfAbsent(key, k -> new HashMap<>(16));
            for (String sumField : sumFields) {
                // Same adding merge as the previous balance, e.g. journals 40 and -15 give 25.
                amounts.merge(sumField, journal.getBigDecimal(mapper.getJournalField(sumField)), BigDecimal::add);
            }
        }
        return sums;
    }

    /**
     * 计算公式字段，结果放入 values；公式为 previous(x) 或以 +、- 连接的余额字段
     */
    private BigDecimal evaluate(String field, Map<String, BigDecimal> values, Map<String, BigDecimal> previous,
                                List<String> evaluating) {
        // values holds the sums and every formula already computed, so it also works as a cache.
        BigDecimal value = values.get(field);
        if (value != null) {
            return value;
        }
        String formula = mapper.getFormula(field);
        // A field with no formula, or one already in the chain being evaluated, counts as zero;
        // the second check stops a formula that refers back to itself from recursing forever.
        // Example: a = b+1 and b = a gives b = 0 while a is evaluated, so a = 1.
        if (formula == null || evaluating.contains(field)) {
            return BigDecimal.ZERO;
        }
        evaluating.add(field);
        BigDecimal result = BigDecimal.ZERO;
        // Spaces are removed, so "x - previous(x)" parses as "x-previous(x)".
        String expr = formula.replace(" ", "");
        int start = 0;
        char sign = '+';
        // Runs one past the end so the last term is taken at i == length. Example:
        // "a-previous(a)+5" splits into a, previous(a) and 5; with a = 100 and previous a = 40 the
        // result is 100-40+5 = 65.
        for (int i = 0; i <= expr.length(); i++) {
            if (i == expr.length() || ((expr.charAt(i) == '+' || expr.charAt(i) == '-') && i > start)) {
                BigDecimal term = evaluateTerm(expr.substring(start, i), values, previous, evaluating);
                result = sign == '-' ? result.subtract(term) : result.add(term);
                if (i < expr.length()) {
                    // The operator just passed sets the sign of the following term.
                    sign = expr.charAt(i);
                }
                start = i + 1;
            }
        }
        // Taken off the chain once done so other branches may still use this field, then cached
        // under the field.
        evaluating.remove(field);
        values.put(field, result);
        return result;
    }

    private BigDecimal evaluateTerm(String term, Map<String, BigDecimal> values, Map<String, BigDecimal> previous,
                                    List<String> evaluating) {
        // Reads x from the previous balance; a missing x, as when there was no earlier close,
        // gives zero.
        if (term.startsWith(PREVIOUS_PREFIX) && term.endsWith(")")) {
            BigDecimal value = previous.get(term.substring(PREVIOUS_PREFIX.length(), term.length() - 1));
            return value == null ? BigDecimal.ZERO : value;
        }
        // A term starting with a digit or '.' is a constant, e.g. "0.5"; new BigDecimal throws
        // NumberFormatException on text such as "1a".
        if (!term.isEmpty() && (Character.isDigit(term.charAt(0)) || term.charAt(0) == '.')) {
            return new BigDecimal(term);
        }
        // Any other term names another balance field and is resolved recursively.
        return evaluate(term, values, previous, evaluating);
    }

    /**
     * A missing value counts as zero, so an unset field does not keep the row.
     */
    private static boolean isAllZero(Map<String, BigDecimal> values, List<String> amountFields) {
        for (String amountField : amountFields) {
            BigDecimal value = values.get(amountField);
            if (value != null && value.signum() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 截止日当天的关账记录
     */
    private Long queryCloseId(Long orgId, Date endDate) {
        // Close records between the true-flag and false-flag forms of the end date; the latest one
        // is taken.
        DynamicObject[] closeRecords = BusinessDataServiceHelper.load(closeRecordEntity, "id,closedate",
                new QFilter[]{new QFilter("org", "=", orgId),
                        new QFilter("closedate", ">=", DateUtils.getDataFormat(endDate, true)),
                        new QFilter("closedate", "<=", DateUtils.getDataFormat(endDate, false))},
                "closedate desc", 1);
        // 0 rather than null when the end date has no close record.
        return closeRecords.length == 0 ? 0L : closeRecords[0].getLong("id");
    }

    /**
     * 维度值：基础资料取主键
     */
    private static Object toValue(Object value) {
        // Base-data objects are reduced to their primary key, so the key's string form depends on
        // ids only.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
