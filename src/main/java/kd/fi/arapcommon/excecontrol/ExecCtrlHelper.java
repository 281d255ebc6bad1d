/*
 * Static helpers for execution control on arap bills. getNormalExecControl and getExecControl read
 * enabled plugin-mode records from arap_execcontrol through the cache, filtered by entity,
 * operation and control type. getExecControlValidator turns such records into validator beans by
 * class name. execCustomizeCtrlService routes a call to the IExecCtrlService registered under a
 * number, checkBillAmount routes lock and settle checks to a helper chosen by entity, and the
 * getSameBillMessage overloads build a localized notice listing matched bill numbers.
 */
package kd.fi.arapcommon.excecontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.check.helper.FinApBillCheckHelper;
import kd.fi.arapcommon.check.helper.FinArBillCheckHelper;
import kd.fi.arapcommon.check.helper.PayBillCheckHelper;
import kd.fi.arapcommon.check.helper.RecBillCheckHelper;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

public class ExecCtrlHelper {

    private static final Log logger = LogFactory.getLog(ExecCtrlHelper.class);

    /**
     * 获取执行控制予以校验的校验器
     *
     * @param execControls 执行控制
     * @return 执行控制校验器
     */
    public static List<AbstractExecControlValidator> getExecControlValidator(DynamicObject[] execControls) {
        List<AbstractExecControlValidator> execControlValidators = new ArrayList<>(2);
        if (EmptyUtils.isNotEmpty(execControls)) {
            for (DynamicObject execControl : execControls) {
                try {
                    // The plugin field holds a fully qualified class name; the bean comes from
                    // BeanFactory and is cast to AbstractExecControlValidator.
                    AbstractExecControlValidator execControlValidator = (AbstractExecControlValidator) BeanFactory.getBean(Class.forName(execControl.getString("plugin")));
                    execControlValidators.add(execControlValidator);
                } catch (ClassNotFoundException ignored) {
                    // Only ClassNotFoundException is caught: that record is logged by its entity
                    // number and left out, so the list can be shorter than the input; null or
                    // empty input gives an empty list.
                    logger.info("ExecCtrlHelper getExecControlValidator ClassNotFoundException is : " + execControl.getString("bizobj.number"));
                }
            }
        }
        return execControlValidators;
    }

    /**
     * 调用执行控制接口
     *
     * @param number       接口编码
     * @param defaultValue 默认值
     * @param param        参数
     *
     * @return 执行控制结果
     */
    public static <T> T execCustomizeCtrlService(String number, T defaultValue, Object... param) {
        // A blank number, or no service registered for it, yields defaultValue; otherwise the
        // service result is returned as is, which may itself be null.
        if (StringUtils.isEmpty(number)) {
            return defaultValue;
        }

        IExecCtrlService<T> ctrlService = ExecCtrlServiceFactory.getCtrlService(number);
        if (ctrlService == null) {
            return defaultValue;
        }

        return ctrlService.execute(param);
    }

    /**
     * 获取正常的执行控制
     *
     * @param entityName 实体编码
     * @param opName     操作标识
     * @return 所有正常生效的执行控制
     */
    public static DynamicObject[] getNormalExecControl(String entityName, String opName) {
        // Normal controls are those whose control type is error.
        return getExecControl(entityName, opName, "error");
    }

    /**
     * 获取执行控制
     *
     * @param entityName 实体编码
     * @param opName     操作标识
     * @param ctrlType   控制类型
     * @return 所有正常生效的执行控制
     */
    public static DynamicObject[] getExecControl(String entityName, String opName, String ctrlType) {
        QFilter filter = new QFilter("bizobj.number", "=", entityName);
        filter.and("enable", "=", Boolean.TRUE);
        filter.and("status", "=", 'C');
        // 控制方式：插件
        filter.and("ctrlmode", "=", "plugin");
        // 操作标识
        filter.and("ctrlpoint", "like", "%," + opName + ",%");
        // 插件内容不能为空
        filter.and("plugin", "not in", Arrays.asList("", " "));
        // 控制类型
        filter.and("ctrltype", "=", ctrlType);

        Map<Object, DynamicObject> arApExecControl = BusinessDataServiceHelper.loadFromCache("arap_execcontrol", new QFilter[]{filter});
        // Never returns null: a null or empty cache result becomes an empty array.
        return EmptyUtils.isEmpty(arApExecControl) ? new DynamicObject[0] : arApExecControl.values().toArray(new DynamicObject[0]);
    }

    public static void checkBillAmount(String entity, Set<Long> ids) {
        // Null or empty ids do nothing, and an entity other than these four is ignored without
        // error.
        if (ObjectUtils.isEmpty(ids)) {
            return;
        }
        if ("ap_finapbill".equals(entity)) {
            FinApBillCheckHelper.checkLockAndSettleField(ids);
        } else if ("ar_finarbill".equals(entity)) {
            FinArBillCheckHelper.checkLockAndSettleField(ids);
        } else if ("cas_paybill".equals(entity)) {
            PayBillCheckHelper.checkLockAndSettleField(ids);
        } else if ("cas_recbill".equals(entity)) {
            RecBillCheckHelper.checkLockAndSettleField(ids);
        }
    }

    /**
     * 组装相同单据信息提示内容
     *
     * @param billNos  单据编号
     * @param isApply 是否为付款申请单
     * @return 相同单据信息提示内容
     */
    public static String getSameBillMessage(List<String> billNos, boolean isApply) {
        // Null or an empty list returns null before any text is loaded.
        if (billNos == null || billNos.isEmpty()) {
            return null;
        }

        String finApName = ResManager.loadKDString("财务应付单", "ExecCtrlHelper_1", "fi-arapcommon");
        String applyName = ResManager.loadKDString("付款申请单", "ExecCtrlHelper_2", "fi-arapcommon");
        String billName = isApply ? applyName : finApName;

        return getSameBillMessage(billNos, billName);
    }

    public static String getSameBillMessage(List<String> billNos, String billName) {
        // Arguments are passed as count then name, and the pattern places them as %2$s then %1$s.
        // This overload reads billNos.size() directly, so callers must not pass null.
        String message = String.format(ResManager.loadKDString("已为您筛选出相同单据信息的%2$s%1$s条，单据编号为", "ExecCtrlHelper_3", "fi-arapcommon"), billNos.size(), billName);
        // Up to three numbers are all listed; more than three show only the first three, e.g. five
        // numbers A to E end with A，B，C ... while A and B end with A、B。
        if (billNos.size() > 3) {
            message = message.concat(String.format(ResManager.loadKDString("%1$s，%2$s，%3$s ...", "ExecCtrlHelper_4", "fi-arapcommon"), billNos.get(0), billNos.get(1), billNos.get(2)));
        } else {
            for (int i = 0; i < billNos.size(); i++) {
                if (i == billNos.size() - 1) {
                    message = message.concat(String.format(ResManager.loadKDString("%1$s。", "ExecCtrlHelper_5", "fi-arapcommon"), billNos.get(i)));
                } else {
                    message = message.concat(String.format(ResManager.loadKDString("%1$s、", "ExecCtrlHelper_6", "fi-arapcommon"), billNos.get(i)));
                }
            }
        }
        return message;
    }
}
