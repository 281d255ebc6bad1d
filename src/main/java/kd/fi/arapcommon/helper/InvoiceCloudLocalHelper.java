/*
 * Builds mock invoice-issue results locally from an Invoice, as a list of parameter maps that
 * stand in for issued invoices. simpleInvoiceSplit fills one base map with the status, code,
 * number and date, then picks a builder by entry count and split-or-merge flag. The merge and
 * split builders copy the base map for the first group or line and leave the rest on the base map,
 * while the single-line builder puts everything on the base map. Codes and numbers come from the
 * current clock. The base map's number is raised by one after building, so a copy and the base map
 * get different numbers.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.invoice.vo.AmtInfo;
import kd.fi.arapcommon.invoice.vo.BaseInfo;
import kd.fi.arapcommon.invoice.vo.Invoice;
import kd.fi.arapcommon.invoice.vo.RecEntry;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 本地模拟开票，按分录拆分或合并生成发票参数
 */
public class InvoiceCloudLocalHelper {

    /**
     * Returns the copy for the first line or group, when there is one, followed by the base map.
     * Throws KDBizException when the entry list is empty.
     */
    public List<Map<String,Object>> simpleInvoiceSplit(Invoice invoice){
        List<Map<String,Object>> params = new ArrayList<>(2);
        Map<String,Object> param = new HashMap<>(16);
        String splitOrMergeFlag = invoice.getSplitOrMergeFlag();
        param.put("splitOrMergeFlag",splitOrMergeFlag);
        param.put("invoiceStatus","0");
        String invoiceType = invoice.getBaseInfo().getInvoiceType();
        // Only types other than 26 and 27 get an invoice code.
        if (!isAllEleType(invoiceType)){
            //非全电给个假假的本地联调
            param.put("invoiceCode",getCode());
        }
        param.put("invoiceNo",getNo(invoiceType));
        BaseInfo baseInfo = invoice.getBaseInfo();
        param.put("billNo", baseInfo.getBillNo());
        // The invoice date is stored as epoch milliseconds in a Long.
        param.put("invoiceDate", System.currentTimeMillis());

        AmtInfo amtInfo = invoice.getAmtInfo();
        List<RecEntry> recentrys = amtInfo.getRecentrys();

        //构建子表
        List<Map<String,Object>> itemParams = new ArrayList<>(2);
        // Flag "2" selects merging; any other value, including null, takes the split path.
        if (recentrys.size() > 1){
            if ("2".equals(splitOrMergeFlag)){
                //多行，合并发票不加供应商等其他信息
                Map<String, Object> copyParam = multiEntryMergeBuild(param, itemParams, recentrys);
                // The copy is empty when no line produced it or all lines merged into one group,
                // so nothing is added in that case.
                if (!copyParam.isEmpty()){
                    params.add(copyParam);
                }
            } else {
                //多行，拆分发票不加供应商等其他信息
                Map<String,Object> copyParam = multiEntrySplitBuild(param, itemParams, recentrys);
                if (!copyParam.isEmpty()){
                    params.add(copyParam);
                }
            }
        } else if (recentrys.size() == 1){
            //单行
            oneEntryBuild(param, itemParams, recentrys);
        } else {
            throw new KDBizException("No Entry Error.");//没有分录
        }
        // The copy already took the original number through putAll in the builders, so only the
        // base map gets the raised number. The last eight characters are parsed and increased by
        // one, and the part before them is kept; for example "12345678" becomes "12345679".
        String no = param.get("invoiceNo").toString();
        long n = Long.parseLong(no.substring(no.length() - 8)) + 1;
        param.put("invoiceNo",no.substring(0,no.length() - 8) + n);
        params.add(param);
        return params;
    }

    /**
     * Lines whose goods name (material, else expense item), goods code and spec model join to the
     * same key form one group, with tax, detail amount and quantity summed. The sums are written
     * back onto the first RecEntry of each group, which is an element of the caller's list, so the
     * input entries change. The flag is set to "3" before the copy is taken, so both maps carry
     * it.
     */
    private Map<String,Object> multiEntryMergeBuild(Map<String, Object> param, List<Map<String, Object>> itemParams, List<RecEntry> recentrys){
        param.put("splitOrMergeFlag","3");
        Map<String,RecEntry> mergeMap = new HashMap<>(16);
        for (int i = 0; i < recentrys.size(); ++i){
            RecEntry recEntry = recentrys.get(i);
            String goodsname = StringUtils.isEmpty(recEntry.getMaterial()) ? recEntry.getExpenseItem() : recEntry.getMaterial();
            String goodsCode = recEntry.getGoodsCode();
            String specModel = recEntry.getSpecModel();
            // Example: lines A(detail 10, tax 1), A(20, 2) and B(30, 3) give two groups, A(30, 3)
            // and B(30, 3).
            String key = goodsname + goodsCode + specModel;
            RecEntry mergeEntry = mergeMap.get(key);
            if (mergeEntry != null){
                mergeEntry.setTaxAmount(recEntry.getTaxAmount().add(mergeEntry.getTaxAmount()));
                mergeEntry.setDetailAmount(recEntry.getDetailAmount().add(mergeEntry.getDetailAmount()));
                mergeEntry.setNum(recEntry.getNum().add(mergeEntry.getNum()));
            } else {
                mergeMap.put(key,recEntry);
            }
        }

        Map<String,Object> copyParam = new HashMap<>(16);
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal amt = BigDecimal.ZERO;
        int i = -1;
        // HashMap iteration order decides which group counts as first, not the order of the input
        // lines.
        for (Map.Entry<String, RecEntry> entry : mergeMap.entrySet()) {
            i++;
            RecEntry recEntry = entry.getValue();
            Map<String, Object> itemParam = baseEntryBuild(recEntry);
            // With more than one group, the first group goes into the copy with its own totals,
            // and the copy takes the base map's fields as they stand at this point.
            if (i == 0 && mergeMap.size() > 1){
                //第一个
                copyParam.putAll(param);
                copyParam.put("totalAmount",recEntry.getDetailAmount().add(recEntry.getTaxAmount()));
                copyParam.put("totalTaxAmount",recEntry.getTaxAmount());
                copyParam.put("invoiceAmount",recEntry.getDetailAmount());
                List<Map<String, Object>> itemParams4First = new ArrayList<>(2);
                itemParams4First.add(itemParam);
                copyParam.put("items",itemParams4First);
            } else {
                tax = tax.add(recEntry.getTaxAmount());
                amt = amt.add(recEntry.getDetailAmount());
                itemParams.add(itemParam);
            }
        }
        // param totals cover only the groups after the first. When every line merges into one
        // group, that group goes into param and the copy stays empty.
        param.put("totalAmount",amt.add(tax));
        param.put("totalTaxAmount",tax);
        param.put("invoiceAmount",amt);
        param.put("items",itemParams);
        return copyParam;

    }

