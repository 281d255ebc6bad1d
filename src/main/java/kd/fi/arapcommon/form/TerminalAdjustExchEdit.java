/*
 * Drives a bill form where the user reviews exchange rates for an exchange adjustment over one or
 * more organizations and then starts that adjustment as a background job. On a new form,
 * afterCreateNewData fills the header from the caller's custom parameters and builds one entry row
 * per foreign currency it finds, with each rate looked up through getExchangeRateAndQuotation;
 * later changes to the mode or the date refresh those rates. Clicking adjexch checks every row,
 * copies the rows into the stored adjustment records for the chosen organizations and period,
 * saves them, and then dispatches an asynchronous task that carries an AdjExchTransferObject. When
 * the job form closes, closedCallBack reads the result for each organization and either shows the
 * errors or passes the organizations and periods that succeeded back to the parent view.
 */
package kd.fi.arapcommon.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.SettingMapperHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.adjexch.AdjExchTransferObject;

import org.apache.commons.lang.StringUtils;

/**
 * Header fields org, multyorg, period, exratetable, basecurrency, adjexchdate and adjexchmode and
 * the grid entry form the shared state that nearly every method reads or writes; the business
 * system comes from the bizSystem custom parameter.
 */
public class TerminalAdjustExchEdit extends AbstractBillPlugIn {

