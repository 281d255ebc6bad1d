/*
 * Handles the OK button of a dialog that works out the dates for reversal bills and hands them
 * back to the parent view. On click it reloads the AR or AP close-account rows for the
 * organisations passed in and compares each one's current date with the date the opener captured.
 * If any differ, it asks the user to confirm, and on confirmation it recomputes the dates from
 * freshly loaded bills and close-account dates. Otherwise it builds date entries from the
 * needSettle1 and needSettle2 maps it was given. Both paths end in invokeWoff, which returns the
 * ids, dates and operation to the parent and closes the dialog.
 */
package kd.fi.arapcommon.form;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

public class WoffBillBookEdit extends ArApBaseAllocationPlugin {

    private static final Log logger = LogFactory.getLog(WoffBillBookEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok gets a listener here, so click acts on no other key beyond what the base
        // class does.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();

        // 冲回按钮
        if ("btnok".equals(key)) {

            // All inputs are custom params set by the opener. Both needSettle maps are keyed by
            // bill id; needSettle2 values are the date strings themselves, while needSettle1 dates
            // are looked up in billorgdate by the same id string.
            List<Object> ids = (List<Object>) this.getView().getFormShowParameter().getCustomParam("ids");
            List<Map<String, Object>> woffBillBizeDates = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("woffBillBookDates");
            Map<Object, Object> needSelect1 = (Map<Object, Object>) this.getView().getFormShowParameter().getCustomParam("needSettle1");
            Map<Object, Object> needSelect2 = (Map<Object, Object>) this.getView().getFormShowParameter().getCustomParam("needSettle2");

            Map<Object, Object> billOrgDate = (Map<Object, Object>) this.getView().getFormShowParameter().getCustomParam("billorgdate");
            String operation = (String) this.getView().getFormShowParameter().getCustomParam("operation");
            // A value of "previous" takes each date through DateUtils.getMaxMonthDate; any other
            // value, or null, stamps the current time.
            String dateType = (String) this.getModel().getValue("offsetbillbizdate");

            String entityFlag = (String) this.getView().getFormShowParameter().getCustomParam("entityflag");
            //校验组织关账日期
            Map<Object, Object> orgDateMap = (Map<Object, Object>) this.getView().getFormShowParameter().getCustomParam("orgcurdate");
            // orgcurdate keys are org id strings and are cast and parsed here, so a non-numeric
            // key throws NumberFormatException. The values are "yyyy-MM-dd HH:mm:ss" strings
            // compared in getCloseAccountOrg.
            Set<Long> orgIds = orgDateMap.keySet().stream().map(v -> Long.valueOf((String)v)).collect(Collectors.toSet());
            String entityName = "ar".equals(entityFlag) ? "ar_closeaccount" : "ap_closeaccount";
            // entityflag "ar" selects the AR close-account entity; any other value, including
            // null, falls to AP.
            DynamicObject[] closeAccounts = BusinessDataServiceHelper.load(entityName, "id,org.id,org.number,currentdate", new QFilter[]{new QFilter("org", "in", orgIds)});
            List<String> hadCloseAccountOrg = getCloseAccountOrg(orgDateMap, closeAccounts, entityFlag);
            if (hadCloseAccountOrg.size() > 0) {
                String orgNumbers = String.join(",", hadCloseAccountOrg);
                String message = ResManager.loadKDString("检测到%s组织的关账日期发生变化，点击确定后将按照最新的关账日期计算冲回单的单据日期。",
                        "WoffBillBookEdit_0", "fi-arapcommon", orgNumbers);
                // The callback id is the button key, which confirmCallBack matches. Nothing is
                // returned and the dialog stays open until the user confirms, and Cancel leaves it
                // open as well.
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
            }
            else{
                try {

                    // Entries are appended to the list the opener supplied, or to a new one when
                    // it passed none.
                    if (woffBillBizeDates == null) {
                        woffBillBizeDates = new ArrayList<>(2);
                    }

                    if (needSelect1 != null && needSelect1.size() > 0) {

                        for (Map.Entry<Object, Object> entry : needSelect1.entrySet()) {

                            Map<String, Object> dateMap = new HashMap<>(2);

                            String busIdStr = String.valueOf(entry.getKey());
                            Long busId = Long.valueOf(busIdStr);

                            if ("previous".equals(dateType)) {

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                // The bill's id string keys billorgdate. For a stored time in
                                // month M, getMaxMonthDate of it becomes both bizdate and
                                // bookdate.
                                String time = (String) billOrgDate.get(busIdStr);

                                Date orgCurDate = sdf.parse(time);
                                if (orgCurDate != null) {
                                    Date bookDate = DateUtils.getMaxMonthDate(orgCurDate);
                                    dateMap.put("id", busId);
                                    dateMap.put("bizdate", bookDate);
                                    dateMap.put("bookdate", bookDate);
                                    woffBillBizeDates.add(dateMap);
                                }
                            } else {
                                dateMap.put("id", busId);
                                dateMap.put("bizdate", (new Date()));
                                dateMap.put("bookdate", (new Date()));
                                woffBillBizeDates.add(dateMap);
                            }

                        }

                    }

                    if (needSelect2 != null && needSelect2.size() > 0) {

                        for (Map.Entry<Object, Object> entry : needSelect2.entrySet()) {

                            Map<String, Object> dateMap = new HashMap<>(2);

                            String busIdStr = String.valueOf(entry.getKey());
                            Long busId = Long.valueOf(busIdStr);

                            if ("previous".equals(dateType)) {

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                // Unlike needSettle1, the date string here is the map value
                                // itself, with no billorgdate lookup.
                                String time = (String) entry.getValue();

                                Date bookDate = sdf.parse(time);
                                if (bookDate != null) {

                                    bookDate = DateUtils.getMaxMonthDate(bookDate);
                                    dateMap.put("id", busId);
                                    dateMap.put("bizdate", bookDate);
                                    dateMap.put("bookdate", bookDate);
                                    woffBillBizeDates.add(dateMap);
                                }

                            } else {

                                dateMap.put("id", busId);
                                dateMap.put("bizdate", (new Date()));
                                dateMap.put("bookdate", (new Date()));
                                woffBillBizeDates.add(dateMap);
                            }
                        }
                    }

                } catch (ParseException e) {
                    // A parse failure abandons the rest of both loops, but the code below still
                    // runs and returns the entries built so far.
                    logger.error("context", e.getMessage());
                }


                this.getView().getParentView();
                // ids is passed whole, even when some bills got no date entry.
                invokeWoff(ids, woffBillBizeDates, entityFlag, operation);

            }
        }
    }

