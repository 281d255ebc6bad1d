/*
 * Conversion plugin that builds liquidation bills from receipt or payment bills: it narrows which
 * source rows may be pushed, then fills each generated bill's entry-level local amounts and header
 * totals, and rejects bills whose amounts exceed an organization's clearing range. initVariable
 * records the target entity name, which afterConvert and isAp read later, so it has to run first.
 * beforeBuildRowCondition picks a filter by source bill type. afterConvert groups the generated
 * bills by organization and loads the range parameter for those organizations once, then works
 * bill by bill. For push-and-save rules the entry lists are gathered in entriesCache, so the range
 * check and the header totals read the same rows.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.plugin.ArApConvert.helper.BOTPHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 清理单下推基础清理单插件
 *
 */
@Deprecated
public class LqdLocAmtConvertPlugin extends AbstractConvertPlugIn {
    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(LqdLocAmtConvertPlugin.class);
    /**
     * 当前目标单据
     */
    private String targetEntityNumber;

    /**
     * Entry rows per generated bill id, filled only when the rule pushes and saves. Rows of a bill
     * id met again are appended to the existing list, so later range checks and header totals
     * cover all of them. The instance field keeps its contents between calls on the same plugin
     * object.
     */
    private final Map<Long, List<DynamicObject>> entriesCache = new HashMap<Long, List<DynamicObject>>(1);

    /**
     * 初始化变量
     * @param e
     */
    @Override
    public void initVariable(InitVariableEventArgs e){
        // The target main type name is later tested for the substring "ap_" by isAp and used to
        // find the generated bills in afterConvert.
        this.targetEntityNumber = getTgtMainType().getName();
    }

