/*
 * Two ordered steps. initTest deletes the test base data: the test organisations, the records that
 * refer to them, and the currencies, rate table, bank, partners, warehouse, expense item, periods,
 * material, unit, users, payment properties and costing settings found by fixed numbers or names.
 * case_2 then seeds the data again through BaseDataPreparer, unless the configuration key
 * insertArApUnitTestBaseData is exactly "false".
 */
package kd.fi.arapcommon.unittest.scene.basic;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataPreparer;
import kd.fi.arapcommon.util.StdConfig;

import org.junit.Test;

/**
 * 应收应付基础数据准备
 */
public class ArApInitBaseDataUnitTest extends AbstractJUnitTestPlugIn {
    /**
     * Like every org number constant below, it goes into the list whose organisations, and the
     * records filtered by their ids, initTest deletes.
     */
    private final static String unInitOrgNo = "UNITTESTORG-0001";
    /** 明细供应商和客户初始化组织 */
    private final static String detailInitOrgNo = "UNITTESTORG-0002";
    private final static String planInitOrgNo = "UNITTESTORG-0003";
    /** 应收应付未初始化 关闭日结组织 */
    private final static String unInitOrgNo2 = "UNITTESTORG-0004";
    /** 应收应付未初始化 未关闭日结组织 */
    private final static String unInitOrgNo3 = "UNITTESTORG-0005";
    /** 明细初始化-客户供应商未开始使用 */
    private final static String detailInitOrgNo2 = "UNITTESTORG-0006";
    /** 计划初始化-供应商客户未开始使用 */
    private final static String planInitOrgNo2 = "UNITTESTORG-0007";
    /** 明细初始化 备账期适用 */
    private final static String intertemporalOrgNo = "UNITTESTORG-0008";
    /** 调整汇兑损益单和已结汇汇率调整单集团 */
    private final static String adjExchOrgNo = "ADJEXCHORG-0001";
    /** 调整汇兑损益单和已结汇汇率调整单组织 */
    private final static String adjExchOrg2No = "ADJEXCHORG-0002";
	/** 收款异动坏账核销单 */
	private final static String badDebtOrgNo = "BADDEBTORG-0001";
    @TestMethod(value = 1)
    @DisplayName(value = "应收应付单元测试初始化数据")
    @Test
    public void initTest() {
        // Lists all eleven organisation number constants; an organisation left out of this list
        // keeps its data.
        List<String> orgNumbers =
            Arrays.asList(unInitOrgNo, detailInitOrgNo, planInitOrgNo, unInitOrgNo2, unInitOrgNo3,
                detailInitOrgNo2, planInitOrgNo2, intertemporalOrgNo, adjExchOrgNo, adjExchOrg2No,
					badDebtOrgNo);
        // The ids are read first because the dependent records below filter on org id, and they
        // can no longer be looked up once the bos_org rows are deleted further down.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id",
            new QFilter[] {new QFilter("number", "in", orgNumbers)});
        Set<Long> orgIds = orgs.stream().map(org -> org.getLong("id")).collect(Collectors.toSet());
        // Dependent setup records for these organisations are removed before the organisations
        // themselves.
        DeleteServiceHelper.delete("ap_init", new QFilter[] {new QFilter("org", "in", orgIds)});
        DeleteServiceHelper.delete("ar_init", new QFilter[] {new QFilter("org", "in", orgIds)});
        DeleteServiceHelper.delete("cas_cashmgtinit",
            new QFilter[] {new QFilter("org", "in", orgIds)});
        DeleteServiceHelper.delete("im_invstart", new QFilter[] {new QFilter("org", "in", orgIds)});
        DeleteServiceHelper.delete("bos_org_structure",
            new QFilter[] {new QFilter("org", "in", orgIds)});
        DeleteServiceHelper.delete("bos_org",
            new QFilter[] {new QFilter("number", "in", orgNumbers)});

        // Only the exchange rate entry between the two test currencies is removed, and it is
        // removed before those currencies.
        QFilter filter = new QFilter("orgcur.number", "=", "UNITTEST_USD");
        filter.and(new QFilter("cur.number", "=", "UNITTEST_CNY"));
        DeleteServiceHelper.delete("bd_exrate_tree", new QFilter[] {filter});

        DeleteServiceHelper.delete("bd_currency", new QFilter[] {
            new QFilter("number", "in", Arrays.asList("UNITTEST_USD", "UNITTEST_CNY"))});

