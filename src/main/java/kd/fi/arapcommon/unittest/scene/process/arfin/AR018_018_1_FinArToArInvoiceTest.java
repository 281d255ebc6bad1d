/*
 * Pushes financial receivable bills into invoicing bills and checks the figures written back to
 * the source bills at each step. case1 builds two bills, merges them into one invoice, and
 * reverses it twice with red invoices. It then deletes the reversals, voids the blue invoice and
 * restores it; each step is a static method that asserts its own expected figures. The steps share
 * state through the arrays invoices and red_invoices and the bill ids passed from case1, so they
 * must run in the order case1 calls them. case2 runs the invoicing difference operation on one
 * bill, with system parameter ar_026 switched on only for that call.
 */
package kd.fi.arapcommon.unittest.scene.process.arfin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.check.ArInvoiceBillTestChecker;
import kd.fi.arapcommon.unittest.framework.check.FinArBillTestChecker;
import kd.fi.arapcommon.unittest.framework.helper.ArInvoiceBillTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.FinArBillTestHelper;

import org.junit.Test;

public class AR018_018_1_FinArToArInvoiceTest extends AbstractJUnitTestPlugIn {

    /**
     * Fixed bill numbers shared by every case and by initData; reruns reuse them, so the bills
     * under these numbers are deleted before new ones are created.
     */
    private static String finArBillNo_1 = "AR018_018_1_FinArNo_01";
    private static String finArBillNo_2 = "AR018_018_1_FinArNo_02";
    private static String arInvoiceBillNo_1 = "AR018_018_1_ArInvoice_01";
    private static String arInvoiceBillNo_2 = "AR018_018_1_ArInvoice_02";
    private static String red_arInvoiceBillNo_1 = "Red_AR018_018_1_ArInv_01";
    private static String red_arInvoiceBillNo_2 = "Red_AR018_018_1_ArInv_02";

    @Override
    public void initData() {
        // Clears both financial receivable bills and all four invoices, blue and red, that the
        // cases create under these numbers.
        super.initData();
        FinArBillTestHelper.deleteBill("ar_finarbill", finArBillNo_1, finArBillNo_2);
        FinArBillTestHelper.deleteBill("ar_invoice", arInvoiceBillNo_1,arInvoiceBillNo_2,red_arInvoiceBillNo_1,red_arInvoiceBillNo_2);
    }

    /**
     * The expected figures of each check step depend on exactly the steps before it, so reordering
     * or skipping a step breaks the later assertions.
     */
    @TestMethod(1)
    @DisplayName("财务应收下推开票单单元测试（金额基准）")
    @Test
    public void case1(){
        List<Long> finarBillIds = new ArrayList<>();
        // Shared output slots: pushInvoice1 fills invoices[0], and the two reversal steps fill
        // red_invoices[0] and red_invoices[1]; invoices[1] stays null in this case.
        DynamicObject[] invoices = new DynamicObject[2];
        DynamicObject[] red_invoices = new DynamicObject[2];

        //创建财务应收单
        DynamicObject arBill_1 = FinArBillTestHelper.createFinArBill(finArBillNo_1
                , BigDecimal.valueOf(1), BigDecimal.valueOf(100), BigDecimal.valueOf(1), BigDecimal.valueOf(133)
                , true,true);
        Long arBillId_1 = arBill_1.getLong("id");
        finarBillIds.add(arBillId_1);
        DynamicObject arBill_2 = FinArBillTestHelper.createFinArBill(finArBillNo_2
                , BigDecimal.valueOf(1), BigDecimal.valueOf(1543), BigDecimal.valueOf(1), BigDecimal.valueOf(4132)
                , true,true);
        Long arBillId_2 = arBill_2.getLong("id");
        finarBillIds.add(arBillId_2);
        // Both bills are stored in one call before the push, which receives only their ids.
        SaveServiceHelper.save(new DynamicObject[]{arBill_1,arBill_2});
        //1、财务应收单合并下推AR开票单
        pushInvoice1(finarBillIds,invoices);
        //2、校验应收单金额
        checkAmt_1(arBillId_1,arBillId_2);

        //3、开票单登记开票信息
        invoiceWriteOff_1(invoices,red_invoices);
        //4、校验应收单金额
        checkRedAmt_1(arBillId_1,arBillId_2,invoices);

        //5、立即为开票单红冲
        invoiceWriteOff_2(invoices,red_invoices);
        //6、校验应收单金额
        checkRedAmt_2(arBillId_1,arBillId_2,invoices);

        //7、删除红冲开票单
        deleteRedInvoice(arBillId_1,arBillId_2,red_invoices);

        //8、作废蓝字开票单
        invalidInovice(arBillId_1,arBillId_2,invoices);
        //9、取消作废蓝字开票单
        unInvalidInvoice(arBillId_1,arBillId_2,invoices);
    }

