/*
 * Receives PayPal MEP payment outcomes and stores them in PaypalPaymentActivity's static
 * resultTitle, resultInfo and resultExtra fields. On success the booking transaction at
 * PaypalPaymentActivity.transactionUri is set to TransactionProcessing through
 * BookingTransactionManager. On failure it is set to TransactionFailed. Cancellation sets only the
 * result texts and leaves the transaction status untouched.
 */
package com.brarivel.vivaticket;

import android.util.Log;

import com.brarivel.vivaticket.booking.BookingTransactionManager;
import com.brarivel.vivaticket.webservice.tickets.TransactionStatus;
import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

public class ResultDelegate implements PayPalResultDelegate, Serializable 
{

	/**
	 * A fixed ID keeps serialized instances readable while the class changes stay
	 * serialization-compatible.
	 */
	private static final long serialVersionUID = 10001L;

    public void onPaymentSucceeded(String payKey, String paymentStatus) 
    {
    	PaypalPaymentActivity.resultTitle = "SUCCESS";
        PaypalPaymentActivity.resultInfo = "You have successfully completed your transaction.";
        Log.d("ICEMOUSE", "DA INTERFACCIA SUCCESS");
        PaypalPaymentActivity.resultExtra = "Key: " + payKey;
        // At this point the transaction is set to TransactionProcessing, not to a final state.
        BookingTransactionManager.updateBookingTransactionStatus(PaypalPaymentActivity.transactionUri,TransactionStatus.TransactionProcessing);
    }

    public void onPaymentFailed(String paymentStatus, String correlationID, String payKey,
            String errorID, String errorMessage) 
    {
        PaypalPaymentActivity.resultTitle = "FAILURE";
        PaypalPaymentActivity.resultInfo = errorMessage;
        // Joins error ID, correlation ID and pay key on separate lines for the result details.
        PaypalPaymentActivity.resultExtra = "Error ID: " + errorID +
            "\nCorrelation ID: " +
            correlationID + "\nPay Key: " + payKey;
        Log.d("ICEMOUSE", "DA INTERFACCIA FAILURE");
        BookingTransactionManager.updateBookingTransactionStatus(PaypalPaymentActivity.transactionUri,TransactionStatus.TransactionFailed);
    }

    /**
     * Unlike the other two callbacks, this one makes no BookingTransactionManager call.
     */
    public void onPaymentCanceled(String paymentStatus) 
    {
        PaypalPaymentActivity.resultTitle = "CANCELED";
        PaypalPaymentActivity.resultInfo = "The transaction has been cancelled.";
        PaypalPaymentActivity.resultExtra = "";
        Log.d("ICEMOUSE", "DA INTERFACCIA RESULT_CANCELED");
    }

}
