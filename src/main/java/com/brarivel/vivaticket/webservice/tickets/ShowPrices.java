package com.brarivel.vivaticket.webservice.tickets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Informazioni sui prezzi per uno spettacolo della stagione richiesta
 *
 */
public class ShowPrices {

    /**
     * Data e ora di inizio dello spettacolo
     */
    private Date showDateTime;

    /**
     * Titolo dello spettacolo
     */
    private String title;

    /**
     * Lista dei macrozone
     */
    private List<PriceMacrozone> macrozones = new ArrayList<PriceMacrozone>();

    /**
     * @return la data di inizio dello spettacolo
     */
    public Date getShowDateTime() {
        // Returns the stored Date itself, so changing it through the returned reference changes
        // this show's start time.
        return showDateTime;
    }
    /**
     * @param la data di inizio dello spettacolo
     */
    public void setShowDateTime(Date showDateTime) {
        this.showDateTime = showDateTime;
    }

    /**
     * @return il titolo dello spettacolo
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param il titolo dello spettacolo
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return Le macrozone dello spettacolo
     */
    public List<PriceMacrozone> getMacrozones() {
        // Live list: additions made through it bypass addMacrozone.
        return macrozones;
    }

    /**
     * Aggiunge una Macrozona
     * @param macrozone
     */
    public void addMacrozone(PriceMacrozone macrozone) {
        // No check for duplicates or null; the order of addition is kept.
        this.macrozones.add(macrozone);
    }
}
