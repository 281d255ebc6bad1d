package kd.fi.arapcommon.upgrade;

import java.util.Map;

/**
 * 数据拆分升级处理接口
 */
public interface ISplit {

    /**
     * 执行拆分
     *
     * @return 执行结果
     */
    Map<String, Object> execute();
}