    /**
     * Used only in closedCallBack, to record the result of each organization whose adjustment
     * failed.
     */
    protected final static Log logger = LogFactory.getLog(TerminalAdjustExchEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // A form opened for viewing reads no custom parameters; it only mirrors the single org
        // into multyorg, so org must already hold a value here.
        if (OperationStatus.VIEW.equals(status)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            this.getModel().setValue("multyorg", new Object[]{org.getPkValue()});
        }
        else {
            List<Object> multyorg = (List<Object> )formShowParameter.getCustomParam("multyorg");
            // If the caller passed no organizations, the form keeps its defaults and gets no entry
            // rows.
            if (ObjectUtils.isEmpty(multyorg)) {
                return;
            }
            Object period = formShowParameter.getCustomParam("period");
            // Localized default label shown in listperiod when no period is passed; when a period
            // is passed, the caller's periodname replaces it.
            String periodName = ResManager.loadKDString("期初", "TerminalAdjustExchEdit_0",
                                                    "fi-arapcommon", new Object[0]);
            if (EmptyUtils.isNotEmpty(period)) {
                periodName = (String)formShowParameter.getCustomParam("periodname");
            }
            Object basecurrency = formShowParameter.getCustomParam("basecurrency");
            Object exratetable = formShowParameter.getCustomParam("exratetable");
            // Kept boxed here, but scheme two unboxes it, so the caller must pass isperiod
            // whenever that scheme runs.
            Boolean isPeriod = (Boolean) formShowParameter.getCustomParam("isperiod");
            this.getModel().setValue("multyorg", multyorg.toArray());
            this.getModel().setValue("period", period);
            this.getModel().setValue("listperiod", periodName);
            this.getModel().setValue("isperiod", isPeriod);
            this.getModel().setValue("exratetable", exratetable);
            this.getModel().setValue("basecurrency", basecurrency);
            // period must be set first, because getPeriodEndDate reads it back from the model; the
            // date is then re-read so that every row and every rate lookup uses the same model
            // value.
            this.getModel().setValue("adjexchdate", getPeriodEndDate());
            Date exchRateDate = (Date)this.getModel().getValue("adjexchdate");
            Set<Object> currencyIdSet = new HashSet<>(16);
            // Only the setting value "1" selects scheme one; any other value, including an absent
            // one, selects scheme two.
            String Scheme = SettingMapperHelper.getValueFromCache("adjustexchange","handleCurrencyIdSetScheme");
            boolean isUseSchemeOne = "1".equals(Scheme);
            if (isUseSchemeOne) {
                this.handleCurrencyIdSetSchemeOne(currencyIdSet);
            }
            else {
                this.handleCurrencyIdSetSchemeTwo(currencyIdSet, isPeriod, exchRateDate);
            }
            // Ids are compared as text, so a Long and another numeric type with the same digits
            // still match; the base currency never gets a row of its own.
            currencyIdSet = currencyIdSet.stream().filter(currencyId ->
                    !currencyId.toString().equals(basecurrency.toString())).collect(Collectors.toSet());
            if (currencyIdSet.size() < 1) {
                return;
            }
            // The field order here must match the order of the values in each rowData array below.
            TableValueSetter tableValueSetter = new TableValueSetter(new String[0]);
            tableValueSetter.addField("e_fromcurr", new Object[0]);
            tableValueSetter.addField("e_tocurr", new Object[0]);
            tableValueSetter.addField("e_exratetable", new Object[0]);
            tableValueSetter.addField("e_exratedate", new Object[0]);
            tableValueSetter.addField("e_exrate", new Object[0]);
            tableValueSetter.addField("e_quotation", new Object[0]);

            for (Object currencyId : currencyIdSet) {
                if (currencyId.toString().equals(basecurrency.toString())) {
                    continue;
                }
                // isNotify is true only under scheme two, so scheme one skips currencies without a
                // rate and shows no message for them.
                Map<String, Object> exchangeRateMap = this.getExchangeRateAndQuotation(this.objectToLong(currencyId), exchRateDate,
                                                                                      !isUseSchemeOne);
                // Fallback row with rate 0 and quotation "0"; it is added only under scheme two,
                // when the lookup gives no usable rate.
                Object[] rowData = new Object[]{this.objectToLong(currencyId), this.objectToLong(basecurrency),
                        this.objectToLong(exratetable), exchRateDate, 0, "0"};
                boolean isNull = true;

                // A rate counts as found only when the map has both exchangeRate and quoteType; a
                // quoteType of true is stored as quotation "1", anything else as "0".
                if (exchangeRateMap != null && exchangeRateMap.get("exchangeRate") != null
                    && exchangeRateMap.get("quoteType") != null) {
                    rowData = new Object[]{this.objectToLong(currencyId), this.objectToLong(basecurrency),
                            this.objectToLong(exratetable), exchRateDate, exchangeRateMap.get("exchangeRate"),
                            (boolean)exchangeRateMap.get("quoteType") ? "1" : "0"};
                    tableValueSetter.addRow(rowData);
                    isNull = false;
                }
                // Example: currencies A, B and C besides the base, with no rate for C; scheme one
                // creates rows for A and B, while scheme two creates rows for A, B and C, with C
                // at rate 0.
                if (!isUseSchemeOne && isNull) {
                    tableValueSetter.addRow(rowData);
                }
            }

            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // Rows are created in one batch and the grid is then refreshed so that it shows them.
            model.batchCreateNewEntryRow("entry", tableValueSetter);
            this.getView().updateView("entry");
        }

    }

    /**
     * Returns the end date of the chosen period, or the current date and time when no period is
     * set.
     */
    private Date getPeriodEndDate() {
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (EmptyUtils.isNotEmpty(period)) {
            return period.getDate("enddate");
        } else {
            return new Date();
        }
    }

