package kd.fi.arapcommon.api.push;

import java.util.List;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.fi.arapcommon.api.param.AssignBillPushParam;

/**
 * @description: 指定下推服务接口：按源单或源单分录生成下游单据
 *
 */
@KSObject
public interface IPushBillService {

    /**
     * 通过源单生成下游单据（默认转换规则）
     *
     * @param sourEntity 源单标识
     * @param paramList 传入参数
     * @return 生成的单据ID
     */
    @KSMethod
    List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList);

    /**
     * 通过源单生成下游单据
     *
     * @param sourEntity 源单标识
     * @param paramList 下推参数
     * @param ruleId 转换规则ID，为空时使用默认规则
     * @return 生成的单据ID
     */
    @KSMethod
    List<Object> assignBillPush(String sourEntity, List<AssignBillPushParam> paramList, String ruleId);

    /**
     * 通过源单分录生成下游单据（默认转换规则）
     *
     * @param sourEntity 源单标识
     * @param sourEntryEntity 源单分录标识
     * @param paramList 传入参数
     * @return 生成的单据ID
     */
    @KSMethod
    List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList);

    /**
     * 通过源单分录生成下游单据
     *
     * @param sourEntity 源单标识
     * @param sourEntryEntity 源单分录标识
     * @param paramList 分录下推参数
     * @param ruleId 转换规则ID，为空时使用默认规则
     * @return 生成的单据ID
     */
    @KSMethod
    List<Object> assignBillEntryPush(String sourEntity, String sourEntryEntity, List<AssignBillPushParam> paramList, String ruleId);

    /**
     * 服务名称（ServiceNameEnum 的值）：扩展插件按此名称登记下推后可修改的字段
     *
     * @return 服务名称
     */
    String getServiceName();
}
