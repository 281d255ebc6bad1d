/*
 * Decides which receivable or payable financial bills qualify to generate the counterpart bill in
 * another internal organization, and starts that generation. isAr picks the side for every entity
 * key, parameter and filter. Both entry points pass bills through getCanPushPks. It keeps bills
 * whose counterparty is an internal customer or supplier and whose source is not the opposite
 * financial bill. The org parameter must enable coordination, the counterpart org must be
 * initialized, and the bill must pass the org's optional filter condition. coordination runs the
 * recpaycoordination operation in a thread-pool task, while kdtxCoordination checks the conversion
 * rule and registers the push through ECServiceHelper.
 */
package kd.fi.arapcommon.service.fin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BizPartnerHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.kdtx.ec.ECServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 *
 * @Description 财务（应付、应收）协同服务。
 *
 */
public class FinCoordinationService {

    private static final Log logger = LogFactory.getLog(FinCoordinationService.class);
    //是否是应收
    private boolean isAr = false;

    /**
     * isAr is set once here and read by every method, so each instance serves a single side.
     */
    public FinCoordinationService(boolean isAr) {
        this.isAr = isAr;
    }

    /**
     * 协同生成下游的应收单/应付单
     */
    public void coordination(DynamicObject[] finBills) {
        // 过滤出 符合条件的finBill
        List<Long> finPks = getCanPushPks(finBills, new HashSet<>(8));
        logger.info("FinCoordinationService:coordination finPks : " + finPks);
        // With no qualifying bill, neither the operation nor any log entry is produced.
        if (finPks.isEmpty()) {
            return;
        }
        String entityKey = isAr ? "ar_finarbill" : "ap_finapbill";
        try {
            // All qualifying pks go to recpaycoordination in one call, inside a task submitted
            // with the current request context.
            ThreadPools.executeOnceIncludeRequestContext("push.coordintion", () -> {
                logger.info("FinCoordinationService:coordination begin executeOnceIncludeRequestContext");
                OperationResult opResult = OperationServiceHelper.executeOperate("recpaycoordination", entityKey,
                        finPks.toArray(),
                        OperateOption.create());
                logger.info("FinCoordinationService:coordination end executeOnceIncludeRequestContext : " + opResult.isSuccess());
                OperationHelper.assertResult(opResult);
            });
        } catch (Exception e) {
            // An exception thrown by the submission call is written as an application log entry
            // against the bill entity, with op name audit, and is not rethrown to the caller.
            AppLogInfo log = new AppLogInfo();
            log.setBizAppID(isAr ? "/BBRH+122=39" : "+HKZHSKFXOX");
            log.setBizObjID(entityKey);
            log.setOpName("audit");
            log.setOpDescription("coordintion:" + e.getMessage());// 定义记录的日志信息
            LogServiceHelper.addLog(log);
        }
        
    }
    
    /**
     * 协同生成下游的应收单/应付单
     */
    public void kdtxCoordination(DynamicObject[] finBills) {
        String entityKey = "ar_finarbill";
        Set<DynamicObject> bills;
        // entityKey defaults to the receivable bill. On top of the filters both sides share
        // (personal counterparty, premium and coordination-adjust bills), the payable side also
        // drops bills of type ApFin_product_BT_S.
        if (!isAr) {
            entityKey = "ap_finapbill";
            // 过滤掉溢缴单、产品业务类型单据、协同调整单和个人往来
            bills = Arrays.stream(finBills).filter(t -> !t.getBoolean("ispremium")
                    && !"ApFin_product_BT_S".equals(t.getString("billtypeid.number"))
                    && !BillSrcTypeEnum.COORDINATEADJUST.getValue().equals(t.getString("billsrctype")) && !"bos_user".equals(t.getString("asstacttype")))
                    .collect(Collectors.toSet());
        } else {
            // 过滤掉个人往来、溢缴单和协同调整单
            bills = Arrays.stream(finBills)
                    .filter(t -> !"bos_user".equals(t.getString("asstacttype")) && !t.getBoolean("ispremium")&& !BillSrcTypeEnum.COORDINATEADJUST.getValue().equals(t.getString("billsrctype")))
                    .collect(Collectors.toSet());
        }
        // Returns before any rule or parameter lookup when every bill was filtered out.
        if (bills.isEmpty()) {
            return;
        }
        //可协同单据的单据编号
        Set<String> finBillnos = new HashSet<>(8);
        
        //判断转换规则中是否已启用,判断前先进行过滤
        List<Long> coordFinPks = getCanPushPks(bills.toArray(new DynamicObject[0]), finBillnos);
        if(coordFinPks.size()>0) {
            String billnos = StringUtils.join(finBillnos.toArray(), ",");
            
            // The rule id is chosen by side and loaded from ConvertRuleCache, and only its
            // isNormual flag is used.
            String ruleId = isAr ? "595323465825798144" : "570132152377676800";
            ConvertRuleElement convertRuleElement = ConvertRuleCache.loadRule(ruleId);
            // A disabled rule blocks the whole batch before anything is registered. The message
            // lists every qualifying bill number joined by commas, such as "AR-1,AR-2".
            if (!convertRuleElement.isNormual()) {
                if (isAr) {
                    throw new KDBizException(ResManager.loadKDString("%s：单据符合协同生成财务应付单的条件，但由于转换规则禁用，审核后将无法协同。\n"
                            + " 若需继续协同生成，请前往“开发服务云>单据转换开发>转换规则”启用财务应收单关联生成财务应付单的转换规则；若无需协同生成，请前往“公共设置>参数配置>系统参数>应用>应收”关闭参数“跨组织应收应付协同生成”。",
                            "FinCoordinationService_0", "fi-arapcommon", billnos));
                } else {
                    throw new KDBizException(ResManager.loadKDString("%s：单据符合协同生成财务应收单的条件，但由于转换规则禁用，审核后将无法协同。\n"
                            + " 若需继续协同生成，请前往“开发服务云>单据转换开发>转换规则”启用财务应付单关联生成财务应收单的转换规则；若无需协同生成，请前往“公共设置>参数配置>系统参数>应用>应付”关闭参数“跨组织应收应付协同生成”。",
                            "FinCoordinationService_1", "fi-arapcommon", billnos));
                }
            }
        }
        logger.info("FinCoordinationService:coordination finPks : " + coordFinPks);
        if (!coordFinPks.isEmpty()) {
            // Both the pk list and the entity key travel in CommonParam, and the pks are passed
            // again as the last argument.
            CommonParam commonParam = new CommonParam();
            commonParam.put("coordFinPks", coordFinPks);
            commonParam.put("entityKey", entityKey);
            ECServiceHelper.beginAndRegisterWithBusInfo("ap_coordination_push", "coordination_push", "fi", "ap", "CoordAndPrepaidECService", commonParam, "",
                    new ArrayList<>(coordFinPks));
        }
    }

