package kd.fi.arapcommon.excecontrol;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 其他单据（收付款单等）的执行控制校验接口
 */
public interface IOthersExecCtrlService {

    /**
     * 校验需要加载的字段
     *
     * @return 字段标识
     */
    Set<String> preparePropertys();

    /**
     * 校验单据
     *
     * @param others 待校验的单据
     * @return key：校验不通过的单据（或分录）id；value：提示信息
     */
    Map<Long, String> validate(DynamicObject[] others);
}
