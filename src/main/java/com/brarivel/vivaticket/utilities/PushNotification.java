/*
 * Turns a registration with the push messaging service into a request to the ticket server, and
 * turns a stored registration into a removal request. Registration runs off the main thread in an
 * AsyncTask and continues on the main thread in onPostExecute. Both directions end in
 * sendToServer, whose XMLDowload delegate checks the reply and reports the outcome with a toast.
 * The saved state changes only after the reply passes ResultParser's check, so a failed request
 * leaves the previous state unchanged.
 */
package com.brarivel.vivaticket.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.brarivel.vivaticket.R;
import com.brarivel.vivaticket.webservice.ResultParser;
import com.brarivel.vivaticket.webservice.VivaTicketServer;
import com.brarivel.xml.XMLDowload;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.w3c.dom.Document;

import java.io.IOException;
import java.net.URL;

/**
 * Registra e cancella il dispositivo per le notifiche push: il registration id di GCM e' salvato
 * sotto "registration_id" nelle preferenze "PushNotification" e inviato al server con RegToken;
 * lo stato ("attivato", "disattivato") e' salvato sotto "TokenRegistrato" nelle preferenze
 * "VivaTicketActivity".
 */
public class PushNotification {

	private static final String TAG = "PushNotification";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String SENDER_ID = "vivaticket";

	private final Context context;

	private PushNotification(Context context) {
		this.context = context;
	}

	/**
	 * Each call builds a new instance. The instances share nothing but the preferences files.
	 */
	public static PushNotification notificationManager(Context context) {
		return new PushNotification(context);
	}

	/**
	 * Ottiene il registration id in background e lo registra sul server.
	 */
	public void registerForNotifications() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					// The register call blocks on the network, which is why it runs in
					// doInBackground.
					return GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
				} catch (IOException e) {
					Log.e(TAG, "register: " + e.getLocalizedMessage());
					// null tells onPostExecute that registration failed, so the server is not
					// contacted.
					return null;
				}
			}

			@Override
			protected void onPostExecute(String registrationId) {
				if (registrationId == null) {
					Toast.makeText(context, context.getString(R.string.pushNonAttivabiliMsg), Toast.LENGTH_LONG).show();
					return;
				}
				// The id is stored before the server call, so delRegisterNotifications can read it
				// even if the server then rejects the registration.
				gcmPreferences().edit().putString(PROPERTY_REG_ID, registrationId).commit();
				sendToServer(VivaTicketServer.getRegTokenURL(registrationId, context.getString(R.string.pushtagprod)),
						"attivato", R.string.pushAttivateMsg, R.string.pushNonAttivabiliMsg);
			}
		}.execute();
	}

	/**
	 * Cancella dal server il registration id salvato.
	 */
	public void delRegisterNotifications() {
		// Reads the id that registerForNotifications stored.
		String registrationId = gcmPreferences().getString(PROPERTY_REG_ID, "");
		sendToServer(VivaTicketServer.getDelRegTokenURL(registrationId, context.getString(R.string.pushtagprod)),
				"disattivato", R.string.pushDisattivateMsg, R.string.pushNonDisattivabiliMsg);
	}

	private void sendToServer(URL url, final String stato, final int okMessage, final int errorMessage) {
		new XMLDowload(new XMLDowload.Delegate() {
			@Override
			public void xmlParsingFinished(URL url, Document document) {
				try {
					// Any exception from the check, including an error reported in the reply, goes
					// to the failure path. The return stops the state from being written.
					ResultParser.getReplyElementAndCheckServerError(document);
				} catch (Exception e) {
					xmlParsingFailed(url, e);
					return;
				}
				// The state goes to a different preferences file from the one holding the id.
				SharedPreferences.Editor editor = context.getSharedPreferences("VivaTicketActivity", Context.MODE_PRIVATE).edit();
				editor.putString("TokenRegistrato", stato);
				editor.commit();
				Toast.makeText(context, context.getString(okMessage), Toast.LENGTH_LONG).show();
			}

			@Override
			public void xmlParsingFailed(URL url, Exception e) {
				Log.e(TAG, url + ": " + e.getLocalizedMessage());
				Toast.makeText(context, context.getString(errorMessage), Toast.LENGTH_LONG).show();
			}
		}, url);
	}

	private SharedPreferences gcmPreferences() {
		// The file name comes from the class's simple name, "PushNotification".
		return context.getSharedPreferences(PushNotification.class.getSimpleName(), Context.MODE_PRIVATE);
	}
}
