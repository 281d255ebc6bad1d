/*
 * Flags partial-payment lines on payment bills by comparing a bill date with the payables current
 * date of each line's settlement organization. preparePropertys names the fields that validate
 * reads. validate first collects the settlement orgs from all lines and loads their current dates
 * from ap_init in one query. It then walks each line whose payment type has ispartpayment set,
 * picks paydate or bizdate according to the org's cas parameter cs104, and records a message for
 * at most five lines where DateUtils.getDiffDays of the two dates is positive.
 */
package kd.fi.arapcommon.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 付款单中启用部分核销的付款明细，其结算组织对应的应付期间已经关账时，控制需先反关账再操作
 */
public class CasPayDateValidator implements IOthersExecCtrlService {

    private static final Log logger = LogFactory.getLog(CasPayDateValidator.class);

    /**
     * Lists the header and entry fields that validate reads; entry.settleorg also supplies the org
     * name used in the message.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> selector = new HashSet<String>(8);
        selector.add("id");
        selector.add("paydate");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("entry.settleorg");
        selector.add("entry.e_paymenttype");
        selector.add("entry.seq");
        return selector;
    }

    @Override
    public Map<Long, String> validate(DynamicObject[] others) {
        Map<Long, String> result = new HashMap<>(others.length);
        /**
         * 筛选出结算组织，并获取组织当前日期
         */
        Map<Long, String> orgIdNameMap = new HashMap<>(8);
        for (DynamicObject info : others) {
            DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entry");
            for (DynamicObject entryInfo : entryCol) {
                DynamicObject orgInfo = entryInfo.getDynamicObject("settleorg");
                if (orgInfo != null) {
                    // Keyed by org id, so an org repeated across lines and bills is stored once.
                    orgIdNameMap.put(orgInfo.getLong("id"), orgInfo.getString("name"));
                }
            }
        }
        Map<Long, Date> currentDateMap = new HashMap<>(8);
        // One query covers every collected org; an org with no ap_init record gets no current
        // date, and its lines are skipped further down.
        DynamicObject initInfos[] = BusinessDataServiceHelper.load("ap_init", "org,currentdate",
             new QFilter[] { new QFilter("org", "in", orgIdNameMap.keySet()) });
        for (DynamicObject initInfo : initInfos) {
            currentDateMap.put(initInfo.getLong("org.id"), initInfo.getDate("currentdate"));
        }

        Map<Long, Object> casParamMap = new HashMap<>(8);
        /**
         * 对于启用部分核销的付款明细：
         * 按结算组织的出纳参数cs104取付款日期或业务日期，与应付当前日期比较。
         */
        for (DynamicObject info : others) {
            //单据编号
            String billNo = info.getString("billno");
            DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entry");
            for (DynamicObject entryInfo : entryCol) {
                //付款类型
                DynamicObject e_PayMentTypeInfo = entryInfo.getDynamicObject("e_paymenttype");
                //启用部分核销，需要判断账期
                if (e_PayMentTypeInfo != null && e_PayMentTypeInfo.getBoolean("ispartpayment")) {
                    Long orgId = entryInfo.getLong("settleorg.id");
                    // The parameter is cached per org, but an empty value fails the isEmpty test
                    // and is fetched again for each line.
                    Object casParam = casParamMap.get(orgId);
                    if (ObjectUtils.isEmpty(casParam)) {
                        casParam = SystemParameterHelper.getCasParam(orgId, "cs104");
                        casParamMap.put(orgId, casParam);
                    }
                    Date payDate = null;
                    // Only the value "2" selects paydate; any other value, including null, falls
                    // back to bizdate.
                    if (Objects.equals(casParam, "2")) {
                        payDate = info.getDate("paydate");
                    } else {
                        payDate = info.getDate("bizdate");
                    }
                    Date currentDate = currentDateMap.get(orgId);
                    if (payDate == null || currentDate == null)
                        continue;
                    //与应付当前日期相差天数大于0时提示错误，最多提示5条
                    if (DateUtils.getDiffDays(payDate, currentDate) > 0 && result.size() < 5) {
                        // Keyed by entry id rather than bill id, so one bill can contribute
                        // several messages.
                        result.put(entryInfo.getLong("id"),
                            String.format(
                                ResManager.loadKDString(
                                    "单据编号%1$s：付款明细第[%2$s]行结算组织[%3$s]对应的应付期间已经关账，请先在应付系统反关账，再执行操作。", "CasPayDateValidator_0",
                                    "fi-arapcommon", new Object[0]),
                                billNo, entryInfo.getInt("seq"), orgIdNameMap.get(orgId)));
                    }
                }
            }
        }
        return result;
    }
}
