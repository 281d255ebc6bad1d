/*
 * Blocks manual audit and unaudit of opening-balance receivable and payable bills by raising a
 * fatal error on each checked bill, explaining how the settlement organization's initialization
 * status governs them. validate chooses which bills to check and collects their organization ids.
 * It then loads the matching initialization records in one query. getOrgMsgMap turns those records
 * into one message per organization, which is attached to every checked bill of that organization.
 * The operation key decides whether audit or unaudit wording is used.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 期初单据审核、反审核操作校验器：
 * 按结算组织的初始化状态，对需校验的单据给出对应提示。
 */
public class PeriodAuditOrUnauditValidator extends AbstractValidator {
    @Override
    public void validate() {
        // 应付类单据
        HashSet<String> billTypeSet = new HashSet<>(4);
        billTypeSet.add("ap_paidbill");
        billTypeSet.add("ap_finapbill");
        billTypeSet.add("ap_busbill");
        // 非应付类单据都按应收处理
        String initKey = billTypeSet.contains(this.entityKey) ? "ap_init" : "ar_init";
        // 校验组织
        HashSet<Long> orgSet = new HashSet<>(dataEntities.length);
        // 校验单据
        List<ExtendedDataEntity> checkEntityList = new ArrayList<>(dataEntities.length);

        // Payment and receipt bills are all checked whatever their isperiod flag, while any other
        // entity only has its opening-balance bills checked; for example, three ar_finarbill bills
        // with isperiod true, false, true put two bills and their organizations into the sets.
        if (!"ap_paidbill".equals(entityKey) && !"ar_receivedbill".equals(entityKey)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                // 只校验期初单据
                boolean isPeriod = bill.getBoolean("isperiod");
                if (isPeriod) {
                    long orgId = bill.getLong("org.id");
                    orgSet.add(orgId);
                    checkEntityList.add(dataEntity);
                }
            }
        } else {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                long orgId = bill.getLong("org.id");
                orgSet.add(orgId);
                checkEntityList.add(dataEntity);
            }
        }

        // 没有需要校验的单据则直接返回
        if (orgSet.isEmpty()) {
            return;
        }
        // 查询所有单据组织的期初及初始化信息
        String initSelector = "id,org.name,isfinishinit";
        // Loads all organizations at once; org.name and isfinishinit feed the message wording.
        DynamicObject[] initDatas = BusinessDataServiceHelper.load(initKey, initSelector, new QFilter[]{
                new QFilter("org", "in", orgSet)});
        // org -> msg;
        HashMap<Long, String> orgMsgMap = getOrgMsgMap(initDatas);

        // Every checked bill gets a fatal error, so the operation fails for all of them; the
        // message is looked up by the bill's organization id.
        for (ExtendedDataEntity dataEntity : checkEntityList) {
            DynamicObject bill = dataEntity.getDataEntity();
            long orgId = bill.getLong("org.id");
            String msg = orgMsgMap.get(orgId);
            addFatalErrorMessage(dataEntity, msg);
        }
    }

    private HashMap<Long, String> getOrgMsgMap(DynamicObject[] initDatas) {

        // The match ignores case, and any operation key other than audit takes the unaudit
        // wording.
        boolean isAuditOp = "audit".equalsIgnoreCase(getOperateKey());
        HashMap<Long, String> orgMsgMap = new HashMap<>(initDatas.length);

        if (isAuditOp) {
            for (DynamicObject initData : initDatas) {
                // A finished organization is named in its message, while an unfinished one gets a
                // shared note that ending initialization audits the bills.
                if (initData.getBoolean("isfinishinit")) {
                    orgMsgMap.put(initData.getLong("org.id"), ResManager.loadKDString("结算组织“%s”：已结束初始化，期初单据已自动审核。",
                            "PeriodBillAuditValidator_0", "fi-arapcommon",
                            initData.getString("org.name")));
                } else {
                    // 结束初始化会自动审核期初单据
                    orgMsgMap.put(initData.getLong("org.id"), ResManager.loadKDString("结束初始化将自动审核期初单据。",
                            "PeriodBillAuditValidator_1", "fi-arapcommon"));
                }
            }
        } else {
            for (DynamicObject initData : initDatas) {
                long orgId = initData.getLong("org.id");
                String orgName = initData.getString("org.name");
                if (initData.getBoolean("isfinishinit")) {
                    orgMsgMap.put(orgId, ResManager.loadKDString("结算组织“%s”：已结束初始化，反初始化将自动反审核期初单据。",
                            "PeriodBillAuditValidator_2", "fi-arapcommon", orgName));
                } else {
                    // Before initialization ends, the unaudit hint depends on the bill type and
                    // lists what can keep the bill from being reversed; an entity key not listed
                    // here leaves no entry for that organization.
                    switch (this.entityKey) {
                        case "ap_paidbill":
                            orgMsgMap.put(orgId, ResManager.loadKDString("反初始化自动反审核期初单据，若单据状态仍为已付款" +
                                    "请检查：1.存在下游单据；2.单据已生成凭证；3.单据已关联生成结算记录。请检查无误后再次尝试反初始化。", "PeriodBillAuditValidator_3", "fi-arapcommon"));
                            break;
                        case "ar_receivedbill":
                            orgMsgMap.put(orgId, ResManager.loadKDString("反初始化自动反审核期初单据，若单据状态仍为已收款" +
                                    "请检查：1.存在下游单据；2.单据已生成凭证；3.单据已关联生成结算记录。请检查无误后再次尝试反初始化。", "PeriodBillAuditValidator_4", "fi-arapcommon"));
                            break;
                        case "ar_busbill":
                        case "ap_busbill":
                            orgMsgMap.put(orgId, ResManager.loadKDString("反初始化会自动反审核期初单据，若单据状态仍为已审核" +
                                    "请检查：1.存在下游单据；2.单据已生成凭证。请检查无误后再次尝试反初始化。", "PeriodBillAuditValidator_5", "fi-arapcommon"));
                            break;
                        case "ar_finarbill":
                        case "ap_finapbill":
                            orgMsgMap.put(orgId, ResManager.loadKDString("反初始化会自动反审核期初单据，若单据状态仍为已审核" +
                                    "请检查：1.存在下游单据；2.单据已生成凭证；3.单据已关联生成核销记录；4.单据已关联生成结算记录。请检查无误后再次尝试反初始化。", "PeriodBillAuditValidator_6", "fi-arapcommon"));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return orgMsgMap;
    }
}
