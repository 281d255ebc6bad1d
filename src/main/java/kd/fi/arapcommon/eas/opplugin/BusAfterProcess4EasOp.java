/*
 * Runs after the operation's transaction on receivable or payable business bills, choosing the AR
 * or AP field model from the entity name. It reloads the bills with a fixed field set and fills a
 * missing exchange-rate table or base currency from the org's init record. It recalculates header
 * totals from the entries. For bills whose remark marks them as reversals, it clears their own
 * unwritten-off amounts and adds their entry amounts and quantities into the source bill entries
 * they point at. It then saves the source bills, pushes journals for the processed bills, and
 * saves them.
 */
package kd.fi.arapcommon.eas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.fi.arapcommon.model.BusApBillModel;
import kd.fi.arapcommon.model.BusArBillModel;
import kd.fi.arapcommon.model.BusBillModel;

/**
 * The billModel field is shared by every helper method here, because each one reads its field keys
 * from it.
 */
public class BusAfterProcess4EasOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(BusAfterProcess4EasOp.class);

    /**
     * This is only an initial value. endOperationTransaction replaces it before any field key is
     * read, which keeps AR and AP names from mixing.
     */
    private BusBillModel billModel = new BusArBillModel();

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("BusAfterProcess4EasOp endOperationTransaction begin.");
        // This must run first: getBusArBills builds its selector from billModel, so the model has
        // to match the entity before loading.
        if ("ar_busbill".equals(billEntityType.getName())) {
            billModel = new BusArBillModel();
        } else {
            billModel = new BusApBillModel();
        }
        DynamicObject[] dataEntities = getBusArBills(e);
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject dataEntity : dataEntities) {
            orgIds.add(dataEntity.getLong("org.id"));
        }
        // Looks up each org's init record once, instead of querying per bill.
        Map<Long, DynamicObject> initObjMap = getInitObjMap(orgIds);
        Set<Long> srcBusIds = new HashSet<>(2);
        Map<Long, DynamicObject> entryMap = new HashMap<>(2);
        for (DynamicObject dataEntity : dataEntities) {
            long orgId = dataEntity.getLong("org.id");
            DynamicObject initObj = initObjMap.get(orgId);
            // Existing values are kept. Defaults are copied only into empty fields, and only when
            // the org has an init record.
            if (initObj != null) {
                if (dataEntity.getDynamicObject(billModel.HEAD_EXRATETABLE) == null) {
                    dataEntity.set(billModel.HEAD_EXRATETABLE, initObj.getDynamicObject("exratetable"));
                }
                if (dataEntity.getDynamicObject(billModel.HEAD_BASECURRENCY) == null) {
                    dataEntity.set(billModel.HEAD_BASECURRENCY, initObj.getDynamicObject("standardcurrency"));
                }
            }
            String remark = dataEntity.getString(billModel.HEAD_REMARK);
            // A bill counts as a reversal when its remark contains the localized keyword from
            // resource BusAfterProcess4EasOp_0 (default text 冲回).
            boolean isWoff = remark.contains(ResManager.loadKDString("冲回", "BusAfterProcess4EasOp_0", "fi-arapcommon"));
            if (isWoff) {
                // The header source id and each entry's source bill id are both collected, so the
                // later load covers every referenced source bill. Duplicates collapse in the set.
                srcBusIds.add(dataEntity.getLong(billModel.HEAD_SOURCEBILLID));
                dataEntity.set(billModel.HEAD_ISADJUST, isWoff);
                DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(billModel.ENTRY);
                for (DynamicObject entry : entryColl) {
                    // Keyed by the source entry id, so a source entry can later find the reversing
                    // entry that points at it. If two reversing entries share one source entry,
                    // the later one replaces the earlier.
                    entryMap.put(entry.getLong(billModel.E_SOURCEBILLENTRYID), entry);
                    srcBusIds.add(entry.getLong(billModel.E_SOURCEBILLID));
                    // A reversing bill has nothing left to write off itself, so its own
                    // unwritten-off amounts and quantity are set to zero. The header sums computed
                    // next then total zero for these fields.
                    entry.set(billModel.E_UNWOFFNOTAXAMT, 0);
                    entry.set(billModel.E_UNWOFFNOTAXLOCAMT, 0);
                    entry.set(billModel.E_UNWOFFTAX, 0);
                    entry.set(billModel.E_UNWOFFTAXLOCAL, 0);
                    entry.set(billModel.E_UNWOFFQTY, 0);
                }
            }
            // Covers the twelve entry-to-header pairs, including the four write-off pairs. For
            // example, entry amounts of 100 and 50 give a header amount of 150.
            List<Tuple<String, String>> sumAmtFieldList = getSumAmtFieldList();
            MoveEasCommonHelper.entryAmtSumToHead(dataEntity, billModel.ENTRY, sumAmtFieldList);
        }
        // Source bills are touched only when at least one reversal was found in this batch.
        if (!srcBusIds.isEmpty()) {
            // Loads only the write-off fields at both header and entry level, plus the entry id
            // and flag. These are all the source-bill fields this step reads or writes.
            DynamicObject[] srcBusBills = BusinessDataServiceHelper.load(billEntityType.getName(), "unwoffnotaxamt,unwoffnotaxlocamt,unwofftax,unwofftaxlocal,entry.id,entry.e_iswriteoff,entry.e_unwoffqty,entry.e_unwoffnotaxamt,entry.e_unwoffnotaxlocamt,entry.e_unwofftax,entry.e_unwofftaxlocal,entry.e_unwoffamt", new QFilter[]{new QFilter("id", "in", srcBusIds)});
            logger.info("BusAfterProcess4EasOp srcBusBills: " + srcBusBills.length);
            for (DynamicObject srcBusBill : srcBusBills) {
                DynamicObjectCollection entrys = srcBusBill.getDynamicObjectCollection("entry");
                for (DynamicObject srcBillEntry : entrys) {
                    Long entryId = srcBillEntry.getLong("id");
                    // Source entries that no reversing entry refers to are left unchanged.
                    DynamicObject tarBillEntry = entryMap.get(entryId);
                    if (tarBillEntry == null) {
                        continue;
                    }
                    // Each unwritten-off field on the source entry gets the matching amount of the
                    // reversing entry added to it. For example, unwritten-off 100 plus a reversing
                    // amount of -100 gives 0.
                    srcBillEntry.set(billModel.E_UNWOFFNOTAXAMT, srcBillEntry.getBigDecimal(billModel.E_UNWOFFNOTAXAMT).add(tarBillEntry.getBigDecimal(billModel.E_AMOUNT)));
                    srcBillEntry.set(billModel.E_UNWOFFNOTAXLOCAMT, srcBillEntry.getBigDecimal(billModel.E_UNWOFFNOTAXLOCAMT).add(tarBillEntry.getBigDecimal(billModel.E_LOCALAMT)));
                    srcBillEntry.set(billModel.E_UNWOFFTAX, srcBillEntry.getBigDecimal(billModel.E_UNWOFFTAX).add(tarBillEntry.getBigDecimal(billModel.E_TAX)));
                    srcBillEntry.set(billModel.E_UNWOFFTAXLOCAL, srcBillEntry.getBigDecimal(billModel.E_UNWOFFTAXLOCAL).add(tarBillEntry.getBigDecimal(billModel.E_TAXLOCALAMT)));
                    BigDecimal unWoffQty = srcBillEntry.getBigDecimal(billModel.E_UNWOFFQTY).add(tarBillEntry.getBigDecimal(billModel.E_QUANTITY));
                    srcBillEntry.set(billModel.E_UNWOFFQTY, unWoffQty);
                    // When the combined quantity is exactly zero, the source entry is flagged as
                    // written off. For example, 5 plus -5 gives 0, while 5 plus -3 leaves 2 and
                    // the flag is not set.
                    if (unWoffQty.compareTo(BigDecimal.ZERO) == 0) {
                        srcBillEntry.set(billModel.E_ISWRITEOFF, Boolean.TRUE);
                    }
                }
                // Only the four write-off header totals are re-summed on the source bill, because
                // only their entry fields were changed and loaded.
                List<Tuple<String, String>> sumAmtFieldList = getSumAmtFieldList4Woff();
                MoveEasCommonHelper.entryAmtSumToHead(srcBusBill, billModel.ENTRY, sumAmtFieldList);
            }
            // Source bills are saved before the reversing bills, as a batch and inside this same
            // plugin callback.
            SaveServiceHelper.save(srcBusBills);
        }
        // Journals are pushed from the reloaded, updated bills before they are saved, so they see
        // the filled defaults and recalculated totals.
        JournalService journalService = new JournalService();
        journalService.pushAndSaveJournals(dataEntities);
        SaveServiceHelper.save(dataEntities);
        logger.info("BusAfterProcess4EasOp endOperationTransaction end.");
    }

    /**
     * The list is rebuilt on each call from the current billModel, so its keys always match the AR
     * or AP model in use.
     */
    private List<Tuple<String, String>> getSumAmtFieldList() {
        List<Tuple<String, String>> sumAmtFieldList = new ArrayList<>(16);
        sumAmtFieldList.add(Tuple.create(billModel.E_AMOUNT, billModel.HEAD_AMOUNT));
        sumAmtFieldList.add(Tuple.create(billModel.E_LOCALAMT, billModel.HEAD_LOCALAMT));
        sumAmtFieldList.add(Tuple.create(billModel.E_TAX, billModel.HEAD_TAX));
        sumAmtFieldList.add(Tuple.create(billModel.E_TAXLOCALAMT, billModel.HEAD_TAXLOCAMT));
        sumAmtFieldList.add(Tuple.create(billModel.E_PRICETAXTOTAL, billModel.HEAD_PRICETAXTOTAL));
        sumAmtFieldList.add(Tuple.create(billModel.E_PRICETAXTOTALLOC, billModel.HEAD_PRICETAXTOTALLOC));
        sumAmtFieldList.add(Tuple.create(billModel.E_UNWOFFAMT, billModel.HEAD_UNWOFFAMT));
        sumAmtFieldList.add(Tuple.create(billModel.E_UNWOFFLOCAMT, billModel.HEAD_UNWOFFLOCAMT));
        // The write-off pairs are appended so the bill's own header write-off totals are
        // recalculated together with the amount totals.
        sumAmtFieldList.addAll(getSumAmtFieldList4Woff());
        return sumAmtFieldList;
    }

    /**
     * This shared subset is used alone for source bills, whose other amount fields are not loaded.
     */
    private List<Tuple<String, String>> getSumAmtFieldList4Woff() {
        List<Tuple<String, String>> sumAmtFieldList = new ArrayList<>(16);
        sumAmtFieldList.add(Tuple.create(billModel.E_UNWOFFNOTAXAMT, billModel.HEAD_UNWOFFNOTAXAMT));
        sumAmtFieldList.add(Tuple.create(billModel.E_UNWOFFNOTAXLOCAMT, billModel.HEAD_UNWOFFNOTAXLOCAMT));
        sumAmtFieldList.add(Tuple.create(billModel.E_UNWOFFTAX, billModel.HEAD_UNWOFFTAX));
        sumAmtFieldList.add(Tuple.create(billModel.E_UNWOFFTAXLOCAL, billModel.HEAD_UNWOFFTAXLOCAL));
        return sumAmtFieldList;
    }

    /**
     * The event's entities may carry only the operation's fields, so the bills are reloaded by id
     * with the full selector that the later steps read and write.
     */
    private DynamicObject[] getBusArBills(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> billIds = Arrays.stream(dataEntities).map(bill -> bill.getLong("id")).collect(Collectors.toList());
        // Each selector entry is a field key from billModel, and they are joined with commas into
        // one select string.
        return BusinessDataServiceHelper.load(billEntityType.getName(), String.join(",", getSelector()), new QFilter[]{new QFilter("id", "in", billIds)});
    }


    /**
     * 设置查询的字段
     */
    private List<String> getSelector() {
        // Header and entry keys are mixed in one list. Every field that endOperationTransaction
        // reads or sets on the bills, including all summed pairs, must appear here for the reload
        // to supply it.
        List<String> selector = new ArrayList<>(64);
        selector.add(billModel.HEAD_PK);
        selector.add(billModel.HEAD_ORG);
        selector.add(billModel.HEAD_BILLNO);
        selector.add(billModel.HEAD_REMARK);
        selector.add(billModel.HEAD_BIZDATE);
        selector.add(billModel.HEAD_DUEDATE);
        selector.add(billModel.HEAD_ASSTACT);
        selector.add(billModel.HEAD_ASSTACTTYPE);
        selector.add(billModel.HEAD_BILLTYPE);
        selector.add(billModel.HEAD_EXRATETABLE);
        selector.add(billModel.HEAD_EXCHANGERATE);
        selector.add(billModel.HEAD_CURRENCY);
        selector.add(billModel.HEAD_ISPERIOD);
        selector.add(billModel.HEAD_ISADJUST);
        selector.add(billModel.HEAD_ISINCLUDETAX);
        selector.add(billModel.HEAD_ISPRICETOTAL);
        selector.add(billModel.HEAD_PAYPROPERTY);
        selector.add(billModel.HEAD_BASECURRENCY);
        selector.add(billModel.HEAD_BILLSTATUS);
        selector.add(billModel.HEAD_SOURCEBILLID);
        selector.add(billModel.E_QUANTITY);
        selector.add(billModel.E_MATERIAL);
        selector.add(billModel.E_EXPENSEITEM);
        selector.add(billModel.E_SOURCEBILLID);
        selector.add(billModel.E_SOURCEBILLENTRYID);

        selector.add(billModel.HEAD_PRICETAXTOTAL);
        selector.add(billModel.HEAD_PRICETAXTOTALLOC);
        selector.add(billModel.HEAD_AMOUNT);
        selector.add(billModel.HEAD_LOCALAMT);
        selector.add(billModel.HEAD_TAX);
        selector.add(billModel.HEAD_TAXLOCAMT);
        selector.add(billModel.E_PRICETAXTOTAL);
        selector.add(billModel.E_PRICETAXTOTALLOC);
        selector.add(billModel.E_AMOUNT);
        selector.add(billModel.E_LOCALAMT);
        selector.add(billModel.E_TAX);
        selector.add(billModel.E_TAXLOCALAMT);

        selector.add(billModel.HEAD_UNWOFFAMT);
        selector.add(billModel.HEAD_UNWOFFLOCAMT);
        selector.add(billModel.HEAD_UNWOFFNOTAXAMT);
        selector.add(billModel.HEAD_UNWOFFNOTAXLOCAMT);
        selector.add(billModel.HEAD_UNWOFFTAX);
        selector.add(billModel.HEAD_UNWOFFTAXLOCAL);

        selector.add(billModel.E_UNWOFFQTY);
        selector.add(billModel.E_UNWOFFAMT);
        selector.add(billModel.E_UNWOFFLOCAMT);
        selector.add(billModel.E_UNWOFFNOTAXAMT);
        selector.add(billModel.E_UNWOFFNOTAXLOCAMT);
        selector.add(billModel.E_UNWOFFTAX);
        selector.add(billModel.E_UNWOFFTAXLOCAL);
        selector.add(billModel.E_ISWRITEOFF);

        selector.add(billModel.HEAD_INVOICEDAMT);
        selector.add(billModel.HEAD_INVOICEDLOCAMT);
        selector.add(billModel.HEAD_UNINVOICEDAMT);
        selector.add(billModel.HEAD_UNINVOICEDLOCAMT);

        selector.add(billModel.E_INVOICEDQTY);
        selector.add(billModel.E_UNINVOICEDQTY);
        selector.add(billModel.E_INVOICEDAMT);
        selector.add(billModel.E_INVOICEDLOCAMT);
        selector.add(billModel.E_UNINVOICEDAMT);
        selector.add(billModel.E_UNINVOICEDLOCAMT);

        selector.add(billModel.E_INVOICEDONOTAXAMT);
        selector.add(billModel.E_INVNOTAXLOCALAMT);

        selector.add(billModel.E_UNINVNOTAXAMT);
        selector.add(billModel.E_UNINVNOTAXLOCALAMT);
        return selector;
    }

    private Map<Long, DynamicObject> getInitObjMap(Set<Long> orgIds) {
        // The name prefix decides between the AR and AP init entity, matching the choice between
        // the two bill models.
        boolean isAr = billEntityType.getName().startsWith("ar");
        DynamicObject[] initObjs = BusinessDataServiceHelper.load(isAr ? "ar_init" : "ap_init", "exratetable,standardcurrency,org", new QFilter[]{new QFilter("org", "in", orgIds)});
        Map<Long, DynamicObject> initObjMap = new HashMap<>(8);
        for (DynamicObject initObj : initObjs) {
            // Keyed by org id. If an org has more than one init record, the last one loaded
            // replaces the earlier ones.
            initObjMap.put(initObj.getLong("org.id"), initObj);
        }
        return initObjMap;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Makes sure org is loaded on the operation's entities, since org is what
        // endOperationTransaction uses to find the init defaults.
        fieldKeys.add("org");
    }
}
