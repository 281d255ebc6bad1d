/*
 * Prepares one source data block of the report. A subclass supplies a reversal data set, and also
 * the block filter built from the ids in that set. modifyBlock runs the first, passes its ids to
 * the second, merges the result into the block's filter and adds an AddReverseJoin over the same
 * data set.
 */
package kd.fi.arapcommon.report.acctagev2;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.report.acctagev2.transform.AddReverseJoin;

public abstract class AbstractAcctage implements IAcctage {

    protected ReportDataCtx ctx;
    protected AcctageParam reportParam;
    protected String entityKey;

    public AbstractAcctage(ReportDataCtx ctx) {
        this.ctx = ctx;
        this.reportParam = (AcctageParam) ctx.getParam(AcctageParam.class.getName());
    }

    @Override
    public void modifyBlock(SrcBlockConf blockConf) {
        reportParam.setRecoverHistoryData(true);
        // 红冲数据集
        DataSetX reverseDataSetX = getReserveDataSetX();
        // The reversal data set is run at once, before the block filter exists, because
        // getSrcBlockFilter needs its ids.
        final Set<Long> reversePks = getReversePks(reverseDataSetX);
        final QFilter filter = getSrcBlockFilter(reversePks);
        // An existing block filter is kept and narrowed by the subclass filter; with none, the
        // subclass filter is used alone, so getSrcBlockFilter must not return null.
        final QFilter dataFs = blockConf.getDataFs();
        if (dataFs != null) {
            filter.and(dataFs);
        }
        blockConf.setDataFs(filter);
        blockConf.getRepoColFullSrcColMap().put("billstatus", "billstatus");
        if ("ap_finapbill".equals(entityKey)) {
            blockConf.getRepoColFullSrcColMap().put("billtypeid", "billtypeid");
        }
        blockConf.setAllowNotMatch(true);

        // The flag was set at the start of this method, so this is false only if one of the
        // subclass calls cleared it.
        if (reportParam.isRecoverHistoryData()) {
            blockConf.getDataTransform().add(new AddReverseJoin(ctx, entityKey, reverseDataSetX));
        }
    }

    /**
     * 执行红冲数据集并收集其第一列的id
     */
    private Set<Long> getReversePks(DataSetX reverseDataSetX) {
        final Set<Long> reversePks = new HashSet<>(8);
        final JobSession session = ctx.getCurrentJob();
        DataSetX outReverseDs = reverseDataSetX;
        DataSetOutput out = new DataSetOutput(outReverseDs.getRowMeta());
        String id = out.getId();
        outReverseDs.output(out);
        // Blocks until the job finishes or the report's timeout, read as minutes, runs out;
        // readDataSet then fetches the output by the id taken before commit.
        session.commit(ctx.getReportConf().getTimeOut(), TimeUnit.MINUTES);
        DataSet result = session.readDataSet(id);
        for (Row row : result) {
            // Only the first column is read, as a long, so a reversal data set must put the id
            // there.
            reversePks.add(row.getLong(outReverseDs.getRowMeta().getFieldName(0)));
        }
        result.close();
        return reversePks;
    }

    protected abstract QFilter getSrcBlockFilter(Set<Long> reversePks);

    protected abstract DataSetX getReserveDataSetX();

    protected QFilter getAdjExchFilter() {
        QFilter qFilter = null;
        // Returns null when local amounts are hidden, so callers must check before combining it.
        if (reportParam.isShowLocalAmt()) {
           qFilter = getAdjExchCommonFilter();
        }
        return qFilter;
    }

    private QFilter getAdjExchCommonFilter() {
        QFilter qFilter = new QFilter("sourcebilltype", "=", entityKey);
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        String asstactType = reportParam.getAsstactType();
        // Each optional condition is added only when its parameter is non-empty; with no
        // currencies chosen, for example, the filter spans every currency.
        if (!ObjectUtils.isEmpty(asstactType)) {
            qFilter.and(new QFilter("asstacttype", "=", asstactType));
        }
        List<Object> asstactPks = reportParam.getAsstactPks();
        if (asstactPks != null && asstactPks.size() > 0) {
            qFilter.and(new QFilter("asstact", "in", asstactPks));
        }
        List<Object> currencyIds = reportParam.getCurrencyIds();
        if (!ObjectUtils.isEmpty(currencyIds)) {
            qFilter.and(new QFilter("currency", "in", currencyIds));
        }
        return qFilter;
    }
}
