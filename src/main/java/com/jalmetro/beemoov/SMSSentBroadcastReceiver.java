package com.jalmetro.beemoov;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver which receives broadcast message about send result of the pay sms
 *
 */
public class SMSSentBroadcastReceiver extends BroadcastReceiver {

	/**
	 * The observer which has to be notified when the sending is finished
	 */
	private PaymentResultObserver observer;
	/**
	 * The transaction identifier associated with the sent sms
	 */
	private String transactionID;
	
	/**
	 * The class constructor
	 * @param observer_ The observer which has to be notified when the sending is finished
	 * @param transactionID_ The transaction identifier associated with the sent sms
	 */
	protected SMSSentBroadcastReceiver(PaymentResultObserver observer_,String transactionID_){
		this.observer=observer_;
		this.transactionID=transactionID_;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// SmsManager sets the result code on the sent broadcast. Only RESULT_OK counts as sent,
		// and every other code reports false.
		switch (getResultCode())
	       {
	           case Activity.RESULT_OK: 
	           {
	        	   observer.sendingOfSMSForTransactionFinished(this.transactionID, true);
	        	   break;
	           }
	           default:
	           {
	        	   observer.sendingOfSMSForTransactionFinished(this.transactionID, false);
	        	   break; 
	           }
	       }
		
		// Unregistering after the first broadcast means this receiver notifies its observer at
		// most once.
		context.unregisterReceiver(this);
	}
	

}
