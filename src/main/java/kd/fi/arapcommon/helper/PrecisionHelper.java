/*
 * Sets the editor precision of the discount-rate column in a bill's entry grid from the price
 * precision of the bill's head currency.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * 精度工具类
 */
public class PrecisionHelper {
    /**
     * 根据币种设置折扣率精度 -- 借用单价精度
     * @param view 视图
     */
    public static void setDiscountRatePrecision(IFormView view) {


        // The bill's entity name selects the BillModel whose keys name the head currency field,
        // the entry grid and the discount-rate column.
        IDataModel model = view.getModel();
        String entityName = model.getDataEntityType().getName();
        BillModel billModel = BillModelFactory.getModel(entityName);

        // Default used when the head currency is empty.
        int pricePrecision = 4;
        //结算币种
        DynamicObject settleCurrency = (DynamicObject) model.getValue(billModel.HEAD_CURRENCY);
        if (settleCurrency != null) {
            pricePrecision = settleCurrency.getInt("priceprecision");
        }
        // Sends the precision to the client as the column editor property sc of the discount-rate
        // column.
        ClientViewProxy clientViewProxy = (ClientViewProxy) view.getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(billModel.ENTRY, "setColEditorProp", new Object[]{billModel.E_DISCOUNTRATE, "sc", pricePrecision});
    }
}
