/*
 * Wraps the platform DataMutex service to take and release per-record locks for a document type
 * and an operation. The batch requireMutex builds one request map per id and asks for all locks in
 * one call. If any lock is refused, it passes the ids it did get to batchRelease before throwing,
 * so a failed call leaves none of its own locks held. batchRelease builds the same maps without
 * the strict flag and only logs ids it could not free. The single-key requireMutex and
 * releaseMutex never throw; they log any failure and return false. Each call creates its own
 * DataMutex and closes it before returning.
 */
package kd.fi.arapcommon.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;

/**
 * description: 互斥锁对象操作
 *
 **/
public class MutexLockHelper {

    /**
     * Used only for info-level messages about release failures and swallowed exceptions.
     */
    private static final Log logger = LogFactory.getLog(MutexLockHelper.class);

    /**
     * Keys of each request map handed to DataMutex; batch require and batch release must fill them
     * with the same values for a lock to be found again.
     */
    private static final String DATA_OBJ_ID = "dataObjId";
    private static final String GROUP_ID = "groupId";
    private static final String ENTITY_KEY = "entityKey";
    private static final String OPERATION_KEY = "operationKey";
    private static final String IS_STRICT = "isStrict";


    /**
     * 调用悲观锁接口 一次加锁所有节点数据
     *
     * @param entityKey    单据的标识
     * @param billIds      单据的id集合
     * @param operationKey 操作
     * @param errorInfo    申请互斥锁失败后提示信息
     */
    public static void requireMutex(String entityKey, Set<Long> billIds, String operationKey, String errorInfo) {
        // Every id in the batch is requested in strict mode; the release maps never carry this
        // flag.
        boolean isStrict = true;
        // The group id is built the same way in batchRelease. When it is longer than 36
        // characters, only its last 36 are kept: a 50-character id keeps characters 14 through 49.
        String netGroupId = kd.bos.entity.RuntimeMetaType.NetCtrlOperate + "." + entityKey + "." + operationKey;
        if (netGroupId.length() > 36) {
            netGroupId = netGroupId.substring(netGroupId.length() - 36);
        }
        // An empty id set yields an empty request list, and the batch call is still made.
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(billIds.size());
        for (Long billId : billIds) {
            Map<String, Object> requireParam = new HashMap<>(8);
            requireParam.put(DATA_OBJ_ID, billId.toString());
            requireParam.put(GROUP_ID, netGroupId);
            requireParam.put(ENTITY_KEY, entityKey);
            requireParam.put(OPERATION_KEY, operationKey);
            requireParam.put(IS_STRICT, isStrict);
            mutexRequireList.add(requireParam);
        }
        try {
            DataMutex dataMutex = DataMutex.create();
            Throwable throwable = null;
            try {
                // The result is keyed by the id string, which is why the lookup below converts
                // each billId with toString.
                Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
                // The granted ids are collected only when at least one id was refused; an id
                // missing from the result is not counted as granted.
                if (mutexResult.containsValue(Boolean.FALSE)) {
                    Set<Long> grantedIds = new HashSet<>(billIds.size());
                    for (Long billId : billIds) {
                        if (Boolean.TRUE.equals(mutexResult.get(billId.toString()))) {
                            grantedIds.add(billId);
                        }
                    }
                    // Releasing through batchRelease with the same entity and operation recomputes
                    // the same truncated group id used for the require.
                    batchRelease(entityKey, grantedIds, operationKey);
                }
                for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                    String objId = mutexItem.getKey();
                    Boolean required = mutexItem.getValue();
                    // Any single refused id fails the whole call with the caller's message; ids
                    // already granted in the same batch are released above first.
                    if (!required) {
                        throw new KDBizException(errorInfo);
                    }
                }
            } catch (Throwable thr) {
                // Records the failure so the finally block can attach a close error to it as
                // suppressed instead of losing the original exception.
                throwable = thr;
                throw thr;
            } finally {
                // The mutex is closed on both paths; with no earlier failure, a close error
                // propagates and an IOException from it is wrapped below.
                if (throwable != null) {
                    try {
                        dataMutex.close();
                    } catch (Throwable closeThr) {
                        throwable.addSuppressed(closeThr);
                    }
                } else {
                    dataMutex.close();
                }
            }
        } catch (IOException exception) {
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",
                    String.format(ResManager.loadKDString("申请互斥锁出错：%s。", "MutexLockHelper_4", "fi-arapcommon", new Object[0]), exception.getMessage()));
            throw new KDException(exception, ec, new Object[0]);
        }
    }


    /**
     * 释放整个单据的所有节点锁对象权限
     * @param entityNumber 单据标识
     * @param lockIDs 单据ID
     * @param operationKey 操作
     */
    public static void batchRelease(String entityNumber, Set<Long> lockIDs, String operationKey) {
        // Must apply the same 36-character cut as requireMutex, otherwise the release names a
        // different group than the locks were taken under.
        String netGroupId = kd.bos.entity.RuntimeMetaType.NetCtrlOperate + "." + entityNumber + "." + operationKey;
        if (netGroupId.length() > 36) {
            netGroupId = netGroupId.substring(netGroupId.length() - 36);
        }
        // With no ids, nothing is sent and no DataMutex is created; this covers requireMutex
        // finding a refusal but no granted ids.
        if(!lockIDs.isEmpty()){
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(lockIDs.size());
            for (Long lockID : lockIDs) {
                Map<String, Object> requireParam = new HashMap<>(8);
                requireParam.put(DATA_OBJ_ID, lockID.toString());
                requireParam.put(GROUP_ID, netGroupId);
                requireParam.put(ENTITY_KEY, entityNumber);
                requireParam.put(OPERATION_KEY, operationKey);
                mutexRequireList.add(requireParam);
            }
            try {
                DataMutex dataMutex = DataMutex.create();
                Throwable throwable = null;
                try {
                    Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
                    for (Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                        boolean releaseRet = releaseItem.getValue();
                        String objId = releaseItem.getKey();
                        // A failed release is only logged, so the caller is not told, and the loop
                        // goes on through every entry.
                        if (!releaseRet) {
                            logger.info("释放数据对象[" + objId + "]互斥锁失败.");
                        }
                    }
                } catch (Throwable thr) {
                    throwable = thr;
                    throw thr;
                } finally {
                    if (throwable != null) {
                        try {
                            dataMutex.close();
                        } catch (Throwable closeThr) {
                            throwable.addSuppressed(closeThr);
                        }
                    } else {
                        dataMutex.close();
                    }
                }
            } catch (IOException exception) {
                throw new KDException(exception, new ErrorCode("MUTEX_RELEASE_ERROR", String.format(ResManager.loadKDString("释放数据对象互斥锁出错，错误原因：%s", "MutexLockHelper_5", "fi-arapcommon", new Object[0]),
                        exception.getMessage())), new Object[0]);
            }
        }
    }


    /**
     * 申请锁对象并返回结果
     *
     * @param entityName   实体名
     * @param key          唯一标识
     * @param operationKey 操作
     * @return 是否申请成功
     */
    public static boolean requireMutex(String entityName, String key, String operationKey) {
        // Unlike the batch form, the group here is the entity name without the operation key and
        // is not cut to 36 characters. Any exception, including one from create, is logged and
        // turned into false.
        DataMutex dataMutex = null;
        try {
            dataMutex = DataMutex.create();
            return dataMutex.require(key, kd.bos.entity.RuntimeMetaType.NetCtrlOperate + "." + entityName, entityName, operationKey);
        } catch (Exception e) {
            logger.info("require mutex lock error :" + e);
            return false;
        } finally {
            // The mutex is closed only if create succeeded; a close IOException is logged, not
            // thrown, so it cannot replace the return value.
            if (dataMutex != null) {
                try {
                    dataMutex.close();
                } catch (IOException e) {
                    logger.info("mutex lock close error :" + e);
                }
            }
        }
    }


    /**
     * 释放锁对象并返回结果
     *
     * @param entityName   实体名
     * @param key          唯一标识
     * @param operationKey 操作
     * @return 是否释放成功
     */
    public static boolean releaseMutex(String entityName, String key, String operationKey) {
        // Same pattern as the single require: any exception gives false after logging, and close
        // errors are only logged.
        DataMutex dataMutex = null;
        try {
            dataMutex = DataMutex.create();
            return dataMutex.release(key, entityName, operationKey);
        } catch (Exception e) {
            logger.info("require mutex release error :" + e);
            return false;
        } finally {
            if (dataMutex != null) {
                try {
                    dataMutex.close();
                } catch (IOException e) {
                    logger.info("mutex release lock close error :" + e);
                }
            }
        }
    }

}
