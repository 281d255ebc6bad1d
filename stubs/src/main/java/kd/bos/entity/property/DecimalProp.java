/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;

/**
 * A decimal field (default 0) with its precision (digits) and scale (decimals).
 */
public class DecimalProp extends FieldProp {

    private int precision = 23;
    private int scale = 10;

    public DecimalProp(String name) {
        super(name, BigDecimal.class, BigDecimal.ZERO);
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
