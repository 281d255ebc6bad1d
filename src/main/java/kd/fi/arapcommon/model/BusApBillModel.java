/*
 * Points the bus bill model at the ap_busbill entity and at its head and entry price-tax total
 * fields, in both currencies.
 */
package kd.fi.arapcommon.model;

/**
 * ap_busbill
 *
 */
public class BusApBillModel extends BusBillModel {

    public BusApBillModel() {
        entityKey = "ap_busbill";

        // 应付暂估的价税合计字段
        HEAD_PRICETAXTOTAL = "pricetaxtotal";
        HEAD_PRICETAXTOTALLOC = "pricetaxtotalbase";
        E_PRICETAXTOTAL = "e_pricetaxtotal";
        E_PRICETAXTOTALLOC = "e_pricetaxtotalbase";
    }

}
