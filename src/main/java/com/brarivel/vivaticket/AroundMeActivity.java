/*
 * Shows events near the device's position in an expandable list grouped by city. On create it
 * clears cached titles and their update-time records, opens a cursor of distinct cities and shows
 * a progress dialog. onStart connects a Play services location client, and its onConnected
 * callback requests high-accuracy updates. A non-null location update calls getLocation, which
 * stores the coordinates and asks Cache.Updater to load titles around them; updates are then
 * removed. The cache answers through loadingOfCacheFinished or loadingOfCacheFailed, which dismiss
 * the dialog and then either notify the cities URI so the tree refreshes or show an error; tapping
 * an event opens EventDetailsActivity.
 */
package com.brarivel.vivaticket;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.brarivel.vivaticket.adapter.EventTreeAdapter;
import com.brarivel.vivaticket.cache.Cache;
import com.brarivel.vivaticket.cache.CacheLoadingObserver;
import com.brarivel.vivaticket.database.DatabaseMetaData;
import com.brarivel.vivaticket.utilities.CommonUtilities;
import com.brarivel.vivaticket.utilities.LocationUtils;
import com.brarivel.vivaticket.utilities.SearchSelection;
import com.brarivel.vivaticket.webservice.VivaTicketServer;

import java.util.Date;
import java.util.List;

/**
 * One object serves as the LocationClient's connection and failure listener, the location listener
 * for updates, the cache loading observer and the list's child click listener.
 */
@SuppressWarnings("deprecation")
public class AroundMeActivity extends ActivityWithWebServiceInteraction implements CacheLoadingObserver,
		ExpandableListView.OnChildClickListener,
		LocationListener, GooglePlayServicesClient.ConnectionCallbacks,GooglePlayServicesClient.OnConnectionFailedListener

