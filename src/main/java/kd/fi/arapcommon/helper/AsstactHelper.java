/*
 * Reads trading-partner data for customers, suppliers and employees: display names, whether a
 * customer or supplier is tied to an internal company, tax and bank details, and bank values for
 * filling empty fields on bills. Customers and suppliers are read through
 * BusinessDataServiceHelper cache loads. Employee bank data comes from the er_payeer payee
 * records, filtered to enabled ones and ordered with default records first. The private helpers
 * getDefaultBankRow, isBlank and toText are shared by the public methods, so every path picks
 * banks and renders names the same way.
 */
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 往来户（客户 bd_customer、供应商 bd_supplier、员工 bos_user）的名称、内部单位标识和银行信息
 */
public class AsstactHelper {

    private static final String CUSTOMER = "bd_customer";

    private static final String SUPPLIER = "bd_supplier";

    private static final String USER = "bos_user";

    /**
     * 员工收款信息
     */
    private static final String PAYEER = "er_payeer";

    private AsstactHelper() {
    }

    /**
     * 按往来类型批量取往来户名称
     *
     * @param asstMap 往来类型（往来户实体）-> 往来户 id
     * @return 往来户 id -> 名称
     */
    public static Map<Long, String> getAsstactNames(Map<String, Set<Object>> asstMap) {
        Map<Long, String> names = new HashMap<>(16);
        for (Map.Entry<String, Set<Object>> entry : asstMap.entrySet()) {
            // Null or blank entity keys and empty id sets are skipped, so no query is issued for
            // them.
            if (entry.getKey() == null || entry.getKey().trim().isEmpty() || entry.getValue().isEmpty()) {
                continue;
            }
            // One cached load per partner type, with all names going into one map; an id present
            // in two entities keeps the name loaded last.
            Map<Object, DynamicObject> asstacts = BusinessDataServiceHelper.loadFromCache(entry.getKey(), "id,name",
                    new QFilter[]{new QFilter("id", "in", entry.getValue())});
            for (DynamicObject asstact : asstacts.values()) {
                // toText picks the current-locale value when the name is multilingual.
                names.put(asstact.getLong("id"), toText(asstact.get("name")));
            }
        }
        return names;
    }

    /**
     * 单据的往来户（客户、供应商）是否内部业务单位（关联了内部公司）
     *
     * @param bills 单据，取表头 asstacttype 和 asstact
     * @return 往来户 id -> 是否内部单位；员工等其他往来类型不在结果中
     */
    public static Map<Long, Boolean> isExistInternalBusinessUnit(DynamicObject[] bills) {
        Set<Long> customerIds = new HashSet<>(16);
        Set<Long> supplierIds = new HashSet<>(16);
        // Only customer and supplier bills are collected; employee bills and any other type are
        // left out of the result.
        for (DynamicObject bill : bills) {
            String asstactType = bill.getString("asstacttype");
            // A bill with no partner yields id 0, which is added and then matches no record.
            long asstactId = bill.getLong("asstact.id");
            if (CUSTOMER.equals(asstactType)) {
                customerIds.add(asstactId);
            } else if (SUPPLIER.equals(asstactType)) {
                supplierIds.add(asstactId);
            }
        }
        Map<Long, Boolean> result = new HashMap<>(16);
        // Customers and suppliers are queried separately because each lives in its own entity.
        result.putAll(isExistInternalBusinessUnit(CUSTOMER, customerIds.toArray(new Long[0])));
        result.putAll(isExistInternalBusinessUnit(SUPPLIER, supplierIds.toArray(new Long[0])));
        return result;
    }

    /**
     * 客户或供应商是否内部业务单位（关联了内部公司）
     *
     * @param entity bd_customer 或 bd_supplier
     * @param ids 往来户 id
     * @return 往来户 id -> 是否内部单位
     */
    public static Map<Long, Boolean> isExistInternalBusinessUnit(String entity, Long[] ids) {
        Map<Long, Boolean> result = new HashMap<>(ids.length);
        // Returns early on no ids, so no query with an empty in-list is sent.
        if (ids.length == 0) {
            return result;
        }
        Map<Object, DynamicObject> asstacts = BusinessDataServiceHelper.loadFromCache(entity, "id,internal_company",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject asstact : asstacts.values()) {
            // True when internal_company points at a record (id not 0), false when it is empty;
            // ids that are not found are absent from the map.
            result.put(asstact.getLong("id"), asstact.getLong("internal_company.id") != 0L);
        }
        return result;
    }

    /**
     * 客户或供应商的税号、地址、电话和银行信息
     *
     * @param entity bd_customer 或 bd_supplier
     * @param ids 往来户 id
     * @return 往来户 id -> 信息（tx_register_no、bizpartner_address、bizpartner_phone、bebankName 开户行名称、
     *         accountStr 银行账号；银行取默认账户，没有默认时取第一个）
     */
    public static Map<Long, Map<String, Object>> getCusOrSupAccbebankMap(String entity, Set<Long> ids) {
        Map<Long, Map<String, Object>> result = new HashMap<>(ids.size());
        if (ids.isEmpty()) {
            return result;
        }
        Map<Object, DynamicObject> asstacts = BusinessDataServiceHelper.loadFromCache(entity,
                "id,tx_register_no,bizpartner_address,bizpartner_phone,entry_bank,entry_bank.bankaccount,entry_bank.bank,entry_bank.isdefault_bank",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject asstact : asstacts.values()) {
            Map<String, Object> info = new HashMap<>(8);
            info.put("tx_register_no", asstact.get("tx_register_no"));
            info.put("bizpartner_address", toText(asstact.get("bizpartner_address")));
            info.put("bizpartner_phone", asstact.get("bizpartner_phone"));
            // Bank rows [A, B marked default] give B, and rows [A, B] with no default give A.
            DynamicObject bankRow = getDefaultBankRow(asstact.getDynamicObjectCollection("entry_bank"));
            // With no bank rows, both bank keys are still present, holding null.
            info.put("bebankName", bankRow == null ? null : toText(bankRow.get("bank.name")));
            info.put("accountStr", bankRow == null ? null : bankRow.getString("bankaccount"));
            result.put(asstact.getLong("id"), info);
        }
        return result;
    }

