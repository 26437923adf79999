/*
 * Lets the user choose ticket quantities for one show, then starts a booking for them. onCreate
 * reads the title URI and either a show URI or a perform URI from the intent, starts the price
 * download and fills the header from the content provider. Both XML replies come back through
 * xmlParsingFinished, and the waitingForTicketPrices flag decides whether a reply is parsed as
 * prices or as a booking. Counts are edited in SelectNumberOfTickets and written back into the
 * adapter's TicketReduction objects, with a running total kept in step. The proceed button checks
 * that exactly one zone has tickets within its limit, requests best seats, and on the reply stores
 * the transaction and opens UserInfoActivity.
 */
package com.brarivel.vivaticket;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.brarivel.CommonDialogs;
import com.brarivel.vivaticket.adapter.PriceMacrozoneExpandableListAdapter;
import com.brarivel.vivaticket.booking.BookingTransactionManager;
import com.brarivel.vivaticket.webservice.ResultParser;
import com.brarivel.vivaticket.webservice.VivaTicketServer;
import com.brarivel.vivaticket.webservice.replies.ReplyErrorException;
import com.brarivel.vivaticket.webservice.tickets.BookingTransaction;
import com.brarivel.vivaticket.webservice.tickets.PriceMacrozone;
import com.brarivel.vivaticket.webservice.tickets.PriceZone;
import com.brarivel.vivaticket.webservice.tickets.Seat;
import com.brarivel.vivaticket.webservice.tickets.ShowPrices;
import com.brarivel.vivaticket.webservice.tickets.ShowSeatRequest;
import com.brarivel.vivaticket.webservice.tickets.TicketReduction;
import com.brarivel.xml.XMLDowload;

import java.math.BigDecimal;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

/**
 * The activity is its own button, child-click, group-click and download listener, so every
 * callback arrives here and works on the fields below.
 */
