/*
 * Extends the platform voucher write-back to keep each source bill's vouchernum in step with its
 * voucher, and to refuse voucher deletion in some periods. writeBack runs the base logic first,
 * then loads the affected bills, sets or clears the number according to the operation, and saves
 * them. validate acts only on Delete, where validateDelete gathers each bill's org, the AP or AR
 * init record, and the voucher's period. buildResultMap then combines these with the org's book
 * types from getBooksType and maps each blocked voucher id to a message.
 */
package kd.fi.arapcommon.writeback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.support.util.ObjectUtils;
import kd.bos.ext.fi.ai.AbstractDapWriteBackImpl;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractDapVoucherWriteBack extends AbstractDapWriteBackImpl {
    /**
     * One name serves both for the metadata check in writeBack and for every set of the field.
     */
    public static final String VOUCHERNUM = "vouchernum";
    private static final Log logger = LogFactory.getLog(AbstractDapVoucherWriteBack.class);
    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long,Voucher> billToVch) {
        super.writeBack(operation, billEntityNumber, billToVch);
        MainEntityType mt = EntityMetadataCache.getDataEntityType(billEntityNumber);
        logger.info("billEntityNumber = " + billEntityNumber);
        // Entities without this property stop here, but only after the base write-back has already
        // run.
        if (mt.findProperty(VOUCHERNUM) == null) {
            return ;
        }

        // The map's keys act as the filter, so a key with no stored bill loads nothing.
        DynamicObject[] bills = BusinessDataServiceHelper.load(billEntityNumber, "id, vouchernum,isvoucher", new QFilter[]{new QFilter("id", "in",billToVch.keySet())});

        // Each loaded bill's primary key looks up its voucher in billToVch and copies that
        // voucher's number onto the bill.
        if(VoucherOperation.Create == operation||VoucherOperation.Submit == operation||VoucherOperation.AdjustBillno == operation) {
            for (DynamicObject bill : bills) {
                Voucher vch = billToVch.get(bill.getPkValue());
                bill.set(VOUCHERNUM, vch.getVoucherNo());
            }
        }else if(VoucherOperation.Delete == operation){
            for (DynamicObject bill : bills) {
                bill.set(VOUCHERNUM, null);
            }
        }else if("7".equals(operation.getValue())){
            for (DynamicObject bill : bills) {
                Voucher vch = billToVch.get(bill.getPkValue());
                bill.set(VOUCHERNUM, vch.getVoucherNo());
            }
            if("ap_finapbill".equals(billEntityNumber)){
                for (DynamicObject bill : bills) {
                    bill.set("isvoucher",Boolean.TRUE);
                }
            }
        }

        // Any operation not matched above leaves the fields as loaded, but the bills are still
        // saved.
        if (!ObjectUtils.isEmpty(bills)){
            SaveServiceHelper.save(bills);
        }

    }

    protected String getVchStatusField() {
        return "fisvoucher";
    }

    protected Object getVchEnableStatus() {
        return Boolean.TRUE;
    }

    protected Object getVchDisableStatus() {
        return Boolean.FALSE;
    }

    protected DBRoute getDBRoute() {
        return DBRoute.of("ap");
    }

    /**
     * Non-Delete operations get an empty map, while Delete may get null from validateDelete, so
     * callers must handle both results.
     */
    public Map<Long, String> validate(VoucherOperation operation, String billEntityNumber, Map<Long,Voucher> billToVch){
        Map<Long, String> resultMap = new HashMap<>(billToVch.size());
        if(VoucherOperation.Delete == operation){
            resultMap = validateDelete(billEntityNumber,billToVch);
        }
        return resultMap;
    }

    private Map<Long, String> validateDelete(String billEntityNumber, Map<Long,Voucher> billToVch){
        String orgField;
        // ap_payapply bills hold their org in settleorg, and all other entities use org.
        if("ap_payapply".equals(billEntityNumber)){
            orgField = "settleorg.id";
        }else{
            orgField = "org.id";
        }
        DynamicObjectCollection billColl = QueryServiceHelper.query(billEntityNumber,"id,"+orgField,new QFilter[]{new QFilter("id", "in",billToVch.keySet())});
        // An empty billToVch yields an empty set and a null return, but only after the bill query
        // above has already run.
        Set<Long> voucherIdSet = billToVch.values().stream().map(Voucher::getId).collect(Collectors.toSet());
        if(ObjectUtils.isEmpty(voucherIdSet)){
            return null;
        }
        Set<Long> orgIdSet = new HashSet<>(1);

        Map<Long, Long> idAndOrgIdMap = new HashMap<>(billColl.size());

        for (DynamicObject bill : billColl) {
            long orgId = bill.getLong(orgField);
            long billId = bill.getLong("id");
            idAndOrgIdMap.put(billId, orgId);
            orgIdSet.add(orgId);
        }
        // The init table is chosen by isAp, and only init rows with a non-null currentdate count.
        // If an org has several rows, the last one read wins in the map below.
        DynamicObjectCollection initColl = QueryServiceHelper.query(isAp(billEntityNumber)?"ap_init":"ar_init","org.id,currentdate,curperiod.enddate,periodtype.id",new QFilter[]{new QFilter("org.id", "in",orgIdSet).and(new QFilter("currentdate","!=",null))});

        Map<Long, DynamicObject> orgIdAndInitInfoMap = new HashMap<>(initColl.size());

        for (DynamicObject init : initColl) {
            long orgId = init.getLong("org.id");
            orgIdAndInitInfoMap.put(orgId,init);
        }

        DynamicObjectCollection voucherColl = QueryServiceHelper.query("gl_voucher","id,period.id,booktype.id,org.id,period.periodtype,period.enddate",new QFilter[]{new QFilter("id", "in",voucherIdSet)});
        Map<Long, DynamicObject> voucherIdAndVoucherMap = new HashMap<>(voucherColl.size());

        for (DynamicObject voucher : voucherColl) {
            long voucherId = voucher.getLong("id");
            voucherIdAndVoucherMap.put(voucherId ,voucher);
        }

        return buildResultMap(billToVch,idAndOrgIdMap,orgIdAndInitInfoMap,voucherIdAndVoucherMap,billEntityNumber);
    }

    private Map<Long, String> buildResultMap(Map<Long,Voucher> billToVch,Map<Long, Long> idAndOrgIdMap,Map<Long, DynamicObject> orgIdAndInitInfoMap,Map<Long, DynamicObject> voucherIdAndVoucherMap,String billEntityNumber){
        Map<Long, String> resultMap = new HashMap<>(billToVch.size());
        Set<Long> orgIdSet = orgIdAndInitInfoMap.keySet();
        Map<Long, List<Long>> billOrgIdAndBooksTypeMap = getBooksType(orgIdSet);
        for (Map.Entry<Long, Voucher> entry : billToVch.entrySet()) {
            Long billId = entry.getKey();
            Voucher voucher = entry.getValue();

            Long billOrgId = idAndOrgIdMap.get(billId);
            long voucherId = voucher.getId();

            // Skips bills that the id query did not return, since they have no org entry.
            if(ObjectUtils.isEmpty(billOrgId))
                continue;

            DynamicObject initInfo = orgIdAndInitInfoMap.get(billOrgId);
            DynamicObject queryVoucher = voucherIdAndVoucherMap.get(voucherId);
            List<Long> billBooksType = billOrgIdAndBooksTypeMap.get(billOrgId);

            if(queryVoucher == null || billBooksType == null ){
                continue;
            }
            long voucherBookType = queryVoucher.getLong("booktype.id");
            // The voucher's book type must be one of the book types of the bill org's account
            // books.
            if(!billBooksType.contains(voucherBookType)){
                continue;
            }
            long initPeriodType = initInfo.getLong("periodtype.id");
            long voucherPeriodType = queryVoucher.getLong("period.periodtype");

            // Period end dates are compared only when both sides use the same period type.
            if(initPeriodType != voucherPeriodType){
                continue;
            }

            Date initInfoDate = initInfo.getDate("curperiod.enddate");
            Date voucherDate = queryVoucher.getDate("period.enddate");
            if(ObjectUtils.isEmpty(initInfoDate) || ObjectUtils.isEmpty(voucherDate))
                continue;
            // Deletion is blocked only when the current period ends strictly after the voucher's
            // period. For example, if the current period ends a month after the voucher period,
            // compareTo is positive and a message is recorded, but equal end dates pass.
            if(initInfoDate.compareTo(voucherDate) > 0){
                String arMessage = ResManager.loadKDString("凭证期间小于应收当前期间，不允许删除凭证。", "AbstractDapVoucherWriteBack_0", "fi-arapcommon");
                String apMessage = ResManager.loadKDString("凭证期间小于应付当前期间，不允许删除凭证。", "AbstractDapVoucherWriteBack_1", "fi-arapcommon");
                // Messages are keyed by voucher id, so two bills sharing one voucher give a single
                // entry.
                resultMap.put(voucherId, isAp(billEntityNumber)?apMessage:arMessage);
            }
        }

        // Returns null rather than an empty map when no voucher is blocked.
        if(!ObjectUtils.isEmpty(resultMap)){
            return resultMap;
        }
        return null;
    }

    /**
     * This is a substring test: "ap_finapbill" counts as AP, and any name lacking "ap_", such as
     * "ar_finarbill", is treated as AR.
     */
    private boolean isAp(String billEntityNumber){
        return billEntityNumber.contains("ap_");
    }

    private Map<Long,List<Long>> getBooksType(Set<Long> orgIdSet){
        DynamicObjectCollection accountBookColl = QueryServiceHelper.query("gl_accountbook","bookstype.id,org.id",new QFilter[]{new QFilter("org.id", "in",orgIdSet)});
        Map<Long,List<Long>> resultMap = new HashMap<>(accountBookColl.size());
        for (DynamicObject accountBook : accountBookColl) {
            Long orgId = accountBook.getLong("org.id");
            Long booksTypeId = accountBook.getLong("bookstype.id");
            // The list is put back after each add, so an org with two account books ends with two
            // type ids, duplicates kept.
            List<Long> booksTypeIdList = resultMap.getOrDefault(orgId,new ArrayList<>(2));
            booksTypeIdList.add(booksTypeId);
            resultMap.put(orgId,booksTypeIdList);
        }
        return resultMap;
    }

}
