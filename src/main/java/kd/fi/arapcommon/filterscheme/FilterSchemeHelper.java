/*
 * Stores and reads per-user query schemes in entity "ap_queryscheme". Each row holds a form id, a
 * creator, a default flag and a JSON string in schemestr_tag. That JSON may carry org,
 * settlerelation, asstactvalue, mainfilter and asstfilter. Every query filters by the formId given
 * at construction and by the current user id from RequestContext. The no-argument constructor
 * leaves formId null. A new scheme goes through buildScheme then saveScheme. An edit goes through
 * updateScheme. Both run the same name-uniqueness check. setDefault and cancelDefault keep the
 * default flag. setComboItems, parseFilterScheme and setButtonVisible push scheme data into a form
 * view.
 */
package kd.fi.arapcommon.filterscheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 方案处理公共类
 */

public class FilterSchemeHelper {

    private static final String SCHEME_ENTITY = "ap_queryscheme";
    /**
     * The form entity id is written into each new scheme's formid and used as the formid filter in
     * every query.
     */
    private String formId;

    public FilterSchemeHelper(String formId) {
        this.formId = formId;
    }

    public FilterSchemeHelper() {
    }

    public DynamicObject buildScheme(String schemeStr, String name) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(SCHEME_ENTITY);
        DynamicObject scheme = new DynamicObject(dataEntityType);
        // The id is assigned before saving, so checkSchemeName's "id <>" condition has a concrete
        // value to exclude. number and name both get the given name. isdefault is not set here.
        scheme.set("id", DB.genLongId(dataEntityType.getAlias()));
        scheme.set("number", name);
        scheme.set("name", name);
        // 注册界面FormId
        scheme.set("formid", formId);
        // 公司
        scheme.set("org", RequestContext.get().getOrgId());
        // 方案
        scheme.set("schemestr_tag", schemeStr);
        scheme.set("creator", RequestContext.get().getCurrUserId());
        Date now = new Date();
        scheme.set("createtime", now);
        scheme.set("modifytime", now);
        scheme.set("status", "C");
        scheme.set("enable", "1");

