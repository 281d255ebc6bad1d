/*
 * Builds payment plan rows for a financial bill by first grouping its detail entries by a list of
 * dimension fields, then splitting each group's tax-inclusive amounts by the rates of the bill's
 * payment condition. Field names are resolved once per bill type through BillModel in either
 * constructor, and execute runs the grouping and then the split. Groups are keyed by concatenated
 * dimension values and kept in first-seen order, so plan rows come out grouped in the order their
 * first detail entry appears. The last split row absorbs rounding differences, and its local
 * amount is then repaired if it takes the opposite sign to the group total.
 */
package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.plan.split.entity.ConditionInfo;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.DimensionValue;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.plan.split.helper.ConditionServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitServiceHelper;

public class PlanSplitService implements IPlanSplitService {

    private static final Log logger = LogFactory.getLog(PlanSplitService.class);

    /**
     * Leading text of every group key; with no dimensions it is also the key of the only group.
     */
    private static final String DIMENSIONKEY_PREIX = "dimensionkeyPreix";

    private final DynamicObject finBill;

    /**
     * Detail entry field keys whose values decide the grouping; an empty list means the bill
     * header totals are planned as one group.
     */
    private final List<String> dimensions;

    private final String entityName;

    /**
     * Field names for the current bill type, read from the BillModel that matches the entity name.
     */
    private final String detailEntryName;
    private final String detailPriceTaxTotalName;
    private final String detailPriceTaxTotalLocalName;
    private final String priceTaxTotalName;
    private final String priceTaxTotalLocalName;
    private final String paycondName;

    /**
     * Takes dimensions from the scheme, or starts from an empty list when there is none, and may
     * then append the core bill number and id fields depending on system parameters.
     */
    public PlanSplitService(DynamicObject finBill,DynamicObject scheme) {
        this.finBill = finBill;
        this.entityName = finBill.getDataEntityType().getName();
        BillModel billModel = BillModelFactory.getModel(entityName);
        this.detailEntryName = billModel.ENTRY;
        this.detailPriceTaxTotalName = billModel.E_PRICETAXTOTAL;
        this.detailPriceTaxTotalLocalName = billModel.E_PRICETAXTOTALLOC;
        this.priceTaxTotalName = billModel.HEAD_PRICETAXTOTAL;
        this.priceTaxTotalLocalName = billModel.HEAD_PRICETAXTOTALLOC;
        this.paycondName = billModel.HEAD_PAYCOND;

        if(scheme != null) {
            this.dimensions = PlanSplitSchemeServiceHelper.getDimensionsByScheme(scheme);
        }else {
            this.dimensions = new ArrayList<>(8);
        }

        // The organization id and whether the bill is an ar_finarbill select which plan settlement
        // parameter is read.
        boolean isPlanSettle = SystemParameterHelper.isPlanSettle(finBill.getLong("org.id"),"ar_finarbill".equals(entityName));
        boolean allowMaterialSplitPlanEntry = PlanSplitServiceHelper.allowMaterialSplitPlanEntry();
        // 非计划结算
        if(!isPlanSettle) {
            // Without plan settlement, splitting by core bill also needs the material split
            // parameter; with plan settlement only isSplitByCoreBill is checked.
            if(allowMaterialSplitPlanEntry && PlanSplitServiceHelper.isSplitByCoreBill()) {
                dimensions.add(billModel.E_COREBILLNO);
                dimensions.add(billModel.E_COREBILLID);
            }
        }else {
            if(PlanSplitServiceHelper.isSplitByCoreBill()) {
                dimensions.add(billModel.E_COREBILLNO);
                dimensions.add(billModel.E_COREBILLID);
            }
        }
    }

    /**
     * Uses the caller's dimension list as is, with no scheme lookup and no core bill fields added.
     */
    public PlanSplitService(DynamicObject finBill,List<String> dimensions) {
        this.finBill = finBill;
        this.entityName = finBill.getDataEntityType().getName();
        BillModel billModel = BillModelFactory.getModel(entityName);
        this.detailEntryName = billModel.ENTRY;
        this.detailPriceTaxTotalName = billModel.E_PRICETAXTOTAL;
        this.detailPriceTaxTotalLocalName = billModel.E_PRICETAXTOTALLOC;
        this.priceTaxTotalName = billModel.HEAD_PRICETAXTOTAL;
        this.priceTaxTotalLocalName = billModel.HEAD_PRICETAXTOTALLOC;
        this.paycondName = billModel.HEAD_PAYCOND;
        this.dimensions = dimensions;
    }

