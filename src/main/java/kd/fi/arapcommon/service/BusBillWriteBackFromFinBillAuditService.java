/*
 * Handles finance bills as their write-off write-back. It marks the adjustment business bills
 * linked to them as written off, then pushes each of those bills through a BOTP rule into an
 * offsetting bill of the same entity. The pushed bills are tagged, given the matching finance
 * bill's id, a remark and its business date. They are saved by operation, switched to status "C",
 * and both groups are written back directly, after which journals are pushed for the new bills.
 */
package kd.fi.arapcommon.service;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 描述:业务结算单填充调整业务单核销信息
 */
public class BusBillWriteBackFromFinBillAuditService implements WriteOffBillWriteBackService {

    @Override
    public void writeBack(List<DynamicObject> billList,boolean arBill) {
        // One flow serves receivable and payable; arBill picks the business bill entity and later
        // the conversion rule.
        String busBillEntityName = arBill ? "ar_busbill" : "ap_busbill";
        List<DynamicObject> adjustBusBillList = rebuildAdjustBusBillList(billList, busBillEntityName);
        // With no matching adjustment bills nothing is pushed, saved or journalled.
        if(EmptyUtils.isEmpty(adjustBusBillList)){
            return;
        }
        //借助BOTP生成下游的冲销单据
        List<DynamicObject> subAdjustBusBillList = generatePushAdjustBusBillList(billList,adjustBusBillList,
               busBillEntityName,arBill);
        //保存下游冲销单据
        OperationServiceHelper.executeOperate("save", busBillEntityName, subAdjustBusBillList.toArray(new DynamicObject[subAdjustBusBillList.size()]), OperateOption.create());
        //更新下游单据为已审核 并直接update保存
        subAdjustBusBillList.stream().forEach(entity->{
            entity.set("isselfwoff",Boolean.FALSE);
            entity.set("billstatus","C");
        });
        // Writes the write-off flags that rebuildAdjustBusBillList set on the loaded adjustment
        // bills.
        SaveServiceHelper.update(adjustBusBillList.toArray(new DynamicObject[adjustBusBillList.size()]));
        DynamicObject[] subAdjustBusBillArray = subAdjustBusBillList.toArray(new DynamicObject[subAdjustBusBillList.size()]);
        SaveServiceHelper.update(subAdjustBusBillArray);
        //处理日志
        JournalService journalService = new JournalService();
        journalService.pushAndSaveJournals(subAdjustBusBillArray);
    }

    /**
     * Chains two maps: adjustment bill id → its srcfinbillid, and input bill sourcebillid → input
     * bill id. For example, adjustment bill 5 with srcfinbillid 100 and an input bill 7 whose
     * sourcebillid is 100 gives 5→7. Input bills that share a sourcebillid keep only the last one.
     */
    private Map<Long, Long> getAdjustBusBillIdTofinBillIdMap(List<DynamicObject> billList, List<DynamicObject> adjustBusBillList) {
        //调整参考的业务单据-> 财务单据ID
        Map<Long,Long> adjustBusBillIdToSrcFinBillIdMap = new HashMap<>(16);
        adjustBusBillList.stream().forEach(entity->{
            Long l = adjustBusBillIdToSrcFinBillIdMap.put(entity.getLong("id"), entity.getLong("srcfinbillid"));
        });
        //业务单据ID->财务单ID
        Map<Long,Long> sourceBillIdToFinBillIdMap = new HashMap<>(16);
        billList.stream().forEach(entity->{
            sourceBillIdToFinBillIdMap.put(entity.getLong("sourcebillid"),entity.getLong("id"));
        });
        //调整业务单ID->财务单据ID
        Map<Long,Long> adjustBusBillIdTofinBillIdMap = new HashMap<>(16);
        adjustBusBillIdToSrcFinBillIdMap.keySet().stream().forEach(key->{
            long srcFinBillId = adjustBusBillIdToSrcFinBillIdMap.get(key);
            long finBillId  = sourceBillIdToFinBillIdMap.get(srcFinBillId);
            adjustBusBillIdTofinBillIdMap.put(key,finBillId);
        });
        return adjustBusBillIdTofinBillIdMap;
    }

