/*
 * Shows a dialog grid of the bills or entries to freeze or unfreeze, then returns the user's input
 * to the caller. When new data is created, it reads a FreezeVO from the custom params and gets a
 * field selector from the entity's provider, which the subclass may adjust. It then queries the
 * bills, lets the subclass reshape the rows and fills "entryentity" column by column. On btnok, it
 * adds the reason and the edited rows to a fresh VO and returns it to the parent under "freezeVO",
 * the key AbstractBillFreezeList.closedCallBack reads.
 */
package kd.fi.arapcommon.service.freeze.template;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.FreezeStateEnum;
import kd.fi.arapcommon.service.freeze.selector.FreezeListFactory;
import kd.fi.arapcommon.service.freeze.selector.IFreezeListProvider;
import kd.fi.arapcommon.service.freeze.vo.FreezeVO;

/**
 * 冻结具体业务单据列表展示
 */
public abstract class AbstractFreezeList extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lower-cased, so button matching ignores case.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "btnok":
                //返回参数
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                // getCustomParams builds a new VO each time, so only this copy carries the reason
                // and rows back.
                FreezeVO freezeVO = getCustomParams();
                //设置冻结/解冻原因

                freezeVO.setFreezeMsg((String) this.getModel().getValue("freezemsg"));
                // The grid rows, including the user's edits, become the freeze data.
                freezeVO.setFreezeDatas(this.getModel().getEntryEntity("entryentity"));
                //customParams本地传参map
                customParams.put("freezeVO", freezeVO);
                //监听事件需要处理在主form中，做回调处理
                this.getView().returnDataToParent(customParams);
                // The window closes only after the data has been handed back to the parent.
                this.getView().close();
                break;
            default:
                break;
        }
    }


    protected FreezeVO getCustomParams() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The JSON round trip turns whatever object is stored under "freezeVO" into a FreezeVO;
        // changes to the result are not written back into the params.
        return JSONObject.parseObject(JSONObject.toJSONString(customParams.get("freezeVO")), FreezeVO.class);
    }

    private void initEntryData() {
        FreezeVO freezeVO = getCustomParams();
        //单据实体
        String billEntity = freezeVO.getBillEntity();
        IFreezeListProvider freezeListProvider = FreezeListFactory.getFreezeListProvider(billEntity);
        // The provider's selector depends on whether freezing is entry-level; an empty selector
        // leaves the grid empty.
        List<String> selector = freezeListProvider.getSelector(freezeVO.isEntryFreeze());
        if (selector.size() < 1) {
            return;
        }
        selector = handleSelector(freezeVO, selector);

        DynamicObjectCollection bills = queryFreezeBills(freezeVO, selector);
        if (bills.size() < 1) {
            return;
        }
        // For payment applications, "e_seleamount" is shown only if some row's payment currency
        // differs from its settlement currency; for example, currency ids 1/1 and 2/1 make it
        // visible.
        if ("ap_payapply".equals(freezeVO.getBillEntity())) {
            boolean hadDiffCurrency = false;
            for (DynamicObject bill : bills) {
                Long payCurrency = bill.getLong("e_currency");
                Long settleCurrency = bill.getLong("e_settlecurrency");
                if (!payCurrency.equals(settleCurrency)) {
                    hadDiffCurrency = true;
                    break;
                }
            }
            if (hadDiffCurrency) {
                this.getView().setVisible(Boolean.TRUE, "e_seleamount");
            } else {
                this.getView().setVisible(Boolean.FALSE, "e_seleamount");
            }
        }
        bills = handleEntryDataObj(freezeVO, bills);
        //初始化分录数据
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The rows are created between beginInit and endInit, and updateView then refreshes the
        // grid.
        model.beginInit();
        TableValueSetter vs = getTableValueSetter(bills, billEntity, freezeVO.getFreezeState());
        model.batchCreateNewEntryRow("entryentity", vs);
        EntryGrid entryGrid = this.getControl("entryentity");
        TextEdit freezemsgGrid = this.getControl("freezemsg");
        // Unfreeze retitles the amount column and the reason caption; the other two headers come
        // from the provider.
        if (FreezeStateEnum.UNFREEZE.getValue().equals(freezeVO.getFreezeState())) {
            entryGrid.setColumnProperty("e_freezeamt", "header", new LocaleString(ResManager.loadKDString("解冻金额", "AbstractFreezeList_0", "fi-arapcommon", new Object[0])));
            freezemsgGrid.setCaption(new LocaleString(ResManager.loadKDString("解冻原因", "AbstractFreezeList_1", "fi-arapcommon", new Object[0])));
        }
        entryGrid.setColumnProperty("e_amount", "header", freezeListProvider.getAmountColumnProperty());
        entryGrid.setColumnProperty("e_lockedamt", "header", freezeListProvider.getLockAmtColumnProperty());
        model.endInit();
        this.getView().updateView("entryentity");
    }

    public DynamicObjectCollection queryFreezeBills(FreezeVO freezeVO, List<String> selector) {
        // The filter always restricts to the VO's bill ids. Payment applications add entry
        // filters: the chosen entry ids for entry-level work, open ("A") unfrozen entries for
        // freeze keys, and fully frozen entries for unfreeze keys.
        QFilter qFilter = new QFilter("id", "in", freezeVO.getPkIds());
        String entity = freezeVO.getBillEntity();
        if ("ap_payapply".equals(entity)) {
            if (freezeVO.isEntryFreeze()) {
                qFilter.and(freezeVO.getEntryEntity() + ".id", "in", freezeVO.getEntryIds());
            }
        }
        if ("ap_payapply".equals(entity) && ("m_freeze".equals(freezeVO.getFreezeOpKey()) || "freeze".equals(freezeVO.getFreezeOpKey()))) {
            qFilter.and(freezeVO.getEntryEntity() + ".e_closestatus", "=", "A");
            qFilter.and(freezeVO.getEntryEntity() + ".e_freezestate", "=", "unfreeze");
        }
        if ("ap_payapply".equals(entity) && ("m_unfreeze".equals(freezeVO.getFreezeOpKey()) || "unfreeze".equals(freezeVO.getFreezeOpKey()))) {
            qFilter.and(freezeVO.getEntryEntity() + ".e_freezestate", "=", "allfreeze");
        }

        return QueryServiceHelper.query(freezeVO.getBillEntity(), String.join(",", selector), new QFilter[]{qFilter});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The entry grid is filled as soon as the dialog's data is created.
        initEntryData();
    }

    private TableValueSetter getTableValueSetter(DynamicObjectCollection bills, String billEntity, String freezestate) {
        // Columns follow the grid's field edits in order, and each query row yields one value per
        // column. A column the row lacks gets null. "e_billentity" and "e_freezestate" take the
        // entity and the target state, but only when the row has that property.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        List<String> fields = new ArrayList<>(64);
        EntryGrid grid = this.getControl("entryentity");
        List<FieldEdit> fieldEdits = grid.getFieldEdits();
        for (FieldEdit field : fieldEdits) {
            vs.addField(field.getKey(), new Object[0]);
            fields.add(field.getKey());
        }
        for (DynamicObject obj : bills) {
            List<Object> rowObj = new ArrayList<>(fields.size());
            for (String field : fields) {
                if (isExistProperty(obj, field)) {
                    if (field.equals("e_billentity")) {
                        rowObj.add(billEntity);
                    } else if (field.equals("e_freezestate")) {
                        rowObj.add(freezestate);
                    } else {
                        rowObj.add(obj.get(field));
                    }
                } else {
                    rowObj.add(null);
                }
            }
            // The row is added whenever the grid has at least one field, since each field
            // contributes an entry even when null.
            if (!ObjectUtils.isEmpty(rowObj)) {
                vs.addRow(rowObj.toArray());
            }
        }
        return vs;
    }

    /**
     * Returns true only when the row has a type and that type defines the named property.
     */
    private boolean isExistProperty(DynamicObject bill, String propertyName) {
        boolean isExistProperty = false;
        DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
        if (dynamicObjectType != null) {
            DynamicProperty property = dynamicObjectType.getProperty(propertyName);
            if (property != null) {
                isExistProperty = true;
            }
        }
        return isExistProperty;
    }

    /**
     * 处理查询字段
     *
     * @param freezeVO freezeVO 冻结VO
     * @param selector 查询字段
     * @return list
     */
    protected abstract List<String> handleSelector(FreezeVO freezeVO, List<String> selector);

    /**
     * 处理分录数据
     *
     * @param freezeVO freezeVO 冻结VO
     * @param bills    列表
     * @return 处理分录数据
     */
    protected abstract DynamicObjectCollection handleEntryDataObj(FreezeVO freezeVO, DynamicObjectCollection bills);

}
