/*
 * Blocks un-verification of verify records in three cases: automatic purchase records from the
 * link-bill scheme (unless the scm parameter closepurunwfcheck is "1"), records that are
 * charge-off records or have been charged off, and purchase self-sale or
 * payable-to-purchase-receipt records whose suppliers use supplier collaboration and whose bill
 * entries the purchase service says cannot be cancelled. validate checks each record in turn and
 * calls collectRedBlueRecords, which fills the two instance fields. After the loop, if the scm
 * isCQConfig service returns true, purSelfUnverifyCheck runs once per collected group. For each
 * group, buildParamAndMapping turns the records into a bill-id-to-entry-ids map for the remote
 * CanCancelVerify call.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/***
  * @Description: 核销记录反核销校验器：被冲销核销记录和冲销核销记录不能反核销
  *
  */
public class VerifyRecordUnVerifyValidator extends AbstractValidator {
    /**
     * Compared with the record's writeofftypeid; together with the scheme id below it marks
     * link-bill auto records.
     */
    private static Long PURWRITEOFFTYPE_ID = 1363765058710014976L;//采购核销类型id
    private static Long PURWFSCHEME_LINKBILL_ID = 1363851625696857088L;//关联关系核销方案id
    /**
     * Keys are "purself" (which also holds ominself records) and "appurreced"; filled by
     * collectRedBlueRecords and read after the record loop.
     */
    private Map<String, List<DynamicObject>> wfTypeRecordMap = new HashMap<>(16);//按核销关系分组的核销记录，用于采购侧反核销校验
    /**
     * Every collected record from all groups; purSelfUnverifyCheck scans this whole set when a
     * group fails.
     */
    private Set<ExtendedDataEntity> billDataEntitySet = new HashSet<>(16);//参与采购侧反核销校验的核销记录dataEntity合集
    @Override
    public void validate() {
        // Verify relations that mark a charge-off record; any record with one of these relations
        // is rejected if it has at least one entry.
        Set<String> chargeOffRelation = new HashSet<>(16);
        chargeOffRelation.add("finarwrittenoff");
        chargeOffRelation.add("saloutwrittenoff");
        chargeOffRelation.add("salreturnwrittenoff");
        chargeOffRelation.add("finapwrittenoff");
        chargeOffRelation.add("purwrittenoff");
        chargeOffRelation.add("purreturnwrittenoff");
        chargeOffRelation.add("purrecedwrittenoff");

        // Stays true unless the scm parameter row is found with value "1", so an absent row keeps
        // the check on.
        boolean isCheckPurUnWf = true;
        DBRoute route = new DBRoute("scm");
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fkey,fvalue from t_im_invdbparam where fkey = 'closepurunwfcheck'");
        DataSet paramSet = DB.queryDataSet(this.getClass().getName(), route, sqlBuilder);
        for(Row param : paramSet){
            String value = param.getString("fvalue");
            if(value != null && "1".equals(value)){
                isCheckPurUnWf = false;
            }
        }

        for(ExtendedDataEntity extendedDataEntity : dataEntities){
            DynamicObject billInfo = extendedDataEntity.getDataEntity();
            int verifySeq = billInfo.getInt("verifyseq");
            String verifyreLation = billInfo.getString("verifyrelation");
            // This check runs only for the purchase write-off record entity and only for automatic
            // verification.
            if(isCheckPurUnWf && "cal_purwfrecord".equals(entityKey)){
                String verifyType = billInfo.getString("verifytype");
                if("auto".equals(verifyType)){
                    DynamicObject wfType = billInfo.getDynamicObject("writeofftypeid");
                    DynamicObject wfScheme = billInfo.getDynamicObject("wfscheme");
                    // Both the write-off type and the scheme must be present and match the two
                    // constants, for example type 1363765058710014976 with scheme
                    // 1363851625696857088.
                    if(wfType != null && Long.compare(PURWRITEOFFTYPE_ID, wfType.getLong("id")) == 0 && wfScheme != null && Long.compare(PURWFSCHEME_LINKBILL_ID, wfScheme.getLong("id")) == 0){
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("核销序号“%1$s”，关联关系生成的核销记录，不允许手工反核销，请通过反审核业务单据处理。","VerifyRecordUnVerifyValidator_2", "fi-arapcommon", new Object[0]), verifySeq));
                        // Skips the charge-off checks and the collection step for this record, so
                        // it gets just this one error.
                        continue;
                    }
                }
            }
            DynamicObjectCollection entrys = billInfo.getDynamicObjectCollection("entry");
            // The charge-off relation test does not depend on the entry, but it sits inside the
            // entry loop, so a record with no entries gets no error from it.
            for(DynamicObject entry : entrys){
                boolean isWrittenOff = entry.getBoolean("e_iswrittenoff");
                boolean hadWrittenOff = entry.getBoolean("e_hadwrittenoff");
                // A write-off entry or a charge-off relation takes precedence over the
                // had-written-off case, and the break keeps it to one message per record.
                if(isWrittenOff || chargeOffRelation.contains(verifyreLation)){
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("核销序号“%1$s”，冲销的核销记录无法反核销。","VerifyRecordUnVerifyValidator_0", "fi-arapcommon", new Object[0]), verifySeq));
                    break;
                }else if(hadWrittenOff){
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("核销序号“%1$s”，被冲销的核销记录无法反核销。","VerifyRecordUnVerifyValidator_1", "fi-arapcommon", new Object[0]), verifySeq));
                    break;
                }
            }

            // 收集采购自销类型和应付转采购预收类型的数据
            collectRedBlueRecords(extendedDataEntity);
        }

        // 采购侧配置开启时才进行校验
        Boolean isCQConfig = (Boolean)DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "isCQConfig", new Object[0]);
        // The collected groups are only checked when the purchase side reports this configuration
        // as on.
        if (isCQConfig) {
            // 采购自销核销记录反核销校验
            for (Map.Entry<String, List<DynamicObject>> entry : wfTypeRecordMap.entrySet()) {
                purSelfUnverifyCheck(entry.getValue());
            }
        }
    }

    /**
     * @Description 收集采购自销类型和应付转采购预收类型的数据
     *
     */
    private void collectRedBlueRecords(ExtendedDataEntity extendedDataEntity){
        DynamicObject billInfo = extendedDataEntity.getDataEntity();
        String verifyRelation = billInfo.getString("verifyrelation");
        // 采购自销数据收集
        if("purself".equals(verifyRelation)) {
            // Fetch the existing list or start a new one, then put it back so the first record of
            // a group creates the map entry.
            List<DynamicObject> purSelfRecord = wfTypeRecordMap.get("purself");
            if(purSelfRecord == null){
                purSelfRecord = new ArrayList<>(16);
            }
            purSelfRecord.add(billInfo);
            billDataEntitySet.add(extendedDataEntity);
            wfTypeRecordMap.put("purself", purSelfRecord);
        }else if("ominself".equals(verifyRelation)){
            // ominself records are added to the "purself" list, so both relations are checked in
            // one remote call.
            List<DynamicObject> ominSelfRecord = wfTypeRecordMap.get("purself");
            if(ominSelfRecord == null){
                ominSelfRecord = new ArrayList<>(16);
            }
            ominSelfRecord.add(billInfo);
            billDataEntitySet.add(extendedDataEntity);
            wfTypeRecordMap.put("purself", ominSelfRecord);
        }else
        // 应付转采购预收数据收集
        if("appurreced".equals(verifyRelation)){
            // Only the first entry's bill type decides the group, and only purchase receipt bills
            // are collected.
            DynamicObject firstEntry= ((DynamicObjectCollection)billInfo.get("entry")).get(0);
            DynamicObject firBill = firstEntry.getDynamicObject("e_billtype");
            if ("im_purreceivebill".equals(firBill.getString("number"))) {
                List<DynamicObject> appurSelfRecord = wfTypeRecordMap.get("appurreced");
                if(appurSelfRecord == null){
                    appurSelfRecord = new ArrayList<>(16);
                }
                appurSelfRecord.add(billInfo);
                billDataEntitySet.add(extendedDataEntity);
                wfTypeRecordMap.put("appurreced", appurSelfRecord);
            }
        }
    }

    /***
     *
     * @Description 采购自销业务反核销校验
     * @param purSelfList - 采购自销核销记录合集
     *
     */
    private void purSelfUnverifyCheck(List<DynamicObject> purSelfList) {
        // An empty group makes no remote call.
        if (EmptyUtils.isNotEmpty(purSelfList)){
            Set<Long> asstactIds = new HashSet<>(64);
            // The counterparty id of each record is treated as a supplier id, and the set removes
            // duplicates.
            purSelfList.forEach((purSelfRecord) -> asstactIds.add(purSelfRecord.getLong("asstact.id")));
            List<Long> ispremiumIds = new ArrayList<>(64);
            // Only suppliers flagged issuppcolla are kept, and records with any other counterparty
            // are left out of the request.
            DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id,issuppcolla", new QFilter[]{new QFilter("id", "in", asstactIds)});
            Arrays.stream(suppliers).filter((supplier) -> {
                return supplier.getBoolean("issuppcolla");
            }).forEach((supplier) -> {
                ispremiumIds.add(supplier.getLong("id"));
            });
            // Without a collaborating supplier there is nothing to ask the purchase service.
            if(ispremiumIds.size() > 0){
                Map<Long, List<Long>> dataMap = new HashMap<>(64);//单据id -> 分录id集合
                Map<Long, String> billIdToBillNoMapping = new HashMap<>(64);
                for (DynamicObject purSelf : purSelfList) {
                    Long asstactId = purSelf.getLong("asstact.id");
                    if(ispremiumIds.contains(asstactId)){
                        buildParamAndMapping(dataMap, purSelf, billIdToBillNoMapping);
                    }
                }
                Map<String, Object> paramMap = new HashMap<>(64);
                paramMap.put("billIds", dataMap);
                // One entity name is sent for the whole group, taken from the bill type of the
                // group's first record.
                paramMap.put("entityName", purSelfList.get(0).getDynamicObject("billtype").getString("number"));
                paramMap.put("entryKey", "billentry");
                // The remote call runs in a new transaction named "unVerifyinvokeScm", which the
                // try-with-resources block closes.
                try (TXHandle tx = TX.requiresNew("unVerifyinvokeScm")) {
                    Map<String, Object> resultMap = (Map)DispatchServiceHelper.invokeBizService("scm", "pur"
                            , "ICancelVerifyService", "CanCancelVerify"
                            , new Object[]{paramMap});
                    // Errors are only added when the service returns a non-empty result whose
                    // "succed" flag is false; "data" maps bill ids to entry ids that cannot be
                    // cancelled.
                    if(resultMap.size() > 0 && !(Boolean)resultMap.get("succed")){
                        Map<Long, List<Long>> resultDataMap = (Map)resultMap.get("data");
                        Set<Long> noWriteoffEntryIds = new HashSet<>(16);
                        // Entry ids from all bills are merged, because the records below are
                        // matched by entry id alone.
                        for(List<Long> entryIds : resultDataMap.values()){
                            noWriteoffEntryIds.addAll(entryIds);
                        }
                        // Each record in billDataEntitySet is tested, whichever group it was
                        // collected in.
                        for (ExtendedDataEntity extendedDataEntity : billDataEntitySet){
                            DynamicObject bill = extendedDataEntity.getDataEntity();
                            Long mainBillEntryId = bill.getLong("billentryid");
                            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("entry");
                            // Besides the header entry id, only the first entry's source entry id
                            // is compared.
                            Long assistBillEntryId = billEntrys.get(0).getLong("e_billentryid");// 核销记录辅助信息
                            if(noWriteoffEntryIds.contains(mainBillEntryId)
                               || noWriteoffEntryIds.contains(assistBillEntryId)){
                                // 说明是不能反核销的记录
                                addErrorMessage(extendedDataEntity
                                        , ResManager.loadKDString("反核销失败，所选记录已由供应商协同对账，不允许反核销。"
                                        , "VerifyRecordUnVerifyValidator_3", "fi-arapcommon", new Object[0]));
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * 构造参数和映射关系
     */
    private void buildParamAndMapping(Map<Long, List<Long>> dataMap, DynamicObject purSelf, Map<Long, String> billIdToBillNoMapping){
        // The record's own bill entry is added first, then the bill entry of each of its entries.
        // For example, billid 10 with entry 100 and entries (10,101) and (20,200) gives
        // {10:[100,101], 20:[200]}.
        Long billId = purSelf.getLong("billid");
        Long entryId = purSelf.getLong("billentryid");
        String billNo = purSelf.getString("billno");
        // An entry id appends to the list of a bill already seen, and a new bill starts a fresh
        // list, so duplicates within a bill are kept.
        if(dataMap.get(billId) != null){
            List<Long> entryIds = dataMap.get(billId);
            entryIds.add(entryId);
            dataMap.put(billId, entryIds);
            billIdToBillNoMapping.put(billId, billNo);
        }else{
            List<Long> entryIds = new ArrayList<>(8);
            entryIds.add(entryId);
            dataMap.put(billId, entryIds);
            billIdToBillNoMapping.put(billId, billNo);
        }
        // Entry rows use the e_-prefixed fields and add to the same map, so one bill id can gather
        // ids from both header and entries.
        DynamicObjectCollection entry = purSelf.getDynamicObjectCollection("entry");
        for(DynamicObject row : entry){
            billId =  row.getLong("e_billid");
            entryId =  row.getLong("e_billentryid");
            billNo =  row.getString("e_billno");
            if(dataMap.get(billId) != null){
                List<Long> entryIds = dataMap.get(billId);
                entryIds.add(entryId);
                dataMap.put(billId, entryIds);
                billIdToBillNoMapping.put(billId, billNo);
            }else{
                List<Long> entryIds = new ArrayList<>(8);
                entryIds.add(entryId);
                dataMap.put(billId, entryIds);
                billIdToBillNoMapping.put(billId, billNo);
            }
        }
    }
}
