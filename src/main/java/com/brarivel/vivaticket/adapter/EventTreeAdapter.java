/*
 * Shows events in an expandable list grouped by city. The group cursor supplies the city names
 * shown in listtreegrouprow. For each expanded group, getChildrenCursor queries a content URI for
 * the rows of that city by putting the city into the last selection argument. One public
 * constructor targets the titles table, with a day range and an optional extra where clause; the
 * other targets the performances of a chosen list, with one date-time. Child column indexes are
 * resolved lazily from the first children cursor, and bindChildView fills the same row layout that
 * EventListAdapter uses.
 */
package com.brarivel.vivaticket.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.brarivel.vivaticket.R;
import com.brarivel.vivaticket.database.DatabaseMetaData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("NewApi")
public class EventTreeAdapter extends SimpleCursorTreeAdapter {

	private int groupCityColumnIndex;
	/**
	 * -1 marks the child indexes as not yet resolved; getChildrenCursor calls initColumnIndexes
	 * while this stays negative.
	 */
	private int titleColumnIndex = -1;
	private int locationNameColumnIndex;
	private int imageUrlColumnIndex;
	private int dateBeginColumnIndex;
	private int dateEndColumnIndex = -1;
	private String whereSelection;
	/**
	 * The last slot is reserved for the city and is overwritten in this shared array before every
	 * child query.
	 */
	private String[] whereArguments;
	private DateFormat dayDateFormat;
	private boolean isAdaptingPerforms;
	private Activity activity;
	private boolean isCursorLoaderAvailable = false;
	private Uri tableContentUri;
	
	@SuppressWarnings("deprecation")
	private EventTreeAdapter(Activity activity,Cursor c,String[] groupFrom) {
		super(activity, c, R.layout.listtreegrouprow, R.layout.listtreegrouprow, groupFrom, new int[]{R.generic.listTextView}, R.layout.event_list_row, R.layout.event_list_row, new String[] {}, new int[] {});
		this.activity = activity;
		// groupFrom[0] is "city" in both public constructors, so this finds the city column of the
		// group cursor.
		groupCityColumnIndex = c.getColumnIndex(groupFrom[0]);
		isCursorLoaderAvailable = checkIfCursorLoaderIsAvailable();
	}
	
	/**
	 * Looks the class up by name; catching Throwable also covers the error raised when the class
	 * is absent, and in that case getChildrenCursor falls back to managedQuery.
	 */
	private boolean checkIfCursorLoaderIsAvailable() {
		boolean res = false;
		try {
			Class.forName("android.content.CursorLoader");
			res = true;
		} catch (Throwable t) {
			res = false;
		}
		return res;
	}
	
	/**
	 * Construct an EventTreeAdapter to represent titles grouped by city.
	 * The optional where clause and its arguments are combined with the condition on the group's city.
	 */
	public EventTreeAdapter(Activity activity, Cursor c, String whereOtherClauses, String[] whereArgs) {
		this(activity, c, new String[] {"city"});
		dayDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		isAdaptingPerforms = false;
		if(TextUtils.isEmpty(whereOtherClauses)) {
			whereSelection = "city = ?";
		} else {
			// Example: an extra clause "genre = ?" becomes "genre = ? and city = ?", so the city
			// argument must come last.
			whereSelection = whereOtherClauses + " and " + "city" + " = ?";
		}
		if(whereArgs != null) {
			// Copies the caller's arguments and leaves one extra slot, e.g. {"rock"} becomes
			// {"rock", null}, and the null is replaced by each group's city.
			whereArguments = new String[whereArgs.length + 1];
			for(int i = 0; i < whereArgs.length; i++) {
				whereArguments[i] = whereArgs[i];
			}
		} else {
			// With no caller arguments, the array holds only the city slot.
			whereArguments = new String[1];
		}
		tableContentUri = DatabaseMetaData.TitleTableMetadata.ContentUri;
	}
	
	public EventTreeAdapter(Activity activity, Cursor c, DatabaseMetaData.PerformTableMetadata.ListName selectedList) {
		this(activity, c, new String[] {"city"});
		dayDateFormat = new SimpleDateFormat("dd/MM/yyyy kk:mm");
		whereSelection = "city = ?";
		// Performance mode has no extra clause, so the city is the only argument.
		whereArguments = new String[1];
		tableContentUri = DatabaseMetaData.PerformTableMetadata.contentUriWithListName(selectedList);
		// dateEndColumnIndex is left at -1 here, so child rows show a single date-time.
		isAdaptingPerforms = true;
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		// Group ids equal list positions, so an id follows its position and not a specific city.
		return groupPosition;
	}

	@Override
	public void bindChildView(View view, Context context, Cursor c, boolean isLastChild) {
		TextView titleTextView = (TextView)view.findViewById(R.eventRow.titleTextView);
		TextView locationTextView = (TextView)view.findViewById(R.eventRow.locationTextView);
		ImageView imageView = (ImageView)view.findViewById(R.eventRow.imageView);
		TextView dateTextView = (TextView)view.findViewById(R.eventRow.dateTextView);
		
		titleTextView.setText(c.getString(titleColumnIndex));
		locationTextView.setText(c.getString(locationNameColumnIndex));
		String imageUrl = c.getString(imageUrlColumnIndex);
		UrlImageViewHelper.setUrlDrawable(imageView, imageUrl, R.drawable.missingimage);
		StringBuilder dateText = new StringBuilder();
		Date date = new Date(c.getLong(dateBeginColumnIndex));
		dateText.append(dayDateFormat.format(date));
		if(dateEndColumnIndex >= 0) {
			dateText.append(" ");
			date = new Date(c.getLong(dateEndColumnIndex));
			dateText.append(dayDateFormat.format(date));
		}
		dateTextView.setText(dateText.toString());
	}
	
	private void initColumnIndexes(Cursor c) {
		if(isAdaptingPerforms) {
			titleColumnIndex = c.getColumnIndex("title");
			locationNameColumnIndex = c.getColumnIndex("locationname");
			imageUrlColumnIndex = c.getColumnIndex("imageurl");
			dateBeginColumnIndex = c.getColumnIndex("showdatetime");
		} else {
			titleColumnIndex = c.getColumnIndex("title");
			locationNameColumnIndex = c.getColumnIndex("locationname");
			imageUrlColumnIndex = c.getColumnIndex("imageurlmini");
			dateBeginColumnIndex = c.getColumnIndex("datebegin");
			dateEndColumnIndex = c.getColumnIndex("dateend");
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		Cursor c = null;
		if(tableContentUri != null) {
			String city = groupCursor.getString(groupCityColumnIndex);
			whereArguments[whereArguments.length - 1] = city;
			if(!isCursorLoaderAvailable) {
				// managedQuery ties the cursor's lifecycle to the activity.
				c = activity.managedQuery(tableContentUri, null, whereSelection, whereArguments, null);
			} else {
				CursorLoader loader = new CursorLoader(activity, tableContentUri, null, whereSelection, whereArguments, null);
				// Calling loadInBackground directly runs the query synchronously on the calling
				// thread and returns its cursor.
				c = loader.loadInBackground();
			}
			// Resolves the indexes from the first children cursor only, since every child query
			// uses the same URI and a null projection.
			if(titleColumnIndex < 0) {
				initColumnIndexes(c);
			}
		}
		// Returns null when no content URI has been set.
		return c;
	}

}
