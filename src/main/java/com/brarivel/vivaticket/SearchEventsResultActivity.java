/*
 * Shows the events matching search criteria from the intent extras, grouped under cities in an
 * expandable list. onCreate reads the extras and empties the local title table and the title-list
 * entries of the cache metadata. It then asks the cache updater to download titles for those
 * criteria, with this activity as observer, while a progress dialog is shown.
 * prepareCursorSelectionArguments turns the same criteria into a SQL where clause and argument
 * array, which EventTreeAdapter uses for its cursors. When loading finishes, a change notification
 * on the distinct-cities URI refreshes the list or an error dialog appears, and tapping an event
 * opens EventDetailsActivity for that title row.
 */
package com.brarivel.vivaticket;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;

import com.brarivel.vivaticket.adapter.EventTreeAdapter;
import com.brarivel.vivaticket.cache.Cache;
import com.brarivel.vivaticket.cache.CacheLoadingObserver;
import com.brarivel.vivaticket.database.DatabaseMetaData;
import com.brarivel.vivaticket.utilities.CommonUtilities;
import com.brarivel.vivaticket.webservice.VivaTicketServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class SearchEventsResultActivity extends ActivityWithWebServiceInteraction implements CacheLoadingObserver, ExpandableListView.OnChildClickListener
{
	private ExpandableListView eventiListView;
	private SimpleCursorTreeAdapter eventiAdapter;
	/**
	 * Where clause and arguments built by prepareCursorSelectionArguments; both stay null when no
	 * criterion is set, which a content query reads as no filter.
	 */
	private String selection;
	private String[] selectionArguments;
	private Cursor citiesCursor;
	
	/**
	 * Search criteria copied from the intent extras by readIntentExtras; a null or empty value
	 * means that criterion is not applied.
	 */
	private Integer selectedCategoryIdentifier;
	private String selectedCategoryName;
	private String selectedCity;
	private String selectedLocationCodes;
	private VivaTicketServer.TimeInterval selectedTimeInterval;
	private Date selectedDate;
	private String selectedTitleOrArtist;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//Pulizia tabella Metadata in modo che la prossima chiamata all'update dei titoli in base agli attuali criteri di
		//ricerca indotta dalla creazione dell'activity ritorni titoli non acquisiti da chiamate precedenti a questo update e 
		//da operazioni di altre activities successive comunque al verificarsi di nuove ricerche.
		
		readIntentExtras();
		
		// The trailing % makes LIKE match every cache name that begins with TitleListCache.
		final String where = "cachename LIKE 'TitleListCache%'";
		getContentResolver().delete(DatabaseMetaData.UpdateTimeTableMetadata.ContentUri, where, null);
		
		citiesCursor = getCitiesCursor();
		
		CommonUtilities.inizializzazioneEasyTracker(this);		
		CommonUtilities.inizializzazioneCampaing(this);		
		
		// Deleting every stored title means the list only holds rows that the update below inserts
		// for the current criteria.
		getContentResolver().delete(DatabaseMetaData.TitleTableMetadata.ContentUri, null, null);
		
		//Aggiornamento titoli in base ai criteri di ricerca specificati
		Cache.Updater.updateTitleInfo(null,  selectedLocationCodes, selectedCity, selectedCategoryIdentifier, selectedTimeInterval, selectedDate, selectedTitleOrArtist, this);
		
		// The dialog stays up until loadingOfCacheFinished or loadingOfCacheFailed dismisses it.
		showProgressDialog();
		
		// Must run before the adapter is built, because the adapter is given the selection and
		// selectionArguments fields as they are at that moment.
		prepareCursorSelectionArguments();
		
        setTitle(R.string.eventi);
        
        // Now create a simple cursor adapter and set it to display
        eventiAdapter = new EventTreeAdapter(this, citiesCursor, selection, selectionArguments);
        
        setContentView(R.layout.generaltreelistview);
        
		eventiListView = (ExpandableListView) findViewById(R.generic.expandableListView);
        eventiListView.setAdapter(eventiAdapter);
        	//Cliccando su un evento della lista si ottiene il dettaglio dell'evento
        eventiListView.setOnChildClickListener(this);
	}

	/**
	 * Joins the non-empty criteria with "and" and binds each value as a ? argument, except the
	 * date bound, which is written into the text. Example: category "Teatro", city "Milano" and
	 * location codes "A1;B2" give "category = ? and city = ? and (locationcode = ? OR locationcode
	 * = ?)" with the arguments Teatro, Milano, A1, B2, in that order.
	 */
	private void prepareCursorSelectionArguments() 
	{
		final StringBuilder selectionBuilder = new StringBuilder();
		final List<String> selectionArguments = new ArrayList<String>();
		
		if (!TextUtils.isEmpty(selectedCategoryName))
		{
			selectionBuilder.append(String.format("%s = ?", "category"));

			selectionArguments.add(selectedCategoryName);
		}

		if (!TextUtils.isEmpty(selectedCity))
		{
			if (selectionBuilder.length() > 0)
				selectionBuilder.append(" and ");

			selectionBuilder.append(String.format("%s = ?", "city"));

			selectionArguments.add(selectedCity);
		}
		
		if (!TextUtils.isEmpty(selectedLocationCodes))
		{
			if (selectionBuilder.length() > 0)
				selectionBuilder.append(" and ");

			selectionBuilder.append('(');
			
			// Location codes arrive as one semicolon-separated string. Each code becomes its own
			// equality test, and the tests are ORed inside parentheses so the group acts as one
			// condition against the surrounding "and".
			final StringTokenizer tokenizer = new StringTokenizer(selectedLocationCodes, ";");
			
			int tokensFound = 0;
			
			while (tokenizer.hasMoreTokens())
			{
				final String locationCode = tokenizer.nextToken();
				
				if (locationCode.length() > 0)
				{
					tokensFound++;
					
					//Aggiungo un OR logico se non si tratta del primo location code
					if (tokensFound > 1)
						selectionBuilder.append(" OR ");
					
					selectionBuilder.append(String.format("%s = ?", "locationcode"));
					
					selectionArguments.add(locationCode);
				}
			}
			
			selectionBuilder.append(')');
		}
    	
    	// An explicit date from the extras takes priority; the time interval is only used when no
    	// date was given.
    	Date tmpSelectedDate = null;
    	
    	if (selectedDate != null)
    	{
    		tmpSelectedDate = selectedDate;  
    	}
    	
    	if (!TextUtils.isEmpty(selectedTitleOrArtist))
    	{
			if (selectionBuilder.length() > 0)
				selectionBuilder.append(" and ");

			// Artist or title match, grouped so it combines correctly with the other criteria
			selectionBuilder.append('(');
			selectionBuilder.append(String.format("%s LIKE ?", "artist"));
			// Wrapping the term in % lets LIKE match it anywhere in the field, so "Verdi" also
			// matches "Festival Verdi" in either artist or title.
			selectionArguments.add("%" + selectedTitleOrArtist + "%");
			selectionBuilder.append(" or ");
			selectionBuilder.append(String.format("%s LIKE ?", "title"));
			selectionArguments.add("%" + selectedTitleOrArtist + "%");
			selectionBuilder.append(')');
    	}
    	
    	if (selectedTimeInterval != null && selectedDate == null)
    	{		
    		final Calendar calendar = Calendar.getInstance();
            // Starts from today's midnight in the device's time zone; the interval is then added
            // to give an upper bound.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
            
    		tmpSelectedDate = calendar.getTime();
    		
			// Holds a number of days until the multiplication below turns it into milliseconds.
			long offsetInMilliseconds = 0;
    		switch (selectedTimeInterval)
    		{
    			case Today:
    			{
    				offsetInMilliseconds = 1;
    				break;
    			}
    			case Week:
    			{
    				offsetInMilliseconds = 7;
    				break;
    			}
    			case Month:
    			{
    				offsetInMilliseconds = 30;
    				break;
    			}
    			// Any other interval value keeps zero, so the bound stays at today's midnight.
    			default:
    				break;
    		}
       		
   			// One day is 86,400,000 ms. The factor is an int, but the compound assignment works in
   			// long, so Month gives 30 × 86,400,000 = 2,592,000,000 without overflowing. For Week,
   			// midnight plus 604,800,000 ms lets through events that start up to seven days ahead.
   			offsetInMilliseconds *= (1000 * 60 * 60 * 24);
	       
	       	// calcolo la data di fine ricerca in base all'intervallo temporale selezionato
   			final Date endDate = new Date(tmpSelectedDate.getTime() + offsetInMilliseconds);
			
	       	tmpSelectedDate = endDate;
    	}
		
    	if (tmpSelectedDate != null)
		{
			if (selectionBuilder.length() > 0)
				selectionBuilder.append(" and ");
			
			// The bound is written inline as epoch milliseconds rather than bound as an argument,
			// and Locale.US keeps %d as plain ASCII digits whatever the device locale. It only
			// limits datebegin from above, so events that started earlier also pass.
			selectionBuilder.append(String.format(Locale.US, "%s <= %d", "datebegin", tmpSelectedDate.getTime()));
		}
		
		String selectionString = null;
		String[] selArgs = null;
		
		// An empty builder or list becomes null rather than "" or an empty array, so the query
		// applies no filter.
		if (selectionBuilder.length() > 0)
		{
			selectionString = selectionBuilder.toString();
		}
		
		if (selectionArguments.size() > 0)
		{
			selArgs = new String[selectionArguments.size()];
			selectionArguments.toArray(selArgs);
		}
		
		selection = selectionString;
		this.selectionArguments = selArgs;
	}
	
	/**
	 * Queries one row per distinct city in the title table; these rows are the groups of the
	 * expandable list, and managedQuery ties the cursor to the activity's lifecycle.
	 */
	private Cursor getCitiesCursor()
	{
		// Cursori per 1) gestire la lista con le città; 2) cursore che agisce come cursore "padre" per la lista degli eventi 
		// Now create a cursor to contain the cities
		// Argomenti per l'oggetto cursor
        final Uri contentUri = DatabaseMetaData.TitleTableMetadata.DistinctCitiesContentUri;
         
        final String[] projection = null;
        
        // Get a cursor
        return managedQuery(contentUri, projection, selection, selectionArguments, null);
	}
	
	/**
	 * Copies the search criteria from the extras; with no extras, every criterion stays null.
	 */
	private void readIntentExtras()
	{
		//recupero i parametri passati al titolo in base ai quali dovrò aggiornare la lista degli eventi
    	final Intent intent = getIntent();        
    	final Bundle bundle = intent.getExtras();
    	if(bundle != null)
    	{
    		// -1 is the default when the key is absent, and any negative value is stored as null
    		// so the updater receives no category.
    		selectedCategoryIdentifier = bundle.getInt("CategoryIdentifier", -1);
    		if(selectedCategoryIdentifier < 0)
        		selectedCategoryIdentifier = null;
    		
    		selectedCity = bundle.getString("city");
    		selectedLocationCodes = bundle.getString("locationcode");
        	selectedCategoryName = bundle.getString("category");
    		
    		final String timeIntervalValue = bundle.getString("TimeInterval");
    		if (!TextUtils.isEmpty(timeIntervalValue))
        	{
        		// valueOf throws IllegalArgumentException when the string is not exactly the name
        		// of a TimeInterval constant.
        		selectedTimeInterval = VivaTicketServer.TimeInterval.valueOf(timeIntervalValue);
        		Log.d("time_selectedTimeIntervalString", "null" + timeIntervalValue);
        	}
    		
    		Log.d("time_selectedTimeInterval", "NULL");
    		// Only positive epoch values count as a date; a missing key (-1) or 0 leaves
    		// selectedDate null.
    		final long tempDateValue = bundle.getLong("datebegin", -1);
        	if (tempDateValue > 0)
        		selectedDate = new Date(tempDateValue);
        	
        	selectedTitleOrArtist = bundle.getString("TitleOrArtist");
    	}
	}
	
	//-----------------------------------------------------------------
	// CacheLoadingObserver implementation
	
	public void loadingOfCacheFinished(final Uri contentUri, final int numberOfInsertedItems)
	{
		// Posted with runOnUiThread so the dialog and content resolver calls run on the main
		// thread, whichever thread delivers the callback.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				dismissProgressDialog();
				
	            // Zero inserted rows is treated as an empty result and reported to the user
	            // instead of refreshing the list.
	            if (numberOfInsertedItems > 0)
	            {
	            	//Il cursore dovrà riaggiornarsi rispetto alle nuove informazioni scaricate
	            	getContentResolver().notifyChange(DatabaseMetaData.TitleTableMetadata.DistinctCitiesContentUri, null);
	            }
	            else
				{
					final int resourceIdentifier = R.string.errorNoEventsAvailableForRequiredSearchCriteria;
    				showErrorDialogNoResults(resourceIdentifier);
				}
			}
		});
	}
	
	/**
	 * The failure path also dismisses the dialog before showing the error built from the
	 * exception, so a failed download does not leave the progress dialog open.
	 */
	public void loadingOfCacheFailed(final Exception exception)
	{		
		runOnUiThread(new Runnable()
		{
			public void run()
			{				
				dismissProgressDialog();
				
				showErrorDialogWithWebServiceException(exception);
			}
		});
	}
	
	// ------------------------------------------------------------
	// OnChildClickListener implementation
	
	public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id)
	{
		// The adapter returns a cursor positioned on the tapped event row within its city group.
		final Cursor cursor = eventiAdapter.getChild(groupPosition, childPosition);
		
		//Se l'utente clicca su un evento allora viene mostrato il dettaglio dell'evento non in data
		final Intent eventoDettaglioIntent = new Intent();
		eventoDettaglioIntent.setClass(getBaseContext(), EventDetailsActivity.class);		

		// The row's _id identifies the title; it is sent both as a plain integer and as the title
		// table URI with that id appended.
		final Integer identifier = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
		final Uri uri = ContentUris.withAppendedId(DatabaseMetaData.TitleTableMetadata.ContentUri , identifier.intValue());
		
		eventoDettaglioIntent.putExtra("TitoloEvento", identifier.intValue());
		eventoDettaglioIntent.putExtra("ContentUri", uri.toString());
		eventoDettaglioIntent.putExtra("isAPerform", false);			
		
		startActivity(eventoDettaglioIntent);
		
		// Returning true marks the click as handled.
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Tracking started here is stopped in onStop, so each visible period is recorded as a
		// pair.
		CommonUtilities.StartTrackView(this, this, "");
	  }
	
	@Override
	protected void onStop() {
		super.onStop();
		CommonUtilities.StopTrackView(this, this);
	  }
}
