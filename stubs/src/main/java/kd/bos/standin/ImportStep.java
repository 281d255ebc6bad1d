/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.standin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.mvc.bill.BillDataMapper;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The runner's import step, as the host's import runs a file of bills:
 * <pre>
 * {"import": entity, "plugins": [class, ..] (default the entity file's "importplugins"),
 *  "importtype": "new" (or "override", "overridenew"), "app": the application whose rights are checked,
 *  "option": {k: v}, "rows": [bill data: fields, base data as {"number": ..}, entries as lists, ..]}
 * </pre>
 * Each row (numbered from 1) goes to every {@link IImportPlugin}'s {@code beforeImportData}; a row one of them
 * refuses is failed with the plug-in's messages (first lines). The rows left go to the {@link BatchImportPlugin}
 * among the plug-ins (else the host's own) whose {@code save} stores them. Prints each row's messages and the
 * saved bills; the step's value is the save's {@link ApiResult}.
 */
final class ImportStep {

    private ImportStep() {
    }

    static Object run(JSONObject step, RunResult.Step s, String indent) throws Exception {
        String entity = step.getString("import");
        if (step.getBooleanValue("billform")) {
            return formImport(step, entity, s, indent);
        }
        JSONArray names = step.getJSONArray("plugins");
        if (names == null && MetadataFiles.exists(entity)) {
            names = MetadataFiles.get(entity).getJSONArray("importplugins");
        }
        List<Object> plugins = new ArrayList<>();
        BatchImportPlugin batch = null;
        for (Object name : names == null ? new JSONArray() : names) {
            Object plugin = Class.forName(String.valueOf(name)).getDeclaredConstructor().newInstance();
            plugins.add(plugin);
            if (batch == null && plugin instanceof BatchImportPlugin) {
                batch = (BatchImportPlugin) plugin;
            }
        }
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", step.getString("importtype") == null ? "new" : step.getString("importtype"));
        if (step.getJSONObject("option") != null) {
            option.putAll(step.getJSONObject("option"));
        }
        ImportLogger logger = new ImportLogger();
        List<ImportBillData> rows = new ArrayList<>();
        JSONArray given = step.getJSONArray("rows") == null ? new JSONArray() : step.getJSONArray("rows");
        for (int i = 0; i < given.size(); i++) {
            JSONObject data = JSON.parseObject(given.getJSONObject(i).toJSONString());
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            boolean keep = true;
            for (Object plugin : plugins) {
                if (plugin instanceof IImportPlugin && !((IImportPlugin) plugin).beforeImportData(data, option, logs)) {
                    keep = false;
                    break;
                }
            }
            for (ImportLogger.ImportLog log : logs) {
                logger.log(i + 1, log.getMessage().split("\\R", 2)[0]);
                if (!keep) {
                    logger.fail();
                }
            }
            if (keep) {
                rows.add(new ImportBillData(data, i + 1, i + 1));
            } else if (logs.isEmpty()) {
                logger.log(i + 1, "refused").fail();
            }
        }
        if (batch == null) {
            batch = new BatchImportPlugin();
        }
        batch.setBillFormId(entity);
        batch.setContext(new ImportContext(step.getString("app")));
        Method save = BatchImportPlugin.class.getDeclaredMethod("save", List.class, ImportLogger.class);
        save.setAccessible(true);
        ApiResult result = (ApiResult) save.invoke(batch, rows, logger);
        StringBuilder out = s.text();
        for (Map.Entry<Integer, List<ImportLogger.ImportLog>> e : logger.getLogs().entrySet()) {
            for (ImportLogger.ImportLog log : e.getValue()) {
                out.append(indent).append("row ").append(e.getKey()).append(log.isFailed() ? ": failed - " : ": ")
                        .append(log.getMessage()).append('\n');
            }
        }
        Object saved = result == null ? null : result.getData();
        for (Object pk : saved instanceof List ? (List<?>) saved : new ArrayList<>()) {
            DynamicObject bill = Store.load(entity, pk);
            out.append(indent).append("saved: ").append(bill == null ? "" : bill.getString("billno"))
                    .append(" (id ").append(pk).append(")\n");
        }
        out.append(indent).append(given.size()).append(" rows, ").append(logger.getFailCount())
                .append(" failed\n");
        return result;
    }

    /**
     * {@code "billform": true}: the import through the bill form, as the host imports into a bill's form: its form
     * plug-ins hear {@code initImportData} with all the rows, then for each row {@code beforeImportData} (cancelling
     * or throwing refuses it), the row fills a new bill of the form's model, {@code afterImportData} (throwing refuses
     * it); the bills left are saved by the entity's save operation. The step's value is the save's result.
     */
    private static OperationResult formImport(JSONObject step, String entity, RunResult.Step s, String indent) {
        FormView view = Forms.open(entity);
        BillModel model = (BillModel) view.getModel();
        JSONArray given = step.getJSONArray("rows") == null ? new JSONArray() : step.getJSONArray("rows");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < given.size(); i++) {
            rows.add(JSON.parseObject(given.getJSONObject(i).toJSONString()));
        }
        InitImportDataEventArgs init = new InitImportDataEventArgs(view, rows);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.initImportData(init);
        }
        ImportLogger logger = new ImportLogger();
        List<DynamicObject> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            try {
                BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view, rows.get(i));
                for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                    plugin.beforeImportData(before);
                }
                if (before.isCancel()) {
                    logger.log(i + 1, "refused").fail();
                    continue;
                }
                model.createNewData();
                BillDataMapper.fill(model, rows.get(i));
                ImportDataEventArgs after = new ImportDataEventArgs(view, rows.get(i));
                for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
                    plugin.afterImportData(after);
                }
                bills.add(model.getDataEntity(true));
            } catch (KDBizException e) {
                logger.log(i + 1, e.getMessage()).fail();
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", entity, bills.toArray(new DynamicObject[0]),
                OperateOption.create());
        StringBuilder out = s.text();
        for (Map.Entry<Integer, List<ImportLogger.ImportLog>> e : logger.getLogs().entrySet()) {
            for (ImportLogger.ImportLog log : e.getValue()) {
                out.append(indent).append("row ").append(e.getKey()).append(": failed - ").append(log.getMessage()).append('\n');
            }
        }
        Printout.operation(out, indent, result);
        out.append(indent).append(given.size()).append(" rows, ").append(logger.getFailCount()).append(" failed\n");
        return result;
    }
}
