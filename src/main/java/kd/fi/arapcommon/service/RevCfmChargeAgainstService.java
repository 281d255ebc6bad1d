/*
 * Finds the revenue confirmation bills pushed from the source bills of the given receivable bills
 * and pushes reversal revenue confirmation bills from them. generate collects the bills that are
 * not yet written off, runs getinventorycost on the verified, unvouchered ones whose verify
 * records carry a positive unit actual cost, then converts them under RULE.
 * executeSourceBillDispose then sets hadwrittenoff on the bills named in the entities'
 * sourcebillid, which keeps later generate calls from picking them up again. executeSubmitAndAudit
 * runs the save operation on the entities it is given.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 根据财务应收单查找收入确认单，并下推生成冲销的收入确认单
 */
public class RevCfmChargeAgainstService {

    private static final Log LOGGER = LogFactory.getLog(RevCfmChargeAgainstService.class);

    /**
     * 收入确认单下推收入确认单的转换规则标识
     */
    private static final String RULE = "1281716490650811392";

    /**
     * Returns the converted bills from the trgBills entry of the push result, or an empty list
     * when no linked bill is left to reverse; any conversion report makes it throw instead of
     * returning part of the result.
     */
    public List<DynamicObject> generate(List<DynamicObject> finChargeAgainstBills) {

        /**
         * 根据财务应收单，获取下游收入确认单
         */
        Set<Long> srcBillIds = new HashSet<>(finChargeAgainstBills.size());
        finChargeAgainstBills.stream().forEach(finChargeAgainstBill -> {
            // sourcebillid is read as a string and parsed, so a value that is not numeric throws
            // NumberFormatException; duplicate source ids collapse in the set.
            srcBillIds.add(Long.parseLong(finChargeAgainstBill.getString("sourcebillid")));
        });
        // Maps each ar_finarbill id to the ids of its direct ar_revcfmbill targets; a source with
        // no targets may be absent or empty, which the loop below skips.
        Map<Long, Set<Long>> target = BOTPHelper.findDirtTargetBillIds(
                "ar_finarbill",
                srcBillIds.toArray(new Long[0]),
                "ar_revcfmbill",
                "ar_revcfmbill");


        //过滤为空的单据
        Set<Long> targetRevcfmBillIds = new HashSet<>(16);
        Set<Long> subRevCfmBillIds = new HashSet<>(finChargeAgainstBills.size());
        for (Long srcBillId : srcBillIds) {
            Set<Long> revcfmBillIds = target.get(srcBillId);
            if (!ObjectUtils.isEmpty(revcfmBillIds)) {
                targetRevcfmBillIds.addAll(revcfmBillIds);
            }
        }
        if (EmptyUtils.isEmpty(targetRevcfmBillIds)) {
            return Collections.emptyList();
        }
        DynamicObjectCollection trgRevcfmBills = QueryServiceHelper.query("ar_revcfmbill", "id",
                new QFilter[]{
                        new QFilter("id", "in", targetRevcfmBillIds),
                        new QFilter("hadwrittenoff", "=", Boolean.FALSE)});
        // Only bills with hadwrittenoff false stay, so bills already marked by
        // executeSourceBillDispose are never reversed a second time.
        subRevCfmBillIds = trgRevcfmBills.stream()
                .map(revcfmBill -> revcfmBill.getLong("id")).collect(Collectors.toSet());

        //没有未冲销的收入确认单
        if (EmptyUtils.isEmpty(subRevCfmBillIds)) {
            return Collections.emptyList();
        }
        // This narrower subset, verified and not yet vouchered, is used only for the inventory
        // cost check; the push further down still takes every bill that is not written off.
        QFilter filter = new QFilter("id", "in", subRevCfmBillIds);
        filter.and(new QFilter("verifystatus", "=", "verified"))
                .and(new QFilter("isvoucher", "=", Boolean.FALSE));
        DynamicObjectCollection revcfmBills = QueryServiceHelper.query("ar_revcfmbill", "id",
                new QFilter[]{filter});
        List<Long> srcRevcfmBillIds = revcfmBills.stream()
                .map(revcfmBill -> revcfmBill.getLong("id")).collect(Collectors.toList());
        Map<Long, Boolean> inventoryResult = revInventoryCostResult(srcRevcfmBillIds);
        List<Long> canGetCostIds = new ArrayList<>(2);
        // Keeps only the bills that revInventoryCostResult marked true, that is, those with at
        // least one verify record whose unit actual cost is above zero.
        for (Map.Entry<Long, Boolean> entry : inventoryResult.entrySet()) {
            Long revcfmBillId = entry.getKey();
            if (Boolean.TRUE.equals(entry.getValue())) {
                canGetCostIds.add(revcfmBillId);
            }
        }
        // The cost operation runs before the push, so the conversion reads bills that already went
        // through getinventorycost; a failed operation stops generate here through assertResult.
        if (canGetCostIds.size() > 0) {
            // 调用获取单据库存成本
            OperationResult result =
                    OperationServiceHelper.executeOperate("getinventorycost", "ar_revcfmbill", canGetCostIds.toArray(), OperateOption.create());
            OperationHelper.assertResult(result);
        }

        /**
         * 生成参数、调下游
         */
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("billsrctype", "auto");
        // billsrctype=auto is passed to the push as a parameter, and the converted bills come back
        // in resultMap under trgBills.
        Map<String, Object> resultMap = BOTPHelper.push4Result("ar_revcfmbill", "ar_revcfmbill",
                RULE, new ArrayList<>(subRevCfmBillIds), paramMap);
        List<DynamicObject> trgBillList = new ArrayList<>(2);
        ConvertOperationResult result =
                (ConvertOperationResult) resultMap.get("convertResult");
        // A non-null convertResult is treated as a failed conversion, so its report becomes the
        // message of a KDBizException.
        if (result != null) {
            String convertReport = BOTPHelper.getConvertReport(result);
            ErrorCode ec = new ErrorCode("botp", convertReport);
            throw new KDBizException(ec);
        } else {
            // A raw cast from the result map; the caller gets whatever list push4Result stored.
            trgBillList = (List) resultMap.get("trgBills");
        }
        return trgBillList;
    }

