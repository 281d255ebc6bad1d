/*
 * Resolves invoice-cloud settings: the service domain, built from standard-setting key/value
 * records, and the client configuration for a tax number or an organization, in either an
 * organization mode or a group mode chosen by a standard setting. Lookups check ConfigCache first,
 * under region names made of an entity number, "::" and a suffix. On a miss they query through
 * BusinessDataServiceHelper, convert the record into an InvoiceCloudCfg and write it back to the
 * cache. A tax-number lookup can fall back to an organization-id lookup, which hands off to the
 * InvoiceConfigPattern value picked by isGroupPattern. A missing or disabled configuration raises
 * a KDBizException with a localized message.
 */
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.ErStdConfig;
import kd.fi.arapcommon.util.StringUtils;

/**
 * @Description 发票云参数配置处理类
 */
public class KingdeeInvoiceCloudConfig {

    private static Log logger = LogFactory.getLog(HttpServiceHelper.class);

    /**
     * 单据元数据
     */
    public static final String METADATA_NUMBER = "er_bd_kdinvoicecloudcfg";

    /**
     * Group-mode configuration entity; getConfig(String, Long) and getErConfigByOrg query it
     * instead of METADATA_NUMBER when isGroupPattern returns true.
     */
    public static final String METADATA_GROUPNUMBER = "er_bd_kdinvoicecloudcfgct";
    /**
     * 标准设置元数据
     */
    private static final String ER_STDCONFIG = "er_stdconfig";
    /**
     * 是否生产环境，true否，false是
     */
    private static final String NOT_PROD = "invoicecloud.not_prod";
    /**
     * 测试环境域名
     */
    private static final String DOMAIN_TEST = "invoicecloud.domain_test";
    /**
     * 正式环境域名
     */
    private static final String DOMAIN_PROD = "invoicecloud.domain_prod";
    /**
     * 代开发票发票云域名
     */
    private static final String DOMAIN_ARISSUE = "invoicecloud.domain_arissue";

    /**
     * 应付收票发票云域名
     */
    private static final String DOMAIN_APCOLLECT = "invoicecloud.domain_apcollect";

    /**
     * 获取发票云域名
     */
    public static String getDomain() {
        // The domain lives under region "er_stdconfig::invoicecloud", key "domain". Once it has
        // been put, later calls return it without reading the standard settings again.
        String domain = ConfigCache.get(KingdeeInvoiceCloudConfig.ER_STDCONFIG + "::" + "invoicecloud", "domain", String.class);
        
	        if (ObjectUtils.isEmpty(domain)) {
	            Map<String, String> stdconfigMap = KingdeeInvoiceCloudConfig.loadConfigs();
	            if (ObjectUtils.isEmpty(stdconfigMap.get(KingdeeInvoiceCloudConfig.DOMAIN_ARISSUE))) {
	            	// 如果代开发票自建云域名不存在，取通用域名
	            	 boolean not_prod = false;
	                 // not_prod stays false when the setting is absent or empty, so production is
	                 // the default. Boolean.parseBoolean gives true only for "true", ignoring
	                 // case; any other text also selects production.
	                 if (!ObjectUtils.isEmpty(stdconfigMap.get(KingdeeInvoiceCloudConfig.NOT_PROD))) {
	                	 not_prod = Boolean.parseBoolean(stdconfigMap.get(KingdeeInvoiceCloudConfig.NOT_PROD));
	                 }
	                 String domain_test = stdconfigMap.get(KingdeeInvoiceCloudConfig.DOMAIN_TEST);
	                 String domain_prod = stdconfigMap.get(KingdeeInvoiceCloudConfig.DOMAIN_PROD);
	                 domain = not_prod ? domain_test : domain_prod;
	                 domain = "https://" + domain;
	              } else {
	            	  domain = stdconfigMap.get(KingdeeInvoiceCloudConfig.DOMAIN_ARISSUE);
	              }
	           
	            // The cache stores whichever branch produced the value, so a later change to these
	            // settings is not seen while the entry remains.
	            ConfigCache.put(KingdeeInvoiceCloudConfig.ER_STDCONFIG+ "::" + "invoicecloud", "domain", domain);
	        }
        return domain;
    }

