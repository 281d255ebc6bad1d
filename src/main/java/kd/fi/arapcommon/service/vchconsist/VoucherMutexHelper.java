/*
 * Wraps the platform DataMutex for batch lock requests and releases. batchRequireVoucherMutex
 * requests all locks at once and reports which bills could not be locked, ignoring bills whose
 * current lock belongs to voucher generation. batchReleaseVoucherMutex frees the locks described
 * by its parameter maps. Each call opens and closes its own DataMutex and rethrows an IOException
 * as a KDException with a localized message.
 */
package kd.fi.arapcommon.service.vchconsist;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mutex.DataMutex;

public class VoucherMutexHelper {

    /**
     * 批量释放互斥
     * @param mutexReleaseList
     */
    public static void batchReleaseVoucherMutex(List<Map<String, Object>> mutexReleaseList){
        try {
            // try-with-resources closes the DataMutex even when the release throws.
            try(DataMutex dataMutex = DataMutex.create()){
                dataMutex.batchRelease(mutexReleaseList);
            }
        }catch (IOException   e){
            String content = ResManager.loadKDString("释放数据对象互斥锁出错：%1$s。",
                    "VoucherMutexHelper_4", "fi-arapcommon",
                    new Object[] { e.getMessage()});
            throw new KDException(e, new ErrorCode("MUTEX_REQUIRE_ERROR", content));
        }

    }

    /**
     * 批量申请互斥
     * @param mutexRequireList
     * @param entityMap key=单据id
     * @return 申请失败的单据id
     */
    public static Map<String, Set<Long>> batchRequireVoucherMutex(List<Map<String, Object>> mutexRequireList, Map<Long, Set<ExtendedDataEntity>> entityMap){
        Map<String, Set<Long>> resultMap = new HashMap<>(8);
        Set<Long> errorSet = new HashSet<>(8);
        try {
            try(DataMutex dataMutex = DataMutex.create()) {
                Map<String, Boolean> batchrequire = dataMutex.batchrequire(mutexRequireList);
                for (Map.Entry<String, Boolean> entry : batchrequire.entrySet()) {
                    // Each failed key is parsed as a bill id and looked up in entityMap, so
                    // entityMap must hold an entry for every requested bill.
                    if (!entry.getValue()) {
                        Long key = Long.valueOf(entry.getKey());
                        Set<ExtendedDataEntity> entitySets = entityMap.get(key);
                        for (ExtendedDataEntity entity : entitySets) {
                            DynamicObject bizObj = entity.getDataEntity();
                            String objId = bizObj.get("id").toString();
                            String entityKey = bizObj.getDynamicObjectType().getName();
                            // The current holder of the default_netctrl lock is read to tell
                            // whether voucher generation holds it.
                            Map<String, String> lockInfo = dataMutex.getLockInfo(objId, "default_netctrl", entityKey);
                            if(lockInfo != null && lockInfo.size() > 0){
                                String opkey = lockInfo.get("opkey");
                                // A lock held by generatevoucher does not count as a failure. A
                                // failed bill with no lock info, or with another holder, is added
                                // to errorSet.
                                if(!StringUtils.isBlank(opkey) && "generatevoucher".equals(opkey)){
                                    continue;
                                }
                            }
                            errorSet.add(key);
                        }
                    }
                }
            }
        }catch (IOException  e) {
            throw new KDException(e, new ErrorCode("MUTEX_REQUIRE_ERROR", ResManager.loadKDString("申请互斥锁出错：%1$s。","VoucherMutexHelper_2", "fi-arapcommon",
                    new Object[] { e.getMessage()})));
        }
        // The map always holds the error key, with an empty set when every lock was either
        // obtained or held by generatevoucher.
        resultMap.put("error", errorSet);
        return resultMap;
    }
}
