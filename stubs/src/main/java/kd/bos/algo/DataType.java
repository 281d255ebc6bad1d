/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The type of a data set field.
 */
public class DataType {

    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType DoubleType = new DataType("Double", Double.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", Date.class);
    public static final DataType TimestampType = new DataType("Timestamp", java.sql.Timestamp.class);
    /** A field whose values have no fixed type. */
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /**
     * The data type of a Java value (AnyType for null or other classes).
     */
    public static DataType of(Object value) {
        return value == null ? AnyType : ofClass(value.getClass());
    }

    /**
     * The data type of a Java class (AnyType when none fits).
     */
    public static DataType ofClass(Class<?> c) {
        if (c == null) {
            return AnyType;
        }
        if (String.class == c || Character.class == c) {
            return StringType;
        }
        if (Integer.class == c || Short.class == c || Byte.class == c) {
            return IntegerType;
        }
        if (Long.class == c || java.math.BigInteger.class == c) {
            return LongType;
        }
        if (BigDecimal.class == c) {
            return BigDecimalType;
        }
        if (Double.class == c || Float.class == c) {
            return DoubleType;
        }
        if (Boolean.class == c) {
            return BooleanType;
        }
        if (java.sql.Timestamp.class == c) {
            return TimestampType;
        }
        if (Date.class.isAssignableFrom(c)) {
            return DateType;
        }
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
