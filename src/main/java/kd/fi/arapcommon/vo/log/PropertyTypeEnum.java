package kd.fi.arapcommon.vo.log;

/**
 * 编辑日志记录的属性类型
 */
public enum PropertyTypeEnum {

    /**
     * 字段
     */
    FIELD
}
