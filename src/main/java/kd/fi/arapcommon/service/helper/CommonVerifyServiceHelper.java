/*
 * Provides write-off helpers: mutual-exclusion locking, sequence numbering and parameter checks.
 * verifyAddMutexCtrl registers a concurrency control for each of the two entities under a
 * per-account distributed lock and stores both in VerifyLockCtrlContext. It then checks for
 * unfinished distributed transactions on the same bills. verifyAddMutexCtrlInTX ties this to the
 * local transaction: a commit listener calls verifyReleaseMutexCtrl when the transaction ends,
 * whether it commits or rolls back. The remaining methods number write-off records from a code
 * rule, read the "iswriteoffplan" inventory parameter at group level (org 0) or per org, and query
 * record type ids.
 */
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.concurrency.IBillConcurrencyCtrlStrategy;
import kd.fi.arapcommon.service.concurrency.VerifyLockCtrlContext;
import kd.fi.arapcommon.util.StdConfig;

import org.apache.commons.lang.StringUtils;

public class CommonVerifyServiceHelper {

	private static final Log logger = LogFactory.getLog(CommonVerifyServiceHelper.class);

	/**
	 * 核销域互斥控制
	 */
	public static void verifyAddMutexCtrl(Set<Long> mainIds, String mainEntity, Set<Long> asstIds, String asstEntity,
			boolean needWait) {
		// Any null id set or empty entity name returns at once, so no control is added and no
		// transaction check runs.
		if (mainIds == null || StringUtils.isEmpty(mainEntity) || asstIds == null || StringUtils.isEmpty(asstEntity)) {
			return;
		}
		Set<Long> lockMainIds = new HashSet<>(mainIds);
		Set<Long> lockAsstIds = new HashSet<>(asstIds);

		// For the same entity, ids present in both sets are dropped from the assistant set so each
		// id is passed once; e.g. main {1,2}, assistant {2,3} gives assistant {3}.
		if (mainEntity.equals(asstEntity)) {
			lockAsstIds.removeAll(lockMainIds);
		}

		// 按租户加锁，同一租户同一时间只有一个线程执行加互斥控制
		String lockKey = RequestContext.get().getAccountId() + "-verifyAddMutexCtrl";
		// The key holds the account id, so threads of one account add controls one at a time.
		DLock lock = DLock.createReentrant(lockKey);
		lock.fastMode();
		lock.lock();
		try {
			IBillConcurrencyCtrlStrategy mainCtrl = ConcurrencyCtrlUtil.addCtrl(mainEntity,
					"verify", lockMainIds, needWait);// 互斥控制
			// Both controls go into the context so verifyReleaseMutexCtrl on the same thread can
			// release them later.
			VerifyLockCtrlContext.setVerifyLockCtrl(mainCtrl);

			IBillConcurrencyCtrlStrategy asstCtrl = ConcurrencyCtrlUtil.addCtrl(asstEntity,
					"verify", lockAsstIds, needWait);
			VerifyLockCtrlContext.setVerifyLockCtrl(asstCtrl);
		} finally {
			// The lock is released before the transaction check, so any retry wait there happens
			// outside it; that check uses the original, undeduplicated id sets.
			lock.unlock();
		}
		// 检查是否存在未完成的核销分布式事务
		verifyUnfinishedTx(mainIds, mainEntity, asstIds, asstEntity, needWait);
	}

	/**
	 * 核销互斥控制释放ThreadLocal资源
	 */
	public static void verifyReleaseMutexCtrl() {
		// 按租户加锁，同一租户同一时间只有一个线程执行释放互斥控制
		String lockKey = RequestContext.get().getAccountId() + "-verifyReleaseMutexCtrl";
		DLock lock = DLock.createReentrant(lockKey);
		lock.fastMode();
		lock.lock();
		try {
			List<IBillConcurrencyCtrlStrategy> verifyLockCtrlList = VerifyLockCtrlContext.getVerifyLockCtrl();
			// Null entries are skipped, and the context is removed even when it held nothing, so
			// later calls start from an empty list.
			if (!ObjectUtils.isEmpty(verifyLockCtrlList)) {
				for (IBillConcurrencyCtrlStrategy ctrl : verifyLockCtrlList) {
					if (ctrl != null) {
						ctrl.releaseCtrl();
					}
				}
			}
			VerifyLockCtrlContext.remove();

		} finally {
			lock.unlock();
		}
	}

