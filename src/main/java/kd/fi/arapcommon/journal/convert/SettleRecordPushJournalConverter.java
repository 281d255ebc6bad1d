/*
 * Turns settlement records into receivable and payable journal entries: one entry for the record's
 * main side and one for each settlement row, each built only when the relation's setting names a
 * journal type for that side. convert first registers every counterparty with a shared batch
 * reader, then builds entries that read counterparties back from it. Settled amounts are written
 * negated under amount keys chosen by the setting, and extension fields are copied through
 * per-record-type mappings. Mappings, journal field sets and business descriptions are cached on
 * the instance across calls.
 */
package kd.fi.arapcommon.journal.convert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.journal.BizDescriptionEnum;
import kd.fi.arapcommon.util.EntityMetadataUtils;

/**
 * 结算记录推送日志分录
 *
 */
public class SettleRecordPushJournalConverter implements JournalConverter {
    /**
     * Journal-to-bill field mapping for receivable settle records, loaded on first use by
     * getPropertyMap and kept for the instance's life.
     */
    private Map<String, String> arPropertyMap;
    private Map<String, String> apPropertyMap;
    /**
     * Field names of the payable journal entity, filled on first use by getAllJournalFields and
     * used to skip mapped fields the journal lacks.
     */
    private Set<String> apJournalFields;
    private Set<String> arJournalFields;
    /**
     * Shared by both passes of convert: every counterparty pair is registered here before any
     * entry is built, and both builder methods read from it.
     */
    private BasedataBatchReader basedataBatchReader = new BasedataBatchReader();
    /**
     * Caches business descriptions keyed by source bill entity plus entry id, e.g.
     * "ap_paidbill_123", so each payment or receipt entry is queried at most once per converter
     * instance.
     */
    private Map<String, String> bizdescMap = new HashMap<>(8);

