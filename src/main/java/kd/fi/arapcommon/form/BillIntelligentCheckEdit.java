/*
 * Shows a bill's intelligent check results in a custom control and opens detail forms for check
 * items. The check panel is made visible only for a bill that has an id. The "billcheck" control
 * raises custom events: "loadData" runs every check item configured for the entity and sends the
 * results back, and "showForm" opens the form given by a plugin-mode item's service. Items come
 * from BillCheckHelper as a map keyed by item pk.
 */
package kd.fi.arapcommon.form;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.fi.arapcommon.service.check.BillCheckFactory;
import kd.fi.arapcommon.service.check.BillCheckHelper;
import kd.fi.arapcommon.service.check.IBillCheck;
import kd.fi.arapcommon.service.check.impl.CustomDefaultCheck;
import kd.fi.arapcommon.service.check.info.CheckInfo;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 帐单智能校验编辑插件
 */
public class BillIntelligentCheckEdit extends AbstractBillPlugIn {
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object pk = getModel().getValue("id");
		// A bill without an id leaves the panel as the form defines it, so unsaved bills show no
		// checks.
		if (EmptyUtils.isNotEmpty(pk)) {
			getView().setVisible(Boolean.TRUE, "billcheckflex");
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		
		if ("billcheck".equalsIgnoreCase(e.getKey())) {
			String entityKey = this.getModel().getDataEntityType().getName();
			Map<Object, DynamicObject> items = BillCheckHelper.getBillChecks(entityKey);
			// With no check items configured for this entity, both actions are ignored.
			if (EmptyUtils.isEmpty(items)) {
				return;
			}
			
			String action = e.getEventName();
			if ("loadData".equalsIgnoreCase(action)) {
				Object pk = this.getModel().getValue("id");
				if (EmptyUtils.isNotEmpty(pk)) {
					List<CheckInfo> result = getBillCheckList(entityKey, items);
					CustomControl control = (CustomControl)this.getView().getControl("billcheck");
					control.setData(result);
				}
			} else if ("showForm".equalsIgnoreCase(action)) {
				String args = e.getEventArgs();
				// The args are a JSON string holding the item pk, read as a string and then
				// parsed; for example "\"123\"" becomes 123L, which is the map key used below.
				Long itemPk = Long.parseLong(JSON.parseObject(args, String.class));
				DynamicObject item = items.get(itemPk);
				String mode = item.getString("checkmode");
				// Only plugin-mode items open a form; other modes are ignored here.
				if ("plugin".equals(mode)) {
					IBillCheck iBillCheck = BillCheckFactory.getService(item.getString("plugin"), entityKey, this.getModel());
					this.getView().showForm(iBillCheck.forward(itemPk));
				}
			}
		}
	}
	
	/**
	 * Plugin-mode items get their service from the factory by plugin name, and all other modes use
	 * CustomDefaultCheck. A null service or a null check result is skipped, so the returned list
	 * can be shorter than the item map.
	 */
	private List<CheckInfo> getBillCheckList(String entityKey, Map<Object, DynamicObject> items) {
		List<CheckInfo> result = new ArrayList<>(2);
		for (Map.Entry<Object,DynamicObject> entry : items.entrySet()) {
			DynamicObject checkItem = entry.getValue();
			String mode = checkItem.getString("checkmode");
			IBillCheck iBillCheck = null;
			if ("plugin".equals(mode)) {
				iBillCheck = BillCheckFactory.getService(checkItem.getString("plugin"), entityKey, this.getModel());
			} else {
				iBillCheck = new CustomDefaultCheck(entityKey, this.getModel());
			}
			
			if (iBillCheck != null) {
				CheckInfo info = iBillCheck.check(checkItem);
				if (info != null) {
					result.add(info);
				}
			}
		}
		
		return result;
	}
	
}