    /**
     * Parses through the value's text, so Long, Integer and numeric String ids all work; null or
     * non-numeric input throws NumberFormatException.
     */
    private Long objectToLong(Object o) {
        return Long.parseLong(String.valueOf(o));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the adjexch button is registered, which is why click can cast its source to Button.
        addClickListeners(new String[]{"adjexch"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button) evt.getSource();
        if ("adjexch".equals(source.getKey())) {
            Map<String, BigDecimal> rateMap = new HashMap<>(8);
            Map<String, String> quotationMap = new HashMap<>(8);
            int rowCount = getModel().getEntryRowCount("entry");
            BigDecimal exrate;
            String quotation;
            for (int i = 0; i < rowCount; i++) {
                DynamicObject currency = (DynamicObject)getModel().getValue("e_fromcurr", i);
                // The map key is the currency id as text, for example 7 gives "7"; if two rows
                // share a currency, the later row's rate and quotation overwrite the earlier ones.
                StringBuilder exchangeRateMapKey = new StringBuilder();
                exchangeRateMapKey.append(currency.getLong("id"));
                exrate = (BigDecimal)getModel().getValue("e_exrate", i);
                quotation = (String)getModel().getValue("e_quotation", i);
                // A single row without a rate or a quotation aborts the whole click before
                // anything is saved or dispatched.
                if (EmptyUtils.isEmpty(exrate) || EmptyUtils.isEmpty(quotation)) {
                    throw new KDBizException(ResManager.loadKDString(
                                "汇率或换算方式不能为空，请维护。",
                                "TerminalAdjustExchEdit_1",
                                "fi-arapcommon", new Object[0]));
                }
                rateMap.put(exchangeRateMapKey.toString(), exrate);
                quotationMap.put(exchangeRateMapKey.toString(), quotation);
            }
            Set<Long> orgIds = getOrgIds();
            DynamicObject curPeriod = (DynamicObject)getModel().getValue("period");
            AdjExchTransferObject adjExchTransferObject = new AdjExchTransferObject();
            adjExchTransferObject.setAdjExchMode((String)getModel().getValue("adjexchmode"));
            adjExchTransferObject.setOrgIds(orgIds);
            adjExchTransferObject.setBizSystem(getParam());
            adjExchTransferObject.setFirstPeriod((Boolean)getModel().getValue("isperiod"));
            if (EmptyUtils.isNotEmpty(curPeriod)) {
                // The cast assumes the period's primary key is a Long.
                adjExchTransferObject.setCurPeriodId((Long)curPeriod.getPkValue());
            }
            adjExchTransferObject.setRateMap(rateMap);
            adjExchTransferObject.setQuotationMap(quotationMap);
            // Without a period, 0 is used as the period id in the filter for the stored records.
            Long periodId = EmptyUtils.isNotEmpty(curPeriod) ? curPeriod.getLong("id") : 0L;
            // Records are rewritten and saved before dispatch, so the save finishes or throws
            // before any job is queued; an ar business system, in any letter case, selects
            // ar_adjustexch, and every other value selects ap_adjustexch.
            DynamicObject[] adjExchRecords = reBuildAdjExchRecord(orgIds, periodId);
            OperationServiceHelper.executeOperate("save",
                    "ar".equalsIgnoreCase(getParam()) ? "ar_adjustexch" : "ap_adjustexch", adjExchRecords,
                    OperateOption.create());
            dispose(adjExchTransferObject);
        }
    }

    /**
     * Wraps the transfer object in a business job and shows the scheduler's job form for it on
     * this view.
     */
    private void dispose(AdjExchTransferObject adjExchTransferObject) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(getView().getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.BIZ);
        jobInfo.setName(ResManager.loadKDString(
                            "调汇", "TerminalAdjustExchEdit_2",
                        "fi-arapcommon", new Object[0]));
        // The scheduler finds the task class by this name.
        jobInfo.setTaskClassname("kd.fi.arapcommon.service.adjustexch.AdjExchBatchAsynchronousTask");
        // Each click gets a new random job id, so repeated clicks dispatch separate jobs.
        jobInfo.setId(UUID.randomUUID().toString());
        Map<String, Object> parameterMap = new HashMap<>(16);
        // The transfer object travels as a JSON string under the key adjExchTransferObject.
        parameterMap.put("adjExchTransferObject", SerializationUtils.toJsonString(adjExchTransferObject));
        jobInfo.setParams(parameterMap);
        // This action id is the one closedCallBack checks for.
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        formInfo.setCloseCallBack(closeCallBack);
        // The user may send the job to the background or stop it; the timeout passed is 7200.
        formInfo.setCanBackground(true);
        formInfo.setCanStop(true);
        formInfo.setTimeout(7200);
        JobForm.dispatch(formInfo, getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("taskcloseback".equals(actionId)) {
            Map<String, Object> taskReturnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            if (EmptyUtils.isEmpty(taskReturnData)) {
                return;
            }
            String taskInfos = (String)taskReturnData.get("taskinfo");
            // The return data is nested: taskinfo is a JSON string whose data field is itself a
            // JSON string, keyed by organization id, with one result map per organization.
            JSONObject taskInfo = JSON.parseObject(taskInfos);
            if (EmptyUtils.isEmpty(taskInfo)) {
                return;
            }
            String dataOfTaskInfo = (String)((Map)taskInfo).get("data");
            JSONObject taskData = JSON.parseObject(dataOfTaskInfo);
            if (EmptyUtils.isEmpty(taskData)) {
                return;
            }
            // returnOrgIds and returnPeriodIds are parallel, so index i of both lists describes
            // the same successful organization.
            Map<String, List<Long>> returnData = new HashMap<>(((Map)taskData).size());
            List<Long> returnOrgIds = new ArrayList<>(((Map)taskData).size());
            List<Long> returnPeriodIds = new ArrayList<>(((Map)taskData).size());
            StringBuilder errorMessage = new StringBuilder();

            for (Map.Entry<String, Object> resultData : ((Map<String, Object>)taskData).entrySet()) {
                Long orgId = Long.parseLong(resultData.getKey());
                Map<String, Object> adjExchResultMap = (Map<String, Object>)resultData.getValue();
                // success is compared as text, so both a boolean true and the string "true" are
                // accepted; a result without success throws NullPointerException.
                if ("true".equals(adjExchResultMap.get("success").toString())) {
                    returnOrgIds.add(orgId);
                    // Example: {"101":{"success":true,"periodId":"55"}} adds 101 and 55; without
                    // periodId, the period is recorded as 0.
                    Long periodId = 0L;
                    if (adjExchResultMap.get("periodId") != null) {
                        String periodIdText = adjExchResultMap.get("periodId").toString();
                        periodId = Long.parseLong(periodIdText);
                    }
                    returnPeriodIds.add(periodId);
                } else {
                    // Error messages are appended with no separator between them.
                    errorMessage.append(adjExchResultMap.get("errorMsg"));
                    // The logged text holds every error gathered so far, not only this
                    // organization's error.
                    logger.info(String.format("TerminalAdjustExchEdit-closedCallBack:orgId:%s,errorMsg:%s",
                                              orgId, errorMessage));
                }
            }
            // If any organization failed, the error is shown and the form stays open, and none of
            // the successful results reach the parent.
            if (EmptyUtils.isNotEmpty(errorMessage.toString())) {
                getView().showErrorNotification(errorMessage.toString());
                return;
            }
            // With no errors, the form refreshes, sends the org and period lists to the parent
            // when there is at least one success, and then closes.
            if (EmptyUtils.isNotEmpty(returnOrgIds) && EmptyUtils.isNotEmpty(returnPeriodIds)) {
                getView().invokeOperation("refresh");
                returnData.put("org", returnOrgIds);
                returnData.put("period", returnPeriodIds);
                getView().returnDataToParent(returnData);
            }
            getView().close();
        }
    }

    /**
     * Only records that already exist for the given organizations, period and business system are
     * updated; if none match, an empty array goes to save.
     */
    private DynamicObject[] reBuildAdjExchRecord(Set<Long> orgIds, Long periodId) {
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter periodFilter = new QFilter("period", "=", periodId);
        QFilter bizSystemFilter = new QFilter("bizsystem", "=", getParam());
        DynamicObject[] adjExchRecords = BusinessDataServiceHelper
                .load("ar".equalsIgnoreCase(getParam()) ? "ar_adjustexch" : "ap_adjustexch",
                        getAdjExchRecordSelector(), new QFilter[]{orgFilter, periodFilter, bizSystemFilter});
        for (DynamicObject adjExchRecord : adjExchRecords) {
            adjExchRecord.set("adjexchdate", getModel().getValue("adjexchdate"));
            adjExchRecord.set("adjexchmode", getModel().getValue("adjexchmode"));
            DynamicObjectCollection entries = this.getModel().getEntryEntity("entry");
            DynamicObjectType dt = adjExchRecord.getDataEntityType();
            DynamicObjectType entrydt = ((EntryProp)dt.getProperty("entry")).getDynamicCollectionItemPropertyType();
            DynamicObjectCollection adjExchEntries = adjExchRecord.getDynamicObjectCollection("entry");
            // Clearing before adding replaces the record's lines instead of appending to them, so
            // every record ends up with the same lines as the form's grid.
            if (EmptyUtils.isNotEmpty(adjExchEntries)) {
                adjExchEntries.clear();
            }
            for (DynamicObject entry : entries) {
                // Each record gets new entry objects of its own entry type, filled field by field
                // from the form's rows.
                DynamicObject adjustexchEntry = new DynamicObject(entrydt);
                adjustexchEntry.set("e_fromcurr", entry.get("e_fromcurr"));
                adjustexchEntry.set("e_tocurr", entry.get("e_tocurr"));
                adjustexchEntry.set("e_exratetable", entry.get("e_exratetable"));
                adjustexchEntry.set("e_exratedate", entry.get("e_exratedate"));
                adjustexchEntry.set("e_exrate", entry.get("e_exrate"));
                adjustexchEntry.set("e_quotation", entry.get("e_quotation"));
                adjExchEntries.add(adjustexchEntry);
            }
        }
        return adjExchRecords;
    }

    /**
     * Returns the fields joined by commas, e.g. "id,org,isadjexch,..."; the entry fields are
     * listed so that loaded records carry their lines.
     */
    public static String getAdjExchRecordSelector() {
        List<String> selectors = new ArrayList<>(16);
        selectors.add("id");
        selectors.add("org");
        selectors.add("isadjexch");
        selectors.add("gainloss");
        selectors.add("adjexchmode");
        selectors.add("adjexchdate");
        selectors.add("e_fromcurr");
        selectors.add("e_tocurr");
        selectors.add("e_exratetable");
        selectors.add("e_exratedate");
        selectors.add("e_exrate");
        selectors.add("e_quotation");
        return String.join(",", selectors);
    }

    /**
     * multyorg holds link rows that keep each organization under fbasedataid; the Set drops
     * duplicate organization ids.
     */
    private Set<Long> getOrgIds() {
        DynamicObjectCollection multyOrg = (DynamicObjectCollection)getModel().getValue("multyorg");
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject org : multyOrg) {
            orgIds.add((Long)org.getDynamicObject("fbasedataid").getPkValue());
        }
        return orgIds;
    }

