/*
 * Works out the base date that payment-condition due dates count from, and expands a condition's
 * entries into rate and due-date pairs. getBasicDate starts from the bill's bizdate. When a
 * paycond is set and a ConditionSetting matches its type and calculatetime, it reads the
 * configured date property instead, from the bill itself, from its direct source bills, or from
 * bills found by upstream tracking. Invoices get a second hop through the business bill.
 * loadConditionInfo takes that base date and calls calculateDate once per entry to offset it by
 * the entry's confirm type.
 */
package kd.fi.arapcommon.service.plan.split.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.arapcommon.service.plan.ConditionSetting;
import kd.fi.arapcommon.service.plan.split.entity.ConditionInfo;
import kd.fi.arapcommon.util.StringUtils;

/*
 * 带账期的拆分处理类
 */
public class ConditionServiceHelper {

    /**
     * 计算基准日期
     *
     * @param bill
     * @return java.util.Date
     */
    public static Date getBasicDate(DynamicObject bill) {
        String billEntityName = bill.getDataEntityType().getName();
        DynamicObject condition = bill.getDynamicObject("paycond");
        Date bizDate = bill.getDate("bizdate");
        // bizdate is the fallback on every path that finds no better date; if bizdate is null,
        // that null is returned.
        Date basicDate = bizDate;
        if (condition == null) {
            basicDate = bizDate;
        } else {
            Long conditionId = condition.getLong("id");
            String conditionType = condition.getDataEntityType().getName();
            // The referenced condition is replaced by one loaded by id from cache, and
            // calculatetime is read from the loaded object.
            condition = BusinessDataServiceHelper.loadSingleFromCache(conditionId, conditionType);
            String calculateDateType = condition.getString("calculatetime");
            ConditionSetting conditionSetting = ConditionSetting.getSettingByConditionTypeAndCalculateType(conditionType,calculateDateType);
            // No setting for this condition type and calculate type means the bill's own business
            // date is used.
            if (conditionSetting == null) {
                basicDate = bizDate;
            }
            // 和自身相同实体的话，直接取自身
            else if (billEntityName.equals(conditionSetting.getEntityKey())) {
                // The setting's entity is the bill's own type, so the date property is read
                // straight from the bill, with no query.
                basicDate = bill.getDate(conditionSetting.getDateProp());
            } else {
                String sourceBillType = bill.getString("sourcebilltype");
                if (StringUtils.isEmpty(sourceBillType)) {
                    basicDate = bizDate;
                } else {
                    // Source ids come from the bill's detail rows. Duplicate ids collapse because
                    // they are collected into a set.
                    Set<Long> sourceBillIds = getSourceBillIds(bill);
                    if (sourceBillType.equals(conditionSetting.getEntityKey())) {
                        // The direct source bills are themselves the setting's entity. Sorting the
                        // date property descending and taking the first row returns the latest
                        // such date among them.
                        QFilter filter = new QFilter("id", "in", sourceBillIds);
                        DynamicObjectCollection srcBills = QueryServiceHelper.query(sourceBillType,
                                conditionSetting.getDateProp(), filter.toArray(), conditionSetting.getDateProp() + " desc");
                        if (!srcBills.isEmpty()) {
                            return srcBills.get(0).getDate(conditionSetting.getDateProp());
                        }
                    } else {
                        // Otherwise the tracker is asked for upstream bills of the source bills,
                        // grouped by entity name. The setting's entity is then picked from that
                        // grouping.
                        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(sourceBillType,
                                sourceBillIds.toArray(new Long[0]));
                        HashSet<Long> sourcePks = sourceBills.get(conditionSetting.getEntityKey());
                        if (sourcePks != null) {
                            QFilter filter = new QFilter("id", "in", sourcePks);
                            DynamicObjectCollection srcBills = QueryServiceHelper.query(conditionSetting.getEntityKey(),
                                    conditionSetting.getDateProp(), filter.toArray(), conditionSetting.getDateProp() + " desc");
                            if (!srcBills.isEmpty()) {
                                return srcBills.get(0).getDate(conditionSetting.getDateProp());
                            }
                        }
                        // 来源为采购发票、销售发票时，再按暂估应付单、暂估应收单查找来源单
                        Map<String, HashSet<Long>> sourceBillsByBus = null;
                        // Invoices can also trace back through the ap_busbill/ar_busbill of their track, giving a
                        // second route when the direct track finds nothing.
                        if ("ap_invoice".equals(sourceBillType)) {
                            // The ap_busbill ids found upstream become the start of a second
                            // tracker lookup; when none were found, an empty id array is passed.
                            sourceBillsByBus = BFTrackerServiceHelper.findSourceBills("ap_busbill",sourceBills.getOrDefault("ap_busbill", new HashSet<>()).toArray(new Long[0]));
                        } else if ("ar_invoice".equals(sourceBillType)) {
                            sourceBillsByBus = BFTrackerServiceHelper.findSourceBills("ar_busbill",sourceBills.getOrDefault("ar_busbill", new HashSet<>()).toArray(new Long[0]));
                        }
                        // Only invoice sources set this map, so other source types skip the second
                        // route and fall through to bizdate.
                        if (sourceBillsByBus != null){
                            HashSet<Long> busSourcePks = sourceBillsByBus.get(conditionSetting.getEntityKey());
                            if (busSourcePks != null) {
                                QFilter filter = new QFilter("id", "in", busSourcePks);
                                DynamicObjectCollection srcBills = QueryServiceHelper.query(conditionSetting.getEntityKey(),
                                        conditionSetting.getDateProp(), filter.toArray(), conditionSetting.getDateProp() + " desc");
                                if (!srcBills.isEmpty()) {
                                    return srcBills.get(0).getDate(conditionSetting.getDateProp());
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached when no query returned a row, leaving the bizdate default.
        return basicDate;
    }

    /*
     * 获取信息
     */
    public static List<ConditionInfo> loadConditionInfo(DynamicObject condition , Date basicDate) {
        // Only basis A produces entries. Because basis is read once, any other basis gives an
        // empty list even when the condition has entries.
        String basis = condition.getString("basis");
        DynamicObjectCollection entries = condition.getDynamicObjectCollection("entry");
        List<ConditionInfo> conditionInfos = new ArrayList<>(1);
        for (DynamicObject entry : entries) {
            if ("A".equals(basis)) {
                BigDecimal rate = entry.getBigDecimal("rate");
                // 计算到期日
                Date dueDate = calculateDate(basicDate, entry);
                conditionInfos.add(new ConditionInfo(rate, dueDate));
            }
        }
        return conditionInfos;
    }

    /**
     * 获取所有的来源单id
     *
     * @param bill
     * @return java.util.Set<java.lang.Long>
     */
    private static Set<Long> getSourceBillIds(DynamicObject bill) {
        // Bills whose entity name contains ap_finapbill keep source ids in
        // detailentry.e_sourcebillid; all other bills are read from entry.e_srcid.
        Set<Long> srcBillIds = new HashSet<>(10);
        String entityKey = bill.getDataEntityType().getName();
        if (entityKey.contains("ap_finapbill")) {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("detailentry");
            for (DynamicObject row : entry) {
                srcBillIds.add(row.getLong("e_sourcebillid"));
            }
        } else {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                srcBillIds.add(row.getLong("e_srcid"));
            }
        }
        return srcBillIds;
    }

    /**
     * 计算到期日
     *
     * @param billDate
     * @param entry
     * @return
     */
    private static Date calculateDate(Date billDate,DynamicObject entry){
        // The due date defaults to the bill date. It changes only when both confirm fields are
        // non-blank, the JSON has a DETAIL object and that has a DATA object. Otherwise the bill
        // date is returned unchanged.
        String confirmType = entry.getString("confirmtype");
        String confirmTypeData = entry.getString("confirmtypedata");
        Date dueDate = billDate;
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(confirmType)
                && kd.bos.dataentity.utils.StringUtils.isNotBlank(confirmTypeData)) {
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
                            // The casts need the parsed JSON values to be Integer objects; a
                            // missing key fails when it is unboxed.
                            int odmonth = (Integer) data.get("odmonth");
                            int odday = (Integer) data.get("odday");
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(billDate);
                            // 添加指定的月和日
                            calendar.add(Calendar.MONTH, odmonth);
                            // Months are added before days. Calendar clamps the day at a month's
                            // end: from the 31st, with a following month of 30 days, adding 1
                            // month gives the 30th, and adding 5 days then lands on the 5th of the
                            // month after.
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
                            // Type C reads the settlement day and the month and day offsets from
                            // the same DATA map.
                            int monodday = (Integer) data.get("monodday");
                            // 计算偏移后的日期
                            Calendar settleCalendar = Calendar.getInstance();
                            settleCalendar.setTime(billDate);
                            // 应用偏移规则
                            settleCalendar.add(Calendar.MONTH, monodmonth);
                            // The offset is applied the same way as type B before the settlement
                            // day is looked for.
                            settleCalendar.add(Calendar.DAY_OF_MONTH, monodday);
                            // 获取偏移后日期中的天数
                            int currentDay = settleCalendar.get(Calendar.DAY_OF_MONTH);
                            // 如果结算日期字段（settleDay）小于当前日期的天数，则向后移一个月
                            if (settleDay < currentDay) {
                                // Example: the offset date falls on the 20th. A settlement day of
                                // 15 is already past, so it moves to the 15th of the next month; a
                                // settlement day of 25 stays in the same month.
                                settleCalendar.add(Calendar.MONTH, 1);
                            }
                            // 设置结算日期的天数（避免超出当前月的天数）
                            int actualMaximum = settleCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                            // A settlement day beyond the month's length is clamped, so 31 in a
                            // 30-day month gives the 30th.
                            settleCalendar.set(Calendar.DAY_OF_MONTH, Math.min(settleDay, actualMaximum));
                            // 返回最终的结算日期
                            dueDate = settleCalendar.getTime();
                            break;
                        // D. 以合同终止日期计算当月之后后N月M日
                        case ("D"):
                            // Type D and any unknown type keep the bill date.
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
