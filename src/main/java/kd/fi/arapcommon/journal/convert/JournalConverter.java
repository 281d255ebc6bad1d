package kd.fi.arapcommon.journal.convert;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据转日记账转换器
 */
public interface JournalConverter {

    /**
     * 把同一类型的单据转换成日记账（未保存）
     *
     * @param sourceBills 源单
     * @return 日记账
     */
    List<DynamicObject> convert(DynamicObject[] sourceBills);
}
