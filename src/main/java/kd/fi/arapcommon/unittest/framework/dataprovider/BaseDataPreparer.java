/*
 * Creates or reuses the shared receivable and payable test fixtures and caches them in public
 * static fields for tests to read: periods, currencies and an exchange rate table, a measure unit,
 * a set of test organizations with their AR, AP, cash and inventory start records, and the bank,
 * customers, suppliers, user, material, expense item, payment properties and bill types. prepare()
 * runs the whole sequence once, behind a volatile flag and a lock, until setFinishedToFalse clears
 * the flag. Most steps look a record up by a fixed number or name and create it only when it is
 * absent, so repeated runs against one database reuse earlier data. The order of steps matters:
 * prepareNeedOrg reads period, periodType, policyType, currencyCNY and extrateTable, while
 * customers, suppliers, the material, the user and the amount-based properties read the
 * organizations, the bank, the measure unit and the user loaded before them.
 */
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.helper.ArApCommonTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.DynamicObjectUtils;
import kd.fi.arapcommon.util.DateUtils;

/**
 * @Description 基础数据准备工具-主要包含 组织、币别、仓库等基础数据准备
 **/
public class BaseDataPreparer {

    /**
     * Read without the lock as a fast path. It becomes true only after every step of prepare() has
     * succeeded, so an exception leaves it false and the next call reruns the whole sequence.
     */
    private static volatile boolean finished = false;
    /**
     * One lock shared by every caller of prepare(), so at most one thread creates fixture data at
     * a time.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * Each organization number is the lookup key in bos_org. A number not yet in the database
     * makes prepareNeedOrg build a new organization from the template organization.
     */
    private static final String unInitOrgNo = "UNITTESTORG-0001";
    private static final String detailInitOrgNo = "UNITTESTORG-0002";
    private static final String planInitOrgNo = "UNITTESTORG-0003";
    private static final String unInitOrgNo2 = "UNITTESTORG-0004";
    private static final String unInitOrgNo3 = "UNITTESTORG-0005";
    private static final String detailInitOrgNo2 = "UNITTESTORG-0006";
    private static final String planInitOrgNo2 = "UNITTESTORG-0007";
    private static final String intertemporalOrgNo = "UNITTESTORG-0008";
    private static final String adjExchOrgNo = "ADJEXCHORG-0001";
    private static final String adjExchOrg2No = "ADJEXCHORG-0002";
    private static final String badDebtOrgNo = "BADDEBTORG-0001";

    /**
     * Cached fixture records. Each stays null until its step in prepare() has run, and tests are
     * expected to call prepare() before reading any of them.
     */
    public static DynamicObject unInitOrg;
    public static DynamicObject unInitOrg2;
    public static DynamicObject unInitOrg3;
    public static DynamicObject detailInitOrg;//物料行初始化
    public static DynamicObject detailInitOrg2;
    public static DynamicObject planInitOrg;//计划行初始化
    public static DynamicObject planInitOrg2;
    public static DynamicObject adjExchOrg;//关账调汇组织
    public static DynamicObject adjExchOrg2;
    public static DynamicObject badDebtOrg;//坏账计提组织
    public static DynamicObject intertemporalOrg;//跨期专用组织
    /**
     * Loaded by prepareBank and read by createSupplierAndCustomer for the bank entry rows, so the
     * bank step must run before the customer and supplier steps.
     */
    public static DynamicObject bebank;
    public static DynamicObject customer;
    public static DynamicObject coordinationCustomer;
    public static DynamicObject supplier;
    public static DynamicObject coordinationSupplier;
    public static DynamicObject user;
    public static DynamicObject material;
    public static DynamicObject expenseItem;
    public static DynamicObject payProperty;
    public static DynamicObject payPropertyByAmtBenchmark;
    public static DynamicObject paymentType;
    /**
     * Fully loaded currency records whose precisions are reset on every run: 4 places for CNY and
     * 2 for USD.
     */
    public static DynamicObject currencyCNY;
    public static DynamicObject currencyUSD;
    /**
     * Fully loaded exchange rate table. Its id is written into every AP, AR and cash init record
     * that prepareNeedOrg creates.
     */
    public static DynamicObject extrateTable;
    public static DynamicObject taxRate;

    public static DynamicObject recProperty;
    public static DynamicObject recPropertyByAmtBenchmark;
    public static DynamicObject receivingType;
    /**
     * First month period of the current year under the unit test period type. Its begindate
     * becomes the start date and current date of every init record.
     */
    public static DynamicObject period;
    public static DynamicObject policyType;
    public static DynamicObject measureUnits;
    /**
     * Set by createPeriod and used both as the group of the yearly period trees and as the period
     * type on the init records.
     */
    public static DynamicObject periodType;

