package com.belvonex.controlcenter.util.error;

/**
 * Outcome of a billing call: the service's response code (0 is success) and a message.
 */
public class BillingResult {
    private final int code;
    private final String message;

    public BillingResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only 0 is success; ERROR_LOCAL (-1) and any other service code are failures.
        return code == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // For example: "BillingResult: Setup successful. (code 0)".
        return "BillingResult: " + message + " (code " + code + ")";
    }
}
