/*
 * Tests the cache layer directly against the content provider. Cache.Updater downloads report to
 * an observer that appends each outcome to results: a row count on success or the exception on
 * failure. Tests wait until that list is non-empty before reading it. Cache.Reader judges
 * freshness from _datemodified stamps against a four-hour limit, and the provider's sweep deletes
 * rows past that limit. Rows are written through the shared resolver with values(), and XML
 * replies are also parsed directly.
 */
package com.brarivel.vivaticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.brarivel.vivaticket.cache.Cache;
import com.brarivel.vivaticket.cache.CacheLoadingObserver;
import com.brarivel.vivaticket.database.DatabaseContentProvider;
import com.brarivel.vivaticket.database.DatabaseMetaData;
import com.brarivel.vivaticket.database.DatabaseMetaData.PerformTableMetadata.ListName;
import com.brarivel.vivaticket.webservice.ResultParser;
import com.brarivel.vivaticket.webservice.replies.ReplyErrorException;
import com.brarivel.vivaticket.webservice.replies.ShowAvailability;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** The local cache: downloads stored through the provider, their errors, and how long they last. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 milliseconds, written as a long to match the millisecond
     * timestamps it is compared with.
     */
    private static final long FOUR_HOURS = 4 * 60 * 60 * 1000L;

    /**
     * Filled in callback order, with an Integer amount on success and the Exception on failure.
     * Tests read element 0 and cast it to the type they expect.
     */
    private final List<Object> results = new ArrayList<>();
    private final CacheLoadingObserver observer = new CacheLoadingObserver() {
        @Override
        public void loadingOfCacheFinished(Uri uri, int amount) {
            results.add(amount);
        }

        @Override
        public void loadingOfCacheFailed(Exception exception) {
            results.add(exception);
        }
    };

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void server() {
        TestSupport.startServer();
    }

    @Test
    public void theHotListReachesThePerformTable() {
        Cache.Updater.updatePerformList(ListName.HotList, observer);
        TestSupport.waitFor(() -> !results.isEmpty());
        // The amount passed to the observer is the number of rows stored, here the four hot-list
        // performs.
        assertEquals(4, results.get(0));

        Cursor performs = resolver.query(DatabaseMetaData.PerformTableMetadata.contentUriWithListName(ListName.HotList), null, null, null, null);
        assertEquals(4, performs.getCount());
        performs.moveToFirst();
        String[] columns = {"title", "locationname", "city", "district", "showcode", "locationcode", "event_id", "imageurl"};
        String[] expected = {"Concerto d'estate", "Arena dei Colli", "Roma", "RM", "P10201", "V002", "102",
                "http://127.0.0.1:" + System.getProperty("ticketserver.port") + "/img/t102.jpg"};
        for (int i = 0; i < columns.length; i++) {
            // Checks the first row column by column. The image URL includes the server port taken
            // from the ticketserver.port system property.
            assertEquals(expected[i], performs.getString(performs.getColumnIndex(columns[i])));
        }
        performs.close();
        // Only the list that was downloaded gets a fresh stamp, so NewsList stays out of date.
        assertTrue(Cache.Reader.isPerformListCacheUpdated(ListName.HotList));
        assertFalse(Cache.Reader.isPerformListCacheUpdated(ListName.NewsList));
    }

    @Test
    public void aServerErrorReachesTheObserverWithItsText() {
        Cache.Updater.updateShows(999, observer);
        TestSupport.waitFor(() -> !results.isEmpty());
        // The cast fails the test if a count arrived instead of an error.
        ReplyErrorException error = (ReplyErrorException) results.get(0);
        assertEquals("Titolo inesistente", error.getDescription());
    }

    @Test
    public void cachesLastFourHoursAndCompleteVenuesLastUntilReplaced() {
        long now = System.currentTimeMillis();
        // One minute inside the limit counts as fresh, while a stamp exactly four hours old does
        // not, so the boundary itself is stale.
        stamp(now - FOUR_HOURS + 60000);
        assertTrue(Cache.Reader.isPerformListCacheUpdated(ListName.HotList));
        stamp(now - FOUR_HOURS);
        assertFalse(Cache.Reader.isPerformListCacheUpdated(ListName.HotList));

        Uri title = Uri.withAppendedPath(DatabaseMetaData.TitleTableMetadata.ContentUri, "101");
        resolver.insert(DatabaseMetaData.TitleTableMetadata.ContentUri, values("_id", 101, "title", "La locandiera", "_datemodified", now - FOUR_HOURS));
        // A title row is judged by its own _datemodified: four hours old is stale, and resetting
        // it to now makes it fresh.
        assertFalse(Cache.Reader.isCacheAtUriUpdated(title));
        resolver.update(title, values("_datemodified", now), null, null);
        assertTrue(Cache.Reader.isCacheAtUriUpdated(title));

        // A venue with complete information counts as up to date whatever its age; one without does not.
        Uri venue = DatabaseMetaData.LocationTableMetadata.contentUriWithListCodesAndName(";V001;", "Teatro Aurora", true);
        resolver.insert(DatabaseMetaData.LocationTableMetadata.ContentUri,
                values("name", "Teatro Aurora", "codes", ";V001;", "_infocomplete", 1, "_datemodified", now - 2 * FOUR_HOURS));
        assertTrue(Cache.Reader.isCacheAtUriUpdated(venue));
        // The venue is stale even with a current stamp once _infocomplete is 0.
        resolver.update(venue, values("_infocomplete", 0, "_datemodified", now), null, null);
        assertFalse(Cache.Reader.isCacheAtUriUpdated(venue));
    }

    @Test
    public void theHourlySweepDropsWhatIsOlderThanFourHours() throws Exception {
        long now = System.currentTimeMillis();
        Uri performs = DatabaseMetaData.PerformTableMetadata.ContentUri;
        // This row is one second past the limit, and the next one is current.
        resolver.insert(performs, values("title", "vecchio", "listname", "HotList", "_datemodified", now - FOUR_HOURS - 1000));
        resolver.insert(performs, values("title", "nuovo", "listname", "HotList", "_datemodified", now));
        Uri bookings = DatabaseMetaData.BookingTransactionTableMetadata.ContentUri;
        // The sweep removes the TransactionInternal booking and keeps the succeeded one, as the
        // asserts below show.
        resolver.insert(bookings, values("transactionreference", "R1", "status", "TransactionInternal"));
        resolver.insert(bookings, values("transactionreference", "R2", "status", "TransactionSucceded"));

        // The provider schedules its sweep once per process, when its class loads; Robolectric
        // empties the main looper between tests, so the sweep is run here and reschedules itself.
        Field sweep = DatabaseContentProvider.class.getDeclaredField("deleteUselessRecordRunnable");
        sweep.setAccessible(true);
        ((Runnable) sweep.get(null)).run();
        assertEquals("nuovo", only(performs, "title"));
        assertEquals("R2", only(bookings, "transactionreference"));

        // Ages every remaining perform past the limit. Advancing the main looper by one hour then
        // runs the sweep that was reposted, and that sweep empties the table.
        resolver.update(performs, values("_datemodified", now - FOUR_HOURS - 1000), null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(0, resolver.query(performs, null, null, null, null).getCount());
    }

    @Test
    public void venuesFoundByCodesOrNameKeepTheCallersCondition() {
        Uri locations = DatabaseMetaData.LocationTableMetadata.ContentUri;
        resolver.insert(locations, values("name", "Teatro Aurora", "codes", ";V001;", "city", "Roma", "_datemodified", 0));
        resolver.insert(locations, values("name", "Teatro dei Navigli", "codes", ";V003;", "city", "Milano", "_datemodified", 0));
        // This URI matches a venue by either the code list or the name, so both inserted venues
        // qualify.
        Uri byCodesOrName = DatabaseMetaData.LocationTableMetadata.contentUriWithListCodesAndName(";V001;V003;", "Teatro Aurora", false);
        // The caller's city condition still applies on top of the URI's match: only the Milano
        // venue is updated and then deleted, leaving Teatro Aurora alone.
        assertEquals(1, resolver.update(byCodesOrName, values("type", "Teatro"), "city = ?", new String[] {"Milano"}));
        assertEquals(1, resolver.delete(byCodesOrName, "city = ?", new String[] {"Milano"}));
        assertEquals("Teatro Aurora", only(locations, "name"));
    }

    @Test
    public void indentedRepliesAreReadAsCompactOnes() throws Exception {
        // The line breaks and spaces between elements become whitespace text nodes, and the
        // results show the parser reads past them to the field values.
        List<ContentValues> venues = ResultParser.extractLocationsFromXML(xml("<reply>\n  <LocInfo>\n    <code>V001</code>\n"
                + "    <nome>Teatro Aurora</nome>\n  </LocInfo>\n</reply>"));
        assertEquals("Teatro Aurora", venues.get(0).getAsString("name"));
        List<ShowAvailability> places = ResultParser.extractAvailabilityFromXML(xml("<reply>\n  <perform pcode=\"P10101\" vcode=\"V001\">\n"
                + "    <available>42</available>\n  </perform>\n</reply>"));
        assertEquals(42, places.get(0).getAvailable());
    }

    private static Document xml(String text) throws Exception {
        // Parses the string into a DOM Document using the factory's default settings.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }

    /** The column of the only row at uri. */
    private String only(Uri uri, String column) {
        // Fails unless exactly one row is present, then returns the column as a string and closes
        // the cursor.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        String value = cursor.getString(cursor.getColumnIndex(column));
        cursor.close();
        return value;
    }

    private void stamp(long time) {
        // Deletes any existing HotList stamp first, so the reader sees only the one inserted next.
        resolver.delete(DatabaseMetaData.UpdateTimeTableMetadata.contentUriWithCacheName("HotList"), null, null);
        resolver.insert(DatabaseMetaData.UpdateTimeTableMetadata.ContentUri, values("cachename", "HotList", "_datemodified", time));
    }

    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        // Arguments alternate key and value, and every value is stored as a string: for example,
        // 101 becomes "101". An odd count of arguments throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }
}
