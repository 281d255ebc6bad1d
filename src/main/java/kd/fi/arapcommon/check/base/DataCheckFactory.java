/*
 * Creates check plugins by class name. Every failure path logs a message and returns null, so
 * callers must test the result before using it.
 */
package kd.fi.arapcommon.check.base;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 按巡查项上配置的插件类名创建巡查插件
 */
public class DataCheckFactory {

    private static final Log LOG = LogFactory.getLog(DataCheckFactory.class);

    private DataCheckFactory() {
    }

    /**
     * 创建巡查插件实例
     *
     * @param classPath 插件类全名
     * @return 插件实例；类名为空、类不存在、不是巡查插件或无法实例化时为 null
     */
    public static DataCheckService getDataCheckInstance(String classPath) {
        // An empty or blank name returns null before any class loading is tried.
        if (EmptyUtils.isEmpty(classPath)) {
            return null;
        }
        try {
            Class<?> clazz = Class.forName(classPath.trim());
            // The type is checked before instantiation, so a wrong class gives null instead of a
            // ClassCastException.
            if (!DataCheckService.class.isAssignableFrom(clazz)) {
                LOG.info("data check plugin is not a DataCheckService: " + classPath);
                return null;
            }
            // getDeclaredConstructor needs a no-argument constructor. A missing or inaccessible
            // one throws a ReflectiveOperationException, which is caught below.
            return (DataCheckService) clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            // LinkageError also covers classes whose static initialisation or dependencies fail to
            // load.
            LOG.error("data check plugin can not be created: " + classPath, e);
            return null;
        }
    }
}
