/*
 * Shows the stored booking transactions, newest first, except those whose status is
 * TransactionInternal, and polls a web service for the ones still processing or waiting for an
 * SMS. onCreate runs one managed query and binds it to the list. onResume starts the polling and
 * registers a content observer that shows or hides the empty-state logo and label; onPause stops
 * both. The polling runnable walks the shared cursor and starts one XML download per pending row.
 * Each reply comes back through xmlParsingFinished, which writes the new status for that
 * transaction reference.
 */
package com.brarivel.vivaticket;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivel.vivaticket.adapter.PurchaseHistoryAdapter;
import com.brarivel.vivaticket.booking.BookingTransactionManager;
import com.brarivel.vivaticket.database.DatabaseMetaData;
import com.brarivel.vivaticket.utilities.CommonUtilities;
import com.brarivel.vivaticket.webservice.ResultParser;
import com.brarivel.vivaticket.webservice.VivaTicketServer;
import com.brarivel.vivaticket.webservice.replies.ReplyErrorException;
import com.brarivel.vivaticket.webservice.tickets.TransactionStatus;
import com.brarivel.xml.XMLDowload;

import java.net.URL;
import java.util.StringTokenizer;

import org.w3c.dom.Document;

public class PurchaseHistoryActivity extends Activity implements AdapterView.OnItemClickListener, XMLDowload.Delegate {
	private ListView purchaseListView;
	private Cursor bookingTransactionCursor;
	
	private ContentObserver purchaseHistoryObserver;
	private static final int CONTEXTMENU_CANCEL = 1;
	private static final int CONTEXTMENU_REMOVE = 2;
	
