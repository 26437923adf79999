package com.brarivel.facebookmanager;

/**
 * Interfaccia per notificare a terze parti le sonfitte della logica della classe FacebookManager
 */
public interface FacebookManagerListener {
	
	
	/**
	 * Callback quando avviene un errore con FacebookManager
	 * @param errorText Stringa con l'errore generato
	 */
	public void FacebookManagerDidFailed(String errorText);
	
	
	
	/**
	 * Callback quando si completa il post su social network
	 * @param response Response ha sempre valore
	 */
	public void FacebookManagerDidFinish(String response);

}