    /**
     * 得到满足协同生成下游单据的Pk
     */
    private List<Long> getCanPushPks(DynamicObject[] finBills,Set<String> finBillnos) {
        // The result keeps input order and holds only bills that pass every check. An empty input,
        // or a batch with no internal counterparty, gives an empty list.
        List<Long> finPks = new ArrayList<>(finBills.length);
        // The parameter is cached per org, read for the first qualifying bill of that org.
        // The isPush result is evaluated for every bill, since it depends on the bill's type
        // and counterparty.
        Map<Long, Map<String ,Boolean>> orgMap = new HashMap<>();
        // 发起协同条件
        // 1、参数"跨组织应收应付协同生成"p002 = true
        // 2、来源单非对方财务单
        // 3、往来户为内部客户/内部供应商
        // 4、往来类型非个人
        List<Object> batchInternalAsst = getBatchInternalAssts(finBills);
        logger.info("FinCoordinationService:getCanPushPks batchInternalAsst : " + batchInternalAsst);
        if (batchInternalAsst.isEmpty()) {
            return finPks;
        }
        for (DynamicObject finBill : finBills) {

            String asstActType = finBill.getString("asstacttype");
            // A true c_asst excludes the bill. The receivable side excludes organization
            // counterparties as well as personal ones, while the payable side excludes only
            // personal ones.
            boolean c_asst = isAr ? "bos_user".equals(asstActType) || "bos_org".equals(asstActType) :
                    "bos_user".equals(asstActType);

            String sourcebilltype = finBill.getString("sourcebilltype");
            // Bills generated from the opposite side's financial bill are not pushed back.
            boolean c_srcbill = isAr ? !"ap_finapbill".equals(sourcebilltype) : !"ar_finarbill".equals(sourcebilltype);

            DynamicObject asstact = finBill.getDynamicObject("asstact");
            // Membership is tested against the customer and supplier pks together.
            boolean isInternalOrg = batchInternalAsst.contains(asstact.getPkValue());

            if (c_srcbill && !c_asst && isInternalOrg) {
                Long orgPk = (Long) finBill.getDynamicObject("org").getPkValue();
                boolean p002 = false;
                //只根据是否跨组织协同 + 是否初始化来判断是否发起协同
                Map<String ,Boolean> cMap = new HashMap<>();
                // An empty parameter value leaves p002 false, which turns coordination off for
                // every bill of that org in this call.
                if (!orgMap.containsKey(orgPk)){
                    Object v = ArApHelper.getParameter(orgPk, isAr ? "ar_002" : "ap_002", isAr);
                    if (!ObjectUtils.isEmpty(v)) {
                        p002 = (boolean) v;
                    }
                    cMap.put("p002",p002);
                    orgMap.put(orgPk,cMap);
                } else {
                    cMap = orgMap.get(orgPk);
                }
                //本组织为业务伙伴且对方内部组织已初始化时才协同
                if (cMap.get("p002") && isPush(finBill, orgPk)) {
                    // The filter condition is the last check and runs one database query per bill.
                    if (executeCondition(finBill)) {
                        finPks.add((Long) finBill.getPkValue());
                        //记录可协同单据的单据编号
                        finBillnos.add(finBill.getString("billno"));
                    }
                }

            }
        }
        return finPks;
    }

