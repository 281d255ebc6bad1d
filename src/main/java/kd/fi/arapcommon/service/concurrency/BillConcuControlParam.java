/*
 * Parameters for a concurrency-control request: the bill entity, the business scenario and the set
 * of bill ids. A flag says whether to retry when the lock cannot be obtained. The biz string is
 * what BillConcuCtrlStrategyFactory uses to look up the configured strategy.
 */
package kd.fi.arapcommon.service.concurrency;

import java.io.Serializable;
import java.util.Set;

/**
 * 单据并发控制参数实体
 */
public class BillConcuControlParam implements Serializable {

    /**
     * 单据实体
     */
    private String billEntity;

    /**
     * 业务场景
     *
     * @see ConcuCtrlBizEnum
     */
    private String biz;

    /**
     * Ids
     */
    private Set<Long> billIds;

    /**
     * 申请锁失败，是否需要进行重试
     */
    private boolean needWait = true;


    /**
     * @param billEntity 单据实体
     * @param biz        业务场景
     * @param billIds    billIds
     * @see ConcuCtrlBizEnum
     */
    public BillConcuControlParam(String billEntity, String biz, Set<Long> billIds) {
        // This constructor keeps needWait at its default of true, so a failed lock attempt is
        // retried.
        this.billEntity = billEntity;
        this.biz = biz;
        // The caller's set is stored as given, so later changes to that set are visible through
        // getBillIds.
        this.billIds = billIds;
    }

    public BillConcuControlParam(String billEntity, String biz, Set<Long> billIds, boolean needWait) {
        this.billEntity = billEntity;
        this.biz = biz;
        this.billIds = billIds;
        // Pass false to make a failed lock attempt give up without retrying.
        this.needWait = needWait;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public String getBiz() {
        return biz;
    }

    public void setBiz(String biz) {
        this.biz = biz;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }

    public boolean isNeedWait() {
        return needWait;
    }

    public void setNeedWait(boolean needWait) {
        this.needWait = needWait;
    }

    @Override
    public String toString() {
        return "BillConcuControlParam{" +
                "billEntity='" + billEntity + '\'' +
                ", biz='" + biz + '\'' +
                ", billIds=" + billIds + '\'' +
                ", needWait=" + needWait +
                '}';
    }
}
