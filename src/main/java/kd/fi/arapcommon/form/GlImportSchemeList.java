/*
 * Runs general-ledger import schemes from a list and shows their results. setFilter limits rows to
 * schemes whose appid is the app the list was opened from. The execute button checks that exactly
 * one scheme is selected and that the page cache holds a "createOrg" value. If opening bills
 * already exist for that org from the scheme's accounts, it asks for confirmation, and
 * confirmCallBack continues from there. Otherwise it runs the "execute" operation directly.
 * afterDoOperation then reports the result, and packageData shows the cached org's name in the
 * useorg.name column; every path reads "createOrg" from the page cache, and none writes it.
 */
package kd.fi.arapcommon.form;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 总账导入方案执行列表插件
 */
public class GlImportSchemeList extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(GlImportSchemeList.class);

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);

        String key = evt.getItemKey();
        // Keys are lower-cased with a fixed English locale, so "BAR_EXECUTE" still matches and the
        // case mapping does not change with the server's default locale.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "bar_execute":
                invokeExecute();
                break;
            case "viewlog":
                BillList list = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                Object[] primaryKeys = selectedRows.getPrimaryKeyValues();

                // The log view needs exactly one selected row: zero and two-or-more selections
                // each end here with their own tip.
                if (primaryKeys.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "GlImportSchemeList_3", "fi-arapcommon", new Object[0]));
                    return;
                }
                if (primaryKeys.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据联查。", "GlImportSchemeList_4", "fi-arapcommon", new Object[0]));
                    return;
                }
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setBillFormId("ar_glimportlog");
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The cast requires the primary key to be a Long at run time; any other boxed type
                // throws ClassCastException.
                long pk = (long) selectedRows.get(0).getPrimaryKeyValue();
                listShowParameter.setCustomParam("schemeid", pk);
                this.getView().showForm(listShowParameter);
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        super.setFilter(e);
        String appid = this.getView().getFormShowParameter().getAppId();

        List<QFilter> qFilters = e.getQFilters();
        QFilter q = new QFilter("appid", "=", appid);
        qFilters.add(q);
    }

    /**
     * 执行操作
     */
    private void invokeExecute() {

        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Collecting into a set means several selected rows with the same primary key count as one
        // scheme, so the check rejects only zero or two-or-more distinct schemes.
        Set<Object> pkSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        if (pkSet.size() != 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择单条数据操作。", "GlImportSchemeList_0", "fi-arapcommon", new Object[0]));
            return;
        }
        String createOrg = this.getPageCache().get("createOrg");
        if (EmptyUtils.isEmpty(createOrg)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("“结算组织”为空，请维护。"
                            , "GlImportSchemeList_1", "fi-arapcommon", new Object[0]));
            return;
        }
        // The cached value must be a decimal number here, since parseLong throws
        // NumberFormatException otherwise.
        long createOrgId = Long.parseLong(createOrg);

        DynamicObject useorg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name", new QFilter[]{new QFilter("id", "=", createOrgId)});
        // The query returns one row per scheme entry, so two entries on the same account give two
        // rows, and the set below collapses them to one account id.
        DynamicObjectCollection datas = QueryServiceHelper.query("ar_glimportscheme", "entry.e_account.id", new QFilter[]{new QFilter("id", "in", pkSet)});
        Set<Long> accountPks = datas.stream().map(i -> i.getLong("entry.e_account.id")).collect(Collectors.toSet());

        QFilter qFilter = new QFilter("org", "=", createOrgId);
        QFilter acFilter = new QFilter("account", "in", accountPks);
        // Any existing import bill for this org on any of the scheme's accounts triggers the
        // confirmation instead of running at once.
        DynamicObjectCollection glimports = QueryServiceHelper.query("ar_glimportbill", "account.fullname,entitykey,billid", new QFilter[]{qFilter, acFilter});

        if (glimports.size() > 0) {
            // Full names go through a set, so three existing bills from one account list that
            // account's name once in the comma-joined text.
            Set<String> accounts = glimports.stream().map(e -> e.getString("account.fullname")).collect(Collectors.toSet());
            this.getView()
                    .showConfirm(String.format(ResManager
                                    .loadKDString("结算组织：%1$s 已存在从科目%2$s导入的期初单据，再次导入将删除这些单据重新生成。是否继续导入？", "GlImportSchemeList_2", "fi-arapcommon", new Object[0]),
                            useorg.getString("name"), String.join(",", accounts))
                    ,MessageBoxOptions.OKCancel, new ConfirmCallBackListener("execute"));
        } else {
            OperateOption option = OperateOption.create();
            // The option carries the raw cached string, not the parsed id, under the variable name
            // "useorg".
            option.setVariableValue("useorg", this.getPageCache().get("createOrg"));
            this.getView().invokeOperation("execute", option);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        super.confirmCallBack(e);
        String callBackID = e.getCallBackId();
        // Only a Yes result on the "execute" callback runs the operation, and it builds the same
        // option as the direct path in invokeExecute.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if (Objects.equals(callBackID, "execute") && isOK) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("useorg", this.getPageCache().get("createOrg"));
            this.getView().invokeOperation("execute", option);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {

        super.packageData(e);
        // Each formatted cell passes through here, but only the useorg.name column is replaced.
        // While "createOrg" is cached, every row shows that one org's name instead of its stored
        // value; with an empty cache, stored values stay.
        AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();
        String columnName = column.getFieldKey();
        String createOrg = this.getPageCache().get("createOrg");

        if ("useorg.name".equals(columnName) && EmptyUtils.isNotEmpty(createOrg)) {
            long createOrgId = Long.parseLong(createOrg);
            QFilter qFilter = new QFilter("id", "=", createOrgId);
            DynamicObject useorg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name", new QFilter[]{qFilter});
            e.setFormatValue(useorg.getString("name"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        OperationResult opResult = args.getOperationResult();
        String operateKey = op.getOperateKey().toLowerCase(Locale.ENGLISH);
        if ("execute".equals(operateKey)) {
            // When the operation result already displays its own message, nothing more is shown
            // here.
            if (opResult.isShowMessage()) {
                return;
            }
            if (opResult.isSuccess()) {
                this.getView().showSuccessNotification(opResult.getMessage());
            } else {
                // A failed run opens a modal result form whose title is the overall message and
                // whose "errorMsg" is the list of each error's message, in result order.
                Map<String, Object> customParam = new HashMap<>(2);
                customParam.put("title", opResult.getMessage());
                customParam.put("errorMsg", opResult.getAllErrorInfo().stream().map(OperateInfo::getMessage).collect(Collectors.toList()));

                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bos_operationresult");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.getCustomParams().putAll(customParam);
                parameter.setShowTitle(false);
                this.getView().showForm(parameter);
            }
        }
    }
}
