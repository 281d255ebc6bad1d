/*
 * Drives a manual settlement form. The user picks an organisation and a settlement relation,
 * queries two entry grids of bills ("mainbill" for the main side and "asstbill" for the assist
 * side), edits per-row settle amounts, and then settles, clears or views settlement records.
 * cacheEntityNum maps the chosen relation to main and assist entity names in the page cache.
 * Filter grids, providers, hyperlinks, mutex locks and liquidation handling all read those keys,
 * so the relation must be cached before the grids are initialised or filled. Row data comes from
 * IManualSettleBillProvider instances built from the current model values and is loaded through
 * TableValueSetter in grid field order. Settling runs verify, then locks and settles inside one
 * transaction, then reloads both grids and reports how many records were created.
 */
package kd.fi.arapcommon.form;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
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
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.exception.ManaulSettleQueryException;
import kd.fi.arapcommon.filterscheme.FilterSchemeHandler;
import kd.fi.arapcommon.filterscheme.IFilterSchemeCallBack;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApLicenseServiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.BizExtendHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationConfirmHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.ext.ManualSettleExtColumnHelper;
import kd.fi.arapcommon.service.ext.SettleExtDataListKeyVO;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.SettleHelper;
import kd.fi.arapcommon.service.helper.TxSettleServiceHelper;
import kd.fi.arapcommon.service.manualsettle.IManualSettleBillProvider;
import kd.fi.arapcommon.service.manualsettle.ManualProviderParam;
import kd.fi.arapcommon.service.manualsettle.ManualSettleBillProviderFactory;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.ManualSettleParam;

/**
 * Subclasses supply the allowed organisations, the settlement record entity and the settlement
 * service. The form wiring, validation, grid filling and transaction handling here are shared and
 * can be overridden through the protected hooks.
 */
