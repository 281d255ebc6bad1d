/*
 * Sends a voucher save request through the in-process imc/rim FpzsService saveVoucherCover
 * service. The request bean is first turned into a JSON object. The service's JSONObject reply is
 * returned as a string without any success check.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.business.piaozone.info.SaveVoucherRequestParam;

/**
 * 生成凭证
 */
public class GenVoucherActionXh extends AbstractAction {

    private static Log logger = LogFactory.getLog(GenVoucherAction.class);
    private SaveVoucherRequestParam request = null;

    public GenVoucherActionXh(String taxRegNum, SaveVoucherRequestParam request) {
        // taxRegNum is inherited from AbstractAction and is not used by execute.
        this.taxRegNum = taxRegNum;
        this.request = request;
    }

    @Override
    public String execute() {
        // Serializing and reparsing hands the service a JSON object rather than the
        // SaveVoucherRequestParam bean.
        String requestStr = JSON.toJSONString(request);
        logger.info("通知发票云保存凭证, 请求参数： {}", JSON.parseObject(requestStr));
        // The reply is cast to JSONObject; a null reply would fail at the toJSONString call in the
        // next log line.
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc","rim", "FpzsService","saveVoucherCover", new Object[] {JSON.parseObject(requestStr)});
        logger.info("通知发票云保存凭证, 请求参数： {}, 返回值：{}", JSON.parseObject(requestStr), result.toJSONString());
        return result.toJSONString();
    }

    @Override
    public String desc() {
        return "Gen VoucherXh";
    }
}