    /**
     * 员工的收款银行信息（启用的员工收款信息，默认的优先）
     *
     * @param userIds 员工 id
     * @return 员工 id -> 信息（bebankName 开户行名称、accountStr 银行账号）
     */
    public static Map<Long, Map<String, Object>> getErPayeerAccbebankMap(Set<Long> userIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(userIds.size());
        if (userIds.isEmpty()) {
            return result;
        }
        DynamicObject[] payeers = BusinessDataServiceHelper.load(PAYEER, "id,payer,payeraccount,payerbank,isdefault",
                new QFilter[]{new QFilter("payer", "in", userIds), new QFilter("enable", "=", Boolean.TRUE)},
                "isdefault desc");
        // Records come sorted by isdefault descending, so the first one seen per employee is the
        // default if there is one; later records for the same employee are skipped.
        for (DynamicObject payeer : payeers) {
            long userId = payeer.getLong("payer.id");
            if (result.containsKey(userId)) {
                continue;
            }
            Map<String, Object> info = new HashMap<>(4);
            info.put("bebankName", toText(payeer.get("payerbank.name")));
            info.put("accountStr", payeer.getString("payeraccount"));
            result.put(userId, info);
        }
        return result;
    }

    /**
     * 按往来户给单据（或分录）的银行账号、开户行字段赋值，只填空字段。客户、供应商取默认银行账户
     * （没有默认时取第一个），员工取默认的收款信息。
     *
     * @param entitys 单据
     * @param entryKey 分录标识，空串表示单据头
     * @param asstactTypeKey 往来类型字段
     * @param asstactKey 往来户字段
     * @param accountKey 银行账号字段
     * @param bankKey 开户行字段（bd_bebank）
     */
    public static void setAccountBankField(ExtendedDataEntity[] entitys, String entryKey, String asstactTypeKey,
            String asstactKey, String accountKey, String bankKey) {
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            // A null or empty entry key writes to the bill head instead of to each entry row.
            if (entryKey == null || entryKey.isEmpty()) {
                setAccountBank(bill, asstactTypeKey, asstactKey, accountKey, bankKey);
            } else {
                for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                    setAccountBank(row, asstactTypeKey, asstactKey, accountKey, bankKey);
                }
            }
        }
    }

    private static void setAccountBank(DynamicObject obj, String asstactTypeKey, String asstactKey,
            String accountKey, String bankKey) {
        boolean accountEmpty = isBlank(obj.get(accountKey));
        boolean bankEmpty = obj.get(bankKey) == null;
        long asstactId = obj.getLong(asstactKey + ".id");
        // Nothing is done when both fields already hold values or the row has no partner (id 0).
        // When only one field is filled, only the other one is written below.
        if (!accountEmpty && !bankEmpty || asstactId == 0L) {
            return;
        }
        String asstactType = obj.getString(asstactTypeKey);
        String account = null;
        Object bank = null;
        if (CUSTOMER.equals(asstactType) || SUPPLIER.equals(asstactType)) {
            // One cached load per row, reading only the bank entry fields needed here.
            DynamicObject asstact = BusinessDataServiceHelper.loadSingleFromCache(asstactId, asstactType,
                    "id,entry_bank,entry_bank.bankaccount,entry_bank.bank,entry_bank.isdefault_bank");
            DynamicObject bankRow = asstact == null ? null : getDefaultBankRow(asstact.getDynamicObjectCollection("entry_bank"));
            if (bankRow != null) {
                account = bankRow.getString("bankaccount");
                bank = bankRow.get("bank");
            }
        } else if (USER.equals(asstactType)) {
            // Sorted by isdefault descending and limited to one row, so the default enabled payee
            // record is picked when one exists, the same choice getErPayeerAccbebankMap makes.
            DynamicObject[] payeers = BusinessDataServiceHelper.load(PAYEER, "id,payeraccount,payerbank,isdefault",
                    new QFilter[]{new QFilter("payer", "=", asstactId), new QFilter("enable", "=", Boolean.TRUE)},
                    "isdefault desc", 1);
            if (payeers.length > 0) {
                account = payeers[0].getString("payeraccount");
                bank = payeers[0].get("payerbank");
            }
        }
        // Only empty fields are filled; an existing account is kept even if it differs from the
        // partner's bank.
        if (accountEmpty && account != null) {
            obj.set(accountKey, account);
        }
        if (bankEmpty && bank != null) {
            obj.set(bankKey, bank);
        }
    }

    /**
     * 默认的银行账户行，没有默认时取第一行
     */
    private static DynamicObject getDefaultBankRow(List<DynamicObject> bankRows) {
        if (bankRows == null || bankRows.isEmpty()) {
            return null;
        }
        for (DynamicObject row : bankRows) {
            // If several rows are flagged as default, the first one wins.
            if (row.getBoolean("isdefault_bank")) {
                return row;
            }
        }
        return bankRows.get(0);
    }

    private static boolean isBlank(Object value) {
        // Whitespace-only text counts as empty; for example "  " is blank.
        return value == null || value.toString().trim().isEmpty();
    }

    private static String toText(Object value) {
        // Multilingual values become the text for the current locale; any other non-null value
        // uses toString.
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }
}
