/*
 * Scheme-driven matching: each configured field pair is compared, and the first failure stops the
 * loop.
 */
package kd.fi.arapcommon.service.match;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 方案核销匹配<br/>
 * 用户配置匹配字段，按字段相同进行核销核心匹配
 */
public class SchemeMatchService extends AbstractMatchService {


    /**
     * 按方案配置的匹配字段逐一比较主方与辅方的字段值，并校验币别
     */
    @Override
    public boolean coreMatch(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO) {
        // Starting at true means that with no field list configured, or an empty one, only
        // currency equality decides.
        boolean match = true;
        if (schemeVO.getMatchFieldMap() != null) {

            Map<Long, Map<String, Object>> mainFieldValueMap = schemeVO.getMainFieldValueMap();
            Map<Long, Map<String, Object>> asstFieldvalueMap = schemeVO.getAsstFieldValueMap();

            List<Map<String, Object>> fieldEntrys = schemeVO.getMatchFieldMap();
            for (Map<String, Object> entry : fieldEntrys) {
                String mainField = (String) entry.get("mainfield");
                String asstField = (String) entry.get("asstfield");
                boolean isNullMatch = (Boolean) entry.get("isnullmatch");
                //主对象的匹配字段值
                Object mainValue = mainFieldValueMap.get(main.getEntryId()).get(mainField);
                Object asstValue = asstFieldvalueMap.get(asst.getEntryId()).get(asstField);
                //两者都为空时使用空值包含配置判断
                if (ObjectUtils.isEmpty(mainValue) && ObjectUtils.isEmpty(asstValue)) {
                    if (!isNullMatch) {
                        match = false;
                        break;
                    }
                } else if (mainValue == null || asstValue == null) {
                    match = false;
                    break;
                }else if (mainValue instanceof BigDecimal && asstValue instanceof BigDecimal) {
                    BigDecimal mainAmount = (BigDecimal) mainValue;
                    BigDecimal asstAmount = (BigDecimal) asstValue;
                    if (mainAmount.compareTo(asstAmount) != 0) {
                        match = false;
                        break;
                    }
                } else if (mainValue instanceof Date && asstValue instanceof Date) {
                    Date mainDate = (Date) mainValue;
                    Date asstDate = (Date) asstValue;
                    // Two dates pass only when DateUtils reports zero days between them, ignoring
                    // the time of day.
                    if (DateUtils.getDiffDaysIgnoreTime(mainDate, asstDate) != 0) {
                        match = false;
                        break;
                    }
                } else if(!mainValue.toString().equals(asstValue.toString())) {
                        match = false;
                        break;
                }
            }
        }

        // The currency must also match once every field has passed.
        return match && currencyMatch(main, asst, schemeVO);
    }


}
