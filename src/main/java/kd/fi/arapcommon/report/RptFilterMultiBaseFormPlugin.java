/*
 * Controls the multi-select base data fields for suppliers, customers and users on report filter
 * forms. When one of them opens its selection list, the rows are restricted to the companies
 * chosen in orgs. Its visibility follows the accounting dimension field, so only the field whose
 * key equals the selected dimension is shown. Visibility is reset before data binding, after the
 * reset operation and whenever the dimension or orgs changes, and the dimension field key depends
 * on the form id.
 */
package kd.fi.arapcommon.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.arapcommon.helper.BaseDataHelper;

public class RptFilterMultiBaseFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] basedataTypes = getMultiBaseStr();//获取多选基础资料的类型
        for (String basedataType : basedataTypes) {//循环处理多选基础资料
            // Keys with no control on this form are skipped by the null check and get no listener.
            BasedataEdit basedataEdit = getControl(basedataType);
            if (basedataEdit != null) {// 选择多选时，根据公司的值设置它的过滤条件
                basedataEdit.addBeforeF7SelectListener(event -> {
                    ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();//获取弹出参数
                    DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("orgs");//获取所有公司
                    // With no company chosen, the list opens without a company filter.
                    if (orgs.isEmpty())
                        return;
                    final List<Long> orgIds = new ArrayList<Long>();
                    for (DynamicObject org : orgs) {
                        // Each orgs row holds the chosen company under fbasedataid, and its id is
                        // collected.
                        orgIds.add(org.getDynamicObject("fbasedataid").getLong("id"));
                    }
                    QFilter basedataFilter = BaseDataHelper.getBasedataFilter(basedataType, orgIds);//获取基础资料的过滤条件
                    List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();//获取过滤条件列表
                    qFilters.add(basedataFilter);//添加新的过滤条件
                });
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setMultiBaseStatus();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("reset".equals(e.getOperateKey())) {// 重置后，再设置一次
            setMultiBaseStatus();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (getAsstactTypeKey().equals(key) || "orgs".equals(key)) {// 若核算维度或公司发生变化，根据新的条件设置多选基础资料的可见性
            setMultiBaseStatus();
        }
    }

    /**
     * 设置多选基础资料可见性
     */
    protected void setMultiBaseStatus() {
        // The summary form arap_asstact_summarize keeps its visibility unchanged.
        String formId = getView().getFormShowParameter().getFormId();//按统一的条件隐藏基础资料的多选
        if (!"arap_asstact_summarize".equals(formId)) {
            // All three fields are hidden first, then the field whose key equals the dimension
            // value is shown; for example, a value of bd_customer shows only the customer field,
            // and an empty value leaves all of them hidden.
            this.getView().setVisible(Boolean.FALSE, getMultiBaseStr());
            String asstactType = (String) this.getModel().getValue(getAsstactTypeKey());//设置满足条件的多选项
            if (asstactType != null && !"".equals(asstactType)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{asstactType});
            }
        }
    }

    /**
     * Subclasses may override this list; it drives both the F7 listeners and the visibility
     * toggling, so its entries have to match control keys and dimension values.
     */
    protected String[] getMultiBaseStr() {//定义多选基础资料类型
        return new String[]{"bd_supplier", "bd_customer", "bos_user"};
    }

    /**
     * 获取核算维度key，对于不同的表单，使用不同的值
     *
     * @return 核算维度的key
     */
    private String getAsstactTypeKey() {
        // The listed report forms keep the dimension in q_asstacttype, and every other form uses
        // asstacttype.
        String formId = this.getView().getFormShowParameter().getFormId();
        if ("ar_acctagerpt".equals(formId) || "ap_acctagerpt".equals(formId) || "ar_acctagerpt_n".equals(formId)
                || "ap_acctagerpt_n".equals(formId) || "ap_sumrpt_new".equals(formId)
                || "ap_detailrpt_new".equals(formId) || "ap_sumrpt_n".equals(formId)
                || "ap_detailrpt_n".equals(formId) || "ar_sumrpt_new".equals(formId)
                || "ar_detailrpt_new".equals(formId) || "ar_sumrpt_n".equals(formId)
                || "ar_detailrpt_n".equals(formId) || "ap_accountcheck".equals(formId)
                || "ar_accountcheck".equals(formId) || "ap_invoicerpt".equals(formId)
                || "ar_baddebtpreparerpt".equals(formId) || "ap_mlreport_n".equals(formId)
                || "ap_invoicerpt_n".equals(formId)) {
            return "q_asstacttype";
        } else {
            return "asstacttype";
        }
    }

}
