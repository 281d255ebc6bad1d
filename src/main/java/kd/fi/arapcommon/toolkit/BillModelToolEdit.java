/*
 * Compares the fields of two business object types chosen on the form and, separately, checks a
 * BillModel's string constants against its entity metadata. After a successful "compare"
 * operation, each entity's fields are gathered into lists keyed "head", "entry" and "planentity",
 * intersected and subtracted, and written into three grids: commonentry, e1diffentry and
 * e2diffentry. At the same time, Java constant declarations are built as text and stored in the
 * page cache under "common", "obj1" and "obj2". The "import" operation reads those cached strings,
 * so it depends on a compare having run earlier on the same page.
 */
package kd.fi.arapcommon.toolkit;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 表单插件 , 进行两个单据属性的对比
 */
public class BillModelToolEdit extends AbstractFormPlugin {

    /**
     * Maps the unified entry group key "entry" to the real entry property name "detailentry";
     * getEntryKey consults it only when the entity type is named ap_finapbill, because
     * getObjProperties files both "entry" and "detailentry" fields under "entry".
     */
    public static Map<String, String> mapping = new HashMap<>(1);

    static {
        mapping.put("entry", "detailentry");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Each branch below acts only when the platform reports the operation as successful, so a
        // failed validation leaves the grids and cache unchanged.
        String key = args.getOperateKey();
        if ("compare".equals(key) && args.getOperationResult().isSuccess()) {
            doCompare();
        }
        if ("import".equals(key) && args.getOperationResult().isSuccess()) {
            // Opens a modal form with the three declaration texts cached by the last compare; if
            // no compare has run on this page, the form receives whatever the cache holds for
            // those keys.
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("ap_billmodel_result");
            parameter.getCustomParams().put("common", getPageCache().get("common"));
            parameter.getCustomParams().put("obj1", getPageCache().get("obj1"));
            parameter.getCustomParams().put("obj2", getPageCache().get("obj2"));
            // The close callback is registered against this plugin under the action id "result".
            parameter.setCloseCallBack(new CloseCallBack(this, "result"));
            this.getView().showForm(parameter);
        }
        if ("check".equals(key) && args.getOperationResult().isSuccess()) {
            // 检查字段在对象中是否存在
            doCheck();
        }
    }

