/*
 * Drives the right-hand side of the settlement console. It loads a main-side grid and an
 * assisting-side grid for the current settlement relation, checks what the user enters and
 * selects, and runs manual settlement or clearing on the selection. The settlement relation picks
 * the pair of entity numbers that cacheEntityNum stores in the page cache; those entries choose
 * the bill data providers, and the providers supply the rows that fillGridValue writes into
 * mainbill and asstbill. Filters travel as JSON through the mainfilter and asstfilter model fields
 * and come from the query dialog, a default filter scheme or bill ids passed by a hyperlink.
 * settle calls verify first, which can open a confirmation dialog whose close callback calls
 * settle again; it then settles inside a transaction under mutex control and reloads the grids.
 */
package kd.fi.arapcommon.service.settleconsole;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.exception.ManaulSettleQueryException;
import kd.fi.arapcommon.filterscheme.FilterSchemeHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApLicenseServiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.ext.ManualSettleExtColumnHelper;
import kd.fi.arapcommon.service.ext.SettleExtDataListKeyVO;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.SettleHelper;
import kd.fi.arapcommon.service.helper.TxSettleServiceHelper;
import kd.fi.arapcommon.service.manualsettle.ManualProviderParam;
import kd.fi.arapcommon.service.manualsettle.ManualSettleServletBillProviderFactory;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.ManualSettleParam;

/**
 * The view and plugin are held through the base handler. The grid field lists are cached per
 * instance, while the two provider fields are overwritten on every getMainProvider or
 * getAsstProvider call.
 */
public class SettleConsoleRightHandler extends SettleConsoleBaseHandler {
	/**
	 * Entity number queried by setTotalAmount and setTotalPlanAmount. Only the four-argument
	 * constructor sets it; the no-argument constructor leaves it null.
	 */
	private String entityName;
	/**
	 * Filled lazily by getMainGridFields with the mainbill field keys in grid order. It serves as
	 * the column list of the main value setter and as the field list that getBillDataProviderParam
	 * passes to providers.
	 */
	private List<String> mainListFields;
	/**
	 * Filled lazily by getAsstGridFields. The asstbill value setter takes its column order from
	 * this list.
	 */
	private List<String> asstListFields;
	/**
	 * Holds the last provider built by getMainProvider. A fresh one comes from the factory on each
	 * call, so this field only mirrors the most recent result.
	 */
	private IBillDataProvider mainProvider;
	private IBillDataProvider asstProvider;
	/**
	 * Permission item key that settle passes to BaseDataHelper.checkCurrentUserPermission. It is
	 * used as an opaque value.
	 */
	private static final String PERMISSION_SETTLE="/SJ=C433GRR6";
	/**
	 * Sets none of this class's fields, so the view-dependent methods and entityName rely on the
	 * other constructor.
	 */
	public SettleConsoleRightHandler() {
	}
	
	/**
	 * entityName is kept for the total-amount queries; initEntityName goes to the base handler
	 * together with the view and plugin.
	 */
	public SettleConsoleRightHandler(IFormView view,AbstractFormPlugin plugin, String entityName,String initEntityName) {
		super(view,plugin,initEntityName);
		this.entityName=entityName;
	}

	/**
	 * Registers row-click listeners on both grids, so each click recomputes the matching summary
	 * label from the current selection. Each call adds another pair of listeners, so it should run
	 * once after the controls exist.
	 */
	@Override
	public void addListeners() {
		EntryGrid apGrid = getControl("mainbill");
		apGrid.addRowClickListener(new RowClickEventListener() {
			@Override
			public void entryRowClick(RowClickEvent evt) {
				EntryGrid entryGrid = (EntryGrid) evt.getSource();
				// 主方合计标签
				calCurSettleAmt(entryGrid, "summary_main", "currency", "cursettleamt");
			}

		});
		EntryGrid payGrid = getControl("asstbill");
		payGrid.addRowClickListener(new RowClickEventListener() {
			@Override
			public void entryRowClick(RowClickEvent evt) {
				EntryGrid entryGrid = (EntryGrid) evt.getSource();
				// 辅方合计标签
				calCurSettleAmt(entryGrid, "summary_asst", "asst_currency", "asst_cursettleamt");
			}
		});
	}

	/**
	 * Reacts to edits of settle amounts, exchange rates and local amounts on either grid, reading
	 * only the first ChangeData entry. Amount edits are checked and, on failure, reverted through
	 * setEntryField. Once an amount passes, the summary and local amount are refreshed. A rate
	 * edit recomputes the local amount, and a local-amount edit derives the rate back.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		int rowIndex = changeData[0].getRowIndex();
		Object oldValue=changeData[0].getOldValue();
		String name = e.getProperty().getName();

		// The checks run in this order: magnitude, then zero, then sign. With enableamt -500, an
		// input of -600 fails the first, 0 fails the second, and 200 fails the third because 200 ×
		// -500 < 0. Each failure restores oldValue and stops before the total or local amount
		// changes.
		if ("cursettleamt".equals(name)) {// 主方本次结算金额
			BigDecimal curSettleAmt = (BigDecimal) newValue;
			EntryGrid entryGrid = getControl("mainbill");
			DynamicObject focusRow = getModel().getEntryRowEntity("mainbill", rowIndex);
			BigDecimal unSettleAmt=focusRow.getBigDecimal("enableamt");
			if(curSettleAmt.abs().compareTo(unSettleAmt.abs()) > 0) {
				getView().showTipNotification(ResManager.loadKDString("输入的本次结算金额不能超过允许结算金额。","SettleConsoleRightHandler_0", "fi-arapcommon", new Object[0]));
				setEntryField("mainbill", "cursettleamt", oldValue, rowIndex);
				return;
			}
			if(curSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
				getView().showTipNotification(ResManager.loadKDString("输入的本次结算金额不能为0。","SettleConsoleRightHandler_1", "fi-arapcommon", new Object[0]));
				setEntryField("mainbill", "cursettleamt", oldValue, rowIndex);
				return;
			}
			if(curSettleAmt.multiply(unSettleAmt).compareTo(BigDecimal.ZERO)<0) {
				getView().showTipNotification(ResManager.loadKDString("输入的本次结算金额方向不能改变。","SettleConsoleRightHandler_2", "fi-arapcommon", new Object[0]));
				setEntryField("mainbill", "cursettleamt", oldValue, rowIndex);
				return;
			}
			// The summary is refreshed only after the value has passed every check, so the label
			// does not reflect a rejected amount.
			calCurSettleAmt(entryGrid, "summary_main","currency", "cursettleamt");// 汇总
			// The rate is read from the same row. getLocamtByQuotation derives the local amount
			// from the row's quotation mode and rounds it to the base currency's amtprecision.
			BigDecimal exchangeRate = (BigDecimal) getModel().getValue("exchangerate", rowIndex);
			DynamicObject basecurrency = focusRow.getDynamicObject("basecurrency");
			int baseAmtPrecision = basecurrency.getInt("amtprecision");
			String quotation = focusRow.getString("quotation");
			BigDecimal locamt = CommonSettleServiceHelper.getLocamtByQuotation(quotation, curSettleAmt,
					exchangeRate, baseAmtPrecision);
			// Written through setEntryField so that the grid selection survives the row refresh.
			setEntryField("mainbill", "cursettlelocamt", locamt, rowIndex);
		} else if ("asst_cursettleamt".equals(name)) {// 辅方本次结算金额
			// Same three checks as the main branch, but against asst_unsettleamt and reverting
			// asst_cursettleamt.
			BigDecimal curSettleAmt = (BigDecimal) newValue;
			EntryGrid entryGrid = getControl("asstbill");
			DynamicObject focusRow = getModel().getEntryRowEntity("asstbill", rowIndex);
			BigDecimal unSettleAmt=focusRow.getBigDecimal("asst_unsettleamt");
			if(curSettleAmt.abs().compareTo(unSettleAmt.abs()) > 0) {
				getView().showTipNotification(ResManager.loadKDString("输入的本次结算金额不能超过允许结算金额。","SettleConsoleRightHandler_0", "fi-arapcommon", new Object[0]));
				setEntryField("asstbill", "asst_cursettleamt", oldValue, rowIndex);
				return;
			}
			if(curSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
				getView().showTipNotification(ResManager.loadKDString("输入的本次结算金额不能为0。","SettleConsoleRightHandler_1", "fi-arapcommon", new Object[0]));
				setEntryField("asstbill", "asst_cursettleamt", oldValue, rowIndex);
				return;
			}
			if(curSettleAmt.multiply(unSettleAmt).compareTo(BigDecimal.ZERO)<0) {
				getView().showTipNotification(ResManager.loadKDString("输入的本次结算金额方向不能改变。","SettleConsoleRightHandler_2", "fi-arapcommon", new Object[0]));
				setEntryField("asstbill", "asst_cursettleamt", oldValue, rowIndex);
				return;
			}
			calCurSettleAmt(entryGrid, "summary_asst", "asst_currency", "asst_cursettleamt");// 汇总
			BigDecimal exchangeRate = (BigDecimal) getModel().getValue("asst_exchangerate", rowIndex);
			DynamicObject asst_basecurrency = focusRow.getDynamicObject("asst_basecurrency");
			int asstBaseAmtPrecision = asst_basecurrency.getInt("amtprecision");
			String asstQuotation = focusRow.getString("asst_quotation");
			BigDecimal asstLocamt = CommonSettleServiceHelper.getLocamtByQuotation(asstQuotation, curSettleAmt,
					exchangeRate, asstBaseAmtPrecision);
			setEntryField("asstbill", "asst_cursettlelocamt", asstLocamt, rowIndex);
		} else if ("exchangerate".equals(name)) {// 主方汇率
			BigDecimal exchangeRate = (BigDecimal) newValue;
			BigDecimal curSettleAmt = (BigDecimal) getModel().getValue("cursettleamt", rowIndex);
			DynamicObject focusRow = getModel().getEntryRowEntity("mainbill", rowIndex);
			DynamicObject basecurrency = focusRow.getDynamicObject("basecurrency");
			int baseAmtPrecision = basecurrency.getInt("amtprecision");
			String quotation = focusRow.getString("quotation");
			BigDecimal locamt = CommonSettleServiceHelper.getLocamtByQuotation(quotation, curSettleAmt,
					exchangeRate, baseAmtPrecision);
			setEntryField("mainbill", "cursettlelocamt", locamt,rowIndex);
		} else if ("asst_exchangerate".equals(name)) {// 辅方汇率
			BigDecimal exchangeRate = (BigDecimal) newValue;
			BigDecimal curSettleAmt = (BigDecimal) getModel().getValue("asst_cursettleamt", rowIndex);
			DynamicObject focusRow = getModel().getEntryRowEntity("asstbill", rowIndex);
			DynamicObject asst_basecurrency = focusRow.getDynamicObject("asst_basecurrency");
			int asstBaseAmtPrecision = asst_basecurrency.getInt("amtprecision");
			String asstQuotation = focusRow.getString("asst_quotation");
			BigDecimal asstLocamt = CommonSettleServiceHelper.getLocamtByQuotation(asstQuotation, curSettleAmt,
					exchangeRate, asstBaseAmtPrecision);
			setEntryField("asstbill", "asst_cursettlelocamt", asstLocamt,rowIndex);
		} else if ("cursettlelocamt".equals(name)) {// 主方本次结算本位币金额
			BigDecimal cursettleLocAmt = (BigDecimal) newValue;
			BigDecimal curSettleAmt = (BigDecimal) getModel().getValue("cursettleamt", rowIndex);
			if (curSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
				setEntryField("mainbill", "exchangerate", cursettleLocAmt.divide(curSettleAmt, 10, RoundingMode.HALF_UP),rowIndex);
			}
		} else if ("asst_cursettlelocamt".equals(name)) {// 辅方本次结算本位币金额
			BigDecimal cursettleLocAmt = (BigDecimal) newValue;
			BigDecimal curSettleAmt = (BigDecimal) getModel().getValue("asst_cursettleamt", rowIndex);
			if (curSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
				setEntryField("asstbill", "asst_exchangerate", cursettleLocAmt.divide(curSettleAmt, 10, RoundingMode.HALF_UP),rowIndex);
			}
		}
	}
	/**
	 * Opens the AR or AP query dialog modally. It passes the settle org, the relation, both entity
	 * numbers, each provider's filter keys and default filter, the current filters and the active
	 * scheme. The result returns to closedCallBack under action id query.
	 */
	@Override
	public void query() {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(isAr()?"ar_settlequery":"ap_settlequery");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		// settleorg must already be set, since getPkValue is called on it directly.
		DynamicObject org = (DynamicObject) getModel().getValue("settleorg");
		Map<String,Object> customeParams=new HashMap<>();
		customeParams.put("settleorg",org.getPkValue());
		customeParams.put("settlerelation", getSettleRelation());
		customeParams.put("mainEntity", getPageCache().get("mainEntity"));
		customeParams.put("mainFilterKeys", getMainProvider().getFilterFieldKeys());
		customeParams.put("mainFilterDefault", getMainProvider().getDefaultFilter());
		// A stored JSON filter takes precedence over the provider's default; an empty string falls
		// back to the default.
		String mainFilterJson = (String)getModel().getValue("mainfilter");
		FilterCondition mainFilter=getMainProvider().getDefaultFilter();
		if(!StringUtils.isEmpty(mainFilterJson)) {
			mainFilter=SerializationUtils.fromJsonString(mainFilterJson, FilterCondition.class);
		}
		// Assisting-side keys and filter are sent only when an assisting grid is loaded, which
		// excludes the two liquidation relations.
		if(isLoadAsstInfo()) {
			customeParams.put("asstEntity", getPageCache().get("asstEntity"));
			customeParams.put("asstFilterKeys", getAsstProvider().getFilterFieldKeys());
			customeParams.put("asstFilterDefault", getAsstProvider().getDefaultFilter());
			String asstFilterJson = (String)getModel().getValue("asstfilter");
			FilterCondition asstFilter=getAsstProvider().getDefaultFilter();
			if(!StringUtils.isEmpty(asstFilterJson)) {
				asstFilter=SerializationUtils.fromJsonString(asstFilterJson, FilterCondition.class);
			}
			customeParams.put("asstFilter", asstFilter);
		}
		customeParams.put("mainFilter", mainFilter);
		
		IPageCache pageCache = getPageCache();
		customeParams.put("schemeid", pageCache.get("schemeid"));
		customeParams.put("schemename", pageCache.get("schemename"));
		fsp.setCustomParams(customeParams);
		// Action id query routes the dialog result to the first branch of closedCallBack.
		fsp.setCloseCallBack(new CloseCallBack(plugin,"query"));
		getView().showForm(fsp);
	}
	
	
	/**
	 * Handles two kinds of return. For query, it stores the scheme id and name plus both filters
	 * as JSON, then reloads the grids. For operationConfirm, it records the confirmation, saves
	 * the user's don't-ask-again choice and runs settle again.
	 */
	public void closedCallBack(ClosedCallBackEvent callback) {
		String actionId = callback.getActionId();
		// A cancelled dialog returns null data, which leaves filters and grids as they were.
		if (callback.getReturnData() != null && "query".equals(actionId)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> returnData = (Map<String, Object>) callback.getReturnData();
			IPageCache pageCache = getPageCache();
			pageCache.put("schemeid".toString(), (String)returnData.get("schemeid".toString()));
			pageCache.put("schemename".toString(), (String)returnData.get("schemename".toString()));
			FilterCondition mainFilter = (FilterCondition)returnData.get("mainFilter".toString());
			getModel().setValue("mainfilter", SerializationUtils.toJsonString(mainFilter));
			FilterCondition asstFilter = (FilterCondition)returnData.get("asstFilter".toString());
			getModel().setValue("asstfilter", SerializationUtils.toJsonString(asstFilter));
			this.fillGridValue();
		}

		if ("operationConfirm".equals(actionId)) {
			if(callback.getReturnData() != null) {
				// This flag lets the second settle run get past the amount-mismatch confirmation
				// in verify, which removes the flag again.
				getView().getPageCache().put("operationConfirm","ok");
				long userId = RequestContext.get().getCurrUserId();
				@SuppressWarnings("unchecked")
				Map<Object, Object> returnData = (Map<Object, Object>) callback.getReturnData();
				boolean nexthide = (boolean) returnData.get("nexthide");
				String cacheKey = isAr() ? "ar_manualSettleNextHide" : "ap_manualSettleNextHide";
				// The setting key is per user and per AR/AP side, stored as 1 or 0, and read back
				// by getManualSettleNextHide.
				boolean manualSettleNextHideRes = UserConfigServiceHelper.setSetting(userId, cacheKey, nexthide ? "1" : "0");
				// settle runs again only if the setting was saved. Otherwise the ok flag stays
				// cached, and the next settle attempt consumes it without asking.
				if(manualSettleNextHideRes) {
					settle();
				}
			}
		}
	}
	
