/*
 * Edits one settlement-scheme matching rule in a child form and hands the result back to the form
 * that opened it. afterCreateNewData fills the model from the custom params when oper is "modify".
 * It then loads the main and assistant field combos and the date-source combos from the metadata
 * of the entities chosen by the settlement relation. propertyChanged reloads those combos and
 * clears the entry rows and filter conditions when the relation or the assistant bill changes.
 * Clicking a filter description opens the botp_condition form, and closedCallBack stores the
 * condition it returns; btnok runs verify and then returns a map whose keys mirror the params read
 * on modify.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * Keeps no fields of its own: all state lives in the form model, so every handler reads current
 * values back through getModel.
 */
public class SettleSchemeRulePlugin extends AbstractFormPlugin{
	
	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		// The two filter description fields get click listeners so that clicking them opens the
		// condition editor instead of relying on typed text.
		this.addClickListeners("btncancel","btnok","mainfilterdesc","asstfilterdesc");
	}
	
	@Override
	public void afterCreateNewData(EventObject e){
		super.afterCreateNewData(e);
		FormShowParameter showParam = this.getView().getFormShowParameter();
		Map<String,Object> customParams = showParam.getCustomParams();
		// Only the value "modify" prefills the form; any other value, including a missing one,
		// leaves the new data as created.
		String oper = (String)customParams.get("oper");
		//点击编辑按钮
		if("modify".equals(oper)){
			// 编辑界面赋值
			IDataModel model = this.getModel();
			// These keys match those that returnDataToParentAndClose puts in its map, so a rule
			// sent back to the parent can be reopened here unchanged.
			model.setValue("description", customParams.get("description"));
			model.setValue("settlerelation", customParams.get("settlerelation"));
			model.setValue("timeorder", customParams.get("timeorder"));
			model.setValue("asstbill", customParams.get("asstbill"));
			String matchFieldInfo = (String)customParams.get("matchfieldinfo");
			//表体字段信息
			if(matchFieldInfo!=null && !"".equals(matchFieldInfo.trim())){
				@SuppressWarnings("unchecked")
				List<Map<String,Object>> fieldEntrys = SerializationUtils.fromJsonString(matchFieldInfo, List.class);
				for(Map<String,Object> map:fieldEntrys){
					int index = model.createNewEntryRow("entryentity");
					for(Map.Entry<String, Object> entry:map.entrySet()){
						model.setValue(entry.getKey(), entry.getValue(), index);
					}
				}
			}
			//主方匹配条件
			String mainFilterJson = (String)customParams.get("mainfilter_tag");
			// The tag is stored even when blank; the description is derived only when there is
			// JSON to parse.
			model.setValue("mainfilter_tag", mainFilterJson);
			if(StringUtils.isNotBlank(mainFilterJson)) {
				CRCondition mainCondition = SerializationUtils.fromJsonString(mainFilterJson, CRCondition.class);
				// Descriptions longer than 255 characters are cut to their first 255; a
				// 300-character description keeps characters 0 to 254.
				model.setValue("mainfilterdesc", mainCondition.getExprDesc().length()>255?mainCondition.getExprDesc().substring(0, 255): mainCondition.getExprDesc());//主方匹配条件描述
			}
			//辅助方匹配条件
			String asstFilterJson = (String)customParams.get("asstfilter_tag");
			model.setValue("asstfilter_tag", asstFilterJson);
			if(StringUtils.isNotBlank(asstFilterJson)) {
				CRCondition asstCondition = SerializationUtils.fromJsonString(asstFilterJson, CRCondition.class);
				model.setValue("asstfilterdesc", asstCondition.getExprDesc().length()>255?asstCondition.getExprDesc().substring(0, 255): asstCondition.getExprDesc());//辅方匹配条件描述
			}
			// The date sources are set before their combos are built below, so initDateSrc can
			// fall back to "bizdate" if a saved value is not a date field of the entity.
			model.setValue("maindatesrc", customParams.get("maindatesrc"));
			model.setValue("asstdatesrc", customParams.get("asstdatesrc"));
		}

		// 初始化主方字段名及辅助方字段名
		String settleRelation = (String)this.getModel().getValue("settlerelation");
		// Index 0 of the list is the main entity, index 1 the assistant entity; for APPAYSETTLE
		// and RECSETTLE the assistant entity comes from the asstbill field instead.
		List<String> entitys = SettleRelationEnum.getEntityByRelation(settleRelation);
		this.initFieldColumn(entitys.get(0), "mainfield");
		this.initDateSrc(entitys.get(0), "maindatesrc");
		if(SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
			this.initFieldColumn((String)this.getModel().getValue("asstbill"), "asstfield");
			this.initDateSrc((String)this.getModel().getValue("asstbill"), "asstdatesrc");
		}else {
			this.initFieldColumn(entitys.get(1), "asstfield");
			this.initDateSrc(entitys.get(1), "asstdatesrc");
		}
	}
	

	/**
	 * 初始化匹配日期
	 * @param entityName
	 * @param dateSrc
	 */
	private void initDateSrc(String entityName, String dateSrc) {
		// 只取日期类型的字段作为下拉选项
		ComboEdit fields = this.getControl(dateSrc);
		// Only DateProp and DateTimeProp filter fields become items, each with its localized
		// caption and its full field name as the value.
		List<ComboItem> items = new ArrayList<>(64);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
		List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
		for (FilterField field : filterFields) {
			IDataEntityProperty fieldProp = field.getFieldProp();
			if (fieldProp instanceof DateProp || fieldProp instanceof DateTimeProp) {
				LocaleString caption = field.getCaption();
				String fullFieldName = field.getFullFieldName();
				ComboItem item = new ComboItem(caption, fullFieldName);
				items.add(item);
			}
		}
		fields.setComboItems(items);
		
		String dateSrcValue = (String) this.getModel().getValue(dateSrc);
		// An empty value, or one not found among the items (e.g. a date field of the entity used
		// before the relation changed), is replaced with "bizdate"; "bizdate" itself is not
		// checked against the list.
		if (StringUtils.isEmpty(dateSrcValue) || !isExistForComboItems(dateSrcValue, items)) {
			this.getModel().setValue(dateSrc, "bizdate");
		}
		
	}
	
	/**
	 * 判断是否存在于绑定值
	 * @param srcValue
	 * @param items
	 * @return
	 */
	private boolean isExistForComboItems(String srcValue, List<ComboItem> items) {
		// Linear scan comparing each item's value with srcValue; returns at the first match.
		int length = items.size();
		for (int i = 0; i < length; i++) {
			String value = items.get(i).getValue();
			if (value.equals(srcValue)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// 修改结算关系引起的联动
		if("settlerelation".equals(e.getProperty().getName()) || "asstbill".equals(e.getProperty().getName())) {
			//如果修改主方和辅方关系，规则参数页面删除未保存整个分录数据
			this.getModel().deleteEntryData("entryentity");
			String settleRelation = (String)this.getModel().getValue("settlerelation");
			String asstBill = (String)this.getModel().getValue("asstbill");
			// With an empty relation the combos are left as they were, but the filter conditions
			// below are still cleared.
			if(!ObjectUtils.isEmpty(settleRelation)) {
				List<String> entitys = SettleRelationEnum.getEntityByRelation(settleRelation);
				this.initFieldColumn(entitys.get(0), "mainfield"); 
				this.initDateSrc(entitys.get(0), "maindatesrc");
				if(SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
					if(ObjectUtils.isEmpty(asstBill)) {
						// When no assistant bill is chosen, the default depends on the form's
						// entity: ar_settleschemerule gets cas_recbill and ap_settleschemerule
						// gets cas_paybill; any other entity leaves asstBill empty.
						switch (this.getModel().getDataEntityType().getName()) {
						case "ar_settleschemerule":
							asstBill = "cas_recbill";
							this.getModel().setValue("asstbill", "cas_recbill");
							break;
						case "ap_settleschemerule":
							asstBill = "cas_paybill";
							this.getModel().setValue("asstbill", "cas_paybill");
							break;
						default:
							break;
						}
					}
					this.initFieldColumn(asstBill, "asstfield");
					this.initDateSrc(asstBill, "asstdatesrc");
				}else {
					this.initFieldColumn(entitys.get(1), "asstfield");
					this.initDateSrc(entitys.get(1), "asstdatesrc");
				}
			}
			//初始化匹配条件
	        this.getModel().setValue("mainfilterdesc", null);
	        this.getModel().setValue("mainfilter", null);
	        this.getModel().setValue("mainfilter_tag", null);
	        this.getModel().setValue("asstfilterdesc", null);
	        this.getModel().setValue("asstfilter", null);
	        this.getModel().setValue("asstfilter_tag", null);
		}
		//如果描述修改为空，则清空表达式字段
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		if(StringUtils.isBlank(newValue)) {
			if("mainfilterdesc".equals(e.getProperty().getName())) {
				this.getModel().setValue("mainfilter", null);
				this.getModel().setValue("mainfilter_tag", null);
			}
			if("asstfilterdesc".equals(e.getProperty().getName())) {
				this.getModel().setValue("asstfilter", null);
				this.getModel().setValue("asstfilter_tag", null);
			}
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The control key decides the action; for the filter fields the same key is later used as
		// the callback action id.
		String key = ((Control)evt.getSource()).getKey();
		//点击确定
		if("btnok".equals(key)){
			// 页面数据校验 
			if (this.verify()) { 
				returnDataToParentAndClose();		
			}
		}else if("btncancel".equals(key)){
			this.getView().close();
		//点击主方匹配条件
		}else if("mainfilterdesc".equals(key)){
			String settleRelation = (String)this.getModel().getValue("settlerelation");
			// The main-side condition always uses entity index 0 of the relation, whatever the
			// assistant bill is.
			List<String> entityTypes = SettleRelationEnum.getEntityByRelation(settleRelation);
			String mainNumber = entityTypes.get(0);
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainNumber);
			// The dynamic property tree of the entity is serialized to JSON and passed to the
			// condition form as its field list.
			TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(mainType,  null);
			String fldNodes = SerializationUtils.toJsonString(srcBillNode);
			LargeTextEdit largeTextEdit = this.getView().getControl("mainfilter"); 
			// The current condition is read from the tag field of the mainfilter control, so the
			// editor opens showing the saved expression.
			String conditionJson = (String)this.getModel().getValue(largeTextEdit.getTagFieldKey());
			showConditionForm(conditionJson, mainType.getName(), false, fldNodes, key);
		//点击辅方匹配条件
		}else if("asstfilterdesc".equals(key)){
			String asstNumber = "";
			String settleRelation = (String)this.getModel().getValue("settlerelation");
			// The assistant entity is chosen the same way as in afterCreateNewData: asstbill for
			// the two cash settlement relations, index 1 otherwise.
			if(SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
				asstNumber = (String)this.getModel().getValue("asstbill");
			}else {
				List<String> entityTypes = SettleRelationEnum.getEntityByRelation(settleRelation);
				asstNumber = entityTypes.get(1);
			}
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(asstNumber);
			TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(mainType,  null);
			String fldNodes = SerializationUtils.toJsonString(srcBillNode);
			LargeTextEdit largeTextEdit = this.getView().getControl("asstfilter"); 
			String conditionJson = (String)this.getModel().getValue(largeTextEdit.getTagFieldKey());
			showConditionForm(conditionJson, mainType.getName(), false, fldNodes, key);
		}	
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// The action id is the key given to showConditionForm, so it says which side the returned
		// condition belongs to.
		String actionId = closedCallBackEvent.getActionId();
		String returnData = (String) closedCallBackEvent.getReturnData();
		if("mainfilterdesc".equals(actionId)){
			this.setFilterValueByReturnData(returnData, actionId, "mainfilter");
		}
		if("asstfilterdesc".equals(actionId)){
			this.setFilterValueByReturnData(returnData, actionId, "asstfilter");
		}
	}
	
	
	private void setFilterValueByReturnData(String returnData, String actionId, String largeTextNumber) {
		LargeTextEdit largeTextEdit = this.getView().getControl(largeTextNumber);
		// The empty entry key selects header handling in receiveCondition, and the action id
		// doubles as the description field key (mainfilterdesc or asstfilterdesc).
		this.receiveCondition(returnData, "", largeTextNumber, largeTextEdit.getTagFieldKey(), actionId);
		
	}
	
	/**
	 * 
	 * 功能描述: 接收返回的Json字符串，解析后设置表达式及其描述
	 *
	 * @param conditionJson 表达式串
	 * @param entryEntityKey 分录标识，可为空
	 * @param conditionFldKey 条件标识
	 * @param tagFidKey 表达式标识
	 * @param descFldKey 描述标识
	 */
	private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey, String tagFidKey, String descFldKey) {
		//通过Json字符串反序列化
        if(StringUtils.isNotBlank(conditionJson)) {
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            if(StringUtils.isBlank(entryEntityKey)) {
            	//设置表达式信息字段
                this.getModel().setValue(tagFidKey, conditionJson);
                // Only the tag and the description field are written here; the description is cut
                // to 255 characters as in afterCreateNewData.
                if(condition.getExprDesc().length()>255) {
                    this.getModel().setValue(descFldKey, condition.getExprDesc().substring(0, 255));
                }else {
                    this.getModel().setValue(descFldKey, condition.getExprDesc());
                }
            }
        }
	}
	
	/**
	 * 校验结算关系及匹配字段：结算关系必填，匹配字段不能为空，
	 * 且除应收应付互转外，匹配字段不能同时包含物料分录和计划分录字段
	 */
	private boolean verify() {
		
		// Checks run in order: relation required first, then each row, then the detail/plan mix;
		// the first failure shows a tip and returns false.
		String settleRelation = (String)this.getModel().getValue("settlerelation");
		if(settleRelation == null || settleRelation.trim().equals("")) {
        	this.getView().showTipNotification(ResManager.loadKDString("请填写结算关系。", "SettleSchemeRulePlugin_0", "fi-arapcommon", new Object[0]));
    		return false;
		}
		List<String> entityTypes = SettleRelationEnum.getEntityByRelation(settleRelation);
		String mainNumber = entityTypes.get(0);
		String asstNumber = entityTypes.get(1);
		// For APPAYSETTLE and RECSETTLE the assistant entity used in the checks below is the
		// chosen asstbill, not index 1.
		if(SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
			asstNumber = (String)this.getModel().getValue("asstbill");
		}
		//存放分录明细字段
		DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("entryentity");
		List<String> detailFields = new ArrayList<String>(8);
		//存放计划分录计划字段
		List<String> planFields = new ArrayList<String>(8);
		for(DynamicObject entry : entryEntitys) {
			String mainField = entry.getString("mainfield");
			String asstField =entry.getString("asstfield");
        	// The first row with a blank main or assistant field stops the check.
        	if(mainField == null || asstField ==null || "".equals(mainField) || "".equals(asstField)) {
        		this.getView().showTipNotification(ResManager.loadKDString("主方匹配字段和辅方匹配字段不能为空。", "SettleSchemeRulePlugin_1", "fi-arapcommon", new Object[0]));
        		return false;
        	}
        	// For ar_finarbill a field name containing "entry" counts as a detail field, for
        	// ap_finapbill one containing "detailentry"; a name containing "planentity" counts as
        	// a plan field for either bill. The same test is applied to both sides of every row.
        	if(("ar_finarbill".equals(mainNumber) && mainField.contains("entry")) || ("ap_finapbill".equals(mainNumber) && mainField.contains("detailentry"))) {
        		detailFields.add(mainField);
        	}
        	if(("ar_finarbill".equals(mainNumber) && mainField.contains("planentity")) || ("ap_finapbill".equals(mainNumber) && mainField.contains("planentity"))) {
        		planFields.add(mainField);
        	}
        	if(("ar_finarbill".equals(asstNumber) && asstField.contains("entry")) || ("ap_finapbill".equals(asstNumber) && asstField.contains("detailentry"))) {
        		detailFields.add(asstField);
        	}      
        	if(("ar_finarbill".equals(asstNumber) && asstField.contains("planentity")) || ("ap_finapbill".equals(asstNumber) && asstField.contains("planentity"))) {
        		planFields.add(asstField);
        	}
        	
		}
		//校验规则，主方和辅方的字段信息不能同时存在物料分录、计划分录
		if (detailFields.size()>0 && planFields.size()>0) {
			if(!SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation) && !SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
				this.getView().showTipNotification(ResManager.loadKDString("主方和辅方匹配字段中同时存在物料分录和计划分录字段，请检查。", "SettleSchemeRulePlugin_2", "fi-arapcommon", new Object[0]));
				return false;
			}
		}
        // 校验通过 
        return true;
	}
	
	
	/**
	 * 将结算参数返回给父页面并关闭
	 */
	private void returnDataToParentAndClose() {
		// Builds the map the parent receives; afterCreateNewData reads back the same keys.
		Map<String,Object> data = new HashMap<String,Object>();
		IDataModel model = this.getModel();
		String relation = (String)model.getValue("settlerelation");
		data.put("timeorder", model.getValue("timeorder"));
		data.put("settlerelation", relation);
		data.put("description", model.getValue("description"));
		// asstbill is returned only for the two relations that use it.
		if(SettleRelationEnum.APPAYSETTLE.getValue().equals(relation) || SettleRelationEnum.RECSETTLE.getValue().equals(relation)) {
			data.put("asstbill", model.getValue("asstbill"));
		}
		//遍历分录信息
		DynamicObjectCollection entryEntitys = model.getEntryEntity("entryentity"); 
		// With no rows, matchfieldinfo is null, which afterCreateNewData skips when the rule is
		// reopened.
		if(entryEntitys!=null && entryEntitys.size()>0){
			List<Map<String,Object>> ruleEntryList = new ArrayList<Map<String,Object>>();
			for(DynamicObject entry:entryEntitys){
				Map<String,Object> entryMap = new HashMap<String,Object>();
				entryMap.put("mainfield", entry.get("mainfield"));
				entryMap.put("asstfield", entry.get("asstfield"));
				entryMap.put("matchrelation", entry.get("matchrelation"));
				entryMap.put("isnullmatch", entry.get("isnullmatch"));
				ruleEntryList.add(entryMap);
			}
			String matchfieldinfo = SerializationUtils.toJsonString(ruleEntryList);
			data.put("matchfieldinfo", matchfieldinfo);
		}else{
			data.put("matchfieldinfo", null);
		}
		//主方匹配条件，查询字段名对应的表达式信息
		LargeTextEdit mainLargeTextEdit = this.getView().getControl("mainfilter"); 
		// The expression is read through the control's tag field key, the same field
		// receiveCondition writes.
		String mainfilterJson = (String)model.getValue(mainLargeTextEdit.getTagFieldKey());
		data.put("mainfilter_tag", mainfilterJson);
		//辅方匹配条件
		LargeTextEdit asstLargeTextEdit = this.getView().getControl("asstfilter"); 
		String asstfilterJson = (String)model.getValue(asstLargeTextEdit.getTagFieldKey());
		data.put("asstfilter_tag", asstfilterJson);
		data.put("maindatesrc", model.getValue("maindatesrc"));
		data.put("asstdatesrc", model.getValue("asstdatesrc"));
		//返回页面结果并关闭页面
		this.getView().returnDataToParent(data);
		this.getView().close();
	}

	/**
	 * 给下拉框设置选项。
	 * 
	 */
	private void initFieldColumn(String entityName, String controlName) {
		
		// 初始化字段下拉框对应的字段名
		ComboEdit fields = this.getControl(controlName);
		// Unlike initDateSrc, every filter field is listed, with no type filter, and the current
		// value is not checked or reset.
		List<ComboItem> items = new ArrayList<>(64);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
		List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
		for (FilterField field : filterFields) {
			LocaleString caption = field.getCaption();
			String fullFieldName = field.getFullFieldName();
			ComboItem item = new ComboItem(caption, fullFieldName);
			items.add(item);
		}
		fields.setComboItems(items);
	}
	
	
	/**
	 * 
	 * 功能描述:打开条件设置界面
	 *
	 * @param conditionJson 解析前的表达式
	 * @param entityNumber 条件界面展示的实体
	 * @param onlyHeadFields 是否只显示单据头字段
	 * @param fieldNodes 字段树
	 * @param sourceCtrlKey 回调标识
	 */
	private void showConditionForm(String conditionJson, String entityNumber, boolean onlyHeadFields, String fieldNodes, String sourceCtrlKey) {
		FormShowParameter showParameter = new FormShowParameter();  
		// The condition form receives the saved expression, the entity number, the flag as the
		// string "true" or "false", and the serialized field tree.
		showParameter.setFormId("botp_condition");
		showParameter.getCustomParams().put("formula", conditionJson); //解析前的表达式
		//定义高级条件界面展示实体  
		showParameter.getCustomParams().put("entitynumber", entityNumber);
		//是否只显示单据头  
		showParameter.getCustomParams().put("onlyheadfield", String.valueOf(onlyHeadFields));
		// 填充字段树  
		showParameter.getCustomParams().put("treenodes", fieldNodes);
		//监听获取界面返回值  
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		//设置弹窗界面的样式
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		//显示表单
		this.getView().showForm(showParameter);
	}
	
}
