/* Stand-in for the tax base library's BaseResult: success flag, data and user-facing message of one call; a failed result may still carry data. */
package kd.sit.sitbp.common.util;

public class BaseResult<T> {
    private final boolean success;
    private final T data;
    private final String message;

    public BaseResult(boolean success, T data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
