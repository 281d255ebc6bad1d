/*
 * Lets the user pick a new settlement date and returns it to the parent form. On creation, the org
 * and initentity custom parameters build an InitHelper whose current date is shown. Clicking btnok
 * runs three checks in order: the org has finished initialization, the new date is not before the
 * current date, and it is not before the caller's maxDate. If all pass, both dates go back to the
 * parent. Both handlers need the org and initentity parameters to be present.
 */
package kd.fi.arapcommon.form;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 修改结算日期
 *
 */
public class UpdateSettleDatePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never receive btnok.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The org value is converted to a string and then parsed, so it may arrive as a number or
        // as a string. A missing value fails here on the null.
        long orgId = Long.parseLong(customParams.get("org").toString());
        String entity = (String) customParams.get("initentity");
        InitHelper init = new InitHelper(orgId,entity);

        this.getModel().setValue("currentdate",init.getCurrentDate());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "btnok":
                Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                long orgId = Long.parseLong(customParams.get("org").toString());
                String entity = (String) customParams.get("initentity");
                // The initialization check comes first, so no date rule is evaluated for an org
                // that has not finished initialization.
                if(!orgIsfinishinit(orgId,entity)){
                    this.getView().showTipNotification(ResManager.loadKDString("结算组织未进行“结束初始化”。","UpdateSettleDatePlugin_0", "fi-arapcommon", new Object[]{}));
                    return;
                }
                Date newDate = (Date) this.getModel().getValue("newdate");
                Date currentDate = (Date) this.getModel().getValue("currentdate");
                // Rejected when DateUtils reports a positive difference from newdate to
                // currentdate; the message treats this as the new date being earlier.
                if(DateUtils.getDiffDays(newDate,currentDate) > 0){
                    this.getView().showTipNotification(ResManager.loadKDString("选择的结算日期不能小于组织月末关账的“当前日期”。","UpdateSettleDatePlugin_1", "fi-arapcommon", new Object[]{}));
                    break;
                }
                // maxDate must be a Long in epoch milliseconds, because it is passed straight to
                // new Date(long).
                Long maxDateTime = (Long) customParams.get("maxDate");
                int diffDays = DateUtils.getDiffDaysIgnoreTime(new Date(maxDateTime),newDate);
                // A negative day count from maxDate to the new date means the new date is earlier
                // and is rejected.
                if(diffDays < 0){
                    this.getView().showTipNotification(ResManager.loadKDString("结算日期应大于等于结算双方单据记账或业务日期。","UpdateSettleDatePlugin_2", "fi-arapcommon", new Object[]{}));
                    break;
                }
                Map<String,Date> returnData = new HashMap<>();
                returnData.put("newdate",newDate);
                returnData.put("currentdate",currentDate);
                // The parent receives both dates, under the keys newdate and currentdate.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            default:
        }
    }

    private boolean orgIsfinishinit(long orgId,String entity){
        // Any entity name containing "ar" is checked against ar_init, e.g. ar_finarbill. All other
        // names use ap_init.
        String entityName = entity.contains("ar") ? "ar_init" : "ap_init";
        // Only the existence of a record with isfinishinit true for this org matters, so just id
        // and org are loaded.
        DynamicObject initOrg = BusinessDataServiceHelper.loadSingle(entityName, "id,org",
                new QFilter[]{new QFilter("isfinishinit", "=", Boolean.TRUE),new QFilter("org", "=",orgId)});
        if(initOrg == null){
            return false;
        }
        return true;
    }
}
