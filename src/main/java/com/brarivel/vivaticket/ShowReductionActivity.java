package com.brarivel.vivaticket;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brarivel.vivaticket.utilities.CommonUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The <b>ShowReductionActivity</b>'s duty is to show what reductions are available for a
 * certain show. The Reductions names are passed through the intent and shown in a list.
 */
public class ShowReductionActivity extends Activity {

	/** Separates the reduction names in the intent's extra. */
	protected static String ReductionsNamesSeparator = "*-*-*";
	protected static String ReductionsNames = "reductionnames"; // extras key containing reduction names

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generallistview);
		CommonUtilities.inizializzazioneEasyTracker(this) ;
		CommonUtilities.inizializzazioneCampaing(this);
		ListView listView = (ListView)findViewById(R.generic.generalListView);

		List<String> reductions = extractReductionNamesFromIntent();
		ArrayAdapter<String> adapter 
		= new ArrayAdapter<String>(this,R.layout.listviewrowwithtextview, R.generic.listTextView, reductions);
		listView.setAdapter(adapter);
	}

	private List<String> extractReductionNamesFromIntent() {
		List<String> reductions = new ArrayList<String>();
		// This extra has to be present, since it is split straight away, on the whole separator.
		String reductionNames = getIntent().getStringExtra(ReductionsNames);
		for (String reductionName : reductionNames.split(Pattern.quote(ReductionsNamesSeparator)))
			reductions.add(reductionName);
		return reductions;
	}
	@Override
	protected void onStart() {
		super.onStart();
		CommonUtilities.StartTrackView(this, this,"");
	}

	@Override
	protected void onStop() {
		super.onStop();
		CommonUtilities.StopTrackView(this,this);
	}	
}
