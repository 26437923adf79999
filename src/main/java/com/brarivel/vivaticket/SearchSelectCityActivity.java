/*
 * Lets the user pick a city from the local city table and returns the chosen name to the caller.
 * If the city cache is not updated, a download starts with this activity as observer, under a
 * progress dialog. The managed cursor is queried right away and backs the SimpleCursorAdapter, and
 * the tapped row is read from that cursor. Only the name extra is returned.
 */
package com.brarivel.vivaticket;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.brarivel.vivaticket.cache.Cache;
import com.brarivel.vivaticket.cache.CacheLoadingObserver;
import com.brarivel.vivaticket.database.DatabaseMetaData;

public class SearchSelectCityActivity extends ActivityWithWebServiceInteraction implements CacheLoadingObserver, AdapterView.OnItemClickListener
{
	private ListView cityListView;
    private Cursor cityCursor;
    
    public SearchSelectCityActivity()
    {
    	super();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.generallistview);
                        
        // The download starts before the query runs; the callbacks only close the dialog or show
        // the error, without checking how many cities arrived.
        if (!Cache.Reader.isCityCacheUpdated())
        {
        	showProgressDialog();
        	Cache.Updater.updateCityList(this);
        }
        
        cityListView = (ListView)findViewById(R.generic.generalListView);
        
        // Now create a cursor to contain the cities
        // Argomenti per le tabelle
        final Uri contentUri = DatabaseMetaData.CityTableMetadata.ContentUri;
        
        // All-null arguments fetch every column and row in the provider's default order.
        final String[] projection = null;
        final String selection = null;
        final String[] selectionArguments = null;
        final String sortOrder = null;
         
        // Get a cursor
        cityCursor = managedQuery(contentUri, projection, selection, selectionArguments, sortOrder);
        
        cityListView.setOnItemClickListener(this);
                
        final String[] from = new String[] {"name"};
        final int[] viewsID = new int[] {R.generic.listTextView};
        
        // An exception while building or attaching the adapter is caught here, and the list is
        // left without an adapter.
        try
        {
        	final SimpleCursorAdapter cityListAdapter = new SimpleCursorAdapter(this, 
															        R.layout.listviewrowwithtextview, 
															        cityCursor, 
															        from, 
															        viewsID);
        
        	cityListView.setAdapter(cityListAdapter);
        }
        catch(Exception e)
        {
        	e.toString();
        }
    }
    
	//-----------------------------------------------------------------
	// CacheLoadingObserver implementation
	
	public void loadingOfCacheFinished(final Uri contentUri, final int numberOfInsertedItems)
	{
		dismissProgressDialog();
	}
	
	public void loadingOfCacheFailed(final Exception exception)
	{
		dismissProgressDialog();
		
		showErrorDialogWithWebServiceException(exception);
	}
	
	//-----------------------------------------------------------------
	// OnItemListener implementation
	
	public void onItemClick(final AdapterView<?> parent, final View view, final int index, final long id)
	{
		final Intent resultIntent = new Intent();
		
		// The adapter is built on this cursor, so the list index is also the cursor row of the
		// tapped city.
		cityCursor.moveToPosition(index);
		
		final String cityName = cityCursor.getString(cityCursor.getColumnIndex("name"));
		
		// Only the name extra is returned with RESULT_OK; the caller gets no id.
		resultIntent.putExtra("name", cityName);
		
		setResult(RESULT_OK, resultIntent);
		
		finish();
	}
	
}
