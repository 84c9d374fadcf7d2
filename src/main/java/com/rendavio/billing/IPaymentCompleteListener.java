/*
 * Receives purchase outcomes: a success flag, plus result JSON or error text.
 */
package com.rendavio.billing;

public interface IPaymentCompleteListener {
    void paymentComplete(boolean success, String message);
}
