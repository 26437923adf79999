package com.brarivel.vivaticket.utilities;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;
import com.brarivel.vivaticket.R;

/**
 * Helper class providing methods to get the error message string for any error code returned
 * by Google Play services.
 */
public class LocationServiceErrorMessages {

    // Private constructor for utility class
    private LocationServiceErrorMessages() {
    }

    /**
     * Get the error message string for a Google Play services error code.
     *
     * @param context the Context for the current Activity
     * @param errorCode the error code returned for a connection failure
     *
     * @return The error message for the current Google Play services error code.
     */

    public static String getErrorString(Context context, int errorCode) {

        // Get a handle to resources to get localized error strings
        Resources mResources = context.getResources();

        // Define a string to hold the final error message
        String errorString = null;

        // Decide which error message to get, based on the error code.
        switch (errorCode) {

            // Google Play services is missing or occurs an error has been discovered with the
            // package.
            case ConnectionResult.SERVICE_MISSING:
            	// Every message comes from the app's string resources, so the text follows the
            	// device language. Each listed code maps to exactly one resource id.
            	errorString = mResources.getString(R.string.connection_error_missing);
            	break;

            // Google Play services is out of date.
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            	errorString = mResources.getString(R.string.connection_error_outdated);
            	break;

            // Google Play services is disabled.
            case ConnectionResult.SERVICE_DISABLED:
            	errorString = mResources.getString(R.string.connection_error_disabled);
            	break;

            // User can't use GMS until they sign into the device.
            case ConnectionResult.SIGN_IN_REQUIRED:
            	errorString = mResources.getString(R.string.connection_error_sign_in_required);
            	break;

            // An invalid was account specified when connecting to Google Play services.
            case ConnectionResult.INVALID_ACCOUNT:
            	errorString = mResources.getString(R.string.connection_error_invalid_account);
            	break;

            // A problem occurred that can be resolved. However, the resolution Intent failed to
            // start.
            case ConnectionResult.RESOLUTION_REQUIRED:
            	// This only returns text. Starting the resolution intent is left to the caller.
            	errorString = mResources.getString(R.string.connection_error_needs_resolution);
            	break;

            // A network error occurred.
            case ConnectionResult.NETWORK_ERROR:
            	errorString = mResources.getString(R.string.connection_error_network);
                break;

            // An internal Google Play services error.
            case ConnectionResult.INTERNAL_ERROR:
            	errorString = mResources.getString(R.string.connection_error_internal);
                break;

            // The Google Play services version available on this device is not authorized to be
            // used by this application.
            case ConnectionResult.SERVICE_INVALID:
            	errorString = mResources.getString(R.string.connection_error_invalid);
            	break;

            // The application is misconfigured.
            case ConnectionResult.DEVELOPER_ERROR:
            	errorString = mResources.getString(R.string.connection_error_misconfigured);
            	break;

            // The application is not licensed to the user.
            case ConnectionResult.LICENSE_CHECK_FAILED:
            	errorString = mResources.getString(R.string.connection_error_license_check_failed);
            	break;

            // Some other error occurred.
            default:
            	// Any code not matched above falls here, including ConnectionResult.SUCCESS.
            	// Because of this, the method never returns null.
            	errorString = mResources.getString(R.string.connection_error_unknown);
            	break;
        }

        // Return the error message
        return errorString;
    }
}
