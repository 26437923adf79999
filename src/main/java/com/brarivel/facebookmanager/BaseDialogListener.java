package com.brarivel.facebookmanager;

import android.util.Log;

import com.facebook.android.Facebook;

/**
 * DialogListener che registra nel log l'annullamento del dialogo.
 */
public abstract class BaseDialogListener implements Facebook.DialogListener {

	public void onCancel() {
		Log.d("Facebook", "dialog cancelled");
	}
}
