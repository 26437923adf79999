/*
 * Shows contact options and the installed app version. Tapping the call-center entry starts a
 * phone call to the number in the call892424 string resource, while the other two entries open web
 * addresses. Screen views are tracked from onStart to onStop.
 */
package com.brarivel.vivaticket;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brarivel.vivaticket.utilities.CommonUtilities;

public class ContactsActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);
		CommonUtilities.inizializzazioneEasyTracker(this);
		CommonUtilities.inizializzazioneCampaing(this);
		TextView callCenterTextView = (TextView)findViewById(R.id.callCenterTextView);
		callCenterTextView.setOnClickListener(this);
		
		TextView twitterTextView = (TextView)findViewById(R.id.twitterTextView);
		twitterTextView.setOnClickListener(this);
		
		TextView ricercaPuntiTextView = (TextView)findViewById(R.id.ricercaPuntiTextView);
		ricercaPuntiTextView.setOnClickListener(this);
		
		// Shown as the version if the package lookup throws NameNotFoundException.
		String versionName = "1.0";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView vivaticketVersion = (TextView)findViewById(R.id.vivaticketVersion);
		vivaticketVersion.setText(getResources().getString(R.string.version)+": "+versionName);

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		// ACTION_VIEW is the default, and only the call-center entry switches to ACTION_CALL; an
		// unmatched id leaves data null.
		String actionString = Intent.ACTION_VIEW;
		Uri data = null;
		switch (v.getId()) {
		case R.id.callCenterTextView: 
			actionString = Intent.ACTION_CALL;
			data = Uri.parse(getResources().getString(R.string.call892424));
			break;
		case R.id.twitterTextView: 
			data = Uri.parse("http://www.twitter.com/exampleticketing");
			break;
		case R.id.ricercaPuntiTextView: 
			data = Uri.parse("http://www.ticketing.example/ricercaPunti.php");
			break;
		default:
			break;
	}
		Intent intent = new Intent(actionString);
		intent.setData(data);
		startActivity(intent);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Paired with StopTrackView in onStop, so each period on screen is tracked.
		CommonUtilities.StartTrackView(this, this, "");
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		CommonUtilities.StopTrackView(this, this);
	}
	
}
