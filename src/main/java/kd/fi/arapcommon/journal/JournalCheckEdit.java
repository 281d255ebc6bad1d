/*
 * Finds inconsistent AR or AP journal records for the chosen settlement organizations and date
 * range, lists them in the "entry" grid, and repairs them on request. Clicking "btnok" asks a
 * select service per bill type (from BillNoJournalFactory) for errors found from the bill side and
 * from the journal side. The toolbar repair items then delete flagged journals and rebuild
 * journals for flagged bills, each chunk in a new transaction. The static isAr flag, set from the
 * "app" field, decides which BillCheckEnum values apply. Any property change clears the grid, so
 * repairs act only on results produced under the current conditions.
 */
package kd.fi.arapcommon.journal;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.journal.convert.JournalConverter;
import kd.fi.arapcommon.journal.enums.BillCheckEnum;
import kd.fi.arapcommon.journal.service.BillNoJournalFactory;
import kd.fi.arapcommon.journal.service.CommonjournalSelectService;
import kd.fi.arapcommon.model.ErrCheckModel;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.ErrCheckVo;

/**
 * @Description 流水检测表单插件
 */
public class JournalCheckEdit extends AbstractFormPlugin {
    /**
     * Static, so one value is shared by every instance of this plugin in the JVM; selAndDoJournals
     * and setSourceBill reassign it from the "app" field before they read it.
     */
    private static boolean isAr = false;

    @Override
    public void registerListener(EventObject e) {
        // "btnok" runs the check through click; toolbar items on "advcontoolbarap" reach itemClick
        // and trigger repairs.
        this.addClickListeners("btnok");
        this.addItemClickListeners("advcontoolbarap");
        //过滤组织
        this.filterOrgSelect();
    }

    /**
     * @Description 过滤当前期间及之前期间还未初始化的组织
     */
    private void filterOrgSelect() {
        BasedataEdit orgF7 = (BasedataEdit) this.getControl("org");
        // Before the org picker opens, it offers only organizations whose init record has a start
        // period ending on or before the current period's end date and has the same period type.
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject entity = this.getModel().getDataEntity();
            String app = entity.getString("app"); //查询条件的应用字段
            Long perId = entity.getLong("curperiod.periodtype.id");
            Date endDate = entity.getDate("curperiod.enddate");
            // Without a current period end date, no filter is set and the picker shows its default
            // list.
            if (!ObjectUtils.isEmpty(endDate)){
                //查询当前期间及之前期间的初始化单据
                DynamicObjectCollection inits = QueryServiceHelper.query(app+"_init", "org", new QFilter[]{new QFilter("startperiod.enddate", "<=", endDate).and("periodtype.id", "=", perId)});
                Set<Long> curPerOrgIds = (Set) inits.stream().map((t) -> {
                    return t.getLong("org");
                }).collect(Collectors.toSet());

                // If no init record matches, the id set is empty and the picker offers no
                // organizations.
                QFilter filter = new QFilter("id", "in", curPerOrgIds);
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.setFilter(filter);
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) { //收集错误单据
            this.selAndDoJournals();
        }
    }

