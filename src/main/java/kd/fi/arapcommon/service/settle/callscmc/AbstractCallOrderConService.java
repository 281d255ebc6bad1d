/*
 * Writes the amounts settled in one submission back to purchase and sales orders or contracts
 * through Settle4ScmcHelper. invoke stops early on empty input or when isGoNextStep declines, then
 * runs prepareParam and then the subclass's buildWriteBackParamAndCall. prepareParam fills the
 * instance maps: bills and entries by id, each entry's settled amount before this submission, and
 * settlement entries grouped by main-bill entry id. It also picks the parameter builder for the
 * bill entity. Subclasses turn each entry's change in settled amount into parameter maps and hand
 * them to callSCMC, which sends them in batches. entryName and eSettleAmtName start empty and must
 * hold real field names before invoke, because isGoNextStep and prepareMainParam read entries
 * through them.
 */
package kd.fi.arapcommon.service.settle.callscmc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.AsstactHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.service.settle.callscmc.build.CallOrderConParamBuilderFactory;
import kd.fi.arapcommon.service.settle.callscmc.build.ICallOrderConParamBuilder;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordEntryVO;
import kd.fi.arapcommon.vo.SettleRecordVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * <p> 对接供应链回写，基类
 **/
public abstract class AbstractCallOrderConService implements ICallOrderConInvoker {

    protected static final Log logger = LogFactory.getLog(AbstractCallOrderConService.class);
    /**
     * Batch threshold for callSCMC: a flush happens once the list grows past this size, so with
     * one map added per call a batch holds 1001 maps.
     */
    private static final int MAX_SIZE = 1000;
    protected SettleSchemeVO scheme;
    /**
     * Set by initParam from the caller's parameter; some subclasses write back only when it is
     * true.
     */
    protected boolean isMain = false;
    /**
     * Name of the detail entry collection on the main bill; every entry lookup in this class and
     * its subclasses goes through it.
     */
    protected String entryName = "";
    protected String eSettleAmtName = "";
    /**
     * The core-bill and contract id fields that isGoNextStep checks on each entry to decide
     * whether anything needs writing back.
     */
    protected String eCoreBillIdName = "corebillid";
    protected String eConBillIdName = "e_conbillid";
    protected ICallOrderConParamBuilder orderConParamBuilder;
    /**
     * Entry id to the settled amount before this submission, filled by prepareMainParam;
     * subclasses subtract it from the current amount to get this submission's change.
     */
    protected Map<Long, BigDecimal> wbBeforeAmountMap = new HashMap<>(64);
    protected Map<Long, DynamicObject> mainBillMap = new HashMap<>(64);
    protected Map<Long, DynamicObject> mainBillEntryMap = new HashMap<>(64);
    /**
     * Filled only by subclass code in prepareAsstParam; nothing in this class writes to these two
     * maps.
     */
    protected Map<Long, DynamicObject> asstBillMap = new HashMap<>(64);
    protected Map<Long, DynamicObject> asstBillEntryMap = new HashMap<>(64);
    /**
     * Main-bill entry id to every settlement entry whose record points at that main entry, merged
     * across records by prepareSettleRecordParam.
     */
    protected Map<Long, List<SettleRecordEntryVO>> settleRecordsMap = new HashMap<>(64);
    
    @Override
    public void initParam(CallSCMCParam callSCMCParam) {
        // Must run before invoke: scheme is read by prepareBuildParamService and by callSCMC
        // through scheme.isSettle().
        this.scheme = callSCMCParam.getScheme();
        this.isMain = callSCMCParam.isMain();
    }
    
    @Override
    public void invoke(List<SettleRecordVO> settleRecords, DynamicObject[] wbAfterBills) {
        // Passing null makes prepareMainParam reload the pre-submission amounts from the database.
        invoke(settleRecords, wbAfterBills, null);
    }
    
