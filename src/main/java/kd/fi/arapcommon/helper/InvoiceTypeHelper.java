/*
 * Reads invoice-type base data for the entity key in InvoiceTypeKey from the platform cache. It
 * can return all audited types keyed by number, their ids keyed by number, or one type or id
 * looked up by number, and it also supplies a localized prompt asking for the invoice-type field.
 * getInvoiceTypePKMap builds on getInvoiceTypeMap, and getInvoiceTypePK builds on
 * getInvoiceTypeDO.
 */
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;

/**
 * 发票类型帮助类
 *
 */
public class InvoiceTypeHelper {

    public static final String InvoiceTypeKey = "bd_invoicetype";

    /**
     * 获取单据体发票类型校验信息提示
     */
    public static String getValidateInfo(){
        return ResManager.loadKDString("请填写发票类型字段。", "InvoiceTypeHelper_0", "fi-arapcommon", new Object[0]);
    }

    /**
     * 获取所有生效的发票类型业务对象集合
     */
    public static Map<String, DynamicObject> getInvoiceTypeMap(){
        Map<String, DynamicObject> typeMap = new HashMap<>(16);
        // Only types whose status equals the audited value are loaded. Results are re-keyed by
        // number, so when two share a number the later one in iteration order replaces the
        // earlier.
        Map<Object, DynamicObject> typeDOMap = BusinessDataServiceHelper.loadFromCache(InvoiceTypeKey,
                "id, name, number, status, is_ele_invoice", new QFilter[]{new QFilter("status", "=",
                        BillStatusEnum.AUDIT.getValue())});
        for (DynamicObject typeDO : typeDOMap.values()){
            typeMap.put(typeDO.getString("number"),typeDO);
        }
        return typeMap;
    }

    /**
     * 获取所有生效的发票类型PK集合
     */
    public static Map<String, Long> getInvoiceTypePKMap(){
        Map<String, Long> typePKMap = new HashMap<>(16);
        for (Map.Entry<String, DynamicObject> entry : getInvoiceTypeMap().entrySet()){
            typePKMap.put(entry.getKey(),entry.getValue().getLong("id"));
        }
        return typePKMap;
    }

    /**
     * 根据发票类型编码获取发票类型业务对象
     */
    public static DynamicObject getInvoiceTypeDO(String number){
        // Unlike getInvoiceTypeMap, no status filter is applied here, so a type that is not
        // audited can still be returned.
        return BusinessDataServiceHelper.loadSingleFromCache(InvoiceTypeKey,
                "id, name, number, status, enable,is_ele_invoice", new QFilter[]{new QFilter("number", "=",
                        number)});
    }

    /**
     * 根据发票类型编码获取发票类型ID
     */
    public static Long getInvoiceTypePK(String number){
        DynamicObject invoiceTypeDO = getInvoiceTypeDO(number);
        // Returns 0 rather than null when no type has the number.
        long pk = 0;
        if (invoiceTypeDO != null){
            pk = invoiceTypeDO.getLong("id");
        }
        return pk;
    }
}
