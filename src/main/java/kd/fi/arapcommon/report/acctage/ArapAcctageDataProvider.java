/*
 * Builds the aging report data set for one entity by splitting each row's analysed amounts into
 * one column per aging group, then dropping zero-balance rows and applying the configured sums. In
 * the history-recovery path, raw rows are queried, passed through the optional AcctageAmtReverser,
 * and split in memory by divideAmountIntoGroup. Otherwise, the split is pushed into the query
 * itself as one case expression per group and amount field, built by getGroupCase. The groups list
 * and param are fixed at construction, and both paths produce the same column names via
 * AcctageHelper.getAmountFieldName.
 */
package kd.fi.arapcommon.report.acctage;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.journal.convert.BasedataBatchReader;
import kd.fi.arapcommon.report.SumParam;
import kd.fi.arapcommon.util.DataSetUtils;
import kd.fi.arapcommon.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

public class ArapAcctageDataProvider {
    private static final Log logger = LogFactory.getLog(ArapAcctageDataProvider.class);

    /**
     * May be null, in which case recoverHistoryData returns its input unchanged.
     */
    private AcctageAmtReverser acctageAmtReverser;

    private AcctageRptParam param;

    /**
     * Column order for the group amounts follows this list's order, so reordering it changes which
     * appended column holds which group.
     */
    private List<AcctageGroup> groups;


    public ArapAcctageDataProvider(AcctageRptParam param, AcctageAmtReverser acctageAmtReverser) {
        this.acctageAmtReverser = acctageAmtReverser;
        this.param = param;
        this.groups = param.getGroups();
    }

    /**
     * Both branches must end with a "balance" column, since the filter after them depends on it;
     * summing happens only after zero balances are removed.
     */
    public DataSet query() {
        List<String> queryFields = getQueryFields();
        DataSet rawDataSet = null;
        if (param.isRecoverHistoryData()) {

            logger.info("ArapAcctageDataProvider_0 : search " + param.getEntity() + "  filters is" + param.getFilters());
            rawDataSet = ArApXDBHelper.queryDataSet(param.getEntity(),
                    String.join(",", queryFields),
                    param.getFilters(),
                    null,
                    "acctagequery");

            rawDataSet = recoverHistoryData(rawDataSet);

            rawDataSet = this.divideAmountIntoGroup(rawDataSet);
        } else {
            // queryFields is a fresh list from getQueryFields, so the case columns can be appended
            // here without affecting later calls.
            Pair<String, String>[] analysisAmtFields = param.getAnalysisAmtFields();
            for (AcctageGroup group : groups) {
                for (Pair<String, String> anlaysisField : analysisAmtFields) {
                    queryFields.add(getGroupCase(group, anlaysisField.getKey(), AcctageHelper.getAmountFieldName(group, anlaysisField.getValue())));
                }
            }
            rawDataSet = ArApXDBHelper.queryDataSet(param.getEntity(),
                    String.join(",", queryFields),
                    param.getFilters(),
                    null,
                    "acctagequery");
        }
        //过滤余额为0数据
        rawDataSet = rawDataSet.filter("balance <> 0");
        // When no statistical sum is configured, the filtered detail rows flow straight through to
        // the auto-sum step.
        DataSet statisticalDataSet = rawDataSet;
        if (param.getStatisticalSumParam() != null) {
            statisticalDataSet = DataSetUtils.sum(rawDataSet, param.getStatisticalSumParam());
        }
        DataSet finalResult = statisticalDataSet;
        if (param.isAutoSum()) {
            SumParam sumParam = param.getSumParam();
            SumParam totalSumParam = param.getTotalSumParam();
            // sumParam and totalSumParam are passed together, so the subtotal and grand-total
            // summaries are produced in one call over the statistical data set.
            finalResult = DataSetUtils.sum(statisticalDataSet, Arrays.asList(sumParam, totalSumParam));
        }
        return finalResult;
    }