{
	
	public String latitudine;
	public String longitudine;
	SharedPreferences mPrefs;
    SharedPreferences.Editor mEditor;
    public LocationClient mLocationClient;
	private SimpleCursorTreeAdapter eventiAdapter;
	private ExpandableListView eventiListView;
	private Integer selectedCategoryIdentifier;
	private String selectedCategoryName;
	private String selectedCity;
	private String selection;
	private String[] selectionArguments;
	private String selectedTitleOrArtist;
	private String selectedLocationCodes;

	public String nomeRicercaSalvata;
	private static final int RICERCA_SALVATA = 100;
	private List<SearchSelection> filtriList;
	private ArrayAdapter<SearchSelection> filtroArrayAdapter;
	private Date selectedDate;
	private VivaTicketServer.TimeInterval selectedTimeInterval;
	String[] periodoArray;
	Spinner periodoSpinnerView;

	private Cursor citiesCursor;
	public String luogoStringa = "";
	public String PeriodoStringa = "";
	public String selectedDateStringa = "";


	/**
	 * Context menu item ids for the filter list; onContextItemSelected acts only on REMOVE.
	 */
	private static final int REMOVE = 2;
	private static final int CANCEL = 1;

	/**
	 * Last fix stored by getLocation and passed to the cache updater; both are 0.0 until the first
	 * fix.
	 */
	private double myLatitude;
	private double myLongitude;
	/**
	 * Written under KEY_UPDATES_REQUESTED in onPause and read back in onResume; startUpdates and
	 * stopUpdates change it.
	 */
	boolean mUpdatesRequested = false;
	private static final String TAG_LAT = "lat=";
	private static final String TAG_LON = "lon=";
	/**
	 * Built in init; requestLocationUpdates reads it, so init must run before the client connects
	 * in onStart.
	 */
	private LocationRequest mLocationRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchevents);
		
		CommonUtilities.inizializzazioneEasyTracker(this);
		CommonUtilities.inizializzazioneCampaing(this);
		
		// The LIKE pattern matches every cache name that begins with TitleListCache, whatever
		// follows it; the same delete runs again in getLocation, onResume, onPause and onRestart.
		String where = "cachename LIKE 'TitleListCache%'";
		getContentResolver().delete(
				DatabaseMetaData.UpdateTimeTableMetadata.ContentUri, where,
				null);
		
		// A null where clause deletes every title row, so the tree starts empty and is filled only
		// by the location-based load.
		getContentResolver().delete(DatabaseMetaData.TitleTableMetadata.ContentUri, null, null);

		// Opened before the adapter is built because it is passed to EventTreeAdapter, a
		// SimpleCursorTreeAdapter.
		citiesCursor = getCitiesCursor();
		
		// Stays up until a cache callback dismisses it, or until a connection failure that has no
		// resolution.
		showProgressDialogAroundMe(this);
		
		
		// Must come before onStart, which connects the LocationClient created here.
		init();
		setTitle(R.string.AroundMe);
		
		
		eventiAdapter = new EventTreeAdapter(this,
				citiesCursor, selection,
				selectionArguments);
		// Replaces the layout set at the top of onCreate; the list must be looked up after this
		// call, since findViewById searches the current content view.
		setContentView(R.layout.generaltreelistview);
		eventiListView = (ExpandableListView) findViewById(R.generic.expandableListView);
		eventiListView.setAdapter(eventiAdapter);
		eventiListView.setOnChildClickListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	/**
	 * Sets up location requests every 5 s, no faster than every 1 s, at high accuracy, then opens
	 * the preferences and creates the client with this activity as both listeners; it does not
	 * connect the client.
	 */
	public void init()
	{   
	    // Create a new global location parameters object
	    mLocationRequest = LocationRequest.create();
	    /*
	     * Set the update interval
	     */
	    mLocationRequest.setInterval(5000L);
	    // Use high accuracy
	    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	    // Set the interval ceiling to one second
	    mLocationRequest.setFastestInterval(1000L);
	    
	    // Start with updates turned off
	    mUpdatesRequested = false;
	    // Get a handle to the default shared preferences file
	    mPrefs = getSharedPreferences(
	            "com.example.android.location.SHARED_PREFERENCES",
	            Context.MODE_PRIVATE);
	    // Get a SharedPreferences editor
	    mEditor = mPrefs.edit();
	    mLocationClient = new LocationClient(this, this, this);

	    }
	
	
	/**
	 * Returns true only when Play services are available, the client is connected and a last
	 * location exists; only then are the coordinates stored and the title load started, whose
	 * outcome arrives later through the observer callbacks.
	 */
	public boolean getLocation() {

		String where = "cachename LIKE 'TitleListCache%'";
		getContentResolver().delete(
				DatabaseMetaData.UpdateTimeTableMetadata.ContentUri, where,
				null);
		

		boolean clientConnected = mLocationClient.isConnected();
		if (servicesConnected() && clientConnected) {
			Location currentLocation = mLocationClient.getLastLocation();
			
			// getLastLocation can return null when no fix is known; the method then returns false
			// and loads nothing.
			if (currentLocation != null) {
				LocationUtils.getLatLng(this, currentLocation);
				setMyLatitude(currentLocation.getLatitude());
				setMyLongitude(currentLocation.getLongitude());
				// Passes this activity as the CacheLoadingObserver that receives the finished or
				// failed callback.
				Cache.Updater.updateTitleInfoFromAroundMe(getMyLatitude(),
						getMyLongitude(), this);

				return true;
			}
		}
		return false;

	}

	/*
	 * Called when the Activity becomes visible.
	 */
	@Override
	protected void onResume() {
	    // A stored choice is reused; on first run false is written so that later reads find the
	    // key.
	    super.onResume();
	    // If the app already has a setting for getting location updates, get it
	    if (mPrefs.contains("com.example.android.location.KEY_UPDATES_REQUESTED")) {
	        mUpdatesRequested = mPrefs.getBoolean("com.example.android.location.KEY_UPDATES_REQUESTED", false);
	    // Otherwise, turn off location updates until requested
	    } else {
	        mEditor.putBoolean("com.example.android.location.KEY_UPDATES_REQUESTED", false);
	        mEditor.commit();
	    }
	    
	    String where = "cachename LIKE 'TitleListCache%'";
	    getContentResolver().delete(DatabaseMetaData.UpdateTimeTableMetadata.ContentUri, where, null);
	    

	}
	
	/**
	 * Request code 9000 is the one passed to startResolutionForResult in onConnectionFailed;
	 * whether or not the user resolved the problem, the result is only logged and no reconnect is
	 * attempted here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	          // Decide what to do based on the original request code
	          switch (requestCode) {
	              case 9000 :
	                  switch (resultCode) {
	                      case Activity.RESULT_OK :
	                          Log.d("LocationSample", getString(R.string.resolved));
	                          Log.d("LocationSample", getString(R.string.unknown_activity_request_code,
	                                  requestCode));
	                          return;
	                      default :
	                    	  Log.d("LocationSample", getString(R.string.no_resolution));
	                          Log.d("LocationSample", getString(R.string.unknown_activity_request_code,
	                                  requestCode));
	                          return;
	              }
	              default :
	               Log.d("LocationSample", getString(R.string.unknown_activity_request_code,
	                          requestCode));
	          break;
	          }
	}
	
	@Override
	protected void onPause() {
	    // Save the current setting for updates
	      mEditor.putBoolean("com.example.android.location.KEY_UPDATES_REQUESTED", mUpdatesRequested);
	      // commit writes synchronously, so the flag is saved before the activity leaves the
	      // foreground.
	      mEditor.commit();
	      
	      String where = "cachename LIKE 'TitleListCache%'";
	      getContentResolver().delete(DatabaseMetaData.UpdateTimeTableMetadata.ContentUri, where, null);

	    super.onPause();
	}
	
	@Override
	protected void onRestart(){
		// onRestart runs before onStart, so titles and update times are cleared before the client
		// reconnects and a new load is requested.
		super.onRestart();
		String where = "cachename LIKE 'TitleListCache%'";
	    getContentResolver().delete(DatabaseMetaData.UpdateTimeTableMetadata.ContentUri, where, null);
	    getContentResolver().delete(DatabaseMetaData.TitleTableMetadata.ContentUri, null, null);

		}

	/**
	 * Returns true only when Play services report SUCCESS; in every other case it returns false,
	 * and a toast appears only when getErrorDialog can build a dialog for that code.
	 */
	private boolean servicesConnected() {
        // Check that Google Play services is available
        int resultCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            // Log the status
            Log.d("LocationSample", getString(R.string.play_services_available));
            // Continue
            return true;
        // Services not available, so get an error dialog
        } else {
        	 
        	Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
            		resultCode,
            		this,
            		0);
        				
        				if (errorDialog != null) {
                    	Toast.makeText(this,
    							getString(R.string.play_services_NotAvailable), Toast.LENGTH_LONG)
    							.show();
        				
                    }
        	return false;
        }
    
	 }
	
	 /**
	  * Records the request and starts updates only when Play services are available.
	  */
	 public void startUpdates() {
	        mUpdatesRequested = true;
	        if (servicesConnected()) {
	            startPeriodicUpdates();
	        }
	    }
	 
	  /**
	   * Takes a View so it can serve as a layout click handler; it is the counterpart of
	   * startUpdates.
	   */
	  public void stopUpdates(View v) {
	        mUpdatesRequested = false;
	        if (servicesConnected()) {
	            stopPeriodicUpdates();
	        }
	    }
	  
	 private void startPeriodicUpdates() {

		 mLocationClient.requestLocationUpdates(mLocationRequest, this);
	 }
	 
	
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		AdapterView.AdapterContextMenuInfo info;
		switch (item.getItemId()) {
		case REMOVE:
			// position indexes filtriList, so that list must keep the same order as the adapter
			// the menu was opened on.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int position = info.position;
			SearchSelection selectedSearchSelection = filtriList.get(position);
			// Clearing the selected value removes the filter; notifyDataSetChanged redraws the row
			// without it.
			selectedSearchSelection.setSelectedValue(null);
			filtroArrayAdapter.notifyDataSetChanged();
			return true;
	
		}
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only adapter-backed views supply a position; items are added only for a filter with a
		// selected value, since otherwise there is nothing to remove.
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = info.position;
			SearchSelection selectedSearchSelection = filtriList.get(position);
			if (selectedSearchSelection.getSelectedValue() != null) {
				menu.setHeaderTitle(selectedSearchSelection.getName());
				menu.add(Menu.NONE, REMOVE, Menu.NONE, R.string.deleteSearchSelection);
				menu.add(Menu.NONE, CANCEL, Menu.NONE, R.string.cancel);
			}
		}
	}

	/*
	 * Called when the Activity becomes visible.
	 */
	
	@Override
	protected void onStart() {
	    // Connecting leads, asynchronously, to onConnected or onConnectionFailed.
	    super.onStart();
	    // Connect the client.
	    mLocationClient.connect();
	    CommonUtilities.StartTrackView(this, this, "");
	}		

	/*
	 * Called when the Activity is no longer visible.
	 */
	@Override
	protected void onStop() {
	    // Disconnecting the client invalidates it.
		if(mLocationClient.isConnected()){
	    // removeLocationUpdates is called only while the client is connected; disconnect then
	    // releases it, and onStart connects it again.
	    stopPeriodicUpdates();	
		}
		mLocationClient.disconnect();
		super.onStop();
		CommonUtilities.StopTrackView(this, this);
	}
	
	private void stopPeriodicUpdates() {
	    mLocationClient.removeLocationUpdates(this);	    
	}
	
	
	
	/*
	 * Called by Location Services if the attempt to Location Services fails.
	 */
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// With a resolution, Play services opens a screen whose result returns to onActivityResult
		// with code 9000, and the progress dialog stays up on that path. Without one, the dialog
		// is dismissed and a toast reports that services are unavailable.
		if (connectionResult.hasResolution()) {
	         try {
	             connectionResult.startResolutionForResult(this,9000);
	         } catch (IntentSender.SendIntentException e) {
	             e.printStackTrace();
	         }
	     } else {
	    	 dismissProgressDialog();
	    	 Toast.makeText(this, getString(R.string.play_services_NotAvailable), Toast.LENGTH_LONG).show();
	     }
	}
	
	/**
	 * Updates start as soon as the client connects, whatever mUpdatesRequested holds.
	 */
	@Override
    public void onConnected(Bundle bundle) {
        // Start receiving location updates
       startPeriodicUpdates();
    }

    /**
     * Called by Location Services if the connection to the
     * location client drops because of an error.
     */
    @Override
    public void onDisconnected() {
    }
  
    
	/**
	 * The delivered location is only tested for null, and getLocation reads the client's last
	 * location instead. Updates are removed after each non-null fix whatever getLocation returned,
	 * so another load needs a new connection or a call to startUpdates.
	 */
	@Override
    public void onLocationChanged(Location location) {

        // Load the events around the new location, then stop the updates
        if (location != null) {
        	 
        	getLocation();
        	stopPeriodicUpdates();
        }
    }
	
	/**
	 * managedQuery ties the cursor to the activity's lifecycle and filters with the selection
	 * fields; the notifyChange on this same URI in loadingOfCacheFinished signals the newly loaded
	 * rows.
	 */
	private Cursor getCitiesCursor() {
		Uri uri = DatabaseMetaData.TitleTableMetadata.DistinctCitiesContentUri;
		final String[] PROJECTION = null;
		Cursor cursor = managedQuery(uri, PROJECTION, selection,
				selectionArguments, null);
		return cursor;
	}


