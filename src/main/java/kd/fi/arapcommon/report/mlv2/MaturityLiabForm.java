/*
 * Drives the filter form and result grid of the payables aging report. The organisation picker and
 * the default organisation draw on one cached list of authorized organisation ids in orgIds, which
 * is filled by whichever of initDefaultQueryParam or the picker runs first. Before a query runs,
 * verifyQuery checks that organisations, a date and an aging standard are set. beforeQuery then
 * packs the filter into a MaturityLiabParam, stored in the query's custom parameters under that
 * class's name. After rows return, processRowData fills in the overdue day count, and clicking a
 * bill number opens the payable bill read-only in a new tab.
 */
package kd.fi.arapcommon.report.mlv2;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.report.ReportHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * <p>应付账龄分析表（新）报表插件
 *
 */
public class MaturityLiabForm extends AbstractReportFormPlugin {

	/**
	 * Authorized organisation ids, null until first loaded. The list is kept for the life of the
	 * form, so the picker filter and the default selection share one lookup and never repeat it.
	 */
	private List<Long> orgIds = null;

	/**
	 * Attaches the organisation picker filter and a click handler on the report grid. Only clicks
	 * in the billno column open a bill, using the data of the clicked row.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		initF7();
		// 给普通报表列表注册超链接事件 
		ReportList rptList = this.getView().getControl("reportlistap");
		rptList.addHyperClickListener(new HyperLinkClickListener() {
			public void hyperLinkClick(HyperLinkClickEvent event) {
				if ("billno".equals(event.getFieldName())) {
					int rowIndex = event.getRowIndex();
					ReportList reportList = (ReportList)event.getSource();
					IReportListModel reportModel = reportList.getReportModel();
					DynamicObject rowData = reportModel.getRowData(rowIndex);
					showFormEditPage(rowData);
				}
			}

		});
	}

	/**
	 * Before the organisation picker opens, restricts its list to the authorized ids. The ids are
	 * loaded here only if initDefaultQueryParam has not loaded them already.
	 */
	private void initF7() {
		BasedataEdit orgCtrl = this.getControl("orgs");
		orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			if (this.orgIds == null) {
				List<DynamicObject> orgs = OrgHelper.getAuthorizedInitializedOrgs(
						getView().getEntityId(), "47150e89000000ac", false);
				// distinct drops repeated ids from the helper's result, so the in-filter lists
				// each organisation once.
				this.orgIds = orgs.stream()
						.map(org -> org.getLong("id"))
						.distinct()
						.collect(Collectors.toList());
			}
			QFilter qFilter = new QFilter("id", "in", this.orgIds);
			showParameter.getListFilterParameter().setFilter(qFilter);
		});
	}

	/**
	 * Opens the row's payable bill by its id, in view status, on a new main tab. Rows whose id is
	 * zero or negative open nothing.
	 */
	private void showFormEditPage(DynamicObject rowData) {
		// 设置需要显示的界面参数
		BillShowParameter parameter = new BillShowParameter();
		if (rowData.getLong("id") > 0) {
			parameter.setPkId(rowData.getLong("id"));
		} else {
			return;
		}
		// 设置需要显示的界面（财务应付单界面）
		parameter.setFormId("ap_finapbill");
		//设置开启视图，将单据设置为不可编辑
		parameter.setStatus(OperationStatus.VIEW);
		// 在新的页签中打开
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The isperiod flag is passed to the opened form as the isPeriod custom parameter. When it
		// is true, the tab caption marks the bill as an opening-balance payable.
		boolean isPeriod = rowData.getBoolean("isperiod");
		parameter.setCustomParam("isPeriod", isPeriod);
		if (isPeriod) {
			String caption = ResManager.loadKDString("期初财务应付单", "MaturityLiabForm_0", "fi-arapcommon");
			parameter.setCaption(caption);
		}
		// 打开单据查看页面
		this.getView().showForm(parameter);
		
	}

	/**
	 * Preselects one organisation: the login organisation if it is among the authorized ids,
	 * otherwise the first id in list order. Example: with ids [101, 205], login 205 selects 205
	 * and login 300 selects 101. If there are no authorized ids, nothing is set.
	 */
	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
		
		if (this.orgIds == null) {
			List<DynamicObject> orgs = OrgHelper.getAuthorizedInitializedOrgs(
					getView().getEntityId(), "47150e89000000ac", false);
			this.orgIds = orgs.stream()
					.map(org -> org.getLong("id"))
					.distinct()
					.collect(Collectors.toList());
		}
		
		long loginOrgID = RequestContext.get().getOrgId();
		if (!this.orgIds.isEmpty()) {
			long orgId = orgIds.get(0);
			if (orgIds.contains(loginOrgID)) {
				orgId = loginOrgID;
			}
			this.getModel().setValue("orgs", new Object[] { orgId });
		}
		
	}
	
	/**
	 * Rejects the query with a tip if organisations are missing or empty, the date is empty, or no
	 * aging standard is chosen. The checks run in that order and stop at the first failure. If all
	 * pass, the result comes from the superclass check.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		super.verifyQuery(queryParam);
		FilterInfo filterInfo = queryParam.getFilter();
		DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgs");
		if (orgs == null || orgs.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("结算组织不能为空。", "MaturityLiabForm_1", "fi-arapcommon"));
			return false;
		}
		Date date = filterInfo.getDate("date");
		if (ObjectUtils.isEmpty(date)) {
			getView().showTipNotification(ResManager.loadKDString("日期不能为空。", "MaturityLiabForm_2", "fi-arapcommon"));
			return false;
		}
		if (filterInfo.getString("standard") == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择账龄计算标准。", "MaturityLiabForm_3", "fi-arapcommon"));
			return false;
		}
		return super.verifyQuery(queryParam);
	}

	/**
	 * Sets duedays on each row to DateUtils.getDiffDaysIgnoreTime(compareDate, queryDate). The
	 * compare date is the row's comparedate, except under the bizdate standard, where the row's
	 * bizdate is used instead. A row where either date is null keeps its duedays unchanged.
	 */
	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		
		FilterInfo filter = queryParam.getFilter();
		Date date = filter.getDate("date");
		for (DynamicObject row : rowData) {
			Date compareDate = row.getDate("comparedate");
			String standard = filter.getString("standard");
			if ("bizdate".equals(standard)) {
				compareDate = row.getDate("bizdate");
			}
			if (compareDate != null && date != null) {
				row.set("duedays", DateUtils.getDiffDaysIgnoreTime(compareDate, date));
			}
		}
	}

	/**
	 * Stores the parameter under MaturityLiabParam's class name. MaturityLiabHandle.setupCtx looks
	 * it up with that same key, so both sides must use the same key.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		
		MaturityLiabParam param = buildReportParam(queryParam);
		queryParam.getCustomParam().put(MaturityLiabParam.class.getName(), param);
	}
	
	/**
	 * Copies the filter values into a MaturityLiabParam. Counterparty ids are read from the filter
	 * field whose key equals the chosen counterparty type, so choosing bd_supplier reads the
	 * bd_supplier field. If no type is chosen, both the type and the ids stay unset.
	 */
	private MaturityLiabParam buildReportParam(ReportQueryParam queryParam) {
		MaturityLiabParam param = new MaturityLiabParam();
		FilterInfo filterInfo = queryParam.getFilter();
		String compareDateFieldKey = filterInfo.getString("standard");
		param.setStandard(compareDateFieldKey);
		param.setOrgIds(DynamicObjectHelper.getIdList(filterInfo.getDynamicObjectCollection("orgs")));
		param.setCurrencyIds(DynamicObjectHelper.getLongIds(filterInfo.getDynamicObjectCollection("currencys")));
		String asstactType = filterInfo.getString("q_asstacttype");
		if (!ObjectUtils.isEmpty(asstactType)) {
			param.setAsstactType(asstactType);
			DynamicObjectCollection acctacts = filterInfo.getDynamicObjectCollection(param.getAsstactType());
			param.setAsstactIds(ReportHelper.getBasedataIds(acctacts));
		}
		Date queryDate = filterInfo.getDate("date");
		if (queryDate != null) {
			// The date is normalised by DateUtils.getDataFormat(queryDate, true) before it is
			// stored. The handler then keeps only rows whose standard date is strictly earlier
			// than this value.
			queryDate = DateUtils.getDataFormat(queryDate, true);
		}
		param.setQueryDate(queryDate);
		param.setContainsUnaudit(filterInfo.getBoolean("isincludesubmit"));
		return param;
	}
	
	/**
	 * Guards the summary-value and summary-key multi-selects, whose value arrives as a
	 * comma-separated string of keys. The change is cancelled and the control refreshed if
	 * topayamt is removed from showqtycols. The same happens if any of org, currency, remark,
	 * comparedate, bizdate, planseq or billno is removed from showkeycols.
	 */
	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		super.beforeFieldPostBack(e);
		
		Control source = (Control) e.getSource();
		String key = source.getKey();
		Object value = e.getValue();
		if ("showqtycols".equals(key)) {//汇总值
			List<String> qtyCols = Stream.of(((String) value).split(",")).collect(Collectors.toList());
			if (!qtyCols.contains("topayamt")) {
				// “待付款金额”必选
				getView().showTipNotification(ResManager.loadKDString("“汇总值”中选项“待付款金额”必选。", "MaturityLiabForm_4", "fi-arapcommon"));
				e.setCancel(true);
				getView().updateView(key);
			}
		} else if ("showkeycols".equals(key)) {//汇总依据
			List<String> keyCols = Stream.of(((String) value).split(",")).collect(Collectors.toList());
			// Each required key is checked separately, so removing several keys at once shows one
			// tip per missing key while cancelling the same change.
			if (!keyCols.contains("org")) {
				// “汇总依据”中选项“组织”必选。
				getView().showTipNotification(ResManager.loadKDString("“汇总依据”中选项“组织”必选。", "MaturityLiabForm_5", "fi-arapcommon"));
				e.setCancel(true);
				getView().updateView(key);
			}
			if (!keyCols.contains("currency")) {
				// “汇总依据”中选项“币种”必选。
				getView().showTipNotification(ResManager.loadKDString("“汇总依据”中选项“币种”必选。", "MaturityLiabForm_6", "fi-arapcommon"));
				e.setCancel(true);
				getView().updateView(key);
			}
			if (!keyCols.contains("remark")) {
				// “汇总依据”中选项“备注”必选。
				getView().showTipNotification(ResManager.loadKDString("“汇总依据”中选项“备注”必选。", "MaturityLiabForm_7", "fi-arapcommon"));
				e.setCancel(true);
				getView().updateView(key);
			}
			if (!keyCols.contains("comparedate")) {
				// “汇总依据”中选项“账龄计算日期”必选。
				getView().showTipNotification(ResManager.loadKDString("“汇总依据”中选项“账龄计算日期”必选。", "MaturityLiabForm_8", "fi-arapcommon"));
				e.setCancel(true);
				getView().updateView(key);
			}
			if (!keyCols.contains("bizdate")) {
				// “汇总依据”中选项“单据日期”必选。
				getView().showTipNotification(ResManager.loadKDString("“汇总依据”中选项“单据日期”必选。", "MaturityLiabForm_9", "fi-arapcommon"));
				e.setCancel(true);
				getView().updateView(key);
			}
			if (!keyCols.contains("planseq")) {
				// “汇总依据”中选项“计划行行号”必选。
				getView().showTipNotification(ResManager.loadKDString("“汇总依据”中选项“计划行行号”必选。", "MaturityLiabForm_10", "fi-arapcommon"));
				e.setCancel(true);
				getView().updateView(key);
			}
			if (!keyCols.contains("billno")) {
				// “汇总依据”中选项“单据编号”必选。
				getView().showTipNotification(ResManager.loadKDString("“汇总依据”中选项“单据编号”必选。", "MaturityLiabForm_11", "fi-arapcommon"));
				e.setCancel(true);
				getView().updateView(key);
			}
		}
	}
	
	/**
	 * Trims the common filter grid once the new filter data exists.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		resetFilterGrid();
	}
	
	/**
	 * 重置常用过滤的可选字段
	 */
	private void resetFilterGrid() {
		// Keeps only the filter columns that pass filterGrid, in their original order, and writes
		// the reduced list back to the grid.
		FilterGrid filterGrid = this.getView().getControl("commonfs");
		List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
		List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
		for (Map<String, Object> info : filterColumns) {
			String fieldName = (String) info.get("fieldName");
			if (this.filterGrid(fieldName)) {
				cols.add(info);
			}
		}
		filterGrid.setFilterColumns(cols);
	}
	
	/**
	 * Returns false when the first dot-separated segment of the field is in the listed set, so
	 * org.name is hidden just like org; any other field stays available. The set is rebuilt on
	 * every call.
	 */
	private boolean filterGrid(String fieldName) {
		String[] split = fieldName.split("\\.");
		Set<String> removedPros = new HashSet<>(32);
		removedPros.add("org");
		removedPros.add("asstacttype");
		removedPros.add("asstact");
		removedPros.add("currency");
		removedPros.add("billtype");
		removedPros.add("billstatus");
		removedPros.add("bizdate");
		removedPros.add("comparedate");
		removedPros.add("remark");
		removedPros.add("pricetaxtotal");
		removedPros.add("unsettleamount");
		removedPros.add("lockedamt");
		removedPros.add("settledamt");
		removedPros.add("topayamt");
		removedPros.add("duedays");
		removedPros.add("isperiod");
		removedPros.add("id");
		removedPros.add("entryid");
		removedPros.add("planseq");
		return !removedPros.contains(split[0]);
	}

}
