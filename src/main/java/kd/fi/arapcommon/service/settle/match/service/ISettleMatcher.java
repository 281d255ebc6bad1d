package kd.fi.arapcommon.service.settle.match.service;

import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * 结算数据一对一匹配
 */
public interface ISettleMatcher {

    /**
     * 初始化方案等参数
     */
    void initParam(SettleMatcherParam param);

    /**
     * 判断主方与辅方数据是否匹配
     */
    boolean match(BillSettleVO main, BillSettleVO asst);
}
