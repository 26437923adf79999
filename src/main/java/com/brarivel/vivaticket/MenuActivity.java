/*
 * Main menu screen: onCreate loads the menu layout, sets up tracking and registers this activity
 * as the click listener of five buttons. onClick maps the clicked button's view id to a target
 * activity, adding extras for the two list screens, and starts it. onStart and onStop bracket view
 * tracking for as long as the menu is visible.
 */
package com.brarivel.vivaticket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brarivel.vivaticket.database.DatabaseMetaData;
import com.brarivel.vivaticket.utilities.CommonUtilities;

/**
 * Classe che implementa la Menu' principale dell'applicazione
 * Da qui vengono avviate tutte le altre sotto-activity
 */
public class MenuActivity extends Activity implements View.OnClickListener
{

	@Override
	 /**
     * This method is called when the Activity is created
     */
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
        
        CommonUtilities.inizializzazioneEasyTracker(this);
        CommonUtilities.inizializzazioneCampaing(this);
        
        // The buttons share the one onClick below and are told apart only by view id, so a new
        // button needs both a registration here and a matching case there.
        Button hotListButton = (Button)findViewById(R.menu.hotlistButton);
        hotListButton.setOnClickListener(this);
        
        Button AroundMeButton = (Button)findViewById(R.menu.AroundMe);
        AroundMeButton.setOnClickListener(this);
        
        Button newsButton = (Button)findViewById(R.menu.newsButton);
        newsButton.setOnClickListener(this);
        
        Button ricercaBtt = (Button)findViewById(R.menu.ricercaButton);
        ricercaBtt.setOnClickListener(this);
        
        Button notificheBtt = (Button)findViewById(R.menu.notificheButton);
        notificheBtt.setOnClickListener(this);
    }

    
    
    
    
    
    
    @Override
    public void onClick(View v) 
    {
    	Intent activityIntent = new Intent();
    	
		switch(v.getId())
		{
			
		// The hot list and news cases open the same PerformListActivity and differ only in the
		// list name extra, taken from the enum constant's toString, and the title read from string
		// resources.
		case R.menu.hotlistButton:
			
			activityIntent.setClass(this, PerformListActivity.class);
			activityIntent.putExtra("PerformList", DatabaseMetaData.PerformTableMetadata.ListName.HotList.toString());
			activityIntent.putExtra("Title", getResources().getString(R.string.hotList));
			break;
			
			
		case R.menu.newsButton:
			
			activityIntent.setClass(this, PerformListActivity.class);
			activityIntent.putExtra("PerformList", DatabaseMetaData.PerformTableMetadata.ListName.NewsList.toString());
			activityIntent.putExtra("Title", getResources().getString(R.string.news));
			break;
			
			
		// The remaining screens get no extras, only the target class.
		case R.menu.AroundMe:
			
			activityIntent.setClass(this, AroundMeActivity.class);
			break;
			
			
		case R.menu.ricercaButton:
			
			activityIntent.setClass(this, SearchEventsActivity.class);
			break;
			
			
		case R.menu.notificheButton:
			
			activityIntent.setClass(this, PushEventsActivity.class);
			break;
			
			
		default:
			break;
		}
		
		startActivity(activityIntent);
	}
    
    
    
    
    
    
    @Override
    protected void onStart() 
    {
    	super.onStart();
    	// Paired with StopTrackView in onStop, so the tracked view spans each visible period of
    	// the menu.
    	CommonUtilities.StartTrackView(this, this, "");
    }
    
    
    
    
    @Override
    protected void onStop() 
    {
    	super.onStop();
    	CommonUtilities.StopTrackView(this, this);
    }
}
