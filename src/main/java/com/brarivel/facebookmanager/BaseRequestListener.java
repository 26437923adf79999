package com.brarivel.facebookmanager;

import com.facebook.android.AsyncFacebookRunner;

/**
 * RequestListener di base per le richieste a facebook.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