        DeleteServiceHelper.delete("bd_exratetable",
            new QFilter[] {new QFilter("number", "=", "UNITTEST_RATETABLE")});

        DeleteServiceHelper.delete("bd_bebank",
            new QFilter[] {new QFilter("number", "=", "bebank_arapunittest")});

        // Suppliers, customers and business partners are matched by these names, not by number.
        List<String> names = Arrays.asList("应收应付单元测试供应商和客户", "应收应付单元测试商务伙伴");
        DeleteServiceHelper.delete("bd_supplier", new QFilter[] {new QFilter("name", "in", names)});
        DeleteServiceHelper.delete("bd_customer", new QFilter[] {new QFilter("name", "in", names)});
        DeleteServiceHelper.delete("bd_bizpartner",
            new QFilter[] {new QFilter("name", "in", names)});
        // The warehouse setup is removed before the warehouse it refers to.
        DeleteServiceHelper.delete("im_warehousesetup",
            new QFilter[] {new QFilter("warehouse.number", "=", "UNITTEST_WAREHOUSE001")});
        DeleteServiceHelper.delete("bd_warehouse",
            new QFilter[] {new QFilter("number", "=", "UNITTEST_WAREHOUSE001")});
        DeleteServiceHelper.delete("er_expenseitemedit",
            new QFilter[] {new QFilter("number", "=", "UNITTESTEXPENSEITEM_001")});
        // Periods are matched by name prefix, and they are removed before the period type and the
        // period outline tree.
        DeleteServiceHelper.delete("bd_period",
            new QFilter[] {new QFilter("name", "like", "UNITTESTPERIOD%")});
        DeleteServiceHelper.delete("bd_period_type",
            new QFilter[] {new QFilter("number", "in", "UNITTESTPERIODTYPE_001")});
        DeleteServiceHelper.delete("bd_periodoutline_tree",
            new QFilter[] {new QFilter("number", "like", "UNITTESTPERIODTREE_%")});
        DeleteServiceHelper.delete("bd_material",
            new QFilter[] {new QFilter("number", "=", "UNITTESTMATERIAL_001")});
        DeleteServiceHelper.delete("bd_measureunits",
            new QFilter[] {new QFilter("number", "=", "UNITTESTUNITS_001")});
        // The test user is deleted by number and then again by name, so a user matching either one
        // is removed.
        DeleteServiceHelper.delete("bos_user",
            new QFilter[] {new QFilter("number", "=", "UNITTESTUSER_001")});
        DeleteServiceHelper.delete("bos_user",
            new QFilter[] {new QFilter("name", "=", "应收应付单元测试专用人员")});
        // The same number is removed from both the receivable and the payable payment property
        // tables.
        DeleteServiceHelper.delete("ar_payproperty",
            new QFilter[] {new QFilter("number", "=", "UNITTESTAMTPROPERTY_001")});
        DeleteServiceHelper.delete("ap_payproperty",
            new QFilter[] {new QFilter("number", "=", "UNITTESTAMTPROPERTY_001")});
        DeleteServiceHelper.delete("cal_sysctrlentity",
            new QFilter[] {new QFilter("number", "=", "UNITITEST_CTRL001")});
        DeleteServiceHelper.delete("cal_bd_calrange",
            new QFilter[] {new QFilter("number", "=", "UNITITEST_RANGE001")});
        DeleteServiceHelper.delete("cal_bd_costaccount",
            new QFilter[] {new QFilter("number", "=", "UNITTEST_ACCOUNT001")});
        DeleteServiceHelper.delete("cal_bd_calpolicy",
            new QFilter[] {new QFilter("number", "=", "UNITTEST_POLICY001")});
        DeleteServiceHelper.delete("bd_accountingsys",
            new QFilter[] {new QFilter("number", "=", "UNITTEST_SYS001")});
    }

    @TestMethod(value = 2)
    @DisplayName(value = "应收应付单元测试数据预置")
    @Test
    public void case_2() {
        // A missing value also leads to seeding, because "false".equals(null) is false.
        String value = StdConfig.get("insertArApUnitTestBaseData");
        if (!"false".equals(value)) {
            // The flag reset is called right before prepare, and in method order this runs after
            // initTest has cleared the old records.
            BaseDataPreparer.setFinishedToFalse();
			BaseDataPreparer.prepare();
        }
    }
    
}
