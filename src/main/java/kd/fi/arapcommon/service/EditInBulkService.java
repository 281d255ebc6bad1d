/*
 * Backs the bulk price-adjustment dialog for receivable and payable bills: it groups the parent
 * bill's entry rows, shows one summed row per group in the dialog, and writes edited prices and
 * amounts back to the source rows. An instance built from the parent view opens the settings list
 * or the modal dialog. An instance built from the dialog view calls prepareData, then fillentry,
 * and later returnFillParent and calculateLastRow. Those calls share entryMap, entryDescriptionMap
 * and srcEntryRowMap, all keyed by the same group key string. Field names switch for the financial
 * payable bill, whose entry collection and several fields are named differently.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 批量调价窗口服务
 */
public class EditInBulkService {
	
	/**
	 * Form id of the settings list. Although static, it is overwritten per instance by the common
	 * initializer with the payable variant when the parent is either AP bill, so every instance
	 * sees the last value set.
	 */
	private static String editsettingsinbulk = "ar_editsettingsinbulk";
	/**
	 * Form id of the modal dialog opened by showEditInBulk.
	 */
	private static String editinbulk = "ar_editinbulk";
	
	protected IFormView view;// 当前表单(批量调价单)
	protected IFormView parentView;// 父级表单
	protected String pluginName;// 当前表单事件插件名称
	protected String parentEntityId;// 父级表单的实体编号
	protected DynamicObjectCollection parentEntrys;// 父级表单的分录集合
	protected Map<String, String> entryDescriptionMap;// 分录分组Key与分组详细信息对应关系的集合
	protected Map<String, DynamicObject> entryMap;// 分录分组Key与要显示的分录数据对应关系的集合
	protected Map<String, List<Integer>> srcEntryRowMap;// 分录分组Key与被合并行集合对应关系的集合
	protected long userId;// 当前操作人
	protected boolean isFinAp = false;// 当前单据是否是财务应付单
	protected boolean isBusAp = false;// 当前单据是否是业务应付单
	
	/**
	 * Shared setup for both constructors; parentView must already be set. It picks the entry
	 * collection ('detailentry' for the financial payable bill, 'entry' otherwise), creates empty
	 * group maps and records the current user for the settings queries.
	 */
	private void EditInBulkServiceCommon() {
		this.parentEntityId = this.parentView.getEntityId();
		this.isFinAp = "ap_finapbill".equals(this.parentEntityId);
		this.isBusAp = "ap_busbill".equals(this.parentEntityId);
		this.editsettingsinbulk = (this.isFinAp || this.isBusAp) ? "ap_editsettingsinbulk" : "ar_editsettingsinbulk";
		String entryKey = "entry";
		if (this.isFinAp) {
			entryKey = "detailentry";
		}
		this.parentEntrys = this.parentView.getModel().getEntryEntity(entryKey);
		this.entryDescriptionMap = new HashMap<String, String>();
		this.entryMap = new HashMap<String, DynamicObject>();
		this.srcEntryRowMap = new HashMap<String, List<Integer>>();
		this.userId = RequestContext.get().getCurrUserId();
	}
	
	/**
	 * Used from the parent bill to open forms. pluginName becomes the close-callback target in
	 * showEditInBulk, and view stays null.
	 */
	public EditInBulkService(IFormView parentView, String pluginName) {
		this.parentView = parentView;
		this.pluginName = pluginName;
		EditInBulkServiceCommon();
	}
	
	/**
	 * Used from inside the dialog, where the parent bill is the dialog's parent view; pluginName
	 * stays null here.
	 */
	public EditInBulkService(IFormView view) {
		this.view = view;
		this.parentView = view.getParentView();
		EditInBulkServiceCommon();
	}
	
