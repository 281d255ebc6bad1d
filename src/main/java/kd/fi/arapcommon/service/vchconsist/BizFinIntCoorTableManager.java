/*
 * Reads and maintains the coordination rows in T_AP_TASKCOLLABORATE, which link a request id to
 * bill ids with an effective time. getInvCoorTableDs returns rows created in a time window that
 * are either still in effect or have no positive effective time. doDelInvCoorTable removes a
 * request's rows in its own transaction. getInvTimeoutReqIdBillsMap collects expired rows per
 * request. For rows whose effective time is zero or below, it drops bills that removeBizMutex
 * finds locked by another operation or already in billstatus C.
 */
package kd.fi.arapcommon.service.vchconsist;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.arapcommon.consts.DBRouteConst;

/**
 * <p>功能描述: 业财互控协调表管理类</p>
 */
public class BizFinIntCoorTableManager {
	private static final Log logger = LogFactory.getLog(BizFinIntCoorTableManager.class);

	/**
	 * 根据生效时间获取业财互控的数据
	 * @param lastScanInvTableTime  时间起点
	 * @param now  当前时间
	 * @return 协调表数据
	 */
	public DataSet getInvCoorTableDs(Long lastScanInvTableTime, long now){
		SqlBuilder sql = new SqlBuilder();
		sql.append("select FID,FREQUESTID,FCREATETIME,FEFFECTIVETIME,FDIMLOCK,FBILLID,FENTITYNUM from T_AP_TASKCOLLABORATE ");
		sql.append(" where ");
		// The window is open at the start and closed at the end, so a row created exactly at
		// lastScanInvTableTime belongs to the previous scan. For example, scans (100,200] and then
		// (200,300] never share a row.
		sql.append(" FCREATETIME > ? ", new Object[]{new Timestamp(lastScanInvTableTime)});
		sql.append(" and FCREATETIME <= ? ", new Object[]{new Timestamp(now)});

		SqlBuilder effectSql = new SqlBuilder();
		effectSql.appendSqlBuilder(sql);
		// FEFFECTIVETIME is compared to now as a plain millisecond number, while FCREATETIME is
		// bound as a Timestamp.
		effectSql.append(" and FEFFECTIVETIME >= ? ", new Object[]{now});

		DataSet effectInvCoorDs = DB.queryDataSet(this.getClass().getName(), new DBRoute("fi"), effectSql);

		/** 生效时间小于等于0的数据也一并查出 */
		SqlBuilder zeroEffectSql = new SqlBuilder();
		zeroEffectSql.appendSqlBuilder(sql);
		zeroEffectSql.append(" and FEFFECTIVETIME <= 0 ");

		DataSet zeroEffectInvCoorDs = DB.queryDataSet(this.getClass().getName(), new DBRoute("fi"), zeroEffectSql);

		// Whenever now is positive, the two queries select disjoint rows, since one needs an
		// effective time of at least now and the other an effective time of at most zero.
		effectInvCoorDs = effectInvCoorDs.union(zeroEffectInvCoorDs);
		return effectInvCoorDs;
	}

	/**
	 * 删除业财互控中心协调表数据
	 * @param reqId requestid
	 * @param reqBillIds  requestid对应的单据id
	 */
	public void doDelInvCoorTable(String reqId, Set<Long> reqBillIds) {
		// 单据id为空的情况不删除
		if (reqBillIds.isEmpty()) {
			return;
		}
		SqlBuilder sql = new SqlBuilder();
		sql.append("delete from T_AP_TASKCOLLABORATE where FREQUESTID = ? and ", new Object[]{reqId});
		sql.appendIn("FBILLID", reqBillIds.toArray());

		// requiresNew runs the delete in its own transaction, separate from any transaction the
		// caller has open.
		TXHandle txHandle = TX.requiresNew();
		try {
			DB.execute(getDBRoute(), sql);
		}finally{
			txHandle.close();
		}
	}

	/**
	 * 获取协调表超过生效时间的数据，返回请求id和对应的单据id
	 * @return 请求id和对应的单据id
	 */
	public Map<String, Set<Long>> getInvTimeoutReqIdBillsMap(){
		SqlBuilder sql = new SqlBuilder();
		sql.append("select FID,FREQUESTID,FCREATETIME,FEFFECTIVETIME,FDIMLOCK,FBILLID,FENTITYNUM from T_AP_TASKCOLLABORATE ");
		sql.append(" where ");
		// Rows with an effective time of zero or below also match here, because they are less than
		// the current time.
		sql.append(" FEFFECTIVETIME < ? ", new Object[]{TimeServiceHelper.now().getTime()});
		DataSet invCoorDs = DB.queryDataSet(this.getClass().getName(), getDBRoute(), sql);
		Map<String, Set<Long>> reqIdBillIdsMap = new HashMap<>(16);
		Map<String, Set<Long>> zeroEffEntityBillIdsMap = new HashMap<>(16);
		for(Row row : invCoorDs){
			String reqId = row.getString("FREQUESTID");
			Long effectiveTime = row.getLong("FEFFECTIVETIME");
			// Every expired bill goes into its request's set. Bills with a non-positive effective
			// time are also grouped by entity number so removeBizMutex can probe them.
			Set<Long> billIds = reqIdBillIdsMap.computeIfAbsent(reqId, k -> new HashSet<>(16));

			Long billId = row.getLong("FBILLID");
			billIds.add(billId);

			if(effectiveTime <= 0) {
				Set<Long> zeroEffEntBillIds = zeroEffEntityBillIdsMap.computeIfAbsent(row.getString("FENTITYNUM"), k -> new HashSet<>(16));
				zeroEffEntBillIds.add(billId);
			}
		}
		// The sets inside reqIdBillIdsMap are changed in place.
		removeBizMutex(reqIdBillIdsMap, zeroEffEntityBillIdsMap);
		return reqIdBillIdsMap;
	}

