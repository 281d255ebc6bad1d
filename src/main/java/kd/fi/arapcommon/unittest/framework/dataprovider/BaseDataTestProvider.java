/*
 * Returns the shared base-data records for tests, such as organisations, partners, currencies,
 * properties and periods. Each public getter first calls BaseDataPreparer.prepare() and then reads
 * one of its static DynamicObject fields. The getters re-resolve that object against the database
 * and do not return it blindly. getLatestData matches by number, and getLatestDataForperiod
 * matches by name. One getter also resets the AP and AR initialisation dates of its organisation
 * before returning it.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * description: 基础资料测试数据提供者
 *
 */
public class BaseDataTestProvider {

    /**
     * prepare() runs before the static field is read, as in every getter in this class.
     */
    public static DynamicObject getUnInitOrg() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.unInitOrg);
    }

    public static DynamicObject getUnInitOrg2() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.unInitOrg2);
    }

    public static DynamicObject getUnInitOrg3() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.unInitOrg3);
    }

    public static DynamicObject getDetailInitOrg() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.detailInitOrg);
    }

    public static DynamicObject getPlanInitOrg() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.planInitOrg);
    }

    public static DynamicObject getDetailInitOrg2() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.detailInitOrg2);
    }

    public static DynamicObject getPlanInitOrg2() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.planInitOrg2);
    }

    public static DynamicObject getIntertemporalOrg() {
        BaseDataPreparer.prepare();
        // The organisation is resolved first because its id is needed to filter the ap_init and
        // ar_init records below.
        DynamicObject intertemporalOrg = getLatestData(BaseDataPreparer.intertemporalOrg);
        // 将应付、应收初始化的当前日期重置为启用日期
        DynamicObject[] apInit = BusinessDataServiceHelper.load("ap_init",
                "startdate,currentdate", new QFilter[]{ new QFilter("org", "=",
                        intertemporalOrg.getLong("id")) });
        // Only the first loaded record is changed, and an empty result would fail at index 0.
        // Setting currentdate back to startdate puts the organisation at its start period again
        // each time this getter is called.
        apInit[0].set("currentdate", apInit[0].getDate("startdate"));
        // The change is saved right away, so it is in the database before the organisation is
        // returned to the test.
        SaveServiceHelper.save(apInit);
        DynamicObject[] arInit = BusinessDataServiceHelper.load("ar_init",
                "startdate,currentdate", new QFilter[]{ new QFilter("org", "=",
                        intertemporalOrg.getLong("id")) });
        arInit[0].set("currentdate", arInit[0].getDate("startdate"));
        SaveServiceHelper.save(arInit);
        return intertemporalOrg;
    }

    public static DynamicObject getAdjExchOrg() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.adjExchOrg);
    }

    public static DynamicObject getAdjExchOrg2() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.adjExchOrg2);
    }

    /**
     * 获取坏账组织
     * 
     * @return 坏账组织
     */
    public static DynamicObject getBadDebtOrg() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.badDebtOrg);
    }

    public static DynamicObject getCustomer() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.customer);
    }

    public static DynamicObject getSupplier() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.supplier);
    }

    public static DynamicObject getUser() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.user);
    }

    public static DynamicObject getMaterial() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.material);
    }

    public static DynamicObject getExpenseItem() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.expenseItem);
    }

    public static DynamicObject getPayProperty() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.payProperty);
    }

    /**
     * 获取按金额基准的付款属性
     * 
     * @return 付款属性
     */
    public static DynamicObject getPayPropertyByAmtBenchmark() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.payPropertyByAmtBenchmark);
    }

    public static DynamicObject getPaymentType() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.paymentType);
    }

    public static DynamicObject getCurrencyCNY() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.currencyCNY);
    }

    public static DynamicObject getCurrencyUSD() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.currencyUSD);
    }

    public static DynamicObject getExtrateTable() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.extrateTable);
    }

    public static DynamicObject getTaxRate() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.taxRate);
    }

    public static DynamicObject getRecProperty() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.recProperty);
    }

    /**
     * 获取按金额基准的收款属性
     * 
     * @return 收款属性
     */
    public static DynamicObject getRecPropertyAmtBenchmark() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.recPropertyByAmtBenchmark);
    }

    public static DynamicObject getReceivingType() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.receivingType);
    }

    public static DynamicObject getCoordinationCustomer() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.coordinationCustomer);
    }

    public static DynamicObject getCoordinationSupplier() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.coordinationSupplier);
    }

    /**
     * The period and period type are matched by name instead of number, and are not found at all
     * without it.
     */
    public static DynamicObject getPeriod() {
        BaseDataPreparer.prepare();
        return getLatestDataForperiod(BaseDataPreparer.period);
    }

    public static DynamicObject getPeriodType() {
        BaseDataPreparer.prepare();
        return getLatestDataForperiod(BaseDataPreparer.periodType);
    }

    /**
     * 获取政策类型
     * 
     * @return 政策类型
     */
    public static DynamicObject getPolicyType() {
        BaseDataPreparer.prepare();
        return getLatestData(BaseDataPreparer.policyType);
    }

    /**
     * Returns the cached object when it still matches the database, and otherwise a freshly loaded
     * copy. This lets tests survive base data that was rebuilt with new ids but the same numbers.
     */
    private static DynamicObject getLatestData(DynamicObject obj) {
        String entityName = obj.getDynamicObjectType().getName();
        // Only the id is fetched here, because the result is used just to compare ids or to load
        // the full record.
        DynamicObject baseData = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{
                new QFilter("number", "=", obj.getString("number")) });
        // Example: if the cached object has id 100 and the query also returns 100, the cached
        // object is returned. If the query returns 205, the record with id 205 is loaded in full
        // and returned instead.
        if (obj.getLong("id") == baseData.getLong("id")) {
            return obj;
        } else {
            // loadSingle returns the complete record with all its fields, unlike the id-only
            // result of queryOne.
            return BusinessDataServiceHelper.loadSingle(baseData.getLong("id"), entityName);
        }
    }

    /**
     * Works like getLatestData, but matches on the name field. It also fails with a clear error
     * when no record is found.
     */
    private static DynamicObject getLatestDataForperiod(DynamicObject period) {
        String entityName = period.getDynamicObjectType().getName();
        DynamicObject baseData = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{
                new QFilter("name", "=", period.getString("name")) });
        // No record with that name means the period data is gone. The error message asks for the
        // base data to be rebuilt, rather than letting the code go on with a null.
        if (baseData == null) {
            throw new KDBizException("period null, please rebuild basedata");
        }
        if (period.getLong("id") == baseData.getLong("id")) {
            return period;
        } else {
            return BusinessDataServiceHelper.loadSingle(baseData.getLong("id"), entityName);
        }
    }
}
