/*
 * Reads a per-entity archive cutoff date from configuration and leaves subclasses to name the bill
 * entity and build the filter that picks bills to archive. The config key comes from getEntityKey,
 * so getArchiveDate works only once a subclass supplies the entity name.
 */
package kd.fi.arapcommon.service.archi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.archive.framework.plugin.EntityArchivePlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

public abstract class AbstractBillArchiPlugin implements EntityArchivePlugin<Long> {

	/**
	 * 获取归档日期，未配置时返回null。
	 *
	 * @throws ParseException
	 */
	protected Date getArchiveDate() throws ParseException {
		String dateStr = StdConfig.get(getArchiveDateKey());
		Date result = null;
		if (EmptyUtils.isNotEmpty(dateStr)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				// A malformed value makes parse throw ParseException, which is passed straight to
				// the caller.
				result = sdf.parse(dateStr);
			} catch (ParseException e) {
				throw e;
			}
		}
		return result;
	}

	public String getArchiveDateKey() {
		// For an entity key "ar_busbill" the configuration key is "ar_busbill_archiveDate".
		return getEntityKey() + "_" + "archiveDate";
	}

	/**
	 * 对应单据实体名称。
	 */
	public abstract String getEntityKey();

	/**
	 * 获取待归档单据的过滤条件。
	 */
	public abstract QFilter getBillFilter(Date archiveDate);

}
