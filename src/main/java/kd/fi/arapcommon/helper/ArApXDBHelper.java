/*
 * Supplies query helpers for bills in sharded tables and for splitting large queries by date. The
 * filter builders first ask ShardingHinter whether a table is sharded. If it is, they query source
 * bills, or follow downstream links through BOTPHelper, to build an org/createtime or id filter;
 * otherwise they return null. The public queryDataSet overloads look up an enabled
 * ap_datesegmentquerycfg row for the entity and scene. From that, getDateSegmentedQueryInfo
 * derives date bounds from the caller's filters, getSplitDateFilters cuts the range into segments,
 * and each segment becomes one OrmInput run together in an AlgoX session, with a plain
 * QueryServiceHelper query as fallback.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.DateSegmentQueryInfo;

/**
 * Builds filters for sharded tables and runs date-segmented queries.
 */
public class ArApXDBHelper {

    private static final Log logger = LogFactory.getLog(ArApXDBHelper.class);

    /**
     * Each filter builder below gates its work on this check of the physical table name.
     */
    public static boolean isSharding(String tableName) {
        return ShardingHinter.isSharding(tableName);
    }

    /**
     * Returns an org and createtime filter for verification records of the given bills, or null
     * when the AR or AP record table chosen by isAr is not sharded or no bill row is found.
     */
    public static QFilter getVerifyRecordXDBFilter(String entityName, Object[] billIds, boolean isAr) {
        String tableName = isAr ? "t_ar_verifyrecord" : "t_ap_verifyrecord";

        Boolean isSharding = isSharding(tableName);
        if (isSharding) {
            // Inbound and outbound stock bills read the settlement org from their entry through
            // the entry selector; every other entity reads org from its head.
            boolean isHead = !"im_purinbill".equals(entityName) && !"im_saloutbill".equals(entityName);
            List<String> selector = getSelector(isHead);
            // Rows are ordered by createtime ascending, so the first row carries the earliest
            // creation time, which becomes the inclusive lower bound of the returned filter.
            DataSet bills = QueryServiceHelper.queryDataSet("queryVR4Main", entityName,
                    String.join(",", selector),
                    new QFilter[] { new QFilter("id",  "in", billIds)}, "createtime asc");
            Date createTime = null;
            Set<Long> orgIds = new HashSet<>(8);
            boolean isFirst = true;
            for (Row bill : bills) {
                if (isFirst) {
                    createTime = bill.getDate("createtime");
                    isFirst = false;
                }
                // Duplicate orgs collapse in the set; for stock bills each entry row contributes
                // its own settlement org.
                orgIds.add(bill.getLong("org"));
            }

            // With no matching bills createTime stays null, and this check returns null instead of
            // a filter with a null date.
            if (orgIds.size() > 0) {
                QFilter commonFilter = new QFilter("org", "in", orgIds);
                commonFilter.and(new QFilter("createtime", ">=", createTime));
                return commonFilter;
            }
        }
        return null;
    }

    private static List<String> getSelector(boolean isHead) {
        List<String> queryFields = new ArrayList<>();
        if (isHead) {
            queryFields.add("org");
            queryFields.add("createtime");
        } else {
            // The alias org lets the caller read both selector shapes with the same getLong("org")
            // call.
            queryFields.add("billentry.entrysettleorg org");
            queryFields.add("createtime");
        }
        return queryFields;
    }

    /**
     * Takes core bill entity names mapped to bill numbers, follows each bill's downstream links
     * and returns an id filter over the sales outbound bills found. Returns null when
     * t_im_saloutbill is not sharded or the map is empty; if no targets exist, the filter is an in
     * over an empty set.
     */
    public static QFilter getSalOutBillXDBFilter(Map<String, Set<String>> coreBillTypeMap) {

        boolean isSharding = isSharding("t_im_saloutbill");
        if (isSharding && coreBillTypeMap.size() > 0) {
            Set<Long> saleOutBillIds = new HashSet<>(8);
            Set<Map.Entry<String, Set<String>>> entries = coreBillTypeMap.entrySet();
            for (Map.Entry<String, Set<String>> entry : entries) {
                String entityName = entry.getKey();
                Set<Long> coreBillIds = new HashSet<>(8);
                Set<String> billNoSet = coreBillTypeMap.get(entityName);
                DataSet saleOutBills = getBillsDataSet(entityName, billNoSet);
                for (Row saleOutBill : saleOutBills) {
                    coreBillIds.add(saleOutBill.getLong("id"));
                }
                // The result is keyed by target entity name; only the im_saloutbill entry is used,
                // and a missing key is skipped.
                Map<String, HashSet<Long>> targetBills = BOTPHelper.findTargetBills(entityName, coreBillIds.toArray(new Long[0]));
                Set<Long> saleOutTargetIds = targetBills.get("im_saloutbill");
                if (saleOutTargetIds != null) {
                    // collect the sales out bills pushed down from the core bills
                    saleOutBillIds.addAll(saleOutTargetIds);
                }
            }
            return new QFilter("id", "in", saleOutBillIds);
        }
        return null;
    }

