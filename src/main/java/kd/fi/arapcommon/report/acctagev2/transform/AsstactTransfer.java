/*
 * Replaces each row's asstact id with its master data id by passing the dataset through a group
 * reduce function; the row layout is unchanged.
 */
package kd.fi.arapcommon.report.acctagev2.transform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.arapcommon.report.acctagev2.transform.func.AsstactTranseferReduceFunc;

/**
 * 往来单位主数据转换
 *
 */
public class AsstactTransfer implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        srcData = srcData.reduceGroup(new AsstactTranseferReduceFunc(srcData.getRowMeta()));
        return srcData;
    }

}