    /**
     * Returns a select expression that yields the analysed amount when the compare date lies
     * inside the group's window, and 0 otherwise, aliased to the group column. It uses the compare
     * field's key (the source field name), whereas the in-memory split uses its alias.
     */
    private String getGroupCase(AcctageGroup group, String anlaysisAmtField, String alias) {
        Date queryDate = param.getQueryDate();
        String compareDateFieldName = param.getCompareDateField().getKey();

        SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
        //区间 ---  仅有结束天数
        if (group.beginDay == null && group.endDay != null) {
            Date beginDate = DateUtils.getDataFormat(DateUtils.getLastDay(queryDate, group.endDay), true);
            return String.format("case when %s>='%s' then %s else %s end as %s ",
                    compareDateFieldName, sdf.format(beginDate), anlaysisAmtField, 0, alias);
        } else
            //区间 ---  仅有开始天数
            if (group.beginDay != null && group.endDay == null) {
                Date endDate = DateUtils.getDataFormat(DateUtils.getLastDay(queryDate, group.beginDay), false);
                return String.format("case when %s<='%s' then %s else %s end as %s",
                        compareDateFieldName, sdf.format(endDate), anlaysisAmtField, 0, alias);
            } else
                //区间 ---  甲 到 乙
                if (group.beginDay != null && group.endDay != null) {
                    Date beginDate = DateUtils.getDataFormat(DateUtils.getLastDay(queryDate, group.endDay), true);
                    Date endDate = DateUtils.getDataFormat(DateUtils.getLastDay(queryDate, group.beginDay), false);

                    return String.format("case when %s>='%s' and %s<='%s' then %s else %s end as %s",
                            compareDateFieldName, sdf.format(beginDate),
                            compareDateFieldName, sdf.format(endDate),
                            anlaysisAmtField, 0, alias);
                } else {
                    // A group with neither beginDay nor endDay is rejected, which aborts the whole
                    // query.
                    throw new RuntimeException("Acct Age Group Err!");
                }
    }


    /**
     * 恢复历史数据
     */
    private DataSet recoverHistoryData(DataSet detailDataSet) {
        if (acctageAmtReverser != null) {
            return acctageAmtReverser.reverse(detailDataSet);
        }
        return detailDataSet;
    }

    /**
     * 按照日期阶段拆分金额
     */
    private DataSet divideAmountIntoGroup(DataSet dataSet) {
        // The value (alias) is used here because rows from getQueryFields carry the aliased column
        // name.
        String compareDateField = param.getCompareDateField().getValue();
        Field[] fields = dataSet.getRowMeta().getFields();
        // Stays -1 when a column is absent; the master-id replacement below runs only if both
        // columns are found.
        int asstactTypeIndex = -1;
        int asstactIndex = -1;
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if ("asstacttype".equalsIgnoreCase(field.getName())) {
                asstactTypeIndex = i;
            } else if ("asstact".equalsIgnoreCase(field.getName())) {
                asstactIndex = i;
            }
        }


        int oldLength = fields.length;
        // Example: 8 queried columns, 3 groups and 2 analysis fields give 8 + 3*2 = 14 columns.
        int newLength = oldLength + groups.size() * param.getAnalysisAmtFields().length;

        Field[] newFields = Arrays.copyOf(fields, newLength);
        for (int i = 0; i < param.getAnalysisAmtFields().length; i++) {
            for (int j = 0; j < groups.size(); j++) {
                // Columns are laid out field-major: in the example, field i=1 and group j=2 give
                // offset 1*3+2=5, stored at index 8+5=13.
                int offset = i * groups.size() + j;
                newFields[oldLength + offset] = new Field(
                        AcctageHelper.getAmountFieldName(groups.get(j), param.getAnalysisAmtFields()[i].getValue()),
                        DataType.BigDecimalType);
            }
        }

