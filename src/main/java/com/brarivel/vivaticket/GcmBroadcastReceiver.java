/*
 * Turns an incoming GCM push into a notification whose tap opens EventDetailsActivity in title
 * mode for the title id carried by the message. The push type chooses which message format is
 * used, and the event name and site fill it in. The title id also serves as the notification id.
 */
package com.brarivel.vivaticket;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brarivel.vivaticket.database.DatabaseMetaData;

/**
 * Riceve i messaggi push GCM e mostra una notifica che apre i dettagli
 * dell'evento indicato.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	static final String TAG = "GCMDemo";
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	Context ctx;
	/**
	 * These keys must equal the ones EventDetailsActivity reads, or the opened activity would not
	 * find its parameters.
	 */
	public static final String EventDetailsParameterIsAPerform = "isAPerform";
	public static final String EventDetailsParameterContentUri = "ContentUri";
	public static final String EventDetailsParameterTitoloEvento = "TitoloEvento";


	@Override
	public void onReceive(Context context, Intent intent){
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		//Determina il tipo di messaggio che abbiamo a disposizione
		// Only a message carries an event; deleted-messages and send-error notices show nothing.
		if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(gcm.getMessageType(intent)))
			return;
		String formatoMessaggio;
		// Both values arrive as strings; Integer.valueOf throws NumberFormatException if either is
		// missing or not numeric.
		int type=Integer.valueOf(intent.getStringExtra("pushType"));
		int idTitolo = Integer.valueOf( intent.getStringExtra("idtitolo"));
		
		// Type 0 selects the important-event text; any other value selects the interesting-event
		// text.
		if (type==0)
			formatoMessaggio=context.getString(R.string.pushImportanteEventMessage);
		else
			formatoMessaggio=context.getString(R.string.pushInterestingEventMessage);
		
	
		String event_name = intent.getStringExtra("title");
		String site_location = intent.getStringExtra("site");
		// The format takes the event name and then the site.
		String msg = String.format(formatoMessaggio, event_name, site_location);
		
		mNotificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		 
		Intent contentIntent = new Intent(context, EventDetailsActivity.class);
		// A random action makes each intent distinct, so the PendingIntents with request code 0
		// are not merged, and FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
		// notification.
		contentIntent.setAction(""+Math.random());
		// Read by the activity as its event id, unless the value equals its 20000 sentinel.
		contentIntent.putExtra(EventDetailsParameterTitoloEvento, idTitolo);
		// false makes the activity treat the content URI as a title URI.
		contentIntent.putExtra(EventDetailsParameterIsAPerform, false);
		contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Example: title 42 gives the title table URI ending in /42, which the activity queries
		// directly in title mode.
		Uri eventoUri = ContentUris.withAppendedId(DatabaseMetaData.TitleTableMetadata.ContentUri, idTitolo);
		contentIntent.putExtra(EventDetailsParameterContentUri, eventoUri.toString());
		PendingIntent contentPendingIntent =
				PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
  
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
			        .setSmallIcon(R.drawable.vt_icona)
			        .setContentTitle(context.getString(R.string.titoloPush))
				    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		    		.setContentText(msg);
		mBuilder.setContentIntent(contentPendingIntent);
		mBuilder.setAutoCancel(true);
		// Using the title id as notification id means a new push for the same title replaces the
		// old notification, while different titles appear side by side.
		mNotificationManager.notify(idTitolo, mBuilder.build());

		setResultCode(Activity.RESULT_OK);
	}

}
