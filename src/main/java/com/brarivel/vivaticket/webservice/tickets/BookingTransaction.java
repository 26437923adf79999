package com.brarivel.vivaticket.webservice.tickets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Prenotazione dei posti restituita dal server
 *
 */
public class BookingTransaction {

    /**
     * Il codice della prenotazione
     */
    private String bookingReference;

    /**
     * L'importo totale in euro
     */
    private BigDecimal totalAmount;

    /**
     * I posti prenotati
     */
    private List<Seat> seats = new ArrayList<Seat>();

    /**
     * Aggiunge un posto alla prenotazione
     * @param seat
     */
    public void addSeat(Seat seat) {
        seats.add(seat);
    }

    /**
     * @return I posti prenotati
     */
    public List<Seat> getSeats() {
        return seats;
    }

    /**
     * @return Il codice della prenotazione
     */
    public String getBookingReference() {
        return bookingReference;
    }

    /**
     * @param Il codice della prenotazione
     */
    public void setBookingReference(String bookingReference) {
        this.bookingReference = bookingReference;
    }

    /**
     * @param L'importo totale in euro
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
