/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The operation runner behind {@code OperationServiceHelper.executeOperate}. It reads the entity's
 * metadata file ({@code "operations": {opKey: {"type", "name", "plugins", "validators"}}}; without a
 * file or an entry the operation type is the operation key) and runs, in the host's order:
 * <ol>
 * <li>the op plug-ins' initialize, onPreparePropertys and onAddValidators;</li>
 * <li>the metadata's validators, then the ones the plug-ins added: each gets the bills as
 * ExtendedDataEntity array, the operation key, entity key, option and the validation's parameters;
 * their messages go to the result, and bills with an Error or FatalError message leave the
 * operation;</li>
 * <li>beforeExecuteOperationTransaction (a plug-in may cancel the whole operation);</li>
 * <li>in one transaction: beginOperationTransaction, the standard work of the operation type, and
 * endOperationTransaction. Standard work: save stores the bills; submit, audit and unaudit set the
 * bill status to B, C and A and store; delete removes them; other types do nothing;</li>
 * <li>afterExecuteOperationTransaction, then onReturnOperation with the result.</li>
 * </ol>
 * The result holds success (false when a bill failed or the operation was cancelled), the primary
 * keys of the bills that went through, every bill's number, the validators' messages and a summary
 * message. Exceptions that plug-ins or validators throw propagate to the caller (the transaction is
 * rolled back).
 */
public final class Operations {

    private Operations() {
    }

