/*
 * Runs AroundMeActivity under Robolectric against the server that TestSupport starts before each
 * test. A helper builds the screen and then injects a position through the shadow LocationManager.
 * Because results arrive asynchronously, the tests wait for the expandable list or for a dialog.
 * The cases are a position in Rome, a location-service failure, the screen closing while its
 * progress dialog shows, and a position with no venue nearby.
 */
package com.brarivel.vivaticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AroundMeActivityTest {

    @Before
    public void startServer() {
        TestSupport.startServer();
    }

    /** Opens the screen and moves the device to the given place. */
    private static AroundMeActivity aroundMe(double latitude, double longitude) {
        // setup() takes the activity through create, start and resume, so the position arrives
        // after the screen is running.
        AroundMeActivity activity = Robolectric.buildActivity(AroundMeActivity.class).setup().get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        return activity;
    }

    private static String column(Cursor cursor, String name) {
        return cursor.getString(cursor.getColumnIndex(name));
    }

    @Test
    public void aPlaceInRomeListsRomeTitlesAndATitleOpensItsDetails() {
        AroundMeActivity activity = aroundMe(41.8990, 12.4770);
        ExpandableListView list = activity.findViewById(R.generic.expandableListView);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        // The list fills asynchronously, so the test waits for the first group before counting.
        TestSupport.waitFor(() -> groups.getGroupCount() > 0);

        // Exactly one group, one city, is expected around this point.
        assertEquals(1, groups.getGroupCount());
        assertEquals("Roma", column((Cursor) groups.getGroup(0), "city"));
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < groups.getChildrenCount(0); i++) {
            titles.add(column((Cursor) groups.getChild(0, i), "title"));
        }
        // Comparing sets makes the check ignore the order of the children.
        assertEquals(Set.of("La locandiera", "Concerto d'estate"), titles);

        // The first child's id is read before the click so it can be compared with the extra that
        // the click produces.
        String firstId = column((Cursor) groups.getChild(0, 0), "_id");
        list.expandGroup(0);
        // Flat position 1 is the first child of group 0: position 0 is the group row itself, which
        // is why the group is expanded first.
        list.performItemClick(null, 1, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("content://it.vivaticket.provider/titles/" + firstId, details.getStringExtra("ContentUri"));
    }

    @Test
    public void theProgressGoesWhenLocationFailsOrTheScreenCloses() {
        AroundMeActivity failed = Robolectric.buildActivity(AroundMeActivity.class).setup().get();
        // The latest dialog is the progress dialog shown during setup.
        Dialog progress = ShadowDialog.getLatestDialog();
        // A default ConnectionResult stands in for the location service failing to connect.
        failed.onConnectionFailed(new ConnectionResult());
        assertFalse(progress.isShowing());
        assertEquals("Servizi di localizzazione non disponibili", ShadowToast.getTextOfLatestToast());

        ActivityController<AroundMeActivity> closed = Robolectric.buildActivity(AroundMeActivity.class).setup();
        progress = ShadowDialog.getLatestDialog();
        // The full close sequence must dismiss the progress dialog that setup showed.
        closed.pause().stop().destroy();
        assertFalse(progress.isShowing());
    }

    @Test
    public void aPlaceFarFromEveryVenueSaysNoEvents() {
        // No venue in the test data lies near 46.5, 11.3.
        aroundMe(46.5, 11.3);
        // Waiting until the latest alert is no longer the ProgressDialog means another dialog has
        // replaced it as the latest.
        TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Nessun evento trovato per i criteri scelti", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
