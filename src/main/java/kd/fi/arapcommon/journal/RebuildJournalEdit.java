/*
 * Drives the rebuilding of AP or AR journal records for the chosen organizations, date range and
 * source bill type. Changing "app" reseeds the entry grid with that app's four default source
 * bills and refills the "formbill" combo from BillCheckEnum. Changing "curperiod" clears the org
 * and both dates, then limits the date pickers to the period. The org picker lists only orgs that
 * finished initialization for the current period. The "rebuild" and "refreshresult" buttons need
 * orgs, both dates and a form bill, and each one refills "failureentry" from ap_settingmapper
 * records of type JournalRebuild.pk.
 */
package kd.fi.arapcommon.journal;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.arapcommon.journal.enums.BillCheckEnum;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 流水重建表单插件
 */

/**
 *
 * @Description 流水重建表单控件操作
 *
 */
public class RebuildJournalEdit extends AbstractFormPlugin {

    /**
     * Only "app" and "curperiod" are handled here; every other field falls through to the default
     * branch.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        DynamicObject entity = model.getDataEntity();
        switch (key) {
            case "app":
                String app =(String) getModel().getValue("app");
                // For an app value other than "ap" or "ar", the grid keeps its rows, but formbill
                // is still cleared and the combo rebuilt.
                if("ap".equals(app)){
                    // The old rows are deleted first, because setApBillsDefaultValue appends rows
                    // and would otherwise add four more to the existing ones.
                    clearEntryValue("entryentity");
                    setApBillsDefaultValue();
                }
                if("ar".equals(app)){
                    clearEntryValue("entryentity");
                    setArBillsDefaultValue();
                }
                // The previous choice came from the other app's combo items, so it is cleared
                // before the combo is rebuilt.
                model.setValue("formbill",null);
                setSourceBill();
                break;
            case "curperiod":
                // Org and dates are cleared because the org picker filters by period, and the old
                // dates may lie outside the new period.
                model.setValue("org",null);
                model.setValue("startdate",null);
                model.setValue("stopdate",null);
                Date begindate = entity.getDate("curperiod.begindate");
                Date enddate = entity.getDate("curperiod.enddate");
                DateEdit startdate = this.getControl("startdate");
                // Both pickers get the same bounds, so for a period from the 1st to the 30th,
                // neither the start date nor the stop date can be set outside those days.
                startdate.setMinDate(begindate);
                startdate.setMaxDate(enddate);
                DateEdit stopdate = this.getControl("stopdate");
                stopdate.setMinDate(begindate);
                stopdate.setMaxDate(enddate);
                break;
            default:
                break;
        }
    }

    /**
     * 业务数据过滤
     */
    private void filterOrgSelect() {
        // The listener is attached once from registerListener, and it reads app and period each
        // time the picker opens, so later changes to either field take effect.
        BasedataEdit orgF7 = (BasedataEdit) getControl("org");
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject entity = getModel().getDataEntity();
            String app = entity.getString("app");
            Long curperId = entity.getLong("curperiod.id");
            //当前期间
            if (!ObjectUtils.isEmpty(curperId)) {
                // The table name is built from app, so "ap" queries "ap_init", keeping only orgs
                // whose initialization for this period is finished. With no period chosen, no
                // filter is set.
                DynamicObjectCollection inits = QueryServiceHelper.query(app + "_init", "org", new QFilter[]{new QFilter("curperiod.id", "=", curperId).and("isfinishinit", "=", Boolean.TRUE)});
                // Collecting into a set drops orgs that appear in more than one init record.
                Set<Long> curPerOrgIds = inits.stream().map(t -> t.getLong("org")).collect(Collectors.toSet());
                QFilter filter = new QFilter("id", "in", curPerOrgIds);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
            }
        });
    }

    /**
     * A new form always seeds the AP source bill rows, while the combo items follow whatever app
     * value setSourceBill reads.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setApBillsDefaultValue();
        setSourceBill();
    }

    /**
     * Appends four rows to entryentity, each holding one AP source bill key in a fixed order.
     * Callers that switch app clear the entry first.
     */
    private void setApBillsDefaultValue() {
        int row0 = getModel().createNewEntryRow("entryentity");
        getModel().setValue("sourcebill", "ap_finapbill", row0);
        int row1 = getModel().createNewEntryRow("entryentity");
        getModel().setValue("sourcebill", "ap_busbill", row1);
        int row2 = getModel().createNewEntryRow("entryentity");
        getModel().setValue("sourcebill", "ap_paidbill", row2);
        int row3 = getModel().createNewEntryRow("entryentity");
        getModel().setValue("sourcebill", "ap_settlerecord", row3);
    }

    /**
     * The AR counterpart of setApBillsDefaultValue, with the same four-row layout and the same
     * append behavior.
     */
    private void setArBillsDefaultValue() {
        int row0 = getModel().createNewEntryRow("entryentity");
        getModel().setValue("sourcebill", "ar_finarbill", row0);
        int row1 = getModel().createNewEntryRow("entryentity");
        getModel().setValue("sourcebill", "ar_busbill", row1);
        int row2 = getModel().createNewEntryRow("entryentity");
        getModel().setValue("sourcebill", "ar_receivedbill", row2);
        int row3 = getModel().createNewEntryRow("entryentity");
        getModel().setValue("sourcebill", "ar_settlerecord", row3);

    }

    /**
     * Keeps the BillCheckEnum entries whose isAr flag matches the app. Any value other than "ar",
     * including null, gives isAr false and therefore the AP entries.
     */
    private void setSourceBill() {
        IDataModel model = getModel();
        String app = (String) model.getValue("app");
        boolean isAr = "ar".equals(app);
        ComboEdit item = (ComboEdit) getControl("formbill");
        List<ComboItem> items = new ArrayList<>();
        BillCheckEnum[] BillCheckEnumArry = BillCheckEnum.values();
        for (BillCheckEnum billCheckEnum : BillCheckEnumArry) {
            if (billCheckEnum.isAr() == isAr) {
                items.add(new ComboItem(new LocaleString(billCheckEnum.getName()), billCheckEnum.getValue()));
            }
        }
        item.setComboItems(items);
    }

    /**
     * Removes every row of the named entry. Both default-row setters and setFailureEntry rely on
     * it to avoid duplicate rows.
     */
    private void clearEntryValue(String entryEntity) {
        getModel().deleteEntryData(entryEntity);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons go through click below; the org picker filter is hooked up in the same
        // pass.
        this.addClickListeners(new String[]{"rebuild"});
        this.addClickListeners(new String[]{"refreshresult"});
        this.filterOrgSelect();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        DynamicObject rebuildBill = getModel().getDataEntity();
        String app = rebuildBill.getString("app");
        Date startDate = rebuildBill.getDate("startdate");
        Date stopDate = rebuildBill.getDate("stopdate");
        String formBill = rebuildBill.getString("formbill");
        DynamicObjectCollection orgs = rebuildBill.getDynamicObjectCollection("org");
        List<Long> orgIds = new ArrayList<>(10);
        // All five inputs must be present. Otherwise neither button does anything except show the
        // error notification.
        if (orgs != null && orgs.size() > 0 && startDate != null && stopDate != null && StringUtils.isNotEmpty(formBill)) {
            for (DynamicObject org : orgs) {
                // Each row of the multi-select org field holds the selected org under
                // "fbasedataid".
                DynamicObject orgBill = org.getDynamicObject("fbasedataid");
                Long orgId = orgBill.getLong("id");
                orgIds.add(orgId);
            }
            switch (key){
                case "rebuild":
                    // getDataFormat gets true for the start date and false for the stop date
                    // before both are handed to the rebuild service.
                    Date standardStartDate = DateUtils.getDataFormat(startDate, true);
                    Date standardStopDate = DateUtils.getDataFormat(stopDate, false);
                    JournalRebuildService journalRebuildService = new JournalRebuildService(orgIds,standardStartDate,standardStopDate);
                    journalRebuildService.rebuild(app,rebuildBill.getString("formbill"));
                    // The failure grid is rebuilt after rebuild returns, so it shows
                    // ap_settingmapper as it stands at that point.
                    clearEntryValue("failureentry");
                    setFailureEntry(app);
                    this.getView().showSuccessNotification(ResManager.loadKDString("重建流水成功。","RebuildJournalEdit_0", "fi-arapcommon", new Object[0]));
                    break;
                case "refreshresult":
                    // queryJournal first removes mapper records whose key now has a journal, so
                    // the refilled grid lists only the keys still without one.
                    queryJournal(app);
                    clearEntryValue("failureentry");
                    setFailureEntry(app);
                    this.getView().showSuccessNotification(ResManager.loadKDString("刷新结果成功。","RebuildJournalEdit_1", "fi-arapcommon", new Object[0]));
                    break;
            }
        }else{
            this.getView().showErrorNotification( ResManager.loadKDString("存在必录字段无值，请检查。","RebuildJournalEdit_2", "fi-arapcommon", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // Reacts only to the "openjournalcheck" operation, and only after it has run.
        if("openjournalcheck".equals(key)){
            showJournalChek();
        }
    }

    /**
     * Opens ap_journal_check as a modal form with no parameters passed.
     */
    private void showJournalChek(){
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ap_journal_check");
        this.getView().showForm(parameter);
    }

    private void setFailureEntry(String app) {
        // The "like" match is on a substring, so app "ap" matches any stored value that contains
        // "ap" anywhere.
        DynamicObject[] failures = BusinessDataServiceHelper.load("ap_settingmapper", "key,value", new QFilter[]{new QFilter("type", "=", "JournalRebuild.pk"), new QFilter("value", "like", "%"+app+"%")});
        // Adds one failureentry row per matching record, copying its key and value; the caller
        // clears the entry beforehand.
        for (DynamicObject failure : failures) {
            int row = getModel().createNewEntryRow("failureentry");
            getModel().setValue("key", failure.get("key"),row);
            getModel().setValue("value", failure.get("value"),row);
        }
    }

    private void queryJournal(String app) {
        // Loads every JournalRebuild.pk key, without filtering by app.
        DynamicObject[] failures = BusinessDataServiceHelper.load("ap_settingmapper", "key", new QFilter[]{new QFilter("type", "=", "JournalRebuild.pk")});
        List<Long> keys=new ArrayList<Long>(64);
        for (DynamicObject failure : failures) {
            keys.add(failure.getLong("key"));
        }
        // The keys are matched against sourcebillid in "<app>_journal", so a key counts as
        // resolved once a journal for that source bill exists.
        DynamicObject[] journals = BusinessDataServiceHelper.load(app + "_journal", "sourcebillid", new QFilter[]{new QFilter("sourcebillid", "in", keys)});
        List<Long> ids=new ArrayList<Long>(64);
        for(DynamicObject journal:journals){
            ids.add(journal.getLong("sourcebillid"));
        }
        // The delete filters only on key, so it targets ap_settingmapper records whose key is
        // among the resolved source bill ids.
        DeleteServiceHelper.delete("ap_settingmapper",new QFilter[]{new QFilter("key","in",ids)});
    }


}
