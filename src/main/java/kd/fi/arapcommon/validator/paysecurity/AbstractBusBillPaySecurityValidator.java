/*
 * Checks the entries of target finance bills against the business bill entries they were drawn
 * from. It flags a pay property that differs, a quantity of opposite sign, and a price, quantity
 * or amount outside tolerance. validate queries the target rows and links each entry to one source
 * business entry, either from the row's own source fields or through the near-source link lookup.
 * It then builds one BusValidatorParam per business entry, holding that entry's values plus
 * running sums that later steps adjust before the checks compare them. Subclasses supply the
 * entities, selector, filter, check switches, tolerance outcome and message text, and only results
 * that received a message are returned.
 */
package kd.fi.arapcommon.validator.paysecurity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPNewHelper;

/**
 * 业务单据支付保障校验器
 * <P>
 *     业务单据与应收应付单在计算金额的基础保持一致、业务单据<br/>
 *     校验数量、金额、单价
 * </P>
 */
public abstract class AbstractBusBillPaySecurityValidator {

    /**
     * Shared logger; the amount check, the link mapping, the same-source lookup and the tolerance
     * comparison write their intermediate maps, sums and outcomes to it at info level.
     */
    protected static final Log logger = LogFactory.getLog(AbstractBusBillPaySecurityValidator.class);

    /**
     * Check switches that initValidataLevel sets at the start of every validate call. The
     * quantity, price and amount checks each run only when their switch is on and the operation
     * key is not "save"; the pay-property and direction check runs regardless.
     */
    protected boolean isValidataQty;
    protected boolean isValidataPrice;
    protected boolean isValidataAmt;

    /**
     * Returns an empty list without running any check when none of the given bills' entries can be
     * linked to a source business entry. The steps run in a fixed order: the sums compared by
     * validateQty and validateAmt are complete only after queryWoffBill and querySameSrcBill have
     * adjusted them, while validatePrice uses unit prices only and can run earlier.
     */
    public List<BusValidatorResult> validate(List<Long> billIds, String operateKey){
        initValidataLevel();
        List<BusValidatorResult> results = new ArrayList<>(16);
        // The subclass filter, when not null, narrows this id filter; querySameSrcBill applies the
        // same filter, so both target queries see the same kind of rows.
        QFilter filter = new QFilter("id","in",billIds);
        if (getFilter() != null){
            filter.and(getFilter());
        }

        // The selector must yield the aliases read here and in getSourceBusBillMap: id, entryid,
        // billno, price, seq, org, qty, amount, sourcebilltype, srcbillid and srcentryid, plus
        // isbasedonamt when needSetPayproperty is true.
        DataSet currentBills = QueryServiceHelper.queryDataSet("paypecurity",getTargetEntity(),getSelector(),new QFilter[]{filter},null);
        // A copy is iterated here so that the original currentBills can still be iterated again in
        // getSourceBusBillMap.
        for (Row row : currentBills.copy()){
            BusValidatorResult result = new BusValidatorResult();
                result.setBillId(row.getLong("id"));
                result.setEntryId(row.getLong("entryid"));
                result.setBillNo(row.getString("billno"));
                result.setPrice(row.getBigDecimal("price"));
                result.setSeq(row.getInteger("seq"));
                result.setOrgId(row.getLong("org"));
                result.setQuantity(row.getBigDecimal("qty"));
                // A missing flag counts as quantity based (false), the same rule
                // buildBusValidatorParam applies on the business side; when the subclass needs no
                // pay property the flag is never set here.
                if(needSetPayproperty()){
                    Boolean isBasedonAmt = row.getBoolean("isbasedonamt");
                    if(isBasedonAmt == null){
                        isBasedonAmt = false;
                    }
                    result.setBasedonAmt(isBasedonAmt);
                }
                results.add(result);
        }

        Set<Long> busBillIds = new HashSet<>(16);
        Set<Long> busEntryIds = new HashSet<>(16);
        Map<Long,Long> currentEntryIdToBusEntryIds = new HashMap<>(16);
        // Fills the three empty collections as side effects: business bill ids, business entry
        // ids, and a map from current entry id to business entry id. The returned map is keyed by
        // business entry id.
        Map<Long,BusValidatorParam> busValidatorParams = getSourceBusBillMap(busBillIds,busEntryIds,currentBills,currentEntryIdToBusEntryIds,operateKey);
        if(busValidatorParams.size() == 0){
            return new ArrayList<>(2);
        }

        // Runs on every operation, including save.
        validataPayproperty(results,currentEntryIdToBusEntryIds,busValidatorParams);

        if(isValidataPrice && !"save".equals(operateKey)){
            validatePrice(results,currentEntryIdToBusEntryIds,busValidatorParams);
        }
        // Must run before validateQty and validateAmt, because it subtracts self write-off
        // adjustment rows from each business entry's sums.
        queryWoffBill(busEntryIds,busValidatorParams);
        // Adds the quantity and amount of target entries outside this call that were drawn from
        // the same business entries, so the sums cover every downstream target entry.
        querySameSrcBill(currentEntryIdToBusEntryIds.keySet(),busBillIds,busEntryIds,busValidatorParams);

        if(isValidataQty && !"save".equals(operateKey)){
            validateQty(results,currentEntryIdToBusEntryIds, busValidatorParams);
        }

        validateAmt(results, currentEntryIdToBusEntryIds, busValidatorParams, operateKey);


        // Drops results that no check gave a message. Because setDirectionMessage and
        // setPayPropertyMessage are empty by default, those two cases are reported only when a
        // subclass overrides them.
        Iterator<BusValidatorResult> iterator = results.iterator();
        while(iterator.hasNext()){
            String message = iterator.next().getMessage();
            if(message == null){
                iterator.remove();
            }
        }
        return results;
    }

