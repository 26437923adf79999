/*
 * Stores the Facebook access token and its expiry in the private preferences file
 * "facebook-session", and loads them back into a Facebook instance.
 */
package com.brarivel.facebookmanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Salva e ripristina la sessione facebook nelle preferenze.
 */
public class SessionStore {

	private static final String KEY = "facebook-session";

	public static boolean save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString("access_token", session.getAccessToken());
		editor.putLong("expires_in", session.getAccessExpires());
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}

	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// If nothing was saved, the token becomes null and the expiry 0. The return value is
		// whatever isSessionValid reports for that restored pair.
		session.setAccessToken(savedSession.getString("access_token", null));
		session.setAccessExpires(savedSession.getLong("expires_in", 0));
		return session.isSessionValid();
	}
}
