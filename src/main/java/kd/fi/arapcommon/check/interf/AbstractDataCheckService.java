/*
 * Base class for the services that DataCheckHelper runs for each check item. listBillIds queries
 * the distinct IDs of the parameter's entity within its organisation and business-date range.
 * check splits those IDs into batches of 1000 and collects what the subclass's doCheck reports.
 * Subclasses must implement doCheck and may override getFilter to change the scope.
 */
package kd.fi.arapcommon.check.interf;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.check.base.AbnormalBillInfo;
import kd.fi.arapcommon.check.param.DataCheckTaskParam;

/**
 * 数据检查服务基类：按检查参数查出待检查单据，分批交给子类检查
 */
public abstract class AbstractDataCheckService {

    /**
     * 每批检查的单据数
     */
    protected static final int BATCH_SIZE = 1000;

    /**
     * 具体检查逻辑
     *
     * @param param  检查参数
     * @param idList 本批单据ID
     * @return 异常单据列表
     */
    protected abstract List<AbnormalBillInfo> doCheck(DataCheckTaskParam param, List<Long> idList);

    /**
     * 检查单据过滤条件：组织，业务日期在开始、截止日期之间（含两端）
     */
    protected QFilter getFilter(DataCheckTaskParam param) {
        // The organisation condition is always present. Each date bound is added only when set, so
        // with both dates null only the organisation limits the query.
        QFilter filter = new QFilter("org", "=", param.getOrgId());
        if (param.getBeginDate() != null) {
            filter.and("bizdate", ">=", param.getBeginDate());
        }
        if (param.getEndDate() != null) {
            filter.and("bizdate", "<=", param.getEndDate());
        }
        return filter;
    }

    /**
     * 待检查单据ID
     *
     * @param param 检查参数
     * @return 单据ID（去重）
     */
    public List<Long> listBillIds(DataCheckTaskParam param) {
        DynamicObjectCollection rows = QueryServiceHelper.query(param.getEntity(), "id",
                new QFilter[]{getFilter(param)});
        // Repeated IDs are dropped while the query order is kept.
        Set<Long> ids = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return new ArrayList<>(ids);
    }

    /**
     * 分批检查单据
     *
     * @param param  检查参数
     * @param idList 待检查单据ID
     * @return 全部异常单据
     */
    public List<AbnormalBillInfo> check(DataCheckTaskParam param, List<Long> idList) {
        List<AbnormalBillInfo> abnormalBills = new ArrayList<>(16);
        for (int start = 0; start < idList.size(); start += BATCH_SIZE) {
            // Each batch is copied into its own list, so doCheck can keep or change it without
            // touching idList. Example: 2500 IDs give batches of 1000, 1000 and 500, and an empty
            // list calls doCheck zero times.
            List<Long> batchIds = new ArrayList<>(idList.subList(start, Math.min(start + BATCH_SIZE, idList.size())));
            List<AbnormalBillInfo> batchResult = doCheck(param, batchIds);
            // A null batch result is skipped, so doCheck may return null for a batch with no
            // abnormal bills.
            if (batchResult != null) {
                abnormalBills.addAll(batchResult);
            }
        }
        return abnormalBills;
    }
}