    /**
     * Checks only that the invoicing difference operation succeeds on a bill whose invoice is
     * already marked invoiced. It deletes the bills by number itself, so bills left by case1 under
     * the same numbers are gone before they are recreated.
     */
    @TestMethod(1)
    @DisplayName("财务应收下推开票单单元测试（金额基准）")
    @Test
    public void case2(){
        //删除单据
        FinArBillTestHelper.deleteBill("ar_finarbill", finArBillNo_1, finArBillNo_2);
        FinArBillTestHelper.deleteBill("ar_invoice", arInvoiceBillNo_1,arInvoiceBillNo_2,red_arInvoiceBillNo_1,red_arInvoiceBillNo_2);

        List<Long> finarBillIds = new ArrayList<>();

        //创建财务应收单
        DynamicObject arBill_1 = FinArBillTestHelper.createFinArBill(finArBillNo_1
                , BigDecimal.valueOf(1), BigDecimal.valueOf(100), BigDecimal.valueOf(1), BigDecimal.valueOf(133)
                , true,true);
        Long arBillId_1 = arBill_1.getLong("id");
        finarBillIds.add(arBillId_1);
        SaveServiceHelper.save(new DynamicObject[]{arBill_1});

        // Same push rule as pushInvoice1, but with one bill and no edits, so the invoice keeps the
        // amounts and bill number the push generated.
        List<DynamicObject> list = BOTPHelper.push("ar_finarbill", "ar_invoice", "762791232819726336", finarBillIds);
        DynamicObject invoiceInfo = list.get(0);
        // Same status change that invoiceWriteOff_1 makes on the blue invoice, so the bill has an
        // audited, invoiced invoice before the difference operation runs.
        invoiceInfo.set("isoffline",Boolean.TRUE);
        invoiceInfo.set("billstatus","C");
        invoiceInfo.set("invoicestatus","1");
        OperationResult saveResult = OperationServiceHelper.executeOperate("nocontrolsave", "ar_invoice", new DynamicObject[]{invoiceInfo}, null);
        assertEquals("开票单更新审核态、已开票状态失败。原因："+saveResult.getMessage(), true, saveResult.isSuccess());

        //将金额差异参数设置为true
        Map<String, Object> diffAmt = new HashMap<>(4);
        diffAmt.put("ar_026",Boolean.TRUE);
        // ar_026 is set for the organization read from bill 1.
        SystemParameterHelper.setSystemParameter(true, arBill_1.getLong("org.id"), diffAmt);

        //执行开票金额差异操作
        OperationResult diffResult = OperationServiceHelper.executeOperate("invoicediffamt", "ar_finarbill",new DynamicObject[]{arBill_1}, OperateOption.create());

        //将金额差异参数设置回false
        diffAmt.put("ar_026",Boolean.FALSE);
        SystemParameterHelper.setSystemParameter(true, arBill_1.getLong("org.id"), diffAmt);
        assertEquals("执行开票金额差异操作失败。原因："+diffResult.getMessage(), true, diffResult.isSuccess());

    }