    private void selAndDoJournals() {
        IDataModel m = this.getModel();
        DynamicObject checkBill = m.getDataEntity();
        String app = checkBill.getString("app");
        isAr = "ar".equals(app);
        // Old results are cleared first, so the grid only ever holds rows from this run.
        m.deleteEntryData("entry");
        DynamicObjectCollection orgs = checkBill.getDynamicObjectCollection("org");
        Date startDate = checkBill.getDate("startdate");
        Date stopDate = checkBill.getDate("stopdate");
        String formBill = checkBill.getString("formbill");
        // All of org, start date, stop date and source bill are required; otherwise only an error
        // notice is shown.
        if (orgs == null || orgs.size() <= 0 || startDate == null || stopDate == null || !StringUtils.isNotEmpty(formBill)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请检查必录字段", "JournalCheckEdit_2", "fi-arapcommon", new Object[0]));
            return;
        }
        Set<Long> orgIds =  new HashSet<>(8);
        for (DynamicObject org : orgs) {
            // Each row of the multi-select org field holds the referenced organization under
            // "fbasedataid".
            DynamicObject orgBill = org.getDynamicObject("fbasedataid");
            Long orgId = orgBill.getLong("id");
            orgIds.add(orgId);
        }
        // Both bounds go through DateUtils.getDataFormat, with flag true for the start and false
        // for the stop date, before any query uses them.
        startDate = DateUtils.getDataFormat(startDate, true);
        stopDate = DateUtils.getDataFormat(stopDate, false);
        try {
            // "all" is the extra combo item added by setSourceBill; it runs every BillCheckEnum
            // entry on the same AR/AP side as the app, while any other value runs just that bill
            // type.
            if ("all".equals(formBill)) {
                for (BillCheckEnum checkEnum : BillCheckEnum.values()) {
                    //AR
                    if (isAr) {
                        if (checkEnum.isAr()) {
                            this.setErrJournals(checkEnum.getValue(), startDate, stopDate, orgIds);
                        }
                        //AP
                    } else {
                        if (!checkEnum.isAr()) {
                            this.setErrJournals(checkEnum.getValue(), startDate, stopDate, orgIds);
                        }
                    }
                }
            } else {
                this.setErrJournals(formBill, startDate, stopDate, orgIds);
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("未知异常发生，请联系相关人员排查。", "JournalCheckEdit_0", "fi-arapcommon", new Object[0]));
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("执行完成", "JournalCheckEdit_1", "fi-arapcommon", new Object[0]));
    }

    private void setErrJournals(String key, Date startDate, Date stopDate, Set<Long> orgIds) {
        // The factory picks the select service for the bill type key; the same key is passed on to
        // both queries.
        CommonjournalSelectService SelectService = (new BillNoJournalFactory()).getJournalByBill(key);
        QFilter filter = SelectService.getFilter(orgIds, startDate, stopDate);
        // Errors found by querying bills and by querying journals are merged into one Set, so
        // entries equal under ErrCheckVo's equality are listed once.
        Set<ErrCheckVo> errorEntry = SelectService.BatchSelectBills(filter, key);
        errorEntry.addAll(SelectService.BatchSelectJournals(orgIds, startDate, stopDate, key));
        if (errorEntry.size() > 0) {
            this.batchCreateEntry(errorEntry);
        }
    }

