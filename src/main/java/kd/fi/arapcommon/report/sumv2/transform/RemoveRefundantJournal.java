/*
 * Drops journal rows that an org's close balance already covers. It first derives the latest
 * normalised close date for each org from the parameter's closeInfoMap. A reduce function then
 * keeps only rows whose bizdate is after their org's close date. Rows are also kept when the org
 * or bizdate column is missing, when the org has no close date, or when the bizdate is null. With
 * no close dates at all, the dataset is returned untouched.
 */
package kd.fi.arapcommon.report.sumv2.transform;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.util.TransformUtil;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.SumRptParam;

/**
 * 去掉已计入余额的流水：流水按最小关账日期取数，组织自己的关账日期更晚时，
 * 该组织关账日及之前的流水已在其余额中，需去掉。
 */
public class RemoveRefundantJournal implements IDataXTransform {

    private SumRptParam param;

    public RemoveRefundantJournal(SumRptParam param) {
        this.param = param;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Computed once on the calling side and passed into the reduce function, so every group
        // checks against the same ready map.
        Map<Long, Date> orgCloseDates = getOrgCloseDates();
        if (orgCloseDates.isEmpty()) {
            // An empty map means no row can be removed, so the reduce step is skipped entirely.
            return srcData;
        }
        return srcData.reduceGroup(new RemoveJournalReduceFunc(srcData.getRowMeta(), orgCloseDates));
    }

    /**
     * 各组织的关账日期（当天结束时刻）
     */
    private Map<Long, Date> getOrgCloseDates() {
        Map<Long, Date> orgCloseDates = new HashMap<>(8);
        Map<Long, Map<Long, Date>> closeInfoMap = param.getCloseInfoMap();
        if (closeInfoMap == null) {
            return orgCloseDates;
        }
        for (Map.Entry<Long, Map<Long, Date>> entry : closeInfoMap.entrySet()) {
            for (Date closeDate : entry.getValue().values()) {
                // Each close date is normalised through DateUtils.getDataFormat with false; a null
                // result is ignored by the check below.
                Date endOfDay = DateUtils.getDataFormat(closeDate, false);
                Date current = orgCloseDates.get(entry.getKey());
                // Keeps the latest date for each org key from the outer map. For example, an org
                // with two close records keeps whichever normalised date is later.
                if (endOfDay != null && (current == null || endOfDay.after(current))) {
                    orgCloseDates.put(entry.getKey(), endOfDay);
                }
            }
        }
        return orgCloseDates;
    }

    /**
     * 保留业务日期晚于所属组织关账日期的流水
     */
    private static class RemoveJournalReduceFunc extends GroupReduceFunction {

        private static final long serialVersionUID = 1L;

        private RowMeta rowMeta;
        private Map<Long, Date> orgCloseDates;
        /**
         * Positions of org and bizdate in rowMeta, looked up once by name; a missing column turns
         * the filter off for every row.
         */
        private Map<String, Integer> indexs;

        RemoveJournalReduceFunc(RowMeta rowMeta, Map<Long, Date> orgCloseDates) {
            this.rowMeta = rowMeta;
            this.orgCloseDates = orgCloseDates;
            List<String> columns = new ArrayList<>(2);
            columns.add("org");
            columns.add("bizdate");
            this.indexs = TransformUtil.buildIndexs(rowMeta, columns);
        }

        @Override
        public void reduce(Iterable<RowX> rows, Collector collector) {
            Integer orgIdx = indexs.get("org");
            Integer bizDateIdx = indexs.get("bizdate");
            for (RowX row : rows) {
                if (orgIdx != null && bizDateIdx != null) {
                    Date closeDate = orgCloseDates.get(row.getLong(orgIdx));
                    Date bizDate = row.getDate(bizDateIdx);
                    // The comparison is inclusive, so a bizdate equal to the close date is dropped
                    // and only strictly later rows are collected.
                    if (closeDate != null && bizDate != null && !bizDate.after(closeDate)) {
                        continue;
                    }
                }
                collector.collect(row);
            }
        }

        @Override
        public RowMeta getResultRowMeta() {
            // Rows are passed through unchanged, so the output keeps the input layout.
            return rowMeta;
        }
    }
}
