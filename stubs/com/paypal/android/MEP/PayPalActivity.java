// Stand-in for PayPal MEP's checkout screen (a billing service that can't be had here): it logs
// the payment it was asked for and answers unpaid: the delegate hears it cancelled and the
// activity result is RESULT_CANCELED.
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class PayPalActivity extends Activity {

    static final String EXTRA_PAYMENT = "com.paypal.android.MEP.payment";
    static final String EXTRA_DELEGATE = "com.paypal.android.MEP.delegate";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PayPal", "checkout " + getIntent().getSerializableExtra(EXTRA_PAYMENT) + ": unpaid");
        PayPalResultDelegate delegate = (PayPalResultDelegate) getIntent().getSerializableExtra(EXTRA_DELEGATE);
        delegate.onPaymentCanceled("CANCELED");
        setResult(RESULT_CANCELED);
        finish();
    }
}
