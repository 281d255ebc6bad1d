/*
 * Collects ids of audited, fully written-off business bills dated before the archive cutoff, then
 * adjusts that set through two levels of downstream bills in the same entity. A source bill is
 * dropped when one of its downstream bills has a business date on or after the cutoff. Downstream
 * bills, and their own downstream bills, are added so that a chain is archived together.
 * Downstream bills are matched only on sourcebillid and audited status, not on the full
 * getBillFilter condition. Subclasses supply only getEntityKey.
 */
package kd.fi.arapcommon.service.archi;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 往来业务单据归档插件。 <br>
 * 限制条件：单据状态【已审核】，未核销金额=0。
 */
public abstract class AbstractBusBillArchiPlugin extends AbstractBillArchiPlugin {

	private static Log logger = LogFactory.getLog(AbstractBusBillArchiPlugin.class);
	
	@Override
	public Iterator<Long> queryEntityIds() {
		Set<Long> idSet = new HashSet<>();
			
		try {
			// 1.取归档日期
			Date archiveDate = getArchiveDate();
			logger.info("AbstractBusBillArchiPlugin-archiveDate:" + archiveDate);
			// With no configured date nothing is archived, and an empty iterator is returned
			// rather than null.
			if (archiveDate == null) {
				return idSet.iterator();
			}

			// 2.查询待归档（符合过滤条件）的往来单据
			QFilter srcFilter = getBillFilter(archiveDate);
			DataSet srcBillDS = QueryServiceHelper.queryDataSet("querySrcBusIds", getEntityKey(), "id", new QFilter[] { srcFilter }, "");
			for (Row srcRow : srcBillDS) {
				idSet.add(srcRow.getLong("id"));
			}
			logger.info("AbstractBusBillArchiPlugin-idSet:" + idSet.size());

			if (!idSet.isEmpty()) {
				/*
				 * 3.处理方案
				 * 
				 * 排除类型1：源单的下游单据业务日期不早于归档日期时，源单不能归档
				 * 
				 * 排除类型2：下游单据的再下游单据业务日期不早于归档日期时，该下游单据及其最初源单不能归档
				 */

				// 3.排除类型1
				Set<String> srcBillIdStrSet = new HashSet<>(idSet.size());
				for (Long srcBillId : idSet) {
					// The ids are turned into strings before they go into the "in" filter on
					// sourcebillid.
					srcBillIdStrSet.add(String.valueOf(srcBillId));
				}
				QFilter woffFilter = new QFilter("sourcebillid", "in", srcBillIdStrSet);
				woffFilter.and("billstatus", "=", "C");

				DataSet woffBillDS = QueryServiceHelper.queryDataSet("queryWoffBusIds", getEntityKey(), "id,sourcebillid,bizdate", new QFilter[] { woffFilter }, "sourcebillid,bizdate desc");

				Set<Long> noArchiveSrcBillIds = new HashSet<>(8);
				Set<Long> archiveWoffBillIds = new HashSet<>(8);
				for (Row woffRow : woffBillDS) {
					Long woffId = woffRow.getLong("id");
					Long srcId = woffRow.getLong("sourcebillid");
					Date bizdate = woffRow.getDate("bizdate");

					// Rows are sorted by source and then by latest date first, so a source with a
					// late downstream bill is marked before its earlier rows are read. For
					// example, if D1 falls on the cutoff day and D2 falls a month before it, D1
					// marks source S and D2 is then skipped.
					if (!bizdate.before(archiveDate)) { // 业务日期晚于或等于归档日期，不能归档
						noArchiveSrcBillIds.add(srcId);
					}

					if (!noArchiveSrcBillIds.contains(srcId)) { // 该源单未被排除才需要考虑归档该下游单据
						archiveWoffBillIds.add(woffId);
					}
				}

				// 4.存在下游单据，排除类型2
				Set<Long> noArchiveWoffBillIds = new HashSet<>(8);
				Set<Long> archiveWriteOffWoffBillIds = new HashSet<>(8);
				if (!archiveWoffBillIds.isEmpty()) {
					Set<String> woffBillIdStrSet = new HashSet<>(archiveWoffBillIds.size());
					for (Long woffBillId : archiveWoffBillIds) {
						woffBillIdStrSet.add(String.valueOf(woffBillId));
					}

					QFilter writeOffWoffFilter = new QFilter("sourcebillid", "in", woffBillIdStrSet);
					writeOffWoffFilter.and("billstatus", "=", "C");

					DataSet writeOffWoffBillDS = QueryServiceHelper.queryDataSet("queryWriteOffWoffBillDS", getEntityKey(), "id,sourcebillid,mostsrcbusbillid,bizdate",
							new QFilter[] { writeOffWoffFilter }, "sourcebillid,bizdate desc");
					for (Row writeOffWoffRow : writeOffWoffBillDS) {
						Long writeOffWoffId = writeOffWoffRow.getLong("id");
						Long woffId = writeOffWoffRow.getLong("sourcebillid");
						// mostsrcbusbillid is the first-level source, so a late third-level bill
						// blocks that original bill as well as its direct parent.
						Long srcId = writeOffWoffRow.getLong("mostsrcbusbillid");
						Date bizdate = writeOffWoffRow.getDate("bizdate");

						if (!bizdate.before(archiveDate)) { // 业务日期晚于或等于归档日期，不能归档
							noArchiveSrcBillIds.add(srcId);
							noArchiveWoffBillIds.add(woffId);
						}

						if (!noArchiveWoffBillIds.contains(woffId)) { // 该下游单据未被排除才需要考虑归档其下游单据
							archiveWriteOffWoffBillIds.add(writeOffWoffId);
						}
					}
				}

				// 移除不可归档的单据，及增加可归档的下游单据
				idSet.removeAll(noArchiveSrcBillIds);
				idSet.addAll(archiveWoffBillIds);
				idSet.removeAll(noArchiveWoffBillIds);
				idSet.addAll(archiveWriteOffWoffBillIds);
			}
		} catch (Exception e) {
			// Any failure, including a ParseException from a malformed date setting, is rethrown
			// as KDBizException carrying only the message.
			throw new KDBizException(e.getMessage());
		}
		
		return idSet.iterator();
	}

	/**
	 * 获取待归档单据的过滤条件。
	 */
	@Override
	public QFilter getBillFilter(Date archiveDate) {
		// 限定日期在归档日期前
		QFilter srcFilter = new QFilter("bizdate", "<", archiveDate);
		// 单据状态：已审核
		srcFilter.and("billstatus", "=", "C");
		// 未核销金额=0
		srcFilter.and("unwoffamt", "=", BigDecimal.ZERO);
		return srcFilter;
	}

}