    /**
     * 应付获取发票云域名
     */
    public static String getDomain4AP() {
        // Same resolution as getDomain, but it checks DOMAIN_APCOLLECT first and caches under its
        // own key "apdomain", so the payable domain and the issuing domain never overwrite each
        // other.
        String domain = ConfigCache.get(KingdeeInvoiceCloudConfig.ER_STDCONFIG + "::" + "invoicecloud", "apdomain", String.class);

        if (ObjectUtils.isEmpty(domain)) {
            Map<String, String> stdconfigMap = KingdeeInvoiceCloudConfig.loadConfigs();
            if (ObjectUtils.isEmpty(stdconfigMap.get(DOMAIN_APCOLLECT))) {
                // 如果应付收票域名不存在，取通用域名
                boolean not_prod = false;
                if (!ObjectUtils.isEmpty(stdconfigMap.get(KingdeeInvoiceCloudConfig.NOT_PROD))) {
                    not_prod = Boolean.parseBoolean(stdconfigMap.get(KingdeeInvoiceCloudConfig.NOT_PROD));
                }
                String domain_test = stdconfigMap.get(KingdeeInvoiceCloudConfig.DOMAIN_TEST);
                String domain_prod = stdconfigMap.get(KingdeeInvoiceCloudConfig.DOMAIN_PROD);
                domain = not_prod ? domain_test : domain_prod;
                domain = "https://" + domain;
            } else {
                domain = stdconfigMap.get(DOMAIN_APCOLLECT);
            }

            ConfigCache.put(KingdeeInvoiceCloudConfig.ER_STDCONFIG+ "::" + "invoicecloud", "apdomain", domain);
        }
        return domain;
    }