	/**
	 * 核销域互斥控制，事务结束时释放
	 */
	public static void verifyAddMutexCtrlInTX(Set<Long> mainIds, String mainEntity, Set<Long> asstIds,
			String asstEntity, boolean needWait) {

		// Outside a transaction nothing is locked; the call only logs and returns.
		if (!TX.inTX()) {
			logger.info("本地事务没有开启");
			return;
		} else {
			// The listener is registered before the controls are added and ignores the rollback
			// flag, so release happens on both commit and rollback.
			TX.addCommitListener(new CommitListener() {
				public void onEnded(boolean rollbacked) {
					verifyReleaseMutexCtrl();
				}
			});

		}
		verifyAddMutexCtrl(mainIds, mainEntity, asstIds, asstEntity, needWait);
	}

	/**
	 * 手工核销，加核销互斥锁
	 */
	public static void addManualVerifyLockCtrl(String mainEntity, DynamicObject[] mainRows, String asstEntity,
			DynamicObject[] asstRows) {
		// Missing or empty rows or entity names skip locking entirely.
		if (mainRows == null || asstRows == null || (mainRows.length == 0) || (asstRows.length == 0)
				|| ObjectUtils.isEmpty(mainEntity) || ObjectUtils.isEmpty(asstEntity)) {
			return;
		}

		// 获取待核销主对象Id数组
		Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
		for (DynamicObject main : mainRows) {
			mainBillIdSet.add(main.getLong("main_id"));
		}
		// 获取待核销从对象Id数组
		Set<Long> asstBillIdSet = new HashSet<>(asstRows.length);
		// Ids are collected into sets, so repeated rows of one bill lock it once. needWait is
		// false below, so an unfinished transaction fails the call at once instead of retrying.
		for (DynamicObject asst : asstRows) {
			asstBillIdSet.add(asst.getLong("asst_id"));
		}
		// 核销加互斥锁
		verifyAddMutexCtrlInTX(mainBillIdSet, mainEntity, asstBillIdSet, asstEntity, false);

	}

	/**
	 * 获取核销序号，并以"billId-e_billId"为key，存入map
	 *
	 * @param results
	 * @param verifyRecordEntity 核销记录对象
	 * @return
	 */
	public static Map<String, Integer> getVerifySeqMap(DynamicObject[] results, String verifyRecordEntity) {

		// Requires a non-empty results array whose entries each have at least one entry row; only
		// the first entry row is read.
		Map<String, Integer> verifySeqMap = new HashMap<>(64);
		// 按核销号获取核销序号
		List<String> verifySeqPks = new ArrayList<>(results.length);
		for (DynamicObject result : results) {
			long mainBillId = result.getLong("billid");
			DynamicObjectCollection entry = result.getDynamicObjectCollection("entry");
			long asstBillId = entry.get(0).getLong("e_billid");
			// e.g. billid 10 with first e_billid 20 gives key "10-20". The list keeps first-seen
			// order so key i pairs with batch number i.
			String verifyNumber = mainBillId + "-" + asstBillId;
			// 避免重复取值
			if (!verifySeqPks.contains(verifyNumber)) {
				verifySeqPks.add(verifyNumber);
			}
		}

		// 批量获取编码规则
		DynamicObject org = results[0].getDynamicObject("org");
		// One number is requested per distinct key, using the first result's org and the first
		// result as the rule context.
		String[] batchVerifySeq = CodeRuleServiceHelper.getBatchNumber(verifyRecordEntity, results[0],
				org.getPkValue().toString(), verifySeqPks.size());
		if (ObjectUtils.isEmpty(batchVerifySeq)) {
			// 没有启用的编码规则。
			throw new KDBizException(ResManager.loadKDString("核销记录没有启用的编码规则。", "CommonVerifyServiceHelper_0",
					"fi-arapcommon", new Object[] {}));
		}
		try {
			for (int i = 0; i < verifySeqPks.size(); i++) {
				// Each generated number must parse as an integer; otherwise the
				// NumberFormatException becomes a business exception.
				verifySeqMap.put(verifySeqPks.get(i), Integer.valueOf(batchVerifySeq[i]));
			}
		} catch (NumberFormatException e) {
			// 核销记录编码规则不允许扩展，请修改。
			throw new KDBizException(ResManager.loadKDString("核销记录编码规则不允许扩展，请修改。",
					"CommonVerifyServiceHelper_1", "fi-arapcommon", new Object[] {}));
		}

		return verifySeqMap;
	}

