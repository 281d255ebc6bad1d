/*
 * Reads a spreadsheet of transfer detail rows into a popup form, checks them against base data,
 * and hands the checked rows back to the form that opened it. When a file is uploaded, `upload`
 * parses it into one map per row, keyed by the column keys in the sheet's third row. It then runs
 * validation stages in a fixed order: contact type, contact, pay property, bank, the four generic
 * base-data fields, and purchaser. Any stage that collects errors shows them and stops. When every
 * stage passes, the rows are stored as JSON in the page cache, and a later click on "btn_upload"
 * reads that cache and returns the rows with the chosen import method.
 */
package kd.fi.arapcommon.form;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Form plugin acting both as click handler and as upload listener. The page cache entry "rowDatas"
 * is the only state shared between `upload` and `uploadData`.
 */
public class TransferAllImport extends AbstractFormPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // "btn_upload" is the confirm button that returns data to the parent. The file chooser is
        // the separate "btnupload" control registered just below.
        this.addClickListeners(new String[]{"btnresetfile", "download", "btn_upload"});
        Button uploadButton = this.getControl("btnupload");
        uploadButton.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new form starts with no file shown and confirm disabled, so `uploadData` cannot run
        // before a successful `upload` has filled the page cache.
        getView().setVisible(false, new String[]{"filepanel"});
        getView().setEnable(false, new String[]{"btn_upload"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Dispatches on the key of the clicked control. Keys with no case fall through to
        // `default` and do nothing.
        switch (key) {
            case "download":
                // Opens the platform template-download dialog for the "ap_finapbill" import
                // template, so users get a sheet whose header rows match what `upload` expects.
                String billFormId = "ap_finapbill";
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bos_downloadtemplate");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("BillFormId", billFormId);
                showParameter.setCustomParam("TemplateType", "IMPT");
                this.getView().showForm(showParameter);
                break;
            case "btnresetfile":
                // Clearing the file fields, swapping the panels back and disabling confirm forces
                // a new upload before confirm can be used again. The "rowDatas" cache entry is not
                // touched here; the next successful upload overwrites it.
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                getView().setVisible(false, new String[] { "filepanel" });
                getView().setVisible(true, new String[]{"uploadpanel"});
                getView().setEnable(false, new String[]{"btn_upload"});
                break;
            case "btn_upload":
                uploadData();
                break;
            default:
                break;
        }
    }

    /**
     * Only reached through the confirm button, which is enabled only after `upload` has passed
     * every check and written "rowDatas". So the cache is expected to hold validated row maps
     * here.
     */
    private void uploadData() {
        String rowDataString = this.getPageCache().get("rowDatas");
        // Turns the cached JSON back into the list of row maps that `upload` serialised. Each map
        // carries column keys such as "asstact.number" plus the added "rowIndex".
        List<Map<String, Object>> rowDatas = (List<Map<String, Object>>) SerializationUtils.fromJsonString(rowDataString, List.class);
        Object importMethod = this.getModel().getValue("imptmethod");
        Map<String, Object> returnData = new HashMap<String, Object>(10);
        returnData.put("imptmethod", importMethod);
        returnData.put("rowDatas", rowDatas);
        // The parent receives a map with two entries: the import method picked on this form, and
        // the row list. The popup then closes itself.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    @Override
    public void upload(UploadEvent evt) {
        // 获取选择的文件路径
        Object[] urls = evt.getUrls();
        // 只获取一个文件名
        String url = (String) urls[0];

        FileService service = FileServiceFactory.getAttachmentFileService();

        // `sourceDatas` holds one map per data row. `errorInfos` is shared by every validation
        // stage below, including `checkBaseDataUsable`. Because each stage returns as soon as the
        // list is non-empty, the list is always empty when a stage begins.
        List<Map<String, Object>> sourceDatas = new ArrayList(100);
        List<String> errorInfos = new ArrayList(100);
        // Maps a column number to the field key read from header row 2. Data rows are translated
        // through it into key-based maps.
        Map<Integer, String> columnDefineMap = new HashMap(16);
        InputStream inputStream = service.getInputStream(url);
        try {
            ExcelReader er = new ExcelReader();
            // Sheet rows arrive in order. Row 2 must be handled before any data row, otherwise
            // `columnDefineMap` would still be empty when rows are mapped.
            er.read(inputStream, new SheetHandler() {
                public void handleRow(SheetHandler.ParsedRow rowValues) {
                    int rowIndex = rowValues.getRowNum();
                    if (rowIndex == 0) {
                        String templateName = rowValues.get(0);
                        if(!templateName.contains("transferall")) {
                            return;
                        }
                    }

                    // Row 2 (zero-based) holds the field keys, for example column 0 "asstacttype"
                    // and column 1 "asstact.number". Row 1 and row 3 are not read at all.
                    if (rowIndex == 2) {
                        Map<Integer, String> rowData = rowValues.getData();
                        Integer[] columnNums = rowData.keySet().toArray(new Integer[0]);
                        for(Integer columnNum : columnNums) {
                            String columnName = rowData.get(columnNum);
                            columnDefineMap.put(columnNum, columnName);
                        }
                    }

                    // Rows 4 and up are data. Each non-empty cell is stored under the key of its
                    // column. A column with no header entry is stored under a null key.
                    if (rowIndex > 3) {
                        Map<Integer, String> rowData = rowValues.getData();
                        Map<String, Object> rowDataMap = new HashMap<String, Object>(10);
                        Integer[] columnNums = rowData.keySet().toArray(new Integer[0]);
                        for(Integer columnNum : columnNums) {
                            rowDataMap.put(columnDefineMap.get(columnNum), rowData.get(columnNum));
                        }
                        // Numbers data rows from 1 for the error messages. Sheet row 4 becomes row
                        // 1, and row 6 becomes row 3.
                        rowDataMap.put("rowIndex", rowIndex - 3);
                        sourceDatas.add(rowDataMap);
                    }
                }
            });
        } catch (Exception e) {
            // A parse failure shows the exception text as the message detail and ends the upload.
            // Nothing is cached and confirm stays disabled.
            this.getView().showMessage(ResManager.loadKDString("文档解析异常，请联系管理员。","TransferAllImport_0","fi-arapcommon"), e.getMessage(), MessageTypes.Default);
            return;
        }

        // With no data rows there is nothing to check. Every later stage also reads
        // `sourceDatas.get(0)`, which needs at least one row.
        if (EmptyUtils.isEmpty(sourceDatas)) {
            this.getView().showMessage(ResManager.loadKDString("未解析到合法数据。","TransferAllImport_1","fi-arapcommon"));
            return;
        }

        // 往来类型校验
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        // The opener passes the expected contact-type entity id, such as "bd_supplier". It is
        // compared per row through `checkAsstactType` and is also the entity queried for contacts
        // below.
        String asstactTypeHead = (String) currShowParameter.getCustomParam("asstacttype");
        for (Map<String, Object> rowData : sourceDatas) {
            String asstactType = (String) rowData.get("asstacttype");
            String message = checkAsstactType(asstactType, asstactTypeHead);
            if (EmptyUtils.isEmpty(message)) {
                continue;
            }
            String rowMessage = String.format(ResManager.loadKDString("第%1$s行%2$s","TransferAllImport_2", "fi-arapcommon"), rowData.get("rowIndex"), message);
            errorInfos.add(rowMessage);
        }
        // Each of the following blocks ends with this same check. It shows every collected message
        // together and stops before the next, more expensive stage.
        if (errorInfos.size() > 0) {
            showMessage(errorInfos);
            return;
        }


        List<String> asstactNumbers = new ArrayList<String>(sourceDatas.size());
        List<String> asstactNames = new ArrayList<String>(sourceDatas.size());

        // 是否导入数据中是否填写编码，true未填写，false已填写
        boolean isEmptyAsstactNo = EmptyUtils.isEmpty(sourceDatas.get(0).get("asstact.number"));
        boolean isEmptyAsstactName = EmptyUtils.isEmpty(sourceDatas.get(0).get("asstact.name"));
        for (Map<String, Object> rowData : sourceDatas) {
            String asstactNo = (String) rowData.get("asstact.number");
            String asstactName = (String) rowData.get("asstact.name");
            asstactNumbers.add(asstactNo);
            asstactNames.add(asstactName);

            // `checkAsstact` reports a row only when its emptiness differs from the first row's.
            // Example: row 1 has number "S001" and row 3 has none, giving flags false vs true, so
            // row 3 gets an error.
            String numberMessage = checkAsstact(isEmptyAsstactNo, EmptyUtils.isEmpty(asstactNo));
            String nameMessage = checkAsstact(isEmptyAsstactName, EmptyUtils.isEmpty(asstactName));
            if (EmptyUtils.isEmpty(numberMessage) && EmptyUtils.isEmpty(nameMessage)) {
                continue;
            }
            String rowMessage = String.format(ResManager.loadKDString("第%1$s行%2$s%3$s","TransferAllImport_3", "fi-arapcommon"), rowData.get("rowIndex"), numberMessage, nameMessage);
            errorInfos.add(rowMessage);
        }
        if (errorInfos.size() > 0) {
            showMessage(errorInfos);
            return;
        }

        //编码字段
        if (isEmptyAsstactNo) {
            if (!isEmptyAsstactName) {
                // A single query for all names among the records of the opener's contact-type
                // entity. If several records share a name, the last one put into `nameToNoMap`
                // wins.
                Map<Object, DynamicObject> asstacts = BusinessDataServiceHelper.loadFromCache(asstactTypeHead, "id,number,name", new QFilter[]{new QFilter("name", "in", asstactNames)});
                Map<String, String> nameToNoMap = new HashMap(asstacts.size());
                for (Map.Entry<Object, DynamicObject> entry : asstacts.entrySet()) {
                    nameToNoMap.put(entry.getValue().getString("name"), entry.getValue().getString("number"));
                }
                for (Map<String, Object> rowData : sourceDatas) {
                    String asstactName = (String) rowData.get("asstact.name");
                    // Writes the resolved number back into the row map. A name with no match puts
                    // null under "asstact.number" without raising an error.
                    rowData.put("asstact.number", nameToNoMap.get(asstactName));
                }
            }
        } else {
            // Number given: loads all matching records in one query, and any row whose number is
            // absent from the result gets an error.
            Map<Object, DynamicObject> asstacts = BusinessDataServiceHelper.loadFromCache(asstactTypeHead, "id,number", new QFilter[]{new QFilter("number", "in", asstactNumbers)});
            List<String> asstactNumberDBs = new ArrayList<String>(sourceDatas.size());
            asstacts.forEach((k,v) -> {asstactNumberDBs.add(v.getString("number"));});
            for (Map<String, Object> rowData : sourceDatas) {
                String asstactNumber = (String) rowData.get("asstact.number");
                if (!asstactNumberDBs.contains(asstactNumber)) {
                    String message = ResManager.loadKDString("导入的往来户在对应的往来类型基础资料中不存在，请检查。", "TransferAllImport_4", "fi-arapcommon");
                    String rowMessage = String.format(ResManager.loadKDString("第%1$s行%2$s","TransferAllImport_2", "fi-arapcommon"), rowData.get("rowIndex"), message);
                    errorInfos.add(rowMessage);
                }
            }
        }
        if (errorInfos.size() > 0) {
            showMessage(errorInfos);
            return;
        }

        // 款项性质
        List<String> propertyNumbers = new ArrayList<String>(sourceDatas.size());
        List<String> propertyNames = new ArrayList<String>(sourceDatas.size());
        // Pay property follows the same first-row format rule as the contact. In this stage each
        // row is also checked for its amount-basis flag.
        boolean isEmptyPropertyNo = EmptyUtils.isEmpty(sourceDatas.get(0).get("payproperty.number"));
        boolean isEmptyPropertyName = EmptyUtils.isEmpty(sourceDatas.get(0).get("payproperty.name"));
        // Cache of loaded pay properties, keyed both by number and by name. This way rows that
        // repeat a value do not query again, whichever column they use.
        Map<String, DynamicObject> payPropertyMap = new HashMap();
        // 金额基准校验
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // `String.valueOf` turns a missing "isBaseAmt" parameter into the text "null". The value
        // is compared as a string with each property's "isbasedonamt".
        String  isBaseAmt = String.valueOf(customParams.get("isBaseAmt"));
        for (Map<String, Object> rowData : sourceDatas) {
            String propertyNo = (String) rowData.get("payproperty.number");
            String propertyName = (String) rowData.get("payproperty.name");
            propertyNumbers.add(propertyNo);
            propertyNames.add(propertyName);

            String numberMessage = checkProperty(isEmptyPropertyNo, EmptyUtils.isEmpty(propertyNo));
            String nameMessage = checkProperty(isEmptyPropertyName, EmptyUtils.isEmpty(propertyName));
            if (EmptyUtils.isEmpty(numberMessage) && EmptyUtils.isEmpty(nameMessage)) {
                // 'isbasedonamt' 金额是否基于基准金额
                DynamicObject payProperty = payPropertyMap.get(propertyNo) == null ? payPropertyMap.get(propertyName) : payPropertyMap.get(propertyNo);
                if (payProperty == null) {
                    // On a cache miss the property is loaded by number, then by name. A property
                    // found neither way is skipped here; its existence is checked by the number
                    // lookup that follows this loop.
                    payProperty = BusinessDataServiceHelper.loadSingleFromCache("ap_payproperty", new QFilter[]{new QFilter("number", "=", propertyNo)});
                    if (payProperty == null) {
                        payProperty = BusinessDataServiceHelper.loadSingleFromCache("ap_payproperty", new QFilter[]{new QFilter("name", "=", propertyName)});
                    }
                    if (payProperty == null) {
                        continue;
                    }
                    // Storing under both keys lets a later row that gives only the name, or only
                    // the number, reuse this object.
                    payPropertyMap.put(payProperty.getString("number"), payProperty);
                    payPropertyMap.put(payProperty.getString("name"), payProperty);
                }
                // Every row's pay property must carry the same amount-basis flag as the source
                // document. A mismatch adds an error naming the row.
                if (!isBaseAmt.equals(payProperty.getString("isbasedonamt"))) {
                    errorInfos.add(ResManager.loadKDString("转付明细第%s行的款项性质“是否金额基准”与源单不一致，请修改。", "TransferAllImport_5", "fi-arapcommon", rowData.get("rowIndex")));
                }
                continue;
            }
            String rowMessage = String.format(ResManager.loadKDString("第%1$s行%2$s%3$s","TransferAllImport_3", "fi-arapcommon"), rowData.get("rowIndex"), numberMessage, nameMessage);
            errorInfos.add(rowMessage);
        }
        if (errorInfos.size() > 0) {
            showMessage(errorInfos);
            return;
        }

        //编码字段
        if (isEmptyPropertyNo) {
            if (!isEmptyPropertyName) {
                Map<Object, DynamicObject> propertys = BusinessDataServiceHelper.loadFromCache("ap_payproperty", "id,number,name", new QFilter[]{new QFilter("name", "in", propertyNames)});
                Map<String, String> nameToNoMap = new HashMap(propertys.size());
                for (Map.Entry<Object, DynamicObject> entry : propertys.entrySet()) {
                    nameToNoMap.put(entry.getValue().getString("name"), entry.getValue().getString("number"));
                }
                for (Map<String, Object> rowData : sourceDatas) {
                    String propertytName = (String) rowData.get("payproperty.name");
                    rowData.put("payproperty.number", nameToNoMap.get(propertytName));
                }
            }
        } else {
            Map<Object, DynamicObject> propertys = BusinessDataServiceHelper.loadFromCache("ap_payproperty", "id,number", new QFilter[]{new QFilter("number", "in", propertyNumbers)});
            List<String> propertyNumberDBs = new ArrayList<String>(sourceDatas.size());
            propertys.forEach((k,v) -> {propertyNumberDBs.add(v.getString("number"));});
            for (Map<String, Object> rowData : sourceDatas) {
                String propertyNumber = (String) rowData.get("payproperty.number");
                if (!propertyNumberDBs.contains(propertyNumber)) {
                    String message = ResManager.loadKDString("导入的款项性质在对应的基础资料中不存在，请检查。", "TransferAllImport_6", "fi-arapcommon");
                    String rowMessage = String.format(ResManager.loadKDString("第%1$s行%2$s","TransferAllImport_2", "fi-arapcommon"), rowData.get("rowIndex"), message);
                    errorInfos.add(rowMessage);
                }
            }
        }
        if (errorInfos.size() > 0) {
            showMessage(errorInfos);
            return;
        }

        // 收款银行
        List<String> bankNumbers = new ArrayList<String>(sourceDatas.size());
        List<String> bankNames = new ArrayList<String>(sourceDatas.size());
        // The receiving bank repeats the same pattern against "bd_bebank": format consistency with
        // row 1, then name-to-number resolution or a number existence check.
        boolean isEmptyBebankNo = EmptyUtils.isEmpty(sourceDatas.get(0).get("bebank.number"));
        boolean isEmptyBebankName = EmptyUtils.isEmpty(sourceDatas.get(0).get("bebank.name"));
        for (Map<String, Object> rowData : sourceDatas) {
            String bankNo = (String) rowData.get("bebank.number");
            String bankName = (String) rowData.get("bebank.name");
            bankNumbers.add(bankNo);
            bankNames.add(bankName);

            String numberMessage = checkBank(isEmptyBebankNo, EmptyUtils.isEmpty(bankNo));
            String nameMessage = checkBank(isEmptyBebankName, EmptyUtils.isEmpty(bankName));
            if (EmptyUtils.isEmpty(numberMessage) && EmptyUtils.isEmpty(nameMessage)) {
                continue;
            }
            String rowMessage = String.format(ResManager.loadKDString("第%1$s行%2$s%3$s","TransferAllImport_3", "fi-arapcommon"), rowData.get("rowIndex"), numberMessage, nameMessage);
            errorInfos.add(rowMessage);
        }
        if (errorInfos.size() > 0) {
            showMessage(errorInfos);
            return;
        }

        //编码字段
        if (isEmptyBebankNo) {
            if (!isEmptyBebankName) {
                Map<Object, DynamicObject> banks = BusinessDataServiceHelper.loadFromCache("bd_bebank", "id,number,name", new QFilter[]{new QFilter("name", "in", bankNames)});
                Map<String, String> nameToNoMap = new HashMap(banks.size());
                for (Map.Entry<Object, DynamicObject> entry : banks.entrySet()) {
                    nameToNoMap.put(entry.getValue().getString("name"), entry.getValue().getString("number"));
                }
                for (Map<String, Object> rowData : sourceDatas) {
                    String bankName = (String) rowData.get("bebank.name");
                    rowData.put("bebank.number", nameToNoMap.get(bankName));
                }
            }
        } else {
            Map<Object, DynamicObject> banks = BusinessDataServiceHelper.loadFromCache("bd_bebank", "id,number", new QFilter[]{new QFilter("number", "in", bankNumbers)});
            List<String> bankNumberDBs = new ArrayList<String>(sourceDatas.size());
            banks.forEach((k,v) -> {bankNumberDBs.add(v.getString("number"));});
            for (Map<String, Object> rowData : sourceDatas) {
                String bankNumber = (String) rowData.get("bebank.number");
                if (!bankNumberDBs.contains(bankNumber)) {
                    String message = ResManager.loadKDString("导入的收款银行在对应的基础资料中不存在，请检查。", "TransferAllImport_7", "fi-arapcommon");
                    String rowMessage = String.format(ResManager.loadKDString("第%1$s行%2$s","TransferAllImport_2", "fi-arapcommon"), rowData.get("rowIndex"), message);
                    errorInfos.add(rowMessage);
                }
            }
        }
        if (errorInfos.size() > 0) {
            showMessage(errorInfos);
            return;
        }

        /********************************************付款条件*****************************************************/
        String fieldName = ResManager.loadKDString("付款条件","TransferAllImport_8","fi-arapcommon");
        // `checkBaseDataUsable` shows its own messages when it fails, so the caller just returns.
        // The four calls run in a fixed order and stop at the first failing field.
        if (!checkBaseDataUsable(sourceDatas, "paycond", fieldName, "bd_paycondition", errorInfos)) {
            return;
        }

        /******************************************* 结算方式 *****************************************************/
        fieldName = ResManager.loadKDString("结算方式","TransferAllImport_9","fi-arapcommon");
        if (!checkBaseDataUsable(sourceDatas, "settlementtype", fieldName, "bd_settlementtype", errorInfos)) {
            return;
        }

        /********************************************采购组织*****************************************************/
        fieldName = ResManager.loadKDString("采购组织","TransferAllImport_10","fi-arapcommon");
        if (!checkBaseDataUsable(sourceDatas, "purorg", fieldName, "bos_org", errorInfos)) {
            return;
        }

        /********************************************采购组*****************************************************/
        fieldName = ResManager.loadKDString("采购组","TransferAllImport_11","fi-arapcommon");
        if (!checkBaseDataUsable(sourceDatas, "purdept", fieldName, "bd_operatorgroup", errorInfos)) {
            return;
        }

        /********************************************采购员*****************************************************/
        List<String> purchaserNumbers = new ArrayList<String>(sourceDatas.size());
        List<String> purchaserNames = new ArrayList<String>(sourceDatas.size());
        // The purchaser uses the same pattern, but reads "operatornumber" and "operatorname" on
        // "bd_operator". This is why it cannot reuse `checkBaseDataUsable`, which assumes "number"
        // and "name".
        boolean isEmptypurchaserNo = EmptyUtils.isEmpty(sourceDatas.get(0).get("purchaser.operatornumber"));
        boolean isEmptypurchaserName = EmptyUtils.isEmpty(sourceDatas.get(0).get("purchaser.operatorname"));
        for (Map<String, Object> rowData : sourceDatas) {
            String purchaserNo = (String) rowData.get("purchaser.operatornumber");
            String purchaserName = (String) rowData.get("purchaser.operatorname");
            purchaserNumbers.add(purchaserNo);
            purchaserNames.add(purchaserName);

            String numberMessage = checkPurchaser(isEmptypurchaserNo, EmptyUtils.isEmpty(purchaserNo));
            String nameMessage = checkPurchaser(isEmptypurchaserName, EmptyUtils.isEmpty(purchaserName));
            if (EmptyUtils.isEmpty(numberMessage) && EmptyUtils.isEmpty(nameMessage)) {
                continue;
            }
            String rowMessage = String.format(ResManager.loadKDString("第%1$s行%2$s%3$s","TransferAllImport_3", "fi-arapcommon"), rowData.get("rowIndex"), numberMessage, nameMessage);
            errorInfos.add(rowMessage);
        }
        if (errorInfos.size() > 0) {
            showMessage(errorInfos);
            return;
        }

        //编码字段
        if (isEmptypurchaserNo) {
            if (!isEmptypurchaserName) {
                Map<Object, DynamicObject> purchasers = BusinessDataServiceHelper.loadFromCache("bd_operator", "id,operatornumber,operatorname", new QFilter[]{new QFilter("operatorname", "in", purchaserNames)});
                Map<String, String> nameToNoMap = new HashMap(purchasers.size());
                for (Map.Entry<Object, DynamicObject> entry : purchasers.entrySet()) {
                    nameToNoMap.put(entry.getValue().getString("operatorname"), entry.getValue().getString("operatornumber"));
                }
                for (Map<String, Object> rowData : sourceDatas) {
                    String purchasertName = (String) rowData.get("purchaser.operatorname");
                    rowData.put("purchaser.operatornumber", nameToNoMap.get(purchasertName));
                }
            }
        } else {
            Map<Object, DynamicObject> purchasers = BusinessDataServiceHelper.loadFromCache("bd_operator", "id,operatornumber", new QFilter[]{new QFilter("operatornumber", "in", purchaserNumbers)});
            List<String> purchaserNumberDBs = new ArrayList<String>(sourceDatas.size());
            purchasers.forEach((k,v) -> {purchaserNumberDBs.add(v.getString("operatornumber"));});
            for (Map<String, Object> rowData : sourceDatas) {
                String purchaserNumber = (String) rowData.get("purchaser.operatornumber");
                if (!purchaserNumberDBs.contains(purchaserNumber)) {
                    String message = ResManager.loadKDString("导入的采购员在对应的基础资料中不存在，请检查。", "TransferAllImport_12", "fi-arapcommon");
                    String rowMessage = String.format(ResManager.loadKDString("第%1$s行%2$s","TransferAllImport_2", "fi-arapcommon"), rowData.get("rowIndex"), message);
                    errorInfos.add(rowMessage);
                }
            }
        }
        if (errorInfos.size() > 0) {
            showMessage(errorInfos);
            return;
        }

        // Reached only when every stage passed. Rows now hold numbers filled in from names where
        // needed, and are cached for `uploadData`.
        String rowDatasJson = SerializationUtils.toJsonString(sourceDatas);
        this.getPageCache().put("rowDatas", rowDatasJson);
        this.getView().setVisible(true, new String[]{"filepanel"});
        this.getView().setVisible(false, new String[]{"uploadpanel"});
        // Shows only the last path segment as the file name. For "a/b/x.xlsx" this gives "x.xlsx";
        // a URL with no '/' gives index -1 + 1 = 0, so the whole string is kept.
        this.getModel().setValue("filename", url.substring(url.lastIndexOf('/') + 1));
        this.getModel().setValue("filepath", url);
        // Enabling confirm last ties it to a successful pass through all checks.
        this.getView().setEnable(true, new String[]{"btn_upload"});
        UploadListener.super.upload(evt);
    }

    /**
     * Joins the messages one per line and shows them under a single parse-error title. An empty
     * list shows nothing.
     */
    private void showMessage (List<String> errorInfos) {
        StringBuilder sb = new StringBuilder();
        for (String errorInfo : errorInfos) {
            sb.append(errorInfo).append('\n');
        }

        if (sb.length() > 0) {
            this.getView().showMessage(ResManager.loadKDString("文档解析有误， 请检查。","TransferAllImport_13","fi-arapcommon"), sb.toString(), MessageTypes.Default);
        }
    }




    /**
     * Returns an empty string when the row's type matches, otherwise a message. Callers treat an
     * empty result as "no error".
     */
    private String checkAsstactType(String asstactType, String exceptAsstactType) {
        String message = "";
        if (EmptyUtils.isEmpty(asstactType)) {
            message = ResManager.loadKDString("导入的往来类型不能为空，请检查。", "TransferAllImport_14", "fi-arapcommon");
        } else if (!getAsstactName(exceptAsstactType).equals(asstactType)) {
            message = ResManager.loadKDString("导入的“往来类型”跟页面上“往来类型”不一致，请检查。", "TransferAllImport_15", "fi-arapcommon");
        }
        return message;
    }

    /**
     * Both arguments are emptiness flags: the first row's and the current row's. Unequal flags
     * mean the row breaks the first-row format.
     */
    private String checkAsstact(boolean asstactField, boolean exceptAsstactField) {
        String message = "";
        if (asstactField != exceptAsstactField) {
            message = ResManager.loadKDString("导入的往来户编码或者名称请与首行录入格式保持一致。", "TransferAllImport_16", "fi-arapcommon");
        }
        return message;
    }
    private String checkProperty(boolean propertyField, boolean exceptPropertyField) {
        String message = "";
        if (propertyField != exceptPropertyField) {
            message = ResManager.loadKDString("导入的款项性质编码或者名称请与首行录入格式保持一致。", "TransferAllImport_17", "fi-arapcommon");
        }
        return message;
    }
    private String checkBank(boolean bankField, boolean exceptBankField) {
        String message = "";
        if (bankField != exceptBankField) {
            message = ResManager.loadKDString("导入的收款银行编码或者名称请与首行录入格式保持一致。", "TransferAllImport_18", "fi-arapcommon");
        }
        return message;
    }
    private String checkPurchaser(boolean bankField, boolean exceptBankField) {
        String message = "";
        if (bankField != exceptBankField) {
            message = ResManager.loadKDString("导入的采购员编码或者名称请与首行录入格式保持一致。", "TransferAllImport_19", "fi-arapcommon");
        }
        return message;
    }
    /**
     * Generic form of the format check above, with the field's display name put into the message.
     * `checkBaseDataUsable` uses it.
     */
    private String checkFieldFormat(boolean bankField, boolean exceptBankField, String fieldName) {
        String message = "";
        if (bankField != exceptBankField) {
            message = ResManager.loadKDString("导入的%s编码或者名称请与首行录入格式保持一致。", "TransferAllImport_20", "fi-arapcommon", fieldName);
        }
        return message;
    }

    /**
     * 获取往来类型名称
     *
     * @param asstactType 往来类型
     * @return 对应的本地化名称
     */
    private String getAsstactName(String asstactType) {
        // Maps the three supported entity ids to localized labels. Any other id returns "", which
        // no non-empty sheet value can equal.
        String result = "";
        if ("bd_supplier".equals(asstactType)) {
            result = ResManager.loadKDString("供应商","TransferAllImport_21", "fi-arapcommon");
        } else if ("bd_customer".equals(asstactType)) {
            result = ResManager.loadKDString("客户","TransferAllImport_22", "fi-arapcommon");
        } else if ("bos_user".equals(asstactType)) {
            result = ResManager.loadKDString("人员","TransferAllImport_23", "fi-arapcommon");
        }
        return result;
    }

    /**
     * Runs the full format-then-lookup check for one base-data field, whose sheet keys are
     * `fieldKey` + ".number" and ".name", against `baseDataEntity`. It returns false after showing
     * errors, and fills missing numbers in `sourceDatas` when resolving by name.
     */
    private boolean checkBaseDataUsable(List<Map<String, Object>> sourceDatas, String fieldKey, String fieldName,
                                              String baseDataEntity, List<String> errorInfos) {
        List<String> baseDataNumbers = new ArrayList<String>(sourceDatas.size());
        List<String> baseDataNames = new ArrayList<String>(sourceDatas.size());
        // 是否导入数据中是否填写编码，true未填写，false已填写
        boolean isEmptyNumber = EmptyUtils.isEmpty(sourceDatas.get(0).get(fieldKey + ".number"));
        boolean isEmptyName = EmptyUtils.isEmpty(sourceDatas.get(0).get(fieldKey + ".name"));
        for (Map<String, Object> rowData : sourceDatas) {
            String baseDataNo = (String) rowData.get(fieldKey + ".number");
            String baseDataName = (String) rowData.get(fieldKey + ".name");
            baseDataNumbers.add(baseDataNo);
            baseDataNames.add(baseDataName);

            String numberMessage = checkFieldFormat(isEmptyNumber, EmptyUtils.isEmpty(baseDataNo), fieldName);
            String nameMessage = checkFieldFormat(isEmptyName, EmptyUtils.isEmpty(baseDataName), fieldName);
            if (EmptyUtils.isEmpty(numberMessage) && EmptyUtils.isEmpty(nameMessage)) {
                continue;
            }
            String rowMessage = String.format(ResManager.loadKDString("第%1$s行%2$s%3$s","TransferAllImport_3", "fi-arapcommon"), rowData.get("rowIndex"), numberMessage, nameMessage);
            errorInfos.add(rowMessage);
        }
        // Format errors are reported before any query, so lookups only run on a sheet with a
        // consistent format.
        if (errorInfos.size() > 0) {
            showMessage(errorInfos);
            return false;
        }

        //编码字段
        if (isEmptyNumber) {
            if (!isEmptyName) {
                Map<Object, DynamicObject> basedatas = BusinessDataServiceHelper.loadFromCache(baseDataEntity, "id,number,name", new QFilter[]{new QFilter("name", "in", baseDataNames)});
                Map<String, String> nameToNoMap = new HashMap(basedatas.size());
                for (Map.Entry<Object, DynamicObject> entry : basedatas.entrySet()) {
                    nameToNoMap.put(entry.getValue().getString("name"), entry.getValue().getString("number"));
                }
                for (Map<String, Object> rowData : sourceDatas) {
                    String asstactName = (String) rowData.get(fieldKey + ".name");
                    rowData.put(fieldKey + ".number", nameToNoMap.get(asstactName));
                }
            }
        } else {
            Map<Object, DynamicObject> asstacts = BusinessDataServiceHelper.loadFromCache(baseDataEntity, "id,number", new QFilter[]{new QFilter("number", "in", baseDataNumbers)});
            List<String> asstactNumberDBs = new ArrayList<String>(sourceDatas.size());
            asstacts.forEach((k,v) -> {asstactNumberDBs.add(v.getString("number"));});
            for (Map<String, Object> rowData : sourceDatas) {
                String asstactNumber = (String) rowData.get(fieldKey + ".number");
                if (!asstactNumberDBs.contains(asstactNumber)) {
                    String message = ResManager.loadKDString("导入的%s在对应的基础资料中不存在，请检查。", "TransferAllImport_24", "fi-arapcommon", fieldName);
                    String rowMessage = String.format(ResManager.loadKDString("第%1$s行%2$s","TransferAllImport_2", "fi-arapcommon"), rowData.get("rowIndex"), message);
                    errorInfos.add(rowMessage);
                }
            }
        }
        if (errorInfos.size() > 0) {
            showMessage(errorInfos);
            return false;
        }
        // True means no errors were added and numbers were resolved where applicable, so the
        // caller can go on to the next field.
        return true;
    }

}