    /**
     * @Description 批量填充分录数据
     * @param errorSet
     */
    private void batchCreateEntry(Set<ErrCheckVo> errorSet) {
        // Five columns are declared in a fixed order, and each row below must add its values in
        // that same order.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField(ErrCheckModel.ENTRY_BILLNO, new Object[0]);
        vs.addField(ErrCheckModel.ENTRY_BILLID, new Object[0]);
        vs.addField(ErrCheckModel.ENTRY_JOURNALID, new Object[0]);
        vs.addField(ErrCheckModel.ENTRY_SOURCEBILL, new Object[0]);
        vs.addField(ErrCheckModel.ENTRY_CHECKITEM, new Object[0]);
        int fieldsSize = ((List) vs.getFields()).size();
        for (ErrCheckVo erorVo : errorSet) {
            List<Object> rowObj = new ArrayList<>(fieldsSize);
            rowObj.add(erorVo.getBillno());
            rowObj.add(Long.valueOf(erorVo.getBillid()));
            rowObj.add(Long.valueOf(erorVo.getJournalid()));
            rowObj.add(erorVo.getSourcebill());
            rowObj.add(erorVo.getCheckitem());
            vs.addRow(rowObj.toArray());
        }
        AbstractFormDataModel formDataModel = (AbstractFormDataModel) this.getModel();
        // All error rows are appended to the grid in one batch call, after any rows added by
        // earlier bill types in the same run.
        formDataModel.batchCreateNewEntryRow("entry", vs);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        IDataModel m = this.getModel();
        // Any app other than "ar" repairs against ap_journal.
        String journalEntity = "ar".equals(m.getValue("app").toString()) ? "ar_journal" : "ap_journal";
        DynamicObjectCollection entryColls = m.getEntryEntity("entry");
        EntryGrid entryGrid = (EntryGrid) this.getControl("entry");
        // Repair is allowed only when no selected organization's current period is later than the
        // form's period; see checkCurperiod.
        boolean isRepair = this.checkCurperiod();
        //判断可否修复
        if (entryColls == null || entryColls.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("暂无修复数据。", "JournalCheckEdit_3", "fi-arapcommon", new Object[0]));
            return;
        }
        if (!isRepair) {
            this.getView().showErrorNotification(ResManager.loadKDString("仅修复结算组织当前期间及之后的数据，请修改条件选择中的结算组织。", "JournalCheckEdit_4", "fi-arapcommon", new Object[0]));
        } else{
            switch (key) {
                // Repairs every grid row: flagged journals are deleted first, then bills are
                // rebuilt, and finally the whole grid is cleared.
                case "repairjournal": {
                    if (entryColls != null && entryColls.size() > 0) {
                        Set<Long> deleJornalSet = new HashSet<>(16);
                        Map<String, List<Long>> rebuildJournalMap =  new HashMap<>(8);
                        //筛选流水并收集
                        for (DynamicObject entry : entryColls) {
                            this.doJournalByItem(deleJornalSet, rebuildJournalMap, entry);
                        }
                        //删除错误流水
                        if (deleJornalSet.size() > 0) {
                            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(journalEntity), deleJornalSet.toArray());
                        }
                        //重构流水
                        this.addJournalByBill(rebuildJournalMap);
                        m.deleteEntryData("entry");
                    }
                    return;
                }
                // Repairs only the selected rows and then removes just those rows, leaving the
                // others for a later repair.
                case "repjournalchose": {//选择修复
                    int[] selectRows = entryGrid.getSelectRows();
                    if (selectRows == null || selectRows.length <= 0) {
                        return;
                    }
                    Set<Long> deleJornalSet = new HashSet<>(16);
                    Map<String, List<Long>> rebuildJournalMap =  new HashMap<>(8);
                    //筛选流水并收集
                    for (int currtRow : selectRows) {
                        // The selected row indexes address entryColls directly, so they must match
                        // the grid order at the time of the click.
                        DynamicObject entry = entryColls.get(currtRow);
                        this.doJournalByItem(deleJornalSet, rebuildJournalMap, entry);
                    }
                    //删除错误流水
                    if (deleJornalSet.size() > 0) {
                        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(journalEntity), deleJornalSet.toArray());
                    }
                    //重构流水
                    this.addJournalByBill(rebuildJournalMap);
                    m.deleteEntryRows("entry", selectRows);
                    break;
                }
            }
        }

    }

    /**
     * 校验结算组织当前期间修复权限
     *
     * @return boolean
     */
    private boolean checkCurperiod() {
        // Starts true, so an empty org list or no finished init records permits repair.
        boolean isReapir = true;
        DynamicObject checkBill = getModel().getDataEntity();

        DynamicObjectCollection orgs = checkBill.getDynamicObjectCollection("org");
        Date checkCurDate = checkBill.getDate("curperiod.enddate");
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject org : orgs) {
            DynamicObject orgBill = org.getDynamicObject("fbasedataid");
            Long orgId = orgBill.getLong("id");
            orgIds.add(orgId);
        }
        // Only organizations that have finished initialization are compared.
        DynamicObject[] inits = BusinessDataServiceHelper.load(checkBill.getString("app") + "_init", "org,curperiod", new QFilter[]{new QFilter("org.id", "in", orgIds).and("isfinishinit", "=", Boolean.TRUE)});
        for (DynamicObject init : inits) {
            Date curDate = init.getDate("curperiod.enddate");
            // If any organization's current period ends after the form's current period, repair is
            // refused; for example, an org already one period ahead blocks the repair.
            if (curDate.compareTo(checkCurDate) > 0) {
                isReapir = false;
                break;
            }
        }
        return isReapir;
    }

    /**
     * 拆分单据并进行修复
     *rebuildJournalMap
     */
    private void addJournalByBill(Map<String, List<Long>> rebuildJournalMap) {
        //单据修复
        for (Map.Entry<String, List<Long>> billGroup : rebuildJournalMap.entrySet()) {
            String sourceEntityKey = billGroup.getKey();
            List<Long> sourcebillIds = billGroup.getValue();
            // Bill ids are rebuilt in chunks of at most 3000; for example, 7000 ids of one source
            // entity run as three transactions of 3000, 3000 and 1000.
            List<List<Long>> splitList = this.split(sourcebillIds, 3000);
            for (int i = 0; i < splitList.size(); i++) {
                this.doJournals( splitList.get(i), sourceEntityKey);
            }
        }
    }


    /**
     * @param sourcebillIds   单据id
     * @param sourceEntityKey 源单实体
     */

    private void doJournals(List<Long> sourcebillIds, String sourceEntityKey) {
        JournalService journalService = new JournalService();
        JournalConverter journalConverter = journalService.getConverter(sourceEntityKey);
        // Bills are loaded before the new transaction opens; conversion, deletion and saving run
        // inside it.
        DynamicObject[] bills = BusinessDataServiceHelper.load(sourcebillIds.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType(sourceEntityKey));
        TXHandle tx = TX.requiresNew();
        Throwable primaryError = null;
        try {
            try {
                // New journals are built before the existing ones for the same bills are deleted,
                // and both steps share one transaction.
                List<DynamicObject> journals = journalConverter.convert(bills);
                journalService.deleteJournals(sourceEntityKey, sourcebillIds.toArray(new Long[0]));
                // Journals are grouped by entity type name and each group is saved with its own
                // call.
                Map<String, List<DynamicObject>> groupByJournals = (Map) journals.stream().collect(Collectors.groupingBy((journal) -> {
                    return journal.getDataEntityType().getName();
                }));

                for (List<DynamicObject> eachTypeJournals : groupByJournals.values()) {
                    SaveServiceHelper.save(eachTypeJournals.toArray(new DynamicObject[0]));
                }
            } catch (Exception convertError) {
                // Any failure rolls the whole chunk back and is rethrown as a generic business
                // exception, which stops the remaining chunks.
                tx.markRollback();
                throw new KDBizException(ResManager.loadKDString("未知异常，联系相关人员排查。", "JournalCheckEdit_5", "fi-arapcommon", new Object[0]));
            }
        } catch (Throwable thrown) {
            // Keeps the first error so that a failure while closing the transaction is attached to
            // it as suppressed instead of replacing it.
            primaryError = thrown;
            throw thrown;
        } finally {
            if (tx != null) {
                if (primaryError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }
        }
    }

    /**
     * 拆分方法
     *
     * @param resList
     * @param count
     * @return
     */
    public <T> List<List<T>> split(List<T> resList, int count) {
        // Returns null for a null list or a count below 1; a caller that iterates the result must
        // have neither.
        if (resList == null || count < 1)
            return null;
        List<List<T>> ret = new ArrayList<List<T>>();
        int size = resList.size();
        // A list no longer than count is returned itself as the only chunk, not copied; an empty
        // list gives one empty chunk.
        if (size <= count) {
            ret.add(resList);
        } else {
            // For example, 7 items with count 3 give pre = 2 and last = 1, so the chunks are items
            // 0–2, 3–5 and 6.
            int pre = size / count;
            int last = size % count;
            for (int i = 0; i < pre; i++) {
                List<T> itemList = new ArrayList<>(10);
                for (int j = 0; j < count; j++) {
                    itemList.add(resList.get(i * count + j));
                }
                ret.add(itemList);
            }
            if (last > 0) {
                List<T> itemList = new ArrayList<>(10);
                for (int i = 0; i < last; i++) {
                    itemList.add(resList.get(pre * count + i));
                }
                ret.add(itemList);
            }
        }
        return ret;
    }

    /**
     * @param deleJornalSet    删除流水
     * @param rebuildJournalMap 需要重构的单据
     * @param entry
     */
    private void doJournalByItem(Set<Long> deleJornalSet, Map<String, List<Long>> rebuildJournalMap, DynamicObject entry) {
        String checkItem = entry.getString("checkitem");
        // Duplicate journals and journals without a bill are only deleted; their ids go into a
        // Set, so the same journal is deleted once.
        if ("doublejournal".equals(checkItem) || "notbilljournal".equals(checkItem)) {
            deleJornalSet.add(entry.getLong("journalid"));
        }

        // A bill whose journals are wrong is queued for rebuilding under its source entity key;
        // other check items are ignored.
        if ("journalbill".equals(checkItem)) {
            String sourceBillKey = entry.getString("sourcebill");
            Long billId = entry.getLong("billid");
            // The list is not deduplicated, so a bill flagged in several rows is listed, and
            // rebuilt, more than once within a chunk.
            List<Long> billSet = rebuildJournalMap.get(sourceBillKey);
            if (billSet == null) {
                billSet = new ArrayList<>(16);
                billSet.add(billId);
                rebuildJournalMap.put(sourceBillKey, billSet);
            } else {
                billSet.add(billId);
                rebuildJournalMap.put(sourceBillKey, billSet);
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the source-bill combo from the initial app value before any custom parameters are
        // applied.
        this.setSourceBill();
        //重要参数的数据填充
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // An "org" id list passed by the calling form presets the organization, the current period
        // and the app.
        List<Long> orgIds = (List) formShowParameter.getCustomParam("org");
        if (orgIds != null && orgIds.size() > 0) {
            IDataModel m = this.getModel();
            String appId = formShowParameter.getAppId();
            String initEntity = "ar".equals(appId) ? "ar_init" : "ap_init";
            DynamicObject[] inits = BusinessDataServiceHelper.load(initEntity, "org,curperiod", new QFilter[]{new QFilter("org.id", "in", orgIds).and("isfinishinit", "=", Boolean.TRUE)});
            Set<Long> curIds = new HashSet<>(8);
            List<DynamicObject> orgs = new ArrayList(8);
            for (DynamicObject init : inits) {
                curIds.add(init.getLong("curperiod.id"));
                orgs.add(init.getDynamicObject("org"));
            }

            // Presetting needs every organization to share one current period; when they differ,
            // or none has finished initialization, only a tip is shown.
            if (!EmptyUtils.isEmpty(curIds) && curIds.size() <= 1) {
                // The org collection takes its type from the first loaded organization.
                DynamicObjectCollection orgColls = new DynamicObjectCollection(orgs.get(0).getDynamicObjectType(), null, orgs);
                m.setValue("curperiod", curIds.toArray()[0]);
                m.setValue("org", orgColls);
                if (StringUtils.isNotEmpty(appId)) {
                    m.setValue("app", appId);
                    // The combo is filled again because the app was just changed to the caller's
                    // value.
                    this.setSourceBill();
                }
                //填充取值范围
                this.dateArround();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("所选组织需在同一期间。", "JournalCheckEdit_6", "fi-arapcommon", new Object[0]));
            }


        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        IDataModel m = this.getModel();
        // Every property change clears the grid, so stale results cannot be repaired under new
        // conditions.
        m.deleteEntryData("entry");
        switch (key) {
            case "app": {
                // A new app clears the chosen source bill, because combo items differ between AR
                // and AP.
                m.setValue("formbill", null);
                this.setSourceBill();
                break;
            }
            case "curperiod": {
                // A new period clears the organizations and dates, which belong to the old period,
                // and then re-bounds the date pickers.
                m.setValue("org", null);
                m.setValue("startdate", null);
                m.setValue("stopdate", null);
                this.dateArround();
                break;
            }
        }
    }

    /**
     * 动态周围日期
     */
    private void dateArround() {
        DynamicObject entity = this.getModel().getDataEntity();
        Date beginDate = entity.getDate("curperiod.begindate");
        Date endDate = entity.getDate("curperiod.enddate");
        DateEdit startEdit = (DateEdit) this.getControl("startdate");
        // Both pickers are limited to the current period's begin and end dates.
        startEdit.setMinDate(beginDate);
        startEdit.setMaxDate(endDate);
        DateEdit stopEdit = (DateEdit) this.getControl("stopdate");
        stopEdit.setMinDate(beginDate);
        stopEdit.setMaxDate(endDate);
    }

    private void setSourceBill() {
        IDataModel m = this.getModel();
        String app = (String) m.getValue("app");
        isAr = "ar".equals(app);
        ComboEdit item = (ComboEdit) this.getControl("formbill");
        List<ComboItem> items = new ArrayList();
        BillCheckEnum[] BillCheckEnumArry = BillCheckEnum.values();

        for (BillCheckEnum billCheckEnum : BillCheckEnumArry) {
            // Only enum entries on the same AR/AP side as the app are offered.
            if (billCheckEnum.isAr() == isAr) {
                items.add(new ComboItem(new LocaleString(billCheckEnum.getName()), billCheckEnum.getValue()));
            }
        }

        // "all" is always appended last; selAndDoJournals expands it to every matching bill type.
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有", "JournalCheckEdit_7", "fi-arapcommon", new Object[0])), "all"));
        item.setComboItems(items);
    }
}
