/*
 * Runs settlement of a set of main-side bills against a set of asst-side bills within one org,
 * with or without caller-specified amounts. Every public overload builds a param object and ends
 * in settle(NoAssignSettleParam) or assignSettle(AssignSettleParam). Each of these validates the
 * param, fills default entity keys and checks org and currency in checkBaseParam, and takes mutex
 * locks inside a transaction. It then calls doSettle or doAssignSettle, which load bills through
 * subclass hooks and pass them to the template returned by getService. After success, afterSettle
 * writes settle dates and an op log; any Throwable marks rollback, is logged and rethrown.
 */
package kd.fi.arapcommon.api.settle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.fi.arapcommon.api.helper.ServiceCheckHelper;
import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.BaseSettleParam;
import kd.fi.arapcommon.api.param.NoAssignSettleParam;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.param.SettleDetailParam;
import kd.fi.arapcommon.api.param.SettleResult;
import kd.fi.arapcommon.enums.SettleDetailTypeEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.exception.SettleServiceBizException;
import kd.fi.arapcommon.factory.ArApServiceAPIFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.OpLogServiceHelper;
import kd.fi.arapcommon.service.helper.SettleLogHelper;
import kd.fi.arapcommon.service.log.OpLogInfo;
import kd.fi.arapcommon.util.EntityMetadataUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 结算API服务抽象类
 *
 */
public abstract class AbstractSettleService implements ISettleService {

    /**
     * Default main entity key, written into the param by checkBaseParam whenever the caller left
     * the main entity empty.
     */
    protected abstract String getMainEntity();

    /**
     * Default asst entity key, written into the param by checkBaseParam whenever the caller left
     * the asst entity empty.
     */
    protected abstract String getAsstEntity();

    /**
     * Loads main-side bills for the given ids; a null or empty result makes checkBillNotNull throw
     * before any settlement happens.
     */
    protected abstract DynamicObject[] getMainBills(BaseSettleParam settleParam, Set<Long> mainBillIds);

    protected abstract DynamicObject[] getAsstBills(BaseSettleParam settleParam, Set<Long> asstBillIds);

