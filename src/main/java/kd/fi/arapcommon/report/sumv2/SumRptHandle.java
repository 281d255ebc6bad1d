/*
 * Data handle of the summary report. setupCtx first takes the SumRptParam the form stored under
 * its class name and adds fixed filters on organisation, trading-party type and optional party and
 * currency ids; later hooks rely on that parameter. Journal and balance source blocks are adjusted
 * by their own implementations, selected columns are widened or remapped to no-tax amounts,
 * transforms are added after union and after grouping, and the final columns are arranged into
 * original-currency and local-currency groups.
 */
package kd.fi.arapcommon.report.sumv2;

import java.util.Arrays;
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
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.fi.arapcommon.report.sumv2.impl.BalanceSumImpl;
import kd.fi.arapcommon.report.sumv2.impl.JournalSumImpl;
import kd.fi.arapcommon.report.sumv2.transform.CalculateShowColumns;
import kd.fi.arapcommon.report.sumv2.transform.HandleResultsbyShowRules;
import kd.fi.arapcommon.report.sumv2.transform.SortResults;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.SumRptParam;

import org.apache.commons.lang.StringUtils;

public class SumRptHandle implements IReportDataHandle {

    /**
     * Set in setupCtx; every other hook reads it, so setupCtx must run first.
     */
    private SumRptParam param;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        param = (SumRptParam) ctx.getParam(SumRptParam.class.getName());
        ctx.setShowBlockEntity(false);
        List<QFilter> fixedFs = ctx.getFixedFs();
        // Existing fixed filters are kept and these are appended.
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
    }

    private List<QFilter> getFixedFilter() {
        List<QFilter> fixedFilters = new LinkedList<>();
        // The organisation filter is always present; its ids are those chosen in the filter panel.
        QFilter orgFilter = new QFilter("org", "in", param.getOrgIds());
        fixedFilters.add(orgFilter);
        if (!EmptyUtils.isEmpty(param.getAsstactType())) {
            QFilter asstactTypeFilter = new QFilter("asstacttype", "=", param.getAsstactType());
            fixedFilters.add(asstactTypeFilter);
        } else {
            // With no type chosen, rows are limited to the three listed trading-party types.
            fixedFilters.add(new QFilter("asstacttype", "in", Arrays.asList("bd_supplier", "bd_customer", "bos_user")));
        }
        List<Object> asstactIds = param.getAsstactIds();
        // Party and currency filters are added only when ids were selected; an empty selection
        // adds no restriction.
        if (!EmptyUtils.isEmpty(asstactIds)) {
            QFilter asstactFilter = new QFilter("asstact", "in", asstactIds);
            fixedFilters.add(asstactFilter);
        }
        List<Long> currencyIds = param.getCurrencyIds();
        if (!EmptyUtils.isEmpty(currencyIds)) {
            QFilter currencyFilter = new QFilter("currency", "in", currencyIds);
            fixedFilters.add(currencyFilter);
        }
        return fixedFilters;
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        // Blocks are routed by substring of their source entity: names containing "journal" go to
        // the journal implementation, otherwise those containing "balance" to the balance one; any
        // other block is left as is.
        for (SrcBlockConf blockConf : blockCollector) {
            String srcEntity = blockConf.getSrcEntity();
            if (StringUtils.contains(srcEntity, "journal")) {
                new JournalSumImpl(param).modifyBlock(blockConf);
            } else if (StringUtils.contains(srcEntity, "balance")) {
                new BalanceSumImpl(param).modifyBlock(blockConf);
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
        repoColFilter.add("finamount");
        repoColFilter.add("busamount");
        repoColFilter.add("precasamount");
        // Local-currency columns are requested only when the main currency display is on.
        if (param.isShowMainCurrency()) {
            repoColFilter.add("basecurrency");
            repoColFilter.add("localfinamount");
            repoColFilter.add("localbusamount");
            repoColFilter.add("localprecasamount");
        }
    }

    @Override
    public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
        // Only in only-amount mode are business amount columns pointed at no-tax source fields;
        // entity names are matched exactly, so other sources keep their mapping.
        if (!param.isOnlyContainsAmount()) {
            return;
        }
        Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
        String srcEntity = blockConf.getSrcEntity();
        if ("ap_journal".equals(srcEntity) || "ar_journal".equals(srcEntity)) {
            repoColFullSrcColMap.put("busamount", "estimatednotaxamt");
            repoColFullSrcColMap.put("localbusamount", "localestimatednotaxamt");
        } else if ("ap_newbalance".equals(srcEntity) || "ar_balance".equals(srcEntity)) {
            repoColFullSrcColMap.put("busamount", "busnotaxbalance");
            repoColFullSrcColMap.put("localbusamount", "localbusnotaxbalance");
        }
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // Runs on the unioned block data before grouping.
        transCollector.add(new CalculateShowColumns(ctx));
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // List order is rule handling first, then sorting.
        transCollector.add(new HandleResultsbyShowRules(ctx));
        transCollector.add(new SortResults(ctx));
    }

    /**
     * Currency and non-local amount columns go to the original-currency group, basecurrency and
     * amount columns starting with "local" to the local group, and all others stay ungrouped ahead
     * of the groups in their original order.
     */
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> columns, ReportDataCtx ctx) {
        List<AbstractReportColumn> showCols = new LinkedList<>();
        List<AbstractReportColumn> localColumns = new LinkedList<>();
        List<AbstractReportColumn> originColumns = new LinkedList<>();
        for (AbstractReportColumn col : columns) {
            // Every incoming column must be a ReportColumn or the cast fails.
            ReportColumn column = (ReportColumn) col;
            String fieldKey = column.getFieldKey();
            if ("currency".equals(fieldKey)) {
                originColumns.add(col);
            } else if ("basecurrency".equals(fieldKey)) {
                localColumns.add(col);
            } else if ("amount".equals(column.getFieldType())) {
                if (StringUtils.startsWith(fieldKey, "local")) {
                    localColumns.add(col);
                } else {
                    originColumns.add(col);
                    // Only the original-currency balance column is marked as a hyperlink, which
                    // the summary form's listener turns into opening the detail report.
                    if ("balance".equals(fieldKey)) {
                        column.setHyperlink(true);
                    }
                }

            } else {
                showCols.add(col);
            }

        }
        // The original-currency group is always added, even if empty; the local group only when it
        // has columns.
        ReportColumnGroup columnGroup = createColumnGroup("currencygroup", originColumns);
        showCols.add(columnGroup);

        if (!ObjectUtils.isEmpty(localColumns)) {
            ReportColumnGroup locColumnGroup = createColumnGroup("maincurrencygroup", localColumns);
            showCols.add(locColumnGroup);
        }
        return showCols;
    }

    /**
     * The caption is the original-currency text unless the key is maincurrencygroup, which gets
     * the base-currency text; the given columns become the group's children.
     */
    private ReportColumnGroup createColumnGroup(String groupKey, List<AbstractReportColumn> amtColumns) {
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