    /**
     * Grouping must run first because the split works only on group totals and never reads detail
     * entries again.
     */
    @Override
    public List<PlanRowData> execute() {
        // 按维度拆分分组
        Map<String,DetailGroupData> detailGroupDataMap = groupDetailEntryByDimension();
        // 根据付款条件拆分
        return splitGroupDataByCondition(detailGroupDataMap);
    }

    /**
     * Returns a LinkedHashMap from group key to summed amounts; insertion order fixes both the
     * split dimension ids and the order of the plan rows.
     */
    private Map<String,DetailGroupData> groupDetailEntryByDimension(){
        logger.info("PlanSplitService.groupDetailEntryByDimension start");
        Map<String,DetailGroupData> detailGroupDataMap = new LinkedHashMap<>(8);
        // With no dimensions the header totals are used directly, so the detail entries are never
        // read and the group has no entry indexes.
        if(dimensions.size() == 0) {
            logger.info("PlanSplitService.groupDetailEntryByDimension no dimension, use head amt");
            DetailGroupData groupData = new DetailGroupData();
            groupData.setSplitDimensionId(0);
            groupData.setPriceTaxTotal(finBill.getBigDecimal(priceTaxTotalName));
            groupData.setPriceTaxTotalLocal(finBill.getBigDecimal(priceTaxTotalLocalName));
            detailGroupDataMap.put(DIMENSIONKEY_PREIX,groupData);
        }else {
            DynamicObjectCollection detailEntries = finBill.getDynamicObjectCollection(detailEntryName);
            List<DimensionValue> dimensionValues = new ArrayList<>(dimensions.size());
            int splitDimensionIndex = 0;
            int detailEntryCount = 0;
            // detailEntryCount is the entry's position in the collection and is stored as an entry
            // index of its group.
            for (DynamicObject detailEntry : detailEntries) {
                for(String dimensionKey : dimensions){
                    Object value = detailEntry.get(dimensionKey);
                    dimensionValues.add(new DimensionValue(dimensionKey,value));
                }
                // Reference values add their id and other values add their text (null as "null"),
                // so entries with equal values in every dimension build the same key.
                StringBuilder keySb = new StringBuilder(DIMENSIONKEY_PREIX);
                for(DimensionValue dimensionValue : dimensionValues){
                    Object value = dimensionValue.getDimensionValue();
                    if(value instanceof DynamicObject) {
                        keySb.append(((DynamicObject) value).getLong("id"));
                    }else if(value instanceof String){
                        keySb.append(value);
                    }else {
                        keySb.append(value);
                    }
                }

                String key = keySb.toString();
                DetailGroupData detailGroupData = detailGroupDataMap.get(key);
                // A new key opens a group with the next split dimension id, e.g. keys A, B, A give
                // ids 0, 1 and the third entry joins group 0.
                if(detailGroupData == null){
                    DetailGroupData groupData = new DetailGroupData();
                    groupData.setSplitDimensionId(splitDimensionIndex);
                    List<Integer> detailEntryIndexs = new ArrayList<>(1);
                    detailEntryIndexs.add(detailEntryCount);
                    groupData.setDetailEntryIndexs(detailEntryIndexs);
                    groupData.setDimensionMap(dimensionValues);
                    groupData.setPriceTaxTotal(detailEntry.getBigDecimal(detailPriceTaxTotalName));
                    groupData.setPriceTaxTotalLocal(detailEntry.getBigDecimal(detailPriceTaxTotalLocalName));
                    detailGroupDataMap.put(key,groupData);
                    splitDimensionIndex++;
                }else {
                    // Adds the entry's index and amounts to the existing group, so a group's
                    // totals are the sums over all its entries.
                    detailGroupData.getDetailEntryIndexs().add(detailEntryCount);
                    detailGroupData.setPriceTaxTotal(detailGroupData.getPriceTaxTotal().add(detailEntry.getBigDecimal(detailPriceTaxTotalName)));
                    detailGroupData.setPriceTaxTotalLocal(detailGroupData.getPriceTaxTotalLocal().add(detailEntry.getBigDecimal(detailPriceTaxTotalLocalName)));
                }
                // Empties the shared buffer so the next entry's key is built only from its own
                // values.
                dimensionValues.clear();
                detailEntryCount++;
            }
        }
        logger.info("PlanSplitService.groupDetailEntryByDimension end");
        return detailGroupDataMap;
    }