        DataSetBuilder dataSetBuilder = Algo.create("ap.acctagegroup.DivideGroup").createDataSetBuilder(new RowMeta(newFields));
        BasedataBatchReader basedataBatchReader = new BasedataBatchReader();
        for (Iterator<Row> iterator = dataSet.iterator(); iterator.hasNext(); ) {

            Row row = iterator.next();
            Object[] rowData = new Object[newLength];
            for (int i = 0; i < oldLength; i++) {
                rowData[i] = row.get(i);
            }
            if (asstactTypeIndex >= 0 && asstactIndex >= 0) {
                // Every counterparty pair is registered during this first pass so that the reader
                // has them all before any read in the second pass.
                basedataBatchReader.addParam((String) rowData[asstactTypeIndex], rowData[asstactIndex]);
            }
            for (int i = oldLength; i < newLength; i++) {
                // Unmatched groups hold zero instead of null, which the BigDecimal parse below
                // relies on for the first group column.
                rowData[i] = BigDecimal.ZERO;
            }
            Date compareDate = row.getDate(compareDateField);
            for (int i = 0; i < param.getAnalysisAmtFields().length; i++) {
                String anlaysisField = param.getAnalysisAmtFields()[i].getValue();
                for (int j = 0; j < groups.size(); j++) {
                    AcctageGroup group = groups.get(j);
                    // When group 0 matches, the scan continues, so the row can also fill one later
                    // group. The first later group that matches ends the scan for this field.
                    if (AcctageHelper.match(group, param.getQueryDate(), compareDate)) {
                        Object amt = row.get(anlaysisField);
                        int offset = i * groups.size() + j;
                        rowData[oldLength + offset] = amt;
                        if (j != 0) {
                            break;
                        }
                    }
                }
            }

            if (param.getIsHyperLinkClick())  //穿透时如果余额不为0才显示
            {
                // Reads the first appended column, which is the first analysis field in the first
                // group. The row is kept only if that amount is non-zero.
                BigDecimal balanceAmount = new BigDecimal(rowData[oldLength].toString());
                if (balanceAmount.compareTo(BigDecimal.ZERO) != 0) {
                    dataSetBuilder.append(rowData);
                }
            } else {
                dataSetBuilder.append(rowData);
            }


        }
        // The rows are materialised first, so all reads below happen after registration has
        // finished. The second builder copies each row, changing only asstact.
        DataSet tempDataSet = dataSetBuilder.build();
        dataSetBuilder = Algo.create("ap.acctagegroup.DivideGroup").createDataSetBuilder(new RowMeta(newFields));
        while (tempDataSet.hasNext()) {
            Row row = tempDataSet.next();
            Object[] rowData = new Object[newLength];
            for (int i = 0; i < newLength; i++) {
                rowData[i] = row.get(i);
            }
            if (asstactTypeIndex >= 0 && asstactIndex >= 0) {
                DynamicObject basedata = basedataBatchReader.read((String) rowData[asstactTypeIndex], rowData[asstactIndex]);
                if (basedata != null) {
                    long masterId = basedata.getLong("masterid");
                    // asstact is replaced only when base data is found and its masterid is
                    // non-zero; otherwise the original value stays.
                    if (masterId != 0) {
                        rowData[asstactIndex] = masterId;
                    }
                }
            }
            dataSetBuilder.append(rowData);
        }
        return dataSetBuilder.build();
    }


    /**
     * 获取查询字段
     */
    private List<String> getQueryFields() {
        List<String> queryFields = new ArrayList<>();
        boolean containsId = false;
        for (Pair<String, String> field : param.getSelectors()) {
            if ("id".equals(field.getKey())) {
                containsId = true;
            }
            if ("entitykey".equals(field.getKey())) {
                queryFields.add(String.format(" '%s' as entitykey", param.getEntity()));
                continue;
            }
            queryFields.add(field.getKey() + " as " + field.getValue());
        }
        if (!containsId) {
            queryFields.add("id");
        }
        String compareDateField = param.getCompareDateField().getKey() + " as " + param.getCompareDateField().getValue();
        // The check matches either the bare key or the exact "key as alias" text, so the compare
        // date is never selected twice in those two forms.
        if (!queryFields.contains(param.getCompareDateField().getKey()) && !queryFields.contains(compareDateField)) {
            queryFields.add(compareDateField);
        }
        if (param.getEntryName() != null) {
            // The entry's own id is aliased entryid, keeping it apart from the header id.
            queryFields.add(param.getEntryName() + ".id as entryid");
        }

        return queryFields;
    }


}
