/*
 * Binds each cursor row into an event_list_row view: title, location, an image loaded from its URL
 * with a placeholder, and a formatted date. The constructor resolves all column indexes and the
 * date format once, by flag: performances use "imageurl" and one date-time "showdatetime", while
 * other events use "imageurlmini" and a "datebegin"/"dateend" day range.
 */
package com.brarivel.vivaticket.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.brarivel.vivaticket.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EventListAdapter extends SimpleCursorAdapter{
	
	private int titleColumnIndex;
	private int locationNameColumnIndex;
	private int imageUrlColumnIndex;
	private int dateBeginColumnIndex;
	/**
	 * -1 means there is no end column; it stays -1 in performance mode, so bindView prints only
	 * one date.
	 */
	private int dateEndColumnIndex = -1;
	private DateFormat dayDateFormat;
	private boolean isRepresentingPeforms;

	public EventListAdapter(Context context, Cursor c,
			boolean isRepresentingPeforms) {
		// The empty from/to arrays turn off automatic column binding, leaving all binding to
		// bindView.
		super(context, R.layout.event_list_row, c, new String[] {}, new int[] {});
		this.isRepresentingPeforms = isRepresentingPeforms;
		if(this.isRepresentingPeforms)  {
			titleColumnIndex = c.getColumnIndex("title");
			locationNameColumnIndex = c.getColumnIndex("locationname");
			imageUrlColumnIndex = c.getColumnIndex("imageurl");
			dateBeginColumnIndex = c.getColumnIndex("showdatetime");
			// kk counts hours 1–24, so midnight prints as 24:00 rather than 00:00.
			dayDateFormat = new SimpleDateFormat("dd/MM/yyyy kk:mm");
		} else {
			titleColumnIndex = c.getColumnIndex("title");
			locationNameColumnIndex = c.getColumnIndex("locationname");
			imageUrlColumnIndex = c.getColumnIndex("imageurlmini");
			dateBeginColumnIndex = c.getColumnIndex("datebegin");
			dateEndColumnIndex = c.getColumnIndex("dateend");
			dayDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		}
	}
	
	@Override
	public void bindView(View view, Context context, Cursor c) {
		TextView titleTextView = (TextView)view.findViewById(R.eventRow.titleTextView);
		TextView locationTextView = (TextView)view.findViewById(R.eventRow.locationTextView);
		ImageView imageView = (ImageView)view.findViewById(R.eventRow.imageView);
		TextView dateTextView = (TextView)view.findViewById(R.eventRow.dateTextView);
		
		titleTextView.setText(c.getString(titleColumnIndex));
		locationTextView.setText(c.getString(locationNameColumnIndex));
		String imageUrl = c.getString(imageUrlColumnIndex);
		// missingimage is the placeholder the helper uses for the image view while the URL image
		// is not available.
		UrlImageViewHelper.setUrlDrawable(imageView, imageUrl, R.drawable.missingimage);
		StringBuilder dateText = new StringBuilder();
		// The column is read as milliseconds since the epoch, which is what Date(long) expects.
		Date date = new Date(c.getLong(dateBeginColumnIndex));
		dateText.append(dayDateFormat.format(date));
		// For a range, both days are joined by one space, giving text of the form "dd/MM/yyyy
		// dd/MM/yyyy".
		if(dateEndColumnIndex >= 0) {
			dateText.append(" ");
			date = new Date(c.getLong(dateEndColumnIndex));
			dateText.append(dayDateFormat.format(date));
		}
		dateTextView.setText(dateText.toString());
	}

}