    /**
     * When true, validate reads isbasedonamt from each target row; when false, each result keeps
     * the flag it was built with, which validataPayproperty still compares with the business flag.
     */
    protected abstract boolean needSetPayproperty();

    /**
     * Compares each linked entry with its business entry. If the amount-based flags differ, the
     * result gets the pay-property message and later entries of that bill are skipped. If the
     * flags match but the quantities have opposite signs, the entry's seq is recorded, and after
     * the loop the first such result of each bill receives one direction message listing all of
     * that bill's seqs.
     */
    protected void validataPayproperty(List<BusValidatorResult> results, Map<Long, Long> currentEntryIdToBusEntryIds, Map<Long, BusValidatorParam> busValidatorParams){
        Map<Long,BusValidatorResult> errBaseBillResult = new HashMap<>(16);
        Map<Long,BusValidatorResult> differentDirection = new HashMap<>(16);

        Map<Long,List<Integer>> differentDirSeqMap = new HashMap<>(16);

        for(BusValidatorResult result : results){
            Long billId = result.getBillId();
            if(errBaseBillResult.get(billId) != null){
                continue;
            }

            Long entryId = result.getEntryId();
            Long srcBusEntryId = currentEntryIdToBusEntryIds.get(entryId);
            if(srcBusEntryId == null){
                continue;
            }

            BusValidatorParam param = busValidatorParams.get(srcBusEntryId);
            boolean finIsAmtBase = result.isBasedonAmt();

            if(param != null){
                boolean busIsAmtBase = param.isBasedonAmt();
                if(finIsAmtBase != busIsAmtBase){
                    errBaseBillResult.put(billId,result);
                    setPayPropertyMessage(result);
                }else{
                    BigDecimal finQty = result.getQuantity();
                    BigDecimal busQty = param.getQuantity();

                    // Opposite signs give a negative product. For example, a target qty of -5 and
                    // a business qty of 10 give -50, so the entry is recorded; a zero on either
                    // side gives 0 and is never flagged.
                    if(finQty.multiply(busQty).compareTo(BigDecimal.ZERO) < 0){
                        // putIfAbsent keeps the bill's first offending result as the one that
                        // carries the direction message.
                        differentDirection.putIfAbsent(billId,result);
                        List<Integer> seqs = differentDirSeqMap.get(billId);
                        if(seqs == null){
                            seqs = new ArrayList<>(16);
                            seqs.add(result.getSeq());
                            differentDirSeqMap.put(billId,seqs);
                        }else{
                            seqs.add(result.getSeq());
                        }
                    }
                }
            }
        }

        if(differentDirection.size() > 0){
            for(Map.Entry<Long,BusValidatorResult> entry : differentDirection.entrySet()){
                Long billId = entry.getKey();
                BusValidatorResult result = entry.getValue();
                List<Integer> seqs = differentDirSeqMap.get(billId);
                // Sorting puts the seqs in ascending order whatever the result order was; for
                // example, [3, 1] becomes [1, 3].
                Collections.sort(seqs);
                setDirectionMessage(result,seqs);
            }
        }
    }

    /**
     * Hook with an empty default; seqs holds the sorted seq numbers of all the bill's entries with
     * opposite quantity signs.
     */
    protected void setDirectionMessage(BusValidatorResult result, List<Integer> seqs) {
    }

    /**
     * Hook with an empty default, called once per bill, for the first entry whose amount-based
     * flag differs from its business entry.
     */
    protected void setPayPropertyMessage(BusValidatorResult result) {

    }

    /**
     * Records the business bill number on every linked result. For quantity-based entries it
     * compares the unit price with the business price, and unequal ones go to the tolerance check
     * with controlvalue set to the current price and contrastvalue set to the business price.
     * compareTo ignores scale, so 10.0 and 10.00 count as equal.
     */
    protected void validatePrice(List<BusValidatorResult> results, Map<Long, Long> currentEntryIdToBusEntryIds, Map<Long, BusValidatorParam> busValidatorParams){

        List<Map<String,Object>> toleranceParams = new ArrayList<>(16);

        for(BusValidatorResult result : results){
            Long entryId = result.getEntryId();
            BigDecimal price = result.getPrice();

            Long busEntryId = currentEntryIdToBusEntryIds.get(entryId);
            if(busEntryId == null){
                continue;
            }else{
                BusValidatorParam param = busValidatorParams.get(busEntryId);
                if(param != null){
                    String busBillNo = param.getBillNo();
                    result.setSrcBusNo(busBillNo);
                    // Amount-based business entries are checked by amount in validateAmt, not by
                    // unit price.
                    if(param.isBasedonAmt()){
                        continue;
                    }
                    BigDecimal busPrice = param.getPrice();
                    if(price.compareTo(busPrice) != 0){
                        Map<String,Object> toleranceParam = buildToleranceParam(entryId,param,price,busPrice);
                        toleranceParams.add(toleranceParam);
                    }
                }
            }
        }

        if(toleranceParams.size() > 0){
            compareToleranceAndWriteMessage(toleranceParams,results,"price");
        }

    }

