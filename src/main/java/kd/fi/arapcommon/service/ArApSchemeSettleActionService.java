/*
 * Runs a settlement scheme's rules twice, once for blue bills and once for red bills. schemeSettle
 * splits the given bill numbers by the sign of the entity's amount field, then hands each group to
 * executeSettle with its own set of schemes. executeSettle drops rules whose settle relation does
 * not involve the bill entity and appends a bill-number filter row to the rule's main or
 * associated filter JSON. It then passes each edited scheme to the AP or AR settlement business
 * service, chosen by the scheme entity's name. Schemes are edited in place, so the red run works
 * on copies taken before the blue run.
 */
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 结算方案结算
 */
public class ArApSchemeSettleActionService {

    private static final Log logger = LogFactory.getLog(ArApSchemeSettleActionService.class);

    /**
     * Maps each of the four bill entities handled here to the amount field whose sign decides blue
     * or red; schemeSettle looks the entity up here for both queries.
     */
    private static final Map<String, String> amountFieldMap = new HashMap<>();

    static {
        amountFieldMap.put("ap_finapbill", "pricetaxtotal");
        amountFieldMap.put("ar_finarbill", "recamount");
        amountFieldMap.put("cas_paybill", "actpayamt");
        amountFieldMap.put("cas_recbill", "actrecamt");
    }

    public void schemeSettle(DynamicObject[] schemes, String billEntity, Set<String> billNos) {

        //排除红字
        DynamicObjectCollection blueBills = QueryServiceHelper.query(billEntity, "billno",
                new QFilter[]{
                        new QFilter("billno", "in", billNos),
                        new QFilter(amountFieldMap.get(billEntity), ">", BigDecimal.ZERO)
                });
        // A bill whose amount is exactly zero matches neither query, so it is settled in neither
        // run.
        Set<String> blueBillNos = blueBills.stream().map(e -> e.getString("billno")).collect(Collectors.toSet());

        //只取红字
        DynamicObjectCollection redBills = QueryServiceHelper.query(billEntity, "billno",
                new QFilter[]{
                        new QFilter("billno", "in", billNos),
                        new QFilter(amountFieldMap.get(billEntity), "<", BigDecimal.ZERO)
                });
        Set<String> redBillNos = redBills.stream().map(e -> e.getString("billno")).collect(Collectors.toSet());

        //深拷贝
        CloneUtils clone = new CloneUtils(false, false);
        // The copy is taken before the blue run because executeSettle removes rules and rewrites
        // filters on the schemes it receives; without it the red run would start from the blue
        // run's edits.
        DynamicObject[] schemesCopy = new DynamicObject[schemes.length];
        for (int i = 0; i < schemes.length; i++) {
            schemesCopy[i] = (DynamicObject) clone.clone(schemes[i]);
        }

        if (blueBillNos.size() > 0) {
            logger.info("blueBillNos.size > 0");
            executeSettle(schemes, billEntity, blueBillNos, false);
        }

        if (redBillNos.size() > 0) {
            logger.info("redBillNos.size > 0");
            executeSettle(schemesCopy, billEntity, redBillNos, true);
        }
    }

    //构建过滤条件
    private SimpleFilterRow buildSimpleFilterRow(Set<String> billNos) {
        SimpleFilterRow simpleFilterRow = new SimpleFilterRow();
        simpleFilterRow.setFieldName("billno");
        // Builds a single row on billno with one FilterValue per bill number; the compare type
        // code is kept as given.
        simpleFilterRow.setCompareType("17");
        List<FilterValue> filterValue = new ArrayList<>(billNos.size());
        for (String billNo : billNos) {
            FilterValue value = new FilterValue();
            value.setValue(billNo);
            filterValue.add(value);
        }
        simpleFilterRow.setValue(filterValue);
        return simpleFilterRow;
    }

