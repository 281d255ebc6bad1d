/*
 * Serves as the edit plugin for a settlement scheme bill; subclasses give the org ids allowed in
 * the org F7 and the form id of the rule dialog. New and loaded bills fill a user card that shows
 * the creator before the first save and the modifier after it. New bills also prefill the org
 * entry's first row and run a license check that disables the main panels when it fails;
 * preOpenForm runs the same check and cancels opening instead. Rules in the "ruleentry" card entry
 * are added or edited in a modal dialog: openRulePage tags the dialog with "newrule" or
 * "modifyrule", closedCallBack uses that tag to write the returned map into a row, and
 * showValueByCombo then refreshes the display texts.
 */
package kd.fi.arapcommon.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public  abstract class AbstractSettleSchemeEdit extends AbstractBillPlugIn {
    
    
    private final static Log logger = LogFactory.getLog( AbstractSettleSchemeEdit.class );
    /**
     *<p>
     * 返回权限相关的当前用户的组织ID列表
     *</p>
     */
    protected abstract List<Long> getOrgIdList();
    
    
    public void registerListener(EventObject e) {
        super.registerListener(e);
        
        // Without these registrations click() would never receive the keys for these controls.
        this.addClickListeners("addcard","addimg","modifycard","addlabel","deleterule"); //按钮
        
        BasedataEdit orgCtrl = this.<BasedataEdit>getControl("org");
        
        // 组织F7只显示当前用户有权限的组织
        orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent->{
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Runs each time the F7 opens, so the allowed org ids are fetched again from the
            // subclass every time.
            QFilter qFilter = new QFilter("id","in",this.getOrgIdList());
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }
    
        
    /**
    *<p>
    * 初始化用户信息
    *</p>
    */
    protected void initUserInfo() {
        // An id of 0 marks a bill not yet saved; the cast requires the id value to be a Long.
        long id = (long)this.getModel().getValue("id");
        
        DynamicObject user = null;
        if(id != 0) {
            //如果是更新的单据，显示的就是修改人
            user = (DynamicObject)this.getModel().getValue("modifier");
            this.getView().setVisible(Boolean.FALSE, "creatoravatar");
            this.getView().setVisible(Boolean.TRUE, "modifieravatar");
        }else {
            //如果是首次创建的单据，显示的创建人
            user = (DynamicObject)this.getModel().getValue("creator");
            this.getView().setVisible(Boolean.TRUE, "creatoravatar");
            this.getView().setVisible(Boolean.FALSE, "modifieravatar");
        }
        
        if(user != null) {
            Label label = this.<Label>getControl("personname");
            label.setText(user.getString("name"));
            
            // 用户的所属部门 entryentity，显示第一个部门
            DynamicObjectCollection entrys = user.getDynamicObjectCollection("entryentity");

            // Only the first department row is shown; a user with no department rows leaves
            // persondpt unchanged.
            if(entrys != null && entrys.size() > 0) {
                label = this.<Label>getControl("persondpt");
                label.setText(entrys.get(0).getString("dpt.name"));
            }
            
            label = this.<Label>getControl("personphone");
            label.setText(user.getString("phone"));
        }
        
    }
    
    /**
     * 当前组织是核算组织时，默认填入组织分录首行
     */
    private void initOrgEntry() {
        long orgId = RequestContext.get().getOrgId();
        // Only the fisaccounting field of bos_org is loaded; when it is true the current org goes
        // into row 0 of the org entry, otherwise the row is left empty.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org","fisaccounting");
        if(!ObjectUtils.isEmpty(org) && org.getBoolean("fisaccounting")) {
            getModel().setValue("org", orgId,0);
        }
    }
    
    
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        
        this.initUserInfo();
        
        this.initOrgEntry();
        
        LicenseCheckResult result;
        
        String productVersion = LicenseServiceHelper.getProductVersion();
        logger.info("当前许可证号:\t"+productVersion);
        
        // Product versions "3.0" and "2.0" check whether the user is in group groupId_v2; any
        // other version checks per form, where any form id other than ap_settlescheme is checked
        // against ar_settlescheme. A failed check keeps the form open but disables conentpanel and
        // titleapanel and shows the message.
        if("3.0".equals(productVersion) || "2.0".equals(productVersion) ) {
        	//在3.0、2.0产品许可证下，按用户所在的权益组控制
        	LicenseCheckResult resultv2 = LicenseServiceHelper.checkUserInGroup(RequestContext.get().getCurrUserId(), groupId_v2);
        	logger.info("resultv2返回结果:\t"+resultv2.getHasLicense());
        	if(!resultv2.getHasLicense()) {
    			this.getView().setEnable(false, "conentpanel","titleapanel");
                this.getView().showMessage(resultv2.getMsg());
    		}
        	
        }else {
        	String entityName = this.getView().getFormShowParameter().getFormId();
        	if("ap_settlescheme".equals(entityName)) {
        		result = LicenseServiceHelper
        				.checkByAppAndBizObj("+HKZHSKFXOX", "ap_settlescheme",
                                RequestContext.get().getCurrUserId());
        		
        	}else {
        		result = LicenseServiceHelper
                        .checkByAppAndBizObj("/BBRH+122=39", "ar_settlescheme",
                                RequestContext.get().getCurrUserId());
        	}
        	
            logger.info("result返回结果: \t"+result.getHasLicense());
            if(!result.getHasLicense()) {
                this.getView().setEnable(false, "conentpanel","titleapanel");
                this.getView().showMessage(result.getMsg());
            }
        }
        
        
        
        
        
        
    }
    
    /**
     * Group id used by the version "3.0"/"2.0" branch in both afterCreateNewData and preOpenForm.
     */
    private static final Long groupId_v2 = 4L;

    /**
	 * 打开表单前，按不同的产品版本校验许可
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {

		super.preOpenForm(e);

		LicenseCheckResult result;
		String productVersion = LicenseServiceHelper.getProductVersion();
		logger.info("当前许可证号:\t" + productVersion);
		// Same version branching as afterCreateNewData, but a failed check cancels opening instead
		// of disabling panels.
		if ("3.0".equals(productVersion) || "2.0".equals(productVersion) ) {
        	//在3.0、2.0产品许可证下，按用户所在的权益组控制
        	LicenseCheckResult resultv2 = LicenseServiceHelper.checkUserInGroup(RequestContext.get().getCurrUserId(), groupId_v2);
        	logger.info("resultv2返回结果:\t"+resultv2.getHasLicense());
        	if(!resultv2.getHasLicense()) {
                e.setCancel(true);
                e.setCancelMessage(resultv2.getMsg());
    		}
        	
        }else {
			String entityName = e.getFormShowParameter().getFormId();// 应付、应收结算方案分别校验
			if ("ap_settlescheme".equals(entityName)) {
				result = LicenseServiceHelper.checkByAppAndBizObj("+HKZHSKFXOX", "ap_settlescheme",
						RequestContext.get().getCurrUserId());
			} else {
				result = LicenseServiceHelper.checkByAppAndBizObj("/BBRH+122=39", "ar_settlescheme",
								RequestContext.get().getCurrUserId());
			}
			logger.info("result返回结果: \t" + result.getHasLicense());
			if (!result.getHasLicense()) {
				e.setCancel(true);
				e.setCancelMessage(result.getMsg());
			}
        }

	}
    
    
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        
        this.initUserInfo();
        
        // Rebuilds the display text of both combo fields for every rule row; setDataChanged(false)
        // afterwards keeps this fill from marking the freshly loaded bill as edited.
        int entryRowCount = this.getModel().getEntryRowCount("ruleentry");
        for(int i = 0;i<entryRowCount;i++) {
            showValueByCombo(i, "settlerelation", "settlerelationvalue");
            showValueByCombo(i, "timeorder", "timeordervalue");
        }
         
        this.getModel().setDataChanged(false);
    }
    
    
  
    
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        
        
        
    }
    
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        // Three different controls all start adding a rule.
        if("addimg".equals(key) || "addcard".equals(key) || "addlabel".equals(key)) {
            addRule();
        } else if("deleterule".equals(key)) {
            CardEntry operEntry = this.<CardEntry>getControl("ruleentry");
            // Deletes the card entry row that has focus.
            int focusRow = operEntry.getEntryState().getFocusRow();
            this.getModel().deleteEntryRow("ruleentry", focusRow);
        }else if("modifycard".equals(key)) {
            // Edits the current row; closedCallBack reads the current row index again when the
            // dialog closes and writes the result there.
            int index = this.getModel().getEntryCurrentRowIndex("ruleentry");
            modifyOperation(index);
        }
    }
    
    private void modifyOperation(int index) {
        // Copies nine fields of the row plus oper "modify" into the dialog's custom parameters so
        // it opens prefilled.
        Map<String,Object> curRuleData = new HashMap<String,Object>();
        curRuleData.put("settlerelation", this.getModel().getValue("settlerelation",index));
        curRuleData.put("timeorder", this.getModel().getValue("timeorder",index));
        curRuleData.put("description", this.getModel().getValue("description",index));
        curRuleData.put("matchfieldinfo", this.getModel().getValue("matchfieldinfo",index));
        curRuleData.put("asstbill", this.getModel().getValue("asstbill",index));
        
        curRuleData.put("mainfilter_tag", this.getModel().getValue("mainfilter_tag",index));
        curRuleData.put("asstfilter_tag", this.getModel().getValue("asstfilter_tag",index));
        curRuleData.put("maindatesrc", this.getModel().getValue("maindatesrc",index));
        curRuleData.put("asstdatesrc", this.getModel().getValue("asstdatesrc",index));
        curRuleData.put("oper", "modify");
        openRulePage("modifyrule",curRuleData);
    }
    
    
    
    private void addRule() {
        Map<String,Object> curRuleData = new HashMap<String,Object>();
        // A new rule passes only oper "new", so the dialog opens empty.
        curRuleData.put("oper", "new");
        openRulePage("newrule",curRuleData);
    }
    
    protected abstract String getSettleSchemeRuleEntity();
    
    private void openRulePage(String closeActionID,Map<String,Object> customParam) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(this.getSettleSchemeRuleEntity());
        // The action id returned to closedCallBack decides whether a new row is created or the
        // current row is overwritten.
        parameter.setCloseCallBack(new CloseCallBack(this, closeActionID));
        parameter.setCustomParams(customParam);
        this.getView().showForm(parameter);
    }
    
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Null return data, such as a dialog closed without returning a result, changes nothing.
        if (e.getReturnData() != null) {
            if("newrule".equals(e.getActionId())) {
                int rowIndex = this.getModel().createNewEntryRow("ruleentry");
                Map<String,Object> data = (Map<String,Object>)e.getReturnData();
                this.putRuleRowData(rowIndex, data);
                
            }else if("modifyrule".equals(e.getActionId())) {
                int rowIndex = this.getModel().getEntryCurrentRowIndex("ruleentry");
                Map<String,Object> data = (Map<String,Object>)e.getReturnData();
                this.putRuleRowData(rowIndex, data);
            }
                
        }
        
        
        
    }
    
    private void putRuleRowData(int rowIndex , Map<String,Object> data) {
        IDataModel dataModel = this.getModel();
        // asstbill is cleared first, so a returned map without asstbill leaves the field empty
        // rather than keeping the old value; every other key in the map is written as a field of
        // the same row.
        dataModel.setValue("asstbill", "", rowIndex);
        for(Map.Entry<String, Object> entry:data.entrySet()) {
            dataModel.setValue(entry.getKey(), entry.getValue(), rowIndex);
        }
        
        // settlerelation and timeorder may have changed, so their display texts are refreshed.
        showValueByCombo(rowIndex, "settlerelation", "settlerelationvalue");
        showValueByCombo(rowIndex, "timeorder", "timeordervalue");
    }
    
    
    private void showValueByCombo(int rowIndex ,String combo,String text) {
        // Finds the combo item whose value equals the stored value and writes its caption into the
        // text field; for example, a stored value matching the second item writes that item's
        // name. A null or unmatched value leaves the text field unchanged.
        String comboValue = (String)this.getModel().getValue(combo, rowIndex);
        ComboEdit comboEdit = (ComboEdit)this.getView().getControl(combo);
        ComboProp property = (ComboProp)comboEdit.getProperty();
        List<ValueMapItem> comboItems = property.getComboItems();
        
        for(ValueMapItem item : comboItems) {
            if(item.getValue().equals(comboValue)) {
                this.getModel().setValue(text, item.getName(), rowIndex);
                break;
            }
        }
    }
    
    
    
   
    

}
