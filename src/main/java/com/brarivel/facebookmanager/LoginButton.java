/*
 * An ImageButton that starts Facebook authorization on each tap, once one of the init overloads
 * has stored the activity, the Facebook instance and the permissions. When the login dialog
 * finishes, the session is first saved through SessionStore and then SessionEvents.onLoginSuccess
 * is called. When the dialog is cancelled, SessionEvents.onLoginError is called instead.
 */
package com.brarivel.facebookmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.facebook.android.Facebook;

/**
 * Pulsante che autentica l'utente su facebook e avvisa SessionEvents dell'esito.
 */
public class LoginButton extends ImageButton {

	private Activity mActivity;
	private Facebook mFb;
	private String[] mPermissions;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * No click listener is set until an init overload runs, so a tap before then starts no login.
	 * Calling init again replaces the stored values and the listener.
	 */
	public void init(final Activity activity, final Facebook fb, final String[] permissions) {
		mActivity = activity;
		mFb = fb;
		mPermissions = permissions;
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mFb.authorize(mActivity, mPermissions, new LoginDialogListener());
			}
		});
	}

	/**
	 * @param imageResource immagine del pulsante, 0 per lasciare quella del layout
	 */
	public void init(final Activity activity, final Facebook fb, final String[] permissions, int imageResource) {
		init(activity, fb, permissions);
		if (imageResource != 0) {
			setImageResource(imageResource);
		}
	}

	/**
	 * @param enabled stato del pulsante
	 */
	public void init(final Activity activity, final Facebook fb, final String[] permissions, boolean enabled) {
		init(activity, fb, permissions);
		setEnabled(enabled);
	}

	private final class LoginDialogListener extends BaseDialogListener {
		public void onComplete(Bundle values) {
			// The session is saved before listeners are told, so a listener that restores from
			// SessionStore finds the new token.
			SessionStore.save(mFb, getContext());
			SessionEvents.onLoginSuccess();
		}

		@Override
		public void onCancel() {
			// Overrides the base class's log-only cancel, so a cancelled login reaches listeners
			// as a failure.
			SessionEvents.onLoginError("Action Canceled");
		}
	}
}
