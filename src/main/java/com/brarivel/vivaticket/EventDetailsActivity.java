/*
 * Shows the details of either one performance or one title, read from the content-provider cache,
 * and downloads the title through Cache.Updater when the cache lacks it. onCreate decides the mode
 * from the intent extras: performUri set means performance mode, otherwise titleUri is set. It
 * then either presents the cached row at once or starts a download whose result comes back through
 * loadingOfCacheFinished or loadingOfCacheFailed. presentDataFromCursor fills the views and stores
 * title, place, city, description and image in fields. The Facebook and Twitter share buttons
 * later build their text from those fields. The main button opens the purchase screen in
 * performance mode or the date list in title mode.
 */
package com.brarivel.vivaticket;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.brarivel.facebookmanager.FacebookManager;
import com.brarivel.facebookmanager.LoginButton;
import com.brarivel.vivaticket.cache.Cache;
import com.brarivel.vivaticket.cache.CacheLoadingObserver;
import com.brarivel.vivaticket.database.DatabaseMetaData;
import com.brarivel.vivaticket.utilities.CommonUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EventDetailsActivity extends ActivityWithWebServiceInteraction implements CacheLoadingObserver, View.OnClickListener
{
	public static final String EventDetailsParameterIsAPerform = "isAPerform";
	public static final String EventDetailsParameterContentUri = "ContentUri";
	public static final String EventDetailsParameterTitoloEvento = "TitoloEvento";

	private Uri performUri;
	private Uri titleUri;
	Cursor cursor;
	private String titolo;
	private String description;
	private String imageUrl;
	private String city;
	private String nomelocale;
	private int idEvento;
	LoginButton buttonFB;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setIdEvento(-1);

		
		// Recupero i parametri passati dall'attività chiamante
		Intent intent = getIntent();
	
		// A missing extra defaults to performance mode, so callers that pass a title URI must send
		// false explicitly.
		boolean isAPerform = intent.getBooleanExtra(EventDetailsParameterIsAPerform, true);
		Uri contentUri = Uri.parse(intent.getStringExtra(EventDetailsParameterContentUri));
		// 20000 marks the extra as absent; in that case idEvento keeps the -1 set above.
		int idevento = intent.getIntExtra(EventDetailsParameterTitoloEvento,20000);

		if (idevento != 20000){
				setIdEvento(idevento);
		}
		
		// Exactly one of performUri and titleUri is set here, and isDisplayingPerformDetails
		// relies on performUri alone to tell the modes apart.
		if (isAPerform)
		{
			this.performUri = contentUri;
			android.util.Log.d("url_Siperform", performUri.toString());
		}
		else
		{
			this.titleUri = contentUri;
			android.util.Log.d("url_Noperform", titleUri.toString());
		}

		setContentView(R.layout.event_details);

		CommonUtilities.inizializzazioneEasyTracker(this);
		CommonUtilities.inizializzazioneCampaing(this);

		// In performance mode this is null unless the linked title is already cached and up to
		// date; it also sets titleUri in that case.
		cursor = getDetailsIfAvailableCache(contentUri);

		if (cursor == null)
		{
			// Se non ci sono informazioni riguardanti l'evento effettuo il
			// download dal web service
			downloadTitleDetailsFromPerform(contentUri);
		}
		else
		{
			// presentDataFromCursor moves to the first row itself and shows the no-results dialog
			// if there is none.
			if (isDisplayingPerformDetails() == true)
			{
				presentDataFromCursor(cursor); // Presento i risultati
				cursor.close();
			}
			else
			{
				// In title mode an empty cached result means the title is not stored yet, so it is
				// fetched by the id at the end of titleUri.
				if (cursor.moveToFirst())
				{
					presentDataFromCursor(cursor); // Presento i risultati
					cursor.close();
				}
				else
				{
					cursor.close();
					downloadTitleInfos(titleUri);
				}

			}
		}

		// Imposto i gestori dei click dei pulsanti
		Button procedeButton = (Button) findViewById(R.id.procedeButton);
		procedeButton.setOnClickListener(this);
		if(isAPerform == true)
			procedeButton.setText(R.string.buy);
		else
			procedeButton.setText(R.string.dates);
		

	}

	/**
	 * Replaces the stored intent so later getIntent calls see the newest one, for example when a
	 * notification reopens this activity with CLEAR_TOP.
	 */
	@Override
	protected void onNewIntent(Intent intent) 
	{ 
		super.onNewIntent(intent); 
		setIntent(intent);
	}
	
	/**
	 * Copies the first row into the views and the share fields, then writes the two date lines. In
	 * performance mode those lines come from the performance row's show time; in title mode they
	 * come from the title's begin and end. The Facebook button is rebuilt whether or not a row was
	 * found.
	 */
	private void presentDataFromCursor(Cursor titleCursor)
	{
		if (titleCursor.moveToFirst())
		{
			// Recupero le viste
			TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
			TextView dateTimeFirstTextView = (TextView) findViewById(R.id.dateTimeFirstTextView);
			TextView dateTimeSecondTextView = (TextView) findViewById(R.id.dateTimeSecondTextView);
			TextView cityTextView = (TextView) findViewById(R.id.cityTextView);
			TextView descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
			TextView locationTextView = (TextView) findViewById(R.id.locationTextView);
			ImageView imageView = (ImageView) findViewById(R.id.imageView);

			String title = titleCursor.getString(titleCursor.getColumnIndex("title"));
			String location = titleCursor.getString(titleCursor.getColumnIndex("locationname"));
			String imageURLString = titleCursor.getString(titleCursor.getColumnIndex("imageurl"));
			String city = titleCursor.getString(titleCursor.getColumnIndex("city"));
			String description = titleCursor.getString(titleCursor.getColumnIndex("description"));

			titleTextView.setText(title);
			locationTextView.setText(location);
			UrlImageViewHelper.setUrlDrawable(imageView, imageURLString, R.drawable.missingimage);
			cityTextView.setText(city);
			descriptionTextView.setText(description);
			
			setTitolo(title);
			setNomelocale(location);
			setImageUrl(imageURLString);
			setCity(city);//da considerare per il twitter
			setDescription(description);
			
			if (isDisplayingPerformDetails() == true)
			{
				Cursor performCursor = this.getPerformCursor();
				// showdatetime is milliseconds since the epoch; the same instant is printed once
				// as day/month/year and once as hours:minutes.
				Date showDate = new Date(performCursor.getLong(performCursor.getColumnIndex("showdatetime")));
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				Resources resources = this.getResources();

				dateTimeFirstTextView.setText(resources.getString(R.string.date) + " " + sdf.format(showDate));
				SimpleDateFormat stf = new SimpleDateFormat("HH:mm");
				dateTimeSecondTextView.setText(resources.getString(R.string.dateHours) + " " + stf.format(showDate));

				// getPerformCursor runs a fresh query on every call, so each returned cursor must
				// be closed by its caller.
				performCursor.close();
			}
			else
			{
				Date dateBegin = new Date(titleCursor.getLong(titleCursor.getColumnIndex("datebegin")));
				Date dateEnd = new Date(titleCursor.getLong(titleCursor.getColumnIndex("dateend")));

				SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
				Resources resources = this.getResources();

				dateTimeFirstTextView.setText(resources.getString(R.string.dateFrom) + " " + df.format(dateBegin));
				dateTimeSecondTextView.setText(resources.getString(R.string.dateTo) + " " + df.format(dateEnd));
			}

		}
		else
		{
			this.showErrorDialogNoResults(R.string.errorNoEventInfoAvailable);
		}
		
		istanziaBottoneFacebook();
	}

	/**
	 * Empties the text fields so stale values are not shown while a download is in progress.
	 */
	private void resetTextViews()
	{
		// Recupero le viste
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		TextView dateTimeFirstTextView = (TextView) findViewById(R.id.dateTimeFirstTextView);
		TextView dateTimeSecondTextView = (TextView) findViewById(R.id.dateTimeSecondTextView);
		TextView cityTextView = (TextView) findViewById(R.id.cityTextView);
		TextView descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
		TextView locationTextView = (TextView) findViewById(R.id.locationTextView);

		titleTextView.setText(null);
		cityTextView.setText(null);
		locationTextView.setText(null);
		descriptionTextView.setText(null);
		dateTimeFirstTextView.setText(null);
		dateTimeSecondTextView.setText(null);
	}

	/**
	 * Reads the performance row's id, show code and location code and asks the cache to fetch the
	 * matching title, with this activity as observer. Completion then arrives in
	 * loadingOfCacheFinished.
	 */
	private void downloadTitleDetailsFromPerform(Uri contentUri)
	{
		resetTextViews();
		showProgressDialog();

		Cursor performCursor = this.getPerformCursor();
		Integer idShow = performCursor.getInt(performCursor.getColumnIndex("_id"));
		String showCode = performCursor.getString(performCursor.getColumnIndex("showcode"));
		String locationCode = performCursor.getString(performCursor.getColumnIndex("locationcode"));
		Cache.Updater.updateTitleInfo(showCode, locationCode, idShow, this);

		performCursor.close();

	}

	/**
	 * The title id is the last path segment of the URI, for example a URI ending in /42 requests
	 * title 42.
	 */
	private void downloadTitleInfos(Uri contentUri)
	{
		resetTextViews();
		showProgressDialog();

		int titleIdentifier = (int) ContentUris.parseId(contentUri);
		Cache.Updater.updateTitleInfo(new Integer(titleIdentifier), this);
	}

	/**
	 * Static, so the value is shared by every instance of this activity, including through the
	 * instance setter.
	 */
	public static String eventostring;

	public void setEventostring(String datap)
	{
		this.eventostring = datap;
	}

	public String getEventostring()
	{
		return EventDetailsActivity.eventostring;
	}

	// return true se stiamo mostrando le performances, false altrimenti
	private boolean isDisplayingPerformDetails()
	{
		return performUri != null;
	}

	/**
	 * In performance mode the title id and event id are read from the performance row. A failed
	 * read leaves the title id at -1, which counts as not cached. A title that is stored but not
	 * up to date also yields null, which sends onCreate to the download path. In title mode the
	 * given URI is queried directly.
	 */
	private Cursor getDetailsIfAvailableCache(Uri contentUri)
	{
		// Controllo se il dato richiesto è già in cache e in tal caso ne
		// restituisco il cursore

		Cursor cursor = null;
		ContentResolver contentResolver = getContentResolver();

		if (isDisplayingPerformDetails() == true)
		{
			Cursor performCursor = this.getPerformCursor();
			int titleIdentifier = -1;
			try
			{
				titleIdentifier = performCursor.getInt(performCursor.getColumnIndex("titleidentifier"));
				int id_evento = performCursor.getInt(performCursor.getColumnIndex("event_id"));
				setIdEvento(-1);
				setIdEvento(id_evento);
			}
			catch (Exception e)
			{
				// Se c'è un errore l'evento non è disponibile in cache
			}
			performCursor.close();

			// Only positive ids are looked up; zero or -1 fall through and return null.
			if (titleIdentifier > 0)
			{
				Uri titleUri = ContentUris.withAppendedId(DatabaseMetaData.TitleTableMetadata.ContentUri, titleIdentifier);

				if (Cache.Reader.isCacheAtUriUpdated(titleUri) == true)
				{
					this.titleUri = titleUri;
					cursor = contentResolver.query(titleUri, null, null, null, null);
				}
			}
		}
		else
		{
			cursor = contentResolver.query(contentUri, null, null, null, null);
		}

		return cursor;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_event_details_activity, menu);
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
		case R.id.optionMenuItemLocationInfo:

			Intent informazioniLuogoIntent = new Intent();
			informazioniLuogoIntent.setClass(this, LocationInfoActivity.class);

			// Needs titleUri. In perform mode it is set only once the title has been found in the
			// cache or downloaded; until then the item does nothing.
			if (titleUri == null)
				return true;
			// The returned cursor is already on its first row; the location code and name it holds
			// are forwarded to the location screen.
			Cursor cursor = this.getTitleCursor();
			informazioniLuogoIntent.putExtra("codes", cursor.getString(cursor.getColumnIndex("locationcode")));
			informazioniLuogoIntent.putExtra("name", cursor.getString(cursor.getColumnIndex("locationname")));
			startActivity(informazioniLuogoIntent);
			cursor.close();

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs a new query on performUri and positions it on the first row; the caller owns and closes
	 * it.
	 */
	private Cursor getPerformCursor()
	{
		Cursor performCursor = this.getContentResolver().query(performUri, null, null, null, null);
		performCursor.moveToFirst();
		return performCursor;
	}

	/**
	 * Same contract as getPerformCursor, but for titleUri, which must be set before calling.
	 */
	private Cursor getTitleCursor()
	{
		Cursor titleCursor = this.getContentResolver().query(titleUri, null, null, null, null);
		
		android.util.Log.d("contenturiEvent",titleUri.toString());
		
		titleCursor.moveToFirst();

		return titleCursor;
	}

	/**
	 * Called when the download started by either download method completes. In performance mode
	 * the title URI is derived from the row the cache reports plus the performance's title id. In
	 * title mode titleUri already came from the intent.
	 */
	@Override
	public void loadingOfCacheFinished(Uri contentUri, int numberOfInsertedItems)
	{
		dismissProgressDialog();

		// Compio un tentativo per recuperare i dati richiesti
		if (isDisplayingPerformDetails() == true)
		{
			// Se stiamo visualizzando le informazioni dello spettacolo
			// prendo l'identificativo dell'evento e recupero a partire da
			// quello
			// i dettagli dell'evento
			Cursor perform = this.getPerformCursor();
			
			int titleIdentifier = perform.getInt(perform.getColumnIndex("titleidentifier"));
			int id_evento = perform.getInt(perform.getColumnIndex("event_id"));
			setIdEvento(-1);
			setIdEvento(id_evento);
			perform.close();

			// Example: a title id of 42 appends /42 to the URI handed over by the cache.
			titleUri = ContentUris.withAppendedId(contentUri, titleIdentifier);
		}

		Cursor titleCursor = this.getTitleCursor();
		presentDataFromCursor(titleCursor);

		titleCursor.close();
	}

	/**
	 * Ends the progress dialog started by the download methods and reports the web-service error
	 * instead of showing data.
	 */
	@Override
	public void loadingOfCacheFailed(Exception e)
	{
		dismissProgressDialog();
		showErrorDialogWithWebServiceException(e);

	}

	/**
	 * In performance mode this opens the purchase screen with both URIs as strings. In title mode
	 * it opens the date list with the title's _id and its time-slot flag.
	 */
	@Override
	public void onClick(View v)
	{
		if (isDisplayingPerformDetails())
		{
			// Nothing to buy until the title is in the cache.
			if (titleUri == null)
				return;
			// Precedo all'acquisto dello spettacolo
			Intent acquistaEventoIntent = new Intent();
			Cursor cursor = this.getPerformCursor();
			acquistaEventoIntent.setClass(this, BuyEventActivity.class);
			acquistaEventoIntent.putExtra("PerformUri", performUri.toString());
			acquistaEventoIntent.putExtra("TitleUri", titleUri.toString());
			startActivity(acquistaEventoIntent);
			cursor.close();
		}
		else
		{
			Intent dateEventoIntent = new Intent();
			dateEventoIntent.setClass(this, ShowDateActivity.class);
			Cursor cursor = this.getTitleCursor();

			// The column holds an integer; any value above zero becomes true, for example 1 gives
			// true and 0 gives false.
			dateEventoIntent.putExtra("fasceOrarie", cursor.getInt(cursor.getColumnIndex("fasceOrarie")) > 0);
			android.util.Log.d("ICE_MOSTRE_DA_EVENT", "" + (cursor.getInt(cursor.getColumnIndex("fasceOrarie")) > 0));
			dateEventoIntent.putExtra("_id", cursor.getInt(cursor.getColumnIndex("_id")));

			startActivity(dateEventoIntent);

			cursor.close();
		}
	}

	/**
	 * The Twitter listener is attached on every start; it reads the share fields only when
	 * clicked, so it uses whatever data has loaded by then.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		istanziaBottoneTwitter();
		
		CommonUtilities.StartTrackView(this, this, "");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		CommonUtilities.StopTrackView(this, this);
	}

	@Override
	public void onBackPressed() {
		if(buttonFB!=null )
			buttonFB.destroyDrawingCache();
		super.onBackPressed();
		// Strips the parameters from the stored intent before finishing, so they are not read
		// again from this intent.
		getIntent().removeExtra(EventDetailsParameterIsAPerform);
		getIntent().removeExtra(EventDetailsParameterContentUri);
		getIntent().removeExtra(EventDetailsParameterTitoloEvento);
		finish();
	}

	@Override
	protected void onPause() {
		if(buttonFB!=null )
			buttonFB.destroyDrawingCache();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if(buttonFB!=null )
			buttonFB.destroyDrawingCache();
		super.onDestroy();
		if(facebookButtonManager_!=null )
			facebookButtonManager_.cleanUpListenerOnActivityDestroy();
		finish();
	}
	
	/**
	 * Created on each call to istanziaBottoneFacebook and released in onDestroy.
	 */
	private FacebookManager facebookButtonManager_;
	/**
	 * Builds the Facebook share from the stored fields. The getters add their own separators, so a
	 * title "Show" with description "Opera" gives "Show - Opera", and a place "Hall" with city
	 * "Town" gives "Hall - Town".
	 */
	public void istanziaBottoneFacebook(){
			buttonFB = (LoginButton) findViewById(R.id.optionMenuItemFacebook);
			
			android.util.Log.d("ICEMOUSE4","istanziaBottoneFacebook"+getIdEvento());
			String tilolo=getTitolo();
			String description= getDescription();
			String city= getCity();
			String nomeLocale= getNomelocale();
			
			String social_url;
			// Without a known event id (-1) the share points to the site root. Otherwise it points
			// to the event page, for example id 15 ends in id_evento=15.
			if (getIdEvento()<0){
				social_url= "http://www.shows.example/";
			}
			else{
				social_url = "http://www.shows.example/" + "index.php?nvpg["
						+ "evento]&id_evento=" + getIdEvento();
			}		
			
			String social_image_url = getImageUrl();
			// An image URL containing default.gif is sent as an empty string, so no placeholder
			// image is shared.
			if(social_image_url.contains("default.gif"))
				social_image_url = "";

			facebookButtonManager_ = new FacebookManager( tilolo+description,nomeLocale+city,
					social_url,this,getString(R.string.facebook_appid), buttonFB, social_image_url, 0 );
			
	}
	
	public void istanziaBottoneTwitter(){
		ImageButton buttonTW = (ImageButton) findViewById(R.id.optionMenuItemTwitterImg);
			
			buttonTW.setOnClickListener( new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v) { 
					// Example: "Show", "Hall" and city "Town" give "Show - Hall - Town"; with no
					// city it is "Show - Hall".
					String testo = getTitolo()+" - "+ getNomelocale()+ getCity();
					String url = "http://www.shows.example/";
					CommonUtilities.PublishOnTwitter(testo, url , EventDetailsActivity.this);					
				}
			} );
		
	}

	/**
	 * Each text getter returns an empty string for null, so the share strings never contain
	 * "null".
	 */
	public String getTitolo() {
		return titolo==null?"":titolo;
	}

	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}

	public String getNomelocale() {
		return nomelocale==null?"":nomelocale;
	}

	public void setNomelocale(String nomelocale) {
		this.nomelocale = nomelocale;
	}

	public int getIdEvento() {
		return idEvento;
	}

	public void setIdEvento(int idEvento) {
		this.idEvento = idEvento;
	}

	public String getImageUrl() {
		return imageUrl==null?"":imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Adds the " - " separator only when a city is set, so a null city adds nothing to the joined
	 * texts.
	 */
	public String getCity() {
		return city==null?"":" - "+city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * Same rule as getCity: " - " plus the text, or empty when unset.
	 */
	public String getDescription() {
		return description==null?"":" - "+description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
