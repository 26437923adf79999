package com.brarivel.vivaticket.webservice.tickets;

import java.util.ArrayList;
import java.util.List;

/**
 * Informazioni da utilizzare in una richiesta di selezione posti.
 *
 */
public class ShowSeatRequest {
    /** Il codice esterno dello spettacolo
     */
    private String showCode;
    /**
     * Codice esterno del luogo
     */
    private String locationCode;
    /**
     * Codice della macrozona che contiene la zona scelta.
     */
    private int macrozoneCode;
    /**
     * Codice della zona all’interno della quale si vogliono acquistare i posti
     */
    private int zoneCode;
    /**
     * true se i posti della zona sono numerati
     */
    private boolean numberedPlaces;
    /**
     * Il codice del tipo di sconto
     */
    private List<Integer> requiredReductions;
    /**
     * Numero di biglietti richiesti per il tipo di sconto
     */
    private List<Integer> requiredTickets;
    /**
     * Numero di secondi di durata di blocco del posto selezionato
     */
    private int timeout;

    /**
     * Prepara una richiesta di selezione posti
     * @param showCode
     * @param locationCode
     * @param macrozone
     * @param zone
     */
    public ShowSeatRequest(String showCode, String locationCode, PriceMacrozone macrozone, PriceZone zone) {
        this.showCode = showCode;
        this.locationCode = locationCode;
        // The macrozone and zone must not be null. Their codes and the numbered flag are copied
        // now, so later changes to those objects do not affect this request.
        this.macrozoneCode = macrozone.getCode();
        this.zoneCode = zone.getCode();
        this.numberedPlaces = zone.isNumbered();
        requiredReductions = new ArrayList<Integer>();
        requiredTickets = new ArrayList<Integer>();
        // Durata del blocco dei posti in secondi
        this.timeout = 180;
    }
    /**
     * Aggiunge alla richiesta il numero di biglietti per la riduzione; questo metodo può essere utilizzato più volte in una specifica richiesta
     * Ë usato per tutte le zone anche quelle numerate
     * @param reduction
     * @param numberOfTickets
     * @throws IllegalArgumentException se il numero di biglietti non è positivo o è fuori dai limiti della riduzione
     */
    public void requestTicketsForReduction(TicketReduction reduction, int numberOfTickets) throws IllegalArgumentException {

        // A reduction whose maxBuy was never set keeps the default 0, so every count is rejected.
        // Example: with minBuy 1 and maxBuy 4, only 1 to 4 tickets pass.
        if (numberOfTickets <= 0 || numberOfTickets < reduction.getMinBuy() || numberOfTickets > reduction.getMaxBuy()){
            throw new IllegalArgumentException("requestTicketsForReduction: invalid parameters");
        }
        // Validation comes first, so a rejected call leaves both lists unchanged. The two lists
        // are kept parallel: entry i of requiredReductions pairs with entry i of requiredTickets.
        // Adding the same reduction twice gives two entries.
        requiredReductions.add(reduction.getCode());
        requiredTickets.add(numberOfTickets);
    }

    public String getShowCode() {
        return showCode;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public int getMacrozoneCode() {
        return macrozoneCode;
    }

    public int getZoneCode() {
        return zoneCode;
    }

    public boolean isNumberedPlaces() {
        return numberedPlaces;
    }

    /**
     * Live list; adding to it directly breaks the pairing with requiredTickets.
     */
    public List<Integer> getRequiredReductions() {
        return requiredReductions;
    }

    public List<Integer> getRequiredTickets() {
        return requiredTickets;
    }

    public int getTimeout() {
        return timeout;
    }

}
