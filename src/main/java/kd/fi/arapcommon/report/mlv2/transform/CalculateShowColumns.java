/*
 * Plugs a per-row column calculation into the report's transform chain: every row passes through
 * CalculateColumnMapFunc, which recomputes derived columns using the plan-display flag fixed at
 * construction.
 */
package kd.fi.arapcommon.report.mlv2.transform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.arapcommon.report.mlv2.transform.func.CalculateColumnMapFunc;

/**
 * 计算显示字段
 */
public class CalculateShowColumns implements IDataXTransform {

    private boolean isShowPlan;

    public CalculateShowColumns(boolean isShowPlan) {
        this.isShowPlan = isShowPlan;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        srcData = srcData.map(new CalculateColumnMapFunc(srcData.getRowMeta(), isShowPlan));
        return srcData;
    }
}
