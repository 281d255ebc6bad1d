/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.openapi.common.result;

/**
 * What a custom web API returns: status, error code, message and the data.
 *
 * @param <T> the data type
 */
public class CustomApiResult<T> {

    private boolean status;
    private String errorCode = "";
    private String message = "";
    private T data;

    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.status = true;
        r.data = data;
        return r;
    }

    public static <T> CustomApiResult<T> fail(String errorCode, String message) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.status = false;
        r.errorCode = errorCode;
        r.message = message;
        return r;
    }

    public boolean getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "CustomApiResult{status=" + status + ", errorCode=" + errorCode + ", message=" + message + ", data="
                + data + "}";
    }
}
