/*
 * Narrows a report source block to journal rows dated within the query window that come from the
 * bill types the report parameters select, then attaches a transform to the block's data.
 * modifyBlock is the entry point. It builds the filter through getSrcBlockFilter, which asks
 * getJournalSourceEntityTypes for the source bill type list. It then merges any filter already on
 * the block and writes the result back. Every choice comes from the SumRptParam held since
 * construction.
 */
package kd.fi.arapcommon.report.sumv2.impl;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.fi.arapcommon.report.sumv2.transform.RemoveRefundantJournal;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.SumRptParam;

public class JournalSumImpl {
    /**
     * Supplies the stop date, minimum close date, bill scope, payable-or-receivable side and
     * prepaid flag, and is also handed to the added transform.
     */
    protected SumRptParam param;

    public JournalSumImpl(SumRptParam param) {
        this.param = param;
    }

    public void modifyBlock(SrcBlockConf blockConf) {
        QFilter filter = this.getSrcBlockFilter();
        QFilter dataFs = blockConf.getDataFs();
        // A filter already on the block is kept by ANDing it onto the new one. The result of and()
        // is not reassigned, so the merge depends on and() extending filter itself.
        if (dataFs != null) {
            filter.and(dataFs);
        }
        blockConf.setDataFs(filter);
        blockConf.setAllowNotMatch(true);
        // 添加一个transform:数据去重
        blockConf.getDataTransform().add(new RemoveRefundantJournal(param));
    }

    private QFilter getSrcBlockFilter() {
        // 业务日期不晚于截止日期
        QFilter filter = new QFilter("bizdate", "<=", param.getStopDate());
        // 业务日期晚于最小关账日期
        Date minCloseDate = param.getMinCloseDate();
        // Without a minimum close date only the upper bound applies, so rows with any earlier
        // business date pass. With one, rows dated on it are excluded too, because the comparison
        // is strict.
        if (minCloseDate != null) {
            QFilter startDateFilter = new QFilter("bizdate", ">",
                    DateUtils.getDataFormat(minCloseDate, false));
            filter.and(startDateFilter);
        }
        // 源单类型
        List<String> journalSourceEntityTypes = this.getJournalSourceEntityTypes();
        // An unknown bill scope throws from the helper before this filter is finished, so the
        // whole block fails rather than running with a partial filter.
        filter.and("sourcebilltype", "in", journalSourceEntityTypes);
        return filter;
    }

    /**
     * Builds the list in a fixed order: the side's exchange-adjustment bill first, then the bills
     * of the chosen scope, then the prepaid bills when requested. For the ALL and financial-bill
     * scopes, both sides include both settlement record types. Example: payable side, scope
     * ap_finapbill, prepaid on gives ap_adjexchbill, ap_finapbill, ap_settlerecord,
     * ar_settlerecord, cas_paybill, ap_paidbill.
     */
    private List<String> getJournalSourceEntityTypes() {
        List<String> journalSourceEntityTypes = new LinkedList<>();
        String billScope = param.getBillScope();
        // 增加源单单据类型
        boolean apSys = param.isApSys();
        if (apSys) {
            journalSourceEntityTypes.add("ap_adjexchbill");
            if ("ALL".equals(billScope)) {
                journalSourceEntityTypes.add("ap_finapbill");
                journalSourceEntityTypes.add("ap_settlerecord");
                journalSourceEntityTypes.add("ar_settlerecord");
                journalSourceEntityTypes.add("ap_busbill");
            }
            // 应付单
            else if ("ap_finapbill".equals(billScope)) {
                journalSourceEntityTypes.add("ap_finapbill");
                journalSourceEntityTypes.add("ap_settlerecord");
                journalSourceEntityTypes.add("ar_settlerecord");
            }
            // 采购业务单
            else if ("ap_busbill".equals(billScope)) {
                journalSourceEntityTypes.add("ap_busbill");
            } else {
                // A null or unrecognized scope reaches this throw, because the literal is the
                // receiver of equals. A null scope puts null in the message, and the prepaid types
                // are never added.
                throw new KDBizException("Unknow Report Data Source " + billScope);
            }
            if (param.isContainsPrepaid()) {
                journalSourceEntityTypes.add("cas_paybill");
                journalSourceEntityTypes.add("ap_paidbill");
            }
        }
        // 应收系统
        else {
            journalSourceEntityTypes.add("ar_adjustexchbill");
            if ("ALL".equals(billScope)) {
                journalSourceEntityTypes.add("ar_finarbill");
                journalSourceEntityTypes.add("ap_settlerecord");
                journalSourceEntityTypes.add("ar_settlerecord");
                journalSourceEntityTypes.add("ar_busbill");
            }
            // 应收单
            else if ("ar_finarbill".equals(billScope)) {
                journalSourceEntityTypes.add("ar_finarbill");
                journalSourceEntityTypes.add("ap_settlerecord");
                journalSourceEntityTypes.add("ar_settlerecord");
            }
            // 应收业务单
            else if ("ar_busbill".equals(billScope)) {
                journalSourceEntityTypes.add("ar_busbill");
            } else {
                // Same rule as the payable side: an unmatched scope, null included, stops the list
                // here.
                throw new KDBizException("Unknow Report Data Source " + billScope);
            }
            if (param.isContainsPrepaid()) {
                journalSourceEntityTypes.add("cas_recbill");
                journalSourceEntityTypes.add("ar_receivedbill");
            }
        }
        return journalSourceEntityTypes;
    }
}
