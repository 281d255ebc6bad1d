/*
 * Matches on the field pairs a settle scheme configures. After the base chain and amount
 * direction, each pair's main and assistant values, prefetched per entry ID in the scheme's maps,
 * must agree. The first pair that disagrees rejects the match. A scheme with no field pairs
 * accepts any pair that passed the earlier rules.
 */
package kd.fi.arapcommon.service.settle.match.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.service.settle.match.base.AmtDirectionMatch;
import kd.fi.arapcommon.service.settle.match.base.ISettleMatch;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 *
 * 结算方案匹配器，按方案配置的匹配字段比较
 */
public class SchemeMatcher extends AbstractSettleMatcher {
    @Override
    protected void addMatchHandlers() {
        matchHandlers.add(new AmtDirectionMatch());
        ISettleMatch handlerImpl = (main, asst, scheme) -> {
            boolean match = true;
            if (scheme.getMatchFieldMap() != null) {
                Map<Long, Map<String, Object>> mainFieldValueMap = scheme.getMainFieldValueMap();
                Map<Long, Map<String, Object>> asstFieldvalueMap = scheme.getAsstFieldValueMap();
                List<Map<String, Object>> fieldEntrys = scheme.getMatchFieldMap();
                for (Map<String, Object> entry : fieldEntrys) {
                    String mainField = (String) entry.get("mainfield");
                    String asstField = (String) entry.get("asstfield");
                    // Each config entry needs a non-null isnullmatch flag, since unboxing null
                    // throws.
                    boolean isNullMatch = (Boolean) entry.get("isnullmatch");
                    // Both value maps must hold these entry IDs; the lookup has no fallback.
                    Object mainValue = mainFieldValueMap.get(main.getEntryId()).get(mainField);
                    Object asstValue = asstFieldvalueMap.get(asst.getEntryId()).get(asstField);
                    // Checked first, so two empty values are decided only by isnullmatch and never
                    // reach the type comparisons below.
                    if (ObjectUtils.isEmpty(mainValue) && ObjectUtils.isEmpty(asstValue)) {
                        // 两边取值都为空时，若isNullMatch为true，双方都行；为false，不行
                        if (!isNullMatch) {
                            match = false;
                            break;
                        }
                    } else if (mainValue == null || asstValue == null) {// 一方取出来是null，默认不行
                        match = false;
                        break;
                    } else if (mainValue instanceof BigDecimal && asstValue instanceof BigDecimal) {
                        BigDecimal mainAmount = (BigDecimal) mainValue;
                        BigDecimal asstAmount = (BigDecimal) asstValue;
                        // compareTo ignores scale, so 10.0 and 10.00 match.
                        if (mainAmount.compareTo(asstAmount) != 0) {// 双方取出的都是金额，但是不相等时，默认不行
                            match = false;
                            break;
                        }
                    } else if (mainValue instanceof Date && asstValue instanceof Date) {
                        Date mainDate = (Date) mainValue;
                        Date asstDate = (Date) asstValue;
                        // A nonzero day difference rejects the pair.
                        if (DateUtils.getDiffDaysIgnoreTime(mainDate, asstDate) != 0) {// 双方取出的都是日期，但是不相等时，默认不行
                            match = false;
                            break;
                        }
                    } else if (!mainValue.toString().equals(asstValue.toString())) {// 其他的类型比较转成String
                        match = false;
                        break;
                    }
                }
            }
            return match;
        };
        matchHandlers.add(handlerImpl);
    }
}
