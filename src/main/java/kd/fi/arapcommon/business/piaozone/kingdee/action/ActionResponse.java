/*
 * Generic invoice-cloud response that fastjson fills with errcode and description. success() is
 * true only when errcode equals 0000, so a missing or null code counts as failure.
 */
package kd.fi.arapcommon.business.piaozone.kingdee.action;

/**
 * 发票云通用响应：错误码 errcode（"0000" 为成功）与描述 description，由 fastjson 从响应报文解析
 */
public class ActionResponse {

    private static final String SUCCESS_CODE = "0000";

    /** 错误码 */
    private String errcode;

    /** 描述，失败时为失败原因 */
    private String description;

    /**
     * 是否成功
     */
    public boolean success() {
        return SUCCESS_CODE.equals(errcode);
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
