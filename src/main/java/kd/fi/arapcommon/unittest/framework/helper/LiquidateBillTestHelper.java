/*
 * Pushes receivable or payable source bills into liquidation bills, gives each a time-based
 * number, submits them and, for status "C", audits them, then reloads them by id.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;

public class LiquidateBillTestHelper {

    /**
     * 全量下推清算单并提交，状态为C时再审核
     * @param arApBillIds 源单id集合
     * @param isAr 传递true 即生成应收清算单
     * @param auditStatus 单据状态，C时审核
     */
    public static DynamicObject[] fullPushLiquidateBill(String sourceEntity, List<Long> arApBillIds, String auditStatus, boolean isAr) {
        // isAr picks ar_liquidation, otherwise ap_liquidation; the same entity is used for push,
        // operations and reload.
        String entityName = isAr? "ar_liquidation" : "ap_liquidation";
        List<DynamicObject> liquidateBills = BOTPHelper.push(sourceEntity, entityName, arApBillIds);
        for (DynamicObject liquidateBill : liquidateBills) {
            // The number is "liqui_" plus the current milliseconds, so bills numbered within the
            // same millisecond share a number.
            liquidateBill.set("billno", "liqui_" + System.currentTimeMillis());
        }
        OperateOption option = OperateOption.create();
        // Ids are taken from the pushed objects before submit and reused for the audit and the
        // final load, while submit works on the objects themselves.
        Long[] liquidateBillIds = liquidateBills.stream().map(bill -> bill.getLong("id")).toArray(Long[]::new);
        OperationResult submit = OperationServiceHelper.executeOperate("submit", entityName, liquidateBills.toArray(new DynamicObject[0]), option);
        OperationHelper.assertResult(submit);
        if("C".equals(auditStatus)) {
            OperationResult operationResult = OperationServiceHelper.executeOperate("audit", entityName, liquidateBillIds, option);
            OperationHelper.assertResult(operationResult);
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        return BusinessDataServiceHelper.load(liquidateBillIds, entityType);
    }
}
