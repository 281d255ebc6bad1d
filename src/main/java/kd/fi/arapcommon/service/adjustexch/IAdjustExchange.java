/*
 * Declares the exchange-adjustment entry point for one bill type, org, settle mode and period,
 * given rates and quotations.
 */
package kd.fi.arapcommon.service.adjustexch;

import java.math.BigDecimal;
import java.util.Map;

import kd.fi.arapcommon.vo.adjexch.AdjustExchangeResult;

public interface IAdjustExchange {
    AdjustExchangeResult adjustExchange(String billType, long orgId, boolean isMaterialSettle, Long periodId, Map<String, BigDecimal> exchangeRateMap, Map<String, String> quotationMap);
}