    //获取单据类型条件取哪个字段
    private String getBillFilterTag(String billEntity, String settleRelation, boolean isRed) {
        //处理情形：往来对往来、资金对资金
        if (getSelfSettleRelations().contains(settleRelation)) {
            // For the four self relations the side depends only on colour: blue bills filter
            // through mainfilter_tag, and red bills through asstfilter_tag.
            if (isRed) {
                //红冲需要对调过滤条件
                return "asstfilter_tag";
            }
            return "mainfilter_tag";
        }

        // Otherwise the relation's first entity is the main side and its second the associated
        // side, so an ap_finapbill call with a relation listing it second returns asstfilter_tag.
        // An entity in neither place returns an empty tag, and executeSettle then drops the rule.
        List<String> entitys = SettleRelationEnum.getEntityByRelation(settleRelation);
        //匹配主单据
        if (billEntity.equals(entitys.get(0))) {
            return "mainfilter_tag";
        }

        //匹配关联单据
        if (billEntity.equals(entitys.get(1))) {
            return "asstfilter_tag";
        }
        //与当前单据不匹配
        return "";
    }

    //处理结算方案、调用结算
    private void executeSettle(DynamicObject[] schemes, String billEntity, Set<String> billNos, boolean isRed) {
        logger.info("ArApSchemeSettleActionService is begin and schemes.size:" + schemes.length);
        // Each scheme's rules are rewritten in place, and the scheme is then settled before the
        // next scheme is handled.
        for (DynamicObject scheme : schemes) {
            DynamicObjectCollection ruleEntrys = scheme.getDynamicObjectCollection("ruleentry");
            Iterator<DynamicObject> rules = ruleEntrys.iterator();
            while (rules.hasNext()) {
                DynamicObject rule = rules.next();
                //处理每行结算规则 放入单据编号
                String settleRelation = rule.getString("settleRelation");
                String billFilterTag = getBillFilterTag(billEntity, settleRelation, isRed);
                //与当前单据不匹配的规则不再执行
                if (StringUtils.isEmpty(billFilterTag)) {
                    // Removing through the iterator keeps the loop valid, and the dropped rule is
                    // absent from the scheme that is passed to the settlement service.
                    rules.remove();
                    continue;
                }
                //将单据编号添加到过滤条件
                SimpleFilterRow simpleFilterRow = buildSimpleFilterRow(billNos);
                String billFilter = rule.getString(billFilterTag);
                CRCondition formula;
                FilterCondition filterCondition;
                // An empty stored filter starts a fresh condition, so the rule then filters by
                // bill number alone; otherwise the new row is added next to the existing rows.
                if (StringUtils.isEmpty(billFilter)) {
                    formula = new CRCondition();
                    filterCondition = new FilterCondition();
                } else {
                    //解析已有条件
                    formula = SerializationUtils.fromJsonString(billFilter, CRCondition.class);
                    filterCondition = formula.getFilterCondition();
                }
                filterCondition.addFilterRow(simpleFilterRow);
                formula.setFilterCondition(filterCondition);
                String exprission = SerializationUtils.toJsonString(formula);
                // The merged condition is written back as JSON to the same field it was read from.
                rule.set(billFilterTag, exprission);
            }
            invokeSchemeSettleService(scheme);
        }
    }

    private void invokeSchemeSettleService(DynamicObject scheme) {
        //调用 结算服务
        String schemeEntity = scheme.getDataEntityType().getName();
        // Scheme entities other than these two are not dispatched. Failures from either service
        // are only logged, so executeSettle carries on with the next scheme and its caller never
        // sees the error.
        if ("ap_settlescheme".equals(schemeEntity)) {
            try {
                // 应付结算服务
                DispatchServiceHelper.invokeBizService("fi", "ap",
                        "ApSchemeSettleService", "schemeSettle", new Object[] { scheme });
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
        if ("ar_settlescheme".equals(schemeEntity)) {
            try {
                // 应收结算服务
                DispatchServiceHelper.invokeBizService("fi", "ar",
                        "ArSchemeSettleService", "schemeSettle", new Object[] { scheme });
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
    }

    /**
     * 获取单据内部自应用关系
     */
    private static List<String> getSelfSettleRelations() {
        // A new list is built on each call.
        List<String> SelfSettleRelations = new ArrayList<>();
        SelfSettleRelations.add(SettleRelationEnum.APSELF.getValue());
        SelfSettleRelations.add(SettleRelationEnum.ARSELF.getValue());
        SelfSettleRelations.add(SettleRelationEnum.PAYSELF.getValue());
        SelfSettleRelations.add(SettleRelationEnum.RECSELF.getValue());

        return SelfSettleRelations;
    }
}