    /**
     * 配置下推coreQuery查询条件
     *
     * @param e 事件参数
     */
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e){
        // Each branch below matches one source type and sets both a filter expression and an
        // equivalent QFilter; a source type matching none of them gets no extra condition.
        BillEntityType srcMainType = getSrcMainType();
        String srcMainTypeName = srcMainType.getExtendName();
        //收款清理单
        if ("cas_recbill".equals(srcMainTypeName)) {
            // The optional orgId option variable restricts rows to entries of that settlement org;
            // when it is empty only the status and partial-receivable conditions apply.
            Map<String, String> variablesMap = this.getOption().getVariables();
            String orgId = variablesMap.get("orgId");
            if(!StringUtils.isEmpty(orgId)){
                e.setCustFilterExpression("billstatus ='D' and entry.e_settleorg = " + orgId
                        + " and entry.e_receivingtype.ispartreceivable = true");//已审核 并且 收款类型是否需要部分收款
                QFilter cusFilter = new QFilter("entry.e_settleorg", "=", orgId);
                cusFilter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE));
                cusFilter.and(new QFilter("billstatus", "=", "D"));
                e.getCustQFilters().add(cusFilter);
            }else{
                e.setCustFilterExpression("billstatus ='D' and entry.e_receivingtype.ispartreceivable = true");
                QFilter cusFilter = new QFilter("billstatus", "=", "D");
                cusFilter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE));
                e.getCustQFilters().add(cusFilter);
            }
        }
        //付款清理单
        if ("cas_paybill".equals(srcMainTypeName)) {
            // Same pattern as the branch above, but this source type accepts three status codes
            // and uses the entry field settleorg and the payment type's partial-payment flag.
            Map<String, String> variablesMap = this.getOption().getVariables();
            String orgId = variablesMap.get("orgId");
            if(!StringUtils.isEmpty(orgId)){
                e.setCustFilterExpression("billstatus in ('D','F','I') and entry.settleorg = " + orgId
                        + " and entry.e_paymenttype.ispartpayment = true");//付款类型是否需要部分付款
                QFilter cusFilter = new QFilter("entry.settleorg", "=", orgId);
                cusFilter.and(new QFilter("billstatus", "in", new String[]{"D","F","I"}));
                cusFilter.and(new QFilter("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE));
                e.getCustQFilters().add(cusFilter);
            }else{
                e.setCustFilterExpression("billstatus in ('D','F','I') and entry.e_paymenttype.ispartpayment = true");
                QFilter cusFilter = new QFilter("billstatus", "in", new String[]{"D","F","I"});
                cusFilter.and(new QFilter("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE));
                e.getCustQFilters().add(cusFilter);
            }
        }

        //收款单
        if ("ar_receivedbill".equals(srcMainTypeName)) {
            // These two source types ignore the orgId variable and filter only on the header
            // status and the header type's partial flag.
            e.setCustFilterExpression("billstatus ='C' and rectype.ispartreceivable = true");//已审核 并且 收款类型是否需要部分收款
            QFilter cusFilter = new QFilter("billstatus", "=", "C");
            cusFilter.and(new QFilter("rectype.ispartreceivable", "=", Boolean.TRUE));
            e.getCustQFilters().add(cusFilter);
        }
        //付款单
        if ("ap_paidbill".equals(srcMainTypeName)) {
            e.setCustFilterExpression("billstatus ='C' and paymenttype.ispartpayment = true");//已审核 并且 付款类型是否需要部分付款
            QFilter cusFilter = new QFilter("billstatus", "=", "C");
            cusFilter.and(new QFilter("paymenttype.ispartpayment", "=", Boolean.TRUE));
            e.getCustQFilters().add(cusFilter);
        }
    }

    /**
     * 基于收/付款单生成清理单：计算清理本位币、校验清理范围并汇总表头金额
     * @param e
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e){
        BillEntityType srcMainType = getSrcMainType();
        String srcMainTypeName = srcMainType.getExtendName();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only generated bills of the recorded target type are processed; targetEntityNumber must
        // already be set by initVariable.
        ExtendedDataEntity[] extendEntites = entitySet.FindByEntityKey(this.targetEntityNumber);
        List<DynamicObject> entities = new ArrayList<>(extendEntites.length);
        for (ExtendedDataEntity extendEntity : extendEntites) {
            entities.add(extendEntity.getDataEntity());
        }
        Map<Long, List<DynamicObject>> billByOrgId = new HashMap<>(4);
        for (DynamicObject bill : entities) {
            Long orgId = bill.getLong("org.id");
            if (ObjectUtils.isEmpty(orgId)) {
                // A bill without an org id is left out of the grouping; the loop below reports
                // it as lacking permission.
                continue;
            }
            // Bills sharing an org land in one list; the org ids become the key set passed to the
            // parameter lookup.
            List<DynamicObject> bills = billByOrgId.computeIfAbsent(orgId, id -> new ArrayList<>(64));
            bills.add(bill);
        }
        // 通过参数，查询所有选中的单据的组织的清理金额设置
        Map<Long, Object> clearAmtRangeOrgMap = this.getclearAmtRangeOrgMap(srcMainTypeName, new ArrayList<>(billByOrgId.keySet()));
        String initEntityNumber = this.isAp() ? "ap_init" : "ar_init";
        // The helper is given the init entity that matches the ledger side (ap_init when the
        // target name contains "ap_", otherwise ar_init), together with the rule and the bills
        // grouped by org.
        new InitConvertHelper(initEntityNumber, this.getRule(), billByOrgId);
        for (DynamicObject liquidationBill : entities){
            DynamicObject org = liquidationBill.getDynamicObject("org");
            if (ObjectUtils.isEmpty(org)) {
                // 该结算组织没有生成清理单的权限。
                String message = ResManager.loadKDString("该结算组织没有生成清理单的权限。",
                        "LqdLocAmtConvertPlugin_0", "fi-arapcommon",
                        new Object[0]);
                ErrorCode ORG_NOTHAVE_LIQUIDATEPERMISSION = new ErrorCode("ORG_NOTHAVE_LIQUIDATEPERMISSION",
                        message);
                throw new KDBizException(ORG_NOTHAVE_LIQUIDATEPERMISSION);
            }
            DynamicObject bascur = liquidationBill.getDynamicObject("basecurrency");
            int baseprecision = bascur.getInt("amtprecision");
            BigDecimal exchangeRate = liquidationBill.getBigDecimal("exchangerate");
            String quotation = liquidationBill.getString("quotation");
            // A zero rate with quotation "1" would make the division below throw
            // ArithmeticException, so the bill is switched to the multiply branch, which yields
            // zero local amounts.
            if ((exchangeRate.compareTo(BigDecimal.ZERO) == 0) && ("1".equals(quotation))) {
                quotation ="0";
            }

            DynamicObjectCollection entry = liquidationBill.getDynamicObjectCollection("entryentity");
            for(DynamicObject row : entry){
                DynamicObject material = row.getDynamicObject("material");
                DynamicObject expenseitem = row.getDynamicObject("expenseitem");
                // Material takes precedence over expense item; a row with neither keeps its
                // current itemtype and item.
                if (material != null) {
                    row.set("itemtype", "bd_material");
                    row.set("item", material);
                } else if (expenseitem != null) {
                    row.set("itemtype", "er_expenseitemedit");
                    row.set("item", expenseitem);
                }
                BigDecimal unsettleamt  = row.getBigDecimal("unsettleamt");
                BigDecimal e_lqdlocalamt = BigDecimal.ZERO;
                // Quotation "1" divides the foreign amount by the rate and anything else
                // multiplies; both round half-up to the base currency precision. Example:
                // unsettleamt 100 and rate 8 at precision 2 give 12.50 when dividing and 800.00
                // when multiplying.
                if ("1".equals(quotation)) {
                    e_lqdlocalamt = unsettleamt.divide(exchangeRate, baseprecision, RoundingMode.HALF_UP);
                } else {
                    e_lqdlocalamt = unsettleamt.multiply(exchangeRate).setScale(baseprecision, RoundingMode.HALF_UP);
                }
                row.set("e_lqdlocalamt", e_lqdlocalamt);//清理本位币
            }
            // The rows are cached before the range check, so that checkClearAmtRange and
            // setHeadAmtValue, which read the cache for push-and-save rules, find this bill's
            // rows.
            if (BOTPHelper.isPushAndSave(getRule(), liquidationBill)) {
                List<DynamicObject> entries = entriesCache.get(liquidationBill.getLong("id"));
                if (entries == null) {
                    List<DynamicObject> liquidateEntries = new ArrayList<DynamicObject>(8);
                    liquidateEntries.addAll(liquidationBill.getDynamicObjectCollection("entryentity"));
                    entriesCache.put(liquidationBill.getLong("id"), liquidateEntries);
                } else {
                    entries.addAll(liquidationBill.getDynamicObjectCollection("entryentity"));
                }
            }
            // 检验转生成后的单据清理金额是否超过清理范围
            if (clearAmtRangeOrgMap.size() > 0) {
                checkClearAmtRange(clearAmtRangeOrgMap, liquidationBill, org);
            }
        }
        // Header totals are set in a second pass, after every bill has passed the range check; an
        // exception above leaves all headers unset.
        for (DynamicObject liquidationBill : entities) {
            setHeadAmtValue(liquidationBill);
        }
    }

    /**
     * Sums unsettleamt per source bill number over the bill's rows and throws on the first source
     * bill whose total is above the org's range; a total equal to the range passes. Example: two
     * rows from the same source bill with 60 and 50 against a range of 100 total 110 and fail,
     * while 60 and 40 pass. The message names the source type's display name and that bill number,
     * and isAp picks the AP or AR wording.
     */
    private void checkClearAmtRange(Map<Long, Object> clearRangeAmtOrgMap, DynamicObject liquidationBill, DynamicObject org) {
        Map<String, BigDecimal> clearAmtTotalBySrcBillNo = new HashMap<>(64);
        Long orgId = org.getLong("id");
        List<DynamicObject> entries;
        if (BOTPHelper.isPushAndSave(this.getRule(), liquidationBill)) {
            entries = entriesCache.get(liquidationBill.getLong("id"));
        } else {
            entries = liquidationBill.getDynamicObjectCollection("entryentity");
        }
        for (DynamicObject entry : entries) {
            String sourceBillNo = entry.getString("sourcebillno");
            BigDecimal clearAmtTotal = clearAmtTotalBySrcBillNo.get(sourceBillNo);
            // The first row of a source bill number seeds its total; later rows add to it.
            if (ObjectUtils.isEmpty(clearAmtTotal)) {
                clearAmtTotalBySrcBillNo.put(sourceBillNo, entry.getBigDecimal("unsettleamt"));
            } else {
                clearAmtTotalBySrcBillNo.put(sourceBillNo, clearAmtTotal.add(entry.getBigDecimal("unsettleamt")));
            }
        }
        for (Map.Entry<String, BigDecimal> entry : clearAmtTotalBySrcBillNo.entrySet()) {
            String srcBillNo = entry.getKey();
            BigDecimal clearAmtTotal = entry.getValue();
            BigDecimal clearAmtRange = (BigDecimal)clearRangeAmtOrgMap.get(orgId);
            if (clearAmtTotal.compareTo(clearAmtRange) > 0) {
                BillEntityType srcMainType = getSrcMainType();
                String displayName = srcMainType.getDisplayName().getLocaleValue();
                if (this.isAp()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s%2$s清理失败：未结算金额超过清理范围，如需继续清理，请修改系统参数>应付>付款清理范围。", "LqdLocAmtConvertPlugin_1", "fi-arapcommon", new Object[0]), displayName, srcBillNo));
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s%2$s清理失败：未结算金额超过清理范围，如需继续清理，请修改系统参数>应收>收款清理范围。", "LqdLocAmtConvertPlugin_2", "fi-arapcommon", new Object[0]), displayName, srcBillNo));
                }
            }
        }
    }

    /**
     * Decided by whether the target entity name contains "ap_"; initVariable must have run first,
     * or targetEntityNumber is null.
     */
    public boolean isAp() {
        if (this.targetEntityNumber.contains("ap_")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Payment source types read parameter ap_036 and receipt source types read ar_033, for all
     * given orgs in one batch; the caller casts the values to BigDecimal. Any other source type
     * returns an empty map.
     */
    private Map<Long, Object> getclearAmtRangeOrgMap(String srcMainTypeName, List<Long> orgIds) {
        Map<Long, Object> clearAmtRangeOrgMap = new HashMap<>(1);
        if ("cas_paybill".equals(srcMainTypeName) || "ap_paidbill".equals(srcMainTypeName)) {
            clearAmtRangeOrgMap = SystemParameterHelper.batchGetAppParameter(Boolean.valueOf(false), orgIds, "ap_036");
        }
        if ("cas_recbill".equals(srcMainTypeName) || "ar_receivedbill".equals(srcMainTypeName)) {
            clearAmtRangeOrgMap = SystemParameterHelper.batchGetAppParameter(Boolean.valueOf(true), orgIds, "ar_033");
        }
        return clearAmtRangeOrgMap;
    }

    /**
     * Sums unsettleamt and e_lqdlocalamt over the same rows checkClearAmtRange used (the cached
     * list for push-and-save, otherwise the bill's entry collection) and writes them to
     * liquidationamt and liquidationlocalamt. For push-and-save bills this covers every row cached
     * under the bill id, so a repeated id gets totals over all its rows.
     */
    private void setHeadAmtValue(DynamicObject liquidationBill) {
        BigDecimal liquidationAmt = BigDecimal.ZERO;
        BigDecimal liquidationlLocalAmt = BigDecimal.ZERO;

        List<DynamicObject> entries;
        if (BOTPHelper.isPushAndSave(this.getRule(), liquidationBill)) {
            entries = entriesCache.get(liquidationBill.getLong("id"));
        } else {
            entries = liquidationBill.getDynamicObjectCollection("entryentity");
        }
        for (DynamicObject entry : entries) {
            liquidationAmt = liquidationAmt.add(entry.getBigDecimal("unsettleamt"));
            liquidationlLocalAmt = liquidationlLocalAmt.add(entry.getBigDecimal("e_lqdlocalamt"));
        }

        liquidationBill.set("liquidationamt", liquidationAmt);
        liquidationBill.set("liquidationlocalamt", liquidationlLocalAmt);
    }
}
