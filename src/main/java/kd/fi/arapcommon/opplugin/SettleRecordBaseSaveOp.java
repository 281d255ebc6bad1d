/*
 * Fills settlement records during save: before the operation's main work it copies
 * extension-property values from the main bills, and from the associated bills named on each
 * record entry, onto the records, then sets each record's settle date. The extension property
 * names are fetched once per operation into extPropertyList, and that list drives every load and
 * copy, so beginOperationTransaction must set it before any process method runs. Values go to
 * record header fields by matching mainbillid (and mainbillentryid for entry rows) and to record
 * entry fields prefixed with e_ by matching billid (and billentryid). The settle date comes from
 * the settleDate operation variable when present, otherwise from BookDateHelper.
 */
package kd.fi.arapcommon.opplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.validator.DecimalScopeValidator;

public class SettleRecordBaseSaveOp  extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(SettleRecordBaseSaveOp.class);
    /**
     * Extension property names for the main bill entity; set in beginOperationTransaction and used
     * as the load selector and copy filter by every ext-prop method and by getOtherDatas.
     */
    private List<String> extPropertyList;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new DecimalScopeValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] srDatas = e.getDataEntities();
        // Null unless a subclass overrides getMainBillEntity; the value only decides which
        // extension properties are looked up.
        String mainBillEntity = this.getMainBillEntity(srDatas);

        this.extPropertyList = this.getExtProperty(mainBillEntity);
        // With no extension properties nothing is loaded or copied, but the settle date is still
        // set below.
        if (extPropertyList.size() > 0) {
            List<Object> mainBillIds = new ArrayList<>(64);
            List<Object> asstBillIds = new ArrayList<>(64);
            // One pass collects each record's main bill id and every entry's associated bill id;
            // repeated ids are kept and only feed the id in-filters of the loads.
            for (DynamicObject srData : srDatas) {
                mainBillIds.add(srData.get("mainbillid"));
                DynamicObjectCollection entrys = srData.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    asstBillIds.add(entry.get("billid"));
                }
            }
            // The associated-bill pass runs second, so where both passes write the same field the
            // associated bill's value is the one left.
            this.processMainExtProp(mainBillIds, srDatas);
            this.processAsstExtProp(asstBillIds, srDatas);
        }

        String settleDate = null;
        // The operation option may carry settleDate as text in yyyy-MM-dd HH:mm:ss form; when it
        // is non-empty the parsed value is applied unchanged to every record.
        Map<String,String> optionVariables = this.operateOption.getVariables();
        if(!ObjectUtils.isEmpty(optionVariables)){
            settleDate = optionVariables.get("settleDate");
        }
        if (EmptyUtils.isNotEmpty(settleDate)){
            for(DynamicObject settleData:srDatas){
                settleData.set("settledate",DateUtils.parseDate(settleDate, "yyyy-MM-dd HH:mm:ss"));
            }
        }else{
            // Without an explicit date, BookDateHelper sets the settle dates for the whole array.
            BookDateHelper.setSettleDate(srDatas);
        }
    }

    /**
     * Computes settle dates only when the first record is not written off, has the AUTO settle
     * type and has the APPAYSETTLE or RECSETTLE relation; those values, billentity and org are
     * read from the first record only, so the batch is handled as one kind. Each record gets the
     * latest of its mainbizdate, the init current date and an entry date, and a result at exactly
     * midnight takes the current time of day.
     */
    private void processSettleDate(DynamicObject[] srDatas) {
        String relation = srDatas[0].getString("settlerelation");
        String settleType = srDatas[0].getString("settletype");
        boolean isWrittenOff = srDatas[0].getBoolean("iswrittenoff");
        if (!isWrittenOff && SettleTypeEnum.AUTO.getValue().equals(settleType)
                && ((SettleRelationEnum.APPAYSETTLE.getValue().equals(relation) || SettleRelationEnum.RECSETTLE.getValue().equals(relation)))){
            String mainEntity = srDatas[0].getString("billentity");
            long orgPk = srDatas[0].getLong("org.id");
            String casParam = (String) SystemParameterHelper.getCasParam(orgPk, "cs104");
            logger.info("---cas param cs104:"+casParam+"---");
            // ap_finapbill reads its current date from ap_init; every other main entity uses
            // ar_init.
            String initEntity = "ap_finapbill".equals(mainEntity) ? "ap_init": "ar_init";
            InitHelper init = new InitHelper(orgPk, initEntity);
            Date currentDate = init.getCurrentDate();
            // When cs104 is "2" the entry date is the latest cash bill date of the record's
            // entries, defaulting to now when none is found; otherwise it is the latest billdate
            // on the entries. Example: mainbizdate on day 5, current date on day 10 and entry date
            // on day 12 give day 12; with the entry date on day 8 the result is day 10.
            if("2".equals(casParam)){
                Map<Long, Date> casDateMap = this.getCasDateMap(srDatas);
                for(DynamicObject srData:srDatas){
                    Date finBizDate = srData.getDate("mainbizdate");
                    Date casDate = this.getEntryMaxPayDate(srData, casDateMap);
                    if (ObjectUtils.isEmpty(casDate)){
                        casDate = new Date();
                    }
                    Date tempDate = finBizDate;
                    // after() moves tempDate only forward, so an equal or earlier date leaves it
                    // unchanged.
                    if (!ObjectUtils.isEmpty(currentDate) && currentDate.after(tempDate)){
                        tempDate = currentDate;
                    }
                    if (!ObjectUtils.isEmpty(casDate) && casDate.after(tempDate)){
                        tempDate = casDate;
                    }
                    tempDate = this.handleSettleDateHMS(tempDate);
                    srData.set("settledate", tempDate);
                }
            }
            else{
                for(DynamicObject srData:srDatas){
                    Date finBizDate = srData.getDate("mainbizdate");
                    Date casBizDate = this.getEntryMaxBizDate(srData);
                    Date tempDate = finBizDate;
                    if (!ObjectUtils.isEmpty(currentDate) && currentDate.after(tempDate)){
                        tempDate = currentDate;
                    }
                    if (!ObjectUtils.isEmpty(casBizDate) && casBizDate.after(tempDate)){
                        tempDate = casBizDate;
                    }
                    tempDate = this.handleSettleDateHMS(tempDate);
                    srData.set("settledate", tempDate);
                }
            }
        }
    }

    /**
     * Maps each entry's bill id to its cash bill date in one query: cas_paybill.paydate for
     * ap_finapbill records, cas_recbill.payeedate otherwise, both aliased as casdate so a single
     * getDate call reads either. Ids without a matching row are absent from the map.
     */
    private Map<Long, Date> getCasDateMap(DynamicObject[] srDatas) {
        Map<Long, Date> casBillMap = new HashMap<>();
        List<Long> billIds = new ArrayList<>();
        String mainEntity = srDatas[0].getString("billentity");
        String asstEntity = "ap_finapbill".equals(mainEntity) ? "cas_paybill" : "cas_recbill";
        String dateSelector =  "cas_paybill".equals(asstEntity) ? "paydate casdate" : "payeedate casdate";
        for(DynamicObject srData : srDatas){
            DynamicObjectCollection entryColl = srData.getDynamicObjectCollection("entry");
            for(DynamicObject entry:entryColl){
                billIds.add(entry.getLong("billid"));
            }
        }
        DynamicObjectCollection results = QueryServiceHelper.query(asstEntity, "id," + dateSelector, new QFilter[]{new QFilter("id", "in", billIds)});
        for(DynamicObject result: results){
            casBillMap.put(result.getLong("id"), result.getDate("casdate"));
        }
        return casBillMap;
    }

    /**
     * Latest billdate over the record's entries; null when the record has no entries.
     */
    private Date getEntryMaxBizDate(DynamicObject srData) {
        DynamicObjectCollection entryColl = srData.getDynamicObjectCollection("entry");
        Date maxBizDate = null;
        for(DynamicObject entry: entryColl){
            Date billDate = entry.getDate("billdate");
            if (null == maxBizDate || maxBizDate.before(billDate)){
                maxBizDate = billDate;
            }
        }
        return maxBizDate;
    }
    /**
     * Latest cash date among the record's entries; once a date is found, entries missing from the
     * map are skipped, and null comes back when no entry has one.
     */
    private Date getEntryMaxPayDate(DynamicObject srData, Map<Long, Date> casDateMap) {
        DynamicObjectCollection entryColl = srData.getDynamicObjectCollection("entry");
        Date maxPayDate = null;
        for(DynamicObject entry: entryColl){
            Date payDate = casDateMap.get(entry.getLong("billid"));
            if (null == maxPayDate || (payDate != null && maxPayDate.before(payDate))){
                maxPayDate = payDate;
            }
        }
        return maxPayDate;
    }


    /**
     * Loads the main bills with only the extension properties selected, using the first record's
     * billentity for all ids. Plain properties named in extPropertyList are copied to each record
     * whose mainbillid equals the bill id and whose type has a field of that name; entry
     * collections go to processEntryExtProp, which matches at row level.
     */
    protected void processMainExtProp(List<Object> mainBillIds, DynamicObject[] srDatas) {
        String mainBillEntity = srDatas[0].getString("billentity");
        DynamicObject[] mainBills = BusinessDataServiceHelper.load(mainBillEntity, String.join(",", this.extPropertyList),
                new QFilter[]{new QFilter("id", "in", mainBillIds)});
        for (DynamicObject mainBill : mainBills) {
            long mainPk = mainBill.getLong("id");
            DataEntityPropertyCollection properties = mainBill.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                // Every entry collection is scanned row by row, whether or not its own name is in
                // the list.
                if (property instanceof EntryProp) {
                    this.processEntryExtProp(mainBill, property.getName(), srDatas);
                } else {
                    if (extPropertyList.contains(property.getName())){
                        Object propValue = mainBill.get(property.getName());
                        for (DynamicObject srData : srDatas){
                            long mainBillId = srData.getLong("mainbillid");
                            // isExistProperty keeps set from targeting a field the record type
                            // does not have.
                            if (mainPk == mainBillId && EntityMetadataUtils.isExistProperty(srData, property.getName())){
                                srData.set(property.getName(), propValue);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Receives the associated bill ids collected from the record entries. The entity comes from
     * e_billentity of the first entry of the first record, so that record needs at least one
     * entry. Bills of the paired entity from getOtherDatas are loaded with the same ids and merged
     * in, so an id found in either entity fills the entries. Values go to the entry field named e_
     * plus the property name, matched by billid.
     */
    protected void processAsstExtProp(List<Object> mainBillIds, DynamicObject[] srDatas) {
        DynamicObjectCollection entrys = srDatas[0].getDynamicObjectCollection("entry");
        String asstBillEntity = entrys.get(0).getString("e_billentity");
        DynamicObject[] asstBills = BusinessDataServiceHelper.load(asstBillEntity, String.join(",", this.extPropertyList),
                new QFilter[]{new QFilter("id", "in", mainBillIds)});
        DynamicObject[] otherDatas = this.getOtherDatas(asstBillEntity, mainBillIds);
        if(!ObjectUtils.isEmpty(otherDatas)){
            asstBills = (DynamicObject[])ArrayUtils.addAll(asstBills, otherDatas);
        }
        for (DynamicObject asstBill : asstBills) {
            long asstPk = asstBill.getLong("id");
            DataEntityPropertyCollection properties = asstBill.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                if (property instanceof EntryProp) {
                    this.processEntryExtProp(asstBill, property.getName(), srDatas);
                } else {
                    if (extPropertyList.contains(property.getName())){
                        Object propValue = asstBill.get(property.getName());
                        for (DynamicObject srData : srDatas){
                            DynamicObjectCollection srEntrys = srData.getDynamicObjectCollection("entry");
                            for (DynamicObject srEntry : srEntrys) {
                                long asstBillId = srEntry.getLong("billid");
                                if (asstPk == asstBillId && EntityMetadataUtils.isExistProperty(srEntry, "e_" + property.getName())){
                                    srEntry.set("e_" + property.getName(), propValue);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the counterpart entity's bills for the same ids: cas_paybill pairs with ap_paidbill
     * and cas_recbill with ar_receivedbill, in both directions; any other entity gives null, which
     * the caller skips.
     */
    private DynamicObject[] getOtherDatas(String asstBillEntity, List<Object> mainBillIds) {
        DynamicObject[] asstDatas = null;
        if ("cas_paybill".equals(asstBillEntity)){
            asstDatas= BusinessDataServiceHelper.load("ap_paidbill", String.join(",", this.extPropertyList),
                    new QFilter[]{new QFilter("id", "in", mainBillIds)});
        }
        else if ("ap_paidbill".equals(asstBillEntity)){
            asstDatas= BusinessDataServiceHelper.load("cas_paybill", String.join(",", this.extPropertyList),
                    new QFilter[]{new QFilter("id", "in", mainBillIds)});
        }
        else if("cas_recbill".equals(asstBillEntity)){
            asstDatas = BusinessDataServiceHelper.load("ar_receivedbill", String.join(",", this.extPropertyList),
                    new QFilter[]{new QFilter("id", "in", mainBillIds)});
        }
        else if("ar_receivedbill".equals(asstBillEntity)){
            asstDatas = BusinessDataServiceHelper.load("cas_recbill", String.join(",", this.extPropertyList),
                    new QFilter[]{new QFilter("id", "in", mainBillIds)});
        }
        return asstDatas;
    }

    /**
     * Copies listed properties from each row of one entry collection of bill. A row's value goes
     * to a record header when the record's mainbillid and mainbillentryid match the bill and row
     * ids, and to a record entry's e_-prefixed field when its billid and billentryid match, so the
     * same method serves main and associated bills. Example: bill 100 row 7 fills records with
     * mainbillid 100 and mainbillentryid 7, and entries with billid 100 and billentryid 7.
     */
    protected void processEntryExtProp(DynamicObject bill, String billEntryKey, DynamicObject[] srDatas){
        long billPk = bill.getLong("id");
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(billEntryKey);
        for(DynamicObject entry:entrys){
            long billEntryPk = entry.getLong("id");
            DataEntityPropertyCollection entryProperties = entry.getDataEntityType().getProperties();
            for(IDataEntityProperty entryProperty : entryProperties){
                if (this.extPropertyList.contains(entryProperty.getName())){
                    Object entryPropValue = entry.get(entryProperty.getName());
                    for (DynamicObject srData : srDatas){
                        long mainBillId = srData.getLong("mainbillid");
                        long mainBillEntryId = srData.getLong("mainbillentryid");
                        if (billPk == mainBillId && billEntryPk == mainBillEntryId
                                && EntityMetadataUtils.isExistProperty(srData, entryProperty.getName())){
                            srData.set(entryProperty.getName(), entryPropValue);
                        }
                        DynamicObjectCollection srEntrys = srData.getDynamicObjectCollection("entry");
                        for (DynamicObject srEntry : srEntrys) {
                            long asstBillId = srEntry.getLong("billid");
                            long asstEntryId = srEntry.getLong("billentryid");
                            if (billPk == asstBillId && billEntryPk == asstEntryId
                                    && EntityMetadataUtils.isExistProperty(srEntry, "e_" + entryProperty.getName())){
                                srEntry.set("e_" + entryProperty.getName(), entryPropValue);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Keeps any date that already carries a time of day; a date at exactly 00:00:00 becomes the
     * same day at the current clock time, so midnight becomes 14:05:30 when called at 14:05:30.
     * Both halves are formatted and parsed with matching patterns; a ParseException is rethrown as
     * a system KDException.
     */
    private Date handleSettleDateHMS(Date settleDate){
        if (!"00:00:00".equals(DateUtils.formatString(settleDate, "HH:mm:ss"))){
            return settleDate;
        }
        try {
            String ymd = DateUtils.formatString(settleDate, "yyyy-MM-dd");
            String hms = DateUtils.formatString(new Date(), "HH:mm:ss");
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(ymd + " " + hms);
        } catch (ParseException e){
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    /**
     * Protected so subclasses can change where the extension property names come from; this class
     * asks BaseDataHelper using the main bill entity key.
     */
    protected List<String> getExtProperty(String billEntity){
        return BaseDataHelper.getExtProperty(billEntity);
    }

    /**
     * Returns null in this class; subclasses may override it to supply the key passed to
     * getExtProperty.
     */
    protected String getMainBillEntity(DynamicObject[] srDatas){
        return null;
    }

    protected String getAsstBillEntity(DynamicObject[] srDatas){
        return null;
    }
}
