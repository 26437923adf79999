package com.brarivel.vivaticket.webservice.tickets;

/**
 * Posto scelto
 *
 */
public class Seat {

    /**
     * Descrizione del posto
     */
    private  String description;

    /**
     * Nome della zona in cui si trova il posto
     */
    private String zoneName;

    /**
     * Il codice esterno che identifica il posto
     */
    private String seatIdentifier;

    /**
     * Riduzione del posto
     */
    private TicketReduction reduction;

    /**
     * Costruttore
     * @param reduction - la riduzione del posto
     */
    public Seat(TicketReduction reduction) {

        // The reduction is set only here and has no setter, so a seat keeps the same reduction
        // object for its whole life. Null is not checked.
        this.reduction = reduction;

    }

    /**
     * @return La descrizione del posto
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param La descrizione del posto
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return Riduzione del posto
     */
    public TicketReduction getReduction() {
        // Returns the instance passed to the constructor, so changes made to that reduction
        // elsewhere show up here.
        return reduction;
    }

    /**
     * @return Nome della zona in cui si trova il posto
     */
    public String getZoneName() {
        return zoneName;
    }

    /**
     * @param Nome della zona in cui si trova il posto
     */
    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    /**
     * @return Il codice esterno che identifica il posto
     */
    public String getSeatIdentifier() {
        return seatIdentifier;
    }

    /**
     * @param Il codice esterno che identifica il posto
     */
    public void setSeatIdentifier(String seatIdentifier) {
        this.seatIdentifier = seatIdentifier;
    }
}