    /**
     * Merges the given bills into one invoice, keeps only its first three entries at prices 50,
     * 100 and 1000, saves it and stores it in invoices[0]. The push must return at least one
     * invoice with at least four entries; otherwise get throws IndexOutOfBoundsException.
     */
    public static void pushInvoice1(List<Long> finarBillIds,DynamicObject[] invoices){
        List<DynamicObject> list = BOTPHelper.push("ar_finarbill", "ar_invoice", "762791232819726336", finarBillIds);
        // Only the first generated invoice is used; the later checks on both bills show that the
        // merged push put both bills' entries into it.
        DynamicObject invInfo = list.get(0);
        //设置开票单基础数据
        invInfo.set("billno",arInvoiceBillNo_1);
        //修改开票单分录金额
        DynamicObjectCollection invEntryCol = invInfo.getDynamicObjectCollection("entry");
        DynamicObject invEntryInfo0 = invEntryCol.get(0);
        DynamicObject invEntryInfo1 = invEntryCol.get(1);
        DynamicObject invEntryInfo2 = invEntryCol.get(2);
        // Index 3 is removed after the first three entries are fetched, so those references stay
        // valid. The removed entry is never invoiced, which is why checkAmt_1 expects 0 and 4132
        // for bill 2's second pair, the 4132 that bill was created with.
        invEntryCol.remove(3);

        // invoiceEntrySet returns the entry amount that feeds the header. checkAmt_1 expects 50
        // and 100 on bill 1 and 1000 on bill 2, so these amounts equal the prices.
        BigDecimal amt1 = ArInvoiceBillTestHelper.invoiceEntrySet(invEntryInfo0, "price", BigDecimal.valueOf(50));
        BigDecimal amt2 = ArInvoiceBillTestHelper.invoiceEntrySet(invEntryInfo1, "price", BigDecimal.valueOf(100));
        BigDecimal amt3 = ArInvoiceBillTestHelper.invoiceEntrySet(invEntryInfo2, "price", BigDecimal.valueOf(1000));

        //修改开票单表头金额
        BigDecimal amtSum = amt1.add(amt2).add(amt3);
        // All four header amounts get the same entry total, 50 + 100 + 1000 = 1150, so the header
        // agrees with the edited entries.
        invInfo.set("recamount",amtSum);
        invInfo.set("reclocalamt",amtSum);
        invInfo.set("amount",amtSum);
        invInfo.set("localamt",amtSum);
        OperationResult saveResult = OperationServiceHelper.executeOperate("nocontrolsave", "ar_invoice", new DynamicObject[]{invInfo}, OperateOption.create());
        assertEquals("合并下推开票单第1次，保存开票单失败。原因："+saveResult.getMessage(), true

                , saveResult.isSuccess());
        // The saved in-memory object is kept, so later steps reuse its id and edit it further.
        invoices[0] = invInfo;
    }

    /**
     * The first two expected values, 150 and 83, sum to 233, the 100 + 133 bill 1 was created
     * with. Its entry pairs 50/50 and 100/33 give 100 and 133; for bill 2, 1000 + 4675 = 5675 =
     * 1543 + 4132.
     */
    public void checkAmt_1(Long arBillId_1,Long arBillId_2){
        // The bill is loaded from storage, so the check sees what the invoice operations stored,
        // not the object held since creation.
        DynamicObject billInfo_1 = BusinessDataServiceHelper.loadSingle(arBillId_1, "ar_finarbill");
        FinArBillTestChecker.chekcFinArInvoiceAmt(
                String.format("单据编号：[%s]的财务应收单",finArBillNo_1)
                ,billInfo_1,BigDecimal.valueOf(150),BigDecimal.valueOf(83)
                ,null,null,BigDecimal.valueOf(50)
                ,BigDecimal.valueOf(50),null
                ,null,BigDecimal.valueOf(100),BigDecimal.valueOf(33));

        DynamicObject billInfo_2 = BusinessDataServiceHelper.loadSingle(arBillId_2, "ar_finarbill");
        FinArBillTestChecker.chekcFinArInvoiceAmt(
                String.format("单据编号：[%s]的财务应收单",finArBillNo_2)
                ,billInfo_2,BigDecimal.valueOf(1000),BigDecimal.valueOf(4675)
                ,null,null,BigDecimal.valueOf(1000)
                ,BigDecimal.valueOf(543),null
                ,null,BigDecimal.ZERO,BigDecimal.valueOf(4132));
    }

