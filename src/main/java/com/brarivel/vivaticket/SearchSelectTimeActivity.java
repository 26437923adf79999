/*
 * Lets the user choose a time filter from a string-array list and returns it as extras. Positions
 * 1 to 3 return a TimeInterval name; position 4 opens a date dialog and returns the picked day's
 * start as datebegin in milliseconds. Every result also carries OptionName, the text to show for
 * the choice. An interval or date passed in by the caller is read in onCreate, and the date only
 * sets the picker's initial day.
 */
package com.brarivel.vivaticket;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;

import com.brarivel.vivaticket.webservice.VivaTicketServer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SearchSelectTimeActivity extends Activity
	implements AdapterView.OnItemClickListener

{
	/**
	 * Id passed to showDialog so that onCreateDialog builds the date picker.
	 */
	static final int DATE_DIALOG_ID = 0;

	private String[] periodoList;

	/**
	 * Defaults to now, so without a datebegin extra the picker opens on today.
	 */
	private Date selectedDate = new Date();

	private VivaTicketServer.TimeInterval selectedTimeInterval;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.generallistview);

		final Intent intent = getIntent();
		final String selectedIntervaleString = intent
				.getStringExtra("TimeInterval");

		// A TimeInterval extra takes precedence; datebegin is only read when no interval string
		// was passed, and only a positive value replaces the default.
		if (!TextUtils.isEmpty(selectedIntervaleString))
		{
			selectedTimeInterval = VivaTicketServer.TimeInterval.valueOf(selectedIntervaleString);
		}
		else
		{
			final long selectedTime = intent.getLongExtra(
					"datebegin", -1);

			if (selectedTime > 0)
				selectedDate = new Date(selectedTime);
		}

		// Get a reference to the ListView in the layout
		final ListView listView = (ListView) findViewById(R.generic.generalListView);

		// Get the string array
		periodoList = getResources().getStringArray(R.array.timePeriodValues);

		// Create the adapter and set it to the ListView
		listView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.listviewrowwithtextview, R.generic.listTextView,
				periodoList));

		listView.setOnItemClickListener(this);
	}

	/**
	 * Called by showDialog; the picker starts on the day of selectedDate, using Calendar's
	 * zero-based month as DatePickerDialog expects.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Setup the initial values for the date picker
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(selectedDate);

		final int mYear = calendar.get(Calendar.YEAR);
		final int mMonth = calendar.get(Calendar.MONTH);
		final int mDay = calendar.get(Calendar.DAY_OF_MONTH);

		// Create the dialog
		return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
	}
	
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	        new DatePickerDialog.OnDateSetListener(){

			public void onDateSet(final DatePicker view, final int year,
					final int monthOfYear, final int dayOfMonth)
			{				
				final Bundle extras = new Bundle();
				
				// Set calendar to the selected day
                final Calendar calendar = Calendar.getInstance();
                // Midnight of the chosen day in the default time zone. Zeroing the milliseconds
                // too makes the stored value exactly the start of that day.
                calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                calendar.set(Calendar.MILLISECOND, 0);

				extras.putLong("datebegin",
						calendar.getTimeInMillis());
				

				// For example, day 5 of the third month gives "05/03/" followed by the four-digit
				// year.
				final DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
				extras.putString("OptionName",
								 df.format(calendar.getTime()) );

				finishActivityWithIntentExtras(extras);
			}
	        
	    };

	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		VivaTicketServer.TimeInterval newSelectedTimeInterval = null;
		
		// Positions must follow the order of timePeriodValues. Positions 1 to 3 map to intervals,
		// 4 opens the picker and returns without finishing, and 0 or any other position sends only
		// OptionName.
		switch (position)
		{
		case 1:
			newSelectedTimeInterval = VivaTicketServer.TimeInterval.Today;
			break;
		case 2:
			newSelectedTimeInterval = VivaTicketServer.TimeInterval.Week;
			break;
		case 3:
			newSelectedTimeInterval = VivaTicketServer.TimeInterval.Month;
			break;
		case 4:
			showDialog(DATE_DIALOG_ID);
			return;
		default:
			break;
		}

		final Bundle extras = new Bundle();
		// The label shown at the tapped position is returned as OptionName.
		extras.putString("OptionName", periodoList[position]);

		if (newSelectedTimeInterval != null)
		{
			selectedTimeInterval = newSelectedTimeInterval;

			extras.putString("TimeInterval", selectedTimeInterval.toString());
		}
		
		finishActivityWithIntentExtras(extras);
	}
	
	/**
	 * Wraps the extras in a RESULT_OK intent and closes, so the caller receives the choice in its
	 * result callback.
	 */
	private void finishActivityWithIntentExtras(final Bundle extras)
	{
		final Intent resultIntent = new Intent();

		resultIntent.putExtras(extras);

		setResult(RESULT_OK, resultIntent);

		finish();
	}
}
