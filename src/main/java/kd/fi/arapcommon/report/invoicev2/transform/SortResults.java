/*
 * Orders the report rows by organisation, counterparty type, counterparty, invoice bill number,
 * invoice date and then business date. Each later key only breaks ties left by the keys before it.
 */
package kd.fi.arapcommon.report.invoicev2.transform;

import java.util.LinkedList;
import java.util.List;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * <p>发票（新） - 排序
 * 按组织、往来类型、往来单位升序；
 * 发票-单据编码升序；
 * 发票-单据日期升序；
 *
 */
public class SortResults implements IDataXTransform {

	public DataSetX doTransform(DataSetX srcData) {
		
		// 按组织、往来类型、往来对象、日期升序
		List<String> orderByFields = new LinkedList<>();
		orderByFields.add("org");
		orderByFields.add("asstacttype");
		orderByFields.add("asstact");
		orderByFields.add("invoicebillno");
		orderByFields.add("invoicedate asc");
		orderByFields.add("bizdate asc");
		return srcData.orderBy(orderByFields.toArray(new String[0]));
	}
}
