/*
 * Rebuilds one organization's balance rows from its close records. It finds the last close before
 * the rebuild date and loads that close plus all later ones in ascending order. It then splits the
 * timeline into date ranges that each end on a close date, and deletes existing balance rows whose
 * closeid belongs to those ranges. Finally it builds and saves balances per range with
 * BalanceBuilder, after the delete so the new rows are not removed.
 */
package kd.fi.arapcommon.balance;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 重建余额表
 */
public class BalanceRebuildService {

    //组织
    private Long orgId;
    //日期
    private Date rebuildDate;
    //关账单
    private String closeRecordEntity;
    //余额表
    private String balanceEntity;

    /**
     * Only app "ap" selects the AP entities; any other value, including null, is treated as AR.
     */
    private boolean isAp;

    public BalanceRebuildService(Long orgId, Date date, String app) {
        this.orgId = orgId;
        this.isAp = "ap".equals(app);
        // The rebuild date is normalized with the same true flag that is used for range start
        // dates.
        this.rebuildDate = DateUtils.getDataFormat(date, true);
        if ("ap".equals(app)) {
            this.closeRecordEntity = "ap_closerecord";
            this.balanceEntity = "ap_newbalance";
        } else {
            this.closeRecordEntity = "ar_closerecord";
            this.balanceEntity = "ar_balance";
        }
    }

    public void rebuild(){
        // 从上一次关账日起的关账单，升序
        DynamicObject[] laterCloseRecords = queryLaterCloseRecords();

        // With no close records, nothing is deleted or rebuilt.
        if (ObjectUtils.isEmpty(laterCloseRecords)){
            // 缺少关账记录
            return;
        }


        List<Pair<Date, Date>> rangeList = new ArrayList<>(64);
        List<Long> closeIdList = new ArrayList<>(64);

        // This holds only when no close exists before the rebuild date, because the query then
        // starts at the rebuild date itself. In that case the first range has no start. When an
        // earlier close does exist, its range is left untouched. For example, with closes on Jan
        // 31, Feb 28 and Mar 31 and a rebuild date of Mar 10, the records are Feb 28 and Mar 31,
        // and the loop yields one range, Mar 1 to Mar 31, tied to the Mar 31 id.
        if (laterCloseRecords[0].getDate("closedate").compareTo(rebuildDate)>=0){
            // 首段区间：无起始日期，截止到首个关账日
            ImmutablePair<Date, Date> firstDateRange =
                    new ImmutablePair<>(
                            null,
                            DateUtils.getDataFormat(laterCloseRecords[0].getDate("closedate"),false)
                    );
            rangeList.add(firstDateRange);
            closeIdList.add(laterCloseRecords[0].getLong("id"));
        }

        // Each step pairs a close with the next one, so the range is the day after close i through
        // close i+1, recorded under close i+1's id.
        for (int i = 0; i < laterCloseRecords.length -1; i++) {
            // 第i个关账日的次日 至 第i+1个关账日
            Date nextDay = DateUtils.getNextDay(laterCloseRecords[i].getDate("closedate"), 1);
            ImmutablePair<Date, Date> dateRange = new ImmutablePair<>(
                    DateUtils.getDataFormat(nextDay,true),
                    DateUtils.getDataFormat(laterCloseRecords[i+1].getDate("closedate"),false)
            );
            rangeList.add(dateRange);
            closeIdList.add(laterCloseRecords[i+1].getLong("id"));
        }

        // 重建前，先删除
        QFilter qFilter = new QFilter("closeid","in",closeIdList);
        // Only balance rows tagged with the rebuilt close ids are deleted.
        DeleteServiceHelper.delete(this.balanceEntity, new QFilter[]{qFilter});

        for (Pair<Date, Date> dateRange : rangeList) {
            // A new builder is created for every range, so no state carries over between periods.
            BalanceBuilder balanceBuilder = new BalanceBuilder(this.isAp);
            List<DynamicObject> balance = balanceBuilder.buildBalance(this.orgId, dateRange.getLeft(), dateRange.getRight());
            SaveServiceHelper.save(balance.toArray(new DynamicObject[0]));
        }


    }

    /**
     * 从该日期之前最近一次关账日起的关账单，升序
     */
    private DynamicObject[] queryLaterCloseRecords(){
        Date lastCloseDate = this.queryLastCloseDate();
        // The start date is normalized with the start-of-range flag, so the earlier close itself
        // is included in the result.
        QFilter dateFilter = new QFilter("closedate",">=", DateUtils.getDataFormat(lastCloseDate,true));
        QFilter orgFilter = new QFilter("org","=",this.orgId);
        return BusinessDataServiceHelper.load(
                this.closeRecordEntity,
                "id,closedate",
                new QFilter[]{dateFilter,orgFilter},
                "closedate asc"
        );
    }

    /**
     * 该日期之前一单的关账日期，没有则取该日期
     */
    private Date queryLastCloseDate(){
        // The strict less-than means a close falling on the rebuild date is not treated as the
        // earlier close. Only the newest matching row is loaded.
        QFilter dateFilter = new QFilter("closedate","<",this.rebuildDate);
        QFilter orgFilter = new QFilter("org","=",this.orgId);
        DynamicObject[] closeRecords = BusinessDataServiceHelper.load(
                this.closeRecordEntity,
                "id,closedate",
                new QFilter[]{dateFilter,orgFilter},
                "closedate desc",
                1
        );
        if (closeRecords.length == 0){
            return this.rebuildDate;
        }
        return closeRecords[0].getDate("closedate");
    }


}
