/*
 * Validates receivable or payable initialization records before an operation runs on them.
 * validate reads the finished flag, the organization name and, for receivable records, the policy
 * type of all selected records in one query. On submit it rejects records that are already
 * finished and sends the rest to checkBill. checkBill looks for saved but unsubmitted opening
 * bills of the record's organization and adds one error per bill type found. The error blocks a
 * submit and, for other operations, asks the user to submit the bill before reconciling. Both
 * flags set at the start of validate steer both methods, so checkBill depends on them being set
 * first.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;

/**
 * 业务描述：结束初始化校验器
 */
public class InitBillValidator extends AbstractValidator {

    /**
     * 是否应收标识
     */
    private boolean isAr;
    /**
     * 是否提交操作标识
     */
    private boolean isSubmitOp;

    @Override
    public void validate() {
        // Any entity key other than ar_init selects the payable queries and messages.
        this.isAr = "ar_init".equals(this.entityKey);
        // The operation key is compared ignoring case, so SUBMIT or Submit also count as submit.
        this.isSubmitOp = "submit".equalsIgnoreCase(getOperateKey());

        // 通过初始化标记判别处理
        Set<Long> initIds = new HashSet<>(8);
        // Maps each record id back to its entity so errors found on query rows land on the right
        // entity.
        Map<Long, ExtendedDataEntity> idAndEntity = new HashMap<>(8);
        List<ExtendedDataEntity> dataEntityUnFinished = new ArrayList<>(8);
        Long id;
        ExtendedDataEntity dataEntity;
        DynamicObject init;
        // 公共信息查询
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            dataEntity = extendedDataEntity;
            init = dataEntity.getDataEntity();
            id = init.getLong("id");
            initIds.add(id);
            idAndEntity.put(id, dataEntity);
        }
        // Policy type is selected only for receivable records, because only their message names
        // it.
        String selectors = this.isAr ? "id, isfinishinit, org.name, policytype.name" : "id, isfinishinit, org.name";
        // A single query covers all ids; a record with no stored row is absent from the result, so
        // it is neither rejected nor passed on to the second loop.
        DynamicObjectCollection researchInit = QueryServiceHelper.query(this.entityKey, selectors,
            new QFilter[]{new QFilter("id", "in", initIds)});

        for (DynamicObject initDo : researchInit) {
            id = initDo.getLong("id");
            boolean isFinishInit = initDo.getBoolean("isfinishinit");
            // On submit, a stored finished flag rejects the record and skips the bill checks.
            // Every other case, including a finished record under a non-submit operation, goes on
            // to the second loop.
            if (isSubmitOp && isFinishInit) {
                // 1. 提交操作，已经结束初始化
                String mes = null;
                String orgName = initDo.getString("org.name");
                if (this.isAr) {
                    String policyTypeName = initDo.getString("policytype.name");
                    mes = String.format(ResManager.loadKDString("结算组织“%1$s”、政策类型“%2$s”：已结束初始化。",
                        "InitBillValidator_0", "fi-arapcommon"), orgName, policyTypeName);
                } else {
                    mes = ResManager.loadKDString("结算组织“%s”：已结束初始化。", "InitBillValidator_14", "fi-arapcommon",
                        orgName);
                }
                addErrorMessage(idAndEntity.get(id), mes);
            } else {
                // 2. 可操作的初始化记录
                dataEntityUnFinished.add(idAndEntity.get(id));
            }
        }