	/**
	 * Chooses the filters whenever the console is reset. A hyperlink entry, signalled by a
	 * finapbills or finarbills custom parameter, builds bill-number filters from the passed ids;
	 * any other entry uses the default query scheme. The current relation is cached last, so the
	 * next call can tell whether it changed.
	 */
	@Override
	public void resetFilter() {
		String settleRelation = getSettleRelation();
		FormShowParameter formShowParameter=getView().getFormShowParameter();
		Object apCustomParam = formShowParameter.getCustomParam("finapbills");
		Object arCustomParam = formShowParameter.getCustomParam("finarbills");
		String cacheSettleRelation = getPageCache().get("settlerelation");
		if(!ObjectUtils.isEmpty(apCustomParam)||!ObjectUtils.isEmpty(arCustomParam)) {
			//超链接进入
			byHyperLinkSetFilter(formShowParameter, cacheSettleRelation);
			// datascope prebill is cached so that getBillDataProviderParam later sets onlyShowPre
			// on the providers.
			Object dataScope = formShowParameter.getCustomParam("datascope");
			if("prebill".equals(dataScope)) {
				getPageCache().put("datascope", (String)dataScope);
			}
		}else {
			noByHyperLinkSetFilter(cacheSettleRelation);
		} 
		getPageCache().put("settlerelation", settleRelation);
	}
	
	/**
	 * Empties both JSON filters and the scheme id; the cached scheme name is left as it was.
	 */
	private void clearFilter() {
		getModel().setValue("mainfilter", "");
		getModel().setValue("asstfilter", "");
		getPageCache().put("schemeid", "");
	}
	
	/**
	 * The hyperlink setup runs only on first entry or when the relation differs from the cached
	 * one. On a repeat call with the same relation it may clear the filters and writes the current
	 * node back to the cache.
	 */
	private void byHyperLinkSetFilter(FormShowParameter formShowParameter,String cacheSettleRelation) {
		String settleRelation = getSettleRelation();
		Object apCustomParam = formShowParameter.getCustomParam("finapbills");
		Object arCustomParam = formShowParameter.getCustomParam("finarbills");
		String node = getPageCache().get("node");
		String oldNode = getPageCache().get("oldnode");
		List<Long> billIds=new ArrayList<Long>(8);
		if (StringUtils.isEmpty(cacheSettleRelation) || !settleRelation.equals(cacheSettleRelation)) {
			List<String> strArray = null;
			if(isAr()) {
				// The custom parameter is a JSON array of id strings, and blank entries are
				// skipped; for example, ["101","","205"] yields ids 101 and 205.
				strArray = JSON.parseArray(arCustomParam.toString(), String.class);
				for(String str : strArray) {
					if(StringUtils.isNotBlank(str)) {
						billIds.add(Long.valueOf(str)); 
					}
				}
				DynamicObject[] bills = BusinessDataServiceHelper.load("ar_finarbill", "id,billno,org,asstacttype,asstact,currency,billstatus,settlestatus",new QFilter[]{new QFilter("id", "in",billIds)});
				// Org and counterparty are taken from bills[0] alone; the other loaded bills
				// contribute only their bill numbers to the filter that setServletFilterValue
				// builds.
				if(!ObjectUtils.isEmpty(bills) && bills.length > 0) {
					Long orgId = bills[0].getLong("org.id");
					getModel().setValue("settleorg", orgId);
					getPageCache().put("org", orgId.toString());
					setServletFilterValue(bills);
					// submitsettle comes from the caller's parameters and is cached as a string
					// for later steps.
					boolean submitSettle=(boolean) formShowParameter.getCustomParam("submitsettle");
					String billStatus =(String) formShowParameter.getCustomParam("billstatus");
					// When the caller passes status B, the settlerelation field is locked, so the
					// relation cannot be switched on this entry.
					if("B".equals(billStatus)) {
						getView().setEnable(Boolean.FALSE, "settlerelation");
					}
					getPageCache().put("submitsettle", String.valueOf(submitSettle));
					// The counterparty master id is used to focus the tree node and record
					// node/oldnode, but only when oldnode is empty or already equals it; a
					// different earlier choice is kept.
					Long asstactId = bills[0].getLong("asstact.masterid");
					//选中联查单据上往来户树节点
					if(StringUtils.isEmpty(oldNode) || oldNode.equals(asstactId.toString())) {
						TreeView treeView = getControl("treeview");
						TreeNode root = new TreeNode(null, asstactId.toString(), "", false);
						treeView.focusNode(root);
						getPageCache().put("node", String.valueOf(asstactId));
						getPageCache().put("oldnode", String.valueOf(asstactId));
					}
				}
			}else {
				strArray = JSON.parseArray(apCustomParam.toString(), String.class);
				for(String str : strArray) {
					if(StringUtils.isNotBlank(str)) {
						billIds.add(Long.valueOf(str));
					}
				}
				DynamicObject[] bills = BusinessDataServiceHelper.load("ap_finapbill", "id,billno,org,asstacttype,asstact,currency,billstatus,settlestatus",new QFilter[]{new QFilter("id", "in",billIds)});
				if(!ObjectUtils.isEmpty(bills) && bills.length > 0) {
					Long orgId = bills[0].getLong("org.id");
					getModel().setValue("settleorg", orgId);
					getPageCache().put("org", orgId.toString());
					setServletFilterValue(bills);
					boolean submitSettle=(boolean) formShowParameter.getCustomParam("submitsettle");
					String billStatus = (String) formShowParameter.getCustomParam("billstatus");
					if("B".equals(billStatus)) {
						getView().setEnable(Boolean.FALSE, "settlerelation");
					}
					getPageCache().put("submitsettle", String.valueOf(submitSettle));
					Long asstactId = bills[0].getLong("asstact.masterid");
					//选中联查单据上往来户树节点
					if(StringUtils.isEmpty(oldNode) || oldNode.equals(asstactId.toString())) {
						TreeView treeView = getControl("treeview");
						TreeNode root = new TreeNode(null, asstactId.toString(), "", false);
						treeView.focusNode(root);
						getPageCache().put("node", String.valueOf(asstactId));
						getPageCache().put("oldnode", String.valueOf(asstactId));
					}
				}
			}
			// The scheme id is reset because the filters now come from the linked bills rather
			// than a saved scheme.
			getPageCache().put("schemeid", "");
		} else {
			// On a repeat call with the same relation, clearFilter runs when filterIsEmpty returns
			// false, that is, when both filters are empty or both parse to no filter rows.
			if(!filterIsEmpty()) {
				clearFilter();
			}
			// Writes the node read at the start back to the cache unchanged.
			getPageCache().put("node", node);
		}
	
	}
	
