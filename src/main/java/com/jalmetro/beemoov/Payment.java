package com.jalmetro.beemoov;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

/**
 * Sends one pay SMS per performPayment call and reports only whether the send succeeded, through a
 * receiver registered for that call.
 */
public class Payment {

	/**
	 * The number where the pay sms is sent
	 */
	private String telephoneNumber;
	/**
	 * The class which writes the text for the sending of the pay sms
	 */
	private SMSWriter smsWriter;
	/**
	 * The application context which is sed for listening for broadcast messages about sms receiving and sending results
	 */
	private Context applicationContext;
	
	/**
	 * Constructor of this class
	 * @param telephoneNumberToSendSMSTo The number where the pay sms is sent
	 * @param smsWriter The class which writes the text for the sending of the pay sms
	 * @param applicationContext_ The application context which is sed for listening for broadcast messages about sms receiving and sending results
	 */
	public Payment(String telephoneNumberToSendSMSTo,SMSWriter smsWriter, Context applicationContext_){
		
		//asserting parameters
		assert(telephoneNumberToSendSMSTo!=null && telephoneNumberToSendSMSTo.length()>0);
		// These asserts run only when assertions are enabled, so otherwise a null writer or
		// context fails later, at first use.
		assert(smsWriter!=null);
		assert(applicationContext_!=null);
		
		//initializing fields
		this.telephoneNumber=telephoneNumberToSendSMSTo;
		this.smsWriter=smsWriter;
		this.applicationContext=applicationContext_;
	}
	
	/**
	 * Performs the payment by sending an sms
	 * @param transactionIdentifier The identifier of the transaction to pay
	 * @param cvv The cvv code associated with the credit card
	 * @param observer The observer which will be notified when the sending of the sms is terminated
	 */
	public void performPayment(String transactionIdentifier, Integer cvv, PaymentResultObserver observer){
		
		//asserting parameters
		assert(transactionIdentifier!=null && transactionIdentifier.length()>0);
		assert(cvv!=null);
		assert(observer!=null);
		
		//getting the sms to send from the writer
		String messageToSend=smsWriter.getTextForSMSWithTransactionAndCVV( transactionIdentifier,  cvv);
		
		// ---sends an SMS message to another device---
		String SENT = "SMS_SENT"; 
		// The action string must match the IntentFilter registered below, or the receiver never
		// sees the send result.
		Intent sentIntent = new Intent(SENT); 
		// Request code 0 and flags 0 give every call an equal PendingIntent for the same action,
		// so the system may hand back the existing one.
		PendingIntent sentPI = PendingIntent.getBroadcast(applicationContext, 0, 
		    sentIntent, 0);
		
		//preparing broadcast receiver for sent result
		SMSSentBroadcastReceiver sentBroadcastReceiver=new SMSSentBroadcastReceiver(observer,transactionIdentifier);
		
		//listening for broadcast messages
		applicationContext.registerReceiver(sentBroadcastReceiver, new IntentFilter(SENT));
		
		//sending sms
		SmsManager.getDefault().sendTextMessage(telephoneNumber, null, messageToSend, sentPI, null); 
	}
}