	private TextView purchaseText;
	private long timerInterval;
	private ImageView purchaseLogo;
	private Handler checkStatusHandler;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchasehistory);
		CommonUtilities.inizializzazioneEasyTracker(PurchaseHistoryActivity.this);
		CommonUtilities.inizializzazioneCampaing(PurchaseHistoryActivity.this);
		// The adapter, the observer, the polling runnable and the menu handlers all share this one
		// cursor, so each method that moves it changes the current row for the others.
		bookingTransactionCursor = managedQuery(DatabaseMetaData.BookingTransactionTableMetadata.ContentUri, null, String.format("%s != ?", "status"), new String[]{ TransactionStatus.TransactionInternal.toString() }, String.format("%s DESC", "dateacquired"));
		checkStatusHandler = new Handler();
		
		PurchaseHistoryAdapter adapter = new PurchaseHistoryAdapter(this, bookingTransactionCursor);
		purchaseListView = (ListView)findViewById(R.purchaseHistory.listView);
		purchaseListView.setAdapter(adapter);
		purchaseListView.setOnItemClickListener(this);
		registerForContextMenu(purchaseListView);
		purchaseLogo = (ImageView)findViewById(R.purchaseHistory.imageView);
		purchaseText = (TextView)findViewById(R.purchaseHistory.textLabel);

		// The Handler is created here on the UI thread, so onChange runs there. The observer is
		// registered only between onResume and onPause, and it shows the logo and label only while
		// the cursor is empty.
		purchaseHistoryObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(
					boolean selfChange) {
				super.onChange(selfChange);
				//update label
				if(bookingTransactionCursor.getCount() > 0)
				{
					purchaseLogo.setVisibility(ImageView.INVISIBLE);
					purchaseText.setVisibility(TextView.INVISIBLE);
				}
				else
				{
					purchaseLogo.setVisibility(ImageView.VISIBLE);
					purchaseText.setVisibility(TextView.VISIBLE);
				}
			}
		};
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startTransactionStatusUpdateTimer();
		// Only the non-empty case is handled here; the observer also shows the views again when
		// the count drops to zero.
		if(bookingTransactionCursor.getCount() > 0)
		{
			purchaseLogo.setVisibility(ImageView.INVISIBLE);
			purchaseText.setVisibility(TextView.INVISIBLE);
		}
		bookingTransactionCursor.registerContentObserver(purchaseHistoryObserver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position is used directly as the cursor row because the adapter wraps this same
		// cursor.
		bookingTransactionCursor.moveToPosition(position);
		long transactionIdentifierInDatabase = bookingTransactionCursor.getLong(bookingTransactionCursor.getColumnIndex(BaseColumns._ID));
		Uri transactionUri = ContentUris.withAppendedId(DatabaseMetaData.BookingTransactionTableMetadata.ContentUri, transactionIdentifierInDatabase);
		
		Intent riepilogoAcquistoIntent = new Intent();
		riepilogoAcquistoIntent.setClass(this, RiepilogoAcquistoActivity.class);
		riepilogoAcquistoIntent.putExtra("TransactionUri", transactionUri.toString());
		
		//visualizza informazioni sulla transazione, non semplicemente il download del pdf
		riepilogoAcquistoIntent.putExtra("onlydisplayingtransaction", true);
		startActivity(riepilogoAcquistoIntent);
	}
	
	/**
	 * Does nothing when no row is pending. Otherwise it resets the delay to 2000 ms and removes
	 * any queued run before posting, so only one chain of checks is scheduled.
	 */
	private void startTransactionStatusUpdateTimer()
	{
		if(isThereAtLeastAProcessingTransaction())
		{
			//first test occurs after 2 seconds
			timerInterval = 2000;
			checkStatusHandler.removeCallbacks(checkTransactionStatusRunnable);
			checkStatusHandler.postDelayed(checkTransactionStatusRunnable, timerInterval);
		}
	}
	
	 private Runnable checkTransactionStatusRunnable = new Runnable() {
			
			@Override
			public void run() {
				//fire a web service request for checking a transaction
				if(bookingTransactionCursor.moveToFirst() && !bookingTransactionCursor.isClosed())
				{
					int statusColumnIndex = bookingTransactionCursor.getColumnIndex("status");
					int transactionReferenceColumnIndex = bookingTransactionCursor.getColumnIndex("transactionreference");
					
					do
					{						
						TransactionStatus transactionStatus = TransactionStatus.valueOf(bookingTransactionCursor.getString(statusColumnIndex));
						if(transactionStatus == TransactionStatus.TransactionProcessing || transactionStatus == TransactionStatus.TransactionSMSWaiting)
						{
							String transactionId = bookingTransactionCursor.getString(transactionReferenceColumnIndex);
							URL transactionStatusUrl = VivaTicketServer.transactionStatusUrl(transactionId);
							//ask for status update
							new XMLDowload(PurchaseHistoryActivity.this, transactionStatusUrl);
						}
					}while(bookingTransactionCursor.moveToNext() && !bookingTransactionCursor.isClosed());
				}
				
				// The check is rescheduled only while a pending row remains; once none is left the
				// chain stops, and only onResume starts it again.
				if(!bookingTransactionCursor.isClosed() && isThereAtLeastAProcessingTransaction())
				{
					//timer interval * 2
					timerInterval = timerInterval << 1;
					//reschedule a new test
					checkStatusHandler.postDelayed(this, timerInterval);
				}
			}
		};
		
		@Override
		protected void onPause() {
			// Removing the runnable stops the polling chain while the activity is paused.
			// Unregistering pairs with the registration in onResume.
			checkStatusHandler.removeCallbacks(checkTransactionStatusRunnable);
			bookingTransactionCursor.unregisterContentObserver(purchaseHistoryObserver);
			super.onPause();
		}
	
	/**
	 * 
	 * @return true if there is some transaction with TransactionProcessing/TransactionSMSWaiting status
	 */
	private boolean isThereAtLeastAProcessingTransaction()
	{
		// Scans every row rather than stopping at the first match, and leaves the shared cursor
		// past the last row. TransactionStatus.valueOf throws if a stored status string is not a
		// constant name.
		int numberOfProcessingTransaction = 0;
		if(bookingTransactionCursor.moveToFirst())
		{
			int statusColumnIndex = bookingTransactionCursor.getColumnIndex("status");
			do
			{
				TransactionStatus transactionStatus = TransactionStatus.valueOf(bookingTransactionCursor.getString(statusColumnIndex));
				if(transactionStatus == TransactionStatus.TransactionProcessing || transactionStatus == TransactionStatus.TransactionSMSWaiting)
				{
					numberOfProcessingTransaction++;
				}
			}while(bookingTransactionCursor.moveToNext());
		}
		return numberOfProcessingTransaction > 0;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if(menuInfo instanceof AdapterView.AdapterContextMenuInfo)
		{
			// The long-pressed position selects the cursor row whose title becomes the menu
			// header.
			int adapterPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			bookingTransactionCursor.moveToPosition(adapterPosition);
			
			String title = bookingTransactionCursor.getString(bookingTransactionCursor.getColumnIndex("title"));
			
			menu.setHeaderTitle(title);
			// These item ids are the ones matched in onContextItemSelected.
			menu.add(Menu.NONE, CONTEXTMENU_REMOVE, Menu.NONE, R.string.deleteTicket);
			menu.add(Menu.NONE, CONTEXTMENU_CANCEL, Menu.NONE, R.string.cancel);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		
		// The cancel item counts as handled and does nothing; any other unknown id returns false.
		boolean consumed = true;
		int selectedChoiceIdentifier = item.getItemId();
		
		switch (selectedChoiceIdentifier) {
		case CONTEXTMENU_CANCEL:
			break;
		case CONTEXTMENU_REMOVE:
			AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			int position = adapterContextMenuInfo.position;

			bookingTransactionCursor.moveToPosition(position);
			
			//delete transaction with this long identifier
			long transactionIdentifierInDatabase = bookingTransactionCursor.getLong(bookingTransactionCursor.getColumnIndex(BaseColumns._ID));
			Uri transactionUri = ContentUris.withAppendedId(DatabaseMetaData.BookingTransactionTableMetadata.ContentUri, transactionIdentifierInDatabase);
			// The row is deleted through the content resolver by its _ID URI, so it also leaves
			// the status polling.
			getContentResolver().delete(transactionUri, null, null);
			
			break;
			
		default:
			consumed = false;
			break;
		}
		
		return consumed;
	}

	@Override
	public void xmlParsingFinished(URL sourceUrl, Document xmlDocument) {
		// A ReplyErrorException is caught and ignored, leaving the stored status unchanged, so the
		// row stays pending and is asked for again on the next scheduled run.
		try {
			TransactionStatus transactionStatus = ResultParser.extractTransactionStatusFromXML(xmlDocument);
			String transactionRefernce = sourceUrl.getQuery();
			//get transaction id from query
			StringTokenizer stringTokenizer = new StringTokenizer(transactionRefernce, "=");
			// Keeps the last token after splitting on '='. For a query ref=123 the loop ends with
			// 123, which is the reference used to find the row.
			do {
				transactionRefernce = stringTokenizer.nextToken();
			} while (stringTokenizer.hasMoreTokens());
			
			//build uri
			Uri transactionUri = DatabaseMetaData.BookingTransactionTableMetadata.contentUriWithReference(transactionRefernce);
			//update status
			BookingTransactionManager.updateBookingTransactionStatus(transactionUri, transactionStatus);
		} catch (ReplyErrorException e) {
		}
	}

	/**
	 * A failed download is ignored; the transaction keeps its pending status and is queried again
	 * on the next run.
	 */
	@Override
	public void xmlParsingFailed(URL sourceUrl,
			Exception webServiceException) {
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();	
		// View tracking starts here and is stopped in onStop.
		CommonUtilities.StartTrackView(this, PurchaseHistoryActivity.this, "");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		CommonUtilities.StopTrackView(this, PurchaseHistoryActivity.this);
	}
}
