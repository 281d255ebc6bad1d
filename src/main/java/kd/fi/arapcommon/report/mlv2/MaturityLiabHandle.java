/*
 * Feeds the payables aging report built on the report template. setupCtx must run first, because
 * it loads the MaturityLiabParam that every later hook reads. The handler turns that parameter
 * into fixed query filters, maps the chosen aging standard onto the source bill's columns, and
 * keeps the extra columns needed after grouping. It also adds the counterparty conversion and
 * sorting steps. Under planduedate the compare date comes from the plan entry and rows are grouped
 * per plan entry; under bizdate the compare date column is hidden.
 */
package kd.fi.arapcommon.report.mlv2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.metadata.entity.report.ReportColumnFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.fi.arapcommon.report.acctagev2.transform.AsstactTransfer;
import kd.fi.arapcommon.report.mlv2.transform.CalculateShowColumns;
import kd.fi.arapcommon.report.mlv2.transform.SortResults;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * <p>应付账龄分析（新）
 */
public class MaturityLiabHandle implements IReportDataHandle {

	/**
	 * Holds the filter values for this query. It is set by setupCtx and read by every later hook.
	 */
	private MaturityLiabParam reportParam;
	
	/**
	 * The base filters are appended if the context already has fixed filters, and become the whole
	 * list if it has none.
	 */
	public void setupCtx(ReportDataCtx ctx) {
		reportParam = (MaturityLiabParam)ctx.getParam(MaturityLiabParam.class.getName());
		ctx.setShowBlockEntity(false);

		// 构建固定过滤条件
		List<QFilter> fixedFs = ctx.getFixedFs();
		if (fixedFs == null) {
			ctx.setFixedFs(this.getBaseFilter());
		} else {
			fixedFs.addAll(this.getBaseFilter());
		}
	}
	
	/**
	 * Counterparty type defaults to supplier, customer and user when none is chosen. Bill status
	 * is C, widened to B and C when unaudited bills are included. Counterparty and currency
	 * filters are added only when their lists are non-empty.
	 */
	private List<QFilter> getBaseFilter() {
		List<QFilter> filters = new LinkedList<>();
		QFilter orgFilter = new QFilter("org", "in", reportParam.getOrgIds());
		filters.add(orgFilter);

		if (!EmptyUtils.isEmpty(reportParam.getAsstactType())) {
			QFilter asstactTypeFilter = new QFilter("asstacttype", "=", reportParam.getAsstactType());
			filters.add(asstactTypeFilter);
		} else {
			filters.add(
					new QFilter("asstacttype", "in",
							Arrays.asList("bd_supplier", "bd_customer", "bos_user")));
		}
		
		List<Object> asstactIds = reportParam.getAsstactIds();
		if (!EmptyUtils.isEmpty(asstactIds)) {
			QFilter asstactFilter = new QFilter("asstact", "in", asstactIds);
			filters.add(asstactFilter);
		}

		List<Long> currencyIds = reportParam.getCurrencyIds();
		if (!EmptyUtils.isEmpty(currencyIds)) {
			QFilter currencyFilter = new QFilter("currency", "in", currencyIds);
			filters.add(currencyFilter);
		}
		
		boolean containsUnaudit = reportParam.isContainsUnaudit();
		QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
		if (containsUnaudit) {
			billStatusFilter = new QFilter("billstatus", "in", new String[] { "B", "C" });
		}
		filters.add(billStatusFilter);

		Date date = reportParam.getQueryDate();
		if (date != null) {
			// The standard string serves as the field name, so under planduedate this compares
			// planduedate with the query date. Rows dated exactly on the query date are excluded
			// by the strict less-than.
			QFilter queryDateFilter = new QFilter(reportParam.getStandard(), "<", date);
			filters.add(queryDateFilter);
		}
		
		QFilter settleStatusFilter = new QFilter("settlestatus", "in", new String[] { "unsettle", "partsettle" });
		filters.add(settleStatusFilter);
		QFilter priceTaxTotalFilter = new QFilter("pricetaxtotal", "<>", BigDecimal.ZERO);
		filters.add(priceTaxTotalFilter);
		
		return filters;
	}
	
