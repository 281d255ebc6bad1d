/*
 * No-op WriteBackCallBack used by the overloads that take no callback, so the write-back logic can
 * call every hook without null checks.
 */
package kd.fi.arapcommon.service.writeback.base;

import kd.bos.dataentity.entity.DynamicObject;

public class DefaultWriteBackCallBack implements WriteBackCallBack {

    @Override
    public void writeBackInitial(DynamicObject writeBackEntry) { }

    @Override
    public void writeBackFinish(DynamicObject writeBackEntry) { }

    @Override
    public void writeBacking(DynamicObject finBill, DynamicObject writeBackEntry) { }
}
