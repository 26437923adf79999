/*
 * Robolectric tests for push notification registration, saved event profiles and incoming pushes,
 * each run against the local server started before every test. Registration state is read from the
 * TokenRegistrato preference, the device token from PushNotification, and saved profiles from
 * SalvaProfilazioni, where each is stored as Gson JSON under a key such as Profilazioni0. The
 * helpers chain screens by hand: notifications accepts the first-run prompt, pick opens a
 * criterion's select screen and replays its result, and save completes SalvaPushActivity the same
 * way. Work that finishes off the main thread is awaited with TestSupport.waitFor rather than
 * asserted straight away.
 */
package com.brarivel.vivaticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    /**
     * Select screen for each criterion, indexed by CITY, VENUE and CATEGORY.
     */
    private static final Class<?>[] SELECT_SCREENS = {SearchSelectCityActivity.class, SearchSelectLocationActivity.class, SearchSelectCategoryActivity.class};
    /**
     * Positions of the criterion rows in ProfilazioniSelectionsListView, which are also indexes
     * into SELECT_SCREENS.
     */
    private static final int CITY = 0, VENUE = 1, CATEGORY = 2;

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() {
        TestSupport.startServer();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Holds attivato or disattivato once registration changes; null until a value has been
     * written.
     */
    private String pushState() {
        return prefs("VivaTicketActivity").getString("TokenRegistrato", null);
    }

    /**
     * Builds the screen that from last started, fed with the intent it started it with.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Opens the notifications screen for the first time and answers yes. */
    private PushEventsActivity notifications() {
        // The first visit asks whether to enable push; the positive button starts a registration
        // that completes asynchronously, hence the wait for attivato.
        PushEventsActivity push = Robolectric.buildActivity(PushEventsActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "attivato".equals(pushState()));
        return push;
    }

    /** Picks the row called name on the select screen of a criterion. */
    @SuppressWarnings("unchecked")
    private static void pick(PushEventsActivity push, int criterion, String name) {
        ((ListView) push.findViewById(R.id.ProfilazioniSelectionsListView)).performItemClick(null, criterion, criterion);
        // Tapping row criterion starts that criterion's select screen, and the request is kept so
        // that the result can be paired with it.
        Intent request = shadowOf(push).getNextStartedActivity();
        Activity select = Robolectric.buildActivity((Class<Activity>) SELECT_SCREENS[criterion], request).setup().get();
        ListView rows = select.findViewById(R.generic.generalListView);
        // A one-element array lets the lambda write back the position it finds. The scan runs from
        // the last row upward and stops at the first row whose name column equals name, leaving -1
        // when there is none, so the wait repeats until the rows have loaded.
        int[] row = {-1};
        TestSupport.waitFor(() -> {
            for (row[0] = rows.getCount() - 1; row[0] >= 0 && !name.equals(column((Cursor) rows.getItemAtPosition(row[0]), "name")); row[0]--) { }
            return row[0] >= 0;
        });
        rows.performItemClick(null, row[0], 0);
        // Replays the select screen's result into the notifications screen, as the framework would
        // when the select screen finishes.
        shadowOf(push).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /** Taps "save", types the label and confirms. */
    private static void save(PushEventsActivity push, String label) {
        push.findViewById(R.id.salvaPush).performClick();
        Intent request = shadowOf(push).getNextStartedActivity();
        // SalvaPushActivity gets the same request intent that the notifications screen started.
        SalvaPushActivity save = Robolectric.buildActivity(SalvaPushActivity.class, request).setup().get();
        EditText text = save.findViewById(R.id.testoSalvaPush);
        text.setText(label);
        ((ViewGroup) text.getParent()).getChildAt(1).performClick();
        // The confirm button is taken as the second child of the text field's parent, and the
        // result it set is relayed back to the notifications screen.
        shadowOf(push).receiveResult(request, shadowOf(save).getResultCode(), shadowOf(save).getResultIntent());
    }

    /** The context menu item chosen on the row at position. */
    private static MenuItem contextItem(int id, int position) {
        // Overrides getMenuInfo so that onContextItemSelected finds an AdapterContextMenuInfo for
        // position, the form a long press would supply; the position is also passed as the row id.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /**
     * Reads a column by name from the cursor's current row; callers pass cursors already
     * positioned by the adapter.
     */
    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndex(name));
    }

    @Test
    public void yesAtFirstStartRegistersAndIsNotAskedAgain() {
        // The first start of the main activity asks about notifications; yes stores a registration
        // id and marks push as active.
        Robolectric.setupActivity(VivaTicketActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "attivato".equals(pushState()));
        assertEquals("Notifiche attivate.", ShadowToast.getTextOfLatestToast());
        assertNotNull(prefs("PushNotification").getString("registration_id", null));

        // The dialog shadow is cleared so that the second start shows whether a new dialog
        // appeared, and none does.
        ShadowAlertDialog.reset();
        Robolectric.setupActivity(VivaTicketActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aSavedProfileIsListedAndShowsItsEvents() {
        PushEventsActivity push = notifications();
        pick(push, CITY, "Napoli");
        pick(push, CATEGORY, "Musica");
        save(push, "Musica a Napoli");
        // The profile is written to preferences asynchronously after the server save, so the test
        // waits for the key.
        TestSupport.waitFor(() -> prefs("SalvaProfilazioni").contains("Profilazioni0"));
        // The stored JSON maps back onto Profilazioni, with the typed label and an id set on save.
        Profilazioni saved = new Gson().fromJson(prefs("SalvaProfilazioni").getString("Profilazioni0", null), Profilazioni.class);
        assertEquals("Musica a Napoli", saved.userProfilazioniName);
        assertNotNull(saved.getIdProfilazione());

        push.findViewById(R.id.pushSalvate).performClick();
        PushSalvateActivity list = next(push, PushSalvateActivity.class);
        ListView rows = list.findViewById(R.pushSalvate.pushSalvateListView);
        TestSupport.waitFor(() -> rows.getCount() == 1);
        // Opening the saved profile lists its events; for these criteria the server's data gives
        // one group holding one title.
        rows.performItemClick(null, 0, 0);
        PushEventsResultActivity events = next(list, PushEventsResultActivity.class);
        ExpandableListAdapter groups = ((ExpandableListView) events.findViewById(R.generic.expandableListView)).getExpandableListAdapter();
        TestSupport.waitFor(() -> groups.getGroupCount() > 0);
        assertEquals(1, groups.getGroupCount());
        assertEquals(1, groups.getChildrenCount(0));
        assertEquals("Notte jazz al Golfo", column((Cursor) groups.getChild(0, 0), "title"));
    }

    @Test
    public void aSaveTheServerRefusesSaysSoAndTheCriteriaCountAfresh() {
        PushEventsActivity push = notifications();
        // Removing the stored device token makes the server refuse the save, and its
        // missing-parameter message appears in a dialog.
        prefs("PushNotification").edit().remove("registration_id").commit();
        pick(push, CITY, "Napoli");
        pick(push, CATEGORY, "Musica");
        save(push, "Musica a Napoli");
        TestSupport.waitFor(() -> "Parametro mancante: device_token".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // No saved toast appears and nothing is written to SalvaProfilazioni.
        assertFalse("Notifica salvata.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(prefs("SalvaProfilazioni").getAll().isEmpty());

        // After the refusal the criteria count starts over, so two fresh picks are enough to open
        // the save screen again.
        pick(push, CITY, "Roma");
        pick(push, CATEGORY, "Teatro");
        push.findViewById(R.id.salvaPush).performClick();
        assertEquals(SalvaPushActivity.class.getName(), shadowOf(push).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWeekOfPushedEventsLeavesOutLaterTitlesAlreadyLoaded() {
        // Without a time interval three Napoli titles are loaded; the second run, limited to a
        // week, keeps only one of them even though the others are already loaded.
        assertEquals(3, pushedEvents(new Intent().putExtra("city", "Napoli")).getChildrenCount(0));
        ExpandableListAdapter week = pushedEvents(new Intent().putExtra("city", "Napoli").putExtra("TimeInterval", "Week"));
        assertEquals(1, week.getChildrenCount(0));
        assertEquals("Notte jazz al Golfo", column((Cursor) week.getChild(0, 0), "title"));
    }

    /** Opens the pushed events with these extras and waits for their titles. */
    private ExpandableListAdapter pushedEvents(Intent extras) {
        // Sets the component on the caller's intent and waits until the first group has children,
        // because the titles load asynchronously.
        PushEventsResultActivity events = Robolectric.buildActivity(PushEventsResultActivity.class,
                extras.setClass(app, PushEventsResultActivity.class)).setup().get();
        ExpandableListAdapter groups = ((ExpandableListView) events.findViewById(R.generic.expandableListView)).getExpandableListAdapter();
        TestSupport.waitFor(() -> groups.getGroupCount() > 0 && groups.getChildrenCount(0) > 0);
        return groups;
    }

    @Test
    public void aSavedProfileIsDeleted() {
        PushEventsActivity push = notifications();
        pick(push, CITY, "Roma");
        pick(push, CATEGORY, "Teatro");
        save(push, "Teatro a Roma");
        TestSupport.waitFor(() -> prefs("SalvaProfilazioni").contains("Profilazioni0"));

        push.findViewById(R.id.pushSalvate).performClick();
        PushSalvateActivity list = next(push, PushSalvateActivity.class);
        ListView rows = list.findViewById(R.pushSalvate.pushSalvateListView);
        TestSupport.waitFor(() -> rows.getCount() == 1);
        // A fake context item for row 0 with the delete id is handed straight to
        // onContextItemSelected; the row leaves the list and the key leaves preferences.
        list.onContextItemSelected(contextItem(R.pushSalvate.CancellaPush, 0));
        TestSupport.waitFor(() -> rows.getCount() == 0);
        assertEquals("Notifica eliminata.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("SalvaProfilazioni").contains("Profilazioni0"));
    }

    @Test
    public void theMenuSwitchesPushOffAndRemovesTheProfiles() {
        PushEventsActivity push = notifications();
        // A profile is planted directly so that the test can check that switching off clears every
        // SalvaProfilazioni entry.
        prefs("SalvaProfilazioni").edit().putString("Profilazioni0", "{\"nameProfilazioni\":\"Profilazioni0\"}").commit();
        // The menu item asks for confirmation; yes deregisters, records disattivato, shows the
        // toast and finishes the screen.
        shadowOf(push).clickMenuItem(R.disattivaPush.disattivaPush);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "disattivato".equals(pushState()));
        assertEquals("Notifiche disattivate.", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs("SalvaProfilazioni").getAll().isEmpty());
        assertTrue(push.isFinishing());
    }

    @Test
    public void profilesNeedTwoCriteriaCountedOnceEachAndTakeTheFirstFreeKey() {
        // Keys 0 and 2 are already taken, so the next save must use Profilazioni1.
        prefs("SalvaProfilazioni").edit().putString("Profilazioni0", "{}").putString("Profilazioni2", "{}").commit();
        PushEventsActivity push = notifications();
        pick(push, CITY, "Roma");
        pick(push, CITY, "Milano"); // replaced: still one criterion
        pick(push, CATEGORY, "Teatro");
        push.onContextItemSelected(contextItem(Menu.FIRST + 1, CATEGORY)); // "Elimina criterio": one again
        // With only the city left the save is refused with a toast and no screen is started.
        push.findViewById(R.id.salvaPush).performClick();
        assertEquals("Scegli almeno due criteri.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(push).getNextStartedActivity());

        // Adding a venue makes two criteria again, so the save goes through.
        pick(push, VENUE, "Teatro dei Navigli");
        save(push, "Prosa a Milano"); // Profilazioni1 is the first free key
        TestSupport.waitFor(() -> prefs("SalvaProfilazioni").contains("Profilazioni1"));
    }

    @Test
    public void aPushPostsANotificationThatOpensTheTitleDetails() {
        // An ordered broadcast of the C2DM receive action, carrying the app's package category,
        // delivers a push of type 1 for title 105 along with its title and site.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.brarivel.vivaticket")
                .putExtra("pushType", "1").putExtra("idtitolo", "105").putExtra("title", "Notte jazz al Golfo").putExtra("site", "Teatro del Golfo"), null);
        shadowOf(Looper.getMainLooper()).idle();

        // The notification is posted with the title id, 105, as its id, and its text joins the
        // title and the site.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(105);
        assertEquals("Potrebbe interessarti: Notte jazz al Golfo a Teatro del Golfo", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Its content intent opens the event details for the titles provider URI of 105, flagged
        // as a title rather than a perform.
        Intent details = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("content://it.vivaticket.provider/titles/105", details.getStringExtra("ContentUri"));
        assertEquals(105, details.getIntExtra("TitoloEvento", 0));
        assertFalse(details.getBooleanExtra("isAPerform", true));

        // A notice that messages were deleted carries no event and posts nothing.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.brarivel.vivaticket")
                .putExtra("message_type", "deleted_messages"), null);
        shadowOf(Looper.getMainLooper()).idle();
        // The manager holds all posted notifications, so a count of one means the notice added
        // nothing beside the 105 notification.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }
}