	/**
	 * 检查事务状态信息
	 * 
	 * @param mainIds 主对象ids
	 * @param mainEntity 主对象实体名称
	 * @param asstIds 从对象ids
	 * @param asstEntity 从对象实体名称
	 * @param needWait 是否需要循环等待查询事务状态
	 */
	private static void verifyUnfinishedTx(Set<Long> mainIds, String mainEntity, Set<Long> asstIds, String asstEntity,
			boolean needWait) {
//		verifyim_ec_enable 总开关
//		verify_lock_ec 核销分库开关		verify_lock_ec_waittime 等待事务查询时间--毫秒
		if (!("false".equals(StdConfig.get("verifyim_ec_enable"))
				|| "false".equals(StdConfig.get("verify_lock_ec")))) {

			// The check runs unless either switch is exactly "false", so unset switches leave it
			// enabled.
			String businessType = "";
			// Purchase inbound and AP finance bills use the AP business type; every other main
			// entity uses the AR one.
			if ("im_purinbill".equals(mainEntity) || "ap_finapbill".equals(mainEntity)) {

				businessType = "ap_verify";
			} else {
				businessType = "ar_verify";

			}
			Set<Long> unionIds = new HashSet<>(8);
			unionIds.addAll(mainIds);
			unionIds.addAll(asstIds);

			// Attempts start at 1. The wait defaults to 500 ms and is read from config only when
			// needWait is set; a non-numeric value makes parseInt throw.
			int try_again = 1;
			int waitTime = 500;
			if (needWait) {
				String waittime = StdConfig.get("verify_lock_ec_waittime");
				if (!StringUtils.isEmpty(waittime)) {
					waitTime = Integer.parseInt(waittime);
				}
			}

			checkUnFinishedIds(businessType, unionIds, needWait, try_again, waitTime);
		}
	}

	/**
	 * 检查未完成的单据并抛出异常
	 * 
	 * @param businessType 业务类型
	 * @param unionIds 待检查的单据id
	 * @param needWait 是否需要继续等待
	 * @param try_again 尝试次数
	 * @param waitTime	等待时间
	 */
	private static void checkUnFinishedIds(String businessType, Set<Long> unionIds, boolean needWait, int try_again,
			int waitTime) {
		List<String> unFinishedIds = ECServiceHelper.loadUnfinishedTx(businessType, unionIds);
		// With unfinished transactions it throws at once if not waiting. Otherwise it sleeps and
		// recurses until try_again reaches 40; at 500 ms that is 39 sleeps, about 19.5 seconds,
		// before the exception.
		if (unFinishedIds != null && unFinishedIds.size() > 0) {
			// 不等待或已达到最大尝试次数时抛出异常
			if (!needWait || try_again >= 40) {
				throw new KDBizException(
						ResManager.loadKDString(
								"存在未完成的核销分布式事务，不能进行核销，请通过‘联查-联查事务日志’功能查看对应的信息或在‘分布式管理-分布式事务-事务查询’菜单查看相关信息。",
								"CommonVerifyServiceHelper_2", "fi-arapcommon", new Object[] {}));
			}
			try {
				// An interrupt is only logged, and the retry continues.
				Thread.sleep(waitTime);
			} catch (InterruptedException e) {
				logger.info(e.getMessage());
			}
			try_again++;
			logger.info("-----try_again:" + try_again);
			checkUnFinishedIds(businessType, unionIds, needWait, try_again, waitTime);
		}
	}

	/**
	 * 检查存货核算参数-0-是否允许现存量核销
	 */
	public static boolean isVerify(){
		// Reads the first cached "iswriteoffplan" row with no org filter. A missing row means
		// write-off is allowed; otherwise only value "0" allows it.
		QFilter filter = new QFilter("key","=","iswriteoffplan");
		DynamicObject verifyConfig = BusinessDataServiceHelper.loadSingleFromCache("im_invdbparam",
				new QFilter[]{filter});
		if(verifyConfig == null){
			return true;
		}
		return verifyConfig.getString("value").equals("0");
	}

