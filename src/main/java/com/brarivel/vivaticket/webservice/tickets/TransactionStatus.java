package com.brarivel.vivaticket.webservice.tickets;

/**
 * Inserting or reordering constants changes their ordinal() and compareTo results.
 */
public enum TransactionStatus {

    /**
     * pagamento fallito
     */
    TransactionFailed,

    /**
     * Pagamento effettuato
     */
    TransactionSucceded,

    /**
     * pagamento in corso
     */
    TransactionProcessing,

    /**
     * pagamento in attesa per invio SMS
     */
    TransactionSMSWaiting,

    /**
     * pagamento fallito per errore nell'invio sms
     */
    TransactionSMSFailed,

    TransactionInternal;

}