    /**
     * Marks the blue invoice offline, sets status C and invoice status 1, and saves it. It then
     * pushes a red invoice from it that reverses half of each entry and stores that invoice in
     * red_invoices[0]. It needs invoices[0] from pushInvoice1.
     */
    public static void invoiceWriteOff_1(DynamicObject[] invoices,DynamicObject[] red_invoices){
        //登记开票信息
        //更新单据状态
        DynamicObject invoiceInfo = invoices[0];
        invoiceInfo.set("isoffline",Boolean.TRUE);
        invoiceInfo.set("billstatus","C");
        invoiceInfo.set("invoicestatus","1");
        OperationResult saveResult = OperationServiceHelper.executeOperate("nocontrolsave", "ar_invoice", new DynamicObject[]{invoiceInfo}, null);
        assertEquals("开票单更新审核态、已开票状态失败。原因："+saveResult.getMessage(), true

                , saveResult.isSuccess());

        List<Long> invoiceIds = new ArrayList<>();
        invoiceIds.add(invoiceInfo.getLong("id"));
        // A second rule pushes from invoice to invoice, using the id of the blue invoice just
        // saved in its new status.
        List<DynamicObject> red_invoies = BOTPHelper.push("ar_invoice", "ar_invoice", "762872803660698624", invoiceIds);
        DynamicObject red_invInfo = red_invoies.get(0);
        //设置开票单基础数据
        red_invInfo.set("billno",red_arInvoiceBillNo_1);
        //修改开票单分录金额
        DynamicObjectCollection entryCol = red_invInfo.getDynamicObjectCollection("entry");
        // Only entries 0 to 2 are read, matching the three entries the blue invoice kept.
        DynamicObject entryInfo_0 = entryCol.get(0);
        DynamicObject entryInfo_1 = entryCol.get(1);
        DynamicObject entryInfo_2 = entryCol.get(2);
        // Prices 25, 50 and 500 are half of the blue 50, 100 and 1000, so the red total is 575.
        // checkRedAmt_1 expects bill 1 to fall from 150 to 75 (150 − 25 − 50) and bill 2 from 1000
        // to 500.
        BigDecimal amt1 = ArInvoiceBillTestHelper.invoiceEntrySet(entryInfo_0, "price", BigDecimal.valueOf(25));
        BigDecimal amt2 = ArInvoiceBillTestHelper.invoiceEntrySet(entryInfo_1, "price", BigDecimal.valueOf(50));
        BigDecimal amt3 = ArInvoiceBillTestHelper.invoiceEntrySet(entryInfo_2, "price", BigDecimal.valueOf(500));

        //修改开票单表头金额
        BigDecimal amtSum = amt1.add(amt2).add(amt3);
        red_invInfo.set("recamount",amtSum);
        red_invInfo.set("reclocalamt",amtSum);
        red_invInfo.set("amount",amtSum);
        red_invInfo.set("localamt",amtSum);
        OperationResult red_saveResult = OperationServiceHelper.executeOperate("nocontrolsave", "ar_invoice", new DynamicObject[]{red_invInfo}, null);
        assertEquals("发票单1第1次红冲，红冲开票单保存失败。原因："+red_saveResult.getMessage(), true

                , red_saveResult.isSuccess());
        red_invoices[0] = red_invInfo;
    }

