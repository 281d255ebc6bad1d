/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.property;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date and time field (default none).
 */
public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name) {
        super(name, Date.class, null);
    }

    /** The format the field shows its value in. */
    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
