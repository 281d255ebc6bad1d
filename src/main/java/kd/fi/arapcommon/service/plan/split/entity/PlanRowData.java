/*
 * Pairs a detail group with a share rate and a due date to describe one plan row.
 * convertDetailSplitDimension flattens a list of such rows into a lookup from each detail row
 * index to the split identifier of the group that holds it.
 */
package kd.fi.arapcommon.service.plan.split.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanRowData {
    /**
     * 明细分组信息
     */
    private DetailGroupData groupData;

    /**
     * 分配比例
     */
    private BigDecimal rate;

    /**
     * 到期日
     */
    private Date dueDate;

    public PlanRowData() {
    }

    public PlanRowData(DetailGroupData groupData, Date dueDate) {
        this.groupData = groupData;
        this.dueDate = dueDate;
        // Without an explicit rate the row takes the whole group, expressed as a percentage with
        // scale 2.
        this.rate = new BigDecimal("100.00");
    }

    public PlanRowData(DetailGroupData groupData, BigDecimal rate, Date dueDate) {
        this.groupData = groupData;
        this.rate = rate;
        this.dueDate = dueDate;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public DetailGroupData getGroupData() {
        return groupData;
    }

    public void setGroupData(DetailGroupData groupData) {
        this.groupData = groupData;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    /**
     * 返回：key-明细行号；value-拆分维度
     *
     * @param planRowDatas
     * @return
     */
    public static Map<Integer, Integer> convertDetailSplitDimension(List<PlanRowData> planRowDatas) {
        // An empty input list yields an empty map; if the same detail index appears in more than
        // one row's group, the row processed last decides its value. A row with a null group or
        // null index list fails here.
        Map<Integer, Integer> result = new HashMap<>(8);
        for (PlanRowData planRowData : planRowDatas) {
            DetailGroupData groupData = planRowData.getGroupData();
            int splitDimensionId = groupData.getSplitDimensionId();
            List<Integer> detailEntryIndexs = groupData.getDetailEntryIndexs();
            for (Integer detailEntryIndex : detailEntryIndexs) {
                result.put(detailEntryIndex, splitDimensionId);
            }
        }
        return result;
    }
}
