/*
 * Robolectric tests that drive the booking payment flow from end to end: a booking is stored
 * through BookingTransactionManager, opened on the purchase summary, routed to a payment method,
 * and its stored status is read back from the content provider after each step. The helpers build
 * on one another: booking calls store, choosePayment replays the summary's proceed click and the
 * method-choice result to get the next screen's intent, and sendSms completes the security code
 * screen. SMS payments are followed through the sent PendingIntent's result, and PayPal payments
 * through the activity result and the delegate carried in the checkout intent. The tests also
 * cover ResultParser's status mapping, the security code field's input rules, and the purchase
 * history's polling, read-only summary and deletion. Work that finishes off the main thread is
 * awaited with TestSupport.waitFor or by idling the main looper.
 */
package com.brarivel.vivaticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivel.vivaticket.booking.BookingTransactionManager;
import com.brarivel.vivaticket.database.DatabaseMetaData;
import com.brarivel.vivaticket.webservice.tickets.BookingTransaction;
import com.brarivel.vivaticket.webservice.tickets.Seat;
import com.brarivel.vivaticket.webservice.tickets.TicketReduction;
import com.brarivel.vivaticket.webservice.tickets.TransactionStatus;
import com.brarivel.vivaticket.webservice.tickets.UserInfo;

import java.math.BigDecimal;

import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalResultDelegate;
import com.brarivel.vivaticket.webservice.ResultParser;

