/*
 * Evaluates a BOTP conversion-rule condition, given as CRCondition JSON, against a bill of the
 * entity named in the constructor. isMatch turns the filter condition into a formula script and
 * evaluates it first, then the free expression, and both go through isFormulaMatch, which runs
 * FormulaEngine with all registered BOS functions. Header fields are read from the bill once; if
 * any referenced field lives in an entry, the formula runs once per row of that entry and the row
 * results are combined as isAllRowMatch dictates. getFormulaFieldsName returns the variable names
 * both parts reference.
 */
package kd.fi.arapcommon.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.UDFunction;

public class BOTPConditionService {

    /**
     * Resolved once in the constructor; used for property lookup and for building filter scripts,
     * so the bills passed in must be of this entity.
     */
    private MainEntityType entityType = null;
    /**
     * True requires every entry row to satisfy the formula; false accepts the bill as soon as one
     * row does.
     */
    private boolean isAllRowMatch = true;

    public BOTPConditionService(String entityName, boolean isAllRowMatch) {
        entityType = EntityMetadataCache.getDataEntityType(entityName);
        this.isAllRowMatch = isAllRowMatch;
    }

    /**
     * 根据转化规则判断单据是否匹配
     * @param bill 单据
     * @param condition_tag 转化规则
     */
    public boolean isMatch(DynamicObject bill, String condition_tag) {
        // A missing bill or an empty rule counts as a match.
        if (ObjectUtils.isEmpty(bill) || ObjectUtils.isEmpty(condition_tag)) {
            return true;
        }
        // 元数据解析
        CRCondition formula = SerializationUtils.fromJsonString(condition_tag, CRCondition.class);

        boolean isFormMatch = true;
        boolean isExpressionMatch = true;
        // 过滤条件匹配
        FilterCondition condition = formula.getFilterCondition();
        // A filter with no rows is skipped and treated as matched; only the first element of the
        // built script is evaluated.
        if (condition != null && !ObjectUtils.isEmpty(condition.getFilterRow())) {
            FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
            String[] script = filterBuilder.buildFilterScript();

            BOSExpression formulaExpr = new BOSExpression(script[0]);
            isFormMatch = isFormulaMatch(bill, formulaExpr.getExpr(), formulaExpr.getVars());
        }
        // A failing filter short-circuits, so the expression is never evaluated.
        if (!isFormMatch) {
            return false;
        }
        // 公式匹配
        String expression = formula.getExpression();
        if (!ObjectUtils.isEmpty(expression)) {
            Set<String> expressionFields = new HashSet<>(8);
            Expr expressionExpr = FormulaEngine.parseFormula(expression);
            String[] variables = FormulaEngine.extractVariables(expression);
            expressionFields.addAll(Arrays.asList(variables));
            isExpressionMatch = isFormulaMatch(bill, expressionExpr, expressionFields);
            return isExpressionMatch;
        }

        return true;
    }

    /**
     * 获取转化规则中用到的字段名
     * @param condition_tag 转化规则
     *
     */
    public Set<String> getFormulaFieldsName(String condition_tag) {
        Set<String> selectors = new HashSet<>(64);
        if (ObjectUtils.isEmpty(condition_tag)) {
            return selectors;
        }

        CRCondition formula = SerializationUtils.fromJsonString(condition_tag, CRCondition.class);
        FilterCondition condition = formula.getFilterCondition();
        FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
        filterBuilder.buildFilter();
        String[] script = filterBuilder.buildFilterScript();

        BOSExpression formulaExpr = new BOSExpression(script[0]);
        // Variables referenced by the filter script are collected first; expression variables are
        // then merged in, duplicates collapsing in the set.
        selectors.addAll(formulaExpr.getVars());

        String expression = formula.getExpression();
        if (!ObjectUtils.isEmpty(expression)) {
            String[] variables = FormulaEngine.extractVariables(expression);
            selectors.addAll(Arrays.asList(variables));
        }

        return selectors;
    }