    private List<Object> getBatchInternalAssts(DynamicObject[] finBills) {
        // Only customer and supplier counterparties with a non-null asstact are looked up, so
        // other types never appear in the result.
        List<Object> internalAsstActList = new ArrayList<>(finBills.length);
        Set<Long> customerIdSet = new HashSet<>(finBills.length);
        Set<Long> supplierIdSet = new HashSet<>(finBills.length);
        for (DynamicObject finBill : finBills) {
            String asstactType = finBill.getString("asstacttype");
            DynamicObject asstact = finBill.getDynamicObject("asstact");
            if (asstact != null) {
                if ("bd_customer".equals(asstactType)) {
                    customerIdSet.add(asstact.getLong("id"));
                } else if ("bd_supplier".equals(asstactType)) {
                    supplierIdSet.add(asstact.getLong("id"));
                }
            }
        }

        if (!customerIdSet.isEmpty()) {
            // The filter internal_company > 0 keeps only records linked to an internal company.
            List<Object> internalCusPkList = QueryServiceHelper.queryPrimaryKeys("bd_customer",
                    new QFilter[]{new QFilter("id", "in", customerIdSet), new QFilter("internal_company", ">", 0L)}, "id",
                    customerIdSet.size());
            // Customer and supplier pks share one list, so callers cannot tell which type matched.
            internalAsstActList.addAll(internalCusPkList);
        }

        if (!supplierIdSet.isEmpty()) {
            List<Object> internalSupPkList = QueryServiceHelper.queryPrimaryKeys("bd_supplier",
                    new QFilter[]{new QFilter("id", "in", supplierIdSet), new QFilter("internal_company", ">", 0L)}, "id",
                    supplierIdSet.size());
            internalAsstActList.addAll(internalSupPkList);
        }

        return internalAsstActList;
    }

    private boolean executeCondition(DynamicObject finBill) {
        Long orgPk = (Long) finBill.getDynamicObject("org").getPkValue();
        Object conditionvalue = ArApHelper.getParameter(orgPk, isAr ? "ar002_conditionvalue" : "ap002_conditionvalue", isAr);
        // With no condition configured, every bill passes.
        if (EmptyUtils.isEmpty(conditionvalue)) {
            return true;
        }
        // The stored value is a JSON CRCondition. Its filter is compiled against the bill entity's
        // metadata into a QFilter.
        CRCondition condition = SerializationUtils.fromJsonString(conditionvalue.toString(), CRCondition.class);
        String billEntityName = isAr ? "ar_finarbill" : "ap_finapbill";
        FilterCondition filterCondition = condition.getFilterCondition();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntityName);
        FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
        filterBuilder.buildFilter(false);
        QFilter qfilter = filterBuilder.getQFilter();
        // A condition that builds no filter also lets the bill through.
        if (qfilter == null) {
            return true;
        }
        // Narrowing to this bill's id and checking existence evaluates the condition against the
        // saved record, so in-memory changes are not seen.
        qfilter.and("id", "=", finBill.get("id"));
        return QueryServiceHelper.exists(billEntityName, new QFilter[]{qfilter});
    }

    private boolean isPush(DynamicObject finBill,long orgPk) {
        boolean isPush = false;

        boolean isbizPartner = false;

        Long billtype4otr = isAr ? BillTypeConsts.ARFIN_OTR : BillTypeConsts.APFIN_OTR;
        // The bill type reference is billtype on the receivable side and billtypeid on the payable
        // side. OTR bills check only that the org is a business partner.
        if (billtype4otr.equals(finBill.getDynamicObject(isAr ? "billtype" : "billtypeid").getPkValue())) {
            // OTR单据类型只传组织ID
            isbizPartner = BizPartnerHelper.isbizPartner(orgPk);
        } else {
            // Other bill types also need the role flag, which is issupplier for receivables and
            // iscustomer for payables.
            isbizPartner = BizPartnerHelper.isbizPartner(orgPk,isAr ? "issupplier" : "iscustomer");
        }

        if (isbizPartner) {
            // The counterparty's internal organization must exist and have an init record in the
            // opposite module, ap_init for receivables and ar_init for payables. Otherwise isPush
            // stays false.
            DynamicObject partner = BizPartnerHelper.getinternalOrg(finBill.getDynamicObject("asstact"));
            if (partner != null) {
                long internalOrgPk = (long) partner.getPkValue();
                InitHelper init = new InitHelper(internalOrgPk,isAr ? "ap_init" : "ar_init");
                if (!ObjectUtils.isEmpty(init.getInitId())) {
                    isPush = true;
                }
            }
        }

        return isPush;
    }

}
