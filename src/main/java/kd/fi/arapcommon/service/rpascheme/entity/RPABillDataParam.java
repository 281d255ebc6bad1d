/*
 * Carries the options for loading bills in a matching scheme: organization, settle model, filter,
 * date source, time order, dimension rules, entity name, match fields, and whether to load
 * partners. Each setter stores the given value and returns this object, so a caller can chain
 * calls after New(). Fields left unset keep Java defaults: 0 for the id and the model, false for
 * loadPartner, and null for the rest.
 */
package kd.fi.arapcommon.service.rpascheme.entity;

import java.util.List;
import java.util.Set;

public class RPABillDataParam {

    private long orgId;

    /**
     * Read by the bill data loader: 1 selects entry-level fields, and any other value, including
     * the default 0, selects payment-plan fields.
     */
    private int settleModel;

    private String filterCondition;

    private String dateSrc;

    private String timeOrder;

    private List<DimensionMatchInfo> dimensionMatchInfos;

    private String entityName;

    private boolean loadPartner;

    private Set<String> matchFields;

    /**
     * Returns a new instance with every field at its default, ready for chained setters.
     */
    public static RPABillDataParam New(){
        return new RPABillDataParam();
    }

    public long getOrgId() {
        return orgId;
    }

    public RPABillDataParam setOrgId(long orgId) {
        this.orgId = orgId;
        return this;
    }

    public int getSettleModel() {
        return settleModel;
    }

    public RPABillDataParam setSettleModel(int settleModel) {
        this.settleModel = settleModel;
        return this;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public RPABillDataParam setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
        return this;
    }

    public String getDateSrc() {
        return dateSrc;
    }

    public RPABillDataParam setDateSrc(String dateSrc) {
        this.dateSrc = dateSrc;
        return this;
    }

    public String getTimeOrder() {
        return timeOrder;
    }

    public RPABillDataParam setTimeOrder(String timeOrder) {
        this.timeOrder = timeOrder;
        return this;
    }

    public List<DimensionMatchInfo> getDimensionMatchInfos() {
        return dimensionMatchInfos;
    }

    /**
     * Stores the list reference itself, so later changes to the caller's list are seen through
     * this object.
     */
    public RPABillDataParam setDimensionMatchInfos(List<DimensionMatchInfo> dimensionMatchInfos) {
        this.dimensionMatchInfos = dimensionMatchInfos;
        return this;
    }

    public String getEntityName() {
        return entityName;
    }

    public RPABillDataParam setEntityName(String entityName) {
        this.entityName = entityName;
        return this;
    }

    public boolean isLoadPartner() {
        return loadPartner;
    }

    public RPABillDataParam setLoadPartner(boolean loadPartner) {
        this.loadPartner = loadPartner;
        return this;
    }

    public Set<String> getMatchFields() {
        return matchFields;
    }

    public RPABillDataParam setMatchFields(Set<String> matchFields) {
        this.matchFields = matchFields;
        return this;
    }
}