    /**
     * For amount-based business entries, compares the business amount with sumAmount, which by now
     * holds the current entries' amounts, plus other downstream target entries, minus self
     * write-off amounts. For example, a business amount of 100 with current entries of 60 and 50
     * gives 110, so both entries are sent with controlvalue 110 and contrastvalue 100.
     */
    protected void validateAmt(List<BusValidatorResult> results, Map<Long, Long> currentEntryIdToBusEntryIds, Map<Long, BusValidatorParam> busValidatorParams,String operateKey){
        if(!"save".equals(operateKey) && isValidataAmt){
            logger.info("validataamt by tolerancescheme start");
            List<Map<String,Object>> amtToleranceParams = new ArrayList<>(16);
            Map<Long,BusValidatorParam> amtEntryIdToBusParam = new HashMap<>(16);

            for(BusValidatorResult result : results){
                Long entryId = result.getEntryId();
                Long busEntryId = currentEntryIdToBusEntryIds.get(entryId);
                if(busEntryId == null){
                    continue;
                }else{
                    BusValidatorParam validatorParam = busValidatorParams.get(busEntryId);
                    if(validatorParam == null){
                        continue;
                    }
                    String busBillNo = validatorParam.getBillNo();
                    result.setSrcBusNo(busBillNo);
                    if(validatorParam.isBasedonAmt()) {
                        // Keyed by current entry id, so several current entries of one business
                        // entry each become their own tolerance request with the same totals.
                        amtEntryIdToBusParam.put(entryId, validatorParam);
                    }
                }
            }

            for(Map.Entry<Long,BusValidatorParam> entry : amtEntryIdToBusParam.entrySet()){
                BusValidatorParam validatorParam = entry.getValue();
                BigDecimal busAmt = validatorParam.getAmount();
                BigDecimal sumAmt = validatorParam.getSumAmount();
                if (busAmt.compareTo(sumAmt) != 0) {
                    Map<String,Object> toleranceParam = buildToleranceParam(entry.getKey(),validatorParam,sumAmt,busAmt);
                    // An empty map means the two values were equal and there is nothing to send.
                    if(toleranceParam.size() != 0){
                        amtToleranceParams.add(toleranceParam);
                    }
                }
            }
            if(amtToleranceParams.size() > 0){
                compareToleranceAndWriteMessage(amtToleranceParams, results, "amount");
            }
        }
    }

    /**
     * Quantity counterpart of validateAmt for entries whose business entry is not amount based.
     * For example, a business qty of 10, current entries of 4 and 3, and another downstream entry
     * of 5 give a sumQty of 12, so both current entries are sent with controlvalue 12 and
     * contrastvalue 10.
     */
    protected void validateQty(List<BusValidatorResult> results, Map<Long, Long> currentEntryIdToBusEntryIds, Map<Long, BusValidatorParam> busValidatorParams){

        List<Map<String,Object>> qtyToleranceParams = new ArrayList<>(16);
        Map<Long,BusValidatorParam> qtyEntryIdToBusParam = new HashMap<>(16);
        for(BusValidatorResult result : results){
            Long entryId = result.getEntryId();
            Long busEntryId = currentEntryIdToBusEntryIds.get(entryId);
            if(busEntryId == null){
                continue;
            }else{
                BusValidatorParam validatorParam = busValidatorParams.get(busEntryId);
                if(validatorParam == null){
                    continue;
                }
                String busBillNo = validatorParam.getBillNo();
                result.setSrcBusNo(busBillNo);
                if(!validatorParam.isBasedonAmt()){
                    qtyEntryIdToBusParam.put(entryId,validatorParam);
                }
            }
        }
        for(Map.Entry<Long,BusValidatorParam> entry : qtyEntryIdToBusParam.entrySet()){
            BusValidatorParam validatorParam = entry.getValue();
            BigDecimal busQty = validatorParam.getQuantity();
            BigDecimal sumQty = validatorParam.getSumQty();
            if(busQty.compareTo(sumQty) != 0){
                Map<String,Object> toleranceParam = buildToleranceParam(entry.getKey(),validatorParam,sumQty,busQty);
                if(toleranceParam.size() != 0){
                    qtyToleranceParams.add(toleranceParam);
                }
            }
        }

        if(qtyToleranceParams.size() > 0){
            compareToleranceAndWriteMessage(qtyToleranceParams, results, "quantity");
        }
    }

