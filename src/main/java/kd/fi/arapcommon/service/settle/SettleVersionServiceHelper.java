/*
 * Reads two standard configuration keys to decide whether settlement uses the old or the new
 * logic. One is a global switch for new customers, and the other is a comma-separated list of
 * organization ids allowed new settlement. isOldVersion applies both rules to one bill. The other
 * two methods expose each rule alone, and SettleRecordManager combines them the same way.
 */
package kd.fi.arapcommon.service.settle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.util.StdConfig;

public class SettleVersionServiceHelper {

    public static boolean isOldVersion(DynamicObject finBill){
        String isNewCustomerUseNewSettle = StdConfig.get("isNewCustomerUseNewSettle");
        boolean isUseOldSettle;
        // The switch counts as off only when it is missing, empty or exactly "false". Any other
        // text, such as "no", turns it on and makes every bill use the new logic.
        if(isNewCustomerUseNewSettle==null||"".equals(isNewCustomerUseNewSettle)||"false".equals(isNewCustomerUseNewSettle)){
            String settleVersion = finBill.getString("settleversion");
            if("0".equals(settleVersion)||"".equals(settleVersion)){
                //老数据老方式
                isUseOldSettle = true;
            }else {
                long orgId = finBill.getLong("org.id");
                String allowNewSettleOrg = StdConfig.get("allowNewSettleOrg");
                if(allowNewSettleOrg==null||"".equals(allowNewSettleOrg)){
                    isUseOldSettle = false;
                }else{
                    isUseOldSettle = true;
                    // Ids are compared as exact strings after splitting on commas, so a space
                    // after a comma keeps that organization from matching.
                    String[] orgIds = allowNewSettleOrg.split(",");
                    for(String id:orgIds){
                        if(String.valueOf(orgId).equals(id)){
                            isUseOldSettle = false;
                            break;
                        }
                    }
                }
            }
        }else{
            isUseOldSettle = false;
        }
        return isUseOldSettle;
    }

   public static boolean isNewCustomerUseNewSettle(){
       boolean isNewCustomerUserNewSettle = true;
       String isNewCustomerUseNewSettle = StdConfig.get("isNewCustomerUseNewSettle");
       //新客户新方式
       if(isNewCustomerUseNewSettle==null||"".equals(isNewCustomerUseNewSettle)||"false".equals(isNewCustomerUseNewSettle)){
           isNewCustomerUserNewSettle = false;
       }
       return isNewCustomerUserNewSettle;
   }

   public static boolean isAllowNewSettleByOrg(long orgId){
       boolean isExecuteNewSettle = false;
       String allowNewSettleOrg = StdConfig.get("allowNewSettleOrg");
       // A missing or empty list allows every organization.
       if(allowNewSettleOrg==null||"".equals(allowNewSettleOrg)){
           //允许所有组织做新结算
           isExecuteNewSettle = true;
       }else {
           String[] orgIds = allowNewSettleOrg.split(",");
           for(String id:orgIds){
               if(String.valueOf(orgId).equals(id)){
                   isExecuteNewSettle = true;
                   break;
               }
           }
       }
       return isExecuteNewSettle;
   }

}
