package com.brarivel.vivaticket.webservice.replies;

/**
 * Errore riportato dal server nella risposta (errcode, errstring).
 */
public class ReplyErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * La descrizione dell'errore
     */
    private final String description;

    public ReplyErrorException(int code, String description) {
        super(description);
        this.description = description;
    }

    /**
     * @return La descrizione dell'errore
     */
    public String getDescription() {
        return description;
    }
}
