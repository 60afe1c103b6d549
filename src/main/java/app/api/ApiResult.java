package app.api;

/**
 * Result of a data request: SUCCESS carries the data; ERROR carries a code, a message and whether
 * the request is to be retried silently.
 */
public class ApiResult<T> {
    public enum Status {
        SUCCESS,
        ERROR
    }

    private final Status status;
    private final T data;
    private final Integer code;
    private final String message;
    private final Boolean retry;

    public ApiResult(T data) {
        this.status = Status.SUCCESS;
        this.data = data;
        this.code = null;
        this.message = null;
        this.retry = null;
    }

    public ApiResult(int code, String message) {
        this(code, message, false);
    }

    public ApiResult(int code, String message, boolean retry) {
        this.status = Status.ERROR;
        this.data = null;
        this.code = code;
        this.message = message;
        this.retry = retry;
    }

    public Status getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Boolean getRetry() {
        return retry;
    }
}
