/*
 * Builds the write-back parameter map for one entry row of a payment bill. The linked core and
 * contract IDs come from the entry, and the payee, status and source type come from the header. An
 * empty map is returned unless the core bill type is one of three purchase-side types and a core
 * or contract ID is set. The same values are written under two key sets, lowercase snake-case keys
 * and camel-case keys, and the amount is always the negated settle amount.
 */
package kd.fi.arapcommon.service.settle.callscmc.build;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CasPayCallOrderConParamImpl extends AbstractCallOrderConParamBuilder{

    @Override
    public Map<String, Object> buildParam(BigDecimal settleAmount, DynamicObject mainBill, DynamicObject mainEntry) {

        Map<String, Object> writeBackParam = new HashMap<>(32);

        // 获取付款单表体结算关联信息
        String coreBillType = mainEntry.getString("e_corebilltype");
        long eCoreBillId = mainEntry.getLong("e_corebillid");
        long eCoreBillEntryId = mainEntry.getLong("e_corebillentryid");
        long conBillId = mainEntry.getLong("conbillid");
        long conBillEntryId = mainEntry.getLong("conbillentryid");
        long orgId = mainEntry.getLong("settleorg.id");
        long supplierId = mainBill.getLong("payee");
        String bizType = mainEntry.getString("e_paymenttype.biztype");
        //源单类型
        String sourceBillType = mainBill.getString("sourcebilltype");
        String billStatus = mainBill.getString("billstatus");

        // 收付转结算的结算退回时，单据状态按F回写
        if(!scheme.isSettle() && scheme.isUnSettleByReturn() && "payrecsettle".equals(scheme.getSettleRelation())) {
            // The status is forced to F only for an unsettle by return under payrecsettle. In
            // every other case the header's own status is passed through.
            billStatus = "F";
        }

        // A payee that is absent from the map is treated as not internal.
        Boolean isExistInternal = assactInterMap.getOrDefault(supplierId, Boolean.FALSE);

        // The type check comes first. For example, an entry with an empty core type returns an
        // empty map even if conbillid is nonzero.
        if(!"pm_purorderbill".equals(coreBillType) && !"sctm_scpo".equals(coreBillType) && !"conm_purcontract".equals(coreBillType)) {
            return writeBackParam;
        }
        // Once the type matches, one nonzero ID is enough. The map stays empty only when both the
        // core ID and the contract ID are zero.
        if(0 == eCoreBillId && 0 == conBillId) {
            return writeBackParam;
        }

        // 组装回写采销参数

        // 应付-收付单回写采销
        writeBackParam.put("paybill_paytype_biztype", bizType);
        writeBackParam.put("paybill_billstatus", billStatus);
        writeBackParam.put("paybill_srcbillentity", sourceBillType);
        writeBackParam.put("paybill_mainbillentity", coreBillType);
        writeBackParam.put("paybill_mainbillid", eCoreBillId);
        writeBackParam.put("paybill_mainbillentryid", eCoreBillEntryId);
        writeBackParam.put("settleorgid", orgId);
        writeBackParam.put("supplierid", supplierId);
        writeBackParam.put("internal_company", isExistInternal);


        // 收付单回写采销(OM)
        writeBackParam.put("mainBillEntity", coreBillType);
        writeBackParam.put("mainBillID", eCoreBillId);
        writeBackParam.put("mainBillEntryID", eCoreBillEntryId);
        writeBackParam.put("contractID", conBillId);
        writeBackParam.put("contractEntryID", conBillEntryId);
        writeBackParam.put("bizType", bizType);
        writeBackParam.put("srcBillEntity", sourceBillType);
        writeBackParam.put("payBillStatus", billStatus);
        writeBackParam.put("payMainBillEntity", coreBillType);
        writeBackParam.put("payMainBillID", eCoreBillId);
        writeBackParam.put("internalAsst", isExistInternal);
        writeBackParam.put("settleOrgID", orgId);
        writeBackParam.put("asstactID", supplierId);
        writeBackParam.put("accessType", "AP");
        // Negated, so a settle amount of 100 is sent as -100.
        writeBackParam.put("amount", settleAmount.negate());
        //结算关系
        writeBackParam.put("settleRelation", scheme.getSettleRelation());
        // The header ID of the payment bill, sent alongside the entry-level IDs above.
        writeBackParam.put("ArApBillId", mainBill.getLong("id"));

        return writeBackParam;
    }
}
