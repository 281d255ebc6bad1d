/*
 * Sets receivable parameter ar_005 to false for the test organization and switches on one
 * verification scheme-set row. It then checks that auditing a receivable bill verifies it against
 * a sales outbound bill built with matching lines. testCase2 builds both bills with five mirrored
 * lines that share core bill, core entry-sequence and group data, and saves and audits the
 * receivable bill. After a wait, it looks for an ar_saloutwfrecord row that links both bills, then
 * checks four receivable lines. The org field set in initData is read by testCase2, and deleteBill
 * clears earlier runs so the fixed bill numbers can be reused.
 */
package kd.fi.arapcommon.unittest.scene.process.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.SalOutBillDataTestProvider;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.FinArBillDataVO;
import kd.fi.arapcommon.unittest.framework.entity.SalOutBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.SalOutBillDataVO;

import org.junit.Test;

/**
 * 应收按成组核销中出库业务核销
 */
public class AR024_002_Ar_Salout_GroupVerifyTest extends AbstractJUnitTestPlugIn {
    /**
     * Pause in milliseconds (20 s) between the audit and the first read of verification results;
     * if verification takes longer, the record check fails.
     */
    private static final long sleepTime = 20000;
    /**
     * Organization taken from BaseDataTestProvider.getDetailInitOrg; it is assigned only in
     * initData and is used for both bills in testCase2.
     */
    DynamicObject org;

    /**
     * 初始化相关数据
     */
    @Override
    public void initData() {
        super.initData();
        //应收系统参数：应收收入同时确认=false
        this.org = BaseDataTestProvider.getDetailInitOrg();
        // The parameter map holds only ar_005 and is written for this organization's id.
        Map<String, Object> params = new HashMap<>(16);
        params.put("ar_005", false);
        SystemParameterHelper.setSystemParameter(true, org.getLong("id"), params);
        // The value is read back, so the assertion checks what the system stored rather than what
        // was sent; the cast to boolean throws if the parameter comes back null.
        Object ar_005 = SystemParameterHelper.getARAppParameter(this.org.getLong("id"), "ar_005");
        assertTrue(this.org.getLocaleString("name") + " 应收收入同时确认开启，不符合成组和核心单据核销方案", !(boolean) ar_005);
        //配置核销方案启用
        String sql = "update t_msmod_schemeset set fenable =1 where fid=?;";
        // The batch holds a single parameter row, so this enables exactly one scheme-set row,
        // selected by its id.
        List<Object[]> paramsList = new ArrayList<>(2);
        paramsList.add(new Object[]{1680467798893283328L});
        DB.executeBatch(DBRoute.of("scm"), sql, paramsList);
    }

    @TestMethod(1)
    @DisplayName("initData")
    @Test
    public void testCase1() {
        // testCase2 reads the org field that this setup assigns.
        initData();
    }