/**
 * Wraps a ready-made Play services dialog; onCreateDialog returns whatever setDialog stored, or
 * null if it was never called.
 */
public static class ErrorDialogFragment extends DialogFragment {
        // Global field to contain the error dialog
        private Dialog mDialog = null;
        // Set the dialog to display
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }
        // Return a Dialog to the DialogFragment.
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mDialog;
        }
    }

	/**
	 * Callback to update view when all title in cache are loaded
	 */
	@Override
	public void loadingOfCacheFinished(Uri contentUri, final int numberOfInsertedItems) {
		// Posted to the UI thread because the work dismisses and shows dialogs.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissProgressDialog();
				// A count of zero shows the no-events error; any positive count, for example 12,
				// notifies the distinct-cities URI so cursors on it can reload.
				if (numberOfInsertedItems > 0) {
					getContentResolver()
							.notifyChange(
									DatabaseMetaData.TitleTableMetadata.DistinctCitiesContentUri,
									null);
				} else {
					showErrorDialogNoResults(R.string.errorNoEventsAvailableForRequiredSearchCriteria);
				}
			}
		});
	}

	/**
	 * Callback to notify the user in case of a problem during the
	 * synchronization of the cache
	 */
	@Override
	public void loadingOfCacheFailed(final Exception exception) {
		// Also run on the UI thread; the exception is passed unchanged to the web-service error
		// dialog.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissProgressDialog();
				showErrorDialogWithWebServiceException(exception);
			}
		});
	}
	
	/**
	 * Builds a Play services error dialog with request code 9000 and, when one is returned, wraps
	 * it in an ErrorDialogFragment.
	 */
	private void showErrorDialog(int errorCode) {
	        // Get the error dialog from Google Play services
		
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
	                errorCode,
	                this,
	                9000);
	        // If Google Play services can provide an error dialog
	        if (errorDialog != null) {
	            // Create a new DialogFragment in which to show the error dialog
	            ErrorDialogFragment errorFragment =
	                    new ErrorDialogFragment();
	            // Set the dialog in the DialogFragment
	            errorFragment.setDialog(errorDialog);
	
		}
		
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// getChild returns the child cursor already moved to the tapped row, so the _id read below
		// belongs to that event.
		Cursor child = eventiAdapter.getChild(groupPosition, childPosition);

		Intent eventoDettaglioIntent = new Intent();
		eventoDettaglioIntent.setClass(this.getBaseContext(),
				EventDetailsActivity.class);

		Integer titleID = child.getInt(child
				.getColumnIndex("_id"));

		// An _id of 42, for example, gives the title content URI with /42 appended; both the id
		// and this URI are sent as extras.
		Uri uri = ContentUris.withAppendedId(
				DatabaseMetaData.TitleTableMetadata.ContentUri,
				titleID.intValue());

		eventoDettaglioIntent.putExtra("TitoloEvento", titleID.intValue());
		eventoDettaglioIntent.putExtra("ContentUri", uri.toString());
		eventoDettaglioIntent.putExtra("isAPerform", false);

		startActivity(eventoDettaglioIntent);
		// Returning true marks the click as handled.
		return true;
	}

	public double getMyLatitude() {
		return myLatitude;
	}

	public void setMyLatitude(double myLatitude) {
		this.myLatitude = myLatitude;
	}

	public double getMyLongitude() {
		return myLongitude;
	}

	public void setMyLongitude(double myLongitude) {
		this.myLongitude = myLongitude;
	}

}