    /**
     * Writes the detail params into the loaded main bills before settle VOs are built from them;
     * settleModel is the value from getSettleModel for the main entity.
     */
    protected abstract void processMainBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel);

    protected abstract void processAsstBillByDetailParam(AssignSettleParam param, DynamicObject[] bills, List<SettleDetailParam> detailParamList, int settleModel);

    /**
     * Turns bills into settle VOs under the scheme; processMatchField may then filter, split or
     * annotate this list in place, so it must be mutable.
     */
    protected abstract List<BillSettleVO> getMainSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme);

    protected abstract List<BillSettleVO> getAsstSettleVOList(DynamicObject[] bills, SettleSchemeVO scheme);

    /**
     * Template that performs the matching; its settle and settleByVO calls leave the created
     * record PKs on the scheme, which is where SettleResult reads them.
     */
    protected abstract AbstractSettleTemplate getService();

    @Override
    public SettleResult settle(long orgId, long mainBillId, long asstBillId) {
        // Empty entity strings here are replaced by getMainEntity/getAsstEntity defaults in
        // checkBaseParam.
        return settle(orgId, mainBillId, "", asstBillId);
    }

    @Override
    public SettleResult settle(long orgId, long mainBillId, String asstEntity, long asstBillId) {
        return settle(orgId, "", mainBillId, asstEntity, asstBillId);
    }

    @Override
    public SettleResult settle(long orgId, String mainEntity, long mainBillId, String asstEntity, long asstBillId) {
        // Single-id form: one id per side, settle type AUTO, no amounts, so the template decides
        // how much is settled.
        NoAssignSettleParam param = new NoAssignSettleParam(orgId, SettleTypeEnum.AUTO.getValue());
        param.setMainEntity(mainEntity);
        param.getMainBillIds().add(mainBillId);
        param.setAsstEntity(asstEntity);
        param.getAsstBillIds().add(asstBillId);
        return settle(param);
    }

    @Override
    public SettleResult settle(long orgId, Set<Long> mainBillIdSet, Set<Long> asstBillIdSet) {
        return settle(orgId, "", mainBillIdSet, "", asstBillIdSet);
    }

    @Override
    public SettleResult settle(long orgId, Set<Long> mainBillIdSet, String asstEntity, Set<Long> asstBillIdSet) {
        return settle(orgId, "", mainBillIdSet, asstEntity, asstBillIdSet);
    }

    @Override
    public SettleResult settle(long orgId, String mainEntity, Set<Long> mainBillIdSet, String asstEntity, Set<Long> asstBillIdSet) {
        // Set form: the caller's sets are handed to the param as given, with the same AUTO settle
        // type as the single-id form.
        NoAssignSettleParam param = new NoAssignSettleParam(orgId, SettleTypeEnum.AUTO.getValue());
        param.setMainEntity(mainEntity);
        param.setMainBillIds(mainBillIdSet);
        param.setAsstEntity(asstEntity);
        param.setAsstBillIds(asstBillIdSet);
        return settle(param);
    }

    @Override
    public SettleResult settle(NoAssignSettleParam param) {
        // Null param or empty id sets are rejected here, before checkBaseParam dereferences the
        // param.
        this.checkNoAssignParam(param);

        Set<Long> mainBillIds = param.getMainBillIds();
        Set<Long> asstBillIds = param.getAsstBillIds();
        // checkBaseParam runs before the transaction opens and fills empty entity keys on the
        // param, so the locking call below always sees real entity keys.
        this.checkBaseParam(param, mainBillIds, asstBillIds);

        // Opens or joins a transaction named "settle"; try-with-resources closes the handle
        // whether the body returns or throws.
        try (TXHandle tx = TX.required("settle")) {
            try {
                // Locks both sides' bills before they are loaded, so two settlements on the same
                // bills cannot interleave; the param's lock-wait flag is passed through unchanged.
                CommonSettleServiceHelper.settleAddMutexCtrlInTX(mainBillIds, param.getMainEntity(), asstBillIds, param.getAsstEntity(), param.isLockWait());
                SettleResult result = this.doSettle(param);
                this.afterSettle(param, result);
                return result;
            } catch (Throwable e) {
                // Catches Throwable so errors as well as exceptions mark the transaction for
                // rollback; the failure is logged and then rethrown as is.
                tx.markRollback();
                this.logSettleException(param, e);
                throw e;
            }
        }
    }

    @Override
    public SettleResult assignSettle(long orgId, long mainBillId, BigDecimal mainSettleAmt,
                                     long asstBillId, BigDecimal asstSettleAmt) {
        return this.assignSettle(orgId, mainBillId, mainSettleAmt, "", asstBillId, asstSettleAmt);
    }

    @Override
    public SettleResult assignSettle(long orgId, long mainBillId, BigDecimal mainSettleAmt,
                                     String asstEntity, long asstBillId, BigDecimal asstSettleAmt) {
        return this.assignSettle(orgId, "", mainBillId, mainSettleAmt, asstEntity, asstBillId, asstSettleAmt);
    }

    @Override
    public SettleResult assignSettle(long orgId, String mainEntity, long mainBillId, BigDecimal mainSettleAmt,
                                     String asstEntity, long asstBillId, BigDecimal asstSettleAmt) {
        // Head-level assign form: detail type BYHEAD, one detail per side carrying only bill id
        // and amount.
        AssignSettleParam param = new AssignSettleParam(orgId, SettleTypeEnum.AUTO.getValue(), SettleDetailTypeEnum.BYHEAD.getValue());
        param.setMainEntity(mainEntity);
        param.getMainDetailParamList().add(new SettleDetailParam(mainBillId, mainSettleAmt));
        param.setAsstEntity(asstEntity);
        param.getAsstDetailParamList().add(new SettleDetailParam(asstBillId, asstSettleAmt));
        return this.assignSettle(param);
    }

    @Override
    public SettleResult assignSettle(long orgId, long mainBillId, long mainBillEntryId, BigDecimal mainSettleAmt,
                                     long asstBillId, long asstBillEntryId, BigDecimal asstSettleAmt) {
        return this.assignSettle(orgId, mainBillId, mainBillEntryId, mainSettleAmt, "", asstBillId, asstBillEntryId, asstSettleAmt);
    }

    @Override
    public SettleResult assignSettle(long orgId, long mainBillId, long mainBillEntryId, BigDecimal mainSettleAmt,
                                     String asstEntity, long asstBillId, long asstBillEntryId, BigDecimal asstSettleAmt) {
        return this.assignSettle(orgId, "", mainBillId, mainBillEntryId, mainSettleAmt, asstEntity, asstBillId, asstBillEntryId, asstSettleAmt);
    }

    @Override
    public SettleResult assignSettle(long orgId, String mainEntity, long mainBillId, long mainBillEntryId, BigDecimal mainSettleAmt,
                                     String asstEntity, long asstBillId, long asstBillEntryId, BigDecimal asstSettleAmt) {
        // Entry-level assign form: detail type BYENTRY, each detail also carries the entry id to
        // settle against.
        AssignSettleParam param = new AssignSettleParam(orgId, SettleTypeEnum.AUTO.getValue(), SettleDetailTypeEnum.BYENTRY.getValue());
        param.setMainEntity(mainEntity);
        param.getMainDetailParamList().add(new SettleDetailParam(mainBillId, mainBillEntryId, mainSettleAmt));
        param.setAsstEntity(asstEntity);
        param.getAsstDetailParamList().add(new SettleDetailParam(asstBillId, asstBillEntryId, asstSettleAmt));
        return this.assignSettle(param);
    }

    @Override
    public SettleResult assignSettle(AssignSettleParam param) {
        this.checkAssignParam(param);

        List<SettleDetailParam> mainDetailParamList = param.getMainDetailParamList();
        List<SettleDetailParam> asstDetailParamList = param.getAsstDetailParamList();
        // Several detail rows on the same bill collapse to one id; rows for bills 1, 1 and 2 give
        // the set {1, 2}, which is what gets checked and locked.
        Set<Long> mainBillIds = mainDetailParamList.stream().map(SettleDetailParam::getBillId).collect(Collectors.toSet());
        Set<Long> asstBillIds = asstDetailParamList.stream().map(SettleDetailParam::getBillId).collect(Collectors.toSet());
        this.checkBaseParam(param, mainBillIds, asstBillIds);

        try (TXHandle tx = TX.required("assignSettle")) {
            try {
                // A param flagged as not needing a lock skips both lock calls but still runs
                // inside the transaction.
                if (!param.isNotNeedLock()) {
                    CommonSettleServiceHelper.settleAddMutexCtrlInTX(mainBillIds, param.getMainEntity(), asstBillIds, param.getAsstEntity(), param.isLockWait());
                    // 应付传入包含预付的锁定服务
                    if (param.isContainPre()) {
                        // With containPre, the same asst ids are locked a second time under a
                        // prepayment entity: "ap_paidbill" when the asst entity is "cas_paybill",
                        // and "ar_receivedbill" for any other asst entity.
                        String asstEntity = "cas_paybill".equals(param.getAsstEntity()) ? "ap_paidbill" : "ar_receivedbill";
                        CommonSettleServiceHelper.settleAddMutexCtrlInTX(mainBillIds, param.getMainEntity(), asstBillIds, asstEntity, param.isLockWait());
                    }
                }
                SettleResult result = this.doAssignSettle(param);
                this.afterSettle(param, result);
                return result;
            } catch (Throwable e) {
                tx.markRollback();
                this.logSettleException(param, e);
                throw e;
            }
        }
    }

    /**
     * Non-assign input must have a param and at least one id on each side; both checks share one
     * message key.
     */
    protected void checkNoAssignParam(NoAssignSettleParam param) {
        if (param == null
                || ObjectUtils.isEmpty(param.getMainBillIds())
                || ObjectUtils.isEmpty(param.getAsstBillIds())) {
            throw new SettleServiceBizException(ResManager.loadKDString("传入的参数以及主辅方单据信息不能为空。", "AbstractSettleService_0", "fi-arapcommon", new Object[0]));
        }
    }

    protected void checkAssignParam(AssignSettleParam param) {
        if (param == null
                || ObjectUtils.isEmpty(param.getMainDetailParamList())
                || ObjectUtils.isEmpty(param.getAsstDetailParamList())) {
            throw new SettleServiceBizException(ResManager.loadKDString("传入的参数以及主辅方单据信息不能为空。", "AbstractSettleService_0", "fi-arapcommon", new Object[0]));
        }
        List<SettleDetailParam> mainDetailParamList = param.getMainDetailParamList();
        // Zero amounts are rejected on either side; negative amounts pass here and are only
        // restricted by checkAssignAmtDirection.
        Optional<SettleDetailParam> mainZeroOptional = mainDetailParamList.stream().filter(settleDetailParam -> settleDetailParam.getSettleAmt().compareTo(BigDecimal.ZERO) == 0).findFirst();
        if (mainZeroOptional.isPresent()) {
            throw new SettleServiceBizException(ResManager.loadKDString("主方单据传入的结算金额不能为0。", "AbstractSettleService_1", "fi-arapcommon", new Object[0]));
        }
        List<SettleDetailParam> asstDetailParamList = param.getAsstDetailParamList();
        Optional<SettleDetailParam> asstZeroOptional = asstDetailParamList.stream().filter(settleDetailParam -> settleDetailParam.getSettleAmt().compareTo(BigDecimal.ZERO) == 0).findFirst();
        if (asstZeroOptional.isPresent()) {
            throw new SettleServiceBizException(ResManager.loadKDString("辅方单据传入的结算金额不能为0。", "AbstractSettleService_2", "fi-arapcommon", new Object[0]));
        }
    }

    /**
     * Direction rule for red-blue offset: no main amount may be below 0 and no asst amount above
     * 0. Together with the non-zero rule in checkAssignParam, main 100 against asst -100 passes,
     * while asst 50 throws message 4.
     */
    protected void checkAssignAmtDirection(AssignSettleParam param) {
        List<SettleDetailParam> mainDetailParamList = param.getMainDetailParamList();
        List<SettleDetailParam> asstDetailParamList = param.getAsstDetailParamList();
        Optional<SettleDetailParam> mainErrorParam = mainDetailParamList.stream().filter(detailParam -> detailParam.getSettleAmt().compareTo(BigDecimal.ZERO) < 0).findFirst();
        if (mainErrorParam.isPresent()) {
            throw new SettleServiceBizException(ResManager.loadKDString("红蓝对冲结算关系主方指定结算金额不能小于0。", "AbstractSettleService_3", "fi-arapcommon", new Object[0]));
        }
        Optional<SettleDetailParam> asstErrorParam = asstDetailParamList.stream().filter(detailParam -> detailParam.getSettleAmt().compareTo(BigDecimal.ZERO) > 0).findFirst();
        if (asstErrorParam.isPresent()) {
            throw new SettleServiceBizException(ResManager.loadKDString("红蓝对冲结算关系辅方指定结算金额不能大于0。", "AbstractSettleService_4", "fi-arapcommon", new Object[0]));
        }
    }

    /**
     * Mutates the param: empty entity keys get the subclass defaults, and every later step reads
     * them back from the param, including locking, bill loading and updateSettleDate.
     */
    protected void checkBaseParam(BaseSettleParam param, Set<Long> mainBillIds, Set<Long> asstBillIds) {
        if (StringUtils.isEmpty(param.getMainEntity())) {
            param.setMainEntity(this.getMainEntity());
        }
        if (StringUtils.isEmpty(param.getAsstEntity())) {
            param.setAsstEntity(this.getAsstEntity());
        }
        // 这些场景不做组织和币种校验
        if (param.isOnlyByCoreBill()
                || param.isOnlyByConBill()
                || ((param instanceof NoAssignSettleParam) && ((NoAssignSettleParam) param).isOnlyByBotp())
                || param.isClaim()) {

            return;
        }
        // 校验组织是否开启结算业务
        ServiceCheckHelper.checkOrg(param.getOrgId());
        // 校验组织是否相同
        ServiceCheckHelper.checkOrgEqual(param.getOrgId(), param.getMainEntity(), mainBillIds);
        ServiceCheckHelper.checkOrgEqual(param.getOrgId(), param.getAsstEntity(), asstBillIds);
        // 应付传入包含预付的组织是否相同
        if (param.isContainPre()) {
            // Prepayment entity chosen by the same mapping used when locking; the asst ids are
            // also checked for org under that entity.
            String asstEntity = "cas_paybill".equals(param.getAsstEntity()) ? "ap_paidbill" : "ar_receivedbill";
            // 校验组织是否相同
            ServiceCheckHelper.checkOrgEqual(param.getOrgId(), asstEntity, asstBillIds);
        }

        // 校验币种是否相同
        long mainCurrencyId = ServiceCheckHelper.checkCurrencyEqual(param.getMainEntity(), mainBillIds);
        long asstCurrencyId = ServiceCheckHelper.checkCurrencyEqual(param.getAsstEntity(), asstBillIds);
        // 应付传入包含预付的币种是否相同
        if (param.isContainPre()) {
            String asstEntity = "cas_paybill".equals(param.getAsstEntity()) ? "ap_paidbill" : "ar_receivedbill";
            // 校验预付币种是否相同
            long asstPreCurrencyId = ServiceCheckHelper.checkCurrencyEqual(asstEntity, asstBillIds);
            // 校验付款单和预付单币种是否相同
            if (asstCurrencyId != asstPreCurrencyId) {
                throw new SettleServiceBizException(ResManager.loadKDString("同一方单据的币种必须一致。", "AbstractSettleService_9", "fi-arapcommon", new Object[0]));
            }
        }
        // 异币种结算要求主辅方币种不同；否则要求主辅方币种相同
        if (param.isDiffCurrencySettle()) {
            if (mainCurrencyId == asstCurrencyId) {
                throw new SettleServiceBizException(ResManager.loadKDString("参数设置为异币种结算，但是主辅方单据币种相同，请检查。", "AbstractSettleService_7", "fi-arapcommon", new Object[0]));
            }
        } else {
            if (mainCurrencyId != asstCurrencyId) {
                throw new SettleServiceBizException(ResManager.loadKDString("主辅方单据币种不同，但是参数未设置异币种结算，请检查。", "AbstractSettleService_8", "fi-arapcommon", new Object[0]));
            }
        }
    }

    /**
     * Non-assign path: load both sides, require both non-empty, build the scheme from the param,
     * let the template settle the bills, then return the record PKs the template left on the
     * scheme.
     */
    protected SettleResult doSettle(NoAssignSettleParam settleParam) {
        DynamicObject[] mains = this.getMainBills(settleParam, settleParam.getMainBillIds());
        DynamicObject[] assts = this.getAsstBills(settleParam, settleParam.getAsstBillIds());

        this.checkBillNotNull(mains, assts);

        SettleSchemeVO scheme = settleParam.genSchemeVO();
        AbstractSettleTemplate service = this.getService();
        service.settle(mains, assts, scheme, settleParam.getSettleType());
        SettleResult result = new SettleResult();
        result.setSettleRecordPKs(scheme.getRecordPks());
        return result;
    }

    /**
     * Assign path order: load bills, inject detail params, apply custom field values, build VOs,
     * filter or split VOs by match fields, then settle the VOs. VOs are built after the bill
     * changes, so those changes reach the VOs.
     */
    protected SettleResult doAssignSettle(AssignSettleParam assignSettleParam) {
        Set<Long> mainBillIds = assignSettleParam.getMainDetailParamList().stream().map(SettleDetailParam::getBillId).collect(Collectors.toSet());
        Set<Long> asstBillIds = assignSettleParam.getAsstDetailParamList().stream().map(SettleDetailParam::getBillId).collect(Collectors.toSet());
        DynamicObject[] mains = this.getMainBills(assignSettleParam, mainBillIds);
        DynamicObject[] assts = this.getAsstBills(assignSettleParam, asstBillIds);

        this.checkBillNotNull(mains, assts);

        // The model is read for the main entity only and then used for both sides and stored on
        // the scheme; main entities other than the two known AP/AR bills get 0.
        int settleModel = this.getSettleModel(assignSettleParam.getMainEntity(), assignSettleParam.getOrgId());

        // 单据字段 注入参数
        this.processMainBillByDetailParam(assignSettleParam, mains, assignSettleParam.getMainDetailParamList(), settleModel);
        // 单据字段 加载自定义字段属性配置
        this.processBillField(mains, assignSettleParam.getMainDetailParamList());

        this.processAsstBillByDetailParam(assignSettleParam, assts, assignSettleParam.getAsstDetailParamList(), settleModel);
        // 单据字段 加载自定义字段属性配置
        this.processBillField(assts, assignSettleParam.getAsstDetailParamList());

        SettleSchemeVO scheme = assignSettleParam.genSchemeVO();
        scheme.setSettleEntryParam(settleModel);
        List<BillSettleVO> mainList = this.getMainSettleVOList(mains, scheme);
        List<BillSettleVO> asstList = this.getAsstSettleVOList(assts, scheme);
        // 结算VO不为空
        this.checkBillNotNull(mainList, asstList);

        // 结算VO 选中分录过滤 指定结算金额参与结算
        this.processMatchField(mainList, assignSettleParam.getMainDetailParamList());
        this.processMatchField(asstList, assignSettleParam.getAsstDetailParamList());

        // 对结算VO执行结算
        AbstractSettleTemplate service = this.getService();
        service.settleByVO(mainList, asstList, scheme, assignSettleParam.getSettleType());

        SettleResult result = new SettleResult();
        result.setSettleRecordPKs(scheme.getRecordPks());
        return result;
    }

    /**
     * Copies each detail's bill field map onto the bill with the same id. If several details for
     * one bill carry maps, findAny picks just one of them. Keys that are not properties of the
     * bill are skipped silently.
     */
    protected void processBillField(DynamicObject[] bills, List<SettleDetailParam> detailParamList) {
        if (ObjectUtils.isEmpty(bills) || ObjectUtils.isEmpty(detailParamList)) {
            return;
        }

        // Details without a field map are dropped first; if none remain, bills are left untouched.
        List<SettleDetailParam> paramListWithField = detailParamList.stream().filter(param -> param.getBillFieldValueMap() != null).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(paramListWithField)) {
            return;
        }

        for (DynamicObject bill : bills) {
            long id = bill.getLong("id");
            Optional<SettleDetailParam> optional = paramListWithField.stream().filter(param -> param.getBillId() == id).findAny();
            if (optional.isPresent()) {
                SettleDetailParam settleDetailParam = optional.get();
                Map<String, Object> billFieldValueMap = settleDetailParam.getBillFieldValueMap();
                for (Map.Entry<String, Object> entry : billFieldValueMap.entrySet()) {
                    String fieldKey = entry.getKey();
                    Object fieldValue = entry.getValue();
                    if (EntityMetadataUtils.isExistProperty(bill, fieldKey)) {
                        bill.set(fieldKey, fieldValue);
                    }
                }
            }
        }
    }

    /**
     * Rewrites the VO list in place in one of three modes. The import mode is chosen when the
     * first detail with a non-empty match map has "importBillId". Otherwise the accurate flag of
     * the first detail in the full list picks accurate splitting or a plain merge of match fields.
     * Details without match maps never drive any mode.
     */
    protected void processMatchField(List<BillSettleVO> settleVOList, List<SettleDetailParam> detailParamList) {
        if (ObjectUtils.isEmpty(settleVOList) || ObjectUtils.isEmpty(detailParamList)) {
            return;
        }

        List<SettleDetailParam> paramWithMatchList = detailParamList.stream().filter(settleDetailParam -> !ObjectUtils.isEmpty(settleDetailParam.getMatchFieldValueMap())).collect(Collectors.toList());
        if (ObjectUtils.isEmpty(paramWithMatchList)) {
            return;
        }

        // 导入结算
        Object importSettleFlag = paramWithMatchList.get(0).getMatchFieldValueMap().get("importBillId");
        if (importSettleFlag != null) {
            // VOs are grouped by bill id so each bill's details draw only on that bill's own VOs.
            Map<Long, List<BillSettleVO>> billSettleVOMap = settleVOList.stream().collect(Collectors.groupingBy(BillSettleVO::getId));
            Map<Long, List<SettleDetailParam>> paramListGroupByBillIdMap = detailParamList.stream().collect(Collectors.groupingBy(SettleDetailParam::getBillId));

            // The list is cleared and rebuilt only from clones made below, so VOs that receive no
            // amount drop out of settlement.
            settleVOList.clear();
            for (Map.Entry<Long, List<SettleDetailParam>> entrySet : paramListGroupByBillIdMap.entrySet()) {
                Long billId = entrySet.getKey();
                List<SettleDetailParam> sp = entrySet.getValue();
                // A bill with no settle VOs loaded has nothing to draw from, so its rows are
                // skipped.
                List<BillSettleVO> vos = billSettleVOMap.get(billId);
                if (vos == null) {
                    continue;
                }

                // Details for one bill are consumed in order, and each reduces the shared VOs'
                // unsettled amounts, so a later detail only sees what earlier ones left.
                for (SettleDetailParam param : sp) {
                    BigDecimal currentSettleAmt = param.getSettleAmt();
                    if (currentSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // Only VOs whose unsettled amount has the same sign as the detail amount are
                    // drawn from; zero amounts on either side are skipped.
                    int curSettleAmtDirection = currentSettleAmt.signum();
                    for (BillSettleVO vo : vos) {
                        BigDecimal entryUnSettleAmt = vo.getEntryUnSettleAmt();
                        if (entryUnSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        int entryDirection = entryUnSettleAmt.signum();
                        if (curSettleAmtDirection != entryDirection) {
                            continue;
                        }

                        // Example: detail 150 against same-sign VOs with 100 and 80 unsettled. The
                        // first gives 150 >= 100, so 50 remains, that VO drops to 0 and a clone
                        // carries 100. The second gives 50 < 80, so that VO keeps 30, a clone
                        // carries 50 and the loop stops: 150 in total.
                        if (currentSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
                            currentSettleAmt = currentSettleAmt.subtract(entryUnSettleAmt);
                            // The source VO is zeroed so later details for this bill skip it.
                            vo.setEntryUnSettleAmt(BigDecimal.ZERO);
                            BillSettleVO newVo = (BillSettleVO) vo.clone();
                            // Each clone gets its own copy of the param's match map as its
                            // extension map.
                            Map<String, Object> resultExtMap = new HashMap<>(param.getMatchFieldValueMap());
                            Long importSettleId = (Long) resultExtMap.get("importBillId");
                            Map<String, Object> extFields = newVo.getExtFields();
                            if (extFields != null) {
                                resultExtMap.putAll(extFields);
                                // Only when the clone already has ext fields: they overwrite
                                // same-named keys from the detail's map, and "matchkey" is then
                                // set to the import id as a string.
                                resultExtMap.put("matchkey", importSettleId.toString());
                            }
                            newVo.setExtFields(resultExtMap);
                            newVo.setImportSettleId(importSettleId);
                            newVo.setEntryUnSettleAmt(entryUnSettleAmt);
                            settleVOList.add(newVo);
                            // Stops once the amount is used exactly; if the bill's VOs run out
                            // first, the remainder gets no clone.
                            if (currentSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                break;
                            }
                        } else {
                            // Partial case: the VO keeps the difference, and the clone carries
                            // just the rest of the detail amount.
                            vo.setEntryUnSettleAmt(entryUnSettleAmt.subtract(currentSettleAmt));
                            BillSettleVO newVo = (BillSettleVO) vo.clone();
                            Map<String, Object> resultExtMap = new HashMap<>(param.getMatchFieldValueMap());
                            Long importSettleId = (Long) resultExtMap.get("importBillId");
                            Map<String, Object> extFields = newVo.getExtFields();
                            if (extFields != null) {
                                resultExtMap.putAll(extFields);
                                resultExtMap.put("matchkey", importSettleId.toString());
                            }
                            newVo.setExtFields(resultExtMap);
                            newVo.setImportSettleId(importSettleId);
                            newVo.setEntryUnSettleAmt(currentSettleAmt);
                            settleVOList.add(newVo);
                            break;
                        }
                    }

                }
            }
        } else {

            // The accurate flag comes from the first detail in the full list, even if that detail
            // has no match map.
            boolean isAccurateSettle = detailParamList.get(0).isAccuRateSettle();
            if (isAccurateSettle) {
                List<BillSettleVO> splitSettleVoList = new ArrayList<>(16);
                for (SettleDetailParam settleDetailParam : paramWithMatchList) {
                    long billEntryId = settleDetailParam.getBillEntryId();
                    Map<String, Object> resultExtMap = settleDetailParam.getMatchFieldValueMap();
                    List<BillSettleVO> matchSettleVOList = null;
                    // Only entry-level details are split. A bill-level detail (entry id 0) leaves
                    // the list null and is skipped, while an entry id with no VO gives an empty
                    // list and adds nothing.
                    if (billEntryId != 0) {
                        matchSettleVOList = settleVOList.stream().filter(billSettleVO -> billSettleVO.getEntryId() == billEntryId).collect(Collectors.toList());
                    }
                    // 不存在对应分录，不能拆一比一
                    if (matchSettleVOList == null) {
                        continue;
                    }
                    for (BillSettleVO billSettleVO : matchSettleVOList) {
                        BillSettleVO newVo = (BillSettleVO) billSettleVO.clone();
                        Map<String, Object> extFields = newVo.getExtFields();
                        // Each clone's unsettled amount becomes the detail amount, so one VO
                        // matched by two details yields two clones with their own amounts.
                        newVo.setEntryUnSettleAmt(settleDetailParam.getSettleAmt());
                        if (extFields != null) {
                            // The VO's ext fields are written into the detail's own match map,
                            // overriding same keys, and that same map object becomes the clone's
                            // ext map.
                            resultExtMap.putAll(extFields);
                        }
                        newVo.setExtFields(resultExtMap);
                        splitSettleVoList.add(newVo);
                    }
                }
                // Only clones survive; VOs no detail matched leave settlement.
                settleVOList.clear();
                settleVOList.addAll(splitSettleVoList);
            } else {
                // Merge mode: no cloning and no amount change. VOs are matched by entry id when
                // given, otherwise by bill id, and a detail with both ids 0 is skipped.
                for (SettleDetailParam settleDetailParam : paramWithMatchList) {
                    long billEntryId = settleDetailParam.getBillEntryId();
                    long billId = settleDetailParam.getBillId();
                    Map<String, Object> matchFieldValueMap = settleDetailParam.getMatchFieldValueMap();
                    List<BillSettleVO> matchSettleVOList = null;
                    if (billEntryId != 0) {
                        matchSettleVOList = settleVOList.stream().filter(billSettleVO -> billSettleVO.getEntryId() == billEntryId).collect(Collectors.toList());
                    } else if (billId != 0) {
                        matchSettleVOList = settleVOList.stream().filter(billSettleVO -> billSettleVO.getId() == billId).collect(Collectors.toList());
                    }
                    // 不存在对应分录，不能拆一比一
                    if (matchSettleVOList == null) {
                        continue;
                    }
                    for (BillSettleVO billSettleVO : matchSettleVOList) {
                        Map<String, Object> extFields = billSettleVO.getExtFields();
                        // Without ext fields the VO takes the detail's map object itself;
                        // otherwise the detail's values are put into the VO's map, overriding same
                        // keys, the reverse precedence of the two branches above.
                        if (extFields == null) {
                            billSettleVO.setExtFields(matchFieldValueMap);
                        } else {
                            billSettleVO.getExtFields().putAll(matchFieldValueMap);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs inside the caller's transaction, so a failure while writing dates or the log rolls the
     * whole settlement back through the caller's catch.
     */
    protected void afterSettle(BaseSettleParam param, SettleResult result) {
        // 按参数设置结算日期
        this.updateSettleDate(param, result);

        // 日志记录
        this.logSettle(param, result);
    }

    /**
     * Reads the org's AP or AR settle parameter for "ap_finapbill" or "ar_finarbill"; every other
     * entity gives 0.
     */
    protected int getSettleModel(String entity, long orgId) {
        if ("ap_finapbill".equals(entity)) {
            return ArApHelper.getApSettleParam(orgId);
        } else if ("ar_finarbill".equals(entity)) {
            return ArApHelper.getArSettleParam(orgId);
        }
        return 0;
    }

    /**
     * The main side is checked first, so when both sides are empty only the main-side message is
     * thrown.
     */
    private void checkBillNotNull(DynamicObject[] mains, DynamicObject[] assts) {
        if (ObjectUtils.isEmpty(mains)) {
            throw new SettleServiceBizException(ResManager.loadKDString("未查询到可参与结算的主方单据。", "AbstractSettleService_5", "fi-arapcommon", new Object[0]));
        } else if (ObjectUtils.isEmpty(assts)) {
            throw new SettleServiceBizException(ResManager.loadKDString("未查询到可参与结算的辅方单据。", "AbstractSettleService_6", "fi-arapcommon", new Object[0]));
        }
    }

    /**
     * Same rule as the array check, applied to the built VO lists.
     */
    private void checkBillNotNull(List<BillSettleVO> mainList, List<BillSettleVO> asstList) {
        if (ObjectUtils.isEmpty(mainList)) {
            throw new SettleServiceBizException(ResManager.loadKDString("未查询到可参与结算的主方单据。", "AbstractSettleService_5", "fi-arapcommon", new Object[0]));
        } else if (ObjectUtils.isEmpty(asstList)) {
            throw new SettleServiceBizException(ResManager.loadKDString("未查询到可参与结算的辅方单据。", "AbstractSettleService_6", "fi-arapcommon", new Object[0]));
        }
    }

    /**
     * Does nothing unless the param has a settle date and settlement produced record PKs.
     */
    private void updateSettleDate(BaseSettleParam param, SettleResult result) {
        Date settleDate = param.getSettleDate();
        List<Object> settleRecordPKs = result.getSettleRecordPKs();
        if (settleDate == null || ObjectUtils.isEmpty(settleRecordPKs)) {
            return;
        }

        // 根据实体判断是调用应付还是应收更新结算服务
        String mainEntity = param.getMainEntity();
        IUpdateSettleDateService updateSettleDateService = null;
        // 应付、预付、付款单
        if ("ap_finapbill".equals(mainEntity) || "cas_paybill".equals(mainEntity) || "ap_paidbill".equals(mainEntity)) {
            updateSettleDateService = ArApServiceAPIFactory.getUpdateSettleDateService(ServiceNameEnum.APUPDATESETTLEDATE.getValue());
            // 应收、预收、收款单
        } else {
            updateSettleDateService = ArApServiceAPIFactory.getUpdateSettleDateService(ServiceNameEnum.ARUPDATESETTLEDATE.getValue());
        }

        // Each PK is converted through its string form, so a Long 123 or a String "123" both give
        // 123; duplicates collapse in the set.
        Set<Long> ids = new HashSet<>(settleRecordPKs.size());
        for (Object settleRecordPK : settleRecordPKs) {
            ids.add(Long.parseLong(settleRecordPK.toString()));
        }
        updateSettleDateService.updateSettleDate(param.getOrgId(), ids, settleDate);
    }

    /**
     * Writes an op log whose object text is the first ten frames of the current thread's stack,
     * one per line, followed by the result's string form; the param's string form is the
     * description.
     */
    private void logSettle(BaseSettleParam param, SettleResult result) {
        OpLogInfo log = new OpLogInfo();
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        sb.append("stackTrace--");
        for (int i = 0; i < 10; i++) {
            sb.append(stackTrace[i]);
            sb.append('\n');
        }
        sb.append(result);
        log.setOpName("settleapi-invoke")
                .setOpDescription(param.toString())
                .setObjJsonStr(sb.toString())
                .setIgnoreLogParam(true);
        OpLogServiceHelper.addLog(log);
    }

    /**
     * Logs the failed call's param with the exception's stack trace text, before the caller
     * rethrows it.
     */
    private void logSettleException(BaseSettleParam param, Throwable e) {
        OpLogInfo log = new OpLogInfo();
        log.setOpName("settleapi-invoike-exception")
                .setOpDescription(param.toString())
                .setObjJsonStr(SettleLogHelper.getStackTraceMessage(e))
                .setIgnoreLogParam(true);
        OpLogServiceHelper.addLog(log);
    }
}
