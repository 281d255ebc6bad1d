/*
 * Opens a core-bill selection list for a payable or receivable bill and writes the chosen rows
 * back into the bill's entry grid. showCoreBillF7 builds the list's filters from the core bill
 * type, the bill's counterparty fields and its organization, and registers a close callback under
 * the given plugin name with the action key "coreBill". closeCoreBillF7 then takes the returned
 * selection and fills one entry row per selected line, starting at the current row. AsstactSetting
 * and FieldSetting map the bill's entity name to the field keys each step reads or writes, so both
 * methods must be called on a model whose entity name matches one of those mappings or the
 * defaults.
 */
package kd.fi.arapcommon.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApCorebillHelper {
    /**
     * Resolves which counterparty fields to compare for a given core bill type and current bill
     * entity. The core bill side gets the field key to filter on, or an empty string when the type
     * is not recognized. The bill side keeps "asstacttype"/"asstact" unless the entity is one of
     * the two with its own keys.
     */
    private static class AsstactSetting{
        private String asstactType="asstacttype";
        private String asstactName="asstact";
        private String coreBillAsstactType;
        public AsstactSetting(String coreBillType,String entityName){
            if("pm_om_purorderbill".equals(coreBillType) || "sctm_scpo".equals(coreBillType)){
                this.coreBillAsstactType="supplier";
            }else if("pm_purorderbill".equals(coreBillType) || "conm_purcontract".equals(coreBillType)){
                this.coreBillAsstactType="invoicesupplier";
            }else if("sm_salorder".equals(coreBillType) || "conm_salcontract".equals(coreBillType)){
                this.coreBillAsstactType="settlecustomer";
            }else if("ec_in_contract_settle".equals(coreBillType) || "ec_incomeapply".equals(coreBillType)){
                this.coreBillAsstactType="contract.parta";
            }else if("ec_out_contract_settle".equals(coreBillType) || "ec_paymentapply".equals(coreBillType)){
                this.coreBillAsstactType="contract.partb";
            }else{
                this.coreBillAsstactType="";
            }

            if("ap_paidbill".equals(entityName)){
                this.asstactType="payeetype";
                this.asstactName="payee";
            }

            if("ap_payapply".equals(entityName)){
                this.asstactType="e_asstacttype";
                this.asstactName="e_asstact";
            }
        }

        public String getAsstactType() {
            return asstactType;
        }

        public String getCoreBillAsstactType() {
            return coreBillAsstactType;
        }

        public String getAsstactName() {
            return asstactName;
        }
    }


    /**
     * 构建一个Setting对象来实现属性值的读取
     */
    public static class FieldSetting{
        private String coreBillTypeField="e_corebilltype";
        private String coreBillNoField="e_corebillno";
        private String coreBillEntrySeqField="e_corebillentryseq";
        private String coreBillIdField="corebillid";
        private String coreBillEntryIdField="corebillentryid";

        private String entryField="entry";

        /**
         * Starts from the default keys and applies overrides by entity name. ap_finapbill matches
         * two checks, so it gets both the unprefixed core bill keys and the "detailentry" entry
         * key. ap_paidbill and ar_receivedbill get null id-field keys, so a caller must check for
         * null before using them. The setters let a caller replace any key after construction.
         */
        public FieldSetting(String entityName){
            if("ap_finapbill".equals(entityName)||"ap_invoice".equals(entityName)){
                this.coreBillTypeField="corebilltype";
                this.coreBillNoField="corebillno";
                this.coreBillEntrySeqField="corebillentryseq";
            }
            if("ap_finapbill".equals(entityName)){
                this.entryField="detailentry";
            }

            if("ap_paidbill".equals(entityName)||"ar_receivedbill".equals(entityName)){
                this.coreBillIdField= null;
                this.coreBillEntryIdField=null;
            }

            if("ap_payapply".equals(entityName)){
                this.coreBillIdField="e_corebillid";
                this.coreBillEntryIdField="e_corebillentryid";
            }
            if("ar_revcfmbill".equals(entityName)){
                this.coreBillIdField="e_corebillid";
                this.coreBillEntryIdField="e_corebillentryid";
            }
        }
        public String getCoreBillTypeField() {
            return coreBillTypeField;
        }

        public void setCoreBillTypeField(String coreBillTypeField) {
            this.coreBillTypeField = coreBillTypeField;
        }

        public String getCoreBillNoField() {
            return coreBillNoField;
        }

        public void setCoreBillNoField(String coreBillNoField) {
            this.coreBillNoField = coreBillNoField;
        }

        public String getCoreBillEntrySeqField() {
            return coreBillEntrySeqField;
        }

        public void setCoreBillEntrySeqField(String coreBillEntrySeqField) {
            this.coreBillEntrySeqField = coreBillEntrySeqField;
        }

        public String getCoreBillIdField() {
            return coreBillIdField;
        }

        public void setCoreBillIdField(String coreBillIdField) {
            this.coreBillIdField = coreBillIdField;
        }

        public String getCoreBillEntryIdField() {
            return coreBillEntryIdField;
        }

        public void setCoreBillEntryIdField(String coreBillEntryIdField) {
            this.coreBillEntryIdField = coreBillEntryIdField;
        }

        public String getEntryField() {
            return entryField;
        }

        public void setEntryField(String entryField) {
            this.entryField = entryField;
        }
    }



    public static void showCoreBillF7(String coreBillType, IFormView view,String pluginName){
        // Stops with a tip when no core bill type is chosen, because the type is both the list
        // form to open and the key for every mapping below.
        if (StringUtils.isEmpty(coreBillType)) {
            view.showTipNotification(ResManager.loadKDString("请先选择核心单据类型。", "ArApCorebillHelper_0", "fi-arapcommon", new Object[0]));
            return;
        }

        String entityName = view.getModel().getDataEntityType().getName();
        AsstactSetting asstactSetting=new AsstactSetting(coreBillType,entityName);

        // The counterparty type is cast to String and the counterparty to DynamicObject. Either
        // may be unset on the bill, and then no counterparty filter is added.
        String asstactType = (String)view.getModel().getValue(asstactSetting.getAsstactType());
        DynamicObject asstact = (DynamicObject)view.getModel().getValue(asstactSetting.getAsstactName());

        ListShowParameter lsp = ShowFormHelper.createShowListForm(coreBillType, true, 2);

        ListFilterParameter lfp = new ListFilterParameter();
        // Each setFilter call is followed by later ones. The list therefore shows only core bills
        // with billstatus C plus whichever conditions below apply.
        lfp.setFilter(new QFilter("billstatus", "=", "C"));
        String coreBillAsstactType = asstactSetting.getCoreBillAsstactType();
        // Keeps only the last 8 characters of the core bill's counterparty field for the suffix
        // test below. For example, "invoicesupplier" has 15 characters and gives "supplier", and
        // "contract.parta" gives "ct.parta". A key shorter than 8 characters, including the empty
        // one, is kept whole.
        String endStr = coreBillAsstactType.length() < 8 ? coreBillAsstactType : coreBillAsstactType.substring(coreBillAsstactType.length() - 8);

        // Filters on the counterparty only when the bill's counterparty type ends with that
        // suffix, a counterparty is set and the core bill type is mapped. Both masterid and the
        // primary key are put in the set, so core bills that point at either one match.
        if (asstactType.endsWith(endStr) && !ObjectUtils.isEmpty(asstact) && StringUtils.isNotEmpty(coreBillAsstactType)) {
            Set<Object> qrySet = new HashSet<>(2);
            qrySet.add(asstact.get("masterid"));
            qrySet.add(asstact.getPkValue());
            lfp.setFilter(new QFilter(coreBillAsstactType, "in", qrySet));
        }
        if("conm_purcontract".equals(coreBillType)||"conm_salcontract".equals(coreBillType)){
            lfp.setFilter(new QFilter("validstatus","=","B"));
            lfp.setFilter(new QFilter("cancelstatus","=","A"));
            lfp.setFilter(new QFilter("freezestatus","=","A"));
            lfp.setFilter(new QFilter("changestatus","<>","B"));
            lfp.setFilter(new QFilter("terminatestatus","<>","B"));
        }
        if("sctm_scpo".equals(coreBillType)){
            lfp.setFilter(new QFilter("changestatus","<>","B"));
        }
        DynamicObject org = null;
        // Payment applications hold their organization in "settleorg" and every other bill uses
        // "org". Without an organization, core bills of all settlement organizations are listed.
        if("ap_payapply".equals(entityName)){
            org = (DynamicObject) view.getModel().getValue("settleorg");
        }else{
            org = (DynamicObject)view.getModel().getValue("org");
        }
        if(org != null){
            lfp.setFilter(new  QFilter("billentry.entrysettleorg", "=",org.getPkValue()));
        }

        // Turns off row merging so the list returns each entry line separately. Each returned line
        // is then written to its own entry row when the list closes.
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.setListFilterParameter(lfp);
        CloseCallBack closeCallBack = new CloseCallBack(pluginName, "coreBill");
        lsp.setCloseCallBack(closeCallBack);

        view.showForm(lsp);
    }

    /**
     * Fills entry rows from the current row downward with the selected core bill lines. Nothing
     * happens when the selection is null or empty.
     */
    public static void closeCoreBillF7(IDataModel model,String entryKey,Object returnData){
        FieldSetting fieldSetting=new FieldSetting(model.getDataEntityType().getName());


        ListSelectedRowCollection coreBillCollection=(ListSelectedRowCollection) returnData;
        if (ObjectUtils.isEmpty(coreBillCollection)) {
            return;
        }

        int entryRowCount = model.getEntryRowCount(entryKey);
        int currentRowIndex = model.getEntryCurrentRowIndex(entryKey);
        // Counts the rows below the current one. With 5 rows and the current index at 1, 3 rows
        // follow, so 4 selections fit without adding rows.
        int followingRowCount = entryRowCount - (currentRowIndex + 1);

        // 用于在多选框选择多个行时，用于追加单据行
        if (coreBillCollection.size() - 1 > followingRowCount) {
            // Appends the shortfall after the last row. In that example, 6 selections need 5 rows
            // from the current one, so 6 - 1 - 3 = 2 rows are appended and rows 1 to 6 are then
            // filled.
            model.appendEntryRow(entryKey, entryRowCount - 1, coreBillCollection.size() - 1 - followingRowCount);
        }

        for (int i = 0; i < coreBillCollection.size(); i++) {
            ListSelectedRow listSelectedRow = coreBillCollection.get(i);
            // The core bill type is read from the current row on every pass and copied to each
            // filled row. All selected lines therefore share the type chosen on that row.
            String coreBillType=(String)model.getValue(fieldSetting.getCoreBillTypeField(),currentRowIndex);
            model.setValue(fieldSetting.getCoreBillTypeField(), coreBillType, currentRowIndex+i);
            model.setValue(fieldSetting.getCoreBillNoField(), listSelectedRow.getBillNo(), currentRowIndex+i);

            // 获取分录Id
            Object entryPKValue = listSelectedRow.getEntryPrimaryKeyValue();
            if (entryPKValue != null) {
                String entryEntityKey = listSelectedRow.getEntryEntityKey();
                QFilter[] filters = new QFilter[]{new QFilter(entryEntityKey+".id", "=", entryPKValue)};
                // Looks up the selected entry's sequence number in the core bill's own entry
                // entity by its entry id. The sequence field is left unchanged when the selection
                // carries no entry key or the query finds nothing.
                DynamicObject coreBill = QueryServiceHelper.queryOne(coreBillType, entryEntityKey+".seq", filters);
                if(coreBill != null){
                    model.setValue(fieldSetting.getCoreBillEntrySeqField(), coreBill.getString(entryEntityKey+".seq"), currentRowIndex+i);
                }
            }
        }
    }
}
