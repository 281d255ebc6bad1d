/*
 * Contract for the invokers created by CallOrderConServiceFactory. initParam takes the
 * CallSCMCParam, and the two invoke overloads take the settled records with the bill headers, the
 * second one also with the entry rows.
 */
package kd.fi.arapcommon.service.settle.callscmc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordVO;

public interface ICallOrderConInvoker {

    /**
     * 应收应付结算调用采销接口，参数初始化
     * @param callSCMCParam 调用采销接口的参数实体类
     */
    void initParam(CallSCMCParam callSCMCParam);

    /**
     * 应收应付结算调用采销接口
     * @param settledRecords 结算记录
     */
    void invoke(List<SettleRecordVO> settledRecords, DynamicObject[] settleBillset);

    /**
     * 应收应付结算调用采销接口
     * @param settledRecords 结算记录
     */
    void invoke(List<SettleRecordVO> settledRecords, DynamicObject[] settleBillsets, DynamicObject[] settleEntrys);

}