    /**
     * Same traversal as the sales variant, but it applies only when entity is im_purinbill and
     * collects that entity's targets; any other entity gets null.
     */
    public static QFilter getPurInBillXDBFilter(String entity, Map<String, Set<String>> coreBillTypeMap) {

        boolean isSharding = isSharding("t_im_purinbill");
        if (isSharding && "im_purinbill".equals(entity) && coreBillTypeMap.size() > 0) {
            Set<Long> saleOutBillIds = new HashSet<>(8);
            Set<Map.Entry<String, Set<String>>> entries = coreBillTypeMap.entrySet();
            for (Map.Entry<String, Set<String>> entry : entries) {
                String entityName = entry.getKey();
                Set<Long> coreBillIds = new HashSet<>(8);
                Set<String> billNoSet = coreBillTypeMap.get(entityName);

                // resolve core bill ids from their bill numbers
                DataSet saleOutBills = getBillsDataSet(entityName, billNoSet);
                for (Row saleOutBill : saleOutBills) {
                    coreBillIds.add(saleOutBill.getLong("id"));
                }
                Map<String, HashSet<Long>> targetBills = BOTPHelper.findTargetBills(entityName, coreBillIds.toArray(new Long[0]));
                Set<Long> targetBillIds = targetBills.get(entity);
                if (targetBillIds != null) {
                    saleOutBillIds.addAll(targetBillIds);
                }
            }
            return new QFilter("id", "in", saleOutBillIds);
        }
        return null;
    }

    /**
     * Shared by both traversals: resolves bill numbers to ids within the given entity, with no
     * ordering.
     */
    private static DataSet getBillsDataSet(String entityName, Set<String> billNoSet) {
        return QueryServiceHelper.queryDataSet("getSalOutBillXDBFilter", entityName,
                "id", new QFilter[] { new QFilter("billno", "in", billNoSet)}, null);
    }

    /**
     * Wraps the single filter in a one-element list so both overloads share the segmentation path.
     */
    public static DataSet queryDataSet(String entity, String selector, QFilter filter, String orderBy, String scene) {
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(filter);
        return queryDataSet(entity, selector, filters, orderBy, scene);
    }

    /**
     * Queries by date segments when an enabled segmentation config exists for the entity and scene,
     * otherwise runs a plain query.
     */
    public static DataSet queryDataSet(String entity, String selector, List<QFilter> filters, String orderBy,
                                       String scene) {
        // The config row must match the entity and scene and be enabled; it is read through the
        // cache.
        QFilter filter = new QFilter("bizobj", "=", entity);
        filter.and(new QFilter("scene", "=", scene));
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        DynamicObject dateSegmentedQueryCfg = BusinessDataServiceHelper.loadSingleFromCache("ap_datesegmentquerycfg",
                "bizobj,datefield,splitdays,startdate,scene,islessmindate", new QFilter[] { filter });
        // Without a config the plain query runs with the caller's filters unchanged.
        if (dateSegmentedQueryCfg == null) {
            logger.info("dateSegmentedQueryCfg is null");
            return queryDataSet(entity, selector, filters, orderBy);
        }

        DateSegmentQueryInfo queryInfo = getDateSegmentedQueryInfo(dateSegmentedQueryCfg, filters);
        return dateSegmentQueryDataSet(entity, selector, filters, orderBy, queryInfo);
    }

    public static DataSet dateSegmentQueryDataSet(String entity, String selector, List<QFilter> filters, String orderBy,
                                                  DateSegmentQueryInfo queryInfo) {
        // Falls back to a plain query when there is no info, an or'd date condition disabled
        // segmentation, the min date is missing, or splitDays is 0. It also falls back when a
        // known max date is not after the min date or lies at most splitDays from it; for example,
        // splitDays 30 and a 20-day range run the plain query. A null max date skips both range
        // checks.
        if (queryInfo == null || !queryInfo.isCanDateSegmentQuery() || queryInfo.getMinDate() == null
                || queryInfo.getSplitDays() == 0
                || queryInfo.getMaxDate() != null && (!queryInfo.getMaxDate().after(queryInfo.getMinDate())
                || DateUtils.getDiffDays(queryInfo.getMinDate(), queryInfo.getMaxDate()) <= queryInfo.getSplitDays())) {
            logger.info("ArApXDB.queryDataSet-DateSegmentedQueryInfo is\uff1a" + queryInfo);
            return queryDataSet(entity, selector, filters, orderBy);
        }

        List<QFilter> splitDateFilters = getSplitDateFilters(queryInfo);
        List<OrmInput> ormInputList = createOrmInputList(entity, selector, filters, splitDateFilters);
        // All segment inputs run in one AlgoX job with a 30-minute timeout. Because the merged
        // rows come back without an order, sorting is applied afterwards to the combined set.
        DataSet dataSet = queryDataSetByAlgoX(ormInputList.toArray(new OrmInput[0]), 30);
        if (StringUtils.isNotEmpty(orderBy)) {
            // Each comma-separated part of orderBy becomes its own sort key.
            dataSet = dataSet.orderBy(orderBy.split(","));
        }
        return dataSet;
    }

