/*
 * Lets the user pick how many tickets to buy for one zone and reduction, then returns that count
 * to the caller. The caller passes the zone and reduction names, their two indexes, the unit price
 * as a decimal string and a maximum count as intent extras. loadIntentExtrasAndUpdateGUI reads
 * these once in onCreate and lays out the screen. Each picker change recomputes the displayed
 * total. The OK button hands the two indexes and the picked count back through setResult before
 * the activity finishes.
 */
package com.brarivel.vivaticket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brarivel.vivaticket.utilities.CommonUtilities;
import com.brarivel.vivaticket.utilities.LocalizedEuroCurrencyFormatter;
import com.quietlycoding.android.picker.NumberPicker;

import java.math.BigDecimal;
import java.text.NumberFormat;

public class SelectNumberOfTickets extends Activity implements View.OnClickListener, NumberPicker.OnChangedListener {

	/** Input keys */
	static protected final String IntentMacrozoneName="macrozonename";
	static protected final String IntentMacrozoneIndex="macrozoneindex";
	static protected final String IntentReductionName="reductionname";
	static protected final String IntentZoneAndReductionIndex="zoneandreductionindex";
	static protected final String IntentTicketPrice="ticketprice";
	static protected final String IntentMaximumNumberOfTickets="maxnumberoftickets";

	/** Output keys */
	static protected final String IntentNumberOfTicketsSelected="numberofticketsselected";

	private NumberPicker numberOfTicketsPicker;
	private TextView totalTextView;
	/**
	 * Unit price is kept as a BigDecimal so the total is an exact product; it must be set before
	 * updateTotal runs.
	 */
	private BigDecimal price;
	private int macrozoneIndex;
	private int zoneAndReductionIndex;
	/**
	 * Holds the last value reported by the picker; onClick reads the picker directly rather than
	 * this field.
	 */
	private int numberOfTickets;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectnumberoftickets);
		CommonUtilities.inizializzazioneEasyTracker(this) ;
		CommonUtilities.inizializzazioneCampaing(this);
		numberOfTicketsPicker = (NumberPicker) findViewById(R.selectNumberOfTickets.numberOfTicketPicker);
		// Runs before the change listener is attached, so the picker's range and starting value
		// are in place first.
		loadIntentExtrasAndUpdateGUI();
		numberOfTicketsPicker.setOnChangeListener(this);
	}

	private void loadIntentExtrasAndUpdateGUI() {
		Bundle extras = getIntent().getExtras();
		// The starting count comes from the same key the result uses, and is 0 when the caller
		// omits it.
		numberOfTickets = extras.getInt(IntentNumberOfTicketsSelected, 0);
		// The price extra must be a decimal string: a missing one makes the constructor throw
		// NullPointerException, and a malformed one throws NumberFormatException.
		price = new BigDecimal(extras.getString(IntentTicketPrice));

		totalTextView = (TextView) findViewById(R.selectNumberOfTickets.totalTextView);

		String macrozone = extras.getString(IntentMacrozoneName);
		String reduction = extras.getString(IntentReductionName);

		setTitle(macrozone);
		// Needs price and totalTextView, both assigned just above.
		updateTotal(numberOfTickets);
		TextView reductonTextView = (TextView)findViewById(R.selectNumberOfTickets.reductionNameTextView);

		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// The reduction label takes half the screen width, e.g. 240 px on a 480 px display.
		reductonTextView.setMaxWidth(screenWidth>>1);
		reductonTextView.setWidth(screenWidth>>1);

		reductonTextView.setText(reduction);

		NumberFormat nf = LocalizedEuroCurrencyFormatter.getLocalizedEuroCurrencyFormatter();
		TextView priceTextView = (TextView) findViewById(R.selectNumberOfTickets.priceTextView);
		priceTextView.setText(nf.format(price.doubleValue()));

		int maximumNumberOfTickets = extras.getInt(IntentMaximumNumberOfTickets);
		// Counts run from 0 to the caller's maximum, with wrapping turned off; getInt gives 0 when
		// that extra is absent.
		numberOfTicketsPicker.setRange(0, maximumNumberOfTickets);
		numberOfTicketsPicker.setWrap(false);
		numberOfTicketsPicker.setCurrent(numberOfTickets);

		macrozoneIndex = extras.getInt(IntentMacrozoneIndex);
		zoneAndReductionIndex = extras.getInt(IntentZoneAndReductionIndex);

		//riduco l'ampiezza dei due bottoni
		final int buttonWidth = (screenWidth>>1)-30;
		// Each button is half the screen less 30 px, e.g. a 480 px display gives 240 - 30 = 210
		// px.
		Button cancelButton = (Button)findViewById(R.selectNumberOfTickets.cancelButton);
		cancelButton.setOnClickListener(this);
		cancelButton.setWidth(buttonWidth);
		Button okButton = (Button)findViewById(R.selectNumberOfTickets.okButton);
		okButton.setOnClickListener(this);
		okButton.setWidth(buttonWidth);

	}

	private void updateTotal(int numberOfTickets) {
		// The total is price times count, e.g. price 12.50 and 3 tickets give 37.50; it passes
		// through double only for formatting.
		BigDecimal total = price.multiply(new BigDecimal(numberOfTickets));
		NumberFormat nf = LocalizedEuroCurrencyFormatter.getLocalizedEuroCurrencyFormatter();
		totalTextView.setText(nf.format(total.doubleValue()));
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.selectNumberOfTickets.cancelButton:
			// Cancel returns no data to the caller.
			setResult(RESULT_CANCELED);
			break;
		case R.selectNumberOfTickets.okButton:
			Intent intent = new Intent();
			intent.putExtra(IntentMacrozoneIndex, macrozoneIndex);
			intent.putExtra(IntentZoneAndReductionIndex, zoneAndReductionIndex);
			intent.putExtra(IntentNumberOfTicketsSelected, numberOfTicketsPicker
					.getCurrent());
			setResult(RESULT_OK, intent);
			break;
		default:
			break;
		}
		// Reached for both buttons and for any other id, so every click closes the screen.
		finish();
	}

	@Override
	public void onChanged(NumberPicker picker, int oldVal, int newVal) {
		numberOfTickets = newVal;
		updateTotal(newVal);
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
