/*
 * Stores and removes period-close records for an organization, on the payable or receivable side
 * chosen at construction. Saving a close first deletes any record with the same organization and
 * date, together with the balance rows that reference it by closeid. Reopening a period deletes
 * the records after a given date, and de-initialising deletes all of the organization's records.
 * The two queries return the latest record on or before a date, or the latest record overall.
 */
package kd.fi.arapcommon.service;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

public class CloseRecordService {

	/**
	 * Entity names are fixed by the constructor; balanceKey is used only when replacing a
	 * duplicate close.
	 */
	private String entityKey;
	private String balanceKey;
	
	public CloseRecordService(String appName) {
		// Only the exact string ap selects the payable side; any other value, null included,
		// selects receivable.
		this("ap".equals(appName));
	}
	
	public CloseRecordService(boolean isAp) {
		if (isAp) {
			entityKey = "ap_closerecord";
			balanceKey = "ap_newbalance";
		} else {
			entityKey = "ar_closerecord";
			balanceKey = "ar_balance";
		}
	}
	
	/**
	 * 保存结账记录
	 * 
	 * @param orgId
	 *            组织ID
	 * @param closeDate
	 *            结账日期
	 */
	public void saveCloseRecord(Long orgId, Date closeDate) {
		// Clearing duplicates before saving keeps at most one record per organization and close
		// date.
		checkRepCloseRecord(orgId, closeDate);
		DynamicObject closeRecord = BusinessDataServiceHelper.newDynamicObject(entityKey);
		closeRecord.set("org", orgId);
		closeRecord.set("closedate", closeDate);
		SaveServiceHelper.save(new DynamicObject[] { closeRecord });
	}

	/**
	 * 判断是否存在重复结账记录，存在则删除已存在的结账记录
	 * 
	 * @param orgId
	 *            组织ID
	 * @param closeDate
	 *            结账日期
	 */
	private void checkRepCloseRecord(Long orgId, Date closeDate) {
		// Matches the close date exactly as passed in, without the DateUtils.getDataFormat call
		// the later methods apply.
		DynamicObjectCollection closeRecords = QueryServiceHelper.query(entityKey, "id",
				new QFilter[] { new QFilter("org", "=", orgId),
						new QFilter("closedate", "=", closeDate) });
		List<Long> closeIds = closeRecords.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
		
		// Balance rows are removed first by the closeid they reference, then the close records
		// themselves.
		DeleteServiceHelper.delete(balanceKey, new QFilter[] { new QFilter("closeid", "in", closeIds) });
		DeleteServiceHelper.delete(entityKey, new QFilter[] { new QFilter("id", "in", closeIds) });
	}

	/**
	 * 期初反初始化时删除当前组织下所有结账记录
	 * 
	 * @param orgId
	 *            组织ID
	 */
	public void deleteCloseRecordByAntiInit(Long orgId) {
		// Deletes from the close-record entity only, not from the balance entity.
		DeleteServiceHelper.delete(entityKey, new QFilter[] { new QFilter("org", "=", orgId) });
	}

	/**
	 * 反结账后删除大于当前反结账日的所有结账记录
	 * 
	 * @param orgId
	 *            组织ID
	 * @param closeDate
	 *            反结账日期
	 */
	public void deleteCloseRecordByAntiClose(Long orgId, Date closeDate) {
		Date standardCloseDate = DateUtils.getDataFormat(closeDate, false);
		QFilter filter = new QFilter("org", "=", orgId);
		// Strictly greater, so the record on the reopen date itself is kept.
		filter.and("closedate", ">", standardCloseDate);
		DeleteServiceHelper.delete(entityKey, new QFilter[] { filter });
	}

	/**
	 * 查询不晚于指定日期的最近一条结账记录
	 * 
	 * @param orgId
	 *            组织ID
	 * @param closeDate
	 *            查询日期
	 * @return 结账记录动态对象 closeRecord
	 */
	public DynamicObject queryCloseRecord(Long orgId, Date closeDate) {
		// A null date returns null without querying.
		if(closeDate == null) {
		    return null;
		}
		Date standardCloseDate = DateUtils.getDataFormat(closeDate, false);
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("closedate", "<=", standardCloseDate);
		// Sorted by close date descending and limited to one row, so the single element is the
		// most recent record not after the date; an empty result gives null.
		DynamicObject[] closeRecords = BusinessDataServiceHelper.load(entityKey, "id,org,closedate",
				new QFilter[] { filter }, "closeDate desc", 1);
		if (closeRecords.length > 0) {
			return closeRecords[0];
		}
		return null;
	}
	
	/**
	 * 查询当前组织下最新的结账记录
	 * 
	 * @param orgId
	 *            组织ID
	 * @return 结账记录动态对象 closeRecord
	 */
	public DynamicObject queryLastestCloseRecord(Long orgId) {
		QFilter filter = new QFilter("org", "=", orgId);
		DynamicObject[] closeRecords = BusinessDataServiceHelper.load(entityKey, "id,org,closedate",
				new QFilter[] { filter }, "closeDate desc", 1);
		if (closeRecords.length > 0) {
			return closeRecords[0];
		}
		return null;
	}

}