    /**
     * The first two values still sum to the bill totals: 75 + 158 = 233 and 500 + 5175 = 5675. The
     * entry pairs 25/75 and 50/83 give 100 and 133.
     */
    public static void checkRedAmt_1(Long arBillId_1,Long arBillId_2,DynamicObject[] invoices){
        DynamicObject billInfo_1 = BusinessDataServiceHelper.loadSingle(arBillId_1, "ar_finarbill");
        FinArBillTestChecker.chekcFinArInvoiceAmt(
                String.format("单据编号：[%s]的财务应收单",finArBillNo_1)
                ,billInfo_1,BigDecimal.valueOf(75),BigDecimal.valueOf(158)
                ,null,null,BigDecimal.valueOf(25)
                ,BigDecimal.valueOf(75),null
                ,null,BigDecimal.valueOf(50),BigDecimal.valueOf(83));

        DynamicObject billInfo_2 = BusinessDataServiceHelper.loadSingle(arBillId_2, "ar_finarbill");
        FinArBillTestChecker.chekcFinArInvoiceAmt(
                String.format("单据编号：[%s]的财务应收单",finArBillNo_2)
                ,billInfo_2,BigDecimal.valueOf(500),BigDecimal.valueOf(5175)
                ,null,null,BigDecimal.valueOf(500)
                ,BigDecimal.valueOf(1043),null
                ,null,BigDecimal.ZERO,BigDecimal.valueOf(4132));

        // The blue invoice is reloaded to see the reversal recorded on it. Each entry pair, 25/25,
        // 50/50 and 500/500, splits the blue amounts 50, 100 and 1000 in half.
        Long invoiceId = invoices[0].getLong("id");
        DynamicObject invoiceInfo = BusinessDataServiceHelper.loadSingle(invoiceId, "ar_invoice");
        String invoiceBillNo = invoiceInfo.getString("billno");
        ArInvoiceBillTestChecker.checkArInvWriteOffAmtNoQty(
                String.format("单据编号：[%s]的开票单",invoiceBillNo)
                ,invoiceInfo,BigDecimal.valueOf(25),BigDecimal.valueOf(25)
                ,BigDecimal.valueOf(50),BigDecimal.valueOf(50)
                ,BigDecimal.valueOf(500),BigDecimal.valueOf(500));
        // The reloaded invoice replaces the slot, so later steps edit and save the version
        // currently in storage.
        invoices[0] = invoiceInfo;
    }

    /**
     * Pushes a second red invoice from the blue one without editing its entries and stores it in
     * red_invoices[1]. checkRedAmt_2 expects every first value at 0 afterwards, so this unedited
     * push reverses the remaining half.
     */
    public static void invoiceWriteOff_2(DynamicObject[] invoices,DynamicObject[] red_invoices){
        Long invoiceId = invoices[0].getLong("id");
        List<Long> invoiceIds = new ArrayList<>();
        invoiceIds.add(invoiceId);
        List<DynamicObject> red_invoies = BOTPHelper.push("ar_invoice", "ar_invoice", "762872803660698624", invoiceIds);
        DynamicObject red_invInfo = red_invoies.get(0);
        //设置开票单基础数据
        red_invInfo.set("billno",red_arInvoiceBillNo_2);
        OperationResult red_saveResult = OperationServiceHelper.executeOperate("nocontrolsave", "ar_invoice", new DynamicObject[]{red_invInfo}, null);
        assertEquals("发票单1第2次红冲，红冲开票单保存失败。原因："+red_saveResult.getMessage(), true

                , red_saveResult.isSuccess());
        red_invoices[1] = red_invInfo;
    }

