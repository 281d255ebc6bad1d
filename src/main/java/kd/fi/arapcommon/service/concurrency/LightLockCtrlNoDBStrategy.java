/*
 * Implements bill-level locking by recording locked bill ids in an application cache instead of
 * the database. All locks for one business type live in a single cache entry keyed by biz, holding
 * JSON that maps entity name to lock records. Every read-modify-write of that entry runs under a
 * distributed lock keyed by account and biz, so concurrent callers see each other's changes.
 * addCtrl checks the requested ids against the entry and then either records them all, retries
 * after a pause when the first parameter asks to wait, or throws a business exception; releaseCtrl
 * removes the ids again.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 轻量级锁 轻量级锁-加锁基于无DB方式实现
 */

public class LightLockCtrlNoDBStrategy implements IBillConcurrencyCtrlStrategy {

    private static final Log logger = LogFactory.getLog(LightLockCtrlNoDBStrategy.class);
    private static final String appId = "ap";

    // 缓存过期时间,秒
    private final int LOCK_EXPIRE_TIME = 24 * 60 * 60;

    private final List<BillConcuControlParam> params;
    private final IAppCache cache;
    /**
     * The account id is fixed when the object is built; the biz is appended on each call.
     */
    private final String dLockKey = "arap-lockctrl" + "-" + CacheKeyUtil.getAcctId();

    public LightLockCtrlNoDBStrategy(BillConcuControlParam param) {
        List<BillConcuControlParam> params = new ArrayList<>(1);
        params.add(param);
        this.params = params;
        this.cache = AppCache.get(appId);
    }

    public LightLockCtrlNoDBStrategy(List<BillConcuControlParam> params) {
        this.params = params;
        this.cache = AppCache.get(appId);
    }

    @Override
    public void addCtrl() {
        if (params == null || params.isEmpty()) {
            logger.info("LightLockCtrlNoDBStrategy addCtrl params is null or size=0, return");
            return;
        }
        logger.info("LightLockCtrlNoDBStrategy addCtrl begin:" + params);
        // The counter starts at 1, so with MUTEX_TRY_AGAIN at 60 there are at most 60 attempts and
        // 59 one-second pauses.
        int try_again = 1;
        doAddCtrl(try_again);
        logger.info("LightLockCtrlNoDBStrategy addCtrl end");
    }



    @Override
    public void releaseCtrl() {

        logger.info("LightLockCtrlNoDBStrategy releaseCtrl begin");
        if (params == null || params.isEmpty()) {
            logger.info("LightLockCtrlNoDBStrategy releaseCtrl param is null;return;");
            return;
        }
        // The first parameter's biz is used for every parameter.
        String biz = params.get(0).getBiz();

        for (BillConcuControlParam param : params) {
            Set<Long> billIds = param.getBillIds();
            String billEntity = param.getBillEntity();
            // One invalid parameter stops the release of all of them, in the same way that
            // doAddCtrl locks nothing in that case.
            if (ObjectUtils.isEmpty(billEntity) || ObjectUtils.isEmpty(biz) || ObjectUtils.isEmpty(billIds)) {
                logger.info("LightLockCtrlNoDBStrategy releaseCtrl param property is null;return;" + param);
                return;
            }
        }

        DLock lock = DLock.createReentrant(dLockKey + "-" + biz);
        lock.fastMode();


        try{
            lock.lock();
            Map<String, List<AppCacheLockParam>> lockMap = ConcurrencyCtrlUtil.getCacheLockMapByBiz(cache, biz);
            // If the cache holds no entry there is nothing to remove, and nothing is written.
            if (lockMap != null && lockMap.size() > 0) {
                for (BillConcuControlParam param : params) {
                    Set<Long> billIds = param.getBillIds();
                    String billEntity = param.getBillEntity();
                    List<AppCacheLockParam> billLockParamList = lockMap.get(billEntity);
                    if (ObjectUtils.isEmpty(billLockParamList)) {
                        continue;
                    }
                    // Removes records whose id is in this parameter's set; e.g. cached [1,2,5]
                    // minus {1,2} leaves [5], and lists left empty are still written back.
                    billLockParamList.removeIf(billLockParam -> billIds.contains(billLockParam.getId()));
                    lockMap.put(billEntity, billLockParamList);
                }
                // Rewrites the whole entry, which also stores any dead-instance pruning done
                // during the read.
                cache.put(biz, SerializationUtils.toJsonString(lockMap), LOCK_EXPIRE_TIME);
            }
        } finally {
            lock.unlock();
        }
        logger.info("LightLockCtrlNoDBStrategy releaseCtrl end");


    }

