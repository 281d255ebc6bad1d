/*
 * Checks that pushing saved, status-"C" bills of entity im_mdc_omcmplinbill into an ap_busbill
 * sets each source bill's hasapbusbill flag, and that unauditing and deleting that bill clears the
 * flag again. Each test case calls one shared scenario with two switches: one selects the return
 * variant, with its business-type number, inventory-scheme number and negated quantities, and the
 * other switches the settlement currency to USD. The scenario builds two source bills, saves them
 * and reads back their ids. It then pushes both into one bill, waits, and asserts the flag.
 * Finally it removes the generated bill, asserts again and deletes its own source bills.
 */
package kd.fi.arapcommon.unittest.scene.process.ominbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.OmInBillDataTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.OmInBillDataDetailVO;
import kd.fi.arapcommon.unittest.framework.entity.OmInBillDataVO;
import kd.fi.arapcommon.unittest.framework.helper.BusBillTestHelper;

import org.junit.Test;

public class AP022_001_Omcmplin2BusApTest extends AbstractJUnitTestPlugIn {

    /**
     * Base case: non-return variant in the default settlement currency, with positive quantities.
     */
    @TestMethod(1)
    @DisplayName("委外完工入库单-暂估应付单")
    @Test
    public void testCase1() throws InterruptedException {
        purInBillStratProcess(false, false);
    }

    /**
     * Return variant: same prices, but every entry quantity is negated.
     */
    @TestMethod(2)
    @DisplayName("委外完工退库单-暂估应付单")
    @Test
    public void testCase2() throws InterruptedException {
        purInBillStratProcess(true, false);
    }

    /**
     * Non-return variant settled in USD at a fixed exchange rate of 6.5.
     */
    @TestMethod(3)
    @DisplayName("委外完工入库单（异币别）-暂估应付单")
    @Test
    public void testCase3() throws InterruptedException {
        purInBillStratProcess(false, true);
    }

    /**
     * Both source bills share one header object, so the currency, rate, business type and scheme
     * chosen here apply to both.
     */
    private void purInBillStratProcess (boolean isReturn, boolean isUSD) throws InterruptedException {
        OmInBillDataVO omInBillDataVO = OmInBillDataVO.New()
                                                                  .setBillStatus("C")
                                                                  .setBillEntity("im_mdc_omcmplinbill");
        if (isUSD) {
            omInBillDataVO.setSettleCurrency(BaseDataTestProvider.getCurrencyUSD());
            omInBillDataVO.setExchangeRate(BigDecimal.valueOf(6.5D));
        }
        if (!isReturn) {
            omInBillDataVO.setBizTypeNumber("WX110");
            omInBillDataVO.setInvSchemeNumber("601");
        } else {
            omInBillDataVO.setBizTypeNumber("WX1101");
            omInBillDataVO.setInvSchemeNumber("601-1");
        }
        // Sign factor for quantities: with isReturn the first bill's entries get quantities -10
        // and -20 at prices 10 and 20; otherwise +10 and +20.
        BigDecimal flag = isReturn ? BigDecimal.valueOf(-1) : BigDecimal.ONE;
        List<OmInBillDataDetailVO> detailVO1S = new ArrayList<>(2);
        detailVO1S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(10)).setQuantity(BigDecimal.valueOf(10).multiply(flag)).setSeq(1));
        detailVO1S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(20)).setQuantity(BigDecimal.valueOf(20).multiply(flag)).setSeq(2));
        DynamicObject omInBill1 = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(omInBillDataVO, detailVO1S);
        SaveServiceHelper.save(new DynamicObject[]{omInBill1});
        // Reads the saved bill back by its bill number, so the id used for the push and the later
        // checks is the one stored in the database.
        omInBill1 = QueryServiceHelper.queryOne("im_mdc_omcmplinbill", "id", new QFilter("billno", QCP.equals, omInBill1.getString("billno")).toArray());
        long omInBill1Id = omInBill1.getLong("id");
        List<OmInBillDataDetailVO> detailVO2S = new ArrayList<>(2);
        detailVO2S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(30)).setQuantity(BigDecimal.valueOf(30).multiply(flag)).setSeq(1));
        detailVO2S.add(OmInBillDataDetailVO.New().setPrice(BigDecimal.valueOf(40)).setQuantity(BigDecimal.valueOf(40).multiply(flag)).setSeq(2));
        // The second bill reuses the same header settings with entries of 30×30 and 40×40, each
        // quantity multiplied by the sign factor.
        DynamicObject omInBill2 = OmInBillDataTestDataProvider.buildByEntryPriceAndQty(omInBillDataVO, detailVO2S);
        SaveServiceHelper.save(new DynamicObject[]{omInBill2});
        omInBill2 = QueryServiceHelper.queryOne("im_mdc_omcmplinbill", "id", new QFilter("billno", QCP.equals, omInBill2.getString("billno")).toArray());
        long omInBill2Id = omInBill2.getLong("id");
        // Both source ids go into a single push, with a bill number built from "APUB-" and a
        // freshly generated global id so repeated runs do not collide.
        DynamicObject[] busApBill = BusBillTestHelper.fullPushBusApBill("im_mdc_omcmplinbill", Arrays.asList(omInBill1Id, omInBill2Id), "APUB-" + DBServiceHelper.genGlobalLongId());
        // Waits 30 seconds so the hasapbusbill write-back can land before it is read; without the
        // wait the assertions below could see the old value.
        Thread.sleep(30000);
        omInBill1 = QueryServiceHelper.queryOne("im_mdc_omcmplinbill", "hasapbusbill", new QFilter("id", QCP.equals, omInBill1Id).toArray());
        assertEquals("委外完工入库单是否已生成暂估应付单标识反写错误。", true, omInBill1.getBoolean("hasapbusbill"));
        omInBill2 = QueryServiceHelper.queryOne("im_mdc_omcmplinbill", "hasapbusbill", new QFilter("id", QCP.equals, omInBill2Id).toArray());
        assertEquals("委外完工入库单是否已生成暂估应付单标识反写错误。", true, omInBill2.getBoolean("hasapbusbill"));
        // Reverses the push: the first generated bill is unaudited and then deleted, after which
        // both source flags are expected to read false.
        BusBillTestHelper.executeOperation("unaudit", "ap_busbill", new Object[]{busApBill[0].getLong("id")});
        BusBillTestHelper.executeOperation("delete", "ap_busbill", new Object[]{busApBill[0].getLong("id")});
        Thread.sleep(30000);
        omInBill1 = QueryServiceHelper.queryOne("im_mdc_omcmplinbill", "hasapbusbill", new QFilter("id", QCP.equals, omInBill1Id).toArray());
        assertEquals("委外完工入库单是否已生成暂估应付单标识反写错误。", false, omInBill1.getBoolean("hasapbusbill"));
        omInBill2 = QueryServiceHelper.queryOne("im_mdc_omcmplinbill", "hasapbusbill", new QFilter("id", QCP.equals, omInBill2Id).toArray());
        assertEquals("委外完工入库单是否已生成暂估应付单标识反写错误。", false, omInBill2.getBoolean("hasapbusbill"));
        // Removes both source bills by id so each test case leaves none of its own data behind.
        DeleteServiceHelper.delete("im_mdc_omcmplinbill", new QFilter[] {new QFilter("id", QCP.equals, omInBill1Id)});
        DeleteServiceHelper.delete("im_mdc_omcmplinbill", new QFilter[] {new QFilter("id", QCP.equals, omInBill2Id)});
    }
}
