/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.sdk.fi.ap.extpoint.dap;

import java.util.Map;

/**
 * Extension points FI_AP_AFTER_VOUCHER_EXTEND / FI_AR_AFTER_VOUCHER_EXTEND: after vouchers of bills were generated or
 * deleted.
 */
public interface IAfterGenerateVoucherExt {

    /** billPkMap: bill id to voucher id. */
    void afterGenerateVoucher(String voucherOpValue, String billEntityNumber, Map<Long, Long> billPkMap);
}
