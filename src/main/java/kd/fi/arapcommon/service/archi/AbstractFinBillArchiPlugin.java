/*
 * Selects audited, settled bills dated before the archive cutoff. It then removes any bill that
 * appears in a settlement record whose settle date is on or after the cutoff, either as that
 * record's main bill or in its entry rows. Subclasses name both the bill entity and the
 * settlement-record entity.
 */
package kd.fi.arapcommon.service.archi;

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

public abstract class AbstractFinBillArchiPlugin extends AbstractBillArchiPlugin {
	
	private static Log logger = LogFactory.getLog(AbstractFinBillArchiPlugin.class);

	@Override
	public Iterator<Long> queryEntityIds() {
		Set<Long> idSet = new HashSet<>();

		try {
			// 1.取归档日期
			Date archiveDate = getArchiveDate();
			logger.info("AbstractFinBillArchiPlugin-archiveDate:" + archiveDate);
			// Without a configured cutoff no bills are returned.
			if (archiveDate == null) {
				return idSet.iterator();
			}

			// 2.查询待归档（符合过滤条件）的单据
			QFilter srcFilter = getBillFilter(archiveDate);
			DataSet srcBillDS = QueryServiceHelper.queryDataSet("queryFinIds", getEntityKey(), "id", new QFilter[] { srcFilter }, "");
			for (Row srcRow : srcBillDS) {
				idSet.add(srcRow.getLong("id"));
			}
			logger.info("AbstractFinBillArchiPlugin-idSet:" + idSet.size());

			if (!idSet.isEmpty()) {
				// 3.处理方案
				// 3.1排除结算日期大于等于归档日期的结算记录所涉及的单据

				// 3.1.1 作为结算记录的主单据
				QFilter mainFilter = new QFilter("mainbillid", "in", idSet);
				// A settlement made on or after the cutoff keeps its main bill out of the archive.
				mainFilter.and("settledate", ">=", archiveDate);

				DataSet mainDataSet = QueryServiceHelper.queryDataSet("querySettleRecord", getSettleRecordEntity(), "id,mainbillid", new QFilter[] { mainFilter }, "");
				for (Row mainRow : mainDataSet) {
					idSet.remove(mainRow.getLong("mainbillid"));
				}

				// 3.1.2 作为结算记录分录中的单据
				QFilter asstFilter = new QFilter("entry.billid", "in", idSet);
				asstFilter.and("settledate", ">=", archiveDate);

				DataSet asstDataSet = QueryServiceHelper.queryDataSet("querySettleRecord", getSettleRecordEntity(), "id,mainbillid,entry.billid", new QFilter[] { asstFilter }, "");
				for (Row asstRow : asstDataSet) {
					idSet.remove(asstRow.getLong("mainbillid"));
					idSet.remove(asstRow.getLong("entry.billid"));
				}
			}
		} catch (Exception e) {
			// Failures, including an unparsable date setting, surface as KDBizException with the
			// original message only.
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
		// 结算状态为已结算
		srcFilter.and("settlestatus", "=", "settled");

		return srcFilter;
	}

	/**
	 * 结算记录实体标识。
	 */
	public abstract String getSettleRecordEntity();

}
