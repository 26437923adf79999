/*
 * Lets the user pick a category and returns its _id and name to the calling activity as the
 * result. Categories are read from the local category table through a managed cursor bound to a
 * SimpleCursorAdapter. If the cache reports the category list as not updated, a download starts
 * with this activity as observer, and a progress dialog shows until a callback arrives. The tapped
 * row is read back from that same cursor.
 */
package com.brarivel.vivaticket;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.brarivel.vivaticket.cache.Cache;
import com.brarivel.vivaticket.cache.CacheLoadingObserver;
import com.brarivel.vivaticket.database.DatabaseMetaData;

public class SearchSelectCategoryActivity extends ActivityWithWebServiceInteraction implements CacheLoadingObserver, AdapterView.OnItemClickListener
{
	private ListView categoryListView;
    private Cursor categoryCursor;
    private int selectedCategory;
    
    public SearchSelectCategoryActivity()
    {
    	super();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.generallistview);
                        
        categoryListView = (ListView)findViewById(R.generic.generalListView);
        
        final Intent intent = getIntent();
        
        // The incoming _id defaults to -1 when the caller passes none; it is replaced by the
        // tapped row's _id before the result is sent.
        selectedCategory = intent.getIntExtra("_id", -1);
        
        // The query below runs whether or not an update was started; the callbacks only close the
        // dialog and do not requery.
        if (!Cache.Reader.isCategoryCacheUpdated())
        {
        	showProgressDialog();
        	Cache.Updater.updateCategoryList(this);
        }
        
        // Now create a simple cursor adapter and set it to display
        // "_id" must be in the projection: SimpleCursorAdapter requires a column with that name
        // even though only "name" is shown.
        final String[] projection = new String[]
         {
        		"name",
        		"_id"
         };            
         
        // Argomenti per l'oggetto cursor
        final Uri contentUri = DatabaseMetaData.CategoryTableMetadata.ContentUri;
         
        final String selection = null;
        final String[] selectionArguments = null;
        final String sortOrder = null;
         
        // Get a cursor
        categoryCursor = managedQuery(contentUri, projection, selection, selectionArguments, sortOrder);
         
        // List of columns the content provider returns which we want to bind to the UI
        final String[] FROM = new String[]
         {
        		"name"
         };
         
        // View definitions in the UI we wish to bind the columns to
        final int[] TO = new int[] {R.generic.listTextView};
         
        // Binds the name column to the row's text view in the listviewrowwithtextview layout.
        final ListAdapter categoryCursorAdapter = new SimpleCursorAdapter(this,
                        R.layout.listviewrowwithtextview,
                        categoryCursor, //cursor (occorrenze)
                        FROM,
                        TO);
 
        categoryListView.setAdapter(categoryCursorAdapter);
        categoryListView.setOnItemClickListener(this);
    }
    
	//-----------------------------------------------------------------
	// CacheLoadingObserver implementation
	
	public void loadingOfCacheFinished(final Uri contentUri, final int numberOfInsertedItems)
	{
		// Only closes the dialog; the inserted count is not checked.
		dismissProgressDialog();
	}
	
	public void loadingOfCacheFailed(final Exception exception)
	{	
		dismissProgressDialog();
		
		showErrorDialogWithWebServiceException(exception);
	}

	//-----------------------------------------------------------------
	// OnItemListener implementation
	
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		final Intent resultIntent = new Intent();
		
		// The adapter is backed by this same cursor, so list positions match cursor rows and
		// moving the cursor selects the tapped category.
		categoryCursor.moveToPosition(position);
		
		selectedCategory = categoryCursor.getInt(categoryCursor.getColumnIndex("_id"));
        
		resultIntent.putExtra("_id", selectedCategory);
		
		final String categoryName = categoryCursor.getString(categoryCursor.getColumnIndex("name"));
		
		resultIntent.putExtra("name", categoryName);
		
		// The caller receives RESULT_OK with _id and name extras, and finishing returns straight
		// to it.
		setResult(RESULT_OK, resultIntent);
		
		finish();
	}
	
}
