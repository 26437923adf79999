/*
 * Binds show-date rows from a cursor: the "datetime" column, in epoch milliseconds, is formatted
 * as a day and a time, and "availableplaces" is shown as a count. The date column takes half the
 * screen width, and time and places take a quarter each. Column indexes are cached in the
 * constructor, so later cursors need the same column order. bindView does not call super; it fills
 * every view itself.
 */
package com.brarivel.vivaticket.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brarivel.vivaticket.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowDateAdapter extends SimpleCursorAdapter{

    private int dateTimeColumnIndex;
    private int numberOfPlacesColumnIndex;

	private int quarterScreenWidth;

    private DateFormat dayDateFormat;    
    private DateFormat timeDateFormat;

	public ShowDateAdapter(Context context, Cursor c) {

		// Empty from/to arrays give the base class no columns to bind automatically.
		super(context, R.layout.showdate_listrow, c, new String[]{}, new int[]{});
        dateTimeColumnIndex = c.getColumnIndex("datetime");
        numberOfPlacesColumnIndex = c.getColumnIndex("availableplaces");

        // "E" adds the abbreviated weekday in the default locale before the date.
        dayDateFormat = new SimpleDateFormat("E dd/MM/yyyy");
		// The quoted literal prints before the 24-hour time, e.g. "h. 20:30".
		timeDateFormat = new SimpleDateFormat("'h.' HH:mm");


		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display mainDisplay = wm.getDefaultDisplay();
		// Stored as a quarter so that the half-width date column is a single shift, e.g. 1080 >> 2
		// = 270, so the date gets 540 and time and places get 270.
		quarterScreenWidth = mainDisplay.getWidth() >> 2;

	}



	@Override
	public void bindView(View row, Context context, Cursor cursor) {

        TextView dateTextView = (TextView) row.findViewById(R.showDate.dateTextView);
        TextView timeTextView = (TextView) row.findViewById(R.showDate.timeTextView);
        TextView placesTextView = (TextView) row.findViewById(R.showDate.placesAvailableTextView);

		dateTextView.setWidth(quarterScreenWidth << 1);
		dateTextView.setMaxWidth(quarterScreenWidth << 1);

		timeTextView.setWidth(quarterScreenWidth);
		timeTextView.setMaxWidth(quarterScreenWidth);

		placesTextView.setWidth(quarterScreenWidth);
		timeTextView.setMaxWidth(quarterScreenWidth);

		// prende i dati dal cursore
		Date dateTime = new Date(cursor.getLong(dateTimeColumnIndex));

		// "..." stays as a placeholder when the count is negative or reading it throws.
		String numberOfPlaces = "...";
		int available;
		try{
			available = cursor.getInt(numberOfPlacesColumnIndex);
			
			// Negative counts are treated as unknown and keep the placeholder.
			if( available >= 0){
				numberOfPlaces = String.format("%d", available);
			}
		}
		catch(Exception ex){
			// lascia "..."
		}



		dateTextView.setText(dayDateFormat.format(dateTime));
		timeTextView.setText(timeDateFormat.format(dateTime));
		placesTextView.setText(numberOfPlaces);

	}
}