    /**
     * Without a payment condition each group becomes one plan row dated by the basic date;
     * otherwise each group yields one row per condition line.
     */
    private List<PlanRowData> splitGroupDataByCondition(Map<String,DetailGroupData> detailGroupDataMap){
        logger.info("PlanSplitService.splitGroupDataByCondition start");
        DynamicObject condition = finBill.getDynamicObject(paycondName);
        List<PlanRowData> result = new ArrayList<>(detailGroupDataMap.size());
        if(condition == null){
            Date basicDate = ConditionServiceHelper.getBasicDate(finBill);
            for(Map.Entry<String,DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()) {
                PlanRowData planRowData = new PlanRowData(detailGroupDataEntry.getValue(),basicDate);
                result.add(planRowData);
            }
        }else {
            // Reloads the full payment condition from cache by id and type so its condition lines
            // can be read.
            condition = BusinessDataServiceHelper.loadSingleFromCache(condition.getLong("id"), condition.getDynamicObjectType().getName());
            int precision = getPrecision(finBill);
            int basePrecision = getBasePrecision(finBill);
            String quotation = getQuotation();
            BigDecimal exchange = getExchange();
            // A zero rate is treated as 1 so the divide in getLocalAmt cannot fail on zero.
            if(exchange != null && exchange.compareTo(BigDecimal.ZERO) == 0){
                exchange = new BigDecimal(1);
            }
            Date basicDate = ConditionServiceHelper.getBasicDate(finBill);
            List<ConditionInfo> conditionInfos = ConditionServiceHelper.loadConditionInfo(condition,basicDate);
            BigDecimal hundred = new BigDecimal(100);
            for(Map.Entry<String,DetailGroupData> detailGroupDataEntry : detailGroupDataMap.entrySet()) {
                DetailGroupData detailGroupData = detailGroupDataEntry.getValue();
                BigDecimal priceTaxTotal = detailGroupData.getPriceTaxTotal();
                BigDecimal priceTaxTotalLocal = detailGroupData.getPriceTaxTotalLocal();
                // remainAmount and remainAmountLocal collect the rounded amounts of earlier rows
                // so the last row can take what is left.
                int count = 0;
                BigDecimal remainAmount = BigDecimal.ZERO;
                BigDecimal remainAmountLocal = BigDecimal.ZERO;
                List<PlanRowData> tempResultList = new ArrayList<>(conditionInfos.size());
                for (ConditionInfo conditionInfo : conditionInfos) {
                    count++;
                    BigDecimal rate = conditionInfo.getRate();
                    //通过计算拆分金额
                    DetailGroupData groupData = new DetailGroupData();
                    // 拷贝维度信息
                    groupData.setDimensionMap(detailGroupData.getDimensionMap());
                    groupData.setDetailEntryIndexs(detailGroupData.getDetailEntryIndexs());
                    groupData.setSplitDimensionId(detailGroupData.getSplitDimensionId());
                    // The last row gets the total minus earlier rows, so rounding never changes
                    // the group sum: rates 33.33, 33.33, 33.34 on 100.00 give 33.33, 33.33 and
                    // 33.34.
                    if (count == conditionInfos.size()) {
                        groupData.setPriceTaxTotal(priceTaxTotal.subtract(remainAmount));
                        groupData.setPriceTaxTotalLocal(priceTaxTotalLocal.subtract(remainAmountLocal));
                    } else {
                        // Rate is a percentage, rounded half up to the bill currency precision,
                        // e.g. 100.00 × 33.33 / 100 = 33.33.
                        BigDecimal dimensionPriceTaxTotal = priceTaxTotal.multiply(rate).divide(hundred,precision,RoundingMode.HALF_UP);
                        BigDecimal dimensionPriceTaxTotalLocal = getLocalAmt(dimensionPriceTaxTotal,quotation,exchange,basePrecision);
                        remainAmount = remainAmount.add(dimensionPriceTaxTotal);
                        remainAmountLocal = remainAmountLocal.add(dimensionPriceTaxTotalLocal);
                        groupData.setPriceTaxTotal(dimensionPriceTaxTotal);
                        groupData.setPriceTaxTotalLocal(dimensionPriceTaxTotalLocal);
                    }
                    Date dueDate = conditionInfo.getDueDate();
                    PlanRowData planRowData = new PlanRowData(groupData,rate, dueDate);
                    tempResultList.add(planRowData);
                }
                // 处理最后一行本位币金额为负数的情况
                handleLastRowNegative(tempResultList,priceTaxTotalLocal);
                result.addAll(tempResultList);
            }
        }
        logger.info("PlanSplitService.splitGroupDataByCondition end");
        return result;
    }

