/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/**
 * The licence service. The stand-in has no licence installed: every check refuses, with a message
 * naming what was asked for, and there is no product version.
 */
public class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /** The version of the installed product licence; null, as none is installed. */
    public static String getProductVersion() {
        return null;
    }

    /** Whether the current user may use the licence group (performance group) of the number. */
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return refuse("无许可：许可分组 " + groupNumber + " 未授权。");
    }

    /** Whether the user belongs to the licence group of the id. */
    public static LicenseCheckResult checkUserInGroup(Long userId, Long groupId) {
        return refuse("无许可：用户 " + userId + " 不在许可分组 " + groupId + " 中。");
    }

    /** Whether the user may use the business object of the application. */
    public static LicenseCheckResult checkByAppAndBizObj(String appId, String bizObjNumber, Long userId) {
        return refuse("无许可：用户 " + userId + " 没有应用 " + appId + " 的业务对象 " + bizObjNumber + " 的许可。");
    }

    private static LicenseCheckResult refuse(String msg) {
        return new LicenseCheckResult(false, msg, null);
    }
}
