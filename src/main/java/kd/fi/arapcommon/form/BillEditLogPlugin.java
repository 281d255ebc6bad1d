/*
 * Records foreign-currency amount edits on bills and adds keyboard shortcuts for looking at a
 * bill's logs and data. After each data load, three keyUp shortcuts are sent to the client, and
 * the resulting "shortCuts" custom events either open the operation-log list, open a query form
 * with a trimmed copy of the bill, or report which settlement version the bill uses. Changes to
 * the listened amount fields are stored only while a listened fx switch is on, as a JSON list in
 * the page cache under "EDIT_LOG" plus the page id. After a successful save or submit, that list
 * is written as one operation log entry and the cache key is dropped. Toolbar clicks on "bar_log"
 * and "editinbulk" also open the log list or add an operation log.
 */
package kd.fi.arapcommon.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryEntityDto;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;
import kd.fi.arapcommon.service.log.LogUtil;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.util.InstantUtils;
import kd.fi.arapcommon.util.JsonUtils;
import kd.fi.arapcommon.vo.log.BillLogInfo;
import kd.fi.arapcommon.vo.log.PropertyChangeLogInfo;
import kd.fi.arapcommon.vo.log.PropertyTypeEnum;

/**
 * 单据编辑日志记录
 * 
 * @implNote 1.增加快捷键 ctrl + shift + L 编辑日志界面 2.外币金额字段修改后记录日志，保存或提交成功时写入操作日志
 *
 */
public class BillEditLogPlugin extends AbstractBillPlugIn implements ItemClickListener {

	private static final Log LOGGER = LogFactory.getLog(BillEditLogPlugin.class);
	// 分录行数及日志条数上限
	private static final int MAXENTRYCOUNT = 500;
	// 监听外币
	private static final Set<String> listenAmountFields = new HashSet<>(
			Arrays.asList("e_amount", "e_amountbase", "e_localamt", "e_tax", "e_taxlocalamt", "e_pricetaxtotal", "e_recamount", "e_reclocalamt", "e_pricetaxtotalbase"));
	// 监听外币UI
	private static final Set<String> listenFxButtons = new HashSet<>(Arrays.asList("isfx", "isfxpricetaxtotal", "isfxlocal"));

