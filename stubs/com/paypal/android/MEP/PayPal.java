// Stand-in for the PayPal MEP library (a billing service that can't be had here): it initialises
// with no network, and its checkout always answers unpaid (cancelled).
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

    private static PayPal instance;

    private PayPal() {}

    public static PayPal getInstance() {
        return instance;
    }

    public static PayPal initWithAppID(Context context, String appId, int server) {
        instance = new PayPal();
        return instance;
    }

    public boolean isLibraryInitialized() {
        return true;
    }

    public void setLanguage(String language) {}

    public void setFeesPayer(int feesPayer) {}

    public void setShippingEnabled(boolean enabled) {}

    public void setDynamicAmountCalculationEnabled(boolean enabled) {}

    /**
     * @return the intent of the stand-in checkout screen, which answers unpaid
     */
    public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
        Intent intent = new Intent(context, PayPalActivity.class);
        intent.putExtra(PayPalActivity.EXTRA_PAYMENT, payment);
        intent.putExtra(PayPalActivity.EXTRA_DELEGATE, (java.io.Serializable) delegate);
        return intent;
    }
}
