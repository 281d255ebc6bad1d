package kd.fi.arapcommon.business.piaozone.kingdee.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 需要 access_token 的发票云调用指令基类：调用前由调用方按企业税号取得 token 并设置
 */
public abstract class AbstractAction implements IAction {

    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";

    /** 指令共用的日志，子类可声明自己的日志替代 */
    protected static Log logger = LogFactory.getLog(AbstractAction.class);

    /** 发票云 access_token */
    protected String token;

    /** 企业税号，用于取 token 及发票云配置 */
    protected String taxRegNum;

    public void setToken(String token) {
        this.token = token;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    /**
     * 地址未带协议时补上 https://，已带 http:// 或 https:// 的地址不变
     *
     * @param url 地址
     * @return 带协议的地址
     */
    protected String addDefaultProtocal(String url) {
        if (url == null || url.startsWith(HTTP) || url.startsWith(HTTPS)) {
            return url;
        }
        return HTTPS + url;
    }
}
