/*
 * Drives the filter form of a receivable or payable aging report and turns its filter into the
 * query parameter for the report engine. Every receivable-or-payable choice depends on isAr, which
 * looks for "ar_" in the view's entity id. The filter shapes the org and bill type pickers, the
 * compare-date options (worked out from the date fields of the chosen source bills) and the hidden
 * grid columns. verifyQuery checks the filter, and beforeQuery packs it into an AcctageParam.
 * Aging buckets come from the page cache key "groups", which closedCallBack fills; otherwise they
 * come from stored settings or the orgs' default aging group. Clicking a hyperlink opens either
 * the source bill or a copy of this report; that copy's beforeBindData copies the clicked row's
 * dimensions into its own filter and searches at once.
 */
package kd.fi.arapcommon.report.acctagev2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.report.ReportHelper;
import kd.fi.arapcommon.report.acctage.AcctageGroup;
import kd.fi.arapcommon.report.acctage.AcctageHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.EntityMetadataUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Acts both as the report form plugin and as the listener for hyperlinks in the report list. The
 * two fields are caches that are filled on first use and kept for as long as the plugin instance
 * lives.
 */
public class AcctageForm extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Starts as null, which means "not loaded yet". getOrgIds fills it with the distinct ids of
     * the orgs the user may pick. An empty result stays as a non-null empty list, so it is not
     * queried again.
     */
    private List<Long> orgIds = null;
    /**
     * Loaded lazily by getReportConf and reused after that. It is keyed by the name of the model's
     * entity type.
     */
    private ReportConf confCache;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Sends clicks on report-list hyperlinks to hyperLinkClick on this same instance.
        ReportList list = this.getControl("reportlistap");
        list.addHyperClickListener(this);
        BasedataEdit orgCtrl = this.getControl("orgs");
        // Limits the org picker to the authorized orgs. getOrgIds runs when the picker opens, so
        // it serves the cached list if one was already loaded.
        orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", this.getOrgIds()));
        });
        BasedataEdit billTypeEdit = (BasedataEdit)this.getControl("billtypes");
        // Limits the bill type picker by form id, based on the current data scope. For example,
        // "ALL" on a receivable report gives ar_finarbill and ar_busbill. A scope that contains
        // both "fin" and "bus" gives both keys. A scope with neither substring, such as
        // "paidbill", passes an empty list to the filter.
        billTypeEdit.addBeforeF7SelectListener((listener -> {
            ListShowParameter formShowParameter = (ListShowParameter)listener.getFormShowParameter();
            String billScope = (String)this.getModel().getValue("sourceentity");
            List<String> billScopes = new LinkedList();
            // "ALL" has no lowercase "fin" or "bus" in it, so the substring checks below add
            // nothing more, and the list never holds the same key twice.
            if ("ALL".equals(billScope)) {
                if (this.isAr()) {
                    billScopes.add("ar_finarbill");
                    billScopes.add("ar_busbill");
                } else {
                    billScopes.add("ap_finapbill");
                    billScopes.add("ap_busbill");
                }
            }

            if (billScope.contains("fin")) {
                if (this.isAr()) {
                    billScopes.add("ar_finarbill");
                } else {
                    billScopes.add("ap_finapbill");
                }
            }

            if (billScope.contains("bus")) {
                if (this.isAr()) {
                    billScopes.add("ar_busbill");
                } else {
                    billScopes.add("ap_busbill");
                }
            }

            formShowParameter.getListFilterParameter().setFilter(new QFilter("billformid", "in", billScopes));
        }));
    }

    /**
     * Sets a default org only when none is preset. It prefers the session org if that org is among
     * the authorized ones, and falls back to the first authorized org otherwise. The compare-date
     * options are rebuilt in every case, and that rebuild also resets "standard" to "bizdate".
     */
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        //是否有预置过 组织字段
        if (EmptyUtils.isEmpty(this.getModel().getValue("orgs"))) {
            // The value is assigned to the field as well, although getOrgIds already caches it
            // there.
            this.orgIds = this.getOrgIds();
            if (this.orgIds != null && this.orgIds.size() > 0) {
                //默认根据会话信息获取
                long orgId = RequestContext.get().getOrgId();
                if (!orgIds.contains(orgId)) {
                    //取第一个组织
                    orgId = orgIds.get(0);
                }
                this.getModel().setValue("orgs", new Object[] {orgId});
            }
        }

        setCompareDateComboItems();
    }

    /**
     * Loads the orgs once, through OrgHelper, for the current entity and the receivable or payable
     * side. It maps them to ids and removes duplicates with distinct(). Later calls return the
     * cached list.
     */
    private List<Long> getOrgIds() {
        if (this.orgIds == null) {
            List<DynamicObject> orgs = OrgHelper.getAuthorizedInitializedOrgs(this.getView().getEntityId(),
                "47150e89000000ac", this.isAr());
            this.orgIds = (List) orgs.stream().map((org) -> {
                return org.getLong("id");
            }).distinct().collect(Collectors.toList());
        }

        return this.orgIds;
    }

    /**
     * This is a substring match anywhere in the entity id, not a prefix check.
     */
    private boolean isAr() {
        return StringUtils.contains(this.getView().getEntityId(), "ar_");
    }

    /**
     * Fills the "standard" (compare date) combo from the data scope. "ALL" and "finpaidbill" get
     * only "bizdate", labelled as the bill date. "paidbill" gets bizdate plus the receipt date
     * (payeedate) on receivables or the payment date (paydate) on payables. Any other scope offers
     * the header date fields that all of its source entities share. A single fin bill scope also
     * gets "planduedate". Each path ends with setStandard, which resets the selection to
     * "bizdate".
     */
    private void setCompareDateComboItems() {
        String sourceEntity = (String)this.getModel().getValue("sourceentity");
        List<ComboItem> comboItems = new ArrayList(64);
        if (!"ALL".equals(sourceEntity) && !"finpaidbill".equals(sourceEntity)) {
            ComboItem comboItem;
            if ("paidbill".equals(sourceEntity)) {
                comboItem = new ComboItem(new LocaleString(ResManager.loadKDString("按业务日期", "AcctageForm_7", "fi-arapcommon", new Object[0])), "bizdate");
                comboItems.add(comboItem);
                String recDate = ResManager.loadKDString("收款日期", "AcctageForm_8", "fi-arapcommon", new Object[0]);
                String payDate = ResManager.loadKDString("付款日期", "AcctageForm_9", "fi-arapcommon", new Object[0]);
                comboItem = new ComboItem(new LocaleString(ResManager.loadKDString("按%s", "AcctageForm_10", "fi-arapcommon", new Object[] {this.isAr() ? recDate : payDate})), this.isAr() ? "payeedate" : "paydate");
                comboItems.add(comboItem);
                this.setStandard(comboItems);
            } else {
                // The keys come from the same mapping used later for the query. For example,
                // "finbusbill" on a payable report gives ap_finapbill and ap_busbill.
                Set<String> allSourceEntityKeys = this.buildSourceEntityKeys(sourceEntity);
                List<DateTimeProp> datePropIntersection = null;
                Iterator entityKeyIterator = allSourceEntityKeys.iterator();

                // 取所有来源单据日期字段的交集
                while(entityKeyIterator.hasNext()) {
                    String entityKey = (String)entityKeyIterator.next();
                    List<DateTimeProp> dateProps = EntityMetadataUtils.getDateProps(entityKey);
                    if (datePropIntersection == null) {
                        datePropIntersection = dateProps;
                    } else {
                        Iterator<DateTimeProp> iterator = datePropIntersection.iterator();
                        while (iterator.hasNext()) {
                            DateTimeProp next = iterator.next();
                            boolean contains = false;
                            for (DateTimeProp p : dateProps) {
                                if (p.getName().equals(next.getName())) {
                                    contains = true;
                                    break;
                                }
                            }
                            if (!contains) {
                                iterator.remove();
                            }
                        }
                    }
                }
                if (datePropIntersection != null) {
                    Iterator propIterator = datePropIntersection.iterator();
                    while (propIterator.hasNext()) {
                        IDataEntityProperty prop = (IDataEntityProperty) propIterator.next();
                        String value = prop.getName();
                        // Leaves out audit and timestamp fields. Names that contain createtime,
                        // modifytime or updatetime are dropped by substring. auditdate, exratedate
                        // and premduedate are dropped only on an exact match.
                        if (!StringUtils.contains(value, "createtime") && !StringUtils.contains(value, "modifytime") && !StringUtils
                                .contains(value, "updatetime") &&
                                !"auditdate".equals(value) && !
                                "exratedate".equals(value) &&
                                !"premduedate".equals(prop.getName())) {
                            IDataEntityType parent = prop.getParent();
                            String displayName = prop.getDisplayName().getLocaleValue();
                            // Only header-level fields are offered; date fields that belong to an
                            // entry collection are skipped.
                            if (!(parent instanceof EntryType)) {
                                comboItem = new ComboItem(new LocaleString(ResManager.loadKDString("按%s", "AcctageForm_10", "fi-arapcommon", new Object[]{displayName})), value);
                                comboItems.add(comboItem);
                            }
                        }
                    }
                }
                // The plan-row due date is added only when the scope is exactly one fin bill
                // entity. Mixed scopes and bus-only scopes return here without it.
                if (!"ap_finapbill".equals(sourceEntity) && !"ar_finarbill".equals(sourceEntity)) {
                    this.setStandard(comboItems);
                    return;
                }
                comboItem = new ComboItem(new LocaleString(ResManager.loadKDString("按计划行到期日", "AcctageForm_0", "fi-arapcommon", new Object[0])), "planduedate");
                comboItems.add(comboItem);
                this.setStandard(comboItems);
                this.setStandard(comboItems);
            }
        } else {
            // Covers "ALL" and "finpaidbill": both compare only on bizdate.
            ComboItem comboItem = new ComboItem(new LocaleString(ResManager.loadKDString("按单据日期", "AcctageForm_6", "fi-arapcommon", new Object[0])), "bizdate");
            comboItems.add(comboItem);
            this.setStandard(comboItems);
        }
    }

    /**
     * Maps a data scope to source entity keys by substring and equality. On a receivable report:
     * "finpaidbill" gives ar_finarbill (because it contains "fin"), cas_recbill and
     * ar_receivedbill; "paidbill" gives only the last two; "ALL" gives all four. The set removes
     * overlaps between the rules. buildReportParam uses the result as the query's entity list.
     */
    private Set<String> buildSourceEntityKeys(String sourceEntity) {
        Set<String> allSourceEntityKeys = new HashSet(4);
        if (sourceEntity.contains("fin")) {
            if (this.isAr()) {
                allSourceEntityKeys.add("ar_finarbill");
            } else {
                allSourceEntityKeys.add("ap_finapbill");
            }
        }

        if (sourceEntity.contains("bus")) {
            if (this.isAr()) {
                allSourceEntityKeys.add("ar_busbill");
            } else {
                allSourceEntityKeys.add("ap_busbill");
            }
        }

        if ("finpaidbill".equals(sourceEntity) || "paidbill".equals(sourceEntity)) {
            if (this.isAr()) {
                allSourceEntityKeys.add("cas_recbill");
                allSourceEntityKeys.add("ar_receivedbill");
            } else {
                allSourceEntityKeys.add("cas_paybill");
                allSourceEntityKeys.add("ap_paidbill");
            }
        }

        if ("ALL".equals(sourceEntity)) {
            if (this.isAr()) {
                allSourceEntityKeys.add("cas_recbill");
                allSourceEntityKeys.add("ar_receivedbill");
                allSourceEntityKeys.add("ar_busbill");
                allSourceEntityKeys.add("ar_finarbill");
            } else {
                allSourceEntityKeys.add("cas_paybill");
                allSourceEntityKeys.add("ap_paidbill");
                allSourceEntityKeys.add("ap_busbill");
                allSourceEntityKeys.add("ap_finapbill");
            }
        }

        return allSourceEntityKeys;
    }

    /**
     * Puts the items both on the control and on its ComboProp, as ValueMapItems, so that the
     * property's value map matches what the control shows. It then forces the value to "bizdate",
     * so any earlier compare-date choice is discarded every time the options are rebuilt.
     */
    private void setStandard(List<ComboItem> comboItems) {
        ComboEdit comboEdit = this.getControl("standard");
        comboEdit.setComboItems(comboItems);
        List<ValueMapItem> itemList = new ArrayList(8);
        ComboProp property = (ComboProp)comboEdit.getProperty();
        Iterator comboItemIterator = comboItems.iterator();

        while(comboItemIterator.hasNext()) {
            ComboItem comboItem = (ComboItem)comboItemIterator.next();
            ValueMapItem prop = new ValueMapItem();
            prop.setName(comboItem.getCaption());
            prop.setValue(comboItem.getValue());
            itemList.add(prop);
        }

        property.setComboItems(itemList);
        this.getModel().setValue("standard", "bizdate");
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The common filter grid is trimmed once, when the form's data is first created.
        this.resetFilterGrid();
    }

    /**
     * Rebuilds the column list of the "commonfs" grid. A column is kept only if filterGrid accepts
     * its fieldName. The kept columns stay in their original order.
     */
    private void resetFilterGrid() {
        // 不显示的过滤条件字段列表
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("commonfs");
        List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
        List<Map<String, Object>> cols = new ArrayList(filterColumns.size());
        String fieldName = null;
        Iterator columnIterator = filterColumns.iterator();
        while(columnIterator.hasNext()) {
            Map<String, Object> info = (Map)columnIterator.next();
            fieldName = (String)info.get("fieldName");
            if (this.filterGrid(fieldName)) {
                cols.add(info);
            }
        }

        filterGrid.setFilterColumns(cols);
    }

    /**
     * Returns true when the column should stay visible. Only the first dotted segment is checked.
     * For example, "org.name" and "asstact.number" are hidden because "org" and "asstact" are in
     * the set, while "material.number" is kept. The set is built again on every call.
     */
    private boolean filterGrid(String fieldName) {
        String[] split = fieldName.split("\\.");
        Set<String> removedPros = new HashSet();
        removedPros.add("org");
        removedPros.add("asstacttype");
        removedPros.add("asstact");
        removedPros.add("currency");
        removedPros.add("basecurrency");
        removedPros.add("entitykey");
        removedPros.add("billtype");
        removedPros.add("bizdate");
        removedPros.add("comparedate");
        removedPros.add("id");
        removedPros.add("quotation");
        removedPros.add("exchangerate");
        removedPros.add("paymentbilltype");
        removedPros.add("entryid");
        removedPros.add("planseq");
        return !removedPros.contains(split[0]);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        Control source = (Control)e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        boolean showLocalAmt = (Boolean)this.getModel().getValue("showlocalamt");
        List cols;
        if ("showqtycols".equals(key)) {
            // The client sends the selection as one comma-joined string. For example,
            // "balance,amount" passes the first check, but it fails the second one when local
            // amounts are shown, because "balanceloc" is missing.
            cols = (List)Stream.of(((String)value).split(",")).collect(Collectors.toList());
            if (!cols.contains("balance")) {
                this.getView().showTipNotification(ResManager.loadKDString("“汇总值”中选项“余额”必选。", "AcctageForm_1", "fi-arapcommon", new Object[0]), 3000);
                e.setCancel(true);
                this.getView().updateView(key);
            }

            // The two checks are independent, so a single change can raise two tips.
            if (showLocalAmt && !cols.contains("balanceloc")) {
                this.getView().showTipNotification(ResManager.loadKDString("显示折本币时“汇总值”中选项“余额折本币”必选。", "AcctageForm_2", "fi-arapcommon", new Object[0]), 3000);
                e.setCancel(true);
                this.getView().updateView(key);
            }
        } else if ("showkeycols".equals(key)) {
            cols = (List)Stream.of(((String)value).split(",")).collect(Collectors.toList());
            // The contact type and currency dimensions are always required. The base currency is
            // also required whenever local amounts are shown.
            if (!cols.contains("asstacttype")) {
                this.getView().showTipNotification(ResManager.loadKDString("“统计维度”中选项“往来类型”必选。", "AcctageForm_3", "fi-arapcommon", new Object[0]), 3000);
                e.setCancel(true);
                this.getView().updateView(key);
            }

            if (!cols.contains("currency")) {
                this.getView().showTipNotification(ResManager.loadKDString("“统计维度”中选项“币种”必选。", "AcctageForm_4", "fi-arapcommon", new Object[0]), 3000);
                e.setCancel(true);
                this.getView().updateView(key);
            }

            if (showLocalAmt && !cols.contains("basecurrency")) {
                this.getView().showTipNotification(ResManager.loadKDString("显示折本币时“统计维度”中选项“本位币”必选。", "AcctageForm_5", "fi-arapcommon", new Object[0]), 3000);
                e.setCancel(true);
                this.getView().updateView(key);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        IDataModel m = this.getModel();
        // Changing the data scope rebuilds the compare-date options and clears both bill type
        // selections, because those pickers are filtered by the scope. For a single fin bill scope
        // or a paid-bill scope, "onlycontainsamount" is also forced to false.
        if ("sourceentity".equals(key)) {
            this.setCompareDateComboItems();
            Object billScope = m.getValue("sourceentity");
            m.setValue("billtypes", new Object[0]);
            m.setValue("paymentbilltypes", new Object[0]);
            if ("ar_finarbill".equals(billScope) || "ap_finapbill".equals(billScope) || "paidbill".equals(billScope) || "finpaidbill".equals(billScope)) {
                this.getModel().setValue("onlycontainsamount", false);
            }
        } else if ("showbybill".equals(key) || "showlocalamt".equals(key)) {
            if ("showlocalamt".equals(key)) {
                ChangeData[] changeDatas = e.getChangeSet();
                Object newValue = changeDatas[0].getNewValue();
                boolean isShowLocalAmt = (Boolean)newValue;
                // When local amounts are switched on or off, the summary columns are reset to
                // every report-config column whose calc type is "B". This replaces the user's
                // earlier selection. When the switch is off, columns ending in "loc" are dropped:
                // for example, balance, balanceloc and amount become balance and amount.
                ReportConf conf = this.getReportConf();
                List<BigTableColConf> bigTableColConfs = conf.getBigTableColConf();
                List<String> cols = (List)bigTableColConfs.stream().filter((colConf) ->
                    "B".equals(colConf.getCalType())
                ).map(BigTableColConf::getCol).collect(Collectors.toList());
                if (!isShowLocalAmt) {
                    cols.removeIf((col) -> StringUtils.endsWith(col, "loc"));
                }

                m.setValue("showqtycols", String.join(",", cols));
                String showkeycols = (String)m.getValue("showkeycols");
                // Empty parts are removed because splitting an empty string yields one empty
                // element. "basecurrency" is then added or removed to match the switch, which
                // keeps the rule that beforeFieldPostBack enforces.
                List<String> dims = (List)Stream.of(showkeycols.split(",")).filter((s) -> EmptyUtils.isNotEmpty(s)).collect(Collectors.toList());
                if (isShowLocalAmt) {
                    if (!dims.contains("basecurrency")) {
                        dims.add("basecurrency");
                    }
                } else if (dims.contains("basecurrency")) {
                    dims.remove("basecurrency");
                }

                m.setValue("showkeycols", String.join(",", dims));
            }

        }
    }

    /**
     * final, so subclasses use this single lazy cache. The config is loaded by the model's entity
     * type name only the first time it is requested.
     */
    protected final ReportConf getReportConf() {
        if (this.confCache == null) {
            this.confCache = ReportDataHandle.loadReportConf(this.getModel().getDataEntityType().getName());
        }

        return this.confCache;
    }

    /**
     * Runs every check instead of stopping at the first failure, so several messages can appear at
     * once. The result is true only if the parent check and every check here pass.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        boolean verify = super.verifyQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection orgs = queryParam.getFilter().getDynamicObjectCollection("orgs");
        if (orgs != null && !orgs.isEmpty()) {
            // Comparing by plan-row due date is refused for any chosen org whose ar_003 or ap_003
            // parameter equals "1". The message describes those orgs as settling by material row.
            // Their names are listed, separated by full-width semicolons.
            if ("planduedate".equals(filterInfo.getString("standard"))) {
                List<Long> ids = (List) orgs.stream().map((org) -> {
                    return org.getLong("id");
                }).collect(Collectors.toList());
                Map<Long, Object> settleModelMap = SystemParameterHelper.batchGetAppParameter(this.isAr(), ids, this.isAr() ? "ar_003" : "ap_003");
                List<Long> materialSettleOrgIds = new ArrayList(2);
                Iterator entryIterator = settleModelMap.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<Long, Object> entry = (Map.Entry)entryIterator.next();
                    if ("1".equals(entry.getValue())) {
                        materialSettleOrgIds.add(entry.getKey());
                    }
                }

                if (!ObjectUtils.isEmpty(materialSettleOrgIds)) {
                    String message = ResManager.loadKDString("以下组织的结算模型为按物料行结算，不允许按计划行到期日统计账龄，请修改。", "AcctageForm_20", "fi-arapcommon", new Object[0]);
                    StringBuilder sb = new StringBuilder();
                    Iterator orgIterator = orgs.iterator();

                    while(orgIterator.hasNext()) {
                        DynamicObject org = (DynamicObject)orgIterator.next();
                        if (materialSettleOrgIds.contains(org.getLong("id"))) {
                            sb.append(org.getString("name")).append('；');
                        }
                    }

                    this.getView().showMessage(message, sb.toString(), MessageTypes.Default);
                    verify = false;
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("结算组织不能为空。", "AcctageForm_11", "fi-arapcommon", new Object[0]), 3000);
            verify = false;
        }

        if (filterInfo.getString("date") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请指定查询日期。", "AcctageForm_12", "fi-arapcommon", new Object[0]));
            verify = false;
        }

        if (filterInfo.getString("standard") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择账龄计算标准。", "AcctageForm_13", "fi-arapcommon", new Object[0]));
            verify = false;
        }

        if (filterInfo.getString("sourceentity") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据范围。", "AcctageForm_14", "fi-arapcommon", new Object[0]));
            verify = false;
        }

        // getGroupsValidator returns true when no aging buckets can be found, so true here means
        // failure.
        if (this.getGroupsValidator()) {
            verify = false;
        }

        // existEntries can also store "entryName" in the custom params, which buildReportParam
        // reads later.
        if (this.existEntries(queryParam)) {
            this.getView().showTipNotification(ResManager.loadKDString("查询失败。失败原因：供应链云-业务设置-极速报表-报表字段映射配置-“字段映射配置”，“来源字段标识”不允许来源于多个分录。请修改后重新查询。", "AcctageForm_21", "fi-arapcommon", new Object[0]));
            verify = false;
        }

        return verify;
    }

    /**
     * Resolves buckets in the same order as getGroups: first the page-cache JSON, then the stored
     * setting, then the orgs' default group. It returns true when the result is empty.
     * getDefaultAgingGroup may show its own tip before returning.
     */
    private boolean getGroupsValidator() {
        String groupStr = this.getPageCache().get("groups");
        List groups;
        if (ObjectUtils.isEmpty(groupStr)) {
            groups = AcctageHelper.getGroupsWithAgingGroup(this.isAr() ? "ar_acctagesetting" : "ap_acctagesetting");
            if (groups.isEmpty()) {
                groups = this.getDefaultAgingGroup();
                return groups.isEmpty();
            }
        } else {
            groups = SerializationUtils.fromJsonStringToList(groupStr, AcctageGroup.class);
        }

        return groups.isEmpty();
    }

    /**
     * Applies only to scopes that can include fin bills. It takes the first enabled report config
     * for this report and collects the column maps of the blocked srcentry rows whose source is a
     * fin bill. A map counts as spanning several entries when its "fullsrccol" paths name more
     * than one entry prefix. For example, "entry.amount" and "entry.qty" are fine, while "entry.a"
     * and "planentry.b" return true. Only paths with exactly two dotted parts are considered.
     */
    private boolean existEntries(ReportQueryParam queryParam) {
        boolean existEntries = false;
        FilterInfo filterInfo = queryParam.getFilter();
        String srcEntity = filterInfo.getString("sourceentity");
        if ("ap_finapbill".equals(srcEntity) || "ar_finarbill".equals(srcEntity) || "finbusbill".equals(srcEntity) || "finpaidbill".equals(srcEntity) || "ALL".equals(srcEntity)) {
            QFilter statusFilter = new QFilter("status", "=", true);
            QFilter reportFilter = new QFilter("report", "=", this.getView().getEntityId());
            Map<Object, DynamicObject> reportConf = BusinessDataServiceHelper.loadFromCache("scmc_report_conf", new QFilter[]{statusFilter, reportFilter});
            if (ObjectUtils.isEmpty(reportConf)) {
                return existEntries;
            }

            DynamicObject[] cfs = reportConf.values().toArray(new DynamicObject[0]);
            Set<Long> colMapIds = new HashSet(2);
            // Only the first config returned by the cache map is examined.
            DynamicObject conf = cfs[0];
            Iterator rowIterator = conf.getDynamicObjectCollection("srcentry").iterator();

            while(rowIterator.hasNext()) {
                DynamicObject row = (DynamicObject)rowIterator.next();
                String srcNumber = row.getDynamicObject("srcentity").getString("number");
                boolean blockStatus = row.getBoolean("blockstatus");
                if (blockStatus && ("ar_finarbill".equals(srcNumber) || "ap_finapbill".equals(srcNumber))) {
                    colMapIds.add(row.getDynamicObject("colmap").getLong("id"));
                }
            }

            if (ObjectUtils.isEmpty(colMapIds)) {
                return existEntries;
            }

            QFilter idFilter = new QFilter("id", "in", colMapIds);
            Map<Object, DynamicObject> reportColMap = BusinessDataServiceHelper.loadFromCache("scmc_report_colmap", new QFilter[]{idFilter});
            if (ObjectUtils.isEmpty(reportColMap)) {
                return existEntries;
            }

            DynamicObject[] reportCols = reportColMap.values().toArray(new DynamicObject[0]);
            int reportColCount = reportCols.length;

            for(int colIndex = 0; colIndex < reportColCount; ++colIndex) {
                DynamicObject reportCol = reportCols[colIndex];
                String mapInfoJsonStr = reportCol.getString("mapinfo_tag");
                // An empty mapping returns right away, and any column maps that remain are not
                // checked.
                if (ObjectUtils.isEmpty(mapInfoJsonStr)) {
                    return existEntries;
                }

                JSONObject colInfo = JSONObject.parseObject(mapInfoJsonStr);
                JSONArray fullSrcCols = colInfo.getJSONArray("fullsrccol");
                Set<Object> fullSrcColSet = new HashSet(fullSrcCols);
                String entryKey = "";
                Iterator srcColIterator = fullSrcColSet.iterator();

                // 来源字段分布在不同分录时视为存在多分录
                while(srcColIterator.hasNext()) {
                    Object value = srcColIterator.next();
                    String[] split = ((String)value).split("\\.");
                    if (split.length == 2) {
                        if (ObjectUtils.isEmpty(entryKey)) {
                            entryKey = split[0];
                        } else if (!entryKey.equals(split[0])) {
                            existEntries = true;
                            // break leaves only the inner loop. The outer loop goes on, but the
                            // result stays true.
                            break;
                        }
                    }
                }

                // The last column map that has an entry prefix decides "entryName".
                // buildReportParam reads it from the same custom params, so it sees a value only
                // if this ran first on that queryParam.
                if (!ObjectUtils.isEmpty(entryKey)) {
                    queryParam.getCustomParam().put("entryName", entryKey);
                }
            }
        }

        return existEntries;
    }

    /**
     * Builds the query parameter and stores it in the custom params under AcctageParam's class
     * name. When this report was opened from a hyperlink, the filter panel is hidden. The
     * drill-down flag from the form's custom params then overrides the one buildReportParam took
     * from the filter.
     */
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        AcctageParam param = this.buildReportParam(queryParam);
        Object hyperLinkClickLineName = this.getView().getFormShowParameter().getCustomParams().get("hyperLinkClickLineName");
        if (hyperLinkClickLineName != null) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"reportfilterap"});
            param.setHyperLinkClick(true);
        } else {
            param.setHyperLinkClick(false);
        }

        queryParam.getCustomParam().put(AcctageParam.class.getName(), param);
    }

    /**
     * Copies the filter into an AcctageParam. It includes the source entities from the data scope,
     * the compare-date field, the bill types, the receipt or payment bill types, and the ids of
     * the orgs and currencies. The buckets come from getGroups, and "entryName" comes from
     * existEntries when set.
     */
    private AcctageParam buildReportParam(ReportQueryParam queryParam) {
        AcctageParam param = new AcctageParam();
        FilterInfo filterInfo = queryParam.getFilter();
        String entity = (String)filterInfo.getFilterItem("sourceentity").getValue();
        param.setEntities(this.buildSourceEntityKeys(entity));
        String compareDateFieldKey = filterInfo.getString("standard");
        String compareDateAlias = kd.fi.arapcommon.util.StringUtils.removePrefix(compareDateFieldKey);
        param.setCompareDateField(compareDateFieldKey, compareDateAlias);
        param.setBillTypes(filterInfo.getDynamicObjectCollection("billtypes"));
        param.setPaymentType(this.isAr() ? "cas_receivingbilltype" : "cas_paymentbilltype");
        param.setPaymentTypePks(DynamicObjectHelper.getIdList(filterInfo.getDynamicObjectCollection("paymentbilltypes")));
        param.setOrgIds(DynamicObjectHelper.getIdList(filterInfo.getDynamicObjectCollection("orgs")));
        param.setCurrencyIds(DynamicObjectHelper.getIdList(filterInfo.getDynamicObjectCollection("q_currency")));
        String asstactType = filterInfo.getString("q_asstacttype");
        // The selected contacts are read from the filter field named by param.getAsstactType(), so
        // they are found only if that name matches a filter field key.
        if (!ObjectUtils.isEmpty(asstactType)) {
            param.setAsstactType(asstactType);
            DynamicObjectCollection acctacts = filterInfo.getDynamicObjectCollection(param.getAsstactType());
            param.setAsstactPks(ReportHelper.getBasedataIds(acctacts));
        }

        Date queryDate = filterInfo.getDate("date");
        // The query date is normalized through DateUtils before use. A missing date stays null;
        // verifyQuery reports that case.
        if (queryDate != null) {
            queryDate = DateUtils.getDataFormat(queryDate, false);
        }

        param.setQueryDate(queryDate);
        param.setRecoverHistoryData(true);
        param.setGroups(this.getGroups());
        param.setHyperLinkClick(filterInfo.getBoolean("isHyperLinkClickByGroup"));
        param.setShowLocalAmt(filterInfo.getBoolean("showlocalamt"));
        param.setShowByBill(filterInfo.getBoolean("showbybill"));
        param.setContainsUnaudit(filterInfo.getBoolean("containsunaudit"));
        param.setOnlyContainsAmount(filterInfo.getBoolean("onlycontainsamount"));
        Object entryName = queryParam.getCustomParam().get("entryName");
        if (!ObjectUtils.isEmpty(entryName)) {
            param.setEntryName(entryName.toString());
        }

        return param;
    }

    /**
     * Takes the buckets from the page cache, the stored setting or the org default, in that order.
     * It puts a "not yet due" bucket first, passing null and -1 in the positions that elsewhere
     * receive e_startday and e_endday.
     */
    private List<AcctageGroup> getGroups() {
        String groupStr = this.getPageCache().get("groups");
        List groups;
        if (ObjectUtils.isEmpty(groupStr)) {
            groups = AcctageHelper.getGroupsWithAgingGroup(this.isAr() ? "ar_acctagesetting" : "ap_acctagesetting");
            if (groups.isEmpty()) {
                groups = this.getDefaultAgingGroup();
            }
        } else {
            groups = SerializationUtils.fromJsonStringToList(groupStr, AcctageGroup.class);
        }
        // The insert at index 0 changes the list that was just resolved.
        groups.add(0, new AcctageGroup(ResManager.loadKDString("未到期", "AcctageForm_15", "fi-arapcommon", new Object[0]), (Integer)null, -1));
        Object hyperLinkClickLineName = this.getView().getFormShowParameter().getCustomParam("hyperLinkClickLineName");
        List<AcctageGroup> hyperLinkClickGroups = new LinkedList();
        // On a drill-down, only the bucket whose balance field name equals the clicked column is
        // kept. If no bucket matches, the full list is returned.
        if (hyperLinkClickLineName != null) {
            for(int i = 0; i < groups.size(); ++i) {
                if (AcctageHelper.getAmountFieldName((AcctageGroup) groups.get(i), "balance").equals(String.valueOf(hyperLinkClickLineName))) {
                    hyperLinkClickGroups.add((AcctageGroup) groups.get(i));
                }
            }
        }

        if (hyperLinkClickGroups != null && hyperLinkClickGroups.size() > 0) {
            return hyperLinkClickGroups;
        } else {
            return groups;
        }
    }

    /**
     * Builds buckets from the default aging group of the chosen orgs. Every org must have the same
     * set of enabled default group ids. If they differ, or if none exists, a tip is shown and an
     * empty list is returned. Only the first group id found is loaded.
     */
    private List<AcctageGroup> getDefaultAgingGroup() {
        List<AcctageGroup> groups = new ArrayList(8);
        DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("orgs");
        List<Long> ids = new ArrayList(8);
        List<Long> groupIds = new ArrayList(8);
        Iterator orgIterator = orgs.iterator();

        while(orgIterator.hasNext()) {
            DynamicObject org = (DynamicObject)orgIterator.next();
            // The orgs field holds multi-basedata rows, so each org id is read through
            // "fbasedataid".
            long orgId = ((DynamicObject)org.get("fbasedataid")).getLong("id");
            ids.add(orgId);
        }

        if (ids.size() <= 0) {
            return groups;
        } else {
            String entityName = this.isAr() ? "ar_accrualaging" : "ap_accrualaging";
            QFilter filter = new QFilter("enable", "=", true);
            filter.and(new QFilter("isdefault", "=", true));
            if (this.isAr()) {
                filter.and(new QFilter("grouptype", "ftlike", "1"));
            }

            DynamicObjectCollection standardGroups = BaseDataServiceHelper.queryBaseData(entityName, ids.get(0), filter, "id");
            Iterator standardGroupIterator = standardGroups.iterator();

            while(standardGroupIterator.hasNext()) {
                DynamicObject standardGroup = (DynamicObject)standardGroupIterator.next();
                groupIds.add(standardGroup.getLong("id"));
            }

            DynamicObjectCollection validateGroups;
            Iterator groupIterator;
            DynamicObject group;
            // 所选组织的默认账龄分组必须一致
            if (ids.size() > 1) {
                for(int i = 1; i < ids.size(); ++i) {
                    validateGroups = BaseDataServiceHelper.queryBaseData(entityName, ids.get(i), filter, "id");
                    if (validateGroups.size() != groupIds.size()) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选组织的账龄分组不一致，请重新选择。", "AcctageForm_17", "fi-arapcommon", new Object[0]));
                        return groups;
                    }

                    groupIterator = validateGroups.iterator();

                    while(groupIterator.hasNext()) {
                        group = (DynamicObject)groupIterator.next();
                        if (!groupIds.contains(group.getLong("id"))) {
                            this.getView().showTipNotification(ResManager.loadKDString("所选组织的账龄分组不一致，请重新选择。", "AcctageForm_17", "fi-arapcommon", new Object[0]));
                            return groups;
                        }
                    }
                }
            }

            if (groupIds.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("组织没有默认的账龄分组，请先维护账龄分组。", "AcctageForm_18", "fi-arapcommon", new Object[0]));
                return groups;
            } else {
                DynamicObject agingGroup = BusinessDataServiceHelper.loadSingle(groupIds.get(0), this.isAr() ? "ar_accrualaging" : "ap_accrualaging");
                String groupbasis = agingGroup.getString("groupbasis");
                validateGroups = agingGroup.getDynamicObjectCollection("entry");
                groupIterator = validateGroups.iterator();

                while(groupIterator.hasNext()) {
                    group = (DynamicObject)groupIterator.next();
                    String section = group.getString("e_section");
                    // A label keeps the section text up to its last digit. For example, "1-30天"
                    // gives index 3 and "1-30", which becomes "1-30天", or "1-30天以上" when the
                    // bucket is open-ended. With no digit, the index is -1 and the kept text is
                    // empty.
                    int index = this.findLastDigitIndex(section);
                    boolean isDayMore = group.getBoolean("e_isdaymore");
                    String resSection;
                    if (isDayMore) {
                        // groupbasis "0" selects day labels, and any other value selects year
                        // labels.
                        if ("0".equals(groupbasis)) {
                            resSection = ResManager.loadKDString("%s天以上", "AcctageForm_24", "fi-arapcommon", new Object[] {section.substring(0, index + 1)});
                        } else {
                            resSection = ResManager.loadKDString("%s年以上", "AcctageForm_25", "fi-arapcommon", new Object[] {section.substring(0, index + 1)});
                        }
                    } else if ("0".equals(groupbasis)) {
                        resSection = ResManager.loadKDString("%s天", "AcctageForm_22", "fi-arapcommon", new Object[] {section.substring(0, index + 1)});
                    } else {
                        resSection = ResManager.loadKDString("%s年", "AcctageForm_23", "fi-arapcommon", new Object[] {section.substring(0, index + 1)});
                    }

                    // An open-ended bucket gets a null end.
                    AcctageGroup g = new AcctageGroup(resSection, group.getInt("e_startday"), isDayMore ? null : group.getInt("e_endday"));
                    groups.add(g);
                }

                return groups;
            }
        }
    }

    /**
     * Returns the index of the last digit in the string, or -1 for null, empty or digit-free
     * input. For example, "90天" gives 1.
     */
    private int findLastDigitIndex(String section) {
        int index = -1;
        if (section != null && !"".equals(section)) {
            int i = section.length() - 1;

            while(true) {
                if (i < 0) {
                    return index;
                }

                if (Character.isDigit(section.charAt(i))) {
                    index = i;
                    break;
                }

                --i;
            }
            return index;
        } else {
            return index;
        }
    }

    /**
     * A click on "billno" opens the row's source bill in view mode in a new main tab. The form id
     * comes from the row's "entitykey" and the key from its "id". Any other clicked column opens
     * this same report form with the same target and show type. The row's dimensions and the
     * column name are passed in custom params, and beforeBindData and getGroups use them to narrow
     * the new report.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if ("billno".equals(fieldName)) {
            ReportList list = this.getControl("reportlistap");
            DynamicObject rowData = list.getReportModel().getRowData(evt.getRowIndex());
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(rowData.getString("entitykey"));
            parameter.setPkId(rowData.getLong("id"));
            parameter.setStatus(OperationStatus.VIEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        } else {
            ReportShowParameter parameter = new ReportShowParameter();
            FormShowParameter reportParameter = this.getView().getFormShowParameter();
            parameter.setFormId(reportParameter.getFormId());
            parameter.getOpenStyle().setTargetKey(reportParameter.getOpenStyle().getTargetKey());
            parameter.getOpenStyle().setShowType(reportParameter.getFormConfig().getShowType());
            ReportList reportList = (ReportList)evt.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            DynamicObject rowData = reportModel.getRowData(evt.getRowIndex());
            Map<String, Object> customParams = this.getCustomParams(rowData);
            customParams.put("hyperLinkClickLineName", fieldName);
            parameter.setCustomParams(customParams);
            this.getView().showForm(parameter);
        }

    }

    /**
     * Packs the clicked row for the drilled-down report. The fixed dimensions are copied as they
     * are, and "orgs" gets the row's single org. Any other shown dimension that holds a basedata
     * object is passed as "<key>.number" with that object's number. For example, a material column
     * becomes "material.number" with the material's number.
     */
    private Map<String, Object> getCustomParams(DynamicObject rowData) {
        Map<String, Object> customParams = new HashMap(2);
        Map<String, Object> dimensionData = new HashMap(4);
        customParams.put("isopenbyhyperlink", Boolean.TRUE);
        dimensionData.put("org", rowData.get("org"));
        dimensionData.put("orgs", rowData.get("org"));
        dimensionData.put("asstacttype", rowData.get("asstacttype"));
        dimensionData.put("asstact", rowData.get("asstact"));
        dimensionData.put("currency", rowData.get("currency"));
        List<String> sysDimensions = new ArrayList(Arrays.asList("org", "asstacttype", "asstact", "currency"));
        String showKeyCols = (String)this.getModel().getValue("showkeycols");
        List<String> showKeyColList = (List)Stream.of(showKeyCols.split(",")).filter(EmptyUtils::isNotEmpty).collect(Collectors.toList());
        Iterator keyColIterator = showKeyColList.iterator();

        while(keyColIterator.hasNext()) {
            String keyCol = (String)keyColIterator.next();
            if (!sysDimensions.contains(keyCol)) {
                Object value = rowData.get(keyCol);
                if (value instanceof DynamicObject) {
                    keyCol = keyCol + ".number";
                    value = ((DynamicObject)value).getString("number");
                }

                dimensionData.put(keyCol, value);
            }
        }

        customParams.put("rowData", dimensionData);
        return customParams;
    }

    /**
     * Prefills the filter and searches only when the form was opened with isopenbyhyperlink set to
     * true. A missing show parameter or missing custom params leave the form as it is.
     */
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

        Boolean isOpenByHyperlink = (Boolean)customParams.get("isopenbyhyperlink");
        if (isOpenByHyperlink != null && isOpenByHyperlink) {
            this.setQueryConditionDeassign(customParams);
        }

    }

    /**
     * Fills each filter control of the drilled-down report. The value comes from the clicked row
     * if present, and otherwise from the same field in the parent report. "q_" keys are matched to
     * the row without their prefix, and the three contact pickers match "asstact". Extra
     * dimensions become simple rows in the common filter grid. After that, the form switches to
     * per-bill display, hides the group-setting button and runs the search, which happens last so
     * that it sees every value set here.
     */
    private void setQueryConditionDeassign(Map<String, Object> customParams) {
        IDataModel parentModel = this.getView().getParentView().getModel();
        List<String> filterFieldKeys = this.getFilterFieldKeys();
        IDataModel m = this.getModel();
        DataEntityPropertyCollection properties = m.getDataEntityType().getProperties();
        Map<String, Object> rowData = (Map)customParams.get("rowData");
        Iterator fieldKeyIterator = filterFieldKeys.iterator();

        while(fieldKeyIterator.hasNext()) {
            String originalFieldKey = (String)fieldKeyIterator.next();
            Object value = null;
            String propKey = originalFieldKey;
            if (originalFieldKey.startsWith("q_")) {
                propKey = originalFieldKey.substring(2);
            } else if ("bd_customer".equals(originalFieldKey) || "bd_supplier".equals(originalFieldKey) || "bos_user".equals(originalFieldKey)) {
                propKey = "asstact";
            }

            if (rowData.get(propKey) != null) {
                value = rowData.get(propKey);
            }

            // An empty row value falls back to the parent report, so filters the user had set
            // there carry over.
            if (ObjectUtils.isEmpty(value)) {
                value = parentModel.getValue(originalFieldKey);
            }

            IDataEntityProperty prop = properties.get(originalFieldKey);
            // Multi-basedata fields need an array of primary keys. An item-class value that
            // arrives as a map is reduced to its id.
            if (prop instanceof MulBasedataProp) {
                value = this.getMutlBasedataPks(value);
            } else if (prop instanceof ItemClassProp && value instanceof Map) {
                value = ((Map)value).get("id");
            }

            m.setValue(originalFieldKey, value);
        }

        List<String> sysDimensions = new ArrayList(Arrays.asList("org", "asstacttype", "asstact", "currency"));
        List<SimpleFilterRow> rows = new LinkedList();
        String showKeyCols = (String)this.getModel().getValue("showkeycols");
        List<String> showKeyColList = (List)Stream.of(showKeyCols.split(",")).filter(EmptyUtils::isNotEmpty).collect(Collectors.toList());
        Iterator keyColIterator = showKeyColList.iterator();

        while(keyColIterator.hasNext()) {
            String keyCol = (String)keyColIterator.next();
            if (!sysDimensions.contains(keyCol)) {
                List<FilterValue> filterValues = new LinkedList();
                FilterValue filterValue = new FilterValue();
                String key = keyCol;
                Object value = rowData.get(keyCol);
                // Plain values are stored under the column key. Basedata values were stored by
                // getCustomParams under "<key>.number", so that key is tried next.
                if (value == null) {
                    key = keyCol + ".number";
                    value = rowData.get(key);
                }

                if (value != null) {
                    filterValue.setValue(value);
                    filterValues.add(filterValue);
                    SimpleFilterRow row = new SimpleFilterRow("", "17", key, "", "0", filterValues);
                    row.setValue(filterValues);
                    rows.add(row);
                }
            }
        }

        if (!ObjectUtils.isEmpty(rows)) {
            FilterCondition filterCondition = new FilterCondition();
            filterCondition.setFilterRow(rows);
            FilterGrid filterGrid = (FilterGrid)this.getView().getControl("commonfs");
            filterGrid.SetValue(filterCondition);
        }

        m.setValue("showbybill", true);
        this.getView().setVisible(Boolean.FALSE, new String[] {"groupset_btn"});
        ReportFilter control = this.getControl("reportfilterap");
        control.search();
    }

    /**
     * Turns a value into an array of primary keys. A collection of multi-basedata rows gives each
     * row's fbasedataid key, and a single object gives a one-element array. A map gives its "id"
     * parsed as a Long: for example, {id: 123} gives [123L]. Any other value, null included, is
     * returned unchanged.
     */
    private Object getMutlBasedataPks(Object value) {
        List pks;
        Iterator valueIterator;
        DynamicObject eachValue;
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection temCollectionValue = (DynamicObjectCollection)value;
            pks = new ArrayList(((DynamicObjectCollection)value).size());
            valueIterator = temCollectionValue.iterator();

            while(valueIterator.hasNext()) {
                eachValue = (DynamicObject)valueIterator.next();
                pks.add(eachValue.getDynamicObject("fbasedataid").getPkValue());
            }

            value = pks.toArray(new Object[0]);
        } else if (value instanceof DynamicObject) {
            value = new Object[] {((DynamicObject)value).getPkValue()};
        } else if (value instanceof Map) {
            Object id = ((Map)value).get("id");
            value = new Object[] {Long.valueOf(id.toString())};
        }

        return value;
    }

    /**
     * Collects the keys of the controls in the fixed, common, display and more-filter containers,
     * in that order.
     */
    private List<String> getFilterFieldKeys() {
        Container fixFilterContainer = (Container)this.getView().getControl("fsap");
        Container commFilterContainer = (Container)this.getView().getControl("commonfs");
        Container showFilterContainer = (Container)this.getView().getControl("flexpanelap1");
        Container moreFilterContainer = (Container)this.getView().getControl("reportmorefilterpanelap");
        List<Control> filterItems = new ArrayList(8);
        filterItems.addAll(fixFilterContainer.getItems());
        filterItems.addAll(commFilterContainer.getItems());
        filterItems.addAll(showFilterContainer.getItems());
        filterItems.addAll(moreFilterContainer.getItems());
        return (List)filterItems.stream().map(Control::getKey).collect(Collectors.toList());
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // The group-setting operation uses the same org consistency check as getDefaultAgingGroup,
        // but without the isdefault condition. Its picker therefore offers every enabled aging
        // group shared by all chosen orgs. The chosen group comes back through closedCallBack
        // under the action id "aginggroup".
        if ("groupset".equals(key)) {
            ListShowParameter lsp = ShowFormHelper.createShowListForm(this.isAr() ? "ar_accrualaging" : "ap_accrualaging", false, 2);
            ListFilterParameter lfp = new ListFilterParameter();
            DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("orgs");
            List<Long> ids = new ArrayList(8);
            List<Long> groupIds = new ArrayList(8);
            Iterator orgIterator = orgs.iterator();

            while(orgIterator.hasNext()) {
                DynamicObject org = (DynamicObject)orgIterator.next();
                long orgId = ((DynamicObject)org.get("fbasedataid")).getLong("id");
                ids.add(orgId);
            }

            if (ids.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("结算组织为空，请先选择结算组织。", "AcctageForm_19", "fi-arapcommon", new Object[0]));
                return;
            }

            String entityName = this.isAr() ? "ar_accrualaging" : "ap_accrualaging";
            QFilter filter = new QFilter("enable", "=", true);
            if (this.isAr()) {
                filter.and(new QFilter("grouptype", "ftlike", "1"));
            }

            DynamicObjectCollection standardGroups = BaseDataServiceHelper.queryBaseData(entityName, ids.get(0), filter, "id");
            Iterator standardGroupIterator = standardGroups.iterator();

            while(standardGroupIterator.hasNext()) {
                DynamicObject standardGroup = (DynamicObject)standardGroupIterator.next();
                groupIds.add(standardGroup.getLong("id"));
            }

            DynamicObjectCollection groups;
            Iterator groupIterator;
            DynamicObject group;
            // Each further org must return the same number of ids, all of them found in the first
            // org's list; otherwise the picker is not opened.
            if (ids.size() > 1) {
                for(int i = 1; i < ids.size(); ++i) {
                    groups = BaseDataServiceHelper.queryBaseData(entityName, ids.get(i), filter, "id");
                    if (groups.size() != groupIds.size()) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选组织的账龄分组不一致，请重新选择。", "AcctageForm_17", "fi-arapcommon", new Object[0]));
                        return;
                    }

                    groupIterator = groups.iterator();

                    while(groupIterator.hasNext()) {
                        group = (DynamicObject)groupIterator.next();
                        if (!groupIds.contains(group.getLong("id"))) {
                            this.getView().showTipNotification(ResManager.loadKDString("所选组织的账龄分组不一致，请重新选择。", "AcctageForm_17", "fi-arapcommon", new Object[0]));
                            return;
                        }
                    }
                }
            }

            if (groupIds.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("组织无可用账龄分组，请先维护账龄分组。", "AcctageForm_16", "fi-arapcommon", new Object[0]));
                return;
            }

            QFilter groupFilter = new QFilter("id", "in", groupIds);
            lfp.setFilter(groupFilter);
            lsp.setListFilterParameter(lfp);
            CloseCallBack closeCallBack = new CloseCallBack(this.getPluginName(), "aginggroup");
            lsp.setCloseCallBack(closeCallBack);
            this.getView().showForm(lsp);
        }

    }

    /**
     * Only the first selected group is used. Its entries become labelled buckets, using the same
     * rules as getDefaultAgingGroup. If at least one bucket results, the buckets are saved as the
     * setting and cached as JSON under "groups", which getGroups and getGroupsValidator read
     * before the stored setting. The report is then refreshed with them. A group without entries
     * changes nothing.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("aginggroup".equals(actionId)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            boolean isAr = this.isAr();
            if (rows != null && rows.size() > 0) {
                Long groupId = (Long)rows.get(0).getPrimaryKeyValue();
                DynamicObject agingGroup = BusinessDataServiceHelper.loadSingle(groupId, isAr ? "ar_accrualaging" : "ap_accrualaging");
                String groupbasis = agingGroup.getString("groupbasis");
                List<AcctageGroup> groups = new ArrayList(64);
                DynamicObjectCollection entries = agingGroup.getDynamicObjectCollection("entry");
                Iterator entryIterator = entries.iterator();

                while(entryIterator.hasNext()) {
                    DynamicObject entry = (DynamicObject)entryIterator.next();
                    String section = entry.getString("e_section");
                    int index = this.findLastDigitIndex(section);
                    boolean isDayMore = entry.getBoolean("e_isdaymore");
                    String resSection;
                    if (isDayMore) {
                        if ("0".equals(groupbasis)) {
                            resSection = ResManager.loadKDString("%s天以上", "AcctageForm_24", "fi-arapcommon", new Object[] {section.substring(0, index + 1)});
                        } else {
                            resSection = ResManager.loadKDString("%s年以上", "AcctageForm_25", "fi-arapcommon", new Object[] {section.substring(0, index + 1)});
                        }
                    } else if ("0".equals(groupbasis)) {
                        resSection = ResManager.loadKDString("%s天", "AcctageForm_22", "fi-arapcommon", new Object[] {section.substring(0, index + 1)});
                    } else {
                        resSection = ResManager.loadKDString("%s年", "AcctageForm_23", "fi-arapcommon", new Object[] {section.substring(0, index + 1)});
                    }

                    AcctageGroup g = new AcctageGroup(resSection, entry.getInt("e_startday"), isDayMore ? null : entry.getInt("e_endday"));
                    groups.add(g);
                }

                if (groups.size() > 0) {
                    AcctageHelper.saveGroupSetting(groups, isAr, isAr ? "ar_acctagesetting" : "ap_acctagesetting");
                    this.getPageCache().put("groups", SerializationUtils.toJsonString(groups));
                    this.getView().invokeOperation("refresh");
                }
            }
        }

    }
}
