/*
 * Recomputes two report columns row by row: the amount to pay becomes the locked amount minus the
 * settled amount, and the plan sequence is reset to zero when plans are hidden. Column positions
 * are resolved once from the row metadata, and output rows keep that same metadata.
 */
package kd.fi.arapcommon.report.mlv2.transform.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.util.TransformUtil;

/**
 * 计算报表字段
 */
@SuppressWarnings("serial")
public class CalculateColumnMapFunc extends MapFunction {

    private RowMeta rowMeta;

    private Map<String, Integer> indexs;

    private boolean isShowPlan;

    public CalculateColumnMapFunc(RowMeta rowMeta, boolean isShowPlan) {
        // rowMeta must be assigned before buildIndexs runs, because the index lookup reads it.
        this.rowMeta = rowMeta;
        this.indexs = buildIndexs();
        this.isShowPlan = isShowPlan;
    }

    /**
     * 构建字段索引
     */
    private Map<String, Integer> buildIndexs() {
        List<String> columns = new ArrayList<>(4);
        columns.add("topayamt");
        columns.add("lockedamt");
        columns.add("settledamt");
        columns.add("planseq");
        return TransformUtil.buildIndexs(rowMeta, columns);
    }

    @Override
    public RowX map(RowX rowX) {
        BigDecimal lockedAmt = rowX.getBigDecimal(indexs.get("lockedamt"));
        BigDecimal settledAmt = rowX.getBigDecimal(indexs.get("settledamt"));
        // Example: locked 100 and settled 30 give topayamt 70; both amounts must be non-null for
        // the subtraction.
        rowX.set(indexs.get("topayamt"), lockedAmt.subtract(settledAmt));
        if (!isShowPlan) {
            rowX.set(indexs.get("planseq"), 0);
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
