// Stand-in for Google Analytics v2's Tracker (an analytics service that can't be had here): it
// sends nothing; the hits are logged.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    public void sendView(String screenName) {
        Log.d("Tracker", "view " + screenName);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.d("Tracker", "event " + category + " " + action + " " + label + " " + value);
    }

    public void setCampaign(String campaign) {
        Log.d("Tracker", "campaign " + campaign);
    }
}