    /**
     * Collects the numbers of the orgs whose loaded currentdate differs from the time stored in
     * orgDateMap. Orgs with no close-account row are never compared. A ParseException stops the
     * loop and returns the numbers found up to that point.
     */
    private List<String> getCloseAccountOrg(Map<Object, Object> orgDateMap, DynamicObject[] closeAccounts, String entityFlag){
        List<String> orgNumbers = new ArrayList<>(2);
        String busEntity = "ar".equals(entityFlag) ? "ar_busbill" : "ap_busbill";
        try {
            for(DynamicObject account : closeAccounts){
                Long id = account.getLong("org.id");
                String number = account.getString("org.number");
                Date currentDate = account.getDate("currentdate");
                // orgDateMap 的键为组织 id 字符串
                String time = (String) orgDateMap.get(String.valueOf(id));
                Date oldCurdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
                // Date.equals compares to the millisecond, so the stored string and currentdate
                // must match exactly.
                if (!oldCurdate.equals(currentDate)){
                    orgNumbers.add(number);
                }
            }
        } catch (ParseException e) {
            logger.error("context", e.getMessage());
        }
        return orgNumbers;
    }

    /**
     * Picks bizdate from the bill's bookDate, the org's closing current date and the system time,
     * and only puts an id and a bizdate, with no bookdate key. Each ordering of the three dates
     * falls into one of the four branches. If bookDate or orgCurDate is the latest, that date is
     * used. When the system time is latest, it is used if it is in the same month as orgCurDate.
     * If not, the third branch (orgCurDate at or after bookDate) gives getMaxMonthDate(orgCurDate)
     * under "previous". The fourth branch first tries the system time's month against bookDate,
     * and only then falls back to getMaxMonthDate(bookDate).
     */
    private Map<String, Object> getWoffBillBizDate(Long id, Date bookDate, Date orgCurDate){

        Map<String, Object> woffBillBizDateMap = new HashMap<>(2);
        woffBillBizDateMap.put("id", id);
        String dateType = (String) this.getModel().getValue("offsetbillbizdate");
        Date currentDate = new Date();

        // offsetbillbizdate 为 previous 时取期末日期，否则取当前系统时间
        //检验单据日期
        if ((!bookDate.before(currentDate)) && (!bookDate.before(orgCurDate))) {    //关闭期间 <= 单据日期 && 系统时间 <= 单据日期
            woffBillBizDateMap.put("bizdate", bookDate);
        } else if (!orgCurDate.before(bookDate) && (!orgCurDate.before(currentDate))) {
            woffBillBizDateMap.put("bizdate", orgCurDate);
        } else if (!currentDate.before(orgCurDate) && (!orgCurDate.before(bookDate))) {
            if(DateUtils.isSameMonth(currentDate, orgCurDate)){
                //系统时间 >= 关闭当前期间 && 系统时间 >= 单据日期
                woffBillBizDateMap.put("bizdate", currentDate);
            }
            else{
                if ("previous".equals(dateType)) {
                    Date bizDate = DateUtils.getMaxMonthDate(orgCurDate);
                    woffBillBizDateMap.put("bizdate", bizDate);
                }
                else{
                    woffBillBizDateMap.put("bizdate", currentDate);
                }
            }
        } else if (!currentDate.before(bookDate) && (!bookDate.before(orgCurDate))) {
            if(DateUtils.isSameMonth(currentDate, orgCurDate) ){
                woffBillBizDateMap.put("bizdate", currentDate);
            }
            else if(!DateUtils.isSameMonth(currentDate, orgCurDate) && DateUtils.isSameMonth(currentDate, bookDate)){
                //系统时间 >= 关闭当前期间 && 系统时间 >= 单据日期
                woffBillBizDateMap.put("bizdate", currentDate);
            }
            else if(!DateUtils.isSameMonth(currentDate, orgCurDate) && !DateUtils.isSameMonth(currentDate, bookDate)){
                if ("previous".equals(dateType)) {
                    Date bizDate = DateUtils.getMaxMonthDate(bookDate);
                    woffBillBizDateMap.put("bizdate", bizDate);
                }
                else{
                    woffBillBizDateMap.put("bizdate", currentDate);
                }
            }
        }

        return woffBillBizDateMap;

    }

