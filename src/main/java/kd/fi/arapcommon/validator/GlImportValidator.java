/*
 * Checks imported receivable or payable opening bills against the general ledger before they are
 * accepted. For each bill it settles the settlement organisation, using the import option's
 * "useorg" as a fallback and writing it back onto the bill. It then checks the organisation's init
 * record, and only if that passes, the master account book's state, period type and start period.
 * Every bill that has an organisation also gets add-permission and code rule checks for each
 * entity type in its entry rows, whatever the earlier results. Each failure is attached to its
 * bill through addErrorMessage.
 */
package kd.fi.arapcommon.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.util.GLUtils;

/**
 * 总账期初单据导入校验器
 *
 */
public class GlImportValidator extends AbstractValidator {

    /**
     * Set per bill inside validate before chkAccountBook reads it, so it always reflects the bill
     * being checked; an appid of "ar" in any letter case selects receivables, and any other value
     * selects payables.
     */
    private boolean isAr;

    @Override
    public void validate() {
        // Loaded once for the whole batch and shared as the fallback for every bill; it stays null
        // when the option has no "useorg", and a non-numeric value makes Long.parseLong throw.
        DynamicObject p_useorg = null;
        if (getOption().containsVariable("useorg")) {
            String s_useorg = getOption().getVariableValue("useorg");
            p_useorg = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(s_useorg), "bos_org", "id, number, name");
        }

        long userId = RequestContext.get().getCurrUserId();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();

