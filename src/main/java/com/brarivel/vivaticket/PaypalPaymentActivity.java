package com.brarivel.vivaticket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarivel.CommonDialogs;
import com.brarivel.vivaticket.utilities.CommonUtilities;
import com.brarivel.vivaticket.utilities.CustomToast;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

/**
 * Classe che implementa il flusso per effettuare un pagamento
 * con il servizio paypal
 */

public class PaypalPaymentActivity extends Activity {

	// esiti dell'inizializzazione della libreria
	protected static final int INITIALIZE_SUCCESS = 0;
	/**
	 * These values are sent as Message.what to hRefresh by the initialization thread.
	 */
	protected static final int INITIALIZE_FAILURE = 1;

	// Paypal consts and variables
	private static final int server = 1;
	/**
	 * appID and server are passed to PayPal.initWithAppID only when no library instance exists
	 * yet.
	 */
	private static final String appID = "YOUR_PAYPAL_APP_ID";
	public static final String build = "10.12.09.8053";
	
	/**
	 * These static result fields are shared by every instance and are overwritten in
	 * onActivityResult.
	 */
	public static String resultTitle;
	public static String resultInfo;
	public static String resultExtra;
	
	/**
	 * Request code passed to startActivityForResult. onActivityResult ignores any other code.
	 */
	private static final int request = 1;
	
	
	public static TextView info;
	
	TextView title;
	TextView extra;
	
	ProgressDialog LoadLibraryProgressDialog = null;
	public Exception EccezioneInizializzazioneLibreria;
	
	protected boolean openedFromAcquistiActivity;	//informo la classe result se è stata invocata dall'activity che gestisce gli acquisti
	public static Uri transactionUri;
    PaypalObjPagamento paypalObjPagamento;
	
	
	public TextView getInfo()
	{
		return info;
	}
	
