/*
 * Holds one saved profile of search criteria (city, place, period, category, title or artist),
 * together with a user name and a text identifier, and renders the criteria as multi-line text.
 * Some accessor pairs are aliases for the same field. toString writes into the shared field
 * criteri, with primo placing newlines between entries and nessunElementoSelezionato choosing the
 * fallback text. compare sorts profiles by user name without regard to case.
 */
package com.brarivel.vivaticket;

import com.brarivel.vivaticket.webservice.VivaTicketServer;

import java.util.Comparator;
import java.util.Date;

/**
 * Serves as both the profile data and, via compare, a raw Comparator over other Profilazioni
 * instances. Arguments of any other type fail the cast inside compare.
 */
public class Profilazioni implements Comparator {
	public String nameProfilazioni;
	/**
	 * Defaults to -1 while no category identifier is set; getMyValue and setMyValue alias this
	 * field.
	 */
	public int categoryIdentifier = -1;
	public String categoryKey;
	public String cityKey;
	private Date dateBeginKey=null;
	private String dateBeginKeyString;
	/**
	 * Rebuilt from empty on each toString call and left holding the result afterwards.
	 */
	String criteri;		
	public boolean nessunElementoSelezionato=true;
	/**
	 * true after the first rendered entry of a toString call, so that later entries are preceded
	 * by a newline.
	 */
	public Boolean primo=false;
	private String selectedTitleOrArtist;
	private String locationCodeKey;
	private String selectedTimeIntervalString;
	private String luogoStringa;
	private VivaTicketServer.TimeInterval selectedTimeInterval=null;	
	public String userProfilazioniName;
	/**
	 * Stored as text; neither compare nor toString reads it.
	 */
	private String idProfilazione;

	public String getLuogoStringa() {
		return luogoStringa;
	}
	public void setLuogoStringa(String luogoStringa) {
		this.luogoStringa = luogoStringa;
	}

	public VivaTicketServer.TimeInterval getSelectedTimeInterval() {
		return selectedTimeInterval;
	}
	public void setSelectedTimeInterval(VivaTicketServer.TimeInterval selectedTimeInterval) {
		this.selectedTimeInterval = selectedTimeInterval;
	}

	public String getSelectedTitleOrArtist() {
		return selectedTitleOrArtist;
	}
	public void setSelectedTitleOrArtist(String selectedTitleOrArtist) {
		this.selectedTitleOrArtist = selectedTitleOrArtist;
	}
	public int getCategoryIdentifier() {
		return categoryIdentifier;
	}
	public void setCategoryIdentifier(int categoryIdentifier) {
		this.categoryIdentifier = categoryIdentifier;
	}


	public String getCategoryKey() {
		return categoryKey;
	}
	public void setCategoryKey(String categoryKey) {
		this.categoryKey = categoryKey;
	}
	public String getCityKey() {
		return cityKey;
	}
	public void setCityKey(String cityKey) {
		this.cityKey = cityKey;
	}
	public String getLocationCodeKey() {
		return locationCodeKey;
	}
	public void setLocationCodeKey(String locationCodeKey) {
		this.locationCodeKey = locationCodeKey;
	}
	public Date getDateBeginKey() {
		return dateBeginKey;
	}
	public void setDateBeginKey(Date dateBeginKey) {
		this.dateBeginKey = dateBeginKey;
	}


	public String getTitleOrArtist() {
		return selectedTitleOrArtist;
	}
	public void setTitleOrArtist(String titleOrArtist) {
		this.selectedTitleOrArtist = titleOrArtist;
	}
	/**
	 * Returns locationCodeKey.
	 */
	public String getName() {
		return locationCodeKey;
	}
	public String getSurname() {
		// Throws if selectedTimeInterval is still at its initial null.
		return selectedTimeInterval.toString();
	}

