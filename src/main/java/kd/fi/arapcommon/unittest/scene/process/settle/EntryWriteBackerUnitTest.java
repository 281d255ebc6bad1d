/*
 * Builds a payable finance bill with four detail rows, applies four direct lock write-backs
 * through the plan-entry lock write-backer for ap_finapbill, and then reads the unplanned-lock and
 * planned-locked amounts of each plan entry. Every write-back call gets the same bill object that
 * createSingleFinApBill returned.
 */
package kd.fi.arapcommon.unittest.scene.process.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.unittest.AbstractJUnitTestWithOutFormPlugIn;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.writeback.WriteBackerFactory;
import kd.fi.arapcommon.service.writeback.decorate.IFinEntryWriteBacker;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinApBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.entity.FinApBillDataDetailVO;

import org.junit.Test;

public class EntryWriteBackerUnitTest extends AbstractJUnitTestWithOutFormPlugIn {

    @TestMethod(1)
    @DisplayName("分录反写器-从上到下覆盖算法-应付单")
    @Test
    public void testOrdinal() {
        DynamicObject bill = createSingleFinApBill("EntryWriteBacker_Ordinal_AP");
        // The write-backer is looked up by entity number, and the BillModel below must use the
        // same number, because its field keys name the plan entry collection and its two lock
        // amounts.
        IFinEntryWriteBacker writeBacker = WriteBackerFactory.getPlanEntryLockWriteBacker("ap_finapbill");
        // The four calls pass 30, 70, 30 and 30, which is 160 in total, against detail prices that
        // sum to 700 (100+50+200+350, each at quantity 1).
        writeBacker.directWriteBack(bill, BigDecimal.valueOf(30));

        writeBacker.directWriteBack(bill, BigDecimal.valueOf(70));

        writeBacker.directWriteBack(bill, BigDecimal.valueOf(30));

        writeBacker.directWriteBack(bill, BigDecimal.valueOf(30));

        BillModel billModel = BillModelFactory.getModel("ap_finapbill");
        DynamicObjectCollection planEntries = bill.getDynamicObjectCollection(billModel.P_ENTRY);
        // Runs only after all four write-backs and reads both lock amounts of each plan entry,
        // using the model's field keys.
        for (DynamicObject planEntry : planEntries) {
            BigDecimal unplanLockAmt = planEntry.getBigDecimal(billModel.P_UNPLANLOCKAMT);
            BigDecimal planLockedAmt = planEntry.getBigDecimal(billModel.P_PLANLOCKEDAMT);
        }
    }


    /**
     * Creates the bill under the detail init org from four detail rows with seqs 1 to 4, quantity
     * 1 and prices 100, 50, 200 and 350.
     */
    private DynamicObject createSingleFinApBill(String billNo) {
        DynamicObject org = BaseDataTestProvider.getDetailInitOrg();
        List<FinApBillDataDetailVO> entryInfoApList = new ArrayList<>(2);
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(100)).setQuantity(BigDecimal.valueOf(1)).setSeq(1));
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(50)).setQuantity(BigDecimal.valueOf(1)).setSeq(2));
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(200)).setQuantity(BigDecimal.valueOf(1)).setSeq(3));
        entryInfoApList.add(FinApBillDataDetailVO.New().setPrice(BigDecimal.valueOf(350)).setQuantity(BigDecimal.valueOf(1)).setSeq(4));
        return FinApBillTestDataProvider.buildByPriceAndQuantity(billNo, org, entryInfoApList);
    }


}