    /**
     * Falls back to two decimals when the bill has no currency; getBasePrecision does the same for
     * the base currency.
     */
    private int getPrecision(DynamicObject finBill){
        int precision = 2;
        DynamicObject currency =  finBill.getDynamicObject("currency");
        if(!ObjectUtils.isEmpty(currency)){
            precision = currency.getInt("amtprecision");
        }
        return precision;
    }

    private int getBasePrecision(DynamicObject finBill){
        int basePrecision = 2;
        DynamicObject basecurrency =  finBill.getDynamicObject("basecurrency");
        if(!ObjectUtils.isEmpty(basecurrency)){
            basePrecision = basecurrency.getInt("amtprecision");
        }
        return basePrecision;
    }

    private String getQuotation(){
        return finBill.getString("quotation");
    }

    private BigDecimal getExchange(){
        return finBill.getBigDecimal("exchangerate");
    }

    /**
     * When quotation is "1" the amount is divided by the rate, otherwise multiplied: 100 with rate
     * 7 gives 14.29 or 700.00 at precision 2.
     */
    private BigDecimal getLocalAmt(BigDecimal amount,
                                   String quotation,
                                   BigDecimal exchange,
                                   int precision){
        if("1".equals(quotation)){
            return amount.divide(exchange,precision,RoundingMode.HALF_UP);
        }
        return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * Makes each local amount share the sign of the group's local total, walking back from the
     * last row; only local amounts change. Example with total 100.00 and rows 50.00, 50.01, -0.01:
     * the last becomes 0, then the sum 100.01 gives a difference of -0.01, so the middle row
     * becomes 50.00 and the loop stops.
     */
    private void handleLastRowNegative(List<PlanRowData> tempResultList,BigDecimal priceTaxTotalLocal){
        // 已经无需处理了
        if(ObjectUtils.isEmpty(tempResultList)){
            return;
        }
        for(int i = tempResultList.size()-1; i >=0;i--) {
            PlanRowData planRowData = tempResultList.get(i);
            DetailGroupData groupData = planRowData.getGroupData();
            BigDecimal planRowPriceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
            // 最后一行与合计同号则无需处理
            if(i == tempResultList.size()-1) {
                // A last row with the same sign as the total needs no change; a zero total never
                // passes this test, so every row's local amount ends at zero.
                if(planRowPriceTaxTotalLocal.multiply(priceTaxTotalLocal).compareTo(BigDecimal.ZERO) > 0){
                    return;
                }
            }
            logger.info("PlanSplitService handleLastRowNegative handle is start lastrow locamt is " + planRowPriceTaxTotalLocal);
            // Rows with opposite sign or zero are cleared and the loop moves to the previous row.
            if(planRowPriceTaxTotalLocal.multiply(priceTaxTotalLocal).compareTo(BigDecimal.ZERO) <= 0){
                groupData.setPriceTaxTotalLocal(BigDecimal.ZERO);
            }else {
                // 加上他的总和，算出整体的差额
                BigDecimal tempAllLocAmt = BigDecimal.ZERO;
                // The sum is taken after earlier rows were cleared, so the difference includes
                // what those rows lost.
                for (PlanRowData rowData : tempResultList) {
                    tempAllLocAmt = tempAllLocAmt.add(rowData.getGroupData().getPriceTaxTotalLocal());
                }
                // 差额
                BigDecimal groupDiffLocAmt = priceTaxTotalLocal.subtract(tempAllLocAmt);
                // 加上差额后仍与合计同号，则差额放到本行
                if (planRowPriceTaxTotalLocal.add(groupDiffLocAmt).multiply(priceTaxTotalLocal).compareTo(BigDecimal.ZERO) >= 0) {
                    // The difference stays on this row only while it keeps the total's sign;
                    // otherwise the row is cleared and the next earlier row is tried.
                    groupData.setPriceTaxTotalLocal(planRowPriceTaxTotalLocal.add(groupDiffLocAmt));
                    break;
                }else {
                    groupData.setPriceTaxTotalLocal(BigDecimal.ZERO);
                }
            }
        }
    }

}
