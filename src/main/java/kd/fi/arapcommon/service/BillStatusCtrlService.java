/*
 * Tells whether a bill with a given status may be changed, using a config switch read once per
 * instance.
 */
package kd.fi.arapcommon.service;

import kd.fi.arapcommon.util.StdConfig;

public class BillStatusCtrlService {
    private boolean firstExecute = true;
    private boolean isCtrl;

    public boolean isCanChange(String status){
        if(firstExecute){
            String isCtrlAuditPropertyChanged = StdConfig.get("isCtrlAuditPropertyChanged");
            // A missing setting counts as true, so control is on by default. Under control only
            // "A" or "B" may change.
            isCtrl = isCtrlAuditPropertyChanged==null||"true".equals(isCtrlAuditPropertyChanged);
            firstExecute = false;
        }
        if(isCtrl){
            return "A".equals(status)||"B".equals(status);
        }
        return true;
    }

}
