package kd.fi.arapcommon.journal.convert;

/**
 * 日记账转换器工厂：按源单类型提供转换器（应付、应收各有实现）
 */
public interface JournalConvertFactory {

    /**
     * 源单类型对应的转换器
     *
     * @param entityKey 源单实体标识
     * @return 转换器
     */
    JournalConverter getConverter(String entityKey);
}
