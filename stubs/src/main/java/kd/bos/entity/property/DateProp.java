/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.property;

import java.text.SimpleDateFormat;

/**
 * A date field (default none).
 */
public class DateProp extends DateTimeProp {

    public DateProp(String name) {
        super(name);
    }

    @Override
    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
