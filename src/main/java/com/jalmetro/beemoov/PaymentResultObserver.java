package com.jalmetro.beemoov;

/**
 * This interface must be used by classes which wants to be notified about the success/failure of the sms sending of a payment
 *
 */
public interface PaymentResultObserver {

	/**
	 * A method which is called when the sending of the pay sms for a transaction is finished or has failed
	 * @param transactionIdentifier The identifier of the transaction for which the sms was sent
	 * @param sent Indicates whether the sms was successfully sent
	 */
	void sendingOfSMSForTransactionFinished(String transactionIdentifier,boolean sent );
	
}
