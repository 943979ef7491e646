/* Stand-in for the tax base library's BatchResult: the outcome of a batch. */
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * It carries its status code (ResultStatusEnum), message, the successful items and the failed keys with their
 * messages (both mutable, never null).
 */
public class BatchResult<T> {
    private final boolean success;
    private final List<T> successResult;
    private final Map<Object, String> failResult = new LinkedHashMap<>();
    private int status;
    private String message;

    public BatchResult(boolean success, List<T> successResult) {
        this.success = success;
        this.successResult = successResult == null ? new ArrayList<>() : successResult;
    }

    public BatchResult<T> ofStatus(int status) {
        this.status = status;
        return this;
    }

    public BatchResult<T> ofMessage(String message) {
        this.message = message;
        return this;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<T> getSuccessResult() {
        return successResult;
    }

    public Map<Object, String> getFailResult() {
        return failResult;
    }
}