	public String getNameProfilazioni() {
		return nameProfilazioni;
	}
	public void setNameProfilazioni(String nameProfilazioni) {
		this.nameProfilazioni = nameProfilazioni;
	}
	public int getMyValue() {
		return categoryIdentifier;
	}
	public void setMyValue(int myValue) {
		this.categoryIdentifier = myValue;
	}

	/**
	 * Reads categoryKey, and setMycity overwrites that same field.
	 */
	public String getMycity() {
		return categoryKey;
	}
	public void setMycity(String mycity) {
		this.categoryKey= mycity;
	}
	public String getUserProfilazioniNome() {
		return userProfilazioniName;
	}
	public void setUserProfilazioniNome(String userProfilazioniNome) {
		this.userProfilazioniName = userProfilazioniNome;
	}
	public String getUserProfilazioniName() {
		return userProfilazioniName;
	}
	public void setUserProfilazioniName(String userProfilazioniName) {
		this.userProfilazioniName = userProfilazioniName;
	}
	public String getSelectedTimeIntervalString() {
		return selectedTimeIntervalString;
	}
	public void setSelectedTimeIntervalString(String selectedTimeIntervalString) {
		this.selectedTimeIntervalString = selectedTimeIntervalString;
	}

	public String getDateBeginKeyString() {
		return dateBeginKeyString;
	}
	public void setDateBeginKeyString(String dateBeginKeyString) {
		this.dateBeginKeyString = dateBeginKeyString;
	}

	public String getIdProfilazione() {
		return idProfilazione;
	}

	public void setIdProfilazione(String idProfilazione) {
		this.idProfilazione = idProfilazione;
	}

	@Override
	public int compare(final Object o1, final Object o2) {
		// Compares the uppercased user names, so "Jazz" and "jazz" tie. Both names must be set, or
		// toUpperCase throws.
		return (((Profilazioni) o1).getUserProfilazioniNome().toUpperCase()).compareTo(((Profilazioni) o2).getUserProfilazioniNome().toUpperCase());
	}

	@Override
	public String toString() {
		// The non-empty fields are appended in this order: city, place, period, category, title or
		// artist. For example, luogoStringa "arena" and selectedTitleOrArtist "verdi" give "Luogo
		// :ARENA\nTitolo/Artista :VERDI".
		criteri="";
		if (cityKey != null && cityKey.length()!=0){ 
			if (primo)inserisci();
			primo=true;
			criteri=criteri+"Città' : "+cityKey.toUpperCase();	
			
			nessunElementoSelezionato=false;
		}
		if (luogoStringa != null && luogoStringa.length()!= 0){ 
			if (primo)inserisci();
			primo=true;
			criteri=criteri+"Luogo :"+luogoStringa.toUpperCase();	
			
			nessunElementoSelezionato=false;
		}
		if (selectedTimeIntervalString!= null && selectedTimeIntervalString.length()!= 0){ 
			if (primo)inserisci();
			primo=true;
			criteri=criteri+"Periodo :"+getSelectedTimeIntervalString().toUpperCase();
			
			nessunElementoSelezionato=false;
		}
		if (categoryKey != null && categoryKey.length()!=0){ 
			if (primo)inserisci();
			primo=true;
			criteri=criteri+"Categoria :"+categoryKey.toUpperCase();	
			
			nessunElementoSelezionato=false;
		}
		if (selectedTitleOrArtist != null && selectedTitleOrArtist.length()!=0){ 
			if (primo)inserisci();
			primo=true;
			criteri=criteri+"Titolo/Artista :"+selectedTitleOrArtist.toUpperCase();	
			
			nessunElementoSelezionato=false;
		}
		// The flag only goes from true to false here. Once any call has found a criterion, later
		// calls on the same object never append " :NESSUN CRITERIO SELEZIONATO]", even if every
		// field has since been cleared.
		if (nessunElementoSelezionato){
			criteri=criteri+" :Nessun criterio selezionato]".toUpperCase();	
		}
		primo=false;
		return criteri;
	}

	public void inserisci(){
		// Adds the separator that toString places between two consecutive entries.
		criteri=criteri+"\n";

	}
}
