package kd.fi.arapcommon.api.settle;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.arapcommon.api.param.SettleResult;

/**
 * @description: 反结算接口
 *
 */
@KSObject
public interface IUnSettleService {

    /**
     * 根据传入的单据标识和单据id查询结算记录并反结算
     * 此接口会同时查询主方结算记录，以及相反方结算记录
     *
     * @param billEntity 单据标识 ar_finarbill、ap_finapbill
     * @param billIds 单据id
     */
    @KSMethod
    SettleResult unSettleByBillId(String billEntity, Set<Long> billIds);

    /**
     * 根据传入的单据标识和单据编号查询结算记录并反结算
     * 此接口会同时查询主方结算记录，以及相反方结算记录
     *
     * @param billEntity 单据标识 ar_finarbill、ap_finapbill
     * @param billNos 单据编号
     */
    @KSMethod
    SettleResult unSettleByBillNo(String billEntity, Set<String> billNos);

    /**
     * 根据传入的结算记录id直接反结算
     *
     * @param settleRecordIds 结算记录id
     */
    @KSMethod
    SettleResult unSettleBySettleRecordId(Set<Long> settleRecordIds);

    /**
     * 查询已过滤的结算记录，然后反结算
     *
     * @param settleRecordFilter 结算记录过滤条件
     */
    @KSMethod
    SettleResult unSettleBySettleRecordFilter(QFilter[] settleRecordFilter);
}
