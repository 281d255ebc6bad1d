/*
 * Adjusts an aging report dataset by left-joining each source row to a reverse dataset and letting
 * a join function chosen by bill type rewrite the amounts, then drops rows whose amount is zero.
 * The entity key picks the join columns and the function: business bills join entryid to
 * e_srcbillid, payment and paid/received bills join entryid to mainbillentryid, and financial
 * bills join after a grouping step. The local-amount flag from the report parameters goes to each
 * join function. With no reverse dataset the source rows go straight to the zero filter.
 */
package kd.fi.arapcommon.report.acctagev2.transform;

import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.fi.arapcommon.report.acctagev2.AcctageParam;
import kd.fi.arapcommon.report.acctagev2.transform.func.BusReverseJoinFunc;
import kd.fi.arapcommon.report.acctagev2.transform.func.FinReverseJoinFunc;
import kd.fi.arapcommon.report.acctagev2.transform.func.PaidReverseJoinFunc;
import kd.fi.arapcommon.report.acctagev2.transform.func.PayReverseJoinFunc;

public class AddReverseJoin implements IDataXTransform {

	private String entityKey;
	private DataSetX reverseDs;
	private AcctageParam reportParam;

	public AddReverseJoin(ReportDataCtx ctx, String entityKey, DataSetX reverseDs) {
		// The parameter object is read from the context under the class name of AcctageParam; its
		// local-amount flag decides which amount columns the join functions touch.
		this.reportParam = (AcctageParam) ctx.getParam(AcctageParam.class.getName());
		this.entityKey = entityKey;
		this.reverseDs = reverseDs;
	}

	@Override
	public DataSetX doTransform(DataSetX srcData) {
		DataSetX result = null;
		// 逆算
		if (reverseDs != null) {
			JoinDataSetX joinedDs = null;
			// An entity key outside all listed bill types leaves joinedDs null, so the method
			// returns null.
			if (!"ap_finapbill".equals(entityKey) && !"ar_finarbill".equals(entityKey)) {
				if ("ap_busbill".equals(entityKey) || "ar_busbill".equals(entityKey)) {
					joinedDs = srcData.leftJoin(reverseDs).on("entryid", "e_srcbillid");
					joinedDs.withFunc(
							new BusReverseJoinFunc(srcData.getRowMeta(), reverseDs.getRowMeta(), reportParam.isShowLocalAmt()));
				} else if ("cas_paybill".equals(entityKey) || "cas_recbill".equals(entityKey)) {
					joinedDs = srcData.leftJoin(reverseDs).on("entryid", "mainbillentryid");
					joinedDs.withFunc(
							new PayReverseJoinFunc(srcData.getRowMeta(), reverseDs.getRowMeta(), reportParam.isShowLocalAmt()));
				} else if ("ap_paidbill".equals(entityKey) || "ar_receivedbill".equals(entityKey)) {
					joinedDs = srcData.leftJoin(reverseDs).on("entryid", "mainbillentryid");
					joinedDs.withFunc(
							new PaidReverseJoinFunc(srcData.getRowMeta(), reverseDs.getRowMeta(), reportParam.isShowLocalAmt()));
				}
			} else {
				boolean isEntry = !ObjectUtils.isEmpty(reportParam.getEntryName());
				// Financial bills first sum the settled amounts per entry or per bill, so each
				// source row meets at most one reverse row; the grouping level follows whether an
				// entry name is set.
				reverseDs = reverseDs.groupBy(isEntry ? "mainbillentryid" : "mainbillid").sum("totalsettleamt")
						.sum("localtotalsettleamt");
				if (isEntry) {
					joinedDs = srcData.leftJoin(reverseDs).on("entryid", "mainbillentryid");
				} else {
					joinedDs = srcData.leftJoin(reverseDs).on("id", "mainbillid");
				}
				joinedDs.withFunc(
						new FinReverseJoinFunc(srcData.getRowMeta(), reverseDs.getRowMeta(), reportParam.isShowLocalAmt()));
			}

			if (joinedDs != null) {
				String[] fields = srcData.getRowMeta().getFieldNames();
				// Only the source columns are kept, so the output row layout equals the input one.
				result = joinedDs.select(fields, new String[] {});
			}
		} else {
			result = srcData;
		}
		if (result != null) {
			// 逆算金额为0的记录被过滤
			if (!"cas_paybill".equals(entityKey) && !"cas_recbill".equals(entityKey)
					&& !"ap_paidbill".equals(entityKey) && !"ar_receivedbill".equals(entityKey)) {
				result = result.filter("balance <> 0");
			} else {
				// 收付款单按应付/应收金额过滤
				result = result.filter("pricetaxtotal <> 0");
			}
		}
		return result;
	}
}