    /**
     * The value is returned as passed; callers compare it to "ar" ignoring case in some places and
     * to exactly "AP" or "AR" in others, so "ap" picks ap_adjustexch for saving but t_ar_balance
     * and the AR route in scheme two.
     */
    protected String getParam() {
        return (String)getView().getFormShowParameter().getCustomParam("bizSystem");
    }

    /**
     * Scheme one adds the id of every currency whose enable field is "1", as the query returns it.
     */
    private void handleCurrencyIdSetSchemeOne(Set<Object> currencyIdSet) {
        DataSet ds = QueryServiceHelper.queryDataSet("TerminalAdjustExchEdit",
                                                "bd_currency", "id",
                new QFilter[] {new QFilter("enable", "=", "1")},
                                                "id");
        for (Row row : ds) {
            currencyIdSet.add(row.get("id"));
        }
    }

    /**
     * Scheme two gathers the currencies that appear in the balance and journal tables of the
     * chosen organizations and keeps those that still exist in bd_currency.
     */
    private void handleCurrencyIdSetSchemeTwo(Set<Object> currencyIdSet, Boolean isPeriod, Date exchRateDate) {
        DynamicObjectCollection multyOrg = (DynamicObjectCollection) getModel().getValue("multyorg");
        List<Long> orgIds = new ArrayList<>(8);
        for (DynamicObject org : multyOrg) {
            orgIds.add((Long)org.getDynamicObject("fbasedataid").getPkValue());
        }
        // Only an exact "AP" selects the AP tables; any other value reads the AR tables.
        String key = "AP".equals(getParam()) ? "t_ap_newbalance" : "t_ar_balance";
        // Organization ids go into the SQL as comma-separated text, for example [101, 102] becomes
        // "101,102".
        String sqlParam = StringUtils.join(orgIds.toArray(), ",");
        String dateFilter = "";
        DateFormat standardFormat = DateFormat.getDateTimeInstance();

        //处理余额表币别
        String sql;
        //余额表
        if (isPeriod) {
            // For the opening period, the upper date is the adjexchdate custom parameter passed as
            // it stands; otherwise exchRateDate is formatted with the default locale's date-time
            // format.
            dateFilter = (String)getView().getFormShowParameter().getCustomParam("adjexchdate");
        }
        else {
            dateFilter = standardFormat.format(exchRateDate);
        }
        // The balance query collects currencies whose fstopdate is on or before that upper date.
        sql = "select distinct(FCurrencyID) from " + key + " where forgid in (" + sqlParam +
                ") and fstopdate <= ?;";
        DataSet ds = DB.queryDataSet(TerminalAdjustExchEdit.class.getName(), getDBRoute(), sql,
                new Object[]{dateFilter});
        for (Row row : ds) {
            currencyIdSet.add(row.get("FCurrencyID"));
        }
        ds.close();

        //处理流水表币别
        key = "AP".equals(getParam()) ? "t_ap_journal" : "t_ar_journal";
        // The journal query runs from the date that DateUtils.getMinMonthDate returns for
        // exchRateDate, formatted the same way, up to the same upper date as the balance query.
        Date minMonthDate = DateUtils.getMinMonthDate(exchRateDate);
        String minDateFilter = standardFormat.format(minMonthDate);
        sql = "select distinct(FCurrencyID) from " + key + " where forgid in (" + sqlParam
                + ") and fbizdate between ? and ?;";
        DataSet dsSecond = DB.queryDataSet(TerminalAdjustExchEdit.class.getName(), getDBRoute(), sql,
                new Object[]{minDateFilter, dateFilter});
        for (Row row : dsSecond) {
            currencyIdSet.add(row.get("FCurrencyID"));
        }
        dsSecond.close();
        //过滤币别表中已删除的币别
        DataSet existDs = QueryServiceHelper.queryDataSet("TerminalAdjustExchEdit",
                "bd_currency", "id",
                new QFilter[] {new QFilter("id", "in", currencyIdSet)},
                "id");
        // The set is cleared and refilled only with ids found in bd_currency, now as Long values;
        // if none are found it stays empty, and afterCreateNewData then creates no rows.
        currencyIdSet.clear();
        if (existDs.isEmpty()) {
            return;
        }
        for (Row existD : existDs) {
            currencyIdSet.add(existD.getLong("id"));
        }
    }

