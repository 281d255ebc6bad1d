/*
 * Settlement-record list rules: submit, unsubmit, audit, unaudit and delete are always refused.
 * Other operations first go through ArApOperateCheckHelper. A Yes answer to a message box with
 * callback id opcheck puts ignoreCheck into the page cache and re-invokes the operation. The next
 * beforeDoOperation then consumes the flag and skips the check once, and the confirmed operation
 * is written to the operation log. After each data bind, a ctrl+shift+e shortcut is registered
 * with the client.
 */
package kd.fi.arapcommon.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.arapcommon.helper.ArApOperateCheckHelper;
import kd.fi.arapcommon.service.log.LogUtil;

/**
 *description:结算记录基础-列表
 */
public class SettleRecordBaseList extends AbstractListPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setShortCuts();
	}

	/**
	 * The flag is cleared when used, so only the one re-invoked operation skips the check.
	 * refuseOperate runs either way, so blocked operations stay blocked.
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
	 * Logs with the first selected bill number as the key and all selected numbers as JSON. The
	 * key is null when no row is selected.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackID = e.getCallBackId();
		boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());

		if (Objects.equals(callBackID, "opcheck") && isOK) {
			String operateKey = e.getCustomVaule();
			this.getPageCache().put("ignoreCheck", "true");
			this.getView().invokeOperation(operateKey);
			ListSelectedRowCollection selectedRows = getSelectedRows();
			Object[] billNos = selectedRows.stream().map(selectedRow -> selectedRow.getBillNo()).toArray();
			LogUtil.addOpLog("ap_settlerecord", billNos.length>0?billNos[0]:null, operateKey, "billnos："+ JSONObject.toJSONString(billNos)+"execute non-standard operations："+ operateKey, true);
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		// The matching key string opens the settlement settings list in a new main tab; other keys
		// are ignored.
		if(e.getEventName().equalsIgnoreCase("shortCuts")) {
			String key = e.getEventArgs();
			switch(key){			
				// 结算参数设置
				case "[17,16,69]": {
					ListShowParameter listShowParameter = new ListShowParameter();
					listShowParameter.setBillFormId("ap_settle_ext_setting");
					listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);//在新标签页打开
					getView().showForm(listShowParameter);
					break;
				}
			}
		}
	}

	/**
	 * Sends the client a setShortCuts action that registers ctrl+shift+e on keyUp. The client
	 * answers through customEvent with the event name shortCuts.
	 */
	private void setShortCuts() {
		JSONArray arrayItem = new JSONArray();
		JSONObject item = new JSONObject();

		item.put("type", "keyUp");
		item.put("shortCuts", "ctrl+shift+e");
		arrayItem.add(item);

		IFormView formView = this.getView();
		IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
		JSONArray action = new JSONArray();
		action.add(arrayItem);
		clientViewProxy.addAction("setShortCuts", action);
	}

	/**
	 * 不允许执行提交，撤销，审核，反审核，删除操作
	 */
	private void refuseOperate(BeforeDoOperationEventArgs args) {
		// Cancels the operation and shows a tip when its key is one of the five blocked keys.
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
