package kd.fi.arapcommon.report.acctagev2;

import kd.bplat.scmc.report.conf.SrcBlockConf;

/**
 * 账龄分析中一种源单的取数：按报表参数修改该源单的取数块（条件、逆算转换）
 */
public interface IAcctage {

    /**
     * 修改源单取数块
     *
     * @param blockConf 源单取数块配置
     */
    void modifyBlock(SrcBlockConf blockConf);
}
