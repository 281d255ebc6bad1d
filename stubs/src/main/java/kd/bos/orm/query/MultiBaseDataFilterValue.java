/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.orm.query;

import java.io.Serializable;

/**
 * A filter value for a field that may reference objects of several entities: the value to compare and the
 * reference property through which the compared property is reached.
 */
public class MultiBaseDataFilterValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private String joinProperty;
    private final Object value;

    public MultiBaseDataFilterValue(String joinProperty, Object value) {
        this.joinProperty = joinProperty;
        this.value = value;
    }

    public String getJoinProperty() {
        return joinProperty;
    }

    public void setJoinProperty(String joinProperty) {
        this.joinProperty = joinProperty;
    }

    /** The value compared. */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
