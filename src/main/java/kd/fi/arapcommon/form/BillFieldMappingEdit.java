/*
 * Edits a mapping between fields of a source and a target bill entity, row by row in the "entry"
 * grid. Choosing an entity clears that side's field and position columns in every row and refills
 * that side's field combo with the entity's aliased fields. Building a list stores each field's
 * parent entity in the page cache, keyed by entity name plus field name. For the source side, it
 * also stores the field's property type under the same key plus "type". Choosing a field reads its
 * parent back into the position column. The target list is narrowed to fields whose type matches
 * the chosen source field, so the source entity and field must be picked before the target list is
 * filtered. Adding a row is refused while any row lacks a source or target field.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;

/**
 * @ Description：单据字段映射配置编辑插件
 * @ ClassName：BillFieldMappingEdit
 */
public class BillFieldMappingEdit extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("srcbillentity", "targetbillentity");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Only the first change in the change set is read, and its new value drives every case
		// below.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (key) {
		case "srcbillentity": // 原单据体
			// Clearing first keeps existing rows from holding fields of the entity chosen before.
			clearFieldAndSiteList(true); // 清空字段及位置后再重新录值
			setFieldList((String) newValue, "e_srcfield", true); // 给字段下拉框赋值
			break;
		case "targetbillentity": // 目标单据体
			clearFieldAndSiteList(false); // 清空字段及位置后再重新录值
			setFieldList((String) newValue, "e_targetfield", false); // 给字段下拉框赋值
			break;
		case "e_srcfield": // 原单据体字段
			setSiteList((String) newValue, true); // 根据字段选择情况给字段所在位置赋值
			// Picking a source field rebuilds the target combo, so only target fields of the same
			// type stay offered.
			Object targetBillEntity = this.getModel().getValue("targetbillentity");
			if (targetBillEntity != null)
				setFieldList(targetBillEntity.toString(), "e_targetfield", false); // 目标单据体字段列表带上原单据体字段筛选
			break;
		case "e_targetfield":
			setSiteList((String) newValue, false); // 根据字段选择情况给字段所在位置赋值
			break;
		default:
		}
	}

	/**
	 * Clears the field and position columns of one side, source or target, in every row of the
	 * grid.
	 */
	private void clearFieldAndSiteList(boolean isSrcBill) {
		int entryRowCount = this.getModel().getEntryRowCount("entry");
		if (isSrcBill)
			for (int i = 0; i < entryRowCount; i++) {
				this.getModel().setValue("e_srcfield", null, i);
				this.getModel().setValue("e_srcfieldsite", null, i);
			}
		else {
			for (int i = 0; i < entryRowCount; i++) {
				this.getModel().setValue("e_targetfield", null, i);
				this.getModel().setValue("e_targetfieldsite", null, i);
			}
		}
	}

	private void setFieldList(String entityKey, String field, boolean isSrc) {
		// The source field is read from the grid's current row, so the type filter follows
		// whichever row is focused.
		int rowIndex = this.getModel().getEntryCurrentRowIndex("entry");
		String srcBillEntity = (String) this.getModel().getValue("srcbillentity");
		String srcField = (String) this.getModel().getValue("e_srcfield", rowIndex);
		List<IDataEntityProperty> properties = EntityMetadataUtils.getProperties(entityKey);
		Map<String, String> fieldPositionMap = new HashMap<>(properties.size());// 将字段填入页面缓存
		Map<String, String> fieldTypeMap = new HashMap<>(properties.size());// 将字段类型填入页面缓存
		List<ComboItem> items = new ArrayList<>(properties.size());
		// These names are hidden only when building the target combo for the two adjust-exchange
		// entities.
		Set<String> adjExchBillField = new HashSet<>(Arrays.asList(
				("billno,billstatus,org,sourcebilltype,sourcebilldate,bizdate,period"
						+ ",asstacttype,asstact,department,remark,isincludeentry,isvoucher,createtime,currency,basecurrency,exratetable,exchangerate,quotation,lastexchangerate,srcbillquotation,"
						+ "balance,localbalance,curlocalbalance,curgainloss,lastgainloss,gainloss,auditdate,modifytime,modifier,creator,auditor,sourcebillid,bizsystem")
						.split(",")));
		adjExchBillField.addAll(Arrays.asList(
				("e_material,e_spectype,e_expenseitem,e_srcbillid,e_srcentryid,e_balance,e_localbalance,e_curlocalbalance,e_curgainloss,e_lastgainloss,e_gainloss,project")
						.split(",")));// 调汇单实体需要屏蔽的目标字段
		// The cache snapshot holds type keys written by earlier source-side calls; this call's own
		// entries are added only after the loop.
		Map<String, String> pageCacheAll = this.getPageCache().getAll();
		for (IDataEntityProperty prop : properties) {
			LocaleString displayName = prop.getDisplayName();
			if (displayName == null)
				continue;
			String alias = prop.getAlias();
			if (EmptyUtils.isEmpty(alias)) // 过滤掉无别名的字段
				continue;
			if (("ap_adjexchbill".equals(entityKey) || "ar_adjustexchbill".equals(entityKey)) && "e_targetfield".equals(field) && adjExchBillField.contains(prop.getName()))
				continue;// 过滤掉调汇单目标实体不需要显示的字段
			// With source entity "X" and source field "f", the lookup key is "Xftype". A target
			// field is kept only if its property type text equals that cached value, and if no
			// value is cached every target field is skipped.
			if (!isSrc && EmptyUtils.isNotEmpty(srcBillEntity) && EmptyUtils.isNotEmpty(srcField)) {// 过滤掉目标实体与原始实体中对应的字段类型不符合要求的数据
				String key = srcBillEntity + srcField + "type";
				if (pageCacheAll.get(key) == null || !pageCacheAll.get(key).equals(prop.getPropertyType().toString()))
					continue;
			}
			// The combo shows the localized name followed by the field name in parentheses, and
			// stores the field name as the value.
			LocaleString dis = new LocaleString(displayName.getLocaleValue() + "(" + prop.getName() + ")");
			items.add(new ComboItem(dis, prop.getName()));
			// Fields without a parent are still offered but get no position entry, so choosing one
			// later shows the "position not found" tip in setSiteList.
			if (EmptyUtils.isEmpty(prop.getParent()))
				continue;
			fieldPositionMap.put(entityKey + prop.getName(), prop.getParent().getName());
			// Type keys are written only for source lists, since only the target filter reads
			// them.
			if (isSrc && prop.getPropertyType() != null)
				fieldTypeMap.put(entityKey + prop.getName() + "type", prop.getPropertyType().toString());
		}
		ComboEdit edit = (ComboEdit) this.getControl(field);
		edit.setComboItems(items.stream().distinct().collect(Collectors.toList()));
		// Keys include the entity name, so entries for different entities sit side by side in the
		// cache without overwriting each other.
		this.getPageCache().put(fieldPositionMap);
		this.getPageCache().put(fieldTypeMap);
	}

	/**
	 * Looks up the parent entity name that setFieldList cached for the chosen entity plus field,
	 * and writes it to the current row's position column. An empty field value, as after clearing,
	 * does nothing.
	 */
	private void setSiteList(String fieldValue, boolean isSrcBill) {
		int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
		if (EmptyUtils.isEmpty(fieldValue))
			return;
		String entityName = (String) this.getModel().getValue(isSrcBill ? "srcbillentity" : "targetbillentity");
		String site = this.getPageCache().get(entityName + fieldValue);
		if (EmptyUtils.isNotEmpty(site)) {
			this.getModel().setValue(isSrcBill ? "e_srcfieldsite" : "e_targetfieldsite", site, entryCurrentRowIndex);
		} else
			this.getView().showTipNotification(ResManager.loadKDString("未获取到字段所在的位置", "BillFieldMappingEdit_0", "fi-arapcommon", new Object[0]));
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) { // 新增分录行时校验分录内不能有空值
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
		// The first row with an empty source or target field throws and stops the new-row
		// operation; an empty grid passes.
		if ("newentry".equals(key)) {
			DynamicObjectCollection entries = this.getModel().getEntryEntity("entry");
			for (DynamicObject entry : entries) {
				Object e_srcfield = entry.get("e_srcfield");
				Object e_targetfield = entry.get("e_targetfield");
				if (!EmptyUtils.isEmpty(e_srcfield) && !EmptyUtils.isEmpty(e_targetfield))
					continue;
				throw new KDBizException(ResManager.loadKDString("请填写分录中的空值之后再新增分录行。", "BillFieldMappingEdit_1", "fi-arapcommon", new Object[0]));
			}
		}
	}
}
