/*
 * Checks the tab activity and the contacts screen under Robolectric: the tab labels and where each
 * menu button leads, the first-start push prompt and how its answer is stored, the restoring of
 * the last shown tab, and the contacts actions. Some tests launch the same activity twice, and the
 * second launch must see what the first left behind: the stored push answer or the last tab.
 */
package com.brarivel.vivaticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VivaTicketActivityTest {

    /**
     * Finds the tab spec by tag through the shadow and reads the text of the view with id testoTab
     * inside that tab's indicator.
     */
    private static String tabLabel(TabHost tabHost, String tag) {
        TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tag);
        return ((TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.tabLayout.testoTab)).getText().toString();
    }

    @Test
    public void launchShowsThreeTabsAndTheMenuButtons() {
        VivaTicketActivity activity = Robolectric.setupActivity(VivaTicketActivity.class);
        TabHost tabHost = activity.getTabHost();
        assertEquals("Menu", tabLabel(tabHost, "menu"));
        assertEquals("Acquisti", tabLabel(tabHost, "acquisti"));
        assertEquals("Contatti", tabLabel(tabHost, "contatti"));

        Intent menuIntent = shadowOf(shadowOf(tabHost).getSpecByTag("menu")).getContentAsIntent();
        assertEquals(MenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        // The buttons and targets arrays are parallel, so button i must start targets[i]. Both
        // hotlist and news lead to PerformListActivity, so the two arrays must keep the same
        // length and order.
        int[] buttons = {R.menu.hotlistButton, R.menu.newsButton, R.menu.AroundMe, R.menu.ricercaButton, R.menu.notificheButton};
        Class<?>[] targets = {PerformListActivity.class, PerformListActivity.class, AroundMeActivity.class, SearchEventsActivity.class, PushEventsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            ((Button) menu.findViewById(buttons[i])).performClick();
            // getNextStartedActivity takes the intent off Robolectric's queue, so each pass sees
            // only the activity its own click started.
            assertEquals(targets[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void firstStartAsksAboutPushAndNoIsRemembered() {
        Robolectric.setupActivity(VivaTicketActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vuoi ricevere le notifiche sugli eventi che ti interessano?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs any work the click posted, so the preference is written
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("disattivato", RuntimeEnvironment.getApplication()
                .getSharedPreferences("VivaTicketActivity", Context.MODE_PRIVATE).getString("TokenRegistrato", null));

        // Clearing the recorded dialog lets the null check show that the second launch asked
        // nothing, rather than finding the first dialog again.
        ShadowAlertDialog.reset();
        Robolectric.setupActivity(VivaTicketActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theTabShownLastIsReopened() {
        ActivityController<VivaTicketActivity> controller = Robolectric.buildActivity(VivaTicketActivity.class).setup();
        controller.get().getTabHost().setCurrentTabByTag("contatti");
        // The first instance is fully destroyed, so the reopened activity can only get "contatti"
        // from what was kept across launches, not from the old object.
        controller.pause().stop().destroy();

        VivaTicketActivity reopened = Robolectric.setupActivity(VivaTicketActivity.class);
        assertEquals("contatti", reopened.getTabHost().getCurrentTabTag());
    }

    @Test
    public void contactsCallTheCallCentreAndOpenTheLinks() {
        ContactsActivity contacts = Robolectric.setupActivity(ContactsActivity.class);
        assertTrue(((TextView) contacts.findViewById(R.id.vivaticketVersion)).getText().toString().startsWith("Versione: "));

        // Tapping the call-centre text must start a direct ACTION_CALL to tel:892424, not a dial
        // screen.
        contacts.findViewById(R.id.callCenterTextView).performClick();
        Intent call = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:892424", call.getDataString());

        // The Twitter link is checked only for ACTION_VIEW, while the points-of-sale link is also
        // checked for its exact URL.
        contacts.findViewById(R.id.twitterTextView).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(contacts).getNextStartedActivity().getAction());
        contacts.findViewById(R.id.ricercaPuntiTextView).performClick();
        assertEquals("http://www.ticketing.example/ricercaPunti.php", shadowOf(contacts).getNextStartedActivity().getDataString());
    }
}
