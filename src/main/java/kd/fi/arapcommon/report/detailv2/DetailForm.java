/*
 * Drives a receivable or payable detail report: it checks the chosen statistics dimensions, keeps
 * the dimension and quantity-column fields in step with the local-currency switch, and turns the
 * filter into a SumRptParam that is put into the query's custom parameters before each query. When
 * the form is opened from a hyperlink on a parent report, beforeBindData copies the clicked row's
 * values, and the parent's filter values where the row has none, into this form's filter fields
 * and then starts a search. Returned rows get their biztype code replaced by a localized display
 * name. Clicking a report hyperlink opens the source bill, except on total, balance and
 * settlement-record rows.
 */
package kd.fi.arapcommon.report.detailv2;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.fi.arapcommon.form.AbstractARAPReportFormPlugin;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.report.BizTypeDisplayNameProvider;
import kd.fi.arapcommon.report.ReportHelper;
import kd.fi.arapcommon.service.CloseRecordService;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.SumRptParam;

import org.apache.commons.lang.StringUtils;

/**
 * 单据明细表
 */
public class DetailForm extends AbstractARAPReportFormPlugin implements HyperLinkClickListener {

	/**
	 * Filter field keys for the three counterparty kinds; the value of q_asstacttype is one of
	 * these keys, so it picks both the visible field and the filter collection that holds the
	 * chosen counterparties.
	 */
	private static String[] asstactPropKeys = {"bd_supplier", "bd_customer", "bos_user"};
	/**
	 * Filled lazily by getOrgIds and then reused for the life of this plugin instance, so the
	 * authorized-organization lookup runs at most once.
	 */
	private List<Long> orgIds = null;

	/**
	 * Report configuration for this form's entity, loaded on first use by getReportConf.
	 */
	private ReportConf confCache;

	/**
	 * 获取核算组织Ids
	 */
	@Override
	protected List<Long> getOrgIds() {
		if (orgIds == null) {
			List<DynamicObject> orgs = OrgHelper.getAuthorizedInitializedOrgs(this.getView().getEntityId(),
					"47150e89000000ac", !this.isAp());
			// Duplicate ids are dropped and the first-seen order is kept; the third argument above
			// is true for AR forms and false for AP forms.
			orgIds = orgs.stream().map(org -> org.getLong("id")).distinct().collect(Collectors.toList());
		}

		return orgIds;
	}

	private boolean isAp() {
		// Any entity id without the "ap_" prefix, null included, counts as the receivable side.
		return StringUtils.startsWith(getView().getEntityId(), "ap_");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering on the "reportlistap" list is what routes its hyperlink clicks to
		// hyperLinkClick below.
		ReportList list = this.getControl("reportlistap");
		list.addHyperClickListener(this);
	}

	/**
	 * 选择统计维度时做校验
	 */
	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		super.beforeFieldPostBack(e);
		Control source = (Control) e.getSource();
		String key = source.getKey();
		Object value = e.getValue();

		// The value is a comma-separated key list, e.g. "asstact,currency" fails the first rule
		// because asstacttype is absent. Only the first failing rule is reported. Cancelling keeps
		// the old value, and updateView redraws the field so the rejected choice is not left on
		// screen.
		if ("showkeycols".equals(key)) {
			List<String> keyCols = Stream.of(((String) value).split(",")).collect(Collectors.toList());
			if (keyCols.contains("asstact") && !keyCols.contains("asstacttype")) {
				getView().showTipNotification(ResManager.loadKDString("“统计维度”中选择“往来户”时，“往来类型”必选。", "SumandDetailForm_0",
						"fi-arapcommon", new Object[0]));
				e.setCancel(true);
				getView().updateView(key);
			} else if (!keyCols.contains("currency")) {
				getView().showTipNotification(ResManager.loadKDString("“统计维度”中“币种”必选。", "SumandDetailForm_1",
						"fi-arapcommon", new Object[0]));
				e.setCancel(true);
				getView().updateView(key);
			} else if (!(Boolean) this.getModel().getValue("showmaincurrency") && keyCols.contains("basecurrency")) {
				getView().showTipNotification(ResManager.loadKDString("不显示折本币时“统计维度”中“本位币”不允许选择。",
						"SumandDetailForm_2", "fi-arapcommon", new Object[0]));
				e.setCancel(true);
				getView().updateView(key);
			}
		}

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		if (formShowParameter == null) {
			return;
		}

