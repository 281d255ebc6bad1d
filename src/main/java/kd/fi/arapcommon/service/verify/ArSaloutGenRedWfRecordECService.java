/*
 * Reverses sales-outbound write-off records for a set of source bills inside a distributed
 * transaction: entries that are not yet reversed or written off and whose associated bill is among
 * the input ids are pushed, via a conversion rule on the same entity, into red records.
 * ArSaloutUnWriteOffService then updates the source flags and the red records, and writes back
 * sales outbound bills, finance receivable bills and finally orders and contracts, in that order.
 * Each path returns null.
 */
package kd.fi.arapcommon.service.verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.kdtx.ec.service.DefaultECServiceIdempotentProperties;

/**
 * @desc 生成红字核销记录并反写相关单据
 */
public class ArSaloutGenRedWfRecordECService extends BaseECService implements IdempotentService {

    protected static final Log logger = LogFactory.getLog(ArSaloutGenRedWfRecordECService.class);
    private final static String AR_SALOUT_WFRECORD = "ar_saloutwfrecord";
    private final static String RULEID = "1692181545080643584";
    /**
     * AR_SAL_CORE 核销类别
     */
    private final static Long HXLB_AR_SAL_CORE = 1679120508043735040L;

    @Override
    protected DtxResponse doExecute(Object param, Object lastParam) throws Exception {
        logger.info("ArSaloutGenRedWfRecordECService.params:" + param);
        CommonParam ecParam = (CommonParam) param;
        List<Long> srcBillIds = (List<Long>) ecParam.get("ids");
        // An empty id list ends the call with nothing loaded or written; the list itself must not
        // be null.
        if(srcBillIds.size() < 1){
            return null;
        }
        // 查询关联指定单据、尚未生成红字且未核销的核销记录
        QFilter billIdFilter =   new QFilter("entry.assbillid","in",srcBillIds);
        QFilter hadWrittenOffFilter = new QFilter("entry.e_hadwrittenoff", "=",false);
        QFilter isWrittenOffFilter = new QFilter("entry.e_iswrittenoff", "=",false);
        DynamicObject[] records = BusinessDataServiceHelper.load(AR_SALOUT_WFRECORD, "id,entry.id,entry.billid,entry.billentryid,entry.e_hadwrittenoff,entry.assbillid,entry.assbillentryid,entry.billtypeid,entry.assbilltypeid",
                new QFilter[]{ billIdFilter,hadWrittenOffFilter,isWrittenOffFilter });
        // 按核销记录id归集需下推的分录id
        Map<Long, List<Long>> srcIdAndEntryId = new HashMap<Long, List<Long>>(8);
        for(DynamicObject record : records){
            Long id = (Long)record.getLong("id");
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for(DynamicObject entry : entries){
                Long entryId = entry.getLong("id");
                Long salBillId = entry.getLong("assbillid");
                // The associated bill id is checked again per entry, so only entries tied to the
                // input bills are collected for the push.
                if(srcBillIds.contains(salBillId)){
                    // Entries are grouped under their record id, e.g. record 10 with matching
                    // entries 1 and 2 yields {10: [1, 2]}, the shape push4Result takes.
                    List<Long> entryIdList = srcIdAndEntryId.getOrDefault(id, new ArrayList<Long>(8));
                    entryIdList.add(entryId);
                    srcIdAndEntryId.put(id,entryIdList);
                }
            }
        }
        if(srcIdAndEntryId.size() < 1){
            return null;
        }
        // The push runs at "entry" level with the same entity as source and target, using the
        // fixed rule id.
        List<DynamicObject> redRecords = BOTPHelper.push4Result(AR_SALOUT_WFRECORD, "entry", AR_SALOUT_WFRECORD, RULEID, srcIdAndEntryId);
        if(redRecords.size() < 1){
            return null;
        }
        // 更新源单的已核销标志，生成红字相关
        ArSaloutUnWriteOffService arSaloutUnWriteOffService = new ArSaloutUnWriteOffService();
        // The loaded source records are passed alongside the red ones so their flags can be set
        // against the records they were pushed from.
        arSaloutUnWriteOffService.updateSrcRecordsHadWrittenOff(redRecords,records,false);
        // 更新红字核销记录，返回用于反写财务应收单的id
        List<Long> redRecordsForFinArBillIds = arSaloutUnWriteOffService.updateRedRecords(redRecords,records);
        // 筛选核销类别为AR_SAL_CORE的红字记录
        List<DynamicObject> coreRecord = redRecords.stream().filter(e -> HXLB_AR_SAL_CORE.equals(e.getLong("writeofftypeid.id"))).collect(Collectors.toList());
        // 反写销售出库单
        arSaloutUnWriteOffService.writeBackSaloutBills(coreRecord);
        // 反写财务应收单
        DynamicObject[] finArBills = arSaloutUnWriteOffService.writeBackFinArBills(redRecordsForFinArBillIds, redRecords);
        // With no finance receivable bills returned, the order and contract write-back is skipped,
        // although earlier write-backs have already run.
        if(finArBills.length < 1){
            return null;
        }
        // 关联单反写
        arSaloutUnWriteOffService.writeBackOrderAndContract(coreRecord,finArBills);
        logger.info("ArSaloutGenRedWfRecordECService.end");
        return null;
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object lastParam) {
        // The idempotency properties are built from this class's name and the call parameter.
        return DefaultECServiceIdempotentProperties.generate(getClass().getName(), param);
    }

}
