/*
 * Collects a card security code for a booking transaction, checks it and, once the user confirms,
 * starts an SMS-based payment for that transaction. A key listener and a text watcher keep the
 * field to at most four digits. Enter or the send button runs isSecurityCodeValid and then a
 * confirmation dialog whose positive button calls sendSMS. sendSMS reads the transaction reference
 * from the content URI in the TransactionUri extra, marks the transaction as waiting for SMS and
 * hands the reference and code to Payment. It then either opens VivaTicketActivity or, when the
 * onlydisplayingtransaction extra is true, just finishes.
 */
package com.brarivel.vivaticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.jalmetro.beemoov.Payment;
import com.jalmetro.beemoov.SMSWriter;
import com.brarivel.CommonDialogs;
import com.brarivel.vivaticket.booking.BookingTransactionManager;
import com.brarivel.vivaticket.utilities.BookingTransactionPaymentResultObserver;
import com.brarivel.vivaticket.utilities.CommonUtilities;
import com.brarivel.vivaticket.utilities.CustomToast;
import com.brarivel.vivaticket.webservice.VivaTicketSMS;
import com.brarivel.vivaticket.webservice.tickets.TransactionStatus;

public class CardSecurityCodeActivity extends Activity 
												implements View.OnClickListener, View.OnKeyListener, DialogInterface.OnClickListener, TextWatcher{

	/**
	 * Shared by the key listener, the text watcher, the validation and sendSMS; its text is the
	 * code that gets sent.
	 */
	private EditText cvvEditText;
	/**
	 * Read from the onlydisplayingtransaction extra, false if absent; decides whether sendSMS
	 * finishes or opens VivaTicketActivity.
	 */
	private boolean openedFromAcquistiActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.cardsecuritycode);
        CommonUtilities.inizializzazioneEasyTracker(this);
        CommonUtilities.inizializzazioneCampaing(this);
        openedFromAcquistiActivity = getIntent().getBooleanExtra("onlydisplayingtransaction", false);
        
        Button codiceSicurezzaButton = (Button)findViewById(R.id.codicesicurezzaButton);
        codiceSicurezzaButton.setOnClickListener(this);
        
        cvvEditText = (EditText)findViewById(R.id.CVVeditText);
        cvvEditText.setOnKeyListener(this);
        cvvEditText.addTextChangedListener(this);
        
        Button cvvHelpButton = (Button)findViewById(R.id.CVVHelpButton);
        cvvHelpButton.setOnClickListener(this);        
	}	

	@Override
	public void onClick(View v) {
			
		// Both buttons share this listener; the view id picks the action and any other id is
		// ignored.
		switch (v.getId()){
			case R.id.codicesicurezzaButton:
					showSendSMSConfirmationDialog();
				break;
			case R.id.CVVHelpButton:
					showCVVHelp();
				break;
		}
	}

	// Lets digits, back, delete and menu through while fewer than 4 characters are typed; everything else is consumed.
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean isEventHandled = true;

		// Only the ACTION_DOWN of Enter submits, and returning true keeps Enter out of the field;
		// the matching ACTION_UP falls to the branch below and, not being on the list, is consumed
		// too.
		if(event.getAction() == KeyEvent.ACTION_DOWN && 
																	keyCode == KeyEvent.KEYCODE_ENTER){
			showSendSMSConfirmationDialog();
		}else if(cvvEditText.getText().toString().length() < 4 
												|| keyCode == KeyEvent.KEYCODE_DEL 
																	|| keyCode == KeyEvent.KEYCODE_BACK){
		  switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_9:
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_7:
			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_3:
			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_0:
						isEventHandled = false;
						break;
			}
		}
		
		return isEventHandled;
	}
	
	private void showSendSMSConfirmationDialog(){
		AlertDialog smsConfirmationDialog;
		
		// Invalid input shows an error dialog instead, so the confirmation, and with it sendSMS,
		// is only reached with 3 or 4 digits.
		if(isSecurityCodeValid()){
			smsConfirmationDialog = new AlertDialog.Builder(this).create();
			smsConfirmationDialog.setTitle(R.string.smsSendConfirmationTitle);
			Resources resources = getResources();
			smsConfirmationDialog.setMessage(resources.getString(R.string.smsSendConfimationMessage));
			// This activity listens for both buttons; onClick(DialogInterface, int) tells them
			// apart by the which argument.
			smsConfirmationDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.smsSendButton), this);
			smsConfirmationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.cancel), this);
			smsConfirmationDialog.show();
		}else{

			CommonDialogs.errorDialog(this, R.string.cardSecurityCodeErrorMessage).show();		
		}
	}
	
	private boolean isSecurityCodeValid(){
		
		String cvvValue = cvvEditText.getText().toString();
		int cvvLenght = cvvValue.length();

		// Valid means digits only and length 3 or 4: "123" and "1234" pass, while "12" and "12a"
		// fail.
		if(TextUtils.isDigitsOnly(cvvValue) && (cvvLenght == 3 || cvvLenght == 4)){
			return true;
		}else{
			return false;
		}
	}
	
	private void sendSMS(){

		String cvvText = cvvEditText.getText().toString();
		
		// The extra must hold a content URI string for one booking transaction; the first row of
		// its query supplies the reference.
		Uri transactionUri = Uri.parse(getIntent().getStringExtra("TransactionUri"));
		
		Cursor transactionsCursor = getContentResolver().query(transactionUri , null , null , null, null);
		
		transactionsCursor.moveToFirst();
		
		String bookingTransactionReference = transactionsCursor.getString(
													transactionsCursor.getColumnIndex(
																	"transactionreference"));
														
		SMSWriter internetSmsWriter = new VivaTicketSMS();
		String publicBookingBuilderNumber = "+390000000000";

		// Payment gets the destination number, the VivaTicketSMS writer and the application
		// context, which outlives this activity; the activity finishes or starts another screen
		// just below.
		Payment beemoovPayment = new Payment(publicBookingBuilderNumber , internetSmsWriter , getApplicationContext());
				
		// Closed only after the reference string has been read from it.
		transactionsCursor.close();
		
		// The stored status becomes TransactionSMSWaiting before the payment call; the observer
		// built from the same URI receives the payment result.
		BookingTransactionManager.updateBookingTransactionStatus(transactionUri, TransactionStatus.TransactionSMSWaiting);
				
		beemoovPayment.performPayment(bookingTransactionReference ,
										Integer.parseInt(cvvText) , 
										new BookingTransactionPaymentResultObserver(transactionUri));

		if (!openedFromAcquistiActivity)
		{
			Intent intentMain = new Intent();
			intentMain.setClass(this, VivaTicketActivity.class);
					
			// Static flag on VivaTicketActivity, set before that activity is started.
			VivaTicketActivity.whenResumingMoveFocusToAcquisti = true;
			// Shows the canQuitAppMessage text with duration 7000 and logo value -1.
			avvioToastPersonalizzato(getResources().getString(R.string.canQuitAppMessage),7000,-1);
			startActivity(intentMain);
		}
		else //ritorno alla AcquistiActivity direttamente (ho aperto CardSecurityCodeActivity da AcquistiActivity)
			finish();
	}

	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the send confirmation lands here; the help dialog closes by itself.
		switch(which){
			case DialogInterface.BUTTON_POSITIVE:
				sendSMS();
				CommonUtilities.StartTrackEvent(this, this, "Pagamento", "Inviato", "Bemoov", Long.valueOf(0L));
				break;
			default:
				break;
		}
		
		dialog.dismiss();
		// Any button other than the positive one is tracked as a cancellation once the dialog is
		// dismissed.
		if (which != DialogInterface.BUTTON_POSITIVE)
			CommonUtilities.StartTrackEvent(this, this, "Pagamento", "Annullato", "Bemoov", Long.valueOf(0L));
	}
	
	private void showCVVHelp(){
	  
		AlertDialog cvvHelpAlertDialog = new AlertDialog.Builder(this).create();
		cvvHelpAlertDialog.setMessage(getResources().getString(R.string.securityCodeHelp));
		cvvHelpAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.ok), (DialogInterface.OnClickListener) null);
		cvvHelpAlertDialog.show();
	}

	@Override
	public void afterTextChanged(Editable s) {

		// Text that is already all digits and at most 4 long is left as is; this also ends the
		// recursion, since s.replace below fires afterTextChanged again with the filtered text,
		// which then passes this test.
		if((TextUtils.isDigitsOnly(s.toString()) && s.toString().length() <= 4)){	
			
		}else{
			
			// Keep only the first 4 digits
			String sourceString = s.toString();
			int sourceStringLength = sourceString.length();
			StringBuilder resultString = new StringBuilder();
			String charToFilter;
			
			// Example: pasting "12a3456" keeps 1, 2, 3 and 4, then stops at four, giving "1234".
			for (int count = 0; count < sourceStringLength && 
													resultString.length() < 4; count++){
				charToFilter = sourceString.substring(count, count + 1);
				if(TextUtils.isDigitsOnly(charToFilter)){
					resultString.append(charToFilter);
				}
			}

			s.replace(0, s.length(), resultString.toString());			
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		
	}
	
	/**
	 * Inflates custom_toast under toast_layout_root and passes the message, duration and logo
	 * value to CustomToast.
	 */
	private void avvioToastPersonalizzato(String messaggio,int durata,int logoPagamento)
	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
		CustomToast ctst = new CustomToast(this, layout,durata,logoPagamento,messaggio); 
	}
	
}
