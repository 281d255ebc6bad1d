/*
 * Groups the source rows by the context's show-key columns and hands each group to
 * AddBalRowGroupReduceFunc. That function also receives the source row meta so it can locate
 * columns while it builds the output rows for each group.
 */
package kd.fi.arapcommon.report.detailv2.transform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.arapcommon.report.detailv2.transform.func.AddBalRowGroupReduceFunc;

/**
 * 增加期初余额行和合计行：按统计维度分组，每组一行期初、本期明细、一行合计
 */
public class AddBalanceRows implements IDataXTransform {

    private ReportDataCtx ctx;

    public AddBalanceRows(ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        return srcData.groupBy(ctx.getShowKeyCols().toArray(new String[0]))
                .reduceGroup(new AddBalRowGroupReduceFunc(ctx, srcData.getRowMeta()));
    }
}
