/*
 * Handles a business event carrying a JSON list of maps. For each map, it freezes or unfreezes the
 * listed bills according to the map's overpayment flag, using a service chosen by entity.
 */
package kd.fi.arapcommon.service.event;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.service.freeze.AbstractFinApPrePayFreezeService;
import kd.fi.arapcommon.service.freeze.ConmBillIsOverPayChangeFreeze;
import kd.fi.arapcommon.service.freeze.PurOrderBillIsOverPayChangeFreeze;
import kd.fi.arapcommon.service.freeze.StcpBillIsOverPayChangeFreeze;

/**
 * 采购单、合同、委外订单的是否允许超额支付变更时，进行冻结或解冻。
 */
public class PurBillIsOverPayChange implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(PurBillIsOverPayChange.class);

    @Override
    public Object handleEvent(KDBizEvent e) {
        String source = e.getSource();
        String eventNumber = e.getEventNumber();
        logger.info("采购变更按履约支付：事件编码==>{}，事件参数==>{}", eventNumber, source);

        List<Map<String, Object>> params = SerializationUtils.fromJsonStringToList(e.getSource(), Map.class);
        // Only a null parse stops handling early. The method returns null in every case.
        if (params == null) {
            logger.info("params is null");
            return null;
        }

        for (Map<String, Object> param : params) {
            // 实体编码
            String entityNo = (String) param.get("entityno");
            // billids must be a String holding a JSON array; the set built from it then drops
            // duplicate ids.
            List<Long> billIds = SerializationUtils.fromJsonStringToList((String) param.get("billids"), Long.class);
            Set<Long> coreBillIds = new HashSet<>(billIds);
            // 不允许超额支付时冻结，否则解冻
            boolean freeze = "false".equalsIgnoreCase((String) param.get("isallowoverpay"));
            // 按单据类型选择冻结服务
            AbstractFinApPrePayFreezeService service = "pm_purorderbill".equals(entityNo) ? new PurOrderBillIsOverPayChangeFreeze(): "conm_purcontract".equals(entityNo) ? new ConmBillIsOverPayChangeFreeze() : new StcpBillIsOverPayChangeFreeze();
            // Only a flag of false, in any letter case, freezes. True, any other text or a missing
            // isallowoverpay unfreezes. Entities other than pm_purorderbill and conm_purcontract,
            // including unknown ones, go to StcpBillIsOverPayChangeFreeze.
            service.freeze(coreBillIds, freeze);
        }
        return null;
    }
}
