/*
 * Builds and saves an org's close balances for the current period. It loads the org's latest close
 * record dated before the period end and starts the range on the next day, or leaves the start
 * open when no such record exists. BalanceBuilder then builds the balances up to the period end,
 * and they are saved in one batch.
 */
package kd.fi.arapcommon.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.balance.BalanceBuilder;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 关账余额服务：关账时按当期截止日生成并保存余额
 */
public class BalanceService {

    /**
     * True only for the exact app name "ap"; any other value, including null, selects receivable.
     */
    private final boolean isAp;

    private final String closeRecordEntity;

    /**
     * @param appName 应用：ap 应付，其他为应收
     */
    public BalanceService(String appName) {
        this.isAp = "ap".equals(appName);
        this.closeRecordEntity = isAp ? "ap_closerecord" : "ar_closerecord";
    }

    /**
     * 保存关账余额：区间为上一次关账日的次日至当期截止日，没有更早的关账记录时不限起始日期。
     * 当期截止日的关账记录须已保存。
     *
     * @param orgId 组织id
     * @param curPeriod 当前期间
     */
    public void saveBalance(Long orgId, DynamicObject curPeriod) {
        Date endDate = DateUtils.truncateDate(curPeriod.getDate("enddate"));
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // Strictly before endDate, so the close record for the current period end is not picked as
        // the previous close.
        QFilter dateFilter = new QFilter("closedate", "<", endDate);
        DynamicObject[] lastCloseRecords = BusinessDataServiceHelper.load(closeRecordEntity, "id,closedate",
            new QFilter[]{orgFilter, dateFilter}, "closedate desc", 1);
        Date startDate = null;
        if (lastCloseRecords.length > 0) {
            startDate = DateUtils.getDataFormat(DateUtils.getNextDay(lastCloseRecords[0].getDate("closedate"), 1), true);
        }
        BalanceBuilder balanceBuilder = new BalanceBuilder(isAp);
        // endDate is truncated first and then passed through getDataFormat with false, while
        // startDate goes through it with true.
        List<DynamicObject> balances = balanceBuilder.buildBalance(orgId, startDate, DateUtils.getDataFormat(endDate, false));
        // Nothing is saved when the builder returns no balances.
        if (!balances.isEmpty()) {
            SaveServiceHelper.save(balances.toArray(new DynamicObject[0]));
        }
    }
}
