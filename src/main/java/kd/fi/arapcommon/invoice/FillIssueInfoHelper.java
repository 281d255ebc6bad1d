/*
 * Fills the buyer and seller tax number, address, phone, bank and account fields of AR/AP
 * invoices. The invoice's own organization supplies one side and its counterparty (customer,
 * supplier or employee) supplies the other. The batch entry point fills org fields, groups
 * counterparty ids by type, fetches their bank details with one helper call per type, then writes
 * them back. The single-invoice entry point loads one counterparty directly. Every write goes
 * through setValueNotNull, so a field that already has a value is never overwritten and earlier
 * fills take precedence.
 */
package kd.fi.arapcommon.invoice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.AsstactHelper;

/**
 * 构造一些开票信息的填充策略
 */
public class FillIssueInfoHelper {

    /***
     * 批量填充开票方/收票方信息
     * @param isAP 是否应付场景
     * @param entities 发票集合
     */
    public static void fillInfo(boolean isAP, ExtendedDataEntity[] entities) {
        // 前缀
        String info = getInfos(!isAP);
        // Groups counterparty ids by asstacttype so that each type is queried once; the invoice's
        // asstacttype is the key even for receivablessupp ids added below.
        Map<String, Set<Long>> asstactMap = new HashMap<>(2);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject inv = entity.getDataEntity();
            // Org fields go first: for AP the org is the buyer, for AR the seller, while info
            // holds the opposite prefix for the counterparty.
            fillOrgInfo(inv, getInfos(isAP));
            // A key is created for every invoice even when no id is added, and an invoice without
            // asstacttype produces a null key.
            Set<Long> asstactIds = asstactMap.computeIfAbsent(inv.getString("asstacttype"), c -> new HashSet<>(16));
            // 先填充银行信息
            if (ObjectUtils.isEmpty(inv.get(info + "bank")) || ObjectUtils.isEmpty(inv.get(info + "acct"))) {
                // A missing bank or account queues the counterparty whatever its type.
                asstactIds.add(inv.getLong("asstact.id"));
                // 银行信息齐全时再填充其他信息
            } else if (ObjectUtils.isEmpty(inv.get(info + "tin")) || ObjectUtils.isEmpty(inv.get(info + "addr")) || ObjectUtils.isEmpty(inv.get(info + "tel"))) {
                // 员工信息只显示银行,其他字段忽略
                if (!"bos_user".equals(inv.get("asstacttype"))) {
                    asstactIds.add(inv.getLong("asstact.id"));
                }
            }
            // 应付发票,填充收款账户
            if (isAP && ObjectUtils.isEmpty(inv.get("receivablesacct")) && !ObjectUtils.isEmpty(inv.getLong("receivablessupp.id"))) {
                // The receiving supplier is queued under the invoice's own asstacttype key, so it
                // is fetched by the same helper as the counterparty.
                asstactIds.add(inv.getLong("receivablessupp.id"));
            }
        }
        // Because computeIfAbsent adds a key for each invoice, this returns early only when
        // entities is empty.
        if (asstactMap.isEmpty()) {
            return;
        }
        Map<Long, Map<String, Object>> accbebankMapByAsstactId = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> asstactEntry : asstactMap.entrySet()) {
            // A switch on a null String throws NullPointerException, so the null key from invoices
            // without asstacttype is skipped here.
            if (asstactEntry.getKey() == null) {
                continue;
            }
            switch (asstactEntry.getKey()) {
                case "bd_supplier":
                case "bd_customer":
                    // Results from all types merge into one map keyed only by id.
                    accbebankMapByAsstactId.putAll(AsstactHelper.getCusOrSupAccbebankMap(asstactEntry.getKey(), asstactEntry.getValue()));
                    break;
                case "bos_user":
                    accbebankMapByAsstactId.putAll(AsstactHelper.getErPayeerAccbebankMap(asstactEntry.getValue()));
                    break;
                // Other counterparty types are not fetched, so their invoices keep only the
                // org-side fill.
                default:
                    break;
            }
        }
        Map<String, Object> accountBankInfo;
        for (ExtendedDataEntity entity : entities) {
            DynamicObject inv = entity.getDataEntity();
            accountBankInfo = accbebankMapByAsstactId.get(inv.getLong("asstact.id"));
            // Invoices with no entry for their counterparty are skipped, which also skips the
            // receivablesacct fill below.
            if (ObjectUtils.isEmpty(accountBankInfo)) {
                continue;
            }
            // Only blank fields take the fetched tax number, address, phone, bank name and
            // account; fields that already hold a value stay unchanged.
            setValueNotNull(info + "tin", accountBankInfo.get("tx_register_no"), inv);
            setValueNotNull(info + "addr", accountBankInfo.get("bizpartner_address"), inv);
            setValueNotNull(info + "tel", accountBankInfo.get("bizpartner_phone"), inv);
            setValueNotNull(info + "bank", accountBankInfo.get("bebankName"), inv);
            setValueNotNull(info + "acct", accountBankInfo.get("accountStr"), inv);
            // 填充收票方收款账号信息
            if (isAP && !"bos_user".equals(inv.getString("asstacttype"))) {
                // Looks up the receiving supplier in the same map, which finds data only if that
                // id was fetched for this batch.
                accountBankInfo = accbebankMapByAsstactId.get(inv.getLong("receivablessupp.id"));
                // 填充收票方收款账号
                if (accountBankInfo != null) {
                    setValueNotNull("receivablesacct", accountBankInfo.get("accountStr"), inv);
                }
            }
        }
    }

    /***
     * 填充开票方/收票方信息
     * @param inv 发票
     */
    public static void fillInfo(DynamicObject inv) {
        // AP or AR is decided from the entity's extend name; any other name is treated as AR.
        boolean isAP = "ap_invoice".equals(inv.getDataEntityType().getExtendName());
        fillOrgInfo(inv, getInfos(isAP));
        // Counterparty fields get the opposite prefix: on ap_invoice the org fills buyer fields
        // and the counterparty fills seller fields.
        fillAsstactInfo(inv, getInfos(!isAP));
    }

    /**
     * Maps true to buyer and false to seller; callers pass isAP for the org side and !isAP for the
     * counterparty side.
     */
    private static String getInfos(boolean isAP) {
        return isAP ? "buyer" : "seller";
    }

    private static void fillOrgInfo(DynamicObject inv, String info) {
        // Requires org to be loaded on the invoice with the five properties read below; the
        // address and deposit bank use the current-locale text.
        DynamicObject org = inv.getDynamicObject("org");
        setValueNotNull(info + "tin", org.get("ftaxregnum"), inv);
        setValueNotNull(info + "addr", org.getLocaleString("faddress").getLocaleValue(), inv);
        setValueNotNull(info + "tel", org.get("phone"), inv);
        setValueNotNull(info + "bank", org.getLocaleString("depositbank").getLocaleValue(), inv);
        setValueNotNull(info + "acct", org.get("bankaccount"), inv);
    }

    private static void fillAsstactInfo(DynamicObject inv, String info) {
        DynamicObject asstact = inv.getDynamicObject("asstact");
        if (asstact == null) {
            return;
        }
        // Employees get only bank and account, taken from a payee record.
        if ("bos_user".equals(inv.get("asstacttype"))) {
            // 员工银行账户, 取不到值不处理
            DynamicObject erPayeeInfo = getErPayeeInfo(asstact.getLong("id"), asstact.getString("name"));
            if (erPayeeInfo != null) {
                setValueNotNull(info + "bank", erPayeeInfo.getDynamicObject("payerbank").getString("name"), inv);
                setValueNotNull(info + "acct", erPayeeInfo.getString("payeraccount"), inv);
            }
            // 不处理其他信息
        } else {
            // Reloads the counterparty from cache as the entity named by asstacttype, selecting
            // the tax, address, phone and bank-entry fields read below.
            asstact = BusinessDataServiceHelper.loadSingleFromCache(
                    asstact.getPkValue(), inv.getString("asstacttype"),
                    "tx_register_no,bizpartner_address,bizpartner_phone, entry_bank, entry_bank.bankaccount, entry_bank.bank, entry_bank.isdefault_bank");
            // 填充信息
            setValueNotNull(info + "tin", asstact.get("tx_register_no"), inv);
            // The address takes the zh_CN text specifically, unlike the org address.
            setValueNotNull(info + "addr", asstact.getLocaleString("bizpartner_address").getLocaleValue_zh_CN(), inv);
            setValueNotNull(info + "tel", asstact.get("bizpartner_phone"), inv);
            setBankInfo(inv, asstact, info);
        }

    }

    private static void setBankInfo(DynamicObject inv, DynamicObject asstact, String info) {
        String acctBank = null;
        String bank = null;
        DynamicObjectCollection bankColls = asstact.getDynamicObjectCollection("entry_bank");
        // A null or empty bank entry leaves both values null, so setValueNotNull can write null
        // only into fields that are already empty.
        if (bankColls != null && bankColls.size() > 0) {
            // 如果有默认的随默认的，否则随第一笔的
            if (bankColls.size() == 1) {
                DynamicObject bankInfo = bankColls.get(0);
                acctBank = bankInfo.getString("bankaccount");
                bank = bankInfo.getString("bank.name");
            } else {
                // Example: rows [A, B default, C] give B; rows [A, B] with no default give A,
                // remembered at i == 0.
                for (int i = 0; i < bankColls.size(); i++) {
                    DynamicObject bankInfo = bankColls.get(i);
                    if (bankInfo.getBoolean("isdefault_bank")) {
                        acctBank = bankInfo.getString("bankaccount");
                        bank = bankInfo.getString("bank.name");
                        // 处理过默认的就跳出循环
                        break;
                    }
                    // 先记下第一笔，找不到默认的时使用
                    if (i == 0) {
                        acctBank = bankInfo.getString("bankaccount");
                        bank = bankInfo.getString("bank.name");
                    }
                }
            }
        }
        setValueNotNull(info + "bank", bank, inv);
        setValueNotNull(info + "acct", acctBank, inv);
    }

    /**
     * 获取员工收款信息
     */
    private static DynamicObject getErPayeeInfo(long userId, String name) {
        DynamicObject dynamicObject = null;
        // Matches an enabled payee record of this user that has the same name.
        QFilter uFilter = new QFilter("name", "=", name);
        uFilter = uFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        uFilter.and(new QFilter("payer", "=", userId));
        QFilter[] qFilters = {uFilter};
        String selectFields = "id,name,payer,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number";
        // Sorting isdefault descending with a limit of 1 returns the default payee when one
        // exists, otherwise another matching record.
        String orderBys = "isdefault desc";
        DynamicObject[] defaultAccounts = BusinessDataServiceHelper.load("er_payeer", selectFields, qFilters, orderBys, 1);
        // Null is returned when no record matches, and the caller then leaves the bank fields
        // unchanged.
        if (null != defaultAccounts && defaultAccounts.length > 0) {
            dynamicObject = defaultAccounts[0];
        }
        return dynamicObject;
    }

    private static void setValueNotNull(String prop, Object value, DynamicObject dynObj) {
        Object v = dynObj.get(prop);
        // Emptiness is checked on the target's current value, not the incoming one, so a null may
        // still be written into an empty field while an existing value is never replaced.
        if (ObjectUtils.isEmpty(v)) {
            dynObj.set(prop, value);
        }
    }

}
