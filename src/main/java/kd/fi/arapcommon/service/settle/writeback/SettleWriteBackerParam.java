/*
 * Holds the two inputs that a settlement write-back step works from: the settlement scheme and the
 * entity name. They can be set together through the two-argument constructor or one at a time
 * through the setters.
 */
package kd.fi.arapcommon.service.settle.writeback;

import kd.fi.arapcommon.vo.SettleSchemeVO;

public class SettleWriteBackerParam {

    /***
     * 核销方案
     */
    private SettleSchemeVO scheme;
    /***
     * 实体
     *
     */
    private String entityName;

    /**
     * Leaves both fields null until the setters are called.
     */
    public SettleWriteBackerParam() {
    }

    public SettleWriteBackerParam(SettleSchemeVO scheme, String entityName) {
        this.scheme = scheme;
        this.entityName = entityName;
    }

    public SettleSchemeVO getScheme() {
        return scheme;
    }

    public void setScheme(SettleSchemeVO scheme) {
        this.scheme = scheme;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }


}
