/*
 * Extends BillLogInfo with the details of one field change: the value before and after the change,
 * a parent name, a row number and an fxButton string. It has only fields, accessors and toString,
 * so whoever fills it decides what each value means.
 */
package kd.fi.arapcommon.vo.log;

public class PropertyChangeLogInfo extends BillLogInfo{

    private Object originValue;

    private Object generateValue;

    private String parentName;

    /**
     * A primitive int, so an unset row number reads as 0 and cannot be told apart from a real row
     * 0.
     */
    private int rowNumber;

    private String fxButton;

    public Object getOriginValue() {
        return originValue;
    }

    public void setOriginValue(Object originValue) {
        this.originValue = originValue;
    }

    public Object getGenerateValue() {
        return generateValue;
    }

    public void setGenerateValue(Object generateValue) {
        this.generateValue = generateValue;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    public String getFxButton() {
        return fxButton;
    }

    public void setFxButton(String fxButton) {
        this.fxButton = fxButton;
    }

    @Override
    public String toString() {
        // Only this class's own fields are printed, and nothing inherited from BillLogInfo is
        // shown.
        return "PropertyChangeLogInfo{" +
                "originValue=" + originValue +
                ", generateValue=" + generateValue +
                ", parentName='" + parentName + '\'' +
                ", rowNumber=" + rowNumber +
                ", fxButton='" + fxButton + '\'' +
                '}';
    }
}