            String appId = info.getString("appid");
            isAr = "ar".equalsIgnoreCase(appId);
            DynamicObject useorg = info.getDynamicObject("useorg");
            if (useorg == null) {
                useorg = p_useorg;
                // 直接把单据的结算组织字段更新为导入时的结算组织
                info.set("useorg", p_useorg);
            }
            // Every later check is keyed on the organisation, so a bill with no organisation from
            // either source gets only this one error.
            if (useorg == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("“结算组织”为空，请维护。", "GlImportValidator_7", "fi-arapcommon"));
                continue;
            }

            // The cast assumes the organisation's primary key is a Long.
            long orgPk = (long) useorg.getPkValue();
            String orgName = useorg.getLocaleString("name").getLocaleValue();
            // The init record is looked up in ar_init or ap_init depending on the bill's appid.
            InitHelper init = new InitHelper(orgPk, isAr ? "ar_init" : "ap_init");

            // checkInit returns true when it has added an error, so the ledger checks run only
            // when an init record exists and is not yet finished.
            if (!checkInit(dataEntity, init, orgName)) {
                // 检查总账是否已经初始化/期间类型/启用期间
                chkAccountBook(dataEntity, init, orgPk, orgName);
            }

            // Permission and code rule checks run even when the init or ledger checks failed, so
            // one bill can collect several errors.
            DynamicObjectCollection entries = info.getDynamicObjectCollection("entry");
            // 检查是否有权限
            chkBillPerm(dataEntity, entries, userId, orgPk, orgName, appId);

            // 检查是否设置了对应单据的编码规则
            checkNumberRule(dataEntity, orgPk, entries);
        }
    }

    /**
     * 检查是否设置了对应单据的编码规则
     */
    private void checkNumberRule(ExtendedDataEntity dataEntity, long orgPk, DynamicObjectCollection entries) {
        // Collecting into a set checks each entity type once, however many rows share it.
        Set<String> entityKeys = entries.stream()
                .map(e -> e.getString("e_entityobject"))
                .collect(Collectors.toSet());
        for (String entityKey : entityKeys) {
            // An empty new bill of that type is passed to the code rule lookup, together with the
            // organisation key as a string.
            DynamicObject newBill = BusinessDataServiceHelper.newDynamicObject(entityKey);
            boolean hasNumber = CodeRuleServiceHelper.isExist(entityKey, newBill, String.valueOf(orgPk));
            if (!hasNumber) {
                MainEntityType dt = EntityMetadataCache.getDataEntityType(entityKey);
                String message = ResManager.loadKDString("%s无对应编码规则，请先设置编码规则再导入。", "GlImportValidator_8", "fi-arapcommon", dt.getDisplayName().getLocaleValue());
                addErrorMessage(dataEntity, message);
            }
        }
    }

    /**
     * Returns true exactly when it added an error: either no init record exists, or initialisation
     * is already finished and opening bills may no longer be imported.
     */
    private boolean checkInit(ExtendedDataEntity dataEntity, InitHelper init, String orgName) {
        String message = null;
        if (ObjectUtils.isEmpty(init.getInitId())) {
            message = ResManager.loadKDString("结算组织：%s 没有进行初始化设置，请维护。", "GlImportValidator_0", "fi-arapcommon", orgName);

        } else if (init.isFinishInit()) {
            // 已结束初始化无法导入
            message = ResManager.loadKDString("结算组织：%s 已经初始化完成，不能导入期初单据。", "GlImportValidator_1", "fi-arapcommon", orgName);
        }
        boolean chkErr = message != null;
        if (chkErr) {
            addErrorMessage(dataEntity, message);
        }
        return chkErr;
    }

    private void chkAccountBook(ExtendedDataEntity dataEntity, InitHelper init, long orgPk, String orgName) {
        // 是否启用总账
        DynamicObject accountBook = GLUtils.getAccountBook4Master(orgPk);
        // Each of the next two failures returns at once, because period checks are meaningless
        // without a usable, initialised account book.
        if (ObjectUtils.isEmpty(accountBook)) {
            String message = ResManager.loadKDString("结算组织：%s 的会计主账簿不存在或未启用，请维护。", "GlImportValidator_2", "fi-arapcommon", orgName);
            addErrorMessage(dataEntity, message);
            // 总账没有初始化，其他自然不用判断了
            return;
        }
        // 是否总账结束初始化
        if (!accountBook.getBoolean("isendinit")) {
            String message = ResManager.loadKDString("结算组织：%s 总账没有结束初始化。", "GlImportValidator_3", "fi-arapcommon", orgName);
            addErrorMessage(dataEntity, message);
            return;
        }
        // 期间类型是否一致
        if (!Objects.equals(init.getPeriodType().getPkValue(), accountBook.getLong("periodtype.id"))) {
            String message = ResManager.loadKDString("结算组织：%s 会计主账簿期间类型与结算组织不一致，请修改。", "GlImportValidator_4", "fi-arapcommon", orgName);
            addErrorMessage(dataEntity, message);
        }
        // 启用期间必须在总账启用期间与当前期间之间
        DynamicObject startPeriod = init.getStartPeriod();
        DynamicObject glStartPeriod = BusinessDataServiceHelper.loadSingleFromCache(accountBook.getLong("startperiod.id"), "bd_period", "periodyear, periodnumber");
        DynamicObject glCurPeriod = BusinessDataServiceHelper.loadSingleFromCache(accountBook.getLong("curperiod.id"), "bd_period", "periodyear, periodnumber");
        // Both PeriodHelper comparisons must hold for the init start period against the ledger's
        // start period and its current period; failing either one adds a single error.
        if (!PeriodHelper.afterEquals(startPeriod, glStartPeriod) || !PeriodHelper.beforeEquals(startPeriod, glCurPeriod)) {
            // The receivable or payable app's display name is taken from isAr only for the message
            // text.
            String bizAppName = AppMetadataCache.getAppInfo(isAr ? "ar" : "ap").getName().getLocaleValue();
            String message = String.format(ResManager.loadKDString("结算组织：%1$s %2$s启用期间不在对应会计主账簿的启用期间与当前期间范围内，无法导入。", "GlImportValidator_5", "fi-arapcommon"), orgName, bizAppName);
            addErrorMessage(dataEntity, message);
        }
    }

    private void chkBillPerm(ExtendedDataEntity dataEntity, DynamicObjectCollection entries,
                             long userId, long orgPk, String orgName, String appId) {
        // 会导入多个单据，把需要检验的单据类型列出来，看是否都有权限
        // 只检验新增权限
        Map<String, Boolean> permMap = new HashMap<>(0);
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            String entityKey = entry.getString("e_entityobject");
            Boolean hasPerm = null;
            // 判断权限，由于权限校验只和实体编码有关，所以同样的实体只需要校验一次
            Boolean value = permMap.get(entityKey);
            if (value != null) {
                hasPerm = value;
            } else {
                int result = PermissionServiceHelper.checkPermission(userId,
                        orgPk,
                        // 业务模型
                        "10",
                        // 冗余appid传过来，不直接根据单据编码获取应用编码
                        appId,
                        entityKey,
                        // 新增权限
                        "47156aff000000ac");
                // Any result other than 1 counts as no permission.
                hasPerm = result == 1;
                permMap.put(entityKey, hasPerm);
            }
            if (!hasPerm) {
                MainEntityType dt = EntityMetadataCache.getDataEntityType(entityKey);
                // Each row without permission gets its own message with a one-based row number, so
                // rows 1 and 3 of the same denied type yield two messages.
                String message = String.format(ResManager.loadKDString("“映射信息”第%1$s行，组织：%2$s，没有[%3$s]的新增权限。", "GlImportValidator_6", "fi-arapcommon"),
                        i + 1, orgName, dt.getDisplayName().getLocaleValue());
                addErrorMessage(dataEntity, message);
            }
        }
    }

}