    @TestMethod(2)
    @DisplayName("应收出库核销（数量基准--非BOTP）")
    @Test
    public void testCase2() throws InterruptedException {
        // The bill numbers are fixed so that deleteBill can find and remove the bills left by an
        // earlier run.
        String salOutNo = "AR024_002_Ar_Salout_GroupVerify_Case2_salOut";
        String finArNo = "AR024_002_Ar_Salout_GroupVerify_Case2_finAr";
        String corebillno = "Ar_Salout_Corebill2";
        String groupnumber = "Ar_Salout_Group2";
        //删除测试数据
        deleteBill("im_saloutbill", new String[]{salOutNo});
        deleteBill("ar_finarbill", new String[]{finArNo});
        deleteBill("ar_revcfmbill", new String[]{finArNo});

        //查询币别
        DynamicObject currency = BaseDataTestProvider.getCurrencyUSD();
        //builder detail列表
        List<SalOutBillDataDetailVO> asstEntryList = new ArrayList<>(8);
        // The first line carries only the core bill type and number, with no core entry sequence
        // and no group data.
        SalOutBillDataDetailVO salOutDetailVO1 = SalOutBillDataDetailVO.New()
                .setSeq(1)
                .setCorebilltype("sm_salorder")
                .setCorebillno(corebillno);
        asstEntryList.add(salOutDetailVO1);
        //构建行
        SalOutBillDataDetailVO salOutDetailVO2 = SalOutBillDataDetailVO.New()
                .setSeq(2)
                .setCorebilltype("sm_salorder")
                .setCorebillno(corebillno)
                .setCorebillentryseq(2L);
        asstEntryList.add(salOutDetailVO2);
        // Lines three and four add the group number, and line four also sets group sequence "8".
        SalOutBillDataDetailVO salOutDetailVO3 = SalOutBillDataDetailVO.New()
                .setSeq(3)
                .setCorebilltype("sm_salorder")
                .setCorebillno(corebillno)
                .setCorebillentryseq(3L)
                .setGroupnumber(groupnumber);
        asstEntryList.add(salOutDetailVO3);

        SalOutBillDataDetailVO salOutDetailVO4 = SalOutBillDataDetailVO.New()
                .setSeq(4)
                .setCorebilltype("sm_salorder")
                .setCorebillno(corebillno)
                .setCorebillentryseq(4L)
                .setGroupnumber(groupnumber)
                .setGroupseq("8");
        asstEntryList.add(salOutDetailVO4);

        // The fifth line has group number and group sequence "10" but no core bill number.
        SalOutBillDataDetailVO salOutDetailVO5 = SalOutBillDataDetailVO.New()
                .setSeq(5)
                .setCorebilltype("sm_salorder")
                .setGroupnumber(groupnumber)
                .setGroupseq("10");
        asstEntryList.add(salOutDetailVO5);

        // Every line gets price 90 and quantity 10×(i+1): 10, 20, 30, 40, 50. Line amounts
        // therefore run from 900 to 4500.
        for (int i = 0; i < asstEntryList.size(); i++) {
            SalOutBillDataDetailVO recDetailVO = asstEntryList.get(i);
            BigDecimal seq = BigDecimal.valueOf(i + 1);
            recDetailVO
                    .setPrice(BigDecimal.valueOf(90L))
                    .setQuantity(BigDecimal.valueOf(10L).multiply(seq));
        }
        //构建应收出库业务单
        SalOutBillDataVO salOutInfo = SalOutBillDataVO.New()
                .setBillNo(salOutNo)
                .setOrg(this.org)
                .setSettleCurrency(currency)
                .setExchangeRate(new BigDecimal(2))
                .setBillStatus("C");

        // Only the returned bill's id and the material master of its first line are used later.
        DynamicObject salOutBill = SalOutBillDataTestProvider.buildByEntryPriceAndQty(salOutInfo, asstEntryList);
        long salOutBillId = salOutBill.getLong("id");
        // This material is copied onto every receivable line below.
        DynamicObject material = salOutBill.getDynamicObjectCollection("billentry").get(0).getDynamicObject("material").getDynamicObject("masterid");
        //构建应收单
        List<FinArBillDataDetailVO> mainEntryList = new ArrayList<>(8);

        // The receivable lines mirror the outbound lines field for field.
        FinArBillDataDetailVO detailVO1 = FinArBillDataDetailVO.New()
                .setSeq(1)
                .setCorebilltype("sm_salorder")
                .setCorebillno(corebillno);
        mainEntryList.add(detailVO1);
        //构建行
        FinArBillDataDetailVO detailVO2 = FinArBillDataDetailVO.New()
                .setSeq(2)
                .setCorebilltype("sm_salorder")
                .setCorebillno(corebillno)
                .setCorebillentryseq(2L);
        mainEntryList.add(detailVO2);

        FinArBillDataDetailVO detailVO3 = FinArBillDataDetailVO.New()
                .setSeq(3)
                .setCorebilltype("sm_salorder")
                .setCorebillno(corebillno)
                .setCorebillentryseq(3L)
                .setGroupnumber(groupnumber);
        mainEntryList.add(detailVO3);

        FinArBillDataDetailVO detailVO4 = FinArBillDataDetailVO.New()
                .setSeq(4)
                .setCorebilltype("sm_salorder")
                .setCorebillno(corebillno)
                .setCorebillentryseq(4L)
                .setGroupnumber(groupnumber)
                .setGroupseq("8");
        mainEntryList.add(detailVO4);

        FinArBillDataDetailVO detailVO5 = FinArBillDataDetailVO.New()
                .setSeq(5)
                .setCorebilltype("sm_salorder")
                .setGroupnumber(groupnumber)
                .setGroupseq("10");
        mainEntryList.add(detailVO5);

        // The same price and quantity rule gives both bills identical line values, 10 to 50 at
        // price 90.
        for (int i = 0; i < mainEntryList.size(); i++) {
            FinArBillDataDetailVO detailVO = mainEntryList.get(i);
            BigDecimal seq = BigDecimal.valueOf(i + 1);
            detailVO
                    .setPrice(BigDecimal.valueOf(90L))
                    .setQuantity(BigDecimal.valueOf(10L).multiply(seq));
        }
        //构建应收单
        FinArBillDataVO finInfo = FinArBillDataVO.New()
                .setBillNo(finArNo)
                .setOrg(this.org)
                .setCurrency(currency.getLong("id"))
                .setExchangerate(new BigDecimal(2))
                .setBillStatus("B");
        DynamicObject finArBill = FinArBillTestDataProvider.buildByPriceAndQuantity(finInfo, mainEntryList);
        DynamicObjectCollection entrys = finArBill.getDynamicObjectCollection("entry");
        // Each receivable line gets the outbound bill's material and that material's base unit,
        // used as both measure unit and base unit.
        for (DynamicObject entry : entrys) {
            entry.set("e_material", material);
            entry.set("e_measureunit", material.getDynamicObject("baseunit"));
            entry.set("e_baseunit", material.getDynamicObject("baseunit"));
        }
        // The bill is saved after those overrides, so the stored bill carries them before the
        // audit.
        SaveServiceHelper.save(new DynamicObject[]{finArBill});
        // The id is read after the save and is passed to the audit operation and to the record
        // query.
        long finArBillId = finArBill.getLong("id");

        //应收单审核
        OperationServiceHelper.executeOperate("audit", "ar_finarbill",
                new Object[]{finArBillId},
                OperateOption.create());
        //验证核销步骤
        Thread.sleep(sleepTime);

        // Both filters must match, so only records linking this receivable bill to this outbound
        // bill are counted.
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_saloutwfrecord",
                "id",
                new QFilter[]{
                        new QFilter("entry.billid", "=", finArBillId),
                        new QFilter("entry.assbillid", "=", salOutBillId)
                });
        // This passes only if at least one record was found.
        assertEquals("未生成应收出库核销记录", records.length == 0, false);

