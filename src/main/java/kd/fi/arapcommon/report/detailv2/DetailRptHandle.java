/*
 * Supplies the hooks that shape a receivable/payable detail report. setupCtx reads the SumRptParam
 * from the context into the param field and adds fixed filters for org, dimension type, dimension
 * items and currency. Every hook except the transform and column-layout ones reads param, so
 * setupCtx must run first. modifyBlocks passes each source block to a journal or balance helper,
 * and the column hooks choose report columns and map them to source fields. Later hooks add
 * grouping keys and register the transforms run after union, after grouping and on the result.
 * buildShowColumn nests amount columns under original-currency and main-currency headers.
 */
package kd.fi.arapcommon.report.detailv2;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.fi.arapcommon.report.detailv2.impl.BalanceDetailImpl;
import kd.fi.arapcommon.report.detailv2.impl.JournalDetailImpl;
import kd.fi.arapcommon.report.detailv2.transform.AddBalanceRows;
import kd.fi.arapcommon.report.detailv2.transform.CalculateShowColumns;
import kd.fi.arapcommon.report.detailv2.transform.FilterandSortResults;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.SumRptParam;

import org.apache.commons.lang.StringUtils;

public class DetailRptHandle implements IReportDataHandle {

	/**
	 * Null until setupCtx assigns it. getFixedFilter, modifyBlocks, handleBigtableCols and
	 * handleBlockDataSelectCols dereference it.
	 */
	private SumRptParam param;

	@Override
	public void setupCtx(ReportDataCtx ctx) {
		param = (SumRptParam) ctx.getParam(SumRptParam.class.getName());
		ctx.setShowBlockEntity(false);
		// An existing fixed-filter list is extended in place rather than replaced, so filters
		// added earlier are kept.
		List<QFilter> fixedFs = ctx.getFixedFs();
		if (fixedFs == null) {
			ctx.setFixedFs(getFixedFilter());
		} else {
			fixedFs.addAll(getFixedFilter());
		}

	}

	/**
	 * The org filter is always added. The dimension-type filter is either an exact match or a
	 * fallback list. The dimension-item and currency filters are added only when their lists are
	 * non-empty, so an empty list means no restriction.
	 */
	private List<QFilter> getFixedFilter() {
		List<QFilter> fixedFilters = new LinkedList<>();
		// 组织
		QFilter orgFilter = new QFilter("org", "in", param.getOrgIds());
		fixedFilters.add(orgFilter);
		// 核算维度
		if (!EmptyUtils.isEmpty(param.getAsstactType())) {
			QFilter asstactTypeFilter = new QFilter("asstacttype", "=", param.getAsstactType());
			fixedFilters.add(asstactTypeFilter);
		} else {
			// With no dimension type chosen, rows are limited to supplier, customer and user
			// dimension types instead of being left unrestricted.
			fixedFilters
					.add(new QFilter("asstacttype", "in", Arrays.asList("bd_supplier", "bd_customer", "bos_user")));

		}
		// 核算项
		List<Object> asstactIds = param.getAsstactIds();
		if (!EmptyUtils.isEmpty(asstactIds)) {
			QFilter asstactFilter = new QFilter("asstact", "in", asstactIds);
			fixedFilters.add(asstactFilter);
		}
		// 币别
		List<Long> currencyIds = param.getCurrencyIds();
		if (!EmptyUtils.isEmpty(currencyIds)) {
			QFilter currencyFilter = new QFilter("currency", "in", currencyIds);
			fixedFilters.add(currencyFilter);
		}
		return fixedFilters;
	}

