/*
 * Shows one list of performances read from a content provider and opens a detail screen for the
 * tapped row. The list is chosen by a list name passed in the launching intent. onCreate reads the
 * extras, queries the provider, and then either asks the cache to refresh that list, with this
 * activity as observer, or reports an empty result. The two cache callbacks close the progress
 * dialog and report errors. The click handler shares the cursor with the adapter and moves it to
 * the tapped position before reading columns.
 */
package com.brarivel.vivaticket;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.brarivel.vivaticket.adapter.EventListAdapter;
import com.brarivel.vivaticket.cache.Cache;
import com.brarivel.vivaticket.cache.CacheLoadingObserver;
import com.brarivel.vivaticket.database.DatabaseMetaData;
import com.brarivel.vivaticket.utilities.CommonUtilities;

public class PerformListActivity extends ActivityWithWebServiceInteraction implements CacheLoadingObserver, AdapterView.OnItemClickListener {

	protected final static String IntentExtraTitle       = "Title";
	protected final static String IntentExtraPerformList = "PerformList";

	/**
	 * Set only from the intent extras, so it stays null when the activity is started without
	 * extras.
	 */
	private DatabaseMetaData.PerformTableMetadata.ListName performList;
	private Cursor                  performCursor;
	private SimpleCursorAdapter     performCursorAdapter;
	private ListView                performListView;


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generallistview);
		CommonUtilities.inizializzazioneEasyTracker(this);
		CommonUtilities.inizializzazioneCampaing(this);
		// Must run before the content URI is built, because that URI is derived from performList.
		loadParametersFromIntentExtras();

		final Uri contentUri = DatabaseMetaData.PerformTableMetadata.contentUriWithListName(this.performList);
		this.performCursor = this.managedQuery(contentUri, null, null, null, null);

		// When the cached list is stale, the empty-cursor check is skipped. The outcome arrives
		// later through loadingOfCacheFinished or loadingOfCacheFailed, and both close the dialog
		// shown here.
		if (Cache.Reader.isPerformListCacheUpdated(this.performList) == false) {
			Cache.Updater.updatePerformList(this.performList, this);
			this.showProgressDialog();
		} else if (this.performCursor.moveToFirst() == false) {
			this.showErrorDialogNoResults(R.string.errorNoEventsAvailable);
		}

		this.performListView    = (ListView) this.findViewById(R.generic.generalListView);
		this.performCursorAdapter = new EventListAdapter(this, this.performCursor, true);

		this.performListView.setAdapter(this.performCursorAdapter);
		this.performListView.setOnItemClickListener(this);
	}


	private void loadParametersFromIntentExtras() {
		final Intent intent      = this.getIntent();
		final Bundle intentExtra = intent.getExtras();

		if (intentExtra != null) {
			// valueOf needs the exact enum constant name, so a missing or unknown string makes it
			// throw and the activity fails to start.
			this.performList = DatabaseMetaData.PerformTableMetadata.ListName.valueOf(intentExtra.getString(PerformListActivity.IntentExtraPerformList));
			this.setTitle(intentExtra.getString(PerformListActivity.IntentExtraTitle));
		}
	}


	@Override
	public void loadingOfCacheFinished(final Uri contentUri, final int numberOfInsertedItems) {
		this.dismissProgressDialog();

		// A refresh that inserted zero rows, or reported a negative count, is handled the same way
		// as an empty list.
		if (numberOfInsertedItems <= 0) {
			this.showErrorDialogNoResults(R.string.errorNoEventsAvailable);
		}
	}


	@Override
	public void loadingOfCacheFailed(final Exception exception) {
		this.dismissProgressDialog();
		this.showErrorDialogWithWebServiceException(exception);
	}

	//	Questo mi seleziona il titolo della lista appena cliccata
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// The cursor must sit on the tapped row before the getInt calls below read the _ID and
		// event_id columns.
		PerformListActivity.this.performCursor.moveToPosition(position);

		final Intent eventoDettaglioIntent = new Intent();

		eventoDettaglioIntent.setClass(PerformListActivity.this.getBaseContext(), EventDetailsActivity.class);

		final Integer performID        = PerformListActivity.this.performCursor.getInt(PerformListActivity.this.performCursor.getColumnIndex(BaseColumns._ID));
		final Integer titleEventID        = PerformListActivity.this.performCursor.getInt(PerformListActivity.this.performCursor.getColumnIndex("event_id"));

		// The detail screen gets the row URI as a string plus the event id under "TitoloEvento".
		// For example, a performID of 42 gives the table content URI with /42 appended.
		eventoDettaglioIntent.putExtra("ContentUri", ContentUris.withAppendedId(DatabaseMetaData.PerformTableMetadata.ContentUri, performID).toString());
		eventoDettaglioIntent.putExtra("TitoloEvento", titleEventID);
		PerformListActivity.this.startActivity(eventoDettaglioIntent);
	}
	@Override
    protected void onStart() {
        super.onStart();
		// The tracking name is the title with every space removed, so "Prossimi eventi" becomes
		// "Prossimieventi".
		CommonUtilities.StartTrackView(this,PerformListActivity.this,getTitle().toString().trim().replaceAll(" ",""));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the StartTrackView call made in onStart.
        CommonUtilities.StopTrackView(this,PerformListActivity.this);
    }
}
