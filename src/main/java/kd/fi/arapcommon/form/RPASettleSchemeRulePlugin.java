/*
 * Drives a form for editing one settlement-matching rule: which main and assistant bills are
 * paired, their filter grids, and an entry of field-matching rows. Setup comes from the form's
 * custom parameters in afterCreateNewData, either replaying a saved rule ("modify") or filling
 * defaults from RPASettleSchemeDefaultValueHelper for the chosen settle relation. propertyChanged
 * keeps the bill choices, date sources, filter grids and entry rows consistent as the user edits.
 * The settle model and org id are kept as strings in the page cache, and every later default
 * lookup reads them from there. On the OK button the filter expressions and match rows are checked
 * before the serialized filters are written to the hidden tag fields and the click is passed on.
 */
package kd.fi.arapcommon.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.RPASettleSchemeDefaultValueHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.StdConfig;

/**
 * Adds to the base settle-scheme rule form: two filter grids, the bill combos and split-sign
 * handling.
 */
public class RPASettleSchemeRulePlugin extends AbstractSettleSchemeRulePlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // Settle model and org id go into the page cache before super.afterCreateNewData, so any
        // later getSettleModel or getOrgId call in this load sees the caller's values instead of
        // the defaults (1 and null).
        FormShowParameter showParam = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParam.getCustomParams();
        String oper = (String) customParams.get("oper");
        Object settleModelParam = customParams.get("settleModel");
        // Only an Integer is taken; any other type leaves the cached settle model unset, so
        // getSettleModel falls back to 1.
        if (settleModelParam instanceof Integer) {
            int settleModel = (int) settleModelParam;
            this.setSettleModel(settleModel);
        }
        if (!ObjectUtils.isEmpty(customParams.get("orgId"))) {
            String orgId = String.valueOf(customParams.get("orgId"));
            this.setOrgId(Long.valueOf(orgId));
        }
        super.afterCreateNewData(e);
        // Settle relation is read after the base initialisation, and it limits what the two bill
        // combos offer in both branches below.
        String settleRelation = (String) this.getModel().getValue("settlerelation");
        this.initMainBillField(settleRelation);
        this.initAsstBillField(settleRelation);
        // "modify" replays a saved rule: match flags and main bill come from the custom
        // parameters, and both filter grids are rebuilt from the JSON stored in mainfilter_tag and
        // asstfilter_tag.
        if ("modify".equals(oper)) {
            getModel().setValue("asstactmatch", customParams.get("asstactmatch"));
            getModel().setValue("currencymatch", customParams.get("currencymatch"));
            getModel().setValue("mainbill", customParams.get("mainbill"));
            String mainEntityKey = (String) getModel().getValue("mainbill");
            String asstEntityKey = (String) getModel().getValue("asstbill");

            String mainfilterExpression = (String) getModel().getValue("mainfilter_tag");
            String asstfilterExpression = (String) getModel().getValue("asstfilter_tag");
            // The stored expressions are rewritten to the unlock-amount field matching the current
            // settle model before they are loaded, because that model may differ from the one in
            // force when the rule was saved.
            mainfilterExpression = this.modifyExpressionBySettleModel(mainEntityKey, mainfilterExpression,Boolean.TRUE);
            asstfilterExpression = this.modifyExpressionBySettleModel(asstEntityKey, asstfilterExpression,Boolean.FALSE);
            // Only the main grid passes the settle relation, so the "recclearing" adjustment in
            // the four-argument setFilterGrid applies to it alone.
            this.setFilterGrid(mainEntityKey, mainfilterExpression, "mainfiltergrid", settleRelation);
            this.setFilterGrid(asstEntityKey, asstfilterExpression, "asstfiltergrid");

            // Split sign is editable only on rows whose match relation is "1" or "2", the same
            // rule the matchrelation case of propertyChanged applies after edits.
            int size = getModel().getEntryEntity("entryentity").size();
            for (int i = 0; i < size; i++) {
                String relation = (String) getModel().getValue("matchrelation", i);
                if (!"1".equals(relation) && !"2".equals(relation)) {
                    this.getView().setEnable(Boolean.FALSE, i, new String[]{"splitsign"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{"splitsign"});
                }
            }
        } else {
            // New rule: the relation's entity list gives the main bill at index 0 and the
            // assistant bill at index 1. The date sources are read after the bills are set, and
            // both feed the default filter conditions.
            List<String> relationList = SettleRelationEnum.getEntityByRelation(settleRelation);
            String mainEntityKey = relationList.get(0);
            String asstEntityKey = relationList.get(1);
            getModel().setValue("mainbill", mainEntityKey);
            getModel().setValue("asstbill", asstEntityKey);
            String mainDateKey = (String) getModel().getValue("maindatesrc");
            int settleModel = getSettleModel();
            FilterCondition mainFilterCondition = RPASettleSchemeDefaultValueHelper.getDefaultFilterCondition(settleRelation,
                    mainEntityKey, mainDateKey, Boolean.TRUE, settleModel);
            String asstDateKey = (String) getModel().getValue("asstdatesrc");
            FilterCondition asstFilterCondition = RPASettleSchemeDefaultValueHelper.getDefaultFilterCondition(settleRelation,
                    asstEntityKey, asstDateKey, Boolean.FALSE, settleModel);
            this.setFilterGrid(mainEntityKey, mainFilterCondition, "mainfiltergrid");
            this.setFilterGrid(asstEntityKey, asstFilterCondition, "asstfiltergrid");
            this.setEntryValue(RPASettleSchemeDefaultValueHelper.getDefaultEntryMap(settleRelation, mainEntityKey, asstEntityKey));
        }
        // Runs in both branches, so rows flagged as preference are locked whichever path filled
        // the entry.
        this.setEntryEnable();
    }

    /**
     * Swaps the unlock-amount field name inside a serialized filter to match the settle model. The
     * main side uses the cached model; the assistant side uses getAsstSettleModel, which may read
     * another module's parameter. Model 1 counts as material. Example: main side, model 1, entity
     * ap_finapbill: every "unplanlockamt" becomes "unlockamt"; with model 2 the reverse happens.
     * Entities other than the two finance bills come back unchanged. replaceAll treats the key as
     * a regular expression, which these plain field names satisfy.
     */
    private String modifyExpressionBySettleModel(String entityKey, String expression,boolean isMain) {
        boolean isMaterial = getSettleModel() == 1;
        if (!isMain){
            String settleRelation = (String) getModel().getValue("settlerelation");
            int asstSettleModel = this.getAsstSettleModel(settleRelation);
            isMaterial=asstSettleModel==1;
        }
        if ("ap_finapbill".equals(entityKey)) {
            String mKey = getApEntryUnLockKey(true);
            String pKey = getApEntryUnLockKey(false);
            if (isMaterial && expression.contains(pKey)) {
                expression = expression.replaceAll(pKey, mKey);
            }
            if (!isMaterial && expression.contains(mKey)) {
                expression = expression.replaceAll(mKey, pKey);
            }
        } else if ("ar_finarbill".equals(entityKey)) {
            String mKey = getArEntryUnLockKey(true);
            String pKey = getArEntryUnLockKey(false);
            if (isMaterial && expression.contains(pKey)) {
                expression = expression.replaceAll(pKey, mKey);
            }
            if (!isMaterial && expression.contains(mKey)) {
                expression = expression.replaceAll(mKey, pKey);
            }
        }
        return expression;
    }

    /**
     * Field names for the material (true) and non-material (false) unlock amount. Subclasses can
     * override them, and modifyExpressionBySettleModel swaps between the pair.
     */
    protected String getApEntryUnLockKey(boolean isMaterial) {
        return isMaterial?"unlockamt":"unplanlockamt";
    }
    protected String getArEntryUnLockKey(boolean isMaterial) {
        return isMaterial?"e_unlockamt":"unplanlockamt";
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        int currentIndex = changeData[0].getRowIndex();
        String settleRelation = (String) this.getModel().getValue("settlerelation");
        switch (propertyName) {
            // A new relation clears the entry rows and both bills before rebuilding. If these sets
            // raise property events of their own, the empty-key guards in the bill cases turn them
            // into no-ops.
            case "settlerelation":
                this.getModel().deleteEntryData("entryentity");
                this.getModel().setValue("mainbill", "");
                this.getModel().setValue("asstbill", "");
                if (!StringUtils.isEmpty(settleRelation)) {
                    // Assistant-account matching is kept only for APPAYSETTLE and RECSETTLE; every
                    // other relation forces it to "0".
                    if (!SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation) && !SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
                        this.getModel().setValue("asstactmatch", "0");
                    }

                    List<String> entitys = SettleRelationEnum.getEntityByRelation(settleRelation);
                    String mainEntityKey = entitys.get(0);
                    this.initMainBillField(settleRelation);
                    this.getModel().setValue("mainbill", mainEntityKey);
                    this.initFieldColumn(mainEntityKey, "mainfield");
                    this.initDateSrc(mainEntityKey, "maindatesrc");
                    // The two liquidation and two clearing relations get no assistant bill and no
                    // default entry rows. isValidate likewise skips the assistant and match-row
                    // checks for them on OK.
                    if (!SettleRelationEnum.APLIQUIDATIONSETTLE.getValue().equals(settleRelation) && !SettleRelationEnum.ARLIQUIDATIONSETTLE.getValue().equals(settleRelation) && !SettleRelationEnum.RECCLEARINGSETTLE.getValue().equals(settleRelation) && !SettleRelationEnum.PAYCLEARINGSETTLE.getValue().equals(settleRelation)) {
                        this.setEntryValue(RPASettleSchemeDefaultValueHelper.getDefaultEntryMap(settleRelation,
                                mainEntityKey, entitys.get(1)));
                        this.setEntryEnable();
                        this.initAsstBillField(settleRelation);
                        String asstEntityKey = entitys.get(1);
                        this.getModel().setValue("asstbill", asstEntityKey);
                        this.initFieldColumn(asstEntityKey, "asstfield");
                        this.initDateSrc(asstEntityKey, "asstdatesrc");
                    }
                }
                break;
            // Changing the main bill rebuilds its field list, date source and default filter.
            // Default entry rows are refilled only when the entry is empty after the delete,
            // pairing the new main bill with the current assistant bill.
            case "mainbill":
                String mainEntityKey = (String) this.getModel().getValue("mainbill");
                if (!StringUtils.isEmpty(mainEntityKey)) {
                    this.getModel().deleteEntryData("entryentity");
                    this.initMainOrAsstBillEnable(mainEntityKey, "mainbill");
                    this.initFieldColumn(mainEntityKey, "mainfield");
                    this.initDateSrc(mainEntityKey, "maindatesrc");
                    String mainDateKey = (String) getModel().getValue("maindatesrc");
                    FilterCondition filterCondition = RPASettleSchemeDefaultValueHelper.getDefaultFilterCondition(settleRelation, mainEntityKey, mainDateKey, Boolean.TRUE,getSettleModel());
                    this.setFilterGrid(mainEntityKey, filterCondition, "mainfiltergrid");
                    if (getModel().getEntryRowCount("entryentity") == 0) {
                        this.setEntryValue(RPASettleSchemeDefaultValueHelper.getDefaultEntryMap(settleRelation,
                                mainEntityKey, (String) getModel().getValue("asstbill")));
                        this.setEntryEnable();
                    }
                }
                break;
            // Mirrors the mainbill case for the assistant side, but the default filter uses the
            // assistant settle model, which may come from the other module's system parameter.
            case "asstbill":
                String asstEntityKey = (String) this.getModel().getValue("asstbill");
                if (!StringUtils.isEmpty(asstEntityKey)) {
                    this.getModel().deleteEntryData("entryentity");
                    this.initMainOrAsstBillEnable(asstEntityKey, "asstbill");
                    this.initFieldColumn(asstEntityKey, "asstfield");
                    this.initDateSrc(asstEntityKey, "asstdatesrc");
                    String asstDateKey = (String) getModel().getValue("asstdatesrc");
                    int asstSettleModel = this.getAsstSettleModel(settleRelation);
                    FilterCondition asstFilterCondition = RPASettleSchemeDefaultValueHelper.getDefaultFilterCondition(settleRelation, asstEntityKey, asstDateKey,Boolean.FALSE,asstSettleModel);
                    this.setFilterGrid(asstEntityKey, asstFilterCondition, "asstfiltergrid");
                    if (getModel().getEntryRowCount("entryentity") == 0) {
                        this.setEntryValue(RPASettleSchemeDefaultValueHelper.getDefaultEntryMap(settleRelation, (String) getModel().getValue("mainbill"), asstEntityKey));
                        this.setEntryEnable();
                    }
                }
                break;
            // Split sign is enabled only for relations "1" and "2"; verifyMatchRule then requires
            // it for every relation other than "0".
            case "matchrelation":
                String relation = (String) this.getModel().getValue("matchrelation");
                if (!"1".equals(relation) && !"2".equals(relation)) {
                    this.getView().setEnable(Boolean.FALSE, currentIndex, new String[]{"splitsign"});
                } else {
                    this.getView().setEnable(Boolean.TRUE, currentIndex, new String[]{"splitsign"});
                }
                break;
            // Date-source changes rename the matching filter row in place, so the user's date
            // range is kept and only the field changes.
            case "maindatesrc":
                this.changeGridByDate("mainfiltergrid", changeData);
                break;
            case "asstdatesrc":
                this.changeGridByDate("asstfiltergrid", changeData);
        }

    }

    /**
     * Shows only the main bill combo choices that fit the relation: the relation's first entity,
     * plus ar_receivedbill for RECCLEARINGSETTLE, RECPAYSETTLE and RECSELF, or ap_paidbill for
     * PAYCLEARINGSETTLE, PAYRECSETTLE and PAYSELF. Display names come from the combo metadata
     * keyed by value. A relation with no entities leaves the combo untouched.
     */
    private void initMainBillField(String settleRelation) {
        List<String> entities = SettleRelationEnum.getEntityByRelation(settleRelation);
        if (entities.isEmpty()) {
            return;
        }
        MainEntityType entityType = getModel().getDataEntityType();
        ComboProp property = (ComboProp) entityType.getProperty("mainbill");
        List<ValueMapItem> comboItems = property.getComboItems();
        // Collectors.toMap throws IllegalStateException if two combo items share a value.
        Map<String, ValueMapItem> keyMap = comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue, v -> v));
        ComboEdit fields = (ComboEdit) this.getControl("mainbill");
        List<ComboItem> items = new ArrayList<>(2);

        String mainBillKey = entities.get(0);
        ComboItem item = new ComboItem(keyMap.get(mainBillKey).getName(), mainBillKey);
        items.add(item);
        if (SettleRelationEnum.RECCLEARINGSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.RECPAYSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.RECSELF.getValue().equals(settleRelation)) {
            items.add(new ComboItem(keyMap.get("ar_receivedbill").getName(), "ar_receivedbill"));
        }
        if (SettleRelationEnum.PAYCLEARINGSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.PAYSELF.getValue().equals(settleRelation)) {
            items.add(new ComboItem(keyMap.get("ap_paidbill").getName(), "ap_paidbill"));
        }

        fields.setComboItems(items);
    }

    /**
     * Same as initMainBillField for the assistant combo, starting from the relation's second
     * entity. It adds ap_paidbill for APPAYSETTLE, PAYSELF and RECPAYSETTLE, and ar_receivedbill
     * for RECSETTLE, PAYRECSETTLE and RECSELF.
     */
    private void initAsstBillField(String settleRelation) {
        List<String> entities = SettleRelationEnum.getEntityByRelation(settleRelation);
        if (entities.isEmpty()) {
            return;
        }
        MainEntityType entityType = getModel().getDataEntityType();
        ComboProp property = (ComboProp) entityType.getProperty("asstbill");
        List<ValueMapItem> comboItems = property.getComboItems();
        Map<String, ValueMapItem> keyMap = comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue, v -> v));
        ComboEdit fields = (ComboEdit) this.getControl("asstbill");
        List<ComboItem> items = new ArrayList<>(2);

        String asstBillKey = entities.get(1);
        ComboItem item = new ComboItem(keyMap.get(asstBillKey).getName(), asstBillKey);
        items.add(item);
        if (SettleRelationEnum.APPAYSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.PAYSELF.getValue().equals(settleRelation) || SettleRelationEnum.RECPAYSETTLE.getValue().equals(settleRelation)) {
            items.add(new ComboItem(keyMap.get("ap_paidbill").getName(), "ap_paidbill"));
        }
        if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.PAYRECSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.RECSELF.getValue().equals(settleRelation)) {
            items.add(new ComboItem(keyMap.get("ar_receivedbill").getName(), "ar_receivedbill"));
        }

        fields.setComboItems(items);
    }

    /**
     * Despite the variable name, the value is the inverse of the preference flag: rows with
     * preference=true get all five matching columns disabled and the other rows get them enabled.
     * Note that this overrides the per-row split-sign state set from matchrelation.
     */
    private void setEntryEnable() {
        for (int i = 0; i < this.getModel().getEntryRowCount("entryentity"); ++i) {
            Boolean isPreference = !(Boolean) this.getModel().getValue("preference", i);
            this.getView().setEnable(isPreference, i, new String[]{"mainfield"});
            this.getView().setEnable(isPreference, i, new String[]{"asstfield"});
            this.getView().setEnable(isPreference, i, new String[]{"matchrelation"});
            this.getView().setEnable(isPreference, i, new String[]{"isnullmatch"});
            this.getView().setEnable(isPreference, i, new String[]{"splitsign"});
        }

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        if ("entryentity".equals(e.getEntryProp().getName())) {
            int[] rowIndexs = e.getRowIndexs();
            for (int rowIndex : rowIndexs) {
                if (rowIndex < 2) {
                    this.getView().showTipNotification(ResManager.loadKDString("请不要删除预置数据。", "RPASettleSchemeRulePlugin_2", "fi-arapcommon", new Object[0])+"");
                    e.setCancel(true);
                }
            }
        }

    }

    /**
     * Assumes both old and new values are non-null. Each is cut after its first '.' (char code
     * 46); a value with no dot is kept whole because indexOf returns -1. Example: "a.b" becomes
     * "b". Only the first filter row whose field equals the old name is renamed, and the grid's
     * own condition object is edited and written back.
     */
    private void changeGridByDate(String gridKey, ChangeData[] changeData) {
        String newStr = (String) changeData[0].getNewValue();
        String oldStr = (String) changeData[0].getOldValue();
        FilterCondition filterCondition = this.getFilterCondition(gridKey);
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        newStr = newStr.substring(newStr.indexOf(46) + 1);
        oldStr = oldStr.substring(oldStr.indexOf(46) + 1);

        for (SimpleFilterRow filterRow : filterRows) {
            String fieldName = filterRow.getFieldName();
            if (fieldName.equals(oldStr)) {
                filterRow.setFieldName(newStr);
                break;
            }
        }
        this.setFilterCondition(filterCondition, gridKey);


    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // New entry rows start with split sign disabled until matchrelation is set to "1" or "2".
        if ("entryentity".equals(e.getEntryProp().getName())) {
            RowDataEntity[] rows = e.getRowDataEntities();
            for (RowDataEntity row : rows) {
                this.getView().setEnable(Boolean.FALSE, row.getRowIndex(), new String[]{"splitsign"});
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // On OK the checks run in order: expression syntax for main then assistant, the main
        // default conditions, and then, when isValidate allows, the assistant default conditions
        // and the match rows. The first failure shows its own error and returns without calling
        // super.click, so nothing is saved or passed on.
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {

            String mainExpression = this.getExpress("mainfiltergrid");
            String asstExpression = this.getExpress("asstfiltergrid");
            String mainEntityKey = (String) getModel().getValue("mainbill");
            String asstEntityKey = (String) getModel().getValue("asstbill");
            if (this.verifyExpression(mainExpression, mainEntityKey)) {
                return;
            }
            if (this.verifyExpression(asstExpression, asstEntityKey)) {
                return;
            }
            //主方固定过滤条件校验
            if (this.verifyDefaultCondition(Boolean.TRUE)) {
                return;
            }

            String settleRelation = (String) getModel().getValue("settlerelation");
            boolean validate = isValidate(settleRelation);
            //辅方固定过滤条件校验
            if ( validate &&this.verifyDefaultCondition( false)) {
                return;
            }
            if (validate && this.verifyMatchRule()) {
                return;
            }

            // Tags are written only after every check passes, so super.click sees the current grid
            // expressions.
            getModel().setValue("mainfilter_tag", mainExpression);
            getModel().setValue("asstfilter_tag", asstExpression);
        }

        super.click(evt);

    }

    /**
     * False only for the two liquidation and two clearing relations, which have no assistant-side
     * defaults or match rows to check.
     */
    private boolean isValidate(String settleRelation) {
        return !(SettleRelationEnum.ARLIQUIDATIONSETTLE.getValue().equals(settleRelation) ||SettleRelationEnum.APLIQUIDATIONSETTLE.getValue().equals(settleRelation) || SettleRelationEnum.PAYCLEARINGSETTLE.getValue().equals(settleRelation)  || SettleRelationEnum.RECCLEARINGSETTLE.getValue().equals(settleRelation));
    }

    /**
     * Reports the first row whose match relation is not "0" and whose split sign is empty, and
     * returns true to block saving. An empty entry passes.
     */
    private boolean verifyMatchRule() {
        int entryRowCount = getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < entryRowCount; i++) {
            Object relation = getModel().getValue("matchrelation", i);
            Object splitSign = getModel().getValue("splitsign", i);
            if (!"0".equals(relation) && ObjectUtils.isEmpty(splitSign)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当匹配关系不是”=“时，拆分符为必填项。", "RPASettleSchemeRulePlugin_3", "fi-arapcommon", new Object[0])+"");
                return true;
            }
        }
        return false;

    }

    /**
     * Returns true (blocking) when the grid no longer starts with the helper's default rows. The
     * check can be turned off when the StdConfig key isValidateRPASettleRule is exactly "false".
     * The grid needs at least four rows. Row 3 is compared by field name and logic only. Each
     * default row except the last is then compared at the same index, by field, compare type,
     * value set and logic. Example: with five default rows, grid rows 0 to 3 are fully compared.
     */
    private boolean verifyDefaultCondition(boolean isMain) {
        String isValidateRPASettleRule = StdConfig.get("isValidateRPASettleRule");
        if(("false").equals(isValidateRPASettleRule)){
            return false;
        }
        String settleRelation = (String) getModel().getValue("settlerelation");
        String entityKey = (String) getModel().getValue(isMain?"mainbill":"asstbill");
        String dateKey = (String) getModel().getValue(isMain?"maindatesrc":"asstdatesrc");
        // The date source may carry a prefix before '.', so it is cut to the bare field name the
        // default-condition helper expects.
        if (dateKey.contains(".")) {
            dateKey = dateKey.substring(dateKey.indexOf('.') + 1);
        }
        // The assistant side uses getAsstSettleModel so that its defaults match those built in the
        // asstbill case of propertyChanged.
        int settleModel = getSettleModel();
        if (!isMain){
            settleModel=getAsstSettleModel(settleRelation);
        }
        List<SimpleFilterRow> defaultFilterRow = RPASettleSchemeDefaultValueHelper.getDefaultFilterCondition(settleRelation, entityKey, dateKey,isMain,settleModel).getFilterRow();
        FilterGrid filtergrid = (FilterGrid) this.getView().getControl(isMain?"mainfiltergrid":"asstfiltergrid");
        List<SimpleFilterRow> filterRow = filtergrid.getFilterGridState().getFilterCondition().getFilterRow();
        if (filterRow.size() >= 4 && !isDiffRow(defaultFilterRow.get(3), filterRow.get(3),true)) {

            for (int i = 0; i < defaultFilterRow.size() - 1; i++) {
                if (isDiffRow(defaultFilterRow.get(i), filterRow.get(i),false)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("主辅方单据配置的基本条件中，只有单据的日期范围可修改，其他默认条件均不允许修改或删除。", "RPASettleSchemeRulePlugin_4", "fi-arapcommon", new Object[0])+"");
                    return true;
                }
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("主辅方单据配置的基本条件中，只有单据的日期范围可修改，其他默认条件均不允许修改或删除。", "RPASettleSchemeRulePlugin_4", "fi-arapcommon", new Object[0])+"");
            return true;
        }
        return false;
    }

    /**
     * A null row counts as different. "Logic" passes only when the grid row's logic is "0",
     * whatever the default row holds. Values are compared as sets: same count and every grid value
     * present in the default, so order does not matter.
     */
    private boolean isDiffRow(SimpleFilterRow row, SimpleFilterRow row2,boolean isDateType) {
        if (row == null || row2 == null) {
            return true;
        }
        boolean isLogicEquals = "0".equals(row2.getLogic());
        boolean isNameEquals = row.getFieldName().equals(row2.getFieldName());
        if (isDateType){
            return !isNameEquals ||! isLogicEquals;
        }else {
            boolean isCompareTypeEquals = row.getCompareType().equals(row2.getCompareType());
            Set<Object> valueSet = row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toSet());
            List<FilterValue> value2 = row2.getValue();
            boolean isValueEquals = value2.size() == valueSet.size();
            if (isValueEquals) {
                for (FilterValue filterValue : value2) {
                    if (!valueSet.contains(filterValue.getValue())) {
                        isValueEquals = false;
                        break;
                    }
                }
            }
            return ! isNameEquals ||! isCompareTypeEquals ||! isValueEquals ||! isLogicEquals;
        }
    }

    /**
     * Returns true when the expression cannot be turned into a filter script, after showing the
     * cause's message when there is one. A blank expression deserializes to an empty condition and
     * passes.
     */
    private boolean verifyExpression(String expression, String entityKey) {
        CRFormula formulaObj = this.deserialize(expression);
        try {
            String tranExpr = this.tranFormula(formulaObj, entityKey);
            formulaObj.setExprTran(tranExpr);
            return false;
        } catch (Exception exp) {
            this.getView().showErrorNotification(String.format((ResManager.loadKDString("表达式有语法错误：%s", "RPASettleSchemeRulePlugin_0", "bos-designer-plugin", new Object[0])+""), exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage()));
            return true;
        }
    }

    /**
     * Blank input yields an empty CRCondition instead of a parse, so callers never get null.
     */
    protected CRFormula deserialize(String json) {
        if (StringUtils.isBlank(json)) {
            return new CRCondition();
        } else {
            return (CRFormula) SerializationUtils.fromJsonString(json, CRCondition.class);
        }
    }

    /**
     * Returns null for a blank entity key or a condition without rows. Otherwise it builds the
     * filter script against the entity's metadata and keeps the description part (index 1) when it
     * is not blank. With at most one part, the localized " and " separator never appears, and an
     * empty list joins to an empty string. Metadata or script errors propagate to
     * verifyExpression.
     */
    protected String tranFormula(CRFormula formulaObj, String entityKey) {
        String tranExpr = null;
        if (StringUtils.isNotBlank(entityKey)) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);
            FilterCondition filterCondition = ((CRCondition) formulaObj).getFilterCondition();
            if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
                FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
                String[] scripts = filterBuilder.buildFilterScript();
                List<String> descs = new ArrayList<>(2);
                if (StringUtils.isNotBlank(scripts[1])) {
                    descs.add(scripts[1]);
                }

                tranExpr = StringUtils.join(descs.toArray(), ResManager.loadKDString(" 且 ", "RPASettleSchemeRulePlugin_1", "bos-botp-formplugin", new Object[0])+"");
            }
        }
        return tranExpr;
    }

    /**
     * Adds the bill pair and both match flags to the data the base class collects from the form.
     */
    @Override
    protected Map<String, Object> getData() {
        Map<String, Object> data = super.getData();
        data.put("mainbill", getModel().getValue("mainbill"));
        data.put("asstbill", getModel().getValue("asstbill"));
        data.put("currencymatch", getModel().getValue("currencymatch"));
        data.put("asstactmatch", getModel().getValue("asstactmatch"));
        return data;
    }

    @Override
    protected Map<String, Object> getEntryMap(DynamicObject entry) {
        Map<String, Object> entryMap = super.getEntryMap(entry);
        entryMap.put("splitsign", entry.get("splitsign"));
        entryMap.put("preference", entry.get("preference"));
        return entryMap;
    }

    /**
     * Clears the grid's existing rows, binds it to the entity's metadata and refreshes the view
     * before loading the condition. Without that order the condition would be loaded against the
     * previous entity.
     */
    public void setFilterGrid(String entityName, FilterCondition filterCondition, String filtertag) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filtertag);

        filterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        filterGrid.setEntityNumber(entityType.getName());
        this.getView().updateView(filtertag);
        filterGrid.SetValue(filterCondition);
    }

    public void setFilterCondition(FilterCondition filterCondition, String filtertag) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filtertag);
        //设置过滤条件
        filterGrid.SetValue(filterCondition);
    }

    /**
     * Rebuilds a grid from a serialized CRCondition; a blank expression gives an empty condition
     * and a blank entity key does nothing. For "recclearing", if the second row filters
     * e_unsettledamt its compare type is forced to "21", so the condition needs at least two rows.
     */
    private void setFilterGrid(String entityName, String expression, String filtertag,String settleRelation) {
        if (StringUtils.isEmpty(entityName)) {
            return;
        }
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filtertag);

        filterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        filterGrid.setEntityNumber(entityType.getName());
        this.getView().updateView(filtertag);
        if (StringUtils.isNotBlank(expression)) {
            CRCondition conditionObj = SerializationUtils.fromJsonString(expression, CRCondition.class);
            FilterCondition filterCondition = conditionObj.getFilterCondition();
            if (filterCondition != null) {
                if(("recclearing").equals(settleRelation)){
                    String fieldName = filterCondition.getFilterRow().get(1).getFieldName();
                    if(("e_unsettledamt").equals(fieldName)){
                        filterCondition.getFilterRow().get(1).setCompareType("21");
                    }
                }
                filterGrid.SetValue(filterCondition);
            }
        } else {
            filterGrid.SetValue(new FilterCondition());
        }

    }
    /**
     * Same as the four-argument version, without the relation-specific adjustment.
     */
    public void setFilterGrid(String entityName, String expression, String filtertag) {
        if (StringUtils.isEmpty(entityName)) {
            return;
        }
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filtertag);

        filterGrid.getFilterGridState().getFilterCondition().getFilterRow().clear();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        filterGrid.setEntityNumber(entityType.getName());
        this.getView().updateView(filtertag);
        if (StringUtils.isNotBlank(expression)) {
            CRCondition conditionObj = SerializationUtils.fromJsonString(expression, CRCondition.class);
            FilterCondition filterCondition = conditionObj.getFilterCondition();
            if (filterCondition != null) {
                filterGrid.SetValue(filterCondition);
            }
        } else {
            filterGrid.SetValue(new FilterCondition());
        }

    }

    /**
     * Returns the grid's live condition object, so edits to its rows change what getExpress
     * serializes next.
     */
    FilterCondition getFilterCondition(String filtertag) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filtertag);

        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();

        return filterGridState.getFilterCondition();
    }

    /**
     * 获取过滤器表达式串
     */
    String getExpress(String filtertag) {
        // Wraps the grid's current condition in a CRCondition and serializes it as JSON: the
        // format deserialize, verifyExpression and the tag fields use.
        CRCondition conditionObj = new CRCondition();
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(filtertag);

        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();

        conditionObj.setFilterCondition(filterGridState.getFilterCondition());
        return SerializationUtils.toJsonString(conditionObj);
    }

    /**
     * Defaults to 1 (material, as modifyExpressionBySettleModel reads it) when no model was
     * cached. A non-numeric cached string makes parseInt throw.
     */
    int getSettleModel() {
        IPageCache pageCache = this.getView().getPageCache();
        String settleModel = pageCache.get("settleModel");
        if (settleModel != null) {
            return Integer.parseInt(settleModel);
        }
        return 1;
    }

    void setSettleModel(int settleModel) {
        this.getView().getPageCache().put("settleModel", String.valueOf(settleModel));
    }

    /**
     * Null when no org id was cached. getAsstSettleModel then keeps the main settle model.
     */
    Long getOrgId() {
        IPageCache pageCache = this.getView().getPageCache();
        String orgId = pageCache.get("orgId");
        if (orgId != null) {
            return Long.valueOf(orgId);
        }
        return null;
    }

    void setOrgId(Long orgId) {
        this.getView().getPageCache().put("orgId", String.valueOf(orgId));
    }

    /**
     * Starts from the cached main model. With an org id, APARSETTLE reads AR parameter ar_003 and
     * ARAPSETTLE reads AP parameter ap_003, and a null parameter maps to 1. Example: ARAPSETTLE
     * with ap_003 = 2 gives 2 whatever the main model is. Other relations keep the main model.
     */
    private int getAsstSettleModel(String settleRelation) {
        int settleModel = getSettleModel();
        Long orgId = getOrgId();
        if (orgId != null) {
            if (SettleRelationEnum.APARSETTLE.getValue().equals(settleRelation)) {
                //配置的是主应辅应单据，取辅方应收系统参数
                Object value = SystemParameterHelper.getARAppParameter(orgId, "ar_003");
                settleModel = value == null ? 1 : Integer.parseInt(value.toString());
            } else if (SettleRelationEnum.ARAPSETTLE.getValue().equals(settleRelation)) {
                //配置的是主应辅应单据，取辅方应付系统参数
                Object value = SystemParameterHelper.getAPAppParameter(orgId, "ap_003");
                settleModel = value == null ? 1 : Integer.parseInt(value.toString());
            }
        }
        return settleModel;
    }
}
