package app.exceptions;

import app.model.ValidationResult;

/**
 * Thrown by PaymentManager.doPayment before anything is sent; status is set only when the payment
 * details did not validate.
 */
public class PaymentException extends Exception {
    public final ValidationResult status;

    public PaymentException(String msg) {
        this(msg, null);
    }

    public PaymentException(String msg, ValidationResult status) {
        super(msg);
        this.status = status;
    }
}
