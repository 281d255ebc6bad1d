/*
 * Builds the write-back parameter map for one entry row of a receipt bill, with the payer as the
 * asstact. Unlike the payment builder, it checks no core bill type. An empty map is returned only
 * when both the core ID and the contract ID are zero, and the remaining fields are read only after
 * that check.
 */
package kd.fi.arapcommon.service.settle.callscmc.build;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CasRecCallOrderConParamImpl extends AbstractCallOrderConParamBuilder{

    @Override
    public Map<String, Object> buildParam(BigDecimal settleAmount, DynamicObject mainBill, DynamicObject mainEntry) {
        Map<String, Object> writeBackParam = new HashMap<>(16);

        // 获取收款单表体结算关联信息
        long eCoreBillId = mainEntry.getLong("e_corebillid");
        long eConBillId = mainEntry.getLong("conbillid");
        // For example, a core ID of 0 with a contract ID of 7 passes this check and fills every
        // key below.
        if (0 == eCoreBillId && 0 == eConBillId){
            return writeBackParam;
        }
        String coreBillType = mainEntry.getString("e_corebilltype");
        long eCoreBillEntryId = mainEntry.getLong("e_corebillentryid");
        long asstactId = mainBill.getLong("payer");
        long eConBillEntryId = mainEntry.getLong("conbillentryid");

        writeBackParam.put("settleRelation",scheme.getSettleRelation());
        writeBackParam.put("arMainBillEntity",coreBillType);
        writeBackParam.put("arMainBillID",eCoreBillId);
        writeBackParam.put("arMainBillEntryID",eCoreBillEntryId);
        // A payer that is absent from the map counts as not internal.
        writeBackParam.put("internalAsst",assactInterMap.getOrDefault(asstactId, Boolean.FALSE));
        writeBackParam.put("asstactID",asstactId);
        writeBackParam.put("settleOrgID",mainEntry.getLong("e_settleorg.id"));
        writeBackParam.put("accessType","AR");
        writeBackParam.put("contractID",eConBillId);
        writeBackParam.put("contractEntryID",eConBillEntryId);
        // Negated, so a settle amount of 50 is sent as -50.
        writeBackParam.put("amount",settleAmount.negate());
        writeBackParam.put("ArApBillId",mainBill.getLong("id"));
        writeBackParam.put("bizType",mainEntry.getString("e_receivingtype.biztype"));
        writeBackParam.put("confirmLogo",mainBill.getBoolean("confirmlogo"));
        // The core type and IDs are sent a second time under rec-prefixed keys, next to the
        // ar-prefixed ones above.
        writeBackParam.put("recMainBillEntity",coreBillType);
        writeBackParam.put("recMainBillID",eCoreBillId);
        writeBackParam.put("recMainBillEntryID",eCoreBillEntryId);

        return writeBackParam;
    }

}
