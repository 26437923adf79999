/*
 * Static helpers shared across screens. Two of them open a Twitter intent URL in whatever app
 * handles ACTION_VIEW. The rest bind the EasyTracker singleton to a context and then send screen
 * views, activity start and stop, campaign data or events. Every tracking method except
 * inizializzazioneCampaing sets the context itself on each call.
 */
package com.brarivel.vivaticket.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

/* Classe con i metodi di Utilities condivisi
 * 
 */ 

public final class CommonUtilities {


	public static void PublishOnTwitter(String testo, Activity act)	{
		// Same as the overload below, but with the fixed site URL as the page link.
		String tweetUrl = "https://twitter.com/intent/tweet?text=" + testo + "&url=http://www.ticketing.example/";
		Uri uri = Uri.parse(tweetUrl);
		act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	public static void PublishOnTwitter(String testo,String PageURL, Activity act)	{
		String tweetUrl = "https://twitter.com/intent/tweet?text=" + testo + "&url="+PageURL;
		Uri uri = Uri.parse(tweetUrl);
		act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	public static void StartTrackView(Context CurrentContext,Activity CurrentActivity, String ScreenName){
		EasyTracker.getInstance().setContext(CurrentContext);
		// A non-empty name sends a named screen view. An empty name falls back to activityStart on
		// the activity. A null name throws NullPointerException.
		if(ScreenName.length()!=0){
			EasyTracker.getInstance();
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.sendView(ScreenName);
		}
		else{
			EasyTracker.getInstance().activityStart(CurrentActivity);
		}
	}

	public static void StopTrackView(Context CurrentContext,Activity CurrentActivity){
		EasyTracker.getInstance().setContext(CurrentContext);
		EasyTracker.getInstance().activityStop(CurrentActivity);
	}


	public static void inizializzazioneEasyTracker(Context CurrentContext){
		EasyTracker.getInstance().setContext(CurrentContext);


	}


	public static void inizializzazioneCampaing(Activity activity) {


		Intent i = activity.getIntent();
		Uri data = i.getData();
		// Only intents that carry a data URI set a campaign. The URI's path, such as /promo for a
		// link ending in /promo, becomes the campaign string.
		if (i.getData() != null)
		{
			Tracker easyTracker = EasyTracker.getTracker();

			easyTracker.setCampaign(data.getPath());

		}

	}


	public static void StartTrackEvent(Context CurrentContext,Activity CurrentActivity, 
			String Category,
			String Action,
			String Label,
			Long opt_Value)

	{


		EasyTracker.getInstance().setContext(CurrentContext);
		EasyTracker.getInstance();
		Tracker myTracker = EasyTracker.getTracker();
		// Category, action and label are sent unchanged along with the numeric value.
		myTracker.sendEvent(Category,Action,Label,opt_Value	);
	}
}