    /**
     * Collects, through the link lookup, every target-entity entry generated from the given
     * business entries, reads their qty and amount with the subclass filter applied, and adds them
     * to the matching business entry's sums. Entries in entryIds, which are this call's own
     * entries, are skipped because buildBusValidatorParam already counted them; entries the filter
     * excludes are never counted.
     */
    protected void querySameSrcBill(Set<Long> entryIds, Set<Long> busBillIds, Set<Long> busEntryIds, Map<Long, BusValidatorParam> busValidatorParams){
        List<Long> allTrgEntryIds = new ArrayList<>(16);
        Map<Long,List<Long>> busEntryIdTotrgEntryIds = new HashMap<>(16);
        // The result is used as a map keyed by business entry id, whose values map a downstream
        // entity name to its entry ids; only the lists under the target entity are kept.
        Map<Long, Map<String, List<Long>>> allDownBillEntryIds = BOTPNewHelper.loadAllTargetRowIds(getSrcEntity(), "entry",
                busBillIds.toArray(new Long[0]), busEntryIds.toArray(new Long[0]));
        for(Map.Entry<Long, Map<String, List<Long>>> entry : allDownBillEntryIds.entrySet()){
            Map<String,List<Long>> downBills = entry.getValue();
            List<Long> targetBillEntryIds = downBills.get(getTargetEntity());
            if(targetBillEntryIds == null || targetBillEntryIds.size() == 0){
                continue;
            }
            allTrgEntryIds.addAll(targetBillEntryIds);
            busEntryIdTotrgEntryIds.put(entry.getKey(),targetBillEntryIds);
        }
        logger.info("busbill relation invoice entryIdmap"+busEntryIdTotrgEntryIds);

        logger.info("busbill all targetbill entryids"+allTrgEntryIds);
        // The filter targets entry ids, so it is prefixed with the target entity's entry key.
        QFilter filter = new QFilter(getEntryKey() + ".id","in",allTrgEntryIds);
        if(getFilter() != null){
            filter.and(getFilter());
        }
        DataSet trgBills = null;
        Map<Long,Tuple<BigDecimal,BigDecimal>> targetRows = new HashMap<>(16);
        trgBills = QueryServiceHelper.queryDataSet("paypecurity",getTargetEntity(),getSelector(),new QFilter[]{filter},null);
        for(Row row : trgBills){
            logger.info(row.getLong("entryid")+"qty:"+row.getBigDecimal("qty")+"amount"+row.getBigDecimal("amount"));
            // Keyed by target entry id; the tuple holds qty first and amount second, matching
            // item1 and item2 below.
            targetRows.put(row.getLong("entryid"),Tuple.create(row.getBigDecimal("qty"),row.getBigDecimal("amount")));
        }
        for(Map.Entry<Long,BusValidatorParam> entrySet : busValidatorParams.entrySet()){
            Long busEntryId = entrySet.getKey();
            List<Long> relationEntryIds = busEntryIdTotrgEntryIds.get(busEntryId);
            if(relationEntryIds == null){
                continue;
            }
            BusValidatorParam param = entrySet.getValue();
            for(Long relationEntryId : relationEntryIds){
                // This call's own entries were summed in buildBusValidatorParam, so adding them
                // again would count them twice.
                if(entryIds.contains(relationEntryId)){
                    continue;
                }
                Tuple<BigDecimal, BigDecimal> tuple = targetRows.get(relationEntryId);
                // A linked entry that the filtered query did not return contributes nothing.
                if(tuple == null){
                    continue;
                }
                param.setSumQty(param.getSumQty().add(tuple.item1));
                param.setSumAmount(param.getSumAmount().add(tuple.item2));
            }

        }
        logger.info("busparam:"+ busValidatorParams.toString());
    }

    /**
     * Finds rows of the source business entity whose source entry is one of busEntryIds and that
     * are marked adjust and self write-off but not write-off business. It subtracts their amount
     * and quantity from the sums of the business entry they point to, and ignores rows pointing at
     * entries without a param. For example, a sum of 100 with such a row of amount 30 becomes 70,
     * and a row of -30 would make it 130.
     */
    protected void queryWoffBill(Set<Long> busEntryIds,Map<Long,BusValidatorParam> busValidatorParams){
        // 查询源头单据核销单据

        String busSelector = "ap_busbill".equals(getSrcEntity()) ?
                "id,entry.id entryid,entry.e_srcentryid srcentryid,entry.e_quantity qty,entry.e_pricetaxtotal taxamt,entry.e_amount amount" :
                "id,entry.e_quantity qty,entry.id entryid,entry.e_recamount taxamt,entry.e_srcentryid srcentryid,entry.e_amount amount";
        // The two selectors differ only in which field is aliased taxamt; the loop below reads
        // srcentryid, amount and qty.
        DataSet woffBills = QueryServiceHelper.queryDataSet("paysecurity",getSrcEntity(),busSelector,
                new QFilter[]{new QFilter("entry.e_srcentryid","in",busEntryIds),
                        new QFilter("isadjust","=",Boolean.TRUE),
                        new QFilter("isselfwoff","=",Boolean.TRUE),
                        new QFilter("writeoffbusiness","=",Boolean.FALSE)},null);

        for(Row row : woffBills){
            Long srcEntryId = row.getLong("srcentryid");
            BusValidatorParam param = busValidatorParams.get(srcEntryId);
            if(param == null){
                continue;
            }
            param.setSumAmount(param.getSumAmount().subtract(row.getBigDecimal("amount")));
            param.setSumQty(param.getSumQty().subtract(row.getBigDecimal("qty")));

        }

    }

