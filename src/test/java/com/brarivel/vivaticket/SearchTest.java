/*
 * Robolectric tests for event search: criteria set on SearchEventsActivity, saved searches kept in
 * the SalvaRicerche preferences, and the SQL selection that SearchEventsResultActivity builds from
 * its intent extras. The search screen lists five rows, city, venue, period, category and title,
 * in that order; each is set through a picker screen or, for the title, a text dialog, and cleared
 * through a long-press context menu. Helpers replay each started screen by hand and feed its
 * result back, so the tests follow the same intents the app sends. Results load off the main
 * thread from the local server started before each test and are awaited with TestSupport.waitFor;
 * selection reads the result screen's private fields by reflection.
 */
package com.brarivel.vivaticket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void server() {
        // Pickers, results and details all load from the local server, which must be up before any
        // screen starts.
        TestSupport.startServer();
    }

    @Test
    public void criteriaFromThePickersOpenTheMatchingTitlesByCity() {
        SearchEventsActivity search = Robolectric.setupActivity(SearchEventsActivity.class);
        pick(search, 0, "Napoli");
        ListView venues = pick(search, 1, "Teatro del Golfo");
        // Picking Napoli first narrows the venue picker to two entries.
        assertEquals(2, venues.getAdapter().getCount());
        pick(search, 2, "Mese");
        pick(search, 3, "Teatro");
        // Typed with the trailing space a keyboard adds and confirmed with Enter: stored trimmed.
        typeTitle(search, "Compagnia ", true);
        assertArrayEquals(new String[] {"Napoli", "Teatro del Golfo", "Mese", "Teatro", "Compagnia"}, values(search));

        // Choosing the first context item on a row resets it to Qualsiasi while the other criteria
        // keep their values.
        clearByLongPress(search, 0);
        clearByLongPress(search, 1);
        assertArrayEquals(new String[] {"Qualsiasi", "Qualsiasi", "Mese", "Teatro", "Compagnia"}, values(search));

        search.findViewById(R.id.searchButton).performClick();
        // With city and venue cleared the search covers every city: three groups, one per city,
        // each with its matching title.
        ExpandableListView tree = results(shadowOf(search).getNextStartedActivity());
        ExpandableListAdapter groups = tree.getExpandableListAdapter();
        TestSupport.waitFor(() -> groups.getGroupCount() == 3);
        assertEquals("[Milano: Sei personaggi in cerca d'autore, Napoli: Il giro del mondo in 80 giorni, Roma: La locandiera]", shown(tree));

        // Expanding group 1 makes its child part of the flat list, so its flat position can be
        // clicked; the Napoli title opens with id 107.
        tree.expandGroup(1);
        tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        Intent details = shadowOf((Activity) tree.getContext()).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(107, details.getIntExtra("TitoloEvento", 0));
        // Shared on Facebook, the post links the title's own page.
        EventDetailsActivity shown = Robolectric.buildActivity(EventDetailsActivity.class, details).setup().get();
        shown.findViewById(R.id.optionMenuItemFacebook).performClick();
        // The share is checked through the Facebook log tag, whose latest entry must carry the
        // event id parameter.
        List<ShadowLog.LogItem> posts = ShadowLog.getLogsForTag("Facebook");
        assertTrue(posts.get(posts.size() - 1).msg.contains("&id_evento=107 | "));
    }

    @Test
    public void aSavedSearchIsListedAndRunsAgain() {
        SearchEventsActivity search = Robolectric.setupActivity(SearchEventsActivity.class);
        pick(search, 0, "Roma");
        pick(search, 1, "Teatro Aurora");
        // The venue is picked and then cleared, so the saved search keeps only the city and the
        // title.
        clearByLongPress(search, 1);
        typeTitle(search, "locandiera", false);
        save(search, "Goldoni a Roma");
        assertEquals("Ricerca salvata", ShadowToast.getTextOfLatestToast());

        ListView saved = savedList(search);
        assertEquals(1, saved.getAdapter().getCount());
        ViewGroup row = (ViewGroup) saved.getAdapter().getView(0, null, saved);
        assertEquals("Goldoni a Roma", ((TextView) row.findViewById(R.id.userPreferecesName)).getText().toString());
        // The row description shows the stored values in upper case.
        assertEquals("Città' : ROMA\nTitolo/Artista :LOCANDIERA", ((TextView) row.findViewById(R.id.descrizioneRicercaSalvata)).getText().toString());

        saved.performItemClick(null, 0, 0);
        Intent again = shadowOf((Activity) saved.getContext()).getNextStartedActivity();
        // Re-running the saved search sends no venue code, which matches the venue that was
        // cleared.
        assertNull(again.getStringExtra("locationcode"));
        ExpandableListView tree = results(again);
        TestSupport.waitFor(() -> tree.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("[Roma: La locandiera]", shown(tree));
    }

    @Test
    public void aSavedSearchIsDeletedFromTheContextMenu() {
        SearchEventsActivity search = Robolectric.setupActivity(SearchEventsActivity.class);
        pick(search, 0, "Milano");
        save(search, "Milano");
        pick(search, 0, "Napoli");
        save(search, "Napoli");

        ListView saved = savedList(search);
        // Showing the first row's context menu and choosing item 0 deletes the Milano search,
        // saved first as Preferenze0, so only Preferenze1 remains.
        saved.getChildAt(0).showContextMenu();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ricerca rimossa", ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved.getAdapter().getCount());
        assertEquals("[Preferenze1]", prefs().getAll().keySet().toString());
        // A freshly opened list agrees with the adapter that was updated in place.
        assertEquals(1, savedList(search).getAdapter().getCount());
    }

    @Test
    public void savedSearchesTakeTheFirstFreeKey() {
        SearchEventsActivity search = Robolectric.setupActivity(SearchEventsActivity.class);
        pick(search, 0, "Roma");
        // Three saves fill keys 0, 1 and 2; removing 1 makes it the first free key for d, and
        // removing 0 then makes that key the one e takes.
        save(search, "a");
        save(search, "b");
        save(search, "c");
        prefs().edit().remove("Preferenze1").commit();
        save(search, "d");
        assertTrue(prefs().getString("Preferenze1", "").contains("\"userPreferecesName\":\"d\""));
        prefs().edit().remove("Preferenze0").commit();
        // With Preferenze0 gone the list shows the two remaining entries.
        assertEquals(2, savedList(search).getAdapter().getCount());
        save(search, "e");
        assertTrue(prefs().getString("Preferenze0", "").contains("\"userPreferecesName\":\"e\""));
    }

    @Test
    public void theSelectionFollowsEachCriterionAndNoMatchShowsItsDialog() {
        // Every criterion at once, with two venue codes in one semicolon-delimited string.
        Intent all = new Intent().putExtra("category", "Teatro").putExtra("city", "Napoli")
                .putExtra("locationcode", ";V005;V006;").putExtra("TitleOrArtist", "golfo").putExtra("TimeInterval", "Week");
        // Midnight today plus seven days of milliseconds, 604800000, is the expected bound for
        // Week; the screen's value must fall within the following second.
        Calendar bound = Calendar.getInstance();
        bound.set(bound.get(Calendar.YEAR), bound.get(Calendar.MONTH), bound.get(Calendar.DATE), 0, 0, 0);
        bound.set(Calendar.MILLISECOND, 0);
        long week = bound.getTimeInMillis() + 7 * 86400000L;
        String selection = selection(all);
        // Criteria are joined with and in the order category, city, venues, title, period; each
        // venue code gets its own OR term, and the title is matched against both artist and title
        // with LIKE.
        String prefix = "category = ? and city = ? and (locationcode = ? OR locationcode = ?) and (artist LIKE ? or title LIKE ?) and datebegin <= ";
        assertTrue(selection, selection.startsWith(prefix));
        long time = Long.parseLong(selection.substring(prefix.length()));
        assertTrue(time >= week && time < week + 1000);
        // The arguments follow the placeholders in order: ;V005;V006; splits into its two codes,
        // and the title is wrapped in % for LIKE.
        assertArrayEquals(new String[] {"Teatro", "Napoli", "V005", "V006", "%golfo%", "%golfo%"}, args);

        // With Month and an explicit datebegin extra, that value becomes the bound as it is.
        assertEquals("datebegin <= 1700000000000", selection(new Intent().putExtra("TimeInterval", "Month").putExtra("datebegin", 1700000000000L)));
        // With no extras both the selection and its arguments are null.
        assertNull(selection(new Intent()));
        assertNull(args);

        // Cleared so that the dialog read next is the one raised by this search.
        ShadowAlertDialog.reset();
        selection(new Intent().putExtra("TitleOrArtist", "nessun titolo"));
        assertEquals("Nessun evento trovato per i criteri scelti", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aCityOfTwoWordsAndADeviceWithOtherDigitsFindTheirTitles() {
        SearchEventsActivity search = Robolectric.setupActivity(SearchEventsActivity.class);
        // A two-word city and its venue still find their title.
        pick(search, 0, "Reggio Emilia");
        pick(search, 1, "Teatro Municipale");
        search.findViewById(R.id.searchButton).performClick();
        ExpandableListView tree = results(shadowOf(search).getNextStartedActivity());
        TestSupport.waitFor(() -> tree.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("[Reggio Emilia: Il barbiere di Siviglia]", shown(tree));

        // Under an Arabic default locale, formatted numbers can use other digits; the week search
        // must still find its title, and the device locale is restored in finally so that later
        // tests are unaffected.
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            ExpandableListView week = results(new Intent(RuntimeEnvironment.getApplication(), SearchEventsResultActivity.class)
                    .putExtra("city", "Napoli").putExtra("TimeInterval", "Week"));
            TestSupport.waitFor(() -> week.getExpandableListAdapter().getGroupCount() == 1);
            assertEquals("[Napoli: Notte jazz al Golfo]", shown(week));
        } finally {
            Locale.setDefault(device);
        }
    }

    /**
     * Selection arguments captured by the latest selection call, so tests can check them after the
     * string.
     */
    private String[] args;

    /** Opens the results with these extras and returns the selection they build, once the titles are in. */
    private String selection(Intent extras) {
        // Waits until the progress dialog field is null, the sign that the titles are in, then
        // reads the private selection and selectionArguments fields.
        SearchEventsResultActivity result = Robolectric.buildActivity(SearchEventsResultActivity.class,
                extras.setClass(RuntimeEnvironment.getApplication(), SearchEventsResultActivity.class)).setup().get();
        TestSupport.waitFor(() -> ReflectionHelpers.getField(result, "cacheUpdateProgressDialog") == null);
        args = ReflectionHelpers.getField(result, "selectionArguments");
        return ReflectionHelpers.getField(result, "selection");
    }

    /** Taps search row {@code row}, picks the line reading {@code label} in the screen it opens and hands back the result. */
    private static ListView pick(SearchEventsActivity search, int row, String label) {
        // The row index picks the criterion; the picker class is read from the started intent, so
        // one helper serves every picker.
        ListView rows = search.findViewById(R.id.selectionsListView);
        rows.performItemClick(null, row, row);
        Intent request = shadowOf(search).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(activityClass(request), request).setup().get();
        ListView list = picker.findViewById(R.generic.generalListView);
        // Picker lines load asynchronously, so the label is awaited; the click passes the
        // adapter's item id for that position.
        TestSupport.waitFor(() -> position(list, label) >= 0);
        int position = position(list, label);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        shadowOf(search).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return list;
    }

    /**
     * Compares label with the text of each row view built by the adapter; returns -1 when no row
     * matches, which keeps pick waiting.
     */
    private static int position(ListView list, String label) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (label.equals(((TextView) adapter.getView(i, null, list)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    private static void typeTitle(SearchEventsActivity search, String text, boolean enter) {
        ((ListView) search.findViewById(R.id.selectionsListView)).performItemClick(null, 4, 4);
        // Row 4 opens the title dialog whose view is the text field; the text is confirmed either
        // with an Enter key event or with the positive button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(text);
        if (enter) {
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        } else {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Either way the dialog must close once the looper has run the confirm.
        assertFalse(dialog.isShowing());
    }

    /**
     * Needs the list to already have a child view at row; the context menu appears as a dialog
     * whose item 0 clears the criterion.
     */
    private static void clearByLongPress(SearchEventsActivity search, int row) {
        ListView rows = search.findViewById(R.id.selectionsListView);
        rows.getChildAt(row).showContextMenu();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads each row's value text from a view built by the adapter, so no layout is needed.
     */
    private static String[] values(SearchEventsActivity search) {
        ListView rows = search.findViewById(R.id.selectionsListView);
        String[] values = new String[rows.getAdapter().getCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.search.selectionValueTextView)).getText().toString();
        }
        return values;
    }

    /**
     * Builds a fresh RoboMenu through onCreateOptionsMenu and selects the item with the given id,
     * as the options menu would.
     */
    private static void menu(SearchEventsActivity search, int item) {
        RoboMenu menu = new RoboMenu(search);
        search.onCreateOptionsMenu(menu);
        search.onOptionsItemSelected(menu.findItem(item));
    }

    private static void save(SearchEventsActivity search, String label) {
        menu(search, R.ricercheSalvate.salvaRicerca);
        Intent request = shadowOf(search).getNextStartedActivity();
        // SalvaRicercaActivity receives the request the search screen started, and its result is
        // relayed back to that screen.
        SalvaRicercaActivity salva = Robolectric.buildActivity(SalvaRicercaActivity.class, request).setup().get();
        ((EditText) salva.findViewById(R.id.testoSalvaRicerca)).setText(label);
        // The confirm button is taken as the last child of the form that is the first child of the
        // content view.
        ViewGroup form = (ViewGroup) ((ViewGroup) salva.findViewById(android.R.id.content)).getChildAt(0);
        form.getChildAt(form.getChildCount() - 1).performClick();
        shadowOf(search).receiveResult(request, shadowOf(salva).getResultCode(), shadowOf(salva).getResultIntent());
    }

    private static ListView savedList(SearchEventsActivity search) {
        menu(search, R.ricercheSalvate.ricercheSalvate);
        Intent request = shadowOf(search).getNextStartedActivity();
        RicercheSalvateActivity list = Robolectric.buildActivity(RicercheSalvateActivity.class, request).setup().get();
        ListView saved = list.findViewById(R.ricercheSalvate.ricercheSalvateListView);
        // The saved list loads asynchronously, so the wait ends when it shows as many rows as
        // SalvaRicerche holds entries.
        TestSupport.waitFor(() -> saved.getAdapter().getCount() == prefs().getAll().size());
        return saved;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SalvaRicerche", Context.MODE_PRIVATE);
    }

    private static ExpandableListView results(Intent request) {
        // Checks that the intent targets the results screen before building that screen from it.
        assertEquals(SearchEventsResultActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(SearchEventsResultActivity.class, request).setup().get().findViewById(R.generic.expandableListView);
    }

    /** "City: title, title" per group, as the tree shows them. */
    private static String shown(ExpandableListView tree) {
        // For example, one group Roma with the child La locandiera gives [Roma: La locandiera];
        // several children are joined with commas.
        ExpandableListAdapter adapter = tree.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            StringBuilder group = new StringBuilder(((TextView) adapter.getGroupView(g, false, null, tree)).getText()).append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                group.append(c > 0 ? ", " : " ").append(((TextView) adapter.getChildView(g, c, false, null, tree).findViewById(R.eventRow.titleTextView)).getText());
            }
            groups.add(group.toString());
        }
        return groups.toString();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Loads the class named in the intent's component, and a missing class is rethrown as
            // an unchecked exception.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