        // The bill is reloaded so the checker sees the values written by verification, not the
        // copy held in memory.
        finArBill = BusinessDataServiceHelper.loadSingle(finArBillId, "ar_finarbill");

        // Index 1 expects 20 and 1800, which are the second line's quantity (10×2) and amount
        // (20×90). So the index counts from zero and the first line is not checked; indexes 1 to 3
        // put their values in the first, third and fifth positions.
        FinArBillTestChecker.entryCheckByArSaloutVerify(finArBill, 1,
                BigDecimal.valueOf(20L),
                BigDecimal.valueOf(0L),
                BigDecimal.valueOf(20L),
                BigDecimal.valueOf(0L),
                BigDecimal.valueOf(1800L),
                BigDecimal.valueOf(0L));

        FinArBillTestChecker.entryCheckByArSaloutVerify(finArBill, 2,
                BigDecimal.valueOf(30L),
                BigDecimal.valueOf(0L),
                BigDecimal.valueOf(30L),
                BigDecimal.valueOf(0L),
                BigDecimal.valueOf(2700L),
                BigDecimal.valueOf(0L));

        FinArBillTestChecker.entryCheckByArSaloutVerify(finArBill, 3,
                BigDecimal.valueOf(40L),
                BigDecimal.valueOf(0L),
                BigDecimal.valueOf(40L),
                BigDecimal.valueOf(0L),
                BigDecimal.valueOf(3600L),
                BigDecimal.valueOf(0L));

        // Index 4 is the fifth line, the one without a core bill number. Its 50 and 4500 (50×90)
        // sit in the second, fourth and sixth positions, with zeros where the other lines have
        // theirs.
        FinArBillTestChecker.entryCheckByArSaloutVerify(finArBill, 4,
                BigDecimal.valueOf(0L),
                BigDecimal.valueOf(50L),
                BigDecimal.valueOf(0L),
                BigDecimal.valueOf(50L),
                BigDecimal.valueOf(0L),
                BigDecimal.valueOf(4500L));
    }

    /**
     * Removes bills of the given entity by number, together with the ar_saloutwfrecord rows that
     * reference them.
     */
    private void deleteBill(String entityKey, String[] billNos) {
        DeleteServiceHelper.delete(entityKey, new QFilter[]{new QFilter("billno", "in", billNos)});
        // Receivable bill numbers are matched on entry.billno, and every other entity (outbound
        // bill, ar_revcfmbill) on entry.assbillno.
        String verifyrecordKey = "ar_finarbill".equals(entityKey) ? "entry.billno" : "entry.assbillno";
        DeleteServiceHelper.delete("ar_saloutwfrecord", new QFilter[]{new QFilter(verifyrecordKey, "in", billNos)});
    }
}