    /**
     * Builds the request for one tolerance check of one current entry. It holds pk as the entry id
     * string, the two values, the business currency's price precision, the counterpart under
     * bd_supplier or bd_customer with the other key set to null, and the business entry's org,
     * currency, material and material group ids. Returns an empty map when the two values are
     * equal by compareTo.
     */
    protected Map<String,Object> buildToleranceParam(Long entryId,BusValidatorParam param,BigDecimal controlvalue,BigDecimal contrastvalue){
        Map<String,Object> toleranceParam = new HashMap<>(16);
        if (controlvalue.compareTo(contrastvalue) != 0) {
            toleranceParam.put("pk", entryId.toString());
            toleranceParam.put("controlvalue", controlvalue);
            toleranceParam.put("contrastvalue", contrastvalue);
            toleranceParam.put("precision",param.getPricePrecision());
            // asstactId here is already replaced by the master id where buildBusValidatorParam
            // found one.
            if("bd_supplier".equals(param.getAsstactType())){
                toleranceParam.put("bd_supplier",param.getAsstactId());
                toleranceParam.put("bd_customer",null);
            } else if ("bd_customer".equals(param.getAsstactType())){
                toleranceParam.put("bd_customer",param.getAsstactId());
                toleranceParam.put("bd_supplier",null);
            }else{
                toleranceParam.put("bd_customer",null);
                toleranceParam.put("bd_supplier",null);
            }
            toleranceParam.put("bos_org", param.getOrgId());
            toleranceParam.put("bd_currency", param.getCurrencyId());
            toleranceParam.put("bd_material", param.getMaterialId());
            toleranceParam.put("bd_materialgroup", param.getMaterialGroupIds());
        }
        return toleranceParam;
    }

    /**
     * Asks the subclass for the tolerance outcome, expected as a map from a fail reason to a list
     * of failing pk strings. It appends getMessage's text to each failing result, joining it to
     * any earlier message with a newline, so one entry can collect price, quantity and amount
     * messages in turn. If a pk appears under several reasons, the last one read wins.
     */
    protected void compareToleranceAndWriteMessage(List<Map<String,Object>> toleranceParams, List<BusValidatorResult> results, String validateType){
        Map<String,Object> toleranceResult = getToleranceResult(toleranceParams,validateType);
        logger.info("容差返回结果"+toleranceResult);
        Map<Long,String> failedResults = new HashMap<>(16);
        Map<Long,Map<String,Object>> compareInfos = new HashMap<>(16);
        for(Map<String,Object> param : toleranceParams){
            String entryId = (String) param.get("pk");
            // Indexed by entry id so that the compared values can be found per result; pk was
            // stored as a string and is parsed back here.
            compareInfos.put(Long.valueOf(entryId),param);
        }
        for(Map.Entry<String,Object> entry : toleranceResult.entrySet()){
            String failReason = entry.getKey();
            List<String> failPkStr = (List) entry.getValue();
            for(String pk : failPkStr){
                failedResults.put(Long.valueOf(pk),failReason);
            }
        }

        for(BusValidatorResult result : results){
            Long entryId = result.getEntryId();
            String failedResult = failedResults.get(entryId);
            if(failedResult == null){
                continue;
            }
            // For "failtomatch", a message is added only when the current value exceeds the
            // business value in absolute terms. Control 110 against contrast 100 is reported, 90
            // against 100 is not, and -110 against 100 is reported.
            if("failtomatch".equals(failedResult)){
                Map<String,Object> info = compareInfos.get(entryId);
                if(info == null){
                    continue;
                }
                BigDecimal contrastvalue = (BigDecimal) info.get("contrastvalue");
                BigDecimal controlvalue = (BigDecimal) info.get("controlvalue");
                if(controlvalue.abs().compareTo(contrastvalue.abs()) > 0){
                    String message = getMessage(result, validateType);
                    if(result.getMessage() == null){
                        result.setMessage(message);
                    }else{
                        result.setMessage(result.getMessage()+'\n'+message);
                    }
                }
            }else{
                // Any reason other than "failtomatch" always adds a message.
                String message = getMessage(result, validateType);
                if(result.getMessage() == null){
                    result.setMessage(message);
                }else{
                    result.setMessage(result.getMessage()+'\n'+message);
                }
            }
        }
    }

    /**
     * Returns the text for one failed check; validateType is "price", "quantity" or "amount", as
     * passed by the checks in this class.
     */
    protected abstract String getMessage(BusValidatorResult result,String validateType);

    /**
     * Must return a map from fail reason to a List of pk strings, which is cast without a type
     * check; the reason "failtomatch" gets the absolute-value test in
     * compareToleranceAndWriteMessage.
     */
    protected abstract Map<String, Object> getToleranceResult(List<Map<String, Object>> toleranceParams,String validateType);

