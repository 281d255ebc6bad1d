/*
 * Checks a request to reopen closed AR/AP accounts, one organization record at a time, against the
 * date held in antiCloseDate, which a caller must set through the setter before validate runs. For
 * each entity, validate reads the organization, the initialization flag and the start and current
 * dates from the record. It then applies date rules in a fixed order, and each rule runs only when
 * the one before it passed. The last rule loads the organization's current period through
 * InitHelper and the bd_period entity. Every failed rule adds an error message to that entity
 * instead of stopping the loop.
 */
package kd.fi.arapcommon.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;

public class AntiCloseAccountValidatorBase extends AbstractValidator {

    /**
     * 反关账日期
     */
    protected Date antiCloseDate;

    /**
     * Must be called before validate, because validate calls compareTo on this field for every
     * entity without a null check.
     */
    public void setAntiCloseDate(Date antiCloseDate) {
        this.antiCloseDate = antiCloseDate;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            // 获取结账信息
            DynamicObject closeAccountsInfo = data.getDataEntity();
            DynamicObject org = closeAccountsInfo.getDynamicObject("org");
            // 是否完成初始化
            boolean isFinishInit = closeAccountsInfo.getBoolean("isfinishinit");
            if (!isFinishInit) {
                String message = String.format(ResManager.loadKDString(
                        "组织“%s”未结束初始化，不能进行反关账操作。", "AntiCloseAccountValidatorBase_0",
                        "fi-arapcommon", new Object[0]), org.getString("name"));
                // The loop does not skip ahead here, so an organization that has not finished
                // initialization still goes through the date checks and can collect two errors.
                addErrorMessage(data, message);
            }
            // 启用日期
            Date startDate = closeAccountsInfo.getDate("startdate");
            // The date rules are nested, so each entity gets at most one date error, and the
            // period lookup below runs only for dates that pass both earlier checks.
            if (antiCloseDate.compareTo(DateUtils.getLastDay(startDate, 1)) < 0) {
                // 反关账日期不能小于组织启用日期的前一天
                String message = String.format(ResManager.loadKDString(
                        "组织“%s”选择的“反关账日期”不能小于组织启用日期的前一天，请重新维护。", "AntiCloseAccountValidatorBase_1",
                        "fi-arapcommon", new Object[0]), org.getString("name"));
                addErrorMessage(data, message);
            } else {
                // 当前日期
                Date currentDate = closeAccountsInfo.getDate("currentdate");
                if (antiCloseDate.compareTo(currentDate) >= 0) {
                    String message = String.format(ResManager.loadKDString(
                            "组织“%s”选择的“反关账日期”应该小于“当前日期”，请重新维护。",
                            "AntiCloseAccountValidatorBase_2", "fi-arapcommon", new Object[0]),
                            org.getString("name"));
                    addErrorMessage(data, message);
                } else {
                    // Any entity key other than "ar_closeaccount" is treated as payables and reads
                    // ap_init.
                    String initEntity = "ar_closeaccount".equals(this.entityKey) ? "ar_init" : "ap_init";
                    InitHelper helper = new InitHelper((Long) org.getPkValue(), initEntity);
                    DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(helper.getCurperiodId(),"bd_period");
                    // The day after the anti-close date may not fall before the current period's
                    // begin date; if the period begins on day D, choosing D-1 passes because its
                    // next day equals D, while D-2 fails.
                    if (DateUtils.getNextDay(antiCloseDate, 1).compareTo(currPeriod.getDate("begindate")) < 0) {
                        String message = String.format(ResManager.loadKDString(
                                "组织“%s”已结账，选择的“反关账日期”应该大于当前期间的开始日期。",
                                "AntiCloseAccountValidatorBase_3", "fi-arapcommon", new Object[0]),
                                org.getString("name"));
                        addErrorMessage(data, message);
                    }
                }
            }
        }
    }
}