    @Override
    public void invoke(List<SettleRecordVO> settleRecords, DynamicObject[] wbAfterBills,
                       DynamicObject[] wbBeforeBills) {
        logger.info("AbstractCallOrderConService.invoke start , use:" + getClass().getSimpleName());
        // With no settlement records or no bills, nothing is loaded or written.
        if (ObjectUtils.isEmpty(settleRecords)
            || ObjectUtils.isEmpty(wbAfterBills)) {
            return;
        }
        logger.info("AbstractCallOrderConService.invoke isGoNextStep start");
        // Runs before any loading, so bills whose entries reference neither a core bill nor a
        // contract cost no database access.
        if (!isGoNextStep(settleRecords, wbAfterBills)) {
            return;
        }
        logger.info("AbstractCallOrderConService.invoke prepareParam start");
        long start = System.currentTimeMillis();
        // Must finish before buildWriteBackParamAndCall, which reads the prepared maps and
        // orderConParamBuilder.
        prepareParam(settleRecords, wbAfterBills, wbBeforeBills);
        logger.info(
            "AbstractCallOrderConService.invoke prepareParam end,cost time is :" + (System.currentTimeMillis() - start));
        start = System.currentTimeMillis();
        buildWriteBackParamAndCall(wbAfterBills);
        logger.info("AbstractCallOrderConService.invoke buildWriteBackParamAndCall end,cost time is :" + (
            System.currentTimeMillis() - start));
    }
    
    /**
     * 准备参数
     */
    protected void prepareParam(List<SettleRecordVO> settleRecords, DynamicObject[] wbAfterBills,
                                DynamicObject[] wbBeforeBills) {
        // Runs main data first so that wbBeforeAmountMap and the entry maps are ready before the
        // other steps. The builder is created last, and only after the asst and settlement maps
        // exist.
        prepareMainParam(wbAfterBills, wbBeforeBills);
        prepareAsstParam(settleRecords);
        prepareSettleRecordParam(settleRecords);
        prepareBuildParamService(settleRecords, wbAfterBills);
    }
    
    /**
     * 准备参数
     */
    protected abstract void prepareAsstParam(List<SettleRecordVO> settleRecords);
    
    /**
     * 判断主单据是否合法
     *
     * @param mainBill 主单据
     * @return 是否合法
     */
    protected abstract boolean isMainBillLegal(DynamicObject mainBill);
    
