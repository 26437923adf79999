/*
 * A static registry that passes login outcomes, such as those from LoginButton, to each registered
 * AuthListener in the order it was added.
 */
package com.brarivel.facebookmanager;

import java.util.LinkedList;

/**
 * Avvisa i listener registrati dell'esito dell'autenticazione su facebook.
 */
public class SessionEvents {

	/**
	 * Shared by the whole process. A listener added twice is called twice, and remove drops only
	 * one copy.
	 */
	private static final LinkedList<AuthListener> authListeners = new LinkedList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		authListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		// Iterating over a copy lets a listener add or remove listeners during its own callback
		// without a ConcurrentModificationException.
		for (AuthListener listener : new LinkedList<AuthListener>(authListeners)) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : new LinkedList<AuthListener>(authListeners)) {
			listener.onAuthFail(error);
		}
	}

	/**
	 * Listener dell'autenticazione
	 */
	public static interface AuthListener {

		public void onAuthSucceed();

		public void onAuthFail(String error);
	}
}
