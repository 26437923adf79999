package com.brarivel.vivaticket.webservice.tickets;

import java.util.ArrayList;
import java.util.List;

/**
 * Informazioni di una zona appartenente ad una macrozona
 *
 */
public class PriceZone {

    /**
     * Il codice della zona.
     */
    private int code;

    /**
     * Descrizione della zona
     */
    private String description;

    /**
     * true se i posti della zona sono numerati
     */
    private boolean numbered;

    /**
     * Il numero di posti all’interno di questa zona che possono essere acquistati con una sola richiesta
     */
    private int maxBuy;

    /**
     * Numero di posti disponibili nella zona al momento della richiesta dei prezzi
     */
    private int placesAvailable;

    /**
     * I vari tipi di riduzione
     */
    private List<TicketReduction> reductions = new ArrayList<TicketReduction>();

    /**
     * Aggiunge una nuova riduzione nella zona
     * @param reduction
     */
    public void addReduction(TicketReduction reduction) {

        // Duplicates and null are accepted; a null entry makes getTotalNumberOfTicketsRequired
        // throw NullPointerException.
        reductions.add(reduction);

    }

    /**
     * @return Le varie riduzioni di biglietti
     */
    public List<TicketReduction> getReductions() {
        // Returns the live list, not a copy, so a caller adding or removing entries changes this
        // zone's reductions and its ticket total.
        return reductions;
    }

    /**
     * @return Il codice della zona
     */
    public int getCode() {
        return code;
    }

    /**
     * @param Il codice della zona
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * @return true se i posti della zona sono numerati
     */
    public boolean isNumbered() {
        return numbered;
    }

    /**
     * @param true se i posti della zona sono numerati
     */
    public void setNumbered(boolean numbered) {
        this.numbered = numbered;
    }

    /**
     * @return Il numero di posti all’interno di questa zona che possono essere acquistati con una sola richiesta
     */
    public int getMaxBuy() {
        return maxBuy;
    }

    /**
     * @param Il numero di posti all’interno di questa zona che possono essere acquistati con una sola richiesta
     */
    public void setMaxBuy(int maxBuy) {
        this.maxBuy = maxBuy;
    }

    /**
     * @return Numero di posti disponibili nella zona al momento della richiesta dei prezzi
     */
    public int getPlacesAvailable() {
        return placesAvailable;
    }

    /**
     * @param Numero di posti disponibili nella zona al momento della richiesta dei prezzi
     */
    public void setPlacesAvailable(int placesAvailable) {
        this.placesAvailable = placesAvailable;
    }

    /**
     * @return La descrizione della zona
     */
    public String getDescription() {
        return description;
    }
    /**
     * @param La descrizione della zona
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Calcola il numero di biglietti sommando i biglietti richiesti aggiunti per ogni tipo
     * @return il numero totale di biglietti richiesti
     */
    public int getTotalNumberOfTicketsRequired() {
        // The sum is not checked against maxBuy or placesAvailable. An empty reduction list gives
        // 0. Example: reductions requiring 2 and 3 tickets give 5.
        int numberOfTickets = 0;
        for (int i = 0; i < reductions.size(); i++) {
            // Each reduction's count is read at call time, so it reflects the latest
            // setRequiredTickets on each one.
            numberOfTickets += reductions.get(i).getRequiredTickets();
        }
        return numberOfTickets;

    }

}
