/*
 * Collects a label typed by the user and returns it to the caller as the ETICHETTA_PUSH_SALVATA
 * extra with RESULT_OK, logging a "Profilazione Push" tracking event. Back instead returns
 * PushEventsActivity.RESULT_NO_SALVATO with no data.
 */
package com.brarivel.vivaticket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brarivel.vivaticket.utilities.CommonUtilities;

public class SalvaPushActivity extends Activity
{
	public static final String ETICHETTA_PUSH_SALVATA="etichettaPushSalvata";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.salvapush);
		
	}
	
	public void onButtonClicked(View view)	
	{
	    // The event is logged with value 0 before the result is set and the activity finishes.
	    CommonUtilities.StartTrackEvent(this, this, "Profilazione Push", "Creato", null, Long.valueOf("0"));
		Intent ritorno = new Intent();
		ritorno.putExtra(ETICHETTA_PUSH_SALVATA ,((EditText)findViewById(R.id.testoSalvaPush)).getText().toString());
		setResult(RESULT_OK,ritorno);
		finish();
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back returns RESULT_NO_SALVATO instead of RESULT_CANCELED. It must be set before
		// super.onBackPressed, which finishes the activity.
		setResult(PushEventsActivity.RESULT_NO_SALVATO);
		super.onBackPressed();
	}

}