    /**
     * Runs only for a Yes result on the btnok confirmation. It rebuilds the date list from
     * scratch, ignoring woffBillBookDates and the needSettle maps.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if(isOK && "btnok".equals(callBackID)){

            List<Map<String, Object>> woffBillBizeDates = new ArrayList<>(2);
            List<Object> ids = (List<Object>) this.getView().getFormShowParameter().getCustomParam("ids");
            String entityFlag = (String) this.getView().getFormShowParameter().getCustomParam("entityflag");
            String busEntity = "ar".equals(entityFlag) ? "ar_busbill" : "ap_busbill";
            String operation = (String) this.getView().getFormShowParameter().getCustomParam("operation");
            // The current bookdate and org of each bill are read fresh from the store, not taken
            // from the dialog params.
            DynamicObject[] busBills = BusinessDataServiceHelper.load(busEntity, "id,bookdate,org.id", new QFilter[]{new QFilter("id", "in", ids)});

            String entityName = "ar".equals(entityFlag) ? "ar_closeaccount" : "ap_closeaccount";
            Map<Object, Object> orgDateMap = (Map<Object, Object>) this.getView().getFormShowParameter().getCustomParam("orgcurdate");
            Set<Long> orgIds = orgDateMap.keySet().stream().map(v -> Long.valueOf((String)v)).collect(Collectors.toSet());
            DynamicObject[] closeAccounts = BusinessDataServiceHelper.load(entityName, "id,org.id,org.number,currentdate", new QFilter[]{new QFilter("org", "in", orgIds)});

            // Collectors.toMap throws IllegalStateException if two close-account rows share an org
            // id.
            Map<Long, Date> orgCurDateMap = Arrays.stream(closeAccounts).collect(Collectors.toMap(v -> (v.getLong("org.id")), v -> v.getDate("currentdate")));

            for(DynamicObject busBill : busBills){
                Long id = busBill.getLong("id");
                Long orgId = busBill.getLong("org.id");
                Date bookDate = busBill.getDate("bookdate");
                Date orgCurDate = orgCurDateMap.get(orgId);
                // A bill whose org has no close-account row gets no date entry, though its id
                // still goes to the parent.
                if(orgCurDate != null){
                    Map<String, Object> woffBillBizDateMap = this.getWoffBillBizDate(id, bookDate, orgCurDate);
                    woffBillBizeDates.add(woffBillBizDateMap);
                }
            }

            invokeWoff(ids, woffBillBizeDates, entityFlag, operation);
        }

    }

    /**
     * Sends the ids, the date list serialized to a JSON string, and the operation (under the key
     * "opreation") to the parent view.
     */
    private void invokeWoff(List<Object> busIds, List<Map<String, Object>> woffBillBizDates, String entityFlag, String operation) {

        String bizDate = SerializationUtils.toJsonString(woffBillBizDates);
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("ids", busIds);
        returnMap.put("bizdate", bizDate);
        returnMap.put("opreation", operation);
        this.getView().returnDataToParent(returnMap);
        // Closing comes after returnDataToParent so that the parent receives the map together with
        // the close.
        this.getView().close();

    }

}
