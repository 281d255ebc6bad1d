/*
 * Drives the invoice report's filter form: it fills default organisations and date ranges, blocks
 * queries with empty required filters, and packs the filter into an InvoiceRptParam. That
 * parameter goes into the query's custom parameters under the class name, where InvoiceRptHandle
 * reads it. The cached orgIds list is shared by the organisation picker's filter and the
 * default-organisation logic. After the query it copies tax into taxdeduction for deductible rows
 * and opens the source bill, invoice or voucher when a hyperlink cell is clicked.
 */
package kd.fi.arapcommon.report.invoicev2;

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
 * 发票报表form
 *
 */
public class InvoiceForm extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Filled on the first getOrgIds call and reused afterwards, so the organisation lookup runs
     * once per plugin instance even when it returns no organisations.
     */
    private List<Long> orgIds = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this form routes report grid hyperlink clicks to hyperLinkClick.
        ReportList list = getControl("reportlistap");
        list.addHyperClickListener(this);
        BasedataEdit orgCtrl = getControl("orgs");
        // The picker is limited to the same organisation ids that initDefaultQueryParam chooses
        // from, so a default and a manual choice come from one list.
        orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            //修改默认的过滤条件，只显示有权限的已初始化组织
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", getOrgIds()));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The common filter grid is trimmed once, when new data is created.
        resetFilterGrid();
    }

    /**
     * Keeps, in their original order, only the columns that filterGrid accepts, then writes the
     * shortened list back to the grid.
     */
    private void resetFilterGrid() {
        FilterGrid filterGrid = (FilterGrid) getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
        for (Map<String, Object> info : filterColumns) {
            String fieldName = (String) info.get("fieldName");
            if (filterGrid(fieldName)) {
                cols.add(info);
            }
        }
        filterGrid.setFilterColumns(cols);
    }

    /**
     * Returns true to keep a column. Only the part before the first dot is tested, so
     * "asstact.name" is dropped because "asstact" is in the set, while "billno" is kept. The set
     * is rebuilt on every call.
     */
    private boolean filterGrid(String fieldName) {
        String[] split = fieldName.split("\\.");
        Set<String> removedPros = new HashSet<>(32);
        removedPros.add("org");
        removedPros.add("asstacttype");
        removedPros.add("asstact");
        removedPros.add("invoicedate");
        removedPros.add("invoicetypef7");
        removedPros.add("currency");
        removedPros.add("pricetaxtotal");
        removedPros.add("taxrate");
        removedPros.add("tax");
        removedPros.add("amount");
        removedPros.add("usedamt");
        removedPros.add("invid");
        removedPros.add("buyername");
        removedPros.add("buyertin");
        removedPros.add("asstactname");
        removedPros.add("sellertin");
        removedPros.add("remark");
        removedPros.add("istaxdeduction");
        removedPros.add("taxdeduction");
        removedPros.add("invoicestatus");
        removedPros.add("finbillid");
        removedPros.add("billstatus");
        removedPros.add("bizdate");
        removedPros.add("createtime");
        removedPros.add("settlestatus");
        removedPros.add("isvoucher");
        removedPros.add("voucherno");
        removedPros.add("voucherid");
        return !removedPros.contains(split[0]);
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        //设置默认组织为当前组织，当前组织不可选时取第一个可选组织
        if (ObjectUtils.isEmpty(getModel().getValue("orgs"))) {
            List<Long> orgIds = getOrgIds();
            if (!ObjectUtils.isEmpty(orgIds)) {
                // Example: current org 100 with authorised ids [200, 300] gives 200. With an empty
                // id list, orgs stays empty and verifyQuery then stops the query.
                long orgId = RequestContext.get().getOrgId();
                if (!orgIds.contains(orgId)) {
                    orgId = orgIds.get(0);
                }
                getModel().setValue("orgs", new Object[]{orgId});
            }
        }
        //默认开始日期设置为本月1号，结束日期为当天
        if (ObjectUtils.isEmpty(getModel().getValue("invoicestartdate"))) {
            Date newDate = new Date();
            getModel().setValue("invoicestartdate", DateUtils.getMinMonthDate(newDate));
            getModel().setValue("invoicestopdate", newDate);
        }
        //默认开始日期设置为本月1号，结束日期为当天
        if (ObjectUtils.isEmpty(getModel().getValue("bizstartdate"))) {
            Date newDate = new Date();
            getModel().setValue("bizstartdate", DateUtils.getMinMonthDate(newDate));
            getModel().setValue("bizstopdate", newDate);
        }
    }

    /**
     * Distinct ids of the authorised, initialised organisations for this form's entity, computed
     * once and then served from orgIds.
     */
    private List<Long> getOrgIds() {
        if (orgIds == null) {
            List<DynamicObject> orgs = OrgHelper.getAuthorizedInitializedOrgs(getView().getEntityId(), "47150e89000000ac", false);
            orgIds = orgs.stream()
                    .map(org -> org.getLong("id"))
                    .distinct()
                    .collect(Collectors.toList());
        }
        return orgIds;
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e){
        super.beforeFieldPostBack(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        //限制“汇总值”中必须选中“税额”和“抵扣的税额”
        if ("showqtycols".equals(key)){
            // The value is a comma-separated key list, e.g. "amount,tax". Each missing key is
            // checked on its own, so two missing keys give two tips and two cancels.
            List<String> qtyCols = Stream.of(((String) value).split(",")).collect(Collectors.toList());
            if (!qtyCols.contains("tax")){
                getView().showTipNotification(ResManager.loadKDString("“汇总值”中选项“税额”必选。", "InvoiceForm_5", "fi-arapcommon", new Object[0]));
                e.setCancel(true);
                // Refreshing the control after the cancel makes it show the model's value again
                // instead of the rejected selection.
                getView().updateView(key);
            }
            if (!qtyCols.contains("taxdeduction")){
                getView().showTipNotification(ResManager.loadKDString("“汇总值”中选项“抵扣税额”必选。", "InvoiceForm_6", "fi-arapcommon", new Object[0]));
                e.setCancel(true);
                getView().updateView(key);
            }
        } else if ("showkeycols".equals(key)){
            //限制“汇总依据”中部分字段必须选中
            List<String> keyCols = Stream.of(((String) value).split(",")).collect(Collectors.toList());
            if (!keyCols.contains("invid")){
                getView().showTipNotification(ResManager.loadKDString("“汇总依据”中选项“收票单id”必选。", "InvoiceForm_7", "fi-arapcommon", new Object[0]));
                e.setCancel(true);
                getView().updateView(key);
            }
            if (!keyCols.contains("finbillid")){
                getView().showTipNotification(ResManager.loadKDString("“汇总依据”中选项“应付单id”必选。", "InvoiceForm_8", "fi-arapcommon", new Object[0]));
                e.setCancel(true);
                getView().updateView(key);
            }
            if (!keyCols.contains("voucherid")){
                getView().showTipNotification(ResManager.loadKDString("“汇总依据”中选项“凭证id”必选。", "InvoiceForm_9", "fi-arapcommon", new Object[0]));
                e.setCancel(true);
                getView().updateView(key);
            }

            if (!keyCols.contains("org")){
                getView().showTipNotification(ResManager.loadKDString("“汇总依据”中选项“结算组织”必选。", "InvoiceForm_10", "fi-arapcommon", new Object[0]));
                e.setCancel(true);
                getView().updateView(key);
            }
            if (!keyCols.contains("asstacttype")){
                getView().showTipNotification(ResManager.loadKDString("“汇总依据”中选项“往来类型”必选。", "InvoiceForm_11", "fi-arapcommon", new Object[0]));
                e.setCancel(true);
                getView().updateView(key);
            }
            if (!keyCols.contains("asstact")){
                getView().showTipNotification(ResManager.loadKDString("“汇总依据”中选项“往来户”必选。", "InvoiceForm_12", "fi-arapcommon", new Object[0]));
                e.setCancel(true);
                getView().updateView(key);
            }
            if (!keyCols.contains("invoicebillno")){
                getView().showTipNotification(ResManager.loadKDString("“汇总依据”中选项“收票单”必选。", "InvoiceForm_13", "fi-arapcommon", new Object[0]));
                e.setCancel(true);
                getView().updateView(key);
            }
            if (!keyCols.contains("invoicedate")){
                getView().showTipNotification(ResManager.loadKDString("“汇总依据”中选项“开票日期”必选。", "InvoiceForm_14", "fi-arapcommon", new Object[0]));
                e.setCancel(true);
                getView().updateView(key);
            }
            if (!keyCols.contains("bizdate")){
                getView().showTipNotification(ResManager.loadKDString("“汇总依据”中选项“单据日期”必选。", "InvoiceForm_15", "fi-arapcommon", new Object[0]));
                e.setCancel(true);
                getView().updateView(key);
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks run in a fixed order: orgs, invoice start, invoice stop, business start, business
        // stop. The first empty one shows its tip and returns false. Only when all are present
        // does the superclass decide.
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo == null) {
            return false;
        }
        DynamicObjectCollection org = (DynamicObjectCollection) filterInfo.getValue("orgs");
        if (ObjectUtils.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("结算组织不能为空。", "InvoiceForm_0", "fi-arapcommon", new Object[0]));
            return false;
        } else {
            Date invoiceStartDate = filterInfo.getDate("invoicestartdate");
            if (invoiceStartDate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("开票日期范围开始日期不能为空。", "InvoiceForm_1", "fi-arapcommon", new Object[0]));
                return false;
            } else {
                Date invoiceStopDate = filterInfo.getDate("invoicestopdate");
                if (invoiceStopDate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("开票日期范围结束日期不能为空。", "InvoiceForm_2", "fi-arapcommon", new Object[0]));
                    return false;
                } else {
                    Date bizStartDate = filterInfo.getDate("bizstartdate");
                    if (bizStartDate == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("单据日期范围开始日期不能为空。", "InvoiceForm_3", "fi-arapcommon", new Object[0]));
                        return false;
                    } else {
                        Date bizStopDate = filterInfo.getDate("bizstopdate");
                        if (bizStopDate == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("单据日期范围结束日期不能为空。", "InvoiceForm_4", "fi-arapcommon", new Object[0]));
                            return false;
                        }
                        else {
                            return super.verifyQuery(queryParam);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // The parameter is stored under the class's full name, the same key
        // InvoiceRptHandle.setupCtx uses to read it back.
        InvoiceRptParam param = buildReportParam(queryParam);
        queryParam.getCustomParam().put(InvoiceRptParam.class.getName(), param);
    }

    private InvoiceRptParam buildReportParam(ReportQueryParam queryParam) {
        InvoiceRptParam param = new InvoiceRptParam();
        FilterInfo filterInfo = queryParam.getFilter();
        param.setOrgIds(DynamicObjectHelper.getLongIds(filterInfo.getDynamicObjectCollection("orgs")));

        // The partner-type value also serves as the filter key of the chosen partners. For
        // example, "bd_supplier" reads the collection stored under "bd_supplier". When the type is
        // empty, both type and ids stay null.
        String asstactType = filterInfo.getString("q_asstacttype");
        if (!ObjectUtils.isEmpty(asstactType)) {
            param.setAsstactType(asstactType);
            DynamicObjectCollection asstacts = filterInfo.getDynamicObjectCollection(param.getAsstactType());
            param.setAsstactIds(ReportHelper.getBasedataIds(asstacts));
        }
        // Start bounds pass true and stop bounds pass false, matching the ">=" and "<="
        // comparisons that InvoiceRptHandle builds from them.
        param.setInvoiceStartDate(DateUtils.getDataFormat(filterInfo.getDate("invoicestartdate"), true));
        param.setInvoiceStopDate(DateUtils.getDataFormat(filterInfo.getDate("invoicestopdate"), false));
        param.setBizStartDate(DateUtils.getDataFormat(filterInfo.getDate("bizstartdate"), true));
        param.setBizStopDate(DateUtils.getDataFormat(filterInfo.getDate("bizstopdate"), false));
        param.setInvoiceTypeIds(DynamicObjectHelper.getLongIds(filterInfo.getDynamicObjectCollection("invoicetypef7s")));
        // Passed on as the raw string. InvoiceRptHandle gives meaning only to "0" and "1".
        param.setIsVoucherStr(filterInfo.getString("q_isvoucher"));
        return param;
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);

        // Only rows flagged istaxdeduction get taxdeduction copied from tax. Other rows keep
        // whatever value the query returned.
        for (DynamicObject row : rowData) {
            if (row.getBoolean("istaxdeduction")){
                row.set("taxdeduction", row.getBigDecimal("tax"));
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        ReportList reportList = (ReportList) hyperLinkClickEvent.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        // The clicked row supplies the id column that matches the clicked field.
        DynamicObject rowData = reportModel.getRowData(hyperLinkClickEvent.getRowIndex());

        BillShowParameter parameter = new BillShowParameter();
        String fieldName = hyperLinkClickEvent.getFieldName();
        switch (fieldName) {
            // Each link opens its form read-only in a new main tab: billno uses finbillid,
            // invoicebillno uses invid, and voucherno uses voucherid from the same row.
            case "billno":
                parameter.setFormId("ap_finapbill");
                parameter.setPkId(rowData.getLong("finbillid"));
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(parameter);
                break;
            case "invoicebillno":
                parameter.setFormId("ap_invoice");
                parameter.setPkId(rowData.getLong("invid"));
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(parameter);
                break;
            case "voucherno":
                parameter.setFormId("gl_voucher");
                parameter.setPkId(rowData.getLong("voucherid"));
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(parameter);
            default:
        }
    }
}
