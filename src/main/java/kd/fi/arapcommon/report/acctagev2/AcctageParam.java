/*
 * Holds the report's query settings as a serializable bean: organisation, currency and
 * counterparty choices, the entities and entry to read, the query date, bill and payment types,
 * extra filters, grouping and display switches. AbstractAcctage reads it from the report context
 * under this class's name. Its modifyBlock turns on recoverHistoryData, and its
 * exchange-adjustment filter reads asstactType, asstactPks, currencyIds and isShowLocalAmt. No
 * setter validates or copies its input.
 */
package kd.fi.arapcommon.report.acctagev2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.report.acctage.AcctageGroup;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class AcctageParam implements Serializable {
    /**
     * A fixed id keeps objects serialized earlier readable after compatible field changes;
     * serialization itself succeeds only if the held lists, DynamicObjects, QFilters and groups
     * are serializable too.
     */
    private static final long serialVersionUID = 8748316599819601886L;

    private List<Object> orgIds;
    /**
     * Null or empty means no currency condition in the exchange-adjustment filter, which checks it
     * with ObjectUtils.isEmpty.
     */
    private List<Object> currencyIds;
    /**
     * An empty value adds no counterparty-type condition to the exchange-adjustment filter.
     */
    private String asstactType;
    /**
     * Null or an empty list adds no counterparty condition.
     */
    private List<Object> asstactPks;
    @Deprecated
    private String entity;
    private Set<String> entities;
    private String entryName;
    private Date queryDate;
    /**
     * Null until setCompareDateField is called; left holds the field and right its alias.
     */
    private Pair<String, String> compareDateField;
    /**
     * Starts as an empty list, so getBillTypes returns null only after setBillTypes(null).
     */
    private List<DynamicObject> billTypes = new LinkedList<>();
    private String paymentType;
    private List<Object> paymentTypePks;
    /**
     * Starts empty with room for eight; getFilters hands out this list itself, so callers may
     * append to it.
     */
    private List<QFilter> filters = new ArrayList<>(8);
    private boolean isHyperLinkClick;
    /**
     * Defaults to false; AbstractAcctage.modifyBlock sets it to true before preparing each block.
     */
    private boolean recoverHistoryData;
    private List<AcctageGroup> groups;
    /**
     * When false, AbstractAcctage.getAdjExchFilter returns null instead of a filter.
     */
    private boolean isShowLocalAmt;
    private boolean isShowByBill;
    private boolean containsUnaudit;
    private boolean isOnlyContainsAmount;

    public List<Object> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Object> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Object> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Object> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public List<Object> getAsstactPks() {
        return asstactPks;
    }

    public void setAsstactPks(List<Object> asstactPks) {
        this.asstactPks = asstactPks;
    }

    @Deprecated
    public String getEntity() {
        return entity;
    }

    @Deprecated
    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Set<String> getEntities() {
        return entities;
    }

    public void setEntities(Set<String> entities) {
        this.entities = entities;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public List<DynamicObject> getBillTypes() {
        return billTypes;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it show here.
     */
    public void setBillTypes(List<DynamicObject> billTypes) {
        this.billTypes = billTypes;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public List<Object> getPaymentTypePks() {
        return paymentTypePks;
    }

    public void setPaymentTypePks(List<Object> paymentTypePks) {
        this.paymentTypePks = paymentTypePks;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public boolean isHyperLinkClick() {
        return isHyperLinkClick;
    }

    public void setHyperLinkClick(boolean isHyperLinkClick) {
        this.isHyperLinkClick = isHyperLinkClick;
    }

    public boolean isRecoverHistoryData() {
        return recoverHistoryData;
    }

    public void setRecoverHistoryData(boolean recoverHistoryData) {
        this.recoverHistoryData = recoverHistoryData;
    }

    public List<AcctageGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<AcctageGroup> groups) {
        this.groups = groups;
    }

    /**
     * Each call replaces the pair; for example, ("duedate", "cmpdate") gives getLeft "duedate" and
     * getRight "cmpdate".
     */
    public void setCompareDateField(String field, String alias) {
        this.compareDateField = new MutablePair<>(field, alias);
    }

    /**
     * Typed as an immutable-looking Pair, yet the object is a MutablePair.
     */
    public Pair<String, String> getCompareDateField() {
        return compareDateField;
    }

    public boolean isShowLocalAmt() {
        return isShowLocalAmt;
    }

    public void setShowLocalAmt(boolean isShowLocalAmt) {
        this.isShowLocalAmt = isShowLocalAmt;
    }

    public boolean isShowByBill() {
        return isShowByBill;
    }

    public void setShowByBill(boolean isShowByBill) {
        this.isShowByBill = isShowByBill;
    }

    public boolean isContainsUnaudit() {
        return containsUnaudit;
    }

    public void setContainsUnaudit(boolean containsUnaudit) {
        this.containsUnaudit = containsUnaudit;
    }

    public boolean isOnlyContainsAmount() {
        return isOnlyContainsAmount;
    }

    public void setOnlyContainsAmount(boolean onlyContainsAmount) {
        isOnlyContainsAmount = onlyContainsAmount;
    }
}
