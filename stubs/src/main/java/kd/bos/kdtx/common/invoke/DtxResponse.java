/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

/**
 * What a distributed-transaction service call returns: success, a message and data.
 */
public class DtxResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;
    private Object data;

    public DtxResponse() {
    }

    public DtxResponse(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
