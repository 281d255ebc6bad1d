/*
 * Recomputes the confirmed and unconfirmed base quantities on the entries of ar_finarbill source
 * bills after a write-back has saved them. afterSaveSourceBill picks out the saved sources whose
 * entity type is ar_finarbill. writeBackFinAr reloads them with the fields from getSelector, and
 * executeWriteBack rewrites each entry. Each bill is then saved on its own.
 */
package kd.fi.arapcommon.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;

public class RevCfmBillWriteBack extends AbstractWriteBackPlugIn {


    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
        List<String> lst = e.getFieldKeys();
        // id is read in afterSaveSourceBill to collect the ar_finarbill ids.
        lst.add("id");
        lst.add("payproperty");
    }

    /**
     * 源单保存后，对其中的财务应收单重新计算分录的已确认/未确认基本数量。
     */
    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {

        super.afterSaveSourceBill(e);
        DynamicObject[] srcDataEntities = e.getSrcDataEntities();
        Set<Long> finArbillIds = new HashSet<Long>(srcDataEntities.length);
        for (DynamicObject srcBill : srcDataEntities) {
            // The entity type name separates ar_finarbill bills from any other source type in the
            // array.
            String name = srcBill.getDataEntityType().getName();
            if ("ar_finarbill".equals(name)) {
                finArbillIds.add(srcBill.getLong("id"));
            }
        }
        // With no ar_finarbill in the batch, no reload or save is done.
        if (finArbillIds.size() > 0) {
            writeBackFinAr(finArbillIds);
        }
    }

    /**
     * 反写财务应收单
     * 
     * @param finArbillIds 财务应收单id
     */
    private void writeBackFinAr(Set<Long> finArbillIds) {
        // Reloads from the database so the entries carry the values as saved, limited to the
        // fields listed in getSelector.
        DynamicObject[] srcBills = BusinessDataServiceHelper.load("ar_finarbill", String.join(",", getSelector()),
                new QFilter[] {new QFilter("id", "in", finArbillIds)});
        for (DynamicObject srcBill : srcBills) {
            executeWriteBack(srcBill);
            // Each bill is saved in its own update call right after its entries are recalculated.
            SaveServiceHelper.update(new DynamicObject[] {srcBill});
        }
    }

    private void executeWriteBack(DynamicObject srcBill) {
        // There are three cases per entry, compared with compareTo so scale is ignored (5.00
        // matches 5).
        for (DynamicObject entry : srcBill.getDynamicObjectCollection("entry")) {
            BigDecimal e_confirmedamt = entry.getBigDecimal("e_confirmedamt");// 已确认关联单金额
            BigDecimal e_confirmedqty = entry.getBigDecimal("e_confirmedqty");// 已确认关联单数量
            BigDecimal e_quantity = entry.getBigDecimal("e_quantity");// 应收单数量
            BigDecimal e_recamount = entry.getBigDecimal("e_recamount");// 已核销应收金额
            BigDecimal e_baseunitqty = entry.getBigDecimal("e_baseunitqty");// 应收单基本数量
            DynamicObject e_baseunit = entry.getDynamicObject("e_baseunit");// 计量单位

            BigDecimal e_unitcoefficient = entry.getBigDecimal("e_unitcoefficient");// 换算系数
            // Fully confirmed: the stored base quantity is copied as is instead of converting
            // e_confirmedqty, and nothing remains unconfirmed.
            if (e_confirmedqty.compareTo(e_quantity) == 0) {// 全部确认：应收单数量=已确认关联单数量
                entry.set("e_confirmedbaseqty", e_baseunitqty);
                entry.set("e_unconfirmbaseqty", BigDecimal.ZERO);
                continue;
            } else if (e_confirmedqty.compareTo(BigDecimal.ZERO) == 0) {
                entry.set("e_confirmedbaseqty", BigDecimal.ZERO);
                entry.set("e_unconfirmbaseqty", e_baseunitqty);
                continue;
            } else {
                // Partially confirmed: the confirmed quantity is converted to the base unit with
                // the entry's coefficient, and the rest is unconfirmed; e.g. a base of 100 with 40
                // converted gives 60.
                BigDecimal e_confirmedbaseqty =
                        UnitConvertHelper.getBaseunitqty(e_confirmedqty, e_unitcoefficient, e_baseunit);
                entry.set("e_confirmedbaseqty", e_confirmedbaseqty);
                entry.set("e_unconfirmbaseqty", e_baseunitqty.subtract(e_confirmedbaseqty));
            }

        }

    }

    /**
     * Field list for the reload; executeWriteBack reads and writes entry fields from it, so any
     * new field it uses must be listed here.
     */
    private List<String> getSelector() {
        List<String> lst = new ArrayList<String>();
        lst.add("e_confirmedamt");
        lst.add("e_confirmedqty");
        lst.add("e_recamount");
        lst.add("e_baseunitqty");
        lst.add("e_quantity");
        lst.add("e_localamt");
        lst.add("e_baseunit");
        lst.add("e_unitcoefficient");
        lst.add("e_confirmedbaseqty");
        lst.add("e_unconfirmbaseqty");
        lst.add("e_confirmedlocamt");
        lst.add("e_unconfirmlocamt");
        return lst;
    }


    @Override
    public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
        DynamicObject[] srcBills = e.getSrcDataEntities();
    }

}
