package kd.fi.arapcommon.init;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 总账取数方案引入接口：把总账余额行转换为某类应收应付单据的引入数据
 */
public interface ISchemeImport {

    /**
     * 转换余额数据
     *
     * @param balanceList 总账余额行
     * @param entry 取数方案分录
     * @return 单据引入数据，一个 Map 一张单据
     */
    List<Map<String, Object>> convert(List<Map<String, Object>> balanceList, DynamicObject entry);
}