    /**
     * Turns the bounds into non-overlapping filters on the configured date field. This mutates
     * info: a null max date is replaced with the current time, and an open segment for dates from
     * now onwards is added first.
     */
    public static List<QFilter> getSplitDateFilters(DateSegmentQueryInfo info) {
        List<QFilter> splitDateFilters = new ArrayList<>(64);
        if (info.getMaxDate() == null) {
            Date currentDate = new Date();
            info.setMaxDate(currentDate);
            // The current time becomes an exclusive upper bound, so the open segment from now
            // onwards and the first closed segment do not overlap.
            info.setMaxDateCp("<");
            QFilter dateFilter = new QFilter(info.getDateField(), ">=", currentDate);
            splitDateFilters.add(dateFilter);
        }

        // walk backwards from the max date in steps of splitDays
        Date maxDate = info.getMaxDate();
        Date minDate = info.getMinDate();
        String maxDateCp = info.getMaxDateCp();
        // Only the first segment uses the caller's max comparator, such as <=; later ones use <
        // because their upper bound equals the previous segment's inclusive lower bound. Assuming
        // getLastDay steps back splitDays days, splitDays 10 over a 25-day range gives [max-10,
        // max], [max-20, max-10), then min to max-20 with the min comparator.
        while (maxDate.after(minDate)) {
            Date segmentMinDate = DateUtils.getLastDay(maxDate, info.getSplitDays());
            QFilter dateFilter = new QFilter(info.getDateField(), maxDateCp, maxDate);
            maxDateCp = "<";
            // Clamping to minDate ends the loop, since maxDate becomes minDate and after() is then
            // false.
            if (segmentMinDate.before(minDate)) {
                segmentMinDate = minDate;
                dateFilter.and(info.getDateField(), info.getMinDateCp(), minDate);
            } else {
                dateFilter.and(info.getDateField(), ">=", segmentMinDate);
            }
            maxDate = segmentMinDate;
            splitDateFilters.add(dateFilter);
        }

        // Optional tail segment for rows older than the min date, added when the config's
        // islessmindate flag is set.
        if (info.isQueryLessMinDate()) {
            splitDateFilters.add(new QFilter(info.getDateField(), "<", info.getMinDate()));
        }
        return splitDateFilters;
    }

    /**
     * Each input gets a fresh copy of the caller's filters plus exactly one segment filter, so the
     * caller's list is not changed and segments stay separate. An empty segment list yields a
     * single unsplit input.
     */
    private static List<OrmInput> createOrmInputList(String entity, String selector, List<QFilter> filters,
                                                     List<QFilter> splitDateFilters) {
        List<OrmInput> inputList = new ArrayList<>(10);
        List<QFilter> batchFilterList = new ArrayList<>(filters);
        if (splitDateFilters.isEmpty()) {
            OrmInput ormInput = new OrmInput("createOrmInputList", entity, selector,
                    batchFilterList.toArray(new QFilter[0]));
            logger.info("----OrmInput.filter:" + batchFilterList);
            inputList.add(ormInput);
        } else {
            for (QFilter splitDateFilter : splitDateFilters) {
                batchFilterList = new ArrayList<>(filters);
                batchFilterList.add(splitDateFilter);
                OrmInput ormInput = new OrmInput("createOrmInputList", entity, selector,
                        batchFilterList.toArray(new QFilter[0]));
                logger.info("----OrmInput.filter:" + batchFilterList);
                inputList.add(ormInput);
            }
        }
        return inputList;
    }

