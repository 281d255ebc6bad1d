/*
 * Static, non-final keys for error-check entry fields, shared by every piece of code that reads
 * them.
 */
package kd.fi.arapcommon.model;

public class ErrCheckModel {

    public static String ENTRY_BILLNO = "billno";
    public static String ENTRY_BILLID = "billid";
    public static String ENTRY_JOURNALID = "journalid";
    public static String ENTRY_SOURCEBILL = "sourcebill";
    public static String ENTRY_CHECKITEM = "checkitem";

}
