/*
 * Reverses the vouchers of a request's bills and then clears that request's coordination rows.
 * doReverseByReqId finds voucher links in ai_daptracker for the bills, groups the source bill ids
 * by bill type and collects the voucher ids. doDelVouch then tries to unpost and unaudit the
 * vouchers and afterwards deletes them through each bill type. The coordination rows are removed
 * only when every deletion succeeds.
 */
package kd.fi.arapcommon.service.vchconsist;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.util.CommonUtils;

/**
 * <p>功能描述: 业务和财务的帮助类</p>
 */

public class BizFinIntHelper {
    private static final Log logger = LogFactory.getLog(BizFinIntHelper.class);

    /**
     * 删除凭证
     * @param reqId
     * @param reqBillIds
     */
    public void doReverseByReqId(String reqId, Set<Long> reqBillIds){
        // 根据单据号反冲
        DynamicObjectCollection dapDycs = getHasVouBillIds(reqBillIds);
        Map<String, Set<Long>> bizObjMap = new HashMap<>(16);
        Set<Long> vouIds = new HashSet<>(16);
        // A bill linked to several vouchers contributes each voucher id, while its bill id appears
        // once per bill type.
        for(DynamicObject dapDyc : dapDycs){
            Long billId = dapDyc.getLong("sourcebillid");
            vouIds.add(dapDyc.getLong("voucherid"));
            Set<Long> billIds = bizObjMap.computeIfAbsent(dapDyc.getString("billtype"), k -> new HashSet<>(16));
            billIds.add(billId);
        }
        boolean isDelVouchSucess = doDelVouch(bizObjMap, vouIds);
        // When a deletion fails, the coordination rows stay in place for the request.
        if(!isDelVouchSucess) {
            return;
        }
        new BizFinIntCoorTableManager().doDelInvCoorTable(reqId, reqBillIds);
    }

    /**
     * 执行凭证的删除逻辑
     * @param bizObjMap
     * @param vouIds
     */
    private boolean doDelVouch(Map<String, Set<Long>> bizObjMap, Set<Long> vouIds){
        if(bizObjMap.isEmpty()) {
            // Having no linked vouchers counts as success, so the caller still deletes the
            // coordination rows.
            return true;
        }
        // 尝试反过账，反审核
        try {
            // These options skip the permission, validation and special data permission checks for
            // the unpost and unaudit operations.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("ignoreValidation", "true");
            option.setVariableValue("skipCheckSpecialDataPermission", "true");
            //反过账
            String glVoucherEntity = "gl_voucher";
            OperationResult result = OperationServiceHelper.executeOperate("antipost", glVoucherEntity,
                    vouIds.toArray(new Object[0]), option);
            String atipostOpMsg = CommonUtils.getOpErrorMsg(result);
            logger.info("业财一体化尝试反过账凭证：" + atipostOpMsg);
            //反审核
            result = OperationServiceHelper.executeOperate("unaudit", glVoucherEntity,
                    vouIds.toArray(new Object[0]), option);
            String unauditOpMsg = CommonUtils.getOpErrorMsg(result);
            logger.info("业财一体化尝试反审核凭证：" + unauditOpMsg);
        }catch (Throwable e){
            logger.error(e);
        }

        // Unlike the options above, ignoreValidation is not set for the deletevoucher calls.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckSpecialDataPermission", "true");

        for(Map.Entry<String, Set<Long>> entry : bizObjMap.entrySet()){
            String entityKey = entry.getKey();
            Set<Long> billPks = entry.getValue();
            //要和删除凭证一致
            try {
                OperationResult voucherResult = OperationServiceHelper.executeOperate("deletevoucher",
                        entityKey, billPks.toArray(new Object[0]), option);
                String delOpErrorMsg = CommonUtils.getOpErrorMsg(voucherResult);
                // An empty error message means the deletion for this bill type succeeded.
                if(delOpErrorMsg.isEmpty()) {
                    continue;
                }
                logger.info("业财一体化删除凭证失败" + delOpErrorMsg);
                // The first failing bill type stops the loop, so later bill types are not
                // attempted.
                return false;
            }catch(Throwable e){
                logger.error("业财一体化删除凭证失败", e);
                return false;
            }
        }
        return true;
    }

    /**
     * 返回凭证数据的集合
     * @param costRecIds
     * @return 凭证数据的集合
     */
    private DynamicObjectCollection getHasVouBillIds(Set<Long> costRecIds){
        // Each returned row links one source bill to one voucher, together with its bill type.
        QFilter filter = new QFilter("sourcebillid", "in", costRecIds);
        return QueryServiceHelper.query("ai_daptracker", "voucherid, billtype, sourcebillid", new QFilter[]{filter});
    }
}
