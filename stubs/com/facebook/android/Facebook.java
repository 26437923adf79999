// Stand-in for the old Facebook SDK's Facebook class (a sign-in service that can't be had here):
// no network; authorize signs in at once with a local token, and dialog logs what it was asked
// to post and answers with a post id.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Facebook {

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onCancel();
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        if (!isSessionValid()) {
            accessToken = appId + ":" + System.currentTimeMillis();
            accessExpires = 0;
        }
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Log.i("Facebook", action + ": " + parameters.getString("description") + " | " + parameters.getString("caption")
                + " | " + parameters.getString("link") + " | " + parameters.getString("picture"));
        Bundle values = new Bundle();
        values.putString("post_id", appId + "_" + System.currentTimeMillis());
        listener.onComplete(values);
    }
}