	public static void setInfo()
	{
		info.setVisibility(android.view.View.VISIBLE);
	}
	
	
	// Handler that acts as the receiver for waiting until the Paypal library
	// is initialized before doing anything else.
	Handler hRefresh = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INITIALIZE_SUCCESS:
				dismissProgressDialog();
				iniziaPagamento();
				break;
			case INITIALIZE_FAILURE:
				//parte nel caso di fallimento avvio dialog e torno alla videata madre
				showFailure();
				break;
			}
		}
	};
	
	//Gestisco il popup che viene mostrato all'inizializzazione della libreria
    public void showProgressDialog() {
		
		LoadLibraryProgressDialog = CommonDialogs.updatingInfoProgressDialog(this);
		LoadLibraryProgressDialog.show();
	}
	
	
    
    
	public void dismissProgressDialog() {
		
		// The null check lets this be called more than once without error.
		if (LoadLibraryProgressDialog != null) {
			LoadLibraryProgressDialog.dismiss();
			LoadLibraryProgressDialog = null;
		}
	}
	
	//controllo se è presente la connessione ad internet utile a caricare la libreria
    public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when there is no active network.
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Se non c'è connessione ad internet notifico l'impossibilità di avviare il pagamento con 
        // un apposito dialog
        if (isOnline())
        	{
        		// The dialog is shown before initialization starts. It is dismissed by the handler
        		// on either outcome.
        		showProgressDialog();
		        setContentView(R.layout.layoutpaypalactivity);
		        
		        CommonUtilities.inizializzazioneEasyTracker(this);
                CommonUtilities.inizializzazioneCampaing(this);
		        
                openedFromAcquistiActivity = getIntent().getBooleanExtra("onlydisplayingtransaction", false);
                transactionUri = Uri.parse(getIntent().getStringExtra("TransactionUri"));
                // The "paypalObjPagamento" Serializable extra must be present, because
                // creaPagamento reads every payment field from it.
                paypalObjPagamento = (PaypalObjPagamento) getIntent().getExtras().getSerializable("paypalObjPagamento");
        
		        // Library initialization runs off the UI thread. Its outcome reaches the UI only
		        // through hRefresh.
		        Thread libraryInitializationThread = new Thread() {
		     //  	Thread che inizializza la libreria e notifica l'esito all'handler.
		        			public void run() {
		        						
		        						initLibrary();
		
		        		            // Success is decided by isLibraryInitialized after
		        		            // initLibrary, so an instance initialized earlier also counts.
		        		            if (PayPal.getInstance().isLibraryInitialized())
		        		            	{
		        		                    hRefresh.sendEmptyMessage(INITIALIZE_SUCCESS);
		        		                
		        		            	}
		        		            else
		        		            	{
		        		                    hRefresh.sendEmptyMessage(INITIALIZE_FAILURE);
		        		            	}
		        		        }
		        					};
		        		        libraryInitializationThread.start();
        	}
        else
        	{
        		// When offline, no layout or progress dialog is set up and no initialization
        		// thread starts.
        		CommonDialogs.errorDialogPaypalLibrary(this, getResources().getString(R.string.nessunaConnessioneError)).show();
        	}
    }

	//in caso di fallimento chiudo il progress dialog precedente e ne mostro uno di errore
	public void showFailure() 
	{
		dismissProgressDialog();
		CommonDialogs.errorDialogPaypalLibrary(this, getResources().getString(R.string.paypalLibreriaError)).show();
		
	}
	
	//inizzializzo la libreria paypal
	private void initLibrary() {
		PayPal pp = PayPal.getInstance();
        
        // getInstance is null until the first initWithAppID. Later launches reuse that instance
        // and keep its earlier settings.
        if (pp == null) {  // Se non è gia stata inizializzata
            
        	pp = PayPal.initWithAppID(this, appID, server);
            pp.setLanguage("it_IT"); // Sets the language for the library.
            pp.setFeesPayer(0); //chi paga le commissioni 
            pp.setShippingEnabled(true);	
            pp.setDynamicAmountCalculationEnabled(false);
           
           
        }else{
        	Log.d("PAYMENTS", "DIVERSO DA NULL");
        }   
	}
	
	private PayPalPayment creaPagamento(){
        // Inizializzo l'oggetto PaypalPayment
       
		PayPalPayment newPayment = new PayPalPayment();
        
        // Imposto il tipo di moneta
		newPayment.setCurrencyType("EUR");
        
        // Imposto il destinatario del pagamento
		newPayment.setRecipient(getResources().getString(R.string.beneficiarioDelPagamento));
        
        // Imposto il prezzo totale
		newPayment.setSubtotal(paypalObjPagamento.getTotale());
        
        //Imposto il tipo di pagamento effettuato
      newPayment.setPaymentType(3);
      
		
	/* 
	 *  Imposto l'oggetto manifest (LISTA DEGLI ITEMS DELL'ACQUISTO)
	 *  
	 */
	  // Creo l'oggetto relativo alla lista degli items
		PayPalInvoiceData invoiceData = new PayPalInvoiceData();
		
		String[] tipoDiBigliettiAcquistati = paypalObjPagamento.getDettaglioPostiPrenotati().split("\n");
	

		// creo l'oggetto item vero e proprio
		PayPalInvoiceItem  item1 = new PayPalInvoiceItem();
		
		// Nome item
		
		int numeroBigliettiAcquistati = paypalObjPagamento.getNumberOfTickets();
		
		String descrizioneTitolo = paypalObjPagamento.getTitle();
		String descrizioneLuogo = paypalObjPagamento.getLocation();
		String descrizionePagamento;
		String momentaneotitle = descrizioneTitolo;
		String momenLocation = descrizioneLuogo;
		
		// Singular for one seat, plural otherwise. Example: 1 gives "1 posto", 3 gives "3 posti".
		if (numeroBigliettiAcquistati > 1)
		descrizionePagamento = descrizioneTitolo+"\n-"+descrizioneLuogo+"\n-"+numeroBigliettiAcquistati+" posti"; 
		else 
	    descrizionePagamento = descrizioneTitolo+"\n-"+descrizioneLuogo+"\n-"+numeroBigliettiAcquistati+" posto";
		
		
        // al massimo 100 caratteri per la descrizione nel riepilogo pagamento
		if (descrizionePagamento.length() > 100) {		//se supero i 100 tronco titolo e luogo
	
			// Title over 50 chars is cut to 46 and location over 40 to 36, each cut one followed by "..".
			// Example: 60-char title, 45-char location, 2 seats gives 46+2+2+36+2+2+7 = 97 chars.
			if (descrizioneTitolo.length() > 50)
		
			    momentaneotitle = descrizioneTitolo.substring(0, 46) + "..";		
		
			if (descrizioneLuogo.length() > 40)	
		
		    	momenLocation = descrizioneLuogo.substring(0, 36) + "..";
			
			
			if (numeroBigliettiAcquistati > 1)
				descrizionePagamento = momentaneotitle+"\n-"+momenLocation+"\n-"+numeroBigliettiAcquistati+" posti"; 
			else 
			    descrizionePagamento = momentaneotitle+"\n-"+momenLocation+"\n-"+numeroBigliettiAcquistati+" posto";
			
		}
		
		// The whole order is sent as one invoice item. Its unit and total price both equal the
		// order total.
		item1.setName(descrizionePagamento);
		// ID DELL'ITEM
		item1.setID(paypalObjPagamento.getTransactionCode());
		// PREZZO ITEM
		item1.setTotalPrice(paypalObjPagamento.getTotale());
		item1.setUnitPrice(paypalObjPagamento.getTotale());
		
		// L'item viene aggiunto alla lista
		invoiceData.getInvoiceItems().add(item1);
		// Imposto l'oggetto relativo alla lista con tutti i relativi articoli INSERITI A MANO ITEM PER ITEM
		newPayment.setInvoiceData(invoiceData);
 
	  
	   // Imposto il nome del merchant (nome di chi ci riceve il pagamento
		newPayment.setMerchantName(paypalObjPagamento.getRiepilogoCanale());
			
		//Imposto la descrizione dell'acquitso
		newPayment.setDescription(getResources().getString(R.string.PaypalDescrizionePagamento));

	/*  
		Custom ID, IPN e memo
	*/
		
	    newPayment.setCustomID(paypalObjPagamento.getTransactionCode());
	    
	    // The transaction code is appended as the "custom" query parameter and also set as the
	    // custom ID, so a notification can be matched to its transaction.
	    String ipnCompleto = getResources().getString(R.string.ipn)+"?"+"custom="+paypalObjPagamento.getTransactionCode();
	    
	    newPayment.setIpnUrl(ipnCompleto);
		
		newPayment.setMemo(getResources().getString(R.string.memoInformazione));
		
        return newPayment;
    }
	
	//metodo chiamato dopo l'inizializzazione della libreria che inizia la transazione
	public void iniziaPagamento()
	{
		// Any exception while building the payment or starting checkout shows the no-connection
		// error dialog.
		try {
			// creo un oggetto pagamento uguale a quello costruito precedentemente
		    PayPalPayment newPayment = creaPagamento();
		      // chiamo la libreria di paypal per effettuare il pagamento e la salvo in un oggetto intent
		    Intent checkoutIntent = PayPal.getInstance().checkout(newPayment, this,new ResultDelegate());
	         // faccio partire l'activity
		    this.startActivityForResult(checkoutIntent, request);

	           } catch (Exception e) {
	        	   CommonDialogs.errorDialogPaypalLibrary(this, getResources().getString(R.string.nessunaConnessioneError)).show();
		}
	}
	
	
	
	
	
	/* 
	 *   Questo metodo gestisce il risultato del pagamento 
	 *    requestCode = codice della richiesta di pagamento
	 *    resultCode = esito del pagamento
	 *    data = intent che porta il risultato del pagamento
	 * 
	 * */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  
		//Controllo che mi sia stato ritornato il valore "REQUEST" dalla activity del pagamento 
		if (requestCode == request) 
			{
				// Only RESULT_OK, RESULT_CANCELED and 2 are handled. Code 2 is treated as a
				// failure and its error extras are read. Any other code leaves the activity open.
				switch (resultCode) 
				{
				       
				case Activity.RESULT_OK:
					// Il pagamento è andato a buon fine
					
					resultTitle = "SUCCESS";
					Log.d("PAYMENTS", "DA CLASSE SUCCESS");
					CommonUtilities.StartTrackEvent(this, this, "Pagamento", "Inviato", "Paypal", Long.valueOf("0"));
					
					// Chiave di pagamento identificativo della transazione 
					resultExtra = "EXTRA_PAY_KEY: "+ data.getStringExtra("com.paypal.android.PAY_KEY");
					
					// faccio ripartire la prima activity e dico di saltare al posto acquisti
					avvioActivityIniziale();
					avvioToastPersonalizzato(getResources().getString(R.string.canQuitAppMessage), 7000, R.drawable.purchase_pending);
					// The start screen is launched before finish, so it takes over once this
					// activity closes.
					finish();
					
					break;
				
				case Activity.RESULT_CANCELED:
					// The payment was canceled.
					resultTitle = "CANCELED";
					resultInfo = "The transaction has been cancelled.";
					resultExtra = "";
					CommonUtilities.StartTrackEvent(this, this, "Pagamento", "Annullato", "Paypal", Long.valueOf("0"));
					Log.d("PAYMENTS", "DA CLASSE RESULT_CANCELED");
					avvioToastPersonalizzato(getResources().getString(R.string.errorDelByUser), 2000, R.drawable.purchase_failed);
					
					// A cancel only finishes this activity, returning to whatever screen launched
					// it.
					finish();
					break;
				
				case 2:
					// The payment failed.  Use the
					// error id and error message extras for more
					// information about the error that occurred.
					Log.d("PAYMENTS", "DA CLASSE FAILURE");
					resultTitle = "FAILURE";
					resultInfo = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
	
					resultExtra = "Error ID: "+data.getStringExtra("com.paypal.android.ERROR_ID");
	
					avvioActivityIniziale();
					avvioToastPersonalizzato(getResources().getString(R.string.errormessagepaypal), 7000, R.drawable.purchase_failed);
					finish();
					break;
	
					
				}
			}

		}
	
	public void avvioActivityIniziale()
	{
		Intent intent = new Intent();
		intent.setClass(this, VivaTicketActivity.class);
		// The static flag is set before startActivity so it is already in place when the started
		// activity runs.
		VivaTicketActivity.whenResumingMoveFocusToAcquisti = true;
		this.startActivity(intent);
	}
	
	private void avvioToastPersonalizzato(String messaggio, int durata, int logoPagamento)
	{
		// Creo il custom toast
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
		
		CustomToast customToast = new CustomToast(this, layout, durata, logoPagamento, messaggio);
	}
}
