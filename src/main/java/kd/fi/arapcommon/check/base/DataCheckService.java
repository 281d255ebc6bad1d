package kd.fi.arapcommon.check.base;

import kd.bos.orm.query.QFilter;

/**
 * 健康巡查插件：先设置巡查范围，再取巡查结果
 */
public interface DataCheckService {

    /**
     * 设置巡查范围（组织、创建日期及更多条件）
     *
     * @param filter 巡查过滤条件，可为空
     */
    void setQFilter(QFilter filter);

    /**
     * 执行巡查
     *
     * @return 异常单据
     */
    CheckResult getCheckResult();
}
