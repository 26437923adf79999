/*
 * Shows a disclaimer whose checkbox stores whether it should appear again, then forwards the
 * incoming booking data to CardSecurityCodeActivity.
 */
package com.brarivel.vivaticket;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class DisclaimerActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
	
	/**
	 * Used both as the SharedPreferences file name and as the boolean key inside it.
	 */
	public static final String ShowDisclaimerPrefNameAndKey = "SHOW_DISCLAIMER";
	private boolean isOnlyDisplayingABookingTransaction;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disclaimer);
		isOnlyDisplayingABookingTransaction = getIntent().getBooleanExtra("onlydisplayingtransaction", false);
		CheckBox disclaimerShow = (CheckBox)findViewById(R.id.disclaimerCheckBox);
		disclaimerShow.setOnCheckedChangeListener(this);
		
		Button procediButton = (Button)findViewById(R.id.disclaimerProcediButton);
		procediButton.setOnClickListener(this);
		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		SharedPreferences showDiscalimer = getSharedPreferences(ShowDisclaimerPrefNameAndKey, MODE_PRIVATE);
		SharedPreferences.Editor editor = showDiscalimer.edit();
		
		// Stored inverted: ticking the box saves false and unticking saves true; commit writes
		// synchronously.
		editor.putBoolean(ShowDisclaimerPrefNameAndKey, !isChecked);
		editor.commit();
	}

	@Override
	public void onClick(View v) {
		
		Intent acquistaFineIntent = new Intent();
		// Copies every extra of the incoming intent, so whatever CardSecurityCodeActivity reads
		// arrives unchanged. The flag is then put again, so it is present, as false, even when the
		// caller left it out.
		acquistaFineIntent.putExtras(getIntent());
		acquistaFineIntent.putExtra("onlydisplayingtransaction", isOnlyDisplayingABookingTransaction);
		acquistaFineIntent.setClass(this, CardSecurityCodeActivity.class);
		startActivity(acquistaFineIntent);
		// Finishing takes the disclaimer off the back stack, so Back from the next screen does not
		// return here.
		finish();
	}
}