	/**
	 * 打开批量调价配置表
	 */
	public void showEditSettingsInBulk() {
		ListShowParameter lsp = new ListShowParameter();
		lsp.setBillFormId(this.editsettingsinbulk);
		lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		ListFilterParameter lfp = new ListFilterParameter();
		// Only settings schemes with status C that were created by the current user are listed.
		QFilter statusQF = new QFilter("status", "=", "C");
		QFilter creatorQF = new QFilter("creator", "=", this.userId);
		lfp.setFilter(statusQF.and(creatorQF));
		lsp.setListFilterParameter(lfp);
		this.parentView.showForm(lsp);
	}
	
	/**
	 * 打开批量调价单
	 */
	public void showEditInBulk() {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(editinbulk);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		// On close, the parent's plugin receives a callback with the action id editinbulk.
		CloseCallBack closeCallBack = new CloseCallBack(this.pluginName, "editinbulk");
		fsp.setCloseCallBack(closeCallBack);
		this.parentView.showForm(fsp);
	}
	
	
	/**
	 * 获取分组字段列表
	 */
	private List<String> getGroupKeys(){
		// Material and unit always lead the list, so every group key starts with those two values.
		List<String> groupKeys = new ArrayList<String>();
		groupKeys.add("e_material");// 添加(物料)字段
		groupKeys.add("e_measureunit");// 添加(单位)字段
		// 获取默认方案里配置的分组字段
		DynamicObjectCollection entrys = QueryServiceHelper.query(this.editsettingsinbulk, "id,entryentity.groupby",
				new QFilter[] { new QFilter("isdefault", "=", "1"), new QFilter("creator", "=", this.userId) });
		// The query yields one row per settings entry. Every non-empty groupby of every default
		// scheme the user created is appended in query order, so two default schemes contribute
		// both sets of fields.
		for (DynamicObject entry : entrys) {
			String groupby = entry.getString("entryentity.groupby");
			if (!ObjectUtils.isEmpty(groupby)) {
				groupKeys.add(groupby);
			}
		}
		return groupKeys;
	}
	

