/*
 * Lists the events that match search criteria read from the launching intent, grouped by city in
 * an expandable list. readIntentExtras fills the selected fields. prepareCursorSelectionArguments
 * turns them into one SQL selection and argument array, and that pair filters both the
 * distinct-cities group cursor and the tree adapter's children. If the title cache is not current,
 * an update is requested with this activity as observer, and a progress dialog stays up until
 * loadingOfCacheFinished or loadingOfCacheFailed runs. Tapping a child opens the event detail
 * screen.
 */
package com.brarivel.vivaticket;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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

public class PushEventsResultActivity extends ActivityWithWebServiceInteraction implements CacheLoadingObserver, ExpandableListView.OnChildClickListener {
	private ExpandableListView eventiListView;
	
	private Integer selectedCategoryIdentifier;
	private String selectedLocationCodes;
	private String selectedCategoryName;
	private VivaTicketServer.TimeInterval selectedTimeInterval;
	private String selectedTitleOrArtist;
	private Date selectedDate;
	private String selectedCity;
	
	private Cursor citiesCursor;
	private String[] selectionArguments;
	private String selection;
	private SimpleCursorTreeAdapter eventiAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The order matters: the selection is built from the extras, and getCitiesCursor then
		// reads that selection.
		readIntentExtras();
		prepareCursorSelectionArguments();
		
		//delete all titles cache update info
		String whereClause = "cachename LIKE 'TitleListCache%'";
		// The LIKE pattern removes every update-time row whose cache name starts with
		// TitleListCache.
		getContentResolver().delete(DatabaseMetaData.UpdateTimeTableMetadata.ContentUri, whereClause, null);
		
		citiesCursor = getCitiesCursor();
		CommonUtilities.inizializzazioneEasyTracker(PushEventsResultActivity.this);
		CommonUtilities.inizializzazioneCampaing(PushEventsResultActivity.this);
		//check cache
		if(! Cache.Reader.isTitleCacheUpdated(null, selectedLocationCodes, selectedCity, selectedCategoryIdentifier, selectedTimeInterval, selectedDate, selectedTitleOrArtist))
		{
			Cache.Updater.updateTitleInfo(null, selectedLocationCodes, selectedCity, selectedCategoryIdentifier, selectedTimeInterval, selectedDate, selectedTitleOrArtist, this);
			//show progress dialog and wait for cache update
			showProgressDialog();
		}
		else if(!citiesCursor.moveToFirst()){
			// The cache is current but no city matches, so a no-results dialog is shown at once.
			showErrorDialogNoResults(R.string.errorNoEventsAvailableForRequiredSearchCriteria);		
		}
		
		setTitle(R.string.eventi);

		eventiAdapter = new EventTreeAdapter(PushEventsResultActivity.this, citiesCursor, selection, selectionArguments);
		
		//layout
		setContentView(R.layout.generaltreelistview);
	