    /** Runs the operation on bills loaded from the store by primary key (missing keys are reported). */
    public static OperationResult execute(String opKey, String entityKey, Object[] pkIds, OperateOption option) {
        List<Object> missing = new ArrayList<>();
        DynamicObject[] bills = new DynamicObject[0];
        if (pkIds != null && pkIds.length > 0) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
            bills = BusinessDataServiceHelper.load(pkIds, type);
            Set<String> found = new HashSet<>();
            for (DynamicObject bill : bills) {
                found.add(String.valueOf(bill.getPkValue()));
            }
            for (Object pk : pkIds) {
                if (pk != null && !found.contains(String.valueOf(pk))) {
                    missing.add(pk);
                }
            }
        }
        OperationResult result = run(opKey, entityKey, bills, option);
        for (Object pk : missing) {
            OperateErrorInfo info = new OperateErrorInfo(pk, ErrorLevel.Error,
                    String.format("数据不存在（%s，主键 %s）。", entityKey, pk));
            result.addErrorInfo(info);
            result.setSuccess(false);
        }
        if (!missing.isEmpty() && bills.length == 0) {
            result.setMessage(String.format("%s：数据不存在。", opName(opKey, entityKey)));
        }
        return result;
    }

    /** Runs the operation on the given bills. */
    public static OperationResult execute(String opKey, String entityKey, DynamicObject[] bills, OperateOption option) {
        return run(opKey, entityKey, bills == null ? new DynamicObject[0] : bills, option);
    }

    /** The operation's settings from the metadata: key, type, name, plugins, validators (never null). */
    public static JSONObject operationMeta(String opKey, String entityKey) {
        JSONObject meta = MetadataFiles.get(entityKey);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(opKey);
        JSONObject copy = op == null ? new JSONObject(new LinkedHashMap<>()) : new JSONObject(new LinkedHashMap<>(op));
        copy.put("key", opKey);
        if (copy.getString("type") == null) {
            copy.put("type", opKey);
        }
        return copy;
    }

    private static String opName(String opKey, String entityKey) {
        String name = operationMeta(opKey, entityKey).getString("name");
        return name == null ? opKey : name;
    }

    private static OperationResult run(String opKey, String entityKey, DynamicObject[] bills, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        JSONObject opMeta = operationMeta(opKey, entityKey);
        String type = opMeta.getString("type");
        String name = opMeta.getString("name") == null ? opKey : opMeta.getString("name");
        MainEntityType entityType = entityType(entityKey, bills);

        OperationResult result = new OperationResult();
        result.setOperateKey(opKey);
        billNos(result, entityType, bills);

        // The plug-ins, created for this run.
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object spec : list(opMeta.get("plugins"))) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) create(spec);
            Map<String, Object> metaCopy = new LinkedHashMap<>(opMeta);
            plugin.setContext(entityType, metaCopy, opt, result);
            plugins.add(plugin);
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.initialize(new InitOperationArgs(opKey, bills));
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }

        // Validation.
        ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            extended[i] = new ExtendedDataEntity(bills[i], i, 0);
        }
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(extended);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(addArgs);
        }
        List<AbstractValidator> validators = new ArrayList<>();
        List<Map<String, Object>> validations = new ArrayList<>();
        for (Object spec : list(opMeta.get("validators"))) {
            validators.add((AbstractValidator) create(spec));
            validations.add(spec instanceof Map ? new LinkedHashMap<>(castMap(spec)) : new LinkedHashMap<>());
        }
        for (AbstractValidator v : addArgs.getValidators()) {
            validators.add(v);
            validations.add(null);
        }
        ValidateResult validateResult = new ValidateResult(opKey);
        Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        // Validators run only on bills: with none, there is nothing to validate.
        for (int i = 0; i < validators.size() && bills.length > 0; i++) {
            AbstractValidator v = validators.get(i);
            // A binding's "condition" (the validation rule's precondition) hands on only the bills it holds for.
            Object condition = validations.get(i) == null ? null : validations.get(i).get("condition");
            v.setDataEntities(condition == null ? extended.clone() : Arrays.stream(extended)
                    .filter(x -> Store.matches(x.getDataEntity(), QFilter.of(condition.toString())))
                    .toArray(ExtendedDataEntity[]::new));
            v.setEntityKey(entityKey);
            v.setOperateKey(opKey);
            v.setOperationName(name);
            v.setOption(opt);
            if (validations.get(i) != null) {
                v.setValidation(validations.get(i));
            }
            v.setValidateResult(validateResult);
            v.initialize();
            v.validate();
            for (ExtendedDataEntity bad : v.getFalseDataEntities()) {
                failed.add(bad.getDataEntity());
            }
        }
        if (!validateResult.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().addValidateError(opKey, validateResult);
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (!failed.contains(bill)) {
                passed.add(bill);
            }
        }
        DynamicObject[] remaining = passed.toArray(new DynamicObject[0]);
        if (!failed.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(String.format("%s：%d 张单据校验未通过（共 %d 张）。", name, failed.size(), bills.length));
        }
        if (remaining.length == 0) {
            return finish(plugins, result);
        }

        BeforeOperationArgs before = new BeforeOperationArgs(opKey, remaining);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                break;
            }
        }
        if (before.isCancel()) {
            String msg = before.getCancelMessage() == null || before.getCancelMessage().isEmpty()
                    ? String.format("%s：操作已取消。", name) : before.getCancelMessage();
            result.setSuccess(false);
            result.setMessage(msg);
            return finish(plugins, result);
        }
        remaining = before.getDataEntities();

        try (TXHandle tx = TX.required("operation " + entityKey + "." + opKey)) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, remaining);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.beginOperationTransaction(begin);
                }
                remaining = begin.getDataEntities();
                standardWork(type, entityKey, entityType, remaining);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, remaining);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.endOperationTransaction(end);
                }
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
        for (DynamicObject bill : remaining) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        billNos(result, entityType, bills);
        AfterOperationArgs after = new AfterOperationArgs(opKey, remaining);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(after);
        }
        return finish(plugins, result);
    }

    private static OperationResult finish(List<AbstractOperationServicePlugIn> plugins, OperationResult result) {
        ReturnOperationArgs ret = new ReturnOperationArgs(result);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onReturnOperation(ret);
        }
        return result;
    }

    /**
     * The work every operation of the type does, then the write-back rules whose target is the
     * entity. New bills get their ids when stored, so getPkValue() is right afterwards.
     */
    private static void standardWork(String type, String entityKey, MainEntityType entityType, DynamicObject[] bills) {
        if (bills.length == 0) {
            return;
        }
        switch (type.toLowerCase()) {
            case "save":
                numberBills(entityKey, entityType, bills);
                SaveServiceHelper.save(bills);
                break;
            case "submit":
                setStatus(entityType, bills, "B");
                SaveServiceHelper.save(bills);
                break;
            case "audit":
                setStatus(entityType, bills, "C");
                SaveServiceHelper.save(bills);
                break;
            case "unaudit":
                setStatus(entityType, bills, "A");
                SaveServiceHelper.save(bills);
                break;
            case "enable":
                // base data: the standard enable sets the enable flag
                for (DynamicObject bill : bills) {
                    Object p = bill.getDataEntityType().getProperty("enable");
                    if (p != null) {
                        bill.set("enable", p instanceof BooleanProp ? Boolean.TRUE : "1");
                    }
                }
                SaveServiceHelper.save(bills);
                break;
            case "delete": {
                List<Object> pks = new ArrayList<>();
                for (DynamicObject bill : bills) {
                    pks.add(bill.getPkValue());
                }
                DeleteServiceHelper.delete(entityType, pks.toArray());
                break;
            }
            default:
                break;
        }
        WriteBack.afterOperation(type, entityKey, bills);
    }

    /** Bills saved without a number get one by the entity's code rule, as the host's save gives them. */
    private static void numberBills(String entityKey, MainEntityType entityType, DynamicObject[] bills) {
        if (!(entityType instanceof BillEntityType)) {
            return;
        }
        String field = billNoField(entityType);
        for (DynamicObject bill : bills) {
            if (bill.containsProperty(field) && (bill.getString(field) == null || bill.getString(field).isEmpty())) {
                String org = bill.containsProperty("org") ? String.valueOf(bill.getLong("org")) : null;
                bill.set(field, CodeRuleServiceHelper.getNumber(entityKey, bill, org));
            }
        }
    }

    /**
     * Sets the status field: the bill type's status field, else "billstatus" or (for base data)
     * "status" when the object has one, else "billstatus".
     */
    private static void setStatus(MainEntityType entityType, DynamicObject[] bills, String status) {
        for (DynamicObject bill : bills) {
            String field = "billstatus";
            if (entityType instanceof BillEntityType && ((BillEntityType) entityType).getBillStatus() != null) {
                field = ((BillEntityType) entityType).getBillStatus();
            } else if (bill.getDataEntityType().getProperty("billstatus") == null
                    && bill.getDataEntityType().getProperty("status") != null) {
                field = "status";
            }
            bill.set(field, status);
        }
    }

    /** Fills the result's primary key to bill number map (again after save gave new bills their ids). */
    private static void billNos(OperationResult result, MainEntityType entityType, DynamicObject[] bills) {
        String billNoField = billNoField(entityType);
        result.getBillNos().clear();
        for (DynamicObject bill : bills) {
            Object no = bill.getDataEntityType().getProperty(billNoField) == null ? null : bill.get(billNoField);
            result.getBillNos().put(bill.getPkValue(), no == null ? "" : String.valueOf(no));
        }
    }

    private static String billNoField(MainEntityType entityType) {
        if (entityType instanceof BillEntityType && ((BillEntityType) entityType).getBillNo() != null) {
            return ((BillEntityType) entityType).getBillNo();
        }
        return entityType != null && entityType.getProperty("billno") == null && entityType.getProperty("number") != null
                ? "number" : "billno";
    }

    /** The entity's type: the bills' own when it is one, else the one of the metadata. */
    private static MainEntityType entityType(String entityKey, DynamicObject[] bills) {
        if (bills.length > 0) {
            DynamicObjectType t = bills[0].getDataEntityType();
            if (t instanceof MainEntityType) {
                return (MainEntityType) t;
            }
        }
        return EntityMetadataCache.getDataEntityType(entityKey);
    }

    private static List<Object> list(Object spec) {
        if (spec == null) {
            return Collections.emptyList();
        }
        if (spec instanceof JSONArray || spec instanceof List) {
            return new ArrayList<>((List<?>) spec);
        }
        return Collections.singletonList(spec);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object spec) {
        return (Map<String, Object>) spec;
    }

    /** Creates a plug-in or validator from a class name, or from {"class": name, ...}. */
    private static Object create(Object spec) {
        String className = spec instanceof Map ? String.valueOf(castMap(spec).get("class")) : String.valueOf(spec);
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> c = Class.forName(className, true, loader == null ? Operations.class.getClassLoader() : loader);
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className + " bound in the metadata: " + e, e);
        }
    }
}
