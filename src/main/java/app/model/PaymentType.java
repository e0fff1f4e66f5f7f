package app.model;

/**
 * The kinds of payment a PaymentManager can set up.
 */
public enum PaymentType {
    SINGLE_PAYMENT, RECURRENT_PAYMENT, SINGLE_AND_RECURRENT_PAYMENT
}
