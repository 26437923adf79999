package com.brarivel.vivaticket.utilities;

import android.content.Context;
import android.location.Location;

import com.brarivel.vivaticket.R;

/**
 * Utility per la posizione del dispositivo.
 */
public final class LocationUtils {

	private LocationUtils() {}

	/**
	 * @return latitudine e longitudine della posizione, nel formato di R.string.latitude_longitude
	 */
	public static String getLatLng(Context context, Location currentLocation) {
		return context.getString(R.string.latitude_longitude, currentLocation.getLatitude(), currentLocation.getLongitude());
	}
}
