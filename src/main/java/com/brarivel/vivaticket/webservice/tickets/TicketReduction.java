package com.brarivel.vivaticket.webservice.tickets;

import java.math.BigDecimal;

/**
 * Il tipo di riduzione di biglietto (la categoria di prezzi)
 *
 */
public class TicketReduction {

    /**
     * Descrizione della riduzione
     */
    private String description;

    /**
     * Codice esterno che identifica la riduzione
     */
    private int code;

    /**
     * Prezzo (iva inclusa)
     */
    private BigDecimal price;

    /**
     * Quota prevendita (iva inclusa)
     */
    private BigDecimal presale;

    /**
     * Prezzo operazione della compagnia di vendita
     */
    private BigDecimal commission;

    /**
     * Iva sull'operazione della compagnia di vendita
     */
    private BigDecimal commissionIVA;

    /**
     * Numero minimo di posti acquistabili per lo spettacolo nella zona con questa categoria di prezzo
     */
    private int minBuy;

    /**
     * Numero massimo di posti acquistabili per lo spettacolo nella quella zona con questa categoria di prezzo
     */
    private int maxBuy;

    /**
     * Numero di biglietti da compare
     */
    private int requiredTickets;

    /**
     * Spiegazione riduzione
     */
    private String explanation;

    /**
     * Costruttore
     */
    public TicketReduction() {
        // The amounts start at zero so getTicketPrice works before any setter runs. The setters
        // accept null, and a null amount makes the sums throw NullPointerException.
        price = BigDecimal.ZERO;
        presale = BigDecimal.ZERO;
        commission = BigDecimal.ZERO;
        commissionIVA = BigDecimal.ZERO;
        code = 0;
    }

    /**
     * Calcola il costo totale del singolo biglietto data la riduzione selezionata
     * @return il costo del biglietto con la riduzione selezionata
     */
    public BigDecimal getTicketPrice() {
        // The unit price adds all four amounts. Example: 20.00 + 2.00 + 1.00 + 0.22 = 23.22. The
        // BigDecimal scale of the result is the largest scale among the four amounts.
        return price.add(presale).add(commission).add(commissionIVA);
    }

    /**
     * @return la descrizione della riduzione
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param la descrizione della riduzione
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return il codice della riduzione
     */
    public int getCode() {
        return code;
    }

    /**
     * @param il codice della riduzione
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Prezzo del ticket
     * @param price - e' il prezzo
     */
    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    /**
     * @return restituisce il costo
     */
    public BigDecimal getPrice() {
        return price;
    }

    /**
     * Prezzo presale
     * @param presale
     */
    public void setPresale(BigDecimal presale) {
        this.presale = presale;
    }

    /**
     * @return il prezzo presale
     */
    public BigDecimal getPresale() {
        return presale;
    }

    /**
     * @param il prezzo dell'operazione della compagnia di vendita
     */
    public void setCommission(BigDecimal commission) {
        this.commission = commission;
    }

    /**
     * @param iva sull'operazione della compagnia di vendita
     */
    public void setCommissionIVA(BigDecimal commissionIVA) {
        this.commissionIVA = commissionIVA;
    }

    /**
     * @return il costo dell'operazione e dell'iva per essa
     */
    public BigDecimal getCommissionAndTaxes() {
        // This is the share of getTicketPrice that is not price or presale. Example: 1.00 + 0.22 =
        // 1.22.
        return commission.add(commissionIVA);
    }

    /**
     * @return il massimo di biglietti acquistabili per spettacolo
     */
    public int getMaxBuy() {
        return maxBuy;
    }

    /**
     * @param il valore del massimo di biglietti acquistabili per spettacolo
     */
    public void setMaxBuy(int maxBuy) {
        // Left at 0, this bound makes requestTicketsForReduction reject every count.
        this.maxBuy = maxBuy;
    }

    /**
     * @return il gettore per il minimo di biglietti acquistabili per spettacolo per la zona non numerata
     */
    public int getMinBuy() {
        return minBuy;
    }

    /**
     * @param il valore minimo di acquistabili per spettacolo per la zona non numerata
     */
    public void setMinBuy(int minBuy) {
        this.minBuy = minBuy;
    }

    /**
     * @return il numero di biglietti da acquistare con questa riduzione
     */
    public int getRequiredTickets() {
        return requiredTickets;
    }

    /**
     * @param il numero di biglietti da acquistare con questa riduzione
     */
    public void setRequiredTickets(int requiredTickets) {
        this.requiredTickets = requiredTickets;
    }

    /**
     * @return il costo totale di tutti i biglietti acquistati
     */
    public BigDecimal getRequiredTicketsPrice() {
        // The unit price is multiplied exactly by the requested count; zero tickets gives zero.
        // Example: 23.22 × 3 = 69.66.
        return getTicketPrice().multiply(new BigDecimal(requiredTickets));
    }

    /**
     * @return la spiegazione della riduzione
     */
    public String getExplanation() {
        return explanation;
    }

    /**
     * @param la spiegazione della riduzione
     */
    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }
}
