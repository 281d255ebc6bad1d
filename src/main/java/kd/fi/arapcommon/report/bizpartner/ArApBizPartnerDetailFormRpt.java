/*
 * Report form plugin for the partner detail report. It opens the source bill when a hyperlink cell
 * is clicked, supplies the orgs the user may see, and after the data is loaded walks the rows to
 * fill running balances and replace biztype codes with bill display names. The balance pass
 * carries totals from row to row, so it relies on the rows arriving in display order, with an
 * opening row before the detail rows of its group.
 */
package kd.fi.arapcommon.report.bizpartner;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.fi.arapcommon.form.AbstractARAPReportFormPlugin;
import kd.fi.arapcommon.helper.OrgHelper;
import kd.fi.arapcommon.report.BizTypeDisplayNameProvider;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 往来明细表插件
 */
public class ArApBizPartnerDetailFormRpt extends AbstractARAPReportFormPlugin implements HyperLinkClickListener {

    /**
     * Loaded lazily by getOrgIds and kept for the plugin's lifetime.
     */
    private List<Long> orgIds = null;

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        ReportList reportList = getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        ReportList reportList = (ReportList)evt.getSource();
        IReportListModel reportListModel = reportList.getReportModel();
        DynamicObject rowData = reportListModel.getRowData(evt.getRowIndex());
        String type = rowData.getString("sourcebilltype");//单据类型
        // Opening, subtotal and total rows have no source bill, so clicks on them do nothing.
        if (!("sum".equals(type) || ("totalsum".equals(type)) || ("periodbalance".equals(type)))){
            // Settlement records are not opened; a tip is shown instead.
            if ("ar_settlerecord".equals(type) || "ap_settlerecord".equals(type)){
                String message = ResManager.loadKDString("明细表不支持联查结算记录。", "ArApBizPartnerDetailFormRpt_0", "fi-arapcommon", new Object[0]);
                this.getView().showTipNotification(message);
                return;
            }

            long billid = rowData.getLong("sourcebillid");//单据ID
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(type);
            showParameter.setPkId(billid);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);

        }
    }

    /**
     * 获取用户有权限的组织
     */
    @Override
    protected List<Long> getOrgIds() {
        // An empty list counts as not loaded, so it is queried again on the next call.
        if (orgIds == null || orgIds.size()==0){
            List<DynamicObject> orgs  = OrgHelper.getAuthorizedInitializedOrgs("arap_asstact_detail", "47150e89000000ac");
            orgIds = orgs.stream().map(e->e.getLong("id")).collect(Collectors.toList());
        }
        return orgIds;
    }

    /**
     * 后期加工数据：计算余额，转换业务类型名称
     * @param gridPK
     * @param rowData
     * @param queryParam
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        //修改业务类型，转成实际的单据名称
        BizTypeDisplayNameProvider bizTypeDisplayNameProvider = new BizTypeDisplayNameProvider("ap_finapbill",
                "ap_busbill", "cas_paybill", "ap_paidbill",
                "ap_settlerecord", "ar_finarbill",
                "ar_busbill", "cas_recbill",
                "ar_receivedbill", "ar_settlerecord");
        // Running totals carried across rows; each detail row adds its movement to the previous
        // row's result.
        BigDecimal periodAmt = BigDecimal.ZERO;//余额(逐行累计)
        BigDecimal localPeriodAmt = BigDecimal.ZERO;//本位币余额(逐行累计)
        for (int i=0; i< rowData.size(); i++) {
            DynamicObject row = rowData.get(i);
            //金额数据
            BigDecimal payableAmt = row.getBigDecimal("payableamt");//应付金额
            BigDecimal prepaidAmt = row.getBigDecimal("prepaidamt");//预付金额
            BigDecimal payOffset = row.getBigDecimal("payoffset");
            BigDecimal offset = row.getBigDecimal("offset");
            BigDecimal receivableAmt = row.getBigDecimal("receivableamt");//应收金额
            BigDecimal receivedAmt = row.getBigDecimal("receivedamt");//预收金额
            BigDecimal receivedOffset = row.getBigDecimal("receivedoffset");
            BigDecimal recOffset = row.getBigDecimal("recoffset");
            BigDecimal balanceAmt = row.getBigDecimal("balance");//余额

            switch (row.getInt("sumlevel")) {
                // An opening row seeds both running totals with its own balance values.
                case -1://期初余额
                    periodAmt = balanceAmt;
                    localPeriodAmt = row.getBigDecimal("localbalance");
                    break;
                case 0://单据明细(求余额)
                    // Example: opening 100, then a row with payableamt 50 and prepaidamt 20 and
                    // all other amounts 0 gives 100+50-20 = 130, written back into balance.
                    periodAmt = periodAmt.add(payableAmt)
                            .subtract(prepaidAmt)
                            .subtract(payOffset)
                            .add(offset)
                            .subtract(receivableAmt)
                            .add(receivedAmt)
                            .add(receivedOffset)
                            .subtract(recOffset);
                    row.set("balance", periodAmt);

                    localPeriodAmt = localPeriodAmt.add(row.getBigDecimal("localpayableamt"))
                            .subtract(row.getBigDecimal("localprepaidamt"))
                            .subtract(row.getBigDecimal("localpayoffset"))
                            .add(row.getBigDecimal("localoffset"))
                            .subtract(row.getBigDecimal("localreceivableamt"))
                            .add(row.getBigDecimal("localreceivedamt"))
                            .add(row.getBigDecimal("localreceivedoffset"))
                            .subtract(row.getBigDecimal("localrecoffset"));
                    row.set("localbalance", localPeriodAmt);
                    break;
                // A total row resets only periodAmt, so the next group starts from zero unless an
                // opening row sets it again.
                case 1://合计行(清零)
                    periodAmt = BigDecimal.ZERO;
                    break;
                default:
                    break;
            }
            //业务类型
            String bizType = row.getString("biztype");
            // Rows without a biztype, or with one the provider does not know, keep their original
            // value.
            if (!EmptyUtils.isEmpty(bizType)){
                ILocaleString displayName = bizTypeDisplayNameProvider.getDisplayName(bizType);
                if (displayName != null){
                    row.set("biztype", displayName.getLocaleValue());
                }
            }
        }
    }

}