    /**
     * 加载标准设置配置项
     */
    public static Map<String, String> loadConfigs() {
        // One query with an "in" filter fetches all five setting keys. The returned map holds only
        // keys that have a record, so callers get null for absent ones.
        List<String> keys = new ArrayList<>();
        Map<String, String> map = new HashMap<>();

        keys.add(KingdeeInvoiceCloudConfig.NOT_PROD);
        keys.add(KingdeeInvoiceCloudConfig.DOMAIN_TEST);
        keys.add(KingdeeInvoiceCloudConfig.DOMAIN_PROD);
        keys.add(KingdeeInvoiceCloudConfig.DOMAIN_ARISSUE);
        keys.add(KingdeeInvoiceCloudConfig.DOMAIN_APCOLLECT);
        QFilter qf = new QFilter("key", "in", keys);
        Map<Object, DynamicObject> stdconfigMap = BusinessDataServiceHelper.loadFromCache(KingdeeInvoiceCloudConfig.ER_STDCONFIG, "key, value", new QFilter[]{qf});
        if (!ObjectUtils.isEmpty(stdconfigMap)) {
            for (DynamicObject stdconfig : stdconfigMap.values()) {
                String key = stdconfig.getString("key");
                String value = stdconfig.getString("value");
                // Values are trimmed so stray whitespace in the settings cannot leak into URLs or
                // the boolean parse. A null value is kept as a null entry.
                if (value != null) {
                    value = value.trim();
                }

                // If two records share a key, the one iterated later overwrites the earlier.
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Builds an unsaved DynamicObject of the organization-mode entity type from the tax-number
     * lookup, copying every InvoiceCloudCfg field into its matching property.
     */
    public static DynamicObject getClientConfig(String taxRegNum) {
        InvoiceCloudCfg vo = KingdeeInvoiceCloudConfig.getConfig(taxRegNum);
        DynamicObject config = null;
        if (vo != null) {
            logger.info("getClientConfig.vo:" + vo.getClientId());
            config = new DynamicObject(EntityMetadataCache.getDataEntityType(METADATA_NUMBER));
            config.set("taxregnum", vo.getTaxRegnum());
            config.set("client_id", vo.getClientId());
            config.set("client_secret", vo.getClientSecret());
            config.set("encrypt_key", vo.getEncryptKey());
            config.set("reimed_ci", vo.getReimedCi());
            config.set("namenotmatch_ci", vo.getNameNotMatchCi());
            config.set("taxnumnotmatch_ci", vo.getTaxNumNotMatchCi());
            config.set("checknotpass_ci", vo.getCheckNotPassCi());
            config.set("buyernamele5_ci", vo.getBuyerNameLessEqual5Ci());
            config.set("firmname", vo.getFirmname());

            logger.info("getClientConfig.config:" + config.getString("client_id"));
            // Client id, secret and encryption key must all be non-empty. Because transferCfgInfo
            // trims them, a value made only of spaces also fails this check and raises the
            // maintenance message for the tax number.
            if (StringUtils.isEmpty(config.getString("client_id")) ||
                    StringUtils.isEmpty(config.getString("client_secret")) ||
                    StringUtils.isEmpty(config.getString("encrypt_key"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("请前往“基础资料>财务数据>发票云配置”维护企业税号“%s”的相关配置信息。", "KingdeeInvoiceCloudConfig_0", "fi-arapcommon", new Object[0]), taxRegNum));
            }
        }
        return config;
    }

    /**
     * 获取发票云配置参数
     */
    public static String getTicketParam(String taxRegNum) {

        InvoiceCloudCfg configBO = KingdeeInvoiceCloudConfig.getConfig(taxRegNum);

        // Encodes the five flags as a five-character string in a fixed order: reimbursed, name
        // mismatch, tax-number mismatch, check not passed, buyer name of five or fewer. Example:
        // true,false,false,true,false gives "10010". A missing configuration has already thrown
        // inside getConfig.
        return (configBO.getReimedCi() ? "1" : "0")
                + (configBO.getNameNotMatchCi() ? "1" : "0")
                + (configBO.getTaxNumNotMatchCi() ? "1" : "0")
                + (configBO.getCheckNotPassCi() ? "1" : "0")
                + (configBO.getBuyerNameLessEqual5Ci() ? "1" : "0");
    }

    /**
     * Same flag string, but the configuration is resolved from an organization id through the
     * pattern-specific lookup.
     */
    public static String getTicketParam(Long companyId) {

        InvoiceCloudCfg configBO = KingdeeInvoiceCloudConfig.getConfig(companyId);

        return (configBO.getReimedCi() ? "1" : "0")
                + (configBO.getNameNotMatchCi() ? "1" : "0")
                + (configBO.getTaxNumNotMatchCi() ? "1" : "0")
                + (configBO.getCheckNotPassCi() ? "1" : "0")
                + (configBO.getBuyerNameLessEqual5Ci() ? "1" : "0");
    }

    /**
     * 根据税号获取发票云配置
     */
    public static InvoiceCloudCfg getConfig(String taxRegNum) {
        // Passes no organization, so a missing tax-number configuration throws instead of falling
        // back.
        return getConfig(taxRegNum, null);
    }

    /**
     * 根据税号获取发票云配置，税号无配置且传入组织时按组织获取
     */
    public static InvoiceCloudCfg getConfig(String taxRegNum, Long businessOrgId) {
        // 到缓存里获取
        InvoiceCloudCfg invoiceCloudCfgBO = ConfigCache.get(KingdeeInvoiceCloudConfig.METADATA_NUMBER + "::" + "taxregnum", taxRegNum, InvoiceCloudCfg.class);
        // 过滤启用的发票云
        QFilter[] filters = new QFilter[]{new QFilter("taxregnum", "=", taxRegNum), new QFilter("enable", "=", true)};
        // In group mode the cached object is not returned early; the group entity is queried every
        // time, and the result is still written to the tax-number cache below.
        DynamicObject config=null;
        if (isGroupPattern()) {
            config = BusinessDataServiceHelper.loadSingleFromCache(KingdeeInvoiceCloudConfig.METADATA_GROUPNUMBER, filters);
        } else {
            // Only organization mode returns the cached configuration without a query.
            if(invoiceCloudCfgBO !=null) {
                return invoiceCloudCfgBO;
            }
            // 查询配置
            config = BusinessDataServiceHelper.loadSingleFromCache(KingdeeInvoiceCloudConfig.METADATA_NUMBER, filters);
        }
        // The organization fallback applies only when a caller passes an organization id and no
        // enabled record matches the tax number; that path throws its own message if the
        // organization has no configuration either.
        if (businessOrgId != null && EmptyUtils.isEmpty(config)){
            return getConfig(businessOrgId);
        }
        // Reached with a null config only when no organization id was given.
        if (config == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("企业税号“%s”的发票云配置不存在或未启用，请检查。", "KingdeeInvoiceCloudConfig_2", "fi-arapcommon", new Object[0]), taxRegNum));
        }
        invoiceCloudCfgBO = transferCfgInfo(config);
        // 放入缓存
        ConfigCache.put(KingdeeInvoiceCloudConfig.METADATA_NUMBER + "::" + "taxregnum", taxRegNum, invoiceCloudCfgBO);
        return invoiceCloudCfgBO;
    }

    public static InvoiceCloudCfg getConfig(DynamicObject organization) {
        logger.info("getConfig org对象方法");
        // The primary key is cast to Long, so the organization object must carry a Long key.
        long orgPk = (Long) organization.getPkValue();
        String taxRegNum = ConfigCache.get(KingdeeInvoiceCloudConfig.METADATA_NUMBER + "::" + "org", String.valueOf(orgPk), String.class);
        // 缓存存在则获取缓存配置
        if (!ObjectUtils.isEmpty(taxRegNum)) {
            // 到缓存里获取
            InvoiceCloudCfg invoiceCloudCfgBO = ConfigCache.get(KingdeeInvoiceCloudConfig.METADATA_NUMBER + "::" + "taxregnum", taxRegNum, InvoiceCloudCfg.class);
            // Two cache levels are used here: organization id to tax number, then tax number to
            // configuration. Both must hit to skip the query.
            if (invoiceCloudCfgBO != null) {
                return invoiceCloudCfgBO;
            }
        }
        InvoiceCloudCfg invoiceCloudCfgBO;
        // 缓存不存在时查询
        // 过滤启用的发票云配置
        QFilter[] filters = new QFilter[]{
                new QFilter("org.id", "=", orgPk),
                new QFilter("enable", "=", true)};
        // 查询
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(KingdeeInvoiceCloudConfig.METADATA_NUMBER, filters);
        // The error names the organization by its localized display name.
        if (config == null) {
            String message = String.format(ResManager.loadKDString("组织：%s ，未对接发票云，不允许操作。", "KingdeeInvoiceCloudConfig_1", "fi-arapcommon", new Object[0]), organization.getLocaleString("name").getLocaleValue());
            throw new KDBizException(message);
        }
        invoiceCloudCfgBO = transferCfgInfo(config);
        // 放入缓存（以组织为Key）
        ConfigCache.put(KingdeeInvoiceCloudConfig.METADATA_NUMBER + "::" + "org", String.valueOf(orgPk), invoiceCloudCfgBO.getTaxRegnum());
        // 放入缓存（以税号为Key）
        ConfigCache.put(KingdeeInvoiceCloudConfig.METADATA_NUMBER + "::" + "taxregnum", invoiceCloudCfgBO.getTaxRegnum(), invoiceCloudCfgBO);
        return invoiceCloudCfgBO;
    }

    /**
     * 将配置数据转换为InvoiceCloudCfg
     */
    public static InvoiceCloudCfg transferCfgInfo(DynamicObject config) {
        InvoiceCloudCfg invoiceCloudCfgBO = new InvoiceCloudCfg();
        invoiceCloudCfgBO.setTaxRegnum(config.getString("taxregnum"));
        // Client id, secret and key are trimmed, but tax number and firm name are copied as
        // stored. The three trimmed fields must be non-null or trim fails.
        invoiceCloudCfgBO.setClientId(config.getString("client_id").trim());
        invoiceCloudCfgBO.setClientSecret(config.getString("client_secret").trim());
        invoiceCloudCfgBO.setEncryptKey(config.getString("encrypt_key").trim());
        invoiceCloudCfgBO.setReimedCi(config.getBoolean("reimed_ci"));
        invoiceCloudCfgBO.setNameNotMatchCi(config.getBoolean("namenotmatch_ci"));
        invoiceCloudCfgBO.setTaxNumNotMatchCi(config.getBoolean("taxnumnotmatch_ci"));
        invoiceCloudCfgBO.setCheckNotPassCi(config.getBoolean("checknotpass_ci"));
        invoiceCloudCfgBO.setBuyerNameLessEqual5Ci(config.getBoolean("buyernamele5_ci"));
        invoiceCloudCfgBO.setFirmname(config.getString("firmname"));

        return invoiceCloudCfgBO;
    }

    public static InvoiceConfigPattern getInvoiceConfigPattern() {
        // The raw setting is read here only for the log line. The choice itself comes from
        // isGroupPattern, which reads the setting again.
        String result = ErStdConfig.get("invoicecloud.configpattern");
        logger.info("InvoiceConfigPattern: " + result);
        if (isGroupPattern()) {
            return  kd.fi.arapcommon.business.piaozone.kingdee.InvoiceConfigPattern.groupPattern;
        } else {
            return  kd.fi.arapcommon.business.piaozone.kingdee.InvoiceConfigPattern.orgPattern;
        }
    }

    public static boolean isGroupPattern() {
        //返回true 为集团  false 为组织
        String result = ErStdConfig.get("invoicecloud.configpattern");
        logger.info("InvoiceConfigPattern: " + result);
        // Only "2", after trimming, selects group mode. Empty, missing or any other value selects
        // organization mode. Example: " 2 " gives true, "1" gives false.
        return StringUtils.isNotEmpty(result) && "2".equals(result.trim());
    }
    /**
     * 根据组织id获取发票云配置
     */
    public static InvoiceCloudCfg getConfig(Long organizatId){
        logger.info("getConfig 组织id方法触发");
        // The lookup is delegated to the mode-specific enum value. A null result loads the bos_org
        // record only to put the organization's name into the error message.
        InvoiceCloudCfg config = getInvoiceConfigPattern().getConfig(organizatId);
        if (config==null){
            DynamicObject organization = BusinessDataServiceHelper.loadSingle(organizatId, "bos_org");
            String message = String.format(ResManager.loadKDString("组织：%s ，未对接发票云，不允许操作。", "KingdeeInvoiceCloudConfig_1", "fi-arapcommon", new Object[0]), organization.getString("name"));
            throw new KDBizException(message);
        }
        logger.info(config.toString());
        return config;
    }
    /**
     * 是否同步附件到单据
     */
    public static boolean syncInvoiceAttachmentToBill() {
        // Reads the boolean setting on every call; nothing is cached here.
        return ErStdConfig.getBoolean("invoicecloud.syncattachmenttobill");
    }

    /**
     * 发票下载地址
     */
    public static String getInvoiceAttachmentAPIURL() {
        boolean notProd = ErStdConfig.getBoolean("invoicecloud.not_prod");
        // Chooses the test or production attachment API by the same not_prod setting that drives
        // the domain choice.
        return notProd ? ErStdConfig.get("invoicecloud.attachmentapi_test") : ErStdConfig.get("invoicecloud.attachmentapi_prod");
    }

    //同一组织存在多条配置时，后加载的配置覆盖先加载的配置
    public static Map<Long, DynamicObject> getErConfigByOrg(Set<Long> orgIds) {

        // In organization mode, records are matched directly on org.id within the given set and
        // must be enabled. Only the two listed properties are loaded.
        if (!KingdeeInvoiceCloudConfig.isGroupPattern()) {
            QFilter[] filters = new QFilter[]{new QFilter("org.id", "in", orgIds), new QFilter("enable", "=", Boolean.TRUE)};
            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache(KingdeeInvoiceCloudConfig.METADATA_NUMBER, "identicalpartyinvcom,org", filters);
            Map<Long, DynamicObject> configByOrg = new HashMap<>(8);
            for (Map.Entry<Object, DynamicObject> configEntry : configMap.entrySet()) {
                DynamicObject config = configEntry.getValue();
                // Keyed by the record's organization id; a later record for the same organization
                // replaces the earlier one in the HashMap.
                configByOrg.put(config.getLong("org.id"), config);
            }
            return configByOrg;
        } else {
            // In group mode, the organization list is converted into a base-data filter for the
            // group entity rather than a direct org.id match.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(KingdeeInvoiceCloudConfig.METADATA_GROUPNUMBER, new ArrayList<>(orgIds), Boolean.TRUE);
            QFilter enableQFilter = new QFilter("enable", "=", Boolean.TRUE);
            //按组织、修改时间排序，同一组织保留最后修改的配置
            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache(KingdeeInvoiceCloudConfig.METADATA_GROUPNUMBER,
                    "identicalpartyinvcom,org", new QFilter[]{baseDataFilter, enableQFilter}, "org,modifytime");
            Map<Long, DynamicObject> configByOrg = new HashMap<>(8);
            for (Map.Entry<Object, DynamicObject> configEntry : configMap.entrySet()) {
                DynamicObject config = configEntry.getValue();
                // Relies on the query's org and modifytime ordering, so the last put for each
                // organization is its latest-modified record.
                configByOrg.put(config.getLong("org.id"), config);
            }
            return configByOrg;
        }
    }

}
