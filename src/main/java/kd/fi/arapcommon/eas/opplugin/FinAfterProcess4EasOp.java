/*
 * Post-processes payable (ap_finapbill) and receivable bills at the end of the operation
 * transaction. It collects the ids and organizations of the operated bills and reloads the bills
 * with the amount and status fields it needs. Each bill then takes a missing exchange-rate table
 * and base currency from its organization's init record. Next, processFinApBill or
 * processFinArBill rescales entry unverified amounts, and the entry amounts are summed into the
 * header through the field pairs from getSumAmtFieldList. Settle status, verify status and the
 * first plan row are then derived from those header totals, and journals are pushed before the
 * bills are saved.
 */
package kd.fi.arapcommon.eas.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.eas.helper.MoveEasCommonHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * 应收应付核心单据迁移后处理。
 *
 */
public class FinAfterProcess4EasOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(FinAfterProcess4EasOp.class);

    /**
     * Adds org to the fields loaded for the operated bills, so the organization reference is
     * present on the entities handed to endOperationTransaction.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("FinAfterProcess4EasOp endOperationTransaction begin.");

        // The operated entities hold only the prepared fields, so only ids and organization ids
        // are taken from them; the set drops duplicate orgs so each init record is queried once.
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> orgIds = new HashSet<>(8);
        List<Long> billIds = new ArrayList<>(64);
        String entityName = billEntityType.getName();
        BillModel billModel = BillModelFactory.getModel(entityName);
        for (DynamicObject dataEntity : dataEntities) {
            orgIds.add(dataEntity.getLong(billModel.HEAD_ORG + ".id"));
            billIds.add(dataEntity.getLong("id"));
        }
        // The array is replaced by freshly loaded bills that carry every field used below; all
        // later changes, the journals and the save apply to these reloaded objects, not to the
        // ones in the event args.
        dataEntities = getFinBills(entityName, billIds);
        // Init records are keyed by organization id; an org without an init record maps to null,
        // and its bills keep whatever rate table and base currency they already have.
        Map<Long, DynamicObject> initObjMap = getInitObjMap(orgIds);

        //分录金额字段与汇总到的单据头字段的映射关系
        List<Tuple<String, String>> sumAmtFieldList = getSumAmtFieldList(entityName);

        for (DynamicObject dataEntity : dataEntities) {
            long orgId = dataEntity.getLong("org.id");
            DynamicObject initObj = initObjMap.get(orgId);
            if (initObj != null) {
                // Only empty references are filled, so a rate table or base currency already on
                // the bill is kept.
                if (dataEntity.getDynamicObject(billModel.HEAD_EXRATETABLE) == null) {
                    dataEntity.set(billModel.HEAD_EXRATETABLE, initObj.getDynamicObject("exratetable"));
                }
                if (dataEntity.getDynamicObject(billModel.HEAD_BASECURRENCY) == null) {
                    dataEntity.set(billModel.HEAD_BASECURRENCY, initObj.getDynamicObject("standardcurrency"));
                }
            }

            //应付单
            if ("ap_finapbill".equals(entityName)) {
                processFinApBill(dataEntity);
            }
            //应收单
            if ("ar_finarbill".equals(entityName)) {
                processFinArBill(dataEntity);
            }

            // Runs after the per-type step so the header unverified amount is summed from the
            // rescaled entry values, and before the status logic below, which reads the header
            // totals produced here.
            MoveEasCommonHelper.entryAmtSumToHead(dataEntity, billModel.ENTRY, sumAmtFieldList);

            //结算状态
            if (ObjectUtils.isEmpty(dataEntity.getString(billModel.HEAD_SETTLESTATUS))) {
                // An empty settle status defaults to unsettle; a status that is already set is
                // left as loaded.
                dataEntity.set(billModel.HEAD_SETTLESTATUS, "unsettle");
            }

            //核销状态
            if (dataEntity.getBigDecimal(billModel.HEAD_UNVERIFYAMOUNT).compareTo(dataEntity.getBigDecimal(billModel.HEAD_AMOUNT)) == 0) {
                dataEntity.set(billModel.HEAD_VERIFYSTATUS, "ap_finapbill".equals(entityName) ? "10" : "unverify");
            } else if (dataEntity.getBigDecimal(billModel.HEAD_UNVERIFYAMOUNT).compareTo(BigDecimal.ZERO) == 0) {
                dataEntity.set(billModel.HEAD_VERIFYSTATUS, "ap_finapbill".equals(entityName) ? "30" : "verified");
            } else {
                dataEntity.set(billModel.HEAD_VERIFYSTATUS, "ap_finapbill".equals(entityName) ? "20" : "partverify");
            }

            //收付款计划首行的结算金额取单据头的结算金额
            DynamicObjectCollection planEntry = dataEntity.getDynamicObjectCollection(billModel.P_ENTRY);
            // Only the first plan row is overwritten with the header settle figures and later rows
            // keep their loaded values; the plan entry needs at least one row, or get(0) throws.
            planEntry.get(0).set(billModel.P_UNPLANSETTLEAMT,
                    dataEntity.getBigDecimal(billModel.HEAD_UNSETTLEAMOUNT));
            planEntry.get(0).set(billModel.P_UNPLANSETTLELOCAMT,
                    dataEntity.getBigDecimal(billModel.HEAD_UNSETTLELOCALAMT));
            planEntry.get(0).set(billModel.P_PLANSETTLEDAMT,
                    dataEntity.getBigDecimal(billModel.HEAD_SETTLEAMOUNT));
            planEntry.get(0).set(billModel.P_PLANSETTLEDLOCAMT,
                    dataEntity.getBigDecimal(billModel.HEAD_SETTLELOCALAMT));
        }

        //推送并保存流水
        JournalService journalService = new JournalService();
        // Journals are pushed before the save and see the amounts and statuses set above.
        journalService.pushAndSaveJournals(dataEntities);

        //保存数据
        SaveServiceHelper.save(dataEntities);
        logger.info("FinAfterProcess4EasOp endOperationTransaction end.");
    }

    /**
     * 应付单的后处理，包括如下数据：
     * <p>1、处理核销金额，未核销金额除以汇率，并重算已核销金额
     * <p>2、处理冻结状态，冻结状态为空时设为不冻结
     * <p>3、处理发票分录，首行未设置发票代码和发票号时清除发票分录数据
     *
     * @param dataEntity 单据数据包
     */
    private void processFinApBill(DynamicObject dataEntity) {
        // Each detail's unverified amount is divided by the header exchange rate and rounded
        // half-up to the currency's amount precision, and the verified amount becomes the entry
        // amount minus that result. For example, unverified 700, rate 7 and precision 2 give
        // 100.00; with an entry amount of 150 the verified amount is 50.00. A zero rate makes the
        // BigDecimal division throw.
        int amtPrecision = dataEntity.getInt("currency.amtprecision");
        BigDecimal exchangeRate = dataEntity.getBigDecimal("exchangerate");
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("detailentry");
        for (DynamicObject detail : entry) {
            BigDecimal unverifyAmount = detail.getBigDecimal("e_unverifyamount").divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP);
            detail.set("e_unverifyamount", unverifyAmount);
            detail.set("verifyamount", detail.getBigDecimal("e_amount").subtract(unverifyAmount));
        }

        //冻结状态为空时设为不冻结
        if (ObjectUtils.isEmpty(dataEntity.getString("freezestate"))) {
            dataEntity.set("freezestate", "unfreeze");
        }

        DynamicObjectCollection invEntry = dataEntity.getDynamicObjectCollection("inventry");
        // Only the first invoice row is checked: when it has neither an invoice code nor a number,
        // the whole invoice entry is cleared, later rows included.
        if (!invEntry.isEmpty()) {
            DynamicObject invRow = invEntry.get(0);
            if (ObjectUtils.isEmpty(invRow.getString("i_invoicecode")) && ObjectUtils.isEmpty(invRow.getString("i_invoiceno")))
            {
                invEntry.clear();
            }
        }
    }


    /**
     * 应收单的后处理，包括如下数据：
     * <p>1、处理核销金额，未核销金额除以汇率，并重算已核销金额
     *
     * @param dataEntity 单据数据包
     */
    private void processFinArBill(DynamicObject dataEntity) {
        // Same rescaling as for payables but on the receivable entry fields; e_verifiedamt is not
        // in the receivable summing list, so it stays at entry level.
        int amtPrecision = dataEntity.getInt("currency.amtprecision");
        BigDecimal exchangeRate = dataEntity.getBigDecimal("exchangerate");
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entry");
        for (DynamicObject detail : entry) {
            BigDecimal unverifyAmount = detail.getBigDecimal("e_unverifyamt").divide(exchangeRate, amtPrecision, RoundingMode.HALF_UP);
            detail.set("e_unverifyamt", unverifyAmount);
            detail.set("e_verifiedamt", detail.getBigDecimal("e_amount").subtract(unverifyAmount));
        }
    }

    /**
     * 汇总字段单据分录字段与单据头字段的配置记录集合。
     * @param entityName 表单名
     * @return List<Tuple<String, String>> 汇总字段单据分录字段与单据头字段的配置记录集合。
     */
    private List<Tuple<String, String>> getSumAmtFieldList(String entityName) {
        // Each tuple pairs an entry field with the header field it is summed into, and getFinBills
        // must load both sides of every pair; any entity other than ap_finapbill gets the
        // receivable mapping.
        List<Tuple<String, String>> sumAmtFieldList = new ArrayList<>(16);
        if ("ap_finapbill".equals(entityName)) {
            sumAmtFieldList.add(Tuple.create("e_amount", "amount"));
            sumAmtFieldList.add(Tuple.create("e_amountbase", "amountbase"));
            sumAmtFieldList.add(Tuple.create("e_tax", "tax"));
            sumAmtFieldList.add(Tuple.create("e_taxlocalamt", "taxlocamt"));

            sumAmtFieldList.add(Tuple.create("e_pricetaxtotal", "pricetaxtotal"));
            sumAmtFieldList.add(Tuple.create("e_pricetaxtotalbase", "pricetaxtotalbase"));

            // On payables the entry settlement fields carry no e_ prefix, unlike the receivable
            // ones below.
            sumAmtFieldList.add(Tuple.create("unsettleamt", "unsettleamount"));
            sumAmtFieldList.add(Tuple.create("unsettleamtbase", "unsettleamountbase"));
            sumAmtFieldList.add(Tuple.create("settledamt", "settleamount"));
            sumAmtFieldList.add(Tuple.create("settledamtbase", "settleamountbase"));

            sumAmtFieldList.add(Tuple.create("e_unverifyamount", "unverifyamount"));

            sumAmtFieldList.add(Tuple.create("e_uninvoicedamt", "uninvoicedamt"));

            sumAmtFieldList.add(Tuple.create("e_adjustamount", "adjustamount"));
            sumAmtFieldList.add(Tuple.create("e_adjustlocalamt", "adjustlocalamt"));

        } else {
            sumAmtFieldList.add(Tuple.create("e_amount", "amount"));
            sumAmtFieldList.add(Tuple.create("e_localamt", "localamt"));
            sumAmtFieldList.add(Tuple.create("e_tax", "tax"));
            sumAmtFieldList.add(Tuple.create("e_taxlocalamt", "taxlocamt"));
            sumAmtFieldList.add(Tuple.create("e_recamount", "recamount"));
            sumAmtFieldList.add(Tuple.create("e_reclocalamt", "reclocalamt"));
            sumAmtFieldList.add(Tuple.create("e_unsettleamt", "unsettleamount"));
            sumAmtFieldList.add(Tuple.create("e_unsettlelocalamt", "unsettlelocalamt"));
            sumAmtFieldList.add(Tuple.create("e_settledamt", "settleamount"));
            sumAmtFieldList.add(Tuple.create("e_settledlocalamt", "settlelocalamt"));
            sumAmtFieldList.add(Tuple.create("e_unverifyamt", "unverifyamount"));
        }
        return sumAmtFieldList;
    }

    //获取需要的单据数据包
    private DynamicObject[] getFinBills(String entityName, List<Long> billIds) {
        String selectors;
        // The selectors name every field read or written later, including the invoice, plan and
        // status fields; a field used in processing but absent here would not be loaded.
        if ("ap_finapbill".equals(entityName)) {
            selectors = "org,basecurrency,exratetable," +
                    "e_amount,amount,e_amountbase,amountbase," +
                    "e_tax,tax,e_taxlocalamt,taxlocamt," +
                    "e_pricetaxtotal,pricetaxtotal,e_pricetaxtotalbase,pricetaxtotalbase," +
                    "unsettleamt,unsettleamount,unsettleamtbase,unsettleamountbase," +
                    "settledamt,settleamount,settledamtbase,settleamountbase," +
                    "e_unverifyamount,unverifyamount,e_uninvoicedamt,uninvoicedamt," +
                    "e_adjustamount,adjustamount,e_adjustlocalamt,adjustlocalamt," +
                    "settlestatus,verifystatus," +
                    "iswrittenoff,hadwrittenoff," +
                    "e_sourcebillid,sourcebillid,billsrctype,istanspay,e_sourcebillentryid," +
                    "currency,exchangerate,i_invoicecode,i_invoiceno,taxrateid,taxrate," +
                    "verifyamount,freezestate," +
                    "plansettledamt,plansettledlocamt,unplansettleamt,unplansettlelocamt";
        } else {
            selectors = "e_amount,amount,e_localamt,localamt,e_tax,tax,e_taxlocalamt,taxlocamt," +
                    "e_recamount,recamount,e_reclocalamt,reclocalamt," +
                    "e_unsettleamt,unsettleamount,e_unsettlelocalamt,unsettlelocalamt," +
                    "e_settledamt,settleamount,e_settledlocalamt,settlelocalamt," +
                    "e_verifiedamt,e_unverifyamt,unverifyamount," +
                    "exratetable,basecurrency,org,settlestatus,verifystatus," +
                    "istransfer,hadwrittenoff,iswrittenoff,sourcebillid,e_srcid," +
                    "e_srcentryid,currency,exchangerate,taxrateid,taxrate," +
                    "plansettledamt,plansettledlocamt,unplansettleamt,unplansettlelocamt";
        }
        return BusinessDataServiceHelper.load(entityName, selectors, new QFilter[]{new QFilter("id", "in", billIds)});
    }

    //获取组织的初始化配置
    private Map<Long, DynamicObject> getInitObjMap(Set<Long> orgIds) {
        String entityName = billEntityType.getName();
        // Entity names containing ap_ read ap_init and all others read ar_init, loading only the
        // rate table, standard currency and org for the collected orgs.
        DynamicObject[] initObjs = BusinessDataServiceHelper.load(entityName.contains("ap_") ? "ap_init" : "ar_init",
                "exratetable,standardcurrency,org", new QFilter[]{new QFilter("org", "in", orgIds)});
        Map<Long, DynamicObject> initObjMap = new HashMap<>(8);
        for (DynamicObject initObj : initObjs) {
            // If two init records share an org, the one loaded later replaces the earlier one in
            // the map.
            initObjMap.put(initObj.getLong("org.id"), initObj);
        }
        return initObjMap;
    }

}
