/*
 * Builds the list of enabled close-period check items for the receivable or payable app within an
 * organization's base-data scope, sorted by number. For each item row it makes a cached lookup of
 * the item's bill in the checking-bill configuration to find the period date property, so a list
 * of n items costs one query plus n cache lookups. When the configuration is missing or blank, the
 * property falls back to bizdate.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.arapcommon.vo.CheckItemDetailInfo;

/**
 * 关账检查项：应收（应付）在组织下可用、已启用的关账检查项（fcm_checkitem）。
 * <p>
 * 检查项的期间日期字段取对账单据配置（fcm_checkingbill）上该单据的期间属性，没有配置时为业务日期。
 */
public class ClosePeriodHelper {

    private static final String CHECKITEM_ENTITY = "fcm_checkitem";

    private static final String CHECKINGBILL_ENTITY = "fcm_checkingbill";

    private static final String DEFAULT_PERIOD_PROP = "bizdate";

    private ClosePeriodHelper() {
    }

    /**
     * 组织的关账检查项，按编码排序
     *
     * @param isAr true 取应收的检查项，false 取应付的
     * @param orgId 组织
     * @return 检查项
     */
    public static List<CheckItemDetailInfo> getCheckItemList(boolean isAr, long orgId) {
        // The app field holds the literal "ar" or "ap", and only rows with enable set to true
        // qualify.
        QFilter filter = new QFilter("app", "=", isAr ? "ar" : "ap");
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        // When the platform returns no base-data filter for the organization, the query is not
        // narrowed by organization at all.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(CHECKITEM_ENTITY, orgId);
        if (orgFilter != null) {
            filter.and(orgFilter);
        }
        DynamicObjectCollection items = QueryServiceHelper.query(CHECKITEM_ENTITY, "number,checkbill,checkcondition",
                new QFilter[]{filter}, "number");
        List<CheckItemDetailInfo> checkItems = new ArrayList<>(items.size());
        for (DynamicObject item : items) {
            String checkBill = item.getString("checkbill");
            checkItems.add(new CheckItemDetailInfo(item.getString("number"), checkBill,
                    item.getString("checkcondition"), getPeriodPropName(checkBill)));
        }
        return checkItems;
    }

    private static String getPeriodPropName(String checkBill) {
        DynamicObject checkingBill = BusinessDataServiceHelper.loadSingleFromCache(CHECKINGBILL_ENTITY,
                new QFilter[]{new QFilter("checkingbill", "=", checkBill)});
        // A missing configuration record and a null or whitespace-only periodpropvalue are treated
        // alike; for example, a value of three spaces trims to nothing and yields bizdate.
        String periodProp = checkingBill == null ? null : checkingBill.getString("periodpropvalue");
        return periodProp == null || periodProp.trim().isEmpty() ? DEFAULT_PERIOD_PROP : periodProp;
    }
}
