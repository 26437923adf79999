/*
 * Keeps the constructed application instance in a static field so that code without a Context can
 * reach the application context.
 */
package com.brarivel.vivaticket;

import android.app.Application;
import android.content.Context;

public class VivaTicketApplication extends Application {
	
	 private static VivaTicketApplication vivaTicketApp;
	 
	 public VivaTicketApplication() {
		vivaTicketApp = this;
	}
	
	public static Context getAppContext() {
		return vivaTicketApp.getApplicationContext();
	}
}
