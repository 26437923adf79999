/*
 * Binds purchase-history rows from a cursor. The base SimpleCursorAdapter maps the "title" column
 * to the title view, and bindView fills location, purchase date and a status icon from other
 * columns. Column indexes are looked up once in the constructor, so they stay valid only for
 * cursors with the same column order.
 */
package com.brarivel.vivaticket.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brarivel.vivaticket.R;
import com.brarivel.vivaticket.webservice.tickets.TransactionStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PurchaseHistoryAdapter extends SimpleCursorAdapter {
	
	
	/**
	 * Cursor column positions cached at construction so each bind avoids looking up names.
	 */
	private int locationIndex;
	private int cityIndex;
	private int dateAcquiredIndex;
	private int statusIndex; 
    private DateFormat dateFormat;
	
	public PurchaseHistoryAdapter(Context context, Cursor c){

	 super(context, R.layout.purchasehistory_row,c, new String[]{"title"}, new int[]{R.purchaseHistoryRow.titleTextView});
	 locationIndex=c.getColumnIndex("locationname");
	 cityIndex=c.getColumnIndex("city");
	 dateAcquiredIndex=c.getColumnIndex("dateacquired");
	 statusIndex=c.getColumnIndex("status"); 
	 // Day/month/year with 24-hour time, using the default locale and time zone.
	 dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	}
	

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		// Calling super first fills the title view through the "title" mapping.
		super.bindView(row, context, cursor);
		
		TextView locationTextView = (TextView) row.findViewById(R.purchaseHistoryRow.locationTextView);
		TextView dateAcquiredTextView = (TextView) row.findViewById(R.purchaseHistoryRow.dateAcquiredTextView);
		ImageView statusIconImageView = (ImageView) row.findViewById(R.purchaseHistoryRow.statusImageView);	
				
		// prende i dati dal cursore
		String location = cursor.getString(locationIndex);
		String city = cursor.getString(cityIndex);
		// The status column must hold the exact name of a TransactionStatus constant; valueOf
		// throws IllegalArgumentException for any other text and NullPointerException for null.
		TransactionStatus status = TransactionStatus.valueOf(cursor.getString(statusIndex));
		// dateacquired is read as epoch milliseconds.
		Date dateAcquired = new Date(cursor.getLong(dateAcquiredIndex));
		
		
	    dateAcquiredTextView.setText(String.format("%s %s", context.getResources().getString(R.string.dateAcquired), dateFormat.format(dateAcquired)));
		locationTextView.setText(String.format("%s - %s", location,city));
		
		
        // Success shows the success icon, both failure statuses share the failed icon, and every
        // other status shows pending.
        switch (status) {
        // imposta l'icona secondo lo stato dell'acquisto (pagamento)
		case TransactionSucceded:
			statusIconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.purchase_succeded));
			break;
		case TransactionFailed:
			statusIconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.purchase_failed));
			break;
		case TransactionSMSFailed:
			statusIconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.purchase_failed));
			break;
		default:
			statusIconImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.purchase_pending));
			
		}

	}
	
}
