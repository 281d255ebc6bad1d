/*
 * Null-object strategy: addCtrl and releaseCtrl both return at once, so callers can use it in
 * place of a real lock without any special cleanup.
 */
package kd.fi.arapcommon.service.concurrency;

/**
 * 不加锁策略：不做任何并发控制，用于没有控制参数或配置为 no_ctrl 的场景
 */
public class NoLockCtrlStrategy implements IBillConcurrencyCtrlStrategy {

    @Override
    public void addCtrl() {
        // 不加锁
    }

    @Override
    public void releaseCtrl() {
        // 没有需要释放的锁
    }
}
