/*
 * Supplies the data-side rules of the invoice report. setupCtx must run first, because it loads
 * the InvoiceRptParam that InvoiceForm stored in the context, and every later method reads it.
 * That parameter becomes fixed filters on organisation, partner, business date and voucher flag.
 * Each join block also gets an invoice date range and an optional invoice type filter. A partner
 * transform is registered after union and a sort after grouping.
 */
package kd.fi.arapcommon.report.invoicev2;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.JoinBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.fi.arapcommon.report.acctagev2.transform.AsstactTransfer;
import kd.fi.arapcommon.report.invoicev2.transform.SortResults;

/**
 * 发票报表数据处理
 *
 */
public class InvoiceRptHandle implements IReportDataHandle {

    /**
     * Null until setupCtx runs.
     */
    private InvoiceRptParam reportParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        this.reportParam = (InvoiceRptParam) ctx.getParam(InvoiceRptParam.class.getName());
        // Base filters are appended to any fixed filters already in the context instead of
        // replacing them.
        List<QFilter> fixedFs = ctx.getFixedFs();
        if (fixedFs == null) {
            ctx.setFixedFs(getBaseFilter());
        } else {
            fixedFs.addAll(getBaseFilter());
        }
    }

    private List<QFilter> getBaseFilter() {
        List<QFilter> filters = new LinkedList<>();
        //添加结算组织的高级过滤条件
        QFilter orgFilter = new QFilter("org", "in", reportParam.getOrgIds());
        filters.add(orgFilter);

        //添加往来户类型的过滤条件
        if (!ObjectUtils.isEmpty(reportParam.getAsstactType())) {
            QFilter asstactTypeFilter = new QFilter("asstacttype", "=", reportParam.getAsstactType());
            filters.add(asstactTypeFilter);
            List<Object> asstactIds = reportParam.getAsstactIds();
            if (!ObjectUtils.isEmpty(asstactIds)){
                QFilter asstactFilter = new QFilter("asstact", "in", asstactIds);
                filters.add(asstactFilter);
            }
        } else {
            filters.add(new QFilter("asstacttype", "in", Arrays.asList("bd_supplier", "bd_customer", "bos_user")));
        }

        //添加单据日期的过滤条件
        QFilter bizStartDateFilter = new QFilter("bizdate", ">=", reportParam.getBizStartDate());
        filters.add(bizStartDateFilter);

        QFilter bizStopDateFilter = new QFilter("bizdate", "<=", reportParam.getBizStopDate());
        filters.add(bizStopDateFilter);

        //是否生成凭证加过滤
        String isVoucherStr = reportParam.getIsVoucherStr();
        // Any other value, including null, adds no voucher filter.
        if ("0".equals(isVoucherStr)){
            filters.add(new QFilter("isvoucher", "=", Boolean.FALSE));
        } else if ("1".equals(isVoucherStr)){
            filters.add(new QFilter("isvoucher", "=", Boolean.TRUE));
        }

        return filters;
    }

    @Override
    public void modifyJoinBlocks(List<JoinBlockConf> joinBlockConfs, ReportDataCtx ctx) {
        // Every join block gets the same invoice date range, plus the type filter when type ids
        // are set. A new filter is built per block.
        for (JoinBlockConf joinBlockConf : joinBlockConfs) {
            joinBlockConf.setAllowNotMatch(true);
            QFilter filter = new QFilter("invoicedate", ">=", reportParam.getInvoiceStartDate());
            QFilter invoiceStopDateFilter = new QFilter("invoicedate", "<=", reportParam.getInvoiceStopDate());
            filter.and(invoiceStopDateFilter);

            List<Long> invoiceTypeIds = reportParam.getInvoiceTypeIds();
            if (!ObjectUtils.isEmpty(invoiceTypeIds)) {
                QFilter invoiceTypeFlter = new QFilter("invoicetypef7", "in", invoiceTypeIds);
                filter.and(invoiceTypeFlter);
            }
            joinBlockConf.setDataFs(filter);
        }
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // AsstactTransfer runs on the data after union and SortResults on the data after grouping.
        transCollector.add(new AsstactTransfer());
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new SortResults());
    }
}