    private void addEntityKey(List<String> entityKey) {
        if ("AR".equals(getParam())) {
            entityKey.add("ar_finarbill");
            entityKey.add("ar_busbill");
            entityKey.add("ar_receivedbill");
            entityKey.add("cas_recbill");
        }
        else {
            entityKey.add("ap_finapbill");
            entityKey.add("ap_busbill");
            entityKey.add("ap_paidbill");
            entityKey.add("cas_paybill");
        }
    }

    /**
     * Only an exact "AP" routes to the AP database; every other value routes to AR.
     */
    private DBRoute getDBRoute() {
        if ("AP".equals(getParam())) {
            return DBRouteConst.AP;
        }
        return DBRouteConst.AR;
    }

    /**
     * Runs for new and stored records alike; a single org is mirrored into multyorg, and a form
     * opened for viewing hides adjexch so that no adjustment can be started from it.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org != null) {
            this.getModel().setValue("multyorg", new Object[]{org.getPkValue()});
        }
        if (OperationStatus.VIEW.equals(status)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"adjexch"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the set is read.
        Object newValue = changeData[0].getNewValue();
        switch (key) {
            case "adjexchmode":
                // Switching to either realtime or assigndate resets the date to the period end and
                // recomputes every row; other mode values leave the date and the rates as they
                // are.
                if ("realtime".equals(newValue)) {
                    this.getModel().setValue("adjexchdate", getPeriodEndDate());
                    this.reCalculateExchangeRage();
                }
                if ("assigndate".equals(newValue)) {
                    this.getModel().setValue("adjexchdate", getPeriodEndDate());
                    this.reCalculateExchangeRage();
                }
                break;
            // A date edited by hand also re-prices every row against the new date.
            case "adjexchdate":
                this.reCalculateExchangeRage();
                break;
            default:
                break;
        }

    }

    /**
     * Looks each row's currency up by its masterid and always asks for notification, so each
     * currency without a rate raises its own message.
     */
    private void reCalculateExchangeRage() {
        int rows = this.getModel().getEntryRowCount("entry");
        Date adjExchDate = (Date)this.getModel().getValue("adjexchdate");
        for (int i = 0; i < rows; i++) {
            DynamicObject currencyId = (DynamicObject)this.getModel().getValue("e_fromcurr", i);
            Map<String, Object> exchangeRateMap = this.getExchangeRateAndQuotation(currencyId.getLong("masterid"),
                                                                                  adjExchDate, true);
            boolean temp = true;

            if (exchangeRateMap != null && (exchangeRateMap.get("exchangeRate") != null &&
                exchangeRateMap.get("quoteType") != null)) {
                temp = false;
            }
            // Without a usable rate, the row is reset to rate 0 and quotation "0" and its rate
            // date is left unchanged; with one, the rate, quotation and rate date are all updated.
            if (temp) {
                this.getModel().setValue("e_exrate", 0, i);
                this.getModel().setValue("e_quotation", "0", i);
            }
            else {
                this.getModel().setValue("e_exrate", exchangeRateMap.get("exchangeRate"), i);
                this.getModel().setValue("e_quotation", (boolean)exchangeRateMap.get("quoteType") ? "1" : "0", i);
                this.getModel().setValue("e_exratedate", adjExchDate, i);
            }
        }
    }

