/*
 * Stand-in for the host platform's result of an operation: success, the saved ids and a message.
 */
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success = true;
    private String message;
    private boolean showMessage = true;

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

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