    /**
     * Reads split size, date field and the less-than-min flag from the config, then scans the
     * caller's top-level filters and their nested filters for bounds on that date field.
     */
    public static DateSegmentQueryInfo getDateSegmentedQueryInfo(DynamicObject dateSegmentedQueryCfg,
                                                                  List<QFilter> filters) {
        DateSegmentQueryInfo info = new DateSegmentQueryInfo();
        int splitDays = dateSegmentedQueryCfg.getInt("splitdays");
        info.setSplitDays(splitDays);
        String dateField = dateSegmentedQueryCfg.getString("datefield");
        info.setDateField(dateField);
        boolean isQueryLessMinDate = dateSegmentedQueryCfg.getBoolean("islessmindate");
        info.setQueryLessMinDate(isQueryLessMinDate);
        Date startDate = dateSegmentedQueryCfg.getDate("startdate");

        // These are read once before the loop and not refreshed, so the comparisons below test
        // against the bounds as they were on entry, not against bounds set by earlier filters.
        Date maxDate = info.getMaxDate();
        Date minDate = info.getMinDate();
        for (QFilter filter : filters) {
            boolean hasDateField = false;
            boolean hasOrOp = false;
            String property = filter.getProperty();
            String cp = filter.getCP();
            Object value = filter.getValue();
            if (dateField.equals(property)) {
                hasDateField = true;
                // Precondition: a filter on the configured date field must hold a Date value, or
                // this cast throws ClassCastException.
                Date dateValue = (Date) value;
                // A < or <= condition sets the upper bound and its comparator, and a > or >=
                // condition sets the lower one. Other comparators such as = leave the bounds
                // unchanged.
                if (("<".equals(cp) || "<=".equals(cp)) && (maxDate == null || dateValue.before(maxDate))) {
                    info.setMaxDate(dateValue);
                    info.setMaxDateCp(cp);
                } else if ((">".equals(cp) || ">=".equals(cp)) && (minDate == null || dateValue.after(minDate))) {
                    info.setMinDate(dateValue);
                    info.setMinDateCp(cp);
                }
            }

            // Nested conditions are also scanned for bounds. A nested "or" only blocks
            // segmentation when the same filter also holds a date condition.
            List<QFilter.QFilterNest> nestQfilters = filter.getNests(true);
            if (!CollectionUtils.isEmpty(nestQfilters)) {
                for (QFilter.QFilterNest qFilterNest : nestQfilters) {
                    String op = qFilterNest.getOp();
                    if ("or".equalsIgnoreCase(op)) {
                        hasOrOp = true;
                    }
                    QFilter nestfilter = qFilterNest.getFilter();
                    String nProperty = nestfilter.getProperty();
                    String nCp = nestfilter.getCP();
                    Object nValue = nestfilter.getValue();
                    if (dateField.equals(nProperty)) {
                        hasDateField = true;
                        Date dateValue = (Date) nValue;
                        if (("<".equals(nCp) || "<=".equals(nCp)) && (maxDate == null || dateValue.before(maxDate))) {
                            info.setMaxDate(dateValue);
                            info.setMaxDateCp(nCp);
                        } else if ((">".equals(nCp) || ">=".equals(nCp))
                                && (minDate == null || dateValue.after(minDate))) {
                            info.setMinDate(dateValue);
                            info.setMinDateCp(nCp);
                        }
                    }
                }
            }

            // a date condition joined by "or" cannot be split into date segments
            if (hasDateField && hasOrOp) {
                // Breaking here leaves later filters unscanned; dateSegmentQueryDataSet then sees
                // the flag and runs a plain query.
                info.setCanDateSegmentQuery(false);
                break;
            }
            // When no lower bound came from the filters, the configured start date is used as an
            // inclusive minimum. With an empty filter list the loop never runs, so this default is
            // not applied.
            if (info.getMinDate() == null) {
                info.setMinDate(startDate);
                info.setMinDateCp(">=");
            }
        }
        return info;
    }

    /**
     * Plain single query named after the entity plus "query"; the elapsed milliseconds are logged.
     */
    private static DataSet queryDataSet(String entity, String selector, List<QFilter> filters, String orderBy) {
        long begin = System.currentTimeMillis();
        DataSet dataSet =
                QueryServiceHelper.queryDataSet(entity + "query", entity, selector, filters.toArray(new QFilter[0]), orderBy);
        long end = System.currentTimeMillis();

        logger.info("---queryDataSet:" + (end - begin));
        return dataSet;
    }

    /**
     * Builds one output over the union of the inputs and commits the job, waiting at most timeout
     * minutes. The result is then read back by the output's id only after commit returns.
     */
    private static DataSet queryDataSetByAlgoX(Input[] inputs, int timeout) {
        long begin = System.currentTimeMillis();
        JobSession session = AlgoX.createSession("queryDataSetByAlgoX");
        DataSetX dataSetX = session.fromInput(inputs);
        DataSetOutput out = new DataSetOutput(dataSetX.getRowMeta());
        String id = out.getId();
        dataSetX.output(out);
        session.commit(timeout, TimeUnit.MINUTES);
        DataSet dataSet = session.readDataSet(id);

        long end = System.currentTimeMillis();
        logger.info("----queryDataSetByAlgoX:" + (end - begin));
        return dataSet;
    }
}
