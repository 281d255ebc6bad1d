/*
 * Holds one edit log item: a property name, its property type and the recording time, already
 * formatted as text, behind plain getters and setters.
 */
package kd.fi.arapcommon.vo.log;

/**
 * 单据编辑日志的基本信息：属性名、属性类型和记录时间
 */
public class BillLogInfo {

    private String propertyName;

    private PropertyTypeEnum propertyType;

    /**
     * 记录时间，格式化后的文本
     */
    private String time;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public PropertyTypeEnum getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(PropertyTypeEnum propertyType) {
        this.propertyType = propertyType;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Builds debug text with the name and time in single quotes; a null field prints as the
        // word null.
        return "BillLogInfo{" +
                "propertyName='" + propertyName + '\'' +
                ", propertyType=" + propertyType +
                ", time='" + time + '\'' +
                '}';
    }
}
