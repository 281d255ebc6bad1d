/*
 * Blocks saving bills for an org whose AP/AR initialisation is unfinished, and checks each bill's
 * date against the org's start date. Period bills must be dated before the start date. Other bills
 * must be dated on or after it, except ap_finapbill. Initialisation state is cached per org for
 * the life of the validator.
 */
package kd.fi.arapcommon.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 交易系统开始工作前，除维护交易系统期初数据的期初单据外，其他业务单据均为不能保存
 */
public class BillAppStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            // Bills without an org are not checked at all.
            if (org == null) {
                continue;
            }
            Object orgId = org.getPkValue();
            // The org primary key is cast to Long, so it must be a Long value.
            InitHelper initHelper = getInitHelper((Long) orgId);
            if (!initHelper.isFinishSetting()) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("%s没有进行初始化设置，不允许保存单据。", "BillAppStatusValidator_0", "fi-arapcommon", new Object[0]), DynamicObjectHelper.getLocalStringValue(org, "name")));
                continue;
            }
            // The date is issuedate for ap_invoice and bizdate otherwise; with no date, the date
            // checks are skipped.
            Date bizDate = getBizDate(bill);
            if (bizDate == null) {
                continue;
            }
            if (isPeriodBill(bill)) {
                Date startDate = initHelper.getStartDate();
                // A period bill dated exactly on the start date counts as on or after it and is
                // rejected.
                if (startDate != null && DateUtils.compareTo(bizDate, startDate) >= 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("不允许保存启用日期之后的期初单据。", "BillAppStatusValidator_1", "fi-arapcommon", new Object[0]));
                    continue;
                }
            } else {
                Date startDate = initHelper.getStartDate();
                // A business bill dated exactly on the start date passes; ap_finapbill is never
                // checked here.
                if (startDate != null && bizDate.compareTo(startDate) < 0 && !"ap_finapbill".equals(entityKey)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("不允许保存启用日期之前的业务单据。", "BillAppStatusValidator_3", "fi-arapcommon", new Object[0]));
                    continue;
                }
            }

        }
    }

    /**
     * One InitHelper per org id, so later bills of the same org reuse it instead of building a new
     * one.
     */
    private Map<Long, InitHelper> initHelperCache = new HashMap<>();

    private InitHelper getInitHelper(Long orgId) {
        if (initHelperCache.get(orgId) != null) {
            return initHelperCache.get(orgId);
        }
        // Any entityKey containing "ap_" uses ap_init; every other key uses ar_init.
        InitHelper initHelper = new InitHelper(orgId, entityKey.contains("ap_") ? "ap_init" : "ar_init");
        initHelperCache.put(orgId, initHelper);
        return initHelper;
    }

    private boolean isPeriodBill(DynamicObject bill) {
        String entityKey = bill.getDataEntityType().getName();
        // Invoices are never treated as period bills, whatever their isperiod value.
        if ("ap_invoice".equals(entityKey) || "ar_invoice".equals(entityKey)) {
            return false;
        } else {
            return bill.getBoolean("isperiod");
        }
    }

    private Date getBizDate(DynamicObject bill) {
        String entityKey = bill.getDataEntityType().getName();
        if ("ap_invoice".equals(entityKey)) {
            return bill.getDate("issuedate");
        }
        return bill.getDate("bizdate");
    }
}