    /**
     * Links each current entry to one source business entry. Rows whose sourcebilltype equals the
     * source entity use their own srcbillid and srcentryid, which must parse as longs; the other
     * rows are resolved with loadNearSourceRowIds from the target entity. It then adds the ids of
     * source bills owning those entries within the current rows' orgs, inverts the link map, and
     * passes everything to buildBusValidatorParam. Returns an empty map when no entry could be
     * linked.
     */
    protected Map<Long,BusValidatorParam> getSourceBusBillMap(Set<Long> srcBusBillIds,Set<Long> srcBusEntryIds,
                                                              DataSet currentBills,Map<Long,Long> currentEntryIdToBusEntryIds,
                                                              String operateKey){
        String srcEntity = getSrcEntity();
        String targetEntity = getTargetEntity();
        Set<Long> otherSrcBillIds = new HashSet<>(16);
        Set<Long> otherSrcBillEntryIds = new HashSet<>(16);
        Map<Long,Tuple<BigDecimal,BigDecimal>> currentBillQtyAndAmt = new HashMap<>(16);
        List<Long> orgIds = new ArrayList<>(16);

        // Iterates the original currentBills; validate iterated a copy for this reason.
        for(Row row : currentBills){
            orgIds.add(row.getLong("org"));
            String srcBillType = row.getString("sourcebilltype");
            // Every current entry's qty and amount is kept, whether or not it is linked; only
            // linked entries are summed later.
            currentBillQtyAndAmt.put(row.getLong("entryid"),Tuple.create(row.getBigDecimal("qty"),row.getBigDecimal("amount")));
            if(srcEntity.equals(srcBillType)){
                srcBusBillIds.add(Long.valueOf(row.getString("srcbillid")));
                srcBusEntryIds.add(Long.valueOf(row.getString("srcentryid")));
                currentEntryIdToBusEntryIds.put(row.getLong("entryid"),Long.valueOf(row.getString("srcentryid")));
            }else{
                otherSrcBillIds.add(row.getLong("id"));
                otherSrcBillEntryIds.add(row.getLong("entryid"));
            }
        }

        if(otherSrcBillEntryIds.size() > 0){
            // Only entries without a direct source go through this lookup; their business bill ids
            // are filled in by the query below and again in buildBusValidatorParam.
            Map<Long, Long> trgToBusEntryIds = BOTPNewHelper.loadNearSourceRowIds(targetEntity, getEntryKey(), otherSrcBillIds.toArray(new Long[0]),
                    otherSrcBillEntryIds.toArray(new Long[0]), srcEntity);
            if(trgToBusEntryIds.size() > 0){
                for(Map.Entry<Long,Long> entry : trgToBusEntryIds.entrySet()){
                    srcBusEntryIds.add(entry.getValue());
                    currentEntryIdToBusEntryIds.put(entry.getKey(),entry.getValue());
                }
            }
        }
        logger.info("currentEntryIdToBusEntryIds:"+currentEntryIdToBusEntryIds);
        // With no link at all there is nothing to compare, and validate returns an empty list.
        if(srcBusEntryIds.size() == 0){
            return new HashMap<>(2);
        }
        DataSet srcBills = QueryServiceHelper.queryDataSet("paysecurity",getSrcEntity(),"id",
                new QFilter[]{new QFilter("entry.id","in",srcBusEntryIds),new QFilter("org","in",orgIds)},null);
        for(Row row : srcBills){
            srcBusBillIds.add(row.getLong("id"));
        }

        // Inverted so that each business entry knows which current entries to sum; several current
        // entries may share one business entry.
        Map<Long,Set<Long>> busToCurrentEntryIds = new HashMap<>(16);

        for(Map.Entry<Long,Long> entry : currentEntryIdToBusEntryIds.entrySet()){
            Long entryId = entry.getKey();
            Long busEntryId = entry.getValue();

            Set<Long> curEntryIds = busToCurrentEntryIds.get(busEntryId);
            if(curEntryIds == null){
                curEntryIds = new HashSet<>(16);
                curEntryIds.add(entryId);
                busToCurrentEntryIds.put(busEntryId,curEntryIds);
            }else{
                curEntryIds.add(entryId);
            }
        }

        return buildBusValidatorParam(srcEntity,srcBusBillIds,srcBusEntryIds,busToCurrentEntryIds,currentBillQtyAndAmt);
    }

