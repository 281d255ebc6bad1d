/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A bill (or an entry row) that an operation or a conversion works on, with its index among them. Values set
 * under names that the object's type lacks (such as "ConvertSource", the source rows of a converted row) are
 * kept beside the object.
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final Map<String, Object> extraValues = new HashMap<>();

    /** A bill (or row) of an operation, at its index among the operation's bills. */
    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** The bill number of the object (the field its bill type names, else "billno"). */
    public String getBillNo() {
        String field = dataEntity.getDataEntityType() instanceof BillEntityType
                ? ((BillEntityType) dataEntity.getDataEntityType()).getBillNo() : "billno";
        return dataEntity.containsProperty(field) ? dataEntity.getString(field) : null;
    }

    /** The value of a property of the object, or a value kept beside it under that name. */
    public Object getValue(String name) {
        if (extraValues.containsKey(name)) {
            return extraValues.get(name);
        }
        return dataEntity.containsProperty(name) ? dataEntity.get(name) : null;
    }

    /** Sets a property of the object; a name its type lacks is kept beside the object. */
    public void setValue(String name, Object value) {
        if (dataEntity.getDataEntityType().getProperty(name) != null) {
            dataEntity.set(name, value);
        } else {
            extraValues.put(name, value);
        }
    }
}
