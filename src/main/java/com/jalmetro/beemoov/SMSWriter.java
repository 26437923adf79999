package com.jalmetro.beemoov;

/**
 * A class which returns a String which is needed as the text of the pay sms
 *
 */
public interface SMSWriter {
	/**
	 * The method which is called when the sms writing for the transaction passed as parameter is needed
	 * @param transactionIdentifier The transaction identifier, for which we need to write the pay sms
	 * @param CVVCode The CVV Code associated with the credit card
	 * @return the text of the pay sms
	 */
	public String getTextForSMSWithTransactionAndCVV(String transactionIdentifier, Integer CVVCode);
}
