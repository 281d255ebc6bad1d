/*
 * Wraps the platform operation service for settlement-record entities. Save, submit and audit run
 * as named operations with the mutex_writeback variable set to "false", and each result goes to
 * OperationHelper.assertResult. persistenceSettleRecord chains save, submit and audit.
 * updateSettleRecord reuses that chain after it removes and rebuilds records whose entries were
 * cut. Records can also be grouped in memory by settle mode or settle relation, and the write-off
 * flag is set or cleared directly in the AP tables with batched SQL.
 */
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.journal.JournalService;

public class SettleRecordOpHelper {
    public SettleRecordOpHelper() {
    }

    /**
     * Converts the list to an array and defers to the array overload; an empty list becomes an
     * empty array handed to the save operation.
     */
    public static void saveSettleRecord(List<DynamicObject> resultList, String entityName) {
        DynamicObject[] results = resultList.toArray(new DynamicObject[0]);
        saveSettleRecord(results, entityName);
    }

    public static void saveSettleRecord(DynamicObject[] results, String entityName) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("mutex_writeback", "false");
        // The whole array goes through one save operation, and the result is passed to
        // OperationHelper.assertResult before the method returns.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", entityName, results, option);
        OperationHelper.assertResult(saveResult);
    }

    public static void submitSettleRecord(Object[] ids, String entityName) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("mutex_writeback", "false");
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", entityName, ids, option);
        OperationHelper.assertResult(submitResult);
    }

    public static void auditSettleRecord(List<DynamicObject> results, String entityName) {
        // Ids are read with getLong, so each becomes a boxed Long in the Object array given to the
        // array overload.
        Object[] ids = results.stream().map((result) -> {
            return result.getLong("id");
        }).toArray();
        auditSettleRecord(ids, entityName);
    }

    public static void auditSettleRecord(Object[] ids, String entityName) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("mutex_writeback", "false");
        OperationResult submitResult = OperationServiceHelper.executeOperate("audit", entityName, ids, option);
        OperationHelper.assertResult(submitResult);
    }

    /**
     * 审核已提交状态的结算记录
     */
    public static void sumbitStatusSettleRecordAudit(List<DynamicObject> results, String entityName) {
        Object[] ids = results.stream().map((result) -> {
            return result.getLong("id");
        }).toArray();

        OperateOption option = OperateOption.create();
        // Differs from auditSettleRecord(Object[]) only by the extra submitsettlerecords variable
        // set to "true"; the operation and the result check are the same.
        option.setVariableValue("submitsettlerecords", "true");
        option.setVariableValue("mutex_writeback", "false");
        OperationResult submitResult = OperationServiceHelper.executeOperate("audit", entityName, ids, option);
        OperationHelper.assertResult(submitResult);
    }

    public static void persistenceSettleRecord(List<DynamicObject> resultList, String entityName) {
        DynamicObject[] results = resultList.toArray(new DynamicObject[0]);
        persistenceSettleRecord(results, entityName);
    }

    public static void persistenceSettleRecord(DynamicObject[] results, String entityName) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("mutex_writeback", "false");
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", entityName, results, option);
        OperationHelper.assertResult(saveResult);

        // Only the ids that save reported as successful are submitted, and only those that submit
        // reported as successful are audited, with each result checked in turn. The same option
        // object, with mutex_writeback set, is reused for all three operations.
        OperationResult submitResult = OperationServiceHelper
                .executeOperate("submit", entityName, saveResult.getSuccessPkIds().toArray(), option);
        OperationHelper.assertResult(submitResult);

        OperationResult auditResult = OperationServiceHelper
                .executeOperate("audit", entityName, submitResult.getSuccessPkIds().toArray(), option);
        OperationHelper.assertResult(auditResult);
    }

    public static void deleteSettleRecord(DynamicObject[] results) {
        // Journals for the records are deleted before the remove operation runs.
        JournalService journalService = new JournalService();
        journalService.deleteJournals(results);
        Object[] deleteIds = Arrays.stream(results).map((result) -> {
            return result.getLong("id");
        }).toArray();
        // The entity name comes from results[0], so the array must be non-empty and all records
        // are treated as that one entity type. This remove uses a default option without
        // mutex_writeback.
        OperationResult operationResult = OperationServiceHelper.executeOperate("remove",
                results[0].getDataEntityType().getName(), deleteIds, OperateOption.create());
        OperationHelper.assertResult(operationResult);
        // After the remove is checked, the same ids are passed to DapBuildVoucherCommonUtil as a
        // remove with the DELETEWRITE execution type.
        DapBuildVoucherCommonUtil.executeWriteBillDBOperation(results[0].getDataEntityType().getName(), "remove",
                Arrays.stream(results).map(result -> result.getLong("id")).collect(Collectors.toList()),
                DapBuildVoucherCommonUtil.executeType.DELETEWRITE);
    }

    /**
     * 删除分录后更新结算记录
     *
     * @param results：删除分录后的结算记录
     */
    public static void updateSettleRecord(DynamicObject[] results) {
        // 1.取结算记录的全字段
        List<Object> settleRecordIds = DynamicObjectHelper.getIdList(results);
        // results[0] fixes the entity type for both the load and the remove, so the array must be
        // non-empty and hold one type.
        String settleRecordType = results[0].getDataEntityType().getName();
        // The passed records may carry only some fields; loading by id gives the full records that
        // are rebuilt below.
        DynamicObject[] settleRecords = BusinessDataServiceHelper
                .load(settleRecordIds.toArray(new Object[0]), MetadataServiceHelper
                        .getDataEntityType(settleRecordType));
        // Each passed record updates the loaded record with the same id. It copies the three
        // amounts and keeps only the entries whose ids are still present on the passed record.
        for (DynamicObject updateSR : results) {
            long resultPk = updateSR.getLong("id");
            for (DynamicObject allFieldSR : settleRecords) {
                if (resultPk == allFieldSR.getLong("id")) {
                    allFieldSR.set("totalsettleamt", updateSR.getBigDecimal("totalsettleamt"));
                    allFieldSR.set("localtotalsettleamt", updateSR.getBigDecimal("localtotalsettleamt"));
                    allFieldSR.set("swappl", updateSR.getBigDecimal("swappl"));
                    DynamicObjectCollection remainEntries = updateSR.getDynamicObjectCollection("entry");
                    List<Object> remainEntryIds = DynamicObjectHelper.getIdList(remainEntries);
                    DynamicObjectCollection entries = allFieldSR.getDynamicObjectCollection("entry");
                    // Walking the collection from the end lets entries.remove(i) run without
                    // shifting the indexes still to be visited.
                    for (int i = entries.size() - 1; i >= 0; --i) {
                        DynamicObject entry = entries.get(i);
                        if (!remainEntryIds.contains(entry.getPkValue())) {
                            entries.remove(i);
                        }
                    }
                }
            }
        }
        // 2.备份更新后的结算记录
        List<DynamicObject> newRecords = new ArrayList(settleRecords.length);
        // The clones are taken before the remove below, so the updated data stay in memory after
        // the stored records are gone.
        CloneUtils clone = new CloneUtils(false, true);
        DynamicObject newSettleRecord;
        for (DynamicObject settleRecord : settleRecords) {
            newSettleRecord = (DynamicObject) clone.clone(settleRecord);
            newRecords.add(newSettleRecord);
        }
        // 3.删除更新后的结算记录
        OperationResult removeResult = OperationServiceHelper
                .executeOperate("remove", results[0].getDataEntityType().getName(), settleRecordIds.toArray(),
                        OperateOption.create());
        // The remove covers every loaded id; only after its result is checked are the journals
        // deleted and the clones marked and run again through save, submit and audit.
        OperationHelper.assertResult(removeResult);
        JournalService journalService = new JournalService();
        journalService.deleteJournals(results);
        // A record is marked hadwrittenoff=1 when no entry has e_hadwrittenoff false. Entries
        // [true, true], or no entries at all, set the flag; with [true, false] the loaded value is
        // kept.
        for (DynamicObject record : newRecords) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            boolean isFlag = true;
            for (DynamicObject entry : entries) {
                boolean isHadWrittenOff = entry.getBoolean("e_hadwrittenoff");
                if (!isHadWrittenOff) {
                    isFlag = false;
                }
            }
            if (isFlag) {
                record.set("hadwrittenoff", 1);
            }
        }
        // 4.重新保存结算记录
        persistenceSettleRecord(newRecords, settleRecordType);
    }

    /**
     * 更新分录
     */
    public static void updateSettleRecordsByPart(DynamicObject[] results) {
        // Unlike updateSettleRecord, the records are not removed. Journals are deleted first, the
        // loaded records are updated in place and saved directly with SaveServiceHelper outside
        // the operation service, and then journals are pushed again.
        JournalService journalService = new JournalService();
        journalService.deleteJournals(results);
        List<Object> ids = DynamicObjectHelper.getIdList(results);
        String settleRecordType = results[0].getDataEntityType().getName();
        DynamicObject[] settleRecords = BusinessDataServiceHelper
                .load(ids.toArray(new Object[0]), MetadataServiceHelper
                        .getDataEntityType(settleRecordType));
        for (DynamicObject result : results) {
            // 1.更新结算记录的结算金额
            long resultPk = result.getLong("id");
            for (DynamicObject settleRecord : settleRecords) {
                if (resultPk == settleRecord.getLong("id")) {
                    settleRecord.set("totalsettleamt", result.getBigDecimal("totalsettleamt"));
                    settleRecord.set("localtotalsettleamt", result.getBigDecimal("localtotalsettleamt"));
                    settleRecord.set("swappl", result.getBigDecimal("swappl"));
                    // Here hadwrittenoff is copied from the passed record rather than derived from
                    // the entries.
                    settleRecord.set("hadwrittenoff", result.getBoolean("hadwrittenoff"));
                    DynamicObjectCollection remainEntries = result.getDynamicObjectCollection("entry");
                    List<Object> remainEntryIds = DynamicObjectHelper.getIdList(remainEntries);
                    // 2.删除结算记录上未被传递过来的分录
                    DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
                    // The backward walk keeps the indexes stable while unlisted entries are
                    // removed.
                    for (int i = entries.size() - 1; i >= 0; --i) {
                        DynamicObject entry = entries.get(i);
                        if (!remainEntryIds.contains(entry.getPkValue())) {
                            entries.remove(i);
                        }
                    }
                }
            }
        }
        // Journals are rebuilt only after the save, from the updated loaded records rather than
        // from the passed ones.
        SaveServiceHelper.save(settleRecords);
        journalService.pushAndSaveJournals(settleRecords);
    }

    /**
     * 按分录上的结算模式对结算记录分组，无分录时默认为 "1"
     */
    public static Map<String, List<DynamicObject>> classfySettleRecordBySettleModel(List<DynamicObject> settleRecordList) {
        Map<String, List<DynamicObject>> settleModelGroup = new HashMap<>(2);
        String settleModel;
        for (DynamicObject settleRecord : settleRecordList) {
            DynamicObjectCollection settleRecordEntryColl = settleRecord.getDynamicObjectCollection("entry");
            // The key is reset for each record, and the loop leaves the last entry's
            // e_settleentry. Entries with "2" then "3" give key "3"; a record with no entries goes
            // under "1".
            settleModel = "1";
            for (DynamicObject settleRecordEntry : settleRecordEntryColl) {
                settleModel = settleRecordEntry.getString("e_settleentry");
            }
            // getOrDefault followed by put stores a new list the first time a key appears and puts
            // the same list back after that.
            List<DynamicObject> settleReocrdList = settleModelGroup.getOrDefault(settleModel, new ArrayList(8));
            settleReocrdList.add(settleRecord);
            settleModelGroup.put(settleModel, settleReocrdList);
        }
        return settleModelGroup;
    }

    public static Map<String, List<DynamicObject>> classfySettleRecord(DynamicObject[] entities) {
        Map<String, List<DynamicObject>> map = new HashMap<>(64);
        for (DynamicObject entity : entities) {
            // keySet is a live view, so it sees keys put on earlier iterations. Records with
            // settlerelation A, B, A give A with two records and B with one, in input order.
            Set<String> keySet = map.keySet();
            String settleRelation = entity.getString("settlerelation");
            List<DynamicObject> objList = null;
            if (keySet.contains(settleRelation)) {
                objList = map.get(settleRelation);
            } else {
                objList = new ArrayList(8);
            }
            objList.add(entity);
            map.put(settleRelation, objList);
        }
        return map;
    }

    public static void updateWriteoffOpen(DynamicObject[] results) {
        // When isEmpty reports the array empty, no statement runs.
        if (!ObjectUtils.isEmpty(results)) {
            List<Object[]> paramsList = new ArrayList(results.length);

            for (int i = 0; i < results.length; ++i) {
                // One parameter row per record, bound to its primary key with SQL type -5, which
                // is java.sql.Types.BIGINT.
                SqlParameter[] param = new SqlParameter[]{new SqlParameter(":fid", -5, results[i].getPkValue())};
                paramsList.add(param);
            }
            String entrySql = "update t_ap_settlerecordentry set fhadwrittenoff=1 where fid=?";
            String sql = "update t_ap_settlerecord set fhadwrittenoff=1 where fid=?";
            // The same rows go first to the entry table, matched on the parent fid so that all
            // entries of a record are flagged, and then to the header table. Each update is one
            // batch on the AP route.
            DB.executeBatch(DBRouteConst.AP, entrySql, paramsList);
            DB.executeBatch(DBRouteConst.AP, sql, paramsList);
        }
    }

    /**
     * Mirrors updateWriteoffOpen but sets the flag to 0, and takes the ids directly instead of
     * reading them from records.
     */
    public static void updateWriteoffClose(Long[] billIds) {
        if (!ObjectUtils.isEmpty(billIds)) {
            List<Object[]> paramsList = new ArrayList(billIds.length);

            for (int i = 0; i < billIds.length; ++i) {
                SqlParameter[] param = new SqlParameter[]{new SqlParameter(":fid", -5, billIds[i])};
                paramsList.add(param);
            }
            String entrySql = "update t_ap_settlerecordentry set fhadwrittenoff=0 where fid=?";
            String sql = "update t_ap_settlerecord set fhadwrittenoff=0 where fid=?";
            DB.executeBatch(DBRouteConst.AP, entrySql, paramsList);
            DB.executeBatch(DBRouteConst.AP, sql, paramsList);
        }
    }
}
