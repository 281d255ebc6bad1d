/*
 * Lets a user re-run settlement for receipt or payment bills listed by bill number, one number per
 * line. The form holds two values: "billnodesc" is edited through a modal multi-line text form,
 * and each change is copied into "billnovalue". Clicking the "settle" toolbar item reads that
 * value and the bill entity. It checks every matching bill for status, amounts, existing
 * settlement records and distributed-transaction locks. Only if all checks pass does it dispatch
 * the receipt or payment listener service.
 */
package kd.fi.arapcommon.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.service.log.LogUtil;

public class BotpReSettlePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册工具栏监听
        this.addItemClickListeners("toolbarap");
        // Clicking the description field opens the multi-line editor in click() instead of editing
        // in place.
        this.addClickListeners("billnodesc");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change in the set is read, so the copy reflects one row's new value.
        Object newValue = changeData[0].getNewValue();
        String name = e.getProperty().getName();
        if ("billnodesc".equals(name)) {
            // Keeps "billnovalue" in step with the visible description, because resettle() and the
            // editor both read "billnovalue".
            this.getModel().setValue("billnovalue", newValue);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The opening app decides the target: app "ar" means receipt bills, any other app means
        // payment bills.
        boolean isAr = parameter.getAppId().equals("ar");
        String billentity = "cas_paybill";
        if (isAr) {
            billentity = "cas_recbill";
        }
        model.setValue("billentity", billentity);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        String returnData = (String) closedCallBackEvent.getReturnData();
        // Blank results from the editor are ignored. Writing the text here fires propertyChanged,
        // which copies it on into "billnovalue".
        if ("billnodesc".equals(actionId) && StringUtils.isNotBlank(returnData)) {
            this.getModel().setValue("billnodesc", returnData);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("billnodesc".equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            // 设定要打开的子页面FormId
            showParameter.setFormId("bos_multitext");
            List<Object> params = new ArrayList<>();
            // The current numbers are passed so the editor opens pre-filled with them.
            params.add(this.getModel().getValue("billnovalue"));
            showParameter.getCustomParams().put("params", params);// 传入当前单据编号
            // The action id "billnodesc" is what closedCallBack matches to write the returned text
            // back.
            showParameter.setCloseCallBack(new CloseCallBack(this, "billnodesc"));// 设置回调
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("单据编号", "BotpReSettlePlugin_8", "fi-arapcommon", new Object[0]));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the "settle" toolbar item triggers resettlement; other items just fall through to
        // the base class.
        if ("settle".equals(evt.getItemKey())) {
            resettle(evt);
        }
    }
    public void resettle(ItemClickEvent evt) {
        IDataModel model = getModel();
        String billentity = String.valueOf(model.getValue("billentity"));
        String billnoJson = String.valueOf(model.getValue("billnovalue"));
        // The value is split on newlines, so "B1\nB2" gives ["B1", "B2"], and each entry is used
        // as an exact bill number in the queries below.
        String[] billNos = StringUtils.split(billnoJson, "\n");
        if (billNos.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("单据不存在，请检查。", "BotpReSettlePlugin_0", "fi-arapcommon", new Object[0]));
            return;
        }

        // 记录操作日志
        String operationKey = evt.getOperationKey();
        // The log entry is keyed on the first bill number but records the full list.
        LogUtil.addOpLog("ap_resettle", billNos[0], operationKey, "billnos：" + Arrays.toString(billNos) + " execute resettle：" + operationKey, true);
        // The total to compare against is the payable amount for payment bills and the receivable
        // amount for receipt bills.
        String priceTaxTatol = "cas_paybill".equals(billentity) ? "entry.e_payableamt" : "entry.e_receivableamt";
        // Entry fields are selected together with header fields, so checks below run per returned
        // row; numbers that match no bill are simply absent.
        DynamicObjectCollection bills = QueryServiceHelper.query(billentity, "id,billno,billstatus,entry.e_settledamt,entry.e_unsettledamt," + priceTaxTatol, new QFilter[]{new QFilter("billno", "in", billNos)});
        // Nothing is dispatched when none of the entered numbers exists.
        if (bills.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("单据不存在，请检查。", "BotpReSettlePlugin_0", "fi-arapcommon", new Object[0]));
            return;
        }
        for (DynamicObject bill : bills) {

            // 单据状态须为已付款/已收款
            if (!"D".equals(bill.getString("billstatus"))) {
                if ("cas_paybill".equals(billentity)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("%s单据状态非已付款，不允许执行结算补偿。", "BotpReSettlePlugin_1", "fi-arapcommon", new Object[]{bill.getString("billno")}));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("%s单据状态非已收款，不允许执行结算补偿。", "BotpReSettlePlugin_2", "fi-arapcommon", new Object[]{bill.getString("billno")}));
                }


                return;
            }

            // 已结算金额须为0
            if (bill.getBigDecimal("entry.e_settledamt").compareTo(BigDecimal.ZERO) != 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("%s已结算金额存在异常，不允许执行结算补偿。", "BotpReSettlePlugin_3", "fi-arapcommon", new Object[]{bill.getString("billno")}));
                return;
            }

            // 未结算金额须等于应付/应收金额
            // 付款单：entry.e_payableamt
            // 收款单：entry.e_receivableamt
            if (bill.getBigDecimal("entry.e_unsettledamt").compareTo(bill.getBigDecimal(priceTaxTatol)) != 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("%s未结算金额存在异常，不允许执行结算补偿。", "BotpReSettlePlugin_4", "fi-arapcommon", new Object[]{bill.getString("billno")}));
                return;
            }
        }
        // 校验是否存在结算记录（作为主单据或分录单据）

        DynamicObjectCollection apSettleRecords = QueryServiceHelper.query("ap_settlerecord", "billno", new QFilter[]{new QFilter("billno", "in", billNos)});
        DynamicObjectCollection apEntrySettleRecords = QueryServiceHelper.query("ap_settlerecord", "entry.billnum", new QFilter[]{new QFilter("entry.billnum", "in", billNos)});
        // Matches on the record's bill number are reported first; entry matches are reported only
        // when there are none.
        if (apSettleRecords.size() > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("%s存在结算记录，不允许执行结算补偿。", "BotpReSettlePlugin_5", "fi-arapcommon",
                    new Object[]{StringUtils.join(apSettleRecords.stream().map(e -> e.getString("billno")).distinct().toArray(), ",")}));
            return;
        } else if (apEntrySettleRecords.size() > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("%s存在结算记录，不允许执行结算补偿。", "BotpReSettlePlugin_5", "fi-arapcommon",
                    new Object[]{StringUtils.join(apEntrySettleRecords.stream().map(e -> e.getString("entry.billnum")).distinct().toArray(), ",")}));
            return;
        }

        List<String> ids = bills.stream().map(e -> e.getString("id")).collect(Collectors.toList());
        // Ids held by a pending distributed transaction come back here; any such lock blocks the
        // whole batch.
        List<String> lockedIds = TxCheckUtil.getLocked(ids);
        if (lockedIds.size() > 0) {
            // 是否存在未完成的分布式事务，若有则不允许结算补偿
            Set<String> billnoLinks = new HashSet<>(lockedIds.size());
            // Locked ids are mapped back to bill numbers so the message names bills, with the set
            // removing repeats.
            for (DynamicObject bill : bills) {

                if (lockedIds.contains(bill.getString("id"))) {
                    billnoLinks.add(bill.getString("billno"));
                }
            }
            this.getView().showErrorNotification(ResManager.loadKDString("%s存在未完成的分布式事务，不允许执行结算补偿。", "BotpReSettlePlugin_6", "fi-arapcommon",
                    new Object[]{StringUtils.join(billnoLinks.toArray(), ",")}));
            return;
        }

        // 调用收款单/付款单监听服务重新执行结算

        if ("cas_recbill".equals(billentity)) {
            // Receipt bills are sent as one list of ids to the receipt listener's "rec" method.
            List<Long> recBillIds = bills.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            DispatchServiceHelper.invokeBizService("fi", "ar", "RecBillListener", "rec", new Object[]{recBillIds});
        }
        if ("cas_paybill".equals(billentity)) {
            // A set drops repeated ids from multi-row bills. Each id is then wrapped in a map
            // under "targetpk", the shape the payment listener's "paySuccess" receives.
            Set<Long> payBillIds = bills.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            List<Map<String, Object>> payParamList = new ArrayList<>(1);
            for (Long billId : payBillIds) {
                Map<String, Object> paramMap = new HashMap<>(1);
                paramMap.put("targetpk", billId);
                payParamList.add(paramMap);
            }
            DispatchServiceHelper.invokeBizService("fi", "ap", "PayBillListener", "paySuccess", new Object[]{payParamList});
        }
        // Success is shown once the service call returns; no result from the service is inspected.
        this.getView().showSuccessNotification(ResManager.loadKDString("本次结算完成。", "BotpReSettlePlugin_7", "fi-arapcommon", new Object[0]));
    }
}
