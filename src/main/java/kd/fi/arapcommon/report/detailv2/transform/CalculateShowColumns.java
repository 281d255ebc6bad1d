/*
 * Picks the column-calculating map function by system and applies it row by row. If the
 * SumRptParam stored in the context under its class name reports payables,
 * ApCalculateColumnMapFunc is used; otherwise ArCalculateColumnMapFunc is used. The parameter is
 * read again on every call.
 */
package kd.fi.arapcommon.report.detailv2.transform;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.arapcommon.report.detailv2.transform.func.ApCalculateColumnMapFunc;
import kd.fi.arapcommon.report.detailv2.transform.func.ArCalculateColumnMapFunc;
import kd.fi.arapcommon.vo.SumRptParam;

/**
 * 计算显示字段：期初、发生、结算和余额，应付、应收按各自公式
 */
public class CalculateShowColumns implements IDataXTransform {

	private ReportDataCtx ctx;

	public CalculateShowColumns(ReportDataCtx ctx) {
		this.ctx = ctx;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// Precondition: a SumRptParam must already be stored in the context under this class name,
		// since its isApSys result is read right away.
		SumRptParam param = (SumRptParam) ctx.getParam(SumRptParam.class.getName());
		// The mapper is built from the incoming row meta, so its column indexes match this
		// dataset's layout.
		if (param.isApSys()) {
			return srcData.map(new ApCalculateColumnMapFunc(srcData.getRowMeta(), ctx));
		}
		return srcData.map(new ArCalculateColumnMapFunc(srcData.getRowMeta(), ctx));
	}
}
