/*
 * Lets the user pick a payment method with radio buttons and reports it to
 * RiepilogoAcquistoActivity as result code TAG_PAGAMENTO_BEMOOV or TAG_PAGAMENTO_PAYPAL.
 */
package com.brarivel.vivaticket;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

public class SceltaPagamentoActivity extends Activity
{
	
	@Override 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sceltapagamento);
	}
	
	//Gestisce il click sull'essere selezionato del radio button
	public void onRadioButtonClicked(View view)
	{
	    // Either button finishes the screen on any click. If it is not checked, no result is set,
	    // so the caller gets RESULT_CANCELED and starts no payment.
	    boolean checked = ((RadioButton)view).isChecked();
	    
	    switch(view.getId())
	    {
	        case R.id.bottoneBemoov:
	        	if (checked)
	        		setResult(RiepilogoAcquistoActivity.TAG_PAGAMENTO_BEMOOV);
	    		finish();
	            break;
	        case R.id.bottonePaypal:
	        	if (checked)
	        		setResult(RiepilogoAcquistoActivity.TAG_PAGAMENTO_PAYPAL);
	    		finish();
	        	break;
	    }
	}
}
