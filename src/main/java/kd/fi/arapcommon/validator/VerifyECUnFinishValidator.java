/*
 * When the verify distributed-transaction switch is on, collects the ids of all selected bills,
 * picks a business type from the entity key prefix, asks TxCheckUtil which of those ids still have
 * unfinished transactions, and adds an error to each matching bill. Verify record entities get an
 * un-verify message and other entities an un-audit message. Entity keys that start with neither
 * "ar_" nor "ap_" are not checked.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;

public class VerifyECUnFinishValidator extends AbstractValidator {

    @Override
    public void validate() {
        //核销分布式事务优化控制参数
        if (ECServiceHelper.isVerifyImOpened()) {
            ExtendedDataEntity[] datas = this.getDataEntities();
            List<String> idList = new ArrayList<>(datas.length);
            for (ExtendedDataEntity data : datas) {
                DynamicObject bill = data.getDataEntity();
                idList.add(bill.getString("id"));
            }
            String businessType = "";
            // For example an entity key "ar_verifyrecord" maps to "ar_verify", and "ap_finapbill"
            // would map to "ap_verify".
            if (entityKey.startsWith("ar_")) {
                businessType = "ar_verify";
            } else if (entityKey.startsWith("ap_")) {
                businessType = "ap_verify";
            } else {
                //仅限应收应付
                return;
            }
            // All ids go to one lookup, and the result is matched back to the bills by their
            // string id.
            List<String> unFinishedIds = TxCheckUtil.loadUnfinishedTx(businessType, idList);
            if (!ObjectUtils.isEmpty(unFinishedIds)) {
                for (ExtendedDataEntity data : datas) {
                    DynamicObject bill = data.getDataEntity();
                    String id = bill.getString("id");

                    if (unFinishedIds.contains(id)) {
                        // Only the two verify record entities get the un-verify wording, and every
                        // other ar_ or ap_ entity gets the un-audit wording.
                        if ("ap_verifyrecord".equals(entityKey) || "ar_verifyrecord".equals(entityKey)) {
                            this.addErrorMessage(data, ResManager.loadKDString("存在未完成的核销分布式事务，不能反核销，请通过“联查>联查事务日志”功能查看对应的信息或在“配置工具>分布式事务>事务查询”菜单查看相关信息。", "VerifyECUnFinishValidator_0", "fi-arapcommon", new Object[0]));
                        } else {
                            this.addErrorMessage(data, ResManager.loadKDString("存在未完成的核销分布式事务，不能反审核，请通过‘联查>联查事务日志’功能查看对应的信息或在‘配置工具>分布式事务>事务查询’菜单查看相关信息。", "VerifyECUnFinishValidator_1", "fi-arapcommon", new Object[0]));
                        }
                    }
                }
            }
        }
    }

}
