/*
 * Exception carrying a BillingResult. Each constructor funnels into the (result, origin) one,
 * which uses result.getMessage() as the exception message and keeps the result for getError.
 */
package com.belvonex.controlcenter.util.error;

public class CodedException extends Exception {
    BillingResult error;

    public CodedException(BillingResult result) {
        this(result, null);
    }

    public CodedException(int code, String message) {
        this(new BillingResult(code, message));
    }

    public CodedException(BillingResult result, Exception origin) {
        super(result.getMessage(), origin);
        this.error = result;
    }

    public CodedException(int code, String message, Exception origin) {
        this(new BillingResult(code, message), origin);
    }

    public BillingResult getError() {
        return error;
    }
}
