/*
 * Decides whether bills may be unaudited or revoked by reading their settlement records from
 * ap_settlerecord, where a bill appears either as the main bill or in an entry as an assist bill.
 * A bill is blocked when any related record has isvoucher set. For unaudit it is also blocked when
 * a record's settle date falls before the organization's current date, or its start date when no
 * current date is set, read from ap_init or ar_init according to appId. The list-based
 * validate4Bill returns a map from bill id to message; the deprecated single-bill overloads return
 * one message or null.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.QueryUtil;

/**
 * @Description: 结算记录校验帮助类
 */
public class SettleRecordValidateHelper {

    /**
     * 单据列表的反审核 或 撤销操作校验
     * @param billIds 操作的单据数据ID
     * @param orgIds 组织ID列表
     * @param appId 系统ID
     * @param operation 操作标识
     * @return 单据ID与对应的错误信息
     */
    public static Map<Long, String> validate4Bill(List<Long> billIds, Set<Long> orgIds, String appId, String operation) {
        // Only failing bills get an entry, so an empty map means every bill may proceed.
        Map<Long, String> errorMessageMap = new HashMap<>(16);
        // With no bills or no organizations there is nothing to query, and every bill passes.
        if (ObjectUtils.isEmpty(billIds) || ObjectUtils.isEmpty(orgIds)) {
            return errorMessageMap;
        }
        // 单据IDs、单据操作对应的结算记录分类：key-单据主键ID，value-单据对应的所有结算记录
        Map<Long, List<DynamicObject>> bill4SettleRecordsMap = new HashMap<>(32);
        // 单据作为主方的结算记录
        DynamicObjectCollection asMainRecords = QueryServiceHelper.query("ap_settlerecord", "id,isvoucher,settledate,org,mainbillid",
                new QFilter[]{new QFilter("mainbillid", "in", billIds)});
        // Main-side records are grouped by mainbillid and are not narrowed by organization, unlike
        // the assist-side query below.
        for (DynamicObject asMainRecord : asMainRecords) {
            long mainBillId = asMainRecord.getLong("mainbillid");
            // getOrDefault followed by put creates a bill's list once; a bill that is main in some
            // records and assist in others gathers both kinds in one list.
            List<DynamicObject> allRecords = bill4SettleRecordsMap.getOrDefault(mainBillId, new ArrayList<>(8));
            allRecords.add(asMainRecord);
            bill4SettleRecordsMap.put(mainBillId, allRecords);
        }
        // 单据作为辅方且属于指定组织的结算记录
        DynamicObjectCollection asAssRecords = QueryServiceHelper.query("ap_settlerecord", "id,isvoucher,settledate,org,entry.billid",
                new QFilter[]{new QFilter("entry.billid", "in", billIds), new QFilter("org", "in", orgIds)});
        // Assist-side records are keyed by the entry's bill id and limited to the given
        // organizations.
        for (DynamicObject asAssRecord : asAssRecords) {
            long assBillId = asAssRecord.getLong("entry.billid");
            List<DynamicObject> allRecords = bill4SettleRecordsMap.getOrDefault(assBillId, new ArrayList<>(8));
            allRecords.add(asAssRecord);
            bill4SettleRecordsMap.put(assBillId, allRecords);
        }
        // A bill with no settlement records is never blocked.
        if (bill4SettleRecordsMap.isEmpty()) {
            return errorMessageMap;
        }
        // 组织初始化实体
        String initEntity = "ap".equals(appId) ? "ap_init" : "ar_init";
        // Only the exact operation "unaudit" gets the unaudit text; any other operation value gets
        // the revoke text.
        String hasVoucherMessage = "unaudit".equals(operation) ? ResManager.loadKDString("单据对应的结算记录已生成凭证，无法反审核。", "SettleRecordValidateHelper_0", "fi-arapcommon", new Object[0])
                : ResManager.loadKDString("单据对应的结算记录已生成凭证，无法撤销。", "SettleRecordValidateHelper_2", "fi-arapcommon", new Object[0]);
        // The date message is only ever used on the unaudit path below.
        String errorDataMessage = ResManager.loadKDString("单据对应的结算记录结算日期早于组织的当前日期，无法反审核。", "SettleRecordValidateHelper_1", "fi-arapcommon", new Object[0]);
        QueryUtil queryUtil = new QueryUtil();
        for (Map.Entry<Long, List<DynamicObject>> entry : bill4SettleRecordsMap.entrySet()) {
            Long billId = entry.getKey();
            List<DynamicObject> records = entry.getValue();
            // The voucher check runs first and the date check only when no voucher record was
            // found, so each bill gets at most one message and the voucher message takes
            // precedence.
            boolean isGoOn = true;
            for (DynamicObject record : records) {
                if (record.getBoolean("isvoucher")) {
                    errorMessageMap.put(billId, hasVoucherMessage);
                    isGoOn = false;
                    break;
                }
            }
            if (isGoOn) {
                // Revoke and other operations are blocked only by vouchers, never by dates.
                if ("unaudit".equals(operation)) {
                    for (DynamicObject record : records) {
                        long orgId = record.getLong("org");
                        Date settleDate = record.getDate("settledate");
                        // The initialization record is read for each record's own org field, not
                        // for the orgIds argument.
                        DynamicObject init = queryUtil.getInitObj(orgId, initEntity);
                        //开始日期
                        Date startDate = init.getDate("startdate") == null ? null : DateUtils.getDataFormat(init.getDate("startdate"), true);
                        //当前日期
                        Date currentDate = init.getDate("currentdate") == null ? null : DateUtils.getDataFormat(init.getDate("currentdate"), true);
                        // Falls back to the start date when no current date is set. Example: with
                        // a compare date one day after a record's settle date, the bill is
                        // blocked; with the same day, before is false and the record passes.
                        Date compareDate = currentDate == null ? startDate : currentDate;
                        if (settleDate.before(compareDate)) {
                            errorMessageMap.put(billId, errorDataMessage);
                            break;
                        }
                    }
                }
            }
        }
        // Bills absent from the map passed both checks.
        return errorMessageMap;
    }