    @Override
    public List<DynamicObject> convert(DynamicObject[] sourceBills) {
        // pre query ，batch read all basedata for performance
        for (DynamicObject settleRecord : sourceBills){
            basedataBatchReader.addParam(settleRecord.getString("mainasstacttype"),settleRecord.get("mainasstactid"));
            DynamicObjectCollection entry = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry){
                basedataBatchReader.addParam(row.getString("asstacttype"),row.get("asstactid"));
            }
        }
        List<DynamicObject> journals = new ArrayList<>(2);
        for (DynamicObject settleRecord : sourceBills){
            DynamicObject mainJournal = mainBillConvert(settleRecord);
            if(mainJournal != null){
                journals.add(mainJournal);
            }
            DynamicObjectCollection entry = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry){
                DynamicObject asstactJournal = asstactBillConvert(settleRecord,row);
                if(asstactJournal != null){
                    journals.add(asstactJournal);
                }
            }
        }
        return journals;
    }

    /**
     * Builds the main-side entry from the record header: counterparty from mainasstacttype and
     * mainasstactid, currency from maincurrency, and total settled amounts negated, e.g.
     * totalsettleamt 100 becomes -100 under the setting's main amount key.
     */
    private DynamicObject mainBillConvert(DynamicObject settleRecord){
        SettleRelationEnum settleRelation = getSettleRelation(settleRecord);
        SrPushJournalSetting setting = SrPushJournalSettingFactory.getSetting(settleRelation);
        String journalType = setting.getMainJournalType(); // 主单分录类型(应收应付)
        if(journalType == null){
            return null;
        }
        DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(journalType);
        journal.set("org",settleRecord.get("org.id"));
        journal.set("bizdate",settleRecord.get("settledate"));
        String mainAsstactType = settleRecord.getString("mainasstacttype")  ;
        journal.set("asstacttype",mainAsstactType);
        Object mainAsstactId = settleRecord.getLong("mainasstactid.id")  ;
        // Stores the counterparty's masterid when the reader returns an object; otherwise the raw
        // id from the record is stored.
        DynamicObject asstact = basedataBatchReader.read(mainAsstactType,mainAsstactId);
        if(asstact != null){
            journal.set("asstact",asstact.get("masterid"));
        } else {
            journal.set("asstact",mainAsstactId);
        }
        journal.set("currency",settleRecord.get("maincurrency"));
        journal.set("basecurrency",settleRecord.get("basecurrency"));
        journal.set("biztype",settleRecord.getString("settlerelation"));
        String settleRecordType = getSettleRecordType(settleRelation);
        journal.set("sourcebilltype",settleRecordType);
        journal.set("sourcebillid",settleRecord.getLong("id"));
        journal.set("billno",settleRecord.getString("billno"));
        journal.set(setting.getMainAmountType().getAmtKey(),settleRecord.getBigDecimal("totalsettleamt").negate());
        journal.set(setting.getMainAmountType().getLocalAmtKey(),settleRecord.getBigDecimal("localtotalsettleamt").negate());
        // The description is resolved against the main bill entity and its entry id.
        journal.set("bizdescription",getBizDescription(settleRecord.getString("billentity"),settleRecord.get("mainbillentryid")));
        // 向日志分录中的字段进行转换填充数据（分录扩展）
        Map<String, String> propertyMap = getPropertyMap(settleRecordType); // <journal>:<bill>的映射关系
        if(propertyMap.isEmpty()){ // 没有扩展字段映射
            return journal;
        }
        Set<Map.Entry<String, String>> properties = propertyMap.entrySet();
        // Each mapping entry is journal field to bill field; the value is read from the record
        // header by that bill field name, with no check that the journal has the field.
        for (Map.Entry<String, String> property : properties){
            String billField = property.getValue();
            String journalField = property.getKey();
            Object billFieldValue = settleRecord.get(billField);
            if(billFieldValue instanceof DynamicObject){
                // 基础资料取 masterid，没有 masterid 时取 id
                DynamicProperty masterIdProperty = ((DynamicObject) billFieldValue).getDynamicObjectType().getProperty("masterid");
                long masterId = ((DynamicObject) billFieldValue).getLong(masterIdProperty == null ? "id" : "masterid");
                journal.set(journalField,masterId);
            } else {
                journal.set(journalField,billFieldValue);
            }
        }
        return journal;
    }

    /**
     * Defaults to fin_woff; only payment bills (cas_paybill, ap_paidbill) and receipt bills
     * (cas_recbill, ar_receivedbill) are refined, by querying the business type of the payment or
     * receipt type on the entry whose id is entryPk.
     */
    private String getBizDescription(String billEntity, Object entryPk) {
        String bizDescription = BizDescriptionEnum.fin_woff.name();
        if("cas_paybill".equals(billEntity) || "ap_paidbill".equals(billEntity)){
            // 付款单
            String key = billEntity + "_" + String.valueOf(entryPk);
            String value = bizdescMap.get(key);
            if(value != null){
                bizDescription = value;
            } else {
                // The cash bill keeps the type on its entry and the other bill on its header, so
                // the path differs; the same string then names the result column read below.
                String selector = "cas_paybill".equals(billEntity) ? "entry.e_paymenttype.biztype" : "paymenttype.biztype";
                DynamicObjectCollection paybill = QueryServiceHelper.query(billEntity,selector, new QFilter[]{new QFilter("entry.id", "=",entryPk)});
                if (paybill != null && !paybill.isEmpty()){
                    // Business type "202" selects paid_woff and any other value pay_woff; an empty
                    // result keeps fin_woff.
                    bizDescription = "202".equals(paybill.get(0).getString(selector)) ? BizDescriptionEnum.paid_woff.name() : BizDescriptionEnum.pay_woff.name() ;
                }
                // The outcome is cached even when the query found nothing, so that entry keeps
                // fin_woff without being queried again.
                bizdescMap.put(key,bizDescription);
            }
        } else  if("cas_recbill".equals(billEntity) || "ar_receivedbill".equals(billEntity)) {
            // 收款单
            String key = billEntity + "_" + String.valueOf(entryPk);
            String value = bizdescMap.get(key);
            if(value != null){
                bizDescription = value;
            } else {
                String selector = "cas_recbill".equals(billEntity) ? "entry.e_receivingtype.biztype" : "rectype.biztype" ;
                DynamicObjectCollection recbill = QueryServiceHelper.query(billEntity,selector, new QFilter[]{new QFilter("entry.id", "=",entryPk)});
                if(recbill != null && !recbill.isEmpty()){
                    // Business type "101" selects received_woff and any other value rec_woff.
                    bizDescription = "101".equals(recbill.get(0).getString(selector)) ? BizDescriptionEnum.received_woff.name() : BizDescriptionEnum.rec_woff.name();
                }
                bizdescMap.put(key,bizDescription);
            }
        }

        return bizDescription;
    }

    /**
     * Mirrors mainBillConvert for one row, taking counterparty, currency, settled amounts and bill
     * number from the row and adding sourceentryid; org, date, base currency and relation still
     * come from the record.
     */
    private DynamicObject asstactBillConvert(DynamicObject settleRecord,DynamicObject row){
        SettleRelationEnum settleRelation = getSettleRelation(settleRecord);
        SrPushJournalSetting setting = SrPushJournalSettingFactory.getSetting(settleRelation);
        String journalType = setting.getAsstJournalType(); // 分录分录类型(应收应付)
        if(setting.getAsstJournalType() == null){
            return null;
        }
        DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(journalType);
        journal.set("org",settleRecord.get("org.id"));
        journal.set("bizdate",settleRecord.get("settledate"));
        String asstactType = row.getString("asstacttype")  ;
        journal.set("asstacttype",asstactType);
        Object asstactId = row.get("asstactid.id")  ;
        DynamicObject asstact = basedataBatchReader.read(asstactType,asstactId);
        if(asstact != null){
            journal.set("asstact",asstact.get("masterid"));
        } else {
            journal.set("asstact",asstactId);
        }
        journal.set("currency",row.get("currency"));
        journal.set("basecurrency",settleRecord.get("basecurrency"));
        journal.set("biztype",settleRecord.getString("settlerelation"));
        String settleRecordType = getSettleRecordType(settleRelation);
        journal.set("sourcebilltype",settleRecordType);
        journal.set("sourcebillid",settleRecord.getLong("id"));
        // Row amounts are negated too, e.g. settleamt 40 gives -40 under the row amount key, which
        // for cross relations such as APARSETTLE differs from the main entry's key.
        journal.set(setting.getAsstAmountType().getAmtKey(),row.getBigDecimal("settleamt").negate());
        journal.set(setting.getAsstAmountType().getLocalAmtKey(),row.getBigDecimal("localsettleamt").negate());

        journal.set("sourceentryid",row.getLong("id"));
        journal.set("billno",row.getString("billnum"));
        journal.set("bizdescription",getBizDescription(row.getString("e_billentity"),row.getLong("billentryid")));
        // 向日志分录中的字段进行转换填充数据（分录扩展）
        Map<String, String> propertyMap = getPropertyMap(settleRecordType); // <journal>:<bill>的映射关系
        if(propertyMap.isEmpty()){ // 没有扩展字段映射，返回
            return journal;
        }
        Map<String, String> standardMapper = getStandardMapper(); // 标准字段特殊处理
        Set<Map.Entry<String, String>> properties = propertyMap.entrySet();
        // Throws IllegalArgumentException unless the journal type is ap_journal or ar_journal.
        Set<String> journalFields = getAllJournalFields(journalType);
        for (Map.Entry<String, String> property : properties){
            String billField = property.getValue();
            String journalField = property.getKey();
            // Unlike the main entry, mapped fields missing from this journal type are skipped,
            // since the mapping follows the record type while the row's journal type can belong to
            // the other ledger.
            if(!journalFields.contains(journalField)){
                continue;
            }
            String entryField = standardMapper.get(billField); // 专门为标准字段准备
            // Row fields carry an "e_" prefix, so bill field "currency" reads row "e_currency";
            // fields in the standard mapper use the mapped name instead, e.g. "mainbilltype" reads
            // "billtype".
            Object billFieldValue = entryField == null ? row.get("e_" + billField) : row.get(entryField) ;
            if(billFieldValue instanceof DynamicObject){
                // 基础资料取 masterid，没有 masterid 时取 id
                DynamicProperty masterIdProperty = ((DynamicObject) billFieldValue).getDynamicObjectType().getProperty("masterid");
                long masterId = ((DynamicObject) billFieldValue).getLong(masterIdProperty == null ? "id" : "masterid");
                journal.set(journalField,masterId);
            } else {
                journal.set(journalField,billFieldValue);
            }
        }
        return journal;
    }

    /**
     * Bill fields whose row counterpart does not follow the "e_" naming; the map is built anew on
     * each call.
     */
    private Map<String, String> getStandardMapper() {
        Map<String, String> mapper = new HashMap<>(2);
        mapper.put("mainbilltype","billtype");
        return mapper;
    }



    /**
     * Compares the record's settlerelation string with each enum value and returns the first
     * match, or null when none matches.
     */
    private SettleRelationEnum getSettleRelation(DynamicObject settleRecord) {// settlerelation
        // 结算关系
        SettleRelationEnum[] values = SettleRelationEnum.values();
        for (SettleRelationEnum v : values){
            if(v.getValue().equals(settleRecord.getString("settlerelation"))){
                return v;
            }
        }
        return null;
    }

    /**
     * Payable relations map to ap_settlerecord; everything else, including a null relation, maps
     * to ar_settlerecord.
     */
    private String getSettleRecordType(SettleRelationEnum settleRelation){
        String settleRecordType = "ar_settlerecord";
        if(settleRelation != null && settleRelation.isAp()){
            settleRecordType = "ap_settlerecord";
        }
        return settleRecordType;
    }


    /**
     * Loads each record type's mapping once; a non-null result, empty or not, is reused on later
     * calls. Any key other than the two record types throws.
     */
    private Map<String, String> getPropertyMap(String settleRecordKey) {
        if("ap_settlerecord".equals(settleRecordKey)){
            if(apPropertyMap == null){
                apPropertyMap = BaseDataHelper.getMapperProperties(settleRecordKey);
            }
            return apPropertyMap;
        } else if("ar_settlerecord".equals(settleRecordKey)){
            if(arPropertyMap == null){
                arPropertyMap = BaseDataHelper.getMapperProperties(settleRecordKey);
            }
            return arPropertyMap;
        } else {
            throw new IllegalArgumentException("Unknown Settle Record Type :" + settleRecordKey);
        }
    }



    /**
     * Collects the journal entity's property names from metadata once per ledger; any other
     * journal type throws IllegalArgumentException.
     */
    private Set<String> getAllJournalFields(String journalType) {
        if("ap_journal".equals(journalType)){
            if(apJournalFields == null){
                List<IDataEntityProperty> properties = EntityMetadataUtils.getProperties(journalType);
                apJournalFields = properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
            }
            return apJournalFields;
        }else if("ar_journal".equals(journalType)){
            if(arJournalFields == null){
                List<IDataEntityProperty> properties = EntityMetadataUtils.getProperties(journalType);
                arJournalFields = properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
            }
            return arJournalFields;
        }else {
            throw new IllegalArgumentException("Unknown journal type:" + journalType);
        }
    }
}
