/*
 * Edits a check definition that runs either a plugin or a condition expression, chosen by
 * checkmode. checkModeChanged toggles which field is visible after load and on each checkmode
 * change, filling plugin with a default check class in condition mode. Clicking the expression
 * field, possible only outside view status, opens a modal condition designer over the fields of
 * the bizobj entity, and closedCallBack stores its JSON and a readable description.
 */
package kd.fi.arapcommon.form;

import java.util.EventObject;
import java.util.HashSet;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class BillCheckEdit extends AbstractBasePlugIn {

	private static final String F_checkCondition_expr = "checkconditionexpr";
	private static final String F_checkCondition_json = "checkconditionjson";

	/**
	 * Entity type of the selected bizobj, cached across clicks by getMainType.
	 */
	private MainEntityType mainType;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// In view status no click listener is added, so the expression field cannot open the
		// designer.
		if (!OperationStatus.VIEW.equals(status)) {
			this.addClickListeners(F_checkCondition_expr);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		if ("checkmode".equals(name)) {
			checkModeChanged(newValue.toString(), Boolean.TRUE);
		}
	}

	/**
	 * In plugin mode the expression and its JSON are cleared, and plugin only when changed is
	 * true, so a saved plugin survives load; any other mode hides plugin, sets it to a fixed class
	 * and keeps the expression.
	 */
	private void checkModeChanged(String checkMode, Boolean changed) {
		// 执行插件
		if ("plugin".equals(checkMode)) {
			this.getView().setVisible(Boolean.TRUE, "plugin");
			this.getView().setVisible(Boolean.FALSE, F_checkCondition_expr);
			if (changed) {
				getModel().setValue("plugin", null);
			}

			getModel().setValue(F_checkCondition_expr, null);
			getModel().setValue(F_checkCondition_json, null);
		} else {
			this.getView().setVisible(Boolean.FALSE, "plugin");
			this.getView().setVisible(Boolean.TRUE, F_checkCondition_expr);
			getModel().setValue("plugin", "kd.fi.arapcommon.service.check.impl.CustomDefaultCheck");
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		String checkmode = (String) getModel().getValue("checkmode");
		// FALSE applies visibility for the loaded mode without wiping the plugin the record holds.
		checkModeChanged(checkmode, Boolean.FALSE);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// Keys are lowercased before matching, and this key also becomes the close callback's
		// action id.
		String key = c.getKey().toLowerCase();
		switch (key) {
		case F_checkCondition_expr:
			DynamicObject bizobj = (DynamicObject) getModel().getValue("bizobj");
			// The designer needs the bizobj entity type, so nothing opens until one is chosen.
			if (bizobj == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择业务对象。", "BillCheckEdit_0", "fi-arapcommon", new Object[0]));
				return;
			}

			showCondition(key);
			break;
		default:
			break;
		}
	}

	/**
	 * 显示条件表达式
	 * 
	 * @param sourceFldKey
	 */
	private void showCondition(String sourceFldKey) {
		LargeTextEdit largeTextEdit = (LargeTextEdit) this.getView().getControl(F_checkCondition_json);
		// The saved JSON is read from the tag field bound to the checkconditionjson control, so
		// the designer reopens with it.
		String conditionJson = (String) getModel().getValue(largeTextEdit.getTagFieldKey());

		MainEntityType mainType = getMainType();
		// 造数据
		HashSet<String> selectedEntity = new HashSet<>();
		selectedEntity.add(mainType.getName());
		BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
		parameter.getSelectedEntity().addAll(selectedEntity);

		TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(mainType, null);
		String fldNodes = SerializationUtils.toJsonString(billTreeNode);

		showConditionForm(conditionJson, mainType.getName(), true, fldNodes, sourceFldKey);
	}

	private MainEntityType getMainType() {
		// The entity type is cached and reloaded when bizobj points to a different entity.
		DynamicObject entityObject = (DynamicObject) getModel().getValue("bizobj");
		// With bizobj empty, the previously cached type, or null, is returned.
		if (entityObject != null) {
			String entityKey = entityObject.getString("number");
			if (mainType == null || !entityKey.equals(mainType.getName())) {
				mainType = EntityMetadataCache.getDataEntityType(entityKey);
			}
		}
		return mainType;
	}

	private void showConditionForm(String conditionJson, String entityNumber, boolean onlyHeadFields, String fieldNodes,
			String sourceCtrlKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_condition");
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber", entityNumber);
		showParameter.getCustomParams().put("onlyheadfield", String.valueOf(onlyHeadFields));
		showParameter.getCustomParams().put("treenodes", fieldNodes);
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if (F_checkCondition_expr.equals(actionId)) {
			String returnData = (String) e.getReturnData();
			// A blank result leaves both stored values unchanged.
			if (StringUtils.isNotBlank(returnData)) {
				CRCondition condition = SerializationUtils.fromJsonString(returnData, CRCondition.class);
				getModel().setValue(F_checkCondition_json + "_tag", returnData);
				// The full JSON goes to the tag field while the description is cut to 255
				// characters, e.g. a 300-character description keeps its first 255.
				if (condition.getExprDesc().length() > 255) {
					getModel().setValue(F_checkCondition_expr, condition.getExprDesc().substring(0, 255));
				} else {
					getModel().setValue(F_checkCondition_expr, condition.getExprDesc());
				}
			}
		}
	}
}
