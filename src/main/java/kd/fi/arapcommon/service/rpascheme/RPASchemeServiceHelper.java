/*
 * Reports whether config isRPASettleAfterMatch equals the exact string "true".
 */
package kd.fi.arapcommon.service.rpascheme;

import kd.fi.arapcommon.util.StdConfig;

public class RPASchemeServiceHelper {

	public static boolean isAfterMatch() {
		String isAfterMatch = StdConfig.get("isRPASettleAfterMatch");

		return "true".equals(isAfterMatch);
	}

}
