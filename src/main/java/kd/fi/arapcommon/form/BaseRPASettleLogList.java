/*
 * Drives a list of automatic-matching execution logs, where subclasses supply through
 * rpaSttleEntityMap the form ids of the log entity, the two bill entities, the scheme bill and the
 * settlement record. Opening is cancelled without the license group, the filter panel can be
 * preset to organisations passed in by the caller, and each search caches its start-time range in
 * the page cache. Every list filter pass also reruns the log query with the same filters to total
 * amounts and counts into the settle-progress panel. Hyperlinks, a toolbar item and
 * openSettleRecordList open schemes or settlement records in new tabs, record lists being
 * restricted by id.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

public abstract class BaseRPASettleLogList extends AbstractListPlugin {

    /**
     * License group checked in preOpenForm; without it the form does not open.
     */
    private static final String groupNumber = "PRO_ISR";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 设置基础资料控件默认值，过滤列表组织
        List<Object> orgIds = (List<Object>) this.getView().getFormShowParameter().getCustomParam("orgIds");
        if (EmptyUtils.isEmpty(orgIds)) // 不传递组织过来，则都不过滤
            return;

        // Only the first common filter column on org.name gets the passed ids as defaults; the
        // loop stops there.
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            if (commonFilter.getFieldName().equals("org.name")) {
                commonFilter.setDefaultValues(orgIds);

                break;
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        //缓存创建时间过滤
        QFilter starttimeFilter = args.getQFilter("starttime");
        // The start-time filter holds the lower bound as its own value and the upper bound in its
        // first nested filter; both are stored as yyyy-MM-dd HH:mm:ss strings so
        // openSettleRecordList can rebuild the same range later.
        if (EmptyUtils.isNotEmpty(starttimeFilter)) {

            String starteTime = DateUtils.formatString((Date) starttimeFilter.getValue(), "yyyy-MM-dd HH:mm:ss");
            List<QFilter.QFilterNest> dateNets = starttimeFilter.getNests(false);
            QFilter endTimeFilter = dateNets.get(0).getFilter();
            String endTime = DateUtils.formatString((Date) endTimeFilter.getValue(), "yyyy-MM-dd HH:mm:ss");

            getPageCache().put("startTime", starteTime);
            getPageCache().put("endTime", endTime);
        } else {
            // Both keys are always written or removed together, so openSettleRecordList drops its
            // date condition when no range is set and can read endTime once startTime is present.
            getPageCache().remove("startTime");
            getPageCache().remove("endTime");
        }
    }

    /**
     * Totals the logs matching the current filters into the settle-progress panel; the org
     * condition is appended to the same list setFilter passes in. Each log adds its main settled
     * amount and record count to the settle totals once, and its main and assistant sides
     * separately to the fin or cas totals by comparing their entity ids with finBillEntity and
     * casBillEntity. Example: main side fin, assistant side cas, 100 on each adds 100 to
     * settle_amt, fin_amt and cas_amt.
     */
    private void fillSettleProgress(List<QFilter> filters) {
        // 过滤组织
        List<Object> orgIdsStr = getControlFilters().getFilter("org.id");
        // Control filter values arrive as strings; a blank first value means no org selection,
        // otherwise every value is parsed to a Long for the in filter.
        if (EmptyUtils.isNotEmpty(orgIdsStr) && StringUtils.isNotEmpty(orgIdsStr.get(0).toString())) {
            List<Object> orgIds = new ArrayList<>(10);
            for (Object orgId : orgIdsStr) {
                orgIds.add(Long.parseLong(orgId.toString()));
            }
            filters.add(new QFilter("org.id", "in", orgIds));
        }

        // 查询自动匹配执行记录
        DynamicObjectCollection settleLogs = QueryServiceHelper.query(rpaSttleEntityMap().get("rpaSttleLogEntity"), "mainbillentity," +
                        "asstbillentity," +
                        "mainsettleamt," +
                        "asstsettleamt," +
                        "maincount," +
                        "asstcount," +
                        "settlerecordcount," +
                        "mainexecutedcount," +
                        "asstexecutedcount",
                filters.toArray(new QFilter[0]));
        BigDecimal sumFinAmt = BigDecimal.ZERO;
        BigDecimal sumCastAmt = BigDecimal.ZERO;
        BigDecimal sumSettleAmt = BigDecimal.ZERO;
        BigDecimal sumFinQty = BigDecimal.ZERO;
        BigDecimal sumCasQty = BigDecimal.ZERO;
        BigDecimal sumSettleQty = BigDecimal.ZERO;
        if (settleLogs.size() > 0) {
            String finFormId = rpaSttleEntityMap().get("finBillEntity");
            String casFormId = rpaSttleEntityMap().get("casBillEntity");
            for (DynamicObject obj : settleLogs) {
                sumSettleAmt = sumSettleAmt.add(obj.getBigDecimal("mainsettleamt"));
                sumSettleQty = sumSettleQty.add(obj.getBigDecimal("settlerecordcount"));
                if (finFormId.equals(obj.getString("mainbillentity"))) {
                    sumFinAmt = sumFinAmt.add(obj.getBigDecimal("mainsettleamt"));
                    sumFinQty = sumFinQty.add(obj.getBigDecimal("mainexecutedcount"));
                } else if (casFormId.equals(obj.getString("mainbillentity"))) {
                    sumCastAmt = sumCastAmt.add(obj.getBigDecimal("mainsettleamt"));
                    sumCasQty = sumCasQty.add(obj.getBigDecimal("mainexecutedcount"));
                }

                // Sides are checked independently, so a log whose two sides are the same bill type
                // adds to that type twice, and a side matching neither id still counts toward the
                // settle totals.
                if (finFormId.equals(obj.getString("asstbillentity"))) {
                    sumFinAmt = sumFinAmt.add(obj.getBigDecimal("asstsettleamt"));
                    sumFinQty = sumFinQty.add(obj.getBigDecimal("asstexecutedcount"));
                } else if (casFormId.equals(obj.getString("asstbillentity"))) {
                    sumCastAmt = sumCastAmt.add(obj.getBigDecimal("asstsettleamt"));
                    sumCasQty = sumCasQty.add(obj.getBigDecimal("asstexecutedcount"));
                }
            }
        }

        // At most two decimals with grouping, e.g. 1234567.891 becomes 1,234,567.89 and zero
        // becomes 0; counts are truncated to int.
        DecimalFormat df = new DecimalFormat("###,##0.##");

        getModel().setValue("fin_num", sumFinQty.intValue());
        getModel().setValue("fin_amt", df.format(sumFinAmt));
        getModel().setValue("cas_num", sumCasQty.intValue());
        getModel().setValue("cas_amt", df.format(sumCastAmt));

        getModel().setValue("settle_num", sumSettleQty.intValue());
        getModel().setValue("settle_amt", df.format(sumSettleAmt));

        getView().updateView("settleprogress_panel");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers click listeners on the refresh label and the six summary panels so clicks on
        // them raise click events for this plugin.
        this.addClickListeners("font_refresh", "finnum_panel", "finamt_panel", "casnum_panel", "casamt_panel", "settlenum_panel", "settleamt_panel");
    }

    // 跳转到匹配记录查询
    public void openSettleRecordList(String settleRelations, String formId) {
        // 过滤组织
        List<Object> orgIdsStr = getControlFilters().getFilter("org.id");
        // Opens formId's list in a new tab limited to rpamatch settlement records, optionally to
        // the comma-separated settleRelations values, the org selection of this list and the
        // cached start-time range; matching ids are queried first and passed as an id in filter.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter param = new ListFilterParameter();
        QFilter apSettleFilter = new QFilter("settletype", "=", "rpamatch");
        if (StringUtils.isNotEmpty(settleRelations))
            apSettleFilter.and("settlerelation", "in", settleRelations.split(","));

        if (EmptyUtils.isNotEmpty(orgIdsStr) && StringUtils.isNotEmpty(orgIdsStr.get(0).toString())) {
            List<Object> orgIds = new ArrayList<>(10);
            for (Object orgId : orgIdsStr) {
                orgIds.add(Long.parseLong(orgId.toString()));
            }
            apSettleFilter.and("org.id", "in", orgIds);
        }
        String startTime = getPageCache().get("startTime");
        String endTime = getPageCache().get("endTime");

        // The range is half-open: start inclusive, end exclusive.
        if (StringUtils.isNotEmpty(startTime)) {
            apSettleFilter.and("createtime", ">=", DateUtils.parseDate(startTime, "yyyy-MM-dd HH:mm:ss"))
                    .and("createtime", "<", DateUtils.parseDate(endTime, "yyyy-MM-dd HH:mm:ss"));
        }
        // At most 100000 ids are fetched, unordered; the opened list shows only those ids.
        DataSet settleRecords = QueryServiceHelper.queryDataSet("querysettlerecord",
                formId,
                "id", new QFilter[]{apSettleFilter},
                "",
                100000);
        Set<Long> recordIds = new HashSet<>(64);
        for (Row record : settleRecords) {
            recordIds.add(record.getLong("id"));
        }
        param.setFilter(new QFilter("id", "in", recordIds));
        parameter.setCustomParam("checkKey", Boolean.TRUE);
        parameter.setListFilterParameter(param);

        this.getView().showForm(parameter);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The filters carried by this event, plus the optional schemePk restriction, are reused
        // for the progress totals so the panel is computed under the same conditions.
        List<QFilter> filters = e.getQFilters();
        filters.add(new QFilter("id", "!=", 0));
        Object schemePk = getView().getFormShowParameter().getCustomParam("schemePk");
        if (schemePk != null)
            e.getQFilters().add(new QFilter("schemeid", "=", schemePk));

        fillSettleProgress(filters);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object pkId = billList.getFocusRowPkId();
        // Both handled links cancel the default hyperlink action and open a new tab; other fields
        // keep the default behaviour.
        switch (fieldName) {
            case "schemenumber":
                args.setCancel(true);
                // Loads the focused log to find the scheme it belongs to, which opens in view
                // mode.
                DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId,
                        rpaSttleEntityMap().get("rpaSttleLogEntity"),
                        "id,schemeid");
                BillShowParameter param = new BillShowParameter();
                param.setPkId(rowData.get("schemeid"));
                param.setStatus(OperationStatus.VIEW);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setFormId(rpaSttleEntityMap().get("schemeBillEntity"));
                this.getView().showForm(param);
                break;
            case "settlerecordcount":
                args.setCancel(true);
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId(rpaSttleEntityMap().get("settleRecord"));
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                ListFilterParameter filterParam = new ListFilterParameter();
                // Lists records whose settlelogentryid is the focused row's pk, capped at 100000
                // ids like openSettleRecordList.
                QFilter qFilter = new QFilter("settlelogentryid", "=", pkId);
                DataSet settleRecords = QueryServiceHelper.queryDataSet("querysettlerecord",
                        rpaSttleEntityMap().get("settleRecord"),
                        "id", new QFilter[]{qFilter},
                        "",
                        100000);
                Set<Long> recordIds = new HashSet<>(64);
                for (Row record : settleRecords) {
                    recordIds.add(record.getLong("id"));
                }
                filterParam.setFilter(new QFilter("id", "in", recordIds));
                listShowParameter.setCustomParam("checkKey", Boolean.TRUE);
                listShowParameter.setListFilterParameter(filterParam);
                this.getView().showForm(listShowParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("reexescheme".equals(key)) {
            ListSelectedRowCollection colls = getSelectedRows();
            // Only a non-null empty selection shows the tip and stops; otherwise
            // openSchemeListView runs on the selection.
            if (colls != null && colls.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BaseRPASettleLogList_0", "fi-arapcommon", new Object[0]));
                return;
            }
            // 跳转到可执行的方案
            openSchemeListView();
        }
    }

    /**
     * Reads schemeid from each selected log and opens the scheme list filtered to those ids;
     * several logs of one scheme give repeated ids in the in filter.
     */
    public void openSchemeListView() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Object[] pkIds = selectedRows.getPrimaryKeyValues();
        DynamicObject[] rpaLogs = BusinessDataServiceHelper.load(rpaSttleEntityMap().get("rpaSttleLogEntity"),
                "schemeid", new QFilter[]{new QFilter("id", "in", pkIds)});
        List<Long> schemeIds = Arrays.stream(rpaLogs).map(t -> t.getLong("schemeid")).collect(Collectors.toList());
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(rpaSttleEntityMap().get("schemeBillEntity"));
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter filterParam = new ListFilterParameter();
        QFilter qFilter = new QFilter("id", "in", schemeIds);
        filterParam.setFilter(qFilter);
        listShowParameter.setListFilterParameter(filterParam);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Must supply form ids under rpaSttleLogEntity, finBillEntity, casBillEntity, schemeBillEntity
     * and settleRecord, which the queries and forms here read.
     */
    protected abstract Map<String, String> rpaSttleEntityMap();

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        Object op = e.getSource();
        String key = ((AbstractOperate) op).getOperateKey();
        // After a successful stopexecute the list runs its refresh operation so changed logs are
        // reloaded.
        if ("stopexecute".equals(key) && e.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Without the license the form is not opened and the check result's message becomes the
        // cancel message.
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(groupNumber);
        if (!result.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(result.getMsg());
        }
    }
}
