/*
 * Collects the buyer's first name, last name, telephone and e-mail, sends them to the ticket
 * server for the current booking, and on success moves on to the purchase summary screen. onCreate
 * fills the four fields from the "BuyerInfo" preferences. onClick checks that none is empty, looks
 * up the booking reference of the transaction whose URI arrives in the TransactionUri extra, and
 * starts an XML download while a progress dialog shows. The download reports back through
 * xmlParsingFinished or xmlParsingFailed, and either path dismisses that dialog. Only a reply
 * without a command error stores the details in preferences and on the transaction.
 */
package com.brarivel.vivaticket;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brarivel.CommonDialogs;
import com.brarivel.vivaticket.booking.BookingTransactionManager;
import com.brarivel.vivaticket.utilities.CommonUtilities;
import com.brarivel.vivaticket.webservice.ResultParser;
import com.brarivel.vivaticket.webservice.VivaTicketServer;
import com.brarivel.vivaticket.webservice.replies.ReplyErrorException;
import com.brarivel.vivaticket.webservice.tickets.UserInfo;
import com.brarivel.xml.XMLDowload;

import java.net.URL;

import org.w3c.dom.Document;

public class UserInfoActivity extends ActivityWithWebServiceInteraction 
implements View.OnClickListener, View.OnKeyListener, XMLDowload.Delegate {

	/**
	 * These are the four form fields; their text is read when sending and read again when the
	 * server replies.
	 */
	private EditText firstNameEditText;
	private EditText lastNameEditText;
	private EditText telephoneNumberEditText;
	private EditText mailEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buyerinfo);
		CommonUtilities.inizializzazioneEasyTracker(this) ;
		CommonUtilities.inizializzazioneCampaing(this);
		setTitle(getResources().getString(R.string.userInfoActivity));
		firstNameEditText = (EditText)findViewById(R.id.firstNameEditText);
		lastNameEditText = (EditText)findViewById(R.id.lastNameEditText);
		telephoneNumberEditText = (EditText)findViewById(R.id.telephoneNumberEditText);
		mailEditText = (EditText)findViewById(R.id.mailEditText);
		firstNameEditText.setOnKeyListener(this);
		lastNameEditText.setOnKeyListener(this);
		telephoneNumberEditText.setOnKeyListener(this);
		mailEditText.setOnKeyListener(this);
		Button procedeButton = (Button)findViewById(R.id.procedeButton);
		procedeButton.setOnClickListener(this);

		//load default data for edittext e.g. first name etcetera
		UserInfo userInfo = loadEditTextDefaultData();
		// Fields start with the values saved after the last successful submission, or with empty
		// strings the first time.
		firstNameEditText.setText(userInfo.getFirstName());
		lastNameEditText.setText(userInfo.getLastName());
		telephoneNumberEditText.setText(userInfo.getTelephone());
		mailEditText.setText(userInfo.getMail());
		//when activity open focus on firstname
		firstNameEditText.requestFocus();
	}

	public void onClick(View v) {
		// Any click on this listener, which only procedeButton registers, starts the submission.
		if (verifyBuyerInfoData()) {
			Uri transactionUri = Uri.parse(getIntent().getStringExtra("TransactionUri"));
			//the transaction must exists even if this is not checked here
			UserInfo userInfo = new UserInfo(firstNameEditText.getText().toString(),
					lastNameEditText.getText().toString(),
					telephoneNumberEditText.getText().toString(),	mailEditText.getText().toString());

			Cursor transaction = getContentResolver().query(transactionUri, null, null, null, null);
			transaction.moveToFirst();
			// The server identifies the booking by its transactionreference, read from the first
			// row of the transaction query.
			String bookingReference = transaction.getString(transaction.getColumnIndex("transactionreference"));
			transaction.close();

			// The customer URL carries both the booking reference and the entered details.
			URL url = VivaTicketServer.customerUrl(bookingReference, userInfo);
			showProgressDialog();
			// XMLDowload reports back to this activity, its delegate, through xmlParsingFinished
			// or xmlParsingFailed; the progress dialog shown above stays up until one of them
			// dismisses it.
			new XMLDowload(this, url);
			//to be continued in xmlParsingFinished
		} else {
			CommonDialogs.errorDialog(this, R.string.errorBuyerInfoIncomplete).show();
		}
	}

	private boolean verifyBuyerInfoData() {
		// Uses &= rather than && so all four fields are checked; the result is true only if each
		// field has at least one character, so a field holding only spaces passes.
		boolean success = true;
		success &= !TextUtils.isEmpty(firstNameEditText.getText());
		success &= !TextUtils.isEmpty(lastNameEditText.getText());
		success &= !TextUtils.isEmpty(mailEditText.getText());
		success &= !TextUtils.isEmpty(telephoneNumberEditText.getText());
		return success;
	}

	//simulate the behaviour of the key "enter" as the other key  (in particular tab) iPhone like
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Only the Enter key-down is handled; its key-up and every other key return false and go
		// on to normal handling.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ){
			View nextView = v.focusSearch(View.FOCUS_DOWN); 
			// focusSearch returns null when no focusable view lies below, as after the last field;
			// focus is then cleared.
			if (nextView != null) { //go to the next attribute of the form
				nextView.requestFocus();
			} else {
				v.clearFocus();
			}
			// Consuming the key-down keeps Enter from reaching the field's own handling.
			consumed = true; 
		}
		return consumed;  
	}

	private UserInfo loadEditTextDefaultData() {
		//SharedPreferences for edit text preferences
		SharedPreferences pref = VivaTicketApplication.getAppContext().getSharedPreferences("BuyerInfo",MODE_PRIVATE);
		String firstName = pref.getString("firstName", "");
		String lastName = pref.getString("lastName", "");
		String telephone = pref.getString("telephone", "");
		String mail = pref.getString("mail", "");
		return new UserInfo(firstName, lastName, telephone, mail);
	}

	private void saveUserInfoInPref(UserInfo userInfo) {
		//SharedPreferences for edit text preferences
		SharedPreferences pref = VivaTicketApplication.getAppContext().getSharedPreferences("BuyerInfo",MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = pref.edit();
		prefEdit.putString("firstName", userInfo.getFirstName());
		prefEdit.putString("lastName", userInfo.getLastName());
		prefEdit.putString("telephone",userInfo.getTelephone());
		prefEdit.putString("mail", userInfo.getMail());
		prefEdit.commit(); //commit is blocking
	}


	public void xmlParsingFinished(URL url, Document xml) {
		Uri transactionUri = Uri.parse(getIntent().getStringExtra("TransactionUri"));
		try {
			// Throws ReplyErrorException when the reply reports a command error, which skips every
			// step below.
			ResultParser.checkCustomerCommandError(xml);
			//save the user info it will be reloaded in the next activity
			UserInfo userInfo = new UserInfo(firstNameEditText.getText().toString(),
					lastNameEditText.getText().toString(),
					telephoneNumberEditText.getText().toString(),	mailEditText.getText().toString());
			//save in SharedPreference edit text info
			saveUserInfoInPref(userInfo);
			// Preferences are written before the transaction update, so the next visit to this
			// form starts from these values.
			BookingTransactionManager.updateBookingTransactionUserInfo(transactionUri,userInfo);
			//remove progress dialog
			dismissProgressDialog();
			Cursor transaction = getContentResolver().query(transactionUri, null, null, null, null);
			transaction.moveToFirst();
			String bookingReference = transaction.getString(transaction.getColumnIndex("transactionreference"));
			transaction.close();
			//start the RiepilogoAcquistoActivity
			Intent riepilogoAcquistoIntent = new Intent();
			//recycle the intent extras
			riepilogoAcquistoIntent.putExtras(getIntent());
			// The copied extras include TransactionUri, so the summary screen works on the same
			// transaction.
			riepilogoAcquistoIntent.setClass(this, RiepilogoAcquistoActivity.class);
			startActivity(riepilogoAcquistoIntent);
		} catch (ReplyErrorException e) {
			// A command error follows the same path as a failed download: the dialog is dismissed
			// and the error is shown.
			xmlParsingFailed(url, e);
		}
	}

	public void xmlParsingFailed(URL url, Exception exeption) {
		//remove progress dialog
		dismissProgressDialog();
		//show error dialog
		showErrorDialogWithWebServiceException(exeption);

	}
	@Override
	protected void onStart() {
		super.onStart();
		CommonUtilities.StartTrackView(this, this,"");
	}

	@Override
	protected void onStop() {
		super.onStop();
		CommonUtilities.StopTrackView(this,this);
	}	

}