	/**
	 * 如果业务获取到互斥锁，说明它的业务流程结束了，需要刷新
	 * @param reqIdBillIdsMap
	 * @param zeroEffEntityBillIdsMap
	 */
	private void removeBizMutex(Map<String, Set<Long>> reqIdBillIdsMap, Map<String, Set<Long>> zeroEffEntityBillIdsMap) {
		// muBillIds collects the bills to drop across all entities, and at the end it is removed
		// from every request's set.
		Set<Long> muBillIds = new HashSet<>(16);
		for(Map.Entry<String, Set<Long>> entry : zeroEffEntityBillIdsMap.entrySet()) {
			String entity = entry.getKey();
			Set<Long> billIds = entry.getValue();
			Map<Long, Set<ExtendedDataEntity>> entityMap = new HashMap<>(16);
			List<Map<String, Object>> releaseParamList = new ArrayList<>(16);
			List<Map<String, Object>> generateRequireList= new ArrayList<>(16);
			for(Long billId : billIds) {
				Map<String, Object> generateRequireParam = new HashMap<>(16);
				generateRequireParam.put("dataObjId", billId.toString());
				generateRequireParam.put("groupId", "default_netctrl");
				generateRequireParam.put("entityKey", entity);
				generateRequireParam.put("operationKey", "audit");
				generateRequireParam.put("isStrict", Boolean.TRUE);
				generateRequireParam.put("isOpenIntentLocks", Boolean.FALSE);
				generateRequireList.add(generateRequireParam);

				Map<String, Object> releaseParam = new HashMap<>(16);
				releaseParam.put("dataObjId", billId.toString());
				releaseParam.put("groupId", "default_netctrl");
				releaseParam.put("entityKey", entity);
				releaseParam.put("operationKey", "audit");
				releaseParamList.add(releaseParam);

				DynamicObject bizObj =  BusinessDataServiceHelper.newDynamicObject(entity);
				bizObj.set("id", billId);
				ExtendedDataEntity dataEntity = new ExtendedDataEntity(bizObj, 0, 0);
				Set<ExtendedDataEntity> entities = new HashSet<>(16);
				entities.add(dataEntity);
				entityMap.put(billId, entities);
			}

			// The lock is taken and then released at once, only to test whether another operation
			// holds it. The error set lists bills held by an operation other than generatevoucher.
			Map<String, Set<Long>> resultMap = VoucherMutexHelper.batchRequireVoucherMutex(generateRequireList, entityMap);
			VoucherMutexHelper.batchReleaseVoucherMutex(releaseParamList);
			if (null != resultMap) {
				Set<Long> errorSet = resultMap.get("error");
				if(errorSet != null && errorSet.size() > 0) {
					for(Long billId : errorSet) {
						muBillIds.add(billId);
					}
				}
			}
			// muBillIds also holds bills from entities already processed, so only bills still kept
			// are checked for status. For example, with bills 1, 2 and 3, where 1 is locked and 3
			// has status C, muBillIds becomes {1,3}. A request holding 1, 2, 3 and 4 then keeps 2
			// and 4, provided 4 was not probed.
			Set<Long> newBillIds = new HashSet<>(billIds);
			newBillIds.removeAll(muBillIds);
			Set<Long> auditBillIds = getAuditBizBillDs(entity, newBillIds);
			muBillIds.addAll(auditBillIds);
		}
		for(Map.Entry<String, Set<Long>> entry : reqIdBillIdsMap.entrySet()) {
			entry.getValue().removeAll(muBillIds);
		}
		logger.info("获取不到网络互斥id：" + (muBillIds));
	}

	/**
	 * 获取互斥网络互斥但又是审核状态的单据
	 * @param entity
	 * @param newBillIds
	 * @return 审核状态的单据id
	 */
	private Set<Long> getAuditBizBillDs(String entity, Set<Long> newBillIds) {
		Set<Long> auditBillIds = new HashSet<>(16);
		// An empty set returns before any query runs.
		if(newBillIds.isEmpty()) {
			return auditBillIds;
		}
		QFilter billIdsFilter = new QFilter("id", "in", newBillIds);
		// Only bills of that entity with billstatus C come back.
		billIdsFilter.and("billstatus", "=", "C");
		DataSet billDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, "id", billIdsFilter.toArray(), null);
		for(Row row : billDs) {
			auditBillIds.add(row.getLong("id"));
		}
		logger.info("获取到网络互斥但库存单据为审核状态单据：" + (auditBillIds));
		return auditBillIds;
	}

	private DBRoute getDBRoute() {
		// Deletes and the timeout query use the AP route, while getInvCoorTableDs queries the fi
		// route.
		return DBRouteConst.AP;
	}

}
