/*
 * Validates settlement-import rows before save, using bills already loaded into a map keyed first
 * by bill entity and then by bill number, which the constructor receives and validate hands to the
 * private check routine. For each row the main bill is looked up and checked for existence,
 * settlement organization and status. Each entry line's assistant bill then gets the same checks
 * plus a per-line amount check. Only when all entry lines pass do the relation-specific sign
 * rules, amount limits and currency rules run. Every failure path either ends that row's checks or
 * is the last check, so a row gets at most one error message. Business-partner ids for customer
 * and supplier counterparties come from getBizPartnerId and are memoized in a per-instance map
 * shared by all rows.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.enums.BillTypeEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.vo.ImportSettleVo;

/**
 * Reads the inherited dataEntities array and reports through addErrorMessage; apart from the
 * counterparty lookup for the partner check it loads nothing and relies on the bills supplied to
 * the constructor.
 */
public class ImportSettleSaveValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(ImportSettleSaveValidator.class);
    /**
     * Memo of business-partner ids keyed by counterparty entity name joined to the counterparty
     * id, e.g. "bd_customer" plus 1001; it lives as long as this validator instance, so a
     * counterparty repeated across rows is resolved once its id has been stored.
     */
    private final Map<String,Object> dataCache = new HashMap<>(2);

    /**
     * Outer key is a bill entity name such as ap_finapbill or cas_paybill, matched against the
     * row's billentity and each entry's e_billentity; inner key is the bill number. An inner map
     * is expected for every entity met, because the outer get result is used without a null test.
     */
    private Map<String, Map<String, ImportSettleVo>> billMapGroupByType;

    /**
     * Keeps the given map by reference; it is read on each validate call.
     */
    public ImportSettleSaveValidator(Map<String, Map<String, ImportSettleVo>> billMapGroupByType) {
        this.billMapGroupByType = billMapGroupByType;
    }

    @Override
    public void validate() {
        // Passes the map captured at construction, the same object as the field.
        validator(billMapGroupByType);
    }

    /**
     * Main and assistant bills pass the same three gates in the same order: lookup in the map,
     * organization match, then status by entity type. Changing a status rule therefore means
     * changing both copies.
     */
    private void validator (Map<String, Map<String, ImportSettleVo>> billMapGroupByType){
        // 取第一行的实体名称，用于区分应付/应收的提示信息
        String entityName = dataEntities[0].getDataEntity().getDataEntityType().getName();
        // The entity name that picks message wording comes from the first data entity only, so
        // dataEntities must hold at least one element. If that name is ap_settleimport every row
        // gets payable wording, otherwise receivable wording.
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            // org and settleOrg both read the same "org" property; orgNumber fills the messages
            // while orgNum is the value compared with each bill's organization.
            DynamicObject org = bill.getDynamicObject("org");
            String orgNumber = org.getString("number");
            String settleRelation = bill.getString("settlerelation");
            // relationName, mainName and asstName are display names used only inside messages.
            String relationName = SettleRelationEnum.getNameByValue(settleRelation);
            String mainEntity = bill.getString("billentity");
            String mainName = BillTypeEnum.getNameByValue(mainEntity);
            // Picks the inner map for the main bill's entity type; a billentity with no entry in
            // the grouped map leaves mainBills null, and the lookup below then fails.
            Map<String, ImportSettleVo> mainBills = billMapGroupByType.get(mainEntity);
            DynamicObject settleOrg = bill.getDynamicObject("org");
            String orgNum = settleOrg.getString("number");
            String mainBillNo = bill.getString("mainbillnum");
            // 本次结算主方
            BigDecimal mainCurrSettleAmt = bill.getBigDecimal("totalsettleamt");
            // 可结算
            BigDecimal asstCanSettleAmt = BigDecimal.ZERO;
            // 本次结算
            BigDecimal asstCurrSettleAmt = BigDecimal.ZERO;
            //asstCurrencyIds存储多个从方单据的币种id
            Set<Long> asstCurrencyIds = new HashSet<>(2);
            // Reset for each row; inner loops set it before breaking so the code after each loop
            // can skip this row's remaining checks with continue.
            boolean flag = false;
            // The currency step near the end fetches this same entry again from mainBills by the
            // same key.
            ImportSettleVo mainVo = mainBills.get(mainBillNo);
            // 校验1.1：单据是否存在
            if (mainVo == null) {
                String message = String.format(ResManager.loadKDString("结算组织%1$s下不存在单据编号%2$s的%3$s。", "ImportSettleSaveValidator_0", "fi-arapcommon", new Object[0]), orgNumber, mainBillNo, mainName);
                addErrorMessage(entity, message);
            } else {
                // 校验1.2：若单据存在，核对单据所属结算组织与对账导入创建的结算组织是否相同
                String mainOrgNum = mainVo.getOrgName();
                // A bill that exists under another organization gets the same "does not exist in
                // this organization" message as a missing bill, so the user sees one wording for
                // both cases.
                if (!orgNum.equals(mainOrgNum)) {
                    String message = String.format(ResManager.loadKDString("结算组织%1$s下不存在单据编号%2$s的%3$s。", "ImportSettleSaveValidator_0", "fi-arapcommon", new Object[0]), orgNumber, mainBillNo, mainName);
                    addErrorMessage(entity, message);
                } else {
                    // 校验1.3：校验单据状态
                    String mainBillStatus = mainVo.getStatus();
                    // 主方应收单|主方应付单：单据状态！=已审核
                    if (("ap_finapbill".equals(mainEntity) || "ar_finarbill".equals(mainEntity)) && (!"C".equals(mainBillStatus))) {
                        // Status rules by main entity: ap_finapbill and ar_finarbill require "C",
                        // cas_paybill accepts "D", "F" or "I", and cas_recbill requires "D". Any
                        // other entity type skips the status check and goes straight to the entry
                        // checks.
                        String message = ResManager.loadKDString("单据编号%s的单据状态不为已审核，不允许导入。", "ImportSettleSaveValidator_1", "fi-arapcommon", new Object[] {mainBillNo});
                        addErrorMessage(entity, message);
                        // 主方付款单：单据状态不为D/F/I
                    } else if ("cas_paybill".equals(mainEntity) && (!"D".equals(mainBillStatus) && !"F".equals(mainBillStatus) && !"I".equals(mainBillStatus))) {
                        String message = ResManager.loadKDString("单据编号%s的单据状态不为已付款，不允许导入。", "ImportSettleSaveValidator_2", "fi-arapcommon", new Object[] {mainBillNo});
                        addErrorMessage(entity, message);
                        // 主方收款单：单据状态！=已收款
                    } else if ("cas_recbill".equals(mainEntity) && (!"D".equals(mainBillStatus))) {
                        String message = ResManager.loadKDString("单据编号%s的单据状态不为已收款，不允许导入。", "ImportSettleSaveValidator_3", "fi-arapcommon", new Object[] {mainBillNo});
                        addErrorMessage(entity, message);
                    } else {
                        // 校验2：若以上信息均无问题，核对分录行，再次核对单据所属结算组织、单据状态
                        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                        // An import row with no entry lines is reported with the main bill's
                        // not-exist message.
                        if (entry.size() == 0) {
                            // 查询不到单据
                            String message = String.format(ResManager.loadKDString("结算组织%1$s下不存在单据编号%2$s的%3$s。", "ImportSettleSaveValidator_0", "fi-arapcommon", new Object[0]), orgNumber, mainBillNo, mainName);
                            addErrorMessage(entity, message);
                        } else {
                            // Each entry line names one assistant bill; the first failing line
                            // adds its message and breaks, so later lines are not checked.
                            for (DynamicObject asstBill : entry) {
                                String asstEntity = asstBill.getString("e_billentity");
                                String asstName = BillTypeEnum.getNameByValue(asstEntity);
                                String asstBillNo = asstBill.getString("billnum");
                                // Same precondition as for the main bill: the line's entity must
                                // have an inner map, or the lookup fails.
                                Map<String, ImportSettleVo> asstBills = billMapGroupByType.get(asstEntity);
                                ImportSettleVo asstBillVo = asstBills.get(asstBillNo);
                                // 核对币种是否相同，获取所有从方单据的币种存储于asstCurrencyIds
                                if (asstBillVo != null){
                                    // Collected before the existence check; a line whose bill is
                                    // missing adds nothing here, and its row is rejected just
                                    // below.
                                    asstCurrencyIds.add(asstBillVo.getCurrencyId());
                                }
                                // 校验2.1：单据是否存在，及单据所属结算组织与对账导入创建的结算组织是否相同
                                if (asstBillVo == null) {
                                    // For the appaysettle and recsettle relations the message
                                    // leaves out the bill type name (resource _19); other
                                    // relations name the assistant type.
                                    String message;
                                    // 查询不到单据
                                    if (("appaysettle".equals(settleRelation) || "recsettle".equals(settleRelation))) {
                                        message = String.format(ResManager.loadKDString("结算组织%1$s下不存在单据编号%2$s的单据。", "ImportSettleSaveValidator_19", "fi-arapcommon", new Object[0]), orgNumber, asstBillNo);
                                    } else {
                                        message = String.format(ResManager.loadKDString("结算组织%1$s下不存在单据编号%2$s的%3$s。", "ImportSettleSaveValidator_0", "fi-arapcommon", new Object[0]), orgNumber, asstBillNo, asstName);
                                    }
                                    addErrorMessage(entity, message);
                                    flag = true;
                                    break;
                                } else {
                                    // 此时已经确定单据存在
                                    String asstOrgNum = asstBillVo.getOrgName();
                                    // Same organization comparison as for the main bill, against
                                    // the import row's settlement org number.
                                    if (!orgNum.equals(asstOrgNum)) {
                                        String message = String.format(ResManager.loadKDString("结算组织%1$s下不存在单据编号%2$s的%3$s。", "ImportSettleSaveValidator_0", "fi-arapcommon", new Object[0]), orgNumber, asstBillNo, asstName);
                                        addErrorMessage(entity, message);
                                        flag = true;
                                        break;
                                    } else {
                                        // 校验2.2：若结算组织校验无误，校验单据状态
                                        String asstBillStatus = asstBillVo.getStatus();
                                        // 辅方应收单|辅方应付单：单据状态！=已审核
                                        if (("ap_finapbill".equals(asstEntity) || "ar_finarbill".equals(asstEntity)) && (!"C".equals(asstBillStatus))) {
                                            // Same status codes as the main-bill check, chosen by
                                            // the assistant line's own entity type, so a paybill
                                            // main with finapbill assistants checks each side
                                            // against its own rule.
                                            String message = ResManager.loadKDString("单据编号%s的单据状态不为已审核，不允许导入。", "ImportSettleSaveValidator_1", "fi-arapcommon", new Object[] {asstBillNo});
                                            addErrorMessage(entity, message);
                                            flag = true;
                                            break;
                                            // 辅方付款单：单据状态不为D/F/I
                                        } else if ("cas_paybill".equals(asstEntity) && (!"D".equals(asstBillStatus) && !"F".equals(asstBillStatus) && !"I".equals(asstBillStatus))) {
                                            String message = ResManager.loadKDString("单据编号%s的单据状态不为已付款，不允许导入。", "ImportSettleSaveValidator_2", "fi-arapcommon", new Object[] {asstBillNo});
                                            addErrorMessage(entity, message);
                                            flag = true;
                                            break;
                                            // 辅方收款单：单据状态！=已收款
                                        } else if ("cas_recbill".equals(asstEntity) && (!"D".equals(asstBillStatus))) {
                                            String message = ResManager.loadKDString("单据编号%s的单据状态不为已收款，不允许导入。", "ImportSettleSaveValidator_3", "fi-arapcommon", new Object[] {asstBillNo});
                                            addErrorMessage(entity, message);
                                            flag = true;
                                            break;
                                        } else {
                                            // Both totals accumulate across the entry rows for the
                                            // later checks, while the check below compares each
                                            // row on its own.
                                            // The sums are signed, so opposite signs cancel before
                                            // abs is taken.
                                            BigDecimal asstRowCanSettleAmt = asstBill.getBigDecimal("unsettledamt");
                                            // Example for the row check: 50 unsettled with 60 to
                                            // settle is rejected, while 50 with -50 passes because
                                            // only absolute values are compared.
                                            BigDecimal asstRowSettleAmt = asstBill.getBigDecimal("settleamt");
                                            asstCanSettleAmt = asstCanSettleAmt.add(asstRowCanSettleAmt);
                                            asstCurrSettleAmt = asstCurrSettleAmt.add(asstRowSettleAmt);
                                            // 校验2.3：比较从方可结算金额与从方本次结算金额大小
                                            int asstResult = asstRowCanSettleAmt.abs().compareTo(asstRowSettleAmt.abs());
                                            if (asstResult < 0) {
                                                // 本次结算超过可结算金额，请修改。
                                                String message = String.format(ResManager.loadKDString("主方单据编号%1$s：%2$s结算关系下，辅方本次结算金额超过单据可结算金额，请修改。", "ImportSettleSaveValidator_4", "fi-arapcommon", new Object[0]), mainBillNo, relationName);
                                                // Like the other entry errors, this sets flag and
                                                // stops the loop, so the message is added once.
                                                addErrorMessage(entity, message);
                                                flag = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached with flag unset only when every entry line passed; a set
                            // flag means this row already has its one message.
                            if(flag){
                                continue;
                            }
                            //结算导入 校验3：根据结算关系校验
                            BigDecimal mainCanSettleAmt = bill.getBigDecimal("totalunsettledamt");
                            // Main-side figures for the relation checks: totalunsettledamt is the
                            // main can-settle amount, mainpayableamt its bill amount, and
                            // mainasstacttype with mainasstactid identify the main counterparty.
                            BigDecimal mainPayableAmt = bill.getBigDecimal("mainpayableamt");
                            String mainAsstactType = bill.getString("mainasstacttype");
                            Long mainAsstactId = bill.getLong("mainasstactid.id");

                            // 并行结算：主辅方单据信息需属于同一商业伙伴，若不是，则添加相关提示
                            if ("arapsettle".equals(settleRelation) || "aparsettle".equals(settleRelation)) {
                                // Resolved once per row; each entry line's counterparty is
                                // resolved the same way and must yield the same non-null id. A
                                // counterparty type other than bd_customer or bd_supplier yields
                                // null and so fails.
                                Long mainBizPartnerId = getBizPartnerId(mainAsstactType, mainAsstactId);
                                for (DynamicObject asstBill : entry) {
                                    String asstAsstactType = asstBill.getString("asstacttype");
                                    Long asstAsstactId = asstBill.getLong("asstactid.id");
                                    Long asstBizPartnerId = getBizPartnerId(asstAsstactType, asstAsstactId);
                                    // The null tests come first because Long.compare unboxes both
                                    // ids.
                                    if (mainBizPartnerId == null || asstBizPartnerId == null || Long.compare(mainBizPartnerId,asstBizPartnerId) != 0) {
                                        String message = String.format(ResManager.loadKDString("主方单据编号%1$s:%2$s结算关系下，主辅方单据的往来类型必须为客户或供应商，并且往来户的商务伙伴必须一致，请修改。", "ImportSettleSaveValidator_5", "fi-arapcommon", new Object[0]), mainBillNo,relationName);
                                        addErrorMessage(entity, message);
                                        flag = true;
                                        break;
                                    }
                                }
                                if(flag){
                                    continue;
                                }
                            }
                            // 校验3.1：主方单据本次结算金额需和单据金额同方向
                            if (mainPayableAmt.signum() != mainCurrSettleAmt.signum()) {
                                // Directions are compared with signum, so zero counts as its own
                                // direction: a payable of 500 with a settle amount of 0 gives 1
                                // against 0 and is rejected.
                                String message;
                                if ("ap_settleimport".equals(entityName)){
                                    message = String.format(ResManager.loadKDString("主方单据编号%1$s：%2$s结算关系下，主方单据本次结算金额方向必须与应付金额方向一致。", "ImportSettleSaveValidator_6", "fi-arapcommon", new Object[0]), mainBillNo,relationName);
                                } else {
                                    message = String.format(ResManager.loadKDString("主方单据编号%1$s：%2$s结算关系下，主方单据本次结算金额方向必须与应收金额方向一致。", "ImportSettleSaveValidator_7", "fi-arapcommon", new Object[0]), mainBillNo,relationName);
                                }
                                addErrorMessage(entity, message);
                                continue;
                            }
                            // 校验3.2：辅方单据本次结算金额需和单据金额同方向
                            Iterator settleAmtIterator = entry.iterator();
                            // Per-line form of 3.1: each assistant line's settleamt must have the
                            // same signum as its payableamt, and the first mismatch stops the
                            // loop.
                            while(settleAmtIterator.hasNext()) {
                                DynamicObject asstBill = (DynamicObject)settleAmtIterator.next();
                                String asstBillNo = asstBill.getString("billnum");
                                BigDecimal asstSettleAmt = asstBill.getBigDecimal("settleamt");
                                BigDecimal asstPayableAmt = asstBill.getBigDecimal("payableamt");
                                if (asstSettleAmt.signum() != asstPayableAmt.signum()) {
                                    String message;
                                    if ("ap_settleimport".equals(entityName)) {
                                        message = String.format(ResManager.loadKDString("辅方单据编号%1$s：%2$s结算关系下，辅方单据本次结算金额方向必须与应付金额方向一致。", "ImportSettleSaveValidator_8", "fi-arapcommon", new Object[0]), asstBillNo, relationName);
                                    } else {
                                        message = String.format(ResManager.loadKDString("辅方单据编号%1$s：%2$s结算关系下，辅方单据本次结算金额方向必须与应收金额方向一致。", "ImportSettleSaveValidator_9", "fi-arapcommon", new Object[0]), asstBillNo, relationName);
                                    }
                                    addErrorMessage(entity, message);
                                    flag = true;
                                    break;
                                }
                            }
                            if(flag){
                                continue;
                            }
                            // 校验3.3：主方可结算金额不得为负，辅方可结算金额不得为正
                            if ("apself".equals(settleRelation) || "arself".equals(settleRelation) || "payself".equals(settleRelation) || "recself".equals(settleRelation)) {
                                // Self-settlement relations apself, arself, payself and recself:
                                // the main unsettled amount may be zero or positive and each
                                // assistant line's unsettled amount zero or negative. For example,
                                // main 0 passes and an assistant line of 10 fails.
                                if (mainCanSettleAmt.compareTo(BigDecimal.ZERO) < 0) {
                                    String message = String.format(ResManager.loadKDString("主方单据编号%1$s：%2$s结算关系下，主方单据可结算金额必须大于0。", "ImportSettleSaveValidator_10", "fi-arapcommon", new Object[0]), mainBillNo, relationName);
                                    addErrorMessage(entity, message);
                                    continue;
                                }

                                for (DynamicObject asstBill : entry) {
                                    String asstBillNo = asstBill.getString("billnum");
                                    BigDecimal asstBillCanStAmt = asstBill.getBigDecimal("unsettledamt");
                                    if (asstBillCanStAmt.compareTo(BigDecimal.ZERO) > 0) {
                                        String message = String.format(ResManager.loadKDString("辅方单据编号%1$s：%2$s结算关系下，辅方单据可结算金额必须小于0。", "ImportSettleSaveValidator_11", "fi-arapcommon", new Object[0]), asstBillNo, relationName);
                                        addErrorMessage(entity, message);
                                        flag = true;
                                        break;
                                    }
                                }
                            }
                            if(flag){
                                continue;
                            }

                            // 校验3.4：主方可结算金额不得为正，辅方可结算金额不得为负
                            if ("aprecsettle".equals(settleRelation) || "arpaysettle".equals(settleRelation)) {
                                // Mirror of 3.3 for aprecsettle and arpaysettle: the main
                                // unsettled amount must be zero or negative and each assistant
                                // line's zero or positive.
                                if (mainCanSettleAmt.compareTo(BigDecimal.ZERO) > 0) {
                                    String message = String.format(ResManager.loadKDString("主方单据编号%1$s：%2$s结算关系下，主方单据可结算金额必须小于0。", "ImportSettleSaveValidator_12", "fi-arapcommon", new Object[0]), mainBillNo, relationName);
                                    addErrorMessage(entity, message);
                                    continue;
                                }

                                Iterator asstIterator = entry.iterator();
                                while(asstIterator.hasNext()) {
                                    DynamicObject asstBill = (DynamicObject)asstIterator.next();
                                    BigDecimal asstBillCanStAmt = asstBill.getBigDecimal("unsettledamt");
                                    String asstBillNo = asstBill.getString("billnum");
                                    if (asstBillCanStAmt.compareTo(BigDecimal.ZERO) < 0) {
                                        String message = String.format(ResManager.loadKDString("辅方单据编号%1$s：%2$s结算关系下，辅方单据可结算金额必须大于0。", "ImportSettleSaveValidator_13", "fi-arapcommon", new Object[0]), asstBillNo, relationName);
                                        addErrorMessage(entity, message);
                                        flag = true;
                                        break;
                                    }
                                }
                                if(flag){
                                    continue;
                                }
                            }

                            //跨方结算 校验3.5：主辅方单据金额方向必须一致
                            if ("appaysettle".equals(settleRelation) || "recsettle".equals(settleRelation) || "aparsettle".equals(settleRelation) || "arapsettle".equals(settleRelation) || "payrecsettle".equals(settleRelation) || "recpaysettle".equals(settleRelation)) {
                                // Rereads mainpayableamt, the same value as mainPayableAmt above.
                                // The loop compares each assistant payableamt sign with the main
                                // one and ends at the first mismatch or when the iterator is
                                // exhausted. arapsettle and aparsettle rows reach this only after
                                // passing the partner check.
                                BigDecimal mainPayAbleAmt = bill.getBigDecimal("mainpayableamt");
                                int mainDirection = mainPayAbleAmt.signum();
                                Iterator directionIterator = entry.iterator();
                                DynamicObject asstBill;
                                do {
                                    if (!directionIterator.hasNext()) {
                                        break;
                                    }

                                    asstBill = (DynamicObject)directionIterator.next();
                                    BigDecimal asstPayAbleAmt = asstBill.getBigDecimal("payableamt");
                                    int asstDirection = asstPayAbleAmt.signum();
                                    if (mainDirection != asstDirection) {
                                        String message = String.format(ResManager.loadKDString("主方单据编号%1$s：%2$s结算关系下，主辅方单据金额方向必须相同，请修改。", "ImportSettleSaveValidator_14", "fi-arapcommon", new Object[0]), mainBillNo, relationName);
                                        addErrorMessage(entity, message);
                                        flag = true;
                                        break;
                                    }
                                } while(true);
                                if(flag){
                                    continue;
                                }
                            }

                            //      校验4：主方本次结算金额不得超过主方可结算金额
                            int mainResult = mainCanSettleAmt.abs().compareTo(mainCurrSettleAmt.abs());
                            // Compares magnitudes only, direction having been fixed by 3.1:
                            // unsettled 80 with settle -100 gives 80 < 100 and is rejected, while
                            // 80 with 80 passes.
                            if (mainResult < 0) {
                                String message = String.format(ResManager.loadKDString("主方单据编号%1$s：%2$s结算关系下，主方本次结算金额超过单据可结算金额，请修改。", "ImportSettleSaveValidator_15", "fi-arapcommon", new Object[0]), mainBillNo, relationName);
                                addErrorMessage(entity, message);
                                continue;
                            }

                            //      校验5：需要汇总从方本次结算金额，与从方可结算金额的数值进行校验
                            int asstResult = asstCanSettleAmt.abs().compareTo(asstCurrSettleAmt.abs());
                            // Uses the signed sums built in the entry loop: lines with unsettled
                            // 50 and -30 sum to 20, settle 10 and -5 sum to 5, and 20 against 5
                            // passes.
                            if (asstResult < 0) {
                                String message = String.format(ResManager.loadKDString("主方单据编号%1$s：%2$s结算关系下，辅方本次结算金额超过单据可结算金额，请修改。", "ImportSettleSaveValidator_16", "fi-arapcommon", new Object[0]), mainBillNo, relationName);
                                addErrorMessage(entity, message);
                                continue;
                            }
                            // 辅方单据必须为同一币种
                            if (asstCurrencyIds.size() != 1){
                                // All entries passed the existence check, so the set holds at
                                // least one id; a size above one means the assistant bills carry
                                // different currencies.
                                String message = ResManager.loadKDString("主方单据编号%s：辅方币种必须相同。", "ImportSettleSaveValidator_18", "fi-arapcommon", new Object[] {mainBillNo});
                                addErrorMessage(entity, message);
                                continue;
                            }
                            // The same VO as mainVo, fetched again by bill number.
                            Long mainCurrencyId = mainBills.get(mainBillNo).getCurrencyId();

                            //校验6：主辅方币种相同时，本次结算金额主辅必须相等
                            if (asstCurrencyIds.contains(mainCurrencyId) && mainCurrSettleAmt.abs().compareTo(asstCurrSettleAmt.abs()) != 0) {
                                // 主辅方单据币种相同，本次结算金额必须相同。
                                String message = String.format(ResManager.loadKDString("主方单据编号%1$s：%2$s结算关系下，主辅方单据币种相同，本次结算金额必须相同。", "ImportSettleSaveValidator_17", "fi-arapcommon", new Object[0]), mainBillNo, relationName);
                                // Equality is enforced only when the single assistant currency
                                // equals the main currency, and by absolute value: main 100
                                // against an assistant total of -100 passes, while differing
                                // currencies skip this check.
                                addErrorMessage(entity, message);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves a counterparty to its business-partner id. For bd_customer and bd_supplier it loads
     * the record by id through the platform's cached single-object query and reads the bizpartner
     * reference; any other type returns null without a lookup. Results are memoized in dataCache
     * under the type name joined to the id, so customer 7 and supplier 7 get separate keys.
     */
    public Long getBizPartnerId(String asstactType, Long asstactId) {
        if ("bd_customer".equals(asstactType)) {
            String key = "bd_customer" + asstactId;
            Long bizPartnerId = (Long)dataCache.get(key);
            if (bizPartnerId == null) {
                DynamicObject customer = BusinessDataServiceHelper.loadSingleFromCache("bd_customer", new QFilter[]{new QFilter("id", "=", asstactId)});
                bizPartnerId = customer.getLong("bizpartner.id");
                dataCache.put(key, bizPartnerId);
            }

            return bizPartnerId;
        } else if ("bd_supplier".equals(asstactType)) {
            String key = "bd_supplier" + asstactId;
            Long bizPartnerId = (Long)dataCache.get(key);
            if (bizPartnerId == null) {
                DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", new QFilter[]{new QFilter("id", "=", asstactId)});
                bizPartnerId = supplier.getLong("bizpartner.id");
                dataCache.put(key, bizPartnerId);
            }

            return bizPartnerId;
        } else {
            return null;
        }
    }
}
