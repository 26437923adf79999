/*
 * Returns the text typed in testoSalvaRicerca to the caller as the ETICHETTA_RICERCA_SALVATA extra
 * with RESULT_OK when the button is pressed. Back leaves the default RESULT_CANCELED.
 */
package com.brarivel.vivaticket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class SalvaRicercaActivity extends Activity 
{
	public static final String ETICHETTA_RICERCA_SALVATA = "etichettaRicercaSalvata";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.salvaricerca);
	}
	
	public void onButtonClicked(View view) 
	{
		Intent ritorno = new Intent();
		ritorno.putExtra(ETICHETTA_RICERCA_SALVATA, ((EditText)findViewById(R.id.testoSalvaRicerca)).getText().toString());
		setResult(RESULT_OK, ritorno);
		finish();
	}
}
