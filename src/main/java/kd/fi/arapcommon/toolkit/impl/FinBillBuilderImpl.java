/*
 * Stores the entity key received from the factory in a final field, so the key cannot change after
 * the builder is constructed.
 */
package kd.fi.arapcommon.toolkit.impl;

import kd.fi.arapcommon.toolkit.IBuildBill;

/**
 * 财务应收应付单（ap_finapbill、ar_finarbill）构建器：应收与应付共用，由 {@link kd.fi.arapcommon.toolkit.BuildBillFactory} 以单据标识创建
 */
public class FinBillBuilderImpl implements IBuildBill {

    private final String entityKey;

    public FinBillBuilderImpl(String entityKey) {
        this.entityKey = entityKey;
    }
}