    /**
     * Reads each linked business entry with its header data, reading by entry id only and with no
     * org filter. It creates a param keyed by business entry id and seeds sumQty and sumAmount
     * with the qty and amount of the current entries linked to it. Afterwards it replaces the
     * counterpart id with its master id where one is found and attaches the material's group ids.
     */
    protected Map<Long,BusValidatorParam> buildBusValidatorParam(String srcEntity, Set<Long> srcBusBillIds, Set<Long> srcBusEntryIds, Map<Long, Set<Long>> busToCurrentEntryIds, Map<Long, Tuple<BigDecimal, BigDecimal>> currentBillQtyAndAmt){
        Map<Long,BusValidatorParam> params = new HashMap<>(16);
        String busSelector = "id,org,asstacttype,currency,currency.priceprecision priceprecision,currency.amtprecision amtprecision,asstact,billno,payproperty.isbasedonamt isbasedonamt,entry.id entryid," +
                "entry.e_material material,entry.e_measureunit.precision unitprecision,entry.e_quantity qty,entry.e_unitprice price,entry.e_amount amount";
        DataSet busBills = QueryServiceHelper.queryDataSet("paypecurity",srcEntity,busSelector,new QFilter[]{new QFilter("entry.id","in",srcBusEntryIds)},null);
        List<Long> supplierIds = new ArrayList<>(16);
        List<Long> customerIds = new ArrayList<>(16);
        List<Long> materialIds = new ArrayList<>(16);
        for(Row row : busBills){
            // Sets collapse repeats, so each business bill id is added once.
            srcBusBillIds.add(row.getLong("id"));
            BusValidatorParam param = new BusValidatorParam();
            param.setBillId(row.getLong("id"));
            param.setEntryId(row.getLong("entryid"));
            // Like the target side, a missing business flag is treated as quantity based (false).
            param.setBasedonAmt(Boolean.TRUE.equals(row.getBoolean("isbasedonamt")));
            param.setBillNo(row.getString("billno"));
            param.setAmount(row.getBigDecimal("amount"));
            param.setQuantity(row.getBigDecimal("qty"));
            param.setPrice(row.getBigDecimal("price"));
            param.setOrgId(row.getLong("org"));
            String asstactType = row.getString("asstacttype");
            Long asstactId = row.getLong("asstact");
            if("bd_supplier".equals(asstactType)){
                supplierIds.add(asstactId);
            }
            if("bd_customer".equals(asstactType)){
                customerIds.add(asstactId);
            }
            Long materialId = row.getLong("material");
            materialIds.add(materialId);

            param.setAsstactType(asstactType);
            param.setAsstactId(asstactId);
            param.setCurrencyId(row.getLong("currency"));
            param.setMaterialId(materialId);
            param.setPricePrecision(row.getInteger("priceprecision"));
            param.setAmtPrecision(row.getInteger("amtprecision"));
            // Unit precision falls back to 10 when the measure unit gives none.
            Integer unitPrecision = row.getInteger("unitprecision");
            if(unitPrecision == null){
                unitPrecision = 10;
            }
            param.setUnitPrecision(unitPrecision);
            Set<Long> curEntryIds = busToCurrentEntryIds.get(row.getLong("entryid"));
            if (curEntryIds != null) {
                for (Long entryId : curEntryIds) {
                    Tuple<BigDecimal, BigDecimal> tuple = currentBillQtyAndAmt.get(entryId);
                    // A linked current entry without a qty and amount tuple adds nothing to the
                    // sums.
                    if (tuple != null) {
                        param.setSumQty(param.getSumQty().add(tuple.item1));
                        param.setSumAmount(param.getSumAmount().add(tuple.item2));
                    }
                }
            }
            params.put(row.getLong("entryid"),param);
        }

        Map<Long,Long> supplierMasterIds = new HashMap<>(16);
        Map<Long,Long> customerMasterIds = new HashMap<>(16);
        // Master ids are looked up with one query per counterpart type, and only when that type
        // occurs.
        if(supplierIds.size() > 0){
            DataSet suppliers = QueryServiceHelper.queryDataSet("paysecurity","bd_supplier","id,masterid",
                    new QFilter[]{new QFilter("id","in",supplierIds)},null);
            for(Row row : suppliers){
                supplierMasterIds.put(row.getLong("id"),row.getLong("masterid"));
            }
        }
        if(customerIds.size() > 0){
            DataSet customers = QueryServiceHelper.queryDataSet("paysecurety","bd_customer","id,masterid",
                    new QFilter[]{new QFilter("id","in",customerIds)},null);
            for(Row row : customers){
                customerMasterIds.put(row.getLong("id"),row.getLong("masterid"));
            }
        }

        Map<Long,List<Long>> materialIdToMaterialgroup = new HashMap<>(16);
        // A material can belong to several groups, so the group ids are collected into a list per
        // material.
        DynamicObjectCollection materialGroups = QueryServiceHelper.query("bd_materialgroupdetail", "material,group", new QFilter[]{new QFilter("material", "in", materialIds)});
        for(DynamicObject group : materialGroups){
            Long materialId = group.getLong("material");
            List<Long> materialGroupIds = materialIdToMaterialgroup.get(materialId);
            if(materialGroupIds == null){
                materialGroupIds = new ArrayList<>(16);
                materialGroupIds.add(group.getLong("group"));
                materialIdToMaterialgroup.put(materialId,materialGroupIds);
            }else{
                materialGroupIds.add(group.getLong("group"));
            }
        }

        for(Map.Entry<Long,BusValidatorParam> entry : params.entrySet()){
            BusValidatorParam param = entry.getValue();
            String asstactType = param.getAsstactType();
            // Counterparts of any type other than supplier are looked up in the customer map; an
            // id that is not found keeps its own value.
            if("bd_supplier".equals(asstactType)){
                param.setAsstactId(supplierMasterIds.getOrDefault(param.getAsstactId(),param.getAsstactId()));
            }else{
                param.setAsstactId(customerMasterIds.getOrDefault(param.getAsstactId(),param.getAsstactId()));
            }
            // Materials without a group row get null here, replacing the empty list made in the
            // constructor.
            param.setMaterialGroupIds(materialIdToMaterialgroup.get(param.getMaterialId()));
        }

        return params;
    }

    /**
     * Must set isValidataQty, isValidataPrice and isValidataAmt; validate calls it once before
     * anything else.
     */
    protected abstract void initValidataLevel();

    /**
     * Entity of the bills being validated; it is queried in validate and querySameSrcBill and
     * picks the downstream entries from the link lookup.
     */
    protected abstract String getTargetEntity();

    /**
     * Business bill entity: compared with each row's sourcebilltype, queried for business entries
     * and write-off rows, and the value "ap_busbill" switches the write-off selector.
     */
    protected abstract String getSrcEntity();

    /**
     * May return null; when not null, it narrows both target-entity queries.
     */
    protected abstract QFilter getFilter();

    /**
     * Used for both target-entity queries; querySameSrcBill reads only entryid, qty and amount
     * from it.
     */
    protected abstract String getSelector();

    /**
     * Entry name of the target entity, used in the same-source filter and the near-source link
     * lookup.
     */
    protected String getEntryKey() {
        return "entry";
    }

    /**
     * Holds one business entry's values needed by the checks, plus running sums of the target
     * entries drawn from it; buildBusValidatorParam creates these and keys them by business entry
     * id.
     */
    static class BusValidatorParam{

        private Long billId;

        private Long entryId;

        private String billNo;

        /**
         * True routes this entry to the amount check; false routes it to the price and quantity
         * checks.
         */
        private boolean isBasedonAmt;

        /**
         * The business entry's own quantity, the target of the sumQty comparison and of the sign
         * test against the current quantity.
         */
        private BigDecimal quantity;

