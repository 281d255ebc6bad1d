/*
 * Runs a check over one entity: it lists the IDs of the bills in scope, loads them in batches of
 * 1000 with the subclass's selector, and checks each bill or each whole batch. Failing bills are
 * gathered into one CheckResult. Callers call setQFilter before getCheckResult, because the scope
 * kept in defaultFilter is read only when the IDs are listed. getBaseFilter is offered to
 * subclasses but is not applied by getCheckResult itself.
 */
package kd.fi.arapcommon.check.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;

/**
 * 健康巡查插件基类：按巡查范围和插件自身条件查出单据，分批加载后逐单或整批检查，
 * 不通过的单据汇总为巡查结果。
 */
public abstract class AbstractDataCheck implements DataCheckService {

    /**
     * 每批加载检查的单据数
     */
    protected static final int BATCH_SIZE = 1000;

    /**
     * 巡查范围条件，由 {@link #setQFilter(QFilter)} 设置，子类可换成适合自身实体的条件
     */
    protected QFilter defaultFilter;

    /**
     * 巡查的实体标识
     */
    public abstract String getEntityName();

    /**
     * 加载单据时的字段，需包含 id 和 billno
     */
    public abstract List<String> listSelector();

    /**
     * 插件自身的过滤条件，可为空
     */
    public abstract QFilter getExtendQFilter();

    /**
     * 是否整批检查：是则调用 {@link #dataCheck(List)}，否则逐单调用 {@link #dataCheck(DynamicObject)}
     */
    public abstract boolean isBatch();

    /**
     * 检查单张单据
     */
    public abstract DataCheckResult dataCheck(DynamicObject bill);

    /**
     * 检查一批单据，结果与单据一一对应、顺序相同
     */
    public abstract List<DataCheckResult> dataCheck(List<DynamicObject> billList);

    @Override
    public void setQFilter(QFilter filter) {
        this.defaultFilter = filter;
    }

    /**
     * 已审核单据
     */
    protected QFilter getBaseFilter() {
        return new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
    }

    @Override
    public CheckResult getCheckResult() {
        CheckResult checkResult = new CheckResult();
        String entityName = getEntityName();
        // IDs are queried once, before any loading, so only bills that match at this moment are
        // checked.
        List<Long> billIds = listBillIds(entityName);
        String selector = String.join(",", listSelector());
        // Example: 2500 IDs give the slices 0–999, 1000–1999 and 2000–2499, and Math.min keeps the
        // last subList end at 2500.
        for (int start = 0; start < billIds.size(); start += BATCH_SIZE) {
            List<Long> batchIds = billIds.subList(start, Math.min(start + BATCH_SIZE, billIds.size()));
            // Only the selector fields are loaded, so listSelector must name id and billno, which
            // checkBatch reads for every failing bill.
            DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, selector,
                    new QFilter[]{new QFilter("id", "in", batchIds)});
            // Failures are appended straight into the result's own list, so the batches add up in
            // one list without copying.
            checkBatch(entityName, Arrays.asList(bills), checkResult.getBills());
        }
        return checkResult;
    }

    private void checkBatch(String entityName, List<DynamicObject> bills, List<AbnormalBillInfo> abnormalBills) {
        if (bills.isEmpty()) {
            return;
        }
        List<DataCheckResult> results;
        if (isBatch()) {
            results = dataCheck(bills);
        } else {
            results = new ArrayList<>(bills.size());
            for (DynamicObject bill : bills) {
                results.add(dataCheck(bill));
            }
        }
        // A null list from a batch check skips the whole batch, so none of its bills is reported.
        if (results == null) {
            return;
        }
        // Results are matched to bills by position. If the list is shorter, the trailing bills
        // count as passed, and extra results are ignored.
        for (int i = 0; i < bills.size() && i < results.size(); i++) {
            DataCheckResult result = results.get(i);
            // A null entry is treated the same as a passing result.
            if (result == null || result.isSuccess()) {
                continue;
            }
            DynamicObject bill = bills.get(i);
            abnormalBills.add(new AbnormalBillInfo(bill.getLong("id"), bill.getString("billno"), entityName,
                    result.getErrorMessage()));
        }
    }

    /**
     * 巡查范围内的单据ID（去重，保持查询顺序）
     */
    private List<Long> listBillIds(String entityName) {
        // With neither filter set, the query gets no condition at all.
        List<QFilter> filters = new ArrayList<>(2);
        if (defaultFilter != null) {
            filters.add(defaultFilter);
        }
        QFilter extendFilter = getExtendQFilter();
        if (extendFilter != null) {
            filters.add(extendFilter);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id", filters.toArray(new QFilter[0]));
        // LinkedHashSet drops repeated IDs while keeping the order in which they were first seen,
        // so batches follow query order.
        Set<Long> ids = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return new ArrayList<>(ids);
    }
}
