/*
 * Holds a booking's data as a plain serializable bean: the event's title and place, the buyer's
 * contact details, the seats and the amounts. Each field is set through its own setter, and some
 * can also be read back. Every field is a String, an int or a BigDecimal, all serializable types,
 * so the whole object can be written out and read back between screens.
 */
package com.brarivel.vivaticket;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Dati della prenotazione passati da RiepilogoAcquistoActivity a PaypalPaymentActivity
 */
public class PaypalObjPagamento implements Serializable {

    /**
     * A fixed value means the stream version does not change when members are added or removed.
     * The JVM would otherwise compute a new one from the class's shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The booking's code. It stays null until set, like every other reference field here.
     */
    private String transactionCode;
    private String title;
    private String location;
    private String city;
    private String firstName;
    private String lastName;
    private String mail;
    private String telephoneNumber;
    /**
     * Defaults to 0 when the setter is never called.
     */
    private int numberOfTickets;
    private String dettaglioPostiPrenotati;
    /**
     * The amounts are BigDecimal so decimal cents stay exact. No total is computed here: totale
     * holds only what its setter is given.
     */
    private BigDecimal ticketPrice;
    private BigDecimal commission;
    private BigDecimal presale;
    private BigDecimal totale;
    private String riepilogoCanale;

    public void setTransactionCode(String transactionCode) {
        this.transactionCode = transactionCode;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public void setTelephoneNumber(String telephoneNumber) {
        this.telephoneNumber = telephoneNumber;
    }

    public void setNumberOfTickets(int numberOfTickets) {
        this.numberOfTickets = numberOfTickets;
    }

    public int getNumberOfTickets() {
        return numberOfTickets;
    }

    public void setDettaglioPostiPrenotati(String dettaglioPostiPrenotati) {
        this.dettaglioPostiPrenotati = dettaglioPostiPrenotati;
    }

    public String getDettaglioPostiPrenotati() {
        return dettaglioPostiPrenotati;
    }

    public void setTicketPrice(BigDecimal ticketPrice) {
        this.ticketPrice = ticketPrice;
    }

    public void setCommission(BigDecimal commission) {
        this.commission = commission;
    }

    public void setPresale(BigDecimal presale) {
        this.presale = presale;
    }

    public void setTotale(BigDecimal totale) {
        this.totale = totale;
    }

    public BigDecimal getTotale() {
        return totale;
    }

    public void setRiepilogoCanale(String riepilogoCanale) {
        this.riepilogoCanale = riepilogoCanale;
    }

    public String getRiepilogoCanale() {
        return riepilogoCanale;
    }
}