    /**
     * After both reversals, the first value of each bill is 0 and the second is its full total,
     * 233 or 5675. Each entry pair is 0 with its created amount: 100, 133, 1543 and 4132.
     */
    public static void checkRedAmt_2(Long arBillId_1,Long arBillId_2,DynamicObject[] invoices){
        DynamicObject billInfo_1 = BusinessDataServiceHelper.loadSingle(arBillId_1, "ar_finarbill");
        FinArBillTestChecker.chekcFinArInvoiceAmt(
                String.format("单据编号：[%s]的财务应收单",finArBillNo_1)
                ,billInfo_1,BigDecimal.ZERO,BigDecimal.valueOf(233)
                ,null,null,BigDecimal.ZERO
                ,BigDecimal.valueOf(100),null
                ,null,BigDecimal.ZERO,BigDecimal.valueOf(133));

        DynamicObject billInfo_2 = BusinessDataServiceHelper.loadSingle(arBillId_2, "ar_finarbill");
        FinArBillTestChecker.chekcFinArInvoiceAmt(
                String.format("单据编号：[%s]的财务应收单",finArBillNo_2)
                ,billInfo_2,BigDecimal.ZERO,BigDecimal.valueOf(5675)
                ,null,null,BigDecimal.ZERO
                ,BigDecimal.valueOf(1543),null
                ,null,BigDecimal.ZERO,BigDecimal.valueOf(4132));

        Long invoiceId = invoices[0].getLong("id");
        DynamicObject invoiceInfo = BusinessDataServiceHelper.loadSingle(invoiceId, "ar_invoice");
        String invoiceBillNo = invoiceInfo.getString("billno");
        // Compared with checkRedAmt_1, the first value of each entry pair keeps the blue amount
        // (50, 100, 1000). The second drops from half to 0 after the second reversal, for example
        // 25 − 25 = 0.
        ArInvoiceBillTestChecker.checkArInvWriteOffAmtNoQty(
                String.format("单据编号：[%s]的开票单",invoiceBillNo)
                ,invoiceInfo,BigDecimal.valueOf(50),BigDecimal.valueOf(0)
                ,BigDecimal.valueOf(100),BigDecimal.valueOf(0)
                ,BigDecimal.valueOf(1000),BigDecimal.valueOf(0));
        // invalidInovice and unInvalidInvoice edit and save this reloaded object.
        invoices[0] = invoiceInfo;
    }

    /**
     * Deletes both red invoices in one call, so both red_invoices slots must be filled by
     * invoiceWriteOff_1 and invoiceWriteOff_2 first. The expected figures match checkAmt_1
     * exactly: removing the reversals restores the state right after the first push.
     */
    public static void deleteRedInvoice(Long arBillId_1,Long arBillId_2,DynamicObject[] red_invoices){
        OperationResult red_delResult = OperationServiceHelper.executeOperate("delete", "ar_invoice", red_invoices, null);
        assertEquals("删除两张红冲开票单失败。原因："+red_delResult.getMessage(), true, red_delResult.isSuccess());
        //金额恢复正常
        DynamicObject billInfo_1 = BusinessDataServiceHelper.loadSingle(arBillId_1, "ar_finarbill");
        FinArBillTestChecker.chekcFinArInvoiceAmt(
                String.format("单据编号：[%s]的财务应收单",finArBillNo_1)
                ,billInfo_1,BigDecimal.valueOf(150),BigDecimal.valueOf(83)
                ,null,null,BigDecimal.valueOf(50)
                ,BigDecimal.valueOf(50),null
                ,null,BigDecimal.valueOf(100),BigDecimal.valueOf(33));

        DynamicObject billInfo_2 = BusinessDataServiceHelper.loadSingle(arBillId_2, "ar_finarbill");
        FinArBillTestChecker.chekcFinArInvoiceAmt(
                String.format("单据编号：[%s]的财务应收单",finArBillNo_2)
                ,billInfo_2,BigDecimal.valueOf(1000),BigDecimal.valueOf(4675)
                ,null,null,BigDecimal.valueOf(1000)
                ,BigDecimal.valueOf(543),null
                ,null,BigDecimal.ZERO,BigDecimal.valueOf(4132));
    }