    /**
     * 加锁,存在冲突且需要等待时重试
     */
    private void doAddCtrl(int try_again) {
        String biz = params.get(0).getBiz();

        for (BillConcuControlParam param : params) {
            Set<Long> billIds = param.getBillIds();
            String billEntity = param.getBillEntity();
            // An invalid parameter makes the method return without locking and without an error.
            if (ObjectUtils.isEmpty(billEntity) || ObjectUtils.isEmpty(biz) || ObjectUtils.isEmpty(billIds)) {
                logger.info("LightLockCtrlNoDBStrategy param property is null;return;" + param);
                return;
            }
        }

        DLock lock = DLock.createReentrant(dLockKey + "-" + biz);
        lock.fastMode();

        boolean unlocked = false;
        try {
            // The DLock guards only the cache read-modify-write and is released before addCtrl
            // returns; the bill locks themselves live on in the cache.
            lock.lock();

            Map<String, List<AppCacheLockParam>> lockMap = ConcurrencyCtrlUtil.getCacheLockMapByBiz(cache, biz);
            Map<String, Set<Long>> canAddLockMap = new HashMap<>(2);

            Map<String, Set<Long>> canNotAddLockMap = new HashMap<>(2);

            for (BillConcuControlParam param : params) {
                String billEntity = param.getBillEntity();

                Set<Long> billIds = param.getBillIds();

                List<AppCacheLockParam> billLockParamList = lockMap.get(billEntity);

                // If the cache has no records for this entity, all of its ids are free.
                if (billLockParamList == null || billLockParamList.size() == 0) {
                    canAddLockMap.put(billEntity, billIds);
                    continue;
                }
                // 获取缓存中已经存在的缓存对象Id集合
                Set<Long> billLockIdSet = billLockParamList.stream().map(AppCacheLockParam::getId).collect(Collectors.toSet());
                // 确认是否有交集，有交集的就是将要加锁的，并且已经在缓存中存在的单据Id
                Set<Long> result = new HashSet<Long>(8);
                // Builds the intersection of cached and requested ids; e.g. cached {1,2,5} and
                // requested {2,3} give {2}, which is a conflict.
                result.addAll(billLockIdSet);
                result.retainAll(billIds);
                if (!result.isEmpty()) {

                    canNotAddLockMap.put(billEntity, result);
                    // The first conflict stops the scan, so the message reports one entity.
                    break;
                }
                canAddLockMap.put(billEntity, billIds);
            }



            // Any conflict means nothing is written, even for entities already found free, so
            // locking is all or nothing.
            if (!canNotAddLockMap.isEmpty()) {
                Iterator<Map.Entry<String, Set<Long>>> iterator = canNotAddLockMap.entrySet().iterator();
                Map.Entry<String, Set<Long>> next = iterator.next();
                String key = next.getKey();
                Set<Long> value = next.getValue();




                // Only the first parameter's needWait decides whether to wait.
                if (params.get(0).isNeedWait() && try_again < MUTEX_TRY_AGAIN) {

                    // The DLock is released before sleeping so that other callers, including the
                    // one holding the bills, can update the cache meanwhile.
                    lock.unlock();
                    unlocked = true;
                    sleep();
                    try_again += 1;

                    // Each retry is a new recursive call that reads the cache again from the
                    // start, so the recursion goes at most 59 frames deep.
                    doAddCtrl(try_again);
                    // The finally block of this frame skips unlock after the manual unlock above.
                    return;
                }
                String msg = ConcurrencyCtrlUtil.getConCuCtrlMsg(key, biz, value);
                // The error code is the biz followed by "_datamutex", e.g. "X_datamutex".
                throw new KDBizException(new ErrorCode(biz + "_datamutex", msg));
            }

            if (!canAddLockMap.isEmpty()) {


                for (Map.Entry<String, Set<Long>> entry : canAddLockMap.entrySet()) {
                    final String billEntity = entry.getKey();
                    Set<Long> billIds = entry.getValue();
                    List<AppCacheLockParam> billLockParamList = lockMap.get(billEntity);

                    if (billLockParamList != null && billLockParamList.size() != 0) {

                        // Appends the new records to the entity's existing list; the check above
                        // found no overlap between them.
                        billLockParamList.addAll(ConcurrencyCtrlUtil.buildLockParamListByIds(billIds));
                        lockMap.put(billEntity, billLockParamList);
                    } else {

                        lockMap.put(billEntity, ConcurrencyCtrlUtil.buildLockParamListByIds(billIds));
                    }
                }
                // Writes back the whole map, including other entities' records, with a fresh
                // 24-hour expiry.
                cache.put(biz, SerializationUtils.toJsonString(lockMap), LOCK_EXPIRE_TIME);
            }
        } finally {
            // Skipped on the retry path, where this frame unlocked before recursing.
            if (!unlocked) {
                lock.unlock();
            }
        }
    }

    private void sleep() {
        try {
            // An interrupt only ends the pause early, and the retry then proceeds.
            Thread.sleep(THREAD_WAIT_TIME);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public List<BillConcuControlParam> getCtrlParams() {
        // Returns the list that was passed in or built by the constructor, not a copy.
        return this.params;
    }
}
