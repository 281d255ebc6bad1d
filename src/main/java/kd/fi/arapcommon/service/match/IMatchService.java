package kd.fi.arapcommon.service.match;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 核销匹配服务：判断主方与辅方结算数据能否相互核销
 */
public interface IMatchService {

    /**
     * 匹配
     *
     * @param main 主方结算数据
     * @param asst 辅方结算数据
     * @param schemeVO 结算方案
     * @return 能否核销
     */
    boolean match(BillSettleVO main, BillSettleVO asst, SettleSchemeVO schemeVO);
}
