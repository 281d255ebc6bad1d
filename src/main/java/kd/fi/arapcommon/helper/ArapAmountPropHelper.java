/*
 * Rounds the amount fields of payable and receivable bills with HALF_UP. Transaction-currency
 * fields take the amtprecision of the bill's currency, and base-currency fields take that of its
 * basecurrency. Two private tables map each of five entity names to field lists keyed by "head"
 * for header fields or by the name of a row collection. setPersion walks such a table and rescales
 * every listed field. batchSetPrecision only rounds bills whose id is not yet in the database, and
 * setPrecision skips a bill found in the cache. Any other entity name yields an empty table, so
 * nothing is changed.
 */
package kd.fi.arapcommon.helper;

import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArapAmountPropHelper {
    public ArapAmountPropHelper() {
    }

    /**
     * Takes the entity name from the first bill and applies it to all of them. A mixed array would
     * therefore be queried and rounded by the first bill's type.
     */
    public static void batchSetPrecision(DynamicObject[] bills) {
        if (ObjectUtils.isEmpty(bills)) {
            return;
        }
        String entityName = bills[0].getDynamicObjectType().getName();
        List<Long> billIds = Arrays.stream(bills)
                .map(bill -> bill.getLong("id"))
                .collect(Collectors.toList());
        // One query finds which ids are already stored. For example, with ids 1, 2 and 3 where
        // only 2 exists, bills 1 and 3 are rounded and bill 2 is left alone.
        DynamicObjectCollection hasExistBills = QueryServiceHelper.query(entityName, "id", new QFilter[]{new QFilter("id", "in", billIds)});
        Set<Long> hasExistBillIds = new HashSet(32);
        Iterator iterator = hasExistBills.iterator();

        while (iterator.hasNext()) {
            DynamicObject hasExistBill = (DynamicObject) iterator.next();
            hasExistBillIds.add(hasExistBill.getLong("id"));
        }

        DynamicObject[] billArray = bills;
        int billCount = bills.length;

        // only bills not yet saved get their amounts rounded
        for (int index = 0; index < billCount; ++index) {
            DynamicObject bill = billArray[index];
            if (!hasExistBillIds.contains(bill.getLong("id"))) {
                Map<String, String[]> mapList = new HashMap(8);
                DynamicObject currency = bill.getDynamicObject("currency");
                int precision;
                // Without a currency the transaction-amount fields keep their scale, but the
                // base-currency step below still runs.
                if (!ObjectUtils.isEmpty(currency)) {
                    mapList = getCurAmountStructure(entityName);
                    precision = currency.getInt("amtprecision");
                    setPersion(mapList, precision, bill);
                }

                // Base amounts are rounded separately with the base currency's own precision. For
                // example, amtprecision 2 turns 10.005 into 10.01 under HALF_UP.
                DynamicObject bascurrency = bill.getDynamicObject("basecurrency");
                if (!ObjectUtils.isEmpty(bascurrency)) {
                    mapList = getBasAmountStructure(entityName);
                    precision = bascurrency.getInt("amtprecision");
                    setPersion(mapList, precision, bill);
                }
            }
        }
    }

    /**
     * Single-bill variant. It looks the bill up with loadSingleFromCache by primary key and
     * returns early when anything is found. Otherwise it rounds with the same tables, reading the
     * entity name from getDataEntityType.
     */
    @Deprecated
    public static void setPrecision(DynamicObject entityObject) {
        DynamicObject BillCache = BusinessDataServiceHelper.loadSingleFromCache(entityObject.getPkValue(), entityObject.getDynamicObjectType().getName());
        if (!ObjectUtils.isEmpty(BillCache)) {
            return;
        }
        Map<String, String[]> mapList = new HashMap();
        DynamicObject currency = entityObject.getDynamicObject("currency");
        if (!ObjectUtils.isEmpty(currency)) {
            mapList = getCurAmountStructure(entityObject.getDataEntityType().getName());
            int precision = currency.getInt("amtprecision");
            setPersion(mapList, precision, entityObject);
        }
        DynamicObject bascurrency = entityObject.getDynamicObject("basecurrency");
        if (!ObjectUtils.isEmpty(bascurrency)) {
            mapList = getBasAmountStructure(entityObject.getDataEntityType().getName());
            int precision = bascurrency.getInt("amtprecision");
            setPersion(mapList, precision, entityObject);
        }

    }

    /**
     * Lists the local-currency amount fields per entity. ap_finapbill names its row collection
     * "detailentry" while the others use "entry", and ap_invoice has no planentity list. An
     * unmatched name returns the empty map.
     */
    private static Map<String, String[]> getBasAmountStructure(String entityKey) {
        Map<String, String[]> mapList = new HashMap();
        switch (entityKey) {
            case "ap_finapbill":
                mapList.put("head", new String[]{"pricetaxtotalbase", "amountbase", "unsettleamountbase"});
                mapList.put("detailentry", new String[]{"discountlocalamt", "e_pricetaxtotalbase", "settledamtbase", "unsettleamtbase"});
                mapList.put("planentity", new String[]{"planpricetaxloc", "unplansettlelocamt", "plansettledlocamt"});
                break;
            case "ap_busbill":
                mapList.put("head", new String[]{"pricetaxtotalbase", "localamt", "taxlocamt", "invoicedlocamt", "uninvoicedlocamt"});
                mapList.put("entry", new String[]{"e_taxlocalamt", "e_discountlocalamt", "e_localamt", "e_pricetaxtotalbase", "e_invoicedlocamt", "e_uninvoicedlocamt"});
                mapList.put("planentity", new String[]{"planpricetaxloc", "p_invoicedlocamt", "p_uninvoicedlocamt"});
                break;
            case "ap_invoice":
                mapList.put("head", new String[]{"amountbase", "pricetaxtotalbase"});
                mapList.put("entry", new String[]{"discountlocalamt", "e_pricetaxtotalbase", "e_amountbase"});
                break;
            case "ar_busbill":
                mapList.put("head", new String[]{"localamt", "reclocalamt", "invoicedlocamt", "uninvoicedlocamt"});
                mapList.put("entry", new String[]{"e_reclocalamt", "e_localamt", "e_uninvoicedlocamt", "e_invoicedlocamt", "e_invoicedlocamt", "e_uninvoicedlocamt"});
                mapList.put("planentity", new String[]{"planpricetaxloc", "p_invoicedlocamt", "p_uninvoicedlocamt"});
                break;
            case "ar_finarbill":
                mapList.put("head", new String[]{"reclocalamt", "localamt", "unsettlelocalamt"});
                mapList.put("entry", new String[]{"e_discountlocalamt", "e_reclocalamt", "e_settledlocalamt", "e_unsettlelocalamt"});
                mapList.put("planentity", new String[]{"planpricetaxloc", "unplansettlelocamt", "plansettledlocamt"});
        }

        return mapList;
    }

    /**
     * Each listed field is read as BigDecimal, rescaled to precision with HALF_UP and written
     * back. A field that reads as null would make setScale throw.
     */
    private static void setPersion(Map<String, String[]> mapList, int precision, DynamicObject entityObject) {
        Iterator mapIterator = mapList.entrySet().iterator();

        mapLoop:
        while (mapIterator.hasNext()) {
            Map.Entry<String, String[]> mapentry = (Map.Entry) mapIterator.next();
            String key = mapentry.getKey();
            // The field array is looked up in mapList by key again, which gives the same value as
            // mapentry.getValue().
            String[] fileds = mapList.get(key);
            int i;
            DynamicObject entry;
            // "head" fields live on the bill itself. Any other key is treated as a row collection
            // name, and every row in it is rescaled.
            if ("head".equals(key)) {
                for (i = 0; i < fileds.length; ++i) {
                    entityObject.set(fileds[i], entityObject.getBigDecimal(fileds[i]).setScale(precision, RoundingMode.HALF_UP));
                }
            } else {
                DynamicObjectCollection entryColl = entityObject.getDynamicObjectCollection(key);
                Iterator rowIterator = entryColl.iterator();

                while (true) {
                    if (!rowIterator.hasNext()) {
                        // When the current collection's rows run out, the labeled continue moves
                        // on to the next map key instead of leaving the method.
                        continue mapLoop;
                    }

                    entry = (DynamicObject) rowIterator.next();

                    for (i = 0; i < fileds.length; ++i) {
                        entry.set(fileds[i], entry.getBigDecimal(fileds[i]).setScale(precision, RoundingMode.HALF_UP));
                    }
                }
            }
        }

    }

    /**
     * Transaction-currency counterpart of getBasAmountStructure, with the same keys per entity. It
     * covers totals, tax, discount, verified, locked, settled and confirmed amounts.
     */
    private static Map<String, String[]> getCurAmountStructure(String entityKey) {
        Map<String, String[]> mapList = new HashMap();
        switch (entityKey) {
            case "ap_finapbill":
                mapList.put("head", new String[]{"pricetaxtotal", "unverifyamount", "unsettleamount", "amount", "tax"});
                mapList.put("detailentry", new String[]{"e_pricetaxtotal", "e_amount", "e_tax", "verifyamount", "e_unverifyamount", "lockedamt", "unlockamt", "settledamt", "unsettleamt"});
                mapList.put("planentity", new String[]{"planpricetax", "unplansettleamt", "plansettledamt", "unplanlockamt", "planlockedamt"});
                break;
            case "ap_busbill":
                mapList.put("head", new String[]{"pricetaxtotal", "amount", "uninvoicedamt", "invoicedamt", "tax"});
                mapList.put("entry", new String[]{"e_tax", "e_discountamount", "e_amount", "e_pricetaxtotal", "e_invoicedamt", "e_uninvoicedamt"});
                mapList.put("planentity", new String[]{"planpricetax", "p_invoicedamt", "p_uninvoicedamt"});
                break;
            case "ap_invoice":
                mapList.put("head", new String[]{"pricetaxtotal", "amount", "tax"});
                mapList.put("entry", new String[]{"e_pricetaxtotal", "e_amount", "e_tax", "discountamt"});
                break;
            case "ar_busbill":
                mapList.put("head", new String[]{"recamount", "amount", "invoicedamt", "uninvoicedamt", "tax"});
                mapList.put("entry", new String[]{"e_tax", "e_discountamount", "e_amount", "e_recamount", "e_invoicedamt", "e_uninvoicedamt"});
                mapList.put("planentity", new String[]{"planpricetax", "p_invoicedamt", "p_uninvoicedamt"});
                break;
            case "ar_finarbill":
                mapList.put("head", new String[]{"recamount", "amount", "unverifyamount", "tax", "unsettleamount", "baddebtamt"});
                mapList.put("entry", new String[]{"e_amount", "e_tax", "e_discountamount", "e_recamount", "e_verifiedamt", "e_unverifyamt", "e_lockedamt", "e_unlockamt", "e_settledamt", "e_unsettleamt", "e_confirmedamt", "e_unconfirmamt"});
                mapList.put("planentity", new String[]{"planpricetax", "unplansettleamt", "plansettledamt", "unplanlockamt", "planlockedamt"});
        }

        return mapList;
    }
}
