/* Stand-in for the host platform's OperationResult: what one operation run did. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private boolean showMessage = true;
    private int billCount;

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return errors;
    }

    public void addError(String text) {
        errors.add(() -> text);
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public String getMessage() {
        return errors.isEmpty() ? null : String.join("\n", errors.stream().map(IOperateInfo::getMessage).toArray(String[]::new));
    }

    public void mergeOperateResult(OperationResult other) {
        if (other == null) {
            return;
        }
        successPkIds.addAll(other.successPkIds);
        errors.addAll(other.errors);
        billCount += other.billCount;
    }
}