    /**
     * Entry point for tests. A second call returns at once, and the data is built again only after
     * setFinishedToFalse.
     */
    public static void prepare() {
        // Unlocked check. Because the flag is volatile, a true value written by another thread is
        // seen here.
        if (finished) {
            return;
        }
        try {
            lock.lock();
            // Checked again under the lock, because another thread may have finished the sequence
            // while this one was waiting to acquire it.
            if (finished) {
                return;
            }
            preparePeriod();//必须有期间无期间功能无法运行
            preparePolicyType();//创建会计政策前准备政策类型
            createCurrencyData();//需要在创建组织之前做
            createMeasureUnits();//创建物料基本单位

            // Every organization step calls prepareNeedOrg, which reads period, policyType,
            // periodType, currencyCNY and extrateTable, so the four calls above must come first.
            prepareUnInitOrgData();
            prepareUnInitOrg2Data();
            prepareUnInitOrg3Data();
            prepareDetailInitOrgData();
            prepareDetailInitOrg2Data();
            preparePlanInitOrgData();
            preparePlanInitOrg2Data();
            prepareAdjExchOrg();
            prepareAdjExchOrg2();
            prepareBadDebtOrg();
            prepareIntertemporalOrg();
            // The bank is created before the parties because their bank entries store bebank's id.
            prepareBank();
            // Customers and suppliers are created with planInitOrg as their creating organization,
            // so they must come after the organization steps.
            prepareCustomer();
            prepareSupplier();
            // The user and the material take detailInitOrg, and the material also takes
            // measureUnits.
            prepareUser();
            prepareMaterial();
            prepareExpenseItem();
            preparePayProperty();
            // The amount-based properties store detailInitOrg and user, so they must come after
            // prepareUser.
            preparePayPropertyByAmtBenchmark();
            preparePaymentType();
            prepareTaxRate();
            prepareRecProperty();
            prepareRecPropertyByAmtBenchmark();
            prepareReceivingType();
            prepareStdConfig();

            // Looks up the organization numbered UNITTESTORG-0002 itself, which already exists by
            // this point.
            createImWareHouseData();//创建仓库启用

            createPurAndImMaterial();

            // Reached only when no step has thrown.
            finished = true;
        } catch (Exception e) {
            // The exception is rethrown unchanged. The flag stays false, and the finally block
            // still releases the lock.
            throw e;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Not finished init, with plan-based settlement (isPlan true). Unlike the other two
     * organizations of this kind, its AR and AP init data is also validated, here in the
     * not-finished mode.
     */
    private static void prepareUnInitOrgData() {
        prepareNeedOrg(unInitOrgNo, "单元测试专用组织-未初始化(应收应付专用)", false, true);
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", unInitOrgNo)};
        // The existence check after prepareNeedOrg turns a missing organization into a business
        // exception that names the number.
        if (!QueryServiceHelper.exists("bos_org", filters)) {
            throw new KDBizException("组织不存在。组织Number=" + (unInitOrgNo));
        }
        unInitOrg = ArApCommonTestHelper.loadSingle("bos_org", filters);
        // isFinished false, so only the fields every init record carries are required, not the
        // current period, current date or finish flag.
        checkOrgInitData(unInitOrg.getLong("id"), false);
    }
    /**
     * Not finished init, with material-line settlement (isPlan false). No init data check is made
     * for this organization.
     */
    private static void prepareUnInitOrg2Data() {
        prepareNeedOrg(unInitOrgNo2, "单元测试专用组织-初始化专用1(应收应付专用)", false, false);
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", unInitOrgNo2)};
        if (!QueryServiceHelper.exists("bos_org", filters)) {
            throw new KDBizException("组织不存在。组织Number=" + (unInitOrgNo2));
        }
        unInitOrg2 = ArApCommonTestHelper.loadSingle("bos_org", filters);
    }
    /**
     * Same setup as unInitOrg, not finished and plan-based, but its init data is not validated.
     */
    private static void prepareUnInitOrg3Data() {
        prepareNeedOrg(unInitOrgNo3, "单元测试专用组织-初始化专用2(应收应付专用)", false, true);
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", unInitOrgNo3)};
        if (!QueryServiceHelper.exists("bos_org", filters)) {
            throw new KDBizException("组织不存在。组织Number=" + (unInitOrgNo3));
        }
        unInitOrg3 = ArApCommonTestHelper.loadSingle("bos_org", filters);
    }

    /**
     * Finished init with material-line settlement (settle model "1"). It is the creating
     * organization for the material, the user, the warehouse and the amount-based properties.
     */
    private static void prepareDetailInitOrgData() {
        prepareNeedOrg(detailInitOrgNo, "单元测试专用组织-初始化（物料行）(应收应付专用)", true, false);
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", detailInitOrgNo)};
        if (!QueryServiceHelper.exists("bos_org", filters)) {
            throw new KDBizException("组织不存在。组织Number=" + (detailInitOrgNo));
        }
        detailInitOrg = ArApCommonTestHelper.loadSingle("bos_org", filters);
        checkOrgInitData(detailInitOrg.getLong("id"), true);
    }
    /**
     * Finished, material-line organization that is loaded without validating its init data.
     */
    private static void prepareDetailInitOrg2Data() {
        prepareNeedOrg(detailInitOrgNo2, "单元测试专用组织-关账专用1(应收应付专用)", true, false);
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", detailInitOrgNo2)};
        if (!QueryServiceHelper.exists("bos_org", filters)) {
            throw new KDBizException("组织不存在。组织Number=" + (detailInitOrgNo2));
        }
        detailInitOrg2 = ArApCommonTestHelper.loadSingle("bos_org", filters);
    }

    /**
     * Finished init with plan-based settlement (settle model "2"). It is the creating organization
     * of the test customers and suppliers.
     */
    private static void preparePlanInitOrgData() {
        prepareNeedOrg(planInitOrgNo, "单元测试专用组织-初始化（计划行）(应收应付专用)", true, true);
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", planInitOrgNo)};
        if (!QueryServiceHelper.exists("bos_org", filters)) {
            throw new KDBizException("组织不存在。组织Number=" + (planInitOrgNo));
        }
        planInitOrg = ArApCommonTestHelper.loadSingle("bos_org", filters);
        checkOrgInitData(planInitOrg.getLong("id"), true);
    }

    /**
     * Finished, plan-based organization that is loaded without validating its init data.
     */
    private static void preparePlanInitOrg2Data() {
        prepareNeedOrg(planInitOrgNo2, "单元测试专用组织-关账专用2(应收应付专用)", true, true);
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", planInitOrgNo2)};
        if (!QueryServiceHelper.exists("bos_org", filters)) {
            throw new KDBizException("组织不存在。组织Number=" + (planInitOrgNo2));
        }
        planInitOrg2 = ArApCommonTestHelper.loadSingle("bos_org", filters);
    }

    //关账调汇组织
    private static void prepareAdjExchOrg() {
        // Finished, material-line organization whose AR and AP init data must pass the full
        // finished check.
        prepareNeedOrg(adjExchOrgNo, "关账调汇专用组织-初始化", true, false);
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", adjExchOrgNo)};
        if (!QueryServiceHelper.exists("bos_org", filters)) {
            throw new KDBizException("组织不存在。组织Number=" + (adjExchOrgNo));
        }
        adjExchOrg = ArApCommonTestHelper.loadSingle("bos_org", filters);
        checkOrgInitData(adjExchOrg.getLong("id"), true);
    }

    //关账调汇组织2
    private static void prepareAdjExchOrg2() {
        // Same flags as adjExchOrg: finished and material-line, with its init data fully checked.
        prepareNeedOrg(adjExchOrg2No, "调汇专用组织2-初始化", true, false);
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", adjExchOrg2No)};
        if (!QueryServiceHelper.exists("bos_org", filters)) {
            throw new KDBizException("组织不存在。组织Number=" + (adjExchOrg2No));
        }
        adjExchOrg2 = ArApCommonTestHelper.loadSingle("bos_org", filters);
        checkOrgInitData(adjExchOrg2.getLong("id"), true);
    }

    //坏账计提组织
    private static void prepareBadDebtOrg() {
        // Finished and plan-based, with its init data fully checked.
        prepareNeedOrg(badDebtOrgNo, "坏账计提专用组织", true, true);
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", badDebtOrgNo)};
        if (!QueryServiceHelper.exists("bos_org", filters)) {
            throw new KDBizException("组织不存在。组织Number=" + (badDebtOrgNo));
        }
        badDebtOrg = ArApCommonTestHelper.loadSingle("bos_org", filters);
        checkOrgInitData(badDebtOrg.getLong("id"), true);
    }

    //跨期专用组织
    private static void prepareIntertemporalOrg() {
        // Finished and plan-based, with its init data fully checked.
        prepareNeedOrg(intertemporalOrgNo, "应收应付跨期专用组织-初始化（应收应付专用）", true, true);
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", intertemporalOrgNo)};
        if (!QueryServiceHelper.exists("bos_org", filters)) {
            throw new KDBizException("组织不存在。组织Number=" + (intertemporalOrgNo));
        }
        intertemporalOrg = ArApCommonTestHelper.loadSingle("bos_org", filters);
        checkOrgInitData(intertemporalOrg.getLong("id"), true);
    }

    /**
     * Looked up by name only. When it is absent, a bank record is created with fixed country,
     * province and city ids.
     */
    private static void prepareBank() {
        QFilter[] filters = new QFilter[]{new QFilter("name", "=", "应收应付单元测试银行")};
        if (!QueryServiceHelper.exists("bd_bebank", filters)) {
            DynamicObject bebank = BusinessDataServiceHelper.newDynamicObject("bd_bebank");
            bebank.set("number", "bebank_arapunittest");
            bebank.set("name", "应收应付单元测试银行");
            bebank.set("country", 1000001L);
            //北京市
            bebank.set("province", 123L);
            bebank.set("provincetxt", "北京市");
            //北京
            bebank.set("city", 124L);
            bebank.set("citytxt", "北京");
            bebank.set("status", "C");
            bebank.set("enable", "1");
            // Saves first, then reloads the row by name and copies its own id into masterid with a
            // second save, so the record is its own master record.
            SaveServiceHelper.save(new DynamicObject[]{bebank});
            DynamicObject temp = BusinessDataServiceHelper.loadSingle("bd_bebank", "id,masterid", filters);
            temp.set("masterid", temp.getLong("id"));
            SaveServiceHelper.save(new DynamicObject[]{temp});

        }
        // The full record is loaded by name in both branches, so the cached object is always read
        // from the database.
        BaseDataPreparer.bebank = ArApCommonTestHelper.loadSingle("bd_bebank", filters);
    }

    /**
     * The plain party is matched with internal_company = 0, because the coordination party of the
     * other name has internal_company set to planInitOrg.
     */
    private static void prepareCustomer() {
        QFilter[] filters = new QFilter[]{new QFilter("internal_company", "=", 0L), new QFilter("name", "=", "应收应付单元测试供应商和客户")};
        if (!QueryServiceHelper.exists("bd_customer", filters)) {
            // createSupplierAndCustomer builds the supplier and the customer together, after
            // deleting any same-named supplier, customer and business partner.
            createSupplierAndCustomer(planInitOrg, "应收应付单元测试供应商和客户", false);
        }
        BaseDataPreparer.customer = ArApCommonTestHelper.loadSingle("bd_customer", filters);
        filters = new QFilter[]{new QFilter("name", "=", "应收应付单元测试商务伙伴")};
        if (!QueryServiceHelper.exists("bd_customer", filters)) {
            createSupplierAndCustomer(planInitOrg, "应收应付单元测试商务伙伴", true);
        }
        // The coordination party is matched by name alone and also has a business partner linked
        // to it.
        BaseDataPreparer.coordinationCustomer = ArApCommonTestHelper.loadSingle("bd_customer", filters);
    }

    /**
     * Mirrors prepareCustomer on bd_supplier with the same two names. Usually both are found,
     * because the customer step created them.
     */
    private static void prepareSupplier() {
        QFilter[] filters = new QFilter[]{new QFilter("internal_company", "=", 0L), new QFilter("name", "=", "应收应付单元测试供应商和客户")};
        if (!QueryServiceHelper.exists("bd_supplier", filters)) {
            createSupplierAndCustomer(planInitOrg, "应收应付单元测试供应商和客户", false);
        }
        BaseDataPreparer.supplier = ArApCommonTestHelper.loadSingle("bd_supplier", filters);
        filters = new QFilter[]{new QFilter("name", "=", "应收应付单元测试商务伙伴")};
        if (!QueryServiceHelper.exists("bd_supplier", filters)) {
            createSupplierAndCustomer(planInitOrg, "应收应付单元测试商务伙伴", true);
        }
        BaseDataPreparer.coordinationSupplier = ArApCommonTestHelper.loadSingle("bd_supplier", filters);
    }

    /**
     * Created from a clone of an existing material when no material has this number. The cached
     * record is always reloaded by number.
     */
    private static void prepareMaterial() {
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", "UNITTESTMATERIAL_001")};
        if (!QueryServiceHelper.exists("bd_material", filters)) {
            createMaterialData("UNITTESTMATERIAL_001", "应收应付单元测试专用物料");
        }
        BaseDataPreparer.material = ArApCommonTestHelper.loadSingle("bd_material", filters);
    }

    /**
     * Creates the test user when no bos_user has this number. The new user's department entry
     * points at detailInitOrg.
     */
    private static void prepareUser() {
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", "UNITTESTUSER_001")};
        if (!QueryServiceHelper.exists("bos_user", filters)) {
            createUserData("UNITTESTUSER_001", "应收应付单元测试专用人员");
        }
        BaseDataPreparer.user = ArApCommonTestHelper.loadSingle("bos_user", filters);
    }

    /**
     * Same filter for the existence check and the load, so the cached item is the one with this
     * number.
     */
    private static void prepareExpenseItem() {
        QFilter qFilter = new QFilter("number", "=", "UNITTESTEXPENSEITEM_001");
        if (!QueryServiceHelper.exists("er_expenseitemedit", new QFilter[]{qFilter})) {
            createExpenseItem("UNITTESTEXPENSEITEM_001", "应收应付单元测试专用费用项目");
        }

        BaseDataPreparer.expenseItem = ArApCommonTestHelper.loadSingle("er_expenseitemedit", new QFilter[]{qFilter});
    }

    /**
     * Nothing is created here. The property with this fixed id must already exist, otherwise
     * prepare() fails with a business exception.
     */
    private static void preparePayProperty() {
        DynamicObject payProperty = BusinessDataServiceHelper.loadSingle(503318221366006784L, "ap_payproperty");
        if (payProperty == null) {
            throw new KDBizException("基础资料-应付款项性质（材料采购）不存在");
        }
        BaseDataPreparer.payProperty = payProperty;
    }

    /**
     * Matches only an amount-based property with this number. If one exists with the number but is
     * not amount-based, createAmtPayProperty deletes it and creates it again.
     */
    private static void preparePayPropertyByAmtBenchmark () {
        QFilter qFilter = new QFilter("isbasedonamt", "=", true);
        //金额基准款项性质（根据金额分摊方式启用）
        qFilter.and(new QFilter("number", "=", "UNITTESTAMTPROPERTY_001"));
        if (!QueryServiceHelper.exists("ap_payproperty", new QFilter[]{qFilter})) {
            createAmtPayProperty(false);
        }
        payPropertyByAmtBenchmark = ArApCommonTestHelper.loadSingle("ap_payproperty", new QFilter[]{qFilter});
    }

    /**
     * Receivable counterpart of preparePayProperty: it is loaded by a fixed id and must already
     * exist.
     */
    private static void prepareRecProperty() {
        DynamicObject recProperty = BusinessDataServiceHelper.loadSingle(503272215320499200L, "ar_payproperty");
        if (recProperty == null) {
            throw new KDBizException("基础资料-应收款项性质（一般销售）不存在");
        }
        BaseDataPreparer.recProperty = recProperty;
    }

    /**
     * Receivable counterpart of preparePayPropertyByAmtBenchmark, using the same property number
     * in ar_payproperty.
     */
    private static void prepareRecPropertyByAmtBenchmark () {
        QFilter qFilter = new QFilter("isbasedonamt", "=", true);
        //金额基准款项性质（根据金额分摊方式启用）
        qFilter.and(new QFilter("number", "=", "UNITTESTAMTPROPERTY_001"));
        if (!QueryServiceHelper.exists("ar_payproperty", new QFilter[]{qFilter})) {
            createAmtPayProperty(true);
        }
        recPropertyByAmtBenchmark = ArApCommonTestHelper.loadSingle("ar_payproperty", new QFilter[]{qFilter});
    }

    /**
     * Payment bill type loaded by a fixed id. It must already exist.
     */
    private static void preparePaymentType() {
        DynamicObject paymentType = BusinessDataServiceHelper.loadSingle(180908615723421696L, "cas_paymentbilltype");
        if (paymentType == null) {
            throw new KDBizException("基础资料-付款类型不存在");
        }
        BaseDataPreparer.paymentType = paymentType;
    }
    /**
     * The policy type numbered 1001 must already exist. Its id goes into every ar_init record that
     * prepareNeedOrg creates.
     */
    private static void preparePolicyType() {
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", "1001")};
        if (!QueryServiceHelper.exists("ar_policytype", filters)) {
            throw new KDBizException("基础资料-政策类型不存在");
        }
        policyType = ArApCommonTestHelper.loadSingle("ar_policytype", filters);

    }

    /**
     * Tax rate with id 1, which must already exist.
     */
    private static void prepareTaxRate() {
        DynamicObject taxRate = BusinessDataServiceHelper.loadSingle(1L, "bd_taxrate");
        if (taxRate == null) {
            throw new KDBizException("基础资料-税率不存在");
        }
        BaseDataPreparer.taxRate = taxRate;
    }

    /**
     * Receiving bill type loaded by a fixed id. It must already exist.
     */
    private static void prepareReceivingType() {
        DynamicObject receivingType = BusinessDataServiceHelper.loadSingle(180951994582732800L, "cas_receivingbilltype");
        if (receivingType == null) {
            throw new KDBizException("基础资料-收款类型不存在");
        }
        BaseDataPreparer.receivingType = receivingType;
    }

    /**
     * 准备参数t_ap_stdconfig【allowBotpUsettle】
     */
    private static void prepareStdConfig() {
        // The row is written directly with SQL on the AP route. Deleting the fixed FID first makes
        // the insert repeatable and resets the value to true on every run.
        String deleteSql = "DELETE FROM t_ap_stdconfig WHERE FID = 1508599651601788928;";
        String insertSql = "INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (1508599651601788928,'true','allowBotpUsettle','允许自动结算的结算记录通过结算记录列表反结算');";
        DB.execute(DBRouteConst.AP, deleteSql);
        DB.execute(DBRouteConst.AP, insertSql);

    }

    /**
     * createPeriod makes sure the period type and the twelve periods of last year and this year
     * exist before one of them is loaded.
     */
    private static void preparePeriod() {
        createPeriod();
        QFilter filter = new QFilter("periodtype.number", "=", "UNITTESTPERIODTYPE_001");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The period number is the year followed by the month, built as a string. For current year
        // Y this selects "Y" + "1", the number createPeriod gives month index 0.
        filter.and("number", "=", year + "1");
        period = ArApCommonTestHelper.loadSingle("bd_period", new QFilter[]{filter});
    }

    /**
     * 检验组织的初始化数据
     */
    private static void checkOrgInitData(long orgId, boolean isFinished) {
        checkOrgInitData(orgId, isFinished, true);
        checkOrgInitData(orgId, isFinished, false);
    }

    /**
     * 检验组织的初始化数据 - 按组织下的应收及应付初始化数据检验
     *
     * @param isAr 是否为应收初始化参数
     */
    private static void checkOrgInitData(long orgId, boolean isFinished, boolean isAr) {
        //先找指定组织的应收或应付初始化参数
        DynamicObject initData = QueryServiceHelper.queryOne(isAr ? "ar_init" : "ap_init", "id", new QFilter[]{new QFilter("org", "=", orgId)});
        if (initData == null) {
            throw new KDBizException("初始化数据错误，目标组织的初始化数据为空。组织ID=" + orgId);
        }
        initData = BusinessDataServiceHelper.loadSingle(initData.getLong("id"), isAr ? "ar_init" : "ap_init");
        DynamicObject currency = initData.getDynamicObject("standardcurrency");
        if (currency == null) {
            throw new KDBizException("初始化数据业务主币别为空。组织ID=" + orgId);
        }
        DynamicObject exrate = initData.getDynamicObject("exratetable");
        if (exrate == null) {
            throw new KDBizException("初始化数据汇率表为空。组织ID=" + orgId);
        }
        DynamicObject periodType = initData.getDynamicObject("periodtype");
        if (periodType == null) {
            throw new KDBizException("初始化数据期间类型为空。组织ID=" + orgId);
        }
        DynamicObject startPeriod = initData.getDynamicObject("startperiod");
        if (startPeriod == null) {
            throw new KDBizException("初始化数据启用期间为空。组织ID=" + orgId);
        }
        // settlemodel is a string, so an empty value fails as well as a null one.
        String settleModel = initData.getString("settlemodel");
        if (StringUtils.isEmpty(settleModel)) {
            throw new KDBizException("初始化数据结算模型为空。组织ID=" + orgId);
        }
        Date startDate = initData.getDate("startdate");
        if (startDate == null) {
            throw new KDBizException("初始化数据启用日期为空。组织ID=" + orgId);
        }
        // For finished organizations, prepareNeedOrg writes curperiod, currentdate and
        // isfinishinit, and these checks require all three.
        if (isFinished) {
            DynamicObject curPeriod = initData.getDynamicObject("curperiod");
            if (curPeriod == null) {
                throw new KDBizException("初始化数据当前期间为空。组织ID=" + orgId);
            }
            Date currentDate = initData.getDate("currentdate");
            if (currentDate == null) {
                throw new KDBizException("初始化数据当前日期为空。组织ID=" + orgId);
            }
            if (!initData.getBoolean("isfinishinit")) {
                throw new KDBizException("初始化数据初始化状态为未初始化。组织ID=" + orgId);
            }
        }
    }

    /**
     * Clears the flag without taking the lock, so the next prepare() call rebuilds or refreshes
     * every fixture.
     */
    public static void setFinishedToFalse() {
        finished = false;
    }

    /**
     * 准备组织 如果组织不存在 会复制一个"单元测试复制组织"
     *
     * @param isFinishInit false未初始化，true已初始化
     * @param isPlan       true计划行，false物料行
     */
    private static void prepareNeedOrg(String number, String name, boolean isFinishInit, boolean isPlan) {
        // Finds the organization by number, or creates it by copying the template organization
        // named "单元测试复制组织". It then adds whichever AP, AR, cash and inventory start records the
        // organization lacks.
        DynamicObject org;
        if (QueryServiceHelper.exists("bos_org", new QFilter[]{new QFilter("number", "=", number)})) {
            org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("number", "=", number)});
        } else {
            // 通过名称找单元测试复制组织,为空时就抛错
            DynamicObject srcOrgId = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("name", "=", "单元测试复制组织")});
            if (srcOrgId == null) {
                throw new KDBizException("请在对应环境创建组织：单元测试复制组织");
            }
            DynamicObject srcOrg = BusinessDataServiceHelper.loadSingle(srcOrgId.getLong("id"), "bos_org");
            org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            // Number, name, short name, id and master id are left out of the copy, so the new
            // organization gets its own identity instead of the template's.
            Set<String> ignoreKeys = new HashSet<>();
            ignoreKeys.add("number");
            ignoreKeys.add("name");
            ignoreKeys.add("simplename");
            ignoreKeys.add("id");
            ignoreKeys.add("masterid");
            DynamicObjectUtils.copy(srcOrg, org, ignoreKeys);
            org.set("number", number);
            org.set("name", name);
            // The parent is always the organization with id 100000.
            DynamicObject parent = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("id", "=", 100000L)});
            org.set("parent", parent);
            // The save goes through the operation service, and its result is checked before the
            // organization is queried again by number for its new id.
            OperationResult result = OperationServiceHelper.executeOperate("save", "bos_org", new DynamicObject[]{org}, OperateOption.create());
            OperationHelper.assertResult(result);
            org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("number", "=", number)});
        }
        // Needs period to be loaded already. preparePeriod runs first in prepare() for this
        // reason.
        Date beginDate = period.getDate("begindate");
        long orgId = org.getLong("id");
        //初始化应付-应收应付单元测试专用币别
        if (!QueryServiceHelper.exists("ap_init", new QFilter[]{new QFilter("org", "=", orgId)})) {
            DynamicObject apInit = BusinessDataServiceHelper.newDynamicObject("ap_init");
            apInit.set("org", orgId);
            apInit.set("standardcurrency", currencyCNY);
            apInit.set("exratetable", extrateTable.getLong("id"));
            apInit.set("periodtype", periodType);
            apInit.set("billstatus", "C");
            apInit.set("startperiod", period.getLong("id"));
            apInit.set("startdate", beginDate);
            // For finished organizations the current date and current period equal the start date
            // and start period, which is what the finished check in checkOrgInitData requires.
            if (isFinishInit) {
                apInit.set("isfinishinit", Boolean.TRUE);
                apInit.set("currentdate", beginDate);
                apInit.set("curperiod", period.getLong("id"));
            }
            Map<String, Object> apArgs = new HashMap<>(2);
            // The settle model and the ap_003 system parameter always carry the same value: "2"
            // for plan-based and "1" for material-line.
            if (isPlan) {
                apInit.set("settlemodel", "2");
                apArgs.put("ap_003", "2");//初始化计划金额
            } else {
                apInit.set("settlemodel", "1");
                apArgs.put("ap_003", "1");
            }
            // Called with false here and with true in the AR block below. The parameter is set
            // before the init record is saved.
            SystemParameterHelper.setSystemParameter(false, orgId, apArgs);
            SaveServiceHelper.save(new DynamicObject[]{apInit});
        }
        //初始化应收-应收应付单元测试专用币别
        if (!QueryServiceHelper.exists("ar_init", new QFilter[]{new QFilter("org", "=", orgId)})) {
            DynamicObject arInit = BusinessDataServiceHelper.newDynamicObject("ar_init");
            arInit.set("org", orgId);
            arInit.set("policytype", policyType.getLong("id"));
            arInit.set("standardcurrency", currencyCNY);
            arInit.set("exratetable", extrateTable.getLong("id"));
            arInit.set("periodtype", periodType);
            arInit.set("startperiod", period.getLong("id"));
            arInit.set("baddebtpolicy", "allowance");
            arInit.set("billstatus", "C");
            arInit.set("startdate", beginDate);
            if (isFinishInit) {
                arInit.set("isfinishinit", Boolean.TRUE);
                arInit.set("currentdate", beginDate);
                arInit.set("curperiod", period.getLong("id"));
            }
            Map<String, Object> arArgs = new HashMap<>(2);
            if (isPlan) {
                arInit.set("settlemodel", "2");
                arArgs.put("ar_003", "2");
            } else {
                arInit.set("settlemodel", "1");
                arArgs.put("ar_003", "1");
            }
            SystemParameterHelper.setSystemParameter(true, orgId, arArgs);
            SaveServiceHelper.save(new DynamicObject[]{arInit});
        }
        //初始化资金组织-应收应付单元测试专用币别
        if (!QueryServiceHelper.exists("cas_cashmgtinit", new QFilter[]{new QFilter("org", "=", orgId)})) {
            DynamicObject casInit = BusinessDataServiceHelper.newDynamicObject("cas_cashmgtinit");
            casInit.set("org", orgId);
            casInit.set("startperiod", period.getLong("id"));
            casInit.set("currentperiod", period.getLong("id"));
            casInit.set("isfinishinit", Boolean.TRUE);
            casInit.set("standardcurrency", currencyCNY);
            casInit.set("exratetable", extrateTable.getLong("id"));
            casInit.set("periodtype", periodType);
            casInit.set("billstatus", "C");
            SaveServiceHelper.save(new DynamicObject[]{casInit});
        }
        //初始化单据仓库启用
        if (!QueryServiceHelper.exists("im_invstart", new QFilter[]{new QFilter("org", "=", orgId)})) {
            DynamicObject invStart = BusinessDataServiceHelper.newDynamicObject("im_invstart");
            DynamicObject warehouse = QueryServiceHelper.queryOne("bd_warehouse", "id", null);
            invStart.set("org", orgId);
            invStart.set("warehouse", warehouse.getLong("id"));
            // Status-like values here are passed as chars, while other entities in this class use
            // strings.
            invStart.set("initstatus", 'A');
            invStart.set("startdate", DateUtils.parseDate("2008-08-08", "yyyy-MM-dd"));
            invStart.set("startstatus", 'B');
            invStart.set("enable", '1');
            SaveServiceHelper.save(new DynamicObject[]{invStart});
        }
    }

    /**
     * Creates one supplier and one customer with the given name and, for coordination parties, a
     * business partner linked to both. Any existing records with that name are deleted first.
     */
    private static void createSupplierAndCustomer(DynamicObject org, String name, boolean isCoor) {
        //若供应商、客户、商务伙伴存在，先删除
        DeleteServiceHelper.delete("bd_supplier", new QFilter[]{new QFilter("name", "=", name)});
        DeleteServiceHelper.delete("bd_customer", new QFilter[]{new QFilter("name", "=", name)});
        DeleteServiceHelper.delete("bd_bizpartner", new QFilter[]{new QFilter("name", "=", name)});

        DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
        // The numbers are fixed per kind, so the deletes by name above keep reruns from leaving
        // two records with one of these numbers.
        supplier.set("number", isCoor ? "supplier_coordination" : "supplier_arapunittest");
        supplier.set("name", name);
        supplier.set("simplename", name);
        supplier.set("group", 1L);
        supplier.set("bizfunction", ",1,2,3,");
        supplier.set("type", "1");
        supplier.set("createorg", org.getLong("id"));
        // Only coordination parties get internal_company. The plain ones keep the default that the
        // prepare steps match with internal_company = 0.
        if (isCoor) {
            supplier.set("internal_company", org.getLong("id"));
        }
        supplier.set("deliversupplierid", supplier.getLong("id"));
        supplier.set("invoicesupplierid", supplier.getLong("id"));
        supplier.set("receivingsupplierid", supplier.getLong("id"));

        // Entry rows are built from the item type of the entry_bank property and added to the
        // collection before their fields are set.
        DynamicObjectType dataEntityType = supplier.getDataEntityType();
        DynamicObjectType entryPropertyType = ((EntryProp) dataEntityType.getProperty("entry_bank")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection entries = supplier.getDynamicObjectCollection("entry_bank");
        DynamicObject entry = new DynamicObject(entryPropertyType);
        entries.add(entry);
        entry.set("bankaccount", "1234554321");
        entry.set("accountname", "应收应付单元测试银行名称");
        entry.set("bank", bebank.getLong("id"));
        entry.set("currency", currencyCNY.getLong("id"));

        supplier.set("status", "C");
        supplier.set("enable", "1");
        supplier.set("supplier_status", 880835462149703680L);
        supplier.set("ctrlstrategy", "5");

        SaveServiceHelper.save(new DynamicObject[]{supplier});
        //masterid 设为自身 id
        QFilter filter = new QFilter("name", "=", name);
        DynamicObject temp = BusinessDataServiceHelper.loadSingle("bd_supplier", "id,masterid", new QFilter[]{filter});
        temp.set("masterid", temp.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{temp});

        //客户
        DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("bd_customer");
        customer.set("number", isCoor ? "customer_coordination" : "customer_arapunittest");
        customer.set("name", name);
        customer.set("simplename", name);
        customer.set("bizfunction", ",1,2,3,");
        customer.set("type", "1");
        customer.set("createorg", org.getLong("id"));
        if (isCoor) {
            customer.set("internal_company", org.getLong("id"));
        }
        customer.set("group", 1L);

        customer.set("delivercustomerid", customer.getLong("id"));
        customer.set("invoicecustomerid", customer.getLong("id"));
        customer.set("paymentcustomerid", customer.getLong("id"));

        DynamicObjectType customerDataEntityType = customer.getDataEntityType();
        DynamicObjectType customerPropertyType = ((EntryProp) customerDataEntityType.getProperty("entry_bank")).getDynamicCollectionItemPropertyType();
        DynamicObjectCollection customerEntries = customer.getDynamicObjectCollection("entry_bank");
        DynamicObject customerEntry = new DynamicObject(customerPropertyType);
        customerEntries.add(customerEntry);
        customerEntry.set("bankaccount", "123456654321");
        customerEntry.set("accountname", "应收应付单元测试银行名称");
        customerEntry.set("bank", bebank.getLong("id"));
        customerEntry.set("currency", currencyCNY.getLong("id"));

        customer.set("status", "C");
        customer.set("enable", "1");
        customer.set("customerstatus", 1122390034075371520L);
        customer.set("ctrlstrategy", "5");

        SaveServiceHelper.save(new DynamicObject[]{customer});

        temp = BusinessDataServiceHelper.loadSingle("bd_customer", "id,masterid", new QFilter[]{filter});
        temp.set("masterid", temp.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{temp});

        // The partner is saved first so that its id exists. Supplier and customer are then
        // reloaded by id and saved with the bizpartner link.
        if (isCoor) {
            //商务伙伴
            DynamicObject bizPartner = BusinessDataServiceHelper.newDynamicObject("bd_bizpartner");
            bizPartner.set("number", "bizpartner_coordination");
            bizPartner.set("name", name);
            bizPartner.set("simplename", name);
            bizPartner.set("partnerrole", ",1,2,");
            bizPartner.set("type", "1");
            bizPartner.set("internal_company", org.getLong("id"));
            bizPartner.set("iscustomer", Boolean.TRUE);
            bizPartner.set("issupplier", Boolean.TRUE);
            bizPartner.set("status", "C");
            bizPartner.set("enable", "1");

            SaveServiceHelper.save(new DynamicObject[]{bizPartner});

            supplier = BusinessDataServiceHelper.loadSingle(supplier.getLong("id"), "bd_supplier");
            supplier.set("bizpartner", bizPartner.getLong("id"));
            SaveServiceHelper.save(new DynamicObject[]{supplier});

            customer = BusinessDataServiceHelper.loadSingle(customer.getLong("id"), "bd_customer");
            customer.set("bizpartner", bizPartner.getLong("id"));
            SaveServiceHelper.save(new DynamicObject[]{customer});
        }
    }

    /**
     * 创建币别及汇率体系所需数据
     */
    private static void createCurrencyData() {
        // Only the id is queried. An existing currency is loaded in full, so that the precision
        // changes below update it instead of a partial record.
        DynamicObject CNY = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter[]{new QFilter("number", "=", "UNITTEST_CNY")});
        if (CNY == null) {
            CNY = BusinessDataServiceHelper.newDynamicObject("bd_currency");
            CNY.set("number", "UNITTEST_CNY");
            CNY.set("name", "人民币（应收应付单元测试专用）");
            CNY.set("sign", '￥');
            CNY.set("enable", '1');
            CNY.set("status", "C");
        } else {
            CNY = BusinessDataServiceHelper.loadSingle(CNY.getLong("id"), "bd_currency");
        }
        //币别修改精度
        CNY.set("amtprecision", 4);
        CNY.set("priceprecision", 4);
        SaveServiceHelper.save(new DynamicObject[]{CNY});
        // The id is known only after the first save, so a second save stores the currency as its
        // own master record.
        CNY.set("masterid", CNY.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{CNY});
        currencyCNY = CNY;

        // Same flow as CNY, with two decimal places for amounts and prices.
        DynamicObject USD = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter[]{new QFilter("number", "=", "UNITTEST_USD")});
        if (USD == null) {
            USD = BusinessDataServiceHelper.newDynamicObject("bd_currency");
            USD.set("number", "UNITTEST_USD");
            USD.set("name", "美元（应收应付单元测试专用）");
            USD.set("sign", '$');
            USD.set("enable", '1');
            USD.set("status", 'C');
        } else {
            USD = BusinessDataServiceHelper.loadSingle(USD.getLong("id"), "bd_currency");
        }
        //币别修改精度
        USD.set("amtprecision", 2);
        USD.set("priceprecision", 2);
        SaveServiceHelper.save(new DynamicObject[]{USD});
        USD.set("masterid", USD.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{USD});
        currencyUSD = USD;


        // Base currency of the table is CNY. The table is created only when absent, and it is
        // always reloaded in full for the cached field.
        DynamicObject exRateTable = QueryServiceHelper.queryOne("bd_exratetable", "id", new QFilter[]{new QFilter("number", "=", "UNITTEST_RATETABLE")});
        if (exRateTable == null) {
            exRateTable = BusinessDataServiceHelper.newDynamicObject("bd_exratetable");
            exRateTable.set("number", "UNITTEST_RATETABLE");
            exRateTable.set("name", "汇率表（应收应付单元测试专用）");
            exRateTable.set("cur", CNY.getLong("id"));
            exRateTable.set("enable", '1');
            exRateTable.set("status", 'C');
            SaveServiceHelper.save(new DynamicObject[]{exRateTable});
            exRateTable.set("masterid", exRateTable.getLong("id"));
            SaveServiceHelper.save(new DynamicObject[]{exRateTable});
        }
        extrateTable = BusinessDataServiceHelper.loadSingle(exRateTable.getLong("id"), "bd_exratetable");

        // A single USD/CNY rate entry in the table, created only when missing. The two values are
        // reciprocals to four places: 1 ÷ 6.3045 ≈ 0.1586.
        QFilter filter = new QFilter("orgcur", "=", USD.getLong("id"));
        filter.and(new QFilter("cur", "=", CNY.getLong("id")));
        DynamicObject exRateTree = QueryServiceHelper.queryOne("bd_exrate_tree", "id", new QFilter[]{filter});
        if (exRateTree == null) {
            exRateTree = BusinessDataServiceHelper.newDynamicObject("bd_exrate_tree");
            exRateTree.set("orgcur", USD.getLong("id"));
            exRateTree.set("cur", CNY.getLong("id"));
            exRateTree.set("excval", BigDecimal.valueOf(6.3045));
            exRateTree.set("indirectexrate", BigDecimal.valueOf(0.1586));
            exRateTree.set("exctable", exRateTable.getLong("id"));
            // A fixed effective date in the past, so the rate applies to the current period dates
            // the tests use.
            exRateTree.set("effectdate", DateUtils.parseDate("2008-08-08", "yyyy-MM-dd"));
            exRateTree.set("exctype", '2');
            exRateTree.set("status", 'C');
            exRateTree.set("enable", '1');
            exRateTree.set("convertmode", '1');
            SaveServiceHelper.save(new DynamicObject[]{exRateTree});
        }

    }

    /**
     * 创建仓库
     */
    private static void createImWareHouseData() {
        // Does nothing unless the organization numbered UNITTESTORG-0002 exists. The warehouse and
        // its setup are created under it only when absent.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("number", "=", "UNITTESTORG-0002")});
        if (org != null) {
            DynamicObject wareHouse = QueryServiceHelper.queryOne("bd_warehouse", "id", new QFilter[]{new QFilter("number", "=", "UNITTEST_WAREHOUSE001")});
            if (wareHouse == null) {
                wareHouse = BusinessDataServiceHelper.newDynamicObject("bd_warehouse");
                wareHouse.set("createorg", org.getLong("id"));
                wareHouse.set("number", "UNITTEST_WAREHOUSE001");
                wareHouse.set("name", "单元测试-初始化物料行仓库01");
                wareHouse.set("ctrlstrategy", "5");
                wareHouse.set("enable", "1");
                wareHouse.set("status", "C");
                SaveServiceHelper.save(new DynamicObject[]{wareHouse});
            }
            // Reloads the warehouse in full in both branches, then reads its id for the setup
            // lookup.
            wareHouse = BusinessDataServiceHelper.loadSingle(wareHouse.getLong("id"), "bd_warehouse");

            // Warehouse setup is keyed by organization and warehouse. The start and finish-init
            // dates take the current time when the setup is first created.
            DynamicObject imWareHouse = QueryServiceHelper.queryOne("im_warehousesetup", "id", new QFilter[]{new QFilter("org", "=", org.getLong("id")), new QFilter("warehouse", "=", wareHouse.getLong("id"))});
            if (imWareHouse == null) {
                imWareHouse = BusinessDataServiceHelper.newDynamicObject("im_warehousesetup");
                imWareHouse.set("org", org.getLong("id"));
                imWareHouse.set("warehouse", wareHouse.getLong("id"));
                imWareHouse.set("initstatus", "B");
                imWareHouse.set("finishinitdate", new Date());
                imWareHouse.set("startdate", new Date());
                imWareHouse.set("startstatus", "B");
                imWareHouse.set("enable", "1");
                imWareHouse.set("isallowallneginv", Boolean.TRUE);
                SaveServiceHelper.save(new DynamicObject[]{imWareHouse});
            }
        }
    }


    /**
     * 创建单位
     */
    private static void createMeasureUnits() {
        //单位
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", "UNITTESTUNITS_001")};
        // Clones an arbitrary existing unit when none has this number, replacing only its number
        // and name. The cached unit is always loaded by number.
        if (!QueryServiceHelper.exists("bd_measureunits", filters)) {
            DynamicObject preMeasureUnits = ArApCommonTestHelper.loadSingle("bd_measureunits", null);
            CloneUtils cloneUtil = new CloneUtils(false, true);
            DynamicObject cloneMeasureUnits = (DynamicObject) cloneUtil.clone(preMeasureUnits);
            cloneMeasureUnits.set("number", "UNITTESTUNITS_001");
            cloneMeasureUnits.set("name", "应收应付单元测试专用计量单位");
            SaveServiceHelper.save(new DynamicObject[]{cloneMeasureUnits});
        }
        measureUnits = ArApCommonTestHelper.loadSingle("bd_measureunits", filters);

    }

    /**
     * 创建物料
     */
    public static void createMaterialData(String number, String name) {
        // Public, so other preparers can make materials too. It reads detailInitOrg and
        // measureUnits, so it must run after those steps.
        CloneUtils cloneUtil = new CloneUtils(false, true);
        // The template is any material whose configproperties is not "2".
        DynamicObject preMaterial = ArApCommonTestHelper.loadSingle("bd_material", new QFilter[]{new QFilter("configproperties", "!=", "2")});
        DynamicObject cloneMaterial = (DynamicObject) cloneUtil.clone(preMaterial);
        cloneMaterial.set("createorg", detailInitOrg);
        cloneMaterial.set("number", number);
        cloneMaterial.set("name", name);
        cloneMaterial.set("status", 'A');
        cloneMaterial.set("baseunit", measureUnits);
        cloneMaterial.set("modelnum", name);
        cloneMaterial.set("ctrlstrategy", "5");
        cloneMaterial.set("materialtype", "1");
        OperateOption option = OperateOption.create();
        // The material is submitted, reloaded by number to get its id, and then audited by id.
        // Each result is checked before the next step.
        OperationResult submit = OperationServiceHelper.executeOperate("submit", "bd_material", new DynamicObject[]{cloneMaterial}, option);
        OperationHelper.assertResult(submit);
        cloneMaterial = ArApCommonTestHelper.loadSingle("bd_material", new QFilter[]{new QFilter("number", "=", number)});
        OperationResult audit = OperationServiceHelper.executeOperate("audit", "bd_material", new Long[]{cloneMaterial.getLong("id")}, option);
        OperationHelper.assertResult(audit);
    }

    /**
     * 创建人员
     */
    public static void createUserData(String number, String name) {
        //人员
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", name);
        user.set("number", number);
        user.set("username", name);
        user.set("phone", "17212341234");
        DynamicObjectCollection entryEntity = user.getDynamicObjectCollection("entryentity");
        DynamicObject addNew = entryEntity.addNew();
        addNew.set("dpt", detailInitOrg.getLong("id"));
        addNew.set("position", name);

        user.set("status", 'C');
        user.set("enable", '1');
        SaveServiceHelper.save(new DynamicObject[]{user});
    }

    /**
     * 创建期间
     */
    private static void createPeriod() {
        // Makes sure the period type exists, caches it in periodType, and then builds the period
        // trees for last year and this year.
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", "UNITTESTPERIODTYPE_001")};
        DynamicObject tmpPeriodType = BusinessDataServiceHelper.loadSingle("bd_period_type", "number,name,generatetype,adjusttype,times,enable,status", filters);
        if (tmpPeriodType == null) {
            tmpPeriodType = BusinessDataServiceHelper.newDynamicObject("bd_period_type");
            tmpPeriodType.set("number", "UNITTESTPERIODTYPE_001");
            tmpPeriodType.set("name", "应收应付单元测试专用会计期间类型");
            tmpPeriodType.set("generatetype", '1');
            tmpPeriodType.set("adjusttype", '1');
            tmpPeriodType.set("times", '0');
            tmpPeriodType.set("enable", '1');
            tmpPeriodType.set("status", 'C');
            SaveServiceHelper.save(new DynamicObject[]{tmpPeriodType});
        }
        // Loaded in full even when it was just created, because it is later stored as a reference
        // on the trees and periods.
        periodType = ArApCommonTestHelper.loadSingle("bd_period_type", filters);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        createPeriod(year - 1);
        createPeriod(year);
    }

    /**
     * 创建会计期间(bd_periodoutline_tree bd_period)
     *
     * @param year 创建期间的年份
     */
    private static void createPeriod(int year) {
        // One outline tree per year, keyed by a number that ends with the year. An existing tree
        // has its group reset to the current periodType and is saved again.
        QFilter[] periodTreeFilters = new QFilter[]{new QFilter("number", "=", "UNITTESTPERIODTREE_" + year)};
        DynamicObject periodTree = BusinessDataServiceHelper.loadSingle("bd_periodoutline_tree", "number,name,group,generatetype,outlinebegindate,outlineenddate,adjusttype,period,periodoutlinequarter,periodyear,enable,status", periodTreeFilters);
        if (periodTree == null) {
            periodTree = BusinessDataServiceHelper.newDynamicObject("bd_periodoutline_tree");
            periodTree.set("number", "UNITTESTPERIODTREE_" + year);
            periodTree.set("name", "应收应付单元测试专用会计期间树" + year);
            periodTree.set("group", periodType);
            periodTree.set("generatetype", '1');
            periodTree.set("outlinebegindate", DateUtils.parseDate(year + "-01-01", "yyyy-MM-dd"));
            periodTree.set("outlineenddate", DateUtils.parseDate(year + "-12-31", "yyyy-MM-dd"));
            periodTree.set("adjusttype", '1');
            periodTree.set("period", 12);
            periodTree.set("periodoutlinequarter", 4);
            periodTree.set("periodyear", year);
            periodTree.set("enable", '1');
            periodTree.set("status", 'C');
        } else {
            periodTree.set("group", periodType);
        }
        SaveServiceHelper.save(new DynamicObject[]{periodTree});

        periodTree = ArApCommonTestHelper.loadSingle("bd_periodoutline_tree", periodTreeFilters);

        QFilter[] qFilters = new QFilter[]{new QFilter("periodoutline", "=", periodTree.getLong("id"))};
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", qFilters);
        Calendar calendar = Calendar.getInstance();
        // The months are rebuilt only when the tree does not have exactly twelve periods. In that
        // case all of its periods are deleted and the twelve are recreated, which also clears
        // partial or extra sets.
        if (periods.size() != 12) {

            List<DynamicObject> periodList = new ArrayList<>(12);
            DeleteServiceHelper.delete("bd_period", qFilters);
            for (int i = 0; i < 12; ++i) {
                // The period number is the year followed by the month without padding: i = 0 gives
                // "Y1" and i = 11 gives "Y12".
                String number = String.valueOf(year) + (i + 1);
                String name = "UNITTESTPERIOD" + number;
                DynamicObject createPeriod = BusinessDataServiceHelper.newDynamicObject("bd_period");
                createPeriod.set("number", number);
                createPeriod.set("name", name);
                createPeriod.set("periodtype", periodType);
                createPeriod.set("periodyear", year);
                // Integer division groups the months into quarters: i = 5 gives 5 / 3 + 1 = 2.
                createPeriod.set("periodquarter", (i / 3) + 1);
                createPeriod.set("periodnumber", i + 1);
                createPeriod.set("isadjustperiod", Boolean.FALSE);
                createPeriod.set("periodoutline", periodTree);
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, i);
                int firstDay = calendar.getActualMinimum(Calendar.DAY_OF_MONTH);
                // The day is set to the first before getActualMaximum is read, so the maximum is
                // taken for month i. For example, i = 1 in a leap year gives 29.
                calendar.set(Calendar.DAY_OF_MONTH, firstDay);
                // truncateDate drops the time of day, so the begin and end dates do not keep the
                // time-of-day fields from Calendar.getInstance.
                createPeriod.set("begindate", DateUtils.truncateDate(calendar.getTime()));
                int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, lastDay);
                createPeriod.set("enddate", DateUtils.truncateDate(calendar.getTime()));
                periodList.add(createPeriod);

            }
            if (!periodList.isEmpty()) {
                SaveServiceHelper.save(periodList.toArray(new DynamicObject[0]));
            }
        }

    }
    private static void createPurAndImMaterial() {
    }
    /**
     * 创建费用项目
     */
    private static void createExpenseItem(String number, String name) {
        // Clones a non-leaf expense item created by organization 100000 with control strategy "5",
        // and marks the copy as a leaf under the new number and name.
        CloneUtils cloneUtil = new CloneUtils(false, true);
        QFilter qFilter = new QFilter("createorg", "=", 100000L);
        qFilter.and(new QFilter("ctrlstrategy", "=", "5"));
        qFilter.and(new QFilter("isleaf", "=", Boolean.FALSE));
        DynamicObject expenseItem = ArApCommonTestHelper.loadSingle("er_expenseitemedit", new QFilter[]{qFilter});
        DynamicObject cloneExpenseItem = (DynamicObject) cloneUtil.clone(expenseItem);
        cloneExpenseItem.set("number", number);
        cloneExpenseItem.set("name", name);
        cloneExpenseItem.set("fullname", name);
        cloneExpenseItem.set("isleaf", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[]{cloneExpenseItem});

    }

    /**
     * 创建金额基准款项性质
     *
     * @param isAr 是否为应收参数 true-应收
     */
    private static void createAmtPayProperty(boolean isAr) {

        // Deletes any property with this number, amount-based or not, so the new one is the only
        // match for the filter in the prepare steps.
        DeleteServiceHelper.delete(isAr ? "ar_payproperty" : "ap_payproperty", new QFilter[]{new QFilter("number", "=", "UNITTESTAMTPROPERTY_001")});

        DynamicObject payProperty = BusinessDataServiceHelper.newDynamicObject(isAr ? "ar_payproperty" : "ap_payproperty");
        payProperty.set("number", "UNITTESTAMTPROPERTY_001");
        // Stores detailInitOrg as both creating and owning organization, and user as creator, so
        // those steps must already have run.
        payProperty.set("createorg", detailInitOrg);
        payProperty.set("org", detailInitOrg);
        payProperty.set("name", "金额基准(应收应付单元测试专用)");
        payProperty.set("isbasedonamt", Boolean.TRUE);
        payProperty.set("description", "应收应付单元测试专用金额基准款项性质");
        payProperty.set("ctrlstrategy", "5");
        payProperty.set("status", "C");
        payProperty.set("enable", "1");
        payProperty.set("creator", user);

        SaveServiceHelper.save(new DynamicObject[]{payProperty});
    }
}
