/*
 * Validates close-account records against a close date set through setCloseDate, which must be
 * called before validate. A record is rejected at once if its org has not finished initialization,
 * or if the close date is earlier than the record's current date. Otherwise CloseAccountHelper
 * returns results for outstanding documents; these are bound to the record's entries and turned
 * into error messages. Every record that got past the first two checks is saved in one call at the
 * end, whether or not the helper reported failures.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.CloseAccountHelper;

public class CloseAccountValidatorBase extends AbstractValidator {
    /**
     * Shared by every record in one run; validate dereferences it, so it has to be set first.
     */
    protected Date closeDate;

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        if (datas.length <= 0) {
            return;
        }

        //准备需要保存的数据
        List<DynamicObject> dataSaves = new ArrayList<>();

        for (int i = 0; i < datas.length; i++) {
            DynamicObject closeAccountsInfo = datas[i].getDataEntity();
            //错误提示用的组织
            DynamicObject org = closeAccountsInfo.getDynamicObject("org");
            boolean isFinishInit = closeAccountsInfo.getBoolean("isfinishinit");
            if (!isFinishInit) {
                //[组织：名称]未结束初始化
                String message = String.format(ResManager.loadKDString("组织“%s”未结束初始化，无法进行关账操作。", "CloseAccountValidatorBase_0", "fi-arapcommon", new Object[0]), org.getString("name"));
                this.addErrorMessage(datas[i], message);
                continue;
            }
            // 校验关账日期不小于当前日期
            Date currentDate = closeAccountsInfo.getDate("currentdate");
            // An equal close date passes; only a close date strictly before the record's current
            // date is rejected.
            if (closeDate.before(currentDate)) {
                // 提示组织不允许关结当前日期之前的期间
                String message = String.format(ResManager.loadKDString("组织“%s”关账日期不能小于该组织当前日期。",
                    "CloseAccountValidatorBase_1", "fi-arapcommon", new Object[0]), org.getString("name"));
                this.addErrorMessage(datas[i], message);
                continue;
            }
            // 对没肯定错的提供校验结果
            List<Map<String, Object>> allValidateInfos = CloseAccountHelper.getAllValidateInfos("ar_closeaccount".equals(entityKey),
                    (Long) org.getPkValue(), closeDate, currentDate);
            if (!allValidateInfos.isEmpty()) {
                // 处理校验结果，包装失败信息
                CloseAccountHelper.bindFailedInfoToEntityEntry(closeAccountsInfo, allValidateInfos);
                boolean isNotExistSimBill = false;
                // Each sim_original_bill result adds its own message; any other entity key only
                // sets the flag, so the general message below is added once however many such
                // results exist.
                for (Map<String, Object> info : allValidateInfos) {
                    String entityNum = (String) info.get("entityKey");
                    if ("sim_original_bill".equals(entityNum)) {
                        //关账日期之前，组织“X”存在已开票未确认应收的开票申请单(请关注应收是否入账)。
                        String message = String.format(ResManager.loadKDString("关账日期之前，组织“%s”存在已开票未确认应收的开票申请单，请关注应收是否入账。",
                                "CloseAccountValidatorBase_3", "fi-arapcommon", new Object[0]), closeAccountsInfo.getDynamicObject("org").getLocaleString("name"));
                        this.addErrorMessage(datas[i], message);
                    } else {
                        isNotExistSimBill = true;
                    }
                }
                if (isNotExistSimBill) {
                    //关账日期之前，组织“X”存在未审批的单据或已审批但现销未结算的单据，无法关账。
                    String message = String.format(ResManager.loadKDString("关账日期之前，组织“%s”存在未审批的单据或已审批但现销未结算的单据，无法关账。",
                            "CloseAccountValidatorBase_2", "fi-arapcommon", new Object[0]), closeAccountsInfo.getDynamicObject("org").getLocaleString("name"));
                    addErrorMessage(datas[i], message);
                }
            }
            // Reached even when messages were added above, so the failure details bound to the
            // entries are persisted; records skipped by continue are not saved.
            dataSaves.add(closeAccountsInfo);
        }

        // 保存校验结果
        SaveServiceHelper.save(datas[0].getDataEntity().getDataEntityType(), dataSaves.toArray());
    }


}