		eventiListView = (ExpandableListView)findViewById(R.generic.expandableListView);
		eventiListView.setAdapter(eventiAdapter);
		eventiListView.setOnChildClickListener(this);	
	}
	
	@SuppressWarnings("unused")
	private void prepareCursorSelectionArguments()
	{	
		StringBuilder stringBuilder = new StringBuilder();
		List<String> selectionArgumentList = new ArrayList<String>();
		
		// Clauses are joined with " and ", and arguments are added in the same order as their '?'
		// placeholders, so the blocks must keep matching order.
		if(!TextUtils.isEmpty(selectedCategoryName))
		{
			stringBuilder.append(String.format("%s = ?", "category"));
			selectionArgumentList.add(selectedCategoryName);
		}
		
		if(!TextUtils.isEmpty(selectedCity))
		{
			if(stringBuilder.length() > 0)
			{
				stringBuilder.append(" and ");
			}
			
			stringBuilder.append(String.format("%s = ?", "city"));
			selectionArgumentList.add(selectedCity);
		}
		
		if(!TextUtils.isEmpty(selectedLocationCodes))
		{
			if(stringBuilder.length() > 0)
			{
				stringBuilder.append(" and ");
			}
			// Location codes are separated by ';' and OR-ed inside parentheses. For example, "A;B"
			// becomes (locationcode = ? OR locationcode = ?) with arguments A and B.
			stringBuilder.append('(');
			StringTokenizer locationCodeTokenizer = new StringTokenizer(selectedLocationCodes, ";");
			int numberOfLocationCodes = 0;
			while (locationCodeTokenizer.hasMoreTokens()) {
				String locationCode = locationCodeTokenizer.nextToken();
				if (locationCode.length() > 0) {
					numberOfLocationCodes++;
					if (numberOfLocationCodes > 1) {
						stringBuilder.append(" OR ");
					}
					stringBuilder.append(String
							.format("%s = ?",
									"locationcode"));
					selectionArgumentList.add(locationCode);
				}
			}
			stringBuilder.append(')');
		}
		
		//prepare date period (if any)
		Date dateBegin = null;
		Date dateEnd = null;
		
		if(selectedDate != null)
		{
			dateBegin = selectedDate;
		}

		//filter on the begin date, if any
		if(dateBegin != null)
		{
			if(stringBuilder.length() > 0)
			{
				stringBuilder.append(" and ");
			}
			// The millisecond value is written into the SQL text, and Locale.US keeps its digits
			// ASCII. The clause keeps events whose datebegin is on or before the selected date.
			stringBuilder.append(String.format(Locale.US, "%s <= %d",
					"datebegin", dateBegin.getTime()));
		}
		
		if (!TextUtils.isEmpty(this.selectedTitleOrArtist)) {
			if(stringBuilder.length() > 0)
			{
				stringBuilder.append(" and ");
				}
			// Both the artist and the title are matched as substrings with the same %value%
			// argument; the parentheses keep the OR from escaping the and-chain.
			stringBuilder.append(String.format("(%s LIKE ?", "artist"));
			selectionArgumentList.add("%" + this.selectedTitleOrArtist + "%");
			stringBuilder.append(" or ");
			stringBuilder.append(String.format("%s LIKE ?)", "title"));
			selectionArgumentList.add("%" + this.selectedTitleOrArtist + "%");
		}
		
		// A default window applies when an interval came without a date, or when nothing else was
		// filtered; a missing interval becomes Month.
		if((selectedTimeInterval != null && selectedDate == null) || stringBuilder.length() == 0)
		{
			Calendar calendar = Calendar.getInstance();
			// Sets the time to local midnight today. Only the upper bound of the window becomes a
			// clause.
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			dateBegin = calendar.getTime();
			
			long addition = 0;
			if(selectedTimeInterval == null)
			{
				selectedTimeInterval = VivaTicketServer.TimeInterval.Month;
			}
			//add time
			switch (selectedTimeInterval) {
				case Week:
					addition = 7;
					break;
					
				case Month:
					addition = 30;
					break;
					
				default:
					break;
			}
			//to millesecond
			addition *= (24*60*60*1000);
			dateEnd = new Date(dateBegin.getTime() + addition);	
			if(stringBuilder.length() > 0)
			{
				stringBuilder.append(" and ");
			}
			stringBuilder.append(String.format(Locale.US, "%s <= %d", "datebegin", dateEnd.getTime()));
		}
		
		//set selection
		String selection = null;
		String[] selectionArgs = null;
		if(stringBuilder.length() > 0)
		{
			selection = stringBuilder.toString();
		}
		
		if(selectionArgumentList.size() > 0)
		{
			selectionArgs = new String[selectionArgumentList.size()];
			selectionArgumentList.toArray(selectionArgs);
		}
		
		this.selection = selection;
		this.selectionArguments = selectionArgs;
	}
	
	private Cursor getCitiesCursor()
	{
		Uri uri = DatabaseMetaData.TitleTableMetadata.DistinctCitiesContentUri;
		String[] projection = null;
		return managedQuery(uri, projection, selection, selectionArguments, null);
	}
	
	
	private void readIntentExtras()
	{
		Intent intent = getIntent();
		Bundle intentExtra = intent.getExtras();
		
		if(intentExtra != null)
		{
			//determina il tipo di ricerca da produrre
			selectedCategoryIdentifier = intentExtra.getInt("CategoryIdentifier", -1);
			if(selectedCategoryIdentifier < 0)
			{
				selectedCategoryIdentifier = null;
			}
			
			selectedCity = intentExtra.getString("city");
			selectedLocationCodes = intentExtra.getString("locationcode");
			selectedCategoryName = intentExtra.getString("category");

			String timeIntervalString = intentExtra.getString("TimeInterval");
			if(! TextUtils.isEmpty(timeIntervalString))
			{
				// valueOf throws if the extra is not a TimeInterval constant name.
				selectedTimeInterval = VivaTicketServer.TimeInterval.valueOf(timeIntervalString);
			}
			
			long dateBeginInMilliseconds = intentExtra.getLong("datebegin", -1);
			// A missing or non-positive datebegin leaves selectedDate null.
			if(dateBeginInMilliseconds > 0)
			{
				selectedDate = new Date(dateBeginInMilliseconds);
			}

			selectedTitleOrArtist = intentExtra.getString("TitleOrArtist");
		}
	}
	
	@Override
	public void loadingOfCacheFinished(Uri contentUri, final int numberOfInsertedItems) {
		// The work is posted with runOnUiThread so the dialog and notify calls run on the UI
		// thread, whatever thread the cache calls back on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialog();
				
				if(numberOfInsertedItems > 0)
				{
					// Notifying the distinct-cities URI lets cursors observing it reload with the
					// new rows; zero inserted items shows the no-results dialog instead.
					getContentResolver().notifyChange(DatabaseMetaData.TitleTableMetadata.DistinctCitiesContentUri, null);
				}
				else
				{
					showErrorDialogNoResults(R.string.errorNoEventsAvailableForRequiredSearchCriteria);
				}
			}
		});
	}

	@Override
	public void loadingOfCacheFailed(final Exception exception) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialog();
				showErrorDialogWithWebServiceException(exception);
			}
		});
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// The adapter returns the child cursor positioned on the tapped event; its _id builds the
		// title URI passed to the detail screen.
		Cursor selectedChild = eventiAdapter.getChild(groupPosition, childPosition);
		
		Intent eventoDettaglioIntent = new Intent();
		eventoDettaglioIntent.setClass(getBaseContext(), EventDetailsActivity.class);
		
		Integer idEvento = selectedChild.getInt(selectedChild.getColumnIndex("_id"));
		Uri eventUri = ContentUris.withAppendedId(DatabaseMetaData.TitleTableMetadata.ContentUri, idEvento);
		
		eventoDettaglioIntent.putExtra("TitoloEvento", idEvento.intValue());
		eventoDettaglioIntent.putExtra("ContentUri", eventUri.toString());
		eventoDettaglioIntent.putExtra("isAPerform", false);
		
		startActivity(eventoDettaglioIntent);
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();	
		CommonUtilities.StartTrackView(this, PushEventsResultActivity.this, "");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		CommonUtilities.StopTrackView(this, PushEventsResultActivity.this);
	}
}