public abstract class ManualSettleBasePlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(ManualSettleBasePlugin.class);
    /**
     * Permission item checked for the current user and organisation in settle, before verify runs;
     * the value is passed through unchanged.
     */
    private static final String PERMISSION_SETTLE = "/SJ=C433GRR6";
    protected static final String[] GRIDS = new String[] {"mainbill", "asstbill", "ar_finarbill", "cas_recbill"};
    /**
     * Labels that hold each side's running total of the selected rows' current settle amounts.
     * Every grid refill hides them, because the selection they summarised is discarded.
     */
    protected static final String[] AMOUNT_SUMMARYS = new String[] {"summary_main", "summary_asst"};
    /**
     * Read by verify: when true, each side's selected amounts must total zero, 'diffcurrency'
     * matching is refused and the cross-side match checks are skipped. settle also forwards it to
     * the service through ManualSettleParam.
     */
    protected boolean isSingleSettle;
    /**
     * Lazily built list of the main grid's field keys in column order. getMainSetter declares
     * setter fields in this order, and getManualProviderParam hands the same list to the
     * providers, so provider rows line up with these columns.
     */
    protected List<String> mainListFields;
    protected List<String> asstListFields;
    /**
     * Checked by getMainProvider and getAsstProvider. While a field is null, the getter builds a
     * provider from the current model values on every call instead of reusing one.
     */
    protected IManualSettleBillProvider mainProvider;
    protected IManualSettleBillProvider asstProvider;
    /**
     * Operation keys of the filter-scheme toolbar; afterDoOperation hands only these operations to
     * FilterSchemeHandler.
     */
    private static String[] schemeOpKeys = {"addscheme", "savescheme", "deletescheme", "setdefault", "canceldefault"};
    /**
     * For forms opened under the app id 'dhc', checks the licence for the form's entity before the
     * form opens. When no licence is held, the opening is cancelled with the licence service's
     * message and fallback form. Other app ids open unchecked, and settle repeats the same check
     * at action time.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String appId = e.getFormShowParameter().getAppId();
        if ("dhc".equalsIgnoreCase(appId)) {
            String formId = e.getFormShowParameter().getFormId();
            String entityName = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
            String mainAppId = "ar_handsettle".equals(entityName) ? "/BBRH+122=39" : "+HKZHSKFXOX";
            LicenseCheckResult checkResult = ArApLicenseServiceHelper.check(mainAppId, entityName);
            if (!checkResult.getHasLicense()) {
                e.setCancel(true);
                e.setCancelMessage(checkResult.getMsg());
                e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
            }
        }
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the query and save buttons and the scheme panel go to click, and item clicks
        // on the toolbar go to itemClick.
        this.addClickListeners(new String[] {"btnquery", "btnsave", "schemepanel"});
        this.addItemClickListeners(new String[] {"toolbarap"});
        EntryGrid apGrid = this.getControl("mainbill");
        // Each row click on either grid recomputes that side's summary label from all currently
        // selected rows, so the label follows the selection rather than only the clicked row.
        apGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                EntryGrid entryGrid = (EntryGrid)evt.getSource();
                calCurSettleAmt(entryGrid, "summary_main", "currency", "cursettleamt");
            }
        });
        EntryGrid payGrid = this.getControl("asstbill");
        payGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                EntryGrid entryGrid = (EntryGrid)evt.getSource();
                calCurSettleAmt(entryGrid, "summary_asst", "asst_currency", "asst_cursettleamt");
            }
        });
        OrgEdit orgCtrl = this.getControl("org");
        // Sets the organisation picker's list filters to a single 'id in' condition over the ids
        // returned by the subclass's getOrgIdList; the log line records how many ids came back.
        orgCtrl.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<Long> orgIdList = getOrgIdList();
            logger.info("ManualSettleBasePlugin：获得的有权限且已经初始化的组织" + orgIdList.size() + "个");
            QFilter qFilter = new QFilter("id", "in", orgIdList);
            List<QFilter> filters = new ArrayList<>();
            filters.add(qFilter);
            showParameter.getListFilterParameter().setQFilters(filters);
        });
        FilterGrid mainFilterGrid = this.getControl("mainfiltergrid");
        // In the main filter grid, expense item lookups list only enabled items. The counterparty,
        // payee and payer lookups are narrowed by the type chosen in the matching type row of the
        // same grid (see asstactSetFilter).
        mainFilterGrid.addBeforeF7SelectListener(new BeforeFilterF7SelectListener() {
            @Override
            public void beforeF7Select(final BeforeFilterF7SelectEvent arg) {
                String fieldName = arg.getFieldName();
                if ("expenseitem.name".equals(fieldName)) {
                    arg.getQfilters().add(new QFilter("enable", "=", Boolean.TRUE));
                } else if ("asstact.name".equals(fieldName)) {
                    asstactSetFilter(mainFilterGrid, arg, "asstacttype");
                } else if ("itempayee.name".equals(fieldName)) {
                    asstactSetFilter(mainFilterGrid, arg, "itempayeetype");
                } else if ("itempayer.name".equals(fieldName)) {
                    asstactSetFilter(mainFilterGrid, arg, "itempayertype");
                }
            }
        });
        FilterGrid asstFilterGrid = this.getControl("asstfiltergrid");
        // The assist filter grid applies the same rules, except that its expense item field is
        // keyed 'e_expenseitem.name'.
        asstFilterGrid.addBeforeF7SelectListener(new BeforeFilterF7SelectListener() {
            @Override
            public void beforeF7Select(final BeforeFilterF7SelectEvent arg) {
                String fieldName = arg.getFieldName();
                if ("e_expenseitem.name".equals(fieldName)) {
                    arg.getQfilters().add(new QFilter("enable", "=", Boolean.TRUE));
                } else if ("asstact.name".equals(fieldName)) {
                    asstactSetFilter(asstFilterGrid, arg, "asstacttype");
                } else if ("itempayee.name".equals(fieldName)) {
                    asstactSetFilter(asstFilterGrid, arg, "itempayeetype");
                } else if ("itempayer.name".equals(fieldName)) {
                    asstactSetFilter(asstFilterGrid, arg, "itempayertype");
                }
            }
        });
        BasedataEdit baseDataCtrl = this.getControl("asstactvalue");
        // The counterparty value picker on the query panel is filtered to base data usable by the
        // selected organisation. With no organisation chosen, the picker opens without that
        // filter.
        baseDataCtrl.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org != null) {
                QFilter baseDataFilter =
                    BaseDataHelper.getBasedataFilter(showParameter.getBillFormId(), org.getLong("id"));
                List<QFilter> filters = new ArrayList<>();
                filters.add(baseDataFilter);
                showParameter.getListFilterParameter().setQFilters(filters);
            }
        });
        // Only clicks on the bill number column open a bill; hyperlinks in other columns of either
        // grid are ignored.
        apGrid.addHyperClickListener(new HyperLinkClickListener() {

            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                if (!"billno".equals(evt.getFieldName())) {
                    return;
                }
                billHyperClick(evt.getFieldName(), evt.getRowIndex());
            }
        });
        payGrid.addHyperClickListener(new HyperLinkClickListener() {

            @Override
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                if (!"asst_billno".equals(evt.getFieldName())) {
                    return;
                }
                billHyperClick(evt.getFieldName(), evt.getRowIndex());
            }
        });

    }

    /**
     * Opens the clicked row's bill read-only in a new main tab. The key picks the side: 'billno'
     * means the main grid with fields id and billtype, and anything else means the assist grid
     * with asst_id and asst_billtype. Paid and received bills open under the row's own bill type,
     * because it can differ from the side's cached entity. Every other row opens under the entity
     * name that cacheEntityNum stored for that side.
     */
    private void billHyperClick(String operationKey, int index) {
        String entryEntity = "billno".equals(operationKey) ? "mainbill" : "asstbill";
        String formId = "billno".equals(operationKey) ? "mainEntity" : "asstEntity";
        String idEntity = "billno".equals(operationKey) ? "id" : "asst_id";
        String billtype = "billno".equals(operationKey) ? "billtype" : "asst_billtype";
        BillShowParameter param = new BillShowParameter();
        param.setPkId((getModel().getEntryEntity(entryEntity).get(index)).get(idEntity));
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String billTypeEntity = getModel().getEntryEntity(entryEntity).get(index).getString(billtype);
        //动态实体处理单据类型动态跳转
        if ("ap_paidbill".equals(billTypeEntity) || "ar_receivedbill".equals(billTypeEntity)) {
            param.setFormId(getModel().getEntryEntity(entryEntity).get(index).getString(billtype));
        } else {
            param.setFormId(this.getPageCache().get(formId));
        }
        this.getView().showForm(param);
    }

    /**
     * Narrows a counterparty-style F7 in a filter grid to one base data type. It scans the grid's
     * current filter rows for the row whose field is typeName and takes that row's first value as
     * the entity name; if several rows match, the last one wins. The organisation's base data
     * filter for that entity is added only when both the entity and the organisation are present,
     * so with no type row or no organisation the lookup stays unfiltered.
     */
    protected void asstactSetFilter(FilterGrid filterGrid, BeforeFilterF7SelectEvent arg, String typeName) {
        String entity = null;
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        for (SimpleFilterRow filterRow : filterRows) {
            if (typeName.equals(filterRow.getFieldName())) {
                List<FilterValue> filterValue = filterRow.getValue();
                entity = (String)filterValue.get(0).getValue();
            }
        }
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (entity != null && org != null) {
            QFilter baseDataFilter = BaseDataHelper.getBasedataFilter(entity, org.getLong("id"));
            arg.getQfilters().add(baseDataFilter);
        }
    }

    /**
     * Prepares a new page. Only the query panel shows until reload; a default organisation,
     * optional preset bills, display mode and data scope are applied, and then the relation's
     * entity names are cached.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[] {"toolbarpanel", "gridpanel", "viewcurrent"});
        Container queryPanel = this.getControl("querypanel");
        queryPanel.setCollapse(false);
        List<Long> orgIdList = this.getOrgIdList();
        // The context organisation is kept only if it is in the allowed list; otherwise the first
        // allowed id is used. Example: allowed [101, 205] with context 300 gives org 101. With an
        // empty list, no organisation is set here.
        if (orgIdList.size() > 0) {
            long orgId = RequestContext.get().getOrgId();
            if (!orgIdList.contains(orgId)) {
                orgId = orgIdList.get(0).longValue();
            }
            getModel().setValue("org", orgId);
            this.getPageCache().put("orgId", String.valueOf(orgId));
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Callers may pass JSON arrays of payable or receivable bill id strings, and each string
        // must parse as a long. Each present array re-points the organisation to that of the first
        // row in its query result. Receivables are handled second, so they win when both arrays
        // are given. The queried bills are used only for their organisation.
        Object apcustomParam = formShowParameter.getCustomParam("finapbills");
        Object arcustomParam = formShowParameter.getCustomParam("finarbills");
        if(!ObjectUtils.isEmpty(apcustomParam)){
            List<String> parseArray = JSON.parseArray(apcustomParam.toString(), String.class);
            List<Long> ids = new ArrayList<>(parseArray.size());
            for (String idStr : parseArray) {
                ids.add(Long.parseLong(idStr));
            }
            DynamicObjectCollection finapbills = QueryServiceHelper.query("ap_finapbill", "id,org,asstact,currency,settlestatus,billstatus", new QFilter[] {new QFilter("id", "in", ids)});
            if (!ObjectUtils.isEmpty(finapbills) && finapbills.size() > 0) {
              getModel().setValue("org", finapbills.get(0).getLong("org"));
              getPageCache().put("orgId", String.valueOf(finapbills.get(0).getLong("org")));
            }
        }
        if(!ObjectUtils.isEmpty(arcustomParam)){
            List<String> parseArray = JSON.parseArray(arcustomParam.toString(), String.class);
            List<Long> ids = new ArrayList<>(parseArray.size());
            for (String idStr : parseArray) {
                ids.add(Long.parseLong(idStr));
            }
            DynamicObjectCollection finarbills = QueryServiceHelper.query("ar_finarbill", "id,org,asstact,currency,settlestatus,billstatus", new QFilter[] {new QFilter("id", "in", ids)});
            if (!ObjectUtils.isEmpty(finarbills) && finarbills.size() > 0) {
              getModel().setValue("org", finarbills.get(0).getLong("org"));
              getPageCache().put("orgId", String.valueOf(finarbills.get(0).getLong("org")));
            }
        }
        // Only the value 'entry' switches the page to detail display; any other value keeps the
        // model's default.
        Object totalDisplay = formShowParameter.getCustomParam("totaldisplay");
        if ("entry".equals(totalDisplay)) {
            getModel().setValue("pagedisplay", "entry");
        }
        // Only the 'prebill' data scope is remembered; getManualProviderParam turns it into the
        // provider's only-show-pre flag.
        Object dataScope = formShowParameter.getCustomParam("datascope");
        if ("prebill".equals(dataScope)) {
            getPageCache().put("datascope", (String)dataScope);
        }
         // 缓存实体信息
        this.cacheEntityNum();
        this.getPageCache().put("createnewdata", "true");
    }

    /**
     * Saved filter schemes are bound first. The relation's entity names are then cached, because
     * initFilterGrid loads metadata by those names. The assist filter grid is skipped when the
     * assist entity is a liquidation bill.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FilterSchemeHandler handler = new FilterSchemeHandler(this.getView());
        handler.beforeBindData();
        // 缓存实体信息
        this.cacheEntityNum();
        this.initFilterGrid("mainfiltergrid", getPageCache().get("mainEntity"), true);
        if (isLoadAsstInfo()) {
            this.initFilterGrid("asstfiltergrid", getPageCache().get("asstEntity"), false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding, so the providers' default conditions overwrite whatever the filter
        // grids were bound with, and the settle date floor reflects the bound organisation.
        this.setDefaultFilterValue();
        lockSettleDate();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            // The query button and the toolbar's refresh item both go through reload, which
            // validates the organisation before refilling.
            case "btnquery":
                this.reload();
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches toolbar items. The view-history and view-current items read the organisation id
     * that reload cached under 'org'. View-current also needs the settle sequence JSON that settle
     * caches after a successful run; when the helper returns no parameter, a tip reports that no
     * record was generated.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals("settle", evt.getItemKey())) {
            this.settle();
        }else if(StringUtils.equals("resettle",evt.getItemKey())){
            openReSettlePage();
        } else if (StringUtils.equals("clearing", evt.getItemKey())) {
            this.clearing();
        } else if (StringUtils.equals("refresh", evt.getItemKey())) {
            this.reload();
        } else if (StringUtils.equals("viewhistory", evt.getItemKey())) {
            ListShowParameter listShowParameter =
                CommonSettleServiceHelper.getViewHistorySettleRecordParam(getSettleRecordEntity(), getPageCache().get("org"));
            this.getView().showForm(listShowParameter);
        } else if (StringUtils.equals("viewcurrent", evt.getItemKey())) {
            ListShowParameter listShowParameter = CommonSettleServiceHelper.getViewCurrentSettleRecordParam(getSettleRecordEntity(),
                getPageCache().get("org"), getPageCache().get("settleseq"));
            if (listShowParameter != null) {
                this.getView().showForm(listShowParameter);
            } else {
                this.getView().showTipNotification(
                    ResManager.loadKDString("本次结算未生成结算记录。", "ManualSettleBasePlugin_0", "fi-arapcommon", new Object[0]));
            }
        }
    }

    /**
     * Pushes the selected main-grid bills to a liquidation bill. All selected rows must share one
     * bill type, which decides the target: payable, pay and paid bills go to 'ap_liquidation', and
     * every other type goes to 'ar_liquidation'. An organisation is required, and its id travels
     * to the target as the 'orgId' custom parameter. The assist grid is not consulted.
     */
    private void clearing() {

        EntryGrid mainGrid = this.getControl("mainbill");
        int[] mainSelectRows = mainGrid.getSelectRows();
        if (mainSelectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要清理的单据。", "ManualSettleBasePlugin_1", "fi-arapcommon", new Object[0]));
            return;
        }
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("结算组织条件不能为空。", "ManualSettleBasePlugin_2", "fi-arapcommon",
                new Object[0]));
            return;
        }
        // 选择多个单据类型的数据，直接报错（需保证相同单据类型的数据）
        Map<String, Set<Long>> selectBillIdsByBillKey = new HashMap<>(1);
        // Groups selected bill ids by each row's bill type, and duplicate ids collapse in the set.
        // Example: rows of types ap_finapbill, ap_finapbill and cas_paybill give two keys, so the
        // clearing is refused below.
        for (int mainSelectRow : mainSelectRows) {
            DynamicObject mainRow = this.getModel().getEntryRowEntity("mainbill", mainSelectRow);
            Long pk = mainRow.getLong("id");
            String mainBillKey = mainRow.getString("billtype");
            Set<Long> ids = selectBillIdsByBillKey.get(mainBillKey);
            if (ObjectUtils.isEmpty(ids)) {
                ids = new HashSet<>(mainSelectRows.length);
                ids.add(pk);
            } else {
                ids.add(pk);
            }
            selectBillIdsByBillKey.put(mainBillKey, ids);
        }
        if (selectBillIdsByBillKey.size() != 1) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择相同单据类型的单据进行清理。", "ManualSettleBasePlugin_28", "fi-arapcommon", new Object[0]));
            return;
        }

        // The size check above leaves exactly one entry, so this loop pushes once.
        for (Map.Entry<String, Set<Long>> selectBills : selectBillIdsByBillKey.entrySet()) {
            String mainBillKey = selectBills.getKey();
            Set<Long> selectIds = selectBills.getValue();

            String liquidateBillKey;
            if ("ap_finapbill".equals(mainBillKey) || "cas_paybill".equals(mainBillKey)
                || "ap_paidbill".equals(mainBillKey)) {
                liquidateBillKey = "ap_liquidation";
            } else {
                liquidateBillKey = "ar_liquidation";
            }
            //对收付单据生单前还卡一下自己的清算中互斥
            String mainEntity = this.getPageCache().get("mainEntity");
            // Pay and receipt bills are checked for unfinished transactions before the push. The
            // check is keyed by the cached main entity, not by the row's bill type, and nothing
            // here catches an exception it raises, so that exception leaves clearing.
            if ("cas_paybill".equals(mainEntity)) {
                TxSettleServiceHelper
                    .validatePayBillIsExistUnfinishedTx(selectIds.stream().map(String::valueOf).collect(Collectors.toList()));
            } else if ("cas_recbill".equals(mainEntity)) {
                TxSettleServiceHelper
                    .validateRecBillIsExistUnfinishedTx(selectIds.stream().map(String::valueOf).collect(Collectors.toList()));
            }
            Map<String, String> customParam = new HashMap<>(1);
            customParam.put("orgId", org.getString("id"));

            BOTPNewHelper.pushAndShow(mainBillKey, liquidateBillKey, selectIds, customParam, this.getView());
        }

    }

    /**
     * Runs one conversion push with a fixed set of push options and the organisation id, then
     * shows the outcome. A failure, or zero cached pages plus target bills, shows the push report;
     * exactly one result opens that bill; more opens the multi-bill view. Example: 0 cached pages
     * plus 2 target bill ids makes 2, so the multi-bill view opens. orgId must be non-null,
     * because toString is called on it.
     */
    @Deprecated
    protected void pushAndShow(final String sourceEntity, final String targetEntity, final String ruleId,
        final List<ListSelectedRow> selectedRows, Long orgId) {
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
        IFormView parentView = this.getView();
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        if (!result.isSuccess() || result.getCachePageIds().size() + result.getTargetBillIds().size() == 0) {
            Push.showReport(this.getView(), args, result);
        } else if (result.getCachePageIds().size() + result.getTargetBillIds().size() == 1) {
            Push.showTargetBill(parentView, args, result, false);
            this.getView().sendFormAction(parentView);
        } else {
            Push.showMultiTargetBills(parentView, args, result, false);
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * Reacts to field edits. Only the first entry of the change set is read, so the row index and
     * old value come from that entry. Amount edits are validated and reverted through
     * setEntryField, and the amount, rate and local-amount fields feed each other as the branches
     * below show.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        int rowIndex = changeData[0].getRowIndex();
        Object oldValue = changeData[0].getOldValue();
        String name = e.getProperty().getName();
        // Switching between total and detail display rebuilds both grids, because the providers
        // return different rows and columns for each mode.
        if ("pagedisplay".equals(name)) {
            this.fillMainGrid();
            if (isLoadAsstInfo()) {
                this.fillAsstGrid();
            }
            this.getView().setVisible(false, AMOUNT_SUMMARYS);
        } else if ("cursettleamt".equals(name)) {
            BigDecimal curSettleAmt = (BigDecimal)newValue;
            EntryGrid entryGrid = this.getControl("mainbill");
            DynamicObject focusRow = this.getModel().getEntryRowEntity("mainbill", rowIndex);
            BigDecimal unSettleAmt = focusRow.getBigDecimal("enableamt");
            // The edited amount must not exceed the unsettled amount in size, must not be zero,
            // and must keep the unsettled amount's sign; any failure restores the old value.
            // Example: with unsettled -500, an entry of -600 fails the size check, 200 fails the
            // sign check because 200 × -500 < 0, and -300 passes.
            if (curSettleAmt.abs().compareTo(unSettleAmt.abs()) > 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("输入的本次结算金额不能大于未结算金额。", "ManualSettleBasePlugin_3", "fi-arapcommon", new Object[0]));
                setEntryField("mainbill", "cursettleamt", oldValue, rowIndex);
                return;
            } else if (curSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("本次结算金额不能为0。", "ManualSettleBasePlugin_4", "fi-arapcommon", new Object[0]));
                setEntryField("mainbill", "cursettleamt", oldValue, rowIndex);
                return;
            } else if (curSettleAmt.multiply(unSettleAmt).compareTo(BigDecimal.ZERO) < 0) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("输入的本次结算金额方向不能改变。", "ManualSettleBasePlugin_5", "fi-arapcommon", new Object[0]));
                setEntryField("mainbill", "cursettleamt", oldValue, rowIndex);
                return;
            }
            // After a valid edit the side's summary label is recomputed. The local settle amount
            // is then derived from the row's quotation type, exchange rate and base currency
            // amount precision.
            this.calCurSettleAmt(entryGrid, "summary_main", "currency", "cursettleamt");
            //输入本次结算金额后，自动跟新本位币金额和本次结算本位币金额
            BigDecimal exchangeRate = (BigDecimal)this.getModel().getValue("exchangerate", rowIndex);
            DynamicObject basecurrency = focusRow.getDynamicObject("basecurrency");
            int baseAmtPrecision = basecurrency.getInt("amtprecision");
            String quotation = focusRow.getString("quotation");
            BigDecimal cursettlelocamt =
                CommonSettleServiceHelper.getLocamtByQuotation(quotation, curSettleAmt, exchangeRate, baseAmtPrecision);
            setEntryField("mainbill", "cursettlelocamt", cursettlelocamt, rowIndex);
        } else if ("asst_cursettleamt".equals(name)) {
            // Same validation and recomputation for the assist grid, measured against
            // asst_unsettleamt instead of enableamt.
            BigDecimal curSettleAmt = (BigDecimal)newValue;
            EntryGrid entryGrid = this.getControl("asstbill");
            DynamicObject focusRow = this.getModel().getEntryRowEntity("asstbill", rowIndex);
            BigDecimal unSettleAmt = focusRow.getBigDecimal("asst_unsettleamt");
            if (curSettleAmt.abs().compareTo(unSettleAmt.abs()) > 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("输入的本次结算金额不能大于未结算金额。", "ManualSettleBasePlugin_3", "fi-arapcommon", new Object[0]));
                setEntryField("asstbill", "asst_cursettleamt", oldValue, rowIndex);
                return;
            } else if (curSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("本次结算金额不能为0。", "ManualSettleBasePlugin_4", "fi-arapcommon", new Object[0]));
                setEntryField("asstbill", "asst_cursettleamt", oldValue, rowIndex);
                return;
            } else if (curSettleAmt.multiply(unSettleAmt).compareTo(BigDecimal.ZERO) < 0) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("输入的本次结算金额方向不能改变。", "ManualSettleBasePlugin_5", "fi-arapcommon", new Object[0]));
                setEntryField("asstbill", "asst_cursettleamt", oldValue, rowIndex);
                return;
            }
            this.calCurSettleAmt(entryGrid, "summary_asst", "asst_currency", "asst_cursettleamt");
            //输入本次结算金额后，自动跟新本位币金额和本次结算本位币金额
            BigDecimal exchangeRate = (BigDecimal)this.getModel().getValue("asst_exchangerate", rowIndex);
            DynamicObject asst_basecurrency = focusRow.getDynamicObject("asst_basecurrency");
            int asstBaseAmtPrecision = asst_basecurrency.getInt("amtprecision");
            String asstQuotation = focusRow.getString("asst_quotation");
            BigDecimal asst_cursettlelocamt =
                CommonSettleServiceHelper.getLocamtByQuotation(asstQuotation, curSettleAmt, exchangeRate, asstBaseAmtPrecision);
            setEntryField("asstbill", "asst_cursettlelocamt",asst_cursettlelocamt,rowIndex);
        }else if("settlerelation".equals(name)){
            // Changing the relation re-caches the entity names, refreshes the view, resets the
            // filter defaults for the new providers and clears both grids, since rows of the old
            // bill types no longer fit the relation.
            this.cacheEntityNum();
          //重置一下界面，如果选择结果为空
            this.getView().updateView();
            this.setDefaultFilterValue();
            this.getModel().deleteEntryData("mainbill");
            this.getModel().deleteEntryData("asstbill");
        }else if("org".equals(name)){
            // Both grids are cleared on an organisation change, so rows of the previous
            // organisation cannot be settled. The new id is cached as 'orgId'; the 'org' key used
            // by the record views is set only by reload. Clearing the organisation skips the
            // filter reset but still re-evaluates the settle date floor.
            this.getModel().deleteEntryData("mainbill");
            this.getModel().deleteEntryData("asstbill");
            if (newValue != null) {
                DynamicObject org = (DynamicObject)newValue;
                this.getPageCache().put("orgId", org.getPkValue().toString());
                this.setDefaultFilterValue();
            }
            lockSettleDate();
        }else if ("exchangerate".equals(name)) {
            // A rate edit recomputes the row's local settle amount from its current settle amount,
            // using the same quotation rule as an amount edit.
            BigDecimal exchangeRate = (BigDecimal) newValue;
            BigDecimal curSettleAmt = (BigDecimal) this.getModel().getValue("cursettleamt", rowIndex);
            DynamicObject focusRow = this.getModel().getEntryRowEntity("mainbill", rowIndex);
            String quotation = focusRow.getString("quotation");
            DynamicObject basecurrency = focusRow.getDynamicObject("basecurrency");
            int baseAmtPrecision = basecurrency.getInt("amtprecision");
            BigDecimal cursettlelocamt =
                CommonSettleServiceHelper.getLocamtByQuotation(quotation, curSettleAmt, exchangeRate, baseAmtPrecision);
            setEntryField("mainbill","cursettlelocamt",cursettlelocamt,rowIndex);
        }else if ("asst_exchangerate".equals(name)) {
            BigDecimal exchangeRate = (BigDecimal) newValue;
            BigDecimal curSettleAmt = (BigDecimal) this.getModel().getValue("asst_cursettleamt", rowIndex);
            DynamicObject focusRow = this.getModel().getEntryRowEntity("asstbill", rowIndex);
            String quotation = focusRow.getString("asst_quotation");
            DynamicObject asst_basecurrency = focusRow.getDynamicObject("asst_basecurrency");
            int asstBaseAmtPrecision = asst_basecurrency.getInt("amtprecision");
            BigDecimal asstcursettlelocamt =
                CommonSettleServiceHelper.getLocamtByQuotation(quotation, curSettleAmt, exchangeRate, asstBaseAmtPrecision);
            setEntryField("asstbill","asst_cursettlelocamt",asstcursettlelocamt,rowIndex);
        } else if ("cursettlelocamt".equals(name)) {
            // A local amount edit back-derives the rate as local ÷ settle amount at 10 decimal
            // places, half up. Example: local 700 and settle 100 give 7.0000000000. A zero settle
            // amount leaves the rate unchanged, which avoids dividing by zero.
            BigDecimal cursettleLocAmt = (BigDecimal)newValue;
            BigDecimal curSettleAmt = (BigDecimal)this.getModel().getValue("cursettleamt", rowIndex);
            // 本次结算金额不为0，更新汇率
            if (curSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                setEntryField("mainbill","exchangerate",cursettleLocAmt.divide(curSettleAmt, 10, RoundingMode.HALF_UP),rowIndex);
            }
        } else if ("asst_cursettlelocamt".equals(name)) {
            BigDecimal cursettleLocAmt = (BigDecimal)newValue;
            BigDecimal curSettleAmt = (BigDecimal)this.getModel().getValue("asst_cursettleamt", rowIndex);
            // 本次结算金额不为0，更新汇率
            if (curSettleAmt.compareTo(BigDecimal.ZERO) != 0) {
                setEntryField("asstbill","asst_exchangerate",cursettleLocAmt.divide(curSettleAmt, 10, RoundingMode.HALF_UP),rowIndex);
            }
        } else if ("schemes".equals(name)) {
            // Selecting a saved scheme is handled entirely by FilterSchemeHandler.
            FilterSchemeHandler handler = new FilterSchemeHandler(this.getView());
            handler.propertyChanged(e);
        }
    }

    /**
     * Stops the settle date picker from going earlier than the organisation's current date from
     * its AR or AP init record, or its start date when no current date is set. The side is AR when
     * the model's entity name is 'ar_handsettle'. With no organisation, the picker is left
     * unchanged.
     */
    public void lockSettleDate() {
        IDataModel m = this.getModel();
        boolean isAr = m.getDataEntityType().getName().equals("ar_handsettle");
        InitHelper init = null;
        DynamicObject org = (DynamicObject)m.getValue("org");
        if (org != null) {
            if(isAr) {
                init = new InitHelper(org.getLong("id"), "ar_init");
            }else{
                init = new InitHelper(org.getLong("id"), "ap_init");
            }
            Date currentDate = init.getCurrentDate();
            if (ObjectUtils.isEmpty(currentDate)) {
                currentDate = init.getStartDate();
            }
            DateTimeEdit settledate = this.getControl("settledate");
            settledate.setMinDate(currentDate);
        }
    }

    /**
     * Points a filter grid at an entity and sets its caption. Existing filter rows are cleared
     * first, so conditions from a previous entity cannot carry over. A missing entity raises a
     * metadata-not-found exception, which aborts page initialisation. The main grid takes its
     * filter fields from the main provider; the assist grid does so only for non-liquidation
     * entities, and otherwise no filter field keys are set here.
     */
    private void initFilterGrid(String controlName,String entityNumber, boolean isMian) {
        FilterGrid filterGrid = this.getControl(controlName);
        filterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (entityType == null) {
            throw new KDException(BosErrorCode.metaNotFound,
                new Object[] {ResManager.loadKDString("实体对象为空，页面初始化失败。", "ManualSettleBasePlugin_6", "fi-arapcommon", new Object[0])});
        }
        filterGrid.setEntityNumber(entityType.getName());
        filterGrid.getEntityNumber();
        Label nameLabel;
        if (isMian) {
            nameLabel = this.getControl("mainnamelabel");
            filterGrid.setFilterFieldKeys(this.getMainProvider().getFilterFieldKeys());
        } else {
            nameLabel = this.getControl("asstnamelabel");
            if (!(entityNumber.equals("ar_liquidation") || entityNumber.equals("ap_liquidation"))) {
                filterGrid.setFilterFieldKeys(this.getAsstProvider().getFilterFieldKeys());
            }
        }
        nameLabel.setText(entityType.getDisplayName().toString());
    }

    /**
     * Rebuilds the assist grid. It relabels the amount columns from the provider, shows only the
     * extension columns the provider lists for the current mode and chooses the detail columns. It
     * then reloads all rows in one batch and refreshes the control.
     */
    protected void fillAsstGrid() {
        EntryGrid grid = this.getView().getControl("asstbill");
        // 动态控制金额列标题
        LocaleString amtColumnName = getAsstProvider().getAmtColumnName();
        grid.setColumnProperty("asst_amount", "header", amtColumnName);
        grid.setColumnProperty("asst_e_amount", "header", amtColumnName);
        //先统一全部隐藏扩展字段列，再根据后续配置文件控制指定的字段列显示
        ManualSettleExtColumnHelper.visibleAllExtColumns(this.getView(), false);
        IManualSettleBillProvider provider = getAsstProvider();
        Map<String, SettleExtDataListKeyVO> extMap = provider.getExtListInfo(this.isTotalDisplay(), false);
        extMap.forEach((k, v) -> {
            grid.setColumnProperty(k, "header",
                new LocaleString(ResManager.loadKDString(v.getSettleBillKeyName(), "ManualSettleBasePlugin_7", "fi-arapcommon", new Object[0])));
            this.getView().setVisible(true, new String[] {k});
        });
        this.getView().setVisible(false, new String[] {"asst_material", "asst_expenseitem", "asst_planduedate"});
        // In total display, material, expense item and plan due date all stay hidden. In detail
        // display, a settle parameter of 1 shows material and expense item, and any other value
        // shows the plan due date. For receivable-to-payable the organisation's AP parameter
        // decides, for payable-to-receivable its AR parameter decides, and other relations use
        // this page's settleparam value.
        if (!this.isTotalDisplay()) {
            boolean asstIsMaterial = false;
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            String settleRelation = (String)this.getModel().getValue("settlerelation");
            // 应收与应付、应付与应收取辅方模块的结算参数，判断是否存在物料
            if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
                if (org != null) {
                    int asstSettleParam = ArApHelper.getApSettleParam(org.getLong("id"));
                    if (asstSettleParam == 1) {
                        asstIsMaterial = true;
                    }
                }
            } else if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
                if (org != null) {
                    int asstSettleParam = ArApHelper.getArSettleParam(org.getLong("id"));
                    if (asstSettleParam == 1) {
                        asstIsMaterial = true;
                    }
                }
            } else {
                int settleEntryParam = this.getSettleEntryParam();
                if (settleEntryParam == 1) {
                    asstIsMaterial = true;
                }
            }
            if (asstIsMaterial) {
                this.getView().setVisible(true, new String[] {"asst_material", "asst_expenseitem"});
            } else {
                this.getView().setVisible(true, new String[] {"asst_planduedate"});
            }
        }
        // Rows are replaced wholesale inside beginInit/endInit and added through one batch call;
        // only this grid is then refreshed.
        this.getModel().deleteEntryData("asstbill");
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter vs = this.getAsstSetter();
        this.fillAsstVSData(vs);
        model.batchCreateNewEntryRow("asstbill", vs);
        model.endInit();
        this.getView().updateView("asstbill");
    }

    /**
     * Queries assist rows with the current assist filter grid condition and appends each row to
     * the setter, in the setter's field order. A query exception becomes a tip and leaves the
     * setter empty, so the grid ends up with no rows. Null or empty results likewise add nothing.
     */
    protected void fillAsstVSData(TableValueSetter vs) {
        QFilter gridFilter = getFilterGridValue("asstfiltergrid");
        IManualSettleBillProvider asstBillProvider = this.getAsstProvider();
        try{
            List<Object[]> asstRows = asstBillProvider.getBillDataRows(this.isTotalDisplay(), gridFilter);
            if (asstRows != null && asstRows.size() > 0) {
                for (Object[] row : asstRows) {
                    vs.addRow(row);
                }
            }
        }catch (ManaulSettleQueryException e){
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Main-side counterpart of fillAsstGrid. Here the grid is emptied before the columns are
     * adjusted, and detail column visibility depends only on this page's settleparam value.
     */
    protected void fillMainGrid() {
        this.getModel().deleteEntryData("mainbill");
        EntryGrid grid = this.getView().getControl("mainbill");
        //动态处理金额列标题
        LocaleString amtColumnName = getMainProvider().getAmtColumnName();
        grid.setColumnProperty("pricetaxtotal", "header", amtColumnName);
        grid.setColumnProperty("e_pricetaxtotal", "header", amtColumnName);
        //先统一全部隐藏扩展字段列，再根据后续配置文件控制指定的字段列显示
        ManualSettleExtColumnHelper.visibleAllExtColumns(this.getView(), true);
        IManualSettleBillProvider provider = getMainProvider();
        Map<String, SettleExtDataListKeyVO> extMap = provider.getExtListInfo(this.isTotalDisplay(), true);
        extMap.forEach((k, v) -> {
            grid.setColumnProperty(k, "header",
                new LocaleString(ResManager.loadKDString(v.getSettleBillKeyName(), "ManualSettleBasePlugin_7", "fi-arapcommon", new Object[0])));
            this.getView().setVisible(true, new String[] {k});
        });
        this.getView().setVisible(false, new String[] {"material", "expenseitem", "planduedate"});
        if (!this.isTotalDisplay()) {
            boolean isMaterial =false;
            // 根据结算参数判断是否存在物料
            int settleEntryParam = this.getSettleEntryParam();
            if (settleEntryParam == 1) {
                isMaterial = true;
            }
            if (isMaterial) {
                this.getView().setVisible(true, new String[] {"material", "expenseitem"});
            } else {
                this.getView().setVisible(true, new String[] {"planduedate"});
            }
        }

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter vs = this.getMainSetter();
        this.fillMainVSData(vs);
        model.batchCreateNewEntryRow("mainbill", vs);
        model.endInit();
        this.getView().updateView("mainbill");
    }

    /**
     * Same as fillAsstVSData, using the main filter grid and the main provider.
     */
    protected void fillMainVSData(TableValueSetter vs) {

        QFilter gridFilter = getFilterGridValue("mainfiltergrid");
        IManualSettleBillProvider mainBillProvider = getMainProvider();
        try {
            List<Object[]> mainRows = mainBillProvider.getBillDataRows(this.isTotalDisplay(), gridFilter);
            if (mainRows != null && mainRows.size() > 0) {
                for (Object[] row : mainRows) {
                    vs.addRow(row);
                }
            }
        } catch (ManaulSettleQueryException e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Turns a filter grid's current condition into a QFilter for the entity the grid was pointed
     * at in initFilterGrid. The view's time and user services are given to the builder so that
     * conditions depending on time or user can be resolved.
     */
    protected QFilter getFilterGridValue(String key) {
        FilterGrid filterGrid = this.getControl(key);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber());
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
        filterBuilder.setTimeService(this.getView().getService(ITimeService.class));
        filterBuilder.setUserService(this.getView().getService(IUserService.class));
        filterBuilder.buildFilter(false);
        return filterBuilder.getQFilter();
    }

    /**
     * Settles the selected rows. Checks run in this order: the licence for the 'dhc' app, an
     * organisation that has finished initialisation, the settle permission, then verify. The rows
     * are then settled inside one 'manualsettle' transaction. Afterwards the settle sequences
     * created by this run are cached, both grids are reloaded and the number of new records is
     * reported.
     */
    private void settle() {

        String appId = getView().getFormShowParameter().getAppId();
        if ("dhc".equalsIgnoreCase(appId)) {
            String formId = getView().getFormShowParameter().getFormId();
            String entityName = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
            String mainAppId = "ar_handsettle".equals(entityName) ? "/BBRH+122=39" : "+HKZHSKFXOX";
            LicenseCheckResult checkResult = ArApLicenseServiceHelper.check(mainAppId, entityName);
            if (!checkResult.getHasLicense()) {
                getView().showErrorNotification(checkResult.getMsg());
                return;
            }
        }

        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("结算组织条件不能为空。", "ManualSettleBasePlugin_2", "fi-arapcommon",
                new Object[0]));
            return;
        }
        //组织未初始化
        if (!orgIsfinishinit(org.getLong("id"))) {
            this.getView().showTipNotification(ResManager.loadKDString("结算组织未进行“结束初始化”。", "ManualSettleBasePlugin_8", "fi-arapcommon", new Object[0]));
            return;
        }
        // The permission app is 'ar' whenever the model's entity name contains 'ar', and 'ap'
        // otherwise.
        if (!BaseDataHelper.checkCurrentUserPermission(org.getLong("id"), getModel().getDataEntityType().getName().contains("ar") ? "ar" : "ap",
            getModel().getDataEntityType().getName(), PERMISSION_SETTLE)) {
            this.getView().showTipNotification(ResManager.loadKDString("很抱歉，您没有手工结算的“结算”权限，请联系管理员。", "ManualSettleBasePlugin_9",
                "fi-arapcommon", new Object[0]));
            return;
        }
        // 后台校验
        if (!verify()) {
            return;
        }
        EntryGrid mainGrid = this.getControl("mainbill");
        int[] mainSelectRows = mainGrid.getSelectRows();
        EntryGrid asstGrid = this.getControl("asstbill");
        int[] asstSelectRows = asstGrid.getSelectRows();
        // Row entities are captured before the transaction and kept in selection order. The id
        // sets drop duplicates and are used for the transaction checks and the post-settle record
        // lookup.
        Set<Long> mainBillIds = new HashSet<>(mainSelectRows.length);
        DynamicObject[] mainRows = new DynamicObject[mainSelectRows.length];
        for (int i = 0; i < mainSelectRows.length; i++) {
            DynamicObject mainRow = this.getModel().getEntryRowEntity("mainbill", mainSelectRows[i]);
            mainRows[i] = mainRow;
            mainBillIds.add(mainRow.getLong("id"));
        }
        Set<Long> asstBillIds = new HashSet<>(asstSelectRows.length);
        DynamicObject[] asstRows = new DynamicObject[asstSelectRows.length];
        for (int i = 0; i < asstSelectRows.length; i++) {
            DynamicObject asstRow = this.getModel().getEntryRowEntity("asstbill", asstSelectRows[i]);
            asstRows[i] = asstRow;
            asstBillIds.add(asstRow.getLong("asst_id"));
        }
        // Starting one second before now leaves a margin, so records written during this run still
        // satisfy the 'createtime >=' filters used after the transaction.
        Date createTime = new Date(System.currentTimeMillis() - 1000L);
        // Everything that can fail, including the unfinished-transaction checks, runs inside the
        // transaction. Any Throwable marks the transaction for rollback, shows its message and
        // ends settle before the grids are touched. The finally block releases the settle mutex on
        // both success and failure.
        try (TXHandle tx = TX.required("manualsettle")) {
            try {
                // An empty settle date leaves the parameter unset. The different-currency flag is
                // true only when the match condition is 'diffcurrency'.
                Object newValue = this.getModel().getValue("settledate");
                ManualSettleParam param = new ManualSettleParam();
                if (!ObjectUtils.isEmpty(newValue)) {
                    param.setSettleDate((Date)newValue);
                }
                param.setOrgPk(org.getPkValue());
                param.setSingleSettle(this.isSingleSettle);
                param.setTotal(this.isTotalDisplay());
                boolean settleSelfFirst = (boolean)getModel().getValue("settleselffirst");
                param.setSettleSelfFirst(settleSelfFirst);
                param.setSettleEntryParam(this.getSettleEntryParam());
                Object matchCondition = this.getModel().getValue("matchcondition");
                param.setDiffCurrencySettle("diffcurrency".equals(matchCondition));
                IManualSettleService manualService = this.getService();
                //对收付单据结算前还卡一下自己的清算中互斥
                String mainEntity = this.getPageCache().get("mainEntity");
                // Pay and receipt bills on either side are checked against unfinished
                // transactions, keyed by the side's cached entity name.
                if ("cas_paybill".equals(mainEntity)) {
                    TxSettleServiceHelper.validatePayBillIsExistUnfinishedTx(mainBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
                } else if ("cas_recbill".equals(mainEntity)) {
                    TxSettleServiceHelper.validateRecBillIsExistUnfinishedTx(mainBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
                }
                String asstEntity = this.getPageCache().get("asstEntity");
                if ("cas_paybill".equals(asstEntity)) {
                    TxSettleServiceHelper.validatePayBillIsExistUnfinishedTx(asstBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
                } else if ("cas_recbill".equals(asstEntity)) {
                    TxSettleServiceHelper.validateRecBillIsExistUnfinishedTx(asstBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
                }

                // The mutex is taken only after all checks pass, right before the service call.
                // addSettleLockCtrl may skip it when a side or an entity name is missing.
                addSettleLockCtrl(mainRows, asstRows);

                // 内部执行结算
                manualService.manualSettle(mainRows, asstRows, param);
            } catch (Throwable e) {
                tx.markRollback();
                this.getView().showErrorNotification(e.getMessage());
                return;
            } finally {
                CommonSettleServiceHelper.settleReleaseMutexCtrl();
            }
        }
        // Bill ids from both sides are combined to find the settle sequences of records created
        // since createTime. The sequence set is cached as JSON for the view-current item.
        Set<Long> billIds = new HashSet<>(mainSelectRows.length);
        billIds.addAll(mainBillIds);
        billIds.addAll(asstBillIds);
        Set<Long> settleSeqs = CommonSettleServiceHelper.getSettleSeqs(getSettleRecordEntity(), billIds, createTime);
        if (EmptyUtils.isNotEmpty(settleSeqs)) {
            this.getPageCache().put("settleseq", SerializationUtils.toJsonString(settleSeqs));
        }
        // Grids are refilled so settled amounts disappear or shrink. The summaries, which
        // described the old selection, are hidden.
        this.fillMainGrid();
        if (isLoadAsstInfo()) {
            this.fillAsstGrid();
        }
        this.getView().setVisible(false, AMOUNT_SUMMARYS);
        this.getView().setVisible(true, new String[] {"viewcurrent"});
        // Counts this run's records by organisation, sequence and creation time. The organisation
        // comes from the 'org' cache key, which only reload sets, so reaching this point depends
        // on a prior query.
        DataSet settlerecord = QueryServiceHelper.queryDataSet("settlerecord", getSettleRecordEntity(), "count(1)",
            new QFilter[] {new QFilter("org", "=", Long.parseLong(this.getPageCache().get("org"))),
                new QFilter("settleseq", "in", settleSeqs), new QFilter("createtime", ">=", createTime)},
            null);
        this.getView().showSuccessNotification(ResManager.loadKDString("本次结算完成，共生成%s条结算记录。", "ManualSettleBasePlugin_10",
            "fi-arapcommon", new Object[] {settlerecord.next().getInteger("count(1)")}));
    }

    /**
     * Validates the selection before settle and returns false after showing a tip at the first
     * failing rule. Both grids need at least one selected row. Each side must share one
     * counterparty, one currency and one amount sign, and no row may have both its biz and book
     * dates after the settle date. Cross-side rules depend on the match condition, and then the
     * totals are checked. Unequal totals ask for confirmation once, and the final result comes
     * from the before-settle extension callback.
     */
    protected boolean verify() {
        EntryGrid mainGrid = this.getControl("mainbill");
        int[] mainSelectRows = mainGrid.getSelectRows();
        EntryGrid asstGrid = this.getControl("asstbill");
        int[] asstSelectRows = asstGrid.getSelectRows();
        Object matchCondition = getModel().getValue("matchcondition");
        if (mainSelectRows.length == 0 || asstSelectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择主方和辅方需要执行结算的数据。", "ManualSettleBasePlugin_11", "fi-arapcommon",
                new Object[0]));
            return false;
        }
        if ((mainSelectRows.length == 0 && asstSelectRows.length != 0)
            || (mainSelectRows.length != 0 && asstSelectRows.length == 0)) {
            this.isSingleSettle = false;
        }
        // 主方相同校验
        String tempMainAsst = null;
        long tempCurrencyId = 0L;
        BigDecimal tempSettleAmt = BigDecimal.ZERO;
        // The counterparty match is computed once for the whole selection by SettleHelper. The
        // loop reports it only from the second row on, so a single selected row never fails it.
        Map<String, List<DynamicObject>> mainSelectRowAsstList =
            SettleHelper.getAsstTypeToAssListMap(this.getModel(), true, mainSelectRows);
        boolean mainMatch = SettleHelper.isAsstMatch(this.getModel(), true, mainSelectRows, mainSelectRowAsstList);
        //判断业务日期不能晚于结算日期
        Date MaxDate = (Date) getModel().getValue("settledate");
        // Whether book dates are considered is decided from the main grid's fields, and that
        // decision is applied to both sides.
        boolean hasBoookDateField = getMainGridFields().contains("bookdate");
        for (int i = 0; i < mainSelectRows.length; i++) {
            DynamicObject mainRow = this.getModel().getEntryRowEntity("mainbill", mainSelectRows[i]);
            //判断业务日期不能晚于结算日期
            boolean isMaxDate = compareSettleDate(MaxDate, mainRow, hasBoookDateField, "bizdate", "bookdate");
            // The date rule applies only when a settle date is set; with an empty settle date,
            // every row passes.
            if (!isMaxDate && MaxDate != null) {
                getView().showTipNotification(ResManager.loadKDString("结算日期应大于等于结算双方单据记账日期或业务日期。", "ManualSettleBasePlugin_12",
                    "fi-arapcommon", new Object[0]));
                return false;
            }
            // The counterparty name is read from the base data reference when present, otherwise
            // from the stored name column. It is recorded for the first row only.
            String asstActName = mainRow.get("asstact") != null ? mainRow.getString("asstact.name") : mainRow.getString("asstactname");
            DynamicObject currency = mainRow.getDynamicObject("currency");
            BigDecimal settleAmt = mainRow.getBigDecimal("cursettleamt");
            long currencyId = currency.getLong("id");
            // The first selected row sets the reference currency and sign, and later rows are
            // compared to it. Example: amounts 100, 50 and -20 fail at the third row; a zero
            // amount matches either sign.
            if (i == 0) {
                tempMainAsst = asstActName;
                tempCurrencyId = currencyId;
                tempSettleAmt = settleAmt;
            } else {
                if (!mainMatch) {
                    getView().showTipNotification(ResManager.loadKDString("主方的往来户应相同。", "ManualSettleBasePlugin_13", "fi-arapcommon",
                        new Object[0]));
                    return false;
                }
                if (tempCurrencyId != currencyId) {
                    getView().showTipNotification(ResManager.loadKDString("主方的币种应相同。", "ManualSettleBasePlugin_14", "fi-arapcommon",
                        new Object[0]));
                    return false;
                }
                if (tempSettleAmt.compareTo(BigDecimal.ZERO) > 0 && settleAmt.compareTo(BigDecimal.ZERO) < 0
                    || tempSettleAmt.compareTo(BigDecimal.ZERO) < 0 && settleAmt.compareTo(BigDecimal.ZERO) > 0) {
                    {
                        getView().showTipNotification(ResManager.loadKDString("主方的本次结算金额方向应相同。",
                            "ManualSettleBasePlugin_15", "fi-arapcommon", new Object[0]));
                        return false;
                    }
                }
            }

        }
        // 辅方相同校验
        String tempAsst = null;
        long tempAsstCurrencyId = 0L;
        Map<String, List<DynamicObject>> asstSelectRowAsstList =
            SettleHelper.getAsstTypeToAssListMap(this.getModel(), false, asstSelectRows);
        boolean asstMatch = SettleHelper.isAsstMatch(this.getModel(), false, asstSelectRows, asstSelectRowAsstList);
        for (int i = 0; i < asstSelectRows.length; i++) {
            DynamicObject asstRow = this.getModel().getEntryRowEntity("asstbill", asstSelectRows[i]);
            //判断业务日期不能晚于结算日期
            boolean isMaxDate = compareSettleDate(MaxDate, asstRow, hasBoookDateField, "asst_bizdate", "asst_bookdate");
            if (!isMaxDate && MaxDate != null) {
                getView().showTipNotification(ResManager.loadKDString("结算日期应大于等于结算双方单据记账日期或业务日期。", "ManualSettleBasePlugin_12",
                        "fi-arapcommon", new Object[0]));
                return false;
            }
            String asstActName =
                asstRow.get("asst_asstact") != null ? asstRow.getString("asst_asstact.name") : asstRow.getString("asst_asstactname");
            DynamicObject currency = asstRow.getDynamicObject("asst_currency");
            BigDecimal settleAmt = asstRow.getBigDecimal("asst_cursettleamt");
            long currencyId = currency.getLong("id");
            if (i == 0) {
                tempAsst = asstActName;
                tempAsstCurrencyId = currencyId;
                // tempSettleAmt is reused from the main loop and reset by the first assist row, so
                // the sign rule is applied per side.
                tempSettleAmt = settleAmt;
            } else {
                if (!asstMatch) {
                    getView().showTipNotification(ResManager.loadKDString("辅方的往来户应相同。", "ManualSettleBasePlugin_16", "fi-arapcommon",
                        new Object[0]));
                    return false;
                }
                if (tempAsstCurrencyId != currencyId) {
                    getView().showTipNotification(ResManager.loadKDString("请选择币种相同的主方和辅方单据。", "ManualSettleBasePlugin_17",
                        "fi-arapcommon", new Object[0]));
                    return false;
                }
                if (tempSettleAmt.compareTo(BigDecimal.ZERO) > 0 && settleAmt.compareTo(BigDecimal.ZERO) < 0
                    || tempSettleAmt.compareTo(BigDecimal.ZERO) < 0 && settleAmt.compareTo(BigDecimal.ZERO) > 0) {
                    {
                        getView().showTipNotification(ResManager.loadKDString("辅方的本次结算金额方向应相同。",
                            "ManualSettleBasePlugin_18", "fi-arapcommon", new Object[0]));
                        return false;
                    }
                }
            }
        }
        // For two-sided settlement, the sides are compared using the currency held from each
        // side's loop, which equals every row's currency once the loops pass. 'asstandcur' needs
        // matching counterparties and currency, 'bycurrency' needs equal currency, and
        // 'diffcurrency' needs different currencies; other conditions add no rule here.
        if (!isSingleSettle) {
            boolean match = SettleHelper.isAsstMatch(this.getModel(), mainSelectRows, mainSelectRowAsstList, asstSelectRows,
                asstSelectRowAsstList);
            if ("asstandcur".equals(matchCondition)
                    && (!match || tempCurrencyId != tempAsstCurrencyId)) {
                getView().showTipNotification(ResManager.loadKDString("请选择往来户和币种相同的主方和辅方单据。",
                    "ManualSettleBasePlugin_19", "fi-arapcommon", new Object[0]));
                return false;
            } else if (tempCurrencyId != tempAsstCurrencyId && "bycurrency".equals(matchCondition)) {
                getView().showTipNotification(ResManager.loadKDString("请选择币种相同的主方和辅方单据。",
                    "ManualSettleBasePlugin_20", "fi-arapcommon", new Object[0]));
                return false;
            } else if (tempCurrencyId == tempAsstCurrencyId && "diffcurrency".equals(matchCondition)) {
                getView().showTipNotification(ResManager.loadKDString("所选主方和辅方单据币种相同，不支持异币种结算。",
                    "ManualSettleBasePlugin_21", "fi-arapcommon", new Object[0]));
                return false;
            }
        }
        // 合计金额如果为0，给出提示
        BigDecimal mainSettleAmt = BigDecimal.ZERO;
        BigDecimal asstSettleAmt = BigDecimal.ZERO;
        // Totals are summed from the model values rather than from the row entities read above.
        for (int i = 0; i < mainSelectRows.length; i++) {
            BigDecimal curSettleAmt = (BigDecimal)this.getModel().getValue("cursettleamt", mainSelectRows[i]);
            mainSettleAmt = mainSettleAmt.add(curSettleAmt);
        }
        for (int i = 0; i < asstSelectRows.length; i++) {
            BigDecimal curSettleAmt = (BigDecimal)this.getModel().getValue("asst_cursettleamt", asstSelectRows[i]);
            asstSettleAmt = asstSettleAmt.add(curSettleAmt);
        }
        // 单方结算的金额合计应该为0
        if (this.isSingleSettle) {
            // One-sided settlement cannot use different currencies, and each side's selected
            // amounts must net to zero. Example: main rows 300 and -300 total 0 and pass.
            if ("diffcurrency".equals(matchCondition)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择主方和辅方数据进行结算。", "ManualSettleBasePlugin_22", "fi-arapcommon", new Object[0]));
                return false;
            }
            if (!(mainSettleAmt.compareTo(BigDecimal.ZERO) == 0 && asstSettleAmt.compareTo(BigDecimal.ZERO) == 0)) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("选择单方结算，结算金额合计应为0。", "ManualSettleBasePlugin_23", "fi-arapcommon", new Object[0]));
                return false;
            }
        } else {
            // For the relations in getSettleRelationsOfValidate, both totals must have the same
            // signum (-1, 0 or 1). Example: main 500 and assist -500 fail; main 500 and assist 300
            // pass.
            String settleRelation = (String)this.getModel().getValue("settlerelation");
            // 需要校验双方金额方向
            if (this.getSettleRelationsOfValidate().contains(settleRelation) && mainSettleAmt.signum() != asstSettleAmt.signum()) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择金额方向相同的主方和辅方单据。", "ManualSettleBasePlugin_24", "fi-arapcommon", new Object[0]));
                return false;
            }
            //如果本次结算金额合计不相等，弹出确认页面
            if (!"diffcurrency".equals(matchCondition) && mainSettleAmt.abs().compareTo(asstSettleAmt.abs()) != 0 ) {
                //获取用户配置设置 下次不再提示
                boolean manualSettleNextHideRes = getManualSettleNextHide();
                //获取当前页面缓存确认框提示结果
                String operationConfirm = this.getView().getPageCache().get("operationConfirm");
                // Unequal totals outside 'diffcurrency' open a confirmation dialog and stop,
                // unless the user chose to hide it or the 'operationConfirm' flag from
                // closedCallBack is present. Example: main 1000 and assist 800 open the dialog.
                // After the user confirms, closedCallBack sets the flag and calls settle again,
                // and this branch consumes the flag, so the next settle asks again.
                if(!manualSettleNextHideRes && EmptyUtils.isEmpty(operationConfirm)) {
                    String title =
                            ResManager.loadKDString("结算双方的本次结算金额不相等，将按所勾选单据本次结算金额合计较小一方值进行结算，多选单据时按日期从小到大依次结算。是否继续？", "ManualSettleBasePlugin_25",
                                    "fi-arapcommon", new Object[0]);
                    OperationConfirmHelper operationConfirmHelper = new OperationConfirmHelper(this.getView(), this);
                    operationConfirmHelper.openOperationConfirm(title, new ArrayList<>(1), true);
                    return false;
                } else {
                    this.getPageCache().remove("operationConfirm");
                }
            }

        }
        return BizExtendHelper.invokeBeforeSettleCallback(this.getView());
    }

    /**
     * 判断结算日期与主方或辅方的单据记账日期或业务日期
     * 		如果结算日期大于等于业务日期或者记账日期，则返回true
     * 	否则	返回false
     */
    private boolean compareSettleDate(Date MaxDate, DynamicObject mainRow, boolean hasBoookDateField, String bizDateFiled, String bookDateFiled){
        // An empty settle date returns false; verify ignores the result in that case.
        if(EmptyUtils.isNotEmpty(MaxDate)){
            //如果结算日期大于等于业务日期,直接返回true
            Date bizDate = mainRow.getDate(bizDateFiled);
            if (DateUtils.getDiffDaysIgnoreTime(bizDate, MaxDate) >= 0) {
                return true;
            }
            //如果含记账日期，判断结算日期是否大于等于记账日期
            if(hasBoookDateField){
                // A book date can rescue a row whose biz date is after the settle date, but only
                // when the main grid has a book date field and the row's value is set. Example:
                // biz date the 10th, book date the 3rd, settle date the 5th. The biz check fails
                // and the book check passes, so the row is accepted.
                Date bookDate = mainRow.getDate(bookDateFiled);
                if(bookDate != null){
                    if (DateUtils.getDiffDaysIgnoreTime(bookDate, MaxDate) >= 0) {
                        return true;
                    }
                }

            }
        }
        return false;
    }
    /**
     * Reads the user's "do not ask again" setting for the confirmation dialog. Only the stored
     * value '1' counts, and AR and AP keep separate keys, chosen by isAr.
     */
    private boolean getManualSettleNextHide(){
        long userId = RequestContext.get().getCurrUserId();
        String cacheKey = isAr() ? "ar_manualSettleNextHide" : "ap_manualSettleNextHide";
        String manualSettleNextHide = UserConfigServiceHelper.getSetting(userId,cacheKey);
        if("1".equals(manualSettleNextHide)){
            return true;
        }
        return false;
    }

    /**
     * Decides AR versus AP from the form id. By contrast, lockSettleDate compares the entity name,
     * and settle and orgIsfinishinit look for 'ar' within the entity name.
     */
    private boolean isAr(){
        String formId = this.getView().getFormShowParameter().getFormId();
        return "ar_handsettle".equals(formId);
    }
    /**
     * Handles the confirmation dialog opened by verify. Any non-null return marks the page as
     * confirmed and stores the 'nexthide' choice as '1' or '0' for the current user. settle runs
     * again only when storing the setting succeeded; otherwise the flag stays cached and the next
     * settle click proceeds without asking.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("operationConfirm".equals(actionId) && e.getReturnData() != null) {
            this.getView().getPageCache().put("operationConfirm", "ok");
            //存储“下次不再提示”选项结果
            long userId = RequestContext.get().getCurrUserId();
            Map returnData = (Map) e.getReturnData();
            boolean nexthide = (boolean) returnData.get("nexthide");
            //应收应付手工结算“下次不再提示”存储值key分开存，不互相干扰。
            String cacheKey = isAr() ? "ar_manualSettleNextHide" : "ap_manualSettleNextHide";
            boolean manualSettleNextHideRes = UserConfigServiceHelper.setSetting(userId,cacheKey, nexthide ? "1" : "0");
            //二次点击确定按钮进行结算
            if(manualSettleNextHideRes){
                settle();
            }
        }
    }

    /**
     * 主方和辅方单方计算本次结算金额的合计值
     */
    protected void calCurSettleAmt(EntryGrid entryGrid, String summaryKey, String currencyKey, String curSettleAmtKey) {
        // Shows the side's summary label while any row is selected and hides it otherwise. The
        // total is rounded to the row currency's amount precision after each addition (mode 4 is
        // the legacy half-up constant). The label is rewritten for every row, so the final text
        // uses the last selected row's currency sign. Example: precision 2 with rows 100.005 and
        // 20 gives 100.01, then 120.01.
        int[] selectRowIndexs = entryGrid.getSelectRows();
        if (selectRowIndexs.length > 0) {
            this.getView().setVisible(true, new String[] {summaryKey});
            BigDecimal totalAmt = BigDecimal.ZERO;
            for (int i = 0; i < selectRowIndexs.length; i++) {
                DynamicObject row = this.getModel().getEntryRowEntity(entryGrid.getEntryKey(), selectRowIndexs[i]);
                DynamicObject currency = row.getDynamicObject(currencyKey);
                totalAmt = totalAmt.add(row.getBigDecimal(curSettleAmtKey));
                totalAmt = totalAmt.setScale(currency.getInt("amtprecision"), 4);
                Label summary = this.getControl(summaryKey);
                summary.setText(String.format(ResManager.loadKDString("本次结算金额合计：%1$s%2$s。", "ManualSettleBasePlugin_26", "fi-arapcommon", new Object[0]),
                    currency.getString("sign"), totalAmt.toPlainString()));
            }
        } else {
            this.getView().setVisible(false, new String[] {summaryKey});
        }
    }

    /**
     * Only 'total' means total display; any other value, including null, means detail display.
     */
    protected boolean isTotalDisplay() {
        String pageDisplay = (String)this.getModel().getValue("pagedisplay");
        return "total".equals(pageDisplay);
    }

    /**
     * Validates the organisation and its finished initialisation, then caches its id under 'org'
     * for settle and the record views. It collapses the query panel, reveals both grids and
     * refills them; the assist grid is not filled for liquidation relations.
     */
    protected void reload() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("结算组织条件不能为空。", "ManualSettleBasePlugin_2", "fi-arapcommon",
                new Object[0]));
            return;
        }
        //组织未进行“结束初始化”
        if (!orgIsfinishinit(org.getLong("id"))) {
            this.getView().showTipNotification(ResManager.loadKDString("结算组织未进行“结束初始化”。", "ManualSettleBasePlugin_8", "fi-arapcommon", new Object[0]));
            return;
        }
        this.getPageCache().put("org", org.getPkValue().toString());
        Container queryPanel = this.getControl("querypanel");
        queryPanel.setCollapse(true);
        this.getView().setVisible(true, new String[] {"toolbarpanel", "gridpanel"});
        Container mainBillPanel = this.getControl("adv_mainbill");
        mainBillPanel.setCollapse(false);
        Container asstBillPanel = this.getControl("adv_asstbill");
        asstBillPanel.setCollapse(false);

        this.fillMainGrid();
        if (isLoadAsstInfo()) {
            this.fillAsstGrid();
        }
        this.getView().setVisible(false, AMOUNT_SUMMARYS);
    }

    /**
     * Relations whose main and assist totals must carry the same sign in verify. Relations not
     * listed here, such as the self and clearing ones, are not sign-checked.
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
     * Maps the relation to the main and assist entity names in the page cache. Self relations use
     * the same entity on both sides. Clearing relations pair a bill with a liquidation entity,
     * which isLoadAsstInfo uses to skip the assist grid. An unknown or empty relation writes
     * nothing, so any earlier names stay in place.
     */
    protected void cacheEntityNum() {
        String settleRelation = (String)this.getModel().getValue("settlerelation");
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
            getPageCache().put("mainEntity", "ap_finapbill");
            getPageCache().put("asstEntity", "cas_paybill");
        } else if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
            getPageCache().put("mainEntity", "ar_finarbill");
            getPageCache().put("asstEntity", "cas_recbill");
        } else if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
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
        } else if (SettleRelationEnum.APSELF.getValue().equals(settleRelation)) {
            getPageCache().put("mainEntity", "ap_finapbill");
            getPageCache().put("asstEntity", "ap_finapbill");
        } else if (SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)) {
            getPageCache().put("mainEntity", "cas_paybill");
            getPageCache().put("asstEntity", "cas_paybill");
        } else if (SettleRelationEnum.ARSELF.getValue().equals(settleRelation)) {
            getPageCache().put("mainEntity", "ar_finarbill");
            getPageCache().put("asstEntity", "ar_finarbill");
        } else if (SettleRelationEnum.RECSELF.getValue().equals(settleRelation)) {
            getPageCache().put("mainEntity", "cas_recbill");
            getPageCache().put("asstEntity", "cas_recbill");
        } else if (SettleRelationEnum.RECCLEARINGSETTLE.getValue().equals(settleRelation)) {
            getPageCache().put("mainEntity", "cas_recbill");
            getPageCache().put("asstEntity", "ar_liquidation");
        } else if (SettleRelationEnum.PAYCLEARINGSETTLE.getValue().equals(settleRelation)) {
            getPageCache().put("mainEntity", "cas_paybill");
            getPageCache().put("asstEntity", "ap_liquidation");
        }
    }

    /**
     * Resets the filter grids to each provider's default condition; the assist grid is skipped for
     * liquidation relations.
     */
    protected void setDefaultFilterValue() {
        FilterGrid mainFilterGrid = this.getControl("mainfiltergrid");
        FilterCondition mainFilter = this.getMainProvider().getDefaultFilter();
        mainFilterGrid.SetValue(mainFilter);
        if (isLoadAsstInfo()) {
            FilterGrid asstFilterGrid = this.getControl("asstfiltergrid");
            FilterCondition asstFilter = this.getAsstProvider().getDefaultFilter();
            asstFilterGrid.SetValue(asstFilter);
        }
    }

    /**
     * Organisation ids allowed in the picker and used to choose the default organisation. The
     * result must be non-null, because callers use size and contains on it directly.
     */
    protected abstract List<Long> getOrgIdList();

    /**
     * Entity name of the settlement records, used by the history and current views and by the
     * post-settle sequence lookup and count.
     */
    protected abstract String getSettleRecordEntity();

    /**
     * Service that performs the settlement inside settle's transaction.
     */
    protected abstract IManualSettleService getService();

    /**
     * Declares one setter field per main grid column, in grid order, so provider rows must list
     * their values in that same order.
     */
    protected TableValueSetter getMainSetter() {
        TableValueSetter vs = new TableValueSetter();
        List<String> mainGridFields = this.getMainGridFields();
        for (String fieldkey : mainGridFields) {
            vs.addField(fieldkey);
        }
        return vs;
    }

    protected TableValueSetter getAsstSetter() {
        TableValueSetter vs = new TableValueSetter();
        List<String> asstGridFields = this.getAsstGridFields();
        for (String fieldkey : asstGridFields) {
            vs.addField(fieldkey);
        }
        return vs;
    }

    /**
     * Collects the field keys from the grid control once and reuses them for the lifetime of this
     * plugin instance.
     */
    protected List<String> getMainGridFields() {

        if (this.mainListFields == null) {
            this.mainListFields = new ArrayList<>(64);
            EntryGrid mainGrid = this.getControl("mainbill");
            List<FieldEdit> fieldEdits = mainGrid.getFieldEdits();
            for (FieldEdit field : fieldEdits) {
                this.mainListFields.add(field.getKey());
            }
        }
        return this.mainListFields;
    }

    protected List<String> getAsstGridFields() {
        if (this.asstListFields == null) {
            this.asstListFields = new ArrayList<>(64);
            EntryGrid mainGrid = this.getControl("asstbill");
            List<FieldEdit> fieldEdits = mainGrid.getFieldEdits();
            for (FieldEdit field : fieldEdits) {
                this.asstListFields.add(field.getKey());
            }
        }
        return this.asstListFields;
    }

    /**
     * Returns the stored provider when one is set. Otherwise it asks the factory for a main
     * provider built from the current organisation, relation, counterparty and display mode, so
     * the results follow the latest model values.
     */
    protected IManualSettleBillProvider getMainProvider() {

        if (this.mainProvider == null) {
            ManualProviderParam param = getManualProviderParam();
            param.setMain(true);
            return ManualSettleBillProviderFactory.getMainBillProvider(param);
        }
        return this.mainProvider;
    }

    /**
     * Assist counterpart of getMainProvider; its parameter also carries the main grid's field
     * list.
     */
    protected IManualSettleBillProvider getAsstProvider() {
        if (this.asstProvider == null) {
            ManualProviderParam param = getManualProviderParam();
            param.setMain(false);
            return ManualSettleBillProviderFactory.getAsstBillProvider(param);
        }
        return this.asstProvider;
    }

    /**
     * Parses the page's 'settleparam' string; a null or non-numeric value makes Integer.parseInt
     * throw NumberFormatException. Callers treat 1 as the setting that shows material and expense
     * item columns.
     */
    protected int getSettleEntryParam() {
        String settleEntryParam = (String)this.getModel().getValue("settleparam");
        return Integer.parseInt(settleEntryParam);
    }

    /**
     * Starts from the 'submitsettle' page cache value when present. For payable-to-payment and
     * receivable-to-receipt relations with an organisation set, the matching module's 016 system
     * parameter replaces it. Other relations keep the cached value, or false when nothing is
     * cached.
     */
    protected boolean getSubmitSettleParam() {
        boolean flag = false;
        // 先取页面缓存中的提交即结算值
        String submitSettle = this.getPageCache().get("submitsettle");
        if (!ObjectUtils.isEmpty(submitSettle)) {
            flag = Boolean.parseBoolean(submitSettle);
        }
        String settleRelation = (String)this.getModel().getValue("settlerelation");
        // 应付付款取ap_016、应收收款取ar_016提交即结算结算参数
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation)) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (org != null) {
                flag = SystemParameterHelper.getAPBooleanParam(org.getLong("id"), "ap_016");
            }
        } else if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (org != null) {
                flag = SystemParameterHelper.getARBooleanParam(org.getLong("id"), "ar_016");
            }
        }
        return flag;
    }

    /**
     * Gathers the organisation pk, relation, main grid field list, settle parameter, counterparty,
     * submit-settle flag, display mode and pre-bill scope into one provider parameter. For
     * receivable-to-payable, the assist settle parameter comes from the organisation's AP setting,
     * and for payable-to-receivable from its AR setting; otherwise it is not set. A null
     * organisation is passed through as null.
     */
    protected ManualProviderParam getManualProviderParam() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        DynamicObject asstact = (DynamicObject)this.getModel().getValue("asstactvalue");
        String settleRelation = (String)this.getModel().getValue("settlerelation");
        ManualProviderParam param = new ManualProviderParam();
        param.setOrgPk(org == null ? org : org.getPkValue());
        param.setSettleRelation(settleRelation);
        param.setFields(this.getMainGridFields());
        param.setSettleEntryParam(this.getSettleEntryParam());
        if(SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)&&org != null){
            int asstSettleParam = ArApHelper.getApSettleParam(org.getLong("id"));
            param.setAsstSettleEntryParam(asstSettleParam);
        }
        if(SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)&&org != null){
            int asstSettleParam = ArApHelper.getArSettleParam(org.getLong("id"));
            param.setAsstSettleEntryParam(asstSettleParam);
        }
        param.setAsstact(asstact);
        param.setSubmitSettle(this.getSubmitSettleParam());
        param.setTotalDisplay(this.isTotalDisplay());
        String datascope = this.getPageCache().get("datascope");
        if ("prebill".equals(datascope)) {
            param.setOnlyShowPre(true);
        }
        return param;
    }

    /**
     * Writes one cell inside the model's init bracket, refreshes just that row, and then reselects
     * the rows that were selected before, keeping focus on the edited row. Used to revert rejected
     * amount edits and to push derived amounts and rates.
     */
    private void setEntryField(String entryKey, String entryFieldKey, Object value, int focusRowIndex) {
        EntryGrid entryGrid = this.getControl(entryKey);
        int[] selectRowIndexs = entryGrid.getSelectRows();
        getModel().beginInit();
        this.getModel().setValue(entryFieldKey, value, focusRowIndex);
        this.getModel().endInit();
        this.getView().updateView(entryKey, focusRowIndex);
        //更新单据行后，行的选择状态被清除了，把原来选择的行再次选中
        entryGrid.selectRows(selectRowIndexs, focusRowIndex);
    }

    /**
     * True only when an AR or AP init record with 'isfinishinit' true exists for the organisation.
     * The AR init entity is chosen when the model's entity name contains 'ar'.
     */
    private boolean orgIsfinishinit(long orgId) {
        String entityName = getModel().getDataEntityType().getName().contains("ar") ? "ar_init" : "ap_init";
        DynamicObject initOrg =
            BusinessDataServiceHelper.loadSingle(entityName, "id,org", new QFilter[] {new QFilter("isfinishinit", "=", Boolean.TRUE),
                new QFilter("org", "=", orgId)});
        if (initOrg == null) {
            return false;
        }
        return true;
    }


    /**
     * Adds the settle mutex for both sides' bill ids under their cached entity names. It does
     * nothing when either side has no rows or an entity name is missing. settle releases the mutex
     * in its finally block in every case.
     */
    protected void addSettleLockCtrl(DynamicObject[] mainRows, DynamicObject[] asstRows) {
        if (mainRows == null || asstRows == null || mainRows.length == 0 || asstRows.length == 0) {
            return;
        }
        Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
        for (DynamicObject main : mainRows) {
            mainBillIdSet.add(main.getLong("id"));
        }
        Set<Long> asstBillIdSet = new HashSet<>(asstRows.length);
        for (DynamicObject asst : asstRows) {
            asstBillIdSet.add(asst.getLong("asst_id"));
        }
        //主方与辅方的单据类型
        String mainEntity = this.getPageCache().get("mainEntity");
        String asstEntity = this.getPageCache().get("asstEntity");
        if(ObjectUtils.isEmpty(mainEntity) || ObjectUtils.isEmpty(asstEntity)){
            return;
        }
        CommonSettleServiceHelper.settleAddMutexCtrl(mainBillIdSet,mainEntity,asstBillIdSet,asstEntity,false);
    }

    /**
     * False when the assist entity is a liquidation bill, since such relations have no assist grid
     * to filter or fill.
     */
    protected boolean isLoadAsstInfo() {
        return !"ar_liquidation".equals(getPageCache().get("asstEntity")) && !"ap_liquidation"
            .equals(getPageCache().get("asstEntity"));
    }

    /**
     * After one of the scheme operations in schemeOpKeys, lets FilterSchemeHandler finish the
     * operation, with FilterSchemeCallBack supplying this page's state.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if (Arrays.asList(schemeOpKeys).contains(opKey)) {
            FilterSchemeCallBack callBack = (new FilterSchemeCallBack());
            FilterSchemeHandler handler = new FilterSchemeHandler(opKey, callBack, this.getView());
            handler.afterDoOperation();
        }
    }

    /**
     * Callback through which FilterSchemeHandler resets or captures this page's filter state.
     */
    class FilterSchemeCallBack implements IFilterSchemeCallBack {

        /**
         * A new scheme starts from the provider defaults with no scheme selected.
         */
        @Override
        public void onAdd() {
            ManualSettleBasePlugin.this.setDefaultFilterValue();
            IDataModel model = ManualSettleBasePlugin.this.getModel();
            model.setValue("schemes", null);
            model.setValue("schemename", null);
        }

        /**
         * Serialises the current query state to JSON. It stores the organisation id, the relation,
         * the counterparty id (null when the id reads as 0) and the main filter condition. The
         * assist filter condition is added for every relation except 'recclearing' and
         * 'payclearing'.
         */
        @Override
        public String onSave() {
            IDataModel model = ManualSettleBasePlugin.this.getModel();
            DynamicObject manualSettleData = model.getDataEntity();
            Map<String, Object> schemeMap = new HashMap<>(8);
            // 结算组织
            schemeMap.put("org", manualSettleData.getLong("org.id"));
            String settleRelation = manualSettleData.getString("settlerelation");
            schemeMap.put("settlerelation", settleRelation);
            long asstactValueId = manualSettleData.getLong("asstactvalue.id");
            schemeMap.put("asstactvalue", asstactValueId == 0 ? null : asstactValueId);
            IFormView view = ManualSettleBasePlugin.this.getView();
            FilterGrid filterGrid = view.getControl("mainfiltergrid");
            FilterGrid.FilterGridState mainFilterGridState = filterGrid.getFilterGridState();
            FilterCondition mainFilter = mainFilterGridState.getFilterCondition();
            String mainFilterStr = SerializationUtils.toJsonString(mainFilter);
            schemeMap.put("mainfilter", mainFilterStr);
            if (!"recclearing".equals(settleRelation) && !"payclearing".equals(settleRelation)) {
                filterGrid = view.getControl("asstfiltergrid");
                FilterGrid.FilterGridState asstFilterGridState = filterGrid.getFilterGridState();
                FilterCondition asstFilter = asstFilterGridState.getFilterCondition();
                String asstFilterStr = SerializationUtils.toJsonString(asstFilter);
                schemeMap.put("asstfilter", asstFilterStr);
            }
            return SerializationUtils.toJsonString(schemeMap);
        }

        /**
         * After a scheme is deleted, the filters fall back to the provider defaults.
         */
        @Override
        public void onDelete() {
            ManualSettleBasePlugin.this.setDefaultFilterValue();
        }

    }

    /**
     * Opens the resettle form as a modal in add-new mode; no parameters are passed to it and no
     * close callback is registered.
     */
    public void openReSettlePage(){
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setFormId("ap_resettle");

        this.getView().showForm(parameter);
    }

}
