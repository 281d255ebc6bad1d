/*
 * Wraps one remote business-service call that returns tax-rate maps, either for a whole tax group
 * or for a single rate.
 */
package kd.fi.arapcommon.intertax;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 税务云税率查询服务
 * <p>
 * 按税组查询其包含的各个税率，或按税率id查询单个税率。每个税率一个 Map，键为：id（税率id）、taxclassid/taxclassname（税种）、
 * taxrate（税率%）、taxcalsstype（1 正向 2 负向）、includetax（价内税）、dkssd（抵扣时点）、includingvat（含增值税）、
 * taxbasetype（1 含税金额计税）、allowdeduct（可抵扣）、ductrattype（抵扣类型）、deductrate（抵扣比例%）、isdeducttax（拆分抵扣税）。
 */
public class TaxService {

    private static final String CLOUD_ID = "taxc";
    private static final String APP_ID = "gte";
    private static final String SERVICE_NAME = "TaxRateService";

    private TaxService() {
    }

    /**
     * 查询税率
     *
     * @param type "rategroup"：按税组查询；"rate"：按税率查询
     * @param id 税组或税率id
     * @return 税率信息，没有时为空集合
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> query(String type, long id) {
        // The type string and the id are passed through without any check.
        Object result = DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_ID, SERVICE_NAME, "query", type, id);
        if (result == null) {
            // A null reply becomes an empty list, so callers can iterate without a null check.
            return new ArrayList<>(0);
        }
        // The cast checks only that the reply is a List; element types are not verified until a
        // caller reads them as maps.
        return (List<Map<String, Object>>) result;
    }
}
