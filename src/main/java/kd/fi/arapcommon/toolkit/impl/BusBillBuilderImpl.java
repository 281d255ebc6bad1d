/*
 * Keeps the entity key passed in by the factory in a final field, fixed for the builder's
 * lifetime.
 */
package kd.fi.arapcommon.toolkit.impl;

import kd.fi.arapcommon.toolkit.IBuildBill;

/**
 * 暂估应收应付单（ap_busbill、ar_busbill）构建器：应收与应付共用，由 {@link kd.fi.arapcommon.toolkit.BuildBillFactory} 以单据标识创建
 */
public class BusBillBuilderImpl implements IBuildBill {

    private final String entityKey;

    public BusBillBuilderImpl(String entityKey) {
        this.entityKey = entityKey;
    }
}
