/*
 * Lists the venues for an optional city and returns the chosen venue's name and codes to the
 * caller. The city arrives as an extra and becomes a LIKE filter on the local location table,
 * which is queried through a managed cursor that backs the list. If the cache for that city is not
 * updated, a download starts with this activity as observer, under a progress dialog. Otherwise
 * the cursor is checked at once. An empty result shows the same no-locations error either way:
 * after a download it is judged by the inserted count, otherwise by the cursor.
 */
package com.brarivel.vivaticket;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.brarivel.vivaticket.cache.Cache;
import com.brarivel.vivaticket.cache.CacheLoadingObserver;
import com.brarivel.vivaticket.database.DatabaseMetaData;

public class SearchSelectLocationActivity extends ActivityWithWebServiceInteraction implements CacheLoadingObserver, AdapterView.OnItemClickListener
{
	private ListView locationListView;
    private Cursor locationCursor;
    
    private String selectedCity;
    private String selectedLocation;
    
    public SearchSelectLocationActivity()
    {
    	super();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.generallistview);
        
        final Intent intentRicercaActivity = getIntent();
        
        final Bundle intentBundle = intentRicercaActivity.getExtras();
        if (intentBundle != null)
        {
        	selectedCity = intentBundle.getString("city");
        	// The incoming codes are kept in selectedLocation, but the tapped row overwrites them
        	// before they are read.
        	selectedLocation = intentBundle.getString("codes");
        }
        
        final Uri contentUri = DatabaseMetaData.LocationTableMetadata.ContentUri;
        
        final String selection;
        final String[] selectionArguments;
        
        // The city is matched as a substring: "Milano" becomes "%Milano%", so any city value
        // containing it matches. With no city, the query returns every location.
        if (!TextUtils.isEmpty(selectedCity))
        {
        	selection = "city LIKE ?";
        	selectionArguments = new String[1]; 
        	selectionArguments[0] = "%" + selectedCity + "%";
        }
        else
        {
        	selection = null;
        	selectionArguments = null;
        }
        
        locationCursor = managedQuery(contentUri, null, selection, selectionArguments, null);
                
        // The freshness check is asked for the selected city, so the result depends on which city
        // was passed in.
        if (!Cache.Reader.isLocationInfoCacheUpdated(selectedCity))
        {
        	showProgressDialog();
        	Cache.Updater.updateLocations(selectedCity, null, null, false, this);
        }
        else
        {
        	//Controllo sull'ossignità del risultato della ricerca dei luoghi in base allo scorrimento del cursore.
        	boolean nessunLuogoPresente = !locationCursor.moveToFirst();
        	
        	// moveToFirst returns false only on an empty cursor, so with an updated cache this
        	// means no venue matched.
        	if(nessunLuogoPresente)
    		{
    			final int resourceIdentifier = R.string.errorNoLocationAvailableForRequiredSearchCriteria;
    			showErrorDialogNoResults(resourceIdentifier);        			
    		}
        }
        
        locationListView = (ListView)findViewById(R.generic.generalListView);
        locationListView.setOnItemClickListener(this);
                
        final String[] from = new String[] {"name"};
        final int[] viewsID = new int[] {R.generic.listTextView};
        
        final SimpleCursorAdapter locationListAdapter = 
        	new SimpleCursorAdapter(this, 
        							R.layout.listviewrowwithtextview, 
        							locationCursor, 
        							from, 
        							viewsID);
                
        locationListView.setAdapter(locationListAdapter);
    }
    
	//-----------------------------------------------------------------
	// CacheLoadingObserver implementation
	
	public void loadingOfCacheFinished(final Uri contentUri, final int numberOfInsertedItems)
	{
		// Posted to the UI thread so the dialog calls run on the main thread, whichever thread
		// delivers the callback.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				dismissProgressDialog();
				
				//Controllo sull'ossignità del risultato della ricerca dei luoghi in base al numero di inserimenti nel database.
				if(numberOfInsertedItems <= 0)
				{
					// A zero or negative inserted count is reported as no results; a positive
					// count adds nothing, and the list is left to the cursor.
					final int resourceIdentifier = R.string.errorNoLocationAvailableForRequiredSearchCriteria;
					showErrorDialogNoResults(resourceIdentifier);
				}
			}
		});
	}
	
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
	
	//-----------------------------------------------------------------
	// OnItemListener implementation
	
	public void onItemClick(final AdapterView<?> parent, final View view, final int index, final long id)
	{
		final Intent resultIntent = new Intent();
		
		locationCursor.moveToPosition(index);
		
		// The codes column of the tapped row is returned together with its name; both are read
		// from the cursor after it is moved to the list index.
		selectedLocation = locationCursor.getString(locationCursor.getColumnIndex("codes"));
        
		resultIntent.putExtra("name", locationCursor.getString(locationCursor.getColumnIndex("name")));
		resultIntent.putExtra("codes", selectedLocation);
		
		setResult(RESULT_OK, resultIntent);
		
		finish();
	}
	
}
