/*
 * Settlement-record bill form rules, matching the list plugin. Submit, unsubmit, audit, unaudit
 * and delete are always refused, and other operations go through ArApOperateCheckHelper. After a
 * Yes on the opcheck message box, ignoreCheck in the page cache lets the re-invoked operation skip
 * the check once. The operation is then logged under the current bill number.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.service.log.LogUtil;

/**
 * description：结算记录基础-编辑
 */
public class SettleRecordEdit extends AbstractBillPlugIn {


    /**
     * The flag is removed on first use, so it exempts only the operation re-invoked by
     * confirmCallBack. The refusal check still runs afterwards.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String ignoreCheck = this.getPageCache().get("ignoreCheck");
        if (Objects.equals("true", ignoreCheck)) {
            // 已确认，本次忽略校验
            this.getPageCache().put("ignoreCheck", null);
        } else {
            ArApOperateCheckHelper.operateCheck(this.getView(), args, "SZJK-PRE-0057");
        }
        //不允许执行提交，撤销，审核，反审核，删除操作
        refuseOperate(args);
    }


    /**
     * Marks the bypass, re-runs the confirmed operation and logs it with this bill's billno as
     * both key and detail.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IFormView view = this.getView();
        String callBackID = messageBoxClosedEvent.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, messageBoxClosedEvent.getResult());

        if (Objects.equals(callBackID, "opcheck") && isOK) {
            String operateKey = messageBoxClosedEvent.getCustomVaule();
            this.getPageCache().put("ignoreCheck", "true");
            view.invokeOperation(operateKey);
            Object billNo = this.getModel().getValue("billno");
            LogUtil.addOpLog("ap_settlerecord", billNo, operateKey, "billnos："+ billNo+"execute non-standard operations："+ operateKey, true);
        }
    }

    /**
     * 不允许执行提交，撤销，审核，反审核，删除操作
     */
    private void refuseOperate(BeforeDoOperationEventArgs args) {
        // A key in the blocked list cancels the operation and shows a tip; all other keys pass
        // unchanged.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        List<String> operateKeys = new ArrayList(5);
        operateKeys.add("submit");
        operateKeys.add("unsubmit");
        operateKeys.add("audit");
        operateKeys.add("unaudit");
        operateKeys.add("delete");
        if(operateKeys.contains(operateKey)){
            this.getView().showTipNotification(ResManager.loadKDString("结算记录不允许执行该操作", "SettleRecordEdit_0", "fi-arapcommon", new Object[0]));
            args.setCancel(true);
        }
    }
}