    private List<DynamicObject> generatePushAdjustBusBillList(List<DynamicObject> billList,List<DynamicObject> adjustBusBillList,
                                                              String adjustEntityName,boolean arBill) {
        List<Long> busBillIds = adjustBusBillList.stream().map(entity -> entity.getLong("id")).collect(Collectors.toList());
        // A fixed rule id is passed to BOTPHelper.push, one for receivable and one for payable.
        // Source and target entity are the same, so the pushed bills are business bills too.
        String ruleId = arBill?"697561685841434624":"712748085842822144";
        List<DynamicObject> subWriteOffBusBillList = BOTPHelper.push(adjustEntityName, adjustEntityName, ruleId, busBillIds);
        //调整业务单ID->财务单据ID
        Map<Long, Long> adjustBusBillIdTofinBillIdMap = getAdjustBusBillIdTofinBillIdMap(billList, adjustBusBillList);
        //调整的业务单ID->调整的业务单据编号
        Map<Long, String> busBillIdToAdjustBusBillMap = new HashMap<>(16);
        adjustBusBillList.stream().forEach(entity->{
            String billNo = entity.getString("billno");
            busBillIdToAdjustBusBillMap.put(entity.getLong("id"),String.format(ResManager.loadKDString("冲销%s","BusBillWriteBackFromFinBillAuditService_0",
                "fi-arapcommon",new Object[0]),billNo));
        });
        // Collectors.toMap throws IllegalStateException on a repeated key, so the input bills must
        // have distinct ids.
        Map<Long,DynamicObject> writeOffBillIdMap = billList.stream().collect(Collectors.toMap(entity -> entity.getLong("id"), Function.identity()));
        subWriteOffBusBillList.stream().forEach(entity->{
            entity.set("isselfwoff",Boolean.TRUE);
            //获取对应的来源单据ID
            long sourceBillId = entity.getLong("sourcebillid");
            //获取对应的财务单据ID
            long srcFinBillId = adjustBusBillIdTofinBillIdMap.getOrDefault(sourceBillId, 0L);
            if(srcFinBillId>0){
                //设置来源的核销单ID
                entity.set("srcfinbillid",srcFinBillId);
                //勾选核销标识
                entity.set("writeoffbusiness",Boolean.TRUE);
                //填充核销异动字段
                entity.set("remark",busBillIdToAdjustBusBillMap.get(sourceBillId));
                //同步业务日期与核销单对齐
                Date date = EmptyUtils.isEmpty(writeOffBillIdMap.get(srcFinBillId))?entity.getDate("bizdate")
                        :writeOffBillIdMap.get(srcFinBillId).getDate("bizdate");
                entity.set("bizdate",date);
            }
        });
        return subWriteOffBusBillList;
    }

    /**
     * Loads the adjustment bills and marks the header and every entry as written off in memory.
     * These changes reach the database only through the update in writeBack.
     */
    private List<DynamicObject> rebuildAdjustBusBillList(List<DynamicObject> billList, String busBillEntityName) {
        List<DynamicObject> adjustBusBillList = listAdjustBusBillByFinBill(billList, busBillEntityName);
        adjustBusBillList.stream().forEach(entity->{
            //表头填充核销信息
            entity.set("writeoffbusiness",Boolean.TRUE);
            List<DynamicObject> dynamicObjects = entity.getDynamicObjectCollection("entry").stream().collect(Collectors.toList());
            dynamicObjects.stream().forEach(rowEntity->{
                rowEntity.set("e_iswriteoff",Boolean.TRUE);
            });
        });
        return adjustBusBillList;
    }



    /**
     * Selects bills of the given entity whose srcfinbillid is among the input bills' sourcebillid
     * values and which are flagged isadjust. Only the listed fields are loaded.
     */
    private List<DynamicObject> listAdjustBusBillByFinBill(List<DynamicObject> billList, String busBillEntityName) {
        List<Long> finBillIds = billList.stream().map(entity -> entity.getLong("sourcebillid"))
            .collect(Collectors.toList());
        return Arrays.asList(BusinessDataServiceHelper.load(busBillEntityName,"id,billno,srcfinbillid,writeoffbusiness,entry.e_iswriteoff",
            new QFilter("srcfinbillid", "in", finBillIds).and(new QFilter("isadjust","=",Boolean.TRUE)).toArray()));
    }

}
