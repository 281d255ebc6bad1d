/*
 * Checks, before an organisation's receivable (isAr true) or payable period is closed, for bills
 * that are not finished up to the close date. It queries each bill entity, groups the matching
 * rows by bill status, and turns each group into a map with the keys message, entityKey,
 * billCount, closeDate and billStatus. getAllValidateInfos_old runs a fixed set of bill queries.
 * getAllValidateInfos instead walks the configured check items and filters each one by its
 * serialized condition and period property. bindFailedInfoToEntityEntry copies the maps into form
 * rows, and getListShowParameter rebuilds matching filters to open a list of the counted bills,
 * with "other" invoices carried as entity keys ending in "-OTHER".
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.CheckItemDetailInfo;
import kd.fi.arapcommon.vo.FilterColumnSetting;

/**
 * Every member is static and the class keeps no state apart from the constant below, so calls can
 * run in any order.
 */
public class CloseAccountHelper {

    /**
     * Invoice type value that marks "other" invoices; it is passed as the invoiceType custom
     * parameter when a list is opened for an entity key containing OTHER.
     */
    public final static String other = "OTHER";

    // 获取所有校验失败描述 返回列表
    public static List<Map<String, Object>> getAllValidateInfos_old(boolean isAr, long orgId, Date closeDate) {
        // Results are appended in a fixed order: financial bills, business bills, invoices,
        // liquidation bills, and finally income confirmation bills on the receivable side only.
        List<Map<String, Object>> failedInfos = new ArrayList<>();
        // 校验财务单据是否已完结
        failedInfos.addAll(getFinBillValidateInfos(isAr, orgId, closeDate));
        // 校验业务单据是否已完结
        failedInfos.addAll(getBusBillValidateInfos(isAr, orgId, closeDate));
        // 发票校验
        boolean isCheck = true;
        // Only the receivable side reads parameter ar_012, and a missing value counts as true. The
        // payable side keeps isCheck true and so always checks invoices on this path.
        if (isAr) {
            Object ar012 = SystemParameterHelper.getARAppParameter(orgId, "ar_012");
            isCheck = ar012 == null ? true : (boolean) ar012;
        }
        if (isCheck) {
            failedInfos.addAll(getInvoiceValidateInfos(isAr, orgId, closeDate));
        }
        // 校验折让是否已完结
        failedInfos.addAll(getLiquidationValidateInfos(isAr, orgId, closeDate));
        // 收入确认单单独校验
        if (isAr) {
            failedInfos.addAll(getRevCfmBillValidateInfos(orgId, closeDate));
        }
        return failedInfos;
    }

