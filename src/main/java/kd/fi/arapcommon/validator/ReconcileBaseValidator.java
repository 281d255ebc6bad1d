/*
 * Checks that each data entity's organization is ready for reconciliation: it needs an enabled
 * reconciliation scheme and a general-ledger account book that fits the entity's period settings.
 * On the submit operation the checks run only when an org-level boolean app parameter is on, and
 * the first failing check produces one combined error. On other operations the entity-bound
 * overloads run every check and add a separate error for each failure. isAr is set at the start of
 * validate from the entity key and picks the AR or AP parameter name and the app name used in the
 * messages.
 */
package kd.fi.arapcommon.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.GLUtils;

/**
 * 对账基础数据校验器
 */
public class ReconcileBaseValidator extends AbstractValidator {

    public static final String ENTITY_FRM_RECONCILIATION_INDEX = "frm_reconciliation_index";

    public static final String ENTITY_FRM_RECONCILIATION_SCHEME = "frm_reconciliation_scheme";

    public static final String ENTITY_GL_ACCOUNTBOOK = "gl_accountbook";

    public static final String BD_BOOKSTYPE = "1";

    private boolean isAr;

    @Override
    public void validate() {
        // isAr must be set before any helper runs, because both account book checks read it to
        // pick the "ar" or "ap" app name.
        this.isAr = "ar_init".equals(this.entityKey);
        boolean isSubmitOp = "submit".equalsIgnoreCase(getOperateKey());
        String appId = this.isAr ? "/BBRH+122=39" : "+HKZHSKFXOX";
        // Caches the parameter per org id so that several entities of one org trigger a single
        // lookup; a missing key gives null, which marks the org as not yet looked up.
        Map<Long, Boolean> orgMap = new HashMap<>(0);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject org = info.getDynamicObject("org");
            long orgPk = (long) org.getPkValue();
            String orgName = org.getLocaleString("name").getLocaleValue();
            if (isSubmitOp) {
                boolean needCheck;
                Object value = orgMap.get(orgPk);
                if (ObjectUtils.isEmpty(value)) {
                    needCheck = SystemParameterHelper.getAppBooleanParam(appId, orgPk, this.isAr ? "ar_008" : "ap_008");
                    orgMap.put(orgPk, needCheck);
                } else {
                    needCheck = (boolean) value;
                }
                if (needCheck) {
                    // The account book is checked only when a scheme exists, so at most one reason
                    // is reported per entity on submit.
                    String message = this.chkScheme(orgPk);
                    if (message == null) {
                        message = this.chkAccountBook(info, orgPk);
                    }
                    if (message != null) {
                        String msg = String.format(ResManager.loadKDString("结算组织“%1$s”结束初始化失败，不满足对账条件：%2$s",
                                "ReconcileBaseValidator_0", "fi-arapcommon", new Object[0]), orgName
                                , message);
                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            } else {
                // Without the submit parameter gate, the scheme and book checks run independently
                // and each may add its own error.
                this.chkScheme(dataEntity, orgPk, orgName);
                this.chkAccountBook(dataEntity, info, orgPk, orgName);
            }
        }

    }

    /**
     * Returns null when an enabled scheme visible to the org exists, otherwise the reason text.
     */
    private String chkScheme(long orgPk) {
        String message = null;
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
        // The base-data filter limits the query to schemes that the org may use.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(ReconcileBaseValidator.ENTITY_FRM_RECONCILIATION_SCHEME, orgPk);
        if (!QueryServiceHelper.exists(ReconcileBaseValidator.ENTITY_FRM_RECONCILIATION_SCHEME, new QFilter[]{qFilter, orgFilter})) {
            message = ResManager.loadKDString("对账方案不存在或未启用，请维护。", "ReconcileBaseValidator_1"
                    , "fi-arapcommon", new Object[0]);
        }
        return message;
    }

    /**
     * Returns the first failing reason in this order: book missing, GL not finished initializing,
     * period type mismatch, GL current period before the entity's start period; returns null if
     * all pass.
     */
    private String chkAccountBook(DynamicObject info, long orgPk) {
        String message = null;
        QFilter qFilter = new QFilter("org", "=", orgPk);
        // Only books whose book type has account type "1" are matched.
        qFilter.and(new QFilter("bookstype.accounttype", "=", ReconcileBaseValidator.BD_BOOKSTYPE));
        String selector = "periodtype, curperiod, isendinit";
        DynamicObject accountBook = BusinessDataServiceHelper.loadSingleFromCache(
                ReconcileBaseValidator.ENTITY_GL_ACCOUNTBOOK, selector, new QFilter[]{qFilter});
        if (ObjectUtils.isEmpty(accountBook)) {
            message = ResManager.loadKDString("会计账簿不存在或未启用，请维护。", "ReconcileBaseValidator_2"
                    , "fi-arapcommon", new Object[0]);
        } else if (!accountBook.getBoolean("isendinit")) {
            message = ResManager.loadKDString("总账没有结束初始化。", "ReconcileBaseValidator_3", "fi-arapcommon"
                    , new Object[0]);
        } else if (!Objects.equals(info.getLong("periodtype.id"), accountBook.getLong("periodtype.id"))) {
            message = ResManager.loadKDString("会计账簿期间类型与结算组织不一致，请修改。",
                    "ReconcileBaseValidator_4", "fi-arapcommon", new Object[0]);
        } else {
            Long curPeriodPk = accountBook.getLong("curperiod.id");
            DynamicObject startPeriod = info.getDynamicObject("startperiod");
            DynamicObject curPeriod = BusinessDataServiceHelper.loadSingleFromCache(
                    curPeriodPk, "bd_period", "periodyear, periodnumber");
            // Passes when the GL current period is after the start period or is the same period
            // record; for example, equal primary keys pass even though after() alone would fail.
            if (!PeriodHelper.after(curPeriod, startPeriod)
                    && !startPeriod.getPkValue().equals(curPeriodPk)) {
                String bizAppName = AppMetadataCache.getAppInfo(this.isAr ? "ar" : "ap").getName().getLocaleValue();
                message = ResManager.loadKDString("会计账簿的当前期间应大于等于%s启用期间。", "ReconcileBaseValidator_5"
                        , "fi-arapcommon", new Object[]{bizAppName});
            }
        }
        return message;
    }

    /**
     * 根据结算组织校验对账方案
     */
    private void chkScheme(ExtendedDataEntity dataEntity, long orgPk, String orgName) {
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(ReconcileBaseValidator.ENTITY_FRM_RECONCILIATION_SCHEME, orgPk);
        if (!QueryServiceHelper.exists(ReconcileBaseValidator.ENTITY_FRM_RECONCILIATION_SCHEME, new QFilter[]{qFilter, orgFilter})) {
            String message = ResManager.loadKDString("结算组织：%s 的对账方案不存在或未启用，请维护。",
                    "ReconcileBaseValidator_6", "fi-arapcommon", new Object[]{orgName});
            this.addErrorMessage(dataEntity, message);
        }
    }

    /**
     * 根据结算组织校验会计主账簿
     */
    private void chkAccountBook(ExtendedDataEntity dataEntity, DynamicObject info, long orgPk, String orgName) {
        // Unlike the submit path, this path uses the org's master book from GLUtils rather than a
        // filtered query.
        DynamicObject accountBook = GLUtils.getAccountBook4Master(orgPk);
        if (ObjectUtils.isEmpty(accountBook)) {
            String message = ResManager.loadKDString("结算组织：%s 的会计主账簿不存在或未启用，请维护。",
                    "ReconcileBaseValidator_7", "fi-arapcommon", new Object[]{orgName});
            this.addErrorMessage(dataEntity, message);
        } else if (!accountBook.getBoolean("isendinit")) {
            String message = ResManager.loadKDString("结算组织：%s 总账没有结束初始化。",
                    "ReconcileBaseValidator_8", "fi-arapcommon", new Object[]{orgName});
            this.addErrorMessage(dataEntity, message);
        } else {
            // A period type mismatch adds an error but does not stop the range check below, so one
            // entity can get both errors.
            if (!Objects.equals(info.getLong("periodtype.id"), accountBook.getLong("periodtype.id"))) {
                String message = ResManager.loadKDString("结算组织：%s 会计主账簿期间类型与结算组织不一致，请修改。",
                        "ReconcileBaseValidator_9", "fi-arapcommon", new Object[]{orgName});
                this.addErrorMessage(dataEntity, message);
            }

            DynamicObject startPeriod = info.getDynamicObject("startperiod");
            DynamicObject glStartPeriod = BusinessDataServiceHelper.loadSingleFromCache(
                    accountBook.getLong("startperiod.id"), "bd_period", "periodyear, periodnumber");
            DynamicObject glCurPeriod = BusinessDataServiceHelper.loadSingleFromCache(
                    accountBook.getLong("curperiod.id"), "bd_period", "periodyear, periodnumber");
            // The entity's start period must lie in the inclusive range from the GL start period
            // to the GL current period; a start period before the GL start or after the GL current
            // period fails.
            if (!PeriodHelper.afterEquals(startPeriod, glStartPeriod)
                    || !PeriodHelper.beforeEquals(startPeriod, glCurPeriod)) {
                String bizAppName = AppMetadataCache.getAppInfo(this.isAr ? "ar" : "ap").getName().getLocaleValue();
                String message =
                        String.format(ResManager.loadKDString("结算组织：%1$s %2$s启用期间不在对应会计主账簿的启用期间与当前期间范围内，不允许操作。",
                                        "ReconcileBaseValidator_10",
                                        "fi-arapcommon", new Object[0]), orgName, bizAppName);
                this.addErrorMessage(dataEntity, message);
            }
        }
    }

}
