package com.brarivel.vivaticket;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.brarivel.vivaticket.cache.Cache;
import com.brarivel.vivaticket.cache.CacheLoadingObserver;
import com.brarivel.vivaticket.database.DatabaseMetaData;
import com.brarivel.vivaticket.utilities.CommonUtilities;

/**
 * Classe che implementa l'interfaccia a schermo per mostrare
 * all'utente tutte le informazioni disponibili 
 * riguardanti una certa locazione
 */
public class LocationInfoActivity extends ActivityWithWebServiceInteraction implements CacheLoadingObserver {
	
	// ***** Data Members *****
	
	private Uri locationUri;
	/**
	 * Half the display width minus 5 px. Every name/value row uses it as the width of each column,
	 * so the two columns fit side by side.
	 */
	private int halfScreenWidth;	//metà larghezza schermo, serve per adattare i contenuti

	// elementi interfaccia
	private TextView locationNameTextView;
	private ImageView logoImageView;
	private LinearLayout dataLayOut;
	private LayoutInflater inflater;
	
	
	
	
	// ***** Lifecycle *****

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locationinfo);
		
		CommonUtilities.inizializzazioneEasyTracker(this);
        CommonUtilities.inizializzazioneCampaing(this);
		
		dataLayOut = (LinearLayout)findViewById(R.locationInfo.infoLayout);			
		locationNameTextView = (TextView)findViewById(R.locationInfo.locationNameTextView);
		logoImageView = (ImageView)findViewById(R.locationInfo.locationLogoImageView);
		
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		
		// imposto la metà larghezza schermo (-5 pixel per evitare errori possibili di troncamento)
		halfScreenWidth = getWindowManager().getDefaultDisplay().getWidth() >> 1;
		// The shift floors odd widths, and the margin covers rounding. Example: a 721 px display
		// gives 721 >> 1 = 360, then 355.
		halfScreenWidth -= 5;

		
		// ricavo il codice della locazione dell'evento
		Intent intent = getIntent();
		String locationCode = intent.getStringExtra("codes");
		String locationName = intent.getStringExtra("name");
		
		// ricavo l'uri di riferimento
		locationUri = DatabaseMetaData.LocationTableMetadata.contentUriWithListCodesAndName(locationCode, locationName, true);
		
		// se la cache è già carica vado direttamente a presentare i dati
		if (Cache.Reader.isCacheAtUriUpdated(locationUri))
			presentLocationData();
		else	// altrimenti carico i dati mentre mostro una progressdialog
		{
			showProgressDialog();
			
			// On the loading path the URI is rebuilt with the last argument false.
			// presentLocationData queries whichever URI is current once the cache callback
			// arrives. The already-updated path keeps the true variant.
			locationUri = DatabaseMetaData.LocationTableMetadata.contentUriWithListCodesAndName(locationCode, locationName, false);
			// This activity is the observer. Exactly one of the two callbacks below is expected to
			// end the progress dialog shown above.
			Cache.Updater.updateLocations(null, locationCode, locationName, true, this);
		}
	}

	
	
	
	// ***** CacheLoadingObserver Interface Methods *****
	
	@Override
	public void loadingOfCacheFinished(Uri contentUri, int numberOfInsertedItems) 
	{
		// Views may only be touched on the UI thread, so the cache callback is posted there. The
		// data is re-read from the provider, not taken from the callback arguments.
		runOnUiThread(new Runnable(){
			public void run() {
				// The layout is built before the dialog is dismissed, so the dialog covers the row
				// inflation.
				presentLocationData();
				dismissProgressDialog();
			}
		});
	}

	@Override
	public void loadingOfCacheFailed(final Exception exception) 
	{
		// The progress dialog is dismissed first so the error dialog is not left underneath it.
		runOnUiThread(new Runnable(){
			public void run() {
				dismissProgressDialog();
				showErrorDialogWithWebServiceException(exception);
			}
		});
	}
	

	
	
	// ***** Utility Methods *****
	
	/**
	 * Metodo che estrae i dati della localita dal Content Provider,
	 * dove già presenti, e li presenta a schermo.
	 */
	private void presentLocationData()
	{
		
		// A null projection returns every column, and each value is then looked up by column name.
		// Only the first row is read.
		Cursor locationCursor = this.getContentResolver().query(locationUri,null, null, null, null);
		
		// An empty cursor shows the no-results error instead of any rows. The cursor is closed on
		// both branches.
		if (locationCursor.moveToFirst())
		{
			// nome localita
			String tempValue = locationCursor.getString(locationCursor.getColumnIndex("name"));
			locationNameTextView.setText(tempValue);
			
			// immagine locazione
			tempValue = locationCursor.getString(locationCursor.getColumnIndex("imageurl"));
			// The missingimage drawable is the placeholder shown in place of the remote image.
			UrlImageViewHelper.setUrlDrawable(logoImageView, tempValue, R.drawable.missingimage);
			
			// descrizione generica
			tempValue = locationCursor.getString(locationCursor.getColumnIndex("description"));
			// Each insert call appends to dataLayOut, so the order of these blocks is the order on
			// screen.
			if (!TextUtils.isEmpty(tempValue))
			{
				Spanned temp = Html.fromHtml(tempValue);
				insertValueInLayoutWithSpanned(temp, true);
			}
			
			// indirizzo 			
			insertHeaderInLayOut(R.string.address);
			// via
			tempValue = locationCursor.getString(locationCursor.getColumnIndex("address"));
			if (!TextUtils.isEmpty(tempValue))
				insertValueInLayout(tempValue);
			// citta
			tempValue = locationCursor.getString(locationCursor.getColumnIndex("city"));
			insertValueInLayout(tempValue);
			// zip code e provincia
			// Example: zipcode "20100" and district "MI" give "20100 MI". A null column is printed
			// as the text null by %s.
			String zipCodeAndDistrict = String.format("%s %s", 
					locationCursor.getString(locationCursor.getColumnIndex("zipcode")),
					locationCursor.getString(locationCursor.getColumnIndex("district")));
			insertValueInLayout(zipCodeAndDistrict);
			
			// descrizione come raggiungerci
			tempValue = locationCursor.getString(locationCursor.getColumnIndex("howtoreachus"));
			if (!TextUtils.isEmpty(tempValue))
			{
				// Optional sections add their header only when their text is non-empty. The
				// Address and Contacts headers are unconditional.
				insertHeaderInLayOut(R.string.howToReachUs);
				Spanned temp = Html.fromHtml(tempValue);
				insertValueInLayoutWithSpanned(temp, true);
			}
			
			// contatti
			insertHeaderInLayOut(R.string.contacts);
			// telefono
			tempValue = locationCursor.getString(locationCursor.getColumnIndex("telephone"));
			// The autolink flag makes phone numbers, mail addresses and web addresses tappable.
			if (!TextUtils.isEmpty(tempValue))
				insertNameAndValueInLayout(R.string.telephoneNumber, tempValue, true);
			// fax
			tempValue = locationCursor.getString(locationCursor.getColumnIndex("fax"));
			if (!TextUtils.isEmpty(tempValue))
				insertNameAndValueInLayout(R.string.fax, tempValue, true);
			// mail
			tempValue = locationCursor.getString(locationCursor.getColumnIndex("mail"));
			if (!TextUtils.isEmpty(tempValue))
				insertNameAndValueInLayout(R.string.mail, tempValue, true);
			// website			
			tempValue = locationCursor.getString(locationCursor.getColumnIndex("website"));
			if (!TextUtils.isEmpty(tempValue))
				insertNameAndValueInLayout(R.string.webSite, tempValue, true);
			
			// informazioni disabili
			tempValue = locationCursor.getString(locationCursor.getColumnIndex("disabledinfo"));
			if (!TextUtils.isEmpty(tempValue))
			{
				insertHeaderInLayOut(R.string.disabledInfo);
				Spanned temp = Html.fromHtml(tempValue);
				// Disabled info and opening time are shown without autolinking.
				insertValueInLayoutWithSpanned(temp, false);
			}
			
			// info parcheggio
			tempValue = locationCursor.getString(locationCursor.getColumnIndex("parkinginfo"));
			if (!TextUtils.isEmpty(tempValue))
			{
				insertHeaderInLayOut(R.string.parkingInfo);
				Spanned temp = Html.fromHtml(tempValue);
				insertValueInLayoutWithSpanned(temp, true);
			}
			
			// orario apertura al pubblico
			tempValue = locationCursor.getString(locationCursor.getColumnIndex("openingtime"));
			if (!TextUtils.isEmpty(tempValue))
			{
				insertHeaderInLayOut(R.string.openingTime);
				Spanned temp = Html.fromHtml(tempValue);
				insertValueInLayoutWithSpanned(temp, false);
			}
		}
		else
			showErrorDialogNoResults(R.string.errorNoLocationInfoAvailable);
		
		locationCursor.close();
	}
	

	
	
	/**
	 * Metodo per inserire dinamicamente nel layout una riga con Nome e Valore
	 */
	private void insertNameAndValueInLayout(int name, String value, boolean autolink)
	{
		// inserimento riga nel layout
		View view = inflater.inflate(R.layout.details_datarow_doubletext, null);
		dataLayOut.addView(view);
		
		// Lookups go through the row view because every inflated row reuses the same ids. A lookup
		// on the activity would return the first row's views.
		TextView nameTextView = (TextView) view.findViewById(R.details.rowNameTextView);
		TextView valueTextView = (TextView) view.findViewById(R.details.rowValueTextView);
		
		// imposto l'eventuale autolink
		if (autolink)
			valueTextView.setAutoLinkMask(Linkify.ALL);
		
		// calcolo e imposto la larghezza per le TextView
		nameTextView.setMaxWidth(halfScreenWidth);
		// Setting both width and max width fixes each column at halfScreenWidth, so long values
		// wrap instead of pushing the other column.
		valueTextView.setMaxWidth(halfScreenWidth);
		nameTextView.setWidth(halfScreenWidth);
		valueTextView.setWidth(halfScreenWidth);
		
		// aggiorno nome e valore
		nameTextView.setText(name);
		// The text is set after setAutoLinkMask because the mask is applied when text is set.
		valueTextView.setText(value);
	}
	
	
	
	
	/**
	 * Metodo per inserire dinamicamente nel layout una riga con il solo valore
	 */
	private void insertValueInLayout(String value)
	{
		// inserimento riga nel layout
		View view = inflater.inflate(R.layout.details_datarow_singletext, null);
		dataLayOut.addView(view);
		TextView valueTextView = (TextView) view.findViewById(R.details.rowValueTextView);
		
		// aggiorno il valore
		valueTextView.setText(value);
	}
	
	
	
	
	
	/**
	 * Metodo per inserire dinamicamente nel layout una riga con il solo valore (con formattazione html)
	 */
	private void insertValueInLayoutWithSpanned(Spanned value, boolean autolink)
	{
		// inserimento riga nel layout
		View view = inflater.inflate(R.layout.details_datarow_singletext, null);
		dataLayOut.addView(view);
		// As in the name/value row, the autolink mask must be set before setText for links to be
		// created.
		TextView valueTextView = (TextView) view.findViewById(R.details.rowValueTextView);
		
		// imposto l'eventuale autolink
		if (autolink)
			valueTextView.setAutoLinkMask(Linkify.ALL);
				
		// aggiorno il valore
		valueTextView.setText(value);
	}
	
	
	
	
	
	/**
	 * Metodo per inserire dinamicamente nel layout un header
	 */
	private void insertHeaderInLayOut(int name)
	{
		// Resolves the string resource and delegates to the String overload.
		String nameString = getResources().getString(name);
		insertHeaderInLayOut(nameString);
	}
	
	
	
	
	/**
	 * Metodo per inserire dinamicamente nel layout un header
	 */
	private void insertHeaderInLayOut(String name)
	{
		// inserimento riga nel layout
		View view = inflater.inflate(R.layout.details_headerrow, null);
		dataLayOut.addView(view);
		
		TextView nameTextView = (TextView) view.findViewById(R.details.rowNameTextView);

		// aggiorno nome
		nameTextView.setText(name);
	}
	
	
	
	
	/**
	 * Tracking started here is paired with StopTrackView in onStop.
	 */
	@Override
	/**
	 * inizializzazione tracking on start
	 */
	protected void onStart() 
	{
		super.onStart();
		CommonUtilities.StartTrackView(this, this, "");
	}
	
	
	
	@Override
	/**
	 * cessazione tracking on stop
	 */
	protected void onStop() 
	{
		super.onStop();
		CommonUtilities.StopTrackView(this, this);
	}
}
