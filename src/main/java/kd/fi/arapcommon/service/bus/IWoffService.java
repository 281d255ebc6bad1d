package kd.fi.arapcommon.service.bus;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.vo.Result;

/**
 * 业务单据冲回服务：财务单审核、删除时对其上游业务单据整单冲回或撤销冲回
 */
public interface IWoffService {

    /**
     * 按财务单整单冲回上游业务单据
     *
     * @param finBills 财务单
     * @param woffRuleId 冲回转换规则id
     * @return 处理结果
     */
    Result wholeWoffBill(DynamicObject[] finBills, String woffRuleId) throws KDBizException;

    /**
     * 财务单删除时撤销整单冲回
     *
     * @param finBills 财务单
     * @return 处理结果
     */
    Result wholeDelWoffBill(DynamicObject[] finBills) throws KDBizException;
}