    /**
     * Sets the blue invoice's invoice status to 3 and saves it through nocontrolsave. The expected
     * figures equal those after both reversals: 0 and 233 for bill 1, 0 and 5675 for bill 2.
     */
    public static void invalidInovice(Long arBillId_1,Long arBillId_2,DynamicObject[] invoices){
        //作废蓝字开票单
        DynamicObject invoiceInfo = invoices[0];
        invoiceInfo.set("invoicestatus","3");
        OperationResult saveResult = OperationServiceHelper.executeOperate("nocontrolsave", "ar_invoice", new DynamicObject[]{invoiceInfo}, null);
        assertEquals("作废蓝字开票单，无条件保存蓝字开票单失败。原因："+saveResult.getMessage(), true

                , saveResult.isSuccess());
        invoices[0] = invoiceInfo;
        //金额如下
        DynamicObject billInfo_1 = BusinessDataServiceHelper.loadSingle(arBillId_1, "ar_finarbill");
        FinArBillTestChecker.chekcFinArInvoiceAmt(
                String.format("单据编号：[%s]的财务应收单",finArBillNo_1)
                ,billInfo_1,BigDecimal.ZERO,BigDecimal.valueOf(233)
                ,null,null,BigDecimal.ZERO
                ,BigDecimal.valueOf(100),null
                ,null,BigDecimal.ZERO,BigDecimal.valueOf(133));

        DynamicObject billInfo_2 = BusinessDataServiceHelper.loadSingle(arBillId_2, "ar_finarbill");
        FinArBillTestChecker.chekcFinArInvoiceAmt(
                String.format("单据编号：[%s]的财务应收单",finArBillNo_2)
                ,billInfo_2,BigDecimal.ZERO,BigDecimal.valueOf(5675)
                ,null,null,BigDecimal.ZERO
                ,BigDecimal.valueOf(1543),null
                ,null,BigDecimal.ZERO,BigDecimal.valueOf(4132));
    }

    /**
     * Puts invoice status back to 1 and saves. The expected figures return to those of checkAmt_1,
     * so the amounts 150 and 1000 count again.
     */
    public static void unInvalidInvoice(Long arBillId_1,Long arBillId_2,DynamicObject[] invoices){
        //取消作废蓝字开票单
        DynamicObject invoiceInfo = invoices[0];
        invoiceInfo.set("invoicestatus","1");
        OperationResult saveResult = OperationServiceHelper.executeOperate("nocontrolsave", "ar_invoice", new DynamicObject[]{invoiceInfo}, null);
        assertEquals("取消作废蓝字开票单，无条件保存蓝字开票单失败。原因："+saveResult.getMessage(), true

                , saveResult.isSuccess());
        invoices[0] = invoiceInfo;
        //金额如下
        DynamicObject billInfo_1 = BusinessDataServiceHelper.loadSingle(arBillId_1, "ar_finarbill");
        FinArBillTestChecker.chekcFinArInvoiceAmt(
                String.format("单据编号：[%s]的财务应收单",finArBillNo_1)
                ,billInfo_1,BigDecimal.valueOf(150),BigDecimal.valueOf(83)
                ,null,null,BigDecimal.valueOf(50)
                ,BigDecimal.valueOf(50),null
                ,null,BigDecimal.valueOf(100),BigDecimal.valueOf(33));

        DynamicObject billInfo_2 = BusinessDataServiceHelper.loadSingle(arBillId_2, "ar_finarbill");
        FinArBillTestChecker.chekcFinArInvoiceAmt(
                String.format("单据编号：[%s]的财务应收单",finArBillNo_2)
                ,billInfo_2,BigDecimal.valueOf(1000),BigDecimal.valueOf(4675)
                ,null,null,BigDecimal.valueOf(1000)
                ,BigDecimal.valueOf(543),null
                ,null,BigDecimal.ZERO,BigDecimal.valueOf(4132));
    }