    // 获取财务单据 校验失败描述
    public static List<Map<String, Object>> getFinBillValidateInfos(boolean isAr, long orgId, Date closeDate) {
        // The third filter matches bills that are saved or submitted, or bills that are audited,
        // paid in CASH (paymode on receivable, purmode on payable) and whose settlestatus is not
        // settled. The upper date bound uses getDataFormat with false, as every upper bound in
        // this class does.
        QFilter[] filters = new QFilter[] {
            new QFilter("org", "=", orgId),
            new QFilter("bizdate", "<=", DateUtils.getDataFormat(closeDate, false)),
            new QFilter("billstatus", "in", new String[] {BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()})
                .or(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                    .and(isAr ? "paymode" : "purmode", "=", "CASH")
                    .and("settlestatus", "!=", "settled"))
        };
        // try-with-resources closes the query DataSet after getFailedInfos_old has grouped and
        // read it.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("arapcommon.CloseAccount.QueryFinBill",
            getEntity(isAr, "FinBill") , "id,billstatus", filters, null)) {
            return getFailedInfos_old(dataSet, isAr, "FinBill", closeDate);
        }
    }

    // 获取业务单据 校验失败描述
    public static List<Map<String, Object>> getBusBillValidateInfos(boolean isAr, long orgId, Date closeDate) {
        // Business bills fail only while saved or submitted; an audited business bill is never
        // counted here.
        QFilter[] filters = new QFilter[] {
            new QFilter("org", "=", orgId),
            new QFilter("bizdate", "<=", DateUtils.getDataFormat(closeDate, false)),
            new QFilter("billstatus", "in", new String[] {BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()}),
        };
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("arapcommon.CloseAccount.QueryBusBill",
            getEntity(isAr, "BusBill") , "billstatus", filters, null)) {
            return getFailedInfos_old(dataSet, isAr, "BusBill", closeDate);
        }
    }

    // 获取收入确认单 校验失败描述
    public static List<Map<String, Object>> getRevCfmBillValidateInfos(long orgId, Date closeDate) {
        QFilter[] filters = new QFilter[] {
            new QFilter("org", "=", orgId),
            new QFilter("bizdate", "<=", DateUtils.getDataFormat(closeDate, false)),
            new QFilter("billstatus", "in", new String[] {BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()}),
        };
        // The entity is fixed to ar_revcfmbill and isAr is passed as true, so the message text is
        // built for the receivable side.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("arapcommon.CloseAccount.QueryRevCfmBill",
            "ar_revcfmbill" , "billstatus", filters, null)) {
            return getFailedInfos_old(dataSet, true, "RevCfmBill", closeDate);
        }
    }

    // 获取发票 校验失败描述
    public static List<Map<String, Object>> getInvoiceValidateInfos(boolean isAr, long orgId, Date closeDate) {
        return getInvoiceValidateInfos(isAr, orgId, closeDate, null);
    }

    /**
     * Unlike the other fixed queries, this one also has a lower date bound. When currentDate is
     * null or empty, it is read from the currentdate field of the organisation's ar_closeaccount
     * or ap_closeaccount record. Receivable invoices are filtered on bizdate, payable ones on
     * issuedate.
     */
    public static List<Map<String, Object>> getInvoiceValidateInfos(boolean isAr, long orgId, Date closeDate, Date currentDate) {
        String propName;
        if (isAr) {
            propName = "bizdate";
            if (ObjectUtils.isEmpty(currentDate)) {
                DynamicObject info = QueryServiceHelper.queryOne("ar_closeaccount", "currentdate",
                        new QFilter[] { new QFilter("org.id", "=", orgId) });
                currentDate = info.getDate("currentdate");
            }
        } else {
            propName = "issuedate";
            if (ObjectUtils.isEmpty(currentDate)) {
                DynamicObject info = QueryServiceHelper.queryOne("ap_closeaccount", "currentdate",
                        new QFilter[] { new QFilter("org.id", "=", orgId) });
                currentDate = info.getDate("currentdate");
            }
        }
        // The period window runs from currentDate, formatted with true, to closeDate, formatted
        // with false, so only invoices of the open period are counted.
        QFilter[] filters = new QFilter[] {
                new QFilter("org", "=", orgId),
                new QFilter(propName, "<=", DateUtils.getDataFormat(closeDate, false)),
                new QFilter(propName, ">=", DateUtils.getDataFormat(currentDate, true)),
                new QFilter("billstatus", "in",
                        new String[] { BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue() }),
        };
        List<Map<String, Object>> failedInfos = new ArrayList<>();
        // A plain try/finally is used because dataSet is reassigned to the grouped result; the
        // finally closes whichever DataSet the variable holds last.
        DataSet dataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet("arapcommon.CloseAccount.QueryInvoice",
                    getEntity(isAr, "Invoice"), "billstatus,invoicetype", filters, null);
            // Grouping on both status and invoice type yields one row per pair. For example: (A,
            // OTHER) with count 2, (A, normal) with count 3, and (B, normal) with count 1.
            dataSet = dataSet.groupBy(new String[] { "billstatus", "invoicetype" }).count("count").finish();
            Map<String, Integer> countMap = new HashMap<>();
            // Rows are folded into countMap. Every type other than OTHER merges under the bare
            // status, and OTHER rows go under "status-OTHER". The example rows become A→3,
            // A-OTHER→2, B→1, so plain invoice types share one message per status.
            dataSet.forEach(row -> {
                String key = row.getString("billstatus");
                if ("OTHER".equals(row.getString("invoicetype"))) {
                    key = key + "-" + "OTHER";
                }
                // 同一个单据状态，统计进一个项里
                Integer count = countMap.get(key);
                count = count == null ? row.getInteger("count")
                        : count + row.getInteger("count");
                countMap.put(key, count);
            });
            String entity = getEntity(isAr, "Invoice");
            // Each map entry yields one message. A key containing OTHER gets an entity key like
            // ar_invoice-OTHER, and split("-")[0] recovers the status, so A-OTHER gives status A.
            // Status values must not contain a hyphen for this split to hold.
            for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
                String key = entry.getKey();
                String entityKey = entity;
                if (key.contains("OTHER")) {
                    entityKey = entityKey + "-" + "OTHER";
                }
                failedInfos.add(genDetailInfo(entityKey, closeDate,
                        key.split("-")[0], entry.getValue(), isAr));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return failedInfos;
    }


    // 获取折让 校验失败描述
    public static List<Map<String, Object>> getLiquidationValidateInfos(boolean isAr, long orgId, Date closeDate) {
        // Liquidation bills are bounded by liquidationdate, not bizdate, and only saved or
        // submitted ones count.
        QFilter[] filters = new QFilter[] {
            new QFilter("org", "=", orgId),
            new QFilter("liquidationdate", "<=", DateUtils.getDataFormat(closeDate, false)),
            new QFilter("billstatus", "in", new String[] {BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()}),
        };
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("arapcommon.CloseAccount.QueryLiquidation",
            getEntity(isAr, "liquidation"), "id,billstatus", filters, null)) {
            return getFailedInfos_old(dataSet, isAr, "liquidation", closeDate);
        }
    }

    // 获取单据对应实体
    private static String getEntity(boolean isAr, String bill) {
        // Maps a bill category to the receivable or payable entity number. RevCfmBill has only a
        // receivable entity, and an unknown category returns null.
        switch (bill) {
            case "Init":
                return isAr ? "ar_init" : "ap_init";
            case "FinBill":
                return isAr ? "ar_finarbill" : "ap_finapbill";
            case "BusBill":
                return isAr ? "ar_busbill" : "ap_busbill";
            case "Invoice":
                return isAr ? "ar_invoice" : "ap_invoice";
            case "liquidation":
                return isAr ? "ar_liquidation" : "ap_liquidation";
            case "RevCfmBill":
                return "ar_revcfmbill";
        }
        return null;
    }

    // 根据单据状态分类，获取所有失败描述
    private static List<Map<String, Object>> getFailedInfos_old(DataSet dataSet, boolean isAr, String bill, Date closeDate) {
        // Grouping by billstatus with a count column gives one row, and so one message, per
        // distinct status. A query with no matches yields an empty list.
        dataSet = dataSet.groupBy(new String[] { "billstatus" }).count("count").finish();
        List<Map<String, Object>> failedInfos = new ArrayList<>();
        dataSet.forEach(row -> {
            // The message names the whole entity and the number of bills in that status, not
            // individual bills.
            failedInfos.add(genDetailInfo(getEntity(isAr, bill), closeDate,
                    row.getString("billstatus"), row.getInteger("count"), isAr));
        });
        return failedInfos;
    }

    // 根据参数和单据统计数量，生成失败描述
    private static Map<String, Object> genDetailInfo(String entityKey, Date closeDate, String billStatus, int count, boolean isAr) {
        // msg description
        String failedBillDescription = null;
        // The description depends on the status. Saved and submitted bills get fixed texts. An
        // audited bill gets a text only for the two financial bill entities, and that text depends
        // on isAr. Any other status leaves the description null, which String.format prints as the
        // text null.
        if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
            failedBillDescription = ResManager.loadKDString("暂存未提交", "CloseAccountHelper_0", "fi-arapcommon");
        } else if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
            failedBillDescription = ResManager.loadKDString("提交待审核", "CloseAccountHelper_1", "fi-arapcommon");
        } else if (BillStatusEnum.AUDIT.getValue().equals(billStatus) &&
                ("ap_finapbill".equals(entityKey) || "ar_finarbill".equals(entityKey))) {
            failedBillDescription = isAr
                    ? ResManager.loadKDString("现销但未结算", "CloseAccountHelper_2", "fi-arapcommon")
                    : ResManager.loadKDString("现购但未结算", "CloseAccountHelper_3", "fi-arapcommon");
        }

        // msg date
        String closeDateDisplayName = DateUtils.formatString(closeDate, "yyyy-MM-dd");
        // msg title
        String entityLocaleName = null;
        // Keys containing OTHER, such as ar_invoice-OTHER, are not entity numbers, so a fixed
        // "other invoices" title is used instead of a metadata lookup.
        if (entityKey.contains("OTHER")) {
            entityLocaleName = ResManager.loadKDString("其它发票", "CloseAccountHelper_4", "fi-arapcommon");
        } else {
            entityLocaleName = MetadataServiceHelper.getDataEntityType(entityKey).getDisplayName().getLocaleValue();
        }
        // Msg: 截止XX，XX有X张是XXX的单据。
        String failedMessage = String.format(ResManager.loadKDString("截止%1$s，%2$s有%3$s张是%4$s的单据。", "CloseAccountHelper_5", "fi-arapcommon"),
            closeDateDisplayName, entityLocaleName, count, failedBillDescription);
        // These five keys are the contract read by bindFailedInfoToEntityEntry and by callers that
        // reopen lists of the counted bills.
        Map<String, Object> result = new HashMap<>();
        result.put("message", failedMessage);
        result.put("entityKey", entityKey);
        result.put("billCount", count);
        result.put("closeDate", closeDate);
        result.put("billStatus", billStatus);
        return result;
    }

    // 绑定校验失败数据
    public static void bindFailedInfoToEntityEntry(DynamicObject info, List<Map<String, Object>> failedInfos) {
        // Existing rows are cleared first, so a repeated validation replaces the earlier results
        // instead of appending to them.
        DynamicObjectCollection entry = info.getDynamicObjectCollection("entryentity");
        entry.clear();
        EntryProp prop = (EntryProp)info.getDataEntityType().getProperties().get("entryentity");
        // Rows are created from the entry's item type taken from the parent's metadata, so each
        // new row matches the entryentity schema.
        DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
        for (Map<String, Object> failedInfo : failedInfos) {
            DynamicObject entryObject = new DynamicObject(dt);
            entryObject.set("failedmessage", failedInfo.get("message"));
            entryObject.set("billtype", failedInfo.get("entityKey"));
            entryObject.set("count", failedInfo.get("billCount"));
            entryObject.set("duedate", failedInfo.get("closeDate"));
            entryObject.set("status", failedInfo.get("billStatus"));
            entry.add(entryObject);
        }
    }

    @Deprecated
    public static ListShowParameter getListShowParameter(boolean isAr, String entityKey, long orgId, String billStatus, Date duedate) {
        // Delegates with a null currentdate, which getListShowFilters places as given into the
        // lower date bound.
        return getListShowParameter(isAr, entityKey, orgId, billStatus, duedate, null);
    }

    // 获取详情显示参数
    public static ListShowParameter getListShowParameter(boolean isAr, String entityKey, long orgId, String billStatus, Date duedate, Date currentdate) {
        ListShowParameter listShowParameter = new ListShowParameter();
        // Any "-OTHER" suffix is cut off, so the form id is the real invoice entity.
        listShowParameter.setBillFormId(entityKey.split("-")[0]);

        // 设置过滤显示条件
        ListFilterParameter lfp = new ListFilterParameter();
        List<QFilter> filters = getListShowFilters(isAr, entityKey, orgId, duedate, billStatus, currentdate);
        // Invoice账单特殊处理
        if ("ap_invoice".equals(entityKey) || "ar_invoice".equals(entityKey)) {
            DynamicObjectCollection invoices = QueryServiceHelper.query(entityKey, "invoicetype", filters.toArray(new QFilter[0]));
            List<String> invoiceTypes = invoices.stream().map(inv -> inv.getString("invoicetype")).distinct().collect(Collectors.toList());
            filters = filters.stream().filter(f -> !"invoicetype".equals(f.getProperty())).collect(Collectors.toList());
            filters.add(new QFilter("invoicetype", "in", invoiceTypes));
        }
        lfp.setQFilters(filters);
        listShowParameter.setListFilterParameter(lfp);

        // 设置自定义参数
        Map<String, Object> customParams = new HashMap<>(8);
        // The common filter columns are built from the filters after the invoice substitution and
        // from the entity key without its suffix.
        customParams.put("commonfiltercolumns", FilterColumnHelper.toMap(getCommonFilterSetting(isAr, filters, entityKey.split("-")[0], orgId, duedate)));
        // 列表，超链接打开
        customParams.put("isopenbyhyperlink", Boolean.TRUE);
        // 其它发票时，传入发票类型OTHER
        if (entityKey.contains("OTHER")) {
            customParams.put("invoiceType", other);
            listShowParameter.setCaption(ResManager.loadKDString("其他发票", "CloseAccountHelper_6", "fi-arapcommon"));
        }
        listShowParameter.setCustomParams(customParams);
        return listShowParameter;
    }

    // 根据具体实体获取过滤参数
    private static List<QFilter> getListShowFilters(boolean isAr, String entityKey, long orgId, Date duedate, String billStatus, Date currentdate) {
        // The filters mirror those of the validation queries, so the list shows the bills that
        // were counted for this status.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("billstatus", "=", billStatus));
        // For the audited status, the CASH mode filter is added for every entity, and the settle
        // status filter only for the two financial bill entities.
        if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            filters.add(new QFilter(isAr ? "paymode" : "purmode", "=", "CASH"));
            // 已审核单据，增加结算状态不等于结算过滤
            if ("ap_finapbill".equals(entityKey) || "ar_finarbill".equals(entityKey)) {
                filters.add(new QFilter("settlestatus", "!=", "settled"));
            }
        }
        // 特殊处理——发票和折让单，根据发票类型和日期属性进行过滤
        String dateFieldName = "bizdate";
        // Any key containing "invoice" takes this branch, since getEntity returns ar_invoice or
        // ap_invoice for Invoice. The branch sets the date field and the OTHER or non-OTHER
        // invoice type filter.
        if (entityKey.contains("invoice")) {
            String entityName = getEntity(isAr, "Invoice");
            if (!ObjectUtils.isEmpty(entityName)) {
                dateFieldName = isAr ? "bizdate" : "issuedate";
                // 校验数据为非“其它发票”时，过滤非“其它发票”的数据，反之则过滤“其它发票”的数据
                if (entityKey.contains("OTHER")) {
                    filters.add(new QFilter("invoicetype", "=", "OTHER"));
                } else {
                    filters.add(new QFilter("invoicetype", "!=", "OTHER"));
                }
            }
        }
        if (entityKey.contains("liquidation")) {
            dateFieldName = "liquidationdate";
        }

        // 存在对账单据配置时，根据其期间属性名过滤
        DynamicObject checkingBill = BusinessDataServiceHelper.
                loadSingleFromCache("fcm_checkingbill", new QFilter[]{new QFilter("checkingbill", "=", entityKey)});
        // A fcm_checkingbill record for this entity key overrides the date field with its
        // periodpropvalue. It takes precedence over the invoice and liquidation choices made
        // above.
        if (checkingBill != null){
            dateFieldName = checkingBill.getString("periodpropvalue");
        }

        // The upper bound is formatted with getDataFormat(duedate, false), while the lower bound
        // passes currentdate without formatting.
        filters.add(new QFilter(dateFieldName, "<=", DateUtils.getDataFormat(duedate, false)));
        filters.add(new QFilter(dateFieldName, ">=", currentdate));
        return filters;
    }

    // 获取通用过滤条件
    private static List<FilterColumnSetting> getCommonFilterSetting(boolean isAr, List<QFilter> filters, String entityKey, long orgId, Date duedate) {
        // Chooses which date filter to drop so that a single date filter column can replace it:
        // issuedate for payable invoices, liquidationdate for liquidation entities, issuetime for
        // sim_original_bill, and bizdate otherwise.
        String bizDateFieldName = "bizdate";
        if (!isAr && "ap_invoice".equals(entityKey)) {
            bizDateFieldName = "issuedate";
        }
        if (entityKey.contains("liquidation")) {
            bizDateFieldName = "liquidationdate";
        }
        if ("sim_original_bill".equals(entityKey)) {
            bizDateFieldName = "issuetime";
        }
        List<FilterColumnSetting> settings = new LinkedList<>();
        // Each remaining filter becomes a column through FilterColumnHelper, and null settings are
        // skipped. The org caption is set to organisation, and for invoices the org and billstatus
        // captions are replaced with settlement organisation and bill status.
        for (QFilter filter : filters) {
            String property = filter.getProperty();
            // 移除业务日期
            if (bizDateFieldName.equals(property)) {
                continue;
            }
            FilterColumnSetting filterInfo = FilterColumnHelper.createCommonFilterSetting(filter, entityKey);
            if (filterInfo == null) {
                continue;
            }
            if ("org".equals(property)) {
                filterInfo.setCaption(ResManager.loadKDString("组织", "CloseAccountHelper_7", "fi-arapcommon"));
            }
            if ("ap_invoice".equals(entityKey) || "ar_invoice".equals(entityKey)) {
                if ("org".equals(property)) {
                    filterInfo.setCaption(ResManager.loadKDString("结算组织", "CloseAccountHelper_10", "fi-arapcommon"));
                }
                if ("billstatus".equals(property)) {
                    filterInfo.setCaption(ResManager.loadKDString("单据状态", "CloseAccountHelper_11", "fi-arapcommon"));
                }
            }
            settings.add(filterInfo);
        }
        FilterColumnSetting dateFilterInfo;
        // The date column is captioned as invoice date for invoices and as business date for every
        // other entity.
        if ("ap_invoice".equals(entityKey) || "ar_invoice".equals(entityKey)) {
            // 使用具体日期过滤
            dateFilterInfo = new FilterColumnSetting(FilterColumnSetting.FilterType.DateFilterColumn, bizDateFieldName, ResManager.loadKDString("开票日期", "CloseAccountHelper_9", "fi-arapcommon"));
        } else {
            dateFilterInfo = new FilterColumnSetting(FilterColumnSetting.FilterType.DateFilterColumn, bizDateFieldName, ResManager.loadKDString("业务日期", "CloseAccountHelper_8", "fi-arapcommon"));
        }
        // The default date range runs from the current date of an InitHelper built for the
        // organisation and ar_init or ap_init, to the due date. Both ends are formatted
        // yyyy-MM-dd.
        InitHelper initHelper = new InitHelper(orgId, getEntity(isAr, "Init"));
        List<Object> defaultDates = new ArrayList<>();
        defaultDates.add(DateUtils.formatString(initHelper.getCurrentDate(), "yyyy-MM-dd"));
        defaultDates.add(DateUtils.formatString(duedate, "yyyy-MM-dd"));
        dateFilterInfo.setDefaultValues(defaultDates);
        settings.add(dateFilterInfo);
        return settings;
    }

    // 根据校验项目 获取所有失败描述 返回列表
    public static List<Map<String, Object>> getAllValidateInfos(boolean isAr, long orgId, Date closeDate) {
        return getAllValidateInfos(isAr, orgId, closeDate, null);
    }

    /**
     * Configured check items run first. The fixed invoice check is then added only on the
     * receivable side, only when ar_012 is not false, and only if no result already has entityKey
     * ar_invoice.
     */
    public static List<Map<String, Object>> getAllValidateInfos(boolean isAr, long orgId, Date closeDate, Date currentDate) {
        List<Map<String, Object>> failedInfos = new ArrayList<>();
        List<CheckItemDetailInfo> checkItemList = queryCheckItemList(isAr, orgId);
        failedInfos = getValidateInfos(orgId, checkItemList, closeDate, currentDate, isAr);

        // The match is exact, so a result keyed ar_invoice-OTHER does not count as an existing
        // invoice result.
        boolean isExist = failedInfos.stream().anyMatch(row -> row.get("entityKey").equals("ar_invoice"));
        if (!isExist) {
            // 发票校验
            boolean isCheck = true;
            if (isAr) {
                Object ar012 = SystemParameterHelper.getARAppParameter(orgId, "ar_012");
                isCheck = ar012 == null ? true : (boolean) ar012;
                if (isCheck) {
                    failedInfos.addAll(getInvoiceValidateInfos(isAr, orgId, closeDate,currentDate));
                }
            }
        }
        return failedInfos;
    }

    // 获取校验项列表
    public static List<CheckItemDetailInfo> queryCheckItemList(boolean isAr, long orgId) {
        // Check items come from ClosePeriodHelper for the given side and organisation.
        return ClosePeriodHelper.getCheckItemList(isAr, orgId);
    }
    
    // 根据校验项目列表，获取所有校验失败描述
    public static List<Map<String, Object>> getValidateInfos(long orgId, List<CheckItemDetailInfo> checkItemList, Date closeDate, boolean isAr) {
        return getValidateInfos( orgId,  checkItemList,  closeDate, null,  isAr);
    }

    // 根据校验项目列表，获取所有校验失败描述
    public static List<Map<String, Object>> getValidateInfos(long orgId, List<CheckItemDetailInfo> checkItemList, Date closeDate, Date currentDate, boolean isAr) {
        List<Map<String, Object>> failedInfos = new ArrayList<>();
        // Uses the same currentDate fallback as the invoice query: the currentdate of the
        // organisation's ar_closeaccount or ap_closeaccount record.
        if (ObjectUtils.isEmpty(currentDate)) {
            if (isAr) {
                DynamicObject info = QueryServiceHelper.queryOne("ar_closeaccount", "currentdate",
                        new QFilter[] { new QFilter("org.id", "=", orgId) });
                currentDate = info.getDate("currentdate");
            } else {
                DynamicObject info = QueryServiceHelper.queryOne("ap_closeaccount", "currentdate",
                        new QFilter[] { new QFilter("org.id", "=", orgId) });
                currentDate = info.getDate("currentdate");
            }
        }

        // For each item: exchange entities are skipped, AR009 adds the original bill check, items
        // with no condition are skipped, and the rest are queried with org, the period window on
        // the item's own period property, and the deserialized condition.
        for (CheckItemDetailInfo checkItemDetail : checkItemList) {
            String entityNum = checkItemDetail.getCheckBillId();
            // 过滤汇兑损益、调汇不校验
            Set<String> adjExchEntityName = getAdjExchEntityName();
            // The exclusion set is rebuilt on every pass; only membership of the item's bill id
            // matters.
            if (adjExchEntityName.contains(entityNum)) {
                continue;
            }
            String number = checkItemDetail.getNumber();
            // The AR009 check runs before the condition test, so it runs even when that item has
            // no condition set.
            if ("AR009".equals(number)) {
               checkOriginalBillOnPass(failedInfos,orgId,closeDate, currentDate);
            }
            // 表达式过滤
            String checkCondition = checkItemDetail.getCheckCondition();
            if (StringUtils.isEmpty(checkCondition)) {
                // 未设置校验规则，跳过该单据的校验
                continue;
            }
            // The stored condition is a serialized QFilter, restored here and combined with the
            // org and period filters.
            QFilter qFilter = QFilter.fromSerializedString(checkCondition);
            String periodPropName = checkItemDetail.getPeriodPropName();
            QFilter[] filters = new QFilter[] { new QFilter("org", "=", orgId),
                    new QFilter(periodPropName, "<=", DateUtils.getDataFormat(closeDate, false)),
                    new QFilter(periodPropName, ">=", DateUtils.getDataFormat(currentDate, true)),
                    qFilter
            };
            // The query name carries the entity number, so each check item's query has a distinct
            // name.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("arapcommon.CloseAccount.Query" + entityNum, entityNum,
                    "billstatus", filters, null)) {
                // The entity number is used directly as the entity key, unlike the category lookup
                // of the fixed path.
                failedInfos.addAll(getFailedInfos(dataSet, isAr, entityNum, closeDate));
            }
        }
        return failedInfos;
    }

    /**
     * Counts sim_original_bill rows for the organisation whose issuetime lies in the
     * currentDate–closeDate window, that match the fixed validstate and billsourcetype values, and
     * whose unpushamount is non-zero. It adds no message when nothing matches.
     */
    private static void checkOriginalBillOnPass(List<Map<String, Object>> failedInfos, long orgId, Date closeDate, Date currentDate) {
        QFilter filter = new QFilter("orgid", "=", orgId);
        filter.and(new QFilter("issuetime", ">=", DateUtils.getDataFormat(currentDate, true)));
        filter.and(new QFilter("issuetime", "<=", DateUtils.getDataFormat(closeDate, false)));
        filter.and(new QFilter("validstate", "=", "2"));
        filter.and(new QFilter("billsourcetype", "=", "A"));
        filter.and(new QFilter("unpushamount", "!=", BigDecimal.ZERO));
        DynamicObjectCollection simBill = QueryServiceHelper.query("sim_original_bill", "id", new QFilter[] { filter });
        if (simBill == null || simBill.isEmpty()) {
            return;
        }
        // The count is the number of ids returned, so the message reports bills, not amounts.
        int count = simBill.size();
        // msg date
        String closeDateDisplayName = DateUtils.formatString(closeDate, "yyyy-MM-dd");
        // msg title
        String entityLocaleName = MetadataServiceHelper.getDataEntityType("sim_original_bill").getDisplayName().getLocaleValue();
        // Msg: 截止XX，XX有X张已开票未确认应收的单据。
        String failedMessage = String.format(ResManager.loadKDString("截止%1$s，%2$s有%3$s张已开票未确认应收的单据。", "CloseAccountHelper_12", "fi-arapcommon"),
                closeDateDisplayName, entityLocaleName, count);
        Map<String, Object> result = new HashMap<>(8);
        result.put("message", failedMessage);
        result.put("entityKey", "sim_original_bill");
        result.put("billCount", count);
        result.put("closeDate", closeDate);
        // billStatus holds the validstate filter value rather than a BillStatusEnum value.
        result.put("billStatus", "2");
        failedInfos.add(result);
    }

    /**
     * 汇兑损益、调汇单据时应该不做校验
     */
    private static Set<String> getAdjExchEntityName() {
        // Exchange-gain and exchange-adjustment entities of both sides, which the check item loop
        // skips.
        Set<String> entityName = new HashSet<>(8);
        entityName.add("ap_adjexchbill");
        entityName.add("ar_adjustexchbill");
        entityName.add("ap_adjustexch");
        entityName.add("ar_adjustexch");
        return entityName;
    }

    // 根据单据状态分类，获取所有失败描述
    private static List<Map<String, Object>> getFailedInfos(DataSet dataSet, boolean isAr, String bill, Date closeDate) {
        // 按照billstatus分类统计
        dataSet = dataSet.groupBy(new String[] { "billstatus" }).count("count").finish();
        // Same grouping as getFailedInfos_old, but the bill argument is already the entity number
        // and is passed on as the entity key.
        List<Map<String, Object>> failedInfos = new ArrayList<>();
        dataSet.forEach(row -> {
            failedInfos.add(genDetailInfo(bill, closeDate,
                    row.getString("billstatus"), row.getInteger("count"), isAr));
        });
        return failedInfos;
    }
}
