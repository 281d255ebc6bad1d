/*
 * Form plugin for the payable or receivable summary report, chosen by whether the view entity id
 * starts with "ap_". It validates the statistics dimension selection, keeps the dimension and
 * quantity column fields in step with the local-currency switch, and before each query packs the
 * filter values plus per-organisation close records into a SumRptParam stored in the query's
 * custom parameters. Clicking a hyperlink in the report list opens the matching detail report with
 * the clicked row's dimension values. The authorised organisation list and the report
 * configuration are each loaded once and cached on the plugin.
 */
package kd.fi.arapcommon.report.sumv2;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.fi.arapcommon.form.AbstractARAPReportFormPlugin;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.report.ReportHelper;
import kd.fi.arapcommon.service.CloseRecordService;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.SumRptParam;

import org.apache.commons.lang.StringUtils;

public class SumForm extends AbstractARAPReportFormPlugin implements HyperLinkClickListener {

    // 授权组织
    private List<Long> orgIds = null;
    /**
     * Report configuration loaded lazily by getReportConf and reused for later property changes.
     */
    private ReportConf confCache;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin so hyperLinkClick receives clicks from the report list control.
        ReportList list = this.getControl("reportlistap");
        list.addHyperClickListener(this);
    }

    @Override
    protected List<Long> getOrgIds() {
        // Loaded once per plugin instance: authorised initialized organisations for this entity,
        // reduced to distinct ids.
        if (orgIds == null) {
            List<DynamicObject> orgs = OrgHelper.getAuthorizedInitializedOrgs(this.getView().getEntityId(), "47150e89000000ac",
                    !isAp());
            orgIds = orgs.stream().map(org -> org.getLong("id")).distinct().collect(Collectors.toList());
        }
        return orgIds;
    }

    private boolean isAp() {
        return StringUtils.startsWith(this.getView().getEntityId(), "ap_");
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // 规则：
        // 1、统计维度中“币种”必选；
        // 2、勾选“往来户”时，往来类型必选；
        // 3、不显示折本币时，不允许选择“本位币”；

        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        if ("showkeycols".equals(key)) {
            // The value is a comma-separated list of dimension keys; the rules are checked in
            // order and only the first violated one is reported, so "asstact,currency" fails the
            // asstacttype rule before currency is checked.
            List<String> keyCols = Stream.of(((String) value).split(",")).collect(Collectors.toList());
            if (keyCols.contains("asstact") && !keyCols.contains("asstacttype")) {
                this.getView().showTipNotification(ResManager.loadKDString("“统计维度”中选择“往来户”时，“往来类型”必选。", "SumandDetailForm_0", "fi-arapcommon"));
                // Cancelling the post-back rejects the new selection, and updateView redraws the
                // field from the model.
                e.setCancel(true);
                this.getView().updateView(key);
            } else if (!keyCols.contains("currency")) {
                this.getView().showTipNotification(ResManager.loadKDString("“统计维度”中“币种”必选。", "SumandDetailForm_1", "fi-arapcommon"));
                e.setCancel(true);
                this.getView().updateView(key);
            } else if (!((Boolean) this.getModel().getValue("showmaincurrency")) && keyCols.contains("basecurrency")) {
                this.getView().showTipNotification(ResManager.loadKDString("不显示折本币时“统计维度”中“本位币”不允许选择。", "SumandDetailForm_2", "fi-arapcommon"));
                e.setCancel(true);
                this.getView().updateView(key);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        if ("showmaincurrency".equals(key)) {
            ChangeData[] changeDatas = e.getChangeSet();
            // Only the first change entry is used; its new value is the checkbox state.
            Object newValue = changeDatas[0].getNewValue();
            boolean isShowLocalAmt = (Boolean) newValue;
            ReportConf conf = this.getReportConf();
            List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
            String showKeyCols = (String) model.getValue("showkeycols");
            // showKeyCols is read once before the loop, so each pass starts from the same value;
            // when turning on, the basecurrency column config appends it, e.g. "org,currency"
            // becomes "org,currency,basecurrency".
            for (BigTableColConf bigTableColConf : bigTableColConfs) {
                if (isShowLocalAmt) {
                    if ("basecurrency".equals(bigTableColConf.getCol())) {
                        String concat = showKeyCols.concat(",basecurrency");
                        model.setValue("showkeycols", concat);
                    }
                } else {
                    // Empty segments are dropped before basecurrency is removed, so
                    // "org,currency,basecurrency" becomes "org,currency".
                    List<String> showKeyColList = Stream.of(showKeyCols.split(",")).filter(EmptyUtils::isNotEmpty).collect(Collectors.toList());
                    showKeyColList.removeIf(colKey -> "basecurrency".equals(colKey));
                    model.setValue("showkeycols", String.join(",", showKeyColList));
                }
            }

            // Quantity columns are the configured columns with calculation type "B"; those
            // starting with "local" are dropped while local amounts are hidden.
            List<String> cols = bigTableColConfs.stream().filter(colConf -> "B".equals(colConf.getCalType())).map(BigTableColConf::getCol)
                    .collect(Collectors.toList());
            if (!isShowLocalAmt) {
                cols.removeIf(col -> StringUtils.startsWith(col, "local"));
            }
            model.setValue("showqtycols", String.join(",", cols));
        }
    }

    /**
     * 获取报表配置
     */
    private ReportConf getReportConf() {
        // Configuration is keyed by the model's entity type name.
        if (confCache == null) {
            confCache = ReportDataHandle.loadReportConf(getModel().getDataEntityType().getName());
        }
        return confCache;
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        SumRptParam param = getSumParam(queryParam);
        // Stored under the class name; SumRptHandle.setupCtx reads it back from its context with
        // the same key.
        queryParam.getCustomParam().put(SumRptParam.class.getName(), param);
    }

    /**
     * Builds the query parameter from the filter panel; organisations here come from the filter's
     * "orgs" collection, not from the cached authorised list.
     */
    private SumRptParam getSumParam(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        SumRptParam param = new SumRptParam();
        param.setApSys(isAp());
        DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgs");
        List<Long> orgIds = DynamicObjectHelper.getLongIds(orgs);
        param.setOrgIds(orgIds);
        param.setAsstactType(filterInfo.getString("q_asstacttype"));
        // Trading-party ids are read only when a type is chosen, from the filter field whose name
        // equals that type.
        if (!EmptyUtils.isEmpty(param.getAsstactType())) {
            DynamicObjectCollection asstacts = filterInfo.getDynamicObjectCollection(param.getAsstactType());
            param.setAsstactIds(ReportHelper.getBasedataIds(asstacts));
        }
        DynamicObjectCollection currencys = filterInfo.getDynamicObjectCollection("currencys");
        param.setCurrencyIds(DynamicObjectHelper.getLongIds(currencys));
        Date startDate = DateUtils.getDataFormat(filterInfo.getDate("startdate"), true);
        param.setStartDate(startDate);
        param.setStopDate(DateUtils.getDataFormat(filterInfo.getDate("stopdate"), false));
        param.setBillScope(filterInfo.getString("billscope"));
        param.setNotShowZero(filterInfo.getBoolean("notshowzero"));
        param.setNotShowNull(filterInfo.getBoolean("notshownull"));
        param.setNotShowNullAndZero(filterInfo.getBoolean("notshownullandzero"));
        param.setShowMainCurrency(filterInfo.getBoolean("showmaincurrency"));
        param.setContainsPrepaid(filterInfo.getBoolean("containsprepaid"));
        param.setOnlyContainsAmount(filterInfo.getBoolean("onlycontainsamount"));
        CloseRecordService closeRecordService = new CloseRecordService(isAp());
        // Maps organisation id to a one-entry map of close record id to close date; organisations
        // without a close record get no entry.
        Map<Long, Map<Long, Date>> closeInfoMap = new HashMap<>(orgIds.size());
        Date minCloseDate = null;
        Date balanceDate = DateUtils.getLastDay(startDate, 1);
        for (Long orgId : orgIds) {
            Map<Long, Date> closeMap = new HashMap<>(1);
            DynamicObject closeRecord = closeRecordService.queryCloseRecord(orgId, balanceDate);
            if (closeRecord != null) {
                // minCloseDate starts at the current time on the first record found, then drops to
                // any earlier close date, ending as the earliest close date (or now if none is
                // earlier); it stays null when no organisation has a close record.
                if (minCloseDate == null) {
                    minCloseDate = new Date();
                }
                Date closeDate = closeRecord.getDate("closedate");
                closeMap.put(closeRecord.getLong("id"), closeDate);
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
        ReportShowParameter param = new ReportShowParameter();
        // The detail report follows the same ap/ar split and opens in the same target and show
        // type as this report.
        param.setFormId(isAp() ? "ap_detailrpt_n" : "ar_detailrpt_n");
        param.getOpenStyle().setTargetKey(this.getView().getFormShowParameter().getOpenStyle().getTargetKey());
        param.getOpenStyle().setShowType(this.getView().getFormShowParameter().getFormConfig().getShowType());
        ReportList reportList = (ReportList) hyperLinkClickEvent.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(hyperLinkClickEvent.getRowIndex());
        param.setCustomParams(getCustomParams(rowData));
        this.getView().showForm(param);
    }

    /**
     * Passes the hyperlink flag and a map of only the currently selected dimension keys to the
     * clicked row's values, e.g. dimensions "org,currency" copy just those two fields.
     */
    private Map<String, Object> getCustomParams(DynamicObject row) {
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("isopenbyhyperlink", Boolean.TRUE);
        String showKeyCols = (String) this.getModel().getValue("showkeycols");
        List<String> dimensions = Stream.of(showKeyCols.split(",")).filter(EmptyUtils::isNotEmpty).collect(Collectors.toList());
        Map<String, Object> rowData = new HashMap<>(dimensions.size());
        for (String d : dimensions) {
            rowData.put(d, row.get(d));
        }
        customParams.put("row", rowData);
        return customParams;
    }
}
