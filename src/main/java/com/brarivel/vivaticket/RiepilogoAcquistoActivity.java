/*
 * Shows a summary of a ticket purchase read from the content-provider URI in the "TransactionUri"
 * extra, and lets the user go on to payment. onCreate reads the extras, sets up the proceed button
 * and measures half the screen width. onResume rebuilds the rows from a fresh query each time.
 * Proceed opens the payment-choice screen for a result, and onActivityResult sends its result code
 * either to the disclaimer/card-security-code flow or to PayPal, which gets a PaypalObjPagamento
 * filled from the same row. In display-only mode the stored status is shown, and an SMS-failed
 * status adds a menu item that repeats the card flow.
 */
package com.brarivel.vivaticket;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarivel.vivaticket.utilities.CommonUtilities;
import com.brarivel.vivaticket.utilities.LocalizedEuroCurrencyFormatter;
import com.brarivel.vivaticket.webservice.tickets.TransactionStatus;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RiepilogoAcquistoActivity extends Activity implements View.OnClickListener
{
	/*
	 * CAPTURING CONSTANTS
	 */
	
	protected final static String IntentExtraIsOnlyDisplayingTransaction = "onlydisplayingtransaction";
	
	
	/*
	 * CODICI DI SERVIZIO
	 */
	protected final static int SCELTA_REQUEST_AvvioActivityDiScelta = 200;
	protected final static int SCELTA_REQUEST_PaypalPaymentActivity = 400;

	/**
	 * Result codes set by SceltaPagamentoActivity; onActivityResult uses them to choose the
	 * payment route.
	 */
	protected final static int TAG_PAGAMENTO_BEMOOV = 201;
	protected final static int TAG_PAGAMENTO_PAYPAL = 202;

	protected static int IDENTIFICATIVO_PAGAMENTO = 0;

	public int tagIdentificativoMetodoDiPagamento;
	
	Intent activityIntent;
	String resultTitle;
	String resultInfo;
	String resultExtra;
	SharedPreferences prefs;
		
	/**
	 * Created once in onCreate, filled by acquisisciInfoPerILPagamnetoConPaypal just before each
	 * PayPal launch, then passed as an intent extra.
	 */
	public PaypalObjPagamento paypalObjPagamento;
	
	private LinearLayout dataLayOut;
	private LayoutInflater inflater;
	/**
	 * Width of each column in a two-text row: half the display width minus 5 pixels. For example,
	 * a 720-pixel display gives 360 - 5 = 355.
	 */
	private int halfScreenWidth;
	/**
	 * Every query in this class reads the first row of this URI.
	 */
	private Uri transactionUri;
	/**
	 * Menu item id that onOptionsItemSelected matches.
	 */
	private final int SendSMSAgainMenu = 1;
	
	private boolean isOnlyDisplayingABookingTransaction;
	/**
	 * Set only by fillTransactionData in display-only mode and null otherwise, so the resend-SMS
	 * menu can appear only when displaying.
	 */
	private TransactionStatus transactionStatus;
	
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.riepilogoacquisto);
	    // Inizializzazione del tracking
		CommonUtilities.inizializzazioneEasyTracker(this);
		CommonUtilities.inizializzazioneCampaing(this);
		
		setTitle(getResources().getString(R.string.riepilogoAcquistoActivity));
		
		// The "TransactionUri" string extra is needed here; every later query depends on the
		// parsed URI.
		transactionUri = Uri.parse(getIntent().getStringExtra("TransactionUri"));		
		isOnlyDisplayingABookingTransaction = getIntent().getBooleanExtra(IntentExtraIsOnlyDisplayingTransaction, false);
		
		//Acquisisco il dataLayOut Layout
		dataLayOut = (LinearLayout)findViewById(R.riepilogoAcquisto.dataLayout);

		Button riepilogoAcquistaBttn = (Button)findViewById(R.riepilogoAcquisto.procedeButton);
		// In display-only mode the button gets no listener, so onClick is reached only while
		// purchasing.
		if (!isOnlyDisplayingABookingTransaction) {
			riepilogoAcquistaBttn.setOnClickListener(this);
		} else {
			riepilogoAcquistaBttn.setVisibility(View.GONE);
			findViewById(R.riepilogoAcquisto.imagesLogoLayout).setVisibility(View.GONE);
		}
		
		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// A right shift by one halves the width, and the 5 pixels are then taken off each half.
		halfScreenWidth = getWindowManager().getDefaultDisplay().getWidth() >> 1;
		halfScreenWidth-=5;
		
		paypalObjPagamento=new PaypalObjPagamento();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on every resume means returning from a payment screen shows the row's current
		// values, such as an updated status.
		fillTransactionData();
	}
	
	/*
	 * Query a content provider to fill this page with the data about the transaction.
	 */
	private void fillTransactionData() {
		// The transaction is taken from the first row of the result, and each value is read by its
		// column name.
		Cursor transactionCursor = getContentResolver().query(transactionUri, null, null, null, null);
		transactionCursor.moveToFirst();
		// Clears the rows from the previous resume so they are not added twice.
		dataLayOut.removeAllViews();
		
		insertHeaderInDataLayOut(R.string.riepilogoacquistoDatiAcquisto);
		if (isOnlyDisplayingABookingTransaction) {
			// The status column holds the name of a TransactionStatus constant, and valueOf turns
			// it back into the enum. The status row sits right under the first header.
			transactionStatus = TransactionStatus.valueOf( transactionCursor.getString(transactionCursor.getColumnIndex("status"))); 
			insertStatusTextReport(transactionStatus);
		}
		
		insertInDataLayOut(R.string.transactionCode,transactionCursor.getString(transactionCursor.getColumnIndex("transactionreference")));
		insertInDataLayOut(R.string.title,transactionCursor.getString(transactionCursor.getColumnIndex("title")));
		Date eventDate = new Date(transactionCursor.getLong(transactionCursor.getColumnIndex("datetime")));
		// kk is hour of day 1–24, so half past midnight prints as 24:30. The same format is reused
		// for the purchase date.
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy kk:mm");
		insertInDataLayOut(R.string.date, df.format(eventDate));
		insertInDataLayOut(R.string.location,transactionCursor.getString(transactionCursor.getColumnIndex("locationname")));
		insertInDataLayOut(R.string.city,transactionCursor.getString(transactionCursor.getColumnIndex("city")));
		
		insertHeaderInDataLayOut(R.string.buyer);
		insertInDataLayOut(R.string.firstName,transactionCursor.getString(transactionCursor.getColumnIndex("buyerfirstname")));
		insertInDataLayOut(R.string.lastName,transactionCursor.getString(transactionCursor.getColumnIndex("buyerlastname")));
		insertInDataLayOut(R.string.mail,transactionCursor.getString(transactionCursor.getColumnIndex("buyermail")));
		insertInDataLayOut(R.string.telephoneNumber,transactionCursor.getString(transactionCursor.getColumnIndex("buyertelephone")));
		
		int numberOfTickets = transactionCursor.getInt(transactionCursor.getColumnIndex("ticketsnumber"));
		// The header is the ticket-details label followed by the count, for example "<label> 3".
		insertHeaderInDataLayOut(String.format("%s %d", getResources().getString(R.string.ticketDetails), numberOfTickets));
		addTicketDetailsTextView(transactionCursor.getString(transactionCursor.getColumnIndex("ticketsdetails")), numberOfTickets);
		
		insertHeaderInDataLayOut(R.string.price);
		
		// Amounts are stored as decimal strings and parsed exactly with MathContext.UNLIMITED, so
		// the total below is summed without rounding before formatting.
		BigDecimal ticketPrice = new BigDecimal(transactionCursor.getString(transactionCursor.getColumnIndex("ticketprice")), MathContext.UNLIMITED);
		BigDecimal commission = new BigDecimal(transactionCursor.getString(transactionCursor.getColumnIndex("commissionamount")), MathContext.UNLIMITED);
		BigDecimal presale = new BigDecimal(transactionCursor.getString(transactionCursor.getColumnIndex("presaleamount")), MathContext.UNLIMITED);
		
		NumberFormat numberFormat = LocalizedEuroCurrencyFormatter.getLocalizedEuroCurrencyFormatter();
		
		insertInDataLayOut(R.string.price, numberFormat.format(ticketPrice));
		insertInDataLayOut(R.string.taxesAndIVA, numberFormat.format(commission));
		insertInDataLayOut(R.string.presale, numberFormat.format(presale));
		// Total = presale + commission + ticket price. For example, 2.50 + 1.00 + 20.00 = 23.50,
		// formatted as euros.
		insertInDataLayOut(R.string.total, numberFormat.format(presale.add(commission).add(ticketPrice)));
		
		// A header with empty text acts as a separator before the channel and purchase-date rows.
		insertHeaderInDataLayOut("");
		insertInDataLayOut(R.string.riepilogoCanale,getResources().getString(R.string.vivaTicketMobile));
		Date purchaseDate = new Date(transactionCursor.getLong(transactionCursor.getColumnIndex("dateacquired")));
		
		insertInDataLayOut(R.string.dateAcquired, df.format(purchaseDate));
		transactionCursor.close();
		
	}
	
	/*
	 * Inserts a view with the specified data in the dataLayOut 
	 */
	private void insertInDataLayOut(int name,String value)
	{
		// Each row is inflated with no parent and then appended. Both columns are fixed to
		// halfScreenWidth, so names and values line up in two equal columns.
		View view = inflater.inflate(R.layout.details_datarow_doubletext, null);
		dataLayOut.addView(view);
		TextView nameTextView = (TextView)view.findViewById(R.details.rowNameTextView);
		TextView valueTextView = (TextView)view.findViewById(R.details.rowValueTextView);
		nameTextView.setMaxWidth(halfScreenWidth);
		valueTextView.setMaxWidth(halfScreenWidth);
		nameTextView.setWidth(halfScreenWidth);
		valueTextView.setWidth(halfScreenWidth);
		
		// The int overload of setText looks up a string resource; the value is set as plain text.
		nameTextView.setText(name);
		valueTextView.setText(value);
		
	}
	
	/**
	 * Resolves the string resource and delegates to the String overload.
	 */
	private void insertHeaderInDataLayOut(int name)
	{
		insertHeaderInDataLayOut(getResources().getString(name));
	}
	
	private void insertHeaderInDataLayOut(String name)
	{
		View view = inflater.inflate(R.layout.details_headerrow, null);
		dataLayOut.addView(view);
		TextView nameTextView = (TextView)view.findViewById(R.details.rowNameTextView);
		
		nameTextView.setText(name);
	}
	

	/**
	 * Header-style row whose text and background color depend on the status. Any status other than
	 * the three listed falls to default and shows as processing in orange. The text is limited to
	 * two lines.
	 */
	private void insertStatusTextReport(TransactionStatus transactionStatus){
		View view = inflater.inflate(R.layout.details_headerrow, null);
		dataLayOut.addView(view);
		TextView nameTextView = (TextView)view.findViewById(R.details.rowNameTextView);
		nameTextView.setMaxLines(2);
		switch (transactionStatus) {
		case TransactionFailed:
			nameTextView.setText(R.string.transactionFailed);
			nameTextView.setBackgroundResource(R.color.darkred);
			break;
		case TransactionSucceded:
			nameTextView.setText(R.string.transactionSuccess);
			nameTextView.setBackgroundResource(R.color.darkGreen);
			break;
		case TransactionSMSFailed:
			nameTextView.setText(R.string.transactionSMSFailed);
			nameTextView.setBackgroundResource(R.color.darkred);
			break;
		default:
			nameTextView.setText(R.string.transactionProcessing);
			nameTextView.setBackgroundResource(R.color.darkOrange);
		}
	}

	/**
	 * Single-text row for the seat details, allowing two lines per ticket. For example, 3 tickets
	 * allow 6 lines.
	 */
	private void addTicketDetailsTextView(String details,int numberOfTickets)
	{
		View view = inflater.inflate(R.layout.details_datarow_singletext, null);
		dataLayOut.addView(view);
		TextView valueTextView = (TextView)view.findViewById(R.details.rowValueTextView);
		valueTextView.setMaxLines(numberOfTickets << 1);
		valueTextView.setText(details);
	}
	
	//Gestisce il click sul tasto PROCEDI
	public void onClick(View v) 
	{
		// Only the proceed button has this listener, and only outside display-only mode.
		startSceltaPagamentoActivity();
	}
	
	private void startSceltaPagamentoActivity()
	{
		Intent intent = new Intent(this, SceltaPagamentoActivity.class);
		// The chosen method comes back in onActivityResult under
		// SCELTA_REQUEST_AvvioActivityDiScelta.
		startActivityForResult(intent, SCELTA_REQUEST_AvvioActivityDiScelta);
	}
	
	
	
	//AGGIUNGO IL BOTTONE DEL MENU -------------------------------------
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);

		// Accodo il bottone del menu solo nel caso in cui la transazione sia fallita a causa dell'invio dell'sms
		if (transactionStatus != null && transactionStatus == TransactionStatus.TransactionSMSFailed) 
		{
			// The item is added only when the status read in display-only mode is
			// TransactionSMSFailed.
			menu.add(Menu.NONE, SendSMSAgainMenu, Menu.NONE, R.string.sendSMSAgain);
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Returning false hides the menu for every other status, including null in purchase mode.
		if (transactionStatus != null && transactionStatus == TransactionStatus.TransactionSMSFailed) 
			return true;
		else 
			return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean toReturn;
		switch(item.getItemId())
		{
			case SendSMSAgainMenu:
				// Resending the SMS reuses the same disclaimer/card-security-code flow as paying
				// with the first method.
				startCVVActivity();
				toReturn = true;
				break;
			default:
				toReturn = super.onOptionsItemSelected(item);
		}
		return toReturn;
	}
	
	private void startCVVActivity() {
		Intent acquistaFineIntent = new Intent();		
		
		//Verifica se visualizzare o meno l'activity di AVVISO (Activity introduttiva)
		prefs = getSharedPreferences("SHOW_DISCLAIMER" ,MODE_PRIVATE);
		// The preference file and key are both "SHOW_DISCLAIMER". The value defaults to true, so
		// the disclaimer shows until false is stored. Both branches forward all of this activity's
		// extras, including TransactionUri, plus the display-only flag; only the target class
		// differs.
		boolean mostra =prefs.getBoolean("SHOW_DISCLAIMER", true);
		
		//Se bisogna mostrare il disclaimer...
		if (mostra)
		{
			acquistaFineIntent.putExtras(getIntent());
			acquistaFineIntent.putExtra(IntentExtraIsOnlyDisplayingTransaction, isOnlyDisplayingABookingTransaction);
			acquistaFineIntent.setClass(this, DisclaimerActivity.class);
			startActivity(acquistaFineIntent);
		}
		
		//altrimenti vado direttamente avanti
		else
		{
			acquistaFineIntent.putExtras(getIntent());
			acquistaFineIntent.putExtra(IntentExtraIsOnlyDisplayingTransaction, isOnlyDisplayingABookingTransaction);
			acquistaFineIntent.setClass(this, CardSecurityCodeActivity.class);
			startActivity(acquistaFineIntent);
		}
	}
	
	private void startPaypalActivity()
	{
		// Filled first, so the extra carries the row's current values. putExtra needs the object
		// to be Parcelable or Serializable.
		acquisisciInfoPerILPagamnetoConPaypal();
		
		Intent acquistaFineIntentPaypal=new Intent();
		acquistaFineIntentPaypal.putExtra("paypalObjPagamento",paypalObjPagamento);
		acquistaFineIntentPaypal.putExtras(getIntent());
		acquistaFineIntentPaypal.putExtra(IntentExtraIsOnlyDisplayingTransaction, isOnlyDisplayingABookingTransaction);
		acquistaFineIntentPaypal.setClass(this, PaypalPaymentActivity.class);
		// The outcome returns to onActivityResult under SCELTA_REQUEST_PaypalPaymentActivity.
		startActivityForResult(acquistaFineIntentPaypal,SCELTA_REQUEST_PaypalPaymentActivity);
	}
	
	public void acquisisciInfoPerILPagamnetoConPaypal()
	{
		// Re-queries the same URI and reads the same columns as fillTransactionData, computing the
		// total the same way.
		Cursor transactionCursor = getContentResolver().query(transactionUri, null, null, null, null);
		transactionCursor.moveToFirst();
		paypalObjPagamento.setTransactionCode(transactionCursor.getString(transactionCursor.getColumnIndex("transactionreference")));
		paypalObjPagamento.setTitle(transactionCursor.getString(transactionCursor.getColumnIndex("title")));
		paypalObjPagamento.setLocation(transactionCursor.getString(transactionCursor.getColumnIndex("locationname")));
		paypalObjPagamento.setCity(transactionCursor.getString(transactionCursor.getColumnIndex("city")));

		paypalObjPagamento.setFirstName(transactionCursor.getString(transactionCursor.getColumnIndex("buyerfirstname")));
		paypalObjPagamento.setLastName(transactionCursor.getString(transactionCursor.getColumnIndex("buyerlastname")));
		paypalObjPagamento.setMail(transactionCursor.getString(transactionCursor.getColumnIndex("buyermail")));
		paypalObjPagamento.setTelephoneNumber(transactionCursor.getString(transactionCursor.getColumnIndex("buyertelephone")));

		
		paypalObjPagamento.setNumberOfTickets(transactionCursor.getInt(transactionCursor.getColumnIndex("ticketsnumber")));
		paypalObjPagamento.setDettaglioPostiPrenotati(transactionCursor.getString(transactionCursor.getColumnIndex("ticketsdetails")));
		
		
		
		BigDecimal ticketPrice = new BigDecimal(transactionCursor.getString(transactionCursor.getColumnIndex("ticketprice")), MathContext.UNLIMITED);
		BigDecimal commission = new BigDecimal(transactionCursor.getString(transactionCursor.getColumnIndex("commissionamount")), MathContext.UNLIMITED);
		BigDecimal presale = new BigDecimal(transactionCursor.getString(transactionCursor.getColumnIndex("presaleamount")), MathContext.UNLIMITED);
		BigDecimal totale=presale.add(commission).add(ticketPrice);		

		paypalObjPagamento.setTicketPrice(ticketPrice);
		paypalObjPagamento.setCommission(commission);
		paypalObjPagamento.setPresale(presale);
		paypalObjPagamento.setTotale(totale);		
		
		paypalObjPagamento.setRiepilogoCanale(getResources().getString(R.string.vivaTicketMobile));
		
		transactionCursor.close();
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
				// Any other result code from the choice screen starts nothing, including
				// RESULT_CANCELED when it closes without a checked button or by back.
				if (requestCode == SCELTA_REQUEST_AvvioActivityDiScelta) 
				{
		            if (resultCode == TAG_PAGAMENTO_BEMOOV) 
		            {
		    			startCVVActivity();
		            } 
		            else if (resultCode == TAG_PAGAMENTO_PAYPAL) 
		            {
		            	startPaypalActivity();
		            }
		        }
				else if (requestCode == SCELTA_REQUEST_PaypalPaymentActivity)
				{
					// On result code 401 from the PayPal activity, the app's launch activity is
					// started again. FLAG_ACTIVITY_CLEAR_TOP finishes the activities above it if
					// it is already in the task. Other codes are ignored.
					if (resultCode == 401)
					{
				        Intent i = getBaseContext().getPackageManager()
				                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
				        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        startActivity(i);
					}
				}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// View tracking starts here and is stopped in onStop.
		CommonUtilities.StartTrackView(this, this, "");
	}

	@Override
	protected void onStop() {
		super.onStop();
		CommonUtilities.StopTrackView(this, this);
	}
}
