/*
 * Stand-in for the host platform's result of an operation: success, a message and the records'
 * validation and error messages.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private final List<IOperateInfo> errorInfos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errorInfos;
    }

    /**
     * Records that the operation did not run on a record, and why; the result is then not a success,
     * unless the operation service finds that it ran on others.
     */
    public void addErrorInfo(Object pkValue, String errorMessage) {
        success = false;
        errorInfos.add(new IOperateInfo() {
            public Object getPkValue() {
                return pkValue;
            }

            public String getMessage() {
                return errorMessage;
            }
        });
    }
}
