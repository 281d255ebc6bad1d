package kd.fi.arapcommon.report.acctage;

import kd.bos.algo.DataSet;

/**
 * 账龄逆算：把单据当前余额还原为查询日期的余额
 */
public interface AcctageAmtReverser {

    /**
     * 逆算余额
     *
     * @param ds 单据明细数据
     * @return 余额已还原的数据
     */
    DataSet reverse(DataSet ds);
}
