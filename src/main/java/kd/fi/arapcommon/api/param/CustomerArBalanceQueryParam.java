/*
 * Criteria holder for a customer receivable balance query: a set of org ids, which starts empty
 * and non-null, plus one counterparty id and one currency id, both defaulting to 0L. Setters
 * replace the values directly and check nothing.
 */
package kd.fi.arapcommon.api.param;

import java.util.HashSet;
import java.util.Set;

public class CustomerArBalanceQueryParam {
    /**
     * 组织id
     */
    private Set<Long> orgIds = new HashSet<>(2);
    /**
     * 往来单位id
     */
    private long asstactId = 0L;
    /**
     * 币种
     */
    private long currencyId = 0L;

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public long getAsstactId() {
        return asstactId;
    }

    public void setAsstactId(long asstactId) {
        this.asstactId = asstactId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }


}