    private void doCheck() {
        // Requires the first entity selector to hold a value, since its "number" is used as both
        // the BillModel key and the metadata key.
        String entityKey = ((DynamicObject) this.getModel().getValue("entityobject1")).getString("number");
        BillModel bm = BillModelFactory.getModel(entityKey);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);
        // 获取其中的字段
        Field[] fields = bm.getClass().getFields();
        try {
            List<String> sucessList = new ArrayList<>(8);
            List<String> errList = new ArrayList<>(0);
            for (Field field : fields) {
                String fieldKey = (String) field.get(bm);
                // Fields whose value is null are ignored and counted neither as passed nor as
                // failed.
                if (fieldKey != null) {
                    // A constant counts as valid when the entity metadata resolves its value as a
                    // property key; otherwise the key goes to the error list.
                    IDataEntityProperty prop = mainType.findProperty(fieldKey);
                    if (ObjectUtils.isEmpty(prop)) {
                        errList.add(fieldKey);
                    } else {
                        sucessList.add(fieldKey);
                    }
                }
            }
            // With 40 constants checked and 3 missing, total is 40 and the result form title
            // reports 40 checked and 3 missing; with no misses, only a success notification with
            // the count is shown.
            if (!errList.isEmpty()) {
                int total = sucessList.size() + errList.size();
                Map<String, Object> param = getOperationResult(total, errList);
                showOpResult(param);
            } else {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("共检查 %s 个属性， 检查成功。", "BillModelToolEdit_0", "fi-arapcommon", sucessList.size()));
            }
        } catch (Exception e) {
            // Any failure, including reflection access errors and the cast above, is rethrown as a
            // platform system error with the original cause attached.
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    /**
     * Builds the custom parameters expected by the bos_operationresult form: an operation name, a
     * title filled positionally with total then failure count, the HTML error body and a hasMore
     * flag.
     */
    private Map<String, Object> getOperationResult(int total, List<String> errList) {
        int failCnt = errList.size();
        // 执行结果展示
        Map<String, Object> param = new HashMap<>();
        param.put("operateName", ResManager.loadKDString("检查", "BillModelToolEdit_1", "fi-arapcommon"));
        param.put("title", String.format(
                ResManager.loadKDString("共检查 %1$s 个属性，其中  %2$s 个属性不存在。", "BillModelToolEdit_2", "fi-ap-mservice",
                        new Object[0]),
                total, failCnt));
        StringBuilder errMsg = new StringBuilder();
        // Wraps the missing keys in a scrolling div whose word-break styles keep long keys inside
        // the dialog, with one key per line separated by <br/>.
        errMsg.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        for (String err : errList) {
            errMsg.append(err).append("<br/>");
        }
        errMsg.append("</div>");
        param.put("errorMsg", errMsg.toString());
        // No further pages of errors are offered.
        param.put("hasMore", Boolean.FALSE);
        return param;
    }

    /**
     * Shows the result as a modal with its own title bar hidden, so the title text comes from the
     * custom parameters.
     */
    private void showOpResult(Map<String, Object> customParam) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getCustomParams().putAll(customParam);
        parameter.setShowTitle(false);
        this.getView().showForm(parameter);
    }

    /**
     * Clears all three grids first, because the fill methods reuse any row that already exists at
     * a given index and create only the rows that are missing; without the clear, rows from an
     * earlier compare would remain below the new ones.
     */
    private void doCompare() {
        IDataModel m = this.getModel();
        m.deleteEntryData("commonentry");
        m.deleteEntryData("e1diffentry");
        m.deleteEntryData("e2diffentry");

        String entityKey1 = ((DynamicObject) m.getValue("entityobject1")).getString("number");
        // 第一个对象的字段
        Map<String, List<String>> propMap1 = getObjProperties(entityKey1);

        String entityKey2 = ((DynamicObject) m.getValue("entityobject2")).getString("number");
        // 第2个对象的字段
        Map<String, List<String>> propMap2 = getObjProperties(entityKey2);

        // 获取2个对象共有的字段
        Map<String, List<String>> commonMap = merge(propMap1, propMap2);
        if (!commonMap.isEmpty()) {
            // 填充 对象1 对象2 的公共属性entry
            fillCommonEntry(m, entityKey1, entityKey2, commonMap);
        }

        // 获取第一个对象的特有字段
        Map<String, List<String>> entity1Diffs = subtract(propMap1, commonMap);
        fillDiffEntry(m, entityKey1, entity1Diffs, "1");

        // 获取第2个对象的特有字段
        Map<String, List<String>> entity2Diffs = subtract(propMap2, commonMap);
        // Reorders the second entity's distinct fields so that rows line up with the first
        // entity's rows in the two diff grids; the page cache text for "obj2" follows the same
        // order.
        Map<String, List<String>> matchDiffs = match(entity1Diffs, entity2Diffs);
        fillDiffEntry(m, entityKey2, matchDiffs, "2");
    }

    /**
     * 获取第1个对象的特有字段在 对象2中的对应字段,如果有多个，取第一个
     */
    private Map<String, List<String>> match(Map<String, List<String>> entity1Diffs,
            Map<String, List<String>> entity2Diffs) {
        // For each group, fields in the first list are matched in order to their first partner in
        // the second list, duplicates are dropped, and the unmatched remainder is appended. For
        // example, first [payamount, payorg] and second [org, amount, remark] give [amount, org,
        // remark]. Only group keys present in entity1Diffs appear in the result.
        Map<String, List<String>> matchMap = new HashMap<>(1);
        for (Entry<String, List<String>> fEntry : entity1Diffs.entrySet()) {
            String fKey = fEntry.getKey();
            List<String> fList = fEntry.getValue();
            List<String> sList = entity2Diffs.get(fKey);
            List<String> mList = new ArrayList<>(8);
            for (String fProp : fList) {
                String mProp = match(fProp, sList);
                if (mProp != null && !mList.contains(mProp)) {
                    mList.add(mProp);
                }
            }
            List<String> diffList = ListUtils.subtract(sList, mList);
            mList.addAll(diffList);
            matchMap.put(fKey, mList);
        }
        return matchMap;
    }

    /**
     * 获取项1的属性 对象2中的对应字段
     */
    private String match(String fProp, List<String> sList) {
        // Two keys match when either contains the other as a substring, for example "e_amount" and
        // "amount". The first candidate in list order wins, and null is returned when none
        // matches.
        String match = null;
        for (String sProp : sList) {
            if (fProp.contains(sProp) || sProp.contains(fProp)) {
                match = sProp;
                break;
            }
        }
        return match;
    }

    /**
     * 第一个对象的属性 减去其和 第2个对象的公共属性
     */
    private Map<String, List<String>> subtract(Map<String, List<String>> propMap,
            Map<String, List<String>> commonMap) {
        // The head list loses every field shared with the other entity. Entry groups appear in the
        // result only when their key is also in commonMap, so a group present in just one entity,
        // such as a planentity the other lacks, shows up in neither the common grid nor the diff
        // grids.
        Map<String, List<String>> diffMap = new HashMap<>(1);
        // ListUtils.subtract returns a new list and removes one occurrence of each element found
        // in the second list.
        List<String> headList = ListUtils.subtract(propMap.get("head"), commonMap.get("head"));
        diffMap.put("head", headList);

        for (Entry<String, List<String>> cEntry : commonMap.entrySet()) {
            String key = cEntry.getKey();
            if (!"head".equals(key)) {
                List<String> commonList = cEntry.getValue();
                for (Entry<String, List<String>> pEntry : propMap.entrySet()) {
                    String pKey = pEntry.getKey();
                    if (!"head".equals(pKey)) {
                        if (key.equals(pKey)) {
                            List<String> lst = pEntry.getValue();
                            List<String> diffList = ListUtils.subtract(lst, commonList);
                            diffMap.put(key, diffList);
                        }
                    }
                }
            }
        }
        return diffMap;
    }

    /**
     * 获取2个对象的 公共属性
     */
    private Map<String, List<String>> merge(Map<String, List<String>> propMap1, Map<String, List<String>> propMap2) {
        // The result always has a "head" key. An entry group key is added only when both maps
        // contain it, and its list is the commons-collections intersection of the two lists.
        Map<String, List<String>> commonMap = new HashMap<>(1);
        List<String> headList = ListUtils.intersection(propMap1.get("head"), propMap2.get("head"));
        commonMap.put("head", headList);
        for (Entry<String, List<String>> pEntry1 : propMap1.entrySet()) {
            String key1 = pEntry1.getKey();
            if (!"head".equals(key1)) {
                List<String> lst1 = pEntry1.getValue();
                for (Entry<String, List<String>> pEntry2 : propMap2.entrySet()) {
                    String key2 = pEntry2.getKey();
                    if (!"head".equals(key2)) {
                        if (key1.equals(key2)) {
                            List<String> lst2 = pEntry2.getValue();
                            List<String> commonList = ListUtils.intersection(lst1, lst2);
                            commonMap.put(key1, commonList);
                        }
                    }
                }
            }
        }
        return commonMap;
    }

    /**
     * The diff grid and its field names come from objNum: "1" gives e1diffentry with e1_property
     * and e1_name. The collected declaration text is cached as "obj1" or "obj2" for the import
     * operation.
     */
    private void fillDiffEntry(IDataModel m, String entityKey, Map<String, List<String>> diffMap, String objNum) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);
        String entryKey = ("e" + objNum) + "diffentry";
        StringBuilder obj = new StringBuilder();
        // HashMap iteration order decides which group is written first. Head rows are always
        // written starting at row 0, while entry groups are appended after the grid's current row
        // count.
        for (Entry<String, List<String>> dEntry : diffMap.entrySet()) {
            String key = dEntry.getKey();
            List<String> diffList = dEntry.getValue();
            if ("head".equals(key)) {
                setDiffHeadEnry(m, entryKey, mainType, diffList, objNum, obj);
            } else {
                // 分录
                setDiffEntryPropEnry(m, entryKey, mainType, key, diffList, objNum, obj);
            }
        }
        this.getPageCache().put("obj" + objNum, obj.toString());
    }

    /**
     * Writes one row per distinct header field at row index i and creates the row only when it
     * does not exist yet. A field "billno" yields a comment line with the header label and display
     * name, followed by the declaration of HEAD_BILLNO with value "billno".
     */
    private void setDiffHeadEnry(IDataModel m, String entryKey, MainEntityType mainType, List<String> diffList,
            String objNum, StringBuilder obj) {
        for (int i = 0; i < diffList.size(); i++) {
            DynamicObject entry = m.getEntryRowEntity(entryKey, i);
            if (entry == null) {
                m.createNewEntryRow(entryKey);
            }
            String fieldKey = diffList.get(i);
            m.setValue("e" + objNum + "_property", fieldKey, i);
            // The field is looked up directly on the main type, which is enough for header fields
            // because getObjProperties collects them from the top level of the main type.
            IDataEntityProperty prop = mainType.findProperty(fieldKey);
            String displayName = prop.getDisplayName().getLocaleValue();
            m.setValue("e" + objNum + "_name", displayName, i);

            // 拼值
            StringBuilder sb = new StringBuilder();
            sb.append("/** ").append(ResManager.loadKDString("表头-", "BillModelToolEdit_3", "fi-arapcommon"))
                    .append(displayName).append("  */\n");
            // A display name containing the localized "deprecated" word adds an @Deprecated line
            // above the declaration.
            if (StringUtils.contains(displayName, ResManager.loadKDString("废弃", "BillModelToolEdit_4", "fi-arapcommon"))) {
                sb.append("@Deprecated\n");
            }
            sb.append("public String HEAD_").append(fieldKey.toUpperCase()).append(" = \"").append(fieldKey)
                    .append("\";\n");
            obj.append(sb);
        }
    }

    /**
     * Appends one row per distinct entry field after the rows already in the grid, so several
     * entry groups stack below the header rows.
     */
    private void setDiffEntryPropEnry(IDataModel m, String entryKey, MainEntityType mainType, String entryName,
            List<String> diffList, String objNum, StringBuilder obj) {
        // 分录属性
        String entryProp = getEntryKey(mainType, entryName);

        int count = m.getEntryRowCount(entryKey);
        for (int i = 0; i < diffList.size(); i++) {
            int iRow = i + count;
            DynamicObject entry = m.getEntryRowEntity(entryKey, iRow);
            if (entry == null) {
                m.createNewEntryRow(entryKey);
            }
            String fieldKey = diffList.get(i);
            m.setValue("e" + objNum + "_property", fieldKey, iRow);
            // Entry fields may not resolve by bare name, so a second lookup uses the path "<entry
            // property>.<field>".
            IDataEntityProperty prop = mainType.findProperty(fieldKey);
            if (prop == null) {
                prop = mainType.findProperty(entryProp + "." + fieldKey);
            }
            String displayName = prop.getDisplayName().getLocaleValue();
            m.setValue("e" + objNum + "_name", displayName, iRow);

            // 拼值
            StringBuilder sb = new StringBuilder();
            String annotation = "/** " + ResManager.loadKDString("分录-", "BillModelToolEdit_5", "fi-arapcommon");
            String prefix = "E_";
            // Plan fields get the P_ prefix and a plan label, while all other entry groups get E_
            // and an entry label.
            if ("planentity".equals(entryName)) {
                prefix = "P_";
                annotation = "/** " + ResManager.loadKDString("计划-", "BillModelToolEdit_6", "fi-arapcommon");
            }
            sb.append(annotation).append(displayName).append("  */\n");
            if (StringUtils.contains(displayName, ResManager.loadKDString("废弃", "BillModelToolEdit_4", "fi-arapcommon"))) {
                sb.append("@Deprecated\n");
            }
            // Every "e_" occurrence is removed, not just a leading one, so "e_taxlocalamt" becomes
            // E_TAXLOCALAMT and "e_amount" becomes E_AMOUNT.
            String javaField = StringUtils.replace(fieldKey, "e_", "");
            sb.append("public String ").append(prefix).append(javaField.toUpperCase()).append(" = \"").append(fieldKey)
                    .append("\";\n");
            obj.append(sb);
        }
    }

    /**
     * Both metadata types are loaded once and shared by all groups. The generated declarations for
     * the shared fields are cached as "common" for the import operation.
     */
    private void fillCommonEntry(IDataModel m, String entityKey1, String entityKey2, Map<String, List<String>> commonMap) {
        MainEntityType mainType1 = EntityMetadataCache.getDataEntityType(entityKey1);
        MainEntityType mainType2 = EntityMetadataCache.getDataEntityType(entityKey2);
        StringBuilder common = new StringBuilder();
        for (Entry<String, List<String>> cEntry : commonMap.entrySet()) {
            String key = cEntry.getKey();
            List<String> commonList = cEntry.getValue();
            if ("head".equals(key)) {
                setHeadEntry(m, mainType1, mainType2, commonList, common);
            } else {
                setEntryPropEntry(m, mainType1, mainType2, key, commonList, common);
            }
        }
        this.getPageCache().put("common", common.toString());
    }

    /**
     * Shared entry fields are appended below the rows already in commonentry. Each row records the
     * key and the display name from both entities, resolving the name by bare key first and then
     * by the entity's own entry path.
     */
    private void setEntryPropEntry(IDataModel m, MainEntityType mainType1, MainEntityType mainType2, String entryName,
            List<String> commonList, StringBuilder common) {
        // 分录属性
        String entryKey1 = getEntryKey(mainType1, entryName);
        String entryKey2 = getEntryKey(mainType2, entryName);
        int count = m.getEntryRowCount("commonentry");
        for (int i = 0; i < commonList.size(); i++) {
            int iRow = i + count;
            DynamicObject entry = m.getEntryRowEntity("commonentry", iRow);
            if (entry == null) {
                m.createNewEntryRow("commonentry");
            }
            String fieldKey = commonList.get(i);
            m.setValue("e_property", fieldKey, iRow);
            IDataEntityProperty prop1 = mainType1.findProperty(fieldKey);
            if (prop1 == null) {
                prop1 = mainType1.findProperty(entryKey1 + "." + fieldKey);
            }
            String displayName1 = prop1.getDisplayName().getLocaleValue();
            m.setValue("e_obj1_name", displayName1, iRow);

            IDataEntityProperty prop2 = mainType2.findProperty(fieldKey);
            if (prop2 == null) {
                prop2 = mainType2.findProperty(entryKey2 + "." + fieldKey);
            }
            String displayName2 = prop2.getDisplayName().getLocaleValue();
            m.setValue("e_obj2_name", displayName2, iRow);

            // 拼值
            StringBuilder sb = new StringBuilder();
            String dName = displayName1;
            String annotation = "/** " + ResManager.loadKDString("分录-", "BillModelToolEdit_5", "fi-arapcommon");
            String prefix = "E_";
            if ("planentity".equals(entryName)) {
                prefix = "P_";
                annotation = "/** " + ResManager.loadKDString("计划-", "BillModelToolEdit_6", "fi-arapcommon");
            }
            // When the two display names differ, the comment shows both with their entity names,
            // for example "Amount(typeA) --- Total(typeB)". Because the deprecated check runs on
            // this combined text, a deprecated name on either side adds @Deprecated.
            if (displayName1.equals(displayName2)) {
                sb.append(annotation).append(dName).append("  */\n");
            } else {
                dName = dName + "(" + mainType1.getName() + ") --- " + displayName2 + "(" + mainType2.getName() + ")";
                sb.append(annotation).append(dName).append("  */\n");
            }
            if (StringUtils.contains(dName, ResManager.loadKDString("废弃", "BillModelToolEdit_4", "fi-arapcommon"))) {
                sb.append("@Deprecated\n");
            }
            String javaField = StringUtils.replace(fieldKey, "e_", "");
            sb.append("public String ").append(prefix).append(javaField.toUpperCase()).append(" = \"").append(fieldKey)
                    .append("\";\n");
            common.append(sb);
        }
    }

    /**
     * Returns the entry property name to use in a dotted lookup path. Only the ap_finapbill type
     * is translated through mapping, and any key without a mapping entry, or any other entity
     * type, keeps the group key as it is.
     */
    private String getEntryKey(MainEntityType mainType1, String entryName) {
        String entryKey = null;
        if ("ap_finapbill".equals(mainType1.getName())) {
            entryKey = mapping.get(entryName);
            if (entryKey == null) {
                entryKey = entryName;
            }
        } else {
            entryKey = entryName;
        }
        return entryKey;
    }

    /**
     * Header fields shared by both entities are written from row 0 of commonentry. Display names
     * are taken from each entity, and the comment merges them when they differ, just as it does
     * for entry fields.
     */
    private void setHeadEntry(IDataModel m, MainEntityType mainType1, MainEntityType mainType2, List<String> commonList,
            StringBuilder common) {
        for (int i = 0; i < commonList.size(); i++) {
            DynamicObject entry = m.getEntryRowEntity("commonentry", i);
            if (entry == null) {
                m.createNewEntryRow("commonentry");
            }
            String fieldKey = commonList.get(i);
            m.setValue("e_property", fieldKey, i);
            IDataEntityProperty prop1 = mainType1.findProperty(fieldKey);
            String displayName1 = prop1.getDisplayName().getLocaleValue();
            m.setValue("e_obj1_name", displayName1, i);

            IDataEntityProperty prop2 = mainType2.findProperty(fieldKey);
            String displayName2 = prop2.getDisplayName().getLocaleValue();
            m.setValue("e_obj2_name", displayName2, i);
            // 拼值
            StringBuilder sb = new StringBuilder();
            String dName = displayName1;
            if (displayName1.equals(displayName2)) {
                sb.append("/** ").append(ResManager.loadKDString("表头-", "BillModelToolEdit_3", "fi-arapcommon"))
                        .append(dName).append("  */\n");
            } else {
                dName = dName + "(" + mainType1.getName() + ") --- " + displayName2 + "(" + mainType2.getName() + ")";
                sb.append("/** ").append(ResManager.loadKDString("表头-", "BillModelToolEdit_3", "fi-arapcommon"))
                        .append(dName).append("  */\n");
            }
            if (StringUtils.contains(dName, ResManager.loadKDString("废弃", "BillModelToolEdit_4", "fi-arapcommon"))) {
                sb.append("@Deprecated\n");
            }
            sb.append("public String HEAD_").append(fieldKey.toUpperCase()).append(" = \"").append(fieldKey)
                    .append("\";\n");
            common.append(sb);
        }
    }

    /**
     * 获取一个对象的属性列表，并区分分录、计划和表头，便于以后对比
     *
     * @param entityKey 单据标识
     */
    private Map<String, List<String>> getObjProperties(String entityKey) {
        // Only top-level properties are scanned. An entry property named "entry" or "detailentry"
        // is filed under "entry", and "planentity" keeps its own name. "allocationentry" and any
        // other entry property are skipped, as are fields without a display name. "head" is added
        // only when at least one header field was found.
        Map<String, List<String>> propMap = new HashMap<>(2);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);
        DynamicPropertyCollection properties = mainType.getProperties();
        List<String> headProps = new ArrayList<>(8);
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (property instanceof EntryProp) {
                if ("entry".equals(name) || "detailentry".equals(name)) {
                    // When an entity has both "entry" and "detailentry", their fields accumulate
                    // in the same "entry" list because setEntryProperties extends an existing
                    // list.
                    setEntryProperties(propMap, "entry", property);
                } else if ("planentity".equals(name)) {
                    setEntryProperties(propMap, name, property);
                } else if ("allocationentry".equals(name)) {
                    // 暂不处理
                }
            } else if (property.getParent() instanceof MainEntityType) {
                LocaleString displayName = property.getDisplayName();
                if (displayName != null) {
                    headProps.add(name);
                }
            }
        }
        if (!headProps.isEmpty()) {
            propMap.put("head", headProps);
        }
        return propMap;
    }

    /**
     * Extends the list already stored under key, if there is one, with the names of the entry
     * type's properties that have a display name, then stores the list back under key.
     */
    private void setEntryProperties(Map<String, List<String>> propMap, String key, IDataEntityProperty property) {
        List<String> entryPropList = propMap.get(key);
        if (entryPropList == null) {
            entryPropList = new ArrayList<>(8);
        }
        EntryProp entryProp = (EntryProp) property;
        // An entry property's item type is cast to EntryType to reach the column properties of
        // that entry.
        EntryType entryType = (EntryType) entryProp.getDynamicCollectionItemPropertyType();
        DataEntityPropertyCollection entryProps = entryType.getProperties();
        for (IDataEntityProperty entryProperty : entryProps) {
            LocaleString displayName = entryProperty.getDisplayName();
            if (displayName != null) {
                entryPropList.add(entryProperty.getName());
            }
        }
        propMap.put(key, entryPropList);
    }

    /**
     * Returns a new mutable list of 33 fixed header field keys on every call, so callers may
     * change it without affecting later calls.
     */
    public List<String> getHeadList() {
        List<String> list = new ArrayList<>(8);
        list.add("billno");
        list.add("billstatus");
        list.add("creator");
        list.add("modifier");
        list.add("auditor");
        list.add("auditdate");
        list.add("modifytime");
        list.add("createtime");
        list.add("org");
        list.add("bizdate");
        list.add("asstacttype");
        list.add("asstact");
        list.add("currency");
        list.add("exchangerate");
        list.add("basecurrency");
        list.add("exratetable");
        list.add("exratedate");
        list.add("quotation");
        list.add("billsrctype");
        list.add("remark");
        list.add("recorg");
        list.add("amount");
        list.add("salesorg");
        list.add("sourcebillid");
        list.add("localamt");
        list.add("salesgroup");
        list.add("salesman");
        list.add("sourcebilltype");
        list.add("biztypef7");
        list.add("imageno");
        list.add("lastupdateuser");
        list.add("lastupdatetime");
        list.add("biztype");

        return list;
    }

    /**
     * Returns a new mutable list of 31 fixed entry field keys on every call, most of them carrying
     * the "e_" prefix that the declaration builders remove from constant names.
     */
    public List<String> getEntryList() {
        List<String> list = new ArrayList<>(8);
        list.add("seq");
        list.add("e_amount");
        list.add("e_tax");
        list.add("e_remark");
        list.add("e_baseunit");
        list.add("e_baseunitqty");
        list.add("corebillentryid");
        list.add("corebillid");
        list.add("project");
        list.add("taxrateid");
        list.add("e_vattax");
        list.add("e_assistantattr");
        list.add("e_materialversion");
        list.add("e_contract");
        list.add("e_invoicedamt");
        list.add("e_uninvoicedamt");
        list.add("e_creator");
        list.add("e_createtime");
        list.add("e_modifier");
        list.add("e_modifytime");
        list.add("e_taxcode");
        list.add("linetype");
        list.add("materialname");
        list.add("configuredcode");
        list.add("tracknumber");
        list.add("e_conbillentity");
        list.add("e_conbillnumber");
        list.add("e_conbillrownum");
        list.add("e_conbillid");
        list.add("e_conbillentryid");
        list.add("e_taxlocalamt");

        return list;
    }

}