    /**
     * 判断单据是否满足公式
     * @param bill 单据
     * @param expr 公式
     * @param fieldNames 字段名
     * @return 是否匹配
     */
    private boolean isFormulaMatch(DynamicObject bill, Expr expr, Set<String> fieldNames) {
        // Only the part before the first dot locates the property, e.g. "customer.name" looks up
        // "customer", while the full name stays the formula variable. Fields whose property is not
        // found get no value in the map.
        String entryName = null;
        for (String fieldName : fieldNames) {
            String[] sp = fieldName.split("\\.");
            IDataEntityProperty property = entityType.findProperty(sp[0]);
            if (property == null) {
                continue;
            }
            String parentName = property.getParent().getName();
            // 键是单据头字段
            if (parentName.equals(entityType.getName())) {
                continue;
            }
            // 记录第一个分录字段所属分录的名字
            if (entryName == null) {
                // Only the first entry found is remembered; its rows drive the per-row evaluation
                // below.
                entryName = parentName;
            }
        }

        // 公式执行
        FunctionTypes functionTypes = FunctionTypes.get();
        // All registered user-defined functions are passed to the engine so formulas can call
        // them.
        FunctionManage functionManage = FunctionManage.get(functionTypes);
        Map<String, BOSUDFunction> funcMap = functionManage.getFuncMap();
        UDFunction[] functions = funcMap.values().toArray(new BOSUDFunction[0]);

        // 只存在表头字段
        if (entryName == null) {
            Map<String, Object> formulaValueMap = new HashMap<>(8);
            for (String fieldName : fieldNames) {
                String[] sp = fieldName.split("\\.");
                IDataEntityProperty property = entityType.findProperty(sp[0]);
                if (property == null) {
                    continue;
                }
                formulaValueMap.put(fieldName, getFieldValue(property, bill, fieldName));
            }
            // Header-only formulas are evaluated once; the engine's result is cast to Boolean.
            if ((Boolean) FormulaEngine.execExcelFormula(expr, formulaValueMap, functions)) {
                return true;
            }
            return false;
        }

        // Starts true, so an entry with no rows counts as a match in both modes.
        boolean isMatch = true;
        // 存在表头和分录字段
        DynamicObjectCollection entryCollection = bill.getDynamicObjectCollection(entryName);
        for (DynamicObject entryRow : entryCollection) {
            Map<String, Object> formulaValueMap = new HashMap<>(8);
            for (String fieldName : fieldNames) {
                String[] sp = fieldName.split("\\.");
                IDataEntityProperty property = entityType.findProperty(sp[0]);
                if (property == null) {
                    continue;
                }
                String parentName = property.getParent().getName();
                if (parentName.equals(entityType.getName())) {
                    formulaValueMap.put(fieldName, getFieldValue(property, bill, fieldName));
                } else {
                    formulaValueMap.put(fieldName, getFieldValue(property, entryRow, fieldName));
                }
            }
            boolean rowMatchResult = (Boolean) FormulaEngine.execExcelFormula(expr, formulaValueMap, functions);
            // In all-row mode every row is evaluated, e.g. results true, false, true give false;
            // in any-row mode false then true stops at the second row with true, and all false
            // rows leave false.
            if (isAllRowMatch) {
                isMatch = isMatch && rowMatchResult;
            } else {
                // 任一行匹配即可，全部不匹配时结果为不匹配
                isMatch = rowMatchResult;
                if (rowMatchResult) {
                    break;
                }
            }
        }

        return isMatch;
    }

    /**
     * 获取单据属性值
     * @param property 属性
     * @param dynamicObject 单据
     * @param fieldName 字段名
     * @return 属性值
     */
    private Object getFieldValue(IDataEntityProperty property, DynamicObject dynamicObject, String fieldName) {
        // Multilingual text fields are read as their locale string value rather than the raw
        // locale object.
        if (property instanceof MuliLangTextProp) {
            return dynamicObject.getLocaleString(fieldName).getLocaleValue();
        } else {
            return dynamicObject.get(fieldName);
        }
    }
}