    /**
     * 校验单据是否能进行反审核或撤销，用于单据校验，如果返回为null则可以进行
     * @param billPk 单据主键
     * @param orgPk 组织主键
     * @param appId 系统ID
     * @param operation 操作标识
     * @return 错误信息，可操作时为null
     */
    @Deprecated
    public static String validate4Bill(Object billPk, Object orgPk, String appId, String operation) {
        // Main-side matches ignore organization; assist-side matches must also belong to orgPk.
        QFilter mainFilter = new QFilter("mainbillid", "=", billPk);
        QFilter asstFilter = new QFilter("entry.billid", "=", billPk);
        asstFilter.and(new QFilter("org", "=", orgPk));
        String msg = null;
        DynamicObject[] mainRecords = BusinessDataServiceHelper.load("ap_settlerecord", "id,isvoucher,settledate", mainFilter.toArray());
        DynamicObject[] asstRecords = BusinessDataServiceHelper.load("ap_settlerecord", "id,isvoucher,settledate", asstFilter.toArray());
        // 合并两个数组数据
        DynamicObject[] settleRecords = (DynamicObject[])ArrayUtils.addAll(mainRecords, asstRecords);
        // The merged array holds main records first, then assist records; the voucher scan walks
        // it in that order.
        DynamicObject[] records = settleRecords;
        int length = settleRecords.length;

        // The first record with a voucher sets the message for the operation and ends the scan.
        for(int i = 0; i < length; ++i) {
            DynamicObject settleRecord = records[i];
            if (settleRecord.getBoolean("isvoucher")) {
                if ("unaudit".equals(operation)) {
                    msg = ResManager.loadKDString("单据对应的结算记录已生成凭证，无法反审核。", "SettleRecordValidateHelper_0", "fi-arapcommon", new Object[0]);
                } else {
                    msg = ResManager.loadKDString("单据对应的结算记录已生成凭证，无法撤销。", "SettleRecordValidateHelper_2", "fi-arapcommon", new Object[0]);
                }
                break;
            }
        }

        // The date check runs only when no voucher message was set and at least one record exists;
        // orgPk is cast to Long here, so callers must pass a Long.
        if (msg == null && settleRecords.length > 0) {
            //获取组织初始化时间
            String initEntity = "ap".equals(appId) ? "ap_init" : "ar_init";
            InitHelper init = new InitHelper((Long)orgPk, initEntity);
            // Current date, or start date when current is unset, is the cut-off a settle date must
            // not precede.
            Date currentDate = init.getCurrentDate() == null ? init.getStartDate() : init.getCurrentDate();
            DynamicObject[] dateRecords = settleRecords;
            int dateLength = settleRecords.length;

            for(int j = 0; j < dateLength; ++j) {
                DynamicObject settleRecord = dateRecords[j];
                Date settleDate = settleRecord.getDate("settledate");
                // For operations other than unaudit the loop still stops at the first early record
                // but leaves msg null, so revoke is never blocked by dates.
                if (settleDate.before(currentDate)) {
                    if ("unaudit".equals(operation)) {
                        msg = ResManager.loadKDString("单据对应的结算记录结算日期早于组织的当前日期，无法反审核。", "SettleRecordValidateHelper_1", "fi-arapcommon", new Object[0]);
                    }
                    break;
                }
            }

            // Null means the bill may proceed.
            return msg;
        } else {
            return msg;
        }
    }

