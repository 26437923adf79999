/*
 * Turns the result of a payment SMS into a booking status update. It is built with the URI of one
 * booking transaction and uses that stored URI, not the callback's transaction identifier, to pick
 * the row to update.
 */
package com.brarivel.vivaticket.utilities;

import android.net.Uri;

import com.jalmetro.beemoov.PaymentResultObserver;
import com.brarivel.vivaticket.booking.BookingTransactionManager;
import com.brarivel.vivaticket.webservice.tickets.TransactionStatus;

public class BookingTransactionPaymentResultObserver implements PaymentResultObserver {

	private Uri transactionUri;
	
	
	public BookingTransactionPaymentResultObserver(Uri transactionUri) {
		super();
		this.transactionUri = transactionUri;
	}

	@Override
	public void sendingOfSMSForTransactionFinished(String transactionIdentifier,
			boolean sentSucceded) {
		// A sent SMS moves the transaction to processing, and a failed send marks it as
		// SMS-failed.
		if (sentSucceded) {
			BookingTransactionManager.updateBookingTransactionStatus(transactionUri, TransactionStatus.TransactionProcessing);
		} else {
			BookingTransactionManager.updateBookingTransactionStatus(transactionUri, TransactionStatus.TransactionSMSFailed);
		}
	}

}
