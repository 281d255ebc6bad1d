/*
 * Form plugin for a bill-generation tool. Opening is refused unless the developer info from
 * AppUtils matches a fixed value. Changing the quantity or price mode toggles between a single
 * field and a min/max pair. The settings toolbar item opens the basic data setting form as a modal
 * dialog with a close callback keyed "setting".
 */
package kd.fi.arapcommon.toolkit;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.arapcommon.util.ViewUtils;

/**
 * @description ArAp单据生成工具
 */
public class BuildBillToolEdit extends AbstractFormPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		String isv = AppUtils.getDeveloperInfo();
		// The comparison is case-sensitive, and a null developer value also leads to the
		// exception.
		if(!"kingdee".equals(isv)) {//非原厂开发商，禁止使用
			throw new KDBizException(ResManager.loadKDString("非原厂开发商，禁止使用。", "BuildBillToolEdit_0", "fi-arapcommon", new Object[] {}));
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		// This is a reference comparison: it returns only when both values are the same object or
		// both null, so equal strings held in distinct objects still reach the switch.
		if(newValue == oldValue) {
			return;
		}
		switch (key) {
		case "quantitytype":
			typeChanged("quantity",(String)newValue);
			break;
		case "pricetype":
			typeChanged("price",(String)newValue);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Type "1" shows the field named by property and hides property_min and property_max; "2" does
	 * the reverse; any other value, including null, leaves visibility unchanged. Example:
	 * typeChanged("price","2") shows price_min and price_max and hides price.
	 */
	private void typeChanged(String property,String type) {
		if("1".equals(type)) {//固定
			ViewUtils.setVisible(this,true,property);
			ViewUtils.setVisible(this,false,property+"_min",property+"_max");
		}else if("2".equals(type)) {//范围
			ViewUtils.setVisible(this,true,property+"_min",property+"_max");
			ViewUtils.setVisible(this,false,property);
		}
	}
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// itemClick below only receives clicks from the toolbar keyed toolbarap after it is
		// registered here.
		this.addItemClickListeners("toolbarap");
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if("bar_setting".equals(key)) {//点击基础资料设置
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("ap_buildbill_setting");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			// Passing this plugin with the key "setting" routes the dialog's close event back to
			// this form under that key.
			parameter.setCloseCallBack(new CloseCallBack(this,"setting"));
			this.getView().showForm(parameter);
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		
		AbstractOperate op = (AbstractOperate)args.getSource();
        // Lowercasing with a fixed locale keeps the key comparison independent of the default
        // locale.
        String operateKey = op.getOperateKey().toLowerCase(Locale.ENGLISH);
        if("build".equals(operateKey)) {
        	
        }
	}

}
