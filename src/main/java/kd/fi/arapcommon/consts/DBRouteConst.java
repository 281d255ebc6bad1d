/*
 * Shared DBRoute instances for the ap, ar, fi, cas, basedata, cal, taxc and wf routes, so callers
 * reuse one instance per route name.
 */
package kd.fi.arapcommon.consts;

import kd.bos.db.DBRoute;

public class DBRouteConst {
    public static final DBRoute AP = new DBRoute("ap");
    public static final DBRoute AR = new DBRoute("ar");
    public static final DBRoute FI = new DBRoute("fi");
    public static final DBRoute CAS = new DBRoute("cas");
    public static final DBRoute BASEDATA = new DBRoute("basedata");
    public static final DBRoute CAL = new DBRoute("cal");

    public static final DBRoute TAXC = new DBRoute("taxc");

    public static final DBRoute WF = new DBRoute("wf");
}
