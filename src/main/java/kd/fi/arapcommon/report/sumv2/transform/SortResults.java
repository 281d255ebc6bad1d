/*
 * Reorders a report data set by every show-key column of the report context, each in descending
 * order.
 */
package kd.fi.arapcommon.report.sumv2.transform;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class SortResults implements IDataXTransform {
    private Set<String> showKeys;

    public SortResults(ReportDataCtx ctx) {
        this.showKeys = ctx.getShowKeyCols();
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        List<String> orderByFields = new LinkedList<>();
        for (String key : showKeys) {
            orderByFields.add(key + " desc");   // 对showkey都进行desc排序
        }
        // Key priority follows the iteration order of the set taken from the context.
        return srcData.orderBy(orderByFields.toArray(new String[0]));  // 数据排序
    }
}
