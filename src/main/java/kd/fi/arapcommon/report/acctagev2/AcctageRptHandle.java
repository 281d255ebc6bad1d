/*
 * Configures a receivable or payable aging report over the report framework's data hooks. setupCtx
 * reads the AcctageParam into reportParam, adds a currency filter, sets isAr from the report
 * entity name and drops source blocks whose entity was not selected. Later hooks rely on those two
 * fields, so setupCtx must run first. The remaining hooks work in a fixed order: they pick one
 * bill implementation per block, map report columns to source fields, add bill-level grouping
 * keys, register union and group transforms, and build the displayed columns, which are split into
 * original and local currency groups when requested.
 */
package kd.fi.arapcommon.report.acctagev2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.report.ReportColumnFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;
import kd.fi.arapcommon.report.acctage.AcctageGroup;
import kd.fi.arapcommon.report.acctage.AcctageHelper;
import kd.fi.arapcommon.report.acctagev2.impl.BusApBillAcctageImpl;
import kd.fi.arapcommon.report.acctagev2.impl.BusArBillAcctageImpl;
import kd.fi.arapcommon.report.acctagev2.impl.FinApBillAcctageImpl;
import kd.fi.arapcommon.report.acctagev2.impl.FinArBillAcctageImpl;
import kd.fi.arapcommon.report.acctagev2.impl.PaidBillAcctageImpl;
import kd.fi.arapcommon.report.acctagev2.impl.PayBillAcctageImpl;
import kd.fi.arapcommon.report.acctagev2.impl.RecBillAcctageImpl;
import kd.fi.arapcommon.report.acctagev2.impl.ReceivedBillAcctageImpl;
import kd.fi.arapcommon.report.acctagev2.transform.AsstactTransfer;
import kd.fi.arapcommon.report.acctagev2.transform.HandleGroupColumns;
import kd.fi.arapcommon.report.acctagev2.transform.SortResults;
import kd.fi.arapcommon.util.EntityMetadataUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class AcctageRptHandle implements IReportDataHandle {

    /**
     * Assigned only in setupCtx; every other hook dereferences it.
     */
    private AcctageParam reportParam;
    /**
     * True when the report entity name contains "ar_"; a null name gives false, so the payable
     * implementations and entity keys are used.
     */
    private boolean isAr;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // 1. 取报表参数
        reportParam = (AcctageParam) ctx.getParam(AcctageParam.class.getName());

        // 2. 不显示单据体字段，都汇总显示
        ctx.setShowBlockEntity(false);
        // 3. 设置固定条件, 如币别条件
        List<QFilter> fixedFs = ctx.getFixedFs();
        // With no list in the context yet, the list from getFixedFilter becomes the fixed filter
        // list; otherwise its filters are appended to the existing list.
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
        // 4.设置计算数量字段
        setCountQtyCols(ctx);
        // 5.上下游业务对象
        ReportConf reportConf = ctx.getReportConf();
        this.isAr = StringUtils.contains(ctx.getReportEntity(), "ar_");
        // 6. 过滤有用的上下游业务对象
        List<SrcBlockConf> blockConfs = reportConf.getSrcBlockConf();
        Set<String> entities = reportParam.getEntities();
        // Removes configured blocks in place, e.g. with entities {ar_finarbill} a cas_recbill
        // block is dropped and only the finance bill block stays.
        blockConfs.removeIf(bc -> !entities.contains(bc.getSrcEntity()));
    }

    /**
     * The same currency filters go both into the context's fixed filters and into reportParam's
     * filter list, so each call appends them again.
     */
    private List<QFilter> getFixedFilter() {
        List<QFilter> fs = getBaseFilters(reportParam);
        reportParam.getFilters().addAll(fs);
        return fs;
    }

    /**
     * 币别条件
     */
    private List<QFilter> getBaseFilters(AcctageParam param) {
        // Yields an empty list when no currency ids are set, so no currency condition is added.
        List<QFilter> filters = new ArrayList<>(2);
        List<Object> currencyIds = param.getCurrencyIds();
        if (currencyIds != null && !currencyIds.isEmpty()) {
            filters.add(new QFilter("currency", "in", currencyIds));
        }
        return filters;
    }

    /**
     * 设置计算数量字段
     */
    private void setCountQtyCols(ReportDataCtx ctx) {
        // 1. 待计算的数量字段
        Set<String> qtyCols = ctx.getShowQtyCols();
        // Joins the balance columns that AcctageHelper derives from the aging groups with the
        // shown quantity columns; the set drops names present in both.
        List<String> balanceCols = AcctageHelper.getBalanceGroupCols(qtyCols, reportParam.getGroups());
        Set<String> allQtyCols = new HashSet<>(balanceCols);
        allQtyCols.addAll(qtyCols);
        ctx.setSumQtyCols4Count(allQtyCols);
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        // 根据上下游静态字段配置规则修改上下游单据相应的block配置
        for (SrcBlockConf blockConf : blockCollector) {
            String srcEntity = blockConf.getSrcEntity();
            // 定义返回对象
            IAcctage iAcctage = null;
            // The same entity key maps to nothing in the other mode, e.g. ap_finapbill in
            // receivable mode finds no implementation.
            if (this.isAr) {
                if ("ar_finarbill".equals(srcEntity)) {
                    iAcctage = new FinArBillAcctageImpl(ctx);
                } else if ("ar_busbill".equals(srcEntity)) {
                    iAcctage = new BusArBillAcctageImpl(ctx);
                } else if ("cas_recbill".equals(srcEntity)) {
                    iAcctage = new RecBillAcctageImpl(ctx);
                } else if ("ar_receivedbill".equals(srcEntity)) {
                    iAcctage = new ReceivedBillAcctageImpl(ctx);
                }
            } else {
                if ("ap_finapbill".equals(srcEntity)) {
                    iAcctage = new FinApBillAcctageImpl(ctx);
                } else if ("ap_busbill".equals(srcEntity)) {
                    iAcctage = new BusApBillAcctageImpl(ctx);
                } else if ("cas_paybill".equals(srcEntity)) {
                    iAcctage = new PayBillAcctageImpl(ctx);
                } else if ("ap_paidbill".equals(srcEntity)) {
                    iAcctage = new PaidBillAcctageImpl(ctx);
                }
            }
            if (iAcctage != null) {
                iAcctage.modifyBlock(blockConf);
            } else {
                // Any block whose entity has no implementation in the current mode stops the
                // report with a business exception naming that entity.
                throw new KDBizException(new ErrorCode("", ResManager.loadKDString("%s对应的实现类未找到。", "GlImportFactory_0", "fi-arapcommon", srcEntity)));
            }
        }
    }

    /**
     * 大宽表字段处理
     */
    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // 1. 必须列
        repoColFilter.add("id");
        //2. 到款日期needcompare
        repoColFilter.add("comparedate");
        //3. 现汇、
        repoColFilter.add("quotation");
        //4. 汇率
        repoColFilter.add("exchangerate");
        //5.计划行ID
        repoColFilter.add("entryid");

        // In by-bill mode the wide table also keeps the columns that identify each bill, matching
        // the grouping keys added in beforeGroupData.
        if (reportParam.isShowByBill()) {
            repoColFilter.add("entitykey");
            String standard = reportParam.getCompareDateField().getKey();
            // bizdate is added separately only when it is not already the comparison date, whose
            // key is read here.
            if (!"bizdate".equals(standard)) {
                repoColFilter.add("bizdate");
            }
            // planseq is needed only when comparing by plan due date, so plan rows of one bill
            // stay apart.
            if ("planduedate".equals(standard)) {
                repoColFilter.add("planseq");
            }
            repoColFilter.add("billtype");
            repoColFilter.add("id");
            repoColFilter.add("billno");
        }
    }

    /**
     * 获取源单单据取数字段
     */
    @Override
    public void handleBlockDataSelectCols(Set<String> repoColFilter, SrcBlockConf blockConf, ReportDataCtx ctx) {
        Map<String, String> repoColFullSrcColMap = blockConf.getRepoColFullSrcColMap();
        repoColFullSrcColMap.put("id", "id");

        //单据到期日计划行
        String standard = reportParam.getCompareDateField().getValue();
        boolean isPlan = "planduedate".equals(standard);
        // E.g. a value of "duedate" maps comparedate to "duedate"; "planduedate" maps it to
        // "planentity.planduedate".
        repoColFullSrcColMap.put("comparedate", isPlan ? "planentity." + standard : standard);
        if (isPlan) {
            // Stores the entry name on the shared parameter; the finance bill branch at the end of
            // this method reads it back to build its entryid mapping.
            reportParam.setEntryName("planentity");
            // Plan mode takes balances and totals from the plan rows' unsettled and planned
            // amounts instead of bill header fields.
            repoColFullSrcColMap.put("balance", "planentity.unplansettleamt");
            repoColFullSrcColMap.put("balanceloc", "planentity.unplansettlelocamt");
            repoColFullSrcColMap.put("pricetaxtotal", "planentity.planpricetax");
            repoColFullSrcColMap.put("pricetaxtotalloc", "planentity.planpricetaxloc");
            // 取计划行seq和id用于分组
            repoColFullSrcColMap.put("planseq", "planentity.seq");
            repoColFullSrcColMap.put("entryid", "planentity.id");
        }
        String srcEntity = blockConf.getSrcEntity();
        // 仅含金额时取分录金额
        if (("ap_busbill".equals(srcEntity) || "ar_busbill".equals(srcEntity)) && reportParam.isOnlyContainsAmount()) {
            repoColFullSrcColMap.put("balance", "entry.e_amount");
            repoColFullSrcColMap.put("balanceloc", "entry.e_localamt");
            repoColFullSrcColMap.put("pricetaxtotal", "entry.e_amount");
            repoColFullSrcColMap.put("pricetaxtotalloc", "entry.e_localamt");
        }
        //付款日区分：付款日期和单据日期。- 到款日期(comparedate)
        if (("ap_paidbill".equals(srcEntity) && "paydate".equals(standard)) || ("ar_receivedbill".equals(srcEntity) && "payeedate".equals(standard))) {
            repoColFullSrcColMap.put("comparedate", "bizdate");
        }
        // Cash bills take the contact from itempayee on payments and from itempayer on receipts.
        if ("cas_paybill".equals(srcEntity)) {
            repoColFullSrcColMap.put("asstact", "itempayee");
        }
        if ("cas_recbill".equals(srcEntity)) {
            repoColFullSrcColMap.put("asstact", "itempayer");
        }
        //单据核销行id
        if ("ap_paidbill".equals(srcEntity) || "ar_receivedbill".equals(srcEntity)
            || "cas_paybill".equals(srcEntity) || "cas_recbill".equals(srcEntity)
            || "ap_busbill".equals(srcEntity) || "ar_busbill".equals(srcEntity)) {
            // These six entities map entryid to their own entry rows, overwriting the
            // planentity.id set in plan mode.
            repoColFullSrcColMap.put("entryid", "entry.id");
        }
        // 对方单据分录id
        String entryKey = reportParam.getEntryName();
        // Finance bills use the stored entry name, e.g. "planentity" gives "planentity.id"; with
        // no entry name their entryid stays as mapped above.
        if (!ObjectUtils.isEmpty(entryKey) && ("ap_finapbill".equals(srcEntity) || "ar_finarbill".equals(srcEntity))) {
            repoColFullSrcColMap.put("entryid", entryKey + ".id");
        }
    }

    /**
     * Runs after the blocks are unioned: group columns are handled first, then the contact
     * transform.
     */
    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 分组
        transCollector.add(new HandleGroupColumns(ctx));
        // 辅助账处理
        transCollector.add(new AsstactTransfer());
    }

    @Override
    public void beforeGroupData(ReportDataCtx ctx) {
        // Adds the same bill columns kept in handleBigtableCols as grouping keys, so in by-bill
        // mode each bill forms its own row instead of being summed.
        if (reportParam.isShowByBill()) {
            GroupPlan groupPlan = ctx.getGroupPlan();
            Collection<String> keyCols = groupPlan.getKeyCols();
            keyCols.add("entitykey");
            if (!"bizdate".equals(reportParam.getCompareDateField().getKey())) {
                keyCols.add("bizdate");
            }
            keyCols.add("billtype");
            keyCols.add("id");
            keyCols.add("billno");
            keyCols.add("comparedate");
            // The plan check here reads the pair's value, while handleBigtableCols checks its key.
            if ("planduedate".equals(reportParam.getCompareDateField().getValue())) {
                keyCols.add("planseq");
            }
        }

    }

    /**
     * 分组后转换
     */
    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // 结果排序
        transCollector.add(new SortResults(ctx));
    }

    /**
     * Left empty; nothing is changed before the sum row is added.
     */
    @Override
    public void beforeAddSumRow(ReportDataCtx ctx) {

    }

    /**
     * 增加合计行后
     */
    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    /**
     * Left empty; no transforms are added for the final result.
     */
    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {

    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> columns, ReportDataCtx ctx) {
        List<AbstractReportColumn> showCols = new ArrayList<>(8);
        Pair<String, String> compareDateField = reportParam.getCompareDateField();
        // Every column is cast to ReportColumn, so the incoming list must hold only plain report
        // columns.
        if (reportParam.isShowByBill()) {
            // 汇总后单据日期列标题为到款日期, 这里修改单据日期字段对应列标题为日期字段名称
            Optional<AbstractReportColumn> any = columns.stream().filter(col -> StringUtils.equals(((ReportColumn) col).getFieldKey(), "comparedate")).findAny();
            if (any.isPresent()) {
                ReportColumn compareDateCol = (ReportColumn) any.get();
                Set<String> entities = reportParam.getEntities();
                String entity;
                // Picks the entity whose metadata supplies the caption: finance bills first, then
                // cash bills, then business bills. E.g. entities {cas_recbill, ar_busbill} in
                // receivable mode give cas_recbill.
                if (entities.contains("ar_finarbill") || entities.contains("ap_finapbill")) {
                    entity = this.isAr ? "ar_finarbill" : "ap_finapbill";
                } else if (entities.contains("cas_recbill") || entities.contains("cas_paybill")) {
                    entity = this.isAr ? "cas_recbill" : "cas_paybill";
                } else {
                    entity = this.isAr ? "ar_busbill" : "ap_busbill";
                }
                // The caption is the display name of the comparison date field on that entity, and
                // the column is typed as a date.
                DynamicProperty property = EntityMetadataUtils.getProperty(entity, compareDateField.getValue());
                LocaleString displayName = property.getDisplayName();
                // For plan due dates the caption is wrapped in the "计划行%s" resource text.
                if ("planduedate".equals(reportParam.getCompareDateField().getKey())) {
                    // 计划行
                    displayName = new LocaleString(ResManager.loadKDString("计划行%s", "AcctageRptHandle_3", "fi-arapcommon", displayName));
                }
                compareDateCol.setCaption(displayName);
                compareDateCol.setFieldType("date");
            }
        }
        // 是否显示本位币字段
        boolean isShowLocalAmt = reportParam.isShowLocalAmt();
        List<AcctageGroup> groups = reportParam.getGroups();
        // Amount columns are split by the "loc" suffix, e.g. "balanceloc" goes to the local group
        // and "balance" to the original group; other columns keep their order ahead of both
        // groups.
        if (isShowLocalAmt) {
            // 原币、本位币分组显示
            List<AbstractReportColumn> locColumns = new ArrayList<>(2);
            List<AbstractReportColumn> orignColumns = new ArrayList<>(2);
            for (AbstractReportColumn col : columns) {
                ReportColumn column = (ReportColumn) col;
                if ("amount".equals(column.getFieldType())) {
                    if (StringUtils.endsWith(column.getFieldKey(), "loc")) {
                        locColumns.add(col);
                    } else {
                        orignColumns.add(col);
                    }
                } else {
                    showCols.add(col);
                }
            }
            ReportColumnGroup columnGroup = createColumnGroup("orignalamtgroup", orignColumns, groups);
            showCols.add(columnGroup);
            ReportColumnGroup locColumnGroup = createColumnGroup("localamtgroup", locColumns, groups);
            showCols.add(locColumnGroup);
        } else {
            // 不显示本位币列
            columns.removeIf(col -> StringUtils.endsWith(((ReportColumn) col).getFieldKey(), "loc"));
            showCols.addAll(columns);
            for (AcctageGroup group : groups) {
                String fieldKey = AcctageHelper.getAmountFieldName(group, "balance");
                ReportColumn column = null;
                // Only the group whose field name is "balanceD" gets the "%s金额" caption; the
                // others use the group's display name as is.
                if ("balanceD".equals(fieldKey)) {
                    column = ReportColumnFactory.createAmountColumn(new LocaleString(String.format(ResManager.loadKDString("%s金额", "AcctageRptHandle_0", "fi-arapcommon"), group.getDisplayName())), fieldKey, "currency");
                } else {
                    column = ReportColumnFactory.createAmountColumn(new LocaleString(group.getDisplayName()), fieldKey, "currency");
                }
                // Balance cells link to detail only in summary mode, not when rows are already
                // shown by bill.
                column.setHyperlink(!reportParam.isShowByBill());
                showCols.add(column);
            }
        }
        return showCols;
    }

    /**
     * Any key other than "orignalamtgroup" builds the local group, with balanceloc columns in
     * basecurrency; children are the given amount columns followed by one balance column per aging
     * group.
     */
    private ReportColumnGroup createColumnGroup(String groupKey, List<AbstractReportColumn> amtColumns, List<AcctageGroup> groups) {
        String caption = ResManager.loadKDString("原币", "AcctageRptHandle_1", "fi-arapcommon");
        String balancePrefix = "balance";
        String currencyField = "currency";
        if (!"orignalamtgroup".equals(groupKey)) {
            caption = ResManager.loadKDString("本位币", "AcctageRptHandle_2", "fi-arapcommon");
            balancePrefix = "balanceloc";
            currencyField = "basecurrency";
        }
        ReportColumnGroup columnGroup = new ReportColumnGroup();
        columnGroup.setCaption(new LocaleString(caption));
        columnGroup.setFieldKey(groupKey);
        columnGroup.getChildren().addAll(amtColumns);
        for (AcctageGroup group : groups) {
            String fieldKey = AcctageHelper.getAmountFieldName(group, balancePrefix);
            ReportColumn column = null;
            if ((balancePrefix + "D").equals(fieldKey)) {
                column = ReportColumnFactory.createAmountColumn(new LocaleString(String.format(ResManager.loadKDString("%s金额", "AcctageRptHandle_0", "fi-arapcommon"), group.getDisplayName())), fieldKey, currencyField);
            } else {
                column = ReportColumnFactory.createAmountColumn(new LocaleString(group.getDisplayName()), fieldKey, currencyField);
            }
            // 明细账
            if ("balance".equals(balancePrefix)) {
                column.setHyperlink(!reportParam.isShowByBill());
            }
            columnGroup.getChildren().add(column);
        }
        return columnGroup;
    }
}
