// Stand-in for the old Facebook SDK's AsyncFacebookRunner (a sign-in service that can't be had
// here): no network; a request answers with the graph path it was asked for.
package com.facebook.android;

public class AsyncFacebookRunner {

    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public interface RequestListener {
        void onComplete(String response, Object state);
    }

    public void request(String graphPath, RequestListener listener) {
        listener.onComplete("{\"id\":\"" + graphPath + "\"}", null);
    }
}