        return scheme;
    }

    public long saveScheme(DynamicObject scheme) {
        // 1 检验方案名称
        checkSchemeName(scheme);
        // 保存方案
        OperationResult result = OperationServiceHelper.executeOperate("save", SCHEME_ENTITY, new DynamicObject[]{scheme}, OperateOption.create());
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();

        // On failure, the message lists each error or validation line on its own line. It falls
        // back to the result's own message when that list is empty, and is then thrown as
        // KDBizException.
        if (!result.isSuccess()) {
            StringBuilder errorMsg = new StringBuilder();

            for (IOperateInfo error : errors) {
                OperateInfo operror = (OperateInfo)error;
                errorMsg.append(operror.getMessage()).append('\n');
            }

            if (errors.isEmpty()) {
                errorMsg.append(result.getMessage()).append('\n');
            }

            String msg = ResManager.loadKDString("保存方案失败，%s", "FilterSchemeHelper_0", "fi-arapcommon", new Object[]{errorMsg.toString()});
            throw new KDBizException(msg);
        }
        // Only one object was saved, so index 0 is this scheme's id.
        return (Long) result.getSuccessPkIds().get(0);

    }

    private void checkSchemeName(DynamicObject scheme) {
        String name = scheme.getString("name");
        // An empty name is rejected before any query runs.
        if (StringUtils.isEmpty(name)) {
            throw new KDBizException(ResManager.loadKDString("保存方案失败，名称不能为空。", "FilterSchemeHelper_1", "fi-arapcommon"));
        }

        QFilter formIdFilter = new QFilter("formid", "=", formId);
        QFilter nameFilter = new QFilter("name", "=", name);
        // A duplicate is another row with the same form, name and creator but a different id.
        // Example: if scheme 1 is named "A", then saving a new scheme 2 as "A" throws. Re-saving
        // scheme 1 as "A" passes, because id <> 1 leaves it out.
        QFilter idFilter = new QFilter("id", "<>", scheme.getLong("id"));
        QFilter creatorFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());

        if (QueryServiceHelper.exists(SCHEME_ENTITY, new QFilter[]{formIdFilter, nameFilter, idFilter, creatorFilter})) {
            String msg = ResManager.loadKDString("保存方案失败，%s: “名称” 重复。", "FilterSchemeHelper_2", "fi-arapcommon");
            msg = String.format(msg, scheme.getString("name"));
            throw new KDBizException(msg);
        }
    }

    public void updateScheme(String name, String schemeStr, long schemeId) {
        // The load is restricted to the current creator, so only the user's own scheme is edited.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(SCHEME_ENTITY, "id,name,schemestr_tag,modifytime", new QFilter[]{new QFilter("id", "=", schemeId), currentCreatorFilter()});
        scheme.set("name", name);
        scheme.set("schemestr_tag", schemeStr);
        scheme.set("modifytime", new Date());

        // The check runs after the new name is set, so it tests the new name while excluding this
        // scheme's own id.
        checkSchemeName(scheme);
        SaveServiceHelper.update(scheme);
    }

    /**
     * 获取该用户注册过的所有方案
     * @return 方案集合
     */
    public DynamicObjectCollection getAllSchemes() {
        QFilter formIdFilter = new QFilter("formid", "=", formId);
        QFilter creatorFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());

        return  QueryServiceHelper.query(SCHEME_ENTITY, "id,name,isdefault,schemestr_tag", new QFilter[]{formIdFilter, creatorFilter});
    }

    /**
     * 根据方案中的结算组织和结算关系,过滤出符合条件的方案
     * @param schemes 未过滤的方案
     * @param model 数据模型
     */
    public void filterSchemes(DynamicObjectCollection schemes, IDataModel model) {
        // This filters the collection in place, and does nothing for an empty collection or a null
        // model.
        if (ObjectUtils.isEmpty(schemes) || model == null) {
            return;
        }
        // 应付和应收结算查询界面需要根据结算组织和结算关系过滤方案
        if ("ap_settlequery".equals(formId) || "ar_settlequery".equals(formId)) {
            DynamicObject org = (DynamicObject) model.getValue("settleorg");
            String orgId = org.getString("id");
            String settleRelation = (String) model.getValue("settlerelation");

            Iterator<DynamicObject> iterator = schemes.iterator();
            while (iterator.hasNext()) {
                DynamicObject scheme = iterator.next(); //浏览方案实体
                String schemeStr = scheme.getString("schemestr_tag");  //浏览方案大字段内容
                Map<String, Object> schemeMap = SerializationUtils.fromJsonString(schemeStr, Map.class);

                // toString lets a stored org id compare equally whether the JSON held it as a
                // number or as a string.
                String schemeOrgPk = schemeMap.get("org").toString(); // 方案中结算组织
                String schemeSettleRelation = (String) schemeMap.get("settlerelation"); // 方案中结算关系
                // A scheme is kept only when both its org and its settlerelation equal the model's
                // values. Example: with settleorg id 100, a scheme stored with org 100 and the
                // same relation stays, while one with org 200 is removed.
                if (!(orgId.equals(schemeOrgPk) && settleRelation.equals(schemeSettleRelation))) {
                    iterator.remove();
                }
            }
        }
    }

    public void setComboItems(DynamicObjectCollection schemes, IFormView view) {
        if (view == null) {
            return;
        }

        // This replaces the whole item list of the "schemes" combo. Each id is turned into a
        // string, which propertyChanged and FilterSchemeService later turn back with
        // Long.parseLong.
        ComboEdit comboEdit = (ComboEdit)view.getControl("schemes");
        List<ComboItem> items = new ArrayList(2);
        for (DynamicObject scheme : schemes) {
            String caption = scheme.getString("name");
            long value = scheme.getLong("id");
            items.add(new ComboItem(new LocaleString(caption), Long.toString(value)));
        }
        comboEdit.setComboItems(items);
    }

    /**
     * 删除浏览方案
     * @param schemeId 方案id
     */
    public void deleteScheme(long schemeId) {
        // The creator filter limits the delete to the current user's own scheme.
        DeleteServiceHelper.delete(SCHEME_ENTITY, new QFilter[]{new QFilter("id", "=", schemeId), currentCreatorFilter()});
    }

    /**
     * 根据方案id查询方案
     * @param schemeId 方案id
     * @return 方案对象
     */
    public DynamicObject queryScheme(long schemeId) {
        QFilter idFilter = new QFilter("id", "=", schemeId);
        // It returns the four fields parseFilterScheme reads, or nothing when the id belongs to
        // another user.
        return QueryServiceHelper.queryOne(SCHEME_ENTITY, "id,name,schemestr_tag,isdefault", new QFilter[]{idFilter, currentCreatorFilter()});
    }

    /**
     * 设置该方案为默认
     * 获取该用户注册过的所有方案,选中方案为默认,其他为false
     * @param schemeId 方案id
     */
    public void setDefault(long schemeId) {
        // The set gathers the target id plus every scheme currently flagged default for this form
        // and user. All are rewritten in one update. Example: current default {5} and target 7
        // give {7, 5}, so 7 becomes true and 5 becomes false. If 7 was already default, only 7 is
        // rewritten.
        Set<Long> schemeIds = new HashSet(2);
        schemeIds.add(schemeId);

        // 获取该用户注册过的当前默认方案
        QFilter formIdFilter = new QFilter("formid", "=", formId);
        QFilter creatorFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        QFilter isDefaultFilter = new QFilter("isdefault", "=", true);

        DynamicObjectCollection currentDefalutSchemes = QueryServiceHelper.query(SCHEME_ENTITY, "id", new QFilter[]{formIdFilter, creatorFilter, isDefaultFilter});
        for (DynamicObject currentDefalutScheme : currentDefalutSchemes) {
            schemeIds.add(currentDefalutScheme.getLong("id"));
        }
        // 修改默认
        DynamicObject[] schemes = BusinessDataServiceHelper.load(SCHEME_ENTITY, "id,isdefault", new QFilter[]{new QFilter("id", "in", schemeIds), currentCreatorFilter()});
        for (DynamicObject scheme : schemes) {
            if (schemeId == scheme.getLong("id")) {
                scheme.set("isdefault", true);
            } else {
                scheme.set("isdefault", false);
            }
        }
        SaveServiceHelper.update(schemes);
    }

    /**
     * 取消为默认方案
     * @param schemeId 方案id
     */
    public void cancelDefault(long schemeId) {
        QFilter idFilter = new QFilter("id", "=", schemeId);
        // Only the matching scheme of the current user has its flag cleared. No other scheme
        // becomes default.
        DynamicObject[] schemes = BusinessDataServiceHelper.load(SCHEME_ENTITY, "id,isdefault", new QFilter[]{idFilter, currentCreatorFilter()});
        for (DynamicObject scheme : schemes) {
            scheme.set("isdefault", false);
        }
        SaveServiceHelper.update(schemes);
    }

    private QFilter currentCreatorFilter() {
        return new QFilter("creator", "=", RequestContext.get().getCurrUserId());
    }

    // 根据是否默认设置按钮是否可见
    public void setButtonVisible(boolean isDefault, IFormView view) {
        // Exactly one of the two buttons is visible: "canceldefault" on a default scheme,
        // "setdefault" otherwise.
        view.setVisible(!isDefault, new String[]{"setdefault"});
        view.setVisible(isDefault,  new String[]{"canceldefault"});
    }

    /**
     * 解析从数据库中查询出来的方案对象
     * 方案对象DynamicObject,每个不同过滤界面是不同类型的DynamicObject
     */
    public void parseFilterScheme(DynamicObject scheme, IFormView view) {
        // The scheme must carry name, schemestr_tag, id and isdefault. The stored string must be a
        // JSON object whose mainfilter is itself a JSON string.
        String schemeName = scheme.getString("name");
        String schemeStr = scheme.getString("schemestr_tag");
        Map<String ,Object> schemeMap = (Map<String, Object>) SerializationUtils.fromJsonString(schemeStr, Map.class);

        IDataModel model = view.getModel();

        // 结算查询界面以外
        if (!"ap_settlequery".equals(formId) && !"ar_settlequery".equals(formId)) {
            //加载方案中所选的值到筛选面板中
            model.setValue("org", schemeMap.get("org"));
            // On the settle query forms these three fields are not overwritten. There the schemes
            // were already narrowed to match the current org and relation.
            model.setValue("settlerelation", schemeMap.get("settlerelation"));
            model.setValue("asstactvalue", schemeMap.get("asstactvalue"));
        }

        // 筛选条件为FilterCondition格式转换
        Object mainFilterStr = schemeMap.get("mainfilter");
        FilterCondition mainFilter = SerializationUtils.fromJsonString((String)mainFilterStr, FilterCondition.class);
        FilterGrid mainFilterGrid = (FilterGrid) view.getControl("mainfiltergrid");
        mainFilterGrid.SetValue(mainFilter);

        Object asstFilterStr = schemeMap.get("asstfilter");
        // The assistant filter is optional, so its grid is set only when the JSON has that key.
        if (asstFilterStr != null) {
            FilterCondition asstFilter = SerializationUtils.fromJsonString((String)asstFilterStr, FilterCondition.class);
            FilterGrid asstFilterGrid = (FilterGrid) view.getControl("asstfiltergrid");
            asstFilterGrid.SetValue(asstFilter);
        }

        model.setValue("schemename", schemeName);
        // The id is written back so the combo shows the scheme just applied, and then the buttons
        // follow its default flag.
        model.setValue("schemes", scheme.getLong("id"));
        setButtonVisible(scheme.getBoolean("isdefault"), view);
    }

    /**
     * 获取默认方案
     * @return 默认方案
     */
    public DynamicObject getDefaultSchemeStr() {
        QFilter formIdFilter = new QFilter("formid", "=", formId);
        QFilter creatorFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        QFilter isDefaultFilter = new QFilter("isdefault", "=", true);

        // This returns one row or null. FilterSchemeHandler.beforeBindData reads only
        // schemestr_tag from it.
        return QueryServiceHelper.queryOne(SCHEME_ENTITY, "id,schemestr_tag,name",
                new QFilter[]{formIdFilter, creatorFilter, isDefaultFilter});
    }
}
