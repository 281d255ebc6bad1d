/*
 * Builds write-back parameters for one entry row of a receivable bill, choosing the keys by
 * whether the scheme's settle relation is ARSELF. Under ARSELF, the amount is negated and keys are
 * filled only when both core IDs are nonzero and the core type is sm_salorder or conm_salcontract;
 * otherwise the map stays empty. Other relations keep the amount's sign and need one of those two
 * types plus a nonzero core or contract ID.
 */
package kd.fi.arapcommon.service.settle.callscmc.build;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;

public class FinArCallOrderConParamImpl extends AbstractCallOrderConParamBuilder{

    @Override
    public Map<String, Object> buildParam(BigDecimal settleAmount, DynamicObject mainBill, DynamicObject mainEntry) {

        Map<String, Object> writeBackParam = new HashMap<>(64);

        long mainBillId = mainBill.getLong("id");
        // 获取应收单头结算关联信息
        long orgId = mainBill.getLong("org.id");
        long asstactId = mainBill.getLong("asstact.id");
        // An asstact that is absent from the map counts as not internal.
        Boolean isExistInternal = assactInterMap.getOrDefault(asstactId, false);

        // 获取应收单表体结算关联信息
        String coreBillType = mainEntry.getString("e_corebilltype");     // 核心单据类型
        long coreBillId = mainEntry.getLong("corebillid");            // 核心单据ID
        long coreBillEntryId = mainEntry.getLong("corebillentryid");  // 核心单据体ID
        String conBillEntity = mainEntry.getString("e_conbillentity.number");         // 合同单据类型
        long conBillId = mainEntry.getLong("e_conbillid");            // 合同单据ID
        long conBillEntryId = mainEntry.getLong("e_conbillentryid");  // 合同单据体ID

        if(SettleRelationEnum.ARSELF.getValue().equals(scheme.getSettleRelation())){
            // Negated only under ARSELF. For example, 200 becomes -200.
            settleAmount = settleAmount.negate();
            // Unlike the payable builder, contract keys are written only inside this order
            // condition. So under ARSELF, contract IDs alone produce an empty map.
            if (coreBillId != 0 && coreBillEntryId != 0&& ("sm_salorder".equals(coreBillType) || "conm_salcontract".equals(coreBillType))) {
                // AR自身结算 回写采销
                writeBackParam.put("settleRelation", scheme.getSettleRelation());
                writeBackParam.put("arinternalasst", isExistInternal);
                writeBackParam.put("arasstactid", asstactId);
                writeBackParam.put("arsettleorgid", orgId);
                writeBackParam.put("arMainBillEntity", coreBillType);
                writeBackParam.put("soid", coreBillId);
                writeBackParam.put("soentryid", coreBillEntryId);
                writeBackParam.put("baseqty", BigDecimal.ZERO);
                writeBackParam.put("amount", settleAmount);
                writeBackParam.put("conbillentity", conBillEntity);
                writeBackParam.put("conbillid", conBillId);
                writeBackParam.put("conbillentryid", conBillEntryId);

                writeBackParam.put("ArApBillId",mainBillId);
            }
        }else{
            // The type is checked before the IDs. Any other core type returns an empty map.
            if(!"sm_salorder".equals(coreBillType) && !"conm_salcontract".equals(coreBillType)) {
                return writeBackParam;
            }
            // For example, sm_salorder with a core ID of 0 and a contract ID of 5 passes this
            // check, and its core IDs are sent as 0.
            if(0 == coreBillId && 0 == conBillId) {
                return writeBackParam;
            }

            // 组装采销参数
            // 应收-收付单回写采销
            writeBackParam.put("settleRelation", scheme.getSettleRelation());
            writeBackParam.put("arMainBillEntity", coreBillType);
            writeBackParam.put("arMainBillID", coreBillId);
            writeBackParam.put("arMainBillEntryID", coreBillEntryId);
            writeBackParam.put("internalAsst", isExistInternal);
            writeBackParam.put("asstactID", asstactId);
            writeBackParam.put("settleOrgID", orgId);
            writeBackParam.put("accessType", "AR");
            writeBackParam.put("contractID", conBillId);
            writeBackParam.put("contractEntryID", conBillEntryId);
            writeBackParam.put("amount", settleAmount);

            // This reads the same header ID as mainBillId.
            writeBackParam.put("ArApBillId",mainBill.getLong("id"));
        }
        return writeBackParam;
    }

}
