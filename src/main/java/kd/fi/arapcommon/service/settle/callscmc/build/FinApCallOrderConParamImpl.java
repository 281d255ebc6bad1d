/*
 * Builds write-back parameters for one entry row of a payable bill, choosing the key layout by the
 * scheme's settle relation. For APSELF, the amount is negated and the map may get order keys,
 * contract keys or both. For any other relation, the amount keeps its sign and both snake-case and
 * camel-case keys are written. Entries with a non-empty e_expensebillids_tag, or with a core type
 * outside three purchase-side types, produce an empty map.
 */
package kd.fi.arapcommon.service.settle.callscmc.build;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.fi.arapcommon.enums.SettleRelationEnum;

public class FinApCallOrderConParamImpl extends AbstractCallOrderConParamBuilder{

    @Override
    public Map<String, Object> buildParam(BigDecimal settleAmount, DynamicObject mainBill, DynamicObject mainEntry) {

        Map<String, Object> writeBackParam = new HashMap<>(64);

        // Any non-empty tag ends the method before any other field is read.
        if(!ObjectUtils.isEmpty(mainEntry.getString("e_expensebillids_tag"))) {
            return writeBackParam;
        }

        long mainBillId = mainBill.getLong("id");
        // 获取应付单头结算关联信息
        long orgId = mainBill.getLong("org.id");
        long asstactId = mainBill.getLong("asstact.id");
        Boolean isExistInternal = assactInterMap.getOrDefault(asstactId, Boolean.FALSE);

        // 获取应付单表体结算关联信息
        String coreBillType = mainEntry.getString("corebilltype");     // 核心单据类型
        long coreBillId = mainEntry.getLong("corebillid");            // 核心单据头ID
        long coreBillEntryId = mainEntry.getLong("corebillentryid");  // 核心单据体ID
        String conBillEntity = mainEntry.getString("e_conbillentity.number");         // 合同单据类型
        long conBillId = mainEntry.getLong("e_conbillid");            // 合同单据头ID
        long conBillEntryId = mainEntry.getLong("e_conbillentryid");  // 合同单据体ID

        // 结算关系为应付自身结算
        if (SettleRelationEnum.APSELF.getValue().equals(scheme.getSettleRelation())) {
            // Negated only under APSELF. For example, 80 becomes -80 here, while other relations
            // send 80.
            settleAmount = settleAmount.negate();
            if(!"pm_purorderbill".equals(coreBillType) && !"sctm_scpo".equals(coreBillType) && !"conm_purcontract".equals(coreBillType)) {
                return writeBackParam;
            }
            // This block needs both core IDs to be nonzero and a type of pm_purorderbill or
            // sctm_scpo. So conm_purcontract passes the check above but never fills this block.
            if((coreBillId != 0 && coreBillEntryId != 0)&& ("pm_purorderbill".equals(coreBillType) || "sctm_scpo".equals(coreBillType))) {

                writeBackParam.put("mainbillid", coreBillId);
                writeBackParam.put("mainbillentryid", coreBillEntryId);
                writeBackParam.put("mainbillentity", coreBillType);
                writeBackParam.put("internal_company", isExistInternal);
                writeBackParam.put("settleorgid", orgId);
                writeBackParam.put("supplierid", asstactId);

                writeBackParam.put("baseqty", BigDecimal.ZERO);
                writeBackParam.put("qty", BigDecimal.ZERO);
                writeBackParam.put("amount", settleAmount);

                writeBackParam.put("settleRelation", scheme.getSettleRelation());

                writeBackParam.put("ArApBillId",mainBillId);
            }
            // This check is independent of the block above, because the contract IDs alone decide
            // it. An entry with both order and contract links gets both key sets in one map, and
            // baseqty, amount, settleRelation and ArApBillId are written twice with the same
            // values. If the type matches but all IDs are zero, the map stays empty.
            if(conBillId != 0 && conBillEntryId != 0) {
                writeBackParam.put("apinternalasst", isExistInternal);
                writeBackParam.put("apasstactid", asstactId);
                writeBackParam.put("apsettleorgid", orgId);
                writeBackParam.put("apMainBillEntity", coreBillType);
                writeBackParam.put("poid", coreBillId);
                writeBackParam.put("poentryid", coreBillEntryId);
                writeBackParam.put("baseqty", BigDecimal.ZERO);
                writeBackParam.put("conbillentity", conBillEntity);
                writeBackParam.put("conbillid", conBillId);
                writeBackParam.put("conbillentryid", conBillEntryId);
                writeBackParam.put("amount", settleAmount);
                writeBackParam.put("settleRelation", scheme.getSettleRelation());

                writeBackParam.put("ArApBillId",mainBillId);
            }

        } else {
            // 其他的关联应付单的结算关系
            if(0 == coreBillId && 0 == conBillId) {
                return writeBackParam;
            }
            if(!"pm_purorderbill".equals(coreBillType) && !"sctm_scpo".equals(coreBillType) && !"conm_purcontract".equals(coreBillType)) {
                return writeBackParam;
            }


            // 应付-收付单回写采销(SPP)
            writeBackParam.put("apbill_mainbillentity", coreBillType);
            writeBackParam.put("apbill_mainbillid", coreBillId);
            writeBackParam.put("apbill_mainbillentryid", coreBillEntryId);
            writeBackParam.put("internal_company", isExistInternal);
            writeBackParam.put("settleorgid", orgId);
            writeBackParam.put("supplierid", asstactId);

            // 应付-收付单回写采销(OM)
            writeBackParam.put("mainBillEntity", coreBillType);
            writeBackParam.put("mainBillID", coreBillId);
            writeBackParam.put("mainBillEntryID", coreBillEntryId);
            writeBackParam.put("contractID", conBillId);
            writeBackParam.put("contractEntryID", conBillEntryId);
            writeBackParam.put("internalAsst",  isExistInternal);
            writeBackParam.put("settleOrgID", orgId);
            writeBackParam.put("asstactID", asstactId);
            writeBackParam.put("accessType", "AP" );
            // The sign is unchanged here, unlike the APSELF branch.
            writeBackParam.put("amount", settleAmount);
            writeBackParam.put("settleRelation", scheme.getSettleRelation());

            // This reads the same header ID as mainBillId.
            writeBackParam.put("ArApBillId",mainBill.getLong("id"));
        }


        return writeBackParam;
    }
}