	/**
	 * Adds this plugin as the item-click listener of the "advcontoolbarap" toolbar, so its items
	 * reach itemClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("advcontoolbarap"); // 录日志
	}

	/**
	 * Shortcuts are sent again after every data load, so the client keeps raising "shortCuts"
	 * custom events for this page.
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		this.setShortCuts(); // 录快捷键
	}

	@SuppressWarnings("unused")
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		// The event args are matched literally against the key-code strings in the cases below;
		// any other combination matches no case and does nothing.
		if (e.getEventName().equalsIgnoreCase("shortCuts")) {
			String key = e.getEventArgs();
			switch (key) { // 监听特定快捷键
			case "[17,16,76]": {// 增加快捷键 ctrl + shift + L 打开编辑日志界面
				// Opens the same "ap_oplog" list as the "bar_log" toolbar item, with the entity id
				// and bill number passed as custom params.
				String entityId = this.getView().getEntityId();
				String billNo = (String) this.getModel().getValue("billno");
				ListShowParameter listShowParameter = new ListShowParameter();
				listShowParameter.setBillFormId("ap_oplog");
				listShowParameter.setCustomParam("bizobj", entityId);
				listShowParameter.setCustomParam("billNo", billNo);
				listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(listShowParameter);
				break;
			}
			case "[17,16,81]": {// 增加快捷键 ctrl + shift + Q 打开查询建模
				DynamicObject billData = this.getModel().getDataEntity(true);// 根据模型获取实体对象，包含分录数据
				if (null != billData) {
					billData = (DynamicObject) OrmUtils.clone(billData, false, false);
					EntityType dataEntityType = (EntityType) billData.getDataEntityType();
					List<EntryEntityDto> entryEntities = EntityTypeUtil.getEntryEntities(dataEntityType);
					// Entries longer than MAXENTRYCOUNT are cut from the end down to 500 rows
					// before the object is passed to the query form. This changes a separate copy,
					// not the data entity taken from the model.
					for (EntryEntityDto entryDto : entryEntities) { // 过滤多余行数
						if (EntityMetadataUtils.isExistProperty(billData, entryDto.getKey())) {
							DynamicObjectCollection entryColl = billData.getDynamicObjectCollection(entryDto.getKey());
							if (entryColl != null && entryColl.size() > MAXENTRYCOUNT) {
								// The loop runs from the last index down, so earlier indices stay
								// valid while rows are removed; with 520 rows it removes indices
								// 519 down to 500 and leaves 500.
								for (int i = entryColl.size() - 1; i >= MAXENTRYCOUNT; i--) {
									entryColl.remove(i);
								}
							}
						}
					}
					FormShowParameter showParameter = new FormShowParameter();
					showParameter.setFormId("ap_querymodel");
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					showParameter.setCustomParam("obj", billData); // 传递完整模型数据到查询建模界面
					StyleCss inlineStyleCss = new StyleCss();
					inlineStyleCss.setHeight("600");// 弹框的高设置为600px
					inlineStyleCss.setWidth("800");// 弹框的宽设置为800px
					showParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
					this.getView().showForm(showParameter);
				} else
					this.getView().showMessage(ResManager.loadKDString("单据信息为空。", "BillEditLogPlugin_0", "fi-arapcommon", new Object[0]));
				break;
			}
			case "[17,16,83]": {// 增加快捷键 ctrl + shift + S 判断应收应付结算新老版本
				//单据标识
				DynamicObject finBill = this.getModel().getDataEntity(true);// 根据模型获取实体对象，包含分录数据
				String entityName = finBill.getDataEntityType().getName();
				// Only payable and receivable finance bills get a message; for any other entity
				// this shortcut does nothing.
				if ("ap_finapbill".equals(entityName) || "ar_finarbill".equals(entityName)) {
					boolean oldVersion = SettleVersionServiceHelper.isOldVersion(finBill);
					if (oldVersion) {
						this.getView().showMessage("use old settle");
					} else {
						this.getView().showMessage("use new settle");
					}
				}
				break;
			}
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// The two key checks are independent ifs, so each clicked item runs at most its own
		// branch.
		if ("editinbulk".equals(key)) { // 批量编辑增加日志
			OpLogServiceHelper.addLog(this.getView(), key);
		}
		if ("bar_log".equals(key)) { // 录日志
			String entityId = this.getView().getEntityId();
			String billNo = (String) this.getModel().getValue("billno");
			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setBillFormId("ap_oplog");
			listShowParameter.setCustomParam("bizobj", entityId);
			listShowParameter.setCustomParam("billNo", billNo);
			listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(listShowParameter);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Invoices log through propertyChanged, while finance bills log through
		// initPropertyChanged below, so which change event is recorded depends on the entity.
		String entityName = this.getModel().getDataEntityType().getName();
		if ("ap_invoice".equals(entityName) || "ar_invoice".equals(entityName)) {
			addLogForFxAmt(e);
		}
	}

	@Override
	public void initPropertyChanged(PropertyChangedArgs e) {
		super.initPropertyChanged(e);
		String entityName = this.getModel().getDataEntityType().getName();
		if ("ap_finapbill".equals(entityName) || "ar_finarbill".equals(entityName)) {
			addLogForFxAmt(e);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String key = evt.getOperateKey();
		// Logging happens only when the operation is save or submit and it succeeded; on failure
		// the cached entries stay and are written by the next successful save or submit.
		boolean logUsable = Arrays.asList("save", "submit").contains(key) && evt.getOperationResult().isSuccess();
		if (!logUsable)
			return;
		if (!Arrays.asList("save", "submit").contains(key))
			return;
		List<BillLogInfo> billLog = listBillLogFromCache();
		if (EmptyUtils.isEmpty(billLog))
			return;
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// The whole cached list goes into one log entry under the operation name
		// "fxpropertyChanged", serialized to JSON.
		LogUtil.addOpLog(dataEntity.getDataEntityType().getName(), dataEntity.getString("billno"), "fxpropertyChanged", JsonUtils.objToJson(billLog), true);
		// Removing the cache key means the next save logs only changes made after this one.
		this.getView().getPageCache().remove("EDIT_LOG" + this.getView().getPageId());
	}

	/**
	 * 外币金额成对录入日志
	 *
	 * @param e 参数列表
	 */
	private void addLogForFxAmt(PropertyChangedArgs e) {
		// Each change in the change set becomes one log entry, and an fx switch counts as on only
		// when the entity has that field and its value is true.
		String key = e.getProperty().getName();
		ChangeData[] changeDataArray = e.getChangeSet();
		Set<String> allFieldNames = this.getModel().getDataEntityType().getAllFields().keySet();
		List<String> isFxOpenFields = new ArrayList<>(4);
		for (String listenFxButton : listenFxButtons) {
			if (allFieldNames.contains(listenFxButton) && (Boolean) this.getModel().getValue(listenFxButton))
				isFxOpenFields.add(listenFxButton);
		}
		// Nothing is logged unless an fx switch is on and the changed field is a listened amount
		// field. For example, editing e_amount with only isfx on gives an entry whose fx button
		// text is "[isfx]".
		if (isFxOpenFields.isEmpty())
			return;
		if (!listenAmountFields.contains(key))
			return;
		try {
			// Every entry from one change event shares this single timestamp.
			Instant time = Instant.now();//记录时间
			List<BillLogInfo> billLogList = listBillLogFromCache();
			String parentName = e.getProperty().getParent().getName();//该字段所在实体的名称
			for (ChangeData changeData : changeDataArray) {
				// The size is checked before each add, so the list stops growing once it holds
				// more than 500 entries and can end at 501.
				if (billLogList.size() > MAXENTRYCOUNT)
					break;
				PropertyChangeLogInfo logInfo = new PropertyChangeLogInfo();
				logInfo.setPropertyName(e.getProperty().getName());
				logInfo.setFxButton(isFxOpenFields.toString());
				logInfo.setOriginValue(changeData.getOldValue());
				logInfo.setGenerateValue(changeData.getNewValue());
				logInfo.setTime(InstantUtils.getInstantString(time, "yyyy-MM-dd HH:mm:ss"));
				logInfo.setPropertyType(PropertyTypeEnum.FIELD);
				logInfo.setParentName(parentName);//设置父级实体名称
				// A parent name other than the bill's own entity means an entry field, so a row
				// number is added: the entry's current row index plus one.
				if (!this.getModel().getDataEntityType().getName().equals(parentName)){//如果不等于，说明该字段是分录字段
					logInfo.setRowNumber(this.getModel().getEntryCurrentRowIndex(parentName) + 1);//该分录字段的行号
				}
				billLogList.add(logInfo);
			}
			// The full list is serialized again and replaces the cached value each time, since it
			// was read back from the cache at the start.
			this.getView().getPageCache().put("EDIT_LOG" + this.getView().getPageId(), SerializationUtils.toJsonString(billLogList));
		} catch (Exception e1) {
			LOGGER.info("add field Log error :" + e1);
		}
	}

