/*
 * Serializable pair of a bill id and a failure message, both null until set.
 */
package kd.fi.arapcommon.vo;

import java.io.Serializable;

/**
 * 操作失败的单据及原因
 */
public class ErrorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 失败的单据 id
     */
    private Long pk;

    /**
     * 失败原因
     */
    private String msg;

    public Long getPk() {
        return pk;
    }

    /**
     * pk is a boxed Long, so an unset id stays null rather than 0.
     */
    public void setPk(Long pk) {
        this.pk = pk;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
