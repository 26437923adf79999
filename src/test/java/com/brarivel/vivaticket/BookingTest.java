/*
 * Drives the booking flow through real activities under Robolectric, against TestSupport's server
 * and the app's content provider: dates, ticket choice, the number picker, the buyer form, the
 * summary and the payment choice. Robolectric does not chain activities, so each test takes the
 * intent a screen started and builds the next screen from it, and feeds picker and payment results
 * back with receiveResult. The load helper fills the cache through Cache.Updater and blocks until
 * its observer answers. Assertions read rows back through the shared resolver, so the database
 * written during a test is what the test inspects.
 */
package com.brarivel.vivaticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivel.vivaticket.cache.Cache;
import com.brarivel.vivaticket.cache.CacheLoadingObserver;
import com.brarivel.vivaticket.database.DatabaseMetaData;
import com.brarivel.vivaticket.utilities.LocalizedEuroCurrencyFormatter;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 9-12: show dates, ticket choice, buyer details and purchase summary. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /**
     * app and resolver are shared by every helper for building intents, querying rows and sending
     * change notifications.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Before
    public void server() {
        TestSupport.startServer();
        // Android creates the app's provider on the main thread when the process starts;
        // Robolectric does on first use, which for a cache download would be a background thread.
        resolver.getType(DatabaseMetaData.ShowTableMetadata.ContentUri);
    }

    @Test
    public void theDatesOfATitleOpenThePurchaseOfAShow() {
        // The title must be cached before the dates screen opens, and load blocks until the update
        // ends.
        load(o -> Cache.Updater.updateTitleInfo(101, o));
        Intent dates = new Intent(app, ShowDateActivity.class).putExtra("fasceOrarie", false).putExtra("_id", 101);
        ShowDateActivity activity = Robolectric.buildActivity(ShowDateActivity.class, dates).setup().get();
        ListView list = activity.findViewById(R.generic.generalListView);
        // placesOf gives -1 while a show's places have not been fetched, so a value of 0 or more
        // means P10104's answer has been stored.
        TestSupport.waitFor(() -> list.getChildCount() == 4 && placesOf("P10104") >= 0);
        // The app announces the places on .../shows; Android tells observers of the URIs below it too
        // (the list's .../shows/title/101), Robolectric does not, so the test passes it on.
        resolver.notifyChange(DatabaseMetaData.ShowTableMetadata.contentUriWithTitleIdentifier(101), null);
        // Running the main looper lets the list's observer query again and bind the new places
        // before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.valueOf(placesOf("P10101")), places(list.getChildAt(0)));
        assertEquals("h. 21:00", text(list.getChildAt(1), R.showDate.timeTextView));

        // Row 1 is clicked with its own item id, which the screen turns into the intent for the
        // purchase screen.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        BuyEventActivity buy = Robolectric.buildActivity(BuyEventActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("La locandiera", text(buy.getWindow().getDecorView(), R.id.titleTextView));
        // The test data dates this show one day after today at 21:00, in dd/MM/yyyy.
        assertEquals(LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " 21:00",
                text(buy.getWindow().getDecorView(), R.id.dateTimeTextView));
        // Three groups means two macrozones plus the total row that follows the last one.
        TestSupport.waitFor(() -> zones(buy).getExpandableListAdapter().getGroupCount() == 3);
        assertEquals("Platea", group(buy, 0));
    }

    @Test
    public void timeSlotsAreGroupedByDayAndAskForPlacesOnEachOpeningOfTheDates() {
        load(o -> Cache.Updater.updateTitleInfo(104, o));
        Intent dates = new Intent(app, ShowDateActivity.class).putExtra("fasceOrarie", true).putExtra("_id", 104);
        ShowDateActivity activity = Robolectric.buildActivity(ShowDateActivity.class, dates).setup().get();
        // The activity's expandableList field is read directly.
        ExpandableListView days = activity.expandableList;
        TestSupport.waitFor(() -> days.getExpandableListAdapter().getGroupCount() == 3);
        // Before any day is opened, no show has been asked for its places.
        assertEquals(-1, placesOf("P10401"));

        days.expandGroup(0);
        // Expanding day 0 fetches the places of its two slots only. The slot on another day stays
        // at -1.
        TestSupport.waitFor(() -> placesOf("P10401") >= 0 && placesOf("P10402") >= 0);
        assertEquals(-1, placesOf("P10403"));
        assertEquals(2, days.getExpandableListAdapter().getChildrenCount(0));

        // Flat position 2 is the second child of the expanded group 0 (0 is the group, 1 is
        // P10401, 2 is P10402), so the purchase opens P10402.
        days.performItemClick(row(days, 2), 2, 0);
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuyEventActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(showUri("P10402").toString(), buy.getStringExtra("ShowUri"));

        // The dates opened again: the same day asks for its places again and shows them.
        ShowDateActivity again = Robolectric.buildActivity(ShowDateActivity.class, dates).setup().get();
        // Building the dates screen again has reset the stored places to -1.
        assertEquals(-1, placesOf("P10401"));
        again.expandableList.expandGroup(0);
        TestSupport.waitFor(() -> placesOf("P10401") >= 0);
        resolver.notifyChange(DatabaseMetaData.ShowTableMetadata.contentUriWithTitleIdentifier(104), null);
        // Row 1 is the first child of day 0, which is P10401.
        assertEquals(String.valueOf(placesOf("P10401")), places(row(again.expandableList, 1)));
    }

    @Test
    public void aTitleWithNoShowsLeftOpensAnEmptyDatesList() {
        Intent dates = new Intent(app, ShowDateActivity.class).putExtra("fasceOrarie", false).putExtra("_id", 108);
        ShowDateActivity activity = Robolectric.buildActivity(ShowDateActivity.class, dates).setup().get();
        // The screen clears its private progress-dialog field when the cache update ends, and the
        // test reads that field by reflection.
        TestSupport.waitFor(() -> ReflectionHelpers.getField(activity, "cacheUpdateProgressDialog") == null);
        assertEquals(0, ((ListView) activity.findViewById(R.generic.generalListView)).getCount());
        // The progress dialog is still the latest alert, which shows that no error dialog was
        // raised for the empty list.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        // Opened again, the dates come from the cache.
        ShowDateActivity again = Robolectric.buildActivity(ShowDateActivity.class, dates).setup().get();
        assertEquals(0, ((ListView) again.findViewById(R.generic.generalListView)).getCount());
    }

    @Test
    public void twoPlusOneTicketsAreHeldAndStoredAsABooking() {
        // The groups are macrozone 0 followed by the total row, so group(buy, 1) below is the
        // total.
        BuyEventActivity buy = openPerform("P10601");
        // One macrozone, opened at once: Intero and Ridotto of "Tribuna centrale", then Intero of "Curva".
        assertEquals("Intero", text(row(zones(buy), 1), R.reductionRow.nameTextView));
        SelectNumberOfTickets picker = pick(buy, 0, 2);
        // Two tickets at 23.22 each (20 + 2 presale + 1.22 commission and iva) give 46.44.
        assertEquals(euro("46.44"), text(picker.getWindow().getDecorView(), R.selectNumberOfTickets.totalTextView));
        pick(buy, 1, 1);
        // The second reduction adds one ticket at 58.66 − 46.44 = 12.22, which is 10 + 1 + 1.22.
        assertEquals(app.getString(R.string.total) + " " + euro("58.66"), group(buy, 1));

        // Menu.FIRST opens the list of reduction descriptions.
        shadowOf(buy).clickMenuItem(Menu.FIRST);
        ShowReductionActivity reductions = Robolectric.buildActivity(ShowReductionActivity.class, shadowOf(buy).getNextStartedActivity()).setup().get();
        ListView names = reductions.findViewById(R.generic.generalListView);
        assertEquals(1, names.getCount());
        // Only one reduction carries a description, and its name and text are joined by a colon
        // and a newline.
        assertEquals("RIDOTTO UNDER 14:\nPer chi non ha compiuto 14 anni", names.getItemAtPosition(0));

        // Proceeding holds the seats on the server asynchronously, so the test waits for the next
        // screen to start.
        buy.findViewById(R.id.procedeButton).performClick();
        TestSupport.waitFor(() -> shadowOf(buy).peekNextStartedActivity() != null);
        Intent buyer = shadowOf(buy).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), buyer.getComponent().getClassName());
        // The buyer form's intent points to the booking row that the purchase screen wrote.
        Cursor booking = first(Uri.parse(buyer.getStringExtra("TransactionUri")));
        assertEquals("TransactionInternal", column(booking, "status"));
        assertEquals("Finale di pallavolo", column(booking, "title"));
        assertTrue(column(booking, "transactionreference").startsWith("VT"));
        assertEquals("3", column(booking, "ticketsnumber"));
        // One line per held seat, three in all.
        assertEquals(3, column(booking, "ticketsdetails").split("\n").length);
        // Summed over the seats: 20 + 20 + 10 euro, presale 2 + 2 + 1, commission and iva 3 x (1 + 0.22).
        assertEquals(0, new BigDecimal("50").compareTo(new BigDecimal(column(booking, "ticketprice"))));
        assertEquals(0, new BigDecimal("5").compareTo(new BigDecimal(column(booking, "presaleamount"))));
        assertEquals(0, new BigDecimal("3.66").compareTo(new BigDecimal(column(booking, "commissionamount"))));
        booking.close();
    }

    @Test
    public void procediShowsTheDialogOfAWrongChoiceOrOfTheServersWarning() {
        BuyEventActivity buy = openPerform("P10601");
        View procede = buy.findViewById(R.id.procedeButton);
        // Proceeding with no tickets chosen is refused with its own dialog.
        procede.performClick();
        assertEquals(app.getString(R.string.errorNoTicketsRequired), latestDialog());
        pick(buy, 0, 1);
        // Child 2 belongs to a different zone, so tickets in two zones are refused.
        pick(buy, 2, 1);
        procede.performClick();
        assertEquals(app.getString(R.string.errorMoreZonesRequired), latestDialog());
        // Pressing "-" once takes the other zone back to 0, because the picker starts from the
        // current count. Child 0 then goes from 1 to 8, and with one more of child 1 the choice
        // reaches 9 tickets.
        pick(buy, 2, -1);
        pick(buy, 0, 7);
        pick(buy, 1, 1);
        procede.performClick();
        assertEquals(app.getString(R.string.errorTooManyTicketsRequired), latestDialog());
        // None of the refused attempts started the buyer form.
        assertNull(shadowOf(buy).peekNextStartedActivity());

        // Fewer tickets than a reduction's minimum: two of "Gruppi" (at least five).
        load(o -> Cache.Updater.updateTitleInfo(104, o));
        load(o -> Cache.Updater.updateShows(104, o));
        // The purchase is opened from a show, as the dates screen does, rather than from a
        // hot-list perform.
        BuyEventActivity groups = Robolectric.buildActivity(BuyEventActivity.class, showIntent(104, "P10401")).setup().get();
        // Two groups means one macrozone plus the total row.
        TestSupport.waitFor(() -> zones(groups).getExpandableListAdapter().getGroupCount() == 2);
        // Two tickets of the reduction that needs at least five. The refusal reuses the
        // too-many-tickets text.
        pick(groups, 2, 2);
        groups.findViewById(R.id.procedeButton).performClick();
        // Runs the main-thread tasks due within the next 500 ms before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(app.getString(R.string.errorTooManyTicketsRequired), latestDialog());
        assertNull(shadowOf(groups).peekNextStartedActivity());

        // A retired show has no prices: its dialog says there are no places.
        load(o -> Cache.Updater.updateTitleInfo(103, o));
        load(o -> Cache.Updater.updateShows(103, o));
        Robolectric.buildActivity(BuyEventActivity.class, showIntent(103, "P10302")).setup();
        // The check is asynchronous, so the test waits until the no-places dialog is the latest.
        TestSupport.waitFor(() -> app.getString(R.string.errorNoPlacesAvailable).equals(latestDialog()));

        // The last four seats of a show: once they are held, the server answers the next request with a warning.
        load(o -> Cache.Updater.updateTitleInfo(105, o));
        load(o -> Cache.Updater.updateShows(105, o));
        // The first purchase takes all four remaining seats.
        BuyEventActivity first = Robolectric.buildActivity(BuyEventActivity.class, showIntent(105, "P10501")).setup().get();
        TestSupport.waitFor(() -> zones(first).getExpandableListAdapter().getGroupCount() == 2);
        pick(first, 0, 4);
        first.findViewById(R.id.procedeButton).performClick();
        // A started activity means the hold succeeded and the buyer form opened.
        TestSupport.waitFor(() -> shadowOf(first).getNextStartedActivity() != null);
        BuyEventActivity second = Robolectric.buildActivity(BuyEventActivity.class, showIntent(105, "P10501")).setup().get();
        TestSupport.waitFor(() -> zones(second).getExpandableListAdapter().getGroupCount() == 2);
        pick(second, 0, 1);
        second.findViewById(R.id.procedeButton).performClick();
        // The server's warning is shown word for word.
        TestSupport.waitFor(() -> "Posti insufficienti: in questa zona ne restano 0".equals(latestDialog()));
        assertNull(shadowOf(second).peekNextStartedActivity());
    }

    @Test
    public void theTotalFollowsEachChangeAndALongPressRemovesAReductionsTickets() {
        BuyEventActivity buy = openPerform("P10601");
        // 2 × 23.22 plus 3 tickets of the other zone gives 88.98, so each of those costs 42.54 / 3
        // = 14.18.
        pick(buy, 0, 2);
        pick(buy, 2, 3);
        assertEquals(app.getString(R.string.total) + " " + euro("88.98"), group(buy, 1));
        pick(buy, 0, -1);
        // One Intero fewer takes away 23.22: 88.98 − 23.22 = 65.76.
        assertEquals(app.getString(R.string.total) + " " + euro("65.76"), group(buy, 1));

        // Flat row 3 is child 2 of group 0, the other zone's reduction. Its long press offers a
        // menu whose item 0 removes all of that reduction's tickets.
        row(zones(buy), 3).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Without those three tickets, 65.76 − 42.54 = 23.22 is left.
        assertEquals(app.getString(R.string.total) + " " + euro("23.22"), group(buy, 1));
        assertEquals("0", text(row(zones(buy), 3), R.reductionRow.numberOfTicketsTextView));
    }

    @Test
    public void theBuyerFormIsCheckedAcceptedAndPrefilledNextTime() {
        Intent form = toBuyerForm();
        UserInfoActivity buyer = Robolectric.buildActivity(UserInfoActivity.class, form).setup().get();
        // On the first opening, no earlier buyer data is filled in.
        assertEquals("", field(buyer, R.id.firstNameEditText).getText().toString());
        fill(buyer, "Maria", "Bianchi", "3331234567", "");
        buyer.findViewById(R.id.procedeButton).performClick();
        // The empty mail is refused locally, with the incomplete-form dialog.
        assertEquals(app.getString(R.string.errorBuyerInfoIncomplete), latestDialog());
        field(buyer, R.id.mailEditText).setText("maria.bianchi");
        buyer.findViewById(R.id.procedeButton).performClick();
        // The malformed mail's refusal arrives asynchronously, so the test waits for its text.
        TestSupport.waitFor(() -> "Indirizzo email non valido".equals(latestDialog()));

        field(buyer, R.id.mailEditText).setText("maria@example.it");
        buyer.findViewById(R.id.procedeButton).performClick();
        TestSupport.waitFor(() -> shadowOf(buyer).peekNextStartedActivity() != null);
        Intent summary = shadowOf(buyer).getNextStartedActivity();
        assertEquals(RiepilogoAcquistoActivity.class.getName(), summary.getComponent().getClassName());
        Cursor booking = first(Uri.parse(summary.getStringExtra("TransactionUri")));
        // Accepting the form writes the four buyer fields into the same booking row.
        assertEquals("Maria Bianchi 3331234567 maria@example.it", column(booking, "buyerfirstname") + " " + column(booking, "buyerlastname")
                + " " + column(booking, "buyertelephone") + " " + column(booking, "buyermail"));
        booking.close();

        // Opening the same form again fills it with the last accepted values.
        UserInfoActivity again = Robolectric.buildActivity(UserInfoActivity.class, form).setup().get();
        assertEquals("Maria", field(again, R.id.firstNameEditText).getText().toString());
        assertEquals("maria@example.it", field(again, R.id.mailEditText).getText().toString());
    }

    @Test
    public void theSummaryShowsTheBookingAndProcediAsksForSmsOrPaypal() {
        UserInfoActivity buyer = Robolectric.buildActivity(UserInfoActivity.class, toBuyerForm()).setup().get();
        fill(buyer, "Luca", "Verdi", "0612345", "luca@example.it");
        buyer.findViewById(R.id.procedeButton).performClick();
        TestSupport.waitFor(() -> shadowOf(buyer).peekNextStartedActivity() != null);
        RiepilogoAcquistoActivity summary = Robolectric.buildActivity(RiepilogoAcquistoActivity.class, shadowOf(buyer).getNextStartedActivity()).setup().get();
        List<String> lines = new ArrayList<>();
        // Each child of the layout is one summary line, and joinedTexts flattens it to a single
        // string.
        ViewGroup data = summary.findViewById(R.riepilogoAcquisto.dataLayout);
        for (int i = 0; i < data.getChildCount(); i++) {
            lines.add(joinedTexts(data.getChildAt(i)));
        }
        assertTrue(lines.get(1), lines.get(1).matches("Codice prenotazione VT\\w+"));
        // The test data dates this show twelve days after today at 18:00.
        String date = LocalDate.now().plusDays(12).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " 18:00";
        assertEquals(List.of("Titolo Finale di pallavolo", "Data: " + date, "Luogo Palazzetto Flegreo", "Città Napoli", "Acquirente",
                "Nome Luca", "Cognome Verdi", "E-mail luca@example.it", "Telefono 0612345", "Biglietti: 1"), lines.subList(2, 12));
        assertTrue(lines.get(12), lines.get(12).matches("Fila [A-J] posto \\d+"));
        // The breakdown adds up as 20 + 1.22 + 2 = 23.22.
        assertEquals(List.of("Prezzo", "Prezzo " + euro("20"), "Commissioni e IVA " + euro("1.22"), "Prevendita " + euro("2"),
                "Totale " + euro("23.22")), lines.subList(13, 18));

        // The first button returns result 201, after which the summary opens DisclaimerActivity.
        // The second returns 202 and leads to PaypalPaymentActivity.
        assertEquals(DisclaimerActivity.class.getName(), choose(summary, R.id.bottoneBemoov, 201));
        assertEquals(PaypalPaymentActivity.class.getName(), choose(summary, R.id.bottonePaypal, 202));
    }

    // ------------------------------------------------------------------ helpers

    private void load(Consumer<CacheLoadingObserver> update) {
        // A one-element array lets the anonymous observer store a value the waitFor lambda can
        // read. It stays null until either callback runs.
        Object[] outcome = {null};
        update.accept(new CacheLoadingObserver() {
            public void loadingOfCacheFinished(Uri uri, int amount) {
                outcome[0] = "ok";
            }

            public void loadingOfCacheFailed(Exception exception) {
                outcome[0] = exception;
            }
        });
        TestSupport.waitFor(() -> outcome[0] != null);
        // On failure the stored exception makes this assertion fail and shows the exception.
        assertEquals("ok", outcome[0]);
    }

    /** Caches the perform of a hot-list show and its title as the list and the details screen do, then opens its purchase. */
    private BuyEventActivity openPerform(String showCode) {
        // The hot list has to be cached first, because the perform row read below comes from it.
        load(o -> Cache.Updater.updatePerformList(DatabaseMetaData.PerformTableMetadata.ListName.HotList, o));
        Cursor perform = resolver.query(DatabaseMetaData.PerformTableMetadata.ContentUri, null, "showcode = ?", new String[] {showCode}, null);
        perform.moveToFirst();
        int performId = perform.getInt(perform.getColumnIndex("_id"));
        String locationCode = column(perform, "locationcode");
        perform.close();
        // The title info is fetched with the perform's show code, location code and id, in that
        // order.
        load(o -> Cache.Updater.updateTitleInfo(showCode, locationCode, performId, o));
        Uri performUri = ContentUris.withAppendedId(DatabaseMetaData.PerformTableMetadata.ContentUri, performId);
        perform = first(performUri);
        Intent intent = new Intent(app, BuyEventActivity.class).putExtra("PerformUri", performUri.toString()).putExtra("TitleUri",
                ContentUris.withAppendedId(DatabaseMetaData.TitleTableMetadata.ContentUri, perform.getInt(perform.getColumnIndex("titleidentifier"))).toString());
        perform.close();
        BuyEventActivity buy = Robolectric.buildActivity(BuyEventActivity.class, intent).setup().get();
        // More than one group means at least one macrozone plus the total row.
        TestSupport.waitFor(() -> zones(buy).getExpandableListAdapter().getGroupCount() > 1);
        return buy;
    }

    /** Taps a reduction of the first macrozone, presses "+" (or "-" for a negative count) and OK in the picker. */
    private static SelectNumberOfTickets pick(BuyEventActivity buy, int child, int presses) {
        // Converts (group 0, child) into a flat list position. For example, child 1 becomes 2,
        // since the group row takes 0 while the group is expanded.
        int flat = zones(buy).getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        zones(buy).performItemClick(row(zones(buy), flat), flat, 0);
        Intent intent = shadowOf(buy).getNextStartedActivity();
        SelectNumberOfTickets picker = Robolectric.buildActivity(SelectNumberOfTickets.class, intent).setup().get();
        ViewGroup numberPicker = picker.findViewById(R.selectNumberOfTickets.numberOfTicketPicker);
        for (int i = 0; i < Math.abs(presses); i++) {
            // In the number picker, child 2 is the "+" control and child 0 the "-" control.
            numberPicker.getChildAt(presses > 0 ? 2 : 0).performClick();
        }
        picker.findViewById(R.selectNumberOfTickets.okButton).performClick();
        // Robolectric does not return results by itself, so the picker's result code and intent
        // are handed to the purchase screen here.
        shadowOf(buy).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Running the main looper lets the purchase screen apply the result before the caller
        // reads totals.
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** Holds one Intero ticket of the volleyball final and returns the buyer form's intent. */
    private Intent toBuyerForm() {
        BuyEventActivity buy = openPerform("P10601");
        pick(buy, 0, 1);
        buy.findViewById(R.id.procedeButton).performClick();
        TestSupport.waitFor(() -> shadowOf(buy).peekNextStartedActivity() != null);
        return shadowOf(buy).getNextStartedActivity();
    }

    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void fill(UserInfoActivity buyer, String firstName, String lastName, String telephone, String mail) {
        field(buyer, R.id.firstNameEditText).setText(firstName);
        field(buyer, R.id.lastNameEditText).setText(lastName);
        field(buyer, R.id.telephoneNumberEditText).setText(telephone);
        field(buyer, R.id.mailEditText).setText(mail);
    }

    /** Taps the summary's "procedi", a method in the payment choice, and hands the answer back; returns what the summary opens. */
    private static String choose(RiepilogoAcquistoActivity summary, int button, int expectedResult) {
        summary.findViewById(R.riepilogoAcquisto.procedeButton).performClick();
        Intent intent = shadowOf(summary).getNextStartedActivity();
        assertEquals(SceltaPagamentoActivity.class.getName(), intent.getComponent().getClassName());
        SceltaPagamentoActivity choice = Robolectric.buildActivity(SceltaPagamentoActivity.class, intent).setup().get();
        choice.findViewById(button).performClick();
        // Choosing a method finishes the payment-choice screen with its result code.
        assertTrue(choice.isFinishing());
        assertEquals(expectedResult, shadowOf(choice).getResultCode());
        shadowOf(summary).receiveResult(intent, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
        // The summary reacts to the returned code by starting the chosen screen, whose class name
        // is returned.
        return shadowOf(summary).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Recurses through a view tree. A TextView is a leaf, any other view is treated as a
     * ViewGroup, and the texts are joined with single spaces, so a label and a value become "label
     * value".
     */
    private static String joinedTexts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            texts.add(joinedTexts(((ViewGroup) view).getChildAt(i)));
        }
        return String.join(" ", texts);
    }

    /** Scrolls a list to a row and returns its view. */
    private static View row(ExpandableListView list, int flatPosition) {
        // Scrolling makes sure the row is laid out. The 100 ms of looper time lets the layout run.
        list.setSelection(flatPosition);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // List children cover only visible rows: with the first visible position at 2, flat
        // position 3 is child 1.
        return list.getChildAt(flatPosition - list.getFirstVisiblePosition());
    }

    private static String latestDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String euro(String amount) {
        // Uses the app's own formatter, so expected amounts match the screen's locale and symbols.
        return LocalizedEuroCurrencyFormatter.getLocalizedEuroCurrencyFormatter().format(new BigDecimal(amount));
    }

    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndex(name));
    }

    /** The purchase of a show of a title, as the dates screen starts it. */
    private Intent showIntent(int title, String showCode) {
        return new Intent(app, BuyEventActivity.class).putExtra("ShowUri", showUri(showCode).toString())
                .putExtra("TitleUri", ContentUris.withAppendedId(DatabaseMetaData.TitleTableMetadata.ContentUri, title).toString());
    }

    private Uri showUri(String code) {
        Cursor show = first(DatabaseMetaData.ShowTableMetadata.contentUriWithCode(code));
        Uri uri = ContentUris.withAppendedId(DatabaseMetaData.ShowTableMetadata.ContentUri, show.getLong(show.getColumnIndex("_id")));
        show.close();
        return uri;
    }

    private int placesOf(String code) {
        Cursor show = first(DatabaseMetaData.ShowTableMetadata.contentUriWithCode(code));
        int places = show.getInt(show.getColumnIndex("availableplaces"));
        show.close();
        return places;
    }

    private Cursor first(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        // The cursor is positioned on its first row. The caller reads it and must close it.
        cursor.moveToFirst();
        return cursor;
    }

    private static ExpandableListView zones(BuyEventActivity buy) {
        return buy.findViewById(R.id.macrozonesListView);
    }

    /** The text of a group row of the ticket choice: a macrozone, or the total after the last one. */
    private static String group(BuyEventActivity buy, int position) {
        ExpandableListView zones = zones(buy);
        // getGroupView builds a fresh view from the adapter rather than reading an on-screen row,
        // so it works even when that group is scrolled out of view.
        return text(zones.getExpandableListAdapter().getGroupView(position, false, null, zones), R.reductionRow.headerMacrozoneNameTextView);
    }

    private static String places(View row) {
        return text(row, R.showDate.placesAvailableTextView);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
