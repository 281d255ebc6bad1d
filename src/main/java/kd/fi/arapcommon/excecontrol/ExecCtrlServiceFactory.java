/*
 * Looks up an execution-control rule in arap_execcontrol by number and turns the plugin class name
 * stored on it into an IExecCtrlService instance through BeanFactory. A blank number, no matching
 * rule, an unknown class, or a class that does not implement the interface each give null. Callers
 * must null-check the result and treat null as no control configured.
 */
package kd.fi.arapcommon.excecontrol;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 执行控制服务工厂：按执行规则（arap_execcontrol）编码取其插件登记的控制服务。
 */
public class ExecCtrlServiceFactory {

    private static final Log logger = LogFactory.getLog(ExecCtrlServiceFactory.class);

    private ExecCtrlServiceFactory() {
    }

    /**
     * 获取执行控制服务
     *
     * @param number 执行规则编码
     * @return 规则已启用、已审核且插件实现了 {@link IExecCtrlService} 时返回新的服务实例，否则返回 null
     */
    @SuppressWarnings("unchecked")
    public static <T> IExecCtrlService<T> getCtrlService(String number) {
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        QFilter filter = new QFilter("number", "=", number);
        filter.and("enable", "=", Boolean.TRUE);
        // Only rules that are enabled, audited (status C) and have a plugin value qualify.
        filter.and("status", "=", 'C');
        // Empty and single-space plugin values are excluded at query level; other whitespace-only
        // values still pass this filter and then fail at Class.forName.
        filter.and("plugin", "not in", Arrays.asList("", " "));
        DynamicObject execControl = QueryServiceHelper.queryOne("arap_execcontrol", "number,plugin", new QFilter[]{filter});
        if (execControl == null) {
            return null;
        }
        // Trimmed so that spaces around the class name do not make Class.forName fail.
        String plugin = execControl.getString("plugin").trim();
        try {
            Class<?> clazz = Class.forName(plugin);
            // Checked before instantiating, so a misconfigured class is logged and ignored instead
            // of failing with a ClassCastException later.
            if (!IExecCtrlService.class.isAssignableFrom(clazz)) {
                logger.info("ExecCtrlServiceFactory getCtrlService plugin is not IExecCtrlService : " + plugin);
                return null;
            }
            // 每次新建实例：部分控制服务在执行时持有状态
            return (IExecCtrlService<T>) BeanFactory.getBean(clazz);
        } catch (ClassNotFoundException e) {
            logger.info("ExecCtrlServiceFactory getCtrlService ClassNotFoundException is : " + plugin);
            return null;
        }
    }
}
