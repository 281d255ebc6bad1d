/*
 * Builds a DataSet of opening balances per dimension for several organizations as of a start date.
 * For each organization it looks up a close record through CloseRecordService; if found, that
 * close's balance rows are unioned with journals dated after its close date and before the start
 * date, otherwise with all journals before the start date. The pieces are unioned across
 * organizations, then grouped by the requested dimensions with periodamt and localperiodamt
 * summed. The balance type chooses the entities and the amount expressions.
 */
package kd.fi.arapcommon.balance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.CloseRecordService;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 期初余额查询：某日的期初余额 = 该日前最近一次关账的余额 + 关账日次日至该日前一天的流水。
 * 结果列为余额维度字段及 periodamt（原币）、localperiodamt（本位币）。
 */
public class BalanceQuerier {

    private final BalanceType balanceType;

    private final BalJouMapper mapper;

    public BalanceQuerier(BalanceType balanceType) {
        this.balanceType = balanceType;
        this.mapper = BalJouMapper.getMapper(balanceType.isAp());
    }

    /**
     * 查询期初余额
     *
     * @param orgIds            组织ID
     * @param startDate         期初日期（取该日之前的余额）
     * @param balanceDimensions 余额维度字段，结果按这些字段汇总
     * @param customFilters     余额与流水共用的其他过滤条件，字段名按余额维度
     * @return 维度字段 + periodamt + localperiodamt
     */
    public DataSet queryBalance(List<Long> orgIds, Date startDate, List<String> balanceDimensions,
                                List<QFilter> customFilters) {
        // A null filter list becomes empty, so both queries add only their own filters.
        List<QFilter> commonFilters = customFilters == null ? Collections.emptyList() : customFilters;
        Date beginOfStartDate = DateUtils.getDataFormat(startDate, true);
        CloseRecordService closeRecordService = new CloseRecordService(balanceType.isAp());
        DataSet result = null;
        for (Long orgId : orgIds) {
            // When beginOfStartDate is null no close record is looked up and no date bound is put
            // on the journals.
            DynamicObject closeRecord = beginOfStartDate == null ? null
                    : closeRecordService.queryCloseRecord(orgId, DateUtils.getLastDay(beginOfStartDate, 1));
            Date closeDate = null;
            if (closeRecord != null) {
                closeDate = closeRecord.getDate("closedate");
                // Balance rows and journals come out under the same column names, so union can
                // stack them.
                result = union(result, queryClosedBalance(orgId, closeRecord.getLong("id"), balanceDimensions, commonFilters));
            }
            // Journals are queried for each organization even when it has a close, to cover the
            // days after the close date.
            result = union(result, queryJournals(new QFilter("org", "=", orgId), closeDate, beginOfStartDate,
                    balanceDimensions, commonFilters));
        }
        // With no organizations the loop adds nothing; without this query result would stay null
        // and groupBy below would fail.
        if (result == null) {
            // 没有组织时结果为空，列与有数据时相同
            result = queryJournals(new QFilter("org", "in", orgIds), null, beginOfStartDate, balanceDimensions, commonFilters);
        }
        // Example: a closed balance of 100 and journals of 30 and -10 for one dimension value give
        // periodamt 120.
        return result.groupBy(balanceDimensions.toArray(new String[0])).sum("periodamt").sum("localperiodamt").finish();
    }

    /**
     * 关账记录上的余额（期末）
     */
    private DataSet queryClosedBalance(Long orgId, long closeId, List<String> balanceDimensions, List<QFilter> customFilters) {
        List<String> selectors = new ArrayList<>(balanceDimensions);
        // The type's expression, such as finbalance-prepaidbalance, is aliased periodamt; the
        // local form prefixes each field with "local".
        selectors.add(balanceType.getBalanceExpr(false) + " as periodamt");
        selectors.add(balanceType.getBalanceExpr(true) + " as localperiodamt");
        List<QFilter> filters = new ArrayList<>(customFilters.size() + 2);
        filters.add(new QFilter("closeid", "=", closeId));
        filters.add(new QFilter("org", "=", orgId));
        // Custom filters use balance field names, which apply directly to the balance entity.
        filters.addAll(customFilters);
        return QueryServiceHelper.queryDataSet("BalanceQuerier.queryBalance", balanceType.getBalanceEntity(),
                String.join(",", selectors), filters.toArray(new QFilter[0]), null);
    }

    /**
     * 关账日之后、期初日期之前的流水，维度以余额字段名为别名
     */
    private DataSet queryJournals(QFilter orgFilter, Date closeDate, Date beginOfStartDate, List<String> balanceDimensions,
                                  List<QFilter> customFilters) {
        List<String> selectors = new ArrayList<>(balanceDimensions.size() + 2);
        for (String balanceDimension : balanceDimensions) {
            String journalField = mapper.getJournalField(balanceDimension);
            // Dimensions with no journal mapping keep their balance name; aliasing to the balance
            // name lets these rows union with the balance rows.
            selectors.add((journalField == null ? balanceDimension : journalField) + " as " + balanceDimension);
        }
        selectors.add(balanceType.getJournalExpr(false) + " as periodamt");
        selectors.add(balanceType.getJournalExpr(true) + " as localperiodamt");
        List<QFilter> filters = new ArrayList<>(customFilters.size() + 3);
        filters.add(orgFilter);
        if (closeDate != null) {
            // Strictly after the false-flag form of the close date, so journals dated on or before
            // the close day are excluded.
            filters.add(new QFilter("bizdate", ">", DateUtils.getDataFormat(closeDate, false)));
        }
        if (beginOfStartDate != null) {
            // Strictly before the start of the start date, so that day's journals are not part of
            // the opening balance.
            filters.add(new QFilter("bizdate", "<", beginOfStartDate));
        }
        filters.addAll(customFilters);
        return QueryServiceHelper.queryDataSet("BalanceQuerier.queryJournal", balanceType.getJournalEntity(),
                String.join(",", selectors), filters.toArray(new QFilter[0]), null);
    }

    /**
     * The first piece starts the chain; later ones are appended with DataSet.union.
     */
    private static DataSet union(DataSet first, DataSet second) {
        return first == null ? second : first.union(second);
    }
}