	/**
	 * Applies only to payable bill blocks. It allows the block to be empty and maps settlestatus
	 * and the standard column to source fields. planduedate maps to planentity.planduedate; any
	 * other standard maps to the header field of the same name.
	 */
	public void modifyBlocks(List<SrcBlockConf> srcBlockConfs, ReportDataCtx ctx) {
		for (SrcBlockConf blockConf : srcBlockConfs) {
			if ("ap_finapbill".equals(blockConf.getSrcEntity())) {
				blockConf.setAllowNotMatch(true);	// 允许空数据块
				Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
				String standard = reportParam.getStandard();
				repoColFullSrcColMap.put(reportParam.getStandard(), 
						"planduedate".equals(standard) ? "planentity." + standard : standard);
				repoColFullSrcColMap.put("settlestatus", "settlestatus");
			}
		}
	}

	/**
	 * The form reads id, isperiod and comparedate from result rows, and beforeGroupData groups by
	 * id and entryid, so these columns must be kept.
	 */
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		// 需要保留的字段
		repoColFilter.add("id");
		repoColFilter.add("entryid");
		repoColFilter.add("comparedate");
		repoColFilter.add("lockedamt");
		repoColFilter.add("settledamt");
		repoColFilter.add("isperiod");
	}

	/**
	 * entryid is always mapped to the plan entry id. comparedate gets the same source field that
	 * modifyBlocks uses for the standard column, so both carry the same date.
	 */
	public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
		Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
		repoColFullSrcColMap.put("id", "id");
		repoColFullSrcColMap.put("entryid", "planentity.id");
		String standard = reportParam.getStandard();
		repoColFullSrcColMap.put("comparedate", 
				"planduedate".equals(standard) ? "planentity." + standard : standard);
	}
	
	/**
	 * The show-column step is told whether the standard is planduedate; the counterparty
	 * conversion is added after it.
	 */
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new CalculateShowColumns("planduedate".equals(reportParam.getStandard())));
		// 往来对象转换
		transCollector.add(new AsstactTransfer());
	}

	/**
	 * Adding id keeps each bill as its own row. Under planduedate, entryid is added too, giving
	 * one row per plan entry.
	 */
	public void beforeGroupData(ReportDataCtx ctx) {
		GroupPlan groupPlan = ctx.getGroupPlan();
		Collection<String> keyCols = groupPlan.getKeyCols();
		keyCols.add("id");
		if ("planduedate".equals(reportParam.getStandard())) {
			keyCols.add("entryid");
		}
	}

	public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		// 结果排序
		transCollector.add(new SortResults());
	}

	/**
	 * Keeps the incoming column order with three changes. comparedate is dropped under bizdate;
	 * otherwise it becomes a date column captioned as the header due date, or the plan entry due
	 * date under planduedate. planseq appears only under planduedate, and a new duedays column is
	 * inserted just before remark. Example: under bizdate, [billno, comparedate, planseq, remark]
	 * becomes [billno, duedays, remark].
	 */
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		List<AbstractReportColumn> showCols = new ArrayList<>(8);
		String standard = reportParam.getStandard();
		for (AbstractReportColumn col : cols) {
			// Every incoming column must be a ReportColumn, or this cast throws
			// ClassCastException.
			ReportColumn column = (ReportColumn)col;
			String fieldKey = column.getFieldKey();
			if ("comparedate".equals(fieldKey)) {
				if ("bizdate".equals(standard)) {
					continue;
				}
				LocaleString caption = new LocaleString(ResManager.loadKDString("单据头到期日", "MaturityLiabHandle_0", "fi-arapcommon"));
				if ("planduedate".equals(standard)) {
					// 计划行到期日
					caption = new LocaleString(ResManager.loadKDString("计划行到期日", "MaturityLiabHandle_2", "fi-arapcommon"));
				}
				column.setCaption(caption);
				// 字段类型为日期
				column.setFieldType("date");
				showCols.add(col);
			} else if ("planseq".equals(fieldKey)) {
				if ("planduedate".equals(standard)) {
					showCols.add(col);
				}
			} else if ("remark".equals(fieldKey)) {
				// 过期天数在备注之前显示
				ReportColumn dueDaysColumn = ReportColumnFactory.createTextColumn(
						new LocaleString(ResManager.loadKDString("过期天数", "MaturityLiabHandle_1", "fi-arapcommon")), "duedays");
				showCols.add(dueDaysColumn);
				showCols.add(col);
			} else {
				showCols.add(col);
			}
		}
		return showCols;
	}
}
