/*
 * Imports allocation entry rows from an uploaded Excel file and hands the rows that pass
 * validation back to the parent form. The upload handler reads the file through the attachment
 * file service. It takes row 2 as the column keys and the rows after row 3 as data, then checks
 * each row's expense item and cost center numbers against enabled base data. The passing rows are
 * kept as JSON in the page cache under "rowDatas". The confirm button reads that cache, adds the
 * chosen import method, returns both to the parent view and closes; the reset button clears the
 * file fields and disables confirm until another upload.
 */
package kd.fi.arapcommon.form;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

public class AllocEntryImport extends AbstractFormPlugin implements UploadListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The confirm button "btn_upload" is a click target, while the upload listener is attached
        // to the separate control "btnupload".
        this.addClickListeners(new String[] {"btnresetfile", "download", "btn_upload"});
        // 设置UploadListener
        Button fileLabel = this.getControl("btnupload");
        fileLabel.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The file panel stays hidden and confirm stays disabled until an upload has been parsed,
        // so a confirm click normally follows the upload that fills the page cache.
        this.getView().setVisible(Boolean.FALSE, new String[] {"filepanel"});
        this.getView().setEnable(Boolean.FALSE, new String[] {"btn_upload"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control contol = (Control) evt.getSource();
        String key = contol.getKey();
        switch (key) {
            case "download":
                // 下载模板文件

                FormShowParameter currShowParameter = this.getView().getFormShowParameter();
                // The parent's bill form id is forwarded to the platform template download form
                // with template type IMPT, so the template offered matches the parent bill.
                Object billFormId = currShowParameter.getCustomParam("BillFormId");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bos_downloadtemplate");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("BillFormId", billFormId);
                showParameter.setCustomParam("TemplateType", "IMPT");
                this.getView().showForm(showParameter);
                break;
            case "btnresetfile":
                // 设置要清空数据的字段为空
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                // 文件上传区域恢复原样
                this.getView().setVisible(Boolean.FALSE, new String[] {"filepanel"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"uploadpanel"});
                this.getView().setEnable(Boolean.FALSE, new String[] {"btn_upload"});
                break;
            case "btn_upload":
                // 将解析结果返回父页面
                uploadData();
                break;
            default:
                break;
        }
    }

    private void uploadData() {
        // The cached JSON is the list written at the end of upload: one map per valid row, from
        // column key to cell text, plus "rowIndex".
        String rowDataString = getPageCache().get("rowDatas");
        List<Map<String, Object>> rowDatas =
            (List<Map<String, Object>>)SerializationUtils.fromJsonString(rowDataString, List.class);
        Object importMethod = this.getModel().getValue("imptmethod");
        HashMap<String, Object> returnData = new HashMap<>(10);
        returnData.put("imptmethod", importMethod);
        returnData.put("rowDatas", rowDatas);
        // The parent receives a map with two keys, "imptmethod" and "rowDatas", and this dialog
        // closes straight after.
        getView().returnDataToParent(returnData);
        getView().close();
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is read; any further files in the same event are ignored.
        String url = (String)urls[0];
        // 获取文件服务
        FileService service = FileServiceFactory.getAttachmentFileService();
        // 定义取数结果 List<行数据>
        List<Map<String, Object>> sourceDatas = new ArrayList<>(100);
        // 定义错误信息 List<String>
        List<String> errorInfos = new ArrayList<>(100);
        // 列定义map
        Map<Integer, String> columnDefineMap = new HashMap<>(16);
        // 获取文件流
        InputStream inputStream = service.getInputStream(url);
        try {
            // handleRow is called once per parsed row: row 0 is the template check, row 2 gives
            // column keys, rows 1 and 3 are skipped, and rows from 4 on are data.
            new ExcelReader().read(inputStream, new SheetHandler() {
                // 实现回调接口 SheetHandler
                @Override
                public void handleRow(SheetHandler.ParsedRow parsedRow) {
                    int rowIndex = parsedRow.getRowNum();
                    // Throwing here aborts the read; the catch below shows the parse error with
                    // the exception text and returns, so nothing is cached and confirm stays
                    // disabled.
                    if (rowIndex == 0) {
                        // check模板名称
                        String templateName = parsedRow.get(0);
                        if (templateName == null || !templateName.contains("allocationentry")) {
                            throw new IllegalStateException(
                                ResManager.loadKDString("未解析到合法数据。", "AllocEntryImport_1", "fi-arapcommon"));
                        }
                    }
                    if (rowIndex == 2) {
                        // 获取列定义
                        Map<Integer, String> rowData = parsedRow.getData();
                        Integer[] columnNums = rowData.keySet().toArray(new Integer[0]);
                        // columnDefineMap maps each column number to the key in row 2, for example
                        // column 0 to "a_expenseitem.number"; later data cells are stored under
                        // these keys.
                        for (int i = 0; i < columnNums.length; i++) {
                            String columnName = rowData.get(columnNums[i]);
                            columnDefineMap.put(columnNums[i], columnName);
                        }
                    }
                    // Data rows are renumbered from 1 for messages: sheet row 4 becomes 1, row 5
                    // becomes 2. A cell in a column that had no key in row 2 is stored under a
                    // null key.
                    if (rowIndex > 3) {
                        // 获取数据
                        Map<Integer, String> rowData = parsedRow.getData();
                        Map<String, Object> rowDataMap = new HashMap<>(10);
                        Integer[] columnNums = rowData.keySet().toArray(new Integer[0]);
                        for (int i = 0; i < columnNums.length; i++) {
                            Integer columnIndex = columnNums[i];
                            rowDataMap.put(columnDefineMap.get(columnIndex), rowData.get(columnIndex));
                        }
                        // Put after the cells, so it replaces any column whose key is "rowIndex".
                        rowDataMap.put("rowIndex", rowIndex - 3);
                        sourceDatas.add(rowDataMap);
                    }
                }
            });
        } catch (Exception e) {
            this.getView().showMessage(
                ResManager.loadKDString("文档解析异常，请联系管理员。", "AllocEntryImport_0", "fi-arapcommon"), e.getMessage(),
                MessageTypes.Default);
            return;
        }
        // Execution continues after this message, so an empty list is still cached and confirm is
        // still enabled.
        if (EmptyUtils.isEmpty(sourceDatas)) {
            this.getView()
                .showMessage(ResManager.loadKDString("未解析到合法数据。", "AllocEntryImport_1", "fi-arapcommon"));
        }
        // 遍历每行
        List<Map<String, Object>> enableSourceDatas = new ArrayList<>(100);
        for (Map<String, Object> rowData : sourceDatas) {
            // 获取并校验
            String message = checkAndGetMessage(rowData);
            if (EmptyUtils.isEmpty(message)) {
                // 校验没问题，记录
                enableSourceDatas.add(rowData);
                continue;
            }
            // 校验有问题，记录校验信息
            String rowMessage = String.format(ResManager.loadKDString("第%1$s行%2$s", "AllocEntryImport_6", "fi-arapcommon"),
                rowData.get("rowIndex"), message);
            errorInfos.add(rowMessage);
        }
        // 输出信息
        if (errorInfos.size() > 0) {
            this.getView().showMessage(
                ResManager.loadKDString("文档解析有误，请检查。", "AllocEntryImport_3", "fi-arapcommon"),
                errorInfos.toString(), MessageTypes.Default);
        }
        String rowDataJson = SerializationUtils.toJsonString(enableSourceDatas);
        getPageCache().put("rowDatas", rowDataJson);
        this.getView().setVisible(Boolean.TRUE, new String[] {"filepanel"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"uploadpanel"});
        // The shown file name is the text after the last '/' of the URL.
        this.getModel().setValue("filename", url.substring(url.lastIndexOf('/') + 1));
        this.getModel().setValue("filepath", url);
        this.getView().setEnable(Boolean.TRUE, new String[] {"btn_upload"});
        UploadListener.super.upload(evt);
    }

    /**
     * The expense item is checked first and the cost center only if that passes. Empty numbers
     * skip their check, so a row with neither number is accepted.
     */
    private String checkAndGetMessage(Map<String, Object> rowData) {
        String expenseNumber = (String)rowData.get("a_expenseitem.number");
        String costCenterNumber = (String)rowData.get("a_costcenter.number");
        // 1-检查费用项目-基础资料
        String message = checkAndGetExpenseMessage("er_expenseitemedit", expenseNumber,
            ResManager.loadKDString("费用项目基础资料不可用。", "AllocEntryImport_4", "fi-arapcommon"));
        if (!EmptyUtils.isEmpty(message)) {
            return message;
        }
        // 2-检查成本中心-基础资料
        return checkAndGettMessageByNumber("bos_costcenter", costCenterNumber,
            ResManager.loadKDString("成本中心基础资料不可用。", "AllocEntryImport_5", "fi-arapcommon"));
    }

    /**
     * A missing number counts as a pass; otherwise the number must match an enabled record of
     * entityName.
     */
    private String checkAndGettMessageByNumber(String entityName, String number, String errorMessage) {
        if (EmptyUtils.isEmpty(number)) {
            return "";
        }
        Optional<DynamicObject> dataOptional = getDynamicObjectByNumber(entityName, number);
        if (dataOptional.isPresent()) {
            // 检查通过
            return "";
        }
        // 不可用的基础资料
        return errorMessage;
    }

    private Optional<DynamicObject> getDynamicObjectByNumber(String entityName, String number) {
        // Both conditions must hold, and only id and number are loaded, since only presence is
        // needed.
        QFilter[] filters = new QFilter[] {new QFilter("number", "=", number), new QFilter("enable", "=", Boolean.TRUE)};
        DynamicObject result =
            BusinessDataServiceHelper.loadSingleFromCache(entityName, "id,number", filters);
        return Optional.ofNullable(result);
    }

    /**
     * Stricter than the cost center check: the item must be enabled and a leaf, and must also be
     * enabled for the parent form's bill type through "er_expenseitembill".
     */
    private String checkAndGetExpenseMessage(String entityName, String number, String errorMessage) {
        if (EmptyUtils.isEmpty(number)) {
            return "";
        }
        // 1-check费用项目本身
        QFilter[] itemFilters = new QFilter[] {new QFilter("number", "=", number),
            new QFilter("enable", "=", Boolean.TRUE), new QFilter("isleaf", "=", Boolean.TRUE)};
        DynamicObject itemResult =
            BusinessDataServiceHelper.loadSingleFromCache(entityName, "id,number", itemFilters);
        if (EmptyUtils.isEmpty(itemResult)) {
            return errorMessage;
        }
        // 2-check费用项目是否在当前单据启用的费用项目内
        long expenseItemId = itemResult.getLong("id");
        // 获取父页面的单据标识
        String entityId = EmptyUtils.isEmpty(this.getView().getParentView().getEntityId()) ? ""
            : this.getView().getParentView().getEntityId();
        QFilter[] filters =
            new QFilter[] {new QFilter("expenseitem", "=", expenseItemId), new QFilter("enable", "=", Boolean.TRUE)};
        DynamicObject[] result = BusinessDataServiceHelper.load("er_expenseitembill", "expenseitem, billtype", filters);
        // The row passes on the first enabled binding whose bill type number equals the parent's
        // entity id; if the item is bound to other bill types only, the error message is returned.
        for (DynamicObject entity : result) {
            DynamicObject billType = entity.getDynamicObject("billtype");
            String billEntityId = billType.getString("number");
            if (entityId.equals(billEntityId)) {
                return "";
            }
        }
        return errorMessage;
    }
}
