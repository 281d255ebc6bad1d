/*
 * Orders the report dataset by organisation, currency and bill number, then by plan sequence and
 * compare date ascending, so rows of one bill are grouped together in plan order.
 */
package kd.fi.arapcommon.report.mlv2.transform;

import java.util.LinkedList;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * 排序
 */
public class SortResults implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        List<String> orderByFields = new LinkedList<>();
        orderByFields.add("org");
        orderByFields.add("currency");
        orderByFields.add("billno");
        orderByFields.add("planseq asc");
        orderByFields.add("comparedate asc");
        return srcData.orderBy(orderByFields.toArray(new String[0]));
    }
}
