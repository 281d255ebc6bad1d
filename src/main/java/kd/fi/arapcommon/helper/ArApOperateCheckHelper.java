/*
 * Runs checks before an operation and, when a check asks for confirmation, cancels the operation
 * and shows an OK/Cancel dialog instead. operateCheck sends standard save, submit, audit, unaudit,
 * delete and invalid operations to the execution control numbered by the caller. reAccountConfirm
 * sends the entity name and bills to a fixed control and lists the bill numbers it reports. Both
 * return at once when the operation option ignorewarn is "true", so an operation run again with
 * that option set passes unchecked.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;

/**
 *   操作校验助手类
 */
public class ArApOperateCheckHelper {

    /**
     *   保存、提交、审核、反审核、删除、作废前校验
     */
    public static void operateCheck(IFormView view, BeforeDoOperationEventArgs args,String execCtrlNo) {

        // 只处理标准操作，其他是控件按钮请在插件中处理
        if (args.getSource() instanceof DefaultEntityOperate) {
            // Context handed to the execution control: operation type, entity number and operation
            // key.
            Map<String,String> map = new HashMap<>(8);
            DefaultEntityOperate operate = (DefaultEntityOperate) args.getSource();
            String opType = operate.getType();
            map.put("opType",opType);
            map.put("entityNumber",operate.getEntityId());
            map.put("operatekey",operate.getOperateKey());
            // A missing option defaults to "false", and only the exact string "true" skips the
            // check.
            String ignorewarn = operate.getOption().getVariableValue("ignorewarn", "false");
            // 提示忽略直接返回
            if("true".equals(ignorewarn)){
                return;
            }
            if("save".equals(opType) || "submit".equals(opType) || "audit".equals(opType) || "unaudit".equals(opType) || "delete".equals(opType) || "invalid".equals(opType) ) {
                // A null result means no verdict, and the operation continues. Otherwise isSuccess
                // must be present, because it is unboxed at the next test.
                Map<String, Object> msgMap = ExecCtrlHelper.execCustomizeCtrlService(execCtrlNo,null,map);
                if (msgMap != null) {
                    Boolean isSuccess = (Boolean) msgMap.get("isSuccess");
                    if (!isSuccess) {
                        Object errMsg = msgMap.get("errMsg");
                        // Shows errMsg as the dialog text under callback id "opcheck", passes the
                        // operation key along, and cancels this run of the operation.
                        view.showConfirm(errMsg.toString(), null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                new ConfirmCallBackListener("opcheck"), null, operate.getOperateKey());
                        args.setCancel(true);
                    }
                }
            }
        }
    }


    /**
     *  重新入账确认
     */
    public static void reAccountConfirm(IFormView view, BeforeDoOperationEventArgs args,String entityName, DynamicObject[] finBills) {

        AbstractOperate op = (AbstractOperate) args.getSource();
        // reAccountConfirm set to "true" skips the check just as ignorewarn does.
        String reAccountConfirm = op.getOption().getVariableValue("reAccountConfirm","false");
        // 消息提示忽略操作，则直接返回
        String ignorewarn = op.getOption().getVariableValue("ignorewarn", "false");
        if("true".equals(reAccountConfirm) || "true".equals(ignorewarn)){
            return;
        }
        Map<String,Set<String>> reAccountConfirmMap = ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0123",null,entityName,finBills);
        // The control must return exactly two entries, the two number sets read below. A null
        // result or any other size leaves the operation running.
        if (reAccountConfirmMap == null || reAccountConfirmMap.size() != 2 ){
            return;
        }

        // 需要单据，超过3，拼接上......
        Set<String> needConfirmFinBillNos = reAccountConfirmMap.get("needConfirmFinBillNos");
        Set<String> needConfirmPayOrRecBillNos = reAccountConfirmMap.get("needConfirmPayOrRecBillNos");

        String finBillNosStr;
        // At most three numbers are listed per set, joined with " ,". For example, five numbers A
        // to E give "A ,B ,C......", with the three taken in the set's iteration order.
        if(needConfirmFinBillNos.size() <= 3){
            finBillNosStr = String.join(" ,", needConfirmFinBillNos);
        }else{
            // The set is copied into a list because a Set cannot be cut by index.
            List<String> tempNos = new ArrayList<>(needConfirmFinBillNos).subList(0, 3);
            finBillNosStr = String.join(" ,", tempNos) + "......";
        }
        String payOrRecBillNosStr;
        if(needConfirmPayOrRecBillNos.size() <= 3){
            payOrRecBillNosStr = String.join(" ,", needConfirmPayOrRecBillNos);
        }else{
            List<String> tempNos = new ArrayList<>(needConfirmPayOrRecBillNos).subList(0, 3);
            payOrRecBillNosStr = String.join(" ,", tempNos) + "......";
        }

        // The entity's localized display name opens the message, naming the bill type.
        String entityDisplayName = MetadataServiceHelper.getDataEntityType(entityName).getDisplayName().getLocaleValue();
        // 系统识别到%1$s%2$s可能与其同源的被冲销单据属于同笔业务，该业务存在未完全结算的付款单或收款单%3$s请关注。
        String confirmMessage = String.format(ResManager.loadKDString("系统识别到%1$s%2$s可能与其同源的被冲销单据属于同笔业务，该业务存在未完全结算的付款单或收款单%3$s请关注。",
                        "ArApOperateCheckHelper_1", "fi-arapcommon"),
                    entityDisplayName,finBillNosStr,payOrRecBillNosStr);
        String Title = ResManager.loadKDString("重新入账确认","ArApOperateCheckHelper_0", "fi-arapcommon");
        // Here the title goes first and the message second, and the callback id is
        // "reAccountConfirm".
        view.showConfirm(Title, confirmMessage, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener("reAccountConfirm"),null,op.getOperateKey());
        args.setCancel(true);
    }
    
}
