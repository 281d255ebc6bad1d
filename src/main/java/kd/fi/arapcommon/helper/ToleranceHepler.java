/*
 * Tells whether an enabled tolerance scheme exists for a controller and contraster pair with a
 * given control item and contrast item. It first loads an enabled ap_tolerancetype matching all
 * four values, then looks for an enabled ap_tolerancescheme with the same controller and
 * contraster whose entry references that type's id.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ToleranceHepler {

    /**
     * 判断是否存在 可用 状态的容差方案
     * @param controller 单据实体
     * @param contraster  比对方
     * @param controlitem 控制项
     * @param contrastitem 对比项
     * @return 是否存在
     */
    public static boolean haveToleranceScheme(String controller,String contraster,String controlitem,String contrastitem){
        DynamicObject toleranceType = BusinessDataServiceHelper.loadSingle("ap_tolerancetype",
                "id",
                new QFilter[]{new QFilter("controller", "=", controller),
                        new QFilter("contraster", "=", contraster),
                        new QFilter("controlitem", "=", controlitem),
                        new QFilter("contrastitem", "=", contrastitem),
                        new QFilter("enable", "=", Boolean.TRUE)});
        // Without an enabled matching type the scheme table is not queried.
        if (toleranceType == null){
            return false;
        }
        Long toleranceTypeId = toleranceType.getLong("id");

        // Unlike the type lookup, this one goes through the cache, and only its presence matters.
        DynamicObject toleranceScheme = BusinessDataServiceHelper.loadSingleFromCache("ap_tolerancescheme",
                new QFilter[]{new QFilter("controller", "=", controller),
                        new QFilter("contraster", "=", contraster),
                        new QFilter("entry.e_tolerancetypeid", "=", toleranceTypeId),
                        new QFilter("enable", "=", Boolean.TRUE)});
        return toleranceScheme != null;
    }
}
