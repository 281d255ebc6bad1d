package kd.fi.arapcommon.business.piaozone.kingdee.action;

import kd.fi.arapcommon.business.piaozone.kingdee.HttpServiceHelper;
import kd.fi.arapcommon.dev.BeanFactory;

/**
 * 发票云调用指令：execute 发起一次调用并返回发票云的原始响应（JSON 文本），desc 为指令描述（用于日志与提示）
 */
public interface IAction {

    /**
     * 执行调用
     *
     * @return 发票云原始响应
     */
    String execute();

    /**
     * 指令描述
     */
    String desc();

    /**
     * 以 JSON 报文 POST 到发票云地址，返回响应内容；HTTP 状态非 200 或网络失败时抛出业务异常
     *
     * @param url 地址（由发票云域名配置拼接）
     * @param params 请求报文
     * @return 响应内容
     */
    default String doPost(String url, String params) {
        // The HTTP helper is looked up on every call, since an interface cannot keep it in a
        // field.
        return BeanFactory.getBean(HttpServiceHelper.class).doPost_returnOriginResponse(url, params);
    }
}