        // This loop reads the in-memory entity, so org and the finished flag here are the values
        // being operated on, not the stored ones read above.
        for (ExtendedDataEntity extendedDataEntity : dataEntityUnFinished) {
            dataEntity = extendedDataEntity;
            init = dataEntity.getDataEntity();

            DynamicObject org = init.getDynamicObject("org");
            // Requires org to be set with a Long primary key; that id filters every bill query in
            // checkBill.
            long orgPk = (Long) org.getPkValue();
            String orgName = org.getLocaleString("name").getLocaleValue();
            boolean isfinishinit = init.getBoolean("isfinishinit");

            // Both branches call checkBill only for an unfinished record, so the operation type
            // changes only the message wording inside checkBill.
            if (isSubmitOp) {
                // 提交操作，未结束的才校验（已结束在上面已校验过）
                if (!isfinishinit) {
                    // 期初单据是否已暂存
                    checkBill(dataEntity, orgPk, orgName);
                }
            } else {
                // 非提交操作
                if (!isfinishinit) {
                    // 期初单据是否已暂存
                    checkBill(dataEntity, orgPk, orgName);
                }
            }
        }
    }

    /**
     * Adds one error to dataEntity for each opening bill type that has a saved bill of orgPk,
     * naming orgName in the text. One record can collect several errors, and a record with nothing
     * found gets none. Example: a receivable record of org 100 on submit queries ar_finarbill for
     * org 100, saved status and isperiod true, and a match adds the message that initialization
     * cannot be finished.
     */
    private void checkBill(ExtendedDataEntity dataEntity, long orgPk, String orgName) {
        // 应收/应付单据
        String message;
        // Organization plus saved status is the base filter shared by every bill query below.
        QFilter qFilter = new QFilter("org", "=", orgPk);
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
        // The opening-period flag is combined only with the financial and estimated bill queries;
        // the receipt, payment and bad-debt queries match any saved bill of the organization.
        QFilter periodFilter = new QFilter("isperiod", "=", true);
        if (this.isAr) {
            // 1. 期初财务应收单
            // 提交操作：已暂存的无法结束初始化；
            // 非提交操作：已暂存，提示单据提交后对账。
            if (QueryServiceHelper.exists("ar_finarbill", new QFilter[]{qFilter, periodFilter})) {
                if (this.isSubmitOp) {
                    message = ResManager.loadKDString("结算组织“%s”存在暂存的期初财务应收单，不能结束初始化。",
                        "InitBillValidator_1", "fi-arapcommon", orgName);
                } else {
                    message = ResManager.loadKDString("结算组织“%s”：存在暂存的期初财务应收单，请提交后对账。",
                        "InitBillValidator_2", "fi-arapcommon", orgName);
                }
                addErrorMessage(dataEntity, message);
            }
            // 2. 期初暂估应收单-已暂存
            if (QueryServiceHelper.exists("ar_busbill", new QFilter[]{qFilter, periodFilter})) {
                if (this.isSubmitOp) {
                    message = ResManager.loadKDString("结算组织“%s”：存在暂存的期初暂估应收单，不能结束初始化。",
                        "InitBillValidator_3", "fi-arapcommon", orgName);
                } else {
                    message = ResManager.loadKDString("结算组织“%s”：存在暂存的期初暂估应收单，请提交后对账。",
                        "InitBillValidator_4", "fi-arapcommon", orgName);
                }
                addErrorMessage(dataEntity, message);
            }

            // 3. 收款单-已暂存
            if (QueryServiceHelper.exists("ar_receivedbill", new QFilter[]{qFilter})) {
                if (this.isSubmitOp) {
                    message = ResManager.loadKDString("结算组织“%s”：存在暂存的期初预收单，不能结束初始化。",
                        "InitBillValidator_5", "fi-arapcommon", orgName);
                } else {
                    message = ResManager.loadKDString("结算组织“%s”：存在暂存的期初预收单，请提交后对账。",
                        "InitBillValidator_6", "fi-arapcommon", orgName);
                }
                addErrorMessage(dataEntity, message);
            }
            // Bad-debt reserve bills are checked only on submit, so other operations never report
            // them.
            if (this.isSubmitOp) {
                // 4. 期初坏账准备-提交时校验
                if (QueryServiceHelper.exists("ar_baddebtreservebill", new QFilter[]{qFilter})) {
                    message = ResManager.loadKDString("结算组织“%s”：存在暂存的期初坏账准备，不能结束初始化。",
                        "InitBillValidator_7", "fi-arapcommon", orgName);
                    addErrorMessage(dataEntity, message);
                }
            }
        } else {
            // 1. 期初财务应付单
            // 提交操作：已暂存的无法结束初始化；
            // 非提交操作：已暂存，提示单据提交后对账。
            if (QueryServiceHelper.exists("ap_finapbill", new QFilter[]{qFilter, periodFilter})) {
                // The payable branch mirrors the receivable one without a bad-debt check, using
                // payable bill types and message keys 8 to 13.
                if (this.isSubmitOp) {
                    message = ResManager.loadKDString("结算组织“%s”：存在暂存的期初财务应付单，不能结束初始化。",
                        "InitBillValidator_8", "fi-arapcommon", orgName);
                } else {
                    message = ResManager.loadKDString("结算组织“%s”：存在暂存的期初财务应付单，请提交后对账。",
                        "InitBillValidator_9", "fi-arapcommon", orgName);
                }
                addErrorMessage(dataEntity, message);
            }
            // 2. 期初暂估应付单-已暂存
            if (QueryServiceHelper.exists("ap_busbill", new QFilter[]{qFilter, periodFilter})) {
                if (this.isSubmitOp) {
                    message = ResManager.loadKDString("结算组织“%s”：存在暂存的期初暂估应付单，不能结束初始化。",
                        "InitBillValidator_10", "fi-arapcommon", orgName);
                } else {
                    message = ResManager.loadKDString("结算组织“%s”：存在暂存的期初暂估应付单，请提交后对账。",
                        "InitBillValidator_11", "fi-arapcommon", orgName);
                }
                addErrorMessage(dataEntity, message);
            }
            // 3. 付款单-已暂存
            if (QueryServiceHelper.exists("ap_paidbill", new QFilter[]{qFilter})) {
                if (this.isSubmitOp) {
                    message = ResManager.loadKDString("结算组织“%s”：存在暂存的期初预付单，不能结束初始化。",
                        "InitBillValidator_12", "fi-arapcommon", orgName);
                } else {
                    message = ResManager.loadKDString("结算组织“%s”：存在暂存的期初预付单，请提交后对账。",
                        "InitBillValidator_13", "fi-arapcommon", orgName);
                }
                addErrorMessage(dataEntity, message);
            }
        }
    }
}
