/*
 * Two strategies load the invoice-cloud settings for an invoicing organisation, each returning an
 * InvoiceCloudCfg, or null when no enabled record is found. orgPattern reads the enabled record
 * bound directly to the organisation. groupPattern collects every enabled record the organisation
 * can see under base-data control rules, ranks them and merges their tax numbers and firm names
 * into the top-ranked one. Both copy record fields through transferCfgInfo and set the requested
 * organisation id on the result.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.util.CommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云配置的获取方式
 */
enum InvoiceConfigPattern {
    // 组织
    orgPattern {
        // Loads from cache the one enabled er_bd_kdinvoicecloudcfg record whose org id equals
        // invoiceOrgId.
        @Override
        InvoiceCloudCfg getConfig(Long invoiceOrgId) {
            QFilter[] filters = new QFilter[2];
            filters[0] = new QFilter("org.id", "=", invoiceOrgId);
            filters[1] = new QFilter("enable", "=", true);
            DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("er_bd_kdinvoicecloudcfg", filters);
            if (config == null) {
                return null;
            }
            InvoiceCloudCfg invoiceCloudCfgBO = transferCfgInfo(config);
            invoiceCloudCfgBO.setInvoiceOrgId(invoiceOrgId);
            return invoiceCloudCfgBO;
        }
    },
    // 多维度
    groupPattern {
        @Override
        InvoiceCloudCfg getConfig(Long invoiceOrgId) {
            // The base-data filter limits er_bd_kdinvoicecloudcfgct records to those the
            // organisation may use under their control strategies.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_bd_kdinvoicecloudcfgct", invoiceOrgId);
            QFilter enableQFilter = new QFilter("enable", "=", true);
            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfgct", new QFilter[]{baseDataFilter, enableQFilter});
            if (configMap == null || configMap.isEmpty()) {
                return null;
            }
            // 取多维度配置时，优先取当前组织创建的配置，其次取控制策略为7的配置
            Collection<DynamicObject> configs = configMap.values();
            // Records created by invoiceOrgId come first, then records with ctrlstrategy "7", then
            // the rest by modifytime, newest first. Example: if A was created by another
            // organisation with strategy 7 and B was created by this organisation with strategy 5,
            // B ranks ahead of A despite A's strategy.
            List<DynamicObject> sortList = configs.stream()
                    .sorted((c1, c2) -> {
                        Long createOrg1 = CommonUtils.getPk(c1.getDynamicObject("createorg"));
                        Long createOrg2 = CommonUtils.getPk(c2.getDynamicObject("createorg"));
                        if (Objects.equals(createOrg1, invoiceOrgId) && !Objects.equals(createOrg2, invoiceOrgId)) {
                            return -1;
                        }
                        if (Objects.equals(createOrg2, invoiceOrgId) && !Objects.equals(createOrg1, invoiceOrgId)) {
                            return 1;
                        }
                        String ctlStrategy1 = c1.getString("ctrlstrategy");
                        String ctlStrategy2 = c2.getString("ctrlstrategy");
                        if (StringUtils.equals(ctlStrategy1, "7") && !StringUtils.equals(ctlStrategy2, "7")) {
                            return -1;
                        }
                        if (StringUtils.equals(ctlStrategy2, "7") && !StringUtils.equals(ctlStrategy1, "7")) {
                            return 1;
                        }
                        // 根据修改时间排序，修改时间晚的放前面
                        Date modifyDate1 = c1.getDate("modifytime");
                        Date modifyDate2 = c2.getDate("modifytime");
                        // The arguments are swapped to give descending order. Because dateCompare
                        // puts null first, reversing it puts records with no modifytime last.
                        return dateCompare(modifyDate2, modifyDate1);
                    })
                    .collect(Collectors.toList());
            // sortList cannot be empty here because configMap was checked above, so mainConfig is
            // the top-ranked record.
            DynamicObject mainConfig = sortList.stream().findFirst().orElse(null);
            // 适配税号
            InvoiceCloudCfg invoiceCloudCfgBO = transferCfgInfo(mainConfig);
            if (invoiceCloudCfgBO != null) {
                invoiceCloudCfgBO.setInvoiceOrgId(invoiceOrgId);
                // Blank values become empty strings rather than being dropped, so the n-th segment
                // of both joined strings belongs to the same record. Example: tax numbers "A",
                // blank and "C" give "A==C", and the main record's value always comes first.
                String taxRegNums = sortList.stream()
                        .map(config -> StringUtils.defaultIfBlank(config.getString("taxregnum"), ""))
                        .collect(Collectors.joining("="));

                String firmnames = sortList.stream()
                        .map(config -> StringUtils.defaultIfBlank(config.getString("firmname"), ""))
                        .collect(Collectors.joining("="));
                invoiceCloudCfgBO.setTaxRegnum(taxRegNums);
                invoiceCloudCfgBO.setFirmname(firmnames);
            }
            return invoiceCloudCfgBO;
        }
    };

    /**
     * 获取配置
     *
     * @param invoiceOrgId 发票组织
     * @return 发票云配置，未找到时为null
     */
    abstract InvoiceCloudCfg getConfig(Long invoiceOrgId);

    /**
     * Compares two dates in ascending order and accepts nulls: two nulls are equal, and a null
     * date ranks before any non-null date.
     */
    static int dateCompare(Date d1, Date d2) {
        if (d1 == null && d2 == null) {
            return 0;
        }
        if (d1 == null) {
            return -1;
        }
        if (d2 == null) {
            return 1;
        }
        return d1.compareTo(d2);
    }

    /**
     * Copies the settings of one config record into a new InvoiceCloudCfg, returning null for a
     * null record. client_id, client_secret and encrypt_key are trimmed, so these fields must be
     * non-null or a NullPointerException follows. The organisation id is left unset for the caller
     * to fill in.
     */
    public static InvoiceCloudCfg transferCfgInfo(DynamicObject config) {
        if (config == null) {
            return null;
        }
        InvoiceCloudCfg invoiceCloudCfgBO = new InvoiceCloudCfg();
        invoiceCloudCfgBO.setTaxRegnum(config.getString("taxregnum"));
        invoiceCloudCfgBO.setClientId(config.getString("client_id").trim());
        invoiceCloudCfgBO.setClientSecret(config.getString("client_secret").trim());
        invoiceCloudCfgBO.setEncryptKey(config.getString("encrypt_key").trim());
        invoiceCloudCfgBO.setReimedCi(config.getBoolean("reimed_ci"));//是否识别为已报销发票提醒
        invoiceCloudCfgBO.setNameNotMatchCi(config.getBoolean("namenotmatch_ci"));//是否购买方名称不匹配提醒
        invoiceCloudCfgBO.setTaxNumNotMatchCi(config.getBoolean("taxnumnotmatch_ci"));//是否购买方税号不匹配提醒
        invoiceCloudCfgBO.setCheckNotPassCi(config.getBoolean("checknotpass_ci"));//是否验真未通过提醒
        invoiceCloudCfgBO.setBuyerNameLessEqual5Ci(config.getBoolean("buyernamele5_ci"));//是否购买方名称过短提醒
        invoiceCloudCfgBO.setFirmname(config.getString("firmname"));
        return invoiceCloudCfgBO;
    }

}