	/**
	 * 判断单据中组织是否勾选-1-不允许现存量核销
	 */
	public static List<DynamicObject> filterVerifyEntity(DynamicObject[] entities){
		// Copies the array into a list so bills can be removed without touching the input.
		List<DynamicObject> bills = Arrays.stream(entities).collect(Collectors.toList());
		QFilter filter = new QFilter("key","=","iswriteoffplan");
		// Org 0 is the group-level row. If it is absent, all bills are returned and org-level rows
		// are never consulted.
		QFilter orgFilter = new QFilter("org","=", 0L);
		DynamicObject verifyConfig = BusinessDataServiceHelper.loadSingleFromCache("im_invdbparam",
				new QFilter[]{filter.and(orgFilter)});
		if(verifyConfig == null){
			return bills;
		}
		if("1".equals(verifyConfig.getString("value"))){
			//整个集团都不允许
			return new ArrayList<>();
		}
		Set<Long> orgIds = new HashSet<>(2);
		// Collects every org whose parameter value is "1". The group row is also matched here, but
		// that case has already returned.
		Map<Object,DynamicObject> verifyOrgConfig = BusinessDataServiceHelper.loadFromCache("im_invdbparam",
				new QFilter[]{new QFilter("key","=","iswriteoffplan"), new QFilter("value","=","1")});
		for (Map.Entry<Object, DynamicObject> entry : verifyOrgConfig.entrySet()) {
			orgIds.add(entry.getValue().getLong("org"));
		}
		Iterator<DynamicObject> iterator = bills.iterator();
		while(iterator.hasNext()){
			DynamicObject bill = iterator.next();
			// Each bill is dropped when its org is in the disallowed set; e.g. orgs {100} removes
			// bills of org 100 and keeps the rest.
			Long orgId = bill.getDynamicObject("org").getLong("id");
			//不允许现存量核销的组织单据不参与
			if(orgIds.contains(orgId)){
				iterator.remove();
			}
		}
		return bills;
	}

	/**
	 * 判断组织是否勾选-1-不允许现存量核销
	 */
	public static boolean filterManualVerifyEntity(Long orgId){
		boolean isVerify = true;
		QFilter filter = new QFilter("key","=","iswriteoffplan");
		// Checks the group row and the given org's row together. Any value "1" disallows
		// write-off; no rows found leaves it allowed.
		QFilter orgFilter = new QFilter("org","in", new Long[]{0L,orgId});
		Map<Object,DynamicObject> verifyConfig = BusinessDataServiceHelper.loadFromCache("im_invdbparam",
				new QFilter[]{filter.and(orgFilter)});
		if(verifyConfig != null){
			for(Map.Entry<Object,DynamicObject> entry : verifyConfig.entrySet()){
				if(entry.getValue().getString("value").equals("1")){
					isVerify = false;
					break;
				}
			}
		}
		return isVerify;
	}

	/**
	 * 判断核销记录是否是财务核销记录，即事务类型字段为空或0。
	 */
	public static boolean isFiVerifyRecord(Set<Long> vrPKs, boolean isAr) {
		boolean isFiverify = true;
		// Ids are joined into a comma list for the IN clause, and isAr picks the AR or AP record
		// table.
		String pkFilter = StringUtils.join(vrPKs, ",");
		String sql;
		if (isAr) {
			sql = "select fid,fwriteofftypeid from t_ar_verifyrecord where fid in(" + pkFilter + ")";
		} else {
			sql = "select fid,fwriteofftypeid from t_ap_verifyrecord where fid in(" + pkFilter + ")";
		}

		DataSet verifyRecords = DB.queryDataSet("verifyrecord",DBRoute.of("fi"), sql);
		try {
			if (!verifyRecords.isEmpty()) {
				for (Row row : verifyRecords) {
					Long recordTypeId = row.getLong("fwriteofftypeid");
					// A null or zero type id counts as a finance record. The first non-zero id
					// ends the scan with false, and an empty result keeps true.
					if (recordTypeId != null && recordTypeId != 0) {
						isFiverify = false;
						break;
					}
				}
			}
		} finally {
			// The DataSet is closed in finally, even when iteration throws.
			verifyRecords.close();
		}
		return isFiverify;
	}
}
