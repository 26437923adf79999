// Stand-in for PayPal MEP's payment (a billing service that can't be had here): it keeps what the
// app sets, for the stand-in checkout to show.
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Stores whatever the app passes to its setters, unchanged and unchecked; toString joins subtotal,
 * currency, recipient, merchant name, custom ID and description, which PayPalActivity writes to
 * the log.
 */
public class PayPalPayment implements Serializable {
    private static final long serialVersionUID = 1L;

    String currencyType;
    String recipient;
    BigDecimal subtotal;
    int paymentType;
    PayPalInvoiceData invoiceData;
    String merchantName;
    String description;
    String customID;
    String ipnUrl;
    String memo;

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public void setInvoiceData(PayPalInvoiceData invoiceData) {
        this.invoiceData = invoiceData;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public void setIpnUrl(String ipnUrl) {
        this.ipnUrl = ipnUrl;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    @Override
    public String toString() {
        return subtotal + " " + currencyType + " to " + recipient + " (" + merchantName + ", " + customID + "): " + description;
    }
}
