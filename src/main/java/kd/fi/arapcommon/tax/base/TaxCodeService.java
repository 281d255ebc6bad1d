package kd.fi.arapcommon.tax.base;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 设置单据明细分录行税码服务基类：子类按税务服务返回的税码重算单据行税率与金额
 */
public abstract class TaxCodeService {

    /** 当前处理单据的实体标识，如 ar_finarbill、ap_busbill */
    protected String entityName;

    /** 是否应收单据（实体标识以 ar_ 开头），应收、应付单据的字段标识不同 */
    protected boolean isAr;

    /**
     * 设置单据明细分录行税码并重算金额
     *
     * @param billList 同一实体的单据
     */
    public abstract void setTax(DynamicObject[] billList);

    /**
     * 按单据初始化实体标识及应收/应付标记
     *
     * @param bill 单据
     */
    protected void initGlobalVariable(DynamicObject bill) {
        this.entityName = bill.getDataEntityType().getName();
        // The prefix decides between receivable and payable field keys, e.g. "ar_finarbill" gives
        // true and "ap_busbill" gives false. A null name leaves isAr false.
        this.isAr = entityName != null && entityName.startsWith("ar_");
    }
}
