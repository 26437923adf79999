/*
 * Drives the app's browsing screens under Robolectric and checks the text they show. Each test
 * starts from the menu or from a hand-built details intent, then builds the next activity from the
 * intent the previous one started. The helpers chain together: openList builds the list from a
 * menu click, openRow clicks a row found by its title, and openDetails or openTitle build
 * EventDetailsActivity and wait until its title is filled in. Downloads finish asynchronously, so
 * any check on loaded data goes through TestSupport.waitFor with a condition. Expected dates come
 * from day() relative to today, so the assertions hold only if the served dates are offset from
 * the run day in the same way.
 */
package com.brarivel.vivaticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarivel.vivaticket.cache.Cache;
import com.brarivel.vivaticket.database.DatabaseMetaData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Hot list, news, event details, venue info and sharing, driven through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Before
    public void server() {
        TestSupport.startServer();
    }

    /**
     * Sets up a fresh MenuActivity and clicks the given button, which only records the started
     * intent. PerformListActivity is then built from that recorded intent.
     */
    private static PerformListActivity openList(int menuButton) {
        MenuActivity menu = Robolectric.setupActivity(MenuActivity.class);
        menu.findViewById(menuButton).performClick();
        return Robolectric.buildActivity(PerformListActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /** Waits for the list, clicks the row with that title and opens the details it asks for. */
    private static EventDetailsActivity openRow(PerformListActivity list, String title) {
        // The adapter fills only after the download, so at least one row must be present before
        // the scan starts.
        ListView listView = list.findViewById(R.generic.generalListView);
        TestSupport.waitFor(() -> listView.getAdapter().getCount() > 0);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter inflate a fresh row each time. Its
            // texts can then be read without the row ever being on screen.
            View row = listView.getAdapter().getView(i, null, listView);
            if (text(row, R.eventRow.titleTextView).equals(title)) {
                // Clicks with the adapter's own id for position i, so the list screen resolves the
                // same row that was read.
                listView.performItemClick(row, i, listView.getAdapter().getItemId(i));
                // The click only records an intent, and the details activity is built here from
                // it.
                return openDetails(shadowOf(list).getNextStartedActivity());
            }
        }
        // Reached only after every row's title was compared and none equalled the one asked for.
        throw new AssertionError("no row " + title);
    }

    private static EventDetailsActivity openDetails(Intent intent) {
        EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get();
        // Waiting for a non-empty title lets callers assert on the shown fields once loading has
        // put the title in place.
        TestSupport.waitFor(() -> text(details, R.id.titleTextView).length() > 0);
        return details;
    }

    /** The details of a title, opened as the search results and around me open them. */
    private static EventDetailsActivity openTitle(int id) {
        // For example, id 104 gives the title table URI followed by "/104", with isAPerform set to
        // false.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventDetailsActivity.class)
                .putExtra("ContentUri", DatabaseMetaData.TitleTableMetadata.ContentUri + "/" + id).putExtra("isAPerform", false);
        return openDetails(intent);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        // The cast means a view id that is missing, or that is not a TextView, makes the test fail
        // with an exception rather than an assertion.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** dd/MM/yyyy of today plus days, and the time when given. */
    private static String day(int days, String time) {
        // Calendar.add rolls over month and year ends. For example, days 3 with time "21:30" gives
        // the date three days on in dd/MM/yyyy followed by " 21:30", while a null time adds
        // nothing.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("dd/MM/yyyy").format(calendar.getTime()) + (time == null ? "" : " " + time);
    }

    @Test
    public void hotListRowOpensThePerformAndBuysIt() {
        PerformListActivity list = openList(R.menu.hotlistButton);
        assertEquals("Hot list", list.getTitle().toString());
        ListView listView = list.findViewById(R.generic.generalListView);
        // Waits for exactly four rows, so a partly filled list is not read.
        TestSupport.waitFor(() -> listView.getAdapter().getCount() == 4);
        View first = listView.getAdapter().getView(0, null, listView);
        assertEquals("Concerto d'estate", text(first, R.eventRow.titleTextView));
        assertEquals("Arena dei Colli", text(first, R.eventRow.locationTextView));
        // The row shows date and time in one string, while the details screen splits them into
        // "Data: " and "Ore: " fields.
        assertEquals(day(3, "21:30"), text(first, R.eventRow.dateTextView));

        EventDetailsActivity details = openRow(list, "Concerto d'estate");
        assertEquals("Concerto d'estate", text(details, R.id.titleTextView));
        assertEquals("Arena dei Colli", text(details, R.id.locationTextView));
        assertEquals("Roma", text(details, R.id.cityTextView));
        assertEquals("Pagine di Vivaldi, Rossini e Verdi sotto le stelle.", text(details, R.id.descriptionTextView));
        assertEquals("Data: " + day(3, null), text(details, R.id.dateTimeFirstTextView));
        assertEquals("Ore: 21:30", text(details, R.id.dateTimeSecondTextView));

        // The downloaded title is linked to the perform, so the details open again from the cache.
        Intent again = details.getIntent();
        // Reopens the perform URI the details were given and checks that its titleidentifier
        // column now holds 102.
        Cursor perform = details.getContentResolver().query(Uri.parse(again.getStringExtra("ContentUri")), null, null, null, null);
        perform.moveToFirst();
        assertEquals(102, perform.getInt(perform.getColumnIndex("titleidentifier")));
        perform.close();
        // There is no wait here: the title must already be shown when setup returns.
        EventDetailsActivity cached = Robolectric.buildActivity(EventDetailsActivity.class, again).setup().get();
        assertEquals("Concerto d'estate", text(cached, R.id.titleTextView));

        assertEquals("Acquista", text(cached, R.id.procedeButton));
        cached.findViewById(R.id.procedeButton).performClick();
        Intent buy = shadowOf(cached).getNextStartedActivity();
        assertEquals(BuyEventActivity.class.getName(), buy.getComponent().getClassName());
        // The buy intent carries both the perform URI and the title URI built from id 102.
        assertEquals(again.getStringExtra("ContentUri"), buy.getStringExtra("PerformUri"));
        assertEquals(DatabaseMetaData.TitleTableMetadata.ContentUri + "/102", buy.getStringExtra("TitleUri"));
    }

    @Test
    public void aPerformStillLoadingItsTitleNeitherBuysNorShowsTheVenue() {
        PerformListActivity list = openList(R.menu.hotlistButton);
        ListView listView = list.findViewById(R.generic.generalListView);
        TestSupport.waitFor(() -> listView.getAdapter().getCount() == 4);
        // Downloads run one after another: this one holds the title's download back.
        CountDownLatch download = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order. This blocking task
        // therefore sits ahead of the title download that the row click queues, until the latch is
        // counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                download.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        EventDetailsActivity details;
        try {
            // Clicks the first row by position and id without any row view.
            listView.performItemClick(null, 0, listView.getAdapter().getItemId(0));
            details = Robolectric.buildActivity(EventDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
            // The buy button and the venue menu item are both pressed while the title is still
            // missing. The assertNull then shows that neither of them started an activity.
            details.findViewById(R.id.procedeButton).performClick();
            shadowOf(details).clickMenuItem(R.id.optionMenuItemLocationInfo);
            assertNull(shadowOf(details).getNextStartedActivity());
        } finally {
            // Counting down in finally frees the executor even when an assertion fails, so later
            // downloads are not left queued behind the blocking task.
            download.countDown();
        }
        // Once released, the held-back download completes and the title appears.
        TestSupport.waitFor(() -> text(details, R.id.titleTextView).length() > 0);
    }

    @Test
    public void aTitleShowsItsDatesAndOpensItsShows() {
        EventDetailsActivity details = openTitle(104);
        assertEquals("Luce e colore: pittura del Novecento", text(details, R.id.titleTextView));
        // For a title, the two date fields hold the first and last dates: "Dal" today and "Al" two
        // days on.
        assertEquals("Dal " + day(0, null), text(details, R.id.dateTimeFirstTextView));
        assertEquals("Al " + day(2, null), text(details, R.id.dateTimeSecondTextView));
        // The image the server serves for the title (120 x 80) replaces missingimage (64 x 64).
        ImageView image = details.findViewById(R.id.imageView);
        // The check waits on the bitmap's width, which differs between the placeholder and the
        // downloaded image.
        TestSupport.waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 120);

        assertEquals("Date", text(details, R.id.procedeButton));
        details.findViewById(R.id.procedeButton).performClick();
        Intent dates = shadowOf(details).getNextStartedActivity();
        assertEquals(ShowDateActivity.class.getName(), dates.getComponent().getClassName());
        // The defaults of -1 and false make a missing "_id" or "fasceOrarie" extra fail the
        // assertions.
        assertEquals(104, dates.getIntExtra("_id", -1));
        assertTrue(dates.getBooleanExtra("fasceOrarie", false));
    }

    @Test
    public void theOptionsMenuShowsTheVenue() {
        EventDetailsActivity details = openTitle(101);
        shadowOf(details).clickMenuItem(R.id.optionMenuItemLocationInfo);
        Intent intent = shadowOf(details).getNextStartedActivity();
        // The venue screen is built from the intent that the menu item started, then waits for its
        // name to be loaded.
        LocationInfoActivity venue = Robolectric.buildActivity(LocationInfoActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> text(venue, R.locationInfo.locationNameTextView).length() > 0);
        assertEquals("Teatro Aurora", text(venue, R.locationInfo.locationNameTextView));

        StringBuilder shown = new StringBuilder();
        ViewGroup info = venue.findViewById(R.locationInfo.infoLayout);
        // Joins the texts of each row's name and value views, each followed by '|'. A row with
        // only one of the two views contributes only that one.
        for (int i = 0; i < info.getChildCount(); i++) {
            View row = info.getChildAt(i);
            for (int id : new int[] {R.details.rowNameTextView, R.details.rowValueTextView}) {
                if (row.findViewById(id) != null) {
                    shown.append(text(row, id)).append('|');
                }
            }
        }
        // contains rather than equals leaves room for rows outside this run, and the whole joined
        // string is the failure message so a mismatch shows what was displayed.
        assertTrue(shown.toString(), shown.toString().contains("Indirizzo|Via dei Fiori 12|Roma|00184 RM|Come arrivare|"
                + "Metro A fermata Repubblica, autobus 64 e 70.|Contatti|Telefono|06 5550101|Fax|06 5550102|E-mail|"
                + "info@teatroaurora.example|Sito web|http://www.teatroaurora.example|Accesso disabili|"
                + "Accesso senza barriere dall'ingresso laterale; posti riservati in platea.|Parcheggio|"
                + "Parcheggio convenzionato in Via dei Fiori 40, aperto fino all'una.|Orari di apertura|"
                + "Botteghino dal martedì al sabato 10.00-19.00, domenica 10.00-16.00.|"));
    }

    @Test
    public void twitterShareOpensTheTweetOfTheEvent() {
        EventDetailsActivity details = openTitle(105);
        details.findViewById(R.id.optionMenuItemTwitterImg).performClick();
        Intent tweet = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // Title, venue and city are joined by " - " in the text parameter, and the event's site is
        // passed as the url parameter.
        assertEquals("https://twitter.com/intent/tweet?text=Notte jazz al Golfo - Teatro del Golfo - Napoli&url=http://www.shows.example/",
                tweet.getDataString());
    }

    @Test
    public void facebookShareLogsInAndPostsTheEvent() {
        EventDetailsActivity details = openRow(openList(R.menu.newsButton), "Finale di pallavolo");
        details.findViewById(R.id.optionMenuItemFacebook).performClick();

        // Logging in leaves a non-empty access_token in the facebook-session preferences.
        assertTrue(details.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).getString("access_token", "").length() > 0);
        // The post is checked through the last log line under the tag "Facebook". It holds title
        // and description, venue and city, the event page, and the image URL on the port from the
        // ticketserver.port system property, all joined by " | ".
        List<ShadowLog.LogItem> posts = ShadowLog.getLogsForTag("Facebook");
        assertEquals("feed: Finale di pallavolo - La finale del campionato cittadino di pallavolo femminile. | Palazzetto Flegreo - Napoli"
                + " | http://www.shows.example/index.php?nvpg[evento]&id_evento=106"
                + " | http://127.0.0.1:" + System.getProperty("ticketserver.port") + "/img/t106.jpg", posts.get(posts.size() - 1).msg);
    }

    @Test
    public void anEmptyListOrAFailedDownloadShowsItsDialog() {
        // A fresh hot list stamp with no rows: the list is read from the cache and is empty.
        ContentValues stamp = new ContentValues();
        stamp.put("cachename", "HotList");
        stamp.put("_datemodified", System.currentTimeMillis());
        // A stamp with the current time marks the hot list as fresh, so opening the list downloads
        // nothing.
        RuntimeEnvironment.getApplication().getContentResolver().insert(DatabaseMetaData.UpdateTimeTableMetadata.ContentUri, stamp);
        PerformListActivity list = openList(R.menu.hotlistButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nessun evento disponibile.", shadowOf(dialog).getMessage().toString());
        // The neutral button finishes the list. Idling the main looper runs any work posted by the
        // click before isFinishing is checked.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());

        // The catalogue's lists never fail: a request the server refuses is handed to the news
        // screen, which shows the server's text.
        PerformListActivity news = openList(R.menu.newsButton);
        TestSupport.waitFor(() -> ((ListView) news.findViewById(R.generic.generalListView)).getAdapter().getCount() > 0);
        Cache.Updater.updateShows(999, news);
        // The earlier empty-list dialog is still on record, so the wait repeats until the latest
        // dialog carries the server's text.
        TestSupport.waitFor(() -> "Titolo inesistente".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }
}
