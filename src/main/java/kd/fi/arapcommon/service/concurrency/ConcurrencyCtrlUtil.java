/*
 * Static helpers that get a bill concurrency-control strategy from BillConcuCtrlStrategyFactory,
 * apply it, and support the cache-based strategy. The addCtrl overloads wrap entity, business type
 * and bill ids into BillConcuControlParam objects, ask the factory for a strategy, call its
 * addCtrl and return the strategy, so the caller can call releaseCtrl later. addCtrlInTX does the
 * same inside a local transaction: it skips ids already recorded in BizCtrlContext for the
 * business type and registers a commit listener that releases the lock when the transaction ends.
 * The other methods build conflict messages, build lock records for the cache, and read and prune
 * the per-business lock map held in an application cache.
 */
package kd.fi.arapcommon.service.concurrency;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLockUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.IAppCache;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 并发控制工具类
 */
public class ConcurrencyCtrlUtil {

    private static final Log logger = LogFactory.getLog(ConcurrencyCtrlUtil.class);

    /**
     * Uses the BillConcuControlParam constructor without needWait, so waiting behaviour is
     * whatever that constructor sets by default.
     */
    public static IBillConcurrencyCtrlStrategy addCtrl(String billEntity, String biz, Set<Long> billIds) {
        BillConcuControlParam param = new BillConcuControlParam(billEntity, biz, billIds);
        return addCtrl(param);
    }

    /**
     * 直接指定是否等待的加锁方式
     */
    public static IBillConcurrencyCtrlStrategy addCtrl(String billEntity, String biz, Set<Long> billIds,
                                                       boolean needWait) {
        BillConcuControlParam param = new BillConcuControlParam(billEntity, biz, billIds, needWait);
        return addCtrl(param);
    }

    /**
     * 支持主对象+关联对象加锁
     */
    public static IBillConcurrencyCtrlStrategy addCtrl(String biz, String mainEntity, String asstEntity,
                                                       Set<Long> mainBillIds, Set<Long> asstBillIds, boolean needWait) {
        List<BillConcuControlParam> params = new ArrayList<>(2);
        // An empty id set adds no parameter, so if both sets are empty the factory receives an
        // empty list; main and associated ids share the same biz and needWait.
        if (!mainBillIds.isEmpty()) {
            BillConcuControlParam mainParam = new BillConcuControlParam(mainEntity, biz, mainBillIds, needWait);
            params.add(mainParam);
        }
        if (!asstBillIds.isEmpty()) {
            BillConcuControlParam asstParam = new BillConcuControlParam(asstEntity, biz, asstBillIds, needWait);
            params.add(asstParam);
        }
        // The returned strategy already holds the lock; the caller owns it and must call
        // releaseCtrl.
        IBillConcurrencyCtrlStrategy ctrlStrategy = BillConcuCtrlStrategyFactory.getCtrlStrategy(params);
        ctrlStrategy.addCtrl();
        return ctrlStrategy;
    }

    /**
     * Single-parameter form that the simpler overloads delegate to; locking happens before the
     * strategy is returned.
     */
    public static IBillConcurrencyCtrlStrategy addCtrl(BillConcuControlParam param) {
        List<BillConcuControlParam> params = new ArrayList<>(1);
        params.add(param);
        IBillConcurrencyCtrlStrategy ctrlStrategy = BillConcuCtrlStrategyFactory.getCtrlStrategy(params);
        ctrlStrategy.addCtrl();
        return ctrlStrategy;
    }

    /**
     * 在事务中加锁同步单据信息,如果已经有了,就不会加锁
     */
    public static void addCtrlInTX(String billEntity, String biz, Set<Long> billIds) {
        BillConcuControlParam param = new BillConcuControlParam(billEntity, biz, billIds);
        addCtrlInTX(param);
    }

    /**
     * 在事务中加锁同步单据信息,如果已经有了,就不会加锁
     */
    public static void addCtrlInTX(String billEntity, String biz, Set<Long> billIds, boolean needWait) {
        BillConcuControlParam param = new BillConcuControlParam(billEntity, biz, billIds, needWait);
        ConcurrencyCtrlUtil.addCtrlInTX(param);
    }