	@Override
	public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
		for (SrcBlockConf blockConf : blockCollector) {
			String srcEntity = blockConf.getSrcEntity();

			// The journal test comes first and ends with continue, so an entity name containing
			// both "journal" and "balance" gets only the journal treatment. Names matching neither
			// are left unchanged.
			if (StringUtils.contains(srcEntity, "journal")) {
				(new JournalDetailImpl(param)).modifyBlock(blockConf);
				continue;
			}
			if (StringUtils.contains(srcEntity, "balance")) {
				(new BalanceDetailImpl(param)).modifyBlock(blockConf);
			}
		}
	}

	@Override
	public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
		repoColFilter.add("org");
		repoColFilter.add("bizdate");
		repoColFilter.add("biztype");
		repoColFilter.add("entitykey");
		repoColFilter.add("billScope");
		repoColFilter.add("sourcebilltype");
		repoColFilter.add("type");
		repoColFilter.add("sumlevel");
		repoColFilter.add("billid");
		repoColFilter.add("billno");
		repoColFilter.add("billstatus");
		repoColFilter.add("periodamt");
		repoColFilter.add("finamount");
		repoColFilter.add("busamount");
		repoColFilter.add("precasamount");

		// The five local-currency columns are requested only when the main currency is to be
		// shown.
		if (param.isShowMainCurrency()) {
			repoColFilter.add("basecurrency");
			repoColFilter.add("localperiodamt");
			repoColFilter.add("localfinamount");
			repoColFilter.add("localbusamount");
			repoColFilter.add("localprecasamount");
		}
	}

	@Override
	public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
		Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
		String entityKey = blockConf.getSrcEntity();
		boolean onlyContainsAmount = param.isOnlyContainsAmount();
		// Journal blocks get their bill id, number and type from source-bill fields, and sumlevel
		// is mapped to "0" as written. With onlyContainsAmount, the business amount comes from
		// tax-excluded estimate fields. For the two balance entities, the same flag switches to
		// tax-excluded balance fields instead.
		if ("ar_journal".equals(entityKey) || "ap_journal".equals(entityKey)) {
			repoColFullSrcColMap.put("billid", "sourcebillid");
			repoColFullSrcColMap.put("billno", "billno");
			repoColFullSrcColMap.put("type", "sourcebilltype");
			repoColFullSrcColMap.put("sumlevel", "0");
			if (onlyContainsAmount) {
				repoColFullSrcColMap.put("busamount", "estimatednotaxamt");
				repoColFullSrcColMap.put("localbusamount", "localestimatednotaxamt");
			}
		} else if (onlyContainsAmount && ("ap_newbalance".equals(entityKey) || "ar_balance".equals(entityKey))) {
			repoColFullSrcColMap.put("busamount", "busnotaxbalance");
			repoColFullSrcColMap.put("localbusamount", "localbusnotaxbalance");
		}
	}

	// 计算显示列
	@Override
	public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new CalculateShowColumns(ctx));
	}

	@Override
	public void beforeGroupData(ReportDataCtx ctx) {
		GroupPlan groupPlan = ctx.getGroupPlan();
		Collection<String> keyCols = groupPlan.getKeyCols();

		// These keys are added to the plan's existing key columns, so rows from different bills,
		// types or statuses stay in separate groups.
		keyCols.add("type");
		keyCols.add("sumlevel");
		keyCols.add("biztype");
		keyCols.add("billid");
		keyCols.add("billno");
		keyCols.add("bizdate");
		keyCols.add("billstatus");
	}

	// 期初余额行及合计行
	@Override
	public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new AddBalanceRows(ctx));
	}

	// 过滤并排序结果
	@Override
	public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
		transCollector.add(new FilterandSortResults(ctx));
	}

	// 构建显示列
	@Override
	public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> columns, ReportDataCtx ctx) {
		List<AbstractReportColumn> showCols = new LinkedList<>();
		List<AbstractReportColumn> localColumns = new LinkedList<>();
		List<AbstractReportColumn> originColumns = new LinkedList<>();
		for (AbstractReportColumn col : columns) {
			// The cast requires every incoming column to be a ReportColumn; any other subclass
			// throws ClassCastException.
			ReportColumn column = (ReportColumn) col;
			if ("currency".equals(column.getFieldKey())) {
				originColumns.add(col);
				continue;
			}
			if ("basecurrency".equals(column.getFieldKey())) {
				localColumns.add(col);
				continue;
			}
			// An amount column goes to the local group if its key starts with "local", otherwise
			// to the original group. Non-amount columns other than currency and basecurrency stay
			// at top level in their incoming order.
			if ("amount".equals(column.getFieldType())) {
				if (StringUtils.startsWith(column.getFieldKey(), "local")) {
					localColumns.add(col);
				} else {
					originColumns.add(col);
				}
				continue;
			}
			showCols.add(col);
		}

		// The original-currency group is added even when empty; the local group only when
		// non-empty. For example, [billno, currency, periodamt, basecurrency, localperiodamt]
		// becomes [billno, currencygroup(currency, periodamt), maincurrencygroup(basecurrency,
		// localperiodamt)].
		ReportColumnGroup columnGroup = createColumnGroup("currencygroup", originColumns);
		showCols.add(columnGroup);
		if (!ObjectUtils.isEmpty(localColumns)) {
			ReportColumnGroup locColumnGroup = createColumnGroup("maincurrencygroup", localColumns);
			showCols.add(locColumnGroup);
		}

		return showCols;
	}

	private ReportColumnGroup createColumnGroup(String groupKey, List<AbstractReportColumn> amtColumns) {
		// The caption defaults to the original-currency text and switches to the main-currency
		// text only for the "maincurrencygroup" key.
		String caption = ResManager.loadKDString("原币", "SumandDetailRptHandle_0", "fi-arapcommon");
		if ("maincurrencygroup".equals(groupKey)) {
			caption = ResManager.loadKDString("本位币", "SumandDetailRptHandle_1", "fi-arapcommon");
		}
		ReportColumnGroup columnGroup = new ReportColumnGroup();
		columnGroup.setCaption(new LocaleString(caption));
		columnGroup.setFieldKey(groupKey);
		columnGroup.getChildren().addAll(amtColumns);
		return columnGroup;
	}

}
