/*
 * Blocks deletion of bills that still have unfinished distributed transactions of the kinds passed
 * to the constructor. validate first asks TxCheckUtil for the unfinished transactions of all bill
 * ids in the batch and inverts the result into a map from bill id to transaction numbers. It then
 * adds one error for each bill whose list contains a key of the configured enums.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.arapcommon.enums.ECTxBizEnum;

/**
 * @description 检查未完成的EC事务
 *
 */
public class UnFinishECValidator extends AbstractValidator {

    private final List<ECTxBizEnum> ecTxEnums;

    public UnFinishECValidator(List<ECTxBizEnum> ecTxEnums) {
        this.ecTxEnums = ecTxEnums;
    }

    @Override
    public void validate() {

        // 获取存在未完成EC事务的单据信息
        Map<String, List<String>> unFinishedTxInfoMap = getECUnFinishInvoiceIds();

        if (ObjectUtils.isEmpty(unFinishedTxInfoMap)) {
            return;
        }

        for (ExtendedDataEntity dataEntity : this.dataEntities) {

            DynamicObject invoice = dataEntity.getDataEntity();

            // Bills are matched by their id read as a string, the same form used to build the
            // query list.
            List<String> unFinishedTxs = unFinishedTxInfoMap.get(invoice.getString("id"));
            if (ObjectUtils.isEmpty(unFinishedTxs)) {
                continue;
            }
            // 在当前需要校验的事务list里
            Set<String> needValidateTxs = ecTxEnums.stream().map(ECTxBizEnum::getKey).collect(Collectors.toSet());
            for (String unFinishedTx : unFinishedTxs) {
                if (needValidateTxs.contains(unFinishedTx)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("存在未完成的分布式事务，不能删除，请通过“联查>联查事务日志”功能查看对应的信息或在“分布式管理>分布式事务>事务查询”菜单查看相关信息。", "InvoiceDeleteValidator_0",
                            "fi-ap-opplugin", new Object[0]));
                    // One message per bill is enough, so the scan stops at the first match.
                    break;
                }
            }

        }

    }

    private Map<String, List<String>> getECUnFinishInvoiceIds() {

        List<String> idList = new ArrayList<>(64);
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            idList.add(bill.getString("id"));
        }

        // 存在未完成事务的单据，key-单据id，value-事务号
        Map<String, List<String>> unFinishedTxInfoMap = new HashMap<>(64);

        // 获取未完成事务信息，key-事务号，value-单据id
        Map<String, List<String>> unfinishedTxBusinessInfo = TxCheckUtil.loadUnfinishedTxBusinessInfo(idList);
        // When there are no unfinished transactions, an empty map is returned, which makes
        // validate return early.
        if (ObjectUtils.isEmpty(unfinishedTxBusinessInfo)) {
            return unFinishedTxInfoMap;
        }

        for (Map.Entry<String, List<String>> mapEntry : unfinishedTxBusinessInfo.entrySet()) {
            String txBizNo = mapEntry.getKey();
            List<String> billIds = mapEntry.getValue();
            for (String billId : billIds) {
                // Inverts transaction-to-bills into bill-to-transactions; e.g. {T1:[B1,B2],
                // T2:[B1]} becomes {B1:[T1,T2], B2:[T1]}.
                List<String> txBizNos = unFinishedTxInfoMap.getOrDefault(billId, new ArrayList<>(8));
                txBizNos.add(txBizNo);
                unFinishedTxInfoMap.put(billId, txBizNos);
            }
        }

        return unFinishedTxInfoMap;
    }

}
