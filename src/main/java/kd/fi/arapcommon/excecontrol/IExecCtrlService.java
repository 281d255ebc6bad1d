package kd.fi.arapcommon.excecontrol;

/**
 * 执行控制接口：执行规则（arap_execcontrol）按编码登记的自定义控制服务。
 *
 * @param <T> 服务的类型标记，实现类统一为 Object
 */
public interface IExecCtrlService<T> {

    /**
     * 执行控制
     *
     * @param params 控制参数，由调用方按编码约定传入
     * @return 控制结果，由调用方按编码约定读取，可以为 null
     */
    <T> T execute(Object... params);
}