    /**
     * Pushes the same bills again, keeping the generated entries unchanged, and saves the invoice
     * under the second number into invoices[1]. checkAmt_2 holds the figures expected after it.
     */
    public static void pushInvoice2(List<Long> finarBillIds,DynamicObject[] invoices){
        List<DynamicObject> list = BOTPHelper.push("ar_finarbill", "ar_invoice", "762791232819726336", finarBillIds);
        DynamicObject invInfo = list.get(0);
        //设置开票单基础数据
        invInfo.set("billno",arInvoiceBillNo_2);
        OperationResult saveResult = OperationServiceHelper.executeOperate("nocontrolsave", "ar_invoice", new DynamicObject[]{invInfo}, OperateOption.create());
        assertEquals("合并下推开票单第2次，保存开票单失败。原因："+saveResult.getMessage(), true

                , saveResult.isSuccess());
        invoices[1] = invInfo;
    }

    /**
     * Expects each bill fully covered. Bill 1 is at 233 and 0, with entry pairs 100/0 and 133/0;
     * bill 2 is at 5675 and 0, with pairs 1543/0 and 4132/0.
     */
    public static void checkAmt_2(Long arBillId_1,Long arBillId_2){
        DynamicObject billInfo_1 = BusinessDataServiceHelper.loadSingle(arBillId_1, "ar_finarbill");
        FinArBillTestChecker.chekcFinArInvoiceAmt(
                String.format("单据编号：[%s]的财务应收单",finArBillNo_1)
                ,billInfo_1,BigDecimal.valueOf(233),BigDecimal.ZERO
                ,null,null,BigDecimal.valueOf(100)
                ,BigDecimal.ZERO,null
                ,null,BigDecimal.valueOf(133),BigDecimal.ZERO);

        DynamicObject billInfo_2 = BusinessDataServiceHelper.loadSingle(arBillId_2, "ar_finarbill");
        FinArBillTestChecker.chekcFinArInvoiceAmt(
                String.format("单据编号：[%s]的财务应收单",finArBillNo_2)
                ,billInfo_2,BigDecimal.valueOf(5675),BigDecimal.ZERO
                ,null,null,BigDecimal.valueOf(1543)
                ,BigDecimal.ZERO,null
                ,null,BigDecimal.valueOf(4132),BigDecimal.ZERO);
    }

    /**
     * Moves every invoice in the array to bill status A, saves them, then deletes them all in one
     * call. Every slot of invoices must be non-null, since the loop calls set on each. Afterwards
     * the bills are expected back at 0 with their full totals, 233 and 5675.
     */
    public static void deleteInvoice(Long arBillId_1,Long arBillId_2,DynamicObject[] invoices){
        //单据状态-->暂存
        for (int i = 0; i < invoices.length; i++) {
            DynamicObject invoice = invoices[i];
            invoice.set("billstatus","A");
        }
        SaveServiceHelper.save(invoices);
        OperationResult red_delResult = OperationServiceHelper.executeOperate("delete", "ar_invoice", invoices, null);
        assertEquals("删除两张开票单失败。原因："+red_delResult.getMessage(), true, red_delResult.isSuccess());
        //金额恢复正常
        DynamicObject billInfo_1 = BusinessDataServiceHelper.loadSingle(arBillId_1, "ar_finarbill");
        FinArBillTestChecker.chekcFinArInvoiceAmt(
                String.format("单据编号：[%s]的财务应收单",finArBillNo_1)
                ,billInfo_1,BigDecimal.ZERO,BigDecimal.valueOf(233)
                ,null,null,BigDecimal.ZERO
                ,BigDecimal.valueOf(100),null
                ,null,BigDecimal.ZERO,BigDecimal.valueOf(133));

        DynamicObject billInfo_2 = BusinessDataServiceHelper.loadSingle(arBillId_2, "ar_finarbill");
        FinArBillTestChecker.chekcFinArInvoiceAmt(
                String.format("单据编号：[%s]的财务应收单",finArBillNo_2)
                ,billInfo_2,BigDecimal.ZERO,BigDecimal.valueOf(5675)
                ,null,null,BigDecimal.ZERO
                ,BigDecimal.valueOf(1543),null
                ,null,BigDecimal.ZERO,BigDecimal.valueOf(4132));
    }
}
