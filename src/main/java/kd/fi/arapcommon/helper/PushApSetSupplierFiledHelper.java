/*
 * Fills the invoicing type of payable bills from their supplier and, when isFinAp is true, also
 * sets the tax-deduction flag. The suppliers of all bills are loaded in one query. Their invoice
 * categories are matched against bd_invoicebiztype records limited to the bizId business, which
 * gives a map from supplier id to invoicing type. Each bill without an invoicing type takes its
 * supplier's match, or the SP00002_S record as a fallback. The flag then follows from the
 * organization's taxpayer type and the chosen invoicing type.
 */
package kd.fi.arapcommon.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.InvoiceBizTypeEnum;

/**
 * 用于设置财务应付信息表开票类型和是否抵扣税金
 */
public class PushApSetSupplierFiledHelper {

    /**
     * Business id that both invoicing-type queries in this class are limited to.
     */
    private final static String  bizId = "83bfebc8000002ac";

    /**
     * Each bill must carry an asstact, because its type and key are read without a null check.
     */
    public static void setInvoiceType(DynamicObject[] bills,boolean isFinAp) {
        //收集往来户id
        Set<Long> asstactPks = Arrays.stream(bills).map(t -> t.getLong("asstact.id"))
                .collect(Collectors.toSet());
        //查询供应商
        Map<Object, DynamicObject> asstacts = BusinessDataServiceHelper.loadFromCache(
                "bd_supplier",
                "paymentcurrency, entry_bank.bankaccount, entry_bank.bank, entry_bank.isdefault_bank,invoicecategory",
                new QFilter[] {new QFilter("id", "in", asstactPks)});
        //过滤发票类型id
        Set<Long> invoiceCategoryIdSet = asstacts.values().stream().map(t -> t.getLong("invoicecategory.id"))
                .collect(Collectors.toSet());
        //查询开票类型
        Map<Object, DynamicObject> invoiceBizTypeMap = BusinessDataServiceHelper.loadFromCache("bd_invoicebiztype",
                "number,id,mulinvoicetype",
                new QFilter[]{new QFilter("mulinvoicetype.fbasedataid", "in", invoiceCategoryIdSet)
                        .and("mulbiz.fbasedataid", "=", bizId)});
        //开票类型map
        Map<Object, DynamicObject>  invoiceTypeMap = new HashMap<>(8);
        //法标准发票开票类型
        Map<Object, DynamicObject> specInvoiceTypeMap = BusinessDataServiceHelper.loadFromCache("bd_invoicebiztype",
                "number,id,mulinvoicetype",
                new QFilter[] {
                        new QFilter("id", "=", InvoiceBizTypeEnum.SP00002_S.getValue())
                                .and("mulbiz.fbasedataid","=",bizId)});

        //过滤开票类型 从供应发客户对应开票类型表中找到合适的开票类型
        for (Map.Entry<Object, DynamicObject> asstactEntry : asstacts.entrySet()) {
            // Suppliers without an invoice category are skipped. When several invoicing types list
            // the category, each match overwrites the previous one, so the last one in the map's
            // iteration order is kept.
            DynamicObject asst = asstactEntry.getValue();
            Long invoiceTypeId = asst.getLong("invoicecategory.id");
            if (invoiceTypeId == null || invoiceTypeId == 0 ) {
                continue;
            }
            for (Map.Entry<Object, DynamicObject> bizTypeIdEntry : invoiceBizTypeMap.entrySet()) {
                DynamicObject invoiceBizType = bizTypeIdEntry.getValue();
                DynamicObjectCollection mulInvoiceTypes = invoiceBizType.getDynamicObjectCollection("mulinvoicetype");
                Set<Object> invoiceTypeIds = mulInvoiceTypes.stream().map(t -> t.get("FBasedataId.id")).collect(Collectors.toSet());
                if(invoiceTypeIds.contains(invoiceTypeId)){
                    invoiceTypeMap.put(asst.get("id"),invoiceBizType);
                }
            }
        }

        // Bills that already have an invoicing type stay unchanged, and the continue also skips
        // the tax-deduction step below for them.
        for (DynamicObject finApBill : bills) {
            DynamicObject invoiceBizType = finApBill.getDynamicObject("invoicebiztype");
            if(invoiceBizType != null){
                continue;
            }
            DynamicObject asstact = finApBill.getDynamicObject("asstact");
            String asstactType = asstact.getDataEntityType().getName();
            Object asstactPk = asstact.getPkValue();

            //根据财务应付的供应商id找到 对应的开票类型，找到其默认值来设置
            if("bd_supplier".equals(asstactType)){
                //开票类型带出
                Object invoiceBizTypeId = invoiceTypeMap.get(asstactPk);
                // A supplier with no matched invoicing type falls back to the SP00002_S record. An
                // asstact of any other entity type leaves the invoicing type empty.
                if(invoiceBizTypeId == null){
                    //设置为法标准类型
                    finApBill.set("invoicebiztype",specInvoiceTypeMap.get(InvoiceBizTypeEnum.SP00002_S.getValue()));
                }else{
                    finApBill.set("invoicebiztype",invoiceBizTypeId);
                }
            }

            // The flag reads the invoicing type just set above, so it must come after that
            // assignment. With an empty taxpayer type or type "1", the flag is true when the
            // invoicing type id is 0 or SP00002_S and false otherwise; any other taxpayer type
            // gives false. Example: taxpayer type "1" with no invoicing type (id 0) gives true.
            if(isFinAp){
                String taxPayerType = finApBill.getString("org.taxpayertype");
                long invoiceBizTypeId = finApBill.getLong("invoicebiztype.id");
                if(StringUtils.isEmpty(taxPayerType)){
                    //为空情况
                    if(invoiceBizTypeId  != 0 && (InvoiceBizTypeEnum.SP00002_S.getValue() != invoiceBizTypeId )){
                        finApBill.set("istaxdeduction",Boolean.FALSE);
                    }else{
                        finApBill.set("istaxdeduction",Boolean.TRUE);
                    }
                }else{
                    if("1".equals(taxPayerType)){
                        if(InvoiceBizTypeEnum.SP00002_S.getValue() == invoiceBizTypeId || invoiceBizTypeId ==0){
                            finApBill.set("istaxdeduction",Boolean.TRUE);
                        }else{
                            finApBill.set("istaxdeduction",Boolean.FALSE);
                        }
                    }else{
                        finApBill.set("istaxdeduction",Boolean.FALSE);
                    }
                }
            }
        }
    }
}