	/**
	 * On a new or changed relation, loads the default scheme of the matching query form. It copies
	 * the scheme's mainfilter and asstfilter JSON into the model and caches the scheme id and
	 * name. Without a default scheme, both filters and the scheme id are cleared.
	 */
	private void noByHyperLinkSetFilter(String cacheSettleRelation) {
		String settleRelation = getSettleRelation();
		if(StringUtils.isEmpty(cacheSettleRelation) || !settleRelation.equals(cacheSettleRelation)) {
			FilterSchemeHelper filterSchemeHelper = new FilterSchemeHelper(isAr() ? "ar_settlequery" : "ap_settlequery");
			DynamicObject scheme = filterSchemeHelper.getDefaultSchemeStr();
			if (ObjectUtils.isEmpty(scheme)) {
				clearFilter();
			} else {
				String schemeStr = scheme.getString("schemestr_tag");
				@SuppressWarnings("unchecked")
				Map<String, Object> schemeMap = (Map<String, Object>) SerializationUtils.fromJsonString(schemeStr, Map.class);
				String schemeMainfilter = (String) schemeMap.get("mainfilter");
				String schemeAsstfilter = (String) schemeMap.get("asstfilter");
				getModel().setValue("asstfilter", schemeAsstfilter);
				getModel().setValue("mainfilter", schemeMainfilter);
				getPageCache().put("schemeid", String.valueOf(scheme.getLong("id")));
				getPageCache().put("schemename", scheme.getString("name"));
			}
		} else {
			// An unchanged relation follows the same filterIsEmpty rule as byHyperLinkSetFilter.
			if(!filterIsEmpty()) {
				clearFilter();
			}
		}
	}
	
	/**
	 * Reloads the main grid, then the assisting grid when one applies. A query exception stops the
	 * reload where it was thrown. Error code MANUALSETTLE_QUERY is shown as a five-second tip; any
	 * other code is shown as an error notification.
	 */
	@Override
	public void fillGridValue() {
		try {
			fillMainGrid();
			if(isLoadAsstInfo()) {
				fillAsstGrid();
			}
		}catch (ManaulSettleQueryException e) {
			ErrorCode errorCode = e.getErrorCode();
			if ("MANUALSETTLE_QUERY".equals(errorCode.getCode())) {
				getView().showTipNotification(e.getMessage(),5000);
			} else {
				getView().showErrorNotification(e.getMessage());
			}
		}
		// Both summary labels are hidden after a reload; they come back on the next row click or
		// amount edit, which recomputes them.
		getView().setVisible(Boolean.FALSE, "summary_main","summary_asst");
	}
	
	
	/**
	 * Opens ap_checkverifybill modally in add-new status with bustype settle, the settle org id
	 * and the relation. Without a settle org it only shows a tip.
	 */
	@Override
	public void billCheck()
	{
		FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);

        IDataModel m = getModel();
        parameter.setCustomParam("bustype", "settle");
        DynamicObject org = (DynamicObject)m.getValue("settleorg");
        if(org==null) {
        	getView().showTipNotification(ResManager.loadKDString("结算组织条件不能为空。","SettleConsoleRightHandler_4", "fi-arapcommon", new Object[0]));
        	return;
        }
        parameter.setCustomParam("org", org.getLong("id"));
        parameter.setCustomParam("settlerelation", getSettleRelation());
        parameter.setFormId("ap_checkverifybill");