public class BuyEventActivity extends ActivityWithWebServiceInteraction implements
		View.OnClickListener, XMLDowload.Delegate,
		ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener {

	/**
	 * onActivityResult matches this code to recognise replies from SelectNumberOfTickets.
	 */
	private static final int SelectNumberOfTicketsRequestCode = 1;
	private static final int ShowInfoMenuID = Menu.FIRST;
	/**
	 * The context menu ids follow ShowInfoMenuID (Menu.FIRST, FIRST+1, FIRST+2), so all three ids
	 * are distinct.
	 */
	private static final int CancelContextMenu = Menu.FIRST + 1;
	private static final int RemoveTicketsContextMenu = CancelContextMenu + 1;
	/**
	 * The title URI is read without a check. Every lookup uses the show URI when present and
	 * otherwise falls back to the perform URI, so one of those two extras must be supplied.
	 */
	protected static final String IntentExtraTitleUri = "TitleUri";
	protected static final String IntentExtraPerformUri = "PerformUri";
	protected static final String IntentExtraShowUri = "ShowUri";
	protected static final String IntentExtraTransactionUri = "TransactionUri"; 
	/**
	 * Routes the next reply in xmlParsingFinished: true while the price list is pending, false
	 * once the best-seat request is sent. A single flag serves both requests, so only one download
	 * should be in flight at a time.
	 */
	private boolean waitingForTicketPrices;	
	
	private Uri peformUri;
	private Uri titleUri;
	
	private Uri showUri;
	
	/**
	 * Set only when the price reply is processed. Validation, zone selection and reduction-name
	 * extraction all read it.
	 */
	private List<PriceMacrozone> macrozones;
	private ExpandableListView macrozonesExpandableListView;
	private PriceMacrozoneExpandableListAdapter adapter;
	
	SharedPreferences prefs;
	Intent activityIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buyevent);
		// Must run first, because downloadTicketPrices and displayEventInfoInGUI both read the
		// URIs it sets.
		readIntentExtras();
		downloadTicketPrices();
		displayEventInfoInGUI();	
		
		// processPricesAndUpdateGUI uses adapter and the list view, so the price reply must not be
		// delivered before these lines have run.
		adapter = new PriceMacrozoneExpandableListAdapter();
		macrozonesExpandableListView = (ExpandableListView)findViewById(R.id.macrozonesListView);		
		macrozonesExpandableListView.setAdapter(adapter);
		macrozonesExpandableListView.setOnChildClickListener(this);
		macrozonesExpandableListView.setOnGroupClickListener(this);
		// Enables the long-press menu built in onCreateContextMenu and handled in
		// onContextItemSelected.
		registerForContextMenu(macrozonesExpandableListView);
		Button acquistaButton;
		acquistaButton=(Button)findViewById(R.id.procedeButton);
		
		acquistaButton.setOnClickListener(this);
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent){
		// Only results confirmed with RESULT_OK from the ticket-count screen are applied, so a
		// cancelled picker leaves the counts untouched.
		if(resultCode==RESULT_OK && requestCode==SelectNumberOfTicketsRequestCode){
	    	// These indices are the group and child positions that onChildClick put into the
	    	// intent, so they point back to the same reduction.
	    	int macroZoneIndex = resultIntent.getIntExtra("macrozoneindex",0);
	    	int zoneAndReductionIndex = resultIntent.getIntExtra("zoneandreductionindex",0);
	    	int numberOfTicketsSelected =resultIntent.getIntExtra("numberofticketsselected",0); 
	    	TicketReduction reduction = adapter.getReduction(macroZoneIndex, zoneAndReductionIndex);
			// The shared total is adjusted by the difference rather than recomputed: if this
			// reduction's price goes from 20 to 30, then 10 is added.
			BigDecimal oldTotal = reduction.getRequiredTicketsPrice();
			reduction.setRequiredTickets(numberOfTicketsSelected);
			BigDecimal newTotal = reduction.getRequiredTicketsPrice();
			BigDecimal diffence = newTotal.subtract(oldTotal);
			adapter.addToTicketsTotal(diffence);			
	    }
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.procedeButton:
			verifyDataAndDownloadTransactionInfo();
			break;
		}
	}

	private void readIntentExtras(){
		Intent intent = getIntent();
		String titleUriPath = intent.getStringExtra(IntentExtraTitleUri);
		// The title URI is parsed unconditionally. The other two are parsed only when non-empty,
		// so a missing extra leaves its field null.
		titleUri = Uri.parse(titleUriPath);
		String performUriPath = intent.getStringExtra(IntentExtraPerformUri);
		if(!TextUtils.isEmpty(performUriPath)){
			peformUri = Uri.parse(performUriPath);
		}
		String showUriPath = intent.getStringExtra(IntentExtraShowUri);
		if(!TextUtils.isEmpty(showUriPath)){
			showUri = Uri.parse(showUriPath);
		}	
	}
	private void displayEventInfoInGUI(){
		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		TextView locationNameTextView = (TextView)findViewById(R.id.locationNameTextView);
		TextView cityTextView = (TextView)findViewById(R.id.cityTextView);		
		TextView dateTimeTextView = (TextView)findViewById(R.id.dateTimeTextView);
		ImageView imageView = (ImageView)findViewById(R.id.imageView);
		
		ContentResolver contentResolver = getContentResolver();
		
		Cursor titleCursor;
		// recupero il titolo, la location, la città e l'immagine
		titleCursor = contentResolver.query(titleUri,null, null, null, null);
		// Only the first row is read, and columns are found by name.
		titleCursor.moveToFirst();
		String title = titleCursor.getString(titleCursor.getColumnIndex("title"));
		String locationName = titleCursor.getString(titleCursor.getColumnIndex("locationname"));
		String city = titleCursor.getString(titleCursor.getColumnIndex("city"));
		String imageURL = titleCursor.getString(titleCursor.getColumnIndex("imageurl"));
		titleCursor.close();
		long dateTimeInMilliseconds;
		// The show row stores the time as "datetime" and the perform row as "showdatetime", both
		// in epoch milliseconds.
		if(showUri != null){
			Cursor showCursor = contentResolver.query(showUri,null, null, null, null);
			showCursor.moveToFirst();
			dateTimeInMilliseconds = showCursor.getLong(showCursor.getColumnIndex("datetime"));
			showCursor.close();
		}
		else{
			Cursor performCursor = contentResolver.query(peformUri,null, null, null, null);
			performCursor.moveToFirst();
			dateTimeInMilliseconds = performCursor.getLong(performCursor.getColumnIndex("showdatetime"));
			performCursor.close();
		}
		titleTextView.setText(title);
		locationNameTextView.setText(locationName);
		cityTextView.setText(city);
		// Shows the missingimage drawable as the default while loading from imageURL.
		UrlImageViewHelper.setUrlDrawable(imageView, imageURL, R.drawable.missingimage);
		Date date = new Date(dateTimeInMilliseconds);
		// Pattern letter k is the hour 1 to 24, so midnight appears as 24:00. Formatting uses the
		// default locale and time zone.
		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy kk:mm");
		String dateTimeString = formatter.format(date);
		dateTimeTextView.setText(dateTimeString);	
		
		
	}
	private void downloadTicketPrices(){		
		// The flag is set before the download starts, so the reply is parsed as prices.
		showProgressDialog();
		waitingForTicketPrices = true;

		String showCode;
		String locationCode;
		if(showUri != null){
			Cursor showCursor = getContentResolver().query(showUri, null, null, null, null);
			showCursor.moveToFirst();
			// The show row and the perform row name the show code differently ("code" versus
			// "showcode"), but both use "locationcode".
			showCode = showCursor.getString(showCursor.getColumnIndex("code"));
			locationCode = showCursor.getString(showCursor.getColumnIndex("locationcode"));
			showCursor.close();
		}
		else{
			Cursor performCursor  = getContentResolver().query(peformUri, null, null, null, null);
			performCursor.moveToFirst();
			showCode = performCursor.getString(performCursor.getColumnIndex("showcode"));
			locationCode = performCursor.getString(performCursor.getColumnIndex("locationcode"));
			performCursor.close();
		}
		
		URL ticketPricesURL = VivaTicketServer.pricesURL(showCode, locationCode);
		Log.d("url_ticketPricesURL", ticketPricesURL.toString());
		// The activity is passed as delegate, so the result arrives in xmlParsingFinished or
		// xmlParsingFailed.
		new XMLDowload(this,ticketPricesURL);
	}
	private void processPricesAndUpdateGUI(ShowPrices showPrices){
		macrozones = showPrices.getMacrozones();		
		// An empty list shows an error, but the adapter still receives the empty list below.
		if(macrozones.size()==0){
			CommonDialogs.errorDialog(this,getResources().getString(R.string.errorNoPlacesAvailable),true).show();
		}
		adapter.setPriceMacrozones(macrozones);
		// A lone macrozone is expanded automatically, so its zones are visible without a tap.
		if (macrozones.size() == 1){
			macrozonesExpandableListView.expandGroup(0);
		}
	}
	
	private void verifyDataAndDownloadTransactionInfo(){
		// Continues only when exactly one zone holds tickets and none exceeds its maximum.
		if(verifyRequiredTicketsAndShowError())
		{
			showProgressDialog();
			// Switches routing, so the best-seat reply is parsed as a booking transaction.
			waitingForTicketPrices = false;
			shouldCloseActivityAfterDisplayingError = false;
			String showCode;
			String locationCode;
			PriceMacrozone selectedMacrozone = null;
			PriceZone selectedzone = null;
			if(showUri != null){
				Cursor showCursor = getContentResolver().query(showUri, null, null, null, null);
				showCursor.moveToFirst();
				showCode = showCursor.getString(showCursor.getColumnIndex("code"));
				locationCode = showCursor.getString(showCursor.getColumnIndex("locationcode"));				
				showCursor.close();
			}
			else{
				Cursor performCursor  = getContentResolver().query(peformUri, null, null, null, null);
				performCursor.moveToFirst();
				showCode = performCursor.getString(performCursor.getColumnIndex("showcode"));
				locationCode = performCursor.getString(performCursor.getColumnIndex("locationcode"));				
				performCursor.close();
			}
			
			// Scans macrozones in order for the first zone with any required ticket. The inner
			// break leaves the zone loop, and the outer condition stops as soon as a macrozone is
			// chosen. Validation has already ensured that only one such zone exists.
			Iterator<PriceMacrozone> macrozoneIterator = macrozones.iterator();

			while(macrozoneIterator.hasNext() && selectedMacrozone == null){
				PriceMacrozone currentMacrozone = macrozoneIterator.next();
				Iterator<PriceZone> zoneIterator = currentMacrozone.getZones().iterator();
				while(zoneIterator.hasNext()){
					PriceZone currentzone = zoneIterator.next();
					if(isContainingAtLeastATicket(currentzone)){
						selectedMacrozone = currentMacrozone;
						selectedzone = currentzone;
						break;
					}
				}
			}			
			ShowSeatRequest showSeatRequest = new ShowSeatRequest(showCode,locationCode, selectedMacrozone, selectedzone);
			// Only reductions with a positive count are added to the request.
			Iterator<TicketReduction> reductionIterator = selectedzone.getReductions().iterator();
			while (reductionIterator.hasNext()) {
				TicketReduction reduction = reductionIterator.next();
				int requiredTickets = reduction.getRequiredTickets();				
				if(requiredTickets>0){
					try{
						showSeatRequest.requestTicketsForReduction(reduction, requiredTickets);
					}
					catch(IllegalArgumentException e){
						// Fewer tickets than the reduction's minimum: no bestseat is sent.
						dismissProgressDialog();
						CommonDialogs.errorDialog(this, R.string.errorTooManyTicketsRequired).show();
						return;
					}
				}				
			}
			// The best-seat URL is built from the request assembled above. The reply is routed by
			// the flag cleared earlier.
			URL bestseatUrl = VivaTicketServer.bestseatUrl(showSeatRequest);
			new XMLDowload(this,bestseatUrl);
		}
	}
	/**
	 * Returns true at the first reduction with a positive count. A zone with no reductions returns
	 * false.
	 */
	private boolean isContainingAtLeastATicket(PriceZone currentzone) {
		Iterator<TicketReduction> reductionIterator = currentzone.getReductions().iterator();
		while (reductionIterator.hasNext()) {
			TicketReduction reduction = reductionIterator.next();
			int requiredTickets = reduction.getRequiredTickets();				
			if(requiredTickets>0){
				return true;	
			}
		}
		return false;
	}
	
	private boolean verifyRequiredTicketsAndShowError(){
		// The counter holds the number of zones with between 1 and maxBuy tickets, or -1 once any
		// zone exceeds its maximum. Examples: zone A with 2 of max 4 and zone B with 0 gives 1 and
		// passes; A with 2 and B with 1 gives 2, the "more zones" error; A with 5 of max 4 gives
		// -1.
		boolean verificationPassed = true;
		int numberOfZonesWithTicketsToBuy = 0;		
		// The >= 0 condition ends the outer loop after the inner break sets -1, so later
		// macrozones cannot bring the counter back up.
		for (int i = 0; i < macrozones.size() && numberOfZonesWithTicketsToBuy >= 0; i++) {
			PriceMacrozone macrozone = macrozones.get(i);
			List<PriceZone> zones = macrozone.getZones();
			for (int j = 0; j < zones.size(); j++) {
				PriceZone zone = zones.get(j);
				int totalNumberOfRequiredTickets = zone.getTotalNumberOfTicketsRequired();
				int maxNumberOfTicketsAllowed = zone.getMaxBuy();
				if(totalNumberOfRequiredTickets<= maxNumberOfTicketsAllowed && totalNumberOfRequiredTickets >0){
					numberOfZonesWithTicketsToBuy ++;
				}
				else if (totalNumberOfRequiredTickets>maxNumberOfTicketsAllowed){
					numberOfZonesWithTicketsToBuy = -1; //Ho chiesto troppi biglietti in questa zona. Non continuo
					break;
				}
			}
		}
		if(numberOfZonesWithTicketsToBuy  == 0){
			CommonDialogs.errorDialog(this, R.string.errorNoTicketsRequired).show();
		}
		else if (numberOfZonesWithTicketsToBuy > 1){
			CommonDialogs.errorDialog(this, R.string.errorMoreZonesRequired).show();;
		}
		else if (numberOfZonesWithTicketsToBuy < 0){
			CommonDialogs.errorDialog(this, R.string.errorTooManyTicketsRequired).show();;
		}
		// Passes only when the count is exactly 1. Every other case has already shown its dialog.
		verificationPassed = verificationPassed && numberOfZonesWithTicketsToBuy == 1;
		return verificationPassed;
	}

	private void processTransactionInfoAndOpenNextActivity(
			BookingTransaction bookingTransaction) {
		Uri newTransactionUri;
		// With a show URI, the transaction is stored against the show and title. Otherwise it is
		// stored against the perform. The returned URI is handed on as a string extra.
		if(showUri != null)
		{
			newTransactionUri = BookingTransactionManager.insertBookingTransactionFromTitle(bookingTransaction, showUri,titleUri);
		}
		else{
			newTransactionUri = BookingTransactionManager.insertBookingTransactionFromPerform(bookingTransaction, peformUri);
		}
		activityIntent = new Intent();
		activityIntent.putExtra(IntentExtraTransactionUri, newTransactionUri.toString());
		this.trackTransationcAndTickets(bookingTransaction);
		activityIntent.setClass(this, UserInfoActivity.class);
		this.startActivity(activityIntent);
	}	
	
	private void  trackTransationcAndTickets(BookingTransaction bookingTransaction) {		
		List<Seat> seatsList = bookingTransaction.getSeats();
		for (Seat current : seatsList)
		{
		}
	}
	
	@Override
	public void xmlParsingFinished(URL sourceURL, Document document) {
		// The progress dialog is closed before branching, so it goes away on success, parse error
		// and both request kinds.
		dismissProgressDialog();
		Log.d("ICEMOUSE", "RICEZIONE CHIAMATA DEL METODO");
		try {
			// The same flag that started the request decides which parser reads the document.
			if(waitingForTicketPrices){
				ShowPrices showPrices = ResultParser.extractPricesFromXML(document);
				processPricesAndUpdateGUI(showPrices);
			}
			else {				
				
				BookingTransaction bookingTransaction = ResultParser.extractTicketsBookingFromXML(document);
				processTransactionInfoAndOpenNextActivity(bookingTransaction);
			}
			
		} catch (ReplyErrorException replyErrorException) {
			// A ReplyErrorException from either parser is shown through the inherited error
			// dialog, and nothing else runs.
			showErrorDialogWithWebServiceException(replyErrorException);
		};
	}

	@Override
	public void xmlParsingFailed(URL sourceURL, Exception exception) {
		// A failed download, whether prices or best seat, is handled the same way: the dialog
		// closes and the error is shown.
		dismissProgressDialog();		
		showErrorDialogWithWebServiceException(exception);		
	}
	
	/*SELEZIONE DI UNA RIDUZIONE DI UN BIGLIETTO (IN ULTIMA ISTANZA)*/
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,	int groupPosition, int childPosition, long id) {
		// The picker receives the current count, the limit and the price, and gets the positions
		// so that onActivityResult can find this reduction again.
		TicketReduction reduction = adapter.getReduction( groupPosition,childPosition);
		Intent intent = new Intent();
		intent.setClass(this, SelectNumberOfTickets.class);
		intent.putExtra("macrozonename", adapter.getPriceMacroZone(groupPosition).getDescription());
		intent.putExtra("reductionname", reduction.getDescription());
		intent.putExtra("maxnumberoftickets", reduction.getMaxBuy());
		intent.putExtra("numberofticketsselected", reduction.getRequiredTickets());
		intent.putExtra("ticketprice", reduction.getTicketPrice().toString());
		intent.putExtra("macrozoneindex", groupPosition);
		intent.putExtra("zoneandreductionindex",childPosition);		
		this.startActivityForResult(intent,SelectNumberOfTicketsRequestCode);
		// Returning true consumes the click.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);	    
	    // The info item opens the list of available reductions.
	    menu.add(Menu.NONE, ShowInfoMenuID, Menu.NONE, R.string.ticketsReduction).setIcon(R.drawable.info);
	    return result;
	}	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    switch (item.getItemId()) {
	    // Only the info item is handled here. Other ids go to the superclass.
	    case ShowInfoMenuID:
	        startShowReductionActivity();
	        return true;
	    }
	    return super.onMenuItemSelected(featureId, item);
	}
	
	private void startShowReductionActivity(){
		Intent intent = new Intent();
		List<String> reductionNamesList = extractReductionNames();
		Iterator<String> reductionInterator = reductionNamesList.iterator();
		StringBuilder reductionNamesStringBuilder = new StringBuilder();
		// The separator goes between names, not after the last: "A" and "B" become "A", separator,
		// "B".
		while(reductionInterator.hasNext()){
			if(reductionNamesStringBuilder.length() > 0){
				reductionNamesStringBuilder.append(ShowReductionActivity.ReductionsNamesSeparator);
			}
			reductionNamesStringBuilder.append(reductionInterator.next());
		}
		intent.setClass(this, ShowReductionActivity.class);
		intent.putExtra(ShowReductionActivity.ReductionsNames, reductionNamesStringBuilder.toString());
		startActivity(intent); 
	}

	

	/**
	 * Walks every reduction of every zone and keeps the first occurrence of each code. A code is
	 * recorded even when its description is "INTERO" (ignoring case), so later entries with that
	 * code are skipped too. When the explanation equals the description, ignoring case, only the
	 * description is shown. Otherwise a description "Student" with explanation "Under 26" becomes
	 * "STUDENT:", a newline, then "Under 26".
	 */
	private List<String> extractReductionNames() {
		List<String> reductionNamesList = new ArrayList<String>();
		List<Integer> reducitonCodeList = new ArrayList<Integer>(); 
		int macrozonesLenght = macrozones.size();
		for (int i = 0; i < macrozonesLenght; i++) {
			PriceMacrozone macrozone = macrozones.get(i);
			List<PriceZone> zones = macrozone.getZones();
			int zonesLenght = zones.size();
			for (int j = 0; j < zonesLenght; j++) {
				PriceZone zone = zones.get(j);
				List<TicketReduction> reductionList = zone.getReductions();
				int reductionListLength = reductionList.size();
				for (int k = 0; k < reductionListLength; k++) {
					TicketReduction reduction = reductionList.get(k);
					Integer reductionCode = reduction.getCode();
					if(!reducitonCodeList.contains(reductionCode)){
						reducitonCodeList.add(reductionCode);
						// Aggiungo se non è una riduzione intero 	
						if(!reduction.getDescription().toUpperCase().equals("INTERO")){
							if (reduction.getExplanation().toUpperCase().equals(reduction.getDescription().toUpperCase())) {
								reductionNamesList.add(reduction.getDescription());
							} else {
								reductionNamesList.add(reduction.getDescription().toUpperCase() + ":" + "\n"
										+ reduction.getExplanation());								
							}													
						}
					}
					
				}
			}
		}
		// A single fallback entry ensures ShowReductionActivity never receives an empty string.
		if(reductionNamesList.size() == 0) {
			reductionNamesList.add("Non sono disponibili riduzioni");
		}
		 return reductionNamesList;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Consuming the click when no macrozone exists at that position stops the list from
		// expanding. Returning false keeps the normal expand and collapse.
		PriceMacrozone macrozone = adapter.getPriceMacroZone(groupPosition);
		if(macrozone == null){
			return true;
		}
		return false;
	}	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo) {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			long packedPostion = info.packedPosition;
		    int type = ExpandableListView.getPackedPositionType(packedPostion);
		    
		    // Only child rows with at least one required ticket get items. Group rows and rows
		    // with zero tickets get none.
		    if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
		    	int child = ExpandableListView.getPackedPositionChild(packedPostion);		    	
		    	int group = ExpandableListView.getPackedPositionGroup(packedPostion);
		    	TicketReduction reduction = adapter.getReduction(group, child); 
		    	PriceMacrozone macrozone = adapter.getPriceMacroZone(group);
		    	if(reduction.getRequiredTickets()>0){
		    		// The header shows the macrozone and reduction names joined by " - ".
		    		menu.setHeaderTitle(String.format("%s - %s",
			    			 macrozone.getDescription(),reduction.getDescription()));
		    		menu.add(Menu.NONE, RemoveTicketsContextMenu, Menu.NONE, R.string.cancelTicketRequest);
		    		menu.add(Menu.NONE, CancelContextMenu, Menu.NONE, R.string.cancel);
		    		
		    	}
		    } 	
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
	    switch(item.getItemId()){
	    case RemoveTicketsContextMenu:
	    	// Removing sets the count to 0 and subtracts the old amount from the total: a
	    	// reduction worth 30 adds -30.
	    	ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
	    	if (info instanceof ExpandableListView.ExpandableListContextMenuInfo) {
				long packedPostion = info.packedPosition;
			    int type = ExpandableListView.getPackedPositionType(packedPostion);	    
			    if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
			    	int child = ExpandableListView.getPackedPositionChild(packedPostion);		    	
			    	int group = ExpandableListView.getPackedPositionGroup(packedPostion);
			    	TicketReduction reduction = adapter.getReduction(group, child);
			    	BigDecimal oldTotal = reduction.getRequiredTicketsPrice();
					reduction.setRequiredTickets(0);
			    	BigDecimal diffence = oldTotal.negate();
					adapter.addToTicketsTotal(diffence);
			    }
			}
	        return true;	      
	    case CancelContextMenu:
	    	// Cancel just consumes the selection, which closes the menu.
	    	return true;	      	
	    }
	    // Any other id is reported as not handled.
	    return false;
	}
}
