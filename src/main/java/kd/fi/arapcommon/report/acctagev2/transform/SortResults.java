/*
 * Orders the report rows by each shown key column descending and, when results are listed per
 * bill, then by bill number, plan sequence for plan aging, and compare date ascending.
 */
package kd.fi.arapcommon.report.acctagev2.transform;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.arapcommon.report.acctagev2.AcctageParam;

/**
 * 排序（分组维度+单据号）
 *
 */
public class SortResults implements IDataXTransform {

    private Set<String> showKeys;
    private boolean showByBill;
    private boolean isPlan;

    public SortResults(ReportDataCtx ctx) {
        showKeys = ctx.getShowKeyCols();
        AcctageParam param = (AcctageParam) ctx.getParam(AcctageParam.class.getName());
        showByBill = param.isShowByBill();
        AcctageParam reportParam = (AcctageParam) ctx.getParam(AcctageParam.class.getName());
        // Plan aging is detected only by the compare date field key being planduedate.
        isPlan = ("planduedate".equals(reportParam.getCompareDateField().getKey()));
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Example: shown keys org and asstact, with per-bill display and plan aging, give org
        // desc, asstact desc, billno, planseq, comparedate asc.
        List<String> orderByFields = new LinkedList<>();
        for (String key : showKeys) {
            orderByFields.add(key + " desc");
        }
        if (showByBill) {
            orderByFields.add("billno");
            if (isPlan) { 
                // 计划账龄时, 加排序字段"计划序号" 
                orderByFields.add("planseq"); 
            }
            orderByFields.add("comparedate asc");
        }
        return srcData.orderBy(orderByFields.toArray(new String[0]));
    }

}
