/*
 * Shows a title's show dates in an expandable list grouped by day. Each group row is one day from
 * the group cursor, shown as dd/MM/yyyy. Its children are queried from the content provider by
 * title identifier and that day, and each child row shows date, time and available places across
 * the screen width. The most recently queried children cursor is kept in a static field. When a
 * group is first expanded, onGroupExpanded reads that cursor to ask Cache.Updater for fresh
 * availability, and records the group id in gruppiVisitati so it is asked only once.
 */
package com.brarivel.vivaticket.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.brarivel.vivaticket.R;
import com.brarivel.vivaticket.cache.Cache;
import com.brarivel.vivaticket.database.DatabaseMetaData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShowTreeAdapter extends SimpleCursorTreeAdapter
{
	/**
	 * Column index of "dateOnly" in the group cursor, found once in the constructor and reused by
	 * getChildrenCursor for every group.
	 */
	private int							dateDayOnlyColumnIndex;
	private int							childDateTimeColumnIndex;
	private int							titleIdentifierColumnIndex;
	private String						whereSelection;
	private String[]					whereArguments;
	private boolean						isCursorLoaderAvailable	= false;
	private Activity					activity;
	private DateFormat					dayDateFormat;
	private DateFormat					timeDateFormat;
	private Cursor						showRowTitleDateOnlyCursor;
	private Cursor						cursor2bis;
	/**
	 * A quarter of the display width in pixels, used to size the child columns in bindChildView.
	 */
	private int							quarterScreenWidth;
	/**
	 * Static, so it is shared by every adapter instance and holds whichever children cursor
	 * getChildrenCursor returned last.
	 */
	public static Cursor				cursore_DatePerSingolaData;
	public static Boolean				passto	= true;

	// Group ids whose availability has already been refreshed; ShowDateActivity clears it for each
	// new dates screen
	public static List<Long>	gruppiVisitati	= new ArrayList<Long>();

	public ShowTreeAdapter(Activity activity, Cursor groupCursor, String groupFromColumn)
	{
		super(activity, groupCursor, R.layout.listtreegrouprow, R.layout.listtreegrouprow, new String[] { groupFromColumn },
				new int[] { R.generic.listTextView }, R.layout.showdate_listrow, R.layout.showdate_listrow, new String[] {}, new int[] {});

		dateDayOnlyColumnIndex = groupCursor.getColumnIndex("dateOnly");
		this.activity = activity;

		dayDateFormat = new SimpleDateFormat("dd/MM/yyyy");

		// The result is only stored in a field.
		isCursorLoaderAvailable = checkIfCursorLoaderIsAvailable();

		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Shifting right by 2 divides by four, dropping any remainder; a 720-pixel display gives
		// 180.
		quarterScreenWidth = display.getWidth() >> 2;
	}

	/**
	 * Probes for the class by reflection, so the check works on platforms where it is absent.
	 * Catching Throwable also covers linkage errors, not just ClassNotFoundException, and any of
	 * them yields false.
	 */
	private boolean checkIfCursorLoaderIsAvailable()
	{
		try
		{
			Class.forName("android.content.CursorLoader");
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded)
	{
		TextView titleTextViewDate = (TextView) view.findViewById(R.generic.listTextView);
		int indexColumDateOnly = cursor.getColumnIndex("dateOnly");
		// "dateOnly" holds epoch milliseconds, which are formatted with the day-only pattern.
		Date theDate = new Date(cursor.getLong(indexColumDateOnly));
		String dataFormattata = dayDateFormat.format(theDate);

		titleTextViewDate.setText(dataFormattata);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return super.getGroupId(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition)
	{
		super.onGroupExpanded(groupPosition);
		// Each group id triggers an availability refresh at most once per dates screen.
		if (!gruppiVisitati.contains(getGroupId(groupPosition)))
		{

			// This refreshes the rows of the most recently queried children cursor, not a cursor
			// looked up by this group position.
			reloadNumberOfPlacesAvailable(cursore_DatePerSingolaData);
			gruppiVisitati.add(getGroupId(groupPosition));
		}
	}

	@Override
	public void onGroupCollapsed(int groupPosition)
	{
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public int getGroupCount()
	{
		return super.getGroupCount();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		return super.getGroupView(groupPosition, isExpanded, convertView, parent);
	}

	@Override
	public Cursor getGroup(int groupPosition)
	{
		return super.getGroup(groupPosition);
	}

	public Cursor getCursordatesingole()
	{
		return cursore_DatePerSingolaData;
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor)
	{
		// Relies on the group cursor having the same column layout it had at construction, since
		// the index was computed then.
		long dayDateTime = groupCursor.getLong(dateDayOnlyColumnIndex);
		titleIdentifierColumnIndex = groupCursor.getColumnIndex("titleidentifier");
		int titlePerMostre = groupCursor.getInt(titleIdentifierColumnIndex);
		Uri titleShowsUri = DatabaseMetaData.ShowTableMetadata.contentUriWithTitleIdentifier(titlePerMostre);
		whereSelection = "dateOnly = ?";
		// The day's milliseconds are passed as a decimal string bound to "dateOnly = ?", so a
		// value of 86400000 becomes "86400000".
		whereArguments = new String[] { "" + dayDateTime };
		// The cursor is stored statically as well as returned, so onGroupExpanded can read it
		// later.
		cursore_DatePerSingolaData = activity.getContentResolver().query(titleShowsUri, null, whereSelection, whereArguments, null);
		return cursore_DatePerSingolaData;
	}

	@Override
	public void bindChildView(View childView, Context context, Cursor childCursor, boolean isLastChild)
	{
		// Stays "..." when reading the places column throws or the value is negative.
		String numPosti = "...";

		childDateTimeColumnIndex = childCursor.getColumnIndex("datetime");
		// The quoted text is a literal, so a show at 20:30 shows as "h. 20:30".
		timeDateFormat = new SimpleDateFormat("'h.' HH:mm");
		int numberOfPlacesColumnIndex = childCursor.getColumnIndex("availableplaces");

		TextView dateTextView = (TextView) childView.findViewById(R.showDate.dateTextView);
		TextView timeTextView = (TextView) childView.findViewById(R.showDate.timeTextView);
		TextView placesTextView = (TextView) childView.findViewById(R.showDate.placesAvailableTextView);

		// Shifting left by 1 doubles the width, so the date takes half the screen and time and
		// places a quarter each; with 180 the date gets 360.
		dateTextView.setWidth(quarterScreenWidth << 1);
		dateTextView.setMaxWidth(quarterScreenWidth << 1);
		timeTextView.setWidth(quarterScreenWidth);
		timeTextView.setMaxWidth(quarterScreenWidth);
		placesTextView.setWidth(quarterScreenWidth);
		timeTextView.setMaxWidth(quarterScreenWidth);

		Date d = new Date(childCursor.getLong(childDateTimeColumnIndex));

		try
		{
			int numberOfPlaces = childCursor.getInt(numberOfPlacesColumnIndex);
			Log.d("ICE_posti", "posti disponibili: " + numberOfPlaces);
			// A count of 12 shows "12", while -1 shows "...".
			numPosti = numberOfPlaces >= 0 ? String.format("%d", numberOfPlaces) : "...";

		}
		catch (Exception e)
		{
		}

		dateTextView.setText(dayDateFormat.format(d));
		timeTextView.setText(timeDateFormat.format(d));
		placesTextView.setText(numPosti);
	}

	/**
	 * Gathers each row's "code" and "locationcode" into two parallel lists, so index i of both
	 * lists comes from the same row. It then hands them to Cache.Updater in one call.
	 */
	private void reloadNumberOfPlacesAvailable(Cursor datesOfASingleShowCursor)
	{
		List<String> showCodes = new ArrayList<String>();
		List<String> locationCodes = new ArrayList<String>();

		int showCodeColumnIndex = datesOfASingleShowCursor.getColumnIndex("code");
		int locatonCodeColumnIndex = datesOfASingleShowCursor.getColumnIndex("locationcode");

		// Moves to the first row explicitly, because the do-while reads a row before its first
		// moveToNext.
		datesOfASingleShowCursor.moveToFirst();
		do
		{
			showCodes.add(datesOfASingleShowCursor.getString(showCodeColumnIndex));
			locationCodes.add(datesOfASingleShowCursor.getString(locatonCodeColumnIndex));
		}
		while (datesOfASingleShowCursor.moveToNext());

		Cache.Updater.updateAvailabilityFor(showCodes, locationCodes, null);
	}

}