    /**
     * 源单处理：标记为已冲销
     */
    public void executeSourceBillDispose(List<DynamicObject> entities) {
        // Each entity's sourcebillid names the revenue confirmation bill to mark; ids that match
        // no bill are silently skipped by the load.
        List<Long> sourceBillIds = entities.stream().map(entity -> entity.getLong("sourcebillid")).collect(Collectors.toList());
        LOGGER.info("sourceBillIds:" + sourceBillIds);
        DynamicObject[] sourceRevCfmBills =
                BusinessDataServiceHelper.load("ar_revcfmbill",
                        "id, hadwrittenoff",
                        new QFilter[]{new QFilter("id", "in", sourceBillIds)});
        // If no bill matches, nothing is saved.
        if (EmptyUtils.isEmpty(sourceRevCfmBills)) {
            return;
        }
        for (DynamicObject entity : sourceRevCfmBills) {
            entity.set("hadwrittenoff", Boolean.TRUE);
        }
        // Only id and hadwrittenoff are loaded, and only hadwrittenoff is changed before the save.
        SaveServiceHelper.save(sourceRevCfmBills);
    }

    /**
     * Saves the given revenue confirmation bills in one save operation with three option variables
     * set, and returns at once for an empty or null list.
     */
    public void executeSubmitAndAudit(List<DynamicObject> entities) {
        if (EmptyUtils.isEmpty(entities)) {
            return;
        }
        // 保存收入确认单
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("WF", "false");
        option.setVariableValue("mutex_writeback", "false");
        OperationResult saveResult =
                OperationServiceHelper.executeOperate("save", "ar_revcfmbill", entities.toArray(new DynamicObject[0]), option);
        OperationHelper.assertResult(saveResult);
    }

