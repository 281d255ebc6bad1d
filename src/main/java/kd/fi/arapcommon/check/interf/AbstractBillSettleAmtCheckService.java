/*
 * Flags bills where an entry's stored settled amount differs from the total of its settlement
 * records. doCheck first builds a map from entry id to settled amount out of ap_settlerecord via
 * getEntrySettleMap. It then queries the subclass's getSelector fields for the bills in idList and
 * compares row by row. The selector must supply the columns id, billno, entryid and
 * entrysettleamt, because doCheck reads those names.
 */
package kd.fi.arapcommon.check.interf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.check.base.AbnormalBillInfo;
import kd.fi.arapcommon.check.param.DataCheckTaskParam;
import kd.fi.arapcommon.util.DataSetUtils;

/**
 * 校验定义 检查已结算金额是否与结算记录表相同
 *
 */
public abstract class AbstractBillSettleAmtCheckService extends AbstractDataCheckService {
    /**
     * 具体检查逻辑
     *
     * @param param
     * @return 异常单据列表
     */
    @Override
    protected List<AbnormalBillInfo> doCheck(DataCheckTaskParam param, List<Long> idList) {
        List<AbnormalBillInfo> abnormalBillList = new ArrayList<>(10);
        Map<Long, BigDecimal> entrySettleMap = getEntrySettleMap(param, idList);

        DataSet billEntryDataSet = QueryServiceHelper.queryDataSet("doCheck-querybill", param.getEntity(),
                String.join(",", getSelector()),
                new QFilter[]{new QFilter("id", "in", idList)}, "");

        // Records bills already reported; add returns false on a repeat, so a bill with several
        // mismatched entries yields one AbnormalBillInfo.
        Set<Long> abnormalIdSet = new HashSet<>(8);
        Set<Long> keySet = entrySettleMap.keySet();
        for (Row row : billEntryDataSet) {
            Long id = row.getLong("id");
            String billno = row.getString("billno");
            Long entryid = row.getLong("entryid");
            // 头上已结算金额
            if (0L == entryid) {
                continue;
            }

            BigDecimal entrySettleAmt = row.getBigDecimal("entrysettleamt");
            // 结算记录统计的结算金额
            BigDecimal settleRecordAmt;
            if (keySet.contains(entryid)) {
                settleRecordAmt = entrySettleMap.get(entryid);
            } else {
                settleRecordAmt = BigDecimal.ZERO;
            }

            // compareTo ignores scale, so 100.00 and 100 are treated as equal.
            if (entrySettleAmt.compareTo(settleRecordAmt) != 0 && abnormalIdSet.add(id)) {
                AbnormalBillInfo billInfo = new AbnormalBillInfo(id, billno, param.getEntity(),
                        ResManager.loadKDString("分录已结算金额与结算记录统计的结算金额不相等，请检查。",
                                "AbstractBillSettleAmtCheckService_0", "fi-arapcommon",
                                new Object[0]));
                abnormalBillList.add(billInfo);
            }
        }
        return abnormalBillList;
    }

    protected Map<Long, BigDecimal> getEntrySettleMap(DataCheckTaskParam param, List<Long> idList) {
        // Records where the bill is the main bill, keyed by the header's main bill and entry ids.
        DataSet mainDataSet = QueryServiceHelper.queryDataSet("doCheck-main", "ap_settlerecord",
                "mainbillid billid,mainbillentryid billentryid,totalsettleamt settleamt",
                new QFilter[]{
                        new QFilter("mainbillid", "in", idList),
                }, "");
        // Records where the bill appears in a record entry, limited to the task's org and
        // excluding the four listed settlerelation values.
        DataSet asstDataSet = QueryServiceHelper.queryDataSet("doCheck-asst", "ap_settlerecord",
                "entry.billid billid,entry.billentryid billentryid,entry.settleamt settleamt",
                new QFilter[]{
                        new QFilter("entry.billid", "in", idList),
                        new QFilter("org", "=", param.getOrgId()),
                        new QFilter("settlerelation", "not in", new Object[]{"paytrans", "transwar", "artransfer", "artranswar"})
                }, "");

        DataSet settleDataDataSet = DataSetUtils.union(mainDataSet, asstDataSet);
        // Sums settleamt per pair of bill id and entry id; the loop below then folds these sums by
        // entry id alone.
        DataSet settleGroupDataSet = settleDataDataSet.groupBy(new String[]{"billid", "billentryid"}).sum("settleamt").finish();
        // map <结算单的billentryid,结算金额>
        Map<Long, BigDecimal> entrySettleMap = new HashMap<>(8);
        for (Row row : settleGroupDataSet) {
            Long billEntryid = row.getLong("billentryid");
            // Example: the groups (bill 1, entry 7, 30) and (bill 2, entry 7, 20) leave entry 7
            // with 50.
            BigDecimal entrySettleAmt = entrySettleMap.get(billEntryid);
            if (entrySettleAmt == null) {
                entrySettleAmt = row.getBigDecimal("settleamt");
            } else {
                entrySettleAmt = entrySettleAmt.add(row.getBigDecimal("settleamt"));
            }
            entrySettleMap.put(billEntryid, entrySettleAmt);
        }
        return entrySettleMap;
    }

    public abstract List<String> getSelector();
}
