/*
 * Opens a list picker for a chosen bill type and writes the picked bills back into an entry grid
 * of the open form, plus static routines that work on saved bills' "preentry" rows.
 * showRecOrPayBillF7 shows the picker with a close callback tagged "recOrPayBill", and
 * closeRecOrPayBillF7 takes the returned selection and fills bill type, number, id and, on the
 * pre-entry path, entry id into the current row and appended rows. The other methods sort preentry
 * rows by y_date and renumber seq, drop rows whose y_billid is 0, test whether a bill's rows link
 * no ap_paidbill and carry only zero settle amounts, and fill y_settleamt for such bills from
 * linked cas_paybill entries. updateHistoryPreEntrySettleAmt relies on isHistoryPreEntryBill to
 * choose its bills; the class keeps no state.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApRecOrPayBillHelper {


    /**
     * @param billType   单据类型
     * @param view       表单视图
     * @param pluginName 关闭回调插件名
     * @param filter     账款关联单据F7过滤条件
     */
    public static void showRecOrPayBillF7(String billType, IFormView view, String pluginName, QFilter filter) {
        // Delegates with isMergeRows false, so callers that do not care about row merging get the
        // unmerged list.
        showRecOrPayBillF7(billType, view, pluginName, filter, false);
    }
     /**
     * @param billType   单据类型
     * @param view       表单视图
     * @param pluginName 关闭回调插件名
     * @param filter     账款关联单据F7过滤条件
     * @param isMergeRows 是否合并行
     */
    public static void showRecOrPayBillF7(String billType, IFormView view, String pluginName, QFilter filter, boolean isMergeRows) {
        // An empty bill type shows nothing and sets no callback, so the caller's close handler is
        // never reached.
        if (StringUtils.isEmpty(billType)){
            return ;
        }

        ListShowParameter lsp = ShowFormHelper.createShowListForm(billType,true, 2);
        ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(filter);
        // The merge choice travels to the shown list only as the custom parameter "ismergerows";
        // this helper does not read it back.
        lsp.setCustomParam("ismergerows", isMergeRows);
        lsp.setListFilterParameter(lfp);
        // The action id "recOrPayBill" lets the close handler of the plugin named pluginName tell
        // this picker's result apart from other callbacks on the same form.
        CloseCallBack closeCallBack = new CloseCallBack(pluginName, "recOrPayBill");
        lsp.setCloseCallBack(closeCallBack);
        view.showForm(lsp);
    }

    /**
     * returnData must be a ListSelectedRowCollection or the cast fails; a null or empty selection
     * leaves the model untouched. The first result always goes into the current row of entryKey
     * and any further results into rows added at the end of that grid.
     */
    public static void closeRecOrPayBillF7(IDataModel model, String entryKey, Object returnData) {
        ListSelectedRowCollection collection = (ListSelectedRowCollection) returnData;
        if (ObjectUtils.isEmpty(collection)){
            return;
        }

        // The form's "ispreentry" value picks between entry-level linking (which also fills
        // y_billentryid) and bill-level linking; a null value would fail the unboxing cast.
        boolean isPreEntry = (boolean) model.getValue("ispreentry");
        if (isPreEntry) {// 预收预付内容
            // Only the first selected row is checked: with no entry key the picker returned whole
            // bills, so their matching entries are found by a query below; otherwise the selection
            // already names entries and is copied as is.
            if (collection.get(0).getEntryPrimaryKeyValue() == null){
                // 选中数据的billType 相同
                int currentRowIndex = model.getEntryCurrentRowIndex(entryKey);
                // The bill type comes from the current grid row, so it must be set there before
                // the picker closes; it decides which entity is queried and which filter branch
                // applies.
                String billType = (String) model.getValue("y_billtype", currentRowIndex);

                List<Long> billIds = new ArrayList<>(2);
                for (ListSelectedRow listSelectedRow : collection) {
                    // Each primary key is unboxed to a long, so the picked list must be keyed by
                    // Long ids.
                    billIds.add((long) listSelectedRow.getPrimaryKeyValue());
                }
                QFilter filter = new QFilter("id","in",billIds);

                // 构建单据过滤条件
                if ("cas_paybill".equals(billType) || "cas_recbill".equals(billType)){
                    DynamicObject org = (DynamicObject) model.getValue("org");
                    BigDecimal unSettleAmount = (BigDecimal) model.getValue("unsettleamount");
                    if ("cas_paybill".equals(billType)) {
                        filter.and(new QFilter("entry.settleorg", "=", org.getLong("id")));
                        filter.and(new QFilter("entry.e_paymenttype.ispartpayment", "=", Boolean.TRUE));
                        filter.and(new QFilter("entry.e_paymenttype.biztype", "=", "202"));
                    } else {
                        filter.and(new QFilter("entry.e_settleorg", "=", org.getLong("id")));
                        filter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", Boolean.TRUE));
                        filter.and(new QFilter("entry.e_receivingtype.biztype", "=", "101"));
                    }
                    if (unSettleAmount.compareTo(BigDecimal.ZERO) > 0){
                        filter.and(new QFilter("entry.e_unsettledamt", ">", BigDecimal.ZERO));
                    } else if (unSettleAmount.compareTo(BigDecimal.ZERO) < 0){
                        filter.and(new QFilter("entry.e_unsettledamt", "<", BigDecimal.ZERO));
                    }
                } else if ("ap_paidbill".equals(billType)||"ar_receivedbill".equals(billType)){

                    // The form's entity name picks the amount pair: "ar_finarbill" compares
                    // recamount with entry.e_amount, any other entity compares pricetaxtotal with
                    // entry.e_actamt, and as above a zero total adds no sign filter.
                    String entityType = model.getDataEntity().getDataEntityType().getName();
                    BigDecimal priceTaxTotal;
                    String actAmtField;
                    if ("ar_finarbill".equals(entityType)){
                        priceTaxTotal = (BigDecimal) model.getValue("recamount");
                        actAmtField = "entry.e_amount";
                    } else {
                        priceTaxTotal = (BigDecimal) model.getValue("pricetaxtotal");
                        actAmtField = "entry.e_actamt";
                    }
                    filter.and("entry.e_unsettledamt", "<>",BigDecimal.ZERO);
                    if (priceTaxTotal.compareTo(BigDecimal.ZERO) > 0) {
                        filter.and(actAmtField, ">", BigDecimal.ZERO);
                    } else if (priceTaxTotal.compareTo(BigDecimal.ZERO) < 0) {
                        filter.and(actAmtField, "<", BigDecimal.ZERO);
                    }
                }
                // 需要移除预收预付内容已有的单据
                DynamicObjectCollection preEntry = model.getEntryEntity("preentry");
                // 已选的同类型单据分录id
                List<Long> selectedEntryId = new ArrayList<>();
                // Collects entry ids of same-type rows already in preentry so the query can
                // exclude them and one entry is not linked twice; rows of another bill type never
                // block a result.
                for (DynamicObject row : preEntry) {
                    String rowBillType = row.getString("y_billtype");
                    if (billType.equals(rowBillType)){
                        Long billEntryId = row.getLong("y_billentryid");
                        if (!ObjectUtils.isEmpty(billEntryId)){
                            selectedEntryId.add(billEntryId);
                        }
                    }
                }
                if(selectedEntryId.size() > 0 && selectedEntryId != null ){
                    filter.and("entry.id", "not in", selectedEntryId);
                }

                // 执行查询
                DynamicObjectCollection coll = QueryServiceHelper.query("preentryquery", billType, "id,entry.id,billno",
                        filter.toArray(), "billno");
                // One picked bill can give several matching entries, so size counts entry rows,
                // not picked bills. An empty result leaves the model untouched.
                int size = coll.size();
                if (size == 0) {
                    return;
                }
                int entryRowCount = model.getEntryRowCount(entryKey);
                // Adds size - 1 rows; the writes below assume they land at indexes from the old
                // row count upward. Example: 3 rows, current row 1, 4 results give result 0 in row
                // 1 and results 1 to 3 in rows 3, 4 and 5.
                if (size > 1) {
                    // 有多行数据
                    model.appendEntryRow(entryKey, entryRowCount - 1, size - 1);
                }
                model.setValue("y_billtype", billType, currentRowIndex);
                model.setValue("y_billno", coll.get(0).getString("billno"), currentRowIndex);
                model.setValue("y_billid", coll.get(0).getLong("id"), currentRowIndex);
                model.setValue("y_billentryid", coll.get(0).getLong("entry.id"), currentRowIndex);
                int index = entryRowCount;
                for (int i = 1; i < size; i++) {
                    DynamicObject col = coll.get(i);
                    String billNo = col.getString("billno");
                    Long billId = col.getLong("id");
                    Long billEntryId = col.getLong("entry.id");

                    model.setValue("y_billtype", billType, index);
                    model.setValue("y_billno", billNo, index);
                    model.setValue("y_billid", billId, index);
                    model.setValue("y_billentryid", billEntryId, index);
                    index++;
                }
            } else {
                // 选中数据的billType 相同
                int size = collection.size();
                int entryRowCount = model.getEntryRowCount(entryKey);
                int currentRowIndex = model.getEntryCurrentRowIndex(entryKey);
                if (size > 1) {
                    // 有多行数据
                    model.appendEntryRow(entryKey, entryRowCount - 1, size - 1);
                }
                // The type is read from the current row after appending, which does not move the
                // current row index, and is copied to every appended row.
                String billType = (String) model.getValue("y_billtype", currentRowIndex);
                model.setValue("y_billtype", billType, currentRowIndex);
                model.setValue("y_billno", collection.get(0).getBillNo(), currentRowIndex);
                model.setValue("y_billid", collection.get(0).getPrimaryKeyValue(), currentRowIndex);
                model.setValue("y_billentryid", collection.get(0).getEntryPrimaryKeyValue(), currentRowIndex);
                int index = entryRowCount;
                for (int i = 1; i < size; i++) {
                    ListSelectedRow listSelectedRow = collection.get(i);
                    String billNo = listSelectedRow.getBillNo();
                    // The primary and entry keys are cast to Long, so both must come back as Long
                    // values.
                    Long billId = (Long) listSelectedRow.getPrimaryKeyValue();
                    Long billEntryId = (Long) listSelectedRow.getEntryPrimaryKeyValue();

                    model.setValue("y_billtype", billType, index);
                    model.setValue("y_billno", billNo, index);
                    model.setValue("y_billid", billId, index);
                    model.setValue("y_billentryid", billEntryId, index);
                    index++;
                }
            }
        } else {
            // 选中数据的billType 相同
            int size = collection.size();
            int entryRowCount = model.getEntryRowCount(entryKey);
            int currentRowIndex = model.getEntryCurrentRowIndex(entryKey);
            if (size > 1) {
                // 有多行数据
                model.appendEntryRow(entryKey, entryRowCount - 1, size - 1);
            }
            String billType = (String) model.getValue("y_billtype", currentRowIndex);
            model.setValue("y_billtype", billType, currentRowIndex);
            model.setValue("y_billno", collection.get(0).getBillNo(), currentRowIndex);
            model.setValue("y_billid", collection.get(0).getPrimaryKeyValue(), currentRowIndex);

            int index = entryRowCount;
            for (int i = 1; i < size; i++) {
                ListSelectedRow listSelectedRow = collection.get(i);
                String billNo = listSelectedRow.getBillNo();
                Long billId = (Long) listSelectedRow.getPrimaryKeyValue();

                model.setValue("y_billtype", billType, index);
                model.setValue("y_billno", billNo, index);
                model.setValue("y_billid", billId, index);
                index++;
            }
        }
    }


    /**
     * 预收预付款单单据根据预收预付信息日期升序排列
     *
     * @param datas 单据数据
     */
    public static void sortPreEntryByDate(DynamicObject[] datas) {

        // Collections with a single row keep their seq untouched; larger ones are sorted by y_date
        // ascending and renumbered 1 to n in the new order. When either date is null the
        // comparator returns -1, so such rows have no stable position.
        for (DynamicObject bill : datas) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("preentry");
            if (entrys.size() > 1) {
                entrys.sort((o1, o2) -> (o1.getDate("y_date") != null && o2.getDate("y_date") != null) ? (o1.getDate("y_date").compareTo(o2.getDate("y_date"))) : -1);
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entry = entrys.get(i);
                    entry.set("seq", i + 1);
                }
            }
        }
    }

    /**
     * 预收预付分录移除空账款分录（删除的）
     *
     * @param datas 单据数据
     */
    public static void removeEmptyPreEntry(DynamicObject[] datas) {
        for (DynamicObject data : datas) {
            DynamicObjectCollection preEntryCol = data.getDynamicObjectCollection("preentry");
            // A row whose y_billid reads as 0 holds no linked bill and is dropped in place from
            // the bill's own collection.
            preEntryCol.removeIf(row -> row.getLong("y_billid") == 0);
        }
    }

    /**
     * 判断单据是否历史预收预付数据
     * 1、分录关联单据类型无付款单；2、 关联款项金额为0
     *
     * @param bill 单据
     * @return 是否历史预收预付数据
     */
    public static boolean isHistoryPreEntryBill(DynamicObject bill) {
        // A bill without preentry rows never counts as history data.
        DynamicObjectCollection preEntry = bill.getDynamicObjectCollection("preentry");
        // 没有收款信息分录
        if (ObjectUtils.isEmpty(preEntry)) {
            return false;
        }
        // 判断单据是否历史预收预付数据
        boolean isHistory = true;
        // Any ap_paidbill row returns false at once; otherwise the first nonzero y_settleamt ends
        // the loop with false. Example: two cas_paybill rows both settled at 0 give true.
        for (DynamicObject row : preEntry) {
            // 关联付款单不可是历史数据
            if ("ap_paidbill".equals(row.getString("y_billtype"))) {
                return false;
            }
            BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
            if (settleAmt.compareTo(BigDecimal.ZERO) != 0) {
                // 若收款记录关联款项金额则不是历史预收预付数据
                isHistory = false;
                break;
            }
        }
        return isHistory;
    }


    /**
     * 更新预收预付款单历史数据关联款项金额
     *
     * @param dataEntities 单据数据
     */
    public static void updateHistoryPreEntrySettleAmt(DynamicObject[] dataEntities) {
        // 历史预收预付款单集合
        List<DynamicObject> historyBills = new LinkedList<>();
        // 组织对应的关联付款单id
        Map<Long, List<Long>> orgPayBillMap = new HashMap<>(8);

        // 筛选历史预收预付款单
        for (DynamicObject dataEntity : dataEntities) {
            // Pay bill ids of every history bill are grouped by the bill's org so each org needs
            // one load below; the same id may appear more than once in a list.
            boolean isHistory = isHistoryPreEntryBill(dataEntity);
            if (isHistory) {
                // 获取历史预收预付款单关联的付款单id
                List<Long> payBillIds = new LinkedList<>();
                historyBills.add(dataEntity);
                long orgId = dataEntity.getDynamicObject("org").getLong("id");
                DynamicObjectCollection preEntry = dataEntity.getDynamicObjectCollection("preentry");
                for (DynamicObject row : preEntry) {
                    long payBillId = row.getLong("y_billid");
                    payBillIds.add(payBillId);
                }

                List<Long> value = orgPayBillMap.get(orgId);
                if (value == null) {
                    orgPayBillMap.put(orgId, payBillIds);
                } else {
                    value.addAll(payBillIds);
                    orgPayBillMap.put(orgId, value);
                }
            }
        }

        // Nothing is loaded or written when no bill qualifies as history data.
        if (ObjectUtils.isEmpty(orgPayBillMap) || ObjectUtils.isEmpty(historyBills)) {
            return;
        }

        Map<Long, Map<Long, BigDecimal>> unsettleAmtMap = new HashMap<>(8);
        Set<Map.Entry<Long, List<Long>>> entries = orgPayBillMap.entrySet();

        for (Map.Entry<Long, List<Long>> entry : entries) {
            Long orgId = entry.getKey();
            List<Long> ids = entry.getValue();

            // Loads the linked cash payment bills of one org with only the fields the entry test
            // and amounts need.
            DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,entry.id,entry.e_paymenttype,entry.e_unsettledamt,entry.settleorg", new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject payBill : payBills) {
                Map<Long, BigDecimal> entryUnsettleAmtMap = new HashMap<>(2);

                DynamicObjectCollection payEntry = payBill.getDynamicObjectCollection("entry");
                for (DynamicObject row : payEntry) {
                    // An entry counts only when its settle org equals the group's org and its
                    // payment type is present, is a partial payment and has biztype "202", the
                    // same conditions the picker filter uses for cas_paybill.
                    if (orgId == row.getLong("settleorg.id") && !ObjectUtils.isEmpty(row.getDynamicObject("e_paymenttype"))
                            && row.getDynamicObject("e_paymenttype").getBoolean("ispartpayment") && "202".equals(row.getString("e_paymenttype.biztype"))) {
                        BigDecimal unsettleAmt = row.getBigDecimal("e_unsettledamt");

                        entryUnsettleAmtMap.put(row.getLong("id"), unsettleAmt);
                    }
                }
                // A bill with no qualifying entries still gets an empty map, so its rows later
                // find no amount and are skipped.
                unsettleAmtMap.put(payBill.getLong("id"), entryUnsettleAmtMap);
            }

            // 更新历史预收预付款单收款单关联款项金额为付款单金额，可同时关联多个预付款
            for (DynamicObject historyBill : historyBills) {
                // The remaining amount to spread starts at pricetaxtotal, less premiumamt when
                // that is present and nonzero.
                BigDecimal priceTaxTotal = historyBill.getBigDecimal("pricetaxtotal");
                BigDecimal premiumAmt = historyBill.getBigDecimal("premiumamt");
                if (premiumAmt != null && premiumAmt.compareTo(BigDecimal.ZERO) != 0) {
                    priceTaxTotal = priceTaxTotal.subtract(premiumAmt);
                }

                DynamicObjectCollection preEntry = historyBill.getDynamicObjectCollection("preentry");
                for (DynamicObject row : preEntry) {
                    long payBillId = row.getLong("y_billid");
                    long payBillEntryId = row.getLong("y_billentryid");
                    BigDecimal unsettleAmt = BigDecimal.ZERO;
                    // An entry id of 0 means the row links the whole pay bill, so the unsettled
                    // amounts of all its qualifying entries are summed.
                    if (payBillEntryId == 0) {
                        // 若无分录ID，关联付款单上所有符合条件的分录，所以取未结算金额总和
                        Map<Long, BigDecimal> entryAmtMap = unsettleAmtMap.get(payBillId);
                        if (entryAmtMap != null) {
                            for (BigDecimal value : entryAmtMap.values()) {
                                unsettleAmt = unsettleAmt.add(value);
                            }
                        }
                    } else {
                        // 若有分录ID，取该分录的未结算金额
                        Map<Long, BigDecimal> entryAmtMap = unsettleAmtMap.get(payBillId);
                        if (!ObjectUtils.isEmpty(entryAmtMap)) {
                            // The lookup returns null when that entry did not qualify for this
                            // org; the check below skips such rows.
                            unsettleAmt = entryAmtMap.get(payBillEntryId);
                        }
                    }

                    if (unsettleAmt == null || unsettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }

                    // 剩余金额不小于未结算金额时取未结算金额，否则取剩余金额
                    unsettleAmt = priceTaxTotal.abs().compareTo(unsettleAmt.abs()) >= 0 ? unsettleAmt : priceTaxTotal;

                    row.set("y_settleamt", unsettleAmt);

                    // Lowering the remaining amount after each row makes later rows share only
                    // what earlier rows left, so row order decides who is filled first.
                    priceTaxTotal = priceTaxTotal.subtract(unsettleAmt);
                }
            }
        }
    }


}
