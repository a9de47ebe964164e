// Stand-in for the host platform: the outcome of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private String message;

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addError(Object pkValue, String text) {
        errors.add(new OperateErrorInfo(pkValue, text));
        validateResult.getErrorPkIds().add(pkValue);
        message = message == null ? text : message + "\n" + text;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(errors);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public String getMessage() {
        return message;
    }

}