    /**
     * exratetable and basecurrency must hold values in the model, because their masterid values
     * are passed to the lookup.
     */
    private Map<String, Object> getExchangeRateAndQuotation(Long currencyId, Date adjExchDate, boolean isNotify) {
        DynamicObject exrateTable = (DynamicObject)this.getModel().getValue("exratetable");
        DynamicObject baseCurrency = (DynamicObject)this.getModel().getValue("basecurrency");
        Map<String, Object> exchangeRateMap = BaseDataHelper
                .getExchangeRateMap(exrateTable.getLong("masterid"), currencyId,
                                                                baseCurrency.getLong("masterid"), adjExchDate);
        // temp is true only when the map exists and has both exchangeRate and quoteType.
        boolean temp = true;
        if (exchangeRateMap == null) {
            temp = false;
        }
        else if (exchangeRateMap.get("exchangeRate") == null || exchangeRateMap.get("quoteType") == null) {
            temp = false;
        }
        //通知某币别没有汇率
        if (isNotify && !temp) {
            // The message names the currency; if the currency cannot be loaded, nothing is shown.
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
            if (currency != null) {
                this.getView().showErrorNotification(ResManager.loadKDString(
                                "结算币：%s，汇率或换算方式不能为空，请维护。",
                                "TerminalAdjustExchEdit_3", "fi-arapcommon",
                                new Object[] {currency.getString("name")}));
            }
        }
        // The map is returned even when it is null or incomplete, so each caller repeats the same
        // check before using it.
        return exchangeRateMap;
    }
}