        getView().showForm(parameter);
	}

	/**
	 * Pushes the selected main-grid bills into a liquidation bill. All selected rows must share
	 * one billtype. ap_finapbill, cas_paybill and ap_paidbill go to ap_liquidation; any other type
	 * goes to ar_liquidation. Returns false when a precondition fails, otherwise the result of
	 * pushAndShow.
	 */
	@Override
	public boolean clearing() {
		EntryGrid mainGrid = getControl("mainbill");
		int[] mainSelectRows = mainGrid.getSelectRows();
		if (mainSelectRows.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择要清理的单据。", "SettleConsoleRightHandler_22", "fi-arapcommon", new Object[0]));
			return false;
		}
		
		DynamicObject org = (DynamicObject) getModel().getValue("settleorg");
		if(org==null) {
        	getView().showTipNotification(ResManager.loadKDString("结算组织条件不能为空。","SettleConsoleRightHandler_4", "fi-arapcommon", new Object[0]));
        	return false;
        }
		
		Map<String, Set<Long>> selectBillIdsByBillKey = new HashMap<>(1);
		String mainBillKey;
		// Ids are grouped by billtype. Selecting two ap_finapbill rows and one cas_paybill row
		// gives two keys, which the size check below rejects.
		for (int mainSelectRow : mainSelectRows) {
			DynamicObject mainRow = getModel().getEntryRowEntity("mainbill", mainSelectRow);
			Long pk = (Long) mainRow.getLong("id");
			String mainBillKey2 = mainRow.getString("billtype");
			mainBillKey = mainBillKey2;
			Set<Long> ids = selectBillIdsByBillKey.get(mainBillKey);
			if (ObjectUtils.isEmpty(ids)) {
				// The new set is sized to the selection count, since one type may hold every
				// selected row.
				ids = new HashSet<>(mainSelectRows.length);
				ids.add(pk);
			} else {
				ids.add(pk);
			}

			selectBillIdsByBillKey.put(mainBillKey, ids);
		}

		if (selectBillIdsByBillKey.size() != 1) {
			getView().showTipNotification(ResManager.loadKDString("请选择相同单据类型的单据进行清理。", "SettleConsoleRightHandler_24", "fi-arapcommon", new Object[0]));
			return false;
		}
		
		String liquidateBillKey;
		Map.Entry<String, Set<Long>> selectBills = selectBillIdsByBillKey.entrySet().iterator().next();
		mainBillKey = selectBills.getKey();
		Set<Long> selectIds = selectBills.getValue();

		if ( "ap_finapbill".equals(mainBillKey)|| "cas_paybill".equals(mainBillKey) || "ap_paidbill".equals(mainBillKey)) {
			liquidateBillKey="ap_liquidation";
		} else {
			liquidateBillKey = "ar_liquidation";
		}
		
		// For cash pay or receive bills, the ids are passed as strings to the
		// unfinished-transaction validation before any push is attempted.
		String mainEntity = getPageCache().get("mainEntity");
		if ("cas_paybill".equals(mainEntity)) {
			TxSettleServiceHelper.validatePayBillIsExistUnfinishedTx(
				selectIds.stream().map(String::valueOf).collect(Collectors.toList()));
		} else if ("cas_recbill".equals(mainEntity)) {
			TxSettleServiceHelper.validateRecBillIsExistUnfinishedTx(
				selectIds.stream().map(String::valueOf).collect(Collectors.toList()));
		}
		
		// The settle org id goes to the push as the orgId custom parameter in string form.
		Map<String, String> customParam = new HashMap<>(1);
		customParam.put("orgId", org.getString("id"));
		return BOTPNewHelper.pushAndShow(mainBillKey, liquidateBillKey, selectIds, customParam, getView());
	}
	
	/**
	 * Builds PushArgs for one conversion rule, with rights granted, app id ar and a fixed set of
	 * conversion flags, then pushes. One target, whether a cache page or a saved bill, opens that
	 * bill; several open the multi-bill view; none, or a failed push, shows the push report.
	 * Returns true only when targets were shown.
	 */
	@Deprecated
	protected boolean pushAndShow(String sourceEntity, String targetEntity, String ruleId, List<ListSelectedRow> selectedRows, Long orgId) {
		PushArgs args = new PushArgs();
		args.setSourceEntityNumber(sourceEntity);
		args.setTargetEntityNumber(targetEntity);
		args.setRuleId(ruleId);
		args.setHasRight(true);
		args.setSelectedRows(selectedRows);
		args.setAppId("ar");

		args.addCustomParam("bos_max_push_rows", ArApHelper.getMaxPushRows());
		args.addCustomParam("bos_support_bigdata_aysn", "true");
		args.addCustomParam("botp_requiredatamutex", "true");
		args.addCustomParam("ishasright", "true");
		args.addCustomParam("specialdataperm_currentappid", "ar");
		args.addCustomParam("skipbillnovalidatorabstractcoderule", "false");
		args.addCustomParam("botp_outformula", "false");
		args.addCustomParam("botp_isstrict", "false");
		args.addCustomParam("skipbillnovalidator", "false");
		args.addCustomParam("isstrict", "false");
		args.addCustomParam("ignoreassignperson", "false");
		args.addCustomParam("orgId", orgId.toString());
		IFormView parentView = getView();

		ConvertOperationResult result = ConvertServiceHelper.push(args);

		// Cache pages and saved target bills are counted together; for example, one cache page
		// plus zero bills takes the single-bill path.
		if (result.isSuccess() && result.getCachePageIds().size() + result.getTargetBillIds().size() != 0) {
			if (result.getCachePageIds().size() + result.getTargetBillIds().size() == 1) {
				Push.showTargetBill(parentView, args, result, false);
				getView().sendFormAction(parentView);
				return true;
			}
			Push.showMultiTargetBills(parentView, args, result, false);
			getView().sendFormAction(parentView);
			return true;
		}

		Push.showReport(getView(), args, result);
		return false;
	}
	
	/**
	 * Checks, in order, the licence (only under app dhc), the settle org, finished initialization,
	 * the settle permission and verify. Each failure returns false with a message. It then settles
	 * the selected rows of both grids in one transaction, reloads the grids and reports how many
	 * settle records were created.
	 */
	@Override
	public boolean settle() {
		String appId = getView().getFormShowParameter().getAppId();
		//dhc应用下校验许可
		if("dhc".equalsIgnoreCase(appId)){
			String formId = getView().getFormShowParameter().getFormId();
			String entityName =FormMetadataCache.getFormConfig(formId).getEntityTypeId();
			String mainAppId = isAr() ? "/BBRH+122=39" : "+HKZHSKFXOX";
			LicenseCheckResult checkResult = ArApLicenseServiceHelper.check(mainAppId,entityName);
			if(!checkResult.getHasLicense()){
				getView().showErrorNotification(checkResult.getMsg());
				return false;
			}
		}
		
		DynamicObject org = (DynamicObject) getModel().getValue("settleorg");
		if(org==null) {
			getView().showTipNotification(ResManager.loadKDString("结算组织条件不能为空。","SettleConsoleRightHandler_4", "fi-arapcommon", new Object[0]));
			return false;
		}
		if(!orgIsfinishinit(org.getLong("id"))) {
			getView().showTipNotification(ResManager.loadKDString("结算组织未进行“结束初始化”。","SettleConsoleRightHandler_5", "fi-arapcommon", new Object[0]));	
			return false;
		}
		// The permission check uses app ar when the form entity name contains ar, and ap
		// otherwise.
		if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), getModel().getDataEntityType().getName().contains("ar") ? "ar" : "ap", getModel().getDataEntityType().getName(), PERMISSION_SETTLE)) {
			getView().showTipNotification(ResManager.loadKDString("很抱歉，您没有结算工作台的“结算”权限，请联系管理员。", "SettleConsoleRightHandler_25", "fi-arapcommon", new Object[0]));
			return false;
		}
		if(!verify()) {
			return false;
		}
		EntryGrid mainGrid = getControl("mainbill");
		int[] mainSelectRows = mainGrid.getSelectRows();
		EntryGrid asstGrid =  getControl("asstbill");
		int[] asstSelectRows = asstGrid.getSelectRows();
		// The ids feed mutex control, the unfinished-transaction checks and the later record
		// lookup; the row objects go to the manual settle service in selection order.
		Set<Long> mainBillIds=new HashSet<Long>(mainSelectRows.length);
		DynamicObject[] mainRows=new DynamicObject[mainSelectRows.length];
		for(int i=0;i<mainSelectRows.length;i++) {
			DynamicObject mainRow = getModel().getEntryRowEntity("mainbill", mainSelectRows[i]);
			mainRows[i]=mainRow;
			mainBillIds.add(mainRow.getLong("id"));
		}
		Set<Long> asstBillIds=new HashSet<Long>(asstSelectRows.length);
		DynamicObject[] asstRows=new DynamicObject[asstSelectRows.length];
		for(int i=0;i<asstSelectRows.length;i++) {
			DynamicObject asstRow = getModel().getEntryRowEntity("asstbill", asstSelectRows[i]);
			asstRows[i]=asstRow;
			asstBillIds.add(asstRow.getLong("asst_id"));
		}
		// Set one second before now; records created by this run are later found by createtime
		// being at or after this value.
		Date createTime=new Date(System.currentTimeMillis()-1000);
		// One required transaction named settleconsole wraps validation, locking and settlement.
		// Any throwable marks it for rollback and is rethrown. The mutex release in finally runs
		// before the transaction handle closes.
		try (TXHandle tx = TX.required("settleconsole")) {
			try {
				Object newValue = getModel().getValue("settledate");
				ManualSettleParam param = new ManualSettleParam();
				// Without a settle date on the form, the parameter's settle date is left unset.
				if(!ObjectUtils.isEmpty(newValue)) {
					param.setSettleDate((Date)newValue);
				}
				param.setOrgPk(org.getPkValue());
				param.setTotal(isTotalDisplay());
				param.setSettleEntryParam(getSettleEntry());
				Boolean isdiffcurreny=(Boolean) getModel().getValue("isdiffcurrency");
				param.setDiffCurrencySettle(isdiffcurreny);
				String mainEntity = getPageCache().get("mainEntity");
				if ("cas_paybill".equals(mainEntity)) {
					TxSettleServiceHelper.validatePayBillIsExistUnfinishedTx(
						mainBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
				} else if ("cas_recbill".equals(mainEntity)) {
					TxSettleServiceHelper.validateRecBillIsExistUnfinishedTx(
						mainBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
				}
				String asstEntity = getPageCache().get("asstEntity");
				if ("cas_paybill".equals(asstEntity)) {
					TxSettleServiceHelper.validatePayBillIsExistUnfinishedTx(
						asstBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
				} else if ("cas_recbill".equals(asstEntity)) {
					TxSettleServiceHelper.validateRecBillIsExistUnfinishedTx(
						asstBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
				}
				// Locks both sides' bill ids before settling; the finally block releases them even
				// when settlement throws.
				CommonSettleServiceHelper.settleAddMutexCtrl(mainBillIds, mainEntity, asstBillIds, asstEntity, false);
				// The settle service implementation is chosen by the settlement relation.
				IManualSettleService manualService=SettleConsoleSettleFactory.getManualService(getSettleRelation());
				manualService.manualSettle(mainRows, asstRows, param);
			}catch (Throwable e) {
				tx.markRollback();
				throw e;
			}finally {
				CommonSettleServiceHelper.settleReleaseMutexCtrl();
			}
		}
		// After the transaction ends, the settle sequence numbers of every involved bill since
		// createTime are cached as JSON under settleseq, and the viewcurrent control is shown.
		Set<Long> billIds=new HashSet<Long>(mainSelectRows.length);
		billIds.addAll(mainBillIds);
		billIds.addAll(asstBillIds);
		String settleRecordEntity = ((SettleConsoleBasePlugin) plugin).getSettleRecordEntity();
		Set<Long> settleSeqs=CommonSettleServiceHelper.getSettleSeqs(settleRecordEntity, billIds, createTime);
		if(EmptyUtils.isNotEmpty(settleSeqs)) {
			getPageCache().put("settleseq", SerializationUtils.toJsonString(settleSeqs));
		}
		fillGridValue();
		getView().setVisible(Boolean.TRUE, "viewcurrent");
		// The count for the success message comes from records matching the cached org, the new
		// sequence numbers and createTime; for example, two records written gives "2".
		DynamicObjectCollection settlerecord = QueryServiceHelper.query(settleRecordEntity, "id",
				new QFilter[]{new QFilter("org", "=", Long.parseLong(getPageCache().get("org")))
						, new QFilter("settleseq","in",settleSeqs)
						,new QFilter("createtime",">=",createTime)});
		getView().showSuccessNotification(ResManager.loadKDString("本次结算完成，共生成%s条结算记录。", "SettleConsoleRightHandler_6", "fi-arapcommon",
				new Object[] { settlerecord.size() }));
		return true;
	}

	/**
	 * Checks the selection before settling. Both grids need selected rows. Within each side, rows
	 * must pass the date check and share counterparty, currency and amount sign. Across the sides,
	 * the relation's sign rule, the cross-currency mode and the match condition apply, and unequal
	 * totals need confirmation. If every check passes, it returns the product extension callback's
	 * result.
	 */
	private boolean verify() {
		EntryGrid mainGrid = getControl("mainbill");
		int[] mainSelectRows = mainGrid.getSelectRows();
		EntryGrid asstGrid =  getControl("asstbill");
		int[] asstSelectRows = asstGrid.getSelectRows();
		Object matchCondition = getModel().getValue("matchcondition");
		if (!(mainSelectRows.length == 0 || asstSelectRows.length == 0)) {
			String tempMainAsst = null;
			long tempCurrencyId = 0L;
			BigDecimal tempSettleAmt = BigDecimal.ZERO;
			// Counterparty grouping is computed once and reused for the per-side match and, later,
			// for the cross-side match.
			Map<String, List<DynamicObject>> mainAsstTypeToRows = SettleHelper.getAsstTypeToAssListMap(getModel(), true, mainSelectRows);
			boolean mainMatch = SettleHelper.isAsstMatch(getModel(), true, mainSelectRows, mainAsstTypeToRows);
			Date MaxDate=(Date) getModel().getValue("settledate");
			// bookdate is checked only when the main grid has that column; the same flag also
			// governs the asst_bookdate check.
			boolean hasBoookDateField=getMainGridFields().contains("bookdate");
			for (int i = 0; i < mainSelectRows.length; i++) {
				DynamicObject mainRow = getModel().getEntryRowEntity("mainbill", mainSelectRows[i]);
				// Every row, including the first, is tested against the settle date, but the tip
				// is raised only when a settle date is set.
				boolean isMaxDate=compareSettleDate(MaxDate, mainRow, hasBoookDateField,"bizdate","bookdate");
				if(!isMaxDate&&MaxDate!=null) {
					getView().showTipNotification(ResManager.loadKDString("结算日期应大于等于结算双方单据记账或业务日期。", "SettleConsoleRightHandler_17", "fi-arapcommon",
							new Object[0]));
					return false;
				}
				String asstActName = mainRow.get("asstact") != null ? mainRow.getString("asstact.name") : "";
				DynamicObject currency = mainRow.getDynamicObject("currency");
				BigDecimal settleAmt = mainRow.getBigDecimal("cursettleamt");

				long currencyId = currency.getLong("id");

				// The first row seeds the reference currency and amount, and later rows are
				// compared with it. For the sign check, a first amount of 100 and a later -20 is
				// rejected, while a 0 passes against either sign.
				if (i == 0) {
					tempMainAsst = asstActName;
					tempCurrencyId = currencyId;
					tempSettleAmt = settleAmt;
				} else {
					// mainMatch covers all selected rows at once, so a mismatch is first reported
					// at the second row.
					if (!mainMatch) {
						getView().showTipNotification(
								ResManager.loadKDString("主方的往来户应相同。", "SettleConsoleRightHandler_8", "fi-arapcommon", new Object[0]));
						return false;
					}
					if (tempCurrencyId != currencyId) {
						getView().showTipNotification(
								ResManager.loadKDString("主方的币种应相同。", "SettleConsoleRightHandler_9", "fi-arapcommon", new Object[0]));
						return false;
					}

					if ((tempSettleAmt.compareTo(BigDecimal.ZERO) > 0 && settleAmt.compareTo(BigDecimal.ZERO) < 0)
							|| (tempSettleAmt.compareTo(BigDecimal.ZERO) < 0
									&& settleAmt.compareTo(BigDecimal.ZERO) > 0)) {
						getView().showTipNotification(ResManager.loadKDString("主方的“本次结算金额”方向应相同。", "SettleConsoleRightHandler_10",
								"fi-arapcommon", new Object[0]));
						return false;
					}
				}
			}

			String tempAsst = null;
			long tempAsstCurrencyId = 0L;
			Map<String, List<DynamicObject>> asstAsstTypeToRows = SettleHelper.getAsstTypeToAssListMap(getModel(), false, asstSelectRows);
			boolean asstMatch = SettleHelper.isAsstMatch(getModel(), false, asstSelectRows, asstAsstTypeToRows);
			for (int i = 0; i < asstSelectRows.length; i++) {
				DynamicObject asstRow = getModel().getEntryRowEntity("asstbill", asstSelectRows[i]);
				boolean isMaxDate=compareSettleDate(MaxDate, asstRow, hasBoookDateField,"asst_bizdate","asst_bookdate");
				if(!isMaxDate&&MaxDate!=null) {
					getView().showTipNotification(ResManager.loadKDString("结算日期应大于等于结算双方单据记账或业务日期。", "SettleConsoleRightHandler_17", "fi-arapcommon",
							new Object[0]));
					return false;
				}
				String asstActName = asstRow.get("asst_asstact") != null ? asstRow.getString("asst_asstact.name") : "";
				DynamicObject currency = asstRow.getDynamicObject("asst_currency");
				BigDecimal settleAmt = asstRow.getBigDecimal("asst_cursettleamt");

				long currencyId = currency.getLong("id");
				if (i == 0) {
					tempAsst = asstActName;
					tempAsstCurrencyId = currencyId;
					// tempSettleAmt is reset to the first assisting row's amount, so the assisting
					// sign check compares assisting rows only.
					tempSettleAmt = settleAmt;
				} else {
					if (!asstMatch) {
						getView().showTipNotification(
								ResManager.loadKDString("辅方的往来户应相同。", "SettleConsoleRightHandler_11", "fi-arapcommon", new Object[0]));
						return false;
					}
					if (tempAsstCurrencyId != currencyId) {
						getView().showTipNotification(
								ResManager.loadKDString("辅方的币种应相同。", "SettleConsoleRightHandler_12", "fi-arapcommon", new Object[0]));
						return false;
					}

					if ((tempSettleAmt.compareTo(BigDecimal.ZERO) > 0 && settleAmt.compareTo(BigDecimal.ZERO) < 0)
							|| (tempSettleAmt.compareTo(BigDecimal.ZERO) < 0
									&& settleAmt.compareTo(BigDecimal.ZERO) > 0)) {
						getView().showTipNotification(ResManager.loadKDString("辅方的“本次结算金额”方向应相同。", "SettleConsoleRightHandler_13",
								"fi-arapcommon", new Object[0]));
						return false;
					}
				}
			}
			Boolean isdiffcurreny=(Boolean) getModel().getValue("isdiffcurrency");
			// 本次结算金额是否方向一致
			BigDecimal mainSettleAmt = BigDecimal.ZERO;
			// Totals use the model's current settle amounts of the selected rows. For example,
			// main 100 + 50 = 150 and assisting -30 give signs 1 and -1.
			BigDecimal asstSettleAmt = BigDecimal.ZERO;
			for(int i=0;i<mainSelectRows.length;i++) {
				BigDecimal curSettleAmt = (BigDecimal) getModel().getValue("cursettleamt", mainSelectRows[i]);
				mainSettleAmt=mainSettleAmt.add(curSettleAmt);
			}
			for(int i=0;i<asstSelectRows.length;i++) {
				BigDecimal curSettleAmt = (BigDecimal) getModel().getValue("asst_cursettleamt", asstSelectRows[i]);
				asstSettleAmt=asstSettleAmt.add(curSettleAmt);
			}
			//正负数不能相互结算
			String settleRelation = getSettleRelation();
			// For the seven relations in getSettleRelationsOfValidate, totals with different signs
			// are rejected. The example above fails, and a zero total only matches another zero
			// total.
			if (getSettleRelationsOfValidate().contains(settleRelation)) {
				// 校验方向
				if (mainSettleAmt.signum() != asstSettleAmt.signum()) {
					getView().showTipNotification(ResManager.loadKDString("所选主方和辅方数据金额方向必须相同!","SettleConsoleRightHandler_19",  "fi-arapcommon", new Object[0]));
					return false;
				}
			}
			// Cross-currency mode needs different currencies, compared through the first selected
			// row of each side; the same currency on both sides is rejected.
			if(isdiffcurreny) {
				if (tempCurrencyId == tempAsstCurrencyId) {
					getView().showTipNotification(ResManager.loadKDString("所选主方和辅方单据币种相同，不支持异币种结算。", "SettleConsoleRightHandler_14",
							"fi-arapcommon", new Object[0]));
					return false;
				}
			}else {
				// 非异币种结算
				boolean match = SettleHelper.isAsstMatch(getModel(), mainSelectRows, mainAsstTypeToRows, asstSelectRows,
						asstAsstTypeToRows);
				// asstandcur
				if ("asstandcur".equals(matchCondition) && (!match || tempCurrencyId != tempAsstCurrencyId)) {
					getView().showTipNotification(ResManager.loadKDString("所选主方和辅方单据的“往来户”与“币种”不相同。",
							"SettleConsoleRightHandler_15", "fi-arapcommon", new Object[0]));
					return false;
				}
				// bycurrency
				if (tempCurrencyId != tempAsstCurrencyId && "bycurrency".equals(matchCondition)) {
					getView().showTipNotification(ResManager.loadKDString("所选主方和辅方单据的“币种”不相同。",
							"SettleConsoleRightHandler_16", "fi-arapcommon", new Object[0]));
					return false;
				}
				// Totals that differ in magnitude, such as 150 against 120, open the confirmation
				// dialog unless the user chose not to be asked or a confirmation is already
				// cached. That path returns false, and closedCallBack later runs settle again.
				if(mainSettleAmt.abs().compareTo(asstSettleAmt.abs())!=0) {
					//如果“下次不再提醒”未勾选，操作确认
					boolean manualSettleNextHideRes = getManualSettleNextHide();
					String operationConfirm = getView().getPageCache().get("operationConfirm");
					if(!manualSettleNextHideRes && EmptyUtils.isEmpty(operationConfirm)) {
						String title = ResManager.loadKDString("结算双方的本次结算金额不相等，将按所勾选单据本次结算金额合计较小一方值进行结算，多选单据时按日期从小到大依次结算。是否继续？",
								"SettleConsoleRightHandler_20", "fi-arapcommon", new Object[0]);
						OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(getView(),plugin);
						operationConfirmHelper.openOperationConfirm(title,new ArrayList<String>(1),true);
						return false;
					}else {
						// Removing the flag here makes each confirmation count for one settle
						// only.
						getPageCache().remove("operationConfirm");
					}

				}
			}
		} else {
			getView().showTipNotification(ResManager.loadKDString("请先选择主方和辅方需要执行结算的数据。", "SettleConsoleRightHandler_7", "fi-arapcommon", new Object[0]));
			return false;
		}
		// 验证结算时产品插件扩展自己的能力
		return BizExtendHelper.invokeBeforeSettleCallback(getView());
	}

	/**
	 * True only when the user's stored setting equals 1; a missing setting counts as false.
	 */
	private boolean getManualSettleNextHide() {
		long userId = RequestContext.get().getCurrUserId();
		String cacheKey = isAr() ? "ar_manualSettleNextHide" : "ap_manualSettleNextHide";
		String manualSettleNextHide = UserConfigServiceHelper.getSetting(userId, cacheKey);
		if ("1".equals(manualSettleNextHide)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Relations whose main and assisting totals must share a sign. A new list is built on each
	 * call.
	 */
	private List<String> getSettleRelationsOfValidate() {
		List<String> settleRelations = new ArrayList<>(7);
		settleRelations.add(SettleRelationEnum.APPAYSETTLE.getValue());
		settleRelations.add(SettleRelationEnum.APARSETTLE.getValue());
		settleRelations.add(SettleRelationEnum.ARAPSETTLE.getValue());
		settleRelations.add(SettleRelationEnum.RECPAYSETTLE.getValue());
		settleRelations.add(SettleRelationEnum.PAYRECSETTLE.getValue());
		settleRelations.add(SettleRelationEnum.RECSETTLE.getValue());
		settleRelations.add(SettleRelationEnum.BADDEBTRECOVERY.getValue());
		return settleRelations;
	}

	/**
	 * Sums curSettleAmtKey over the selected rows and writes the total with the currency sign into
	 * the summary label; with no selection the label is hidden. The label is rewritten on every
	 * row, so the final text uses the last row's currency sign and precision.
	 */
	private void calCurSettleAmt(EntryGrid entryGrid, String summaryKey, String currencyKey, String curSettleAmtKey) {
		int[] selectRowIndexs = entryGrid.getSelectRows();
		if (selectRowIndexs.length > 0) {
			getView().setVisible(Boolean.TRUE, summaryKey);
			BigDecimal totalAmt = BigDecimal.ZERO;
			for (int i = 0; i < selectRowIndexs.length; i++) {
				DynamicObject row = getModel().getEntryRowEntity(entryGrid.getEntryKey(), selectRowIndexs[i]);
				DynamicObject currency = row.getDynamicObject(currencyKey);
				totalAmt = totalAmt.add(row.getBigDecimal(curSettleAmtKey));
				// Mode 4 is BigDecimal.ROUND_HALF_UP, applied to the running total. With precision
				// 2, rows of 100.005 and 50 give 100.01 and then 150.01.
				totalAmt = totalAmt.setScale(currency.getInt("amtprecision"), 4);
				Label summary = (Label) getControl(summaryKey);
				String text = String.format(ResManager.loadKDString("本次结算金额合计：%1$s%2$s。", "SettleConsoleRightHandler_18", "fi-arapcommon", new Object[0]), currency.getString("sign"), totalAmt.toPlainString());
				summary.setText(text);
			}

		} else {
			getView().setVisible(Boolean.FALSE, summaryKey);
		}
	}

	/**
	 * Writes one cell as an initialization rather than a user edit by wrapping the set in
	 * beginInit/endInit. It then redraws the row and reapplies the selection captured beforehand,
	 * with focusRowIndex as focus, so the summary totals and the selection used by settle stay
	 * intact.
	 */
	private void setEntryField(String entryKey, String entryFieldKey, Object value, int focusRowIndex) {
		EntryGrid entryGrid = getControl(entryKey);
		int[] selectRowIndexs = entryGrid.getSelectRows();
		getModel().beginInit();
		getModel().setValue(entryFieldKey, value, focusRowIndex);
		getModel().endInit();
		getView().updateView(entryKey, focusRowIndex);
		entryGrid.selectRows(selectRowIndexs, focusRowIndex);
	}

	/**
	 * Sets column headers and visibility for the main entity and the display mode. It then
	 * replaces all mainbill rows in one batch inside beginInit/endInit and refreshes the grid and
	 * the tab labels.
	 */
	private void fillMainGrid() {
		// 主方列表
		EntryGrid grid = (EntryGrid) getView().getControl("mainbill");
		// 主方金额列标题设置
		LocaleString amtColumnName = getMainProvider().getAmtColumnName();
		grid.setColumnProperty("pricetaxtotal", "header", amtColumnName);
		grid.setColumnProperty("e_pricetaxtotal", "header", amtColumnName);
		ManualSettleExtColumnHelper.visibleAllExtColumns(getView(), true);
		IBillDataProvider provider  = getMainProvider();
		Map<String, SettleExtDataListKeyVO> extMap = provider.getExtListInfo(true);
		extMap.forEach((k, v) ->{
			grid.setColumnProperty(k, "header", new LocaleString(ResManager.loadKDString(v.getSettleBillKeyName(), "SettleConsoleRightHandler_21", "fi-arapcommon", new Object[0])));
			getView().setVisible(Boolean.TRUE, k);
		});
		String billKey = getPageCache().get("mainEntity");
		// Total display shows the bill-level pricetaxtotal. Entry display shows the per-entry
		// columns; for AR/AP finance bills, settle-entry value 1 hides planduedate and any other
		// value hides material and expenseitem.
		if (isTotalDisplay()) {
			// 合计结算时显示价税合计，隐藏物料、费用项目、计划到期日和分录金额
			getView().setVisible(Boolean.FALSE, new String[] { "material", "expenseitem", "planduedate" ,"e_pricetaxtotal"});
			getView().setVisible(Boolean.TRUE, new String[] { "pricetaxtotal" });
		} else {
			// 分录结算
			getView().setVisible(Boolean.TRUE, new String[] { "material", "expenseitem", "planduedate" ,"e_pricetaxtotal"});
			getView().setVisible(Boolean.FALSE, new String[] { "pricetaxtotal" });
			if ("ap_finapbill".equals(billKey) || "ar_finarbill".equals(billKey)) {
				if(getSettleEntry()==1) {
					// 隐藏计划到期日
					getView().setVisible(Boolean.FALSE, new String[] { "planduedate" });
				}else {
				// 隐藏物料、费用项目
					getView().setVisible(Boolean.FALSE, new String[] { "material", "expenseitem"});
				}
			}
		}
		// 分录收款/付款类型
		getView().setVisible(Boolean.FALSE, new String[] { "paymenttype", "receivetype" });
		if ("cas_paybill".equals(billKey)) {
			getView().setVisible(Boolean.TRUE, new String[] { "paymenttype" });
		}
		if ("cas_recbill".equals(billKey)) {
			getView().setVisible(Boolean.TRUE, new String[] { "receivetype" });
		}
		// 主方往来户类型和往来户
		getView().setVisible(Boolean.FALSE,
				new String[] { "asstacttype", "asstact", "asstacttypeenum", "asstactname" });
		// Cash bills show the counterparty through the enum and name columns; other entities use
		// the type and base-data columns.
		if ("cas_paybill".equals(billKey) || "cas_recbill".equals(billKey)) {
			getView().setVisible(Boolean.TRUE, new String[] { "asstacttypeenum", "asstactname"});
		} else {
			getView().setVisible(Boolean.TRUE, new String[] { "asstacttype", "asstact"});
		}

		// Existing rows are deleted first, so the batch create leaves only the provider's rows.
		getModel().deleteEntryData("mainbill");
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		model.beginInit();
		TableValueSetter vs = getMainSetter();
		fillMainVSData(vs);
		model.batchCreateNewEntryRow("mainbill", vs);
		model.endInit();
		getView().updateView("mainbill");
		getView().updateView("tabap");// 刷新分组名称上的单据数量
	}
	/**
	 * Follows the same steps as fillMainGrid for asstbill, using the assisting provider and the
	 * asst_ columns. The tabap labels are not touched here.
	 */
	private void fillAsstGrid() {
		// 辅方列表
		EntryGrid grid = (EntryGrid) getView().getControl("asstbill");
		// 辅方金额列标题设置
		LocaleString amtColumnName = getAsstProvider().getAmtColumnName();
		grid.setColumnProperty("asst_amount", "header", amtColumnName);
		grid.setColumnProperty("asst_e_amount", "header", amtColumnName);
		//隐藏所有扩展列
		ManualSettleExtColumnHelper.visibleAllExtColumns(getView(), false);
		//设置部分扩展列
		IBillDataProvider provider  = getAsstProvider();
		Map<String, SettleExtDataListKeyVO> extMap = provider.getExtListInfo(false);
		extMap.forEach((k,v)->{
			grid.setColumnProperty(k, "header",new LocaleString(ResManager.loadKDString(v.getSettleBillKeyName(), "SettleConsoleRightHandler_21", "fi-arapcommon", new Object[0])));
			getView().setVisible(Boolean.TRUE,k);
		});
		String billKey = getPageCache().get("asstEntity");
		if (isTotalDisplay()) {
			// 合计结算时显示金额，隐藏物料、费用项目、计划到期日和分录金额
			getView().setVisible(Boolean.FALSE, new String[] { "asst_material", "asst_expenseitem", "asst_planduedate" ,"asst_e_amount"});
			getView().setVisible(Boolean.TRUE, new String[] { "asst_amount" });
		} else {
			getView().setVisible(Boolean.TRUE, new String[] { "asst_material", "asst_expenseitem", "asst_planduedate" ,"asst_e_amount"});
			getView().setVisible(Boolean.FALSE, new String[] { "asst_amount" });
			if ("ap_finapbill".equals(billKey) || "ar_finarbill".equals(billKey)) {
				// The entry setting normally comes from getSettleEntry. For arapsettle the org's
				// AP settle parameter is used instead, and for aparsettle the AR one; without a
				// settle org the default stays.
				int settleEntryParam=getSettleEntry();
				DynamicObject org = (DynamicObject)getModel().getValue("settleorg");
				if(SettleRelationEnum.ARAPSETTLE.getValue().equals(getSettleRelation())) {
					if(org!=null) {
						settleEntryParam=ArApHelper.getApSettleParam(org.getLong("id"));
					}
				}else if(SettleRelationEnum.APARSETTLE.getValue().equals(getSettleRelation())){
					if(org!=null) {
						settleEntryParam=ArApHelper.getArSettleParam(org.getLong("id"));
					}
				}
				if(settleEntryParam==1) {
					// 隐藏计划到期日
					getView().setVisible(Boolean.FALSE, new String[] { "asst_planduedate" });
				}else {
				// 隐藏物料、费用项目
					getView().setVisible(Boolean.FALSE, new String[] { "asst_material", "asst_expenseitem"});
				}
			}
		}

		// 分录收款/付款类型
		getView().setVisible(Boolean.FALSE, new String[] { "pay_paymenttype", "asst_receivetype" });
		if ("cas_paybill".equals(billKey)) {
			getView().setVisible(Boolean.TRUE, new String[] { "pay_paymenttype" });
		}
		if ("cas_recbill".equals(billKey)) {
			getView().setVisible(Boolean.TRUE, new String[] { "asst_receivetype" });
		}
		// 辅方往来户类型和往来户
		getView().setVisible(Boolean.FALSE,
				new String[] { "asst_asstacttype", "asst_asstact", "asst_asstacttypeenum", "asst_asstactname" });
		if ("cas_paybill".equals(billKey) || "cas_recbill".equals(billKey)) {
			getView().setVisible(Boolean.TRUE, new String[] { "asst_asstacttypeenum", "asst_asstactname"});
		} else {
			getView().setVisible(Boolean.TRUE, new String[] { "asst_asstacttype", "asst_asstact"});
		}

		getModel().deleteEntryData("asstbill");
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		model.beginInit();
		TableValueSetter vs = getAsstSetter();
		fillAsstVSData(vs);
		model.batchCreateNewEntryRow("asstbill", vs);
		model.endInit();
		getView().updateView("asstbill");
	}

	/**
	 * Declares one setter column per mainbill field key in grid order. Provider rows are
	 * positional, so their values must follow the same order.
	 */
	private TableValueSetter getMainSetter() {
		TableValueSetter vs = new TableValueSetter(new String[0]);
		List<String> mainGridFields = getMainGridFields();
		for (String fieldkey : mainGridFields) {
			vs.addField(fieldkey, new Object[0]);
		}
		return vs;
	}

	/**
	 * Same as getMainSetter, using the asstbill field keys.
	 */
	private TableValueSetter getAsstSetter() {
		TableValueSetter vs = new TableValueSetter(new String[0]);
		List<String> asstGridFields = getAsstGridFields();
		for (String fieldkey : asstGridFields) {
			vs.addField(fieldkey, new Object[0]);
		}
		return vs;
	}

	/**
	 * Copies provider rows into the setter and relabels the tabs. The active tab shows its
	 * relation name with the row count, such as name(12); the others show just the name. A null
	 * row list counts as 0.
	 */
	private void fillMainVSData(TableValueSetter vs) {
		IBillDataProvider mainBillProvider = getMainProvider();
		List<Object[]> mainRows = mainBillProvider.getBillDataRows();
		if (mainRows != null && mainRows.size() > 0) {
			for (Object[] row : mainRows) {
				vs.addRow(row);
			}
		}
		// The current tab key of tabap is the relation value used to match and name the pages.
		Tab tab = getControl("tabap");
		// 结算关系
		String settleRelation = tab.getCurrentTab();
		// 分组标签设置
		List<Control> tabPages = tab.getItems();
		for (Control tabPage : tabPages) {
			TabPage tabP = (TabPage) tabPage;
			if (tabP.getKey().equals(settleRelation)) {// 当前活动标签显示单据数量
				tabP.setText(new LocaleString(String.format("%s(%s)",
						SettleRelationEnum.getNameByValue(settleRelation), mainRows != null ? mainRows.size() : 0)));
			} else {
				tabP.setText(new LocaleString(SettleRelationEnum.getNameByValue(tabP.getKey())));
			}
		}
	}
	
	/**
	 * Copies assisting provider rows into the setter; a null or empty list adds nothing.
	 */
	private void fillAsstVSData(TableValueSetter vs) {
		IBillDataProvider asstBillProvider = getAsstProvider();
		List<Object[]> mainRows = asstBillProvider.getBillDataRows();
		if (mainRows != null && mainRows.size() > 0) {
			for (Object[] row : mainRows) {
				vs.addRow(row);
			}
		}
	}

	/**
	 * Builds and caches the mainbill field keys on first use. Nothing in this class resets the
	 * cache, so it keeps the columns present at that time.
	 */
	private List<String> getMainGridFields() {
		if (mainListFields == null) {
			mainListFields = new ArrayList<>(64);
			EntryGrid mainGrid = getControl("mainbill");
			List<FieldEdit> fieldEdits = mainGrid.getFieldEdits();
			for (FieldEdit field : fieldEdits) {
				mainListFields.add(field.getKey());
			}
		}
		return mainListFields;
	}

	/**
	 * Builds and caches the asstbill field keys on first use, like getMainGridFields.
	 */
	private List<String> getAsstGridFields() {
		if (asstListFields == null) {
			asstListFields = new ArrayList<>(64);
			EntryGrid asstGrid = getControl("asstbill");
			List<FieldEdit> fieldEdits = asstGrid.getFieldEdits();
			for (FieldEdit field : fieldEdits) {
				asstListFields.add(field.getKey());
			}
		}
		return asstListFields;
	}

	/**
	 * Turns one side's JSON filter into a QFilter on that side's entity, giving the builder the
	 * view's time and user services. Returns null when the filter string is blank, which leaves
	 * the provider unfiltered by the grid.
	 */
	private QFilter getFilterGridValue(boolean isMain) {
		String entityNumber = isMain? getPageCache().get("mainEntity"):getPageCache().get("asstEntity");
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		String filterJson="";
		if(isMain) {
			filterJson= (String) getModel().getValue("mainfilter");
		}else {
			filterJson=(String) getModel().getValue("asstfilter");
		}
		if (StringUtils.isBlank(filterJson)) {
			return null;
		}
		FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson,
				FilterCondition.class);
		FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
		filterBuilder.setTimeService(getView().getService(ITimeService.class));
		filterBuilder.setUserService(getView().getService(IUserService.class));
		filterBuilder.buildFilter(false);
		return filterBuilder.getQFilter();
	}

	/**
	 * Builds a new provider from the factory for the cached main entity, the red-bill choice and a
	 * freshly built parameter. Every call repeats the parameter lookups, including the
	 * system-parameter reads.
	 */
	private IBillDataProvider getMainProvider() {
		String mainEntity = getPageCache().get("mainEntity");
		mainProvider = BillDataProviderFactory.getBillProvider(mainEntity,isRedBillDataProvider(), getBillDataProviderParam(true));
		return mainProvider;
	}

	/**
	 * Same as getMainProvider for the cached assisting entity, with isMain false in the parameter.
	 */
	private IBillDataProvider getAsstProvider() {
		String asstEntity = getPageCache().get("asstEntity");
		asstProvider = BillDataProviderFactory.getBillProvider(asstEntity,isRedBillDataProvider(), getBillDataProviderParam(false));
		return asstProvider;
	}
	
	/**
	 * Collects what a provider needs from the form and the page cache. With node all, the cached
	 * mainAsstactIdSet restricts counterparties, and an empty set raises asstactIdSetZero; any
	 * other node id is passed as a single counterparty.
	 */
	private BillDataProviderParam getBillDataProviderParam(boolean isMain) {
		DynamicObject org = (DynamicObject) getModel().getValue("settleorg");
		String assactType = (String) getModel().getValue("asstactype");
		boolean submitSettle = false;
		// The submit-settle flag comes from AR parameter ar_016 or AP parameter ap_016 of the org.
		// Without a settle org it stays false and the org key is null.
		if(org!=null) {
			if(isAr()) {
				submitSettle = SystemParameterHelper.getARBooleanParam(org.getLong("id"), "ar_016");
			}else {
				submitSettle = SystemParameterHelper.getAPBooleanParam(org.getLong("id"), "ap_016");
			}
		}
		BillDataProviderParam param = new BillDataProviderParam();
		param.setOrgPk(org == null ? org : org.getPkValue());
		param.setFields(getMainGridFields());
		param.setGridFilter(getFilterGridValue(isMain));
		String nodeId = getPageCache().get("node");
		if ("all".equals(nodeId)) {
			Set<Long> mainAsstactIdSet = SerializationUtils.fromJsonString(getPageCache().get("mainAsstactIdSet"), Set.class);
			param.setMainAsstactIdSet(mainAsstactIdSet);
			if(ObjectUtils.isEmpty(mainAsstactIdSet)) {
				param.setAsstactIdSetZero(true);
			}
		} else {
			param.setAsstactId(nodeId);
		}

		param.setAsstactype(assactType);
		param.setSettleEntry(getSettleEntry());
		param.setSettleRelation(getSettleRelation());
		param.setTotalDisplay(isTotalDisplay());
		param.setMain(isMain);
		param.setSubmitSettle(submitSettle);
		DynamicObject standardCurrency = (DynamicObject) getModel().getValue("standardcurrency");
		param.setStandardCurrency(standardCurrency);
		String matchCondition = (String) getModel().getValue("matchcondition");
		param.setMatchCondition(matchCondition);
		String datascope = getPageCache().get("datascope");
		if ("prebill".equals(datascope)) {
			// 仅显示预付单据
			param.setOnlyShowPre(true);
		}
		
		// For arapsettle and aparsettle, the other side's settle-entry parameter is added,
		// matching the rule in fillAsstGrid.
		if(SettleRelationEnum.ARAPSETTLE.getValue().equals(getSettleRelation())) {
			if(org!=null) {
				int asstSettleParam = ArApHelper.getApSettleParam(org.getLong("id"));
				param.setAsstSettleEntryParam(asstSettleParam);
			}
		}else if(SettleRelationEnum.APARSETTLE.getValue().equals(getSettleRelation())){
			if(org!=null) {
				int asstSettleParam = ArApHelper.getArSettleParam(org.getLong("id"));
				param.setAsstSettleEntryParam(asstSettleParam);
			}
		}
		
		return param;

	}
	
	/**
	 * The red-bill provider variant is chosen only for APRECSETTLE and ARPAYSETTLE.
	 */
	private boolean isRedBillDataProvider() {
		if(SettleRelationEnum.APRECSETTLE.getValue().equals(getSettleRelation())||SettleRelationEnum.ARPAYSETTLE.getValue().equals(getSettleRelation())) {
			return true;
		}
		return false;
	}

	/**
	 * Fills three summary amounts for the settle org and counterparty type: the open amount of
	 * bills in status C with a non-zero unsettled amount, the part of it due this month, and open
	 * cash amounts. settleorg must be set. A specific tree node narrows the counterparty to that
	 * node's base-data ids; all or empty applies no counterparty filter.
	 */
	public void setCountValue() {
		DynamicObject org = (DynamicObject) getModel().getValue("settleorg");
		String asstactType = (String) getModel().getValue("asstactype");
		QFilter filter = new QFilter("org", "=", org.getPkValue());
		filter.and(new QFilter("asstacttype", "=", asstactType));
		filter.and(new QFilter("billstatus", "=", "C"));
		filter.and(new QFilter("unsettleamount", "!=", Integer.valueOf(0)));
		String nodeId = getPageCache().get("node");
		if (!StringUtils.isEmpty(nodeId) && !"all".equals(nodeId)) {
			filter.and("asstact", "in", BaseDataHelper.getBaseDataIds(asstactType, Long.parseLong(nodeId)));
		}
		// Order matters: setTotalPlanAmount appends due-date conditions to this same filter
		// object, so setTotalAmount must run first on the unrestricted filter.
		setTotalAmount(filter);
		setTotalPlanAmount(filter);
		setTotalPayOrRecAmount(nodeId);
	}

	/**
	 * Sums the open local amount over entityName. The AP field unsettleamountbase is aliased to
	 * unsettlelocalamt, so one read serves both sides. The field is set to zero first, so no
	 * matching rows leaves 0.
	 */
	private void setTotalAmount(QFilter filter) {
		DataSet dataSet = null;
		DataSet result = null;
		if (isAr()) {
			dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, "id,unsettlelocalamt", filter.toArray(), null);
			if (dataSet != null) {
				result = dataSet.groupBy().sum("unsettlelocalamt", "unsettlelocalamt").finish();
			}
		} else {
			dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, "id,unsettleamountbase", filter.toArray(), null);
			if (dataSet != null) {
				result = dataSet.groupBy().sum("unsettleamountbase", "unsettlelocalamt").finish();
			}
		}
		BigDecimal totalamount = BigDecimal.ZERO;
		getModel().setValue("totalamount", totalamount);
		if (dataSet != null && result != null) {
			try {
				Iterator<Row> rows = result.iterator();
				while (rows.hasNext()) {
					Row row = rows.next();
					// A group-by without keys yields at most one row, and the loop writes its
					// value into totalamount.
					totalamount = row.getBigDecimal("unsettlelocalamt");
					getModel().setValue("totalamount", totalamount);
				}
			} finally {
				dataSet.close();
				result.close();
			}
		}
	}

	/**
	 * Narrows the filter to plan entries due between the first and last day of the current month,
	 * each at 00:00 in the server's zone. It sums their unplansettlelocamt into totalplanamount
	 * after first setting it to zero.
	 */
	private void setTotalPlanAmount(QFilter filter) {
		LocalDate today = LocalDate.now();
		// In a 30-day month the range runs from day 1 00:00 to day 30 00:00, both bounds
		// inclusive.
		LocalDate firstday = LocalDate.of(today.getYear(), today.getMonth(), 1);
		LocalDate lastDay = today.with(TemporalAdjusters.lastDayOfMonth());
		filter.and("planentity.planduedate", ">=", Date.from(
				firstday.atStartOfDay(ZoneId.systemDefault()).toInstant()));
		filter.and("planentity.planduedate", "<=", Date.from(
				lastDay.atStartOfDay(ZoneId.systemDefault()).toInstant()));
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, "id,planentity.unplansettlelocamt", filter.toArray(), null);

		DataSet result = dataSet.groupBy().sum("planentity.unplansettlelocamt", "unsettlelocalamt").finish();
		BigDecimal totalplanamount = BigDecimal.ZERO;
		getModel().setValue("totalplanamount", totalplanamount);
		try {
			Iterator<Row> rows = result.iterator();
			while (rows.hasNext()) {
				Row row = rows.next();
				totalplanamount = row.getBigDecimal("unsettlelocalamt");
				getModel().setValue("totalplanamount", totalplanamount);
			}
		} finally {
			dataSet.close();
			result.close();
		}
	}

	/**
	 * Sums open cash amounts converted by each bill's exchange rate. The AR side reads receive
	 * bills in status D with part-receivable types; the AP side reads pay bills with part-payment
	 * types. When a node is chosen, the payer or payee is narrowed to that node's base-data ids.
	 */
	private void setTotalPayOrRecAmount(String nodeId) {
		DynamicObject org = (DynamicObject) getModel().getValue("settleorg");
		String asstactType = (String) getModel().getValue("asstactype");
		DataSet dataSet;
		DataSet result;
		if (isAr()) {
			QFilter filter = new QFilter("entry.e_settleorg", "=", org.getPkValue());
			filter.and("billstatus", "=", "D")
					.and("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE)
					.and("entry.e_unsettledamt", "!=", Integer.valueOf(0));
			if (!StringUtils.isEmpty(nodeId) && !"all".equals(nodeId)) {
				filter.and("itempayer", "in", BaseDataHelper.getBaseDataIds(asstactType, Long.parseLong(nodeId)));
			}
			// Each entry's e_unsettledamt × exchangerate is summed; for example, 100 at rate 6.5
			// plus 50 at rate 1 gives 700.
			dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cas_recbill", "id,(entry.e_unsettledamt * exchangerate) as unsettledamt",
					filter.toArray(), null);
			result = dataSet.groupBy().sum("unsettledamt", "unsettledamt").finish();

		} else {
			QFilter filter = new QFilter("entry.settleorg", "=", org.getPkValue());
			filter.and("billstatus", "=", "D")
					.and("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE)
					.and("entry.e_unsettledamt", "!=", Integer.valueOf(0));
			if (!StringUtils.isEmpty(nodeId) && !"all".equals(nodeId)) {
				filter.and("itempayee", "in", BaseDataHelper.getBaseDataIds(asstactType, Long.parseLong(nodeId)));
			}
			dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cas_paybill", "id,(entry.e_unsettledamt * exchangerate) as unsettledamt",
					filter.toArray(), null);
			result = dataSet.groupBy().sum("unsettledamt", "unsettledamt").finish();
		}
		// Starts at zero, so no matching entries leaves totalunamount at 0.
		BigDecimal totalunamount = BigDecimal.ZERO;
		getModel().setValue("totalunamount", totalunamount);
		try {
			Iterator<Row> rows = result.iterator();
			while (rows.hasNext()) {
				Row row = rows.next();
				totalunamount = row.getBigDecimal("unsettledamt");
				getModel().setValue("totalunamount", totalunamount);
			}
		} finally {
			dataSet.close();
			result.close();
		}
	}

	/**
	 * Maps the relation to the main and assisting entity numbers cached as mainEntity and
	 * asstEntity, which drive providers, grids, validation and clearing. Self relations use one
	 * entity on both sides; clearing relations pair a cash bill with a liquidation bill. A
	 * relation not listed leaves the previous entries in place.
	 */
	@Override
	public void cacheEntityNum() {
		String settleRelation = getSettleRelation();
		if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
			getPageCache().put("mainEntity", "ap_finapbill");
			getPageCache().put("asstEntity", "cas_paybill");
		} else if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
			getPageCache().put("mainEntity", "ar_finarbill");
			getPageCache().put("asstEntity", "cas_recbill");
		} else if(SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
			getPageCache().put("mainEntity", "ap_finapbill");
			getPageCache().put("asstEntity", "ar_finarbill");
		} else if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
			getPageCache().put("mainEntity", "ar_finarbill");
			getPageCache().put("asstEntity", "ap_finapbill");
		} else if (SettleRelationEnum.BADDEBTRECOVERY.getValue().equals(settleRelation)) {
			getPageCache().put("mainEntity", "ar_baddebtlossbill");
			getPageCache().put("asstEntity", "cas_recbill");
		} else if (SettleRelationEnum.RECPAYSETTLE.getValue().equals(settleRelation)) {
			getPageCache().put("mainEntity", "cas_recbill");
			getPageCache().put("asstEntity", "cas_paybill");
		} else if (SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation)) {
			getPageCache().put("mainEntity", "cas_paybill");
			getPageCache().put("asstEntity", "cas_recbill");
		} else if (SettleRelationEnum.APRECSETTLE.getValue().equals(settleRelation)) {
			getPageCache().put("mainEntity", "ap_finapbill");
			getPageCache().put("asstEntity", "cas_recbill");
		} else if (SettleRelationEnum.ARPAYSETTLE.getValue().equals(settleRelation)) {
			getPageCache().put("mainEntity", "ar_finarbill");
			getPageCache().put("asstEntity", "cas_paybill");
		}else if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
			getPageCache().put("mainEntity", "ap_finapbill");
			getPageCache().put("asstEntity", "ap_finapbill");
		}else if (SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)) {
			getPageCache().put("mainEntity", "cas_paybill");
			getPageCache().put("asstEntity", "cas_paybill");
		}else if (SettleRelationEnum.ARSELF.getValue().equals(settleRelation)) {
			getPageCache().put("mainEntity", "ar_finarbill");
			getPageCache().put("asstEntity", "ar_finarbill");
		}else if (SettleRelationEnum.RECSELF.getValue().equals(settleRelation)) {
			getPageCache().put("mainEntity", "cas_recbill");
			getPageCache().put("asstEntity", "cas_recbill");
		} else if (SettleRelationEnum.RECCLEARINGSETTLE.getValue().equals(settleRelation)) {
			getPageCache().put("mainEntity", "cas_recbill");
			getPageCache().put("asstEntity", "ar_liquidation");
		}else if (SettleRelationEnum.PAYCLEARINGSETTLE.getValue().equals(settleRelation)) {
			getPageCache().put("mainEntity", "cas_paybill");
			getPageCache().put("asstEntity", "ap_liquidation");
		}
	}

	/**
	 * True when the AR or AP init entity has a row for the org with isfinishinit set; no such row
	 * yields false.
	 */
	private boolean orgIsfinishinit(long orgId) {
		String entityName=isAr()?"ar_init":"ap_init";
		DynamicObject initOrg = BusinessDataServiceHelper.loadSingle(entityName,"id,org", new QFilter[]{
				new QFilter("isfinishinit","=",Boolean.TRUE), 
				new QFilter("org","=",orgId)});
		if(initOrg==null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Liquidation assisting entities have no assisting grid, so grid loading and the query
	 * parameters skip that side.
	 */
	protected boolean isLoadAsstInfo() {
		if(getPageCache().get("asstEntity").equals("ar_liquidation") ||
	       getPageCache().get("asstEntity").equals("ap_liquidation")) {
			 return false;
		}
		return true;
	}
	
	/**
	 * A hyperlink entry builds an assisting filter only when the relation is not one of the five
	 * listed relations and an assisting grid exists.
	 */
	protected boolean isLoadServletAsstInfo() {
		String settleRelation = getSettleRelation();
		if("payrecsettle".equals(settleRelation)||"payself".equals(settleRelation)||"baddebtrecovery".equals(settleRelation) || "recpaysettle".equals(settleRelation) || "recself".equals(settleRelation)) {
			return false;
		}
		return isLoadAsstInfo();
	}
	
	/**
	 * Passes a row when getDiffDaysIgnoreTime from bizDate to the settle date is zero or more. If
	 * the grid has a book-date column and the row has a book date, the same test on the book date
	 * also passes the row, so either date is enough. An empty settle date returns false, which the
	 * callers do not act on.
	 */
	private boolean compareSettleDate(Date MaxDate,DynamicObject mainRow,boolean hasBoookDateField,String bizDateFiled,String bookDateFiled) {
		if(EmptyUtils.isNotEmpty(MaxDate)) {
			Date bizDate=mainRow.getDate(bizDateFiled);
			if(DateUtils.getDiffDaysIgnoreTime(bizDate, MaxDate)>=0) {
				return true;
			}
			if(hasBoookDateField) {
				Date bookDate=mainRow.getDate(bookDateFiled);
				if(bookDate!=null&&DateUtils.getDiffDaysIgnoreTime(bookDate, MaxDate)>=0) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns false when both JSON filters are empty and true when only one is set. When both are
	 * set, it returns true if either parses to filter rows. The callers clear the filters when it
	 * returns false.
	 */
	private boolean filterIsEmpty() {
		String mainFilter = (String)getModel().getValue("mainfilter");
		String asstFilter = (String)getModel().getValue("asstfilter");
		if (StringUtils.isEmpty(mainFilter) && StringUtils.isEmpty(asstFilter))  {
			return false;
		}
		if (!StringUtils.isEmpty(mainFilter) && !StringUtils.isEmpty(asstFilter))  {
			FilterCondition mainFilterCondition = SerializationUtils.fromJsonString(mainFilter, FilterCondition.class);
			List<SimpleFilterRow> mainFilterRow = mainFilterCondition.getFilterRow();
			FilterCondition asstFilterCondition = SerializationUtils.fromJsonString(asstFilter, FilterCondition.class);
			List<SimpleFilterRow> asstFilterRow = asstFilterCondition.getFilterRow();
			return !ObjectUtils.isEmpty(mainFilterRow) || !ObjectUtils.isEmpty(asstFilterRow);
		}else {
			return true;
		}
	}
	
	/**
	 * Builds a main filter with one billno row listing the number of every passed bill, using the
	 * comparison code 17 as given. The assisting filter comes from the servlet provider for the
	 * relation, based on the first bill, or is empty when isLoadServletAsstInfo is false. bills
	 * must hold at least one element.
	 */
	protected void setServletFilterValue(DynamicObject[] bills) {
		FilterCondition mainFilter=new FilterCondition();
		List<SimpleFilterRow> mainRows=new ArrayList<>(64);
		List<FilterValue> dateValues=new ArrayList<FilterValue>(bills.length);
		for(DynamicObject finBill:bills) {
			FilterValue dateValue=new FilterValue();
			dateValue.setValue(finBill.getString("billno"));
			dateValues.add(dateValue);
		}
		SimpleFilterRow bizDateRow=new SimpleFilterRow("","17","billno","","0",dateValues);
		bizDateRow.setValue(dateValues);
		mainRows.add(bizDateRow);
		mainFilter.setFilterRow(mainRows);
		String mainFilterString = SerializationUtils.toJsonString(mainFilter);
		// The assisting filter is written before the main filter.
		if(isLoadServletAsstInfo()) {
			ManualProviderParam param=new ManualProviderParam();
			param.setSettleRelation(getSettleRelation());
			FilterCondition asstFilter = ManualSettleServletBillProviderFactory.getAsstBillProvider(param).getServletFilter(bills[0]);
			String asstFilterString = SerializationUtils.toJsonString(asstFilter);
			getModel().setValue("asstfilter", asstFilterString);
		}else {
			getModel().setValue("asstfilter", "");
		}
		getModel().setValue("mainfilter", mainFilterString);
	}

}
