// Stand-in for PayPal MEP's invoice item (a billing service that can't be had here).
package com.paypal.android.MEP;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayPalInvoiceItem implements Serializable {
    private static final long serialVersionUID = 1L;

    String name;
    String id;
    BigDecimal totalPrice;
    BigDecimal unitPrice;

    public void setName(String name) {
        this.name = name;
    }

    public void setID(String id) {
        this.id = id;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }
}
