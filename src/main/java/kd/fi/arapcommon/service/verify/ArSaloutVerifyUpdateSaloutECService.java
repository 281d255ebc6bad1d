/*
 * Runs as a distributed-transaction sub-step that pushes accumulated verify quantities back to
 * sales outbound entries. doExecute reads three maps from the CommonParam: "ids" (outbound bill id
 * to entry ids), "qty" and "baseqty" (both keyed by entry id). It flattens them into one row map
 * per entry and sends the rows to the im IVerifyService arVerifyUpdJoinQty service inside a new
 * local transaction. Idempotence properties are generated from this class's name and the incoming
 * param.
 */
package kd.fi.arapcommon.service.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.kdtx.ec.service.DefaultECServiceIdempotentProperties;

/**
 * 核销子事务：销售出库-更新累计核销数量 EC
 */
public class ArSaloutVerifyUpdateSaloutECService extends BaseECService implements IdempotentService {
	protected static final Log logger = LogFactory.getLog(ArSaloutVerifyUpdateSaloutECService.class);

	@Override
	protected DtxResponse doExecute(Object param, Object lastParam) throws Exception {
		CommonParam ecParam = (CommonParam) param;
		Map<Long, Set<Long>> assIdAndAssEntries = (Map<Long, Set<Long>>) ecParam.get("ids");
		Map<Long, BigDecimal> entryIdAndAssVerifyQty = (Map<Long, BigDecimal>) ecParam.get("qty");
		Map<Long, BigDecimal> entryIdAndAssVerifyBaseQty = (Map<Long, BigDecimal>) ecParam.get("baseqty");

		// Each row holds id, entryid, qty and baseqty, which is the shape passed to
		// arVerifyUpdJoinQty.
		List<Map<String, Object>> params = new ArrayList<>(8);
		for (Map.Entry<Long, Set<Long>> assIdAndAssEntry : assIdAndAssEntries.entrySet()) {
			Long key = assIdAndAssEntry.getKey();//出库单id
			Set<Long> value = assIdAndAssEntry.getValue();//出库单分录id
			for (Long entryId : value) {
				Map<String, Object> tempParam = new HashMap<>(8);
				BigDecimal qty = entryIdAndAssVerifyQty.get(entryId);//核销数量
				BigDecimal baseQty = entryIdAndAssVerifyBaseQty.get(entryId);//核销基本数量
				// An entry missing either quantity is skipped silently. For example, bill 10 with
				// entries {1, 2}, where only entry 1 has both qty and baseqty, produces one row
				// {id:10, entryid:1, ...}. If no entry qualifies, an empty list is still sent.
				if (qty != null && baseQty != null) {
					tempParam.put("id", key);
					tempParam.put("entryid", entryId);
					tempParam.put("qty", qty);
					tempParam.put("baseqty", baseQty);
					params.add(tempParam);
				}
			}
		}
		// requiresNew opens a separate transaction for the remote call. On any exception it is
		// marked for rollback and the exception is rethrown, so the failure still reaches the
		// distributed-transaction caller.
		try (TXHandle tx = TX.requiresNew("verifyUpdateSal")) {
			try {
				logger.info("ArSaloutVerifyUpdateSaloutECService.params:" + params);
				DispatchServiceHelper.invokeBizService("scmc", "im", "IVerifyService",
						"arVerifyUpdJoinQty", new Object[]{params});
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}
		logger.info("ArSaloutVerifyUpdateSaloutECService.end");
		// Success returns a null response; failures surface only as thrown exceptions.
		return null;
	}

	@Override
	public IdempotentProperties getIdempotentProperties(Object param, Object lastParam) {
		// The idempotency key is built from this class's name together with the given param.
		return DefaultECServiceIdempotentProperties.generate(this.getClass().getName(), param);
	}
}