		Map<String, Object> customParams = formShowParameter.getCustomParams();
		if (customParams == null) {
			return;
		}

		// 处理通过超链接打开的情况
		Boolean isopenbyhyperlink = (Boolean) customParams.get("isopenbyhyperlink");
		// Only a form opened with isopenbyhyperlink set to true is prefilled; any other open keeps
		// its default filter.
		if (isopenbyhyperlink == null || !isopenbyhyperlink.booleanValue()) {
			return;
		}

		IDataModel parentModel = this.getView().getParentView().getModel();
		MainEntityType parentFormEntityType = MetadataServiceHelper
				.getDataEntityType(this.getView().getParentView().getEntityId());
		DataEntityPropertyCollection parentFormProps = parentFormEntityType.getProperties();
		// The clicked row of the parent report, passed in as a column-to-value map.
		Map<String, Object> row = (Map<String, Object>) customParams.get("row");
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(this.getView().getEntityId());
		DataEntityPropertyCollection properties = dataEntityType.getProperties();

		List<String> filterFieldKeys = getFilterFieldKeys();

		// 这里点击统计表的字段也同步到详细表中去
		for (String originalFieldKey : filterFieldKeys) {
			String propKey = originalFieldKey;
			if ("showtotalqty".equals(originalFieldKey)) {
				continue;
			}
			// q_开头的属性表示全局过滤条件中对应的字段, 取这部分的时候应该去掉前缀
			if ("orgs".equals(originalFieldKey)) {
				propKey = "org";
			} else if ("currencys".equals(originalFieldKey)) {
				propKey = "currency";
			} else if ("bd_supplier".equals(originalFieldKey) || "bd_customer".equals(originalFieldKey) || "bos_user".equals(originalFieldKey)) {
				// 将往来户过滤条件字段转化为row中的asstact字段
				propKey = "asstact";
			} else if (originalFieldKey.startsWith("q_")) {
				propKey = propKey.substring(2);
			}
			Object value = null;
			if (row.get(propKey) != null) {
				value = row.get(propKey);
			}
			// 如果是从统计表打开明细表，值可能就为空，要取对应的全局过滤条件的值
			if (ObjectUtils.isEmpty(value) && parentFormProps.containsKey(originalFieldKey)) {
				value = parentModel.getValue(originalFieldKey);
			}
			IDataEntityProperty prop = properties.get(originalFieldKey);
			// Panel controls with no matching property on this form's entity are not set.
			if (prop == null) {
				continue;
			}

			if (prop instanceof MulBasedataProp) {
				// Multi-basedata fields are set with an array of primary keys rather than the
				// object or map read from the row or parent.
				value = getMutlBasedataPks(value);
			}
			this.getModel().setValue(originalFieldKey, value);
		}
		// The date range always comes from the parent model, whatever the loop above set.
		this.getModel().setValue("startdate", parentModel.getValue("startdate"));
		this.getModel().setValue("stopdate", parentModel.getValue("stopdate"));
		String asstactType = (String) this.getModel().getValue("q_asstacttype");
		for (String asstactProp : asstactPropKeys) {
			// Only the counterparty field whose key equals the copied asstact type stays visible;
			// with an empty type all three are hidden.
			this.getView().setVisible(asstactProp.equals(asstactType), asstactProp);
		}

