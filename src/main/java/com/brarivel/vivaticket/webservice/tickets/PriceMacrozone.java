package com.brarivel.vivaticket.webservice.tickets;

import java.util.ArrayList;
import java.util.List;

/**
 * Informazioni di una macrozona con le sue zone
 *
 */
public class PriceMacrozone {

    /**
     * Il codice della macrozona.
     */
    private int code;

    /**
     * Descrizione della macrozona
     */
    private String description;

    /**
     * Le zone della macrozona
     */
    private List<PriceZone> zones = new ArrayList<PriceZone>();

    /**
     * Aggiunge una nuova zona nella macrozona
     * @param zone
     */
    public void addZone(PriceZone zone) {
        zones.add(zone);
    }

    /**
     * @return Le zone della macrozona
     */
    public List<PriceZone> getZones() {
        return zones;
    }

    /**
     * @return Il codice della macrozona
     */
    public int getCode() {
        return code;
    }

    /**
     * @param Il codice della macrozona
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * @return La descrizione della macrozona
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param La descrizione della macrozona
     */
    public void setDescription(String description) {
        this.description = description;
    }
}
