/*
 * Describes one field mapping from a source bill field, with its entity and site (bill head or
 * entry), to an adjustment bill field and its site. The six string properties are set through
 * setters, and equals and hashCode compare all six. Two mappings with the same six values are
 * therefore the same key in a hash map or set, so duplicates collapse into one.
 */
package kd.fi.arapcommon.vo.adjexch;

import java.io.Serializable;
import java.util.Objects;

/**
 * 调汇单字段映射：源单字段（所在位置）到调汇单字段（所在位置）。六个属性都相同的映射视为同一个。
 */
public class BillFieldMappingVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 源单实体
     */
    private String srcBillEntity;

    /**
     * 源单字段
     */
    private String srcField;

    /**
     * 源单字段所在位置：单据实体或分录标识
     */
    private String srcFieldSite;

    /**
     * 调汇单实体
     */
    private String targetBillEntity;

    /**
     * 调汇单字段
     */
    private String targetField;

    /**
     * 调汇单字段所在位置：单据实体或分录标识
     */
    private String targetFieldSite;

    public String getSrcBillEntity() {
        return srcBillEntity;
    }

    public void setSrcBillEntity(String srcBillEntity) {
        this.srcBillEntity = srcBillEntity;
    }

    public String getSrcField() {
        return srcField;
    }

    public void setSrcField(String srcField) {
        this.srcField = srcField;
    }

    public String getSrcFieldSite() {
        return srcFieldSite;
    }

    public void setSrcFieldSite(String srcFieldSite) {
        this.srcFieldSite = srcFieldSite;
    }

    public String getTargetBillEntity() {
        return targetBillEntity;
    }

    public void setTargetBillEntity(String targetBillEntity) {
        this.targetBillEntity = targetBillEntity;
    }

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public String getTargetFieldSite() {
        return targetFieldSite;
    }

    public void setTargetFieldSite(String targetFieldSite) {
        this.targetFieldSite = targetFieldSite;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also returns false for null, and it accepts subclasses.
        if (!(obj instanceof BillFieldMappingVO)) {
            return false;
        }
        BillFieldMappingVO other = (BillFieldMappingVO) obj;
        // Objects.equals counts two nulls as equal, so mappings that leave the same properties
        // unset still match.
        return Objects.equals(srcBillEntity, other.srcBillEntity) && Objects.equals(srcField, other.srcField)
                && Objects.equals(srcFieldSite, other.srcFieldSite)
                && Objects.equals(targetBillEntity, other.targetBillEntity)
                && Objects.equals(targetField, other.targetField)
                && Objects.equals(targetFieldSite, other.targetFieldSite);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the six properties that equals compares, so equal mappings land in the
        // same bucket. A property changed after the object is stored in a HashSet or HashMap
        // leaves it filed under its old hash.
        return Objects.hash(srcBillEntity, srcField, srcFieldSite, targetBillEntity, targetField, targetFieldSite);
    }
}