import java.io.StringReader;
import java.time.Duration;
import javax.xml.parsers.DocumentBuilderFactory;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Runs under Robolectric, so activities, the content provider, SmsManager, toasts and dialogs all
 * run in the JVM and are inspected through their shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /** A booking stored as BuyEventActivity and UserInfoActivity store it. */
    static Uri booking(String reference) {
        // One seat at price 20.00 with presale 2.00; the PayPal test expects a 22.00 EUR checkout,
        // which is these two amounts added together.
        TicketReduction reduction = new TicketReduction();
        reduction.setPrice(new BigDecimal("20.00"));
        reduction.setPresale(new BigDecimal("2.00"));
        Seat seat = new Seat(reduction);
        seat.setDescription("Fila A posto 3");
        BookingTransaction transaction = new BookingTransaction();
        transaction.setBookingReference(reference);
        transaction.addSeat(seat);
        return store(transaction);
    }

    /**
     * Inserts the transaction under the perform URI with id 1, then sets the buyer details on the
     * row URI that the insert returns. That URI addresses the single booking row, and the tests
     * pass it on as the TransactionUri extra and to status.
     */
    static Uri store(BookingTransaction transaction) {
        Uri uri = BookingTransactionManager.insertBookingTransactionFromPerform(transaction,
                Uri.withAppendedPath(DatabaseMetaData.PerformTableMetadata.ContentUri, "1"));
        BookingTransactionManager.updateBookingTransactionUserInfo(uri, new UserInfo("Anna", "Rossi", "3331234567", "anna@example.it"));
        return uri;
    }

    /**
     * Queries the booking row and returns its status column as text; the tests compare it with
     * TransactionStatus names such as TransactionSMSWaiting.
     */
    static String status(Uri uri) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        String status = cursor.getString(cursor.getColumnIndex("status"));
        cursor.close();
        return status;
    }

    /** The summary of a new booking, paid with the method chosen on SceltaPagamentoActivity. */
    static Intent choosePayment(Uri uri, int method) {
        // The summary gets the booking URI as a string extra, the same form that
        // CardSecurityCodeActivity and the history read back.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RiepilogoAcquistoActivity.class).putExtra("TransactionUri", uri.toString());
        RiepilogoAcquistoActivity summary = Robolectric.buildActivity(RiepilogoAcquistoActivity.class, intent).setup().get();
        summary.findViewById(R.riepilogoAcquisto.procedeButton).performClick();
        // The method-choice screen the summary started is answered with the chosen method as its
        // result code, and no data. The summary reacts by starting the screen for that method, and
        // the intent for that screen is returned.
        shadowOf(summary).receiveResult(shadowOf(summary).getNextStartedActivity(), method, null);
        return shadowOf(summary).getNextStartedActivity();
    }

    /** Types the code on the security code screen and confirms the SMS. */
    static CardSecurityCodeActivity sendSms(Intent intent, String cvv) {
        // The confirm button on this screen only opens a confirmation dialog; the SMS is sent from
        // that dialog's positive button, and idling the main looper lets the posted work run
        // before the caller asserts.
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
        // On the first SMS payment the disclaimer comes first; ticking its box and proceeding
        // opens the security code screen.
        DisclaimerActivity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class,
                choosePayment(uri, RiepilogoAcquistoActivity.TAG_PAGAMENTO_BEMOOV)).setup().get();
        ((CheckBox) disclaimer.findViewById(R.id.disclaimerCheckBox)).setChecked(true);
        disclaimer.findViewById(R.id.disclaimerProcediButton).performClick();

        CardSecurityCodeActivity code = sendSms(shadowOf(disclaimer).getNextStartedActivity(), "123");
        // ShadowSmsManager records the last text sent, including the sent PendingIntent that the
        // app listens on for the send outcome.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+390000000000", sms.getDestinationAddress());
        // The message carries the booking reference and a value derived from the typed code rather
        // than the digits themselves; codes 123 and 1234 give different values.
        assertEquals("VIVATICKET transId:SMS1 cvv:346ba8", sms.getText());
        // Until a send result arrives, the booking stays in TransactionSMSWaiting.
        assertEquals("TransactionSMSWaiting", status(uri));
        // Firing the sent intent with RESULT_OK acts as the radio's report of a successful send,
        // and the booking moves to processing once the looper runs the receiver.
        sms.getSentIntent().send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TransactionProcessing", status(uri));
        // The security code screen then starts the main activity, which must open on the purchases
        // tab.
        VivaTicketActivity main = Robolectric.buildActivity(VivaTicketActivity.class, shadowOf(code).getNextStartedActivity()).setup().get();
        assertEquals("acquisti", main.getTabHost().getCurrentTabTag());

        // the ticked box skips the disclaimer next time; a failed send marks the booking SMS-failed
        Uri second = booking("SMS2");
        Intent next = choosePayment(second, RiepilogoAcquistoActivity.TAG_PAGAMENTO_BEMOOV);
        assertEquals(CardSecurityCodeActivity.class.getName(), next.getComponent().getClassName());
        sendSms(next, "1234");
        sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("VIVATICKET transId:SMS2 cvv:19e5f3", sms.getText());
        // A no-service error in place of RESULT_OK marks the second booking TransactionSMSFailed.
        sms.getSentIntent().send(RuntimeEnvironment.getApplication(), SmsManager.RESULT_ERROR_NO_SERVICE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TransactionSMSFailed", status(second));
    }

    /**
     * The app's toasts use a custom view, so the text is read from its textView1 child rather than
     * from ShadowToast.getTextOfLatestToast.
     */
    static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1)).getText().toString();
    }

    /** The checkout the payment screen hands to PayPal once the library is ready (the summary's requests come first). */
    static Intent checkout(PaypalPaymentActivity payment) {
        // PayPal is started only after the library is ready, so this waits until the next activity
        // started for result is PayPalActivity before taking it off the queue.
        TestSupport.waitFor(() -> PayPalActivity.class.getName().equals(
                shadowOf(payment).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        return shadowOf(payment).getNextStartedActivityForResult().intent;
    }

    @Test
    public void payByPaypalHandsTheBookingToPaypalAndFollowsItsUnpaidAnswer() {
        Uri uri = booking("PP1");
        PaypalPaymentActivity payment = Robolectric.buildActivity(PaypalPaymentActivity.class,
                choosePayment(uri, RiepilogoAcquistoActivity.TAG_PAGAMENTO_PAYPAL)).setup().get();
        Intent checkout = checkout(payment);
        // 22.00 is the seat's 20.00 price plus 2.00 presale from booking, and PP1 is the booking
        // reference.
        assertEquals("22.00 EUR to pagamenti@ticketing.example (App mobile, PP1): Biglietti",
                String.valueOf(checkout.getSerializableExtra("com.paypal.android.MEP.payment")));

        // The real PayPalActivity runs with nothing entered, and its result code and data are
        // relayed back to the payment screen as the framework would relay them.
        PayPalActivity paypal = Robolectric.buildActivity(PayPalActivity.class, checkout).setup().get();
        shadowOf(payment).receiveResult(checkout, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
        // Read as a cancelled payment: the screen shows the cancel toast, finishes, and leaves the
        // booking at TransactionInternal.
        assertEquals("Pagamento annullato.", toastText());
        assertTrue(payment.isFinishing());
        assertEquals("TransactionInternal", status(uri));
    }

    @Test
    public void securityCodeKeepsFourDigitsAtMostAndMustHaveThreeOrFour() {
        // The screen needs only the TransactionUri extra; no payment is made in this test.
        CardSecurityCodeActivity code = Robolectric.buildActivity(CardSecurityCodeActivity.class,
                new Intent().putExtra("TransactionUri", booking("CVV").toString())).setup().get();
        EditText cvv = code.findViewById(R.id.CVVeditText);
        // The field's input rules drop non-digits and stop at four characters, so 12a3456 is
        // stored as 1234.
        cvv.setText("12a3456");
        assertEquals("1234", cvv.getText().toString());
        // onKey returns true when it consumes a key: with four digits already present another
        // digit is swallowed, while delete is let through.
        assertTrue(code.onKey(cvv, KeyEvent.KEYCODE_5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5)));
        assertFalse(code.onKey(cvv, KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
        cvv.setText("12");
        // With two digits a further digit is let through, and a letter is consumed so it never
        // reaches the field.
        assertFalse(code.onKey(cvv, KeyEvent.KEYCODE_5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5)));
        assertTrue(code.onKey(cvv, KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

        // An empty code and a two-digit code both get the same length error, and neither reaches
        // the send dialog.
        for (String wrong : new String[] {"", "12"}) {
            cvv.setText(wrong);
            code.findViewById(R.id.codicesicurezzaButton).performClick();
            assertEquals("Il codice di sicurezza deve avere 3 o 4 cifre.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        code.findViewById(R.id.CVVHelpButton).performClick();
        assertEquals(code.getString(R.string.securityCodeHelp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No step in this test confirms a send, so the SMS shadow has recorded no message.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void statoTranTwentyIsPaidHundredIsFailedAnythingElseProcessing() throws Exception {
        // Each pair is a StatoTran value and the status name it must map to: 20 gives succeeded,
        // 100 gives failed, and 3 gives processing.
        String[][] cases = {{"20", "TransactionSucceded"}, {"100", "TransactionFailed"}, {"3", "TransactionProcessing"}};
        for (String[] c : cases) {
            // Each case wraps one value in a minimal reply document for
            // extractTransactionStatusFromXML to read.
            Document reply = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader("<reply><StatoTran>" + c[0] + "</StatoTran></reply>")));
            assertEquals(c[1], ResultParser.extractTransactionStatusFromXML(reply).toString());
        }
    }

    @Test
    public void paypalOfflineShowsItsDialogAndAnswersPaidOrFailedFollowTheDelegate() {
        Uri uri = booking("PP2");
        Intent paypalIntent = choosePayment(uri, RiepilogoAcquistoActivity.TAG_PAGAMENTO_PAYPAL);
        // The current network info is kept so that it can be restored for the second half of the
        // test.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the payment screen sees no connection at creation and shows its
        // dialog instead of starting PayPal.
        shadowOf(cm).setActiveNetworkInfo(null);
        PaypalPaymentActivity offline = Robolectric.buildActivity(PaypalPaymentActivity.class, paypalIntent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nessuna connessione a internet.", shadowOf(dialog).getMessage().toString());
        // The dialog's neutral button finishes the screen with result code 401.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(401, shadowOf(offline).getResultCode());
        assertTrue(offline.isFinishing());
        shadowOf(cm).setActiveNetworkInfo(online);

        // paid and failed answers come only from here: the test plays the PayPal library's part
        PaypalPaymentActivity payment = Robolectric.buildActivity(PaypalPaymentActivity.class, paypalIntent).setup().get();
        // The checkout intent carries the payment screen's result delegate as a serializable
        // extra, and the delegate is called directly below.
        PayPalResultDelegate delegate = (PayPalResultDelegate) checkout(payment).getSerializableExtra("com.paypal.android.MEP.delegate");
        // A succeeded callback leaves the booking at TransactionProcessing, not
        // TransactionSucceded.
        delegate.onPaymentSucceeded("KEY1", "COMPLETED");
        assertEquals("TransactionProcessing", status(uri));
        // RESULT_OK for request code 1 shows the can-quit message and starts the main activity.
        payment.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.canQuitAppMessage), toastText());
        assertEquals(VivaTicketActivity.class.getName(), shadowOf(payment).getNextStartedActivity().getComponent().getClassName());
        // A failed callback sets the booking to TransactionFailed directly.
        delegate.onPaymentFailed("FAILED", "C1", "KEY1", "E1", "rifiutato");
        assertEquals("TransactionFailed", status(uri));
        // With result code 2 the screen shows the failure toast.
        payment.onActivityResult(1, 2, new Intent());
        assertEquals("Pagamento non riuscito.", toastText());
    }

    /**
     * Builds the row view for the given position straight from the adapter and returns the
     * drawable resource id of its status icon, so rows can be checked without any layout pass.
     */
    static int icon(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(((ImageView) row.findViewById(R.purchaseHistoryRow.statusImageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void historyPollsPendingBookingsOpensThemReadOnlyAndDeletes() throws Exception {
        // The local server must be running, because the third booking's seats come from a live
        // bestseat call.
        TestSupport.startServer();
        Uri smsFailed = booking("H1");
        // H1 is marked SMS-failed, H2 keeps the status it was inserted with, and the server
        // booking is set to wait for its SMS.
        BookingTransactionManager.updateBookingTransactionStatus(smsFailed, TransactionStatus.TransactionSMSFailed);
        booking("H2");
        // seats held for one second through bestseat, waiting for the SMS; the poll after 2 s finds the hold expired
        Document held = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(System.getProperty("vivaticket.server")
                + "&cmd=bestseat&vcode=V001&pcode=P10103&timeout=1&macrozone=1&numbered=1&zone=1&nTickets%5B%5D=1&reduction%5B%5D=1");
        // The booking parsed from the server reply is stored like the other two, so it has a
        // transaction on the server for the history to poll.
        Uri pending = store(ResultParser.extractTicketsBookingFromXML(held));
        BookingTransactionManager.updateBookingTransactionStatus(pending, TransactionStatus.TransactionSMSWaiting);

        // The history screen is built from the intent behind the main activity's acquisti tab, as
        // the app itself launches it.
        VivaTicketActivity main = Robolectric.setupActivity(VivaTicketActivity.class);
        PurchaseHistoryActivity history = Robolectric.buildActivity(PurchaseHistoryActivity.class,
                shadowOf(shadowOf(main.getTabHost()).getSpecByTag("acquisti")).getContentAsIntent()).setup().get();
        ListView list = history.findViewById(R.purchaseHistory.listView);
        // Only two of the three bookings are listed, H2 is not; the SMS-waiting booking is first
        // with the pending icon, and the SMS-failed one is second.
        assertEquals(2, list.getCount());
        assertEquals(R.drawable.purchase_pending, icon(list, 0));
        assertEquals(R.drawable.purchase_failed, icon(list, 1));

        // The real one-second sleep lets the server's hold expire; idling the looper for two
        // simulated seconds fires the screen's poll, whose answer is written off the main thread,
        // hence the waitFor.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitFor(() -> "TransactionFailed".equals(status(pending)));
        // The same row now shows the failed icon, so the list picks up the new status.
        assertEquals(R.drawable.purchase_failed, icon(list, 0));

        // Position 1 is the SMS-failed booking, and its summary opens read-only: the proceed
        // button is gone and a status row reads the SMS failure.
        list.performItemClick(null, 1, 0);
        RiepilogoAcquistoActivity summary = Robolectric.buildActivity(RiepilogoAcquistoActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, summary.findViewById(R.riepilogoAcquisto.procedeButton).getVisibility());
        LinearLayout data = summary.findViewById(R.riepilogoAcquisto.dataLayout);
        assertEquals("Invio SMS fallito", ((TextView) data.getChildAt(1).findViewById(R.details.rowNameTextView)).getText().toString());
        assertEquals("Invia di nuovo l'SMS", shadowOf(summary).getOptionsMenu().getItem(0).getTitle().toString());
        // clickMenuItem takes an item id; this item resends, starting the disclaimer again for the
        // same booking URI.
        shadowOf(summary).clickMenuItem(1);
        Intent again = shadowOf(summary).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(smsFailed.toString(), again.getStringExtra("TransactionUri"));

        // Measuring and laying out the list creates the child views that a long click needs; the
        // adapter alone gives no children.
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);
        list.getChildAt(1).performLongClick();
        // The first context item deletes the booking: the list shrinks to one row and the provider
        // row is gone.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        assertEquals(0, history.getContentResolver().query(smsFailed, null, null, null, null).getCount());
    }
}
