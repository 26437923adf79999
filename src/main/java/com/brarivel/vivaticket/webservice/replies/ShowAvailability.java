package com.brarivel.vivaticket.webservice.replies;

/**
 * Presenta informazioni circa la disponibilità dei posti per uno spettacolo in un luogo specificato.
 */
public class ShowAvailability {

    /**
     * Codice esterno del luogo
     */
    private String locationCode;

    /**
     * Il codice esterno dello spettacolo
     */
    private String showCode;

    /**
     * 1 se sono disponibili posti, 0 se lo spettacolo è sold out
     */
    private int available;

    /**
     * @return Il codice esterno del luogo
     */
    public String getLocationCode() {
        // Null until setLocationCode is called.
        return locationCode;
    }

    /**
     * @param Il codice esterno del luogo
     */
    public void setLocationCode(String code) {
        locationCode = code;
    }

    /**
     * @return Il codice esterno dello spettacolo
     */
    public String getShowCode() {
        return showCode;
    }

    /**
     * @param Il codice esterno dello spettacolo
     */
    public void setShowCode(String showCode) {
        this.showCode = showCode;
    }

    /**
     * @return 1 se sono disponibili posti, 0 se lo spettacolo è sold out
     */
    public int getAvailable() {
        return available;
    }

    /**
     * @param 1 se sono disponibili posti, 0 se lo spettacolo è sold out
     */
    public void setAvailable(int available) {
        // Stored as given with no range check, so values other than the documented 1 and 0 pass
        // through unchanged; callers should not treat it as a strict boolean.
        this.available = available;
    }
}
