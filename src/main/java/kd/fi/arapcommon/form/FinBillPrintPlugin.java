/*
 * Prepares bill headers for printing by reloading each header's accounting type and accounting
 * item from the cache. The type code is replaced with a localized label and the item with its full
 * base data object.
 */
package kd.fi.arapcommon.form;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

@Deprecated
public class FinBillPrintPlugin extends AbstractPrintServicePlugin {
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        // 表头：核算类型打印为名称，核算项目取基础资料对象
        Iterator iterator = e.getDataEntities().iterator();
        while(iterator.hasNext()) {
            DynamicObject info = (DynamicObject)iterator.next();
            // Entry rows are skipped; only header entities are changed.
            if (!(info.getDataEntityType() instanceof EntryType)) {
                // 从缓存加载单据的核算类型与核算项目
                DynamicObject finBill = BusinessDataServiceHelper.loadSingleFromCache(info.getPkValue(),info.getDataEntityType().getName(),"asstacttype,asstact");
                String asstacttype = finBill.getString("asstacttype");
                // Codes other than the four below keep their loaded value on the print entity.
                if("bd_customer".equals(asstacttype)){
                    info.set("asstacttype", ResManager.loadKDString("客户","FinBillPrintPlugin_0","fi-arapcommon", new Object[0]));
                }else if ("bd_supplier".equals(asstacttype)){
                    info.set("asstacttype", ResManager.loadKDString("供应商","FinBillPrintPlugin_1","fi-arapcommon", new Object[0]));
                }else if ("bos_user".equals(asstacttype)){
                    info.set("asstacttype", ResManager.loadKDString("人员","FinBillPrintPlugin_2","fi-arapcommon", new Object[0]));
                }else if("bos_org".equals(asstacttype)){
                    info.set("asstacttype",ResManager.loadKDString("公司","FinBillPrintPlugin_3","fi-arapcommon", new Object[0]));
                }

                // The full base data object replaces whatever value the print entity held for the
                // accounting item.
                info.set("asstact",finBill.getDynamicObject("asstact"));
            }
        }
    }
}
