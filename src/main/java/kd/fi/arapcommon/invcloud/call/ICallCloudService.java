/*
 * Declares what an invoice-cloud connector offers AR/AP code: update, release and query invoices,
 * build view parameters, open the invoice picker form, and push voucher links into the invoice
 * pool.
 */
package kd.fi.arapcommon.invcloud.call;

import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;

public interface ICallCloudService {
    /** 更新发票 */
    Object updateInvoiceCloud(List<Long> ids);

    /** 释放发票 */
    Object releaseInvoice(List<Long> id);

    /** 查询发票的详细信息 */
    List<InvoiceVO> queryCloudInvoice(Map<Long, String> orgForSerinalMap);

    /** 更新抵扣信息时，更新发票 */
    Object updateTaxDeduction(List<Long> ids);

    /** 构建查看和选择发票的参数 */
    Map<String, Object> buildViewInvoiceParam(List<Long> billIds, String entityName, List<String> serialNos);

    /** 唤起发票小助手列表页面 */
    void showInvoiceAssistant(AbstractFormPlugin plugin);

    /** 向发票池更新凭证信息 */
    Object updateCloudInvoicePool(List<Long> billIds);

}