        private BigDecimal amount;

        private BigDecimal price;

        /**
         * Both sums start at zero so that the first add works; after validate's steps they hold
         * the current entries plus other downstream entries, minus self write-off rows.
         */
        private BigDecimal sumQty = BigDecimal.ZERO;

        private BigDecimal sumAmount = BigDecimal.ZERO;

        private BigDecimal taxUnitPrice;

        private boolean qtyOrAmtExcess;

        private boolean priceExcess;

        private String asstactType;

        /**
         * Counterpart id of the business bill; after buildBusValidatorParam it holds the master id
         * where one was found.
         */
        private Long asstactId;

        private Long orgId;

        private Long materialId;

        private Long currencyId;

        /**
         * Price precision of the business currency, sent as precision in every tolerance request.
         */
        private int pricePrecision;

        private int amtPrecision;

        /**
         * Measure unit precision of the business entry, 10 when the unit gives none.
         */
        private int unitPrecision;

        /**
         * Group ids of the entry's material; empty from the constructor, but null once
         * buildBusValidatorParam finds no group row.
         */
        private List<Long> materialGroupIds;

        BusValidatorParam(){
            materialGroupIds = new ArrayList<>(2);
        }

        public Long getBillId() {
            return billId;
        }

        public void setBillId(Long billId) {
            this.billId = billId;
        }

        public Long getEntryId() {
            return entryId;
        }

        public void setEntryId(Long entryId) {
            this.entryId = entryId;
        }

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public boolean isBasedonAmt() {
            return isBasedonAmt;
        }

        public void setBasedonAmt(boolean basedonAmt) {
            isBasedonAmt = basedonAmt;
        }

        public BigDecimal getQuantity() {
            return quantity;
        }

        public void setQuantity(BigDecimal quantity) {
            this.quantity = quantity;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public BigDecimal getPrice() {
            return price;
        }

        public void setPrice(BigDecimal price) {
            this.price = price;
        }

        public BigDecimal getTaxUnitPrice() {
            return taxUnitPrice;
        }

        public void setTaxUnitPrice(BigDecimal taxUnitPrice) {
            this.taxUnitPrice = taxUnitPrice;
        }

        public boolean isQtyOrAmtExcess() {
            return qtyOrAmtExcess;
        }

        public void setQtyOrAmtExcess(boolean qtyOrAmtExcess) {
            this.qtyOrAmtExcess = qtyOrAmtExcess;
        }

        public boolean isPriceExcess() {
            return priceExcess;
        }

        public void setPriceExcess(boolean priceExcess) {
            this.priceExcess = priceExcess;
        }

        public BigDecimal getSumQty() {
            return sumQty;
        }

        public void setSumQty(BigDecimal sumQty) {
            this.sumQty = sumQty;
        }

        public BigDecimal getSumAmount() {
            return sumAmount;
        }

        public void setSumAmount(BigDecimal sumAmount) {
            this.sumAmount = sumAmount;
        }

        public String getAsstactType() {
            return asstactType;
        }

        public void setAsstactType(String asstactType) {
            this.asstactType = asstactType;
        }

        public Long getAsstactId() {
            return asstactId;
        }

        public void setAsstactId(Long asstactId) {
            this.asstactId = asstactId;
        }

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        public Long getMaterialId() {
            return materialId;
        }

        public void setMaterialId(Long materialId) {
            this.materialId = materialId;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(Long currencyId) {
            this.currencyId = currencyId;
        }

        public List<Long> getMaterialGroupIds() {
            return materialGroupIds;
        }

        public void setMaterialGroupIds(List<Long> materialGroupIds) {
            this.materialGroupIds = materialGroupIds;
        }

        public int getPricePrecision() {
            return pricePrecision;
        }

        public void setPricePrecision(int pricePrecision) {
            this.pricePrecision = pricePrecision;
        }

        public int getAmtPrecision() {
            return amtPrecision;
        }

        public void setAmtPrecision(int amtPrecision) {
            this.amtPrecision = amtPrecision;
        }

        public int getUnitPrecision() {
            return unitPrecision;
        }

        public void setUnitPrecision(int unitPrecision) {
            this.unitPrecision = unitPrecision;
        }

        /**
         * Printed in querySameSrcBill's info log line, where the whole param map is written out.
         */
        @Override
        public String toString() {
            return "BusValidatorParam{" +
                    "billId=" + billId +
                    ", entryId=" + entryId +
                    ", billNo='" + billNo + '\'' +
                    ", isBasedonAmt=" + isBasedonAmt +
                    ", quantity=" + quantity +
                    ", amount=" + amount +
                    ", price=" + price +
                    ", sumQty=" + sumQty +
                    ", sumAmount=" + sumAmount +
                    ", taxUnitPrice=" + taxUnitPrice +
                    ", qtyOrAmtExcess=" + qtyOrAmtExcess +
                    ", priceExcess=" + priceExcess +
                    ", asstactType='" + asstactType + '\'' +
                    ", asstactId=" + asstactId +
                    ", orgId=" + orgId +
                    ", materialId=" + materialId +
                    ", currencyId=" + currencyId +
                    ", pricePrecision=" + pricePrecision +
                    ", amtPrecision=" + amtPrecision +
                    ", unitPrecision=" + unitPrecision +
                    ", materialGroupIds=" + materialGroupIds +
                    '}';
        }
    }
}