    /**
     * Each line becomes its own item: the first goes to the copy and every later line goes to the
     * base map. The caller only comes here with more than one line, so the copy is never empty.
     * Example: detail 10/20/30 with tax 1/2/3 gives the copy a total of 11 and the base map 55 (50
     * plus 5).
     */
    private Map<String,Object> multiEntrySplitBuild(Map<String, Object> param, List<Map<String, Object>> itemParams, List<RecEntry> recentrys){
        param.put("splitOrMergeFlag","1");
        Map<String,Object> copyParam = new HashMap<>(16);
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal amt = BigDecimal.ZERO;
        for (int i = 0; i < recentrys.size(); ++i){
            RecEntry recEntry = recentrys.get(i);
            Map<String, Object> itemParam = baseEntryBuild(recEntry);
            if (i == 0){
                //第一个
                copyParam.putAll(param);
                copyParam.put("totalAmount",recEntry.getDetailAmount().add(recEntry.getTaxAmount()));
                copyParam.put("totalTaxAmount",recEntry.getTaxAmount());
                copyParam.put("invoiceAmount",recEntry.getDetailAmount());
                List<Map<String, Object>> itemParams4First = new ArrayList<>(2);
                itemParams4First.add(itemParam);
                copyParam.put("items",itemParams4First);
            } else {
                tax = tax.add(recEntry.getTaxAmount());
                amt = amt.add(recEntry.getDetailAmount());
                itemParams.add(itemParam);
            }
        }
        param.put("totalAmount",amt.add(tax));
        param.put("totalTaxAmount",tax);
        param.put("invoiceAmount",amt);
        param.put("items",itemParams);
        return copyParam;
    }

    /**
     * The total is detail plus tax of the only line, and the flag stays as the caller passed it.
     */
    private void oneEntryBuild(Map<String, Object> param, List<Map<String, Object>> itemParams, List<RecEntry> recentrys){
        RecEntry recEntry = recentrys.get(0);
        Map<String, Object> itemParam = baseEntryBuild(recEntry);
        itemParams.add(itemParam);
        param.put("totalAmount",recEntry.getDetailAmount().add(recEntry.getTaxAmount()));
        param.put("totalTaxAmount",recEntry.getTaxAmount());
        param.put("invoiceAmount",recEntry.getDetailAmount());
        param.put("items",itemParams);
    }

    /**
     * Used by all three builders. goodsName falls back to the expense item when the material is
     * empty, the same rule the merge key uses.
     */
    private Map<String,Object> baseEntryBuild(RecEntry recEntry){
        Map<String,Object> itemParam = new HashMap<>(16);
        itemParam.put("itemID",recEntry.getItemID());
        itemParam.put("taxAmount",recEntry.getTaxAmount());
        itemParam.put("detailAmount",recEntry.getDetailAmount());
        itemParam.put("num",recEntry.getNum());
        itemParam.put("unitPrice",recEntry.getUnitPrice());
        itemParam.put("taxRate",recEntry.getTaxRate());
        itemParam.put("goodsCode",recEntry.getGoodsCode());
        itemParam.put("goodsName",StringUtils.isEmpty(recEntry.getMaterial()) ? recEntry.getExpenseItem() : recEntry.getMaterial());
        itemParam.put("specModel",recEntry.getSpecModel());
        return itemParam;
    }

    /**
     * Returns the last 11 characters of the epoch-millisecond string.
     */
    private String getCode(){
        String millisStr = getMillisStr();
        return millisStr.substring(millisStr.length() - 11);
    }

    /**
     * Types 26 and 27 get a fixed prefix followed by the full millisecond string, and other types
     * use its last 8 digits. Calls within the same millisecond return the same value.
     */
    private String getNo(String invoiceType){
        String millisStr = getMillisStr();
        if (isAllEleType(invoiceType)){
           return "6124333" + millisStr;
        } else {
            return millisStr.substring(millisStr.length() - 8);
        }
    }

    private boolean isAllEleType(String invoiceType){
        return "26".equals(invoiceType) || "27".equals(invoiceType);
    }

    private String getMillisStr(){
       return String.valueOf(System.currentTimeMillis());
    }

    public static String invoiceDebugJson(){
        return null;
    }
}
