/*
 * Stand-in for the cost application of the host (see README.md): its check service (cloud fi, app cal,
 * CalCheckService), bound in metadata/fi.cal.CalCheckService.json.
 */
package kd.fi.cal.mservice;

import java.util.HashMap;
import java.util.Map;

/** Whether cost accounting objects to unverifying records: it keeps no cost calculations here, so it never does. */
public class CalCheckServiceImpl {

    /** The records cost accounting refuses, by id with the reason: none. */
    public Map<Object, Object> doService(String para, Object option, Object records) {
        return new HashMap<>(1);
    }
}