    /**
     * 判断是否需要回写订单/合同
     *
     * @param settleRecords 核销记录
     * @param wbAfterBills  单据数据
     * @return 是否继续执行
     */
    protected boolean isGoNextStep(List<SettleRecordVO> settleRecords, DynamicObject[] wbAfterBills) {
        
        // An exact "true" for this config key turns off all write-back; an absent or different
        // value lets the check continue.
        if ("true".equals(StdConfig.get("isCancelWriteBackPurAndCon"))) {
            return false;
        }
        
        for (DynamicObject finApBill : wbAfterBills) {
            DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection(entryName);
            for (DynamicObject detailRow : detailEntry) {
                // Returns true at the first entry, in any bill, that has a non-zero core bill id
                // or contract id. If every entry has both ids zero, or no bill has entries, it
                // returns false.
                if (0L == detailRow.getLong(eCoreBillIdName) && 0L == detailRow.getLong(eConBillIdName)) {
                    continue;
                } else {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 构建写供应链所需参数,并执行
     */
    protected abstract void buildWriteBackParamAndCall(DynamicObject[] wbAfterBills);
    
    /**
     * 构建核销核销单写订单/合同所需的基本参数
     */
    private void prepareBuildParamService(List<SettleRecordVO> settleRecords, DynamicObject[] wbAfterBills) {
        
        // 取得公共数据
        SettleRecordVO settleRecordVO = settleRecords.get(0);
        // The first record's bill entity selects the builder and the internal-unit lookup for the
        // whole batch.
        String billEntity = settleRecordVO.getBillEntity();
        this.orderConParamBuilder = CallOrderConParamBuilderFactory.getBuildCallOrderConParamService(billEntity);
        
        // 准备初始化数据
        CallSCMCParam callSCMCParam = new CallSCMCParam();
        callSCMCParam.setScheme(this.scheme);
        Map<Long, Boolean> assactInterMap = new HashMap<>(8);
        // Finance AP/AR bills go to the helper as whole bills. Payment bills send payee ids as
        // suppliers, and receipt bills send payer ids as customers. Any other entity keeps the
        // empty map.
        if ("ap_finapbill".equals(billEntity) || "ar_finarbill".equals(billEntity)) {
            assactInterMap = AsstactHelper.isExistInternalBusinessUnit(wbAfterBills);
        } else if ("cas_paybill".equals(billEntity)) {
            Set<Long> supplierIds = new HashSet<>(64);
            for (DynamicObject casPayBill : wbAfterBills) {
                supplierIds.add(casPayBill.getLong("payee"));
            }
            assactInterMap = AsstactHelper
                .isExistInternalBusinessUnit("bd_supplier", supplierIds.toArray(new Long[0]));
        } else if ("cas_recbill".equals(billEntity)) {
            Set<Long> asstIds = new HashSet<>(64);
            for (DynamicObject recBillInfo : wbAfterBills) {
                asstIds.add(recBillInfo.getLong("payer"));
            }
            assactInterMap = AsstactHelper
                .isExistInternalBusinessUnit("bd_customer", asstIds.toArray(new Long[0]));
        }
        // The resulting map goes to the builder through initParam together with the scheme.
        callSCMCParam.setAssactInterMap(assactInterMap);
        
        // 初始化数据
        orderConParamBuilder.initParam(callSCMCParam);
        
    }
    
    private void prepareSettleRecordParam(List<SettleRecordVO> settleRecords) {
        // Example: two records with the same main entry id and 2 and 3 entries leave one list of 5
        // under that id.
        for (SettleRecordVO settleRecord : settleRecords) {
            List<SettleRecordEntryVO> entrys = settleRecord.getEntrys();
            List<SettleRecordEntryVO> allAsstRecords =
                settleRecordsMap.getOrDefault(settleRecord.getMainBillEntryId(), new ArrayList<>(64));
            allAsstRecords.addAll(entrys);
            settleRecordsMap.put(settleRecord.getMainBillEntryId(), allAsstRecords);
        }
    }
    
    private void prepareMainParam(DynamicObject[] wbAfterBills, DynamicObject[] wbBeforeBills) {
        // 准备当前数据
        for (DynamicObject mainBill : wbAfterBills) {
            // Keyed by id, so a repeated bill id keeps the last bill seen.
            this.mainBillMap.put(mainBill.getLong("id"), mainBill);
            DynamicObjectCollection detailEntry = mainBill.getDynamicObjectCollection(this.entryName);
            for (DynamicObject detail : detailEntry) {
                this.mainBillEntryMap.put(detail.getLong("id"), detail);
            }
        }
        // 整理本次核销之前的数据。
        // 传进来的wbBeforeBills为空时,需要重新加载本次提交前的数据。
        if (wbBeforeBills == null) {
            // The reload selects only the entry id and the settled amount. It is filtered by the
            // ids of the current bills and uses the entity type of the first current bill.
            List<String> selectors = new ArrayList<>(2);
            selectors.add(this.entryName + ".id");
            selectors.add(this.eSettleAmtName);
            String entityName = wbAfterBills[0].getDataEntityType().getName();
            wbBeforeBills =
                BusinessDataServiceHelper.load(entityName, String.join(",", selectors),
                    new QFilter[] {new QFilter("id", "in", mainBillMap.keySet())});
        }
        // Only entries present in the before bills get a key; the key is the entry id and the
        // value is its settled amount.
        for (DynamicObject wbBeforeBill : wbBeforeBills) {
            DynamicObjectCollection wbBeforeEntry = wbBeforeBill.getDynamicObjectCollection(this.entryName);
            for (DynamicObject wbBeforeDetail : wbBeforeEntry) {
                this.wbBeforeAmountMap.put(wbBeforeDetail.getLong("id"),
                    wbBeforeDetail.getBigDecimal(this.eSettleAmtName));
            }
        }
    }
    
    /**
     * 回写，当参数条数超过MAX_SIZE时回写，或者最后一次回写剩余参数
     *
     * @param allWriteBackParams 参数
     * @param isFinal            是否最后一次回写
     */
    protected void callSCMC(List<Map<String, Object>> allWriteBackParams, boolean isFinal) {
        // Sends when the list is larger than MAX_SIZE, or on the final call if anything is left. A
        // final call with an empty list sends nothing. Purchase and sales write-back both get the
        // same list, and clearing it lets the caller keep adding to the same object.
        if (allWriteBackParams.size() > MAX_SIZE || (isFinal && !allWriteBackParams.isEmpty())) {
            Settle4ScmcHelper.writeBackPurOrderOrContract(allWriteBackParams, this.scheme.isSettle());
            Settle4ScmcHelper.writeBackSalOrderOrContract(allWriteBackParams, this.scheme.isSettle());
            allWriteBackParams.clear();
        }
    }
}
