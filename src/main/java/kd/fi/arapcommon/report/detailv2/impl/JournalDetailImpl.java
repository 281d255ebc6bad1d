/*
 * Narrows one journal source block for the detail report. It builds a filter that limits the
 * business date to the stop date and, when a minimum close date is set, to dates after it. It also
 * restricts the source bill type to a list chosen by the AP or AR side and the bill scope. It ANDs
 * the block's existing filter onto this, lets unmatched rows through, and appends a
 * RemoveRefundantJournal transform to the block.
 */
package kd.fi.arapcommon.report.detailv2.impl;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.fi.arapcommon.report.sumv2.transform.RemoveRefundantJournal;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.vo.SumRptParam;

public class JournalDetailImpl {

	/**
	 * Read, never changed, by getSrcBlockFilter and getJournalSourceEntityTypes.
	 */
	protected SumRptParam param;

	public JournalDetailImpl(SumRptParam param) {
		this.param = param;
	}

	public void modifyBlock(SrcBlockConf blockConf) {
		QFilter filter = getSrcBlockFilter();
		QFilter dataFs = blockConf.getDataFs();// 保留原有的过滤条件
		// When the block already has a filter, it is ANDed in so both conditions apply; without
		// one, the new filter alone is set.
		if (dataFs != null) {
			filter.and(dataFs);
		}
		blockConf.setDataFs(filter);
		blockConf.setAllowNotMatch(true);
		// This is appended to the block's existing transform list, so it runs after any transforms
		// already registered there.
		blockConf.getDataTransform().add(new RemoveRefundantJournal(param));
	}

	private QFilter getSrcBlockFilter() {
		QFilter filter = new QFilter("bizdate", "<=", param.getStopDate());
		// 只查询截止日期内的数据，同时需要查大于最小关账日期的数据
		Date minCloseDate = param.getMinCloseDate();
		if (minCloseDate != null) {
			// The lower bound is strict, so rows dated exactly on the minimum close date are
			// excluded, while the stop date is included.
			QFilter startDateFilter = new QFilter("bizdate", ">", DateUtils.getDataFormat(minCloseDate, false));
			filter.and(startDateFilter);
		}
		List<String> journalSourceEntityTypes = getJournalSourceEntityTypes();
		filter.and("sourcebilltype", "in", journalSourceEntityTypes);

		return filter;
	}

	private List<String> getJournalSourceEntityTypes() {
		List<String> journalSourceEntityTypes = new LinkedList<>();
		String billScope = param.getBillScope();
		boolean apSys = param.isApSys();
		// The exchange-adjustment bill is always included. For example, AP with scope "ap_busbill"
		// and prepaid included yields [ap_adjexchbill, ap_busbill, cas_paybill, ap_paidbill].
		if (apSys) {
			journalSourceEntityTypes.add("ap_adjexchbill");
			if ("ALL".equals(billScope)) {
				journalSourceEntityTypes.add("ap_finapbill");
				journalSourceEntityTypes.add("ap_settlerecord");
				journalSourceEntityTypes.add("ar_settlerecord");
				journalSourceEntityTypes.add("ap_busbill");// 商务
			} else if ("ap_finapbill".equals(billScope)) {
				journalSourceEntityTypes.add("ap_finapbill");
				journalSourceEntityTypes.add("ap_settlerecord");
				journalSourceEntityTypes.add("ar_settlerecord");
			} else if ("ap_busbill".equals(billScope)) {
				journalSourceEntityTypes.add("ap_busbill");
			} else {
				// A null scope also lands here, because each equals is called on the literal; the
				// whole report query then fails.
				throw new KDBizException("Unknow Report Data Source " + billScope);
			}

			if (param.isContainsPrepaid()) {
				journalSourceEntityTypes.add("cas_paybill");
				journalSourceEntityTypes.add("ap_paidbill");
			}
		} else {
			// The AR branch mirrors the AP one with receivable bill types, and also includes both
			// AP and AR settle records for the ALL and finance scopes.
			journalSourceEntityTypes.add("ar_adjustexchbill");// 汇兑损益
			if ("ALL".equals(billScope)) {
				journalSourceEntityTypes.add("ar_finarbill");
				journalSourceEntityTypes.add("ap_settlerecord");
				journalSourceEntityTypes.add("ar_settlerecord");
				journalSourceEntityTypes.add("ar_busbill");
			} else if ("ar_finarbill".equals(billScope)) {
				journalSourceEntityTypes.add("ar_finarbill");
				journalSourceEntityTypes.add("ap_settlerecord");
				journalSourceEntityTypes.add("ar_settlerecord");
			} else if ("ar_busbill".equals(billScope)) {
				journalSourceEntityTypes.add("ar_busbill");
			} else {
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