    /**
     * Matches records where the bill is main or assist in any organization and always reports
     * unaudit messages; orgPk only picks the initialization record for the date check.
     */
    @Deprecated
    public static String validate4Bill(Object billPk, Object orgPk, String appId) {
        QFilter filter = new QFilter("mainbillid", "=", billPk);
        // The or makes one query cover both roles, instead of the two separate loads used by the
        // four-argument overload.
        filter.or(new QFilter("entry.billid", "=", billPk));
        return validate(filter, orgPk, appId);
    }

    @Deprecated
    private static String validate(QFilter filter, Object orgPk, String appId) {
        String msg = null;
        DynamicObject[] settleRecords = BusinessDataServiceHelper.load("ap_settlerecord", "id,isvoucher,settledate", filter.toArray());
        DynamicObject[] records = settleRecords;
        int length = settleRecords.length;
        int i = 0;

        // Skips records without a voucher and stops at the first one that has one, leaving its
        // message in msg.
        while(i < length) {
            DynamicObject settleRecord = records[i];
            if (!settleRecord.getBoolean("isvoucher")) {
                ++i;
                continue;
            }

            msg = ResManager.loadKDString("单据对应的结算记录已生成凭证，无法反审核。", "SettleRecordValidateHelper_0", "fi-arapcommon", new Object[0]);
            break;
        }

        // Dates are checked only if no voucher was found and there are records; a bill with no
        // records returns null at once.
        if (msg == null && settleRecords.length > 0) {
            String initEntity = "ap".equals(appId) ? "ap_init" : "ar_init";
            InitHelper init = new InitHelper((Long)orgPk, initEntity);
            Date currentDate = init.getCurrentDate() == null ? init.getStartDate() : init.getCurrentDate();
            DynamicObject[] dateRecords = settleRecords;
            int dateLength = settleRecords.length;
            int j = 0;

            // Returns null once every record's settle date is on or after the cut-off; an early
            // record sets the date message and breaks out to the final return.
            while(true) {
                if (j >= dateLength) {
                    return msg;
                }

                DynamicObject settleRecord = dateRecords[j];
                Date settleDate = settleRecord.getDate("settledate");
                if (settleDate.before(currentDate)) {
                    msg = ResManager.loadKDString("单据对应的结算记录结算日期早于组织的当前日期，无法反审核。", "SettleRecordValidateHelper_1", "fi-arapcommon", new Object[0]);
                    break;
                }

                ++j;
            }
        }

        // Holds either the voucher message, the date message or null.
        return msg;
    }
}