		ReportFilter control = this.getControl("reportfilterap");
		// The search runs the query with the filter just filled in, so the detail appears without
		// a manual click.
		control.search();
	}

	// 收集各过滤面板中的字段标识
	private List<String> getFilterFieldKeys() {
		Container fixFilterContainer = this.getView().getControl("fsap");
		Container commFilterContainer = this.getView().getControl("commonfs");
		Container showFilterContainer = this.getView().getControl("flexpanelap1");
		Container moreFilterContainer = this.getView().getControl("reportmorefilterpanelap");
		List<Control> filterItems = new ArrayList<>(8);
		filterItems.addAll(fixFilterContainer.getItems());
		filterItems.addAll(commFilterContainer.getItems());
		filterItems.addAll(showFilterContainer.getItems());
		filterItems.addAll(moreFilterContainer.getItems());

		return filterItems.stream().map(Control::getKey).collect(Collectors.toList());
	}

	/**
	 * Three shapes are converted to a key array: an entry collection whose "fbasedataid" holds the
	 * basedata object, a single object, or a map whose "id" is parsed as Long, e.g. a map with id
	 * "123" gives [123L]. Any other value, null included, is returned unchanged.
	 */
	private Object getMutlBasedataPks(Object value) {
		if (value instanceof DynamicObjectCollection) {
			DynamicObjectCollection temCollectionValue = (DynamicObjectCollection) value;
			List<Object> pks = new ArrayList(temCollectionValue.size());
			for (DynamicObject eachValue : temCollectionValue) {
				pks.add(eachValue.getDynamicObject("fbasedataid").getPkValue());
			}
			value = pks.toArray(new Object[0]);
		} else if (value instanceof DynamicObject) {
			value = new Object[]{((DynamicObject) value).getPkValue()};
		} else if (value instanceof Map) {
			Object id = ((Map) value).get("id");
			value = new Object[]{Long.valueOf(id.toString())};
		}
		return value;
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		// The provider is built on each call from ten AR and AP bill entity ids.
		BizTypeDisplayNameProvider bizTypeDisplayNameProvider = new BizTypeDisplayNameProvider(
				"ar_finarbill", "ar_busbill", "cas_recbill", "ar_receivedbill",
				"ar_settlerecord", "ap_finapbill", "ap_busbill", "cas_paybill", "ap_paidbill",
				"ap_settlerecord");
		for (int i = 0; i < rowData.size(); i++) {
			DynamicObject row = rowData.get(i);
			String bizType = row.getString("biztype");

			if (ObjectUtils.isEmpty(bizType)) {
				continue;
			}

			// A code the provider does not know keeps its raw value in the row.
			ILocaleString displayName = bizTypeDisplayNameProvider.getDisplayName(bizType);
			if (displayName != null) {
				row.set("biztype", displayName.getLocaleValue());
			}
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		IDataModel model = this.getModel();

		// When turned on, ",basecurrency" is appended to showkeycols once for each configured
		// column named basecurrency. When turned off, the list is split, empty parts dropped and
		// basecurrency removed, e.g. "currency,,basecurrency" becomes "currency"; this branch runs
		// once per configured column but gives the same result each time.
		if ("showmaincurrency".equals(key)) {
			ChangeData[] changeDatas = e.getChangeSet();
			Object newValue = changeDatas[0].getNewValue();
			boolean isShowLocalAmt = (Boolean) newValue;
			ReportConf conf = this.getReportConf();
			List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
			String showKeyCols = (String) this.getModel().getValue("showkeycols");

			for (BigTableColConf bigTableColConf : bigTableColConfs) {
				if (isShowLocalAmt) {
					if ("basecurrency".equals(bigTableColConf.getCol())) {
						String concat = showKeyCols.concat(",basecurrency");
						model.setValue("showkeycols", concat);
					}
				} else {
					List<String> showKeyColList = Stream.of(showKeyCols.split(","))
							.filter(EmptyUtils::isNotEmpty)
							.collect(Collectors.toList());
					showKeyColList.removeIf(showKeyCol -> "basecurrency".equals(showKeyCol));
					model.setValue("showkeycols", String.join(",", showKeyColList));
				}
			}

			// 显示方式、其他设置  中“统计列”没折本币，B级字段不显示本币。
			List<String> cols = bigTableColConfs.stream().filter(colConf -> "B".equals(colConf.getCalType()))
					.map(BigTableColConf::getCol).collect(Collectors.toList());
			if (!isShowLocalAmt) {
				cols.removeIf(col -> StringUtils.startsWith(col, "local"));
			}
			this.getModel().setValue("showqtycols", String.join(",", cols));
		}
	}

	private ReportConf getReportConf() {
		if (confCache == null) {
			 // Keyed by this model's entity name; later calls reuse the cached configuration.
			 confCache = ReportDataHandle.loadReportConf(this.getModel().getDataEntityType().getName());
		}

		return confCache;
	}


	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);

		SumRptParam param = this.getSumParam(queryParam);
		// Stored under the SumRptParam class name, so code reading the query's custom parameters
		// can find it by that key.
		queryParam.getCustomParam().put(SumRptParam.class.getName(), param);
	}

	private SumRptParam getSumParam(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();

		SumRptParam param = new SumRptParam();
		param.setApSys(isAp());
		DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgs");
		// These ids come from the "orgs" filter field and hide the orgIds field; getOrgIds is not
		// used here.
		List<Long> orgIds = DynamicObjectHelper.getLongIds(orgs);
		param.setOrgIds(orgIds);
		// 往来类型及往来户
		param.setAsstactType(filterInfo.getString("q_asstacttype"));
		if (!EmptyUtils.isEmpty(param.getAsstactType())) {
			// The asstact type value names the filter field that holds the selected
			// counterparties.
			DynamicObjectCollection asstacts = filterInfo.getDynamicObjectCollection(param.getAsstactType());
			param.setAsstactIds(ReportHelper.getBasedataIds(asstacts));
		}

		DynamicObjectCollection currencys = filterInfo.getDynamicObjectCollection("currencys");
		param.setCurrencyIds(DynamicObjectHelper.getLongIds(currencys));

		Date startDate = DateUtils.getDataFormat(filterInfo.getDate("startdate"),true);
		param.setStartDate(startDate);
		param.setStopDate(DateUtils.getDataFormat(filterInfo.getDate("stopdate"),false));
		param.setBillScope(filterInfo.getString("billscope"));

		param.setNotShowZero(filterInfo.getBoolean("notshowzero"));
		param.setNotShowNull(filterInfo.getBoolean("notshownull"));
		param.setNotShowNullAndZero(filterInfo.getBoolean("notshownullandzero"));
		param.setShowMainCurrency(filterInfo.getBoolean("showmaincurrency"));
		param.setContainsPrepaid(filterInfo.getBoolean("containsprepaid"));
		param.setOnlyContainsAmount(filterInfo.getBoolean("onlycontainsamount"));

		// 查询各组织在开始日期前一天的结账记录，并记录最早的结账日期
		CloseRecordService closeRecordService = new CloseRecordService(this.isAp());
		Map<Long, Map<Long, Date>> closeInfoMap = new HashMap<>(orgIds.size());
		Date minCloseDate = null;
		// Every organization is checked against the same balance date derived from the start date.
		Date balanceDate = DateUtils.getLastDay(startDate,1);


		for (Long orgId : orgIds) {
			// Each inner map holds at most one entry, the close record id mapped to its close
			// date; an organization without a record adds no entry to closeInfoMap.
			Map<Long, Date> closeMap = new HashMap<>(1);
			DynamicObject closeRecord = closeRecordService.queryCloseRecord(orgId,
					balanceDate);

			if (closeRecord != null) {
				if (minCloseDate == null) {
					// Seeded with the current time on the first record found, so the earlier close
					// date below replaces it; when no organization has a record the minimum stays
					// null.
					minCloseDate = new Date();
				}
				Date closeDate = closeRecord.getDate("closedate");
				closeMap.put(closeRecord.getLong("id"),closeDate);
				closeInfoMap.put(orgId, closeMap);

				if (minCloseDate.after(closeDate)) {
					minCloseDate = closeDate;
				}
			}
		}

		param.setCloseInfoMap(closeInfoMap);
		param.setMinCloseDate(minCloseDate);
		return param;

	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		super.registerListener(hyperLinkClickEvent);

		// The list row under the click gives the type and bill id used below.
		ReportList reportList = (ReportList) hyperLinkClickEvent.getSource();
		IReportListModel reportModel = reportList.getReportModel();
		DynamicObject rowData = reportModel.getRowData(hyperLinkClickEvent.getRowIndex());
		String type = rowData.getString("type");
		// Total and opening-balance rows are ignored without any message.
		if ("sum".equals(type) || "totalsum".equals(type) || "periodbalance".equals(type)) {
			// 合计及期初余额行不联查
		} else if ("ar_settlerecord".equals(type) || "ap_settlerecord".equals(type)) {
			// 结算记录不支持
			String message = ResManager.loadKDString("明细表不支持联查结算记录。", "DetailForm_0",
					"fi-arapcommon", new Object[]{});
			getView().showTipNotification(message);
		} else {
			// 联查对应单据
			long billId = rowData.getLong("billid");
			BillShowParameter parameter = new BillShowParameter();
			parameter.setFormId(type);
			parameter.setPkId(billId);
			parameter.setStatus(OperationStatus.VIEW);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(parameter);
		}
	}
}