	/**
	 * 获取当前分录所属分组的详细描述和key
	 * @return 当前分录所属分组的key
	 */
	private String getKeys(List<String> groupKeys, Map<String, LocaleString> groupNames, DynamicObject parentEntry ){
		StringBuilder keyBuffer = new StringBuilder();// key
		StringBuffer descriptionBuffer = new StringBuffer();// 描述
		String groupKey;
		// 循环分组字段，将父级数据中父级字段的数据拼起来存到变量中
		for (int i = 0; i < groupKeys.size(); i++) { 
			groupKey = groupKeys.get(i);
			String key = groupKey;
			// 如果当前表单是财务应付单，变量代表的名称与实际字段名不同，要做特殊处理
			if(this.isFinAp) {
				if("e_material".equals(groupKey) || "e_measureunit".equals(groupKey) || "e_spectype".equals(groupKey)  ) {
					// Strips the e_ prefix, e.g. e_material becomes material. getDescriptions
					// still receives the unmapped groupKey.
					key = groupKey.substring(2, groupKey.length());
				}else if("e_taxunitprice".equals(groupKey)) {
					key = "pricetax";
				}	
			}
			
			// 获取变量的值
			Object groupValue = null;
			// A configured field absent from the entry throws here. The user is notified, the
			// dialog is closed, and the null return makes prepareData return null.
			try {
				groupValue = parentEntry.get(key);
			} catch (Exception e) {
				this.parentView.showErrorNotification(String.format(ResManager.loadKDString("请检查批量调价配置扩展属性：%s", "EditInBulkService_0", "fi-arapcommon"), e.getMessage()));
				this.view.close();
				return null;
			}
			if (groupValue instanceof DynamicObject) {
				DynamicObject groupDy = (DynamicObject) groupValue;
				// Records whose entity extend name is 001 are keyed by id; other records are keyed
				// by number.
				if ("001".equals(groupDy.getDataEntityType().getExtendName()))// 如果是辅助资料，取id
				{
					keyBuffer.append(groupDy.get("id"));
				} else 
				{
					keyBuffer.append(groupDy.getString("number"));
				}
			} else {
				keyBuffer.append(groupValue);
			}
			// The separator is appended even for empty values, so each field keeps its position in
			// the key.
			keyBuffer.append('/');

			if (ObjectUtils.isEmpty(groupValue)) {// 为了避免空指针异常，当前key对应的值为空，跳过本次循环。
				continue;
			}
			// 获取分组名
			LocaleString groupName = groupNames.get(key);
			if (ObjectUtils.isEmpty(groupName)) {
				groupName = parentEntry.getDataEntityType().getProperties().get(key).getDisplayName();// 这种方式获取的是多语言
				groupNames.put(key, groupName);
			}
			// 当前循环的字段是否要进行描述添加
			getDescriptions(groupKey, groupName, groupValue, descriptionBuffer);
		}
		String key = keyBuffer.toString();// 获取当前分录所属分组的key
		// Only fields outside getDescriptions' exclusion list contribute. A group made only of
		// excluded fields gets no description entry, and fillentry then writes null.
		if (descriptionBuffer.length() > 0) {// 有描述，去掉最后一个斜杠'/'
			this.entryDescriptionMap.put(key, descriptionBuffer.substring(0, descriptionBuffer.length() - 1));
		}
		return key;
	}
	
	
	/**
	 * 判断当前字段的描述是否记录
	 */
	private void getDescriptions(String groupKey, LocaleString groupName, Object groupValue,
			StringBuffer descriptionBuffer) {
		// Listed fields, in both prefixed and financial-payable names, add no text; every other
		// field appends 'name:value/'.
		if ("e_material".equals(groupKey) 
				|| "material".equals(groupKey)
				|| "e_measureunit".equals(groupKey)
				|| "measureunit".equals(groupKey)
				|| "e_materialversion".equals(groupKey) 
				|| "e_spectype".equals(groupKey)
				|| "spectype".equals(groupKey) 
				|| "e_assistantattr".equals(groupKey) 
				|| "e_taxunitprice".equals(groupKey)
				|| "pricetax".equals(groupKey)) {// 不需要记录描述
			return;
		}
		descriptionBuffer.append(groupName).append(':');// 字段名
		if (groupValue instanceof DynamicObject) {// 字段值为一个对象
			DynamicObject groupDy = (DynamicObject) groupValue;
			if ("001".equals(groupDy.getDataEntityType().getExtendName()))// 如果是辅助资料，取id
			{
				descriptionBuffer.append(groupDy.get("id"));
			} else {// 其他
				descriptionBuffer.append(groupDy.getLocaleString("name"));
			}
		} else if (groupValue instanceof Date) {// 日期特殊处理下
			// Dates are described at day precision only, in the yyyy-MM-dd pattern.
			String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(groupValue);
			descriptionBuffer.append(dateStr);
		} else {// 其他
			descriptionBuffer.append(groupValue);
		}

		descriptionBuffer.append('/');
	}
	
	
	/**
	 * 对当前页面的分录做分组，将分组信息存到this.entryMap、分组被合并行存到this.srcEntryRowMap
	 */
	public Map<String, List<Integer>> prepareData() {
		if (ObjectUtils.isEmpty(this.parentEntrys)) {
			return null;
		}
		List<String> groupKeys = getGroupKeys();// 获取分组字段列表
		Map<String, LocaleString> groupNames = new HashMap<String, LocaleString>();// 分组字段名对应关系的集合
		// 循环分录
		for (int row = this.parentEntrys.size() - 1; row > -1; row--) 
		{
			DynamicObject parentEntry = this.parentEntrys.get(row);
			// Gift rows are left out of every group, so the write-back methods never update them.
			if(parentEntry.getBoolean(this.isFinAp?"ispresent":"e_ispresent"))//过滤赠品行
			{
				continue;
			}
			
			String key = getKeys(groupKeys, groupNames, parentEntry);// 获取当前分录所属分组的key
			// Only a null from getKeys reaches here, since any built key contains at least two
			// separators. Maps already filled by earlier rows are kept.
			if (ObjectUtils.isEmpty(key)) {// 当未获取到key服务返回null
				return null;
			}
			// 记录每个分组key对应的数据
			DynamicObject entry = parentEntry;//页面的分录数据
			// A repeated key means the group already has a row. The running totals are added onto
			// a copy of the current row, so entryMap ends up holding a copy of the group's
			// lowest-index row with the full sums. Example: rows 5, 2 and 0 share a key, so the
			// list is [5, 2, 0] and the copy of row 0 carries the totals.
			if (this.entryMap.get(key) != null) {// 分组被合并
				entry = (DynamicObject) OrmUtils.clone(parentEntry, false, true);
				DynamicObject sumEntry = this.entryMap.get(key);//被合并的分录数据
				// Example: if the group's sums so far have tax 13 and the current row has tax 2,
				// the copy holds 15. The parent row itself is not changed.
				entry.set("e_tax", entry.getBigDecimal("e_tax").add(sumEntry.getBigDecimal("e_tax")));//金额合计（税额）
				entry.set("e_amount", entry.getBigDecimal("e_amount").add(sumEntry.getBigDecimal("e_amount")));// 金额合计（不含税金额）
				String quantityKey = "e_quantity";// 数量
				String pricetaxtotalKey = "e_recamount";// 金额合计（价税合计）
				// Quantity and price-tax total field names depend on the bill type: financial
				// payable uses quantity and e_pricetaxtotal, business payable uses e_quantity and
				// e_pricetaxtotal, and receivables use e_quantity and e_recamount.
				if (this.isFinAp) {// 财务应付单
					quantityKey = "quantity";
					pricetaxtotalKey = "e_pricetaxtotal"; 
				}
				if(this.isBusAp) {// 业务应付单
					pricetaxtotalKey = "e_pricetaxtotal"; 
				}
				entry.set(quantityKey, entry.getBigDecimal(quantityKey).add(sumEntry.getBigDecimal(quantityKey)));
				entry.set(pricetaxtotalKey, entry.getBigDecimal(pricetaxtotalKey).add(sumEntry.getBigDecimal(pricetaxtotalKey)));
			}
			this.entryMap.put(key, entry);// 记录每个分组key对应的数据
			// 对当前分录做分组时使用具体记录
			List<Integer> srcEntryRowList = new ArrayList<Integer>();
			if (this.srcEntryRowMap.get(key) != null) {
				srcEntryRowList = this.srcEntryRowMap.get(key);
			}
			srcEntryRowList.add(row);
			this.srcEntryRowMap.put(key, srcEntryRowList);
		}
		return this.srcEntryRowMap;
	}
	
	
	/**
	 * 填充批量调价单的分录
	 */
	public void fillentry() {
		// prepareData must have run on this instance first; with no groups, nothing is written.
		if (this.entryMap.size() < 1) {
			return;
		}
		// 将当前表单的主表信息填充到批量调价单上
		IDataModel parentModel = this.parentView.getModel();
		IDataModel model = this.view.getModel();
		model.setValue("org",       parentModel.getValue("org"));
		model.setValue("bizdate",   parentModel.getValue("bizdate"));
		model.setValue("currency",  parentModel.getValue("currency"));
		model.setValue("isincludetax", parentModel.getValue("isincludetax"));
		// One dialog row is created per group. Rows follow HashMap iteration order, not grid
		// order, so e_key is what links a dialog row back to its source rows.
		model.batchCreateNewEntryRow("entryentity", this.entryMap.size());

		int row = 0;
		// 将分录数据填充到批量调价单上
		for (Map.Entry<String, DynamicObject> mapentry : this.entryMap.entrySet()) {
			String key = mapentry.getKey();
			DynamicObject entry = mapentry.getValue();
			model.setValue("e_material", entry.getDynamicObject(this.isFinAp ? "material" : "e_material"), row);
			model.setValue("e_measureunit", entry.getDynamicObject(this.isFinAp ? "measureunit" : "e_measureunit"), row);
			model.setValue("e_materialversion", entry.getDynamicObject("e_materialversion"), row);
			model.setValue("e_spectype", entry.getString(this.isFinAp ? "spectype" : "e_spectype"), row);
			model.setValue("e_assistantattr", entry.getDynamicObject("e_assistantattr"), row);
			model.setValue("e_key", key, row);
			model.setValue("e_description", this.entryDescriptionMap.get(key), row);
			model.setValue("e_quantity", entry.getBigDecimal(this.isFinAp ? "quantity" : "e_quantity"), row);
			model.setValue("e_taxrateid", entry.getDynamicObject("taxrateid"), row);
			model.setValue("e_taxrate",  entry.getBigDecimal(this.isFinAp ? "taxrate" : "e_taxrate"), row);
			String discountMode = entry.getString(this.isFinAp ? "discountmode" : "e_discountmode");
			// A whole-bill discount mode of TOTAL is shown as NULL in the dialog; other modes pass
			// through unchanged.
			if ("TOTAL".equals(discountMode)) {// 扣率和整单取值不一样，整单时为TOTAL
				model.setValue("e_discountmode", "NULL", row);
			} else {
				model.setValue("e_discountmode", discountMode, row);
			}

			model.setValue("e_discountrate", entry.getBigDecimal(this.isFinAp ? "discountrate" : "e_discountrate"), row);
			model.setValue("e_amount", entry.getBigDecimal("e_amount"), row);
			model.setValue("e_tax", entry.getBigDecimal("e_tax"), row);
			model.setValue("e_pricetaxtotal", entry.getBigDecimal((!this.isFinAp && !this.isBusAp) ? "e_recamount" : "e_pricetaxtotal"), row);
			row++;
		}
	}
	
	
	/**
	 * 按照被分组的行回填父级表单(不包含最后一笔分录要单独计算)
	 * @param returnEntrys 批量调价单分录
	 * @param srcEntryRowMap 按批量调价单分录分组、记录了被分组的分录行数据
	 */
	public void returnFillParent(DynamicObjectCollection returnEntrys, Map<String, List<Integer>> srcEntryRowMap) {
		// 循环批量调价单的分录
		for (int row = 0; row < returnEntrys.size(); row++) {// 批量调价单分录
			// Each dialog row's unit price, tax rate, tax unit price, discount mode and discount
			// rate are copied onto every source row of its group.
			DynamicObject returnEntry = returnEntrys.get(row);
			String key = returnEntry.getString("e_key");
			// The map must come from prepareData over the same parent entries, since its row
			// indices address parentEntrys directly.
			List<Integer> srcEntryRowList = srcEntryRowMap.get(key);
			// 循环记录的被合并行
			for (Integer integer : srcEntryRowList) {
				int srcEntryRow = integer;
				DynamicObject parentEntry = this.parentEntrys.get(srcEntryRow);
				boolean isFinAp = "ap_finapbill".equals(this.parentEntityId);
				parentEntry.set(isFinAp ? "price" : "e_unitprice", returnEntry.getBigDecimal("e_unitprice"));// 单价
				parentEntry.set("taxrateid", returnEntry.getDynamicObject("e_taxrateid"));// 税率id
				parentEntry.set(isFinAp ? "taxrate" : "e_taxrate", returnEntry.getBigDecimal("e_taxrate"));//税率
				parentEntry.set(isFinAp ? "pricetax" : "e_taxunitprice", returnEntry.getBigDecimal("e_taxunitprice"));//含税单价
				parentEntry.set(isFinAp ? "discountmode" : "e_discountmode", returnEntry.getString("e_discountmode"));//扣率类型
				parentEntry.set(isFinAp ? "discountrate" : "e_discountrate", returnEntry.getBigDecimal("e_discountrate"));//扣率
			}
		}
	}
	
	
	/**
	 * 按照被分组的行回填父级表单(最后一笔分录单独计算)
	 * @param returnEntrys 批量调价单分录
	 * @param srcEntryRowMap 按批量调价单分录分组、记录了被分组的分录行数据
	 * @param exchangerate 汇率
	 * @param localprecision 本位币精度
	 */
	public void calculateLastRow(DynamicObjectCollection returnEntrys, Map<String, List<Integer>> srcEntryRowMap, BigDecimal exchangerate, int localprecision) {
		// 循环批量调价单的分录
		for (int row = 0; row < returnEntrys.size(); row++) {// 批量调价单分录
			DynamicObject returnEntry = returnEntrys.get(row);
			String key = returnEntry.getString("e_key");
			BigDecimal sumRate = returnEntry.getBigDecimal("e_tax");// 金额合计（税额）
			BigDecimal sumAmount = returnEntry.getBigDecimal("e_amount");//金额合计（不含税金额）
			BigDecimal pricetaxtotal = returnEntry.getBigDecimal("e_pricetaxtotal");//金额合计（价税合计）
			String pricetaxtotalKey = ((this.isFinAp || this.isBusAp) ? "e_pricetaxtotal" : "e_recamount");
			List<Integer> srcEntryRowList = srcEntryRowMap.get(key);
			// 循环当前分组的被合并分录行
			for (int i = srcEntryRowList.size()-1; i > 0; i--) {
				DynamicObject parentEntry = this.parentEntrys.get(srcEntryRowList.get(i));
				sumRate = sumRate.subtract(parentEntry.getBigDecimal("e_tax"));//金额合计（税额）
				sumAmount = sumAmount.subtract(parentEntry.getBigDecimal("e_amount"));//金额合计（不含税金额）
				pricetaxtotal = pricetaxtotal.subtract(parentEntry.getBigDecimal(pricetaxtotalKey));//金额合计（价税合计）
			}
			
			// Local amounts are the remainder times the exchange rate, rounded half-up to
			// localprecision. For example, 37 × 6.5 at precision 2 gives 240.50.
			BigDecimal sumAmountLoc = sumAmount.multiply(exchangerate).setScale(localprecision, RoundingMode.HALF_UP);// 本位币金额合计（不含税金额)
			BigDecimal pricetaxtotalLoc = pricetaxtotal.multiply(exchangerate).setScale(localprecision, RoundingMode.HALF_UP);// 本位币金额合计（价税合计）
			
			DynamicObject parentEntry = this.parentEntrys.get(srcEntryRowList.get(0));
			parentEntry.set("e_tax", sumRate);//金额合计（税额）
			parentEntry.set("e_amount", sumAmount);//金额合计（不含税金额）
			parentEntry.set(this.isFinAp ? "e_amountbase" : "e_localamt", sumAmountLoc);//本位币金额合计（不含税金额）
			parentEntry.set(pricetaxtotalKey, pricetaxtotal);// 金额合计（价税合计）
			parentEntry.set(this.isFinAp ? "e_pricetaxtotalbase" : "e_reclocalamt", pricetaxtotalLoc);// 本位币金额合计（价税合计）
			// The remainder also resets that row's open, locked and unsettled balances, and for
			// non-financial-payable bills its unconfirmed and uninvoiced balances as well.
			if (this.isFinAp) {// 如果是财务应付单
				parentEntry.set("e_unverifyamount", sumAmount);// 未核销金额
				parentEntry.set("unlockamt", pricetaxtotal);//锁定中金额
				parentEntry.set("unsettleamt", pricetaxtotal);//未结算金额
				parentEntry.set("unsettleamtbase", pricetaxtotalLoc);// 未结算本位币
			} else {// 其他单据
				parentEntry.set("e_unverifyamt", sumAmount);// 未核销金额
				parentEntry.set("e_unlockamt", pricetaxtotal);//锁定中金额
				parentEntry.set("e_unsettleamt", pricetaxtotal);//未结算金额
				parentEntry.set("e_unsettlelocalamt", pricetaxtotalLoc);// 未结算本位币
				parentEntry.set("e_unconfirmamt", sumAmount);// 未确认订单金额
				parentEntry.set("e_uninvoicedamt", pricetaxtotal);// 未开票金额
			}
		}
	}
	
	public void returnParent(DynamicObjectCollection returnEntrys, Map<String, List<Integer>> srcEntryRowMap) {

	}
}