    /**
     * 判断收入确认单的核销记录是否已有库存成本
     *
     * @param revcfmIds
     * @return key收入确认单id，value是否获取成本
     */
    private Map<Long, Boolean> revInventoryCostResult(List<Long> revcfmIds) {
        // Selects verify record entries that point at these revenue confirmation bills, narrowed
        // further by the shared XDB filter for ar_revcfmbill.
        QFilter filter = new QFilter("entry.e_billid", "in", revcfmIds);
        filter.and(new QFilter("entry.e_billtype", "=", "ar_revcfmbill"));

        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ar_revcfmbill", revcfmIds.toArray(), true);
        filter.and(commonFilter);

        DynamicObjectCollection dataList = QueryServiceHelper.query("ar_verifyrecord",
                "id as verifyId,entry.e_billid as revcfmId,billid as mainBillId", new QFilter[]{filter});
        Map<Long, List<Long>> revcfmToVerifyMap = new HashMap<>();
        // Groups verify ids by bill id; for example, rows (v1,r1), (v2,r1), (v3,r2) give
        // r1→[v1,v2] and r2→[v3].
        for (DynamicObject entity : dataList) {
            long verifyId = entity.getLong("verifyId");
            long revcfmId = entity.getLong("revcfmId");
            List<Long> verifyIdList = revcfmToVerifyMap.get(revcfmId);
            if (EmptyUtils.isEmpty(verifyIdList)) {
                verifyIdList = new ArrayList<>(16);
            }
            verifyIdList.add(verifyId);
            revcfmToVerifyMap.put(revcfmId, verifyIdList);
        }
        // Distinct ids keep the cost query's in-lists free of repeats.
        List<Long> verifyRecordIds =
                dataList.stream().map(entity -> entity.getLong("verifyId")).distinct().collect(Collectors.toList());
        List<Long> mainBillIds =
                dataList.stream().map(entity -> entity.getLong("mainBillId")).distinct().collect(Collectors.toList());
        Map<Long, BigDecimal> verifyBaseUnitCost = getBaseUnitActualCost(verifyRecordIds, mainBillIds);

        Map<Long, Boolean> costResult = new HashMap<>(16);
        // Every requested id gets an entry, and a bill with no verify record maps to false.
        for (Long revcfmId : revcfmIds) {
            List<Long> verifyIds = revcfmToVerifyMap.get(revcfmId);
            boolean containsCost = containsVerifyCost(verifyIds, verifyBaseUnitCost);
            costResult.put(revcfmId, containsCost);
        }
        return costResult;
    }

    /**
     * Returns true as soon as one verify id has a cost above zero; a missing, empty, zero or
     * negative cost is skipped, so costs {v1:0, v2:null, v3:1.5} give true and {v1:0, v2:-2} give
     * false.
     */
    private boolean containsVerifyCost(List<Long> verifyIds, Map<Long, BigDecimal> verifyCostMap) {
        if (EmptyUtils.isEmpty(verifyIds)) {
            return false;
        }
        for (Long verifyId : verifyIds) {
            BigDecimal inventoryCost = verifyCostMap.get(verifyId);
            if (EmptyUtils.isEmpty(inventoryCost) || BigDecimal.ZERO.compareTo(inventoryCost) >= 0) {
                continue;
            }
            return true;
        }
        return false;
    }

    private Map<Long, BigDecimal> getBaseUnitActualCost(List<Long> verifyRecordIds, List<Long> mainBillIds) {
        Map<Long, BigDecimal> baseUnitActualCost = new HashMap<>(16);
        QFilter bizbillIdf = new QFilter("bizbillid", "in", mainBillIds);
        QFilter writeOffIdf = new QFilter("entry.writeoffid", "in", verifyRecordIds);

        // Rows are ordered by bizbillid and then with the main cost account first, so for each
        // bizbillid the main account row comes before the others.
        DataSet costDs = QueryServiceHelper.queryDataSet(RevCfmChargeAgainstService.class.getName(), "cal_costrecord",
                "bizbillid,entry.writeoffid as writeoffid,entry.unitactualcost as unitactualcost", new QFilter[]{bizbillIdf, writeOffIdf},
                "bizbillid,costaccount.ismainaccount desc");
        for (Row row : costDs) {
            // putIfAbsent keeps the first row per writeoffid; for example, writeoff 7 with a
            // main-account cost of 12.5 and another account's cost of 10 keeps 12.5 when both rows
            // share the same bizbillid.
            baseUnitActualCost.putIfAbsent(row.getLong("writeoffid"), row.getBigDecimal("unitactualcost"));
        }
        return baseUnitActualCost;
    }

}