    /**
     * 在事务中加锁同步单据信息,如果已经有了,就不会加锁,事务结束时释放
     */
    public static void addCtrlInTX(BillConcuControlParam param) {
        // Outside a transaction nothing is locked and no release is registered, so the call does
        // nothing apart from the log line.
        if (!TX.inTX()) {
            logger.info("本地事务没有开启");
            return;
        }
        Set<Long> needAddCtrlBillIds = param.getBillIds();
        if (needAddCtrlBillIds == null || needAddCtrlBillIds.isEmpty()) {
            return;
        }
        // Copies the ids so that removing ones already locked does not change the caller's set.
        Set<Long> lockBillIds = new HashSet<Long>(needAddCtrlBillIds);
        if (lockBillIds.isEmpty()) {
            return;
        }
        String biz = param.getBiz();
        // 获取已经存在的锁单据id，避免在同一个事务中多次加锁
        Set<Long> ctrlIds = BizCtrlContext.getCtrlIds(biz);
        // Ids locked earlier in the same transaction under this biz are dropped; e.g. a request
        // for {1,2,3} with {2} already recorded locks only {1,3}.
        if (ctrlIds != null && !ctrlIds.isEmpty()) {
            lockBillIds.removeAll(ctrlIds);
        }
        if (lockBillIds.isEmpty()) {
            return;
        }

        List<BillConcuControlParam> params = new ArrayList<>(1);
        // The param passed in is changed to hold only the reduced id set, and the caller sees that
        // change afterwards.
        param.setBillIds(lockBillIds);
        params.add(param);
        IBillConcurrencyCtrlStrategy ctrlStrategy = BillConcuCtrlStrategyFactory.getCtrlStrategy(params);
        ctrlStrategy.addCtrl();
        // 记录加锁单据id
        BizCtrlContext.setCtrlIds(lockBillIds, biz);

        // Release is tied to the end of the transaction: onEnded runs for commit and rollback
        // alike, because the rollbacked flag is ignored, and the strategy and the BizCtrlContext
        // record are cleared together.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                ctrlStrategy.releaseCtrl();
                // 释放加锁单据记录
                BizCtrlContext.remove();
            }
        });
    }

    /**
     * 并发冲突提示信息
     */
    public static String getConCuCtrlMsg(String billEntity, String biz, Set<Long> ctrlIds) {
        logger.info("billEntity:" + billEntity + ",biz:" + biz + ",ctrlIds:" + ctrlIds);
        // If any argument is missing, the method returns a fixed diagnostic string instead of the
        // user message.
        if (StringUtils.isEmpty(billEntity) || StringUtils.isEmpty(biz) || ObjectUtils.isEmpty(ctrlIds)) {
            return "getConCuCtrlMsg-param is null";
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntity);
        String bizDesc = biz;
        // Known business codes from ConcuCtrlBizEnum are turned into their display names; any
        // other biz string is shown as given.
        if (ConcuCtrlBizEnum.SETTLE.getValue().equals(biz)) {
            bizDesc = ConcuCtrlBizEnum.SETTLE.getName();
        } else if (ConcuCtrlBizEnum.VERIFY.getValue().equals(biz)) {
            bizDesc = ConcuCtrlBizEnum.VERIFY.getName();
        } else if (ConcuCtrlBizEnum.WOFF.getValue().equals(biz)) {
            bizDesc = ConcuCtrlBizEnum.WOFF.getName();
        } else if (ConcuCtrlBizEnum.WRITEOFF.getValue().equals(biz)) {
            bizDesc = ConcuCtrlBizEnum.WRITEOFF.getName();
        }
        int count = 0;
        Set<Long> showIds = new HashSet<>(8);
        // Takes at most five ids in the iteration order of ctrlIds; for a HashSet that order is
        // not insertion order.
        for (Long id : ctrlIds) {
            showIds.add(id);
            count++;
            if (count >= 5) {
                break;
            }
        }

        // 只显示前5条单据编号信息,其余显示省略号
        StringBuilder showBillsInfo = new StringBuilder();
        MainEntityType dt = MetadataServiceHelper.getDataEntityType(billEntity);
        // Bill numbers are queried only when the entity has a billno property; otherwise the
        // bracket in the message stays empty.
        if (dt != null && dt.getProperty("billno") != null) {
            DataSet rows =
                QueryServiceHelper.queryDataSet("queryBillno", billEntity, "billno",
                    new QFilter[] {new QFilter("id", "in", showIds)}, "");
            for (Row row : rows) {
                showBillsInfo.append(row.getString("billno")).append(',');
            }
            // Drops the trailing comma; e.g. rows A1 and A2 give "A1,A2".
            if (!ObjectUtils.isEmpty(showBillsInfo.toString())) {
                showBillsInfo.deleteCharAt(showBillsInfo.length() - 1);
            }
            // The ellipsis marks more than five conflicting ids; e.g. seven ids show five numbers
            // followed by "......".
            if (ctrlIds.size() > 5) {
                showBillsInfo.append("......");
            }
        }

        // The placeholders are filled with the business description, the entity display name and
        // the bill-number list, in that order.
        String msg = String.format(
            ResManager.loadKDString("并发冲突，申请互斥锁失败，当前存在正在进行%1$s相关业务的%2$s[%3$s]，请稍后再试。",
                "LightLockCtrlStrategy_0", "fi-arapcommon", new Object[0]), bizDesc,
            dataEntityType.getDisplayName(), showBillsInfo);
        return msg;
    }

    /**
     * 根据单据ID集合,拼接锁数据集合
     */
    public static List<AppCacheLockParam> buildLockParamListByIds(Set<Long> lockIds) {
        // Empty or null input gives Collections.emptyList, which cannot be modified.
        if (ObjectUtils.isEmpty(lockIds)) {
            return Collections.emptyList();
        }
        List<AppCacheLockParam> paramList = new ArrayList<>(lockIds.size());
        // All records from one call share the current trace id, one timestamp and this server's
        // instance id; processInstanceAlive later uses the instance id to drop records left by an
        // instance that is no longer alive.
        String traceId = RequestContext.get().getTraceId();
        Date lockTime = new Date();
        String instanceId = Instance.getInstanceId();
        for (Long lockId : lockIds) {
            AppCacheLockParam param = new AppCacheLockParam(lockId, traceId, lockTime, instanceId);
            paramList.add(param);
        }
        return paramList;
    }

    /**
     * 根据业务类型获取缓存中的锁信息
     */
    public static Map<String, List<AppCacheLockParam>> getCacheLockMapByBiz(IAppCache cache, String biz) {
        // Always returns a non-null map; a null cache or an empty biz gives an empty one.
        Map<String, List<AppCacheLockParam>> lockMap = new HashMap<>(4);
        if (cache == null || StringUtils.isEmpty(biz)) {
            return lockMap;
        }
        String cacheLocks = null;
        try {
            // 兼容历史code，防止升级前的锁无法正确删除
            cacheLocks = cache.get(biz, String.class);
        } catch (Exception e) {
            // 历史code缓存的引用对象
            Map<String, List<Long>> historyLockMap = (Map<String, List<Long>>) cache.get(biz, Map.class);
            // Converts each entity's id list into records that hold only the id; entries with
            // empty lists are dropped.
            for (Map.Entry<String, List<Long>> entry : historyLockMap.entrySet()) {
                List<Long> value = entry.getValue();
                if (ObjectUtils.isEmpty(value)) {
                    continue;
                }
                String key = entry.getKey();
                List<AppCacheLockParam> newLockParamList = new ArrayList<>(value.size());
                for (Long id : value) {
                    AppCacheLockParam lockParam = new AppCacheLockParam();
                    lockParam.setId(id);
                    newLockParamList.add(lockParam);
                }
                lockMap.put(key, newLockParamList);
            }
            // Writes the converted map back as JSON with a 24-hour expiry (24*60*60 seconds), so
            // later reads take the JSON path; this branch returns without instance pruning.
            cache.put(biz, SerializationUtils.toJsonString(lockMap), 24 * 60 * 60);
            return lockMap;
        }
        if (StringUtils.isEmpty(cacheLocks)) {
            return lockMap;
        }
        // Parses into a Hashtable of entity name to lock records, reading dates with the
        // yyyy-MM-dd HH:mm:ss pattern.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        lockMap = gson.fromJson(cacheLocks, new TypeToken<Hashtable<String, List<AppCacheLockParam>>>() {
        }.getType());
        // 清理历史脏数据
        processInstanceAlive(lockMap);
        // The pruned map is returned but not written back here; stale records leave the cache only
        // when a caller stores the map again.
        return lockMap;
    }

    /**
     * 根据服务器实例是否存活,清理脏数据
     */
    private static void processInstanceAlive(Map<String, List<AppCacheLockParam>> lockMap) {
        if(ObjectUtils.isEmpty(lockMap)){
            return;
        }
        // Caches liveness per instance id, so DLockUtil.isInstanceAlive is called once per
        // distinct instance.
        Map<String, Boolean> instanceAliveMap = new HashMap<>(4);
        List<AppCacheLockParam> removeParamList = new ArrayList<>(10);
        for (Map.Entry<String, List<AppCacheLockParam>> mapEntry : lockMap.entrySet()) {
            List<AppCacheLockParam> lockParamList = mapEntry.getValue();
            if (ObjectUtils.isEmpty(lockParamList)) {
                continue;
            }
            // Walks each list backwards so that remove(i) does not shift entries not yet visited.
            for (int i = lockParamList.size() - 1; i >= 0; i--) {
                AppCacheLockParam appCacheLockParam = lockParamList.get(i);
                String instanceId = appCacheLockParam.getInstanceId();
                // Records without an instance id, such as those converted from the older format,
                // are kept.
                if (StringUtils.isEmpty(instanceId)) {
                    continue;
                }
                Boolean exist = instanceAliveMap.get(instanceId);
                if (exist == null) {
                    exist = DLockUtil.isInstanceAlive(instanceId);
                }
                instanceAliveMap.put(instanceId, exist);
                // Records of dead instances are removed from the list in place, which changes the
                // map the caller holds.
                if (!exist) {
                    lockParamList.remove(i);
                    removeParamList.add(appCacheLockParam);
                }
            }
        }
        // The removed records are only logged.
        if(!removeParamList.isEmpty()){
            logger.info("removeParamList:" + removeParamList);
        }
    }
}