	/**
	 * Builds one array of three keyUp shortcut definitions, wraps it in another array as the
	 * action argument, and sends it to the client as the "setShortCuts" action.
	 */
	private void setShortCuts() {
		JSONArray arrayItem = new JSONArray();
		JSONObject item = new JSONObject();
		item.put("type", "keyUp"); // 增加快捷键 ctrl + shift + L 编辑日志界面
		item.put("shortCuts", "ctrl+shift+l");
		arrayItem.add(item);
		item = new JSONObject();
		item.put("type", "keyUp"); // 增加快捷键 ctrl + shift + Q 打开查询建模
		item.put("shortCuts", "ctrl+shift+q");
		arrayItem.add(item);
		item = new JSONObject();
		item.put("type", "keyUp"); // 增加快捷键 ctrl + shift + S 判断应收应付结算新老版本
		item.put("shortCuts", "ctrl+shift+s");
		arrayItem.add(item);
		IFormView formView = this.getView();
		IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
		JSONArray action = new JSONArray();
		action.add(arrayItem);
		clientViewProxy.addAction("setShortCuts", action);
	}

	/**
	 * An empty or missing cache value, or any parse error, yields a new empty list, so callers can
	 * always add to the result.
	 */
	private List<BillLogInfo> listBillLogFromCache() {
		try {
			String cacheValue = this.getView().getPageCache().get("EDIT_LOG" + this.getView().getPageId());
			if (EmptyUtils.isEmpty(cacheValue)) {
				return new ArrayList<>(16);
			}
			Object result = JSONObject.parse(cacheValue);
			return (List<BillLogInfo>) result;
		} catch (Exception e) {
			return new ArrayList<>(16);
		}
	}
}
