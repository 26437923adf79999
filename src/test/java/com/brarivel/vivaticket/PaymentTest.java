package com.brarivel.vivaticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brarivel.vivaticket.booking.BookingTransactionManager;
import com.brarivel.vivaticket.database.DatabaseMetaData;
import com.brarivel.vivaticket.webservice.tickets.BookingTransaction;
import com.brarivel.vivaticket.webservice.tickets.Seat;
import com.brarivel.vivaticket.webservice.tickets.TicketReduction;
import com.brarivel.vivaticket.webservice.tickets.UserInfo;

import java.math.BigDecimal;

import com.paypal.android.MEP.PayPalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /** A booking stored as BuyEventActivity and UserInfoActivity store it. */
    static Uri booking(String reference) {
        TicketReduction reduction = new TicketReduction();
        reduction.setPrice(new BigDecimal("20.00"));
        reduction.setPresale(new BigDecimal("2.00"));
        Seat seat = new Seat(reduction);
        seat.setDescription("Fila A posto 3");
        BookingTransaction transaction = new BookingTransaction();
        transaction.setBookingReference(reference);
        transaction.addSeat(seat);
        Uri uri = BookingTransactionManager.insertBookingTransactionFromPerform(transaction,
                Uri.withAppendedPath(DatabaseMetaData.PerformTableMetadata.ContentUri, "1"));
        BookingTransactionManager.updateBookingTransactionUserInfo(uri, new UserInfo("Anna", "Rossi", "3331234567", "anna@example.it"));
        return uri;
    }

    static String status(Uri uri) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        String status = cursor.getString(cursor.getColumnIndex("status"));
        cursor.close();
        return status;
    }

    /** The summary of a new booking, paid with the method chosen on SceltaPagamentoActivity. */
    static Intent choosePayment(Uri uri, int method) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RiepilogoAcquistoActivity.class).putExtra("TransactionUri", uri.toString());
        RiepilogoAcquistoActivity summary = Robolectric.buildActivity(RiepilogoAcquistoActivity.class, intent).setup().get();
        summary.findViewById(R.riepilogoAcquisto.procedeButton).performClick();
        shadowOf(summary).receiveResult(shadowOf(summary).getNextStartedActivity(), method, null);
        return shadowOf(summary).getNextStartedActivity();
    }

    /** Types the code on the security code screen and confirms the SMS. */
    static CardSecurityCodeActivity sendSms(Intent intent, String cvv) {
        CardSecurityCodeActivity code = Robolectric.buildActivity(CardSecurityCodeActivity.class, intent).setup().get();
        ((EditText) code.findViewById(R.id.CVVeditText)).setText(cvv);
        code.findViewById(R.id.codicesicurezzaButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return code;
    }

    @Test
    public void payBySmsSendsTheCodeAndFollowsTheSendResult() throws Exception {
        Uri uri = booking("SMS1");
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class,
                choosePayment(uri, RiepilogoAcquistoActivity.TAG_PAGAMENTO_BEMOOV)).setup().get();
        ((CheckBox) disclaimer.findViewById(R.id.disclaimerCheckBox)).setChecked(true);
        disclaimer.findViewById(R.id.disclaimerProcediButton).performClick();

        CardSecurityCodeActivity code = sendSms(shadowOf(disclaimer).getNextStartedActivity(), "123");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+390000000000", sms.getDestinationAddress());
        assertEquals("VIVATICKET transId:SMS1 cvv:346ba8", sms.getText());
        assertEquals("TransactionSMSWaiting", status(uri));
        sms.getSentIntent().send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TransactionProcessing", status(uri));
        VivaTicketActivity main = Robolectric.buildActivity(VivaTicketActivity.class, shadowOf(code).getNextStartedActivity()).setup().get();
        assertEquals("acquisti", main.getTabHost().getCurrentTabTag());

        // the ticked box skips the disclaimer next time; a failed send marks the booking SMS-failed
        Uri second = booking("SMS2");
        Intent next = choosePayment(second, RiepilogoAcquistoActivity.TAG_PAGAMENTO_BEMOOV);
        assertEquals(CardSecurityCodeActivity.class.getName(), next.getComponent().getClassName());
        sendSms(next, "1234");
        sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("VIVATICKET transId:SMS2 cvv:19e5f3", sms.getText());
        sms.getSentIntent().send(RuntimeEnvironment.getApplication(), SmsManager.RESULT_ERROR_NO_SERVICE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TransactionSMSFailed", status(second));
    }

    static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void payByPaypalHandsTheBookingToPaypalAndFollowsItsUnpaidAnswer() {
        Uri uri = booking("PP1");
        PaypalPaymentActivity payment = Robolectric.buildActivity(PaypalPaymentActivity.class,
                choosePayment(uri, RiepilogoAcquistoActivity.TAG_PAGAMENTO_PAYPAL)).setup().get();
        TestSupport.waitFor(() -> shadowOf(payment).peekNextStartedActivityForResult() != null);
        Intent checkout = shadowOf(payment).getNextStartedActivityForResult().intent;
        assertEquals("22.00 EUR to pagamenti@ticketing.example (App mobile, PP1): Biglietti",
                String.valueOf(checkout.getSerializableExtra("com.paypal.android.MEP.payment")));

        PayPalActivity paypal = Robolectric.buildActivity(PayPalActivity.class, checkout).setup().get();
        shadowOf(payment).receiveResult(checkout, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
        assertEquals("Pagamento annullato.", toastText());
        assertTrue(payment.isFinishing());
        assertEquals("TransactionInternal", status(uri));
    }
}
