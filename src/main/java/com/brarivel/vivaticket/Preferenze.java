/*
 * Holds one set of saved search criteria (city, place, period, category, title or artist, plus a
 * name) and renders them as multi-line text. Several accessor pairs reach the same field under
 * different names, so a value set through one pair is read back through the other. toString builds
 * its text in the shared field criteri. It uses primo to place newlines between entries and
 * nessunElementoSelezionato to decide on the fallback text. compare orders instances by user name
 * without regard to case.
 */
package com.brarivel.vivaticket;

import com.brarivel.vivaticket.webservice.VivaTicketServer;

import java.util.Comparator;
import java.util.Date;

/**
 * An instance is both a data holder and, through compare, a Comparator of other instances. Because
 * it uses the raw type, compare casts both arguments and throws ClassCastException for any other
 * type.
 */
public class Preferenze implements Comparator {
	public String namePreferences;
	/**
	 * Stays at -1 until a category identifier is set; getMyValue and setMyValue read and write the
	 * same field.
	 */
	public int categoryIdentifier = -1;
	public String categoryKey;
	public String cityKey;
	private Date dateBeginKey=null;
	private String dateBeginKeyString;
	/**
	 * Scratch buffer for toString; it keeps the last rendered text after the call returns.
	 */
	String criteri;		
	public boolean nessunElementoSelezionato=true;
	/**
	 * Reset to false at the end of each toString, so the first entry of the next call gets no
	 * leading newline.
	 */
	public Boolean primo=false;
	private String selectedTitleOrArtist;
	private String locationCodeKey;
	private String selectedTimeIntervalString;
	private String luogoStringa;
	private VivaTicketServer.TimeInterval selectedTimeInterval=null;	
	public String userPreferecesName;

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
	 * Returns the location code.
	 */
	public String getName() {
		return locationCodeKey;
	}
	public String getSurname() {
		// selectedTimeInterval starts as null, so it must be set before this is called or toString
		// throws.
		return selectedTimeInterval.toString();
	}

	public String getNamePreferences() {
		return namePreferences;
	}
	public void setNamePreferences(String namePreferences) {
		this.namePreferences = namePreferences;
	}
	public int getMyValue() {
		return categoryIdentifier;
	}
	public void setMyValue(int myValue) {
		this.categoryIdentifier = myValue;
	}

	/**
	 * Reads categoryKey, and setMycity writes the same field.
	 */
	public String getMycity() {
		return categoryKey;
	}
	public void setMycity(String mycity) {
		this.categoryKey= mycity;
	}
	public String getUserPreferecesNome() {
		return userPreferecesName;
	}
	public void setUserPreferecesNome(String userPreferecesNome) {
		this.userPreferecesName = userPreferecesNome;
	}
	public String getUserPreferecesName() {
		return userPreferecesName;
	}
	public void setUserPreferecesName(String userPreferecesName) {
		this.userPreferecesName = userPreferecesName;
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

	@Override
	public int compare(final Object o1, final Object o2) {
		// Both user names must be non-null. Uppercasing first makes "rock" and "Rock" compare as
		// equal.
		return (((Preferenze) o1).getUserPreferecesNome().toUpperCase()).compareTo(((Preferenze) o2).getUserPreferecesNome().toUpperCase());
	}

	@Override
	public String toString() {
		// Only non-empty values are shown, always in this order: city, place, period, category,
		// title or artist. For example, cityKey "roma" and categoryKey "teatro", with everything
		// else empty, give "Città' : ROMA\nCategoria :TEATRO".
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
		// This method only ever clears the flag and never sets it back to true. The fallback "
		// :NESSUN CRITERIO SELEZIONATO]" is therefore added only while no call on this object has
		// found a criterion, and in that case it is the whole text.
		if (nessunElementoSelezionato){
			criteri=criteri+" :Nessun criterio selezionato]".toUpperCase();	
		}
		primo=false;
		return criteri;
	}

	public void inserisci(){
		// Called before each entry except the first one of a toString call.
		criteri=criteri+"\n";

	}




}
