/*
 * Stand-in for the purchase application of the host (see README.md): its generic bill service (cloud scm,
 * app pur, IBillGenericService), bound in metadata/scm.pur.IBillGenericService.json.
 */
package kd.scm.pur.mservice;

/** The purchase application's settings that AR and AP read. */
public class BillGenericServiceImpl {

    /** Whether supplier collaboration is configured: it is not, here. */
    public Boolean isCQConfig() {
        return Boolean.FALSE;
    }
}
