package kd.fi.arapcommon.service.upgrade;

import kd.fi.arapcommon.vo.UpgradeConfigVO;

/**
 * 数据升级处理接口：升级配置（arap_upgradeconfig）的插件实现此接口
 */
public interface IUpgradeHandle {

    /**
     * 按升级配置分批执行升级
     *
     * @param configVO 升级配置
     */
    void batchExecute(UpgradeConfigVO configVO);
}
