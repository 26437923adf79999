/*
 * Starts the stub server, then sets up the tab activity, reads the label of each of its three tabs
 * and notes which tab is current. It then builds that tab's content activity from its intent and
 * walks the visible views of that activity. If an alert dialog is open, its message and both
 * button captions are added, and everything is printed as one block. Nothing is asserted, so the
 * printed text is the only result.
 */
package com.brarivel.vivaticket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README): launches the manifest's launcher activity in Robolectric and prints what the
 * screen shows, with the app pointed at the ticketing server replacement. Robolectric's TabHost starts no tab content, so this does the device's part and
 * launches the current tab's content intent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        TestSupport.startServer();
        // setupActivity runs the full create, start and resume sequence, so the tab host is filled
        // and any first-start dialog is already shown before anything is read.
        VivaTicketActivity activity = Robolectric.setupActivity(VivaTicketActivity.class);
        TabHost tabHost = activity.getTabHost();
        StringBuilder screen = new StringBuilder("Tabs:");
        // The three tags are fixed here, so a tab that is renamed or removed in the activity
        // breaks this lookup rather than being skipped.
        for (String tag : new String[] {"menu", "acquisti", "contatti"}) {
            View indicator = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getIndicatorAsView();
            screen.append(" [").append(((TextView) indicator.findViewById(R.tabLayout.testoTab)).getText()).append(']');
        }
        String current = tabHost.getCurrentTabTag();
        screen.append("\nCurrent tab: ").append(current).append('\n');
        // The content intent is only stored on the tab spec; launch turns it into a running
        // activity.
        Intent content = shadowOf(shadowOf(tabHost).getSpecByTag(current)).getContentAsIntent();
        Activity tab = launch(content);
        appendTexts(tab.getWindow().getDecorView(), screen);
        // On a first start this is the push notification question; when no dialog has been shown
        // it is null and the section is left out.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            screen.append("Dialog: ").append(shadowOf(dialog).getMessage()).append(" [")
                    .append(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()).append("] [")
                    .append(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText()).append("]\n");
        }
        System.out.println(screen);
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent content) {
        try {
            // The component's class name is resolved by reflection, which makes the cast
            // unchecked; a missing class becomes an unchecked exception so the run fails at once.
            Class<? extends Activity> tabClass = (Class<? extends Activity>) Class.forName(content.getComponent().getClassName());
            return Robolectric.buildActivity(tabClass, content).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void appendTexts(View view, StringBuilder screen) {
        // Returning before the child loop drops a hidden group's whole subtree, so text inside a
        // GONE layout never prints even if its own views are visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text are skipped so blank labels add no empty lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
